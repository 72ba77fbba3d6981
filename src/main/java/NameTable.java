public interface NameTable {
    /**
     * Both lists hold three copies of the same default player name.
     */
    String[] nameListA = {"玩家", "玩家", "玩家"};
    String[] nameListB = {"玩家", "玩家", "玩家"};
}
