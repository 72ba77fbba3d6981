import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 游戏画布类 - 游戏的主容器类
 * 继承自 Canvas 和 Runnable，负责：
 * 1. 游戏生命周期管理
 * 2. 输入事件处理和路由
 * 3. 渲染调度
 * 4. 状态切换
 */
final class GameCanvas extends Canvas implements Runnable {

	/** 游戏主画布实例 */
	public static GameCanvas instance = null;

	/** 游戏运行状态：0=运行中, 1=关闭 */
	private static int state;

	/** 游戏主线程 */
	private static Thread gameThread;
	/**
	 * These flags are written by lifecycle callbacks and polled by the game thread, so they must
	 * stay volatile.
	 */
	private volatile boolean shown;
	private volatile boolean hideRequested;

	/** 游戏主状态 */
	private static KeyEventAdapter gameState;

	/** 换棋购买界面 */
	public PurchaseScreen menuPrimary;
	/** 悔棋购买界面 */
	public PurchaseScreen menuSecondary;
	/** The purchase screen shown while menuActive is set */
	public PurchaseScreen purchase;

	/** 是否显示闪屏 */
	public boolean splashActive = true;
	/** 闪屏动画对象 */
	private LogoSplash splash;

	/** 字体行高（像素） */
	public static int lineHeight = Platform.font.getHeight() + 3;

	/** 单个汉字宽度采样 */
	public static int charWidth = Platform.font.charWidth('赢');

	/** 是否显示菜单 */
	public boolean menuActive = false;

	/** 是否暂停 */
	private boolean paused = false;

	/** 暂停覆盖层是否激活 */
	private static boolean pauseOverlay = false;

	/** 上一个按键码 */
	private int lastKeyCode;

	/** 游戏是否已启动 */
	private boolean started = false;

	/** 是否处于重绘中 */
	private static volatile boolean repainting;

	/** 为 1 时载入进度固定为 50，否则清零 */
	public static int lowMemoryMode;

	/**
	 * GameCanvas 构造函数
	 * 初始化游戏主容器
	 */
	public GameCanvas() {
		// 设置全屏
		super.setFullScreenMode(true);
		// 注册全局单例
		instance = this;
		// 设置购买界面的父画布
		PurchaseScreen.game = this;
		// 读取购买配置并建立购买界面
		PurchaseScreen.initialize(320, 240);

		// 创建闪屏对象
		splash = new LogoSplash();

		// 初始化载入进度
		if (lowMemoryMode == 1)
			LoadProgress.count = 50;
		else
			LoadProgress.reset();

		// 初始化游戏状态
		// The state is reset before the thread starts, so a shutdown left over from an earlier
		// canvas does not end the new loop immediately.
		state = 0;

		// 启动游戏主线程
		(gameThread = new Thread(this)).start();
	}

