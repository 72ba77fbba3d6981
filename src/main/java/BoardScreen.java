/**
 * Runs one board-game screen: it loads level data (pieces, board layout and a scripted list of
 * steps), sends pointer and key input through a byte `state`, and draws the background, player
 * panel, step dialogs, target markers and a debug menu through the shared static canvas. Two
 * screens are paired through linkedScreen, and step handling on one calls runStep and advanceStep
 * on the other, so linkedScreen must be set before any script step runs. The canvas, the swap and
 * undo counts, the selection flags and occupancy are static and shared by all instances. setCanvas
 * must run before any draw method, and release drops references and sets stepIndex to -1.
 */
public class BoardScreen
{
	/**
	 * Shared by every instance and set only through setCanvas; every draw method dereferences it.
	 */
	public static Painter    canvas;
	
	private LevelScreen      game;
	/**
	 * Target of runStep and advanceStep calls from key handling and closeDialog; release sets it
	 * to null, so those paths fail after release.
	 */
	public BoardScreen       linkedScreen;
	private int              layoutVariant;
	public final int         width;
	public final int         height;
	/**
	 * Set by handlePointer from taps on the bottom-bar icons; after such a tap exactly one of the
	 * two flags is true.
	 */
	public static boolean    leftSelected  = false;
	public static boolean    rightSelected = false;
	protected int            variant;
	protected boolean        active        = false;
	protected int            scroll;
	
	protected int[]          keyCodes;
	private String[]         labels;
	protected int            count;
	protected int            selectedIndex;
	protected int            savedState;
	
	protected byte[]         lastMove;
	protected byte[]         moveLog;
	protected int[][]        cellData;
	protected int            spare;
	
	protected byte           sideToMove;
	/**
	 * Drives input and drawing: 100 and 101 are the intro and ready screens, 103 means a dialog is
	 * open, 105 to 109 come from script steps, 107 follows the end of the script, 127 is set by
	 * reset and 92 by pause.
	 */
	protected byte           state;
	protected byte           phase;
	/**
	 * One saved level only: beginTransition and openDialog store here, and resumeState and
	 * closeDialog restore, so a second save before a restore loses the first.
	 */
	private byte             previousState;
	protected int            timer;
	protected int            pageCount;
	protected int            playerCount;
	protected int            turnCount;
	protected Sprite         pieceOne;
	protected Sprite         pieceTwo;
	protected Sprite         pieceThree;
	protected Sprite         pieceFour;
	public int               moveCount;
	public int               score;
	protected int[]          stats = new int[4];
	public String            playerOneName;
	public String            playerTwoName;
	
	private Sprite hoverPiece;
	private Sprite dragPiece;
	
	// Cursors
	private Sprite[]         cursors;
	
	// Header/Panel
	protected int            leftEdge;
	protected int            rightEdge;
	protected int playerTwoY;
	protected int playerOneY;
	protected int            textOffset;
	protected int            scrollOffset;
	
	protected byte[]         history;
	
	/**
	 * -1 means no turn limit; resetGame copies it into both per-player counters, and drawPlayers
	 * shows counts only when turnsLeftOne is not negative.
	 */
	protected byte           turnLimit     = -1;
	protected byte           turnsLeftOne  = -1;
	protected byte           turnsLeftTwo  = -1;
	protected byte[]         pathData;
	protected int            pendingIndex  = -1;
	
	protected int            frame;
	
	// Pieces
	private Sprite[]         pieces;
	/**
	 * -1 means none; readScript builds startPiece from this and endPiece from targetCell only when
	 * they are zero or more, so they must be set before readScript.
	 */
	protected int            sourceCell    = -1;
	protected int            targetCell    = -1;
	
	// Board Layout
	protected byte[][]       layout;
	protected byte[][]       layoutData;
	protected Sprite[]       boardPieces;
	/**
	 * Static and shared; isOccupied treats -1 as an empty cell, and release on any screen nulls it
	 * for all.
	 */
	public static byte[]     occupancy;
	/**
	 * Index of the current script step, or -1 when there is no script or it has run out.
	 */
	protected byte           stepIndex;
	/**
	 * Per step: [0] dialog position (1 top, 3 above the bottom bar, else middle), [1] text id or
	 * -1 for no dialog, [2] step kind (104 to 111).
	 */
	protected byte[][]       script;
	/**
	 * Per step a list of cell ids; element 0 equal to -1 hides all markers in drawTargets, and
	 * hasTarget never matches element 0.
	 */
	protected byte[][]       scriptTargets;
	protected boolean        stepPending;
	protected boolean        waiting;
	private   String[]       lines;
	private   int            lineScroll;
	private   int            visibleLines;
	private   int            boxLeft;
	private   int            boxTop;
	private   int            boxWidth;
	private   int            boxHeight;
	private   int            arrowSize;
	protected Sprite         startPiece;
	private Sprite         endPiece;
	private int createdCount = 0;
	/**
	 * Static, so every constructor call resets the count to 3 for all screens.
	 */
	public  static byte    undosLeft     = 3;
	public static byte	 swapsLeft     = 3;
	public static boolean touched      = false;
	private  int			 hitCount      = 0;
	public static boolean drawing      = false;
	public static boolean inDialog     = false;

