/**
 * Runs the game's menu system. It builds the main, pause, settings, help, mode, difficulty,
 * chapter, stage and endgame forms, sends each item selection through onItemSelected, and starts,
 * restarts or ends a GameEngine match. Navigation goes through setActiveWidget, which stores the
 * requested form as pending; when the current form is animated, it slides that form out over
 * several paintDialog frames and only then lets applyPendingForm install the new one, and item
 * input is ignored during that time. Progress and score live in the static saveData array, whose
 * unlocked-level counter decides which chapters and stages fillChapterForm and fillLevelForm list.
 * readLevelData must run before any level form is filled, because it loads the level id tables
 * those methods index.
 */
public final class GameMenuCanvas extends GameController {
   /**
    * Incremented each time normal single-player play is started from the play-type list.
    */
   private int normalPlayCount = 0;
   private MenuItem reverseItem;
   private MenuItem undoItem;
   private MenuItem startItem;
   private MenuItem exitItem;
   private MenuItem helpItem;
   private MenuItem aboutItem;
   private MenuItem promoItem;
   private MenuItem profileItem;
   private MenuItem restartConfirmItem;
   private MenuItem restartItem;
   private MenuItem backToMainItem;
   private MenuItem backToPauseItem;
   private MenuItem mainMenuBackItem;
   private MenuItem modeBackItem;
   private Form helpForm;
   private Form rulesForm;
   private MenuItem controlsItem;
   private MenuItem tipsItem;
   private MenuItem rulesItem;
   private Form profileForm;
   private MenuItem profileChoiceItem;
   private MenuItem modeLinkItem;
   private MenuItem resumeItem;
   private MenuItem levelSelectItem;
   private MenuItem stageSelectItem;
   private MenuItem startGameItem;
   private MenuItem endgameSelectItem;
   private MenuItem campaignItem;
   private MenuItem normalPlayItem;
   private MenuItem endgamePlayItem;
   private MenuItem duelNormalItem;
   private MenuItem normalTutorialItem;
   private MenuItem duelPropsItem;
   private MenuItem propsPlayItem;
   private MenuItem propsTutorialItem;
   private MenuItem confirmItem;
   private MenuItem returnMainItem;
   private MenuItem continueItem;
   private MenuItem pauseBackItem;
   private MenuItem returnMainConfirmItem;
   private MenuItem exitConfirmItem;
   private MenuItem quitItem;
   private MenuItem settingsOkItem;
   private MenuItem settingsBackItem;
   private MenuItem settingsItem;
   private MenuItem visitItem;
   private MenuItem optionsItem;
   private Form optionsForm;
   private Form gameOptionsForm;
   private MenuItem optionsBackItem;
   private MenuItem volumeItem;
   private MenuItem languageItem;
   /**
    * Label indices given to the profile choice item; texts at these same three indices label the
    * easy, medium and hard entries of the difficulty form.
    */
   private static int[] profileOptions = new int[]{58, 59, 60};
   private MenuItem moreGamesItem;
   private Form moreGamesForm;
   private Form resultForm;
   private MenuItem resultNextItem;
   private MenuItem resultBackItem;
   private Form resultDetailForm;
   private Form blankForm;
   /**
    * Set when volume or language is changed on the settings form; the options back item saves
    * settings only when this is true, and opening the options clears it.
    */
   private boolean settingsChanged;
   /**
    * Twelve localized string sections filled by readLanguageData. Section 0 holds titles and
    * difficulty labels, section 1 the result phrases, section 2 the endgame names, section 3 the
    * stage names and section 10 the rule texts.
    */
   private static String[][] messages;
   /**
    * Tag of the chosen difficulty entry: 0 for easy, 1 for medium, 2 for hard. It is added to
    * pendingLevel, indexes tutorialLevels and picks the endgame group, so it must stay in 0..2 on
    * those paths.
    */
   private int selectedMode;
   /**
    * Level picked in the menus before startGame. On the start-game path levelId becomes
    * pendingLevel + 6; on the select-item paths it becomes pendingLevel unchanged.
    */
   private int pendingLevel;
   /**
    * Counts paintDialog calls and serves as the frame clock for slide animations and for the
    * blinking focused language entry.
    */
   private static int frameCount;
   /**
    * URL held between showing the more-games prompt and confirming it.
    */
   private String pendingUrl;
   private Form emptyForm = new Form(0, 0);
   private Form quickLevelForm;
   private Form stageForm;
   private Form modeListForm;
   private Form endgameForm;
   private Form playTypeForm;
   private Form chapterForm;
   private MenuItem lockedChapter2Item;
   private MenuItem lockedChapter3Item;
   /**
    * Three player names, filled with localized defaults when empty; finishGame compares entry 0
    * with the match winner to decide whether progress advances.
    */
   private static String[] playerNames = new String[3];
   /**
    * Shared save record of 33 bytes: three 10-byte blocks plus three spare bytes. The code reads
    * byte 0 as the selected profile, byte 2 as the index of the highest unlocked level, byte 3 as
    * who plays first, byte 5 as the slot, and bytes 6..8 as a big-endian 24-bit score total.
    */
   public static byte[] saveData = null;
   private Form messageForm;
   private static boolean spareFlag = false;
   private static int spareCounter = 0;
   /**
    * Image indices drawn beside each score row on the result form, indexed by score position, so
    * at most five scores can be listed.
    */
   private static int[] scoreIcons = new int[]{21, 22, 23, 24, 25};
   /**
    * Image index for each rule text line, where -1 means the line has no icon; its eleven entries
    * match the eleven lines shown on the full rules page.
    */
   private static int[] ruleIconsFull = new int[]{-1, 21, -1, 24, -1, 25, -1, 22, -1, 23, -1};
   private static int[] ruleIconsA = new int[]{21, 24};
   private static int[] ruleIconsB = new int[]{21, 24};
   private static int[] ruleIconsC = new int[]{21, -1, 24};
   /**
    * Height of image 18, the footer strip; set at the end of readLevelData and used to keep the
    * background and arrows above the footer.
    */
   public static int footerHeight;
   public static int backgroundColor = 4178;
   private MenuItem easyItem;
   private MenuItem mediumItem;
   private MenuItem hardItem;
   private Form difficultyForm;
   /**
    * Difficulty chosen on the difficulty form (0, 1 or 2); getDifficulty reports it only once
    * saveData exists.
    */
   private static byte difficulty;
   private MenuItem tutorialItem;
   private Form tutorialForm;
   private Form modeForm;
   private MenuItem singlePlayerItem;
   private MenuItem duelItem;
   private Form singlePlayerForm;
   private MenuItem freePlayItem;
   private MenuItem campaignModeItem;
   private Form singleLevelForm;
   private Form duelLevelForm;
   private Form levelPickForm;
   /**
    * Three groups of endgame level ids read from level data; selectedMode chooses the group shown
    * by fillEndgameForm.
    */
   private static int[][] endgameLevels;
   private static int[] chapter1Levels;
   private static int[] chapter2Levels;
   private static int[] chapter3Levels;
   private static int[] tutorialLevels;
   /**
    * Three groups of short-valued level parameters read from level data and exposed publicly.
    */
   public static int[][] levelParams;
   /**
    * Fallback values that getSlotValue returns when there is no save record or no slot table.
    */
   private static int defaultSecond;
   private static int defaultFirst;
   /**
    * Two values per slot, stored side by side; the slot number comes from saveData[5].
    */
   private static int[] slotValues;
   /**
    * Character ids read from level data; randomCharacterIndex picks positions in this array.
    */
   private static int[] characterIds;
   /**
    * One sprite slot per character id, sized in readLevelData; the profile form paints the one
    * picked by saveData[0].
    */
   private static Sprite[] sprites;
   /**
    * True after the duel entry is chosen; it switches the play-type list to the duel items and the
    * back links to the duel level form.
    */
   private boolean duelMode = false;
   /**
    * Startup step shared by checkReady and onStart: 0 schedules the splash, 1 shows the splash,
    * and 2 shows the loading bar until the loader finishes.
    */
   private int phase;
   /**
    * Colours of the four pixel rows of the loading bar: filled part, then empty part.
    */
   private static final int[] BAR_FILL_COLORS = new int[]{12565441, 12565441, 12565441, 12565441};
   private static final int[] BAR_EMPTY_COLORS = new int[]{0, 0, 0, 0};
   private Form infoForm;
   private MenuItem infoItem;
   /**
    * One-pixel-high translucent strip stretched down the screen below the title.
    */
   private Image2 shadeImage;
   /**
    * Whether the title bar is drawn over framed forms; it is cleared for framed forms that carry
    * none of the 264 flag bits.
    */
   private boolean titleVisible;
   /**
    * Animation state read by paintDialog: sliding moves the title sideways and offsets the form,
    * slidingOut marks the outgoing half, and the rising and dropping flags move the title
    * vertically.
    */
   private boolean sliding = false;
   private boolean slidingOut = false;
   private boolean titleRising = false;
   private boolean titleDropping = false;
   /**
    * Frame at which the current animation step began and its length in frames, both compared
    * against frameCount.
    */
   private int animStart;
   private int animDuration;
   /**
    * Form, content height and item count waiting to be installed by applyPendingForm once a
    * slide-out finishes.
    */
   private Form pendingForm;
   private int pendingHeight;
   private int pendingItemCount;
   private boolean pendingAnimated = false;
   /**
    * Summed item height plus title height of the installed form, capped at the screen height; it
    * limits the shaded area in drawTitleBar.
    */
   private int contentHeight;
   /**
    * Item count of the installed form, or 10 when it has none; it sets the slide length and start
    * offset for unframed forms.
    */
   private int itemCount;
   /**
    * Whether the installed form plays the slide animation; a slide-out runs only when both this
    * and pendingAnimated are true.
    */
   private boolean animated = false;
   /**
    * Title text position. X rests at a 10-pixel left margin. Y starts at -1, which drawTitleBar
    * turns into 80 minus the title image height.
    */
   private int titleX = 10;
   private int titleY = -1;
   private int titleTargetX;
   private int titleTargetY;
   private int titleStepX;
   private int titleStepY;
   /**
    * Vertical offset moved together with titleY during rise and drop animations, and reset to 0
    * when a drop ends.
    */
   private int titleOffset = -80;
   /**
    * Empty level list handed to GameScreen.initLevels when save data is prepared.
    */
   private static final int[] NO_LEVELS = new int[0];

   /**
    * Loads images 2 and 1 only when they are missing, but always reloads the background (5) and
    * footer (18). It then builds the menus through initMenus and drops the startup data.
    */
   public GameMenuCanvas() {
      if(GameController.images[2] == null) {
         GameController.images[2] = new Image2(Platform.loadImage("/2.png"));
      }

      GameController.images[5] = new Image2(Platform.loadImage("/5.png"));
      GameController.images[18] = new Image2(Platform.loadImage("/18.png"));
      if(GameController.images[1] == null) {
         GameController.images[1] = new Image2(Platform.loadImage("/1.png"));
      }

      this.initMenus();
      GameController.startupData = null;
   }

   /**
    * Loads menu image slots 1, 19, 21 to 25, 27 and 28 from "/<slot>.png"; each slot loads only
    * while it is null, so repeated calls reuse the images already loaded.
    */
   public final void loadMenuImages() {
      if(GameController.images[1] == null) {
         GameController.images[1] = new Image2(Platform.loadImage("/1.png"));
      }

      if(GameController.images[19] == null) {
         GameController.images[19] = new Image2(Platform.loadImage("/19.png"));
      }

      if(GameController.images[21] == null) {
         GameController.images[21] = new Image2(Platform.loadImage("/21.png"));
      }

      if(GameController.images[22] == null) {
         GameController.images[22] = new Image2(Platform.loadImage("/22.png"));
      }

      if(GameController.images[23] == null) {
         GameController.images[23] = new Image2(Platform.loadImage("/23.png"));
      }

      if(GameController.images[24] == null) {
         GameController.images[24] = new Image2(Platform.loadImage("/24.png"));
      }

      if(GameController.images[25] == null) {
         GameController.images[25] = new Image2(Platform.loadImage("/25.png"));
      }

      if(GameController.images[27] == null) {
         GameController.images[27] = new Image2(Platform.loadImage("/27.png"));
      }

      if(GameController.images[28] == null) {
         GameController.images[28] = new Image2(Platform.loadImage("/28.png"));
      }

   }

   /**
    * Creates a default save record on first use, fills any empty player name with the localized
    * default, and resets per-game state. Each 10-byte block starts with byte 1 set to 1 and byte 9
    * set to -1; bytes 30..32 stay zero.
    */
   protected final void initSaveData() {
      if(saveData == null) {
         saveData = new byte[33];

         for(int i = 0; i < 3; ++i) {
            saveData[i * 10] = (byte)0;
            saveData[i * 10 + 1] = (byte)1;
            saveData[i * 10 + 2] = (byte)0;
            saveData[i * 10 + 3] = (byte)0;
            saveData[i * 10 + 4] = (byte)0;
            saveData[i * 10 + 5] = (byte)0;
            saveData[i * 10 + 6] = (byte)0;
            saveData[i * 10 + 7] = (byte)0;
            saveData[i * 10 + 8] = (byte)0;
            saveData[i * 10 + 9] = (byte)-1;
         }
      }

      // Language code of the active language in lower case; "us" selects the US name list and
      // every other code selects the default list.
      String language = GameController.languageCodes[GameController.languageIndex].toLowerCase();

      for(int i = 0; i < 3; ++i) {
         String name;
         if((name = playerNames[i]) == null || name.length() == 0) {
            if(language.equals("us")) {
               playerNames[i] = StringTable.usNames[i];
            } else {
               playerNames[i] = StringTable.defaultNames[i];
            }
         }

         // Byte 9 of every block is set to 0 here even when the record already existed.
         saveData[i * 10 + 9] = (byte)0;
      }

      // Clears the level list and resets the shared Sprite2 state so that no earlier game data
      // carries over.
      GameScreen.initLevels(NO_LEVELS, true);
      Sprite2.reset();
   }

