/**
 * Holds the state of one board-game screen and runs a scripted sequence of steps over it.
 * loadSavedGame reads a data stream of tagged records, then animation sprites and an optional cell
 * table, and readStepTable loads the steps. Each step has a panel position, a text id, an action
 * code and a byte list of target cells. handleKey, showStepDialog, advanceStep, closeDialog and
 * nextStep move gameState between step, dialog and finished states, calling back through
 * parentScreen, while previousState remembers where to return after a dialog or transition.
 * render, drawPlayerBar, drawTextPanel, drawButtonMenu and drawCenteredText paint onto the static
 * canvas, so setCanvas must run before any of them, and dispose releases the sprites and clears
 * the references.
 */
public class GameMenuScreen {

    /**
     * Static, so every instance draws onto the same surface; setCanvas assigns it.
     */
    public static GraphicsWrapper canvas;
    private GameEngine engine;
    /**
     * Step callbacks in handleKey, advanceStep, closeDialog and onPanelDone go through this
     * reference rather than this, so it must be set before those paths run or they throw
     * NullPointerException.
     */
    public GameMenuScreen parentScreen;
    private int variant;
    public final int width;
    public final int height;
    public static boolean paused = false;
    public static boolean loaded = false;
    protected int themeIndex;
    protected boolean dirty = false;
    protected int selectedIndex;
    protected int counter;
    /**
     * Index into buttonCodes highlighted by drawButtonMenu; initButtons and pauseGame put it back
     * to 0.
     */
    protected int selectedButton;
    protected int[] buttonCodes;
    private String[] buttonLabels;
    /**
     * State saved by pauseGame before it switches to 92; kept apart from previousState, which
     * dialogs and transitions use.
     */
    protected int savedState;
    protected int[][] mapTable;
    protected int frameCount;
    protected byte colorIndex;
    protected byte[] boardCells;
    /**
     * Current state code that handleKey switches on: goToMenu sets 127, beginTransition 100,
     * showStepDialog 103, pauseGame 92, and advanceStep 105, 106, 107, 109 or 3.
     */
    protected byte gameState;
    protected byte phase;
    /**
     * State to return to, written by showStepDialog and beginTransition and restored by
     * closeDialog and resumeFromPause.
     */
    private byte previousState;
    protected int tickTimer;
    protected int speed;
    protected int pieceFlags;
    protected int roundNumber;
    protected Sprite playerOneIcon;
    protected Sprite playerTwoIcon;
    protected Sprite gameOverWidget;
    protected Sprite overlaySprite;
    public int posX;
    public int posY;
    /**
     * Cleared to zero by resetState.
     */
    protected int[] counters = new int[4];
    public String playerOneName;
    public String playerTwoName;
    private Sprite leftIndicator;
    private Sprite rightIndicator;
    private Sprite[] playerIcons;
    protected int leftX;
    protected int rightX;
    protected int bottomY;
    protected int topY;
    protected int offsetX;
    protected int offsetY;
    protected byte[] pieceData;
    /**
     * resetBoard passes the first two entries to GameEngine.setKeyCodes, or -1 for both when this
     * is null.
     */
    protected byte[] initialCodes;
    /**
     * resetState copies this into hintX and hintY; drawPlayerBar draws the hints only when hintX
     * is 0 or more, so the default of -1 hides them.
     */
    protected byte defaultValue = -1;
    protected byte hintX = -1;
    protected byte hintY = -1;
    protected byte[] helperData;
    /**
     * resetState sets this to 0, but only when helperData is present.
     */
    protected int pendingAction = -1;
    protected int pendingCount;
    /**
     * Filled by readAnimations; applyMode(1) restarts these sprites and applyMode(2) pauses them.
     */
    private Sprite[] animations;
    /**
     * A value of -1 means no sprite: readStepTable creates stepSprite or endSprite only for ids of
     * 0 or more.
     */
    protected int startSpriteId = -1;
    protected int endSpriteId = -1;
    /**
     * One row of four bytes per cell group: three bytes read from the stream, then the length of
     * the group's data block; column 0 is used as a sprite id and column 1 as the number of
     * sprites to create.
     */
    protected byte[][] cellTable;
    protected byte[][] cellData;
    protected Sprite[] cellSprites;
    /**
     * Static and indexed by isCellSet, where -1 marks an unset cell; dispose clears it for every
     * instance.
     */
    public static byte[] lookupTable;
    /**
     * Position in stepInfo; -1 means no step table or a finished sequence, which makes handleKey,
     * drawSteps and nextStep skip step handling.
     */
    protected byte stepIndex;
    /**
     * Per step: [0] panel position, [1] text id (-1 for no dialog), [2] action code.
     */
    protected byte[][] stepInfo;
    /**
     * Per step list of targets; element 0 is a flag (-1 disables drawing), and the other entries
     * are cells numbered row * 8 + col.
     */
    protected byte[][] stepTargets;
    protected boolean stepActive;
    /**
     * While true, handleKey does not reopen the step dialog on key 128; advanceStep sets it for
     * actions 107 and 108 and showStepDialog clears it.
     */
    protected boolean waitingForInput;
    /**
     * Dialog text after wrapping; non-null only between showStepDialog and closeDialog or
     * resetState, which is when drawTextPanel may run.
     */
    private String[] wrappedLines;
    private int scrollPos;
    private int visibleLines;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int arrowWidth;
    protected Sprite stepSprite;
    private Sprite endSprite;
    /**
     * Static values that every constructor call sets back to 3.
     */
    public static byte defaultSizeA;
    public static byte defaultSizeB;
    /**
     * An instance field, so each object counts only its own constructor and holds 1 afterwards.
     */
    private int instanceCount = 0;
    public static boolean busy = false;
    public static int maxLineChars = 0;
    private int keyPressCount = 0;
    /**
     * True only while drawTextPanel is running.
     */
    public static boolean drawingPanel = false;
    public static boolean showingPanel = false;

