/*
 * Runs an Othello board on top of BoardScreen. onLoad reads a level's opcode stream and builds the
 * sprites, pieces and SearchEngine, resetGame lays out the start and any bonus pieces, and
 * handleKey and handlePointer turn input into cursor moves and placements. Each onPause call steps
 * the current state once, and paint draws what that state shows. A placement runs through tryPlace
 * (marks captured cells), startPlacing, beginFlipAnimation (makes marked cells negative),
 * commitMove (restores signs, handles a bonus under the cell) and advanceTurn (rescores, hands
 * over or ends). Side codes in moveLog double as state values, so assigning moveLog[sideToMove]
 * starts that side's turn.
 */
import java.util.Vector;

public final class OthelloScreen extends BoardScreen
{
	// Game states.
	private final static byte CHOOSE_MOVE = 1;
	/**
	 * The values 1, 2 and 3 equal the side codes stored in moveLog. Because state is assigned
	 * straight from moveLog[sideToMove], a side coded 1 waits in CHOOSE_MOVE, 2 in CHOOSE_MOVE_ALT
	 * and 3 in COMPUTER_MOVE.
	 */
	private final static byte CHOOSE_MOVE_ALT = 2;
	private final static byte COMPUTER_MOVE = 3;
	private final static byte ANIM_MOVE_DONE = 6;
	private final static byte ANIM_FLIP_WHITE = 7;
	private final static byte ANIM_FLIP_WHITE_DONE = 8;
	private final static byte ANIM_FLIP_BLACK = 9;
	private final static byte ANIM_FLIP_BLACK_DONE = 10;
	private final static byte PLACE_PIECE = 16;
	private final static byte NO_MOVE_PAUSE = 17;
	private final static byte PRACTICE_MOVE_ANY = 20;
	private final static byte PRACTICE_MOVE_PAUSE = 21;
	private final static byte JUMP_TO_MOVE = 66;
	private final static byte TEST_MENU = 92;
	private final static byte EDIT_BOARD = 94;
	private final static byte STATE_READY = 101;
	private final static byte SHOW_HISTORY = 102;
	private final static byte ANIM_GAME_OVER_DONE = 126;
	private final static byte ANIM_GAME_OVER = 127;

	// Key bits.
	private final static int KEY_STROKE_FIRE = 2;
	/**
	 * In play and practice the direction keys are compared with ==, so an event carrying two
	 * direction bits moves nothing there. EDIT_BOARD tests each bit on its own, so a combined
	 * event can move the edit cursor diagonally.
	 */
	private final static int KEY_STROKE_LEFT = 8;
	private final static int KEY_STROKE_RIGHT = 16;
	private final static int KEY_STROKE_UP = 32;
	private final static int KEY_STROKE_DOWN = 64;
	private final static int KEY_STROKE_BACK = 0x80;

	// Entries of the test menu.
	private final static int MENU_QUIT = 91;
	/**
	 * These are compared with keyCodes[selectedIndex] when FIRE is pressed in TEST_MENU. A code
	 * that matches none of them leaves the menu open.
	 */
	private final static int MENU_PASS = 93;
	private final static int MENU_EDIT = 94;
	private final static int MENU_RESET = 95;
	private final static int MENU_DUMP = 96;
	private final static int MENU_TOGGLE = 97;
	private final static int MENU_UNDO = 98;
	private final static int MENU_BACK = 99;

	/**
	 * Index 0 is the side that advanceTurn counts into scoreBlack and drawPieces draws with
	 * pieceThree. Index 1 is counted into scoreWhite and drawn with pieceFour. Board cells hold
	 * these same values.
	 */
	private byte [] players; // Piece value per side: 1 for a local player, 3 otherwise.
	/**
	 * Set by opcode 2. When true, resetGame copies initialBoard cell by cell instead of the four
	 * centre pieces. It reads 64 entries, so initialBoard needs at least that many.
	 */
	private boolean hasInitialBoard = false;
	private byte [] initialBoard;
	/**
	 * Set by opcode 3. Unless flipLimitPlayer equals moveLog[0], resetGame lets side 1 make the
	 * first move.
	 */
	private boolean hasFlipLimit = false;
	private byte     flipLimitPlayer;
	private final int boardOffsetY;
	private final int boardOffsetX;
	/**
	 * Cell of the last tap in play. A tap on a different cell only moves the cursor, and a second
	 * tap on the same cell places. Starting at -1 makes the first tap always a move.
	 */
	private int lastCellIndex = -1;
	private byte [] board;	// The pieces that appear on the board.	
	/**
	 * For each cell, the value of the side that captures it in the current committing tryPlace, or
	 * 0. beginFlipAnimation reads every mark and clears it.
	 */
	private byte [] flippedMarks;
	private static int [] directionOffsets = {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1}; // The directions to move around the board.
	private Sprite cursorSprite; // The sprite that moves when the game is played.
	private Sprite hintSprite;
	private int frameCounter;	// Used to track timers for animation.
	private int animatedSpriteCount; // How many sprites should be flipped.
	private Sprite [] flipSprites;
	private int cursorX; // x coordinate of the cursor.
	private int cursorY; // y coordinate of the cursor.
	private static int scoreBlack;
	private static int scoreWhite;
	private Cell boardLogic; // Used to analyze board positions.
	private SearchEngine computerPlayer; // This is the computer player.
	/**
	 * Eight groups of cells beside the corners and edges, filled in the constructor. resetGame
	 * gives each bonus piece of kind 4 or 5 a different group.
	 */
	private byte [][] edgeCells;
	/**
	 * Candidate cells for randomly placed bonus pieces of other kinds. The list leaves out the
	 * corners and the starting cells 27, 28, 35 and 36.
	 */
	private static byte [] innerCells = {2, 5, 10, 11, 12, 13, 16, 17, 18, 19, 20, 21, 22, 23,
		                                  25, 26, 29, 30, 33, 34, 37, 38, 40, 41, 42, 43, 44, 45,
		                                  46, 47, 50, 51, 52, 53, 58, 61};
	/**
	 * Cells the computer rates after taking a kind-4 bonus, paired by index with cellWeights. Both
	 * arrays hold 20 entries in matching order; for example cell 0, a corner, has base weight 10.
	 */
	private static byte [] weightedCells = {0, 2, 3, 4, 5, 7, 16, 
		                                    23, 24, 31, 32, 39, 40, 47, 
	                                        56, 58, 59, 60, 61, 63};
	private static byte [] cellWeights = {10, 4, 6, 6, 4, 10, 4,
		                                  4, 6, 6, 6, 6, 4, 4,
	                                      10, 4, 6, 6, 4, 10};
	/**
	 * Cell of the last local placement. The undo in onPause empties this cell again.
	 */
	private int lastPlacedX;
	private int lastPlacedY;
	/**
	 * Cell of the last committed placement by the side whose piece value is 3. The undo in onPause
	 * clears this cell as well.
	 */
	private int hintX;
	private int hintY;
	/**
	 * Counts placements that got through PLACE_PIECE. Being static, the count is shared by every
	 * instance and survives resetGame.
	 */
	private static int piecesPlaced = 0;
	/**
	 * Set after a colour swap. From then on advanceTurn and ANIM_MOVE_DONE test legality with
	 * tryPlace on this board rather than with boardLogic.canPlace.
	 */
	private boolean hintShown = false;
	/**
	 * The last cells the undo restored from opponentAddedCells and from playerAddedCells. When the
	 * two are equal, the parity of swapsDone settles that cell.
	 */
	private byte lastFlippedCell = 0;
	private byte lastAddedCell = 0;
	private int swapsDone = 0;
	/**
	 * Cells flipped by players[0] and by the other side. Both lists are emptied on each local
	 * placement before its flips are recorded, so they hold that move plus the computer reply that
	 * follows it, for the undo.
	 */
	private Vector playerAddedCells = new Vector();
	private Vector opponentAddedCells = new Vector();
	private boolean pendingPass = false;

	// ------------------------------------------------------------------------
	// This is a board game.
	// ------------------------------------------------------------------------
	
	// Prepares the game for use.
	public OthelloScreen(int width, int height, LevelScreen listener)
	{
		super(width, height, listener, 0);
		this.linkedScreen = this;
		// Determine the position of the game board.
		int barSize = GameScreen2.bottomBarHeight;
		
		// The board is 192 pixels, 8 cells of 24. Adding 12 puts the offsets at the centre of cell
		// 0, where sprites are placed. For example, a width of 240 gives (48 >> 1) + 12 = 36, so
		// the board's left edge is at 24. Half the bottom bar's height lifts the board so it stays
		// centred above the bar.
		boardOffsetY = ((this.height - 192) >> 1) + 12 - (barSize >> 1);
		boardOffsetX = ((this.width - 192) >> 1) + 12;
		
		// Groups 0, 2, 5 and 7 are the three cells touching a corner. Groups 1, 3, 4 and 6 are the
		// two middle cells of an edge.
		this.edgeCells = new byte [8][];
		
		this.edgeCells[0] = new byte [] {1, 8, 9};
		this.edgeCells[1] = new byte [] {3, 4};
		this.edgeCells[2] = new byte [] {6, 14, 15};
		this.edgeCells[3] = new byte [] {24, 32};
		this.edgeCells[4] = new byte [] {31, 39};
		this.edgeCells[5] = new byte [] {48, 49, 57};
		this.edgeCells[6] = new byte [] {59, 60};
		this.edgeCells[7] = new byte [] {54, 55, 62};
	}
	