   /**
    * Sends keys to the running game while controlState is 3. In controlState 2 with mode 2, key
    * 121 sets saveData[2] to the last level index. The method returns true in every case.
    */
   protected final boolean shouldHandleKey(int key, int mode) {
      if(GameController.controlState == 3) {
         if(GameController.currentGame != null) {
            GameController.currentGame.keyPressed(key);
         }
      } else if(GameController.controlState == 2 && mode == 2) {
         // Example: with three chapters of 9 levels, countLevels is 27 and saveData[2] becomes 26,
         // so fillChapterForm opens all three chapters and fillLevelForm lists every stage.
         switch(key) {
         case 121:
            // unlocks every level
            saveData[2] = (byte)(countLevels() - 1);
            break;
         default:
            break;
         }
      }

      return true;
   }

   protected final Form createLanguageMenu() {
      return super.createLanguageMenu();
   }

   /**
    * Handles a selection in three stages. First it builds submenus for the mode and single-player
    * forms. Next it turns a difficulty entry chosen on a level form into that form's select item.
    * Then, only when no animation is running, it walks a long chain of item tests. Several tests
    * replace item (for example normal play becomes startGameItem) and fall through, so that a
    * later test finishes the work.
    */
   public final void onItemSelected(MenuItem item, Form form) {
      if(item == null) {
         return;
      }

      // The single-player and duel submenus are rebuilt on every visit, so their entries and back
      // links always point at the current modeForm.
      if(form == this.modeForm) {
         if(item == this.singlePlayerItem) {
            this.singlePlayerForm = GameController.createButton();
            String[] titles = new String[]{GameController.texts[88]};
            this.singlePlayerForm.titleIndex = 0;
            this.singlePlayerForm.titles = titles;
            this.campaignModeItem = GameController.createTextItem(GameController.texts[86]);
            this.freePlayItem = GameController.createTextItem(GameController.texts[87]);
            this.singlePlayerForm.backItem = GameController.createLinkItem(5, this.modeForm);
            Form list = this.singlePlayerForm;
            if(list != null) {
               list.addItem(this.freePlayItem);
               list.addItem(this.campaignModeItem);
               list.layout();
            }

            this.setActiveWidget(this.singlePlayerForm);
            this.duelMode = false;
         } else if(item == this.duelItem) {
            // The duel level list holds three difficulty entries added as easy, hard, medium, with
            // tags 0, 2 and 1. The tag, not the list position, becomes selectedMode.
            this.duelLevelForm = GameController.createButton();
            String[] titles = new String[]{GameController.texts[89]};
            this.duelLevelForm.titleIndex = 0;
            this.duelLevelForm.titles = titles;
            GameController.createTextItem(GameController.texts[90]);
            GameController.createTextItem(GameController.texts[91]);
            this.duelLevelForm.backItem = GameController.createLinkItem(5, this.modeForm);
            Form list = this.duelLevelForm;
            if(list != null) {
               list.items.removeAllElements();
               this.selectedMode = 0;
               MenuItem easyEntry;
               (easyEntry = GameController.createTextItem(messages[0][1])).tag = 0;
               list.items.addElement(easyEntry);
               MenuItem hardEntry;
               (hardEntry = GameController.createTextItem(messages[0][3])).tag = 2;
               list.items.addElement(hardEntry);
               MenuItem mediumEntry;
               (mediumEntry = GameController.createTextItem(messages[0][2])).tag = 1;
               list.items.addElement(mediumEntry);
               // Setting the select item to confirmItem lets the substitution below turn a chosen
               // difficulty into the confirm branch, which builds the play-type list.
               list.selectItem = this.confirmItem;
               list.backItem = GameController.createLinkItem(5, this.modeForm);
               list.layout();
            }

            this.setActiveWidget(this.duelLevelForm);
            this.duelMode = true;
         }
      }

      // Free play gets its own difficulty list, built the same way as the duel one but linked back
      // to the single-player form.
      if(form == this.singlePlayerForm) {
         if(item == this.freePlayItem) {
            this.singleLevelForm = GameController.createButton();
            String[] titles = new String[]{GameController.texts[88]};
            this.singleLevelForm.titleIndex = 0;
            this.singleLevelForm.titles = titles;
            GameController.createTextItem(GameController.texts[90]);
            GameController.createTextItem(GameController.texts[91]);
            this.singleLevelForm.backItem = GameController.createLinkItem(5, this.singlePlayerForm);
            Form list = this.singleLevelForm;
            if(list != null) {
               list.items.removeAllElements();
               this.selectedMode = 0;
               MenuItem easyEntry;
               (easyEntry = GameController.createTextItem(messages[0][1])).tag = 0;
               list.items.addElement(easyEntry);
               MenuItem hardEntry;
               (hardEntry = GameController.createTextItem(messages[0][3])).tag = 2;
               list.items.addElement(hardEntry);
               MenuItem mediumEntry;
               (mediumEntry = GameController.createTextItem(messages[0][2])).tag = 1;
               list.items.addElement(mediumEntry);
               list.selectItem = this.confirmItem;
               list.backItem = GameController.createLinkItem(5, this.singlePlayerForm);
               list.layout();
            }

            this.setActiveWidget(this.singleLevelForm);
         } else if(item == this.campaignModeItem) {
            // The campaign entry lists chapters according to saved progress.
            this.fillChapterForm();
            this.setActiveWidget(this.chapterForm);
         }
      }

      // Example: choosing the hard entry gives selectedMode 2, which is below 3, so item becomes
      // confirmItem and the confirm branch further down builds the play-type list. A tag of -1
      // ends handling.
      if(form == this.duelLevelForm) {
         if(item == this.duelLevelForm.backItem) {
            return;
         }

         this.selectedMode = item.tag;
         if(this.selectedMode < 3) {
            if(this.selectedMode == -1) {
               return;
            }

            item = this.duelLevelForm.selectItem;
         }
      }

      // Same tag-to-select-item step for the free-play difficulty list.
      if(form == this.singleLevelForm) {
         if(item == this.singleLevelForm.backItem) {
            return;
         }

         this.selectedMode = item.tag;
         if(this.selectedMode < 3) {
            if(this.selectedMode == -1) {
               return;
            }

            item = this.singleLevelForm.selectItem;
         }
      }

      // menu input is ignored while a transition is running
      if(!this.sliding && !this.titleDropping && !this.titleRising) {
         // Forms with flag 2048 are language lists, and each entry's tag is a language index.
         // Changing language resets all three player names to that language's defaults, saves
         // settings and reactivates the current form so that its text is rebuilt.
         if((form.flags & 2048) != 0) {
            GameController.languageIndex = item.tag;
            this.updateLanguage();
            String language = GameController.languageCodes[GameController.languageIndex].toLowerCase();

            for(int i = 0; i < 3; ++i) {
               if(language.equals("us")) {
                  playerNames[i] = StringTable.usNames[i];
               } else {
                  playerNames[i] = StringTable.defaultNames[i];
               }

               saveData[i * 10 + 9] = (byte)0;
            }

            GameController.reloadLanguage();
            this.saveSettings(0);
            this.setActiveWidget(this.getCurrentWidget());
            return;
         }

         // Forms with flag 4096 are yes/no prompts; a positive tag applies setting 2 with value 1,
         // and either answer ends handling.
         if((form.flags & 4096) != 0) {
            if(item.tag > 0) {
               GameController.applySetting(2, 1);
            }

            return;
         }

         // The more-games prompt keeps the URL in pendingUrl; confirming the prompt's select item
         // opens it through GameController.openLink.
         if(item == this.moreGamesItem) {
            this.pendingUrl = GameController.moreGamesUrl;
            this.moreGamesForm = this.createUrlPrompt(this.startGameItem, this.mainMenu, GameController.texts[26]);
            this.setActiveWidget(this.moreGamesForm);
            return;
         }

         if(form == this.moreGamesForm && item == this.moreGamesForm.selectItem) {
            GameController.openLink(this.pendingUrl);
            return;
         }

         // The continue and pause-back items skip the whole chain below and reach resumeGame at
         // the end of this block.
         if(item != this.continueItem && item != this.pauseBackItem) {
            if(item == this.aboutItem) {
               // The about text returns to the pause menu when it was opened from there, and to
               // the main menu otherwise.
               this.showTextForm(form != this.pauseMenu?this.backToMainItem:this.backToPauseItem, 11, 0, 1, 3, GameController.texts);
               return;
            }

            boolean handled;
            // The info entry and the promo entry end handling here; the promo entry opens the URL
            // from Settings.
            if(item == this.infoItem) {
               MenuItem back = GameController.createLinkItem(5, this.mainMenu);
               this.showTextForm(back, 11, 0, 1, 3, GameController.texts);
               handled = true;
            } else if(item == this.promoItem) {
               Platform.platformRequest(Settings.promoUrl);
               handled = true;
            } else {
               handled = false;
            }

            if(handled) {
               return;
            }

            // The help list is refilled on every visit so that its back item returns to whichever
            // menu opened it.
            if(item == this.helpItem) {
               MenuItem back = form != this.pauseMenu?this.backToMainItem:this.backToPauseItem;
               this.helpForm.items.removeAllElements();
               this.helpForm.addItem(this.controlsItem);
               this.helpForm.addItem(this.rulesItem);
               this.helpForm.backItem = back;
               this.helpForm.layout();
               this.setActiveWidget(this.helpForm);
               return;
            }

            if(item == this.controlsItem) {
               this.setActiveWidget(this.createTextForm("\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u8c03\u51fa\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n\u4e0a\u952e/2\u952e\uff1a\u5411\u4e0a\u79fb\u52a8\u5149\u6807\n\u5de6\u952e/4\u952e\uff1a\u5411\u5de6\u79fb\u52a8\u5149\u6807\n\u53f3\u952e/6\u952e\uff1a\u5411\u53f3\u79fb\u52a8\u5149\u6807\n\u4e0b\u952e/8\u952e\uff1a\u5411\u4e0b\u79fb\u52a8\u5149\u6807\nOK\u952e/5\u952e\uff1a\u786e\u5b9a/\u843d\u5b50", null, GameController.createLinkItem(5, this.helpForm)));
               return;
            }

            // The rules list holds entries in the order hard, easy, medium, and uses title 52 from
            // messages[0].
            if(item == this.rulesItem) {
               this.rulesForm.items.removeAllElements();
               MenuItem hardEntry = GameController.createTextItem(messages[0][3]);
               this.rulesForm.items.addElement(hardEntry);
               MenuItem easyEntry = GameController.createTextItem(messages[0][1]);
               this.rulesForm.items.addElement(easyEntry);
               MenuItem mediumEntry = GameController.createTextItem(messages[0][2]);
               this.rulesForm.items.addElement(mediumEntry);
               this.rulesForm.layout();
               this.rulesForm.titleIndex = 52;
               this.rulesForm.titles = messages[0];
               this.setActiveWidget(this.rulesForm);
               return;
            }

            if(item == this.tipsItem) {
               return;
            }

            // With the three-entry rules list, each position shows its text from section 10 under
            // a title equal to that entry's label. Example: position 0 (hard) shows
            // messages[10][1] titled messages[0][3]; position 1 (easy) shows messages[10][0]
            // titled messages[0][1].
            if(form == this.rulesForm && item != this.rulesForm.backItem) {
               MenuItem back = GameController.createLinkItem(5, this.rulesForm);
               if(form.items.size() == 3) {
                  switch(form.selectedIndex) {
                  case 0:
                     this.showTextForm(back, 10, 1, 1, 3, messages[0]);
                     return;
                  case 1:
                     this.showTextForm(back, 10, 0, 1, 1, messages[0]);
                     return;
                  case 2:
                     this.showTextForm(back, 10, 2, 1, 2, messages[0]);
                     break;
                  default:
                     break;
                  }

                  return;
               }

               // Otherwise the position chooses an icon-and-text page. Example: position 1 shows
               // two lines, messages[10][22] and [23], with icons 21 and 24. Position 0 shows
               // eleven lines starting at messages[10][5], using the eleven-entry icon table.
               switch(form.selectedIndex) {
               case 0:
                  this.showIconTextForm(back, 10, 5, 11, 4, messages[10], ruleIconsFull);
                  return;
               case 1:
                  this.showIconTextForm(back, 10, 22, 2, 3, messages[0], ruleIconsA);
                  return;
               case 2:
                  this.showIconTextForm(back, 10, 17, 2, 1, messages[0], ruleIconsB);
                  return;
               case 3:
                  this.showIconTextForm(back, 10, 19, 3, 2, messages[0], ruleIconsC);
                  break;
               default:
                  break;
               }

               return;
            }

            // Exit sets the exit flag, then asks for confirmation; backing out of the dialog
            // returns to the main menu.
            if(item == this.exitItem) {
               GameController.exitRequested = true;
               this.setActiveWidget(this.createButtonWithWidget(this.exitConfirmItem, this.mainMenu, GameController.texts[30]));
               return;
            }

            // Confirming exit requests controller state 7.
            if(item == this.exitConfirmItem) {
               GameController.exitRequested = true;
               GameController.requestedState = 7;
               return;
            }

            if(item == this.visitItem) {
               if(Settings.promoEnabled) {
                  Platform.platformRequest(Settings.promoUrl);
               }

               return;
            }

            if(item == this.quitItem) {
               Platform.exit();
               return;
            }

            // Leaving a match from the pause menu first asks for confirmation over the pause menu.
            if(item == this.returnMainItem) {
               this.setActiveWidget(this.createButtonWithWidget(this.returnMainConfirmItem, this.pauseMenu, GameController.texts[11]));
               return;
            }

            // Exit mode 3 is set before returnToMenu; because it is not 4, returnToMenu shows the
            // main menu rather than the play-type list.
            if(item == this.returnMainConfirmItem) {
               GameScreen.exitMode = 3;
               this.returnToMenu();
               return;
            }

            // Toggles the sound: a volume of 0 or less becomes 50, and any positive volume becomes
            // 0.
            if(item == this.settingsItem) {
               if(ScoreBoard.volume <= 0) {
                  ScoreBoard.volume = 50;
                  return;
               }

               ScoreBoard.volume = 0;
               return;
            }

            // Before the settings form opens, the selectors are set to the current language and to
            // setting 2, and settingsChanged is cleared so that an unchanged visit does not save.
            if(item == this.optionsItem) {
               if(this.languageItem != null) {
                  this.languageItem.setSelection(GameController.languageIndex);
               }

               this.volumeItem.setSelection(GameController.getSetting(2));
               this.settingsChanged = false;
               Form settingsForm;
               (settingsForm = this.createCenteredButton("", this.settingsItem, this.settingsBackItem)).flags = 147;
               this.setActiveWidget(settingsForm);
               return;
            }

            if(item == this.settingsOkItem) {
               if(GameController.currentGame == null) {
                  this.setActiveWidget(this.mainMenu);
               } else {
                  this.setActiveWidget(this.pauseMenu);
               }
            }

            if(item == this.settingsBackItem) {
               if(GameController.currentGame == null) {
                  this.setActiveWidget(this.mainMenu);
               } else {
                  this.setActiveWidget(this.pauseMenu);
               }
            }

            // The new volume is applied at once, and the flag makes the back item save it later.
            if(item == this.volumeItem) {
               this.settingsChanged = true;
               GameController.applySetting(2, this.volumeItem.getSelection());
               return;
            }

            // A language change takes effect at once: the language index updates, then the texts
            // reload.
            if(item == this.languageItem) {
               this.settingsChanged = true;
               GameController.languageIndex = (byte)this.languageItem.getSelection();
               this.updateLanguage();
               GameController.reloadLanguage();
               return;
            }

            if(item == null) {
               this.settingsChanged = true;
               GameController.applySetting(5, ((MenuItem)null).getSelection());
               return;
            }

            if(item == null) {
               this.settingsChanged = true;
               GameController.applySetting(6, ((MenuItem)null).getSelection());
               return;
            }

            // Leaving settings saves only when something changed, resets the language selector's
            // spacing, then returns to the pause menu during a match or to the main menu
            // otherwise.
            if(item == this.optionsBackItem) {
               if(this.settingsChanged) {
                  this.saveSettings(0);
               }

               if(this.languageItem != null) {
                  this.languageItem.spacing = 0;
               }

               if(GameController.currentGame == null) {
                  this.setActiveWidget(this.mainMenu);
                  return;
               }

               this.setActiveWidget(this.pauseMenu);
               return;
            }

            // The result form and the detail form share this next item. The first press, while
            // details are pending, clears both GameEngine flags and shows the detail form; the
            // next press ends the game through finishGame.
            if(item == this.resultNextItem) {
               if(GameEngine.showDetails) {
                  GameEngine.showDetails = false;
                  GameEngine.hasScores = false;
                  this.resultDetailForm.layout();
                  this.setActiveWidget(this.resultDetailForm);
                  return;
               }

               this.finishGame();
               return;
            }

            // Backing out of the results returns to the running match.
            if(item == this.resultBackItem) {
               this.resumeGame();
               return;
            }

            if(item == this.profileChoiceItem) {
               ++saveData[4];
               saveData[4] = 0;
            }

            // The profile form is rebuilt with a new choice item each time. Its back item is set
            // twice, and the link to the play-type form is the one kept.
            if(item == this.profileItem) {
               this.profileForm.items.removeAllElements();
               this.profileChoiceItem = new MenuItem(0, profileOptions);
               this.profileChoiceItem.labelIndex = 57;
               this.profileChoiceItem.cursor = 0;
               this.profileChoiceItem.layoutMode = 3;
               this.profileChoiceItem.alignment = 3;
               this.profileChoiceItem.spacing = 8;
               this.profileForm.addItem(this.profileChoiceItem);
               this.profileForm.listener = this;
               this.profileForm.backItem = GameController.createLinkItem(5, this.chapterForm);
               this.profileForm.layout();
               if(this.modeLinkItem == null) {
                  this.modeLinkItem = GameController.createLinkItem(0, this.playTypeForm);
               }

               this.profileForm.backItem = GameController.createLinkItem(5, this.playTypeForm);
               this.setActiveWidget(this.profileForm);
               return;
            }

            // Restart first asks for confirmation over the pause menu.
            if(item == this.restartItem) {
               this.setActiveWidget(this.createButtonWithWidget(this.restartConfirmItem, this.pauseMenu, GameController.texts[35]));
               return;
            }

            // Restarting calls startGame, restarts the current game, then resumes it, so
            // currentGame must be non-null after startGame.
            if(item == this.restartConfirmItem) {
               this.startGame();
               GameController.currentGame.restart();
               this.resumeGame();
               return;
            }

            // Start builds a fresh mode form holding the single-player and duel entries, linked
            // back to the main menu.
            if(item == this.startItem) {
               this.modeForm = GameController.createButton();
               this.modeForm.titleIndex = 37;
               this.modeForm.titles = GameController.texts;
               this.singlePlayerItem = GameController.createTextItem(GameController.texts[88]);
               this.duelItem = GameController.createTextItem(GameController.texts[89]);
               this.modeForm.backItem = GameController.createLinkItem(5, this.mainMenu);
               if(this.modeForm != null) {
                  this.modeForm.addItem(this.singlePlayerItem);
                  this.modeForm.addItem(this.duelItem);
                  this.modeForm.layout();
               }

               this.setActiveWidget(this.modeForm);
               return;
            }

            // On the level-pick form any entry is treated as its select item.
            if(form == this.levelPickForm) {
               item = this.levelPickForm.selectItem;
            }

            // Normal play sets up the AI players and turns into the start-game path. Example: on
            // hard, selectedMode is 2, so levelId becomes 2 + 6 = 8.
            if(item == this.normalPlayItem) {
               item = this.startGameItem;
               this.pendingLevel = this.selectedMode;
               setupAiPlayers();
               ++this.normalPlayCount;
            }

            // setupAiPlayers passes (1, 3) to GameEngine.setPlayers when saveData[3] is 0, otherwise
            // (3, 1). The duel branches use 2 in place of 3.
            if(item == this.propsPlayItem) {
               setupAiPlayers();
               item = this.startGameItem;
               this.pendingLevel = 3 + this.selectedMode;
            }

            // Tutorial entries read tutorialLevels, adding 3 for the props tutorial, and go
            // through levelSelectItem so that levelId takes the table value without the +6.
            // Example: the props tutorial on medium uses tutorialLevels[4].
            if(item == this.normalTutorialItem || item == this.propsTutorialItem) {
               int index = this.selectedMode;
               if(item == this.propsTutorialItem) {
                  index += 3;
               }

               // tutorialLevels needs at least six entries for the props tutorial on hard.
               this.pendingLevel = tutorialLevels[index];
               item = this.levelSelectItem;
            }

            // Duel play uses player types 1 and 2, ordered by saveData[3], then takes the same
            // start path as normal play.
            if(item == this.duelNormalItem) {
               item = this.startGameItem;
               this.pendingLevel = this.selectedMode;
               if(getFirstPlayer() == 0) {
                  GameEngine.setPlayers(1, 2);
               } else {
                  GameEngine.setPlayers(2, 1);
               }
            }

            if(item == this.duelPropsItem) {
               if(getFirstPlayer() == 0) {
                  GameEngine.setPlayers(1, 2);
               } else {
                  GameEngine.setPlayers(2, 1);
               }

               item = this.startGameItem;
               this.pendingLevel = 3 + this.selectedMode;
            }

            // The start path always adds 6. Example: props on easy gives pendingLevel 3 and
            // levelId 9.
            if(item == this.startGameItem) {
               GameScreen.levelId = this.pendingLevel + 6;
               this.startGame();
               return;
            }

            // The endgame list shows the group picked by selectedMode.
            if(item == this.endgamePlayItem) {
               this.fillEndgameForm(this.selectedMode);
               this.setActiveWidget(this.endgameForm);
               return;
            }

            // A difficulty entry sets difficulty to 0, 1 or 2, then refills the play-type list
            // with its back link aimed at the level form of the current mode.
            if(item == this.easyItem || item == this.mediumItem || item == this.hardItem) {
               if(this.duelMode) {
                  form = this.duelLevelForm;
               } else {
                  form = this.singleLevelForm;
               }

               if(item == this.easyItem) {
                  difficulty = 0;
               }

               if(item == this.mediumItem) {
                  difficulty = 1;
               }

               if(item == this.hardItem) {
                  difficulty = 2;
               }

               this.fillSelectionForm(form);
               this.setActiveWidget(this.playTypeForm);
            }

            // The tutorial submenu is rebuilt each time with its two fixed-label entries and a
            // back link to the play-type list.
            if(item == this.tutorialItem) {
               this.tutorialForm = GameController.createButton();
               String[] titles = new String[]{"\u6e38\u620f\u6559\u7a0b"};
               this.tutorialForm.titleIndex = 0;
               this.tutorialForm.titles = titles;
               Form list = this.tutorialForm;
               if(list != null) {
                  list.items.removeAllElements();
                  this.normalTutorialItem = GameController.createTextItem("\u666e\u901a\u73a9\u6cd5\u6559\u7a0b");
                  this.propsTutorialItem = GameController.createTextItem("\u9053\u5177\u73a9\u6cd5\u6559\u7a0b");
                  list.addItem(this.normalTutorialItem);
                  list.addItem(this.propsTutorialItem);
                  list.backItem = GameController.createLinkItem(5, this.playTypeForm);
                  list.layout();
               }

               this.setActiveWidget(this.tutorialForm);
            }

            // The confirm item builds the play-type list: normal and endgame play for single
            // player, normal and props play for duel, each followed by the tutorial entry. The
            // title comes from messages[0]: index 1, 2 or 3 for modes 0, 1 and 2, and 15 for any
            // other mode.
            if(item == this.confirmItem) {
               this.playTypeForm.items.removeAllElements();
               if(!this.duelMode) {
                  this.playTypeForm.items.addElement(this.normalPlayItem);
                  this.playTypeForm.items.addElement(this.endgamePlayItem);
               } else {
                  this.playTypeForm.items.addElement(this.duelNormalItem);
                  this.duelNormalItem = GameController.createTextItem("\u666e\u901a\u73a9\u6cd5");
                  this.duelPropsItem = GameController.createTextItem("\u9053\u5177\u73a9\u6cd5");
                  this.playTypeForm.items.addElement(this.duelNormalItem);
                  this.playTypeForm.items.addElement(this.duelPropsItem);
               }

               this.playTypeForm.items.addElement(this.tutorialItem);
               if(this.selectedMode == 0) {
                  this.playTypeForm.titleIndex = 1;
                  this.playTypeForm.titles = messages[0];
               } else if(this.selectedMode == 1) {
                  this.playTypeForm.titleIndex = 2;
                  this.playTypeForm.titles = messages[0];
               } else if(this.selectedMode == 2) {
                  this.playTypeForm.titleIndex = 3;
                  this.playTypeForm.titles = messages[0];
               } else {
                  this.playTypeForm.titleIndex = 15;
                  this.playTypeForm.titles = messages[0];
               }

               this.playTypeForm.backItem = GameController.createLinkItem(5, this.singleLevelForm);
               this.pendingLevel = 0;
               this.playTypeForm.layout();
               // For titles 1 to 3, new normal and endgame items are made; the difficulty branch
               // later lists these through fillSelectionForm.
               switch(this.playTypeForm.titleIndex) {
               case 1:
                  this.normalPlayItem = GameController.createTextItem("\u666e\u901a\u73a9\u6cd5");
                  this.endgamePlayItem = GameController.createTextItem("\u6b8b\u5c40\u73a9\u6cd5");
                  break;
               case 2:
                  this.normalPlayItem = GameController.createTextItem("\u666e\u901a\u73a9\u6cd5");
                  this.endgamePlayItem = GameController.createTextItem("\u6b8b\u5c40\u73a9\u6cd5");
                  break;
               case 3:
                  this.normalPlayItem = GameController.createTextItem("\u666e\u901a\u73a9\u6cd5");
                  this.endgamePlayItem = GameController.createTextItem("\u6b8b\u5c40\u73a9\u6cd5");
                  break;
               default:
                  break;
               }

               // Duel mode has no AI difficulty, so it goes straight to the play-type list.
               if(this.duelMode) {
                  this.fillSelectionForm(this.duelLevelForm);
                  this.setActiveWidget(this.playTypeForm);
                  return;
               }

               // Single player first asks for AI difficulty with three entries labelled by texts
               // 58..60; its back link returns to the level form of the current mode.
               this.difficultyForm = GameController.createButton();
               this.difficultyForm.titleIndex = 91;
               this.difficultyForm.titles = GameController.texts;
               this.easyItem = GameController.createTextItem(GameController.texts[58]);
               this.mediumItem = GameController.createTextItem(GameController.texts[59]);
               this.hardItem = GameController.createTextItem(GameController.texts[60]);
               Form list = this.difficultyForm;
               if(list != null) {
                  list.items.removeAllElements();
                  list.addItem(this.easyItem);
                  list.addItem(this.mediumItem);
                  list.addItem(this.hardItem);
                  Form previous;
                  if(this.duelMode) {
                     previous = this.duelLevelForm;
                  } else {
                     previous = this.singleLevelForm;
                  }

                  list.backItem = GameController.createLinkItem(5, previous);
                  list.layout();
               }

               this.setActiveWidget(this.difficultyForm);
               return;
            }

            if(item == this.mainMenuBackItem) {
               this.setActiveWidget(this.mainMenu);
               return;
            }

            // This rebuilds the mode list with the campaign entry (tag 3) and the hard, easy and
            // medium entries (tags 2, 0, 1), then shows the single-player form.
            if(item == this.modeBackItem) {
               this.modeListForm.items.removeAllElements();
               this.selectedMode = 0;
               this.campaignItem.tag = 3;
               this.modeListForm.addItem(this.campaignItem);
               MenuItem hardEntry;
               (hardEntry = GameController.createTextItem(messages[0][3])).tag = 2;
               this.modeListForm.items.addElement(hardEntry);
               MenuItem easyEntry;
               (easyEntry = GameController.createTextItem(messages[0][1])).tag = 0;
               this.modeListForm.items.addElement(easyEntry);
               MenuItem mediumEntry;
               (mediumEntry = GameController.createTextItem(messages[0][2])).tag = 1;
               this.modeListForm.items.addElement(mediumEntry);
               this.modeListForm.layout();
               this.setActiveWidget(this.singlePlayerForm);
            }

            if(item == this.campaignItem) {
               this.fillChapterForm();
               this.setActiveWidget(this.chapterForm);
               return;
            }

            // Locked chapters show a notice from messages[0] (index 42 for chapter 2, 41 for
            // chapter 3) with no title, linked back to the chapter list.
            if(item == this.lockedChapter2Item) {
               this.showTextForm(GameController.createLinkItem(5, this.chapterForm), 0, 42, 1, 0, null);
               return;
            }

            if(item == this.lockedChapter3Item) {
               this.showTextForm(GameController.createLinkItem(5, this.chapterForm), 0, 41, 1, 0, null);
               return;
            }

            // Unlocked chapters occupy the same positions as the locked placeholders, so
            // selectedIndex equals the chapter number passed to fillLevelForm.
            if(form == this.chapterForm) {
               this.fillLevelForm(form.selectedIndex);
               this.setActiveWidget(this.stageForm);
            }

            // On the quick-level, stage and endgame lists, the entry's tag is a level id; -1 and
            // the back item end handling, and any other entry becomes the list's select item.
            if(form == this.quickLevelForm) {
               if(item == this.quickLevelForm.backItem) {
                  return;
               }

               this.pendingLevel = item.tag;
               if(this.pendingLevel == -1) {
                  return;
               }

               item = this.quickLevelForm.selectItem;
            }

            if(form == this.stageForm) {
               if(item == this.stageForm.backItem) {
                  return;
               }

               this.pendingLevel = item.tag;
               if(this.pendingLevel == -1) {
                  return;
               }

               item = this.stageForm.selectItem;
            }

            if(form == this.endgameForm) {
               if(item == this.endgameForm.backItem) {
                  return;
               }

               this.pendingLevel = item.tag;
               if(this.pendingLevel == -1) {
                  return;
               }

               item = this.endgameForm.selectItem;
            }

            // Only the three level select items start a level here; every other item that reaches
            // this point ends handling.
            if(item != this.levelSelectItem && item != this.stageSelectItem && item != this.endgameSelectItem) {
               return;
            }

            // The level id is used as stored, without the +6 of the start-game path.
            GameScreen.levelId = this.pendingLevel;
            this.startGame();
            return;
         }

         // Reached only for the continue and pause-back items while no animation is running.
         this.resumeGame();
      }
   }

