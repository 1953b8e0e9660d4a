/*
 * Each load creates an MMAPI player, kind 0 as looping MIDI and kind 3 as WAV, and appends it, or
 * null when creation fails. The returned id is therefore the position of that load. play, stop and
 * isPlaying look up the id and do nothing for a null player or an unknown id.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and effects through MMAPI; a phone without sound plays nothing.
 */
public final class SoundPlayer {

    private static final String[] TYPES = { "audio/midi", null, null, "audio/x-wav" };
    private Vector players = new Vector();

    public int load(InputStream sound, int kind) {
        Player player = null;
        try {
            player = Manager.createPlayer(sound, TYPES[kind]);
            player.realize();
            if (kind == 0) {
                // A loop count of -1 repeats forever; only kind 0 gets it.
                player.setLoopCount(-1);
            }
            player.prefetch();
        } catch (Throwable e) {
            player = null;
        }
        players.addElement(player);
        return players.size() - 1;
    }

    private Player get(int id) {
        return id >= 0 && id < players.size() ? (Player) players.elementAt(id) : null;
    }

    public void play(int id) {
        Player player = get(id);
        try {
            if (player != null) {
                // Stopping and rewinding first makes a repeated play restart from the beginning.
                player.stop();
                player.setMediaTime(0);
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    public boolean isPlaying(int id) {
        Player player = get(id);
        return player != null && player.getState() == Player.STARTED;
    }

    public void stop(int id) {
        Player player = get(id);
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }
}