	// Called when the game starts. Resources must be allocated here.
	public final void onLoad(DataReader dataReader)
	{		
		// The stream starts with two side codes. If either is zero, moveLog becomes the array
		// LevelScreen.flags itself, so later reads see those codes. Otherwise the level's codes
		// are stored into the flags.
		this.playerCount = 0;
		this.turnCount = 0;
		this.moveLog = new byte[2];
		this.moveLog[0] = dataReader.readByte();
		this.moveLog[1] = dataReader.readByte();
		if (this.moveLog[0] == 0 || this.moveLog[1] == 0)
		{
			this.moveLog = LevelScreen.flags;
		}
		else
		{
			LevelScreen.setFlags(this.moveLog[0], this.moveLog[1]);			
		}
		
		// opCount records follow, each a one-byte code and its data. An unknown code reads no
		// data, so a record with data under an unknown code would shift every later read.
		short opCount = dataReader.readShort();
		this.setVariant(GameScreen2.getDifficulty());
		int pIcon1 = -1;		
		int pIcon2 = -1;
		boolean loadPieces = false;
		boolean loadLayout = false;
		// These fields are cleared before parsing so a level without the matching opcode has no
		// path, turn limit, script step, source or target cell, last move or score target. A value
		// of -1 means absent; for example advanceTurn checks frame >= 0.
		pathData = null;
		turnLimit = -1;
		stepIndex = -1;
		sourceCell = -1;
		targetCell = -1;
		lastMove = null;
		frame = -1;
		
		// Parse the operation codes.
		for (int opIndex = 0; opIndex < opCount; opIndex++)
		{	   
			switch (dataReader.readByte())
			{
				case 1: // This sets the difficulty level.
					int difficulty = dataReader.readByte();
					// A level difficulty of 3 is mapped to variant 0 before it is applied.
					if (difficulty == 3) { difficulty = 0; }
					this.setVariant(difficulty);
					break;
					
				case 2: // This contains the data for the board.
					// A length-prefixed board follows. resetGame uses it in place of the standard
					// start.
					int inSize = dataReader.readShort();
					this.initialBoard = new byte[inSize];
					for (int i = 0; i < inSize; i++)
					{
						this.initialBoard[i] = dataReader.readByte();
					}
					this.hasInitialBoard = true;
					break;
	           
				case 3: // This contains the data for the flip limit.
					this.flipLimitPlayer = dataReader.readByte();
					this.hasFlipLimit = true;
					break;
					
				case 4:
					// playerCount and turnCount are later added to the board image position,
					// shifting it in x and y.
					this.playerCount = dataReader.readByte();
					break;
					
				case 5:
					this.turnCount = dataReader.readByte();
					break;
					
				case 6: // Sprite for the first side.
					pIcon1 = dataReader.readByte();
					break;
					
				case 7: // Sprite for the second side.
					pIcon2 = dataReader.readByte();
					break;
					
				case 8:
					loadPieces = dataReader.readByte() == 1;
					break;
				case 9:
					loadLayout = dataReader.readByte() == 1;
					break;
					
				case 10:
					// A length-prefixed byte list. SHOW_HISTORY passes its first two entries to
					// beginTransition.
					short timeCount = dataReader.readShort();
					history = new byte[timeCount];
					for (int i = 0; i < timeCount; i++)
					{
						history[i] = dataReader.readByte();
					}
					break;
					
				case 11:
					this.turnLimit = dataReader.readByte();
					break;
					
				case 12:
					// Cells that a scripted mover follows. pendingIndex is set to 0 only when the
					// path is non-empty, so an empty path leaves it as it was.
					short pathCount = dataReader.readShort();
					this.pathData = new byte[pathCount];
					for (int i = 0; i < this.pathData.length; i++)
					{
						this.pathData[i] = dataReader.readByte();
					}
					if (pathCount > 0) { this.pendingIndex = 0; }
					break;
					
				case 13:
					this.sourceCell = dataReader.readByte();
					break;
					
				case 14:
					this.targetCell = dataReader.readByte();
					break;
					
				case 15:
					short moveCount = dataReader.readShort();
					this.lastMove = new byte[moveCount];
					for (int i = 0; i < moveCount; i++)
					{
						this.lastMove[i] = dataReader.readByte();
					}
					break;

				case 16:
					// Score target. Once the local side's total reaches it, advanceTurn ends the
					// game.
					this.frame = dataReader.readShort();
					break;
					
				default:
					break;
			}
		}
		
		// Icons from opcodes 6 and 7 replace the theme's default sprites for each side.
		if (pIcon1 >= 0) 
		{
			this.pieceOne = new Sprite(pIcon1);
		}
		else
		{
			this.pieceOne = new Sprite(GameScreen2.getThemeValue(0));
		}
		if (pIcon2 >= 0) 
		{
			this.pieceTwo = new Sprite(pIcon2);
		}
		else
		{
			this.pieceTwo = new Sprite(GameScreen2.getThemeValue(1));
		}

		// The piece, layout and script blocks come after the opcode records in this order. The
		// reader is closed before load uses the two flags read above.
		this.readPieces(dataReader);	 
		this.readLayout(dataReader);
		this.readScript(dataReader);
		dataReader.close();
		this.load(loadPieces, loadLayout);
		
		this.players = new byte[2];		

		String playerNameBlack = "p one";
		String playerNameWhite = "p two";
		
		int skillBlack = -1;
		int skillWhite = -1;
		// Code 1 marks a local side with piece value 1 and the current profile name. Codes 2, 3
		// and 4 give piece value 3, and code 3 also drops that side's name.
		switch(this.moveLog[0])
		{
		case 1:
			this.players[0] = 1;
			playerNameBlack = GameScreen2.getCurrentName();
			if (playerNameBlack == null) { playerNameBlack = "p one"; }
		    skillBlack = GameScreen2.getCurrentAvatar();
			break;
		case 2:
			this.players[0] = 3;
			break;
		case 3:
			this.players[0] = 3;
			playerNameBlack = null;
			break;
		case 4:
			this.players[0] = 3;
			break;
		default:
			break;
		}
		switch(this.moveLog[1])
		{
		case 1:
			this.players[1] = 1;
			playerNameWhite = GameScreen2.getCurrentName();
			if (playerNameWhite == null) { playerNameWhite = "p two"; }
			skillWhite = GameScreen2.getCurrentAvatar();						
			break;
		case 2:
			this.players[1] = 3;
			break;
		case 3:
			this.players[1] = 3;
			playerNameWhite = null;
			break;
		case 4:
			this.players[1] = 3;
			break;
		default:
			break;
		}
		
		if (skillBlack < 0) { skillBlack = GameScreen2.randomAvatar(skillWhite); }			
		if (skillWhite < 0) { GameScreen2.randomAvatar(skillBlack); }			
			
		this.initCursors();
		this.setPlayerNames(playerNameBlack, playerNameWhite);
		
		// pieceThree and pieceFour draw settled pieces. pieceOne and pieceTwo double as each
		// side's cursor.
		this.pieceThree = new Sprite(this.pieceOne, 0);
		this.pieceFour = new Sprite(this.pieceTwo, 0);
		
		this.hintSprite = new Sprite(this.pieceOne.getBodyIndex(), 
		                             this.pieceTwo.getBodyIndex());
		this.hintSprite.hideParts(false, false);
		
		// The first 32 flip sprites take pieceOne's look and the last 32 take pieceTwo's. tryPlace
		// pairs slot i with slot i + 32 for the same cell, one sprite for each half of a flip.
		this.flipSprites = new Sprite [64];
		for (int i = 0; i < this.flipSprites.length >> 1; i++)
		{
			this.flipSprites[i] = new Sprite(this.pieceOne, 23);
			this.flipSprites[i].setPlaying(false);
		}
		for (int i = this.flipSprites.length >> 1; i < this.flipSprites.length; i++)
		{
			this.flipSprites[i] = new Sprite(this.pieceTwo, 24);
			this.flipSprites[i].setPlaying(false);
		}
		
		this.animatedSpriteCount = 0;
		this.board = new byte[64];
		// cellData is a ring of three saved boards used by the test menu's undo, and spare is its
		// current slot.
		this.cellData = new int[3][64];
		this.spare = 0;
		
		this.flippedMarks = new byte[this.board.length];
		
		// Side 0's value goes first to SearchEngine only when it is 1; otherwise side 1's value
		// goes first. The engine's level follows the variant.
		this.boardLogic = new Cell(2, this.players[0], this.players[1]);
		if (this.players[0] == 1)
		{
			this.computerPlayer = new SearchEngine(this.players[0], this.players[1]);			
			this.computerPlayer.setLevel(this.variant);
		}
		else
		{
			this.computerPlayer = new SearchEngine(this.players[1], this.players[0]);			
			this.computerPlayer.setLevel(this.variant);
		}
		// Determine the position of the text boxes.
		int titleWidth = GameScreen.getImageWidth(6);
		int titleHeight = GameScreen.getImageHeight(6);
        
		// Centres image 6 on the board and adds the opcode 4 and 5 shifts. For example, with
		// boardOffsetX 36 and an image 200 wide, this gives 36 - 12 - 4 = 20 plus playerCount.
		// timer and pageCount then serve as the board image's x and y.
		timer = (this.boardOffsetX - 12 - ((titleWidth - 192) >> 1)) + this.playerCount;
		pageCount = (this.boardOffsetY - 12 - ((titleHeight - 192) >> 1)) + this.turnCount;
        
		int barSize = GameScreen2.bottomBarHeight;
		
		this.textOffset = GameScreen.getImageWidth(14) / 10;
		this.scrollOffset = GameScreen.getImageHeight(14) >> 1;  
		// Side 1's score row sits at half the board image's top margin, and side 0's row sits the
		// same distance above the bottom bar.
		this.playerTwoY = this.pageCount >> 1;
		this.leftEdge = (this.width - 200) >> 1;
		this.rightEdge = this.width - this.leftEdge;
		this.playerOneY = this.height - barSize - this.playerTwoY;
		// occupancy maps each cell to an index into boardPieces, or -1 for no bonus piece. It is a
		// static of BoardScreen, shared with the base class.
		BoardScreen.occupancy = new byte[64];
		
		this.initMenuItems();
		// resetGame leaves the state at SHOW_HISTORY. Setting STATE_READY afterwards makes play
		// wait for FIRE or a tap on the bar button first.
		this.resetGame();
		this.state = STATE_READY;
	}
	
	public final void setVariant(int newVariant)
	{
		// Before onLoad creates computerPlayer only the base variant changes. After that, the
		// engine's level follows every change.
		super.setVariant(newVariant);
		if (computerPlayer != null)
		{
			this.computerPlayer.setLevel(this.variant); 
		}
	}
	
	// Resets the game. Initializes all resources, positions, and flags.
	public final void resetGame()
	{
		super.resetGame();
		// Scores are counted from the copied layout. Any non-empty cell that is not players[0]
		// counts for side 1.
		if (this.hasInitialBoard)
		{
			// Put the initial board setup onto the board.
			OthelloScreen.scoreBlack = 0;
			OthelloScreen.scoreWhite = 0;
			byte blackPiece = this.players[0];
			for (int i = 0; i < this.board.length; i++)
			{
				this.board[i] = this.initialBoard[i];
				if (this.board[i] != 0)
				{
					if (this.board[i] == blackPiece)
					{
						OthelloScreen.scoreBlack++;
					}
					else
					{
						OthelloScreen.scoreWhite++;
					}
				}
			}
		}
		else
		{
			// Put the standard starting position onto the game board.
			for (int i = 0; i < this.board.length; i++)
			{
				this.board[i] = 0;
			}

			// Cells 27 and 36 (row 3 column 3, row 4 column 4) get side 0, and 28 and 35 get side
			// 1, giving the crossed start with two pieces each.
			this.board[27] = this.players[0];
			this.board[28] = this.players[1];
			this.board[36] = this.players[0];
			this.board[35] = this.players[1];
			OthelloScreen.scoreBlack = 2;
			OthelloScreen.scoreWhite = 2; 
		}
		for (int i = 0; i < this.flippedMarks.length; i++)
		{
			this.flippedMarks[i] = 0;
		}
		// With a flip limit set, side 1 starts whenever flipLimitPlayer differs from side 0's
		// code. Otherwise side 0 starts.
		if (this.hasFlipLimit && this.flipLimitPlayer != this.moveLog[0])
		{
			this.sideToMove = 1;
		}
		else
		{
			this.sideToMove = 0;
		}
		
		this.cursorSprite = this.pieceOne;
		this.cursorSprite.setPlaying(true);
		this.cursorSprite.setFrame(11);
		this.cursorSprite.advance();
		
		// Reset the flip animation sprites.
		for (int i = 0; i < this.flipSprites.length; i++)
		{
			if (this.flipSprites[i] != null)
			{
				this.flipSprites[i].setPlaying(false);
			}
		}
		
		// The cursor starts on cell 27, row 3 column 3.
		this.cursorX = 3;
		this.cursorY = 3;
		this.moveCursorTo(this.cursorX, this.cursorY);

		// Update the board logic with the current board state.
		this.boardLogic.setBoard(this.board);

		// Every cell is cleared to -1 first so the random placement below can tell free cells.
		if (this.layout != null)
		{
			// Scatter the extra pieces over the board.
			for (int i = 0; i < BoardScreen.occupancy.length; i++)
			{
				BoardScreen.occupancy[i] = -1;
			}

			// Each edge group takes at most one piece.
			byte [] edgesUsed = new byte[this.edgeCells.length];
			for (int i = 0; i < edgesUsed.length; i++)
			{
				edgesUsed[i] = -1;
			}
			int spriteIndex = 0;
			for (int group = 0; group < this.layout.length; group++)
			{
				// layout[group] holds the piece count in [1], the kind in [2] and the number of
				// fixed cells in [3]. layoutData[group] lists those fixed cells in order.
				for (int q = 0; q < this.layout[group][1]; q++)
				{
					byte cellIndex;
					// The first layout[group][3] pieces of a group use fixed cells from
					// layoutData. The rest are placed at random.
					if (this.layout[group][3] > q)
					{
						cellIndex = this.layoutData[group][q];
					}
					else if (this.layout[group][2] != 5 && this.layout[group][2] != 4)
					{
						// Inner cells are drawn at random until an unoccupied one comes up.
						do
						{									
							int randomIndex = ImageDrawer.randomInt(0, OthelloScreen.innerCells.length - 1);
							cellIndex = OthelloScreen.innerCells[randomIndex]; 
						} while (BoardScreen.occupancy[cellIndex] != -1);
					}
					else
					{
						int selectedEdge;
						do
						{									
							// Edge groups are drawn at random until an unused one comes up. That
							// group is then marked, and one of its cells is picked at random.
							selectedEdge = ImageDrawer.randomInt(0, edgesUsed.length - 1);
						} while (edgesUsed[selectedEdge] != -1);
						edgesUsed[selectedEdge] = 1;
						int randomIndex = ImageDrawer.randomInt(0, this.edgeCells[selectedEdge].length - 1);
						cellIndex = this.edgeCells[selectedEdge][randomIndex]; 
					}
					BoardScreen.occupancy[cellIndex] = (byte) spriteIndex;
					// Cell index to pixels: for example cell 19 is row 2, column 3, so the sprite
					// goes at boardOffsetX + 72 and boardOffsetY + 48.
					int row = cellIndex / 8;
					int xPos = this.boardOffsetX + (cellIndex - (row << 3)) * 24;
					int yPos = this.boardOffsetY + row * 24;
					this.boardPieces[spriteIndex].reset();
					this.boardPieces[spriteIndex].setPosition(xPos, yPos);
					this.boardPieces[spriteIndex].setPlaying(true);
					this.boardPieces[spriteIndex].setFrame(0);
					this.boardPieces[spriteIndex].kind = this.layout[group][2];
					this.boardPieces[spriteIndex].advance();				
					spriteIndex++;
				}
			}	
		}
				
		// The starting side is recorded before the intro transition shown in SHOW_HISTORY.
		this.recordHit(this.sideToMove);
		this.frameCounter = 0;
		this.state = SHOW_HISTORY;
	}
	
