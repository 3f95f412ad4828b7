/*
 * Holds one combatant's stats, images and status effects, built from one row of the GameCanvas
 * actor tables. The constructor reads the table columns. For the levelling rows it then runs
 * recalculateStats, which derives health, mana, hit and crit chances, attack and defences from
 * physique, spirit, luck, level and tierDivisor. checkLevelUp, equipItem and unequipItem change
 * physique and spirit and then call recalculateStats again. draw paints the map sprite. drawAt
 * paints the battle figure and its effect icons, which addEffect sets. loadImages must run before
 * drawAt for kinds 0..2, and releaseResources drops those images again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Combatant built from row index of the GameCanvas actor table. Indices 0..2 and 18 take the
 * levelling path.
 */
public class Actor {

    public int listIndex;
    public int kind;
    public String name;
    public int gaugeMax;
    public int agility;
    public int health;
    public int maxHealth;
    public int mana;
    public int maxMana;
    public int tierDivisor;
    public int expReward;
    public int goldReward;
    public int attack;
    public int spellPower;
    public int spellDefense;
    public int defense;
    public int frameWidth;
    public int frameHeight;
    public int frameRows;
    public int framesPerRow;
    public int moveStep;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public Sprite sprite;
    public Image spriteSheet;
    public Image deadSheet;
    /**
     * Step counter 0..7 kept by nextFrame; draw maps it through frameOffsets to a column inside
     * the current direction's row.
     */
    public int frame;
    /**
     * 0 down, 1 left, 2 up, 3 right, as move applies it; draw picks sprite rows 0, 2, 1 and 3 for
     * these.
     */
    public int direction;
    public int posX;
    public int posY;
    public int drawOffsetX;
    public int drawOffsetY;
    public int pauseTimer;
    /**
     * Column of the clipWidth-wide frame that drawAt shows from spriteSheet; level-up and
     * releaseResources reset it to 0.
     */
    public int column;
    public boolean isPlayer;
    public boolean isVisible;
    public String title;
    public boolean isDead;
    public boolean isAttacking;
    public int comboDelay;
    public boolean isDefending;
    public int level;
    public int experience;
    public int nextLevelExp;
    public int physique;
    public int spirit;
    public int hitChance;
    public int critChance;
    public int spellCritChance;
    /**
     * addEffect overwrites these with 200 or 50 rather than scaling the current value.
     */
    public int defenseBoost;
    public int spellDefenseBoost;
    public int attackBoost;
    public int spellBoost;
    /**
     * Five slots holding item id plus 1, so 0 means empty; only the levelling rows get this array.
     */
    public int[] equipped;
    /**
     * Skill ids stored plus 1, with 0 for a free slot; addSkill fills this and getSkills compacts
     * it.
     */
    public int[] skills;
    /**
     * Parallel to effectTimers: addEffect writes an effect id into the fixed slot of its group and
     * a timer at the same index; drawAt shows an icon where both are non-zero.
     */
    public int[] effectSlots;
    public int[] effectTimers;
    public int animMode;
    public int luck;
    /**
     * Column per walk step: steps 0..7 give columns 0,0,1,1,0,0,2,2, so each pose lasts two steps.
     */
    public int[] frameOffsets = {0, 0, 1, 1, 0, 0, 2, 2};
    public int drawMode;
    public Image effectImage;
    public int animTick;
    public boolean isSelected;
    /**
     * Frame size in spriteSheet for kinds 0..2, used by drawAt to clip out one column.
     */
    public int clipWidth[] = {30, 25, 20};
    public int clipHeight[] = {45, 77, 65};
    // map script of this actor, run by the action key
    public String scriptName;
    public boolean isPickup;
    public int variableIndex;
    // wanders on the map
    public boolean wanders;
    public boolean autoTrigger;
    public boolean controllable = true;
    public boolean hidden;
    public int stepCount;
    // table row this actor was built from
    public int typeId;

