import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music. Track n is the resource /music/n.wav. The game thread calls update() every
 * frame; it starts the requested track when nothing plays it. A missing or unplayable track
 * (e.g. no sound device) is skipped silently.
 */
public class AudioPlayer {
    // False while the game is paused (hideNotify).
    boolean active = true;
    // Volume level 0..5; 0 = silent. Saved in record 6, loaded with default 2.
    int volumeLevel = 2;

    // Track asked for by play(); -1 = none.
    private int requested = -1;
    // Track last started (or tried); -1 = none, so update() starts the requested one.
    private int started = -1;
    private Player player;

    public AudioPlayer() {
    }

    // Asks for track n; update() starts it.
    synchronized void play(int n) {
        if (n != requested) {
            requested = n;
            refresh();
        }
    }

    // Starts the requested track if it is not playing yet and sound is on.
    synchronized void update() {
        if (!active || volumeLevel <= 0 || requested < 0 || started == requested) {
            return;
        }
        close();
        started = requested;
        try {
            InputStream in = getClass().getResourceAsStream("/music/" + requested + ".wav");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            if (player == null) {
                return;
            }
            player.realize();
            player.prefetch();
            // The victory tune (5) plays once; the others loop.
            if (requested != 5) {
                player.setLoopCount(-1);
            }
            applyVolume();
            player.start();
        } catch (Throwable t) {
            // No sound here: carry on without this track.
            close();
        }
    }

    // Stops and closes the current track; update() restarts it later.
    synchronized void refresh() {
        close();
        started = -1;
    }

    // Changes the volume level by d within 0..5; level 0 stops the music.
    synchronized void adjustVolume(int d) {
        volumeLevel += d;
        if (volumeLevel < 0) {
            volumeLevel = 0;
        }
        if (volumeLevel > 5) {
            volumeLevel = 5;
        }
        if (volumeLevel == 0) {
            refresh();
        } else {
            applyVolume();
        }
    }

    private void applyVolume() {
        if (player == null) {
            return;
        }
        try {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(20 * volumeLevel);
            }
        } catch (Throwable t) {
            // Volume not adjustable here.
        }
    }

    private void close() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable t) {
            // Already stopped.
        }
        try {
            player.close();
        } catch (Throwable t) {
            // Nothing left to free.
        }
        player = null;
    }
}
