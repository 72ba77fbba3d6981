import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Abstract controller that runs the app as a state machine. Each onPause call does one step chosen
 * by stateCode (0 open stores, 1 load, 2 menu, 3 gameplay, 5 orientation message). onShow paints
 * according to screenState (1 start, 2 dialog, 3 game, 4 loading, 5 message, 7 exit screen).
 */
public abstract class GameScreen extends KeyEventAdapter {
	
	/**
	 * Set by the constructor, so it refers to the last controller built.
	 */
	public static GameController instance = null;
	private int pendingKeyValue;
	private int keySequenceLength;
	private boolean soundToggle = false;
	private boolean awaitingCommand;
	private boolean pendingToggleState;
	private boolean skipFrame = false;
	private boolean awaitingDigits;
	private byte digitCount;
	private int digitValue;
	protected Form currentWidget;
	protected Form defaultWidget;
	protected Form gameOverWidget;
	protected Form mainWidget;
	public static boolean paused = false;
	private boolean resetRequested;
	static int readyCheckCount;
	public int frameCounter;
	public static RecordStore uiStore;
	public static RecordStore animStore;
	public static byte[] versionKeyA;
	public static byte[] versionKeyB;
	private Image exitLogo;
	public static int pendingKey;
	static boolean soundLocked;
	private static int initFrameTime;
	private static boolean transitioning;
	public static Image2[] animationFrames;
	public static Image2[] imageCache;
	public static Image2[] spriteTable;
	private static byte[] animationFlags;
	protected static int stateCode;
	protected static int screenState;
	public static GameScreen gameState;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean hasLanguage;
	public static int validLanguageCount;
	public static int languageIndex;
	public static String[] languageCodes;
	public static String[] localizedStrings;
	public static String portalUrl;
	public static String communityUrl;
	private static boolean mrcEnabled;
	private static String mrcUrl;
	public static boolean stateLocked;
	private static String[] messageLines;
	private static int savedState;
	private static int savedPhase;
	private static byte[] settingBytes;
	
	static {
		versionKeyA = new byte[] { 5 };
		versionKeyB = new byte[] { 3 };
		GameController.stateCode = 0;
		GameController.screenState = 0;
		GameController.transitioning = false;
		GameController.validLanguageCount = -1;
		GameController.languageIndex = -1;
		GameController.mrcEnabled = false;
		GameController.stateLocked = false;
		// Index 2 holds the sound setting that setOptionValue acts on.
		GameController.settingBytes = new byte[] { 0, 0, 0, 0, 0, 1, 0 };
	}
	
	public GameController() {
        GameController.instance = this;
        Platform.currentTime();
        GameController.animationFrames = new Image2[30];
        GameController.animationFlags = new byte[30];
        GameController.imageCache = new Image2[40];
        GameController.spriteTable = new Image2[30];
    }
	
	// 请求切换状态
	public final void requestReset() {
		resetRequested = true;
		GameController.pendingKey = 0;
	}

