import java.util.Vector;

/**
 * 字体渲染器类 - 处理文本渲染和布局
 * 负责加载、解析和绘制游戏字体，支持多种语言的字形渲染
 * 包含字符宽度计算、文本换行和不同字体样式处理
 */
public final class FontRenderer {

	// 字形计数
	private static int glyphCount;

	// 屏幕宽度 320 除以单字宽度再减 2
	public static int charsPerLine = 320 / GameCanvas.sampleCharWidth - 2;

	// 字形库（仅在加载过程中使用）
	private static Image2[] glyphs;

	// 字形步进相关
	private static byte[] glyphSteps;

	// 大写字母范围
	private static int upperStart = 65;
	private static int upperEnd = 90;
	// 小写字母范围
	private static int lowerStart = 97;
	private static int lowerEnd = 122;
	// 大小写字母范围的差值
	private static int upperRange = upperEnd - upperStart;
	/**
	 * Each range is end minus start, so the default 'A'..'Z' gives 25, one less than the letter
	 * count. Both ranges are recomputed after every locale switch.
	 */
	private static int lowerRange = lowerEnd - lowerStart;

	// 额外的字体数据，通过 loadFontData() 读取
	private static byte[] extraData;

	// 字符名称
	private static String[] glyphNames;

	// 字形辅助数据
	private static byte[] glyphAux;

	// 字形宽度（像素）
	private static byte[] glyphWidths;

	// 字形间距调整
	private static byte[] glyphSpacing;

	// 字形左侧边距
	private static byte[] glyphBearing;

	// 字形前进宽度调整
	private static byte[] glyphAdvanceTweak;

	// 字形原始位图数据
	private static byte[][] glyphBitmaps;

	// 字形标志位
	private static boolean[] glyphFlagged;

	// 字形粗体标志
	private static boolean[] glyphBold;

	// 字形高度
	private static byte[] glyphHeights;

	// 字形 Y 偏移
	private static byte[] glyphOffsetY;

	// 当前字体路径
	public static String currentFontPath;

	// 临时字符缓冲区
	private static char[] textBuffer;

	/**
	 * 选择本地语言字体
	 * 根据语言代码选择相应的字体资源和字符范围
	 * @return 是否切换了字体路径
	 */
	public static boolean selectLocaleFont() {
		String fontPath;
		// 获取当前语言代码
		String localeCode = GameController.languageCodes[GameController.languageIndex].toLowerCase();

		// 根据语言设置对应的字符范围和字体路径
		if (localeCode.equals("el")) {
			// Greek capitals are U+0391..U+03A9 and small letters U+03B1..U+03C9.
			fontPath = "/font__el";      // 希腊语字体
			upperStart = 913;
			upperEnd = 937;
			lowerStart = 945;
			lowerEnd = 969;
		} else if (localeCode.equals("ru")) {
			// Cyrillic А..Я is U+0410..U+042F and а..я is U+0430..U+044F.
			fontPath = "/font__ru";      // 俄语字体
			upperStart = 1040;
			upperEnd = 1071;
			lowerStart = 1072;
			lowerEnd = 1103;
		} else {
			// Any other language code falls back to the Latin ranges and the shared font resource.
			fontPath = "/font";           // 默认字体
			upperStart = 65;
			upperEnd = 90;
			lowerStart = 97;
			lowerEnd = 122;
		}

		// 重新计算大小写范围
		upperRange = upperEnd - upperStart;
		lowerRange = lowerEnd - lowerStart;

		// 如果字体路径改变，清空旧字体资源
		boolean fontChanged;
		// The result is also true on the first call, because currentFontPath starts null. Only the
		// image slots are cleared; the metric arrays keep their values until the next
		// loadFontData.
		if ((fontChanged = !fontPath.equals(currentFontPath)) && glyphs != null && glyphs.length > 0) {
			// 逆向遍历字体库并释放旧字体
			for (int i = glyphs.length - 1; i >= 0; i--) {
				glyphs[i] = null;
			}
		}

		// 更新当前字体路径
		currentFontPath = fontPath;
		return fontChanged;
	}

