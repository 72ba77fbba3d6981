/**
 * Turns key codes into a latest action code and a bitmask of held keys, and paces game frames to a
 * 71 ms budget. onKeyPressed sets actionCode and ORs bits into keyMask, and onKeyReleased clears
 * the bits that keyToMask gives for the same key, so press and release must map a key to the same
 * bits. runFrame calls the subclass's processFrame. Unless paused, it then plays one queued sound,
 * flushes and sleeps out the rest of the frame, and it reports true once pendingResult becomes
 * nonzero. All input and result fields are static and shared by every instance.
 */
public abstract class GameScreen {
    public static int actionCode;
    public static int keyMask;
    public static int pendingResult;
    public static boolean paused;
    public static int speed;
    private static boolean initialized = false;
    private static final int FRAME_MS = 71;
    private static int pendingSoundId;
    public static int state;
    public static int counter;
    public static int timeout;

    public final boolean runFrame() {
        int frameStart = (int)Platform.getTime();
        processFrame();
        if (!paused) {
            // -1 means no sound is queued; init queues sound 1 for the first unpaused frame.
            if (pendingSoundId != -1) {
                ScoreBoard.playSound(pendingSoundId);
                pendingSoundId = -1;
            }
            Platform.flushFrame();
            // Sleep for whatever is left of the frame budget
            int remaining = FRAME_MS - ((int)Platform.getTime() - frameStart);
            // Example: a frame that takes 30 ms sleeps 41 ms, and one that takes over 71 ms sleeps
            // 0 ms.
            if (remaining > 0) {
                Platform.sleep(Math.min(FRAME_MS, remaining));
            } else {
                Platform.sleep(0);
            }
        }
        if (pendingResult != 0)
        {
            return true;
        }
        return false;
    }

    public abstract void processFrame();

    public final void update() {
        onUpdate();
    }

    public final void onKeyPressed(int key) {
        // Key 13 is treated as 15. Key 15 sets action 128 and bits 7 without keyToMask, so
        // releasing it clears no bits.
        if (key == 13) key = 15;
        if (key == 15) {
            actionCode = 128;
            keyMask |= 7;
            return;
        }
        // When canExit allows it, which is the default, key 14 pauses and clears input; otherwise
        // it acts as action 2 with bit 1.
        if (key == 14) {
            if (canExit()) {
                paused = true;
                keyMask = 0;
                actionCode = 0;
                return;
            }
            actionCode = 2;
            keyMask |= 1;
            return;
        }

        // Unlisted keys give action 0 and no bits. Keys 117 and 106 set an action but have no mask
        // bits.
        int action = 0;
        switch (key) {
            case 16: case 103: action = 2; break;
            case 17: case 116: action = 32; break;
            case 18: case 98: action = 64; break;
            case 19: case 102: action = 8; break;
            case 20: case 104: action = 16; break;
            case 109: action = 256; break;
            case 110: action = 80; break;
            case 114: action = 40; break;
            case 117: action = 28; break;
            case 121: action = 48; break;
            case 118: action = 72; break;
            case 106: action = 29;break;
        }
        actionCode = action;
        keyMask |= keyToMask(key);
    }

    public final void onKeyReleased(int key) {
        keyMask &= ~keyToMask(key);
    }

    // Maps a key code to its bits in keyMask
    private static int keyToMask(int key) {
        switch (key) {
            case 16: case 103: return 2;
            case 17: case 116: return 32;
            case 18: case 98: return 64;
            case 19: case 102: return 8;
            case 20: case 104: return 16;
            case 109: return 256;
            // Key 110 sets bits 80, which are the same as those of keys 18 and 20 combined, so
            // releasing it also clears those keys' bits.
            case 110: return 80;
            case 114: return 40;
            case 118: return 72;
            case 121: return 48;
            default: return 0;
        }
    }

    public void onKeyRepeat(int key) {
    }

    protected void onUpdate() {
    }

    public void onIdle() {
    }

    public void onHide() {
    }

    protected boolean canExit() { return true; }

    protected void resetInput() {
        paused = true;
        actionCode = 0;
        keyMask = 0;
    }

    public void clearResult() {
        pendingResult = 0;
    }

    protected void init() {
        actionCode = 0;
        keyMask = 0;
        paused = false;
        pendingSoundId = 1;
    }

    /**
     * Loads "/l" plus the level through onLoad, then waits in 300 ms sleeps until at least 1999 ms
     * have passed. Input is cleared afterwards, so keys pressed during loading are discarded.
     */
    public final void playLoadingScreen(int level) {
        long startTime = Platform.getTime();
        DataReader reader = Platform.readResource("/l" + level);
        onLoad(reader);
        reader.close();
        while (Platform.getTime() - startTime < 1999L) {
            Platform.sleep(300);
        }
        actionCode = 0;
        keyMask = 0;
    }

    protected void onLoad(DataReader reader) {
    }

    public static void stopSounds(int[] soundIds, boolean loop) {
        for (int i = 0; i < soundIds.length; i++) {
            Sprite2.stopSound(soundIds[i]);
        }
    }

    // Draws a border around the given rectangle from a 3x3 tiled frame image
    public static void drawFrame(Image2 frameImage, int x, int y, int width, int height, boolean fill) {
        Platform.getGraphics().setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        // The frame image is cut into a 3x3 grid of equal cells. Edges are drawn along each side
        // and corners just outside the rectangle. Example: a 30x30 image gives 10x10 cells and
        // places the top edge at y - 10.
        int frameW = frameImage.image.getWidth() / 3;
        int frameH = frameImage.image.getHeight() / 3;
        Painter.drawEdge(x, y - frameH, width, frameH, frameImage, frameW * 1, frameH * 0, frameW, frameH);
        Painter.drawEdge(x, y + height, width, frameH, frameImage, frameW * 1, frameH * 2, frameW, frameH);
        Painter.drawEdge(x - frameW, y, frameW, height, frameImage, frameW * 0, frameH * 1, frameW, frameH);
        Painter.drawEdge(x + width, y, frameW, height, frameImage, frameW * 2, frameH * 1, frameW, frameH);
        Painter.drawCorner(frameImage, frameW * 0, frameH * 0, frameW, frameH, x - frameW, y - frameH, 0);
        Painter.drawCorner(frameImage, frameW * 2, frameH * 0, frameW, frameH, x + width, y - frameH, 0);
        Painter.drawCorner(frameImage, frameW * 0, frameH * 2, frameW, frameH, x - frameW, y + height, 0);
        Painter.drawCorner(frameImage, frameW * 2, frameH * 2, frameW, frameH, x + width, y + height, 0);
    }

    /**
     * Action 2 deactivates the sprite, 4 sets frame param + 1 and 8 resets to frame 0. Action 1
     * and any other code change nothing.
     */
    public static void applySpriteAction(Sprite2 sprite, int param, int action) {
        switch (action) {
            case 1:
                break;
            case 2:
                sprite.active = false;
                break;
            case 4:
                sprite.setFrame(param + 1);
                break;
            case 8:
                sprite.setFrame(0);
                break;
        }
    }
}