	public void onLoad(DataReader reader) {}

	
	/**
	 * Construction resets the static swap and undo counts to 3 for all screens.
	 */
	public BoardScreen(int width, int height, LevelScreen game, int layoutVariant)
	{
		swapsLeft = 3;
		undosLeft = 3;
		createdCount++;
		this.width         = width;
		this.height        = height;
		this.game          = game;
		this.layoutVariant = layoutVariant;
		variant            = 0;
		playerOneName      = "P ONE";
		playerTwoName      = "P TWO";
	}

	public final void reset()
	{
		// 127 is the state in which a tap on the middle half of the bottom bar, or a key with bit
		// 2 set, calls sendMove again.
		state = 127;
		LevelScreen.playerName = GameScreen2.getCurrentName();
		sendMove();
	}

	public final void initMenuItems()
	{
		// Key codes and labels pair by index; drawMenu draws one 24-pixel row per entry and
		// highlights selectedIndex.
		keyCodes    = new int[8];
		keyCodes[0] = 95;
		keyCodes[1] = 93;
		keyCodes[2] = 94;
		keyCodes[3] = 96;
		keyCodes[4] = 97;
		keyCodes[5] = 98;
		keyCodes[6] = 91;
		keyCodes[7] = 99;
		labels      = new String[keyCodes.length];
		labels[0]   = "RESTART GAME";	
		labels[1]   = "NEXT PLAYER";
		labels[2]   = " - TURN - ";
		labels[3]   = "PRINT BOARD";
		labels[4]   = "DRAW NUM";
		labels[5]   = "STEP BACK";
		labels[6]   = "WIN GAME"; 
		labels[7]   = "BACK TO GAME";
		selectedIndex = 0;
	}


	public final void load(boolean readPieces, boolean hasLayout)
	{
		// With both flags false nothing is read; if openLevelData returns null, no fields change.
		if (readPieces || hasLayout)
		{
			DataReader reader;
			if ((reader = game.openLevelData(hasLayout)) != null)
			{
				// Header fields are read only to move past them.
				reader.readShort();
				reader.readByte();
				reader.readByte();
				reader.readByte();
				// Each property is a tag byte then a payload: tags 2, 10, 11, 12 and 15 carry a
				// short length plus that many bytes, tag 16 a short, the listed others one byte;
				// only tags 4 and 5 are kept.
				short count = reader.readShort();
				for (int i = 0; i < count; i++)
				{
					switch (reader.readByte())
					{
					case 1:
						reader.readByte();
						break;
					case 2:
					{
						short length;
						// The bytes are read only to move the stream past the block.
						byte[] bytes = new byte[length = reader.readShort()];
						for (int j = 0; j < length; j++)
						{
							bytes[j] = reader.readByte();
						}
						break;
					}
					case 3:
						reader.readByte();
						break;
					case 4:
						playerCount = reader.readByte();
						break;
					case 5:
						turnCount = reader.readByte();
						break;
					case 6:
						reader.readByte();
						break;
					case 7:
						reader.readByte();
						break;
					case 8:
						reader.readByte();
						break;
					case 9:
						reader.readByte();
						break;
					case 10:
					{
						short length;
						byte[] bytes = new byte[length = reader.readShort()];
						for (int k = 0; k < length; k++)
						{
							bytes[k] = reader.readByte();
						}
						break;
					}
					case 11:
					{
						short length;
						byte[] bytes = new byte[length = reader.readShort()];
						for (int l = 0; l < length; l++)
						{
							bytes[l] = reader.readByte();
						}
						break;
					}
					case 12:
					{
						short length;
						byte[] bytes = new byte[length = reader.readShort()];
						for (int m = 0; m < length; m++)
						{
							bytes[m] = reader.readByte();
						}
						break;
					}
					case 13:
						reader.readByte();
						break;
					case 14:
						reader.readByte();
						break;
					case 15:
					{
						short length;
						byte[] bytes = new byte[length = reader.readShort()];
						for (int n = 0; n < length; n++)
						{
							bytes[n] = reader.readByte();
						}
						break;
					}
					case 16:
						reader.readShort();
						break;
					}
				}
				if (readPieces)
				{
					readPieces(reader);
				}
				else
				{
					// Pieces that are not wanted are still parsed and released at once, so the
					// reader reaches the layout section that follows.
					short length = reader.readShort();
					for (int i = 0; i < length; i++)
					{
						new Sprite(reader).release();
					}
				}
				if (hasLayout)
				{
					readLayout(reader);
				}
				reader.close();
			}
		}
	}

	protected final void initCursors()
	{
		// pieceOne and pieceTwo must be set first; arrowSize places the dialog scroll arrows in
		// both drawDialog and handlePointer.
		cursors     = new Sprite[2];
		cursors[0]  = new Sprite(pieceOne, 0);
		cursors[1]  = new Sprite(pieceTwo, 0);
		arrowSize   = GameScreen.getImageWidth(27);
	}

