package game;

import java.util.Vector;

public class GameBoard {

    protected GameCanvas game;
    private String gameTag = "sggame";
    protected Vector items;
    protected byte[] tileSize = {15, 20};
    protected short[] tileData;
    protected static short[][] dataTable;
    protected String[][] dialogText;
    protected static int[][] eventTable;
    protected short[] cameraPos;
    protected byte dirtyFlags = 127;
    private boolean loadFailed = true;
    protected static int[] counters = new int[5];
    int selectedIndex = -1;
    protected Player2 hero;
    protected static Vector allUnits;
    protected static Vector effects;
    protected Vector particles;
    private boolean initialized;
    static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    private boolean autoRun;
    public int[][] laneData;
    public int slotCount;
    public int[][] unitOptions;
    public int unitCardCount;
    public int itemCount;
    public final byte baseLevel;
    public int[][] unitCards;
    short[][] cardShapes;
    public int[][] itemCards;
    public boolean hasPlaced;
    public final byte maxLevel;
    protected int[] funds;
    public boolean hasPurchased;
    public String message;
    public int messageStart;
    public byte cardMode;
    public int[][] gridCells;
    public int placeMode;
    int cursorIndex;
    public boolean showInfo;
    int menuState;
    public int areaWidth;
    public int areaHeight;
    public final byte stageType;
    public boolean[] powerUps;
    public final byte themeType;
    public final byte difficulty;
    public boolean messageVisible;
    public static int[] quickItems = {-1, -1, -1, -1};
    public int[] placeCursor;
    public int optionCount;
    boolean autoAdvance;
    Vector pending;
    static boolean paused = false;
    boolean busy;
    byte direction;
    static int lastKey = 0;
    static boolean justEntered = false;
    static int keyCode = -1;
    boolean battleMode;
    static boolean keyConsumed = false;
    boolean exitReady;
    boolean exitRequested;
    boolean exitAllowed;
    int levelIndex;
    int stepCount;
    private short anchorX;
    private short anchorY;
    int spawnIndex;
    int loadedCount;
    static boolean enabled = true;
    static int cameraOffset = 0;
    static int viewRange = GameCanvas.screenHeight / 5;
    int fadeCounter;
    int phase;
    int loopIndex;
    int returnCode;
    int savedCount;
    public boolean skipRequested;
    public String speaker;
    int modeIndex;
    public boolean placing;
    int placeTimer;
    int scrollX;
    int messageWidth;
    short[] currentAnim;
    short[][] slotAnims;
    public int animSpeed;
    boolean animDirty;
    int animFrame;
    int[] slotFrames;
    int activeIndex;
    int bonusIndex;
    public int highlight;
    public boolean popupOpen;
    int updateTick;
    int holdCount;

