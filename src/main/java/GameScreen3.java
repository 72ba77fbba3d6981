/**
 * Turns raw key codes and touches into two shared values and runs the frame loop. keyState holds
 * the latest event for update to act on once (LevelScreen reads and clears it), and pendingKeys is
 * a bit mask of keys held down. processFrame calls update, and while the screen is not suspended
 * it starts any queued sound track, requests a repaint and paces the frame. onPause, onResume and
 * loadStage reset both key values, so input from before a pause or during a load is dropped. All
 * state is static, so every screen instance shares it.
 */
public abstract class GameScreen3 {
    public static int levelId;
    private static boolean initialized = false;
    public static int exitMode;
    public static boolean suspended = false;
    private static int pendingTrack;
    public static int menuCode;
    public static boolean debugMode = false;
    public static int keyState;
    public static int pendingKeys;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Back (15) sets state 128 and the low three mask bits, while direction flags stay in
     * pendingKeys until releaseKey clears them.
     */
    public final void onKeyPressed(int keyCode) {
        // 13 is handled like the back key 15
        if (keyCode == 13) {
            keyCode = 15;
        }
        if (keyCode == 15) {
            keyState = 128;
            pendingKeys |= 7;
        } else if (keyCode == 14) {
            // Key 14 suspends the screen when isLoaded says a stage is ready; otherwise it reports
            // state 2 with mask bit 1.
            if (isLoaded()) {
                suspended = true;
                pendingKeys = 0;
                keyState = 0;
            } else {
                keyState = 2;
                pendingKeys |= 1;
            }
        } else {
            // 11 and 12 only set the key state, not the held mask
            if (keyCode == 11) {
                keyState = 28;
            } else if (keyCode == 12) {
                keyState = 29;
            } else {
                // Unknown codes map to 0, which leaves keyState empty and the mask unchanged.
                keyState = keyToFlag(keyCode);
            }
            pendingKeys |= keyToFlag(keyCode);
        }
    }

    public void onPointerPressed(int x, int y) {
        // The screen is taken as 240 by 320, with soft-key zones at the bottom corners four
        // characters wide and two lines high; charWidth 6 and lineHeight 12 would give a left zone
        // of x 1 to 24 and y 296 to 319.
        int softkeyArea = GameCanvas.charWidth << 2;
        int barHeight = GameCanvas.lineHeight << 1;

        // The left zone suspends only when loaded and does nothing otherwise; the right zone acts
        // like key 15.
        if (x > 0 && x <= softkeyArea && y < 320 && y >= 320 - barHeight && isLoaded()) {
            suspended = true;
            pendingKeys = 0;
            keyState = 0;
        } else if (x >= 240 - softkeyArea && x < 240 && y < 320 && y >= 320 - barHeight) {
            keyState = 128;
            pendingKeys |= 7;
        }
    }

    /**
     * Subclasses report whether a stage is ready; the base always answers true, so key 14 and the
     * left zone always suspend here.
     */
    protected boolean isLoaded() {
        return true;
    }

    public void release() {
    }

    /**
     * Clears every bit the key's flag sets, so for a two-bit flag such as 40 (32 | 8) both bits
     * drop.
     */
    public final void releaseKey(int keyCode) {
        pendingKeys &= ~keyToFlag(keyCode);
    }

