/**
 * Plays checkers on a 32-entry array of dark squares where 0 is empty, 2 and 3 are one side's man
 * and king, 4 and 5 the other's, and negative values are skipped by drawPieces while the cursor
 * sprite animates that piece. The state field holds the mover's controller code (1 and 2 wait for
 * input, 3 moves by MoveSearch or a scripted path) or an animation or dialog state. handleKey and
 * handlePointer pick a piece and target, onPause advances animations each call, and finishMove
 * rescores and passes the turn. Position generates legal moves and is handed the board again with
 * setBoard after direct edits.
 */
public final class CheckersScreen extends BoardScreen {

    /**
     * Set by load option 2. When true, resetGame copies initialBoard instead of laying out the
     * standard opening.
     */
    private boolean hasBoardSetup = false;

    /**
     * Square values read by option 2. resetGame copies initialBoard.length entries into the
     * 32-entry board, so the stored length has to stay within 32.
     */
    private byte[] initialBoard;

    /**
     * Set by load option 3. resetGame compares turnOverride with moveLog[0] only while this flag
     * is true.
     */
    private boolean hasTurnOverride = false;

    /**
     * When it differs from side 0's controller code, resetGame gives the first turn to side 1 and
     * sets the engine to player 4.
     */
    private byte turnOverride;

    /**
     * Set by load option 1. Once a MoveSearch exists, onLoad uses startPosition instead of
     * GameScreen2.getDifficulty() for setVariant.
     */
    private boolean hasStartPosition = false;

    /**
     * Difficulty passed to setVariant, which maps 0, 1 and 2 to search depths 1, 2 and 3. A stored
     * value of 3 is rewritten to 0 while loading.
     */
    private byte startPosition;

    // One entry per dark square: row * 4 + column / 2
    private int[] board;

    /**
     * Generates legal moves for the code passed to setPlayer. Whenever the board array is edited
     * directly, setBoard has to be called before generateMoves, or the move list still describes
     * the earlier position.
     */
    private Position moveEngine;

    /**
     * Legal moves for the side to move, rebuilt after every setPlayer. Each Move is a sequence of
     * Square steps, and the first step's getFrom is the square of the piece that moves.
     */
    private Move moveList;

    /**
     * Steps a computer or scripted move still has to animate. State 9 removes one Square per
     * animation cycle with pollFirst and puts it back with addFirst when a layout piece takes over
     * first.
     */
    private Move pendingPath;

    /**
     * Created in onLoad only when a side's controller code is 3. While it is null, setVariant
     * leaves the search depth untouched.
     */
    private MoveSearch autoPlayer;

    /**
     * Pixel row where row-0 sprites are drawn. It lies 12 pixels (half of a 24-pixel square)
     * inside the 192-pixel board, and pointer hit tests subtract those 12 again.
     */
    private final int boardOriginY;

    /**
     * Pixel column where column-0 sprites are drawn, 12 pixels inside the board's left edge for
     * the same reason as boardOriginY.
     */
    private final int boardOriginX;

    /**
     * Frame-1 sprite of pieceOne, drawn by drawPieces for code 3. The swap dialog in onPause
     * rebuilds it together with the other piece sprites.
     */
    private Sprite lightKingSprite;

    /**
     * Frame-1 sprite of pieceTwo, drawn for code 5.
     */
    private Sprite darkKingSprite;

    /**
     * Sprite that stands on the selected or moving piece. continueMoveSequence and runStep point
     * it at pieceOne or pieceTwo, and its frame encodes man or king and the move direction.
     */
    private Sprite cursor;

    /**
     * One of selectorSprites, or the opponent's selector while a capture plays. It marks a move
     * target, a captured square or a square picked for removal.
     */
    private Sprite selector;

    /**
     * Index 0 belongs to sideToMove 0 and index 1 to sideToMove 1. Both are built from frame 11 of
     * the matching piece sprite.
     */
    private Sprite[] selectorSprites;

    /**
     * Tick counter for the active state. The value -99 tells state 5 that it runs for the first
     * time after a key press confirmed a move.
     */
    private int stateTicks;

    /**
     * Board column 0 to 7 of the cursor. cursorSquareIndex combines it with cursorY into a square
     * index.
     */
    private int cursorX;

    /**
     * Board row 0 to 7 of the cursor.
     */
    private int cursorY;

    /**
     * Board column 0 to 7 of the target marker while a move destination or a removal square is
     * being chosen.
     */
    private int targetX;

    /**
     * Board row 0 to 7 of the target marker.
     */
    private int targetY;

    /**
     * Square index of the moving piece's destination while a move is chosen, and of the piece
     * after it lands. Crowning, layout effects and finishMove read it.
     */
    private int pieceSquare;

    /**
     * Square of the piece a human jump passes over, or -1 when the chosen step is not a jump.
     * State 5 clears that square.
     */
    private int pendingCapture;

    /**
     * Square the human picked up a piece from. The undo dialog puts a code-2 man back here.
     */
    private int lastFromIndex;

    /**
     * Square where the human's last step landed. Undo empties it.
     */
    private int lastSelectedIndex;

    /**
     * Cursor pixel x when the piece was picked up, restored by undo.
     */
    private int lastX;

    /**
     * Cursor pixel y when the piece was picked up, restored by undo.
     */
    private int lastY;

    /**
     * Cells (row * 8 + column) of the dark squares in row 0. Random layout groups of kind 5 draw
     * from them, and the mirrored copy lands at 63 - cell in row 7.
     */
    private static int[] edgeSquares = {1, 3, 5, 7};

    /**
     * Dark-square cells of rows 1 and 2 used by layout kind 4. For example cell 8 is row 1, column
     * 0.
     */
    private static int[] midSquares = {8, 10, 12, 14, 17, 19, 21, 23};

    /**
     * Dark-square cells of row 2 used by layout kind 3.
     */
    private static int[] lowerMidSquares = {17, 19, 21, 23};

    /**
     * Dark-square cells of row 3 used by layout kinds 1 and 2. Their mirrors 39, 37, 35 and 33 lie
     * in row 4.
     */
    private static int[] baseSquares = {24, 26, 28, 30};

    /**
     * Layout piece that travels with a moving checker. recordMove hides it, and tryResumeJump or
     * state 10 makes it visible again at its new cell and resets this to -1.
     */
    private byte pendingPieceIndex = -1;

    /**
     * Stack of layout piece indexes collected during a move, ten slots deep. resumeJumpChain pops
     * them in reverse order of collection.
     */
    private byte[] jumpStack;

    /**
     * Top of jumpStack, where -1 means empty. Pushes pre-increment it and pops post-decrement it.
     */
    private byte jumpStackTop;

    /**
     * Extra turns owed to the current side. One kind-5 layout piece raises it from -1 to 0, and
     * the next finishMove lowers it back to -1 without changing sides.
     */
    private byte forcedWaitCount = -1;

    /**
     * Set when selectPiece removes an opponent piece. finishMove clears it and first checks
     * whether the mover can still capture.
     */
    private boolean mustContinueJump = false;

    /**
     * Set when a man is crowned on a turn whose controller code is not 1. sendMove then reports 0
     * for results row 3.
     */
    private boolean statsHidden;

    /**
     * Set when a computer or scripted path starts animating in state 8. Cleared by tryResumeJump
     * when no layout piece waits on jumpStack.
     */
    private boolean inCaptureChain = false;

    /**
     * Incremented once per confirmed human move step in handleKey.
     */
    private int moveCount3 = 0;

    /**
     * Static. Set when the swap dialog runs, and cleared again in sendMove and when state 126
     * times out.
     */
    public static boolean boardSwapping = false;

    /**
     * Player code recorded when the sides are swapped. The regenerated moves come from this code.
     */
    private int playerCode = 0;

    /**
     * Number of swaps so far. Its parity picks the sprite order and whether boardFlipped is set.
     */
    private int swapCount = 0;

    /**
     * When true, currentPlayerCode gives side 0 code 4 and side 1 code 2.
     */
    private boolean boardFlipped = false;

    /**
     * Square emptied by the human's last capture. Undo refills it with a code-4 man if it is still
     * empty.
     */
    private int playerCapture;

    /**
     * Landing square of the last move finished while the cursor was pieceTwo. Undo empties it.
     */
    private int replyTo;

    /**
     * Square emptied by the last computer or scripted capture. Undo refills it with a code-2 man
     * if it is still empty.
     */
    private int replyCapture;

    /**
     * Start square of the last computer or scripted path. Undo puts a code-4 man back here.
     */
    private int replyFrom = 0;

    public CheckersScreen(int width, int height, LevelScreen level) {
        super(width, height, level, 2);
        this.linkedScreen = this;
        // Centres the 192-pixel board vertically, moves it up by half the bottom bar and adds half
        // a square. With height 320 and a 40-pixel bar: (320 - 192) / 2 + 12 - 20 = 56.
        this.boardOriginY = (this.height - 192 >> 1) + 12 - (GameScreen2.bottomBarHeight >> 1);
        // Same centring horizontally, without a bar: width 240 gives (240 - 192) / 2 + 12 = 36.
        this.boardOriginX = (this.width - 192 >> 1) + 12;
    }

    /**
     * Reads a level in order: two controller codes, a count of tagged options, then the pieces,
     * layout and script sections through the inherited readers. It closes the reader and calls
     * load, then builds sprites and the engine. It ends in state 101, whose message waits for a
     * key or a tap.
     */
    public final void onLoad(DataReader reader) {
        this.playerCount = 0;
        this.turnCount = 0;
        // Byte 0 is side 0's controller code and byte 1 side 1's. When either is 0, moveLog
        // becomes the LevelScreen.flags array itself, not a copy.
        this.moveLog = new byte[2];
        this.moveLog[0] = reader.readByte();
        this.moveLog[1] = reader.readByte();
        if (this.moveLog[0] != 0 && this.moveLog[1] != 0) {
            LevelScreen.setFlags(this.moveLog[0], this.moveLog[1]);
        } else {
            this.moveLog = LevelScreen.flags;
        }

        // Each option is a tag byte followed by its payload. Tags outside 1 to 16 have no case, so
        // only their tag byte is read.
        short opCount = reader.readShort();
        // autoPlayer is still null here, so only the base class sees the difficulty. setVariant is
        // called again once a MoveSearch exists, and that call sets the search depth.
        this.setVariant(GameScreen2.getDifficulty());

        byte pieceOneImage = -1;
        byte pieceTwoImage = -1;
        boolean loadPieces = false;
        boolean loadLayout = false;

        // Clears the script fields first, so options this level leaves out read as absent (-1 or
        // null) instead of keeping values from an earlier load.
        this.pathData = null;
        this.turnLimit = -1;
        this.stepIndex = -1;
        this.sourceCell = -1;
        this.targetCell = -1;
        this.lastMove = null;
        this.frame = -1;

        for (int i = 0; i < opCount; i++) {
            switch (reader.readByte()) {
                case 1:
                    // Option 1: difficulty for the computer player.
                    this.startPosition = reader.readByte();
                    if (this.startPosition == 3) {
                        this.startPosition = 0;
                    }

                    this.hasStartPosition = true;
                    break;
                case 2:
                    // Option 2: a length-prefixed list of square values that replaces the standard
                    // opening.
                    short length = reader.readShort();
                    this.initialBoard = new byte[length];

                    for (int k = 0; k < length; k++) {
                        this.initialBoard[k] = reader.readByte();
                    }

                    this.hasBoardSetup = true;
                    break;
                case 3:
                    // Option 3: a controller code that decides which side moves first.
                    this.turnOverride = reader.readByte();
                    this.hasTurnOverride = true;
                    break;
                case 4:
                    // Options 4 and 5: pixel offsets added to the board image position computed
                    // near the end of onLoad.
                    this.playerCount = reader.readByte();
                    break;
                case 5:
                    this.turnCount = reader.readByte();
                    break;
                case 6:
                    // Options 6 and 7: image ids for the two piece sprites. A negative or missing
                    // value falls back to the theme images.
                    pieceOneImage = reader.readByte();
                    break;
                case 7:
                    pieceTwoImage = reader.readByte();
                    break;
                case 8:
                    // Options 8 and 9: flags passed to load after the reader is closed.
                    loadPieces = (reader.readByte() == 1);
                    break;
                case 9:
                    loadLayout = (reader.readByte() == 1);
                    break;
                case 10:
                    // Option 10: bytes whose first two are passed to beginTransition when state
                    // 102 starts.
                    length = reader.readShort();
                    this.history = new byte[length];

                    for (int k = 0; k < length; k++) {
                        this.history[k] = reader.readByte();
                    }
                    break;
                case 11:
                    this.turnLimit = reader.readByte();
                    break;
                case 12:
                    length = reader.readShort();
                    // Option 12: from/to square pairs that state 3 plays before any MoveSearch
                    // move. Setting pendingIndex to 0 turns this path on, and trackMovePath turns
                    // it off at its end or on the first deviation.
                    this.pathData = new byte[length];

                    for (int k = 0; k < this.pathData.length; k++) {
                        this.pathData[k] = reader.readByte();
                    }

                    if (length > 0) {
                        this.pendingIndex = 0;
                    }
                    break;
                case 13:
                    this.sourceCell = reader.readByte();
                    break;
                case 14:
                    this.targetCell = reader.readByte();
                    break;
                case 15:
                    length = reader.readShort();
                    this.lastMove = new byte[length];

                    for (int k = 0; k < length; k++) {
                        this.lastMove[k] = reader.readByte();
                    }
                    break;
                case 16:
                    // Option 16: a points target. finishMove ends the game once the tracked score
                    // reaches it.
                    this.frame = reader.readShort();
            }
        }

        // Builds the two piece sprites from the chosen image or from theme values 0 and 1.
        if (pieceOneImage >= 0) {
            this.pieceOne = new Sprite(pieceOneImage);
        } else {
            this.pieceOne = new Sprite(GameScreen2.getThemeValue(0));
        }

        if (pieceTwoImage >= 0) {
            this.pieceTwo = new Sprite(pieceTwoImage);
        } else {
            this.pieceTwo = new Sprite(GameScreen2.getThemeValue(1));
        }

        // The sections are read in a fixed order after the options, then the reader is closed.
        // load therefore works only from data read before it.
        this.readPieces(reader);
        this.readLayout(reader);
        this.readScript(reader);
        reader.close();
        this.load(loadPieces, loadLayout);
        
        // Every derived sprite comes from pieceOne or pieceTwo: frame 11 for selectors, frame 0
        // for men and frame 1 for kings. The swap dialog rebuilds the same set.
        this.selectorSprites = new Sprite[2];
        this.selectorSprites[0] = new Sprite(this.pieceOne, 11);
        this.selectorSprites[1] = new Sprite(this.pieceTwo, 11);
        this.pieceThree = new Sprite(this.pieceOne, 0);
        this.pieceFour = new Sprite(this.pieceTwo, 0);
        this.lightKingSprite = new Sprite(this.pieceOne, 1);
        this.lightKingSprite.advance();
        this.darkKingSprite = new Sprite(this.pieceTwo, 1);
        this.darkKingSprite.advance();
        // The board is created here, so resetGame can run only after onLoad. cellData holds three
        // board snapshots used as a ring by finishMove and menu item 98.
        this.board = new int[32];
        this.selector = this.selectorSprites[0];
        this.selector.setPlaying(false);
        this.cellData = new int[3][32];
        this.spare = 0;
        this.pendingCapture = -1;
        this.moveEngine = new Position();
        // A code-3 side 0 gets a search that plays code 2. Otherwise a code-3 side 1 gets one that
        // plays code 4.
        if (this.moveLog[0] == 3) {
            this.autoPlayer = new MoveSearch(this.moveEngine, (byte)2);
        } else if (this.moveLog[1] == 3) {
            this.autoPlayer = new MoveSearch(this.moveEngine, (byte)4);
        }

        if (this.autoPlayer != null) {
            // Now that autoPlayer exists, this call sets the search depth from the level's start
            // option or the global difficulty.
            if (this.hasStartPosition) {
                this.setVariant(this.startPosition);
            } else {
                this.setVariant(GameScreen2.getDifficulty());
            }
        }

        String nameOne = "p one";
        String nameTwo = "p two";
        int slotOne = -1;
        int slotTwo = -1;

        // A side with controller code 1 shows the current player name, or the default when that is
        // null, and that player's avatar. A code-3 side gets a null name.
        switch (this.moveLog[0]) {
            case 1:
                if ((nameOne = GameScreen2.getCurrentName()) == null) {
                    nameOne = "p one";
                }

                slotOne = GameScreen2.getCurrentAvatar();
                break;
            case 3:
                nameOne = null;
        }

        switch (this.moveLog[1]) {
            case 1:
                if ((nameTwo = GameScreen2.getCurrentName()) == null) {
                    nameTwo = "p two";
                }

                slotTwo = GameScreen2.getCurrentAvatar();
                break;
            case 3:
                nameTwo = null;
        }

        if (slotOne < 0) {
            slotOne = GameScreen2.randomAvatar(slotTwo);
        }

        if (slotTwo < 0) {
            GameScreen2.randomAvatar(slotOne);
        }

        this.initCursors();
        this.setPlayerNames(nameOne, nameTwo);
        // Board image 6 may be larger than the 192-pixel grid. These lines centre it on the grid
        // and add options 4 and 5: origin 36 and a 200-pixel image give 36 - 12 - 4 = 20, plus
        // playerCount.
        int boardImageWidth = GameScreen.getImageWidth(6);
        int boardImageHeight = GameScreen.getImageHeight(6);
        this.timer = this.boardOriginX - 12 - (boardImageWidth - 192) / 2 + this.playerCount;
        this.pageCount = this.boardOriginY - 12 - (boardImageHeight - 192) / 2 + this.turnCount;
        int bottomBar = GameScreen2.bottomBarHeight;
        this.textOffset = GameScreen.getImageWidth(14) / 10;
        this.scrollOffset = GameScreen.getImageHeight(14) >> 1;
        // Player two's label goes halfway between the top edge and the board image. Player one's
        // is placed the same distance above the bottom bar.
        this.playerTwoY = this.pageCount >> 1;
        // Centres a 200-pixel strip horizontally: width 240 gives edges at 20 and 220.
        this.leftEdge = this.width - 200 >> 1;
        this.rightEdge = this.width - this.leftEdge;
        this.playerOneY = this.height - bottomBar - this.playerTwoY;
        // One byte per 64-cell position holding the index of the layout piece standing there, or
        // -1. It is static and shared through BoardScreen.
        BoardScreen.occupancy = new byte[64];
        // Ten slots bound how many layout pieces one move can collect before resumeJumpChain runs.
        this.jumpStack = new byte[10];
        this.jumpStackTop = -1;
        this.initMenuItems();
        // resetGame ends in state 102, and the next line replaces that with 101, so the start
        // message is shown first. Key 2 or a tap on its button then moves to 102.
        this.resetGame();
        this.state = 101;
    }

