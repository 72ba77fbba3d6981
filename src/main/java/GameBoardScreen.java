// Board cells are indexed row * 8 + column: 7 rows of 8 columns.
public final class GameBoardScreen extends BoardScreen {
    /**
     * Token each seat writes into board: -2 for a seat whose moveLog kind is 1 and 1 for kinds 2
     * to 4. The line tests add four cells and compare the sum, so with -2, 1 and 0 each sum stands
     * for one mix. For example, -6 can only be three -2 tokens and one empty cell, and 4 can only
     * be four 1 tokens.
     */
    private int[] playerTokens;
    /**
     * Set by setVariant as 99 / aiLevel. The AI compares column scores against this value, against
     * half of it and against a quarter of it to decide when to look further or to take a backup
     * column.
     */
    private int aiThreshold;
    /**
     * Every AI column score is divided by this value, and it also selects the column table: 1 uses
     * ringWeightA, 4 uses ringWeightB and 6 uses ringWeightC. Level 6 skips the 49-point
     * look-ahead check, and only levels 6 and 4 may take a backup column.
     */
    private int aiLevel;
    private boolean hasPattern = false;
    /**
     * Starting board read from chunk 2. When hasPattern is set, resetGame copies it into board
     * cell for cell, so it must hold at least 56 bytes.
     */
    private byte[] pattern;
    private boolean hasSide = false;
    /**
     * Seat kind from chunk 3. When it is present and differs from moveLog[0], resetGame gives the
     * first turn to seat 1 instead of seat 0.
     */
    private byte side;
    // Seat to move, 0 or 1.
    private byte currentPlayer;
    /**
     * Pixel position of cell (0,0). Cell (r,c) is drawn at boardLeft + c*24, boardTop + r*24, and
     * the piece waiting to drop sits one row higher, at boardTop - 24.
     */
    private int boardTop;
    private int boardLeft;
    /**
     * Per-state frame counter. Several states set it negative (-10 or -9) and act once it climbs
     * back to 0, which gives a pause of a fixed number of frames.
     */
    private int animTick;
    /**
     * Column 0 to 7 that the next drop uses. Every new turn sets it back to 4.
     */
    private int cursorCol;
    /**
     * 56 cells indexed row*8+col, with row 0 at the top and row 6 at the bottom. A cell holds 0
     * when empty, otherwise a playerTokens value.
     */
    private int[] board;
    /**
     * A drop lands on row columnHeights[col] - 1: 7 lands on row 6, and 0 means the column is
     * full.
     */
    private int[] columnHeights; // free cells left in each column
    /**
     * Sprite of the seat to move (pieceOne for seat 0, pieceTwo for seat 1). It is reused as the
     * dropping piece, as the cell cursor in states 22 and 94, and as the effect sprite in states
     * 23 and 27.
     */
    private Sprite activeSprite;
    /**
     * Twelve slots: 4-7 are copies of pieceOne and 8-11 copies of pieceTwo. highlightFour points
     * slots 0-3 at one of these groups to mark a completed four.
     */
    private Sprite[] sprites;
    /**
     * Column bonus the AI adds before dividing by aiLevel, highest in the middle columns. With
     * ringWeightA, column 3 starts at 3 and column 0 at 0; ringWeightC gives at most 1.
     */
    private static int[] ringWeightA = { 0, 1, 2, 3, 3, 2, 1, 0 };
    private static int[] ringWeightB = { 0, 1, 1, 2, 2, 1, 1, 0 };
    private static int[] ringWeightC = { 0, 0, 1, 1, 1, 1, 0, 0 };
    /**
     * AI score per column for the current decision. It is filled in state 3, then lowered to -1,
     * -2 or -99 to rule a column out before another pick.
     */
    private int[] scores;
    /**
     * Per-cell bonus built in state 3: 3 on each column's next landing cell and -1 on the cell
     * above it. scoreWindowWeighted adds these values to windows that hold one or two -2 tokens.
     */
    private int[] tempScores;
    /**
     * Cells 32-47, which are rows 4 and 5. resetGame picks a random cell here for a layout piece
     * whose type is not 3, 4 or 5 and that has no fixed cell.
     */
    private static byte[] cellPoolA = { 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47 };
    /**
     * Cells of rows 0 and 2, the random pool for layout pieces of type 3.
     */
    private static byte[] cellPoolB = { 0, 1, 2, 3, 4, 5, 6, 7, 16, 17, 18, 19, 20, 21, 22, 23 };
    /**
     * Cells of rows 1 and 3, the random pool for layout pieces of types 4 and 5.
     */
    private static byte[] cellPoolC = { 8, 9, 10, 11, 12, 13, 14, 15, 24, 25, 26, 27, 28, 29, 30, 31 };
    /**
     * Per-cell scratch space. -13 or -14 marks a cell of a completed line, or a removed token, of
     * seat 0 or seat 1. Any other nonzero value is a token lifted off the board that is still
     * falling in state 24.
     */
    private int[] pendingFlips;
    /**
     * Per-cell bit set. checkWin gives each completed line its own bit, so state 28 can flash the
     * lines one at a time.
     */
    private int[] flipMask;
    /**
     * During checkWin this is the bit the next found line receives; afterwards it is the bit of
     * the line state 28 is showing.
     */
    private int flipBit;
    /**
     * Number of lines found by the last checkWin call.
     */
    private int flipCount;
    /**
     * Lines completed by seat 0 and seat 1, credited from pendingA and pendingB.
     */
    private int scoreA;
    private int scoreB;
    /**
     * Lines found by the latest checkWin but not yet added to scoreA or scoreB. switchSide, or the
     * next checkWin for the same seat, moves them over.
     */
    private int pendingA;
    private int pendingB;
    /**
     * Extra lines beyond the first found in a single checkWin pass. For example, three lines at
     * once add 2.
     */
    private int bonusA;
    private int bonusB;
    /**
     * Number of finished pieceTwo drops logged in moveRows and moveValue.
     */
    private int pathCount;
    /**
     * Set when the confirm dialog removed the last dropped tokens. The next fire in an input state
     * then puts back the height saved in moveOld for the last pieceOne column.
     */
    private boolean justCaptured = false;
    /**
     * Drop log with one slot per cell. moveCols/moveOld hold the column and the free height before
     * each pieceOne drop, indexed by moveCountA. moveRows/moveValue hold the same for pieceTwo,
     * indexed by pathCount.
     */
    private int[] moveCols = new int[56];
    private int[] moveRows = new int[56];
    private int[] moveOld = new int[56];
    private int[] moveValue = new int[56];
    private int moveCountA = 0;
    /**
     * Set with justCaptured when a pieceTwo drop is logged. States 8/10 then restore the logged
     * height of the last pieceTwo column once and clear it.
     */
    private boolean pendingRestore = false;
    /**
     * Set by both dialog effects in onPause; state 19 clears it before testing the newly
     * placed token.
     */
    private boolean recheckNeeded = false;
    /**
     * Pixel coordinates, not indexes, where the last pieceOne drop (dragX, dragY) and the last
     * pieceTwo drop (dragCol, dragRow) stopped. onPause turns them back into cells to clear
     * those tokens.
     */
    private int dragX;
    private int dragY;
    private int dragCol;
    private int dragRow;
    
    public GameBoardScreen(int screenWidth, int screenHeight, LevelScreen parentScreen) {
        super(screenWidth, screenHeight, parentScreen, 1);
        linkedScreen = this;
        int hudHeight = GameScreen2.bottomBarHeight;
        // Minus binds tighter than shift, so this reads (height - 192) >> 1; 192 is eight 24-pixel
        // cells. Example: a height of 320 with a 40-pixel bottom bar gives 64 + 24 + 12 - 20 = 80.
        boardTop = (height - 192 >> 1) + 24 + 12 - (hudHeight >> 1);
        // Example: a width of 240 gives (48 >> 1) + 12 = 36.
        boardLeft = (width - 192 >> 1) + 12;
    }
    
    /**
     * Reads the level stream in a fixed order: two seat-kind bytes, a chunk count, the chunks,
     * then the data that load, readPieces and readScript consume. Afterwards it builds sprites and
     * arrays and ends in state 101, waiting for a start press.
     */
    public final void onLoad(DataReader reader) {
        playerCount = 0;
        super.turnCount = 0;
        moveLog = new byte[2];
        moveLog[0] = reader.readByte();
        moveLog[1] = reader.readByte();
        // A zero in either byte makes the shared LevelScreen.flags the moveLog; otherwise the two
        // bytes are pushed to LevelScreen. In both cases moveLog[seat] is later used directly as
        // that seat's input state (1, 2 or 3).
        if (moveLog[0] == 0 || moveLog[1] == 0) {
            moveLog = LevelScreen.flags;
        } else {
            LevelScreen.setFlags(moveLog[0], moveLog[1]);
        }
        short chunkCount = reader.readShort();
        // The global difficulty is applied first, so aiLevel and aiThreshold already hold values
        // when no chunk 1 follows.
        setVariant(GameScreen2.getDifficulty());
        byte playerOneSprite = -1;
        byte playerTwoSprite = -1;
        boolean loadPieces = false;
        boolean loadLayout = false;
        // These fields are reset before the chunks so that -1 or null afterwards means the chunk
        // was absent.
        pathData = null;
        turnLimit = -1;
        stepIndex = -1;
        sourceCell = -1;
        targetCell = -1;
        lastMove = null;
        frame = -1;
        // Each chunk is an id byte followed by a payload whose length depends on the id; ids 1 to
        // 16 are read below.
        for (int i = 0; i < chunkCount; i++) {
            switch (reader.readByte()) {
            case 1:
                byte difficulty;
                // A stored difficulty of 3 is folded onto variant 0, so this chunk only hands 0, 1
                // or 2 to setVariant.
                if ((difficulty = reader.readByte()) == 3) {
                    difficulty = 0;
                }
                setVariant(difficulty);
                break;
            case 2:
                short patternLength = reader.readShort();
                pattern = new byte[patternLength];
                for (int j = 0; j < patternLength; j++) {
                    pattern[j] = reader.readByte();
                }
                hasPattern = true;
                break;
            case 3:
                side = reader.readByte();
                hasSide = true;
                break;
            case 4:
                // playerCount and turnCount are added later as pixel offsets to the board image
                // origin (timer and pageCount below).
                playerCount = reader.readByte();
                break;
            case 5:
                super.turnCount = reader.readByte();
                break;
            case 6:
                playerOneSprite = reader.readByte();
                break;
            case 7:
                playerTwoSprite = reader.readByte();
                break;
            case 8:
                loadPieces = reader.readByte() == 1;
                break;
            case 9:
                loadLayout = reader.readByte() == 1;
                break;
            case 10:
                short saveLength = reader.readShort();
                history = new byte[saveLength];
                for (int j = 0; j < saveLength; j++) {
                    history[j] = reader.readByte();
                }
                break;
            case 11:
                turnLimit = reader.readByte();
                break;
            case 12:
                short pathLength = reader.readShort();
                pathData = new byte[pathLength];
                for (int j = 0; j < pathData.length; j++) {
                    pathData[j] = reader.readByte();
                }
                // A non-empty path arms pendingIndex at 0. The next human drop must then follow
                // pathData[0], and the AI plays it directly, moving on through the array.
                if (pathLength > 0) {
                    pendingIndex = 0;
                }
                break;
            case 13:
                sourceCell = reader.readByte();
                break;
            case 14:
                targetCell = reader.readByte();
                break;
            case 15:
                short dataLength = reader.readShort();
                lastMove = new byte[dataLength];
                for (int j = 0; j < dataLength; j++) {
                    lastMove[j] = reader.readByte();
                }
                break;
            case 16:
                frame = reader.readShort();
                break;
            default:
                break;
            }
        }
        // A sprite id of -1 (chunk 6 or 7 absent) falls back to the default sprite for that seat
        // from GameScreen2.
        if (playerOneSprite >= 0) {
            pieceOne = new Sprite(playerOneSprite);
        } else {
            pieceOne = new Sprite(GameScreen2.getThemeValue(0));
        }
        if (playerTwoSprite >= 0) {
            pieceTwo = new Sprite(playerTwoSprite);
        } else {
            pieceTwo = new Sprite(GameScreen2.getThemeValue(1));
        }
        // These three read on from the same reader after the chunks, so they must run in this
        // order and before close.
        readPieces(reader);
        readLayout(reader);
        readScript(reader);
        reader.close();
        load(loadPieces, loadLayout);
        // pieceThree and pieceFour copy the seat sprites at frame 0. drawPieces uses them for
        // settled tokens, so frame changes on pieceOne and pieceTwo during drops and flashes do
        // not show on the board.
        pieceThree = new Sprite(pieceOne, 0);
        pieceFour = new Sprite(pieceTwo, 0);
        playerTokens = new int[2];
        String playerOneName = "p one";
        String playerTwoName = "p two";
        int playerOneStat = -1;
        int playerTwoStat = -1;
        // Kind 1 gets token -2 and the current save-slot name, falling back to "p one" when there
        // is none. Kinds 2 to 4 get token 1, and kind 3 also clears the name.
        switch (moveLog[0]) {
        case 1:
            playerTokens[0] = -2;
            if ((playerOneName = GameScreen2.getCurrentName()) == null) {
                playerOneName = "p one";
            }
            playerOneStat = GameScreen2.getCurrentAvatar();
            break;
        case 2:
            playerTokens[0] = 1;
            break;
        case 3:
            playerTokens[0] = 1;
            playerOneName = null;
            break;
        case 4:
            playerTokens[0] = 1;
            break;
        default:
            break;
        }
        switch (moveLog[1]) {
        case 1:
            playerTokens[1] = -2;
            if ((playerTwoName = GameScreen2.getCurrentName()) == null) {
                playerTwoName = "p two";
            }
            playerTwoStat = GameScreen2.getCurrentAvatar();
            break;
        case 2:
            playerTokens[1] = 1;
            break;
        case 3:
            playerTokens[1] = 1;
            playerTwoName = null;
            break;
        case 4:
            playerTokens[1] = 1;
            break;
        default:
            break;
        }
        if (playerOneStat < 0) {
            playerOneStat = GameScreen2.randomAvatar(playerTwoStat);
        }
        if (playerTwoStat < 0) {
            GameScreen2.randomAvatar(playerOneStat);
        }
        initCursors();
        setPlayerNames(playerOneName, playerTwoName);
        sprites = new Sprite[12];
        for (int i = 0; i < 4; i++) {
            sprites[i + 4] = new Sprite(pieceOne, 0);
            sprites[i + 8] = new Sprite(pieceTwo, 0);
        }
        // 56 cells is 7 rows by 8 columns. cellData holds three snapshots of the board, and
        // switchSide fills them in turn through spare.
        board = new int[56];
        columnHeights = new int[8];
        pendingFlips = new int[56];
        flipMask = new int[56];
        cellData = new int[3][56];
        spare = 0;
        scores = new int[8];
        tempScores = new int[56];
        int boardWidth = GameScreen.getImageWidth(6);
        int boardHeight = GameScreen.getImageHeight(6);
        timer = boardLeft - 12 - (boardWidth - 192 >> 1) + playerCount;
        pageCount = boardTop - 12 - (boardHeight - 168 >> 1) - 12 + turnCount;
        int bottomPad = GameScreen2.bottomBarHeight;
        textOffset = GameScreen.getImageWidth(14) / 10;
        scrollOffset = GameScreen.getImageHeight(14) >> 1;
        // playerTwoY is half the space above the board image, and playerOneY mirrors that distance
        // up from the bottom bar.
        playerTwoY = pageCount >> 1;
        leftEdge = width - 200 >> 1;
        rightEdge = width - leftEdge;
        playerOneY = height - bottomPad - playerTwoY;
        // Maps each cell to the boardPieces index placed on it, or -1; resetGame fills it with -1
        // before placing pieces.
        BoardScreen.occupancy = new byte[56];
        initMenuItems();
        resetGame();
        // resetGame leaves state 102. Replacing it with 101 holds the screen until fire or the
        // centre button calls resumeGame and moves on to 102.
        state = 101;
    }
    
