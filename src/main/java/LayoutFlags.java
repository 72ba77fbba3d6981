/**
 * A one-call switch for Menu.wrapText: when set, the next wrap uses a chunk two characters
 * shorter, and the flag is cleared.
 */
final class LayoutFlags {
    static boolean narrowNextWrap;
}
