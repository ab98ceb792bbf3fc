/*
 * Generate.java - writes the placeholder resource files the game reads.
 *
 * Run it with the JDK 17 source launcher, from the project root:
 *
 *     java src/main/resources/Generate.java src/main/resources
 *
 * It (re)writes, in the given directory:
 *   res.png          binary header (not a PNG): section offsets, strings, global script,
 *                    box anchors, frames, cell tables, 64 sprite types and a grid decoration
 *   CH.txt           menu actions, messages and the About text (UTF-8, no BOM, 4 lines)
 *   resimg.png       image container: per image a u16 length and a solid-colour PNG
 *   resUI.bin        38 sprite sets (title, UI, digits, in-game lists, portraits, shop pictures)
 *   resDataSets.bin  record tables: units, hero, items, shop, help, settings, stages, waves
 *   resmap0.bin      the stage map (levels 1..3 play on it)
 *   resmap9.bin      the title map
 *   0.mid, logo/sound1.mid   tiny Standard MIDI Files (format 0, one track)
 * resFiles.bin is never read by the game, so it is not written.
 *
 * All binary data is big-endian (java.io.DataOutputStream); strings use writeUTF.
 * Layouts follow GameCanvas (constructor, loadImageSection, loadTextSection, loadMapData) and
 * GameBoard (runScriptTask, loadMap, parseTables, paintHud, drawOverlay). The screen layout
 * assumes the 240 x 320 full-screen device.
 */

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import javax.imageio.ImageIO;

public class Generate {

    static final int SW = 240, SH = 320, CX = SW / 2, CY = SH / 2;

    // ---------------------------------------------------------------- images
    static final List<byte[]> pngs = new ArrayList<>();
    /**
     * This is kept in step with pngs, so index i holds the size of image i for the bounds check in
     * frame().
     */
    static final List<int[]> imageSize = new ArrayList<>();

    static int image(int w, int h, int rgb) throws IOException {
        // A 1-bit palette image whose two entries are the same colour: tiny and opaque.
        byte[] r = {(byte) (rgb >> 16), (byte) (rgb >> 16)};
        byte[] g = {(byte) (rgb >> 8), (byte) (rgb >> 8)};
        byte[] b = {(byte) rgb, (byte) rgb};
        IndexColorModel cm = new IndexColorModel(1, 2, r, g, b);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        pngs.add(out.toByteArray());
        imageSize.add(new int[]{w, h});
        return pngs.size() - 1;
    }

    // ---------------------------------------------------------------- frames and cells
    static final List<int[]> frames = new ArrayList<>();          // {image, w, h}
    static final Map<String, Integer> frameIds = new HashMap<>();

    static int frame(int img, int w, int h) {
        String key = img + "/" + w + "/" + h;
        Integer id = frameIds.get(key);
        if (id != null) return id;
        // Frames always start at the image's corner, so a frame larger than its image is refused.
        // The same image, width and height always return the same frame id.
        if (w > imageSize.get(img)[0] || h > imageSize.get(img)[1]) throw new IllegalArgumentException(key);
        frames.add(new int[]{img, w, h});
        frameIds.put(key, frames.size() - 1);
        return frames.size() - 1;
    }

    /** Plain cell word: frame in bits 20-30, dx+512 in 10-19, dy+512 in 0-9. */
    static int cell(int frame, int dx, int dy) {
        // Offsets are stored plus 512, so each must lie in -512..511 or it spills into the next
        // field. A frame id over 2047 would reach the sign bit. Example: cell(3, -4, 10) = 3 << 20
        // | 508 << 10 | 522.
        return frame << 20 | (dx + 512) << 10 | (dy + 512);
    }

    static int cell(int img, int w, int h, int dx, int dy) {
        return cell(frame(img, w, h), dx, dy);
    }

    /** Flag word: speed 1, attack box = boxAnchors[2], hit box = boxAnchors[1]. */
    static final int FLAG = 0x80000000 | 1 << 26 | 2 << 13 | 1;

    static final List<int[]> cellTables = new ArrayList<>();
    static final Map<String, Integer> tableIds = new HashMap<>();

    static int table(int... cells) {
        String key = Arrays.toString(cells);
        // Tables with the same cells share one id. The array is kept as passed, so a caller must
        // not change it after the call.
        Integer id = tableIds.get(key);
        if (id != null) return id;
        cellTables.add(cells);
        tableIds.put(key, cellTables.size() - 1);
        return cellTables.size() - 1;
    }

    // ---------------------------------------------------------------- sprite sets (resUI.bin)
    static final int SETS = 38;
    /**
     * Each set is a list of cell table ids. All 38 must be filled before resUI.bin is written.
     */
    static final int[][] sets = new int[SETS][];

    static int[] elements(int... tables) {
        return tables;
    }

