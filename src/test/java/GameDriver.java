import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the real MIDlet headless in MicroEmulator (once per test JVM; the pom gives
 * each test class its own JVM) and drives it with the keys a phone sends to GameCanvas.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The last address the game asked the host to open (MicroEmulator reports it as a message). */
    static volatile String requestedUrl;

    private GameDriver() {
    }

    /** Starts the game and waits for the main menu, holding a key to leave the splash. */
    static GameScreen2 start() {
        if (PlatformMIDlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.ui.Message.addListener((level, title, text, error) -> {
                if (text != null && text.indexOf("URL: ") > 0) {
                    requestedUrl = text.substring(text.indexOf("URL: ") + 5);
                }
            });
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                    "--appclassloader", "system", "PlatformMIDlet"});
            waitFor("the splash", () -> GameCanvas.instance != null && GameCanvas.instance.splashActive);
            GameCanvas.instance.keyPressed(FIRE);
            waitFor("the splash to end", () -> !GameCanvas.instance.splashActive);
            GameCanvas.instance.keyReleased(FIRE);
            waitFor("the main menu", () -> GameScreen.mode == 2 && menu() != null);
        }
        return (GameScreen2) GameScreen.instance;
    }

    static Menu menu() {
        return GameScreen.instance == null ? null : GameScreen.instance.currentMenu;
    }

    /** The title the current menu shows, or null. */
    static String title() {
        Menu m = menu();
        return m == null || m.titleStrings == null || m.titleIndex < 0 ? null : m.titleStrings[m.titleIndex];
    }

    /** The text of each item of the current menu. */
    static String items() {
        StringBuffer text = new StringBuffer();
        Menu m = menu();
        for (int i = 0; m != null && i < m.items.size(); i++) {
            MenuItem item = (MenuItem) m.items.elementAt(i);
            text.append(i == 0 ? "" : "|").append(label(item));
        }
        return text.toString();
    }

    /** The text an item shows, or null. */
    static String label(MenuItem item) {
        if (item == null) {
            return null;
        }
        switch (item.dataType) {
            case 3:
                return item.labels[item.labelIndex];
            case 4:
                return (String) item.data;
            case 6:
                return item.labels[((int[]) item.data)[item.index]];
            case 7:
                return ((String[]) item.data)[item.index];
            default:
                return null;
        }
    }

    /** Presses and releases keys one by one, each once the game has taken the one before. */
    static void press(int... codes) {
        for (int code : codes) {
            waitFor("the menus to settle", GameDriver::settled);
            GameCanvas.instance.keyPressed(code);
            GameCanvas.instance.keyReleased(code);
            waitFor("key " + code + " to be taken", () -> GameScreen.pendingKey == 0);
            sleep(100);
            waitFor("the menus to settle", GameDriver::settled);
        }
    }

    /**
     * No level is loading and no menu animation is running (GameScreen2 ignores menu keys until
     * its slides end).
     */
    static boolean settled() {
        return !flag(GameScreen.class, "transitioning") && !flag(GameScreen2.class, "sliding")
                && !flag(GameScreen2.class, "titleRising") && !flag(GameScreen2.class, "titleFalling");
    }

    private static boolean flag(Class<?> owner, String name) {
        return (Boolean) field(owner, GameScreen.instance, name);
    }

    /** A field the tests read that the game keeps private. */
    static Object field(Class<?> owner, Object of, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the focus of the current menu to the item with this text and selects it. */
    static void choose(String label) {
        Menu m = menu();
        int target = -1;
        for (int i = 0; i < m.items.size(); i++) {
            if (label.equals(label((MenuItem) m.items.elementAt(i)))) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no item " + label + " in " + items());
        }
        for (int i = 0; i < 20 && menu().selectedIndex != target; i++) {
            press(menu().selectedIndex < target ? DOWN : UP);
        }
        press(FIRE);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                StringBuffer where = new StringBuffer();
                for (StackTraceElement e : gameThreadStack()) {
                    where.append("\n  at ").append(e);
                }
                throw new AssertionError("timed out waiting for " + what + "; the game thread is" + where);
            }
            sleep(20);
        }
    }

    /** The game told the host it is destroyed, and the host went back to its launcher. */
    static boolean closed() {
        return org.microemu.MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance;
    }

    private static StackTraceElement[] gameThreadStack() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    return e.getValue();
                }
            }
        }
        return new StackTraceElement[0];
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