    /**
     * Rebuilds the board and the engine position, picks the starting side, places layout pieces
     * when the level has a layout, and leaves the cursor on the first legal move's start square in
     * state 102.
     */
    public final void resetGame() {
        super.resetGame();
        int square;
        if (this.hasBoardSetup) {
            // Squares past initialBoard.length keep their earlier values.
            for (square = 0; square < this.initialBoard.length; square++) {
                this.board[square] = this.initialBoard[square];
            }

            this.moveEngine.setBoard(this.board);
        } else {
            // Standard opening: code 4 men on squares 0 to 11 (rows 0 to 2), squares 12 to 19
            // empty, code 2 men on squares 20 to 31 (rows 5 to 7).
            for (square = 0; square < 12; square++) {
                this.board[square] = 4;
            }

            while (square < 20) {
                this.board[square] = 0;
                ++square;
            }

            while (square < 32) {
                this.board[square] = 2;
                ++square;
            }

            this.moveEngine.resetBoard();
        }

        // Side 1 starts only when an override is given and it differs from side 0's controller
        // code. In every other case side 0 starts.
        if (this.hasTurnOverride && this.turnOverride != this.moveLog[0]) {
            this.sideToMove = 1;
            this.moveEngine.setPlayer(4);
        } else {
            this.sideToMove = 0;
            this.moveEngine.setPlayer(2);
        }

        if (this.layout != null) {
            // Every cell is marked free before placement, because the random picks below retry
            // until they hit a -1 cell.
            for (int i = 0; i < BoardScreen.occupancy.length; i++) {
                BoardScreen.occupancy[i] = -1;
            }

            int pieceIndex = 0;
            for (int group = 0; group < this.layout.length; group++) {
                if (this.layout[group][3] > 0) {
                    // Fixed squares listed for this group
                    for (int k = 0; k < this.layout[group][3]; k++) {
                        // layoutData holds square indexes. Doubling one gives row * 8 + 2 * slot,
                        // and rowOffset adds 1 on even rows: square 13 gives cell 26 (row 3,
                        // column 2), square 0 gives cell 1.
                        int cell = this.layoutData[group][k] << 1;
                        int rowOffset = cell / 8 + 1 & 1;
                        this.placePieceSprite(cell + rowOffset, pieceIndex, group);
                        pieceIndex++;
                    }
                } else {
                    // Random free squares, each mirrored to the opposite side of the board
                    for (int k = 0; k < this.layout[group][1] >> 1; k++) {
                        int[] candidates;
                        // layout[group][2] is the group's kind. It picks the candidate cells and
                        // is also stored on each sprite for resumeJumpChain.
                        switch (this.layout[group][2]) {
                            case 1:
                            case 2:
                                candidates = baseSquares;
                                break;
                            case 3:
                                candidates = lowerMidSquares;
                                break;
                            case 4:
                                candidates = midSquares;
                                break;
                            case 5:
                                candidates = edgeSquares;
                                break;
                            default:
                                candidates = new int[]{0};
                                break;
                        }

                        int cell;
                        // Draws random candidates until a free cell turns up. The second piece
                        // goes to 63 - cell, the same cell turned half way round the board: 24
                        // (row 3, column 0) pairs with 39 (row 4, column 7).
                        do {
                            cell = candidates[ImageDrawer.randomInt(0, candidates.length - 1)];
                        } while (BoardScreen.occupancy[cell] != -1);

                        this.placePieceSprite(cell, pieceIndex, group);
                        pieceIndex++;
                        this.placePieceSprite(63 - cell, pieceIndex, group);
                        pieceIndex++;
                    }
                }
            }
        }

        this.statsHidden = false;
        // For a code-1 or code-2 mover, continueMoveSequence puts the cursor on the first legal
        // move's start square. The state then becomes 102 for the transition.
        this.state = this.moveLog[this.sideToMove];
        int code = this.currentPlayerCode();
        this.moveEngine.setPlayer(code);
        this.moveList = this.moveEngine.generateMoves();
        this.continueMoveSequence(code, (Move)this.moveList.first());
        this.stateTicks = 0;
        this.state = 102;
    }

    /**
     * Lets the base class record the variant, then maps variants 0, 1 and 2 to search depths 1, 2
     * and 3. Other variants, or a missing MoveSearch, leave the depth as it was.
     */
    public final void setVariant(int variant) {
        super.setVariant(variant);
        if (this.autoPlayer != null) {
            switch (variant) {
                case 0:
                    MoveSearch.setMaxDepth(1);
                    break;
                case 1:
                    MoveSearch.setMaxDepth(2);
                    break;
                case 2:
                    MoveSearch.setMaxDepth(3);
            }
        }

    }