	public final boolean handleKey(int keyEvent)
	{
		// The base class gets the key first. If it consumes the key, this screen ignores it.
		if (super.handleKey(keyEvent))
		{
			return true;
		}
		switch(this.state)
		{
			case CHOOSE_MOVE:
			case CHOOSE_MOVE_ALT:
			case ANIM_MOVE_DONE:
			case 105:
				// While a script step is pending, keys are ignored until onPause has run the step.
				if (!this.stepPending)
				{
					if ((keyEvent & KEY_STROKE_FIRE) != 0)
					{	
						byte currentPlayer = this.players[this.sideToMove];
						if (this.tryPlace(this.cursorX, this.cursorY, currentPlayer, true))
						{									
							// The undo lists are emptied here, before beginFlipAnimation records
							// this move's flips. startPlacing then replaces the flip state with
							// PLACE_PIECE, and the later beginFlipAnimation call there finds no
							// marks left.
							this.playerAddedCells.removeAllElements();
							this.opponentAddedCells.removeAllElements();

							// Show the flipping pieces.
							this.beginFlipAnimation(currentPlayer);
							this.lastPlacedX = this.cursorX;
							this.lastPlacedY = this.cursorY;
							this.startPlacing();
							this.waiting = true;
						}
						break;
					}
					// Any non-FIRE key that is exactly one direction moves the cursor, wrapping
					// from 0 to 7 and back. startCursorMove then shows whether the new cell is
					// legal.
					if (keyEvent != 0)
					{
						boolean moved = false;
						
						// In play the cursor wraps around the edges. In practice mode (below)
						// it stops at the edges and does not move.
						if (keyEvent == KEY_STROKE_UP)
						{
							if (--this.cursorY < 0) { this.cursorY = 7; }
							moved = true;
						}
						if (keyEvent == KEY_STROKE_DOWN)
						{
							if (++this.cursorY > 7) { this.cursorY = 0; }
							moved = true;
						}
						if (keyEvent == KEY_STROKE_RIGHT)
						{
							if (++this.cursorX > 7) { this.cursorX = 0; }
							moved = true;
						}
						if (keyEvent == KEY_STROKE_LEFT)
						{
							if (--this.cursorX < 0) { this.cursorX = 7; }
							moved = true;
						}

						if (moved)
						{
							this.startCursorMove();
						}
					}
				}
				break;

			case NO_MOVE_PAUSE:
				if ((keyEvent & KEY_STROKE_FIRE) != 0)
				{
					// FIRE acknowledges the pass message. advanceTurn hands the turn on or, if
					// that side cannot move either, ends the game.
					this.advanceTurn(this.cursorX, this.cursorY);					
				}
				break;

			case PRACTICE_MOVE_ANY:
				if ((keyEvent & KEY_STROKE_FIRE) != 0)
				{	
					// While a script step is active, only that step's target cell,
					// scriptTargets[stepIndex][1], is accepted. Other cells swallow the key.
					int cellIndex = (this.cursorY << 3) + this.cursorX;
					if (this.stepIndex >= 0 && cellIndex != this.scriptTargets[this.stepIndex][1])
					{
						return true;
					}
					this.tryPlaceAt(cellIndex);
					return true;
				}
				if (keyEvent != 0)
				{
					boolean moved = false;
					
					// In practice the cursor is clamped at the edges and only a real step counts
					// as a move.
					if (keyEvent == KEY_STROKE_UP)
					{
						if (--this.cursorY < 0) { this.cursorY = 0; }
						else { moved = true; }
					}
					if (keyEvent == KEY_STROKE_DOWN)
					{
						if (++this.cursorY > 7) { this.cursorY = 7; }
						else { moved = true; }
					}
					if (keyEvent == KEY_STROKE_RIGHT)
					{
						if (++this.cursorX > 7) { this.cursorX = 7; }
						else { moved = true; }
					}
					if (keyEvent == KEY_STROKE_LEFT)
					{
						if (--this.cursorX < 0) { this.cursorX = 0; }
						else { moved = true; }
					}
					if (moved)
					{
						this.moveCursorTo(this.cursorX, this.cursorY);
						int cellIndex = (this.cursorY << 3) + this.cursorX;
						
						// Frame 31 marks a cell that is empty with no bonus, and frame 32 marks
						// one that is taken.
						if (this.board[cellIndex] == 0 && BoardScreen.occupancy[cellIndex] == -1)
						{
							this.cursorSprite.setFrame(31);
						}
						else
						{
							this.cursorSprite.setFrame(32);
						} 
					}					
				}
				break;

			case TEST_MENU:
				switch (keyEvent)
				{
				case KEY_STROKE_FIRE:
					switch (this.keyCodes[this.selectedIndex])
					{
					case MENU_QUIT:
						this.state = ANIM_GAME_OVER;
						this.sendMove();
						break;
					case MENU_PASS:
						this.advanceTurn(this.cursorX, this.cursorY);
						break;
					case MENU_EDIT:
						// The editor keeps its own cursor, scroll as the column and count as the
						// row, starting from the play cursor.
						this.scroll = this.cursorX;
						this.count = this.cursorY;
						this.state = EDIT_BOARD;
						break;
					case MENU_RESET:						
						this.resetGame();
						break;	
					case MENU_DUMP:
						{
							int position = 0;
							for (int yPos = 0; yPos < 8; yPos++)
							{								
								for (int xPos = 0; xPos < 8; xPos++)
								{
									new StringBuffer().append("").append(this.board[position++]).append(", ").toString();
								}
							}
							// Returning to moveLog[sideToMove] resumes the current side's turn.
							this.state = this.moveLog[this.sideToMove];
							break;
						}
					case MENU_TOGGLE:						
						this.active = !this.active;						
						break;	
					case MENU_UNDO:
						{
							// Restore an earlier board from the history.
							if (--this.spare < 0) { this.spare = 2; } 
							byte blackPiece = this.players[0];
							byte whitePiece = this.players[1];
							OthelloScreen.scoreWhite = 0;
							OthelloScreen.scoreBlack = 0;
							for (int i = 0; i < this.board.length; i++)
							{
								byte piece = (byte)this.cellData[this.spare][i];
								this.board[i] = piece;
								if (piece == blackPiece)
								{
									OthelloScreen.scoreBlack++;
								}
								else if (piece == whitePiece)
								{
									OthelloScreen.scoreWhite++;									
								}
							}
							this.boardLogic.setBoard(this.board);
							this.state = this.moveLog[this.sideToMove];									
							break;
						}
					case MENU_BACK:
						// Back returns to the state saved when the menu opened.
						this.state = (byte)this.savedState; 
						break;
					default:
						break;
					}
					break;
				case KEY_STROKE_UP:
					// The menu selection wraps at both ends.
					if (--this.selectedIndex < 0)
					{
						this.selectedIndex = this.keyCodes.length - 1;
					}
					break;
				case KEY_STROKE_DOWN:
					if (++this.selectedIndex >= this.keyCodes.length)
					{
						this.selectedIndex = 0;
					}
					break;
				default:
					break;
				}
				break;

			case EDIT_BOARD:
				// Board editor.
				if ((keyEvent & KEY_STROKE_BACK) != 0)
				{
					// Leaving the editor pushes the edited board into boardLogic. Edits are not
					// seen by legality checks until then.
					this.state = TEST_MENU;
					this.selectedIndex = 0;
					this.boardLogic.setBoard(this.board);
					break;
				}
				if ((keyEvent & KEY_STROKE_FIRE) != 0)
				{
					// FIRE cycles the cell from side 0 to side 1 to empty and back to side 0. A
					// cell holding any other value is left alone.
					int cellIndex = (this.count << 3) + this.scroll;
					if (this.board[cellIndex] == this.players[0])
					{
						this.board[cellIndex] = this.players[1];
					}
					else if (this.board[cellIndex] == this.players[1])
					{
						this.board[cellIndex] = 0;						
					}
					else if (this.board[cellIndex] == 0)
					{
						this.board[cellIndex] = this.players[0];						
					}
					break;
				}
				if (keyEvent != 0)
				{						
					// Each direction bit is tested on its own and the cursor is clamped to 0..7 on
					// both axes.
					if ((keyEvent & KEY_STROKE_UP) != 0 && --this.count < 0)
					{
						this.count = 0;
					}
					if ((keyEvent & KEY_STROKE_DOWN) != 0 && ++this.count > 7)
					{
						this.count--;
					}
					if ((keyEvent & KEY_STROKE_RIGHT) != 0 && ++this.scroll > 7)
					{
						this.scroll = 7;
					}
					if ((keyEvent & KEY_STROKE_LEFT) != 0 && --this.scroll < 0)
					{
						this.scroll = 0;
					}
				}
				break;

			case STATE_READY:
				if ((keyEvent & KEY_STROKE_FIRE) != 0)
				{
					// FIRE leaves the ready screen and starts the intro with a fresh frame
					// counter.
					this.frameCounter = 0;
					this.setDeadFrames();
					this.state = SHOW_HISTORY;
				}
				break;

			default:
				break;
		}  
		return false;
	}