	/**
	 * Each piece starts in mode 1 and is advanced once plus kind more times, so pieces start at
	 * different animation offsets.
	 */
	protected final void readPieces(DataReader reader)
	{
		Sprite[] pieces;
		short    count = reader.readShort();
		// Any earlier array is replaced without its sprites being released.
		this.pieces    = null;
		pieces         = (this.pieces = new Sprite[count]);
		for (int i = 0; i < count; i++)
		{
			Sprite sprite;
			// A negative or zero starting frame is normalised to frame 0 before the first advance.
			if ((sprite = new Sprite(reader)).currentFrame <= 0)
			{
				sprite.setFrame(0);
			}
			sprite.advance();
			sprite.setMode(1);
			if (sprite.kind > 0)
			{
				for (int j = 0; j < sprite.kind; j++)
				{
					sprite.advance();
				}
			}
			pieces[i] = sprite;
		}
	}

	protected final void readLayout(DataReader reader)
	{
		short count;
		// A count of zero or less leaves layout null, which makes isOccupied return false and
		// updateCursors do nothing.
		if ((count = reader.readShort()) > 0)
		{
			layout     = new byte[count][4];
			layoutData = new byte[count][];
			int i      = 0;
			for (int j = 0; j < count; j++)
			{
				for (int k = 0; k < 3; k++)
				{
					layout[j][k] = reader.readByte();
				}
				short length = reader.readShort();
				// Defaults to 0 so entries without a type-1 record report an empty data block.
				layout[j][3] = 0;
				for (int k = 0; k < length; k++)
				{
					// Only record type 1 carries a payload; other types read nothing more, and if
					// type 1 appears twice the later block wins.
					switch (reader.readByte())
					{
					case 1:
					{
						short size;
						byte[] bytes = new byte[size = reader.readShort()];
						for (int m = 0; m < size; m++)
						{
							bytes[m] = reader.readByte();
						}
						layoutData[j]    = bytes;
						// The length is stored as a byte, so lengths above 127 appear negative
						// here.
						layout[j][3]     = (byte)size;
						break;
					}
					default:
					}
				}
				// Sums column 1 to size boardPieces; counts 2 and 3 give five sprites, the first
				// two built from entry 0's id and the next three from entry 1's.
				i += layout[j][1];
			}
			boardPieces = new Sprite[i];
			i = 0;
			for (int k = 0; k < count; k++)
			{
				for (int m = 0; m < layout[k][1]; m++)
				{
					boardPieces[i] = new Sprite(layout[k][0]);
					i++;
				}
			}
		}
		else
		{
			layout = null;
		}
	}

	public final void readScript(DataReader reader)
	{
		short count;
		if ((count = reader.readShort()) > 0)
		{
			stepIndex     = 0;
			stepPending   = true;
			script        = new byte[count][3];
			scriptTargets = new byte[count][];
			for (int i = 0; i < count; i++)
			{
				script[i][0] = reader.readByte();
				script[i][1] = reader.readByte();
				script[i][2] = reader.readByte();
				short length;
				byte[] bytes = new byte[length = reader.readShort()];
				for (int j = 0; j < length; j++)
				{
					bytes[j] = reader.readByte();
				}
				scriptTargets[i] = bytes;
				// A trailing short per step is read and not kept.
				reader.readShort();
			}
			if (sourceCell >= 0)
			{
				// runStep and drawTargets use startPiece without a null check, so a script with
				// steps needs sourceCell set before this call.
				startPiece  = new Sprite(sourceCell);
				startPiece.setPlaying(false);
				// Rewinds to frame 35, the same reset runStep does for step kind 106.
				startPiece.setFrame(35);
				startPiece.advance();
				startPiece.setPosition(0, 0);
			}
			if (targetCell >= 0)
			{
				endPiece = new Sprite(targetCell);
				endPiece.setPlaying(false);
			}
		}
		else
		{
			// With no steps, stepIndex -1 stops openDialog from being reached through input and
			// makes drawTargets return at once.
			stepPending   = true;
			script        = null;
			scriptTargets = null;
			stepIndex     = -1;
		}
	}

	public static void setCanvas(Painter canvas)
	{
		BoardScreen.canvas = canvas;
	}

	public void onPause()
	{
	}

	public final void drawBackground()
	{
		canvas.setColor(GameScreen2.loadingColor);
		canvas.fillRect(0, 0, width, height);
		canvas.drawImage(GameScreen.imageCache[5], width >> 1, (height - GameScreen2.bottomBarHeight) >> 1, 3);
		if (pieces != null)
		{
			for (int i = 0; i < pieces.length; i++)
			{
				// Each piece is drawn centred above the bottom bar and advanced one step, so its
				// animation moves once per call.
				pieces[i].drawAt(width >> 1, (height - GameScreen2.bottomBarHeight) >> 1);
				pieces[i].advance();
			}
		}
		canvas.drawImage(GameScreen.imageCache[18], width >> 1, height, 33);
		if (!GameScreen3.suspended)
		{
			// The skill icons sit in the bottom bar, undo (/hui) left of its centre and swap
			// (/huan) right of it, while a game is in play (not in states 100 and 101, the intro
			// text and the ready screen); handlePointer tests the same places.
			if (GameScreen.imageCache[34] != null && GameScreen.imageCache[35] != null && state != 100 && state != 101)
			{
				canvas.drawImage(GameScreen.imageCache[34], (width >> 1) - 4 - GameScreen.getImageWidth(34), height - 4, 36);
				canvas.drawImage(GameScreen.imageCache[35], (width >> 1) + 4, height - 4, 36);
			}
			canvas.drawImage(GameScreen.tileImages[7], 2, height - 2, 36);
			// The hint frame at bottom right shows while LevelScreen holds text, except in state
			// 94.
			if (state != 94 && LevelScreen.hasText())
			{
				ImageDrawer.drawFrame(GameScreen.imageCache[19], width - 20, height - 20, 4, 1, 0, 0);
			}
		}
	}

