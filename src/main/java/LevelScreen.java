/**
 * Loads a level resource, builds one of three board screens from its type byte, and passes input,
 * frame updates and painting on to that board. A scrollable text page, filled by loadText, takes
 * over key handling and draws over the board until the reader pages past its end or presses back.
 * The level type and index, the page layout and the end-of-game dialog values are static, so
 * loadText, showMessage, drawTextBox and levelOffset work without an instance. releaseStage drops
 * the board and its cached images before each load and on destroy.
 */
public final class LevelScreen extends GameScreen3 {
    public static int[] scores = new int[5];
    public static String playerName;
    public static int resultIndex;
    public static boolean canContinue;
    public static boolean showingDialog;
    /**
     * Holds the wrapped lines of the open page; null means no page, and update and paint test it
     * to choose between the page and the board.
     */
    private static String[] textLines;
    /**
     * Holds two outcome flags written by setFlags; showMessage forbids continuing when either one
     * is 2.
     */
    public static byte[] flags = new byte[2];
    public static String[] labels = new String[6];
    private static Painter renderer;
    private BoardScreen stage;
    private static int levelType;
    private static int levelIndex;
    private static int linesPerPage;
    private static int wrapWidth;
    private static int textX;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Holds the page that showMessage wrapped and set aside; textLines is cleared right after, so
     * that page does not open at once.
     */
    public static String[] savedLines;
    /**
     * Is the index of the first line shown; update keeps it between 0 and textLines.length -
     * linesPerPage.
     */
    private static int scrollOffset;

    public LevelScreen() {
        // The board screens are built from these shared sizes in onLoad.
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
    }

    public static void setFlags(int a, int b) {
        flags[0] = (byte) a;
        flags[1] = (byte) b;
    }

    /**
     * Code 19 pauses the stage and falls through to the break of 34, code 86 resets the stage, and
     * other codes are ignored.
     */
    public final void onDebugCode(int code) {
        switch (code) {
            case 19:
                if (stage != null) {
                    stage.pause();
                }
            case 34:
                break;
            case 86:
                stage.reset();
        }
    }

    protected final boolean isLoaded() {
        return stage != null;
    }

    public final void clearExit() {
        super.clearExit();
        // Menu code 1 stands during the load; then 10 makes a pause open the pause menu.
        menuCode = 1;
        loadStage(levelId);
        menuCode = 10;
    }

    protected final void onResume() {
        super.onResume();
        if (stage != null) {
            stage.endTurn();
        }

    }

    protected final void onPause() {
        super.onPause();
        if (stage != null) {
            stage.refreshFrames();
        }
    }

    /**
     * Music is stopped and the previous stage and its images are freed before the header is read.
     * The header is a type byte, then a signed short index, with negatives clamped to 0.
     */
    protected final void onLoad(DataReader reader) {
        Counter.stopTrack();
        GameScreen2.releaseAvatars();
        releaseStage();
        levelType = reader.readByte();
        if ((levelIndex = reader.readShort()) < 0) {
            levelIndex = 0;
        }

        int mainIndex = -1;
        int extraIndex = -1;
        // Types 0, 1 and 2 build OthelloScreen, GameBoardScreen and CheckersScreen; any other type
        // leaves stage null, so the null checks elsewhere skip board work.
        switch (levelType) {
            case 0:
                stage = new OthelloScreen(screenWidth, screenHeight, this);
                mainIndex = 6 + levelIndex;
                break;
            case 1:
                stage = new GameBoardScreen(screenWidth, screenHeight, this);
                mainIndex = 4 + levelIndex;
                extraIndex = levelIndex;
                break;
            case 2:
                stage = new CheckersScreen(screenWidth, screenHeight, this);
                mainIndex = 5 + levelIndex;
                break;
        }

        // Only the sign of mainIndex and extraIndex matters below: types 0 and 2 load image 6, and
        // type 1 loads images 6 and 7. An unknown type keeps the previous loading colour.
        GameScreen2.ensureImage(5);
        if (levelType == 2) {
            GameScreen2.loadingColor = 1982234;
        }
        if (levelType == 0) {
            GameScreen2.loadingColor = 7143465;
        }
        if (levelType == 1) {
            GameScreen2.loadingColor = 4178;
        }
        GameScreen.showBusyScreen();
        if (mainIndex >= 0) {
            GameScreen2.ensureImage(6);
        }
        if (extraIndex >= 0) {
            GameScreen2.ensureImage(7);
        }
        GameScreen2.ensureImage(13);
        GameScreen2.ensureImage(14);
        // The stage reads the rest of the same stream, so the two header fields must already have
        // been consumed.
        if (stage != null) {
            stage.onLoad(reader);
        }
    }