    /**
     * index 0 is the player. Stats come from columns 0..22 of the actor table. The four boosts
     * are percentages starting at 100.
     */
    public Actor(int index, int listIndex) {
        if (index == 0) {
            isPlayer = true;
        }
        this.listIndex = listIndex;
        typeId = index;
        kind = GameCanvas.getActorValue(index, 0);
        name = GameCanvas.actorNames[index];
        gaugeMax = GameCanvas.getActorValue(index, 1);
        agility = GameCanvas.getActorValue(index, 2);
        // Health and mana start full from the table; the levelling branch overwrites both after
        // recalculateStats.
        health = maxHealth = GameCanvas.getActorValue(index, 3);
        mana = maxMana = GameCanvas.getActorValue(index, 4);
        tierDivisor = GameCanvas.getActorValue(index, 5);
        expReward = GameCanvas.getActorValue(index, 6);
        luck = GameCanvas.getActorValue(index, 7);
        goldReward = GameCanvas.getActorValue(index, 8);
        attack = GameCanvas.getActorValue(index, 9);
        defense = GameCanvas.getActorValue(index, 10);
        spellPower = GameCanvas.getActorValue(index, 11);
        spellDefense = GameCanvas.getActorValue(index, 12);
        animMode = GameCanvas.getActorValue(index, 13);
        frameWidth = GameCanvas.getActorValue(index, 14);
        frameHeight = GameCanvas.getActorValue(index, 15);
        frameRows = GameCanvas.getActorValue(index, 16);
        framesPerRow = GameCanvas.getActorValue(index, 17);
        moveStep = GameCanvas.getActorValue(index, 18);
        boxX = GameCanvas.getActorValue(index, 19);
        boxY = GameCanvas.getActorValue(index, 20);
        boxWidth = GameCanvas.getActorValue(index, 21);
        boxHeight = GameCanvas.getActorValue(index, 22);
        defenseBoost = 100;
        spellDefenseBoost = 100;
        attackBoost = 100;
        spellBoost = 100;
        effectSlots = new int[8];
        effectTimers = new int[8];

        // Other rows keep their table stats and get 15% more on both attack and spell boosts: 100
        // + 1500/100 = 115.
        if ((index >= 3) && (index != 18)) {
            attackBoost = attackBoost + ((attackBoost * 15) / 100);
            spellBoost = spellBoost + ((spellBoost * 15) / 100);
            sprite = new Sprite(GameCanvas.loadImage("/fightman/" + GameCanvas.actorImageFiles[index]), frameWidth, frameHeight);
        } else {
            // Levelling rows load their sprite from /co/ and start at level 1, needing 100
            // experience.
            sprite = new Sprite(GameCanvas.loadImage("/co/" + GameCanvas.actorImageFiles[index]), frameWidth, frameHeight);
            level = 1;
            nextLevelExp = 100;
            equipped = new int[5];
            // Only rows 0..2 get a skill list and starting physique and spirit; the first skill is
            // stored in the same plus-one form that addSkill uses.
            switch (index) {
                case 0:
                    skills = new int[16];
                    skills[0] = 1;
                    physique = 14;
                    spirit = 16;
                    break;
                case 1:
                    skills = new int[6];
                    skills[0] = 23;
                    physique = 16;
                    spirit = 14;
                    break;
                case 2:
                    skills = new int[7];
                    skills[0] = 17;
                    physique = 20;
                    spirit = 10;
                    break;
            }

            // Derived stats replace the table values; with physique 14 and spirit 16, row 0 starts
            // with 70 health and 80 mana.
            recalculateStats();
            health = maxHealth;
            mana = maxMana;
        }
    }

    /**
     * Integer arithmetic throughout; tierDivisor must be non-zero and luck not -1. With
     * physique 14 and luck 1: maxHealth 70, hitChance 400/10 = 40 plus 40% = 56,
     * critChance 14/100 = 0.
     */
    public void recalculateStats() {
        maxHealth = physique * 5;
        maxMana = spirit * 5;
        hitChance = (400 * luck) / (5 * (luck + 1));
        hitChance = hitChance + ((hitChance * 40) / 100);
        critChance = (luck * physique) / ((luck + 1) * 50);
        spellCritChance = (luck * spirit) / ((luck + 1) * 50);
        attack = (physique * 2) / tierDivisor;
        defense = (physique / tierDivisor) + (level / 5);
        spellPower = ((spirit * 3) / tierDivisor) + level;
        spellDefense = ((spirit * 2) / tierDivisor) + (level / 5);
    }