    /**
     * Names start as fixed literals until setPlayerNames replaces them. Because the static sizes
     * are written here, creating any instance resets them for all instances.
     */
    public GameMenuScreen(int width, int height, GameEngine engine, int variant) {
        defaultSizeB = 3;
        defaultSizeA = 3;
        ++instanceCount;
        this.width = width;
        this.height = height;
        this.engine = engine;
        this.variant = variant;
        this.themeIndex = 0;
        this.playerOneName = "P ONE";
        this.playerTwoName = "P TWO";
    }

    /**
     * Once in state 127, handleKey consumes every key and resets the board again whenever bit 2 is
     * set.
     */
    public final void goToMenu() {
        this.gameState = 127;
        this.resetBoard();
    }

    /**
     * Codes and labels are parallel arrays that share an index. drawButtonMenu lists them in this
     * order, 24 pixels each, so the 8 buttons take 192 pixels.
     */
    public final void initButtons() {
        this.buttonCodes = new int[8];
        this.buttonCodes[0] = 95;
        this.buttonCodes[1] = 93;
        this.buttonCodes[2] = 94;
        this.buttonCodes[3] = 96;
        this.buttonCodes[4] = 97;
        this.buttonCodes[5] = 98;
        this.buttonCodes[6] = 91;
        this.buttonCodes[7] = 99;
        this.buttonLabels = new String[this.buttonCodes.length];
        this.buttonLabels[0] = "RESTART GAME";
        this.buttonLabels[1] = "NEXT PLAYER";
        this.buttonLabels[2] = " - TURN - ";
        this.buttonLabels[3] = "PRINT BOARD";
        this.buttonLabels[4] = "DRAW NUM";
        this.buttonLabels[5] = "STEP BACK";
        this.buttonLabels[6] = "WIN GAME";
        this.buttonLabels[7] = "BACK TO GAME";
        this.selectedButton = 0;
    }

    public void onStateLoaded(DataReader reader) {
    }

    /**
     * Returns without opening data when neither part is wanted. The stream holds a short, three
     * bytes, a short record count and tagged records, then a sprite block and, when hasCells is
     * set, the cell table. Only tags 4 and 5 keep values, in pieceFlags and roundNumber. Every
     * other record is read and dropped so the reader reaches the sprite block at the right offset.
     * A tag outside 1 to 16 consumes only its tag byte.
     */
    public final void loadSavedGame(boolean hasAnimations, boolean hasCells) {
        if (!hasAnimations && !hasCells) {
            return;
        }
        short count;
        DataReader reader;
        // openData returning null leaves every field as it was.
        if ((reader = this.engine.openData(hasCells)) != null) {
            // Header fields are consumed only to advance the reader.
            reader.readShort();
            reader.readByte();
            reader.readByte();
            reader.readByte();
            count = reader.readShort();
            int i = 0;
            while (i < count) {
                switch (reader.readByte()) {
                    case 1: {
                        reader.readByte();
                    }
                    break;
                    case 2: {
                        short length;
                        // A length-prefixed block that is read into a local array and discarded;
                        // tags 10, 11, 12 and 15 do the same.
                        byte[] bytes = new byte[length = reader.readShort()];
                        int j = 0;
                        while (j < length) {
                            bytes[j] = reader.readByte();
                            ++j;
                        }
                    }
                    break;
                    case 3: {
                        reader.readByte();
                    }
                    break;
                    case 4: {
                        this.pieceFlags = reader.readByte();
                    }
                    break;
                    case 5: {
                        this.roundNumber = reader.readByte();
                    }
                    break;
                    case 6: {
                        reader.readByte();
                    }
                    break;
                    case 7: {
                        reader.readByte();
                    }
                    break;
                    case 8: {
                        reader.readByte();
                    }
                    break;
                    case 9: {
                        reader.readByte();
                    }
                    break;
                    case 10: {
                        short length;
                        byte[] bytes = new byte[length = reader.readShort()];
                        int j = 0;
                        while (j < length) {
                            bytes[j] = reader.readByte();
                            ++j;
                        }
                    }
                    break;
                    case 11: {
                        short length;
                        byte[] bytes = new byte[length = reader.readShort()];
                        int j = 0;
                        while (j < length) {
                            bytes[j] = reader.readByte();
                            ++j;
                        }
                    }
                    break;
                    case 12: {
                        short length;
                        byte[] bytes = new byte[length = reader.readShort()];
                        int j = 0;
                        while (j < length) {
                            bytes[j] = reader.readByte();
                            ++j;
                        }
                    }
                    break;
                    case 13: {
                        reader.readByte();
                    }
                    break;
                    case 14: {
                        reader.readByte();
                    }
                    break;
                    case 15: {
                        short length;
                        byte[] bytes = new byte[length = reader.readShort()];
                        int j = 0;
                        while (j < length) {
                            bytes[j] = reader.readByte();
                            ++j;
                        }
                    }
                    break;
                    case 16: {
                        reader.readShort();
                    }
                }
                ++i;
            }
            // The sprite block is always present in the stream. When animations are not wanted,
            // each sprite is still built from the reader so that the bytes are consumed, and then
            // released right away.
            if (hasAnimations) {
                this.readAnimations(reader);
            } else {
                short spriteCount = reader.readShort();
                int j = 0;
                while (j < spriteCount) {
                    new Sprite(reader).release();
                    ++j;
                }
            }
            // The cell table follows the sprites, so it can only be read after the sprite block
            // has been consumed.
            if (hasCells) {
                this.readCellTable(reader);
            }
            reader.close();
        }
    }

