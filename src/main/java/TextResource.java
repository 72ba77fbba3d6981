/*
 * Reads one record from a classpath resource into its fields: length-prefixed text fields whose
 * byte pairs become characters through a fixed shift, four flag bytes, numbers carried as text,
 * and a body split at '|' into indexed segments. The constructor does all reading in one pass, and
 * the no-argument constructor leaves every field at its default. Title, subtitle and page text are
 * split into lines by the static wrapText, which breaks at a separator character or at a Font
 * pixel width.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextResource {
	private String titleLine;
	private String subtitleLine;
	private String title;
	private String subtitle;
	private int count;
	private boolean visible;
	private boolean enabled;

	private int level;
	private String caption;
	private String label;
	private String pageText;
	private String note;
	private boolean looping;
	private boolean flagged;
	private int offset;
	private String body;

	/**
	 * Start and inclusive end char positions of each '|'-separated body segment, sized
	 * segmentCount + 1 by the constructor.
	 */
	private short[] startIndices;
	private short[] endIndices;
	private byte segmentCount;

	/**
	 * Field order in the resource is fixed: label, caption, four flag bytes, count, one number
	 * that is parsed but not stored, title, subtitle, page text, level, offset, note, then a
	 * segment-count byte and the body. Every text field starts with a big-endian 16-bit byte
	 * length.
	 */
	public TextResource(String path) {


			try {
				// getResourceAsStream returns null for a missing path; the first read then throws
				// NullPointerException, which the IOException handler below does not catch.
				DataInputStream stream = new DataInputStream(this
						.getClass().getResourceAsStream(path));
				// each entry is a 16-bit byte length followed by shifted UTF-16 byte pairs
				byte[] labelBytes; int labelLen = ( labelBytes= new byte[labelLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(labelBytes);
				StringBuffer labelBuf = new StringBuffer();
				// Byte lengths must be even, as each pass reads bytes i and i + 1. Precedence
				// applies each & 0xff after the add or subtract, so bytes 7 and 56 give high 7 - 7
				// = 0 and low 65, the char 'A'.
				for (int i = 0; i < labelLen; i += 2)
					labelBuf.append((char) ((labelBytes[i] - 7 & 0xff) << 8 | labelBytes[i + 1] + 9 & 0xff));

				label = new String(labelBuf);
				byte[] captionBytes; int captionLen = ( captionBytes= new byte[captionLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(captionBytes);
				StringBuffer captionBuf = new StringBuffer();
				for (int i = 0; i < captionLen; i += 2)
					captionBuf.append((char) ((captionBytes[i] - 7 & 0xff) << 8 | captionBytes[i + 1] + 9 & 0xff));

				this.caption = new String(captionBuf);
				if (this.pageText != null)
					getPageLine(0).compareTo("1");
				// A flag is true only for a byte of exactly 1.
				visible = stream.readUnsignedByte() == 1;
				enabled = stream.readUnsignedByte() == 1;
				looping = stream.readUnsignedByte() == 1;
				flagged = stream.readUnsignedByte() == 1;
				byte[] countBytes; int countLen = (countBytes = new byte[countLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(countBytes);
				StringBuffer countBuf = new StringBuffer();
				for (int i = 0; i < countLen; i += 2)
					countBuf.append((char) ((countBytes[i] - 7 & 0xff) << 8 | countBytes[i + 1] + 9 & 0xff));

				String countStr;
				// An empty count field leaves count at 0; any other non-numeric text throws
				// NumberFormatException out of the constructor.
				if (!(countStr = new String(countBuf)).equals(""))
					count = Integer.parseInt(countStr);
				byte[] extraBytes; int extraLen = (extraBytes = new byte[extraLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(extraBytes);
				StringBuffer extraBuf = new StringBuffer();
				for (int i = 0; i < extraLen; i += 2)
					extraBuf.append((char) ((extraBytes[i] - 7 & 0xff) << 8 | extraBytes[i + 1] + 9 & 0xff));

				String extraStr;
				if (!(extraStr = new String(extraBuf)).equals(""))
					Integer.parseInt(extraStr);
				byte[] titleBytes; int titleLen = (titleBytes = new byte[titleLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(titleBytes);
				StringBuffer titleBuf = new StringBuffer();
				for (int i = 0; i < titleLen; i += 2)
					titleBuf.append((char) (((titleBytes[i] - 7) & 0xff) << 8 | (titleBytes[i + 1] + 9) & 0xff));

				title = new String(titleBuf);
				// titleLine is the first line from wrapText at 1000 pixels in the MIDP
				// proportional, plain, small font; an empty title leaves it null, and subtitleLine
				// follows the same rule.
				if (!title.equals("") && title != null)
					titleLine = wrapText(title, 1000, Font
							.getFont(64, 0, 8), '\n')[0];
				byte[] subtitleBytes; int subtitleLen = (subtitleBytes = new byte[subtitleLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(subtitleBytes);
				StringBuffer subtitleBuf = new StringBuffer();
				for (int i = 0; i < subtitleLen; i += 2)
					subtitleBuf
							.append((char) ((subtitleBytes[i] - 7 & 0xff) << 8 | subtitleBytes[i + 1] + 9 & 0xff));

				subtitle = new String(subtitleBuf);
				if (!subtitle.equals("") && subtitle != null)
					subtitleLine = wrapText(subtitle, 1000, Font
							.getFont(64, 0, 8), '\n')[0];
				byte[] pageBytes; int pageLen = (pageBytes = new byte[pageLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(pageBytes);
				StringBuffer pageBuf = new StringBuffer();
				for (int i = 0; i < pageLen; i += 2)
					pageBuf.append((char) ((pageBytes[i] - 7 & 0xff) << 8 | pageBytes[i + 1] + 9 & 0xff));

				pageText = new String(pageBuf);
				byte[] levelBytes; int levelLen = (levelBytes = new byte[levelLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(levelBytes);
				StringBuffer levelBuf = new StringBuffer();
				for (int i = 0; i < levelLen; i += 2)
					levelBuf.append((char) ((levelBytes[i] - 7 & 0xff) << 8 | levelBytes[i + 1] + 9 & 0xff));

				String levelStr;
				if (!(levelStr = new String(levelBuf)).equals(""))
					level = Integer.parseInt(levelStr);
				byte[] offsetBytes; int offsetLen = (offsetBytes = new byte[offsetLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(offsetBytes);
				StringBuffer offsetBuf = new StringBuffer();
				for (int i = 0; i < offsetLen; i += 2)
					offsetBuf.append((char) ((offsetBytes[i] - 7 & 0xff) << 8 | offsetBytes[i + 1] + 9 & 0xff));

				String offsetStr;
				if (!(offsetStr = new String(offsetBuf)).equals(""))
					offset = Integer.parseInt(offsetStr);
				byte[] noteBytes; int noteLen = (noteBytes = new byte[noteLen = stream
						.readUnsignedByte() << 8 | stream.readUnsignedByte()]).length;
				stream.readFully(noteBytes);
				StringBuffer noteBuf = new StringBuffer();
				for (int i = 0; i < noteLen; i += 2)
					noteBuf.append((char) ((noteBytes[i] - 7 & 0xff) << 8 | noteBytes[i + 1] + 9 & 0xff));

				note = new String(noteBuf);
				segmentCount = stream.readByte();
				int bodyLen = stream.readUnsignedByte() << 8 | stream.readUnsignedByte();
				// The split loop below writes one entry per '|' plus a final one, so the body may
				// hold at most segmentCount separators.
				this.startIndices = new short[segmentCount + 1];
				this.endIndices = new short[segmentCount + 1];
				byte[] bodyBytes = new byte[bodyLen];

				stream.readFully(bodyBytes);
				StringBuffer bodyStrBuf = new StringBuffer();

				for (int i = 0; i < bodyLen; i += 2)
					bodyStrBuf.append((char) ((bodyBytes[i] - 7 & 0xff) << 8 | bodyBytes[i + 1] + 9 & 0xff));

				this.body = new String(bodyStrBuf);

				// segments of the body are separated by '|'
				byte segIdx = 0;
				short startPos = -1;
				// Scans bodyLen / 2 characters; each '|' closes the current segment with an
				// inclusive end just before it. For "ab|c" segment 0 is 0..1 and the tail sets
				// segment 1 to 3..3, so getSegment(1) is "c"; "a||b" gives an empty middle segment
				// 2..1.
				for (short j = 0; j < bodyLen >> 1; j++)
					if (bodyStrBuf.charAt(j) == '|') {
						this.startIndices[segIdx] = (short) (startPos + 1);
						this.endIndices[segIdx] = (short) (j - 1);
						++segIdx;
						startPos = j;
					}

				// The last segment is always written, so a body without '|' is one segment; an
				// empty body gives 0..-1, read back as an empty string.
				this.startIndices[segIdx] = (short) (startPos + 1);
				this.endIndices[segIdx] = (short) ((bodyLen >> 1) - 1);

				return;

			} catch (IOException ex) {
				return;
			}
	}

	public TextResource() {
	}

	public final int getOffset() {
		return offset;
	}

	public final boolean isLooping() {
		return looping;
	}

	/**
	 * Re-splits the title on each call and returns its second line, so a title with fewer than two
	 * lines throws ArrayIndexOutOfBoundsException.
	 */
	public final String getWrappedLine(int lineNum) {
		String[] lines = wrapText(this.title, 1000,
				Font.getFont(64, 0, 8), '\n');
		return lines[1];
	}

	public final int getCount() {
		return count;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final int getLevel() {
		return level;
	}

	public final String getCaption() {
		return caption;
	}

	public final String getLabel() {
		return label;
	}

	/**
	 * endIndices are inclusive, hence the + 1 for substring's exclusive end.
	 */
	public final String getSegment(int idx) {
		return this.body.substring(this.startIndices[idx],
				this.endIndices[idx] + 1);
	}

	/**
	 * Re-splits pageText on every call; an idx past the last line throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final String getPageLine(int idx) {
		String[] lines = wrapText(pageText, 1000,
				Font.getFont(64, 0, 8), '\n');
		return lines[idx];
	}

	public final String getNote() {
		return note;
	}

	public final String getTitleLine() {
		return titleLine;
	}

	public final String getSubtitleLine() {
		return subtitleLine;
	}

	/**
	 * A separator at start emits an empty line; otherwise len grows until the next char is the
	 * separator, which ends the line and is skipped, or until len + 1 chars measure wider than
	 * maxWidth, when the overflowing char starts the next line. "ab\n\ncd" with room gives "ab",
	 * "", "cd"; null text gives an empty array, and a trailing separator adds no empty line.
	 */
	public static String[] wrapText(String text, int maxWidth, Font font, char separator) {
		Vector lines = new Vector();
		int start = 0;
		int totalLen = (text != null ? text.length() : 0);
		while (start < totalLen) {
			if (text.charAt(start) == separator) {
				lines.addElement("");
				start++;
				continue;
			}
			boolean broke = false;
			for (int len = 1; start + len < totalLen; len++) {

				if (text.charAt(start + len) == separator) {
					lines.addElement(text.substring(start, start + len));
					start += len + 1;
					broke = true;
					break;
				}
				int lineWidth = font.charsWidth(text.toCharArray(), start,
						len + 1);

				if (lineWidth > maxWidth) {
					lines.addElement(text.substring(start, start + len));
					start += len;
					broke = true;
					break;
				}
			}
			if (!broke) {

				lines.addElement(text.substring(start));
				break;
			}
		}
		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (String) lines.elementAt(i);

		return result;
	}

}