    /**
     * Paints the map sprite at posX/posY plus the draw offsets; a dead or hidden actor draws
     * nothing.
     */
    public void draw(Graphics g) {
        if (isDead || hidden) {
            return;
        }
        switch (drawMode) {
            case 0:
                // Frame index is the walk column from frameOffsets plus the start of the
                // direction's row. With framesPerRow 3, direction 1 and frame 6: 2 + 6 = 8.
                int rawFrame = 0;
                switch (direction) {
                    case 0:
                        rawFrame = frameOffsets[frame];
                        break;
                    case 1:
                        rawFrame = frameOffsets[frame] + (framesPerRow * 2);
                        break;
                    case 2:
                        rawFrame = frameOffsets[frame] + framesPerRow;
                        break;
                    case 3:
                        rawFrame = frameOffsets[frame] + (framesPerRow * 3);
                        break;
                }
                // An index past the sheet's last frame falls back to frame 0 and resets the step;
                // a sheet of 1 row by 3 frames allows only 0..2.
                if (rawFrame > (frameRows * framesPerRow) - 1) {
                    frame = 0;
                    rawFrame = 0;
                }
                //set shadow
                if (animMode == 0) {
                    g.setColor(0);
                    // The shadow is a black ellipse, boxWidth wide and 10 high, drawn under the
                    // hitbox at the bottom of the frame.
                    g.fillArc(posX + drawOffsetX + boxX, posY + drawOffsetY + frameHeight - 10, boxWidth, 10, 0, 360);
                }
                int yOffset = 0;
                // Mode 2 shifts the sprite down by 0..2 px on each paint. Modes 3 and 4 ignore
                // direction and loop on their own tick, halved so each frame shows for two paints:
                // frames 0..2 for mode 3 and 0..3 for mode 4.
                switch (animMode) {
                    case 1:
                        break;
                    case 2:
                        yOffset = Math.abs(GameCanvas.random.nextInt() % 3);
                        break;
                    case 3:
                        animTick++;
                        if (animTick > 5) {
                            animTick = 0;
                        }
                        rawFrame = animTick >> 1;
                        break;
                    case 4:
                        animTick++;
                        if (animTick > 7) {
                            animTick = 0;
                        }
                        rawFrame = animTick >> 1;
                        break;
                }
                this.sprite.setFrame(rawFrame);
                // A selected actor of kind 0 always shows frame 3, overriding the animation.
                if ((isSelected) && (kind == 0)) {
                    this.sprite.setFrame(3);
                }
                this.sprite.setPosition(posX + drawOffsetX, posY + drawOffsetY + yOffset);
                this.sprite.paint(g);
                break;
            case 1:
                // Mode 1 shows one half of effectImage as a two-frame strip. Ticks 0..2 give
                // animTick/3 = 0 (left half). Ticks 3..5 give 1, which shifts the image left by
                // half its width behind the clip.
                animTick++;
                if (animTick > 5) {
                    animTick = 0;
                }
                g.setClip(posX + drawOffsetX, posY + drawOffsetY, effectImage.getWidth() >> 1, effectImage.getHeight());

                g.drawImage(effectImage, (posX + drawOffsetX) - (effectImage.getWidth() >> 1) * (animTick / 3), posY + drawOffsetY, 0);
                // The clip is reset to the full 240 by 320 screen so that later drawing is not
                // cut.
                g.setClip(0, 0, 240, 320);
                break;
        }
    }