	public final boolean handlePointer(int xPos, int yPos)
	{
		// The base class gets the tap first. If it consumes the tap, this screen ignores it.
		if (super.handlePointer(xPos, yPos))
		{
			return true;
		}
		
		// The hit box is the 192-pixel board, starting 12 pixels before the first cell centre.
		// With boardOffsetX 36, x taps between 24 and 216 are on the board.
		int boardEndY = this.boardOffsetY - 12;
		int boardEndY2 = boardEndY + 192;
		int boardEndX = this.boardOffsetX - 12;
		int boardEndX2 = boardEndX + 192;
		int bottomBarHeight = GameScreen.getImageHeight(19);
		// The middle half of the bottom bar, from width / 4 to 3 * width / 4, acts as the button.
		int button1MaxX = this.width / 4;
		int buttonBottom = this.height - bottomBarHeight;
		
		switch(this.state)
		{
		case CHOOSE_MOVE:
		case CHOOSE_MOVE_ALT:
		case ANIM_MOVE_DONE:
		case 105:
			if (xPos > boardEndX && xPos < boardEndX2 &&
					yPos > boardEndY && yPos < boardEndY2)
			{
				// New cursor position
				int row = (yPos - boardEndY) / 24;
				int col = (xPos - boardEndX) / 24;
				int cellIndex = (row << 3) + col;
				
				// A first tap moves the cursor, a second tap on the same cell places.
				if (this.lastCellIndex != cellIndex)
				{
					this.cursorX = col;
					this.cursorY = row;
					this.startCursorMove();
					this.lastCellIndex = cellIndex;
					break;
				}
				byte currentPlayer = this.players[this.sideToMove];
				if (this.tryPlace(this.cursorX, this.cursorY, currentPlayer, true))
				{									
					this.playerAddedCells.removeAllElements();
					this.opponentAddedCells.removeAllElements();

					// Show the flipping pieces.
					this.beginFlipAnimation(currentPlayer);
					this.lastPlacedX = this.cursorX;
					this.lastPlacedY = this.cursorY;
					this.startPlacing();
					this.waiting = true;
				}
			}
			break;

		case NO_MOVE_PAUSE:
			if (xPos > button1MaxX && xPos < button1MaxX * 3 && yPos >= buttonBottom && yPos <= buttonBottom + bottomBarHeight)
			{
				this.advanceTurn(this.cursorX, this.cursorY);
			}
			break;

		case PRACTICE_MOVE_ANY:
			if (xPos > boardEndX && xPos < boardEndX2 &&
					yPos > boardEndY && yPos < boardEndY2)
			{
				// A tap selects a cell; a second tap on that cell acts like FIRE.
				int row = (yPos - boardEndY) / 24;
				int col = (xPos - boardEndX) / 24;
				
				// A tap on the current practice cell acts as FIRE. Otherwise the cursor moves and
				// shows whether the cell is free.
				if (this.cursorX == col && this.cursorY == row)
				{
					this.handleKey(KEY_STROKE_FIRE);
					break;
				}
				this.cursorX = col;
				this.cursorY = row;
				
				this.moveCursorTo(this.cursorX, this.cursorY);
				int cellIndex = (this.cursorY << 3) + this.cursorX;
				
				if (this.board[cellIndex] == 0 && BoardScreen.occupancy[cellIndex] == -1)
				{
					this.cursorSprite.setFrame(31);
					break;
				}
				this.cursorSprite.setFrame(32);
			}
			break;

		case EDIT_BOARD:
			if (xPos > boardEndX && xPos < boardEndX2 &&
					yPos > boardEndY && yPos < boardEndY2)
			{
				int row = (yPos - boardEndY) / 24;
				int col = (xPos - boardEndX) / 24;
				// In the editor a tap on the marked cell cycles it as FIRE does, and a tap
				// elsewhere moves the mark.
				if (this.scroll == col && this.count == row)
				{
					this.handleKey(KEY_STROKE_FIRE);
					break;
				}
				this.scroll = col;
				this.count = row;
			}
			break;

		case STATE_READY:
			if (xPos > button1MaxX && xPos < button1MaxX * 3 && yPos > buttonBottom && yPos < buttonBottom + bottomBarHeight)
			{
				this.setDeadFrames();
				this.state = SHOW_HISTORY;
			}
			break;

		default:
			break;
		}
		return false;
	}

	// Rebuilds the side sprites with the two pieces swapped, as the checkers swap does, so the
	// pieces on the board keep their look while their values change sides.
	private void swapSides()
	{
		Sprite piece = this.pieceOne;
		this.pieceOne = this.pieceTwo;
		this.pieceTwo = piece;
		this.initCursors();
		this.pieceThree = new Sprite(this.pieceOne, 0);
		this.pieceFour = new Sprite(this.pieceTwo, 0);
		this.hintSprite.release();
		// The hint sprite is rebuilt from the swapped bodies so it matches the new looks.
		this.hintSprite = new Sprite(this.pieceOne.getBodyIndex(), this.pieceTwo.getBodyIndex());
		this.hintSprite.hideParts(false, false);
		for (int i = 0; i < this.flipSprites.length; i++)
		{
			boolean firstHalf = i < this.flipSprites.length >> 1;
			this.flipSprites[i] = new Sprite(firstHalf ? this.pieceOne : this.pieceTwo, firstHalf ? 23 : 24);
			this.flipSprites[i].setPlaying(false);
		}
		// The cursor follows the side to move, as advanceTurn would set it.
		this.cursorSprite = this.sideToMove == 0 ? this.pieceOne : this.pieceTwo;
		this.moveCursorTo(this.cursorX, this.cursorY);
	}

	public final void onPause()
	{
		// Undo the last move.
		if (GameScreen.confirmDialogOpen && !BoardScreen.touched && BoardScreen.rightSelected)
		{
			// Undo of the last exchange. Cells the side other than players[0] flipped go back to
			// value 1, cells players[0] flipped go back to 3, and both placed cells are emptied.
			int cellIndex = (this.hintY << 3) + this.hintX;
			for (int j = 0; j < this.opponentAddedCells.size(); j++)
			{      
				byte cellValue = ((Integer)this.opponentAddedCells.elementAt(j)).byteValue();
				this.board[cellValue] = 1;
				this.lastFlippedCell = cellValue;
			}
			// hintX and hintY hold the last placement by the side whose value is 3. That cell is
			// emptied here.
			this.board[cellIndex] = 0;
            
			int lastCell = (this.lastPlacedY << 3) + this.lastPlacedX;
			for (int k = 0; k < this.playerAddedCells.size(); k++)
			{
				byte pieceValue = ((Integer)this.playerAddedCells.elementAt(k)).byteValue();
				this.lastAddedCell = pieceValue;
				this.board[pieceValue] = 3;
			}

			// When the last cell restored in both lists is the same, it is set by the parity of
			// swapsDone, which counts colour swaps.
			if (this.lastFlippedCell == this.lastAddedCell)
			{
				if (this.swapsDone % 2 == 0)
				{
					this.board[this.lastFlippedCell] = 3;
				}
				else
				{
					this.board[this.lastFlippedCell] = 1;
				}
			}
			// The last local placement is emptied after the flipped cells are restored, so it ends
			// empty even if a list named it.
			this.board[lastCell] = 0;
			this.boardLogic.setBoard(this.board);
    
			OthelloScreen.scoreWhite = 0;
			OthelloScreen.scoreBlack = 0;
			// Both sides are recounted by raw value: value 1 counts into scoreBlack and any other
			// piece into scoreWhite.
			for (int p = 0; p < this.board.length; p++)
			{
				if (this.board[p] != 0)
				{
					if (this.board[p] == 1)
					{
						OthelloScreen.scoreBlack++;
					}
					else
					{
						OthelloScreen.scoreWhite++;
					}
				}
			}
			BoardScreen.undosLeft--;
			GameScreen.confirmDialogOpen = false;
			BoardScreen.rightSelected = false;
		}
		
		// Swap the colors of all pieces.
		if (GameScreen.confirmDialogOpen && !BoardScreen.touched && BoardScreen.leftSelected)
		{  
			// The colour swap exchanges values 1 and 3 on every occupied cell. swapSides then
			// swaps the sprites too, so each piece keeps its look while it changes sides.
			for (int i = 0; i < this.board.length; i++)
			{
				if (this.board[i] != 0)
				{
					if (this.board[i] == 1)
					{
						this.board[i] = 3;
					}
					else
					{
						this.board[i] = 1;
					}
				}
			}
			OthelloScreen.scoreWhite = 0;
			OthelloScreen.scoreBlack = 0;
			this.swapSides();
			for (int i = 0; i < this.board.length; i++)
			{
				if (this.board[i] != 0)
				{
					if (this.board[i] == 1)
					{
						OthelloScreen.scoreBlack++;
					}
					else
					{
						OthelloScreen.scoreWhite++;
					}
				}
			}               
			this.boardLogic.setBoard(this.board);
			BoardScreen.swapsLeft--; 
			this.swapsDone++;
			GameCanvas.instance.menuPrimary.reset();
			GameScreen.confirmDialogOpen = false;
			BoardScreen.leftSelected = false;
			// After a swap, legality is taken from tryPlace on board rather than from boardLogic.
			this.hintShown = true;
		}	  
		
		switch (this.state)
		{
		case CHOOSE_MOVE:
		case CHOOSE_MOVE_ALT:
			// When a script step is pending, openDialog decides what happens. If it returns false,
			// the step runs and the script advances at once; if it returns true, the step runs and
			// the dialog stays up.
			if (this.stepPending)
			{
				this.stepPending = false;
				if (!this.openDialog())
				{
					this.runStep();
					this.advanceStep();
					break;
				}
				this.runStep();
			}
			break;

		case COMPUTER_MOVE:
			if (this.stepPending)
			{
				this.stepPending = false;
				if (!this.openDialog())
				{
					this.runStep();
					this.advanceStep();
				}
				else
				{						
					this.runStep();
				}
			}
			// The computer picks its cell and places the piece.
			if (++this.frameCounter > 2)
			{
				byte [] targetCoord;

				if (this.pendingIndex >= 0)
				{
					byte targetCell = this.pathData[this.pendingIndex]; 
					targetCoord = new byte[2];
					// Cell numbers are turned into 1-based row and column to match what chooseMove
					// returns. For example, cell 19 gives row 2, column 3, stored as {3, 4}, and
					// the lines after this block subtract 1 again.
					targetCoord[0] = (byte)(targetCell / 8);
					targetCoord[1] = (byte)(targetCell - (targetCoord[0] << 3));
					targetCoord[1]++;
					targetCoord[0]++;
				}
				else if (this.stepIndex >= 0)
				{
					byte targetCell = this.scriptTargets[this.stepIndex][1]; 
					targetCoord = new byte[2];
					targetCoord[0] = (byte)(targetCell / 8);
					targetCoord[1] = (byte)(targetCell - (targetCoord[0] << 3));
					targetCoord[1]++;
					targetCoord[0]++;
				}
				else
				{
					targetCoord = this.computerPlayer.chooseMove(this.board);
				}
				
				// chooseMove and the two branches above both give 1-based {row, column}, so 1 is
				// subtracted here.
				this.cursorX = targetCoord[1] - 1;
				this.cursorY = targetCoord[0] - 1;
				
				this.moveCursorTo(this.cursorX, this.cursorY);
				this.cursorSprite.setPlaying(true);
				byte currentPlayer = this.players[this.sideToMove];
				
				// The computer's placement skips beginFlipAnimation here: PLACE_PIECE calls it
				// later and turns the marks into flips. If the chosen cell is not legal, the
				// computer passes through advanceTurn.
				if (this.tryPlace(this.cursorX, this.cursorY, currentPlayer, true))
				{
					this.startPlacing();
					break;
				}
				this.advanceTurn(this.cursorX, this.cursorY);
			}
			break;
			
		case ANIM_MOVE_DONE:
			// The cursor is moving into position.
			this.hintSprite.updateParts();
			// The cursor glides for 4 calls. Then the turn resumes and frame 18 or 11 shows
			// whether the cell is legal.
			if (++this.frameCounter >= 4)
			{
				this.moveCursorTo(this.cursorX, this.cursorY);
				this.moveCursorTo(this.cursorX, this.cursorY);
				this.state = this.moveLog[this.sideToMove];
				byte currentPlayer = this.players[this.sideToMove];
				byte oppPlayer = this.players[1 - this.sideToMove];
				
				// Legality comes from tryPlace after a swap, from hasTarget during a script step,
				// and from boardLogic otherwise.
				if (this.hintShown)
				{
					if (this.tryPlace(this.cursorX, this.cursorY, currentPlayer, false))
					{
						this.cursorSprite.setFrame(18);
					}
					else
					{
						this.cursorSprite.setFrame(11);
					}
				}
				else if (this.stepIndex >= 0)
				{
					if (this.hasTarget((this.cursorY << 3) + this.cursorX))
					{
						this.cursorSprite.setFrame(18);
					}
					else
					{
						this.cursorSprite.setFrame(11);
					}
				}
				else if (this.boardLogic.canPlace(this.cursorX, this.cursorY, currentPlayer, oppPlayer))
				{
					this.cursorSprite.setFrame(18);
				}
				else
				{
					this.cursorSprite.setFrame(11);
				}
				this.hintSprite.hideParts(false, false);
			}
			break;
			
		case ANIM_FLIP_WHITE:
			// Each half of a flip runs 3 calls: two advance the sprites and the third stops them
			// and moves on. With PLACE_PIECE's 4 calls, commitMove runs on the 10th call after
			// startPlacing.
			if (++this.frameCounter >= 3)
			{
				// ANIM_FLIP_WHITE, used when players[0] moved, plays the pieceTwo half first, in
				// slots 32 and up. ANIM_FLIP_WHITE_DONE then plays the pieceOne half.
				for (int i = this.flipSprites.length >> 1; i < (this.flipSprites.length >> 1) + this.animatedSpriteCount; i++)
				{
					this.flipSprites[i].setPlaying(false);
				}
				this.frameCounter = 0;
				this.state = ANIM_FLIP_WHITE_DONE;
				break;
			}
			for (int i = this.flipSprites.length >> 1; i < (this.flipSprites.length >> 1) + this.animatedSpriteCount; i++)
			{
				this.flipSprites[i].advance();
			}
			break;
			
		case ANIM_FLIP_WHITE_DONE:
			if (++this.frameCounter >= 3)
			{
				for (int i = 0; i < this.animatedSpriteCount; i++)
				{
					this.flipSprites[i].setPlaying(false);
				}
				this.animatedSpriteCount = 0;
				this.commitMove(this.cursorX, this.cursorY);
				break;
			}
			for (int i = 0; i < this.animatedSpriteCount; i++)
			{
				this.flipSprites[i].advance();
			}
			break;
			
		case ANIM_FLIP_BLACK:
			if (++this.frameCounter >= 3)
			{
				for (int i = 0; i < this.animatedSpriteCount; i++)
				{
					this.flipSprites[i].setPlaying(false);
				}
				this.frameCounter = 0;
				this.state = ANIM_FLIP_BLACK_DONE;
				break;
			}
			for (int i = 0; i < this.animatedSpriteCount; i++)
			{
				this.flipSprites[i].advance();
			}
			break;
			
		case ANIM_FLIP_BLACK_DONE:
			if (++this.frameCounter >= 3)
			{
				for (int i = this.flipSprites.length >> 1; i < (this.flipSprites.length >> 1) + this.animatedSpriteCount; i++)
				{
					this.flipSprites[i].setPlaying(false);
				}
				this.animatedSpriteCount = 0;
				this.commitMove(this.cursorX, this.cursorY);
				break;
			}
			for (int i = this.flipSprites.length >> 1; i < (this.flipSprites.length >> 1) + this.animatedSpriteCount; i++)
			{
				this.flipSprites[i].advance();
			}
			break;

		case PLACE_PIECE:			
			// On the 4th call the placement ends and the flip starts for the side to move.
			if (++this.frameCounter > 3)
			{
				piecesPlaced++;
				this.beginFlipAnimation(this.players[this.sideToMove]);
			}
			break;

		case PRACTICE_MOVE_PAUSE:
			// The pause is entered with frameCounter at -9, so the ninth call brings it to 0 and
			// hands the turn on.
			if (++this.frameCounter == 0)
			{
				this.advanceTurn(this.cursorX, this.cursorY);
			}
			break;

		case JUMP_TO_MOVE:
			if (++this.frameCounter > 2)
			{
				// The cursor steps toward the chosen cell every third call. Once moveTowards
				// reports arrival, tryPlaceAt acts on that cell.
				if (BoardScreen.moveTowards(this.cursorSprite, this.boardOffsetX, this.boardOffsetY, 24, 24, this.cursorX, this.cursorY))
				{
					this.tryPlaceAt(this.cursorX + (this.cursorY << 3));
					break;
				}
				this.frameCounter = 0;
			}							   
			break;	

		case SHOW_HISTORY:
			// The first call starts the intro transition if history was loaded. After 12 more
			// calls the side to move gets its state.
			if (this.frameCounter == 0)
			{
				if (this.history != null)
				{
					this.beginTransition(this.history[0], this.history[1], 10, this.pageCount, this.width - 20, 192);
				}
				this.frameCounter++;
				break;
			}
			if (++this.frameCounter > 12)
			{
				this.state = this.moveLog[this.sideToMove];
			}
			break;
				
		case ANIM_GAME_OVER_DONE:
			// After 19 calls the final state is entered and the results are sent.
			if (++this.frameCounter > 18)
			{
				this.state = ANIM_GAME_OVER;
				this.sendMove();
			}	
			break;

		default:
			break;
		}
		
		// The cursor sprite animates every call, whatever the state.
		this.cursorSprite.advance();
	}

