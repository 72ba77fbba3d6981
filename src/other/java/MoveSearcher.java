/**
 * 电脑走子决策算法
 * Alpha-Beta 剪枝，最小极大搜索算法
 *
 * 算法原理：
 * 1. 递归地构建可能的棋步树，深度默认为 2 层
 * 2. 使用静态评估函数给每个局面打分
 * 3. Alpha-Beta 剪枝，跳过不可能更优的分支
 * 4. 使用位置权重表评估棋子位置
 *
 * 文件关联：
 * - Board.java：棋盘表示
 * - MoveList.java：棋步链表
 */
public final class MoveSearcher {

    /**
     * 当前搜索的棋面状态
     */
    private Board board;

    /**
     * 当前电脑棋手的棋子类型
     */
    private int player;

    /**
     * 搜索深度（默认为 2 层）
     */
    private static int depthLimit = 2;

    /**
     * 棋子位置权重表 A
     * 32 格棋盘上每个位置的基础价值
     */
    private static final int[] squareWeightsA = {
            4, 4, 4, 4,      // 第一行
            4, 3, 3, 3,
            3, 2, 2, 4,      // 中间行
            4, 2, 1, 3,
            3, 1, 2, 4,      // 中间行
            4, 2, 2, 3,
            3, 3, 3, 4,      // 中间行
            4, 4, 4, 4       // 最后一行
    };

    /**
     * 棋子位置权重表 B
     * 棋子类型为 4 时使用
     */
    private static final int[] squareWeightsB = {
            3, 3, 3, 2,      // 第一行
            3, 4, 4, 4,
            3, 3, 3, 3,      // 中间行
            3, 5, 5, 4,
            4, 5, 5, 3,      // 中间行
            3, 3, 3, 3,
            4, 4, 4, 3,      // 中间行
            2, 3, 3, 3       // 最后一行
    };

    /**
     * MoveSearcher 构造函数
     * 创建一个搜索器并初始化其状态
     *
     * @param board 要分析的棋盘
     * @param player 电脑使用的玩家
     */
    public MoveSearcher(Board board, byte player) {
        // 保存要分析的棋盘
        this.board = board;
        // 保存电脑棋手
        this.player = player;
    }

    /**
     * 设置计算深度
     * 深度越高，AI越强但计算时间越长
     *
     * @param depth 新的搜索深度
     */
    public static void setDepthLimit(int depth) {
        // The value is static, so it applies to every searcher. With 2, positions are evaluated
        // three plies after the root move.
        depthLimit = depth;
    }

    /**
     * 寻找最好的棋步
     * 使用 Alpha-Beta 剪枝算法遍历所有可能的棋步，选择评分最高的
     *
     * @return 最好的棋步，或 null 如果最佳棋步为空
     */
    public final MoveList bestMove() {
        // 保存本地引用
        Board currentBoard = this.board;
        // Starting at MIN_VALUE lets the first score win. bestScore is then passed as alpha, so
        // later moves prune against the best so far.
        int bestScore = Integer.MIN_VALUE;
        MoveList bestMove = null;

        // 获取所有可能的棋步
        MoveList moveList = currentBoard.moves();

        // 遍历每个棋步
        while (hasMove(moveList)) {
            // 获取当前棋步
            MoveList move = (MoveList) moveList.value();
            moveList = (MoveList) moveList.next();
            // 创建棋面副本
            Board boardCopy = (Board) currentBoard.copy();
            // 执行该棋步
            boardCopy.makeMove(move);

            // 递归评估该棋面
            int score = alphaBeta(boardCopy, 1, bestScore, Integer.MAX_VALUE);

            // 如果评分更好，更新最佳棋步
            if (score > bestScore) {
                bestScore = score;
                bestMove = move;
            }
        }

        // 如果最佳棋步非空，在棋盘上执行它
        if (bestMove != null && !bestMove.isEmpty()) {
            // The chosen move is also applied to this.board, so the searcher's board advances.
            this.board.makeMove(bestMove);
            return bestMove;
        }

        return null;
    }

    /**
     * 检查棋步列表是否可继续遍历
     * 当前节点与其棋步均非空时返回 true
     *
     * @param moveList 要检查的棋步链表
     * @return true 如果棋步列表有效
     */
    private static boolean hasMove(MoveList moveList) {
        // Both the current node and the move it holds must be non-empty.
        if (moveList.isEmpty() || ((MoveList) moveList.value()).isEmpty())
            return false;
        return true;
    }

