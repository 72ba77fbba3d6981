/*
 * Runs an in-game purchase screen that charges by sending text messages. The static initialize()
 * reads the billing settings from a text resource, picks a billing scheme, builds the screens and
 * hands two of them to the game canvas. Each instance does three things: it wraps a price message,
 * it keeps the count of its sent messages in its own record store, and it moves between list,
 * sending, done and failed states. The game thread calls update() to react to the volatile key
 * flags and paint() to draw the current state. Set game before calling initialize(), and finish
 * initialize() before the instances are used.
 */
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseScreen {
    // Screen states
    private static final int STATE_LIST = 0;
    private static final int STATE_DONE = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_SENDING = 3;
    
    // Configuration
    private static TextResource config;
    /**
     * initialize lowercases this value under scheme 30 to choose a fixed code. Values that match
     * no branch get the final else code.
     */
    private static String model = "N73";
    
    /**
     * Copied from the config offset in initialize. It is public so other classes can read it.
     */
    public static int channel;
    
    // Feature flags
    private static boolean freeFirst;
    /**
     * When false, sendAll returns to the list after each paid message short of the total, so each
     * fire press sends one message. When true, the loop keeps sending.
     */
    private static boolean allowFallback;
    public static boolean usePlatformTip;
    
    // Platform config
    public static String tipTitle;
    public static String tipBody;
    public static String appKey;
    private static String provider;
    public static String shortCode;
    
    // Billing scheme read from the config
    private static int gameType;
    
    // SMS config
    private static String baseAddress;
    private static String baseText;
    
    // Keys, set by GameCanvas's key events and polled by the game thread, so they are volatile
    public static volatile boolean fireKey, okKey, upKey, downKey;
    /**
     * Must be set before initialize, which stores two screens in its menu fields.
     */
    public static GameCanvas game;
    
    // Screen
    private static int screenWidth;
    private static int screenHeight;
    public static Font font;
    /**
     * Price multiplier. It starts at the config count, and scheme 10 forces it to 1 or 2. It
     * replaces %Y and scales %M and the scheme 10 confirmation code.
     */
    private int variant;
    /**
     * Second byte of the stored record. saveProgress increments it after writing the record, so
     * the new value only reaches the store on the next save.
     */
    private byte extraCount = 0;
    /**
     * Number of paid messages this screen needs. sentCount, the first stored byte, counts up to
     * it.
     */
    private byte total;
    private byte sentCount;
    private String recordName;
    private byte purchaseType;
    /**
     * Total number of wrapped lines in the page, hint and progress blocks. It bounds how far down
     * the text can scroll.
     */
    private int lineCount;
    /**
     * Advanced on each paint of the list and sending states. It drives the blinking arrow and the
     * dot animation.
     */
    private int frameCounter;
    private Image triangleImage;
    /**
     * Pixel offset of the text, zero or negative. Up moves it toward zero and down moves it
     * further negative, one font height per press.
     */
    private int scrollY = 0;
    
    // Text
    private String[] pageLines;
    private String message;
    private String[] titleLines;
    private String[] bodyLines;
    private String hintText;
    private String successMessage;
    private String doneMessage;
    /**
     * Six entries, all set to empty strings under scheme 2.
     */
    private static String[] slotTexts;
    /**
     * Static, so once the first confirmation attempt sets it, fillCounts appends the progress
     * sentence for every screen.
     */
    private static boolean hasFooter = false;
    
    // SMS
    private String sendAddress;
    private String sendText;
    private String confirmAddress;
    /**
     * Destination (confirmAddress) and body (confirmCode) of the free confirmation message, which
     * is sent with sendSms(confirmAddress, confirmCode).
     */
    private String confirmCode;
    /**
     * True once the confirmation message has gone out. It is cleared by reset, by ok on the list,
     * and by ok on the done screen when freeFirst is set.
     */
    private boolean confirmed;
    
    // Config data
    private static String[] configStrings;
    private int state;
    private static int counter = 0;
    
    static {
        // The small proportional font's height sets every line step, scroll step and layout offset
        // below.
        font = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        slotTexts = new String[6];
    }
    
    /**
     * Restores saved progress, chooses the destination and body for the scheme, builds the message
     * text and wraps it. It reads config and configStrings, so it can only run inside initialize
     * before config is cleared.
     */
    private PurchaseScreen(String storeName, byte slots, byte type, byte special) {
        purchaseType = type;
        total = slots;
        sentCount = 0;
        recordName = storeName;
        variant = config.getCount();
        
        try {
            // With createIfNecessary false, a store that does not exist yet throws a
            // RecordStoreException. The catch then starts the count at zero, while extraCount
            // keeps its initial zero.
            RecordStore rms = RecordStore.openRecordStore(recordName, false);
            byte[] data = rms.getRecord(1);
            sentCount = data[0];
            extraCount = data[1];
            rms.closeRecordStore();
        } catch (RecordStoreException e) {
            sentCount = 0;
        }
        
        // sendAll calls sendSms(sendText, sendAddress), so sendText is the destination and
        // sendAddress is the body.
        sendText = baseAddress;
        sendAddress = baseText;
        
        if (gameType == 10) {
            // A null entry 8 means loadConfig found no second group, so entries 0, 1, 4 and 6 are
            // used. Otherwise entries 8, 9, 12 and 14 are used.
            if (configStrings[8] == null) {
                sendText = configStrings[4];
                // An 'X' anywhere in the body selects free-first. The destination is then the bare
                // prefix and the body loses its first character. Otherwise the destination is
                // prefix, fixed digit string and suffix.
                if (containsMarker(sendText)) {
                    sendAddress = configStrings[0];
                    freeFirst = true;
                    sendText = sendText.substring(1);
                } else {
                    sendAddress = configStrings[0] + "45604500000" + configStrings[1];
                    freeFirst = false;
                }
                variant = 1;
                message = message + "|" + configStrings[6] + "|";
            } else {
                sendText = configStrings[12];
                if (containsMarker(sendText)) {
                    sendAddress = configStrings[8];
                    freeFirst = true;
                    sendText = sendText.substring(1);
                } else {
                    sendAddress = configStrings[8] + "45604500000" + configStrings[9];
                    freeFirst = false;
                }
                variant = 2;
                message = message + "|" + configStrings[14] + "|";
            }
            
            // The count suffix is total times variant. For example, total 4 and variant 2 append
            // "-8".
            confirmCode = configStrings[16] + "45604500000" + configStrings[17] + 
                         "-" + (total * variant);
            confirmAddress = configStrings[20];
        } else if (gameType == 24) {
            // Scheme 24 swaps the last character of entry 1 for the purchase type. For example,
            // "xy0" with type 1 becomes "xy1".
            confirmAddress = configStrings[0];
            confirmCode = configStrings[1].substring(0, configStrings[1].length() - 1) + 
                         "" + purchaseType;
        } else if (gameType == 30) {
            // Builds the paid body from the base text, the model code, "000" and the type plus
            // one. Type 0 therefore ends in "0001".
            sendAddress = baseText + configStrings[0] + "000" + "" + (purchaseType + 1);
        } else if (gameType == 0) {
            // loadResource splits the resource at its first '|' into destination and body.
            String[] parts = loadResource("yicha");
            sendAddress = parts[0];
            sendText = parts[1];
        }
        
        // The text segment is indexed by purchase type. Schemes 0 and 2 assign it in their own
        // switch branches below.
        String content = config.getSegment(purchaseType);
        if (gameType != 0 && gameType != 2) {
            message = content;
        }
        
        switch (gameType) {
            case 0:
                // Scheme 0 appends the first line of the tip resource, without its first
                // character, to the message.
                String[] tips = loadTip();
                message = content;
                hintText = tips[0];
                message = message + hintText;
                break;
            case 1:
                message = "您现在使用的是示例公司提供的全能助理业务。点击“确认”，短信点播。" + 
                         message;
                break;
            case 2:
                message = content;
                // Scheme 2 keeps segment 3 as a hint drawn under the page. Type 0 also gets a
                // progress sentence, and types 1 and 2 a reward line for the done screen.
                hintText = config.getSegment(3);
                hintText = fillPlaceholders(hintText);
                
                switch (purchaseType) {
                    case 0:
                        successMessage = "您已经发送%A条短信，还需发送%R条短信。";
                        break;
                    case 1:
                        doneMessage = "你已经获得三次换棋机会!";
                        break;
                    case 2:
                        doneMessage = "您已经获得五次悔棋机会!";
                        break;
                }
                break;
            case 24:
                // Scheme 24 replaces the segment with a fixed disclosure text for each purchase
                // type.
                switch (purchaseType) {
                    case 0:
                        message = "激活正版游戏，终身享受服务。点击确定参与示例游戏平台,发送5条短信，其中首条免费（1元/条，不含通讯费，共4元），客服电话：010-55501234，信息费由移动运营商代收。";
                        break;
                    case 1:
                        message = "点击确定参与示例游戏平台,发送2条短信获取3次换棋机会，其中首条免费（1元/条，不含通讯费，共1元），客服电话：010-55501234，信息费由移动运营商代收。";
                        break;
                    case 2:
                        message = "点击确定参与示例游戏平台,发送2条短信获取5次悔棋机会，其中首条免费（1元/条，不含通讯费，共1元），客服电话：010-55501234，信息费由移动运营商代收。";
                        break;
                }
                break;
        }
        
        // replaceToken replaces only the first match, so each placeholder is filled once.
        message = fillPlaceholders(message);
        String wrapped = fillCounts(message);
        
        // Each block is wrapped to the screen width minus 20 pixels. lineCount adds all three
        // blocks so scrolling also reaches the hint and progress text drawn under the page.
        titleLines = TextResource.wrapText(hintText, screenWidth - 20, font, '|');
        bodyLines = null;
        if (successMessage != null) {
            bodyLines = TextResource.wrapText(fillCounts(successMessage), 
                                             screenWidth - 20, font, '|');
        }
        
        pageLines = TextResource.wrapText(wrapped, screenWidth - 20, font, '|');
        lineCount = pageLines.length + titleLines.length;
        if (bodyLines != null) {
            lineCount += bodyLines.length;
        }
    }
    
    /**
     * Reads the configuration once, loads the strings for the scheme and builds the screens.
     * Layout uses a fixed 240 by 320 size.
     */
    public static void initialize(int width, int height) {
        config = new TextResource("/qy");
        screenWidth = 240;
        screenHeight = 320;
        gameType = config.getLevel();
        freeFirst = config.getPageLine(3).equals("0");
        allowFallback = config.isLooping();
        usePlatformTip = config.isVisible();
        appKey = config.getLabel();
        provider = config.getPageLine(0);
        channel = config.getOffset();
        shortCode = config.getPageLine(1);
        
        config.getPageLine(2).equals("0");
        if (usePlatformTip) {
            tipTitle = config.getCaption();
            tipBody = config.getNote();
        }
        
        baseAddress = config.getSubtitleLine();
        baseText = config.getTitleLine();
        
        // Each scheme fills configStrings in its own way. Schemes without a branch here leave it
        // unset.
        switch (gameType) {
            case 0:
                configStrings = loadResource("yicha");
                break;
            case 2:
                // Blanks the six slot texts.
                for (int i = 0; i < 6; i++) {
                    slotTexts[i] = "";
                }
                StringBuffer sb = new StringBuffer();
                sb.append((String)null).append(" ");
                sb.append("97").append(" ");
                sb.append("006").append(" ");
                sb.append("Z600").append(" ");
                sb.append((String)null).append(" ");
                sb.append((String)null).append(" ");
                sb.append((String)null).append(" ");
                sb.append((String)null).append(" ");
                sb.append((String)null).append(" ");
                sb.append("01");
                sb.append(" ");
                sb.append("01");
                sb.append(" ");
                sb.append("Z600");
                
                StringBuffer sb2 = new StringBuffer();
                sb2.append((String)null).append(" ");
                sb2.append("97").append(" ");
                sb2.append("006").append(" ");
                sb2.append("Z600").append(" ");
                sb2.append((String)null).append(" ");
                sb2.append((String)null).append(" ");
                sb2.append((String)null).append(" ");
                sb2.append((String)null).append(" ");
                sb2.append((String)null).append(" ");
                sb2.append("06");
                sb2.append(" ");
                sb2.append("02");
                sb2.append(" ");
                sb2.append("Z600");
                
                StringBuffer sb3 = new StringBuffer();
                sb3.append((String)null).append(" ");
                sb3.append("97").append(" ");
                sb3.append("006").append(" ");
                sb3.append("Z600").append(" ");
                sb3.append((String)null).append(" ");
                sb3.append((String)null).append(" ");
                sb3.append((String)null).append(" ");
                sb3.append((String)null).append(" ");
                sb3.append((String)null).append(" ");
                sb3.append("03");
                sb3.append(" ");
                sb3.append("03");
                sb3.append(" ");
                sb3.append("Z600");
                break;
            case 10:
                configStrings = loadConfig();
                break;
            case 24:
                configStrings = loadResource("sms");
                break;
            case 30:
                // Lowercasing makes the model match case-insensitive. An unmatched value falls
                // through to the same code as the last else.
                String modelName = model.toLowerCase();
                configStrings = new String[1];
                if (modelName.equals("n7370")) {
                    configStrings[0] = "1026a";
                } else if (modelName.equals("n73")) {
                    configStrings[0] = "1031a";
                } else if (modelName.equals("n7610")) {
                    configStrings[0] = "1007a";
                } else if (modelName.equals("k700c")) {
                    configStrings[0] = "0001a";
                } else if (modelName.equals("k700")) {
                    configStrings[0] = "0001a";
                } else if (modelName.equals("d608")) {
                    configStrings[0] = "1019a";
                } else if (modelName.equals("k790")) {
                    configStrings[0] = "1036a";
                } else if (modelName.equals("l7")) {
                    configStrings[0] = "0001a";
                } else if (modelName.equals("e258")) {
                    configStrings[0] = "0001a";
                } else if (modelName.equals("e398")) {
                    configStrings[0] = "1010a";
                } else if (modelName.equals("n7260")) {
                    configStrings[0] = "0001a";
                } else {
                    configStrings[0] = "1031a";
                }
                break;
        }
        
        // Store names keep each screen's progress apart. The arguments set 4 messages for type 0
        // and 1 message each for types 1 and 2.
        new PurchaseScreen("platForm_leve_isActive", (byte) 4, (byte) 0, (byte) -1);
        game.menuPrimary = new PurchaseScreen("platForm_buy", (byte) 1, (byte) 1, (byte) -1);
        game.menuSecondary = new PurchaseScreen("platForm_buy1", (byte) 1, (byte) 2, (byte) -1);
        // Clearing config here means no screen can be built after initialize returns, because the
        // constructor calls config.getCount().
        config = null;
    }
    
    /**
     * Resets only the in-memory counters. The record store keeps the old count until the next
     * saveProgress.
     */
    public final void reset() {
        confirmed = false;
        sentCount = 0;
    }
    
    /**
     * Replaces %T with total, %Y with variant, %M with total times variant and %P with the
     * provider. For example, total 4 and variant 2 turn %M into "8".
     */
    private String fillPlaceholders(String text) {
        return replaceToken(replaceToken(replaceToken(replaceToken(text, "%T", 
                                    "" + total), "%Y", "" + variant), "%M", 
                                 "" + (total * variant)), "%P", provider);
    }
    
    /**
     * Replaces %R with the remaining count and %A with the sent count. For example, total 4 with 1
     * sent gives "3" and "1". Once hasFooter is set, the progress template is appended first so
     * its placeholders are filled as well.
     */
    private String fillCounts(String text) {
        if (hasFooter) {
            text = text + "您已经发送%A条短信，还需发送%R条短信。";
        }
        text = replaceToken(text, "%R", "" + (total - sentCount));
        text = replaceToken(text, "%A", "" + sentCount);
        return text;
    }
    
    /**
     * Deleting the store first means the new store's only record gets id 1, which the constructor
     * reads back. Storage errors are swallowed. The return value comes from the in-memory count
     * and is true once sentCount reaches total.
     */
    private boolean saveProgress() {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (RecordStoreException e) {
        }
        
        try {
            RecordStore rms = RecordStore.openRecordStore(recordName, true);
            byte[] data = new byte[2];
            data[0] = sentCount;
            data[1] = extraCount;
            rms.addRecord(data, 0, data.length);
            rms.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        
        if (sentCount >= total) {
            extraCount++;
            return true;
        }
        return false;
    }
    
    /**
     * Called each game tick. It ends by clearing every key flag, so each press is handled in one
     * call only.
     */
    public final void update() {
        switch (state) {
            case STATE_LIST:
                GameCanvas.requestRepaint();
                
                if (upKey) {
                    if (scrollY < 0) {
                        scrollY += font.getHeight();
                    }
                    GameCanvas.requestRepaint();
                }
                
                if (downKey) {
                    // Scrolling stops once the text end rises to half the screen height. For
                    // example, 20 lines at 12 pixels give a floor of -(240 - 160) = -80, which the
                    // last step may pass by up to one line.
                    if (scrollY > -(lineCount * font.getHeight() - (screenHeight >> 1))) {
                        scrollY -= font.getHeight();
                    }
                    GameCanvas.requestRepaint();
                }
                
                font.getHeight();
                font.getHeight();
                
                if (fireKey) {
                    // sendAll runs synchronously, so this update call does not return until the
                    // sending attempt ends.
                    sendAll();
                }
                
                if (okKey) {
                    // Both keys hand control back by toggling game.menuActive. The page is
                    // rewrapped so the shown counts are current when the screen returns.
                    game.menuActive = !game.menuActive;
                    confirmed = false;
                    pageLines = TextResource.wrapText(fillCounts(message), screenWidth - 20, font, '|');
                }
                break;
                
            case STATE_DONE:
                GameCanvas.requestRepaint();
                // Fire leaves the done screen except for type 4, which matches paint hiding the
                // confirm label. Ok rewraps the page first, and also clears confirmation under
                // freeFirst so a later purchase sends a fresh free message.
                if (fireKey && purchaseType != 4) {
                    fillCounts(message);
                    game.menuActive = !game.menuActive;
                } else if (okKey) {
                    if (freeFirst) {
                        confirmed = false;
                    }
                    pageLines = TextResource.wrapText(fillCounts(message), screenWidth - 20, font, '|');
                    game.menuActive = !game.menuActive;
                }
                break;
                
            case STATE_FAILED:
                GameCanvas.requestRepaint();
                // Fire retries from the saved sentCount. Ok returns to the list without sending.
                if (fireKey) {
                    sendAll();
                } else if (okKey) {
                    state = STATE_LIST;
                }
                break;
        }
        
        resetKeys();
    }
    
    /**
     * Sends the free confirmation message, or the paid messages from sentCount up to total. It
     * saves progress after each paid message and credits the purchase on completion.
     */
    private void sendAll() {
        resetKeys();
        state = STATE_SENDING;
        GameCanvas.requestRepaint();
        
        // The free confirmation message is sent once before the paid ones
        if (freeFirst && !confirmed) {
            // After a successful confirmation it returns to the list without sending any paid
            // message, so another fire press is needed.
            hasFooter = true;
            if (sendSms(confirmAddress, confirmCode)) {
                confirmed = true;
                state = STATE_LIST;
                pageLines = TextResource.wrapText(fillCounts(message), screenWidth - 20, font, '|');
                GameCanvas.requestRepaint();
                return;
            } else {
                state = STATE_FAILED;
                GameCanvas.requestRepaint();
                return;
            }
        }
        
        // Starting at sentCount lets a failed or interrupted run continue where it stopped,
        // including across restarts, since the count is persisted.
        for (int i = sentCount; i < total; i++) {
            if (!sendSms(sendText, sendAddress)) {
                state = STATE_FAILED;
                GameCanvas.requestRepaint();
                return;
            }
            
            // The count and the page text are updated before saving, so the counter shows the new
            // total even if the store write fails.
            sentCount++;
            pageLines = TextResource.wrapText(fillCounts(message), screenWidth - 20, font, '|');
            GameCanvas.requestRepaint();
            
            if (saveProgress()) {
                // Type 1 adds 3 to byte 0 of record 1 in the secondary store and type 2 adds 5 in
                // the main store. If a store has never held a record (next id 1), the current
                // flags array is added as record 1 instead.
                switch (purchaseType) {
                    case 1:
                        try {
                            if (GameScreen.secondaryStore.getNextRecordID() == 1) {
                                GameScreen.secondaryStore.addRecord(GameScreen.musicFlags, 0, GameScreen.musicFlags.length);
                            } else {
                                GameScreen.musicFlags = GameScreen.secondaryStore.getRecord(1);
                                GameScreen.musicFlags[0] = (byte)(GameScreen.musicFlags[0] + 3);
                                Platform.updateStore(GameScreen.secondaryStore, GameScreen.musicFlags);
                            }
                        } catch (RecordStoreNotOpenException e) {
                            e.printStackTrace();
                        } catch (RecordStoreFullException e) {
                            e.printStackTrace();
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        }
                        
                        // The default array keeps the counter at zero when the store is empty or
                        // the read fails.
                        byte[] musicData = new byte[] {0};
                        try {
                            if (GameScreen.secondaryStore.getNextRecordID() != 1) {
                                musicData = GameScreen.secondaryStore.getRecord(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The stored byte becomes the game's live count, so the board sees the
                        // credited value at once.
                        BoardScreen.swapsLeft = musicData[0];
                        break;
                    case 2:
                        try {
                            if (GameScreen.mainStore.getNextRecordID() == 1) {
                                GameScreen.mainStore.addRecord(GameScreen.soundFlags, 0, GameScreen.soundFlags.length);
                            } else {
                                GameScreen.soundFlags = GameScreen.mainStore.getRecord(1);
                                GameScreen.soundFlags[0] = (byte)(GameScreen.soundFlags[0] + 5);
                                Platform.updateStore(GameScreen.mainStore, GameScreen.soundFlags);
                            }
                        } catch (RecordStoreNotOpenException e) {
                            e.printStackTrace();
                        } catch (RecordStoreFullException e) {
                            e.printStackTrace();
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        }
                        
                        byte[] soundData = new byte[] {0};
                        try {
                            if (GameScreen.mainStore.getNextRecordID() != 1) {
                                soundData = GameScreen.mainStore.getRecord(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BoardScreen.undosLeft = soundData[0];
                        break;
                }
                
                // i has reached total - 1 here, so continue ends the loop and the screen stays in
                // the done state.
                state = STATE_DONE;
                GameCanvas.requestRepaint();
                continue;
            }
            
            // Without fallback each press sends one message. The list then shows the updated
            // count.
            if (!allowFallback) {
                state = STATE_LIST;
                GameCanvas.requestRepaint();
                return;
            }
        }
    }
    
    /**
     * Clears the screen to black, then draws the layout for the current state. Nothing extra is
     * drawn for other states.
     */
    public final void paint(Graphics g, Image background) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        
        switch (state) {
            case STATE_LIST:
                drawPurchaseList(g, screenWidth, screenHeight, pageLines, sentCount, total);
                // Scheme 2 draws the hint under the page, then the progress sentence under the
                // hint. Both offsets follow scrollY.
                if (gameType == 2) {
                    drawLines(g, screenWidth, screenHeight, 
                             TextResource.wrapText(hintText, screenWidth - 20, font, '|'), 
                             scrollY + pageLines.length * font.getHeight());
                    
                    if (successMessage != null) {
                        drawLines(g, screenWidth, screenHeight, 
                                 TextResource.wrapText(fillCounts(successMessage), screenWidth - 20, font, '|'), 
                                 scrollY + pageLines.length * font.getHeight() + titleLines.length * font.getHeight());
                    }
                }
                break;
                
            case STATE_SENDING:
                frameCounter++;
                // Dots cycle from zero to five as frames advance, one per paint.
                int dots = frameCounter % 6;
                String dotStr = "";
                for (int i = 0; i < dots; i++) {
                    dotStr = dotStr + ".";
                }
                g.setColor(0xffcc66);
                g.drawString("发送中" + dotStr, screenWidth >> 1, screenHeight >> 1, 17);
                break;
                
            case STATE_DONE:
                if (GameScreen.imageCache[5] != null) {
                    g.drawImage(GameScreen.imageCache[18].image, 0, 320 - GameScreen.imageCache[18].image.getHeight(), 0);
                }
                if (GameScreen.imageCache[5] != null) {
                    g.drawImage(GameScreen.imageCache[5].image, 0, 0, 0);
                }
                g.setColor(0xffcc66);
                g.drawString("购买成功", screenWidth >> 1, (screenHeight >> 1) - 15, 17);
                g.setColor(0xff3300);
                
                // Without a reward line the done screen shows only the saved notice. Type 4 shows
                // both.
                if (doneMessage == null) {
                    g.drawString("数据已自动保存", screenWidth >> 1, (screenHeight >> 1) + 15, 17);
                } else {
                    g.drawString(fillCounts(doneMessage), screenWidth >> 1, (screenHeight >> 1) + 15, 17);
                    if (purchaseType == 4) {
                        g.drawString("数据已自动保存", screenWidth >> 1, (screenHeight >> 1) + 15 + font.getHeight(), 17);
                    }
                }
                
                g.setColor(0x33cc00);
                if (purchaseType != 4) {
                    g.drawString("确定", 0, screenHeight, 36);
                }
                g.drawString("返回", screenWidth, screenHeight, 40);
                break;
                
            case STATE_FAILED:
                g.drawString("发送失败", screenWidth >> 1, screenHeight >> 1, 17);
                g.setColor(0x33cc00);
                g.drawString("重发", 0, screenHeight, 36);
                g.drawString("返回", screenWidth, screenHeight, 40);
                break;
        }
    }
    
    /**
     * Draws the background, the clipped page text, a blinking scroll arrow, a divider, the
     * progress counter and the soft-key labels.
     */
    private void drawPurchaseList(Graphics g, int width, int height, String[] lines, int sent, int total) {
        frameCounter++;
        if (GameScreen.imageCache[5] != null) {
            g.drawImage(GameScreen.imageCache[5].image, 0, 0, 0);
        }
        
        // The clip stops the text above the bottom bar so it cannot overlap the counter and
        // labels.
        g.setClip(0, 0, width, height - 10 - (font.getHeight() + 3));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], width >> 1, scrollY + i * font.getHeight(), 17);
        }
        
        // The arrow image is loaded on first use only. If loading fails it stays null and is
        // retried on the next paint.
        if (triangleImage == null) {
            try {
                triangleImage = Image.createImage("/triangle.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        g.setClip(0, 0, width, height);
        // Blinking arrow while more text lies below
        if (scrollY > -(lineCount * font.getHeight() - (screenHeight >> 1)) && 
            frameCounter % 10 > 3) {
            g.drawImage(triangleImage, width - 10, height - 10 - font.getHeight(), 24);
        }
        
        g.drawLine(0, height - 30, width, height - 30);
        
        // Until the confirmation message succeeds, the counter shows the free step instead of the
        // paid count.
        if (freeFirst && !confirmed) {
            g.drawString("免费 0/1", width >> 1, height - 25, 17);
        } else {
            g.drawString(sent + "/" + total, width >> 1, height - 10 - font.getHeight(), 17);
        }
        
        g.setColor(0x33cc00);
        g.setFont(font);
        g.drawString("确定", 0, height, 36);
        g.drawString("返回", width, height, 40);
    }
    
    private static boolean sendSms(String address, String text) {
        boolean success = true;
        MessageConnection mc = null;
        
        try {
            String url = "sms://" + address;
            mc = (MessageConnection)Connector.open(url);
            TextMessage msg = (TextMessage)mc.newMessage("text");
            msg.setAddress(url);
            msg.setPayloadText(text);
            mc.send(msg);
        } catch (Throwable t) {
            success = false;
        }
        
        if (mc != null) {
            try {
                mc.close();
            } catch (Exception e) {
                return false;
            }
        }
        
        return success;
    }
    
    /**
     * Draws lines in red, centred horizontally, clipped above the soft-key row. It also prints
     * each line to standard output.
     */
    private static void drawLines(Graphics g, int width, int height, String[] lines, int startY) {
        g.setColor(0xff3300);
        g.setClip(0, 0, width, height - 10 - font.getHeight());
        for (int i = 0; i < lines.length; i++) {
            System.out.println(lines[i]);
            g.drawString(lines[i], width >> 1, startY + i * font.getHeight(), 17);
        }
    }
    
    // Drops the last character and shifts digits and capital letters
    private static String shiftCharacters(String input) {
        // Works on bytes in the platform default encoding. Digits rotate within 0-9 (0-2 move up
        // 7, 3-9 move down 3) and capitals rotate within A-Z (A-C move up 23, D-Z move down 3).
        // For example, '5' becomes '2' and 'A' becomes 'X'. Any other byte passes unchanged.
        byte[] chars = input.substring(0, input.length() - 1).getBytes();
        byte[] result = new byte[chars.length];
        
        for (int i = 0; i < chars.length; i++) {
            byte c = chars[i];
            if (c >= '0' && c <= '9') {
                c += (c <= '2') ? 7 : -3;
            } else if (c >= 'A' && c <= 'Z') {
                c += (c <= 'C') ? 23 : -3;
            }
            result[i] = c;
        }
        
        return new String(result);
    }
    
    /**
     * Linear scan that returns true at the first semicolon. An empty string gives false.
     */
    private static boolean containsSemicolon(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ';') return true;
        }
        return false;
    }
    
    /**
     * True if 'X' occurs anywhere in the text, not only at its start.
     */
    private static boolean containsMarker(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == 'X') return true;
        }
        return false;
    }
    
    private static String[] loadResource(String name) {
        InputStreamReader reader = null;
        
        try {
            reader = new InputStreamReader("".getClass().getResourceAsStream("/" + name + ".txt"));
        } catch (Exception e) {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        int c = 0;
        
        try {
            while ((c = reader.read()) != -1) {
                sb.append((char)c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        String content = sb.toString();
        int separatorIndex = 0;
        if (gameType == 0) {
            separatorIndex = content.indexOf('|');
        }
        
        String[] result = new String[2];
        if (gameType == 24) {
            result[0] = content;
            result[1] = config.getWrappedLine(1);
        } else if (gameType == 0) {
            result[0] = content.substring(0, separatorIndex);
            result[1] = content.substring(separatorIndex + 1);
        }
        
        // delete clamps its end index to the length, so deleting up to the capacity empties the
        // buffer.
        sb.delete(0, sb.capacity());
        return result;
    }
    
    /**
     * Reads a UTF-8 resource. It returns the first line without its first character, plus
     * everything after the first newline. Without a newline it returns the whole text minus the
     * first character, and null.
     */
    private static String[] loadTip() {
        InputStreamReader reader = null;
        
        try {
            reader = new InputStreamReader("".getClass().getResourceAsStream("/yichaTip.txt"), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        int c = 0;
        boolean hasNewline = false;
        
        try {
            while (true) {
                c = reader.read();
                if (c == '\n') {
                    hasNewline = true;
                }
                if (c == -1) break;
                sb.append((char)c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        String[] result = new String[2];
        if (hasNewline) {
            String content = sb.toString();
            int newlineIndex = content.indexOf('\n');
            result[0] = content.substring(1, newlineIndex);
            result[1] = content.substring(newlineIndex + 1).substring(0);
        } else {
            result[0] = sb.toString().substring(1);
            result[1] = null;
        }
        
        sb.delete(0, sb.capacity());
        return result;
    }
    
    /**
     * Reads a UTF-8 resource of eight "key:value" lines and expands them into the 22 strings
     * scheme 10 uses. It returns null when the resource cannot be opened.
     */
    private static String[] loadConfig() {
        InputStreamReader reader = null;
        
        try {
            reader = new InputStreamReader("".getClass().getResourceAsStream("/dcn.bin"), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        int c = 0;
        
        try {
            while ((c = reader.read()) != -1) {
                sb.append((char)c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        String content = sb.toString();
        String[] temp = new String[8];
        
        // Eight lines of "key:value", each value ending one character before the newline
        for (int i = 0; i < 8; i++) {
            int newlineIndex = content.indexOf('\n');
            // The first colon of the remaining content is used, so each line must contain one.
            int colonIndex = content.indexOf(':');
            // Since the character before each newline is dropped, a value of one character or less
            // counts as empty. For example, "a:b" followed by a newline gives null.
            if (colonIndex + 1 == newlineIndex - 1) {
                temp[i] = null;
            } else {
                temp[i] = content.substring(colonIndex + 1, newlineIndex - 1);
            }
            // Removing the parsed line lets the next pass find its own newline and colon at the
            // front.
            content = content.substring(newlineIndex + 1);
        }
        
        String[] result = new String[22];
        
        if (temp[0] != null) {
            if (containsSemicolon(temp[0])) {
                String s = shiftCharacters(temp[0]);
                String part1 = s.substring(0, s.indexOf(';'));
                String part2 = s.substring(s.indexOf(';') + 1);
                result[0] = part1.substring(0, part1.indexOf('|'));
                result[1] = part1.substring(part1.indexOf('|') + 1, part1.indexOf('|') + 4);
                result[2] = part2.substring(0, part2.indexOf('|'));
                result[3] = part2.substring(part2.indexOf('|') + 1, part2.indexOf('|') + 4);
            } else {
                String s = shiftCharacters(temp[0]);
                result[0] = s.substring(0, s.indexOf('|'));
                result[1] = s.substring(s.indexOf('|') + 1, s.indexOf('|') + 4);
                result[2] = null;
                result[3] = null;
            }
        } else {
            result[0] = null;
            result[1] = null;
            result[2] = null;
            result[3] = null;
        }
        
        if (temp[1] != null) {
            if (containsSemicolon(temp[1])) {
                String s = shiftCharacters(temp[1]);
                result[4] = s.substring(0, s.indexOf(';'));
                result[5] = s.substring(s.indexOf(';') + 1);
            } else {
                result[4] = shiftCharacters(temp[1]);
                result[5] = null;
            }
        } else {
            result[4] = null;
            result[5] = null;
        }
        
        if (temp[2] != null) {
            if (containsSemicolon(temp[2])) {
                // The first half also drops the character just before ';', and the single-value
                // form drops the last character.
                result[6] = temp[2].substring(0, temp[2].indexOf(';') - 1);
                result[7] = temp[2].substring(temp[2].indexOf(';') + 1);
            } else {
                result[6] = temp[2].substring(0, temp[2].length() - 1);
                result[7] = null;
            }
        } else {
            result[6] = null;
            result[7] = null;
        }
        
        if (temp[3] != null) {
            if (containsSemicolon(temp[3])) {
                String s = shiftCharacters(temp[3]);
                String part1 = s.substring(0, s.indexOf(';'));
                String part2 = s.substring(s.indexOf(';') + 1);
                result[8] = part1.substring(0, part1.indexOf('|'));
                result[9] = part1.substring(part1.indexOf('|') + 1, part1.indexOf('|') + 4);
                result[10] = part2.substring(0, part2.indexOf('|'));
                result[11] = part2.substring(part2.indexOf('|') + 1, part2.indexOf('|') + 4);
            } else {
                String s = shiftCharacters(temp[3]);
                result[8] = s.substring(0, s.indexOf('|'));
                result[9] = s.substring(s.indexOf('|') + 1, s.indexOf('|') + 4);
                result[10] = null;
                result[11] = null;
            }
        } else {
            result[8] = null;
            result[9] = null;
            result[10] = null;
            result[11] = null;
        }
        
        if (temp[4] != null) {
            if (containsSemicolon(temp[4])) {
                String s = shiftCharacters(temp[4]);
                result[12] = s.substring(0, s.indexOf(';'));
                result[13] = s.substring(s.indexOf(';') + 1);
            } else {
                result[12] = shiftCharacters(temp[4]);
                result[13] = null;
            }
        } else {
            result[12] = null;
            result[13] = null;
        }
        
        if (temp[5] != null) {
            if (containsSemicolon(temp[5])) {
                result[14] = temp[5].substring(0, temp[5].indexOf(';') - 1);
                result[15] = temp[5].substring(temp[5].indexOf(';') + 1);
            } else {
                result[14] = temp[5].substring(0, temp[5].length() - 1);
                result[15] = null;
            }
        } else {
            result[14] = null;
            result[15] = null;
        }
        
        if (temp[6] != null) {
            if (containsSemicolon(temp[6])) {
                String s = shiftCharacters(temp[6]);
                String part1 = s.substring(0, s.indexOf(';'));
                String part2 = s.substring(s.indexOf(';') + 1);
                result[16] = part1.substring(0, part1.indexOf('|'));
                result[17] = part1.substring(part1.indexOf('|') + 1, part1.indexOf('|') + 4);
                result[18] = part2.substring(0, part2.indexOf('|'));
                result[19] = part2.substring(part2.indexOf('|') + 1, part2.indexOf('|') + 4);
            } else {
                String s = shiftCharacters(temp[6]);
                result[16] = s.substring(0, s.indexOf('|'));
                result[17] = s.substring(s.indexOf('|') + 1, s.indexOf('|') + 4);
                result[18] = null;
                result[19] = null;
            }
        } else {
            result[16] = null;
            result[17] = null;
            result[18] = null;
            result[19] = null;
        }
        
        if (temp[7] != null) {
            if (containsSemicolon(temp[7])) {
                String s = shiftCharacters(temp[7]);
                result[20] = s.substring(0, s.indexOf(';'));
                result[21] = s.substring(s.indexOf(';') + 1);
            } else {
                result[20] = shiftCharacters(temp[7]);
                result[21] = null;
            }
        } else {
            result[20] = null;
            result[21] = null;
        }
        
        sb.delete(0, sb.capacity());
        return result;
    }
    
    /**
     * Replaces only the first occurrence. For example, "%A of %A" with "1" becomes "1 of %A". Text
     * without the token comes back as the same object.
     */
    private static String replaceToken(String text, String token, String value) {
        int index = text.indexOf(token);
        String result = text;
        if (index != -1) {
            result = text.substring(0, index) + value + text.substring(index + token.length());
        }
        return result;
    }
    
    /**
     * Called at the end of update and at the start of sendAll, so a press made before sending
     * cannot start a second send.
     */
    public static void resetKeys() {
        okKey = false;
        fireKey = false;
        upKey = false;
        downKey = false;
    }
}