   /**
    * Called when the game screen hides. Control returns to the menus, and the result code picks
    * what comes next: 10 opens the pause menu on the resume item, 90 shows the result form, and 95
    * ends the game at once.
    */
   public final void onHide() {
      GameController.controlState = 2;
      if(GameScreen.resultCode == 10) {
         this.pauseMenu.selectItem = this.resumeItem;
         this.setActiveWidget(this.pauseMenu);
      } else if(GameScreen.resultCode == 90) {
         this.resultForm.layout();
         this.setActiveWidget(this.resultForm);
      } else if(GameScreen.resultCode == 95) {
         this.finishGame();
      }

   }

   /**
    * Total number of campaign levels across the three chapters; the last level index is one less.
    */
   private static int countLevels() {
      return chapter1Levels.length + chapter2Levels.length + chapter3Levels.length;
   }

   private static void setupAiPlayers() {
      if(getFirstPlayer() == 0) {
         GameEngine.setPlayers(1, 3);
      } else {
         GameEngine.setPlayers(3, 1);
      }

   }

   /**
    * Picks a random position in characterIds other than exclude. It returns -1 without the table
    * and 0 when it holds fewer than two ids. A valid exclude shrinks the range by one, and a draw
    * equal to exclude is moved up by one. Example with four ids and exclude 1: a draw of 1 returns
    * 2, and a draw of 0 returns 0.
    */
   public static int randomCharacterIndex(int exclude) {
      if(characterIds == null) {
         return -1;
      } else if(characterIds.length < 2) {
         return 0;
      } else {
         int index;
         if((index = Painter.random(0, (exclude >= 0 && exclude < characterIds.length?characterIds.length - 1:characterIds.length) - 1)) == exclude) {
            return index + 1;
         }

         return index;
      }
   }