    /**
     * Example: variant 0 gives aiLevel 6 and aiThreshold 99 / 6 = 16, variant 1 gives 4 and 24,
     * and variant 2 gives 1 and 99. Another variant value keeps the previous aiLevel.
     */
    public final void setVariant(int level) {
        super.setVariant(level);
        switch (variant) {
        case 0:
            aiLevel = 6;
            break;
        case 1:
            aiLevel = 4;
            break;
        case 2:
            aiLevel = 1;
            break;
        default:
            break;
        }
        aiThreshold = 99 / aiLevel;
    }
    
    public final void resetGame() {
        super.resetGame();
        // With no side chunk, or a side matching seat 0's kind, seat 0 moves first.
        if (hasSide && side != moveLog[0]) {
            currentPlayer = 1;
        } else {
            currentPlayer = 0;
        }
        // Heights count empty cells anywhere in the column, so a pattern needs its tokens resting
        // at the bottom for these heights to match the landing rows. Example: tokens on rows 5 and
        // 6 give height 5, and the next drop lands on row 4.
        if (hasPattern) {
            for (int i = 0; i < board.length; i++) {
                board[i] = pattern[i];
            }
            for (int columnIndex = 0; columnIndex < columnHeights.length; columnIndex++) {
                int height = 0;
                int cell = columnIndex;
                for (int row = 0; row < 7; row++) {
                    if (board[cell] == 0) {
                        height++;
                    }
                    cell += 8;
                }
                columnHeights[columnIndex] = height;
            }
        } else {
            for (int i = 0; i < board.length; i++) {
                board[i] = 0;
            }
            for (int columnIndex = 0; columnIndex < columnHeights.length; columnIndex++) {
                columnHeights[columnIndex] = 7;
            }
        }
        // Each round starts with the mover's piece over column 4, one row above the grid, on idle
        // frame 19.
        cursorCol = 4;
        activeSprite = currentPlayer == 0 ? pieceOne : pieceTwo;
        activeSprite.setPosition(boardLeft + cursorCol * 24, boardTop - 24);
        activeSprite.setPlaying(true);
        activeSprite.setFrame(19);
        activeSprite.advance();
        // Slots 0-3 are cleared so no four from the last round is drawn, and the group sprites
        // they pointed at are stopped.
        for (int i = 0; i < 4; i++) {
            if (sprites[i] != null) {
                sprites[i] = null;
            }
            if (sprites[i + 4] != null) {
                sprites[i + 4].setPlaying(false);
            }
            if (sprites[i + 8] != null) {
                sprites[i + 8].setPlaying(false);
            }
        }
        scoreA = 0;
        scoreB = 0;
        pendingA = 0;
        pendingB = 0;
        bonusA = 0;
        bonusB = 0;
        // Places layout pieces. layout[group][1] is how many pieces the group has, the first
        // layout[group][3] of them use cells from layoutData, and the rest go to a random free
        // cell in the pool matching type layout[group][2]. Each pool has 16 cells, so a group
        // needs fewer random pieces than free cells left in its pool.
        if (layout != null) {
            for (int i = 0; i < BoardScreen.occupancy.length; i++) {
                BoardScreen.occupancy[i] = -1;
            }
            int piece = 0;
            for (int group = 0; group < layout.length; group++) {
                for (int slot = 0; slot < layout[group][1]; slot++) {
                    byte cell;
                    if (layout[group][3] > slot) {
                        cell = layoutData[group][slot];
                    } else if (layout[group][2] == 3) {
                        do {
                            int r = ImageDrawer.randomInt(0, cellPoolB.length - 1);
                            cell = cellPoolB[r];
                        } while (BoardScreen.occupancy[cell] != -1);
                    } else if (layout[group][2] == 5 || layout[group][2] == 4) {
                        do {
                            int r = ImageDrawer.randomInt(0, cellPoolC.length - 1);
                            cell = cellPoolC[r];
                        } while (BoardScreen.occupancy[cell] != -1);
                    } else {
                        do {
                            int r = ImageDrawer.randomInt(0, cellPoolA.length - 1);
                            cell = cellPoolA[r];
                        } while (BoardScreen.occupancy[cell] != -1);
                    }
                    BoardScreen.occupancy[cell] = (byte) piece;
                    // Example: cell 35 is row 4, column 3, drawn at boardLeft + 72, boardTop + 96.
                    int row = cell / 8;
                    int px = boardLeft + (cell - (row << 3)) * 24;
                    int py = boardTop + row * 24;
                    boardPieces[piece].reset();
                    boardPieces[piece].setPosition(px, py);
                    boardPieces[piece].setPlaying(true);
                    boardPieces[piece].setFrame(0);
                    // kind carries the piece type. State 19, applyChosenCell and the AI read it
                    // to decide what landing on or choosing that cell does.
                    boardPieces[piece].kind = layout[group][2];
                    boardPieces[piece].advance();
                    piece++;
                }
            }
        }
        recordHit(currentPlayer);
        animTick = 0;
        state = 102;
    }
    