    /**
     * Returns true only when the base class consumed the key; every key handled here returns
     * false. Keys are bit values: 2 acts on the current square, and 8, 16, 32 and 64 move left,
     * right, up and down.
     */
    public final boolean handleKey(int key) {
        if (super.handleKey(key)) {
            return true;
        } else {
            // Computed once from the cursor before the switch, so cursor moves made during this
            // call do not change it.
            int square = this.cursorSquareIndex();
            stateSwitch:
            switch (this.state) {
                case 1:
                case 2:
                case 105:
                    // While a script step waits for onPause to run it, input on the board is
                    // ignored.
                    if (this.stepPending) {
                        break;
                    }

                    switch (key) {
                        case 2:
                            // Frames 38 and 39 come from trySelectDestination for a piece with no
                            // legal move. Such a piece cannot be picked up.
                            if (this.cursor.getFrame() == 38 || this.cursor.getFrame() == 39) {
                                break;
                            }

                            if (this.stepIndex >= 0) {
                                // During a script step only the scripted square may be picked. A
                                // match advances the script through nextStep.
                                if (this.scriptTargets[this.stepIndex][1] != square << 1) {
                                    break;
                                }

                                this.nextStep();
                            }

                            // Picks the piece up: cursor frame 33 for a man or 34 for a king, and
                            // the mover's selector on the same square as the start of the target
                            // marker.
                            this.selector = this.selectorSprites[this.sideToMove];
                            switch (this.board[square]) {
                                case 2:
                                case 4:
                                    this.cursor.setFrame(33);
                                    this.selector.setFrame(11);
                                    break;
                                case 3:
                                case 5:
                                    this.cursor.setFrame(34);
                                    this.selector.setFrame(11);
                            }

                            this.cursor.advance();
                            this.selector.advance();
                            this.selector.setPlaying(true);
                            this.selector.setX(this.cursor.getX());
                            this.selector.setY(this.cursor.getY());
                            // Stores the pickup square and pixel position so the undo dialog can
                            // put the piece back later.
                            this.lastX = this.cursor.getX();
                            this.lastY = this.cursor.getY();
                            this.lastFromIndex = square;
                            this.targetX = this.cursorX;
                            this.targetY = this.cursorY;
                            this.pendingCapture = -1;
                            this.pieceSquare = square;
                            // State 6 chooses the destination. The target starts on the piece
                            // itself, which is never a valid step.
                            this.state = 6;
                            break;
                        case 8:
                        case 16:
                        case 32:
                        case 64:
                            // Arrow keys move the cursor between the mover's pieces instead of
                            // moving it freely.
                            this.selectMoveFromKey(key);
                    }
                    break;
                case 6:
                case 7:
                case 110:
                    switch (key) {
                        case 2:
                            // A destination is accepted only if some step of some legal move goes
                            // from the cursor square to it.
                            if (this.isValidMoveStep(square, this.pieceSquare, this.targetX, this.targetY)) {
                                // A row distance above 1 means a jump, and the jumped square is
                                // the midpoint: from column 2, row 3 to column 4, row 5 the
                                // midpoint is column 3, row 4, square 16 + 1 = 17.
                                if (Math.abs(this.cursorY - this.targetY) > 1) {
                                    int midCol = this.cursorX + this.targetX >> 1;
                                    int midRow = this.cursorY + this.targetY >> 1;
                                    this.pendingCapture = (midRow << 2) + (midCol >> 1);
                                }

                                // -99 tells state 5 that its next onPause is the first tick of
                                // this move. pieceSquare becomes the destination square.
                                this.stateTicks = -99;
                                this.state = 5;
                                this.pieceSquare = (this.targetY << 2) + (this.targetX >> 1);
                                this.lastSelectedIndex = this.pieceSquare;
                                ++this.moveCount3;
                                this.waiting = true;
                                break stateSwitch;
                            } else {
                                // Cancelling puts the piece back. This is refused in state 7,
                                // where a capture chain has to be continued, and during a script
                                // step.
                                if (this.state != 7 && this.stepIndex < 0) {
                                    this.state = this.moveLog[this.sideToMove];
                                    // moveTargetTo made the start square negative while a target
                                    // was shown; the absolute value makes drawPieces draw it
                                    // again.
                                    this.board[square] = Math.abs(this.board[square]);
                                    this.setCursorAt(square, this.cursorX, this.cursorY);
                                    this.pendingCapture = -1;
                                }
                                break stateSwitch;
                            }
                        case 8:
                            // The target moves one square per key within 0 to 7 without regard to
                            // diagonals. moveTargetTo shows through the selector frame whether the
                            // square is a legal step.
                            if (this.targetX > 0) {
                                --this.targetX;
                                this.moveTargetTo(this.targetX, this.targetY);
                            }
                            break;
                        case 16:
                            if (this.targetX < 7) {
                                ++this.targetX;
                                this.moveTargetTo(this.targetX, this.targetY);
                            }
                            break;
                        case 32:
                            if (this.targetY > 0) {
                                --this.targetY;
                                this.moveTargetTo(this.targetX, this.targetY);
                            }
                            break;
                        case 64:
                            if (this.targetY < 7) {
                                ++this.targetY;
                                this.moveTargetTo(this.targetX, this.targetY);
                            }
                    }

                    break;
                // State 13 picks an opponent piece to remove. Arrow keys only preview a square,
                // and key 2 confirms it through selectPiece.
                case 13:
                    switch (key) {
                        case 2:
                            this.selectPiece(this.targetX, this.targetY, true);
                            break;
                        case 8:
                            if (this.targetX > 0) {
                                --this.targetX;
                                this.selectPiece(this.targetX, this.targetY, false);
                            }
                            break;
                        case 16:
                            if (this.targetX < 7) {
                                ++this.targetX;
                                this.selectPiece(this.targetX, this.targetY, false);
                            }
                            break;
                        case 32:
                            if (this.targetY > 0) {
                                --this.targetY;
                                this.selectPiece(this.targetX, this.targetY, false);
                            }
                            break;
                        case 64:
                            if (this.targetY < 7) {
                                ++this.targetY;
                                this.selectPiece(this.targetX, this.targetY, false);
                            }
                    }

                    break;
                case 92:
                    switch (key) {
                        case 2:
                            // keyCodes holds menu item codes. Items 93 and 98 break out of this
                            // switch and reach finishMove below, while the others leave handleKey
                            // directly.
                            switch (keyCodes[selectedIndex]) {
                                case 91:
                                    this.state = 127;
                                    // Ends the game at once and reports results through sendMove.
                                    this.sendMove();
                                    break stateSwitch;
                                case 93:
                                    break;
                                case 94:
                                    // The editor reuses scroll as its column and count as its row,
                                    // starting at the cursor square.
                                    this.scroll = this.cursorX;
                                    this.count = this.cursorY;
                                    this.state = 94;
                                    break stateSwitch;
                                case 95:
                                    this.resetGame();
                                    this.state = this.moveLog[this.sideToMove];
                                    break stateSwitch;
                                case 96:
                                    int pieceIndex = 0;

                                    for (int row = 0; row < 8; ++row) {
                                        for (int col = 0; col < 8; col += 2) {
                                            String line = "" + this.moveEngine.pieceAt(pieceIndex++) + ",    ";
                                        }
                                    }

                                    this.state = this.moveLog[this.sideToMove];
                                    break stateSwitch;
                                case 97:
                                    this.active = !this.active;
                                    break stateSwitch;
                                case 98:
                                    // Steps back through the three-entry snapshot ring (0 wraps to
                                    // 2) and loads that board into the engine.
                                    if (--this.spare < 0) {
                                        this.spare = 2;
                                    }

                                    for (int i = 0; i < this.board.length; ++i) {
                                        this.board[i] = (byte)this.cellData[this.spare][i];
                                    }

                                    this.moveEngine.setBoard(this.board);
                                    // Flips the side before finishMove, which advances sideToMove
                                    // again unless forcedWaitCount is 0 or more.
                                    this.sideToMove = (byte)(1 - this.sideToMove);
                                    break;
                                case 99:
                                    this.state = (byte)this.savedState;
                                    break stateSwitch;
                                default:
                                    break stateSwitch;
                            }

                            this.finishMove();
                            break;
                        case 32:
                            // Clamps the menu selection to 0 .. keyCodes.length - 1 without
                            // wrapping.
                            if (--this.selectedIndex < 0) {
                                this.selectedIndex = 0;
                            }
                            break;
                        case 64:
                            if (++this.selectedIndex >= keyCodes.length) {
                                this.selectedIndex = keyCodes.length - 1;
                            }
                    }

                    break;
                case 94:
                    switch (key) {
                        case 2:
                            int editCol = this.scroll;
                            // Editor square index from column scroll and row count, with the same
                            // formula as cursorSquareIndex.
                            int cell = (this.count << 2) + (editCol >> 1);
                            // Cycles the square 2, 3, 4, 5, 0 and back to 2. Any other value, such
                            // as -1, is left alone.
                            if (this.board[cell] == 2) {
                                this.board[cell] = 3;
                            } else if (this.board[cell] == 3) {
                                this.board[cell] = 4;
                            } else if (this.board[cell] == 4) {
                                this.board[cell] = 5;
                            } else if (this.board[cell] == 5) {
                                this.board[cell] = 0;
                            } else if (this.board[cell] == 0) {
                                this.board[cell] = 2;
                            }
                            break;
                        case 8:
                            // Horizontal and vertical moves step two cells so the marker keeps its
                            // colour. Codes 40, 48, 72 and 80 combine one horizontal and one
                            // vertical bit and move one row and one column at once.
                            if (this.scroll - 2 >= 0) {
                                this.scroll -= 2;
                            }
                            break;
                        case 16:
                            if (this.scroll + 2 < 8) {
                                this.scroll += 2;
                            }
                            break;
                        case 32:
                            if (this.count - 2 >= 0) {
                                this.count -= 2;
                            }
                            break;
                        case 40:
                            if (this.count - 1 >= 0 && this.scroll - 1 >= 0) {
                                --this.count;
                                --this.scroll;
                            }
                            break;
                        case 48:
                            if (this.count - 1 >= 0 && this.scroll + 1 < 8) {
                                --this.count;
                                ++this.scroll;
                            }
                            break;
                        case 64:
                            if (this.count + 2 < 8) {
                                this.count += 2;
                            }
                            break;
                        case 72:
                            if (this.count + 1 < 8 && this.scroll - 1 >= 0) {
                                ++this.count;
                                --this.scroll;
                            }
                            break;
                        case 80:
                            if (this.count + 1 < 8 && this.scroll + 1 < 8) {
                                ++this.count;
                                ++this.scroll;
                            }
                            break;
                        case 128:
                            // Leaves the editor for the menu and passes the edited board to the
                            // engine, so later moves are generated from it.
                            this.state = 92;
                            this.selectedIndex = 0;
                            this.moveEngine.setBoard(this.board);
                            break;
                    }
                    break;
                case 101:
                    // Any key value with bit 2 set leaves the start message.
                    if ((key & 2) != 0) {
                        this.setDeadFrames();
                        this.state = 102;
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Turns a tap into the action of the matching key for the current state. Board taps map to
     * columns and rows of 24 pixels from a rectangle starting half a square before the sprite
     * origin.
     */
    public final boolean handlePointer(int pointerX, int pointerY) {
        if (super.handlePointer(pointerX, pointerY)) {
            return true;
        } else {
            int top = this.boardOriginY - 12;
            int bottom = top + 192;
            int left = this.boardOriginX - 12;
            int right = left + 192;
            switch (this.state) {
                case 1:
                case 2:
                    if (pointerX > left && pointerX < right && pointerY > top && pointerY < bottom) {
                        // Integer division picks the square: a tap 60 pixels right of the edge
                        // gives column 2.
                        int row = (pointerY - top) / 24;
                        int col = (pointerX - left) / 24;
                        if (isDarkSquare(col, row)) {
                            // Start squares of all legal moves, so trySelectDestination can mark a
                            // tapped piece with or without a move.
                            int[] startSquares = new int[this.moveList.size()];
                            NodeIterator moves = this.moveList.iterator();

                            Move move;
                            for (int n = 0; n < this.moveList.size(); ++n) {
                                move = (Move)moves.next();
                                startSquares[n] = ((Square)move.first()).getFrom();
                            }

                            // Tapping the square the cursor already marks acts like key 2 and
                            // picks the piece up. Tapping another square only moves the cursor.
                            if (this.cursorX == col && this.cursorY == row) {
                                this.handleKey(2);
                            } else {
                                this.trySelectDestination(col, row, startSquares);
                            }
                        }
                    }

                    return false;
                case 6:
                case 7:
                case 110:
                    if (pointerX > left && pointerX < right && pointerY > top && pointerY < bottom) {
                        int row = (pointerY - top) / 24;
                        int col = (pointerX - left) / 24;
                        // A second tap on the current target confirms the move as key 2 does.
                        // Other taps move the target.
                        if (this.targetX == col && this.targetY == row) {
                            this.handleKey(2);
                        } else {
                            this.targetX = col;
                            this.targetY = row;
                            this.moveTargetTo(col, row);
                        }
                    }
                    break;
                case 13:
                    if (pointerX > left && pointerX < right && pointerY > top && pointerY < bottom) {
                        int row = (pointerY - top) / 24;
                        int col = (pointerX - left) / 24;
                        if (this.targetX == col && this.targetY == row) {
                            this.selectPiece(this.targetX, this.targetY, true);
                        } else {
                            this.targetX = col;
                            this.targetY = row;
                            this.selectPiece(this.targetX, this.targetY, false);
                        }
                    }
                    break;
                case 92:
                    // The menu is a column of 24-pixel rows at the bottom right. With 4 items and
                    // height 320 it starts at y 223, and a tap at y 250 selects item 1.
                    int menuHeight = keyCodes.length * 24;
                    int menuTop = this.height - menuHeight - 1;
                    if (pointerX > this.width - 100 && pointerY > menuTop) {
                        int item = (pointerY - menuTop) / 24;
                        if (this.selectedIndex == item) {
                            this.handleKey(2);
                        } else {
                            this.selectedIndex = item;
                        }
                    }
                    break;
                case 94:
                    if (pointerX > left && pointerX < right && pointerY > top && pointerY < bottom) {
                        int row = (pointerY - top) / 24;
                        int col = (pointerX - left) / 24;
                        // Only dark squares whose column parity matches cursorX are accepted. A
                        // second tap on the marked square cycles its value through key 2.
                        if (isDarkSquare(col, row) && (col + this.cursorX) % 2 == 0) {
                            if (this.scroll == col && this.count == row) {
                                this.handleKey(2);
                            } else {
                                this.scroll = col;
                                this.count = row;
                            }
                        }
                    }
                    break;
                case 101:
                    int buttonHeight = GameScreen.getImageHeight(19);
                    // The button covers the middle half of the width and the bottom image-19
                    // height of the screen.
                    int buttonLeft = this.width / 4;
                    int buttonTop = this.height - buttonHeight;
                    if (pointerX > buttonLeft && pointerX < buttonLeft * 3 && pointerY > buttonTop && pointerY < buttonTop + buttonHeight) {
                        this.setDeadFrames();
                        this.state = 102;
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Crowns a man that has reached its far row: code 2 on squares 0 to 3 becomes -3, and code 4
     * on squares 28 to 31 becomes -5. It returns true after starting the 7-tick crown animation of
     * state 10, and callers return at once and leave the rest of the move to it.
     */
    private boolean beginJumpAt(int square) {
        boolean promoted = false;
        switch (this.board[square]) {
            case 2:
                if (square < 4) {
                    this.board[square] = -3;
                    promoted = true;
                }
                break;
            case 4:
                if (square > 27) {
                    this.board[square] = -5;
                    promoted = true;
                }
        }

        if (promoted) {
            // A crowning on a turn whose controller code is not 1 removes results row 3 in
            // sendMove.
            if (this.moveLog[this.sideToMove] != 1) {
                this.statsHidden = true;
            }

            this.stateTicks = 0;
            this.state = 10;
            this.cursor.setFrame(10);
            this.cursor.setPlaying(true);
            this.cursor.advance();
            // Square to column and row: square 29 is row 7, column (29 - 28) * 2 + 0 = 2, cell 58.
            int row = square / 4;
            int col = (square - (row << 2) << 1) + (row + 1 & 1);
            int cell = col + (row << 3);
            // A layout piece on the crowning square is pushed for state 10 to apply.
            if (this.layout != null && BoardScreen.occupancy[cell] != -1) {
                String message = " check for DI in ix = " + cell;
                byte piece = BoardScreen.occupancy[cell];
                BoardScreen.occupancy[cell] = -1;
                this.jumpStack[++this.jumpStackTop] = piece;
            }

            int drawX = this.boardOriginX + col * 24;
            int drawY = this.boardOriginY + row * 24;
            this.cursor.setPosition(drawX, drawY);
            this.selector.setPlaying(false);
            this.pieceSquare = square;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gathers the start square of every legal move so the cursor can tell pieces that can move
     * from those that cannot.
     */
    private void selectMoveFromKey(int key) {
        int[] startSquares = new int[this.moveList.size()];
        NodeIterator moves = this.moveList.iterator();

        for (int n = 0; n < this.moveList.size(); ++n) {
            Move move = (Move)moves.next();
            startSquares[n] = ((Square)move.first()).getFrom();
        }

        this.cycleMoveSelection(key, startSquares, this.cursorX, this.cursorY);
    }

    /**
     * Moves the cursor to the mover's next piece in the key's direction, wrapping at the edges.
     * Left and right step two columns within the row and repeat until trySelectDestination accepts
     * a square. Up and down skip rows without the mover's pieces and then pick the nearest column
     * through searchAdjacentSquare.
     */
    private void cycleMoveSelection(int key, int[] startSquares, int col, int row) {
        while (true) {
            switch (key) {
                case 8:
                    if (col - 2 < 0) {
                        // Wraps to the last dark column of the row: 7 on even rows, 6 on odd rows.
                        col = 6 + (row + 1 & 1);
                    } else {
                        col -= 2;
                    }

                    if (!this.trySelectDestination(col, row, startSquares)) {
                        this.cycleMoveSelection(key, startSquares, col, row);
                        return;
                    }
                    break;
                case 16:
                    if (col + 2 > 7) {
                        // Wraps to the first dark column: 1 on even rows, 0 on odd rows.
                        col = row + 1 & 1;
                    } else {
                        col += 2;
                    }

                    if (!this.trySelectDestination(col, row, startSquares)) {
                        this.cycleMoveSelection(key, startSquares, col, row);
                        return;
                    }
                    break;
                case 32:
                    if (--row < 0) {
                        row = 7;
                    }

                    if (this.rowContainsPieces(row)) {
                        this.searchAdjacentSquare(row, 0, startSquares);
                        return;
                    }

                    this.cycleMoveSelection(key, startSquares, col, row);
                    return;
                case 64:
                    if (++row > 7) {
                        row = 0;
                    }

                    if (this.rowContainsPieces(row)) {
                        this.searchAdjacentSquare(row, 0, startSquares);
                        return;
                    }

                    continue;
                default:
                    break;
            }

            return;
        }
    }

    /**
     * Tries columns at growing distance from the cursor column, starting with the side facing the
     * centre. From column 2 it tries 2, 2, 3, 1, 4, 0 and so on, and stops at the first square
     * trySelectDestination accepts. It returns false when no column in the row qualifies.
     */
    private boolean searchAdjacentSquare(int row, int distance, int[] startSquares) {
        for (int offset = distance; this.cursorX - offset >= 0 || this.cursorX + offset <= 7; ++offset) {
            if (this.cursorX < 4) {
                if (isDarkSquare(this.cursorX + offset, row) && this.trySelectDestination(this.cursorX + offset, row, startSquares)) {
                    return true;
                }

                if (isDarkSquare(this.cursorX - offset, row) && this.trySelectDestination(this.cursorX - offset, row, startSquares)) {
                    return true;
                }
            } else {
                if (isDarkSquare(this.cursorX - offset, row) && this.trySelectDestination(this.cursorX - offset, row, startSquares)) {
                    return true;
                }

                if (isDarkSquare(this.cursorX + offset, row) && this.trySelectDestination(this.cursorX + offset, row, startSquares)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A square is dark when column and row differ in parity: (1, 0) is dark and (0, 0) is not.
     * Columns outside 0 to 7 are rejected, but rows are not range-checked here.
     */
    private static boolean isDarkSquare(int x, int y) {
        if (x >= 0 && x <= 7) {
            int rowParity = y & 1;
            int parity = x + rowParity & 1;
            return parity == 1;
        } else {
            return false;
        }
    }

    /**
     * Records a layout piece in occupancy and puts its sprite on the cell's pixel position,
     * restarted at frame 0 and tagged with its group's kind.
     */
    private void placePieceSprite(int cell, int pieceIndex, int group) {
        BoardScreen.occupancy[cell] = (byte)pieceIndex;
        // A 64-cell index splits into row = cell / 8 and column = cell % 8. Cell 26 is row 3,
        // column 2.
        int row = cell / 8;
        int col = cell - (row << 3);
        int drawX = this.boardOriginX + col * 24;
        int drawY = this.boardOriginY + row * 24;
        this.boardPieces[pieceIndex].reset();
        this.boardPieces[pieceIndex].setPosition(drawX, drawY);
        this.boardPieces[pieceIndex].setPlaying(true);
        this.boardPieces[pieceIndex].setFrame(0);
        this.boardPieces[pieceIndex].kind = this.layout[group][2];
        this.boardPieces[pieceIndex].advance();
    }

    /**
     * Reports whether any of the row's four squares holds a man or king of the player code
     * currently moving. Negative values, for pieces in motion, are not counted.
     */
    private boolean rowContainsPieces(int row) {
        boolean found = false;
        int man = 0;
        int king = 0;
        switch (this.currentPlayerCode()) {
            case 2:
                man = 2;
                king = 3;
                break;
            case 4:
                man = 4;
                king = 5;
        }

        for (int square = row << 2; square < (row << 2) + 4; ++square) {
            found |= this.board[square] == man || this.board[square] == king;
        }

        return found;
    }

    /**
     * When the square holds the mover's man or king, moves the cursor there and returns true. The
     * frame is 13 or 16 when the piece starts a legal move and 38 or 39 when it does not. Any
     * other square leaves the cursor untouched and returns false.
     */
    private boolean trySelectDestination(int col, int row, int[] startSquares) {
        int square = (row << 2) + (col >> 1);
        int man = 0;
        int king = 0;
        switch (this.currentPlayerCode()) {
            case 2:
                man = 2;
                king = 3;
                break;
            case 4:
                man = 4;
                king = 5;
        }

        if (this.board[square] == man) {
            if (containsIndex(square, startSquares)) {
                this.cursor.setFrame(13);
            } else {
                this.cursor.setFrame(38);
            }

            this.cursor.setX(this.boardOriginX + col * 24);
            this.cursor.setY(this.boardOriginY + row * 24);
            this.cursorX = col;
            this.cursorY = row;
            return true;
        } else if (this.board[square] == king) {
            if (containsIndex(square, startSquares)) {
                this.cursor.setFrame(16);
            } else {
                this.cursor.setFrame(39);
            }

            this.cursor.setX(this.boardOriginX + col * 24);
            this.cursor.setY(this.boardOriginY + row * 24);
            this.cursorX = col;
            this.cursorY = row;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Linear search that keeps scanning after a match. An empty array gives false.
     */
    private static boolean containsIndex(int value, int[] values) {
        boolean found = false;

        for (int i = 0; i < values.length; ++i) {
            found |= values[i] == value;
        }

        return found;
    }

    /**
     * Per-call update. It applies the undo or swap dialog when one was answered, advances the
     * current state's timers and animations, and ends by advancing the cursor sprite.
     */
    public final void onPause() {
        // Undo: reverses the human's last move and the reply to it, using the squares stored when
        // they were played.
        if (GameScreen.confirmDialogOpen && !BoardScreen.touched && BoardScreen.rightSelected) {
            // Puts a code-2 man back on its start square and a code-4 man back on the captured
            // square if that square is still empty. The reply is reversed the same way with the
            // codes exchanged.
            this.board[this.lastSelectedIndex] = 0;
            this.board[this.lastFromIndex] = 2;
            if (this.board[this.playerCapture] == 0) {
                this.board[this.playerCapture] = 4;
            }

            this.board[this.replyTo] = 0;
            this.board[this.replyFrom] = 4;
            if (this.board[this.replyCapture] == 0) {
                this.board[this.replyCapture] = 2;
            }

            // Each restored square is checked for crowning, so a man that ends up on its far row
            // is crowned again.
            this.beginJumpAt(this.lastFromIndex);
            this.beginJumpAt(this.playerCapture);
            this.beginJumpAt(this.replyCapture);
            this.beginJumpAt(this.replyFrom);
            this.moveCursorToSquare(this.lastFromIndex);
            this.cursor.setX(this.lastX);
            this.cursor.setY(this.lastY);
            this.cursor.setFrame(38);
            this.moveEngine.setBoard(this.board);
            // finishMove passes the turn each time it gets past its early returns, so two calls
            // normally bring the turn back to the side that asked for the undo.
            this.finishMove();
            this.moveCursorToSquare(this.lastFromIndex);
            this.moveEngine.setBoard(this.board);
            this.moveCursorToSquare(this.lastFromIndex);
            this.cursor.setX(this.lastX);
            this.cursor.setY(this.lastY);
            this.cursor.setFrame(38);
            this.finishMove();
            BoardScreen.undosLeft--;
            GameScreen.confirmDialogOpen = false;
            BoardScreen.rightSelected = false;
        }

        // Swap: the two sides exchange piece sets.
        if (GameScreen.confirmDialogOpen && !BoardScreen.touched && BoardScreen.leftSelected) {
            boardSwapping = true;
            this.boardFlipped = true;

            // Exchanges 2 with 4 and 3 with 5. Any other non-zero value, including the negative
            // marks, becomes 4.
            for (int i = 0; i < this.board.length; ++i) {
                if (this.board[i] != 0) {
                    if (this.board[i] == 4) {
                        this.board[i] = 2;
                    } else if (this.board[i] == 3) {
                        this.board[i] = 5;
                    } else if (this.board[i] == 5) {
                        this.board[i] = 3;
                    } else {
                        this.board[i] = 4;
                    }
                }
            }

            // Even swap counts exchange the theme images and set boardFlipped. Odd counts restore
            // the original order and clear it.
            if (this.swapCount % 2 == 0) {
                this.pieceOne = new Sprite(GameScreen2.getThemeValue(1));
                this.pieceTwo = new Sprite(GameScreen2.getThemeValue(0));
            } else {
                this.pieceOne = new Sprite(GameScreen2.getThemeValue(0));
                this.pieceTwo = new Sprite(GameScreen2.getThemeValue(1));
                this.boardFlipped = false;
            }

            this.selectorSprites = new Sprite[2];
            this.selectorSprites[0] = new Sprite(this.pieceOne, 11);
            this.selectorSprites[1] = new Sprite(this.pieceTwo, 11);
            this.pieceThree = new Sprite(this.pieceOne, 0);
            this.pieceFour = new Sprite(this.pieceTwo, 0);
            this.lightKingSprite = new Sprite(this.pieceOne, 1);
            this.lightKingSprite.advance();
            this.darkKingSprite = new Sprite(this.pieceTwo, 1);
            this.darkKingSprite.advance();

            // The same remapping as above. For codes 2 to 5 the two passes cancel, so the pieces
            // stay where they were, and the new sprites together with boardFlipped decide which
            // side owns them.
            for (int i = 0; i < this.board.length; ++i) {
                if (this.board[i] != 0) {
                    if (this.board[i] == 4) {
                        this.board[i] = 2;
                    } else if (this.board[i] == 3) {
                        this.board[i] = 5;
                    } else if (this.board[i] == 5) {
                        this.board[i] = 3;
                    } else {
                        this.board[i] = 4;
                    }
                }
            }

            // Moves are regenerated for the player code that sideToMove now maps to, and the
            // cursor goes to the first legal move's start square.
            this.playerCode = this.currentPlayerCode();
            this.moveEngine.setPlayer(this.playerCode);
            this.moveList = this.moveEngine.generateMoves();
            this.continueMoveSequence(this.playerCode, (Move)this.moveList.first());
            ++this.swapCount;
            BoardScreen.swapsLeft--;
            GameCanvas.instance.menuPrimary.reset();
            GameScreen.confirmDialogOpen = false;
            BoardScreen.leftSelected = false;
        }

        switch (this.state) {
            case 1:
            case 2:
                // States 1 and 2 wait for input. The only work here is running a pending script
                // step.
                if (this.stepPending) {
                    this.stepPending = false;
                    this.runStep();
                    if (!this.openDialog()) {
                        this.advanceStep();
                    }
                }
                break;
            case 3:
                if (this.stepPending) {
                    this.stepPending = false;
                    // A pending script step in the computer's state moves to state 8 and lets the
                    // script supply the move.
                    this.state = 8;
                    this.stateTicks = 0;
                    this.runStep();
                    if (!this.openDialog()) {
                        this.advanceStep();
                    }
                } else {
                    // With no scripted path left, the search picks the move.
                    if (this.pendingIndex < 0 || this.pendingIndex >= this.pathData.length) {
                        this.pendingPath = this.autoPlayer.bestMove();
                    } else {
                        // Scripted path: consecutive steps chain while one ends where the next starts
                        int index = this.pendingIndex;
                        Move path = new Move();

                        boolean chained;
                        do {
                            chained = false;
                            byte from = this.pathData[index];
                            byte to = this.pathData[index + 1];
                            path.add(new Square(from, to));
                            index += 2;
                            // Chaining stops when fewer than two bytes remain after the pairs
                            // already used.
                            if (index < this.pathData.length - 1) {
                                chained = this.pathData[index - 1] == this.pathData[index];
                            }
                        } while (chained);

                        this.pendingPath = path;
                        this.moveEngine.setPath(path);
                    }

                    // State 8 first moves the cursor over the computer's pieces until it reaches
                    // the one the path starts from.
                    this.state = 8;
                    this.stateTicks = 0;
                }
                break;
            case 5:
                // First tick after a confirmed human move. direction is 0 when the target lies
                // right of the piece, 1 otherwise, plus 2 when it lies below. Men use frames 2 to
                // 5 and kings 6 to 9.
                if (this.stateTicks == -99) {
                    int direction;
                    if (this.selector.getX() > this.cursor.getX()) {
                        direction = 0;
                    } else {
                        direction = 1;
                    }

                    if (this.selector.getY() > this.cursor.getY()) {
                        direction += 2;
                    }

                    if (this.pendingCapture != -1) {
                        // The captured piece is shown with the opponent's selector: frame 15 when
                        // it is not a man, 14 when it is.
                        this.selector = this.selectorSprites[1 - this.sideToMove];
                        int captured = this.pendingCapture;
                        if (this.board[captured] != 4 && this.board[captured] != 2) {
                            this.selector.setFrame(15);
                        } else {
                            this.selector.setFrame(14);
                        }

                        this.selector.advance();
                        this.selector.setPlaying(true);
                        // Converts the captured square to a cell: square 17 is row 4, column 2 * 1
                        // + 1 = 3, cell 35.
                        int row = captured / 4;
                        int col = (captured - (row << 2) << 1) + (row + 1 & 1);
                        int cell = (row << 3) + col;
                        // The layout piece on the captured cell is collected before the square is
                        // emptied.
                        this.freeSquare(cell);
                        int drawX = this.boardOriginX + col * 24;
                        int drawY = this.boardOriginY + row * 24;
                        this.selector.setPosition(drawX, drawY);
                        this.board[this.pendingCapture] = 0;
                        this.playerCapture = this.pendingCapture;
                        // Starting at -5 instead of 1 lengthens the move: five calls reach 0, one
                        // call at 0 moves the cursor onto the selector, and six more pass 6. A
                        // plain move finishes after six calls.
                        this.stateTicks = -6;
                        ++this.stateTicks;
                    } else {
                        this.selector.setPlaying(true);
                        this.stateTicks = 1;
                    }

                    // The frame comes from the moving piece's value, which may be negative after
                    // moveTargetTo.
                    switch (this.board[this.cursorSquareIndex()]) {
                        case -5:
                        case -3:
                        case 3:
                        case 5:
                            this.cursor.setFrame(direction + 6);
                            break;
                        case -4:
                        case -2:
                        case 2:
                        case 4:
                            this.cursor.setFrame(direction + 2);
                    }

                    this.cursor.setPlaying(true);
                    // Advances the scripted path and moves any layout pieces at the start and
                    // destination cells.
                    this.recordMove(this.cursorX, this.cursorY, this.targetX, this.targetY);
                } else if (this.stateTicks == 0) {
                    if (this.selector.isActive()) {
                        this.cursor.setX(this.selector.getX());
                        this.cursor.setY(this.selector.getY());
                    }

                    ++this.stateTicks;
                } else {
                    ++this.stateTicks;
                    if (this.stateTicks > 6) {
                        // Commits the move: the engine moves the piece, and the board value moves
                        // from the start square to the destination.
                        int from = this.cursorSquareIndex();
                        this.moveEngine.movePiece(from, this.pieceSquare);
                        // moveTargetTo made the start value negative, so negating it stores a
                        // positive code on the destination.
                        this.board[this.pieceSquare] = -this.board[from];
                        this.board[from] = 0;
                        int row = this.pieceSquare / 4;
                        int col = (this.pieceSquare - (row << 2) << 1) + (row + 1 & 1);
                        this.cursorX = col;
                        this.cursorY = row;
                        this.selector.setPlaying(false);
                        this.cursor.setX(this.boardOriginX + this.cursorX * 24);
                        this.cursor.setY(this.boardOriginY + this.cursorY * 24);
                        // A crowning hands the rest of the move to state 10.
                        if (this.beginJumpAt(this.pieceSquare)) {
                            return;
                        }

                        // A jump (square distance 7 or 9, while plain moves differ by 3 to 5)
                        // followed by another possible capture keeps the same side in state 7,
                        // unless a layout piece takes over first.
                        if (Math.abs(from - this.pieceSquare) > 5 && this.canCaptureChain(this.pieceSquare, this.cursorX, this.cursorY)) {
                            if (!this.tryResumeJump()) {
                                this.selector = this.selectorSprites[this.sideToMove];
                                switch (this.board[this.pieceSquare]) {
                                    case 2:
                                    case 4:
                                        this.cursor.setFrame(33);
                                        this.selector.setFrame(11);
                                        break;
                                    case 3:
                                    case 5:
                                        this.cursor.setFrame(34);
                                        this.selector.setFrame(11);
                                }

                                this.cursor.advance();
                                this.selector.setPlaying(true);
                                this.selector.setX(this.cursor.getX());
                                this.selector.setY(this.cursor.getY());
                                this.pendingCapture = -1;
                                this.state = 7;
                                // During a script step the script advances and may run its next
                                // step immediately.
                                if (this.stepIndex >= 0) {
                                    this.nextStep();
                                    if (this.stepPending) {
                                        this.stepPending = false;
                                        if (this.stepIndex >= 0) {
                                            this.runStep();
                                            if (!this.openDialog()) {
                                                this.advanceStep();
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!this.tryResumeJump()) {
                            // No further capture: the move ends unless a collected layout piece
                            // takes over.
                            this.finishMove();
                        }
                    }
                }

                this.selector.advance();
                break;
            case 6:
            case 7:
            case 110:
                // Here openDialog is asked before runStep. advanceStep runs only when no dialog
                // opened.
                if (this.stepPending) {
                    this.stepPending = false;
                    if (!this.openDialog()) {
                        this.runStep();
                        this.advanceStep();
                    } else {
                        this.runStep();
                    }
                }

                if (this.selector != null) {
                    this.selector.advance();
                }
                break;
            case 8:
                // The cursor moves over the computer's pieces every third call until it stands on
                // the path's start square.
                ++this.stateTicks;
                if (this.stateTicks > 3) {
                    this.stateTicks = 1;
                    Move firstMove = (Move)this.moveList.first();
                    Square firstStep = (Square)firstMove.first();
                    int moveStart = firstStep.getFrom();
                    Square pathStep = (Square)this.pendingPath.first();
                    int pathStart = pathStep.getFrom();
                    // The path starts from the first listed move's piece, so the animation of the
                    // path begins.
                    if (moveStart == pathStart) {
                        this.state = 9;
                        // Starts at -5 like a human capture, so the first step waits five calls
                        // before the cursor snaps to the selector.
                        this.stateTicks = -6;
                        ++this.stateTicks;
                        this.replyFrom = pathStart;
                        switch (this.board[moveStart]) {
                            case 2:
                            case 4:
                                this.cursor.setFrame(33);
                                break;
                            case 3:
                            case 5:
                                this.cursor.setFrame(34);
                                break;
                            default:
                                break;
                        }

                        this.inCaptureChain = true;
                    } else {
                        Move rest = (Move)this.moveList.rest();
                        // Otherwise the cursor is placed from the rest of the move list and the
                        // check repeats after another three calls.
                        this.continueMoveSequence(this.currentPlayerCode(), rest);
                    }
                }
                break;
            case 9:
                if (this.stateTicks == 0) {
                    if (this.selector.isActive()) {
                        this.cursor.setX(this.selector.getX());
                        this.cursor.setY(this.selector.getY());
                    }

                    ++this.stateTicks;
                } else {
                    ++this.stateTicks;
                    // One path step is animated every seven calls.
                    if (this.stateTicks > 6) {
                        this.stateTicks = 1;
                        Square step = (Square)this.pendingPath.pollFirst();
                        if (step != null) {
                            // A waiting layout effect runs first, and the step goes back to the
                            // head of the path for a later cycle.
                            if (this.tryResumeJump()) {
                                this.pendingPath.addFirst(step);
                            } else {
                                int from = step.getFrom();
                                int to = step.getTo();
                                // Converts the start square: square 9 is row 2, column 2 + 1 = 3.
                                int fromRow = from / 4;
                                int fromCol = (from - (fromRow << 2) << 1) + (fromRow + 1 & 1);
                                this.cursorX = fromCol;
                                this.cursorY = fromRow;
                                this.cursor.setX(this.boardOriginX + this.cursorX * 24);
                                this.cursor.setY(this.boardOriginY + this.cursorY * 24);
                                int toRow = to / 4;
                                int toCol = (to - (toRow << 2) << 1) + (toRow + 1 & 1);
                                int direction;
                                if (toCol > this.cursorX) {
                                    direction = 0;
                                } else {
                                    direction = 1;
                                }

                                // A larger square index means a lower row, so the target lies
                                // below.
                                if (to > from) {
                                    direction += 2;
                                }

                                if (Math.abs(from - to) > 5) {
                                    // Jump: the captured piece sits halfway between both squares
                                    int captured = (to + from + (1 - (from / 4 & 1))) / 2;
                                    int capturedRow = captured / 4;
                                    int capturedCol = (captured - (capturedRow << 2) << 1) + (capturedRow + 1 & 1);
                                    this.selector = this.selectorSprites[1 - this.sideToMove];
                                    switch (this.board[captured]) {
                                        case 2:
                                        case 4:
                                            this.selector.setFrame(14);
                                            break;
                                        case 3:
                                        case 5:
                                            this.selector.setFrame(15);
                                    }

                                    this.freeSquare((capturedRow << 3) + capturedCol);
                                    this.selector.setPlaying(true);
                                    this.selector.setX(this.boardOriginX + capturedCol * 24);
                                    this.selector.setY(this.boardOriginY + capturedRow * 24);
                                    this.board[captured] = 0;
                                    // Saved so undo can put a code-2 man back on this square.
                                    this.replyCapture = captured;
                                    this.stateTicks = -6;
                                    ++this.stateTicks;
                                }

                                // The destination gets the negative code so drawPieces hides the
                                // piece while the cursor sprite shows it moving.
                                this.board[to] = -Math.abs(this.board[from]);
                                this.pieceSquare = to;
                                // The frame is read from the start square, so that square is
                                // cleared only afterwards.
                                switch (this.board[from]) {
                                    case -5:
                                    case -3:
                                    case 3:
                                    case 5:
                                        this.cursor.setFrame(direction + 6);
                                        break;
                                    case -4:
                                    case -2:
                                    case 2:
                                    case 4:
                                        this.cursor.setFrame(direction + 2);
                                }

                                // The row arguments are -1, which tells trackMovePath that from
                                // and to are already square indexes.
                                this.trackMovePath(from, -1, to, -1);
                                if (this.layout != null) {
                                    int startRow = from / 4;
                                    int startCol = (from - (startRow << 2) << 1) + (startRow + 1 & 1);
                                    int endRow = to / 4;
                                    int endCol = (to - (endRow << 2) << 1) + (endRow + 1 & 1);
                                    this.recordMove(startCol, startRow, endCol, endRow);
                                }

                                this.board[from] = 0;
                            }
                        } else {
                            // The path is used up. The piece is made visible again and checked for
                            // crowning before the move ends or a layout piece takes over.
                            this.selector.setPlaying(false);
                            this.board[this.pieceSquare] = Math.abs(this.board[this.pieceSquare]);
                            if (this.beginJumpAt(this.pieceSquare)) {
                                return;
                            }

                            if (!this.tryResumeJump()) {
                                this.finishMove();
                            }
                        }
                    }
                }

                if (this.selector != null) {
                    this.selector.advance();
                }
                break;
            case 10:
                // The post-increment compares the old value, so after beginJumpAt sets 0 the
                // crowning completes on the seventh call.
                if (this.stateTicks++ > 5) {
                    this.board[this.pieceSquare] = Math.abs(this.board[this.pieceSquare]);
                    boolean resumed;
                    // With a layout, the engine gets the board with the new king before any
                    // collected layout piece runs.
                    if (this.layout != null) {
                        if (this.pendingPieceIndex >= 0) {
                            this.boardPieces[this.pendingPieceIndex].setPlaying(true);
                            this.pendingPieceIndex = -1;
                        }

                        this.cursor.setPlaying(false);
                        this.selector.setPlaying(false);
                        this.moveEngine.setBoard(this.board);
                        if (this.jumpStackTop >= 0) {
                            resumed = this.resumeJumpChain();
                        } else {
                            resumed = false;
                        }
                    } else {
                        resumed = false;
                    }

                    if (!resumed) {
                        this.finishMove();
                    }
                }
                break;
            case 12:
                ++this.stateTicks;
                // Follows a kind-3 removal: starting from 1, the move ends on the eleventh call.
                if (this.stateTicks >= 12) {
                    this.finishMove();
                }
                break;
            case 13:
                this.selector.advance();
                break;
            case 14:
                ++this.stateTicks;
                // Follows selectPiece removing a piece: starting from 0, this runs on the ninth
                // call.
                if (this.stateTicks >= 9) {
                    // (cursorY * 8 + cursorX) >> 1 equals cursorY * 4 + cursorX / 2, the same
                    // square as cursorSquareIndex.
                    int square = (this.cursorY << 3) + this.cursorX >> 1;
                    this.selector.setPlaying(false);
                    // Kings end the move here. A man that can still capture keeps the turn.
                    if (Math.abs(this.board[square]) != 3 && Math.abs(this.board[square]) != 5) {
                        if (this.canCaptureChain(square, this.cursorX, this.cursorY)) {
                            switch (this.moveLog[this.sideToMove]) {
                                case 1:
                                case 2:
                                    switch (this.board[this.pieceSquare]) {
                                        case 2:
                                        case 4:
                                            this.cursor.setFrame(33);
                                            this.selector.setFrame(11);
                                            break;
                                        case 3:
                                        case 5:
                                            this.cursor.setFrame(34);
                                            this.selector.setFrame(11);
                                    }

                                    this.cursor.advance();
                                    this.selector.setPlaying(true);
                                    this.selector.setX(this.boardOriginX + this.cursorX * 24);
                                    this.selector.setY(this.boardOriginY + this.cursorY * 24);
                                    this.targetX = this.cursorX;
                                    this.targetY = this.cursorY;
                                    this.pendingCapture = -1;
                                    this.state = 7;
                                    break;
                                case 3:
                                    // The computer continues its path in state 9. Starting at 7
                                    // makes the next call pop a step at once.
                                    this.state = 9;
                                    this.stateTicks = 7;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            this.finishMove();
                        }
                    } else {
                        this.finishMove();
                    }
                }

                this.selector.advance();
                break;
            case 66:
                ++this.stateTicks;
                if (this.stateTicks > 2) {
                    // Calls moveTowards every third call. Once it returns true, the piece at the
                    // target is removed through selectPiece.
                    if (BoardScreen.moveTowards(this.selector, this.boardOriginX, this.boardOriginY, 24, 24, this.targetX, this.targetY)) {
                        this.selectPiece(this.targetX, this.targetY, true);
                    } else {
                        this.stateTicks = 0;
                    }
                }

                this.selector.advance();
                break;
            case 102:
                if (this.stateTicks == 0) {
                    // On the first tick the level's transition starts. Twelve calls later control
                    // passes to the side to move.
                    if (this.history != null) {
                        this.beginTransition(this.history[0], this.history[1], 10, this.pageCount, this.width - 20, 192);
                    }

                    ++this.stateTicks;
                } else {
                    ++this.stateTicks;
                    if (this.stateTicks > 12) {
                        this.state = this.moveLog[this.sideToMove];
                    }
                }
                break;
            case 103:
            case 104:
            case 105:
            case 106:
                if (this.selector != null) {
                    this.selector.advance();
                }
                break;
            case 126:
                ++this.stateTicks;
                // After 18 calls the results are reported through sendMove and the swap flag is
                // cleared.
                if (this.stateTicks > 18) {
                    this.state = 127;
                    this.sendMove();
                    boardSwapping = false;
                }
                break;
            default:
                break;
        }

        this.cursor.advance();
    }

    /**
     * When a layout piece stands on the cell, it is removed from occupancy, its sprite steps one
     * frame, and it is pushed for resumeJumpChain.
     */
    private void freeSquare(int cell) {
        if (this.layout != null) {
            if (BoardScreen.occupancy[cell] >= 0) {
                byte piece = BoardScreen.occupancy[cell];
                BoardScreen.occupancy[cell] = -1;
                this.boardPieces[piece].setFrame(this.boardPieces[piece].getFrame() + 1);
                this.jumpStack[++this.jumpStackTop] = piece;
            }
        }
    }

    /**
     * Requires at least one entry on jumpStack; every caller checks jumpStackTop first. It returns
     * true when a piece took over the state (kind 3, kind 4 with both sides holding pieces, or
     * kind 5 that ends the move), and false when the caller should carry on.
     */
    private boolean resumeJumpChain() {
        while (true) {
            // Pops layout pieces until the stack is empty, or until one of them changes the state.
            // kind holds the layout group type: 1 and 2 score, 3 removes the landing piece, 4
            // lets the mover pick an opponent square, and 5 grants an extra turn.
            byte piece = this.jumpStack[this.jumpStackTop--];
            switch (this.boardPieces[piece].kind) {
                case 1:
                    this.boardPieces[piece].setPlaying(false);
                    if (this.moveLog[this.sideToMove] == 1) {
                        // Only a code-1 controller adds to the results counters in
                        // LevelScreen.scores.
                        LevelScreen.scores[1]++;
                    }

                    // stats[0] and stats[1] belong to side 0 and stats[2] and stats[3] to side 1.
                    // finishMove weights them into each side's total.
                    if (this.sideToMove == 0) {
                        ++this.stats[0];
                    } else {
                        ++this.stats[2];
                    }

                    // Kinds 1 and 2 keep popping while entries remain. The last one ends the loop
                    // with false.
                    if (this.jumpStackTop >= 0) {
                        continue;
                    }
                    break;
                case 2:
                    this.boardPieces[piece].setPlaying(false);
                    if (this.moveLog[this.sideToMove] == 1) {
                        ++LevelScreen.scores[2];
                    }

                    if (this.sideToMove == 0) {
                        ++this.stats[1];
                    } else {
                        ++this.stats[3];
                    }

                    if (this.jumpStackTop >= 0) {
                        continue;
                    }
                    break;
                case 3: {
                    // Removes the piece that just landed: board and occupancy are cleared, the
                    // engine is updated, and state 12 plays frame 36 before the move ends.
                    int row = this.pieceSquare / 4;
                    int col = (this.pieceSquare - (row << 2) << 1) + (row + 1 & 1);
                    this.state = 12;
                    this.cursor.setFrame(36);
                    this.cursor.setX(this.boardOriginX + col * 24);
                    this.cursor.setY(this.boardOriginY + row * 24);
                    this.stateTicks = 1;
                    this.board[this.pieceSquare] = 0;
                    this.moveEngine.setBoard(this.board);
                    if (BoardScreen.occupancy[col + (row << 3)] >= 0) {
                        BoardScreen.occupancy[col + (row << 3)] = -1;
                    }

                    return true;
                }
                case 4: {
                    int lightCount = this.countPieces(2, 3);
                    int darkCount = this.countPieces(4, 5);
                    // Piece counts weight kings double. The pick runs only when both sides still
                    // have pieces.
                    if (lightCount != 0 && darkCount != 0) {
                        if (this.boardPieces[piece].getFrame() == 0) {
                            this.boardPieces[piece].setPlaying(true);
                            this.boardPieces[piece].setFrame(1);
                        }

                        this.selector.setPlaying(true);
                        this.cursor.setPlaying(true);
                        int row = this.pieceSquare / 4;
                        int col = (this.pieceSquare - (row << 2) << 1) + (row + 1 & 1);
                        // State 13 starts on the mover's own square. A human moves the marker from
                        // there, and the computer picks a square below.
                        this.state = 13;
                        this.targetX = col;
                        this.targetY = row;
                        this.cursorX = this.targetX;
                        this.cursorY = this.targetY;
                        this.cursor.setX(this.boardOriginX + col * 24);
                        this.cursor.setY(this.boardOriginY + row * 24);
                        switch (Math.abs(this.board[this.pieceSquare])) {
                            case 2:
                            case 4:
                                this.cursor.setFrame(0);
                                break;
                            case 3:
                            case 5:
                                this.cursor.setFrame(1);
                        }

                        switch (this.moveLog[this.sideToMove]) {
                            case 1:
                            case 2:
                                this.selectPiece(this.targetX, this.targetY, false);
                                break;
                            case 3: {
                                // Computer picks a square: a king first, then men in the far or near half
                                int preferredPiece = 3;
                                // Tries the opponent's king first. The loop has no break, so the
                                // highest square with that code is kept.
                                if (this.sideToMove == 0) {
                                    preferredPiece = 5;
                                }

                                int chosen = -1;

                                for (int i = 0; i < this.board.length; ++i) {
                                    if (this.board[i] == preferredPiece) {
                                        chosen = i;
                                    }
                                }

                                if (!this.prepareDoubleJump(chosen)) {
                                    if (this.sideToMove == 0) {
                                        // Side 0 scans squares 16 to 31 for code 4 where cell i <<
                                        // 1 holds no layout piece, keeping the highest index. Side
                                        // 1 scans 16 down to 0 for code 2, keeping the lowest.
                                        for (int i = this.board.length >> 1; i < this.board.length; ++i) {
                                            if (this.board[i] == 4 && BoardScreen.occupancy[i << 1] == -1) {
                                                chosen = i;
                                            }
                                        }

                                        if (this.prepareDoubleJump(chosen)) {
                                            break;
                                        }
                                    } else {
                                        for (int i = this.board.length >> 1; i >= 0; --i) {
                                            if (this.board[i] == 2 && BoardScreen.occupancy[i << 1] == -1) {
                                                chosen = i;
                                            }
                                        }

                                        if (this.prepareDoubleJump(chosen)) {
                                            break;
                                        }
                                    }

                                    // If the first half held no candidate, the other half is
                                    // scanned in the same way. prepareDoubleJump does nothing when
                                    // chosen is still -1.
                                    if (this.sideToMove == 0) {
                                        for (int i = this.board.length >> 1; i >= 0; --i) {
                                            if (this.board[i] == 4 && BoardScreen.occupancy[i << 1] == -1) {
                                                chosen = i;
                                            }
                                        }

                                        this.prepareDoubleJump(chosen);
                                        break;
                                    }

                                    for (int i = this.board.length >> 1; i < this.board.length; ++i) {
                                        if (this.board[i] == 2 && BoardScreen.occupancy[i << 1] == -1) {
                                            chosen = i;
                                        }
                                    }

                                    this.prepareDoubleJump(chosen);
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        this.nextStep();
                        if (this.stepPending) {
                            this.stepPending = false;
                            if (this.stepIndex >= 0) {
                                this.runStep();
                                if (!this.openDialog()) {
                                    this.advanceStep();
                                }
                            }
                        }

                        return true;
                    }

                    // Flips the side before finishMove, which flips it back when forcedWaitCount
                    // is below 0, so the same side stays to move.
                    this.sideToMove = (byte)(1 - this.sideToMove);
                    this.finishMove();
                    return false;
                }
                case 5: {
                    if (this.boardPieces[piece].getFrame() == 0) {
                        this.boardPieces[piece].setPlaying(true);
                        this.boardPieces[piece].setFrame(1);
                    }

                    this.selector.setPlaying(false);
                    this.cursor.setPlaying(false);
                    this.board[this.pieceSquare] = Math.abs(this.board[this.pieceSquare]);
                    // forcedWaitCount starts at -1. Raising it makes finishMove skip the next
                    // turn change, so the same side moves again.
                    ++this.forcedWaitCount;
                    int row = this.pieceSquare / 4;
                    int col = (this.pieceSquare - (row << 2) << 1) + (row + 1 & 1);
                    // A further capture returns false, and state 5 then sets up the continued jump
                    // in state 7.
                    if (this.canCaptureChain(this.pieceSquare, col, row)) {
                        this.cursor.setPlaying(true);
                        return false;
                    }

                    this.finishMove();
                    return true;
                }
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Moves the removal marker to a square and, when confirm is set and the square holds an
     * opponent piece, removes that piece and starts state 14. sideToMove 0 removes codes 4 and 5
     * and side 1 removes 2 and 3. A light square gives -1, which matches only a square already
     * marked removed.
     */
    private void selectPiece(int col, int row, boolean confirm) {
        int square = (row << 2) + (col >> 1);
        int man = 2;
        int king = 3;
        if ((col + (row & 1) & 1) == 0) {
            man = -1;
            king = -1;
        } else if (this.sideToMove == 0) {
            man = 4;
            king = 5;
        }

        boolean selectable = false;
        if (this.board[square] != man && this.board[square] != king) {
            // Frame 32 marks a removable square and frame 11 any other.
            this.selector.setFrame(11);
        } else {
            this.selector.setFrame(32);
            selectable = true;
        }

        this.selector.setX(this.boardOriginX + col * 24);
        this.selector.setY(this.boardOriginY + row * 24);
        // During a script step only the scripted cell may be confirmed. The marker still moves to
        // other cells.
        if (this.stepIndex >= 0) {
            int cell = (row << 3) + col;
            if (cell != this.scriptTargets[this.stepIndex][1]) {
                return;
            }
        }

        if (confirm && selectable) {
            // Clears the square before the engine sees the board, then puts -1 there so that the
            // removed square stays blocked until finishMove turns -1 back into 0.
            this.board[square] = 0;
            // The mover's own piece is made positive again before the engine reads the board.
            int current = (this.cursorY << 3) + this.cursorX >> 1;
            this.board[current] = Math.abs(this.board[current]);
            if (this.moveEngine != null) {
                this.moveEngine.setBoard(this.board);
            }

            this.board[square] = -1;
            // A layout piece on the removed cell is hidden and taken out of occupancy without
            // being applied.
            if (BoardScreen.occupancy[col + (row << 3)] != -1) {
                byte piece = BoardScreen.occupancy[col + (row << 3)];
                BoardScreen.occupancy[col + (row << 3)] = -1;
                this.boardPieces[piece].setPlaying(false);
            }

            this.selector.setFrame(36);
            this.state = 14;
            this.stateTicks = 0;
            // Tells finishMove to check for a further capture before passing the turn.
            this.mustContinueJump = true;
        }

    }

    /**
     * Starts state 66, which moves the selector toward the chosen square and removes the piece
     * there on arrival. It returns false and changes nothing when square is -1.
     */
    private boolean prepareDoubleJump(int square) {
        if (square >= 0) {
            int row = square / 4;
            int col = (square - (row << 2) << 1) + (row + 1 & 1);
            this.selector.setFrame(32);
            this.targetX = col;
            this.targetY = row;
            this.state = 66;
            this.stateTicks = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Advances pendingIndex when the step matches the next scripted pair. Any mismatch, or
     * reaching the end of pathData, sets it to -1 and later moves come from MoveSearch. With a
     * 4-byte path and pendingIndex 2 matched, 4 > 3 ends the path.
     */
    private void trackMovePath(int fromCol, int fromRow, int toCol, int toRow) {
        if (this.pendingIndex < 0) {
            return;
        }

        int from;
        int to;
        // Column and row pairs are turned into square indexes. A negative fromRow means both
        // arguments are already square indexes.
        if (fromRow >= 0) {
            from = fromCol + (fromRow << 3) >> 1;
            to = toCol + (toRow << 3) >> 1;
        } else {
            from = fromCol;
            to = toCol;
        }

        if (from == this.pathData[this.pendingIndex] && to == this.pathData[this.pendingIndex + 1]) {
            this.pendingIndex += 2;
            if (this.pendingIndex <= this.pathData.length - 1) {
                return;
            }
        }

        this.pendingIndex = -1;
    }

    /**
     * Feeds the step to trackMovePath and, with a layout, moves layout pieces along with the
     * checker.
     */
    private void recordMove(int fromCol, int fromRow, int toCol, int toRow) {
        this.trackMovePath(fromCol, fromRow, toCol, toRow);
        if (this.layout != null) {
            int fromCell = fromCol + (fromRow << 3);
            int toCell = toCol + (toRow << 3);
            byte piece;
            // A layout piece on the destination is pushed before the travelling piece takes that
            // cell, so it is not overwritten.
            if (BoardScreen.occupancy[toCell] != -1) {
                piece = BoardScreen.occupancy[toCell];
                BoardScreen.occupancy[toCell] = -1;
                this.jumpStack[++this.jumpStackTop] = piece;
            }

            // The piece under the moving checker moves to the destination but stays hidden until
            // tryResumeJump or state 10 shows it again.
            if (BoardScreen.occupancy[fromCell] != -1) {
                piece = BoardScreen.occupancy[fromCell];
                BoardScreen.occupancy[toCell] = piece;
                BoardScreen.occupancy[fromCell] = -1;
                this.boardPieces[piece].setX(this.boardOriginX + toCol * 24);
                this.boardPieces[piece].setY(this.boardOriginY + toRow * 24);
                this.boardPieces[piece].setPlaying(false);
                this.pendingPieceIndex = piece;
            }
        }

    }

    /**
     * Shows a travelling layout piece again and runs collected layout effects. It returns
     * resumeJumpChain's result, or false when there is no layout or the stack is empty.
     */
    private boolean tryResumeJump() {
        if (this.layout == null) {
            this.inCaptureChain = false;
            return false;
        } else {
            if (this.pendingPieceIndex >= 0) {
                this.boardPieces[this.pendingPieceIndex].setPlaying(true);
                this.pendingPieceIndex = -1;
            }

            boolean resumed;
            if (this.jumpStackTop >= 0) {
                resumed = this.resumeJumpChain();
                return resumed;
            } else {
                this.inCaptureChain = false;
                return false;
            }
        }
    }

    /**
     * After the base class accepts the step, a type-105 step waits in state 110 when its target
     * square is empty and in 105 otherwise. A type-108 step starts the scripted computer move.
     */
    public final boolean advanceStep() {
        if (!super.advanceStep()) {
            return false;
        } else {
            switch (this.script[this.stepIndex][2]) {
                case 105:
                    this.cursor.setPlaying(true);
                    this.selector.setPlaying(true);
                    int target = this.scriptTargets[this.stepIndex][1] >> 1;
                    if (this.board[target] == 0) {
                        this.state = 110;
                    } else {
                        this.state = 105;
                    }
                    break;
                case 108:
                    this.state = 8;
                    // Starting at 3 makes the next state-8 call pass its check at once.
                    this.stateTicks = 3;
                    this.cursor.setPlaying(true);
                    break;
            }

            return true;
        }
    }

    /**
     * Carries out the current script step by type. The board part of each target is a 64-cell
     * index, and shifting it right by one gives the square index.
     */
    public final void runStep() {
        super.runStep();
        switch (this.script[this.stepIndex][2]) {
            case 104:
                if (this.cursor != null) {
                    this.cursor.setPlaying(false);
                }

                if (this.selector != null) {
                    this.selector.setPlaying(false);
                }
                return;
            case 105: {
                this.pendingCapture = -1;
                byte from = this.scriptTargets[this.stepIndex][0];
                byte to = this.scriptTargets[this.stepIndex][1];
                int toRow = to / 8;
                int toCol = to - (toRow << 3);
                int fromSquare = from >> 1;
                // With an occupied target, the selector highlights that square, moves are
                // regenerated and the cursor goes to the start square. The break then hides the
                // cursor.
                if (this.board[to >> 1] != 0) {
                    this.selector = this.selectorSprites[this.sideToMove];
                    this.selector.setPlaying(true);
                    if (this.board[fromSquare] != 2 && this.board[fromSquare] != 4) {
                        this.selector.setFrame(34);
                    } else {
                        this.selector.setFrame(33);
                    }

                    this.selector.advance();
                    this.selector.setPosition(this.boardOriginX + toCol * 24, this.boardOriginY + toRow * 24);
                    int code = this.currentPlayerCode();
                    this.moveEngine.setPlayer(code);
                    this.moveList = this.moveEngine.generateMoves();
                    this.cursor = this.sideToMove == 0 ? this.pieceOne : this.pieceTwo;
                    this.moveCursorToSquare(fromSquare);
                    break;
                }

                // With an empty target, the cursor shows the piece on the start square and the
                // target marker is prepared with frame 18 but left hidden.
                this.cursor = this.sideToMove == 0 ? this.pieceOne : this.pieceTwo;
                this.moveCursorToSquare(fromSquare);
                if (this.board[fromSquare] != 2 && this.board[fromSquare] != 4) {
                    this.cursor.setFrame(34);
                } else {
                    this.cursor.setFrame(33);
                }

                byte target = this.scriptTargets[this.stepIndex][1];
                int targetRow = target / 8;
                int targetCol = target - (targetRow << 3);
                this.selector = this.selectorSprites[this.sideToMove];
                this.targetX = targetCol;
                this.targetY = targetRow;
                this.moveTargetTo(targetCol, targetRow);
                this.selector.setFrame(18);
                int code = this.currentPlayerCode();
                this.moveEngine.setPlayer(code);
                this.moveList = this.moveEngine.generateMoves();
                this.selector.setPlaying(false);
                this.cursor.setPlaying(true);
                return;
            }
            case 106: {
                if (this.cursor != null) {
                    this.cursor.setPlaying(false);
                }

                if (this.selector != null) {
                    this.selector.setPlaying(false);
                }

                byte from = this.scriptTargets[this.stepIndex][0];
                if (this.board[from >> 1] != 0) {
                    this.selector = this.selectorSprites[this.sideToMove];
                    this.selector.setPlaying(true);
                    this.selector.setFrame(33);
                    this.selector.advance();
                    int row = from / 8;
                    this.selector.setPosition(this.boardOriginX + (from - (row << 3)) * 24, this.boardOriginY + row * 24);
                }
                return;
            }
            case 107:
                break;
            case 108: {
                int index = 0;
                this.pendingCapture = -1;
                // The scripted move belongs to the side that is not a code-1 controller at side
                // 0's place: side 1 when moveLog[0] is 1, otherwise side 0.
                if (this.moveLog[0] == 1) {
                    this.sideToMove = 1;
                } else {
                    this.sideToMove = 0;
                }

                int code = this.currentPlayerCode();
                this.moveEngine.setPlayer(code);
                this.moveList = this.moveEngine.generateMoves();
                Move path = new Move();

                boolean chained;
                // Builds the path from consecutive pairs the same way state 3 reads pathData,
                // chaining while one pair ends where the next begins.
                do {
                    chained = false;
                    int from = this.scriptTargets[this.stepIndex][index] >> 1;
                    int to = this.scriptTargets[this.stepIndex][index + 1] >> 1;
                    path.add(new Square(from, to));
                    index += 2;
                    if (index < this.scriptTargets[this.stepIndex].length - 1) {
                        chained = this.scriptTargets[this.stepIndex][index - 1] == this.scriptTargets[this.stepIndex][index];
                    }
                } while (chained);

                this.moveCursorToSquare(this.scriptTargets[this.stepIndex][0] >> 1);
                this.cursor.setFrame(33);
                this.cursor.setPlaying(false);
                this.pendingPath = path;
                this.moveEngine.setPath(path);
                return;
            }
            case 109:
                if (this.cursor != null) {
                    this.cursor.setPlaying(false);
                }

                if (this.selector != null) {
                    this.selector.setPlaying(false);
                }

                this.cursor.setPlaying(false);

                for (int i = 0; i < this.board.length; ++i) {
                    // Copies the first 32 values of the step's targets onto the board and hands
                    // them to the engine.
                    this.board[i] = this.scriptTargets[this.stepIndex][i];
                }

                this.moveEngine.setBoard(this.board);
                return;
            case 111:
                return;
            default:
                return;
        }

        this.cursor.setPlaying(false);
    }

    /**
     * Rescores both sides and runs collected layout effects. It keeps the turn for a pending
     * capture after a removal, then passes it, regenerates moves, and ends the game on no moves, a
     * reached points target or an exhausted turn limit. Otherwise it records the turn and runs any
     * pending script step.
     */
    private void finishMove() {
        // Only a move finished while the cursor is pieceTwo updates the reply square used by undo.
        if (this.cursor == this.pieceTwo) {
            this.replyTo = this.pieceSquare;
        }

        int lightCount = this.countPieces(2, 3);
        int darkCount = this.countPieces(4, 5);
        // Each side's total is its weighted material lead, floored at 0, plus its stats weighted
        // by levelData. With 10 against 7 and a weight of 5, side 0 has 15 before stats and side 1
        // has 0.
        this.moveCount = (lightCount - darkCount) * GameScreen2.levelData[0][0];
        this.moveCount = this.moveCount > 0 ? this.moveCount : 0;
        this.moveCount = this.moveCount + this.stats[0] * GameScreen2.levelData[2][1] + this.stats[1] * GameScreen2.levelData[2][2];
        this.score = (darkCount - lightCount) * GameScreen2.levelData[0][0];
        this.score = this.score > 0 ? this.score : 0;
        this.score = this.score + this.stats[2] * GameScreen2.levelData[2][1] + this.stats[3] * GameScreen2.levelData[2][2];
        if (this.layout != null) {
            // Squares marked -1 by selectPiece become empty at the end of the move.
            for (int i = 0; i < this.board.length; ++i) {
                if (this.board[i] == -1) {
                    this.board[i] = 0;
                }
            }

            this.moveEngine.setBoard(this.board);
            // Collected layout effects decide the rest of the move themselves.
            if (this.jumpStackTop >= 0) {
                this.resumeJumpChain();
                return;
            }
        }

        // Only for a mover on squares 8 to 23 (rows 2 to 5). If it can still capture, the same
        // side keeps the turn: a human in state 7 with the marker on the piece, the computer back
        // in its controller state.
        if (this.mustContinueJump && this.pieceSquare > 7 && this.pieceSquare < 24) {
            this.mustContinueJump = false;
            int row = this.pieceSquare / 4;
            int col = (this.pieceSquare - (row << 2) << 1) + (row + 1 & 1);
            if (this.canCaptureChain(this.pieceSquare, col, row)) {
                int currentCode = this.currentPlayerCode();
                this.moveEngine.setPlayer(currentCode);
                this.moveList = this.moveEngine.generateMoves();
                this.state = this.moveLog[this.sideToMove];
                switch (this.state) {
                    case 1:
                    case 2:
                        switch (this.board[this.pieceSquare]) {
                            case 2:
                            case 4:
                                this.cursor.setFrame(33);
                                this.selector.setFrame(11);
                                break;
                            case 3:
                            case 5:
                                this.cursor.setFrame(34);
                                this.selector.setFrame(11);
                        }

                        this.cursor.advance();
                        this.selector.setPlaying(true);
                        this.selector.setX(this.boardOriginX + this.cursorX * 24);
                        this.selector.setY(this.boardOriginY + this.cursorY * 24);
                        this.targetX = this.cursorX;
                        this.targetY = this.cursorY;
                        this.pendingCapture = -1;
                        this.state = 7;
                        return;
                    case 3:
                        this.state = this.moveLog[this.sideToMove];
                }

                return;
            }
        }

        this.mustContinueJump = false;
        // Counts down a per-player limit once turnsLeftOne is set. When either counter reaches 0,
        // the game ends through the branch further down.
        if (this.turnsLeftOne >= 0) {
            if (this.sideToMove == 0) {
                --this.turnsLeftTwo;
            } else {
                --this.turnsLeftOne;
            }
        }

        if (this.forcedWaitCount >= 0) {
            --this.forcedWaitCount;
        } else {
            ++this.sideToMove;
            if (this.sideToMove > this.moveLog.length - 1) {
                this.sideToMove = 0;
            }
        }

        this.state = this.moveLog[this.sideToMove];
        int code = this.currentPlayerCode();
        this.moveEngine.setPlayer(code);
        this.moveList = this.moveEngine.generateMoves();
        this.nextStep();
        // A state of 107 after nextStep is shown as state 103.
        if (this.state == 107) {
            this.state = 103;
        } else {
            // Having no legal moves ends the game. The winner is the side that just moved, which
            // is 1 - sideToMove.
            if (this.moveList.size() == 0) {
                this.state = 127;
                this.phase = this.moveLog[1 - this.sideToMove];
                this.selector.setPlaying(false);
                this.cursor.setPlaying(false);
                if (this.phase == 1) {
                    // Later levels unlock only when the winning side's controller code is 1.
                    LevelScreen.canContinue = true;
                } else {
                    LevelScreen.canContinue = false;
                }

                LevelScreen.playerName = 1 - this.sideToMove == 0 ? this.playerOneName : this.playerTwoName;
                this.state = 126;
                this.stateTicks = 0;
                return;
            }

            // With a points target set, side 0's total counts when side 0 is controller code 1,
            // otherwise side 1's.
            if (this.frame >= 0) {
                int points = this.moveLog[0] == 1 ? this.moveCount : this.score;
                if (points >= this.frame) {
                    this.cursor.setPlaying(false);
                    LevelScreen.canContinue = false;
                    LevelScreen.playerName = this.moveLog[0] == 1 ? this.playerOneName : this.playerTwoName;
                    this.stateTicks = 0;
                    this.state = 126;
                    return;
                }
            }

            if (this.turnsLeftOne != 0 && this.turnsLeftTwo != 0) {
                // The game goes on. For controller code 1, the board is also stored in the next
                // slot of the three-entry ring that menu item 98 steps back through.
                this.continueMoveSequence(code, (Move)this.moveList.first());
                if (this.state == 1) {
                    ++this.spare;
                    if (this.spare > 2) {
                        this.spare = 0;
                    }

                    for (int i = 0; i < this.board.length; ++i) {
                        this.cellData[this.spare][i] = this.board[i];
                    }
                }
            } else {
                // A turn limit reached 0: the side opposite a code-1 side 0 is reported, otherwise
                // side 0.
                if (this.moveLog[0] == 1) {
                    this.phase = this.moveLog[1];
                    LevelScreen.playerName = this.playerTwoName;
                } else {
                    this.phase = this.moveLog[0];
                    LevelScreen.playerName = this.playerOneName;
                }

                this.cursor.setPlaying(false);
                this.state = 127;
                LevelScreen.canContinue = false;
                this.state = 126;
                this.stateTicks = 0;
                return;
            }
        }

        // Records the turn for the new side to move, then runs a script step left pending by
        // nextStep.
        this.recordHit(this.sideToMove);
        if (this.stepPending) {
            this.stepPending = false;
            if (this.stepIndex >= 0) {
                this.runStep();
                if (!this.openDialog()) {
                    this.advanceStep();
                }
            }
        }

    }

    // Men count one, kings count two
    private int countPieces(int pieceA, int pieceB) {
        // Three men and one king of the given codes count 3 + 2 = 5.
        int total = 0;

        for (int i = 0; i < this.board.length; ++i) {
            int value;
            if ((value = this.board[i]) == pieceA) {
                ++total;
            } else if (value == pieceB) {
                total += 2;
            }
        }

        return total;
    }

    /**
     * Fills the results rows in LevelScreen before the base class reports them. Material counts
     * from the code-1 side's view, layout bonuses convert once while labels[1] is still empty, and
     * a bonus depends on the difficulty variant.
     */
    protected final void sendMove() {
        int ownMan;
        int ownKing;
        int otherMan;
        int otherKing;
        // The reporting side plays codes 2 and 3 when side 0 is controller code 1, otherwise codes
        // 4 and 5.
        if (this.moveLog[0] == 1) {
            ownMan = 2;
            ownKing = 3;
            otherMan = 4;
            otherKing = 5;
        } else {
            ownMan = 4;
            ownKing = 5;
            otherMan = 2;
            otherKing = 3;
        }

        int ownCount = this.countPieces(ownMan, ownKing);
        int otherCount = this.countPieces(otherMan, otherKing);
        // With 9 against 6 and a weight of 10, row 0 reports 30 with the label "9 : 6". A deficit
        // reports 0.
        int points = (ownCount - otherCount) * GameScreen2.levelData[0][0];
        LevelScreen.scores[0] = points > 0 ? points : 0;
        LevelScreen.labels[0] = "" + ownCount + " : " + otherCount;
        if (this.layout == null) {
            LevelScreen.scores[1] = 0;
            LevelScreen.labels[1] = "";
            LevelScreen.scores[2] = 0;
            LevelScreen.labels[2] = "";
        } else if (LevelScreen.labels[1].equals("")) {
            // The first time, the collected counts become labels such as "3 x" and are then
            // multiplied by their weights, and the non-empty label prevents a second conversion.
            LevelScreen.labels[1] = "" + LevelScreen.scores[1] + " x";
            LevelScreen.scores[1] = LevelScreen.scores[1] * GameScreen2.levelData[0][1];
            LevelScreen.labels[2] = "" + LevelScreen.scores[2] + " x";
            LevelScreen.scores[2] = LevelScreen.scores[2] * GameScreen2.levelData[0][2];
        }

        if (!this.statsHidden) {
            LevelScreen.scores[3] = GameScreen2.levelData[0][3];
            LevelScreen.labels[3] = GameScreen2.getLabel(0, 8);
        } else {
            LevelScreen.scores[3] = 0;
            LevelScreen.labels[3] = "";
        }

        switch (this.variant) {
            case 0:
                LevelScreen.scores[4] = GameScreen2.levelData[2][4];
                LevelScreen.labels[4] = GameScreen2.getString(58);
                break;
            case 1:
                LevelScreen.scores[4] = GameScreen2.levelData[2][5];
                LevelScreen.labels[4] = GameScreen2.getString(59);
                break;
            case 2:
                LevelScreen.scores[4] = GameScreen2.levelData[2][6];
                LevelScreen.labels[4] = GameScreen2.getString(60);
                break;
            default:
                LevelScreen.scores[4] = 0;
                LevelScreen.labels[4] = "";
        }

        LevelScreen.labels[LevelScreen.labels.length - 1] = GameScreen2.getString(34);
        boardSwapping = false;
        super.sendMove();
    }

    /**
     * Normally side 0 plays code 2 and side 1 code 4. After an odd number of swaps boardFlipped is
     * true and side 0 plays code 4.
     */
    private int currentPlayerCode() {
        // boardFlipped reverses which code sideToMove 0 plays, so that piece codes stay fixed while
        // the sides swap.
        if (this.boardFlipped) {
            if (this.sideToMove == 0) {
                return 4;
            } else {
                return 2;
            }
        } else if (this.sideToMove == 0) {
            return 2;
        } else {
            return 4;
        }
    }

    /**
     * Column 5, row 2 gives 8 + 2 = 10.
     */
    private int cursorSquareIndex() {
        return (this.cursorY << 2) + (this.cursorX >> 1);
    }

    /**
     * When legal moves exist, picks the cursor sprite for the player code and puts it on the
     * path's first start square. It always returns true.
     */
    private boolean continueMoveSequence(int player, Move path) {
        if (!this.moveList.isEmpty()) {
            switch (player) {
                case 2:
                    this.cursor = this.pieceOne;
                    break;
                case 4:
                    this.cursor = this.pieceTwo;
            }

            this.moveCursorToSquare(((Square)path.first()).getFrom());
        }

        return true;
    }

    /**
     * Square 10 gives row 2, column 2 * 2 + 1 = 5.
     */
    private void moveCursorToSquare(int square) {
        int row = square / 4;
        int col = (square - (row << 2) << 1) + (row + 1 & 1);
        this.setCursorAt(square, col, row);
    }

    /**
     * Puts the cursor on a square and shows frame 13 for a man or 16 for a king. Other values keep
     * the current frame.
     */
    private void setCursorAt(int square, int col, int row) {
        this.cursor.setX(this.boardOriginX + col * 24);
        this.cursor.setY(this.boardOriginY + row * 24);
        this.cursor.setPlaying(true);
        this.cursorX = col;
        this.cursorY = row;
        switch (this.board[square]) {
            case 2:
            case 4:
                this.cursor.setFrame(13);
                break;
            case 3:
            case 5:
                this.cursor.setFrame(16);
        }

        this.cursor.advance();
    }

    /**
     * Draws the target marker at targetX and targetY, sets pieceSquare to the target square and
     * shows frame 18 for a legal step or 11 otherwise.
     */
    private void moveTargetTo(int col, int row) {
        this.selector.setX(this.boardOriginX + this.targetX * 24);
        this.selector.setY(this.boardOriginY + this.targetY * 24);
        int cursorCol = this.cursorX;
        int from = (this.cursorY << 2) + (cursorCol >> 1);
        this.pieceSquare = (row << 2) + (col >> 1);
        if (this.isValidMoveStep(from, this.pieceSquare, col, row)) {
            this.selector.setFrame(18);
        } else {
            this.selector.setFrame(11);
        }

        // Any target off the cursor's row and column makes the start value negative, so drawPieces
        // hides it while the cursor sprite stands in for it. handleKey and state 5 make it
        // positive again.
        if (col != this.cursorX && row != this.cursorY) {
            this.board[from] = -Math.abs(this.board[from]);
        }

    }

    /**
     * Rejects light squares, off-script targets in state 110, and any pair that no step of any
     * legal move matches. A step in the middle of a multi-jump move also counts.
     */
    private boolean isValidMoveStep(int fromSquare, int toSquare, int toCol, int toRow) {
        if ((toCol & 1) == (toRow & 1)) {
            return false;
        } else {
            if (this.stepIndex >= 0 && this.state == 110 && this.scriptTargets[this.stepIndex][1] != (toRow << 3) + toCol) {
                return false;
            } else if (!this.moveList.isEmpty()) {
                NodeIterator moves = this.moveList.iterator();

                for (int i = 0; i < this.moveList.size(); ++i) {
                    Move move = (Move)moves.next();
                    NodeIterator steps = move.iterator();

                    for (int k = 0; k < move.size(); ++k) {
                        Square step = (Square)steps.next();
                        if (step.getFrom() == fromSquare && step.getTo() == toSquare) {
                            return true;
                        }
                    }
                }

                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Reports whether the piece on the square could jump again: an enemy on a diagonal neighbour
     * with an empty square beyond. Men look only forward, code 2 toward row 0 and code 4 toward
     * row 7, and kings look both ways.
     */
    private boolean canCaptureChain(int square, int col, int row) {
        int enemyMan = 0;
        int enemyKing = 0;
        int forward = 0;
        switch (this.board[square]) {
            case -5:
            case 5:
                forward = -1;
                enemyMan = 2;
                enemyKing = 3;
                break;
            case -4:
            case 4:
                forward = 1;
                enemyMan = 2;
                enemyKing = 3;
                break;
            case -3:
            case 3:
                forward = 1;
                enemyMan = 4;
                enemyKing = 5;
                break;
            case -2:
            case 2:
                forward = -1;
                enemyMan = 4;
                enemyKing = 5;
        }

        // squareValue gives -1 off the board, so a landing square past an edge never counts as
        // empty.
        int leftValue = this.squareValue(col - 1, row + forward);
        int rightValue = this.squareValue(col + 1, row + forward);
        if ((leftValue == enemyMan || leftValue == enemyKing) && this.squareValue(col - 2, row + forward * 2) == 0) {
            return true;
        } else if ((rightValue == enemyMan || rightValue == enemyKing) && this.squareValue(col + 2, row + forward * 2) == 0) {
            return true;
        } else {
            if (Math.abs(this.board[square]) == 3 || Math.abs(this.board[square]) == 5) {
                int backward = -forward;
                int backLeftValue = this.squareValue(col - 1, row + backward);
                int backRightValue = this.squareValue(col + 1, row + backward);
                if ((backLeftValue == enemyMan || backLeftValue == enemyKing) && this.squareValue(col - 2, row + backward * 2) == 0) {
                    return true;
                }

                if ((backRightValue == enemyMan || backRightValue == enemyKing) && this.squareValue(col + 2, row + backward * 2) == 0) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Board value at a column and row, or -1 outside 0 to 7. The column is halved, so a light
     * square reads the dark square beside it in the same row.
     */
    private int squareValue(int col, int row) {
        if (col >= 0 && col <= 7) {
            if (row >= 0 && row <= 7) {
                int square = (row << 2) + (col >> 1);
                return this.board[square];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Clears the screen and draws the background, then the board, pieces, players and the cursor
     * and selector in an order that depends on the state. Where both sprites are drawn, the one
     * drawn later appears on top.
     */
    public final void paint() {
        BoardScreen.canvas.setClip(0, 0, this.width, this.height);
        BoardScreen.canvas.setColor(0);
        BoardScreen.canvas.fillRect(0, 0, this.width, this.height);
        this.drawBackground();
        switch (this.state) {
            case 5:
            case 9:
                this.drawMarkers();
                this.drawPieces();
                this.drawPlayers();
                this.selector.drawAt(0, 0);
                this.cursor.drawAt(0, 0);
                break;
            case 6:
            case 7:
                this.drawMarkers();
                this.drawPieces();
                this.drawPlayers();
                this.cursor.drawAt(0, 0);
                this.selector.drawAt(0, 0);
                break;
            case 13:
            case 66:
                this.drawMarkers();
                this.drawPieces();
                this.cursor.drawAt(0, 0);
                this.resetBoardPieces();
                this.drawPlayers();
                this.selector.drawAt(0, 0);
                return;
            case 14:
                this.drawMarkers();
                this.drawPieces();
                this.drawPlayers();
                this.resetBoardPieces();
                this.selector.drawAt(0, 0);
                return;
            case 92:
                this.drawMarkers();
                this.drawPieces();
                this.resetBoardPieces();
                this.drawPlayers();
                drawMenu();
                return;
            case 94:
                this.drawMarkers();
                this.drawPieces();
                this.drawPlayers();
                // Outlines the edited square 4 pixels inside its top-left corner, which lies half
                // a square before the sprite origin.
                int markerX = this.boardOriginX - 12 + this.scroll * 24 + 4;
                int markerY = this.boardOriginY - 12 + this.count * 24 + 4;
                BoardScreen.canvas.setColor(16776960);
                BoardScreen.canvas.drawRect(markerX, markerY, 15, 15);
                break;
            case 101:
                drawMessage(55);
                return;
            case 102:
                // During the transition only the board text box, sized from the board image
                // position and the tick count, and the players are drawn.
                LevelScreen.drawTextBox(6, this.timer, this.pageCount, this.stateTicks, 8, 4);
                this.drawPlayers();
                return;
            case 103:
            case 104:
                this.drawMarkers();
                this.drawPieces();
                this.cursor.drawAt(0, 0);
                if (this.selector != null) {
                    this.selector.drawAt(0, 0);
                }

                this.drawPlayers();
                this.resetBoardPieces();
                drawDialog();
                return;
            case 105:
            case 108:
            case 110:
                this.drawMarkers();
                this.drawPieces();
                if (this.selector != null) {
                    this.selector.drawAt(0, 0);
                }

                this.cursor.drawAt(0, 0);
                this.drawPlayers();
                break;
            case 106:
            case 107:
            case 109:
                this.drawMarkers();
                this.drawPieces();
                this.drawPlayers();
                if (this.selector != null) {
                    this.selector.drawAt(0, 0);
                }

                this.resetBoardPieces();
                drawMessage(55);
                return;
            case 126:
                this.drawMarkers();
                this.drawPieces();
                this.drawPlayers();
                break;
            case 127:
                this.drawMarkers();
                this.drawPieces();
                this.drawPlayers();
                this.resetBoardPieces();
                drawMessage(55);
                return;
            default:
                this.drawMarkers();
                this.drawPieces();
                this.drawPlayers();
                this.cursor.drawAt(0, 0);
        }

        this.resetBoardPieces();
    }

    /**
     * Draws board image 6 at its computed position, then image 17 to its right and image 16 below
     * it.
     */
    private void drawMarkers() {
        if (GameScreen.imageCache[6] != null) {
            BoardScreen.canvas.drawImage(GameScreen.imageCache[6], this.timer, this.pageCount, 20);
        }

        int imageWidth = GameScreen.getImageWidth(6);
        int imageHeight = GameScreen.getImageHeight(6);
        BoardScreen.canvas.drawImage(GameScreen.imageCache[17], this.timer + imageWidth, this.pageCount, 20);
        BoardScreen.canvas.drawImage(GameScreen.imageCache[16], this.timer, this.pageCount + imageHeight, 20);
    }

    /**
     * Draws the script's target marks first, then every square with a positive code. Zero and
     * negative values are skipped.
     */
    private void drawPieces() {
        if (this.scriptTargets != null) {
            this.drawTargets(this.boardOriginX, this.boardOriginY, 8, 24, 24);
        }

        for (int square = 0; square < this.board.length; ++square) {
            int value;
            if ((value = this.board[square]) != 0) {
                int row = square / 4;
                int slot = square - (row << 2);
                // Even rows start one square further right: square 4 (row 1, slot 0) is drawn at
                // column 0, and square 0 (row 0) at column 1.
                int drawX = this.boardOriginX + 2 * (slot * 24) + (row + 1 & 1) * 24;
                int drawY = this.boardOriginY + row * 24;
                switch (value) {
                    case 2:
                        this.pieceThree.drawAt(drawX, drawY);
                        break;
                    case 3:
                        this.lightKingSprite.drawAt(drawX, drawY);
                        break;
                    case 4:
                        this.pieceFour.drawAt(drawX, drawY);
                        break;
                    case 5:
                        this.darkKingSprite.drawAt(drawX, drawY);
                }
            }
        }

    }

    public final void paintOverlay() {
        this.drawPlayers();
    }

    /**
     * Releases the base screen and every sprite this screen created, then drops its references to
     * the engine, search and move lists.
     */
    public final void release() {
        super.release();
        this.pieceThree.release();
        this.pieceThree = null;
        this.pieceFour.release();
        this.pieceFour = null;
        this.lightKingSprite.release();
        this.lightKingSprite = null;
        this.darkKingSprite.release();
        this.darkKingSprite = null;
        if (this.selectorSprites != null) {
            for (int i = 0; i < this.selectorSprites.length; ++i) {
                this.selectorSprites[i].release();
                this.selectorSprites[i] = null;
            }
        }

        this.pieceOne.release();
        this.pieceTwo.release();
        this.pieceOne = null;
        this.pieceTwo = null;
        this.cursor = null;
        this.selector = null;
        this.autoPlayer = null;
        this.pendingPath = null;
        this.moveList = null;
        this.moveEngine = null;
    }
}
