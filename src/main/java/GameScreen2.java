/*
 * Builds and runs the game's menus and the glue around a board: it creates the main, pause, mode,
 * level, help, settings, profile, result and high-score menus, and bindMenu dispatches their
 * selections by comparing item and menu identities. Selections stage selectedMode, difficulty and
 * pendingLevel, and a start item copies pendingLevel into GameScreen3.levelId before startGame.
 * When play ends, finishGame maps the level back onto the unlock byte, the slot score and the
 * nine-entry ranking, all static state that onReadState and onWriteState stream. setWidget and
 * paintWidget share the slide and title animation fields, so a new menu can appear only after the
 * old one slides out.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameScreen {
    /**
     * Incremented by bindMenu each time a game is begun through normalPlayItem.
     */
    private int normalStartCount = 0;
    private MenuItem flipSkillItem;
    private MenuItem undoSkillItem;
    private MenuItem startItem;
    private MenuItem exitItem;
    private MenuItem helpItem;
    private MenuItem aboutItem;
    private MenuItem highScoreItem;
    private MenuItem tipItem;
    private MenuItem tipLinkItem;
    private MenuItem avatarMenuItem;
    private MenuItem restartConfirmItem;
    private MenuItem restartItem;
    private MenuItem backToMainItem;
    private MenuItem backToPauseItem;
    private MenuItem mainBackItem;
    private MenuItem modeBackItem;
    private Menu helpMenu;
    private Menu rulesMenu;
    private MenuItem controlsItem;
    private MenuItem itemRulesItem;
    private MenuItem basicRulesItem;
    private MenuItem profilesItem;
    private Menu profilesMenu;
    private Menu profileDetailMenu;
    private MenuItem profileResetItem;
    private MenuItem profileSelectItem;
    private MenuItem profileRenameItem;
    private Menu avatarMenu;
    private MenuItem avatarSelector;
    private MenuItem avatarConfirmItem;
    private MenuItem resumeItem;
    private MenuItem startTutorialItem;
    private MenuItem startLevelItem;
    private MenuItem startGameItem;
    private MenuItem startEndgameItem;
    private MenuItem levelSelectItem;
    private MenuItem normalPlayItem;
    private MenuItem endgamePlayItem;
    private MenuItem normalVersusItem;
    private MenuItem normalTutorialItem;
    private MenuItem itemVersusItem;
    private MenuItem itemPlayItem;
    private MenuItem itemTutorialItem;
    private MenuItem continueItem;
    /**
     * Score waiting to be submitted. While it is above zero, the high-score menu gains
     * submitScoreItem as its select item and drawHighScores prints the score under the ranking;
     * the starting value of -1 turns both off.
     */
    private static int pendingScore = -1;
    private Menu highScoreMenu;
    private MenuItem quitToMainItem;
    private MenuItem resumeGameItem;
    private MenuItem pauseBackItem;
    private MenuItem quitToMainConfirmItem;
    private MenuItem exitConfirmItem;
    private MenuItem quitItem;
    private MenuItem returnItem;
    private MenuItem settingsReturnItem;
    private MenuItem soundToggleItem;
    private MenuItem settingsItem;
    private Menu settingsMenu;
    private Menu gameSettingsMenu;
    private MenuItem settingsDoneItem;
    private MenuItem soundOption;
    private MenuItem languageOption;
    /**
     * Values handed to the avatarSelector item. The table's length, three, is also where bindMenu
     * wraps the counter at slot offset 4 back to zero.
     */
    private static int[] avatarChoices = {58, 59, 60};
    private MenuItem moreGamesItem;
    private Menu moreGamesMenu;
    private Menu resultMenu;
    private MenuItem resultNextItem;
    private MenuItem resultBackItem;
    private Menu resultDetailMenu;
    private Menu blankTextMenu;
    private MenuItem submitScoreItem;
    private boolean settingsChanged;
    /**
     * Text sections merged by readExtraStrings, twelve in all. The code reads section 0 for titles
     * and mode names, 1 for result headings, 2 for endgame names, 3 for level names and 10 for the
     * rules pages.
     */
    private static String[][] labels;
    /**
     * Id of the chosen mode entry, 0 to 2, taken from selected.id rather than from the list
     * position. It is added to level ids, picks the tutorialLevels entry and the endgameLevels
     * row, and chooses the play-type title.
     */
    private int selectedMode;
    /**
     * Level id staged by the menus. Only a start item copies it into GameScreen3.levelId before
     * startGame, and a list item whose id is -1 stops the start.
     */
    private int pendingLevel;
    /**
     * Frame clock advanced once per paintWidget call; the slide timing and the blinking language
     * entry both read it.
     */
    private static int frameCount;
    /**
     * Portal URL captured when the more-games entry is chosen, so the confirm step opens the
     * address seen at that moment even if GameScreen.portalUrl changes in between.
     */
    private String savedUrl;
    private Menu dummyMenu = new Menu(0, 0);
    private Menu tutorialLevelMenu;
    private Menu levelMenu;
    private Menu modeMenu;
    private Menu endgameMenu;
    private Menu playTypeMenu;
    private Menu levelGroupMenu;
    private MenuItem lockedAdvancedItem;
    private MenuItem lockedExpertItem;
    /**
     * Profile index used for the avatar byte and written into offset 9 of every slot.
     * menuKeyPressed sets it from the focus in the profiles list.
     */
    private int selectedProfile;
    /**
     * Active profile slot. The static getters accept only 0 to 2 and return defaults otherwise,
     * while the menu code indexes saveData with it directly.
     */
    public static int currentSlot;
    /**
     * Display names of the three profiles. initDefaults replaces a null or empty entry with a
     * default from NameTable, and getCurrentName turns the literal EMPTY into null.
     */
    private static String[] slotNames = new String[3];
    /**
     * Profile records, ten bytes per slot: offset 0 is the avatar, 2 the unlock frontier position,
     * 3 the value getFirstPlayer returns, 4 the counter that avatarSelector cycles, 5 the theme, 6
     * to 8 a 24-bit big-endian score, and 9 the selected profile.
     */
    public static byte[] saveData = null;
    private Menu keyPadMenu;
    /**
     * While this is true, the profiles screen shows three action buttons under the focused slot
     * and menuKeyPressed moves between them. profileAction holds the choice (0 select, 1 rename, 2
     * reset) and is clamped to that range.
     */
    private static boolean profileActionsOpen = false;
    private static int profileAction = 0;
    /**
     * Image cache indexes of the icons drawn beside each result row. drawResults needs
     * LevelScreen.scores to be no longer than this table.
     */
    private static int[] resultIcons = {21, 22, 23, 24, 25};
    /**
     * Icon plans for the rules pages, one entry per text line passed to showIconText. A cache
     * index draws that image, -1 draws nothing and -2 inserts two blank lines; the first table has
     * eleven entries to match its count of eleven.
     */
    private static int[] rulesPage1Icons = {-1, 21, -1, 24, -1, 25, -1, 22, -1, 23, -1};
    private static int[] rulesPage2Icons = {21, 24};
    private static int[] rulesPage3Icons = {21, 24};
    private static int[] rulesPage4Icons = {21, -1, 24};
    /**
     * Height of image 18, the bottom bar, read at the end of onLoad. Backgrounds are centred in
     * the space above the bar, and arrows sit inside it.
     */
    public static int bottomBarHeight;
    public static int loadingColor = 4178;
    private MenuItem easyItem;
    private MenuItem mediumItem;
    private MenuItem hardItem;
    private Menu difficultyMenu;
    /**
     * Difficulty picked in the difficulty menu: 0, 1 or 2 for the easy, medium and hard items. It
     * is static and not kept in saveData, so getDifficulty returns the last pick for any valid
     * slot.
     */
    private static byte difficulty;
    private MenuItem tutorialItem;
    private Menu tutorialMenu;
    private Menu startMenu;
    private MenuItem soloItem;
    private MenuItem versusItem;
    private Menu soloMenu;
    private MenuItem freePlayItem;
    private MenuItem levelModeItem;
    private Menu freePlayModeMenu;
    private Menu versusModeMenu;
    private Menu modeListMenu;
    /**
     * Endgame level ids, three rows indexed by selectedMode and filled by onLoad. isEndgameLevel
     * scans all of them.
     */
    private static int[][] endgameLevels;
    /**
     * Level ids of the three campaign groups, in play order. Their concatenation defines the
     * positions that levelPosition returns and that the unlock byte at slot offset 2 counts.
     */
    private static int[] basicLevels;
    private static int[] advancedLevels;
    private static int[] expertLevels;
    /**
     * Tutorial level ids. Entries 0 to 2 serve the normal tutorials by mode and 3 to 5 the item
     * tutorials, so the table needs at least six entries.
     */
    private static int[] tutorialLevels;
    public static int[][] levelData;
    /**
     * Ranking seed scores from onLoad. resetRanking copies the first nine, so the table must hold
     * at least nine.
     */
    private static int[] defaultScores;
    /**
     * The ranking: nine names and nine scores, each index pairing a name with its score.
     * finishGame's insertion keeps them in descending score order.
     */
    private String[] rankNames;
    private int[] rankScores;
    /**
     * Theme values used when there is no valid slot, no save data or an empty theme table:
     * defaultThemeFirst for index 0 and defaultThemeSecond for any other index.
     */
    private static int defaultThemeSecond;
    private static int defaultThemeFirst;
    /**
     * Theme pairs flattened into one array; theme t occupies entries 2t and 2t+1.
     */
    private static int[] themeValues;
    /**
     * Avatar resource ids from onLoad and the sprites built from them on demand. The two are
     * parallel arrays indexed by the avatar byte at slot offset 0.
     */
    private static int[] avatarIds;
    private static Sprite[] avatars;
    /**
     * Set to true by the versus entry and false by free play. It decides which play-type items
     * appear and which mode list the difficulty and back steps return to.
     */
    private boolean versusMode = false;
    /**
     * Loading progress for loadStep and drawLoading: stage 0 starts the clock, stage 1 waits,
     * stage 2 animates the bar. loadStartTime is reset at each stage change.
     */
    private int loadStage;
    private int loadStartTime;
    /**
     * Per-row colours for the four lines of the loading bar, one table for the filled part and one
     * for the empty part.
     */
    private static final int[] BAR_FILL_COLORS = {12565441, 12565441, 12565441, 12565441};
    private static final int[] BAR_EMPTY_COLORS = {0, 0, 0, 0};
    private Menu infoMenu;
    private MenuItem infoItem;
    /**
     * One-pixel-high strip as wide as the screen. It is created once and drawn once per row to
     * build the translucent backdrop under the header.
     */
    private Sprite2 overlayStrip;
    /**
     * Whether paintOverlay draws the header on framed menus; setWidget sets it from the incoming
     * menu's flags.
     */
    private boolean headerVisible;
    /**
     * Animation phase flags shared by setWidget, applyPendingMenu and paintWidget. sliding moves
     * the menu and title sideways, slidingOut tells whether the old menu is leaving, and
     * titleRising and titleFalling move the header vertically. Most of bindMenu, and all of
     * menuKeyPressed, ignore input while sliding, titleRising or titleFalling is set.
     */
    private boolean sliding = false;
    private boolean slidingOut = false;
    private boolean titleRising = false;
    private boolean titleFalling = false;
    /**
     * Frame at which the current phase began, and the phase length in frames; both are compared
     * against frameCount.
     */
    private int animStart;
    private int animLength;
    /**
     * Menu waiting to be shown, with the height and item count that setWidget measured for it.
     * applyPendingMenu copies these into menuHeight and menuItemCount.
     */
    private Menu pendingMenu;
    private int pendingHeight;
    private int pendingItemCount;
    private boolean pendingAnimated = false;
    private int menuHeight;
    private int menuItemCount;
    /**
     * Whether the menu on screen was shown with animation. A slide-out happens only when both this
     * menu and the incoming one animate, and finishGame clears the flag so its next menu appears
     * without one.
     */
    private boolean animated = false;
    /**
     * Header title position. A titleY of -1 means it has not been placed yet; drawHeader sets it
     * to 110 minus the header height on first use.
     */
    private int titleX = 10;
    private int titleY = -1;
    private int titleTargetX;
    private int titleTargetY;
    private int titleStepX;
    private int titleStepY;
    /**
     * Vertical offset that the rising and falling phases move in step with titleY; it is set to
     * zero when the fall ends.
     */
    private int titleOffset = -110;
    /**
     * Empty level list handed to GameScreen3.releaseAll by initDefaults.
     */
    private static final int[] NO_LEVELS = new int[0];

    /**
     * Images 1 and 2 are reused if already loaded, while 18, 5, 6 and 13 are reloaded on every
     * construction. Slot 6 is filled from b7.png, so its slot and file numbers differ. introImage
     * is dropped only after setup() finishes.
     */
    public GameScreen2() {
        if (GameScreen.imageCache[1] == null) {
            GameScreen.imageCache[1] = new Sprite2(Platform.loadImage("/1.png"));
        }
        if (GameScreen.imageCache[2] == null) {
            GameScreen.imageCache[2] = new Sprite2(Platform.loadImage("/2.png"));
        }
        GameScreen.imageCache[18] = new Sprite2(Platform.loadImage("/18.png"));
        GameScreen.imageCache[5] = new Sprite2(Platform.loadImage("/5.png"));
        GameScreen.imageCache[6] = new Sprite2(Platform.loadImage("/b7.png"));
        GameScreen.imageCache[13] = new Sprite2(Platform.loadImage("/13.png"));
        setup();
        GameScreen.introImage = null;
    }

    /**
     * Loads on demand the images needed during play: tiles 7 and 8 from M7.png and M8.png, and
     * cache slots 19, 21 to 25 and 27 to 29. Slots 21 to 25 are the result and rules icons, and 27
     * and 28 are the arrow images that drawArrows uses.
     */
    public final void loadGameImages() {
        if (GameScreen.imageCache[1] == null) {
            GameScreen.imageCache[1] = new Sprite2(Platform.loadImage("/1.png"));
        }
        if (GameScreen.imageCache[2] == null) {
            GameScreen.imageCache[2] = new Sprite2(Platform.loadImage("/2.png"));
        }
        for (int i = 7; i < 9; i++) {
            if (GameScreen.tileImages[i] == null) {
                GameScreen.tileImages[i] = new Sprite2(Platform.loadImage("/M" + i + ".png"));
            }
        }
        if (GameScreen.imageCache[19] == null) {
            GameScreen.imageCache[19] = new Sprite2(Platform.loadImage("/19.png"));
        }
        if (GameScreen.imageCache[21] == null) {
            GameScreen.imageCache[21] = new Sprite2(Platform.loadImage("/21.png"));
        }
        if (GameScreen.imageCache[22] == null) {
            GameScreen.imageCache[22] = new Sprite2(Platform.loadImage("/22.png"));
        }
        if (GameScreen.imageCache[23] == null) {
            GameScreen.imageCache[23] = new Sprite2(Platform.loadImage("/23.png"));
        }
        if (GameScreen.imageCache[24] == null) {
            GameScreen.imageCache[24] = new Sprite2(Platform.loadImage("/24.png"));
        }
        if (GameScreen.imageCache[25] == null) {
            GameScreen.imageCache[25] = new Sprite2(Platform.loadImage("/25.png"));
        }
        if (GameScreen.imageCache[27] == null) {
            GameScreen.imageCache[27] = new Sprite2(Platform.loadImage("/27.png"));
        }
        if (GameScreen.imageCache[28] == null) {
            GameScreen.imageCache[28] = new Sprite2(Platform.loadImage("/28.png"));
        }
        if (GameScreen.imageCache[29] == null) {
            GameScreen.imageCache[29] = new Sprite2(Platform.loadImage("/29.png"));
        }
    }

    protected final void initDefaults() {
        // A fresh 33-byte record covers three ten-byte slots. Each slot starts with zeros and -1
        // at offset 9.
        if (saveData == null) {
            saveData = new byte[33];
            for (int slot = 0; slot < 3; slot++) {
                saveData[slot * 10] = 0;
                saveData[slot * 10 + 1] = 0;
                saveData[slot * 10 + 2] = 0;
                saveData[slot * 10 + 3] = 0;
                saveData[slot * 10 + 4] = 0;
                saveData[slot * 10 + 5] = 0;
                saveData[slot * 10 + 6] = 0;
                saveData[slot * 10 + 7] = 0;
                saveData[slot * 10 + 8] = 0;
                saveData[slot * 10 + 9] = -1;
            }
        }
        // Both ranking arrays are rebuilt together if either is missing, so their lengths stay
        // equal.
        if (rankNames == null || rankScores == null) {
            resetRanking();
        }
        // Missing or empty slot names get a default, the US names when the language code is us;
        // names that already exist are kept.
        String langCode = GameScreen.languageCodes[GameScreen.languageIndex].toLowerCase();
        for (int i = 0; i < 3; i++) {
            String name = slotNames[i];
            if (name == null || name.length() == 0) {
                if (langCode.equals("us")) {
                    slotNames[i] = NameTable.usNames[i];
                } else {
                    slotNames[i] = NameTable.defaultNames[i];
                }
            }
            // Offset 9 of every slot is overwritten with selectedProfile on each call, whether or
            // not the record was just created, so the -1 set above does not survive this method.
            saveData[i * 10 + 9] = (byte) selectedProfile;
        }
        // Releases board resources for an empty level list and resets the piece sprite state.
        GameScreen3.releaseAll(NO_LEVELS, true);
        PieceSprite.reset();
    }

    /**
     * Handles a key code. In mode 3 the code goes to the board, and in mode 2 a code of 121 with
     * length 2 unlocks levels; every path returns true.
     */
    protected final boolean handleKey(int code, int length) {
        if (GameScreen.mode == 3) {
            if (GameScreen.board != null) {
                GameScreen.board.onDebugCode(code);
            }
        } else if (GameScreen.mode == 2) {
            if (length == 2) {
                switch (code) {
                    // levelCount()-1 is the last position in the combined order. With 9, 9 and 9
                    // levels it stores 26, so buildLevelGroups opens both locked groups and
                    // buildLevelList can list all 27. The byte cast wraps for totals above 128.
                    case 121:
                        // unlocks every level of the current slot
                        saveData[currentSlot * 10 + 2] = (byte) (levelCount() - 1);
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    protected final Menu createLanguageMenu() {
        return super.createLanguageMenu();
    }

    /**
     * Dispatches one menu selection by identity checks on selected and activeMenu. Several blocks
     * rewrite selected to a list's select item, so a later start-item check performs the actual
     * start; most branches return after showing a menu. The skill, start, solo and mode-list
     * blocks run before the animation check, and everything after that check is ignored while an
     * animation runs.
     */
    public final void bindMenu(MenuItem selected, Menu activeMenu) {
        if (selected == null) {
            return;
        }
        // A skill with uses left is confirmed and play resumes with it applied; with none left,
        // play resumes under the skill's purchase pack (swap: menuPrimary, undo: menuSecondary).
        if (selected == flipSkillItem || selected == undoSkillItem) {
            boolean undo = selected == undoSkillItem;
            // The shop is left first in both branches, so play resumes before the confirm dialog
            // or the purchase screen opens.
            returnToGame();
            if ((undo ? BoardScreen.undosLeft : BoardScreen.swapsLeft) > 0) {
                BoardScreen.rightSelected = undo;
                BoardScreen.leftSelected = !undo;
                GameScreen.confirmDialogOpen = true;
            } else {
                GameCanvas.instance.purchase = undo ? GameCanvas.instance.menuSecondary : GameCanvas.instance.menuPrimary;
                GameCanvas.instance.menuActive = true;
            }
            return;
        }
        if (activeMenu == startMenu) {
            if (selected == soloItem) {
                // The solo menu is rebuilt on each visit. levelModeItem and freePlayItem are
                // therefore new objects each time, and the solo branch below compares against the
                // current ones.
                soloMenu = GameScreen.createListMenu();
                String[] title = new String[1];
                title[0] = GameScreen.strings[88];
                soloMenu.titleIndex = 0;
                soloMenu.titleStrings = title;
                levelModeItem = GameScreen.createTextMenu(GameScreen.strings[86]);
                freePlayItem = GameScreen.createTextMenu(GameScreen.strings[87]);
                soloMenu.backItem = GameScreen.createWidgetMenu(5, startMenu);
                Menu solo = soloMenu;
                if (solo != null) {
                    solo.add(freePlayItem);
                    solo.add(levelModeItem);
                    solo.layout();
                }
                setWidget(soloMenu);
            } else if (selected == versusItem) {
                versusModeMenu = GameScreen.createListMenu();
                String[] title = new String[1];
                title[0] = GameScreen.strings[89];
                versusModeMenu.titleIndex = 0;
                versusModeMenu.titleStrings = title;
                GameScreen.createTextMenu(GameScreen.strings[90]);
                GameScreen.createTextMenu(GameScreen.strings[91]);
                versusModeMenu.backItem = GameScreen.createWidgetMenu(5, startMenu);
                Menu versus = versusModeMenu;
                if (versus != null) {
                    // Entries are added with ids 0, 2 and 1, so list position and id differ, and
                    // the handler below reads selected.id rather than the index. The list's
                    // selectItem is continueItem, which triggers the play-type step.
                    versus.items.removeAllElements();
                    selectedMode = 0;
                    MenuItem firstMode = GameScreen.createTextMenu(labels[0][1]);
                    firstMode.id = 0;
                    versus.items.addElement(firstMode);
                    MenuItem thirdMode = GameScreen.createTextMenu(labels[0][3]);
                    thirdMode.id = 2;
                    versus.items.addElement(thirdMode);
                    MenuItem secondMode = GameScreen.createTextMenu(labels[0][2]);
                    secondMode.id = 1;
                    versus.items.addElement(secondMode);
                    versus.selectItem = continueItem;
                    versus.backItem = GameScreen.createWidgetMenu(5, startMenu);
                    versus.layout();
                }
                setWidget(versusModeMenu);
                // Set after the menu is shown, so the later continue and difficulty branches build
                // versus play types and lead back here.
                versusMode = true;
            }
        }
        if (activeMenu == soloMenu) {
            if (selected == freePlayItem) {
                // Free play is solo, so versusMode is cleared before the list is built. The list
                // uses the same id order as the versus list.
                versusMode = false;
                freePlayModeMenu = GameScreen.createListMenu();
                String[] title = new String[1];
                title[0] = GameScreen.strings[87];
                freePlayModeMenu.titleIndex = 0;
                freePlayModeMenu.titleStrings = title;
                GameScreen.createTextMenu(GameScreen.strings[90]);
                GameScreen.createTextMenu(GameScreen.strings[91]);
                freePlayModeMenu.backItem = GameScreen.createWidgetMenu(5, soloMenu);
                Menu freePlay = freePlayModeMenu;
                if (freePlay != null) {
                    freePlay.items.removeAllElements();
                    selectedMode = 0;
                    MenuItem firstMode = GameScreen.createTextMenu(labels[0][1]);
                    firstMode.id = 0;
                    freePlay.items.addElement(firstMode);
                    MenuItem thirdMode = GameScreen.createTextMenu(labels[0][3]);
                    thirdMode.id = 2;
                    freePlay.items.addElement(thirdMode);
                    MenuItem secondMode = GameScreen.createTextMenu(labels[0][2]);
                    secondMode.id = 1;
                    freePlay.items.addElement(secondMode);
                    freePlay.selectItem = continueItem;
                    freePlay.backItem = GameScreen.createWidgetMenu(5, soloMenu);
                    freePlay.layout();
                }
                setWidget(freePlayModeMenu);
            } else if (selected == levelModeItem) {
                // Level mode opens the group list, whose groups are locked according to the unlock
                // byte of currentSlot.
                buildLevelGroups();
                setWidget(levelGroupMenu);
            }
        }
        if (activeMenu == versusModeMenu) {
            // A mode pick stores its id. For ids below 3 the selection is replaced by the list's
            // selectItem, so the continueItem branch further down runs within the same call.
            // Choosing back, or an item with id -1, ends the call.
            if (selected == versusModeMenu.backItem) {
                return;
            }
            selectedMode = selected.id;
            if (selectedMode < 3) {
                if (selectedMode == -1) {
                    return;
                }
                selected = versusModeMenu.selectItem;
            }
        }
        // The free play list is handled the same way as the versus list.
        if (activeMenu == freePlayModeMenu) {
            if (selected == freePlayModeMenu.backItem) {
                return;
            }
            selectedMode = selected.id;
            if (selectedMode < 3) {
                if (selectedMode == -1) {
                    return;
                }
                selected = freePlayModeMenu.selectItem;
            }
        }
        // Everything below is skipped while a slide or title animation runs, so setWidget is not
        // called again while a pending menu swap is still in progress.
        if (!sliding && !titleFalling && !titleRising) {
            // language list
            if ((activeMenu.flags & 0x800) != 0) {
                // Picking a language reloads the texts and resets every slot name to that
                // language's default, replacing custom names. It then rebuilds the ranking
                // defaults and saves record 0 before returning to the root menu.
                GameScreen.languageIndex = selected.id;
                loadLanguage();
                String langCode = GameScreen.languageCodes[GameScreen.languageIndex].toLowerCase();
                for (int i = 0; i < 3; i++) {
                    if (langCode.equals("us")) {
                        slotNames[i] = NameTable.usNames[i];
                    } else {
                        slotNames[i] = NameTable.defaultNames[i];
                    }
                    saveData[i * 10 + 9] = (byte) selectedProfile;
                }
                GameScreen.refreshTexts();
                resetRanking();
                saveRecord(0);
                setWidget(getRootMenu());
                return;
            }
            if ((activeMenu.flags & 0x1000) != 0) {
                // In a menu with flag 0x1000, an item with a positive id sets option 2, the option
                // that soundOption also writes, to 1; an item with id 0 changes nothing.
                if (selected.id > 0) {
                    GameScreen.setOption(2, 1);
                }
                return;
            }
            if (selected == moreGamesItem) {
                // savedUrl is copied now, so the confirm step below opens the address seen when
                // the entry was chosen.
                savedUrl = GameScreen.portalUrl;
                moreGamesMenu = createInfoMenu(startGameItem, primaryWidget, GameScreen.strings[26]);
                setWidget(moreGamesMenu);
                return;
            }
            if (activeMenu == moreGamesMenu && selected == moreGamesMenu.selectItem) {
                GameScreen.openPortal(savedUrl);
                return;
            }
            // The resume and pause-back items skip this whole chain and reach returnToGame at the
            // end.
            if (selected != resumeGameItem && selected != pauseBackItem) {
                if (selected == aboutItem) {
                    // The back target follows the caller: the pause menu when opened from pause,
                    // the main menu otherwise. Section 11 with index 0 makes showText display
                    // PurchaseScreen.appKey.
                    showText(activeMenu != pauseMenu ? backToMainItem : backToPauseItem, 11, 0, 1, 3, GameScreen.strings);
                    return;
                }
                boolean handled;
                if (selected == infoItem) {
                    // The info screen shows the same text and title as the about screen, and its
                    // back item returns to primaryWidget.
                    MenuItem back = GameScreen.createWidgetMenu(5, primaryWidget);
                    String[] text = new String[1];
                    text[0] = PurchaseScreen.appKey;
                    showText(back, 11, 0, 1, 3, GameScreen.strings);
                    handled = true;
                } else if (selected == tipItem) {
                    // Opens PurchaseScreen.tipTitle through the platform.
                    Platform.openUrl(PurchaseScreen.tipTitle);
                    handled = true;
                } else {
                    handled = false;
                }
                if (handled) {
                    return;
                }
                if (selected == helpItem) {
                    // The help list is refilled on each visit, so its back item points to pause or
                    // to the main menu depending on where help was opened.
                    MenuItem back = activeMenu != pauseMenu ? backToMainItem : backToPauseItem;
                    helpMenu.items.removeAllElements();
                    helpMenu.add(controlsItem);
                    helpMenu.add(basicRulesItem);
                    helpMenu.backItem = back;
                    helpMenu.layout();
                    setWidget(helpMenu);
                    return;
                }
                if (selected == controlsItem) {
                    // The fixed text literal is shown in a message menu whose back item returns to
                    // helpMenu.
                    setWidget(createMessageMenu("\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u8c03\u51fa\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n\u4e0a\u952e/2\u952e\uff1a\u5411\u4e0a\u79fb\u52a8\u5149\u6807\n\u5de6\u952e/4\u952e\uff1a\u5411\u5de6\u79fb\u52a8\u5149\u6807\n\u53f3\u952e/6\u952e\uff1a\u5411\u53f3\u79fb\u52a8\u5149\u6807\n\u4e0b\u952e/8\u952e\uff1a\u5411\u4e0b\u79fb\u52a8\u5149\u6807\nOK\u952e/5\u952e\uff1a\u786e\u5b9a/\u843d\u5b50",
                            null, GameScreen.createWidgetMenu(5, helpMenu)));
                    return;
                }
                if (selected == basicRulesItem) {
                    // basicRulesItem builds the three-page list and itemRulesItem the four-page
                    // one. Their titles are labels[0] entries 52 and 53, the same texts
                    // readExtraStrings copies into strings 77 and 78 for these two items.
                    buildRulesMenu(false);
                    rulesMenu.titleIndex = 52;
                    rulesMenu.titleStrings = labels[0];
                    setWidget(rulesMenu);
                    return;
                }
                if (selected == itemRulesItem) {
                    buildRulesMenu(true);
                    rulesMenu.titleIndex = 53;
                    rulesMenu.titleStrings = labels[0];
                    setWidget(rulesMenu);
                    return;
                }
                if (activeMenu == rulesMenu && selected != rulesMenu.backItem) {
                    MenuItem back = GameScreen.createWidgetMenu(5, rulesMenu);
                    // A three-entry list is the basic rules, whose entries show labels[0] 3, 1 and
                    // 2. Each case passes its entry's labels[0] index as the title: for instance,
                    // entry 0, labels[0][3], shows labels[10][1] under that same title.
                    if (activeMenu.items.size() == 3) {
                        switch (activeMenu.selectedIndex) {
                            case 0:
                                {
                                    showText(back, 10, 1, 1, 3, labels[0]);
                                    return;
                                }
                            case 1:
                                {
                                    showText(back, 10, 0, 1, 1, labels[0]);
                                    return;
                                }
                            case 2:
                                {
                                    showText(back, 10, 2, 1, 2, labels[0]);
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    }
                    // A four-entry list starts with the item page. That page's title is
                    // labels[10][4], matching its entry text, and its eleven lines begin at
                    // labels[10][5]. The other three entries move down one position and show icon
                    // pages of two or three lines each.
                    switch (activeMenu.selectedIndex) {
                        case 0:
                            {
                                showIconText(back, 10, 5, 11, 4, labels[10], rulesPage1Icons);
                                return;
                            }
                        case 1:
                            {
                                showIconText(back, 10, 22, 2, 3, labels[0], rulesPage2Icons);
                                return;
                            }
                        case 2:
                            {
                                showIconText(back, 10, 17, 2, 1, labels[0], rulesPage3Icons);
                                return;
                            }
                        case 3:
                            {
                                showIconText(back, 10, 19, 3, 2, labels[0], rulesPage4Icons);
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
                if (selected == exitItem) {
                    // exitRequested is already set when the confirmation opens; confirming then
                    // sets nextState to 7.
                    GameScreen.exitRequested = true;
                    setWidget(createConfirmMenu(exitConfirmItem, primaryWidget, GameScreen.strings[30]));
                    return;
                }
                if (selected == exitConfirmItem) {
                    GameScreen.exitRequested = true;
                    GameScreen.nextState = 7;
                    return;
                }
                if (selected == tipLinkItem) {
                    if (PurchaseScreen.usePlatformTip) {
                        Platform.openUrl(PurchaseScreen.tipTitle);
                    }
                    return;
                }
                if (selected == quitItem) {
                    Platform.exitGame();
                    return;
                }
                if (selected == quitToMainItem) {
                    setWidget(createConfirmMenu(quitToMainConfirmItem, pauseMenu, GameScreen.strings[11]));
                    return;
                }
                if (selected == quitToMainConfirmItem) {
                    // Exit mode 3 makes endGame fall back to primaryWidget, since only mode 4
                    // returns to the play-type menu.
                    GameScreen3.exitMode = 3;
                    endGame();
                    return;
                }
                if (selected == soundToggleItem) {
                    // Toggles the volume: zero or below becomes 50, and anything above zero
                    // becomes 0.
                    if (Counter.volume <= 0) {
                        Counter.volume = 50;
                        return;
                    }
                    Counter.volume = 0;
                    return;
                }
                if (selected == settingsItem) {
                    // The option items are loaded with the current values and settingsChanged is
                    // cleared, so settingsDoneItem saves only if something was edited.
                    if (languageOption != null) {
                        languageOption.setValue(GameScreen.languageIndex);
                    }
                    soundOption.setValue(GameScreen.getOption(2));
                    settingsChanged = false;
                    try {
                        // If this image load throws, the stack trace is printed and the current
                        // menu stays on screen. The flag value 147 is 128+16+2+1; its 16 bit falls
                        // in the 0x18 mask that setWidget and paintOverlay treat as a framed menu.
                        Image.createImage("/icond.png");
                        Menu settings = createChoiceMenu("", soundToggleItem, settingsReturnItem);
                        settings.flags = 147;
                        setWidget(settings);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                if (selected == returnItem) {
                    // Without a board, return goes to the main menu; with one, it goes to pause.
                    // No return statement follows, so the remaining checks still run, but none of
                    // them matches these items.
                    if (GameScreen.board == null) {
                        setWidget(primaryWidget);
                    } else {
                        setWidget(pauseMenu);
                    }
                }
                if (selected == settingsReturnItem) {
                    if (GameScreen.board == null) {
                        setWidget(primaryWidget);
                    } else {
                        setWidget(pauseMenu);
                    }
                }
                if (selected == soundOption) {
                    // Edits set settingsChanged, so leaving through settingsDoneItem saves record
                    // 0.
                    settingsChanged = true;
                    GameScreen.setOption(2, soundOption.getValue());
                    return;
                }
                if (selected == languageOption) {
                    settingsChanged = true;
                    GameScreen.languageIndex = (byte) languageOption.getValue();
                    loadLanguage();
                    GameScreen.refreshTexts();
                    return;
                }
                if (selected == null) {
                    settingsChanged = true;
                    GameScreen.setOption(5, ((MenuItem) null).getValue());
                    return;
                }
                if (selected == null) {
                    settingsChanged = true;
                    GameScreen.setOption(6, ((MenuItem) null).getValue());
                    return;
                }
                if (selected == settingsDoneItem) {
                    if (settingsChanged) {
                        saveRecord(0);
                    }
                    if (languageOption != null) {
                        // The language row's vertical offset is reset when leaving settings.
                        languageOption.yOffset = 0;
                    }
                    if (GameScreen.board == null) {
                        setWidget(primaryWidget);
                        return;
                    }
                    setWidget(pauseMenu);
                    return;
                }
                if (selected == resultNextItem) {
                    // The first press on resultMenu, while LevelScreen.showingDialog is set,
                    // clears canContinue and switches to resultDetailMenu. That menu shares
                    // resultNextItem, so the next press skips this block and reaches finishGame.
                    if (LevelScreen.showingDialog) {
                        LevelScreen.showingDialog = false;
                        LevelScreen.canContinue = false;
                        // A blank line first, below the result line, then the level's win text.
                        resultDetailMenu.items.removeAllElements();
                        GameScreen.setWidgetText(resultDetailMenu, " ");
                        for (int i = 0; i < LevelScreen.savedLines.length; i++) {
                            GameScreen.setWidgetText(resultDetailMenu, LevelScreen.savedLines[i]);
                        }
                        resultDetailMenu.layout();
                        setWidget(resultDetailMenu);
                        return;
                    }
                    finishGame();
                    return;
                }
                if (selected == resultBackItem) {
                    returnToGame();
                    return;
                }
                if (selected == highScoreItem) {
                    // submitScoreItem becomes the select action only while a pending score exists.
                    highScoreMenu.selectItem = pendingScore > 0 ? submitScoreItem : null;
                    highScoreMenu.items.removeAllElements();
                    String text = new String();
                    // Names are joined with | between entries and numbered from 1, so two names A
                    // and B give 1. A|2. B. The scores are drawn separately by drawHighScores.
                    for (int i = 0; i < rankNames.length; i++) {
                        String prefix = text + (i > 0 ? "|" + (i + 1) + ". " : "" + (i + 1) + ". ");
                        text = prefix + rankNames[i];
                    }
                    GameScreen.setWidgetText(highScoreMenu, text);
                    highScoreMenu.layout();
                    setWidget(highScoreMenu);
                    return;
                }
                if (selected == avatarSelector) {
                    // The counter cycles 0, 1, 2, 0 for the profile in selectedProfile. No return
                    // statement follows, so the later checks still run.
                    saveData[selectedProfile * 10 + 4]++;
                    if (saveData[selectedProfile * 10 + 4] >= avatarChoices.length)
                        saveData[selectedProfile * 10 + 4] = 0;
                }
                if (selected == avatarMenuItem) {
                    // The avatar menu is rebuilt on each visit with a fresh selector. Its back
                    // item is set twice, and the later value, leading to playTypeMenu, is the one
                    // that stays.
                    avatarMenu.items.removeAllElements();
                    avatarSelector = new MenuItem(0, avatarChoices);
                    avatarSelector.labelIndex = 57;
                    avatarSelector.index = 0;
                    avatarSelector.normalColor = 3;
                    avatarSelector.focusColor = 3;
                    avatarSelector.yOffset = 8;
                    avatarMenu.add(avatarSelector);
                    avatarMenu.listener = this;
                    avatarMenu.backItem = GameScreen.createWidgetMenu(5, levelGroupMenu);
                    avatarMenu.layout();
                    // avatarConfirmItem is created once and then kept.
                    if (avatarConfirmItem == null) {
                        avatarConfirmItem = GameScreen.createWidgetMenu(0, playTypeMenu);
                    }
                    avatarMenu.backItem = GameScreen.createWidgetMenu(5, playTypeMenu);
                    setWidget(avatarMenu);
                    return;
                }
                if (selected == profilesItem) {
                    // Slot labels are refreshed first. Then a sprite is made for each slot's
                    // avatar that lacks one, with negative avatar bytes treated as avatar 0, as
                    // paintWidget also does.
                    refreshProfiles();
                    setWidget(profilesMenu);
                    profileActionsOpen = false;
                    profileResetItem.labels = labels[0];
                    for (int i = 0; i < 3; i++) {
                        byte avatar = saveData[i * 10];
                        if (avatar < 0) {
                            avatar = 0;
                        }
                        if (avatars[avatar] == null) {
                            avatars[avatar] = new Sprite(avatarIds[avatar]);
                        }
                    }
                    return;
                }
                if (selected == restartItem) {
                    setWidget(createConfirmMenu(restartConfirmItem, pauseMenu, GameScreen.strings[35]));
                    return;
                }
                if (selected == restartConfirmItem) {
                    // Restart starts the level again, releases the board and returns to play, in
                    // that order.
                    startGame();
                    GameScreen.board.release();
                    returnToGame();
                    return;
                }
                if (selected == startItem) {
                    // A new start menu with the solo and versus entries is built on each visit.
                    startMenu = GameScreen.createListMenu();
                    startMenu.titleIndex = 37;
                    startMenu.titleStrings = GameScreen.strings;
                    soloItem = GameScreen.createTextMenu(GameScreen.strings[88]);
                    versusItem = GameScreen.createTextMenu(GameScreen.strings[89]);
                    startMenu.backItem = GameScreen.createWidgetMenu(5, primaryWidget);
                    if (startMenu != null) {
                        startMenu.add(soloItem);
                        startMenu.add(versusItem);
                        startMenu.layout();
                    }
                    setWidget(startMenu);
                    return;
                }
                if (activeMenu == modeListMenu) {
                    // In modeListMenu any entry acts as that menu's select item, continueItem.
                    selected = modeListMenu.selectItem;
                }
                if (selected == normalPlayItem) {
                    // Normal play uses the mode id as the level id, 0 to 2, while item play below
                    // adds 3, giving 3 to 5. Both set up computer opponents.
                    selected = startGameItem;
                    pendingLevel = this.selectedMode;
                    setupAiPlayers();
                    normalStartCount++;
                }
                if (selected == itemPlayItem) {
                    setupAiPlayers();
                    selected = startGameItem;
                    pendingLevel = 3 + this.selectedMode;
                }
                if (selected == normalTutorialItem || selected == itemTutorialItem) {
                    // Tutorial level ids come from tutorialLevels at the mode index, plus 3 for
                    // item tutorials; for example, the item tutorial in mode 1 reads entry 4.
                    int index = this.selectedMode;
                    if (selected == itemTutorialItem) {
                        index += 3;
                    }
                    pendingLevel = tutorialLevels[index];
                    selected = startTutorialItem;
                }
                if (selected == normalVersusItem) {
                    selected = startGameItem;
                    pendingLevel = this.selectedMode;
                    // Versus sides are set from the slot's first-player value: 0 gives flags 1 and
                    // 2, and any other value gives 2 and 1.
                    if (getFirstPlayer() == 0) {
                        LevelScreen.setFlags(1, 2);
                    } else {
                        LevelScreen.setFlags(2, 1);
                    }
                }
                if (selected == itemVersusItem) {
                    if (getFirstPlayer() == 0) {
                        LevelScreen.setFlags(1, 2);
                    } else {
                        LevelScreen.setFlags(2, 1);
                    }
                    selected = startGameItem;
                    pendingLevel = 3 + this.selectedMode;
                }
                if (selected == startGameItem) {
                    // Selections rewritten by the branches above end here: the staged level
                    // becomes GameScreen3.levelId and the game starts.
                    GameScreen3.levelId = pendingLevel;
                    startGame();
                    return;
                }
                if (selected == endgamePlayItem) {
                    // Endgame play lists the endgameLevels row of the current mode.
                    buildEndgameList(this.selectedMode);
                    setWidget(endgameMenu);
                    return;
                }
                if (selected == easyItem || selected == mediumItem || selected == hardItem) {
                    // The mode list stands in for activeMenu, so buildPlayTypeMenu points the
                    // play-type back item at the list the player came from. No return statement
                    // follows, and the chain ends at the start-item check.
                    if (versusMode) {
                        activeMenu = versusModeMenu;
                    } else {
                        activeMenu = freePlayModeMenu;
                    }
                    if (selected == easyItem) {
                        difficulty = 0;
                    }
                    if (selected == mediumItem) {
                        difficulty = 1;
                    }
                    if (selected == hardItem) {
                        difficulty = 2;
                    }
                    buildPlayTypeMenu(activeMenu);
                    setWidget(playTypeMenu);
                }
                if (selected == tutorialItem) {
                    // The tutorial items are recreated on each visit and replace the ones from
                    // createMainWidget; their back item leads to playTypeMenu.
                    this.tutorialMenu = GameScreen.createListMenu();
                    String[] title = new String[1];
                    title[0] = "\u6e38\u620f\u6559\u7a0b";
                    this.tutorialMenu.titleIndex = 0;
                    this.tutorialMenu.titleStrings = title;
                    Menu tutorials = this.tutorialMenu;
                    if (tutorials != null) {
                        tutorials.items.removeAllElements();
                        normalTutorialItem = GameScreen.createTextMenu("\u666e\u901a\u73a9\u6cd5\u6559\u7a0b");
                        itemTutorialItem = GameScreen.createTextMenu("\u9053\u5177\u73a9\u6cd5\u6559\u7a0b");
                        tutorials.add(normalTutorialItem);
                        tutorials.add(itemTutorialItem);
                        tutorials.backItem = GameScreen.createWidgetMenu(5, playTypeMenu);
                        tutorials.layout();
                    }
                    setWidget(this.tutorialMenu);
                }
                if (selected == continueItem) {
                    // Builds the play-type list according to versusMode and titles it by mode: ids
                    // 0, 1 and 2 take labels[0] entries 1, 2 and 3, and any other id takes entry
                    // 15. pendingLevel is reset to 0.
                    playTypeMenu.items.removeAllElements();
                    if (!versusMode) {
                        playTypeMenu.items.addElement(normalPlayItem);
                        playTypeMenu.items.addElement(endgamePlayItem);
                    } else {
                        normalVersusItem = GameScreen.createTextMenu("\u666e\u901a\u73a9\u6cd5");
                        itemVersusItem = GameScreen.createTextMenu("\u9053\u5177\u73a9\u6cd5");
                        playTypeMenu.items.addElement(normalVersusItem);
                        playTypeMenu.items.addElement(itemVersusItem);
                    }
                    playTypeMenu.items.addElement(tutorialItem);
                    if (selectedMode == 0) {
                        playTypeMenu.titleIndex = 1;
                        playTypeMenu.titleStrings = labels[0];
                    } else if (selectedMode == 1) {
                        playTypeMenu.titleIndex = 2;
                        playTypeMenu.titleStrings = labels[0];
                    } else if (selectedMode == 2) {
                        playTypeMenu.titleIndex = 3;
                        playTypeMenu.titleStrings = labels[0];
                    } else {
                        playTypeMenu.titleIndex = 15;
                        playTypeMenu.titleStrings = labels[0];
                    }
                    playTypeMenu.backItem = GameScreen.createWidgetMenu(5, freePlayModeMenu);
                    pendingLevel = 0;
                    playTypeMenu.layout();
                    // normalPlayItem and endgamePlayItem are replaced by new objects after the old
                    // ones were added. In solo play the difficulty step later calls
                    // buildPlayTypeMenu, which adds the new objects, so the identity checks above
                    // then match the items on screen.
                    switch (playTypeMenu.titleIndex) {
                        case 1:
                            normalPlayItem = GameScreen.createTextMenu("\u666e\u901a\u73a9\u6cd5");
                            endgamePlayItem = GameScreen.createTextMenu("\u6b8b\u5c40\u73a9\u6cd5");
                            break;
                        case 2:
                            normalPlayItem = GameScreen.createTextMenu("\u666e\u901a\u73a9\u6cd5");
                            endgamePlayItem = GameScreen.createTextMenu("\u6b8b\u5c40\u73a9\u6cd5");
                            break;
                        case 3:
                            normalPlayItem = GameScreen.createTextMenu("\u666e\u901a\u73a9\u6cd5");
                            endgamePlayItem = GameScreen.createTextMenu("\u6b8b\u5c40\u73a9\u6cd5");
                            break;
                        default:
                            break;
                    }
                    // Versus skips the difficulty step and shows the play types at once, with back
                    // leading to the versus list.
                    if (versusMode) {
                        buildPlayTypeMenu(versusModeMenu);
                        setWidget(playTypeMenu);
                        return;
                    }
                    // Solo play asks for a difficulty first. Picking one runs the easy, medium or
                    // hard branch above, which fills playTypeMenu.
                    this.difficultyMenu = GameScreen.createListMenu();
                    difficultyMenu.titleIndex = 91;
                    difficultyMenu.titleStrings = GameScreen.strings;
                    easyItem = GameScreen.createTextMenu(GameScreen.strings[58]);
                    mediumItem = GameScreen.createTextMenu(GameScreen.strings[59]);
                    hardItem = GameScreen.createTextMenu(GameScreen.strings[60]);
                    Menu difficulties = this.difficultyMenu;
                    if (difficulties != null) {
                        difficulties.items.removeAllElements();
                        difficulties.add(easyItem);
                        difficulties.add(mediumItem);
                        difficulties.add(hardItem);
                        Menu previous;
                        if (versusMode) {
                            previous = versusModeMenu;
                        } else {
                            previous = freePlayModeMenu;
                        }
                        difficulties.backItem = GameScreen.createWidgetMenu(5, previous);
                        difficulties.layout();
                    }
                    setWidget(this.difficultyMenu);
                    return;
                }
                if (selected == mainBackItem) {
                    setWidget(primaryWidget);
                    return;
                }
                if (selected == modeBackItem) {
                    // Refills modeMenu with the level-select entry, id 3, first, followed by ids
                    // 2, 0 and 1, and then shows the solo menu.
                    modeMenu.items.removeAllElements();
                    selectedMode = 0;
                    levelSelectItem.id = 3;
                    modeMenu.add(levelSelectItem);
                    MenuItem thirdMode = GameScreen.createTextMenu(labels[0][3]);
                    thirdMode.id = 2;
                    modeMenu.items.addElement(thirdMode);
                    MenuItem firstMode = GameScreen.createTextMenu(labels[0][1]);
                    firstMode.id = 0;
                    modeMenu.items.addElement(firstMode);
                    MenuItem secondMode = GameScreen.createTextMenu(labels[0][2]);
                    secondMode.id = 1;
                    modeMenu.items.addElement(secondMode);
                    modeMenu.layout();
                    setWidget(soloMenu);
                }
                if (selected == levelSelectItem) {
                    buildLevelGroups();
                    setWidget(levelGroupMenu);
                    return;
                }
                if (selected == lockedAdvancedItem) {
                    // Locked groups show labels[0] entry 42 or 41 and return to the group list.
                    showText(GameScreen.createWidgetMenu(5, levelGroupMenu), 0, 42, 1, 0, null);
                    return;
                }
                if (selected == lockedExpertItem) {
                    showText(GameScreen.createWidgetMenu(5, levelGroupMenu), 0, 41, 1, 0, null);
                    return;
                }
                if (activeMenu == levelGroupMenu) {
                    // Group list positions 0, 1 and 2 map to basic, advanced and expert. Locked
                    // entries were already caught above by identity, so only open groups reach
                    // this point, and the chain then ends at the start-item check without starting
                    // a game.
                    buildLevelList(activeMenu.selectedIndex);
                    setWidget(levelMenu);
                }
                if (activeMenu == tutorialLevelMenu) {
                    // In each level list the item id is the level id. Back and -1 stop; otherwise
                    // the list's select item is substituted, so the check below starts the level.
                    if (selected == tutorialLevelMenu.backItem) {
                        return;
                    }
                    pendingLevel = selected.id;
                    if (pendingLevel == -1) {
                        return;
                    }
                    selected = tutorialLevelMenu.selectItem;
                }
                if (activeMenu == levelMenu) {
                    if (selected == levelMenu.backItem) {
                        return;
                    }
                    pendingLevel = selected.id;
                    if (pendingLevel == -1) {
                        return;
                    }
                    selected = levelMenu.selectItem;
                }
                if (activeMenu == endgameMenu) {
                    if (selected == endgameMenu.backItem) {
                        return;
                    }
                    pendingLevel = selected.id;
                    if (pendingLevel == -1) {
                        return;
                    }
                    selected = endgameMenu.selectItem;
                }
                // Only the three start items get past this check.
                if (selected != startTutorialItem && selected != startLevelItem && selected != startEndgameItem) {
                    return;
                }
                GameScreen3.levelId = pendingLevel;
                startGame();
                return;
            }
            returnToGame();
            return;
        }
    }

    /**
     * Chooses the menu for a board request code: 10 shows pause with resume preselected, 90 shows
     * the result panel, and 95 finishes the game. Other codes only switch the mode to 2.
     */
    public final void showBoardMenu() {
        GameScreen.mode = 2;
        if (GameScreen3.menuCode == 10) {
            pauseMenu.selectItem = resumeItem;
            setWidget(pauseMenu);
            return;
        }
        if (GameScreen3.menuCode == 90) {
            resultMenu.layout();
            setWidget(resultMenu);
            return;
        }
        if (GameScreen3.menuCode == 95) {
            finishGame();
        }
    }

    /**
     * Number of campaign levels across the three groups; positions run from 0 to this value minus
     * 1.
     */
    private static int levelCount() {
        return basicLevels.length + advancedLevels.length + expertLevels.length;
    }

    /**
     * Sets player flags for a game against the computer from the slot's first-player value: 0
     * gives 1 and 3, any other value gives 3 and 1. Versus uses 2 where this uses 3.
     */
    private static void setupAiPlayers() {
        if (getFirstPlayer() == 0) {
            LevelScreen.setFlags(1, 3);
            return;
        }
        LevelScreen.setFlags(3, 1);
    }

    /**
     * Picks an avatar index while skipping excluded. When excluded is a valid index, the bound
     * passed to randomInt is one lower, and a pick equal to excluded is moved up by one: with
     * excluded 1, a pick of 1 returns 2. It returns -1 without avatar data and 0 with fewer than
     * two avatars.
     */
    public static int randomAvatar(int excluded) {
        if (avatarIds == null) {
            return -1;
        }
        if (avatarIds.length < 2) {
            return 0;
        }
        int pick;
        if ((pick = ImageDrawer.randomInt(0, (excluded >= 0 && excluded < avatarIds.length ? avatarIds.length - 1 : avatarIds.length) - 1)) == excluded) {
            return pick + 1;
        }
        return pick;
    }

    /**
     * Rebuilds the nine ranking entries from defaultScores and from labels[0] entries 78 to 86, so
     * that label section must be loaded first.
     */
    private void resetRanking() {
        rankNames = new String[9];
        rankScores = new int[9];
        for (int i = 0; i < 9; i++) {
            rankScores[i] = defaultScores[i];
            rankNames[i] = labels[0][i + 78];
        }
    }

    public static String getCurrentName() {
        if (currentSlot >= 0 && currentSlot < 3) {
            // The literal EMPTY is treated as no name and cleared in place, so later calls also
            // return null.
            if ("EMPTY".equals(slotNames[currentSlot])) {
                slotNames[currentSlot] = null;
            }
            return slotNames[currentSlot];
        }
        return null;
    }

    /**
     * Joins offsets 6, 7 and 8 as an unsigned 24-bit big-endian number: bytes 1, 2, 3 give
     * 65536+512+3 = 66051. The & 0xff masks stop negative bytes from sign-extending.
     */
    private static int getSlotScore(int slot) {
        return (saveData[slot * 10 + 6] & 0xff) << 16 | (saveData[slot * 10 + 7] & 0xff) << 8 | saveData[slot * 10 + 8] & 0xff;
    }

    public static int getThemeValue(int index) {
        if (currentSlot >= 0 && currentSlot < 3) {
            if (saveData != null && themeValues != null) {
                if (themeValues.length <= 0) {
                    if (index == 0) {
                        return defaultThemeFirst;
                    }
                    return defaultThemeSecond;
                }
                // Theme t selects the pair starting at 2t; theme 2 with index 1 reads
                // themeValues[5].
                byte theme = saveData[currentSlot * 10 + 5];
                return themeValues[(theme << 1) + index];
            }
            if (index == 0) {
                return defaultThemeFirst;
            }
            return defaultThemeSecond;
        }
        if (index == 0) {
            return defaultThemeFirst;
        }
        return defaultThemeSecond;
    }

    public static int getCurrentAvatar() {
        if (currentSlot >= 0 && currentSlot < 3) {
            if (saveData == null) {
                return -1;
            }
            // Returns the raw avatar byte, which may be negative; the profile code clamps negative
            // values to 0.
            return saveData[currentSlot * 10];
        }
        return -1;
    }

    public static int getDifficulty() {
        if (currentSlot >= 0 && currentSlot < 3) {
            if (saveData == null) {
                return 0;
            }
            // The difficulty comes from the static pick, not from the slot record.
            return difficulty;
        }
        return 0;
    }

    private static int getFirstPlayer() {
        if (currentSlot >= 0 && currentSlot < 3) {
            if (saveData == null) {
                return 0;
            }
            // Offset 3 of the slot, or 0 when there is no valid slot or no record.
            return saveData[currentSlot * 10 + 3];
        }
        return 0;
    }

    public static boolean isEndgameLevel() {
        boolean found = false;
        // Scans all three rows without stopping early.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < endgameLevels[i].length; j++) {
                found |= GameScreen3.levelId == endgameLevels[i][j];
            }
        }
        return found;
    }

    public static int levelPosition() {
        int index = -1;
        // This finds the position of GameScreen3.levelId in the combined order of basic, then advanced,
        // then expert levels. The result is comparable with the unlock byte at slot offset 2. It
        // returns -1 when the id is in none of the three lists.
        for (int i = 0; i < basicLevels.length; i++) {
            if (GameScreen3.levelId == basicLevels[i]) {
                index = i;
            }
        }
        if (index >= 0) {
            return index;
        }
        for (int i = 0; i < advancedLevels.length; i++) {
            if (GameScreen3.levelId == advancedLevels[i]) {
                // With nine basic levels, the third advanced level returns position 11.
                index = i + basicLevels.length;
            }
        }
        if (index > 0) {
            return index;
        }
        for (int i = 0; i < expertLevels.length; i++) {
            if (GameScreen3.levelId == expertLevels[i]) {
                index = i + basicLevels.length + advancedLevels.length;
            }
        }
        return index;
    }

    private static void resetMenuBackground() {
        GameScreen.imageCache[5] = null;
        // Image 5 is dropped and reloaded from file, and loadingColor changes.
        GameScreen.imageCache[5] = new Sprite2(Platform.loadImage("/5.png"));
        loadingColor = 7143465;
    }

    protected final void paintItem(Menu menu, MenuItem item, int y) {
        Painter painter = Platform.getRenderer();
        // Focus counts only when the menu has flag 0x20 and this item is the selected one.
        boolean focused = (menu.flags & 0x20) != 0 && menu.selected == item;
        if ((menu.flags & 0x800) != 0) {
            // the focused entry blinks
            if (focused && (frameCount & 4) == 0) {
                return;
            }
            item.paint(painter, y);
            return;
        }
        item.paint(painter, y);
    }

    /**
     * Draws scroll hints in the bottom bar. Image 27 holds two stacked frames, up as frame 0 at
     * the top of the bar and down as frame 1 at the bottom of the screen, and image 28 supplies
     * the left and right marks. For up, left and right, a missing image is loaded instead of
     * drawn, so the mark appears from the next frame on.
     */
    public final void drawArrows(boolean down, boolean up, boolean left, boolean right) {
        if (!down && !up && !left && !right) {
            return;
        }
        int arrowWidth = GameScreen.getImageWidth(27);
        int barHeight = bottomBarHeight;
        int barTop = GameScreen.screenHeight - barHeight;
        if (up) {
            if (GameScreen.imageCache[27] != null) {
                ImageDrawer.drawFrame(GameScreen.imageCache[27], (GameScreen.screenWidth >> 1) - (arrowWidth >> 1), barTop + 1, 1, 2, 0, 0);
            } else {
                GameScreen.imageCache[27] = new Sprite2(Platform.loadImage("/27.png"));
            }
        }
        if (down) {
            int arrowHeight = GameScreen.getImageHeight(27);
            ImageDrawer.drawFrame(GameScreen.imageCache[27], (GameScreen.screenWidth >> 1) - (arrowWidth >> 1), GameScreen.screenHeight - (arrowHeight >> 1) - 1, 1, 2, 0, 1);
        }
        if (left) {
            int halfWidth = GameScreen.getImageWidth(28) >> 1;
            // The shift applies after the subtraction, so a 30-pixel bar and a 10-pixel image give
            // an offset of 10.
            int offsetY = barHeight - GameScreen.getImageHeight(28) >> 1;
            if (GameScreen.imageCache[28] != null) {
                // The left mark sits three half-widths left of centre, and the right mark two
                // half-widths right of it.
                ImageDrawer.drawFrame(GameScreen.imageCache[28], (GameScreen.screenWidth >> 1) - halfWidth * 3, barTop + offsetY, 2, 1, 0, 0);
            } else {
                GameScreen.imageCache[28] = new Sprite2(Platform.loadImage("/28.png"));
            }
        }
        if (right) {
            int halfWidth = GameScreen.getImageWidth(28) >> 1;
            int offsetY = barHeight - GameScreen.getImageHeight(28) >> 1;
            if (GameScreen.imageCache[28] != null) {
                ImageDrawer.drawFrame(GameScreen.imageCache[28], (GameScreen.screenWidth >> 1) + halfWidth * 2, barTop + offsetY, 2, 1, 0, 0);
                return;
            }
            GameScreen.imageCache[28] = new Sprite2(Platform.loadImage("/28.png"));
        }
    }

    protected final Menu createMainWidget() {
        Menu mainMenu = GameScreen.createListMenu();
        // Flags 0x201 are added to the main list's defaults.
        mainMenu.flags |= 0x201;
        mainMenu.titleIndex = 56;
        mainMenu.titleStrings = GameScreen.strings;
        startItem = GameScreen.createOptionMenu(37, GameScreen.strings);
        highScoreItem = GameScreen.createOptionMenu(29, GameScreen.strings);
        settingsItem = GameScreen.createOptionMenu(18, GameScreen.strings);
        profilesItem = GameScreen.createOptionMenu(40, GameScreen.strings);
        helpItem = GameScreen.createOptionMenu(2, GameScreen.strings);
        aboutItem = GameScreen.createOptionMenu(3, GameScreen.strings);
        exitItem = GameScreen.createOptionMenu(1, GameScreen.strings);
        // The exit item also serves as the back action of the main menu.
        mainMenu.backItem = exitItem;
        GameScreen.createOptionMenu(28, GameScreen.strings);
        // submitScoreItem exists only when a community URL is configured.
        if (GameScreen.communityUrl != null) {
            submitScoreItem = GameScreen.createOptionMenu(45, GameScreen.strings);
        }
        // populateMenu decides which of these items appear.
        populateMenu(mainMenu);
        int[] soundValues = new int[2];
        soundValues[0] = 8;
        soundValues[1] = 7;
        // soundOption has two states, and bindMenu writes its value straight to option 2.
        soundOption = new MenuItem(0, soundValues);
        soundOption.labelIndex = 22;
        soundOption.normalColor = 3;
        soundOption.focusColor = 2;
        // The language row exists only when there is more than one language. Otherwise
        // languageOption stays null, which the settings code checks for.
        if (GameScreen.languageCount > 1) {
            int[] langList = new int[GameScreen.languageCount];
            for (int i = 0; i < GameScreen.languageCount; i++) {
                langList[i] = 0;
            }
            languageOption = new MenuItem(0, langList);
            languageOption.labelIndex = 19;
            languageOption.normalColor = 3;
            languageOption.focusColor = 2;
        }
        resumeGameItem = GameScreen.createOptionMenu(14, GameScreen.strings);
        pauseBackItem = GameScreen.createTextMenu(GameScreen.strings[5]);
        restartConfirmItem = new MenuItem(0, 9);
        restartItem = GameScreen.createTextMenu("\u91cd\u65b0\u5f00\u59cb");
        quitToMainItem = GameScreen.createTextMenu("\u8fd4\u56de\u4e3b\u83dc\u5355");
        quitToMainConfirmItem = new MenuItem(0, 9);
        exitConfirmItem = new MenuItem(0, 9);
        tipLinkItem = new MenuItem(0, GameScreen.strings[94]);
        quitItem = new MenuItem(0, GameScreen.strings[1]);
        returnItem = new MenuItem(0, GameScreen.strings[20]);
        settingsReturnItem = new MenuItem(0, GameScreen.strings[32]);
        soundToggleItem = new MenuItem(0, "\u8bbe\u7f6e");
        backToMainItem = GameScreen.createWidgetMenu(5, mainMenu);
        mainBackItem = GameScreen.createOptionMenu(5, GameScreen.strings);
        modeBackItem = GameScreen.createOptionMenu(5, GameScreen.strings);
        // The pause menu holds resume, restart, settings, help and quit-to-main, with
        // pauseBackItem as back; bindMenu sends both resume and back to returnToGame.
        pauseMenu = GameScreen.createListMenu();
        pauseMenu.flags |= 0x201;
        pauseMenu.titleIndex = 36;
        pauseMenu.titleStrings = GameScreen.strings;
        pauseMenu.add(resumeGameItem);
        pauseMenu.add(restartItem);
        pauseMenu.add(settingsItem);
        pauseMenu.add(helpItem);
        pauseMenu.add(quitToMainItem);
        pauseMenu.backItem = pauseBackItem;
        resumeItem = new MenuItem(0, GameScreen.strings[20]);
        pauseMenu.selectItem = resumeItem;
        pauseMenu.layout();
        // Created after pauseMenu is assigned, so it receives the pause menu rather than null.
        backToPauseItem = GameScreen.createWidgetMenu(5, pauseMenu);
        levelSelectItem = GameScreen.createOptionMenu(27, GameScreen.strings);
        tutorialItem = GameScreen.createTextMenu("\u6e38\u620f\u6559\u7a0b");
        normalPlayItem = GameScreen.createOptionMenu(67, GameScreen.strings);
        endgamePlayItem = GameScreen.createOptionMenu(68, GameScreen.strings);
        normalVersusItem = GameScreen.createOptionMenu(69, GameScreen.strings);
        normalTutorialItem = GameScreen.createOptionMenu(72, GameScreen.strings);
        itemVersusItem = GameScreen.createOptionMenu(70, GameScreen.strings);
        itemPlayItem = GameScreen.createOptionMenu(71, GameScreen.strings);
        itemTutorialItem = GameScreen.createOptionMenu(73, GameScreen.strings);
        lockedAdvancedItem = GameScreen.createOptionMenu(75, GameScreen.strings);
        lockedExpertItem = GameScreen.createOptionMenu(76, GameScreen.strings);
        profilesMenu = GameScreen.createListMenu();
        profilesMenu.titleIndex = 40;
        profilesMenu.titleStrings = GameScreen.strings;
        // Flag 0x20000 on the profiles menu makes setWidget skip the slide animations and
        // drawHeader skip the header.
        profilesMenu.flags |= 0x28001;
        profilesMenu.backItem = backToMainItem;
        profileResetItem = GameScreen.createOptionMenu(9, labels[0]);
        GameScreen.createOptionMenu(44, GameScreen.strings);
        profileSelectItem = GameScreen.createOptionMenu(12, GameScreen.strings);
        GameScreen.createOptionMenu(9, GameScreen.strings);
        profileRenameItem = GameScreen.createOptionMenu(13, GameScreen.strings);
        // Screens taller than 150 pixels get a list avatar menu; smaller screens get a panel.
        if (GameScreen.screenHeight > 150) {
            avatarMenu = GameScreen.createListMenu();
            avatarMenu.flags |= 0x8041;
        } else {
            avatarMenu = GameScreen.createPanelMenu();
        }
        avatarMenu.titleIndex = 41;
        avatarMenu.titleStrings = GameScreen.strings;
        avatarMenu.layout();
        profileDetailMenu = GameScreen.createListMenu();
        profileDetailMenu.flags |= 1;
        profileDetailMenu.backItem = profilesItem;
        profileDetailMenu.layout();
        // The result and detail panels share resultNextItem as their select item and this screen
        // as their listener, so both go through bindMenu's two-step result handling.
        resultMenu = GameScreen.createPanelMenu();
        resultMenu.titleIndex = 31;
        resultMenu.titleStrings = GameScreen.strings;
        GameScreen.setWidgetText(resultMenu, " ");
        blankTextMenu = GameScreen.createPanelMenu();
        GameScreen.setWidgetText(blankTextMenu, " ");
        resultMenu.flags |= 0x2000;
        resultBackItem = new MenuItem(0, 5);
        resultMenu.backItem = resultBackItem;
        resultNextItem = new MenuItem(0, 20);
        resultMenu.selectItem = resultNextItem;
        resultMenu.listener = this;
        resultDetailMenu = GameScreen.createPanelMenu();
        GameScreen.setWidgetText(resultDetailMenu, " ");
        resultDetailMenu.selectItem = resultNextItem;
        resultDetailMenu.listener = this;
        highScoreMenu = GameScreen.createListMenu();
        highScoreMenu.flags |= 1;
        highScoreMenu.backItem = backToMainItem;
        highScoreMenu.titleIndex = 29;
        highScoreMenu.titleStrings = GameScreen.strings;
        highScoreMenu.selectItem = null;
        highScoreMenu.listener = this;
        highScoreMenu.layout();
        // The four start items share a caption but are distinct objects, and bindMenu tells them
        // apart by identity.
        startGameItem = GameScreen.createOptionMenu(28, GameScreen.strings);
        startLevelItem = GameScreen.createOptionMenu(28, GameScreen.strings);
        startTutorialItem = GameScreen.createOptionMenu(28, GameScreen.strings);
        startEndgameItem = GameScreen.createOptionMenu(28, GameScreen.strings);
        // Two settings menus are built; the in-game one has no language row.
        settingsMenu = createSettingsMenu(false);
        settingsMenu.titleIndex = 18;
        settingsMenu.titleStrings = GameScreen.strings;
        gameSettingsMenu = createSettingsMenu(true);
        gameSettingsMenu.titleIndex = 18;
        gameSettingsMenu.titleStrings = GameScreen.strings;
        // continueItem carries no text. It serves as the select action of the mode lists and of
        // playTypeMenu.
        continueItem = GameScreen.createTextMenu("");
        modeListMenu = GameScreen.createListMenu();
        modeListMenu.flags |= 1;
        modeListMenu.titleIndex = 37;
        modeListMenu.titleStrings = GameScreen.strings;
        modeListMenu.backItem = backToMainItem;
        modeListMenu.selectItem = continueItem;
        modeListMenu.listener = this;
        modeMenu = GameScreen.createListMenu();
        modeMenu.flags |= 1;
        modeMenu.titleIndex = 37;
        modeMenu.titleStrings = GameScreen.strings;
        modeMenu.backItem = backToMainItem;
        modeMenu.selectItem = continueItem;
        modeMenu.listener = this;
        playTypeMenu = GameScreen.createListMenu();
        playTypeMenu.flags |= 1;
        playTypeMenu.backItem = GameScreen.createWidgetMenu(5, soloMenu);
        playTypeMenu.selectItem = continueItem;
        playTypeMenu.listener = this;
        levelGroupMenu = GameScreen.createListMenu();
        levelGroupMenu.flags |= 1;
        levelGroupMenu.titleIndex = 86;
        levelGroupMenu.titleStrings = GameScreen.strings;
        levelGroupMenu.backItem = GameScreen.createWidgetMenu(5, soloMenu);
        levelGroupMenu.listener = this;
        levelMenu = GameScreen.createListMenu();
        levelMenu.flags |= 1;
        levelMenu.backItem = GameScreen.createWidgetMenu(5, soloMenu);
        levelMenu.selectItem = startLevelItem;
        levelMenu.listener = this;
        tutorialLevelMenu = GameScreen.createListMenu();
        tutorialLevelMenu.flags |= 1;
        tutorialLevelMenu.backItem = GameScreen.createWidgetMenu(5, soloMenu);
        tutorialLevelMenu.selectItem = startTutorialItem;
        tutorialLevelMenu.listener = this;
        endgameMenu = GameScreen.createListMenu();
        endgameMenu.titleIndex = 56;
        endgameMenu.titleStrings = labels[0];
        endgameMenu.flags |= 1;
        endgameMenu.backItem = GameScreen.createWidgetMenu(5, freePlayModeMenu);
        endgameMenu.selectItem = startEndgameItem;
        endgameMenu.listener = this;
        keyPadMenu = GameScreen.createListMenu();
        // The key pad menu is invisible. menuKeyPressed feeds it keys, and its select action is
        // profileSelectItem.
        keyPadMenu.visible = false;
        keyPadMenu.flags |= 0x8010;
        keyPadMenu.backItem = null;
        keyPadMenu.selectItem = profileSelectItem;
        keyPadMenu.listener = this;
        // Only the select item of dummyMenu is set.
        dummyMenu.selectItem = backToMainItem;
        controlsItem = GameScreen.createOptionMenu(65, GameScreen.strings);
        basicRulesItem = GameScreen.createOptionMenu(77, GameScreen.strings);
        itemRulesItem = GameScreen.createOptionMenu(78, GameScreen.strings);
        helpMenu = GameScreen.createListMenu();
        helpMenu.titleIndex = 2;
        helpMenu.titleStrings = GameScreen.strings;
        helpMenu.flags |= 1;
        helpMenu.listener = this;
        rulesMenu = GameScreen.createListMenu();
        rulesMenu.flags |= 1;
        rulesMenu.backItem = GameScreen.createWidgetMenu(5, helpMenu);
        rulesMenu.listener = this;
        mainMenu.layout();
        return mainMenu;
    }

    private void populateMenu(Menu menu) {
        if (menu == null) {
            return;
        }
        // The main list is rebuilt from scratch on each call, which readExtraStrings relies on
        // after a language change.
        menu.items.removeAllElements();
        menu.add(startItem);
        if (PurchaseScreen.usePlatformTip) {
            tipItem = GameScreen.createTextMenu(PurchaseScreen.shortCode);
            menu.add(tipItem);
        }
        String langCode = GameScreen.languageCodes[GameScreen.languageIndex].toLowerCase();
        // The URL property is read only for language en, because && skips the assignment
        // otherwise. The value read is stored in GameScreen.portalUrl, and the entry is added only
        // when that value is non-null.
        if (langCode.equals("en") && (GameScreen.portalUrl = Platform.getAppProperty2("MoreGamesURL")) != null) {
            moreGamesItem = GameScreen.createTextMenu("Get more Games");
            menu.add(moreGamesItem);
        }
        menu.add(settingsItem);
        avatarMenuItem = GameScreen.createTextMenu(GameScreen.strings[91]);
        menu.add(helpItem);
        // infoMenu is recreated on every call.
        infoItem = GameScreen.createTextMenu(GameScreen.strings[3]);
        infoMenu = GameScreen.createListMenu();
        infoMenu.titleIndex = 3;
        infoMenu.flags |= 1;
        infoMenu.listener = this;
        menu.add(infoItem);
        menu.add(exitItem);
        menu.layout();
    }

    private void refreshProfiles() {
        // Three blank rows are created on first use; later calls only relabel them.
        if (profilesMenu.items.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                MenuItem slotItem = GameScreen.createTextMenu("");
                profilesMenu.add(slotItem);
            }
        }
        for (int i = 0; i < 3; i++) {
            MenuItem slotItem = (MenuItem) profilesMenu.items.elementAt(i);
            String name = slotNames[i];
            if (name == null || name.length() == 0) {
                // Null or empty names are shown as strings[39].
                name = GameScreen.strings[39];
            }
            slotItem.data = name;
        }
        profilesMenu.layout();
    }

    private Menu createSettingsMenu(boolean inGame) {
        Menu menu = GameScreen.createListMenu();
        menu.flags |= 0x8001;
        menu.add(soundOption);
        // The language row goes only into the menu used outside play, and only when there is more
        // than one language; it also adds flag 0x40.
        if (!inGame && GameScreen.languageCount > 1) {
            menu.add(languageOption);
            menu.flags |= 0x40;
        }
        // A single settingsDoneItem is shared by both settings menus.
        if (settingsDoneItem == null) {
            settingsDoneItem = new MenuItem(0, 5);
        }
        menu.backItem = settingsDoneItem;
        menu.listener = this;
        menu.layout();
        return menu;
    }

    /**
     * Reads version 0 of the saved state in exactly the order onWriteState writes it. Other
     * versions and a null stream leave the state untouched.
     */
    protected final void onReadState(int version, DataStream s) {
        if (s == null) {
            return;
        }
        switch (version) {
            case 0:
                {
                    s.readBytes(GameScreen.recordHeader, 0, GameScreen.recordHeader.length);
                    GameScreen.languageIndex = s.readByte();
                    GameScreen.startTime = s.readLong();
                    GameScreen.startTimeSec = s.readInt();
                    GameScreen.randomSeed = s.readInt();
                    short size = s.readShort();
                    // An existing saveData array is reused, so the stored size must not exceed its
                    // length; only a missing array is sized from the stream.
                    if (saveData == null) {
                        saveData = new byte[size];
                    }
                    for (int i = 0; i < size; i++) {
                        saveData[i] = s.readByte();
                    }
                    // The slot index is read unsigned, 0 to 255, and the static getters treat
                    // values outside 0 to 2 as no slot.
                    currentSlot = s.readUnsignedByte();
                    for (int i = 0; i < 3; i++) {
                        slotNames[i] = s.readUTF();
                    }
                    // The ranking always has nine entries, matching what onWriteState writes from
                    // the nine-entry arrays.
                    rankNames = null;
                    rankNames = new String[9];
                    for (int i = 0; i < rankNames.length; i++) {
                        rankNames[i] = s.readUTF();
                    }
                    rankScores = null;
                    rankScores = new int[9];
                    for (int i = 0; i < rankScores.length; i++) {
                        rankScores[i] = s.readInt();
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Writes version 0. saveData, rankNames and rankScores must all be non-null here.
     */
    protected final void onWriteState(int version, DataStream s) {
        switch (version) {
            case 0:
                s.writeBytes(GameScreen.recordHeader, 0, GameScreen.recordHeader.length);
                s.writeByte(GameScreen.languageIndex);
                s.writeLong(GameScreen.startTime);
                s.writeInt(GameScreen.startTimeSec);
                s.writeInt(GameScreen.randomSeed);
                // The length is written as a short, followed by the bytes, which is the layout
                // onReadState expects.
                s.writeShort(saveData.length);
                s.writeBytes(saveData, 0, saveData.length);
                s.writeByte(currentSlot);
                for (int i = 0; i < 3; i++) {
                    String name = slotNames[i];
                    if (name == null) {
                        // A missing slot name is written as strings[41] followed by the slot
                        // number.
                        name = GameScreen.strings[41] + i;
                    }
                    s.writeUTF(name);
                }
                for (int i = 0; i < rankNames.length; i++) {
                    String name = rankNames[i];
                    if (name == null) {
                        name = labels[0][i + 78];
                    }
                    s.writeUTF(name);
                }
                for (int i = 0; i < rankScores.length; i++) {
                    s.writeInt(rankScores[i]);
                }
                break;
            default:
                break;
        }
    }

    protected final void readExtraStrings(DataReader s) {
        // Twelve label sections are merged from the stream. Selected labels[0] entries are then
        // copied into fixed GameScreen.strings slots, for instance entries 52 and 53 into slots 77
        // and 78 for the two rules items. Finally populateMenu rebuilds the main list.
        labels = null;
        labels = new String[12][];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = GameScreen.mergeStrings(labels[i], s);
        }
        // The more-games menu reference is cleared; bindMenu creates a new one when that entry is
        // chosen.
        moreGamesMenu = null;
        GameScreen.strings[61] = labels[0][17];
        GameScreen.strings[62] = labels[0][18];
        GameScreen.strings[63] = labels[0][48];
        GameScreen.strings[64] = labels[0][69];
        GameScreen.strings[67] = labels[0][0];
        GameScreen.strings[68] = labels[0][56];
        GameScreen.strings[69] = labels[0][60];
        GameScreen.strings[70] = labels[0][59];
        GameScreen.strings[71] = labels[0][4];
        GameScreen.strings[72] = labels[0][76];
        GameScreen.strings[73] = labels[0][77];
        GameScreen.strings[74] = labels[0][37];
        GameScreen.strings[75] = labels[0][38];
        GameScreen.strings[76] = labels[0][39];
        GameScreen.strings[27] = labels[0][36];
        GameScreen.strings[77] = labels[0][52];
        GameScreen.strings[78] = labels[0][53];
        GameScreen.strings[41].toUpperCase();
        if (keyPadMenu != null) {
            keyPadMenu.items.removeAllElements();
        }
        if (primaryWidget != null) {
            populateMenu(primaryWidget);
        }
    }

    /**
     * Parses the level resource in a fixed order: a leading short that is skipped, three endgame
     * rows, four level lists, two default theme bytes, three rows of shorts, the default scores,
     * skipped entries, avatars and themes. Each list is a short count followed by its entries, and
     * level ids are read as signed bytes, which limits them to -128 to 127.
     */
    protected final void onLoad(DataReader stream) {
        stream.readShort();
        endgameLevels = new int[3][];
        short count0 = stream.readShort();
        endgameLevels[0] = new int[count0];
        for (int i = 0; i < endgameLevels[0].length; i++) {
            endgameLevels[0][i] = stream.readByte();
        }
        short count1 = stream.readShort();
        endgameLevels[1] = new int[count1];
        for (int i = 0; i < endgameLevels[1].length; i++) {
            endgameLevels[1][i] = stream.readByte();
        }
        short count2 = stream.readShort();
        endgameLevels[2] = new int[count2];
        for (int i = 0; i < endgameLevels[2].length; i++) {
            endgameLevels[2][i] = stream.readByte();
        }
        basicLevels = new int[stream.readShort()];
        for (int i = 0; i < basicLevels.length; i++) {
            basicLevels[i] = stream.readByte();
        }
        advancedLevels = new int[stream.readShort()];
        for (int i = 0; i < advancedLevels.length; i++) {
            advancedLevels[i] = stream.readByte();
        }
        expertLevels = new int[stream.readShort()];
        for (int i = 0; i < expertLevels.length; i++) {
            expertLevels[i] = stream.readByte();
        }
        tutorialLevels = new int[stream.readShort()];
        for (int i = 0; i < tutorialLevels.length; i++) {
            tutorialLevels[i] = stream.readByte();
        }
        defaultThemeFirst = stream.readByte();
        defaultThemeSecond = stream.readByte();
        levelData = new int[3][];
        short dataCount0 = stream.readShort();
        levelData[0] = new int[dataCount0];
        for (int i = 0; i < dataCount0; i++) {
            levelData[0][i] = stream.readShort();
        }
        short dataCount1 = stream.readShort();
        levelData[1] = new int[dataCount1];
        for (int i = 0; i < dataCount1; i++) {
            levelData[1][i] = stream.readShort();
        }
        short dataCount2 = stream.readShort();
        levelData[2] = new int[dataCount2];
        for (int i = 0; i < dataCount2; i++) {
            levelData[2][i] = stream.readShort();
        }
        short scoreCount;
        defaultScores = new int[scoreCount = stream.readShort()];
        for (int i = 0; i < scoreCount; i++) {
            defaultScores[i] = stream.readInt();
        }
        // entries that are read and skipped
        short skipCount = stream.readShort();
        for (int i = 0; i < skipCount; i++) {
            // Each skipped entry starts with a type byte; types 0 and 1 carry one more byte, and
            // other types carry none.
            switch (stream.readByte()) {
                case 0:
                    {
                        stream.readByte();
                        break;
                    }
                case 1:
                    {
                        stream.readByte();
                        break;
                    }
                default:
                    break;
            }
        }
        avatars = null;
        short avatarCount;
        avatarIds = new int[avatarCount = stream.readShort()];
        avatars = new Sprite[avatarCount];
        for (int i = 0; i < avatarIds.length; i++) {
            // Each avatar entry is an id byte followed by a short that is read and discarded; the
            // theme entries below have the same shape.
            avatarIds[i] = stream.readByte();
            stream.readShort();
        }
        short themeCount;
        themeValues = new int[themeCount = stream.readShort()];
        for (int i = 0; i < themeCount; i++) {
            themeValues[i] = stream.readByte();
            stream.readShort();
        }
        // Image 5 is reloaded here, before the bar height is read.
        resetMenuBackground();
        // bottomBarHeight depends on image 18, which the constructor loads before setup runs.
        bottomBarHeight = GameScreen.getImageHeight(18);
    }

    /**
     * Draws the backdrop and frame behind menus that have any of flags 0x38. The backdrop is the
     * live board when one exists; otherwise it is image 5 centred above the bottom bar, or a solid
     * fill, plus the bar image. Result panels get no frame. Framed menus (flags 0x18) draw the
     * header only when headerVisible is set; other menus draw image 2 at the top when flag 1 is
     * set, and always draw the header.
     */
    protected final void paintOverlay(Menu menu) {
        if ((menu.flags & 0x38) != 0) {
            if (GameScreen.board != null) {
                GameScreen.board.draw();
            } else {
                Painter g = Platform.getRenderer();
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (GameScreen.imageCache[5] != null) {
                    g.drawImage(GameScreen.imageCache[5], GameScreen.screenWidth >> 1, GameScreen.screenHeight - bottomBarHeight >> 1, 3);
                } else {
                    g.setColor(4877204);
                    g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }
                g.drawImage(GameScreen.imageCache[18], GameScreen.screenWidth >> 1, GameScreen.screenHeight, 33);
            }
            if (menu != resultMenu && menu != resultDetailMenu) {
                // The frame extends three pixels beyond the menu at the top and in width, and is
                // centred horizontally.
                int y = menu.y - 3;
                int height = menu.height + 3;
                int width = menu.width + 3;
                int x = (GameScreen.screenWidth - width) / 2;
                int menuFlags = menu.flags;
                if ((menuFlags & 0x18) != 0) {
                    Sprite2 frame;
                    if ((frame = GameScreen.imageCache[4]) != null) {
                        GameScreen3.drawNinePatch(frame, x, y, width, height, false);
                    }
                    if (headerVisible) {
                        drawHeader(Platform.getRenderer());
                    }
                    return;
                }
                Sprite2 frame;
                if ((frame = GameScreen.imageCache[4]) != null) {
                    GameScreen3.drawNinePatch(frame, x, y, width, height, false);
                }
                Painter g = Platform.getRenderer();
                int screenW = GameScreen.screenWidth;
                g.setClip(0, 0, screenW, GameScreen.screenHeight);
                if ((menuFlags & 1) != 0) {
                    g.drawImage(GameScreen.imageCache[2], screenW / 2, 2, 17);
                }
                drawHeader(g);
            }
        }
    }

    protected final void paintWidget(Menu menu) {
        // The frame clock advances even when no menu is given.
        frameCount++;
        if (menu == null) {
            return;
        }
        Painter g = Platform.getRenderer();
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // menu slide and title animations
        if (sliding && !titleFalling) {
            // A sideways phase lasts animLength frames. Each frame moves the menu offset by one
            // and the title by titleStepX, with the title clamped at x 10. When a slide-out ends
            // without a rising title, the pending menu is applied; when a rise is pending, the
            // clock restarts for it.
            if (frameCount - animStart > animLength) {
                sliding = false;
                titleX = titleTargetX;
                if (slidingOut && !titleRising) {
                    menu.sliding = false;
                    menu.offset = 0;
                    applyPendingMenu();
                    return;
                }
                if (titleRising) {
                    animStart = frameCount;
                }
                return;
            }
            if (slidingOut) {
                menu.offset--;
            } else {
                menu.offset++;
            }
            titleX += titleStepX;
            if (titleX < 10) {
                titleX = 10;
            }
        } else if (titleRising) {
            // The rising phase runs for four frames, then snaps to its target and applies the
            // pending menu if the old menu was leaving.
            if (frameCount - animStart > 4) {
                titleRising = false;
                titleY = titleTargetY;
                menu.sliding = false;
                menu.offset = 0;
                if (slidingOut) {
                    applyPendingMenu();
                }
                return;
            }
            titleY += titleStepY;
            titleOffset += titleStepY;
            if (titleY < titleTargetY) {
                titleY = titleTargetY;
            }
        } else if (titleFalling) {
            // While the title falls, the sideways phase waits. The fall has no frame limit and
            // ends once titleY reaches the target, which restarts the clock so the slide gets its
            // full length.
            titleY += titleStepY;
            titleOffset += titleStepY;
            if (titleY >= titleTargetY) {
                titleY = titleTargetY;
                titleOffset = 0;
                titleFalling = false;
                animStart = frameCount;
            }
        }
        // The profiles screen is drawn by hand: currentMenu's overlay, the soft key labels, and
        // three slot rows 60 pixels apart starting at y 100. An extra 15 pixels is added under the
        // focused row when its action buttons are open.
        if (menu == profilesMenu) {
            if (currentMenu != null) {
                int rowY = 100;
                if (currentMenu.height < 0) {
                    GameScreen.layoutMenu(currentMenu);
                }
                paintOverlay(currentMenu);
                ImageDrawer.drawSoftKeys(GameScreen.strings[12], GameScreen.strings[5]);
                Painter painter = Platform.getRenderer();
                painter.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                for (int slot = 0; slot < 3; slot++) {
                    boolean focused = menu.selectedIndex == slot;
                    String name = slotNames[slot];
                    // The bar spans the screen width minus 40, less 37 for the avatar box; on a
                    // 240-pixel screen that is 163 pixels.
                    int barWidth = GameScreen.screenWidth - 40;
                    int red = focused ? 130 : 110;
                    int green = focused ? 160 : 110;
                    int blue = focused ? 130 : 110;
                    int step = focused ? 4 : 3;
                    byte avatar;
                    if ((avatar = saveData[slot * 10]) < 0) {
                        avatar = 0;
                    }
                    painter.setColor(16777215);
                    painter.drawRect(19, rowY - 1, 33, 33);
                    if (avatars[avatar] != null) {
                        avatars[avatar].drawAt(36, rowY + 16);
                    }
                    barWidth -= 37;
                    for (int line = 0; line < 32; line++) {
                        int lineRed = red - line * step;
                        int lineGreen = green - line * step;
                        int lineBlue = blue - line * step;
                        painter.setColor(rgb(lineRed > 0 ? lineRed : 0, lineGreen > 0 ? lineGreen : 0, lineBlue > 0 ? lineBlue : 0));
                        painter.fillRect(57, rowY + line, barWidth, 1);
                    }
                    BitmapFont.drawString(1, name, 62, rowY + 4, 20);
                    BitmapFont.drawString(1, GameScreen.strings[31] + ": " + getSlotScore(slot), 62,
                            rowY + 4 + BitmapFont.getLineHeight(1), 20);
                    if (profileActionsOpen && menu.selectedIndex == slot) {
                        drawButton(painter, 10, rowY + 32 + 5, GameScreen.strings[12], profileAction == 0);
                        drawButton(painter, 85, rowY + 32 + 5, GameScreen.strings[13], profileAction == 1);
                        drawButton(painter, 160, rowY + 32 + 5, labels[0][9], profileAction == 2);
                        rowY += 15;
                    }
                    rowY += 60;
                }
                // Any translation left on the painter is undone.
                painter.translate(-painter.graphics.getTranslateX(), -painter.graphics.getTranslateY());
            }
            return;
        }
        super.paintWidget(menu);
        if (menu == avatarMenu) {
            // The selected profile's avatar is drawn near the right edge, and its animation is
            // advanced each frame.
            byte avatar = saveData[selectedProfile * 10];
            if (avatars[avatar] != null) {
                avatars[avatar].drawAt(GameScreen.screenWidth - 32, 126);
                avatars[avatar].advance();
            }
        }
        if (menu == resultMenu || menu == resultDetailMenu) {
            drawResults();
        }
        if (menu == highScoreMenu) {
            drawHighScores();
            return;
        }
        if (menu == keyPadMenu) {
            KeyPad.update();
            KeyPad.draw();
            return;
        }
    }

    private void drawHighScores() {
        Painter g = Platform.getRenderer();
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // Score rows start three pixels below the menu top, one per visible ranking line, aligned
        // at seven eighths of the screen width.
        int y = currentMenu.y - 3 + 3;
        int x = GameScreen.screenWidth * 7 / 8;
        int lineHeight = BitmapFont.getLineHeight(0) + 3;
        y += 3;
        int i;
        int end = (i = highScoreMenu.topIndex) + highScoreMenu.visibleCount;
        for (; i < end; i++) {
            BitmapFont.drawInt(0, rankScores[i], x, y, 9);
            y += lineHeight;
        }
        // A pending score, and then the submit prompt, follow the last visible rank.
        if (pendingScore > 0) {
            BitmapFont.drawInt(0, pendingScore, x, y, 17);
            y += lineHeight + 2;
        }
        if (highScoreMenu.selectItem != null) {
            y += 2;
            BitmapFont.drawString(0, GameScreen.strings[54], x, y, 17);
        }
    }

    /**
     * Draws the result heading. When the game can continue, it also draws one row per score
     * category with its icon, label and value, then the total from image 14 with the last label as
     * its caption.
     */
    private static void drawResults() {
        Painter g = Platform.getRenderer();
        int rowY = 100;
        int total = 0;
        // Labels are centred on (labelX + 40) >> 1, since + binds before >>. With a 240-pixel
        // screen and a six-digit width of 48, labelX is 172 and the labels centre at 106.
        int labelX = GameScreen.screenWidth - BitmapFont.stringWidth(3, "000000") - 20;
        int fontHeight = BitmapFont.getLineHeight(2);
        if (LevelScreen.canContinue) {
            if (LevelScreen.playerName != null) {
                System.out.println("0");
                BitmapFont.drawString(2, "\u73a9\u5bb6", GameScreen.screenWidth >> 1, 40, 33);
                BitmapFont.drawString(2, labels[1][LevelScreen.resultIndex], GameScreen.screenWidth >> 1, 40, 17);
            } else {
                System.out.println("1");
                BitmapFont.drawString(2, labels[1][LevelScreen.resultIndex], GameScreen.screenWidth >> 1, 40 - (fontHeight >> 1), 17);
            }
            for (int i = 0; i < LevelScreen.scores.length; i++) {
                // resultIcons has five entries, so there can be at most five score categories.
                g.drawImage(GameScreen.imageCache[resultIcons[i]], 30, rowY, 17);
                BitmapFont.drawString(0, "" + LevelScreen.scores[i], GameScreen.screenWidth - 20, rowY + 13, 40);
                BitmapFont.drawString(0, LevelScreen.labels[i], labelX + 40 >> 1, rowY + 13, 33);
                rowY += 24;
                total += LevelScreen.scores[i];
            }
            rowY += 12;
            ImageDrawer.drawNumber(GameScreen.imageCache[14], total, 4, GameScreen.screenWidth - 20, rowY, 1, true);
            BitmapFont.drawString(2, LevelScreen.labels[LevelScreen.labels.length - 1], 20, rowY + 5, 20);
            return;
        }
        if (LevelScreen.playerName != null) {
            BitmapFont.drawString(2, LevelScreen.playerName, GameScreen.screenWidth >> 1, 40, 33);
            BitmapFont.drawString(2, labels[1][LevelScreen.resultIndex], GameScreen.screenWidth >> 1, 40, 17);
            return;
        }
        BitmapFont.drawString(2, labels[1][LevelScreen.resultIndex], GameScreen.screenWidth >> 1, 40 - (fontHeight >> 1), 17);
    }

    protected final void paintBusy() {
        Painter g = Platform.getRenderer();
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The busy screen is a black fill, the menu background above the bar, the bar image, and
        // strings[16] at the bottom centre.
        String text = GameScreen.strings[16];
        int x = GameScreen.screenWidth >> 1;
        int y = GameScreen.screenHeight;
        if (GameScreen.imageCache[5] != null) {
            g.drawImage(GameScreen.imageCache[5], GameScreen.screenWidth >> 1, GameScreen.screenHeight - bottomBarHeight >> 1, 3);
        }
        g.drawImage(GameScreen.imageCache[18], GameScreen.screenWidth >> 1, GameScreen.screenHeight, 33);
        BitmapFont.drawString(1, text, x, y, 33);
    }

    /**
     * Handles keys on the profiles and key pad menus itself and passes the rest to the base class;
     * it does nothing while an animation runs. On profiles, keys 16, 14 and 6 open the action
     * buttons or run the chosen action for the focused slot, and 15 closes them. While the buttons
     * are open, keys 18, 9, 17 and 3 are swallowed so the focus stays put, 20 and 7 step to the
     * next button, and 19 and 5 step to the previous one.
     */
    protected final void menuKeyPressed(Menu menu, int key) {
        if (!sliding && !titleFalling && !titleRising) {
            if (menu == profilesMenu) {
                if (key == 16 || key == 14 || key == 6) {
                    if (profileActionsOpen) {
                        // The focused slot becomes selectedProfile before the action runs.
                        selectedProfile = menu.selectedIndex;
                        switch (profileAction) {
                            case 0:
                                bindMenu(profileSelectItem, menu);
                                return;
                            case 1:
                                bindMenu(profileRenameItem, menu);
                                return;
                            case 2:
                                bindMenu(profileResetItem, menu);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    profileAction = 0;
                    profileActionsOpen = true;
                    return;
                }
                if (profileActionsOpen && key == 15) {
                    profileActionsOpen = false;
                    return;
                }
                if (profileActionsOpen && (key == 18 || key == 9 || key == 17 || key == 3)) {
                    return;
                }
                if (profileActionsOpen && (key == 20 || key == 7)) {
                    if (++profileAction > 2) {
                        profileAction = 2;
                    }
                    return;
                }
                if (profileActionsOpen && (key == 19 || key == 5)) {
                    if (--profileAction < 0) {
                        profileAction = 0;
                    }
                    return;
                }
            }
            if (menu == keyPadMenu) {
                // A key the pad rejects returns to the avatar menu. Accepted keys reach the base
                // handler only when KeyPad.forwardKeys is set.
                if (!KeyPad.handleKey(key)) {
                    setWidget(avatarMenu);
                    return;
                }
                if (KeyPad.forwardKeys) {
                    super.menuKeyPressed(menu, key);
                }
                return;
            }
            super.menuKeyPressed(menu, key);
            return;
        }
    }

    /**
     * Lists the unlocked levels of one group, where unlocked is the frontier plus one. With nine
     * basic and nine advanced levels and a frontier of 12, group 0 shows 9 levels, group 1 shows
     * 13-9 = 4, and group 2 gets a negative count, so its loop adds nothing. Names come from
     * labels[3] starting at 13, 22 and 31, and ids are cast to byte.
     */
    private void buildLevelList(int group) {
        levelMenu.items.removeAllElements();
        // The mode and the staged level are reset on each build.
        selectedMode = 0;
        pendingLevel = 0;
        int unlocked = saveData[currentSlot * 10 + 2] + 1;
        if (group == 0) {
            int count = basicLevels.length > unlocked ? unlocked : basicLevels.length;
            for (int i = 0; i < count; i++) {
                MenuItem level = GameScreen.createTextMenu(labels[3][i + 13]);
                level.id = (byte) basicLevels[i];
                levelMenu.items.addElement(level);
            }
            levelMenu.titleIndex = 37;
            levelMenu.titleStrings = labels[0];
        } else if (group == 1) {
            int remaining = unlocked - basicLevels.length;
            int count = advancedLevels.length > remaining ? remaining : advancedLevels.length;
            for (int i = 0; i < count; i++) {
                MenuItem level = GameScreen.createTextMenu(labels[3][i + 22]);
                level.id = (byte) advancedLevels[i];
                levelMenu.items.addElement(level);
            }
            levelMenu.titleIndex = 38;
            levelMenu.titleStrings = labels[0];
        } else if (group == 2) {
            int remaining = unlocked - (basicLevels.length + advancedLevels.length);
            int count = expertLevels.length > remaining ? remaining : expertLevels.length;
            for (int i = 0; i < count; i++) {
                MenuItem level = GameScreen.createTextMenu(labels[3][i + 31]);
                level.id = (byte) expertLevels[i];
                levelMenu.items.addElement(level);
            }
            levelMenu.titleIndex = 39;
            levelMenu.titleStrings = labels[0];
        }
        levelMenu.backItem = GameScreen.createWidgetMenu(5, levelGroupMenu);
        levelMenu.layout();
    }

    /**
     * Fills the endgame list from row mode of endgameLevels. Mode 2 uses six fixed names indexed
     * by position, so its row can hold at most six entries; its two loops together cover the whole
     * row in order. Other modes take their names from labels[2] starting at 27.
     */
    private void buildEndgameList(int mode) {
        endgameMenu.items.removeAllElements();
        String[] title = {"\u6b8b\u5c40"};
        endgameMenu.titleIndex = 0;
        endgameMenu.titleStrings = title;
        if (mode == 2) {
            int i = 0;
            String[] names = {"\u521d\u7ea7\u6b8b\u5c40", "\u4e2d\u6781\u6b8b\u5c40", "\u9ad8\u7ea7\u6b8b\u5c40",
                    "\u8d44\u6df1\u7ea7\u6b8b\u5c40", "\u4e13\u5bb6\u7ea7\u6b8b\u5c40", "\u5927\u5e08\u6b8b\u5c40"};
            for (; i < endgameLevels[mode].length >> 1; i++) {
                MenuItem level = GameScreen.createTextMenu(names[i]);
                level.id = (byte) endgameLevels[mode][i];
                endgameMenu.items.addElement(level);
            }
            for (; i < endgameLevels[mode].length; i++) {
                MenuItem level = GameScreen.createTextMenu(names[i]);
                level.id = (byte) endgameLevels[mode][i];
                endgameMenu.items.addElement(level);
            }
        } else {
            for (int i = 0; i < endgameLevels[mode].length; i++) {
                MenuItem level = GameScreen.createTextMenu(labels[2][i + 27]);
                level.id = (byte) endgameLevels[mode][i];
                endgameMenu.items.addElement(level);
            }
        }
        endgameMenu.backItem = GameScreen.createWidgetMenu(5, freePlayModeMenu);
        endgameMenu.layout();
    }

    protected final GameScreen3 createBoard() {
        return new LevelScreen();
    }

    /**
     * After the base cleanup the menu background is restored. Exit mode 4 returns to playTypeMenu,
     * and any other mode to the main menu.
     */
    protected final void endGame() {
        super.endGame();
        resetMenuBackground();
        if (GameScreen3.exitMode == 4) {
            setWidget(playTypeMenu);
            return;
        }
        setWidget(primaryWidget);
    }

    private void finishGame() {
        if (GameScreen.board == null) {
            return;
        }
        // The busy screen is shown and the board destroyed before any menu work, and track 0
        // starts playing.
        GameScreen.mode = 2;
        GameScreen.nextState = 2;
        GameScreen.showBusyScreen();
        if (GameScreen.board != null) {
            GameScreen.board.onDestroy();
        }
        GameScreen.board = null;
        resetMenuBackground();
        Counter.playTrack(0);
        int levelIndex;
        if ((levelIndex = levelPosition()) >= 0) {
            boolean unlocked = false;
            // The frontier advances only when the finished level is the frontier itself, the
            // player name equals the slot's name, and the position is below levelCount(); the
            // record is then saved at once.
            if (levelIndex == saveData[10 * currentSlot + 2] && LevelScreen.playerName != null && LevelScreen.playerName.equals(slotNames[currentSlot]) && levelIndex < levelCount()) {
                saveData[10 * currentSlot + 2]++;
                unlocked = true;
                saveRecord(0);
            }
            byte progress = saveData[10 * currentSlot + 2];
            int group;
            // After an unlock, the list shown is the group of the new frontier; otherwise it is
            // the group of the level just played. With nine basic levels, finishing position 8
            // moves the frontier to 9 and shows group 1.
            if (unlocked) {
                if (progress < basicLevels.length) {
                    group = 0;
                } else if (progress < basicLevels.length + advancedLevels.length) {
                    group = 1;
                } else {
                    group = 2;
                }
            } else if (levelIndex < basicLevels.length) {
                group = 0;
            } else if (levelIndex < basicLevels.length + advancedLevels.length) {
                group = 1;
            } else {
                group = 2;
            }
            buildLevelGroups();
            buildLevelList(group);
            animated = false;
            setWidget(levelMenu);
            return;
        }
        // Endgame levels return to the endgame list for the current mode.
        if (isEndgameLevel()) {
            buildEndgameList(selectedMode);
            animated = false;
            setWidget(endgameMenu);
            return;
        }
        // Otherwise, when a result can continue, the category scores are added to the slot's
        // total. The byte casts keep only its low 24 bits.
        if (LevelScreen.canContinue) {
            int gained = 0;
            int oldScore = getSlotScore(currentSlot);
            for (int i = 0; i < LevelScreen.scores.length; i++) {
                gained += LevelScreen.scores[i];
            }
            int newScore = oldScore + gained;
            saveData[currentSlot * 10 + 6] = (byte) (newScore >> 16);
            saveData[currentSlot * 10 + 7] = (byte) (newScore >> 8);
            saveData[currentSlot * 10 + 8] = (byte) newScore;
            String name = getCurrentName();
            int score = newScore;
            if (rankScores != null && rankNames != null) {
                // drop the player's previous entry, then insert the new score
                boolean removing = false;
                // From the first entry matching both the old score and the name, each later entry
                // moves up by one, so the last two entries end up equal. With scores 900, 800, 700
                // and the player at 800, index 1 takes 700 and the rest shift up.
                for (int i = 0; i < 9; i++) {
                    if (rankScores[i] == oldScore && rankNames[i].equals(name)) {
                        removing = true;
                    }
                    if (removing && i < 8) {
                        rankNames[i] = rankNames[i + 1];
                        rankScores[i] = rankScores[i + 1];
                    }
                }
                // The new score is carried down the list: wherever it beats an entry it takes that
                // place, and the displaced entry is carried on, so the last carried entry falls
                // off. Inserting 950 into 900, 700 gives 950, 900, 700.
                for (int i = 0; i < 9; i++) {
                    if (score > rankScores[i]) {
                        int lowerScore = rankScores[i];
                        rankScores[i] = score;
                        score = lowerScore;
                        String lowerName = rankNames[i];
                        rankNames[i] = name;
                        name = lowerName;
                    }
                }
            } else {
                resetRanking();
            }
            // The record is saved after the score changes.
            saveRecord(0);
        }
        // animated is cleared so the finished screen does not slide out before playTypeMenu
        // appears.
        animated = false;
        setWidget(playTypeMenu);
    }

    /**
     * Releases and clears each loaded avatar sprite. The array keeps its length, so sprites can be
     * rebuilt on demand.
     */
    public static void releaseAvatars() {
        if (avatars != null) {
            for (int i = 0; i < avatars.length; i++) {
                if (avatars[i] != null) {
                    avatars[i].release();
                    avatars[i] = null;
                }
            }
        }
    }

    /**
     * Advances the start-up sequence one step per call and returns true when it is done. Stage 0
     * records the start time. Stage 1 exits if key 13 is pending; after more than 2500 units of
     * Platform.currentTime it loads 5.png when the language index is valid and moves on. Stage 2
     * counts ticks for the bar and finishes after another 2500.
     */
    protected final boolean loadStep() {
        int elapsed = (int) Platform.currentTime() - loadStartTime;
        switch (loadStage) {
            case 0:
                loadStage = 1;
                Platform.flush();
                loadStartTime = (int) Platform.currentTime();
                return false;
            case 1:
                if (GameScreen.pendingKey == 13) {
                    Platform.exitGame();
                    return false;
                }
                if (elapsed > 2500) {
                    if (GameScreen.languageCodes != null && GameScreen.languageIndex >= 0 && GameScreen.languageIndex < GameScreen.languageCodes.length) {
                        Platform.loadImage("/5.png");
                    }
                    loadStage = 2;
                    Platform.flush();
                    loadStartTime = (int) Platform.currentTime();
                }
                return false;
            case 2:
                GameScreen.tickCount++;
                Platform.flush();
                if (elapsed > 2500) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Nothing is drawn in stage 1. Stage 2 shows image 5 over a fill, plus a four-line progress
     * bar.
     */
    protected final void drawLoading() {
        Painter g = Platform.getRenderer();
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        switch (loadStage) {
            case 1:
                return;
            case 2:
                {
                    if (GameScreen.imageCache[5] != null) {
                        g.setColor(-1);
                        g.setColor(4178);
                        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        g.drawImage(GameScreen.imageCache[5], GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                    }
                    int barWidth;
                    // The bar is 80 percent of the screen width and fills by tickCount twentieths,
                    // capped at full. A 240-pixel screen gives a 192-pixel bar, 48 pixels of it
                    // filled after 5 ticks.
                    int filled = Math.min(barWidth = 80 * GameScreen.screenWidth / 100, barWidth * GameScreen.tickCount / 20);
                    int centerX = GameScreen.screenWidth / 2;
                    int barY = GameScreen.screenHeight - 4;
                    Painter bar = Platform.getRenderer();
                    bar.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    // A black box one pixel larger on each side surrounds the four lines, which
                    // start ten pixels above the bottom.
                    int left = centerX - (barWidth + 2) / 2;
                    barY -= 6;
                    bar.setColor(0);
                    bar.fillRect(left - 1, barY - 1, barWidth + 2, 6);
                    for (int row = 0; row < 4; row++) {
                        if (filled > 1) {
                            bar.setColor(BAR_FILL_COLORS[row]);
                            bar.drawLine(left, barY, left + filled - 1, barY);
                        }
                        if (filled < barWidth) {
                            bar.setColor(BAR_EMPTY_COLORS[row]);
                            bar.drawLine(left + filled, barY, left + barWidth - 1, barY);
                        }
                        barY++;
                    }
                    break;
                }
            default:
                break;
        }
    }

    public static String getString(int index) {
        return GameScreen.strings[index];
    }

    public static String getLabel(int section, int index) {
        return labels[section][index];
    }

    /**
     * Loads image 5, 6, 13 or 14 if absent. Image 6 comes from b7.png, and image 14, which
     * drawResults passes to drawNumber, comes from n1.png.
     */
    public static void ensureImage(int index) {
        if (index == 5 && GameScreen.imageCache[5] == null) {
            GameScreen.imageCache[5] = new Sprite2(Platform.loadImage("/5.png"));
        }
        if (index == 6 && GameScreen.imageCache[6] == null) {
            GameScreen.imageCache[6] = new Sprite2(Platform.loadImage("/b7.png"));
        }
        if (index == 13 && GameScreen.imageCache[13] == null) {
            GameScreen.imageCache[13] = new Sprite2(Platform.loadImage("/13.png"));
        }
        if (index == 14 && GameScreen.imageCache[14] == null) {
            GameScreen.imageCache[14] = new Sprite2(Platform.loadImage("/n1.png"));
        }
    }

    private static void drawButton(Painter g, int x, int y, String text, boolean selected) {
        int red = selected ? 130 : 110;
        int green = selected ? 160 : 110;
        int blue = selected ? 130 : 110;
        int step = selected ? 4 : 3;
        step += 2;
        for (int line = 0; line < 20; line++) {
            int lineRed = red - line * step;
            int lineGreen = green - line * step;
            int lineBlue = blue - line * step;
            g.setColor(rgb(lineRed > 0 ? lineRed : 0, lineGreen > 0 ? lineGreen : 0, lineBlue > 0 ? lineBlue : 0));
            g.fillRect(x, y + line, 70, 1);
        }
        g.setColor(16777215);
        g.drawRect(x, y, 70, 20);
        BitmapFont.drawString(1, text, x + 35, y + 10 + 2, 3);
    }

    /**
     * Builds the three group entries: basic always; advanced once the frontier is past the last
     * basic level; expert once it is past the last advanced one. Locked items take their place
     * otherwise, so with nine levels in each group, frontier 9 opens advanced and 18 opens expert.
     * There are always three entries, so bindMenu can map positions to groups.
     */
    private void buildLevelGroups() {
        levelGroupMenu.items.removeAllElements();
        MenuItem basic = GameScreen.createTextMenu(labels[0][37]);
        levelGroupMenu.items.addElement(basic);
        byte progress;
        if ((progress = saveData[currentSlot * 10 + 2]) > basicLevels.length - 1) {
            MenuItem advanced = GameScreen.createTextMenu(labels[0][38]);
            levelGroupMenu.items.addElement(advanced);
        } else {
            levelGroupMenu.items.addElement(lockedAdvancedItem);
        }
        if (progress - basicLevels.length > advancedLevels.length - 1) {
            MenuItem expert = GameScreen.createTextMenu(labels[0][39]);
            levelGroupMenu.items.addElement(expert);
        } else {
            levelGroupMenu.items.addElement(lockedExpertItem);
        }
        levelGroupMenu.backItem = GameScreen.createWidgetMenu(5, soloMenu);
        levelGroupMenu.layout();
    }

    /**
     * The list holds three pages, labels[0] entries 3, 1 and 2, preceded by the item page when
     * withItems is set. bindMenu tells the two layouts apart by their size.
     */
    private void buildRulesMenu(boolean withItems) {
        rulesMenu.items.removeAllElements();
        if (withItems) {
            MenuItem itemsPage = GameScreen.createTextMenu(labels[10][4]);
            rulesMenu.items.addElement(itemsPage);
        }
        MenuItem thirdPage = GameScreen.createTextMenu(labels[0][3]);
        rulesMenu.items.addElement(thirdPage);
        MenuItem firstPage = GameScreen.createTextMenu(labels[0][1]);
        rulesMenu.items.addElement(firstPage);
        MenuItem secondPage = GameScreen.createTextMenu(labels[0][2]);
        rulesMenu.items.addElement(secondPage);
        rulesMenu.layout();
    }

    /**
     * Fills playTypeMenu the same way the continue branch does, with back leading to previous, and
     * resets pendingLevel. It adds the current normalPlayItem and endgamePlayItem objects.
     */
    private void buildPlayTypeMenu(Menu previous) {
        playTypeMenu.items.removeAllElements();
        String title;
        (title = previous.titleStrings[previous.titleIndex]).equals(GameScreen.strings[87]);
        title.equals(GameScreen.strings[89]);
        if (!versusMode) {
            playTypeMenu.items.addElement(normalPlayItem);
            playTypeMenu.items.addElement(endgamePlayItem);
        } else {
            normalVersusItem = GameScreen.createTextMenu("\u666e\u901a\u73a9\u6cd5");
            itemVersusItem = GameScreen.createTextMenu("\u9053\u5177\u73a9\u6cd5");
            playTypeMenu.items.addElement(normalVersusItem);
            playTypeMenu.items.addElement(itemVersusItem);
        }
        playTypeMenu.items.addElement(tutorialItem);
        if (selectedMode == 0) {
            playTypeMenu.titleIndex = 1;
            playTypeMenu.titleStrings = labels[0];
        } else if (selectedMode == 1) {
            playTypeMenu.titleIndex = 2;
            playTypeMenu.titleStrings = labels[0];
        } else if (selectedMode == 2) {
            playTypeMenu.titleIndex = 3;
            playTypeMenu.titleStrings = labels[0];
        } else {
            playTypeMenu.titleIndex = 15;
            playTypeMenu.titleStrings = labels[0];
        }
        playTypeMenu.backItem = GameScreen.createWidgetMenu(5, previous);
        pendingLevel = 0;
        playTypeMenu.layout();
    }

    /**
     * Shows a text panel with the given back item and title. Section 11 with index 0 shows
     * PurchaseScreen.appKey; anything else shows that label followed by a blank line.
     */
    private Menu showText(MenuItem back, int section, int index, int count, int titleIndex, String[] titleStrings) {
        Menu menu;
        (menu = GameScreen.createPanelMenu()).backItem = back;
        if (section == 11 && index == 0) {
            GameScreen.setWidgetText(menu, PurchaseScreen.appKey);
        } else {
            GameScreen.setWidgetText(menu, labels[section][index]);
            GameScreen.setWidgetText(menu, " ");
        }
        menu.titleIndex = titleIndex;
        menu.titleStrings = titleStrings;
        setWidget(menu);
        return menu;
    }

    /**
     * Shows count text lines from labels[10] starting at index, each followed by a blank line. A
     * line is preceded by its icon when icons gives a loaded cache index, and by two blank lines
     * when it gives -2. icons must have at least count entries.
     */
    private Menu showIconText(MenuItem back, int section, int index, int count, int titleIndex, String[] titleStrings, int[] icons) {
        Menu menu;
        (menu = GameScreen.createPanelMenu()).backItem = back;
        for (int i = 0; i < count; i++) {
            int icon;
            if ((icon = icons[i]) >= 0) {
                if (GameScreen.imageCache[icon] != null) {
                    menu.add(new MenuItem(4, GameScreen.imageCache[icon]));
                }
            } else if (icon == -2) {
                GameScreen.setWidgetText(menu, " ");
                GameScreen.setWidgetText(menu, " ");
            }
            GameScreen.setWidgetText(menu, labels[10][index + i]);
            GameScreen.setWidgetText(menu, " ");
        }
        menu.titleIndex = titleIndex;
        menu.titleStrings = titleStrings;
        setWidget(menu);
        return menu;
    }

    /**
     * Stages a menu. Its height is the sum of item heights and offsets plus the header image
     * height, capped at the screen height; items totalling 80 with a 40-pixel header give 120. A
     * framed menu (0x18) without any 0x108 bits is shown without animation or header. When both
     * the old and the new menu animate and the old one lacks 0x20000, a slide-out starts and
     * paintWidget applies the menu later; otherwise it is applied now.
     */
    public final void setWidget(Menu menu) {
        if (menu == null) {
            super.setWidget(null);
            return;
        }
        boolean framed = (menu.flags & 0x18) != 0;
        int currentFlags = 0;
        if (currentMenu != null) {
            currentFlags = currentMenu.flags;
        }
        boolean currentFramed = (currentFlags & 0x18) != 0;
        if (framed && (menu.flags & 0x108) <= 0) {
            pendingAnimated = false;
            headerVisible = false;
        } else {
            pendingAnimated = true;
            headerVisible = true;
        }
        pendingMenu = menu;
        int size = menu.items.size();
        int total = 0;
        for (int i = 0; i < size; i++) {
            MenuItem item = (MenuItem) menu.items.elementAt(i);
            total += item.getHeight() + item.yOffset;
        }
        Sprite2 header;
        int height;
        // 110 - (110 - h) reduces to h, the height of the header image.
        if ((height = total + (110 - (110 - (header = GameScreen.imageCache[1]).image.getHeight()))) >= GameScreen.screenHeight) {
            height = GameScreen.screenHeight;
        }
        pendingHeight = height;
        pendingItemCount = menu.items.size();
        // slide the current menu out before the new one is shown
        if (animated && pendingAnimated && currentMenu != null && (currentMenu.flags & 0x20000) <= 0) {
            if (currentMenu != null) {
                if (currentFramed) {
                    animLength = 4;
                    currentMenu.sliding = true;
                    currentMenu.offset = 0;
                } else {
                    animLength = menuItemCount;
                    currentMenu.sliding = true;
                    currentMenu.offset = menuItemCount;
                }
                sliding = true;
                slidingOut = true;
                animStart = frameCount;
                titleX = 10;
                titleTargetX = GameScreen.screenWidth;
                // Slide-out step: on a 240-pixel screen with 4 frames this is (240-10)/4 + 5 = 62
                // pixels per frame.
                titleStepX = (titleTargetX - titleX) / animLength + 5;
                if (framed) {
                    int headerHeight = GameScreen.imageCache[1].image.getHeight();
                    titleRising = true;
                    // For a framed incoming menu, the header also rises toward titleY - 110 + 2h,
                    // moving by titleStepY each frame.
                    titleTargetY = titleY - 110 + headerHeight * 2;
                    titleStepY = (titleTargetY - titleY) / 4 - 5 - 10;
                }
            }
            return;
        }
        applyPendingMenu();
    }

    private void applyPendingMenu() {
        if (pendingMenu == null) {
            return;
        }
        boolean framed = (pendingMenu.flags & 0x18) != 0;
        int currentFlags = 0;
        if (currentMenu != null) {
            currentFlags = currentMenu.flags;
        }
        boolean currentFramed = (currentFlags & 0x18) != 0;
        menuHeight = pendingHeight;
        animated = pendingAnimated;
        // An empty menu counts as ten items, which also sets the slide length.
        menuItemCount = pendingItemCount == 0 ? 10 : pendingItemCount;
        if (animated && (pendingMenu.flags & 0x20000) <= 0) {
            if (!framed) {
                pendingMenu.sliding = true;
                pendingMenu.offset = 0;
                animLength = menuItemCount;
            } else {
                animLength = 4;
            }
            sliding = true;
            slidingOut = false;
            animStart = frameCount;
            titleX = GameScreen.screenWidth;
            titleTargetX = 10;
            // Slide-in step: with 240 pixels and 4 frames, (10-240)/4 - 5 = -57 - 5 = -62, since
            // integer division truncates toward zero.
            titleStepX = (titleTargetX - titleX) / animLength - 5;
            // The header falls back to 110 - h when moving from a framed menu to an unframed one.
            if (!framed && currentFramed) {
                int headerHeight = GameScreen.imageCache[1].image.getHeight();
                titleFalling = true;
                titleTargetY = 110 - headerHeight;
                titleStepY = (titleTargetY - titleY) / animLength + 5 + 10;
            }
        }
        super.setWidget(pendingMenu);
    }

    /**
     * Draws the header image at titleY, with the menu title beside it at titleX, then a
     * translucent backdrop from the header's lower edge down. The backdrop has bodyHeight +
     * MenuStyle.extraHeight + 100 rows, where bodyHeight is the menu height capped at the space
     * above the bottom bar.
     */
    private void drawHeader(Painter g) {
        if ((currentMenu.flags & 0x20000) != 0) {
            return;
        }
        int headerHeight = GameScreen.imageCache[1].image.getHeight();
        if (titleY == -1) {
            titleY = 110 - headerHeight;
        }
        int y = titleY;
        g.drawImage(GameScreen.imageCache[1], GameScreen.screenWidth >> 1, titleY, 3);
        int fontHeight = BitmapFont.getLineHeight(2);
        if (currentMenu.titleStrings != null && currentMenu.titleIndex >= 0) {
            BitmapFont.drawString(2, currentMenu.titleStrings[currentMenu.titleIndex], titleX, y - (fontHeight >> 1) - 5, 20);
        }
        int available = GameScreen.screenHeight - (y + (headerHeight >> 1)) - bottomBarHeight;
        int bodyHeight = menuHeight < available ? menuHeight : available;
        int width = GameScreen.screenWidth;
        int rows = bodyHeight + MenuStyle.extraHeight + 100;
        int top = y + (headerHeight >> 1);
        int color = -1777726966;
        // translucent one-pixel strip reused for every row of the backdrop
        if (overlayStrip == null) {
            int[] pixels = new int[width];
            for (int i = 0; i < width; i++) {
                pixels[i] = color;
            }
            overlayStrip = Platform.createSpriteFromRgb(pixels, width, 1);
        }
        for (int i = 0; i < rows; i++) {
            g.drawImage(overlayStrip, 0, top + i, 20);
        }
    }

    protected final Menu getRootMenu() {
        if (GameScreen.compactMode) {
            return super.getRootMenu();
        }
        return super.getRootMenu();
    }

    /**
     * Packs the components as 0xRRGGBB without clamping; callers clamp values below zero and pass
     * at most 160.
     */
    private static int rgb(int red, int green, int blue) {
        return blue | green << 8 | red << 16;
    }

    /**
     * Builds the skill shop shown during play with its two skill entries. Its back item is
     * pauseBackItem, which bindMenu treats the same as resume.
     */
    protected final Menu createSkillShop() {
        this.skillShopMenu = GameScreen.createListMenu();
        String[] title = new String[1];
        title[0] = "\u6280\u80fd\u5546\u5e97";
        this.skillShopMenu.titleIndex = 0;
        this.skillShopMenu.titleStrings = title;
        flipSkillItem = GameScreen.createTextMenu("\u98a0\u5012\u4e7e\u5764");
        undoSkillItem = GameScreen.createTextMenu("\u540e\u6094\u836f");
        Menu shop = this.skillShopMenu;
        if (shop != null) {
            shop.items.removeAllElements();
            shop.add(flipSkillItem);
            shop.add(undoSkillItem);
            shop.backItem = pauseBackItem;
            shop.layout();
        }
        this.skillShopMenu.layout();
        return this.skillShopMenu;
    }

    /**
     * Loads play tiles on demand: 0 and 1 from M files, 2 to 4 from h files, 5 and 6 from p files,
     * and 9 to 18 from q files, plus cache slots 16 and 17.
     */
    protected final void loadPlayImages() {
        for (int i = 0; i < 2; i++) {
            if (GameScreen.tileImages[i] == null) {
                GameScreen.tileImages[i] = new Sprite2(Platform.loadImage("/M" + i + ".png"));
            }
        }
        for (int i = 2; i < 5; i++) {
            if (GameScreen.tileImages[i] == null) {
                GameScreen.tileImages[i] = new Sprite2(Platform.loadImage("/h" + i + ".png"));
            }
        }
        for (int i = 5; i < 7; i++) {
            if (GameScreen.tileImages[i] == null) {
                GameScreen.tileImages[i] = new Sprite2(Platform.loadImage("/p" + i + ".png"));
            }
        }
        for (int i = 9; i < 11; i++) {
            if (GameScreen.tileImages[i] == null) {
                GameScreen.tileImages[i] = new Sprite2(Platform.loadImage("/q" + i + ".png"));
            }
        }
        for (int i = 11; i < 19; i++) {
            if (GameScreen.tileImages[i] == null) {
                GameScreen.tileImages[i] = new Sprite2(Platform.loadImage("/q" + i + ".png"));
            }
        }
        if (GameScreen.imageCache[16] == null) {
            GameScreen.imageCache[16] = new Sprite2(Platform.loadImage("/16.png"));
        }
        if (GameScreen.imageCache[17] == null) {
            GameScreen.imageCache[17] = new Sprite2(Platform.loadImage("/17.png"));
        }
    }

    /**
     * Clears tiles 0 to 6 and 9 to 10 and cache slots 16 and 17; tiles 7, 8 and 11 to 18 stay
     * loaded.
     */
    protected final void releasePlayImages() {
        for (int i = 0; i < 2; i++) {
            GameScreen.tileImages[i] = null;
        }
        for (int i = 2; i < 5; i++) {
            GameScreen.tileImages[i] = null;
        }
        for (int i = 5; i < 7; i++) {
            GameScreen.tileImages[i] = null;
        }
        for (int i = 9; i < 11; i++) {
            GameScreen.tileImages[i] = null;
        }
        if (GameScreen.imageCache[16] != null) {
            GameScreen.imageCache[16] = null;
        }
        if (GameScreen.imageCache[17] != null) {
            GameScreen.imageCache[17] = null;
        }
    }

    /**
     * Cache slots 34 and 35 are loaded from hui.png and huan.png when absent, and
     * releaseExtraImages drops both.
     */
    protected final void loadExtraImages() {
        if (GameScreen.imageCache[34] == null) {
            GameScreen.imageCache[34] = new Sprite2(Platform.loadImage("/hui.png"));
        }
        if (GameScreen.imageCache[35] == null) {
            GameScreen.imageCache[35] = new Sprite2(Platform.loadImage("/huan.png"));
        }
    }

    protected final void releaseExtraImages() {
        GameScreen.imageCache[34] = null;
        GameScreen.imageCache[35] = null;
    }
}
