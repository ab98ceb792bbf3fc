/*
 * Drives the game's screen, input, resource loading and dialogs on one canvas. The constructor
 * reads the packed index resource into static tables: section offsets, strings, frame words, cell
 * tables, keyed frame data and an optional screen size and key map. It then starts a thread whose
 * run loop calls updateState and repaints, paced to at least 50 ms a frame. Images are
 * reference-counted: loadImageSection and loadMapData raise the counts for the ids they list,
 * releaseSection and clearBoard lower them, and any updateImageRefs call with mode bit 1 frees
 * zero-count images and decodes missing ones from the image file. gameState selects what
 * updateState and paint do, while the dialog, help, about and sound overlays take input ahead of
 * it.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The Runnable side is the game loop the constructor starts, and the Canvas side receives key
 * events and paints. Both sides read and write the fields listed at the end of the class, and no
 * method here synchronizes on them, so key handlers and the loop share state such as keyCode and
 * paused directly.
 */
public class GameCanvas extends Canvas implements Runnable {
    /**
     * Created by run() once the canvas size is known. updateState ticks it in state 0, and paint
     * draws it in states 0 and 66.
     */
    public static Engine engine = null;

    /**
     * Sets every field default, then reads the index stream. All the reading sits in one try whose
     * catch swallows any exception, so a broken resource leaves the later tables null. Map,
     * data-set and image loading all depend on those tables afterwards.
     */
    public GameCanvas() {
        this.dirty = false;
        this.active = true;
        this.spareFlag = false;
        this.resPath = "/res.png";
        this.imagePath = "/resimg.png";
        this.uiDataPath = "/resUI.bin";
        this.dataSetsPath = "/resDataSets.bin";
        this.filesPath = "/resFiles.bin";
        this.loadScreenEnabled = true;
        this.keyMap = null;
        this.keyCode = 0;
        this.repeatDelay = 0;
        this.releaseTimer = 0;
        this.releaseState = 0;
        this.frameCounter = 0;
        this.fadeStep = (byte) -1;
        // Face 0, style 0 and size 8 are the Font constants for the system face, plain style and
        // small size. Most text measurement in this class uses this font, and lineHeight adds 2
        // pixels of spacing to its height, so a 12-pixel font gives rows 14 pixels apart.
        this.font = Font.getFont(0, 0, 8);
        this.lineHeight = (byte) (this.font.getHeight() + 2);
        this.titleSprites = new Vector();
        this.uiSprites = new Vector();
        this.assetList = new Vector();
        this.loadingBar = new Vector();
        this.itemPageOpenAnim = new Vector();
        this.cardPageOpenAnim = new Vector();
        this.cardPageCloseAnim = new Vector();
        this.itemPageCloseAnim = new Vector();
        this.menuAnimSprites = new Vector();
        this.choiceSprites = new Vector();
        this.digitSprites = new Vector();
        this.defeatIntroAnim = new Vector();
        this.coinRewardAnim = new Vector();
        this.placedMarkerSprites = new Vector();
        this.extraLists = new Vector[1];
        this.risingCoinAnim = new Vector();
        this.hitSparkAnim = new Vector();
        this.altHitSparkAnim = new Vector();
        this.freezeAnim = new Vector();
        this.bubbleAnim = new Vector();
        this.keyHintIcons = new Vector();
        this.turretBuffAnim = new Vector();
        this.producerBuffAnim = new Vector();
        this.extraListP = new Vector();
        this.pictureSets = new Vector[12];
        this.spareH = 0;
        this.spareI = 0;
        this.spareJ = 0;
        this.spareK = 0;
        this.extraListQ = new Vector();
        this.extraListR = new Vector();
        this.exitRequested = false;
        this.hidden = false;
        this.keyLeftCode = (byte) 0;
        this.keyUpCode = (byte) 1;
        this.keyDownCode = (byte) 3;
        this.keyRightCode = (byte) 2;
        this.keyOkCode = (byte) 100;
        this.keyCancelCode = (byte) 101;
        this.keyMenuCode = (byte) 66;
        this.keyNoneCode = (byte) -1;
        this.keyNumCode = (byte) 0;
        this.keyStarCode = (byte) 1;
        this.keyHashCode = (byte) 2;
        this.keyIdBack = (byte) 3;
        this.keyAltCode = (byte) 4;
        this.keyPlusCode = (byte) 5;
        this.keyMinusCode = (byte) 6;
        this.keyLastCode = (byte) 7;
        // -1 is the idle main-menu case in state 100 of updateState. Choosing a menu row stores
        // choiceActions[selectedIndex] here, and most action cases set it back to -1 once they
        // have run.
        this.pendingAction = -1;
        this.loading = true;
        this.choiceTexts = null;
        this.extraTexts = null;
        this.choiceActions = null;
        this.choiceOrder = null;
        this.paused = false;
        this.aboutScreenOpen = false;
        this.helpScreenOpen = false;
        this.soundScreenOpen = false;
        this.unitTable = new Vector();
        this.itemTable = new Vector();
        this.shopTable = new Vector();
        this.heroLevelTable = new Vector();
        this.equipValueTable = new Vector();
        this.heroStepTable = new Vector();
        this.heroItemTable = new Vector();
        this.helpTable = new Vector();
        this.settingsTable = new Vector();
        this.heroStateTable = new Vector();
        this.stageTable = new Vector();
        this.waveTable = new Vector();
        this.spareByte = (byte) 0;
        // An opening '$' starts a colour run and the character right after it is the colour code.
        // The next '$' closes the run. The wrap, strip and draw methods all toggle on this same
        // character.
        this.colorMarker = '$';
        this.colorMarkerText = "$";
        this.wrapBuffer = null;
        // drawColorText picks entries by colour code: '0' to '9' give indices 0 to 9, and 'a'
        // upward gives 9 plus the letter's offset, so 'a' shares index 9 with '9'. With 24
        // entries, the letters that land inside the array run from 'a' to 'o'.
        this.colorPalette = new int[]{-1, 12455240, 3537664, 2279477, 15584768, 14834400, 255, 16773264, 16125696, 15793920, 1045248, 15732480, 16711680, 1044480, 986880, 1048560, 15793935, 16715760, 1048560, 1044720, 3840, 15728640, 16711920, 65535};
        this.repeatSpeed = 0;
        this.dialogLines = null;
        this.dialogColors = new short[4];
        this.dialogSub = null;
        this.dialogVisible = false;
        this.dialogPortrait = null;
        this.leftAligned = true;
        this.dialogResult = 0;
        this.dialogOptions = null;
        this.spareFlagA = false;
        this.spareFlagB = true;
        this.spareA2 = 0;
        this.spareB = 0;
        this.busy = false;
        this.inTransition = false;
        this.menuWidth = 0;
        // A one-element array, so drawMenu can write the clamped cursor back to the caller.
        // drawMenu clamps a start of -1 to 0 only when the list is longer than the visible rows.
        this.menuCursor = new int[]{-1};
        this.spareD = (byte) -1;
        this.spareE = 0;
        this.spareF = 0;
        this.loadIndex = 0;
        // These are HUD codes read by drawHud. A left 5 and a right 6 draw uiSprites elements 11
        // and 14 in the bottom corners, and -1 hides that side.
        this.leftHud = 5;
        this.rightHud = 6;
        this.lastKeyTime = 0L;
        this.lastKey = 0;
        this.keyRepeatCount = 0;
        this.doubleTapped = false;
        try {
            int header;
            boolean hasTrailer;
            // The index resource is read strictly in order: header int, section offset arrays, a
            // discarded UTF string, strings, global script, box anchors, sprite info, frame table,
            // cell tables, keyed frame data and, when flagged, a trailer.
            InputStream stream = this.getClass().getResourceAsStream(this.resPath);
            DataInputStream dataInputStream = new DataInputStream(stream);
            header = dataInputStream.readInt();
            // Bit 23 of the header flags the trailer read at the end, and the top byte gives the
            // number of offset sections. For example, a header of 0x06800000 means six sections
            // followed by a trailer.
            hasTrailer = (header >> 23 & 0x1) != 0x0;
            this.sectionOffsets = new int[header >> 24][];
            // Each section is an int array with its own short length prefix. Section 1 holds byte
            // offsets into the data-set file, section 3 image offsets into the image file and
            // section 4 offsets into the UI file. The length of section 5 is the number of maps.
            for (int i = 0; i < this.sectionOffsets.length; ++i) {
                this.sectionOffsets[i] = (int[]) this.readArray(dataInputStream, 0, 1);
            }
            // There is one image slot and one byte reference count per entry of section 3. The
            // images stay null until an updateImageRefs pass decodes them.
            this.images = new Image[this.sectionOffsets[3].length];
            GameCanvas.imageRefCounts = new byte[this.images.length];
            // One vector per UI section. drawSpriteSetEx fills each one the first time a
            // sprite-reference cell points into that section.
            GameCanvas.spriteSets = new Vector[this.sectionOffsets[4].length];
            for (int j = 0; j < GameCanvas.spriteSets.length; ++j) {
                GameCanvas.spriteSets[j] = new Vector();
            }
            for (int k = 0; k < GameCanvas.imageRefCounts.length; ++k) {
                GameCanvas.imageRefCounts[k] = 0;
            }
            // A UTF string in the stream is read and discarded to reach the strings array behind
            // it.
            dataInputStream.readUTF();
            // strings must exist before loadTextResources runs, because that call overwrites slots
            // 0, 1 and 4 and appends to slot 3.
            GameCanvas.strings = (String[]) this.readArray(dataInputStream, 0, 0);
            this.loadTextResources();
            GameCanvas.globalScript = (int[]) this.readArray(dataInputStream, 0, 1);
            // boxAnchors is read back through getBoxAnchor. spriteInfo maps each sprite-reference
            // cell to a UI section (high byte) and an element inside it (low byte).
            GameCanvas.boxAnchors = (int[]) this.readArray(dataInputStream, 0, 1);
            GameCanvas.spriteInfo = (short[]) this.readArray(dataInputStream, 0, 2);
            // The frame count is a short and each frame takes two ints, so the array length is
            // count << 1. readArray then reads exactly that many ints with no prefix: 150 frames
            // give 300 words, and the first allocation only carries the length.
            this.frameTable = new int[dataInputStream.readShort() << 1];
            this.frameTable = (int[]) this.readArray(dataInputStream, this.frameTable.length, 1);
            // There is one cell table per sprite element. Each table has its own short length
            // prefix and holds one packed cell per int.
            final short cellTableCount = dataInputStream.readShort();
            GameCanvas.cellTables = new int[cellTableCount][];
            for (int l = 0; l < cellTableCount; ++l) {
                GameCanvas.cellTables[l] = (int[]) this.readArray(dataInputStream, 0, 1);
            }
            int sectionKeyCount = dataInputStream.readByte();
            // Counts are stored as unsigned bytes, so a negative read is shifted up by 256. For
            // example, -56 becomes 200.
            if (sectionKeyCount < 0) {
                sectionKeyCount += 256;
            }
            GameCanvas.sectionKeys = new int[sectionKeyCount];
            GameCanvas.frameData = new short[sectionKeyCount][][];
            for (int keyIndex = 0; keyIndex < sectionKeyCount; ++keyIndex) {
                // Each key is an int followed by an unsigned byte count of length-prefixed short
                // arrays. The arrays are kept in frameData at the same index as their key.
                GameCanvas.sectionKeys[keyIndex] = dataInputStream.readInt();
                short frameArrayCount = (short) dataInputStream.readByte();
                if (frameArrayCount < 0) {
                    frameArrayCount += 256;
                }
                GameCanvas.frameData[keyIndex] = new short[frameArrayCount][];
                for (int arrayIndex = 0; arrayIndex < frameArrayCount; ++arrayIndex) {
                    GameCanvas.frameData[keyIndex][arrayIndex] = (short[]) this.readArray(dataInputStream, 0, 2);
                }
            }
            if (hasTrailer) {
                GameCanvas.musicFlag = dataInputStream.readByte();
                // The trailer's screen size is only a starting value. run() and every paint
                // overwrite both fields with the real canvas size.
                GameCanvas.screenWidth = dataInputStream.readShort();
                GameCanvas.screenHeight = dataInputStream.readShort();
                final byte keyPairCount = dataInputStream.readByte();
                if (keyPairCount > 0) {
                    // The key map is read as keyPairCount pairs of (device code, game code), hence keyPairCount
                    // << 1 bytes. A count of 0 leaves keyMap null, and keys then pass through
                    // unchanged.
                    this.keyMap = (byte[]) this.readArray(dataInputStream, keyPairCount << 1, 3);
                }
            }
            dataInputStream.close();
            // Sections are loaded in a fixed order, and each call clears its target vector first.
            // Loading section 9 a second time just rebuilds heroStateTable.
            this.loadTextSection(0, this.unitTable);
            this.loadTextSection(2, this.itemTable);
            this.loadTextSection(3, this.shopTable);
            this.loadTextSection(7, this.heroItemTable);
            this.loadTextSection(4, this.heroLevelTable);
            this.loadTextSection(1, this.equipValueTable);
            this.loadTextSection(5, this.heroStepTable);
            this.loadTextSection(6, this.helpTable);
            this.loadTextSection(8, this.settingsTable);
            this.loadTextSection(9, this.heroStateTable);
            // The wave table section depends on the current level. It is section 10 plus
            // GameBoard.level, so level 3 reads section 13.
            this.loadTextSection(10 + GameBoard.level, this.waveTable);
            this.loadTextSection(9, this.heroStateTable);
            // With reloadNow false this call only raises the reference counts of the section's
            // images. Nothing is decoded at this point.
            this.loadImageSection(2, this.assetList, false);
            final int elementCount = this.elementCount(this.assetList);
            // assetImageIds caches the image id of every frame in every element of section 2. This lets
            // the image references be released straight after.
            GameCanvas.assetImageIds = new int[elementCount][];
            for (int element = 0; element < elementCount; ++element) {
                GameCanvas.assetImageIds[element] = new int[this.frameCount(this.assetList, element)];
                for (int frame = 0; frame < GameCanvas.assetImageIds[element].length; ++frame) {
                    GameCanvas.assetImageIds[element][frame] = this.frameImageId(this.assetList, element, frame);
                }
            }
            // This drops the references added by loadImageSection so the section's images can be
            // freed. Only the ids cached in assetImageIds remain.
            this.releaseSection(this.assetList);
            (this.thread = new Thread(this)).start();
        } catch (Exception ex) {
        }
        // This sits outside the try, so full-screen mode is requested even after a read failure.
        // In that case the game thread, started last inside the try, is never started.
        this.setFullScreenMode(true);
    }