   /**
    * The name "EMPTY" is replaced in place by a fixed default, so later calls return the
    * replacement.
    */
   public static String getPlayerName() {
      if(playerNames[0].equals("EMPTY")) {
         playerNames[0] = "\u73a9\u5bb6";
      }

      return playerNames[0];
   }

   /**
    * Reads one of the two values for the slot in saveData[5]: which is 0 or 1 and is added to
    * slot*2. Example: slot 2, which 1 reads slotValues[5]. Without save data, without a slot table
    * or with an empty table, it returns the defaults from level data.
    */
   public static int getSlotValue(int which) {
      if(saveData != null && slotValues != null) {
         if(slotValues.length <= 0) {
            return which == 0?defaultFirst:defaultSecond;
         }

         byte slot = saveData[5];
         return slotValues[(slot << 1) + which];
      }

      return which == 0?defaultFirst:defaultSecond;
   }

   /**
    * Selected profile from save byte 0, or -1 before save data exists.
    */
   public static int getSelectedProfile() {
      return saveData == null?-1:saveData[0];
   }

   public static int getDifficulty() {
      return saveData == null?0:difficulty;
   }

   private static int getFirstPlayer() {
      return saveData == null?0:saveData[3];
   }

   /**
    * Checks levelId against every id in all three endgame groups, with no early exit;
    * endgameLevels must already be loaded.
    */
   public static boolean isEndgameLevel() {
      boolean found = false;

      for(int group = 0; group < 3; ++group) {
         for(int i = 0; i < endgameLevels[group].length; ++i) {
            found |= GameScreen.levelId == endgameLevels[group][i];
         }
      }

      return found;
   }

   /**
    * Maps levelId to its position across the chapters laid end to end, or returns -1 when it is
    * not a campaign level. Example: with nine levels in chapter 1, an id found at
    * chapter2Levels[2] gives 11.
    */
   public static int currentLevelIndex() {
      int index = -1;

      for(int i = 0; i < chapter1Levels.length; ++i) {
         if(GameScreen.levelId == chapter1Levels[i]) {
            index = i;
         }
      }

      if(index >= 0) {
         return index;
      }

      for(int i = 0; i < chapter2Levels.length; ++i) {
         if(GameScreen.levelId == chapter2Levels[i]) {
            index = i + chapter1Levels.length;
         }
      }

      if(index > 0) {
         return index;
      }

      for(int i = 0; i < chapter3Levels.length; ++i) {
         if(GameScreen.levelId == chapter3Levels[i]) {
            index = i + chapter1Levels.length + chapter2Levels.length;
         }
      }

      return index;
   }

   /**
    * Reloads the background image and switches backgroundColor to the menu colour; this runs after
    * level data loads and whenever a match ends.
    */
   private static void reloadBackground() {
      GameController.images[5] = null;
      GameController.images[5] = new Image2(Platform.loadImage("/5.png"));
      backgroundColor = 7143465;
   }

   /**
    * Paints one list item. On language lists (flag 2048), the item that has focus in a focusable
    * form (flag 32) is skipped on frames where bit 2 of frameCount is clear. Example: frames 0..3
    * hide it, and frames 4..7 show it.
    */
   protected final void onWidgetEvent(Form form, MenuItem item, int y) {
      GraphicsWrapper g = Platform.getGraphics();
      boolean focused = (form.flags & 32) != 0 && form.focusedItem == item;
      if((form.flags & 2048) != 0) {
         // the focused entry blinks
         if(focused && (frameCount & 4) == 0) {
            return;
         }

         item.paint(g, y);
         return;
      }

      item.paint(g, y);
   }

   /**
    * Draws scroll arrows above the footer for each direction that has more content: image 27 for
    * up and down, image 28 for left and right. When an image slot is empty it is loaded instead of
    * drawn, so the arrow appears on a later call.
    */
   public final void onFocusChanged(boolean down, boolean up, boolean left, boolean right) {
      if(!down && !up && !left && !right) {
         return;
      }

      int arrowWidth = GameController.getImageWidth(27);
      int footer = footerHeight;
      int footerTop = GameController.screenHeight - footer;
      if(up) {
         if(GameController.images[27] != null) {
            Painter.drawFrame(GameController.images[27], (GameController.screenWidth >> 1) - (arrowWidth >> 1), footerTop + 1, 1, 2, 0, 0);
         } else {
            GameController.images[27] = new Image2(Platform.loadImage("/27.png"));
         }
      }

      if(down) {
         int arrowHeight = GameController.getImageHeight(27);
         Painter.drawFrame(GameController.images[27], (GameController.screenWidth >> 1) - (arrowWidth >> 1), GameController.screenHeight - (arrowHeight >> 1) - 1, 1, 2, 0, 1);
      }

      if(left) {
         int halfWidth = GameController.getImageWidth(28) >> 1;
         // Shift binds more loosely than subtraction, so this is half of (footer height minus
         // arrow height); it centres the arrow in the footer. Example: footer 30 and arrow 10 give
         // 10.
         int offset = footer - GameController.getImageHeight(28) >> 1;
         if(GameController.images[28] != null) {
            Painter.drawFrame(GameController.images[28], (GameController.screenWidth >> 1) - halfWidth * 3, footerTop + offset, 2, 1, 0, 0);
         } else {
            GameController.images[28] = new Image2(Platform.loadImage("/28.png"));
         }
      }

      if(right) {
         int halfWidth = GameController.getImageWidth(28) >> 1;
         int offset = footer - GameController.getImageHeight(28) >> 1;
         if(GameController.images[28] != null) {
            Painter.drawFrame(GameController.images[28], (GameController.screenWidth >> 1) + halfWidth * 2, footerTop + offset, 2, 1, 0, 0);
            return;
         }

         GameController.images[28] = new Image2(Platform.loadImage("/28.png"));
      }

   }

