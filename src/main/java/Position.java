/**
 * Checkers rules on the 32 dark squares. Square s = row * 4 + col / 2, row 0 at the top; even
 * rows use columns 1, 3, 5, 7 and odd rows columns 0, 2, 4, 6. Codes: 0 empty, 2/3 light man/king,
 * 4/5 dark man/king. Light men move toward row 0, dark men toward row 7, kings one square both
 * ways. A jump must be taken when there is one; a chain goes on to its end, and a man that reaches
 * its crown row is crowned and its move ends.
 */
public final class Position {
    private byte[] squares = new byte[32];
    // side to move: 2 light, 4 dark
    private int player = 2;
    // hops of the jump chain being built: from, to pairs
    private byte[] hops = new byte[32];

    public Position() {
    }

    public final void setBoard(int[] board) {
        for (int i = 0; i < 32; ++i) {
            int piece = Math.abs(board[i]);
            this.squares[i] = (byte)(piece >= 2 && piece <= 5 ? piece : 0);
        }
    }

    public final void resetBoard() {
        for (int i = 0; i < 32; ++i) {
            this.squares[i] = (byte)(i < 12 ? 4 : (i < 20 ? 0 : 2));
        }
    }

    public final void setPlayer(int player) {
        this.player = player;
    }

    public final byte pieceAt(int square) {
        return this.squares[square];
    }

    public final Object copy() {
        Position position = new Position();
        System.arraycopy(this.squares, 0, position.squares, 0, 32);
        position.player = this.player;
        return position;
    }

    /** The side to move has no move. */
    public final boolean isGameOver() {
        return this.generateMoves().isEmpty();
    }

    /** A new list of paths for the side to move: the jump chains if any, else the steps. */
    public final Move generateMoves() {
        Move moves = new Move();
        for (int s = 0; s < 32; ++s) {
            if (this.isOwn(this.squares[s])) {
                this.addJumps(s, this.squares[s], 0, moves);
            }
        }

        if (moves.isEmpty()) {
            for (int s = 0; s < 32; ++s) {
                byte piece = this.squares[s];
                if (this.isOwn(piece)) {
                    for (int dir = 0; dir < 4; ++dir) {
                        int to = target(s, dir, 1);
                        if (canGo(piece, dir) && to >= 0 && this.squares[to] == 0) {
                            Move path = new Move();
                            path.add(new Square(s, to));
                            moves.add(path);
                        }
                    }
                }
            }
        }

        return moves;
    }

    /** Plays every hop of the path and passes the turn; the path is left as it is. */
    public final void setPath(Move path) {
        NodeIterator steps = path.iterator();
        while (steps.hasNext()) {
            Square step = (Square)steps.next();
            this.movePiece(step.getFrom(), step.getTo());
        }
        this.player = this.player == 2 ? 4 : 2;
    }

    /** One hop: removes a jumped piece and crowns a man on its crown row. */
    public final void movePiece(int from, int to) {
        byte piece = this.squares[from];
        this.squares[from] = 0;
        if (Math.abs(from - to) > 5) {
            this.squares[(from + to + (1 - ((from / 4) & 1))) / 2] = 0;
        }
        if (crowns(piece, to)) {
            ++piece;
        }
        this.squares[to] = piece;
    }

    // Follows every jump from square s of the moving piece; depth hops are already on the chain.
    private void addJumps(int s, byte piece, int depth, Move moves) {
        boolean jumped = false;
        for (int dir = 0; dir < 4; ++dir) {
            int over = target(s, dir, 1);
            int to = target(s, dir, 2);
            if (!canGo(piece, dir) || to < 0 || this.squares[to] != 0
                    || this.squares[over] == 0 || this.isOwn(this.squares[over])) {
                continue;
            }
            jumped = true;
            this.hops[depth * 2] = (byte)s;
            this.hops[depth * 2 + 1] = (byte)to;
            if (crowns(piece, to)) {
                moves.add(this.chain(depth + 1));
                continue;
            }
            byte taken = this.squares[over];
            this.squares[s] = 0;
            this.squares[over] = 0;
            this.squares[to] = piece;
            this.addJumps(to, piece, depth + 1, moves);
            this.squares[to] = 0;
            this.squares[over] = taken;
            this.squares[s] = piece;
        }
        if (!jumped && depth > 0) {
            moves.add(this.chain(depth));
        }
    }

    private Move chain(int length) {
        Move path = new Move();
        for (int i = 0; i < length; ++i) {
            path.add(new Square(this.hops[i * 2], this.hops[i * 2 + 1]));
        }
        return path;
    }

    private boolean isOwn(byte piece) {
        return piece == this.player || piece == this.player + 1;
    }

    // Directions: 0 up-left, 1 up-right, 2 down-left, 3 down-right. Men only go forward.
    private static boolean canGo(byte piece, int dir) {
        switch (piece) {
            case 2:
                return dir < 2;
            case 4:
                return dir >= 2;
            default:
                return true;
        }
    }

    private static boolean crowns(byte piece, int to) {
        return (piece == 2 && to < 4) || (piece == 4 && to >= 28);
    }

    // The square reached by going distance squares in direction dir from s, or -1 off the board.
    private static int target(int s, int dir, int distance) {
        int row = s / 4;
        int col = ((s % 4) << 1) + ((row + 1) & 1);
        row += dir < 2 ? -distance : distance;
        col += (dir & 1) == 0 ? -distance : distance;
        if (row < 0 || row > 7 || col < 0 || col > 7) {
            return -1;
        }
        return row * 4 + (col >> 1);
    }
}