    // ---------------------------------------------------------------- main
    public static void main(String[] args) throws Exception {
        // Without an argument the path is relative to the working directory, so this must run from
        // the project root.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();

        // Images: every one is an opaque, single-colour PNG. Frames cut sub-rectangles from them.
        final int MARK = image(1, 1, 0xFF00FF);      // layout marker (never drawn)
        final int GREY = image(240, 320, 0x8C8C9C);  // HUD bars, row bars
        final int LIGHT = image(240, 320, 0xE8E0C8); // menu, help, dialog and shop panels
        final int DARK = image(40, 40, 0x202020);    // digits, cursor, arrows, corners, soft-key plates
        final int GRASS1 = image(22, 30, 0x338A33);  // terrain (one type everywhere)
        final int GRASS2 = image(22, 30, 0x4DB04D);  // decoration: light cells of the 7 x 5 grid
        final int RED = image(32, 32, 0xD03030);     // enemies
        final int BLUE = image(32, 32, 0x3050D0);    // shooters
        final int YELLOW = image(32, 32, 0xF0E040);  // shots, sparks
        final int GOLD = image(200, 60, 0xE0A020);   // producer, coins, title plate
        final int TITLE = image(8, 8, 0x8040C0);     // listed only by the title map
        final int CYAN = image(32, 32, 0x40C0C0);    // item effects, freeze, bubble
        final int BROWN = image(32, 32, 0x8B5A2B);   // shovel, trap, blocked cells, markers
        final int PINK = image(32, 32, 0xF0A0A0);    // portrait 0
        final int SKY = image(32, 32, 0xA0C8F0);     // portrait 1

        // ------------------------------------------------------------ sprite types (res.png item 12)
        // sectionKeys[k] = type k << 4 | frame delay; spriteInfo is the same array. Types 0..63
        // are units, effects and shots (type id = index); index 64 is the grid decoration, which
        // only dataTable[0] of the maps names.
        int[] keys = new int[65];
        short[][][] anims = new short[65][][];
        // Key 1 means type field 0 with a delay of 1.
        keys[64] = 1;
        anims[64] = new short[][]{{(short) table(cell(GRASS2, 22, 30, 0, 0))}};
        for (int k = 0; k < 64; k++) {
            // By default a sprite sits 6 px above its anchor, with delay 3 and two animation
            // frames.
            int img, w, h, dy = -6, delay = 3, count, nFrames = 2;
            if (k == 0) { img = DARK; w = h = 10; count = 36; }
            else if (k < 20) {
                img = RED; w = h = 16; count = 24;
                if (k == 2) { w = h = 22; }
                if (k == 3) { w = 14; h = 20; }
            } else if (k < 40) {
                img = CYAN; w = h = (k == 20 || k == 23 || k == 24) ? 24 : 12; dy = 0; count = 24; delay = 2;
            } else if (k < 56) {
                img = BLUE; w = h = 18; count = 8;
                if (k == 50) { img = GOLD; }
                if (k == 53) { w = 22; }
                if (k == 54) { img = BROWN; w = h = 14; }
                if (k == 55) { img = BROWN; w = 18; h = 10; }
            } else {
                // Shots get 4 animations of 6 frames each, at delay 1.
                img = YELLOW; w = h = (k == 57) ? 8 : 6; count = 4; nFrames = 6; delay = 1;
            }
            // The delay must fit the low 4 bits. Example: type 41 with delay 3 gives 41 << 4 | 3 =
            // 659.
            keys[k] = k << 4 | delay;
            int f = frame(img, w, h);
            // The two tables differ by one pixel of dy, so alternating them makes the sprite bob.
            // Because tables are shared, types with the same frame and dy get the same two ids.
            int a = table(cell(f, 0, dy), FLAG);
            int b = table(cell(f, 0, dy - 1), FLAG);
            short[] anim = new short[nFrames];
            for (int i = 0; i < nFrames; i++) anim[i] = (short) (i % 2 == 0 ? a : b);
            anims[k] = new short[count][];
            // All count slots share one array, but each is still written out in full to res.png.
            for (int i = 0; i < count; i++) anims[k][i] = anim;
        }

        // ------------------------------------------------------------ sprite sets
        int dark8 = frame(DARK, 8, 8);
        // 0 titleSprites: element 0 at the screen centre.
        sets[0] = elements(table(cell(GOLD, 200, 50, 0, -80), cell(BLUE, 18, 18, -40, -10),
                cell(YELLOW, 6, 6, -10, -10), cell(RED, 16, 16, 40, -10)));

        // 1 uiSprites
        int[] ui = new int[24];
        int[] e0 = new int[12];
        e0[0] = cell(DARK, 8, 10, 0, 0);   // left arrow
        e0[1] = cell(DARK, 8, 10, 0, 0);   // right arrow
        e0[2] = cell(DARK, 10, 8, 0, 0);   // up arrow
        e0[3] = cell(DARK, 10, 8, 0, 0);   // down arrow
        for (int i = 4; i < 12; i++) e0[i] = cell(DARK, 36, 14, 18, 7); // soft-key plates by HUD code
        ui[0] = table(e0);
        ui[1] = table(cell(DARK, 6, 4, 0, 0), cell(DARK, 6, 4, 0, 0), cell(DARK, 6, 4, 0, 0), cell(DARK, 8, 6, -6, -4));
        // 2 tiled panel: corners 0-3, top/bottom edges 4/5, left/right edges 6/7
        ui[2] = table(cell(DARK, 4, 4, 2, 2), cell(DARK, 4, 4, 2, 2), cell(DARK, 4, 4, 2, 2), cell(DARK, 4, 4, 2, 2),
                cell(DARK, 4, 2, 2, 1), cell(DARK, 4, 2, 2, 1), cell(DARK, 2, 4, 1, 2), cell(DARK, 2, 4, 1, 2));
        // 3-6 corners of the style-0 dialog box
        ui[3] = table(cell(DARK, 6, 6, 3, 3));
        ui[4] = table(cell(DARK, 6, 6, -3, 3));
        ui[5] = table(cell(DARK, 6, 6, 3, -3));
        ui[6] = table(cell(DARK, 6, 6, -3, -3));
        // 7-9 speaker name plate (left cap, middle, right cap), above the box
        ui[7] = table(cell(GREY, 6, 16, 3, -14));
        ui[8] = table(cell(GREY, 240, 16, 120, -14));
        ui[9] = table(cell(GREY, 6, 16, 3, -14));
        // 10 full-screen panel (menus, About, help, final screen)
        ui[10] = table(cell(LIGHT, 240, 320, 0, 0));
        // 11, 12, 15 left soft-key plates; 13, 14, 16 right ones
        ui[11] = ui[12] = ui[15] = table(cell(DARK, 36, 14, 18, -7));
        // The chained assignment gives three set slots the same table id.
        ui[13] = ui[14] = ui[16] = table(cell(DARK, 36, 14, -18, -7));
        // 17-23 layout boxes: one marker cell per (x, y) pair, in screen coordinates.
        int mark = frame(MARK, 1, 1);
        int[][][] boxes = {
            // 17 anchor: card cell top-left, next column x / cell bottom, coins box, funds box,
            //    four quick-item icons
            {{0, 2}, {24, 54}, {160, 212}, {236, 222}, {160, 228}, {236, 238},
             {20, 222}, {50, 222}, {80, 222}, {110, 222}},
            // 18 cardPos: the four quick-item slots on the item page of the card menu
            {{70, 250}, {100, 250}, {130, 250}, {160, 250}},
            // 19 gridOrigin: top-left of the 5 x 5 card grid
            {{62, 62}},
            // 20 areaRect: help arrows left/right, first card, preview, text top-left, text right
            {{14, 52}, {226, 52}, {70, 40}, {120, 130}, {10, 180}, {230, 180}},
            // 21 menuRect: three shop rows, picture, text top-left, text right, coins box
            {{120, 56}, {120, 76}, {120, 96}, {120, 140}, {10, 176}, {230, 176}, {90, 286}, {150, 296}},
            // 22 mapRect: (unused), (unused), reward text, reward picture
            {{20, 20}, {220, 20}, {120, 210}, {120, 140}},
            // 23 bannerRect: pause-menu cursor pieces, row 0
            {{50, 80}, {190, 80}},
        };
        for (int i = 0; i < boxes.length; i++) {
            int[] c = new int[boxes[i].length];
            // Screen coordinates become offsets from the centre: (160, 212) becomes (40, 52).
            for (int j = 0; j < c.length; j++) c[j] = cell(mark, boxes[i][j][0] - CX, boxes[i][j][1] - CY);
            ui[17 + i] = table(c);
        }
        sets[1] = ui;

        // 2 assetList: element 2 cell 0 names the layout marker image.
        sets[2] = elements(table(cell(dark8, 0, 0)), table(cell(dark8, 0, 0)), table(cell(mark, 0, 0)));
        // 3 loadingBar
        sets[3] = elements(table(cell(GOLD, 8, 8, 0, 0)), table(cell(GOLD, 10, 10, 0, 0)));
        for (int s = 4; s <= 7; s++) sets[s] = elements(table(cell(dark8, 0, 0)));
        // 8 choiceSprites: element a (menu action id) shows a+1 squares above the bottom edge
        sets[8] = new int[8];
        for (int a = 0; a < 8; a++) {
            int[] c = new int[a + 1];
            // The a + 1 squares sit 14 px apart, centred on x 0: for a = 2 they are at -14, 0 and
            // 14.
            for (int j = 0; j <= a; j++) c[j] = cell(DARK, 10, 10, -(a + 1) * 7 + 14 * j + 7, -30);
            sets[8][a] = table(c);
        }
        // 9 menuAnimSprites: an enemy walking left above the menu squares
        sets[9] = new int[4];
        // The enemy moves 8 px left per frame, from x 80 to 56, and bobs between y -70 and -71.
        for (int i = 0; i < 4; i++) sets[9][i] = table(cell(RED, 16, 16, 80 - 8 * i, -70 - (i % 2)));

        // 10 digitSprites
        int[] dg = new int[18];
        // Offsets count from the screen centre. So 28 - CY = -132 puts the top bar at row 28, and
        // 263 - CY = 103 puts the lower one at row 263.
        dg[0] = table(cell(GREY, 240, 56, 0, 28 - CY), cell(GREY, 240, 114, 0, 263 - CY),
                cell(YELLOW, 8, 8, 150 - CX, 216 - CY), cell(GOLD, 8, 8, 150 - CX, 232 - CY));
        dg[1] = table(cell(LIGHT, 200, 200, 0, 10), cell(GREY, 200, 4, 0, -88));
        dg[2] = table(cell(LIGHT, 130, 176, 0, -20));
        dg[3] = table(cell(GREY, 150, 30, 0, 101));
        int[] pause = new int[6];
        pause[0] = cell(LIGHT, 180, 190, 0, -16);
        for (int r = 0; r < 5; r++) pause[r + 1] = cell(GREY, 140, 20, 0, -80 + 32 * r);
        dg[4] = table(pause);
        dg[5] = table(cell(GREY, 110, 30, 0, 52 - CY));
        dg[6] = table(cell(LIGHT, 230, 300, 0, 0), cell(GREY, 180, 64, 0, 76 - CY));
        dg[7] = table(cell(dark8, 0, 0));
        // 8 digits: cell = digit + offset (offsets 0..70 are used). A digit is a dark bar whose
        //   height is 2 + digit, standing on y + 8.
        int[] digits = new int[80];
        for (int i = 0; i < 80; i++) {
            // Example: i = 57 gives digit 7, a 5 x 9 bar with dy 8 - 4 = 4. All 80 entries reuse
            // only 10 frames.
            int d = i % 10, h = 2 + d;
            digits[i] = cell(DARK, 5, h, 2, 8 - h / 2);
        }
        dg[8] = table(digits);
        // 9 cursor bar (0), pause piece (1), final plate (2), spare (3), scroll pieces (4, 5)
        dg[9] = table(cell(DARK, 20, 4, 0, -13), cell(DARK, 12, 12, 0, 0), cell(GOLD, 160, 60, 0, 0),
                cell(dark8, 0, 0), cell(DARK, 8, 12, 4, 0), cell(DARK, 8, 12, -4, 0));
        dg[10] = table(cell(dark8, 0, 0));
        dg[11] = table(cell(GOLD, 10, 10, 0, 0));
        dg[12] = table(cell(GOLD, 8, 8, 0, 0));
        // 13 item icons (cell = icon index, +8 for the in-play bar)
        int[] iconImg = {RED, BLUE, YELLOW, GOLD, CYAN, BROWN, PINK, SKY};
        int[] icons = new int[16];
        // Images repeat every 8, so in-play icons 8..15 look like icons 0..7.
        for (int i = 0; i < 16; i++) icons[i] = cell(iconImg[i % 8], 14, 14, 0, 0);
        dg[13] = table(icons);
        dg[14] = table(cell(LIGHT, 170, 110, 0, 0), cell(GREY, 170, 4, 0, -53));
        dg[15] = table(cell(GOLD, 100, 30, 0, 0));
        dg[16] = table(cell(DARK, 20, 20, 0, 0));
        dg[17] = table(cell(BROWN, 18, 24, 0, -10));
        sets[10] = dg;

        // 11..25 itemPageOpenAnim .. producerBuffAnim (loaded by GameBoard.loadResources)
        // A, B open the card menu; C, D close it (played once at the screen centre)
        int open1 = table(cell(LIGHT, 40, 60, 0, -20)), open2 = table(cell(LIGHT, 90, 120, 0, -20)),
                open3 = table(cell(LIGHT, 130, 176, 0, -20));
        // Closing plays the opening tables in reverse order and reuses the same ids.
        sets[11] = elements(open1, open2, open3);
        sets[12] = elements(open1, open2, open3);
        sets[13] = elements(open3, open2, open1);
        sets[14] = elements(open3, open2, open1);
        // E defeat intro
        sets[15] = elements(table(cell(RED, 32, 32, 0, 0)), table(cell(RED, 32, 16, 0, 0)), table(cell(RED, 32, 8, 0, 0)));
        // F coin reward, G placed marker, H rising coin
        sets[16] = elements(table(cell(GOLD, 16, 16, 0, 0)), table(cell(GOLD, 16, 16, 0, -4)));
        sets[17] = elements(table(cell(BROWN, 10, 10, 0, 0)));
        sets[18] = elements(table(cell(GOLD, 10, 10, 0, 0)), table(cell(GOLD, 10, 10, 0, -2)));
        // I, J hit sparks
        sets[19] = elements(table(cell(YELLOW, 6, 6, 0, 0)), table(cell(YELLOW, 8, 8, 0, 0)), table(cell(YELLOW, 4, 4, 0, 0)));
        sets[20] = elements(table(cell(YELLOW, 4, 4, 0, 0)), table(cell(YELLOW, 8, 8, 0, 0)), table(cell(YELLOW, 6, 6, 0, 0)));
        // K freeze, L bubble
        sets[21] = elements(table(cell(CYAN, 18, 18, 0, -6)), table(cell(CYAN, 14, 14, 0, -6)), table(cell(CYAN, 10, 10, 0, -6)));
        sets[22] = elements(table(cell(CYAN, 12, 12, 0, 0)), table(cell(CYAN, 10, 10, 0, 0)), table(cell(CYAN, 8, 8, 0, 0)));
        // M key-hint icons, one per key-action id (0..20)
        sets[23] = new int[21];
        // The icons run from x -20 to x 20 in 2 px steps.
        for (int i = 0; i < 21; i++) sets[23][i] = table(cell(DARK, 6, 6, -20 + 2 * i, -24));
        // N turret buff, O producer buff
        sets[24] = elements(table(cell(YELLOW, 6, 6, 0, 0)), table(cell(YELLOW, 6, 6, 0, -2)));
        sets[25] = elements(table(cell(GOLD, 6, 6, 0, 0)), table(cell(GOLD, 6, 6, 0, -2)));
        // 26..37 pictureSets: 0 and 1 dialog portraits, 2..11 shop pictures
        sets[26] = elements(table(cell(PINK, 32, 32, 16, -16)), table(cell(PINK, 32, 30, 16, -15)));
        sets[27] = elements(table(cell(SKY, 32, 32, 16, -16)), table(cell(SKY, 32, 30, 16, -15)));
        int[] shopImg = {RED, BLUE, YELLOW, GOLD, CYAN, BROWN, PINK, SKY, GOLD, BLUE};
        // Picture p of the shop table is set 26 + p, so shop pictures 2..11 land in sets 28..37.
        for (int i = 0; i < 10; i++)
            sets[28 + i] = elements(table(cell(shopImg[i], 24, 24, 0, 0)), table(cell(shopImg[i], 24, 24, 0, -2)));

        // ------------------------------------------------------------ resimg.png
        ByteArrayOutputStream imgOut = new ByteArrayOutputStream();
        DataOutputStream imgData = new DataOutputStream(imgOut);
        int[] imageOffsets = new int[pngs.size()];
        for (int i = 0; i < pngs.size(); i++) {
            // Each offset points at the u16 length, not at the PNG bytes. A PNG must stay under
            // 65536 bytes to fit that length.
            imageOffsets[i] = imgData.size();
            imgData.writeShort(pngs.get(i).length);
            imgData.write(pngs.get(i));
        }
        write(dir, "resimg.png", imgOut.toByteArray());

        // ------------------------------------------------------------ resUI.bin
        ByteArrayOutputStream uiOut = new ByteArrayOutputStream();
        DataOutputStream uiData = new DataOutputStream(uiOut);
        int[] setOffsets = new int[SETS];
        // This must run after every table() and frame() call, since it reads cellTables and
        // frames.
        for (int s = 0; s < SETS; s++) {
            setOffsets[s] = uiData.size();
            TreeSet<Integer> ids = new TreeSet<>();
            for (int t : sets[s])
                for (int c : cellTables.get(t))
                    if (c >= 0) ids.add(frames.get(c >> 20 & 0x7FF)[0]);
            uiData.writeShort(ids.size());
            for (int id : ids) uiData.writeShort(id);
            uiData.writeShort(sets[s].length);
            for (int t : sets[s]) uiData.writeShort(t);
        }
        write(dir, "resUI.bin", uiOut.toByteArray());

        // ------------------------------------------------------------ resDataSets.bin
        ByteArrayOutputStream dsOut = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(dsOut);
        // Each offset is taken just before its table is written, so the list follows the write
        // order. The wave tables of levels 1..3 take slots 11..13.
        int[] tableOffsets = new int[14];
        tableOffsets[0] = ds.size(); unitTable().write(ds);
        tableOffsets[1] = ds.size(); valueTable().write(ds);
        tableOffsets[2] = ds.size(); itemTable().write(ds);
        tableOffsets[3] = ds.size(); shopTable().write(ds);
        tableOffsets[4] = ds.size(); heroTable().write(ds);
        tableOffsets[5] = ds.size(); listTable("step").write(ds);
        tableOffsets[6] = ds.size(); helpTable().write(ds);
        tableOffsets[7] = ds.size(); listTable("item").write(ds);
        tableOffsets[8] = ds.size(); settingsTable().write(ds);
        tableOffsets[9] = ds.size(); listTable("state").write(ds);
        tableOffsets[10] = ds.size(); stageTable().write(ds);
        for (int level = 1; level <= 3; level++) {
            tableOffsets[10 + level] = ds.size();
            waveTable(level).write(ds);
        }
        write(dir, "resDataSets.bin", dsOut.toByteArray());

        // ------------------------------------------------------------ maps
        int[] spriteImages = {DARK, RED, CYAN, BLUE, GOLD, BROWN, YELLOW};
        short[] edge = {(short) frame(GRASS1, 22, 30), 0};         // terrain type 1, walkable
        int[] stageImages = {GRASS1, GRASS2, DARK, RED, CYAN, BLUE, GOLD, BROWN, YELLOW};
        write(dir, "resmap0.bin", map("Stage", stageImages, stageDialog(), stageEvents(), edge));
        int[] titleImages = {TITLE, DARK, RED, CYAN, BLUE, GOLD, BROWN, YELLOW};
        write(dir, "resmap9.bin", map("Title", titleImages, null, null, edge));

        // ------------------------------------------------------------ res.png
        ByteArrayOutputStream resOut = new ByteArrayOutputStream();
        DataOutputStream res = new DataOutputStream(resOut);
        res.writeInt(0x06000000);                 // 6 sections, no trailing key block
        writeInts(res, new int[]{0});             // 0 (unused)
        writeInts(res, tableOffsets);             // 1 record tables in resDataSets.bin
        writeInts(res, new int[]{0});             // 2 (unused)
        writeInts(res, imageOffsets);             // 3 images in resimg.png
        writeInts(res, setOffsets);               // 4 sprite sets in resUI.bin
        writeInts(res, new int[10]);              // 5 map count (10; only maps 0 and 9 exist)
        res.writeUTF("");
        String[] strings = {
            "", "", "unused", "", "",
            "OK\nBack\nMenu\nClose\nYes\nNo",
            "Cell is taken\nNot ready\nCooling down\nNot enough funds\nPress 0 to start\n"
                + "Not enough coins\nCell is blocked\nCannot place here\nNeeds a unit here\n"
                + "Buy this card first\nNeeds a producer\nNeeds a shooter",
        };
        res.writeShort(strings.length);
        for (String s : strings) res.writeUTF(s);
        // Global script: trigger 0 sets level 1 (cmd 2, target 4); trigger 1 loads map 0 at tile
        // (6, 5) (cmd 1). The map is loaded on the end-of-turn pass (trigger 1), so that board
        // state 0 still reaches its second phase, which calls loadResources.
        writeInts(res, new int[]{0x00240001, 1 << 28 | 1 << 20 | 0 << 14 | 6 << 8 | 5 << 2});
        // Each byte is 128 plus an offset: 0x78 = 128 - 8 and 0x88 = 128 + 8, while 0x74 and 0x8C
        // give -12 and +12.
        writeInts(res, new int[]{0, 0x78788888, 0x74748C8C}); // box anchors: none, hit +-8, attack +-12
        // The keys are written twice: here as shorts, and again as ints ahead of each type's
        // animations.
        res.writeShort(keys.length);
        for (int k : keys) res.writeShort(k);                   // spriteInfo = sectionKeys
        res.writeShort(frames.size());
        for (int[] f : frames) {
            // Source x and y are stored plus 2048, so 2048 means 0 and every frame is cut from its
            // image's top-left corner.
            res.writeInt(f[0] << 24 | 2048 << 12 | 2048);       // image, srcX 0, srcY 0
            res.writeInt(f[1] << 12 | f[2]);                    // transform 0, width, height
        }
        res.writeShort(cellTables.size());
        for (int[] t : cellTables) writeInts(res, t);
        // This count is one byte, so at most 255 types; there are 65.
        res.writeByte(keys.length);
        for (int k = 0; k < keys.length; k++) {
            res.writeInt(keys[k]);
            // The number of animations per type is one byte as well; the largest here is 36.
            res.writeByte(anims[k].length);
            for (short[] a : anims[k]) {
                res.writeShort(a.length);
                for (short c : a) res.writeShort(c);
            }
        }
        write(dir, "res.png", resOut.toByteArray());

        // ------------------------------------------------------------ CH.txt
        String ch = "0:New game|1:Continue|2:More games|3:Sound|4:Guide|5:Units|6:About|7:Exit\n"
            + "0:unused\n"
            + "Loading...|Please wait|No saved game.|Could not start a new game.|Saving...|Saved."
            + "|Turn sound on?|Overwrite the saved game?|Yes|No|Paused|Press # to resume"
            + "|Exit the game?|Thanks for playing!|http://localhost/"
            + "|Game over!|Stage clear!|Return to the title screen?\n"
            + "Tower Defence Demo|Place units on the grid to stop|the enemies in the five lanes."
            + "|Placeholder art and music.\n";
        write(dir, "CH.txt", ch.getBytes(StandardCharsets.UTF_8));

        // ------------------------------------------------------------ music
        write(dir, "0.mid", midi(new int[]{60, 64, 67, 64, 60, 67}));
        // The subdirectory must exist before logo/sound1.mid can be opened.
        new File(dir, "logo").mkdirs();
        write(dir, "logo/sound1.mid", midi(new int[]{60, 67, 72}));

        System.out.println("images " + pngs.size() + ", frames " + frames.size() + ", cell tables "
                + cellTables.size() + ", sets " + SETS + ", tables " + tableOffsets.length);
    }

