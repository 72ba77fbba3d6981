import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads into the folder given as the only argument (the build's
 * target/classes). Run by Maven in generate-resources with the JDK's single-file source launcher;
 * it is not part of the game. The formats are those the game's readers fix (README, "Resource
 * formats defined here" and "Resources").
 */
public class ResourceGen {
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        language();
        font();
        sprites();
        levelLists();
        levels();
        purchase();
        images();
    }

    /** A resource being written: DataOutputStream's big-endian numbers and readUTF strings. */
    static class Res extends DataOutputStream {
        Res() {
            super(new ByteArrayOutputStream());
        }

        Res b(int... values) throws IOException {
            for (int v : values) writeByte(v);
            return this;
        }

        Res s(int... values) throws IOException {
            for (int v : values) writeShort(v);
            return this;
        }

        Res str(String text) throws IOException {
            writeUTF(text);
            return this;
        }

        /** A short count, then that many strings (ImageDrawer.readStrings). */
        Res strings(String... texts) throws IOException {
            s(texts.length);
            for (String t : texts) str(t);
            return this;
        }

        /** A short length, then the bytes. */
        Res block(int... values) throws IOException {
            return s(values.length).b(values);
        }

        /** An image entry: an unsigned short length, then the PNG. */
        Res image(byte[] png) throws IOException {
            s(png.length);
            write(png);
            return this;
        }

        void save(String name) throws IOException {
            try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
                ((ByteArrayOutputStream) this.out).writeTo(f);
            }
        }
    }

    /** A PNG of one flat colour. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** A string table of the given size: index, text pairs; the ids no caller reads say so. */
    static String[] table(int size, Object... pairs) {
        String[] t = new String[size];
        java.util.Arrays.fill(t, "未用");
        for (int i = 0; i < pairs.length; i += 2) t[(Integer) pairs[i]] = (String) pairs[i + 1];
        return t;
    }

    // ---------------------------------------------------------------- /lang, /l18n6__zh

    static void language() throws IOException {
        // One language code; no name/value pairs (no portal, community or mrc address).
        new Res().strings("zh").save("lang");

        // GameScreen.strings: menus, soft keys, prompts (callers: GameScreen2, Menu, the games).
        String[] main = table(95,
            0, "确定", 1, "退出", 2, "帮助", 3, "关于", 5, "返回", 7, "开", 8, "关", 9, "是", 10, "否",
            11, "返回主菜单？", 12, "选择", 13, "修改", 14, "继续游戏", 16, "载入中", 18, "设置",
            19, "语言", 20, "确定", 22, "声音", 26, "访问更多游戏？", 27, "关卡选择", 28, "开始",
            29, "排行榜", 30, "退出游戏？", 31, "得分", 32, "完成", 34, "总分", 35, "重新开始？",
            36, "暂停", 37, "开始游戏", 39, "空档案", 40, "档案", 41, "玩家", 45, "提交分数",
            47, "是", 48, "否", 50, "是 / 否", 54, "新纪录", 55, "按确定键继续", 56, "主菜单",
            57, "头像", 58, "简单", 59, "普通", 60, "困难", 65, "操作说明", 66, "玩家",
            67, "普通玩法", 68, "残局玩法", 69, "普通对战", 70, "道具对战", 71, "道具玩法",
            72, "普通玩法教程", 73, "道具玩法教程", 74, "初级关卡", 75, "中级关卡", 76, "高级关卡",
            77, "基本规则", 78, "道具规则", 82, "请竖屏游戏", 86, "闯关模式", 87, "自由模式",
            88, "单人游戏", 89, "双人对战", 91, "选择难度", 94, "更多游戏");

        String[][] sections = new String[12][];
        // [0] game names, play types, chapter titles, computer names, rank names
        sections[0] = table(87,
            0, "普通玩法", 1, "黑白棋", 2, "四子棋", 3, "跳棋", 4, "道具玩法", 8, "完胜奖励",
            9, "重置", 15, "游戏", 36, "关卡选择", 37, "初级关卡", 38, "中级关卡", 39, "高级关卡",
            41, "完成中级关卡后开放", 42, "完成初级关卡后开放", 52, "基本规则", 53, "道具规则",
            56, "残局玩法", 59, "道具对战", 60, "普通对战",
            63, "电脑（简单）", 64, "电脑（普通）", 65, "电脑（困难）",
            76, "普通玩法教程", 77, "道具玩法教程",
            78, "棋圣", 79, "棋王", 80, "棋仙", 81, "大师", 82, "高手", 83, "好手", 84, "新秀",
            85, "学徒", 86, "新手");
        // [1] result line: 0 no winner, 11 after the winner's name; 5 Othello pass
        sections[1] = table(12, 0, "平局", 5, "无子可下，跳过", 11, "获胜");
        // [2] endgame intros (levels 12-14) and the endgame name from 27
        sections[2] = table(28,
            0, "黑白棋残局：轮到你走，力争子多取胜。",
            1, "四子棋残局：一步就能连成四子。",
            2, "跳棋残局：用王棋吃光对方棋子。",
            27, "残局一");
        // [3] campaign intros (0-2), win texts (3-5), level names from 13, 22, 31
        sections[3] = table(32,
            0, "初级第一关：用黑白棋战胜电脑。",
            1, "中级第一关：用四子棋战胜电脑。",
            2, "高级第一关：用跳棋战胜电脑。",
            3, "黑白棋关卡完成！", 4, "四子棋关卡完成！", 5, "跳棋关卡完成！",
            13, "黑白棋一", 22, "四子棋一", 31, "跳棋一");
        // [4..9] tutorial texts: Othello, four in a row, checkers, then the same with props
        String[] game = {"黑白棋", "四子棋", "跳棋"};
        String[] how = {"落子夹住对方棋子，就能把它们翻成己方。", "棋子投入一列，落到最低的空格。",
            "棋子斜走一格，可跳过对方棋子吃掉它。"};
        for (int t = 0; t < 3; t++) {
            sections[4 + t] = table(3, 0, game[t] + "教程：" + how[t], 1, "教程结束，去实战吧！",
                2, "轮到你了：走出标出的这一步。");
            sections[7 + t] = table(2, 0, game[t] + "道具教程：落子在道具上即可使用道具。",
                1, "教程结束，去实战吧！");
        }
        // [10] rules: 0-2 per game, 4 props title, 5-15 props page, 17-23 props per game
        sections[10] = table(24,
            0, "黑白棋：落子须夹住对方棋子，被夹住的棋子翻成己方。双方都不能落子时，子多者胜。",
            1, "跳棋：棋子斜向前走一格，可跳过对方棋子吃掉它。到达底线升为王，王可后退。吃光对方者胜。",
            2, "四子棋：轮流把棋子投入一列。横、竖或斜连成四子者胜。",
            4, "道具说明",
            5, "棋盘上有道具，落子其上即可使用：",
            6, "加分道具甲", 7, "落子其上，结算时另得奖励分。",
            8, "加分道具乙", 9, "落子其上，结算时另得奖励分。",
            10, "消除道具", 11, "落子其上，该子被移除。",
            12, "任意落子", 13, "可在任意空位落子。",
            14, "再走一步", 15, "落子其上，可以再走一步。",
            17, "黑白棋：加分道具甲。", 18, "黑白棋：加分道具乙。",
            19, "四子棋：加分道具甲。", 20, "四子棋中道具落在棋子下方。", 21, "四子棋：加分道具乙。",
            22, "跳棋：加分道具甲。", 23, "跳棋：加分道具乙。");
        // [11] no caller reads it (the about text comes from /qy)
        sections[11] = table(1);

        Res r = new Res().s(1);           // header: short, int, short
        r.writeInt(0);
        r.s(0).strings(main).s(0);
        for (String[] section : sections) r.strings(section);
        r.save("l18n6__zh");
    }

    // ---------------------------------------------------------------- /font

    static void font() throws IOException {
        // Four font ids (0-3), no glyph images: the text is drawn with the system font
        // Font.getFont(64, 0, 8) (SansSerif 14 in MicroEmulator: 14 wide for a Chinese character,
        // 13 above and 4 below the baseline, so a line is 17 high).
        Res r = new Res().s(4);
        for (int i = 0; i < 4; i++) r.s(0);        // no image entry for each
        r.str("system").str("zh").s(0).s(0).s(0); // two names, no font data, two shorts
        for (int i = 0; i < 4; i++) {
            r.str("" + i).s(2);
            r.b(1).block(0, 0, 14, 13, 4); // [2] character advance, [3]+[4] line height
            r.b(2).b(0);                  // no extra spacing between characters
        }
        r.save("font");
    }

    // ---------------------------------------------------------------- /spr

    // Sprite ids named by /l and the level files.
    static final int DARK = 0, LIGHT = 1, PROP = 2, MARKER = 7, AVATAR = 8; // props: 2..6 = kinds 1..5

    static void sprites() throws IOException {
        int[] frameColours = {0x202020, 0xF0F0F0, 0x800000, 0xFFD040, 0x202020, 0xF0F0F0,
            0x00C0FF, 0xFF80C0, 0xFF4040, 0xA040FF, 0x40FF40, 0xFFFF00, 0x4060C0, 0xFF0000};
        int[] frameSizes = {11, 11, 11, 11, 5, 5, 8, 8, 8, 8, 8, 8, 24, 5};
        Res r = new Res().s(frameColours.length);
        for (int i = 0; i < frameColours.length; i++) {
            r.image(png(frameSizes[i], frameSizes[i], frameColours[i]));
        }
        r.s(9);
        for (int side = 0; side < 2; side++) sequences(r, side, 2 + side, 4 + side); // DARK, LIGHT
        for (int kind = 0; kind < 5; kind++) sequences(r, 6 + kind, 6 + kind, 6 + kind); // props
        sequences(r, 11, 11, 11); // MARKER
        sequences(r, 12, 12, 12); // AVATAR
        r.save("spr");
    }

    /**
     * 40 sequences of one frame each: king sequences (checkers 1, 6-9) show the king frame, cursor
     * and selector sequences (11, 14, 15, 18, 27, 29) a small marker, the checkers cursor on a man
     * or a king (13, 38, 16, 39) a red marker (frame 13) that shows on both piece colours, the
     * rest the piece.
     */
    static void sequences(Res r, int piece, int king, int marker) throws IOException {
        String kings = ",1,6,7,8,9,", markers = ",11,14,15,18,27,29,", cursors = ",13,16,38,39,";
        r.s(40);
        for (int seq = 0; seq < 40; seq++) {
            int frame = kings.contains("," + seq + ",") ? king : markers.contains("," + seq + ",") ? marker
                : cursors.contains("," + seq + ",") ? 13 : piece;
            r.s(1).s(frame).b(1);
        }
    }

    // ---------------------------------------------------------------- /l

    static void levelLists() throws IOException {
        Res r = new Res().b(0);           // no images
        r.s(1).b(0).s(2).b(0, 1).s(0);    // sound bank: one silent track (no data) in slots 0 and 1
        r.s(0);                           // the level lists (GameScreen2.onLoad) start with a short
        r.block(12).block(13).block(14);  // endgames: Othello, four in a row, checkers
        r.block(18).block(19).block(20);  // campaign chapters 1-3, one level each
        r.block(6, 7, 8, 9, 10, 11);      // tutorials: normal 0-2, props 3-5
        r.b(DARK, LIGHT);                 // default piece sprites
        for (int t = 0; t < 3; t++) {     // weights: piece difference, prop A, prop B, sweep, easy, normal, hard
            r.s(7).s(10, 50, 50, 500, 100, 200, 300);
        }
        r.s(9);
        for (int i = 9; i >= 1; i--) r.writeInt(i * 1000); // default high scores
        r.s(0);                           // no tagged records
        r.s(1).b(AVATAR).s(0);            // one character record
        r.s(2).b(DARK).s(0).b(LIGHT).s(0); // one pair of piece sprites
        r.save("l");
    }

    // ---------------------------------------------------------------- /l<id>

    static final int HUMAN = 1, COMPUTER = 3, FROM_MENU = 0;

    /** Level header (LevelScreen.onLoad, then the board's onLoad): type, index, the two sides. */
    static Res level(int type, int index, int side0, int side1) throws IOException {
        return new Res().b(type).s(index).b(side0).b(side1);
    }

    static void levels() throws IOException {
        // Level id = type + 6 * index + 3 * props, the file /l<id>.
        for (int t = 0; t < 3; t++) {
            // normal and versus play: sides from the menu, standard start, no props
            Res normal = level(t, 0, FROM_MENU, FROM_MENU).s(0);
            normal.s(0).s(0).s(0).save("l" + t);
            // props play: the same with a props layout
            Res props = level(t, 0, FROM_MENU, FROM_MENU).s(0);
            props.s(0);
            layout(props, t);
            props.s(0).save("l" + (t + 3));

            // tutorials (index 1): a text step that marks cells, without props a text step naming
            // a move (105: the cursor's start, then the move the player must make; its text keeps
            // the fire key that closes the first text from making the move), then a closing text
            int[] marked = new int[][] {{27, 28, 35, 36}, {51}, {42}}[t]; // centre; bottom of column 3; a light man
            int[] move = new int[][] {{20, 20}, {3, 3}, {42, 35}}[t];     // a cell; a column; from, to
            for (int p = 0; p < 2; p++) {
                Res tut = level(t, 1, HUMAN, COMPUTER).s(1).b(13, MARKER);
                tut.s(0);
                if (p == 0) tut.s(0); else layout(tut, t);
                tut.s(3 - p);
                tut.b(2, 0, 106).block(marked).s(0);
                if (p == 0) tut.b(2, 2, 105).block(move).s(0);
                tut.b(2, 1, 107).block(-1).s(0);
                tut.save("l" + (t + 6 + 3 * p));
            }
        }

        // endgames (index 2): the board given, an intro text [section 2, type]
        int[] othello = {
            3, 3, 3, 3, 3, 3, 0, 0,
            3, 3, 1, 1, 3, 3, 0, 0,
            3, 1, 1, 3, 1, 3, 3, 0,
            3, 1, 3, 1, 1, 3, 3, 3,
            3, 1, 1, 3, 1, 1, 3, 3,
            3, 3, 1, 1, 3, 1, 3, 3,
            0, 3, 3, 3, 3, 3, 3, 3,
            0, 0, 3, 3, 3, 3, 3, 3};                 // 1 the player, 3 the computer
        int[] four = new int[56];                    // rows 0-6, row 6 at the bottom
        int[] bottom = {-2, -2, -2, 0, 1, 1, 0, 0};  // -2 the player, 1 the computer
        int[] above = {1, 0, 0, 0, -2, 1, 0, 0};
        System.arraycopy(bottom, 0, four, 48, 8);
        System.arraycopy(above, 0, four, 40, 8);
        int[] checkers = new int[32];                // dark squares, row * 4 + column / 2
        checkers[18] = 3;                            // the player: light king and men
        checkers[25] = 2;
        checkers[27] = 2;
        checkers[4] = 5;                             // the computer: dark king and men
        checkers[9] = 4;
        checkers[14] = 4;
        int[][] boards = {othello, four, checkers};
        for (int t = 0; t < 3; t++) {
            Res end = level(t, 2, HUMAN, COMPUTER).s(3);
            end.b(1, 1);                             // computer level: normal
            end.b(2).block(boards[t]);
            end.b(10).block(2, t);
            end.s(0).s(0).s(0).save("l" + (t + 12));
        }

        // campaign (index 3): computer level, intro [3, type], win text [3, 3 + type]
        for (int t = 0; t < 3; t++) {
            Res camp = level(t, 3, HUMAN, COMPUTER).s(3);
            camp.b(1, t);
            camp.b(10).block(3, t);
            camp.b(15).block(3, 3 + t);
            camp.s(0).s(0).s(0).save("l" + (t + 18));
        }
    }

    /**
     * A props layout (BoardScreen.readLayout): per group the sprite id, the count and the prop
     * kind, then no attributes, so every prop is placed at random. Checkers places props in
     * mirrored pairs, so its counts are even.
     */
    static void layout(Res r, int type) throws IOException {
        r.s(5);
        for (int kind = 1; kind <= 5; kind++) {
            r.b(PROP + kind - 1, type == 2 ? 2 : 1, kind).s(0);
        }
    }

    // ---------------------------------------------------------------- /qy

    /** A TextResource string: the byte length, then each character as two shifted bytes. */
    static void encoded(Res r, String text) throws IOException {
        r.s(text.length() * 2);
        for (char c : text.toCharArray()) r.b((c >> 8) + 7, (c & 0xFF) - 9);
    }

    static void purchase() throws IOException {
        Res r = new Res();
        encoded(r, "棋类合集\n黑白棋、四子棋、跳棋\n版本 1.0");           // about text
        encoded(r, "http://127.0.0.1:8080/");                          // promo link address
        r.b(1, 0, 0, 0);                                               // promo link shown; no fallback
        encoded(r, "1");                                               // count (%Y)
        encoded(r, "");                                                // unused number
        encoded(r, "DEMO");                                            // SMS text
        encoded(r, "5550100");                                         // SMS number
        encoded(r, "示例公司\n更多游戏\n0\n1");                           // provider, promo label, -, no free first message
        encoded(r, "1");                                               // billing scheme 1
        encoded(r, "0");                                               // channel: no logo pack
        encoded(r, "更多游戏\n请访问 127.0.0.1:8080");                    // exit screen text
        r.b(2);                                                        // three purchase texts:
        encoded(r, "激活游戏需发送%T条短信。|发送%T条短信获得三次换棋机会。|发送%T条短信获得五次悔棋机会。");
        r.save("qy");
    }

    // ---------------------------------------------------------------- PNGs

    static void image(String name, int w, int h, int rgb) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(png(w, h, rgb));
        }
    }

    static void images() throws IOException {
        image("1.png", 240, 48, 0x305080);      // menu header
        image("2.png", 160, 40, 0x806020);      // title on the main menus
        image("5.png", 240, 300, 0x103050);     // background above the bottom bar
        image("18.png", 240, 20, 0x202040);     // bottom bar
        image("b7.png", 192, 192, 0x2E7D32);    // board: 8 x 8 cells of 24
        image("16.png", 200, 8, 0x1B4D1E);      // board's lower edge
        image("17.png", 8, 192, 0x1B4D1E);      // board's right edge
        image("n1.png", 100, 14, 0xFFE080);     // digit strip: ten cells of 10 x 14
        image("13.png", 24, 24, 0x808080);
        image("19.png", 64, 16, 0xC0C0C0);      // text hint icon: 4 cells
        int[] icons = {0x00C0FF, 0xFF80C0, 0xFF4040, 0xA040FF, 0x40FF40};
        for (int i = 0; i < 5; i++) image((21 + i) + ".png", 20, 20, icons[i]); // result and props icons
        image("27.png", 16, 16, 0xFFFFFF);      // up and down arrows: 1 x 2 cells
        image("28.png", 16, 8, 0xFFFFFF);       // left and right arrows: 2 x 1 cells
        image("29.png", 24, 24, 0x808080);
        image("hui.png", 24, 24, 0xC06000);     // undo skill icon
        image("huan.png", 24, 24, 0x0060C0);    // swap skill icon
        image("M0.png", 109, 40, 0x404060);     // player panel (drawn twice, once mirrored)
        image("M1.png", 24, 24, 0x404060);
        image("M7.png", 40, 20, 0x404060);      // soft key plate
        image("M8.png", 24, 24, 0x404060);
        image("h2.png", 24, 24, 0x40A040);      // player badge
        image("h3.png", 24, 24, 0xA04040);      // computer badge
        image("h4.png", 24, 24, 0x808080);
        image("p5.png", 24, 24, 0x808080);
        image("p6.png", 24, 24, 0x808080);
        for (int i = 9; i <= 18; i++) image("q" + i + ".png", 24, 24, 0x808080);
        image("icond.png", 32, 32, 0xE0A000);   // icon (splash, settings)
        image("logo/exit.png", 64, 64, 0x603080);
        image("triangle.png", 8, 8, 0xFFFFFF);  // purchase screen: more text below
    }
}
