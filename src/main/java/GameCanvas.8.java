import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen driven by its own thread. run() calls tick() and repaint() in a fixed-rate loop,
 * with state selecting the behaviour each frame.
 */
public class GameCanvas extends Canvas implements Runnable {
    public boolean[] keyStates = {false, false, false};
    public int cursorX;
    public int retryCount;
    public int cursorY;
    /**
     * Scales experience from victories; gold is not scaled.
     */
    public int expMultiplier = 1;
    public boolean soundOn = true;
    public String smsNumber = "1060000000";
    public String productCode = "PRODUCT_ID";
    public InfoPanel infoPanel;
    public static Random random = new Random();
    public int state;
    public String inputText = "";
    public String nameText;
    public String infoText;
    public boolean cutscene;
    public int gold;
    public int[] gameFlags = new int[29];
    public int returnState;
    public boolean visible;
    public int fadeLevel;
    public int delayTimer;
    public Effect effect;
    public int waitCounter;
    public boolean succeeded;
    public int[] sequence;
    public Image[] sequenceImages;
    public int sequenceIndex;
    public Image backgroundImage;
    public int posX;
    public int posY;
    public Image dialogImage;
    public boolean fadingIn;
    public int scrollX;
    public int scrollY;
    public MenuPanel mainMenu;
    public int magicIndex;
    public int[] damage = new int[3];
    public boolean rewardsGiven;
    public int messageIndex;
    public MenuPanel battleMenu;
    public Actor[] enemies;
    public String nextScript;
    public boolean usingMagic;
    public boolean targetAll;
    public boolean defending;
    public boolean critical;
    public boolean escaping;
    public boolean targetsEnemies;
    public boolean playerTurn;
    public int actorIndex;
    public int targetIndex;
    public int animFrame;
    /**
     * Gauges fill by speed up to cooldown. These arrays, like damage, allow at most three enemies
     * and three party members.
     */
    public int[] enemyGauge = new int[3];
    public int[] partyGauge = new int[3];
    public int turnCount;
    public static Image[] images;
    public boolean itemUsed;
    public int mapX;
    public static PakFile pak = new PakFile("/ma.pak");
    /**
     * Shared by script lines and victory messages, so each use clears it before the other starts.
     */
    public Vector messageQueue = new Vector(90);
    public int scriptIndex;
    public static String[] skillNames;
    public static String[] itemNames;
    public Vector party = new Vector(3);
    public int mapY;
    public int viewWidth;
    public int viewHeight;
    public int tickCount;
    public int mode;
    public static int[] itemCounts;