	/**
	 * 加载字形数据
	 * 从输入流读取并解析字体数据
	 *
	 * @param reader DataReader 对象，用于读取二进制数据
	 */
	public static void loadFontData(DataReader reader) {
		int index;

		// 选择本地语言字体
		selectLocaleFont();

		// 读取字形总数并创建字形库
		glyphCount = reader.readShort();
		glyphs = new Image2[glyphCount];
		// Painter.loadSpriteImages fills glyphSteps[i] with the number of slots that one entry
		// covers. The read loop advances by that step, so every stored step must be at least 1.
		glyphSteps = new byte[glyphCount];

		// 逐字形读取
		for (index = 0; index < glyphCount; index += glyphSteps[index]) {
			// 使用 Painter 读取字形详细信息
			Painter.loadSpriteImages(reader, glyphs, glyphSteps, index, -1);
		}

		// 跳过两个字符串
		reader.readString();
		reader.readString();

		// 读取额外的字体数据
		extraData = new byte[reader.readShort()];
		// The length comes from the stream, and a zero length skips the read. The reads must
		// follow the stream order exactly: counts, images, two strings, extra data, then two
		// shorts.
		if (extraData.length > 0)
			reader.readBytes(extraData);

		// 跳过一个 short 值，字符信息数组沿用字形总数
		reader.readShort();
		// Every metric array is sized by glyphCount from the image pass, not by the short just
		// skipped.
		glyphNames = new String[glyphCount];
		glyphWidths = new byte[glyphCount];
		glyphAux = new byte[glyphCount];
		glyphSpacing = new byte[glyphCount];
		glyphBearing = new byte[glyphCount];
		glyphAdvanceTweak = new byte[glyphCount];
		glyphFlagged = new boolean[glyphCount];
		glyphBold = new boolean[glyphCount];
		glyphBitmaps = new byte[glyphCount][];
		glyphOffsetY = new byte[glyphCount];
		glyphHeights = new byte[glyphCount];

		// 跳过一个 short 值
		reader.readShort();

		// 读取字符信息
		for (index = 0; index < glyphCount; ) {
			// A record in the stream describes this slot plus duplicateCount - 1 following slots,
			// which are filled by copying below.
			byte duplicateCount = glyphSteps[index];

			// 读取字符名称
			glyphNames[index] = reader.readString();

			// 初始化默认字符属性
			glyphFlagged[index] = false;         // 默认非标志字符
			glyphBitmaps[index] = null;          // 初始无位图数据
			glyphOffsetY[index] = 0;             // 默认无 Y 偏移

			// 读取字符属性列表
			int attrCount = reader.readShort();

			// 解析各种字符属性
			while (--attrCount >= 0) {
				// Keys outside 0..8 consume no payload, so the next byte read is taken as a key.
				byte attrKey = reader.readByte();

				switch (attrKey) {
					case 0:  // 标志属性
						glyphFlagged[index] = reader.readBoolean();
						break;

					case 1: {  // 位图数据
						short bitmapLen = reader.readShort();
						// The width is read from bytes 3 and 4, so a bitmap must hold at least 5
						// bytes. The byte cast wraps sums above 127: 100 + 40 = 140 becomes -116.
						glyphBitmaps[index] = new byte[bitmapLen];
						if (bitmapLen > 0)
							reader.readBytes(glyphBitmaps[index]);

						// 宽度取位图第 3、4 字节之和
						glyphWidths[index] = (byte) (glyphBitmaps[index][3] + glyphBitmaps[index][4]);
						break;
					}

					case 2:  // Y 偏移
						glyphOffsetY[index] = reader.readByte();
						break;

					case 3:  // 前进宽度调整
						glyphAdvanceTweak[index] = reader.readByte();
						break;

					case 4:  // 宽度
						glyphWidths[index] = reader.readByte();
						break;

					case 5:  // 间距
						glyphSpacing[index] = reader.readByte();
						break;

					case 6:  // 左侧边距
						glyphBearing[index] = reader.readByte();
						break;

					case 7:  // 粗体标志
						glyphBold[index] = reader.readByte() != 0;
						break;

					case 8:  // 高度
						glyphHeights[index] = reader.readByte();
						break;
				}
			}

			// 如果高度未设置，取位图第 2 字节
			if (glyphHeights[index] <= 0)
				glyphHeights[index] = glyphBitmaps[index][2];

			// 处理多步长字符的复制
			while (duplicateCount > 1) {
				// Copies share the same bitmap array reference. glyphAux is never read from the
				// stream, so every slot stays 0.
				index++;
				glyphNames[index] = glyphNames[index - 1];
				glyphWidths[index] = glyphWidths[index - 1];
				glyphAux[index] = glyphAux[index - 1];
				glyphFlagged[index] = glyphFlagged[index - 1];
				glyphBitmaps[index] = glyphBitmaps[index - 1];
				glyphOffsetY[index] = glyphOffsetY[index - 1];
				glyphHeights[index] = glyphHeights[index - 1];
				glyphSpacing[index] = glyphSpacing[index - 1];
				glyphBearing[index] = glyphBearing[index - 1];
				glyphAdvanceTweak[index] = glyphAdvanceTweak[index - 1];
				glyphBold[index] = glyphBold[index - 1];
				duplicateCount--;
			}
			// Steps past the last copied slot, so the next record starts at a fresh index.
			index++;
		}

		// 释放临时字形库
		glyphs = null;
	}

