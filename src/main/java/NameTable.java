/**
 * Two three-entry tables of default player names, both holding the same string.
 */
public interface NameTable {
    String[] usNames = {"玩家", "玩家", "玩家"};
    String[] defaultNames = {"玩家", "玩家", "玩家"};
}
