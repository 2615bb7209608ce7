// Makes the game's data in src/main/resources, in the layouts GameCanvas's loaders read.
// Run from the repository root:  java tools/GenerateData.java
// Outputs: bin.all, Levels.bin and levels/*.bin, Strings_EN/FR/IT/DE/ES.bin, font.png (rendered from the
// standard SansSerif font), blank.png (the image placeholder) and silence.wav (the sound placeholder).
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.sound.sampled.*;

/**
 * Each step writes its own files under OUT; only fontSheet must run first, because binAll and
 * strings take its glyph table.
 */
public class GenerateData {
    static final String OUT = "src/main/resources/";
    /**
     * TEXTS is the number of string slots per language: every index in TEXT must be below 181, and
     * the highest used is 180. SPRITES and TYPES size the sprite and object-type tables of
     * bin.all, and FONT_H is the glyph sheet's height in px.
     */
    static final int SPRITES = 683, TYPES = 35, FONT_H = 12, TEXTS = 181;

    // Per stage 0-15: region codes in map order, one column each at 8, 12, 16, ... Ascending, except that
    // the level-ending code comes last, right after the code whose thread ends the level (114, 99, 98),
    // that in stages 8 and 13 the camera-holding code 60 comes just before that thread code, and that a
    // code whose thread walks the player back sits near that walk's targets: in stage 10, 77 (walks to
    // x 314 and 377 before its mode 0) right after 43; in stage 13, 80 (walks to x 154, then 334) right
    // after 40 and 77 (walks to x 600) right after 43.
    static final int[][] CODES = {
        {34, 35, 36, 37, 38, 39, 41, 50, 100, 101, 102, 103, 104, 105, 111, 42},
        {34, 35, 37, 38, 39, 41, 113, 114, 42},
        {34, 35, 36, 37, 38, 39, 40, 41, 50, 60, 77, 42},
        {100, 95},
        {40, 41, 42, 43, 44, 45, 46, 80, 99, 101},
        {40, 42, 43, 44, 45, 46, 51, 77, 99, 98, 101},
        {41, 42, 43, 44, 45, 46, 47, 48, 49, 52, 60, 101},
        {55, 56},
        {39, 40, 41, 42, 43, 44, 45, 50, 51, 77, 99, 60, 98, 46},
        {37, 39, 40, 42, 50, 60, 61, 62, 63, 64, 80, 98, 41},
        {39, 41, 42, 43, 77, 44, 45, 46, 47, 48, 49, 50, 60, 51},
        {52},
        {39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 98, 51},
        {37, 38, 39, 40, 80, 41, 42, 43, 77, 44, 50, 60, 98, 45},
        {37, 38, 39, 40, 41, 42, 43, 44, 47, 50, 60, 45},
        {70},
    };
    // Boss stages 3, 7, 11, 15: the intro code under the player's start (column 3); the code re-armed
    // after the fight in the column of the walk target that must reach it (x 184 and x 336).
    static final int[][] BOSS_COLUMNS = {null, null, null, {3, 11}, null, null, null, {3, 21},
        null, null, null, {3}, null, null, null, {3}};
    // Actors per stage: the highest index the scripts touch, plus one.
    static final int[] ACTORS = {45, 40, 52, 8, 35, 31, 42, 8, 41, 42, 61, 3, 32, 55, 37, 6};
    // Largest x and y (px) a script walk, teleport or camera point uses: the map extends past it.
    static final int[][] MAX_XY = {{1504, 589}, {3172, 317}, {1010, 429}, {415, 205}, {1041, 717},
        {789, 414}, {491, 686}, {336, 253}, {1138, 572}, {1274, 717}, {377, 1021}, {233, 245},
        {1402, 653}, {600, 1102}, {0, 0}, {0, 0}};
    // {stage, actor index, object type, code}: bosses (2), doors (6), mode-0 actors (7) and, in stage 0, a
    // counted pickup (33) and secret (34); the other actors are enemies (type 1). A door or mode-0 actor stands two columns right of the code that switches it
    // on or starts its mode (in stage 10 through the thread code 77 starts), in a column free of codes.
    static final int[][] ROLES = {{3, 1, 2, 0}, {7, 1, 2, 0}, {11, 2, 2, 0}, {15, 1, 2, 0}, {4, 34, 6, 43},
        {5, 23, 6, 45}, {6, 40, 6, 43}, {6, 41, 6, 45}, {2, 31, 7, 38}, {5, 30, 7, 51}, {8, 37, 7, 44},
        {10, 10, 7, 77}, {13, 44, 7, 43}, {0, 10, 33, 34}, {0, 30, 34, 35}};

