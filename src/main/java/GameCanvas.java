import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Each entry, while false, enables one scripted diversion in runNextScriptLine.
     */
    public boolean[] specialFlags = {false, false, false};
    public boolean specialMarkerSeen;
    // 商店物品
    public String[] shopItemNames = {
        "双倍经验", "购买金钱", "购买药品", "5分钟不遇敌", "购买五律凝晶"
    };
    public int shopIndex;
    public int specialEventIndex;
    public boolean encountersAllowed = true;
    public String appId = "YOUR_APP_ID";
    public String productCode = "YOUR_PRODUCT_CODE";
    public SmsSender smsSender;
    public static Random random = new Random();
    public int state;
    public String[] textLines;
    public String pakFileName;
    public String scriptName;
    public String lastScriptName;
    public boolean restoringGame;
    public int[] variables = new int[50];
    public int[] attributes = new int[29];
    public int returnState;
    public int[] animTile;
    public boolean hideMapTiles;
    public Image pictureImage;
    public int waitTicks;
    public BattleEngine pipePuzzle;
    public int[] keySequence;
    public Image[] effectImages;
    public int effectParam;
    public Image auxImage;
    public int[][] recordedPoints;
    public int recordedPointCount;
    public Image splashImage;
    public Image logoImage;
    public boolean overlayFlag;
    public String titleText = "";
    public int bubbleOwner;
    public int bubbleX;
    public int bubbleY;
    public Image bubbleImage;
    public Image speakerPortrait;
    // 菜单系统
    public MenuPanel choiceMenu;
    public String speakerName;
    public String[] dialogLines;
    public String taskText;
    public int actorDirection;
    public int moveSteps;
    public int actorIndex;
    public int choiceResultIndex;
    public int[] encounterTable;
    public int[] enemyIds;
    public boolean mapHasEncounters;
    public int encounterMinSteps;
    public int encounterChance;
    public Vector questList = new Vector(10);
    public int tweenDirection;
    public int tweenAmount;
    public int tweenProgress;
    public boolean musicEnabled = true;
    public MidiPlayer bgMusic;
    public String currentMusic = "";
    public boolean moveLeft;
    public boolean moveRight;
    public boolean moveUp;
    public boolean moveDown;
    // 地图信息
    public int mapCols;
    public int mapRows;
    public int tileW;
    public int tileH;
    public int mapOffsetX;
    public int mapOffsetY;
    /**
     * This archive is static, so a '6' command in any instance reads from whichever file 'M'
     * loaded last.
     */
    public static PackedResources pakArchive = new PackedResources("/ma.pak");
    public Vector messages = new Vector(90);
    public int messageIndex;
    public static String[] skillNames;
    public static String[] memberNames;
    public static String[] itemDescriptions;
    public Vector party = new Vector(PARTY_SIZE);       // 队伍中的队友
    /**
     * Index 0 is always the hero, and removal loops start at 1 to keep it.
     */
    public Vector actors = new Vector(MAX_ACTORS);     // 当前地图中的角色列表
    public int shopMode;
    public Image[] uiImages;
    public Image arrowImage;      // 箭头图片
    public int markerX;
    public int markerY;
    public MenuPanel itemMenu;
    public int effectTimer;
    public int titleAnimFrame;
    public int introStep;
    public int titleMenuIndex;
    public int revealWidth;
    public Image[] menuIcons;
    public MenuPanel mainMenu;
    public MenuPanel subMenu;
    public static int[] presetValues;
    public int purchaseIndex;
    public long elapsedMinutes;
    public int gold;
    public int tileAnimFrame;
    public int pointAnimFrame;
    public String[] messageLines;
    public boolean messageFlag;
    public Sprite tileSprite;
    public static String[] itemNames;
    public int arrowFrame;
    public static int[] itemCounts;
    public Graphics backGraphics;


    private final int STATE_RUNNING = 0;
    private static final int STATE_BATTLE = 6;

    private static final int BATTLE_RANDOM = 0;
    private static final int BATTLE_FIXED = 1;

    private static final int MAX_BAGS = 50;
    private static final int MAX_ACTORS = 20;
    private static final int PARTY_SIZE = 3;

    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;

    // Movement hold direction constants
    private static final int HOLD_DOWN = 0;
    private static final int HOLD_LEFT = 1;
    private static final int HOLD_UP = 2;
    private static final int HOLD_RIGHT = 3;
    public int hitKey;
    public long minutesLeft;
    public int walkStepsDone;
    public int encounterStepCount;
    public Actor[] enemies;
    public String nextScript;
    public Image battleBackground;
    public Image battleCursorImage;

    public int[] enemyGauge = new int[3];
    public int[] partyGauge = new int[PARTY_SIZE];
    public Image[] hudImages;
    public String[] triggerScripts;
	public int hintScroll;
	public int oddMinutePaints;
	public int expMultiplier = 1;
	public boolean purchaseTimerActive;
	public long secondsLeft;
	public static Font smallFont = Font.getFont(
			Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public int textScroll;
	public int fadeLevel;
	public int lastHitTick;
	public int dialogLineIndex;
	public MenuPanel skillMenu;
	public int selectedSkill;
	public Image[] animFrames;
	public int[] animTick;
	public Image gameOverImage;
	public MenuPanel actionMenu;
	public boolean allTargets;
	public boolean targetAlly;
	public int battleActorIndex;
	public int targetIndex;
	public int animTimer;
	/**
	 * Enemy slot x positions. Together with ENEMY_Y these place the three enemies and their
	 * effects.
	 */
	public static final int ENEMY_X[] = { 48, 24, 102 };
	public static final int ENEMY_Y[] = { 73, 126, 85 };
	/**
	 * PARTY_X and PARTY_Y are the x and y of the three party slots during battle.
	 */
	public static final int PARTY_X[] = { 123, 66, 170 };
	public static final int PARTY_Y[] = { 219, 234, 178 };
	public BattleEngine battleEngine;
	public int mode;
	public int[][] particles;
	public MenuPanel equipMenu;
	public int selectedHero;
	public int healTarget;
	public Image backBuffer;

	public int pendingReward;
	public long timeStart;
	/**
	 * Holds one value per target slot. With a single target, only index 0 is filled.
	 */
	public int[] damage = new int[3];	// 每个目标的伤害或恢复数值

	public boolean usingSkill;				// 技能攻击(消耗法力,可附加状态)
	public boolean restoreMp;				// 恢复法力而非生命
	public boolean usingItem;				// 使用道具
	public boolean specialEffect;				// 道具带附加属性
	public boolean playerTurn;				// 我方行动
	public int itemId;						// 当前使用的道具
	public boolean revive;					// 复活目标
	public int holdTime;
	public static String[] recipeNames;
    public boolean purchaseConfirmed = false;
    public String message = "";
    public boolean missed;
    public int scrollOffset;
    public static Image[] sharedImages;
    public Mid midlet;
    public static String[] skillDescriptions;
    public int retryCount;
    public boolean rewardsGiven;
    public int rewardMessageIndex;
    public int turnCount;

	public static byte[] skillData;

	public static byte[] itemData;

	public static byte[] actorData;

	public static byte[] recipeData;

	public static Image[] borderImages;

	public static Image[] borderImagesDark;

	public static Image[] borderImagesLight;

	public int[] triggerCells;

	public byte[] mapBytes;
	// read offset into mapBytes
	public int mapReadOffset;
    // name lists and texts read by the constructor from /ma.pak
    public static String[] attributeNames;
    public static String[] actorNames;
    public static String[] actorImageFiles;
    public static Image[] debuffIcons;
    public static String[] storyTexts;
    public static String deathText;
    public static String[] purchaseDescriptions;
    public static String upgradeText;
    public static String introText;
    public static String purchasePromptText;
    // start of play, for the hint clock
    public long clockStart = System.currentTimeMillis();

    /**
     * 执行下一条脚本命令，行首字符为命令类型，其后为参数
     */
    private void runNextScriptLine() {
        String line = (String) messages.elementAt(messageIndex);
        String scriptText = "";
        for (int i = 1; i < line.length(); i++) {
            scriptText += line.charAt(i);
        }
        messageIndex++;
        System.out.println("CID:" + (int) line.charAt(0) + "[" + scriptText + "]" + messageIndex);

        // Each special case below fires only while its specialFlags entry is false. It stops the
        // script by moving to message 23, nudges the hero 16 px, records which case fired in
        // specialEventIndex and returns before the command switch runs.
        if (scriptText.length() > 4) {
            if (!specialFlags[0] && scriptText.charAt(0) == '/' && scriptText.charAt(1) == '4'
                    && scriptText.charAt(2) == '.' && scriptText.charAt(3) == 'p'
                    && scriptText.charAt(4) == 'a' && scriptText.charAt(5) == 'k') {
                messageIndex = 23;
                ((Actor) actors.elementAt(0)).posY += 16;
                specialEventIndex = 0;
                state = 1000002;
                return;
            }
            if (!specialFlags[1] && scriptText.charAt(0) == '/' && scriptText.charAt(1) == '8'
                    && scriptText.charAt(2) == '.' && scriptText.charAt(3) == 'p'
                    && scriptText.charAt(4) == 'a' && scriptText.charAt(5) == 'k') {
                messageIndex = 23;
                ((Actor) actors.elementAt(0)).posX += 16;
                specialEventIndex = 1;
                state = 1000002;
                return;
            }
            // This applies only to the first line of a script, because messageIndex has already
            // been incremented to 1. The first match sets specialMarkerSeen and calls startIntro,
            // then falls through to the normal command. A later match diverts like the two cases
            // above.
            if (!specialFlags[2] && messageIndex == 1 && scriptText.charAt(4) == '极') {
                if (specialMarkerSeen) {
                    messageIndex = 23;
                    ((Actor) actors.elementAt(0)).posY += 16;
                    specialEventIndex = 2;
                    state = 1000002;
                    return;
                }
                specialMarkerSeen = true;
                startIntro();
            }
        }
        // This check looks at the text, not the command character, so any command whose text
        // starts with this phrase saves the game before it runs.
        if (scriptText.length() > 3 && scriptText.charAt(0) == '出' && scriptText.charAt(1) == '去'
                && scriptText.charAt(2) == '转' && scriptText.charAt(3) == '转') {
            saveGame();
        }
        switch (line.charAt(0)) {
            case '0':
                // While restoring, the hero keeps the saved position.
                if (!this.restoringGame) {
                    moveHeroTo(paraToInt(line, 0), paraToInt(line, 1));
                }
                break;
            case '1':          // 角色间对话
                {
                    speakerName = paraToString(line, 0);
                    dialogLines = wrapText(speakerName + ":" + paraToString(line, 1), 220, 0);
                    bubbleOwner = -1;
                    int i = 0;
                    while (i < actors.size()) {
                        // Finds the first actor whose name is a suffix of the speaker name. If no
                        // actor matches, bubbleOwner stays -1 and no cursor image is loaded.
                        if (!speakerName.endsWith(((Actor) actors.elementAt(i)).name)) {
                            i++;
                            continue;
                        }
                        bubbleOwner = i;
                        // The hero's x/y are used directly, while other actors add the map offset.
                        // The hero is kept in screen space and NPCs in map space. The bubble
                        // anchor is the sprite's horizontal centre, 16 px above its top.
                        if (i == 0) {
                            bubbleX = ((Actor) actors.elementAt(i)).posX + (((Actor) actors.elementAt(i)).frameWidth >> 1);
                            bubbleY = ((Actor) actors.elementAt(i)).posY - 16;
                        } else {
                            bubbleX = ((Actor) actors.elementAt(i)).posX + mapOffsetX
                                    + (((Actor) actors.elementAt(i)).frameWidth >> 1);
                            bubbleY = ((Actor) actors.elementAt(i)).posY + mapOffsetY - 16;
                        }
                        break;
                    }
                    if (bubbleOwner >= 0) {
                        bubbleImage = loadImage("/co/say.png");
                    }
                    // Later matches override earlier ones. If no name matches, speakerPortrait keeps
                    // whatever image it held before.
                    if (speakerName.endsWith("\u962e\u4f36")) {
                        speakerPortrait = loadImage("/hard/0.png");
                    }
                    if (speakerName.endsWith("天羽")) {
                        speakerPortrait = loadImage("/hard/1.png");
                    }
                    if (speakerName.endsWith("无雪")) {
                        speakerPortrait = loadImage("/hard/2.png");
                    }
                    state = 2;
                    break;
                }
            case '2':
                overlayFlag = false;
                mainMenu = null;
                subMenu = null;
                uiImages = null;
                menuIcons = null;
                party.removeAllElements();
                actors.removeAllElements();
                messages.removeAllElements();
                messageIndex = 0;
                titleAnimFrame = 0;
                introStep = 0;
                revealWidth = 0;
                effectTimer = 0;
                splashImage = null;
                // References to the old scene and UI are dropped before the call so their images
                // can be reclaimed before the menu images load.
                System.gc();
                titleMenuIndex = 0;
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
                arrowImage = loadImage("/ui/jiantou.png");
                initParticles();
                currentMusic = "";
                // This assumes bgMusic is non-null whenever musicEnabled is true.
                if (musicEnabled) {
                    bgMusic.stop();
                    bgMusic = new MidiPlayer("/muzic/2.mid", "audio/midi");
                    bgMusic.start();
                }
                state = 9;
                break;
            case '3':          // 切换地图
                {
                    animTile = null;
                    lastScriptName = scriptName;
                    markerX = -1;
                    markerY = -1;
                    // The size is captured first. The loop always removes index 1 because each
                    // removal shifts the rest down, so only the hero at index 0 remains.
                    int size = actors.size();
                    for (int i = 1; i < size; i++) {
                        actors.removeElementAt(1);
                    }
                    recordedPointCount = 0;
                    // When restoring, the saved hero position and map offset are kept instead of
                    // being reset to the origin.
                    if (!this.restoringGame) {
                        Actor hero = (Actor) actors.elementAt(0);
                        hero.posY = 0;
                        hero.posX = 0;
                        mapOffsetY = 0;
                        mapOffsetX = 0;
                    }
                    loadMap(paraToString(line, 0), paraToString(line, 1));
                    break;
                }
            case '4':
                showMessage(paraToString(line, 0), paraToBool(line, 1));
                break;
            case '5':
                addGold(paraToInt(line, 0), paraToBool(line, 1));
                break;
            case '6':          // 从PAK中加载脚本
                // The old lines are cleared first. messageIndex is reset only after the new script
                // is loaded, so execution starts at its first line.
                messages.removeAllElements();
                scriptName = paraToString(line, 0);
                loadScript(bytesToString(pakArchive.getEntry(paraToString(line, 0))));
                messageIndex = 0;
                break;
            case '7':          // 选择菜单
                {
                    String resultName = paraToString(line, 0);
                    int count = paraToInt(line, 1);
                    String[] options = new String[count];
                    for (int i = 0; i < count; i++) {
                        options[i] = paraToString(line, 2 + i);
                    }
                    // Exact name match. If no attribute has this name, choiceResultIndex keeps its
                    // previous value.
                    for (int i = 0; i < attributeNames.length; i++) {
                        if (resultName.equals(attributeNames[i])) {
                            choiceResultIndex = i;
                            break;
                        }
                    }
                    // Rows are 24 px high and the block is centred on a 320 px height. Three
                    // options give (320 - 72) >> 1 = 124. The shift applies after the subtraction.
                    choiceMenu = new MenuPanel(options.length, options, 54, 320 - options.length * 24 >> 1, 132);
                    state = 5;
                    break;
                }
            case '8':
                executeAssignment(paraToString(line, 0));
                break;
            case '9':
                // 条件不成立时跳过，直到匹配的 'a' 标签之后
                if (!evaluateCondition(paraToString(line, 0))) {
                    while (true) {
                        String nextLine = (String) messages.elementAt(messageIndex);
                        if (nextLine.charAt(0) == 'a' && paraToString(line, 1).endsWith(paraToString(nextLine, 0))) {
                            messageIndex++;
                            break;
                        }
                        messageIndex++;
                    }
                }
                break;
            case ':':          // 特殊画面效果
                effectTimer = 0;
                // Saved so the effect states can return to the state that was active before.
                returnState = state;
                switch (paraToInt(line, 0)) {
                    case 0:
                        keySequence = new int[paraToInt(line, 1)];
                        for (int i = 0; i < keySequence.length; i++) {
                            // nextInt() % 5 lies in -4..4, and the absolute value gives particle
                            // types 0..4.
                            keySequence[i] = Math.abs(random.nextInt() % 5);
                        }
                        effectImages = new Image[8];
                        effectImages[0] = loadImage("/toll/0.png");
                        effectImages[1] = loadImage("/toll/1.png");
                        effectImages[2] = loadImage("/toll/2.png");
                        effectImages[3] = loadImage("/toll/3.png");
                        effectImages[4] = loadImage("/toll/4.png");
                        effectImages[5] = loadImage("/toll/5.png");
                        effectImages[6] = loadImage("/toll/6.png");
                        effectImages[7] = loadImage("/toll/7.png");
                        state = 41;
                        break;
                    case 1:
                        effectImages = new Image[8];
                        effectImages[0] = loadImage("/toll/g.png");
                        effectImages[1] = loadImage("/toll/s.png");
                        effectImages[2] = loadImage("/toll/j.png");
                        effectImages[3] = loadImage("/toll/y.png");
                        effectImages[4] = loadImage("/toll/z.png");
                        effectImages[5] = loadImage("/toll/wall.png");
                        effectImages[6] = loadImage("/toll/door.png");
                        effectImages[7] = loadImage("/toll/long.png");
                        effectParam = paraToInt(line, 1);
                        state = 43;
                        break;
                    case 2:
                        pipePuzzle = new BattleEngine();
                        state = 44;
                        break;
                    case 3:
                        state = 45;
                        break;
                    default:
                        break;
                }
                break;
            case ';':          // 结束当前脚本
                state = STATE_RUNNING;
                // Moving the index to the end means no further lines of this script run.
                messageIndex = messages.size();
                break;
            case '<':          // 添加NPC
                {
                    // The new actor's index is the current list size, which equals its position
                    // after it is added.
                    actors.addElement(new Actor(paraToInt(line, 0), actors.size()));
                    int direction;
                    if (paraToString(line, 1).endsWith("D")) {
                        direction = 0;
                    } else if (paraToString(line, 1).endsWith("L")) {
                        direction = 1;
                    } else if (paraToString(line, 1).endsWith("U")) {
                        direction = 2;
                    } else {
                        direction = 3;
                    }
                    Actor actor = (Actor) actors.elementAt(actors.size() - 1);
                    actor.setDirection(direction);
                    // Sizes that are not multiples of 16 are aligned within the tile. The
                    // horizontal offset centres the sprite: width 20 gives remainder 4 and offset
                    // (16-4)>>1 = 6. The vertical offset makes the bottom edge land on a tile
                    // boundary: height 20 gives offset 12, and 20+12 = 32.
                    int offsetX = actor.frameWidth % 16;
                    int offsetY = actor.frameHeight % 16;
                    if (offsetX > 0) {
                        // The shift binds looser than the subtraction, so this is (16 - offsetX)
                        // >> 1.
                        offsetX = 16 - offsetX >> 1;
                    }
                    if (offsetY > 0) {
                        offsetY = 16 - offsetY;
                    }
                    actor.posX = paraToInt(line, 2) * tileW + offsetX;
                    actor.posY = paraToInt(line, 3) * tileH + offsetY;
                    actor.drawOffsetX = mapOffsetX;
                    actor.drawOffsetY = mapOffsetY;
                    Actor hero = (Actor) actors.elementAt(0);
                    // Converts the hero to map coordinates so the overlap test compares both
                    // actors in the same space.
                    int heroX = hero.posX - mapOffsetX;
                    int heroY = hero.posY - mapOffsetY;
                    // 与主角重叠时上下错开一格
                    if (rectOverlaps(actor.posX, actor.posY, actor.boxWidth, actor.boxHeight, heroX, heroY, hero.boxWidth,
                            hero.boxHeight)) {
                        if (actor.posY > heroY) {
                            actor.posY = (paraToInt(line, 3) + 1) * tileH + offsetY;
                        } else {
                            actor.posY = (paraToInt(line, 3) - 1) * tileH + offsetY;
                        }
                    }
                    actor.wanders = paraToBool(line, 4);
                    actor.autoTrigger = paraToBool(line, 5);
                    actor.scriptName = paraToString(line, 6);
                    break;
                }
            case '=':          // 卷动地图
                tweenDirection = paraToInt(line, 0);
                // The distance is in pixels and uses tileW for both axes.
                tweenAmount = paraToInt(line, 1) * tileW;
                // 限制滚动范围
                switch (tweenDirection) {
                    case HOLD_DOWN:
                        if (mapOffsetY + tweenAmount > 0) {
                            tweenAmount = -mapOffsetY / 4 * 4;
                        }
                        break;
                    case HOLD_LEFT:
                        if (mapOffsetX + tweenAmount > 0) {
                            tweenAmount = -mapOffsetX / 4 * 4;
                        }
                        break;
                    case HOLD_UP:
                        if (mapOffsetY - tweenAmount < -(mapRows * tileH - SCREEN_HEIGHT)) {
                            tweenAmount = (mapOffsetY + (mapRows * tileH - SCREEN_HEIGHT)) / 4 * 4;
                        }
                        break;
                    case HOLD_RIGHT:
                        if (mapOffsetX - tweenAmount < -(mapCols * tileW - SCREEN_WIDTH)) {
                            tweenAmount = (mapOffsetX + (mapCols * tileW - SCREEN_WIDTH)) / 4 * 4;
                        }
                        break;
                    default:
                        break;
                }
                tweenProgress = 0;
                state = 7;
                break;
            case '>':          // 主角朝向
                if (!this.restoringGame) {
                    if (paraToString(line, 0).endsWith("D")) {
                        ((Actor) actors.elementAt(0)).setDirection(0);
                    } else if (paraToString(line, 0).endsWith("L")) {
                        ((Actor) actors.elementAt(0)).setDirection(1);
                    } else if (paraToString(line, 0).endsWith("U")) {
                        ((Actor) actors.elementAt(0)).setDirection(2);
                    } else if (paraToString(line, 0).endsWith("R")) {
                        ((Actor) actors.elementAt(0)).setDirection(3);
                    }
                    resetHeroFrame();
                }
                break;
            case '?':          // 队伍回满状态
                for (int i = 0; i < party.size(); i++) {
                    ((Actor) party.elementAt(i)).health = ((Actor) party.elementAt(i)).maxHealth;
                    ((Actor) party.elementAt(i)).mana = ((Actor) party.elementAt(i)).maxMana;
                }
                showMessage("体力，内力全满", false);
                break;
            case '@':
                actors.removeElementAt(paraToInt(line, 0));
                break;
            case 'A':          // 设置NPC朝向
                {
                    Actor actor = (Actor) actors.elementAt(paraToInt(line, 0));
                    if (paraToString(line, 1).endsWith("U")) {
                        actor.setDirection(2);
                    }
                    if (paraToString(line, 1).endsWith("D")) {
                        actor.setDirection(0);
                    }
                    if (paraToString(line, 1).endsWith("L")) {
                        actor.setDirection(1);
                    }
                    if (paraToString(line, 1).endsWith("R")) {
                        actor.setDirection(3);
                    }
                    break;
                }
            case 'B':          // 按序号移动NPC
                {
                    actorIndex = paraToInt(line, 0);
                    Actor actor = (Actor) actors.elementAt(actorIndex);
                    if (paraToString(line, 1).endsWith("U")) {
                        actorDirection = 2;
                    }
                    if (paraToString(line, 1).endsWith("D")) {
                        actorDirection = 0;
                    }
                    if (paraToString(line, 1).endsWith("L")) {
                        actorDirection = 1;
                    }
                    if (paraToString(line, 1).endsWith("R")) {
                        actorDirection = 3;
                    }
                    // This is the number of movement steps: for example, 3 tiles, tileW 16 and
                    // moveStep 4 give 12 steps. moveStep must be non-zero. If no direction letter
                    // matches, actorDirection keeps its previous value.
                    moveSteps = paraToInt(line, 2) * tileW / actor.moveStep;
                    state = 4;
                    break;
                }
            case 'C':
                resetHeroFrame();
                // Clears held keys so the hero does not keep walking after scripted control ends.
                moveRight = false;
                moveLeft = false;
                moveDown = false;
                moveUp = false;
                break;
            case 'D':          // 进入战斗
                // Field 0 holds the enemy count, the next fields hold the enemy ids, and the field
                // after the ids holds the name passed to enterBattle. The script is cleared before
                // the battle starts.
                enemyIds = new int[paraToInt(line, 0)];
                for (int i = 0; i < enemyIds.length; i++) {
                    enemyIds[i] = paraToInt(line, i + 1);
                }
                messages.removeAllElements();
                messageIndex = 0;
                enterBattle(1, paraToString(line, 1 + enemyIds.length));
                break;
            case 'E':          // 保存灵气
                // Moves the pending amount into the stored total, capped at 400. A stored value of
                // 300 shows as 75%.
                attributes[27] += attributes[28];
                attributes[28] = 0;
                if (attributes[27] > 400) {
                    attributes[27] = 400;
                }
                showMessage("灵气已保存，目前灵气收集程度:" + (attributes[27] * 100 / 400) + "%", false);
                break;
            case 'F':
                animTile = new int[2];
                animTile[0] = paraToInt(line, 0);
                animTile[1] = paraToInt(line, 1);
                break;
            case 'G':          // 变量为0时放置物件
                // The pickup is placed only while its variable is 0, and variableIndex ties the
                // pickup to that same variable.
                if (variables[paraToInt(line, 0)] == 0) {
                    actors.addElement(new Actor(15, actors.size()));
                    Actor actor = (Actor) actors.elementAt(actors.size() - 1);
                    actor.setDirection(0);
                    actor.posX = paraToInt(line, 1) * tileW;
                    actor.posY = paraToInt(line, 2) * tileH;
                    actor.drawOffsetX = mapOffsetX;
                    actor.drawOffsetY = mapOffsetY;
                    actor.wanders = false;
                    actor.autoTrigger = false;
                    actor.variableIndex = paraToInt(line, 0);
                    actor.isPickup = true;
                    actor.scriptName = paraToString(line, 3);
                }
                break;
            case 'H':
                // The logo is loaded once and reused by later 'H' commands.
                if (logoImage == null) {
                    logoImage = loadImage("/co/logo.png");
                }
                encounterMinSteps = 0;
                mapHasEncounters = false;
                hideMapTiles = false;
                ((Actor) actors.elementAt(0)).controllable = false;
                titleText = paraToString(line, 0);
                state = 1;
                break;
            case 'I':
                state = STATE_RUNNING;
                break;
            case 'J':
                hideMapTiles = paraToBool(line, 0);
                break;
            case 'K':          // 角色特效图标
                {
                    // The actor with this typeId must be present in actors. If it is not, index
                    // stays -1.
                    int index = -1;
                    int typeId = paraToInt(line, 0);
                    for (int i = 0; i < actors.size(); i++) {
                        if (((Actor) actors.elementAt(i)).typeId == typeId) {
                            index = i;
                            break;
                        }
                    }
                    if (paraToInt(line, 1) == 0) {
                        ((Actor) actors.elementAt(index)).effectImage = null;
                        ((Actor) actors.elementAt(index)).drawMode = 0;
                        break;
                    }
                    // Types 0 and 18 share one image. Other types get drawMode 1 without a new
                    // image.
                    switch (typeId) {
                        case 0:
                        case 18:
                            ((Actor) actors.elementAt(index)).effectImage = loadImage("/fightman/cdz.png");
                            break;
                        case 1:
                            ((Actor) actors.elementAt(index)).effectImage = loadImage("/fightman/tq.png");
                            break;
                        default:
                            break;
                    }
                    ((Actor) actors.elementAt(index)).drawMode = 1;
                    break;
                }
            case 'L':          // 修改NPC的脚本
                {
                    // The search starts at 1, so the hero is never renamed or removed. Only the
                    // first actor whose name ends with field 0 is affected.
                    int i = 1;
                    while (true) {
                        if (i >= actors.size()) {
                            break;
                        }
                        Actor actor = (Actor) actors.elementAt(i);
                        if (actor.name.endsWith(paraToString(line, 0))) {
                            actor.scriptName = paraToString(line, 1);
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 'M':          // 切换PAK文件
                pakFileName = paraToString(line, 0);
                // Replaces the static archive shared by every instance. Later '6' commands read
                // scripts from the new file.
                pakArchive = new PackedResources(pakFileName);
                break;
            case 'N':          // 队员学习技能
                {
                    int slot = -1;
                    Actor member = (Actor) party.elementAt(paraToInt(line, 0));
                    // Skills are stored as id + 1, so 0 marks an empty slot. The skill goes into
                    // the first free slot.
                    for (int i = 0; i < member.skills.length; i++) {
                        if (member.skills[i] == 0) {
                            member.skills[i] = paraToInt(line, 1) + 1;
                            slot = i;
                            break;
                        }
                    }
                    // The message is shown only when field 2 is true. The full-list message
                    // appears when no slot was free.
                    if (paraToBool(line, 2)) {
                        if (slot != -1) {
                            showMessage(member.name + "\u5b66\u4f1a\u4e86" + skillNames[paraToInt(line, 1)], false);
                            break;
                        }
                        showMessage(member.name
                                + "\u7684\u6280\u80fd\u5217\u8868\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u5b66\u4e60\u5176\u4ed6\u6280\u80fd",
                                false);
                    }
                    break;
                }
            case 'O':
                addItem(paraToInt(line, 0), paraToInt(line, 1), paraToBool(line, 2));
                break;
            case 'P':          // 等待
                // Field 0 is multiplied by 10 to give ticks.
                waitTicks = 10 * paraToInt(line, 0);
                returnState = state;
                state = 46;
                break;
            case 'Q':
                ((Actor) actors.elementAt(0)).hidden = paraToBool(line, 0);
                break;
            case 'R':
                ((Actor) actors.elementAt(0)).controllable = !paraToBool(line, 0);
                break;
            case 'S':          // 显示图片
                pictureImage = loadImage(paraToString(line, 0));
                waitTicks = 10 * paraToInt(line, 1);
                returnState = state;
                state = 47;
                break;
            case 'T':          // 播放背景音乐
                // Suffix match on the track name. A return here has the same effect as break,
                // since nothing follows the switch.
                if (currentMusic.endsWith(paraToString(line, 0))) {
                    return;
                }
                currentMusic = paraToString(line, 0);
                if (musicEnabled) {
                    if (bgMusic != null) {
                        bgMusic.stop();
                        bgMusic = null;
                    }
                    bgMusic = new MidiPlayer(currentMusic, "audio/midi");
                    bgMusic.start();
                }
                break;
            case 'U':
                saveGame();
                break;
            case 'V':
                overlayFlag = paraToBool(line, 0);
                returnState = state;
                state = 48;
                break;
            case 'W':          // 结局
                // Performs the same reset as command '2', then shows the ending text in state 51
                // instead of the menu.
                overlayFlag = false;
                mainMenu = null;
                subMenu = null;
                uiImages = null;
                menuIcons = null;
                party.removeAllElements();
                actors.removeAllElements();
                messages.removeAllElements();
                messageIndex = 0;
                titleAnimFrame = 0;
                introStep = 0;
                revealWidth = 0;
                effectTimer = 0;
                splashImage = null;
                System.gc();
                titleMenuIndex = 0;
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
                arrowImage = loadImage("/ui/jiantou.png");
                initParticles();
                currentMusic = "";
                if (musicEnabled) {
                    bgMusic.stop();
                    bgMusic = new MidiPlayer("/muzic/2.mid", "audio/midi");
                    bgMusic.start();
                }
                textLines = wrapText("\u9b54\u795e\u4e4b\u52ab\u7ec8\u4e8e\u7ed3\u675f\u4e86\uff0c\u4e0a\u754c\u53c8\u6062\u590d\u4e86\u5f80\u6614\u7684\u5e73\u9759\u3002\u6708\u534e\u6797\u7684\u82b1\u53c8\u5f00\u4e86\uff0c\u6f2b\u5929\u7684\u82b1\u96e8\uff0c\u60a0\u626c\u7684\u7b1b\u97f3\uff0c\u66fc\u5999\u8f7b\u821e\u7684\u8eab\u5f71\uff0c\u4e00\u5207\uff0c\u4e00\u5982\u4ece\u524d\u3002\n\n\n\n\u672c\u4f5c\u5230\u6b64\u7ed3\u675f\u3002\n\n\n\n\u6309\u53f3\u8f6f\u4ef6\u8fd4\u56de\u6e38\u620f\u4e3b\u83dc\u5355",
                        220, 1);
                state = 51;
                break;
            case 'X':          // 按名字移除NPC
                {
                    int i = 1;
                    while (true) {
                        if (i >= actors.size()) {
                            break;
                        }
                        if (((Actor) actors.elementAt(i)).name.endsWith(paraToString(line, 0))) {
                            actors.removeElementAt(i);
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 'Y':          // 按名字移动NPC
                {
                    Actor actor = null;
                    // Matches actors whose name is a suffix of field 0. actorIndex changes only on
                    // a match. If nothing matches, actor is the last one examined.
                    for (int i = 0; i < actors.size(); i++) {
                        actor = (Actor) actors.elementAt(i);
                        if (paraToString(line, 0).endsWith(actor.name)) {
                            actorIndex = i;
                            break;
                        }
                    }
                    if (paraToString(line, 1).endsWith("U")) {
                        actorDirection = 2;
                    }
                    if (paraToString(line, 1).endsWith("D")) {
                        actorDirection = 0;
                    }
                    if (paraToString(line, 1).endsWith("L")) {
                        actorDirection = 1;
                    }
                    if (paraToString(line, 1).endsWith("R")) {
                        actorDirection = 3;
                    }
                    moveSteps = paraToInt(line, 2) * tileW / actor.moveStep;
                    state = 4;
                    break;
                }
            case 'Z':
                attributes[2] = presetValues[paraToInt(line, 0)];
                break;
            case '[':          // 属性取随机值
                {
                    int i = 0;
                    while (true) {
                        if (i >= attributeNames.length) {
                            break;
                        }
                        if (paraToString(line, 0).endsWith(attributeNames[i])) {
                            // Gives a value in 0..n-1, where n is field 1. Field 1 must be
                            // positive.
                            attributes[i] = Math.abs(random.nextInt()) % paraToInt(line, 1);
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case '\\':
                // Appends to recordedPoints. Command '3' resets the count to 0.
                recordedPoints[recordedPointCount][0] = paraToInt(line, 0);
                recordedPoints[recordedPointCount][1] = paraToInt(line, 1);
                recordedPointCount++;
                break;
            case ']':          // 队员连续升级
                for (int i = 0; i < paraToInt(line, 1); i++) {
                    Actor member = (Actor) party.elementAt(paraToInt(line, 0));
                    // Each pass sets exp to the threshold so that checkLevelUp advances exactly one
                    // level. Field 1 gives the number of levels.
                    member.experience = member.nextLevelExp;
                    member.checkLevelUp();
                }
                break;
            case '_':          // 关闭音乐
                // Turns music off for good. Later 'T' commands only record currentMusic.
                if (musicEnabled) {
                    bgMusic.stop();
                    bgMusic = null;
                    musicEnabled = false;
                }
                break;
            case '`':
                // the title frees the arrow strip when a game starts
                arrowImage = loadImage("/ui/jiantou.png");
                markerX = paraToInt(line, 0) * tileW;
                markerY = paraToInt(line, 1) * tileH;
                break;
            case 'd':          // 队员加入/离开
                // On join, a new party Actor is created, and the first map actor with the same
                // typeId is removed so the member is not shown twice. On leave, the first party
                // member with that typeId is removed. The message is shown either way.
                if (paraToBool(line, 1)) {
                    party.addElement(new Actor(paraToInt(line, 0), party.size()));
                    for (int i = 0; i < actors.size(); i++) {
                        if (((Actor) actors.elementAt(i)).typeId == paraToInt(line, 0)) {
                            actors.removeElementAt(i);
                            break;
                        }
                    }
                    showMessage(memberNames[paraToInt(line, 0)] + "加入了队伍", false);
                    break;
                }
                for (int i = 0; i < party.size(); i++) {
                    if (paraToInt(line, 0) == ((Actor) party.elementAt(i)).typeId) {
                        party.removeElementAt(i);
                        break;
                    }
                }
                showMessage(memberNames[paraToInt(line, 0)] + "离开了队伍", false);
                break;
            case 'e':          // 遭遇列表
                encounterTable = new int[paraToInt(line, 0)];
                for (int i = 0; i < paraToInt(line, 0); i++) {
                    encounterTable[i] = paraToInt(line, 1 + i);
                }
                break;
            case 'f':
                mapHasEncounters = paraToBool(line, 0);
                encounterMinSteps = paraToInt(line, 1);
                encounterChance = paraToInt(line, 2);
                break;
            case 'l':          // 变量值写入属性
                {
                    int i = 0;
                    while (true) {
                        if (i >= attributeNames.length) {
                            break;
                        }
                        if (paraToString(line, 1).endsWith(attributeNames[i])) {
                            attributes[i] = variables[paraToInt(line, 0)];
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 'm':
                variables[paraToInt(line, 0)] = paraToInt(line, 1);
                break;
            case 'o':          // 更新任务列表
                {
                    // The placeholder quest is dropped before updating and added back whenever the
                    // list ends up empty.
                    if (questList.size() > 0 && ((Quest) questList.elementAt(0)).title.endsWith("暂时没有任务")) {
                        questList.removeAllElements();
                    }
                    String title = paraToString(line, 0);
                    String desc = paraToString(line, 1);
                    int questId = paraToInt(line, 2);
                    for (int i = 0; i < questList.size(); i++) {
                        if (((Quest) questList.elementAt(i)).id == questId) {
                            questList.removeElementAt(i);
                        }
                    }
                    // A description ending in "null" removes the quest with this id without adding
                    // a replacement.
                    if (!desc.endsWith("null")) {
                        questList.addElement(new Quest(title, desc, questId));
                    }
                    if (questList.size() == 0) {
                        questList.addElement(new Quest("暂时没有任务", "暂时没有任务", 0));
                    }
                    break;
                }
            case 'r':
                taskText = paraToString(line, 0);
                showMessage(taskText, false);
                break;
            case 'u':          // 物品菜单
                uiImages = new Image[1];
                uiImages[0] = loadImage("/ui/uiback.png");
                shopMode = paraToInt(line, 0);
                // A count of 0 or less lists the owned items. Otherwise the listed ids come from
                // the fields after the count.
                if (shopMode <= 0) {
                    itemMenu = new MenuPanel(getSellableItems(), 5, 26, 60, 188, 110);
                } else {
                    int[] itemIds = new int[shopMode];
                    for (int i = 0; i < itemIds.length; i++) {
                        itemIds[i] = paraToInt(line, 1 + i);
                    }
                    itemMenu = new MenuPanel(itemIds, 5, 26, 60, 188, 110);
                }
                // An id of -1 in the first slot means there is nothing to describe, so the text is
                // skipped.
                if (itemMenu.ids[0] != -1) {
                    textLines = wrapText(itemDescriptions[itemMenu.ids[itemMenu.index]], 176, 0);
                }
                returnState = state;
                state = 39;
                break;
            default:
                break;
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        backGraphics = backBuffer.getGraphics();
        itemData = pakArchive.getEntryBytes("/item.dat");
        skillData = pakArchive.getEntryBytes("/skill.dat");
        actorData = pakArchive.getEntryBytes("/actor.dat");
        recipeData = pakArchive.getEntryBytes("/recipe.dat");
        int items = (itemData.length - 2) / 20;
        int skills = (skillData.length - 2) / 16;
        int actorCount = (actorData.length - 2) / 46;
        int recipes = (recipeData.length - 2) / 12;
        itemCounts = new int[items];
        itemNames = new String[items];
        itemDescriptions = new String[items];
        parsePipeList("/item.txt", items, itemNames, itemDescriptions);
        skillNames = new String[skills];
        skillDescriptions = new String[skills];
        parsePipeList("/skill.txt", skills, skillNames, skillDescriptions);
        actorNames = new String[actorCount];
        actorImageFiles = new String[actorCount];
        parsePipeList("/actor.txt", actorCount, actorNames, actorImageFiles);
        memberNames = actorNames;
        recipeNames = new String[recipes];
        parsePipeList("/recipe.txt", recipes, recipeNames, new String[recipes]);
        attributeNames = new String[29];
        parsePipeList("/attribute.txt", 29, attributeNames, new String[29]);
        purchaseDescriptions = new String[5];
        parsePipeList("/shop.txt", 5, new String[5], purchaseDescriptions);
        storyTexts = new String[3];
        parsePipeList("/story.txt", 3, new String[3], storyTexts);
        String[] texts = new String[5];
        parsePipeList("/text.txt", 5, new String[5], texts);
        introText = texts[0];
        message = texts[1];
        purchasePromptText = texts[2];
        deathText = texts[3];
        upgradeText = texts[4];
        borderImages = splitImage(loadImage("/ui/border.png"), 32, 32);
        borderImagesDark = splitImage(loadImage("/ui/frame0.png"), 12, 12);
        borderImagesLight = splitImage(loadImage("/ui/frame1.png"), 12, 12);
        debuffIcons = splitImage(loadImage("/ui/status.png"), 12, 12);
        splashImage = loadImage("/ui/logo.png");
        smsSender = new SmsSender();
        state = 13;
    }

    // empties the script before loadScript adds the lines of a new one
    public void clearScript() {
        messages.removeAllElements();
    }

    // the first sighting of the chapter marker shows the chapter's text as the map banner
    public void startIntro() {
        titleText = storyTexts[2];
    }

    // purchase offer of states 1000000, 1000002 and 1000003, drawn like 1000001 and 1000004
    public void drawPurchaseOffer(Graphics g, String text) {
        drawBorder(g, 0, 0, 240, 320);
        drawFrame(g, 21, 60, 198, 200, 0);
        drawOutlinedString(g, "\u8bf4\u660e:", 37, 65, 0xffff00, 0, 0);
        String[] lines = wrapText(text, 175, 0);
        for (int i = 0; i < lines.length; i++)
            drawOutlinedString(g, lines[i], 39, 85 + i * 20, 0xffff00, 0, 0);
        g.drawString("\u8d2d\u4e70", 20, 320 - smallFont.getHeight() - 5, 0);
        g.drawString("\u8fd4\u56de", 240 - smallFont.stringWidth("\u8fd4\u56de") - 20,
                320 - smallFont.getHeight() - 5, 0);
    }

    // clock of the map screen: minutes played for the hint, time left of the 5-minute timer
    public void updateClock() {
        long now = System.currentTimeMillis();
        elapsedMinutes = (now - clockStart) / 60000;
        long left = 300000 - (now - timeStart);
        minutesLeft = left < 0 ? -1 : left / 60000;
        secondsLeft = left / 1000 % 60;
    }

    // pays through the SMS service; purchaseConfirmed tells whether it was paid
    public void confirmPurchase() {
        purchaseConfirmed = smsSender.send(appId, productCode);
    }

    // records the completed payment
    public void applyPurchase() {
        System.out.println("purchase paid in state " + state);
    }

    // after loadGame: the quest list is not saved, so it starts again as on a new game
    public void addQuestPlaceholder() {
        if (questList.isEmpty()) {
            questList.addElement(new Quest("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1",
                    "\u6682\u65f6\u6ca1\u6709\u4efb\u52a1", 0));
        }
    }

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
     * Unlike showMessage and showPrompt, this does not save returnState; the state returned to
     * is whatever was saved last.
     */
    private void showNotice(String text) {
        this.messageLines = this.wrapText(text, 200, 0);
        this.state = 54;
    }

    private void showMessage(String text, boolean messageFlag) {
        // Saved so that closing the message can return to the current state.
        this.returnState = this.state;
        this.messageFlag = messageFlag;
        this.messageLines = this.wrapText(text, 200, 0);
        this.state = 3;
    }

    private void showPrompt(String text) {
        this.returnState = this.state;
        this.messageLines = this.wrapText(text, 200, 0);
        this.state = 21;
    }

    // applies "name+value", "name-value" or "name=value" to a status entry
    private void executeAssignment(String expr) {
        String name = "";
        String prefix = "";
        String valueText = "";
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
        for (int k = 0; k < attributeNames.length; k++) {
            if (name.endsWith(attributeNames[k])) {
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
                this.attributes[statusIndex] += value;
                break;
            case 1:
                this.attributes[statusIndex] -= value;
                break;
            case 2:
                this.attributes[statusIndex] = value;
                break;
            default:
                break;
        }
    }

    // tests "name>value", "name<value" or "name=value" against a status entry
    private boolean evaluateCondition(String expr) {
        String name = "";
        String prefix = "";
        String valueText = "";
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
        for (int k = 0; k < attributeNames.length; k++) {
            if (name.endsWith(attributeNames[k])) {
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
                if (this.attributes[statusIndex] > value) {
                    return true;
                }
                break;
            case 1:
                if (this.attributes[statusIndex] < value) {
                    return true;
                }
                break;
            case 2:
                if (this.attributes[statusIndex] == value) {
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
        this.returnState = this.state;
        this.state = 50;
        // A first character outside '0'..'z' is dropped before splitting.
        if (script.charAt(0) < '0' || script.charAt(0) > 'z') {
            script = script.substring(1, script.length());
        }
        this.messageIndex = 0;
        this.clearScript();
        this.moveRight = false;
        this.moveLeft = false;
        this.moveDown = false;
        this.moveUp = false;
        int lineStart = 0;
        for (int k = 0; k < script.length(); k++) {
            if (script.charAt(k) == '\n') {
                this.messages.addElement(new String(script.substring(lineStart, k)));
                lineStart = k + 1;
            }
        }
        // State 50 is held only while parsing, and returnState is left holding the caller's
        // state.
        this.state = this.returnState;
    }

    /**
     * Parameters look like "(a,b,c)": the first and last characters are skipped, and number is
     * zero-based. For "(3,7,9)", number 1 gives 7 and number 2 gives 9. An index past the end also
     * returns the last parameter, and non-digits make parseInt throw.
     */
    private int paraToInt(String para, int number) {
        int start = 1;
        int count = -1;
        String field = "";
        for (int i = 1; i < para.length(); ++i) {
            if (para.charAt(i) == ',') {
                if (++count == number) {
                    field = new String(para.substring(start, i));
                    break;
                }
                start = i + 1;
            }
        }
        if (count < number) {
            int end = para.length() - 1;
            field = new String(para.substring(start, end));
        }
        return Integer.parseInt(field);
    }

    private String paraToString(String para, int number) {
        int start = 1;
        int count = -1;
        String field = "";
        for (int i = 1; i < para.length(); ++i) {
            if (para.charAt(i) == ',') {
                if (++count == number) {
                    field = new String(para.substring(start, i));
                    break;
                }
                start = i + 1;
            }
        }
        if (count < number) {
            int end = para.length() - 1;
            field = new String(para.substring(start, end));
        }
        return field;
    }

    private boolean paraToBool(String para, int number) {
        int start = 1;
        int count = -1;
        String field = "";
        for (int i = 1; i < para.length(); ++i) {
            if (para.charAt(i) == ',') {
                if (++count == number) {
                    field = new String(para.substring(start, i));
                    break;
                }
                start = i + 1;
            }
        }
        if (count < number) {
            int end = para.length() - 1;
            field = new String(para.substring(start, end));
        }
        // True for text ending in "true" or in "0", so "10" also counts as true.
        return field.endsWith("true") || field.endsWith("0");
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
        // No arrow is drawn while no marker is set (markerX or markerY is -1).
        if ((this.markerX < 0) || (this.markerY < 0)) {
            return;
        }
        Actor actor = (Actor) this.actors.elementAt(0);
        if (actor.posY + actor.frameHeight - 16 > this.mapOffsetY + this.markerY + 16) {
            g.setClip(112, 0, 16, 16);
            // The arrow image is a strip of 16-pixel frames. Shifting it left by column*16 under a
            // 16x16 clip shows one frame, and arrowFrame>>1 alternates between two adjacent
            // columns, each for two calls.
            g.drawImage(this.arrowImage, 112 - (2 + (this.arrowFrame >> 1)) * 16, 0, 0);
        } else if (actor.posY + actor.frameHeight < this.mapOffsetY + this.markerY) {
            g.setClip(112, 304, 16, 16);
            g.drawImage(this.arrowImage, 112 - (6 + (this.arrowFrame >> 1)) * 16, 304, 0);
        } else if (actor.posX > this.mapOffsetX + this.markerX + 16) {
            g.setClip(0, 152, 16, 16);
            g.drawImage(this.arrowImage, 0 - (this.arrowFrame >> 1) * 16, 152, 0);
        } else if (actor.posX + actor.frameWidth < this.mapOffsetX + this.markerX) {
            g.setClip(224, 152, 16, 16);
            g.drawImage(this.arrowImage, 224 - (4 + (this.arrowFrame >> 1)) * 16, 152, 0);
        }
        // Resets the clip so later drawing isn't cut to the arrow cell.
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        this.arrowFrame += 1;
        if (this.arrowFrame > 3) {
            this.arrowFrame = 0;
        }
    }

    public void paintMap() {
        this.backGraphics.setColor(0, 0, 0);
        this.backGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Example: mapOffsetX=-40 and tileW=16 give startCol=2 and offsetX=-8, so column 2 is
        // drawn at x=-8.
        int startCol = Math.abs(this.mapOffsetX / this.tileW);
        int startRow = Math.abs(this.mapOffsetY / this.tileH);

        // 15 columns by 20 rows fill the screen. One more of each is drawn for the partly visible
        // tile, except when the window already sits at the map's last full column or row.
        int endCol = startCol + 15;
        int endRow = startRow + 20;
        if (startCol != this.mapCols - 15) {
            ++endCol;
        }
        if (startRow != this.mapRows - 20) {
            ++endRow;
        }
        int offsetX = this.mapOffsetX % this.tileW;
        int offsetY = this.mapOffsetY % this.tileH;

        // tileAnimFrame cycles 0..3, and animated tiles show their second frame for 2 and 3, so
        // each frame lasts two paints.
        this.tileAnimFrame += 1;
        if (this.tileAnimFrame >= 4) {
            this.tileAnimFrame = 0;
        }

        // bottom layer
        if (this.hideMapTiles == false) {
            for (int x = startCol; (x < endCol) && (x < this.mapCols); ++x) {
                for (int y = startRow; (y < endRow) && (y < this.mapRows); ++y) {
                    // Tile values are 1-based and 0 means empty, hence the frame tile-1.
                    int tile = this.getTileAbs(x, y, 0);
                    if ((this.animTile != null) && (tile - 1 == this.animTile[0]) && (this.tileAnimFrame > 1)) {
                        tile = this.animTile[1] + 1;
                    }
                    if (tile != 0) {
                        this.tileSprite.setFrame(tile - 1);
                        this.tileSprite.setPosition(offsetX + (x - startCol) * this.tileW, offsetY + (y - startRow) * this.tileH);
                        this.tileSprite.paint(this.backGraphics);
                    }
                }
            }
        }

        // Each recordedPoints entry holds a tile column and row. nextInt()%3 ranges from -2 to 2
        // because nextInt can be negative, so the 10x31 window jitters vertically.
        if (this.recordedPointCount > 0) {
            for (int i3 = 0; i3 < this.recordedPointCount; ++i3) {
                this.backGraphics.setClip(this.recordedPoints[i3][0] * this.tileW + 3 + this.mapOffsetX, this.recordedPoints[i3][1] * this.tileH + this.mapOffsetY + random.nextInt() % 3, 10, 31);
                this.backGraphics.drawImage(this.auxImage, this.recordedPoints[i3][0] * this.tileW + 3 - (this.pointAnimFrame >> 1) * 10 + this.mapOffsetX, this.recordedPoints[i3][1] * this.tileH + this.mapOffsetY + random.nextInt() % 3, 0);
            }
            // pointAnimFrame runs 0..5, so pointAnimFrame>>1 picks one of three 10-pixel frames,
            // each shown for two paints.
            ++this.pointAnimFrame;
            if (this.pointAnimFrame > 5) {
                this.pointAnimFrame = 0;
            }
            this.backGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        // sort actors by their lower edge so nearer ones are drawn last
        int[] sortedIndices = new int[this.actors.size()];
        for (int i2 = 0; i2 < sortedIndices.length; ++i2) {
            sortedIndices[i2] = i2;
        }

        int i = 0;
        int j = 0;
        // Exchange sort on posY+boxY. The player's value has mapOffsetY subtracted, which turns its
        // screen y into the same map y the others use.
        for (i = 0; i < this.actors.size(); ++i) {
            for (j = i + 1; j < this.actors.size(); ++j) {
                int temp = sortedIndices[i];
                Actor actor1 = (Actor) this.actors.elementAt(sortedIndices[i]);
                int occupyPos1 = actor1.posY + actor1.boxY;
                if (sortedIndices[i] == 0) {
                    occupyPos1 -= this.mapOffsetY;
                }
                Actor actor2 = (Actor) this.actors.elementAt(sortedIndices[j]);
                int occupyPos2 = actor2.posY + actor2.boxY;
                if (sortedIndices[j] == 0) {
                    occupyPos2 -= this.mapOffsetY;
                }
                if (occupyPos1 >= occupyPos2) {
                    sortedIndices[i] = sortedIndices[j];
                    sortedIndices[j] = temp;
                }
            }
        }
        for (int i2 = 0; i2 < sortedIndices.length; ++i2) {
            Actor actor = (Actor) this.actors.elementAt(sortedIndices[i2]);
            // The player keeps its own offsets; everyone else is shifted by the current scroll.
            if (sortedIndices[i2] != 0) {
                actor.drawOffsetX = this.mapOffsetX;
                actor.drawOffsetY = this.mapOffsetY;
            }
            actor.draw(this.backGraphics);
        }

        // top layer
        if (this.hideMapTiles == false) {
            // Drawn after the actors so these tiles cover them.
            for (int x = startCol; (x < endCol) && (x < this.mapCols); ++x) {
                for (int y = startRow; (y < endRow) && (y < this.mapRows); ++y) {
                    int tile = this.getTileAbs(x, y, 1);
                    if ((this.animTile != null) && (tile - 1 == this.animTile[0]) && (this.tileAnimFrame > 1)) {
                        tile = this.animTile[1] + 1;
                    }
                    if (tile != 0) {
                        this.tileSprite.setFrame(tile - 1);
                        this.tileSprite.setPosition(offsetX + (x - startCol) * this.tileW, offsetY + (y - startRow) * this.tileH);
                        this.tileSprite.paint(this.backGraphics);
                    }
                }
            }
        }
    }

    public int tileXToPixel(int x) {
        return x * this.tileW;
    }

    public int tileYToPixel(int y) {
        return y * this.tileH;
    }

    /**
     * Comparisons are strict, so boxes that only share an edge do not overlap. For example, x0=0,
     * w0=10 and x1=10 gives 0 > 0, which is false.
     */
    private boolean rectOverlaps(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1) {
        return ((x0 > x1 - w0) & (x0 < x1 + w1)) && (((y0 > y1 - h0) & (y0 < y1 + h1)));
    }

    /**
     * x and y are a proposed screen position; subtracting mapOffsetX and mapOffsetY gives map
     * pixels. An actor marked isPlayer must stay inside both the 240x320 screen and the map; the
     * others only inside the map.
     */
    public boolean canMove(int x, int y, Actor actor, boolean checkActors) {
        // check map bounds
        if (actor.isPlayer) {
            if ((x + actor.boxX < 0) || (x + actor.boxX > 240 - actor.boxWidth)
                    || (y + actor.boxY < 0) || (y + actor.boxY > 320 - actor.boxHeight)
                    || (x + actor.boxX + actor.boxWidth - this.mapOffsetX > this.tileW * this.mapCols)
                    || (y + actor.boxY + actor.boxHeight - this.mapOffsetY > this.tileH * this.mapRows)) {
                return false;
            }
        } else if ((x - this.mapOffsetX + actor.boxX < 0) || (x - this.mapOffsetX + actor.boxX > this.tileW * this.mapCols - actor.boxWidth)
                || (y - this.mapOffsetY + actor.boxY < 0) || (y - this.mapOffsetY + actor.boxY > this.tileH * this.mapRows - actor.boxHeight)
                || (y - this.mapOffsetY + actor.boxY + actor.boxHeight > this.tileH * this.mapRows)
                || (x - this.mapOffsetX + actor.boxX + actor.boxWidth > this.tileW * this.mapCols)) {
            return false;
        }
        if (checkActors) {
            // check other actors
            for (int j = 0; j < this.actors.size(); ++j) {
                Actor other = (Actor) this.actors.elementAt(j);
                if (actor.listIndex != other.listIndex) {
                    int xOther = other.posX + other.drawOffsetX;
                    int yOther = other.posY + other.drawOffsetY;
                    if (rectOverlaps(x + actor.boxX, y + actor.boxY, actor.boxWidth, actor.boxHeight, xOther + other.boxX, yOther + other.boxY, other.boxWidth, other.boxHeight)) {
                        return false;
                    }
                }
            }
        }

        // check map tiles
        if (this.getTileRaw((x - this.mapOffsetX + actor.boxX + 1) / this.tileW, (y - this.mapOffsetY + actor.boxY + 1) / this.tileH, 0) <= 0) {
            // A layer-0 raw value of 0 or less at a sampled point blocks the move.
            return false;
        }
        if (this.getTileRaw((x - this.mapOffsetX + actor.boxX + (actor.boxWidth >> 1)) / this.tileW, (y - this.mapOffsetY + actor.boxY + 1) / this.tileH, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.mapOffsetX + actor.boxX + 1) / this.tileW, (y - this.mapOffsetY + actor.boxY + (actor.boxHeight >> 1)) / this.tileH, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.mapOffsetX + actor.boxX + actor.boxWidth - 1) / this.tileW, (y - this.mapOffsetY + actor.boxY + 1) / this.tileH, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.mapOffsetX + actor.boxX + actor.boxWidth - 1) / this.tileW, (y - this.mapOffsetY + actor.boxY + (actor.boxHeight >> 1)) / this.tileH, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.mapOffsetX + actor.boxX + actor.boxWidth - 1) / this.tileW, (y - this.mapOffsetY + actor.boxY + actor.boxHeight - 1) / this.tileH, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.mapOffsetX + actor.boxX + 1) / this.tileW, (y - this.mapOffsetY + actor.boxY + actor.boxHeight - 1) / this.tileH, 0) <= 0) {
            return false;
        }
        if (this.getTileRaw((x - this.mapOffsetX + actor.boxX + (actor.boxWidth >> 1)) / this.tileW, (y - this.mapOffsetY + actor.boxY + actor.boxHeight - 1) / this.tileH, 0) <= 0) {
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
    public void updateWanderers() {
        for (int i = 1; i < this.actors.size(); ++i) {
            final Actor actor = (Actor) this.actors.elementAt(i);

            if (actor.wanders) {
                switch (actor.direction) {
                    case HOLD_DOWN:
                        if (this.canMove(actor.posX + this.mapOffsetX, actor.posY + actor.moveStep + this.mapOffsetY, actor, true)) {
                            actor.nextFrame();
                            actor.move();
                        } else {
                            actor.stepCount = 0;
                            // Math.abs(nextInt())%4 stays within 0..3 even for Integer.MIN_VALUE:
                            // its abs is still negative but divisible by 4, giving 0.
                            actor.setDirection(Math.abs(random.nextInt()) % 4);
                        }
                        break;
                    case HOLD_LEFT:
                        if (this.canMove(actor.posX - actor.moveStep + this.mapOffsetX, actor.posY + this.mapOffsetY, actor, true)) {
                            actor.nextFrame();
                            actor.move();
                        } else {
                            actor.stepCount = 0;
                            actor.setDirection(Math.abs(random.nextInt()) % 4);
                        }
                        break;
                    case HOLD_UP:
                        if (this.canMove(actor.posX + this.mapOffsetX, actor.posY - actor.moveStep + this.mapOffsetY, actor, true)) {
                            actor.nextFrame();
                            actor.move();
                        } else {
                            actor.stepCount = 0;
                            actor.setDirection(Math.abs(random.nextInt()) % 4);
                        }
                        break;
                    case HOLD_RIGHT:
                        if (this.canMove(actor.posX + actor.moveStep + this.mapOffsetX, actor.posY + this.mapOffsetY, actor, true)) {
                            actor.nextFrame();
                            actor.move();
                        } else {
                            actor.stepCount = 0;
                            actor.setDirection(Math.abs(random.nextInt()) % 4);
                        }
                        break;
                }
                // After a block, stepCount is reset and then incremented here, so counting
                // restarts at 1. The direction is re-rolled once the count passes 16.
                ++actor.stepCount;
                if (actor.stepCount > 16) {
                    actor.stepCount = 0;
                    actor.setDirection(Math.abs(random.nextInt()) % 4);
                }
            }
        }
    }

    /**
     * While the map can still scroll, it scrolls instead of the player moving. The sprite is
     * animated and turned even when the map scrolls.
     */
    public void movePlayer(int direction) {
        Actor hero = (Actor) this.actors.elementAt(0);

        hero.nextFrame();

        switch (direction) {
            case HOLD_DOWN:
                hero.setDirection(HOLD_DOWN);
                if (this.shouldScroll(HOLD_DOWN)) {
                    // Lowering mapOffsetY moves the map up, so the view travels down.
                    this.mapOffsetY -= hero.moveStep;
                } else {
                    hero.move();
                }
                break;

            case HOLD_LEFT:
                hero.setDirection(HOLD_LEFT);
                if (this.shouldScroll(HOLD_LEFT)) {
                    this.mapOffsetX += hero.moveStep;
                } else {
                    hero.move();
                }
                break;

            case HOLD_UP:
                hero.setDirection(HOLD_UP);
                if (this.shouldScroll(HOLD_UP)) {
                    this.mapOffsetY += hero.moveStep;
                } else {
                    hero.move();
                }
                break;

            case HOLD_RIGHT:
                hero.setDirection(HOLD_RIGHT);
                if (this.shouldScroll(HOLD_RIGHT)) {
                    this.mapOffsetX -= hero.moveStep;
                } else {
                    hero.move();
                }
                break;
        }
    }

    protected void hideNotify() {

    }

    protected void showNotify() {

    }

    /** Polls directional inputs and moves hero if not colliding. */
    public void updateMovement() {
        Actor hero = (Actor) actors.elementAt(0);
        if (moveLeft) {
            hero.setDirection(HOLD_LEFT);
            if (canMove(hero.posX - hero.moveStep, hero.posY, hero, true)) {
                movePlayer(HOLD_LEFT);
            }
        }
        if (moveRight) {
            hero.setDirection(HOLD_RIGHT);

            if (canMove(hero.posX + hero.moveStep, hero.posY, hero, true)) {
                movePlayer(HOLD_RIGHT);
            }
        }
        if (moveUp) {
            hero.setDirection(HOLD_UP);

            if (canMove(hero.posX, hero.posY - hero.moveStep, hero, true)) {
                movePlayer(HOLD_UP);
            }
        }

        if (moveDown) {
            hero.setDirection(HOLD_DOWN);

            if (canMove(hero.posX, hero.posY + hero.moveStep, hero, true)) {
                movePlayer(HOLD_DOWN);
            }
        }

        if (moveLeft || moveRight || moveUp || moveDown) {
            encounterStepCount++;
            // Map pixel of the hero's centre: the camera offsets are 0 at the top-left and go
            // negative as the view scrolls, so subtracting them converts screen to map position.
            int px = hero.posX - mapOffsetX + hero.drawOffsetX + (hero.frameWidth >> 1);
            int py = hero.posY - mapOffsetY + hero.drawOffsetY + (hero.frameHeight >> 1);

            if (indexOfTileCode(px, py) > -1) {
                scriptName = "/" + triggerScripts[indexOfTileCode(px, py)];
                loadScript(bytesToString(pakArchive.getEntryBytes(scriptName)));
                // Returning here skips the encounter roll on the step that entered a tile trigger.
                return;
            } else if (mapHasEncounters && encounterStepCount > encounterMinSteps && Math.abs(random.nextInt()) % 100 < encounterChance && encountersAllowed) {
                enterBattle(BATTLE_RANDOM, null);
            }
        }
    }

    private void enterBattle(int mode, String nextScene) {
        // The four direction flags are cleared so the hero does not keep walking once the battle
        // ends.
        messages.removeAllElements();
        resetHeroFrame();
        moveRight = false;
        moveLeft = false;
        moveDown = false;
        moveUp = false;
        this.nextScript = null;
        if (musicEnabled) {
            // The previous track is stopped and released before the battle track is created.
            if (bgMusic != null) {
                bgMusic.stop();
                bgMusic = null;
                System.gc();
            }
            bgMusic = new MidiPlayer("/muzic/15.mid", "audio/midi");
            bgMusic.play();
        }

        battleBackground = loadImage("/fightman/fightback.png");
        battleCursorImage = loadImage("/ui/fs.png");

        hudImages = new Image[4];

        hudImages[0] = loadImage("/ui/hard.png");
        hudImages[1] = loadImage("/ui/shard.png");
        hudImages[2] = loadImage("/ui/magic.png");
        hudImages[3] = loadImage("/fightman/gongji.png");

        for (int i = 0; i < party.size(); i++) {
            ((Actor) party.elementAt(i)).loadImages();
        }
        enemyGauge[0] = 0;
        enemyGauge[1] = 0;
        enemyGauge[2] = 0;
        partyGauge[0] = 0;
        partyGauge[1] = 0;
        partyGauge[2] = 0;
        switch (mode) {
        case BATTLE_RANDOM: {
            // One to three enemies.
            int count = Math.abs(random.nextInt()) % 3 + 1;
            enemies = new Actor[count];
            for (int j = 0; j < count; j++) {
                // encounterTable must hold at least one entry, or the modulo divides by zero.
                int index = Math.abs(random.nextInt() % encounterTable.length);
                enemies[j] = new Actor(encounterTable[index], 0);
            }
            break;
        }

        case BATTLE_FIXED: {
            // enemyIds is consumed and nulled, so it must be set again before every fixed
            // battle.
            enemies = new Actor[enemyIds.length];
            for (int i = 0; i < enemyIds.length; i++) {
                enemies[i] = new Actor(enemyIds[i], 0);
            }
            enemyIds = null;
            break;
        }
        default: {
        }
        }
        // Restarts the encounter delay counted in updateMovement.
        encounterStepCount = 0;
        this.nextScript = nextScene;
        state = STATE_BATTLE;
    }

    /** Whether the camera can still scroll toward the given side with the hero past the screen middle. */
    private boolean shouldScroll(int side) {
        Actor hero = (Actor) actors.elementAt(0);
        switch (side) {
        case HOLD_DOWN:
            // The vertical camera range runs from 0 down to -(mapRows * tileHeight -
            // SCREEN_HEIGHT); with 15 rows of 32 pixels that is 0 to -160.
            if (mapOffsetY > -(mapRows * tileH - SCREEN_HEIGHT)) {
                return hero.posY + hero.drawOffsetY >= SCREEN_HEIGHT / 2;
            }
            break;
        case HOLD_LEFT:
            if (mapOffsetX != 0) {
                return hero.posX + hero.drawOffsetX <= SCREEN_WIDTH / 2;
            }
            break;
        case HOLD_UP:
            if (mapOffsetY != 0) {
                return hero.posY + hero.drawOffsetY <= SCREEN_HEIGHT / 2;
            }
            break;
        case HOLD_RIGHT:
            if (mapOffsetX > -(mapCols * tileW - SCREEN_WIDTH)) {
                return hero.posX + hero.drawOffsetX >= SCREEN_WIDTH / 2;
            }
            break;
        default:
            break;
        }

        return false;
    }

    /** Scripted hero movement until it stands on the given tile */
    public void moveHeroTo(int tileX, int tileY) {
        int px = tileXToPixel(tileX);
        int py = tileYToPixel(tileY);

        Actor hero = (Actor) actors.elementAt(0);
        while (hero.posX - mapOffsetX < px) {
            movePlayer(HOLD_RIGHT);
        }

        while (hero.posX - mapOffsetX > px) {
            movePlayer(HOLD_LEFT);
        }

        while (hero.posY - mapOffsetY < py) {
            movePlayer(HOLD_DOWN);
        }

        while (hero.posY - mapOffsetY > py) {
            movePlayer(HOLD_UP);
        }
    }

    /** Checks the spot in front of the hero for an actor or a tile trigger and runs its script */
    private void interact() {
        Actor hero = (Actor) actors.elementAt(0);

        int x = 0;
        int y = 0;
        switch (hero.direction) {
        case HOLD_DOWN:
            x = hero.posX + hero.drawOffsetX;
            y = hero.posY + hero.drawOffsetY + hero.moveStep;
            break;
        case HOLD_LEFT:
            x = hero.posX + hero.drawOffsetX - hero.moveStep;
            y = hero.posY + hero.drawOffsetY;
            break;
        case HOLD_UP:
            x = hero.posX + hero.drawOffsetX;
            y = hero.posY + hero.drawOffsetY - hero.moveStep;
            break;
        case HOLD_RIGHT:
            x = hero.posX + hero.drawOffsetX + hero.moveStep;
            y = hero.posY + hero.drawOffsetY;
            break;
        default:
            break;
        }

        // Index 0 is the hero and is skipped; the first overlapping actor with a script in the
        // archive wins.
        for (int i = 1; i < actors.size(); i++) {
            Actor other = (Actor) actors.elementAt(i);
            if (rectOverlaps(x, y, hero.frameWidth, hero.frameHeight, other.posX + other.drawOffsetX + other.boxX, other.posY + other.drawOffsetY + other.boxY, other.frameWidth, other.frameHeight)) {
                if (pakArchive.findIndex(other.scriptName) >= 0) {
                    if (other.isPickup) {
                        // other.variableIndex must stay below MAX_BAGS.
                        variables[other.variableIndex] = 1;
                    }
                    loadScript(bytesToString(pakArchive.getEntryBytes(other.scriptName)));
                    return;
                }
            }
        }

        // Second probe: one step beyond the middle of the hero's leading edge, in map pixels,
        // tested against tile triggers.
        switch (hero.direction) {
        case HOLD_DOWN:
            x = hero.posX + hero.drawOffsetX - mapOffsetX + (hero.frameWidth >> 1);
            y = hero.posY + hero.drawOffsetY + hero.frameHeight + hero.moveStep - mapOffsetY;
            break;
        case HOLD_LEFT:
            x = hero.posX + hero.drawOffsetX - hero.moveStep - mapOffsetX;
            y = hero.posY + hero.drawOffsetY - mapOffsetY + (hero.frameHeight >> 1);
            break;
        case HOLD_UP:
            x = hero.posX + hero.drawOffsetX - mapOffsetX + (hero.frameWidth >> 1);
            y = hero.posY + hero.drawOffsetY - hero.moveStep - mapOffsetY;
            break;
        case HOLD_RIGHT:
            // Facing right with posX 100, drawOffsetX 0, width 16, moveStep 4 and mapOffsetX -40,
            // the probe x is 100 + 16 + 4 + 40 = 160.
            x = hero.posX + hero.drawOffsetX + hero.frameWidth + hero.moveStep - mapOffsetX;
            y = hero.posY + hero.drawOffsetY - mapOffsetY + (hero.frameHeight >> 1);
            break;
        default:
            break;
        }

        if (indexOfTileCode(x, y) > -1) {
            scriptName = "/" + triggerScripts[indexOfTileCode(x, y)];
            loadScript(bytesToString(pakArchive.getEntryBytes(scriptName)));

        }
    }

    /** Scripted walk of the hero or another actor for a number of steps */
    private void updateWalk() {

        // walkStepsDone counts steps and moveSteps is the step total; with moveSteps 4, calls 1
        // to 4 walk and call 5 resets and returns to STATE_RUNNING.
        if (walkStepsDone++ < moveSteps) {
            if (actorIndex == 0) {
                Actor hero = (Actor) actors.elementAt(0);
                switch (actorDirection) {
                case HOLD_DOWN:
                    hero.setDirection(HOLD_DOWN);

                    if (canMove(hero.posX, hero.posY + hero.moveStep, hero, false)) {
                        movePlayer(HOLD_DOWN);
                    }

                    break;
                case HOLD_LEFT:
                    hero.setDirection(HOLD_LEFT);

                    if (canMove(hero.posX - hero.moveStep, hero.posY, hero, false)) {
                        movePlayer(HOLD_LEFT);
                    }

                    break;
                case HOLD_UP:
                    hero.setDirection(HOLD_UP);

                    if (canMove(hero.posX, hero.posY - hero.moveStep, hero, false)) {
                        movePlayer(HOLD_UP);
                    }

                    break;
                case HOLD_RIGHT:
                    hero.setDirection(HOLD_RIGHT);

                    if (canMove(hero.posX + hero.moveStep, hero.posY, hero, false)) {
                        movePlayer(HOLD_RIGHT);
                    }

                    break;
                default:
                    break;
                }
            } else {
                // Other actors step with nextFrame and move instead of movePlayer, so the camera never
                // follows them.
                Actor actor = (Actor) actors.elementAt(actorIndex);
                actor.setDirection(actorDirection);

                switch (actor.direction) {
                case HOLD_DOWN:
                    if (canMove(actor.posX + mapOffsetX, actor.posY + actor.moveStep + mapOffsetY, actor, false)) {
                        actor.nextFrame();
                        actor.move();
                    }
                    break;
                case HOLD_LEFT:
                    if (canMove(actor.posX - actor.moveStep + mapOffsetX, actor.posY + mapOffsetY, actor, false)) {
                        actor.nextFrame();
                        actor.move();
                    }
                    break;
                case HOLD_UP:
                    if (canMove(actor.posX + mapOffsetX, actor.posY - actor.moveStep + mapOffsetY, actor, false)) {
                        actor.nextFrame();
                        actor.move();
                    }
                    break;
                case HOLD_RIGHT:
                    if (canMove(actor.posX + actor.moveStep + mapOffsetX, actor.posY + mapOffsetY, actor, false)) {
                        actor.nextFrame();
                        actor.move();
                    }
                    break;
                default:
                    break;
                }
            }
        } else {
            walkStepsDone = 0;
            state = STATE_RUNNING;
        }
    }

    /** Scrolls camera and hero together until the requested distance is covered */
    private void updateScroll() {
        Actor hero = (Actor) actors.elementAt(0);
        // Progress grows by whole steps, so the scroll can pass tweenAmount by up to moveStep - 1;
        // amount 10 at moveStep 4 covers 12. tweenProgress is not reset here, so it must be zeroed
        // before a new scroll starts.
        if (tweenProgress < tweenAmount) {
            tweenProgress += hero.moveStep;
            switch (tweenDirection) {
            case HOLD_DOWN:
                // Camera and hero shift by the same amount, so the hero's map position (hero.posY -
                // mapOffsetY) stays fixed while the view pans.
                mapOffsetY += hero.moveStep;
                hero.posY += hero.moveStep;
                break;
            case HOLD_LEFT:
                mapOffsetX += hero.moveStep;
                hero.posX += hero.moveStep;
                break;
            case HOLD_UP:
                mapOffsetY -= hero.moveStep;
                hero.posY -= hero.moveStep;
                break;
            case HOLD_RIGHT:
                mapOffsetX -= hero.moveStep;
                hero.posX -= hero.moveStep;
                break;
            default:
                break;
            }
        } else {
            state = STATE_RUNNING;
        }
    }

	/**
	 * Paints one frame for the current state on a fixed 240x320 screen. Several branches also
	 * advance counters, finish animations and switch state, so how often this runs sets the speed
	 * of scrolling, fades and effects.
	 */
	protected void paint(Graphics g) {
		g.setFont(smallFont);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		switch (state) {
		case STATE_RUNNING:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 15:
		case 46:
		case 47:
		case 48:
		case 50:
		case 1000000:
		case 1000002:
		case 1000003:
			paintMap();
			// Anchor 0 is taken as top-left, so the buffer covers the screen from the origin.
			g.drawImage(backBuffer, 0, 0, 0);
			paintArrow(g);
			// The banner and hint are drawn after the back buffer so they stay on top of the map.
			drawOutlinedString(g, titleText, 0, 0, 0xffff00, 0, 0);
			// The 15 strips are 16 pixels apart, since i << 4 is i*16. Each strip is fadeLevel
			// wide, so a fadeLevel of 8 blacks out half the screen and 16 covers all of it.
			if (fadeLevel != 0) {
				for (int i = 0; i < 15; i++) {
					g.setColor(0);
					g.fillRect(i << 4, 0, fadeLevel, 320);
				}
			}
			updateClock();
			// During an odd elapsed minute hintScroll is reset and oddMinutePaints is bumped on
			// every paint. So the hint starts again from the right edge at each even minute, and it only
			// ever shows after at least one odd-minute paint.
			if (elapsedMinutes % 2 == 0) {
				if (oddMinutePaints > 0) {
					// the hint scrolls in from the right until it has fully passed
					int hintX;
					// The hint moves 3 pixels left per paint from x = 240 - hintScroll until its
					// right end has passed x 0. After that it is parked at x 240, just off screen.
					// A 300-pixel hint therefore stops after hintScroll passes 540, that is 180
					// paints.
					if (240 + smallFont
							.stringWidth("\u5c0f\u63d0\u793a\uff1a\u5728\u6e38\u620f\u4e2d\u6309#\u952e\u53ef\u4ee5\u76f4\u63a5\u5347\u7ea7!\u5728\u884c\u8d70\u4e2d\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5\u5f00\u542f\u66f4\u591a\u7684\u8d2d\u4e70\u529f\u80fd\uff01 ") > hintScroll) {
						hintScroll += 3;
						hintX = 240 - hintScroll;
					} else {
						hintX = 240;
					}
					drawOutlinedString(g,
							"\u5c0f\u63d0\u793a\uff1a\u5728\u6e38\u620f\u4e2d\u6309#\u952e\u53ef\u4ee5\u76f4\u63a5\u5347\u7ea7!\u5728\u884c\u8d70\u4e2d\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5\u5f00\u542f\u66f4\u591a\u7684\u8d2d\u4e70\u529f\u80fd\uff01 ",
							hintX, smallFont.getHeight() + 3, 0xff0000, 0, 0);
				}
			} else {
				hintScroll = 0;
				oddMinutePaints++;
			}
			int timerColumn = 15;
			// The countdown box starts at x 159 (timerColumn*10 + 9) and is 82 pixels wide. Minutes
			// are drawn at x 160 and seconds at x 200. Once minutesLeft drops below 0 the box is
			// no longer drawn and encountersAllowed is set to true again.
			if (purchaseTimerActive) {
				updateClock();
				if (minutesLeft < 0) {
					purchaseTimerActive = false;
					encountersAllowed = true;
				} else {
					g.setColor(0xffffff);
					g.drawRect(timerColumn * 10 + 9, 0, 80 + 2,
							smallFont.getHeight() + 1);
					g.setColor(71, 71, 71);
					g.fillRect(timerColumn * 10 + 10, 0, 80, smallFont.getHeight());

					drawOutlinedString(g, new StringBuffer().append(minutesLeft)
							.append("分").toString(), timerColumn * 10 + 10, 1, 0,
							0xffffff, 0);
					drawOutlinedString(g, new StringBuffer().append(secondsLeft)
							.append("秒").toString(), timerColumn * 10 + 10 + 40, 1, 0,
							0xffffff, 0);
				}
			}
			switch (state) {
			case 2:
				if (speakerPortrait != null)
					g.drawImage(speakerPortrait, 0, 264 - speakerPortrait.getHeight(),
							0);
				if (bubbleImage != null) {
					// bubbleImage is a strip of 16x16 frames. waitTicks cycles 0..7, and waitTicks
					// >> 1 shows four frames for two paints each.
					g.setClip(bubbleX, bubbleY, 16, 16);
					g.drawImage(bubbleImage, bubbleX - (waitTicks >> 1) * 16,
							bubbleY, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					waitTicks++;
					if (waitTicks > 7)
						waitTicks = 0;
				}
				drawBorder(g, 0, 264, 240, 56);
				// The bottom box shows two wrapped lines starting at dialogLineIndex. The second line is
				// skipped when dialogLineIndex is the last entry.
				drawOutlinedString(g, dialogLines[dialogLineIndex], 10, 264 + 10,
						0xffff00, 0, 0);
				if (dialogLineIndex + 1 < dialogLines.length)
					drawOutlinedString(g, dialogLines[dialogLineIndex + 1], 10,
							264 + 30, 0xffff00, 0, 0);
				break;
			case 3:
				// Shift binds more loosely than minus, so this is (320 - n*20) >> 1, which centres
				// n 20-pixel lines. For n = 3 the text starts at y 130 and the box at y 125 with
				// height 70. A single line uses a fixed box instead.
				if (messageLines.length == 1)
					drawBorder(g, 10, 135, 220, 50);
				else
					drawBorder(g, 10, (320 - messageLines.length * 20 >> 1) - 5,
							220, messageLines.length * 20 + 10);
				for (int i = 0; i < messageLines.length; i++)
					drawOutlinedString(g, messageLines[i], 20,
							(320 - messageLines.length * 20 >> 1) + i * 20 + 2,
							0xffff00, 0, 0);
				break;
			case 5:
				choiceMenu.paint(g);
				break;
			case 47:
				if (pictureImage != null) {
					drawBorder(g, 0, 0, 240, 320);
					// Here 240 - w >> 1 parses as (240 - w) >> 1, the left edge that centres an
					// image of width w. The same holds for every similar expression in this
					// method.
					g.drawImage(pictureImage, 240 - pictureImage.getWidth() >> 1,
							320 - pictureImage.getHeight() >> 1, 0);
				}
				break;
			case 1000000:
				drawPurchaseOffer(g, purchasePromptText);
				break;
			case 1000002:
				drawPurchaseOffer(g, storyTexts[specialEventIndex]);
				break;
			case 1000003:
				drawPurchaseOffer(g, deathText);
				break;
			default:
				break;
			}
			break;
		case 1:
			// messages must not be empty here or the division throws. The count is scaled to 8,
			// yet only six slots exist: with 90 messages and messageIndex 45 the result is 4, and all
			// six slots show once messageIndex reaches three quarters.
			int filled = messageIndex * 8 / messages.size();
			if (logoImage != null) {
				for (int i = 0; i < 6; i++) {
					g.setClip(30 + i * 30, 280, 30, 19);
					// logoImage holds two 30-pixel frames. Slots at or beyond the filled count
					// show the second frame through the 30x19 clip, and the rest show the first.
					if (filled <= i)
						g.drawImage(logoImage, 30 + i * 30 - 30, 280, 0);
					else
						g.drawImage(logoImage, 30 + i * 30, 280, 0);
				}
			}
			break;
		case STATE_BATTLE:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 33:
		case 34:
		case 40:
			g.drawImage(battleBackground, 0, 0, 0);
			// Enemies are drawn from the last index to the first, so a lower slot overlaps a
			// higher one. Dead enemies are skipped entirely.
			for (int i = enemies.length - 1; i >= 0; i--)
				if (!enemies[i].isDead) {
					// In state 19 the enemy at index battleActorIndex with framesPerRow 1 gets an overlay.
					// It comes from 85-pixel frames of hudImages[3], picked by animTimer >> 1
					// and raised by half the enemy's size.
					if (state == 19 && battleActorIndex == i
							&& enemies[i].framesPerRow == 1) {
						// ENEMY_X and ENEMY_Y serve as the x and y of enemy slot i, while PARTY_X and
						// PARTY_Y are the x and y of party slot i. All four arrays have
						// three entries, so neither side may have more than three members.
						g.setClip(ENEMY_X[i] - 42, ENEMY_Y[i]
								- (enemies[i].frameHeight >> 1) - 42, 85, 85);
						g.drawImage(hudImages[3], ENEMY_X[i] - 42
								- (animTimer >> 1)
								* 85, ENEMY_Y[i]
								- (enemies[i].frameHeight >> 1) - 42, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					enemies[i].drawAt(g, ENEMY_X[i], ENEMY_Y[i]);
				}
			drawFrame(g, 0, 280, 240, 40, 0);
			for (int i = 0; i < party.size(); i++) {
				((Actor) party.elementAt(i)).drawAt(g, PARTY_X[i],
						PARTY_Y[i]);

				g.setColor(255, 0, 0);
				// Bars are 38 pixels at full value. The multiply comes before the divide so small
				// fractions still show: health 37 of 100 gives 38*37/100 = 14 pixels. A maxHealth or
				// maxMana of 0 throws ArithmeticException.
				g.fillRoundRect(
						44 + i * 72,
						284, 38
								* ((Actor) party.elementAt(i)).health
								/ ((Actor) party.elementAt(i)).maxHealth, 6, 3, 3);
				g.setColor(0, 0, 255);
				g.fillRoundRect(
						44 + i * 72,
						284 + 10, 38
								* ((Actor) party.elementAt(i)).mana
								/ ((Actor) party.elementAt(i)).maxMana, 6, 3, 3);
				g.setColor(255, 255, 0);
				// partyGauge[i] is read as a percentage: 50 gives 38*50/100 = 19 pixels, and values
				// above 100 run past the outline.
				g.fillRoundRect(44 + i * 72, 284 + 10 + 10, 38 * partyGauge[i] / 100,
						6, 3, 3);
				g.setColor(0);
				g.drawRoundRect(44 + i * 72, 284, 38, 6, 3, 3);
				g.drawRoundRect(44 + i * 72, 284 + 10, 38, 6, 3, 3);
				g.drawRoundRect(44 + i * 72, 284 + 10 + 10, 38, 6, 3, 3);

				// hudImages[0] and [1] hold one 32-pixel portrait per party slot side by side.
				// Subtracting i*32 lines up portrait i with the clip box, and [0] is used for a
				// dead member.
				g.setClip(12 + i * 72, 284, 32, 32);
				if (!((Actor) party.elementAt(i)).isDead)
					g.drawImage(hudImages[1], 12 + i * 72 - i * 32, 284, 0);
				else
					g.drawImage(hudImages[0], 12 + i * 72 - i * 32, 284, 0);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}
			switch (state) {
			case 20:
				actionMenu.paint(g);
				g.drawImage(battleCursorImage, PARTY_X[battleActorIndex] - 8,
						PARTY_Y[battleActorIndex] - 50 - 20
								+ (random.nextInt() % 3), 0);
				break;
			case 21:
				if (messageLines.length == 1)
					drawBorder(g, 10, 135, 220, 50);
				else
					drawBorder(g, 10, (320 - messageLines.length * 20 >> 1) - 5,
							220, messageLines.length * 20 + 10);
				for (int i = 0; i < messageLines.length; i++)
					drawOutlinedString(g, messageLines[i], 20,
							(320 - messageLines.length * 20 >> 1) + i * 20 + 2,
							0xffff00, 0, 0);
				break;
			case 22:
				if (allTargets) {
					// When targetAlly is true the markers go on party slots, otherwise on
					// enemy slots. Single-target markers use targetIndex, which must be a valid
					// slot on the side chosen.
					if (targetAlly) {
						for (int i = 0; i < party.size(); i++)
							g.drawImage(battleCursorImage, PARTY_X[i] - 8,
									PARTY_Y[i] - 50 - 20
											+ (random.nextInt() % 3), 0);
					} else {
						for (int i = 0; i < enemies.length; i++)
							g.drawImage(battleCursorImage, ENEMY_X[i] - 8, ENEMY_Y[i]
									- enemies[i].frameHeight - 20
									+ (random.nextInt() % 3), 0);
					}
				} else {
					if (!targetAlly)
						g.drawImage(battleCursorImage, ENEMY_X[targetIndex] - 8,
								ENEMY_Y[targetIndex]
										- enemies[targetIndex].frameHeight - 20
										+ (random.nextInt() % 3), 0);
					else
						g.drawImage(battleCursorImage, PARTY_X[targetIndex] - 8,
								PARTY_Y[targetIndex] - 50 - 20
										+ (random.nextInt() % 3), 0);
				}
				break;
			case 24:
				drawBattleValues(g);
				break;
			case 26:
				g.drawImage(gameOverImage, 240 - gameOverImage.getWidth() >> 1,
						320 - gameOverImage.getHeight() >> 1, 0);
				break;
			case 27:
				skillMenu.paint(g);
				for (int i = 0; i < skillMenu.visibleRows; i++) {
					// The item value 0..3 picks one 16-pixel icon from hudImages[2]. The clip
					// box stays fixed while the sheet moves 16 pixels further left per value, and
					// any other value draws nothing. Item rows are 24 pixels apart.
					switch (getSkillValue(
							findSkillAtEnd(skillMenu.labels[i + skillMenu.scroll]),
							1)) {
					case 0:
						g.setClip(skillMenu.x + skillMenu.width - 28, skillMenu.y
								+ 4 + i * 24, 16, 16);
						g.drawImage(hudImages[2], skillMenu.x + skillMenu.width
								- 28, skillMenu.y + 4 + i * 24, 0);
						break;
					case 1:
						g.setClip(skillMenu.x + skillMenu.width - 28, skillMenu.y
								+ 4 + i * 24, 16, 16);
						g.drawImage(hudImages[2], skillMenu.x + skillMenu.width
								- 44, skillMenu.y + 4 + i * 24, 0);
						break;
					case 2:
						g.setClip(skillMenu.x + skillMenu.width - 28, skillMenu.y
								+ 4 + i * 24, 16, 16);
						g.drawImage(hudImages[2], skillMenu.x + skillMenu.width
								- 60, skillMenu.y + 4 + i * 24, 0);
						break;
					case 3:
						g.setClip(skillMenu.x + skillMenu.width - 28, skillMenu.y
								+ 4 + i * 24, 16, 16);
						g.drawImage(hudImages[2], skillMenu.x + skillMenu.width
								- 76, skillMenu.y + 4 + i * 24, 0);
						break;
					default:
						break;
					}
				}
				break;
			case 28:
				// Each effect clips to one frame-sized box and shifts a horizontal sprite sheet
				// left by frame width times (animTick[0] >> 1), so every frame shows for two
				// paints. The box sits centred on the slot's x with its bottom edge on the slot's
				// y.
				switch (selectedSkill) {
				case 0:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 19, ENEMY_Y[i] - 36, 38, 36);
						g.drawImage(animFrames[0], ENEMY_X[i] - 38
								* (animTick[0] >> 1) - 19, ENEMY_Y[i] - 36, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					// The end count is twice the number of frames in the sheet, so 8 plays four
					// frames. Switching to 24 in the same paint means the nulled animTick and
					// animFrames are not read again until they are set up anew.
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						// Dropping the sheet and then hinting a collection frees the effect image
						// before the next one is loaded.
						System.gc();
						state = 24;
					}
					break;
				case 1:
					g.setClip(ENEMY_X[targetIndex] - 20, ENEMY_Y[targetIndex] - 65,
							39, 65);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 39
							* (animTick[0] >> 1) - 20, ENEMY_Y[targetIndex] - 65,
							0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 2:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 20, ENEMY_Y[i] - 65, 39, 65);
						g.drawImage(animFrames[0], ENEMY_X[i] - 39
								* (animTick[0] >> 1) - 20, ENEMY_Y[i] - 65, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 3:
					g.setClip(PARTY_X[targetIndex] - 16, PARTY_Y[targetIndex]
							- 65, 31, 65);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 31
							* (animTick[0] >> 1) - 16,
							PARTY_Y[targetIndex] - 65, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 4:
					g.setClip(ENEMY_X[targetIndex] - 31, ENEMY_Y[targetIndex] - 57,
							62, 57);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 62
							* (animTick[0] >> 1) - 31, ENEMY_Y[targetIndex] - 57, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 5:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 31, ENEMY_Y[i] - 57, 62, 57);
						g.drawImage(animFrames[0], ENEMY_X[i] - 62
								* (animTick[0] >> 1) - 31, ENEMY_Y[i] - 57, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 6:
					g.setClip(PARTY_X[targetIndex] - 19, PARTY_Y[targetIndex]
							- 40, 37, 40);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 37
							* (animTick[0] >> 1) - 19,
							PARTY_Y[targetIndex] - 40, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 7:
					g.setClip(PARTY_X[targetIndex] - 22, PARTY_Y[targetIndex]
							- 33, 44, 33);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 44
							* (animTick[0] >> 1) - 22,
							PARTY_Y[targetIndex] - 33, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 8:
					g.setClip(ENEMY_X[targetIndex] - 16, ENEMY_Y[targetIndex] - 81,
							32, 81);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 32
							* (animTick[0] >> 1) - 16, ENEMY_Y[targetIndex] - 81, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 9:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 16, ENEMY_Y[i] - 81, 32, 81);
						g.drawImage(animFrames[0], ENEMY_X[i] - 32
								* (animTick[0] >> 1) - 16, ENEMY_Y[i] - 81, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 10:
					g.setClip(PARTY_X[targetIndex] - 15, PARTY_Y[targetIndex]
							- 22, 30, 22);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 30
							* (animTick[0] >> 1) - 15,
							PARTY_Y[targetIndex] - 22, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 11:
					g.setClip(ENEMY_X[targetIndex] - 28, ENEMY_Y[targetIndex] - 54,
							56, 54);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 56
							* (animTick[0] >> 1) - 28, ENEMY_Y[targetIndex] - 54, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 12:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 28, ENEMY_Y[i] - 54, 56, 54);
						g.drawImage(animFrames[0], ENEMY_X[i] - 56
								* (animTick[0] >> 1) - 28, ENEMY_Y[i] - 54, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 13:
					g.setClip(PARTY_X[targetIndex] - 23, PARTY_Y[targetIndex]
							- 46, 46, 46);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 46
							* (animTick[0] >> 1) - 23,
							PARTY_Y[targetIndex] - 46, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 14:
					g.setClip(ENEMY_X[targetIndex] - 18, ENEMY_Y[targetIndex] - 63,
							35, 63);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 35
							* (animTick[0] >> 1) - 18, ENEMY_Y[targetIndex] - 63, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 15:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 18, ENEMY_Y[i] - 63, 35, 63);
						g.drawImage(animFrames[0], ENEMY_X[i] - 35
								* (animTick[0] >> 1) - 18, ENEMY_Y[i] - 63, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 16:
					g.setClip(ENEMY_X[targetIndex] - 16, ENEMY_Y[targetIndex] - 82,
							31, 82);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 31
							* (animTick[0] >> 1) - 16, ENEMY_Y[targetIndex] - 82, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 17:
					g.setClip(ENEMY_X[targetIndex] - 8, ENEMY_Y[targetIndex] - 75,
							15, 75);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 15
							* (animTick[0] >> 1) - 8, ENEMY_Y[targetIndex] - 75, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 18:
					g.setClip(ENEMY_X[targetIndex] - 9, ENEMY_Y[targetIndex] - 70,
							17, 70);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 17
							* (animTick[0] >> 1) - 9, ENEMY_Y[targetIndex] - 70, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 19:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 16, ENEMY_Y[i] - 82, 31, 82);
						g.drawImage(animFrames[0], ENEMY_X[i] - 31
								* (animTick[0] >> 1) - 16, ENEMY_Y[i] - 82, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 20:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 8, ENEMY_Y[i] - 75, 15, 75);
						g.drawImage(animFrames[0], ENEMY_X[i] - 15
								* (animTick[0] >> 1) - 8, ENEMY_Y[i] - 75, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 21:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 9, ENEMY_Y[i] - 70, 17, 70);
						g.drawImage(animFrames[0], ENEMY_X[i] - 17
								* (animTick[0] >> 1) - 9, ENEMY_Y[i] - 70, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 22:
					g.setClip(ENEMY_X[targetIndex] - 21, ENEMY_Y[targetIndex] - 49,
							42, 49);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 42
							* (animTick[0] >> 1) - 21, ENEMY_Y[targetIndex] - 49,
							0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 23:
					g.setClip(ENEMY_X[targetIndex] - 23, ENEMY_Y[targetIndex] - 51,
							45, 51);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 45
							* (animTick[0] >> 1) - 23, ENEMY_Y[targetIndex] - 51,
							0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 12) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 24:
					g.setClip(ENEMY_X[targetIndex] - 16, ENEMY_Y[targetIndex] - 65,
							31, 65);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 31
							* (animTick[0] >> 1) - 16, ENEMY_Y[targetIndex] - 65,
							0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 25:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 21, ENEMY_Y[i] - 49, 42, 49);
						g.drawImage(animFrames[0], ENEMY_X[i] - 42
								* (animTick[0] >> 1) - 21, ENEMY_Y[i] - 49, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 26:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 23, ENEMY_Y[i] - 51, 45, 51);
						g.drawImage(animFrames[0], ENEMY_X[i] - 45
								* (animTick[0] >> 1) - 23, ENEMY_Y[i] - 51, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 12) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 27:
					for (int i = 0; i < enemies.length; i++) {
						g.setClip(ENEMY_X[i] - 16, ENEMY_Y[i] - 65, 31, 65);
						g.drawImage(animFrames[0], ENEMY_X[i] - 31
								* (animTick[0] >> 1) - 16, ENEMY_Y[i] - 65, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 28:
					g.setClip(PARTY_X[targetIndex] - 26, PARTY_Y[targetIndex]
							- 28, 52, 28);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 52
							* (animTick[0] >> 1) - 26,
							PARTY_Y[targetIndex] - 28, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				default:
					break;
				}
				break;
			case 33:
				itemMenu.paint(g);
				// Each count is drawn as "x" plus the number, right after the item name's measured
				// width. The row under the cursor is yellow and the others blue, with rows 20
				// pixels apart.
				for (int i = 0; i < itemMenu.visibleRows; i++) {
					if (itemMenu.cursor == i)
						drawOutlinedString(g, new StringBuffer().append("x").append(
								itemCounts[itemMenu.ids[itemMenu.scroll
										+ i]]).toString(),
								itemMenu.x
										+ 6
										+ smallFont
												.stringWidth(itemNames[itemMenu.ids[itemMenu.scroll
														+ i]]), itemMenu.y
										+ 4 + i * 20, 0xffff00, 0, 0);
					else
						drawOutlinedString(g, new StringBuffer().append("x").append(
								itemCounts[itemMenu.ids[itemMenu.scroll
										+ i]]).toString(),
								itemMenu.x
										+ 6
										+ smallFont
												.stringWidth(itemNames[itemMenu.ids[itemMenu.scroll
														+ i]]), itemMenu.y
										+ 4 + i * 20, 0xff, 0, 0);
				}
				break;
			case 34:
				if (allTargets) {
					for (int i = 0; i < party.size(); i++)
						g.drawImage(battleCursorImage, PARTY_X[i] - 8,
								PARTY_Y[i] - 50 - 20
										+ (random.nextInt() % 3), 0);
				} else
					g.drawImage(battleCursorImage, PARTY_X[targetIndex] - 8,
							PARTY_Y[targetIndex] - 50 - 20
									+ (random.nextInt() % 3), 0);
				break;
			case 40:
				// This mirrors the effect table of state 28 with party and enemy slots swapped.
				// Any effect number that targets enemies in 28 targets party members here, and the
				// other way round.
				switch (selectedSkill) {
				case 0:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 19, PARTY_Y[i] - 36, 38, 36);
						g.drawImage(animFrames[0], PARTY_X[i] - 38
								* (animTick[0] >> 1) - 19, PARTY_Y[i] - 36,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 1:
					g.setClip(PARTY_X[targetIndex] - 20, PARTY_Y[targetIndex]
							- 65, 39, 65);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 39
							* (animTick[0] >> 1) - 20,
							PARTY_Y[targetIndex] - 65, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 2:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 20, PARTY_Y[i] - 65, 39, 65);
						g.drawImage(animFrames[0], PARTY_X[i] - 39
								* (animTick[0] >> 1) - 20, PARTY_Y[i] - 65,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 3:
					g.setClip(ENEMY_X[targetIndex] - 16, ENEMY_Y[targetIndex] - 65,
							31, 65);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 31
							* (animTick[0] >> 1) - 16, ENEMY_Y[targetIndex] - 65, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 4:
					g.setClip(PARTY_X[targetIndex] - 31, PARTY_Y[targetIndex]
							- 57, 62, 57);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 62
							* (animTick[0] >> 1) - 31,
							PARTY_Y[targetIndex] - 57, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 5:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 31, PARTY_Y[i] - 57, 62, 57);
						g.drawImage(animFrames[0], PARTY_X[i] - 62
								* (animTick[0] >> 1) - 31, PARTY_Y[i] - 57,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 6:
					g.setClip(ENEMY_X[targetIndex] - 19, ENEMY_Y[targetIndex] - 40,
							37, 40);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 37
							* (animTick[0] >> 1) - 19, ENEMY_Y[targetIndex] - 40, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 7:
					g.setClip(ENEMY_X[targetIndex] - 22, ENEMY_Y[targetIndex] - 33,
							44, 33);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 44
							* (animTick[0] >> 1) - 22, ENEMY_Y[targetIndex] - 33, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 8:
					g.setClip(PARTY_X[targetIndex] - 16, PARTY_Y[targetIndex]
							- 81, 32, 81);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 32
							* (animTick[0] >> 1) - 16,
							PARTY_Y[targetIndex] - 81, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 9:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 16, PARTY_Y[i] - 81, 32, 81);
						g.drawImage(animFrames[0], PARTY_X[i] - 32
								* (animTick[0] >> 1) - 16, PARTY_Y[i] - 81,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 10:
					g.setClip(ENEMY_X[targetIndex] - 15, ENEMY_Y[targetIndex] - 22,
							30, 22);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 30
							* (animTick[0] >> 1) - 15, ENEMY_Y[targetIndex] - 22, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 11:
					g.setClip(PARTY_X[targetIndex] - 28, PARTY_Y[targetIndex]
							- 54, 56, 54);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 56
							* (animTick[0] >> 1) - 28,
							PARTY_Y[targetIndex] - 54, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 12:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 28, PARTY_Y[i] - 54, 56, 54);
						g.drawImage(animFrames[0], PARTY_X[i] - 56
								* (animTick[0] >> 1) - 28, PARTY_Y[i] - 54,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 13:
					g.setClip(ENEMY_X[targetIndex] - 23, ENEMY_Y[targetIndex] - 46,
							46, 46);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 46
							* (animTick[0] >> 1) - 23, ENEMY_Y[targetIndex] - 46, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 14:
					g.setClip(PARTY_X[targetIndex] - 18, PARTY_Y[targetIndex]
							- 63, 35, 63);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 35
							* (animTick[0] >> 1) - 18,
							PARTY_Y[targetIndex] - 63, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 15:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 18, PARTY_Y[i] - 63, 35, 63);
						g.drawImage(animFrames[0], PARTY_X[i] - 35
								* (animTick[0] >> 1) - 18, PARTY_Y[i] - 63,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 16:
					g.setClip(PARTY_X[targetIndex] - 16, PARTY_Y[targetIndex]
							- 82, 31, 82);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 31
							* (animTick[0] >> 1) - 16,
							PARTY_Y[targetIndex] - 82, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 17:
					g.setClip(PARTY_X[targetIndex] - 8, PARTY_Y[targetIndex]
							- 75, 15, 75);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 15
							* (animTick[0] >> 1) - 8,
							PARTY_Y[targetIndex] - 75, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 18:
					g.setClip(PARTY_X[targetIndex] - 9, PARTY_Y[targetIndex]
							- 70, 17, 70);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 17
							* (animTick[0] >> 1) - 9,
							PARTY_Y[targetIndex] - 70, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 19:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 16, PARTY_Y[i] - 82, 31, 82);
						g.drawImage(animFrames[0], PARTY_X[i] - 31
								* (animTick[0] >> 1) - 16, PARTY_Y[i] - 82,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 20:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 8, PARTY_Y[i] - 75, 15, 75);
						g.drawImage(animFrames[0], PARTY_X[i] - 15
								* (animTick[0] >> 1) - 8, PARTY_Y[i] - 75, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 21:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 9, PARTY_Y[i] - 70, 17, 70);
						g.drawImage(animFrames[0], PARTY_X[i] - 17
								* (animTick[0] >> 1) - 9, PARTY_Y[i] - 70,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 22:
					g.setClip(PARTY_X[targetIndex] - 21, PARTY_Y[targetIndex]
							- 49, 42, 49);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 42
							* (animTick[0] >> 1) - 21,
							PARTY_Y[targetIndex] - 49, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 23:
					g.setClip(PARTY_X[targetIndex] - 23,
							PARTY_Y[targetIndex] - 51, 45, 51);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 45
							* (animTick[0] >> 1) - 23,
							PARTY_Y[targetIndex] - 51, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 12) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 24:
					g.setClip(PARTY_X[targetIndex] - 16, PARTY_Y[targetIndex]
							- 65, 31, 65);
					g.drawImage(animFrames[0], PARTY_X[targetIndex] - 31
							* (animTick[0] >> 1) - 16,
							PARTY_Y[targetIndex] - 65, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 25:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 21, PARTY_Y[i] - 49, 42, 49);
						g.drawImage(animFrames[0], PARTY_X[i] - 42
								* (animTick[0] >> 1) - 21, PARTY_Y[i] - 49,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 8) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 26:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 23, PARTY_Y[i] - 51, 45, 51);
						g.drawImage(animFrames[0], PARTY_X[i] - 45
								* (animTick[0] >> 1) - 23, PARTY_Y[i] - 51,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 12) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 27:
					for (int i = 0; i < party.size(); i++) {
						g.setClip(PARTY_X[i] - 16, PARTY_Y[i] - 65, 31, 65);
						g.drawImage(animFrames[0], PARTY_X[i] - 31
								* (animTick[0] >> 1) - 16, PARTY_Y[i] - 65,
								0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					animTick[0]++;
					if (animTick[0] == 10) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				case 28:
					g.setClip(ENEMY_X[targetIndex] - 26, ENEMY_Y[targetIndex] - 28,
							52, 28);
					g.drawImage(animFrames[0], ENEMY_X[targetIndex] - 52
							* (animTick[0] >> 1) - 26, ENEMY_Y[targetIndex] - 28, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					animTick[0]++;
					if (animTick[0] == 6) {
						animTick = null;
						animFrames = null;
						System.gc();
						state = 24;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 8:
			// TOP | HCENTER centres the text on x 120.
			drawOutlinedString(g, "读取数据中", 120, 150, 0xffff00, 0,
					Graphics.TOP | Graphics.HCENTER);
			break;
		case 9:
		case 10: {
			// effectTimer is used here as a frame counter that wraps after 240. It scrolls uiImages[1]
			// left and uiImages[2] right in step with each other.
			effectTimer++;
			// revealWidth grows 4 pixels per paint up to 120, so the title is fully shown after 30
			// paints. The clip spans 120 +/- revealWidth.
			if (revealWidth < 120)
				revealWidth += 4;
			if (effectTimer > 240)
				effectTimer = 0;
			g.drawImage(uiImages[0], 0, 320 - uiImages[0].getHeight() >> 1, 0);
			g.drawImage(uiImages[1], -effectTimer, 0, 0);
			g.drawImage(uiImages[2], effectTimer - 240,
					320 - uiImages[2].getHeight(), 0);
			// the title is revealed from the centre outwards
			g.setClip(120 - revealWidth, 320 - uiImages[3].getHeight() >> 1,
					revealWidth * 2, uiImages[3].getHeight());
			g.drawImage(uiImages[3], 0, 320 - uiImages[3].getHeight() >> 1, 0);
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			if (revealWidth >= 120) {
				// For the first six paints after the reveal, uiImages[5], [6] and [7] each show
				// for two paints, chosen by titleAnimFrame >> 1. After that uiImages[7] stays
				// along with the menu.
				if (titleAnimFrame < 6) {
					g.drawImage(uiImages[5 + (titleAnimFrame >> 1)],
							240 - uiImages[5 + (titleAnimFrame >> 1)].getWidth() >> 1,
							235 - uiImages[5 + (titleAnimFrame >> 1)].getHeight(),
							0);
				} else {
					g.drawImage(uiImages[7], 240 - uiImages[7].getWidth() >> 1,
							235 - uiImages[7].getHeight(), 0);
					g.setClip(240 - uiImages[4].getWidth() >> 1, 220, 65, 15);
					// uiImages[4] is a column of 15-pixel rows. titleMenuIndex shifts it up so
					// that only the chosen row shows through the 65x15 clip.
					g.drawImage(uiImages[4], 240 - uiImages[4].getWidth() >> 1,
							220 - titleMenuIndex * 15, 0);
					g.setClip((240 - uiImages[4].getWidth() >> 1) - 16, 220, 16,
							16);
					g.drawImage(arrowImage,
							(240 - uiImages[4].getWidth() >> 1) - 16, 220, 0);
					g.setClip(240 + uiImages[4].getWidth() >> 1, 220, 16, 16);
					// Both arrows come from arrowImage. The left one shows its first 16 pixels,
					// while the right one is shifted 32 left and shows the 16 pixels starting at x
					// 32.
					g.drawImage(arrowImage,
							(240 + uiImages[4].getWidth() >> 1) - 32, 220, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				}
				titleAnimFrame++;
			}
			for (int i = 0; i < particles.length; i++) {
				// Each particle row holds x at [0], y at [1], an animation tick at [4] and a kind
				// at [6]. Kind 0 uses 21x18 frames of uiImages[8], kind 1 uses 14x12 frames of
				// uiImages[9], and other kinds draw nothing.
				switch (particles[i][6]) {
				case 0:
					g.setClip(particles[i][0], particles[i][1], 21, 18);
					g.drawImage(uiImages[8], particles[i][0]
							- (particles[i][4] >> 1) * 21, particles[i][1], 0);
					break;
				case 1:
					g.setClip(particles[i][0], particles[i][1], 14, 12);
					g.drawImage(uiImages[9], particles[i][0]
							- (particles[i][4] >> 1) * 14, particles[i][1], 0);
					break;
				default:
					break;
				}
			}
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// In state 10 the text columns and the label are drawn on top of the title scene,
			// particles included.
			if (state == 10) {
				textScroll++;
				// vertical text columns scroll in from the left
				int firstLine = (textScroll - 220) / 20;
				// Below 240 the start is held at column 0, because the division would give 0 or
				// round a negative value toward zero.
				if (textScroll < 240)
					firstLine = 0;
				for (int line = firstLine; line < firstLine + 12; line++) {
					if (line < textLines.length) {
						for (int ch = 0; ch < textLines[line].length(); ch++) {
							drawOutlinedString(g, new StringBuffer()
									.append(textLines[line].charAt(ch)).toString(),
									-line * 20 + textScroll, ch * 20 + 55,
									0xffff00, 0, 0);
						}
					}
				}
				// The label is right-aligned to the screen edge by subtracting its measured width.
				drawOutlinedString(g, "\u56de\u6eaf",
						240 - smallFont.stringWidth("\u56de\u6eaf"), 300,
						0xffff00, 0, 0);
			}
			break;
		}
		case 13:
			g.setColor(255, 255, 255);
			// This state clears to white instead of the black used for every other state.
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(splashImage, 240 - splashImage.getWidth() >> 1,
					320 - splashImage.getHeight() >> 1, 0);
			// The logo is held for 40 paints. Then the image is dropped and state 49 follows.
			effectTimer++;
			if (effectTimer >= 40) {
				effectTimer = 0;
				splashImage = null;
				System.gc();
				state = 49;
			}
			break;
		case 14: {
			drawBorder(g, 56, 0, 184, 320);
			g.drawImage(uiImages[0], (240 - uiImages[0].getWidth() >> 1) + 28,
					320 - uiImages[0].getHeight() >> 1, 0);
			mainMenu.paint(g);
			// The party must not be empty here. Bars are 90 pixels at full value, and the rows for
			// the second and third members start 91 and 182 pixels lower.
			Actor hero = (Actor) party.elementAt(0);
			g.setColor(0xff0000);
			g.fillRoundRect(116, 54, hero.health * 90 / hero.maxHealth, 6, 3, 3);
			g.setColor(0xff);
			g.fillRoundRect(116, 66, hero.mana * 90 / hero.maxMana, 6, 3, 3);
			g.setColor(0xffbf01);
			g.fillRoundRect(116, 78, hero.experience * 90 / hero.nextLevelExp, 6, 3, 3);
			g.setColor(0);
			g.drawRoundRect(116, 54, 90, 6, 3, 3);
			g.drawRoundRect(116, 66, 90, 6, 3, 3);
			g.drawRoundRect(116, 78, 90, 6, 3, 3);
			if (party.size() > 1) {
				Actor member = (Actor) party.elementAt(1);
				g.setColor(0xff0000);
				g.fillRoundRect(116, 145, member.health * 90 / member.maxHealth, 6, 3, 3);
				g.setColor(0xff);
				g.fillRoundRect(116, 157, member.mana * 90 / member.maxMana, 6,
						3, 3);
				g.setColor(0xffbf01);
				g.fillRoundRect(116, 169, member.experience * 90 / member.nextLevelExp, 6, 3,
						3);
				g.setColor(0);
				g.drawRoundRect(116, 145, 90, 6, 3, 3);
				g.drawRoundRect(116, 157, 90, 6, 3, 3);
				g.drawRoundRect(116, 169, 90, 6, 3, 3);
			}
			if (party.size() > 2) {
				Actor member = (Actor) party.elementAt(2);
				g.setColor(0xff0000);
				g.fillRoundRect(116, 236, member.health * 90 / member.maxHealth, 6, 3, 3);
				g.setColor(0xff);
				g.fillRoundRect(116, 248, member.mana * 90 / member.maxMana, 6,
						3, 3);
				g.setColor(0xffbf01);
				g.fillRoundRect(116, 260, member.experience * 90 / member.nextLevelExp, 6, 3,
						3);
				g.setColor(0);
				g.drawRoundRect(116, 236, 90, 6, 3, 3);
				g.drawRoundRect(116, 248, 90, 6, 3, 3);
				g.drawRoundRect(116, 260, 90, 6, 3, 3);
			}
			// Gold is right-aligned 6 pixels from the edge by subtracting its measured width.
			drawOutlinedString(g, new StringBuffer().append(gold)
					.toString(), 240 - smallFont.stringWidth(new StringBuffer()
					.append(gold).toString()) - 6, 296, 0xffff00, 0,
					0);
			break;
		}
		case 17:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			drawOutlinedString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f",
					240 - smallFont
							.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f") >> 1,
					150, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u5f00\u542f", 0, 300, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u5173\u95ed",
					240 - smallFont.stringWidth("\u5173\u95ed"), 300, 0xffff00,
					0, 0);
			break;
		case 18: {
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			if (expMultiplier > 1) {
				drawOutlinedString(g, new StringBuffer()
						.append("\u5f53\u524d\u7ecf\u9a8c\u500d\u6570:")
						.append(expMultiplier).toString(), 39, 10, 0xffff00, 0, 0);
			}
			for (int i = 0; i < party.size(); i++) {
				if (i == selectedHero) {
					g.setClip(39 + i * 65, 39, 32, 32);
					g.drawImage(hudImages[1], 39 + i * 65 - i * 32, 39, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each name is centred under
					// its 32-pixel portrait at 55 + i*65.
					drawOutlinedString(g, memberNames[i], 55 + i * 65, 75,
							0xffff00, 0, 17);
				} else {
					g.setClip(39 + i * 65, 39, 32, 32);
					g.drawImage(hudImages[0], 39 + i * 65 - i * 32, 39, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					drawOutlinedString(g, memberNames[i], 55 + i * 65, 75, 0xff,
							0, 17);
				}
			}
			drawFrame(g, 27, 96, 186, 208, 0);
			Actor hero = (Actor) party.elementAt(selectedHero);
			drawOutlinedString(g, new StringBuffer().append("\u7b49\u7ea7:")
					.append(hero.level).toString(), 39, 100, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u4f53\u529b:")
					.append(hero.health).append("/").append(hero.maxHealth).toString(),
					39, 120, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u7075\u667a:")
					.append(hero.mana).append("/").append(hero.maxMana)
					.toString(), 39, 140, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u5386\u7ec3:")
					.append(hero.experience).append("/").append(hero.nextLevelExp)
					.toString(), 39, 160, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u8182\u529b:")
					.append(hero.attack).toString(), 39, 180, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u62ab\u7532:")
					.append(hero.defense).toString(), 39, 200, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u672f\u529b:")
					.append(hero.spellPower).toString(), 39, 220, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u672f\u5fa1:")
					.append(hero.spellDefense).toString(), 39, 240, 0xffff00, 0,
					0);
			drawOutlinedString(g, new StringBuffer().append("\u8fd0\u6570:")
					.append(hero.luck).toString(), 39, 260, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u8eab\u6cd5:")
					.append(hero.agility).toString(), 39, 280, 0xffff00, 0, 0);
			break;
		}
		case 29:
		case 30: {
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			if (state == 29) {
				for (int i = 0; i < party.size(); i++) {
					if (i == selectedHero) {
						g.setClip(39 + i * 65, 39, 32, 32);
						g.drawImage(hudImages[1], 39 + i * 65 - i * 32, 39, 0);
					} else {
						g.setClip(39 + i * 65, 39, 32, 32);
						g.drawImage(hudImages[0], 39 + i * 65 - i * 32, 39, 0);
					}
				}
				itemMenu.paint(g);
				// uiImages[1] is a strip of 16-pixel icons. Row i shows icon scroll + i so the
				// icons follow the menu's scrolling, with rows 32 pixels apart.
				for (int i = 0; i < 3; i++) {
					g.setClip(66, 94 + i * 32, 16, 16);
					g.drawImage(uiImages[1], 66 - (itemMenu.scroll + i) * 16,
							94 + i * 32, 0);
				}
				g.setClip(113, 181, 16, 16);
				// The clip at x 113 with the image at x 65 shows the 16 pixels that start at x 48
				// of hudImages[2].
				g.drawImage(hudImages[2], 65, 181, 0);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawOutlinedString(g, "\u5378\u4e0b", 0, 300, 0xffff00, 0, 0);
				break;
			}
			drawFrame(g, 26, 38, 50, 30, 0);
			drawFrame(g, 164, 38, 50, 30, 0);
			drawOutlinedString(g, "\u540d\u79f0", 32, 42, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u6570\u91cf", 170, 42, 0xffff00, 0, 0);
			equipMenu.paint(g);
			drawFrame(g, 26, 180, 188, 110, 0);
			drawOutlinedString(g, "\u4eba\u7269\u5c5e\u6027:", 32, 184,
					0xffff00, 0, 0);
			Actor hero = (Actor) party.elementAt(selectedHero);
			drawOutlinedString(g, new StringBuffer().append("\u4f53\u9b44:")
					.append(hero.physique).toString(), 32, 204, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u7cbe\u9b44:")
					.append(hero.spirit).toString(), 32, 224, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u8eab\u6cd5:")
					.append(hero.agility).toString(), 32, 244, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u5409\u8fd0:")
					.append(hero.luck).toString(), 32, 264, 0xffff00, 0, 0);
			if (equipMenu.ids[0] != -1) {
				for (int i = 0; i < equipMenu.visibleRows && i <= equipMenu.ids.length; i++) {
					if (equipMenu.cursor == i) {
						drawOutlinedString(g, new StringBuffer()
								.append(itemCounts[equipMenu.ids[equipMenu.scroll + i]])
								.toString(), 200 - smallFont
								.stringWidth(new StringBuffer()
										.append(itemCounts[equipMenu.ids[equipMenu.scroll + i]])
										.toString()), equipMenu.y + 4 + i * 20,
								0xffff00, 0, 0);
					} else {
						drawOutlinedString(g, new StringBuffer()
								.append(itemCounts[equipMenu.ids[equipMenu.scroll + i]])
								.toString(), 200 - smallFont
								.stringWidth(new StringBuffer()
										.append(itemCounts[equipMenu.ids[equipMenu.scroll + i]])
										.toString()), equipMenu.y + 4 + i * 20,
								0xff, 0, 0);
					}
				}
				// stat change if the highlighted item replaced the equipped one
				int physiqueDelta;
				// An entry in itemMenu.ids is the equipped item id plus one, and 0 means
				// nothing is equipped. The delta is the highlighted item's stat minus the equipped
				// item's stat, or the highlighted stat alone when the slot is empty.
				if (itemMenu.ids[itemMenu.index] != 0) {
					physiqueDelta = getItemValue(equipMenu.ids[equipMenu.index], 6)
							- getItemValue(itemMenu.ids[itemMenu.index] - 1, 6);
				} else {
					physiqueDelta = getItemValue(equipMenu.ids[equipMenu.index], 6);
				}
				// A gain of 5 against 3 shows "+2" in green and a negative delta shows in red. A
				// zero delta shows nothing. The text is placed right after the current stat by
				// measuring that label.
				if (physiqueDelta > 0) {
					drawOutlinedString(g, new StringBuffer().append("+")
							.append(physiqueDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u4f53\u9b44:")
									.append(hero.physique).toString()), 204,
							0x00ff00, 0, 0);
				} else if (physiqueDelta < 0) {
					drawOutlinedString(g, new StringBuffer()
							.append(physiqueDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u4f53\u9b44:")
									.append(hero.physique).toString()), 204,
							0xff0000, 0, 0);
				}
				int spiritDelta;
				if (itemMenu.ids[itemMenu.index] != 0) {
					spiritDelta = getItemValue(equipMenu.ids[equipMenu.index], 7)
							- getItemValue(itemMenu.ids[itemMenu.index] - 1, 7);
				} else {
					spiritDelta = getItemValue(equipMenu.ids[equipMenu.index], 7);
				}
				if (spiritDelta > 0) {
					drawOutlinedString(g, new StringBuffer().append("+")
							.append(spiritDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u7cbe\u9b44:")
									.append(hero.spirit).toString()), 224,
							0x00ff00, 0, 0);
				} else if (spiritDelta < 0) {
					drawOutlinedString(g, new StringBuffer()
							.append(spiritDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u7cbe\u9b44:")
									.append(hero.spirit).toString()), 224,
							0xff0000, 0, 0);
				}
				int agilityDelta;
				if (itemMenu.ids[itemMenu.index] != 0) {
					agilityDelta = getItemValue(equipMenu.ids[equipMenu.index], 8)
							- getItemValue(itemMenu.ids[itemMenu.index] - 1, 8);
				} else {
					agilityDelta = getItemValue(equipMenu.ids[equipMenu.index], 8);
				}
				if (agilityDelta > 0) {
					drawOutlinedString(g, new StringBuffer().append("+")
							.append(agilityDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u8eab\u6cd5:")
									.append(hero.agility).toString()), 244,
							0x00ff00, 0, 0);
				} else if (agilityDelta < 0) {
					drawOutlinedString(g, new StringBuffer()
							.append(agilityDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u8eab\u6cd5:")
									.append(hero.agility).toString()), 244,
							0xff0000, 0, 0);
				}
				int luckDelta;
				if (itemMenu.ids[itemMenu.index] != 0) {
					luckDelta = getItemValue(equipMenu.ids[equipMenu.index], 9)
							- getItemValue(itemMenu.ids[itemMenu.index] - 1, 9);
				} else {
					luckDelta = getItemValue(equipMenu.ids[equipMenu.index], 9);
				}
				if (luckDelta > 0) {
					drawOutlinedString(g, new StringBuffer().append("+")
							.append(luckDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u5409\u8fd0:")
									.append(hero.luck).toString()), 264,
							0x00ff00, 0, 0);
				} else if (luckDelta < 0) {
					drawOutlinedString(g, new StringBuffer()
							.append(luckDelta).toString(), 32 + smallFont
							.stringWidth(new StringBuffer().append("\u5409\u8fd0:")
									.append(hero.luck).toString()), 264,
							0xff0000, 0, 0);
				}
			}
			break;
		}
		case 31:
		case 32:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			drawFrame(g, 26, 38, 50, 30, 0);
			drawFrame(g, 164, 38, 50, 30, 0);
			drawOutlinedString(g, "\u540d\u79f0", 32, 42, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u6570\u91cf", 170, 42, 0xffff00, 0, 0);
			itemMenu.paint(g);
			drawFrame(g, 26, 180, 188, 110, 0);
			drawOutlinedString(g, "\u7269\u54c1\u8bf4\u660e:", 32, 184,
					0xffff00, 0, 0);
			if (textLines != null) {
				for (int i = 0; i < textLines.length; i++)
					drawOutlinedString(g, textLines[i], 32, 204 + i * 20,
							0xffff00, 0, 0);
			}
			if (itemMenu.ids[0] != -1) {
				for (int i = 0; i < itemMenu.visibleRows && i <= itemMenu.ids.length; i++) {
					if (itemMenu.cursor == i) {
						drawOutlinedString(g, new StringBuffer()
								.append(itemCounts[itemMenu.ids[itemMenu.scroll + i]])
								.toString(), 200 - smallFont
								.stringWidth(new StringBuffer()
										.append(itemCounts[itemMenu.ids[itemMenu.scroll + i]])
										.toString()), itemMenu.y + 4 + i * 20,
								0xffff00, 0, 0);
					} else {
						drawOutlinedString(g, new StringBuffer()
								.append(itemCounts[itemMenu.ids[itemMenu.scroll + i]])
								.toString(), 200 - smallFont
								.stringWidth(new StringBuffer()
										.append(itemCounts[itemMenu.ids[itemMenu.scroll + i]])
										.toString()), itemMenu.y + 4 + i * 20,
								0xff, 0, 0);
					}
				}
				if (state == 32) {
					drawFrame(g, 26, 60, 188, 120, 0);
					for (int i = 0; i < party.size(); i++) {
						if (selectedHero != i) {
							// When the selected item's column 2 is 8 or 10, every member's row and
							// portrait is drawn highlighted. Otherwise only selectedHero is
							// highlighted. Bars here are 100 pixels at full value.
							if (getItemValue(itemMenu.ids[itemMenu.index], 2) != 8
									&& getItemValue(itemMenu.ids[itemMenu.index], 2) != 10) {
								drawFrame(g, 26, 60 + i * 40, 188, 40, 0);
								g.setClip(38, 64 + i * 40, 32, 32);
								g.drawImage(hudImages[0], 38 - i * 32,
										64 + i * 40, 0);
								g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							} else {
								drawFrame(g, 26, 60 + i * 40, 188, 40, 1);
								g.setClip(38, 64 + i * 40, 32, 32);
								g.drawImage(hudImages[1], 38 - i * 32,
										64 + i * 40, 0);
								g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
							}
						} else {
							drawFrame(g, 26, 60 + i * 40, 188, 40, 1);
							g.setClip(38, 64 + i * 40, 32, 32);
							g.drawImage(hudImages[1], 38 - i * 32, 64 + i * 40,
									0);
							g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						}
						Actor member = (Actor) party.elementAt(i);
						g.setColor(255, 0, 0);
						g.fillRoundRect(82, 69 + i * 40, member.health * 100
								/ member.maxHealth, 6, 3, 3);
						g.setColor(0, 0, 255);
						g.fillRoundRect(82, 85 + i * 40, member.mana * 100
								/ member.maxMana, 6, 3, 3);
						g.setColor(0);
						g.drawRoundRect(82, 69 + i * 40, 100, 6, 3, 3);
						g.drawRoundRect(82, 85 + i * 40, 100, 6, 3, 3);
					}
				}
			}
			break;
		case 36:
		case 55:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			for (int i = 0; i < party.size(); i++) {
				if (i == selectedHero) {
					g.setClip(39 + i * 65, 39, 32, 32);
					g.drawImage(hudImages[1], 39 + i * 65 - i * 32, 39, 0);
				} else {
					g.setClip(39 + i * 65, 39, 32, 32);
					g.drawImage(hudImages[0], 39 + i * 65 - i * 32, 39, 0);
				}
			}
			itemMenu.paint(g);
			drawFrame(g, 26, 200, 188, 90, 0);
			drawOutlinedString(g, "\u6280\u80fd\u8bf4\u660e:", 32, 204,
					0xffff00, 0, 0);
			for (int i = 0; i < textLines.length; i++)
				drawOutlinedString(g, textLines[i], 32, 224 + i * 20, 0xffff00,
						0, 0);
			if (state == 55) {
				drawFrame(g, 26, 70, 188, 120, 0);
				for (int i = 0; i < party.size(); i++) {
					// This uses the same rule as the item target list, with healTarget as the
					// single highlighted member and rows starting 10 pixels lower.
					if (healTarget != i) {
						if (getItemValue(itemMenu.ids[itemMenu.index], 2) != 8
								&& getItemValue(itemMenu.ids[itemMenu.index], 2) != 10) {
							drawFrame(g, 26, 70 + i * 40, 188, 40, 0);
							g.setClip(38, 74 + i * 40, 32, 32);
							g.drawImage(hudImages[0], 38 - i * 32, 74 + i * 40,
									0);
							g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						} else {
							drawFrame(g, 26, 70 + i * 40, 188, 40, 1);
							g.setClip(38, 74 + i * 40, 32, 32);
							g.drawImage(hudImages[1], 38 - i * 32, 74 + i * 40,
									0);
							g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						}
					} else {
						drawFrame(g, 26, 70 + i * 40, 188, 40, 1);
						g.setClip(38, 74 + i * 40, 32, 32);
						g.drawImage(hudImages[1], 38 - i * 32, 74 + i * 40, 0);
						g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					}
					Actor member = (Actor) party.elementAt(i);
					g.setColor(255, 0, 0);
					g.fillRoundRect(82, 79 + i * 40, member.health * 100
							/ member.maxHealth, 6, 3, 3);
					g.setColor(0, 0, 255);
					g.fillRoundRect(82, 95 + i * 40, member.mana * 100
							/ member.maxMana, 6, 3, 3);
					g.setColor(0);
					g.drawRoundRect(82, 79 + i * 40, 100, 6, 3, 3);
					g.drawRoundRect(82, 95 + i * 40, 100, 6, 3, 3);
				}
			}
			break;
		case 39:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			drawFrame(g, 26, 38, 188, 30, 0);
			drawOutlinedString(g, "\u540d\u79f0", 32, 42, 0xffff00, 0, 0);
			// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so this label and the counts below it
			// end at x 208.
			drawOutlinedString(g, "\u62e5\u6709", 208, 42, 0xffff00, 0, 24);
			drawOutlinedString(g, "\u4ef7\u683c", 120, 44, 0xffff00, 0, 0);
			itemMenu.paint(g);
			drawFrame(g, 26, 180, 188, 110, 0);
			drawOutlinedString(g, "\u7269\u54c1\u8bf4\u660e:", 32, 184,
					0xffff00, 0, 0);
			if (textLines != null) {
				for (int i = 0; i < textLines.length; i++)
					drawOutlinedString(g, textLines[i], 32, 204 + i * 20,
							0xffff00, 0, 0);
			}
			if (itemMenu.ids[0] != -1) {
				for (int i = 0; i < itemMenu.visibleRows && i <= itemMenu.ids.length; i++) {
					// outside buy mode the price shown is half the item's value
					int price;
					// Outside buy mode the price is halved by shifting, which rounds down: 125
					// shows as 62.
					if (shopMode <= 0) {
						price = getItemValue(itemMenu.ids[itemMenu.scroll + i], 1) >> 1;
					} else {
						price = getItemValue(itemMenu.ids[itemMenu.scroll + i], 1);
					}
					if (itemMenu.cursor == i) {
						drawOutlinedString(g, new StringBuffer()
								.append(itemCounts[itemMenu.ids[itemMenu.scroll + i]])
								.toString(), 208, itemMenu.y + 4 + i * 20,
								0xffff00, 0, 24);
						drawOutlinedString(g, new StringBuffer()
								.append(price).toString(),
								120 + smallFont.stringWidth("\u4ef7\u683c"),
								itemMenu.y + 4 + i * 20, 0xffff00, 0, 24);
					} else {
						drawOutlinedString(g, new StringBuffer()
								.append(itemCounts[itemMenu.ids[itemMenu.scroll + i]])
								.toString(), 208, itemMenu.y + 4 + i * 20,
								0xff, 0, 24);
						drawOutlinedString(g, new StringBuffer()
								.append(price).toString(),
								120 + smallFont.stringWidth("\u4ef7\u683c"),
								itemMenu.y + 4 + i * 20, 0xff, 0, 24);
					}
				}
			}
			drawOutlinedString(g, new StringBuffer().append(gold)
					.toString(), 5, 5, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u786e\u5b9a", 15, 292, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u8fd4\u56de",
					240 - smallFont.stringWidth("\u8fd4\u56de") - 10, 292,
					0xffff00, 0, 0);
			break;
		case 41:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(effectImages[2], 62, 20, 0);
			g.setColor(255, 255, 0);
			g.fillRect(65, 22, 100, 6);
			g.drawImage(effectImages[1], 37, 10, 0);
			g.drawImage(effectImages[0], 40, 144, 0);
			// The slot icon is hidden on every tenth paint, which makes it blink. Image index and
			// x both come from the slot number: slot s uses effectImages[s + 3] at 40 + s*32.
			if (effectTimer % 10 != 0) {
				g.drawImage(effectImages[keySequence[effectParam] + 3],
						40 + keySequence[effectParam] * 32, 144, 0);
			}
			break;
		case 42:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(effectImages[2], 62, 20, 0);
			if (effectTimer < 400) {
				g.setColor(255, 255, 0);
				// The bar shrinks from 100 pixels at effectTimer 0 to nothing at 400. At effectTimer 200
				// it is 50 pixels wide.
				g.fillRect(65, 22, (400 - effectTimer) / 4, 6);
			}
			g.drawImage(effectImages[1], 37, 10, 0);
			g.drawImage(effectImages[0], 40, 144, 0);
			// The icon shows for the paints where effectTimer is less than 5 past lastHitTick.
			// hitKey is an image index, and subtracting 3 recovers the slot position used
			// in state 41.
			if (effectTimer - lastHitTick < 5 && effectParam != 0) {
				g.drawImage(effectImages[hitKey],
						40 + (hitKey - 3) * 32, 144, 0);
			}
			break;
		case 43:
			// 15 by 20 tiles of 16 pixels cover the whole 240x320 screen. The column of
			// effectImages[6] is centred on x 120 by anchor 17.
			for (int i = 0; i < 15; i++) {
				for (int j = 0; j < 20; j++)
					g.drawImage(effectImages[5], i * 16, j * 16, 0);
			}
			for (int i = 0; i < 20; i++)
				g.drawImage(effectImages[6], 120, i * 16, 17);
			g.drawImage(effectImages[7], 240 - effectImages[7].getWidth() >> 1,
					320 - effectImages[7].getHeight() >> 1, 0);
			// Pieces appear at progress values above 1, 3, 5, 7 and 9, one more for each two
			// steps. effectParam must index the 29 entries of attributes.
			if (attributes[effectParam] > 1) {
				g.drawImage(effectImages[0], (240 - effectImages[7].getWidth() >> 1) + 59,
						(320 - effectImages[7].getHeight() >> 1) + 3, 0);
			}
			if (attributes[effectParam] > 3) {
				g.drawImage(effectImages[1], (240 - effectImages[7].getWidth() >> 1) + 111,
						(320 - effectImages[7].getHeight() >> 1) + 41, 0);
			}
			if (attributes[effectParam] > 5) {
				g.drawImage(effectImages[2], (240 - effectImages[7].getWidth() >> 1) + 92,
						(320 - effectImages[7].getHeight() >> 1) + 103, 0);
			}
			if (attributes[effectParam] > 7) {
				g.drawImage(effectImages[3], (240 - effectImages[7].getWidth() >> 1) + 26,
						(320 - effectImages[7].getHeight() >> 1) + 103, 0);
			}
			if (attributes[effectParam] > 9) {
				g.drawImage(effectImages[4], (240 - effectImages[7].getWidth() >> 1) + 7,
						(320 - effectImages[7].getHeight() >> 1) + 41, 0);
			}
			break;
		case 44:
			pipePuzzle.paintBoard(g);
			break;
		case 49:
			drawOutlinedString(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?",
					240 - smallFont
							.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?") >> 1,
					150, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u5f00\u542f", 0, 300, 0xffff00, 0, 0);
			drawOutlinedString(g, "\u5173\u95ed",
					240 - smallFont.stringWidth("\u5173\u95ed"), 300, 0xffff00,
					0, 0);
			break;
		case 51: {
			effectTimer++;
			if (effectTimer > 240)
				effectTimer = 0;
			g.drawImage(uiImages[0], 0, 320 - uiImages[0].getHeight() >> 1, 0);
			g.drawImage(uiImages[1], -effectTimer, 0, 0);
			g.drawImage(uiImages[2], effectTimer - 240,
					320 - uiImages[2].getHeight(), 0);
			for (int i = 0; i < particles.length; i++) {
				switch (particles[i][6]) {
				case 0:
					g.setClip(particles[i][0], particles[i][1], 21, 18);
					g.drawImage(uiImages[8], particles[i][0]
							- (particles[i][4] >> 1) * 21, particles[i][1], 0);
					break;
				case 1:
					g.setClip(particles[i][0], particles[i][1], 14, 12);
					g.drawImage(uiImages[9], particles[i][0]
							- (particles[i][4] >> 1) * 14, particles[i][1], 0);
					break;
				default:
					break;
				}
			}
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			textScroll++;
			int firstLine = (textScroll - 220) / 20;
			if (textScroll < 240)
				firstLine = 0;
			for (int line = firstLine; line < firstLine + 12; line++) {
				if (line < textLines.length) {
					for (int ch = 0; ch < textLines[line].length(); ch++) {
						drawOutlinedString(g, new StringBuffer()
								.append(textLines[line].charAt(ch)).toString(),
								-line * 20 + textScroll, ch * 20 + 50, 0xffff00,
								0, 0);
					}
				}
			}
			break;
		}
		case 52:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			drawFrame(g, 10, 48, 100, 34, 0);
			drawFrame(g, 10, 70, 100, 200, 0);
			drawFrame(g, 130, 48, 100, 34, 0);
			drawFrame(g, 130, 70, 100, 200, 0);
			drawOutlinedString(g, "\u4e3b\u7ebf\u4efb\u52a1:", 16, 52,
					0xffff00, 0, 0);
			drawOutlinedString(g, "\u652f\u7ebf\u4efb\u52a1:", 136, 52,
					0xffff00, 0, 0);
			for (int i = 0; i < textLines.length; i++)
				drawOutlinedString(g, textLines[i], 20, 84 + i * 20, 0xffff00,
						0, 0);
			drawOutlinedString(g, "\u6ca1\u6709\u4efb\u52a1", 140, 84,
					0xffff00, 0, 0);
			break;
		case 53:
		case 54:
			drawBorder(g, 0, 0, 240, 320);
			g.drawImage(uiImages[0], 240 - uiImages[0].getWidth() >> 1,
					320 - uiImages[0].getHeight() >> 1, 0);
			for (int i = 0; i < PARTY_SIZE; i++) {
				// selectedHero is 1-based in these states, and 0 highlights all three portraits.
				// The loop always draws three portraits whatever the party size.
				if (i != selectedHero - 1 && selectedHero != 0) {
					g.setClip(15 + i * 89, 14, 32, 32);
					g.drawImage(hudImages[0], 15 + i * 89 - i * 32, 14, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				} else {
					g.setClip(15 + i * 89, 14, 32, 32);
					g.drawImage(hudImages[1], 15 + i * 89 - i * 32, 14, 0);
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				}
			}
			itemMenu.paint(g);
			drawFrame(g, 122, 50, 103, 150, 0);
			for (int i = 0; i < textLines.length; i++)
				drawOutlinedString(g, textLines[i], 128, 60 + i * 20, 0xffff00,
						0, 0);
			drawFrame(g, 26, 210, 188, 90, 0);
			// Stat columns 6 to 9 are the ones compared against physique, spirit, agility and luck
			// on the equip screen.
			drawOutlinedString(g, new StringBuffer().append("\u4f53\u9b44:")
					.append(getItemValue(getRecipeValue(itemMenu.index, 5), 6))
					.toString(), 32, 215, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u7cbe\u9b44:")
					.append(getItemValue(getRecipeValue(itemMenu.index, 5), 7))
					.toString(), 32, 235, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u8eab\u6cd5:")
					.append(getItemValue(getRecipeValue(itemMenu.index, 5), 8))
					.toString(), 32, 255, 0xffff00, 0, 0);
			drawOutlinedString(g, new StringBuffer().append("\u5409\u8fd0:")
					.append(getItemValue(getRecipeValue(itemMenu.index, 5), 9))
					.toString(), 32, 275, 0xffff00, 0, 0);
			if (state == 54) {
				if (messageLines.length == 1)
					drawBorder(g, 10, 135, 220, 50);
				else
					drawBorder(g, 10, (320 - messageLines.length * 20 >> 1) - 5,
							220, messageLines.length * 20 + 10);
				for (int i = 0; i < messageLines.length; i++)
					drawOutlinedString(g, messageLines[i], 20,
							(320 - messageLines.length * 20 >> 1) + i * 20 + 2,
							0xffff00, 0, 0);
			}
			break;
		case 1000001:
			drawBorder(g, 0, 0, 240, 320);
			// The frame grows with the number of options. Rows are the font height plus 3 apart,
			// and the chosen row is drawn again in yellow over its blue copy.
			drawFrame(g, 26, 15, 188, 30 + shopItemNames.length
					* smallFont.getHeight(), 0);
			for (int i = 0; i < shopItemNames.length; i++)
				drawOutlinedString(g, shopItemNames[i],
						240 - smallFont.stringWidth(shopItemNames[i]) >> 1,
						26 + i * (smallFont.getHeight() + 3), 0xff, 0, 0);
			drawOutlinedString(g, shopItemNames[purchaseIndex],
					240 - smallFont.stringWidth(shopItemNames[purchaseIndex]) >> 1,
					26 + purchaseIndex * (smallFont.getHeight() + 3), 0xffff00,
					0, 0);
			drawFrame(g, 26, 130, 188, 175, 0);
			drawOutlinedString(g, "\u8bf4\u660e:", 37, 135, 0xffff00, 0, 0);
			// The description is wrapped again on every paint and stored in messageLines. Any state
			// that later draws messageLines will show this text until something else replaces it.
			messageLines = wrapText(purchaseDescriptions[purchaseIndex], 175, 0);
			for (int i = 0; i < messageLines.length; i++)
				drawOutlinedString(g, messageLines[i], 39, 155 + i * 20,
						0xffff00, 0, 0);
			g.drawString("\u8d2d\u4e70", 20, 320 - smallFont.getHeight() - 5, 0);
			g.drawString("\u8fd4\u56de",
					240 - smallFont.stringWidth("\u8fd4\u56de") - 20,
					320 - smallFont.getHeight() - 5, 0);
			break;
		case 1000004: {
			drawBorder(g, 0, 0, 240, 320);
			drawFrame(g, 22, 76, 196, 40, 0);
			for (int i = 0; i < party.size(); i++) {
				g.setClip(39 + i * 65, 19, 32, 32);
				g.drawImage(hudImages[1], 39 + i * 65 - i * 32, 19, 0);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawOutlinedString(g, memberNames[i], 55 + i * 65, 55, 0xff, 0, 17);
				drawOutlinedString(g, new StringBuffer().append("\u7b49\u7ea7:")
						.append(((Actor) party.elementAt(i)).level).toString(), 35 + i * 60, 90,
						0xffff00, 0, 0);
			}
			drawFrame(g, 21, 120, 198, 175, 0);
			drawOutlinedString(g, "\u8bf4\u660e:", 37, 125, 0xffff00, 0, 0);
			// Upgrade text is wrapped into the same shared messageLines on every paint, 175 pixels
			// wide.
			messageLines = wrapText(upgradeText, 175, 0);
			for (int i = 0; i < messageLines.length; i++)
				drawOutlinedString(g, messageLines[i], 39, 155 + i * 20 - 10,
						0xffff00, 0, 0);
			g.drawString("\u8d2d\u4e70", 20, 320 - smallFont.getHeight() - 5, 0);
			g.drawString("\u8fd4\u56de",
					240 - smallFont.stringWidth("\u8fd4\u56de") - 20,
					320 - smallFont.getHeight() - 5, 0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 绘制上飘的数值,动画结束后结算到目标身上
	 */
	public void drawBattleValues(Graphics graphics) {
		// Called once per frame. Text is drawn 20 px above the slot's anchor and rises 4 px per
		// call. MP gains are drawn in 0x0000FF, healing in 0x00FF00 and damage in 0xFF0000.
		animTimer += 4;
		if (playerTurn) {
			if (targetAlly) {
				if (allTargets) {
					// damage is indexed by slot when an action hits all targets, and only
					// index 0 is used for a single target. Slots must stay below 3 to match the
					// coordinate tables.
					for (int i = 0; i < party.size(); i++) {
						if (usingItem) {
							if (restoreMp) {
								drawOutlinedString(graphics, "+" + damage[i], PARTY_X[i],
										PARTY_Y[i] - animTimer - 20, 0x0000FF, 0, 17);
							} else if (((Actor) party.elementAt(i)).effectSlots[1] != 4 && ((Actor) party.elementAt(i)).effectTimers[1] == 0) {
								drawOutlinedString(graphics, "+" + damage[i], PARTY_X[i],
										PARTY_Y[i] - animTimer - 20, 0x00FF00, 0, 17);
							} else {
								drawOutlinedString(graphics, "\u65e0\u6548", PARTY_X[i], PARTY_Y[i] - animTimer - 20, 0x00FF00, 0, 17);
							}
						} else if (((Actor) party.elementAt(i)).effectSlots[5] == 11 && ((Actor) party.elementAt(i)).effectTimers[5] != 0) {
							drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[i], PARTY_Y[i] - animTimer - 20, 0x00FF00, 0, 17);
						} else if (damage[i] == 0) {
							drawOutlinedString(graphics, "\u65e0\u6548", PARTY_X[i], PARTY_Y[i] - animTimer - 20, 0x00FF00, 0, 17);
						} else {
							drawOutlinedString(graphics, "+" + damage[i], PARTY_X[i],
									PARTY_Y[i] - animTimer - 20, 0x00FF00, 0, 17);
						}
					}
				} else if (usingItem) {
					if (restoreMp) {
						drawOutlinedString(graphics, "+" + damage[0], PARTY_X[targetIndex],
								PARTY_Y[targetIndex] - animTimer - 20, 0x0000FF, 0, 17);
					} else if (((Actor) party.elementAt(targetIndex)).effectSlots[1] != 4 && ((Actor) party.elementAt(targetIndex)).effectTimers[1] == 0) {
						if (specialEffect) {
							drawOutlinedString(graphics, "\u9644\u52a0\u5c5e\u6027", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
						} else {
							drawOutlinedString(graphics, "+" + damage[0], PARTY_X[targetIndex],
									PARTY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
						}
					} else if (specialEffect) {
						drawOutlinedString(graphics, "\u9644\u52a0\u5c5e\u6027", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
					} else {
						drawOutlinedString(graphics, "\u65e0\u6548", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
					}
				} else if (((Actor) party.elementAt(targetIndex)).effectSlots[5] == 11 && ((Actor) party.elementAt(targetIndex)).effectTimers[5] != 0) {
					drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
				} else if (damage[0] == 0) {
					// A zero-value skill whose field 1 is 3 shows a different label from other
					// zero-value skills.
					if (getSkillValue(selectedSkill, 1) == 3) {
						drawOutlinedString(graphics, "\u9644\u52a0\u5c5e\u6027", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
					} else {
						drawOutlinedString(graphics, "\u65e0\u6548", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
					}
				} else {
					drawOutlinedString(graphics, "+" + damage[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20,
							0x00FF00, 0, 17);
				}
			} else if (allTargets) {
				for (int i = 0; i < enemies.length; i++) {
					if (!enemies[i].isDead) {
						if (enemies[i].effectSlots[5] == 11 && enemies[i].effectTimers[5] != 0) {
							drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[i], ENEMY_Y[i] - animTimer - 20, 0xFF0000, 0, 17);
						} else {
							drawOutlinedString(graphics, "-" + damage[i], ENEMY_X[i],
									ENEMY_Y[i] - animTimer - 20, 0xFF0000, 0, 17);
						}
					}
				}
			} else if (usingSkill) {
				if (enemies[targetIndex].effectSlots[5] == 11 && enemies[targetIndex].effectTimers[5] != 0) {
					drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20, 0xFF0000, 0, 17);
				} else {
					drawOutlinedString(graphics, "-" + damage[0], ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20,
							0xFF0000, 0, 17);
				}
			} else if (enemies[targetIndex].effectSlots[5] != 10 && enemies[targetIndex].effectTimers[5] == 0) {
				if (damage[0] != 0) {
					drawOutlinedString(graphics, "-" + damage[0], ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20,
							0xFF0000, 0, 17);
				} else {
					drawOutlinedString(graphics, "\u843d\u7a7a", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
				}
			} else {
				drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20, 0xFF0000, 0, 17);
			}
		} else if (allTargets) {
			if (targetAlly) {
				for (int i = 0; i < enemies.length; i++) {
					if (!enemies[i].isDead) {
						if (enemies[i].effectSlots[5] == 11 && enemies[i].effectTimers[5] != 0) {
							drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[i], ENEMY_Y[i] - animTimer - 20, 0x00FF00, 0, 17);
						} else if (damage[i] == 0) {
							drawOutlinedString(graphics, "\u65e0\u6548", ENEMY_X[i], ENEMY_Y[i] - animTimer - 20, 0x00FF00, 0, 17);
						} else {
							drawOutlinedString(graphics, "+" + damage[i], ENEMY_X[i],
									ENEMY_Y[i] - animTimer - 20, 0x00FF00, 0, 17);
						}
					}
				}
			} else {
				for (int i = 0; i < party.size(); i++) {
					if (!((Actor) party.elementAt(i)).isDead) {
						if (((Actor) party.elementAt(i)).effectSlots[5] == 11 && ((Actor) party.elementAt(i)).effectTimers[5] != 0) {
							drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[i], PARTY_Y[i] - animTimer - 20, 0xFF0000, 0, 17);
						} else {
							drawOutlinedString(graphics, "-" + damage[i], PARTY_X[i],
									PARTY_Y[i] - animTimer - 20, 0xFF0000, 0, 17);
						}
					}
				}
			}
		} else if (targetAlly) {
			if (enemies[targetIndex].effectSlots[5] == 11 && enemies[targetIndex].effectTimers[5] != 0) {
				drawOutlinedString(graphics, "\u514d\u75ab", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
			} else if (damage[0] == 0) {
				if (getSkillValue(selectedSkill, 1) == 3) {
					drawOutlinedString(graphics, "\u9644\u52a0\u5c5e\u6027", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
				} else {
					drawOutlinedString(graphics, "\u65e0\u6548", ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
				}
			} else {
				drawOutlinedString(graphics, "+" + damage[0], ENEMY_X[targetIndex], ENEMY_Y[targetIndex] - animTimer - 20,
						0x00FF00, 0, 17);
			}
		} else if (usingSkill) {
			if (((Actor) party.elementAt(targetIndex)).effectSlots[5] == 11 && ((Actor) party.elementAt(targetIndex)).effectTimers[5] != 0) {
				drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0xFF0000, 0, 17);
			} else {
				drawOutlinedString(graphics, "-" + damage[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20,
						0xFF0000, 0, 17);
			}
		} else if (((Actor) party.elementAt(targetIndex)).effectSlots[5] == 10 && ((Actor) party.elementAt(targetIndex)).effectTimers[5] != 0) {
			drawOutlinedString(graphics, "\u514d\u75ab", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0xFF0000, 0, 17);
		} else if (damage[0] != 0) {
			drawOutlinedString(graphics, "-" + damage[0], PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0xFF0000,
					0, 17);
		} else {
			drawOutlinedString(graphics, "\u843d\u7a7a", PARTY_X[targetIndex], PARTY_Y[targetIndex] - animTimer - 20, 0x00FF00, 0, 17);
		}

		// 数值飘完后结算
		if (animTimer > 20) {
			if (playerTurn) {
				if (targetAlly) {
					if (allTargets) {
						((Actor) party.elementAt(battleActorIndex)).mana -= getSkillValue(selectedSkill, 2);
						for (int i = 0; i < party.size(); i++) {
							Actor member = (Actor) party.elementAt(i);
							if (restoreMp) {
								member.mana += damage[i];
								if (member.mana > member.maxMana) {
									member.mana = member.maxMana;
								}
							} else {
								member.health += damage[i];
								if (member.health > member.maxHealth) {
									member.health = member.maxHealth;
								}
							}
							if (usingSkill && getSkillValue(selectedSkill, 5) != 0 && (member.effectSlots[5] != 11 || member.effectTimers[5] == 0)) {
								member.addEffect(getSkillValue(selectedSkill, 5));
							}
							battleActorIndex = 0;
							targetIndex = 0;
						}
					} else {
						Actor member = (Actor) party.elementAt(targetIndex);
						if (usingItem) {
							if (restoreMp) {
								member.mana += damage[0];
							} else {
								member.health += damage[0];
								if (revive) {
									member.column = 0;
									member.isDead = false;
								}
							}
							if (specialEffect) {
								// Codes 12, 15 and 16 clear status slots 1, 4 and 0. Codes 11, 13,
								// 14, 17 and 18 add statuses 1, 12, 14, 10 and 11. Any other code
								// does nothing.
								switch (getItemValue(itemId, 2)) {
									case 11:
										member.addEffect(1);
										break;
									case 12:
										member.effectSlots[1] = 0;
										member.effectTimers[1] = 0;
										break;
									case 13:
										member.addEffect(12);
										break;
									case 14:
										member.addEffect(14);
										break;
									case 15:
										member.effectSlots[4] = 0;
										member.effectTimers[4] = 0;
										break;
									case 16:
										member.effectSlots[0] = 0;
										member.effectTimers[0] = 0;
										break;
									case 17:
										member.addEffect(10);
										break;
									case 18:
										member.addEffect(11);
										break;
									default:
										break;
								}
							}
							// Item flags are cleared here so the next action does not inherit
							// them. The skill path leaves them untouched.
							usingItem = false;
							restoreMp = false;
							specialEffect = false;
						} else {
							((Actor) party.elementAt(battleActorIndex)).mana -= getSkillValue(selectedSkill, 2);
							// Revive clears isDead and column before the health is added. On the item
							// path, the same reset happens right after the health is added.
							if (revive) {
								member.column = 0;
								member.isDead = false;
							}
							member.health += damage[0];
							if (getSkillValue(selectedSkill, 5) != 0 && (member.effectSlots[5] != 11 || member.effectTimers[5] == 0)) {
								member.addEffect(getSkillValue(selectedSkill, 5));
							}
						}
						// This clamp covers both the item and the skill path. The item MP restore
						// above relies on it.
						if (member.mana > member.maxMana) {
							member.mana = member.maxMana;
						}
						if (member.health > member.maxHealth) {
							member.health = member.maxHealth;
						}
						battleActorIndex = 0;
						targetIndex = 0;
					}
				} else if (allTargets) {
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].health -= damage[i];
						if (enemies[i].health <= 0) {
							enemies[i].health = 0;
							enemyGauge[i] = 0;
							enemies[i].isDead = true;
							// A defeated fighter's eight status slots are all wiped, so no effect
							// carries past death.
							for (int j = 0; j < 8; j++) {
								enemies[i].effectSlots[j] = 0;
								enemies[i].effectTimers[j] = 0;
							}
						}
					}
					if (usingSkill) {
						((Actor) party.elementAt(battleActorIndex)).mana -= getSkillValue(selectedSkill, 2);
						for (int i = 0; i < enemies.length; i++) {
							// nextInt() % 100 lies in -99..99, and abs maps it to 0..99. So "< 30"
							// passes about 30% of rolls. A skill's status is added only when its
							// field 5 is nonzero and slot 5 does not hold status 11 with turns
							// left.
							if (getSkillValue(selectedSkill, 5) != 0 && Math.abs(random.nextInt() % 100) < 30
									&& (enemies[i].effectSlots[5] != 11 || enemies[i].effectTimers[5] == 0)) {
								enemies[i].addEffect(getSkillValue(selectedSkill, 5));
							}
						}
					}
					battleActorIndex = 0;
					targetIndex = 0;
					// animTimer is zeroed before every early return, so the next animation
					// starts from the bottom again.
					animTimer = 0;
					if (isEnemiesDefeated()) {
						state = 25;
						return;
					}
				} else {
					enemies[targetIndex].health -= damage[0];
					if (usingSkill) {
						((Actor) party.elementAt(battleActorIndex)).mana -= getSkillValue(selectedSkill, 2);
						if (getSkillValue(selectedSkill, 5) != 0 && Math.abs(random.nextInt() % 100) < 30
								&& (enemies[targetIndex].effectSlots[5] != 11 || enemies[targetIndex].effectTimers[5] == 0)) {
							enemies[targetIndex].addEffect(getSkillValue(selectedSkill, 5));
						}
					}
					if (enemies[targetIndex].health <= 0) {
						enemyGauge[targetIndex] = 0;
						enemies[targetIndex].isDead = true;
						for (int i = 0; i < 8; i++) {
							enemies[targetIndex].effectSlots[i] = 0;
							enemies[targetIndex].effectTimers[i] = 0;
						}
					}
					battleActorIndex = 0;
					targetIndex = 0;
					animTimer = 0;
					if (isEnemiesDefeated()) {
						state = 25;
						return;
					}
				}
			} else if (allTargets) {
				if (targetAlly) {
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].health += damage[0];
						// Enemy healing skills apply their status without the 30% roll used for
						// attacks.
						if (getSkillValue(selectedSkill, 5) != 0 && (enemies[i].effectSlots[5] != 11 || enemies[i].effectTimers[5] == 0)) {
							enemies[i].addEffect(getSkillValue(selectedSkill, 5));
						}
						if (enemies[i].health > enemies[i].maxHealth) {
							enemies[i].health = enemies[i].maxHealth;
						}
						battleActorIndex = 0;
						targetIndex = 0;
					}
				} else {
					for (int i = 0; i < party.size(); i++) {
						Actor member = (Actor) party.elementAt(i);
						member.health -= damage[i];
						if (usingSkill && getSkillValue(selectedSkill, 5) != 0 && Math.abs(random.nextInt() % 100) < 30
								&& (member.effectSlots[5] != 11 || member.effectTimers[5] == 0)) {
							member.addEffect(getSkillValue(selectedSkill, 5));
						}
						if (member.health <= 0) {
							for (int j = 0; j < 8; j++) {
								member.effectSlots[j] = 0;
								member.effectTimers[j] = 0;
							}
							partyGauge[i] = 0;
							member.health = 0;
							member.isAttacking = false;
							member.isDead = true;
						}
						battleActorIndex = 0;
						targetIndex = 0;
						animTimer = 0;
						// Checked after each member. If the party falls partway through, the later
						// members are not processed and the method returns with state 1000003.
						if (isPartyDefeated()) {
							state = 1000003;
							return;
						}
					}
				}
			} else if (targetAlly) {
				enemies[targetIndex].health += damage[0];
				if (getSkillValue(selectedSkill, 5) != 0 && (enemies[targetIndex].effectSlots[5] != 11 || enemies[targetIndex].effectTimers[5] == 0)) {
					enemies[targetIndex].addEffect(getSkillValue(selectedSkill, 5));
				}
				if (enemies[targetIndex].health > enemies[targetIndex].maxHealth) {
					enemies[targetIndex].health = enemies[targetIndex].maxHealth;
				}
				battleActorIndex = 0;
				targetIndex = 0;
			} else {
				Actor member = (Actor) party.elementAt(targetIndex);
				member.health -= damage[0];
				if (usingSkill && getSkillValue(selectedSkill, 5) != 0 && Math.abs(random.nextInt() % 100) < 30 && (member.effectSlots[5] != 11 || member.effectTimers[5] == 0)) {
					member.addEffect(getSkillValue(selectedSkill, 5));
				}
				if (member.health <= 0) {
					for (int i = 0; i < 8; i++) {
						member.effectSlots[i] = 0;
						member.effectTimers[i] = 0;
					}
					partyGauge[targetIndex] = 0;
					member.health = 0;
					member.isAttacking = false;
					member.isDead = true;
				}
				battleActorIndex = 0;
				targetIndex = 0;
				animTimer = 0;
				if (isPartyDefeated()) {
					state = 1000003;
					return;
				}
			}
			animTimer = 0;
			// Reached only when neither side was wiped out. Those cases leave through the returns
			// above with state 25 or 1000003.
			state = STATE_BATTLE;
		}
	}

	/**
	 * 持有的指定类型、可由该队员使用的道具,没有时返回{-1}
	 */
	public int[] getItemsFor(int member, int type) {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			// Field 3 holds a 1-based member number, or 0 for an item anyone can use. Member 0
			// matches field values 0 and 1.
			if (itemCounts[i] > 0 && getItemValue(i, 2) == type && (getItemValue(i, 3) == member + 1 || getItemValue(i, 3) == 0)) {
				count++;
			}
		}
		// An empty result is returned as {-1}, not a zero-length array, so callers must test for
		// -1.
		if (count == 0) {
			int[] result = new int[1];
			result[0] = -1;
			return result;
		}
		// Second pass over the same filter. It stops once the array counted in the first pass is
		// full.
		int[] result = new int[count];
		int index = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0 && getItemValue(i, 2) == type && (getItemValue(i, 3) == member + 1 || getItemValue(i, 3) == 0)) {
				result[index] = i;
				index++;
				if (index == result.length) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * 战斗中可用的道具,没有时返回{-1}
	 */
	public int[] getBattleItems() {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			// The second range, above 21 and below 23, admits only type 22. Accepted types are
			// 7..18 and 22, the same set countBattleItems counts.
			if (itemCounts[i] > 0 && (getItemValue(i, 2) > 6 && getItemValue(i, 2) < 19 || getItemValue(i, 2) > 21 && getItemValue(i, 2) < 23)) {
				count++;
			}
		}
		if (count == 0) {
			int[] result = new int[1];
			result[0] = -1;
			return result;
		}
		int[] result = new int[count];
		int index = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0 && (getItemValue(i, 2) > 6 && getItemValue(i, 2) < 19 || getItemValue(i, 2) > 21 && getItemValue(i, 2) < 23)) {
				result[index] = i;
				index++;
				if (index == result.length) {
					return result;
				}
			}
		}
		return result;
	}

	public String[] getSkillNames(int member) {
		int[] skills = ((Actor) party.elementAt(member)).getSkills();
		String[] names = new String[skills.length];
		for (int i = 0; i < names.length; i++) {
			// Skill ids from getSkills are 1-based, while skillNames is 0-based.
			names[i] = skillNames[skills[i] - 1];
		}
		return names;
	}

	/**
	 * Matches when s ends with a skill name, and returns the first 0-based index. Earlier names in
	 * skillNames win over later ones.
	 */
	public int findSkillAtEnd(String s) {
		for (int i = 0; i < skillNames.length; i++) {
			if (s.endsWith(skillNames[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 材料足够的配方标记为1
	 */
	public int[] getCraftableRecipes() {
		int[] result = new int[recipeNames.length];
		for (int i = 0; i < recipeNames.length; i++) {
			// Fields 1 and 3 are item indexes, and fields 2 and 4 the counts needed. Both must be
			// met. All other entries keep Java's default 0.
			if (itemCounts[getRecipeValue(i, 1)] >= getRecipeValue(i, 2) && itemCounts[getRecipeValue(i, 3)] >= getRecipeValue(i, 4)) {
				result[i] = 1;
			}
		}
		return result;
	}

	public int[] getSellableItems() {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			// Accepts types 2..5, 7..18 and 22. Types 1, 6 and 19..21 are left out.
			if ((getItemValue(i, 2) < 6 && getItemValue(i, 2) > 1 || getItemValue(i, 2) > 6 && getItemValue(i, 2) < 19 || getItemValue(i, 2) == 22) && itemCounts[i] > 0) {
				count++;
			}
		}
		if (count == 0) {
			int[] result = new int[1];
			result[0] = -1;
			return result;
		}
		int[] result = new int[count];
		int index = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if ((getItemValue(i, 2) < 6 && getItemValue(i, 2) > 1 || getItemValue(i, 2) > 6 && getItemValue(i, 2) < 19 || getItemValue(i, 2) == 22) && itemCounts[i] > 0) {
				result[index] = i;
				index++;
				if (index == result.length) {
					return result;
				}
			}
		}
		return result;
	}

	public int[] getOwnedItems() {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0) {
				count++;
			}
		}
		if (count == 0) {
			int[] result = new int[1];
			result[0] = -1;
			return result;
		}
		int[] result = new int[count];
		int index = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if (itemCounts[i] > 0) {
				result[index] = i;
				index++;
				if (index == result.length) {
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Returns 0 where getBattleItems would return {-1}.
	 */
	public int countBattleItems() {
		int count = 0;
		for (int i = 0; i < itemCounts.length; i++) {
			if ((getItemValue(i, 2) > 6 && getItemValue(i, 2) < 19 || getItemValue(i, 2) == 22) && itemCounts[i] > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 切换背景音乐并释放战斗资源
	 */
	public void endBattle() {
		// The old player is closed and dropped before the next one is created, so two players are
		// never held at once. Nothing changes when musicEnabled is false.
		if (musicEnabled) {
			if (bgMusic != null) {
				bgMusic.close();
				bgMusic = null;
				System.gc();
			}
			bgMusic = new MidiPlayer(currentMusic, "audio/midi");
			bgMusic.play();
		}
		for (int i = 0; i < party.size(); i++) {
			((Actor) party.elementAt(i)).releaseResources();
		}
		// Battle images and enemies are dropped so the following gc can reclaim them. They must be
		// rebuilt before the next battle draws.
		enemies = null;
		battleBackground = null;
		battleCursorImage = null;
		hudImages = null;
		System.gc();
	}

	/**
	 * The reverse test of findSkillAtEnd: here the skill name must end with s.
	 */
	public int findSkillEndingWith(String s) {
		for (int i = 0; i < skillNames.length; i++) {
			if (skillNames[i].endsWith(s)) {
				return i;
			}
		}
		return -1;
	}

    /**
     * Handles one key press for the current state. Most screens move a cursor with the directional
     * keys, act on -5 or 5 and often -6, and leave on -7, releasing images and menus before
     * System.gc().
     */
    protected void keyPressed(int key) {
        switch (state) {
            case STATE_RUNNING: // 地图行走
                // While messages are queued, map keys are ignored entirely, including movement and
                // menus.
                if (messages.size() > 0) {
                    return;
                }
                switch (key) {
                    case -7:
                        purchaseIndex = 0;
                        // The purchase screen opens on its first entry.
                        state = 1000001;
                        break;
                    case -6:
                        uiImages = new Image[2];
                        uiImages[0] = loadImage("/ui/uiback.png");
                        uiImages[1] = loadImage("/ui/arm.png");
                        mainMenu = new MenuPanel(party.size());
                        state = 14;
                        break;
                    case -5:
                    case 53:
                        interact();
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
                        hudImages = new Image[2];
                        hudImages[0] = loadImage("/ui/hard.png");
                        hudImages[1] = loadImage("/ui/shard.png");
                        state = 1000004;
                        break;
                    default:
                        break;
                }
                break;
            case 2: // 等待用户按下任意键
                // Each key advances the dialog by two wrapped lines. Past the end, the dialog
                // resources are released and control returns to the map.
                dialogLineIndex += 2;
                if (dialogLineIndex >= dialogLines.length) { // 全部文本已经显示
                    waitTicks = 0;
                    bubbleImage = null;
                    dialogLineIndex = 0;
                    speakerName = null;
                    dialogLines = null;
                    speakerPortrait = null;
                    System.gc();
                    state = STATE_RUNNING;
                }
                break;
            case 3:
                switch (key) {
                    case -6:
                    case -5:
                    case 53:
                        messageFlag = false;
                        // Confirm closes the dialog and resumes whichever state opened it.
                        state = returnState;
                        messageLines = null;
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
                        // The chosen row index is stored in attributes at choiceResultIndex.
                        attributes[choiceResultIndex] = choiceMenu.index;
                        choiceMenu = null;
                        System.gc();
                        state = STATE_RUNNING;
                        break;
                    default:
                        break;
                }
                break;
            case 9: // 标题菜单
                // Keys are ignored until titleAnimFrame reaches 6.
                if (titleAnimFrame < 6) {
                    return;
                }
                switch (key) {
                    case -5:
                    case 53:
                        switch (titleMenuIndex) {
                            case 0: // 新的游戏
                                uiImages = null;
                                arrowImage = null;
                                textLines = null;
                                System.gc();
                                textScroll = 0;
                                recordedPointCount = 0;
                                recordedPoints = new int[10][2];
                                for (int n = 0; n < attributes.length; n++) {
                                    attributes[n] = 0;
                                }
                                for (int n = 0; n < variables.length; n++) {
                                    variables[n] = 0;
                                }
                                messages.removeAllElements();
                                // The party is not cleared here. The return-to-title paths empty
                                // party and actors before this screen can be reached again.
                                party.addElement(new Actor(0, party.size()));
                                actors.addElement(new Actor(0, 0));
                                taskText = "\u6682\u65f6\u6ca1\u6709\u4efb\u52a1";
                                questList.addElement(new Quest("\u6682\u65f6\u6ca1\u6709\u4efb\u52a1",
                                        "\u6682\u65f6\u6ca1\u6709\u4efb\u52a1", 0));
                                gold = 0;
                                for (int n = 0; n < itemCounts.length; n++) {
                                    itemCounts[n] = 0;
                                }
                                pakFileName = "/2.pak";
                                lastScriptName = "/to-3.s";
                                scriptName = "/to-3.s";
                                // The archive is replaced before the script is read, so the entry
                                // comes from the new archive.
                                pakArchive = new PackedResources("/2.pak");
                                loadScript(bytesToString(pakArchive.getEntryBytes("/to-3.s")));
                                state = 1;
                                break;
                            case 1: // 继续游戏
                                if (hasSave()) {
                                    uiImages = null;
                                    arrowImage = null;
                                    System.gc();
                                    state = 8;
                                }
                                break;
                            case 2:
                                textLines = wrapText(introText, 220, 1);
                                state = 10;
                                textScroll = 0;
                                break;
                            case 3:
                                textLines = wrapText(message, 260, 1);
                                state = 10;
                                textScroll = 0;
                                break;
                            case 4: // 退出游戏
                                // Music is stopped and released before the MIDlet is destroyed and
                                // reports itself finished.
                                if (bgMusic != null) {
                                    bgMusic.stop();
                                    bgMusic = null;
                                }
                                midlet.destroyApp(true);
                                midlet.notifyDestroyed();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case 54:
                        // The title menu has five entries, 0 to 4, and wraps in both directions.
                        if (titleMenuIndex != 4) {
                            titleMenuIndex++;
                            break;
                        }
                        titleMenuIndex = 0;
                        break;
                    case -3:
                    case 52:
                        if (titleMenuIndex != 0) {
                            titleMenuIndex--;
                            break;
                        }
                        titleMenuIndex = 4;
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
                    // Back sets textScroll to 20 per wrapped line plus 240, so 10 lines give 440.
                    // Other keys do nothing here.
                    textScroll = textLines.length * 20 + 240;
                }
                break;
            case 14: // 主菜单
                mainMenu.onKey(key);
                switch (key) {
                    case -7:
                        uiImages = null;
                        mainMenu = null;
                        System.gc();
                        state = STATE_RUNNING;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (mainMenu.index) {
                            case 0:
                                hudImages = new Image[2];
                                hudImages[0] = loadImage("/ui/hard.png");
                                hudImages[1] = loadImage("/ui/shard.png");
                                state = 18;
                                break;
                            case 1:
                                hudImages = new Image[3];
                                hudImages[0] = loadImage("/ui/hard.png");
                                hudImages[1] = loadImage("/ui/shard.png");
                                hudImages[2] = loadImage("/ui/jiantou.png");
                                selectedHero = 0;
                                itemMenu = new MenuPanel(((Actor) party.elementAt(0)).equipped);
                                state = 29;
                                break;
                            case 2:
                                itemMenu = new MenuPanel(getOwnedItems(), 5, 26, 60, 188, 110);
                                // Owned-item lists mark an empty list with -1 in the first entry.
                                // Descriptions are read only when at least one item exists.
                                if (itemMenu.ids[0] != -1) {
                                    textLines = wrapText(itemDescriptions[itemMenu.ids[itemMenu.index]], 176, 0);
                                }
                                state = 31;
                                break;
                            case 3:
                                {
                                    selectedHero = 0;
                                    hudImages = new Image[2];
                                    hudImages[0] = loadImage("/ui/hard.png");
                                    hudImages[1] = loadImage("/ui/shard.png");
                                    itemMenu = new MenuPanel(((Actor) party.elementAt(selectedHero)).getSkills(), 4, 26, 100);
                                    // Equipment and skill lists use 0 for an empty list, and their
                                    // ids start at 1, hence the minus one into itemNames.
                                    if (itemMenu.ids[0] != 0) {
                                        textLines = wrapText(skillDescriptions[itemMenu.ids[itemMenu.index] - 1], 176, 0);
                                    }
                                    state = 36;
                                    break;
                                }
                            case 4: // 合成
                                itemMenu = new MenuPanel(getCraftableRecipes(), 5, 15, 50, 92);
                                textLines = wrapText(recipeNames[itemMenu.index], 90, 0);
                                // While the crafting screen is open, selectedHero holds a stat of the
                                // recipe's product instead of a party index. Every exit from state
                                // 53 resets it to 0.
                                selectedHero = getItemValue(getRecipeValue(itemMenu.index, 5), 3);
                                hudImages = new Image[2];
                                hudImages[0] = loadImage("/ui/hard.png");
                                hudImages[1] = loadImage("/ui/shard.png");
                                state = 53;
                                break;
                            case 5: // 任务
                                textLines = wrapText(taskText, 80, 0);
                                state = 52;
                                break;
                            case 6: // 保存
                                saveGame();
                                showMessage("\u4fdd\u5b58\u5b8c\u6bd5", false);
                                break;
                            case 7: // 读取
                                if (hasSave()) {
                                    mainMenu = null;
                                    subMenu = null;
                                    uiImages = null;
                                    menuIcons = null;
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
                                mainMenu = null;
                                subMenu = null;
                                uiImages = null;
                                menuIcons = null;
                                party.removeAllElements();
                                actors.removeAllElements();
                                titleAnimFrame = 0;
                                introStep = 0;
                                revealWidth = 0;
                                effectTimer = 0;
                                splashImage = null;
                                System.gc();
                                titleMenuIndex = 0;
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
                                arrowImage = loadImage("/ui/jiantou.png");
                                initParticles();
                                currentMusic = "";
                                if (musicEnabled) {
                                    // This relies on bgMusic being non-null whenever musicEnabled is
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
                        musicEnabled = false;
                        state = 14;
                        break;
                    case -6:
                        musicEnabled = true;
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
                        hudImages = null;
                        System.gc();
                        selectedHero = 0;
                        state = 14;
                        break;
                    case -4:
                    case 54:
                        if (selectedHero != party.size() - 1) {
                            selectedHero++;
                            break;
                        }
                        selectedHero = 0;
                        break;
                    case -3:
                    case 52:
                        if (selectedHero != 0) {
                            selectedHero--;
                            break;
                        }
                        selectedHero = party.size() - 1;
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
                        } while (enemies[targetIndex].isDead);
                        targetAlly = false;
                        state = 22;
                        break;
                    case 1:
                        // Guarding sets a 50-tick timer for this actor's slot and ends the turn
                        // through state 6.
                        partyGauge[battleActorIndex] = 50;
                        actionMenu = null;
                        System.gc();
                        state = STATE_BATTLE;
                        break;
                    case 2: // 技能
                        {
                            Actor actor = (Actor) party.elementAt(battleActorIndex);
                            // A zero in the first skill slot means the actor has learned no
                            // skills.
                            if (actor.skills[0] == 0) {
                                showPrompt(new StringBuffer().append(actor.name)
                                        .append("\u6682\u672a\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd").toString());
                                break;
                            }
                            // With more than five skills the menu is placed at a fixed 160.
                            // Otherwise it rises by 24 per entry from 320 minus 40, so three
                            // skills put it at 208.
                            if (getSkillNames(battleActorIndex).length > 5) {
                                skillMenu = new MenuPanel(5, getSkillNames(battleActorIndex), 64, 160, 112);
                            } else {
                                skillMenu = new MenuPanel(5, getSkillNames(battleActorIndex), 64,
                                        320 - getSkillNames(battleActorIndex).length * 24 - 40, 112);
                            }
                            actionMenu.enabled = false;
                            state = 27;
                            break;
                        }
                    case 3: // 物品
                        if (countBattleItems() == 0) {
                            showPrompt("\u4f60\u6ca1\u6709\u7269\u54c1");
                            break;
                        }
                        itemMenu = new MenuPanel(getBattleItems(), 5, 64, 180, 112, 100);
                        state = 33;
                        break;
                    case 4: // 逃跑
                        // Flight is always refused in a story battle. Otherwise it succeeds on an
                        // even random number, about half the time.
                        if (nextScript != null) {
                            showPrompt("\u65e0\u6cd5\u64a4\u9000");
                            break;
                        }
                        if (Math.abs(random.nextInt()) % 2 == 0) {
                            showPrompt("\u9003\u8dd1\u5931\u8d25");
                            break;
                        }
                        endBattle();
                        state = STATE_RUNNING;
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
                                state = STATE_BATTLE;
                                messageLines = null;
                                actionMenu = null;
                                System.gc();
                                break;
                            }
                            state = returnState;
                            messageLines = null;
                            System.gc();
                            break;
                        }
                        state = returnState;
                        messageLines = null;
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
                        if (playerTurn) {
                            if (usingSkill) {
                                // The skill is prepared before it is resolved; state 23 then plays
                                // out the result.
                                calculateDamage();
                                loadMagicImages();
                                state = 23;
                            } else {
                                Actor attacker = (Actor) party.elementAt(battleActorIndex);
                                // An enemy with status 10 in effect slot 5 and a running timer
                                // takes nothing from a plain attack. Its hit roll is not made at
                                // all.
                                if (enemies[targetIndex].effectSlots[5] == 10
                                        && enemies[targetIndex].effectTimers[5] != 0) {
                                    damage[0] = 0;
                                } else {
                                    // Status 9 in the attacker's effect slot 4 with a running
                                    // timer lowers the hit roll by 30 points. The damage formula
                                    // itself is unchanged.
                                    if (attacker.effectSlots[4] == 9 && attacker.effectTimers[4] != 0) {
                                        if (rollChance(attacker.hitChance - 30)) {
                                            damage[0] = attacker.attack
                                                    - enemies[targetIndex].defense * enemies[targetIndex].defenseBoost / 100;
                                        } else {
                                            damage[0] = 0;
                                        }
                                    } else if (rollChance(attacker.hitChance)) {
                                        damage[0] = attacker.attack
                                                - enemies[targetIndex].defense * enemies[targetIndex].defenseBoost / 100;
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
                                        damage[0] = damage[0] * attacker.attackBoost / 100;
                                        if (rollChance(attacker.critChance)) {
                                            damage[0] = damage[0] * 2;
                                        }
                                    }
                                }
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
                            } while (enemies[targetIndex].isDead);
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
                            } while (enemies[targetIndex].isDead);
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
                titleAnimFrame = 0;
                introStep = 0;
                revealWidth = 0;
                effectTimer = 0;
                splashImage = null;
                System.gc();
                titleMenuIndex = 0;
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
                arrowImage = loadImage("/ui/jiantou.png");
                initParticles();
                currentMusic = "";
                if (musicEnabled) {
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
                        revive = false;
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
                        selectedSkill = findSkillEndingWith(skillMenu.labels[skillMenu.index]);
                        // Column 2 of the skill table is the MP cost, and nothing else changes
                        // when MP is short. A positive column 1 targets allies. For other values
                        // the cursor is moved to the next living enemy.
                        if (((Actor) party.elementAt(battleActorIndex)).mana >= getSkillValue(selectedSkill, 2)) {
                            if (getSkillValue(selectedSkill, 1) > 0) {
                                targetAlly = true;
                            } else {
                                do {
                                    targetIndex++;
                                    if (targetIndex == enemies.length) {
                                        targetIndex = 0;
                                    }
                                } while (enemies[targetIndex].isDead);
                                targetAlly = false;
                            }
                            // Column 4 equal to 1 hits every target. Column 1 values 3 and 2
                            // additionally set specialEffect and revive.
                            if (getSkillValue(selectedSkill, 4) == 1) {
                                allTargets = true;
                            } else {
                                allTargets = false;
                            }
                            if (getSkillValue(selectedSkill, 1) == 3) {
                                specialEffect = true;
                            }
                            if (getSkillValue(selectedSkill, 1) == 2) {
                                revive = true;
                            }
                            usingSkill = true;
                            state = 22;
                            break;
                        }
                        showPrompt("\u5185\u529b\u4e0d\u8db3");
                        break;
                    default:
                        break;
                }
                break;
            case 29: // 装备栏
                itemMenu.onKey(key);
                switch (key) {
                    case -7:
                        hudImages = null;
                        itemMenu = null;
                        selectedHero = 0;
                        System.gc();
                        state = 14;
                        break;
                    case -6:
                        // The use action on an occupied slot passes the slot index, not the item
                        // id.
                        if (itemMenu.ids[itemMenu.index] != 0) {
                            ((Actor) party.elementAt(selectedHero)).unequipItem(itemMenu.index);
                        }
                        break;
                    case -5:
                    case 53:
                        // The bag lists items matching equipment slot type index plus one for the
                        // current hero.
                        equipMenu = new MenuPanel(getItemsFor(selectedHero, itemMenu.index + 1), 5, 26, 60, 188, 110);
                        state = 30;
                        break;
                    case -4:
                    case 54:
                        if (selectedHero != party.size() - 1) {
                            selectedHero++;
                        } else {
                            selectedHero = 0;
                        }
                        itemMenu = new MenuPanel(((Actor) party.elementAt(selectedHero)).equipped);
                        break;
                    case -3:
                    case 52:
                        if (selectedHero != 0) {
                            selectedHero--;
                        } else {
                            selectedHero = party.size() - 1;
                        }
                        itemMenu = new MenuPanel(((Actor) party.elementAt(selectedHero)).equipped);
                        break;
                    default:
                        break;
                }
                break;
            case 30: // 选择要装备的物品
                equipMenu.onKey(key);
                switch (key) {
                    case -7:
                        equipMenu = null;
                        System.gc();
                        state = 29;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // A bag entry of -1 is empty and cannot be equipped. After equipping, the
                        // slot list is rebuilt from the actor.
                        if (equipMenu.ids[equipMenu.index] > -1) {
                            Actor member = (Actor) party.elementAt(selectedHero);
                            member.equipItem(equipMenu.ids[equipMenu.index]);
                            itemMenu = null;
                            System.gc();
                            itemMenu = new MenuPanel(member.equipped);
                            state = 29;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 31: // 物品列表
                itemMenu.onKey(key);
                switch (key) {
                    case -7:
                        itemMenu = null;
                        textLines = null;
                        System.gc();
                        state = 14;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (itemMenu.ids[0] != -1) {
                            // Only item types 7 to 10 and 19 to 22 lead to the target screen.
                            // These are the types state 32 acts on. Every other type shows a
                            // message and stays here.
                            if (getItemValue(itemMenu.ids[itemMenu.index], 2) > 6
                                    && getItemValue(itemMenu.ids[itemMenu.index], 2) < 11
                                    || getItemValue(itemMenu.ids[itemMenu.index], 2) > 18
                                    && getItemValue(itemMenu.ids[itemMenu.index], 2) < 23) {
                                returnState = state;
                                selectedHero = 0;
                                hudImages = new Image[2];
                                hudImages[0] = loadImage("/ui/hard.png");
                                hudImages[1] = loadImage("/ui/shard.png");
                                state = 32;
                            } else {
                                textLines = wrapText("\u672c\u7269\u54c1\u4e0d\u53ef\u4f7f\u7528", 176, 0);
                            }
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        if (itemMenu.ids[0] != -1) {
                            textLines = wrapText(itemDescriptions[itemMenu.ids[itemMenu.index]], 176, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 32: // 对队员使用物品
                switch (key) {
                    case -7:
                        itemMenu = null;
                        hudImages = null;
                        System.gc();
                        itemMenu = new MenuPanel(getOwnedItems(), 5, 26, 60, 188, 110);
                        if (itemMenu.ids[0] != -1) {
                            textLines = wrapText(itemDescriptions[itemMenu.ids[itemMenu.index]], 176, 0);
                        }
                        state = returnState;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // After a successful use this screen stays open so the same item can be
                        // given again. Once its count is 0, the next confirm rebuilds the owned
                        // list and returns to returnState instead.
                        if (itemCounts[itemMenu.ids[itemMenu.index]] > 0) {
                            Actor target = (Actor) party.elementAt(selectedHero);
                            switch (getItemValue(itemMenu.ids[itemMenu.index], 2)) {
                                case 7: // 单体回血
                                case 22:
                                    // Recovery is a percentage of the target's maximum, capped at
                                    // the maximum. For example, maxHealth 300 and a stat of 30 give 90
                                    // HP.
                                    target.health += target.maxHealth * getItemValue(itemMenu.ids[itemMenu.index], 4) / 100;
                                    if (target.health > target.maxHealth) {
                                        target.health = target.maxHealth;
                                    }
                                    break;
                                case 8: // 群体回血
                                    for (int n = 0; n < party.size(); n++) {
                                        Actor member = (Actor) party.elementAt(n);
                                        member.health += member.maxHealth * getItemValue(itemMenu.ids[itemMenu.index], 4) / 100;
                                        if (member.health > member.maxHealth) {
                                            member.health = member.maxHealth;
                                        }
                                    }
                                    break;
                                case 9: // 单体回法
                                    target.mana += target.maxMana * getItemValue(itemMenu.ids[itemMenu.index], 5) / 100;
                                    if (target.mana > target.maxMana) {
                                        target.mana = target.maxMana;
                                    }
                                    break;
                                case 10: // 群体回法
                                    for (int n = 0; n < party.size(); n++) {
                                        Actor member = (Actor) party.elementAt(n);
                                        member.mana += member.maxMana * getItemValue(itemMenu.ids[itemMenu.index], 5) / 100;
                                        if (member.mana > member.maxMana) {
                                            member.mana = member.maxMana;
                                        }
                                    }
                                    break;
                                case 19: // 增加气血上限
                                    target.physique += getItemValue(itemMenu.ids[itemMenu.index], 6);
                                    target.recalculateStats();
                                    break;
                                case 20: // 增加内力上限
                                    target.spirit += getItemValue(itemMenu.ids[itemMenu.index], 7);
                                    target.recalculateStats();
                                    break;
                                case 21: // 增加力量
                                    target.agility += getItemValue(itemMenu.ids[itemMenu.index], 8);
                                    break;
                                default:
                                    break;
                            }
                            itemCounts[itemMenu.ids[itemMenu.index]]--;
                            break;
                        }
                        itemMenu = null;
                        hudImages = null;
                        System.gc();
                        itemMenu = new MenuPanel(getOwnedItems(), 5, 26, 60, 188, 110);
                        if (itemMenu.ids[0] != -1) {
                            textLines = wrapText(itemDescriptions[itemMenu.ids[itemMenu.index]], 176, 0);
                        }
                        state = returnState;
                        break;
                    case -2:
                    case 56:
                        if (selectedHero == party.size() - 1) {
                            selectedHero = 0;
                            break;
                        }
                        selectedHero++;
                        break;
                    case -1:
                    case 50:
                        if (selectedHero == 0) {
                            selectedHero = party.size() - 1;
                            break;
                        }
                        selectedHero--;
                        break;
                    default:
                        break;
                }
                break;
            case 33: // 战斗中选择物品
                itemMenu.onKey(key);
                switch (key) {
                    case -7:
                        itemMenu = null;
                        System.gc();
                        state = 20;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Item types 8 and 10 act on the whole party. Type 22 also sets
                        // revive.
                        if (getItemValue(itemMenu.ids[itemMenu.index], 2) == 8
                                || getItemValue(itemMenu.ids[itemMenu.index], 2) == 10) {
                            allTargets = true;
                        }
                        if (getItemValue(itemMenu.ids[itemMenu.index], 2) == 22) {
                            revive = true;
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
                        revive = false;
                        targetAlly = false;
                        usingSkill = false;
                        allTargets = false;
                        usingItem = false;
                        specialEffect = false;
                        restoreMp = false;
                        state = 33;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        targetAlly = true;
                        usingSkill = false;
                        restoreMp = false;
                        usingItem = true;
                        if (getItemValue(itemMenu.ids[itemMenu.index], 2) > 10
                                && getItemValue(itemMenu.ids[itemMenu.index], 2) < 19) {
                            // In this branch itemId carries the chosen item id for item types 11 to
                            // 18. damage[0] stays 0 and specialEffect marks
                            // the turn.
                            itemId = itemMenu.ids[itemMenu.index];
                            specialEffect = true;
                            damage[0] = 0;
                        } else if (allTargets) {
                            // damage is filled by party slot and has three entries, so this branch
                            // relies on the party holding no more than three actors.
                            for (int n = 0; n < party.size(); n++) {
                                Actor target = (Actor) party.elementAt(n);
                                // For group items, types below 9 restore HP and the rest restore
                                // MP. Each share is a percentage of that member's own maximum.
                                if (getItemValue(itemMenu.ids[itemMenu.index], 2) < 9) {
                                    damage[n] = target.maxHealth * getItemValue(itemMenu.ids[itemMenu.index], 4) / 100;
                                } else {
                                    restoreMp = true;
                                    damage[n] = target.maxMana * getItemValue(itemMenu.ids[itemMenu.index], 5) / 100;
                                }
                            }
                        } else {
                            Actor target = (Actor) party.elementAt(targetIndex);
                            // A single target gets MP back for types 9 and up except 22. Types 7
                            // and 22 restore HP instead.
                            if (getItemValue(itemMenu.ids[itemMenu.index], 2) >= 9
                                    && getItemValue(itemMenu.ids[itemMenu.index], 2) != 22) {
                                restoreMp = true;
                                damage[0] = target.maxMana * getItemValue(itemMenu.ids[itemMenu.index], 5) / 100;
                            } else {
                                damage[0] = target.maxHealth * getItemValue(itemMenu.ids[itemMenu.index], 4) / 100;
                                // Status 4 in the target's effect slot 1 with a running timer
                                // cancels HP recovery from an item. The MP branch above has no
                                // such check.
                                if (target.effectSlots[1] == 4 && target.effectTimers[1] != 0) {
                                    damage[0] = 0;
                                }
                            }
                        }
                        // The item is spent as soon as the target is confirmed, before state 24
                        // applies it, even when the status check has set the amount to 0.
                        itemCounts[itemMenu.ids[itemMenu.index]]--;
                        itemMenu = null;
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
                    int oldHero = selectedHero;
                    itemMenu.onKey(key);
                    switch (key) {
                        case -7:
                            hudImages = null;
                            itemMenu = null;
                            textLines = null;
                            selectedHero = 0;
                            System.gc();
                            state = 14;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            // Ids here start at 1, so the table row is id minus 1. Only entries
                            // whose column 1 equals 1 open the target choice of state 55.
                            if (itemMenu.ids[0] != 0 && getSkillValue(itemMenu.ids[itemMenu.index] - 1, 1) == 1) {
                                healTarget = 0;
                                state = 55;
                            }
                            break;
                        case -4:
                        case 54:
                            selectedHero++;
                            if (selectedHero > party.size() - 1) {
                                selectedHero = 0;
                            }
                            break;
                        case -3:
                        case 52:
                            selectedHero--;
                            if (selectedHero < 0) {
                                selectedHero = party.size() - 1;
                            }
                            break;
                        case -2:
                        case -1:
                        case 50:
                        case 56:
                            if (itemMenu.ids[0] != 0) {
                                textLines = wrapText(skillDescriptions[itemMenu.ids[itemMenu.index] - 1], 176, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    // 切换了角色，重建列表
                    if (oldHero != selectedHero) {
                        itemMenu = null;
                        System.gc();
                        itemMenu = new MenuPanel(((Actor) party.elementAt(selectedHero)).getSkills(), 4, 26, 100);
                        if (itemMenu.ids[0] != 0) {
                            textLines = wrapText(skillDescriptions[itemMenu.ids[itemMenu.index] - 1], 176, 0);
                            break;
                        }
                        textLines = null;
                    }
                    break;
                }
            case 39: // 商店买卖
                itemMenu.onKey(key);
                switch (key) {
                    case -7:
                        itemMenu = null;
                        textLines = null;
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
                            if (itemMenu.ids[0] != -1 && itemCounts[itemMenu.ids[itemMenu.index]] > 0) {
                                itemCounts[itemMenu.ids[itemMenu.index]]--;
                                gold += getItemValue(itemMenu.ids[itemMenu.index], 1) >> 1;
                                if (itemCounts[itemMenu.ids[itemMenu.index]] == 0) {
                                    itemMenu = null;
                                    System.gc();
                                    itemMenu = new MenuPanel(getSellableItems(), 5, 26, 60, 188, 110);
                                }
                            }
                            break;
                        }
                        // Buying needs the full price in gold and stops at 100 units of one item.
                        // When either condition fails, nothing changes.
                        if (gold >= getItemValue(itemMenu.ids[itemMenu.index], 1)
                                && itemCounts[itemMenu.ids[itemMenu.index]] < 100) {
                            itemCounts[itemMenu.ids[itemMenu.index]]++;
                            gold -= getItemValue(itemMenu.ids[itemMenu.index], 1);
                        }
                        break;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        if (itemMenu.ids[0] != -1) {
                            textLines = wrapText(itemDescriptions[itemMenu.ids[itemMenu.index]], 176, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 42: // 按键序列小游戏
                // Input counts only when at least 5 ticks of effectTimer have passed since the last
                // accepted key and steps remain in the sequence. Any other key press is dropped by
                // the return below.
                if (effectTimer - lastHitTick >= 5 && effectParam < keySequence.length) {
                    switch (key) {
                        // Keys 1 to 5 must match sequence values 0 to 4. A wrong key sets missed
                        // but still uses up the step. hitKey records the pressed key as 3 to 7.
                        case 49:
                            if (keySequence[effectParam] != 0) {
                                missed = true;
                            }
                            hitKey = 3;
                            lastHitTick = effectTimer;
                            effectParam++;
                            break;
                        case 50:
                            if (keySequence[effectParam] != 1) {
                                missed = true;
                            }
                            hitKey = 4;
                            lastHitTick = effectTimer;
                            effectParam++;
                            break;
                        case 51:
                            if (keySequence[effectParam] != 2) {
                                missed = true;
                            }
                            hitKey = 5;
                            lastHitTick = effectTimer;
                            effectParam++;
                            break;
                        case 52:
                            if (keySequence[effectParam] != 3) {
                                missed = true;
                            }
                            hitKey = 6;
                            lastHitTick = effectTimer;
                            effectParam++;
                            break;
                        case 53:
                            if (keySequence[effectParam] != 4) {
                                missed = true;
                            }
                            hitKey = 7;
                            lastHitTick = effectTimer;
                            effectParam++;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                return;
            case 44:
                pipePuzzle.moveTile(key);
                if (key == -7) {
                    pipePuzzle = null;
                    // Leaving the mini game clears attributes[2] and drops the game object.
                    attributes[2] = 0;
                    state = returnState;
                }
                break;
            case 49: // 是否开启音乐
                switch (key) {
                    case -7:
                        musicEnabled = false;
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
                        arrowImage = loadImage("/ui/jiantou.png");
                        initParticles();
                        state = 9;
                        break;
                    case -6:
                        musicEnabled = true;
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
                        arrowImage = loadImage("/ui/jiantou.png");
                        initParticles();
                        // Only the accept choice creates a player. Declining leaves bgMusic null
                        // with musicEnabled false.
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
                    titleAnimFrame = 0;
                    introStep = 0;
                    revealWidth = 0;
                    effectTimer = 0;
                    textScroll = 0;
                    state = 9;
                }
                break;
            case 52: // 任务说明
                switch (key) {
                    case -7:
                        textLines = null;
                        System.gc();
                        state = 14;
                        break;
                    default:
                        break;
                }
                break;
            case 53: // 合成
                itemMenu.onKey(key);
                switch (key) {
                    case -7:
                        itemMenu = null;
                        textLines = null;
                        hudImages = null;
                        selectedHero = 0;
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
                            if (itemMenu.ids[itemMenu.index] == 0) {
                                String reqStr = "\u7f3a\u5c11\u6750\u6599:";
                                if (itemCounts[getRecipeValue(itemMenu.index, 1)] < getRecipeValue(itemMenu.index, 2)) {
                                    reqStr = new StringBuffer().append(reqStr).append(itemNames[getRecipeValue(itemMenu.index, 1)])
                                            .append(getRecipeValue(itemMenu.index, 2) - itemCounts[getRecipeValue(itemMenu.index, 1)])
                                            .append("\u4e2a").toString();
                                    if (itemCounts[getRecipeValue(itemMenu.index, 3)] < getRecipeValue(itemMenu.index, 4)) {
                                        // The separator is added only when both materials fall
                                        // short.
                                        reqStr = new StringBuffer().append(reqStr).append(",").toString();
                                    }
                                }
                                if (itemCounts[getRecipeValue(itemMenu.index, 3)] < getRecipeValue(itemMenu.index, 4)) {
                                    reqStr = new StringBuffer().append(reqStr).append(itemNames[getRecipeValue(itemMenu.index, 3)])
                                            .append(getRecipeValue(itemMenu.index, 4) - itemCounts[getRecipeValue(itemMenu.index, 3)])
                                            .append("\u4e2a").toString();
                                }
                                showNotice(reqStr);
                                break;
                            }
                            // Both material counts are spent before the product count goes up by
                            // one.
                            itemCounts[getRecipeValue(itemMenu.index, 1)] -= getRecipeValue(itemMenu.index, 2);
                            itemCounts[getRecipeValue(itemMenu.index, 3)] -= getRecipeValue(itemMenu.index, 4);
                            itemCounts[getRecipeValue(itemMenu.index, 5)]++;
                            // The list is rebuilt because craftable entries may change. Scroll and
                            // cursor are carried over so the selection stays on the same recipe
                            // row.
                            int i = itemMenu.scroll;
                            int j = itemMenu.cursor;
                            showNotice(new StringBuffer().append("\u5f97\u5230:")
                                    .append(itemNames[getRecipeValue(itemMenu.index, 5)]).toString());
                            itemMenu = new MenuPanel(getCraftableRecipes(), 5, 15, 50, 92);
                            itemMenu.scroll = i;
                            itemMenu.cursor = j;
                            break;
                        }
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        selectedHero = getItemValue(getRecipeValue(itemMenu.index, 5), 3);
                        textLines = wrapText(recipeNames[itemMenu.index], 90, 0);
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
                        messageLines = null;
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
                        if (itemMenu.ids[0] != 0) {
                            Actor caster = (Actor) party.elementAt(selectedHero);
                            Actor target = (Actor) party.elementAt(healTarget);
                            if (caster.mana >= getSkillValue(itemMenu.ids[itemMenu.index] - 1, 2)) {
                                // Healing is the caster's spirit times column 3, capped at the
                                // target's maximum, e.g. spirit 12 and a column value of 5 give 60
                                // HP. Column 2 is the MP cost. With too little MP, nothing happens
                                // and no message is shown.
                                target.health += caster.spirit * getSkillValue(itemMenu.ids[itemMenu.index] - 1, 3);
                                caster.mana -= getSkillValue(itemMenu.ids[itemMenu.index] - 1, 2);
                                if (target.health > target.maxHealth) {
                                    target.health = target.maxHealth;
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
                        effectParam = 0;
                        lastHitTick = 0;
                        missed = false;
                        effectImages = null;
                    }
                    purchaseConfirmed = false;
                    break;
                }
                if (key == -7) {
                    state = returnState;
                    // Declining sets attributes[2] to 1 and accepting sets it to 0. Both reset the
                    // key-sequence state and release its images.
                    attributes[2] = 1;
                    effectParam = 0;
                    lastHitTick = 0;
                    missed = false;
                    effectImages = null;
                }
                break;
            case 1000001: // 商城
                switch (key) {
                    case -7:
                        state = STATE_RUNNING;
                        break;
                    case -6:
                        switch (purchaseIndex) {
                            case 0:
                                confirmPurchase();
                                if (purchaseConfirmed) {
                                    pendingReward = 0;
                                    expMultiplier++;
                                    itemCounts[121] += 5;
                                    applyPurchase();
                                    state = STATE_RUNNING;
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
                                    state = STATE_RUNNING;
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
                                    state = STATE_RUNNING;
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
                                    // with encountersAllowed cleared.
                                    purchaseTimerActive = true;
                                    encountersAllowed = false;
                                    itemCounts[121] += 5;
                                    applyPurchase();
                                    state = STATE_RUNNING;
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
                                    state = STATE_RUNNING;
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
                        if (purchaseIndex == purchaseDescriptions.length - 1) {
                            purchaseIndex = 0;
                            break;
                        }
                        purchaseIndex++;
                        break;
                    case -1:
                    case 50:
                        if (purchaseIndex == 0) {
                            purchaseIndex = purchaseDescriptions.length - 1;
                            break;
                        }
                        purchaseIndex--;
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
                        // specialEventIndex is used as an index into the three flags, so it must
                        // be 0 to 2 when this screen is reached.
                        specialFlags[specialEventIndex] = true;
                        itemCounts[121] += 5;
                        applyPurchase();
                        state = STATE_RUNNING;
                    }
                    purchaseConfirmed = false;
                    break;
                }
                if (key == -7) {
                    state = STATE_RUNNING;
                }
                break;
            case 1000003: // 全队复活
                if (key == -6) {
                    confirmPurchase();
                    if (purchaseConfirmed) {
                        pendingReward = 0;
                        for (int n = 0; n < party.size(); n++) {
                            Actor member = (Actor) party.elementAt(n);
                            // Revival clears isDead and column and refills HP and MP for every
                            // member, then resumes the battle through state 6.
                            member.isDead = false;
                            member.health = member.maxHealth;
                            member.mana = member.maxMana;
                            member.column = 0;
                        }
                        itemCounts[121] += 5;
                        applyPurchase();
                        animTimer = 0;
                        state = STATE_BATTLE;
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
                        hudImages = null;
                        System.gc();
                        selectedHero = 0;
                        state = STATE_RUNNING;
                        break;
                    case -6:
                        {
                            int maxedCount = 0;
                            confirmPurchase();
                            if (purchaseConfirmed) {
                                for (int n = 0; n < party.size(); n++) {
                                    Actor member = (Actor) party.elementAt(n);
                                    if (member.level < 99) {
                                        for (int times = 0; times < 2; times++) {
                                            // Each pass sets experience to nextLevelExp and
                                            // calls checkLevelUp, and the milestone switch runs
                                            // after every pass rather
                                            // than once at the end. That way a milestone level
                                            // reached by the first pass still teaches its skill.
                                            // For example, a kind 1 actor at level 14 learns
                                            // skill 23 on the first pass when level reads 15.
                                            member.experience = member.nextLevelExp;
                                            member.checkLevelUp();
                                            // 到达特定等级时按分支学会技能
                                            switch (member.level) {
                                                case 15:
                                                    if (member.kind == 1) {
                                                        member.addSkill(23);
                                                    }
                                                    if (member.kind == 2) {
                                                        member.addSkill(17);
                                                    }
                                                    break;
                                                case 18:
                                                    if (member.kind == 0) {
                                                        member.addSkill(3);
                                                    }
                                                    break;
                                                case 20:
                                                    if (member.kind == 0) {
                                                        member.addSkill(2);
                                                    }
                                                    if (member.kind == 1) {
                                                        member.addSkill(28);
                                                    }
                                                    break;
                                                case 25:
                                                    if (member.kind == 1) {
                                                        member.addSkill(25);
                                                    }
                                                    if (member.kind == 2) {
                                                        member.addSkill(19);
                                                    }
                                                    break;
                                                case 28:
                                                    if (member.kind == 0) {
                                                        member.addSkill(6);
                                                        member.addSkill(7);
                                                    }
                                                    break;
                                                case 30:
                                                    if (member.kind == 0) {
                                                        member.addSkill(5);
                                                    }
                                                    break;
                                                case 35:
                                                    if (member.kind == 1) {
                                                        member.addSkill(24);
                                                    }
                                                    if (member.kind == 2) {
                                                        member.addSkill(18);
                                                    }
                                                    break;
                                                case 38:
                                                    if (member.kind == 0) {
                                                        member.addSkill(10);
                                                    }
                                                    break;
                                                case 40:
                                                    if (member.kind == 0) {
                                                        member.addSkill(9);
                                                    }
                                                    break;
                                                case 45:
                                                    if (member.kind == 1) {
                                                        member.addSkill(26);
                                                    }
                                                    if (member.kind == 2) {
                                                        member.addSkill(20);
                                                    }
                                                    break;
                                                case 48:
                                                    if (member.kind == 0) {
                                                        member.addSkill(13);
                                                    }
                                                    break;
                                                case 50:
                                                    if (member.kind == 0) {
                                                        member.addSkill(12);
                                                    }
                                                    break;
                                                case 55:
                                                    if (member.kind == 1) {
                                                        member.addSkill(27);
                                                    }
                                                    if (member.kind == 2) {
                                                        member.addSkill(21);
                                                    }
                                                    break;
                                                case 60:
                                                    if (member.kind == 0) {
                                                        member.addSkill(15);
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
                                            hudImages = null;
                                            System.gc();
                                            selectedHero = 0;
                                            state = STATE_RUNNING;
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

	/**
	 * Each release resets the hero's walk frame and then resets one flag. Keys not
	 * listed are ignored.
	 */
	protected void keyReleased(int keyCode) 
	{			
				
		// Each negative game-key code is paired with a keypad digit (50, 52, 54, 56 are KEY_NUM2,
		// 4, 6, 8), so either key releases the same flag.
		switch (keyCode) 
		{
			case -4:
			case 54:
								
			
				resetHeroFrame();				
			
				moveRight = false;

				break;
				
			case -3:
			case 52:
								
				resetHeroFrame();				
			
				moveLeft = false;

				break;
				
			case -2:
			case 56:
				
				resetHeroFrame();							

				moveDown = false;

				break;
				
			case -1:
			case 50:
								
				resetHeroFrame();				
			
				moveUp = false;
				
				break;
		}
		
		
	}

	
	/**
	 * Fills damage[] for the current action. The attacker is party member battleActorIndex when
	 * playerTurn is set, otherwise enemies[battleActorIndex]. targetAlly picks the attacker's own side as
	 * targets, and those targets get no defense subtracted. allTargets fills one slot per target;
	 * otherwise only damage[0] is written.
	 */
	private void calculateDamage() 
	{

		// The acting party member; on an enemy's turn battleActorIndex is an enemy slot.
		Actor activeHero = this.playerTurn ? (Actor) this.party.elementAt( this.battleActorIndex ) : null;

		// targets under certain status effects take no damage
		if ( this.playerTurn ) 
		{
		
			// ALL TARGETS
			if ( this.allTargets ) 
			{
			
				// Own-side targets: dead members get 0 and defense is ignored.
				if ( this.targetAlly ) 
				{

					for ( int i = 0; i < this.party.size(); ++i ) 
					{

						if ( !((Actor) this.party.elementAt( i )).isDead ) 
						{

							// Either status, while it still has turns left, zeroes this target's
							// amount.
							if ( ((Actor) this.party.elementAt( i )).effectSlots[ 5 ] == 11 && 
								 ((Actor) this.party.elementAt( i )).effectTimers[ 5 ] != 0 ) 
							{									
									
								this.damage[ i ] = 0;
									
							} else 
							if ( ((Actor) this.party.elementAt( i )).effectSlots[ 1 ] == 4 && 
								 ((Actor) this.party.elementAt( i )).effectTimers[ 1 ] != 0 ) 
							{
										
								this.damage[ i ] = 0;
										
							} else 
							{
							
								this.damage[ i ] = ( activeHero.spellPower * ( GameCanvas.getSkillValue( this.selectedSkill, 3 ) ) / 100 );

								// This guard also keeps the modulo divisor below nonzero.
								// Math.abs(nextInt() % n) yields 0..n-1.
								if ( this.damage[ i ] > 0 ) 
								{

									// Variance: below 10 it adds up to damage-1 (5 gives 5..9);
									// from 10 up it adds up to damage/10-1 (50 gives 50..54).
									if  (this.damage[ i ] < 10 ) 
									{

										this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % ( this.damage[ i ] ) );										

									} else 
									{
		
										this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % 
																	( this.damage[ i ] / 10 ) );
									}			

									// Scaling comes after the variance and before the critical
									// roll, so a critical doubles the already scaled value.
									this.damage[ i ] = ( this.damage[ i ] * activeHero.spellBoost / 100);			
							
									if ( rollChance( activeHero.spellCritChance ) ) 
									{
									
										this.damage[ i ] = ( this.damage[ i ] * 2 );
									}
								}								
							}

						} else 
						{
				
							this.damage[ i ] = 0;
						}
					}

				} else 
				{

					for ( int i = 0; i < this.enemies.length; ++i ) 
					{
						
						if ( this.enemies[ i ].effectSlots[ 5 ] == 11 && 
							 this.enemies[ i ].effectTimers[ 5 ] != 0 ) 
						{									
									
							this.damage[ i ] = 0;
									
						} else 
						{
							
							// For example, spellPower 40 and item value 150 give 60; spellDefense 20 at
							// spellDefenseBoost 50 removes 10, leaving 50. Variance can make that 52, spellBoost 120
							// makes it 62, and a critical makes it 124.
							this.damage[ i ] = ( activeHero.spellPower * ( GameCanvas.getSkillValue( this.selectedSkill, 3 ) ) / 100 ) - 
											   ( ( this.enemies[ i ].spellDefense * this.enemies[ i ].spellDefenseBoost ) / 100 );	
	
							// Only negative results become 1. A result of exactly 0 stays 0 and
							// skips the variance, rate and critical steps.
							if ( this.damage[ i ] < 0 ) 
							{
								
								this.damage[ i ] = 1;
							}
							
							if ( this.damage[ i ] > 0 ) 
							{
								
								if  (this.damage[ i ] < 10 ) 
								{

									this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % ( this.damage[ i ] ) );										

								} else 
								{
		
									this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % 
																( this.damage[ i ] / 10 ) );
								}			

								this.damage[ i ] = ( this.damage[ i ] * activeHero.spellBoost / 100 );												
							
								if ( rollChance( activeHero.spellCritChance )) 
								{
									
									this.damage[ i ] = this.damage[ i ] * 2;
								}																
							}
						}
					}
				}
			
			// SINGLE TARGET
			} else 
			{

				if ( this.targetAlly ) 
				{

					// ALIVE
					if ( !((Actor)this.party.elementAt( this.targetIndex )).isDead ) 
					{

						if ( ((Actor) this.party.elementAt( this.targetIndex )).effectSlots[ 5 ] == 11 && 
							 ((Actor) this.party.elementAt( this.targetIndex )).effectTimers[ 5 ] != 0 ) 
						{									
									
							this.damage[ 0 ] = 0;
									
						} else 
						if ( ((Actor) this.party.elementAt( this.targetIndex )).effectSlots[ 1 ] == 4 && 
							 ((Actor) this.party.elementAt( this.targetIndex )).effectTimers[ 1 ] != 0 ) 
						{
										
							this.damage[ 0 ] = 0;
										
						} else 
						{

							this.damage[ 0 ] = ( activeHero.spellPower * ( GameCanvas.getSkillValue( this.selectedSkill, 3 ) ) / 100 );			

							// amount taken from the target's max HP
							if ( GameCanvas.getSkillValue( this.selectedSkill, 1 ) == 2 ) 
							{
							
								// This replaces the spellPower-based value entirely. For example, maxHealth
								// 250 gives 25, which still gets variance, rate and critical.
								this.damage[ 0 ] = 
									( ((Actor) this.party.elementAt( this.targetIndex )).maxHealth / 10 );
							}
							
							if ( this.damage[ 0 ] > 0 ) 
							{
							
								if  (this.damage[ 0 ] < 10 ) 
								{

									this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % ( this.damage[ 0 ] ) );										

								} else 
								{
		
									this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % 
																( this.damage[ 0 ] / 10 ) );
								}			

								this.damage[ 0 ] = ( this.damage[ 0 ] * activeHero.spellBoost / 100 );												
								
								if ( rollChance( activeHero.spellCritChance ) ) 
								{
								
									this.damage[ 0 ] = ( this.damage[ 0 ] * 2 );
								}																								
							}			
						}

					} else 
					// DEAD
					{

						// REVIVAL MAGIC
						if ( this.revive ) 
						{
						
							// A revive amount is a flat tenth of maxHealth with no variance,
							// spellBoost or critical.
							this.damage[ 0 ] = ( ((Actor) this.party.elementAt( this.targetIndex )).maxHealth / 10 );

						} else 
						{
							
							this.damage[ 0 ] = 0;
						}
					}

				} else 
				{

					if ( this.enemies[ this.targetIndex ].effectSlots[ 5 ] == 11 && 
						 this.enemies[ this.targetIndex ].effectTimers[ 5 ] != 0 ) 
					{									
									
						this.damage[ 0 ] = 0;

					} else 
					{
						
						this.damage[ 0 ] = ( activeHero.spellPower * ( GameCanvas.getSkillValue( this.selectedSkill, 3 ) ) / 100 ) - 
										   ( ( this.enemies[ this.targetIndex ].spellDefense * this.enemies[ this.targetIndex ].spellDefenseBoost ) / 100 );	

						if ( this.damage[ 0 ] < 0 ) 
						{
							
							this.damage[ 0 ] = 1;
						}
							
						if ( this.damage[ 0 ] > 0 ) 
						{
							
							if  (this.damage[ 0 ] < 10 ) 
							{

								this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % ( this.damage[ 0 ] ) );										

							} else 
							{
		
								this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % 
															( this.damage[ 0 ] / 10 ) );
							}			

							this.damage[ 0 ] = ( this.damage[ 0 ] * activeHero.spellBoost / 100 );												
							
							if ( rollChance( activeHero.spellCritChance ) ) 
							{
								
								this.damage[ 0 ] = ( this.damage[ 0 ] * 2 );
							}																
						}
					}
				}
			}


		} else 	
		{			

			// All Targets
			if ( this.allTargets ) 
			{

				// Same structure as the party branch above, but spellPower, spellBoost and
				// luck all come from enemies[battleActorIndex].
				if ( this.targetAlly ) 
				{

					for ( int i = 0; i < this.enemies.length; ++i ) 
					{									

						if ( !this.enemies[ i ].isDead ) 
						{

							if ( this.enemies[ i ].effectSlots[ 5 ] == 11 && 
								 this.enemies[ i ].effectTimers[ 5 ] != 0 ) 
							{									
									
								this.damage[ i ] = 0;
	
							} else
							if ( this.enemies[ i ].effectSlots[ 1 ] == 4 && 
								 this.enemies[ i ].effectTimers[ 1 ] != 0 ) 
							{
										
								this.damage[ i ] = 0;
																		
							} else 
							{
										
								this.damage[ i ] = ( ( ( this.enemies[ this.battleActorIndex ].spellPower ) * ( GameCanvas.getSkillValue( this.selectedSkill, 3 ) ) ) / 100 );
				
								if ( this.damage[ i ] > 0 ) 
								{
				
									if  (this.damage[ i ] < 10 ) 
									{
			
										this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % ( this.damage[ i ] ) );										
				
									} else 
									{
			
										this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % 
																	( this.damage[ i ] / 10 ) );
									}
				
									this.damage[ i ] = ( this.damage[ i ] * this.enemies[ this.battleActorIndex ].spellBoost / 100 );							
	
									if ( rollChance( this.enemies[ this.battleActorIndex ].luck ) ) 
									{
										
										this.damage[ i ] = this.damage[ i ] * 2;
									}								
								}
							}

						} else 
						// DEAD
						{

							this.damage[ i ] = 0;
						}
					}

				} else 
				{


					for ( int i = 0; i < this.party.size(); ++i ) 
					{									

						if ( ((Actor) this.party.elementAt( i )).effectSlots[ 5 ] == 11 && 
							 ((Actor) this.party.elementAt( i )).effectTimers[ 5 ] != 0 ) 
						{									
									
							this.damage[ i ] = 0;
	
						} else 
						{
						
							this.damage[ i ] = ( ( ( this.enemies[ this.battleActorIndex ].spellPower ) * ( GameCanvas.getSkillValue( this.selectedSkill, 3 ) ) ) / 100 ) - 
										   ( ( ( ((Actor) this.party.elementAt( i )).spellDefense * ((Actor) this.party.elementAt( i )).spellDefenseBoost ) / 100 ) );	
			
							if ( this.damage[ i ] < 0 ) 
							{
								
								this.damage[ i ] = 1;
							}
								
							if ( this.damage[ i ] > 0 ) 
							{
								
								if  (this.damage[ i ] < 10 ) 
								{
			
									this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % ( this.damage[ i ] ) );										
			
								} else 
								{
			
									this.damage[ i ] = this.damage[ i ] + Math.abs( random.nextInt() % 
																( this.damage[ i ] / 10 ) );
								}
			
								this.damage[ i ] = ( this.damage[ i ] * this.enemies[ this.battleActorIndex ].spellBoost / 100 );							
	
								if ( rollChance( this.enemies[ this.battleActorIndex ].luck ) ) 
								{
									
									this.damage[ i ] = this.damage[ i ] * 2;
								}								
							}
						}
					}
				}

			} else 
				// Single Target
			{

				if ( this.targetAlly ) 
				{

					// ALIVE
					if ( !this.enemies[ this.targetIndex ].isDead ) 
					{

						if ( this.enemies[ this.targetIndex ].effectSlots[ 5 ] == 11 && 
							 this.enemies[ this.targetIndex ].effectTimers[ 5 ] != 0 ) 
						{									
								
							this.damage[ 0 ] = 0;

						} else
						if ( this.enemies[ this.targetIndex ].effectSlots[ 1 ] == 4 && 
							 this.enemies[ this.targetIndex ].effectTimers[ 1 ] != 0 ) 
						{
									
							this.damage[ 0 ] = 0;
																	
						} else 
						{
									
							this.damage[ 0 ] = ( ( ( this.enemies[ this.battleActorIndex ].spellPower ) * ( GameCanvas.getSkillValue( this.selectedSkill, 3 ) ) ) / 100 );		
								
							if ( this.damage[ 0 ] > 0 ) 
							{
			
								if  (this.damage[ 0 ] < 10 ) 
								{
		
									this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % ( this.damage[ 0 ] ) );										
			
								} else 
								{
		
									this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % 
																( this.damage[ 0 ] / 10 ) );
								}
			
								this.damage[ 0 ] = ( this.damage[ 0 ] * this.enemies[ this.battleActorIndex ].spellBoost / 100 );							
	
								if ( rollChance( this.enemies[ this.battleActorIndex ].luck ) ) 
								{
									
									this.damage[ 0 ] = this.damage[ 0 ] * 2;
								}																	
							}
						}

					} else 
					// DEAD
					{

						// REVIVE ENABLED
						if ( this.revive ) 
						{
						
							// As with party revives, this flat tenth skips every later step.
							this.damage[ 0 ] = ( this.enemies[ this.targetIndex ].maxHealth / 10 );

						} else 
						{
							
							this.damage[ 0 ] = 0;
						}
					}

				} else 
				{
	
					if ( ((Actor) this.party.elementAt( this.targetIndex )).effectSlots[ 5 ] == 11 && 
						 ((Actor) this.party.elementAt( this.targetIndex )).effectTimers[ 5 ] != 0 ) 
					{									
							
						this.damage[ 0 ] = 0;

					} else 
					{
						
						this.damage[ 0 ] = ( ( ( this.enemies[ this.battleActorIndex ].spellPower ) * ( GameCanvas.getSkillValue( this.selectedSkill, 3 ) ) ) / 100 ) - 
										   ( ( ( ((Actor) this.party.elementAt( this.targetIndex )).spellDefense * ((Actor) this.party.elementAt( this.targetIndex )).spellDefenseBoost ) / 100 ) );	
			
						if ( this.damage[ 0 ] < 0 ) 
						{
							
							this.damage[ 0 ] = 1;
						}
							
						if ( this.damage[ 0 ] > 0 ) 
						{
							if  (this.damage[ 0 ] < 10 ) 
							{
			
								this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % ( this.damage[ 0 ] ) );										
			
							} else 
							{
			
								this.damage[ 0 ] = this.damage[ 0 ] + Math.abs( random.nextInt() % 
															( this.damage[ 0 ] / 10 ) );
							}
			
							this.damage[ 0 ] = ( this.damage[ 0 ] * this.enemies[ this.battleActorIndex ].spellBoost / 100 );							
	
							if ( rollChance( this.enemies[ this.battleActorIndex ].luck ) ) 
							{
								
								this.damage[ 0 ] = this.damage[ 0 ] * 2;
							}																
						}
					}
				}
			}
		}
	}

	
	


	/**
	 * Picks a single-frame animation for selectedSkill. animTick gets one slot to match the one
	 * frame.
	 */
	private void loadMagicImages() 
	{
		
		// A selectedSkill with no case leaves animFrames and animTick as the previous effect left
		// them.
		switch ( this.selectedSkill ) 
		{

			case 0:

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/0.png" );																	
				
				break;

			// Several effect types share one image file. The case labels list which types reuse
			// which file.
			case 2: 	
			case 1: 	
				
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/1.png" );																	
				
				break;

			case 3: 					
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/3.png" );																						
				
				break;

			case 5: 
			case 4: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/4.png" );			
								
				break;				


			case 6: 
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/6.png" );			

				break;				
				
			case 7: 
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/7.png" );	
				
				break;				
				
			case 9: 
			case 8: 
				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/8.png" );			

				break;

			case 10: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/10.png" );			

				break;


			case 12: 
			case 11: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/11.png" );			

				break;


			case 13: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/13.png" );			

				break;


			case 15: 
			case 14: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/14.png" );			

				break;

				
			case 19: 
			case 16: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/16.png" );			

				break;

				
			case 20: 
			case 17: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/17.png" );			

				break;

				
			case 21: 
			case 18: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/18.png" );			

				break;

				
			case 25: 
			case 22: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/22.png" );			

				break;

				
			case 26: 
			case 23: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/23.png" );			

				break;

				
			case 27: 
			case 24: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/24.png" );			

				break;

				
			case 28: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/28.png" );			

				break;

			case 29: 

				this.animTick = new int[ 1 ];
		
				this.animFrames = new Image[ 1 ];

				this.animFrames[ 0 ] = GameCanvas.loadImage( "/magic/29.png" );

				break;
				
		}				
	}



	/**
	 * Resets the walk frame of actors[0], the hero.
	 */
	public void resetHeroFrame() 
	{
		
		if ( this.actors.size() > 0 ) 
		{
			
			( ( Actor )this.actors.elementAt( 0 ) ).frame = 0;		
		}
	}

	


	/**
	 * An empty party returns false because the loop never runs.
	 */
	public boolean isPartyDefeated() 
	{
		
		int count = 0;
				
		for ( int j = 0; j < this.party.size(); ++j ) 
		{
			
			if ( ((Actor) this.party.elementAt( j )).isDead ) 
			{
				
				++count;
			}
			
			// The check sits inside the loop, so it returns as soon as the last dead member is
			// counted.
			if ( count == this.party.size() ) 
			{
				
				return true;
			}
		}
		
		return false;
	}

	


	/**
	 * Unlike isPartyDefeated, an empty enemies array returns true, since 0 equals 0.
	 */
	public boolean isEnemiesDefeated() 
	{
		
		int count = 0;

		for ( int j = 0; j < this.enemies.length; ++j ) 
		{
			
			if ( this.enemies[ j ].isDead ) 
			{
				
				++count;
			}
		}
		
		if ( count == this.enemies.length ) 
		{
			
			return true;
		}
		
		return false;
	}	

	
	
	/**
	 * Builds 20 particles with seven fields each: x, y, dx, dy, animation frame, delay, and a
	 * variant of 0 or 1. Field 4 starts at 0 from the new array.
	 */
	public void initParticles() 
	{
		
		this.particles = new int[ 20 ][ 7 ];
		
		for ( int i = 0; i < this.particles.length; ++i ) 
		{
			
				// The start is 21 px past the right edge of a 240-wide screen and 18 px above the
				// top, so particles enter from off screen.
				this.particles [ i ][ 0 ] = 240 + 21; // x
				this.particles [ i ][ 1 ] = -18;  		
				// Math.abs of a remainder by 8 gives speeds 0..7 px per update. The delay is 0..9
				// updates and the variant is 0 or 1.
				this.particles [ i ][ 2 ] = Math.abs( random.nextInt() % 8 ); // dx
				this.particles [ i ][ 3 ] = Math.abs( random.nextInt() % 8 ); // dy				    
				this.particles [ i ][ 5 ] = Math.abs( random.nextInt() % 10 ); // delay
				this.particles [ i ][ 6 ] = Math.abs( random.nextInt() % 2 );
		}		
	}

	
	
		
	/**
	 * Each particle waits out its delay, then steps its frame and moves left by dx and down by dy
	 * every update.
	 */
	public void updateParticles() 
	{
		
		for ( int i = 0; i < this.particles.length; ++i ) 
		{
			
				if ( this.particles[ i ][ 5 ] > 0 ) 
				{
					
					this.particles[ i ][ 5 ]--;

				} else 
				{
			
					// The frame cycles 0..5.
					this.particles[ i ][ 4 ]++; // anim
					
					if ( this.particles[ i ][ 4 ] > 5 ) 
					{
						
						this.particles[ i ][ 4 ] = 0;
					}

					this.particles[ i ][ 0 ] -= this.particles[ i ][ 2 ]; 
					this.particles[ i ][ 1 ] += this.particles[ i ][ 3 ];
					
					// Leaving through the left edge (x < -21) or the bottom (y > 320) respawns the
					// particle at the start point with fresh speeds, delay and variant. Its
					// animation frame is kept.
					if ( this.particles [ i ][ 0 ] < -21 || this.particles [ i ][ 1 ] > 320 ) 
					{
										
						this.particles [ i ][ 0 ] = 240 + 21;
						this.particles [ i ][ 1 ] = -18;
				
												    
						this.particles [ i ][ 2 ] = Math.abs( random.nextInt() % 8 ); // dx
						this.particles [ i ][ 3 ] = Math.abs( random.nextInt() % 8 ); // dy
						this.particles [ i ][ 5 ] = Math.abs( random.nextInt() % 10 ); // delay
						this.particles [ i ][ 6 ] = Math.abs( random.nextInt() % 2 );
					}
				}
		}				
	}

    /**
     * One frame of game logic: queued script lines run first, then the current state is advanced.
     */
    public void tick() {
        // queued script lines run only in the map and save states
        if (messages.size() > 0) {
            switch (state) {
                case STATE_RUNNING:
                case 1:
                case 8:
                    // When all lines have run, the queue is cleared and state forced to 0, even
                    // from 1 or 8.
                    if (messageIndex < messages.size()) {
                        runNextScriptLine();
                        break;
                    }
                    logoImage = null;
                    restoringGame = false;
                    messages.removeAllElements();
                    state = STATE_RUNNING;
                    messageIndex = 0;
                    break;
                default:
                    break;
            }
        }
        switch (state) {
            case STATE_RUNNING:
                // Map movement and monsters are frozen while script lines are pending.
                if (messages.size() == 0) {
                    updateMovement();
                    updateWanderers();
                }
                break;
            case 4:
                updateWalk();
                break;
            case STATE_BATTLE:
                // enemies whose gauge is full take their turn
                for (int i = 0; i < enemies.length; i++) {
                    // Gauges are clamped to gaugeMax below, so equality means full. Enemies are
                    // checked before the party, so an enemy wins a tie, and the return after one
                    // action lets only one actor act per tick.
                    if (!enemies[i].isDead && enemyGauge[i] == enemies[i].gaugeMax) {
                        // Eight status slots tick down once per turn. Status 4 is never counted
                        // down here. When a slot reaches 0, its bonus returns to the neutral 100.
                        for (int j = 0; j < 8; j++) {
                            if (enemies[i].effectTimers[j] > 0) {
                                if (enemies[i].effectSlots[j] != 4) {
                                    enemies[i].effectTimers[j]--;
                                }
                                if (enemies[i].effectTimers[j] == 0) {
                                    switch (enemies[i].effectSlots[j]) {
                                        case 5:
                                        case 6:
                                            enemies[i].spellBoost = 100;
                                            break;
                                        case 7:
                                        case 8:
                                            enemies[i].spellDefenseBoost = 100;
                                            break;
                                        case 12:
                                        case 13:
                                            enemies[i].attackBoost = 100;
                                            break;
                                        case 14:
                                        case 15:
                                            enemies[i].defenseBoost = 100;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        enemyGauge[i] = 0;
                        // Gauge was already zeroed, so an actor whose slot 0 holds status 3 with
                        // turns left loses this turn without acting.
                        if (enemies[i].effectSlots[0] != 3 || enemies[i].effectTimers[0] == 0) {
                            specialEffect = false;
                            restoreMp = false;
                            usingItem = false;
                            revive = false;
                            usingSkill = false;
                            targetAlly = false;
                            allTargets = false;
                            playerTurn = false;
                            battleActorIndex = i;
                            // About half of the turns cast magic when the enemy has any. tierDivisor
                            // holds the skill id plus 1, 0 meaning none.
                            if (Math.abs(random.nextInt() % 100) < 50 && enemies[i].tierDivisor != 0) {
                                usingSkill = true;
                                selectedSkill = enemies[i].tierDivisor - 1;
                                // Nonzero attribute 1 picks targets from the enemies array;
                                // nonzero attribute 4 hits every target instead of one.
                                if (getSkillValue(selectedSkill, 1) != 0) {
                                    targetAlly = true;
                                    if (getSkillValue(selectedSkill, 4) == 0) {
                                        // Needs at least one living member in the chosen list,
                                        // since the loop redraws until it hits one.
                                        do {
                                            targetIndex = Math.abs(random.nextInt()) % enemies.length;
                                        } while (enemies[targetIndex].isDead);
                                    } else {
                                        allTargets = true;
                                    }
                                } else if (getSkillValue(selectedSkill, 4) == 0) {
                                    do {
                                        targetIndex = Math.abs(random.nextInt()) % party.size();
                                    } while (((Actor) party.elementAt(targetIndex)).isDead);
                                } else {
                                    allTargets = true;
                                }
                                calculateDamage();
                                loadMagicImages();
                                state = 19;
                            } else {
                                do {
                                    targetIndex = Math.abs(random.nextInt()) % party.size();
                                } while (((Actor) party.elementAt(targetIndex)).isDead);
                                Actor target = (Actor) party.elementAt(targetIndex);
                                // A target whose slot 5 holds status 10 with turns left takes no
                                // physical damage.
                                if (target.effectSlots[5] == 10 && target.effectTimers[5] != 0) {
                                    damage[0] = 0;
                                } else {
                                    // Status 9 in the attacker's slot 4 cuts its hit chance from
                                    // 80% to 50%.
                                    if (enemies[battleActorIndex].effectSlots[4] == 9 && enemies[battleActorIndex].effectTimers[4] != 0) {
                                        if (rollChance(50)) {
                                            // The enemy's attack is reduced by the target's
                                            // defense scaled by defenseBoost percent,
                                            // then raised 10%. Example: attack 50, defense 20,
                                            // defenseBoost 100 gives (50 - 20) * 110 / 100 = 33.
                                            damage[0] = (enemies[battleActorIndex].attack - target.defense * target.defenseBoost / 100) * 110 / 100;
                                        } else {
                                            damage[0] = 0;
                                        }
                                    } else if (rollChance(80)) {
                                        damage[0] = (enemies[battleActorIndex].attack - target.defense * target.defenseBoost / 100) * 110 / 100;
                                    } else {
                                        damage[0] = 0;
                                    }
                                    // Any hit does at least 1; only a miss or an exact zero leaves
                                    // 0.
                                    if (damage[0] < 0) {
                                        damage[0] = 1;
                                    }
                                    if (damage[0] > 0) {
                                        // Adds a random bonus below a tenth of the damage: 33
                                        // gains 0 to 2 (33 / 10 = 3). At 10 or less it adds 0 to
                                        // damage - 1, so 5 becomes 5 to 9. The damage > 0 test
                                        // keeps the divisor nonzero.
                                        if (damage[0] > 10) {
                                            damage[0] = damage[0] + Math.abs(random.nextInt() % (damage[0] / 10));
                                        } else {
                                            damage[0] = damage[0] + Math.abs(random.nextInt() % damage[0]);
                                        }
                                        // attackBoost is a percentage, so 100 leaves damage
                                        // unchanged, and a critical roll doubles the result.
                                        damage[0] = damage[0] * enemies[battleActorIndex].attackBoost / 100;
                                        if (rollChance(enemies[battleActorIndex].luck)) {
                                            damage[0] = damage[0] * 2;
                                        }
                                    }
                                }
                                state = 19;
                            }
                            return;
                        }
                    }
                }
                // party members whose gauge is full open the command menu
                for (int i = 0; i < party.size(); i++) {
                    Actor actor = (Actor) party.elementAt(i);
                    if (!actor.isDead && partyGauge[i] == actor.gaugeMax) {
                        for (int j = 0; j < 8; j++) {
                            if (actor.effectTimers[j] > 0) {
                                if (actor.effectSlots[j] != 4) {
                                    actor.effectTimers[j]--;
                                }
                                if (actor.effectTimers[j] == 0) {
                                    switch (actor.effectSlots[j]) {
                                        case 5:
                                        case 6:
                                            actor.spellBoost = 100;
                                            break;
                                        case 7:
                                        case 8:
                                            actor.spellDefenseBoost = 100;
                                            break;
                                        case 12:
                                        case 13:
                                            actor.attackBoost = 100;
                                            break;
                                        case 14:
                                        case 15:
                                            actor.defenseBoost = 100;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        specialEffect = false;
                        usingItem = false;
                        restoreMp = false;
                        usingSkill = false;
                        allTargets = false;
                        playerTurn = true;
                        partyGauge[i] = 0;
                        battleActorIndex = i;
                        targetAlly = false;
                        revive = false;
                        ((Actor) party.elementAt(battleActorIndex)).isDefending = false;
                        // As with enemies, status 3 in slot 0 skips the menu but still uses up the
                        // zeroed gauge, and the loop moves on to the next member.
                        if (actor.effectSlots[0] != 3 || actor.effectTimers[0] == 0) {
                            String[] commands = {"攻击", "防御", "技能", "物品", "逃跑"};
                            actionMenu = new MenuPanel(commands.length, commands, 172, 80, 58);
                            state = 20;
                            return;
                        }
                    }
                }
                // fill the turn gauges, slowed or hastened by status effects
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].isDead) {
                        if (enemies[i].effectSlots[0] == 2 && enemies[i].effectTimers[0] > 0) {
                            enemyGauge[i] += enemies[i].agility - 2;
                        } else if (enemies[i].effectSlots[0] == 1 && enemies[i].effectTimers[0] > 0) {
                            enemyGauge[i] += enemies[i].agility + 2;
                        } else {
                            enemyGauge[i] += enemies[i].agility;
                        }
                        // Clamping is what makes the equality test above work.
                        if (enemyGauge[i] > enemies[i].gaugeMax) {
                            enemyGauge[i] = enemies[i].gaugeMax;
                        }
                    } else {
                        enemyGauge[i] = 0;
                    }
                }
                for (int i = 0; i < party.size(); i++) {
                    Actor actor = (Actor) party.elementAt(i);
                    if (!actor.isDead) {
                        if (actor.effectSlots[0] == 2 && actor.effectTimers[0] > 0) {
                            partyGauge[i] += actor.agility - 2;
                        } else if (actor.effectSlots[0] == 1 && actor.effectTimers[0] > 0) {
                            partyGauge[i] += actor.agility + 2;
                        } else {
                            partyGauge[i] += actor.agility;
                        }
                        if (partyGauge[i] > actor.gaugeMax) {
                            partyGauge[i] = actor.gaugeMax;
                        }
                    } else {
                        partyGauge[i] = 0;
                    }
                }
                break;
            case 7:
                updateScroll();
                break;
            case 8:
                loadGame();
                addQuestPlaceholder();
                break;
            case 9:
            case 10:
            case 51:
                updateParticles();
                break;
            case 19:
                // enemy attack animation
                if (enemies[battleActorIndex].framesPerRow > 1) {
                    enemies[battleActorIndex].sprite.setFrame(animTimer >> 1);
                    animTimer++;
                    if (animTimer > ((enemies[battleActorIndex].framesPerRow - 1) << 1) - 1) {
                        enemies[battleActorIndex].sprite.setFrame(0);
                        animTimer = 0;
                        playerTurn = false;
                        if (usingSkill) {
                            state = 40;
                            break;
                        }
                        state = 24;
                    }
                    break;
                }
                animTimer++;
                if (animTimer > 5) {
                    animTimer = 0;
                    playerTurn = false;
                    if (usingSkill) {
                        state = 40;
                        break;
                    }
                    state = 24;
                }
                break;
            case 23:
                // party member attack animation
                animTimer++;
                if (animTimer < 8) {
                    ((Actor) party.elementAt(battleActorIndex)).column = animTimer / 2 + 1;
                    break;
                }
                animTimer = 0;
                ((Actor) party.elementAt(battleActorIndex)).column = 0;
                if (usingSkill) {
                    state = 28;
                    break;
                }
                state = 24;
                break;
            case 25:
                // battle won: hand out experience, money, new skills and drops
                if (!rewardsGiven) {
                    // Drop table: indexes 0 to 4 are drawn at 20%, 5 to 9 at 5%, and 10 to 26 at
                    // 1%.
                    int[] itemIds = {122, 126, 130, 134, 149, 123, 127, 131, 135, 150, 124, 128, 132, 136, 151, 125, 129,
                            133, 137, 138, 139, 140, 141, 142, 143, 144, 145};
                    int totalExp = 0;
                    int totalGold = 0;
                    boolean midBoss = false;
                    for (int i = 0; i < enemies.length; i++) {
                        totalExp += enemies[i].expReward;
                        totalGold += enemies[i].goldReward;
                        // Any enemy of kind 55 enables the extra 20% drop of item 6 below.
                        if (enemies[i].kind == 55) {
                            midBoss = true;
                        }
                    }
                    gold += totalGold;
                    messages.addElement("得到：" + (totalExp * expMultiplier) + "经验");
                    messages.addElement("得到：" + totalGold + "文");
                    for (int i = 0; i < party.size(); i++) {
                        Actor actor = (Actor) party.elementAt(i);
                        // Every member gets the full multiplied experience, dead ones included;
                        // gold is added once and not multiplied.
                        actor.experience += totalExp * expMultiplier;
                        if (actor.checkLevelUp()) {
                            messages.addElement(actor.name + "升级至:" + actor.level + "级");
                            // Skills are learned only when the reported level equals one of these
                            // cases, chosen by kind.
                            switch (actor.level) {
                                case 15:
                                    if (actor.kind == 1) {
                                        actor.addSkill(23);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[23]);
                                    }
                                    if (actor.kind == 2) {
                                        actor.addSkill(17);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[17]);
                                    }
                                    break;
                                case 18:
                                    if (actor.kind == 0) {
                                        actor.addSkill(3);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[3]);
                                    }
                                    break;
                                case 20:
                                    if (actor.kind == 0) {
                                        actor.addSkill(2);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[2]);
                                    }
                                    if (actor.kind == 1) {
                                        actor.addSkill(28);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[28]);
                                    }
                                    break;
                                case 25:
                                    if (actor.kind == 1) {
                                        actor.addSkill(25);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[25]);
                                    }
                                    if (actor.kind == 2) {
                                        actor.addSkill(19);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[19]);
                                    }
                                    break;
                                case 28:
                                    if (actor.kind == 0) {
                                        actor.addSkill(6);
                                        actor.addSkill(7);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[6]);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[7]);
                                    }
                                    break;
                                case 30:
                                    if (actor.kind == 0) {
                                        actor.addSkill(5);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[5]);
                                    }
                                    break;
                                case 35:
                                    if (actor.kind == 1) {
                                        actor.addSkill(24);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[24]);
                                    }
                                    if (actor.kind == 2) {
                                        actor.addSkill(18);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[18]);
                                    }
                                    break;
                                case 38:
                                    if (actor.kind == 0) {
                                        actor.addSkill(10);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[10]);
                                    }
                                    break;
                                case 40:
                                    if (actor.kind == 0) {
                                        actor.addSkill(9);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[9]);
                                    }
                                    break;
                                case 45:
                                    if (actor.kind == 1) {
                                        actor.addSkill(26);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[26]);
                                    }
                                    if (actor.kind == 2) {
                                        actor.addSkill(20);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[20]);
                                    }
                                    break;
                                case 48:
                                    if (actor.kind == 0) {
                                        actor.addSkill(13);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[13]);
                                    }
                                    break;
                                case 50:
                                    if (actor.kind == 0) {
                                        actor.addSkill(12);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[12]);
                                    }
                                    break;
                                case 55:
                                    if (actor.kind == 1) {
                                        actor.addSkill(27);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[27]);
                                    }
                                    if (actor.kind == 2) {
                                        actor.addSkill(21);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[21]);
                                    }
                                    break;
                                case 60:
                                    if (actor.kind == 0) {
                                        actor.addSkill(15);
                                        messages.addElement(actor.name + "掌握了：" + skillNames[15]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Each drop roll is independent, so one battle can yield several items.
                    if (rollChance(1)) {
                        int dropIndex = Math.abs(random.nextInt() % 17) + 10;
                        itemCounts[itemIds[dropIndex]]++;
                        messages.addElement("得到：" + itemNames[itemIds[dropIndex]] + "一个");
                    }
                    if (rollChance(5)) {
                        int dropIndex = Math.abs(random.nextInt() % 5) + 5;
                        itemCounts[itemIds[dropIndex]]++;
                        messages.addElement("得到：" + itemNames[itemIds[dropIndex]] + "一个");
                    }
                    if (rollChance(20)) {
                        int dropIndex = Math.abs(random.nextInt() % 5);
                        itemCounts[itemIds[dropIndex]]++;
                        messages.addElement("得到：" + itemNames[itemIds[dropIndex]] + "一个");
                    }
                    if (rollChance(20)) {
                        itemCounts[121]++;
                        messages.addElement("得到：" + itemNames[121] + "一个");
                    }
                    int[] items2 = {114, 115, 116, 117, 118, 119, 120};
                    if (rollChance(5)) {
                        int dropIndex = Math.abs(random.nextInt() % 7);
                        itemCounts[items2[dropIndex]]++;
                        messages.addElement("得到：" + itemNames[items2[dropIndex]] + "一个");
                    }
                    if (midBoss && rollChance(20)) {
                        itemCounts[6]++;
                        messages.addElement("得到：传音石一个");
                    }
                    rewardsGiven = true;
                    break;
                }
                // show the reward messages one per tick
                if (rewardMessageIndex < messages.size()) {
                    showPrompt((String) messages.elementAt(rewardMessageIndex));
                }
                rewardMessageIndex++;
                if (rewardMessageIndex <= messages.size()) {
                    return;
                }
                rewardMessageIndex = 0;
                // The queue must be emptied before state returns to 0, because in states 0, 1 and
                // 8 every queued string is run as a script line.
                messages.removeAllElements();
                // Cleared so the next victory grants rewards again.
                rewardsGiven = false;
                if (nextScript != null) {
                    loadScript(bytesToString(pakArchive.getEntry(nextScript)));
                }
                endBattle();
                state = STATE_RUNNING;
                break;
            // Each sequence entry is held for 10 ticks, so a 4-entry sequence shows for 40 ticks
            // before input starts.
            case 41:
                effectTimer++;
                if (effectTimer % 10 == 0) {
                    if (effectParam != keySequence.length - 1) {
                        effectParam++;
                        break;
                    }
                    effectParam = 0;
                    effectTimer = 0;
                    state = 42;
                }
                break;
            case 42:
                effectTimer++;
                // time out after 400 ticks unless the sequence was completed
                if (effectParam != keySequence.length && effectTimer >= 400) {
                    retryCount++;
                    // retryCount counts timeouts and missed attempts. The fifth moves to state
                    // 1000000 and resets the count.
                    if (retryCount != 5) {
                        state = returnState;
                        attributes[2] = 1;
                        effectParam = 0;
                        lastHitTick = 0;
                        missed = false;
                        return;
                    }
                    state = 1000000;
                    retryCount = 0;
                }
                // Resolution waits more than 5 ticks after lastHitTick. attributes[2] ends as 1 after
                // a miss or timeout and 0 after a clean completion.
                if (effectParam == keySequence.length && effectTimer - lastHitTick > 5) {
                    if (missed) {
                        retryCount++;
                        if (retryCount == 5) {
                            state = 1000000;
                            retryCount = 0;
                        } else {
                            attributes[2] = 1;
                            state = returnState;
                        }
                    } else {
                        attributes[2] = 0;
                        state = returnState;
                    }
                    missed = false;
                    effectParam = 0;
                    lastHitTick = 0;
                    // Drops the sequence images and asks for their memory back before returning.
                    effectImages = null;
                    System.gc();
                }
                break;
            case 43:
                effectTimer++;
                // Holds for 30 ticks, about 3 seconds, then frees the images and returns.
                if (effectTimer > 30) {
                    effectParam = 0;
                    effectTimer = 0;
                    effectImages = null;
                    System.gc();
                    state = returnState;
                }
                break;
            case 44:
                // Waits for the effect to finish, then 10 more ticks, before releasing it and
                // returning.
                if (pipePuzzle.solved) {
                    lastHitTick++;
                    if (lastHitTick >= 10) {
                        pipePuzzle = null;
                        lastHitTick = 0;
                        attributes[2] = 1;
                        state = returnState;
                    }
                }
                break;
            case 46:
            case 47:
                // Decremented before the test, so waitTicks must be at least 1 on entry to ever
                // reach 0.
                waitTicks--;
                if (waitTicks == 0) {
                    state = returnState;
                }
                break;
            case 48:
                // Fading takes 16 steps. Fading out must start with fadeLevel of at least 1 to end
                // at 0.
                if (overlayFlag) {
                    fadeLevel++;
                    if (fadeLevel >= 16) {
                        state = returnState;
                    }
                    break;
                }
                fadeLevel--;
                if (fadeLevel == 0) {
                    state = returnState;
                }
                break;
            default:
                break;
        }
    }

    public void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            tick();
            repaint();
            // keep each frame at least 100 ms long
            while (System.currentTimeMillis() - frameStart <= 100L) {
                Thread.yield();
            }
        }
    }

    public static int bytesToInt(byte[] bs) {
        // Big-endian. The top byte needs no mask because the shift by 24 drops its sign bits; the
        // other bytes are masked to stop sign extension. {0, 0, 1, 44} gives 300. Needs at least 4
        // bytes.
        return bs[0] << 24 | (bs[1] & 0xff) << 16 | (bs[2] & 0xff) << 8 | bs[3] & 0xff;
    }

	public static String decodeChars(byte[] input, int offset, int length) {
		// At most one char comes from each input byte, so out never exceeds length.
		char[] output = new char[2 * length];

		int in = 0;

		int out = 0;
		while (in < length) {
			try {
				char decoded;
				// A lead byte 1110xxxx starts a three-byte char keeping its low 4 bits, and
				// 110xxxxx starts a two-byte char keeping 5 bits. Each continuation byte adds 6
				// bits, and bytes below 128 map straight through. Example: C3 A9 gives (3 << 6) +
				// 0x29 = 0xE9.
				if ((input[in + offset] & 128) != 0) {
					if ((input[in + offset] & 32) != 0) {
						decoded = (char) (((input[in + offset] & 15) << 12) + ((input[in + offset + 1] & 63) << 6) + (input[in + 2 + offset] & 63));
						in += 3;
					} else {
						decoded = (char) (((input[in + offset] & 31) << 6) + (input[in + offset + 1] & 63));
						in += 2;
					}
				} else {
					decoded = (char) input[in + offset];
					++in;
				}

				output[out++] = decoded;
			} catch (Exception ex) {

			}
		}

		// the first decoded character is skipped
		return new String(output, 1, out - 1);
	}

	public static int getItemValue(int index, int value) {
		// Rows are ten big-endian 16-bit values after a two-byte header. The high byte keeps its
		// sign, so results range -32768..32767. Example: index 1, value 3 reads bytes 28 and 29.
		return ((255 & itemData[index * 10 * 2 + value * 2 + 2 + 1])) | (itemData[index * 10 * 2 + value * 2 + 2] << 8);
	}

	public static int getSkillValue(int index, int value) {

		// Same layout with eight values per row.
		return ((255 & skillData[index * 8 * 2 + 2 * value + 2 + 1])) | (skillData[index * 8 * 2 + 2 * value + 2] << 8);
	}

	public static int getActorValue(int index, int value) {

		// Same layout with twenty-three values per row.
		return ((255 & actorData[index * 23 * 2 + 2 * value + 2 + 1])) | (actorData[index * 23 * 2 + 2 * value + 2] << 8);
	}

	public static int getRecipeValue(int index, int value) {

		// Same layout with six values per row.
		return ((255 & recipeData[index * 6 * 2 + 2 * value + 2 + 1])) | (recipeData[index * 6 * 2 + 2 * value + 2] << 8);
	}

	/**
	 * Fields end with '|' and alternate key, value, so field n goes to slot n / 2. Text after the
	 * last '|' is dropped, and the arrays must hold every pair since count is not checked.
	 */
	private void parsePipeList(String name, int count, String[] keys, String[] values) {

		String entry = null;

		if (pakArchive != null) {
			entry = pakArchive.getStringByName(name);
		}

		int keyOrValue = 0;
		int fieldStart = 0;

		for (int i = 0; i < entry.length(); i++) {

			if (entry.charAt(i) == '|') {

				if (keyOrValue % 2 == 0) {
					keys[keyOrValue / 2] = new String(entry.substring(fieldStart, i));
				} else {
					values[keyOrValue / 2] = new String(entry.substring(fieldStart, i));
				}
				keyOrValue++;

				fieldStart = i + 1;
			}
		}
	}

	public void loadMap(String mapFile, String spriteSet) {

		mapReadOffset = 0;
		encounterStepCount = 0;

		mapBytes = pakArchive.getEntryBytes(mapFile);
		// The header is four signed bytes, so sizes above 127 read as negative.
		mapCols = readByte();
		mapRows = readByte();
		tileW = readByte();
		tileH = readByte();
		// skip the two-byte-per-cell tile layers
		mapReadOffset += mapCols * mapRows * 2;
		int entryCount = readByte();
		triggerCells = new int[entryCount];
		triggerScripts = new String[entryCount];

		// Each entry is a big-endian code, a length byte and that many name bytes.
		for (int i = 0; i < entryCount; ++i) {
			int byteHigh = readByte();
			int byteLow = readByte();
			triggerCells[i] = (byteHigh << 8) | (byteLow & 255);
			int nameLength = readByte();
			triggerScripts[i] = new String(mapBytes, mapReadOffset, nameLength);
			mapReadOffset += nameLength;
			System.gc();
		}

		Image image = loadImage(new StringBuffer().append("/map").append(spriteSet).toString());
		tileSprite = new Sprite(image, tileW, tileH);
	}

	public int getTileAbs(int tileX, int tileY, int layer) {

		// Cells hold two interleaved layer bytes after the 4-byte header. Example: 20 columns,
		// tile (3,2), layer 1 reads byte 4 + 2*43 + 1 = 91.
		return Math.abs(mapBytes[4 + 2 * (tileY * mapCols + tileX) + layer]);
	}

	public int getTileRaw(int tileX, int tileY, int layer) {
		// Keeps the sign that getTileAbs strips.
		return mapBytes[(tileY * this.mapCols + tileX) * 2 + layer + 4];
	}

	public int indexOfTileCode(int pixelX, int pixelY) {
		// Row-major cell index. With 16x16 tiles and 20 columns, pixel (40,35) is cell 2 + 2*20 =
		// 42. The method returns the entry position whose code equals it, or -1.
		int i = pixelX / this.tileW + pixelY / this.tileH * this.mapCols;

		for (int j = 0; j < this.triggerCells.length; ++j) {
			if (i == this.triggerCells[j]) {
				return j;
			}
		}

		return -1;
	}

	public int readByte() {
		// The byte is returned sign-extended.
		byte result = mapBytes[mapReadOffset];
		mapReadOffset += 1;
		return result;
	}

	public boolean hasSave() {
		boolean flag = false;

		try {
			// Opening with create set makes an empty store if none exists. Any failure reports no
			// save.
			RecordStore rms = RecordStore.openRecordStore("S1", true);

			if (rms.getNumRecords() > 0) {
				flag = true;
			} else {
				flag = false;
			}

			rms.closeRecordStore();

		} catch (Exception e) {
		}

		return flag;
	}

	public void saveGame() {
		RecordStore rms = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Fields are written in a fixed order that loadGame reads back one for one. Adding,
			// removing or reordering a field must be mirrored there, and resizing variables,
			// attributes, itemCounts or the Actor arrays changes the record layout.
			Actor leader = (Actor) actors.elementAt(0);
			dos.writeInt(leader.posX);
			dos.writeInt(leader.posY);
			dos.writeInt(mapOffsetX);
			dos.writeInt(mapOffsetY);

			for (int i = 0; i < variables.length; ++i) {
				dos.writeInt(variables[i]);
			}
			for (int i = 0; i < attributes.length; ++i) {
				dos.writeInt(attributes[i]);
			}

			// Each string is stored as an int length followed by two-byte chars.
			dos.writeInt(pakFileName.length());

			for (int i = 0; i < pakFileName.length(); ++i) {
				dos.writeChar(pakFileName.charAt(i));
			}

			dos.writeInt(lastScriptName.length());

			for (int i = 0; i < lastScriptName.length(); ++i) {
				dos.writeChar(lastScriptName.charAt(i));
			}

			dos.writeInt(taskText.length());

			for (int i = 0; i < taskText.length(); ++i) {
				dos.writeChar(taskText.charAt(i));
			}

			dos.writeInt(gold);

			for (int i = 0; i < itemCounts.length; ++i) {
				dos.writeInt(itemCounts[i]);
			}

			int size = party.size();

			dos.writeInt(size);
			for (int i = 0; i < size; i++) {
				Actor actor = (Actor) party.elementAt(i);
				dos.writeInt(actor.typeId);
				dos.writeInt(actor.level);
				dos.writeInt(actor.experience);
				dos.writeInt(actor.health);
				dos.writeInt(actor.maxHealth);
				dos.writeInt(actor.mana);
				dos.writeInt(actor.maxMana);
				dos.writeInt(actor.attack);
				dos.writeInt(actor.defense);
				dos.writeInt(actor.spellPower);
				dos.writeInt(actor.spellDefense);
				dos.writeInt(actor.nextLevelExp);
				dos.writeInt(actor.luck);
				dos.writeInt(actor.hitChance);
				dos.writeInt(actor.spellCritChance);
				dos.writeInt(actor.critChance);
				dos.writeInt(actor.physique);
				dos.writeInt(actor.spirit);

				for (int j = 0; j < actor.equipped.length; ++j) {
					dos.writeInt(actor.equipped[j]);
				}
				for (int j = 0; j < actor.skills.length; ++j) {
					dos.writeInt(actor.skills[j]);
				}
			}
			// The record is built before the old save goes, so a failure above keeps that save.
			rms = RecordStore.openRecordStore("S1", true);
			rms.closeRecordStore();

			// Deleting the store makes the new record take id 1, which loadGame reads with
			// getRecord(1). The store is opened and closed first because deleteRecordStore throws
			// when the store does not exist or is still open.
			RecordStore.deleteRecordStore("S1");
			rms = RecordStore.openRecordStore("S1", true);
			byte[] bytes = baos.toByteArray();

			rms.addRecord(bytes, 0, bytes.length);
			rms.closeRecordStore();
			baos.close();
			dos.close();

		} catch (Exception ex) {
			ex.printStackTrace();
			closeQuietly(rms);
		}
	}

	public void loadGame() {
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("S1", true);
			if (rms.getNumRecords() > 0) {
				byte[] recordBytes = rms.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes);
				DataInputStream dis = new DataInputStream(bais);
				recordedPointCount = 0;
				recordedPoints = new int[10][2];
				actors.removeAllElements();
				actors.addElement(new Actor(0, 0));
				party.removeAllElements();
				Actor leader = (Actor) actors.elementAt(0);
				leader.posX = dis.readInt();
				leader.posY = dis.readInt();
				mapOffsetX = dis.readInt();
				mapOffsetY = dis.readInt();
				for (int i = 0; i < variables.length; ++i) {
					variables[i] = dis.readInt();
				}
				for (int i = 0; i < attributes.length; ++i) {
					attributes[i] = dis.readInt();
				}
				int length = dis.readInt();
				String temp = ""; for (int i = 0; i < length; ++i) {
					temp = new StringBuffer().append(temp).append(dis.readChar()).toString();
				}
				pakFileName = temp;
				// The first saved string is also the archive path, so the archive is reopened
				// before the map script is read from it.
				pakArchive = new PackedResources(temp);
				length = dis.readInt();
				temp = "";
				for (int i = 0; i < length; ++i) {
					temp = new StringBuffer().append(temp).append(dis.readChar()).toString();
				}
				lastScriptName = temp;
				scriptName = temp;
				length = dis.readInt();
				taskText = "";
				for (int i = 0; i < length; ++i) {
					taskText = new StringBuffer().append(taskText).append(dis.readChar()).toString();
				}
				gold = dis.readInt();
				for (int i = 0; i < itemCounts.length; ++i) {
					itemCounts[i] = dis.readInt();
				}

				int partyLength = dis.readInt();
				for (int i = 0; i < partyLength; i++) {
					int typeId = dis.readInt();
					// The second Actor argument is the slot index, 0 for the first member read.
					party.addElement(new Actor(typeId, party.size()));
					Actor actor = (Actor) party.elementAt(i);
					actor.level = dis.readInt();
					actor.experience = dis.readInt();
					actor.health = dis.readInt();
					actor.maxHealth = dis.readInt();
					actor.mana = dis.readInt();
					actor.maxMana = dis.readInt();
					actor.attack = dis.readInt();
					actor.defense = dis.readInt();
					actor.spellPower = dis.readInt();
					actor.spellDefense = dis.readInt();
					actor.nextLevelExp = dis.readInt();
					actor.luck = dis.readInt();
					actor.hitChance = dis.readInt();
					actor.spellCritChance = dis.readInt();
					actor.critChance = dis.readInt();
					actor.physique = dis.readInt();
					actor.spirit = dis.readInt();

					for (int j = 0; j < actor.equipped.length; ++j) {
						actor.equipped[j] = dis.readInt();
					}
					for (int j = 0; j < actor.skills.length; ++j) {
						actor.skills[j] = dis.readInt();
					}
				}
				loadScript(bytesToString(pakArchive.getEntryBytes(lastScriptName)));

				restoringGame = true;
				// Both names are set again after loadScript so they end as the saved map name.
				lastScriptName = temp;
				scriptName = temp;
				state = 1;
				dis.close();
				recordBytes = null;
				bais = null;
				rms.closeRecordStore();
				rms = null;
				System.gc();
			} else {
				rms.closeRecordStore();
			}
		} catch (Exception e) {
			closeQuietly(rms);
		}
	}

	// Closes a store that a failed save or load left open; one already closed stays closed.
	private static void closeQuietly(RecordStore rms) {
		if (rms != null) {
			try {
				rms.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// draws `chance` distinct numbers in 1..100 and reports whether one more roll hits any of them
	public boolean rollChance(int chance) {
		// chance must lie in 0..100. The result is true with probability chance/100, so 30 gives
		// 30%.
		int[] drawnNumbers = new int[chance];
		int differing = 0;
		int drawnCount = 0;

		while (drawnCount < chance) {
			while (true) {
				// Draws repeat until one differs from all earlier entries. With chance above 100
				// no new value exists and this never ends.
				drawnNumbers[drawnCount] = Math.abs(random.nextInt()) % 100 + 1;

				for (int i = 0; i < drawnCount; i++) {
					// differing counts earlier entries that differ, so it equals drawnCount only when
					// the new draw is unique.
					if (drawnNumbers[drawnCount] != drawnNumbers[i]) {
						differing++;
					}
				}

				if (differing == drawnCount) {
					differing = 0;
					drawnCount++;
					break;
				}
				differing = 0;
			}
		}

		int result = Math.abs(random.nextInt()) % 100 + 1;
		for (int i = 0; i < chance; i++) {
			if (result == drawnNumbers[i]) {
				return true;
			}
		}
		return false;
	}

	public static void drawFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, int type) {
		int i = 0;
		int j = 0;

		switch (type) {
			case 0:
				// Pieces are 12 pixels. Interior and edges start 4 pixels in, and the clip cuts
				// whatever overhangs the frame. Slots 0-3 are corners, 4-7 the top, bottom, left
				// and right edges, and 8 the fill. Corners are drawn last to cover edge ends.
				// Types other than 0 and 1 draw nothing.
				g.setClip(x, y, frameWidth, frameHeight);
				i = frameWidth / 12;
				j = frameHeight / 12;

				int k;
				for (k = 0; k < j; ++k) {
					for (int l = 0; l < i; ++l) {
						g.drawImage(borderImagesDark[8], x + l * 12 + 4, y + k * 12 + 4, 0);
					}
				}

				for (k = 0; k < i; ++k) {
					g.drawImage(borderImagesDark[4], x + 4 + k * 12, y, 0);
					g.drawImage(borderImagesDark[5], x + 4 + k * 12, y + frameHeight - 12, 0);
				}

				for (k = 0; k < j; ++k) {
					g.drawImage(borderImagesDark[6], x, y + 4 + k * 12, 0);
					g.drawImage(borderImagesDark[7], x + frameWidth - 12, y + 4 + k * 12, 0);
				}

				g.drawImage(borderImagesDark[0], x, y, 0);
				g.drawImage(borderImagesDark[3], x + frameWidth - 12, y + frameHeight - 12, 0);
				g.drawImage(borderImagesDark[2], x, y + frameHeight - 12, 0);
				g.drawImage(borderImagesDark[1], x + frameWidth - 12, y, 0);
				// This sets a full 240x320 clip, not the caller's previous clip.
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				break;

			case 1:
				g.setClip(x, y, frameWidth, frameHeight);
				i = frameWidth / 12;
				j = frameHeight / 12;

				for (k = 0; k < j; ++k) {
					for (int l = 0; l < i; ++l) {
						g.drawImage(borderImagesLight[8], x + l * 12 + 4, y + k * 12 + 4, 0);
					}
				}

				for (k = 0; k < i; ++k) {
					g.drawImage(borderImagesLight[4], x + 4 + k * 12, y, 0);
					g.drawImage(borderImagesLight[5], x + 4 + k * 12, y + frameHeight - 12, 0);
				}

				for (k = 0; k < j; ++k) {
					g.drawImage(borderImagesLight[6], x, y + 4 + k * 12, 0);
					g.drawImage(borderImagesLight[7], x + frameWidth - 12, y + 4 + k * 12, 0);
				}

				g.drawImage(borderImagesLight[0], x, y, 0);
				g.drawImage(borderImagesLight[3], x + frameWidth - 12, y + frameHeight - 12, 0);
				g.drawImage(borderImagesLight[2], x, y + frameHeight - 12, 0);
				g.drawImage(borderImagesLight[1], x + frameWidth - 12, y, 0);
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				break;

			default:
			break;
		}
	}

	public static void drawBorder(Graphics g, int xPosition, int yPosition, int width, int height) {
		g.setClip(xPosition, yPosition, width, height);
		// Same scheme as drawFrame with 32-pixel pieces.
		int columns = width / 32;
		int rows = height / 32;

		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				g.drawImage(borderImages[6], xPosition + column * 32 + 4, yPosition + row * 32 + 4, 0);
			}
		}

		for (int column = 0; column < columns; column++) {
			g.drawImage(borderImages[3], (xPosition + 4) + column * 32, yPosition, 0);

			g.drawImage(borderImages[4], xPosition + 4 + column * 32, yPosition + height - 32, 0);
		}

		for (int row = 0; row < rows; row++) {
			g.drawImage(borderImages[6], xPosition, (yPosition + 4) + row * 32, 0);

			g.drawImage(borderImages[5], (xPosition + width) - 32, (yPosition + 4) + row * 32, 0);
		}

		g.drawImage(borderImages[3], xPosition, yPosition, 0);

		g.drawImage(borderImages[2], (xPosition + width) - 32, (yPosition + height) - 32, 0);

		g.drawImage(borderImages[1], xPosition, (yPosition + height) - 32, 0);

		g.drawImage(borderImages[0], (xPosition + width) - 32, yPosition, 0);

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public static Image[] splitImage(Image sourceImage, int cellWidth, int cellHeight) {

		// Cells are cut row-major, and partial cells at the right and bottom are dropped. A 96x64
		// image with 32x32 cells yields 6 cells, with column 2, row 1 at index 5.
		int columns = sourceImage.getWidth() / cellWidth;
		int rows = sourceImage.getHeight() / cellHeight;

		Image[] cellImages = new Image[columns * rows];

		for (int row = 0; row < rows; row++) {

			for (int column = 0; column < columns; column++) {

				cellImages[row * columns + column] = Image.createImage(cellWidth, cellHeight);
				cellImages[row * columns + column].getGraphics().drawImage(sourceImage,
						-column * cellWidth, -row * cellHeight, 0);

			}

		}

		return cellImages;
	}

	public static void drawOutlinedString(Graphics g, String text, int x, int y, int mainColor, int bgColor, int anchor) {
		// Background copies at four one-pixel offsets form the outline. The main color must be
		// drawn last to sit on top.
		g.setColor(bgColor);
		g.drawString(text, x - 1, y, anchor); // ouest
		g.drawString(text, x, y - 1, anchor); // nord
		g.drawString(text, x + 1, y, anchor); // est
		g.drawString(text, x, y + 1, anchor); // sud
		g.setColor(mainColor);
		g.drawString(text, x, y, anchor); // centre
	}

	// splits text into lines no wider than limit; mode 1 counts every character as 20 pixels wide
	public static String[] wrapText(String text, int limit, int mode) {
		int lineStart = 0;
		int lastBreak = 0;
		int lineWidth = 0;

		Vector lines = new Vector(90);

		for (int l = 0; l < text.length(); l++) {
			if (mode == 1) {
				lineWidth += 20;
			} else {
				lineWidth += smallFont.charWidth(text.charAt(l));
			}

			// The overflowing character starts the next line; a newline belongs to neither line.
			if (lineWidth > limit || text.charAt(l) == '\n') {
				lastBreak = l;
				lines.addElement(new String(text.substring(lineStart, lastBreak)));

				lineStart = l;

				if (text.charAt(l) == '\n') {
					++lineStart;
				}

				if (text.charAt(l) == '\n') {
					lineWidth = 0;
				} else {
					lineWidth = smallFont.charWidth(text.charAt(l));
				}
			}
		}

		// The tail after the last break becomes the final line. Text without breaks comes back as
		// one line, empty text as an empty array, and a trailing newline as an empty last line.
		if (lastBreak < text.length()) {

			if (text.charAt(lastBreak) == '\n') {
				++lastBreak;
			}

			lines.addElement(new String(text.substring(lastBreak, text.length())));
		}

		String[] result = new String[lines.size()];

		for (int i = 0; i < lines.size(); i++) {
			result[i] = (String) lines.elementAt(i);
		}

		return result;
	}

   static {
		// wrapText uses this font for per-character widths.
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
}