	// 按键事件处理
	public final void onKeyPressed(final int keyCode) {
		if (GameController.screenState == 7) {
			switch (keyCode) {
			case 14: {
				Platform.openUrl(Settings.exitUrl);
				break;
			}
			case 15: {
				Platform.exit();
				break;
			}
			}
			return;
		}
		if (GameController.stateCode == 5) {
			return;
		}
		// Runs only on the first key press that gets this far; afterwards initFrameTime is
		// nonzero, so Painter.init(32) is not repeated.
		if (GameController.initFrameTime == 0) {
			GameController.initFrameTime = (int) Platform.currentTime();
			Painter.init(32);
		}
		// Forms carrying flag 0x10000, which createLocalizedButton sets, drop key codes 103 and
		// 16.
		if (currentWidget != null && (currentWidget.flags & 0x10000) != 0x0 && (keyCode == 103 || keyCode == 16)) {
			return;
		}
		// Key codes 109 and 110 are shifted in as 4-bit nibbles of value 0 and 1, up to 4 of them,
		// and 117 ends the sequence. Pressing 109,109,109 then 117 gives value 0 and length 3,
		// which flips soundToggle.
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
			// Any other key ends the sequence and is discarded, not stored in pendingKey.
			awaitingCommand = false;
		} else {
			// Same nibble scheme with up to 8 digits. 106 submits value and count to
			// shouldHandleKey, and any other key cancels and is dropped.
			if (awaitingDigits) {
				if (keyCode == 106) {
					shouldHandleKey(digitValue, digitCount);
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
			// During unlocked gameplay keys go straight to the game screen; otherwise they wait in
			// pendingKey for the next menu tick.
			if (GameController.screenState == 3 && !GameController.stateLocked) {
				GameController.gameState.onKeyPressed(keyCode);
				return;
			}
			GameController.pendingKey = keyCode;
		}
	}

	// 按键释放事件处理
	public final void onKeyReleased(final int keyCode) {
		// Releases are ignored while a transition is loading.
		if (GameController.transitioning) {
			return;
		}
		if (GameController.screenState == 3) {
			GameController.gameState.onKeyReleased(keyCode);
		}
	}

	public final void onPause() {
		switch (GameController.stateCode) {
		case 0: {
			GameController.transitioning = true;
			// While the orientation message is up, only repaint and stay in state 0 so the next
			// call retries.
			if (GameController.screenState == 5) {
				Platform.repaint();
				return;
			}
			GameController.uiStore = Platform.openRecordStore("HUI");
			GameController.animStore = Platform.openRecordStore("HUAN");
			// hasLanguage is true only when record 0 is absent, which marks a first start.
			GameController.hasLanguage = (Platform.readRecord(0) == null);
			GameController.stateCode = 1;
			GameController.screenState = 1;
			GameController.transitioning = false;
			break;
		}
		case 1: {
			GameController.transitioning = true;
			if (!GameController.hasLanguage) {
				final byte[] arr = Platform.readRecord(0);
				if (arr != null) {
					new Accumulator().clear(arr, 0, arr.length);
				}
			}
			final DataReader sr = Platform.openResource("/lang");
			int startIndex;
			if (sr == null) {
				GameController.languageCodes = null;
				GameController.validLanguageCount = 0;
				startIndex = 0;
			} else {
				GameController.languageCodes = Painter.readStrings(sr);
				GameController.validLanguageCount = 0;
				// Compacts valid codes to the front. With [en, fr, de] and no fr file the array
				// becomes [en, de, de] and validLanguageCount is 2.
				for (int i = 0; i < GameController.languageCodes.length; ++i) {
					final DataReader fr = Platform.openResource("/l18n6__" + GameController.languageCodes[i]);
					if (fr == null) {
						GameController.languageCodes[i] = null;
					} else {
						GameController.languageCodes[GameController.validLanguageCount] = GameController.languageCodes[i];
						fr.close();
						++GameController.validLanguageCount;
					}
				}
				// The rest of /lang is name/value pairs. Known names store a resolved URL, and
				// unknown names are skipped.
				while (!sr.isEof()) {
					final String name = sr.readString();
					name.length();
					final String url = sr.readString();
					if ("portalURL".equals(name)) {
						GameController.portalUrl = resolveUrl(url);
					}
					if ("bonusURL".equals(name)) {
						resolveUrl(url);
					}
					if ("disneyURL".equals(name)) {
						resolveUrl(url);
					}
					if ("communityURL".equals(name)) {
						GameController.communityUrl = resolveUrl(url);
					}
					if ("mrcURL".equals(name)) {
						GameController.mrcUrl = resolveUrl(url);
					}
				}
				sr.close();
				// The initial index of -1 always lands here on first load. The language menu is
				// offered only when more than one language is valid.
				if (GameController.languageIndex < 0 || GameController.languageIndex >= GameController.validLanguageCount) {
					GameController.languageIndex = 0;
					startIndex = ((GameController.validLanguageCount > 1) ? 1 : 0);
				} else {
					startIndex = 0;
				}
			}
			final boolean showLangMenu = startIndex!=0;
			// The check runs only when EnableMRC is "ON" and /lang gave an mrcURL. Any reply other
			// than "valid" exits the app.
			GameController.mrcEnabled = "ON".equals(Platform.getAppProperty("EnableMRC")) && GameController.mrcUrl != null;
			boolean mrcValid = true;
			if (GameController.mrcEnabled) {
				final String checkUrl = GameController.mrcUrl + "&subNo=" + Platform.getAppProperty("CarrierDeviceId");
				final String response = Platform.fetchUrl(checkUrl).trim();
				if (response.equals("valid")) {
					mrcValid = true;
				} else {
					response.equals("expired");
					mrcValid = false;
				}
				if (!mrcValid) {
					Platform.exit();
					return;
				}
			}
			loadSprites();
			loadResourceBundle();
			checkReady();
			// Needs languageIndex settled above, because it picks the string file by that index.
			loadLanguageStrings();
			checkReady();
			// Loading does not continue while the orientation message is shown.
			while (GameController.screenState == 5) {
				Platform.sleep(200);
			}
			while (!checkReady()) {
				Platform.sleep(200);
			}
			defaultWidget = createRootWidget();
			mainWidget = createPanel();
			// On first start, show the language menu when there is a choice, else
			// getCurrentWidget; later starts go to defaultWidget.
			if (GameController.hasLanguage) {
				if (showLangMenu) {
					final Form langMenu = createLanguageMenu();
					setActiveWidget(langMenu);
				} else {
					setActiveWidget(getCurrentWidget());
				}
			} else {
				setActiveWidget(defaultWidget);
			}
			onTick();
			if (GameController.hasLanguage) {
				// Writing record 0 makes later starts take the non-first-start path.
				saveSettings(0);
			}
			while (GameController.screenState == 5) {
				Platform.sleep(200);
			}
			GameController.stateCode = 2;
			GameController.screenState = 2;
			GameController.pendingKey = 0;
			GameController.transitioning = false;
			break;
		}
		case 2: {
			if (ScoreBoard.volume > 0 && !GameController.soundLocked) {
				ScoreBoard.play(0);
			} else {
				Sound.update();
			}
			initScreen();
			loadAssets();
			drawGame();
			if (resetRequested) {
				resetRequested = false;
				GameController.pendingKey = 0;
				if (GameController.gameState == null && !resetRequested) {
					ScoreBoard.play(0);
				}
			}
			if (pendingToggleState) {
				pendingToggleState = false;
			}
			// The key is cleared before dispatch, so a key arriving during handling is kept for
			// the next tick.
			final int keyCode2 = GameController.pendingKey;
			GameController.pendingKey = 0;
			if (keyCode2 != 0) {
				setWidgetValue(currentWidget, keyCode2);
				// A handler that left the menu state, such as startGame, skips this tick's repaint
				// and frame delay.
				if (GameController.stateCode != 2) {
					break;
				}
			}
			// 限制帧率
			final int frameStart = (int) Platform.currentTime();
			Platform.repaint();
			// Aims at about 71 ms per frame. A 20 ms repaint leaves 51 ms of sleep; a 65 ms
			// repaint leaves 6 ms, which is under the 10 ms threshold, so there is no sleep. Sleep
			// is capped at 100 ms.
			final int remaining = 71 - ((int) Platform.currentTime() - frameStart);
			if (remaining > 10) {
				Platform.sleep(Math.min(100, remaining));
				break;
			}
			break;
		}
		case 3: {
			prepareFrame();
			updateGame();
			final boolean paused = GameScreen.paused;
			// A reset or pause moves to the game-over dialog. setActiveWidget drops screenState
			// from 3 to 2, and the game screen is kept for resumeGame.
			if (resetRequested || paused) {
				resetRequested = false;
				GameController.gameState.resetInput();
				if (paused) {
					ScoreBoard.stop();
				}
				GameController.stateCode = 2;
				gameOverWidget.layout();
				setActiveWidget(gameOverWidget);
				Platform.repaint();
				return;
			}
			if (pendingToggleState) {
				pendingToggleState = false;
			}
			// A true result from runFrame means the game finished and control returns to the menu.
			if (GameController.gameState.runFrame()) {
				returnToMenu();
				return;
			}
			break;
		}
		case 5: {
			Platform.repaint();
			Platform.sleep(200);
			break;
		}
		}
	}

	protected abstract void updateGame();

	protected abstract void drawGame();

	protected abstract void initScreen();

	protected abstract void prepareFrame();

	protected abstract void loadAssets();

	protected abstract Form createPanel();

	public void onHide() {
	}

	protected void onTick() {
	}

	protected void onStart() {
	}

	protected boolean checkReady() {
		++GameController.readyCheckCount;
		return true;
	}

	public static void advanceLoading() {
		// Only has an effect while loading (stateCode 1).
		if (GameController.instance != null && GameController.stateCode == 1) {
			GameController.instance.checkReady();
		}
	}

	protected static void loadResourceBundle() {
		// Without a locale font there is nothing to load.
		if (!FontRenderer.selectLocaleFont()) {
			return;
		}
		final DataReader sr = Platform.openResource(FontRenderer.currentFontPath);
		FontRenderer.loadFontData(sr);
		sr.close();
	}

	public final void loadAnimations() {
		final DataReader sr = Platform.openResource("/l");
		// The count is read as an unsigned byte (0–255). Frames fill the arrays from index 0 in
		// file order.
		final int count = sr.readByte() & 0xFF;
		for (int i = 0; i < count; ++i) {
			Painter.readImage(sr, GameController.animationFrames, GameController.animationFlags, i, -1);
			checkReady();
		}
		ScoreBoard.load(sr);
		readExtraData(sr);
		sr.close();
	}

	protected void readExtraData(final DataReader sr) {
	}

	private static void loadSprites() {
		final DataReader sr = Platform.openResource("/spr");
		Sprite2.initFrames(sr.readShort());
		Sprite2.readFrames(sr);
		final short numindex = sr.readShort();
		Sprite2.initSprites(numindex);
		Sprite2 dummy = null;
		for (int i = 0; i < numindex; ++i) {
			Sprite2 spr = new Sprite2();
			spr.index = i;
			spr.read(sr);
			// All zero-size sprites share the first such instance; later ones are replaced by it,
			// so their slot holds an object whose index is the first one's.
			if (spr.getSize() == 0) {
				if (dummy == null) {
					dummy = spr;
				} else {
					spr = dummy;
				}
			}
			Sprite2.sprites[i] = spr;
		}
		sr.close();
	}

	protected final void startGame() {
		setActiveWidget(null);
		// Set before the loading screen so key releases are ignored until gameplay starts.
		GameController.transitioning = true;
		runLoadingStep();
		ScoreBoard.stop();
		GameController.gameState = createGameScreen();
		GameController.gameState.clearResult();
		GameController.gameState.init();
		// Gameplay state is entered only after any orientation message is cleared.
		while (GameController.screenState == 5) {
			Platform.sleep(300);
		}
		GameController.stateCode = 3;
		GameController.screenState = 3;
		GameController.transitioning = false;
	}

	/**
	 * Subclasses must override this before startGame is used, since startGame calls methods on the
	 * result.
	 */
	protected GameScreen createGameScreen() {
		return null;
	}

	protected void returnToMenu() {
		ScoreBoard.stop();
		GameController.stateCode = 2;
		GameController.screenState = 2;
		if (GameController.gameState != null) {
			GameController.gameState.onHide();
			GameController.gameState = null;
		}
		ScoreBoard.play(0);
	}

	/**
	 * Reuses the existing game screen, so gameState must be non-null.
	 */
	protected final void resumeGame() {
		setActiveWidget(null);
		GameController.gameState.init();
		GameController.stateCode = 3;
		GameController.screenState = 3;
	}

	public final void onShow() {
		final GraphicsWrapper g;
		(g = Platform.getGraphics()).translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
		GameController.screenWidth = 320;
		GameController.screenHeight = 240;
		switch (GameController.screenState) {
		case 1: {
			// Key 13 on the start screen exits.
			if (GameController.pendingKey == 13) {
				Platform.exit();
				return;
			}
			onStart();
			break;
		}
		case 2: {
			paintDialog(currentWidget);
			break;
		}
		case 3: {
			GameController.gameState.update();
			break;
		}
		case 4: {
			onPaintIdle();
			break;
		}
		case 5: {
			final GraphicsWrapper gfx = Platform.getGraphics();
			gfx.setColor(0);
			gfx.setClip(0, 0, 320, 240);
			gfx.fillRect(0, 0, 320, 240);
			final int h = Platform.getFontHeight(2);
			// Centres the block vertically: 3 lines of height 20 give y = (240 - 60) / 2 = 90.
			int y = (240 - h * GameController.messageLines.length) / 2;
			gfx.setColor(16777215);
			for (int i = 0; i < GameController.messageLines.length; ++i) {
				gfx.drawText(GameController.messageLines[i], 160, y, 17);
				y += h;
			}
			break;
		}
		case 7: {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			String text = null;
			if (Settings.hasExitText) {
				text = Settings.exitText;
			}
			try {
				this.exitLogo = Image.createImage("/logo/exit.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			final String[] string = TextUtils.splitLines(text, GameController.screenWidth, Settings.exitFont, '\n');
			// Subtraction binds before the shift, so y = (240 - height) / 2; a 100-pixel logo
			// gives 70. Anchor 17 is HCENTER | TOP.
			g.graphics.drawImage(this.exitLogo, 160, 240 - this.exitLogo.getHeight() >> 1, 17);
			g.setColor(-1);
			for (int i = 0; i < string.length; ++i) {
				// The first line sits one line height above the vertical centre.
				g.drawText(string[i], GameController.screenWidth >> 1, (GameController.screenHeight >> 1) + (i - 1) * GameCanvas.fontLineHeight, 17);
			}
			g.drawText("\u786e\u5b9a", 0, GameController.screenHeight, 36);
			g.drawText("\u9000\u51fa", GameController.screenWidth, GameController.screenHeight, 40);
			break;
		}
		}
	}

	public void setActiveWidget(Form widget) {
		// Setting the same widget again does not refresh it.
		if (currentWidget == widget) {
			return;
		}
		currentWidget = null;
		if (widget != null) {
			currentWidget = widget;
			// Showing a widget during gameplay switches painting to the dialog. Passing null
			// leaves screenState unchanged.
			if (GameController.screenState == 3) {
				GameController.screenState = 2;
			}
			currentWidget.refresh();
		}
	}

	public static Form createButton() {
		final int h = Painter.scale(80, 40);
		final Form button = new Form(GameController.screenWidth - 50, h);
		button.x = 15;
		button.y = 80;
		button.focus = button.defaultFocus;
		button.anchor = 20;
		button.flags = 32;
		button.listener = GameController.instance;
		return button;
	}

	public static MenuItem createOption(final int id, final String[] opts) {
		final MenuItem item = new MenuItem(0, id);
		item.textStyle = 3;
		item.textAlign = 2;
		item.options = opts;
		return item;
	}

	public static MenuItem createTextItem(final String text) {
		final MenuItem item = new MenuItem(0, text);
		item.textStyle = 3;
		item.textAlign = 2;
		return item;
	}

	public static MenuItem createLinkItem(final int id, final Form frm) {
		final MenuItem item = new MenuItem(3, id);
		item.target = frm;
		return item;
	}

	protected final Form createLabeledButton(final String text, final MenuItem left, final MenuItem right) {
		final int btnH = Painter.scale(30, 60);
		final Form form = new Form(GameController.screenWidth - 50, btnH);
		form.flags |= 0x10;
		form.x = GameController.screenWidth >> 1;
		form.y = 30;
		form.anchor = 17;
		form.setText(text);
		form.leftItem = left;
		form.rightItem = right;
		form.layout();
		form.listener = this;
		return form;
	}

	protected final Form createCenteredButton(final String text, final MenuItem left, final MenuItem right) {
		final int btnH = Painter.scale(30, 60);
		final Form form = new Form(GameController.screenWidth - 50, btnH);
		form.flags |= 0x10;
		form.x = GameController.screenWidth >> 1;
		form.y = 30;
		form.anchor = 17;
		form.setText(text);
		form.leftItem = left;
		form.rightItem = right;
		form.layout();
		form.listener = this;
		return form;
	}

	protected final Form createButtonWithWidget(final MenuItem item, final Form frm, final String text) {
		MenuItem link = null;
		if (frm != null) {
			link = createLinkItem(10, frm);
		}
		return createLabeledButton(text, item, link);
	}

	protected final Form createLocalizedButton(final MenuItem item, final Form frm, final String text) {
		MenuItem link = null;
		if (frm != null) {
			link = createLinkItem(5, frm);
		}
		// Requires loaded language codes and strings. Only "us" (case-insensitive) gets string 83
		// appended after "||".
		final String code = GameController.languageCodes[GameController.languageIndex].toLowerCase();
		String label;
		if (code.equals("us")) {
			label = text + "||" + GameController.localizedStrings[83];
		} else {
			label = text;
		}
		final Form f = createLabeledButton(label, item, link);
		f.flags |= 0x10000;
		return f;
	}

	public static final int getImageWidth(final int id) {
		if (GameController.imageCache[id] != null) {
			return GameController.imageCache[id].image.getWidth();
		}
		return id;
	}

	public static final int getImageHeight(final int id) {
		if (GameController.imageCache[id] != null) {
			return GameController.imageCache[id].image.getHeight();
		}
		return id;
	}

	protected static Form createSoftkeyBar() {
		final int h = Painter.scale(45, 40);
		final Form f = new Form(GameController.screenWidth - 20, h);
		f.flags = 264;
		f.anchor = 20;
		f.x = 10;
		f.y = 45;
		return f;
	}

	protected static void setWidgetText(final Form widget, final String text) {
		widget.setText(text);
	}

	protected Form createLanguageMenu() {
		final int formH = Painter.scale(80, 40);
		final Form formMenu = new Form(GameController.screenWidth - 50, formH);
		formMenu.flags |= 2592;
		formMenu.anchor = 20;
		formMenu.x = GameController.screenWidth / 8;
		formMenu.y = 80;
		int lowestY = 0;
		for (int i = 0; i < GameController.languageCodes.length; ++i) {
			final Image2 img = Platform.loadImage("/lp__" + GameController.languageCodes[i]);
			MenuItem item;
			if (img != null) {
				lowestY = Math.max(lowestY, img.image.getHeight());
				item = formMenu.addItem(new MenuItem(0, img));
			} else {
				item = formMenu.addItem(new MenuItem(0, GameController.languageCodes[i]));
			}
			// The value is the index into languageCodes and is stored as a byte.
			item.value = (byte)i;
		}
		final Image2 ok = Platform.loadImage("/lpok");
		formMenu.leftItem = new MenuItem(4, ok);
		formMenu.listener = this;
		formMenu.layout();
		formMenu.selectedIndex = -1;
		return formMenu;
	}

	protected void paintDialog(final Form menu) {
		if (menu == null) {
			return;
		}
		// A negative focus is reset to the default, and the form is laid out again before
		// painting.
		if (menu.focus < 0) {
			final Form form = menu;
			form.focus = form.defaultFocus;
			form.layout();
		}
		final GraphicsWrapper g = Platform.getGraphics();
		g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
		final int style = menu.selectedIndex;
		final int type = menu.flags;
		// This form type also starts or stops music on every paint, following the current volume.
		if (style == 0 && type == 147) {
			g.setColor(0);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
			paintWidget(menu);
			g.setColor(-1);
			g.drawText("\u58f0\u97f3\uff1a", 160, 120, 17);
			if (ScoreBoard.volume > 0) {
				g.drawText("\u5f00", 210, 120, 17);
			} else {
				g.drawText("\u5173", 210, 120, 17);
			}
			if (ScoreBoard.volume != 0) {
				ScoreBoard.play(0);
			} else {
				ScoreBoard.stop();
			}
		} else {
			paintWidget(menu);
		}
		menu.paint(g);
		g.translate(-g.graphics.getTranslateX(), -g.graphics.getTranslateY());
	}

	protected void paintWidget(final Form menu) {
	}

	public void onFocusChanged(final boolean inFocus, final boolean send, final boolean receive, final boolean show) {
	}

	public final void saveSettings(final int index) {
		final Accumulator crc = new Accumulator();
		final byte[] buf = new byte[1024];
		crc.clear(buf, 0, buf.length);
		// Record 0 is written with the accumulator value of the buffer.
		Platform.writeRecord(0, buf, crc.getValue());
	}

	protected final void loadLanguageStrings() {
		String fileName = "/l18n";
		// Falls back to "/l18n" when no /lang list was found.
		if (GameController.languageCodes != null) {
			fileName = "/l18n6__" + GameController.languageCodes[GameController.languageIndex];
		}
		System.out.println(fileName);
		final DataReader sr = Platform.openResource(fileName);
		// Skips a short, an int and a short of header before the string table.
		sr.readShort();
		sr.readInt();
		sr.readShort();
		GameController.localizedStrings = mergeMessages(GameController.localizedStrings, sr);
		// The table must have at least 54 entries; slots 50–53 are overwritten after every load.
		GameController.localizedStrings[50] = GameController.localizedStrings[47] + " / " + GameController.localizedStrings[48];
		GameController.localizedStrings[51] = "//";
		GameController.localizedStrings[52] = "////";
		GameController.localizedStrings[53] = "//////";
		sr.readShort();
		readLanguageData(sr);
		sr.close();
		// Refreshes the shown form so it picks up the new text.
		final Form frm = currentWidget;
		if (frm != null) {
			frm.refresh();
		}
	}

	protected void readLanguageData(final DataReader sr) {
	}

	public static String[] mergeMessages(String[] msgOld, final DataReader sr) {
		final String[] msgNew = Painter.readStrings(sr);
		// The first load adopts the new table. Later loads overwrite from index 0, so the new
		// table may not be longer than the old one, and old entries past its end remain.
		if (msgOld == null) {
			msgOld = msgNew;
		} else {
			new StringBuffer().append("illegal messages: old=").append(msgOld.length).append(" new=").append(msgNew.length).toString();
			for (int i = 0; i < msgNew.length; ++i) {
				msgOld[i] = msgNew[i];
			}
		}
		return msgOld;
	}

	protected void setWidgetValue(final Form widget, final int value) {
		if (widget == null) {
			return;
		}
		widget.handleKey(value);
	}

	protected static void runLoadingStep() {
		final int old = GameController.screenState;
		// Shows the loading screen for one repaint, then restores the previous screen state.
		GameController.screenState = 4;
		Platform.repaint();
		GameController.screenState = old;
	}

	protected void onPaintIdle() {
	}

	protected boolean shouldHandleKey(final int num, final int len) {
		return true;
	}

	protected Form getCurrentWidget() {
		return defaultWidget;
	}

	protected abstract Form createRootWidget();

	protected abstract void onItemSelected(final MenuItem p0, final Form p1);

	protected void onWidgetEvent(final Form menu, final MenuItem item, final int event) {
	}

	protected static void showMessage(final String text) {
		ScoreBoard.stop();
		Platform.openUrl(text);
	}

	/**
	 * Values starting with "jad:" come from an app property. "jad:P|B" with a non-blank B yields B
	 * + "&url=" + the encoded value of P, returns null when P is unset, and returns the raw value
	 * when the result exceeds 128 chars. Without B only the property is returned. Other strings
	 * pass through unchanged.
	 */
	private static String resolveUrl(final String url) {
		final String id = "jad:";
		if (!url.startsWith(id)) {
			return url;
		}
		final String suffix = url.substring(id.length());
		String param;
		// The last '|' splits the string, so the property name may itself contain '|'.
		final int delimiter = suffix.lastIndexOf('|');
		if (delimiter != -1 && suffix.substring(delimiter + 1).trim().length() != 0) {
			param = suffix.substring(0, delimiter);
			final String base = suffix.substring(delimiter + 1);
			final String value = Platform.getAppProperty(param);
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
			return Platform.getAppProperty(param);
		}
	}

	/**
	 * A space becomes '+', letters, digits and "-_." are kept, and any other char becomes '%' plus
	 * Painter.toRadix of its value.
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
				sb.append(Painter.toRadix(ch, 16));
			}
		}
		return sb.toString();
	}

	public final void onPointerPressed(final int width, final int height) {
		// A height of 240 enters the message state. The check on screenState 5 keeps savedState
		// from being overwritten with 5.
		if (height == 240) {
			if (GameController.screenState == 5) {
				return;
			}
			if (GameController.gameState != null) {
				// A running game is paused so it goes to the dialog after the message clears.
				GameScreen.paused = true;
			}
			String msg = "Orientation not supported";
			if (GameController.localizedStrings != null && GameController.localizedStrings[82] != null) {
				msg = GameController.localizedStrings[82];
			}
			GameController.messageLines = FontRenderer.wrapText(2, msg, width);
			GameController.savedState = GameController.stateCode;
			GameController.savedPhase = GameController.screenState;
			GameController.stateCode = 5;
			GameController.screenState = 5;
		} else if (GameController.screenState == 5) {
			GameController.stateCode = GameController.savedState;
			GameController.screenState = GameController.savedPhase;
			GameController.screenWidth = width;
			GameController.screenHeight = height;
		}
	}

	public static void setOptionValue(final int idx, final int value) {
		final int oldValue = GameController.settingBytes[idx];
		// The value is stored as a byte. Index 2 also starts or stops the music.
		GameController.settingBytes[idx] = (byte)value;
		if (idx == 2) {
			if (value == 0) {
				ScoreBoard.stop();
			} else {
				ScoreBoard.play(0);
				if (oldValue == 0 && GameController.gameState == null) {
					ScoreBoard.play(0);
				}
			}
		}
	}

	public static final byte getOptionValue(final int idx) {
		return GameController.settingBytes[2];
	}

	public static void reloadAnimations() {
		final DataReader sr = Platform.openResource("/l");
		final int count = sr.readByte() & 0xFF;
		for (int i = 0; i < count; ++i) {
			Painter.readImage(sr, GameController.animationFrames, GameController.animationFlags, i, -1);
			GameController.animationFrames = null;
		}
		ScoreBoard.load(sr);
	}
}
