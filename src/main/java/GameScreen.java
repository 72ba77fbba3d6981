/*
 * Runs the whole app from two shared static fields: onPause advances the step chosen by mode, and
 * onShow paints the screen chosen by nextState, so each transition writes both fields, sometimes
 * to different values. Startup opens the stores, restores saved state, reads language codes and
 * URLs, loads sprites, font and texts, and then picks the first menu. In the menu state, key codes
 * queued by onKeyPressed reach the current Menu once per step. startGame and returnToGame switch
 * to play, where the GameScreen3 board runs each step until a reset, a suspend, a skill tap or a
 * finished game returns control to a menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Abstract controller that runs the app as a state machine. Each onPause call does one step chosen
 * by mode (0 open stores, 1 load, 2 menu, 3 gameplay, 5 orientation message). onShow paints
 * according to nextState (1 start, 2 dialog, 3 game, 4 loading, 5 message, 7 exit screen).
 */
public abstract class GameScreen extends KeyEventAdapter {
	
	/**
	 * Set by the constructor; advanceLoading and refreshTexts reach the subclass through it, so a
	 * subclass must be constructed before they are called.
	 */
	public static GameScreen instance = null;
	/**
	 * Accumulator for the awaitingCommand key sequence: each key 109 or 110 shifts in a 0 or 1
	 * four bits at a time, for at most four keys.
	 */
	private int pendingKeyValue;
	private int keySequenceLength;
	/**
	 * Flips only when key 117 ends a sequence of exactly three 109 presses (value 0, length 3);
	 * any other ending copies it into pendingToggleState.
	 */
	private boolean soundToggle = false;
	private boolean awaitingCommand;
	private boolean pendingToggleState;
	private boolean skipFrame = false;
	private boolean awaitingDigits;
	private byte digitCount;
	private int digitValue;
	protected Menu currentMenu;
	protected Menu primaryWidget;
	protected Menu pauseMenu;
	protected Menu skillShopMenu;
	public static boolean paused = false;
	private boolean resetRequested;
	/**
	 * Counts calls to the base loadStep.
	 */
	static int tickCount;
	public int frameCounter;
	public static RecordStore mainStore;
	public static RecordStore secondaryStore;
	public static byte[] soundFlags;
	public static byte[] musicFlags;
	private Image exitLogo;
	public static int pendingKey;
	static boolean exitRequested;
	private static int initFrameTime;
	private static boolean transitioning;
	public static Sprite2[] animationFrames;
	public static Sprite2[] imageCache;
	public static Sprite2[] tileImages;
	private static byte[] animationFlags;
	/**
	 * Holds the onPause step, while nextState holds the onShow screen.
	 */
	protected static int mode;
	protected static int nextState;
	public static GameScreen3 board;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean firstStart;
	public static int languageCount;
	public static int languageIndex;
	public static String[] languageCodes;
	public static String[] strings;
	public static String portalUrl;
	public static String communityUrl;
	/**
	 * True only when the EnableMRC property is "ON" and /lang supplied an mrcURL entry.
	 */
	private static boolean mrcEnabled;
	private static String mrcUrl;
	public static boolean stateLocked;
	/**
	 * Text and saved mode/nextState pair for the orientation message state 5, restored by
	 * onSizeChanged.
	 */
	private static String[] messageLines;
	private static int savedMode;
	private static int savedNextState;
	public static byte[] recordHeader;
	public static long startTime;
	public static int startTimeSec;
	public static int randomSeed;
	public static Sprite2 introImage;
	public static boolean compactMode;
	/**
	 * Set when the skill shop applies a skill with uses left; the games read it before they undo
	 * or swap.
	 */
	public static boolean confirmDialogOpen;
	
	static {
		soundFlags = new byte[] { 5 };
		musicFlags = new byte[] { 3 };
		GameScreen.mode = 0;
		GameScreen.nextState = 0;
		GameScreen.transitioning = false;
		// -1 means no language has been chosen yet; the load step resets any out-of-range index to
		// 0.
		GameScreen.languageCount = -1;
		GameScreen.languageIndex = -1;
		GameScreen.mrcEnabled = false;
		GameScreen.stateLocked = false;
		// Index 2 holds the sound setting that setOption acts on.
		GameScreen.recordHeader = new byte[] { 0, 0, 0, 0, 0, 1, 0 };
	}
	
	/**
	 * Registers this object as the shared instance and sizes the three sprite tables at 30, 40 and
	 * 30 entries.
	 */
	public GameScreen() {
        GameScreen.instance = this;
        Platform.currentTime();
        GameScreen.animationFrames = new Sprite2[30];
        GameScreen.animationFlags = new byte[30];
        GameScreen.imageCache = new Sprite2[40];
        GameScreen.tileImages = new Sprite2[30];
    }
	
