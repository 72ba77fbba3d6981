/*
 * Plays four in a row through the one running game: open walks the menus and waits for the
 * GameBoardScreen on its start screen, drop steers the cursor and fires, and the checks read the
 * game's private arrays through GameDriver.field. The board is 7 rows of 8 columns stored row by
 * row, so row r, column c is cell r * 8 + c. Each test ends at the main menu, because the next
 * test's menu path starts there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Four in a row (GameBoardScreen, 7 rows of 8 columns) played with the keys on the running game. */
public class ConnectFourPlayTest {
    /**
     * The game from GameDriver.start; the tests compare the current menu with its primaryWidget
     * and its private resultMenu.
     */
    private static GameScreen2 game;

    @BeforeClass
    public static void start() {
        game = GameDriver.start();
    }

    /** Starts the level the menus lead to and waits for its start screen. */
    private static GameBoardScreen open(String... path) {
        for (String label : path) {
            GameDriver.choose(label);
        }
        // Both GameScreen.board and its private stage must exist before the stage can be read and
        // cast.
        GameDriver.waitFor("the board", () -> GameScreen.board != null
                && GameDriver.field(LevelScreen.class, GameScreen.board, "stage") != null);
        GameBoardScreen g = (GameBoardScreen) GameDriver.field(LevelScreen.class, GameScreen.board, "stage");
        GameDriver.waitFor("the start screen", () -> g.state == 101);
        return g;
    }

    /**
     * Returns the array the private field refers to; a caller that keeps it sees later moves only
     * while the game writes into that same array.
     */
    static int[] ints(GameBoardScreen g, String name) {
        return (int[]) GameDriver.field(GameBoardScreen.class, g, name);
    }

    private static boolean resultShown() {
        return GameScreen.mode == 2 && GameDriver.menu() == GameDriver.field(GameScreen2.class, game, "resultMenu");
    }

    /** Waits until a seat of kind 1 or 2 (a player at the keys) may drop, or the game is over. */
    private static void waitForPlayer(GameBoardScreen g) {
        // State 22 ends the wait too, since the prop test waits for it after a piece lands on the
        // choose prop; the wait also ends when the result shows, so callers check again.
        GameDriver.waitFor("a player's turn", () -> g.state == 1 || g.state == 2 || g.state == 22 || resultShown());
    }

    /** Moves the waiting piece over the column and drops it; returns the row it must land on. */
    static int drop(GameBoardScreen g, int column) {
        // A height of 0 marks a full column, and the piece lands at height - 1: a column of height
        // 7 gives row 6, the bottom row.
        int row = ints(g, "columnHeights")[column] - 1;
        // Steps one column per key from wherever the cursor is; from column 3 to column 1 that is
        // two LEFT presses.
        for (int c = (Integer) GameDriver.field(GameBoardScreen.class, g, "cursorCol"); c != column; c += c < column ? 1 : -1) {
            GameDriver.press(c < column ? GameDriver.RIGHT : GameDriver.LEFT);
        }
        // The state is read before FIRE so the wait below ends only once the game has acted on the
        // drop.
        int before = g.state;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("the drop", () -> g.state != before);
        return row;
    }

    private static int count(int[] board, int token) {
        int n = 0;
        for (int cell : board) {
            n += cell == token ? 1 : 0;
        }
        return n;
    }