    /**
     * Config.swapSides decides which icon takes slot 0. drawPlayerBar places slot 0 at topY and
     * slot 1 at bottomY, so the swap exchanges the players' rows. playerOneIcon and playerTwoIcon
     * must be set before this call. arrowWidth is cached here for the scroll arrows in
     * drawTextPanel.
     */
    protected final void createPlayerIcons() {
        this.playerIcons = new Sprite[2];
        if (!Config.swapSides) {
            this.playerIcons[0] = new Sprite(this.playerOneIcon, 0);
            this.playerIcons[1] = new Sprite(this.playerTwoIcon, 0);
        } else {
            this.playerIcons[0] = new Sprite(this.playerTwoIcon, 0);
            this.playerIcons[1] = new Sprite(this.playerOneIcon, 0);
        }
        this.arrowWidth = GameController.getImageWidth(27);
    }

    /**
     * Reads a short count and then one sprite per entry from the reader, replacing any earlier
     * array.
     */
    protected final void readAnimations(DataReader reader) {
        short count = reader.readShort();
        int i = 0;
        this.animations = null;
        this.animations = new Sprite[count];
        while (i < count) {
            Sprite sprite;
            // A sprite whose stored frame is 0 or less is forced to frame 0 before its first
            // update.
            if ((sprite = new Sprite(reader)).currentFrame <= 0) {
                sprite.setBodyFrame(0);
            }
            sprite.updateBody();
            sprite.applyMode(1);
            // Advances the body loopCount extra times so the animation starts partway in; with
            // loopCount 3, updateBody runs 4 times in all.
            if (sprite.loopCount > 0) {
                int j = 0;
                while (j < sprite.loopCount) {
                    sprite.updateBody();
                    ++j;
                }
            }
            this.animations[i] = sprite;
            ++i;
        }
    }

    /**
     * Reads the cell groups in a first pass and creates sprites in a second pass, once the total
     * count is known.
     */
    protected final void readCellTable(DataReader reader) {
        short count;
        if ((count = reader.readShort()) > 0) {
            this.cellTable = new byte[count][4];
            this.cellData = new byte[count][];
            int i = 0;
            int total;
            for (total = 0; i < count; ++i) {
                int k = 0;
                while (k < 3) {
                    this.cellTable[i][k] = reader.readByte();
                    ++k;
                }
                short entryCount = reader.readShort();
                this.cellTable[i][3] = 0;
                int entry = 0;
                // Only tag 1 carries data: a length-prefixed block kept in cellData. Any other tag
                // consumes just its tag byte.
                while (entry < entryCount) {
                    switch (reader.readByte()) {
                        case 1: {
                            short length;
                            byte[] bytes = new byte[length = reader.readShort()];
                            int m = 0;
                            while (m < length) {
                                bytes[m] = reader.readByte();
                                ++m;
                            }
                            this.cellData[i] = bytes;
                            // The byte cast keeps only the low 8 bits, so a length of 200 is
                            // stored as -56.
                            this.cellTable[i][3] = (byte) length;
                        }
                        break;
                    }
                    ++entry;
                }
                total += this.cellTable[i][1];
            }
            // Example: groups (id 5, count 2) and (id 7, count 1) give a total of 3 and the
            // sprites [5, 5, 7].
            this.cellSprites = new Sprite[total];
            int group = 0;
            int k = 0;
            while (group < count) {
                int j = 0;
                while (j < this.cellTable[group][1]) {
                    this.cellSprites[k] = new Sprite(this.cellTable[group][0]);
                    ++k;
                    ++j;
                }
                ++group;
            }
        } else {
            // A count of zero or less leaves cellTable null, which isCellSet treats as no cell
            // set; cellData and cellSprites are left unchanged.
            this.cellTable = null;
        }
    }

    /**
     * Each step is three bytes, a length-prefixed target list and a trailing short that is
     * skipped. Loading a table rewinds the sequence to step 0.
     */
    public final void readStepTable(DataReader reader) {
        short count;
        if ((count = reader.readShort()) > 0) {
            this.stepIndex = 0;
            this.stepActive = true;
            this.stepInfo = new byte[count][3];
            this.stepTargets = new byte[count][];
            int i = 0;
            while (i < count) {
                this.stepInfo[i][0] = reader.readByte();
                this.stepInfo[i][1] = reader.readByte();
                this.stepInfo[i][2] = reader.readByte();
                short length;
                byte[] bytes = new byte[length = reader.readShort()];
                int j = 0;
                while (j < length) {
                    bytes[j] = reader.readByte();
                    ++j;
                }
                this.stepTargets[i] = bytes;
                reader.readShort();
                ++i;
            }
            // The step sprite starts hidden at frame 35 and position 0,0, the same setup that
            // onStepAction applies for action 106.
            if (this.startSpriteId >= 0) {
                this.stepSprite = new Sprite(this.startSpriteId);
                this.stepSprite.setVisible(false);
                this.stepSprite.setBodyFrame(35);
                this.stepSprite.updateBody();
                this.stepSprite.setPosition(0, 0);
            }
            if (this.endSpriteId >= 0) {
                this.endSprite = new Sprite(this.endSpriteId);
                this.endSprite.setVisible(false);
            }
        } else {
            // An empty table sets stepIndex to -1, so step input and drawing are skipped.
            this.stepActive = true;
            this.stepInfo = null;
            this.stepTargets = null;
            this.stepIndex = -1;
        }
    }

