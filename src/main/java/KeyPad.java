/**
 * The key pad shown in GameScreen2's keyPadMenu (the profile menu's pad): GameScreen2 updates and
 * draws it while that menu is current and hands it the keys. GameScreen2 builds the menu but never
 * shows it, so the pad only answers the calls: it draws nothing, passes every key on to the menu,
 * and closes on the right soft key (15).
 */
final class KeyPad {
    static boolean forwardKeys = true;

    static void update() {
    }

    static void draw() {
    }

    /** false closes the pad. */
    static boolean handleKey(int key) {
        return key != 15;
    }
}