	// 请求切换状态
	public final void requestReset() {
		resetRequested = true;
		GameScreen.pendingKey = 0;
	}

	// 按键事件处理
	public final void onKeyPressed(final int keyCode) {
		// On the exit screen only keys 14 and 15 act: 14 opens the purchase tip link and 15 quits.
		// All other keys are ignored.
		if (GameScreen.nextState == 7) {
			switch (keyCode) {
			case 14: {
				Platform.openUrl(PurchaseScreen.tipTitle);
				break;
			}
			case 15: {
				Platform.exitGame();
				break;
			}
			}
			return;
		}
		// Keys are dropped while the orientation message is up.
		if (GameScreen.mode == 5) {
			return;
		}
		// Runs only on the first key press that gets this far; afterwards initFrameTime is
		// nonzero, so ImageDrawer.init(32) is not repeated.
		if (GameScreen.initFrameTime == 0) {
			GameScreen.initFrameTime = (int) Platform.currentTime();
			ImageDrawer.init(32);
		}
		// Forms carrying flag 0x10000, which createInfoMenu sets, drop key codes 103 and
		// 16.
		if (currentMenu != null && (currentMenu.flags & 0x10000) != 0x0 && (keyCode == 103 || keyCode == 16)) {
			return;
		}
		// A sequence ends on key 117, or on any key other than 109 or 110, or on any key after
		// four nibbles; that ending key is consumed. Example: 109, 109, 109, then 117 gives value
		// 0 at length 3 and toggles soundToggle.
		if (awaitingCommand) {
			if (keyCode == 117) {
				if (pendingKeyValue == 0 && keySequenceLength == 3) {
					soundToggle = !soundToggle;
				} else {
					pendingToggleState = soundToggle;
				}
				awaitingCommand = false;
				return;
			}
			if (keySequenceLength != 4 && keyCode >= 109 && keyCode <= 110) {
				pendingKeyValue = (pendingKeyValue << 4 | keyCode - 109);
				++keySequenceLength;
				return;
			}
			awaitingCommand = false;
		} else {
			// Same nibble scheme with up to 8 digits. 106 submits value and count to
			// handleKey, and any other key cancels and is dropped.
			if (awaitingDigits) {
				if (keyCode == 106) {
					handleKey(digitValue, digitCount);
					awaitingDigits = false;
					return;
				}
				if (digitCount != 8 && keyCode >= 109 && keyCode <= 110) {
					digitValue = (digitValue << 4 | keyCode - 109);
					++digitCount;
					return;
				}
				awaitingDigits = false;
				return;
			}
			// During play, unless stateLocked is set, keys go straight to the board. Otherwise
			// they are stored for the menu step, and a newer key overwrites an older one that is
			// still waiting.
			if (GameScreen.nextState == 3 && !GameScreen.stateLocked) {
				GameScreen.board.onKeyPressed(keyCode);
				return;
			}
			GameScreen.pendingKey = keyCode;
		}
	}

	// 按键释放事件处理
	public final void onKeyReleased(final int keyCode) {
		// Releases are ignored while transitioning is set, which covers the startup steps and
		// startGame.
		if (GameScreen.transitioning) {
			return;
		}
		if (GameScreen.nextState == 3) {
			GameScreen.board.releaseKey(keyCode);
		}
	}