    public static void setCanvas(GraphicsWrapper graphics) {
        GameMenuScreen.canvas = graphics;
    }

    public void onShow() {
    }

    /**
     * Paints a full-screen background, then centres image 5 in the area above the bottom bar. The
     * shift applies after the subtraction, so with height 320 and a 40-pixel bar the centre is y
     * 140. The animations are moved to that same centre on every call.
     */
    public final void render() {
        canvas.setColor(GameMenuCanvas.backgroundColor);
        canvas.fillRect(0, 0, this.width, this.height);
        Image2 image = GameController.imageCache[5];
        canvas.drawImage(image, this.width >> 1, this.height - GameMenuCanvas.bottomBarHeight >> 1, 3);
        if (this.animations != null) {
            int i = 0;
            while (i < this.animations.length) {
                this.animations[i].moveBy(this.width >> 1, this.height - GameMenuCanvas.bottomBarHeight >> 1);
                this.animations[i].updateBody();
                ++i;
            }
        }
        canvas.drawImage(GameController.imageCache[18], this.width >> 1, this.height, 33);
        int imageHeight = GameController.getImageHeight(19);
        int imageWidth = GameController.getImageWidth(19);
        // The corner sprite and image 19 are drawn only when not paused, and image 19 is also left
        // out in state 94 or while the engine is not ready for input.
        if (!GameScreen.paused) {
            canvas.drawImage(GameController.spriteTable[7], 2, this.height - 2, 36);
            if (this.gameState != 94 && GameEngine.isInputReady()) {
                Painter.drawSprite(GameController.imageCache[19], this.width - (imageWidth >> 2) + 3, this.height - imageHeight, 4, 1, 0, 0);
            }
        }
    }

    public void onExit() {
    }

    /**
     * Returns true when the key was consumed.
     */
    public boolean handleKey(int key) {
        switch (this.gameState) {
            // States 101 and 102 ignore every key.
            case 101:
            case 102: {
                return false;
            }
            case 103: {
                switch (key) {
                    case 2: {
                        // Key 2 pages down, or closes the dialog once the last line is in view.
                        // With 10 lines and 3 visible, scrollPos 6 pages to 9 and is clamped to 7;
                        // the next press gives 7 + 3 > 9 and closes the dialog.
                        if (this.scrollPos + this.visibleLines > this.wrappedLines.length - 1) {
                            this.closeDialog((byte) -1);
                        } else {
                            this.scrollPos += this.visibleLines;
                            if (this.scrollPos > this.wrappedLines.length - this.visibleLines) {
                                this.scrollPos = this.wrappedLines.length - this.visibleLines;
                            }
                            // The clamp to zero comes after the upper clamp so that text shorter
                            // than the window works: with 2 lines and 3 visible, 2 - 3 = -1
                            // becomes 0.
                            if (this.scrollPos < 0) {
                                this.scrollPos = 0;
                            }
                        }
                        break;
                    }
                    case 32: {
                        --this.scrollPos;
                        if (this.scrollPos < 0) {
                            this.scrollPos = 0;
                        }
                        break;
                    }
                    case 64: {
                        ++this.scrollPos;
                        if (this.scrollPos > this.wrappedLines.length - this.visibleLines) {
                            this.scrollPos = this.wrappedLines.length - this.visibleLines;
                        }
                        if (this.scrollPos < 0) {
                            this.scrollPos = 0;
                        }
                        break;
                    }
                    case 128: {
                        this.closeDialog((byte) -1);
                        break;
                    }
                }
                return true;
            }
            // In states 106 and 109, key 2 moves to the next step. If one remains, the parent
            // prepares it and either shows its dialog or, when the step has no text, applies its
            // action at once. Otherwise the sequence has ended and the state becomes 107.
            case 106:
            case 109: {
                switch (key) {
                    case 2: {
                        this.nextStep();
                        if (this.stepIndex >= 0) {
                            this.stepActive = false;
                            this.parentScreen.onStepAction();
                            if (!this.showStepDialog()) {
                                this.parentScreen.advanceStep();
                            }
                            break;
                        }
                        this.gameState = 107;
                        break;
                    }
                }
                break;
            }
            case 107: {
                // Only bit 2 of the key matters here, and every key is consumed.
                if ((key & 2) != 0) {
                    GameScreen.pendingResult = 4;
                }
                return true;
            }
            case 127: {
                if ((key & 2) != 0) {
                    this.resetBoard();
                }
                return true;
            }
        }
        // In other states, key 128 reopens the current step's dialog, but only when a step table
        // is loaded and the code is not waiting for input.
        if (this.stepIndex >= 0 && this.stepInfo != null && !this.waitingForInput && key == 128) {
            this.showStepDialog();
            return true;
        }
        return false;
    }

    public void tick() {
    }