	public void paint() {}
	public void paintOverlay() {}

	
	public boolean handlePointer(int x, int y) {

		// The bottom bar is the height of image 19; its left quarter reopens the step dialog and
		// its middle half sends the move in state 127.
		int barHeight = GameScreen.getImageHeight(19);
		int quarterWidth = width / 4;
		int barTop = height - barHeight;

		// While a game is in play, a tap on the swap icon selects the swap (left), one on the undo
		// icon the undo (right).
		if( state != 100 && state != 101 && x >= (width >> 1) + 4 && x <= (width >> 1) + 4 + GameScreen.imageCache[35].image.getWidth() && y <= height - 4 && y >= height - 4 - GameScreen.imageCache[35].image.getHeight() ) {
			// These icon tests do not return, so the same tap is also handled by the state switch
			// below.
			touched  = true;
			rightSelected = false;
			leftSelected = true;
		} 
		if( state != 100 && state != 101 && x >= (width >> 1) - 4 - GameScreen.imageCache[34].image.getWidth() && x <= (width >> 1) - 4 && y <= height - 4 && y >= height - 4 - GameScreen.imageCache[34].image.getHeight() ) {
			touched  = true;
			rightSelected = true;
			leftSelected = false;			
		} 
		
		switch (state)
		{
		default:
			// Reopens the current step's dialog only while a script is running and no step is
			// waiting.
			if (x >= 0 && x <= quarterWidth && y >= barTop && y <= barTop + barHeight && stepIndex >= 0 && script != null && !waiting)
			{
				openDialog();
				return true;
			}
			return false;
		case 103:
		{
			Sprite2 sprite = GameScreen.imageCache[27];
			// scroll arrows at the right edge of the dialog box
			int arrowLeft = boxLeft + boxWidth - arrowSize - 4;
			int arrowRight = arrowLeft + sprite.image.getWidth();
			int upArrowY = boxTop + 5;
			int upTop = upArrowY - sprite.image.getHeight() / 4;
			int upBottom = upTop + sprite.image.getHeight();
			// Mirrors the down-arrow position used by drawDialog so the hit boxes match the drawn
			// arrows.
			int downArrowY = (GameScreen.getImageHeight(27) >> 1);
			downArrowY = boxTop + boxHeight - downArrowY - 5;
			int downTop = downArrowY - sprite.image.getHeight() / 4;
			int downBottom = downTop + sprite.image.getHeight();
			// When every line is visible any tap acts as key 2, which closes the dialog because
			// the page check finds no more lines.
			if (lines.length == visibleLines)
			{
				handleKey(2);
			}
			else if (x > arrowLeft && x < arrowRight && y > upTop && y < upBottom)
			{
				if (--lineScroll < 0)
				{
					lineScroll = 0;
				}
			}
			else if (x > arrowLeft && x < arrowRight && y > downTop && y < downBottom)
			{
				// Clamp keeps the last page full: 5 lines with 2 visible cap lineScroll at 3; the
				// second clamp covers texts shorter than a page.
				if (++lineScroll > lines.length - visibleLines)
				{
					lineScroll = lines.length - visibleLines;
				}
				if (lineScroll < 0)
				{
					lineScroll = 0;
				}
			}
			else
			{
				handleKey(2);
			}
			return true;
		}
		case 107:
			handleKey(2);
			return true;
		case 127:
			if (x > quarterWidth && x < quarterWidth * 3 && y >= barTop && y <= barTop + barHeight)
			{
				sendMove();
			}
			return true;
		}
	}

	public boolean handleKey(int keyCode)
	{
		switch (state)
		{
		case 127:
			// Tested as a bit mask, so any key code with bit 2 set counts.
			if ((keyCode & 2) != 0)
			{
				sendMove();
			}
			return true;
		case 107:
			if ((keyCode & 2) != 0)
			{
				GameScreen3.exitMode = 4;
			}
			return true;
		case 103:
			// In the dialog: 2 pages forward or closes on the last page, 128 closes, 32 scrolls up
			// one line, 64 down one line.
			switch (keyCode)
			{
			case 2:
				// Example with 7 lines and 3 visible: lineScroll goes 0, 3, then 6 clamped to 4,
				// and the next press closes because 4 + 3 > 6.
				if (lineScroll + visibleLines > lines.length - 1)
				{
					closeDialog((byte)-1);
					break;
				}
				lineScroll += visibleLines;
				if (lineScroll > lines.length - visibleLines)
				{
					lineScroll = lines.length - visibleLines;
				}
				if (lineScroll < 0)
				{
					lineScroll = 0;
				}
				break;
			case 128:
				closeDialog((byte)-1);
				break;
			case 32:
				if (--lineScroll < 0)
				{
					lineScroll = 0;
				}
				break;
			case 64:
			{
				if (++lineScroll > lines.length - visibleLines)
				{
					lineScroll = lines.length - visibleLines;
				}
				if (lineScroll < 0)
				{
					lineScroll = 0;
				}
				break;
			}
			}
			return true;
		case 106:
		case 109:
			switch (keyCode)
			{
			case 2:
				// This screen opens its own dialog while the linked screen runs and advances the
				// step; when the script has ended state becomes 107.
				nextStep();
				if (stepIndex >= 0)
				{
					stepPending = false;
					linkedScreen.runStep();
					if (!openDialog())
					{
						linkedScreen.advanceStep();
					}
				}
				else
				{
					state = 107;
				}
				break;
			default:
				break;
			}
			// Falls through to the shared check below, so key 128 in states 106 and 109 can reopen
			// the dialog.
			break;
		case 101:
		case 102:
			// States 101 and 102 skip the dialog shortcut below.
			return false;
		}
		// Outside the states handled above, key 128 reopens the current step's dialog.
		if (stepIndex >= 0 && script != null && !waiting && keyCode == 128)
		{
			openDialog();
			return true;
		}
		return false;
		
	}