	// Checks whether a piece can be placed; when committing, marks the captured pieces.
	private boolean tryPlace(int cellX, int cellY, byte currentPlayer, boolean commit)
	{
		boolean validMove = false;
		
		// During a script step, only the step's target cells count. A check without commit just
		// returns that answer, and with commit an allowed cell still goes through the full scan
		// below so captures get marked.
		if (this.stepIndex >= 0)
		{
			boolean result = this.hasTarget((cellY << 3) + cellX);
			if (!commit) 
			{ 
				return result;
			}
			if (commit && !result) { return result; }
		}
		
		// Determine if the piece can be placed in this spot.
		if (this.board[(cellY << 3) + cellX] != 0)
		{
			return false;
		}
		
		// Scan each direction in turn.
		for (int j = 0; j < directionOffsets.length; j += 2)
		{
			// The stepping values to check in each direction.
			int directionX = directionOffsets[j];
			// directionOffsets holds (x, y) pairs, so j steps by 2 over eight directions.
			int directionY = directionOffsets[j + 1];
			
			int checkX = cellX + directionX;
			int checkY = cellY + directionY;
			
			// found keeps the walk going. It turns false when the walk leaves the board, reaches
			// an empty cell or ends on the mover's own piece.
			boolean found = true;
			if (checkX >= 0 && checkX < 8 && checkY >= 0 && checkY < 8)
			{
				int blockIndex = (checkY << 3) + checkX;
				
				// The adjacent space must hold an opponent's piece.
				if (this.board[blockIndex] != currentPlayer && this.board[blockIndex] != 0)
				{
					// Continue over opponent pieces until we reach one of our own.
					do
					{
						// Any non-zero cell that is not the mover's counts as an opponent here,
						// including negative cells that are mid-flip.
						checkX += directionX;
						checkY += directionY;
						
						if (checkX >= 0 && checkX < 8 && checkY >= 0 && checkY < 8)
						{
							int endIndex = (checkY << 3) + checkX;
							if (this.board[endIndex] == currentPlayer)
							{
								found = false;
								// Without commit, the first direction that closes a line answers
								// true at once. With commit, every direction is scanned so that
								// all captured lines get marked.
								if (commit)
								{
									// Mark and animate the pieces in between.
									int x = cellX + directionX;
									int y = cellY + directionY;
									byte blackPiece = this.players[0];
									do
									{
										this.flippedMarks[(y << 3) + x] = currentPlayer;
										// Each captured cell takes slot animatedSpriteCount in the
										// first half and the same slot plus 32 in the second. With
										// 32 slots per half, animatedSpriteCount is the number of
										// captured cells.
										int animIndex1 = this.animatedSpriteCount;
										int animIndex2 = this.animatedSpriteCount + (this.flipSprites.length >> 1);
										
										Sprite sprite = this.flipSprites[animIndex1];
										sprite.setX(this.boardOffsetX + x * 24);
										sprite.setY(this.boardOffsetY + y * 24);
										sprite.setPlaying(true);
										// Frames 23 and 24 swap between the halves depending on
										// who moves, so the flip plays toward the mover's look.
										if (currentPlayer != blackPiece)
										{
											sprite.setFrame(23);
										}
										else
										{
											sprite.setFrame(24);
										}
										sprite.advance();
										this.flipSprites[animIndex1] = sprite;

										sprite = this.flipSprites[animIndex2];
										sprite.setX(this.boardOffsetX + x * 24);
										sprite.setY(this.boardOffsetY + y * 24);
										sprite.setPlaying(true);
										if (currentPlayer != blackPiece)
										{
											sprite.setFrame(24);
										}
										else
										{
											sprite.setFrame(23);
										}
										sprite.advance();
										this.flipSprites[animIndex2] = sprite;
										
										this.animatedSpriteCount++;
										x += directionX;
										y += directionY;
									} while (x != checkX || y != checkY);
									// A committing move by the side whose value is 3 is remembered
									// for the undo in onPause.
									if (currentPlayer == 3)
									{
										this.hintX = cellX;
										this.hintY = cellY;
									}
									validMove |= true;
									// A continue in a do-while jumps to its condition. found is
									// false here, so this walk ends and the next direction starts.
									continue;
								}
								return true;
							}
							// Another opponent piece extends the line, and the walk continues.
							if (this.board[endIndex] != 0)
							{
								continue;
							}
						}
						found = false;
					} while (found);
				}
			}
		}
		return validMove;
	}

	private void startPlacing()
	{
		// A piece placed on a bonus cell bumps that bonus sprite's frame by one.
		this.cursorSprite.setFrame(30);
		this.frameCounter = 0;
		this.state = PLACE_PIECE;
		
		// Let a bonus piece under the new piece react.
		int cellIndex = this.cursorX + (this.cursorY << 3);
		if (this.layout != null && BoardScreen.occupancy[cellIndex] != -1)
		{
			byte spriteNum = BoardScreen.occupancy[cellIndex];
			this.boardPieces[spriteNum].setFrame(this.boardPieces[spriteNum].getFrame() + 1);
		}
	}
        
	private void beginFlipAnimation(int player)
	{
		// The player given selects which flip half plays first: players[0] uses ANIM_FLIP_WHITE,
		// and any other value uses ANIM_FLIP_BLACK.
		if (player != this.players[0])
		{
			this.state = ANIM_FLIP_BLACK;
		}
		else
		{
			this.state = ANIM_FLIP_WHITE;
		}
		
		for (int i = 0; i < this.board.length; i++)
		{
			// Each marked cell is stored as its negative, for example 3 becomes -3. drawPieces
			// skips it because it matches neither side, so only the flip sprites show there until
			// commitMove's Math.abs restores it.
			if (this.flippedMarks[i] != 0)
			{
				if (player == this.players[0])
				{
					Integer addedCell = new Integer(i);    
					this.playerAddedCells.addElement(addedCell);
				}
				else
				{
					Integer flippedCell = new Integer(i);
					this.opponentAddedCells.addElement(flippedCell);
				}
				// Flip this place temporarily to prevent overlap with the
				// other flipping pieces.
				this.board[i] = (byte)(-1 * this.flippedMarks[i]);
				// Remove the mark.
				this.flippedMarks[i] = 0;
			}
		}
		// Set the timer for the animation.
		this.frameCounter = 0;
		this.cursorSprite.setFrame(0);
	}    

