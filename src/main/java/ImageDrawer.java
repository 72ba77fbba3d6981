import java.util.Random;

/**
 * Static helpers shared by the screens: drawing parts of images, numbers from the digit strip and
 * the soft-key labels, random numbers, and reading images and string lists from the resources.
 *
 * An image entry in a resource is an unsigned short length followed by that many bytes of PNG; a
 * length of 0 stands for no image.
 */
public final class ImageDrawer {
    private static Random random = new Random();

    /** Seeds the random numbers from the time of the first key press. */
    public static void init(int seed) {
        random = new Random(Platform.currentTime() + seed);
    }

    /** A random number from lo to hi, both included. */
    public static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    public static int randomBits() {
        return random.nextInt();
    }

    /** Fills the area x, y, w, h with copies of the part sx, sy, sw, sh of the image. */
    public static void drawTiled(int x, int y, int w, int h, Sprite2 img, int sx, int sy, int sw, int sh) {
        if (sw <= 0 || sh <= 0) {
            return;
        }
        Painter painter = Platform.getRenderer();
        for (int ty = 0; ty < h; ty += sh) {
            for (int tx = 0; tx < w; tx += sw) {
                painter.drawRegion(img, sx, sy, Math.min(sw, w - tx), Math.min(sh, h - ty), 0, x + tx, y + ty, 20);
            }
        }
    }

    public static void drawRegion(Sprite2 img, int sx, int sy, int sw, int sh, int x, int y, int anchor) {
        Platform.getRenderer().drawRegion(img, sx, sy, sw, sh, 0, x, y, anchor);
    }

    /** Draws cell col, row of an image cut into cols x rows equal cells, its top left at x, y. */
    public static void drawFrame(Sprite2 img, int x, int y, int cols, int rows, int col, int row) {
        int w = img.image.getWidth() / cols;
        int h = img.image.getHeight() / rows;
        Platform.getRenderer().drawRegion(img, col * w, row * h, w, h, 0, x, y, 20);
    }

    /**
     * Draws a number with the digit strip (ten equal cells, 0 to 9). With pad, it is filled with
     * leading zeros to the given digits. anchor 1 centres it on x, 8 ends it at x, else it starts
     * at x.
     */
    public static void drawNumber(Sprite2 digitImg, int value, int digits, int x, int y, int anchor, boolean pad) {
        String text = String.valueOf(Math.abs(value));
        while (pad && text.length() < digits) {
            text = "0" + text;
        }
        int w = digitImg.image.getWidth() / 10;
        if ((anchor & 1) != 0) {
            x -= text.length() * w / 2;
        } else if ((anchor & 8) != 0) {
            x -= text.length() * w;
        }
        for (int i = 0; i < text.length(); i++) {
            drawFrame(digitImg, x + i * w, y, 10, 1, text.charAt(i) - '0', 0);
        }
    }

    /** Draws the soft-key labels in the bottom corners; a null label is left out. */
    public static void drawSoftKeys(String left, String right) {
        if (left != null) {
            BitmapFont.drawString(0, left, 1, GameScreen.screenHeight + 1, 36);
        }
        if (right != null) {
            BitmapFont.drawString(0, right, GameScreen.screenWidth - 1, GameScreen.screenHeight + 1, 40);
        }
    }

    /** Reads one image entry into img[i]; steps[i] is the number of slots it filled. */
    public static void readImages(DataReader reader, Sprite2[] img, byte[] steps, int i, int unused) {
        byte[] png = new byte[reader.readShort() & 0xFFFF];
        reader.readFully(png);
        img[i] = png.length == 0 ? new Sprite2(null) : Platform.loadSprite(png, 0, png.length);
        steps[i] = 1;
    }

    /** A short count, then that many strings. */
    public static String[] readStrings(DataReader reader) {
        String[] strings = new String[reader.readShort()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = reader.readString();
        }
        return strings;
    }

    /** Writes the digits of value in the radix into buffer from offset; returns how many. */
    public static int formatInt(int value, int radix, char[] buffer, int offset) {
        String text = Integer.toString(value, radix);
        text.getChars(0, text.length(), buffer, offset);
        return text.length();
    }

    public static String toRadix(char ch, int radix) {
        return Integer.toString(ch, radix).toUpperCase();
    }

    /** percent of the screen height, at least min pixels. */
    public static int scale(int percent, int min) {
        return Math.max(GameScreen.screenHeight * percent / 100, min);
    }
}