    /**
     * Codes 2, 4, 8 and 10 return two direction bits at once (40 = 32|8, 48 = 32|16, 72 = 64|8, 80
     * = 64|16). Codes 16 to 20 repeat the flags of 6, 3, 9, 5 and 7, and codes 11 to 15 and any
     * others give 0.
     */
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case 1:
                return 256;
            case 2:
                return 40;
            case 3:
            case 17:
                return 32;
            case 4:
                return 48;
            case 5:
            case 19:
                return 8;
            case 6:
            case 16:
                return 2;
            case 7:
            case 20:
                return 16;
            case 8:
                return 72;
            case 9:
            case 18:
                return 64;
            case 10:
                return 80;
            default:
                return 0;
        }
    }

    /**
     * Clearing both key values keeps a key that was held at the pause from acting again after
     * resume.
     */
    protected void onPause() {
        suspended = true;
        keyState = 0;
        pendingKeys = 0;
    }

    protected void onResume() {
        keyState = 0;
        pendingKeys = 0;
        suspended = false;
        // Makes the next unsuspended frame start sound track 1.
        pendingTrack = 1;
    }

    public void onDebugCode(int code) {
    }

    /**
     * Runs one frame and returns true once exitMode is nonzero. While suspended, update still runs
     * but there is no repaint or frame pacing.
     */
    public final boolean processFrame() {
        // Both readings are cut to int, but for a short frame their difference is still right
        // because int subtraction wraps the same way as the long one.
        int startTime = (int) Platform.currentTime();
        update();
        if (!suspended) {
            if (pendingTrack != -1) {
                Counter.playTrack(pendingTrack);
                // -1 marks no pending track, so a set track starts once.
                pendingTrack = -1;
            }
            Platform.flush();

            // each frame takes at least 71 ms
            int elapsed = (int) Platform.currentTime() - startTime;
            // A 30 ms frame sleeps 41 ms; at 71 ms or more, sleep(0) only yields.
            int sleepTime = 71 - elapsed;
            if (sleepTime > 0) {
                Platform.sleep(Math.min(71, sleepTime));
            } else {
                Platform.sleep(0);
            }
        }
        return exitMode != 0;
    }

    public final void draw() {
        paint();
    }

    protected void paint() {
    }

    public void clearExit() {
        exitMode = 0;
    }

    public void onDestroy() {
    }

    public abstract void update();

    public final void loadStage(int stage) {
        long startTime = Platform.currentTime();

        // The resource is "/l" plus the stage number, so stage 3 reads "/l3"; onLoad consumes it
        // before it is closed.
        DataReader reader = Platform.openResource(new StringBuffer().append("/l").append(stage).toString());
        onLoad(reader);
        reader.close();

        // Stretches the load to about two seconds in 300 ms steps, so it can overrun by up to 300
        // ms; keys pressed meanwhile are cleared just after.
        while (Platform.currentTime() - startTime < 1999L) {
            Platform.sleep(300);
        }
        keyState = 0;
        pendingKeys = 0;
    }

    protected void onLoad(DataReader reader) {
    }

    public static void releaseAll(int[] ids, boolean flag) {
        for (int i = 0; i < ids.length; i++) {
            PieceSprite.free(ids[i]);
        }
    }

    // Draws the edges and corners of a 3x3 sliced frame around the given area.
    public static void drawNinePatch(Sprite2 img, int x, int y, int w, int h, boolean fill) {
        Painter g = Platform.getRenderer();
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Each of the 3 by 3 cells is a third of the image, so a 24 by 24 image gives 8 pixel
        // cells. Edges are tiled along the area's width or height and corners sit outside it, so
        // the frame surrounds x, y, w, h without covering it.
        int sx = img.image.getWidth() / 3;
        int sy = img.image.getHeight() / 3;

        ImageDrawer.drawTiled(x, y - sy, w, sy, img, sx * 1, sy * 0, sx, sy);
        ImageDrawer.drawTiled(x, y + h, w, sy, img, sx * 1, sy * 2, sx, sy);
        ImageDrawer.drawTiled(x - sx, y, sx, h, img, sx * 0, sy * 1, sx, sy);
        ImageDrawer.drawTiled(x + w, y, sx, h, img, sx * 2, sy * 1, sx, sy);

        ImageDrawer.drawRegion(img, sx * 0, sy * 0, sx, sy, x - sx, y - sy, 0);
        ImageDrawer.drawRegion(img, sx * 2, sy * 0, sx, sy, x + w, y - sy, 0);
        ImageDrawer.drawRegion(img, sx * 0, sy * 2, sx, sy, x - sx, y + h, 0);
        ImageDrawer.drawRegion(img, sx * 2, sy * 2, sx, sy, x + w, y + h, 0);
    }

    /**
     * Action 8 rewinds to frame 0, 2 hides the sprite and 4 shows frame state + 1; 1 or any other
     * value leaves the sprite as it is.
     */
    public static void applyAction(PieceSprite sprite, int state, int action) {
        switch (action) {
            case 8:
                sprite.setFrame(0);
                return;
            case 2:
                sprite.visible = false;
                return;
            case 1:
                return;
            case 4:
                sprite.setFrame(state + 1);
                return;
            default:
                return;
        }
    }
}
