import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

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
    public boolean active = true;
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
    public int[] pendingTarget;
    public boolean titleFlag;
    public Image pictureImage;
    public int waitTicks;
    public SceneEffect sceneEffect;
    public int[] particleTypes;
    public Image[] effectImages;
    public int effectParam;
    public Image auxImage;
    public int[][] recordedPoints;
    public int recordedPointCount;
    public Image sceneImage;
    public Image logoImage;
    public boolean overlayFlag;
    public String titleText = "";
    public int bubbleOwner;
    public int bubbleX;
    public int bubbleY;
    public Image cursorImage;
    public Image footerImage;
    // 菜单系统
    public MenuPanel choiceMenu;
    public String speakerName;
    public String[] dialogLines;
    public String dialogText;
    public int actorDirection;
    public int moveSteps;
    public int actorIndex;
    public int choiceResultIndex;
    public int[] encounterTable;
    public int[] enemyIds;
    public boolean countdownActive;
    public int countdownValue;
    public int countdownTarget;
    public Vector questList = new Vector(10);
    public int tweenAxis;
    public int tweenAmount;
    public int tweenProgress;
    public boolean musicEnabled = true;
    public MidiPlayer bgMusic;
    public String currentMusic = "";
    public boolean keyUpHeld;
    public boolean keyDownHeld;
    public boolean keyLeftHeld;
    public boolean keyRightHeld;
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
    public Vector party = new Vector(3);       // 队伍中的队友
    /**
     * Index 0 is always the hero, and removal loops start at 1 to keep it.
     */
    public Vector actors = new Vector(20);     // 当前地图中的角色列表
    public int menuItemCount;
    public Image[] uiImages;
    public Image arrowImage;      // 箭头图片
    public int markerX;
    public int markerY;
    public MenuPanel itemMenu;
    public int effectTimer;
    public int menuIndex;
    public int menuScroll;
    public int menuLevel;
    public int subMenuIndex;
    public Image[] menuIcons;
    public MenuPanel mainMenu;
    public MenuPanel subMenu;
    public static int[] presetValues;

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
                ((Actor) actors.elementAt(0)).y += 16;
                specialEventIndex = 0;
                state = 1000002;
                return;
            }
            if (!specialFlags[1] && scriptText.charAt(0) == '/' && scriptText.charAt(1) == '8'
                    && scriptText.charAt(2) == '.' && scriptText.charAt(3) == 'p'
                    && scriptText.charAt(4) == 'a' && scriptText.charAt(5) == 'k') {
                messageIndex = 23;
                ((Actor) actors.elementAt(0)).x += 16;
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
                    ((Actor) actors.elementAt(0)).y += 16;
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
        if (scriptText.charAt(0) == '出' && scriptText.charAt(1) == '去' && scriptText.charAt(2) == '转'
                && scriptText.charAt(3) == '转') {
            saveGame();
        }
        switch (line.charAt(0)) {
            case '0':
                // While restoring, the hero keeps the saved position.
                if (!this.restoringGame) {
                    placeHero(getIntField(line, 0), getIntField(line, 1));
                }
                break;
            case '1':          // 角色间对话
                {
                    speakerName = getStringField(line, 0);
                    dialogLines = wrapText(speakerName + ":" + getStringField(line, 1), 220, 0);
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
                            bubbleX = ((Actor) actors.elementAt(i)).x + (((Actor) actors.elementAt(i)).width >> 1);
                            bubbleY = ((Actor) actors.elementAt(i)).y - 16;
                        } else {
                            bubbleX = ((Actor) actors.elementAt(i)).x + mapOffsetX
                                    + (((Actor) actors.elementAt(i)).width >> 1);
                            bubbleY = ((Actor) actors.elementAt(i)).y + mapOffsetY - 16;
                        }
                        break;
                    }
                    if (bubbleOwner >= 0) {
                        cursorImage = loadImage("/co/say.png");
                    }
                    // Later matches override earlier ones. If no name matches, footerImage keeps
                    // whatever image it held before.
                    if (speakerName.endsWith("\u962e\u4f36")) {
                        footerImage = loadImage("/hard/0.png");
                    }
                    if (speakerName.endsWith("天羽")) {
                        footerImage = loadImage("/hard/1.png");
                    }
                    if (speakerName.endsWith("无雪")) {
                        footerImage = loadImage("/hard/2.png");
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
                menuIndex = 0;
                menuScroll = 0;
                subMenuIndex = 0;
                effectTimer = 0;
                sceneImage = null;
                // References to the old scene and UI are dropped before the call so their images
                // can be reclaimed before the menu images load.
                System.gc();
                menuLevel = 0;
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
                resetMenu();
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
                    pendingTarget = null;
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
                        hero.y = 0;
                        hero.x = 0;
                        mapOffsetY = 0;
                        mapOffsetX = 0;
                    }
                    loadMap(getStringField(line, 0), getStringField(line, 1));
                    break;
                }
            case '4':
                showMessage(getStringField(line, 0), getBoolField(line, 1));
                break;
            case '5':
                triggerEvent(getIntField(line, 0), getBoolField(line, 1));
                break;
            case '6':          // 从PAK中加载脚本
                // The old lines are cleared first. messageIndex is reset only after the new script
                // is loaded, so execution starts at its first line.
                messages.removeAllElements();
                scriptName = getStringField(line, 0);
                loadScript(bytesToString(pakArchive.getEntry(getStringField(line, 0))));
                messageIndex = 0;
                break;
            case '7':          // 选择菜单
                {
                    String resultName = getStringField(line, 0);
                    int count = getIntField(line, 1);
                    String[] options = new String[count];
                    for (int i = 0; i < count; i++) {
                        options[i] = getStringField(line, 2 + i);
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
                playScene(getStringField(line, 0));
                break;
            case '9':
                // 条件不成立时跳过，直到匹配的 'a' 标签之后
                if (!checkCondition(getStringField(line, 0))) {
                    while (true) {
                        String nextLine = (String) messages.elementAt(messageIndex);
                        if (nextLine.charAt(0) == 'a' && getStringField(line, 1).endsWith(getStringField(nextLine, 0))) {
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
                switch (getIntField(line, 0)) {
                    case 0:
                        particleTypes = new int[getIntField(line, 1)];
                        for (int i = 0; i < particleTypes.length; i++) {
                            // nextInt() % 5 lies in -4..4, and the absolute value gives particle
                            // types 0..4.
                            particleTypes[i] = Math.abs(random.nextInt() % 5);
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
                        effectTimer = 0;
                        returnState = state;
                        effectImages = new Image[8];
                        effectImages[0] = loadImage("/toll/g.png");
                        effectImages[1] = loadImage("/toll/s.png");
                        effectImages[2] = loadImage("/toll/j.png");
                        effectImages[3] = loadImage("/toll/y.png");
                        effectImages[4] = loadImage("/toll/z.png");
                        effectImages[5] = loadImage("/toll/wall.png");
                        effectImages[6] = loadImage("/toll/door.png");
                        effectImages[7] = loadImage("/toll/long.png");
                        effectParam = getIntField(line, 1);
                        state = 43;
                        break;
                    case 2:
                        sceneEffect = new SceneEffect();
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
                state = 0;
                // Moving the index to the end means no further lines of this script run.
                messageIndex = messages.size();
                break;
            case '<':          // 添加NPC
                {
                    // The new actor's index is the current list size, which equals its position
                    // after it is added.
                    actors.addElement(new Actor(getIntField(line, 0), actors.size()));
                    int direction;
                    if (getStringField(line, 1).endsWith("D")) {
                        direction = 0;
                    } else if (getStringField(line, 1).endsWith("L")) {
                        direction = 1;
                    } else if (getStringField(line, 1).endsWith("U")) {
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
                    int offsetX = actor.width % 16;
                    int offsetY = actor.height % 16;
                    if (offsetX > 0) {
                        // The shift binds looser than the subtraction, so this is (16 - offsetX)
                        // >> 1.
                        offsetX = 16 - offsetX >> 1;
                    }
                    if (offsetY > 0) {
                        offsetY = 16 - offsetY;
                    }
                    actor.x = getIntField(line, 2) * tileW + offsetX;
                    actor.y = getIntField(line, 3) * tileH + offsetY;
                    actor.baseOffsetX = mapOffsetX;
                    actor.baseOffsetY = mapOffsetY;
                    Actor hero = (Actor) actors.elementAt(0);
                    // Converts the hero to map coordinates so the overlap test compares both
                    // actors in the same space.
                    int heroX = hero.x - mapOffsetX;
                    int heroY = hero.y - mapOffsetY;
                    // 与主角重叠时上下错开一格
                    if (intersects(actor.x, actor.y, actor.hitWidth, actor.hitHeight, heroX, heroY, hero.hitWidth,
                            hero.hitHeight)) {
                        if (actor.y > heroY) {
                            actor.y = (getIntField(line, 3) + 1) * tileH + offsetY;
                        } else {
                            actor.y = (getIntField(line, 3) - 1) * tileH + offsetY;
                        }
                    }
                    actor.blocksPath = getBoolField(line, 4);
                    actor.autoTrigger = getBoolField(line, 5);
                    actor.scriptName = getStringField(line, 6);
                    break;
                }
            case '=':          // 卷动地图
                tweenAxis = getIntField(line, 0);
                // The distance is in pixels and uses tileW for both axes.
                tweenAmount = getIntField(line, 1) * tileW;
                // 限制滚动范围
                switch (tweenAxis) {
                    case 0:
                        if (mapOffsetY + tweenAmount > 0) {
                            tweenAmount = -mapOffsetY / 4 * 4;
                        }
                        break;
                    case 1:
                        if (mapOffsetX + tweenAmount > 0) {
                            tweenAmount = -mapOffsetX / 4 * 4;
                        }
                        break;
                    case 2:
                        if (mapOffsetY - tweenAmount < -(mapRows * tileH - 320)) {
                            tweenAmount = (mapRows * tileH - 320) / 4 * 4;
                        }
                        break;
                    case 3:
                        if (mapOffsetX - tweenAmount < -(mapCols * tileW - 240)) {
                            tweenAmount = (mapCols * tileW - 240) / 4 * 4;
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
                    if (getStringField(line, 0).endsWith("D")) {
                        ((Actor) actors.elementAt(0)).setDirection(0);
                    } else if (getStringField(line, 0).endsWith("L")) {
                        ((Actor) actors.elementAt(0)).setDirection(1);
                    } else if (getStringField(line, 0).endsWith("U")) {
                        ((Actor) actors.elementAt(0)).setDirection(2);
                    } else if (getStringField(line, 0).endsWith("R")) {
                        ((Actor) actors.elementAt(0)).setDirection(3);
                    }
                    stopHero();
                }
                break;
            case '?':          // 队伍回满状态
                for (int i = 0; i < party.size(); i++) {
                    ((Actor) party.elementAt(i)).hp = ((Actor) party.elementAt(i)).maxHp;
                    ((Actor) party.elementAt(i)).mp = ((Actor) party.elementAt(i)).maxMp;
                }
                showMessage("体力，内力全满", false);
                break;
            case '@':
                actors.removeElementAt(getIntField(line, 0));
                break;
            case 'A':          // 设置NPC朝向
                {
                    Actor actor = (Actor) actors.elementAt(getIntField(line, 0));
                    if (getStringField(line, 1).endsWith("U")) {
                        actor.setDirection(2);
                    }
                    if (getStringField(line, 1).endsWith("D")) {
                        actor.setDirection(0);
                    }
                    if (getStringField(line, 1).endsWith("L")) {
                        actor.setDirection(1);
                    }
                    if (getStringField(line, 1).endsWith("R")) {
                        actor.setDirection(3);
                    }
                    break;
                }
            case 'B':          // 按序号移动NPC
                {
                    actorIndex = getIntField(line, 0);
                    Actor actor = (Actor) actors.elementAt(actorIndex);
                    if (getStringField(line, 1).endsWith("U")) {
                        actorDirection = 2;
                    }
                    if (getStringField(line, 1).endsWith("D")) {
                        actorDirection = 0;
                    }
                    if (getStringField(line, 1).endsWith("L")) {
                        actorDirection = 1;
                    }
                    if (getStringField(line, 1).endsWith("R")) {
                        actorDirection = 3;
                    }
                    // This is the number of movement steps: for example, 3 tiles, tileW 16 and
                    // speed 4 give 12 steps. speed must be non-zero. If no direction letter
                    // matches, actorDirection keeps its previous value.
                    moveSteps = getIntField(line, 2) * tileW / actor.speed;
                    state = 4;
                    break;
                }
            case 'C':
                stopHero();
                // Clears held keys so the hero does not keep walking after scripted control ends.
                keyDownHeld = false;
                keyUpHeld = false;
                keyRightHeld = false;
                keyLeftHeld = false;
                break;
            case 'D':          // 进入战斗
                // Field 0 holds the enemy count, the next fields hold the enemy ids, and the field
                // after the ids holds the name passed to startBattle. The script is cleared before
                // the battle starts.
                enemyIds = new int[getIntField(line, 0)];
                for (int i = 0; i < enemyIds.length; i++) {
                    enemyIds[i] = getIntField(line, i + 1);
                }
                messages.removeAllElements();
                messageIndex = 0;
                startBattle(1, getStringField(line, 1 + enemyIds.length));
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
                pendingTarget = new int[2];
                pendingTarget[0] = getIntField(line, 0);
                pendingTarget[1] = getIntField(line, 1);
                break;
            case 'G':          // 变量为0时放置物件
                // The pickup is placed only while its variable is 0, and variableIndex ties the
                // pickup to that same variable.
                if (variables[getIntField(line, 0)] == 0) {
                    actors.addElement(new Actor(15, actors.size()));
                    Actor actor = (Actor) actors.elementAt(actors.size() - 1);
                    actor.setDirection(0);
                    actor.x = getIntField(line, 1) * tileW;
                    actor.y = getIntField(line, 2) * tileH;
                    actor.baseOffsetX = mapOffsetX;
                    actor.baseOffsetY = mapOffsetY;
                    actor.blocksPath = false;
                    actor.autoTrigger = false;
                    actor.variableIndex = getIntField(line, 0);
                    actor.isPickup = true;
                    actor.scriptName = getStringField(line, 3);
                }
                break;
            case 'H':
                // The logo is loaded once and reused by later 'H' commands.
                if (logoImage == null) {
                    logoImage = loadImage("/co/logo.png");
                }
                countdownValue = 0;
                countdownActive = false;
                titleFlag = false;
                ((Actor) actors.elementAt(0)).controllable = false;
                titleText = getStringField(line, 0);
                state = 1;
                break;
            case 'I':
                state = 0;
                break;
            case 'J':
                titleFlag = getBoolField(line, 0);
                break;
            case 'K':          // 角色特效图标
                {
                    // The actor with this typeId must be present in actors. If it is not, index
                    // stays -1.
                    int index = -1;
                    int typeId = getIntField(line, 0);
                    for (int i = 0; i < actors.size(); i++) {
                        if (((Actor) actors.elementAt(i)).typeId == typeId) {
                            index = i;
                            break;
                        }
                    }
                    if (getIntField(line, 1) == 0) {
                        ((Actor) actors.elementAt(index)).effectImage = null;
                        ((Actor) actors.elementAt(index)).effectState = 0;
                        break;
                    }
                    // Types 0 and 18 share one image. Other types get effectState 1 without a new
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
                    ((Actor) actors.elementAt(index)).effectState = 1;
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
                        if (actor.name.endsWith(getStringField(line, 0))) {
                            actor.scriptName = getStringField(line, 1);
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 'M':          // 切换PAK文件
                pakFileName = getStringField(line, 0);
                // Replaces the static archive shared by every instance. Later '6' commands read
                // scripts from the new file.
                pakArchive = new PackedResources(pakFileName);
                break;
            case 'N':          // 队员学习技能
                {
                    int slot = -1;
                    Actor member = (Actor) party.elementAt(getIntField(line, 0));
                    // Skills are stored as id + 1, so 0 marks an empty slot. The skill goes into
                    // the first free slot.
                    for (int i = 0; i < member.skills.length; i++) {
                        if (member.skills[i] == 0) {
                            member.skills[i] = getIntField(line, 1) + 1;
                            slot = i;
                            break;
                        }
                    }
                    // The message is shown only when field 2 is true. The full-list message
                    // appears when no slot was free.
                    if (getBoolField(line, 2)) {
                        if (slot != -1) {
                            showMessage(member.name + "\u5b66\u4f1a\u4e86" + skillNames[getIntField(line, 1)], false);
                            break;
                        }
                        showMessage(member.name
                                + "\u7684\u6280\u80fd\u5217\u8868\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u5b66\u4e60\u5176\u4ed6\u6280\u80fd",
                                false);
                    }
                    break;
                }
            case 'O':
                adjustValue(getIntField(line, 0), getIntField(line, 1), getBoolField(line, 2));
                break;
            case 'P':          // 等待
                // Field 0 is multiplied by 10 to give ticks.
                waitTicks = 10 * getIntField(line, 0);
                returnState = state;
                state = 46;
                break;
            case 'Q':
                ((Actor) actors.elementAt(0)).hidden = getBoolField(line, 0);
                break;
            case 'R':
                ((Actor) actors.elementAt(0)).controllable = !getBoolField(line, 0);
                break;
            case 'S':          // 显示图片
                pictureImage = loadImage(getStringField(line, 0));
                waitTicks = 10 * getIntField(line, 1);
                returnState = state;
                state = 47;
                break;
            case 'T':          // 播放背景音乐
                // Suffix match on the track name. A return here has the same effect as break,
                // since nothing follows the switch.
                if (currentMusic.endsWith(getStringField(line, 0))) {
                    return;
                }
                currentMusic = getStringField(line, 0);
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
                overlayFlag = getBoolField(line, 0);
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
                menuIndex = 0;
                menuScroll = 0;
                subMenuIndex = 0;
                effectTimer = 0;
                sceneImage = null;
                System.gc();
                menuLevel = 0;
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
                resetMenu();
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
                        if (((Actor) actors.elementAt(i)).name.endsWith(getStringField(line, 0))) {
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
                        if (getStringField(line, 0).endsWith(actor.name)) {
                            actorIndex = i;
                            break;
                        }
                    }
                    if (getStringField(line, 1).endsWith("U")) {
                        actorDirection = 2;
                    }
                    if (getStringField(line, 1).endsWith("D")) {
                        actorDirection = 0;
                    }
                    if (getStringField(line, 1).endsWith("L")) {
                        actorDirection = 1;
                    }
                    if (getStringField(line, 1).endsWith("R")) {
                        actorDirection = 3;
                    }
                    moveSteps = getIntField(line, 2) * tileW / actor.speed;
                    state = 4;
                    break;
                }
            case 'Z':
                attributes[2] = presetValues[getIntField(line, 0)];
                break;
            case '[':          // 属性取随机值
                {
                    int i = 0;
                    while (true) {
                        if (i >= attributeNames.length) {
                            break;
                        }
                        if (getStringField(line, 0).endsWith(attributeNames[i])) {
                            // Gives a value in 0..n-1, where n is field 1. Field 1 must be
                            // positive.
                            attributes[i] = Math.abs(random.nextInt()) % getIntField(line, 1);
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case '\\':
                // Appends to recordedPoints. Command '3' resets the count to 0.
                recordedPoints[recordedPointCount][0] = getIntField(line, 0);
                recordedPoints[recordedPointCount][1] = getIntField(line, 1);
                recordedPointCount++;
                break;
            case ']':          // 队员连续升级
                for (int i = 0; i < getIntField(line, 1); i++) {
                    Actor member = (Actor) party.elementAt(getIntField(line, 0));
                    // Each pass sets exp to the threshold so that levelUp advances exactly one
                    // level. Field 1 gives the number of levels.
                    member.exp = member.nextLevelExp;
                    member.levelUp();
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
                markerX = getIntField(line, 0) * tileW;
                markerY = getIntField(line, 1) * tileH;
                break;
            case 'd':          // 队员加入/离开
                // On join, a new party Actor is created, and the first map actor with the same
                // typeId is removed so the member is not shown twice. On leave, the first party
                // member with that typeId is removed. The message is shown either way.
                if (getBoolField(line, 1)) {
                    party.addElement(new Actor(getIntField(line, 0), party.size()));
                    for (int i = 0; i < actors.size(); i++) {
                        if (((Actor) actors.elementAt(i)).typeId == getIntField(line, 0)) {
                            actors.removeElementAt(i);
                            break;
                        }
                    }
                    showMessage(memberNames[getIntField(line, 0)] + "加入了队伍", false);
                    break;
                }
                for (int i = 0; i < party.size(); i++) {
                    if (getIntField(line, 0) == ((Actor) party.elementAt(i)).typeId) {
                        party.removeElementAt(i);
                        break;
                    }
                }
                showMessage(memberNames[getIntField(line, 0)] + "离开了队伍", false);
                break;
            case 'e':          // 遭遇列表
                encounterTable = new int[getIntField(line, 0)];
                for (int i = 0; i < getIntField(line, 0); i++) {
                    encounterTable[i] = getIntField(line, 1 + i);
                }
                break;
            case 'f':
                countdownActive = getBoolField(line, 0);
                countdownValue = getIntField(line, 1);
                countdownTarget = getIntField(line, 2);
                break;
            case 'l':          // 变量值写入属性
                {
                    int i = 0;
                    while (true) {
                        if (i >= attributeNames.length) {
                            break;
                        }
                        if (getStringField(line, 1).endsWith(attributeNames[i])) {
                            attributes[i] = variables[getIntField(line, 0)];
                            break;
                        }
                        i++;
                    }
                    break;
                }
            case 'm':
                variables[getIntField(line, 0)] = getIntField(line, 1);
                break;
            case 'o':          // 更新任务列表
                {
                    // The placeholder quest is dropped before updating and added back whenever the
                    // list ends up empty.
                    if (questList.size() > 0 && ((Quest) questList.elementAt(0)).title.endsWith("暂时没有任务")) {
                        questList.removeAllElements();
                    }
                    String title = getStringField(line, 0);
                    String desc = getStringField(line, 1);
                    int questId = getIntField(line, 2);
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
                dialogText = getStringField(line, 0);
                showMessage(dialogText, false);
                break;
            case 'u':          // 物品菜单
                uiImages = new Image[1];
                uiImages[0] = loadImage("/ui/uiback.png");
                menuItemCount = getIntField(line, 0);
                // A count of 0 or less lists the owned items. Otherwise the listed ids come from
                // the fields after the count.
                if (menuItemCount <= 0) {
                    itemMenu = new MenuPanel(getOwnedItemIds(), 5, 26, 60, 188, 110);
                } else {
                    int[] itemIds = new int[menuItemCount];
                    for (int i = 0; i < itemIds.length; i++) {
                        itemIds[i] = getIntField(line, 1 + i);
                    }
                    itemMenu = new MenuPanel(itemIds, 5, 26, 60, 188, 110);
                }
                // An id of -1 in the first slot means there is nothing to describe, so the text is
                // skipped.
                if (itemMenu.itemIds[0] != -1) {
                    textLines = wrapText(itemDescriptions[itemMenu.itemIds[itemMenu.selectedIndex]], 176, 0);
                }
                returnState = state;
                state = 39;
                break;
            default:
                break;
        }
    }
}