    /**
     * Returns false whenever no cell table is loaded. Otherwise it needs lookupTable set and index
     * within its range.
     */
    public final boolean isCellSet(int index) {
        if (this.cellTable == null) {
            return false;
        }
        if (GameMenuScreen.lookupTable[index] != -1) {
            return true;
        }
        return false;
    }

    /**
     * Releases every sprite this screen owns and drops its references. After this, stepIndex is
     * -1, so step methods skip their work. Clearing the static lookupTable also affects any other
     * instance.
     */
    public void dispose() {
        this.leftIndicator = null;
        this.rightIndicator = null;
        if (this.playerIcons != null) {
            for (int i = 0; i < this.playerIcons.length; ++i) {
                this.playerIcons[i].release();
                this.playerIcons[i] = null;
            }
        }
        this.playerIcons = null;
        this.initialCodes = null;
        this.pieceData = null;
        if (this.animations != null) {
            for (int i = 0; i < this.animations.length; ++i) {
                this.animations[i].release();
                this.animations[i] = null;
            }
        }
        if (this.stepSprite != null) {
            this.stepSprite.release();
        }
        this.stepSprite = null;
        if (this.endSprite != null) {
            this.endSprite.release();
        }
        this.endSprite = null;
        this.engine = null;
        this.cellTable = null;
        this.cellData = null;
        GameMenuScreen.lookupTable = null;
        if (this.cellSprites != null) {
            for (int i = 0; i < this.cellSprites.length; ++i) {
                this.cellSprites[i].release();
                this.cellSprites[i] = null;
            }
        }
        this.helperData = null;
        this.stepIndex = -1;
        this.stepInfo = null;
        this.stepTargets = null;
        this.wrappedLines = null;
        this.startSpriteId = -1;
        this.endSpriteId = -1;
        this.parentScreen = null;
    }

    /**
     * Moves the sprite one 18-pixel grid cell toward the target cell; returns true once it is already there.
     */
    public static boolean moveSpriteToward(Sprite sprite, int originX, int originY, int extraA, int extraB, int targetCol, int targetRow) {
        // Integer division maps pixel offsets to 18-pixel cells. The column is closed first, then
        // the row, one cell per call. Example: from (2,0) to (4,1), three calls move to (3,0),
        // (4,0) and (4,1), and the third sets frame 32; only the fourth call returns true.
        int col = (sprite.getX() - originX) / 18;
        int row = (sprite.getY() - originY) / 18;
        if (col != targetCol) {
            if (targetCol < col) {
                --col;
            } else {
                ++col;
            }
            sprite.setX(originX + col * 18);
            if (col == targetCol && row == targetRow) {
                sprite.setBodyFrame(32);
            }
            return false;
        }
        if (row != targetRow) {
            if (targetRow < row) {
                --row;
            } else {
                ++row;
            }
            sprite.setY(originY + row * 18);
            if (col == targetCol && row == targetRow) {
                sprite.setBodyFrame(32);
            }
            return false;
        }
        return true;
    }

    /**
     * defaultName reads this value to pick the fallback player name.
     */
    public void setThemeIndex(int themeIndex) {
        this.themeIndex = themeIndex;
    }

    /**
     * Only the exact lowercase "p one" or "p two" is replaced by string 66, and null is replaced
     * by the theme's default name; any other text is kept as given.
     */
    public final void setPlayerNames(String first, String second) {
        String name1;
        if (first != null && first.equals("p one")) {
            name1 = GameMenuCanvas.getString(66);
        } else {
            name1 = first == null ? this.defaultName() : first;
        }
        this.playerOneName = name1;
        String name2;
        if (second != null && second.equals("p two")) {
            name2 = GameMenuCanvas.getString(66);
        } else {
            name2 = second == null ? this.defaultName() : second;
        }
        this.playerTwoName = name2;
    }

    /**
     * Themes 0 to 2 map to localized strings 63 to 65 in table 0; any other index returns a
     * literal.
     */
    private String defaultName() {
        switch (this.themeIndex) {
            case 0: {
                return GameMenuCanvas.getLocalizedString(0, 63);
            }
            case 1: {
                return GameMenuCanvas.getLocalizedString(0, 64);
            }
            case 2: {
                return GameMenuCanvas.getLocalizedString(0, 65);
            }
            default: {
                return "WALL E";
            }
        }
    }

    /**
     * Always passes 10 as the engine's third argument. Animations are restarted and the current
     * state is saved in previousState before entering state 100.
     */
    public final void beginTransition(int fromX, int fromY, int unusedValue, int toX, int toY, int duration) {
        GameEngine.startTransition(fromX, fromY, 10, toX, toY, duration);
        this.resetAnimations();
        this.previousState = this.gameState;
        this.gameState = 100;
    }