	// Places, removes or clears a bonus piece at the given cell.
	private void tryPlaceAt(int targetIndex)
	{
		// A cell holding a piece is emptied and the turn pauses for nine calls before handing on.
		if (this.board[targetIndex] != 0)
		{
			this.board[targetIndex] = 0;
			this.boardLogic.setBoard(this.board);
			this.cursorY = targetIndex / 8;
			this.cursorX = targetIndex - (this.cursorY << 3);
			this.moveCursorTo(this.cursorX, this.cursorY);
			this.cursorSprite.setPlaying(true);
			this.cursorSprite.setFrame(36);
			this.frameCounter = -9;
			this.state = PRACTICE_MOVE_PAUSE;
			return;
		}
		// A cell holding a bonus loses that bonus and pauses the same way.
		if (BoardScreen.occupancy[targetIndex] != -1)
		{
			byte spriteIndex = BoardScreen.occupancy[targetIndex];
			this.boardPieces[spriteIndex].setPlaying(false);
			BoardScreen.occupancy[targetIndex] = -1;
			this.board[targetIndex] = 0;
			this.boardLogic.setBoard(this.board);
			this.cursorY = targetIndex / 8;
			this.cursorX = targetIndex - (this.cursorY << 3);
			this.moveCursorTo(this.cursorX, this.cursorY);
			this.cursorSprite.setPlaying(true);
			this.cursorSprite.setFrame(36);
			this.frameCounter = -9;
			this.state = PRACTICE_MOVE_PAUSE;
			return;
		}
		// Take a free piece of kind 4 and put it on the cell.
		int spriteIndex;
		// An empty cell gets the first inactive bonus sprite of kind 4. The search has no bound,
		// so at least one such sprite must be free.
		for (spriteIndex = 0; this.boardPieces[spriteIndex].isActive() || this.boardPieces[spriteIndex].kind != 4; spriteIndex++)
		{
		}
		Sprite sprite = this.boardPieces[spriteIndex];
		int yPos = targetIndex / 8;
		int xPos = targetIndex - (yPos << 3);

		this.cursorY = yPos;
		this.cursorX = xPos;
		sprite.setPlaying(true);
		sprite.setFrame(2);
		sprite.setPosition(this.boardOffsetX + xPos * 24, this.boardOffsetY + yPos * 24);
		// Setting kind to 3 retags this sprite as kind 3. When a piece is later placed on this
		// cell, commitMove takes the kind-3 path.
		sprite.kind = 3;
		BoardScreen.occupancy[targetIndex] = (byte) spriteIndex;
		// Placing the marker ends the turn at once.
		this.advanceTurn(this.cursorX, this.cursorY);
	}
    
	/**
	 * Called after both flip halves. It puts the mover's piece down, restores the flipped cells,
	 * follows the path, updates boardLogic and then either acts on a bonus under the cell or hands
	 * the turn on.
	 */
	private void commitMove(int x, int y)
	{
		int targetIndex = (y << 3) + x;
		this.board[targetIndex] = this.players[this.sideToMove];	
		
		// Flip each tile back.
		for (int i = 0; i < this.board.length; i++)
		{
			// Flipped cells were stored negative by beginFlipAnimation. Taking the absolute value
			// gives them the mover's value, since their marks held that value.
			this.board[i] = (byte)Math.abs(this.board[i]);
		}
		// The path advances only while moves match it. Because || stops early, a mismatch ends it
		// without incrementing. For example, with a 2-cell path, a match at index 0 moves to 1,
		// and a match at 1 goes to 2, past the end, so it becomes -1.
		if (this.pendingIndex >= 0 && (targetIndex != this.pathData[this.pendingIndex] || ++this.pendingIndex > this.pathData.length - 1))
		{
			this.pendingIndex = -1;
		}
		this.boardLogic.applyMove(x, y, this.players[this.sideToMove], this.players[1 - this.sideToMove]);
			
		if (this.layout != null && BoardScreen.occupancy[targetIndex] != -1)
		{
			// A bonus piece lies under the placed piece.
			this.cursorX = x;
			this.cursorY = y;
			// The cursor is saved so the kind-4 practice branch can put it back on the placed
			// cell.
			int savedX = this.cursorX;
			int savedY = this.cursorY;
			int cellIndex = (this.cursorY << 3) + this.cursorX;
			byte spriteIndex = BoardScreen.occupancy[cellIndex];
			// The bonus is taken off the cell before its kind is handled, so it triggers only
			// once.
			BoardScreen.occupancy[cellIndex] = -1;
			
			switch (this.boardPieces[spriteIndex].kind)
			{
			// Kinds 1 and 2 are pickups. A side coded 1 adds to LevelScreen.scores[1] or [2],
			// stats[0] and [1] count side 0's pickups, and stats[2] and [3] count side 1's.
			case 1:
				if (this.moveLog[this.sideToMove] == 1)
				{
					LevelScreen.scores[1]++;
				}
				if (this.sideToMove == 0)
				{
					this.stats[0]++;
					break;
				}
				this.stats[2]++;
				break;
			case 2:
				if (this.moveLog[this.sideToMove] == 1)
				{
					LevelScreen.scores[2]++;
				}
				if (this.sideToMove == 0)
				{
					this.stats[1]++;
					break;
				}
				this.stats[3]++;
				break;
			// Kind 3 removes the piece just placed and pauses nine calls before the turn passes.
			case 3:
				this.board[cellIndex] = 0;
				this.boardPieces[spriteIndex].setPlaying(false);
				this.boardLogic.setBoard(this.board);
				this.cursorY = cellIndex / 8;
				this.cursorX = cellIndex - (this.cursorY << 3);
				this.moveCursorTo(this.cursorX, this.cursorY);
				this.cursorSprite.setPlaying(true);
				this.cursorSprite.setFrame(36);
				this.frameCounter = -9;
				this.state = PRACTICE_MOVE_PAUSE;
				return;
				
			// Kind 4 lets the mover act on any cell through tryPlaceAt. A side coded 3 picks the
			// cell by weight, and other sides pick it in PRACTICE_MOVE_ANY.
			case 4:
				this.boardPieces[spriteIndex].setPlaying(false);
				if (this.moveLog[this.sideToMove] == 3)
				{
					// The computer rates each candidate cell and picks the best one.
					int bestCell = 0;
					// Each candidate scores its cellWeights entry plus a situational term. For
					// example, an empty corner 0 that only the opponent could take scores 10 + 14
					// = 24. Cell 2 holding an opponent piece that only the mover could take if
					// empty scores 4 + 15 + 4 + 14 = 37.
					int curWeight = -999999;
					for (int i = 0; i < OthelloScreen.weightedCells.length; i++)
					{
						byte cellIndexWeight = OthelloScreen.weightedCells[i];
						int key = 0;
						byte placingPlayer = this.players[this.sideToMove];
						if (this.board[cellIndexWeight] == placingPlayer)
						{
							// A cell already holding the mover's piece starts 11 lower.
							key -= 11;							
						}
						
						int calcWeight;  
						if (BoardScreen.occupancy[cellIndexWeight] != -1)
						{
							// A cell with a bonus gets -999999, so it wins only when nothing
							// better comes before it.
							calcWeight = -999999;
						}
						else 
						{
							int criticalPosY = cellIndexWeight / 8;
							int criticalPosX = cellIndexWeight - (criticalPosY << 3);
							
							if (this.board[cellIndexWeight] == 0)
							{
								// For an empty cell, a mover's move there counts -7 and an
								// opponent's move counts +14.
								calcWeight = key
										+ (this.tryPlace(criticalPosX, criticalPosY, placingPlayer, false) ? -7 : 0)
										+ (this.tryPlace(criticalPosX, criticalPosY, this.players[1 - this.sideToMove], false) ? 14 : 0);
							}
							else
							{
								byte oldValue = this.board[cellIndexWeight];
								// The cell is emptied for a moment so tryPlace can ask who could
								// play there, and restored below; an opponent piece on it adds 4.
								this.board[cellIndexWeight] = 0;
								int emptyWeight = key + (this.tryPlace(criticalPosX, criticalPosY, placingPlayer, false) ? 15 : 0);
								byte opponentPiece = this.players[1 - this.sideToMove];
								if (oldValue == opponentPiece)
								{
									emptyWeight += 4;
								}
								calcWeight = emptyWeight + (this.tryPlace(criticalPosX, criticalPosY, opponentPiece, false) ? -20 : 14);
								this.board[cellIndexWeight] = oldValue;
							}
						}
						
						int totalWeight = OthelloScreen.cellWeights[i] + calcWeight;
						// Equal totals are settled by one random bit, so among tied cells a later
						// one replaces the current best half the time.
						if (totalWeight == curWeight)
						{
							// Break ties at random.
							if ((ImageDrawer.randomBits() & 1) == 1)
							{
								curWeight = totalWeight;
								bestCell = cellIndexWeight;
							}
						}
						else if (totalWeight > curWeight)
						{
							curWeight = totalWeight;
							bestCell = cellIndexWeight;
						}
					}
					// Move the cursor to the best location.
					this.cursorSprite.setFrame(32);
					this.cursorY = bestCell / 8;
					this.cursorX = bestCell - (this.cursorY << 3);
					// The cursor then travels there in JUMP_TO_MOVE, and tryPlaceAt acts on
					// arrival.
					this.state = JUMP_TO_MOVE;
					this.frameCounter = 0;
					return;
				}
				// In practice mode the cursor shows frame 31 on an empty cell and 32 on a taken
				// one, and stays on the placed cell.
				if (this.board[cellIndex] == 0)
				{
					this.cursorSprite.setFrame(31);
				}
				else
				{								
					this.cursorSprite.setFrame(32);
				}
				this.state = PRACTICE_MOVE_ANY;								
				this.cursorX = savedX;
				this.cursorY = savedY;
				this.cursorSprite.setPlaying(true);
				this.updateCursors();
				// A pending script step runs as in onPause, but only when a step is active.
				if (this.stepPending)
				{
					this.stepPending = false;
					if (this.stepIndex >= 0)
					{
						if (!this.openDialog())
						{
							this.runStep();
							this.advanceStep();
							return;
						}
						this.runStep();
					}
				}
				return;
			// Kind 5 flips sideToMove back so that advanceTurn's increment returns to the mover.
			// The counter it bumps is the one advanceTurn then lowers, so the extra turn costs
			// nothing on the turn limit.
			case 5:
				// The same player moves again.
				this.sideToMove = (byte)(1 - this.sideToMove);
				if (this.turnsLeftTwo >= 0)
				{
					if (this.sideToMove == 0)
					{
						this.turnsLeftOne++;
						break;
					}
					this.turnsLeftTwo++;
				}
				break;
			default:
				break;
			}
			// After a bonus the turn passes from the placed cell, or from wherever the handling
			// moved the cursor.
			this.advanceTurn(this.cursorX, this.cursorY);
			return;
		}
		this.advanceTurn(x, y);
	}

