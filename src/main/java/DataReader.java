import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the game's resources: the big-endian numbers of DataInputStream without checked
 * exceptions (a read past the end or a failed read throws a RuntimeException), and an exact end
 * test that looks one byte ahead.
 */
public final class DataReader {
    private final DataInputStream in;
    /** The byte isEof read ahead, or -1 when none is waiting. */
    private int ahead = -1;

    public DataReader(DataInputStream in) {
        this.in = in;
    }

    private int next() {
        if (ahead >= 0) {
            int b = ahead;
            ahead = -1;
            return b;
        }
        int b;
        try {
            b = in.read();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        if (b < 0) {
            throw new RuntimeException("end of data");
        }
        return b;
    }

    public boolean isEof() {
        if (ahead < 0) {
            try {
                ahead = in.read();
            } catch (IOException e) {
                return true;
            }
        }
        return ahead < 0;
    }

    public byte readByte() {
        return (byte) next();
    }

    public int readUnsignedByte() {
        return next();
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public short readShort() {
        return (short) ((next() << 8) | next());
    }

    public int readInt() {
        return (next() << 24) | (next() << 16) | (next() << 8) | next();
    }

    public void readFully(byte[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) next();
        }
    }

    public void readBytes(byte[] buffer) {
        readFully(buffer);
    }

    /** A string as DataInputStream.readUTF reads it: an unsigned short length, then modified UTF-8. */
    public String readString() {
        byte[] utf = new byte[2 + ((next() << 8) | next())];
        utf[0] = (byte) ((utf.length - 2) >> 8);
        utf[1] = (byte) (utf.length - 2);
        for (int i = 2; i < utf.length; i++) {
            utf[i] = (byte) next();
        }
        try {
            return new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void close() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