	/**
	 * 关闭游戏
	 * 关闭记录存储并停止音频
	 */
	public static void shutdown() {
		// Store close errors are only printed, so state still becomes 1 and run() reaches
		// notifyDestroyed.
		try {
			// 关闭记录存储
			if (GameScreen.secondaryStore != null)
				GameScreen.secondaryStore.closeRecordStore();
			if (GameScreen.mainStore != null)
				GameScreen.mainStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// 设置关闭标志
		state = 1;
		// 停止所有音频
		InputPoller.stopAll();
	}

	/**
	 * 当画布被显示时调用（生命周期回调）
	 */
	public final void showNotify() {
		// A pending exit destroys the MIDlet instead of resuming.
		if (Platform.platformRequested) {
			PlatformMIDlet.instance.destroyApp(false);
			PlatformMIDlet.instance.notifyDestroyed();
			return;
		}

		// Returning from hidden turns on the pause overlay. Only game code 15 in keyPressed clears
		// it.
		if (paused) {
			paused = false;
			pauseOverlay = true;
		}

		shown = true;
	}

	/**
	 * 当画布被隐藏时调用（生命周期回调）
	 * 暂停游戏并停止音频
	 */
	public final void hideNotify() {
		// 设置暂停标志
		paused = true;
		// The run loop sees this flag, waits until shown, and then calls onEnter once.
		hideRequested = true;
		shown = false;
		// 停止所有音频
		InputPoller.stopAll();
	}

	/**
	 * 游戏主循环（Runnable 线程方法）
	 * 负责：
	 * - 显示画布
	 * - 初始化游戏状态
	 * - 进入主循环（菜单/闪屏/游戏）
	 */
	public final void run() {
		try {

			// 显示该画布
			if (PlatformMIDlet.display.getCurrent() != this)
				PlatformMIDlet.display.setCurrent(this);

			// 尝试读取名为 "active" 的记录存储
			try {
				// Opened with create=false, so a missing store throws
				// RecordStoreNotFoundException. That exception is ignored, along with every other
				// RMS error here.
				RecordStore store = RecordStore.openRecordStore("active", false);
				store.getRecord(1);
				store.closeRecordStore();
			} catch (RecordStoreFullException ex1) {
			} catch (RecordStoreNotFoundException ex1) {
			} catch (RecordStoreException ex1) {
			}

			// 初始化游戏状态
			gameState = new GameScreen2();
			if (!GameScreen.paused) {
				GameScreen.reloadAnimations();
			}

			// 主循环，直到 state 被设为 1
			while (state != 1) {
				// 暂停覆盖层激活时只重绘覆盖层
				if (!pauseOverlay) {
					if (menuActive) {
						purchase.update();
						continue;
					}
					// splash is released once splashActive goes false, so the splash branch in
					// paint must not be reached again.
					if (splashActive) {
						// 更新闪屏动画
						splash.update();
						continue;
					}
					// 清空闪屏对象
					splash = null;
					// The inner loop repeats if another hide arrives while waiting to be shown
					// again.
					if (hideRequested) {
						while (hideRequested) {
							hideRequested = false;
							// 等待画布重新显示
							do {
								Platform.sleep(100);
							} while (!shown);
						}
						gameState.onEnter();
					}
					gameState.onPause();
				}
				if (pauseOverlay) {
					requestRepaint();
					Platform.sleep(100);
				}
			}

		} catch (Exception ex) {
			// Any exception ends the loop and falls through to notifyDestroyed.
		}

		// 通知 MIDlet 游戏已销毁
		PlatformMIDlet.instance.notifyDestroyed();
	}

	/**
	 * 标准化按键码
	 * 将各种按键转换为一致的代码
	 *
	 * @param nativeCode 系统原生按键码
	 * @return 标准化后的按键码
	 */
	private int normalizeKey(int nativeCode) {
		// 保存原始代码的绝对值
		this.lastKeyCode = Math.abs(nativeCode);
		// The absolute value makes negative native soft-key codes positive. For example, -6
		// becomes 6, and the second switch maps it back to -6.
		int originalCode = this.lastKeyCode;

		// 处理系统定义的游戏键（方向键）
		try {
			switch (this.getGameAction(nativeCode)) {
				case 6:  // DOWN
					this.lastKeyCode = -2;
					break;

				case 2:  // LEFT
					this.lastKeyCode = -3;
					break;

				case 1:  // UP
					this.lastKeyCode = -1;
					break;

				case 5:  // RIGHT
					this.lastKeyCode = -4;
					break;
			}
		} catch (Exception ex) {
		}

		// 将部分键码映射为负值的功能键码
		switch (this.lastKeyCode) {
			case 5:
			case 8:
			case 20:
				this.lastKeyCode = -5;
				break;

			case 6:
			case 21:
				this.lastKeyCode = -6;
				break;

			case 7:
			case 22:
				this.lastKeyCode = -7;
				break;
		}

		// 将原始键码标准化为统一的标识符
		switch (originalCode) {
			case 35:   // # 键
			case 106:  // # 键的其他编码
				this.lastKeyCode = 35;  // 统一为 35
				break;

			case 42:   // * 键
			case 117:  // * 键的其他编码
				this.lastKeyCode = 42;  // 统一为 42
				break;

			case 48:   // 0 键
			case 109:  // 0 键的其他编码
				this.lastKeyCode = 48;  // 统一为 48
				break;

			case 49:   // 1 键
			case 114:  // 1 键的其他编码
				this.lastKeyCode = 49;  // 统一为 49
				break;

			case 50:   // 2 键
			case 116:  // 2 键的其他编码
				this.lastKeyCode = 50;  // 统一为 50
				break;

			case 51:   // 3 键
			case 121:  // 3 键的其他编码
				this.lastKeyCode = 51;  // 统一为 51
				break;

			case 52:   // 4 键
			case 102:  // 4 键的其他编码
				this.lastKeyCode = 52;  // 统一为 52
				break;

			case 53:   // 5 键
			case 103:  // 5 键的其他编码
				this.lastKeyCode = 53;  // 统一为 53
				break;

			case 54:   // 6 键
			case 104:  // 6 键的其他编码
				this.lastKeyCode = 54;  // 统一为 54
				break;

			case 55:   // 7 键
			case 118:  // 7 键的其他编码
				this.lastKeyCode = 55;  // 统一为 55
				break;

			case 56:   // 8 键
			case 98:   // 8 键的其他编码
				this.lastKeyCode = 56;  // 统一为 56
				break;

			case 57:   // 9 键
			case 110:  // 9 键的其他编码
				this.lastKeyCode = 57;  // 统一为 57
				break;
		}

		// 返回标准化后的按键码
		return this.lastKeyCode;
	}

	/**
	 * 按键按下事件处理
	 * 当用户按下某个键时由 Canvas 框架调用
	 *
	 * @param nativeCode 原始系统按键码
	 */
	public final void keyPressed(int nativeCode) {
		// 标准化按键码
		int normalizedCode = this.normalizeKey(nativeCode);
		// 映射按键码为游戏逻辑代码
		int gameCode = mapKeyCode(normalizedCode);

		// Priority is overlay, then menu, then splash, then game. The overlay swallows every key
		// except the right soft key (15).
		if (pauseOverlay) {
			// 暂停覆盖层激活
			if (gameCode == 15) {
				pauseOverlay = false;
			}
		} else if (menuActive) {
			// 菜单激活状态 - 处理菜单按键输入
			switch (gameCode) {
				case 14:  // 左软键
					PurchaseScreen.fireKey = true;
					break;

				case 15:  // 右软键
					PurchaseScreen.okKey = true;
					break;

				case 17:
					PurchaseScreen.upKey = true;
					break;

				case 18:
					PurchaseScreen.downKey = true;
					break;
			}
		} else if (splashActive) {
			// 闪屏激活状态 - 请求跳过
			LoadProgress.done = true;
		} else {
			// 游戏主状态 - 处理游戏按键
			if (gameState != null) {
				gameState.onKeyPressed(gameCode);
			}
		}
	}

	/**
	 * 按键释放事件处理
	 * 当用户释放某个键时由 Canvas 框架调用
	 *
	 * @param nativeCode 原始系统按键码
	 */
	public final void keyReleased(int nativeCode) {
		// 标准化按键码
		int normalizedCode = this.normalizeKey(nativeCode);
		// 映射按键码为游戏逻辑代码
		int gameCode = mapKeyCode(normalizedCode);

		// 将按键释放事件转发给游戏状态处理
		if (gameState != null) {
			// Releases reach gameState in every mode, unlike presses.
			gameState.onKeyReleased(gameCode);
		}

		// 清除跳过标志（如果有）
		if (splashActive) {
			LoadProgress.done = false;
		}
	}

	/**
	 * 映射按键码为内部代码
	 * 将各种按键码统一为游戏逻辑能识别的代码
	 *
	 * @param keyCode 标准化后的按键码
	 * @return 映射后的游戏内部代码
	 */
	private static int mapKeyCode(int keyCode) {
		// Directions become 17..20, and soft keys become 14 and 15. Digits map to digit + 1, so
		// '0' gives 1 and '9' gives 10.
		switch (keyCode) {
			case -1:  // UP
				return 17;

			case -2:  // DOWN
				return 18;

			case -3:  // LEFT
				return 19;

			case -4:  // RIGHT
				return 20;

			case -5:
				return 16;

			case -6:  // 左软键
				return 14;

			case -7:  // 右软键
				return 15;

			case -8:
				return 13;

			case 35:  // # 键
				return 12;

			case 42:  // * 键
				return 11;

			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				return keyCode - 47;
		}

		return keyCode;
	}

	/**
	 * 画布绘制方法（Canvas 抽象方法的实现）
	 * 根据游戏当前状态选择绘制不同的界面内容
	 *
	 * @param graphics Graphics 对象，用于进行图形绘制
	 */
	public final void paint(Graphics graphics) {
		// 只有当 repainting 标志为 true 时才执行绘制
		if (!repainting)
			return;

		// 将当前 Graphics 对象设置到 Platform 和包装器中供全局使用
		Platform.graphics = graphics;
		Platform.renderer.graphics = graphics;

		// 根据优先级依次绘制不同的内容
		if (pauseOverlay) {
			// 暂停覆盖层模式
			// 停止所有音效
			InputPoller.stopAll();
			// 设置黑色背景
			graphics.setColor(0);
			// Anchor 17 is HCENTER|TOP. With a char width of 16 and a font height of 15, "返回" is
			// drawn at (208, 302).
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

			// 绘制"游戏已暂停"文字
			graphics.setColor(16777215);
			graphics.setFont(PurchaseScreen.font);
			graphics.drawString("游戏已暂停", 120, 160, 17);
			// 绘制"返回"提示
			graphics.drawString("返回", 240 - (charWidth << 1), 320 - lineHeight, 0);

		} else if (menuActive) {
			// 菜单模式
			this.purchase.paint(graphics, null);

		} else if (splashActive) {
			// 闪屏动画模式
			splash.paint(graphics);
		} else {
			// 游戏主状态模式
			try {
				// 获取当前的图形对象
				Graphics gfx = Platform.graphics;
				// 重置坐标变换：清除所有已有的平移变换
				gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());

				// 如果未暂停，绘制游戏画面
				if (!pauseOverlay) {
					gameState.onShow();
				}
			} catch (Exception ex) {
			}
		}

		// 绘制完成，清除"重绘中"标志
		repainting = false;
	}

