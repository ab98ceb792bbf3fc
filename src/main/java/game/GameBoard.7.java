package game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game board: draws the state screens, moves the camera, shakes the view and
// carries out commands and skills.
public class GameBoard {

    public final byte mode2;
    public final int capacity;

    protected GameCanvas game;
    protected Vector items;

    static short[][] blobsB;

    protected byte[] tileSize = new byte[] { 15, 20 }; // cw, ch

    protected int[] gold;

    protected short[] cameraPos;

    protected byte dirtyFlags = (byte)127;
    protected static int[] counters = new int[5];

    protected static short[][] dataTable;

    public short[] anchor2;
    public byte facing = (byte)0;

    static byte[][] directions = new byte[][] {
        {(byte)0,(byte)1},
        {(byte)1,(byte)0},
        {(byte)0,(byte)-1},
        {(byte)-1,(byte)0}
    };
    public int[][] cellData2;
    public int[][] assignedSlots;

    protected static Vector allUnits;
    protected static Vector effects;
    protected Player2 hero;
    protected Vector floaters;

    static String[] hintLines = null;
    public String message;
    public int messageTick;
    private boolean initialized;

    public int scroll;
    public final byte depth;
    public int cursor;
    public static int[][] levelStats;
    public boolean[] unlocked;
    public boolean failed;
    public boolean dirty3;

    private static byte[][] blobsA;

    boolean busy;

