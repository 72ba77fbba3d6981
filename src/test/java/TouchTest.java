/*
 * Drives the running game through taps and keys to test menu taps, the undo and swap skills, the
 * purchase pack and the ready and result screens. The game starts once for the class, and the
 * tests that enter a game end with leaveTheGame, leaving the main menu for the next test. Skill
 * counters are static on BoardScreen and shared between tests. The waits treat stage state 101 as
 * the ready screen, 1 as the first player's turn and 2 as the second player's turn, and
 * GameScreen.mode 2 as a menu over the game.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Touch, the skills (undo and swap), the purchase screens and the board test menu. */
public class TouchTest {
    /** Centres of the skill icons in the bottom bar of a game: undo (/hui) and swap (/huan). */
    private static final int UNDO_X = 104, SWAP_X = 136, ICON_Y = 304;

    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    private static BoardScreen stage() {
        // Reads the private stage field of the level screen held in GameScreen.board; it is null
        // until a game has been built.
        return (BoardScreen) GameDriver.field(LevelScreen.class, GameScreen.board, "stage");
    }

    /** Starts free play of a game at the easy level and confirms its ready screen. */
    private static BoardScreen play(String game) {
        GameDriver.choose("开始游戏", "单人游戏", "自由模式");
        GameDriver.choose(game);
        GameDriver.choose("简单", "普通玩法");
        GameDriver.waitFor("the ready screen", () -> stage().state == 101);
        // FIRE goes straight to the canvas to leave the ready screen; play waits for state 1
        // before returning.
        GameCanvas.instance.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the player's turn", () -> stage().state == 1);
        return stage();
    }

    /** Taps a skill icon and chooses the skill in the skill shop that opens. */
    private static void useSkill(int iconX, String skill) {
        GameDriver.tap(iconX, ICON_Y);
        GameDriver.waitFor("the skill shop", () -> GameScreen.mode == 2 && "技能商店".equals(GameDriver.title()));
        // The shop must list exactly these two skills, in this order.
        assertEquals("颠倒乾坤|后悔药", GameDriver.items());
        GameDriver.choose(skill);
    }

    /** Presses a key on the purchase screen once and waits for its effect. */
    private static void purchaseKey(int code, String what, java.util.function.BooleanSupplier done) {
        GameDriver.press(code);
        GameDriver.waitFor(what, done);
    }

    private static void leaveTheGame() {
        GameDriver.quitToMainMenu();
        assertEquals("主菜单", GameDriver.title());
    }

    @Test
    public void aTapOnAMenuItemChoosesIt() {
        // Index 3 is the fourth main-menu item; the tap lands 4 pixels inside its top-left corner.
        MenuItem help = (MenuItem) GameDriver.menu().items.elementAt(3);
        GameDriver.tap(help.left + 4, help.top + 4);
        GameDriver.waitFor("the help menu", () -> "帮助".equals(GameDriver.title()) && GameDriver.settled());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("主菜单", GameDriver.title());
    }

    @Test
    public void undoInOthelloRestoresThePositionBeforeTheLastMovePairAndLowersTheCount() {
        play("黑白棋");
        byte[] before = OthelloPlayTest.board();
        int count = BoardScreen.undosLeft;
        OthelloPlayTest.place(20);
        GameDriver.waitFor("the computer's reply", () -> stage().state == 1);
        assertFalse(java.util.Arrays.equals(before, OthelloPlayTest.board()));
        useSkill(UNDO_X, "后悔药");
        // The count is read before the move, so one undo must lower it by exactly one, and the
        // board must match the one before both the player's disc and the reply.
        GameDriver.waitFor("the undo", () -> BoardScreen.undosLeft == count - 1);
        assertArrayEquals(before, OthelloPlayTest.board());
        assertEquals(3, GameScreen.nextState);
        leaveTheGame();
    }

    private static int pieces(int[] board) {
        int n = 0;
        for (int cell : board) {
            n += cell != 0 ? 1 : 0;
        }
        return n;
    }

    /** Drops a piece in the column and waits for the computer's reply and the player's turn. */
    private static void dropAndWaitForTheReply(GameBoardScreen game, int column) {
        // Waiting for two more pieces and the player's turn covers both the drop and the
        // computer's reply.
        int before = pieces(ConnectFourPlayTest.ints(game, "board"));
        ConnectFourPlayTest.drop(game, column);
        GameDriver.waitFor("the computer's reply",
                () -> game.state == 1 && pieces(ConnectFourPlayTest.ints(game, "board")) == before + 2);
    }

    @Test
    public void undoInFourInARowTakesBackTheLastMovePairOnly() {
        GameBoardScreen game = (GameBoardScreen) play("四子棋");
        dropAndWaitForTheReply(game, 0);
        // Cloned so the snapshot keeps the board after the first pair, whatever array ints
        // returns.
        int[] before = ConnectFourPlayTest.ints(game, "board").clone();
        dropAndWaitForTheReply(game, 1);
        useSkill(UNDO_X, "后悔药");
        // The count drops to 2 after one use, and the board returns to the snapshot, so only the
        // second pair is taken back.
        GameDriver.waitFor("the undo", () -> BoardScreen.undosLeft == 2);
        GameDriver.waitFor("play", () -> game.state == 1);
        assertArrayEquals(before, ConnectFourPlayTest.ints(game, "board"));
        leaveTheGame();
    }

