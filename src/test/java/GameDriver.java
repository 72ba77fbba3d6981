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
            if (org.microemu.MIDletBridge.getMicroEmulator() == null) {
                org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
                        "--appclassloader", "system", "PlatformMIDlet"});
            } else {
                startAgain();
            }
            waitFor("the splash", () -> GameCanvas.instance != null && GameCanvas.instance.splashActive);
            GameCanvas.instance.keyPressed(FIRE);
            waitFor("the splash to end", () -> !GameCanvas.instance.splashActive);
            GameCanvas.instance.keyReleased(FIRE);
            waitFor("the main menu", () -> GameScreen.mode == 2 && menu() != null && settled());
        }
        return (GameScreen2) GameScreen.instance;
    }

    /** Starts this copy of the MIDlet in the emulator that runs already, on its record stores. */
    private static void startAgain() {
        try {
            java.lang.reflect.Method start = org.microemu.app.Common.class.getDeclaredMethod("startMidlet", Class.class,
                    org.microemu.MIDletAccess.class);
            start.setAccessible(true);
            start.invoke(org.microemu.MIDletBridge.getMicroEmulator(), PlatformMIDlet.class,
                    org.microemu.MIDletBridge.getMIDletAccess());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The named class in a fresh copy of the game's and the tests' classes, as a phone loads the
     * MIDlet anew at each start; the emulator and its record stores stay shared.
     */
    static Class<?> freshCopy(String name) throws ClassNotFoundException {
        ClassLoader copy = new java.net.URLClassLoader(classPath(), GameDriver.class.getClassLoader()) {
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (className.indexOf('.') >= 0) {
                    return super.loadClass(className, resolve);
                }
                synchronized (getClassLoadingLock(className)) {
                    Class<?> c = findLoadedClass(className);
                    return c != null ? c : findClass(className);
                }
            }
        };
        return copy.loadClass(name);
    }

    private static java.net.URL[] classPath() {
        return new java.net.URL[] {PlatformMIDlet.class.getProtectionDomain().getCodeSource().getLocation(),
                GameDriver.class.getProtectionDomain().getCodeSource().getLocation()};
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

    /** Touches the screen at x, y and lifts. */
    static void tap(int x, int y) {
        GameCanvas.instance.pointerPressed(x, y);
        GameCanvas.instance.pointerReleased(x, y);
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

    /** From a game: opens the pause menu, chooses 返回主菜单 and confirms it. */
    static void quitToMainMenu() {
        press(SOFT_LEFT);
        choose("返回主菜单");
        press(SOFT_LEFT);
    }

    /** Chooses the items with these texts, one menu after another. */
    static void choose(String... labels) {
        for (String label : labels) {
            choose(label);
        }
    }

    /** Moves the focus of the current menu to the item with this text and selects it. */
    static void choose(String label) {
        // The menu that the last key opens may show a moment after the key was taken.
        long end = System.currentTimeMillis() + 2000;
        int target;
        while ((target = itemIndex(label)) < 0 && System.currentTimeMillis() < end) {
            sleep(20);
        }
        if (target < 0) {
            throw new AssertionError("no item " + label + " in " + items());
        }
        for (int i = 0; i < 20 && menu().selectedIndex != target; i++) {
            press(menu().selectedIndex < target ? DOWN : UP);
        }
        press(FIRE);
    }

    private static int itemIndex(String label) {
        Menu m = menu();
        int index = -1;
        for (int i = 0; m != null && i < m.items.size(); i++) {
            if (label.equals(label((MenuItem) m.items.elementAt(i)))) {
                index = i;
            }
        }
        return index;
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
        return org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher;
    }

    /**
     * After closed(): waits until the game thread has ended, or waits for good for the canvas to be
     * shown again (it does after the host's destroyApp hid it), so that it sends no late
     * notifyDestroyed to a MIDlet started next.
     */
    static void waitForTheGameThreadToStop() {
        waitFor("the game thread to stop", () -> {
            StackTraceElement[] stack = gameThreadStack();
            return stack.length == 0 || stack.length > 2 && stack[1].getMethodName().equals("sleep")
                    && stack[2].getMethodName().equals("run") && stack[2].getClassName().equals("GameCanvas");
        });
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
