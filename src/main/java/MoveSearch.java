// minimal AI that searches all board moves within a given maximum search depth:
public final class MoveSearch {

    // current board state:
    private Position board;

    // which color the computer is playing:
    private int player;

    // maximum search depth:
    private static int maxDepth = 2;

    // positional weights per board square:
    private static final int[] pieceValues =
            { 4, 4, 4, 4, 4,
              3, 3, 3, 3,
              2, 2, 4, 4,
              2, 1, 3, 3,
              1, 2, 4, 4,
              2, 2, 3, 3,
              3, 3, 4, 4,
              4, 4, 4
            };
    /**
     * Replaces pieceValues for pieces of kind 4; both tables hold 32 entries, one for each square
     * index evaluate visits.
     */
    private static final int[] mobilityValues =
            { 3, 3, 3, 2, 3,
              4, 4, 4, 3,
              3, 3, 3, 3,
              5, 5, 4, 4,
              5, 5, 3, 3,
              3, 3, 3, 4,
              4, 4, 3, 2,
              3, 3, 3
            };

    /**
     * The player code is compared directly with board.pieceAt values in evaluate, so it has to use
     * the same numbering.
     */
    public MoveSearch(Position board, byte player) {
        this.board = board;
        this.player = player;
    }

    /**
     * maxDepth is static, so a change applies to every MoveSearch instance, including ones already
     * built.
     */
    public static void setMaxDepth(int maxDepth) {
        MoveSearch.maxDepth = maxDepth;
    }

    /**
     * Tries each root move on a copy of the board, scores it with search and keeps the first move
     * with the strictly highest score; only the winner is applied to the real board via setPath,
     * and null is returned with the board untouched when there is no move.
     */
    public final Move bestMove() {

        Move bestMove = null;
        int bestMoveValue = Integer.MIN_VALUE;

        final Position b = board;

        Move moves = b.generateMoves();
        while (canExpand(moves)) {

            Move m = (Move) moves.pollFirst();

            int moveValue;

            // make a test move search:
            Position child = (Position) b.copy();
            child.setPath(m);

            // The best score so far is passed as alpha, so moves that cannot beat it can be cut
            // off early inside search.
            moveValue = search(child, 1, bestMoveValue, Integer.MAX_VALUE);

            if (moveValue > bestMoveValue) {
                bestMoveValue = moveValue;

                // remember which move is so far the best:
                bestMove = m;
            }

        }

        if (bestMove != null && !bestMove.isEmpty()) {
            board.setPath(bestMove);
            return bestMove;
        }

        return null;
    }

    /**
     * A move list counts as expandable only while it is non-empty and its first entry is itself
     * non-empty, so an empty entry at the head ends the loop.
     */
    private static boolean canExpand(Move move) {
        return (!move.isEmpty() && !((Move)move.first()).isEmpty());
    }

    /**
     * Each call covers two plies: for every move it takes the maximum over the replies, recursing
     * at ply+2, then the minimum of those maxima, narrowing beta as it goes. With maxDepth 2,
     * bestMove calls this at ply 1, replies are checked at ply 2 and their follow-ups hit a leaf
     * at ply 3, so positions three moves ahead are evaluated.
     */
    private int search(Position board, int ply, int alpha, int beta) {

        // we reached a leaf:
        if (isLeaf(board, ply)) {
            return evaluate(board);
        }

        int minMax;

        Move moves = board.generateMoves();
        while (canExpand(moves)) {

            Move m = (Move) moves.pollFirst();

            Position child = (Position) board.copy();
            child.setPath(m);

            if (isLeaf(child, ply+1)) {
                minMax = evaluate(child);
            } else {
                // Starting from alpha means a reply scoring at or below alpha never raises minMax.
                minMax = alpha;

                Move childMoves = child.generateMoves();
                while (canExpand(childMoves)) {

                    Move childMove = (Move) childMoves.pollFirst();

                    Position gChild = (Position)child.copy();
                    gChild.setPath(childMove);

                    int result = search(gChild, ply+1+1, minMax, beta);

                    if (result > minMax) {

                        minMax = result;

                        // Once a reply exceeds beta, this move's value can only be clamped to beta
                        // by the minimum step below, so the remaining replies are skipped.
                        if (minMax > beta) {
                            minMax = beta;
                            break;
                        }
                    }
                }
            }

            if (minMax < beta) {
                beta = minMax;
            }
            // When the running minimum falls below alpha, the caller already has a better option,
            // so alpha is returned without searching the remaining moves.
            if (beta < alpha) {
                return alpha;
            }
        }

        return beta;
    }

    /**
     * Adds pieceScore for the computer's pieces and the allied kind and subtracts it for every
     * other occupied square, so higher totals favour the computer.
     */
    private int evaluate(Position board) {

        // pieces of this kind also count for the computer's side:
        final int allied = (player == 2) ? 3 : 5;

        int result = 0;

        // own pieces add their score, the opponent's pieces subtract it:

        for (int i = 0; i < 32; ++i) {

            final byte pieceAt = board.pieceAt(i);
            if (pieceAt == 0) continue;

            if ((pieceAt == player) || (pieceAt == allied)) {
                result += pieceScore(pieceAt, i);
            } else {
                result -= pieceScore(pieceAt, i);
            }
        }

        return result;
    }

    /**
     * Example: kind 2 on square 5 scores pieceValues[5]*7 = 21 and on square 0 scores 4*5 = 20;
     * kind 4 on square 13 scores mobilityValues[13]*6 = 30; other kinds get multiplier 7 on
     * squares 24 to 27.
     */
    private static int pieceScore(final int piece, final int i) {
        // piece value weighted by its board square:
        int multiplier;
        if (piece == 2) {
            multiplier = ((i >= 4) && (i <= 7)) ? 7 : 5;
        } else {
            if (piece == 4) {
                return mobilityValues[i]*6;
            }
            multiplier = ((i >= 24) && (i <= 27)) ? 7 : 5;
        }
        return pieceValues[i]*multiplier;
    }

    private static boolean isLeaf(Position board, int ply) {
        // expand only within the search depth while the game goes on:
        if (ply <= maxDepth && !board.isGameOver()) {
            // A finished game counts as a leaf even at a shallow ply, so it is evaluated instead
            // of expanded.
            return false;
        }
        return true;
    }

}