   /**
    * Builds the main menu and every fixed form and item that onItemSelected compares against. It
    * reads messages[0] for the endgame title, so language data must be loaded first. The main
    * menu's back key maps to the exit item.
    */
   protected final Form createRootWidget() {
      Form root = GameController.createButton();
      // Flag bits 513 are set on the root and pause menus, the two top-level menus.
      root.flags |= 513;
      root.titleIndex = 56;
      root.titles = GameController.texts;
      this.startItem = GameController.createOption(37, GameController.texts);
      this.optionsItem = GameController.createOption(18, GameController.texts);
      this.helpItem = GameController.createOption(2, GameController.texts);
      this.aboutItem = GameController.createOption(3, GameController.texts);
      this.exitItem = GameController.createOption(1, GameController.texts);
      root.backItem = this.exitItem;
      GameController.createOption(28, GameController.texts);
      if(GameController.optionalData != null) {
         GameController.createOption(45, GameController.texts);
      }

      this.fillMainMenu(root);
      // The volume selector takes two label indices; the selected index is passed to
      // applySetting(2).
      int[] volumeLabels = new int[]{8, 7};
      this.volumeItem = new MenuItem(0, volumeLabels);
      this.volumeItem.labelIndex = 22;
      this.volumeItem.layoutMode = 3;
      this.volumeItem.alignment = 2;
      // A language selector is made only when more than one language exists; other code checks
      // languageItem for null for this reason.
      if(GameController.languageCount > 1) {
         int[] languageLabels = new int[GameController.languageCount];

         for(int i = 0; i < GameController.languageCount; ++i) {
            languageLabels[i] = 0;
         }

         this.languageItem = new MenuItem(0, languageLabels);
         this.languageItem.labelIndex = 19;
         this.languageItem.layoutMode = 3;
         this.languageItem.alignment = 2;
      }

      this.continueItem = GameController.createOption(14, GameController.texts);
      this.pauseBackItem = GameController.createTextItem(GameController.texts[5]);
      // The three confirmation items are separate objects with the same label, so the handler can
      // tell which dialog was confirmed.
      this.restartConfirmItem = new MenuItem(0, 9);
      this.restartItem = GameController.createTextItem("\u91cd\u65b0\u5f00\u59cb");
      this.returnMainItem = GameController.createTextItem("\u8fd4\u56de\u4e3b\u83dc\u5355");
      this.returnMainConfirmItem = new MenuItem(0, 9);
      this.exitConfirmItem = new MenuItem(0, 9);
      this.visitItem = new MenuItem(0, GameController.texts[94]);
      this.quitItem = new MenuItem(0, GameController.texts[1]);
      this.settingsOkItem = new MenuItem(0, GameController.texts[20]);
      this.settingsBackItem = new MenuItem(0, GameController.texts[32]);
      this.settingsItem = new MenuItem(0, "\u8bbe\u7f6e");
      this.backToMainItem = GameController.createLinkItem(5, root);
      this.mainMenuBackItem = GameController.createOption(5, GameController.texts);
      this.modeBackItem = GameController.createOption(5, GameController.texts);
      // The pause menu opens on the resume item; its back key maps to pauseBackItem, which the
      // handler treats like continue.
      this.pauseMenu = GameController.createButton();
      this.pauseMenu.flags |= 513;
      this.pauseMenu.titleIndex = 36;
      this.pauseMenu.titles = GameController.texts;
      this.pauseMenu.addItem(this.continueItem);
      this.pauseMenu.addItem(this.restartItem);
      this.pauseMenu.addItem(this.optionsItem);
      this.pauseMenu.addItem(this.helpItem);
      this.pauseMenu.addItem(this.returnMainItem);
      this.pauseMenu.backItem = this.pauseBackItem;
      this.resumeItem = new MenuItem(0, GameController.texts[20]);
      this.pauseMenu.selectItem = this.resumeItem;
      this.pauseMenu.layout();
      this.backToPauseItem = GameController.createLinkItem(5, this.pauseMenu);
      this.campaignItem = GameController.createOption(27, GameController.texts);
      this.tutorialItem = GameController.createTextItem("\u6e38\u620f\u6559\u7a0b");
      this.normalPlayItem = GameController.createOption(67, GameController.texts);
      this.endgamePlayItem = GameController.createOption(68, GameController.texts);
      this.duelNormalItem = GameController.createOption(69, GameController.texts);
      this.normalTutorialItem = GameController.createOption(72, GameController.texts);
      this.duelPropsItem = GameController.createOption(70, GameController.texts);
      this.propsPlayItem = GameController.createOption(71, GameController.texts);
      this.propsTutorialItem = GameController.createOption(73, GameController.texts);
      this.lockedChapter2Item = GameController.createOption(75, GameController.texts);
      this.lockedChapter3Item = GameController.createOption(76, GameController.texts);
      // Screens taller than 150 pixels get a full button form for the profile; shorter ones get a
      // softkey bar.
      if(GameController.screenHeight > 150) {
         this.profileForm = GameController.createButton();
         this.profileForm.flags |= 32833;
      } else {
         this.profileForm = GameController.createSoftkeyBar();
      }

      this.profileForm.titleIndex = 41;
      this.profileForm.titles = GameController.texts;
      this.profileForm.layout();
      // Result forms carry flag 8192 and skip the panel and title in paintWidget; the summary and
      // the detail form share one next item, so both lead into the same handler branch.
      this.resultForm = GameController.createSoftkeyBar();
      this.resultForm.titleIndex = 31;
      this.resultForm.titles = GameController.texts;
      GameController.setWidgetText(this.resultForm, " ");
      this.blankForm = GameController.createSoftkeyBar();
      GameController.setWidgetText(this.blankForm, " ");
      this.resultForm.flags |= 8192;
      this.resultBackItem = new MenuItem(0, 5);
      this.resultForm.backItem = this.resultBackItem;
      this.resultNextItem = new MenuItem(0, 20);
      this.resultForm.selectItem = this.resultNextItem;
      this.resultForm.listener = this;
      this.resultDetailForm = GameController.createSoftkeyBar();
      GameController.setWidgetText(this.resultDetailForm, " ");
      this.resultDetailForm.selectItem = this.resultNextItem;
      this.resultDetailForm.listener = this;
      // Four select items with the same label are kept as distinct objects, because onItemSelected
      // tells the start, stage, level and endgame paths apart by identity.
      this.startGameItem = GameController.createOption(28, GameController.texts);
      this.stageSelectItem = GameController.createOption(28, GameController.texts);
      this.levelSelectItem = GameController.createOption(28, GameController.texts);
      this.endgameSelectItem = GameController.createOption(28, GameController.texts);
      // Two settings forms are made: the one used in a match leaves out the language selector.
      this.optionsForm = this.createSettingsForm(false);
      this.optionsForm.titleIndex = 18;
      this.optionsForm.titles = GameController.texts;
      this.gameOptionsForm = this.createSettingsForm(true);
      this.gameOptionsForm.titleIndex = 18;
      this.gameOptionsForm.titles = GameController.texts;
      // confirmItem has an empty label and is never shown as an entry; it only serves as a select
      // item that routes into the confirm branch.
      this.confirmItem = GameController.createTextItem("");
      this.levelPickForm = GameController.createButton();
      this.levelPickForm.flags |= 1;
      this.levelPickForm.titleIndex = 37;
      this.levelPickForm.titles = GameController.texts;
      this.levelPickForm.backItem = this.backToMainItem;
      this.levelPickForm.selectItem = this.confirmItem;
      this.levelPickForm.listener = this;
      this.modeListForm = GameController.createButton();
      this.modeListForm.flags |= 1;
      this.modeListForm.titleIndex = 37;
      this.modeListForm.titles = GameController.texts;
      this.modeListForm.backItem = this.backToMainItem;
      this.modeListForm.selectItem = this.confirmItem;
      this.modeListForm.listener = this;
      this.playTypeForm = GameController.createButton();
      this.playTypeForm.flags |= 1;
      this.playTypeForm.backItem = GameController.createLinkItem(5, this.singlePlayerForm);
      this.playTypeForm.selectItem = this.confirmItem;
      this.playTypeForm.listener = this;
      this.chapterForm = GameController.createButton();
      this.chapterForm.flags |= 1;
      this.chapterForm.titleIndex = 86;
      this.chapterForm.titles = GameController.texts;
      this.chapterForm.backItem = GameController.createLinkItem(5, this.singlePlayerForm);
      this.chapterForm.listener = this;
      this.stageForm = GameController.createButton();
      this.stageForm.flags |= 1;
      this.stageForm.backItem = GameController.createLinkItem(5, this.singlePlayerForm);
      this.stageForm.selectItem = this.stageSelectItem;
      this.stageForm.listener = this;
      this.quickLevelForm = GameController.createButton();
      this.quickLevelForm.flags |= 1;
      this.quickLevelForm.backItem = GameController.createLinkItem(5, this.singlePlayerForm);
      this.quickLevelForm.selectItem = this.levelSelectItem;
      this.quickLevelForm.listener = this;
      this.endgameForm = GameController.createButton();
      this.endgameForm.titleIndex = 56;
      this.endgameForm.titles = messages[0];
      this.endgameForm.flags |= 1;
      this.endgameForm.backItem = GameController.createLinkItem(5, this.singleLevelForm);
      this.endgameForm.selectItem = this.endgameSelectItem;
      this.endgameForm.listener = this;
      // The message form has no decoration and no softkeys; paintDialog draws on-screen messages
      // over it.
      this.messageForm = GameController.createButton();
      this.messageForm.decorated = false;
      this.messageForm.flags |= 32784;
      this.messageForm.backItem = null;
      this.messageForm.selectItem = null;
      this.messageForm.listener = this;
      // The fixed empty form returns to the main menu on select.
      this.emptyForm.selectItem = this.backToMainItem;
      this.controlsItem = GameController.createOption(65, GameController.texts);
      this.rulesItem = GameController.createOption(77, GameController.texts);
      this.tipsItem = GameController.createOption(78, GameController.texts);
      this.helpForm = GameController.createButton();
      this.helpForm.titleIndex = 2;
      this.helpForm.titles = GameController.texts;
      this.helpForm.flags |= 1;
      this.helpForm.listener = this;
      this.rulesForm = GameController.createButton();
      this.rulesForm.flags |= 1;
      this.rulesForm.backItem = GameController.createLinkItem(5, this.helpForm);
      this.rulesForm.listener = this;
      root.layout();
      return root;
   }

   /**
    * Refills a menu in this order: start, optional promo, optional more games, options, help,
    * info, exit. It is called again after a language change so that labels and the optional
    * entries match the new language.
    */
   private void fillMainMenu(Form menu) {
      if(menu == null) {
         return;
      }

      menu.items.removeAllElements();
      menu.addItem(this.startItem);
      // The promo entry appears only when Settings enables it, with the label from Settings.
      if(Settings.promoEnabled) {
         this.promoItem = GameController.createTextItem(Settings.promoLabel);
         menu.addItem(this.promoItem);
      }

      // The assignment inside the condition stores the MoreGamesURL application property for the
      // more-games branch; the entry is added only for the "en" language and when that property
      // exists.
      if(GameController.languageCodes[GameController.languageIndex].toLowerCase().equals("en") && (GameController.moreGamesUrl = Platform.getAppProperty("MoreGamesURL")) != null) {
         this.moreGamesItem = GameController.createTextItem("Get more Games");
         menu.addItem(this.moreGamesItem);
      }

      menu.addItem(this.optionsItem);
      this.profileItem = GameController.createTextItem(GameController.texts[91]);
      menu.addItem(this.helpItem);
      this.infoItem = GameController.createTextItem(GameController.texts[3]);
      this.infoForm = GameController.createButton();
      this.infoForm.titleIndex = 3;
      this.infoForm.flags |= 1;
      this.infoForm.listener = this;
      menu.addItem(this.infoItem);
      menu.addItem(this.exitItem);
      menu.layout();
   }

   /**
    * Builds a settings form with the volume selector. The language selector and flag 64 are added
    * only outside a match and when several languages exist. All settings forms share one back
    * item, created on first use.
    */
   private Form createSettingsForm(boolean inGame) {
      Form form;
      (form = GameController.createButton()).flags |= 32769;
      form.addItem(this.volumeItem);
      if(!inGame && GameController.languageCount > 1) {
         form.addItem(this.languageItem);
         form.flags |= 64;
      }

      if(this.optionsBackItem == null) {
         this.optionsBackItem = new MenuItem(0, 5);
      }

      form.backItem = this.optionsBackItem;
      form.listener = this;
      form.layout();
      return form;
   }

   /**
    * Replaces all twelve message sections with strings merged from the reader. It then copies
    * chosen section-0 strings into fixed texts slots so that items created by index show localized
    * labels, and rebuilds the main menu.
    */
   protected final void readLanguageData(DataReader reader) {
      messages = null;
      messages = new String[12][];

      for(int i = 0; i < messages.length; ++i) {
         messages[i] = GameController.mergeMessages(messages[i], reader);
      }

      // Cleared so that the more-games prompt is rebuilt with texts in the new language.
      this.moreGamesForm = null;
      // Slots 61..78 and 27 of texts are the indices that createOption calls use for the play,
      // tutorial, chapter and help items.
      GameController.texts[61] = messages[0][17];
      GameController.texts[62] = messages[0][18];
      GameController.texts[63] = messages[0][48];
      GameController.texts[64] = messages[0][69];
      GameController.texts[67] = messages[0][0];
      GameController.texts[68] = messages[0][56];
      GameController.texts[69] = messages[0][60];
      GameController.texts[70] = messages[0][59];
      GameController.texts[71] = messages[0][4];
      GameController.texts[72] = messages[0][76];
      GameController.texts[73] = messages[0][77];
      GameController.texts[74] = messages[0][37];
      GameController.texts[75] = messages[0][38];
      GameController.texts[76] = messages[0][39];
      GameController.texts[27] = messages[0][36];
      GameController.texts[77] = messages[0][52];
      GameController.texts[78] = messages[0][53];
      GameController.texts[41].toUpperCase();
      if(this.messageForm != null) {
         this.messageForm.items.removeAllElements();
      }

      if(this.mainMenu != null) {
         this.fillMainMenu(this.mainMenu);
      }

   }