    // ---------------------------------------------------------------- maps
    // 18 x 17 cells of 22 x 30 px, one terrain type. The lanes are tile rows 2..6; the placement
    // grid is columns 1..7 (the camera's left edge is x = 23), shown by decoration cells.
    static final int COLS = 18, ROWS = 17;

    static String[] stageDialog() {
        return new String[]{
            "@0@Guide:Enemies are coming down the five lanes!|Stop them at the left edge.\n"
                + "@0@Guide:Pick a card with left and right,|press 5, then place it on the grid with 5.",
            "Do you want a tip?",
            "@1@Scout:Gold producers earn funds.|Blue shooters fire along their lane.",
            "@1@Scout:Good luck, then!",
        };
    }

    static int lane(int trigger, int lane) {
        return trigger << 28 | 13 << 20 | lane << 14 | 0 << 12 | 12 << 6 | (2 + lane); // spawn column 12, tile row 2+lane
    }

    /**
     * Event 0 of the stage map. Trigger 0 (first visit): lanes, gold[3]/gold[4], dialog, yes/no
     * prompt (answers run triggers 9/10). Trigger 12 runs on every entry (also after Continue,
     * which skips trigger 0), so it sets the lanes and gold[3]/gold[4] again and opens the card
     * menu when items or extra cards are owned.
     */
    static int[] stageEvents() {
        List<Integer> ev = new ArrayList<>();
        for (int trigger : new int[]{0, 12}) {
            for (int l = 0; l < 5; l++) ev.add(lane(trigger, l));
            // The first value is stored plus 63, so 4 is written as 67.
            ev.add(trigger << 28 | 6 << 20 | 12 << 16 | (4 + 63) << 9 | 100); // gold[3] = 4, gold[4] = 100
            if (trigger == 0) {
                ev.add(0 << 28 | 0 << 20 | 0 << 14 | 0 << 10);   // dialog text 0, style 0
                ev.add(0 << 28 | 11 << 20 | 1 << 15 | 0 << 12);  // yes/no prompt, text 1
            }
            if (trigger == 12) ev.add(trigger << 28 | 4 << 20 | 7 << 17); // card menu, on every entry
        }
        ev.add(9 << 28 | 0 << 20 | 2 << 14);                      // answer yes: dialog text 2
        ev.add(9 << 28 | 4 << 20 | 1 << 17 | 4 << 12 | 12 << 6); // camera pan to column 12, speed 4
        ev.add(9 << 28 | 4 << 20 | 1 << 17 | 4 << 12 | 6 << 6);  // and back to column 6
        ev.add(10 << 28 | 0 << 20 | 3 << 14);                     // answer no: dialog text 3
        int[] r = new int[ev.size()];
        for (int i = 0; i < r.length; i++) r[i] = ev.get(i);
        return r;
    }