	/**
	 * 绘制字符数组
	 * @param effectType 特效类型
	 * @param text 字符数组
	 * @param x X 坐标
	 * @param y Y 坐标
	 * @param anchor 锚点
	 */
	public static void drawChars(int effectType, char[] text, int x, int y, int anchor) {
		GraphicsWrapper wrapper = Platform.getWrapper();
		String str = new String(text);

		// 根据锚点对齐参数绘制文本
		wrapper.setColor(16777011);  // 应用字体颜色
		wrapper.drawText(str, x, y, anchor);

		// 如果启用特效，额外绘制效果
		if (effectType == 3) {
			// Effect 3 draws a second pass at the same position over the yellow 0xFFFF33 pass:
			// white, or red for the selected text.
			wrapper.setRgbColor(255, 255, 255);
			// 选中状态使用不同颜色
			if (str.equals(Settings.selectedText)) {
				wrapper.setRgbColor(255, 0, 0);
			}
			wrapper.drawText(str, x, y, anchor);
		}
	}

	/**
	 * 绘制字符串
	 * @param effectType 特效类型
	 * @param str 字符串
	 * @param x X 坐标
	 * @param y Y 坐标
	 * @param anchor 锚点
	 */
	public static void drawString(int effectType, String str, int x, int y, int anchor) {
		// textBuffer is reallocated to exactly this string's length.
		// 分配缓冲区
		textBuffer = new char[str.length()];
		// 字符串转字符数组
		str.getChars(0, str.length(), textBuffer, 0);
		// 渲染字符数组
		drawChars(effectType, textBuffer, x, y, anchor);
	}

	/**
	 * 计算字符串像素宽度
	 * 逐字符计算并求和
	 * @param index 字体索引
	 * @param str 字符串
	 * @return 像素宽度，失败返回 -1
	 */
	public static int stringWidth(int index, String str) {
		// index selects a glyph slot, not a character. Every character gets the same width, byte 2
		// of that bitmap plus its Y offset, and one offset is then removed. Example: byte 2 = 6,
		// offset 1, "abc" gives 3 * 7 - 1 = 20. index must be non-negative, and the slot must have
		// a bitmap.
		if (glyphBitmaps != null && index < glyphBitmaps.length) {
			int totalWidth = 0;
			int strLen = str.length();

			// 逐字符累加宽度
			for (int i = 0; i < strLen; i++) {
				totalWidth += charWidth(index, str.charAt(i));
			}

			return totalWidth - glyphOffsetY[index];
		}
		return -1;
	}

	/**
	 * 计算字符数组像素总宽度
	 *
	 * @param length 要计算的字符个数
	 * @return 像素总宽度
	 */
	public static int charsWidth(int fontIndex, char[] text, int startIndex, int length) {
		if (0 > text.length)
			return 0;

		int totalWidth = 0;

		// 逐字符计算宽度
		for (int i = 0; i < length; i++) {
			// Widths come from slot 2 and from text[0..length), whatever fontIndex and startIndex
			// are. If fonts are not loaded, each call returns -1, so 4 characters sum to -4.
			totalWidth += charWidth(2, text[i]);
		}
		return totalWidth;
	}

