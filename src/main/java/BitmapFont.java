/*
 * Keeps one static font table: selectLanguage chooses a resource path and the letter code-point
 * ranges from the current language, load reads per-entry metrics from a DataReader, and the width,
 * line-height and wrap helpers read those arrays. Drawing goes through the Painter's text call,
 * not through the loaded bitmaps. load must run before getLineHeight, whose array is null until
 * then; stringWidth and charWidth return -1 instead.
 */
import java.util.Vector;

public final class BitmapFont {
	private static int glyphCount;

	/**
	 * Derived once when the class initialises; a GameCanvas.charWidth of 8 gives 240 / 8 - 3 = 27.
	 */
	public static int lineChars = 240 / GameCanvas.charWidth - 3;

	private static Sprite2[] glyphs;
	/**
	 * Per entry, how many consecutive entries share one definition; load steps by these counts and
	 * copies each definition into the following slots.
	 */
	private static byte[] entrySpans;

	private static int upperStart = 65;

	private static int upperEnd = 90;

	private static int lowerStart = 97;

	private static int lowerEnd = 122;

	private static int upperRange = upperEnd - upperStart;

	private static int lowerRange = lowerEnd - lowerStart;

	private static byte[] fontData;

	private static String[] glyphNames;

	private static byte[] glyphAdvance;

	private static byte[] glyphLineHeight;

	private static byte[] glyphTop;

	private static byte[] glyphLeft;

	private static byte[] glyphHeight;

	/**
	 * Raw bitmap bytes from opcode 1 per entry: byte 2 gives the default step and the width used
	 * by charWidth, and bytes 3 and 4 give the default line height.
	 */
	private static byte[][] glyphBitmaps;

	private static boolean[] glyphBold;

	private static boolean[] glyphVisible;

	private static byte[] glyphStep;

	private static byte[] glyphSpacing;

	public static String currentPath;
	private static char[] textBuffer;

	/**
	 * Lower-cases the current language code; "el" and "ru" get their own path and ranges, and any
	 * other code falls back to "/font" with 65-90 and 97-122. Returns true when the path differs
	 * from the last one, so the first call, with currentPath still null, returns true.
	 */
	public static boolean selectLanguage() {

		String path;
		String lang;
		lang = GameScreen.languageCodes[GameScreen.languageIndex]
				.toLowerCase();
		if (lang.equals("el")) {

			path = "/font__el";
			upperStart = 913;
			upperEnd = 937;
			lowerStart = 945;
			lowerEnd = 969;
		} else if (lang.equals("ru")) {

			path = "/font__ru";
			upperStart = 1040;
			upperEnd = 1071;
			lowerStart = 1072;
			lowerEnd = 1103;
		} else

		{

			path = "/font";
			upperStart = 65;
			upperEnd = 90;
			lowerStart = 97;
			lowerEnd = 122;
		}

		upperRange = upperEnd - upperStart;
		lowerRange = lowerEnd - lowerStart;
		boolean changed;
		// Existing sprite slots are nulled only on a path change; a null or empty array is left
		// alone.
		if ((changed = !path.equals(currentPath)) && glyphs != null
				&& glyphs.length > 0)
			for (int i = glyphs.length - 1; i >= 0; i--)
				glyphs[i] = null;

		currentPath = path;
		return changed;
	}