    static byte[] map(String label, int[] imageIds, String[] dialog, int[] events, short[] edge) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeUTF(label);
        d.writeShort(imageIds.length);
        for (int id : imageIds) d.writeShort(id);
        // A missing dialog is written as a zero count.
        if (dialog == null) d.writeShort(0);
        else { d.writeShort(dialog.length); for (String s : dialog) d.writeUTF(s); }
        writeInts(d, events);
        // layout 0; field shifts 0,4,8,12,16; x step 22; y step 30; tile 22 x 30
        d.write(new byte[]{0, 0, 4, 8, 12, 16, 22, 0, 30, 0, 22, 30});
        // These masks read field 0 from bits 0-3 and field 1 from bits 4-7, matching shifts 0 and
        // 4 above. The other fields are masked out.
        for (int m : new int[]{0xF, 0xF, 0, 0, 0}) d.writeInt(m); // field 0 terrain, field 1 decoration
        // The count is of pairs, so the array holds two shorts per entry.
        d.writeShort(edge.length / 2);
        for (short e : edge) d.writeShort(e);
        d.writeShort(1);                                           // dataTable[0]: decoration sprite 64
        // This names the decoration entry at index 64 of the sprite types.
        d.writeByte(64);
        d.writeShort(64);                                          // dataTable[1]: every sprite type
        // The types are listed 0..63 in order, so an index here equals the type id.
        for (int k = 0; k < 64; k++) d.writeByte(k);
        // Slot 1 is written as an empty dialog list followed by an empty event list.
        d.writeShort(2);                                           // event slots 1 (empty) and 2
        d.writeShort(0);
        d.writeShort(0);
        // Only the stage map fills slot 2. Other maps get the same two empty counts there.
        if (!label.equals("Stage")) { d.writeShort(0); d.writeShort(0); }
        else {
            // Event 2 is every spawned enemy's: its first death shows a tip and waits for fire or 5.
            d.writeShort(1);
            d.writeUTF("@1@Scout:One down!|Press 5 to go on.");
            writeInts(d, new int[]{
                2 << 28 | 1 << 24 | 0 << 20,                             // dialog text 0
                2 << 28 | 1 << 24 | 3 << 20 | 1 << 12 | 3 << 4 | 2,      // event 2 of map 0 -> state 2
                2 << 28 | 1 << 24 | 10 << 20 | 11 << 16 | 22 << 11 | 1 << 5}); // wait for fire or 5
        }
        // Sizes are single bytes, so neither may exceed 255.
        d.writeByte(COLS);
        d.writeByte(ROWS);
        for (int r = 0; r < ROWS; r++)
            for (int c = 0; c < COLS; c++)
                d.writeInt(1 | (r >= 2 && r <= 6 && c >= 1 && c <= 7 && (r + c) % 2 == 1 ? 1 << 4 : 0));
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- record tables
    /** One table: fields are strings ("S") or 32-bit ints ("I"), each with its own slot. */
    static class Table {
        final String[] names;
        final boolean[] isString;
        final List<Object[]> records = new ArrayList<>();

