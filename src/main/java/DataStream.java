/**
 * Reads and writes big-endian integers and length-prefixed strings in one byte array, using a
 * single cursor _i for both directions, so every read or write advances the same position. setData
 * has to be called first to attach the array and reset the cursor, and getPosition then reports
 * how many bytes have been consumed or produced. Strings are stored as a two-byte byte count
 * followed by a modified UTF-8 body, with writeUTF and readUTF as matching halves. Running past
 * the end of the array throws ArrayIndexOutOfBoundsException.
 */
public final class DataStream {

    private byte[] _b;
    private int _i;

    public DataStream() {
    }

    // initialization:
    public final void setData(final byte[] buffer, final int offset, final int length) {
        _b = buffer;
        // Every later read or write starts at index 0 of the supplied array, so one instance can
        // be reused for a new buffer.
        _i = 0;
    }

    public final int getPosition() {
        return _i;
    }

    // conversion routines for byte[] arrays:
    public final byte readByte() {
        return _b[_i++];
    }
    public final int readUnsignedByte() {
        // Masking with 0xFF turns a negative byte such as -1 into 255 instead of sign-extending
        // it.
        return _b[_i++] & 0xFF;
    }
    public final short readShort() {
        // Java evaluates the left operand first, so the first byte is the high one: bytes 0x12
        // 0x34 give 0x1234, and the short cast restores the sign, so 0xFF 0xFE gives -2.
        return (short)(((_b[_i++] & 0xFF) << 8) | (_b[_i++] & 0xFF));
    }
    public final int readInt() {
        return ((_b[_i++] & 0xFF) << 24) |
               ((_b[_i++] & 0xFF) << 16) |
               ((_b[_i++] & 0xFF) << 8) |
               (_b[_i++] & 0xFF);
    }
    public final long readLong() {
        // Each byte is masked as a long before shifting, because an int shift of 32 or more wraps
        // modulo 32 and would lose the high bytes.
        return ((_b[_i++] & 0xFFL) << 56) |
               ((_b[_i++] & 0xFFL) << 48) |
               ((_b[_i++] & 0xFFL) << 40) |
               ((_b[_i++] & 0xFFL) << 32) |
               ((_b[_i++] & 0xFFL) << 24) |
               ((_b[_i++] & 0xFFL) << 16) |
               ((_b[_i++] & 0xFFL) << 8) |
               (_b[_i++] & 0xFFL);
    }
    public final String readUTF() {
        // The prefix counts encoded bytes, not characters, matching what writeUTF stores.
        final int utflen = readUnsignedByte() << 8 | readUnsignedByte();
        if (utflen == 0) return "";
        final int end = _i + utflen;
        int length = 0;
        // count the characters first:
        for (int i=_i; i < end;) {
            ++length;
            switch ((_b[i++] & 0xFF) >> 4) {
                case 12:
                case 13:
                    i++;
                    break;
                case 14:
                    i += 2;
                    break;
            }
        }

        final char[] data = new char[length];

        // This pass advances the real cursor, so when it ends _i sits just after the string.
        for (int i=0, ch, second, third; _i < end;) {
            switch ((ch = _b[_i++] & 0xFF) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    data[i++] = (char) ch;
                    break;
                case 12:
                case 13:
                    second = _b[_i++];
                    // Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9, the character é.
                    data[i++] = (char) (((ch & 0x1F) << 6) | (second & 0x3F));
                    break;
                case 14:
                    second = _b[_i++];
                    third = _b[_i++];
                    data[i++] = (char) (((ch & 0x0F) << 12) | ((second & 0x3F) << 6) | (third & 0x3F));
            }
        }
        return new String(data);
    }

    public final void writeBytes(final byte[] buffer, final int offset, final int length) {
        // The cursor then moves past the length bytes, so the next write follows them.
        Platform.copyArray(buffer, offset, _b, _i, length);
        _i += length;
    }

    public final void writeByte(int v) {
        _b[_i++] = (byte) v;
    }

    public final void writeShort(int v) {
        // The unsigned shift keeps only the low 16 bits of v, stored high byte first.
        _b[_i++] = (byte) (v >>> 8);
        _b[_i++] = (byte) v;
    }

    public final void writeInt(int v) {
        _b[_i++] = (byte) (v >>> 24);
        _b[_i++] = (byte) (v >>> 16);
        _b[_i++] = (byte) (v >>> 8);
        _b[_i++] = (byte) v;
    }

    public final void writeLong(long v) {
        _b[_i++] = (byte) ((v >>> 56) & 0xFF);
        _b[_i++] = (byte) ((v >>> 48) & 0xFF);
        _b[_i++] = (byte) ((v >>> 40) & 0xFF);
        _b[_i++] = (byte) ((v >>> 32) & 0xFF);
        _b[_i++] = (byte) ((v >>> 24) & 0xFF);
        _b[_i++] = (byte) ((v >>> 16) & 0xFF);
        _b[_i++] = (byte) ((v >>> 8)  & 0xFF);
        _b[_i++] = (byte) (v & 0xFF);
    }

    public final void writeUTF(final String s) {
        // A null string is written as a zero length, which readUTF reads back as the empty string
        // rather than null.
        if (s == null) {
            writeShort(0);
            return;
        }

        final int length = s.length();
        int utflen = 0;

        // The byte count must be known before the body because it forms the prefix: chars 1 to
        // 0x7F take one byte, char 0 and 0x80 to 0x7FF take two, all others three.
        for (int c, i = 0; i < length; ++i) {
            if ((c = s.charAt(i)) > 0x0000 && c <= 0x007F) {
                utflen += 1;
            } else if ((c == 0x0000) || (c >= 0x0080 && c <= 0x07FF)) {
                utflen += 2;
            } else {
                utflen += 3;
            }
        }

        writeShort(utflen);

        for (int c, i = 0; i < length; ++i) {
            if ((c = s.charAt(i)) > 0x0000 && c <= 0x007F) {
                _b[_i++] = (byte) c;
            } else if ((c == 0x0000) || (c >= 0x0080 && c <= 0x07FF)) {
                // Example: é (0xE9) becomes 192 | (0xE9 >> 6 = 3) = 0xC3 and 128 | (0xE9 & 63 =
                // 0x29) = 0xA9, the pair readUTF decodes back.
                _b[_i++] = (byte) (192 | 31 & (c >> 6));
                _b[_i++] = (byte) (128 | 63 & c);
            } else {
                _b[_i++] = (byte) (224 | 15 & (c >> 12));
                _b[_i++] = (byte) (128 | 63 & (c >> 6));
                _b[_i++] = (byte) (128 | 63 & c);
            }
        }
    }

    public final void readBytes(final byte[] buffer, final int offset, final int length) {
        Platform.copyArray(_b, _i, buffer, offset, length);
        _i += length;
    }
}