    /**
     * Requires a valid stepIndex. Returns false, leaving the state untouched, when the step has no
     * text id, so callers apply the step's action directly. Otherwise it saves the state, enters
     * 103, and lays out a 150 by 30 panel: x is 45 on a 240-wide screen. Position 1 places the
     * panel at the top, 3 just above the bottom bar, and anything else centred. With glyph width
     * 5, visibleLines is 19 / 6 = 3.
     */
    public final boolean showStepDialog() {
        byte textId = this.stepInfo[this.stepIndex][1];
        byte position = this.stepInfo[this.stepIndex][0];
        if (textId == -1) {
            return false;
        }
        GameMenuScreen.showingPanel = true;
        this.previousState = this.gameState;
        this.gameState = 103;
        String text = GameMenuCanvas.getLocalizedString(GameEngine.getStepOffset(this.cellTable != null) + 4, textId);
        this.waitingForInput = false;
        this.scrollPos = 0;
        this.visibleLines = 19 / (FontRenderer.getGlyphWidth(0) + 1);
        this.panelX = this.width - 150 >> 1;
        this.panelY = position == 1 ? 0 : (position == 3 ? this.height - 30 - GameMenuCanvas.bottomBarHeight : (this.height - GameMenuCanvas.bottomBarHeight >> 1) - 15);
        this.panelWidth = 150;
        this.panelHeight = 30;
        // With a sample character width of 6, this gives 150 / 6 - 2 = 23.
        GameMenuScreen.maxLineChars = this.panelWidth / GameCanvas.sampleCharWidth - 2;
        // Text wraps at 140 pixels, 10 fewer than the panel, because drawTextPanel indents lines
        // by 8.
        this.wrappedLines = TextUtils.wrapLines(text, 140, Settings.fontSetting, '\n');
        return true;
    }

    /**
     * Sets stepSprite visibility from the current step's action code, so stepSprite must exist for
     * these codes. Action 106 also resets the sprite to frame 35 at 0,0. Codes that are not listed
     * leave the sprite unchanged.
     */
    public void onStepAction() {
        switch (this.stepInfo[this.stepIndex][2]) {
            case 104: {
                this.stepSprite.setVisible(false);
                return;
            }
            case 105:
            case 108: {
                this.stepSprite.setVisible(true);
                return;
            }
            case 106: {
                this.stepSprite.setVisible(true);
                this.stepSprite.setBodyFrame(35);
                this.stepSprite.updateBody();
                this.stepSprite.setPosition(0, 0);
                return;
            }
            case 107: {
                this.stepSprite.setVisible(false);
                break;
            }
            case 109: {
                return;
            }
            case 111: {
                this.stepSprite.setVisible(true);
                return;
            }
        }
    }

    /**
     * Action 104 moves straight on to the next step, going through the parent again, and returns
     * false. Any other action sets a state; 108 maps to state 3, and 107 also sets pendingResult 4
     * and waits for input.
     */
    public boolean advanceStep() {
        switch (this.stepInfo[this.stepIndex][2]) {
            case 104: {
                this.nextStep();
                this.stepActive = false;
                if (this.stepIndex >= 0) {
                    this.parentScreen.onStepAction();
                    if (!this.showStepDialog()) {
                        this.parentScreen.advanceStep();
                    }
                } else {
                    this.gameState = 107;
                }
                return false;
            }
            case 105: {
                this.gameState = 105;
                break;
            }
            case 106: {
                this.gameState = 106;
                break;
            }
            case 107: {
                this.gameState = 107;
                this.waitingForInput = true;
                GameScreen.pendingResult = 4;
                break;
            }
            case 108: {
                this.gameState = 3;
                this.waitingForInput = true;
                break;
            }
            case 109: {
                this.gameState = 109;
                break;
            }
        }
        // Clears pending input so a key already read does not carry into the new state; an
        // unlisted action code leaves the state as it was but still clears it.
        GameScreen.actionCode = 0;
        GameScreen.keyMask = 0;
        return true;
    }

    /**
     * Searches from element 1 on, because element 0 is the flag that drawSteps checks. With
     * targets [3, 10, 12], hasTarget(12) is true and hasTarget(3) is false.
     */
    public final boolean hasTarget(int i) {
        int j = 1;
        if (this.stepTargets[this.stepIndex].length < 2) {
            return false;
        }
        do {
            if (i == this.stepTargets[this.stepIndex][j]) {
                return true;
            }
            ++j;
        } while (j < this.stepTargets[this.stepIndex].length);
        return false;
    }

    /**
     * Does nothing without a table or once the sequence has finished. Moving past the last step
     * sets state 107 and stepIndex -1; with 3 steps, index 2 becomes 3 and the sequence finishes.
     */
    public final void nextStep() {
        if (this.stepInfo != null && this.stepIndex >= 0) {
            if (++this.stepIndex < this.stepInfo.length) {
                this.stepActive = true;
            } else {
                this.gameState = 107;
                this.stepIndex = -1;
            }
        }
    }

    /**
     * Pauses the animations (mode 2) and returns to the state saved before the dialog or
     * transition.
     */
    public final void resumeFromPause(byte unused) {
        this.pauseAnimations();
        this.gameState = this.previousState;
    }

    /**
     * The state must be restored before advanceStep, because advanceStep may set a new state that
     * would otherwise be overwritten.
     */
    private void closeDialog(byte unused) {
        this.wrappedLines = null;
        this.gameState = this.previousState;
        this.parentScreen.advanceStep();
    }

    /**
     * initialCodes, when present, needs at least two entries.
     */
    protected void resetBoard() {
        this.resetAnimations();
        byte firstCode = -1;
        byte secondCode = -1;
        if (this.initialCodes != null) {
            firstCode = this.initialCodes[0];
            secondCode = this.initialCodes[1];
        }
        GameEngine.setKeyCodes(firstCode, secondCode);
    }

    /**
     * States 100 and 101 restart the animations; every other state pauses them.
     */
    public final void onMenuKey() {
        if (this.gameState == 100 || this.gameState == 101) {
            this.resetAnimations();
        } else {
            this.pauseAnimations();
        }
    }

