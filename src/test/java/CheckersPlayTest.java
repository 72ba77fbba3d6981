/*
 * Plays checkers by real key presses on GameCanvas and checks the result by reading the stage's
 * private fields through GameDriver.field. The game starts once for the whole class, and every
 * test begins at the main menu and leaves through backToMainMenu or quitToMainMenu, so the tests
 * share one running game. stage finds the CheckersScreen inside the level held in
 * GameScreen.board. key sends one press and release. move steers the cursor and then the target
 * with those keys, waiting for the stage's state between steps.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Checkers played with the keys on the running game: free play, tutorials, versus. */
public class CheckersPlayTest {
    private static GameScreen2 game;

    @BeforeClass
    public static void start() {
        game = GameDriver.start();
    }

    private static CheckersScreen stage() {
        // Null while no level is loaded, which is why the waitFor checks test stage() for null
        // before reading its state.
        Object level = GameScreen.board;
        return level == null ? null : (CheckersScreen) GameDriver.field(LevelScreen.class, level, "stage");
    }

    private static Object get(String name) {
        return GameDriver.field(CheckersScreen.class, stage(), name);
    }

    private static int[] board() {
        return (int[]) get("board");
    }

    /** Presses a key in the game and waits until the board has taken it. */
    private static void key(int code) {
        GameCanvas.instance.keyPressed(code);
        GameCanvas.instance.keyReleased(code);
        // Waiting for keyState to return to 0 keeps the next key from being sent before the board
        // has handled this one.
        GameDriver.waitFor("the board to take key " + code, () -> GameScreen3.keyState == 0);
    }

