import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays a sound track held in memory through javax.microedition.media. The format number that
 * Counter.load gives names the content type; a track without data (format -1) stays silent.
 */
public final class ByteInputPoller extends InputPoller {
    private static final String[] TYPES = {"audio/midi", "audio/x-wav", "audio/amr", null, "audio/mpeg"};

    private final String type;
    private final byte[] data;
    private int repeat = 1;
    private Player player;

    public ByteInputPoller(int format, byte[] data) {
        this.type = format >= 0 && format < TYPES.length ? TYPES[format] : null;
        this.data = data;
    }

    public void play(int volume) {
        if (data == null || type == null) {
            return;
        }
        try {
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), type);
                player.realize();
            }
            if (player.getState() == Player.STARTED) {
                return;
            }
            player.setLoopCount(repeat);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            // A type the phone cannot play leaves the track silent.
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
        }
    }

    public void setRepeat(int count) {
        repeat = count;
    }
}
