import java.util.Vector;

/**
 * A sound track player (Counter's tracks). Every player made is kept, so stopAll can silence them
 * all when the game is hidden or left.
 */
public abstract class InputPoller {
    private static final Vector players = new Vector();

    protected InputPoller() {
        players.addElement(this);
    }

    /** Starts the track at volume 0-100; does nothing while it is already playing. */
    public abstract void play(int volume);

    public abstract void stop();

    /** How many times play runs the track; -1 loops it until stopped. */
    public abstract void setRepeat(int count);

    public static void stopAll() {
        for (int i = 0; i < players.size(); i++) {
            ((InputPoller) players.elementAt(i)).stop();
        }
    }
}
