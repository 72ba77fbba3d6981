/**
 * Othello rules on an 8x8 board, index y * 8 + x, 0 an empty cell. One Cell is one node of the
 * search: at an even depth the computer piece moves, at an odd depth the human piece.
 */
public final class Cell {
    private static final int[] DX = {-1, 0, 1, -1, 1, -1, 0, 1};
    private static final int[] DY = {-1, -1, -1, 0, 0, 1, 1, 1};

    // positional value of each cell: corners high, the cells next to them low
    private static final int[] WEIGHTS = {
        100, -20, 10,  5,  5, 10, -20, 100,
        -20, -50, -2, -2, -2, -2, -50, -20,
         10,  -2,  1,  1,  1,  1,  -2,  10,
          5,  -2,  1,  0,  0,  1,  -2,   5,
          5,  -2,  1,  0,  0,  1,  -2,   5,
         10,  -2,  1,  1,  1,  1,  -2,  10,
        -20, -50, -2, -2, -2, -2, -50, -20,
        100, -20, 10,  5,  5, 10, -20, 100
    };

    private byte[] cells = new byte[64];
    // the side to move at this node and the other side
    private int mover;
    private int other;
    public int pieceCount;

    public Cell(int depth, int humanPiece, int computerPiece) {
        if ((depth & 1) == 0) {
            this.mover = computerPiece;
            this.other = humanPiece;
        } else {
            this.mover = humanPiece;
            this.other = computerPiece;
        }
    }

    public final void setBoard(byte[] board) {
        this.pieceCount = 0;
        for (int i = 0; i < 64; ++i) {
            this.cells[i] = board[i];
            if (board[i] != 0) {
                ++this.pieceCount;
            }
        }
    }

    public final void copyFrom(Cell node) {
        System.arraycopy(node.cells, 0, this.cells, 0, 64);
        this.pieceCount = node.pieceCount;
    }

    /** An empty cell from which some direction holds a run of o closed by p. */
    public final boolean canPlace(int x, int y, int p, int o) {
        if (this.cells[(y << 3) + x] != 0) {
            return false;
        }
        for (int dir = 0; dir < 8; ++dir) {
            if (this.runLength(x, y, dir, p, o) > 0) {
                return true;
            }
        }
        return false;
    }

    /** Places p and flips every run of o that p brackets. */
    public final void applyMove(int x, int y, int p, int o) {
        for (int dir = 0; dir < 8; ++dir) {
            int length = this.runLength(x, y, dir, p, o);
            for (int k = 1; k <= length; ++k) {
                this.cells[((y + DY[dir] * k) << 3) + x + DX[dir] * k] = (byte)p;
            }
        }
        this.cells[(y << 3) + x] = (byte)p;
        ++this.pieceCount;
    }

    /** Positional score for the side to move at this node, far inside +-999999999. */
    public final int evaluate() {
        int score = 0;
        for (int i = 0; i < 64; ++i) {
            if (this.cells[i] == this.mover) {
                score += WEIGHTS[i];
            } else if (this.cells[i] == this.other) {
                score -= WEIGHTS[i];
            }
        }
        return score;
    }

    // Length of the run of o from (x, y) in direction dir that a p closes, else 0.
    private int runLength(int x, int y, int dir, int p, int o) {
        int length = 0;
        x += DX[dir];
        y += DY[dir];
        while (x >= 0 && x < 8 && y >= 0 && y < 8) {
            byte piece = this.cells[(y << 3) + x];
            if (piece == o) {
                ++length;
            } else {
                return piece == p ? length : 0;
            }
            x += DX[dir];
            y += DY[dir];
        }
        return 0;
    }
}
