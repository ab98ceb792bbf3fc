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

public class GameCanvas extends Canvas implements Runnable {
    public static Engine engine = null;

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
        this.colorMarker = '$';
        this.colorMarkerText = "$";
        this.wrapBuffer = null;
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
        this.menuCursor = new int[]{-1};
        this.spareD = (byte) -1;
        this.spareE = 0;
        this.spareF = 0;
        this.loadIndex = 0;
        this.leftHud = 5;
        this.rightHud = 6;
        this.lastKeyTime = 0L;
        this.lastKey = 0;
        this.keyRepeatCount = 0;
        this.doubleTapped = false;
        try {
            int readInt;
            boolean b;
            InputStream resourceAsStream = this.getClass().getResourceAsStream(this.resPath);
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            readInt = dataInputStream.readInt();
            // The header int packs a flag in bit 23 for the optional trailing block and the
            // section count in its top byte. For example, 0x0A800000 gives 10 sections with the
            // flag set.
            b = (readInt >> 23 & 0x1) != 0x0;
            this.sectionOffsets = new int[readInt >> 24][];
            for (int i = 0; i < this.sectionOffsets.length; ++i) {
                // Each section is an int array of byte offsets into its resource file. Sections 1,
                // 3, 4 and 5 are indexed below, so the header must declare at least six.
                this.sectionOffsets[i] = (int[]) this.readArray(dataInputStream, 0, 1);
            }
            // There is one image slot per offset in section 3. Slots start null and are filled
            // lazily by updateImageRefs.
            this.images = new Image[this.sectionOffsets[3].length];
            GameCanvas.imageRefCounts = new byte[this.images.length];
            // There is one sprite-set cache per offset in section 4. Each starts empty and is
            // loaded on first draw in drawSpriteSetEx.
            GameCanvas.spriteSets = new Vector[this.sectionOffsets[4].length];
            for (int j = 0; j < GameCanvas.spriteSets.length; ++j) {
                GameCanvas.spriteSets[j] = new Vector();
            }
            for (int k = 0; k < GameCanvas.imageRefCounts.length; ++k) {
                GameCanvas.imageRefCounts[k] = 0;
            }
            // This leading string is read only to advance the stream; its value is discarded.
            dataInputStream.readUTF();
            GameCanvas.strings = (String[]) this.readArray(dataInputStream, 0, 0);
            // This must run after strings is read, because it overwrites entries 0, 1, 3 and 4 of
            // that array.
            this.loadTextResources();
            GameCanvas.globalScript = (int[]) this.readArray(dataInputStream, 0, 1);
            GameCanvas.boxAnchors = (int[]) this.readArray(dataInputStream, 0, 1);
            GameCanvas.spriteInfo = (short[]) this.readArray(dataInputStream, 0, 2);
            // frameTable holds two ints per frame, so the short count is doubled. The array is
            // then replaced by readArray, which uses only its length.
            this.frameTable = new int[dataInputStream.readShort() << 1];
            // The explicit length means this block has no count prefix in the stream.
            this.frameTable = (int[]) this.readArray(dataInputStream, this.frameTable.length, 1);
            final short n = dataInputStream.readShort();
            GameCanvas.cellTables = new int[n][];
            for (int l = 0; l < n; ++l) {
                GameCanvas.cellTables[l] = (int[]) this.readArray(dataInputStream, 0, 1);
            }
            // This count is stored as an unsigned byte, so -1 becomes 255.
            int readByte = dataInputStream.readByte();
            if (readByte < 0) {
                readByte += 256;
            }
            GameCanvas.sectionKeys = new int[readByte];
            GameCanvas.frameData = new short[readByte][][];
            for (int n2 = 0; n2 < readByte; ++n2) {
                GameCanvas.sectionKeys[n2] = dataInputStream.readInt();
                // This is also an unsigned byte count, covering 0..255 frame arrays per section
                // key.
                short n3 = (short) dataInputStream.readByte();
                if (n3 < 0) {
                    n3 += 256;
                }
                GameCanvas.frameData[n2] = new short[n3][];
                for (int n4 = 0; n4 < n3; ++n4) {
                    GameCanvas.frameData[n2][n4] = (short[]) this.readArray(dataInputStream, 0, 2);
                }
            }
            // This block exists only when header bit 23 is set. Otherwise screenWidth,
            // screenHeight and musicFlag keep their defaults.
            if (b) {
                GameCanvas.musicFlag = dataInputStream.readByte();
                GameCanvas.screenWidth = dataInputStream.readShort();
                GameCanvas.screenHeight = dataInputStream.readShort();
                final byte byte1 = dataInputStream.readByte();
                if (byte1 > 0) {
                    // The key map is read as byte1 pairs of (device code, game code), hence byte1
                    // << 1 bytes. A count of 0 leaves keyMap null, and keys then pass through
                    // unchanged.
                    this.keyMap = (byte[]) this.readArray(dataInputStream, byte1 << 1, 3);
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
            // The section index depends on GameBoard.level as it stands when the canvas is built.
            this.loadTextSection(10 + GameBoard.level, this.waveTable);
            this.loadTextSection(9, this.heroStateTable);
            this.loadImageSection(2, this.assetList, false);
            final int elementCount = this.elementCount(this.assetList);
            // assetImageIds caches the image id of every frame in every element of section 2. This lets
            // the image references be released straight after.
            GameCanvas.assetImageIds = new int[elementCount][];
            for (int n5 = 0; n5 < elementCount; ++n5) {
                GameCanvas.assetImageIds[n5] = new int[this.frameCount(this.assetList, n5)];
                for (int n6 = 0; n6 < GameCanvas.assetImageIds[n5].length; ++n6) {
                    GameCanvas.assetImageIds[n5][n6] = this.frameImageId(this.assetList, n5, n6);
                }
            }
            // This drops the references added by loadImageSection so the section's images can be
            // freed. Only the ids cached in assetImageIds remain.
            this.releaseSection(this.assetList);
            (this.thread = new Thread(this)).start();
        } catch (Exception ex) {
        }
        // Full-screen mode is requested even when resource loading threw, since the catch swallows
        // every failure.
        this.setFullScreenMode(true);
    }

    /**
     * Reads four lines from the UTF-8 text file into strings[0], [1], [4] and [3], in that order.
     * A '|' in a line becomes a line break. Reading stops at '\n' or end of file, and '\r' is
     * dropped. The fourth line is appended to the existing strings[3] rather than replacing it.
     */
    public void loadTextResources() {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/CH.txt");
            final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, "UTF-8");
            final int[] array = {0, 1, 4, 3};
            for (int i = 0; i < array.length; ++i) {
                String s = "";
                char c = ' ';
                // Once end of file is reached, each remaining pass yields an empty string. For the
                // fourth line this appends nothing.
                while (c != '\n') {
                    final int read = inputStreamReader.read();
                    if (read < 0) {
                        break;
                    }
                    c = (char) read;
                    if (c != '\r' && c != '\n') {
                        if (c == '|') {
                            s = new StringBuffer().append(s).append('\n').toString();
                            c = '|';
                            continue;
                        }
                        s = new StringBuffer().append(s).append(c).toString();
                    }
                }
                if (i == 0) {
                    GameCanvas.strings[array[i]] = this.formatNames(s);
                } else if (i == 2) {
                    GameCanvas.strings[array[i]] = s;
                } else if (i == 1) {
                    GameCanvas.strings[array[i]] = this.formatLines(s);
                } else if (i == 3) {
                    GameCanvas.strings[array[i]] = new StringBuffer().append(GameCanvas.strings[array[i]]).append(s).toString();
                }
            }
            resourceAsStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each line may start with "number:". The number goes into choiceOrder at that line's position
     * and the prefix is removed. A line without one gets its own index. A colon at position 0 is
     * not taken as a prefix.
     */
    public String formatLines(String s) {
        this.extraTexts = this.splitLines(s);
        this.choiceOrder = new int[this.extraTexts.length];
        for (int i = 0; i < this.extraTexts.length; ++i) {
            final int index = this.extraTexts[i].indexOf(":");
            // The check is index > 0, not >= 0, so ":text" keeps its colon and is numbered by
            // position.
            if (index > 0) {
                this.choiceOrder[i] = Integer.parseInt(this.extraTexts[i].substring(0, index));
                this.extraTexts[i] = this.extraTexts[i].substring(index + 1);
            } else {
                this.choiceOrder[i] = i;
            }
        }
        String s2 = "";
        for (int j = 0; j < this.extraTexts.length; ++j) {
            s2 = new StringBuffer().append(s2).append(this.extraTexts[j]).toString();
            s2 = new StringBuffer().append(s2).append('\n').toString();
        }
        return s2.trim();
    }

    /**
     * Same "number:text" rule as formatLines, but the numbers fill choiceActions. updateState uses
     * them to map a menu row to the action it starts.
     */
    public String formatNames(String s) {
        final String[] splitLines = this.splitLines(s);
        this.choiceActions = new int[splitLines.length];
        for (int i = 0; i < splitLines.length; ++i) {
            final int index = splitLines[i].indexOf(":");
            if (index > 0) {
                this.choiceActions[i] = Integer.parseInt(splitLines[i].substring(0, index));
                splitLines[i] = splitLines[i].substring(index + 1);
            } else {
                this.choiceActions[i] = i;
            }
        }
        String s2 = "";
        for (int j = 0; j < splitLines.length; ++j) {
            s2 = new StringBuffer().append(s2).append(splitLines[j]).toString();
            s2 = new StringBuffer().append(s2).append('\n').toString();
        }
        return s2.trim();
    }

    /**
     * Empties every per-map list and drops the map's image references before the map data itself.
     * New image loads then see these counts already released.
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
        // Mode 0 decrements without the reload pass, so images reaching zero are only freed on the
        // next call that carries bit 1.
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
     * Reads a map file only far enough to return its event-table count plus one. It returns -1 for
     * an index outside section 5, and 0 when the read fails. gameBoard.data is overwritten as a
     * side effect.
     */
    int readMapRowCount(final int n, final GameBoard gameBoard) {
        if (this.sectionOffsets[5] == null || n < 0 || n >= this.sectionOffsets[5].length) {
            return -1;
        }
        int n2 = 0;
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/resmap").append(n).append(".bin").toString()));
        try {
            // The skipped fields must stay in the same order and types as in loadMapData, or the
            // count is read from the wrong offset.
            dataInputStream.readUTF();
            this.readArray(dataInputStream, 0, 2);
            this.readArray(dataInputStream, 0, 0);
            this.readArray(dataInputStream, 0, 1);
            gameBoard.data = new byte[12];
            dataInputStream.readFully(gameBoard.data);
            this.readArray(dataInputStream, 5, 1);
            final short short1 = dataInputStream.readShort();
            if (short1 > 0) {
                this.readArray(dataInputStream, short1 * 2, 2);
            }
            for (int i = 0; i < 2; ++i) {
                dataInputStream.readFully(new byte[dataInputStream.readShort()]);
            }
            n2 = dataInputStream.readShort() + 1;
            dataInputStream.close();
        } catch (Exception ex) {
        }
        return n2;
    }

    /**
     * clearBoard runs even when the index is rejected, so a bad index still leaves the board
     * empty. The method returns true whenever the index is in range, even if reading failed
     * partway.
     */
    boolean loadMapData(final int n, final GameBoard gameBoard, final boolean b) {
        this.clearBoard(gameBoard);
        if (this.sectionOffsets[5] == null || n < 0 || n >= this.sectionOffsets[5].length) {
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/resmap").append(n).append(".bin").toString()));
        try {
            try {
                // The file layout is: label, image ids, the first dialog strings and events, 12
                // data bytes, 5 field masks, optional edge flags (count * 2 shorts), two unsigned
                // byte tables, the remaining dialog/event pairs, then the cell grid.
                gameBoard.label = dataInputStream.readUTF();
                gameBoard.imageIds = (short[]) this.readArray(dataInputStream, 0, 2);
                final String[] array = (String[]) this.readArray(dataInputStream, 0, 0);
                final int[] array2 = (int[]) this.readArray(dataInputStream, 0, 1);
                gameBoard.data = new byte[12];
                dataInputStream.readFully(gameBoard.data);
                // The length is fixed at 5, so this block has no count prefix in the file.
                gameBoard.fieldMasks = (int[]) this.readArray(dataInputStream, 5, 1);
                final short short1 = dataInputStream.readShort();
                if (short1 > 0) {
                    gameBoard.edgeFlags = (short[]) this.readArray(dataInputStream, short1 * 2, 2);
                }
                for (int i = 0; i < 2; ++i) {
                    final short short2 = dataInputStream.readShort();
                    GameBoard.dataTable[i] = new short[short2];
                    for (int j = 0; j < short2; ++j) {
                        // Table bytes are unsigned, so each entry lies in 0..255.
                        short byte1 = (short) dataInputStream.readByte();
                        if (byte1 < 0) {
                            byte1 += 256;
                        }
                        GameBoard.dataTable[i][j] = byte1;
                    }
                }
                this.stage.hero.stats[16] = 0;
                final short short3 = dataInputStream.readShort();
                // Slot 0 holds the dialog and event arrays read before the data bytes, so there
                // are short3 + 1 slots in total.
                gameBoard.dialogText = new String[short3 + 1][];
                GameBoard.eventTable = new int[short3 + 1][];
                gameBoard.dialogText[0] = array;
                GameBoard.eventTable[0] = array2;
                for (int k = 0; k < short3; ++k) {
                    gameBoard.dialogText[k + 1] = (String[]) this.readArray(dataInputStream, 0, 0);
                    GameBoard.eventTable[k + 1] = (int[]) this.readArray(dataInputStream, 0, 1);
                }
                final byte byte2 = dataInputStream.readByte();
                final byte byte3 = dataInputStream.readByte();
                // The grid is byte3 rows of byte2 ints each. Both counts are signed bytes, so more
                // than 127 rows or columns reads as negative.
                GameBoard.cellData = new int[byte3][];
                for (int l = 0; l < byte3; ++l) {
                    GameBoard.cellData[l] = (int[]) this.readArray(dataInputStream, byte2, 1);
                }
                // 写入cameraPos块纹理参数
                gameBoard.cameraPos[8] = (short) (byte2 * gameBoard.data[6] + byte3 * gameBoard.data[9]);
                gameBoard.cameraPos[9] = (short) (byte3 * gameBoard.data[8] + byte2 * gameBoard.data[7]);
                gameBoard.cameraPos[10] = (short) byte2;//col
                gameBoard.cameraPos[11] = (short) byte3;//row
                gameBoard.cameraPos[12] = (short) (GameCanvas.screenWidth >> 1);//HalfScreenWidth
                gameBoard.cameraPos[13] = (short) (GameCanvas.screenHeight >> 1);//HalfScreenHeight
            } catch (Exception ex) {
            }
            dataInputStream.close();
            // Bit 1 of the mode triggers the reload pass only when b is set. Otherwise the counts
            // rise and the images load on a later pass.
            this.updateImageRefs(gameBoard.imageIds, (b ? 3 : 1), null, true);
        } catch (Exception ex2) {
        }
        return true;
    }

    /**
     * Reads one array of the given kind: 0 String, 1 int, 2 short, 3 byte, 4 boolean. A length of
     * zero or below means the length is read from a preceding short. A resulting length of zero
     * returns null, not an empty array.
     */
    protected Object readArray(final DataInputStream dataInputStream, int short1, final int n) throws Exception {
        if (short1 <= 0) {
            short1 = dataInputStream.readShort();
        }
        if (short1 <= 0) {
            return null;
        }
        switch (n) {
            case 0: {
                final String[] array = new String[short1];
                for (int i = 0; i < short1; ++i) {
                    array[i] = dataInputStream.readUTF();
                }
                return array;
            }
            case 1: {
                final int[] array2 = new int[short1];
                for (int j = 0; j < short1; ++j) {
                    array2[j] = dataInputStream.readInt();
                }
                return array2;
            }
            case 2: {
                final short[] array3 = new short[short1];
                for (int k = 0; k < short1; ++k) {
                    array3[k] = dataInputStream.readShort();
                }
                return array3;
            }
            case 3: {
                final byte[] array4 = new byte[short1];
                dataInputStream.readFully(array4);
                return array4;
            }
            case 4: {
                final boolean[] array5 = new boolean[short1];
                for (int l = 0; l < short1; ++l) {
                    array5[l] = dataInputStream.readBoolean();
                }
                return array5;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * This is the mirror of readArray, always writing a short length prefix. A null array writes
     * length 0, which readArray turns back into null.
     */
    protected void writeArray(final DataOutputStream dataOutputStream, final Object o, final int n) throws Exception {
        if (o == null) {
            dataOutputStream.writeShort(0);
            return;
        }
        switch (n) {
            case 0: {
                final String[] array = (String[]) o;
                dataOutputStream.writeShort(array.length);
                for (int i = 0; i < array.length; ++i) {
                    dataOutputStream.writeUTF(array[i]);
                }
                break;
            }
            case 1: {
                final int[] array2 = (int[]) o;
                dataOutputStream.writeShort(array2.length);
                for (int j = 0; j < array2.length; ++j) {
                    dataOutputStream.writeInt(array2[j]);
                }
                break;
            }
            case 2: {
                final short[] array3 = (short[]) o;
                dataOutputStream.writeShort(array3.length);
                for (int k = 0; k < array3.length; ++k) {
                    dataOutputStream.writeShort(array3[k]);
                }
                break;
            }
            case 3: {
                final byte[] array4 = (byte[]) o;
                dataOutputStream.writeShort(array4.length);
                dataOutputStream.write(array4);
                break;
            }
            case 4: {
                final boolean[] array5 = (boolean[]) o;
                dataOutputStream.writeShort(array5.length);
                for (int l = 0; l < array5.length; ++l) {
                    dataOutputStream.writeBoolean(array5[l]);
                }
                break;
            }
        }
    }

    /**
     * Descriptor entry n of a data set is open when its low type byte is 0. An index past the end
     * counts as not open.
     */
    boolean isStringField(final Vector vector, final int n) {
        final int[] array = (int[]) vector.elementAt(1);
        return n < array.length && (array[n] & 0xFF) == 0x0;
    }

    // Reads (b == false) or writes (b == true) a packed field of record n in a data set
    int fieldAccess(final Vector vector, final int n, final int n2, final int n3, final String[] array, final boolean b) {
        // Record n keeps its strings at vector slot 2n + 2 and its ints at 2n + 3, after the names
        // and descriptors in slots 0 and 1. A record or field beyond the set returns 0 and writes
        // nothing.
        final int n4 = n * 2 + 2;
        if (n4 + 1 >= vector.size()) {
            return 0;
        }
        final int[] array2 = (int[]) vector.elementAt(1);
        if (n2 >= array2.length) {
            return 0;
        }
        // Descriptor layout: low byte is the type (0 means a string field), bits 8-15 the slot,
        // 16-23 the bit shift, 24-31 the bit width. For example, 0x08100301 is an int field in
        // slot 3, shift 16, width 8.
        final int n5 = array2[n2];
        final int n6 = n5 >> 8 & 0xFF;
        final int n7 = n5 >> 16 & 0xFF;
        final int n8 = n5 >> 24 & 0xFF;
        // String fields go through array[0] in both directions, and a null array makes them a
        // no-op. They always return 0.
        if ((n5 & 0xFF) == 0x0) {
            if (array != null) {
                if (b) {
                    ((String[]) vector.elementAt(n4))[n6] = array[0];
                } else {
                    array[0] = ((String[]) vector.elementAt(n4))[n6];
                }
            }
        } else {
            final int[] array3 = (int[]) vector.elementAt(n4 + 1);
            if (!b) {
                int n14 = array3[n6] >> n7;
                // For width 8 or 16 the casts sign-extend the low bits, so a stored 0xFF reads
                // back as -1. Other widths return the shifted word unmasked.
                if (n8 == 8) {
                    n14 = (byte) n14 & (byte) ((1 << n8) - 1);
                } else if (n8 == 16) {
                    n14 = (short) n14 & (short) ((1 << n8) - 1);
                }
                return n14;
            }
            // Widths of 32 or more replace the whole word. Narrower writes keep the other bits and
            // truncate the value to the width. For example, width 4 at shift 8 stores 0x1F as 0xF.
            if (n8 >= 32) {
                array3[n6] = n3;
            } else {
                final int n9 = (1 << n8) - 1;
                final int n10 = n3 & n9;
                array3[n6] &= ~(n9 << n7);
                array3[n6] |= n10 << n7;
            }
        }
        return 0;
    }

    /**
     * Bit 0 of n selects increment or decrement for each listed image id. Ids outside the image
     * table are ignored. array2 holds (target, source) pairs, which let one stored image fill
     * another slot. Bit 1 runs a pass that frees every image with a count of zero or less and
     * loads every counted image still missing.
     */
    void updateImageRefs(final short[] array, final int n, final short[] array2, final boolean b) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                final short n2 = array[i];
                if (n2 >= 0 && n2 < this.images.length) {
                    if ((n & 0x1) != 0x0) {
                        ++GameCanvas.imageRefCounts[n2];
                    } else {
                        --GameCanvas.imageRefCounts[n2];
                    }
                }
            }
        }
        if (array2 != null) {
            for (int j = 0; j < array2.length; j += 2) {
                // The pairs are checked before the pass, so a target with no references is dropped
                // even without bit 1.
                if (GameCanvas.imageRefCounts[array2[j]] <= 0) {
                    this.images[array2[j]] = null;
                } else if (this.images[array2[j]] == null) {
                }
            }
        }
        if ((n & 0x2) != 0x0) {
            int n5 = 0;
            for (int k = 0; k < GameCanvas.imageRefCounts.length; ++k) {
                if (GameCanvas.imageRefCounts[k] <= 0) {
                    this.images[k] = null;
                } else if (this.images[k] == null) {
                    ++n5;
                }
            }
            // The image file is read only when at least one counted image is missing. System.gc
            // runs first so freed images can be reclaimed before new ones are allocated.
            if (n5 > 0) {
                System.gc();
                if (this.gameState >= 2 && b && !this.busy) {
                    this.frameCounter = 0;
                }
                int n6 = 0;
                try {
                    final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.imagePath));
                    // The file is walked sequentially. Section 3 offsets locate image l, and
                    // images that are not needed are skipped by the gap to the next offset.
                    dataInputStream.skipBytes(this.sectionOffsets[3][0]);
                    int n8 = 0;
                    for (int l = 0; l < GameCanvas.imageRefCounts.length; ++l) {
                        this.loadIndex = l;
                        ++n8;
                        if (GameCanvas.imageRefCounts[l] > 0 && this.images[l] == null) {
                            // The length prefix is an unsigned short, so an image holds at most
                            // 65535 bytes.
                            int short1 = dataInputStream.readShort();
                            if (short1 < 0) {
                                short1 += 65536;
                            }
                            final byte[] array3 = new byte[short1];
                            dataInputStream.readFully(array3);
                            if (array2 != null) {
                                int n9;
                                for (n9 = 0; n9 < array2.length / 2; ++n9) {
                                    // When a pair names l as its source, the bytes fill the pair's
                                    // target slot instead of slot l.
                                    if (array2[n9 * 2 + 1] == l) {
                                        this.images[array2[n9 * 2]] = Image.createImage(array3, 0, short1);
                                        break;
                                    }
                                }
                                if (n9 == array2.length / 2) {
                                    this.images[l] = Image.createImage(array3, 0, short1);
                                }
                            } else {
                                this.images[l] = Image.createImage(array3, 0, short1);
                            }
                            n8 = 0;
                            ++n6;
                        } else if (l + 1 < GameCanvas.imageRefCounts.length) {
                            dataInputStream.skipBytes(this.sectionOffsets[3][l + 1] - this.sectionOffsets[3][l]);
                        }
                        // The progress bar is redrawn after every 10 images skipped, and after
                        // each image loaded, as a share of the missing count. The first step shows
                        // 10, and the value climbs toward 100.
                        if (this.gameState > 2 && b && n8 % 10 == 0) {
                            this.loadProgress = (byte) (10 + 90 * n6 / n5);
                            this.flush();
                        }
                    }
                    if (this.loadProgress >= 0 && !this.busy) {
                        this.loadProgress = -1;
                        // fadeStep counts 0..10 and wraps back to 0.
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
     * Slot 0 of a loaded set is its image id list. Releasing decrements those counts and empties
     * the vector, but frees no image until a later reload pass.
     */
    void releaseSection(final Vector vector) {
        if (vector.size() > 0) {
            this.updateImageRefs((short[]) vector.elementAt(0), 0, null, false);
        }
        vector.removeAllElements();
    }

    /**
     * The set's vector becomes [image ids, frame list] from section n of the UI file. The reload
     * pass runs only when b is set. The progress bar is shown only in state 3.
     */
    boolean loadImageSection(final int n, final Vector vector, final boolean b) {
        this.releaseSection(vector);
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.uiDataPath));
        short[] array = null;
        try {
            try {
                dataInputStream.skip(this.sectionOffsets[4][n]);
                array = (short[]) this.readArray(dataInputStream, 0, 2);
                final short[] array2 = (short[]) this.readArray(dataInputStream, 0, 2);
                vector.addElement(array);
                vector.addElement(array2);
            } catch (Exception ex) {
            }
            dataInputStream.close();
            if (this.gameState == 3) {
                this.updateImageRefs(array, (b ? 3 : 1), null, true);
            } else {
                this.updateImageRefs(array, (b ? 3 : 1), null, false);
            }
        } catch (Exception ex2) {
        }
        return true;
    }

    /**
     * The vector becomes [field names, field descriptors, then a string array and an int array for
     * each record]. The layout matches fieldAccess: record i is at slots 2i + 2 and 2i + 3.
     */
    boolean loadTextSection(final int n, final Vector vector) {
        vector.removeAllElements();
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(this.dataSetsPath));
        try {
            try {
                dataInputStream.skip(this.sectionOffsets[1][n]);
                final short short1 = dataInputStream.readShort();
                // short1 is the field count and short2 the record count. The next two shorts give
                // the string and int counts shared by every record.
                final short short2 = dataInputStream.readShort();
                final String[] names = (String[]) this.readArray(dataInputStream, short1, 0);
                final int[] types = (int[]) this.readArray(dataInputStream, short1, 1);
                vector.addElement(names);
                vector.addElement(types);
                final short short3 = dataInputStream.readShort();
                final short short4 = dataInputStream.readShort();
                for (int i = 0; i < short2; ++i) {
                    final String[] array = new String[short3];
                    for (int j = 0; j < short3; ++j) {
                        array[j] = dataInputStream.readUTF();
                    }
                    vector.addElement(array);
                    final int[] array2 = new int[short4];
                    for (int k = 0; k < short4; ++k) {
                        array2[k] = dataInputStream.readInt();
                    }
                    vector.addElement(array2);
                }
            } catch (Exception ex) {
            }
            dataInputStream.close();
        } catch (Exception ex2) {
        }
        return true;
    }

    void drawSpriteSet(final Graphics graphics, final short[] array, final int n, final int n2, final int n3, final int n4, final short[] array2) {
        this.drawSpriteSetEx(graphics, array, n, n2, n3, n4, array2, false, false, false);
    }

    /**
     * n3 picks an element modulo the list length, so any non-negative index is valid. n4 >= 0
     * draws only that cell of the element. b2 mirrors the cells' x offsets around the anchor.
     */
    void drawSpriteSetEx(final Graphics graphics, final short[] array, final int n, final int n2, final int n3, final int n4, final short[] array2, final boolean b, final boolean b2, final boolean b3) {
        final int n5 = n3 % array.length;
        final int[] array3 = {array[n5]};
        final int[] array4 = GameCanvas.cellTables[array3[0]];
        for (int i = 0; i < array4.length; ++i) {
            if (n4 < 0 || i == n4) {
                // A cell word with the sign bit set and bit 30 set refers to another sprite set.
                // Its 10-bit index selects a spriteInfo entry that gives the set (high byte) and
                // element (low byte). Words with only the sign bit set are flag words, as read by
                // getCellFlag, and are not drawn.
                if (array4[i] >> 31 != 0x0) {
                    if (array4[i] >> 30 == -1) {
                        final int n6 = array4[i] >> 20 & 0x3FF;
                        // Offsets are stored biased by 512, so the 10 bits cover -512..511.
                        final int n7 = (array4[i] >> 10 & 0x3FF) - 512;
                        final int n8 = (array4[i] & 0x3FF) - 512;
                        final int n9 = GameCanvas.spriteInfo[n6] >> 8 & 0xFF;
                        final int n10 = GameCanvas.spriteInfo[n6] & 0xFF;
                        if (GameCanvas.spriteSets[n9].size() <= 0) {
                            // The referenced set is loaded on first use. b = true makes the image
                            // reload pass run during drawing.
                            this.loadImageSection(n9, GameCanvas.spriteSets[n9], true);
                        }
                        this.drawVectorSet(graphics, GameCanvas.spriteSets[n9], n + n7, n2 + n8, n10, -1);
                    }
                } else {
                    try {
                        // A plain cell has an 11-bit frame id and the same 512-biased offsets.
                        final int n11 = array4[i] >> 20 & 0x7FF;
                        int n12 = (array4[i] >> 10 & 0x3FF) - 512;
                        final int n13 = (array4[i] & 0x3FF) - 512;
                        if (b2) {
                            n12 = -n12;
                        }
                        this.drawFrame(graphics, n11, n + n12, n2 + n13, array2, 0, b2);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    void drawVectorSet(final Graphics graphics, final Vector vector, final int n, final int n2, final int n3, final int n4) {
        this.drawVectorSetClip(graphics, vector, n, n2, n3, n4, null);
    }

    void drawVectorSetClip(final Graphics graphics, final Vector vector, final int n, final int n2, final int n3, final int n4, final short[] array) {
        if (vector.size() < 2) {
            return;
        }
        this.drawSpriteSet(graphics, (short[]) vector.elementAt(1), n, n2, n3, n4, array);
    }

    /**
     * For element n, this collects the anchor of every cell whose image is the one cached at
     * assetImageIds[2][0], as measured from the screen centre. The result array is sized to the match
     * count, two shorts per match.
     */
    public void collectFrameBoxes(final Vector vector, final int n, final short[][] array) {
        final short[] array2 = {0, 0, 0, 0};
        final short[] array3 = (short[]) vector.elementAt(1);
        int n2 = 0;
        // The sign bit is masked off before indexing cellTables.
        final int length2 = GameCanvas.cellTables[array3[n] & Integer.MAX_VALUE].length;
        for (int i = 0; i < length2; ++i) {
            if (this.frameImageId(vector, n, i) == GameCanvas.assetImageIds[2][0]) {
                ++n2;
            }
        }
        array[0] = new short[n2 * 2];
        int length = 0;
        for (int j = 0; j < length2; ++j) {
            if (this.frameImageId(vector, n, j) == GameCanvas.assetImageIds[2][0]) {
                this.unionRectOfSet(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, vector, n, array2, j);
                array[0][length * 2] = array2[0];
                array[0][length * 2 + 1] = array2[1];
                ++length;
            }
        }
    }

    int frameCount(final Vector vector, final int n) {
        if (vector.size() < 2) {
            return -1;
        }
        return this.frameCountOf((short[]) vector.elementAt(1), n);
    }

    /**
     * This returns the number of cells in element n, flag words included.
     */
    int frameCountOf(final short[] array, final int n) {
        final int[] array2 = {array[n]};
        return GameCanvas.cellTables[array2[0]].length;
    }

    int elementCount(final Vector vector) {
        if (vector.size() < 2) {
            return 0;
        }
        return ((short[]) vector.elementAt(1)).length;
    }

    int frameImageId(final Vector vector, final int n, final int n2) {
        if (vector.size() < 2 || n2 == -1) {
            return -1;
        }
        final short[] array = (short[]) vector.elementAt(1);
        final int[] array2 = {array[n]};
        // The frame id sits in bits 20-30 of the cell word. The image index sits in the top byte
        // of that frame's first frameTable word.
        return this.frameTable[(GameCanvas.cellTables[array2[0]][n2] >> 20 & 0x7FF) << 1] >> 24 & 0xFF;
    }

    /**
     * frameTable word 2n packs the image index (top byte) and the source x and y (12 bits each,
     * biased by 2048). Word 2n+1 packs the transform (top byte), width and height. The frame is
     * drawn centred on (n2, n3). When array is given, it is a clip box [left, top, right, bottom].
     */
    void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final short[] array, final int n4, final boolean b) {
        final int n5 = n << 1;
        final int n7 = this.frameTable[n5] >> 24 & 0xFF;
        if (n7 < 0) {
            return;
        }
        final Image image = this.images[n7];
        int n8 = (this.frameTable[n5] >> 12 & 0xFFF) - 2048 + n4;
        int n9 = (this.frameTable[n5] & 0xFFF) - 2048;
        final int n10 = this.frameTable[n5 + 1] >> 24 & 0xFF;
        int n11 = this.frameTable[n5 + 1] >> 12 & 0xFFF;
        int n12 = this.frameTable[n5 + 1] & 0xFFF;
        if (image == null) {
            return;
        }
        int n13 = n2 - (n11 >> 1);
        int n14 = n3 - (n12 >> 1);
        int n15 = n13;
        int n16 = n14;
        int n17 = n11 + n15;
        int n18 = n12 + n16;
        // Transforms 1 and 3 turn the frame a quarter turn, so the box is swapped around its
        // centre. For example, a 20x10 frame becomes 10x20: left and right move in by 5, and top
        // and bottom move out by 5.
        if ((n10 == 3 || n10 == 1) && n11 != n12) {
            n15 += (n11 - n12) / 2;
            n16 -= (n11 - n12) / 2;
            n17 -= (n11 - n12) / 2;
            n18 += (n11 - n12) / 2;
            if (array != null) {
                if (n15 < array[0]) {
                    n15 = array[0];
                }
                if (n16 < array[1]) {
                    n16 = array[1];
                }
                if (n17 > array[2]) {
                    n17 = array[2];
                }
                if (n18 > array[3]) {
                    n18 = array[3];
                }
            }
        } else if (array != null) {
            if (n15 < array[0]) {
                n15 = array[0];
            }
            if (n16 < array[1]) {
                n16 = array[1];
            }
            if (n17 > array[2]) {
                n17 = array[2];
            }
            if (n18 > array[3]) {
                n18 = array[3];
            }
        }
        // The frame is skipped entirely when the box is empty or lies fully above or left of the
        // screen.
        if (n17 <= n15 || n18 <= n16 || n17 <= 0 || n18 <= 0) {
            return;
        }
        // A negative source origin is moved to 0, and the destination shifts by the same amount so
        // the visible pixels stay in place.
        if (n8 < 0) {
            n11 += n8;
            n13 -= n8;
            n8 = 0;
        }
        if (n9 < 0) {
            n12 += n9;
            n14 -= n9;
            n9 = 0;
        }
        // The width and height are trimmed so the source region never runs past the image edge.
        if (n8 + n11 > image.getWidth()) {
            n11 = image.getWidth() - n8;
        }
        if (n9 + n12 > image.getHeight()) {
            n12 = image.getHeight() - n9;
        }
        // The clip is reset to the full screen after drawing, so callers must not rely on a clip
        // set before this call.
        graphics.setClip(n15, n16, n17 - n15, n18 - n16);
        switch (n10) {
            case 0: {
                graphics.drawImage(image, n13 - n8, n14 - n9, 20);
                break;
            }
            case 1: {
                // Transform ids 1..5 are mapped to drawRotatedImage's codes 6, 3, 5, 2 and 1. The
                // two quarter-turn codes move the origin by half the width-height difference.
                this.drawRotatedImage(graphics, image, n8, n9, n11, n12, 6, n13 + (n11 - n12) / 2, n14 + (n12 - n11) / 2, 20);
                break;
            }
            case 2: {
                this.drawRotatedImage(graphics, image, n8, n9, n11, n12, 3, n13, n14, 20);
                break;
            }
            case 3: {
                this.drawRotatedImage(graphics, image, n8, n9, n11, n12, 5, n13 + (n11 - n12) / 2, n14 + (n12 - n11) / 2, 20);
                break;
            }
            case 4: {
                this.drawRotatedImage(graphics, image, n8, n9, n11, n12, 2, n13, n14, 20);
                break;
            }
            case 5: {
                this.drawRotatedImage(graphics, image, n8, n9, n11, n12, 1, n13, n14, 20);
                break;
            }
            default: {
                break;
            }
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draws the source region (n, n2, n3 x n4) of the image with transform n5 (0..7) at (n6, n7),
     * using the Graphics anchor bits in n8. The region must lie inside the image. The caller's
     * clip is restored on return.
     */
    public void drawRotatedImage(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, int n6, int n7, final int n8) {
        if (graphics == null || image == null) {
            throw new NullPointerException();
        }
        if (n5 < 0 || n5 > 7) {
            throw new IllegalArgumentException();
        }
        // A region with negative size, or one running past the image edge, throws rather than
        // being clipped.
        if (n3 < 0 || n4 < 0 || n < 0 || n2 < 0 || n + n3 > image.getWidth() || n2 + n4 > image.getHeight()) {
            throw new IllegalArgumentException();
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Transforms with bit 2 set swap width and height
        if ((0x4 & n5) != 0x0) {
            if (n8 != 0) {
                // The anchor adjusts against the transformed size, so here the width and height
                // are swapped: BOTTOM (0x20) subtracts n3 and RIGHT (0x8) subtracts n4.
                if ((n8 & 0x20) != 0x0) {
                    n7 -= n3;
                }
                if ((n8 & 0x8) != 0x0) {
                    n6 -= n4;
                }
                if ((n8 & 0x1) != 0x0) {
                    n6 -= n4 / 2;
                }
                if ((n8 & 0x2) != 0x0) {
                    n7 -= n3 / 2;
                }
            }
            // Clipping to the destination box hides the rest of the full image, which is drawn
            // offset so that only the region shows.
            graphics.clipRect(n6, n7, n4, n3);
        } else {
            if (n8 != 0) {
                if ((n8 & 0x20) != 0x0) {
                    n7 -= n4;
                }
                if ((n8 & 0x8) != 0x0) {
                    n6 -= n3;
                }
                if ((n8 & 0x1) != 0x0) {
                    n6 -= n3 / 2;
                }
                if ((n8 & 0x2) != 0x0) {
                    n7 -= n4 / 2;
                }
            }
            graphics.clipRect(n6, n7, n3, n4);
        }
        int n10 = 0;
        int n9 = 0;
        int n11 = 0;
        switch (n5) {
            case 0: {
                graphics.drawImage(image, n6 - n, n7 - n2, 0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
            case 1: {
                // These are DirectGraphics manipulations: 8192 is FLIP_HORIZONTAL, and the
                // remainder is a rotation in degrees. For example, 8372 is a horizontal flip plus
                // 180.
                n10 = 8372;
                n9 = n;
                // The offset places the region's top-left corner in the flipped or rotated image
                // at the destination.
                n11 = image.getHeight() - (n2 + n4);
                break;
            }
            case 2: {
                n10 = 8192;
                n9 = image.getWidth() - (n + n3);
                n11 = n2;
                break;
            }
            case 3: {
                n10 = 180;
                n9 = image.getWidth() - (n + n3);
                n11 = image.getHeight() - (n2 + n4);
                break;
            }
            case 4: {
                n10 = 8462;
                n9 = n2;
                n11 = n;
                break;
            }
            case 5: {
                n10 = 270;
                n9 = image.getHeight() - (n2 + n4);
                n11 = n;
                break;
            }
            case 6: {
                n10 = 90;
                n9 = n2;
                n11 = image.getWidth() - (n + n3);
                break;
            }
            case 7: {
                n10 = 8282;
                n9 = image.getHeight() - (n2 + n4);
                n11 = image.getWidth() - (n + n3);
                break;
            }
        }
        DirectUtils.getDirectGraphics(graphics).drawImage(image, n6 - n9, n7 - n11, 0, n10);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Writes the screen box [left, top, right, bottom] of frame n3 centred at (n, n2). Transforms
     * 1 and 3 swap width and height.
     */
    void frameRect(final int n, final int n2, final int n3, final short[] array) {
        final int n4 = n3 << 1;
        int n5 = this.frameTable[n4 + 1] >> 12 & 0xFFF;
        int n6 = this.frameTable[n4 + 1] & 0xFFF;
        final int n7 = this.frameTable[n4 + 1] >> 24 & 0xFF;
        if (n7 == 1 || n7 == 3) {
            final int n8 = n5;
            n5 = n6;
            n6 = n8;
        }
        array[0] = (short) (n - (n5 >> 1));
        array[1] = (short) (n2 - (n6 >> 1));
        array[2] = (short) (array[0] + n5);
        array[3] = (short) (array[1] + n6);
    }

    /**
     * Grows array to the union of the boxes of the cells of element n3 placed at (n, n2). n4 >= 0
     * limits this to one cell. Sprite references and flag words (negative cells) are skipped. The
     * first cell sets the box outright, so any earlier contents of array are discarded.
     */
    void unionRect(final int n, final int n2, final int n3, final short[] array, final int n4) {
        final short[] array2 = {0, 0, 0, 0};
        boolean b = false;
        final int[] array4 = GameCanvas.cellTables[n3 & Integer.MAX_VALUE];
        if (array4.length <= 0) {
            return;
        }
        for (int i = 0; i < array4.length; ++i) {
            if ((n4 < 0 || i == n4) && array4[i] >= 0) {
                final int n5 = array4[i] >> 20 & 0x7FF;
                final int n6 = (array4[i] >> 10 & 0x3FF) - 512;
                final int n7 = (array4[i] & 0x3FF) - 512;
                if (!b) {
                    this.frameRect(n + n6, n2 + n7, n5, array);
                    b = true;
                } else {
                    this.frameRect(n + n6, n2 + n7, n5, array2);
                    if (array[0] > array2[0]) {
                        array[0] = array2[0];
                    }
                    if (array[1] > array2[1]) {
                        array[1] = array2[1];
                    }
                    if (array[2] < array2[2]) {
                        array[2] = array2[2];
                    }
                    if (array[3] < array2[3]) {
                        array[3] = array2[3];
                    }
                }
            }
        }
    }

    /**
     * Edges that only touch do not count as overlapping, because every test is strict.
     */
    static boolean boundsOverlap(final short[] array, final short[] array2) {
        return array[2] > array2[0] && array[0] < array2[2] && array[3] > array2[1] && array[1] < array2[3];
    }

    void flush() {
        this.repaint();
        this.serviceRepaints();
    }

    void sleepFor(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    String stringAt(final int n, final int n2) {
        if (n < 0 || n >= GameCanvas.strings.length) {
            return null;
        }
        if (n2 < 0) {
            return GameCanvas.strings[n];
        }
        return this.lineAt(GameCanvas.strings[n], n2);
    }

    /**
     * Returns line n of s. An index past the last line gives an empty string, and so does an empty
     * s.
     */
    String lineAt(String s, int n) {
        String s2;
        while (s.length() > 0) {
            final int index = s.indexOf('\n');
            if (index < 0) {
                s2 = s;
                s = "";
            } else {
                s2 = s.substring(0, index);
                s = s.substring(index + 1);
            }
            if (n <= 0) {
                return s2;
            }
            --n;
        }
        return "";
    }

    /**
     * Fills array2, when given, with each line's pixel width, and returns the widest. It reads
     * array[0] before any length check, so the array must not be empty.
     */
    int maxWidth(final String[] array, final int[] array2, final boolean b) {
        if (array == null) {
            return 0;
        }
        int textWidth = this.textWidth(array[0], b);
        if (array2 != null) {
            array2[0] = textWidth;
        }
        for (int i = 1; i < array.length; ++i) {
            final int textWidth2 = this.textWidth(array[i], b);
            if (array2 != null) {
                array2[i] = textWidth2;
            }
            if (textWidth < textWidth2) {
                textWidth = textWidth2;
            }
        }
        return textWidth;
    }

    /**
     * b strips the colour codes first, so their marker and code characters add no width.
     */
    int textWidth(String stripColorCodes, final boolean b) {
        if (b) {
            stripColorCodes = this.stripColorCodes(stripColorCodes);
        }
        return this.font.stringWidth(stripColorCodes);
    }

    String[] splitLines(String s) {
        return this.splitByChar(s, '\n');
    }

    /**
     * The split repeats only while the separator sits at index 1 or later. A separator at index 0
     * stops the split, so "a\n\nb" gives "a" and "\nb", and a leading separator is never split
     * off.
     */
    String[] splitByChar(String s, final char c) {
        final Vector vector = new Vector();
        int index;
        while ((index = s.indexOf(c)) > 0) {
            vector.addElement(s.substring(0, index));
            s = s.substring(index + 1);
        }
        vector.addElement(s);
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = (String) vector.elementAt(i);
        }
        vector.removeAllElements();
        return array;
    }

    /**
     * Wraps s at n pixels, at the separator c, or at '\n', keeping colour runs intact. A line cut
     * inside a "$x" run gets a closing '$'. The next line reopens the run with the saved
     * two-character code.
     */
    public String[] wrapByChar(final String s, final char c, final int n) {
        int length = 0;
        int n2 = 0;
        int n3 = 0;
        final int length2 = s.length();
        int n4 = 0;
        String s2 = "";
        String s3 = "";
        if (this.wrapBuffer == null) {
            this.wrapBuffer = new Vector();
        }
        this.wrapBuffer.removeAllElements();
        while (true) {
            if (n2 >= length2) {
                this.wrapBuffer.addElement(new StringBuffer().append(s2).append(s.substring(length, n2)).append((n4 != 0) ? "$" : "").toString());
                final String[] array = new String[this.wrapBuffer.size()];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = (String) this.wrapBuffer.elementAt(i);
                }
                this.wrapBuffer.removeAllElements();
                this.wrapBuffer = null;
                return array;
            }
            final char char1 = s.charAt(n2);
            // '$' toggles a colour run. An opening marker is followed by one code character, which
            // is neither measured nor checked for a break.
            if (char1 == this.colorMarker) {
                if (n4 == 0) {
                    n4 = 1;
                } else {
                    n4 = 0;
                }
                ++n2;
                if (n4 != 0) {
                    s3 = s.substring(n2 - 1, n2 - 1 + 2);
                    ++n2;
                } else {
                    s3 = "";
                }
            } else {
                n3 += this.font.charWidth(char1);
                if (char1 == c || char1 == '\n') {
                    this.wrapBuffer.addElement(new StringBuffer().append(s2).append(s.substring(length, n2)).append((n4 != 0) ? "$" : "").toString());
                    n4 = 0;
                    n3 = 0;
                    ++n2;
                    length = n2;
                } else if (n3 > n) {
                    this.wrapBuffer.addElement(new StringBuffer().append(s2).append(s.substring(length, n2)).append((n4 != 0) ? "$" : "").toString());
                    if (n4 != 0) {
                        s2 = s3;
                    } else {
                        s2 = "";
                    }
                    n3 = this.font.charWidth(char1);
                    length = n2++;
                } else {
                    ++n2;
                }
            }
        }
    }

    String[] wrapText(String s, final int n) {
        final Vector vector = new Vector();
        final int length = s.length();
        String s2 = "";
        for (int i = 0; i < length; ++i) {
            final char char1 = s.charAt(i);
            if (char1 == '\n') {
                vector.addElement(s2);
                s2 = "";
            } else {
                final String s3 = new StringBuffer().append(s2).append(char1).toString();
                if (this.font.stringWidth(s3) > n) {
                    vector.addElement(s2);
                    s2 = new StringBuffer().append("").append(char1).toString();
                } else {
                    s2 = s3;
                }
            }
        }
        if (s2.length() > 0) {
            vector.addElement(s2);
        }
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = (String) vector.elementAt(j);
        }
        vector.removeAllElements();
        return array;
    }

    static void drawShadowText(final String s, final int n, final int n2, final Graphics graphics, final int color, final int color2) {
        graphics.setColor(color2);
        graphics.drawString(s, n + 1, n2 + 1, 20);
        graphics.setColor(color);
        graphics.drawString(s, n, n2, 20);
    }

    /**
     * Same wrapping rule as wrapByChar. Here System.gc runs once the buffer is dropped.
     */
    public String[] wrapColored(final String s, final char c, final int n) {
        int length = 0;
        int n2 = 0;
        int n3 = 0;
        final int length2 = s.length();
        int n4 = 0;
        String s2 = "";
        String s3 = "";
        if (this.wrapBuffer == null) {
            this.wrapBuffer = new Vector();
        }
        this.wrapBuffer.removeAllElements();
        while (true) {
            if (n2 >= length2) {
                this.wrapBuffer.addElement(new StringBuffer().append(s2).append(s.substring(length, n2)).append((n4 != 0) ? "$" : "").toString());
                final String[] array = new String[this.wrapBuffer.size()];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = (String) this.wrapBuffer.elementAt(i);
                }
                this.wrapBuffer.removeAllElements();
                this.wrapBuffer = null;
                System.gc();
                return array;
            }
            final char char1 = s.charAt(n2);
            if (char1 == this.colorMarker) {
                if (n4 == 0) {
                    n4 = 1;
                } else {
                    n4 = 0;
                }
                ++n2;
                if (n4 != 0) {
                    s3 = s.substring(n2 - 1, n2 - 1 + 2);
                    ++n2;
                } else {
                    s3 = "";
                }
            } else {
                n3 += this.font.charWidth(char1);
                if (char1 == c || char1 == '\n') {
                    this.wrapBuffer.addElement(new StringBuffer().append(s2).append(s.substring(length, n2)).append((n4 != 0) ? "$" : "").toString());
                    n4 = 0;
                    n3 = 0;
                    ++n2;
                    length = n2;
                } else if (n3 > n) {
                    this.wrapBuffer.addElement(new StringBuffer().append(s2).append(s.substring(length, n2)).append((n4 != 0) ? "$" : "").toString());
                    if (n4 != 0) {
                        s2 = s3;
                    } else {
                        s2 = "";
                    }
                    n3 = this.font.charWidth(char1);
                    length = n2++;
                } else {
                    ++n2;
                }
            }
        }
    }

    /**
     * Removes each '$' marker and the code character after every opening marker. Null gives an
     * empty string.
     */
    public String stripColorCodes(final String s) {
        if (s == null) {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        int n = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if (char1 == this.colorMarker) {
                n = ((n == 0) ? 1 : 0);
                if (n != 0) {
                    ++i;
                }
            } else {
                sb.append(char1);
            }
        }
        return sb.toString();
    }

    /**
     * Draws s one character at a time from (n, n2). Uncoloured characters use n4 and colour runs
     * use the palette. With n6 == 1, only uncoloured characters get a shadow one pixel down and
     * right in n5. A trailing opening '$' stops the drawing.
     */
    public void drawColorText(final Graphics graphics, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        boolean b = false;
        int n7 = 0;
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            if (char1 == this.colorMarker) {
                b = (!b);
                if (b) {
                    if (++i >= s.length()) {
                        return;
                    }
                    final char char2 = s.charAt(i);
                    // Digits map to palette entries 0..9 and letters to 9 upward, so '9' and 'a'
                    // share an entry. The palette has 24 entries, covering 'a'..'o'. Any other
                    // code character leaves the current colour unchanged.
                    if (char2 >= '0' && char2 <= '9') {
                        graphics.setColor(this.colorPalette[char2 - '0']);
                    } else if (char2 >= 'a' && char2 <= 'z') {
                        graphics.setColor(this.colorPalette[9 + (char2 - 'a')]);
                    }
                }
            } else {
                if (!b) {
                    graphics.setColor(n4);
                }
                graphics.drawChar(char1, n + n7, n2, n3);
                if (n6 == 1) {
                    if (!b) {
                        graphics.setColor(n5);
                        graphics.drawChar(char1, n + n7 + 1, n2 + 1, n3);
                    }
                }
                n7 += graphics.getFont().charWidth(char1);
            }
        }
    }

    /**
     * Style 0 is a full-width box with a fill and corner sprites. Style 1 draws a sprite centred
     * on screen. Any other style draws a tiled frame. When dialogVisible is false only the frame
     * is drawn, which lets the style-4 ticker draw its own moving text on top.
     */
    void drawPanel(final Graphics graphics, int n, final int n2, int n3, final int n4, final String[] array, final int n5, final short[] array2, final boolean b, final int n6) {
        int n7 = 4;
        int n8 = 0;
        int n9 = 0;
        if (n6 == 0) {
            n7 = 12;
            n8 = 12;
            n = 0;
            n3 = GameCanvas.screenWidth;
            n9 = -2;
            final short[] array3 = {(short) n, (short) n2, (short) (n + n3 + n7), (short) (n2 + n4)};
            graphics.setColor(16304248);
            graphics.fillRect(n, n2, n3, n4);
            this.drawVectorSet(graphics, this.uiSprites, n, n2, 3, -1);
            this.drawVectorSet(graphics, this.uiSprites, n + n3, n2, 4, -1);
            this.drawVectorSetClip(graphics, this.uiSprites, n, n2 + n4, 5, -1, array3);
            this.drawVectorSetClip(graphics, this.uiSprites, n + n3, n2 + n4, 6, -1, array3);
        } else if (n6 == 1) {
            this.drawVectorSetClip(graphics, this.digitSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 14, -1, this.stage.viewClip);
        } else {
            this.drawUiSpriteIn(graphics, this.uiSprites, 2, n, n2, n3, n4, 14332777, 0, 0, 0);
        }
        if (!this.dialogVisible) {
            return;
        }
        if (array2 != null) {
            final short[] array4 = {0, 0, 0, 0};
            this.unionRect(0, 0, array2[0], array4, -1);
            if (this.leftAligned) {
                this.drawSpriteSet(graphics, array2, n - array4[0], n2 - array4[3], this.frameCounter / 6 % 2, -1, null);
            } else {
                this.drawSpriteSet(graphics, array2, n + n3 - array4[0] - array4[2] + 4, n2 - array4[3], this.frameCounter / 6 % 2, -1, null);
            }
        }
        // A title shorter than three characters is padded to the width of a fixed three-character
        // string, so the title plate never shrinks below that.
        if (n6 == 0 && this.stage.dialogTitle != null) {
            int stringWidth;
            if (this.stage.dialogTitle.length() < 3) {
                stringWidth = this.font.stringWidth("\u7075\u7075\u7075");
            } else {
                stringWidth = this.font.stringWidth(this.stage.dialogTitle);
            }
            final int n10 = this.frameHeight(this.uiSprites, 7, 0) * 2;
            final short frameWidth = this.frameWidth(this.uiSprites, 7, 0);
            this.drawVectorSet(graphics, this.uiSprites, n, n2, 7, -1);
            this.drawVectorSetClip(graphics, this.uiSprites, n + frameWidth, n2, 8, -1, new short[]{(short) (n + frameWidth), (short) (n2 - n10), (short) (n + frameWidth + stringWidth), (short) n2});
            this.drawVectorSet(graphics, this.uiSprites, n + frameWidth + stringWidth, n2, 9, -1);
            this.drawStyledText(graphics, frameWidth * 2 + stringWidth - this.textWidth(this.stage.dialogTitle, true) >> 1, n2 - n10 + (n10 - this.lineHeight) / 2, this.stage.dialogTitle, 2, 0, 3, 3326191, 0);
        }
        graphics.setClip(n, n2, n3, n4);
        int lineY = n2 + 3;
        // This many lines fit in the box. One line is kept back for the button labels when any
        // flag in the low three bits is set.
        int n11 = n4 / this.lineHeight;
        if (this.dialogLines != null && (this.dialogFlags & 0x7) != 0x0) {
            --n11;
        }
        // With b set, a short text is centred vertically by half the unused lines.
        if (b && array.length < n11) {
            lineY += (n11 - array.length) * this.lineHeight / 2;
        }
        for (int i = 0; i < n11; ++i) {
            final int n12 = i + n5;
            if (n12 >= array.length) {
                break;
            }
            if (n6 == 0) {
                this.drawColorText(graphics, array[n12], b ? (GameCanvas.screenWidth - this.textWidth(array[n12], true) >> 1) : (n + n7 + 1), lineY + n8, 0, 0, 400716, 0);
            } else {
                this.drawColorText(graphics, array[n12], b ? (GameCanvas.screenWidth - this.textWidth(array[n12], true) >> 1) : (n + n7 + 1), lineY + n8, 0, n9, 0, 0);
            }
            lineY += this.lineHeight;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The down arrow shows while more pages follow the current one.
        if (this.selectedIndex + 1 < this.pageCount) {
            this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth / 2 - 1, n2 + n4 - 4, 0, 3);
        }
    }

    /**
     * The high nibble of n4 anchors vertically (16 centre, 32 bottom) and the low nibble
     * horizontally (1 centre, 2 right). In n5, bit 8 adds a randomised flame effect, and the low
     * three bits pick the style: 1 shadow in n7, 2 shadow in n6, 3 an outline in n7, anything else
     * plain.
     */
    public void drawStyledText(final Graphics graphics, int n, int n2, final String s, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (s == null) {
            return;
        }
        switch (n4 & 0xF0) {
            case 16: {
                n2 -= this.lineHeight >> 1;
                break;
            }
            case 32: {
                n2 -= this.lineHeight;
                break;
            }
        }
        // The baseline is always moved down 2 pixels to match the line height, which is the font
        // height plus 2.
        n2 += 2;
        final Font font = this.font;
        graphics.setFont(font);
        switch (n4 & 0xF) {
            case 1: {
                n -= font.stringWidth(s) >> 1;
                break;
            }
            case 2: {
                n -= font.stringWidth(s);
                break;
            }
        }
        if ((n5 & 0x8) == 0x8) {
            for (int i = 0; i < 4; ++i) {
                graphics.setColor(255, this.stage.randomBelow(8) * 15, 0);
                graphics.drawString(s, n - 2 + this.stage.randomBelow(5), n2 - this.stage.randomBelow(8) - 4, 20);
            }
            for (int j = 0; j < 4; ++j) {
                graphics.setColor(255, (this.stage.randomBelow(8) + 4) * 15, 0);
                graphics.drawString(s, n - 2 + this.stage.randomBelow(5), n2 - this.stage.randomBelow(6) - 2, 20);
            }
            for (int k = 0; k < 5 + this.stage.randomBelow(5); ++k) {
                graphics.setColor(255, (this.stage.randomBelow(8) + 8) * 15, 0);
                graphics.drawString(s, n - 2 + this.stage.randomBelow(5), n2 + 2 - this.stage.randomBelow(6), 20);
            }
        }
        switch (n5 & 0x7) {
            case 1: {
                graphics.setColor(n7);
                graphics.drawString(s, n + 1, n2 + 1, 20);
                graphics.setColor(n6);
                graphics.drawString(s, n, n2, 20);
                break;
            }
            case 2: {
                graphics.setColor(n6);
                graphics.drawString(s, n + 1, n2 + 1, 20);
                graphics.setColor(n7);
                graphics.drawString(s, n, n2, 20);
                break;
            }
            case 3: {
                graphics.setColor(n7);
                graphics.drawString(s, n - 1, n2 - 1, 20);
                graphics.drawString(s, n + 1, n2 - 1, 20);
                graphics.drawString(s, n + 1, n2 + 1, 20);
                graphics.drawString(s, n - 1, n2 + 1, 20);
                graphics.drawString(s, n, n2 - 1, 20);
                graphics.drawString(s, n, n2 + 1, 20);
                graphics.drawString(s, n - 1, n2, 20);
                graphics.drawString(s, n + 1, n2, 20);
                graphics.setColor(n6);
                graphics.drawString(s, n, n2, 20);
                break;
            }
            default: {
                graphics.setColor(n6);
                graphics.drawString(s, n, n2, 20);
                break;
            }
        }
    }

    void unionRectOfSet(final int n, final int n2, final Vector vector, final int n3, final short[] array, final int n4) {
        if (vector.size() < 2) {
            return;
        }
        final short[] frames = (short[]) vector.elementAt(1);
        this.unionRect(n, n2, frames[n3 % frames.length], array, n4);
    }

    /**
     * Returns the width of element n taken from computeBounds (limited to cell n2 when n2 >= 0),
     * or 0 for an unloaded set. The element index wraps modulo the list length.
     */
    short frameWidth(final Vector vector, final int n, final int n2) {
        if (vector.size() < 2) {
            return 0;
        }
        final short n3 = ((short[]) vector.elementAt(1))[n % ((short[]) vector.elementAt(1)).length];
        final short[] array = new short[4];
        this.computeBounds(n3, array, n2);
        return array[2];
    }

    short frameHeight(final Vector vector, final int n, final int n2) {
        if (vector.size() < 2) {
            return 0;
        }
        final short n3 = ((short[]) vector.elementAt(1))[n % ((short[]) vector.elementAt(1)).length];
        final short[] array = new short[4];
        this.computeBounds(n3, array, n2);
        return array[3];
    }

    /**
     * array[2] and array[3] receive the largest frame width and height among the selected cells,
     * not their placed extent. array[0..1] start at the first cell's offset and can only decrease.
     * An element with no cells leaves array unchanged.
     */
    void computeBounds(final int n, final short[] array, final int n2) {
        final short[] array2 = {0, 0, 0, 0};
        boolean b = false;
        final int[] array4 = GameCanvas.cellTables[n & Integer.MAX_VALUE];
        if (array4.length <= 0) {
            return;
        }
        for (int i = 0; i < array4.length; ++i) {
            if ((n2 < 0 || i == n2) && array4[i] >= 0) {
                final int n3 = array4[i] >> 20 & 0x7FF;
                final int n4 = (array4[i] >> 10 & 0x3FF) - 512;
                final int n5 = (array4[i] & 0x3FF) - 512;
                if (!b) {
                    this.frameSize(n3, array);
                    array[0] = (short) n4;
                    array[1] = (short) n5;
                    b = true;
                } else {
                    this.frameSize(n3, array2);
                    if (array[0] > array2[0]) {
                        array[0] = array2[0];
                    }
                    if (array[1] > array2[1]) {
                        array[1] = array2[1];
                    }
                    if (array[2] < array2[2]) {
                        array[2] = array2[2];
                    }
                    if (array[3] < array2[3]) {
                        array[3] = array2[3];
                    }
                }
            }
        }
    }

    void frameSize(final int n, final short[] array) {
        final int n2 = n << 1;
        final int n3 = this.frameTable[n2 + 1] >> 12 & 0xFFF;
        final int n4 = this.frameTable[n2 + 1] & 0xFFF;
        final int n5 = this.frameTable[n2 + 1] >> 24 & 0xFF;
        int n6;
        int n7;
        if (n5 == 1 || n5 == 3) {
            n6 = n4;
            n7 = n3;
        } else {
            n6 = n3;
            n7 = n4;
        }
        array[0] = 0;
        array[1] = 0;
        array[2] = (short) n6;
        array[3] = (short) n7;
    }

    /**
     * Frames a box of size n3 x n4 at (n, n2) with element n5 of the set. Cells 0-3 are the
     * corners, 4 and 5 the top and bottom edges, and 6 and 7 the left and right edges, with insets
     * n8 and n9. A zero size draws nothing. Colour -100 or -50 skips the background fill.
     */
    public void drawTiledPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final Vector vector, final int n5, final int n6, final int n7, final int n8, final int n9) {
        if (n3 == 0 || n4 == 0) {
            return;
        }
        final short[] array = {(short) n, (short) n2, (short) (n + n3), (short) (n2 + n4)};
        final short frameWidth = this.frameWidth(vector, 0, 0);
        final short frameHeight = this.frameHeight(vector, 0, 0);
        final int n10 = 176 / frameWidth + 2;
        final int n11 = 208 / frameHeight + 1;
        if (n6 != -100 && n6 != -50) {
            graphics.setColor(n6);
            if (n5 == 2) {
                graphics.setClip(n + 2, n2 + 2, n3 - 2, n4 - 2);
                graphics.fillRect(n - n7 / 2, n2 + n7 / 2, n3 - n7, n4 - n7);
            } else {
                graphics.setClip(n, n2, n3, n4);
                graphics.fillRect(n - n7 / 2, n2 + n7 / 2, n3 - n7, n4 - n7);
            }
        }
        final short frameHeight2 = this.frameHeight(vector, n5, 0);
        final short frameWidth2 = this.frameWidth(vector, n5, 0);
        this.frameHeight(vector, n5, 6);
        final short frameWidth3 = this.frameWidth(vector, n5, 6);
        final short frameHeight4 = this.frameHeight(vector, n5, 4);
        this.frameWidth(vector, n5, 4);
        // Edges are repeated one corner size at a time, stopping one corner short of the far side.
        // Drawing is clipped to the box, so a partial last tile is cut off.
        for (int i = frameHeight2 + n2; i < n4 + n2 - frameHeight2; i += frameHeight2) {
            this.drawVectorSetClip(graphics, vector, n + n8, i, n5, 6, array);
            this.drawVectorSetClip(graphics, vector, n + n3 - frameWidth3 - n8, i, n5, 7, array);
        }
        for (int j = frameWidth2 + n; j < n3 + n - frameWidth2; j += frameWidth2) {
            this.drawVectorSetClip(graphics, vector, j, n2 + n9, n5, 4, array);
            this.drawVectorSetClip(graphics, vector, j, n2 + n4 - frameHeight4 - n9, n5, 5, array);
        }
        this.drawVectorSetClip(graphics, vector, n, n2, n5, 0, array);
        this.drawVectorSetClip(graphics, vector, n, n2 + n4 - frameHeight2, n5, 1, array);
        this.drawVectorSetClip(graphics, vector, n + n3 - frameWidth2, n2, n5, 2, array);
        this.drawVectorSetClip(graphics, vector, n + n3 - frameWidth2, n2 + n4 - frameHeight2, n5, 3, array);
    }

    protected void drawUiSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        this.drawTiledPanel(graphics, n2, n3, n4, n5, this.uiSprites, n, n6, n7, n8, n9);
    }

    protected void drawUiSpriteIn(final Graphics graphics, final Vector vector, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        this.drawTiledPanel(graphics, n2, n3, n4, n5, vector, n, n6, n7, n8, n9);
    }

    public void drawOutlinedText(final Graphics graphics, final int n, final int color, final String s, final int n2, final int n3, final int n4) {
        graphics.setColor(n);
        graphics.drawString(s, n2 - 1, n3, n4);
        graphics.drawString(s, n2 + 1, n3, n4);
        graphics.drawString(s, n2, n3 - 1, n4);
        graphics.drawString(s, n2, n3 + 1, n4);
        graphics.setColor(color);
        graphics.drawString(s, n2, n3, n4);
    }

    /**
     * Draws the decimal digits of n with digit set n3, each step narrowed by n4 pixels. Alignment
     * in the box is 1 centre, 4 left, 8 right. Odd-position digits sit 3 pixels lower. Negative
     * numbers are not drawn.
     */
    public void drawNumberSpaced(final Graphics graphics, final short[] array, final int n, final int n2, final int n3, final int n4) {
        int i = 0;
        int n5 = 0;
        short n6 = 0;
        if (n < 0) {
            return;
        }
        final String string = new StringBuffer().append("").append(n).toString();
        final int n7 = this.frameWidth(this.digitSprites, 8, n3) - n4;
        final int length = string.length();
        switch (n2) {
            case 1: {
                n5 = array[0] + (array[2] - array[0] - length * n7 >> 1);
                n6 = array[1];
                break;
            }
            case 4: {
                n5 = array[0];
                n6 = array[1];
                break;
            }
            case 8: {
                n5 = array[0] + (array[2] - array[0] - length * n7);
                n6 = array[1];
                break;
            }
        }
        while (i < length) {
            int n8 = 0;
            if (i % 2 == 1) {
                n8 = 3;
            }
            this.drawVectorSet(graphics, this.digitSprites, n5 + i * n7, n6 + n8, 8, Integer.parseInt(string.substring(i, i + 1)) + n3);
            ++i;
        }
    }

    /**
     * Same as drawNumberSpaced, with the full digit width and no vertical stagger.
     */
    public void drawNumber(final Graphics graphics, final short[] array, final int n, final int n2, final int n3) {
        int i = 0;
        int n4 = 0;
        short n5 = 0;
        if (n < 0) {
            return;
        }
        final String string = new StringBuffer().append("").append(n).toString();
        final short n6 = this.frameWidth(this.digitSprites, 8, n3);
        final int length = string.length();
        switch (n2) {
            case 1: {
                n4 = array[0] + (array[2] - array[0] - length * n6 >> 1);
                n5 = array[1];
                break;
            }
            case 4: {
                n4 = array[0];
                n5 = array[1];
                break;
            }
            case 8: {
                n4 = array[0] + (array[2] - array[0] - length * n6);
                n5 = array[1];
                break;
            }
        }
        while (i < length) {
            this.drawVectorSet(graphics, this.digitSprites, n4 + i * n6, n5, 8, Integer.parseInt(string.substring(i, i + 1)) + n3);
            ++i;
        }
    }

    int cycleIndex(final int n, final int n2, final int n3, final int n4) {
        return this.cycleIndexFull(n, n2, n3, n4, 1, n2);
    }

    // Moves index n within [0, n2) for a direction key n3; n4 enables directions and wrapping (0x10)
    int cycleIndexFull(int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Down adds the row stride n5 and up subtracts it. When wrapping is on, moving up from the
        // first row lands in the same column of row n6 - 1, or of the row above it when that slot
        // lies past the end. For example, with 3 columns, 7 items and n6 = 3, moving up from 1
        // gives 3 * 3 - (3 - 1) = 7, which is past the end, so the result is 4.
        if ((n3 == -2 || n3 == 56) && (n4 & 0x8) != 0x0) {
            if (n + n5 < n2) {
                n += n5;
            } else if ((n4 & 0x10) != 0x0) {
                // Wrapping down keeps the column: with stride 3, index 7 becomes 1.
                n %= n5;
            }
        }
        if ((n3 == -4 || n3 == 54) && (n4 & 0x2) != 0x0) {
            if (n + 1 < n2) {
                ++n;
            } else if ((n4 & 0x10) != 0x0) {
                n = 0;
            }
        }
        if ((n3 == -1 || n3 == 50) && (n4 & 0x4) != 0x0) {
            if (n - n5 >= 0) {
                n -= n5;
            } else if ((n4 & 0x10) != 0x0) {
                n = n5 * n6 - (n5 - n % n5);
                if (n >= n2) {
                    n -= n5;
                }
            }
        }
        if ((n3 == -3 || n3 == 52) && (n4 & 0x1) != 0x0) {
            if (n - 1 >= 0) {
                --n;
            } else if ((n4 & 0x10) != 0x0) {
                n = n2 - 1;
            }
        }
        return n;
    }

    void showMessage(final String s, final short[] array, final int n, final boolean b) {
        this.openDialog(s, array, n, 8);
    }

    void showPopup(final String s, final int n) {
        this.openDialog(s, null, n, 11);
    }

    /**
     * Styles set the width and the maximum height (headerHeight). They also set the minimum height
     * (n4): 0 bottom box, 1 half-width centred, 2 full screen, 3 centred, 4 single-line ticker at
     * the top. n2 becomes dialogFlags: bits 0-2 select the left or right button labels, and 8
     * marks a plain message.
     */
    void openDialog(final String s, final short[] array, final int n, final int n2) {
        this.dialogStyle = (byte) n;
        int width;
        int headerHeight;
        int n4;
        switch (n) {
            case 0: {
                width = GameCanvas.screenWidth - 8 - 24;
                headerHeight = 3 * this.lineHeight + 6 + 12;
                n4 = headerHeight;
                break;
            }
            case 1: {
                width = GameCanvas.screenWidth >> 1;
                headerHeight = 6 * this.lineHeight + 6;
                n4 = 3 * this.lineHeight + 6;
                break;
            }
            case 2: {
                width = GameCanvas.screenWidth;
                headerHeight = GameCanvas.screenHeight;
                n4 = headerHeight;
                break;
            }
            case 3: {
                width = GameCanvas.screenWidth - 8;
                headerHeight = 6 * this.lineHeight + 6;
                n4 = 2 * this.lineHeight + 6;
                break;
            }
            case 4: {
                width = GameCanvas.screenWidth;
                headerHeight = this.lineHeight + 6;
                n4 = headerHeight;
                break;
            }
            default: {
                width = GameCanvas.screenWidth - 8;
                headerHeight = 3 * this.lineHeight + 6;
                n4 = headerHeight;
                break;
            }
        }
        this.dialogWidth = (short) width;
        this.dialogPortrait = array;
        final int n5 = this.dialogWidth - 8;
        final int n6 = n4;
        this.dialogFlags = (byte) n2;
        if (this.dialogStyle == 4) {
            (this.dialogLines = new String[1])[0] = s;
        } else if (this.dialogStyle == 2) {
            // Full-screen text wraps a quarter of the screen narrower than the box.
            this.dialogLines = this.wrapColored(s, '|', width - GameCanvas.screenWidth / 4);
        } else {
            this.dialogLines = this.wrapColored(s, '|', n5);
        }
        this.dialogHeight = (short) (this.dialogLines.length * this.lineHeight + 6 + 12);
        if ((this.dialogFlags & 0x7) != 0x0) {
            this.dialogHeight += this.lineHeight + 8;
        }
        // When the text overflows, the box is capped at its maximum and pageCount becomes the
        // overflow in lines plus one. This is the number of scroll positions the cursor can take.
        if (this.dialogHeight > headerHeight) {
            if ((this.dialogFlags & 0x7) != 0x0) {
                this.pageCount = (this.dialogHeight - headerHeight) / this.lineHeight;
            } else {
                this.pageCount = (this.dialogHeight - headerHeight) / this.lineHeight;
            }
            this.dialogHeight = (short) headerHeight;
            ++this.pageCount;
        } else {
            // Text that fits is given a height between the style minimum and maximum, with
            // pageCount 0.
            this.dialogHeight = (short) Math.min(Math.max(this.dialogLines.length * this.lineHeight + 6, n6), headerHeight);
            this.pageCount = 0;
        }
        this.dialogResult = 0;
        this.selectedIndex = 0;
        this.replyIndex = 0;
        int dialogY;
        short dialogX;
        switch (n) {
            case 1:
            case 3: {
                dialogY = (GameCanvas.screenHeight - this.dialogHeight) / 2;
                dialogX = (short) ((GameCanvas.screenWidth - this.dialogWidth) / 2);
                break;
            }
            case 4: {
                dialogY = 0;
                dialogX = 0;
                break;
            }
            default: {
                dialogY = GameCanvas.screenHeight - this.dialogHeight;
                dialogX = (short) ((GameCanvas.screenWidth - this.dialogWidth) / 2);
                break;
            }
        }
        this.dialogY = (short) dialogY;
        this.dialogX = dialogX;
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
    public void handleDialogKey(final int n) {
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
        if (n != 0) {
            if (this.dialogOptions != null) {
                this.replyIndex = (byte) this.cycleIndex(this.replyIndex, this.dialogOptions.length, n, 12);
                if (this.pageCount > 0) {
                    final int n2 = this.dialogOptions.length - this.pageCount;
                    if (this.replyIndex >= n2) {
                        this.selectedIndex = this.replyIndex - n2;
                    }
                }
            } else if (this.pageCount > 0) {
                this.selectedIndex = this.cycleIndexFull(this.selectedIndex, this.pageCount, n, 12, 1, this.pageCount);
            }
            switch (n) {
                case -8:
                case -7: {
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
                    // For text without options, confirm scrolls one line down first. Only on the
                    // last line does it dismiss, and only when no buttons are shown.
                    if (this.dialogOptions == null && this.dialogStyle <= 3) {
                        final int selectedIndex = this.selectedIndex;
                        this.selectedIndex = this.cycleIndex(this.selectedIndex, this.pageCount, -2, 8);
                        if (selectedIndex == this.selectedIndex && (this.dialogFlags & 0x7) == 0x0) {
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
        this.resetInput();
        if (this.dialogResult != 0) {
            GameBoard.paused = false;
            this.resetInput();
            if (this.dialogSub != null) {
                this.dialogResult |= this.replyIndex << 8;
            }
            // Plain messages (flags exactly 8) unpause the board but leave dialogResult at 0, so a
            // pending menu action does not read a button result from them.
            if (this.dialogFlags == 8) {
                this.dialogResult = 0;
            }
            if (GameBoard.enabled) {
                this.dialogPortrait = null;
                this.dialogLines = null;
                this.dialogSub = null;
            }
        }
    }

    /**
     * Overlay menus take input ahead of the state machine. Setting spareIndex to 63 on close is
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
                final int readKeyInput = this.readKeyInput();
                // In engine state 2, the left soft key starts with sound on and the right soft key
                // starts silent.
                if (Engine.engineState == 2) {
                    if (readKeyInput == -6) {
                        Engine.newGame = true;
                        Engine.ready = true;
                        Engine.loaded = false;
                        Engine.musicOn = true;
                        GameCanvas.soundOn = true;
                        Engine.engineState = 1;
                        this.loadJingle();
                        this.startJingle();
                    } else if (readKeyInput == -7) {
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
                // When the engine reports it is no longer ready, the logo player is closed and the
                // loading set is loaded. The game then moves to state 2.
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
                final int readKeyInput = this.readKeyInput();
                if (readKeyInput != -6 && readKeyInput != -7) {
                    break;
                }
                if (readKeyInput == -6) {
                    GameCanvas.soundOn = true;
                    GameCanvas.musicRequested = true;
                    if (GameCanvas.soundOn) {
                        this.updateMusic();
                        this.playTitleMusic();
                    }
                } else if (readKeyInput == -7) {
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
                this.loadImageSection(10, this.digitSprites, true);
                this.setLoadProgress(100);
                this.updateImageRefs(null, 3, null, true);
                this.stage = new GameBoard(this, (this.sectionOffsets[5] == null) ? 0 : this.sectionOffsets[5].length);
                // Map 9 is loaded for the title screen before the stage parses its tables.
                this.loadMapData(9, this.stage, true);
                this.stage.parseTables();
                this.setState((byte) 100);
                break;
            }
            case 66: {
                final int readKeyInput = this.readKeyInput();
                if (readKeyInput == -6) {
                    try {
                        ((MIDlet) Main.instance).platformRequest(this.lineAt(GameCanvas.strings[4], 14));
                    } catch (Exception ex) {
                    }
                    this.exitRequested = true;
                }
                if (readKeyInput == -7) {
                    this.exitRequested = true;
                }
                break;
            }
            case 100: {
                final int readKeyInput = this.readKeyInput();
                if (GameBoard.paused) {
                    this.handleDialogKey(readKeyInput);
                    return;
                }
                // pendingAction -1 is the menu itself. A confirm stores the chosen row's action id
                // from choiceActions, and the next tick runs that action.
                switch (this.pendingAction) {
                    case -1: {
                        this.loading = false;
                        this.choiceTexts = this.splitLines(GameCanvas.strings[0]);
                        this.stateCount = (byte) this.choiceTexts.length;
                        this.lastLine = -1;
                        this.menuBottom = GameCanvas.screenHeight - this.lineHeight * 3 - 10;
                        this.stage.dirtyFlags = 127;
                        ++this.frameCounter;
                        if (readKeyInput != 0) {
                            final int selectedIndex = this.selectedIndex;
                            this.selectedIndex = this.cycleIndex(this.selectedIndex, this.choiceTexts.length, readKeyInput, 31);
                            if (selectedIndex != this.selectedIndex) {
                                GameBoard.counters[3] = 0;
                                if (readKeyInput != -3 && readKeyInput != 52 && readKeyInput != -1 && readKeyInput != 50) {
                                    this.repeatSpeed = 2;
                                } else {
                                    this.repeatSpeed = 1;
                                }
                            }
                            switch (readKeyInput) {
                                case -8:
                                case -7: {
                                    if (!this.loading) {
                                    }
                                    break;
                                }
                                case -6:
                                case -5:
                                case 53: {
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
                                // This runs only on a fresh start, after the stage has been
                                // cleared and parsed.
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
                        this.pendingAction = -1;
                        this.soundScreenOpen = true;
                        break;
                    }
                    case 4: {
                        this.pendingAction = -1;
                        this.stage.highlight = 0;
                        this.stage.useAlt = true;
                        this.stage.pageOffset = 0;
                        this.helpScreenOpen = true;
                        final String[] stringItem = {""};
                        this.fieldAccess(this.helpTable, this.stage.highlight, 0, 0, stringItem, false);
                        GameBoard.hintLines = this.wrapColored(stringItem[0], '|', this.stage.areaRect[10] - this.stage.areaRect[8]);
                        break;
                    }
                    case 5: {
                        this.pendingAction = -1;
                        this.stage.highlight = 0;
                        this.stage.useAlt = false;
                        this.stage.pageOffset = 0;
                        this.helpScreenOpen = true;
                        final String[] stringItem = {""};
                        this.fieldAccess(this.helpTable, this.stage.highlight + 14, 0, 0, stringItem, false);
                        GameBoard.hintLines = this.wrapColored(stringItem[0], '|', this.stage.areaRect[10] - this.stage.areaRect[8]);
                        break;
                    }
                    case 6: {
                        this.pendingAction = -1;
                        this.menuItems = this.wrapText(GameCanvas.strings[3], GameCanvas.screenWidth - 8);
                        this.menuCursor[0] = 0;
                        this.aboutScreenOpen = true;
                        break;
                    }
                    case 7: {
                        // Action 7 asks first. Left drops every image and switches the canvas and
                        // engine to state 66, and any other answer returns to the menu.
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
                ++GameBoard.counters[3];
                this.resetInput();
                break;
            }
            case 101: {
                ++this.frameCounter;
                if (GameBoard.paused) {
                    this.handleDialogKey(this.readKeyInput());
                    return;
                }
                // counters[4] holds input for that many ticks after something sets it.
                if (GameBoard.counters[4] > 0) {
                    --GameBoard.counters[4];
                    return;
                }
                if (this.stage.updateBoard(this.readKeyInput())) {
                    this.stage.reset();
                }
                break;
            }
        }
    }

    /**
     * The main loop runs updateState and a blocking repaint about every 50 ms. While hidden it
     * idles at 200 ms on the logo and 50 ms elsewhere. Leaving the loop, including through an
     * exception, quits the MIDlet.
     */
    public void run() {
        GameCanvas.screenWidth = (short) this.getWidth();
        GameCanvas.screenHeight = (short) this.getHeight();
        GameCanvas.engine = new Engine(GameCanvas.screenWidth, GameCanvas.screenHeight, this);
        try {
            long currentTimeMillis = System.currentTimeMillis();
            while (!this.exitRequested) {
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
                if (GameCanvas.repaintEnabled) {
                    final long currentTimeMillis2 = System.currentTimeMillis();
                    // The sleep covers only the part of the 50 ms frame that the update and paint
                    // did not use.
                    if (currentTimeMillis2 - currentTimeMillis < 50L) {
                        this.sleepFor(50L - (currentTimeMillis2 - currentTimeMillis));
                    }
                }
                currentTimeMillis = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Main.quit();
    }

    void updateAbout() {
        final int readKeyInput = this.readKeyInput();
        if (readKeyInput != 0) {
            this.menuCursor[0] = this.cycleIndex(this.menuCursor[0], this.menuItems.length, readKeyInput, 12);
            switch (readKeyInput) {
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
     * The volume runs from 0 to 5 with left and right (cycleIndex mode 3, no wrap). The music is
     * updated only when the level changes. Menu-locked mode ignores the arrows but still accepts
     * the close keys.
     */
    void updateVolume() {
        final int n = this.readKeyInput();
        final int volumeLevel = GameCanvas.volumeLevel;
        if (GameCanvas.menuLocked == 0) {
            GameCanvas.volumeLevel = this.cycleIndex(GameCanvas.volumeLevel, 6, n, 3);
            if (volumeLevel != GameCanvas.volumeLevel) {
                this.updateMusic();
            }
        }
        switch (n) {
            case -8:
            case -7: {
                this.stage.dirtyFlags = 63;
                this.soundScreenOpen = false;
                break;
            }
        }
        this.resetInput();
    }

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
     * before the state drawing, and the fade bar takes precedence over dialogs.
     */
    protected void paint(final Graphics graphics) {
        graphics.setFont(this.font);
        GameCanvas.screenWidth = (short) this.getWidth();
        GameCanvas.screenHeight = (short) this.getHeight();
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
            this.drawMenu(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, this.wrapText(new StringBuffer().append("\u58f0\u97f3        ").append(GameCanvas.soundOn ? "\u5f00" : "\u5173").toString(), GameCanvas.screenWidth - 8), this.menuCursor, false, 1);
            this.drawStyledText(graphics, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + 30, new StringBuffer().append(GameCanvas.volumeLevel * 20).append("%").toString(), 2, 17, 0, 0, 0);
            if (GameCanvas.menuLocked == 0) {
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
                final String[] wrapByChar = this.wrapByChar(this.lineAt(GameCanvas.strings[4], 6), '^', GameCanvas.screenWidth - 20);
                int n = (GameCanvas.screenHeight >> 1) - wrapByChar.length * this.lineHeight;
                if (n < this.lineHeight / 2) {
                    n = this.lineHeight / 2;
                }
                for (int i = 0; i < wrapByChar.length; ++i) {
                    this.drawStyledText(graphics, GameCanvas.screenWidth >> 1, n + i * this.lineHeight, wrapByChar[i], 2, 17, 0, 0, 0);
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
        if (this.loadProgress > 0 && this.loadScreenEnabled) {
            this.leftHud = -1;
            this.rightHud = -1;
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The bar sprite's x position moves across the screen in proportion to loadProgress
            // percent. For example, at 50% on a 240-pixel screen it sits at 120.
            final int loadProgress = GameCanvas.screenWidth * this.loadProgress / 100;
            graphics.translate(0, 80);
            // Drawing the bar assumes loadingBar is loaded, since element 1 is read directly.
            this.drawVectorSet(graphics, this.loadingBar, loadProgress, GameCanvas.screenHeight >> 1, this.frameCounter / 4 % ((short[]) this.loadingBar.elementAt(1)).length, -1);
            graphics.translate(0, -80);
            ++this.frameCounter;
        } else if (this.dialogLines != null) {
            final short n2 = this.dialogX;
            final short n3 = this.dialogY;
            final int n4 = n3 + this.dialogHeight;
            if (this.dialogStyle == 2) {
                graphics.setColor(0);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int n5 = (GameCanvas.screenHeight - GameCanvas.screenHeight / 3) / this.lineHeight;
                final int n6 = GameCanvas.screenWidth / 8;
                int n7 = GameCanvas.screenHeight / 6;
                if (this.dialogLines != null && (this.dialogFlags & 0x7) != 0x0) {
                    --n5;
                }
                if (this.dialogLines.length < n5) {
                    n7 += (n5 - this.dialogLines.length) * this.lineHeight / 2;
                }
                for (int j = 0; j < n5; ++j) {
                    final int n8 = j + this.selectedIndex;
                    if (n8 >= this.dialogLines.length) {
                        break;
                    }
                    this.drawColorText(graphics, this.dialogLines[n8], n6 + 1, n7 + 3, 0, -1, 0, 0);
                    n7 += this.lineHeight;
                }
            } else if (this.dialogStyle == 4) {
                final int n9 = this.dialogWidth - 10;
                final int stringWidth = graphics.getFont().stringWidth(this.dialogLines[0]);
                if (stringWidth > n9) {
                    // Scroll a single line that is too wide back and forth
                    final int n11 = stringWidth - n9;
                    // The offset moves from 0 up to the overflow and back, one pixel every three
                    // frames. For example, an overflow of 20 gives a 40-step cycle, and step 25
                    // maps to 15.
                    int n12 = this.frameCounter / 3 % (n11 * 2);
                    if (n12 > n11) {
                        n12 -= (n12 - n11) * 2;
                    }
                    // Hiding the dialog stops drawPanel from drawing the text, which is drawn here
                    // at the scrolled offset instead.
                    this.dialogVisible = false;
                    this.drawPanel(graphics, n2, n3, this.dialogWidth, this.dialogHeight, this.dialogLines, this.selectedIndex, this.dialogPortrait, this.dialogStyle == 4, this.dialogStyle);
                    this.dialogVisible = true;
                    graphics.setClip(n2 + 2, n3, this.dialogWidth - 4, this.dialogHeight);
                    this.drawColorText(graphics, this.dialogLines[0], n2 - n12 + 4, n3 + 2, 0, 0, 0, 0);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else {
                    this.drawPanel(graphics, n2, n3, this.dialogWidth, this.dialogHeight, this.dialogLines, this.selectedIndex, this.dialogPortrait, this.dialogStyle == 4, this.dialogStyle);
                }
            } else {
                this.drawPanel(graphics, n2, n3, this.dialogWidth, this.dialogHeight, this.dialogLines, this.selectedIndex, this.dialogPortrait, this.dialogStyle == 1, this.dialogStyle);
            }
            if (this.dialogStyle == 4 && this.stage != null && this.stage.newGameStarted) {
                graphics.setColor(0);
                graphics.fillRect(0, GameCanvas.screenHeight - 25, GameCanvas.screenWidth, this.lineHeight);
            }
            if (this.dialogVisible) {
                graphics.setClip(n2, n3, this.dialogWidth, this.dialogHeight);
                final int labelY = n4 - 2;
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                final String[] array = this.splitLines(GameCanvas.strings[5]);
                if ((this.dialogFlags & 0x7) == 0x0 && this.frameCounter / 3 % 3 != 0) {
                    this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth - 1, n4 + 2, 1, 3);
                }
                if ((this.dialogFlags & 0x4) == 0x4) {
                    this.drawLabel(GameCanvas.screenWidth - 8, labelY, graphics, array[3], true, 14546333);
                }
                if ((this.dialogFlags & 0x2) == 0x2) {
                    this.drawLabel(GameCanvas.screenWidth - 8, labelY, graphics, array[1], true, 14546333);
                }
                if ((this.dialogFlags & 0x1) == 0x1) {
                    this.drawLabel(8, labelY, graphics, array[0], false, 14546333);
                }
                this.leftHud = -1;
                this.rightHud = -1;
            }
        }
        this.drawHud(graphics);
        if (this.stage != null && this.stage.active) {
            this.stage.paintFlash(graphics);
        }
    }

    /**
     * Lists as many rows as fit in the height after 32 pixels of margin. When the list is longer,
     * the cursor in array2[0] is clamped and also serves as the first visible row. Up and down
     * arrows blink while more rows lie in that direction. The colour of the rows comes from field
     * 0 of record 0 in settingsTable.
     */
    void drawMenu(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final String[] array, final int[] array2, final boolean b, final int n5) {
        final int n6 = (n4 - 32) / this.lineHeight;
        this.drawVectorSet(graphics, this.uiSprites, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 10, -1);
        final int fieldAccess = this.fieldAccess(this.settingsTable, 0, 0, 0, null, false);
        int n8 = n2 + (n4 - 20 - array.length * this.lineHeight) / 2;
        int n9 = 0;
        int n7;
        switch (n5 & 0xF) {
            case 1: {
                n7 = n3 / 2 + n;
                break;
            }
            case 2: {
                n7 = n + n3 - 2;
                break;
            }
            default: {
                n7 = n + 2;
                break;
            }
        }
        if (array.length > n6) {
            if (array2[0] >= array.length - n6) {
                n9 = array.length - n6;
                array2[0] = n9;
            } else if (array2[0] <= 0) {
                array2[0] = 0;
                n9 = 0;
            } else {
                n9 = array2[0];
            }
            if (n9 < array.length - n6) {
                this.drawVectorSet(graphics, this.uiSprites, (n3 - this.frameWidth(this.uiSprites, 0, 3) >> 1) + n + 4, n4 + n2 - 5 - this.frameHeight(this.uiSprites, 0, 3) - ((GameBoard.counters[3] % 8 / 4 == 0) ? 0 : 1), 0, 3);
            }
            if (n9 > 0) {
                this.drawVectorSet(graphics, this.uiSprites, (n3 + this.frameWidth(this.uiSprites, 0, 3) >> 1) + n - 4, n4 + n2 - 5 - this.frameHeight(this.uiSprites, 0, 3) - ((GameBoard.counters[3] % 8 / 4 == 0) ? 0 : 1), 0, 2);
            }
            n8 = n2 + 5;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        for (int i = n9; i < n6 + n9 && i < array.length; ++i) {
            if (i == array2[0] && b) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(fieldAccess);
            }
            final int color = graphics.getColor();
            this.drawStyledText(graphics, n7 + 2, n8 + (i - n9) * this.lineHeight, array[i], 2, n5, 0, color, color);
        }
    }

    void drawLabel(final int n, final int n2, final Graphics graphics, final String s, final boolean b, final int n3) {
        final int n4 = this.font.stringWidth(s) + 8;
        final int n5 = this.lineHeight + 4;
        int n6;
        if (b) {
            n6 = n - n4;
        } else {
            n6 = n;
        }
        drawShadowText(s, n6 + 4, n2 - n5 + 3, graphics, 4144959, 16777215);
    }

    void fillColumn(final int[][] array, final int n, final int n2) {
        for (int i = 0; i < array.length; ++i) {
            array[i][n] = n2;
        }
    }

    /**
     * HUD codes 5, 9 and 11 on the left, and 6, 10 and 4 on the right, pick whole elements. Any
     * other value other than -1 picks a cell of element 0, placed against the bottom corner.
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

    protected void resetInput() {
        this.releaseState = 0;
        this.keyCode = 0;
        this.repeatDelay = 0;
        this.releaseTimer = 0;
    }

    /**
     * The first read of a new press returns the key and starts a 4-read repeat delay, during which
     * -1000 is returned. After that the key repeats every read while held. A pending release
     * clears the key and blocks a fresh first press for 16 reads.
     */
    protected int readKeyInput() {
        int n = 0;
        if (this.releaseTimer > 0) {
            --this.releaseTimer;
        }
        if (this.repeatDelay > 0) {
            --this.repeatDelay;
            n = -1000;
        } else if (this.keyCode != 0) {
            n = this.keyCode;
            if (this.repeatDelay < 0) {
                this.repeatDelay = 4;
            }
        }
        if (this.releaseState != 0) {
            this.releaseState = 0;
            this.keyCode = 0;
            this.repeatDelay = 0;
            this.releaseTimer = 16;
        }
        return n;
    }

    /**
     * The release takes effect on the next read, so a tap shorter than one frame is still seen
     * once.
     */
    protected void keyReleased(final int n) {
        if (this.keyCode != 0) {
            this.releaseState = -1;
            if (this.releaseTimer <= 0) {
                this.releaseTimer = 8;
            }
        }
    }

    protected void keyPressed(int n) {
        // Device codes are translated through the (device, game) pairs. Codes without a match pass
        // through unchanged.
        if (this.keyMap != null) {
            int n2 = 0;
            while (n2 < this.keyMap.length) {
                if (n == this.keyMap[n2]) {
                    n = this.keyMap[n2 + 1];
                    break;
                }
                n2 += 2;
            }
        }
        // '#' acts only while paused, so this branch only resumes and restarts the music.
        if (n == 35 && this.paused) {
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
        if (this.keyCode == n) {
            return;
        }
        // A press that follows soon after a release, or replaces a held key, skips the first-press
        // delay.
        if (this.keyCode == 0 && this.releaseTimer <= 0) {
            this.repeatDelay = -1;
        } else {
            this.repeatDelay = 0;
        }
        this.keyCode = n;
        this.releaseState = 0;
        // Detect a quick second press of the same direction key
        if (n == -1 || n == -2 || n == -3 || n == -4 || n == 50 || n == 52 || n == 54 || n == 56) {
            // The first repeat of the same direction starts the timer. A second repeat within 1000
            // ms sets doubleTapped, which stays set until something else clears it.
            if (this.lastKey == n) {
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
        this.lastKey = n;
    }

    /**
     * Hiding has no effect in the logo state or state 3. Elsewhere the music stops and the stage
     * is suspended. Every state except 66 also sets the paused flag, which needs '#' to clear.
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
     * A cell word whose top two bits are 10 is a flag word, and it is returned only when it is the
     * element's last cell. Otherwise the method returns -1.
     */
    public int getCellFlag(final int n) {
        final int n2 = GameCanvas.cellTables[n][GameCanvas.cellTables[n].length - 1];
        if (n2 >> 30 == -2) {
            return n2;
        }
        return -1;
    }

    public int getBoxAnchor(final int n) {
        if (n < 0) {
            return 0;
        }
        return GameCanvas.boxAnchors[n];
    }

    void setState(final byte gameState) {
        this.prevState = this.gameState;
        this.gameState = gameState;
        if (gameState == 100) {
            this.selectedIndex = 0;
            this.playTitleMusic();
        }
        switch (gameState) {
            default: {
                return;
            }
        }
    }

    void setLoadProgress(final int n) {
        this.loadProgress = (byte) n;
        if (n == -1) {
            this.lastText = null;
        }
        this.flush();
    }

    /**
     * The level is clamped to 0..5. Level 0 turns sound off and closes the player. Any higher
     * level turns sound on, recreating the player if needed.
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
     * Volume steps are 20% each, so level 3 sets 60. Level 0 closes the player instead.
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

    public void playTitleMusic() {
        // Stopping first closes any current player, so loadMusic always builds a new one.
        this.stopMusic();

        if (GameCanvas.soundOn) {

            this.loadMusic("/0.mid");
            this.playMusic("/0.mid");
            if (GameCanvas.player != null) {
                this.applyVolume();
            }
        }
    }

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

	public void startJingle() {

		try {
			System.out.println("有1");
			if(jinglePlayer !=null) {
			jinglePlayer.start();
			}

		} catch (Exception e) {

		}
	}

    public void loadMusic(final String s) {
        this.stopMusic();
        try {
            if (GameCanvas.player == null) {
                // The player loops without end and is prefetched so that start returns quickly.
                GameCanvas.player = Manager.createPlayer(this.getClass().getResourceAsStream(s), "audio/midi");
                GameCanvas.player.prefetch();
                GameCanvas.player.setLoopCount(-1);
            }
        } catch (Exception ex) {
        }
    }

    public void playMusic(final String s) {
        if (GameCanvas.player != null) {
            try {
                GameCanvas.player.start();
                GameCanvas.musicState = 1;
            } catch (Exception ex) {
            }
            GameCanvas.soundOn = true;
        }
    }

    public void stopMusic() {
        if (GameCanvas.player != null) {
            // Closing releases the player for good. It is set to null so the next loadMusic
            // creates a new one.
            GameCanvas.player.close();
            GameCanvas.player = null;
            GameCanvas.musicState = 0;
        }
    }

    /**
     * Action ids 0-9 are the number keys 48..57, 10 is '*', 11 is '#', 12 is -5, 13-16 are -1..-4,
     * and 19 and 20 are -6 and -7. Ids 21-25 accept either the direction or confirm code or its
     * number-key twin. Unknown ids match nothing.
     */
    public boolean isKeyForAction(final int n, final int n2) {
        boolean b = false;
        switch (n) {
            case 0: {
                if (n2 == 48) {
                    b = true;
                    break;
                }
                break;
            }
            case 1: {
                if (n2 == 49) {
                    b = true;
                    break;
                }
                break;
            }
            case 2: {
                if (n2 == 50) {
                    b = true;
                    break;
                }
                break;
            }
            case 3: {
                if (n2 == 51) {
                    b = true;
                    break;
                }
                break;
            }
            case 4: {
                if (n2 == 52) {
                    b = true;
                    break;
                }
                break;
            }
            case 5: {
                if (n2 == 53) {
                    b = true;
                    break;
                }
                break;
            }
            case 6: {
                if (n2 == 54) {
                    b = true;
                    break;
                }
                break;
            }
            case 7: {
                if (n2 == 55) {
                    b = true;
                    break;
                }
                break;
            }
            case 8: {
                if (n2 == 56) {
                    b = true;
                    break;
                }
                break;
            }
            case 9: {
                if (n2 == 57) {
                    b = true;
                    break;
                }
                break;
            }
            case 10: {
                if (n2 == 42) {
                    b = true;
                    break;
                }
                break;
            }
            case 11: {
                if (n2 == 35) {
                    b = true;
                    break;
                }
                break;
            }
            case 12: {
                if (n2 == -5) {
                    b = true;
                    break;
                }
                break;
            }
            case 13: {
                if (n2 == -1) {
                    b = true;
                    break;
                }
                break;
            }
            case 14: {
                if (n2 == -2) {
                    b = true;
                    break;
                }
                break;
            }
            case 15: {
                if (n2 == -3) {
                    b = true;
                    break;
                }
                break;
            }
            case 16: {
                if (n2 == -4) {
                    b = true;
                    break;
                }
                break;
            }
            case 19: {
                if (n2 == -6) {
                    b = true;
                    break;
                }
                break;
            }
            case 20: {
                if (n2 == -7) {
                    b = true;
                    break;
                }
                break;
            }
            case 21: {
                return n2 == -5 || n2 == 53;
            }
            case 22: {
                return n2 == -1 || n2 == 50;
            }
            case 23: {
                return n2 == -2 || n2 == 56;
            }
            case 24: {
                return n2 == -3 || n2 == 52;
            }
            case 25: {
                return n2 == -4 || n2 == 54;
            }
        }
        return b;
    }

    /**
     * This is the inverse of isKeyForAction. Ids 21-25 give the number-key form, and unknown ids
     * give 0.
     */
    public int keyForAction(final int n) {
        int n2 = 0;
        switch (n) {
            case 0: {
                n2 = 48;
                break;
            }
            case 1: {
                n2 = 49;
                break;
            }
            case 2: {
                n2 = 50;
                break;
            }
            case 3: {
                n2 = 51;
                break;
            }
            case 4: {
                n2 = 52;
                break;
            }
            case 5: {
                n2 = 53;
                break;
            }
            case 6: {
                n2 = 54;
                break;
            }
            case 7: {
                n2 = 55;
                break;
            }
            case 8: {
                n2 = 56;
                break;
            }
            case 9: {
                n2 = 57;
                break;
            }
            case 10: {
                n2 = 42;
                break;
            }
            case 11: {
                n2 = 35;
                break;
            }
            case 12: {
                n2 = -5;
                break;
            }
            case 13: {
                n2 = -1;
                break;
            }
            case 14: {
                n2 = -2;
                break;
            }
            case 15: {
                n2 = -3;
                break;
            }
            case 16: {
                n2 = -4;
                break;
            }
            case 19: {
                n2 = -6;
                break;
            }
            case 20: {
                n2 = -7;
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
        return n2;
    }

    public boolean dirty;
    public boolean active;
    public boolean spareFlag;
    private String resPath;
    private String imagePath;
    private String uiDataPath;
    private String dataSetsPath;
    private String filesPath;
    protected Image[] images;
    private boolean loadScreenEnabled;
    private static byte[] imageRefCounts;
    private int[][] sectionOffsets;
    public int[] frameTable;
    protected static int[] boxAnchors;
    private static Vector[] spriteSets;
    protected static short[] spriteInfo;
    protected static int[][] cellTables;
    protected static short[][][] frameData;
    protected static int[] sectionKeys;
    protected static String[] strings;
    protected static int[] globalScript;
    static short screenWidth = 128;
    static short screenHeight = 128;
    static byte musicFlag = 0;
    private byte[] keyMap;
    private Thread thread;
    public int keyCode;
    byte repeatDelay;
    private byte releaseTimer;
    int releaseState;
    int frameCounter;
    int selectedIndex;
    private int pageCount;
    private int lastLine;
    private int menuBottom;
    public byte loadProgress;
    private byte fadeStep;
    private byte stateCount;
    protected Font font;
    protected byte lineHeight;
    byte gameState;
    private byte prevState;
    Vector titleSprites;
    Vector uiSprites;
    protected Vector assetList;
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
    private int pendingAction;
    private boolean loading;
    String[] choiceTexts;
    String[] extraTexts;
    int[] choiceActions;
    int[] choiceOrder;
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
    Vector wrapBuffer;
    int[] colorPalette;
    int repeatSpeed;
    private String[] dialogLines;
    private short[] dialogColors;
    private String[] dialogSub;
    private short dialogWidth;
    private short dialogHeight;
    private short dialogY;
    private short dialogX;
    private byte dialogFlags;
    private byte replyIndex;
    private byte dialogStyle;
    boolean dialogVisible;
    public short[] dialogPortrait;
    boolean leftAligned;
    int dialogResult;
    String[] dialogOptions;
    boolean spareFlagA;
    boolean spareFlagB;
    public int spareA2;
    public int spareB;
    public static boolean repaintEnabled = true;
    boolean busy;
    public boolean inTransition;
    public String[] menuItems;
    public int menuWidth;
    int[] menuCursor;
    public static int volumeLevel = 3;
    public static int spareC = 0;
    public static int menuLocked = 0;
    private byte spareD;
    public int spareE;
    int spareF;
    int loadIndex;
    int leftHud;
    int rightHud;
    public long lastKeyTime;
    public int lastKey;
    public int keyRepeatCount;
    public boolean doubleTapped;
    private static Player player;
    public static boolean soundOn = true;
    public static boolean musicRequested = false;
    private static byte musicState;
    public static byte spareG = 0;
    static byte currentTrack = -1;
    boolean hudVisible = true;
    boolean levelScaling;
    public Player jinglePlayer;
}