    /**
     * Alpha-Beta 剪枝算法（最小极大搜索）
     *
     * 算法流程：
     * 1. 如果达到搜索深度或终局，直接评估该局面
     * 2. 递归地遍历所有可能的下一着棋
     * 3. 使用 alpha 和 beta 两个边界进行剪枝
     *
     * @param board 当前分析的棋面
     * @param depth 当前搜索深度
     * @param alpha 下界
     * @param beta 上界
     * @return 该局面的评估分数
     */
    private int alphaBeta(Board board, int depth, int alpha, int beta) {
        // 到达底层，直接评估
        if (shouldEvaluate(board, depth))
            return evaluate(board);

        // 获取所有可能的棋步
        MoveList moveList = board.moves();

        // 遍历每个棋步
        while (hasMove(moveList)) {
            MoveList move = (MoveList) moveList.value();
            moveList = (MoveList) moveList.next();

            // 创建新的棋面副本
            Board boardCopy = (Board) board.copy();

            // 执行该棋步得到新棋面
            boardCopy.makeMove(move);

            // 该子节点的取值
            int score = beta;

            // 进入下一层搜索
            if (!shouldEvaluate(boardCopy, depth + 1)) {
                int minAlpha = alpha;
                MoveList childMoveList = boardCopy.moves();

                // 对每个子棋步进行递归搜索，无棋步时取当前下界
                while (true) {
                    if (!hasMove(childMoveList)) {
                        // An opponent position with no moves scores the current lower bound.
                        score = minAlpha;
                        break;
                    }
                    MoveList childMove = (MoveList) childMoveList.value();
                    childMoveList = (MoveList) childMoveList.next();
                    Board childBoard = (Board) boardCopy.copy();
                    childBoard.makeMove(childMove);

                    // 更新下界
                    int childScore = alphaBeta(childBoard, depth + 2, minAlpha, beta);
                    if (childScore > minAlpha) {
                        minAlpha = childScore;
                    }

                    // Beta 剪枝：下界超过上界时停止
                    if (minAlpha > beta) {
                        // The cutoff is strict, so a score equal to beta keeps searching.
                        score = beta;
                        break;
                    }
                }
            } else {
                // 底层，结束搜索，返回评估
                score = evaluate(boardCopy);
            }

            // 更新上界
            if (score < beta) {
                beta = score;
            }

            // Alpha 剪枝：上界低于下界时返回下界
            if (beta < alpha) {
                return alpha;
            }
        }

        return beta;
    }

    /**
     * 棋面评估函数
     *
     * 评估逻辑：
     * 1. 计算己方棋子的位置价值总和
     * 2. 计算对方棋子的位置价值总和
     * 3. 返回两者差值（越高对己方越好）
     *
     * @param board 要评估的棋面
     * @return 评估分数（差值）
     */
    private int evaluate(Board board) {
        // 与己方棋子类型同属一方的另一种棋子类型
        int sameSideType = 5;
        // Player 2 pairs with type 3; any other player pairs with type 5. Pieces of either type
        // count as own.
        if (this.player == 2)
            sameSideType = 3;

        // 初始化分数
        int ownScore = 0;      // 己方分数
        int enemyScore = 0;   // 敌方分数

        // 遍历棋盘 32 个位置
        for (int position = 0; position < 32; position++) {
            // 获取位置上的棋子类型
            byte pieceType = board.pieceAt(position);

            // 如果该位置有棋子
            if (pieceType != 0) {
                // 判断该棋子是否属于我方阵营
                if (pieceType == this.player || pieceType == sameSideType) {
                    // 我方棋子：累积我方的分数
                    ownScore = ownScore + squareValue(pieceType, position);
                } else {
                    // 对方棋子：累积对方分数
                    enemyScore = enemyScore + squareValue(pieceType, position);
                }
            }
        }

        // 返回分数差值，值越高对我方越好
        return ownScore - enemyScore;
    }

    /**
     * 评估单个位置上的棋子价值
     *
     * 评估逻辑：
     * 1. 按棋子类型和位置给出基础值
     * 2. 乘以位置权重表
     *
     * @param pieceType 棋子类型
     * @param position 位置索引 (0-31)
     * @return 位置价值评分
     */
    private static int squareValue(int pieceType, int position) {
        // Example: type 2 at position 5 scores 7 * A[5] = 7 * 3 = 21, and type 4 at position 13
        // scores 6 * B[13] = 30. position must be 0..31.
        int baseValue;  // 基础值

        // 根据棋子类型确定基础值
        if (pieceType == 2) {
            // 位置 4-7 给予较高的基础值
            if (position >= 4 && position <= 7)
                baseValue = 7;
            else
                baseValue = 5;

        } else if (pieceType == 4) {
            // 直接用权重表 B 乘以 6
            return 6 * squareWeightsB[position];
        } else {
            // 位置 24-27 给予较高的基础值
            if (position >= 24 && position <= 27)
                baseValue = 7;
            else
                baseValue = 5;
        }

        // 最终分数 = 基础值 × 位置权重
        return baseValue * squareWeightsA[position];
    }

    /**
     * 判断是否应该评估该棋面
     *
     * 两个条件之一成立即评估：
     * 1. 已经超过最大搜索深度
     * 2. 该局面已经终局
     *
     * @param board 要检查的棋面
     * @param depth 当前搜索深度
     * @return true 如果应该进行评估
     */
    private static boolean shouldEvaluate(Board board, int depth) {
        // Evaluate once depth exceeds the limit or the board is terminal.
        if (depth <= depthLimit && !board.isTerminal())
            return false;
        return true;
    }
}