	public final void onPause() {
		switch (GameScreen.mode) {
		case 0: {
			GameScreen.transitioning = true;
			// While nextState is 5, the step only repaints and runs again on the next call.
			if (GameScreen.nextState == 5) {
				Platform.flush();
				return;
			}
			GameScreen.mainStore = Platform.openStore("HUI");
			GameScreen.secondaryStore = Platform.openStore("HUAN");
			// Record 0 is absent only on a first start.
			GameScreen.firstStart = (Platform.readRecord(0) == null);
			// nextState 1 makes onShow call drawLoading, and a queued key 13 there quits the app.
			GameScreen.mode = 1;
			GameScreen.nextState = 1;
			GameScreen.transitioning = false;
			break;
		}
		case 1: {
			GameScreen.transitioning = true;
			// Saved state is restored only on later starts, and onReadState receives record 0 with
			// version 0.
			if (!GameScreen.firstStart) {
				final byte[] data = Platform.readRecord(0);
				if (data != null) {
					final DataStream record = new DataStream();
					record.setData(data, 0, data.length);
					onReadState(0, record);
				}
			}
			// /lang lists the language codes, followed by name/URL string pairs up to end of file.
			// Without it there are no codes, and refreshTexts falls back to "/l18n".
			final DataReader sr = Platform.openResource("/lang");
			int startIndex;
			if (sr == null) {
				GameScreen.languageCodes = null;
				GameScreen.languageCount = 0;
				startIndex = 0;
			} else {
				GameScreen.languageCodes = ImageDrawer.readStrings(sr);
				GameScreen.languageCount = 0;
				// Compacts valid codes to the front. With [en, fr, de] and no fr file the array
				// becomes [en, de, de] and languageCount is 2.
				for (int i = 0; i < GameScreen.languageCodes.length; ++i) {
					final DataReader fr = Platform.openResource("/l18n6__" + GameScreen.languageCodes[i]);
					if (fr == null) {
						GameScreen.languageCodes[i] = null;
					} else {
						GameScreen.languageCodes[GameScreen.languageCount] = GameScreen.languageCodes[i];
						fr.close();
						++GameScreen.languageCount;
					}
				}
				// Only the portal, community and mrc URLs are kept; the other entries are resolved
				// and then discarded.
				while (!sr.isEof()) {
					final String name = sr.readString();
					name.length();
					final String url = sr.readString();
					if ("portalURL".equals(name)) {
						GameScreen.portalUrl = resolveUrl(url);
					}
					if ("bonusURL".equals(name)) {
						resolveUrl(url);
					}
					if ("disneyURL".equals(name)) {
						resolveUrl(url);
					}
					if ("communityURL".equals(name)) {
						GameScreen.communityUrl = resolveUrl(url);
					}
					if ("mrcURL".equals(name)) {
						GameScreen.mrcUrl = resolveUrl(url);
					}
				}
				sr.close();
				// An invalid index, including the initial -1, becomes 0. With more than one
				// language, startIndex 1 then marks that the language menu should be offered.
				// Example: three valid codes and index -1 give index 0 and showLangMenu true.
				if (GameScreen.languageIndex < 0 || GameScreen.languageIndex >= GameScreen.languageCount) {
					GameScreen.languageIndex = 0;
					startIndex = ((GameScreen.languageCount > 1) ? 1 : 0);
				} else {
					startIndex = 0;
				}
			}
			final boolean showLangMenu = startIndex!=0;
			GameScreen.mrcEnabled = "ON".equals(Platform.getAppProperty2("EnableMRC")) && GameScreen.mrcUrl != null;
			boolean mrcValid = true;
			// The device ID is appended as subNo, and any trimmed reply other than "valid" quits
			// the app.
			if (GameScreen.mrcEnabled) {
				final String checkUrl = GameScreen.mrcUrl + "&subNo=" + Platform.getAppProperty2("CarrierDeviceId");
				final String response = Platform.fetchText(checkUrl).trim();
				if (response.equals("valid")) {
					mrcValid = true;
				} else {
					response.equals("expired");
					mrcValid = false;
				}
				if (!mrcValid) {
					Platform.exitGame();
					return;
				}
			}
			// Sprites, font and texts must be loaded before the menus built below, which read
			// strings.
			loadSprites();
			loadLanguage();
			loadStep();
			refreshTexts();
			loadStep();
			// Blocks until onSizeChanged moves nextState off 5. The loop after it polls every 200
			// ms until the subclass's loadStep reports that it is done.
			while (GameScreen.nextState == 5) {
				Platform.sleep(200);
			}
			while (!loadStep()) {
				Platform.sleep(200);
			}
			primaryWidget = createMainWidget();
			skillShopMenu = createSkillShop();
			// On first start, show the language menu when there is a choice, else
			// getRootMenu; later starts go to primaryWidget.
			if (GameScreen.firstStart) {
				if (showLangMenu) {
					setWidget(createLanguageMenu());
				} else {
					setWidget(getRootMenu());
				}
			} else {
				setWidget(primaryWidget);
			}
			// Defaults are applied before the first save, so record 0 written on a first start
			// holds them, and firstStart is false on the next launch.
			initDefaults();
			if (GameScreen.firstStart) {
				saveRecord(0);
			}
			while (GameScreen.nextState == 5) {
				Platform.sleep(200);
			}
			GameScreen.mode = 2;
			GameScreen.nextState = 2;
			// Clears any key pressed during loading so that the first menu does not receive it.
			GameScreen.pendingKey = 0;
			GameScreen.transitioning = false;
			break;
		}
		case 2: {
			// The music state is re-checked on every menu step, so a volume change takes effect
			// here without any other call.
			if (Counter.volume > 0 && !GameScreen.exitRequested) {
				Counter.playTrack(0);
			} else {
				Counter.stopTrack();
			}
			// Menu steps load the game images and release the extra and play sets, which the play
			// step loads again.
			loadGameImages();
			releaseExtraImages();
			releasePlayImages();
			if (resetRequested) {
				resetRequested = false;
				GameScreen.pendingKey = 0;
				if (GameScreen.board == null && !resetRequested) {
					Counter.playTrack(0);
				}
			}
			if (pendingToggleState) {
				pendingToggleState = false;
			}
			// Each queued key is taken and cleared so it is handled once. If handling it changes
			// mode, for example through startGame, the frame pacing below is skipped.
			final int key = GameScreen.pendingKey;
			GameScreen.pendingKey = 0;
			if (key != 0) {
				menuKeyPressed(currentMenu, key);
				if (GameScreen.mode != 2) {
					break;
				}
			}
			// 限制帧率
			final int frameStart = (int) Platform.currentTime();
			Platform.flush();
			// The frame budget is 71 ms. Example: a 20 ms flush leaves 51 ms, which is slept; a 65
			// ms flush leaves 6 ms, below the 10 ms threshold, so there is no sleep.
			final int remaining = 71 - ((int) Platform.currentTime() - frameStart);
			if (remaining > 10) {
				Platform.sleep(Math.min(100, remaining));
				break;
			}
			break;
		}
		case 3: {
			loadExtraImages();
			loadPlayImages();
			// This local reads GameScreen3.suspended, which onSizeChanged sets; it does not read
			// the static paused field.
			final boolean paused = GameScreen3.suspended;
			// A reset or pause moves to the game-over dialog. setWidget drops nextState
			// from 3 to 2, and the game screen is kept for returnToGame.
			if (resetRequested || paused) {
				resetRequested = false;
				GameScreen.board.onPause();
				if (paused) {
					Counter.stopTrack();
				}
				GameScreen.mode = 2;
				pauseMenu.layout();
				setWidget(pauseMenu);
				Platform.flush();
				return;
			}
			if (pendingToggleState) {
				pendingToggleState = false;
			}
			// A tap on a skill icon opens the skill shop over the paused game.
			if (BoardScreen.touched) {
				BoardScreen.touched = false;
				GameScreen.board.onPause();
				GameScreen.mode = 2;
				setWidget(skillShopMenu);
				Platform.flush();
				return;
			}
			// A true result from processFrame means the game finished and control returns to the menu.
			if (GameScreen.board.processFrame()) {
				endGame();
				return;
			}
			break;
		}
		// Only repaints every 200 ms until onSizeChanged restores the saved mode.
		case 5: {
			Platform.flush();
			Platform.sleep(200);
			break;
		}
		}
	}