    public final void clearTransient() {
        this.resetAnimations();
    }

    /**
     * In states 100 and 101 this only restarts animations; in any other state the parent screen
     * resets its state.
     */
    public final void onPanelDone() {
        if (this.gameState == 100 || this.gameState == 101) {
            this.resetAnimations();
        } else {
            this.parentScreen.resetState();
        }
    }

    /**
     * Hides the hints, rewinds the step sequence to step 0 when a table exists, or to -1
     * otherwise, and clears the engine's shared option arrays. Both arrays are looped by
     * optionValues.length, so optionNames must be at least as long.
     */
    public void resetState() {
        this.wrappedLines = null;
        GameEngine.clearSettings();
        this.hintX = this.defaultValue;
        this.hintY = this.defaultValue;
        if (this.helperData != null) {
            this.pendingAction = 0;
        }
        this.phase = 0;
        this.posX = 0;
        this.posY = 0;
        if (this.stepInfo != null && this.stepSprite != null) {
            this.stepSprite.setVisible(false);
        }
        this.stepActive = this.stepInfo != null;
        this.stepIndex = this.stepInfo != null ? (byte) 0 : (byte) -1;
        for (int i = 0; i < GameEngine.optionValues.length; ++i) {
            GameEngine.optionValues[i] = 0;
            GameEngine.optionNames[i] = "";
        }
        for (int i = 0; i < this.counters.length; ++i) {
            this.counters[i] = 0;
        }
    }

    public final void pauseGame() {
        // Only states 1, 103, 104 and 105 can pause, so a second call in state 92 cannot overwrite
        // savedState with 92.
        if (gameState == 1 || this.gameState == 105 || this.gameState == 104 || this.gameState == 103) {
            this.savedState = this.gameState;
            this.gameState = 92;
            this.selectedButton = 0;
        }
    }

    public final void countSelectPress(int keyCode) {
        // Only key code 0 is counted.
        if (keyCode == 0) {
            ++this.keyPressCount;
        }
    }

    public final void pauseAnimations() {
        if (this.animations != null) {
            for (int i = 0; i < this.animations.length; ++i) {
                this.animations[i].applyMode(2);
            }
        }
    }

    private void resetAnimations() {
        if (this.animations != null) {
            for (int i = 0; i < this.animations.length; ++i) {
                this.animations[i].applyMode(1);
            }
        }
    }

    /**
     * Shifts the origin 40 pixels right while drawing two mirrored copies of frame sprite 0 at y
     * 215 and at cornerY, plus the hint markers. The shift is undone before the names, so names
     * and icons use unshifted leftX, rightX, topY and bottomY. The clip is left at a fixed 240 by
     * 240 afterwards.
     */
    public final void drawPlayerBar() {
        canvas.translate(40, 0);
        int startX = (80 - GameCanvas.sampleCharWidth - 20 - 5);
        int frameWidth = GameController.spriteTable[0].image.getWidth();
        int frameHeight = GameController.spriteTable[0].image.getHeight();

        canvas.drawRegion(GameController.spriteTable[0], 0, 0, frameWidth, frameHeight, 1, startX, 215, 36);
        canvas.drawRegion(GameController.spriteTable[0], 0, 0, frameWidth, frameHeight, 3, startX + frameWidth, 215, 36);
        int cornerX = (80 - GameCanvas.sampleCharWidth - 20 - 5);
        int cornerY = frameHeight - 20 - 5;
        canvas.drawRegion(GameController.spriteTable[0], 0, 0, frameWidth, frameHeight, 1, cornerX, cornerY, 20);
        canvas.drawRegion(GameController.spriteTable[0], 0, 0, frameWidth, frameHeight, 3, cornerX + frameWidth, cornerY, 20);

        if (this.hintX >= 0) {
            // The addition binds before the shift, so this averages the screen centre and leftX +
            // 32; with width 240 and leftX 20 it gives (120 + 52) / 2 = 86.
            int hintXPos = (this.width >> 1) + (this.leftX + 32) >> 1;
            int hintYPos = (this.width >> 1) + (this.rightX - 32) >> 1;
            Painter.drawSprite(GameController.imageCache[14], this.hintY, 2, hintYPos + this.offsetX, this.topY - this.offsetY, 1, true);
            Painter.drawSprite(GameController.imageCache[14], this.hintX, 2, hintXPos - 15, this.bottomY - this.offsetY - 2, 1, true);
        }

        canvas.translate(-40, 0);

        int leftTextX = this.leftX + 4 + 16;
        int rightTextX = this.rightX - 4 - 16;

        FontRenderer.drawString(2, this.playerOneName, leftTextX, this.topY + (GameCanvas.fontLineHeight >> 2), 36);
        FontRenderer.drawString(2, this.playerTwoName, rightTextX, this.bottomY + (GameCanvas.fontLineHeight >> 2), 40);

        // Slot 0 sits 20 pixels left of player two's text x on the top row, and slot 1 sits at
        // player one's text x on the bottom row.
        this.playerIcons[0].moveBy(rightTextX - 20, this.topY);
        this.playerIcons[1].moveBy(leftTextX, this.bottomY);
        canvas.setClip(0, 0, 240, 240);
    }