    // Runs one update step of the board for the given key code.
    boolean handleKey2(int key) {
        if (loadFailed) {
            return true;
        }
        counters[0]++;
        int state = packedField(0, 0, false);
        if (initialized) {
            this.game.notifyPlayback(-1);
            initialized = false;
            this.game.notifyPlayback(1);
            this.game.resetInput();
        }
        // While a script is queued (state 13) or a keyed input was already taken, no new key is
        // matched against the locked-key mask.
        if (state != 13 && !keyConsumed) {
            if (lastKey != 0) {
                int index = findUnlocked(key);
                if (index != -1) {
                    // Clears only the matched bit of the mask so the other pending keys still
                    // wait; findUnlocked returns -1 when the key matches none of them.
                    lastKey &= ~(1 << index);
                    if (direction != -1) {
                        hero.update(-1);
                    }
                    keyConsumed = true;
                }
            } else if (battleMode) {
                // In battle mode with no pending keys, a level-6 script entry for event 0 is
                // queued and state 13 is entered, then the method runs again straight away so the
                // entry gets its first step in this same call.
                Slot entry = new Slot(0, 6, cellValue(-1, 0, 0, false), null, false);
                pending.addElement(entry);
                packedField(0, 13, true);
                handleKey2(-1);
                return false;
            }
        }
        // The labelled block lets any branch jump to the shared tail below, which counts down the
        // timers and rebuilds the draw list.
        done: {
            if (keyConsumed) {
                // A consumed key is replayed as -1, so the hero keeps acting on the stored state
                // without any new input.
                handleKey(-1, state);
                justEntered = false;
                // All three exit flags must be set before the consumed-key mode ends; the
                // direction is cleared only once every locked key has been matched.
                if (exitRequested && exitReady && exitAllowed) {
                    if (lastKey == 0) {
                        direction = -1;
                    }
                    keyConsumed = false;
                }
            } else {
                // Cases that break out of turnEnd skip the shared end-of-turn phases below and go
                // straight to the hero refresh.
                turnEnd: {
                    switch (state) {
                        case 0:
                            // Each phase returns after its step, so one state change is spread
                            // over several calls: phase 0 spawns the notice and phase 1 loads and
                            // moves on.
                            switch (phase) {
                                case 0:
                                    spawnNotice(0, false);
                                    return false;
                                case 1:
                                    loadResources();
                                    packedField(0, 1, true);
                                    phase = 0;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        case 1:
                            break;
                        case 2:
                            switch (phase) {
                                case 0:
                                    spawnNotice(0, true);
                                    // Events 0 and 1 are left out of this pass; the loop starts at
                                    // event 2.
                                    loopIndex = 2;
                                    return false;
                                case 1:
                                    // loopIndex moves forward with a, so the pass can stop partway
                                    // and pick up again at the next unprocessed event.
                                    for (int a = loopIndex; a < eventTable.length; a++) {
                                        loopIndex++;
                                        Slot entry = new Slot(a, 0, cellValue(-1, a, 0, false), null);
                                        pending.addElement(entry);
                                        runScriptTask(entry);
                                        // An event whose script did not run to its last command
                                        // stays queued, and state 13 finishes it over the next
                                        // calls.
                                        if (entry != null && eventTable[entry.x] != null && entry.count != eventTable[entry.x].length) {
                                            pending.addElement(entry);
                                            packedField(0, 13, true);
                                        }
                                    }
                                    // Phase 1 repeats until every event has been visited; only
                                    // then does phase 2 go to state 1.
                                    if (eventTable.length == loopIndex) {
                                        phase++;
                                        loopIndex = 0;
                                    }
                                    return false;
                                case 2:
                                    packedField(0, 1, true);
                                    phase = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            break turnEnd;
                        case 4:
                            switch (phase) {
                                case 0:
                                    // The saved value is checked in phase 1: if field 2 did not
                                    // change while events 1 and 0 ran, the board goes to state 6.
                                    savedCount = packedField(2, 0, false);
                                    pending.removeAllElements();
                                    // Event 1 is added before event 0 because state 13 always
                                    // steps the last entry added, so event 0 runs first.
                                    if (eventTable.length > 1) {
                                        Slot entry = new Slot(1, 12, cellValue(-1, 1, 0, false), null);
                                        pending.addElement(entry);
                                        Slot entry2 = new Slot(0, 12, cellValue(-1, 0, 0, false), null);
                                        pending.addElement(entry2);
                                        packedField(0, 13, true);
                                    }
                                    phase++;
                                    return false;
                                case 1:
                                    if (savedCount == packedField(2, 0, false)) {
                                        packedField(0, 6, true);
                                    }
                                    // Clears hero flags 18 to 22, one for each of the five slots.
                                    for (int a = 0; a < 5; a++) {
                                        hero.clearFlag(18 + a);
                                    }
                                    phase = 0;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        case 5:
                            return false;
                        case 6:
                            spawnEvent();
                            switch (key) {
                                case -9:
                                case -6:
                                    if (placing) {
                                        // Remove a unit already standing on the target cell.
                                        for (int a = 0; a < items.size(); a++) {
                                            Unit unit = (Unit) items.elementAt(a);
                                            // A unit is matched on a grid cell by its exact pixel
                                            // centre: x = -cameraPos[6] + column*22 + 11, and y =
                                            // lane row * tileSize[1] + tileSize[1]/2. With
                                            // tileSize[1] = 20 and lane row 3, y = 70.
                                            if (unit.getType() > 40 && unit.state[0] == -cameraPos[6] + (0 + placeCursor[1] * 22 + 11)
                                                    && unit.state[1] == laneData[placeCursor[0]][1] * tileSize[1] + tileSize[1] / 2) {
                                                unit.kill();
                                                break;
                                            }
                                        }
                                        spawnSprite(unitOptions[this.cursorIndex][0], -cameraPos[6] + (0 + placeCursor[1] * 22 + 11),
                                                laneData[placeCursor[0]][1] * tileSize[1] + tileSize[1] / 2, unitOptions[this.cursorIndex][0] - 20, 0, 1, 2,
                                                false);
                                        // The grid is stored flat with 7 columns per lane, so lane
                                        // 2, column 4 is cell 2*7+4 = 18.
                                        gridCells[placeCursor[0] * 7 + placeCursor[1]][0] = unitOptions[this.cursorIndex][0];
                                        placeMode = 0;
                                        // Restarts the cooldown clock for this slot. Slot clocks
                                        // are numbered from 23, after ids 0 to 22.
                                        resetEntity(this.cursorIndex + 23);
                                        hasPlaced = true;
                                        // Only this softkey path subtracts the cost here. The
                                        // select-key path below subtracts it when tryPlace
                                        // succeeds.
                                        funds[0] -= unitOptions[this.cursorIndex][2];
                                        placing = false;
                                        placeTimer = 0;
                                        break;
                                    }
                                    // Stops at once when fewer than two items remain.
                                    for (int a = 0; a < items.size() && items.size() >= 2; a++) {
                                        Unit unit = (Unit) items.elementAt(a);
                                        int type = unit.getType();
                                        // type > 40 is already true whenever type == 50, so only
                                        // type 50 is reset.
                                        if (type > 40 && type == 50) {
                                            ((Building) unit).reset();
                                        }
                                    }
                                    // Setting dirtyFlags to 0 stops the draw-list rebuild at the
                                    // end of this call while the menu opens.
                                    dirtyFlags = 0;
                                    packedField(0, 14, true);
                                    prepareMenu();
                                    this.game.menuOffset = 0;
                                    selectMenuPage(3);
                                    this.game.resetInput();
                                    break;
                                case -8:
                                case -7:
                                    if (placing) {
                                        placing = false;
                                        placeTimer = 0;
                                        break;
                                    }
                                    if (placeMode == 1) {
                                        placeMode = 0;
                                    }
                                    break;
                                case -5:
                                case 53:
                                    if (placing) {
                                        // Remove a unit already standing on the target cell.
                                        for (int a = 0; a < items.size(); a++) {
                                            Unit unit = (Unit) items.elementAt(a);
                                            if (unit.getType() > 40 && unit.state[0] == -cameraPos[6] + (0 + placeCursor[1] * 22 + 11)
                                                    && unit.state[1] == laneData[placeCursor[0]][1] * tileSize[1] + tileSize[1] / 2) {
                                                unit.kill();
                                                break;
                                            }
                                        }
                                        spawnSprite(unitOptions[this.cursorIndex][0], -cameraPos[6] + (0 + placeCursor[1] * 22 + 11),
                                                laneData[placeCursor[0]][1] * tileSize[1] + tileSize[1] / 2, unitOptions[this.cursorIndex][0] - 20, 0, 1, 2, false);
                                        gridCells[placeCursor[0] * 7 + placeCursor[1]][0] = unitOptions[this.cursorIndex][0];
                                        placeMode = 0;
                                        resetEntity(this.cursorIndex + 23);
                                        hasPlaced = true;
                                        placing = false;
                                        placeTimer = 0;
                                        break;
                                    }
                                    if (placeMode == 0) {
                                        // Still cooling down since the last placement.
                                        if (Clock.elapsed(this.cursorIndex + 23) <= (powerUps[7] ? 1 : unitOptions[this.cursorIndex][1]) * 1000 && hasPlaced) {
                                            messageVisible = true;
                                            message = this.game.stringAt(6, 2);
                                            messageStart = this.game.frameCounter;
                                            break;
                                        }
                                        if (funds[0] >= unitOptions[this.cursorIndex][2]) {
                                            // An empty slot (unit id 0) can be paid for, but it
                                            // never starts placement mode.
                                            if (unitOptions[this.cursorIndex][0] != 0) {
                                                placeMode = 1;
                                                currentAnim = slotAnims[this.cursorIndex];
                                            }
                                            break;
                                        }
                                        messageVisible = true;
                                        message = this.game.stringAt(6, 3);
                                        messageStart = this.game.frameCounter;
                                        break;
                                    }
                                    if (placeMode == 1 && tryPlace()) {
                                        funds[0] -= unitOptions[this.cursorIndex][2];
                                    }
                                    break;
                                case -4:
                                case 54:
                                    if (placing) {
                                        break;
                                    }
                                    if (placeMode == 0) {
                                        // Moving right wraps back to slot 0 at the first empty
                                        // slot or past optionCount, so the cursor only visits the
                                        // filled slots at the front.
                                        if (this.cursorIndex + 1 < optionCount) {
                                            if (unitOptions[this.cursorIndex + 1][0] != 0) {
                                                this.cursorIndex++;
                                                break;
                                            }
                                            this.cursorIndex = 0;
                                            break;
                                        }
                                        this.cursorIndex = 0;
                                        break;
                                    }
                                    // The placement column wraps across 0 to 6, matching the 7
                                    // columns per lane.
                                    placeCursor[1] = placeCursor[1] < 6 ? placeCursor[1] + 1 : 0;
                                    break;
                                case -3:
                                case 52:
                                    if (placing) {
                                        break;
                                    }
                                    if (placeMode == 0) {
                                        if (this.cursorIndex == 0) {
                                            // Moving left from slot 0 goes to the slot just before
                                            // the first empty one. If no slot is empty, the cursor
                                            // stays at 0.
                                            for (int a = 0; a < unitOptions.length; a++) {
                                                if (unitOptions[a][0] == 0) {
                                                    this.cursorIndex = a - 1;
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        this.cursorIndex = this.cursorIndex > 0 ? this.cursorIndex - 1 : optionCount - 1;
                                        break;
                                    }
                                    placeCursor[1] = placeCursor[1] > 0 ? placeCursor[1] - 1 : 6;
                                    break;
                                case -2:
                                case 56:
                                    if (placing || placeMode == 0) {
                                        break;
                                    }
                                    // The lane wraps across 0 to 4, so there are five lanes.
                                    placeCursor[0] = placeCursor[0] < 4 ? placeCursor[0] + 1 : 0;
                                    break;
                                case -1:
                                case 50:
                                    if (placing || placeMode == 0) {
                                        break;
                                    }
                                    placeCursor[0] = placeCursor[0] > 0 ? placeCursor[0] - 1 : 4;
                                    break;
                                case 49:
                                    // Keys 1, 3, 7 and 9 buy the item in quick slots 0 to 3. A
                                    // slot holding -1 is empty.
                                    if (placing || quickItems[0] == -1) {
                                        break;
                                    }
                                    buyBuilding(quickItems[0]);
                                    break;
                                case 51:
                                    if (placing || quickItems[1] == -1) {
                                        break;
                                    }
                                    buyBuilding(quickItems[1]);
                                    break;
                                case 55:
                                    if (placing || quickItems[2] == -1) {
                                        break;
                                    }
                                    buyBuilding(quickItems[2]);
                                    break;
                                case 57:
                                    if (placing || quickItems[3] == -1) {
                                        break;
                                    }
                                    buyBuilding(quickItems[3]);
                                    break;
                                default:
                                    break;
                            }
                            // Input is cleared after every key so a held key does not repeat on
                            // the next call.
                            this.game.resetInput();
                            if (placing) {
                                break done;
                            }
                            if (slotAnims != null) {
                                for (int a = 0; a < slotAnims.length; a++) {
                                    // Slot animations only advance on frames that are a multiple
                                    // of animSpeed. animSpeed must not be zero.
                                    if (slotAnims[a] != null && this.game.frameCounter % animSpeed == 0) {
                                        // Each animation frame is shown for two ticks (index =
                                        // counter / 2), and the counter returns to 0 after the
                                        // last frame.
                                        if (this.slotFrames[a] / 2 < slotAnims[a].length) {
                                            this.slotFrames[a]++;
                                        }
                                        if (this.slotFrames[a] / 2 >= slotAnims[a].length) {
                                            this.slotFrames[a] = 0;
                                        }
                                    }
                                }
                            }
                            if (currentAnim != null) {
                                if (animFrame / 2 < currentAnim.length) {
                                    animFrame++;
                                }
                                if (animFrame / 2 >= currentAnim.length) {
                                    animFrame = 0;
                                }
                            }
                            updateQuests();
                            notifyEntities(key);
                            break done;
                        case 7:
                            return false;
                        case 8:
                            packedField(0, 6, true);
                            return false;
                        case 9:
                            packedField(0, 6, true);
                            return false;
                        case 10:
                            return false;
                        case 13: {
                            Slot entry = null;
                            if (pending.size() > 0) {
                                // The last entry added is the one stepped, so the pending list
                                // works as a stack.
                                entry = (Slot) pending.elementAt(pending.size() - 1);
                                entry.finish();
                            }
                            // With nothing pending, script mode ends and the board goes back to
                            // the state stored in returnCode.
                            if (entry == null) {
                                busy = false;
                                enabled = true;
                                packedField(0, returnCode, true);
                                GameCanvas.repaintEnabled = true;
                                break done;
                            }
                            if (skipRequested) {
                                // A skip ends the current entry at once only while it is waiting
                                // for input (level 11 or 12) or on a dialog of kind 4. Any other
                                // non-zero level just releases the hero.
                                if (entry.level != 11 && entry.level != 12 && entry.level != 11 && (entry.level != 1 || entry.counters[4] != 4)) {
                                    if (entry.level != 0) {
                                        hero.isLocked = false;
                                        hero.frozen = false;
                                        hero.wasEnd = true;
                                        skipRequested = false;
                                    }
                                } else {
                                    packedField(0, 13, true);
                                    direction = -1;
                                    entry.level = 0;
                                    entry.count++;
                                    hero.isLocked = false;
                                    hero.frozen = false;
                                    hero.wasEnd = true;
                                    lastKey = 0;
                                    justEntered = true;
                                }
                            }
                            switch (entry.level) {
                                case 0:
                                    runScriptTask(entry);
                                    break done;
                                case 1: {
                                    if (entry.counters[4] == 1) {
                                        autoAdvance = false;
                                    }
                                    enabled = false;
                                    // counters[3] picks the dialog text, counters[5] the line
                                    // within it, and counters[4] the dialog kind.
                                    String[] values = this.game.splitLines(dialogText[entry.x][entry.counters[3]]);
                                    int count = values.length;
                                    short[] symbol = null;
                                    char firstChar = values[entry.counters[5]].charAt(0);
                                    boolean hasFrame = false;
                                    int speakerIndex = -1;
                                    // A leading '@' selects the portrait shown with the line.
                                    if (firstChar == '@') {
                                        hasFrame = true;
                                        values[entry.counters[5]] = values[entry.counters[5]].substring(1);
                                        int index = values[entry.counters[5]].indexOf("@");
                                        // Text without a closing '@' makes indexOf return -1, and
                                        // substring then throws.
                                        int what = Integer.parseInt(values[entry.counters[5]].substring(0, index));
                                        this.game.mirrorFlag = what == 1;
                                        values[entry.counters[5]] = values[entry.counters[5]].substring(index + 1);
                                        try {
                                            symbol = (short[]) this.game.imageSets[what].elementAt(1);
                                        } catch (Exception e) {
                                        }
                                    }
                                    // A '^' section names the unit the camera moves to.
                                    if (!hasFrame && firstChar == '^') {
                                        values[entry.counters[5]] = values[entry.counters[5]].substring(1);
                                        int index = values[entry.counters[5]].indexOf("^");
                                        speakerIndex = Integer.parseInt(values[entry.counters[5]].substring(0, index));
                                        values[entry.counters[5]] = values[entry.counters[5]].substring(index + 1);
                                    } else if (hasFrame && values[entry.counters[5]].charAt(0) == '^') {
                                        values[entry.counters[5]] = values[entry.counters[5]].substring(1);
                                        int index = values[entry.counters[5]].indexOf("^");
                                        speakerIndex = Integer.parseInt(values[entry.counters[5]].substring(0, index));
                                        values[entry.counters[5]] = values[entry.counters[5]].substring(index + 1);
                                    }
                                    // Only dialog kind 0 takes a "Name:" prefix from the line.
                                    // Every other kind clears the speaker.
                                    if (entry.counters[4] == 0) {
                                        int index = values[entry.counters[5]].indexOf(":");
                                        if (index != -1) {
                                            speaker = values[entry.counters[5]].substring(0, index);
                                            values[entry.counters[5]] = values[entry.counters[5]].substring(index + 1);
                                        } else {
                                            speaker = null;
                                        }
                                    } else {
                                        speaker = null;
                                    }
                                    // Before a line is shown, the camera pans to the speaker for
                                    // 16 steps (level 5). If no unit has that id, the target stays
                                    // -1,-1.
                                    if (entry.counters[0] != 0 && speakerIndex != -1) {
                                        short px = -1;
                                        short py = -1;
                                        if (speakerIndex != 0) {
                                            for (int b = 0; b < allUnits.size(); b++) {
                                                Unit unit = (Unit) allUnits.elementAt(b);
                                                if (unit.stats[7] == speakerIndex) {
                                                    px = unit.state[0];
                                                    py = unit.state[1];
                                                    break;
                                                }
                                            }
                                        } else {
                                            px = hero.state[0];
                                            py = hero.state[1];
                                        }
                                        entry.counters[0] = 16;
                                        entry.counters[1] = px;
                                        entry.counters[2] = py;
                                        entry.level = 5;
                                        enabled = true;
                                        break done;
                                    }
                                    // Auto-advance skips to the last line, panning on the hero
                                    // first.
                                    if (autoAdvance) {
                                        if (entry.counters[5] != count - 1) {
                                            short px = hero.state[0];
                                            short py = hero.state[1];
                                            entry.counters[0] = 16;
                                            entry.counters[1] = px;
                                            entry.counters[2] = py;
                                            entry.level = 5;
                                            enabled = true;
                                            entry.counters[5] = count - 1;
                                            break done;
                                        }
                                    } else if (!entry.visible) {
                                        entry.visible = true;
                                        // Input is enabled again only on the last line, and never
                                        // for kind 4.
                                        if (entry.counters[5] + 1 >= count && entry.counters[4] != 4) {
                                            enabled = true;
                                        }
                                        this.game.dialogIcons = null;
                                        this.game.showDialog(values[entry.counters[5]], symbol, entry.counters[4], entry.counters[5] == 0);
                                        break done;
                                    }
                                    entry.counters[5]++;
                                    entry.counters[0] = 16;
                                    entry.visible = false;
                                    if (entry.counters[5] >= count) {
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                }
                                case 2:
                                    if (this.game.dialogCursor == 0) {
                                        // Bits 15 to 19 of the event command hold the prompt's
                                        // text index. For example, 0x28000 >> 15 & 0x1f = 5.
                                        int textIndex = eventTable[entry.x][entry.count] >> 15 & 0x1f;
                                        this.game.showMessage(dialogText[entry.x][textIndex], 5);
                                        break done;
                                    }
                                    // Choice 1 queues the level-9 fade and any other choice queues
                                    // the level-10 wait, both for the same event. The prompt
                                    // itself always ends.
                                    if (this.game.dialogCursor == 1) {
                                        Slot entry2 = new Slot(entry.x, 9, cellValue(-1, entry.x, 0, false), entry.owner);
                                        pending.addElement(entry2);
                                    } else {
                                        Slot entry2 = new Slot(entry.x, 10, cellValue(-1, entry.x, 0, false), entry.owner);
                                        pending.addElement(entry2);
                                    }
                                    entry.level = 0;
                                    entry.count++;
                                    break done;
                                case 4:
                                    stepCamera(entry, true);
                                    break done;
                                case 5:
                                    stepCamera(entry, false);
                                    break done;
                                case 6:
                                    // Runs backwards because stepPath may remove a unit from
                                    // entry.items.
                                    for (int a = entry.items.size() - 1; a >= 0; a--) {
                                        ((Unit) entry.items.elementAt(a)).stepPath(entry);
                                    }
                                    if (entry.items.size() == 0) {
                                        entry.items.removeAllElements();
                                        dirtyFlags = 3;
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                case 7: {
                                    for (int a = 0; a < entry.items.size(); a++) {
                                        Unit unit = (Unit) entry.items.elementAt(a);
                                        // The per-frame delay is the low 4 bits of typeInfo times
                                        // animSpeed. A delay under 2 moves the frame forward every
                                        // tick.
                                        int delay = (unit.typeInfo & 0xf) * unit.animSpeed;
                                        if (delay < 2 || unit.state[3] % delay == 0) {
                                            unit.state[9]++;
                                        }
                                        unit.state[3]++;
                                    }
                                    for (int a = entry.items.size() - 1; a >= 0; a--) {
                                        Unit unit = (Unit) entry.items.elementAt(a);
                                        // A unit leaves the list once its frame index passes the
                                        // length of its current animation. The step ends when the
                                        // list is empty.
                                        if (unit.state[9] >= unit.frames[unit.state[5]].length) {
                                            entry.items.removeElement(unit);
                                        }
                                    }
                                    if (entry.items.size() == 0) {
                                        entry.items.removeAllElements();
                                        dirtyFlags = 3;
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                }
                                case 8: {
                                    short type = dataTable[1][entry.counters[0]];
                                    short[][] anims = GameCanvas.animTable[type];
                                    if (animFrame / 2 < anims[entry.counters[1]].length) {
                                        currentAnim = anims[entry.counters[1]];
                                        animFrame++;
                                    }
                                    if (animFrame / 2 >= anims[entry.counters[1]].length) {
                                        entry.counters[3]++;
                                        animFrame = 0;
                                        currentAnim = null;
                                        animDirty = false;
                                        dirtyFlags = 3;
                                    }
                                    // The animation repeats until counters[3] reaches the count in
                                    // counters[2]. If the count is 0, it never matches once the
                                    // first pass has run.
                                    if (entry.counters[3] == entry.counters[2]) {
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                }
                                case 9:
                                    if (autoRun) {
                                        // Over fadeCounter 5..0 the offset moves across viewRange
                                        // in fifths: inward while autoRun is set, outward
                                        // otherwise. With viewRange 64 and fadeCounter 2, autoRun
                                        // gives 38.
                                        cameraOffset = (5 - fadeCounter) * viewRange / 5;
                                    } else {
                                        cameraOffset = fadeCounter * viewRange / 5;
                                    }
                                    // The post-decrement lets the step at 0 run before the entry
                                    // ends, so fadeCounter finishes at -1.
                                    if (fadeCounter-- == 0) {
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                case 10:
                                    if (!popupOpen) {
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                case 11: {
                                    boolean ok = false;
                                    if (lastKey != 0) {
                                        int index = findUnlocked(key);
                                        // Key -7 skips the whole waiting script and returns to
                                        // state 6 through returnCode. It also sets skipRequested,
                                        // which the code above reads.
                                        if (key == -7) {
                                            packedField(0, 13, true);
                                            direction = -1;
                                            entry.level = 0;
                                            entry.count++;
                                            this.game.resetInput();
                                            hero.isLocked = false;
                                            hero.wasEnd = true;
                                            hero.frozen = false;
                                            skipRequested = true;
                                            lastKey = 0;
                                            justEntered = true;
                                            returnCode = 6;
                                        } else {
                                            skipRequested = false;
                                        }
                                        if (index != -1) {
                                            ok = true;
                                            lastKey &= ~(1 << index);
                                            justEntered = true;
                                            // Level 12 falls through to the key handling below,
                                            // letting the hero act on the matched key.
                                            entry.level = 12;
                                        }
                                    }
                                    if (!ok) {
                                        break done;
                                    }
                                    break;
                                }
                                case 12:
                                    break;
                                case 13: {
                                    int rows = 4;
                                    int columns = 5;
                                    // menuState -1 closes the card menu and ends the entry, but
                                    // the key below is still handled in this same call.
                                    if (menuState == -1) {
                                        menuState = 0;
                                        showInfo = false;
                                        message = "";
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    int oldIndex = this.cursorIndex;
                                    switch (key) {
                                        case -6:
                                        case -5:
                                        case 53:
                                            if (menuState == 1) {
                                                if (cardMode == 1) {
                                                    // Equip or unequip a unit card.
                                                    if (unitCards[this.cursorIndex][0] == 0) {
                                                        break;
                                                    }
                                                    if (unitCards[this.cursorIndex][1] != -1) {
                                                        unitOptions[unitCards[this.cursorIndex][1]][0] = 0;
                                                        unitOptions[unitCards[this.cursorIndex][1]][1] = 0;
                                                        unitOptions[unitCards[this.cursorIndex][1]][2] = 0;
                                                        slotAnims[unitCards[this.cursorIndex][1]] = null;
                                                        unitCards[this.cursorIndex][1] = -1;
                                                        break;
                                                    }
                                                    int insertIndex = this.slotCount;
                                                    // The last empty slot below slotCount is reused. If
                                                    // none is empty, the card is added after the filled
                                                    // slots.
                                                    for (int b = 0; b < this.slotCount; b++) {
                                                        if (unitOptions[b][0] == 0) {
                                                            insertIndex = b;
                                                        }
                                                    }
                                                    if (insertIndex == this.slotCount && this.slotCount >= unitOptions.length) {
                                                        break;
                                                    }
                                                    // Cards 42 and 44 need hasPurchased. Without it a
                                                    // prompt is shown and nothing is equipped.
                                                    if (!hasPurchased && (unitCards[this.cursorIndex][0] == 42 || unitCards[this.cursorIndex][0] == 44)) {
                                                        this.game.resetInput();
                                                        this.game.showPrompt(this.game.lineAt(GameCanvas.strings[6], 9), null, 1, 16);
                                                        enabled = true;
                                                        break;
                                                    }
                                                    unitOptions[insertIndex][0] = unitCards[this.cursorIndex][0];
                                                    int entryLength = ((int[]) Main.canvas.entryTable.elementAt(1)).length;
                                                    // Unit ids start at 20 in the entry table: field 11
                                                    // is the cooldown and field 9 the cost.
                                                    int index = unitOptions[insertIndex][0] - 20;
                                                    unitOptions[insertIndex][1] = Main.canvas.readEntry(Main.canvas.entryTable, index, 11, 0, null, false);
                                                    unitOptions[insertIndex][2] = Main.canvas.readEntry(Main.canvas.entryTable, index, 9, 0, null, false);
                                                    slotAnims[insertIndex] = cardShapes[this.cursorIndex];
                                                    unitCards[this.cursorIndex][1] = insertIndex;
                                                    if (insertIndex == this.slotCount) {
                                                        this.slotCount++;
                                                    }
                                                    break;
                                                }
                                                if (cardMode == 2 && this.cursorIndex < itemCount) {
                                                    // Assign or release a quick item slot.
                                                    if (itemCards[this.cursorIndex][1] != -1) {
                                                        quickItems[itemCards[this.cursorIndex][1]] = -1;
                                                        itemCards[this.cursorIndex][1] = -1;
                                                        break;
                                                    }
                                                    // An item goes into the first free quick slot. If
                                                    // all four are taken, nothing happens.
                                                    for (int b = 0; b < quickItems.length; b++) {
                                                        if (quickItems[b] == -1) {
                                                            quickItems[b] = itemCards[this.cursorIndex][0];
                                                            itemCards[this.cursorIndex][1] = b;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case -4:
                                        case 54:
                                            if (menuState == 1 && this.cursorIndex < unitCards.length - 1) {
                                                this.cursorIndex++;
                                            }
                                            break;
                                        case -3:
                                        case 52:
                                            if (menuState == 1 && this.cursorIndex > 0) {
                                                this.cursorIndex--;
                                            }
                                            break;
                                        case -2:
                                        case 56:
                                            // The grid is 5 columns by 4 rows, so down only works
                                            // from rows 0 to 2.
                                            if (menuState == 1 && this.cursorIndex / columns < rows - 1) {
                                                this.cursorIndex += columns;
                                            }
                                            break;
                                        case -1:
                                        case 50:
                                            if (menuState == 1 && this.cursorIndex / columns > 0) {
                                                this.cursorIndex -= columns;
                                            }
                                            break;
                                        case 48:
                                            if (menuState == 1) {
                                                if (cardMode == 1) {
                                                    // Confirming the unit page needs every slot filled,
                                                    // and slotCount must reach the number of options.
                                                    boolean flag = true;
                                                    for (int b = 0; b < unitOptions.length; b++) {
                                                        // Each slot clock is penalised before the check,
                                                        // even when the check fails.
                                                        Clock.penalize(b + 23);
                                                        if (unitOptions[b][0] == 0) {
                                                            flag = false;
                                                        }
                                                    }
                                                    if (this.slotCount >= unitOptions.length && flag) {
                                                        menuState = 2;
                                                        this.game.choiceIndex = -1;
                                                        this.game.choiceValue = -1;
                                                        this.cursorIndex = 0;
                                                    }
                                                    break;
                                                }
                                                for (int b = 0; b < 23; b++) {
                                                    Clock.penalize(b);
                                                }
                                                menuState = 2;
                                                this.game.choiceIndex = -1;
                                                this.game.choiceValue = -1;
                                                this.cursorIndex = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.game.resetInput();
                                    // The description only reloads when the cursor moved, and it
                                    // starts scrolling in from the right edge.
                                    if (oldIndex != this.cursorIndex) {
                                        String[] text = {""};
                                        if (cardMode == 1) {
                                            if (this.cursorIndex < unitCardCount) {
                                                Main.canvas.readEntry(Main.canvas.entryTable, cardShapes[this.cursorIndex][0] - 20, 16, 0, text, false);
                                                message = text[0];
                                                scrollX = GameCanvas.screenWidth;
                                                messageWidth = this.game.font.stringWidth(message);
                                            } else {
                                                message = "";
                                            }
                                        } else if (this.cursorIndex < itemCount) {
                                            Main.canvas.readEntry(Main.canvas.itemTable, itemCards[this.cursorIndex][0] - 4, 8, 0, text, false);
                                            message = text[0];
                                            scrollX = GameCanvas.screenWidth;
                                            messageWidth = this.game.font.stringWidth(message);
                                        } else {
                                            message = "";
                                        }
                                    }
                                    if (cardMode == 1 && slotAnims != null) {
                                        for (int a = 0; a < slotAnims.length; a++) {
                                            if (slotAnims[a] != null && this.game.frameCounter % animSpeed == 0) {
                                                if (this.slotFrames[a] / 2 < slotAnims[a].length) {
                                                    this.slotFrames[a]++;
                                                }
                                                if (this.slotFrames[a] / 2 >= slotAnims[a].length) {
                                                    this.slotFrames[a] = 0;
                                                }
                                            }
                                        }
                                    }
                                    break done;
                                }
                                default:
                                    break done;
                            }
                            switch (key) {
                                case 49:
                                case 51:
                                case 55:
                                case 57:
                                    // Quick-item keys freeze the hero so the key does not also
                                    // move it.
                                    hero.frozen = true;
                                    break;
                                default:
                                    break;
                            }
                            enabled = true;
                            // A stored keyCode replaces the live key for a single call and is then
                            // cleared.
                            if (keyCode != -1) {
                                key = keyCode;
                            }
                            handleKey(key, returnCode);
                            keyCode = -1;
                            justEntered = false;
                            // After the action, the entry ends if no locked keys remain. Otherwise
                            // it goes back to waiting (level 11).
                            if (exitRequested && exitReady && exitAllowed) {
                                if (lastKey == 0) {
                                    packedField(0, 13, true);
                                    direction = -1;
                                    entry.level = 0;
                                    entry.count++;
                                    this.game.resetInput();
                                } else {
                                    entry.level = 11;
                                }
                            }
                            break done;
                        }
                        case 14:
                            counters[3]++;
                            handleState(key);
                            this.game.resetInput();
                            break done;
                        case 15:
                            switch (key) {
                                case -9:
                                case -8:
                                case -7:
                                case -6:
                                    packedField(0, returnCode, true);
                                    hero.clearFlagsB();
                                    this.game.resetInput();
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        default:
                            break done;
                    }
                    switch (phase) {
                        case 0:
                            spawnNotice(1, true);
                            loadedCount = 0;
                            return false;
                        case 1:
                            notifyMonsters(1);
                            if (loadedCount == allUnits.size()) {
                                phase++;
                                loopIndex = 2;
                            }
                            return false;
                        case 2: {
                            int a = loopIndex;
                            // Only events from 2 up that no unit owns through stats[7] are run at
                            // end of turn.
                            while (a < eventTable.length) {
                                // Count the units that do not own this event.
                                int count = 0;
                                // The loop stops at the first owner, so count equals the unit
                                // count only when no unit owns event a.
                                for (int b = 0; b < allUnits.size() && a != ((Unit) allUnits.elementAt(b)).stats[7]; b++) {
                                    count++;
                                }
                                if (count == allUnits.size()) {
                                    Slot entry = new Slot(a, 1, cellValue(-1, a, 0, false), null);
                                    pending.addElement(entry);
                                    runScriptTask(entry);
                                    if (entry != null && eventTable[entry.x] != null && entry.count != eventTable[entry.x].length) {
                                        pending.addElement(entry);
                                        packedField(0, 13, true);
                                    }
                                }
                                a++;
                                loopIndex++;
                            }
                            if (loopIndex == eventTable.length) {
                                packedField(0, 3, true);
                                phase = 0;
                                loopIndex = 0;
                                break;
                            }
                            return false;
                        }
                        default:
                            break;
                    }
                    // Bits 0 to 2 make the next call rebuild the draw list.
                    dirtyFlags |= 7;
                }
                hero.refresh();
                packedField(0, 4, true);
            }
        }
        // Fields 4 and 5 are countdowns. A notice fires when one reaches 0, and field 5 sets the
        // notice flag.
        for (int a = 4; a <= 5; a++) {
            int q = packedField(a, 0, false);
            if (q > 0) {
                q--;
                packedField(a, q, true);
                if (q <= 0) {
                    spawnNotice(8, a == 5);
                }
            }
        }
        // The hero is added last, after units, effects and particles.
        if (dirtyFlags != 0 && (dirtyFlags & 2) != 0) {
            // Rebuild the draw list from units, effects, particles and the hero.
            items.removeAllElements();
            for (int a = 0; a < allUnits.size(); a++) {
                addActor((Unit) allUnits.elementAt(a));
            }
            for (int a = 0; a < effects.size(); a++) {
                addActor((Unit) effects.elementAt(a));
            }
            for (int a = 0; a < particles.size(); a++) {
                addActor((Unit) particles.elementAt(a));
            }
            addActor(hero);
        }
        return false;
    }
}
