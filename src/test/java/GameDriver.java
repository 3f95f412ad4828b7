import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game as a player does: MicroEmulator's headless device starts the MIDlet once, and
 * each test drives a canvas with keys, ticks and paints.
 */
public class GameDriver {
    static Mid mid;

    public GameCanvas game;
    public Graphics screen = Image.createImage(240, 320).getGraphics();

    static {
        Headless.main(new String[] {"--appclassloader", "system", "Mid"});
        mid = (Mid) MIDletBridge.getCurrentMIDlet();
    }

    // each canvas starts as the program starts: with the archive /ma.pak open
    public GameDriver() {
        GameCanvas.pakArchive = new PackedResources("/ma.pak");
        game = new GameCanvas();
    }

    // the hero walking on the map
    public Actor mapHero() {
        return (Actor) game.actors.elementAt(0);
    }

    public Actor member(int i) {
        return (Actor) game.party.elementAt(i);
    }

    // one frame, as the game loop and the display run it
    public void frame() {
        game.tick();
        game.paint(screen);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    public void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        frame();
    }

    public void hold(int key, int n) {
        game.keyPressed(key);
        frames(n);
        game.keyReleased(key);
        frame();
    }

    // answers dialogs and message boxes until the script has run out
    public void settle() {
        for (int i = 0; i < 200 && (game.state != 0 || game.messages.size() > 0); i++) {
            if (game.state == 2 || game.state == 3 || game.state == 21) {
                press(-5);
            } else {
                frame();
            }
        }
    }

    // queues script lines as loadScript does (each keeps its CR, dropped by the parser)
    public void script(String text) {
        game.messages.removeAllElements();
        game.messageIndex = 0;
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            game.messages.addElement(lines[i] + "\r");
        }
    }

    // a new game, on the map with its first script done
    public static GameDriver onMap() {
        GameDriver d = new GameDriver();
        d.toTitle();
        d.press(-5);
        d.settle();
        return d;
    }

    // from the splash through the music prompt (music off) to the title
    public void toTitle() {
        frames(45);
        press(-7);
        frames(40);
    }
}