	/**
	 * Image hooks: the menu step calls loadGameImages plus both release hooks, and the play step
	 * calls both load hooks.
	 */
	protected abstract void loadPlayImages();

	protected abstract void releasePlayImages();

	protected abstract void loadGameImages();

	protected abstract void loadExtraImages();

	protected abstract void releaseExtraImages();

	protected abstract Menu createSkillShop();

	public void showBoardMenu() {
	}

	protected void initDefaults() {
	}

	protected void drawLoading() {
	}

	/**
	 * The base reports loading as done at once. A subclass that returns false keeps the loading
	 * loop polling.
	 */
	protected boolean loadStep() {
		++GameScreen.tickCount;
		return true;
	}

	public static void advanceLoading() {
		// Only has an effect while loading (mode 1).
		if (GameScreen.instance != null && GameScreen.mode == 1) {
			GameScreen.instance.loadStep();
		}
	}

	/**
	 * The font resource at BitmapFont.currentPath is read only when selectLanguage reports true.
	 */
	protected static void loadLanguage() {
		if (!BitmapFont.selectLanguage()) {
			return;
		}
		final DataReader sr = Platform.openResource(BitmapFont.currentPath);
		BitmapFont.load(sr);
		sr.close();
	}

	/**
	 * In "/l", a first unsigned byte gives the number of animation groups, each read into
	 * animationFrames and animationFlags with one loadStep call. Counter data and the subclass's
	 * onLoad data follow.
	 */
	public final void setup() {
		final DataReader sr = Platform.openResource("/l");
		final int count = sr.readByte() & 0xFF;
		for (int i = 0; i < count; ++i) {
			ImageDrawer.readImages(sr, GameScreen.animationFrames, GameScreen.animationFlags, i, -1);
			loadStep();
		}
		Counter.load(sr);
		onLoad(sr);
		sr.close();
	}

	protected void onLoad(final DataReader sr) {
	}

	/**
	 * "/spr" holds the frame data and then the sprites. Every sprite of size 0 after the first one
	 * is replaced by that first one. Example: sizes 3, 0, 5, 0 make slot 3 hold the same object as
	 * slot 1, whose index stays 1.
	 */
	private static void loadSprites() {
		final DataReader sr = Platform.openResource("/spr");
		PieceSprite.initFrames(sr.readShort());
		PieceSprite.readFrames(sr);
		final short spriteCount = sr.readShort();
		PieceSprite.initSprites(spriteCount);
		PieceSprite firstEmpty = null;
		for (int i = 0; i < spriteCount; ++i) {
			PieceSprite spr = new PieceSprite();
			spr.index = i;
			spr.read(sr);
			if (spr.getSize() == 0) {
				if (firstEmpty == null) {
					firstEmpty = spr;
				} else {
					spr = firstEmpty;
				}
			}
			PieceSprite.sprites[i] = spr;
		}
		sr.close();
	}