	// This does all of the turn changing behavior.
	private void advanceTurn(int targetX, int targetY)
	{
		// When turnsLeftTwo is 0 or more, both counters limit the game. One counts down per turn of
		// side 0 and the other per turn of side 1. Reaching zero ends the game further down.
		if (this.turnsLeftTwo >= 0)
		{
			if (this.sideToMove == 0)
			{
				this.turnsLeftOne--;
			}
			else
			{
				this.turnsLeftTwo--;
			}					
		}
		
		// sideToMove indexes both players and moveLog, so it alternates 0 and 1.
		if (++this.sideToMove >= this.moveLog.length) { this.sideToMove = 0; }
		
		// Switch sprites based on the current player.
		switch (this.sideToMove)
		{					
		case 0:
			this.cursorSprite = this.pieceOne;
			break;
		case 1:
			this.cursorSprite = this.pieceTwo;
			break;
		default:
			break;
		}
		
		// Count up the board tiles held by each player and see if the next
		// player has any valid move left.
		boolean nextCanGo = false;
		byte playerA = this.players[0];
		byte playerB = this.players[1];
		byte activePlayer = this.players[this.sideToMove];
		byte changeTo = this.players[1 - this.sideToMove];
		OthelloScreen.scoreWhite = 0;
		OthelloScreen.scoreBlack = 0;
		for (int i = 0; i < this.board.length; i++)
		{
			byte currentCell;
			if ((currentCell = this.board[i]) == playerA)
			{
				OthelloScreen.scoreBlack++;
			}
			else if (currentCell == playerB)
			{
				OthelloScreen.scoreWhite++;
			}
			else if (!nextCanGo)
			{
				int row = i / 8;
				int col = i - (row << 3);
				if (!this.hintShown)
				{
					nextCanGo |= this.boardLogic.canPlace(col, row, activePlayer, changeTo);
				}
				else
				{	
					nextCanGo |= this.tryPlace(col, row, activePlayer, false);
				}
			}
		}

		// The piece lead is scaled by levelData[0][0]. For example, 40 to 24 with a factor of 5
		// gives 16 * 5 = 80, which goes to whichever side leads.
		int pctl = Math.abs(OthelloScreen.scoreWhite - OthelloScreen.scoreBlack) * GameScreen2.levelData[0][0];
		// If either count is zero, the whole block is skipped and the game ends through the
		// wiped-out path at the end.
		if (OthelloScreen.scoreWhite != 0 && OthelloScreen.scoreBlack != 0)
		{
			// moveCount collects side 0's points and score collects side 1's. Pickup counts are
			// weighted by levelData[0][1] and [0][2], and a tie gives the lead points to side 1.
			if (OthelloScreen.scoreBlack > OthelloScreen.scoreWhite)
			{
				LevelScreen.canContinue = true;
				this.moveCount = pctl + this.stats[0] * GameScreen2.levelData[0][1] +
						this.stats[1] * GameScreen2.levelData[0][2];
				this.score = this.stats[2] * GameScreen2.levelData[0][1] + 
						this.stats[3] * GameScreen2.levelData[0][2];
			}
			else
			{
				LevelScreen.canContinue = false;				
				this.moveCount = this.stats[0] * GameScreen2.levelData[0][1] +
						this.stats[1] * GameScreen2.levelData[0][2];						
				this.score = pctl + this.stats[2] * GameScreen2.levelData[0][1] + 
						this.stats[3] * GameScreen2.levelData[0][2];
			}
			
			// A full board ends the game. phase is 0 on a tie, otherwise the winning side's code,
			// and only a winner coded 1 may continue.
			if (OthelloScreen.scoreBlack + OthelloScreen.scoreWhite == 64) 
			{
				this.state = ANIM_GAME_OVER; 
				this.phase = OthelloScreen.scoreBlack == OthelloScreen.scoreWhite ? (byte) 0 : 
					OthelloScreen.scoreBlack > OthelloScreen.scoreWhite ? this.moveLog[0] : this.moveLog[1];
				LevelScreen.canContinue = this.phase == 1;
				LevelScreen.playerName = OthelloScreen.scoreBlack == OthelloScreen.scoreWhite ? null : 
						OthelloScreen.scoreBlack > OthelloScreen.scoreWhite ? this.playerOneName : this.playerTwoName;
			}
			else if (!nextCanGo)
			{
				// On the first call with no move, the turn stops on the pass message. FIRE calls
				// back in while still in NO_MOVE_PAUSE, and if the next side cannot move either,
				// the game ends.
				if (this.state != NO_MOVE_PAUSE)
				{
					this.state = NO_MOVE_PAUSE;
					return;
				}
				// Both players have run out of moves.
				this.state = ANIM_GAME_OVER;
				this.phase = OthelloScreen.scoreBlack == OthelloScreen.scoreWhite ? (byte) 0 : 
					OthelloScreen.scoreBlack > OthelloScreen.scoreWhite ? this.moveLog[0] : this.moveLog[1];
				LevelScreen.canContinue = this.phase == 1;
				LevelScreen.playerName = OthelloScreen.scoreBlack == OthelloScreen.scoreWhite ? null : 
						OthelloScreen.scoreBlack > OthelloScreen.scoreWhite ? this.playerOneName : this.playerTwoName;
			}
			else // The next player has work to do.
			{
				this.state = this.moveLog[this.sideToMove];
				
				int frameVal;
				// frameVal is the local side's total: moveCount when side 0 is coded 1, otherwise
				// score. Reaching the frame target ends the game.
				if (this.frame >= 0 && (frameVal = this.moveLog[0] == 1 ? this.moveCount : this.score) >= this.frame)
				{
					this.cursorSprite.setPlaying(false);
					LevelScreen.canContinue = false;
					LevelScreen.playerName = this.moveLog[0] == 1 ? this.playerOneName : this.playerTwoName;
					this.frameCounter = 0;
					this.state = ANIM_GAME_OVER_DONE;
					return;				
				}
				
				// When either turn counter reaches zero, the results are sent here and the final
				// wait begins.
				if (this.turnsLeftTwo == 0 || this.turnsLeftOne == 0)
				{
					this.phase = OthelloScreen.scoreBlack == OthelloScreen.scoreWhite ? (byte) 0 : 
						OthelloScreen.scoreBlack > OthelloScreen.scoreWhite ? this.moveLog[0] : this.moveLog[1];
					this.cursorSprite.setPlaying(false);
					this.state = ANIM_GAME_OVER;
					LevelScreen.canContinue = false;
					this.sendMove();			
					this.state = ANIM_GAME_OVER_DONE;
					this.frameCounter = 0;					
					return;
				}
			}
			
			this.updateCursors();
			
			switch (this.state)
			{
				case CHOOSE_MOVE:
				case CHOOSE_MOVE_ALT:
					this.cursorSprite.setPlaying(true);
					// Move the cursor to the last selected cell.
					this.cursorX = targetX;
					this.cursorY = targetY;
					// For a local turn the cursor stays on the last cell, with frame 18 or 11
					// showing whether it is legal for the new side.
					if (this.tryPlace(targetX, targetY, this.players[this.sideToMove], false))
					{
						this.cursorSprite.setFrame(18);
					}
					else
					{
						this.cursorSprite.setFrame(11);
					}
					this.moveCursorTo(targetX, targetY);
					break;

				case COMPUTER_MOVE:
					this.cursorSprite.setPlaying(false);
					this.frameCounter = 0;
					break;

				case NO_MOVE_PAUSE:
					this.cursorSprite.setPlaying(false);
					break;

				case ANIM_GAME_OVER:
					this.cursorSprite.setPlaying(false);
					// The game-over message waits in ANIM_GAME_OVER_DONE, and onPause sends the
					// results after 19 calls.
					this.state = ANIM_GAME_OVER_DONE; 
					this.frameCounter = 0;
					return;

				default:
					break;
			}
	
			// Keep a short history of boards for undoing.
			if (this.state == CHOOSE_MOVE)
			{
				// Each start of a CHOOSE_MOVE turn saves the board in the next ring slot, 0, 1, 2
				// and around, for the test menu's undo.
				if (++this.spare > 2) { this.spare = 0; }
				for (int i = 0; i < this.board.length; i++)
				{
					this.cellData[this.spare][i] = this.board[i];
				}
			}
			
			this.recordHit(this.sideToMove);
			
			// A move ends the script step it was made in, as in the other games.
			this.nextStep();
			if (this.stepPending)
			{
				this.stepPending = false;
				if (this.stepIndex >= 0)
				{
					if (!this.openDialog())
					{
						this.runStep();
						this.advanceStep();
						return;
					}
					this.runStep();
					return;
				} 
				this.state = 107;
			}
			return;
		}
		
		// One side has no pieces left.
		this.state = ANIM_GAME_OVER;
		if (OthelloScreen.scoreBlack == 0)
		{
			LevelScreen.canContinue = false;
			LevelScreen.playerName = this.playerTwoName;
			return;
		}
		LevelScreen.canContinue = true;
		LevelScreen.playerName = this.playerOneName;
	}

	/**
	 * Fills the LevelScreen result rows: piece lead, two pickup rows, a wipe-out bonus and a
	 * difficulty bonus. It then names the winner and hands over to the base class.
	 */
	protected final void sendMove()
	{
		int myScore;
		int theirScore;
		// The scores are taken from the local side's view: side 0 when it is coded 1, else side 1.
		if (this.moveLog[0] == 1)
		{
			myScore = OthelloScreen.scoreBlack;
			theirScore = OthelloScreen.scoreWhite;
		}
		else
		{
			myScore = OthelloScreen.scoreWhite;
			theirScore = OthelloScreen.scoreBlack;
		}
		
		// Points for the piece difference:
		int pctlDiff = (myScore - theirScore) * GameScreen2.levelData[0][0];
		// A trailing or tied local side gets 0 rather than a negative lead. For example, 30 to 34
		// gives -4 times the factor, so the row shows 0.
		LevelScreen.scores[0] = pctlDiff > 0 ? pctlDiff : 0;		
		LevelScreen.labels[0] = "" + OthelloScreen.scoreBlack + " : " + OthelloScreen.scoreWhite;
  
		// Points for bonus pieces:
		if (this.layout == null)
		{
			LevelScreen.scores[1] = 0;
			LevelScreen.labels[1] = ""; 
			LevelScreen.scores[2] = 0;
			LevelScreen.labels[2] = ""; 
		}
		else if (LevelScreen.labels[1].equals(""))
		{
			LevelScreen.labels[1] = "" + LevelScreen.scores[1] + " x";
			LevelScreen.scores[1] = LevelScreen.scores[1] * GameScreen2.levelData[0][1];
			LevelScreen.labels[2] = "" + LevelScreen.scores[2] + " x";
			LevelScreen.scores[2] = LevelScreen.scores[2] * GameScreen2.levelData[0][2];
		}
		
		// One color wiped out.
		if (OthelloScreen.scoreBlack != 0 && OthelloScreen.scoreWhite != 0)
		{
			LevelScreen.scores[3] = 0;
			LevelScreen.labels[3] = "";
		}
		else
		{
			LevelScreen.scores[3] = GameScreen2.levelData[0][3];
			LevelScreen.labels[3] = GameScreen2.getLabel(0, 8);
		}
		
		// Variants 0 to 2 each pay a fixed bonus from levelData[0][4..6], and any other variant
		// pays nothing.
		switch (this.variant)
		{
			case 0:
				LevelScreen.scores[4] = GameScreen2.levelData[0][4];
				LevelScreen.labels[4] = GameScreen2.getString(58);
				break;
			case 1:
				LevelScreen.scores[4] = GameScreen2.levelData[0][5];
				LevelScreen.labels[4] = GameScreen2.getString(59);
				break;
			case 2:
				LevelScreen.scores[4] = GameScreen2.levelData[0][6];
				LevelScreen.labels[4] = GameScreen2.getString(60);
				break;
			default:
				LevelScreen.scores[4] = 0;
				LevelScreen.labels[4] = "";
				break;
		}

		LevelScreen.labels[LevelScreen.labels.length - 1] = GameScreen2.getString(34);
		// Side 0 ahead may continue. A tie names nobody, and a loss names side 1.
		if (OthelloScreen.scoreBlack > OthelloScreen.scoreWhite)
		{
			LevelScreen.canContinue = true;
			LevelScreen.playerName = this.playerOneName;
		}
		else
		{
			LevelScreen.canContinue = false;
			LevelScreen.playerName = OthelloScreen.scoreBlack == OthelloScreen.scoreWhite ? null : this.playerTwoName;
		}
		
		super.sendMove();
	}
	