	/**
	 * 触发重绘并等待完成
	 * 标记需要重绘，然后调用 repaint() 和 serviceRepaints()
	 * 并循环等待 repainting 标志被清除
	 */
	public static void requestRepaint() {
		// The flag is set before repaint so that paint does work. paint ignores system-initiated
		// repaints because the flag is false then.
		repainting = true;
		instance.repaint();
		// serviceRepaints blocks until the pending paint finishes. The sleep loop below covers a
		// paint that has not yet run.
		instance.serviceRepaints();

		while (repainting) {
			Platform.sleep(10);
		}
	}

	/**
	 * 画布大小改变回调
	 * 当窗口大小发生变化时由框架调用
	 *
	 * @param width 新的宽度
	 * @param height 新的高度
	 */
	protected final void sizeChanged(int width, int height) {
		if (gameState != null) {
			// The new width and height go to the controller's size handler.
			GameScreen.instance.onSizeChanged(width, height);
		}
	}

	/**
	 * Touch goes to the controller, which hands it to the menu or the game screen shown; the pause
	 * overlay, the purchase screens and the splash take none.
	 */
	protected final void pointerPressed(int x, int y) {
		if (!pauseOverlay && !menuActive && !splashActive && gameState != null) {
			gameState.onPointerPressed(x, y);
		}
	}

	protected final void pointerReleased(int x, int y) {
		if (!pauseOverlay && !menuActive && !splashActive && gameState != null) {
			GameScreen.instance.onPointerReleased(x, y);
		}
	}
}