        Table(String... fields) {
            names = new String[fields.length];
            isString = new boolean[fields.length];
            for (int i = 0; i < fields.length; i++) {
                isString[i] = fields[i].startsWith("S:");
                // The type prefix is exactly two characters. Only "S:" makes a string field; any
                // other prefix makes an int field.
                names[i] = fields[i].substring(2);
            }
        }

        Table add(Object... values) {
            // A record must give one value per field. An int field given a string fails on the
            // cast when the table is written.
            if (values.length != names.length) throw new IllegalArgumentException(names[0] + " " + values.length);
            records.add(values);
            return this;
        }

        void write(DataOutputStream d) throws IOException {
            int ns = 0, ni = 0;
            int[] desc = new int[names.length];
            for (int i = 0; i < names.length; i++)
                desc[i] = isString[i] ? (ns++) << 8 : 0x20000001 | (ni++) << 8;
            d.writeShort(names.length);
            d.writeShort(records.size());
            for (String n : names) d.writeUTF(n);
            for (int x : desc) d.writeInt(x);
            d.writeShort(ns);
            d.writeShort(ni);
            for (Object[] r : records) {
                // Each record writes all of its strings first, then all of its ints. Each group is
                // in field order, and the two are never interleaved.
                for (int i = 0; i < r.length; i++) if (isString[i]) d.writeUTF((String) r[i]);
                for (int i = 0; i < r.length; i++) if (!isString[i]) d.writeInt((Integer) r[i]);
            }
        }
    }

