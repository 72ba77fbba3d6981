/*
 * Drives the menus with keys on one shared running game: the main menu after the splash, the digit
 * keys, the help pages, the about page, the settings and a level's pause menu. Each test starts
 * and ends at the main menu, checked against the game's primaryWidget, because the next test's
 * paths begin there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu jobs, played with the keys on the running game. */
public class MenusTest {
    private static GameScreen2 game;

    @BeforeClass
    public static void start() {
        game = GameDriver.start();
    }

    private static String text() {
        // The items are joined with no separator, so a text split over several items can be
        // matched with startsWith.
        return GameDriver.items().replace("|", "");
    }

    @Test
    public void keyOnSplashLeadsToMainMenu() {
        assertFalse(GameCanvas.instance.splashActive);
        assertSame(game.primaryWidget, GameDriver.menu());
        assertEquals("主菜单", GameDriver.title());
        assertEquals("开始游戏|更多游戏|设置|帮助|关于|退出", GameDriver.items());
    }

    @Test
    public void digitKeysMoveAndConfirmAsTheControlsTextSays() {
        // '2' moves the focus up; it is pressed until index 0 so that the trace below starts
        // there.
        while (GameDriver.menu().selectedIndex > 0) {
            GameDriver.press('2');
        }
        // From index 0 the keys go down, down, down, up, down: 1, 2, 3, 2, 3, and index 3 is the
        // item asserted below.
        GameDriver.press('8', '8', '8', '2', '8');
        assertEquals("帮助", GameDriver.label(GameDriver.menu().selected));
        // '5' confirms and opens the focused item's page.
        GameDriver.press('5');
        assertEquals("帮助", GameDriver.title());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertSame(game.primaryWidget, GameDriver.menu());
    }

    @Test
    public void helpShowsControlsAndTheRulesOfEachGame() {
        GameDriver.choose("帮助", "操作说明");
        assertTrue(text(), text().startsWith("左软键：确定/调出菜单右软键：返回上键/2键"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.choose("基本规则");
        assertEquals("跳棋|黑白棋|四子棋", GameDriver.items());
        for (String name : new String[] {"跳棋", "黑白棋", "四子棋"}) {
            GameDriver.choose(name);
            assertEquals(name, GameDriver.title());
            assertTrue(text(), text().startsWith(name + "："));
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        // One right soft key leaves the rules list, the next leaves the help menu.
        GameDriver.press(GameDriver.SOFT_RIGHT, GameDriver.SOFT_RIGHT);
        assertSame(game.primaryWidget, GameDriver.menu());
    }

    @Test
    public void aboutShowsTheAboutTextOfThePurchaseConfiguration() {
        GameDriver.choose("关于");
        assertEquals("关于", GameDriver.title());
        // The about page shows appKey with its line breaks removed, because text() joins the
        // items.
        assertEquals(PurchaseScreen.appKey.replace("\n", ""), text());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertSame(game.primaryWidget, GameDriver.menu());
    }

    @Test
    public void settingsTurnSoundOnAndOffAndGoBack() {
        GameDriver.choose("设置");
        // The settings menu is recognised by its flags value.
        assertEquals(147, GameDriver.menu().flags);
        // Each left soft key toggles sound: the first press turns it on and the second turns it
        // off, so the test ends with volume 0.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(Counter.volume > 0);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(0, Counter.volume);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertSame(game.primaryWidget, GameDriver.menu());
    }

    @Test
    public void pauseMenuContinuesRestartsShowsSettingsAndHelpAndLeaves() {
        GameDriver.choose("开始游戏", "单人游戏", "自由模式", "黑白棋", "简单", "普通玩法");
        // Mode 3 means a level is running; the first board is kept to tell a restarted level
        // apart.
        assertEquals(3, GameScreen.mode);
        LevelScreen first = (LevelScreen) GameScreen.board;

        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals("暂停", GameDriver.title());
        GameDriver.choose("继续游戏");
        // Continuing sets nextState back to 3, the level mode.
        assertEquals(3, GameScreen.nextState);

        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.choose("重新开始");
        assertEquals("重新开始？", GameDriver.items());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(3, GameScreen.nextState);
        // A restart builds a new board instead of reusing the old one.
        assertNotSame(first, GameScreen.board);

        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.choose("设置");
        assertEquals(147, GameDriver.menu().flags);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // Backing out of settings and help returns to the pause menu.
        assertEquals("暂停", GameDriver.title());
        GameDriver.choose("帮助");
        assertEquals("操作说明|基本规则", GameDriver.items());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("暂停", GameDriver.title());

        GameDriver.choose("返回主菜单");
        assertEquals("返回主菜单？", GameDriver.items());
        GameDriver.press(GameDriver.SOFT_LEFT);
        // Leaving the level clears GameScreen.board.
        assertNull(GameScreen.board);
        assertSame(game.primaryWidget, GameDriver.menu());
    }
}