    public final void release() {
        if (stage != null) {
            // A release reaches the stage as handleBack, and the text scroll is rewound.
            stage.handleBack();
        }

        scrollOffset = 0;
    }

    public final void onPointerPressed(int x, int y) {
        // A touch in the 16 by 16 square at the top-left sets stage state 92, stores 91 as the
        // selected key code and sends key 2; any other touch goes to the stage's pointer handler.
        // The base soft-key check then runs for every touch.
        if (x >= 0 && x <= 15 && y >= 0 && y <= 15) {
            stage.state = 92;
            stage.keyCodes[stage.selectedIndex] = 91;
            stage.handleKey(2);
        } else {
            stage.handlePointer(x, y);
        }

        super.onPointerPressed(x, y);
    }

    public final void update() {
        int key = GameScreen3.keyState;
        // Clearing keyState right away makes each event act only once; stage.onPause below still
        // runs every frame, with or without a page.
        GameScreen3.keyState = 0;
        if (key != 0) {
            if (textLines != null) {
                switch (key) {
                    case 2:
                        // Key 2 pages forward while lines remain past the page. With 10 lines and
                        // 4 per page, offset 4 becomes 8 and is clamped to 6; at offset 6, 6 + 4
                        // is more than 9, so the page closes and the stage resumes with -1.
                        if (scrollOffset + linesPerPage <= textLines.length - 1) {
                            scrollOffset += linesPerPage;
                            if (scrollOffset > textLines.length - linesPerPage) {
                                scrollOffset = textLines.length - linesPerPage;
                            }

                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        } else {
                            stage.resumeState((byte) -1);
                            textLines = null;
                        }
                        break;
                    // Keys 32 and 64 (codes 3/17 and 9/18 through keyToFlag) move one line up or
                    // down.
                    case 32:
                        --scrollOffset;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    case 64:
                        ++scrollOffset;
                        if (scrollOffset > textLines.length - linesPerPage) {
                            scrollOffset = textLines.length - linesPerPage;
                        }

                        // A page shorter than linesPerPage has a negative upper bound; 3 lines at
                        // 4 per page gives -1, which this check raises back to 0.
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    // Back closes the page at once from any offset.
                    case 128:
                        stage.resumeState((byte) -1);
                        textLines = null;
                }
            } else {
                if (stage != null) {
                    stage.handleKey(key);
                }
            }
        }

        if (stage != null) {
            stage.onPause();
        }

    }

    protected final void paint() {
        renderer = Platform.getRenderer();
        // The board draws through this canvas in every branch, the first frame included.
        BoardScreen.setCanvas(renderer);
        // While suspended only the board background is drawn; an open page draws the background,
        // the overlay and then the page on top.
        if (suspended) {
            if (stage != null) {
                stage.drawBackground();
            }
        } else if (textLines != null) {
            if (stage != null) {
                stage.drawBackground();
                stage.paintOverlay();
            }
            drawTextPage();
        } else {
            if (stage != null) {
                BoardScreen.setCanvas(renderer);
                stage.paint();
            } else {
                // Without a stage the screen is cleared to white, and the canvas's purchase view
                // is drawn when its menu is active.
                renderer.setClip(0, 0, screenWidth, screenHeight);
                renderer.setColor(16777215);
                renderer.fillRect(0, 0, screenWidth, screenHeight);
                renderer.setColor(0);
                GameCanvas canvas = GameCanvas.instance;
                if (canvas.menuActive) {
                    canvas.purchase.paint(Platform.graphics, null);
                }
            }
        }
    }

