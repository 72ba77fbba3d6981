/*
 * Static helpers over the MIDP and RMS APIs for timing, sleeping, resources, images, saved
 * records, the shared renderer and font, fetching short network text and shutting the app down.
 * Most failures are swallowed: most loaders return null, record reads and writes give up without
 * an error, and fetchText returns a fixed failure message. Saved data lives in record 1 of a store
 * named "RMS" plus an id.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Platform {
    static final Painter renderer = new Painter();
    /**
     * Font.getFont(64, 0, 8) asks for a proportional, plain, small font, and every font id below
     * maps to it.
     */
    public static Font font = Font.getFont(64, 0, 8);
    public static boolean platformRequested = false;
    static Graphics graphics;

    /**
     * The canvas is shut down first, then destroyApp runs before notifyDestroyed reports the end
     * to the platform.
     */
    public static void exitGame() {
        GameCanvas.shutdown();
        PlatformMIDlet.instance.destroyApp(true);
        PlatformMIDlet.instance.notifyDestroyed();
    }

    public static Image loadImage(String name) {
        Image img = null;

        try {
            img = Image.createImage(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    // Reads at most the first 10 bytes of the response.
    public static String fetchText(String url) {
        String s;

        try {
            HttpConnection hc = (HttpConnection) Connector.open(url);
            InputStream is = hc.openInputStream();
            byte[] buf = new byte[10];

            int i = 0;
            int b;
            while (((b = is.read()) != -1) && i < 10) {
                buf[i] = (byte) b;
                ++i;
            }

            // Trims padding and line breaks; any exception, including a failed open, yields
            // "connection failed".
            s = new String(buf, 0, i).trim();
            is.close();
            hc.close();
        } catch (Exception e) {
            s = "connection failed";
        }

        return s;
    }

    public static void sleep(int ms) {
        // Zero or negative waits yield instead of sleeping, which processFrame uses after a frame
        // overruns.
        if (ms <= 0) {
            Thread.yield();
        } else {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }

    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    public static String getAppProperty2(String property) {
        return PlatformMIDlet.instance.getAppProperty(property);
    }

    public static void openUrl(String url) {
        // All pollers are stopped and the platform is asked to open the URL, then the MIDlet is
        // destroyed whether or not the request succeeded.
        InputPoller.stopAll();

        try {
            platformRequested = true;
            PlatformMIDlet.instance.platformRequest(url);
        } catch (Exception ignored) {
        }

        PlatformMIDlet.instance.destroyApp(true);
        PlatformMIDlet.instance.notifyDestroyed();
    }

    public static DataReader openResource(String path) {
        InputStream is = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        // A missing resource gives null instead of a reader.
        return is == null ? null : new DataReader(new DataInputStream(is));
    }

    public static byte[] readRecord(int id) {
        // Id 3 reads store "RMS3"; the result is null when the store is missing, empty or
        // unreadable.
        return readBytes(new StringBuffer().append("RMS").append(id).toString(), 0);
    }

    public static void writeRecord(int id, byte[] data, int len) {
        try {
            String name = new StringBuffer().append("RMS").append(id).toString();
            writeBytes(name, 0, data, len);
        } catch (Exception ignored) {
        }

    }

    private static byte[] readBytes(String name, int index) {
        RecordStore rs = null;
        try {
            int recordCount;
            if ((recordCount = (rs = RecordStore.openRecordStore(name, false)).getNumRecords()) > 0) {
                return rs.getRecord(1);
            }

            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            // The store is closed on every path, including the early returns.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    private static void writeBytes(String name, int index, byte[] data, int len) {
        RecordStore rs = null;
        try {
            int recordCount;
            // A new store gets the data as its first record, since with a zero count the padding
            // loop adds nothing; an existing store has record 1 overwritten.
            if ((recordCount = (rs = RecordStore.openRecordStore(name, true)).getNumRecords()) <= 0) {
                int padding;
                for (padding = 1 - recordCount - 1; padding > 0; --padding) {
                    rs.addRecord(data, 0, 1);
                }

                rs.addRecord(data, 0, len);
            } else {
                rs.setRecord(1, data, 0, len);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ignored2) {
            }
        }
    }

    public static InputPoller newPlayer(int format, byte[] data) {
        return new ByteInputPoller(format, data);
    }

    public static Painter getRenderer() {
        return renderer;
    }

    /**
     * Creates the store when missing and returns null on any record store error.
     */
    public static RecordStore openStore(String name) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            System.out.println("rms 创建失败");
        } catch (RecordStoreException ignored) {
        }

        return store;
    }

    public static void updateStore(RecordStore store, byte[] data) {
        try {
            // A next record id of 1 means no record was ever added, so nothing is written;
            // otherwise record 1 is replaced and its first byte is logged.
            if (store.getNextRecordID() != 1) {
                store.setRecord(1, data, 0, data.length);
                byte[] scratch = new byte[1];
                scratch[0] = 0;
                byte[] table = store.getRecord(1);
                System.out.println(new StringBuffer().append("b=").append(table[0]).toString());
                System.out.println("update ok");
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    public static Sprite2 loadSprite(byte[] data, int offset, int len) {
        // Decodes the first len bytes of data as an image.
        Image img = Image.createImage(data, 0, len);
        return new Sprite2(img);
    }

    public static Sprite2 loadSpriteResource(String path) {
        InputStream is = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        Image img = is == null ? null : readImage(is);
        return img == null ? null : new Sprite2(img);
    }

    /**
     * The stream is closed in every case, a successful decode is followed by a 50 ms pause, and
     * decode errors return null.
     */
    private static Image readImage(InputStream is) {
        try {
            Image img = Image.createImage(is);
            sleep(50);
            return img;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }

        }
    }

    public static Sprite2 createSpriteFromRgb(int[] data, int len, int offset) {
        // Builds a one-pixel-high image len pixels wide from ARGB values, with alpha kept.
        return new Sprite2(Image.createRGBImage(data, len, 1, true));
    }

    public static void flush() {
        // This only requests a repaint; the canvas draws later.
        GameCanvas.requestRepaint();
    }

    public static int getFontHeight(int fontId) {
        // Every font id gets the shared font's metrics.
        return font.getHeight();
    }

    public static int getTextWidth(int fontId, String text) {
        return font.stringWidth(text);
    }
}
