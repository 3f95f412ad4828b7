/*
 * Wraps one MMAPI Player that loops a class resource as background music; a missing resource or a
 * failure while building or starting leaves player null, which makes play do nothing. stop and
 * close both release the player for good, so music resumes only from a new MidiPlayer.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: plays one resource in a loop through MMAPI. A missing file or a host
 * without MIDI leaves it silent.
 */
public class MidiPlayer {
    public Player player;

    public MidiPlayer(String path, String type) {
        try {
            InputStream in = MidiPlayer.class.getResourceAsStream(path);
            if (in != null) {
                player = Manager.createPlayer(in, type);
                // A loop count of -1 asks MMAPI to repeat without end.
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
            player = null;
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            player = null;
        }
    }

    public void start() {
        play();
    }

    public void stop() {
        close();
    }

    public void close() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