    /** Section 0: units. Row = id - 20 for ids 40..63; rows 0..19 are enemy stat rows. */
    static Table unitTable() {
        Table t = new Table("S:name", "S:digits", "I:hp", "I:attack", "I:interval", "I:defence", "I:u4",
                "I:cooldown", "I:step", "I:cost", "I:shotSpeed", "I:cardCooldown", "I:u10", "I:u11",
                "I:u12", "I:u13", "S:text");
        for (int r = 0; r < 44; r++) {
            String name = "Enemy " + r, text = "An enemy.";
            int hp = 40, atk = 5, interval = 0, def = 0, cd = 10, step = 3, cost = 0, speed = 0, card = 20;
            if (r == 0) { name = "Runner"; step = 4; text = "A fast, weak enemy."; }
            if (r == 1) { name = "Brute"; hp = 90; atk = 8; def = 2; cd = 12; step = 2; text = "A slow enemy with a lot of health."; }
            if (r == 2) { name = "Sprinter"; hp = 50; atk = 6; step = 4; text = "Changes form when it attacks."; }
            if (r >= 20) {
                int id = r + 20;
                name = "Unit " + id; text = "A unit.";
                hp = 60; atk = 10; interval = 10; cd = 10; step = 0; cost = 50; speed = 6; card = 3;
                if (id == 41) { name = "Shooter"; text = "Fires along its lane. Cost 50."; }
                if (id == 50) { name = "Producer"; hp = 40; atk = 0; interval = 8; cost = 25; speed = 0; text = "Adds 25 funds every 8 seconds. Cost 25."; }
                if (id == 53) { name = "Triple"; cost = 100; card = 5; text = "Fires three shots at once. Cost 100."; }
                if (id == 54) { name = "Shovel"; hp = 10; atk = 0; cost = 10; speed = 0; card = 5; text = "Clears a blocked cell."; }
                if (id == 55) { name = "Trap"; hp = 30; atk = 0; cost = 25; speed = 0; card = 5; text = "A trap for one lane."; }
            }
            // The 17 values follow the field order. The second string and u4 and u10..u13 stay
            // empty or zero.
            t.add(name, "", hp, atk, interval, def, 0, cd, step, cost, speed, card, 0, 0, 0, 0, text);
        }
        return t;
    }