   /**
    * Parses the level table in strict stream order, so the reads must match the data exactly. The
    * order is: one skipped short; three endgame groups; the three chapter lists; the tutorial
    * list; two default bytes; three parameter groups of shorts; a list of ints; a tagged list;
    * character ids; and slot values. Each list is a short count followed by its entries.
    */
   protected final void readLevelData(DataReader reader) {
      reader.readShort();
      // Each endgame group is a short count followed by one byte per level id.
      endgameLevels = new int[3][];
      short count = reader.readShort();
      endgameLevels[0] = new int[count];

      for(int i = 0; i < endgameLevels[0].length; ++i) {
         endgameLevels[0][i] = reader.readByte();
      }

      count = reader.readShort();
      endgameLevels[1] = new int[count];

      for(int i = 0; i < endgameLevels[1].length; ++i) {
         endgameLevels[1][i] = reader.readByte();
      }

      count = reader.readShort();
      endgameLevels[2] = new int[count];

      for(int i = 0; i < endgameLevels[2].length; ++i) {
         endgameLevels[2][i] = reader.readByte();
      }

      chapter1Levels = new int[reader.readShort()];

      for(int i = 0; i < chapter1Levels.length; ++i) {
         chapter1Levels[i] = reader.readByte();
      }

      chapter2Levels = new int[reader.readShort()];

      for(int i = 0; i < chapter2Levels.length; ++i) {
         chapter2Levels[i] = reader.readByte();
      }

      chapter3Levels = new int[reader.readShort()];

      for(int i = 0; i < chapter3Levels.length; ++i) {
         chapter3Levels[i] = reader.readByte();
      }

      tutorialLevels = new int[reader.readShort()];

      for(int i = 0; i < tutorialLevels.length; ++i) {
         tutorialLevels[i] = reader.readByte();
      }

      // Fallback pair returned by getSlotValue.
      defaultFirst = reader.readByte();
      defaultSecond = reader.readByte();
      levelParams = new int[3][];
      count = reader.readShort();
      levelParams[0] = new int[count];

      for(int i = 0; i < count; ++i) {
         levelParams[0][i] = reader.readShort();
      }

      count = reader.readShort();
      levelParams[1] = new int[count];

      for(int i = 0; i < count; ++i) {
         levelParams[1][i] = reader.readShort();
      }

      count = reader.readShort();
      levelParams[2] = new int[count];

      for(int i = 0; i < count; ++i) {
         levelParams[2][i] = reader.readShort();
      }

      // The int list is read so that the stream moves past it; its values are kept only in this
      // local array.
      int[] extraValues = new int[count = reader.readShort()];

      for(int i = 0; i < count; ++i) {
         extraValues[i] = reader.readInt();
      }

      count = reader.readShort();

      for(int i = 0; i < count; ++i) {
         // A tag byte of 0 or 1 is followed by one more byte, which is skipped; any other tag
         // carries nothing more.
         switch(reader.readByte()) {
         case 0:
            reader.readByte();
            break;
         case 1:
            reader.readByte();
            break;
         default:
            break;
         }
      }

      sprites = null;
      // Each character id byte is followed by a short, which is skipped; the sprite array gets one
      // empty slot per id.
      characterIds = new int[count = reader.readShort()];
      sprites = new Sprite[count];

      for(int i = 0; i < characterIds.length; ++i) {
         characterIds[i] = reader.readByte();
         reader.readShort();
      }

      // Each slot value byte is also followed by a skipped short.
      slotValues = new int[count = reader.readShort()];

      for(int i = 0; i < count; ++i) {
         slotValues[i] = reader.readByte();
         reader.readShort();
      }

      // The footer height becomes known only after the background images load here.
      reloadBackground();
      footerHeight = GameController.getImageHeight(18);
   }

   /**
    * Paints the backdrop and frame for forms with any of flag bits 56. The running match draws
    * itself; with no match, the background image is centred above the footer or a solid fill is
    * used, with the footer image anchored at the bottom. Result forms get no panel.
    */
   protected final void paintWidget(Form form) {
      if((form.flags & 56) != 0) {
         if(GameController.currentGame != null) {
            GameController.currentGame.paint();
         } else {
            GraphicsWrapper g;
            (g = Platform.getGraphics()).setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
            if(GameController.images[5] != null) {
               g.drawImage(GameController.images[5], GameController.screenWidth >> 1, GameController.screenHeight - footerHeight >> 1, 3);
            } else {
               g.setColor(4877204);
               g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
            }

            g.drawImage(GameController.images[18], GameController.screenWidth >> 1, GameController.screenHeight, 33);
         }

         // The panel grows the form's box by 3 pixels and centres it. Example: a form 200 wide on
         // a 240-pixel screen gives width 203 and left 18.
         if(form != this.resultForm && form != this.resultDetailForm) {
            int top = form.top - 3;
            int height = form.height + 3;
            int width = form.width + 3;
            int left = (GameController.screenWidth - width) / 2;
            int formFlags = form.flags;
            // Framed forms (bits 24) draw the panel and add the title bar only when titleVisible;
            // other forms also get image 2 when flag 1 is set.
            if((formFlags & 24) != 0) {
               Image2 panel;
               if((panel = GameController.images[4]) != null) {
                  GameScreen.drawPanel(panel, left, top, width, height, false);
               }

               if(this.titleVisible) {
                  this.drawTitleBar(Platform.getGraphics());
               }

               return;
            }

            Image2 panel;
            if((panel = GameController.images[4]) != null) {
               GameScreen.drawPanel(panel, left, top, width, height, false);
            }

            GraphicsWrapper g = Platform.getGraphics();
            g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
            if((formFlags & 1) != 0) {
               g.drawImage(GameController.images[2], 160, 0, 17);
            }

            this.drawTitleBar(g);
         }
      }
   }

   /**
    * Runs the menu animation one frame at a time, then paints the form and its overlays. A
    * horizontal slide lasts animDuration frames; when a slide-out ends, the pending form is
    * installed, unless a title rise follows first. The rise lasts 4 frames, and the drop lasts
    * until the title reaches its target.
    */
   protected final void paintDialog(Form form) {
      // Counted before the null check, so the animation clock keeps running on frames without a
      // form.
      ++frameCount;
      if(form == null) {
         return;
      }

      GraphicsWrapper g;
      (g = Platform.getGraphics()).setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
      if(this.sliding && !this.titleDropping) {
         // When the slide time has passed, the title snaps to its target; a finished slide-out
         // installs the pending form, unless the title still has to rise, in which case the rise
         // timer starts now.
         if(frameCount - this.animStart > this.animDuration) {
            this.sliding = false;
            this.titleX = this.titleTargetX;
            if(this.slidingOut && !this.titleRising) {
               form.animating = false;
               form.slideOffset = 0;
               this.applyPendingForm();
               return;
            }

            if(this.titleRising) {
               this.animStart = frameCount;
            }

            return;
         }

         // The form offset moves one step per frame: down while sliding out and up while sliding
         // in.
         if(this.slidingOut) {
            --form.slideOffset;
         } else {
            ++form.slideOffset;
         }

         this.titleX += this.titleStepX;
         // Sliding in uses a negative step, so the title is clamped at the 10-pixel margin.
         // Example on a 240 screen with 4 frames: the step is (10-240)/4 - 5 = -62, and 240 - 248
         // = -8 is clamped to 10.
         if(this.titleX < 10) {
            this.titleX = 10;
         }
      } else if(this.titleRising) {
         // The rise ends after 4 frames; the pending form is installed only when this rise was
         // part of a slide-out.
         if(frameCount - this.animStart > 4) {
            this.titleRising = false;
            this.titleY = this.titleTargetY;
            form.animating = false;
            form.slideOffset = 0;
            if(this.slidingOut) {
               this.applyPendingForm();
            }

            return;
         }

         this.titleY += this.titleStepY;
         this.titleOffset += this.titleStepY;
         if(this.titleY < this.titleTargetY) {
            this.titleY = this.titleTargetY;
         }
      } else if(this.titleDropping) {
         // The drop moves the title down until it reaches its target, then zeroes the offset and
         // restarts the timer.
         this.titleY += this.titleStepY;
         this.titleOffset += this.titleStepY;
         if(this.titleY >= this.titleTargetY) {
            this.titleY = this.titleTargetY;
            this.titleOffset = 0;
            this.titleDropping = false;
            this.animStart = frameCount;
         }
      }

      super.paintDialog(form);
      // The profile form shows the sprite for the saved profile near the right edge; sprites must
      // hold an entry at saveData[0].
      if(form == this.profileForm) {
         byte profile = saveData[0];
         if(sprites[profile] != null) {
            sprites[profile].setPosition(GameController.screenWidth - 28, 94);
            sprites[profile].paint();
         }
      }

      // The result screens print the outcome phrase from messages[1]. With scores, they also list
      // one row per score and a total.
      if(form == this.resultForm || form == this.resultDetailForm) {
         GraphicsWrapper resultGraphics = Platform.getGraphics();
         int y = 30;
         int total = 0;
         // The score labels are centred between x 30 and the left edge of a six-digit number
         // column at the right.
         int labelRight = GameController.screenWidth - FontRenderer.stringWidth(3, "000000") - 10;
         int fontHeight = Platform.font.getHeight();
         if(GameEngine.hasScores) {
            if(GameEngine.winnerName != null) {
               FontRenderer.drawString(2, "\u73a9\u5bb6" + messages[1][GameEngine.resultIndex], GameController.screenWidth >> 1, 30, 33);
            } else {
               FontRenderer.drawString(2, messages[1][GameEngine.resultIndex], GameController.screenWidth >> 1, 30 - (fontHeight >> 1), 17);
            }

            // Each score row is 18 pixels high, with an icon, a right-aligned value and a label.
            // Example: three scores end the rows at y 84, and the total is drawn 9 pixels lower.
            for(int i = 0; i < GameEngine.scores.length; ++i) {
               resultGraphics.drawImage(GameController.images[scoreIcons[i]], 20, y, 17);
               FontRenderer.drawString(0, "" + GameEngine.scores[i], GameController.screenWidth - 10, y + 17, 40);
               FontRenderer.drawString(0, GameEngine.scoreLabels[i], labelRight + 30 >> 1, y + 17, 33);
               y += 18;
               total += GameEngine.scores[i];
            }

            y += 9;
            Painter.drawNumber(GameController.images[14], total, 6, GameController.screenWidth - 10, y, 1, true);
            FontRenderer.drawString(2, GameEngine.scoreLabels[GameEngine.scoreLabels.length - 1], 10, y - 5, 20);
         } else if(GameEngine.winnerName != null) {
            // Without scores, a named winner is printed before the outcome phrase.
            FontRenderer.drawString(2, GameEngine.winnerName + messages[1][GameEngine.resultIndex], GameController.screenWidth >> 1, 30, 33);
         } else {
            FontRenderer.drawString(2, messages[1][GameEngine.resultIndex], GameController.screenWidth >> 1, 30 - (fontHeight >> 1), 17);
         }
      }

      // The message form drives the on-screen message queue on each frame it is shown.
      if(form == this.messageForm) {
         OnScreenMessage.update();
         OnScreenMessage.paint();
      }

   }

   /**
    * Idle screen: black fill, background, footer, and texts[16] anchored at the bottom centre.
    */
   protected final void onPaintIdle() {
      GraphicsWrapper g;
      (g = Platform.getGraphics()).setColor(0);
      g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
      String text = GameController.texts[16];
      int x = GameController.screenWidth >> 1;
      int y = GameController.screenHeight;
      if(GameController.images[5] != null) {
         g.drawImage(GameController.images[5], GameController.screenWidth >> 1, GameController.screenHeight - footerHeight >> 1, 3);
      }

      g.drawImage(GameController.images[18], GameController.screenWidth >> 1, GameController.screenHeight, 33);
      FontRenderer.drawString(1, text, x, y, 33);
   }

   /**
    * Value changes are dropped while any slide, rise or drop runs, just as item selections are.
    */
   protected final void setWidgetValue(Form form, int value) {
      if(!this.sliding && !this.titleDropping && !this.titleRising) {
         super.setWidgetValue(form, value);
      }
   }