	public void onUpdate()
	{
	}


	public final boolean isOccupied(int cellIndex)
	{
		if (layout == null)
		{
			return false;
		}
		// cellIndex is not range-checked, and occupancy must be set whenever layout is.
		if (occupancy[cellIndex] != -1)
		{
			return true;
		}
		return false;
	}

	public final void updateCursors()
	{
		if (layout != null)
		{
			switch (state)
			{
			case 1:
			case 2:
			case 3:
				// In states 1 to 3 both cursors are put back at frame 0 before the shared advance
				// below.
				if (cursors[0].getFrame() != 0)
				{
					cursors[0].setFrame(0);
				}
				if (cursors[1].getFrame() != 0)
				{
					cursors[1].setFrame(0);
				}
				break;
			default:
				break;
			}
			cursors[0].advance();
			cursors[1].advance();
		}
	}

	public void release()
	{
		// Releases the sprites this screen owns and drops references so the screen cannot be drawn
		// or stepped again.
		hoverPiece = null;
		dragPiece = null;
		if (cursors != null)
		{
			for (int i = 0; i < cursors.length; i++)
			{
				cursors[i].release();
				cursors[i] = null;
			}
		}
		cursors   = null;
		lastMove  = null;
		moveLog   = null;
		if (pieces != null)
		{
			for (int i = 0; i < pieces.length; i++)
			{
				pieces[i].release();
				pieces[i] = null;
			}
		}
		if (startPiece != null)
		{
			startPiece.release();
		}
		startPiece = null;
		if (endPiece != null)
		{
			endPiece.release();
		}
		endPiece   = null;
		game       = null;
		layout     = null;
		layoutData = null;
		// Static, so this clears the occupancy for every screen, not only this one.
		occupancy  = null;
		if (boardPieces != null)
		{
			for (int i = 0; i < boardPieces.length; i++)
			{
				boardPieces[i].release();
				boardPieces[i] = null;
			}
		}
		pathData      = null;
		// -1 makes drawTargets return at once and hides the script from input handling.
		stepIndex     = -1;
		script        = null;
		scriptTargets = null;
		lines         = null;
		sourceCell    = -1;
		targetCell    = -1;
		linkedScreen  = null;
	}

	public static boolean moveTowards(Sprite sprite, int originX, int originY, int stepSize, int extra, int row, int col)
	{
		// Integer division by the 24-pixel cell size snaps an off-grid position down to the cell
		// it lies in.
		int currentRow = (sprite.getX() - originX) / 24;
		int currentCol = (sprite.getY() - originY) / 24;

		// Moves one cell per call, first along x until currentRow matches row, then along y until
		// currentCol matches col.
		if (currentRow != row)
		{
			if (row < currentRow)
				currentRow--;
			else
				currentRow++;

			sprite.setX(originX + (currentRow * 24));
		}
		else if (currentCol != col)
		{
			if (col < currentCol)
				currentCol--;
			else
				currentCol++;
			sprite.setY(originY + (currentCol * 24));
		}
		else
		{
			// Returns true only when the sprite was already on the target at entry.
			return true;
		}

		// reached the target cell with this step
		if (currentRow == row && currentCol == col)
		{
			sprite.setFrame(32);
		}

		return false;
	}

	public void setVariant(int variant)
	{
		this.variant = variant;
	}

	public final void setPlayerNames(String playerOne, String playerTwo)
	{
		String str;
		// The lower-case marker name is replaced by string 66; a null name falls back to the name
		// for the current variant.
		if (playerOne != null && playerOne.equals("p one"))
		{
			str = GameScreen2.getString(66);
		}
		else
		{
			str   = playerOne == null ? defaultPlayerName() : playerOne;
		}
		playerOneName = str;
		
		String str1;
		if (playerTwo != null && playerTwo.equals("p two"))
		{
			str1 = GameScreen2.getString(66);
		}
		else
		{
			str1   = playerTwo == null ? defaultPlayerName() : playerTwo;
		}
		playerTwoName = str1;
	}

	private String defaultPlayerName()
	{
		// Variants 0 to 2 take labels 63 to 65 from group 0; any other variant gets a fixed name.
		switch (variant)
		{
		case 0:
			return GameScreen2.getLabel(0, 63);
		case 1:
			return GameScreen2.getLabel(0, 64);
		case 2:
			return GameScreen2.getLabel(0, 65);
		default:
			return "WALL E";
		}
	}