    /**
     * Draws the page of textLines that loadText wrapped: a black box of the size it was given, at
     * its x, centred over the area above the bottom bar, with the /27 arrows while more lines lie
     * above or below.
     */
    private void drawTextPage() {
        // Centres the box in the space above the bottom bar: height 320, bar 40 and box 200 give y
        // = (320 - 40 - 200) >> 1 = 40.
        int y = screenHeight - GameScreen2.bottomBarHeight - boxHeight >> 1;
        renderer.setClip(0, 0, screenWidth, screenHeight);
        renderer.setColor(0);
        renderer.fillRect(textX, y, boxWidth, boxHeight);
        for (int i = scrollOffset; i < textLines.length && i < scrollOffset + linesPerPage; i++) {
            // Lines start 4 px inside the box and step by the font line height plus 3, the same
            // spacing loadText used to size the page.
            BitmapFont.drawString(0, textLines[i], textX + 4, y + 4 + (i - scrollOffset) * (BitmapFont.getLineHeight(0) + 3), 20);
        }
        // Image 27 is placed as two stacked frames, since its height is halved for the lower
        // arrow.
        int arrowX = textX + boxWidth - GameScreen.getImageWidth(27) - 4;
        if (scrollOffset > 0) {
            ImageDrawer.drawFrame(GameScreen.imageCache[27], arrowX, y + 4, 1, 2, 0, 0);
        }
        if (scrollOffset + linesPerPage < textLines.length) {
            ImageDrawer.drawFrame(GameScreen.imageCache[27], arrowX, y + boxHeight - 4 - (GameScreen.getImageHeight(27) >> 1), 1, 2, 0, 1);
        }
    }

    /**
     * Draws the top part of image 6 over a black rectangle of its size, showing more as lines
     * grows, and returns 11 - lines. Lines of 0 or less draw nothing and return 11, and more than
     * 10 lines draw the whole image and return 0. Draws through the renderer that paint stored.
     */
    public static int drawTextBox(int flags, int x, int y, int lines, int style, int width) {
        Sprite2 img = GameScreen.imageCache[6];
        if (lines <= 0) {
            return 11;
        } else {
            int defaultLines;
            if ((defaultLines = lines - 2) > 8) {
                renderer.drawImage(img, x, y, 20);
                return 0;
            } else {
                if (defaultLines <= 0) {
                    defaultLines = 1;
                }

                int drawHeight = lines > 3 ? 3 : lines;
                int fullHeight = lines > 8 ? 8 : lines;

                int imgW = GameScreen.getImageWidth(6);
                int imgH = GameScreen.getImageHeight(6);

                renderer.setColor(0);
                renderer.fillRect(x, y, imgW, imgH);
                int segH = (defaultLines - 1 << 2) + drawHeight;
                segH = segH * imgH / 32;

                renderer.setClip(x, y, imgW, segH);
                renderer.drawImage(img, x, y, 20);

                // each further band is clipped a little shorter than the one before
                int step = drawHeight - 1;
                for (int i = defaultLines + 1; i < 1 + fullHeight; ++i) {
                    int offsetY = (i - 1) * imgH / 8;
                    int clipH = step * imgH / 32;
                    renderer.setClip(x, y + offsetY, imgW, clipH);
                    renderer.drawImage(img, x, y, 20);
                    --step;
                }

                renderer.setClip(0, 0, screenWidth, screenHeight);
                return 11 - lines;
            }
        }
    }

    public final void onDestroy() {
        releaseStage();
    }