    @Test
    public void undoBeforeAnyDropLeavesTheBoardAndTheGameGoesOn() {
        GameDriver.choose("开始游戏", "双人对战", "四子棋", "普通玩法");
        GameDriver.waitFor("the ready screen", () -> stage() != null && stage().state == 101);
        GameCanvas.instance.keyPressed(GameDriver.FIRE);
        GameBoardScreen game = (GameBoardScreen) stage();
        GameDriver.waitFor("the first turn", () -> game.state == 1);
        useSkill(UNDO_X, "后悔药");
        // An undo on an empty board still uses a charge, from 3 to 2, and the board stays empty.
        GameDriver.waitFor("the undo", () -> BoardScreen.undosLeft == 2);
        GameDriver.waitFor("play", () -> game.state == 1);
        assertEquals(0, pieces(ConnectFourPlayTest.ints(game, "board")));
        int row = ConnectFourPlayTest.drop(game, 3);
        // drop returns the landing row, and the board is stored 8 cells wide, so the disc sits at
        // row*8 + column.
        GameDriver.waitFor("the second player's turn", () -> game.state == 2 && ConnectFourPlayTest.ints(game, "board")[row * 8 + 3] != 0);
        ConnectFourPlayTest.drop(game, 4);
        GameDriver.waitFor("the first player's turn", () -> game.state == 1 && pieces(ConnectFourPlayTest.ints(game, "board")) == 2);
        useSkill(UNDO_X, "后悔药");
        // After the two drops, one undo empties the board again, removing both players' discs as a
        // pair.
        GameDriver.waitFor("the second undo", () -> BoardScreen.undosLeft == 1);
        GameDriver.waitFor("play", () -> game.state == 1);
        assertEquals(0, pieces(ConnectFourPlayTest.ints(game, "board")));
        leaveTheGame();
    }

    @Test
    public void swapInCheckersSwapsTheColours() {
        CheckersScreen game = (CheckersScreen) play("跳棋");
        int one = game.pieceOne.getBodyIndex(), two = game.pieceTwo.getBodyIndex();
        useSkill(SWAP_X, "颠倒乾坤");
        GameDriver.waitFor("the swap", () -> BoardScreen.swapsLeft == 2);
        assertEquals(two, game.pieceOne.getBodyIndex());
        assertEquals(one, game.pieceTwo.getBodyIndex());
        leaveTheGame();
    }

    @Test
    public void withNoUsesLeftThePurchasePackOpensItsSendFailsAndBackReturnsToTheGame() {
        play("跳棋");
        // With no uses left, choosing the skill opens the purchase pack rather than undoing.
        BoardScreen.undosLeft = 0;
        useSkill(UNDO_X, "后悔药");
        GameDriver.waitFor("the purchase screen", () -> GameCanvas.instance.menuActive);
        PurchaseScreen pack = GameCanvas.instance.purchase;
        assertSame(GameCanvas.instance.menuSecondary, pack);
        // Soft-left sends, and the pack ends in state 2 with the count still 0; soft-right then
        // goes back to state 0, and again leaves the pack.
        purchaseKey(GameDriver.SOFT_LEFT, "发送失败", () -> (Integer) GameDriver.field(PurchaseScreen.class, pack, "state") == 2);
        assertEquals(0, BoardScreen.undosLeft);
        purchaseKey(GameDriver.SOFT_RIGHT, "the list", () -> (Integer) GameDriver.field(PurchaseScreen.class, pack, "state") == 0);
        purchaseKey(GameDriver.SOFT_RIGHT, "the game", () -> !GameCanvas.instance.menuActive);
        assertEquals(3, GameScreen.nextState);
        leaveTheGame();
    }

    @Test
    public void theSkillIconsDoNotAnswerOnTheReadyScreen() {
        GameDriver.choose("开始游戏", "单人游戏", "自由模式", "跳棋", "简单", "普通玩法");
        GameDriver.waitFor("the ready screen", () -> stage() != null && stage().state == 101);
        GameDriver.tap(UNDO_X, ICON_Y);
        // The fixed sleep gives the tap time to act; the state must still be 101 and no skill menu
        // may be open.
        GameDriver.sleep(500);
        assertEquals(101, stage().state);
        assertNotEquals(2, GameScreen.mode);
        GameCanvas.instance.keyPressed(GameDriver.FIRE);
        GameDriver.waitFor("the player's turn", () -> stage().state == 1);
        leaveTheGame();
    }

    @Test
    public void aTapInTheTopLeftCornerEndsTheGameOnTheResultScreen() {
        play("四子棋");
        // A tap at (5,5) in the top-left corner must end the game on the result menu; FIRE and
        // soft-right presses then return to the main menu.
        GameDriver.tap(5, 5);
        GameDriver.waitFor("the result screen", () -> GameScreen.mode == 2
                && GameDriver.menu() == GameDriver.field(GameScreen2.class, GameScreen.instance, "resultMenu"));
        GameDriver.press(GameDriver.FIRE);
        while (!"主菜单".equals(GameDriver.title())) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
    }
}
