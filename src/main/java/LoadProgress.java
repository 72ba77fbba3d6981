/**
 * The splash's progress and its any-key flag: count is the progress the splash draws as bars (one
 * per 10), done is set while a key is held on the splash.
 */
public final class LoadProgress {
    public static int count;
    public static boolean done;

    public static void reset() {
        count = 0;
    }
}