    /**
     * Reads up to four lines of /CH.txt as UTF-8 into strings slots 0, 1, 4 and 3, in that order,
     * so these lines replace or extend text from the index resource. Only IOException is caught
     * here. A runtime exception, such as a bad number prefix, propagates to the constructor's
     * catch.
     */
    public void loadTextResources() {
        try {
            final InputStream stream = this.getClass().getResourceAsStream("/CH.txt");
            final InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            final int[] slots = {0, 1, 4, 3};
            for (int i = 0; i < slots.length; ++i) {
                // Each line is rebuilt one character at a time: '\r' is dropped, '\n' ends the
                // line and '|' becomes '\n', so one file line can hold several text lines. At end
                // of stream the current line ends early, and every later line comes out empty.
                String line = "";
                char c = ' ';
                while (c != '\n') {
                    final int value = reader.read();
                    if (value < 0) {
                        break;
                    }
                    c = (char) value;
                    if (c != '\r' && c != '\n') {
                        // The '|' branch skips the append below, so the bar itself never reaches
                        // the stored text.
                        if (c == '|') {
                            line = new StringBuffer().append(line).append('\n').toString();
                            c = '|';
                            continue;
                        }
                        line = new StringBuffer().append(line).append(c).toString();
                    }
                }
                // The first line goes through formatNames, which fills choiceActions. The second
                // goes through formatLines, which fills extraTexts and choiceOrder. The third is
                // stored as read, and the fourth is appended to the slot 3 text that came from the
                // index resource.
                if (i == 0) {
                    GameCanvas.strings[slots[i]] = this.formatNames(line);
                } else if (i == 2) {
                    GameCanvas.strings[slots[i]] = line;
                } else if (i == 1) {
                    GameCanvas.strings[slots[i]] = this.formatLines(line);
                } else if (i == 3) {
                    GameCanvas.strings[slots[i]] = new StringBuffer().append(GameCanvas.strings[slots[i]]).append(line).toString();
                }
            }
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits text into lines and strips an optional numeric "n:" prefix from each. n is recorded
     * in choiceOrder, or the line's own index when there is no prefix or the colon comes first.
     * For example, "3:Start\nHelp" gives choiceOrder {3, 1}, leaves the stripped lines in
     * extraTexts and returns "Start\nHelp" joined and trimmed. A prefix that is not a number
     * throws NumberFormatException.
     */
    public String formatLines(String text) {
        this.extraTexts = this.splitLines(text);
        this.choiceOrder = new int[this.extraTexts.length];
        for (int i = 0; i < this.extraTexts.length; ++i) {
            final int index = this.extraTexts[i].indexOf(":");
            if (index > 0) {
                this.choiceOrder[i] = Integer.parseInt(this.extraTexts[i].substring(0, index));
                this.extraTexts[i] = this.extraTexts[i].substring(index + 1);
            } else {
                this.choiceOrder[i] = i;
            }
        }
        String joined = "";
        for (int j = 0; j < this.extraTexts.length; ++j) {
            joined = new StringBuffer().append(joined).append(this.extraTexts[j]).toString();
            joined = new StringBuffer().append(joined).append('\n').toString();
        }
        return joined.trim();
    }

    /**
     * Uses the same prefix rule as formatLines, but the numbers go to choiceActions and the
     * stripped lines are only returned. choiceActions maps each main-menu row to the pendingAction
     * that updateState runs and to the choiceSprites element drawScene shows. For example, rows
     * "0:New", "1:Load" and "7:Exit" map to actions 0, 1 and 7.
     */
    public String formatNames(String text) {
        final String[] lines = this.splitLines(text);
        this.choiceActions = new int[lines.length];
        for (int i = 0; i < lines.length; ++i) {
            final int index = lines[i].indexOf(":");
            if (index > 0) {
                this.choiceActions[i] = Integer.parseInt(lines[i].substring(0, index));
                lines[i] = lines[i].substring(index + 1);
            } else {
                this.choiceActions[i] = i;
            }
        }
        String joined = "";
        for (int j = 0; j < lines.length; ++j) {
            joined = new StringBuffer().append(joined).append(lines[j]).toString();
            joined = new StringBuffer().append(joined).append('\n').toString();
        }
        return joined.trim();
    }

    /**
     * Empties the board's runtime lists, drops the arrays derived from the map and resets the
     * stage flags so that the map and camera are redrawn. this.stage must already exist, because
     * its hero and flags are written even though the board comes in as a parameter.
     */
    void clearBoard(final GameBoard gameBoard) {
        gameBoard.floaters.removeAllElements();
        GameBoard.allUnits.removeAllElements();
        GameBoard.effects.removeAllElements();
        gameBoard.popups.removeAllElements();
        gameBoard.trails.removeAllElements();
        gameBoard.bullets.removeAllElements();
        gameBoard.messages.removeAllElements();
        gameBoard.particles.removeAllElements();
        // Lowers the counts of the outgoing map's images without a reload pass. When no map was
        // loaded before, the ids are null and no count changes.
        this.updateImageRefs(gameBoard.imageIds, 0, null, false);
        gameBoard.imageIds = null;
        gameBoard.label = null;
        gameBoard.data = null;
        gameBoard.fieldMasks = null;
        gameBoard.edgeFlags = null;
        gameBoard.dialogText = null;
        GameBoard.eventTable = null;
        GameBoard.cellData = null;
        this.stage.hero.locked = false;
        GameBoard.lastKey = 0;
        this.stage.scriptRunning = false;
        GameBoard.keyConsumed = false;
        this.stage.focusIndex2 = -1;
        this.stage.needsRedraw = true;
        this.stage.mapDirty = true;
        this.stage.cameraDirty = true;
        this.stage.done = false;
    }

    /**
     * Reads /resmap<n>.bin only as far as needed, skipping each block in the same order
     * loadMapData reads it. It returns -1 when mapIndex lies outside section 5 and 0 when the read
     * fails. It also replaces gameBoard.data with the map's 12 data bytes.
     */
    int readMapRowCount(final int mapIndex, final GameBoard gameBoard) {
        if (this.sectionOffsets[5] == null || mapIndex < 0 || mapIndex >= this.sectionOffsets[5].length) {
            return -1;
        }
        int rowCount = 0;
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/resmap").append(mapIndex).append(".bin").toString()));
        try {
            dataInputStream.readUTF();
            this.readArray(dataInputStream, 0, 2);
            this.readArray(dataInputStream, 0, 0);
            this.readArray(dataInputStream, 0, 1);
            gameBoard.data = new byte[12];
            dataInputStream.readFully(gameBoard.data);
            this.readArray(dataInputStream, 5, 1);
            final short edgeCount = dataInputStream.readShort();
            if (edgeCount > 0) {
                this.readArray(dataInputStream, edgeCount * 2, 2);
            }
            for (int i = 0; i < 2; ++i) {
                dataInputStream.readFully(new byte[dataInputStream.readShort()]);
            }
            // This short is the one loadMapData reads as pairCount. The result therefore equals
            // the number of dialogText and eventTable slots loadMapData would allocate.
            rowCount = dataInputStream.readShort() + 1;
            dataInputStream.close();
        } catch (Exception ex) {
        }
        return rowCount;
    }

    /**
     * Clears the board first, even when mapIndex turns out to be invalid, then reads the whole map
     * file into the board and GameBoard statics. It returns false only for an out-of-range index.
     * Read failures are swallowed, and the call still returns true with whatever was read.
     */
    boolean loadMapData(final int mapIndex, final GameBoard gameBoard, final boolean loadNow) {
        this.clearBoard(gameBoard);
        if (this.sectionOffsets[5] == null || mapIndex < 0 || mapIndex >= this.sectionOffsets[5].length) {
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/resmap").append(mapIndex).append(".bin").toString()));
        try {
            try {
                gameBoard.label = dataInputStream.readUTF();
                gameBoard.imageIds = (short[]) this.readArray(dataInputStream, 0, 2);
                final String[] firstDialog = (String[]) this.readArray(dataInputStream, 0, 0);
                final int[] firstEvents = (int[]) this.readArray(dataInputStream, 0, 1);
                gameBoard.data = new byte[12];
                dataInputStream.readFully(gameBoard.data);
                gameBoard.fieldMasks = (int[]) this.readArray(dataInputStream, 5, 1);
                // Five field mask ints come first with no prefix, followed by a signed short count
                // of short pairs. A count of zero or less leaves edgeFlags null, as clearBoard
                // left it.
                final short edgeCount = dataInputStream.readShort();
                if (edgeCount > 0) {
                    gameBoard.edgeFlags = (short[]) this.readArray(dataInputStream, edgeCount * 2, 2);
                }
                for (int i = 0; i < 2; ++i) {
                    final short tableLength = dataInputStream.readShort();
                    // Both tables are a short length followed by one unsigned byte per entry,
                    // widened to short, so -1 in the file reads as 255.
                    GameBoard.dataTable[i] = new short[tableLength];
                    for (int j = 0; j < tableLength; ++j) {
                        short value = (short) dataInputStream.readByte();
                        if (value < 0) {
                            value += 256;
                        }
                        GameBoard.dataTable[i][j] = value;
                    }
                }
                // The hero's stats[16] is zeroed on every map load, before the dialog and event
                // pairs are read.
                this.stage.hero.stats[16] = 0;
                final short pairCount = dataInputStream.readShort();
                // Slot 0 holds the dialog and event arrays read before the data bytes, so there
                // are pairCount + 1 slots in total.
                gameBoard.dialogText = new String[pairCount + 1][];
                GameBoard.eventTable = new int[pairCount + 1][];
                gameBoard.dialogText[0] = firstDialog;
                GameBoard.eventTable[0] = firstEvents;
                for (int k = 0; k < pairCount; ++k) {
                    gameBoard.dialogText[k + 1] = (String[]) this.readArray(dataInputStream, 0, 0);
                    GameBoard.eventTable[k + 1] = (int[]) this.readArray(dataInputStream, 0, 1);
                }
                final byte colCount = dataInputStream.readByte();
                final byte rowCount = dataInputStream.readByte();
                // The grid is rowCount rows of colCount ints each. Both counts are signed bytes, so more
                // than 127 rows or columns reads as negative.
                GameBoard.cellData = new int[rowCount][];
                for (int l = 0; l < rowCount; ++l) {
                    GameBoard.cellData[l] = (int[]) this.readArray(dataInputStream, colCount, 1);
                }
                // 写入cameraPos块纹理参数
                gameBoard.cameraPos[8] = (short) (colCount * gameBoard.data[6] + rowCount * gameBoard.data[9]);
                gameBoard.cameraPos[9] = (short) (rowCount * gameBoard.data[8] + colCount * gameBoard.data[7]);
                gameBoard.cameraPos[10] = (short) colCount;//col
                gameBoard.cameraPos[11] = (short) rowCount;//row
                // The half-screen values use the size known at load time. A later size change seen
                // by paint does not update them.
                gameBoard.cameraPos[12] = (short) (GameCanvas.screenWidth >> 1);//HalfScreenWidth
                gameBoard.cameraPos[13] = (short) (GameCanvas.screenHeight >> 1);//HalfScreenHeight
            } catch (Exception ex) {
            }
            // The inner catch lets the stream close and the reference update run after a partial
            // read. Image ids read before the failure are still counted.
            dataInputStream.close();
            // Bit 1 of the mode triggers the reload pass only when loadNow is set. Otherwise the counts
            // rise and the images load on a later pass.
            this.updateImageRefs(gameBoard.imageIds, (loadNow ? 3 : 1), null, true);
        } catch (Exception ex2) {
        }
        return true;
    }

    /**
     * Reads a length-prefixed array when length is zero or less, or exactly length elements
     * otherwise. kind picks the element type: 0 UTF strings, 1 ints, 2 shorts, 3 raw bytes, 4
     * booleans. A final length of zero or less returns null without reading elements, so a prefix
     * above 32767, which reads as negative, also gives null. An unknown kind returns null after
     * the prefix is consumed.
     */
    protected Object readArray(final DataInputStream dataInputStream, int length, final int kind) throws Exception {
        if (length <= 0) {
            length = dataInputStream.readShort();
        }
        if (length <= 0) {
            return null;
        }
        switch (kind) {
            case 0: {
                final String[] texts = new String[length];
                for (int i = 0; i < length; ++i) {
                    texts[i] = dataInputStream.readUTF();
                }
                return texts;
            }
            case 1: {
                final int[] ints = new int[length];
                for (int j = 0; j < length; ++j) {
                    ints[j] = dataInputStream.readInt();
                }
                return ints;
            }
            case 2: {
                final short[] shorts = new short[length];
                for (int k = 0; k < length; ++k) {
                    shorts[k] = dataInputStream.readShort();
                }
                return shorts;
            }
            case 3: {
                final byte[] bytes = new byte[length];
                dataInputStream.readFully(bytes);
                return bytes;
            }
            case 4: {
                final boolean[] flags = new boolean[length];
                for (int l = 0; l < length; ++l) {
                    flags[l] = dataInputStream.readBoolean();
                }
                return flags;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Mirrors readArray, but always writes a short length prefix first. A null value writes length
     * 0, and so does an empty array; readArray reads both back as null. An unknown kind writes
     * nothing at all, not even a length. The output only round-trips through readArray calls made
     * with length zero or less, since a fixed length expects no prefix.
     */
    protected void writeArray(final DataOutputStream dataOutputStream, final Object value, final int kind) throws Exception {
        if (value == null) {
            dataOutputStream.writeShort(0);
            return;
        }
        switch (kind) {
            case 0: {
                final String[] texts = (String[]) value;
                dataOutputStream.writeShort(texts.length);
                for (int i = 0; i < texts.length; ++i) {
                    dataOutputStream.writeUTF(texts[i]);
                }
                break;
            }
            case 1: {
                final int[] ints = (int[]) value;
                dataOutputStream.writeShort(ints.length);
                for (int j = 0; j < ints.length; ++j) {
                    dataOutputStream.writeInt(ints[j]);
                }
                break;
            }
            case 2: {
                final short[] shorts = (short[]) value;
                dataOutputStream.writeShort(shorts.length);
                for (int k = 0; k < shorts.length; ++k) {
                    dataOutputStream.writeShort(shorts[k]);
                }
                break;
            }
            case 3: {
                final byte[] bytes = (byte[]) value;
                dataOutputStream.writeShort(bytes.length);
                dataOutputStream.write(bytes);
                break;
            }
            case 4: {
                final boolean[] flags = (boolean[]) value;
                dataOutputStream.writeShort(flags.length);
                for (int l = 0; l < flags.length; ++l) {
                    dataOutputStream.writeBoolean(flags[l]);
                }
                break;
            }
        }
    }

    /**
     * Descriptor entry index of a data set is open when its low type byte is 0. An index past the end
     * counts as not open.
     */
    boolean isStringField(final Vector dataSet, final int index) {
        // Slot 1 of a data set built by loadTextSection is the int descriptor array, with one
        // entry per field.
        final int[] descriptors = (int[]) dataSet.elementAt(1);
        return index < descriptors.length && (descriptors[index] & 0xFF) == 0x0;
    }

    // Reads (write == false) or writes (write == true) a packed field of record recordIndex in a data set
    int fieldAccess(final Vector dataSet, final int recordIndex, final int field, final int value, final String[] textBox, final boolean write) {
        // Record recordIndex keeps its strings at dataSet slot 2 * recordIndex + 2 and its ints at 2 * recordIndex + 3, after the names
        // and descriptors in slots 0 and 1. A record or field beyond the set returns 0 and writes
        // nothing.
        final int stringSlot = recordIndex * 2 + 2;
        if (stringSlot + 1 >= dataSet.size()) {
            return 0;
        }
        final int[] descriptors = (int[]) dataSet.elementAt(1);
        if (field >= descriptors.length) {
            return 0;
        }
        // A descriptor packs four bytes: the low byte is the type (0 for string), byte 1 the slot
        // in the record's string or int array, byte 2 the bit shift and byte 3 the bit width. For
        // example, 0x08040201 is an int field in word 2, at shift 4 and width 8.
        final int descriptor = descriptors[field];
        final int slot = descriptor >> 8 & 0xFF;
        final int shift = descriptor >> 16 & 0xFF;
        final int width = descriptor >> 24 & 0xFF;
        // String fields go through textBox[0] in both directions, and a null textBox makes them a
        // no-op. They always return 0.
        if ((descriptor & 0xFF) == 0x0) {
            if (textBox != null) {
                if (write) {
                    ((String[]) dataSet.elementAt(stringSlot))[slot] = textBox[0];
                } else {
                    textBox[0] = ((String[]) dataSet.elementAt(stringSlot))[slot];
                }
            }
        } else {
            final int[] words = (int[]) dataSet.elementAt(stringSlot + 1);
            if (!write) {
                // Widths 8 and 16 come back sign-extended, because the mask casts to -1. With
                // shift 4 and width 8, word 0x3F0 reads as 63 but 0xFF0 reads as -1. Any other
                // width returns every bit above the shift unmasked.
                int result = words[slot] >> shift;
                if (width == 8) {
                    result = (byte) result & (byte) ((1 << width) - 1);
                } else if (width == 16) {
                    result = (short) result & (short) ((1 << width) - 1);
                }
                return result;
            }
            // A write of width 32 or more replaces the whole word. Otherwise only the field's bits
            // change: width 4 at shift 8 with value 0x1F keeps 0xF and sets bits 8 to 11, and the
            // higher bits of the value are dropped.
            if (width >= 32) {
                words[slot] = value;
            } else {
                final int mask = (1 << width) - 1;
                final int bits = value & mask;
                words[slot] &= ~(mask << shift);
                words[slot] |= bits << shift;
            }
        }
        return 0;
    }

    /**
     * Bit 0 of mode selects increment or decrement for each listed image id. Ids outside the image
     * table are ignored. pairs holds (target, source) pairs, which let one stored image fill
     * another slot. Bit 1 runs a pass that frees every image with a count of zero or less and
     * loads every counted image still missing.
     */
    void updateImageRefs(final short[] ids, final int mode, final short[] pairs, final boolean showProgress) {
        if (ids != null) {
            for (int i = 0; i < ids.length; ++i) {
                final short id = ids[i];
                // Counts are bytes, so one id can hold at most 127 references before a further
                // increment wraps the count negative.
                if (id >= 0 && id < this.images.length) {
                    if ((mode & 0x1) != 0x0) {
                        ++GameCanvas.imageRefCounts[id];
                    } else {
                        --GameCanvas.imageRefCounts[id];
                    }
                }
            }
        }
        if (pairs != null) {
            for (int j = 0; j < pairs.length; j += 2) {
                // For each pair, the target slot is cleared when the target's own count is zero or
                // less. Loading into a target happens only in the decode loop below.
                if (GameCanvas.imageRefCounts[pairs[j]] <= 0) {
                    this.images[pairs[j]] = null;
                } else if (this.images[pairs[j]] == null) {
                }
            }
        }
        if ((mode & 0x2) != 0x0) {
            int missing = 0;
            for (int k = 0; k < GameCanvas.imageRefCounts.length; ++k) {
                // The pass first drops every image whose count is zero or less. It then counts the
                // referenced images that are still missing, and that count becomes the denominator
                // for the progress figure.
                if (GameCanvas.imageRefCounts[k] <= 0) {
                    this.images[k] = null;
                } else if (this.images[k] == null) {
                    ++missing;
                }
            }
            if (missing > 0) {
                // Collection is requested after the unused images are dropped and before any
                // decoding starts.
                System.gc();
                // A visible pass outside a busy sequence restarts frameCounter, which paint uses
                // to animate the loading bar.
                if (this.gameState >= 2 && showProgress && !this.busy) {
                    this.frameCounter = 0;
                }
                int loaded = 0;
                try {
                    final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.imagePath));
                    // Section 3 holds each image's start offset in the image file, and the stream
                    // first skips to the offset of image 0.
                    dataInputStream.skipBytes(this.sectionOffsets[3][0]);
                    // skipped counts the images passed since the last decode. It throttles the
                    // progress repaint below.
                    int skipped = 0;
                    for (int l = 0; l < GameCanvas.imageRefCounts.length; ++l) {
                        this.loadIndex = l;
                        ++skipped;
                        if (GameCanvas.imageRefCounts[l] > 0 && this.images[l] == null) {
                            // Each image record is an unsigned short size followed by that many
                            // bytes of encoded image data for Image.createImage. A size read as -2
                            // means 65534 bytes.
                            int size = dataInputStream.readShort();
                            if (size < 0) {
                                size += 65536;
                            }
                            final byte[] data = new byte[size];
                            dataInputStream.readFully(data);
                            // When image l is the source of a pair, its data fills that pair's
                            // target slot instead, and slot l stays null. Only the first matching
                            // pair is used.
                            if (pairs != null) {
                                int pair;
                                for (pair = 0; pair < pairs.length / 2; ++pair) {
                                    if (pairs[pair * 2 + 1] == l) {
                                        this.images[pairs[pair * 2]] = Image.createImage(data, 0, size);
                                        break;
                                    }
                                }
                                if (pair == pairs.length / 2) {
                                    this.images[l] = Image.createImage(data, 0, size);
                                }
                            } else {
                                this.images[l] = Image.createImage(data, 0, size);
                            }
                            skipped = 0;
                            ++loaded;
                        } else if (l + 1 < GameCanvas.imageRefCounts.length) {
                            dataInputStream.skipBytes(this.sectionOffsets[3][l + 1] - this.sectionOffsets[3][l]);
                        }
                        // Progress runs from 10 to 100 over the decodes. With 20 missing and 5
                        // decoded it is 10 + 450 / 20 = 32. The bar repaints right after each
                        // decode, since skipped resets to 0, and after every tenth skipped image.
                        if (this.gameState > 2 && showProgress && skipped % 10 == 0) {
                            this.loadProgress = (byte) (10 + 90 * loaded / missing);
                            this.flush();
                        }
                    }
                    // After a pass that showed progress, the bar is hidden with -1 unless a busy
                    // sequence is still running. fadeStep steps through 0 to 10 and then wraps to
                    // 0, starting from its initial -1.
                    if (this.loadProgress >= 0 && !this.busy) {
                        this.loadProgress = -1;
                        if (this.fadeStep < 10) {
                            ++this.fadeStep;
                        } else {
                            this.fadeStep = 0;
                        }
                        this.flush();
                    }
                    dataInputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Lowers the counts of the image ids in slot 0 without a reload pass and empties the vector.
     * The images themselves are freed only by a later pass with mode bit 1, and an already empty
     * vector just stays empty.
     */
    void releaseSection(final Vector section) {
        if (section.size() > 0) {
            this.updateImageRefs((short[]) section.elementAt(0), 0, null, false);
        }
        section.removeAllElements();
    }

    /**
     * The set's vector becomes [image ids, frame list] from section sectionIndex of the UI file. The reload
     * pass runs only when reloadNow is set. The progress bar is shown only in state 3.
     */
    boolean loadImageSection(final int sectionIndex, final Vector target, final boolean reloadNow) {
        // Releasing first lets the same vector be reloaded without counting its images twice.
        this.releaseSection(target);
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.uiDataPath));
        short[] imageIds = null;
        try {
            try {
                dataInputStream.skip(this.sectionOffsets[4][sectionIndex]);
                imageIds = (short[]) this.readArray(dataInputStream, 0, 2);
                final short[] elements = (short[]) this.readArray(dataInputStream, 0, 2);
                // Slot 0 gets the image ids and slot 1 the element list. Every drawing and
                // measuring method reads a set through these two slots and treats a size under 2
                // as not loaded.
                target.addElement(imageIds);
                target.addElement(elements);
            } catch (Exception ex) {
            }
            dataInputStream.close();
            if (this.gameState == 3) {
                this.updateImageRefs(imageIds, (reloadNow ? 3 : 1), null, true);
            } else {
                this.updateImageRefs(imageIds, (reloadNow ? 3 : 1), null, false);
            }
        } catch (Exception ex2) {
        }
        return true;
    }

    boolean loadTextSection(final int sectionIndex, final Vector dataSet) {
        // The set is emptied first. A failed read leaves it empty, or holding only the names,
        // descriptors and records read before the failure.
        dataSet.removeAllElements();
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.dataSetsPath));
        try {
            try {
                // Section 1 gives this set's byte offset in the data-set file.
                dataInputStream.skip(this.sectionOffsets[1][sectionIndex]);
                final short fieldCount = dataInputStream.readShort();
                // fieldCount is the field count and recordCount the record count. The next two shorts give
                // the string and int counts shared by every record.
                final short recordCount = dataInputStream.readShort();
                // Names and descriptors have fieldCount entries with no prefix. A fieldCount of
                // zero or less makes readArray read a length prefix instead and may return null.
                final String[] names = (String[]) this.readArray(dataInputStream, fieldCount, 0);
                final int[] types = (int[]) this.readArray(dataInputStream, fieldCount, 1);
                dataSet.addElement(names);
                dataSet.addElement(types);
                final short stringCount = dataInputStream.readShort();
                final short intCount = dataInputStream.readShort();
                // Records are appended as a strings array followed by an ints array, which is the
                // layout fieldAccess relies on. Three records give a vector of size 8, with record
                // 2 at slots 6 and 7.
                for (int i = 0; i < recordCount; ++i) {
                    final String[] texts = new String[stringCount];
                    for (int j = 0; j < stringCount; ++j) {
                        texts[j] = dataInputStream.readUTF();
                    }
                    dataSet.addElement(texts);
                    final int[] values = new int[intCount];
                    for (int k = 0; k < intCount; ++k) {
                        values[k] = dataInputStream.readInt();
                    }
                    dataSet.addElement(values);
                }
            } catch (Exception ex) {
            }
            dataInputStream.close();
        } catch (Exception ex2) {
        }
        return true;
    }

    /**
     * Draws every cell, or one cell, of element element in an element list, with no mirroring.
     */
    void drawSpriteSet(final Graphics graphics, final short[] elements, final int x, final int y, final int element, final int cell, final short[] clip) {
        this.drawSpriteSetEx(graphics, elements, x, y, element, cell, clip, false, false, false);
    }

    /**
     * element picks an element modulo the list length, so any non-negative index is valid. cell >= 0
     * draws only that cell of the element. mirror mirrors the cells' x offsets around the anchor.
     */
    void drawSpriteSetEx(final Graphics graphics, final short[] elements, final int x, final int y, final int element, final int cell, final short[] clip, final boolean b, final boolean mirror, final boolean b3) {
        final int elementIndex = element % elements.length;
        final int[] tableRef = {elements[elementIndex]};
        final int[] cells = GameCanvas.cellTables[tableRef[0]];
        for (int i = 0; i < cells.length; ++i) {
            if (cell < 0 || i == cell) {
                // Words with bit 31 set are special. When the top two bits are both set the word
                // is a sprite reference: bits 20 to 29 index spriteInfo, and bits 10 to 19 and 0
                // to 9 are x and y offsets biased by 512, so a field of 500 means -12. Other
                // special words are flag words, which are never drawn here.
                if (cells[i] >> 31 != 0x0) {
                    if (cells[i] >> 30 == -1) {
                        final int infoIndex = cells[i] >> 20 & 0x3FF;
                        final int dx = (cells[i] >> 10 & 0x3FF) - 512;
                        final int dy = (cells[i] & 0x3FF) - 512;
                        final int setIndex = GameCanvas.spriteInfo[infoIndex] >> 8 & 0xFF;
                        final int subElement = GameCanvas.spriteInfo[infoIndex] & 0xFF;
                        // A referenced UI section is loaded on its first use with reloadNow set,
                        // so that draw call blocks while its images are decoded.
                        if (GameCanvas.spriteSets[setIndex].size() <= 0) {
                            this.loadImageSection(setIndex, GameCanvas.spriteSets[setIndex], true);
                        }
                        this.drawVectorSet(graphics, GameCanvas.spriteSets[setIndex], x + dx, y + dy, subElement, -1);
                    }
                } else {
                    try {
                        // An ordinary cell has bits 20 to 30 as the frame id, plus the same biased
                        // offsets. For example, 0x003821F4 is frame 3 drawn 8 pixels right and 12
                        // pixels up.
                        final int frameId = cells[i] >> 20 & 0x7FF;
                        int offsetX = (cells[i] >> 10 & 0x3FF) - 512;
                        final int offsetY = (cells[i] & 0x3FF) - 512;
                        if (mirror) {
                            offsetX = -offsetX;
                        }
                        this.drawFrame(graphics, frameId, x + offsetX, y + offsetY, clip, 0, mirror);
                    } catch (Exception ex) {
                        // A failure in one cell is printed, and drawing carries on with the next
                        // cell.
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    void drawVectorSet(final Graphics graphics, final Vector set, final int x, final int y, final int element, final int cell) {
        this.drawVectorSetClip(graphics, set, x, y, element, cell, null);
    }

    void drawVectorSetClip(final Graphics graphics, final Vector set, final int x, final int y, final int element, final int cell, final short[] clip) {
        // A set released or never loaded has fewer than two slots and draws nothing.
        if (set.size() < 2) {
            return;
        }
        this.drawSpriteSet(graphics, (short[]) set.elementAt(1), x, y, element, cell, clip);
    }

    /**
     * For element elementIndex, this collects the anchor of every cell whose image is the one cached at
     * assetImageIds[2][0], as measured from the screen centre. The result array is sized to the match
     * count, two shorts per match.
     */
    public void collectFrameBoxes(final Vector set, final int elementIndex, final short[][] out) {
        final short[] rect = {0, 0, 0, 0};
        final short[] elements = (short[]) set.elementAt(1);
        int matches = 0;
        final int cellCount = GameCanvas.cellTables[elements[elementIndex] & Integer.MAX_VALUE].length;
        for (int i = 0; i < cellCount; ++i) {
            // assetImageIds[2][0] is the image id of frame 0 of element 2 in section 2. It was
            // cached by the constructor before that section was released.
            if (this.frameImageId(set, elementIndex, i) == GameCanvas.assetImageIds[2][0]) {
                ++matches;
            }
        }
        out[0] = new short[matches * 2];
        int found = 0;
        for (int j = 0; j < cellCount; ++j) {
            if (this.frameImageId(set, elementIndex, j) == GameCanvas.assetImageIds[2][0]) {
                // Because unionRect sets the box outright from the first selected cell, limiting
                // it to cell j makes rect exactly that cell's box. rect[0] and rect[1] are its
                // left and top.
                this.unionRectOfSet(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, set, elementIndex, rect, j);
                out[0][found * 2] = rect[0];
                out[0][found * 2 + 1] = rect[1];
                ++found;
            }
        }
    }

    int frameCount(final Vector set, final int elementIndex) {
        // A result of -1 means the set is not loaded, not that the element is empty.
        if (set.size() < 2) {
            return -1;
        }
        return this.frameCountOf((short[]) set.elementAt(1), elementIndex);
    }

    /**
     * This returns the number of cells in element elementIndex, flag words included.
     */
    int frameCountOf(final short[] elements, final int elementIndex) {
        final int[] tableRef = {elements[elementIndex]};
        return GameCanvas.cellTables[tableRef[0]].length;
    }

    /**
     * Returns 0 for an unloaded set, otherwise the length of the element list in slot 1.
     */
    int elementCount(final Vector set) {
        if (set.size() < 2) {
            return 0;
        }
        return ((short[]) set.elementAt(1)).length;
    }

    int frameImageId(final Vector set, final int elementIndex, final int cell) {
        // Bits 20 to 30 of the cell give the frame id, and the top byte of the frame's first
        // frameTable word gives the image index. For example, cell 0x00300000 reads frameTable[6]
        // >> 24. A cell of -1 or an unloaded set gives -1.
        if (set.size() < 2 || cell == -1) {
            return -1;
        }
        final short[] elements = (short[]) set.elementAt(1);
        final int[] tableRef = {elements[elementIndex]};
        return this.frameTable[(GameCanvas.cellTables[tableRef[0]][cell] >> 20 & 0x7FF) << 1] >> 24 & 0xFF;
    }

    /**
     * frameTable word 2n packs the image index (top byte) and the source x and y (12 bits each,
     * biased by 2048). Word 2n+1 packs the transform (top byte), width and height. The frame is
     * drawn centred on (x, y). When clip is given, it is a clip box [left, top, right, bottom].
     */
    void drawFrame(final Graphics graphics, final int frameId, final int x, final int y, final short[] clip, final int srcXOffset, final boolean mirror) {
        final int base = frameId << 1;
        // The top byte of frame word 2n is the image index, masked to 0 to 255.
        final int imageIndex = this.frameTable[base] >> 24 & 0xFF;
        if (imageIndex < 0) {
            return;
        }
        final Image image = this.images[imageIndex];
        // The source coordinates are stored with a 2048 bias. Word 0x05900810 gives image 5 with
        // source x 256 and y 16, and srcXOffset then shifts the source x.
        int srcX = (this.frameTable[base] >> 12 & 0xFFF) - 2048 + srcXOffset;
        int srcY = (this.frameTable[base] & 0xFFF) - 2048;
        final int transform = this.frameTable[base + 1] >> 24 & 0xFF;
        int width = this.frameTable[base + 1] >> 12 & 0xFFF;
        int height = this.frameTable[base + 1] & 0xFFF;
        if (image == null) {
            return;
        }
        // The frame is centred on (x, y). A 20-pixel-wide frame drawn at x 100 starts at 90.
        int destX = x - (width >> 1);
        int destY = y - (height >> 1);
        int left = destX;
        int top = destY;
        int right = width + left;
        int bottom = height + top;
        // Transforms 1 and 3 draw the region turned a quarter, so the screen box becomes height by
        // width around the same centre. With width 20 and height 10, left and right move in by 5
        // and top and bottom move out by 5.
        if ((transform == 3 || transform == 1) && width != height) {
            left += (width - height) / 2;
            top -= (width - height) / 2;
            right -= (width - height) / 2;
            bottom += (width - height) / 2;
            if (clip != null) {
                if (left < clip[0]) {
                    left = clip[0];
                }
                if (top < clip[1]) {
                    top = clip[1];
                }
                if (right > clip[2]) {
                    right = clip[2];
                }
                if (bottom > clip[3]) {
                    bottom = clip[3];
                }
            }
        } else if (clip != null) {
            if (left < clip[0]) {
                left = clip[0];
            }
            if (top < clip[1]) {
                top = clip[1];
            }
            if (right > clip[2]) {
                right = clip[2];
            }
            if (bottom > clip[3]) {
                bottom = clip[3];
            }
        }
        // Nothing is drawn when the clamped box is empty or lies wholly left of or above the
        // screen.
        if (right <= left || bottom <= top || right <= 0 || bottom <= 0) {
            return;
        }
        // The source rectangle is cut to the image. A source x of -3 shrinks the width by 3 and
        // moves the destination 3 pixels right.
        if (srcX < 0) {
            width += srcX;
            destX -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            height += srcY;
            destY -= srcY;
            srcY = 0;
        }
        if (srcX + width > image.getWidth()) {
            width = image.getWidth() - srcX;
        }
        if (srcY + height > image.getHeight()) {
            height = image.getHeight() - srcY;
        }
        // The clip is the clamped screen box, which limits each draw below to the frame's region.
        graphics.setClip(left, top, right - left, bottom - top);
        // Frame transforms map to drawRotatedImage transforms: 1 to 6, 2 to 3, 3 to 5, 4 to 2 and
        // 5 to 1. Any other value draws nothing. For 1 and 3 the destination is shifted by half
        // the width and height difference so the turned region keeps its centre.
        switch (transform) {
            case 0: {
                // Transform 0 draws the whole image with anchor 20, which is TOP | LEFT, offset so
                // that the source region lands at (destX, destY). The clip hides the rest.
                graphics.drawImage(image, destX - srcX, destY - srcY, 20);
                break;
            }
            case 1: {
                this.drawRotatedImage(graphics, image, srcX, srcY, width, height, 6, destX + (width - height) / 2, destY + (height - width) / 2, 20);
                break;
            }
            case 2: {
                this.drawRotatedImage(graphics, image, srcX, srcY, width, height, 3, destX, destY, 20);
                break;
            }
            case 3: {
                this.drawRotatedImage(graphics, image, srcX, srcY, width, height, 5, destX + (width - height) / 2, destY + (height - width) / 2, 20);
                break;
            }
            case 4: {
                this.drawRotatedImage(graphics, image, srcX, srcY, width, height, 2, destX, destY, 20);
                break;
            }
            case 5: {
                this.drawRotatedImage(graphics, image, srcX, srcY, width, height, 1, destX, destY, 20);
                break;
            }
            default: {
                break;
            }
        }
        // The clip is reset to the full screen, not to whatever clip the caller had set.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws the source region (srcX, srcY, width x height) of the image with transform transform (0..7) at (x, y),
     * using the Graphics anchor bits in anchor. The region must lie inside the image. The caller's
     * clip is restored on return.
     */
    public void drawRotatedImage(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, int x, int y, final int anchor) {
        // Bad arguments throw at once, before any clip change, so a failed call leaves the
        // Graphics state untouched.
        if (graphics == null || image == null) {
            throw new NullPointerException();
        }
        if (transform < 0 || transform > 7) {
            throw new IllegalArgumentException();
        }
        if (width < 0 || height < 0 || srcX < 0 || srcY < 0 || srcX + width > image.getWidth() || srcY + height > image.getHeight()) {
            throw new IllegalArgumentException();
        }
        // The caller's clip is saved here and restored after either drawing path.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Transforms with bit 2 set swap width and height
        if ((0x4 & transform) != 0x0) {
            // An anchor of 0 is treated as top-left. HCENTER (0x1) and VCENTER (0x2) subtract half
            // the transformed size. For example, BOTTOM | RIGHT with width 30 and height 10 moves
            // (x, y) by (-30, -10) without the swap, and by (-10, -30) with it.
            if (anchor != 0) {
                // The anchor adjusts against the transformed size, so here the width and height
                // are swapped: BOTTOM (0x20) subtracts width and RIGHT (0x8) subtracts height.
                if ((anchor & 0x20) != 0x0) {
                    y -= width;
                }
                if ((anchor & 0x8) != 0x0) {
                    x -= height;
                }
                if ((anchor & 0x1) != 0x0) {
                    x -= height / 2;
                }
                if ((anchor & 0x2) != 0x0) {
                    y -= width / 2;
                }
            }
            // clipRect intersects the current clip with the destination box, so drawing the whole
            // image below shows only the region.
            graphics.clipRect(x, y, height, width);
        } else {
            if (anchor != 0) {
                if ((anchor & 0x20) != 0x0) {
                    y -= height;
                }
                if ((anchor & 0x8) != 0x0) {
                    x -= width;
                }
                if ((anchor & 0x1) != 0x0) {
                    x -= width / 2;
                }
                if ((anchor & 0x2) != 0x0) {
                    y -= height / 2;
                }
            }
            graphics.clipRect(x, y, width, height);
        }
        int manipulation = 0;
        int offsetX = 0;
        int offsetY = 0;
        // For each transform, the offset is where the region's top-left corner ends up in the
        // manipulated full image. Drawing that image at (x - offsetX, y - offsetY) therefore puts
        // the region at (x, y). For transform 3 on a 64x64 image with region (10, 20, 16, 8), the
        // offsets are 64 - 26 = 38 and 64 - 28 = 36.
        switch (transform) {
            case 0: {
                graphics.drawImage(image, x - srcX, y - srcY, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            case 1: {
                manipulation = 8372;
                offsetX = srcX;
                offsetY = image.getHeight() - (srcY + height);
                break;
            }
            case 2: {
                manipulation = 8192;
                offsetX = image.getWidth() - (srcX + width);
                offsetY = srcY;
                break;
            }
            case 3: {
                manipulation = 180;
                offsetX = image.getWidth() - (srcX + width);
                offsetY = image.getHeight() - (srcY + height);
                break;
            }
            case 4: {
                manipulation = 8462;
                offsetX = srcY;
                offsetY = srcX;
                break;
            }
            case 5: {
                manipulation = 270;
                offsetX = image.getHeight() - (srcY + height);
                offsetY = srcX;
                break;
            }
            case 6: {
                manipulation = 90;
                offsetX = srcY;
                offsetY = image.getWidth() - (srcX + width);
                break;
            }
            case 7: {
                manipulation = 8282;
                offsetX = image.getHeight() - (srcY + height);
                offsetY = image.getWidth() - (srcX + width);
                break;
            }
        }
        // DirectUtils supplies a DirectGraphics for this Graphics, which draws the whole image
        // with the chosen manipulation value at the shifted origin.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x - offsetX, y - offsetY, 0, manipulation);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Writes the screen box [left, top, right, bottom] of frame frameId centred at (x, y). Transforms
     * 1 and 3 swap width and height.
     */
    void frameRect(final int x, final int y, final int frameId, final short[] box) {
        final int base = frameId << 1;
        int width = this.frameTable[base + 1] >> 12 & 0xFFF;
        int height = this.frameTable[base + 1] & 0xFFF;
        final int transform = this.frameTable[base + 1] >> 24 & 0xFF;
        if (transform == 1 || transform == 3) {
            final int swap = width;
            width = height;
            height = swap;
        }
        // The box is centred on (x, y) using the halved size. A width of 11 at x 50 gives left 45
        // and right 56.
        box[0] = (short) (x - (width >> 1));
        box[1] = (short) (y - (height >> 1));
        box[2] = (short) (box[0] + width);
        box[3] = (short) (box[1] + height);
    }

    /**
     * Grows box to the union of the boxes of the cells of element tableId placed at (x, y). cell >= 0
     * limits this to one cell. Sprite references and flag words (negative cells) are skipped. The
     * first cell sets the box outright, so any earlier contents of box are discarded.
     */
    void unionRect(final int x, final int y, final int tableId, final short[] box, final int cell) {
        final short[] cellBox = {0, 0, 0, 0};
        boolean hasBox = false;
        final int[] cells = GameCanvas.cellTables[tableId & Integer.MAX_VALUE];
        // An element with no cells returns before the loop and leaves box unchanged.
        if (cells.length <= 0) {
            return;
        }
        for (int i = 0; i < cells.length; ++i) {
            // Negative words, meaning sprite references and flag words, contribute nothing to the
            // box.
            if ((cell < 0 || i == cell) && cells[i] >= 0) {
                final int frameId = cells[i] >> 20 & 0x7FF;
                final int dx = (cells[i] >> 10 & 0x3FF) - 512;
                final int dy = (cells[i] & 0x3FF) - 512;
                if (!hasBox) {
                    this.frameRect(x + dx, y + dy, frameId, box);
                    hasBox = true;
                } else {
                    this.frameRect(x + dx, y + dy, frameId, cellBox);
                    if (box[0] > cellBox[0]) {
                        box[0] = cellBox[0];
                    }
                    if (box[1] > cellBox[1]) {
                        box[1] = cellBox[1];
                    }
                    if (box[2] < cellBox[2]) {
                        box[2] = cellBox[2];
                    }
                    if (box[3] < cellBox[3]) {
                        box[3] = cellBox[3];
                    }
                }
            }
        }
    }

    /**
     * Strict overlap test on [left, top, right, bottom] boxes. Boxes that only share an edge do
     * not overlap, so a right of 10 against a left of 10 gives false.
     */
    static boolean boundsOverlap(final short[] box, final short[] other) {
        return box[2] > other[0] && box[0] < other[2] && box[3] > other[1] && box[1] < other[3];
    }

    /**
     * Requests a repaint and waits for serviceRepaints to run it. Loading steps therefore show
     * their progress before the next blocking step starts.
     */
    void flush() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * An interrupted sleep just ends early, and the exception is ignored.
     */
    void sleepFor(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the whole string when line is negative, otherwise one of its lines. An index outside
     * strings gives null rather than throwing.
     */
    String stringAt(final int index, final int line) {
        if (index < 0 || index >= GameCanvas.strings.length) {
            return null;
        }
        if (line < 0) {
            return GameCanvas.strings[index];
        }
        return this.lineAt(GameCanvas.strings[index], line);
    }

    /**
     * Returns line lineIndex of text. An index past the last line gives an empty string, and so does an empty
     * text.
     */
    String lineAt(String text, int lineIndex) {
        String line;
        // Lines are cut off the front one at a time. For "a\nb", index 1 returns "b" and index 2
        // returns "".
        while (text.length() > 0) {
            final int index = text.indexOf('\n');
            if (index < 0) {
                line = text;
                text = "";
            } else {
                line = text.substring(0, index);
                text = text.substring(index + 1);
            }
            if (lineIndex <= 0) {
                return line;
            }
            --lineIndex;
        }
        return "";
    }

    /**
     * Fills widths, when given, with each line's pixel width, and returns the widest. It reads
     * lines[0] before any length check, so the array must not be empty.
     */
    int maxWidth(final String[] lines, final int[] widths, final boolean stripCodes) {
        if (lines == null) {
            return 0;
        }
        int widest = this.textWidth(lines[0], stripCodes);
        if (widths != null) {
            widths[0] = widest;
        }
        for (int i = 1; i < lines.length; ++i) {
            final int width = this.textWidth(lines[i], stripCodes);
            if (widths != null) {
                widths[i] = width;
            }
            if (widest < width) {
                widest = width;
            }
        }
        return widest;
    }

    /**
     * stripCodes strips the colour codes first, so their marker and code characters add no width.
     */
    int textWidth(String text, final boolean stripCodes) {
        if (stripCodes) {
            text = this.stripColorCodes(text);
        }
        return this.font.stringWidth(text);
    }

    /**
     * Delegates to splitByChar with '\n', so that method's handling of leading and repeated
     * separators applies to every line split in this class.
     */
    String[] splitLines(String text) {
        return this.splitByChar(text, '\n');
    }

    /**
     * Only a separator found past position 0 splits. The loop stops when indexOf returns 0, so
     * "a\n\nb" gives ["a", "\nb"], and an empty text gives one empty string.
     */
    String[] splitByChar(String text, final char separator) {
        final Vector parts = new Vector();
        int index;
        while ((index = text.indexOf(separator)) > 0) {
            parts.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }
        parts.addElement(text);
        final String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); ++i) {
            result[i] = (String) parts.elementAt(i);
        }
        parts.removeAllElements();
        return result;
    }

    /**
     * Wraps text at wrapWidth pixels, at the separator, or at '\n', keeping colour runs intact. A line cut
     * inside a "$x" run gets a closing '$'. The next line reopens the run with the saved
     * two-character code.
     */
    public String[] wrapByChar(final String text, final char separator, final int wrapWidth) {
        int lineStart = 0;
        int pos = 0;
        int lineWidth = 0;
        final int textLength = text.length();
        // inColor tracks an open colour run, colorCode keeps its "$x" pair, and prefix is the pair
        // reopened at the start of a line after a soft wrap.
        int inColor = 0;
        String prefix = "";
        String colorCode = "";
        if (this.wrapBuffer == null) {
            this.wrapBuffer = new Vector();
        }
        this.wrapBuffer.removeAllElements();
        while (true) {
            if (pos >= textLength) {
                this.wrapBuffer.addElement(new StringBuffer().append(prefix).append(text.substring(lineStart, pos)).append((inColor != 0) ? "$" : "").toString());
                final String[] lines = new String[this.wrapBuffer.size()];
                for (int i = 0; i < lines.length; ++i) {
                    lines[i] = (String) this.wrapBuffer.elementAt(i);
                }
                this.wrapBuffer.removeAllElements();
                this.wrapBuffer = null;
                return lines;
            }
            final char ch = text.charAt(pos);
            // An opening marker consumes two characters, the '$' and its code, and a closing
            // marker consumes one. Neither adds width.
            if (ch == this.colorMarker) {
                if (inColor == 0) {
                    inColor = 1;
                } else {
                    inColor = 0;
                }
                ++pos;
                if (inColor != 0) {
                    colorCode = text.substring(pos - 1, pos - 1 + 2);
                    ++pos;
                } else {
                    colorCode = "";
                }
            } else {
                // Width is added before the checks, so a separator's width is counted too, though
                // the next line restarts at 0.
                lineWidth += this.font.charWidth(ch);
                // A separator or newline ends the line and is not copied into it. The run closes
                // with '$' when open, and inColor resets for the next line.
                if (ch == separator || ch == '\n') {
                    this.wrapBuffer.addElement(new StringBuffer().append(prefix).append(text.substring(lineStart, pos)).append((inColor != 0) ? "$" : "").toString());
                    inColor = 0;
                    lineWidth = 0;
                    ++pos;
                    lineStart = pos;
                } else if (lineWidth > wrapWidth) {
                    // The line ends before the character that overflowed, and that character
                    // starts the next line with its own width. With 6-pixel characters and
                    // wrapWidth 20, three fit in 18 pixels and the fourth begins a new line.
                    this.wrapBuffer.addElement(new StringBuffer().append(prefix).append(text.substring(lineStart, pos)).append((inColor != 0) ? "$" : "").toString());
                    if (inColor != 0) {
                        prefix = colorCode;
                    } else {
                        prefix = "";
                    }
                    lineWidth = this.font.charWidth(ch);
                    lineStart = pos++;
                } else {
                    ++pos;
                }
            }
        }
    }

    /**
     * Wraps greedily by the measured width of the growing line, counting colour markers as
     * ordinary characters. '\n' forces a break and keeps empty lines, while a trailing empty line
     * is dropped. If the first character alone is wider than wrapWidth, an empty line is emitted
     * before it.
     */
    String[] wrapText(String text, final int wrapWidth) {
        final Vector lines = new Vector();
        final int textLength = text.length();
        String line = "";
        for (int i = 0; i < textLength; ++i) {
            final char ch = text.charAt(i);
            if (ch == '\n') {
                lines.addElement(line);
                line = "";
            } else {
                final String candidate = new StringBuffer().append(line).append(ch).toString();
                if (this.font.stringWidth(candidate) > wrapWidth) {
                    lines.addElement(line);
                    line = new StringBuffer().append("").append(ch).toString();
                } else {
                    line = candidate;
                }
            }
        }
        if (line.length() > 0) {
            lines.addElement(line);
        }
        final String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); ++j) {
            result[j] = (String) lines.elementAt(j);
        }
        lines.removeAllElements();
        return result;
    }

    /**
     * The shadow is drawn first, one pixel down and right, so the main text sits on top. Both use
     * anchor 20, which is TOP | LEFT.
     */
    static void drawShadowText(final String text, final int x, final int y, final Graphics graphics, final int color, final int shadowColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Same wrapping rule as wrapByChar. Here System.gc runs once the buffer is dropped.
     */
    public String[] wrapColored(final String text, final char separator, final int wrapWidth) {
        int lineStart = 0;
        int pos = 0;
        int lineWidth = 0;
        final int textLength = text.length();
        int inColor = 0;
        String prefix = "";
        String colorCode = "";
        if (this.wrapBuffer == null) {
            this.wrapBuffer = new Vector();
        }
        this.wrapBuffer.removeAllElements();
        while (true) {
            if (pos >= textLength) {
                this.wrapBuffer.addElement(new StringBuffer().append(prefix).append(text.substring(lineStart, pos)).append((inColor != 0) ? "$" : "").toString());
                final String[] lines = new String[this.wrapBuffer.size()];
                for (int i = 0; i < lines.length; ++i) {
                    lines[i] = (String) this.wrapBuffer.elementAt(i);
                }
                this.wrapBuffer.removeAllElements();
                this.wrapBuffer = null;
                System.gc();
                return lines;
            }
            final char ch = text.charAt(pos);
            if (ch == this.colorMarker) {
                if (inColor == 0) {
                    inColor = 1;
                } else {
                    inColor = 0;
                }
                ++pos;
                if (inColor != 0) {
                    colorCode = text.substring(pos - 1, pos - 1 + 2);
                    ++pos;
                } else {
                    colorCode = "";
                }
            } else {
                lineWidth += this.font.charWidth(ch);
                if (ch == separator || ch == '\n') {
                    this.wrapBuffer.addElement(new StringBuffer().append(prefix).append(text.substring(lineStart, pos)).append((inColor != 0) ? "$" : "").toString());
                    inColor = 0;
                    lineWidth = 0;
                    ++pos;
                    lineStart = pos;
                } else if (lineWidth > wrapWidth) {
                    this.wrapBuffer.addElement(new StringBuffer().append(prefix).append(text.substring(lineStart, pos)).append((inColor != 0) ? "$" : "").toString());
                    if (inColor != 0) {
                        prefix = colorCode;
                    } else {
                        prefix = "";
                    }
                    lineWidth = this.font.charWidth(ch);
                    lineStart = pos++;
                } else {
                    ++pos;
                }
            }
        }
    }

    /**
     * Drops each opening marker together with its code character, and each closing marker. "$3Hi$
     * there" becomes "Hi there", and null gives an empty string.
     */
    public String stripColorCodes(final String text) {
        if (text == null) {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        int inColor = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            if (ch == this.colorMarker) {
                inColor = ((inColor == 0) ? 1 : 0);
                if (inColor != 0) {
                    ++i;
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Draws text one character at a time from (x, y). Uncoloured characters use color and colour runs
     * use the palette. With shadow == 1, only uncoloured characters get a shadow one pixel down and
     * right in shadowColor. A trailing opening '$' stops the drawing.
     */
    public void drawColorText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int color, final int shadowColor, final int shadow) {
        boolean inColor = false;
        int offsetX = 0;
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            if (ch == this.colorMarker) {
                inColor = (!inColor);
                if (inColor) {
                    if (++i >= text.length()) {
                        return;
                    }
                    final char code = text.charAt(i);
                    // Digits pick palette entries 0 to 9 and lowercase letters start at 9. Any
                    // other code leaves the previous colour in effect for the run.
                    if (code >= '0' && code <= '9') {
                        graphics.setColor(this.colorPalette[code - '0']);
                    } else if (code >= 'a' && code <= 'z') {
                        graphics.setColor(this.colorPalette[9 + (code - 'a')]);
                    }
                }
            } else {
                if (!inColor) {
                    graphics.setColor(color);
                }
                graphics.drawChar(ch, x + offsetX, y, anchor);
                // The shadow is drawn after its character, so where they overlap the shadow colour
                // covers the text.
                if (shadow == 1) {
                    if (!inColor) {
                        graphics.setColor(shadowColor);
                        graphics.drawChar(ch, x + offsetX + 1, y + 1, anchor);
                    }
                }
                // The advance uses the font set on graphics, which paint sets to this.font at the
                // start of every frame.
                offsetX += graphics.getFont().charWidth(ch);
            }
        }
    }

    /**
     * Style 0 forces a full-width box with a fill and four corner sprites, uiSprites elements 3 to
     * 6. Style 1 draws digitSprites element 14 at the screen centre, clipped to the stage view.
     * Other styles draw a tiled panel from uiSprites element 2. The portrait, title plate, text
     * lines and page arrow follow.
     */
    void drawPanel(final Graphics graphics, int x, final int y, int width, final int height, final String[] lines, final int firstLine, final short[] portrait, final boolean centred, final int style) {
        int marginX = 4;
        int marginY = 0;
        int textColor = 0;
        if (style == 0) {
            marginX = 12;
            marginY = 12;
            x = 0;
            width = GameCanvas.screenWidth;
            textColor = -2;
            // The clip for the two lower corners reaches marginX past the right edge, so the right
            // corner is not cut at the panel border.
            final short[] clip = {(short) x, (short) y, (short) (x + width + marginX), (short) (y + height)};
            graphics.setColor(16304248);
            graphics.fillRect(x, y, width, height);
            this.drawVectorSet(graphics, this.uiSprites, x, y, 3, -1);
            this.drawVectorSet(graphics, this.uiSprites, x + width, y, 4, -1);
            this.drawVectorSetClip(graphics, this.uiSprites, x, y + height, 5, -1, clip);
            this.drawVectorSetClip(graphics, this.uiSprites, x + width, y + height, 6, -1, clip);
        } else if (style == 1) {
            this.drawVectorSetClip(graphics, this.digitSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 14, -1, this.stage.viewClip);
        } else {
            this.drawUiSpriteIn(graphics, this.uiSprites, 2, x, y, width, height, 14332777, 0, 0, 0);
        }
        // With dialogVisible false only the frame is drawn. paint uses this to draw the ticker
        // frame before drawing its scrolled line itself.
        if (!this.dialogVisible) {
            return;
        }
        if (portrait != null) {
            final short[] box = {0, 0, 0, 0};
            this.unionRect(0, 0, portrait[0], box, -1);
            if (this.leftAligned) {
                // The portrait's box is measured at the origin and the sprite placed so the box
                // bottom sits on the panel's top edge. Its frame alternates between elements 0 and
                // 1 every 6 frames.
                this.drawSpriteSet(graphics, portrait, x - box[0], y - box[3], this.frameCounter / 6 % 2, -1, null);
            } else {
                this.drawSpriteSet(graphics, portrait, x + width - box[0] - box[2] + 4, y - box[3], this.frameCounter / 6 % 2, -1, null);
            }
        }
        if (style == 0 && this.stage.dialogTitle != null) {
            int titleWidth;
            // Titles shorter than three characters get the width of a fixed three-character
            // string, so the plate keeps a minimum width.
            if (this.stage.dialogTitle.length() < 3) {
                titleWidth = this.font.stringWidth("\u7075\u7075\u7075");
            } else {
                titleWidth = this.font.stringWidth(this.stage.dialogTitle);
            }
            final int plateHeight = this.frameHeight(this.uiSprites, 7, 0) * 2;
            final short capWidth = this.frameWidth(this.uiSprites, 7, 0);
            this.drawVectorSet(graphics, this.uiSprites, x, y, 7, -1);
            this.drawVectorSetClip(graphics, this.uiSprites, x + capWidth, y, 8, -1, new short[]{(short) (x + capWidth), (short) (y - plateHeight), (short) (x + capWidth + titleWidth), (short) y});
            this.drawVectorSet(graphics, this.uiSprites, x + capWidth + titleWidth, y, 9, -1);
            // Style 0 has x = 0, so this centres the title over caps plus plate. With cap 10,
            // plate 40 and title text 36, it starts at (20 + 40 - 36) / 2 = 12.
            this.drawStyledText(graphics, capWidth * 2 + titleWidth - this.textWidth(this.stage.dialogTitle, true) >> 1, y - plateHeight + (plateHeight - this.lineHeight) / 2, this.stage.dialogTitle, 2, 0, 3, 3326191, 0);
        }
        graphics.setClip(x, y, width, height);
        int lineY = y + 3;
        // Rows that fit the box height, minus one when button labels are shown, since they use the
        // bottom row.
        int visibleLines = height / this.lineHeight;
        if (this.dialogLines != null && (this.dialogFlags & 0x7) != 0x0) {
            --visibleLines;
        }
        // With centred set, a short text is centred vertically by half the unused lines.
        if (centred && lines.length < visibleLines) {
            lineY += (visibleLines - lines.length) * this.lineHeight / 2;
        }
        for (int i = 0; i < visibleLines; ++i) {
            final int lineIndex = i + firstLine;
            if (lineIndex >= lines.length) {
                break;
            }
            // Style 0 draws text in colour 0. The other styles use textColor, which is 0 outside
            // style 0. A shadow argument of 0 means neither gets a shadow.
            if (style == 0) {
                this.drawColorText(graphics, lines[lineIndex], centred ? (GameCanvas.screenWidth - this.textWidth(lines[lineIndex], true) >> 1) : (x + marginX + 1), lineY + marginY, 0, 0, 400716, 0);
            } else {
                this.drawColorText(graphics, lines[lineIndex], centred ? (GameCanvas.screenWidth - this.textWidth(lines[lineIndex], true) >> 1) : (x + marginX + 1), lineY + marginY, 0, textColor, 0, 0);
            }
            lineY += this.lineHeight;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The more-text arrow, uiSprites element 0 cell 3, shows while a later scroll position
        // exists.
        if (this.selectedIndex + 1 < this.pageCount) {
            this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth / 2 - 1, y + height - 4, 0, 3);
        }
    }

    /**
     * The high nibble of anchor anchors vertically (16 centre, 32 bottom) and the low nibble
     * horizontally (1 centre, 2 right). In style, bit 8 adds a randomised flame effect, and the low
     * three bits pick the style: 1 shadow in edgeColor, 2 shadow in color, 3 an outline in edgeColor, anything else
     * plain.
     */
    public void drawStyledText(final Graphics graphics, int x, int y, final String text, final int n3, final int anchor, final int style, final int color, final int edgeColor) {
        if (text == null) {
            return;
        }
        // The high nibble moves the text up by half or all of lineHeight. With lineHeight 14,
        // anchor 16 raises it 7 pixels before the fixed 2-pixel drop below.
        switch (anchor & 0xF0) {
            case 16: {
                y -= this.lineHeight >> 1;
                break;
            }
            case 32: {
                y -= this.lineHeight;
                break;
            }
        }
        // Every anchor mode also moves the text 2 pixels down.
        y += 2;
        final Font font = this.font;
        graphics.setFont(font);
        switch (anchor & 0xF) {
            case 1: {
                x -= font.stringWidth(text) >> 1;
                break;
            }
            case 2: {
                x -= font.stringWidth(text);
                break;
            }
        }
        // The flame passes draw the text at least 13 times in red with a random green share and
        // random jitter from stage.randomBelow, so this style needs stage to be set.
        if ((style & 0x8) == 0x8) {
            for (int i = 0; i < 4; ++i) {
                graphics.setColor(255, this.stage.randomBelow(8) * 15, 0);
                graphics.drawString(text, x - 2 + this.stage.randomBelow(5), y - this.stage.randomBelow(8) - 4, 20);
            }
            for (int j = 0; j < 4; ++j) {
                graphics.setColor(255, (this.stage.randomBelow(8) + 4) * 15, 0);
                graphics.drawString(text, x - 2 + this.stage.randomBelow(5), y - this.stage.randomBelow(6) - 2, 20);
            }
            for (int k = 0; k < 5 + this.stage.randomBelow(5); ++k) {
                graphics.setColor(255, (this.stage.randomBelow(8) + 8) * 15, 0);
                graphics.drawString(text, x - 2 + this.stage.randomBelow(5), y + 2 - this.stage.randomBelow(6), 20);
            }
        }
        // Every pass draws with anchor 20, because the anchor argument has already been applied to
        // x and y above.
        switch (style & 0x7) {
            case 1: {
                graphics.setColor(edgeColor);
                graphics.drawString(text, x + 1, y + 1, 20);
                graphics.setColor(color);
                graphics.drawString(text, x, y, 20);
                break;
            }
            case 2: {
                graphics.setColor(color);
                graphics.drawString(text, x + 1, y + 1, 20);
                graphics.setColor(edgeColor);
                graphics.drawString(text, x, y, 20);
                break;
            }
            case 3: {
                graphics.setColor(edgeColor);
                graphics.drawString(text, x - 1, y - 1, 20);
                graphics.drawString(text, x + 1, y - 1, 20);
                graphics.drawString(text, x + 1, y + 1, 20);
                graphics.drawString(text, x - 1, y + 1, 20);
                graphics.drawString(text, x, y - 1, 20);
                graphics.drawString(text, x, y + 1, 20);
                graphics.drawString(text, x - 1, y, 20);
                graphics.drawString(text, x + 1, y, 20);
                graphics.setColor(color);
                graphics.drawString(text, x, y, 20);
                break;
            }
            default: {
                graphics.setColor(color);
                graphics.drawString(text, x, y, 20);
                break;
            }
        }
    }

    /**
     * The element index wraps modulo the list length. An unloaded set leaves box unchanged.
     */
    void unionRectOfSet(final int x, final int y, final Vector set, final int element, final short[] box, final int cell) {
        if (set.size() < 2) {
            return;
        }
        final short[] frames = (short[]) set.elementAt(1);
        this.unionRect(x, y, frames[element % frames.length], box, cell);
    }

    /**
     * Returns the width of element element taken from computeBounds (limited to cell cell when cell >= 0),
     * or 0 for an unloaded set. The element index wraps modulo the list length.
     */
    short frameWidth(final Vector set, final int element, final int cell) {
        if (set.size() < 2) {
            return 0;
        }
        final short tableId = ((short[]) set.elementAt(1))[element % ((short[]) set.elementAt(1)).length];
        final short[] bounds = new short[4];
        this.computeBounds(tableId, bounds, cell);
        return bounds[2];
    }

    /**
     * Same as frameWidth, but returns computeBounds' height entry, the tallest frame among the
     * selected cells.
     */
    short frameHeight(final Vector set, final int element, final int cell) {
        if (set.size() < 2) {
            return 0;
        }
        final short tableId = ((short[]) set.elementAt(1))[element % ((short[]) set.elementAt(1)).length];
        final short[] bounds = new short[4];
        this.computeBounds(tableId, bounds, cell);
        return bounds[3];
    }

    /**
     * bounds[2] and bounds[3] receive the largest frame width and height among the selected cells,
     * not their placed extent. bounds[0..1] start at the first cell's offset and can only decrease.
     * An element with no cells leaves bounds unchanged.
     */
    void computeBounds(final int tableId, final short[] bounds, final int cell) {
        final short[] cellBounds = {0, 0, 0, 0};
        boolean hasBounds = false;
        final int[] cells = GameCanvas.cellTables[tableId & Integer.MAX_VALUE];
        if (cells.length <= 0) {
            return;
        }
        for (int i = 0; i < cells.length; ++i) {
            if ((cell < 0 || i == cell) && cells[i] >= 0) {
                final int frameId = cells[i] >> 20 & 0x7FF;
                final int dx = (cells[i] >> 10 & 0x3FF) - 512;
                final int dy = (cells[i] & 0x3FF) - 512;
                if (!hasBounds) {
                    this.frameSize(frameId, bounds);
                    bounds[0] = (short) dx;
                    bounds[1] = (short) dy;
                    hasBounds = true;
                } else {
                    this.frameSize(frameId, cellBounds);
                    if (bounds[0] > cellBounds[0]) {
                        bounds[0] = cellBounds[0];
                    }
                    if (bounds[1] > cellBounds[1]) {
                        bounds[1] = cellBounds[1];
                    }
                    if (bounds[2] < cellBounds[2]) {
                        bounds[2] = cellBounds[2];
                    }
                    if (bounds[3] < cellBounds[3]) {
                        bounds[3] = cellBounds[3];
                    }
                }
            }
        }
    }

    /**
     * Writes a box at the origin with the frame's size, with width and height swapped for
     * transforms 1 and 3, the same swap frameRect uses.
     */
    void frameSize(final int frameId, final short[] bounds) {
        final int base = frameId << 1;
        final int width = this.frameTable[base + 1] >> 12 & 0xFFF;
        final int height = this.frameTable[base + 1] & 0xFFF;
        final int transform = this.frameTable[base + 1] >> 24 & 0xFF;
        int boxWidth;
        int boxHeight;
        if (transform == 1 || transform == 3) {
            boxWidth = height;
            boxHeight = width;
        } else {
            boxWidth = width;
            boxHeight = height;
        }
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = (short) boxWidth;
        bounds[3] = (short) boxHeight;
    }

    /**
     * Frames a box of size width x height at (x, y) with element element of the set. Cells 0-3 are the
     * corners, 4 and 5 the top and bottom edges, and 6 and 7 the left and right edges, with insets
     * insetX and insetY. A zero size draws nothing. Colour -100 or -50 skips the background fill.
     */
    public void drawTiledPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final Vector set, final int element, final int fillColor, final int fillInset, final int insetX, final int insetY) {
        // A zero width or height returns before any clip or fill change.
        if (width == 0 || height == 0) {
            return;
        }
        final short[] clip = {(short) x, (short) y, (short) (x + width), (short) (y + height)};
        final short tileWidth = this.frameWidth(set, 0, 0);
        final short tileHeight = this.frameHeight(set, 0, 0);
        final int tileColumns = 176 / tileWidth + 2;
        final int tileRows = 208 / tileHeight + 1;
        if (fillColor != -100 && fillColor != -50) {
            graphics.setColor(fillColor);
            // For element 2 the fill clip starts 2 pixels in from the left and top, leaving room
            // under that element's border.
            if (element == 2) {
                graphics.setClip(x + 2, y + 2, width - 2, height - 2);
                graphics.fillRect(x - fillInset / 2, y + fillInset / 2, width - fillInset, height - fillInset);
            } else {
                graphics.setClip(x, y, width, height);
                graphics.fillRect(x - fillInset / 2, y + fillInset / 2, width - fillInset, height - fillInset);
            }
        }
        final short cornerHeight = this.frameHeight(set, element, 0);
        final short cornerWidth = this.frameWidth(set, element, 0);
        this.frameHeight(set, element, 6);
        final short leftEdgeWidth = this.frameWidth(set, element, 6);
        final short topEdgeHeight = this.frameHeight(set, element, 4);
        this.frameWidth(set, element, 4);
        // Edges are tiled in steps of the corner height and width, between the corners, and the
        // panel clip trims the last tile. The set must be loaded, because a corner size of 0 would
        // never advance these loops.
        for (int i = cornerHeight + y; i < height + y - cornerHeight; i += cornerHeight) {
            this.drawVectorSetClip(graphics, set, x + insetX, i, element, 6, clip);
            this.drawVectorSetClip(graphics, set, x + width - leftEdgeWidth - insetX, i, element, 7, clip);
        }
        for (int j = cornerWidth + x; j < width + x - cornerWidth; j += cornerWidth) {
            this.drawVectorSetClip(graphics, set, j, y + insetY, element, 4, clip);
            this.drawVectorSetClip(graphics, set, j, y + height - topEdgeHeight - insetY, element, 5, clip);
        }
        // Corners are drawn last, so they cover the ends of the edge tiles.
        this.drawVectorSetClip(graphics, set, x, y, element, 0, clip);
        this.drawVectorSetClip(graphics, set, x, y + height - cornerHeight, element, 1, clip);
        this.drawVectorSetClip(graphics, set, x + width - cornerWidth, y, element, 2, clip);
        this.drawVectorSetClip(graphics, set, x + width - cornerWidth, y + height - cornerHeight, element, 3, clip);
    }

    /**
     * Draws a tiled panel from uiSprites.
     */
    protected void drawUiSprite(final Graphics graphics, final int element, final int x, final int y, final int width, final int height, final int fillColor, final int fillInset, final int insetX, final int insetY) {
        this.drawTiledPanel(graphics, x, y, width, height, this.uiSprites, element, fillColor, fillInset, insetX, insetY);
    }

    /**
     * Same as drawUiSprite, but with a caller-chosen set.
     */
    protected void drawUiSpriteIn(final Graphics graphics, final Vector set, final int element, final int x, final int y, final int width, final int height, final int fillColor, final int fillInset, final int insetX, final int insetY) {
        this.drawTiledPanel(graphics, x, y, width, height, set, element, fillColor, fillInset, insetX, insetY);
    }

    /**
     * Draws the text in outlineColor at the four one-pixel neighbours, then in color on top, using
     * the caller's anchor for every pass.
     */
    public void drawOutlinedText(final Graphics graphics, final int outlineColor, final int color, final String text, final int x, final int y, final int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws the decimal digits of value with digit set digitSet, each step narrowed by narrow pixels. Alignment
     * in the box is 1 centre, 4 left, 8 right. Odd-position digits sit 3 pixels lower. Negative
     * numbers are not drawn.
     */
    public void drawNumberSpaced(final Graphics graphics, final short[] box, final int value, final int align, final int digitSet, final int narrow) {
        int i = 0;
        int startX = 0;
        short startY = 0;
        if (value < 0) {
            return;
        }
        final String digits = new StringBuffer().append("").append(value).toString();
        // The step is the width of cell digitSet of digitSprites element 8, less narrow. Digit d
        // is drawn with cell d + digitSet, so digitSet selects the first cell of a run of ten.
        final int step = this.frameWidth(this.digitSprites, 8, digitSet) - narrow;
        final int digitCount = digits.length();
        switch (align) {
            case 1: {
                // In a box from 0 to 100 with 3 digits and a step of 8, centring starts at (100 -
                // 24) / 2 = 38 and right alignment at 76. Any other align value starts at (0, 0).
                startX = box[0] + (box[2] - box[0] - digitCount * step >> 1);
                startY = box[1];
                break;
            }
            case 4: {
                startX = box[0];
                startY = box[1];
                break;
            }
            case 8: {
                startX = box[0] + (box[2] - box[0] - digitCount * step);
                startY = box[1];
                break;
            }
        }
        while (i < digitCount) {
            int dropY = 0;
            if (i % 2 == 1) {
                dropY = 3;
            }
            // The digit is parsed back from the decimal string, so a value of 0 draws one digit.
            this.drawVectorSet(graphics, this.digitSprites, startX + i * step, startY + dropY, 8, Integer.parseInt(digits.substring(i, i + 1)) + digitSet);
            ++i;
        }
    }

    /**
     * Same layout as drawNumberSpaced, using the full cell width as the step and no vertical drop.
     */
    public void drawNumber(final Graphics graphics, final short[] box, final int value, final int align, final int digitSet) {
        int i = 0;
        int startX = 0;
        short startY = 0;
        if (value < 0) {
            return;
        }
        final String digits = new StringBuffer().append("").append(value).toString();
        final short step = this.frameWidth(this.digitSprites, 8, digitSet);
        final int digitCount = digits.length();
        switch (align) {
            case 1: {
                startX = box[0] + (box[2] - box[0] - digitCount * step >> 1);
                startY = box[1];
                break;
            }
            case 4: {
                startX = box[0];
                startY = box[1];
                break;
            }
            case 8: {
                startX = box[0] + (box[2] - box[0] - digitCount * step);
                startY = box[1];
                break;
            }
        }
        while (i < digitCount) {
            this.drawVectorSet(graphics, this.digitSprites, startX + i * step, startY, 8, Integer.parseInt(digits.substring(i, i + 1)) + digitSet);
            ++i;
        }
    }

    /**
     * With stride 1 and rows equal to count the list is one column, so up with wrapping goes from
     * 0 to count - 1.
     */
    int cycleIndex(final int index, final int count, final int key, final int flags) {
        return this.cycleIndexFull(index, count, key, flags, 1, count);
    }

    // Moves index within [0, count) for a direction key; flags enables directions and wrapping (0x10)
    int cycleIndexFull(int index, final int count, final int key, final int flags, final int stride, final int rows) {
        // Down adds the row stride and up subtracts it. When wrapping is on, moving up from the
        // first row lands in the same column of row rows - 1, or of the row above it when that slot
        // lies past the end. For example, with 3 columns, 7 items and rows = 3, moving up from 1
        // gives 3 * 3 - (3 - 1) = 7, which is past the end, so the result is 4.
        if ((key == -2 || key == 56) && (flags & 0x8) != 0x0) {
            // Moving down past the end with wrapping goes to the same column in the top row. With
            // stride 3, count 7 and index 5, 8 is past the end, so the result is 2.
            if (index + stride < count) {
                index += stride;
            } else if ((flags & 0x10) != 0x0) {
                index %= stride;
            }
        }
        // Right moves by one item. Past the end with wrapping it goes back to 0.
        if ((key == -4 || key == 54) && (flags & 0x2) != 0x0) {
            if (index + 1 < count) {
                ++index;
            } else if ((flags & 0x10) != 0x0) {
                index = 0;
            }
        }
        if ((key == -1 || key == 50) && (flags & 0x4) != 0x0) {
            if (index - stride >= 0) {
                index -= stride;
            } else if ((flags & 0x10) != 0x0) {
                index = stride * rows - (stride - index % stride);
                if (index >= count) {
                    index -= stride;
                }
            }
        }
        // Left moves by one item. Before the start with wrapping it goes to the last item.
        if ((key == -3 || key == 52) && (flags & 0x1) != 0x0) {
            if (index - 1 >= 0) {
                --index;
            } else if ((flags & 0x10) != 0x0) {
                index = count - 1;
            }
        }
        return index;
    }

    /**
     * Always opens with flags 8, a plain message with no button labels. handleDialogKey leaves
     * dialogResult at 0 when it closes.
     */
    void showMessage(final String text, final short[] portrait, final int style, final boolean b) {
        this.openDialog(text, portrait, style, 8);
    }

    /**
     * Flags 11 show both the left and the right label. Select gives result 1 and the right key
     * gives 2, and both results survive the close, which the confirmations in updateState rely on.
     */
    void showPopup(final String text, final int style) {
        this.openDialog(text, null, style, 11);
    }

    /**
     * Styles set the width and the maximum height (maxHeight). They also set the minimum height
     * (minHeight): 0 bottom box, 1 half-width centred, 2 full screen, 3 centred, 4 single-line ticker at
     * the top. flags becomes dialogFlags: bits 0-2 select the left or right button labels, and 8
     * marks a plain message.
     */
    void openDialog(final String text, final short[] portrait, final int style, final int flags) {
        this.dialogStyle = (byte) style;
        int width;
        int maxHeight;
        int minHeight;
        switch (style) {
            case 0: {
                width = GameCanvas.screenWidth - 8 - 24;
                maxHeight = 3 * this.lineHeight + 6 + 12;
                minHeight = maxHeight;
                break;
            }
            case 1: {
                width = GameCanvas.screenWidth >> 1;
                maxHeight = 6 * this.lineHeight + 6;
                minHeight = 3 * this.lineHeight + 6;
                break;
            }
            case 2: {
                width = GameCanvas.screenWidth;
                maxHeight = GameCanvas.screenHeight;
                minHeight = maxHeight;
                break;
            }
            case 3: {
                width = GameCanvas.screenWidth - 8;
                maxHeight = 6 * this.lineHeight + 6;
                minHeight = 2 * this.lineHeight + 6;
                break;
            }
            case 4: {
                width = GameCanvas.screenWidth;
                maxHeight = this.lineHeight + 6;
                minHeight = maxHeight;
                break;
            }
            default: {
                width = GameCanvas.screenWidth - 8;
                maxHeight = 3 * this.lineHeight + 6;
                minHeight = maxHeight;
                break;
            }
        }
        this.dialogWidth = (short) width;
        this.dialogPortrait = portrait;
        final int wrapWidth = this.dialogWidth - 8;
        this.dialogFlags = (byte) flags;
        // The ticker keeps the text as a single unwrapped line, which paint scrolls when it is too
        // wide.
        if (this.dialogStyle == 4) {
            (this.dialogLines = new String[1])[0] = text;
        } else if (this.dialogStyle == 2) {
            // The full-screen style wraps at three quarters of the screen width.
            this.dialogLines = this.wrapColored(text, '|', width - GameCanvas.screenWidth / 4);
        } else {
            this.dialogLines = this.wrapColored(text, '|', wrapWidth);
        }
        // The first estimate is every line plus 18 pixels of padding, plus one more row and 8
        // pixels when button labels are shown.
        this.dialogHeight = (short) (this.dialogLines.length * this.lineHeight + 6 + 12);
        if ((this.dialogFlags & 0x7) != 0x0) {
            this.dialogHeight += this.lineHeight + 8;
        }
        // An overflowing dialog is capped at maxHeight, and pageCount becomes the number of scroll
        // positions. With lineHeight 14 in style 0, 6 lines need 102 pixels against 60, giving
        // (102 - 60) / 14 + 1 = 4 positions for selectedIndex.
        if (this.dialogHeight > maxHeight) {
            if ((this.dialogFlags & 0x7) != 0x0) {
                this.pageCount = (this.dialogHeight - maxHeight) / this.lineHeight;
            } else {
                this.pageCount = (this.dialogHeight - maxHeight) / this.lineHeight;
            }
            this.dialogHeight = (short) maxHeight;
            ++this.pageCount;
        } else {
            // A fitting dialog is clamped between minHeight and maxHeight without the padding for
            // labels. One line in style 3 with lineHeight 14 gives max(20, 34) = 34.
            this.dialogHeight = (short) Math.min(Math.max(this.dialogLines.length * this.lineHeight + 6, minHeight), maxHeight);
            this.pageCount = 0;
        }
        this.dialogResult = 0;
        this.selectedIndex = 0;
        this.replyIndex = 0;
        int boxY;
        short boxX;
        // Styles 1 and 3 are centred, the ticker sits at the top-left, and every other style sits
        // at the bottom, centred horizontally.
        switch (style) {
            case 1:
            case 3: {
                boxY = (GameCanvas.screenHeight - this.dialogHeight) / 2;
                boxX = (short) ((GameCanvas.screenWidth - this.dialogWidth) / 2);
                break;
            }
            case 4: {
                boxY = 0;
                boxX = 0;
                break;
            }
            default: {
                boxY = GameCanvas.screenHeight - this.dialogHeight;
                boxX = (short) ((GameCanvas.screenWidth - this.dialogWidth) / 2);
                break;
            }
        }
        this.dialogY = (short) boxY;
        this.dialogX = boxX;
        this.dialogVisible = true;
        // Opening a dialog pauses the board. handleDialogKey receives the keys until dialogResult
        // becomes non-zero.
        GameBoard.paused = true;
    }

    /**
     * Sets dialogResult to the outcome: 1 left button, 2 or 4 right button or dismiss. When
     * dialogSub is set, replyIndex goes in bits 8 and up. A key value of 0 only resets the input.
     * The ticker style (4) closes on any call.
     */
    public void handleDialogKey(final int key) {
        // The ticker ignores the key. Any call closes it and unpauses the board.
        if (this.dialogStyle == 4) {
            GameBoard.paused = false;
            this.resetInput();
            if (GameBoard.enabled) {
                GameBoard.enabled = false;
                this.dialogPortrait = null;
                this.dialogLines = null;
                this.dialogSub = null;
            }
            return;
        }
        if (key != 0) {
            // With an options list, up and down move replyIndex without wrapping, and
            // selectedIndex follows once replyIndex enters the last pageCount options.
            if (this.dialogOptions != null) {
                this.replyIndex = (byte) this.cycleIndex(this.replyIndex, this.dialogOptions.length, key, 12);
                if (this.pageCount > 0) {
                    final int scrollStart = this.dialogOptions.length - this.pageCount;
                    if (this.replyIndex >= scrollStart) {
                        this.selectedIndex = this.replyIndex - scrollStart;
                    }
                }
            } else if (this.pageCount > 0) {
                // Without options, up and down scroll through the dialog's scroll positions
                // without wrapping.
                this.selectedIndex = this.cycleIndexFull(this.selectedIndex, this.pageCount, key, 12, 1, this.pageCount);
            }
            switch (key) {
                case -8:
                case -7: {
                    // The right keys close a dialog with no button bits as 4, one with bit 1 as 2
                    // and one with bit 2 as 4.
                    if ((this.dialogFlags & 0x7) == 0x0) {
                        this.dialogResult = 4;
                    }
                    if ((this.dialogFlags & 0x2) == 0x2) {
                        this.dialogResult = 2;
                        break;
                    }
                    if ((this.dialogFlags & 0x4) == 0x4) {
                        this.dialogResult = 4;
                    }
                    break;
                }
                case -6:
                case -5:
                case 53: {
                    // In styles 0 to 3 without options, select scrolls down a step and closes only
                    // a dialog with no button bits that is already at its last position. Other
                    // dialogs take button results: bit 0 gives 1 and bit 2 gives 4.
                    if (this.dialogOptions == null && this.dialogStyle <= 3) {
                        final int previousIndex = this.selectedIndex;
                        this.selectedIndex = this.cycleIndex(this.selectedIndex, this.pageCount, -2, 8);
                        if (previousIndex == this.selectedIndex && (this.dialogFlags & 0x7) == 0x0) {
                            this.dialogResult = 4;
                        }
                        break;
                    }
                    if ((this.dialogFlags & 0x7) == 0x0) {
                        this.dialogResult = 4;
                    }
                    if ((this.dialogFlags & 0x1) == 0x1) {
                        this.dialogResult = 1;
                    }
                    if ((this.dialogFlags & 0x4) == 0x4) {
                        this.dialogResult = 4;
                    }
                    break;
                }
            }
        }
        // Input is cleared on every call, so a held key is not read again as a new press on the
        // next frame.
        this.resetInput();
        if (this.dialogResult != 0) {
            GameBoard.paused = false;
            this.resetInput();
            if (this.dialogSub != null) {
                // The chosen option goes above the button result. replyIndex 2 with the left
                // button gives 0x201, or 513.
                this.dialogResult |= this.replyIndex << 8;
            }
            // Plain messages (flags exactly 8) unpause the board but leave dialogResult at 0, so a
            // pending menu action does not read a button result from them.
            if (this.dialogFlags == 8) {
                this.dialogResult = 0;
            }
            // The text is dropped only when GameBoard.enabled is set. Otherwise paint keeps
            // drawing the closed dialog, since it draws whenever dialogLines is non-null.
            if (GameBoard.enabled) {
                this.dialogPortrait = null;
                this.dialogLines = null;
                this.dialogSub = null;
            }
        }
    }

    /**
     * Overlay menus take input ahead of the state machine. Setting the stage's dirtyFlags to 63 on close is
     * how each overlay exit is signalled to the stage.
     */
    private void updateState() {
        if (this.soundScreenOpen) {
            this.updateVolume();
            return;
        }
        if (this.aboutScreenOpen) {
            this.updateAbout();
            return;
        }
        if (this.helpScreenOpen) {
            // The help screen passes every key to the stage except -7 and -8, which close it.
            if (this.keyCode != -8 && this.keyCode != -7) {
                this.stage.handleKey(this.keyCode);
                return;
            }
            this.resetInput();
            this.stage.dirtyFlags = 63;
            this.helpScreenOpen = false;
            return;
        }
        switch (this.gameState) {
            case 0: {
                final int key = this.readKeyInput();
                // While the engine is in its state 2, key -6 starts a new run with sound on and
                // plays the jingle, and -7 starts it with sound off and volume 0.
                if (Engine.engineState == 2) {
                    if (key == -6) {
                        Engine.newGame = true;
                        Engine.ready = true;
                        Engine.loaded = false;
                        Engine.musicOn = true;
                        GameCanvas.soundOn = true;
                        Engine.engineState = 1;
                        this.loadJingle();
                        this.startJingle();
                    } else if (key == -7) {
                        Engine.newGame = false;
                        Engine.ready = true;
                        Engine.loaded = false;
                        Engine.musicOn = false;
                        GameCanvas.volumeLevel = 0;
                        Engine.engineState = 1;
                        GameCanvas.soundOn = false;
                    }
                }
                GameCanvas.engine.tick();
                // Once Engine.ready is false, the engine is reset and the jingle closed. The
                // loading bar is loaded with its images, and the game moves to state 2 with title
                // music.
                if (!Engine.ready) {
                    GameCanvas.engine.reset();
                    if (this.jinglePlayer != null) {
                        this.jinglePlayer.close();
                        this.jinglePlayer = null;
                    }
                    this.loadImageSection(3, this.loadingBar, true);
                    this.setState((byte) 2);
                    this.playTitleMusic();
                }
                this.resetInput();
                break;
            }
            case 1: {
                // State 1 waits only for -6, sound on, or -7, sound off at volume 0. Either one
                // loads the loading bar and moves to state 2.
                final int key = this.readKeyInput();
                if (key != -6 && key != -7) {
                    break;
                }
                if (key == -6) {
                    GameCanvas.soundOn = true;
                    GameCanvas.musicRequested = true;
                    if (GameCanvas.soundOn) {
                        this.updateMusic();
                        this.playTitleMusic();
                    }
                } else if (key == -7) {
                    GameCanvas.soundOn = false;
                    GameCanvas.volumeLevel = 0;
                }
                this.loadImageSection(3, this.loadingBar, true);
                this.setState((byte) 2);
                break;
            }
            case 2:
            case 3: {
                // Each setLoadProgress repaints the loading bar, so the bar advances between section
                // loads. The final updateImageRefs call with bit 1 loads every image the sections
                // referenced.
                this.setLoadProgress(5);
                this.loadImageSection(0, this.titleSprites, false);
                this.setLoadProgress(15);
                this.loadImageSection(9, this.menuAnimSprites, false);
                this.setLoadProgress(25);
                this.loadImageSection(8, this.choiceSprites, false);
                this.setLoadProgress(65);
                this.setLoadProgress(75);
                this.loadImageSection(1, this.uiSprites, false);
                // This call has reloadNow set, so its pass also decodes every image counted by the
                // earlier sections.
                this.loadImageSection(10, this.digitSprites, true);
                this.setLoadProgress(100);
                this.updateImageRefs(null, 3, null, true);
                // The board is created with the number of maps, which is 0 when section 5 is
                // missing. Map 9 is then loaded with its images decoded at once.
                this.stage = new GameBoard(this, (this.sectionOffsets[5] == null) ? 0 : this.sectionOffsets[5].length);
                this.loadMapData(9, this.stage, true);
                this.stage.parseTables();
                this.setState((byte) 100);
                break;
            }
            case 66: {
                final int key = this.readKeyInput();
                if (key == -6) {
                    try {
                        ((MIDlet) Main.instance).platformRequest(this.lineAt(GameCanvas.strings[4], 14));
                    } catch (Exception ex) {
                    }
                    this.exitRequested = true;
                }
                if (key == -7) {
                    this.exitRequested = true;
                }
                break;
            }
            case 100: {
                final int key = this.readKeyInput();
                // While a dialog is open it takes every key, and no menu action runs.
                if (GameBoard.paused) {
                    this.handleDialogKey(key);
                    return;
                }
                switch (this.pendingAction) {
                    case -1: {
                        // The menu rows are split again from strings[0] every frame, and stage
                        // redraw flags are set to 127.
                        this.loading = false;
                        this.choiceTexts = this.splitLines(GameCanvas.strings[0]);
                        this.stateCount = (byte) this.choiceTexts.length;
                        this.lastLine = -1;
                        this.menuBottom = GameCanvas.screenHeight - this.lineHeight * 3 - 10;
                        this.stage.dirtyFlags = 127;
                        ++this.frameCounter;
                        if (key != 0) {
                            final int previousIndex = this.selectedIndex;
                            // Flags 31 enable all four directions with wrapping.
                            this.selectedIndex = this.cycleIndex(this.selectedIndex, this.choiceTexts.length, key, 31);
                            if (previousIndex != this.selectedIndex) {
                                // A moved cursor restarts the blink counter. repeatSpeed becomes 1
                                // for left and up and 2 for other keys.
                                GameBoard.counters[3] = 0;
                                if (key != -3 && key != 52 && key != -1 && key != 50) {
                                    this.repeatSpeed = 2;
                                } else {
                                    this.repeatSpeed = 1;
                                }
                            }
                            switch (key) {
                                case -8:
                                case -7: {
                                    if (!this.loading) {
                                    }
                                    break;
                                }
                                case -6:
                                case -5:
                                case 53: {
                                    // Select turns the row into its action through choiceActions,
                                    // which formatNames built from the first CH.txt line.
                                    this.pendingAction = this.choiceActions[this.selectedIndex];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 0: {
                        // Starting a new game over a save first asks for confirmation.
                        // dialogResult 1 (left button) proceeds, and any other answer returns to
                        // the menu.
                        if (this.dialogResult == 0 && this.stage.hasSave(0)) {
                            this.showPopup(this.lineAt(GameCanvas.strings[4], 7), 5);
                            break;
                        }
                        if (this.stage.hasSave(0) && this.dialogResult != 1) {
                            this.dialogResult = 0;
                        } else {
                            // busy keeps the release passes from resetting frameCounter or hiding
                            // the bar while the progress steps repaint.
                            this.busy = true;
                            this.setLoadProgress(1);
                            this.stage.deleteSave(0);
                            this.releaseSection(this.titleSprites);
                            this.setLoadProgress(3);
                            this.releaseSection(this.menuAnimSprites);
                            this.setLoadProgress(5);
                            this.releaseSection(this.choiceSprites);
                            this.setLoadProgress(10);
                            this.busy = false;
                            if (this.stage.clearAll()) {
                                this.stage.parseLevel();
                                this.choiceTexts = null;
                                this.stage.newGameStarted = true;
                                this.stage.packedField(0, 0, true);
                                this.stage.newGameStarted = true;
                                this.frameCounter = 0;
                                this.setState((byte) 101);
                                this.leftHud = -1;
                                this.rightHud = -1;
                                Player2.stage = this.stage.hero.readValue(Player2.equipTable[2][0], 11, null);
                            } else {
                                this.openDialog(this.lineAt(GameCanvas.strings[4], 3), null, 1, 8);
                            }
                        }
                        this.pendingAction = -1;
                        break;
                    }
                    case 1: {
                        if (this.stage.hasSave(0)) {
                            this.stage.parseLevel();
                            this.busy = true;
                            // inTransition makes paint skip the menu while the save loads.
                            this.inTransition = true;
                            this.setLoadProgress(2);
                            this.releaseSection(this.titleSprites);
                            this.releaseSection(this.menuAnimSprites);
                            this.setLoadProgress(4);
                            this.releaseSection(this.choiceSprites);
                            this.loadImageSection(10, this.digitSprites, false);
                            this.setLoadProgress(8);
                            this.busy = false;
                            if (this.stage.loadGame(false, 0)) {
                                this.stage.hero.resetClocks();
                                this.setState((byte) 101);
                            }
                            this.inTransition = false;
                        } else {
                            this.openDialog(this.lineAt(GameCanvas.strings[4], 2), null, 1, 8);
                        }
                        this.dialogResult = 0;
                        this.pendingAction = -1;
                        break;
                    }
                    case 2: {
                        try {
                            ((MIDlet) Main.instance).platformRequest(this.lineAt(GameCanvas.strings[4], 14));
                        } catch (Exception ex) {
                        }
                        this.pendingAction = -1;
                        break;
                    }
                    case 3: {
                        // Opens the sound screen. updateState then sends input to updateVolume
                        // until it closes.
                        this.pendingAction = -1;
                        this.soundScreenOpen = true;
                        break;
                    }
                    case 4: {
                        this.pendingAction = -1;
                        // Both help actions open the help overlay at page 0. This one reads help
                        // record 0, and the next reads record 14. The text is wrapped to the width
                        // between areaRect[8] and areaRect[10].
                        this.stage.highlight = 0;
                        this.stage.useAlt = true;
                        this.stage.pageOffset = 0;
                        this.helpScreenOpen = true;
                        final String[] helpText = {""};
                        this.fieldAccess(this.helpTable, this.stage.highlight, 0, 0, helpText, false);
                        GameBoard.hintLines = this.wrapColored(helpText[0], '|', this.stage.areaRect[10] - this.stage.areaRect[8]);
                        break;
                    }
                    case 5: {
                        this.pendingAction = -1;
                        this.stage.highlight = 0;
                        this.stage.useAlt = false;
                        this.stage.pageOffset = 0;
                        this.helpScreenOpen = true;
                        final String[] helpText = {""};
                        this.fieldAccess(this.helpTable, this.stage.highlight + 14, 0, 0, helpText, false);
                        GameBoard.hintLines = this.wrapColored(helpText[0], '|', this.stage.areaRect[10] - this.stage.areaRect[8]);
                        break;
                    }
                    case 6: {
                        this.pendingAction = -1;
                        // The about overlay lists strings[3] wrapped to the screen width less 8,
                        // starting at row 0.
                        this.menuItems = this.wrapText(GameCanvas.strings[3], GameCanvas.screenWidth - 8);
                        this.menuCursor[0] = 0;
                        this.aboutScreenOpen = true;
                        break;
                    }
                    case 7: {
                        // Exit first asks for confirmation. Result 1 drops every image, moves to
                        // state 66 and tells the engine to enter its state 3. Any other result
                        // returns to the menu.
                        if (this.dialogResult == 0) {
                            this.showPopup(this.lineAt(GameCanvas.strings[4], 12), 5);
                            break;
                        }
                        if (this.dialogResult == 1) {
                            for (int i = 0; i < this.images.length; ++i) {
                                if (this.images[i] != null) {
                                    this.images[i] = null;
                                }
                            }
                            System.gc();
                            this.setState((byte) 66);
                            Engine.changeState(3);
                            this.dialogResult = 0;
                            this.dialogPortrait = null;
                            this.dialogLines = null;
                            this.dialogSub = null;
                            break;
                        }
                        this.dialogResult = 0;
                        this.pendingAction = -1;
                        this.setState((byte) 100);
                        break;
                    }
                }
                // counters[3] advances once per menu frame. drawMenu uses it to make the scroll
                // arrows bob.
                ++GameBoard.counters[3];
                this.resetInput();
                break;
            }
            case 101: {
                // While counters[4] is positive, each frame only counts it down, which holds the
                // board still for that many frames.
                ++this.frameCounter;
                if (GameBoard.paused) {
                    this.handleDialogKey(this.readKeyInput());
                    return;
                }
                if (GameBoard.counters[4] > 0) {
                    --GameBoard.counters[4];
                    return;
                }
                // When updateBoard returns true, the stage is reset.
                if (this.stage.updateBoard(this.readKeyInput())) {
                    this.stage.reset();
                }
                break;
            }
        }
    }

    public void run() {
        // The real canvas size replaces the trailer or default values before the engine is built
        // from it.
        GameCanvas.screenWidth = (short) this.getWidth();
        GameCanvas.screenHeight = (short) this.getHeight();
        GameCanvas.engine = new Engine(GameCanvas.screenWidth, GameCanvas.screenHeight, this);
        try {
            long frameStart = System.currentTimeMillis();
            while (!this.exitRequested) {
                // A hidden canvas only sleeps: 200 ms in state 0, 50 ms otherwise. It neither
                // updates nor paints.
                if (this.hidden) {
                    if (this.gameState == 0) {
                        this.sleepFor(200L);
                    } else {
                        this.sleepFor(50L);
                    }
                } else {
                    if (!this.paused) {
                        this.updateState();
                    }
                    if (GameCanvas.repaintEnabled) {
                        this.repaint();
                        this.serviceRepaints();
                    }
                }
                // Frames are padded to 50 ms. A frame that took 30 ms sleeps 20 more, while a
                // slower frame starts the next one at once.
                if (GameCanvas.repaintEnabled) {
                    final long now = System.currentTimeMillis();
                    if (now - frameStart < 50L) {
                        this.sleepFor(50L - (now - frameStart));
                    }
                }
                frameStart = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The loop ends on exitRequested or an exception, and either way the program quits.
        Main.quit();
    }

    /**
     * Up and down scroll the about list without wrapping. -7 or -8 close it and signal the stage
     * with 63.
     */
    void updateAbout() {
        final int key = this.readKeyInput();
        if (key != 0) {
            this.menuCursor[0] = this.cycleIndex(this.menuCursor[0], this.menuItems.length, key, 12);
            switch (key) {
                case -8:
                case -7: {
                    this.resetInput();
                    this.aboutScreenOpen = false;
                    this.menuItems = null;
                    this.stage.dirtyFlags = 63;
                    break;
                }
            }
        }
    }

    /**
     * Left and right step the volume from 0 to 5 without wrapping, and only while menuLocked is 0.
     * A change is applied through updateMusic at once.
     */
    void updateVolume() {
        final int key = this.readKeyInput();
        final int previousLevel = GameCanvas.volumeLevel;
        if (GameCanvas.menuLocked == 0) {
            GameCanvas.volumeLevel = this.cycleIndex(GameCanvas.volumeLevel, 6, key, 3);
            if (previousLevel != GameCanvas.volumeLevel) {
                this.updateMusic();
            }
        }
        switch (key) {
            case -8:
            case -7: {
                this.stage.dirtyFlags = 63;
                this.soundScreenOpen = false;
                break;
            }
        }
        this.resetInput();
    }

    /**
     * Draws the menu animation, cycling its elements every two frames, and the choiceSprites
     * element named by the selected row's action. In state 101 the stage overlay is drawn instead.
     */
    private void drawScene(final Graphics graphics) {
        if (this.choiceTexts != null) {
            if (this.gameState == 101) {
                this.stage.drawOverlay(graphics);
            } else {
                this.frameWidth(this.choiceSprites, 0, 0);
                this.frameHeight(this.menuAnimSprites, 0, 0);
                final int elementCount = this.elementCount(this.menuAnimSprites);
                if (elementCount != 0) {
                    this.drawVectorSet(graphics, this.menuAnimSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, this.frameCounter / 2 % elementCount, -1);
                }
                this.drawVectorSet(graphics, this.choiceSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight, this.choiceActions[this.selectedIndex], -1);
            }
        }
    }

    void onTick(final int loadIndex) {
    }

    /**
     * Screen size is re-read on every paint, so layouts follow size changes. Overlays return
     * before the state drawing, and the loading bar takes precedence over dialogs.
     */
    protected void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        GameCanvas.screenWidth = (short) this.getWidth();
        GameCanvas.screenHeight = (short) this.getHeight();
        // The pause screen is drawn in place of everything else, with two fixed text lines and, in
        // state 101, the paused scene. keyPressed resumes on key 35.
        if (this.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (this.gameState == 101) {
                this.stage.drawPausedScene(graphics);
            }
            graphics.setColor(16777215);
            graphics.drawString("\u6682\u505c", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - graphics.getFont().getHeight() * 3, 17);
            graphics.drawString("\u6309\u952e\uff1a#", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - graphics.getFont().getHeight() * 2, 17);
            return;
        }
        if (this.aboutScreenOpen) {
            this.drawMenu(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.menuItems, this.menuCursor, false, 0);
            // Every overlay hides the left HUD and sets the right one to 4, which drawHud draws as
            // uiSprites element 16.
            this.leftHud = -1;
            this.rightHud = 4;
            this.drawHud(graphics);
            return;
        }
        if (this.helpScreenOpen) {
            this.stage.paintHelp(graphics);
            this.leftHud = -1;
            this.rightHud = 4;
            this.drawHud(graphics);
            return;
        }
        if (this.soundScreenOpen) {
            // The sound screen shows one centred row built from fixed text and soundOn, then the
            // volume as a percentage: level 3 shows "60%".
            this.drawMenu(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.wrapText(new StringBuffer().append("\u58f0\u97f3        ").append(GameCanvas.soundOn ? "\u5f00" : "\u5173").toString(), GameCanvas.screenWidth - 8), this.menuCursor, false, 1);
            this.drawStyledText(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 30, new StringBuffer().append(GameCanvas.volumeLevel * 20).append("%").toString(), 2, 17, 0, 0, 0);
            if (GameCanvas.menuLocked == 0) {
                // The arrows bob 1 pixel every 4 frames. They are hidden at the ends of the range
                // and whenever menuLocked is set.
                if (GameCanvas.volumeLevel != 0) {
                    this.drawVectorSet(graphics, this.uiSprites, (GameCanvas.screenWidth >> 2) + this.frameCounter / 4 % 2, (GameCanvas.screenHeight >> 1) + 30, 0, 0);
                }
                if (GameCanvas.volumeLevel != 5) {
                    this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - this.frameCounter / 4 % 2, (GameCanvas.screenHeight >> 1) + 30, 0, 1);
                }
            }
            this.leftHud = -1;
            this.rightHud = 4;
            this.drawHud(graphics);
            return;
        }
        switch (this.gameState) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (Engine.ready) {
                    GameCanvas.engine.paint(graphics);
                }
                break;
            }
            case 1: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                final String[] lines = this.wrapByChar(this.lineAt(GameCanvas.strings[4], 6), '^', GameCanvas.screenWidth - 20);
                int startY = (GameCanvas.screenHeight >> 1) - lines.length * this.lineHeight;
                if (startY < this.lineHeight / 2) {
                    startY = this.lineHeight / 2;
                }
                for (int i = 0; i < lines.length; ++i) {
                    this.drawStyledText(graphics, GameCanvas.screenWidth >> 1, startY + i * this.lineHeight, lines[i], 2, 17, 0, 0, 0);
                }
                this.drawStyledText(graphics, 0, GameCanvas.screenHeight, this.lineAt(GameCanvas.strings[5], 4), 2, 32, 0, 0, 0);
                this.drawStyledText(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight, this.lineAt(GameCanvas.strings[5], 5), 2, 34, 0, 0, 0);
                break;
            }
            case 66: {
                this.leftHud = -1;
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameCanvas.engine.paint(graphics);
                break;
            }
            case 100: {
                // Nothing is drawn for the menu while a save is loading.
                if (this.inTransition) {
                    break;
                }
                this.leftHud = -1;
                this.rightHud = -1;
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                this.drawVectorSet(graphics, this.titleSprites, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1);
                this.drawScene(graphics);
                break;
            }
            case 101: {
                // The value of stage.packedField(0, 0, false) picks the layers: 0 skips render, 14
                // skips the shake and shows the overlay, 6 and 7 change the HUD codes, and 13
                // shows the overlay only when returnCode is 14.
                if (this.stage.packedField(0, 0, false) == 6) {
                    this.leftHud = 7;
                    this.rightHud = -1;
                }
                if (this.stage.packedField(0, 0, false) != 14) {
                    this.stage.applyShake(graphics, true);
                }
                if (this.stage.packedField(0, 0, false) != 0) {
                    this.stage.render(graphics);
                }
                if (this.stage.packedField(0, 0, false) != 14) {
                    this.stage.applyShake(graphics, false);
                }
                if (this.stage.packedField(0, 0, false) == 7) {
                    this.leftHud = 5;
                    this.rightHud = 6;
                    Banner.paint(graphics);
                } else if (this.stage.packedField(0, 0, false) != 14 && (this.stage.packedField(0, 0, false) != 13 || this.stage.returnCode != 14)) {
                    Banner.paint(graphics);
                } else {
                    this.stage.drawOverlay(graphics);
                    Banner.paint(graphics);
                }
                break;
            }
        }
        // The loading bar covers the screen and takes precedence over dialogs. loadingBar must
        // already hold its element list, which updateState loads before any progress is set.
        if (this.loadProgress > 0 && this.loadScreenEnabled) {
            this.leftHud = -1;
            this.rightHud = -1;
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The bar sprite's x position moves across the screen in proportion to loadProgress
            // percent. For example, at 50% on a 240-pixel screen it sits at 120.
            final int barX = GameCanvas.screenWidth * this.loadProgress / 100;
            graphics.translate(0, 80);
            this.drawVectorSet(graphics, this.loadingBar, barX, GameCanvas.screenHeight >> 1, this.frameCounter / 4 % ((short[]) this.loadingBar.elementAt(1)).length, -1);
            graphics.translate(0, -80);
            ++this.frameCounter;
        } else if (this.dialogLines != null) {
            final short boxX = this.dialogX;
            final short boxY = this.dialogY;
            final int boxBottom = boxY + this.dialogHeight;
            // The full-screen style fills black and shows two thirds of the screen height in rows.
            // Text starts at an eighth of the width and a sixth of the height, beginning at line
            // selectedIndex.
            if (this.dialogStyle == 2) {
                graphics.setColor(0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int visibleLines = (GameCanvas.screenHeight - GameCanvas.screenHeight / 3) / this.lineHeight;
                final int textX = GameCanvas.screenWidth / 8;
                int lineY = GameCanvas.screenHeight / 6;
                if (this.dialogLines != null && (this.dialogFlags & 0x7) != 0x0) {
                    --visibleLines;
                }
                if (this.dialogLines.length < visibleLines) {
                    lineY += (visibleLines - this.dialogLines.length) * this.lineHeight / 2;
                }
                for (int j = 0; j < visibleLines; ++j) {
                    final int lineIndex = j + this.selectedIndex;
                    if (lineIndex >= this.dialogLines.length) {
                        break;
                    }
                    this.drawColorText(graphics, this.dialogLines[lineIndex], textX + 1, lineY + 3, 0, -1, 0, 0);
                    lineY += this.lineHeight;
                }
            } else if (this.dialogStyle == 4) {
                final int visibleWidth = this.dialogWidth - 10;
                final int lineWidth = graphics.getFont().stringWidth(this.dialogLines[0]);
                if (lineWidth > visibleWidth) {
                    // Scroll a single line that is too wide back and forth
                    final int overflow = lineWidth - visibleWidth;
                    // The offset runs up to the overflow and back, advancing every 3 frames. With
                    // an overflow of 20 the cycle is 40, and 25 reflects to 15.
                    int scrollOffset = this.frameCounter / 3 % (overflow * 2);
                    if (scrollOffset > overflow) {
                        scrollOffset -= (scrollOffset - overflow) * 2;
                    }
                    // dialogVisible is cleared so drawPanel draws only the frame. The line is then
                    // drawn shifted inside a clip 2 pixels narrower on each side.
                    this.dialogVisible = false;
                    this.drawPanel(graphics, boxX, boxY, this.dialogWidth, this.dialogHeight, this.dialogLines, this.selectedIndex, this.dialogPortrait, this.dialogStyle == 4, this.dialogStyle);
                    this.dialogVisible = true;
                    graphics.setClip(boxX + 2, boxY, this.dialogWidth - 4, this.dialogHeight);
                    this.drawColorText(graphics, this.dialogLines[0], boxX - scrollOffset + 4, boxY + 2, 0, 0, 0, 0);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else {
                    this.drawPanel(graphics, boxX, boxY, this.dialogWidth, this.dialogHeight, this.dialogLines, this.selectedIndex, this.dialogPortrait, this.dialogStyle == 4, this.dialogStyle);
                }
            } else {
                this.drawPanel(graphics, boxX, boxY, this.dialogWidth, this.dialogHeight, this.dialogLines, this.selectedIndex, this.dialogPortrait, this.dialogStyle == 1, this.dialogStyle);
            }
            // After a new game has started, the ticker also blanks a strip one row high, 25 pixels
            // above the bottom.
            if (this.dialogStyle == 4 && this.stage != null && this.stage.newGameStarted) {
                graphics.setColor(0);
                graphics.fillRect(0, GameCanvas.screenHeight - 25, GameCanvas.screenWidth, this.lineHeight);
            }
            if (this.dialogVisible) {
                graphics.setClip(boxX, boxY, this.dialogWidth, this.dialogHeight);
                final int labelY = boxBottom - 2;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                final String[] labels = this.splitLines(GameCanvas.strings[5]);
                // A plain dialog shows a blinking continue mark, visible two steps out of three
                // with 3 frames per step.
                if ((this.dialogFlags & 0x7) == 0x0 && this.frameCounter / 3 % 3 != 0) {
                    this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth - 1, boxBottom + 2, 1, 3);
                }
                if ((this.dialogFlags & 0x4) == 0x4) {
                    this.drawLabel(GameCanvas.screenWidth - 8, labelY, graphics, labels[3], true, 14546333);
                }
                if ((this.dialogFlags & 0x2) == 0x2) {
                    this.drawLabel(GameCanvas.screenWidth - 8, labelY, graphics, labels[1], true, 14546333);
                }
                if ((this.dialogFlags & 0x1) == 0x1) {
                    this.drawLabel(8, labelY, graphics, labels[0], false, 14546333);
                }
                this.leftHud = -1;
                this.rightHud = -1;
            }
        }
        // The HUD is drawn after every layer, and the stage flash after the HUD.
        this.drawHud(graphics);
        if (this.stage != null && this.stage.active) {
            this.stage.paintFlash(graphics);
        }
    }

    /**
     * Lists as many rows as fit in the height after 32 pixels of margin. When the list is longer,
     * the cursor in cursor[0] is clamped and also serves as the first visible row. Up and down
     * arrows blink while more rows lie in that direction. The colour of the rows comes from field
     * 0 of record 0 in settingsTable.
     */
    void drawMenu(final Graphics graphics, final int x, final int y, final int width, final int height, final String[] items, final int[] cursor, final boolean highlight, final int anchor) {
        final int visibleRows = (height - 32) / this.lineHeight;
        this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 10, -1);
        final int textColor = this.fieldAccess(this.settingsTable, 0, 0, 0, null, false);
        // A short list is centred in the height less 20. For example, 3 rows of 14 in a height of
        // 160 start 49 pixels down.
        int rowY = y + (height - 20 - items.length * this.lineHeight) / 2;
        int firstRow = 0;
        int rowX;
        // The low nibble of anchor sets the row x: 1 the centre, 2 the right edge less 2, anything
        // else the left edge plus 2.
        switch (anchor & 0xF) {
            case 1: {
                rowX = width / 2 + x;
                break;
            }
            case 2: {
                rowX = x + width - 2;
                break;
            }
            default: {
                rowX = x + 2;
                break;
            }
        }
        if (items.length > visibleRows) {
            // The cursor is clamped so the window never runs past the end. With 10 items and 4
            // visible rows, a cursor of 8 becomes 6 and rows 6 to 9 show.
            if (cursor[0] >= items.length - visibleRows) {
                firstRow = items.length - visibleRows;
                cursor[0] = firstRow;
            } else if (cursor[0] <= 0) {
                cursor[0] = 0;
                firstRow = 0;
            } else {
                firstRow = cursor[0];
            }
            if (firstRow < items.length - visibleRows) {
                // The down arrow (cell 3) and up arrow (cell 2) show only when rows remain in that
                // direction. Both bob by 1 pixel every 4 counts of counters[3].
                this.drawVectorSet(graphics, this.uiSprites, (width - this.frameWidth(this.uiSprites, 0, 3) >> 1) + x + 4, height + y - 5 - this.frameHeight(this.uiSprites, 0, 3) - ((GameBoard.counters[3] % 8 / 4 == 0) ? 0 : 1), 0, 3);
            }
            if (firstRow > 0) {
                this.drawVectorSet(graphics, this.uiSprites, (width + this.frameWidth(this.uiSprites, 0, 3) >> 1) + x - 4, height + y - 5 - this.frameHeight(this.uiSprites, 0, 3) - ((GameBoard.counters[3] % 8 / 4 == 0) ? 0 : 1), 0, 2);
            }
            rowY = y + 5;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = firstRow; i < visibleRows + firstRow && i < items.length; ++i) {
            // With highlight set, the cursor row is drawn in pure red. The other rows use the
            // settings colour.
            if (i == cursor[0] && highlight) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(textColor);
            }
            final int color = graphics.getColor();
            this.drawStyledText(graphics, rowX + 2, rowY + (i - firstRow) * this.lineHeight, items[i], 2, anchor, 0, color, color);
        }
    }

    /**
     * The label is drawn with a shadow inside a box of text width plus 8 and row height plus 4. A
     * right-aligned 30-pixel label at x 232 starts at 198, so it ends 4 pixels before x.
     */
    void drawLabel(final int x, final int y, final Graphics graphics, final String text, final boolean rightAligned, final int color) {
        final int boxWidth = this.font.stringWidth(text) + 8;
        final int boxHeight = this.lineHeight + 4;
        int left;
        if (rightAligned) {
            left = x - boxWidth;
        } else {
            left = x;
        }
        drawShadowText(text, left + 4, y - boxHeight + 3, graphics, 4144959, 16777215);
    }

    /**
     * Sets one column in every row of the grid. Each row must be long enough for that column.
     */
    void fillColumn(final int[][] grid, final int column, final int value) {
        for (int i = 0; i < grid.length; ++i) {
            grid[i][column] = value;
        }
    }

    /**
     * Left codes 5, 9 and 11 draw uiSprites elements 11, 12 and 15 at the bottom-left, and right
     * codes 6, 10 and 4 draw elements 14, 13 and 16 at the bottom-right. Any other code except -1
     * draws that cell of element 0 against the corner.
     */
    void drawHud(final Graphics graphics) {
        if (this.leftHud == 5) {
            this.drawVectorSet(graphics, this.uiSprites, 0, GameCanvas.screenHeight, 11, -1);
        } else if (this.leftHud == 9) {
            this.drawVectorSet(graphics, this.uiSprites, 0, GameCanvas.screenHeight, 12, -1);
        } else if (this.leftHud == 11) {
            this.drawVectorSet(graphics, this.uiSprites, 0, GameCanvas.screenHeight, 15, -1);
        } else if (this.leftHud != -1) {
            this.drawVectorSet(graphics, this.uiSprites, 0, GameCanvas.screenHeight - this.frameHeight(this.uiSprites, 0, this.leftHud), 0, this.leftHud);
        }
        if (this.rightHud == 6) {
            this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth, GameCanvas.screenHeight, 14, -1);
        } else if (this.rightHud == 10) {
            this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth, GameCanvas.screenHeight, 13, -1);
        } else if (this.rightHud == 4) {
            this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth, GameCanvas.screenHeight, 16, -1);
        } else if (this.rightHud != -1) {
            this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth - this.frameWidth(this.uiSprites, 0, this.rightHud), GameCanvas.screenHeight - this.frameHeight(this.uiSprites, 0, this.rightHud), 0, this.rightHud);
        }
    }

    /**
     * Forgets the held key and its repeat and release state, so readKeyInput returns 0 until the
     * next press.
     */
    protected void resetInput() {
        this.releaseState = 0;
        this.keyCode = 0;
        this.repeatDelay = 0;
        this.releaseTimer = 0;
    }

    /**
     * A fresh press, with repeatDelay -1, is returned once. The next four reads then return -1000,
     * a value no key case matches, and after that the held key is returned on every read. A press
     * made during the release window starts with repeatDelay 0 and repeats at once.
     */
    protected int readKeyInput() {
        int key = 0;
        if (this.releaseTimer > 0) {
            --this.releaseTimer;
        }
        if (this.repeatDelay > 0) {
            --this.repeatDelay;
            key = -1000;
        } else if (this.keyCode != 0) {
            key = this.keyCode;
            if (this.repeatDelay < 0) {
                this.repeatDelay = 4;
            }
        }
        // A release is applied only after this read has returned the key, so a tap shorter than
        // one frame is still seen once. A release window of 16 reads follows.
        if (this.releaseState != 0) {
            this.releaseState = 0;
            this.keyCode = 0;
            this.repeatDelay = 0;
            this.releaseTimer = 16;
        }
        return key;
    }

    /**
     * Any release ends the held key, whichever key was released. The release window is set only if
     * none is running.
     */
    protected void keyReleased(final int key) {
        if (this.keyCode != 0) {
            this.releaseState = -1;
            if (this.releaseTimer <= 0) {
                this.releaseTimer = 8;
            }
        }
    }

    protected void keyPressed(int key) {
        // keyMap is scanned as (device code, game code) pairs, and the first matching device code
        // is replaced.
        if (this.keyMap != null) {
            int pairIndex = 0;
            while (pairIndex < this.keyMap.length) {
                if (key == this.keyMap[pairIndex]) {
                    key = this.keyMap[pairIndex + 1];
                    break;
                }
                pairIndex += 2;
            }
        }
        // Key 35 while paused resumes the game, forces a full stage redraw and restarts the title
        // music. Key 35 while not paused is an ordinary key.
        if (key == 35 && this.paused) {
            this.paused = !this.paused;
            if (this.stage != null) {
                this.stage.dirtyFlags = 63;
            }
            if (this.paused) {
                this.stopMusic();
            } else {
                this.playTitleMusic();
            }
            return;
        }
        // Repeated press events for the key already held are ignored, and repeating comes only
        // from readKeyInput.
        if (this.keyCode == key) {
            return;
        }
        // Only a press with no key held and no release window running gets the initial repeat
        // delay.
        if (this.keyCode == 0 && this.releaseTimer <= 0) {
            this.repeatDelay = -1;
        } else {
            this.repeatDelay = 0;
        }
        this.keyCode = key;
        this.releaseState = 0;
        // Detect a quick second press of the same direction key
        if (key == -1 || key == -2 || key == -3 || key == -4 || key == 50 || key == 52 || key == 54 || key == 56) {
            // The first press of a direction key only records it. A second press starts the timer,
            // and a third press within 1000 ms of the second sets doubleTapped. Once set, the flag
            // is never cleared here.
            if (this.lastKey == key) {
                if (!this.doubleTapped) {
                    if (this.keyRepeatCount == 0) {
                        this.lastKeyTime = System.currentTimeMillis();
                        ++this.keyRepeatCount;
                    } else if (System.currentTimeMillis() - this.lastKeyTime <= 1000L && this.keyRepeatCount == 1) {
                        this.keyRepeatCount = 0;
                        this.doubleTapped = true;
                    }
                }
            } else {
                this.lastKeyTime = System.currentTimeMillis();
                this.keyRepeatCount = 0;
            }
        }
        this.lastKey = key;
    }

    /**
     * States 0 and 3 ignore hiding. Otherwise the loop is made to sleep, the music stops and the
     * stage is suspended, and outside state 66 the game pauses until key 35 is pressed.
     */
    protected void hideNotify() {
        if (this.gameState == 3 || this.gameState == 0) {
            return;
        }
        this.hidden = true;
        this.stopMusic();
        if (this.stage != null) {
            this.stage.suspend();
            this.stage.pauseTimers();
        }
        if (this.gameState != 66) {
            this.paused = true;
        }
    }

    /**
     * Unhides and resumes the stage with a full redraw. The game stays paused, and the music
     * silent, until keyPressed sees key 35.
     */
    protected void showNotify() {
        if (this.gameState == 3 || this.gameState == 0) {
            return;
        }
        this.hidden = false;
        if (this.stage != null) {
            this.stage.dirtyFlags = 127;
            this.stage.resume();
            this.stage.resumeTimers();
        }
    }

    /**
     * Returns the table's last word when it is a flag word, whose top two bits are 10, otherwise
     * -1.
     */
    public int getCellFlag(final int tableId) {
        final int lastCell = GameCanvas.cellTables[tableId][GameCanvas.cellTables[tableId].length - 1];
        if (lastCell >> 30 == -2) {
            return lastCell;
        }
        return -1;
    }

    /**
     * A negative index gives 0 instead of reading boxAnchors.
     */
    public int getBoxAnchor(final int index) {
        if (index < 0) {
            return 0;
        }
        return GameCanvas.boxAnchors[index];
    }

    /**
     * The previous state is kept in prevState. Entering state 100 resets the menu row and restarts
     * the title music.
     */
    void setState(final byte newState) {
        this.prevState = this.gameState;
        this.gameState = newState;
        if (newState == 100) {
            this.selectedIndex = 0;
            this.playTitleMusic();
        }
        switch (newState) {
            default: {
                return;
            }
        }
    }

    /**
     * Sets the bar percent and repaints at once. -1 also clears lastText, and paint shows the bar
     * only for values above 0.
     */
    void setLoadProgress(final int progress) {
        this.loadProgress = (byte) progress;
        if (progress == -1) {
            this.lastText = null;
        }
        this.flush();
    }

    /**
     * Clamps the volume to 0 to 5. Level 0 turns sound off and stops the music. Otherwise sound is
     * turned on, music is started if no player exists, and the volume is applied.
     */
    public void updateMusic() {
        if (GameCanvas.volumeLevel <= 0) {
            GameCanvas.volumeLevel = 0;
            GameCanvas.soundOn = false;
            this.stopMusic();
            return;
        }
        GameCanvas.soundOn = true;
        if (GameCanvas.volumeLevel >= 5) {
            GameCanvas.volumeLevel = 5;
        }
        if (GameCanvas.player == null) {
            this.playTitleMusic();
        }
        if (GameCanvas.player == null) {
            return;
        }
        this.applyVolume();
    }

    /**
     * Levels 1 to 5 set 20 to 100 percent. Level 0 stops the music, and a player without a volume
     * control is left as it is.
     */
    private void applyVolume() {
        final VolumeControl volumeControl = (VolumeControl) GameCanvas.player.getControl("VolumeControl");
        if (volumeControl != null) {
            switch (GameCanvas.volumeLevel) {
                case 0: {
                    this.stopMusic();
                    break;
                }
                case 1: {
                    volumeControl.setLevel(20);
                    break;
                }
                case 2: {
                    volumeControl.setLevel(40);
                    break;
                }
                case 3: {
                    volumeControl.setLevel(60);
                    break;
                }
                case 4: {
                    volumeControl.setLevel(80);
                    break;
                }
                case 5: {
                    volumeControl.setLevel(100);
                    break;
                }
            }
        }
    }

    /**
     * Always closes the current player first, then, when sound is on, builds a fresh looping
     * player for /0.mid and applies the volume.
     */
    public void playTitleMusic() {
        this.stopMusic();

        if (GameCanvas.soundOn) {

            this.loadMusic("/0.mid");
            this.playMusic("/0.mid");
            if (GameCanvas.player != null) {
                this.applyVolume();
            }
        }
    }

	/**
	 * Builds the jingle player from /logo/sound1.mid at level 60. Failures only print to the
	 * console. updateState closes this player when the engine's sequence ends.
	 */
	public void loadJingle() {
		try {
			jinglePlayer = Manager.createPlayer(Main.instance.getClass()
					.getResourceAsStream("/logo/sound1.mid"),
					"audio/midi");

			jinglePlayer.realize();

			VolumeControl vCtrl = (VolumeControl) jinglePlayer
					.getControl("VolumeControl");

			System.out.println("初始化音乐");
			if (vCtrl != null) {
				vCtrl.setLevel(60);
			}

		} catch (Exception e) {
			System.out.println("初始化音乐失败");
		}

	}

	/**
	 * Starts the jingle if it was built. Any start failure is ignored.
	 */
	public void startJingle() {

		try {
			System.out.println("有1");
			if(jinglePlayer !=null) {
			jinglePlayer.start();
			}

		} catch (Exception e) {

		}
	}

    /**
     * Because stopMusic clears the shared player, a new one is always created, prefetched and set
     * to loop forever with a loop count of -1.
     */
    public void loadMusic(final String path) {
        this.stopMusic();
        try {
            if (GameCanvas.player == null) {
                GameCanvas.player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
                GameCanvas.player.prefetch();
                GameCanvas.player.setLoopCount(-1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the shared player and marks musicState 1. soundOn is set even if the start fails.
     */
    public void playMusic(final String path) {
        if (GameCanvas.player != null) {
            try {
                GameCanvas.player.start();
                GameCanvas.musicState = 1;
            } catch (Exception ex) {
            }
            GameCanvas.soundOn = true;
        }
    }

    /**
     * Closing releases the player, so every later start must build a new one through loadMusic.
     */
    public void stopMusic() {
        if (GameCanvas.player != null) {
            GameCanvas.player.close();
            GameCanvas.player = null;
            GameCanvas.musicState = 0;
        }
    }

    /**
     * Actions 0 to 9 match key codes 48 to 57, 10 matches 42, 11 matches 35, 12 matches -5, 13 to
     * 16 match -1 to -4, 19 matches -6 and 20 matches -7. Actions 21 to 25 accept either a
     * negative code or its digit partner, such as -1 or 50 for 22. Any other action matches
     * nothing.
     */
    public boolean isKeyForAction(final int action, final int key) {
        boolean matches = false;
        switch (action) {
            case 0: {
                if (key == 48) {
                    matches = true;
                    break;
                }
                break;
            }
            case 1: {
                if (key == 49) {
                    matches = true;
                    break;
                }
                break;
            }
            case 2: {
                if (key == 50) {
                    matches = true;
                    break;
                }
                break;
            }
            case 3: {
                if (key == 51) {
                    matches = true;
                    break;
                }
                break;
            }
            case 4: {
                if (key == 52) {
                    matches = true;
                    break;
                }
                break;
            }
            case 5: {
                if (key == 53) {
                    matches = true;
                    break;
                }
                break;
            }
            case 6: {
                if (key == 54) {
                    matches = true;
                    break;
                }
                break;
            }
            case 7: {
                if (key == 55) {
                    matches = true;
                    break;
                }
                break;
            }
            case 8: {
                if (key == 56) {
                    matches = true;
                    break;
                }
                break;
            }
            case 9: {
                if (key == 57) {
                    matches = true;
                    break;
                }
                break;
            }
            case 10: {
                if (key == 42) {
                    matches = true;
                    break;
                }
                break;
            }
            case 11: {
                if (key == 35) {
                    matches = true;
                    break;
                }
                break;
            }
            case 12: {
                if (key == -5) {
                    matches = true;
                    break;
                }
                break;
            }
            case 13: {
                if (key == -1) {
                    matches = true;
                    break;
                }
                break;
            }
            case 14: {
                if (key == -2) {
                    matches = true;
                    break;
                }
                break;
            }
            case 15: {
                if (key == -3) {
                    matches = true;
                    break;
                }
                break;
            }
            case 16: {
                if (key == -4) {
                    matches = true;
                    break;
                }
                break;
            }
            case 19: {
                if (key == -6) {
                    matches = true;
                    break;
                }
                break;
            }
            case 20: {
                if (key == -7) {
                    matches = true;
                    break;
                }
                break;
            }
            case 21: {
                return key == -5 || key == 53;
            }
            case 22: {
                return key == -1 || key == 50;
            }
            case 23: {
                return key == -2 || key == 56;
            }
            case 24: {
                return key == -3 || key == 52;
            }
            case 25: {
                return key == -4 || key == 54;
            }
        }
        return matches;
    }

    /**
     * The inverse of isKeyForAction. Actions 21 to 25 return the digit key of each pair, and an
     * unknown action returns 0.
     */
    public int keyForAction(final int action) {
        int key = 0;
        switch (action) {
            case 0: {
                key = 48;
                break;
            }
            case 1: {
                key = 49;
                break;
            }
            case 2: {
                key = 50;
                break;
            }
            case 3: {
                key = 51;
                break;
            }
            case 4: {
                key = 52;
                break;
            }
            case 5: {
                key = 53;
                break;
            }
            case 6: {
                key = 54;
                break;
            }
            case 7: {
                key = 55;
                break;
            }
            case 8: {
                key = 56;
                break;
            }
            case 9: {
                key = 57;
                break;
            }
            case 10: {
                key = 42;
                break;
            }
            case 11: {
                key = 35;
                break;
            }
            case 12: {
                key = -5;
                break;
            }
            case 13: {
                key = -1;
                break;
            }
            case 14: {
                key = -2;
                break;
            }
            case 15: {
                key = -3;
                break;
            }
            case 16: {
                key = -4;
                break;
            }
            case 19: {
                key = -6;
                break;
            }
            case 20: {
                key = -7;
                break;
            }
            case 21: {
                return 53;
            }
            case 22: {
                return 50;
            }
            case 23: {
                return 56;
            }
            case 24: {
                return 52;
            }
            case 25: {
                return 54;
            }
        }
        return key;
    }

    public boolean dirty;
    public boolean active;
    public boolean spareFlag;
    private String resPath;
    private String imagePath;
    private String uiDataPath;
    private String dataSetsPath;
    private String filesPath;
    /**
     * Decoded images indexed by image id. A slot is filled by an updateImageRefs pass, or by a
     * pair redirecting another image's data into it, and cleared by a later pass once its count is
     * zero or less.
     */
    protected Image[] images;
    private boolean loadScreenEnabled;
    /**
     * Byte reference counts parallel to images, raised and lowered only through updateImageRefs.
     */
    private static byte[] imageRefCounts;
    /**
     * Offset arrays from the index resource. The constructor reads them, and loadTextSection,
     * loadImageSection, updateImageRefs and the map loaders each use one of them.
     */
    private int[][] sectionOffsets;
    /**
     * Two words per frame: word 2n packs the image index and the biased source x and y, and word
     * 2n+1 the transform, width and height.
     */
    public int[] frameTable;
    protected static int[] boxAnchors;
    /**
     * One vector per UI section, filled on first use by sprite-reference cells.
     */
    private static Vector[] spriteSets;
    /**
     * For each sprite reference, the high byte is a UI section index and the low byte an element
     * in that section.
     */
    protected static short[] spriteInfo;
    /**
     * One array of packed cell words per sprite element, indexed by the values in each set's
     * element list.
     */
    protected static int[][] cellTables;
    protected static short[][][] frameData;
    protected static int[] sectionKeys;
    protected static String[] strings;
    protected static int[] globalScript;
    /**
     * Shared canvas size. run() and every paint refresh it, and 128 is only the value before
     * either has run.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    static byte musicFlag = 0;
    /**
     * Pairs of (device code, game code) used by keyPressed. Null leaves key codes unchanged.
     */
    private byte[] keyMap;
    private Thread thread;
    /**
     * The key currently held as seen by readKeyInput, with 0 for none.
     */
    public int keyCode;
    /**
     * -1 marks a fresh press, a positive value counts the reads that return -1000 before repeating
     * starts, and 0 repeats on every read.
     */
    byte repeatDelay;
    /**
     * Counts down once per readKeyInput. While positive, a new press repeats without the initial
     * delay.
     */
    private byte releaseTimer;
    /**
     * Set to -1 by keyReleased. The next readKeyInput clears the held key.
     */
    int releaseState;
    /**
     * Frame count used for animation phases. Loading passes and a new game reset it.
     */
    int frameCounter;
    /**
     * The selected main-menu row, or, inside a dialog, the first visible line.
     */
    int selectedIndex;
    /**
     * The number of scroll positions of an overflowing dialog, or 0 when it fits.
     */
    private int pageCount;
    private int lastLine;
    private int menuBottom;
    /**
     * The loading bar percent. paint shows the bar only above 0, and -1 hides it.
     */
    public byte loadProgress;
    private byte fadeStep;
    private byte stateCount;
    protected Font font;
    protected byte lineHeight;
    /**
     * updateState and paint handle the values 0, 1, 2, 3, 66, 100 and 101.
     */
    byte gameState;
    private byte prevState;
    Vector titleSprites;
    Vector uiSprites;
    protected Vector assetList;
    /**
     * For each element of section 2, the image id of each of its frames, kept after that section's
     * images were released.
     */
    static int[][] assetImageIds;
    protected Vector loadingBar;
    protected Vector itemPageOpenAnim;
    protected Vector cardPageOpenAnim;
    protected Vector cardPageCloseAnim;
    protected Vector itemPageCloseAnim;
    protected Vector menuAnimSprites;
    protected Vector choiceSprites;
    protected Vector digitSprites;
    protected Vector defeatIntroAnim;
    protected Vector coinRewardAnim;
    protected Vector placedMarkerSprites;
    protected Vector[] extraLists;
    protected Vector risingCoinAnim;
    protected Vector hitSparkAnim;
    protected Vector altHitSparkAnim;
    protected Vector freezeAnim;
    protected Vector bubbleAnim;
    protected Vector keyHintIcons;
    protected Vector turretBuffAnim;
    protected Vector producerBuffAnim;
    protected Vector extraListP;
    protected Vector[] pictureSets;
    public int spareH;
    public int spareI;
    public int spareJ;
    public int spareK;
    protected Vector extraListQ;
    protected Vector extraListR;
    public GameBoard stage;
    private boolean exitRequested;
    private boolean hidden;
    private final byte keyLeftCode;
    private final byte keyUpCode;
    private final byte keyDownCode;
    private final byte keyRightCode;
    final byte keyOkCode;
    final byte keyCancelCode;
    final byte keyMenuCode;
    private final byte keyNoneCode;
    private final byte keyNumCode;
    private final byte keyStarCode;
    private final byte keyHashCode;
    private final byte keyIdBack;
    private final byte keyAltCode;
    private final byte keyPlusCode;
    private final byte keyMinusCode;
    private final byte keyLastCode;
    /**
     * -1 while idle on the main menu, otherwise the action being run.
     */
    private int pendingAction;
    private boolean loading;
    String[] choiceTexts;
    String[] extraTexts;
    /**
     * Maps main-menu rows to actions, built by formatNames.
     */
    int[] choiceActions;
    /**
     * Numbers parsed from the second CH.txt line by formatLines.
     */
    int[] choiceOrder;
    /**
     * Set by hideNotify outside state 66 and cleared only by key 35 in keyPressed. While it is
     * set, run() skips updateState and paint draws the pause screen.
     */
    public boolean paused;
    public boolean aboutScreenOpen;
    public boolean helpScreenOpen;
    public boolean soundScreenOpen;
    Vector unitTable;
    Vector itemTable;
    Vector shopTable;
    Vector heroLevelTable;
    Vector equipValueTable;
    Vector heroStepTable;
    Vector heroItemTable;
    Vector helpTable;
    Vector settingsTable;
    Vector heroStateTable;
    Vector stageTable;
    Vector waveTable;
    private byte spareByte;
    private String lastText;
    char colorMarker;
    String colorMarkerText;
    /**
     * Scratch list for the colour-aware wrap methods, created on demand and dropped at the end of
     * each call.
     */
    Vector wrapBuffer;
    int[] colorPalette;
    int repeatSpeed;
    /**
     * The open dialog's wrapped text. paint draws a dialog whenever this is non-null and no
     * loading bar is showing.
     */
    private String[] dialogLines;
    private short[] dialogColors;
    private String[] dialogSub;
    private short dialogWidth;
    private short dialogHeight;
    private short dialogY;
    private short dialogX;
    /**
     * Bits 0 to 2 choose the button labels and their results, and the value 8 marks a plain
     * message whose result is discarded.
     */
    private byte dialogFlags;
    /**
     * The chosen option in a dialog with options. It is added to dialogResult above bit 8 when
     * dialogSub is set.
     */
    private byte replyIndex;
    /**
     * The style passed to openDialog, which picks the size, the position and how paint and
     * handleDialogKey treat the dialog.
     */
    private byte dialogStyle;
    boolean dialogVisible;
    public short[] dialogPortrait;
    boolean leftAligned;
    /**
     * 0 while a dialog is undecided. updateState actions 0 and 7 wait on it after showPopup.
     */
    int dialogResult;
    String[] dialogOptions;
    boolean spareFlagA;
    boolean spareFlagB;
    public int spareA2;
    public int spareB;
    /**
     * When false, run() neither repaints nor pads frames to 50 ms.
     */
    public static boolean repaintEnabled = true;
    /**
     * Set around multi-step release sequences, so loading passes neither reset frameCounter nor
     * hide the loading bar.
     */
    boolean busy;
    /**
     * Makes paint skip the main menu while a saved game loads.
     */
    public boolean inTransition;
    public String[] menuItems;
    public int menuWidth;
    int[] menuCursor;
    /**
     * Ranges from 0 to 5. applyVolume sets level times 20 percent, and 0 stops the music.
     */
    public static int volumeLevel = 3;
    public static int spareC = 0;
    /**
     * While non-zero, the sound screen ignores left and right and hides its arrows.
     */
    public static int menuLocked = 0;
    private byte spareD;
    public int spareE;
    int spareF;
    int loadIndex;
    /**
     * HUD code for the bottom-left corner, read by drawHud, with -1 for none.
     */
    int leftHud;
    int rightHud;
    public long lastKeyTime;
    public int lastKey;
    public int keyRepeatCount;
    /**
     * Set by keyPressed after repeated presses of one direction key. Nothing here clears it.
     */
    public boolean doubleTapped;
    /**
     * The shared music player. stopMusic closes and clears it, so each start creates a new one.
     */
    private static Player player;
    public static boolean soundOn = true;
    public static boolean musicRequested = false;
    /**
     * 1 after a successful start, and 0 again after stopMusic.
     */
    private static byte musicState;
    public static byte spareG = 0;
    static byte currentTrack = -1;
    boolean hudVisible = true;
    boolean levelScaling;
    public Player jinglePlayer;
}
