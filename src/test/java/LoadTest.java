/*
 * Checks what start-up and level loading read: the static tables after the shared start, a string
 * resource read field by field to its end, and every listed level file, each of which must be read
 * exactly to its end and build the stage class that its id picks.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up reads every shipped resource, and every level file the lists name builds its board. */
public class LoadTest {
    @BeforeClass
    public static void start() {
        GameDriver.start();
    }

    /**
     * The fields are static, so no instance is passed.
     */
    private static Object field(String name) {
        return GameDriver.field(GameScreen2.class, null, name);
    }

    @Test
    public void startUpReadsTheResourcesAndEndsInTheMainMenu() {
        assertEquals(1, GameScreen.languageCount);
        assertTrue(GameScreen.strings.length >= 95);
        assertEquals(12, ((String[][]) field("labels")).length);
        assertTrue(BitmapFont.getLineHeight(0) > 0);
        assertTrue(PieceSprite.sprites.length > 0);
        assertEquals(3, GameScreen2.levelData.length);
        assertEquals(6, ((int[]) field("tutorialLevels")).length);
        assertNotNull(PurchaseScreen.appKey);
        assertNotNull(GameScreen.imageCache[1].image);
        assertEquals(2, GameScreen.mode);
        assertSame(((GameScreen2) GameScreen.instance).primaryWidget, GameDriver.menu());
    }

    @Test
    public void aResourceReadsThroughPlatformAndDataReader() {
        // Layout read here: a short, an int and a short, a string table, another short, then
        // twelve more tables with nothing after them.
        DataReader reader = Platform.openResource("/l18n6__zh");
        reader.readShort();
        reader.readInt();
        reader.readShort();
        String[] table = ImageDrawer.readStrings(reader);
        assertEquals("返回", table[5]);
        reader.readShort();
        for (int i = 0; i < 12; i++) {
            assertFalse(reader.isEof());
            ImageDrawer.readStrings(reader);
        }
        assertTrue(reader.isEof());
        reader.close();
        // A resource that does not exist gives null.
        assertNull(Platform.openResource("/none"));
    }

    @Test
    public void everyListedLevelFileBuildsTheBoardOfItsType() {
        java.util.Vector ids = new java.util.Vector();
        // Ids 0 to 5 come first, then every id from the endgame, level and tutorial lists; an id
        // listed twice is loaded twice.
        for (int id = 0; id < 6; id++) {
            ids.addElement(new Integer(id));
        }
        int[][] lists = {((int[][]) field("endgameLevels"))[0], ((int[][]) field("endgameLevels"))[1],
                ((int[][]) field("endgameLevels"))[2], (int[]) field("basicLevels"), (int[]) field("advancedLevels"),
                (int[]) field("expertLevels"), (int[]) field("tutorialLevels")};
        for (int[] list : lists) {
            for (int id : list) {
                ids.addElement(new Integer(id));
            }
        }
        Class<?>[] boards = {OthelloScreen.class, GameBoardScreen.class, CheckersScreen.class};
        for (int i = 0; i < ids.size(); i++) {
            int id = ((Integer) ids.elementAt(i)).intValue();
            DataReader reader = Platform.openResource("/l" + id);
            assertNotNull("/l" + id, reader);
            LevelScreen level = new LevelScreen();
            level.onLoad(reader);
            assertTrue("/l" + id + " read to its end", reader.isEof());
            reader.close();
            Object board = GameDriver.field(LevelScreen.class, level, "stage");
            // The id modulo 3 picks the stage class: /l12 gives 0, OthelloScreen, and /l4 gives 1,
            // GameBoardScreen.
            assertSame("/l" + id, boards[id % 3], board.getClass());
            // Each level is destroyed before the next one is built.
            level.onDestroy();
        }
    }
}
