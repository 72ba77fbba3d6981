/*
 * Exercises three platform pieces on byte arrays built in memory, with no game loop running. The
 * record test writes typed values into a buffer and reads them back through a second stream
 * limited to what was written. The sprite test hand-builds a /spr image: a frame table, then one
 * sprite. It then steps a part through its frames. The sound test loads a small bank, plays and
 * stops tracks, and passes if no call throws.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The save-record stream, the /spr sprites and the sound bank, without the game running. */
public class PlatformTest {
    /**
     * Wraps raw bytes in the DataReader that PieceSprite and Counter read from.
     */
    private static DataReader reader(byte[] data) {
        return new DataReader(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void dataStreamRecordReadsBackEqual() {
        byte[] record = new byte[64];
        DataStream out = new DataStream();
        out.setData(record, 0, record.length);
        out.writeByte(-3);
        out.writeShort(1000);
        out.writeInt(-123456);
        out.writeLong(1L << 40);
        out.writeUTF("玩家1");
        out.writeBytes(new byte[] {7, 8, 9}, 0, 3);
        DataStream in = new DataStream();
        // The reader gets exactly out.getPosition() bytes, so the final position check proves that
        // every read consumed as many bytes as its write produced.
        in.setData(record, 0, out.getPosition());
        assertEquals(-3, in.readByte());
        assertEquals(1000, in.readShort());
        assertEquals(-123456, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals("玩家1", in.readUTF());
        byte[] bytes = new byte[3];
        in.readBytes(bytes, 0, 3);
        assertArrayEquals(new byte[] {7, 8, 9}, bytes);
        assertEquals(out.getPosition(), in.getPosition());
    }

    @Test
    public void spriteReadFromSprSteppedThroughItsFrames() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream spr = new DataOutputStream(bytes);
        // Frame count 3, followed by the three shorts that readFrames consumes.
        spr.writeShort(3);
        for (int i = 0; i < 3; i++) {
            spr.writeShort(0);
        }
        // Sprite count 1; the shorts and bytes after it are the body that read consumes, and isEof
        // then proves the layout was read to its last byte.
        spr.writeShort(1);
        spr.writeShort(2);
        spr.writeShort(1);
        spr.writeShort(0);
        spr.writeByte(1);
        spr.writeShort(2);
        spr.writeShort(1);
        spr.writeByte(2);
        spr.writeShort(2);
        spr.writeByte(1);
        DataReader reader = reader(bytes.toByteArray());
        PieceSprite.initFrames(reader.readShort());
        PieceSprite.readFrames(reader);
        PieceSprite.initSprites(reader.readShort());
        PieceSprite.sprites[0] = new PieceSprite();
        PieceSprite.sprites[0].read(reader);
        assertTrue(reader.isEof());
        assertEquals(2, PieceSprite.sprites[0].getSize());

        PieceSprite part = new PieceSprite(0);
        // After setFrame(1) the asserts expect a frameCount of 2, and update then steps the frame
        // 0, 1, 0, wrapping back to the first frame.
        part.setFrame(1);
        assertEquals(2, part.frameCount);
        part.update();
        assertEquals(0, part.frame);
        part.update();
        assertEquals(1, part.frame);
        part.update();
        assertEquals(0, part.frame);
    }

    @Test
    public void soundBankWithASilentTrackPlaysAndStops() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream bank = new DataOutputStream(bytes);
        // No assertion follows: the test passes when load, the three playTrack calls and both
        // stops complete without throwing.
        bank.writeShort(1);
        bank.writeByte(0);
        bank.writeShort(3);
        bank.writeByte(0);
        bank.writeByte(1);
        bank.writeByte(2);
        bank.writeShort(0);
        Counter.load(reader(bytes.toByteArray()));
        Counter.volume = 50;
        Counter.playTrack(0);
        Counter.playTrack(1);
        Counter.playTrack(2);
        Counter.stopTrack();
        InputPoller.stopAll();
    }
}