    /**
     * Key masks as used here: 2 fire, 8 left, 16 right, 32 up, 64 down; 128 and 256 exist only in
     * editor state 94. The base class gets the key first, and a true from it ends handling.
     */
    public final boolean handleKey(int keyMask) {
        if (super.handleKey(keyMask)) {
            return true;
        }
        switch (state) {
        case 1:
        case 2:
        case 105:
            // While a script step waits to run, input in the drop states is ignored.
            if (!stepPending) {
                switch (keyMask) {
                case 2:
                    // During a scripted step only a column that hasTarget accepts can be played,
                    // and waiting is raised for the script.
                    if (stepIndex >= 0) {
                        if (!hasTarget(cursorCol)) {
                            return false;
                        }
                        waiting = true;
                    }
                    // After the dialog removed tokens, the last pieceOne column gets its saved
                    // pre-drop height back before this drop is measured.
                    if (justCaptured) {
                        if (moveCountA > 0) {
                            columnHeights[moveCols[moveCountA - 1]] = moveOld[moveCountA - 1];
                        }
                        justCaptured = false;
                    }
                    // A full column (height 0) ignores fire. Otherwise the column and its height
                    // are logged at moveCountA, and state 8 animates the fall.
                    if (columnHeights[cursorCol] > 0) {
                        moveCols[moveCountA] = cursorCol;
                        moveOld[moveCountA] = columnHeights[cursorCol];
                        state = 8;
                        activeSprite.setFrame(22);
                        animTick = 0;
                        // Short-circuiting advances the path only when the chosen column matches.
                        // Example: with pathData {3,5}, dropping in 3 moves the index to 1 and
                        // dropping in 5 moves it to 2, which is past the end, so it becomes -1;
                        // any other column also ends the path.
                        if (pendingIndex >= 0 && (cursorCol != pathData[pendingIndex]
                                || ++pendingIndex > pathData.length - 1)) {
                            pendingIndex = -1;
                        }
                    }
                    break;
                case 8:
                    if (--cursorCol < 0) {
                        cursorCol = 0;
                    }
                    activeSprite.setX(boardLeft + cursorCol * 24);
                    break;
                case 16:
                    if (++cursorCol > 7) {
                        cursorCol = 7;
                    }
                    activeSprite.setX(boardLeft + cursorCol * 24);
                    break;
                default:
                    break;
                }
            }
            break;
        case 17:
            // State 17 is a finished game waiting for fire; it reports the result with no winner
            // name.
            if ((keyMask & 2) != 0) {
                LevelScreen.canContinue = false;
                LevelScreen.playerName = null;
                sendMove();
            }
            break;
        // State 22 moves a cell cursor (count is the row 0-6, scroll is the column 0-7); fire
        // hands the cell to applyChosenCell. Frame 31 shows a cell with no token and no piece, frame
        // 32 any other cell. Keys must match exactly here, unlike the bit tests in state 94.
        case 22:
            if ((keyMask & 2) != 0) {
                applyChosenCell();
                return true;
            }
            if (keyMask != 0) {
                if (keyMask == 32 && --super.count < 0) {
                    super.count = 0;
                }
                if (keyMask == 64 && ++super.count > 6) {
                    super.count = 6;
                }
                if (keyMask == 16 && ++scroll > 7) {
                    scroll = 7;
                }
                if (keyMask == 8 && --scroll < 0) {
                    scroll = 0;
                }
                activeSprite.setX(boardLeft + scroll * 24);
                activeSprite.setY(boardTop + super.count * 24);
                int cell = (super.count << 3) + scroll;
                if (board[cell] == 0 && BoardScreen.occupancy[cell] == -1) {
                    activeSprite.setFrame(31);
                } else {
                    activeSprite.setFrame(32);
                }
            }
            break;
        // Option menu: up and down wrap through keyCodes, and fire runs the action code of the
        // selected entry.
        case 92:
            switch (keyMask) {
            case 32:
                if (--selectedIndex < 0) {
                    selectedIndex = keyCodes.length - 1;
                }
                break;
            case 64:
                if (++selectedIndex >= keyCodes.length) {
                    selectedIndex = 0;
                }
                break;
            case 2:
                switch (keyCodes[selectedIndex]) {
                case 96:
                    int cell = 0;
                    for (int row = 0; row < 7; row++) {
                        for (int col = 0; col < 8; col++) {
                            String label = new StringBuffer().append(board[cell] < 0 ? "" : " ").append(board[cell++]).append(", ").toString();
                        }
                    }
                    // moveLog[currentPlayer] is the input state of the seat to move, so this
                    // returns control to that seat.
                    state = moveLog[currentPlayer];
                    break;
                case 99:
                    state = (byte) super.savedState;
                    break;
                case 97:
                    super.active = !super.active;
                    break;
                case 94:
                    // Enters the editor at the cursor column, on the row of its next landing cell.
                    scroll = cursorCol;
                    super.count = columnHeights[scroll] - 1;
                    state = 94;
                    break;
                case 93:
                    switchSide();
                    break;
                case 91:
                    state = 127;
                    LevelScreen.playerName = GameScreen2.getCurrentName();
                    LevelScreen.canContinue = true;
                    sendMove();
                    break;
                case 95:
                    resetGame();
                    break;
                // Undo: spare steps back with a wrap from 0 to 2, that snapshot is copied into
                // board, and compactColumns rebuilds the heights from it.
                case 98:
                    if (--super.spare < 0) {
                        super.spare = 2;
                    }
                    for (int i = 0; i < board.length; i++) {
                        board[i] = cellData[super.spare][i];
                    }
                    compactColumns();
                    state = moveLog[currentPlayer];
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 94:
            // Editor: 256 makes floating tokens fall through finishRound, 128 settles the columns
            // and reopens the menu, and fire cycles the cell from empty to seat 0's token to seat
            // 1's token and back to empty. Keys are tested as bits, so one mask can move on both
            // axes.
            if ((keyMask & 256) != 0) {
                finishRound(false);
                break;
            }
            if ((keyMask & 128) != 0) {
                compactColumns();
                state = 92;
                selectedIndex = 0;
                break;
            }
            if ((keyMask & 2) != 0) {
                int cell = (super.count << 3) + scroll;
                if (board[cell] == playerTokens[0]) {
                    board[cell] = playerTokens[1];
                    break;
                }
                if (board[cell] == playerTokens[1]) {
                    board[cell] = 0;
                    break;
                }
                if (board[cell] == 0) {
                    board[cell] = playerTokens[0];
                }
                break;
            }
            if (keyMask != 0) {
                if ((keyMask & 32) != 0 && --super.count < 0) {
                    super.count = 0;
                }
                if ((keyMask & 64) != 0 && ++super.count > 6) {
                    super.count = 6;
                }
                if ((keyMask & 16) != 0 && ++scroll > 7) {
                    scroll = 7;
                }
                if ((keyMask & 8) != 0 && --scroll < 0) {
                    scroll = 0;
                }
            }
            break;
        case 101:
            if ((keyMask & 2) != 0) {
                setDeadFrames();
                state = 102;
            }
            break;
        default:
            return false;
        }
        return false;
    }
    
    /**
     * Touch input mirrors the key cases, and a second tap on the selected column or cell acts as
     * fire. Here left and top hold a y and an x limit: x runs from boardLeft - 12 across 191
     * pixels, and y from boardTop - 48 down 204 pixels, which covers the drop row and the grid.
     */
    public final boolean handlePointer(int screenX, int screenY) {
        if (super.handlePointer(screenX, screenY)) {
            return true;
        }
        int left = boardTop - 48;
        int top = boardLeft - 12;
        int right = left + 168 + 24 + 12;
        int bottom = top + 192 - 1;
        int buttonHeight = GameScreen.getImageHeight(19);
        int midX = width / 4;
        int btnY = height - buttonHeight;
        switch (state) {
        case 1:
        case 2:
        case 105:
            if (screenX > top && screenX < bottom && screenY > left && screenY < right) {
                // Example: with boardLeft 36, top is 24, and a tap at x = 80 gives (80 - 24) / 24
                // = column 2.
                int col = (screenX - top) / 24;
                if (cursorCol == col) {
                    handleKey(2);
                    break;
                }
                cursorCol = col;
                activeSprite.setX(boardLeft + cursorCol * 24);
                break;
            }
            break;
        case 17:
            // The button is the middle half of the width (width/4 to 3*width/4) inside a bottom
            // strip as tall as image 19.
            if (screenX > midX && screenX < midX * 3 && screenY > btnY && screenY < btnY + buttonHeight) {
                LevelScreen.canContinue = false;
                LevelScreen.playerName = null;
                sendMove();
            }
            break;
        case 22: {
            // Rows are counted from boardTop - 12, so the drop row above the grid is not a target
            // here.
            int gridTop = boardTop - 12;
            if (screenX > top && screenX < bottom && screenY > gridTop && screenY < right) {
                int row = (screenY - gridTop) / 24;
                int col = (screenX - top) / 24;
                if (scroll == col && super.count == row) {
                    handleKey(2);
                    break;
                }
                scroll = col;
                super.count = row;
                activeSprite.setX(boardLeft + scroll * 24);
                activeSprite.setY(boardTop + super.count * 24);
                int cell = (super.count << 3) + scroll;
                if (board[cell] == 0 && BoardScreen.occupancy[cell] == -1) {
                    activeSprite.setFrame(31);
                } else {
                    activeSprite.setFrame(32);
                }
                break;
            }
            break;
        }
        case 94: {
            int gridLeft = boardTop - 12;
            if (screenX > top && screenX < bottom && screenY > gridLeft && screenY < right) {
                int row = (screenY - gridLeft) / 24;
                int col = (screenX - top) / 24;
                if (scroll == col && super.count == row) {
                    handleKey(2);
                    break;
                }
                scroll = col;
                super.count = row;
                break;
            }
            break;
        }
        case 101:
            if (screenX > midX && screenX < midX * 3 && screenY > btnY && screenY < btnY + buttonHeight) {
                setDeadFrames();
                state = 102;
                break;
            }
            break;
        default:
            break;
        }
        return false;
    }
    
    /**
     * Runs one frame: it first applies a pending confirm-dialog choice, then advances the current
     * state, and ends by updating activeSprite unless a state returned early.
     */
    public final void onPause() {
        // Right choice: the cells of the last pieceOne and last pieceTwo drops are found from
        // their stored pixel positions using fixed offsets and cleared; a side that has not
        // dropped yet has no cell to clear. The restore flags make the next drops put those column
        // heights back, and BoardScreen.undosLeft is counted down.
        if (GameScreen.confirmDialogOpen
                && !BoardScreen.touched && BoardScreen.rightSelected) {
            int column1 = (dragX - 36) / 24;
            int row1 = (dragY - 66) / 24;
            int cell1 = (row1 - 1 << 3) + column1;
            if (moveCountA > 0) {
                board[cell1] = 0;
            }
            int column2 = (dragCol - 36) / 24;
            int row2 = (dragRow - 66) / 24;
            int cell2 = (row2 - 1 << 3) + column2;
            if (pathCount > 0) {
                board[cell2] = 0;
            }
            drawPieces();
            justCaptured = true;
            pendingRestore = pathCount > 0;
            recheckNeeded = true;
            BoardScreen.undosLeft--;
            GameScreen.confirmDialogOpen = false;
            BoardScreen.rightSelected = false;
        }
        if (GameScreen.confirmDialogOpen
                && !BoardScreen.touched && BoardScreen.leftSelected) {
            for (int i = 0; i < board.length; i++) {
                if (board[i] != 0) {
                    if (board[i] == -2) {
                        board[i] = 1;
                        drawPieces();
                    } else if (board[i] == 1) {
                        board[i] = -2;
                        drawPieces();
                    }
                }
            }
            BoardScreen.swapsLeft--;
            recheckNeeded = true;
            GameScreen.confirmDialogOpen = false;
            BoardScreen.leftSelected = false;
        }
        switch (state) {
        case 1:
        case 2:
            if (stepPending) {
                stepPending = false;
                // If the step opens a dialog, advanceStep is left for after the dialog; otherwise the
                // step is run and finished at once.
                if (!openDialog()) {
                    runStep();
                    advanceStep();
                    break;
                }
                runStep();
            }
            break;
        case 3: {
            if (stepPending) {
                stepPending = false;
                if (!openDialog()) {
                    runStep();
                    advanceStep();
                } else {
                    runStep();
                }
            }
            // AI move (state 3, the state of a kind-3 seat, whose token is 1). A scripted target
            // column goes first, then a loaded path, and only then the scoring search; each ends
            // by starting the drop in state 10.
            if (stepIndex >= 0) {
                cursorCol = scriptTargets[stepIndex][1];
                activeSprite.setX(boardLeft + cursorCol * 24);
                activeSprite.setY(boardTop - 24);
                activeSprite.setPlaying(true);
                activeSprite.setFrame(22);
                animTick = 1;
                state = 10;
                break;
            }
            if (pendingIndex >= 0) {
                cursorCol = pathData[pendingIndex];
                if (++pendingIndex > pathData.length - 1) {
                    pendingIndex = -1;
                }
                activeSprite.setX(boardLeft + cursorCol * 24);
                activeSprite.setY(boardTop - 24);
                activeSprite.setPlaying(true);
                activeSprite.setFrame(22);
                animTick = 1;
                state = 10;
                break;
            }
            // Columns tied at the best score collect here, and a random tie is picked later.
            int[] bestColumns = new int[scores.length];
            int bestScore = Integer.MIN_VALUE;
            int numberOfBestColumns = 0;
            for (int i = 0; i < tempScores.length; i++) {
                tempScores[i] = 0;
            }
            // mark the next landing cell of each column and the cell above it
            for (int col = 0; col < 8; col++) {
                int bottomCell;
                // Example: column 2 with height 5 lands on row 4, so cell 34 gets 3 and cell 26
                // gets -1. For a full column the index is negative and the > 0 tests skip it.
                if ((bottomCell = (columnHeights[col] - 1 << 3) + col) > 0) {
                    tempScores[bottomCell] = 3;
                }
                bottomCell -= 8;
                if (bottomCell > 0) {
                    tempScores[bottomCell] = -1;
                }
            }
            // Score of a column = its ring weight plus the weighted score of every four-cell
            // window through its landing cell, divided by aiLevel. Example: at aiLevel 4, column 3
            // has weight 2, and windows worth 40 give (2 + 40) / 4 = 10. A full column gets
            // Integer.MIN_VALUE from the windows, and adding the weight keeps it very low.
            for (int col = 0; col < 8; col++) {
                int baseScore = 0;
                switch (aiLevel) {
                case 1:
                    baseScore = ringWeightA[col];
                    break;
                case 6:
                    baseScore = ringWeightC[col];
                    break;
                case 4:
                    baseScore = ringWeightB[col];
                    break;
                default:
                    break;
                }
                int bestRowScore = baseScore;
                int scoringRow = columnHeights[col] - 1;
                int scoringColumn = col;
                int rowLinesScore;
                if (scoringRow < 0) {
                    rowLinesScore = Integer.MIN_VALUE;
                } else {
                    // firstCol..lastCol - 1 are the columns within 3 of the landing column.
                    // firstDrop is the row where the down-right diagonal through the landing cell
                    // meets firstCol, and lastRise is where the up-right diagonal meets it.
                    // Example: row 6, column 0 gives one horizontal window; its down-right
                    // diagonal starts at row 6 and runs off the board, and its up-right diagonal
                    // covers (6,0),(5,1),(4,2),(3,3).
                    int firstCol = scoringColumn - 3 > 0 ? scoringColumn - 3 : 0;
                    int lastCol = scoringColumn + 4 < 8 ? scoringColumn + 4 : 8;
                    int firstDrop = scoringRow - 3 + (3 - (scoringColumn - firstCol));
                    int lastRise = scoringRow + 3 - (3 - (scoringColumn - firstCol));
                    int totalScore = 0;
                    int rowBaseCell = scoringRow << 3;
                    // Each step slides all three windows one column right: the row window, the
                    // down-right diagonal (firstDrop moves down), and the up-right diagonal
                    // (lastRise moves up); a diagonal is counted only when all four of its rows
                    // lie on the board.
                    for (; (firstCol + 3) < lastCol; firstCol++) {
                        totalScore += scoreWindowWeighted(rowBaseCell + firstCol, rowBaseCell + firstCol + 1, rowBaseCell + firstCol + 2, rowBaseCell + firstCol + 3, 1);
                        if (firstDrop >= 0 && (firstDrop + 3) < 7) {
                            totalScore += scoreWindowWeighted((firstDrop << 3) + firstCol, (firstDrop + 1 << 3) + (firstCol + 1),
                                    (firstDrop + 2 << 3) + (firstCol + 2), (firstDrop + 3 << 3) + (firstCol + 3), 1);
                        }
                        firstDrop++;
                        if ((lastRise - 3) >= 0 && lastRise < 7) {
                            totalScore += scoreWindowWeighted((lastRise << 3) + firstCol, (lastRise - 1 << 3) + (firstCol + 1),
                                    (lastRise - 2 << 3) + (firstCol + 2), (lastRise - 3 << 3) + (firstCol + 3), 1);
                        }
                        lastRise--;
                    }
                    // Vertical windows take start rows from max(row - 3, 0) while start + 3 is at
                    // most 6. Example: row 3 gives four windows starting at rows 0 to 3, and row 6
                    // gives one, rows 3 to 6.
                    int topVisited = (scoringRow + 4) < 7 ? scoringRow + 4 : 7;
                    int firstRow = (scoringRow - 3) > 0 ? scoringRow - 3 : 0;
                    for (; (firstRow + 3) < topVisited; firstRow++) {
                        totalScore += scoreWindowWeighted((firstRow << 3) + scoringColumn, (firstRow + 1 << 3) + scoringColumn,
                                (firstRow + 2 << 3) + scoringColumn, (firstRow + 3 << 3) + scoringColumn, 1);
                    }
                    rowLinesScore = totalScore;
                }
                int rowWeightedScore = rowLinesScore;
                int rowIncludingWeight = bestRowScore + rowWeightedScore;
                // Integer division, so at aiLevel 6 any total below 6 becomes 0.
                int columnTotal = rowIncludingWeight / aiLevel;
                scores[col] = columnTotal;
                int score;
                // A higher score restarts the tie list, and an equal score appends to it.
                if ((score = columnTotal) > bestScore) {
                    bestScore = score;
                    numberOfBestColumns = 1;
                    for (int i = 0; i < bestColumns.length; i++) {
                        bestColumns[i] = -1;
                    }
                    bestColumns[0] = col;
                } else if (score == bestScore) {
                    bestColumns[numberOfBestColumns++] = col;
                }
            }
            int maxIndex = bestColumns[0];
            // Layout rule: if the chosen landing cell holds a type-3 piece and the score is below
            // aiThreshold, that column is set to -1, and the highest remaining score, which must
            // exceed -1, takes over.
            if (layout != null) {
                int topIndex;
                if ((topIndex = (columnHeights[maxIndex] - 1 << 3) + maxIndex) >= 0
                        && BoardScreen.occupancy[topIndex] != -1) {
                    byte pieceIndex = BoardScreen.occupancy[topIndex];
                    if (boardPieces[pieceIndex].kind == 3
                            && scores[maxIndex] < aiThreshold) {
                        scores[maxIndex] = -1;
                        int bestPick = -1;
                        for (int column = 0; column < 8; column++) {
                            if (scores[column] > bestPick) {
                                bestPick = scores[column];
                                maxIndex = column;
                            }
                        }
                    }
                }
                for (int column = 0; column < 8; column++) {
                    int topCell;
                    if ((topCell = (columnHeights[column] - 1 << 3) + column) < 0
                            || BoardScreen.occupancy[topCell] == -1) {
                        continue;
                    }
                    byte topPiece = BoardScreen.occupancy[topCell];
                    if (boardPieces[topPiece].kind == 3) {
                        scores[column] = scores[column] > 0 ? 0 : scores[column];
                    }
                }
            }
            // Ties are broken at random. A single best column below a quarter of aiThreshold may
            // give way to a backup: at aiLevel 6 unless randomInt returns 2, at aiLevel 4 only
            // when it returns 0.
            if (numberOfBestColumns > 1) {
                maxIndex = bestColumns[ImageDrawer.randomInt(0, numberOfBestColumns - 1)];
            } else {
                int randomChance;
                if (scores[maxIndex] < (aiThreshold >> 2)
                        && (((randomChance = ImageDrawer.randomInt(0, 2)) != 2 && aiLevel == 6)
                                || (randomChance == 0 && aiLevel == 4))) {
                    // The backup is the highest score strictly between 0 and the best; if none
                    // exists, column 4 is tested. It is taken when it is at least half the best
                    // score.
                    int lowerScore = 0;
                    int betterBackup = 4;
                    int maxScore = scores[maxIndex];
                    for (int column = 0; column < scores.length; column++) {
                        int backupScore;
                        if ((backupScore = scores[column]) < maxScore && backupScore > lowerScore) {
                            betterBackup = column;
                            lowerScore = backupScore;
                        }
                    }
                    if (scores[betterBackup] >= (scores[maxIndex] >> 1)) {
                        maxIndex = betterBackup;
                    }
                }
            }
            // Look-ahead for weak picks: scoreColumn scores the cell above the landing cell, the
            // one the opponent could take next. A total of 99 or more (a window with three -2
            // tokens) rules the column out at -99. A total of 49 or more does the same at -2,
            // except at aiLevel 6. pickAiColumn then repicks if some column still scores high
            // enough.
            if (scores[maxIndex] < (aiThreshold >> 1)) {
                int checkScore = scoreColumn(maxIndex, columnHeights[maxIndex] - 2);
                int anyZeros = 0;
                if (checkScore >= 99) {
                    scores[maxIndex] = -99;
                    for (int column = 0; column < 8; column++) {
                        anyZeros |= (scores[column] >= -2 ? 1 : 0);
                    }
                    if (anyZeros != 0) {
                        maxIndex = pickAiColumn();
                    }
                } else if (aiLevel != 6 && checkScore >= 49) {
                    scores[maxIndex] = -2;
                    for (int column = 0; column < 8; column++) {
                        anyZeros |= (scores[column] > -2 ? 1 : 0);
                    }
                    if (anyZeros != 0) {
                        maxIndex = pickAiColumn();
                    }
                }
                // A total below -24 means a window with three 1 tokens and one empty cell would be
                // exposed, so the column drops to -1. The lower bound keeps out the
                // Integer.MIN_VALUE that scoreColumn returns for a full column.
                if (checkScore < -24 && checkScore > -(1 << 27)) {
                    scores[maxIndex] = -1;
                    for (int column = 0; column < 8; column++) {
                        anyZeros |= (scores[column] >= 0 ? 1 : 0);
                    }
                    if (anyZeros != 0) {
                        maxIndex = pickAiColumn();
                    }
                }
            }
            // The chosen column starts the same drop a human fire does, in state 10.
            cursorCol = maxIndex;
            activeSprite.setX(boardLeft + (cursorCol * 24));
            activeSprite.setY(boardTop - 24);
            activeSprite.setPlaying(true);
            activeSprite.setFrame(22);
            animTick = 1;
            state = 10;
            break;
        }
        case 6:
        case 7:
            // States 6 and 7 wait two ticks, then put the piece back on idle frame 19 and hand
            // control to the mover's input state.
            if ((animTick++) > 1) {
                activeSprite.setX(boardLeft + (cursorCol * 24));
                activeSprite.setFrame(19);
                state = moveLog[currentPlayer];
            }
            break;
        case 8:
        case 10: {
            int bottomRow;
            try {
                // A pieceTwo drop logs its column and pre-drop height at pathCount on every frame
                // until it lands; the catch ignores any exception from the write.
                if (activeSprite == pieceTwo) {
                    moveRows[pathCount] = cursorCol;
                    moveValue[pathCount] = columnHeights[cursorCol];
                }
            } catch (Exception e) {
            }
            // A restore armed by the dialog: if the last logged pieceTwo drop was in the same
            // column as the last pieceOne drop and was no higher, the pieceOne height wins;
            // otherwise the pieceTwo height is used.
            if (pendingRestore && pathCount > 0) {
                if (moveRows[pathCount - 1] == moveCols[moveCountA - 1]
                        && moveValue[pathCount - 1] <= moveOld[moveCountA - 1]) {
                    columnHeights[moveRows[pathCount - 1]] = moveOld[moveCountA - 1];
                } else {
                    columnHeights[moveRows[pathCount - 1]] = moveValue[pathCount - 1];
                }
                pendingRestore = false;
            }
            // The piece moves down one cell every third tick and stops once its y passes the row
            // above the landing row. Example: height 7 gives bottomRow 5, so the piece falls from
            // boardTop - 24 until y = boardTop + 144, which is row 6.
            bottomRow = columnHeights[cursorCol] - 2;
            if (++animTick > 2) {
                animTick = 1;
                activeSprite.moveBy(0, 24);
                if (activeSprite.getY() > boardTop + bottomRow * 24) {
                    state = 19;
                    activeSprite.setFrame(25);
                    // Drops after a dialog restore are not logged, so the logged cells still point
                    // at the tokens the dialog could clear.
                    if (!pendingRestore && !justCaptured) {
                        if (activeSprite == pieceOne) {
                            moveCountA++;
                            dragY = activeSprite.getY();
                            dragX = activeSprite.getX();
                        } else {
                            pathCount++;
                            dragRow = activeSprite.getY();
                            dragCol = activeSprite.getX();
                        }
                    }
                    if (!isOccupied((bottomRow + 1 << 3) + cursorCol)) {
                    }
                }
            }
            break;
        }
        case 19: {
            // After six ticks the token is written at the landing row. Without a layout, the same
            // window walk as the AI is done with highlightFour, and phase becomes the mover's
            // token when any four matches.
            int row = columnHeights[cursorCol] - 1;
            if (++animTick > 6) {
                activeSprite.setY(boardTop + (row * 24));
                board[(row << 3) + cursorCol] = playerTokens[currentPlayer];
                if (layout == null) {
                    int col = cursorCol;
                    int piece = playerTokens[currentPlayer];
                    int scoringRow = row;
                    int scoringColumn = col;
                    recheckNeeded = false;
                    int firstCol = scoringColumn - 3 > 0 ? scoringColumn - 3 : 0;
                    int lastCol = scoringColumn + 4 < 8 ? scoringColumn + 4 : 8;
                    int firstDrop = scoringRow - 3 + (3 - (scoringColumn - firstCol));
                    int lastRise = scoringRow + 3 - (3 - (scoringColumn - firstCol));
                    int winner = 0;
                    int rowBaseCell = scoringRow << 3;
                    for (; (firstCol + 3) < lastCol; firstCol++) {
                        winner |= highlightFour(rowBaseCell + firstCol, rowBaseCell + firstCol + 1, rowBaseCell + firstCol + 2, rowBaseCell + firstCol + 3, piece);
                        if (firstDrop >= 0 && (firstDrop + 3) < 7) {
                            winner |= highlightFour((firstDrop << 3) + firstCol, (firstDrop + 1 << 3) + (firstCol + 1),
                                    (firstDrop + 2 << 3) + (firstCol + 2), (firstDrop + 3 << 3) + (firstCol + 3), piece);
                        }
                        firstDrop++;
                        if ((lastRise - 3) >= 0 && lastRise < 7) {
                            winner |= highlightFour((lastRise << 3) + firstCol, (lastRise - 1 << 3) + (firstCol + 1),
                                    (lastRise - 2 << 3) + (firstCol + 2), (lastRise - 3 << 3) + (firstCol + 3), piece);
                        }
                        lastRise--;
                    }
                    int topVisited = (scoringRow + 4) < 7 ? scoringRow + 4 : 7;
                    int firstRow = (scoringRow - 3) > 0 ? scoringRow - 3 : 0;
                    for (; (firstRow + 3) < topVisited; firstRow++) {
                        winner |= highlightFour((firstRow + 3 << 3) + scoringColumn, (firstRow + 2 << 3) + scoringColumn,
                                (firstRow + 1 << 3) + scoringColumn, (firstRow << 3) + scoringColumn, piece);
                    }
                    // highlightFour returns either 0 or the mover's token, so OR-ing the results
                    // yields the token when at least one window matched.
                    phase = (byte) (winner == piece && !recheckNeeded ? piece : 0);
                }
                columnHeights[cursorCol]--;
                // Move limits: a negative turnsLeftOne means no limit. Otherwise seat 0 spends turnsLeftTwo
                // and seat 1 spends turnsLeftOne, and switchSide ends the game when either reaches 0.
                if (turnsLeftOne >= 0) {
                    if (currentPlayer == 0) {
                        turnsLeftTwo--;
                    } else {
                        turnsLeftOne--;
                    }
                }
                if (layout != null) {
                    int cell = (row << 3) + cursorCol;
                    byte pieceIndex;
                    // Layout mode: a landing cell with no piece goes straight to advanceTurn,
                    // which looks for completed lines. A piece is taken off the map and played to
                    // its end, and its type decides what follows.
                    if ((pieceIndex = BoardScreen.occupancy[cell]) == -1) {
                        advanceTurn();
                        break;
                    }
                    BoardScreen.occupancy[cell] = -1;
                    boardPieces[pieceIndex].setFrame(boardPieces[pieceIndex].getFrame() + 1);
                    activeSprite.setPlaying(false);
                    switch (boardPieces[pieceIndex].kind) {
                    case 5:
                        // Type 5: the seat is flipped here so that advanceTurn's switchSide flips
                        // it back, giving the same seat another move. The counter bump returns the
                        // move spent above.
                        currentPlayer = (byte) (1 - currentPlayer);
                        if (turnsLeftOne >= 0) {
                            if (currentPlayer == 0) {
                                turnsLeftOne++;
                            } else {
                                turnsLeftTwo++;
                            }
                        }
                        animTick = -10;
                        state = 20;
                        break;
                    case 3:
                        // Type 3: the new token is removed and its column regains the cell; states
                        // 26 and 27 play the effect before the turn passes.
                        board[cell] = 0;
                        int dropRow = cell / 8;
                        int dropColumn = (cell - (dropRow << 3));
                        activeSprite.setX(boardLeft + (dropColumn * 24));
                        activeSprite.setY(boardTop + (dropRow * 24));
                        columnHeights[dropColumn]++;
                        animTick = -10;
                        state = 26;
                        break;
                    case 1:
                        // Types 1 and 2: the mover's stats entries grow (stats 0/1 for seat 0, 2/3
                        // for seat 1), and LevelScreen.scores[1] or [2] grows when the mover is
                        // the kind-1 seat.
                        if (moveLog[currentPlayer] == 1) {
                            LevelScreen.scores[1]++;
                        }
                        if (currentPlayer == 0) {
                            stats[0]++;
                        } else {
                            stats[2]++;
                        }
                        animTick = -10;
                        state = 20;
                        break;
                    case 2:
                        if (moveLog[currentPlayer] == 1) {
                            LevelScreen.scores[2]++;
                        }
                        if (currentPlayer == 0) {
                            stats[1]++;
                        } else {
                            stats[3]++;
                        }
                        animTick = -10;
                        state = 20;
                        break;
                    case 4:
                        // The used piece leaves the board, as in OthelloScreen, so applyChosenCell
                        // finds it hidden for reuse.
                        boardPieces[pieceIndex].setPlaying(false);
                        // hitRow and hitCol locate the hit cell. Type 4 lets
                        // the mover choose a cell next: a kind-3 seat chooses here, and any other
                        // seat gets the cursor in state 22.
                        int hitRow = (cell / 8);
                        int hitCol = (cell - (hitRow << 3));
                        if (moveLog[currentPlayer] == 3) {
                            scroll = hitCol;
                            count = hitRow;
                            int bestPlay = playerTokens[currentPlayer];
                            int blocker = playerTokens[1 - currentPlayer];
                            int mostOpen = -1;
                            int playToColumn = -1;
                            boolean anyOurToken = false;
                            // Each column is rated by own tokens per opposing token times 1000,
                            // and 0 when it has no opposing token. Example: two own and one
                            // opposing gives 2000. The first column always beats the starting -1.
                            for (int column2 = 0; column2 < 8; column2++) {
                                int ourOpen = 0;
                                int hisOpen = 0;
                                for (int row3 = 0; row3 < 7; row3++) {
                                    int trickCell = (row3 << 3) + column2;
                                    if (board[trickCell] == bestPlay) {
                                        ourOpen++;
                                    } else if (board[trickCell] == blocker) {
                                        hisOpen++;
                                    }
                                }
                                anyOurToken |= ourOpen > 0;
                                int rating;
                                if ((rating = hisOpen > 0 ? ourOpen * 1000 / hisOpen : 0) > mostOpen) {
                                    mostOpen = rating;
                                    playToColumn = column2;
                                }
                            }
                            int enemyInColumn = 0;
                            for (int row3 = 0; row3 < 7; row3++) {
                                enemyInColumn += board[(row3 << 3) + playToColumn] == blocker ? 1 : 0;
                            }
                            int finalCell;
                            // With no own token anywhere, or no opposing token in the best column,
                            // the target is a layout piece ranked by type: 3 first, then 5, 4, 1
                            // and 2. If none is found, the last opposing token on the board is
                            // used.
                            if (!(anyOurToken) || enemyInColumn == 0) {
                                int bestPlay1 = 0;
                                finalCell = 0;
                                for (int cell1 = 0; cell1 < BoardScreen.occupancy.length; cell1++) {
                                    if (BoardScreen.occupancy[cell1] >= 0) {
                                        byte breakIndex = BoardScreen.occupancy[cell1];
                                        if (boardPieces[breakIndex].kind == 3) {
                                            finalCell = cell1;
                                            bestPlay1 = 9;
                                        } else if (boardPieces[breakIndex].kind == 5 && bestPlay1 < 9) {
                                            finalCell = cell1;
                                            bestPlay1 = 8;
                                        } else if (boardPieces[breakIndex].kind == 4 && bestPlay1 < 8) {
                                            finalCell = cell1;
                                            bestPlay1 = 7;
                                        } else if (boardPieces[breakIndex].kind == 1 && bestPlay1 < 7) {
                                            finalCell = cell1;
                                            bestPlay1 = 6;
                                        } else if (boardPieces[breakIndex].kind == 2 && bestPlay1 < 6) {
                                            finalCell = cell1;
                                            bestPlay1 = 5;
                                        }
                                    }
                                }
                                if (finalCell == 0 && bestPlay1 == 0) {
                                    for (int cell1 = 0; cell1 < board.length; cell1++) {
                                        if (board[cell1] == blocker) {
                                            finalCell = cell1;
                                        }
                                    }
                                }
                            } else {
                                // Otherwise the target is the lowest opposing token in that
                                // column, scanning up from row 6. The loop ends because that
                                // column holds at least one such token.
                                int row4 = 6;
                                do {
                                    finalCell = (row4-- << 3) + playToColumn;
                                } while (board[finalCell] != blocker);
                            }
                            // The cursor starts on the hit cell while count and scroll hold the
                            // target. State 66 then walks it over before applyChosenCell applies the
                            // choice.
                            int target = finalCell;
                            activeSprite.setX(boardLeft + scroll * 24);
                            activeSprite.setY(boardTop + count * 24);
                            count = target / 8;
                            scroll = target - (count << 3);
                            activeSprite.setFrame(32);
                            activeSprite.advance();
                            activeSprite.setPlaying(true);
                            state = 66;
                            animTick = 0;
                            break;
                        }
                        if (board[cell] == 0) {
                            activeSprite.setFrame(31);
                        } else {
                            activeSprite.setFrame(32);
                        }
                        scroll = hitCol;
                        count = hitRow;
                        activeSprite.setPlaying(true);
                        activeSprite.setX(boardLeft + (hitCol * 24));
                        activeSprite.setY(boardTop + (hitRow * 24));
                        animTick = -10;
                        state = 21;
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // Without a layout the turn passes directly; a four found above was stored in
                // phase, which switchSide acts on.
                switchSide();
                if (activeSprite != pieceOne) {
                }
            }
            break;
        }
        case 20:
        case 23:
        case 27:
            // These states wait until animTick counts up to 0, then let advanceTurn look for lines
            // and pass the turn.
            if (++animTick >= 0) {
                advanceTurn();
            }
            break;
        case 21:
            // After the pause, state 22 hands the chosen cell to the player, and a script step
            // waiting at this point is run.
            if (++animTick >= 0) {
                state = 22;
                nextStep();
                if (stepPending) {
                    stepPending = false;
                    if (stepIndex >= 0) {
                        if (!openDialog()) {
                            runStep();
                            advanceStep();
                            break;
                        }
                        runStep();
                    }
                }
            }
            break;
        case 24:
            // Gravity step every third tick: falling tokens in pendingFlips are scanned from row 5
            // up. A token settles one row lower when it reaches row 5 or when the cell two rows
            // down is filled; otherwise it moves down one row in pendingFlips. Scanning bottom-up
            // lets a whole stack settle in one pass, because lower tokens land before the ones
            // above are tested.
            if (++animTick > 2) {
                int moveDown = 0;
                for (int i = 0; i < 8; i++) {
                    for (int row = 5; row >= 0; row--) {
                        int cell = (row << 3) + i;
                        if (pendingFlips[cell] != 0) {
                            if (cell + 16 > 55) {
                                board[cell + 8] = pendingFlips[cell];
                                pendingFlips[cell] = 0;
                            } else if (board[cell + 16] != 0) {
                                board[cell + 8] = pendingFlips[cell];
                                pendingFlips[cell] = 0;
                            } else {
                                pendingFlips[cell + 8] = pendingFlips[cell];
                                pendingFlips[cell] = 0;
                                moveDown |= 1;
                            }
                        }
                    }
                }
                // When nothing moved, heights are rebuilt and the scratch arrays cleared. The fall
                // may have made lines, so the mover is checked first and then the opponent; a
                // found line is removed and flashed, otherwise the turn passes.
                if (moveDown == 0) {
                    pieceOne.setFrame(0);
                    pieceTwo.setFrame(0);
                    pieceOne.advance();
                    pieceTwo.advance();
                    compactColumns();
                    for (int i = 0; i < pendingFlips.length; i++) {
                        pendingFlips[i] = 0;
                        flipMask[i] = 0;
                    }
                    if (checkWin(playerTokens[currentPlayer])) {
                        for (int i = 0; i < pendingFlips.length; i++) {
                            if (pendingFlips[i] != 0) {
                                board[i] = 0;
                            }
                        }
                        enterEndPhase();
                        return;
                    } else {
                        if (checkWin(playerTokens[1 - currentPlayer])) {
                            for (int i = 0; i < pendingFlips.length; i++) {
                                if (pendingFlips[i] != 0) {
                                    board[i] = 0;
                                }
                            }
                            enterEndPhase();
                            return;
                        } else {
                            switchSide();
                            return;
                        }
                    }
                }
                animTick = 1;
            }
            pieceOne.advance();
            pieceTwo.advance();
            return;
        case 25:
            // After the flash, removed cells (-13/-14) are dropped from the scratch array, and the
            // floating tokens leave the board so that only pendingFlips holds them while state 24
            // lets them fall.
            if (++animTick >= 0) {
                for (int i = 0; i < pendingFlips.length; i++) {
                    if (pendingFlips[i] == -13 || pendingFlips[i] == -14) {
                        pendingFlips[i] = 0;
                    } else if (pendingFlips[i] != 0) {
                        board[i] = 0;
                    }
                }
                pieceOne.setFrame(22);
                pieceTwo.setFrame(22);
                animTick = 1;
                state = 24;
            }
            pieceOne.advance();
            pieceTwo.advance();
            return;
        case 26:
            // Type-3 effect: a second pause of 9 ticks on frame 36, then state 27 passes the turn.
            if (++animTick >= 0) {
                state = 27;
                activeSprite.setPlaying(true);
                activeSprite.setFrame(36);
                animTick = -9;
            }
            break;
        case 28:
            // Each 6 ticks flipBit moves to the previous line's bit. Example: two lines leave
            // flipBit 4, enterEndPhase makes it 2, then 1, then 0, and finishRound(false) makes
            // everything above the gaps fall.
            if (++animTick > 6) {
                flipBit >>= 1;
                if (flipBit <= 0) {
                    finishRound(false);
                } else {
                    animTick = 1;
                    pieceOne.setFrame(37);
                    pieceTwo.setFrame(37);
                }
            }
            pieceOne.advance();
            pieceTwo.advance();
            return;
        case 66:
            if (++animTick > 2) {
                // Every third tick the cursor steps toward the target cell (scroll, count); on
                // arrival the choice is applied.
                if (BoardScreen.moveTowards(activeSprite, boardLeft, boardTop, 24, 24, scroll, super.count)) {
                    applyChosenCell();
                } else {
                    animTick = 0;
                }
            }
            break;
        case 102:
            // The first frame starts the intro transition from history, and after 12 more ticks
            // the seat to move gets control.
            if (animTick == 0) {
                if (history != null) {
                    beginTransition(history[0], history[1], 10, pageCount, width - 20, 168);
                }
                animTick++;
                break;
            }
            if (++animTick > 12) {
                state = moveLog[currentPlayer];
            }
            break;
        case 107:
        case 127:
            if (sprites[0] != null && layout == null) {
                for (int i = 0; i < 4; i++) {
                    sprites[i].advance();
                }
            }
            break;
        case 126:
            if (sprites[0] != null && layout == null) {
                for (int i = 0; i < 4; i++) {
                    sprites[i].advance();
                }
            }
            // The winning four keeps animating for 18 ticks before the result is sent.
            if (++animTick > 18) {
                state = 127;
                sendMove();
            }
            break;
        default:
            break;
        }
        activeSprite.advance();
    }
    
    /**
     * Applies the cell chosen after a type-4 hit (row count, column scroll). A scripted step
     * accepts only the cell one row above its target. A layout piece on the cell is removed, a
     * token on the cell is removed and everything above falls, and an empty cell gets a new piece.
     */
    private void applyChosenCell() {
        int cell = (super.count << 3) + scroll;
        if (stepIndex >= 0 && cell != scriptTargets[stepIndex][1] - 8) {
            return;
        }
        if (BoardScreen.occupancy[cell] != -1) {
            byte pieceIndex = BoardScreen.occupancy[cell];
            BoardScreen.occupancy[cell] = -1;
            boardPieces[pieceIndex].setPlaying(false);
            activeSprite.setPlaying(true);
            activeSprite.setFrame(36);
            animTick = -9;
            state = 23;
            return;
        }
        if (board[cell] != 0) {
            for (int i = 0; i < pendingFlips.length; i++) {
                pendingFlips[i] = 0;
            }
            // Only the chosen cell is marked, as -13 or -14 by owner, so state 25 flashes it, and
            // finishRound(true) then collects every token above any gap.
            pendingFlips[cell] = board[cell] == playerTokens[0] ? -13 : -14;
            board[cell] = 0;
            finishRound(true);
            return;
        }
        // first inactive piece of type 4
        int idx = 0;
        // The new piece reuses the first idle type-4 entry of boardPieces and is retyped to 3, so
        // a later drop onto this cell triggers the type-3 removal.
        while (boardPieces[idx].isActive() || boardPieces[idx].kind != 4) {
            idx++;
        }
        Sprite piece = boardPieces[idx];
        int row = cell / 8;
        int col = (cell - (row << 3));
        piece.setPlaying(true);
        piece.setFrame(2);
        piece.setPosition(boardLeft + col * 24, boardTop + row * 24);
        piece.kind = 3;
        BoardScreen.occupancy[cell] = (byte) idx;
        advanceTurn();
    }
    
    /**
     * Starts the line flash of state 28. The first shift turns flipBit from the next free bit into
     * the bit of the last line found, and the seat sprites are reset to the origin because paint
     * draws them at cell positions.
     */
    private void enterEndPhase() {
        state = 28;
        animTick = 1;
        flipBit >>= 1;
        pieceOne.setFrame(37);
        pieceTwo.setFrame(37);
        pieceOne.setPosition(0, 0);
        pieceTwo.setPosition(0, 0);
        pieceOne.setPlaying(true);
        pieceTwo.setPlaying(true);
    }
    
    /**
     * Queues every token that sits above an empty cell of its column: each column is scanned
     * upward from row 6, and once a gap is seen, each cell's value is OR-ed into pendingFlips.
     * State 25 then takes those tokens off the board and state 24 lets them fall. The argument
     * only picks frame 36 or frame 14 for the flash.
     */
    private void finishRound(boolean playerOne) {
        int idx = 0;
        for (; idx < 8; idx++) {
            boolean empty = false;
            for (int row = 6; row >= 0; row--) {
                int col = (row << 3) + idx;
                if (!(empty |= board[col] == 0)) {
                    continue;
                }
                pendingFlips[col] |= board[col];
            }
        }
        if (playerOne) {
            pieceOne.setFrame(36);
            pieceTwo.setFrame(36);
        } else {
            pieceOne.setFrame(14);
            pieceTwo.setFrame(14);
        }
        pieceOne.setPlaying(true);
        pieceTwo.setPlaying(true);
        pieceOne.setPosition(0, 0);
        pieceTwo.setPosition(0, 0);
        animTick = -10;
        state = 25;
    }
    
    private void advanceTurn() {
        int player = playerTokens[currentPlayer];
        int idx = 0;
        // pendingFlips is cleared so that checkWin marks only lines present now. A completed line
        // is removed and flashed; without one the turn passes.
        for (; idx < pendingFlips.length; idx++) {
            pendingFlips[idx] = 0;
            flipMask[0] = 0;
        }
        if (checkWin(player)) {
            idx = 0;
            for (; idx < pendingFlips.length; idx++) {
                if (pendingFlips[idx] != 0) {
                    board[idx] = 0;
                }
            }
            enterEndPhase();
            return;
        }
        switchSide();
    }
    
    /**
     * Runs the base step end, then step type 107 ends the script and stops the piece. A false from
     * the base class is passed on unchanged.
     */
    public final boolean advanceStep() {
        if (!super.advanceStep()) {
            return false;
        }
        byte type;
        switch (type = script[stepIndex][2]) {
        case 107:
            stepIndex = -1;
            state = 107;
            activeSprite.setPlaying(false);
            break;
        default:
            break;
        }
        return true;
    }
    
    /**
     * Applies one script step after the base class: 104 and 106 hide the piece, 105 and 108 show
     * the marker and put the piece over scriptTargets[stepIndex][0], 107 ends, 109 loads a board
     * from the step data, and 111 puts the cell cursor one row above its target.
     */
    public final void runStep() {
        super.runStep();
        byte type;
        switch (type = script[stepIndex][2]) {
        case 104:
            activeSprite.setPlaying(false);
            return;
        case 105:
        case 108:
            startPiece.setPlaying(true);
            startPiece.setFrame(35);
            startPiece.advance();
            startPiece.setPosition(0, 0);
            activeSprite.setPlaying(true);
            cursorCol = scriptTargets[stepIndex][0];
            activeSprite.setX(boardLeft + cursorCol * 24);
            activeSprite.setY(boardTop - 24);
            activeSprite.setFrame(19);
            activeSprite.advance();
            return;
        case 106:
            activeSprite.setPlaying(false);
            return;
        case 107:
            activeSprite.setPlaying(false);
            state = 107;
            break;
        case 109:
            activeSprite.setPlaying(false);
            // A shorter target list fills only the leading cells, and the rest of the board keeps
            // its tokens; compactColumns then settles them and rebuilds the heights.
            for (int i = 0; i < board.length; i++) {
                if (i < scriptTargets[stepIndex].length) {
                    board[i] = scriptTargets[stepIndex][i];
                }
            }
            compactColumns();
            return;
        case 111: {
            startPiece.setPlaying(true);
            int cell = scriptTargets[stepIndex][0] - 8;
            int row = cell / 8;
            int col = (cell - (row << 3));
            activeSprite.setX(boardLeft + col * 24);
            activeSprite.setY(boardTop + row * 24);
            scroll = col;
            super.count = row;
            return;
        }
        default:
            break;
        }
    }
    
    /**
     * Passes the turn and decides whether the game ends. In layout mode it credits pending lines,
     * recomputes both totals and names a winner once a seat has 10 lines. Then it checks the
     * target score, the move limits and a full board, and otherwise sets the next seat's piece and
     * runs any script step.
     */
    private void switchSide() {
        if (layout != null) {
            scoreA += pendingA;
            scoreB += pendingB;
            pendingA = 0;
            pendingB = 0;
            int lineValue = GameScreen2.levelData[1][0];
            int lead;
            // Total = lines ahead of the opponent plus bonus lines, times weights[1][0], plus
            // piece counts times their weights. Example: 5 lines to 3 with 1 bonus and a weight of
            // 10 gives (2 + 1) * 10 = 30 before piece points. A seat that is behind gets nothing
            // for the line difference.
            moveCount = ((lead = scoreA - scoreB) > 0 ? lead : 0) * lineValue + bonusA * lineValue
                    + stats[0] * GameScreen2.levelData[1][1] + stats[1] * GameScreen2.levelData[1][2];
            int trail;
            score = ((trail = scoreB - scoreA) > 0 ? trail : 0) * lineValue + bonusB * lineValue
                    + stats[2] * GameScreen2.levelData[1][1] + stats[3] * GameScreen2.levelData[1][2];
            if (scoreA >= 10 || scoreB >= 10) {
                if (scoreA == scoreB) {
                    phase = (byte) (moveCount < score ? playerTokens[1] : playerTokens[0]);
                } else {
                    phase = (byte) (scoreA < scoreB ? playerTokens[1] : playerTokens[0]);
                }
            }
        }
        currentPlayer = (byte) (1 - currentPlayer);
        // When a target score is set (frame from chunk 16), any winner found above is cleared, and
        // the game ends instead when a seat's total reaches the target; the kind-1 seat's total is
        // tested first.
        if (frame >= 0) {
            phase = 0;
        }
        if (phase == 0) {
            state = moveLog[currentPlayer];
            if (frame >= 0) {
                int ownScore = moveLog[0] == 1 ? moveCount : score;
                int otherScore = moveLog[0] == 1 ? score : moveCount;
                if (ownScore >= frame) {
                    activeSprite.setPlaying(false);
                    LevelScreen.playerName = moveLog[0] == 1 ? playerOneName : playerTwoName;
                    animTick = 0;
                    state = 126;
                    return;
                }
                if (otherScore >= frame) {
                    activeSprite.setPlaying(false);
                    LevelScreen.playerName = moveLog[0] == 1 ? playerTwoName : playerOneName;
                    animTick = 0;
                    state = 126;
                    return;
                }
            }
            // Move limits: when either counter reaches 0 the game ends, phase takes the kind of
            // the seat that is not kind 1, and the winner name is chosen from it.
            if (turnsLeftOne == 0 || turnsLeftTwo == 0) {
                if (moveLog[0] == 1) {
                    phase = moveLog[1];
                } else {
                    phase = moveLog[0];
                }
                if (sprites[0] != null) {
                    for (int i = 0; i < 4; i++) {
                        sprites[i] = sprites[i + 4];
                        sprites[i].setPlaying(false);
                    }
                }
                activeSprite.setPlaying(false);
                state = 127;
                if (layout != null) {
                    LevelScreen.playerName = moveLog[0] == phase ? playerOneName : playerTwoName;
                } else {
                    LevelScreen.playerName = 1 - currentPlayer == 0 ? playerOneName : playerTwoName;
                }
                state = 126;
                animTick = 0;
                return;
            }
            int anyOpen = 0;
            for (int i = 0; i < columnHeights.length; i++) {
                anyOpen |= columnHeights[i] > 0 ? 1 : 0;
            }
            // With every column full and no winner, the game ends with no winner name.
            if (anyOpen == 0) {
                state = 127;
                LevelScreen.playerName = null;
                state = 126;
                animTick = 0;
                activeSprite.setPlaying(false);
                if (sprites[0] != null) {
                    for (int i = 0; i < sprites.length; i++) {
                        sprites[i].setPlaying(false);
                    }
                }
                return;
            }
        } else {
            state = 127;
        }
        cursorCol = 4;
        switch (currentPlayer) {
        case 0:
            activeSprite = pieceOne;
            break;
        case 1:
            activeSprite = pieceTwo;
            break;
        default:
            break;
        }
        nextStep();
        if (stepPending) {
            stepPending = false;
            if (stepIndex >= 0) {
                if (!openDialog()) {
                    runStep();
                    advanceStep();
                } else {
                    runStep();
                }
            }
        }
        // A script that ended during nextStep turns into dialog state 103 instead of letting the
        // seat move.
        if (state == 107) {
            state = 103;
            return;
        }
        if (state == 17) {
            activeSprite.setPlaying(false);
        } else {
            if (state == 127) {
                // phase -2 means the kind-1 seat's token made the win, and only then may play
                // continue.
                if (phase == -2) {
                    LevelScreen.canContinue = true;
                } else {
                    LevelScreen.canContinue = false;
                }
                if (layout != null) {
                    LevelScreen.playerName = playerTokens[0] == phase ? playerOneName : playerTwoName;
                } else {
                    LevelScreen.playerName = 1 - currentPlayer == 0 ? playerOneName : playerTwoName;
                }
                state = 126;
                animTick = 0;
                activeSprite.setPlaying(false);
                return;
            }
            activeSprite.setX(boardLeft + cursorCol * 24);
            activeSprite.setY(boardTop - 24);
            activeSprite.setPlaying(true);
            activeSprite.setFrame(19);
        }
        // Each time seat state 1 takes over, the board is copied into the next of the three
        // cellData slots, which the menu's undo steps back through.
        if (state == 1) {
            if (++super.spare > 2) {
                super.spare = 0;
            }
            for (int i = 0; i < board.length; i++) {
                cellData[super.spare][i] = board[i];
            }
        }
        recordHit(currentPlayer);
    }
    
    /**
     * Fills the result table in LevelScreen before the base class sends it. Slot 0 holds the main
     * score, 1 and 2 the piece counts, 3 a bonus for leaving rows 0-2 empty, and 4 the difficulty
     * bonus. The last label is a fixed string.
     */
    protected final void sendMove() {
        int ownPieces = 0;
        int upperFilled = 0;
        for (int i = 0; i < board.length; i++) {
            if (board[i] == playerTokens[0]) {
                ownPieces++;
            }
            upperFilled |= i < 24 && board[i] != 0 ? 1 : 0;
        }
        if (upperFilled == 0) {
            LevelScreen.scores[3] = GameScreen2.levelData[1][3];
            LevelScreen.labels[3] = GameScreen2.getLabel(0, 8);
        }
        if (layout == null) {
            // Without a layout, seat 0 is paid per unused token out of 28, half the board.
            // Example: 10 tokens placed with a weight of 5 gives (28 - 10) * 5 = 90, and 28 or
            // more tokens give 0.
            int reserve = (28 - ownPieces) * GameScreen2.levelData[1][0];
            LevelScreen.scores[0] = reserve > 0 ? reserve : 0;
            LevelScreen.labels[0] = new StringBuffer().append("").append(ownPieces).toString();
            LevelScreen.scores[1] = 0;
            LevelScreen.labels[1] = "";
            LevelScreen.scores[2] = 0;
            LevelScreen.labels[2] = "";
        } else {
            int multiplier = GameScreen2.levelData[1][0];
            if (moveLog[0] == 1) {
                int lead;
                moveCount = ((lead = scoreA - scoreB) > 0 ? lead : 0) * multiplier + bonusA * multiplier;
                LevelScreen.scores[0] = moveCount;
                LevelScreen.labels[0] = "";
            } else {
                int lead;
                score = ((lead = scoreB - scoreA) > 0 ? lead : 0) * multiplier + bonusB * multiplier;
                LevelScreen.scores[0] = score;
                LevelScreen.labels[0] = new StringBuffer().append("+").append(bonusB).toString();
            }
            // Slots 1 and 2 still hold raw counts while label 1 is empty, so they are labelled and
            // weighted only once even if this runs again.
            if (LevelScreen.labels[1].equals("")) {
                LevelScreen.labels[1] = new StringBuffer().append("").append(LevelScreen.scores[1]).append(" x").toString();
                LevelScreen.scores[1] = LevelScreen.scores[1] * GameScreen2.levelData[1][1];
                LevelScreen.labels[2] = new StringBuffer().append("").append(LevelScreen.scores[2]).append(" x").toString();
                LevelScreen.scores[2] = LevelScreen.scores[2] * GameScreen2.levelData[1][2];
            }
        }
        switch (variant) {
        case 0:
            LevelScreen.scores[4] = GameScreen2.levelData[1][4];
            LevelScreen.labels[4] = GameScreen2.getString(58);
            break;
        case 1:
            LevelScreen.scores[4] = GameScreen2.levelData[1][5];
            LevelScreen.labels[4] = GameScreen2.getString(59);
            break;
        case 2:
            LevelScreen.scores[4] = GameScreen2.levelData[1][6];
            LevelScreen.labels[4] = GameScreen2.getString(60);
            break;
        default:
            LevelScreen.scores[4] = 0;
            LevelScreen.labels[4] = "";
            break;
        }
        LevelScreen.labels[LevelScreen.labels.length - 1] = GameScreen2.getString(34);
        super.sendMove();
    }
    
    /**
     * Pushes every token in each column down to the lowest free rows, keeping their order, and
     * rebuilds columnHeights. top tracks the next cell to fill, moving up 8 per token, so the free
     * count is top / 8 + 1. Integer division rounds toward zero, so both a full column and one
     * with only row 0 free give 1, and the top cell decides. Example: full column 3 gives top -5,
     * then 1, then 0 since cell 3 is filled.
     */
    private void compactColumns() {
        for (int i = 0; i < 8; i++) {
            int top;
            int rows = top = i + 48;
            for (int row = 6; row >= 0; row--) {
                if (board[rows] != 0) {
                    if (top != rows) {
                        board[top] = board[rows];
                        board[rows] = 0;
                    }
                    top -= 8;
                }
                rows -= 8;
            }
            int height;
            if ((height = top / 8 + 1) == 1) {
                height = (board[i] == 0 ? 1 : 0);
            }
            columnHeights[i] = height;
        }
    }
    
    /**
     * Picks the best remaining column the same way as state 3: a random tie among the highest
     * scores, then the same look-ahead tests, applied here below aiThreshold rather than half of
     * it. Each repick first lowers the picked column, and it recurses only while some column
     * scores above the new mark.
     */
    private int pickAiColumn() {
        int[] bestColumns = new int[scores.length];
        int bestScore = Integer.MIN_VALUE;
        int numberOfBestColumns = 0;
        boolean anyNonZeros = false;
        int columnIndex = 0;
        while (columnIndex < 8) {
            int score;
            if ((score = scores[columnIndex]) > bestScore) {
                bestScore = score;
                numberOfBestColumns = 1;
                int i = 0;
                for (; i < bestColumns.length; i++) {
                    bestColumns[i] = -1;
                }
                bestColumns[0] = columnIndex;
            } else if (score == bestScore) {
                bestColumns[numberOfBestColumns++] = columnIndex;
            }
            columnIndex++;
        }
        int maxIndex = bestColumns[0];
        if (numberOfBestColumns > 1) {
            maxIndex = bestColumns[ImageDrawer.randomInt(0, numberOfBestColumns - 1)];
        }
        if (scores[maxIndex] < aiThreshold) {
            int checkScore;
            if ((checkScore = scoreColumn(maxIndex, columnHeights[maxIndex] - 2)) >= 99) {
                scores[maxIndex] = -99;
                int i = 0;
                for (; i < 8; i++) {
                    anyNonZeros |= scores[i] >= -2;
                }
                if (anyNonZeros) {
                    maxIndex = pickAiColumn();
                }
            } else if (checkScore >= 49) {
                scores[maxIndex] = -2;
                int i = 0;
                for (; i < 8; i++) {
                    anyNonZeros |= scores[i] > -2;
                }
                if (anyNonZeros) {
                    maxIndex = pickAiColumn();
                }
            } else if (checkScore < -24 && checkScore > -(1 << 27)) {
                scores[maxIndex] = -1;
                int i = 0;
                for (; i < 8; i++) {
                    anyNonZeros |= scores[i] >= 0;
                }
                if (anyNonZeros) {
                    maxIndex = pickAiColumn();
                }
            }
        }
        return maxIndex;
    }
    
    /**
     * Sums scoreWindow over every four-cell window through the cell at scoringRow, scoringColumn,
     * using the same geometry as the AI pass in state 3. A negative row stands for a cell above
     * the top of the grid and returns Integer.MIN_VALUE; callers test for it with the -(1 << 27)
     * bound.
     */
    private int scoreColumn(int scoringColumn, int scoringRow) {
        if (scoringRow < 0) {
            return (Integer.MIN_VALUE);
        }
        int firstCol = scoringColumn - 3 > 0 ? scoringColumn - 3 : 0;
        int lastCol = scoringColumn + 4 < 8 ? scoringColumn + 4 : 8;
        int firstDrop = scoringRow - 3 + (3 - (scoringColumn - firstCol));
        int lastRise = scoringRow + 3 - (3 - (scoringColumn - firstCol));
        int totalScore = 0;
        int rowBaseCell = scoringRow << 3;
        for (; (firstCol + 3) < lastCol; firstCol++) {
            totalScore += scoreWindow(rowBaseCell + firstCol, rowBaseCell + firstCol + 1, rowBaseCell + firstCol + 2, rowBaseCell + firstCol + 3);
            if (firstDrop >= 0 && (firstDrop + 3) < 7) {
                totalScore += scoreWindow((firstDrop << 3) + firstCol, (firstDrop + 1 << 3) + (firstCol + 1),
                        (firstDrop + 2 << 3) + (firstCol + 2), (firstDrop + 3 << 3) + (firstCol + 3));
            }
            firstDrop++;
            if ((lastRise - 3) >= 0 && lastRise < 7) {
                totalScore += scoreWindow((lastRise << 3) + firstCol, (lastRise - 1 << 3) + (firstCol + 1),
                        (lastRise - 2 << 3) + (firstCol + 2), (lastRise - 3 << 3) + (firstCol + 3));
            }
            lastRise--;
        }
        int topVisited = (scoringRow + 4) < 7 ? scoringRow + 4 : 7;
        int firstRow = (scoringRow - 3) > 0 ? scoringRow - 3 : 0;
        for (; (firstRow + 3) < topVisited; firstRow++) {
            totalScore += scoreWindow((firstRow << 3) + scoringColumn, (firstRow + 1 << 3) + scoringColumn,
                    (firstRow + 2 << 3) + scoringColumn, (firstRow + 3 << 3) + scoringColumn);
        }
        return (totalScore);
    }
    
    /**
     * With tokens -2 and 1 the sum tells the window's contents. -6 is three -2 tokens and one
     * empty cell (198), -4 is two -2 tokens and two empty cells (13), and 3 is three 1 tokens and
     * one empty cell (-49). Any other mix gives 0.
     */
    private int scoreWindow(int cell1, int cell2, int cell3, int cell4) {
        int rowScore;
        if ((rowScore = (board[cell1] + board[cell2] + board[cell3] + board[cell4])) == -6) {
            return (198);
        }
        if (rowScore == -4) {
            return (13);
        }
        if (rowScore == 3) {
            return (-49);
        }
        return (0);
    }
    
    /**
     * AI window value for the token given as side (1 from state 3). Three side tokens with an
     * empty cell give 198 and three -2 tokens with an empty cell give 49. Two or one -2 tokens
     * with the rest empty give 8 or 2 plus the tempScores of the window's cells (full or halved).
     * A positive sum returns itself, so four 1 tokens give 4.
     */
    private int scoreWindowWeighted(int cell1, int cell2, int cell3, int cell4, int side) {
        int rowScore;
        if ((rowScore = (board[cell1] + board[cell2] + board[cell3] + board[cell4])) == (side * 3)) {
            return (198);
        }
        if (rowScore == -6) {
            return (49);
        }
        if (rowScore == -4) {
            return ((rowScore * -2) + tempScores[cell1] + tempScores[cell2] + tempScores[cell3] + tempScores[cell4]);
        }
        if (rowScore == -2) {
            return ((rowScore * -1) + (tempScores[cell1] >> 1) + (tempScores[cell2] >> 1) + (tempScores[cell3] >> 1) +
                    (tempScores[cell4] >> 1));
        }
        if (rowScore > 0) {
            return (rowScore);
        }
        return (0);
    }
    
    private boolean checkWin(int player) {
        boolean foundWin = false;
        flipCount = 0;
        flipBit = 1;
        // The loop names do not match their use here: in the first pair of loops row is the
        // starting column (0-4) and column is the row (0-6), so it tests the 35 horizontal runs.
        // Then come 32 vertical runs and 40 diagonal runs in both directions.
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 7; column++) {
                foundWin |= markLine(row + (column << 3), row + 1 + (column << 3), row + 2 + (column << 3), row + 3 + (column << 3), player);
            }
        }
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 4; column++) {
                foundWin |= markLine(row + (column << 3), row + (column + 1 << 3), row + (column + 2 << 3), row + (column + 3 << 3), player);
            }
        }
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 4; column++) {
                foundWin |= markLine(row + (column << 3), row + 1 + (column + 1 << 3), row + 2 + (column + 2 << 3), row + 3 + (column + 3 << 3), player);
                foundWin |= markLine(row + (column + 3 << 3), row + 1 + (column + 2 << 3), row + 2 + (column + 1 << 3), row + 3 + (column << 3), player);
            }
        }
        // The previous pending lines are credited before the new count replaces them, and each
        // line beyond the first in one pass is a bonus. Example: 3 lines set pending to 3 and add
        // 2 bonus.
        if (flipCount > 0) {
            if (playerTokens[0] == player) {
                scoreA += pendingA;
                pendingA = flipCount;
                bonusA += flipCount - 1;
            } else {
                scoreB += pendingB;
                pendingB = flipCount;
                bonusB += flipCount - 1;
            }
        }
        return (foundWin);
    }
    
    /**
     * A sum of player * 4 means all four cells hold the player's token, given tokens -2 and 1.
     * Each match is stamped -13 or -14 by owner and given the current flipBit, which then doubles,
     * so every line owns a separate bit.
     */
    private boolean markLine(int cell1, int cell2, int cell3, int cell4, int player) {
        if ((board[cell1] + board[cell2] + board[cell3] + board[cell4]) == player * 4) {
            int lineType;
            if (player == playerTokens[0]) {
                lineType = -13;
            } else {
                lineType = -14;
            }
            flipCount++;
            pendingFlips[cell1] = lineType;
            pendingFlips[cell2] = lineType;
            pendingFlips[cell3] = lineType;
            pendingFlips[cell4] = lineType;
            flipMask[cell1] |= flipBit;
            flipMask[cell2] |= flipBit;
            flipMask[cell3] |= flipBit;
            flipMask[cell4] |= flipBit;
            flipBit <<= 1;
            return (true);
        }
        return (false);
    }
    
    /**
     * On a match, slots 0-3 switch to the owner's sprite group on frame 37 and are placed over the
     * four cells. The result is the player's token, or 0 when there is no match.
     */
    private int highlightFour(int cell1, int cell2, int cell3, int cell4, int player) {
        if ((board[cell1] + board[cell2] + board[cell3] + board[cell4]) == player * 4) {
            int spriteOffset = player == playerTokens[0] ? 4 : 8;
            for (int i = 0; i < 4; i++) {
                sprites[i] = sprites[i + spriteOffset];
                sprites[i].setFrame(37);
                sprites[i].setPlaying(true);
                sprites[i].advance();
            }
            int row1 = cell1 / 8;
            int column1 = (cell1 - (row1 << 3));
            int row2 = cell2 / 8;
            int column2 = (cell2 - (row2 << 3));
            int row3 = cell3 / 8;
            int column3 = (cell3 - (row3 << 3));
            int row4 = cell4 / 8;
            int column4 = (cell4 - (row4 << 3));
            sprites[0].setX(boardLeft + column1 * 24);
            sprites[0].setY(boardTop + row1 * 24);
            sprites[1].setX(boardLeft + column2 * 24);
            sprites[1].setY(boardTop + row2 * 24);
            sprites[2].setX(boardLeft + column3 * 24);
            sprites[2].setY(boardTop + row3 * 24);
            sprites[3].setX(boardLeft + column4 * 24);
            sprites[3].setY(boardTop + row4 * 24);
            return (player);
        }
        return (0);
    }
    
    /**
     * Paints one frame in state order: background, overlay, then the board image, the tokens and
     * the state's sprites, with the shared overlay and widget last for states that break out of
     * the switch.
     */
    public final void paint() {
        BoardScreen.canvas.setClip(0, 0, width, height);
        BoardScreen.canvas.setColor(0);
        BoardScreen.canvas.fillRect(0, 0, width, height);
        drawBackground();
        switch (state) {
        case 1:
        case 2:
        case 3:
        case 6:
        case 7:
        case 8:
        case 10:
        case 19:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            activeSprite.drawAt(0, 0);
            break;
        case 17:
        case 107:
        case 127:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            if (sprites[0] != null && layout == null) {
                for (int i = 0; i < 4; i++) {
                    sprites[i].drawAt(0, 0);
                }
            }
            drawOverlay();
            paintOverlay();
            drawMessage(55);
            return;
        case 20:
        case 21:
        case 26:
            drawBoardImage();
            drawPieces();
            drawOverlay();
            paintOverlay();
            resetBoardPieces();
            return;
        case 22:
        case 23:
        // While a cell is being picked, the piece is drawn as the cell cursor over the board.
        case 27:
        case 66:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            activeSprite.drawAt(0, 0);
            paintOverlay();
            return;
        case 24:
            drawBoardImage();
            drawPieces();
            // During the fall, a scratch cell holding a seat's token is drawn with that seat's
            // sprite at its current scratch position.
            for (int i = 0; i < pendingFlips.length; i++) {
                if (pendingFlips[i] == playerTokens[0]) {
                    int row = i / 8;
                    int drawX = boardLeft + ((i - (row << 3)) * 24);
                    int drawY = boardTop + (row * 24);
                    pieceOne.drawAt(drawX, drawY);
                } else {
                    if (pendingFlips[i] == playerTokens[1]) {
                        int row = i / 8;
                        int drawX = boardLeft + ((i - (row << 3)) * 24);
                        int drawY = boardTop + (row * 24);
                        pieceTwo.drawAt(drawX, drawY);
                    }
                }
            }
            resetBoardPieces();
            break;
        case 25:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            drawOverlay();
            for (int i = 0; i < pendingFlips.length; i++) {
                if (pendingFlips[i] == -13) {
                    int row = i / 8;
                    int drawX = boardLeft + ((i - (row << 3)) * 24);
                    int drawY = boardTop + (row * 24);
                    pieceOne.drawAt(drawX, drawY);
                } else {
                    if (pendingFlips[i] == -14) {
                        int row = i / 8;
                        int drawX = boardLeft + ((i - (row << 3)) * 24);
                        int drawY = boardTop + (row * 24);
                        pieceTwo.drawAt(drawX, drawY);
                    }
                }
            }
            paintOverlay();
            return;
        case 28:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            drawOverlay();
            // Cells of the line being shown (flipMask has the current flipBit) are drawn with the
            // flash sprite on top; cells of the other lines are drawn as settled tokens.
            for (int i = 0; i < pendingFlips.length; i++) {
                int row = i / 8;
                int drawX = boardLeft + ((i - (row << 3)) * 24);
                int drawY = boardTop + (row * 24);
                if ((flipMask[i] & flipBit) != 0) {
                    pieceOne.drawAt(drawX, drawY);
                    if (pendingFlips[i] == -13) {
                        pieceOne.drawAt(drawX, drawY);
                    } else {
                        if (pendingFlips[i] == -14) {
                            pieceTwo.drawAt(drawX, drawY);
                        }
                    }
                } else {
                    if (pendingFlips[i] == -13) {
                        pieceThree.drawAt(drawX, drawY);
                    } else {
                        if (pendingFlips[i] == -14) {
                            pieceFour.drawAt(drawX, drawY);
                        }
                    }
                }
            }
            paintOverlay();
            return;
        case 92:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            activeSprite.drawAt(0, 0);
            drawOverlay();
            paintOverlay();
            drawMenu();
            return;
        case 94: {
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            // The editor marks its cell with a 15 by 15 yellow square, 4 pixels inside the
            // 24-pixel cell that starts 12 pixels up and left of the token position.
            int x = boardLeft - 12 + scroll * 24 + 4;
            int y = boardTop - 12 + super.count * 24 + 4;
            BoardScreen.canvas.setColor(0xFFFF00);
            BoardScreen.canvas.drawRect(x, y, 15, 15);
            break;
        }
        case 101:
            drawMessage(55);
            return;
        case 102:
            // The intro text box is drawn at the board image origin, with animTick as its
            // progress.
            LevelScreen.drawTextBox(6, super.timer, pageCount, animTick, 8, 4);
            paintOverlay();
            return;
        case 103:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            if (sprites[0] != null && layout == null) {
                for (int i = 0; i < 4; i++) {
                    sprites[i].drawAt(0, 0);
                }
            }
            paintOverlay();
            drawDialog();
            return;
        case 105:
        case 108:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            activeSprite.drawAt(0, 0);
            break;
        case 106:
        case 109:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            if (sprites[0] != null && layout == null) {
                for (int i = 0; i < 4; i++) {
                    sprites[i].drawAt(0, 0);
                    sprites[i].advance();
                }
            }
            drawOverlay();
            paintOverlay();
            drawMessage(55);
            return;
        case 126:
            drawBoardImage();
            drawPieces();
            resetBoardPieces();
            if (sprites[0] != null && layout == null) {
                for (int i = 0; i < 4; i++) {
                    sprites[i].drawAt(0, 0);
                }
            }
            break;
        default:
            break;
        }
        drawOverlay();
        paintOverlay();
    }
    
    /**
     * Draws board image 6 at its origin (timer, pageCount), then image 17 to its right and image
     * 16 below it, both offset by image 6's size.
     */
    private void drawBoardImage() {
        if (GameScreen.imageCache[6] != null) {
            BoardScreen.canvas.drawImage(GameScreen.imageCache[6], super.timer, pageCount, 20);
        }
        int boardWidth = GameScreen.getImageWidth(6);
        int boardHeight = GameScreen.getImageHeight(6);
        BoardScreen.canvas.drawImage(GameScreen.imageCache[17], super.timer + boardWidth, pageCount, 20);
        BoardScreen.canvas.drawImage(GameScreen.imageCache[16], super.timer, pageCount + boardHeight, 20);
    }
    
    private void drawOverlay() {
        if (GameScreen.imageCache[7] != null) {
            BoardScreen.canvas.drawImage(GameScreen.imageCache[7], super.timer, pageCount, 20);
        }
    }
    
    /**
     * Draws settled tokens: seat 0's token with pieceThree and every other nonzero value with
     * pieceFour. When script targets exist, the step's target markers are drawn first, a row up.
     */
    private void drawPieces() {
        int i;
        if (scriptTargets != null) {
            drawTargets(boardLeft, boardTop - 24, 8, 24, 24);
        }
        i = 0;
        int piece = playerTokens[0];
        for (; i < board.length; i++) {
            int cellValue;
            if ((cellValue = board[i]) == 0) {
                continue;
            }
            int row = i / 8;
            int drawX = boardLeft + ((i - (row << 3)) * 24);
            int drawY = boardTop + (row * 24);
            if (cellValue == piece) {
                pieceThree.drawAt(drawX, drawY);
            } else {
                pieceFour.drawAt(drawX, drawY);
            }
        }
    }
    
    public final void paintOverlay() {
        drawPlayers();
    }
    
    /**
     * Frees the sprites after the base class and nulls the board arrays, so the screen has to be
     * loaded again before any further use.
     */
    public final void release() {
        super.release();
        pieceThree.release();
        pieceFour.release();
        pieceThree = null;
        pieceFour = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                }
                sprites[i] = null;
            }
        }
        sprites = null;
        pieceOne.release();
        pieceTwo.release();
        pieceOne = null;
        pieceTwo = null;
        activeSprite = null;
        board = null;
        columnHeights = null;
        pendingFlips = null;
        flipMask = null;
    }
    
}
