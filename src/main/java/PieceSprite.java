/**
 * An animated part of a game sprite, drawn from the frame images of /spr.
 *
 * The table sprites[] holds the definitions read from /spr; a part made with new PieceSprite(index)
 * plays the animation sequences of definition index. The PNG bytes of every frame stay in memory,
 * and their images are decoded only for the definitions that are reserved: reserve counts a use,
 * free takes one back, prepare decodes what the reserved definitions need, and reset drops the
 * images that no reserved definition uses. The /spr format is written down in the README.
 */
public final class PieceSprite {
    public static PieceSprite[] sprites;
    private static byte[][] frameData;
    private static Sprite2[] frameImages;
    private static int[] uses;

    public int index;
    /** The frame shown, counted within the current sequence. */
    public int frame;
    /** The number of frames in the current sequence. */
    public int frameCount;
    public int offsetX;
    public int offsetY;
    public boolean visible;
    /** 1 draws the frame mirrored left to right. */
    public byte flip;

    /** Per sequence, the frame table index and the duration in ticks of each of its frames. */
    private short[][] frameIds;
    private byte[][] durations;
    private int sequence;
    private int ticks;

    public PieceSprite() {
    }

    public PieceSprite(int index) {
        this.index = index;
    }

    public static void initFrames(short count) {
        frameData = new byte[count][];
        frameImages = new Sprite2[count];
    }

    /** The frame table: one image entry per frame. */
    public static void readFrames(DataReader reader) {
        for (int i = 0; i < frameData.length; i++) {
            reader.readFully(frameData[i] = new byte[reader.readShort() & 0xFFFF]);
        }
    }

    public static void initSprites(short count) {
        sprites = new PieceSprite[count];
        uses = new int[count];
    }

    /** One definition: a short sequence count, then per sequence a short frame count and per frame a short frame table index and a duration byte. */
    public final void read(DataReader reader) {
        frameIds = new short[reader.readShort()][];
        durations = new byte[frameIds.length][];
        for (int s = 0; s < frameIds.length; s++) {
            frameIds[s] = new short[reader.readShort()];
            durations[s] = new byte[frameIds[s].length];
            for (int f = 0; f < frameIds[s].length; f++) {
                frameIds[s][f] = reader.readShort();
                durations[s][f] = reader.readByte();
            }
        }
    }

    /** The number of animation sequences of this definition. */
    public final int getSize() {
        return frameIds.length;
    }

    public static void reserve(int index) {
        uses[index]++;
    }

    /** A copy that shares an index without reserving it may free it: the count stays at 0. */
    public static void free(int index) {
        if (uses[index] > 0) {
            uses[index]--;
        }
    }

    public static void releaseAll() {
        for (int i = 0; i < uses.length; i++) {
            uses[i] = 0;
        }
    }

    /** Decodes the frame images of every reserved definition that are not decoded yet. */
    public static void prepare() {
        boolean[] used = framesInUse();
        for (int i = 0; i < frameImages.length; i++) {
            if (used[i] && frameImages[i] == null && frameData[i].length > 0) {
                frameImages[i] = Platform.loadSprite(frameData[i], 0, frameData[i].length);
            }
        }
    }

    /** Drops the frame images that no reserved definition uses. */
    public static void reset() {
        boolean[] used = framesInUse();
        for (int i = 0; i < frameImages.length; i++) {
            if (!used[i]) {
                frameImages[i] = null;
            }
        }
    }

    /** Marks the frames of the frame table that a reserved definition shows. */
    private static boolean[] framesInUse() {
        boolean[] used = new boolean[frameImages.length];
        for (int i = 0; i < sprites.length; i++) {
            if (uses[i] > 0) {
                short[][] ids = sprites[i].frameIds;
                for (int s = 0; s < ids.length; s++) {
                    for (int f = 0; f < ids[s].length; f++) {
                        used[ids[s][f]] = true;
                    }
                }
            }
        }
        return used;
    }

    /** Starts animation sequence number seq from its first frame. */
    public final void setFrame(int seq) {
        PieceSprite definition = sprites[index];
        if (seq < definition.getSize()) {
            sequence = seq;
            frame = 0;
            ticks = 0;
            frameCount = definition.frameIds[seq].length;
        }
    }

    /** One tick: the frame moves on once its duration has passed, and the sequence loops. */
    public final void update() {
        if (frameCount > 0 && ++ticks >= sprites[index].durations[sequence][frame % frameCount]) {
            ticks = 0;
            frame = (frame + 1) % frameCount;
        }
    }

    /** Draws the current frame centred on x + offsetX, y + offsetY, when visible. */
    public final void drawAt(int x, int y) {
        Sprite2 img = currentImage();
        if (visible && img != null) {
            Painter painter = Platform.getRenderer();
            painter.drawRegion(img, 0, 0, img.image.getWidth(), img.image.getHeight(), flip == 1 ? 2 : 0, x + offsetX, y + offsetY, 3);
        }
    }

    private Sprite2 currentImage() {
        return frameCount == 0 ? null : frameImages[sprites[index].frameIds[sequence][frame % frameCount]];
    }

    /** The height of the current frame, for a menu row that shows the part. */
    public final int getExtent() {
        Sprite2 img = currentImage();
        return img == null ? 0 : img.image.getHeight();
    }

    /** How far the frame reaches above the part's position: half its height, as it is drawn centred. */
    public final int getBaseline() {
        return getExtent() / 2;
    }
}