	/**
	 * Paints one busy frame and stops music before building the board. The base createBoard
	 * returns null, so this relies on a subclass override that returns a board.
	 */
	protected final void startGame() {
		setWidget(null);
		GameScreen.transitioning = true;
		showBusyScreen();
		Counter.stopTrack();
		GameScreen.board = createBoard();
		GameScreen.board.clearExit();
		GameScreen.board.onResume();
		while (GameScreen.nextState == 5) {
			Platform.sleep(300);
		}
		GameScreen.mode = 3;
		GameScreen.nextState = 3;
		GameScreen.transitioning = false;
	}

	protected GameScreen3 createBoard() {
		return null;
	}

	/**
	 * Destroys and clears the board, so code that checks for a null board, such as setOption,
	 * treats the app as being in the menu again.
	 */
	protected void endGame() {
		Counter.stopTrack();
		GameScreen.mode = 2;
		GameScreen.nextState = 2;
		if (GameScreen.board != null) {
			GameScreen.board.onDestroy();
			GameScreen.board = null;
		}
		Counter.playTrack(0);
	}

	/**
	 * Reuses the existing game screen, so board must be non-null.
	 */
	protected final void returnToGame() {
		setWidget(null);
		GameScreen.board.onResume();
		GameScreen.mode = 3;
		GameScreen.nextState = 3;
	}

