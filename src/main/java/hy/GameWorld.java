package hy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameWorld {
    protected Game game;
    private boolean started = true;
    private String saveName = "sggame";
    private String statName = "sggamestat";
    protected Vector items;
    protected byte[] tileSize = {15, 20};
    protected static int[][] cellData;
    protected short[] cameraPos;
    protected byte dirtyFlags = 127;
    public short[] anchor2;
    private boolean loadFailed = true;
    private static byte[][] blobsA;
    static short[][] blobsB;
    private static byte[][] blobsC;
    private static boolean[] flags2;
    protected static int[] counters = new int[5];
    protected static int level = 1;
    public byte facing = 0;
    protected Player2 hero;
    private Random random;
    private boolean initialized;
    public int[][] cellData2;
    public int extraCount;
    public int[][] deck;
    public int extrasCapacity;
    public int bonus;
    public int[][] slots;
    public int[][] assignedSlots;
    public boolean animating;
    public int moveX;
    public int moveY;
    public final byte mode2;
    protected int[] gold;
    protected int[] itemIds;
    protected int[] altItemIds;
    short[][] altIcons;
    short[][] framesB;
    public boolean dirty3;
    static String[] hintLines = null;
    public String message;
    public int messageTick;
    public byte phase;
    short[] anchor;
    short[] areaRect;
    public int[][] cells;
    public int[] placed;
    public int cursorState;
    int cursorIndex;
    int state;
    boolean useAlt;
    public int columns;
    public int effectY;
    boolean effectActive;
    public int effectTimer;
    public boolean[] unlocked;
    public final byte depth;
    public boolean failed;
    public int[] counterArray;
    boolean busy2;
    static int lastKey = 0;
    int gridCols;
    int gridRows;
    static boolean enabled = true;
    static int fadeHeight = 0;
    int cellWidth2;
    int cellHeight2;
    int colWidth;
    public boolean confirming;
    public final int boxWidth;
    boolean busy;
    short[] currentFrames;
    int frame;
    int selected;
    int menuStyle;
    int highlight;
    int pageOffset;
    public boolean active;

    // Scans the bits of lastKey; indices below 21 return on the first match,
    // indices 21-25 each accept either of two key checks.
    private int findUnlocked(int direction) {
        int result = -1;
        // Low indices return the first match at once. Indices 21-25 keep the scan going, so the
        // last matching one wins. The result is -1 when no set bit matches.
        for (int i = 0; i < 26; ++i) {
            if ((lastKey >> i & 1) != 1) continue;
            if (i < 21) {
                if (this.game.checkKey(i, direction)) {
                    return i;
                }
                continue;
            }
            switch (i) {
                case 21: {
                    if (!this.game.checkKey(12, direction) && !this.game.checkKey(5, direction)) break;
                    result = i;
                    break;
                }
                case 22: {
                    if (!this.game.checkKey(13, direction) && !this.game.checkKey(2, direction)) break;
                    result = i;
                    break;
                }
                case 23: {
                    if (!this.game.checkKey(14, direction) && !this.game.checkKey(8, direction)) break;
                    result = i;
                    break;
                }
                case 24: {
                    if (!this.game.checkKey(15, direction) && !this.game.checkKey(4, direction)) break;
                    result = i;
                    break;
                }
                case 25: {
                    if (!this.game.checkKey(16, direction) && !this.game.checkKey(6, direction)) break;
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Wipes all static progress and resets the hero. It always returns true.
     */
    boolean clearAll() {
        for (int i = 0; i < GameWorld.blobsA.length; ++i) {
            GameWorld.blobsA[i] = null;
        }
        for (int i = 0; i < GameWorld.blobsC.length; ++i) {
            GameWorld.blobsC[i] = null;
        }
        for (int i = 0; i < GameWorld.blobsB.length; ++i) {
            GameWorld.blobsB[i] = null;
        }
        for (int i = 0; i < GameWorld.counters.length; ++i) {
            GameWorld.counters[i] = 0;
        }
        for (int i = 0; i < GameWorld.flags2.length; ++i) {
            GameWorld.flags2[i] = false;
        }
        this.hero.reset();
        this.loadFailed = false;
        return true;
    }

    /**
     * Writes the whole game state as one record. The field order here is the record format and
     * must stay in step with loadGame, which reads the same fields back in the same order.
     */
    boolean saveGame(int gaming, int kind) {
        // With no map data loaded there is nothing to save, so nothing is written and the method
        // reports failure.
        if (GameWorld.cellData == null) {
            return false;
        }
        boolean flag = false;
        Object object = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteStream);
        try {
            try {
                dos.writeBoolean(this.started);
                this.game.writeArray(dos, GameWorld.counters, 1);
                this.game.writeArray(dos, GameWorld.flags2, 4);
                int n = 0;
                // Each blob is stored as a length byte followed by its contents. A length of 0
                // stands for null, so an empty array and a null entry both come back as null after
                // a load.
                while (n < GameWorld.blobsA.length) {
                    if (GameWorld.blobsA[n] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(GameWorld.blobsA[n].length);
                        dos.write(GameWorld.blobsA[n]);
                    }
                    ++n;
                }
                n = 0;
                while (n < GameWorld.blobsB.length) {
                    if (GameWorld.blobsB[n] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(GameWorld.blobsB[n].length);
                        // The element count byte comes first, then the array in the game's own
                        // array encoding (kind 2). loadGame reads the count byte only to tell null
                        // apart from present.
                        this.game.writeArray(dos, GameWorld.blobsB[n], 2);
                    }
                    ++n;
                }
                n = 0;
                while (n < GameWorld.blobsC.length) {
                    if (GameWorld.blobsC[n] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(GameWorld.blobsC[n].length);
                        dos.write(GameWorld.blobsC[n]);
                    }
                    ++n;
                }
                dos.writeInt(GameWorld.level);
                dos.writeInt(this.moveX);
                dos.writeInt(this.moveY);
                dos.writeInt(this.gold[2]);
                dos.writeInt(this.extrasCapacity);
                dos.writeInt(this.bonus);
                dos.writeInt(this.extraCount);
                for (n = 0; n < this.deck.length; ++n) {
                    dos.writeInt(this.deck[n][0]);
                }
                for (n = 0; n < this.slots.length; ++n) {
                    dos.writeInt(this.slots[n][0]);
                }
                for (n = 0; n < this.assignedSlots.length; ++n) {
                    dos.writeInt(this.assignedSlots[n][0]);
                }
                for (n = 0; n < this.unlocked.length; ++n) {
                    dos.writeBoolean(this.unlocked[n]);
                }
                // The old store is deleted only after the whole buffer has been built. Any failure
                // in this block is swallowed, so the record below is still written from whatever
                // made it into the buffer.
                RecordStore.deleteRecordStore(kind == 0 ? this.saveName : this.statName);
            }
            catch (Exception exception) {}
            dos.close();
            byte[] data = byteStream.toByteArray();
            // The store is recreated and holds exactly one record, which is the layout loadGame
            // and deleteSave rely on.
            RecordStore recordStore = RecordStore.openRecordStore(kind == 0 ? this.saveName : this.statName, true);
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
            // Reports success only once the record has been added and the store closed. Any
            // exception leaves this false.
            flag = true;
        }
        catch (Exception exception) {
        }
        return flag;
    }

    /**
     * Always reads the primary save store, whatever arguments are passed.
     */
    boolean loadGame(boolean game, int added) {
        this.game.setWorld(this);
        boolean flag = false;
        Object dis = null;
        // Resources are loaded before the record is parsed, because the map loading below uses
        // them.
        this.loadResources();
        try {
            // Set before anything is read. While it is true, render returns at once, so no frame
            // is drawn from a half-loaded state.
            this.initialized = true;
            RecordStore recordStore = RecordStore.openRecordStore(this.saveName, true);
            int recordID = 1;
            // Record ids start at 1. Ids of deleted records are skipped, and only the first
            // non-empty record is parsed because of the break below.
            while (recordID < recordStore.getNextRecordID()) {
                if (recordStore.getRecordSize(recordID) > 0) {
                    byte[] data = recordStore.getRecord(recordID);
                    if (data != null) {
                        ByteArrayInputStream byteArray = new ByteArrayInputStream(data, 0, data.length);
                        DataInputStream dis2 = new DataInputStream(byteArray);
                        try {
                            this.started = dis2.readBoolean();
                            // The read order mirrors saveGame exactly. Moving or adding a field on
                            // one side only breaks every existing save.
                            GameWorld.counters = (int[])(int[])this.game.readArray(dis2, 0, 1);
                            GameWorld.flags2 = (boolean[])(boolean[])this.game.readArray(dis2, 0, 4);
                            int n = 0;
                            while (n < GameWorld.blobsA.length) {
                                byte length = dis2.readByte();
                                if (length == 0) {
                                    GameWorld.blobsA[n] = null;
                                } else {
                                    GameWorld.blobsA[n] = new byte[length];
                                    dis2.read(GameWorld.blobsA[n]);
                                }
                                ++n;
                            }
                            n = 0;
                            while (n < GameWorld.blobsB.length) {
                                // A zero count byte means the entry was null. Otherwise the array
                                // is read in full by readArray.
                                GameWorld.blobsB[n] = dis2.readByte() == 0 ? null : (short[])(short[])this.game.readArray(dis2, 0, 2);
                                ++n;
                            }
                            n = 0;
                            while (n < GameWorld.blobsC.length) {
                                byte length = dis2.readByte();
                                if (length == 0) {
                                    GameWorld.blobsC[n] = null;
                                } else {
                                    GameWorld.blobsC[n] = new byte[length];
                                    dis2.read(GameWorld.blobsC[n]);
                                }
                                ++n;
                            }
                            GameWorld.level = dis2.readInt();
                            this.moveX = dis2.readInt();
                            this.moveY = dis2.readInt();
                            this.gold[2] = dis2.readInt();
                            this.extrasCapacity = dis2.readInt();
                            this.bonus = dis2.readInt();
                            this.extraCount = dis2.readInt();
                            for (n = 0; n < this.deck.length; ++n) {
                                this.deck[n][0] = dis2.readInt();
                            }
                            for (n = 0; n < this.slots.length; ++n) {
                                this.slots[n][0] = dis2.readInt();
                            }
                            for (n = 0; n < this.assignedSlots.length; ++n) {
                                this.assignedSlots[n][0] = dis2.readInt();
                            }
                            for (n = 0; n < this.unlocked.length; ++n) {
                                this.unlocked[n] = dis2.readBoolean();
                            }
                            // The load counts as successful only if the saved map position can be
                            // rebuilt. A parse error is printed and leaves the result false.
                            if (this.loadMap(this.packedField(2, 0, false), this.moveX, this.moveY, 0)) {
                                this.centerView(this.moveX, this.moveY, true, true);
                                this.packedField(0, 3, true);
                                flag = true;
                                this.loadFailed = false;
                            }
                        }
                        catch (Exception exception) {
                            System.out.println(exception.toString());
                        }
                        dis2.close();
                        break;
                    }
                }
                ++recordID;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
        return flag;
    }

    /**
     * Opens without creating, so this checks for existence without leaving an empty store behind.
     */
    public final boolean hasSave(int saved) {
        Object object = null;
        int count = 0;
        RecordStore store = null;
        boolean flag = false;
        try {
            store = RecordStore.openRecordStore(saved == 0 ? this.saveName : this.statName, false);
            flag = true;
        }
        catch (Exception exception) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
        return flag;
    }

    public final void deleteSave(int saved) {
        // Returns early when the primary save store does not exist, whichever store is named by
        // the argument.
        if (!this.hasSave(0)) {
            return;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(saved == 0 ? this.saveName : this.statName, false);
            // The store is expected to hold a single record with id 1. The store itself is then
            // removed in any case.
            if (recordStore.getNumRecords() == 1) {
                recordStore.deleteRecord(1);
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(saved == 0 ? this.saveName : this.statName);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Returns 0 when the bound is zero or negative. Otherwise the result is the absolute random
     * value modulo i.
     */
    protected int randomBelow(int i) {
        int value = Math.abs(this.random.nextInt());
        int result = 0;
        if (i > 0) {
            result = value % i;
        }
        return result;
    }

    /**
     * The lower bound is inclusive and the upper bound exclusive. For example, (3, 7) gives
     * randomBelow(4) + 3, which is in 3..6.
     */
    protected int randomRange(int i, int j) {
        return this.randomBelow(j - i) + i;
    }

    void render(Graphics g) {
        // Skips drawing while a load is in progress.
        if (this.initialized) {
            return;
        }
        if (Banner.timer == 0) {
            // When the banner timer has run out, the low two dirty bits are forced on so those
            // areas are redrawn this frame.
            this.dirtyFlags = (byte)(this.dirtyFlags | 3);
        }
        g.setColor(0);
        g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        g.translate(this.anchor2[0], this.anchor2[1]);
        if (Player2.paused || Player2.dirty || Player2.debugMode2) {
            if (!this.busy2) {
                g.setColor(0);
                g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
            } else {
                this.paint(g);
            }
        } else {
            this.paint(g);
        }
        if (this.packedField(0, 0, false) == 6) {
            for (int i = 0; i < this.cells.length; ++i) {
                if (this.cells[i][1] != 1) continue;
                // Grid cells are 22 pixels wide and 30 high, starting at y 56, with 7 cells per
                // row. For example, cell 9 is at column 2, row 1, which gives x = 55 and y = 111.
                this.game.drawSprite(g, this.game.iconSprites, 0 + i % 7 * 22 + 11, 56 + i / 7 * 30 + 30 - 5, 17, -1, this.anchor2);
            }
        }
        this.drawSprites(g);
        g.translate(-this.anchor2[0], -this.anchor2[1]);
        // The banner check reads dirtyFlags, so it must come before the flags are cleared below.
        if ((this.dirtyFlags & 4) != 0 && this.packedField(0, 0, false) >= 6 || this.hero.attributes[5] == -1) {
            if (this.packedField(0, 0, false) != 14 && this.packedField(0, 0, false) != 0 && this.packedField(0, 0, false) != 13 && (this.game.fadeLevel < 2 || this.game.fadeLevel > 90)) {
                Banner.paintAll(g);
            }
        }
        if (this.packedField(0, 0, false) == 6) {
            block22: {
                int k;
                block21: {
                    if (this.facing != 1) {
                        this.paintLevels(g);
                    }
                    for (k = 0; k < this.placed.length; ++k) {
                        // Placed markers use 8 per row, unlike the 7 per row of the cells above.
                        this.game.drawSprite(g, this.game.markerSprites, 0 + this.placed[k] % 8 * 22 + 11, 56 + this.placed[k] / 8 * 30 + 30 - 5, 0, -1, this.anchor2);
                    }
                    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    if (this.cursorState == 1) {
                        this.game.drawSprite(g, this.game.iconSprites, 0 + this.counterArray[1] * 22 + 11, 56 + this.counterArray[0] * 30 + 15, 9, 0, this.anchor2);
                        k = 0 + this.counterArray[1] * 22;
                        int n2 = 0 + this.counterArray[1] * 22 + 22 - 4;
                        int n3 = 56 + this.counterArray[0] * 30 + 30;
                        // This clip region spans the cursor's column from 4 pixels inside its left
                        // edge down to the bottom of its row, so the frames are cut to that cell.
                        short[] region = new short[]{(short)(k + 4), 0, (short)n2, (short)n3};
                        if (this.currentFrames == null) break block21;
                        this.game.drawFrames(g, this.currentFrames, 0 + this.counterArray[1] * 22 + 11, 56 + this.counterArray[0] * 30 + 30 - 5, this.frame / 2, -1, region, false, false, true);
                        break block21;
                    }
                    if (this.cursorState == 0) {
                        this.game.drawSprite(g, this.game.iconSprites, this.anchor[0] + this.cursorIndex * this.colWidth + this.cellWidth2 / 2, this.anchor[1] + this.cellHeight2 / 2, 9, 0, this.anchor2);
                    }
                }
                if (this.failed) {
                    this.game.drawString(g, this.game.screenWidth >> 1, this.game.screenHeight - 40, this.message, 2, 17, 3, 5685475, 0);
                    // The failure message stays on screen for just over 10 frames after it is
                    // raised.
                    if (this.game.frameCounter - this.messageTick > 10) {
                        this.failed = false;
                    }
                }
                if (!this.confirming) break block22;
                this.paintText(g);
            }
        }
        // All dirty bits are cleared once the frame's conditional painting is done.
        this.dirtyFlags = 0;
        if (this.active) {
            this.paintBackground(g);
        }
        if (GameWorld.fadeHeight > 0) {
            g.setColor(0);
            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            g.fillRect(0, 0, this.game.screenWidth, GameWorld.fadeHeight);
            g.fillRect(0, this.game.screenHeight - GameWorld.fadeHeight, this.game.screenWidth, GameWorld.fadeHeight);
        }
        if (this.packedField(0, 0, false) == 15) {}
        if (this.facing != 0) {
            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            if (this.facing == 1) {
                this.game.drawSprite(g, this.game.iconSprites, this.game.screenWidth >> 1, this.game.screenHeight >> 1, 15, -1, this.anchor2);
                this.game.drawNumber(g, new short[]{0, (short)(this.game.screenHeight >> 1), (short)this.game.screenWidth, (short)this.game.screenHeight}, GameWorld.level, 1, 20);
            }
            if (this.facing == 2) {
                this.game.drawSprite(g, this.game.iconSprites, this.game.screenWidth >> 1, this.game.screenHeight >> 1, 9, 1, this.anchor2);
            }
        }
        if (this.phase != 0) {
            if (this.phase == 1 && this.state == 1) {
                this.paintLevels(g);
            }
            this.paintState(g);
        }
        if (this.effectActive) {
            this.playAnimation(g, this.game.effectSprite, this.columns, this.effectY - this.effectTimer, 1, false, 2);
            // The effect rises 3 pixels per frame. It ends after 21 frames, when the timer passes
            // 60, and grants 20 to gold[2] once.
            this.effectTimer += 3;
            if (this.effectTimer > 60) {
                this.effectTimer = 0;
                this.effectActive = false;
                this.gold[2] += 20;
            }
        }
    }

    /**
     * The cell index is row * 7 + column, taken from counterArray[0] and counterArray[1]. Each
     * rejection sets a message and its tick for render to show, and returns false.
     */
    public boolean confirmPlacement() {
        if (this.cells[this.counterArray[0] * 7 + this.counterArray[1]][1] == 3) {
            this.failed = true;
            this.message = this.game.getText(6, 0);
            this.messageTick = this.game.frameCounter;
            return false;
        }
        // A cell with state 1 can only be cleared by deck item 54. Clearing it empties both fields
        // and consumes the deck entry.
        if (this.cells[this.counterArray[0] * 7 + this.counterArray[1]][1] == 1) {
            if (this.deck[this.cursorIndex][0] != 54) {
                this.failed = true;
                this.message = this.game.getText(6, 6);
                this.messageTick = this.game.frameCounter;
                return false;
            }
            this.cells[this.counterArray[0] * 7 + this.counterArray[1]][0] = 0;
            this.cells[this.counterArray[0] * 7 + this.counterArray[1]][1] = 0;
            this.cursorState = 0;
            this.resetEntity(this.cursorIndex + 23);
            this.animating = true;
        } else if (this.cells[this.counterArray[0] * 7 + this.counterArray[1]][1] == 2) {
            if (this.deck[this.cursorIndex][0] == 54) {
                this.failed = true;
                this.message = this.game.getText(6, 7);
                this.messageTick = this.game.frameCounter;
                return false;
            }
            // A state 2 cell accepts only item 55, and only while its content field is empty.
            if (this.cells[this.counterArray[0] * 7 + this.counterArray[1]][0] != 0 || this.deck[this.cursorIndex][0] != 55) {
                return false;
            }
            this.spawnSprite(this.deck[this.cursorIndex][0], -this.cameraPos[6] + (0 + this.counterArray[1] * 22 + 11), this.cellData2[this.counterArray[0]][1] * this.tileSize[1] + this.tileSize[1] / 2 - 5, this.deck[this.cursorIndex][0] - 20, 0, 1, 2, false);
            this.cells[this.counterArray[0] * 7 + this.counterArray[1]][1] = 0;
            this.cursorState = 0;
            this.resetEntity(this.cursorIndex + 23);
            this.animating = true;
        } else {
            if (this.deck[this.cursorIndex][0] == 54) {
                this.failed = true;
                this.message = this.game.getText(6, 7);
                this.messageTick = this.game.frameCounter;
                return false;
            }
            // Item 55 on an ordinary cell succeeds only if a kind 55 unit already stands at that
            // row and column. Nothing is changed in that case.
            if (this.deck[this.cursorIndex][0] == 55) {
                int found = 0;
                for (int j = 0; j < this.items.size(); ++j) {
                    Unit unit = (Unit)this.items.elementAt(j);
                    if (unit.getKind() != 55 || unit.row != this.counterArray[0] || unit.column != this.counterArray[1]) continue;
                    found = 1;
                    break;
                }
                if (found != 0) {
                    return true;
                }
                this.failed = true;
                this.message = this.game.getText(6, 8);
                this.messageTick = this.game.frameCounter;
                return false;
            }
            // An occupied cell opens a confirmation box instead of placing. Returning false leaves
            // the deck entry in place until the choice is made.
            if (this.cells[this.counterArray[0] * 7 + this.counterArray[1]][0] != 0) {
                this.confirming = true;
                this.setContent(new String[]{"", "\u662f\u5426\u8986\u76d6\u5df2\u6709\u6c34\u679c"}, (this.game.screenWidth - 176) / 2 + 15, (this.game.screenHeight - 208) / 2 + (208 - 3 * this.game.lineHeight) / 2, 146, 3 * this.game.lineHeight, this.menuStyle, false, 1, false, 5, 6, 0);
                return false;
            }
            this.spawnSprite(this.deck[this.cursorIndex][0], -this.cameraPos[6] + (0 + this.counterArray[1] * 22 + 11), this.cellData2[this.counterArray[0]][1] * this.tileSize[1] + this.tileSize[1] / 2, this.deck[this.cursorIndex][0] - 20, 0, 1, 2, false);
            // The cell stores the item id, so later checks can see that it is occupied.
            this.cells[this.counterArray[0] * 7 + this.counterArray[1]][0] = this.deck[this.cursorIndex][0];
            this.cursorState = 0;
            this.resetEntity(this.cursorIndex + 23);
            this.animating = true;
        }
        return true;
    }

    public void handleKey(int key) {
        this.game.keyDelay = 4;
        this.game.heldKey = -1;
        // The entry count comes from itemIds when useAlt is set and from altItemIds otherwise.
        int count = this.itemIds.length;
        if (!this.useAlt) {
            count = this.altItemIds.length;
        }
        int prev = this.highlight;
        int visible = 5;
        switch (key) {
            case -3: 
            case 52: {
                // The highlight stops at 0 and at count - 1. The page offset starts to move once
                // the highlight passes the 5 visible rows.
                if (this.highlight <= 0) break;
                --this.highlight;
                this.frame = 0;
                if (this.highlight > visible - 1) {
                    --this.pageOffset;
                    break;
                }
                this.pageOffset = 0;
                break;
            }
            case -4: 
            case 54: {
                if (this.highlight >= count - 1) break;
                ++this.highlight;
                if (this.highlight > visible - 1) {
                    ++this.pageOffset;
                    this.frame = 0;
                    break;
                }
                this.pageOffset = 0;
                break;
            }
        }
        this.game.resetInput();
        if (!this.useAlt) {
            if (this.framesB[this.highlight] != null) {
                // Frames advance at half rate, since frame / 2 picks the image, and wrap to 0
                // after the last one.
                if (this.frame / 2 < this.framesB[this.highlight].length) {
                    ++this.frame;
                }
                if (this.frame / 2 >= this.framesB[this.highlight].length) {
                    this.frame = 0;
                }
            }
        } else if (this.altIcons[this.highlight] != null) {
            if (this.frame / 2 < this.altIcons[this.highlight].length) {
                ++this.frame;
            }
            if (this.frame / 2 >= this.altIcons[this.highlight].length) {
                this.frame = 0;
            }
        }
        // Hint text is reloaded only when the highlight actually moved.
        if (prev != this.highlight) {
            String[] text = new String[1];
            text[0] = "";
            int id = this.highlight;
            if (!this.useAlt) {
                // In the non-alternate list, text ids are offset by 14.
                id = this.highlight + 14;
            }
            this.game.loadText(this.game.textData, id, 0, 0, text, false);
            // Lines are split on '|' and wrapped to the width between areaRect[8] and
            // areaRect[10].
            hintLines = this.game.splitLines(text[0], '|', this.areaRect[10] - this.areaRect[8]);
        }
    }
}
