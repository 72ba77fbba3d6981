/**
 * Picks a move on an 8x8 board by negamax search with alpha-beta pruning. Ten Cell boards made in
 * the constructor form the search stack, one per ply, and each child is copied from its parent
 * before a move is applied. setLevel maps level 0 to depth 1, level 1 to depth 3, and level 2 or
 * any other value to depth 5. chooseMove loads the position into node 0, searches, and reads back
 * the square found by the root.
 */
public final class SearchEngine {
   private int mode;
   private int humanPiece;
   private int computerPiece;
   private int maxDepth;
   private int savedDepth;
   private Cell[] nodes = new Cell[10];
   private static int nodeCount;
   private int bestRow;
   private int bestCol;

   public SearchEngine(int humanPiece, int computerPiece) {
      this.humanPiece = humanPiece;
      this.computerPiece = computerPiece;

      for(int i = 0; i < 10; ++i) {
         this.nodes[i] = new Cell(i, humanPiece, computerPiece);
      }

      this.setLevel(2);
   }

   public final void setLevel(int mode) {
      this.mode = mode;
      switch(this.mode) {
      case 0:
         this.maxDepth = 1;
         break;
      case 1:
         this.maxDepth = 3;
         break;
      case 2:
         this.maxDepth = 5;
         break;
      default:
         this.maxDepth = 5;
      }

      this.savedDepth = this.maxDepth;
   }

   /**
    * More than 48 pieces adds one ply for modes other than 0. The deeper search stays until
    * setLevel runs again. The returned column and row are 1-based.
    */
   public final byte[] chooseMove(byte[] board) {
      this.nodes[0].setBoard(board);
      if(this.nodes[0].pieceCount > 48 && this.mode != 0) {
         this.maxDepth = this.savedDepth + 1;
      }

      // The window bounds are symmetric, so negating them at each ply stays in int range.
      this.search(0, this.computerPiece, this.humanPiece, -999999999, 999999999);
      byte[] move = new byte[2];
      move[0] = (byte)(this.bestCol + 1);
      move[1] = (byte)(this.bestRow + 1);
      return move;
   }

   private int search(int depth, int player, int opponent, int alpha, int beta) {
      ++nodeCount;
      int best = -999999999;
      int foundRow = -1;
      int foundCol = -1;
      if(depth >= this.maxDepth) {
         return this.nodes[depth].evaluate();
      } else {
         boolean moved = false;
         boolean cutoff;

         // negamax with alpha-beta pruning over all 8x8 squares
         scan:
         do {
            cutoff = false;

            for(int row = 0; row < 8; ++row) {
               for(int col = 0; col < 8; ++col) {
                  if(this.nodes[depth].canPlace(row, col, player, opponent)) {
                     moved = true;
                     Cell child;
                     (child = this.nodes[depth + 1]).copyFrom(this.nodes[depth]);
                     child.applyMove(row, col, player, opponent);
                     int score;
                     // The child is scored from the opponent's side, so both its value and the
                     // window are negated.
                     if((score = -this.search(depth + 1, opponent, player, -beta, -alpha)) > alpha) {
                        alpha = score;
                        best = score;
                        foundRow = row;
                        foundCol = col;
                     }

                     if(alpha >= beta) {
                        cutoff = true;
                        // break scan leaves the labeled do statement, so the while(cutoff) test is
                        // not reached and the board is scanned once.
                        break scan;
                     }
                  }
               }
            }
         } while(cutoff);

         // A side with no legal square is scored statically, as at the depth limit.
         if(!moved) {
            return this.nodes[depth].evaluate();
         } else {
            // Every inner call also writes bestRow and bestCol, but the root finishes last, so
            // chooseMove reads the root's square. If no move beats the starting alpha, both become
            // -1.
            this.bestRow = foundRow;
            this.bestCol = foundCol;
            return best;
         }
      }
   }
}