    /**
     * Callable only while wrappedLines is set. The black fill is four font lines tall rather than
     * panelHeight. At most visibleLines lines are drawn from scrollPos, starting one font height
     * below panelY + 6. An up arrow shows when lines are hidden above, and a down arrow when lines
     * remain below.
     */
    public final void drawTextPanel() {
        GameMenuScreen.drawingPanel = true;
        canvas.setClip(0, 0, this.width, this.height);
        canvas.setColor(0);
        canvas.fillRect(this.panelX, this.panelY, this.panelWidth, GameCanvas.fontLineHeight << 2);
        int i = this.scrollPos;
        int y = this.panelY + 1 + 5;
        while (i < this.wrappedLines.length && i < this.scrollPos + this.visibleLines) {
            FontRenderer.drawString(0, this.wrappedLines[i], this.panelX + 8, y + Platform.font.getHeight(), 20);
            ++i;
            y += Platform.font.getHeight();
        }
        if (this.scrollPos > 0) {
            Painter.drawSprite(GameController.imageCache[27], this.panelX + this.panelWidth - this.arrowWidth - 4, this.panelY + 5 + 5, 1, 2, 0, 0);
        }
        if (this.scrollPos + this.visibleLines < this.wrappedLines.length) {
            int arrowY = GameController.getImageHeight(27) >> 2;
            Painter.drawSprite(GameController.imageCache[27], this.panelX + this.panelWidth - this.arrowWidth - 4, this.panelY + this.panelHeight - arrowY - 5 + 35, 1, 2, 0, 1);
        }
        GameMenuScreen.drawingPanel = false;
    }

    /**
     * Moves every cell sprite to 0,0 and updates its body.
     */
    protected final void resetCellSprites() {
        if (this.cellSprites != null) {
            for (int i = 0; i < this.cellSprites.length; ++i) {
                this.cellSprites[i].moveBy(0, 0);
                this.cellSprites[i].updateBody();
            }
        }
    }

    /**
     * Returns at once when no step is running. The action code chooses the first target index:
     * 9999 for 104, 107 and 109 skips the loop, 1 skips the flag at element 0, and 106 or any
     * unlisted code starts at 0.
     */
    protected final void drawSteps(int originX, int originY, int extraA, int extraB, int extraC) {
        int j;
        int firstIndex = 0;
        if (this.stepIndex == -1) {
            return;
        }
        switch (this.stepInfo[this.stepIndex][2]) {
            case 104: {
                firstIndex = 9999;
                break;
            }
            case 105: {
                firstIndex = 1;
                break;
            }
            case 106: {
                firstIndex = 0;
                break;
            }
            case 107: {
                firstIndex = 9999;
                break;
            }
            case 108: {
                firstIndex = 1;
                break;
            }
            case 109: {
                firstIndex = 9999;
                break;
            }
            case 111: {
                firstIndex = 1;
                break;
            }
        }
        // A flag of -1 in element 0 skips both the targets and the sprite update.
        if (this.stepTargets[this.stepIndex][0] != -1) {
            for (j = firstIndex; j < this.stepTargets[this.stepIndex].length; ++j) {
                byte target;
                if ((target = this.stepTargets[this.stepIndex][j]) >= 0) {
                    // Targets are cells on an 8-wide, 18-pixel grid; target 19 is row 2, column 3,
                    // giving offsets 54 and 36. Negative targets are skipped, and for variant 1
                    // the first row is raised 3 pixels.
                    int row = target / 8;
                    int col = target - (row << 3);
                    if (target < 8 && this.variant == 1) {
                        this.stepSprite.moveBy(originX + col * 18, originY + row * 18 - 3);
                    } else {
                        this.stepSprite.moveBy(originX + col * 18, originY + row * 18);
                    }
                }
            }
            if (this.stepSprite.isVisible()) {
                this.stepSprite.updateBody();
            }
        }
    }

    /**
     * Requires initButtons to have run. The 100-pixel-wide menu sits against the right edge, 1
     * pixel above the bottom; with 8 buttons and height 320 it is 192 tall and starts at y 127.
     * The selected button gets a filled 96 by 20 inner box.
     */
    public final void drawButtonMenu() {
        int y;
        int menuHeight = this.buttonCodes.length * 24;
        y = this.height - menuHeight - 1;
        int x = this.width - 100;
        canvas.setClip(0, 0, this.width, this.height);
        canvas.setColor(0);
        canvas.fillRect(x, y, 100, menuHeight);
        canvas.setColor(0x00FF00);
        for (int i = 0; i < this.buttonCodes.length; ++i) {
            canvas.setColor(0x666666);
            canvas.drawRect(x, y, 99, 23);
            if (i == this.selectedButton) {
                canvas.setColor(0x444444);
                canvas.fillRect(x + 2, y + 2, 96, 20);
            }
            FontRenderer.drawString(1, this.buttonLabels[i], x + 10, y + 6, 20);
            y += 24;
        }
    }

    public final void drawCenteredText(int unused) {
        // Wraps string 55 to the width minus 48 and stacks the lines so that the last one ends at
        // the bottom edge; with 3 lines and a 12-pixel font, they sit at height - 24, height - 12
        // and height.
        String[] lines = Form.wrapMessage(GameMenuCanvas.getString(55), this.width - 48, 1);
        canvas.setColor(0);
        if (lines.length > 1) {
            for (int j = 0; j < lines.length; ++j) {
                FontRenderer.drawString(1, lines[j], this.width >> 1, this.height - (lines.length - 1 - j) * Platform.font.getHeight(), 33);
            }
            return;
        }
        FontRenderer.drawString(1, lines[0], this.width >> 1, this.height, 33);
    }
}
