import javax.microedition.lcdui.Image;

/**
 * Holds one image of the game; the image may be null when its resource did not load.
 */
public final class Sprite2 {
    public Image image;

    public Sprite2(Image image) {
        this.image = image;
    }
}