   /**
    * Lists the unlocked stages of one chapter. unlocked is saveData[2] + 1, counted across all
    * chapters; each chapter lists the smaller of its own length and what remains for it. Names
    * come from messages[3] at offsets 13, 22 and 31, and each tag is the level id cast to byte.
    */
   private void fillLevelForm(int chapter) {
      this.stageForm.items.removeAllElements();
      this.selectedMode = 0;
      this.pendingLevel = 0;
      int unlocked = saveData[2] + 1;
      if(chapter == 0) {
         int count = chapter1Levels.length > unlocked?unlocked:chapter1Levels.length;

         for(int i = 0; i < count; ++i) {
            MenuItem entry;
            (entry = GameController.createTextItem(messages[3][i + 13])).tag = (byte)chapter1Levels[i];
            this.stageForm.items.addElement(entry);
         }

         this.stageForm.titleIndex = 37;
         this.stageForm.titles = messages[0];
      } else if(chapter == 1) {
         // Example: nine levels per chapter and saveData[2] of 11 give unlocked 12, so chapter 2
         // lists 3 stages; a negative remainder lists none.
         int remaining = unlocked - chapter1Levels.length;
         int count = chapter2Levels.length > remaining?remaining:chapter2Levels.length;

         for(int i = 0; i < count; ++i) {
            MenuItem entry;
            (entry = GameController.createTextItem(messages[3][i + 22])).tag = (byte)chapter2Levels[i];
            this.stageForm.items.addElement(entry);
         }

         this.stageForm.titleIndex = 38;
         this.stageForm.titles = messages[0];
      } else if(chapter == 2) {
         int remaining = unlocked - (chapter1Levels.length + chapter2Levels.length);
         int count = chapter3Levels.length > remaining?remaining:chapter3Levels.length;

         for(int i = 0; i < count; ++i) {
            MenuItem entry;
            (entry = GameController.createTextItem(messages[3][i + 31])).tag = (byte)chapter3Levels[i];
            this.stageForm.items.addElement(entry);
         }

         this.stageForm.titleIndex = 39;
         this.stageForm.titles = messages[0];
      }

      // The stage list always links back to the chapter list.
      this.stageForm.backItem = GameController.createLinkItem(5, this.chapterForm);
      this.stageForm.layout();
   }

   /**
    * Fills the endgame list for one group, each entry tagged with its level id. Group 2 uses six
    * fixed names by position, so it must hold at most six ids; other groups take names from
    * messages[2] starting at 27.
    */
   private void fillEndgameForm(int group) {
      this.endgameForm.items.removeAllElements();
      String[] titles = new String[]{"\u6b8b\u5c40"};
      this.endgameForm.titleIndex = 0;
      this.endgameForm.titles = titles;
      if(group == 2) {
         int i = 0;
         String[] names = new String[]{"\u521d\u7ea7\u6b8b\u5c40", "\u4e2d\u6781\u6b8b\u5c40", "\u9ad8\u7ea7\u6b8b\u5c40", "\u8d44\u6df1\u7ea7\u6b8b\u5c40", "\u4e13\u5bb6\u7ea7\u6b8b\u5c40", "\u5927\u5e08\u6b8b\u5c40"};

         // The two loops cover the first half and then the rest of group 2 with the same naming.
         for(; i < endgameLevels[group].length >> 1; ++i) {
            MenuItem entry;
            (entry = GameController.createTextItem(names[i])).tag = (byte)endgameLevels[group][i];
            this.endgameForm.items.addElement(entry);
         }

         for(; i < endgameLevels[group].length; ++i) {
            MenuItem entry;
            (entry = GameController.createTextItem(names[i])).tag = (byte)endgameLevels[group][i];
            this.endgameForm.items.addElement(entry);
         }
      } else {
         for(int i = 0; i < endgameLevels[group].length; ++i) {
            MenuItem entry;
            (entry = GameController.createTextItem(messages[2][i + 27])).tag = (byte)endgameLevels[group][i];
            this.endgameForm.items.addElement(entry);
         }
      }

      this.endgameForm.backItem = GameController.createLinkItem(5, this.singleLevelForm);
      this.endgameForm.layout();
   }

   /**
    * The menu always creates a GameEngine as its game screen.
    */
   protected final GameScreen createGameScreen() {
      return new GameEngine();
   }

   /**
    * Exit mode 4 returns to the play-type list; any other mode returns to the main menu.
    */
   protected final void returnToMenu() {
      super.returnToMenu();
      reloadBackground();
      if(GameScreen.exitMode == 4) {
         this.setActiveWidget(this.playTypeForm);
      } else {
         this.setActiveWidget(this.mainMenu);
      }
   }

   /**
    * Ends the current match and picks the next menu. Campaign levels go back to a stage list,
    * endgame levels to the endgame list, and other modes add their scores to the saved total and
    * return to the play-type list. It does nothing when no match is running.
    */
   private void finishGame() {
      if(GameController.currentGame == null) {
         return;
      }

      // Controller state goes back to menu control before the game is left and released, and the
      // match reference is dropped.
      GameController.controlState = 2;
      GameController.requestedState = 2;
      GameController.leaveGame();
      if(GameController.currentGame != null) {
         GameController.currentGame.release();
      }

      GameController.currentGame = null;
      reloadBackground();
      ScoreBoard.play(0);
      int levelIndex;
      // Only campaign levels have an index of 0 or more.
      if((levelIndex = currentLevelIndex()) >= 0) {
         boolean advanced = false;
         // winning the newest unlocked level unlocks the next one
         if(levelIndex == saveData[2] && GameEngine.winnerName != null && GameEngine.winnerName.equals(playerNames[0]) && levelIndex < countLevels()) {
            ++saveData[2];
            advanced = true;
            this.saveSettings(0);
         }

         // After unlocking, the stage list shown belongs to the chapter holding the new progress;
         // otherwise it belongs to the chapter of the level just played. Example: with nine levels
         // in chapter 1, winning level 8 raises progress to 9 and shows chapter 2.
         byte progress = saveData[2];
         int chapter;
         if(advanced) {
            if(progress < chapter1Levels.length) {
               chapter = 0;
            } else if(progress < chapter1Levels.length + chapter2Levels.length) {
               chapter = 1;
            } else {
               chapter = 2;
            }
         } else if(levelIndex < chapter1Levels.length) {
            chapter = 0;
         } else if(levelIndex < chapter1Levels.length + chapter2Levels.length) {
            chapter = 1;
         } else {
            chapter = 2;
         }

         this.fillChapterForm();
         this.fillLevelForm(chapter);
         this.animated = false;
         this.setActiveWidget(this.stageForm);
         return;
      }

      if(isEndgameLevel()) {
         this.fillEndgameForm(this.selectedMode);
         this.animated = false;
         this.setActiveWidget(this.endgameForm);
         return;
      }

      // The saved score is a 24-bit big-endian value in bytes 6..8. Example: bytes 1, 2, 3 hold
      // 66051; adding 100 gives 66151, which is stored as 1, 2, 103.
      if(GameEngine.hasScores) {
         int gained = 0;
         int slot = 0;
         int stored = (saveData[slot * 10 + 6] & 255) << 16 | (saveData[slot * 10 + 7] & 255) << 8 | saveData[slot * 10 + 8] & 255;

         for(int i = 0; i < GameEngine.scores.length; ++i) {
            gained += GameEngine.scores[i];
         }

         int total = stored + gained;
         saveData[6] = (byte)(total >> 16);
         saveData[7] = (byte)(total >> 8);
         saveData[8] = (byte)total;
         this.saveSettings(0);
      }

      // animated is cleared so that the next form appears without a slide.
      this.animated = false;
      this.setActiveWidget(this.playTypeForm);
   }

   /**
    * Releases each loaded sprite and empties its slot; the array itself is kept.
    */
   public static void releaseSprites() {
      if(sprites != null) {
         for(int i = 0; i < sprites.length; ++i) {
            if(sprites[i] != null) {
               sprites[i].release();
               sprites[i] = null;
            }
         }
      }

   }

   /**
    * Startup gate that returns true once the splash and loading steps have finished. Phase 0 moves
    * on at once. Phase 1 waits 2500 ms, or exits the app on key 13. Phase 2 raises loadProgress on
    * each call and reports ready 2500 ms after it began.
    */
   protected final boolean checkReady() {
      // Time since the current phase started, in milliseconds; phaseStart is reset on every phase
      // change.
      int elapsed = (int)Platform.currentTime() - this.phaseStart;
      switch(this.phase) {
      case 0:
         this.phase = 1;
         Platform.repaintNow();
         this.phaseStart = (int)Platform.currentTime();
         return false;
      case 1:
         if(GameController.lastKey == 13) {
            Platform.exit();
            return false;
         }

         // The background image is loaded here only when the language index is valid, before the
         // loading phase begins.
         if(elapsed > 2500) {
            if(GameController.languageCodes != null && GameController.languageIndex >= 0 && GameController.languageIndex < GameController.languageCodes.length) {
               Platform.loadImage("/5.png");
            }

            this.phase = 2;
            Platform.repaintNow();
            this.phaseStart = (int)Platform.currentTime();
         }

         return false;
      case 2:
         ++GameController.loadProgress;
         Platform.repaintNow();
         return elapsed > 2500;
      default:
         return true;
      }
   }

   /**
    * Draws the startup screens: nothing in phase 1; in phase 2, the background, the logo at a
    * quarter of the height, and a four-row loading bar just above the bottom.
    */
   protected final void onStart() {
      GraphicsWrapper g;
      (g = Platform.getGraphics()).setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
      switch(this.phase) {
      case 1:
         return;
      case 2:
         if(GameController.images[5] != null) {
            g.setColor(-1);
            g.setColor(4178);
            g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
            g.drawImage(GameController.images[5], GameController.screenWidth >> 1, GameController.screenHeight >> 1, 3);
            if(GameController.images[2] != null) {
               g.drawImage(GameController.images[2], GameController.screenWidth >> 1, GameController.screenHeight >> 2, 3);
            }
         }

         // loading bar
         int barWidth;
         // The bar spans 80% of the screen and is full when loadProgress reaches 20. Example on a
         // 240 screen: width 192, and progress 5 fills 48 pixels.
         int filled = Math.min(barWidth = 80 * GameController.screenWidth / 100, barWidth * GameController.loadProgress / 20);
         int centerX = GameController.screenWidth / 2;
         int bottom = GameController.screenHeight - 4;
         GraphicsWrapper barGraphics;
         (barGraphics = Platform.getGraphics()).setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
         int left = centerX - (barWidth + 2) / 2;
         int y = bottom - 6;
         barGraphics.setColor(0);
         barGraphics.fillRect(left - 1, y - 1, barWidth + 2, 6);

         // Each row draws its filled part, then its empty part; a fill of 1 pixel or less draws no
         // filled segment.
         for(int row = 0; row < 4; ++row) {
            if(filled > 1) {
               barGraphics.setColor(BAR_FILL_COLORS[row]);
               barGraphics.drawLine(left, y, left + filled - 1, y);
            }

            if(filled < barWidth) {
               barGraphics.setColor(BAR_EMPTY_COLORS[row]);
               barGraphics.drawLine(left + filled, y, left + barWidth - 1, y);
            }

            ++y;
         }

         return;
      default:
         return;
      }
   }

   /**
    * Direct lookups into the loaded text tables; they assume the language data has been read.
    */
   public static String getString(int index) {
      return GameController.texts[index];
   }

   public static String getLocalizedString(int section, int index) {
      return messages[section][index];
   }

   /**
    * Loads images on demand for indices 5, 6 and 14 only, and only while their slots are empty;
    * any other index does nothing.
    */
   public static void loadIconForIndex(int index) {
      if(index == 5 && GameController.images[5] == null) {
         GameController.images[5] = new Image2(Platform.loadImage("/5.png"));
      }

      if(index == 6 && GameController.images[6] == null) {
         GameController.images[6] = new Image2(Platform.loadImage("/b7.png"));
      }

      if(index == 14 && GameController.images[14] == null) {
         GameController.images[14] = new Image2(Platform.loadImage("/n1.png"));
      }

   }

   /**
    * Lists the three chapters, using the locked placeholder where a chapter is not yet open.
    * Chapter 2 opens once saveData[2] reaches the length of chapter 1, and chapter 3 once it
    * passes both earlier chapters. Example with nine levels each: progress 9 opens chapter 2, and
    * progress 18 opens chapter 3.
    */
   private void fillChapterForm() {
      this.chapterForm.items.removeAllElements();
      MenuItem entry = GameController.createTextItem(messages[0][37]);
      this.chapterForm.items.addElement(entry);
      byte progress;
      if((progress = saveData[2]) > chapter1Levels.length - 1) {
         MenuItem chapter2 = GameController.createTextItem(messages[0][38]);
         this.chapterForm.items.addElement(chapter2);
      } else {
         this.chapterForm.items.addElement(this.lockedChapter2Item);
      }

      if(progress - chapter1Levels.length > chapter2Levels.length - 1) {
         MenuItem chapter3 = GameController.createTextItem(messages[0][39]);
         this.chapterForm.items.addElement(chapter3);
      } else {
         this.chapterForm.items.addElement(this.lockedChapter3Item);
      }

      this.chapterForm.backItem = GameController.createLinkItem(5, this.singlePlayerForm);
      this.chapterForm.layout();
   }