	public final void beginTransition(int stringId, int param, int textX, int maxWidth, int textBoxWidth, int textBoxHeight)
	{
		// The text is placed at x 10; pieces go back to mode 1, the current state is saved, and
		// state 100 shows it until resumeState.
		LevelScreen.loadText(stringId, param, 10, maxWidth, textBoxWidth, textBoxHeight);
		setIdleFrames();
		previousState = state;
		state         = 100;
	}

	public final boolean openDialog()
	{
		// Needs script set and stepIndex within range; callers check stepIndex before calling.
		byte textId = script[stepIndex][1];
		byte position = script[stepIndex][0];
		if (textId == -1)
		{
			// False tells callers the step has no dialog, so they advance it at once instead of
			// waiting for the dialog to close.
			return false;
		}
		inDialog      = true;
		previousState = state;
		state         = 103;
		// The label group depends on whether a board layout was loaded.
		String dialogText = GameScreen2.getLabel(LevelScreen.levelOffset(layout != null) + 4, textId);
	    waiting = false;
		lineScroll         = 0;
		// Lines that fit in 19 pixels: line height 8 gives 2 lines, 9 gives 1.
		visibleLines       = 19 / (BitmapFont.getLineHeight(0) + 1);
		// Subtraction binds before the shift, so this is (width - 228) / 2; width 240 gives 6.
		boxLeft            = width - 228 >> 1;
		boxTop             = position == 1 ? 0 : (position == 3 ? height - 30 - GameScreen2.bottomBarHeight : ((height - GameScreen2.bottomBarHeight >> 1) - 15));
		boxWidth           = 238;
		boxHeight          = 30;
		lines              = TextResource.wrapText(dialogText, 210, PurchaseScreen.font, '\n');
		return true;
	}

	public void runStep()
	{
		// Step kinds only start or stop the start piece's animation; 106 also rewinds it as
		// readScript does.
		switch (script[stepIndex][2])
		{
		case 105:
		case 108:
			startPiece.setPlaying(true);
			break;
		case 104:
			startPiece.setPlaying(false);
			break;
		case 106:
			startPiece.setPlaying(true);
			startPiece.setFrame(35);
			startPiece.advance();
			startPiece.setPosition(0, 0);
			break;
		case 107:
			startPiece.setPlaying(false);
			break;
		case 109:
			break;
		case 111:
			startPiece.setPlaying(true);
			break;
		}
	}

	public boolean advanceStep()
	{
		// Kind 104 moves straight to the next step without input; the other kinds set a state and
		// wait.
		switch (script[stepIndex][2])
		{
		case 104:
			nextStep();
			stepPending = false;
			if (stepIndex >= 0)
			{
				linkedScreen.runStep();
				if (!openDialog())
				{
					linkedScreen.advanceStep();
				}
			}
			else
			{
				state = 107;
			}
			return false;
		case 105:
			state = 105;
			break;
		case 106:
			state = 106;
			break;
		case 107:
			state = 107;
			waiting = true;
			GameScreen3.exitMode = 4;
			break;
		case 108:
			// Kind 108 switches to state 3, and waiting blocks reopening the dialog through input.
			state = 3;
			waiting = true;
			break;
		case 109:
			state = 109;
			break;
		}
		// Clears pending input before the new state handles keys.
		GameScreen3.keyState = 0;
		GameScreen3.pendingKeys = 0;
		
		return true;
	}

	public final boolean hasTarget(int cell)
	{
		// Element 0 is the show-or-hide flag, so a list shorter than 2 has no targets.
		if (scriptTargets[stepIndex].length >= 2)
		{
			for (int i = 1; i < scriptTargets[stepIndex].length; i++)
			{
				if (cell==scriptTargets[stepIndex][i])
				{
					return true;
				}
			}
		}
		return false;
	}

	public final void nextStep()
	{
		if (script != null && stepIndex >= 0)
		{
			stepIndex++;
			if (stepIndex < script.length)
			{
				stepPending = true;
				return;
			}
			// Running past the end, e.g. stepIndex 2 in a three-step script, sets state 107 and
			// stepIndex -1.
			state     = 107;
			stepIndex = -1;
		}
	}

	public final void resumeState(byte byteState)
	{
		// Puts pieces in mode 2 and returns to the state saved by beginTransition or openDialog.
		setDeadFrames();
		state = previousState;
	}

	private void closeDialog(byte b)
	{
		// Lines are dropped here, so drawDialog must only run while state is 103.
		lines = null;
		state = previousState;
		// Runs after the restore, so the step's kind may overwrite the restored state.
		linkedScreen.advanceStep();
	}

	protected void sendMove()
	{
		setIdleFrames();
		// Without a previous move both coordinates are sent as -1.
		byte targetRow = -1;
		byte targetCol = -1;
		if (lastMove != null)
		{
			targetRow = lastMove[0];
			targetCol = lastMove[1];
		}
		LevelScreen.showMessage(targetRow, targetCol);
	}
	
	public final void endTurn()
	{
		if (state != 100 && state != 101)
		{
			setDeadFrames();
		}
		else
		{
			setIdleFrames();
		}
	}

	public final void refreshFrames()
	{
		setIdleFrames();
	}

	public final void handleBack()
	{
		// Outside the intro and ready states the linked screen's game is reset; inside them only
		// the piece mode changes.
		if (state != 100 && state != 101)
		{
			linkedScreen.resetGame();
		}
		else
		{
			setIdleFrames();
		}
	}