	/**
	 * Every field is read by position, so the stream must follow this order: entry count, sprite
	 * entries, two discarded strings, a length-prefixed data block, a short before and after the
	 * table allocation, then one opcode list per definition.
	 */
	public static void load(DataReader reader) {
		selectLanguage();
		BitmapFont.glyphs = new Sprite2[glyphCount = reader.readShort()];
		BitmapFont.entrySpans = new byte[glyphCount];
		// Each readImages call records in entrySpans[i] how many entries it filled, and the loop
		// advances by that count.
		for (int i = 0; i < glyphCount; i += BitmapFont.entrySpans[i]) {
			ImageDrawer.readImages(reader, BitmapFont.glyphs, BitmapFont.entrySpans, i, -1);
		}
		reader.readString();
		reader.readString();

		if ((BitmapFont.fontData = new byte[reader.readShort()]).length > 0)
			reader.readFully(BitmapFont.fontData);
		reader.readShort();
		BitmapFont.glyphNames = new String[glyphCount];
		BitmapFont.glyphLineHeight = new byte[glyphCount];
		BitmapFont.glyphAdvance = new byte[glyphCount];
		BitmapFont.glyphTop = new byte[glyphCount];
		BitmapFont.glyphLeft = new byte[glyphCount];
		BitmapFont.glyphHeight = new byte[glyphCount];
		BitmapFont.glyphBold = new boolean[glyphCount];
		BitmapFont.glyphVisible = new boolean[glyphCount];
		BitmapFont.glyphBitmaps = new byte[glyphCount][];
		BitmapFont.glyphSpacing = new byte[glyphCount];
		BitmapFont.glyphStep = new byte[glyphCount];
		reader.readShort();

		for (int i = 0; i < glyphCount; i++) {

			// number of consecutive entries sharing this definition
			int span = BitmapFont.entrySpans[i];

			BitmapFont.glyphNames[i] = reader.readString();
			BitmapFont.glyphBold[i] = false;
			BitmapFont.glyphBitmaps[i] = null;
			BitmapFont.glyphSpacing[i] = 0;

			// Each definition is a count followed by that many opcodes, each a byte that picks the
			// field its payload fills; a byte outside 0 to 8 reads no payload.
			int opcodeCount = reader.readShort();

			while (--opcodeCount >= 0)
				switch (reader.readByte()) {
				case 0:
					BitmapFont.glyphBold[i] = reader.readBoolean();
					break;
				case 1:
					// A bitmap shorter than five bytes makes the header read below throw
					// ArrayIndexOutOfBoundsException.
					short bitmapLength = reader.readShort();

					BitmapFont.glyphBitmaps[i] = new byte[bitmapLength];
					if (bitmapLength > 0) {
						reader.readFully(BitmapFont.glyphBitmaps[i]);
					}
					// Without an explicit line height, it is the sum of bitmap header bytes 3 and
					// 4. An opcode 4 that comes later overrides it.
					BitmapFont.glyphLineHeight[i] = (byte) (BitmapFont.glyphBitmaps[i][3] + BitmapFont.glyphBitmaps[i][4]);
					break;
				case 2:

					BitmapFont.glyphSpacing[i] = reader.readByte();
					break;
				case 3:

					BitmapFont.glyphHeight[i] = reader.readByte();
					break;
				case 4:

					BitmapFont.glyphLineHeight[i] = reader.readByte();
					break;
				case 5:

					BitmapFont.glyphTop[i] = reader.readByte();
					break;
				case 6:

					BitmapFont.glyphLeft[i] = reader.readByte();
					break;
				case 7:

					BitmapFont.glyphVisible[i] = reader.readByte() != 0;
					break;
				case 8:

					BitmapFont.glyphStep[i] = reader.readByte();
					break;
				}

			// A missing or non-positive opcode 8 falls back to bitmap byte 2, which needs opcode 1
			// to have run, since glyphBitmaps[i] is null otherwise.
			if (BitmapFont.glyphStep[i] <= 0) {

				BitmapFont.glyphStep[i] = BitmapFont.glyphBitmaps[i][2];
			}
			// Copies the definition across its span and moves i past it, so the outer i++ reaches
			// the next definition: span 3 at i = 4 fills 5 and 6 and resumes at 7. Bitmap arrays
			// are shared by reference.
			for (; span > 1; span--) {
				i++;

				BitmapFont.glyphNames[i] = BitmapFont.glyphNames[i - 1];
				BitmapFont.glyphLineHeight[i] = BitmapFont.glyphLineHeight[i - 1];
				BitmapFont.glyphAdvance[i] = BitmapFont.glyphAdvance[i - 1];
				BitmapFont.glyphBold[i] = BitmapFont.glyphBold[i - 1];
				BitmapFont.glyphBitmaps[i] = BitmapFont.glyphBitmaps[i - 1];
				BitmapFont.glyphSpacing[i] = BitmapFont.glyphSpacing[i - 1];
				BitmapFont.glyphStep[i] = BitmapFont.glyphStep[i - 1];
				BitmapFont.glyphTop[i] = BitmapFont.glyphTop[i - 1];
				BitmapFont.glyphLeft[i] = BitmapFont.glyphLeft[i - 1];
				BitmapFont.glyphHeight[i] = BitmapFont.glyphHeight[i - 1];
				BitmapFont.glyphVisible[i] = BitmapFont.glyphVisible[i - 1];
			}
		}

		BitmapFont.glyphs = null;
	}