    private static void waitForState(int... states) {
        GameDriver.waitFor("state " + java.util.Arrays.toString(states), () -> {
            for (int s : states) {
                if (stage() != null && stage().state == s) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The board column of a square (row * 4 + column / 2). */
    private static int column(int square) {
        // Follows Position's square layout: square 18 is row 4, (18 % 4) * 2 = 4, plus (5 & 1) =
        // 1, giving column 5; square 22 is row 5, 4 + (6 & 1) = column 4.
        return (square % 4) * 2 + ((square / 4 + 1) & 1);
    }

    /** Moves a piece by the keys: the cursor onto it, select, the target onto each hop, confirm. */
    private static void move(int... squares) {
        int from = squares[0];
        // The row is matched first with UP or DOWN. The column loop below presses only RIGHT, so
        // it ends only once right presses bring cursorX to the column.
        while ((Integer) get("cursorY") != from / 4) {
            key((Integer) get("cursorY") < from / 4 ? GameDriver.DOWN : GameDriver.UP);
        }
        while ((Integer) get("cursorX") != column(from)) {
            key(GameDriver.RIGHT);
        }
        key(GameDriver.FIRE);
        // Each later square is one landing, so a multi-hop jump lists every landing square in
        // order. Before steering the target, the stage must be in state 6 or 7, and after FIRE it
        // must leave state 5.
        for (int i = 1; i < squares.length; i++) {
            int x = column(squares[i]), y = squares[i] / 4;
            waitForState(6, 7);
            while ((Integer) get("targetX") != x) {
                key((Integer) get("targetX") < x ? GameDriver.RIGHT : GameDriver.LEFT);
            }
            while ((Integer) get("targetY") != y) {
                key((Integer) get("targetY") < y ? GameDriver.DOWN : GameDriver.UP);
            }
            key(GameDriver.FIRE);
            GameDriver.waitFor("the hop to land", () -> stage().state != 5);
        }
    }

    private static void backToMainMenu() {
        while (!"主菜单".equals(GameDriver.title())) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
    }

    @Test
    public void freePlayEndgameMovesByKeysComputerRepliesAndTheResultLeadsBack() {
        GameDriver.choose("开始游戏", "单人游戏", "自由模式", "跳棋", "简单", "残局玩法");
        GameDriver.press(GameDriver.FIRE);
        waitForState(101);
        key(GameDriver.FIRE);
        GameDriver.waitFor("the intro text", LevelScreen::hasText);
        key(GameDriver.FIRE);
        waitForState(1);
        // 3 is the light king in Position's piece codes, and it is the piece the first move starts
        // from.
        assertEquals(3, board()[18]);

        move(18, 22);
        waitForState(1);
        assertEquals("the computer replied", 4, board()[13]);
        move(22, 17);
        waitForState(1);
        assertEquals("a double jump takes the king and a man", 0, board()[17] + board()[25]);
        assertEquals("and is crowned", 5, board()[29]);
        move(27, 23);
        waitForState(1);
        move(23, 18);
        // Mode 2 together with a settled screen marks the result page that the assertions below
        // read.
        GameDriver.waitFor("the result", () -> GameScreen.mode == 2 && GameDriver.settled());

        assertEquals("得分", GameDriver.title());
        assertEquals("电脑（普通）", LevelScreen.playerName);
        assertEquals("0 : 5", LevelScreen.labels[0]);
        GameDriver.press(GameDriver.FIRE);
        assertNull(GameScreen.board);
        assertEquals("残局", GameDriver.title());
        backToMainMenu();
    }

    @Test
    public void tutorialsShowTheirStepsAndEndInTheMenu() {
        String[][] texts = {{"普通玩法教程", "跳棋教程：棋子斜走一格，可跳过对方棋子吃掉它。", "|轮到你了：走出标出的这一步。|moved"}, {"道具玩法教程", "跳棋道具教程：落子在道具上即可使用道具。", ""}};
        GameDriver.choose("开始游戏", "单人游戏", "自由模式", "跳棋", "简单");
        for (String[] tutorial : texts) {
            GameDriver.choose("游戏教程");
            GameDriver.choose(tutorial[0]);
            waitForState(101);
            key(GameDriver.FIRE);
            StringBuffer seen = new StringBuffer();
            while (true) {
                // States 103, 106 and 110 are steps to record or answer, 107 or a null stage ends
                // the tutorial. Each step is appended to seen, so the final assertEquals checks
                // the whole sequence in order.
                GameDriver.waitFor("a step", () -> stage() == null || stage().state == 103 || stage().state == 106 || stage().state == 107 || stage().state == 110);
                CheckersScreen tutor = stage();
                if (tutor == null || tutor.state == 107) {
                    break;
                }
                if (tutor.state == 110) { // the step names 42 -> 35: its other move, to 33, is refused
                    key(GameDriver.LEFT);
                    key(GameDriver.LEFT);
                    key(GameDriver.FIRE);
                    // The refused move leaves the stage waiting in 110.
                    assertEquals(110, tutor.state);
                    key(GameDriver.RIGHT);
                    key(GameDriver.RIGHT);
                    key(GameDriver.FIRE);
                    GameDriver.waitFor("the named move", () -> board()[17] == 2 && board()[16] == 0);
                    seen.append("|moved");
                    continue;
                } else if (tutor.state == 103) {
                    GameDriver.waitFor("the text", () -> GameDriver.field(BoardScreen.class, tutor, "lines") != null);
                    String shown = String.join("", (String[]) GameDriver.field(BoardScreen.class, tutor, "lines"));
                    // Text that is already at the end of seen is skipped, so a text that stays up
                    // across several polls is recorded once.
                    seen.append(seen.toString().endsWith(shown) ? "" : "|" + shown);
                } else {
                    seen.append("|marked " + ((byte[][]) GameDriver.field(BoardScreen.class, tutor, "scriptTargets"))[0][0]);
                }
                key(GameDriver.FIRE);
            }
            assertEquals("|" + tutorial[1] + "|marked 42" + tutorial[2] + "|教程结束，去实战吧！", seen.toString());
            GameDriver.waitFor("the game's menu", () -> GameScreen.board == null && "跳棋".equals(GameDriver.title()));
        }
        backToMainMenu();
    }

    @Test
    public void versusBothSidesMoveByKeysAndPropsPlayShowsTheLayoutsProps() {
        GameDriver.choose("开始游戏", "双人对战", "跳棋", "普通玩法");
        waitForState(101);
        key(GameDriver.FIRE);
        waitForState(1);
        move(20, 16);
        waitForState(2);
        move(9, 13);
        waitForState(1);
        // After 20 to 16 and 9 to 13, 16 can jump up-right over 13 onto the emptied 9, and a jump
        // must be taken, so it is the only move.
        assertEquals("the jump is forced", 1, ((Move) get("moveList")).size());
        move(16, 9);
        waitForState(2);
        assertEquals(0, board()[13]);
        assertEquals(2, board()[9]);
        GameDriver.quitToMainMenu();

        GameDriver.choose("开始游戏", "双人对战", "跳棋", "道具玩法");
        waitForState(101);
        int[] kinds = new int[6];
        // Scans all 64 cells of the 8x8 board. occupancy holds an index into boardPieces, or a
        // negative value for an empty cell. A cell is dark when row + column is odd.
        for (int cell = 0; cell < 64; cell++) {
            if (BoardScreen.occupancy[cell] >= 0) {
                Sprite prop = stage().boardPieces[BoardScreen.occupancy[cell]];
                assertTrue(prop.isActive());
                assertEquals("on a dark cell", 1, (cell / 8 + cell % 8) & 1);
                kinds[prop.kind]++;
            }
        }
        // kinds[0] stays 0, so no prop of kind 0 appears in this layout.
        assertEquals("two props of each kind", "[0, 2, 2, 2, 2, 2]", java.util.Arrays.toString(kinds));
        key(GameDriver.FIRE);
        waitForState(1);
        move(22, 17);
        waitForState(2);
        GameDriver.quitToMainMenu();
        // Ending at the main menu is checked here by identity with the game's primary widget.
        assertSame(game.primaryWidget, GameDriver.menu());
    }
}
