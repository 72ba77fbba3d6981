import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Othello played with the keys on the running game: free play, the endgame puzzle, versus. */
public class OthelloPlayTest {
    private static final byte HUMAN = 1, COMPUTER = 3;

    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    static OthelloScreen stage() {
        return GameScreen.board == null ? null : (OthelloScreen) GameDriver.field(LevelScreen.class, GameScreen.board, "stage");
    }

    private static Object get(String name) {
        return GameDriver.field(OthelloScreen.class, stage(), name);
    }

    static byte[] board() {
        return ((byte[]) get("board")).clone();
    }

    private static int countOf(byte[] b, byte piece) {
        int n = 0;
        for (byte p : b) {
            n += p == piece ? 1 : 0;
        }
        return n;
    }

    /** The board after me plays at cell by the rules, or null when the move is not legal. */
    private static byte[] play(byte[] b, int cell, byte me) {
        byte[] after = b.clone();
        after[cell] = me;
        int flipped = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int x = cell % 8 + dx, y = cell / 8 + dy, run = 0;
                while ((dx != 0 || dy != 0) && x >= 0 && x < 8 && y >= 0 && y < 8 && b[y * 8 + x] == 4 - me) {
                    x += dx;
                    y += dy;
                    run++;
                }
                for (int k = 1; x >= 0 && x < 8 && y >= 0 && y < 8 && b[y * 8 + x] == me && k <= run; k++) {
                    after[cell + (dy * 8 + dx) * k] = me;
                    flipped++;
                }
            }
        }
        return b[cell] == 0 && flipped > 0 ? after : null;
    }

    /** Presses a key on the board and waits until the game has taken it. */
    private static void key(int code) {
        GameCanvas.instance.keyPressed(code);
        GameCanvas.instance.keyReleased(code);
        GameDriver.waitFor("the board to take key " + code, () -> GameScreen3.keyState == 0);
    }

    /** Waits until a side is asked to act (move, confirm a pass or a text) or the game is over. */
    private static byte waitTurn() {
        GameDriver.waitFor("a turn", () -> GameScreen.mode != 3 || ",1,2,17,100,127,".contains("," + stage().state + ","));
        return GameScreen.mode != 3 ? -1 : stage().state;
    }

    /** Moves the cursor to the cell with the arrow keys (it wraps at the edges) and places a disc. */
    static void place(int cell) {
        while ((Integer) get("cursorX") != cell % 8) {
            int dx = cell % 8 - (Integer) get("cursorX");
            key(dx > 0 == Math.abs(dx) <= 4 ? GameDriver.RIGHT : GameDriver.LEFT);
        }
        while ((Integer) get("cursorY") != cell / 8) {
            int dy = cell / 8 - (Integer) get("cursorY");
            key(dy > 0 == Math.abs(dy) <= 4 ? GameDriver.DOWN : GameDriver.UP);
        }
        byte state = stage().state;
        key(GameDriver.FIRE);
        GameDriver.waitFor("the disc to be placed", () -> stage().state != state && stage().state != 6);
    }

    /** The board, which must be the expected one or the one after the computer's reply to it. */
    private static byte[] checkReply(int level, byte[] expected) {
        byte[] b = board();
        if (!Arrays.equals(expected, b)) {
            SearchEngine computer = new SearchEngine(HUMAN, COMPUTER);
            computer.setLevel(level);
            byte[] reply = computer.chooseMove(expected);
            assertArrayEquals("the computer's reply", play(expected, (reply[0] - 1) * 8 + reply[1] - 1, COMPUTER), b);
        }
        return b;
    }

    /**
     * The human (side 0) plays the given cells by keys to the end of the game. Each human move
     * and each computer reply must flip by the rules, and each reply must be what a search at
     * the given level picks. Returns the sides that passed, in order ("0" the human, "1" the
     * computer).
     */
    static String playAgainstComputer(int level, int... cells) {
        String passes = "";
        byte[] expected = board();
        int next = 0;
        for (byte state = waitTurn(); state > 0 && state != 127; state = waitTurn()) {
            expected = checkReply(level, expected);
            byte waiting = state;
            if (state == 17 || state == 100) {
                passes += state == 17 ? "" + stage().sideToMove : "";
                key(GameDriver.FIRE);
                GameDriver.waitFor("the pass or the text to end", () -> stage().state != waiting);
                continue;
            }
            expected = play(expected, cells[next], HUMAN);
            assertNotNull("the human's move " + cells[next], expected);
            place(cells[next++]);
        }
        checkReply(level, expected);
        assertEquals("every move of the line is played", cells.length, next);
        return passes;
    }

    /** Waits for the result; a game that ends with a side wiped out asks for FIRE first. */
    static void result() {
        GameDriver.sleep(300);
        if (GameScreen.mode == 3 && stage().state == 127) {
            key(GameDriver.FIRE);
        }
        GameDriver.waitFor("the result", () -> GameScreen.mode == 2 && "得分".equals(GameDriver.title()));
    }

    static int total() {
        int at = GameScreen2.currentSlot * 10 + 6;
        byte[] data = GameScreen2.saveData;
        return (data[at] & 0xff) << 16 | (data[at + 1] & 0xff) << 8 | data[at + 2] & 0xff;
    }

    /** Starts the game that was chosen and confirms its ready screen. */
    static OthelloScreen ready() {
        GameDriver.waitFor("the board", () -> stage() != null && stage().state == 101);
        key(GameDriver.FIRE);
        return stage();
    }

    private static void backToMainMenu() {
        for (int i = 0; i < 6 && !"主菜单".equals(GameDriver.title()); i++) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        assertEquals("主菜单", GameDriver.title());
    }

    @Test
    public void freePlayAgainstTheComputerAtEachLevelToTheResult() {
        GameDriver.choose("开始游戏", "单人游戏", "自由模式");
        // Short lines against the computer of each level: the human sweeps the easy computer; the
        // normal and the hard computer sweep the human.
        String[] levels = {"简单", "普通", "困难"};
        int[][] lines = {{20, 18, 22, 34, 49}, {20, 29, 12, 13, 18}, {34, 43, 33, 32, 41, 18}};
        for (int level = 0; level < 3; level++) {
            GameDriver.choose("黑白棋");
            GameDriver.choose(levels[level]);
            GameDriver.choose("普通玩法");
            OthelloScreen game = ready();
            assertArrayEquals(new byte[] {HUMAN, COMPUTER}, game.moveLog);
            assertEquals(1 + 2 * level, GameDriver.field(SearchEngine.class, get("computerPlayer"), "maxDepth"));
            int before = total();
            playAgainstComputer(level, lines[level]);
            byte[] end = board();
            result();
            int human = countOf(end, HUMAN), computer = countOf(end, COMPUTER);
            assertEquals(human + " : " + computer, LevelScreen.labels[0]);
            assertEquals(level == 0 ? game.playerOneName : game.playerTwoName, LevelScreen.playerName);
            assertEquals(level == 0, LevelScreen.canContinue);
            int[] weights = GameScreen2.levelData[0];
            int[] scores = {level == 0 ? human * weights[0] : 0, 0, 0, weights[3], weights[4 + level]};
            assertArrayEquals(scores, LevelScreen.scores);
            GameDriver.press(GameDriver.FIRE);
            assertNull(GameScreen.board);
            assertEquals("黑白棋", GameDriver.title());
            assertEquals(before + (level == 0 ? scores[0] + scores[3] + scores[4] : 0), total());
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        backToMainMenu();
    }

    @Test
    public void aDrawnGameShowsNoWinner() {
        GameDriver.choose("开始游戏", "单人游戏", "自由模式", "黑白棋", "简单", "普通玩法");
        ready();
        int before = total();
        // A line against the easy computer after which neither side can move, at 31 : 31.
        playAgainstComputer(0, 34, 21, 25, 33, 24, 40, 37, 17, 51, 8, 60, 52, 38, 5, 20, 39, 11, 46, 4, 22, 12, 10, 49, 14,
                54, 56, 9, 62);
        result();
        assertEquals("31 : 31", LevelScreen.labels[0]);
        assertNull(LevelScreen.playerName);
        assertFalse(LevelScreen.canContinue);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("黑白棋", GameDriver.title());
        assertEquals(before, total());
        backToMainMenu();
    }

    @Test
    public void tutorialMoveStepTakesOnlyItsCellThenEndsInTheMenu() {
        GameDriver.choose("开始游戏", "单人游戏", "自由模式", "黑白棋", "简单", "游戏教程", "普通玩法教程");
        OthelloScreen tutor = ready();
        while (tutor.state != 105) { // the texts and the marked cells, up to the step naming cell 20
            GameDriver.waitFor("a step", () -> tutor.state == 103 || tutor.state == 105 || tutor.state == 106);
            if (tutor.state != 105) {
                key(GameDriver.FIRE);
            }
        }
        byte[] start = board();
        key(GameDriver.DOWN);
        key(GameDriver.RIGHT);
        key(GameDriver.FIRE);
        GameDriver.sleep(300);
        assertArrayEquals("29, legal by the rules, is refused", start, board());
        place(20);
        GameDriver.waitFor("the closing text", () -> GameDriver.field(BoardScreen.class, tutor, "lines") != null);
        assertArrayEquals(play(start, 20, HUMAN), board());
        assertEquals("教程结束，去实战吧！", String.join("", (String[]) GameDriver.field(BoardScreen.class, tutor, "lines")));
        key(GameDriver.FIRE);
        GameDriver.waitFor("the game's menu", () -> GameScreen.board == null && "黑白棋".equals(GameDriver.title()));
        backToMainMenu();
    }

    @Test
    public void endgamePuzzleLoadsItsPositionAndPlaysThroughBothPassesToTheEnd() throws Exception {
        GameDriver.choose("开始游戏", "单人游戏", "自由模式", "黑白棋", "简单", "残局玩法");
        assertEquals("残局一", GameDriver.items());
        GameDriver.press(GameDriver.FIRE);
        byte[] position = new byte[64];
        int level;
        try (DataInputStream in = new DataInputStream(OthelloPlayTest.class.getResourceAsStream("/l12"))) {
            in.skipBytes(7); // type, index, the two sides, the op count
            assertEquals(1, in.readByte());
            level = in.readByte();
            assertEquals(2, in.readByte());
            assertEquals(64, in.readShort());
            in.readFully(position);
        }
        ready();
        assertArrayEquals(position, board());
        // The computer has no move after 57 and the human none after the computer's 23.
        assertEquals("10", playAgainstComputer(level, 48, 57, 14, 15));
        byte[] end = board();
        result();
        assertEquals(countOf(end, HUMAN) + " : " + countOf(end, COMPUTER), LevelScreen.labels[0]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("残局一", GameDriver.items());
        backToMainMenu();
    }

    @Test
    public void versusTwoPlayersTakeTurnsByKeysAndPropsPlayShowsTheLayoutsProps() {
        for (String kind : new String[] {"普通玩法", "道具玩法"}) {
            GameDriver.choose("开始游戏", "双人对战", "黑白棋");
            GameDriver.choose(kind);
            OthelloScreen game = ready();
            assertArrayEquals(new byte[] {1, 2}, game.moveLog);
            if (kind.equals("道具玩法")) {
                // The layout has one prop of each kind 1..5; each lies, shown, on an empty cell.
                StringBuffer kinds = new StringBuffer(), shown = new StringBuffer();
                for (byte[] group : game.layout) {
                    kinds.append(group[1] == 1 ? group[2] : -1);
                }
                for (int cell = 0; cell < 64; cell++) {
                    if (BoardScreen.occupancy[cell] >= 0) {
                        Sprite prop = game.boardPieces[BoardScreen.occupancy[cell]];
                        assertTrue(prop.isActive() && board()[cell] == 0);
                        shown.append(prop.kind);
                    }
                }
                char[] sorted = shown.toString().toCharArray();
                Arrays.sort(sorted);
                assertEquals("12345", kinds.toString());
                assertEquals("12345", new String(sorted));
            }
            // Each player in turn places a disc by keys on the first free cell (no prop) that flips.
            for (int side = 0; side < 2; side++) {
                assertEquals(side + 1, waitTurn());
                assertEquals(side, game.sideToMove);
                byte[] b = board();
                byte me = side == 0 ? HUMAN : COMPUTER;
                int cell = 0;
                while (play(b, cell, me) == null || game.layout != null && BoardScreen.occupancy[cell] >= 0) {
                    cell++;
                }
                place(cell);
                waitTurn();
                assertArrayEquals(play(b, cell, me), board());
            }
            GameDriver.quitToMainMenu();
            assertEquals("主菜单", GameDriver.title());
        }
    }
}
