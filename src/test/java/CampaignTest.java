import static org.junit.Assert.*;

import org.junit.Test;

/** Campaign: chapters, a locked chapter's text, the stage list, and a won stage unlocks the next. */
public class CampaignTest {
    /** From the main menu: plays the first Othello stage and wins it with a line that sweeps the easy computer. */
    static void winTheFirstStage() {
        GameDriver.choose("开始游戏", "单人游戏", "闯关模式", "初级关卡", "黑白棋一");
        OthelloPlayTest.ready();
        OthelloPlayTest.playAgainstComputer(0, 20, 18, 22, 34, 49);
        OthelloPlayTest.result();
        assertEquals(GameScreen2.getCurrentName(), LevelScreen.playerName);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("the second result page holds the win text", " |黑白棋关卡完成！", GameDriver.items());
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void lockedChapterShowsItsTextAndWinningTheNewestStageUnlocksTheNext() {
        GameDriver.start();
        GameDriver.choose("开始游戏", "单人游戏", "闯关模式");
        assertEquals("初级关卡|中级关卡|高级关卡", GameDriver.items());
        GameDriver.choose("中级关卡");
        assertEquals("完成初级关卡后开放", GameDriver.items().replace("| ", ""));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.choose("初级关卡");
        assertEquals("黑白棋一", GameDriver.items());
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT);
        assertEquals("主菜单", GameDriver.title());

        winTheFirstStage();
        assertEquals("中级关卡", GameDriver.title());
        assertEquals("四子棋一", GameDriver.items());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("初级关卡|中级关卡|高级关卡", GameDriver.items());
        GameDriver.choose("中级关卡");
        assertEquals("四子棋一", GameDriver.items());
    }
}