    /**
     * Spends experience on as many levels as it covers, up to 99, healing and reviving on each
     * one. From level 1 with 100 needed and 250 experience: level 2 with 150 left and 150 needed,
     * then level 3 with 0 left and 200 needed. Returns whether any level was gained.
     */
    public boolean checkLevelUp() {
        boolean didLevelUp = false;

        if (level < 99) {
            while (experience >= nextLevelExp && level < 99) {
                isDead = false;
                column = 0;
                didLevelUp = true;
                level++;
                experience -= nextLevelExp;
                // The increment uses the new level: 50 while it is 2..4, 100 at 5..9, 150 at
                // 10..14.
                nextLevelExp = nextLevelExp + (50 * ((level / 5) + 1));
                // Kind sets the growth: kind 0 leans to spirit and kind 2 to physique; luck rises
                // on every 3rd, 2nd or 5th level respectively.
                switch (kind) {
                    case 0:
                        physique += 2;
                        spirit += 6;
                        if (level % 3 == 0) {
                            luck++;
                        }
                        break;
                    case 1:
                        physique += 3;
                        spirit += 5;
                        if (level % 2 == 0) {
                            luck++;
                        }
                        break;
                    case 2:
                        physique += 6;
                        spirit += 2;
                        if (level % 5 == 0) {
                            luck++;
                        }
                        break;
                }
                recalculateStats();
                health = maxHealth;
                mana = maxMana;
            }
        } else {
            // At level 99 or above, experience is set back to the threshold on each call, so it
            // never grows past it.
            experience = nextLevelExp;
        }
        return didLevelUp;
    }

    /**
     * Item column 2 holds the slot plus 1, and columns 6 and 7 hold the physique and spirit
     * bonuses. Any item already in the slot goes back to inventory first. Then one of this item
     * leaves itemCounts and the stats are derived again; health and mana are not refilled here.
     */
    public void equipItem(int itemId) {
        int slot = GameCanvas.getItemValue(itemId, 2) - 1;
        if (slot < 5) {
            unequipItem(slot);
            physique += GameCanvas.getItemValue(itemId, 6);
            spirit += GameCanvas.getItemValue(itemId, 7);
            equipped[slot] = itemId + 1;
            GameCanvas.itemCounts[itemId]--;
            recalculateStats();
        }
    }

    /**
     * Reverses equipItem: the item returns to inventory and its physique and spirit bonuses are
     * removed.
     */
    public void unequipItem(int slot) {
        if (equipped[slot] != 0) {
            GameCanvas.itemCounts[equipped[slot] - 1]++;
            physique -= GameCanvas.getItemValue(equipped[slot] - 1, 6);
            spirit -= GameCanvas.getItemValue(equipped[slot] - 1, 7);
            equipped[slot] = 0;
            recalculateStats();
        }
    }

    /**
     * Writes skillId plus 1 into the first free slot; if every slot is taken, the skill is not
     * added.
     */
    public void addSkill(int skillId) {
        for (int a = 0; a < skills.length; a++) {
            if (skills[a] == 0) {
                skills[a] = skillId + 1;
                break;
            }
        }
    }

    /**
     * Returns the stored plus-one ids with empty slots removed, in slot order. With none stored it
     * returns {0}, so the array is never empty.
     */
    public int[] getSkills() {
        int total = 0;
        int result[];
        int counter = 0;
        for (int a = 0; a < skills.length; a++) {
            if (skills[a] > 0) {
                total++;
            }
        }
        if (total == 0) {
            result = new int[1];
            result[0] = 0;
            return result;
        } else {
            result = new int[total];
            for (int b = 0; b < skills.length; b++) {
                if (skills[b] > 0) {
                    result[counter] = skills[b];
                    counter++;
                }
            }
        }
        return result;
    }

    /**
     * Battle sheets are chosen by kind, not by row: kind 1 loads /fightman/1.png and
     * /fightman/dead1.png. drawAt needs both for kinds 0..2.
     */
    public void loadImages() {
        spriteSheet = GameCanvas.loadImage("/fightman/" + kind + ".png");
        deadSheet = GameCanvas.loadImage("/fightman/dead" + kind + ".png");
    }

    /**
     * A dead actor comes back with 1 health, every effect slot and timer is cleared, and both
     * battle sheets are dropped before a garbage collection is requested.
     */
    public void releaseResources() {
        if (isDead) {
            column = 0;
            isDead = false;
            health = 1;
        }
        isAttacking = false;
        spriteSheet = null;
        deadSheet = null;
        int a;
        for (a = 0; a < effectSlots.length; a++) {
            effectSlots[a] = 0;
            effectTimers[a] = 0;
        }
        System.gc();
    }

