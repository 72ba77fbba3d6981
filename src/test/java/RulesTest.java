/*
 * Tests the checkers and Othello rules and their move searches on boards built directly. Checkers
 * uses 32 squares with codes 2 and 3 for light man and king and 4 and 5 for dark, and player 2 or
 * 4 to move. A move list holds one path per legal move, and each path holds one step per jump.
 * Othello uses 64 cells indexed row*8+column, with pieces 1 and 3. The search tests check only
 * that the chosen move is legal, and that the corner is taken when it is available.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {

    // Paths of a move list as "from-to,from-to" strings, in list order.
    private static String paths(Move moves) {
        StringBuffer out = new StringBuffer();
        NodeIterator it = moves.iterator();
        while (it.hasNext()) {
            NodeIterator steps = ((Move)it.next()).iterator();
            // A space separates paths, and the comma below separates the steps of one multi-jump
            // path, so "24-17,17-8" is a single move.
            out.append(out.length() > 0 ? " " : "");
            String sep = "";
            while (steps.hasNext()) {
                Square s = (Square)steps.next();
                out.append(sep).append(s.getFrom()).append('-').append(s.getTo());
                sep = ",";
            }
        }
        return out.toString();
    }

    /**
     * The array holds pairs of square and piece code; unlisted squares stay 0, which is empty.
     */
    private static Position checkers(int[] squaresAndPieces, int player) {
        int[] board = new int[32];
        for (int i = 0; i < squaresAndPieces.length; i += 2) {
            board[squaresAndPieces[i]] = squaresAndPieces[i + 1];
        }
        Position p = new Position();
        p.setBoard(board);
        p.setPlayer(player);
        return p;
    }

    @Test
    public void checkersStartHasSevenStepsForEachSide() {
        Position p = new Position();
        p.resetBoard();
        p.setPlayer(2);
        // Light moves from squares 20 to 23 towards lower numbers and dark from 8 to 11 towards
        // higher ones, so each side has seven steps.
        assertEquals("20-16 21-16 21-17 22-17 22-18 23-18 23-19", paths(p.generateMoves()));
        p.setPlayer(4);
        assertEquals("8-12 8-13 9-13 9-14 10-14 10-15 11-15", paths(p.generateMoves()));
    }

    @Test
    public void jumpIsForced() {
        // light man 21 faces dark man 17 with 14 empty; light man 30 could step but may not
        Position p = checkers(new int[] {21, 2, 17, 4, 30, 2}, 2);
        assertEquals("21-14", paths(p.generateMoves()));
    }

    @Test
    public void multiJumpIsOnePathPerBranch() {
        // light man 24 jumps 21 to 17, then either 13 to 8 or 14 to 10
        Position p = checkers(new int[] {24, 2, 21, 4, 13, 4, 14, 5}, 2);
        Move moves = p.generateMoves();
        assertEquals("24-17,17-8 24-17,17-10", paths(moves));
        // Taking the first path, 24-17 then 17-8, removes dark men 21 and 13 and leaves 14
        // untouched.
        Move path = (Move)moves.first();
        p.setPath(path);
        assertEquals(2, path.size());
        assertEquals(2, p.pieceAt(8));
        assertEquals(0, p.pieceAt(24) + p.pieceAt(21) + p.pieceAt(13));
        assertEquals(5, p.pieceAt(14));
        // dark is to move: only its king 14 is left, and it steps both ways
        assertEquals("14-9 14-10 14-17 14-18", paths(p.generateMoves()));
    }

    @Test
    public void crowningEndsTheMove() {
        // light man 8 jumps 5 to the crown row at 1; as a king it could jump 6 next, but may not
        Position p = checkers(new int[] {8, 2, 5, 4, 6, 4}, 2);
        Move moves = p.generateMoves();
        assertEquals("8-1", paths(moves));
        p.setPath((Move)moves.first());
        assertEquals(3, p.pieceAt(1));
        assertEquals(4, p.pieceAt(6));
    }

    @Test
    public void moveSearchPlaysALegalMove() {
        for (int depth = 1; depth <= 3; ++depth) {
            Position p = new Position();
            p.resetBoard();
            p.setPlayer(4);
            // Padding with spaces makes indexOf match whole paths only; without it, "8-1" would
            // wrongly match inside "8-12".
            String legal = " " + paths(p.generateMoves()) + " ";
            MoveSearch.setMaxDepth(depth);
            Move best = new MoveSearch(p, (byte)4).bestMove();
            Move one = new Move();
            one.add(best);
            assertTrue(legal.indexOf(" " + paths(one) + " ") >= 0);
            Square step = (Square)best.first();
            // The asserts expect the position passed to MoveSearch to show the chosen step
            // afterwards: the origin empty and a dark man on the destination.
            assertEquals(0, p.pieceAt(step.getFrom()));
            assertEquals(4, p.pieceAt(step.getTo()));
        }
        // dark has no piece left, so no move: null, not a crash
        assertNull(new MoveSearch(checkers(new int[] {20, 2}, 4), (byte)4).bestMove());
    }

    /**
     * Cells 27 (3,3) and 36 (4,4) get 1, and 28 (4,3) and 35 (3,4) get 3.
     */
    private static byte[] othelloStart() {
        byte[] board = new byte[64];
        board[27] = 1;
        board[28] = 3;
        board[36] = 1;
        board[35] = 3;
        return board;
    }

    @Test
    public void othelloStartMoves() {
        Cell rules = new Cell(2, 1, 3);
        rules.setBoard(othelloStart());
        String found = "";
        for (int i = 0; i < 64; ++i) {
            // canPlace takes column then row, so i % 8 is x. For example, 20 is (4,2), which
            // brackets the 3 at 28 against the 1 at 36.
            if (rules.canPlace(i % 8, i / 8, 1, 3)) {
                found += i + " ";
            }
        }
        assertEquals("20 29 34 43 ", found);
    }

    @Test
    public void othelloMoveFlipsEveryBracketedRun() {
        byte[] board = new byte[64];
        board[28] = 3; board[29] = 1;                 // right of (3,3): closed
        board[36] = 3; board[45] = 3; board[54] = 1;  // down-right: closed
        board[26] = 3;                                // left: open, stays 3
        board[44] = 3; board[53] = 3;                 // probe closers
        Cell rules = new Cell(2, 1, 3);
        rules.setBoard(board);
        // Player 1 plays the empty cell 27, (3,3), against 3.
        rules.applyMove(3, 3, 1, 3);
        // 3 may play (4,2) only if (4,3) and (4,4) are now 1, and (5,4) only if (5,5) is
        assertTrue(rules.canPlace(4, 2, 3, 1));
        assertTrue(rules.canPlace(5, 4, 3, 1));
        // 1 may play (1,3) only if (2,3) is still 3
        assertTrue(rules.canPlace(1, 3, 1, 3));
    }

    @Test
    public void searchEngineMovesLegallyAtEveryLevelAndTakesTheCorner() {
        byte[] board = othelloStart();
        // Row 0 now holds 1 at (1,0) and 3 at (2,0), so the engine, playing 3, can take corner
        // (0,0) by bracketing the 1.
        board[1] = 1;
        board[2] = 3;
        SearchEngine engine = new SearchEngine(1, 3);
        for (int level = 0; level <= 2; ++level) {
            engine.setLevel(level);
            byte[] move = engine.chooseMove(board);
            // The move is 1-based as row then column, so 1,1 is cell 0, the corner; the loop below
            // converts it with move[1]-1 and move[0]-1.
            assertEquals("level " + level, 1, move[0]);
            assertEquals("level " + level, 1, move[1]);
        }
        for (int level = 0; level <= 2; ++level) {
            engine.setLevel(level);
            byte[] move = engine.chooseMove(othelloStart());
            Cell rules = new Cell(0, 1, 3);
            rules.setBoard(othelloStart());
            assertTrue("level " + level, rules.canPlace(move[1] - 1, move[0] - 1, 3, 1));
        }
    }
}