	/**
	 * 计算单个字符的像素宽度
	 *
	 * @param index 字体索引
	 * @param ch 字符
	 * @return 像素宽度
	 */
	private static int charWidth(int index, char ch) {
		if (glyphBitmaps != null && index < glyphBitmaps.length) {
			// 取位图第 2 字节加上 Y 偏移
			// ch does not affect the result.
			return glyphBitmaps[index][2] + glyphOffsetY[index];
		}
		return -1;
	}

	/**
	 * 获取字符宽度
	 *
	 * @return 像素宽度
	 */
	public static int getGlyphWidth(int index) {
		return glyphWidths[index];
	}

	/**
	 * 绘制数字
	 * 将数字转换为字符后绘制
	 *
	 * @param unused1 未使用的参数
	 * @param num 要绘制的数字
	 * @param x 绘制 X 坐标
	 * @param y 绘制 Y 坐标
	 * @param unused2 未使用的参数
	 */
	public static void drawNumber(int unused1, int num, int x, int y, int unused2) {
		// 将数字转换为字符
		textBuffer = new char[Integer.toString(num).length()];
		Painter.formatNumber(num, 10, textBuffer, 0);
		// 调用通用字符数组绘制
		drawChars(1, textBuffer, x, y, 3);
	}

	/**
	 * 文本自动换行
	 * 当文本宽度超过指定宽度时，智能断词换行
	 *
	 * @param index 字体索引
	 * @param text 待换行的文本
	 * @param maxWidth 最大允许宽度
	 * @return 换行后的字符串数组
	 */
	public static String[] wrapText(int index, String text, int maxWidth) {
		// The whole text is split only when wider than maxWidth, while each line must be strictly
		// narrower. Text exactly maxWidth wide therefore stays on one line.
		if (Platform.measureText(2, text) > maxWidth) {
			// 使用 Vector 存储换行结果
			Vector<Object> resultVector = new Vector<Object>();

			// 当前行的起始和结束位置
			int lineStart = 0;
			int lineEnd = 1;
			// 存储上一个合适的断点
			int lastBreakPoint = 1;

			// 逐词扩展当前行，直到宽度超过限制
			while (lineStart < lineEnd) {
				// 检查当前子串是否超宽
				if (Platform.measureText(2, text.substring(lineStart, lineEnd)) >= maxWidth) {
					// 超宽，回退到上一个合适的断点
					while (Platform.measureText(2, text.substring(lineStart, lastBreakPoint)) >= maxWidth)
						lastBreakPoint--;

					// 检查断点处的字符
					if (text.charAt(lastBreakPoint) == 32) {
						// 空格处断句，不包含空格
						resultVector.addElement(text.substring(lineStart, lastBreakPoint));
					} else {
						// 非空格处，包含当前字符
						resultVector.addElement(text.substring(lineStart, lastBreakPoint + 1));
					}

					// 更新下一行起始位置
					lineStart = lastBreakPoint + 1;
				} else if (lineEnd == text.length()) {
					// 已到字符串末尾，添加剩余文本
					resultVector.addElement(text.substring(lineStart, lineEnd));
					break;
				}

				// 移动断点位置到下一个空格
				lastBreakPoint = lineEnd;
				// The search starts past lineEnd, so each step extends the candidate line to the
				// next space or to the end of the text. The previous end becomes the fallback
				// break point.
				if ((lineEnd = text.indexOf(' ', lineEnd + 1)) == -1) {
					// 如果找不到空格，直接到末尾
					lineEnd = text.length();
				}
			}

			// 复制换行后的各行
			String[] wrappedLines = new String[resultVector.size()];
			// Lines are kept in the order they were cut.
			resultVector.copyInto(wrappedLines);
			return wrappedLines;
		} else {
			// 文本宽度不超限，返回单行数组
			String[] result = new String[1];
			result[0] = text;
			return result;
		}
	}
}
