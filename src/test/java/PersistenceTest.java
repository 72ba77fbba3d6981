/*
 * Plays a first session, quits through the menus and then starts the game again to check that
 * progress and score come back. The first session wins the first campaign stage and earns a
 * positive free-play total, then backs out to the main menu, exits and waits until the game thread
 * has stopped. The second start runs in secondStart inside a fresh copy of the classes, so the
 * first copy's static state cannot supply the values checked. secondStart hands back its findings
 * as a plain Object array.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Progress and score are saved in record store RMS0 and read back at the next start. */
public class PersistenceTest {
    @Test
    public void unlockedStageAndTotalScoreSurviveAQuitAndASecondStart() throws Exception {
        GameDriver.start();
        assertTrue("a first start", GameScreen.firstStart);
        CampaignTest.winTheFirstStage();
        // Backs out one soft-right press at a time, however deep the result screens left the menu,
        // until the single-player menu title shows.
        while (!"单人游戏".equals(GameDriver.title())) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        GameDriver.choose("自由模式", "黑白棋", "简单", "普通玩法");
        OthelloPlayTest.ready();
        OthelloPlayTest.playAgainstComputer(0, 20, 18, 22, 34, 49);
        OthelloPlayTest.result();
        GameDriver.press(GameDriver.FIRE);
        int total = OthelloPlayTest.total();
        assertTrue(total > 0);
        while (!"主菜单".equals(GameDriver.title())) {
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        GameDriver.choose("退出");
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameCanvas.instance.keyPressed(GameDriver.SOFT_RIGHT);
        // Both waits must finish before the second start, so it begins only after the first
        // session has fully ended.
        GameDriver.waitFor("the game to end", GameDriver::closed);
        GameDriver.waitForTheGameThreadToStop();

        // Element 0 is the first-start flag, element 1 the joined items of the level menu and
        // element 2 the total, in the order secondStart builds its array.
        Object[] seen = (Object[]) GameDriver.freshCopy("PersistenceTest").getMethod("secondStart").invoke(null);
        assertEquals("a later start", Boolean.FALSE, seen[0]);
        assertEquals("四子棋一", seen[1]);
        assertEquals(Integer.valueOf(total), seen[2]);
    }

    /** Runs in a fresh copy of the classes: starts the game again and reports what it shows. */
    public static Object[] secondStart() {
        GameDriver.start();
        Boolean firstStart = Boolean.valueOf(GameScreen.firstStart);
        GameDriver.choose("开始游戏", "单人游戏", "闯关模式", "中级关卡");
        return new Object[] {firstStart, GameDriver.items(), Integer.valueOf(OthelloPlayTest.total())};
    }
}