    /** Section 1: the hero's equipment values (Player2 valueTable); field 1 = type, 11 = value. */
    static Table valueTable() {
        Table t = new Table("I:v0", "I:type", "I:v2", "I:v3", "I:v4", "I:v5", "I:v6", "I:v7", "I:v8", "I:v9", "I:v10", "I:value");
        return t.add(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** Section 2: quick items 4..10 (row = id - 4). f1 "cost^x"; f2..f7 -> itemStats[row][2..7]. */
    static Table itemTable() {
        Table t = new Table("S:name", "S:cost", "I:damage", "I:param", "I:cooldown", "I:duration", "I:icon", "I:cycles", "S:text");
        t.add("Bomb", "50^0", 60, 0, 20, 1, 0, 2, "Hits every enemy near the centre.");
        t.add("Roller", "50^0", 30, 6, 20, 1, 1, 0, "Rolls down all five lanes.");
        t.add("Strike", "40^0", 40, 0, 15, 1, 2, 0, "Hits every enemy on the screen.");
        t.add("Power", "40^0", 50, 0, 20, 10, 3, 0, "Shooters hit harder for 10 seconds.");
        t.add("Freeze", "40^0", 0, 0, 20, 5, 4, 0, "Slows the enemies for 5 seconds.");
        t.add("Bubble", "40^0", 0, 0, 20, 5, 5, 0, "Traps the enemies for 5 seconds.");
        t.add("Gold rush", "30^0", 0, 0, 20, 10, 6, 0, "Producers pay 50 for 10 seconds.");
        return t;
    }

    /** Section 3: the shop, 12 rows. f1 = picture (pictureSets index), f2 = cost in coins. */
    static Table shopTable() {
        Table t = new Table("S:name", "I:picture", "I:cost", "S:text");
        String[] items = {"Bomb", "Roller", "Strike", "Power", "Freeze", "Bubble", "Gold rush"};
        // The seven quick items take pictures 2..8 and cost 20 + 5i coins. Example: Power is row
        // 3, picture 5, 35 coins.
        for (int i = 0; i < 7; i++) t.add(items[i], 2 + i, 20 + 5 * i, "A quick item:|" + items[i] + ".|Use it with 1, 3, 7 or 9.");
        t.add("Quick cards", 9, 60, "Every card recharges|in one second.");
        t.add("Fast producer", 10, 50, "Producers pay|5 seconds sooner.");
        t.add("Faster producer", 10, 80, "Producers pay|10 seconds sooner.");
        t.add("Fast shots", 11, 60, "Shots fly|half again as fast.");
        t.add("Triple card", 11, 100, "Adds the Triple card|to your cards.");
        return t;
    }

    /** Section 4: the hero's level rows (Player2 levelTable): 2 stats, 12 equipment ids, 2 lists. */
    static Table heroTable() {
        Table t = new Table("I:hp", "I:mp", "I:e0", "I:e1", "I:e2", "I:e3", "I:e4", "I:e5", "I:e6", "I:e7",
                "I:e8", "I:e9", "I:e10", "I:e11", "S:damage", "S:keys");
        return t.add(100, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "", "");
    }

    /** Sections 5, 7, 9: Player2 step/item/state lists; only the record count is used. */
    static Table listTable(String name) {
        return new Table("I:" + name).add(0);
    }

    /** Section 6: help pages. Records 0..13 list A (Guide), 14.. list B (Units). f1 = sprite type index. */
    static Table helpTable() {
        Table t = new Table("S:text", "I:sprite");
        t.add("Goal|Stop the enemies before they|reach the left edge.", 1);
        t.add("Cards|Pick a card at the top with|left and right, then press 5.", 41);
        t.add("Placing|Move the cursor on the grid|and press 5 to place the unit.", 41);
        t.add("Funds|Cards cost funds. The lower|number at the bottom shows them.", 50);
        t.add("Producer|The gold unit adds 25 funds|every few seconds.", 50);
        t.add("Shooter|The blue unit fires at the|enemies in its own lane.", 41);
        t.add("Cooldown|After placing, a card needs|a few seconds to recharge.", 41);
        t.add("Lanes|There are five lanes, and|enemies stay in their lane.", 1);
        t.add("Blocked cells|Some cells stay blocked until|the Shovel clears them.", 54);
        t.add("Quick items|Keys 1, 3, 7 and 9 use the|items you have equipped.", 20);
        t.add("Coins|Coins buy items and upgrades|in the shop of the pause menu.", 50);
        t.add("Pause|The left soft key opens the|pause menu.", 41);
        t.add("Waves|Each stage sends a few waves.|Clear them all to win.", 2);
        t.add("Stages|Win three stages to finish|the game.", 3);
        t.add("Runner|A fast, weak enemy.", 1);
        t.add("Brute|A slow enemy with a lot|of health.", 2);
        t.add("Sprinter|Changes form when it attacks.", 3);
        t.add("Shooter|Fires one shot at a time.|Cost 50.", 41);
        t.add("Producer|Adds 25 funds now and then.|Cost 25.", 50);
        t.add("Triple|Fires three shots.|Sold in the shop.", 53);
        t.add("Shovel|Clears a blocked cell.", 54);
        return t;
    }

    /** Section 8: settings; record 0 field 0 = menu text colour. */
    static Table settingsTable() {
        return new Table("I:menuColour").add(0x000000);
    }

    /** Section 10: stages, row = level - 1: funds, reward id, blocked cells, markers, coins. */
    static Table stageTable() {
        Table t = new Table("I:funds", "I:reward", "I:blocked", "I:markers", "I:coins");
        t.add(200, 5, 0, 0, 20);   // level 1: reward item 5 (Roller)
        t.add(150, 53, 1, 1, 30);  // level 2: reward card 53 (Triple)
        t.add(200, 0, 2, 1, 50);   // level 3: the final stage
        return t;
    }

    /** Sections 11..13: waves of level L; record = lane, field = "type^interval^count^statRow". */
    static Table waveTable(int level) {
        String[][] lanes;
        if (level == 1) lanes = new String[][]{
            {""},
            {"1^10^2^0"},
            {"1^8^3^0"},
            {"1^12^2^0"},
            {""},
        };
        else if (level == 2) lanes = new String[][]{
            {"1^12^2^0"},
            {"2^15^1^1"},
            {"1^7^3^0", "2^10^1^1"},
            {"1^9^3^0"},
            {"3^14^1^2"},
        };
        else lanes = new String[][]{
            {"1^9^3^0", "3^10^1^2"},
            {"2^12^2^1"},
            {"1^6^4^0", "2^9^2^1"},
            {"3^10^2^2"},
            {"1^8^3^0", "2^12^1^1"},
        };
        int waves = 0;
        for (String[] l : lanes) waves = Math.max(waves, l.length);
        // There is one more column than the longest lane, so every lane ends with at least one
        // padding field.
        String[] fields = new String[waves + 1];
        for (int i = 0; i < fields.length; i++) fields[i] = "S:wave" + i;
        Table t = new Table(fields);
        for (String[] l : lanes) {
            Object[] r = new Object[waves + 1];
            // Every lane is padded to the full width. A lane whose first wave is empty stays empty
            // throughout, and the others are filled with "-1". Example: level 2 has 3 columns, so
            // lane 0 becomes "1^12^2^0", "-1", "-1". Every lane needs at least one entry, since
            // l[0] is read.
            for (int i = 0; i < r.length; i++) r[i] = i < l.length ? l[i] : (l[0].isEmpty() ? "" : "-1");
            t.add(r);
        }
        return t;
    }

    // ---------------------------------------------------------------- helpers
    static void writeInts(DataOutputStream d, int[] values) throws IOException {
        // A null list is written as a zero count, as happens for the title map's events.
        if (values == null) { d.writeShort(0); return; }
        d.writeShort(values.length);
        for (int v : values) d.writeInt(v);
    }

    /** Format 0 SMF, one track, 96 ticks per beat, one beat per note, piano. */
    static byte[] midi(int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // 500000 us per beat is 120 beats per minute. With 96 ticks per beat, the 0x60 delta below
        // holds each note for one beat.
        track.write(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us
        track.write(new byte[]{0, (byte) 0xC0, 0});                                 // program 0
        for (int n : notes) {
            track.write(new byte[]{0, (byte) 0x90, (byte) n, 80});
            // Each note-off comes after 96 ticks, and the next note-on has delta 0, so the notes
            // follow without gaps.
            track.write(new byte[]{0x60, (byte) 0x80, (byte) n, 0});
        }
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        // The track length counts the events only. Six notes give 7 + 3 + 6 * 8 + 4 = 62 bytes.
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return out.toByteArray();
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
        System.out.println(name + " " + data.length);
    }
}