    private static boolean hasFour(int[] board, int token) {
        // Right, down, down-right and down-left find every line, because a line in the opposite
        // direction is found from its other end.
        int[][] steps = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
        for (int cell = 0; cell < 56; cell++) {
            for (int[] step : steps) {
                int n = 0;
                // Counts matching cells from the start cell while they stay on the 7 by 8 board,
                // stopping at four; cell 10 starts at row 1, column 2.
                for (int r = cell / 8, c = cell % 8; n < 4 && r < 7 && c >= 0 && c < 8 && board[r * 8 + c] == token; r += step[0], c += step[1]) {
                    n++;
                }
                if (n == 4) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void backToMainMenu() {
        while (GameDriver.menu() != game.primaryWidget) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
    }

    @Test
    public void freePlayAgainstTheComputerEndsOnTheResultScreenAndGoesBackToTheMenus() {
        GameBoardScreen g = open("开始游戏", "单人游戏", "自由模式", "四子棋", "困难", "普通玩法");
        // The chosen computer level shows as aiLevel 1.
        assertEquals(1, GameDriver.field(GameBoardScreen.class, g, "aiLevel"));
        // moveLog holds each seat's kind: the seat of kind 1 is the human at the keys, and the
        // other seat must be of kind 3.
        int human = g.moveLog[0] == 1 ? 0 : 1;
        assertEquals(3, g.moveLog[1 - human]);
        int[] tokens = ints(g, "playerTokens");
        int[] board = ints(g, "board");
        GameDriver.press(GameDriver.FIRE);
        // The player keeps to the first columns that are not full, so the computer wins soon.
        for (int moves = 0; moves < 28 && !resultShown(); moves++) {
            // At most 28 human moves fit, since with the computer's replies they fill all 56
            // cells.
            waitForPlayer(g);
            if (resultShown()) {
                break;
            }
            int column = 0;
            // Takes the lowest-numbered column that is not full.
            while (ints(g, "columnHeights")[column] == 0) {
                column++;
            }
            // Counted before the drop so the computer's reply shows as one more piece.
            int computerTokens = count(board, tokens[1 - human]);
            int row = drop(g, column);
            waitForPlayer(g);
            assertEquals("lands on the lowest free cell", tokens[human], board[row * 8 + column]);
            // A human drop that makes four ends the game with no reply, so the count then stays
            // the same.
            assertEquals("the computer answers", computerTokens + (hasFour(board, tokens[human]) ? 0 : 1),
                    count(board, tokens[1 - human]));
        }
        GameDriver.waitFor("the result screen", ConnectFourPlayTest::resultShown);
        // The winner comes from the final board, and one side must have four.
        boolean humanWon = hasFour(board, tokens[human]);
        assertTrue(humanWon || hasFour(board, tokens[1 - human]));
        String[] names = {g.playerOneName, g.playerTwoName};
        // The names are indexed by seat, so the winner's seat picks the name LevelScreen must
        // show.
        assertEquals(names[humanWon ? human : 1 - human], LevelScreen.playerName);
        assertEquals(humanWon, LevelScreen.canContinue);

        // FIRE on the result menu leaves the level and clears GameScreen.board.
        GameDriver.press(GameDriver.FIRE);
        assertNull(GameScreen.board);
        assertEquals("四子棋", GameDriver.title());
        assertEquals("普通玩法|残局玩法|游戏教程", GameDriver.items());
        backToMainMenu();
    }

    @Test
    public void versusTwoPlayersDropInTurnAndPropsPlayPutsTheLayoutsPropsOnTheBoard() {
        GameBoardScreen g = open("开始游戏", "双人对战", "四子棋", "普通玩法");
        // Both seats are players, of kinds 1 and 2 in either order.
        assertEquals(3, g.moveLog[0] + g.moveLog[1]);
        int[] tokens = ints(g, "playerTokens");
        int[] board = ints(g, "board");
        GameDriver.press(GameDriver.FIRE);
        // Seat 0 stacks column 0 and seat 1 column 1: seat 0's fourth piece makes four.
        for (int move = 0; move < 7; move++) {
            // Seat 0 drops at moves 0, 2, 4 and 6, so its fourth piece in column 0 ends the game
            // on the seventh drop, with seat 1 holding three in column 1.
            int seat = move % 2;
            waitForPlayer(g);
            // The state equals the kind of the seat that is to move.
            assertEquals(g.moveLog[seat], g.state);
            int row = drop(g, seat);
            waitForPlayer(g);
            assertEquals(tokens[seat], board[row * 8 + seat]);
        }
        GameDriver.waitFor("the result screen", ConnectFourPlayTest::resultShown);
        assertEquals(g.playerOneName, LevelScreen.playerName);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("普通玩法|道具玩法|游戏教程", GameDriver.items());

        // The menus are already at the variant list, so one label opens the prop level.
        g = open("道具玩法");
        assertNotNull(g.layout);
        int placed = 0;
        for (int cell = 0; cell < 56; cell++) {
            // occupancy maps a cell to an index into boardPieces, or to a negative value where no
            // prop lies.
            if (BoardScreen.occupancy[cell] >= 0) {
                Sprite prop = g.boardPieces[BoardScreen.occupancy[cell]];
                assertTrue(prop.isActive());
                assertEquals(0, ints(g, "board")[cell]);
                // Sets bit kind for each prop; kinds 1 to 5 give 0x3E, and a repeated kind adds
                // nothing.
                placed |= 1 << prop.kind;
            }
        }
        assertEquals("one prop of each kind 1-5", 0x3E, placed);
        GameDriver.quitToMainMenu();
        assertSame(game.primaryWidget, GameDriver.menu());
    }

    @Test
    public void aPieceOnTheChoosePropLetsTheMoverPutANewPropOnAnEmptyCell() {
        GameBoardScreen g = open("开始游戏", "双人对战", "四子棋", "道具玩法");
        int chooseProp = 0;
        // Finds the first cell, row by row, that holds a prop of kind 4.
        while (BoardScreen.occupancy[chooseProp] < 0 || g.boardPieces[BoardScreen.occupancy[chooseProp]].kind != 4) {
            chooseProp++;
        }
        Sprite used = g.boardPieces[BoardScreen.occupancy[chooseProp]];
        GameDriver.press(GameDriver.FIRE);
        // Both seats drop into the prop's column until a piece lands on it; other props on the way
        // may give a seat another move.
        while (g.state != 22) {
            waitForPlayer(g);
            if (g.state != 22) {
                drop(g, chooseProp % 8);
            }
        }
        assertEquals(-1, BoardScreen.occupancy[chooseProp]);
        assertFalse("the used prop leaves the board", used.isActive());
        // The cell cursor starts on the prop's cell; it moves to an empty cell of the row above.
        int seat = (Byte) GameDriver.field(GameBoardScreen.class, g, "currentPlayer");
        // chooseProp / 8 * 8 is the first cell of the prop's row, and - 8 moves to the row above:
        // a prop at cell 45 gives 32. The scan then goes right to the first cell with neither a
        // piece nor a prop.
        int cell = chooseProp / 8 * 8 - 8;
        while (ints(g, "board")[cell] != 0 || BoardScreen.occupancy[cell] != -1) {
            cell++;
        }
        // UP moves the cell cursor from the prop's cell into the row above, and the arrows then
        // reach the target column.
        GameDriver.press(GameDriver.UP);
        for (int c = chooseProp % 8; c != cell % 8; c += c < cell % 8 ? 1 : -1) {
            GameDriver.press(c < cell % 8 ? GameDriver.RIGHT : GameDriver.LEFT);
        }
        GameDriver.press(GameDriver.FIRE);
        int newProp = cell;
        // The lambda needs an effectively final copy of cell.
        GameDriver.waitFor("the new prop", () -> BoardScreen.occupancy[newProp] >= 0);
        assertEquals(0, ints(g, "board")[cell]);
        // The used sprite itself is placed again.
        assertSame(used, g.boardPieces[BoardScreen.occupancy[cell]]);
        assertTrue(used.isActive());
        assertEquals(3, used.kind);
        waitForPlayer(g);
        // Placing the prop ends the mover's turn, so the state becomes the other seat's kind.
        assertEquals(g.moveLog[1 - seat], g.state);
        GameDriver.quitToMainMenu();
        assertSame(game.primaryWidget, GameDriver.menu());
    }

    @Test
    public void freePlayAfterVersusAsksForTheComputerLevelAgain() {
        // Opening the versus game menu first checks that free play still asks for the computer
        // level before listing the variants.
        GameDriver.choose("开始游戏", "双人对战", "四子棋");
        assertEquals("普通玩法|道具玩法|游戏教程", GameDriver.items());
        backToMainMenu();
        GameDriver.choose("开始游戏", "单人游戏", "自由模式", "四子棋");
        assertEquals("简单|普通|困难", GameDriver.items());
        GameDriver.choose("简单");
        assertEquals("普通玩法|残局玩法|游戏教程", GameDriver.items());
        backToMainMenu();
    }
}