	/**
	 * Draws with the Painter's text routine: a first pass in colour 16777011 unless the text
	 * equals the fixed literal below, then, for fontId 3 only, a second pass at the same spot in
	 * colour -1, switched to red on the underlying graphics when the text equals
	 * PurchaseScreen.shortCode.
	 */
	public static void drawChars(int fontId, char[] chars, int x, int y,
			int anchor) {
		Painter painter = Platform.getRenderer();
		String str = new String(chars);
		painter.setColor(16777011);
		if (!str.equals("声音"))
			painter.drawText(str, x, y, anchor);

		if (fontId == 3) {
			painter.setColor(-1);
			if (str.equals(PurchaseScreen.shortCode)) {
				painter.graphics.setColor(255, 0, 0);
			}
			painter.drawText(str, x, y, anchor);
		}
	}

	public static void drawString(int fontId, String str, int x, int y,
			int anchor) {

		int len = str.length();
		// textBuffer is replaced on every call.
		textBuffer = new char[len];
		str.getChars(0, len, textBuffer, 0);
		drawChars(fontId, textBuffer, x, y, anchor);
	}

	/**
	 * Every character of an entry has the same width, so this is len times charWidth minus one
	 * trailing spacing: byte 2 of 6 and spacing 1 give 3 * 7 - 1 = 20 for "abc".
	 */
	public static int stringWidth(int fontId, String str) {
		if (glyphBitmaps == null || fontId >= glyphBitmaps.length)
			return -1;

		int totalWidth = 0;
		int len = str.length();

		for (int i = 0; i < len; i++) {
			totalWidth += charWidth(fontId, str.charAt(i));
		}

		totalWidth -= glyphSpacing[fontId];
		return totalWidth;
	}

	public static int charsWidth(int unusedFontId, char[] chars, int offset,
			int len) {
		if (0 > chars.length)
			return 0;

		int totalWidth = 0;

		for (int i = 0; i < len; i++)
			totalWidth += charWidth(2, chars[i]);

		return totalWidth;
	}

	/**
	 * The width depends on the entry only, not on ch: bitmap byte 2 plus that entry's spacing.
	 */
	private static int charWidth(int fontId, char ch) {
		if (glyphBitmaps == null || fontId >= glyphBitmaps.length)
			return -1;
		return glyphBitmaps[fontId][2] + glyphSpacing[fontId];
	}

	public static int getLineHeight(int fontId) {
		return glyphLineHeight[fontId];
	}

	public static void drawInt(int fontId, int value, int x, int y, int anchor) {
		// Sized from the decimal string length, sign included, e.g. 3 for -42, before
		// ImageDrawer.formatInt fills it.
		textBuffer = new char[Integer.toString(value, 10).length()];
		ImageDrawer.formatInt(value, 10, textBuffer, 0);
		drawChars(fontId, textBuffer, x, y, anchor);
	}

	// breaks the text at spaces so that each line fits maxWidth
	public static String[] wrapText(int fontId, String text, int maxWidth) {
		// Always measures with Platform font 2, and text that fits is returned whole. Otherwise
		// endIdx jumps from space to space, and when a span is too wide spacePos backs off from
		// the previous break until it fits: "aa bb cc" at 10 px per char with maxWidth 55 gives
		// "aa bb" and "cc".
		if (Platform.getTextWidth(2, text) > maxWidth) {
			Vector lines = new Vector();
			int spacePos = 1;
			int startIdx = 0;
			int endIdx = spacePos;

			while (startIdx < endIdx) {

				if (Platform.getTextWidth(2, text.substring(startIdx, endIdx)) >= maxWidth) {
					for (; Platform.getTextWidth(2, text.substring(
							startIdx, spacePos)) >= maxWidth; --spacePos)
						;

					// A break on a space drops the space. Otherwise the character at spacePos
					// starts the next line.
					if (text.charAt(spacePos) == ' ')
						lines.addElement(text.substring(startIdx, spacePos));
					else
						lines.addElement(text.substring(startIdx, spacePos--));
					startIdx = spacePos + 1;
				} else if (endIdx == text.length()) {
					lines.addElement(text.substring(startIdx, endIdx));
					break;
				}
				spacePos = endIdx;
				if ((endIdx = text.indexOf(' ', endIdx + 1)) == -1)
					endIdx = text.length();
			}
			String[] retval = new String[lines.size()];
			lines.copyInto(retval);
			return retval;
		}

		String[] retval = new String[1];
		retval[0] = text;
		return retval;
	}
}