	public final void onShow() {
		final Painter g;
		(g = Platform.getRenderer()).translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
		GameScreen.screenWidth = 240;
		GameScreen.screenHeight = 320;
		switch (GameScreen.nextState) {
		case 1: {
			if (GameScreen.pendingKey == 13) {
				Platform.exitGame();
				return;
			}
			drawLoading();
			break;
		}
		case 2: {
			paintWidget(currentMenu);
			break;
		}
		case 3: {
			GameScreen.board.draw();
			break;
		}
		case 4: {
			paintBusy();
			break;
		}
		case 5: {
			final Painter gfx = Platform.getRenderer();
			gfx.setColor(0);
			gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			gfx.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			final int h = Platform.getFontHeight(2);
			// Centres the block vertically: 3 lines of height 20 give y = (320 - 60) / 2 = 130.
			int y = (GameScreen.screenHeight - h * GameScreen.messageLines.length) / 2;
			gfx.setColor(16777215);
			for (int i = 0; i < GameScreen.messageLines.length; ++i) {
				gfx.drawText(GameScreen.messageLines[i], GameScreen.screenWidth >> 1, y, 17);
				y += h;
			}
			break;
		}
		case 7: {
			g.setColor(0);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			String text = null;
			if (PurchaseScreen.usePlatformTip) {
				text = PurchaseScreen.tipBody;
			}
			try {
				// The logo image is loaded again on each paint of the exit screen.
				this.exitLogo = Image.createImage("/logo/exit.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			final String[] lines = TextResource.wrapText(text, GameScreen.screenWidth, PurchaseScreen.font, '\n');
			// Subtraction binds before the shift, so y = (320 - height) / 2; a 100-pixel logo
			// gives 110. Anchor 17 is HCENTER | TOP.
			g.graphics.drawImage(this.exitLogo, GameScreen.screenWidth >> 1, GameScreen.screenHeight - this.exitLogo.getHeight() >> 1, 17);
			g.setColor(-1);
			for (int i = 0; i < lines.length; ++i) {
				g.drawText(lines[i], GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) + (i - 1) * GameCanvas.lineHeight, 17);
			}
			// Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, which pin the two labels to the
			// lower corners.
			g.drawText("\u786e\u5b9a", 0, GameScreen.screenHeight, 36);
			g.drawText("\u9000\u51fa", GameScreen.screenWidth, GameScreen.screenHeight, 40);
			break;
		}
		}
	}

	/**
	 * Setting the current widget again does nothing, so updateLabels is not rerun. Passing null
	 * clears the current menu.
	 */
	public void setWidget(Menu widget) {
		if (currentMenu == widget) {
			return;
		}
		currentMenu = null;
		if (widget != null) {
			currentMenu = widget;
			// Showing a widget during gameplay switches painting to the dialog. Passing null
			// leaves nextState unchanged.
			if (GameScreen.nextState == 3) {
				GameScreen.nextState = 2;
			}
			currentMenu.updateLabels();
		}
	}

	/**
	 * Builds a top-left anchored list (anchor 20) whose listener is the shared instance.
	 */
	public static Menu createListMenu() {
		final int h = ImageDrawer.scale(80, 40);
		final Menu button = new Menu(GameScreen.screenWidth - 50, h);
		button.x = 15;
		button.y = 80;
		button.maxHeight = button.height;
		button.anchor = 20;
		button.flags = 32;
		button.listener = GameScreen.instance;
		return button;
	}

	/**
	 * Items built here use colour 3 normally and colour 2 when focused.
	 */
	public static MenuItem createOptionMenu(final int id, final String[] opts) {
		final MenuItem item = new MenuItem(0, id);
		item.normalColor = 3;
		item.focusColor = 2;
		item.labels = opts;
		return item;
	}

	public static MenuItem createTextMenu(final String text) {
		final MenuItem item = new MenuItem(0, text);
		item.normalColor = 3;
		item.focusColor = 2;
		return item;
	}

	public static MenuItem createWidgetMenu(final int id, final Menu frm) {
		final MenuItem item = new MenuItem(3, id);
		item.data = frm;
		return item;
	}

	/**
	 * The form is centred horizontally and hangs from y 30 (anchor 17). The left item acts as
	 * select and the right item as back.
	 */
	protected final Menu createMessageMenu(final String text, final MenuItem left, final MenuItem right) {
		final int btnH = ImageDrawer.scale(30, 60);
		final Menu form = new Menu(GameScreen.screenWidth - 50, btnH);
		form.flags |= 0x10;
		form.x = GameScreen.screenWidth >> 1;
		form.y = 30;
		form.anchor = 17;
		form.addText(text);
		form.selectItem = left;
		form.backItem = right;
		form.layout();
		form.listener = this;
		return form;
	}

	protected final Menu createChoiceMenu(final String text, final MenuItem left, final MenuItem right) {
		final int btnH = ImageDrawer.scale(30, 60);
		final Menu form = new Menu(GameScreen.screenWidth - 50, btnH);
		form.flags |= 0x10;
		form.x = GameScreen.screenWidth >> 1;
		form.y = 30;
		form.anchor = 17;
		form.addText(text);
		form.selectItem = left;
		form.backItem = right;
		form.layout();
		form.listener = this;
		return form;
	}

	/**
	 * The optional link to frm uses item ID 10 here and ID 5 in createInfoMenu.
	 */
	protected final Menu createConfirmMenu(final MenuItem item, final Menu frm, final String text) {
		MenuItem link = null;
		if (frm != null) {
			link = createWidgetMenu(10, frm);
		}
		return createMessageMenu(text, item, link);
	}

	protected final Menu createInfoMenu(final MenuItem item, final Menu frm, final String text) {
		MenuItem link = null;
		if (frm != null) {
			link = createWidgetMenu(5, frm);
		}
		final String code = GameScreen.languageCodes[GameScreen.languageIndex].toLowerCase();
		String label;
		// For the "us" language code, strings[83] is appended after a "||" separator.
		if (code.equals("us")) {
			label = text + "||" + GameScreen.strings[83];
		} else {
			label = text;
		}
		final Menu f = createMessageMenu(label, item, link);
		f.flags |= 0x10000;
		return f;
	}

	public static final int getImageWidth(final int id) {
		if (GameScreen.imageCache[id] != null) {
			return GameScreen.imageCache[id].image.getWidth();
		}
		return id;
	}

	public static final int getImageHeight(final int id) {
		if (GameScreen.imageCache[id] != null) {
			return GameScreen.imageCache[id].image.getHeight();
		}
		return id;
	}

	protected static Menu createPanelMenu() {
		final int h = ImageDrawer.scale(45, 40);
		final Menu f = new Menu(GameScreen.screenWidth - 20, h);
		f.flags = 264;
		f.anchor = 20;
		f.x = 10;
		f.y = 45;
		return f;
	}

	protected static void setWidgetText(final Menu widget, final String text) {
		widget.addText(text);
	}

	/**
	 * Adds one item per language code, showing the "/lp__" picture when present and the code text
	 * otherwise. Each item's ID is its index in languageCodes. selectedIndex is set to -1 after
	 * layout, so no item starts selected.
	 */
	protected Menu createLanguageMenu() {
		final int formH = ImageDrawer.scale(80, 40);
		final Menu formMenu = new Menu(GameScreen.screenWidth - 50, formH);
		formMenu.flags |= 2592;
		formMenu.anchor = 20;
		formMenu.x = GameScreen.screenWidth / 8;
		formMenu.y = 80;
		int tallest = 0;
		for (int i = 0; i < GameScreen.languageCodes.length; ++i) {
			final Sprite2 img = Platform.loadSpriteResource("/lp__" + GameScreen.languageCodes[i]);
			MenuItem item;
			if (img != null) {
				tallest = Math.max(tallest, img.image.getHeight());
				item = formMenu.add(new MenuItem(0, img));
			} else {
				item = formMenu.add(new MenuItem(0, GameScreen.languageCodes[i]));
			}
			item.id = (byte)i;
		}
		final Sprite2 ok = Platform.loadSpriteResource("/lpok");
		formMenu.selectItem = new MenuItem(4, ok);
		formMenu.listener = this;
		formMenu.layout();
		formMenu.selectedIndex = -1;
		return formMenu;
	}

	protected void paintWidget(final Menu menu) {
		if (menu == null) {
			return;
		}
		// A negative maxHeight marks a menu that has not been laid out; the first paint fixes its
		// height and lays it out.
		if (menu.maxHeight < 0) {
			menu.maxHeight = menu.height;
			menu.layout();
		}
		final Painter g = Platform.getRenderer();
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		// A menu with flags exactly 147 and its first item selected gets a black background and a
		// sound on/off line. Music is started or stopped to match the volume on every such paint.
		if (menu.selectedIndex == 0 && menu.flags == 147) {
			g.setColor(0);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			paintOverlay(menu);
			g.setColor(-1);
			g.drawText("\u58f0\u97f3\uff1a", 100, 160, 17);
			if (Counter.volume > 0) {
				g.drawText("\u5f00", 150, 160, 17);
			} else {
				g.drawText("\u5173", 150, 160, 17);
			}
			if (Counter.volume != 0) {
				Counter.playTrack(0);
			} else {
				Counter.stopTrack();
			}
		} else {
			paintOverlay(menu);
		}
		menu.paint(g);
		// Returns the translation to the origin after the menu has painted.
		g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
	}

	protected void paintOverlay(final Menu menu) {
	}

	protected static void layoutMenu(final Menu menu) {
		menu.maxHeight = menu.height;
		menu.layout();
	}

	public void drawArrows(final boolean down, final boolean up, final boolean left, final boolean right) {
	}

	/**
	 * Record 0 holds what onWriteState writes; onReadState reads it back at start.
	 */
	public final void saveRecord(final int index) {
		final DataStream record = new DataStream();
		// The state must fit in 1024 bytes, and only the written prefix is stored. The index is
		// passed to onWriteState as its version, while the data always goes to record 0.
		final byte[] buf = new byte[1024];
		record.setData(buf, 0, buf.length);
		onWriteState(index, record);
		Platform.writeRecord(0, buf, record.getPosition());
	}

	protected void onReadState(final int version, final DataStream record) {
	}

	protected void onWriteState(final int version, final DataStream record) {
	}

	protected static final void refreshTexts() {
		String fileName = "/l18n";
		if (GameScreen.languageCodes != null) {
			fileName = "/l18n6__" + GameScreen.languageCodes[GameScreen.languageIndex];
		}
		System.out.println(fileName);
		final DataReader sr = Platform.openResource(fileName);
		// Skips the header fields that come before the string table.
		sr.readShort();
		sr.readInt();
		sr.readShort();
		GameScreen.strings = mergeStrings(GameScreen.strings, sr);
		// Entry 50 is built from entries 47 and 48. Entries 50 to 53 are written after the merge,
		// so the table must have more than 53 slots.
		GameScreen.strings[50] = GameScreen.strings[47] + " / " + GameScreen.strings[48];
		GameScreen.strings[51] = "//";
		GameScreen.strings[52] = "////";
		GameScreen.strings[53] = "//////";
		// Skips one more short before the subclass reads its extra strings.
		sr.readShort();
		instance.readExtraStrings(sr);
		sr.close();
		final Menu frm = instance.currentMenu;
		if (frm != null) {
			frm.updateLabels();
		}
	}

	protected void readExtraStrings(final DataReader sr) {
	}

	/**
	 * Copies new strings into the existing array in place, so any holder of the old array sees the
	 * new text. Slots past the new table keep their old values, and a longer new table would
	 * overrun the old array.
	 */
	public static String[] mergeStrings(String[] msgOld, final DataReader sr) {
		final String[] msgNew = ImageDrawer.readStrings(sr);
		if (msgOld == null) {
			msgOld = msgNew;
		} else {
			for (int i = 0; i < msgNew.length; ++i) {
				msgOld[i] = msgNew[i];
			}
		}
		return msgOld;
	}

	protected void menuKeyPressed(final Menu widget, final int value) {
		if (widget == null) {
			return;
		}
		widget.handleKey(value);
	}

	/**
	 * Flags the busy screen only for one flush, so onShow calls paintBusy once, and then restores
	 * the previous screen.
	 */
	protected static void showBusyScreen() {
		final int old = GameScreen.nextState;
		GameScreen.nextState = 4;
		Platform.flush();
		GameScreen.nextState = old;
	}

	protected void paintBusy() {
	}

	protected boolean handleKey(final int code, final int length) {
		return true;
	}

	protected Menu getRootMenu() {
		return primaryWidget;
	}

	protected abstract Menu createMainWidget();

	protected abstract void bindMenu(final MenuItem item, final Menu menu);

	protected void paintItem(final Menu menu, final MenuItem item, final int y) {
	}

	protected static void openPortal(final String text) {
		Counter.stopTrack();
		Platform.openUrl(text);
	}

	/**
	 * URLs starting with "jad:" come from app properties. "jad:P" returns property P. "jad:P|B"
	 * returns B + "&url=" + the encoded property, or the property alone when the result exceeds
	 * 128 chars. A missing property gives null. Example: P = "a b" gives "B&url=a+b".
	 */
	private static String resolveUrl(final String url) {
		final String id = "jad:";
		if (!url.startsWith(id)) {
			return url;
		}
		final String suffix = url.substring(id.length());
		String param;
		final int delimiter = suffix.lastIndexOf('|');
		if (delimiter != -1 && suffix.substring(delimiter + 1).trim().length() != 0) {
			param = suffix.substring(0, delimiter);
			final String base = suffix.substring(delimiter + 1);
			final String value = Platform.getAppProperty2(param);
			if (value == null) {
				return null;
			}
			final String result = base + "&url=" + urlEncode(value);
			if (result.length() > 128) {
				return value;
			}
			return result;
		} else {
			if (delimiter == -1) {
				param = suffix;
			} else {
				param = suffix.substring(0, delimiter);
			}
			return Platform.getAppProperty2(param);
		}
	}

	/**
	 * A space becomes '+', letters, digits and "-_." are kept, and any other char becomes '%' plus
	 * ImageDrawer.toRadix of its value.
	 */
	private static String urlEncode(final String str) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); ++i) {
			final char ch = str.charAt(i);
			if (ch == ' ') {
				sb.append("+");
			} else if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
				sb.append(ch);
			} else if (ch == '-' || ch == '_' || ch == '.') {
				sb.append(ch);
			} else {
				sb.append("%");
				sb.append(ImageDrawer.toRadix(ch, 16));
			}
		}
		return sb.toString();
	}

	/**
	 * A touch selects the menu item under it, or goes to the game screen during play.
	 */
	public final void onPointerPressed(final int x, final int y) {
		if (GameScreen.nextState == 3) {
			GameScreen.board.onPointerPressed(x, y);
		} else if (GameScreen.nextState == 2 && currentMenu != null) {
			currentMenu.handlePointer(x, y);
		}
	}

	/**
	 * Lifting the touch from a menu item activates it, as the fire key does.
	 */
	public final void onPointerReleased(final int x, final int y) {
		if (GameScreen.nextState == 2 && currentMenu != null) {
			currentMenu.checkHit(x, y);
		}
	}

	public final void onSizeChanged(final int width, final int height) {
		// A height of 240 enters the message state. The check on nextState 5 keeps savedState
		// from being overwritten with 5.
		if (height == 240) {
			if (GameScreen.nextState == 5) {
				return;
			}
			if (GameScreen.board != null) {
				GameScreen3.suspended = true;
			}
			String msg = "Orientation not supported";
			if (GameScreen.strings != null && GameScreen.strings[82] != null) {
				msg = GameScreen.strings[82];
			}
			// Uses strings[82] once texts are loaded and wraps the message to the new width.
			GameScreen.messageLines = BitmapFont.wrapText(2, msg, width);
			GameScreen.savedMode = GameScreen.mode;
			GameScreen.savedNextState = GameScreen.nextState;
			GameScreen.mode = 5;
			GameScreen.nextState = 5;
		} else if (GameScreen.nextState == 5) {
			GameScreen.mode = GameScreen.savedMode;
			GameScreen.nextState = GameScreen.savedNextState;
			GameScreen.screenWidth = width;
			GameScreen.screenHeight = height;
		}
	}

	/**
	 * Stores the value as a byte. Index 2 also drives music: 0 stops it and any other value plays
	 * track 0.
	 */
	public static void setOption(final int idx, final int value) {
		final int oldValue = GameScreen.recordHeader[idx];
		GameScreen.recordHeader[idx] = (byte)value;
		if (idx == 2) {
			if (value == 0) {
				Counter.stopTrack();
			} else {
				Counter.playTrack(0);
				if (oldValue == 0 && GameScreen.board == null) {
					Counter.playTrack(0);
				}
			}
		}
	}

	public static final byte getOption(final int idx) {
		return GameScreen.recordHeader[2];
	}

	public static void reloadAnimations() {
		final DataReader sr = Platform.openResource("/l");
		final int count = sr.readByte() & 0xFF;
		for (int i = 0; i < count; ++i) {
			ImageDrawer.readImages(sr, GameScreen.animationFrames, GameScreen.animationFlags, i, -1);
			GameScreen.animationFrames = null;
		}
		Counter.load(sr);
	}
}