	public void resetGame()
	{
		lines = null;
		LevelScreen.clearText();
		turnsLeftOne = turnLimit;
		turnsLeftTwo = turnLimit;
		if (pathData != null)
		{
			// The path restarts at index 0 only when path data exists.
			pendingIndex = 0;
		}
		phase     = 0;
		moveCount = 0;
		score     = 0;
		if (script != null && startPiece != null)
		{
			startPiece.setPlaying(false);
		}
		stepPending = (script != null);
		// Restarts the script at step 0, or keeps it off with -1 when there is none.
		stepIndex   = (byte)((script != null) ? 0 : -1);
		for (int i = 0; i < LevelScreen.scores.length; i++)
		{
			// Clears the shared score and label arrays held in LevelScreen for all screens.
			LevelScreen.scores[i] = 0;
			LevelScreen.labels[i] = "";
		}
		for (int i = 0; i < stats.length; i++)
		{
			stats[i] = 0;
		}
	}

	public final void pause()
	{
		// Pausing is allowed only from states 1, 103, 104 and 105; the old state goes to
		// savedState and state 92 opens the menu on its first item.
		if (state == 1 || state == 105 || state == 104 || state == 103)
		{
			savedState = state;
			state      = 92;
			selectedIndex   = 0;
		}
	}

	
	public final void recordHit(int side)
	{
		if (side == 0)
		{
			// Only hits for side 0 are counted.
			hitCount++;
		}
	}

	public final void setDeadFrames() {
		if (pieces != null) {
			for (int i = 0; i < pieces.length; i++) {
				pieces[i].setMode(2);
			}
		}
	}

	private void setIdleFrames() {
		if (pieces != null) {
			for (int i = 0; i < pieces.length; i++) {
				pieces[i].setMode(1);
			}
		}
	}
	
	public final void drawPlayers() {
		
		// Positions use a fixed 320-pixel screen height rather than height.
		int barY = (320 - (GameScreen.imageCache[18].image.getHeight() << 1));
		int w = GameScreen.tileImages[0].image.getWidth();
		int h = GameScreen.tileImages[0].image.getHeight();
		    
		    // The two halves of tile 0 are drawn side by side with transforms 1 and 3 to form the
		    // bottom panel.
		    BoardScreen.canvas.drawRegion(GameScreen.tileImages[0], 0, 0, w, h, 1, 11, barY + 20 , 36);
		    BoardScreen.canvas.drawRegion(GameScreen.tileImages[0], 0, 0, w, h, 3, w + 11 , barY + 20 , 36);		    
		    barY = barY  + 20;
		    barY -= 5;
		    BoardScreen.canvas.translate(10, 0);
		    // Which of tiles 2 and 3 is drawn depends on playerOneName matching a fixed string;
		    // the top row uses the other one.
		    BoardScreen.canvas.drawImage(playerOneName.equals("玩家") ? GameScreen.tileImages[2] : GameScreen.tileImages[3], 80 , barY - 1, 36);
		    BoardScreen.canvas.translate(-10, 0);
		    barY = h - 40;
		    BoardScreen.canvas.drawRegion(GameScreen.tileImages[0], 0, 0, w, h, 1, 11, barY , 20);
		    BoardScreen.canvas.drawRegion(GameScreen.tileImages[0], 0, 0, w, h, 3, w + 11 , barY , 20);
		    barY =  barY  + 5;
		    BoardScreen.canvas.drawImage(playerOneName.equals("玩家") ? GameScreen.tileImages[3] : GameScreen.tileImages[2], 100 , barY + 1, 20);
		    GameScreen.tileImages[3].image.getWidth();
		    
		    // Turn counts show only when a turn limit is set.
		    if (turnsLeftOne >= 0) {
		        int countX = ((width >> 1 ) + (rightEdge - 32)) >> 1;
		    	ImageDrawer.drawNumber(GameScreen.imageCache[14], turnsLeftTwo, 2, countX + textOffset + 15 + 5, playerOneY - scrollOffset, 1, true);	    	
				ImageDrawer.drawNumber(GameScreen.imageCache[14], turnsLeftOne, 2, 80, playerTwoY - scrollOffset, 1, true);
		    }
		    
		    // w and h are reused as x positions: player one's name is left-aligned 20 pixels
		    // inside leftEdge, player two's right-aligned 20 pixels inside rightEdge.
		    w = leftEdge + 4 + 16;
		    h = rightEdge - 4 - 16;

		    BitmapFont.drawString(2, playerOneName,  w, playerOneY + (GameCanvas.lineHeight >> 1), 36);
		    BitmapFont.drawString(2, playerTwoName, h, playerTwoY + (GameCanvas.lineHeight >> 1), 40);
		    
		    cursors[0].drawAt(200, playerOneY);
		    cursors[1].drawAt(40, playerTwoY);
		    
		    // Resets the clip to the full 240 by 320 screen.
		    BoardScreen.canvas.setClip(0, 0, 240, 320);
	}

	