    /**
     * One frame of game logic: queued script lines run first, then the current state is advanced.
     */
    public void tick() {
        // queued script lines run only in the map and save states
        if (messageQueue.size() > 0) {
            switch (state) {
                case 0:
                case 1:
                case 8:
                    // When all lines have run, the queue is cleared and state forced to 0, even
                    // from 1 or 8.
                    if (scriptIndex < messageQueue.size()) {
                        runScriptLine();
                        break;
                    }
                    dialogImage = null;
                    cutscene = false;
                    messageQueue.removeAllElements();
                    state = 0;
                    scriptIndex = 0;
                    break;
                default:
                    break;
            }
        }
        switch (state) {
            case 0:
                // Map movement and monsters are frozen while script lines are pending.
                if (messageQueue.size() == 0) {
                    updateMovement();
                    updateMonsters();
                }
                break;
            case 4:
                updateWalk();
                break;
            case 6:
                // enemies whose gauge is full take their turn
                for (int i = 0; i < enemies.length; i++) {
                    // Gauges are clamped to cooldown below, so equality means full. Enemies are
                    // checked before the party, so an enemy wins a tie, and the return after one
                    // action lets only one actor act per tick.
                    if (!enemies[i].died && enemyGauge[i] == enemies[i].cooldown) {
                        // Eight status slots tick down once per turn. Status 4 is never counted
                        // down here. When a slot reaches 0, its bonus returns to the neutral 100.
                        for (int j = 0; j < 8; j++) {
                            if (enemies[i].skillRemains[j] > 0) {
                                if (enemies[i].skillMagics[j] != 4) {
                                    enemies[i].skillRemains[j]--;
                                }
                                if (enemies[i].skillRemains[j] == 0) {
                                    switch (enemies[i].skillMagics[j]) {
                                        case 5:
                                        case 6:
                                            enemies[i].magicBonus = 100;
                                            break;
                                        case 7:
                                        case 8:
                                            enemies[i].evadeBonus = 100;
                                            break;
                                        case 12:
                                        case 13:
                                            enemies[i].attackBonus = 100;
                                            break;
                                        case 14:
                                        case 15:
                                            enemies[i].defendBonus = 100;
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
                        if (enemies[i].skillMagics[0] != 3 || enemies[i].skillRemains[0] == 0) {
                            escaping = false;
                            defending = false;
                            critical = false;
                            itemUsed = false;
                            usingMagic = false;
                            targetsEnemies = false;
                            targetAll = false;
                            playerTurn = false;
                            actorIndex = i;
                            // About half of the turns cast magic when the enemy has any. magic is
                            // 1-based, 0 meaning none.
                            if (Math.abs(random.nextInt() % 100) < 50 && enemies[i].magic != 0) {
                                usingMagic = true;
                                magicIndex = enemies[i].magic - 1;
                                // Nonzero attribute 1 picks targets from the enemies array;
                                // nonzero attribute 4 hits every target instead of one.
                                if (getMagicAttribute(magicIndex, 1) != 0) {
                                    targetsEnemies = true;
                                    if (getMagicAttribute(magicIndex, 4) == 0) {
                                        // Needs at least one living member in the chosen list,
                                        // since the loop redraws until it hits one.
                                        do {
                                            targetIndex = Math.abs(random.nextInt()) % enemies.length;
                                        } while (enemies[targetIndex].died);
                                    } else {
                                        targetAll = true;
                                    }
                                } else if (getMagicAttribute(magicIndex, 4) == 0) {
                                    do {
                                        targetIndex = Math.abs(random.nextInt()) % party.size();
                                    } while (((Actor) party.elementAt(targetIndex)).died);
                                } else {
                                    targetAll = true;
                                }
                                usingMagic = true;
                                calculateDamage();
                                loadMagicImages();
                                state = 19;
                            } else {
                                do {
                                    targetIndex = Math.abs(random.nextInt()) % party.size();
                                } while (((Actor) party.elementAt(targetIndex)).died);
                                Actor target = (Actor) party.elementAt(targetIndex);
                                // A target whose slot 5 holds status 10 with turns left takes no
                                // physical damage.
                                if (target.skillMagics[5] == 10 && target.skillRemains[5] != 0) {
                                    damage[0] = 0;
                                } else {
                                    // Status 9 in the attacker's slot 4 cuts its hit chance from
                                    // 80% to 50%.
                                    if (enemies[actorIndex].skillMagics[4] == 9 && enemies[actorIndex].skillRemains[4] != 0) {
                                        if (rollChance(50)) {
                                            // The enemy's hp field is the attack value, reduced by
                                            // the target's power scaled by defendBonus percent,
                                            // then raised 10%. Example: hp 50, power 20,
                                            // defendBonus 100 gives (50 - 20) * 110 / 100 = 33.
                                            damage[0] = (enemies[actorIndex].hp - target.power * target.defendBonus / 100) * 110 / 100;
                                        } else {
                                            damage[0] = 0;
                                        }
                                    } else if (rollChance(80)) {
                                        damage[0] = (enemies[actorIndex].hp - target.power * target.defendBonus / 100) * 110 / 100;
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
                                        // attackBonus is a percentage, so 100 leaves damage
                                        // unchanged, and a critical roll doubles the result.
                                        damage[0] = damage[0] * enemies[actorIndex].attackBonus / 100;
                                        if (rollChance(enemies[actorIndex].critRate)) {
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
                    if (!actor.died && partyGauge[i] == actor.cooldown) {
                        for (int j = 0; j < 8; j++) {
                            if (actor.skillRemains[j] > 0) {
                                if (actor.skillMagics[j] != 4) {
                                    actor.skillRemains[j]--;
                                }
                                if (actor.skillRemains[j] == 0) {
                                    switch (actor.skillMagics[j]) {
                                        case 5:
                                        case 6:
                                            actor.magicBonus = 100;
                                            break;
                                        case 7:
                                        case 8:
                                            actor.evadeBonus = 100;
                                            break;
                                        case 12:
                                        case 13:
                                            actor.attackBonus = 100;
                                            break;
                                        case 14:
                                        case 15:
                                            actor.defendBonus = 100;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        escaping = false;
                        critical = false;
                        defending = false;
                        usingMagic = false;
                        targetAll = false;
                        playerTurn = true;
                        partyGauge[i] = 0;
                        actorIndex = i;
                        targetsEnemies = false;
                        itemUsed = false;
                        ((Actor) party.elementAt(actorIndex)).onShield = false;
                        // As with enemies, status 3 in slot 0 skips the menu but still uses up the
                        // zeroed gauge, and the loop moves on to the next member.
                        if (actor.skillMagics[0] != 3 || actor.skillRemains[0] == 0) {
                            String[] commands = {"攻击", "防御", "技能", "物品", "逃跑"};
                            battleMenu = new MenuPanel(commands.length, commands, 172, 80, 58);
                            state = 20;
                            return;
                        }
                    }
                }
                // fill the turn gauges, slowed or hastened by status effects
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].died) {
                        if (enemies[i].skillMagics[0] == 2 && enemies[i].skillRemains[0] > 0) {
                            enemyGauge[i] += enemies[i].speed - 2;
                        } else if (enemies[i].skillMagics[0] == 1 && enemies[i].skillRemains[0] > 0) {
                            enemyGauge[i] += enemies[i].speed + 2;
                        } else {
                            enemyGauge[i] += enemies[i].speed;
                        }
                        // Clamping is what makes the equality test above work.
                        if (enemyGauge[i] > enemies[i].cooldown) {
                            enemyGauge[i] = enemies[i].cooldown;
                        }
                    } else {
                        enemyGauge[i] = 0;
                    }
                }
                for (int i = 0; i < party.size(); i++) {
                    Actor actor = (Actor) party.elementAt(i);
                    if (!actor.died) {
                        if (actor.skillMagics[0] == 2 && actor.skillRemains[0] > 0) {
                            partyGauge[i] += actor.speed - 2;
                        } else if (actor.skillMagics[0] == 1 && actor.skillRemains[0] > 0) {
                            partyGauge[i] += actor.speed + 2;
                        } else {
                            partyGauge[i] += actor.speed;
                        }
                        if (partyGauge[i] > actor.cooldown) {
                            partyGauge[i] = actor.cooldown;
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
                refresh();
                break;
            case 9:
            case 10:
            case 51:
                updateParticles();
                break;
            case 19:
                // enemy attack animation
                if (enemies[actorIndex].animCount > 1) {
                    enemies[actorIndex].sprite.setFrame(animFrame >> 1);
                    animFrame++;
                    if (animFrame > ((enemies[actorIndex].animCount - 1) << 1) - 1) {
                        enemies[actorIndex].sprite.setFrame(0);
                        animFrame = 0;
                        playerTurn = false;
                        if (usingMagic) {
                            state = 40;
                            break;
                        }
                        state = 24;
                    }
                    break;
                }
                animFrame++;
                if (animFrame > 5) {
                    animFrame = 0;
                    playerTurn = false;
                    if (usingMagic) {
                        state = 40;
                        break;
                    }
                    state = 24;
                }
                break;
            case 23:
                // party member attack animation
                animFrame++;
                if (animFrame < 8) {
                    ((Actor) party.elementAt(actorIndex)).pose = animFrame / 2 + 1;
                    break;
                }
                animFrame = 0;
                ((Actor) party.elementAt(actorIndex)).pose = 0;
                if (usingMagic) {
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
                        // Any enemy of rank 55 enables the extra 20% drop of item 6 below.
                        if (enemies[i].rank == 55) {
                            midBoss = true;
                        }
                    }
                    gold += totalGold;
                    messageQueue.addElement("得到：" + (totalExp * expMultiplier) + "经验");
                    messageQueue.addElement("得到：" + totalGold + "文");
                    for (int i = 0; i < party.size(); i++) {
                        Actor actor = (Actor) party.elementAt(i);
                        // Every member gets the full multiplied experience, dead ones included;
                        // gold is added once and not multiplied.
                        actor.expCount += totalExp * expMultiplier;
                        if (actor.canLevelUp()) {
                            messageQueue.addElement(actor.name + "升级至:" + actor.level + "级");
                            // Skills are learned only when the reported level equals one of these
                            // cases, chosen by rank.
                            switch (actor.level) {
                                case 15:
                                    if (actor.rank == 1) {
                                        actor.learnSkill(23);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[23]);
                                    }
                                    if (actor.rank == 2) {
                                        actor.learnSkill(17);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[17]);
                                    }
                                    break;
                                case 18:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(3);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[3]);
                                    }
                                    break;
                                case 20:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(2);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[2]);
                                    }
                                    if (actor.rank == 1) {
                                        actor.learnSkill(28);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[28]);
                                    }
                                    break;
                                case 25:
                                    if (actor.rank == 1) {
                                        actor.learnSkill(25);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[25]);
                                    }
                                    if (actor.rank == 2) {
                                        actor.learnSkill(19);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[19]);
                                    }
                                    break;
                                case 28:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(6);
                                        actor.learnSkill(7);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[6]);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[7]);
                                    }
                                    break;
                                case 30:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(5);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[5]);
                                    }
                                    break;
                                case 35:
                                    if (actor.rank == 1) {
                                        actor.learnSkill(24);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[24]);
                                    }
                                    if (actor.rank == 2) {
                                        actor.learnSkill(18);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[18]);
                                    }
                                    break;
                                case 38:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(10);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[10]);
                                    }
                                    break;
                                case 40:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(9);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[9]);
                                    }
                                    break;
                                case 45:
                                    if (actor.rank == 1) {
                                        actor.learnSkill(26);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[26]);
                                    }
                                    if (actor.rank == 2) {
                                        actor.learnSkill(20);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[20]);
                                    }
                                    break;
                                case 48:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(13);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[13]);
                                    }
                                    break;
                                case 50:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(12);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[12]);
                                    }
                                    break;
                                case 55:
                                    if (actor.rank == 1) {
                                        actor.learnSkill(27);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[27]);
                                    }
                                    if (actor.rank == 2) {
                                        actor.learnSkill(21);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[21]);
                                    }
                                    break;
                                case 60:
                                    if (actor.rank == 0) {
                                        actor.learnSkill(15);
                                        messageQueue.addElement(actor.name + "掌握了：" + skillNames[15]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Each drop roll is independent, so one battle can yield several items.
                    if (rollChance(1)) {
                        int chance = Math.abs(random.nextInt() % 17) + 10;
                        itemCounts[itemIds[chance]]++;
                        messageQueue.addElement("得到：" + itemNames[itemIds[chance]] + "一个");
                    }
                    if (rollChance(5)) {
                        int chance = Math.abs(random.nextInt() % 5) + 5;
                        itemCounts[itemIds[chance]]++;
                        messageQueue.addElement("得到：" + itemNames[itemIds[chance]] + "一个");
                    }
                    if (rollChance(20)) {
                        int chance = Math.abs(random.nextInt() % 5);
                        itemCounts[itemIds[chance]]++;
                        messageQueue.addElement("得到：" + itemNames[itemIds[chance]] + "一个");
                    }
                    if (rollChance(20)) {
                        itemCounts[121]++;
                        messageQueue.addElement("得到：" + itemNames[121] + "一个");
                    }
                    int[] items2 = {114, 115, 116, 117, 118, 119, 120};
                    if (rollChance(5)) {
                        int chance = Math.abs(random.nextInt() % 7);
                        itemCounts[items2[chance]]++;
                        messageQueue.addElement("得到：" + itemNames[items2[chance]] + "一个");
                    }
                    if (midBoss && rollChance(20)) {
                        itemCounts[6]++;
                        messageQueue.addElement("得到：传音石一个");
                    }
                    rewardsGiven = true;
                    break;
                }
                // show the reward messages one per tick
                if (messageIndex < messageQueue.size()) {
                    showMessage((String) messageQueue.elementAt(messageIndex));
                }
                messageIndex++;
                if (messageIndex <= messageQueue.size()) {
                    return;
                }
                messageIndex = 0;
                // The queue must be emptied before state returns to 0, because in states 0, 1 and
                // 8 every queued string is run as a script line.
                messageQueue.removeAllElements();
                // Cleared so the next victory grants rewards again.
                rewardsGiven = false;
                if (nextScript != null) {
                    loadScript(bytesToString(pak.getEntry(nextScript)));
                }
                loadNormCIB();
                state = 0;
                break;
            // Each sequence entry is held for 10 ticks, so a 4-entry sequence shows for 40 ticks
            // before input starts.
            case 41:
                tickCount++;
                if (tickCount % 10 == 0) {
                    if (sequenceIndex != sequence.length - 1) {
                        sequenceIndex++;
                        break;
                    }
                    sequenceIndex = 0;
                    tickCount = 0;
                    state = 42;
                }
                break;
            case 42:
                tickCount++;
                // time out after 400 ticks unless the sequence was completed
                if (sequenceIndex != sequence.length && tickCount >= 400) {
                    retryCount++;
                    // retryCount counts both timeouts and successes. The fifth moves to state
                    // 1000000 and resets the count.
                    if (retryCount != 5) {
                        state = returnState;
                        gameFlags[2] = 1;
                        sequenceIndex = 0;
                        waitCounter = 0;
                        succeeded = false;
                        return;
                    }
                    state = 1000000;
                    retryCount = 0;
                }
                // Resolution waits more than 5 ticks after waitCounter. gameFlags[2] ends as 1 on
                // success or timeout and 0 on a completed but unsuccessful attempt.
                if (sequenceIndex == sequence.length && tickCount - waitCounter > 5) {
                    if (succeeded) {
                        retryCount++;
                        if (retryCount == 5) {
                            state = 1000000;
                            retryCount = 0;
                        } else {
                            gameFlags[2] = 1;
                            state = returnState;
                        }
                    } else {
                        gameFlags[2] = 0;
                        state = returnState;
                    }
                    succeeded = false;
                    sequenceIndex = 0;
                    waitCounter = 0;
                    // Drops the sequence images and asks for their memory back before returning.
                    sequenceImages = null;
                    System.gc();
                }
                break;
            case 43:
                tickCount++;
                // Holds for 30 ticks, about 3 seconds, then frees the images and returns.
                if (tickCount > 30) {
                    sequenceIndex = 0;
                    tickCount = 0;
                    sequenceImages = null;
                    System.gc();
                    state = returnState;
                }
                break;
            case 44:
                // Waits for the effect to finish, then 10 more ticks, before releasing it and
                // returning.
                if (effect.finished) {
                    waitCounter++;
                    if (waitCounter >= 10) {
                        effect = null;
                        waitCounter = 0;
                        gameFlags[2] = 1;
                        state = returnState;
                    }
                }
                break;
            case 46:
            case 47:
                // Decremented before the test, so delayTimer must be at least 1 on entry to ever
                // reach 0.
                delayTimer--;
                if (delayTimer == 0) {
                    state = returnState;
                }
                break;
            case 48:
                // Fading takes 16 steps. Fading out must start with fadeLevel of at least 1 to end
                // at 0.
                if (fadingIn) {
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
            long currentTimeMillis = System.currentTimeMillis();
            tick();
            repaint();
            // keep each frame at least 100 ms long
            while (System.currentTimeMillis() - currentTimeMillis <= 100L) {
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
}