    /**
     * Cache slots 5 to 10, 12 to 15 and 20 are emptied, which include every slot onLoad fills, and
     * then all piece sprites are freed.
     */
    private void releaseStage() {
        if (stage != null) {
            stage.release();
        }

        stage = null;

        GameScreen.imageCache[5] = null;
        GameScreen.imageCache[6] = null;
        GameScreen.imageCache[7] = null;
        GameScreen.imageCache[8] = null;
        GameScreen.imageCache[9] = null;
        GameScreen.imageCache[10] = null;
        GameScreen.imageCache[13] = null;
        GameScreen.imageCache[14] = null;
        GameScreen.imageCache[15] = null;
        GameScreen.imageCache[20] = null;
        GameScreen.imageCache[12] = null;
        PieceSprite.releaseAll();
    }

    /**
     * Wraps the label to boxWidth minus 8 (4 px inside each edge) and counts the lines that fit: a
     * height of 200 with a font line height of 12 gives (200 - 11) / 15 = 12. The page opens at
     * its first line.
     */
    public static void loadText(int stringId, int param, int textX, int maxWidth, int boxWidth, int boxHeight) {
        String text = GameScreen2.getLabel(stringId, param);
        textLines = Menu.wrapText(text, boxWidth - 8, 0);
        scrollOffset = 0;
        linesPerPage = (boxHeight - 3 - 8) / (BitmapFont.getLineHeight(0) + 3);
        wrapWidth = maxWidth;
        LevelScreen.textX = textX;
        LevelScreen.boxWidth = boxWidth;
        LevelScreen.boxHeight = boxHeight;
    }

    public static boolean hasText() {
        return textLines != null;
    }

    public static void showMessage(int msgId, int param) {
        // Suspends play, fills the result values, then sets menu code 90 and shows the board menu.
        suspended = true;

        if (playerName != null) {
            resultIndex = 11;
        } else {
            resultIndex = 0;
        }

        showingDialog = false;

        if (playerName != null) {
            if (playerName.equals(GameScreen2.getCurrentName())) {
                canContinue = true;

                // Save data holds 10 entries per slot with the position at entry 2, so slot 1 is
                // compared with saveData[12]. The page is wrapped only when the ids are
                // non-negative.
                if (GameScreen2.levelPosition() == GameScreen2.saveData[2 + 10 * GameScreen2.currentSlot]
                        && msgId >= 0 && param >= 0) {
                    showingDialog = true;

                    int width = 220;
                    // A 220 px box on a 240 px screen is centred at x 10.
                    int centerX = GameScreen.screenWidth - width >> 1;
                    int textWidth = 75;

                    int height = 200;

                    loadText(msgId, param, centerX, textWidth, width, height);
                    savedLines = textLines;
                    textLines = null;
                }
            }
        } else {
            canContinue = false;
        }

        // A flag value of 2 or an endgame level always forbids continuing.
        if (flags[0] == 2 || flags[1] == 2) {
            canContinue = false;
        } else {
            if (GameScreen2.isEndgameLevel()) {
                canContinue = false;
            }
        }

        menuCode = 90;
        GameScreen.instance.showBoardMenu();
    }

    public static void clearText() {
        textLines = null;
    }

    public final DataReader openLevelData(boolean withLayout) {
        StringBuffer sb = new StringBuffer().append("/l");
        int offset = 0;

        // Types outside 0 to 2 keep offset 0, the same as type 0.
        switch (levelType) {
            case 0:
                offset = 0;
                break;
            case 1:
                offset = 1;
                break;
            case 2:
                offset = 2;
                break;
        }

        // Resource numbers step by 6 per level, with type offset 0 to 2 and +3 for the layout
        // (props) variant, so level 2 of type 1 with layout opens "/l16".
        int base = offset + levelIndex * 6;
        int resId = base + (withLayout ? 3 : 0);
        return Platform.openResource(sb.append(resId).toString());
    }

    /**
     * Uses the same type offset and layout step as openLevelData but without the 6 × levelIndex
     * part, so type 2 with layout gives 5.
     */
    public static int levelOffset(boolean withLayout) {
        int offset = 0;

        switch (levelType) {
            case 0:
                offset = 0;
                break;
            case 1:
                offset = 1;
                break;
            case 2:
                offset = 2;
                break;
        }

        return offset + (withLayout ? 3 : 0);
    }
}