	public final void drawMessage(int i)
	{
		int count = GameCanvas.lineHeight + 1;
		String[] array = TextResource.wrapText(GameScreen2.getString(55), width - 48, PurchaseScreen.font, '\n');
		// The text block is bottom-aligned: line height 10 gives rows of 11 pixels, so 3 lines
		// start at height - 33.
		int k = height - array.length * count;
		canvas.setColor(0);
		if (array.length > 1)
		{
			for (int num4 = 0; num4 < array.length; num4++)
			{
				// Each line gets a black strip, and its text is anchored at the strip's lower edge
				// after k moves down.
				canvas.fillRect(24, k, width - 48, count);
				k += count;
				int j = width >> 1;
				BitmapFont.drawString(1, array[num4], j, k, 33);
			}
		}
		else
		{
			// A single line is drawn at the bottom centre with no background strip.
			BitmapFont.drawString(1, array[0], width >> 1, height, 33);
		}
	}

	public final void drawDialog()
	    {
	        int x = 0, y = 0;
	        drawing = true;

	        canvas.setClip(0, 0, width, height);

	        canvas.setColor(0x000000);
	        // The background is four line heights tall, starting at the left screen edge.
	        canvas.fillRect(0, boxTop, boxWidth, GameCanvas.lineHeight << 2);

	        int maxLines = lines.length;

	        // Draws from lineScroll onward, at most visibleLines lines, each one line height plus
	        // one pixel below the last.
	        for (y = boxTop + 1 + 5, x = lineScroll; x < maxLines && x < lineScroll + visibleLines; x++) {
	            BitmapFont.drawString(0, lines[x], boxLeft + 8, y + GameCanvas.lineHeight, 20);
	            y += GameCanvas.lineHeight + 1;
	        }

	        // The up arrow shows once scrolled down; the down arrow below shows while lines remain
	        // past the page.
	        if (lineScroll > 0) {
	            ImageDrawer.drawFrame(GameScreen.imageCache[27],
	                boxLeft + boxWidth - arrowSize - 4,
	                boxTop + 5,
	                1, 2, 0, 0);
	        }

	        if (lineScroll + visibleLines < lines.length) {
	            GameScreen.getImageHeight(27);

	            ImageDrawer.drawFrame(GameScreen.imageCache[27],
	                boxLeft + boxWidth - arrowSize - 4,
	                boxTop + boxHeight - (GameScreen.getImageHeight(27) >> 1) - 5,
	                1,2,0,1);
	        }
	        drawing = false;
	    }


	protected final void resetBoardPieces()
	{
		if (boardPieces != null)
		{
			for (int i = 0; i < boardPieces.length; i++)
			{
				// Each board piece is drawn at the origin and advanced one animation step.
				boardPieces[i].drawAt(0, 0);
				boardPieces[i].advance();
			}
		}
	}

	protected final void drawTargets(int originX, int originY, int unused0, int unused1, int unused2)
	{
		int startIdx;
		// Nothing is drawn when no script step is active.
		if (stepIndex == -1)
		{
			return;
		}
		startIdx = 0;
		// Chooses the first target index: 9999 hides all targets, 1 skips the flag element, 0 for
		// kind 106 draws element 0 too.
		switch (script[stepIndex][2])
		{
		case 104:
			startIdx = 9999;
			break;
		case 105:
			startIdx = 1;
			break;
		case 106:
			startIdx = 0;
			break;
		case 107:
			startIdx = 9999;
			break;
		case 108:
			startIdx = 1;
			break;
		case 109:
			startIdx = 9999;
			break;
		case 111:
			startIdx = 1;
		}
		if (scriptTargets[stepIndex][0] != -1)
		{
			for (int i = startIdx; i < scriptTargets[stepIndex].length; i++)
			{
				byte targetId;
				if ((targetId = scriptTargets[stepIndex][i]) >= 0)
				{
					// Cell ids map onto an 8-wide grid of 24-pixel cells: id 19 gives row 2, col
					// 3, drawn at origin plus 72 in x and 48 in y.
					int row = targetId / 8;
					int col = targetId - (row << 3);
					// With layout variant 1, cells in the first row are drawn 3 pixels higher.
					if (targetId < 8 && layoutVariant == 1)
					{
						startPiece.drawAt(originX + col * 24, originY + row * 24 - 3);
					}
					else
					{
						startPiece.drawAt(originX + col * 24, originY + row * 24);
					}
				}
			}
			// Advanced once per call after all markers are drawn, so every marker shows the same
			// frame.
			if (startPiece.isActive())
			{
				startPiece.advance();
			}
		}
	}

	public final void drawMenu()
	{
		// Rows of 24 pixels stacked from the bottom right in a 100-pixel column; 8 items make it
		// 192 pixels tall, starting at height - 193.
		int yi = height - (keyCodes.length * 24) - 1;
		int startx = width - 100;
		canvas.setClip(0, 0, width, height);
		canvas.setColor(0);
		canvas.fillRect(startx, yi, 100, keyCodes.length * 24);
		canvas.setColor(0xFF00);
		for (int i = 0; i < keyCodes.length; i++)
		{
			canvas.setColor(0x666666);
			canvas.drawRect(startx, yi, 100 - 1, 24 - 1);
			if (i == selectedIndex)
			{
				canvas.setColor(0x444444);
				canvas.fillRect(startx + 2, yi + 2, 100 - 4, 24 - 4);
			}
			BitmapFont.drawString(1, labels[i], startx + 10, yi + 6, 20);
			yi += 24;
		}
	}
}