    public static void main(String[] args) throws Exception {
        // Headless mode lets the AWT font and image calls run without a display.
        System.setProperty("java.awt.headless", "true");
        // createDirectories also makes OUT itself, so every later write has its folder.
        Files.createDirectories(Paths.get(OUT + "levels"));
        // glyphs is {x offsets, advances}, both indexed by character code 0-255.
        short[][] glyphs = fontSheet();
        binAll(glyphs);
        levels();
        strings(glyphs);
        // A 1 x 1 image whose single pixel is index 0, the transparent palette entry.
        png("blank.png", 1, 1, new byte[1]);
        byte[] silence = new byte[1600]; // 0.1 s of 8 kHz 16-bit mono PCM
        // 800 frames of 2 bytes each make up the 1600 bytes; the samples are signed and
        // little-endian.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence),
                new AudioFormat(8000, 16, 1, true, false), 800), AudioFileFormat.Type.WAVE, new File(OUT + "silence.wav"));
    }

    // ---- font.png: one row of glyphs for 0x20-0x7E and 0xA0-0xFF; returns {xOffset[256], advance[256]} ----
    static short[][] fontSheet() throws IOException {
        Font font = new Font("SansSerif", Font.PLAIN, 10);
        // The 1 x 1 image only supplies a Graphics2D to take the metrics from.
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        short[] x = new short[256], w = new short[256];
        int width = 0;
        // Codes 127-159 and those the font cannot draw keep x 0 and advance 0. The others are
        // packed side by side, each x being the sum of the advances before it: if ' ' is 3 px
        // wide, '!' starts at x 3.
        for (int c = 32; c < 256; c++) {
            if ((c < 127 || c >= 160) && font.canDisplay(c)) {
                x[c] = (short) width;
                w[c] = (short) fm.charWidth(c);
                width += w[c];
            }
        }
        // One row as wide as all the advances together and FONT_H high.
        BufferedImage img = new BufferedImage(width, FONT_H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setFont(font);
        // Antialiasing is off, so a glyph pixel is drawn fully or not at all before the alpha test
        // below.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        for (int c = 32; c < 256; c++) {
            if (w[c] > 0) {
                // The clip keeps a glyph that overhangs its advance out of its neighbour's cell;
                // the baseline at y 10 leaves 2 px of the 12 px row below it.
                g.setClip(x[c], 0, w[c], FONT_H);
                g.drawString(String.valueOf((char) c), x[c], 10);
            }
        }
        byte[] pixels = new byte[width * FONT_H];
        for (int i = 0; i < pixels.length; i++) {
            // Any pixel with non-zero alpha becomes index 1, white in png's palette, and the rest
            // index 0; pixels run row by row, with i % width as x and i / width as y.
            pixels[i] = (byte) (img.getRGB(i % width, i / width) >>> 24 != 0 ? 1 : 0);
        }
        png("font.png", width, FONT_H, pixels);
        return new short[][] {x, w};
    }

    // Indexed PNG (colour type 3, 8 bits): PLTE {black, white}, tRNS makes entry 0 transparent.
    static void png(String name, int w, int h, byte[] pixels) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Each scanline starts with filter byte 0 (no filter), followed by its w palette indexes,
        // as PNG requires.
        for (int y = 0; y < h; y++) {
            raw.write(0);
            raw.write(pixels, y * w, w);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // try-with-resources closes the deflater, which writes the end of the zlib stream before
        // idat is read.
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // DataOutputStream writes straight through without a buffer, so two wrappers on head still
        // leave the width and then the height, both big-endian.
        new DataOutputStream(head).writeInt(w);
        new DataOutputStream(head).writeInt(h);
        // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace method 0.
        head.write(new byte[] {8, 3, 0, 0, 0});
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + name))) {
            // The fixed PNG signature.
            o.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(o, "IHDR", head.toByteArray());
            chunk(o, "PLTE", new byte[] {0, 0, 0, (byte) 255, (byte) 255, (byte) 255});
            // tRNS gives an alpha for entry 0 only; PNG treats entries past the list as opaque, so
            // white stays visible.
            chunk(o, "tRNS", new byte[] {0});
            chunk(o, "IDAT", idat.toByteArray());
            chunk(o, "IEND", new byte[0]);
        }
    }

    /**
     * Chunk layout: the data length, the 4-byte type, the data, then a CRC32 over the type and
     * data but not the length.
     */
    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        // getValue returns the unsigned CRC in a long; the int cast keeps its low 32 bits, which
        // writeInt writes big-endian.
        o.writeInt((int) crc.getValue());
    }

    // ---- bin.all: the 13 sections in the order loadGame reads them ----
    static void binAll(short[][] glyphs) throws IOException {
        // No section writes its own length, so the sections must follow loadGame's reading order
        // exactly, and a change to one section's layout moves every section after it.
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + "bin.all"))) {
            // 1 readPalettes: 4 palettes {black (entry 0, transparent), colour}: white, yellow, grey, orange
            int[] colours = {0xFFFFFF, 0xFFD040, 0xA0A0A0, 0xFF8000};
            o.writeShort(colours.length);
            for (int c : colours) {
                // 6 is the byte length of each palette: two RGB entries.
                o.writeInt(6);
                // Shifts and byte casts split the colour, so 0xFFD040 gives FF, D0, 40. Palette 1
                // is this yellow, which StartTest looks for in font 3.
                o.write(new byte[] {0, 0, 0, (byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
            // 2 loadFonts: one sheet, one variant, margin 0; fonts 0, 1 as loaded, 2 grey, 3 yellow
            o.writeShort(1);
            o.writeUTF("/font");
            o.writeShort(1);
            o.writeInt(0);
            o.writeShort(0);
            // 256 pairs of {x offset, advance}, one pair per character.
            for (int c = 0; c < 256; c++) {
                o.writeShort(glyphs[0][c]);
                o.writeShort(glyphs[1][c]);
            }
            int[] fontPalettes = {-1, -1, 2, 1};
            o.writeShort(fontPalettes.length);
            for (int p : fontPalettes) {
                o.writeInt(0);
                o.writeInt(p);
            }
            // 3 readSpriteData: boxes {x, y, w, h} and commands. All blank except the bar and strip widths
            // the code divides by (419, 422, 426) and these, each one op 3 offset, op 6 colour and one shape
            // {id, x, y, w, h, colour, op 11 fill / 12 outline}: 1 background cell, 2 floor cell, 3 enemy,
            // 4 shot, 5 player, 6 object, 384 mode-0 aiming cursor, 399 / 405 prompt over the player
            short[][] box = new short[SPRITES][];
            short[][] cmd = new short[SPRITES][];
            // Every slot starts out sharing one zero box and one empty command array. The lines
            // below put new arrays into slots rather than writing into these shared ones, which
            // would change every slot at once.
            Arrays.fill(box, new short[4]);
            Arrays.fill(cmd, new short[0]);
            // Box layout is {x, y, w, h}: 419 gets width 8, 422 height 8 and 426 width 176.
            box[419] = new short[] {0, 0, 8, 0};
            box[422] = new short[] {0, 0, 0, 8};
            box[426] = new short[] {0, 0, 176, 0};
            int[][] shapes = {{1, 0, 0, 16, 16, 0x203048, 11}, {2, 0, 0, 16, 16, 0x8A6A3A, 11},
                {3, -8, -16, 16, 32, 0xD04040, 11}, {4, -2, -2, 4, 4, 0xFFFF40, 11}, {5, -8, -16, 16, 32, 0x40A0FF, 11},
                {6, -8, -16, 16, 32, 0xC0C0C0, 11}, {384, -4, -4, 8, 8, 0xFFFFFF, 12}, {399, -2, -26, 4, 4, 0xFFFF40, 11},
                {405, -2, -26, 4, 4, 0xFFFF40, 11}};
            for (int[] f : shapes) {
                box[f[0]] = new short[] {(short) f[1], (short) f[2], (short) f[3], (short) f[4]};
                // Commands: op 3 with the x, y offset, op 6 with the colour's top byte and low 16
                // bits, then op 11 or 12 with w and h. For shape 3 that is {3, -8, -16, 6, 208,
                // 16448, 11, 16, 32}.
                cmd[f[0]] = new short[] {3, (short) f[1], (short) f[2], 6, (short) (f[5] >> 16), (short) f[5],
                    (short) f[6], (short) f[3], (short) f[4]};
            }
            o.writeShort(SPRITES);
            int end = 0;
            // Each sprite writes its box and then the running end of its commands, counted in
            // shorts: sprite 0 writes 0, sprite 1 writes 9, sprite 2 writes 18, and blank sprites
            // repeat the previous end.
            for (int i = 0; i < SPRITES; i++) {
                for (short s : box[i]) o.writeShort(s);
                o.writeShort(end += cmd[i].length);
            }
            // All commands follow in sprite order, so sprite i's commands lie between the end of
            // sprite i - 1 and its own end.
            for (short[] c : cmd) for (short s : c) o.writeShort(s);
            // All 22 image slots name the same blank placeholder.
            o.writeShort(22); // image slots: one blank placeholder serves them all
            for (int i = 0; i < 22; i++) o.writeUTF("/blank.png");
            // 4 loadAnimations: 0 = shot box (bullets, effects); then seven action rows (idle, walk, jump,
            // attack, die, hang, climb) per look: 1-7 enemy box, 8-14 player box, 15-21 object box
            o.writeShort(22);
            for (int a = 0; a < 22; a++) {
                o.writeShort(1000);
                o.writeShort(1);
                o.writeShort(1);
                // The last value is the sprite: 4 for animation 0, otherwise 3, 5 or 6 picked by
                // (a - 1) / 7. For a = 8 that gives 1, and so sprite 5.
                o.writeShort(a == 0 ? 4 : new int[] {3, 5, 6}[(a - 1) / 7]);
            }
            // 5 loadSounds {file, type, priority, temporary}: 0 menu music, 2 lost, 3 won, 5 level music;
            // 1 is never played, 4 is never audible: empty entries
            String[] sounds = {"silence.wav", "", "silence.wav", "silence.wav", "", "silence.wav"};
            int[] priority = {0, 0, 1, 1, 0, 0};
            o.writeShort(sounds.length);
            for (int i = 0; i < sounds.length; i++) {
                o.writeUTF(sounds[i]);
                // Only entries with a file get a MIME type; the others write two empty strings.
                o.writeUTF(sounds[i].isEmpty() ? "" : "audio/x-wav");
                o.writeInt(priority[i]);
                o.writeBoolean(false);
            }
            // 6 loadBullets: 9 kinds {damage, speed FX px/1024 ms, knockback, lifetime ms, animation, effect}
            o.writeShort(9);
            // Nine identical kinds. 200 << 16 is 13107200, the speed 200 with 16 fraction bits;
            // damage 10, lifetime 1500 ms, animation 0, effect -1.
            for (int i = 0; i < 9; i++) ints(o, 10, 200 << 16, 0, 1500, 0, -1);
            // 7 loadEffects: 5 x {animation 0, layer 2}
            o.writeShort(5);
            for (int i = 0; i < 5; i++) ints(o, 0, 2);
            // 8 loadMissions: levels 0-15 and 17 {level, name text, loading text, tileImages [13], no
            // levelImages, no recolour pairs}
            o.writeShort(17);
            // The count written is 17: levels 0 to 17, with 16 skipped in the loop.
            for (int level = 0; level < 18; level++) {
                if (level == 16) continue;
                // Level 17 gets name text 127 and loading text 147, the survival texts in TEXT.
                ints(o, level, 110 + level, 130 + level);
                // One tile image, index 13, followed by the empty levelImages and recolour lists.
                o.writeShort(1);
                o.writeInt(13);
                o.writeShort(0);
                o.writeShort(0);
            }
            // 9 loadEnemies: stats rows {walk, jump, hp, contact damage, coins, knockback divisor, spawn limit}:
            // 0 player, 1 enemy, 2 boss (hp 100: ten of the at most 36 shots carried into a boss stage),
            // 3 mode-0 actor (3 enemies to spawn), 4 pickup
            int[][] stats = {{96, 320, 100, 0, 0, 65536, 0}, {48, 0, 20, 10, 1, 65536, 0},
                {48, 0, 100, 20, 10, 0, 0}, {0, 0, 1, 0, 0, 0, 3}, {0, 0, 1, 0, 1, 0, 0}};
            o.writeShort(stats.length);
            // Every row is written as seven ints, in the listed order.
            for (int[] s : stats) ints(o, s);
            // 10 loadObjectData: types {category, stats, first animation (u16), emitter, half w, half h,
            // hit effect}, listed as {id, category, stats, emitter, first animation}; ids not listed are enemies
            int[][] kinds = {{0, 0, 0, 0, 8}, {1, 1, 1, 1, 1}, {2, 15, 2, 1, 1}, {3, 7, -1, -1, 15},
                {4, 3, -1, -1, 1}, {5, 10, -1, -1, 15}, {6, 17, -1, -1, 15}, {7, 3, 3, -1, 1}, {19, 9, -1, -1, 1},
                {20, 9, -1, -1, 1}, {25, 3, -1, -1, 1}, {32, 3, -1, -1, 1}, {33, 2, 4, -1, 15}, {34, 2, 4, -1, 15}};
            // Unlisted ids default to the enemy row kinds[1]; the fill shares that one array,
            // which is only read. Listed ids replace their slot, so id 7 is written as category 3,
            // stats 3, animation 1 and emitter -1.
            int[][] type = new int[TYPES][];
            Arrays.fill(type, kinds[1]);
            for (int[] k : kinds) type[k[0]] = k;
            o.writeShort(TYPES);
            // The file order differs from the row order: category, stats, first animation as a
            // short, then emitter, half width 8, half height 16 and hit effect -1.
            for (int[] t : type) {
                o.writeInt(t[1]);
                o.writeInt(t[2]);
                o.writeShort(t[4]);
                ints(o, t[3], 8, 16, -1);
            }
            // 11 loadEmitters {bullet kind, period ms, range px}: 0 player, 1 enemies
            o.writeShort(2);
            // The player fires every 300 ms over 176 px, enemies every 1500 ms over 128 px, the
            // range that the raised mode-0 actors in stage() stay out of.
            ints(o, 0, 300, 176);
            ints(o, 0, 1500, 128);
            // 12 loadSpawns: 1000 survival waves of 2 enemies of type 1, every 20 s (the first after 5 s)
            o.writeShort(1000);
            // Per wave: the delay as a short, then the count 2 as a byte, then 1 as a short, an
            // int and a byte. Only the first wave waits 5000 ms; SurvivalTest reads the delay and
            // count as spawnWaves[i][0] and [1].
            for (int i = 0; i < 1000; i++) {
                o.writeShort(i == 0 ? 5000 : 20000);
                o.writeByte(2);
                o.writeShort(1);
                o.writeInt(1);
                o.writeByte(1);
            }
            // 13 loadTriggers: 31 dialogs of one line {speaker, text 150 + d, no portrait};
            // 4, 7 and 10 are never queued and have no line
            o.writeShort(31);
            // Each dialog starts with two false flags, then its line count.
            for (int d = 0; d < 31; d++) {
                o.writeBoolean(false);
                o.writeBoolean(false);
                // Dialogs 4, 7 and 10 write a line count of 0 and nothing else, so TEXT needs no
                // 154, 157 or 160.
                boolean queued = d != 4 && d != 7 && d != 10;
                o.writeShort(queued ? 1 : 0);
                if (queued) {
                    // Dialog 12 is spoken by 94 with text 162 and dialog 13 by 95 with text 163;
                    // every queued dialog not listed here is spoken by 93.
                    int speaker = d == 12 || d == 18 || d == 24 || d == 29 ? 94
                        : d == 13 || d == 19 || d == 25 || d == 30 ? 95 : 93;
                    ints(o, speaker, 150 + d);
                    // -1 marks the line as having no portrait.
                    o.writeShort(-1);
                }
            }
        }
    }

    /**
     * Each value is written as a 4-byte big-endian int.
     */
    static void ints(DataOutputStream o, int... values) throws IOException {
        for (int v : values) o.writeInt(v);
    }

    // ---- Levels.bin and levels/NNa.bin (display grid and map), levels/NNb.bin (actors and routes) ----
    static void levels() throws IOException {
        // Slots 0-17 hold the a files and 18-35 the b files of the same stage, and slots 16 and 34
        // stay empty strings. Stage 5 fills slot 5 with "/levels/05a.bin" and slot 23 with
        // "/levels/05b.bin".
        String[] names = new String[36];
        Arrays.fill(names, "");
        for (int stage = 0; stage < 18; stage++) {
            if (stage == 16) continue;
            String base = String.format("/levels/%02d", stage);
            names[stage] = base + "a.bin";
            names[stage + 18] = base + "b.bin";
            stage(stage, base);
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + "Levels.bin"))) {
            // The count 36, then every path, empty ones included, so each stage's slots keep their
            // indexes.
            o.writeShort(names.length);
            for (String n : names) o.writeUTF(n);
        }
    }

    // A flat 16 px grid: floor on the bottom row, each region code filling its column above it.
    static void stage(int stage, String base) throws IOException {
        // Stage 17 is survival: no region codes and no script extents.
        boolean survival = stage == 17;
        int[] codes = survival ? new int[0] : CODES[stage];
        int[] column = new int[codes.length];
        // last starts at the player's column 3, so the width rule also covers a stage without
        // codes.
        int last = 3;
        for (int k = 0; k < codes.length; k++) {
            // Boss stages take their columns from BOSS_COLUMNS; the others place a code every 4
            // columns from column 8, so stage 0's sixteenth code lands in column 68.
            column[k] = survival || BOSS_COLUMNS[stage] == null ? 8 + 4 * k : BOSS_COLUMNS[stage][k];
            last = Math.max(last, column[k]);
        }
        int[] max = survival ? new int[2] : MAX_XY[stage];
        // The width in cells is the largest of 32, the last code column plus 8, and the largest x
        // plus 64 px rounded up to whole cells. Stage 1: last column 40 gives 48, and x 3172 gives
        // (3172 + 79) / 16 = 203, so w = 203.
        int w = Math.max(32, Math.max(last + 8, (max[0] + 64 + 15) / 16));
        // The height follows the same rule, with 48 px past the largest y and at least 14 rows;
        // stage 1: (317 + 63) / 16 = 23.
        int h = Math.max(14, (max[1] + 48 + 15) / 16);
        byte[] map = new byte[w * h];
        // The bottom row is floor, value 1.
        Arrays.fill(map, (h - 1) * w, w * h, (byte) 1);
        for (int k = 0; k < codes.length; k++) {
            // Each code fills its column in every row above the floor, so that column holds the
            // code at any height.
            for (int row = 0; row < h - 1; row++) map[row * w + column[k]] = (byte) codes[k];
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + base + "a.bin"))) {
            o.writeShort(0);
            o.writeShort(8); // origin: centre of cell (0, 0)
            o.writeShort(8);
            o.writeShort(16);
            o.writeShort(16);
            o.writeShort(w);
            o.writeShort(h);
            o.writeShort(2); // cell slot -> sprite: 0 background, 1 floor
            o.writeShort(1);
            o.writeShort(2);
            // The display grid keeps only floor and background, so code cells show as slot 0. Slot
            // 0 draws sprite 1 and slot 1 draws sprite 2, the background and floor cells of
            // binAll.
            for (byte v : map) o.writeByte(v == 1 ? 1 : 0);
            ints(o, 16 << 12, 16 << 12); // collision cell 16 px
            // Then a 1, the rectangle 0, 0, w, h, and the full map with its region codes.
            o.writeByte(1);
            o.writeShort(0);
            o.writeShort(0);
            o.writeShort(w);
            o.writeShort(h);
            o.write(map);
        }
        // Actors {type, x, y, group, route}: the player at column 3, the others spread along the floor;
        // survival: four spawn points (type 32) and eight pool enemies (group 2).
        int floor = (h - 1) * 16 - 16;
        List<int[]> actors = new ArrayList<>();
        List<int[]> routes = new ArrayList<>();
        List<int[]> extra = new ArrayList<>();
        // The bottom row starts at y (h - 1) * 16, and actors stand 16 px above it at floor.
        // binAll's 32 px boxes start 16 px above y, so they reach down to the floor: h = 23 gives
        // floor 336, boxes from 320 to 351, and the floor row from 352. The player is type 0 at x
        // 56, the centre of column 3, in group 0 with route -1.
        actors.add(new int[] {0, 56, floor, 0, -1});
        if (survival) {
            // Spawn points at x 136, 232, 328 and 424; pool enemies from 104 to 440 in 48 px
            // steps, all in group 2.
            for (int i = 0; i < 4; i++) actors.add(new int[] {32, 136 + 96 * i, floor, 0, -1});
            for (int i = 0; i < 8; i++) actors.add(new int[] {1, 104 + 48 * i, floor, 2, -1});
        } else {
            // Index 0 is the player, so the stage's other ACTORS - 1 actors get indexes 1 to n.
            int n = ACTORS[stage] - 1;
            int to = BOSS_COLUMNS[stage] != null ? w - 8 : last;
            for (int i = 0; i < n; i++) {
                // Actors spread evenly from x 104 to 104 + (to - 6) * 16, and Math.max keeps the
                // divisor above 0 when n is 1. Stage 1: n is 39 and to is 40, so actor i sits at
                // 104 + 544 * i / 38, the last at 648.
                int x = 104 + (to - 6) * 16 * i / Math.max(1, n - 1);
                int type = 1;
                for (int[] r : ROLES) {
                    // ROLES counts actor indexes with the player included, hence i + 1. A role
                    // whose code is in the stage moves the actor to the centre of the column two
                    // to the right of that code: stage 4's door, actor 34 with code 43, has code
                    // index 3, column 20, and x 22 * 16 + 8 = 360. Boss roles use code 0, which no
                    // stage lists, so bosses keep the spread x.
                    if (r[0] == stage && r[1] == i + 1) {
                        type = r[2];
                        for (int k = 0; k < codes.length; k++) if (codes[k] == r[3]) x = (column[k] + 2) * 16 + 8;
                    }
                }
                // mode 0: the gun (the mode-0 actor, where the player is placed and stays without gravity)
                // stands 144 px higher than the floor enemies, out of their reach and their 128 px range
                int y = type == 7 ? floor - 144 : floor;
                // Group 7 for mode-0 actors and 0 for the rest; no route.
                actors.add(new int[] {type, x, y, type == 7 ? 7 : 0, -1});
                if (type == 7) {
                    // route 0 runs 80 px to the point 150 px above the gun, inside the view that the camera
                    // and the aiming cursor keep; three templates (type 4, the mode-0 actor's group, route 0)
                    // and three pool enemies (group 5) are appended after the scripted actors
                    routes.add(new int[] {x - 80, y - 150, x, y - 150});
                    // The fixed route 0 matches because ROLES gives each stage at most one type-7
                    // actor.
                    for (int k = 0; k < 3; k++) extra.add(new int[] {4, x, y, 7, 0});
                    for (int k = 0; k < 3; k++) extra.add(new int[] {1, x, y, 5, -1});
                }
            }
            // Appended after the loop, so the scripted actors keep indexes 1 to n.
            actors.addAll(extra);
        }
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + base + "b.bin"))) {
            // The count is a single byte; stage 10 has the most actors: 61 plus 6 extras, 67 in
            // all.
            o.writeByte(actors.size());
            for (int[] a : actors) {
                // A byte type; x, y and group as shorts; then a byte route, where -1 is written as
                // 0xFF.
                o.writeByte(a[0]);
                o.writeShort(a[1]);
                o.writeShort(a[2]);
                o.writeShort(a[3]);
                o.writeByte(a[4]);
            }
            o.writeShort(routes.size());
            for (int[] r : routes) {
                // Each route has 2 points, each written as x and y shorts followed by a 0 byte.
                o.writeByte(2);
                for (int p = 0; p < 4; p += 2) {
                    o.writeShort(r[p]);
                    o.writeShort(r[p + 1]);
                    o.writeByte(0);
                }
            }
        }
    }

    // ---- Strings_XX.bin: s16 count, then each text as s16 length + ISO-8859-1 bytes ----
    static void strings(short[][] glyphs) throws IOException {
        // This language order is the index order of texts and of the five files.
        String[] files = {"EN", "FR", "IT", "DE", "ES"};
        String[][] texts = new String[5][TEXTS];
        // Indexes that TEXT does not list stay empty strings in every language.
        for (String[] t : texts) Arrays.fill(t, "");
        for (String row : TEXT) {
            // Limit -1 keeps empty trailing fields. A row of two parts gives all five languages
            // the same text, as "71|JKL5" does.
            String[] part = row.split("\\|", -1);
            for (int l = 0; l < 5; l++) texts[l][Integer.parseInt(part[0])] = part[part.length == 2 ? 1 : l + 1];
        }
        // Titles of 143 px or more in font 2 are shown in two halves split at a space.
        int[] titles = {23, 24, 25, 27, 29, 30, 31, 32, 38, 39, 41, 42, 45, 46, 78, 79, 90};
        // The titles and every level name (110-125 and 127) are checked in each language.
        for (int l = 0; l < 5; l++) {
            List<Integer> check = new ArrayList<>();
            for (int t : titles) check.add(t);
            // Level 16 has no name, so 126 is skipped.
            for (int level = 0; level < 18; level++) if (level != 16) check.add(110 + level);
            for (int t : check) {
                int width = 0;
                // The width adds advances by the low byte of each char, the same lookup the game
                // uses to measure.
                for (char c : texts[l][t].toCharArray()) width += glyphs[1][c & 0xFF];
                // A title that is too wide and has no space to split at stops generation.
                if (width >= 143 && texts[l][t].indexOf(' ') < 0) throw new IllegalStateException("title " + t);
            }
            try (DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT + "Strings_" + files[l] + ".bin"))) {
                // Always 181 entries, empty ones included, so every index keeps its place.
                o.writeShort(TEXTS);
                for (String s : texts[l]) {
                    byte[] b = s.getBytes("ISO-8859-1");
                    // getBytes turns chars outside Latin-1 into '?', so the round trip differs and
                    // generation stops instead of writing a changed text.
                    if (!new String(b, "ISO-8859-1").equals(s)) throw new IllegalStateException("not Latin-1: " + s);
                    // The length in bytes, which in ISO-8859-1 equals the number of chars.
                    o.writeShort(b.length);
                    o.write(b);
                }
            }
        }
    }

    // Texts: "index|EN|FR|IT|DE|ES", or "index|text" for all five. Speakers are 93-95, level names
    // 110 + level, loading messages 130 + level, dialog lines 150 + dialog.
    static final String[] TEXT = {
        "3|Please wait|Veuillez patienter|Attendere prego|Bitte warten|Espere, por favor",
        "4|Well done!|Bravo !|Ben fatto!|Gut gemacht!|\u00a1Bien hecho!",
        "5|OK|OK|OK|OK|Aceptar",
        "6|More|Suite|Altro|Mehr|M\u00e1s",
        "7|Delete|Effacer|Cancella|L\u00f6schen|Borrar",
        "8|Yes|Oui|S\u00ec|Ja|S\u00ed",
        "9|No|Non|No|Nein|No",
        "10|Back|Retour|Indietro|Zur\u00fcck|Atr\u00e1s",
        "11|Menu|Menu|Menu|Men\u00fc|Men\u00fa",
        "12|Buy|Acheter|Acquista|Kaufen|Comprar",
        "13|Menu|Menu|Menu|Men\u00fc|Men\u00fa",
        "15|Select|Choisir|Scegli|W\u00e4hlen|Elegir",
        "16|Change|Modifier|Cambia|\u00c4ndern|Cambiar",
        "17|Start|Commencer|Inizia|Start|Empezar",
        "18|Skip|Passer|Salta|\u00dcberspringen|Saltar",
        "19|Continue|Continuer|Continua|Weiter|Continuar",
        "20|Play|Jouer|Gioca|Spielen|Jugar",
        "22|Exit|Quitter|Esci|Beenden|Salir",
        "23|Get the full game before you leave?|Obtenir le jeu complet avant de partir ?"
            + "|Vuoi il gioco completo prima di uscire?|Vor dem Beenden die Vollversion holen?"
            + "|\u00bfConseguir el juego completo antes de salir?",
        "24|Full game|Jeu complet|Gioco completo|Vollversion|Juego completo",
        "25|Controls|Commandes|Comandi|Steuerung|Controles",
        "26|Resume|Reprendre|Riprendi|Fortsetzen|Reanudar",
        "27|Options|Options|Opzioni|Optionen|Opciones",
        "28|Main menu|Menu principal|Menu principale|Hauptmen\u00fc|Men\u00fa principal",
        "29|Exit|Quitter|Esci|Beenden|Salir",
        "30|More games|Autres jeux|Altri giochi|Mehr Spiele|M\u00e1s juegos",
        "31|How to play|Comment jouer|Come giocare|Spielregeln|C\u00f3mo jugar",
        "32|Trial version|Version d'essai|Versione di prova|Testversion|Versi\u00f3n de prueba",
        "34|Sound: on|Son : oui|Audio: s\u00ec|Ton: an|Sonido: s\u00ed",
        "35|Sound: off|Son : non|Audio: no|Ton: aus|Sonido: no",
        "38|Help|Aide|Aiuto|Hilfe|Ayuda",
        "39|About|\u00c0 propos|Info|Info|Acerca de",
        "40|Continue|Continuer|Continua|Weiter|Continuar",
        "41|New game|Nouvelle partie|Nuova partita|Neues Spiel|Nueva partida",
        "42|Play|Jouer|Gioca|Spielen|Jugar",
        "43|Survival|Survie|Sopravvivenza|\u00dcberleben|Supervivencia",
        "44|Restart|Recommencer|Ricomincia|Neustart|Reiniciar",
        "45|High scores|Meilleurs scores|Punteggi|Bestenliste|R\u00e9cords",
        "46|Select level|Choisir un niveau|Scegli livello|Level w\u00e4hlen|Elegir nivel",
        "47|Left, right or 4, 6: walk.\nUp or 2: jump, climb, go through a door.\nDown or 8: let go.\n"
            + "Fire or 5: shoot, use or drop an object.\nRight soft key: pause menu."
            + "|Gauche, droite ou 4, 6 : marcher.\nHaut ou 2 : sauter, grimper, passer une porte.\n"
            + "Bas ou 8 : l\u00e2cher prise.\nFeu ou 5 : tirer, utiliser ou poser un objet.\nTouche droite : menu pause."
            + "|Sinistra, destra o 4, 6: cammina.\nSu o 2: salta, arrampicati, passa una porta.\n"
            + "Gi\u00f9 o 8: lascia la presa.\nFuoco o 5: spara, usa o posa un oggetto.\nTasto destro: menu di pausa."
            + "|Links, rechts oder 4, 6: gehen.\nOben oder 2: springen, klettern, durch eine T\u00fcr gehen.\n"
            + "Unten oder 8: loslassen.\nFeuer oder 5: schie\u00dfen, Gegenstand benutzen oder ablegen.\n"
            + "Rechte Taste: Pausenmen\u00fc."
            + "|Izquierda, derecha o 4, 6: andar.\nArriba o 2: saltar, trepar, cruzar una puerta.\n"
            + "Abajo o 8: soltarse.\nFuego o 5: disparar, usar o soltar un objeto.\nTecla derecha: men\u00fa de pausa.",
        "48|Version %1\n\nA small action game.\nAll pictures, sounds and texts are simple placeholders."
            + "|Version %1\n\nUn petit jeu d'action.\nLes images, les sons et les textes sont provisoires."
            + "|Versione %1\n\nUn piccolo gioco d'azione.\nImmagini, suoni e testi sono provvisori."
            + "|Version %1\n\nEin kleines Actionspiel.\nBilder, T\u00f6ne und Texte sind einfache Platzhalter."
            + "|Versi\u00f3n %1\n\nUn peque\u00f1o juego de acci\u00f3n.\nLas im\u00e1genes, los sonidos y los textos son provisionales.",
        "50|Exit the game?|Quitter le jeu ?|Uscire dal gioco?|Spiel beenden?|\u00bfSalir del juego?",
        "51|Quit now? Progress in this level is lost.|Quitter maintenant ? La progression du niveau sera perdue."
            + "|Uscire ora? I progressi del livello andranno persi.|Jetzt beenden? Der Fortschritt im Level geht verloren."
            + "|\u00bfSalir ahora? Se perder\u00e1 el progreso del nivel.",
        "52|Restart this level?|Recommencer ce niveau ?|Ricominciare il livello?|Level neu starten?"
            + "|\u00bfReiniciar este nivel?",
        "53|Start a new game? Your progress will be lost.|Nouvelle partie ? Votre progression sera perdue."
            + "|Nuova partita? I tuoi progressi andranno persi.|Neues Spiel? Dein Fortschritt geht verloren."
            + "|\u00bfNueva partida? Se perder\u00e1 tu progreso.",
        "54|Return to the main menu?|Revenir au menu principal ?|Tornare al menu principale?"
            + "|Zur\u00fcck zum Hauptmen\u00fc?|\u00bfVolver al men\u00fa principal?",
        "55|Paused|Pause|Pausa|Pause|Pausa",
        "56|Enable sound?|Activer le son ?|Attivare l'audio?|Ton einschalten?|\u00bfActivar el sonido?",
        "57|Thank you for playing!|Merci d'avoir jou\u00e9 !|Grazie per aver giocato!|Danke f\u00fcrs Spielen!"
            + "|\u00a1Gracias por jugar!",
        "58|This is the end of the trial. Get the full game now?|C'est la fin de l'essai. Obtenir le jeu complet ?"
            + "|La prova \u00e8 finita. Vuoi il gioco completo?|Die Testversion ist zu Ende. Jetzt die Vollversion holen?"
            + "|La prueba ha terminado. \u00bfConseguir el juego completo?",
        "59|Get the full game with every level?|Obtenir le jeu complet avec tous les niveaux ?"
            + "|Vuoi il gioco completo con tutti i livelli?|Die Vollversion mit allen Levels holen?"
            + "|\u00bfConseguir el juego completo con todos los niveles?",
        "60|In the trial version, scores and progress are not saved and playing time is limited."
            + "|Dans la version d'essai, les scores et la progression ne sont pas enregistr\u00e9s et le temps de jeu"
            + " est limit\u00e9.|Nella versione di prova punteggi e progressi non vengono salvati e il tempo di gioco"
            + " \u00e8 limitato.|In der Testversion werden Punkte und Fortschritt nicht gespeichert, und die Spielzeit"
            + " ist begrenzt.|En la versi\u00f3n de prueba no se guardan las puntuaciones ni el progreso, y el tiempo"
            + " de juego es limitado.",
        "61|Reach the end of each level. Every level starts with 36 shots, so aim well. Touch a checkpoint to"
            + " restart from there. Collect items and find secrets for a better score.\nIn survival, stay alive"
            + " as long as you can."
            + "|Atteignez la fin de chaque niveau. Chaque niveau commence avec 36 tirs : visez bien. Touchez un"
            + " point de contr\u00f4le pour y reprendre. Ramassez les objets et trouvez les secrets pour un meilleur"
            + " score.\nEn mode survie, tenez le plus longtemps possible."
            + "|Raggiungi la fine di ogni livello. Ogni livello inizia con 36 colpi: mira bene. Tocca un punto di"
            + " controllo per ripartire da l\u00ec. Raccogli gli oggetti e trova i segreti per un punteggio migliore."
            + "\nIn sopravvivenza, resisti il pi\u00f9 a lungo possibile."
            + "|Erreiche das Ende jedes Levels. Jedes Level beginnt mit 36 Sch\u00fcssen, also ziele gut. Ber\u00fchre einen"
            + " Kontrollpunkt, um dort neu zu starten. Sammle Gegenst\u00e4nde und finde Geheimnisse f\u00fcr mehr Punkte."
            + "\nIm \u00dcberlebensmodus h\u00e4ltst du so lange wie m\u00f6glich durch."
            + "|Llega al final de cada nivel. Cada nivel empieza con 36 disparos: apunta bien. Toca un punto de"
            + " control para volver a empezar desde all\u00ed. Recoge objetos y encuentra secretos para sumar puntos."
            + "\nEn supervivencia, aguanta todo lo que puedas.",
        "62|Congratulations! You have finished the game.|F\u00e9licitations ! Vous avez termin\u00e9 le jeu."
            + "|Complimenti! Hai finito il gioco.|Gl\u00fcckwunsch! Du hast das Spiel beendet."
            + "|\u00a1Enhorabuena! Has terminado el juego.",
        "64|Find more games on our web page.|D\u00e9couvrez d'autres jeux sur notre page web."
            + "|Scopri altri giochi sulla nostra pagina web.|Weitere Spiele findest du auf unserer Webseite."
            + "|Descubre m\u00e1s juegos en nuestra p\u00e1gina web.",
        "65|Open the web page with more games? The game will close."
            + "|Ouvrir la page web des autres jeux ? Le jeu va se fermer."
            + "|Aprire la pagina web con altri giochi? Il gioco verr\u00e0 chiuso."
            + "|Webseite mit weiteren Spielen \u00f6ffnen? Das Spiel wird beendet."
            + "|\u00bfAbrir la p\u00e1gina web con m\u00e1s juegos? El juego se cerrar\u00e1.",
        // name entry: the characters keys 0-9 cycle through
        "66| 0",
        "67|.-1",
        "68|ABC2|ABC\u00c0\u00c2\u00c72|ABC\u00c02|ABC\u00c42|ABC\u00c12",
        "69|DEF3|DEF\u00c9\u00c8\u00ca\u00cb3|DEF\u00c8\u00c93|DEF3|DEF\u00c93",
        "70|GHI4|GHI\u00ce\u00cf4|GHI\u00cc4|GHI4|GHI\u00cd4",
        "71|JKL5",
        "72|MNO6|MNO\u00d46|MNO\u00d26|MNO\u00d66|MNO\u00d1\u00d36",
        "73|PQRS7|PQRS7|PQRS7|PQRS\u00df7|PQRS7",
        "74|TUV8|TUV\u00d9\u00db\u00dc8|TUV\u00d98|TUV\u00dc8|TUV\u00da\u00dc8",
        "75|WXYZ9",
        "77|Enter your name|Entrez votre nom|Inserisci il nome|Name eingeben|Escribe tu nombre",
        "78|Level complete|Niveau termin\u00e9|Livello completato|Level geschafft|Nivel superado",
        "79|Level failed|Niveau perdu|Livello fallito|Level verloren|Nivel perdido",
        "80|Time|Temps|Tempo|Zeit|Tiempo",
        "81|Items|Objets|Oggetti|Gegenst\u00e4nde|Objetos",
        "82|Secrets|Secrets|Segreti|Geheimnisse|Secretos",
        "83|Level score|Score du niveau|Punti livello|Levelpunkte|Puntos del nivel",
        "84|Total score|Score total|Punti totali|Gesamtpunkte|Puntos totales",
        // default high-score names
        "85|ALEX|ALICE|ANNA|ANNA|ANA",
        "86|BEN|BRUNO|BRUNO|BERND|BRUNO",
        "87|CLARA|CLAIRE|CARLA|CLARA|CARMEN",
        "88|DAN|DENIS|DARIO|DIRK|DIEGO",
        "89|EVA|EMMA|ELENA|EVA|ELENA",
        "90|Best times|Meilleurs temps|Tempi migliori|Bestzeiten|Mejores tiempos",
        "91|Checkpoint|Point de contr\u00f4le|Punto di controllo|Kontrollpunkt|Punto de control",
        // dialog speakers
        "93|Radio|Radio|Radio|Funk|Radio",
        "94|Guardian|Gardien|Guardiano|W\u00e4chter|Guardi\u00e1n",
        "95|Agent|Agent|Agente|Agent|Agente",
        "108|Low health!|Sant\u00e9 faible !|Salute bassa!|Wenig Leben!|\u00a1Poca salud!",
        "109|Low energy!|\u00c9nergie faible !|Energia bassa!|Wenig Energie!|\u00a1Poca energ\u00eda!",
        // level names
        "110|The Docks|Les Quais|Il Porto|Die Docks|Los Muelles",
        "111|Warehouses|Les Entrep\u00f4ts|I Magazzini|Lagerhallen|Los Almacenes",
        "112|Rail Yard|La Gare de triage|Lo Scalo|Der G\u00fcterbahnhof|La Estaci\u00f3n",
        "113|Yard Guardian|Le Gardien de la gare|Il Guardiano dello scalo|Der Bahnhofsw\u00e4chter"
            + "|El Guardi\u00e1n de la estaci\u00f3n",
        "114|Old Sewers|Les Vieux \u00c9gouts|Le Vecchie Fogne|Alte Kan\u00e4le|Las Cloacas",
        "115|Pump Station|La Station de pompage|La Stazione di pompaggio|Das Pumpwerk|La Estaci\u00f3n de bombeo",
        "116|Catacombs|Les Catacombes|Le Catacombe|Die Katakomben|Las Catacumbas",
        "117|Deep Guardian|Le Gardien des profondeurs|Il Guardiano degli abissi|Der W\u00e4chter der Tiefe"
            + "|El Guardi\u00e1n del abismo",
        "118|City Streets|Les Rues|Le Strade|Die Stra\u00dfen|Las Calles",
        "119|Rooftops|Les Toits|I Tetti|Die D\u00e4cher|Los Tejados",
        "120|Clock Tower|La Tour de l'horloge|La Torre dell'orologio|Der Uhrturm|La Torre del reloj",
        "121|Tower Guardian|Le Gardien de la tour|Il Guardiano della torre|Der Turmw\u00e4chter"
            + "|El Guardi\u00e1n de la torre",
        "122|Forest Road|La Route foresti\u00e8re|La Strada nel bosco|Die Waldstra\u00dfe|El Camino del bosque",
        "123|Old Fort|Le Vieux Fort|Il Vecchio Forte|Die Alte Festung|El Viejo Fuerte",
        "124|Fort Gate|La Porte du fort|La Porta del forte|Das Festungstor|La Puerta del fuerte",
        "125|Last Guardian|Le Dernier Gardien|L'Ultimo Guardiano|Der Letzte W\u00e4chter|El \u00daltimo Guardi\u00e1n",
        "127|Survival|Survie|Sopravvivenza|\u00dcberleben|Supervivencia",
        // loading messages
        "130|Head along the docks and reach the pier.|Avancez le long des quais jusqu'\u00e0 la jet\u00e9e."
            + "|Avanza lungo il porto fino al molo.|Geh an den Docks entlang bis zum Pier."
            + "|Avanza por los muelles hasta el embarcadero.",
        "131|Cross the warehouses before the roof comes down.|Traversez les entrep\u00f4ts avant que le toit ne"
            + " s'effondre.|Attraversa i magazzini prima che crolli il tetto.|Durchquere die Lagerhallen, bevor"
            + " das Dach einst\u00fcrzt.|Cruza los almacenes antes de que se hunda el techo.",
        "132|Find a way across the rail yard.|Trouvez un passage \u00e0 travers la gare de triage."
            + "|Trova un passaggio attraverso lo scalo.|Finde einen Weg \u00fcber den G\u00fcterbahnhof."
            + "|Encuentra un camino a trav\u00e9s de la estaci\u00f3n.",
        "133|Something guards the end of the yard.|Quelque chose garde le bout de la gare."
            + "|Qualcosa sorveglia la fine dello scalo.|Etwas bewacht das Ende des Bahnhofs."
            + "|Algo vigila el final de la estaci\u00f3n.",
        "134|Go down into the old sewers.|Descendez dans les vieux \u00e9gouts.|Scendi nelle vecchie fogne."
            + "|Steig hinab in die alten Kan\u00e4le.|Baja a las viejas cloacas.",
        "135|Start the pumps and get through.|Lancez les pompes et passez.|Avvia le pompe e passa."
            + "|Starte die Pumpen und komm durch.|Pon en marcha las bombas y pasa.",
        "136|Find the doors that lead out of the catacombs.|Trouvez les portes qui m\u00e8nent hors des catacombes."
            + "|Trova le porte che portano fuori dalle catacombe.|Finde die T\u00fcren aus den Katakomben."
            + "|Encuentra las puertas que salen de las catacumbas.",
        "137|Something waits in the deep.|Quelque chose attend dans les profondeurs.|Qualcosa attende negli abissi."
            + "|In der Tiefe wartet etwas.|Algo espera en el abismo.",
        "138|Cross the city streets by night.|Traversez les rues de nuit.|Attraversa le strade di notte."
            + "|Durchquere nachts die Stra\u00dfen.|Cruza las calles de noche.",
        "139|Run across the rooftops.|Courez sur les toits.|Corri sui tetti.|Lauf \u00fcber die D\u00e4cher."
            + "|Corre por los tejados.",
        "140|Climb to the top of the clock tower.|Grimpez en haut de la tour de l'horloge."
            + "|Sali in cima alla torre dell'orologio.|Steig auf den Uhrturm.|Sube a lo alto de la torre del reloj.",
        "141|The top of the tower is guarded.|Le sommet de la tour est gard\u00e9.|La cima della torre \u00e8 sorvegliata."
            + "|Die Turmspitze wird bewacht.|La cima de la torre est\u00e1 vigilada.",
        "142|Follow the road through the forest.|Suivez la route \u00e0 travers la for\u00eat.|Segui la strada nel bosco."
            + "|Folge der Stra\u00dfe durch den Wald.|Sigue el camino por el bosque.",
        "143|Search the old fort.|Fouillez le vieux fort.|Esplora il vecchio forte.|Durchsuche die alte Festung."
            + "|Registra el viejo fuerte.",
        "144|Break through the fort gate.|Forcez la porte du fort.|Sfonda la porta del forte."
            + "|Brich durch das Festungstor.|Atraviesa la puerta del fuerte.",
        "145|The last fight is ahead.|Le dernier combat vous attend.|Ti aspetta l'ultimo scontro."
            + "|Der letzte Kampf steht bevor.|Te espera la \u00faltima batalla.",
        "147|Stay alive as long as you can.|Tenez le plus longtemps possible.|Resisti il pi\u00f9 a lungo possibile."
            + "|\u00dcberlebe so lange wie m\u00f6glich.|Aguanta todo lo que puedas.",
        // dialog lines
        "150|You are in. Head right and keep your head down.|Vous y \u00eates. Allez \u00e0 droite et restez discret."
            + "|Sei dentro. Vai a destra e non farti notare.|Du bist drin. Geh nach rechts und bleib unauff\u00e4llig."
            + "|Ya est\u00e1s dentro. Ve a la derecha y no te dejes ver.",
        "151|Enemies ahead. Press fire to shoot, but count your shots."
            + "|Ennemis devant. Appuyez sur feu pour tirer, mais comptez vos tirs."
            + "|Nemici in vista. Premi fuoco per sparare, ma conta i colpi."
            + "|Gegner voraus. Dr\u00fcck Feuer zum Schie\u00dfen, aber z\u00e4hl deine Sch\u00fcsse."
            + "|Enemigos delante. Pulsa fuego para disparar, pero cuenta tus disparos.",
        "152|Press up to jump over them.|Appuyez sur haut pour sauter par-dessus.|Premi su per saltarli."
            + "|Dr\u00fcck nach oben, um dar\u00fcber zu springen.|Pulsa arriba para saltar por encima.",
        "153|Good. This checkpoint keeps your place.|Bien. Ce point de contr\u00f4le garde votre position."
            + "|Bene. Questo punto di controllo salva la posizione.|Gut. Dieser Kontrollpunkt merkt sich deine"
            + " Position.|Bien. Este punto de control guarda tu posici\u00f3n.",
        "155|Almost there. The pier is further right.|Presque arriv\u00e9. La jet\u00e9e est plus \u00e0 droite."
            + "|Ci sei quasi. Il molo \u00e8 pi\u00f9 a destra.|Fast geschafft. Der Pier liegt weiter rechts."
            + "|Casi est\u00e1s. El embarcadero est\u00e1 m\u00e1s a la derecha.",
        "156|Watch out, more of them are coming.|Attention, d'autres arrivent.|Attento, ne arrivano altri."
            + "|Vorsicht, es kommen noch mehr.|Cuidado, vienen m\u00e1s.",
        "158|The boat is waiting at the pier. Go!|Le bateau attend \u00e0 la jet\u00e9e. Allez !"
            + "|La barca aspetta al molo. Vai!|Das Boot wartet am Pier. Los!"
            + "|El barco espera en el embarcadero. \u00a1Vamos!",
        "159|This is the storage area. Stay sharp.|Voici la zone de stockage. Restez vigilant."
            + "|Questa \u00e8 la zona di deposito. Stai attento.|Das ist das Lager. Bleib wachsam."
            + "|Esta es la zona de almac\u00e9n. Mantente alerta.",
        "161|The roof is coming down! Get out fast!|Le toit s'effondre ! Sortez vite !"
            + "|Il tetto sta crollando! Esci subito!|Das Dach st\u00fcrzt ein! Schnell raus!"
            + "|\u00a1El techo se derrumba! \u00a1Sal r\u00e1pido!",
        "162|No one passes this yard.|Personne ne traverse cette gare.|Nessuno attraversa questo scalo."
            + "|Niemand kommt an mir vorbei.|Nadie cruza esta estaci\u00f3n.",
        "163|That is done. Moving on.|C'est fait. On continue.|Fatto. Andiamo avanti.|Erledigt. Weiter geht's."
            + "|Hecho. Sigamos.",
        "164|Nice work. The way out is to the right.|Beau travail. La sortie est \u00e0 droite."
            + "|Ottimo lavoro. L'uscita \u00e8 a destra.|Gute Arbeit. Der Ausgang ist rechts."
            + "|Buen trabajo. La salida est\u00e1 a la derecha.",
        "165|The tunnels split here. Take the upper way.|Les tunnels se s\u00e9parent ici. Prenez celui du haut."
            + "|Qui i tunnel si dividono. Prendi quello in alto.|Hier teilen sich die Tunnel. Nimm den oberen Weg."
            + "|Aqu\u00ed se separan los t\u00faneles. Toma el de arriba.",
        "166|Turn on the pumps to open the way.|Activez les pompes pour ouvrir le passage."
            + "|Accendi le pompe per aprire il passaggio.|Schalte die Pumpen ein, um den Weg zu \u00f6ffnen."
            + "|Enciende las bombas para abrir el paso.",
        "167|The water is going down. Go now!|L'eau descend. Allez-y !|L'acqua scende. Vai ora!"
            + "|Das Wasser sinkt. Jetzt los!|El agua baja. \u00a1Ahora!",
        "168|You should not have come down here.|Vous n'auriez pas d\u00fb descendre ici.|Non dovevi scendere fin qui."
            + "|Du h\u00e4ttest nicht herkommen sollen.|No deber\u00edas haber bajado aqu\u00ed.",
        "169|It is over. Time to climb back up.|C'est fini. Il est temps de remonter.|\u00c8 finita. Ora si risale."
            + "|Vorbei. Zeit, wieder hochzusteigen.|Se acab\u00f3. Hora de volver a subir.",
        "170|We see you. Come to the exit.|On vous voit. Venez \u00e0 la sortie.|Ti vediamo. Vieni all'uscita."
            + "|Wir sehen dich. Komm zum Ausgang.|Te vemos. Ven a la salida.",
        "171|The streets are busy tonight. Be careful.|Les rues sont agit\u00e9es ce soir. Prudence."
            + "|Stanotte le strade sono affollate. Attento.|Heute Nacht ist viel los. Sei vorsichtig."
            + "|Esta noche las calles est\u00e1n llenas. Cuidado.",
        "172|Climb to the roofs and head east.|Montez sur les toits et filez vers l'est."
            + "|Sali sui tetti e vai verso est.|Klettere auf die D\u00e4cher und lauf nach Osten."
            + "|Sube a los tejados y ve hacia el este.",
        "173|The tower is in sight. Keep going.|La tour est en vue. Continuez.|La torre \u00e8 in vista. Continua."
            + "|Der Turm ist in Sicht. Weiter so.|La torre est\u00e1 a la vista. Sigue.",
        "174|This tower is mine.|Cette tour est \u00e0 moi.|Questa torre \u00e8 mia.|Dieser Turm geh\u00f6rt mir."
            + "|Esta torre es m\u00eda.",
        "175|The tower is clear.|La tour est libre.|La torre \u00e8 libera.|Der Turm ist frei.|La torre est\u00e1 despejada.",
        "176|The road runs through the forest. Stay on it.|La route traverse la for\u00eat. Ne la quittez pas."
            + "|La strada attraversa il bosco. Non lasciarla.|Die Stra\u00dfe f\u00fchrt durch den Wald. Bleib darauf."
            + "|El camino cruza el bosque. No te salgas.",
        "177|The fort is just ahead.|Le fort est juste devant.|Il forte \u00e8 proprio davanti."
            + "|Die Festung liegt direkt vor dir.|El fuerte est\u00e1 justo delante.",
        "178|Something is moving inside the fort.|Quelque chose bouge dans le fort.|Qualcosa si muove nel forte."
            + "|In der Festung bewegt sich etwas.|Algo se mueve dentro del fuerte.",
        "179|So you made it this far.|Vous \u00eates donc arriv\u00e9 jusqu'ici.|Cos\u00ec sei arrivato fin qui."
            + "|Du bist also bis hierher gekommen.|As\u00ed que has llegado hasta aqu\u00ed.",
        "180|It is finished. Everyone can go home.|C'est termin\u00e9. Tout le monde peut rentrer."
            + "|\u00c8 finita. Tutti possono tornare a casa.|Es ist vorbei. Alle k\u00f6nnen nach Hause."
            + "|Se acab\u00f3. Todos pueden volver a casa.",
    };
}