    void paintState2(Graphics g) {

        switch (state) {
            case 1:
                // busy makes the intro play once; after that, the dialog is shown and input is
                // cleared so no stale key press reaches it.
                if (!this.busy) {
                    if (playAnimation(g, game.introAnim, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1, 2, true, 0)) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        this.busy = true;
                        game.resetInput();
                        game.showDialog(game.lineAt(GameCanvas.strings[4], 15), null, 1, 16);
                    }
                }
                break;

            case 2:
                this.game.mode = 5;
                this.game.choice = -1;
                game.drawAnim(g, this.game.uiAnim, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 1, -1);
                if (gold[1] > 0) {
                    // gold[1] of 40 or more draws the current frames. Values 1 to 39 index
                    // levelStats with gold[1] - 1.
                    if (gold[1] >= 40) {
                        if (currentFrames != null) {
                            game.drawFrames(g, currentFrames, mapRect[6],
                                    mapRect[7], frame / 2, -1, anchor2, false, false, true);
                        }
                    } else {
                        game.drawAnim(g, this.game.uiAnim, GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1, 13, levelStats[gold[1] - 1][6]);
                    }
                } else if (gold[5] > 0) {
                    playAnimation(g, this.game.effectAnim,
                            GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, false, 0);
                }

                game.drawText(g, mapRect[4], mapRect[5], this.message,
                        0, 17, 0, 12125436, 8140438);
                break;

            case 3:
                game.drawAnim(g, this.game.uiAnim, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 4, -1);
                paintScroll(g, bannerRect[0],
                        bannerRect[1] + highlight * 32,
                        bannerRect[2],
                        bannerRect[3] + highlight * 32);
                break;

            case 4:
                paintCards(g);
                break;

            case 5: {
                this.game.drawMenu(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
                        this.game.wrapText("声音        "
                                + (GameCanvas.soundOn ? "开" : "关"), GameCanvas.screenWidth - 8),
                        this.game.menuCursor, false, 1);
                // volumeLevel runs from 0 to 5 and is shown as 0 to 100 percent in steps of 20.
                // Each arrow is hidden at its own end of the range.
                this.game.drawText(g, GameCanvas.screenWidth >> 1,
                        (GameCanvas.screenHeight >> 1) + 30,
                        GameCanvas.volumeLevel * 20 + "%", 2, 17, 0, 0, 0);
                if (GameCanvas.menuFocus == 0) {
                    if (GameCanvas.volumeLevel != 0) {
                        // frameCounter / 4 % 2 nudges the arrow by one pixel every four frames.
                        this.game.drawAnim(g, this.game.arrowAnim, (GameCanvas.screenWidth >> 2)
                                + this.game.frameCounter / 4 % 2, (GameCanvas.screenHeight >> 1)
                                + 30, 0, 0);
                    }

                    if (GameCanvas.volumeLevel != 5) {
                        this.game.drawAnim(g, this.game.arrowAnim,
                                GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - this.game.frameCounter
                                        / 4 % 2, (GameCanvas.screenHeight >> 1) + 30, 0, 1);
                    }
                }
                break;
            }

            case 6: {
                int entry = this.game.lookupEntry(this.game.shopData,
                        this.cursor, 1, 0, null, false);
                this.game.drawAnim(g, this.game.uiAnim, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 6, -1);
                int i;
                // Three shop rows are visible, starting at scroll; the row equal to cursor is
                // drawn in the highlight colour.
                for (i = 0; i < 3; ++i) {
                    String text[] = { "" };
                    this.game.lookupEntry(this.game.shopData, this.scroll + i, 0, 0, text, false);
                    if (this.cursor == this.scroll + i) {
                        this.game.drawText(g, menuRect[i * 2],
                                menuRect[i * 2 + 1], text[0], 2, 17, 3, 15013486, 0);
                    } else {
                        this.game.drawText(g, menuRect[i * 2],
                                menuRect[i * 2 + 1], text[0], 2, 17, 3, 1498853, 0);
                    }
                }
                playAnimation(g, this.game.itemAnims[entry], menuRect[6],
                        menuRect[7], 2, false, 1);
                if (this.unlocked[this.cursor]) {
                    this.game.drawAnim(g, this.game.uiAnim, menuRect[6],
                            menuRect[7], 16, -1);
                }

                if (hintLines != null) {
                    for (i = 0; i < hintLines.length; ++i) {
                        this.game.drawString(g, hintLines[i], menuRect[8],
                                menuRect[9] + i * this.game.lineHeight, 0, 0, 0, 0);
                    }
                }

                short[] box = { menuRect[12], menuRect[13], menuRect[14], menuRect[15] };
                this.game.drawNumberBox(g, box, this.gold[2], 1, 0);
                if (this.failed) {
                    this.game.drawText(g, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight - 40, this.message, 2, 17, 3, 5685475, 0);
                    // The failure message stays for more than 10 frames after messageTick, then
                    // clears itself.
                    if (this.game.frameCounter - this.messageTick > 10) {
                        this.failed = false;
                    }
                }

                if (this.confirming) {
                    this.paintText(g);
                }
                break;
            }

            case 7:
                this.game.drawAnim(g, this.game.arrowAnim, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 10, -1);
                this.game.drawAnim(g, this.game.uiAnim,
                        GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 9, 2);
                break;

            default:
                break;
        }

    }

    /**
     * The row gets length + 1 flags, all set to 1. An existing blobsB row is kept as it is. A row
     * length of 0 or less yields null.
     */
    public byte[] allocateRow(int row) {
        byte[] result;
        int length = game.rowLength(row, this);
        if (length > 0) {
            blobsA[row] = new byte[length + 1];
            if (blobsB[row] == null) {
                blobsB[row] = new short[length + 1];
            }

            int index;
            for (index = 0; index < blobsA[row].length; ++index) {
                blobsA[row][index] = (byte)1;
            }

            result = blobsA[row];
        } else {
            result = null;
        }

        return result;
    }

    // Reads or writes one flag of a row, allocating the row first when needed.
    // A negative row is taken from packed slot 2; 8 is returned for an index out of range.
    byte rowFlag(int row, int index, int value, boolean write) {
        // A negative row means the current row stored in packed slot 2.
        if (row < 0) {
            row = packedField(2, 0, false);
        }
        byte[] flags = blobsA[row];
        if (flags == null) {
            flags = allocateRow(row);
        }
        if (index >= 0 && index < flags.length) {
            if (write) {
                flags[index] = (byte) value;
                return 0;
            }
            return flags[index];
        }
        return 8;
    }

    // Slots 0 to 3 are bytes packed into counters[1], higher slots are 16-bit
    // values packed into counters[2].
    int packedField(int slot, int value, boolean write) {
        int result = 0;
        if (write) {
            // Before slot 0 is overwritten, its old value is kept in savedFirstSlot, unless that
            // old value is 13.
            if (slot == 0 && packedField(slot, 0, false) != 13) {
                savedFirstSlot = packedField(slot, 0, false);
            }
            if (slot < 4) {
                int shift = slot * 8;
                counters[1] &= ~(255 << shift);
                counters[1] |= value << shift;
            } else {
                // Java uses only the low five bits of an int shift count. Slot 4 therefore shifts
                // by 0 and slot 5 by 16, so these two slots are the low and high halves of
                // counters[2].
                int shift = slot * 16;
                counters[2] &= ~(65535 << shift);
                counters[2] |= value << shift;
            }
        } else if (slot < 4) {
            result = counters[1] >> slot * 8 & 0xff;
        } else {
            result = counters[2] >> slot * 16 & 0xffff;
        }
        return result;
    }

    public void paintOverlay(Graphics g) {
    }

    public void paintScroll(Graphics g, int leftX, int leftY, int rightX, int rightY) {
        leftX -= game.frameWidth(this.game.uiAnim, 9, 4);
        this.selected++;
        // selected counts calls. In positions 6 to 9 of every 10 calls, the sway grows; otherwise
        // it shrinks toward 0. The left piece moves right and the right piece left by the same
        // sway.
        if (this.selected % 10 > 5) {
            ++this.sway;
            leftX += this.sway;
            rightX -= this.sway;
        } else {
            if (this.sway > 0) {
                --this.sway;
            }

            leftX += this.sway;
            rightX -= this.sway;
        }

        game.drawAnim(g, this.game.uiAnim, leftX, leftY, 9, 4);
        game.drawAnim(g, this.game.uiAnim, rightX, rightY, 9, 5);
    }

    void stepCamera(Slot slot, boolean destroySlot) {
        // Each axis steps toward its target by counters[0] and is clamped so it never overshoots.
        // At 100 with target 95 and step 10, the result is 95, not 90.
        if (this.cameraPos[12] > slot.counters[1]) {
            this.cameraPos[12] = (short)(this.cameraPos[12] - slot.counters[0]);
            if (this.cameraPos[12] < slot.counters[1]) {
                this.cameraPos[12] = (short)slot.counters[1];
            }
        }

        if (this.cameraPos[12] < slot.counters[1]) {
            this.cameraPos[12] = (short)(this.cameraPos[12] + slot.counters[0]);
            if (this.cameraPos[12] > slot.counters[1]) {
                this.cameraPos[12] = (short)slot.counters[1];
            }
        }

        if (this.cameraPos[13] > slot.counters[2]) {
            this.cameraPos[13] = (short)(this.cameraPos[13] - slot.counters[0]);
            if (this.cameraPos[13] < slot.counters[2]) {
                this.cameraPos[13] = (short)slot.counters[2];
            }
        }

        if (this.cameraPos[13] < slot.counters[2]) {
            this.cameraPos[13] = (short)(this.cameraPos[13] + slot.counters[0]);
            if (this.cameraPos[13] > slot.counters[2]) {
                this.cameraPos[13] = (short)slot.counters[2];
            }
        }

        this.centerView(this.cameraPos[12], this.cameraPos[13], false, true);
        // dirtyFlags is forced to 3 here, so the actor list is rebuilt on every step: hero first,
        // then units, then effects.
        this.dirtyFlags = (byte)3;
        if (this.dirtyFlags != 0) {
            this.items.removeAllElements();
            this.addActor(this.hero);
            int index;
            for (index = 0; index < allUnits.size(); ++index) {
                this.addActor((Unit)allUnits.elementAt(index));
            }

            for (index = 0; index < effects.size(); ++index) {
                this.addActor((Unit)effects.elementAt(index));
            }
        }

        // On arrival with destroySlot, the slot gets level 0 and its count goes up. Otherwise the
        // slot's step is zeroed and its level set to 1. Either way facing resets to 0.
        if (slot.counters[1] == this.cameraPos[12] && slot.counters[2] == this.cameraPos[13]) {
            if (destroySlot) {
                slot.level = 0;
                ++slot.count;
                this.facing = (byte)0;
            } else {
                slot.counters[0] = 0;
                slot.level = 1;
                this.facing = (byte)0;
            }
        }

    }

    int[] frameCounters;
	int[] frameIndexes;

    public boolean playAnimation(Graphics g, Vector animData, int x, int y,
			int speed, boolean once, int idx) {
		if (animData != null) {
			short[] frames = (short[]) animData.elementAt(1);
			int totalFrames = frames.length;

			// In once mode the check runs both before and after drawing. The last frame is
			// therefore drawn exactly once, and the next call returns true without drawing.
			if (once && this.frameIndexes[idx] == totalFrames - 1) {
				// Finishing a one-shot animation resets all three channels, not just idx, so any
				// other animation in progress restarts too.
				this.frameCounters = new int[3];
				this.frameIndexes = new int[3];
				return true;
			}

			// The frame advances on every speed-th call; with speed 2 it advances every other
			// call. After the last frame it wraps back to 0.
			if (this.frameCounters[idx] % speed == 0) {
				int newFrame = this.frameIndexes[idx] + 1;
				this.frameIndexes[idx] = newFrame < totalFrames ? newFrame : 0;
			}

			this.game.drawAnim(g, animData, x, y, this.frameIndexes[idx], -1);
			this.frameCounters[idx]++;
			// The call counter wraps after 300 so it stays small; this restarts the speed phase.
			if (this.frameCounters[idx] > 300) {
				this.frameCounters[idx] = 0;
			}

			if (once && this.frameIndexes[idx] == totalFrames - 1) {
				this.frameCounters = new int[3];
				this.frameIndexes = new int[3];
				return true;
			}
		}
		return false;
	}

    public final void paintTile(Graphics g, int imageID,
			int x, int y, int w, int h) {
		int pX = 0;
		int pY = 0;
		int mapTileX = 0;
		int mapTileY = 0;
		// This is a ceiling division into 24-pixel tiles: w = 50 gives 3 columns. The clip cuts
		// off the part of the last tile that overhangs the area.
		int cols = w % 24 == 0 ? w / 24 : w / 24 + 1;
		int rows = h % 24 == 0 ? h / 24 : h / 24 + 1;
		int total = rows * cols;

		g.setClip(x, y, w, h);
		for (int i = 0; i < total; i++) {
			mapTileX = i % cols;
			mapTileY = i / cols;
			pX = x + mapTileX * 24;
			pY = y + mapTileY * 24;
			g.drawImage(this.tileImage, pX, pY, 0);
		}
	}

    public void applyShake(Graphics g, boolean enabled) {
        // Shaking only runs while done is set. Fading clears done once shakeRemaining reaches 0.
        if (!this.done) {
            return;
        }

        int dx = -cameraPos[6];
        int dy = -cameraPos[7];
        if (enabled) {
            // Even ticks translate by +shake and odd ticks by -shake, so each pair cancels out and
            // the view does not drift. shakeRemaining only drops on even ticks.
            if (this.shakeTick % 2 == 0) {
                if (this.shakeFading) {
                    --this.shakeRemaining;
                    if (this.shakeRemaining <= 0) {
                        this.shakeRemaining = 0;
                        this.shakeFading = false;
                        this.done = false;
                    }
                }

                g.translate(this.shakeX, this.focusIndex);
            } else {
                g.translate(-this.shakeX, -this.focusIndex);
            }

            ++this.shakeTick;
        } else {
            // When disabled, the translation is undone back to the origin, whatever earlier frames
            // left behind.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }

    }

    int groupIndex;
	public int focusIndex;

    public boolean confirming;
	Vector pending;
	int state;
	boolean busy2;

    public boolean shakeFading;
	public int shakeX;
	public int shakeRemaining;
	public boolean done;
	public int shakeTick;
	public boolean active;

    int highlight;

    boolean editMode;
    boolean useAlt;

    int skillcd;

    public boolean skillCast;

    public void handleCommand(int cmd) {
        if (cmd == -1) {
            return;
        }

        // Command 10 needs at least one item of type 50 on the board. The loop body only runs when
        // items holds two or more entries, so with the hero alone the command always fails.
        if (cmd == 10) {
            int found = 0;
            for (int index = 0; index < this.items.size() && this.items.size() >= 2; ++index) {
                int type = ((Unit) this.items.elementAt(index)).getType();
                if (type > 40 && type == 50) {
                    found = 1;
                    break;
                }
            }

            if (found == 0) {
                this.failed = true;
                this.message = this.game.stringAt(6, 10);
                this.messageTick = this.game.frameCounter;
                return;
            }
        }

        // Command 7 needs an item with type above 40 that is not 47, 48, 50 or 55.
        if (cmd == 7) {
            int found = 0;
            for (int index = 0; index < this.items.size() && this.items.size() >= 2; ++index) {
                int type = ((Unit) this.items.elementAt(index)).getType();
                if (type > 40 && type != 50 && type != 47 && type != 48 && type != 55) {
                    found = 1;
                    break;
                }
            }

            if (found == 0) {
                this.failed = true;
                this.message = this.game.stringAt(6, 11);
                this.messageTick = this.game.frameCounter;
                return;
            }
        }

        // levelStats is indexed by cmd - 4, so only commands 4 and up may reach this line; column
        // 0 holds the cost.
        if (this.gold[0] < levelStats[cmd - 4][0]) {
            this.failed = true;
            this.message = this.game.stringAt(6, 3);
            this.messageTick = this.game.frameCounter;
            return;
        }

        // The cooldown in levelStats[..][4] is in seconds and is scaled by 1000 to compare with
        // Clock.elapsed. Gold is checked before the cooldown, and it is only deducted once the
        // cooldown has also passed.
        if (Clock.elapsed(cmd - 4) >= levelStats[cmd - 4][4] *
                    1000) {
            this.gold[0] -= levelStats[cmd - 4][0];

            Clock.reset(cmd - 4);
            abilityUnlocked[cmd - 4] = true;
            switch (cmd) {
                case 4:
                    this.spawnEffect(20, 4, 0, -this.cameraPos[6] + (GameCanvas.screenWidth >> 1),
                            (GameCanvas.screenHeight >> 1) + -this.cameraPos[7], 0, true);
                    this.skillCast = true;
                    break;

                case 5:
                    // One effect is spawned per row listed in cellData2[0..4], at that row's
                    // vertical centre. With ch = 20 and row 2, the y value is 2*20 + 10 = 50.
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.cellData2[0][1] * this.tileSize[1] + this.tileSize[1] / 2, levelStats[1][3], true);
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.cellData2[1][1] * this.tileSize[1] + this.tileSize[1] / 2, levelStats[1][3], true);
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.cellData2[2][1] * this.tileSize[1] + this.tileSize[1] / 2, levelStats[1][3], true);
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.cellData2[3][1] * this.tileSize[1] + this.tileSize[1] / 2, levelStats[1][3], true);
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.cellData2[4][1] * this.tileSize[1] + this.tileSize[1] / 2, levelStats[1][3], true);
                    this.skillCast = true;
                    break;

                case 6: {
                    int found = 0;
                    this.skillCast = true;
                    for (int index = 0; index < this.items.size() && this.items.size() >= 2; ++index) {
                        Unit unit = (Unit) this.items.elementAt(index);
                        // Only units with type from 1 to 19 that are not fleeing are targeted.
                        // Each one gets its own effect at its position.
                        if (unit.getType() < 20 && unit.getType() != 0 && !unit.fleeing) {
                            found = 1;
                            this.spawnEffect(24, 6, 0, unit.state[0], unit.state[1], 0, true);
                        }
                    }

                    // With no target, one effect lands 80 to 149 pixels right of the view's left
                    // edge, in one of the five rows picked at random.
                    if (found == 0) {
                        this.spawnEffect(24, 6, 0, -this.cameraPos[6] + 80 + this.randomBelow(70), this.cellData2[this.randomBelow(5)][1] * this.tileSize[1] + this.tileSize[1] / 2, 0, true);
                    }
                    break;
                }

                case 8:
                    for (int index = 0; index < allUnits.size(); ++index) {
                        Unit unit = (Unit)allUnits.elementAt(index);
                        if (unit.getType() < 40 && unit.getType() > 0) {
                            unit.variantIndex = 1;
                            unit.castPhase = 1;
                            unit.setState(unit.stats[8], unit.stats[9]);
                        }
                    }
                    break;

                case 9:
                    for (int index = 0; index < allUnits.size(); ++index) {
                        Unit unit = (Unit)allUnits.elementAt(index);
                        if (unit.getType() < 40 && unit.getType() > 0) {
                            unit.showBubble = true;
                            unit.setState(unit.stats[8], 9);
                        }
                    }
                    break;

                default:
                    break;
            }

        } else {
            this.failed = true;
            this.message = this.game.stringAt(6, 2);
            this.messageTick = this.game.frameCounter;
        }
    }

    Unit spawnEffect(int type, int status, int dir, int col, int row, int range, boolean option) {
        int index = 0;
        int unitType = type;
        // The requested type is matched against bits 4 to 9 of unitInfo for each entry in
        // dataTable[1]. On a match the entry's id is used; if nothing matches, the raw type is
        // passed on unchanged.
        while (index < dataTable[1].length) {
            if ((GameCanvas.unitInfo[dataTable[1][index]] >> 4 & 63) == unitType) {
                unitType = dataTable[1][index];
                break;
            }

            ++index;
        }

        short[][] frames = GameCanvas.unitFrames[unitType];
        Unit effect = new Projectile(this.game.stage, 0, 0, option, null);
        ((Projectile)effect).configure(status, range);
        effect.placeAt(col, row, unitType, 0, null, 2, false);
        effect.setState(dir, 0);
        effects.addElement(effect);
        this.addActor(effect);
        return effect;
    }

    void enterState(int state) {
        this.state = state;
        this.highlight = 0;
        if (this.state == 3) {
            this.highlight = 0;
            this.pageOffset = 0;
        }

        if (state == 4) {
            this.highlight = 0;
            this.pageOffset = 0;
            String[] text;
            if (this.useAlt) {
                text = new String[]{""};
                // With useAlt, help entries start at highlight; otherwise they start 14 further
                // on. The text is split on '|' to fit the width of the area.
                this.game.lookupEntry(this.game.helpData, this.highlight, 0, 0, text, false);
                hintLines = this.game.splitLines(text[0], '|', this.areaRect[10] - this.areaRect[8]);
            } else {
                text = new String[]{""};
                this.game.lookupEntry(this.game.helpData, this.highlight + 14, 0, 0, text, false);
                hintLines = this.game.splitLines(text[0], '|', this.areaRect[10] - this.areaRect[8]);
            }
        }

        if (state == 6) {
            // Entering the shop resets the animation channels, the cursor and the scroll, so the
            // list opens at the top.
            this.frameCounters = new int[3];
            this.frameIndexes = new int[3];
            this.cursor = 0;
            this.scroll = 0;
            String[] text = new String[]{""};
            this.game.lookupEntry(this.game.shopData, 0, 3, 0, text, false);
            hintLines = this.game.splitLines(text[0], '|', this.menuRect[10] - this.menuRect[8]);
        }

    }

  	int pageOffset;

    public void paintBackground(Graphics g) {
        g.setColor(-1);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        active = false;
    }

    static boolean enabled = true;

		int savedFirstSlot;
		public final int gridRows;
		int selected;
		int sway;
		int pendingOutcome;
		short[] currentFrames;
		int frame;
		int[] slotValues;
		static boolean[] abilityUnlocked;

    public void restartLevel(int level, int startX, int startY, int mode) {
        this.hero.selectedIndex = -1;
        // A positive slot 0 turns edit mode off for the restarted level.
        if (this.packedField(0, 0, false) > 0) {
            this.editMode = false;
        }

        initialized = true;
        this.busy2 = false;
        Player2.paused = false;
        this.loadMap(level, startX, startY, mode);
        this.centerView(startX, startY, true, true);
        this.items.removeAllElements();
        this.addActor(this.hero);
        this.dirtyFlags = (byte)3;
        this.hero.clearFlagsB();
        this.pending.removeAllElements();
        int index;
        // Slots 4 and 5 count down by one on each restart. When one reaches 0, a notice is
        // spawned, with the flag true for slot 5.
        for (index = 4; index <= 5; ++index) {
            int value = this.packedField(index, 0, false);
            if (value > 0) {
                --value;
                this.packedField(index, value, true);
                if (value <= 0) {
                    this.spawnNotice(8, index == 5);
                }
            }
        }

        // The hero is added again before units, effects and floaters. This keeps the same order as
        // the rebuild in stepCamera.
        if (this.dirtyFlags != 0 && (this.dirtyFlags & 2) != 0) {
            this.items.removeAllElements();
            this.addActor(this.hero);
            for (index = 0; index < allUnits.size(); ++index) {
                this.addActor((Unit)allUnits.elementAt(index));
            }

            for (index = 0; index < effects.size(); ++index) {
                this.addActor((Unit)effects.elementAt(index));
            }

            for (index = 0; index < this.floaters.size(); ++index) {
                this.addActor((Unit)this.floaters.elementAt(index));
            }
        }

    }

		short[] mapRect;
		short[] areaRect;
		short[] menuRect;
		short[] bannerRect;
		Image tileImage;
}