   /**
    * Refills the play-type list after a difficulty is chosen. Single player gets the current
    * normal and endgame items; duel gets newly made normal and props items; the tutorial entry
    * always comes last. The title follows selectedMode, and the back link points to the given
    * form.
    */
   private void fillSelectionForm(Form previous) {
      this.playTypeForm.items.removeAllElements();
      String title;
      (title = previous.titles[previous.titleIndex]).equals(GameController.texts[87]);
      title.equals(GameController.texts[89]);
      if(!this.duelMode) {
         this.playTypeForm.items.addElement(this.normalPlayItem);
         this.playTypeForm.items.addElement(this.endgamePlayItem);
      } else {
         this.duelNormalItem = GameController.createTextItem("\u666e\u901a\u73a9\u6cd5");
         this.duelPropsItem = GameController.createTextItem("\u9053\u5177\u73a9\u6cd5");
         this.playTypeForm.items.addElement(this.duelNormalItem);
         this.playTypeForm.items.addElement(this.duelPropsItem);
      }

      this.playTypeForm.items.addElement(this.tutorialItem);
      if(this.selectedMode == 0) {
         this.playTypeForm.titleIndex = 1;
         this.playTypeForm.titles = messages[0];
      } else if(this.selectedMode == 1) {
         this.playTypeForm.titleIndex = 2;
         this.playTypeForm.titles = messages[0];
      } else if(this.selectedMode == 2) {
         this.playTypeForm.titleIndex = 3;
         this.playTypeForm.titles = messages[0];
      } else {
         this.playTypeForm.titleIndex = 15;
         this.playTypeForm.titles = messages[0];
      }

      this.playTypeForm.backItem = GameController.createLinkItem(5, previous);
      this.pendingLevel = 0;
      this.playTypeForm.layout();
   }

   /**
    * Shows a softkey page of one text followed by a blank line. Section 11 index 0 shows the about
    * text from Settings instead. The title is looked up in the given table, and a null table means
    * no title.
    */
   private Form showTextForm(MenuItem back, int section, int index, int lines, int titleIndex, String[] titles) {
      Form form;
      (form = GameController.createSoftkeyBar()).backItem = back;
      if(section == 11 && index == 0) {
         GameController.setWidgetText(form, Settings.aboutText);
      } else {
         GameController.setWidgetText(form, messages[section][index]);
         GameController.setWidgetText(form, " ");
      }

      form.titleIndex = titleIndex;
      form.titles = titles;
      this.setActiveWidget(form);
      return form;
   }

   /**
    * Shows a page of text lines from messages[10] starting at index; the section argument is not
    * read. Before each line, icon -2 inserts two blank lines, a non-negative icon adds its image
    * if loaded, and -1 adds nothing. icons must have at least lines entries.
    */
   private Form showIconTextForm(MenuItem back, int section, int index, int lines, int titleIndex, String[] titles, int[] icons) {
      Form form;
      (form = GameController.createSoftkeyBar()).backItem = back;

      for(int i = 0; i < lines; ++i) {
         int icon;
         if((icon = icons[i]) >= 0) {
            if(GameController.images[icon] != null) {
               form.addItem(new MenuItem(4, GameController.images[icon]));
            }
         } else if(icon == -2) {
            GameController.setWidgetText(form, " ");
            GameController.setWidgetText(form, " ");
         }

         GameController.setWidgetText(form, messages[10][index + i]);
         GameController.setWidgetText(form, " ");
      }

      form.titleIndex = titleIndex;
      form.titles = titles;
      this.setActiveWidget(form);
      return form;
   }

   /**
    * Requests a form change. It records the form as pending along with its content height and item
    * count. If the current and new forms both animate and the current one lacks flag 131072, the
    * current form slides out first and paintDialog installs the pending form later. Otherwise the
    * form is installed at once.
    */
   public final void setActiveWidget(Form form) {
      if(form == null) {
         super.setActiveWidget((Form)null);
         return;
      }

      boolean framed = (form.flags & 24) != 0;
      int activeFlags = 0;
      if(this.activeForm != null) {
         activeFlags = this.activeForm.flags;
      }

      boolean activeFramed = (activeFlags & 24) != 0;
      // Framed forms without any of flag bits 264 appear without animation or a title; every other
      // form animates and shows the title.
      if(framed && (form.flags & 264) <= 0) {
         this.pendingAnimated = false;
         this.titleVisible = false;
      } else {
         this.pendingAnimated = true;
         this.titleVisible = true;
      }

      this.pendingForm = form;
      int size = form.items.size();
      int height = 0;

      for(int i = 0; i < size; ++i) {
         MenuItem entry = (MenuItem)form.items.elementAt(i);
         height += entry.getHeight() + entry.spacing;
      }

      int total;
      // The pending height is the item heights, their spacing and the title height, capped at the
      // screen height. Example: three items of 16 px with spacing 4 and a 24 px title give 84.
      if((total = height + GameController.images[1].image.getHeight()) >= GameController.screenHeight) {
         total = GameController.screenHeight;
      }

      this.pendingHeight = total;
      this.pendingItemCount = form.items.size();
      // slide the current form out first; the new one is shown when that ends
      if(this.animated && this.pendingAnimated && this.activeForm != null && (this.activeForm.flags & 131072) <= 0) {
         if(this.activeForm != null) {
            if(activeFramed) {
               this.animDuration = 4;
               this.activeForm.animating = true;
               this.activeForm.slideOffset = 0;
            } else {
               this.animDuration = this.itemCount;
               this.activeForm.animating = true;
               this.activeForm.slideOffset = this.itemCount;
            }

            this.sliding = true;
            this.slidingOut = true;
            this.animStart = frameCount;
            this.titleX = 10;
            this.titleTargetX = GameController.screenWidth;
            // Example on a 240 screen over 4 frames: (240 - 10)/4 + 5 = 62 pixels per frame toward
            // the right edge.
            this.titleStepX = (this.titleTargetX - this.titleX) / this.animDuration + 5;
            if(framed) {
               int titleHeight = GameController.images[1].image.getHeight();
               this.titleRising = true;
               // From the resting height 80 - h, the target is h. Example with h 24: from 56 to
               // 24, the step is (24-56)/4 - 15 = -23, and the target clamp stops it there.
               this.titleTargetY = this.titleY - 80 + titleHeight * 2;
               this.titleStepY = (this.titleTargetY - this.titleY) / 4 - 5 - 10;
            }
         }

         return;
      }

      this.applyPendingForm();
   }

   /**
    * Installs the pending form and, unless it carries flag 131072, starts its slide-in from the
    * right edge. Unframed forms move their items over itemCount frames; framed ones take 4. Moving
    * from a framed to an unframed form also drops the title back to 80 minus its height.
    */
   private void applyPendingForm() {
      if(this.pendingForm == null) {
         return;
      }

      boolean framed = (this.pendingForm.flags & 24) != 0;
      int activeFlags = 0;
      if(this.activeForm != null) {
         activeFlags = this.activeForm.flags;
      }

      boolean activeFramed = (activeFlags & 24) != 0;
      this.contentHeight = this.pendingHeight;
      this.animated = this.pendingAnimated;
      // A form with no items still gets a 10-frame slide.
      this.itemCount = this.pendingItemCount == 0?10:this.pendingItemCount;
      if(this.animated && (this.pendingForm.flags & 131072) <= 0) {
         if(!framed) {
            this.pendingForm.animating = true;
            this.pendingForm.slideOffset = 0;
            this.animDuration = this.itemCount;
         } else {
            this.animDuration = 4;
         }

         this.sliding = true;
         this.slidingOut = false;
         this.animStart = frameCount;
         this.titleX = GameController.screenWidth;
         this.titleTargetX = 10;
         // Example on a 240 screen over 4 frames: (10 - 240)/4 - 5 = -62, clamped at 10 by
         // paintDialog.
         this.titleStepX = (this.titleTargetX - this.titleX) / this.animDuration - 5;
         if(!framed && activeFramed) {
            int titleHeight = GameController.images[1].image.getHeight();
            this.titleDropping = true;
            this.titleTargetY = 80 - titleHeight;
            // Example: dropping from 24 to 56 over 4 frames gives 32/4 + 15 = 23 per frame.
            this.titleStepY = (this.titleTargetY - this.titleY) / this.animDuration + 5 + 10;
         }
      }

      super.setActiveWidget(this.pendingForm);
   }

   /**
    * Draws the title image and the form's title text, then shades the area below the title row by
    * row. It is skipped for forms with flag 131072. The first call replaces the -1 sentinel in
    * titleY with the resting height.
    */
   private void drawTitleBar(GraphicsWrapper g) {
      if((this.activeForm.flags & 131072) != 0) {
         return;
      }

      int titleHeight = GameController.images[1].image.getHeight();
      if(this.titleY == -1) {
         this.titleY = 80 - titleHeight;
      }

      int top = this.titleY;
      g.drawImage(GameController.images[1], GameController.screenWidth >> 1, this.titleY + 7, 3);
      int fontHeight = FontRenderer.getHeight(2);
      if(this.activeForm.titles != null && this.activeForm.titleIndex >= 0) {
         FontRenderer.drawString(2, this.activeForm.titles[this.activeForm.titleIndex], this.titleX, top - (fontHeight >> 1) + 2, 20);
      }

      int footer = footerHeight;
      // Space between the title's middle and the footer; the shaded height uses the smaller of
      // this and the content height, plus the style's extra height and 100 rows.
      int available = GameController.screenHeight - (top + (titleHeight >> 1)) - footer;
      int visible = this.contentHeight < available?this.contentHeight:available;
      int width = GameController.screenWidth;
      int rows = visible + MenuStyle.extraHeight + 100;
      int shadeTop = top + (titleHeight >> 1);
      int shadeColor = -1777726966;
      // translucent one-pixel line, repeated to shade the area below the title
      if(this.shadeImage == null) {
         int[] pixels = new int[width];

         for(int i = 0; i < width; ++i) {
            pixels[i] = shadeColor;
         }

         this.shadeImage = Platform.createImage(pixels, width, 1);
      }

      // The strip is drawn once per row at successive y positions, and the strip is rebuilt on the
      // next call.
      for(int i = 0; i < rows; ++i) {
         g.drawImage(this.shadeImage, 0, shadeTop + i, 20);
      }

      this.shadeImage = null;
   }

   protected final Form getCurrentWidget() {
      return super.getCurrentWidget();
   }

   /**
    * Builds the in-match shop form with two fixed-label items; its back key maps to the pause-back
    * item, which resumes play.
    */
   protected final Form createPanel() {
      this.shopForm = GameController.createButton();
      String[] titles = new String[]{"\u6280\u80fd\u5546\u5e97"};
      this.shopForm.titleIndex = 0;
      this.shopForm.titles = titles;
      this.reverseItem = GameController.createTextItem("\u98a0\u5012\u4e7e\u5764");
      this.undoItem = GameController.createTextItem("\u540e\u6094\u836f");
      Form panel = this.shopForm;
      if(panel != null) {
         panel.items.removeAllElements();
         panel.addItem(this.reverseItem);
         panel.addItem(this.undoItem);
         panel.backItem = this.pauseBackItem;
         panel.layout();
      }

      this.shopForm.layout();
      return this.shopForm;
   }

   /**
    * Loads the match images while their slots are empty: M0 and M1, b7 into images[6], M7 and M8,
    * p5 and p6, q9 and q10, and q11 to q17 except 12 and 16.
    */
   protected final void updateGame() {
      for(int i = 0; i < 2; ++i) {
         if(GameController.gameImages[i] == null) {
            GameController.gameImages[i] = new Image2(Platform.loadImage("/M" + i + ".png"));
         }
      }

      if(GameController.images[6] == null) {
         GameController.images[6] = new Image2(Platform.loadImage("/b7.png"));
      }

      for(int i = 7; i < 9; ++i) {
         if(GameController.gameImages[i] == null) {
            GameController.gameImages[i] = new Image2(Platform.loadImage("/M" + i + ".png"));
         }
      }

      for(int i = 5; i < 7; ++i) {
         if(GameController.gameImages[i] == null) {
            GameController.gameImages[i] = new Image2(Platform.loadImage("/p" + i + ".png"));
         }
      }

      for(int i = 9; i < 11; ++i) {
         if(GameController.gameImages[i] == null) {
            GameController.gameImages[i] = new Image2(Platform.loadImage("/q" + i + ".png"));
         }
      }

      for(int i = 11; i < 18; ++i) {
         if(GameController.gameImages[i] == null && i != 12 && i != 16) {
            GameController.gameImages[i] = new Image2(Platform.loadImage("/q" + i + ".png"));
         }
      }

   }

   /**
    * Drops the match image references: images 6, 16 and 17 and game slots 0 to 10, 13, 14 and 17;
    * slots 11 and 15 keep their images.
    */
   protected final void drawGame() {
      GameController.images[6] = null;
      GameController.gameImages[13] = null;
      GameController.gameImages[14] = null;
      GameController.gameImages[17] = null;

      for(int i = 0; i < 2; ++i) {
         GameController.gameImages[i] = null;
      }

      for(int i = 2; i < 5; ++i) {
         GameController.gameImages[i] = null;
      }

      for(int i = 5; i < 7; ++i) {
         GameController.gameImages[i] = null;
      }

      for(int i = 7; i < 9; ++i) {
         GameController.gameImages[i] = null;
      }

      for(int i = 9; i < 11; ++i) {
         GameController.gameImages[i] = null;
      }

      if(GameController.images[16] != null) {
         GameController.images[16] = null;
      }

      if(GameController.images[17] != null) {
         GameController.images[17] = null;
      }

   }

   /**
    * Loads images 34 and 35 while they are missing; loadAssets below clears the same two slots.
    */
   protected final void prepareFrame() {
      if(GameController.images[34] == null) {
         GameController.images[34] = new Image2(Platform.loadImage("/hui.png"));
      }

      if(GameController.images[35] == null) {
         GameController.images[35] = new Image2(Platform.loadImage("/huan.png"));
      }

   }

   protected final void loadAssets() {
      GameController.images[34] = null;
      GameController.images[35] = null;
   }
}
