import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: keeps itself and its Display where Platform and GameCanvas read them, and creates
 * the one GameCanvas, whose thread runs the game.
 */
public class PlatformMIDlet extends MIDlet {
    public static PlatformMIDlet instance;
    public static Display display;

    protected void startApp() {
        if (instance != this) {
            instance = this;
            display = Display.getDisplay(this);
            new GameCanvas();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
