/*
 * Forwards drawing calls to a MIDP Graphics held in the graphics field and unwraps each Sprite2 to
 * its image. The field has to be assigned before any drawing call; each call uses whatever
 * Graphics it holds at that moment, so translate and setClip affect every later call on it.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {

    // current graphics state:
    Graphics graphics;

    protected Painter() {
    }

    public final void drawImage(final Sprite2 img, final int x, final int y, final int anchor) {
        graphics.drawImage(img.image, x, y, anchor);
    }

    public final void drawRegion(final Sprite2 img, int xSrc, int ySrc, int width, int height, int transform, int xDst, int yDst, int anchor) {
        graphics.drawRegion(img.image, xSrc, ySrc, width, height, transform, xDst, yDst, anchor);
    }

    public final void setColor(int RGB) {
        graphics.setColor(RGB);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public final void drawText(String str, int x, int y, int anchor) {
        // The font is set to Platform.font on every call, so text uses it even when the Graphics
        // font was changed elsewhere.
        graphics.setFont(Platform.font);
        graphics.drawString(str, x, y, anchor);
    }

}
