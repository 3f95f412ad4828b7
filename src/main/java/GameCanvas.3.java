import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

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

    public boolean[] flags = { false, false, false };
    public int phase;
    public boolean running = true;
    public String productCode = "PA0803";
    public SmsSender assets;
    public long minutesLeft;
    public static Random random = new Random();
    public int state;
    public String levelTitle;
    public int[] collected = new int[MAX_BAGS];
    public int[] attributes = new int[29];
    public boolean dirty;
    public Image background;
    public Vector messages = new Vector(90);
    public Vector party = new Vector(PARTY_SIZE); // Track characters in party
    public Vector actors = new Vector(MAX_ACTORS); // Hero first, then the other actors on the map
    public int heroDirection;
    public int exp;
    public int damageScale;
    public int activeIndex;
    public int[] encounterTable;
    public int[] choiceValues;
    public boolean isFading;
    public int encounterDelay;
    public int encounterChance;
    public int loadCounter;
    public Actor[] enemies;
    public String nextScene;
    public Image battleBackground;
    public Image frameImage;

    public int[] cooldowns = new int[3];
    public int[] costs = new int[3];
    public int eventIndex;
    public int scrollAmount;
    public int scrollProgress;
    public boolean musicOn = true;
    public MidiPlayer bgMusic;
    public boolean cameraLocked;
    public Image[] dialogImages;
    public boolean hudVisible;
    public boolean dialogOpen;
    public boolean battleEnded;
    public int mapColumns;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public String[] buffNames;
    public int cameraY;
    public int cameraX2;

    public static PackedResources pakArchive = new PackedResources("/ma.pak");

    protected void hideNotify() {

    }

    protected void showNotify() {

    }

    /** Polls directional inputs and moves hero if not colliding. */
    public void updateMovement() {
        Actor hero = (Actor) actors.elementAt(0);
        if (cameraLocked) {
            hero.setDirection(HOLD_LEFT);
            if (canMove(hero.x - hero.speed, hero.y, hero, true)) {
                movePlayer(HOLD_LEFT);
            }
        }
        if (hudVisible) {
            hero.setDirection(HOLD_RIGHT);

            if (canMove(hero.x + hero.speed, hero.y, hero, true)) {
                movePlayer(HOLD_RIGHT);
            }
        }
        if (dialogOpen) {
            hero.setDirection(HOLD_UP);

            if (canMove(hero.x, hero.y - hero.speed, hero, true)) {
                movePlayer(HOLD_UP);
            }
        }

        if (battleEnded) {
            hero.setDirection(HOLD_DOWN);

            if (canMove(hero.x, hero.y + hero.speed, hero, true)) {
                movePlayer(HOLD_DOWN);
            }
        }

        if (cameraLocked || hudVisible || dialogOpen || battleEnded) {
            loadCounter++;
            // Map pixel of the hero's centre: the camera offsets are 0 at the top-left and go
            // negative as the view scrolls, so subtracting them converts screen to map position.
            int px = hero.x - cameraY + hero.offsetX + (hero.width >> 1);
            int py = hero.y - cameraX2 + hero.offsetY + (hero.height >> 1);

            if (indexOfTileCode(px, py) > -1) {
                String tileCode = "/" + buffNames[indexOfTileCode(px, py)];
                levelTitle = tileCode;
                loadScript(bytesToString(pakArchive.getEntryBytes("/" + buffNames[indexOfTileCode(px, py)])));
                // Returning here skips the encounter roll on the step that entered a tile trigger.
                return;
            } else if (isFading && loadCounter > encounterDelay && Math.abs(random.nextInt()) % 100 < encounterChance && running) {
                enterBattle(BATTLE_RANDOM, null);
            }
        }
    }

    private void enterBattle(int mode, String nextScene) {
        // The four direction flags are cleared so the hero does not keep walking once the battle
        // ends.
        messages.removeAllElements();
        clearQueuedAction();
        hudVisible = false;
        cameraLocked = false;
        battleEnded = false;
        dialogOpen = false;
        this.nextScene = null;
        if (musicOn) {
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
        frameImage = loadImage("/ui/fs.png");

        dialogImages = new Image[4];

        dialogImages[0] = loadImage("/ui/hard.png");
        dialogImages[1] = loadImage("/ui/shard.png");
        dialogImages[2] = loadImage("/ui/magic.png");
        dialogImages[3] = loadImage("/fightman/gongji.png");

        for (int i = 0; i < party.size(); i++) {
            ((Actor) party.elementAt(i)).reset();
        }
        cooldowns[0] = 0;
        cooldowns[1] = 0;
        cooldowns[2] = 0;
        costs[0] = 0;
        costs[1] = 0;
        costs[2] = 0;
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
            // choiceValues is consumed and nulled, so it must be set again before every fixed
            // battle.
            enemies = new Actor[choiceValues.length];
            for (int i = 0; i < choiceValues.length; i++) {
                enemies[i] = new Actor(choiceValues[i], 0);
            }
            choiceValues = null;
            break;
        }
        default: {
        }
        }
        // Restarts the encounter delay counted in updateMovement.
        loadCounter = 0;
        this.nextScene = nextScene;
        state = STATE_BATTLE;
    }

    /** Whether the camera can still scroll toward the given side with the hero past the screen middle. */
    private boolean isAtEdge(int side) {
        Actor hero = (Actor) actors.elementAt(0);
        switch (side) {
        case HOLD_DOWN:
            // The vertical camera range runs from 0 down to -(mapRows * tileHeight -
            // SCREEN_HEIGHT); with 15 rows of 32 pixels that is 0 to -160.
            if (cameraX2 > -(mapRows * tileHeight - SCREEN_HEIGHT)) {
                return hero.y + hero.offsetY >= SCREEN_HEIGHT / 2;
            }
            break;
        case HOLD_LEFT:
            if (cameraY != 0) {
                return hero.x + hero.offsetX <= SCREEN_WIDTH / 2;
            }
            break;
        case HOLD_UP:
            if (cameraX2 != 0) {
                return hero.y + hero.offsetY <= SCREEN_HEIGHT / 2;
            }
            break;
        case HOLD_RIGHT:
            if (cameraY > -(mapColumns * tileWidth - SCREEN_WIDTH)) {
                return hero.x + hero.offsetX >= SCREEN_WIDTH / 2;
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
        while (hero.x - cameraY < px) {
            movePlayer(HOLD_RIGHT);
        }

        while (hero.x - cameraY > px) {
            movePlayer(HOLD_LEFT);
        }

        while (hero.y - cameraX2 < py) {
            movePlayer(HOLD_DOWN);
        }

        while (hero.y - cameraX2 > py) {
            movePlayer(HOLD_UP);
        }
    }

    /** Checks the spot in front of the hero for an actor or a tile trigger and runs its script */
    private void checkCollisions() {
        Actor hero = (Actor) actors.elementAt(0);

        int x = 0;
        int y = 0;
        switch (hero.direction) {
        case HOLD_DOWN:
            x = hero.x + hero.offsetX;
            y = hero.y + hero.offsetY + hero.speed;
            break;
        case HOLD_LEFT:
            x = hero.x + hero.offsetX - hero.speed;
            y = hero.y + hero.offsetY;
            break;
        case HOLD_UP:
            x = hero.x + hero.offsetX;
            y = hero.y + hero.offsetY - hero.speed;
            break;
        case HOLD_RIGHT:
            x = hero.x + hero.offsetX + hero.speed;
            y = hero.y + hero.offsetY;
            break;
        default:
            break;
        }

        // Index 0 is the hero and is skipped; the first overlapping actor with a script in the
        // archive wins.
        for (int i = 1; i < actors.size(); i++) {
            Actor other = (Actor) actors.elementAt(i);
            if (rectOverlaps(x, y, hero.width, hero.height, other.x + other.offsetX + other.hitOffsetX, other.y + other.offsetY + other.hitOffsetY, other.width, other.height)) {
                if (pakArchive.findIndex(other.assetName) >= 0) {
                    if (other.collectible) {
                        // other.index must stay below MAX_BAGS.
                        collected[other.index] = 1;
                    }
                    loadScript(bytesToString(pakArchive.getEntryBytes(other.assetName)));
                    return;
                }
            }
        }

        // Second probe: one step beyond the middle of the hero's leading edge, in map pixels,
        // tested against tile triggers.
        switch (hero.direction) {
        case HOLD_DOWN:
            x = hero.x + hero.offsetX - cameraY + (hero.width >> 1);
            y = hero.y + hero.offsetY + hero.height + hero.speed - cameraX2;
            break;
        case HOLD_LEFT:
            x = hero.x + hero.offsetX - hero.speed - cameraY;
            y = hero.y + hero.offsetY - cameraX2 + (hero.height >> 1);
            break;
        case HOLD_UP:
            x = hero.x + hero.offsetX - cameraY + (hero.width >> 1);
            y = hero.y + hero.offsetY - hero.speed - cameraX2;
            break;
        case HOLD_RIGHT:
            // Facing right with x 100, offsetX 0, width 16, speed 4 and camera at -40, the probe x
            // is 100 + 16 + 4 + 40 = 160.
            x = hero.x + hero.offsetX + hero.width + hero.speed - cameraY;
            y = hero.y + hero.offsetY - cameraX2 + (hero.height >> 1);
            break;
        default:
            break;
        }

        if (indexOfTileCode(x, y) > -1) {
            String tileCode = "/" + buffNames[indexOfTileCode(x, y)];
            levelTitle = tileCode;
            loadScript(bytesToString(pakArchive.getEntryBytes("/" + buffNames[indexOfTileCode(x, y)])));

        }
    }

    /** Scripted walk of the hero or another actor for a number of steps */
    private void updateWalk() {

        // damageScale counts steps and exp is the step total; with exp 4, calls 1 to 4 walk and
        // call 5 resets and returns to STATE_RUNNING.
        if (damageScale++ < exp) {
            if (activeIndex == 0) {
                Actor hero = (Actor) actors.elementAt(0);
                switch (heroDirection) {
                case HOLD_DOWN:
                    hero.setDirection(HOLD_DOWN);

                    if (canMove(hero.x, hero.y + hero.speed, hero, false)) {
                        movePlayer(HOLD_DOWN);
                    }

                    break;
                case HOLD_LEFT:
                    hero.setDirection(HOLD_LEFT);

                    if (canMove(hero.x - hero.speed, hero.y, hero, false)) {
                        movePlayer(HOLD_LEFT);
                    }

                    break;
                case HOLD_UP:
                    hero.setDirection(HOLD_UP);

                    if (canMove(hero.x, hero.y - hero.speed, hero, false)) {
                        movePlayer(HOLD_UP);
                    }

                    break;
                case HOLD_RIGHT:
                    hero.setDirection(HOLD_RIGHT);

                    if (canMove(hero.x + hero.speed, hero.y, hero, false)) {
                        movePlayer(HOLD_RIGHT);
                    }

                    break;
                default:
                    break;
                }
            } else {
                // Other actors step with advance instead of movePlayer, so the camera never
                // follows them.
                Actor follower = (Actor) actors.elementAt(activeIndex);
                follower.setDirection(heroDirection);

                switch (follower.direction) {
                case HOLD_DOWN:
                    if (canMove(follower.x + cameraY, follower.y + follower.speed + cameraX2, follower, false)) {
                        follower.animate();
                        follower.advance();
                    }
                    break;
                case HOLD_LEFT:
                    if (canMove(follower.x - follower.speed + cameraY, follower.y + cameraX2, follower, false)) {
                        follower.animate();
                        follower.advance();
                    }
                    break;
                case HOLD_UP:
                    if (canMove(follower.x + cameraY, follower.y - follower.speed + cameraX2, follower, false)) {
                        follower.animate();
                        follower.advance();
                    }
                    break;
                case HOLD_RIGHT:
                    if (canMove(follower.x + follower.speed + cameraY, follower.y + cameraX2, follower, false)) {
                        follower.animate();
                        follower.advance();
                    }
                    break;
                default:
                    break;
                }
            }
        } else {
            damageScale = 0;
            state = STATE_RUNNING;
        }
    }

    /** Scrolls camera and hero together until the requested distance is covered */
    private void updateScroll() {
        Actor hero = (Actor) actors.elementAt(0);
        // Progress grows by whole steps, so the scroll can pass scrollAmount by up to speed - 1;
        // amount 10 at speed 4 covers 12. scrollProgress is not reset here, so it must be zeroed
        // before a new scroll starts.
        if (scrollProgress < scrollAmount) {
            scrollProgress += hero.speed;
            switch (eventIndex) {
            case HOLD_DOWN:
                // Camera and hero shift by the same amount, so the hero's map position (hero.y -
                // cameraX2) stays fixed while the view pans.
                cameraX2 += hero.speed;
                hero.y += hero.speed;
                break;
            case HOLD_LEFT:
                cameraY += hero.speed;
                hero.x += hero.speed;
                break;
            case HOLD_UP:
                cameraX2 -= hero.speed;
                hero.y -= hero.speed;
                break;
            case HOLD_RIGHT:
                cameraY -= hero.speed;
                hero.x -= hero.speed;
                break;
            default:
                break;
            }
        } else {
            state = STATE_RUNNING;
        }
    }
}
