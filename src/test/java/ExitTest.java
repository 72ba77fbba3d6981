/*
 * Drives the exit path: confirm with the left soft key, then the right soft key ends the game and
 * no URL is requested.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit: confirm, the exit screen, and its right soft key quits. */
public class ExitTest {
    @Test
    public void exitConfirmShowsTheExitScreenAndRightSoftKeyQuits() {
        GameDriver.start();
        GameDriver.choose("退出");
        assertEquals("退出游戏？", GameDriver.items());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(7, GameScreen.nextState);
        // Sent straight to the canvas, without press's waits for the game to take the key.
        GameCanvas.instance.keyPressed(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("the game to end", GameDriver::closed);
        assertNull(GameDriver.requestedUrl);
    }
}