	private void moveCursorTo(int x, int y)
	{
		// Places the cursor on a cell's centre: column and row times 24 from the cell 0 centre.
		this.cursorSprite.setX(this.boardOffsetX + x * 24);
		this.cursorSprite.setY(this.boardOffsetY + y * 24);
	}
	
	private void startCursorMove()
	{
		// Starts the 4-call cursor glide. During a script the frame shows the step's target cells;
		// otherwise frame 29 or 27 shows whether boardLogic allows the move.
		this.state = ANIM_MOVE_DONE;
		this.frameCounter = 0;
		this.moveCursorTo(this.cursorX, this.cursorY);
		byte currentPlayer = this.players[this.sideToMove];
		byte oppPlayer = this.players[1 - this.sideToMove];
		
		if (this.stepIndex >= 0)
		{
			if (this.hasTarget((this.cursorY << 3) + this.cursorX))
			{
				this.cursorSprite.setFrame(18);
			}
			else
			{
				this.cursorSprite.setFrame(11);
			}
			this.hintSprite.hideParts(false, false);
			return;
		}			
		
		if (this.boardLogic.canPlace(this.cursorX, this.cursorY, currentPlayer, oppPlayer))
		{
			this.cursorSprite.setFrame(29);						
			return;
		}
		this.cursorSprite.setFrame(27);						
	}
    
	public final boolean advanceStep()
	{
		// After the base class advances the script, a step of type 105 shows the cursor again.
		if (!super.advanceStep()) { return false; }
		
		switch (this.script[this.stepIndex][2])
		{
			case 105:
				this.cursorSprite.setPlaying(true);
				break;
			default:
				break;
		} 
		return true;
	}

	public final void runStep()
	{
		// After the base class runs a step, its type in script[stepIndex][2] decides what happens
		// to the cursor and board here.
		super.runStep();		
		
		switch (this.script[this.stepIndex][2])
		{
		case 104:
			this.cursorSprite.setPlaying(false);
			return;

		case 105:
		case 108:
			{
				// Step types 105 and 108 park the cursor on the step's source cell,
				// scriptTargets[stepIndex][0], and show the start marker.
				this.startPiece.setPlaying(true);
				this.startPiece.setFrame(35);
				this.startPiece.advance();	
				this.startPiece.setPosition(0, 0);
				this.cursorSprite.setPlaying(false);			
				
				byte targetIndex = this.scriptTargets[this.stepIndex][0];
				int row = targetIndex / 8;
				int col = targetIndex - (row << 3);
				this.cursorSprite.setPosition(this.boardOffsetX + col * 24, this.boardOffsetY + row * 24);
				this.cursorSprite.setFrame(11);
				this.cursorSprite.advance();
				this.cursorX = col;
				this.cursorY = row;
				return;
			}
			
		case 106:
			this.cursorSprite.setPlaying(false);
			return;

		case 107:
			this.cursorSprite.setPlaying(false);
			break;
		
		case 109:
			{
				// Load a board from the script.
				this.cursorSprite.setPlaying(false);			
				// Step type 109 loads a whole board from the step's 64 target values and recounts
				// both sides by the players' values.
				byte blackPiece = this.players[0];
				byte whitePiece = this.players[1];
				OthelloScreen.scoreWhite = 0;
				OthelloScreen.scoreBlack = 0;
				for (int i = 0; i < this.board.length; i++)
				{
					this.board[i] = this.scriptTargets[this.stepIndex][i];
					byte currPiece;
					if ((currPiece = this.board[i]) == blackPiece)
					{
						OthelloScreen.scoreBlack++;
					} 
					else if (currPiece == whitePiece)
					{
						OthelloScreen.scoreWhite++;
					}
				}
				this.boardLogic.setBoard(this.board);
				return;
			}
		
		case 111:
			return;
		
		default:
			break;						
		}
	}	

	public final void paint()
	{
		// Each frame clears the screen to black and draws the background. Each state then chooses
		// what to draw on top.
		BoardScreen.canvas.setClip(0, 0, this.width, this.height);
		BoardScreen.canvas.setColor(0);
		BoardScreen.canvas.fillRect(0, 0, this.width, this.height);
		this.drawBackground();
		
		switch (this.state)
		{
		case CHOOSE_MOVE:
		case CHOOSE_MOVE_ALT:
		case PRACTICE_MOVE_ANY:
		case JUMP_TO_MOVE:
		case 105:
		case 108:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.resetBoardPieces();
			this.cursorSprite.drawAt(0, 0);
			return;

		case ANIM_MOVE_DONE:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.resetBoardPieces();
			this.cursorSprite.drawAt(0, 0);
			// Draw the hint.
			this.hintSprite.drawSide(this.sideToMove == 0, 0, 0);
			return;
			
		case ANIM_FLIP_WHITE:
		case ANIM_FLIP_BLACK_DONE:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			// Draw the flipping piece animations.
			for (int i = this.flipSprites.length >> 1; i < (this.flipSprites.length >> 1) + this.animatedSpriteCount; i++)
			{
				this.flipSprites[i].drawAt(0, 0);
			}
			this.cursorSprite.drawAt(0, 0);
			break;

		case ANIM_FLIP_WHITE_DONE:
		case ANIM_FLIP_BLACK:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			// The pieceOne half of the flip slots is drawn in the states that animate it.
			for (int i = 0; i < this.animatedSpriteCount; i++)
			{
				this.flipSprites[i].drawAt(0, 0);
			}
			this.cursorSprite.drawAt(0, 0);
			break;
	
		case PLACE_PIECE:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.cursorSprite.drawAt(0, 0);
			break;

		case NO_MOVE_PAUSE:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.resetBoardPieces();
			
			// Tell whose turn is passed.
			BoardScreen.canvas.setColor(0);
			// A black box under the pass message names the side whose turn is skipped.
			BoardScreen.canvas.fillRect((this.width >> 1) - 114, (this.height >> 1) - 15, 228, 30);
			BitmapFont.drawString(0, (this.sideToMove == 0 ? this.playerOneName : this.playerTwoName) 
					+ " " + GameScreen2.getLabel(1, 5),
					this.width >> 1, (this.height >> 1) + 10, 33);
			this.drawMessage(55);
			return;

		case PRACTICE_MOVE_PAUSE:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.resetBoardPieces();
			this.cursorSprite.drawAt(0, 0);
			return;

		case TEST_MENU:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.resetBoardPieces();
			this.drawMenu();
			return;
			
		case EDIT_BOARD:
			{
				this.drawBoardBackground();
				this.paintOverlay();
				this.drawPieces();
				this.resetBoardPieces();
				
				// Mark the edited cell.
				int cellX = this.boardOffsetX - 12 + this.scroll * 24 + 4;
				int cellY = this.boardOffsetY - 12 + this.count * 24 + 4;
				BoardScreen.canvas.setColor(0xffff00);
				BoardScreen.canvas.drawRect(cellX, cellY, 15, 15);
				return;
			}

		case STATE_READY:
			this.drawMessage(55);
			return;

		case SHOW_HISTORY:
			// During the intro only the board image box and overlay are drawn, with frameCounter
			// driving the box's reveal.
			LevelScreen.drawTextBox(6, this.timer, this.pageCount, this.frameCounter, 8, 4);				
			this.paintOverlay();
			return;

		case 103:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.resetBoardPieces();
			this.cursorSprite.drawAt(0, 0);
			this.drawDialog();
			return;

		case 106:
		case 109:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.resetBoardPieces();
			this.drawMessage(55);
			return;

		case ANIM_GAME_OVER_DONE:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			break;

		case ANIM_GAME_OVER:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			this.resetBoardPieces();
			this.drawMessage(55);
			return;

		default:
			this.drawBoardBackground();
			this.paintOverlay();
			this.drawPieces();
			break;
		}
		this.resetBoardPieces();
	}
	
	private void drawBoardBackground()
	{
		// Image 6 goes at timer and pageCount, image 17 to its right and image 16 below it.
		BoardScreen.canvas.drawImage(GameScreen.imageCache[6], this.timer, this.pageCount, 20);
		int titleWidth = GameScreen.getImageWidth(6);
		int titleHeight = GameScreen.getImageHeight(6);
		BoardScreen.canvas.drawImage(GameScreen.imageCache[17], this.timer + titleWidth, this.pageCount, 20);
		BoardScreen.canvas.drawImage(GameScreen.imageCache[16], this.timer, this.pageCount + titleHeight, 20);
	}

	// Draws the pieces.
	private void drawPieces()
	{
		// The step's target markers are drawn only for scripted levels, before the pieces.
		if (this.scriptTargets != null)
		{
			this.drawTargets(this.boardOffsetX, this.boardOffsetY, 8, 24, 24);
		}
		byte blackPiece = this.players[0];
		byte whitePiece = this.players[1];
		
		// Only cells equal to a side's value are drawn, so negative mid-flip cells stay blank
		// while flip sprites cover them.
		for (int i = 0; i < this.board.length; i++)
		{
			byte piece;
			if ((piece = this.board[i]) != 0)
			{
				int row = i / 8;
				int positionX = this.boardOffsetX + (i - (row << 3)) * 24;
				int positionY = this.boardOffsetY + row * 24;
				if (piece == blackPiece)
				{
					this.pieceThree.drawAt(positionX, positionY);
				}
				else if (piece == whitePiece)
				{
					this.pieceFour.drawAt(positionX, positionY);
				}
			}
		}
	}

	public final void paintOverlay()
	{
		this.drawPlayers();
		
		// A negative turnsLeftTwo means no turn limit, and only then are the piece counts drawn.
		if (this.turnsLeftTwo < 0)
		{
			int drawX = ((this.width >> 1) + (this.leftEdge + 32)) >> 1;
			int drawX2 = ((this.width >> 1) + (this.rightEdge - 32)) >> 1;
   
			if (this.height > 130)
			{
				ImageDrawer.drawNumber(GameScreen.imageCache[14], OthelloScreen.scoreBlack, 2,
						drawX2 + this.textOffset + 15 + 5, this.playerOneY - this.scrollOffset, 1, true);  
				ImageDrawer.drawNumber(GameScreen.imageCache[14], OthelloScreen.scoreWhite, 2,
						80, this.playerTwoY - this.scrollOffset, 1, true);  
				return;
			}
			BitmapFont.drawInt(1, OthelloScreen.scoreBlack, drawX2, this.playerOneY - 1, 3);
			BitmapFont.drawInt(1, OthelloScreen.scoreWhite, drawX, this.playerTwoY - 1, 3);
		}
	}

	public final void release()
	{
		// The sprites owned here are released after the base class and their fields cleared.
		// cursorSprite only referred to pieceOne or pieceTwo, so it is cleared without a release.
		super.release();
		this.pieceThree.release();
		this.pieceFour.release();
		this.pieceThree = null;
		this.pieceFour = null;
		this.cursorSprite = null;
		this.hintSprite.release();
		this.hintSprite = null;
		
		this.pieceOne.release();
		this.pieceTwo.release();
		this.pieceOne = null;
		this.pieceTwo = null;
		this.computerPlayer = null;
		this.boardLogic = null;
	}
}