    /**
     * (x, y) is the bottom centre of the figure. Kinds 0..2 clip one clipWidth-wide frame,
     * chosen by column, from spriteSheet, so loadImages must have run first. Effect icons run
     * along the bottom edge 12 px apart.
     */
    public void drawAt(Graphics g, int x, int y) {
        int activeIcons = 0;

        if (kind < 3) {
            if (isDead) {
                g.drawImage(deadSheet, x - (deadSheet.getWidth() >> 1), y - deadSheet.getHeight(), 0);
            } else {
                // The clip is one frame wide and tall, with its bottom centre at (x, y). The sheet
                // is shifted left by column frames so that the chosen frame lands inside the clip.
                g.setClip(x - (clipWidth[kind] >> 1), y - clipHeight[kind], clipWidth[kind], clipHeight[kind]);
                g.drawImage(spriteSheet, (x - (column * clipWidth[kind])) - (clipWidth[kind] >> 1), y - clipHeight[kind], 0);
                g.setClip(0, 0, 240, 320);
            }
        } else {
            // Other kinds paint their Sprite at whatever frame it currently holds.
            sprite.setPosition(x - (frameWidth >> 1), y - frameHeight);
            sprite.paint(g);
        }

        for (int a = 0; a < effectSlots.length; a++) {
            if ((effectSlots[a] != 0) && (effectTimers[a] != 0)) {
                // Icons pack left to right from the frame's left edge, so an empty slot leaves no
                // gap. A timer of -1, as effect 4 sets, also counts as active.
                g.drawImage(GameCanvas.debuffIcons[effectSlots[a] - 1], (x - (frameWidth >> 1)) + (activeIcons * 12), y, 0);
                activeIcons++;
            }
        }
    }

    /**
     * Steps moveStep pixels in the facing direction; any other direction value does not move the
     * actor.
     */
    public void move() {
        switch (direction) {
            case 0:
                posY += moveStep;
                break;
            case 1:
                posX -= moveStep;
                break;
            case 2:
                posY -= moveStep;
                break;
            case 3:
                posX += moveStep;
                break;
        }
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Cycles 0..7, matching the eight entries of frameOffsets.
     */
    public void nextFrame() {
        frame++;
        if (frame > 7) {
            frame = 0;
        }
    }

    /**
     * Each effect group owns one slot, so a new effect replaces the other effect of its group; for
     * example, 6 after 5 sets spellBoost from 200 to 50. Buff and debuff pairs set the boost
     * outright. Ids outside 1..15 change nothing.
     */
    public void addEffect(int effectId) {
        switch (effectId) {
            case 1:
            case 2:
            case 3:
                effectSlots[0] = effectId;
                effectTimers[0] = 3;
                break;
            case 4:
                effectSlots[1] = effectId;
                // Effect 4 gets timer -1 rather than a count of 3 like the others.
                effectTimers[1] = -1;
                break;
            case 5:
                effectSlots[2] = effectId;
                effectTimers[2] = 3;
                spellBoost = 200;
                break;
            case 6:
                effectSlots[2] = effectId;
                effectTimers[2] = 3;
                spellBoost = 50;
                break;
            case 7:
                effectSlots[3] = effectId;
                effectTimers[3] = 3;
                spellDefenseBoost = 200;
                break;
            case 8:
                effectSlots[3] = effectId;
                effectTimers[3] = 3;
                spellDefenseBoost = 50;
                break;
            case 9:
                effectSlots[4] = effectId;
                effectTimers[4] = 3;
                break;
            case 10:
            case 11:
                effectSlots[5] = effectId;
                effectTimers[5] = 3;
                break;
            case 12:
                effectSlots[6] = effectId;
                effectTimers[6] = 3;
                attackBoost = 200;
                break;
            case 13:
                effectSlots[6] = effectId;
                effectTimers[6] = 3;
                attackBoost = 50;
                break;
            case 14:
                effectSlots[7] = effectId;
                effectTimers[7] = 3;
                defenseBoost = 200;
                break;
            case 15:
                effectSlots[7] = effectId;
                effectTimers[7] = 3;
                defenseBoost = 50;
                break;
        }
    }

}
