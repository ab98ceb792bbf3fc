package game;
import java.util.Vector;

public class GameBoard
{
  protected GameCanvas game;
  protected Vector items;
  protected String label;
  protected byte[] data;
  protected static short[][] dataTable;
  protected static int[][] eventTable;
  protected static int[][] cellData;
  protected short[] cameraPos;
  protected byte dirtyFlags = 127;
  private boolean loadFailed = true;
  private static byte[][] blobsA;
  static short[][] blobsB;
  protected static int[] counters = new int[5];
  protected static int level = 1;
  public byte facing = 0;
  int focusIndex2 = -1;
  protected Player2 hero;
  protected static Vector allUnits;
  private boolean initialized;
  static byte[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
  private boolean autoRun;
  public int[][] cellData2;
  public int[][] deck;
  public int extrasCapacity;
  public int bonus;
  public final byte lineHeight;
  short[][] shapes;
  public int[][] assignedSlots;
  public int moveX;
  public int moveY;
  public final byte phaseCount;
  public final byte mode2;
  protected int[] gold;
  protected int[] itemIds;
  public boolean dirty3;
  public String message;
  public byte phase;
  public int[][] cells;
  public int cursorState;
  int cursorIndex;
  public boolean editing;
  public final byte layer;
  public int columns;
  public final byte depth;
  public final byte lineMax;
  boolean editMode;
  boolean autoAdvance;
  Vector pending;
  boolean busy2;
  static int lastKey = 0;
  static boolean justEntered = false;
  static int keyCode = -1;
  boolean battleMode;
  boolean canBuy;
  boolean canUse;
  int gridCols;
  int actionType;
  int[] flags;
  static boolean enabled = true;
  int pauseFrames;
  public final int boxWidth;
  public final int minSteps;
  int scrollX;
  int textWidth;
  short[][] animFrames;
  boolean frameReady;
  int selected;
  int cursorY;
  int soundId;
  public int shakeRemaining;
  public boolean done;
  public boolean shakeFading;
  int highlight;
  public boolean active;
  int timer;
  int delay;
  int tutorialMode;

  // Each script entry packs the trigger (bits 28-31), the required state (bits 24-27)
  // and the command (bits 20-23); the lower bits hold the command's arguments.
  boolean runScriptTask(Slot paramSlot)
  {
    // Scripts run only for slots whose state is 0..7; a null script or a higher state drops the
    // slot from the pending queue without running anything.
    if ((eventTable[paramSlot.x] != null) && (paramSlot.state <= 7))
    {
      boolean bool = false;
      this.dirtyFlags = 3;
      this.busy2 = true;
      this.autoAdvance = false;
      // Resumes from the saved position, so a script that paused on a wait, a path move or a
      // pushed sub-script continues at the entry after the one it stopped on.
      int i = paramSlot.count;
      scriptLoop: while (i < eventTable[paramSlot.x].length)
      {
        // Entries whose trigger nibble differs from the slot's trigger are skipped but still
        // advance count, so one script array can hold handlers for several triggers.
        if ((eventTable[paramSlot.x][i] >> 28 & 0xF) == paramSlot.trigger)
        {
          int requiredState = eventTable[paramSlot.x][i] >> 24 & 0xF;
          // A required state of 0 matches every slot state; any other value must equal the slot's
          // state exactly.
          if ((requiredState == 0) || (requiredState == paramSlot.state))
          {
            this.hero.clearFlagsC();
            // Trigger 4 resets the hero's state and input, and makes the method return true once
            // the loop finishes normally.
            if (paramSlot.trigger == 4)
            {
              this.hero.setState(this.hero.attributes[8], 0);
              this.game.resetInput();
              bool = true;
            }
            int command = eventTable[paramSlot.x][i] >> 20 & 0xF;
            if (command != 0) {
              this.autoAdvance = false;
            }
            // Under trigger 14, while packed field 0 is below 4, only command 10 may run; any
            // other command ends the loop without advancing count, so the same entry is tried
            // again on the next call.
            if ((paramSlot.trigger == 14) && (packedField(0, 0, false) < 4) && (command != 10)) {
              break;
            }
            commandSwitch: switch (command)
            {
            case 0:
            {
              // Command 0 is a timed wait: target and wait go into counters 3 and 4, counter 5
              // restarts at 0, and the slot switches to level 1 and returns without advancing
              // count.
              int target = eventTable[paramSlot.x][i] >> 14 & 0x3F;
              int wait = eventTable[paramSlot.x][i] >> 10 & 0xF;
              paramSlot.counters[3] = target;
              paramSlot.counters[4] = wait;
              paramSlot.counters[5] = 0;
              paramSlot.level = 1;
              // command is always 0 here, so the slot's item list is always cleared.
              if (command != 9) paramSlot.items.removeAllElements();

              return false;
            }
            case 1:
            {
              this.hero.selectedIndex = -1;
              if (packedField(0, 0, false) > 0)
              {
                this.editMode = false;
              }
              // Command 1 is a map change. It returns at once, so no later entry of this script
              // runs on the old map.
              int mapId = eventTable[paramSlot.x][i] >> 14 & 0x3F;
              int tileX = eventTable[paramSlot.x][i] >> 8 & 0x3F;
              int tileY = eventTable[paramSlot.x][i] >> 2 & 0x3F;
              int dir = eventTable[paramSlot.x][i] & 0x3;

              this.moveX = tileX;
              this.moveY = tileY;
              this.initialized = true;
              this.busy2 = false;
              Player2.paused = false;
              loadMap(mapId, tileX, tileY, dir);
              centerView(tileX, tileY, true, true);
              this.dirtyFlags = 3;
              // Dropping every pending slot, this one included, keeps scripts queued for the old
              // map from running after the load.
              this.pending.removeAllElements();
              return true;
            }
            case 2:
            {
              int target = eventTable[paramSlot.x][i] >> 16 & 0xF;
              // The low 16 bits are the value and are stored as a short; for example 0xFFFF stored
              // in screenPos[2] reads back as -1.
              int value = eventTable[paramSlot.x][i] & 0xFFFF;
              switch (target)
              {
              case 0:
                if ((paramSlot.owner != null) && (paramSlot.owner.attributes[7] != 0))
                  if (paramSlot.trigger == 2) paramSlot.owner.screenPos[2] = ((short)value); else
                    blobsB[packedField(2, 0, false)][paramSlot.owner.attributes[7]] = ((short)value);
                break;
              case 1:
                packedField(4, value, true);

                break;
              case 2:
                packedField(5, value, true);

                break;
              case 3:
                counters[4] = value; break;
              case 4:
                level = value; break;
              default:
                break;
              }

              break;
            }
            case 3:
            {
              // Index and id are stored off by one so that 0 can mean "none"; an id field of 0
              // gives -1, which is then filled in from the owner's id, or 1 under trigger 12.
              int index = (eventTable[paramSlot.x][i] >> 12 & 0xFF) - 1;
              int id = (eventTable[paramSlot.x][i] >> 4 & 0xFF) - 1;
              int value = eventTable[paramSlot.x][i] & 0xF;
              if (id == -1) {
                if (paramSlot.owner != null) id = paramSlot.owner.attributes[7];
                else if (paramSlot.trigger == 12) id = 1;
              }

              cellValue(index, id, value, true);
              break;
            }
            case 4:
            {
              // Command 4 is a presentation action. Actions that set a waiting level fall through
              // to break scriptLoop, so the entry is not counted and is resumed once the wait
              // ends.
              int action = eventTable[paramSlot.x][i] >> 17 & 0x7;
              int arg = eventTable[paramSlot.x][i] >> 12 & 0x1F;
              int x = eventTable[paramSlot.x][i] >> 6 & 0x3F;
              int y = eventTable[paramSlot.x][i] & 0x3F;
              switch (action)
              {
              case 0:
                this.game.hudVisible = false;
                break commandSwitch;
              case 1:
                // x and y are 6-bit masked fields and cannot be -1, so this branch always runs.
                if ((x != -1) && (y != -1))
                {
                  paramSlot.level = 4;
                  short[] coords = new short[2];
                  // x = 0 and y = 0 means "focus on the hero"; otherwise the tile column x is
                  // converted to screen coordinates. counters[1] centres the view by subtracting
                  // half of data[6].
                  if ((x == 0) && (y == 0))
                  {
                    coords[0] = this.hero.screenPos[0];
                    coords[1] = this.hero.screenPos[1];
                  }
                  else {
                    tileToScreen(x, 0, coords);
                  }
                  paramSlot.counters[0] = arg;
                  paramSlot.counters[1] = (coords[0] - this.data[6] / 2);
                  paramSlot.counters[2] = this.cameraPos[13];
                  this.facing = ((byte)y);
                  break;
                }
                break commandSwitch;
              case 2:
                switch (arg)
                {
                case 0:
                  this.autoRun = false;
                  break;
                case 1:
                  this.autoRun = true;
                  break;
                default:
                  break;
                }
                // Arguments 0 and 1 set the auto-run flag and pause for 5 frames at level 9.
                // Argument 2 advances count by hand and continues after leaving the script loop.
                if (arg != 2)
                {
                  this.pauseFrames = 5;
                  paramSlot.level = 9;
                  break;
                }
                paramSlot.level = 0;
                paramSlot.count += 1;
                break;
              case 4:
              {
                // The sub-script is bound to the first unit with matching id that has frames, or
                // to no unit; count moves past this entry before returning, so the push is not
                // repeated on resume.
                Unit localUnit = null;
                for (int u = 0; u < allUnits.size(); u++)
                {
                  localUnit = (Unit)allUnits.elementAt(u);
                  if ((localUnit.attributes[7] == arg) && (localUnit.frames != null))
                    break;
                  localUnit = null;
                }

                Slot localSlot = new Slot(arg, 1, cellValue(-1, arg, 0, false), localUnit);
                this.pending.addElement(localSlot);
                paramSlot.count += 1;
                return false;
              }
              case 5:
                if (arg == 0)
                {
                  GameCanvas.currentTrack = -1;
                  this.game.stopMusic();
                  break commandSwitch;
                }
                // Music restarts only when the requested track differs from the current one;
                // argument 0 stops music and marks no track as current.
                if (GameCanvas.currentTrack != y)
                {
                  GameCanvas.currentTrack = ((byte)y);
                  this.game.playTitleMusic();
                }
                break commandSwitch;
              case 6:
                this.shakeRemaining = arg;
                this.done = true;
                this.shakeFading = true;
                paramSlot.level = 10;
                break;
              case 7:
              {
                String[] arrayOfString = { "" };
                this.cursorIndex = 0;

                // With more extras than deck entries, or with a bonus pending, a scrolling message
                // starts at the right screen edge and the slot waits at level 13; otherwise the
                // step is skipped.
                if (this.extrasCapacity > this.deck.length)
                {
                  Main.canvas.wrapText(Main.canvas.fullMessage, this.shapes[0][0] - 20, 16, 0, arrayOfString, false);
                  this.message = arrayOfString[0];
                  this.scrollX = GameCanvas.screenWidth;
                  this.textWidth = this.game.font.stringWidth(this.message);
                  this.phase = 1;
                  paramSlot.level = 13;
                  this.editing = true;
                  break;
                }
                if (this.bonus > 0)
                {
                  Main.canvas.wrapText(Main.canvas.bonusMessage, this.assignedSlots[0][0] - 4, 8, 0, arrayOfString, false);
                  this.message = arrayOfString[0];
                  this.scrollX = GameCanvas.screenWidth;
                  this.textWidth = this.game.font.stringWidth(this.message);
                  this.phase = 2;
                  paramSlot.level = 13;
                  this.editing = true;
                  break;
                }
                this.phase = 0;
                paramSlot.level = 0;
                paramSlot.count += 1;
                this.editing = false;
                break;
              }
              default:
                break commandSwitch;
              }
              break scriptLoop;
            }
            case 5:
            {
              int mapId = eventTable[paramSlot.x][i] >> 14 & 0x3F;
              int base = eventTable[paramSlot.x][i] >> 8 & 0x3F;
              int extra = eventTable[paramSlot.x][i] >> 2 & 0x3F;
              int dir = eventTable[paramSlot.x][i] & 0x3;
              if ((paramSlot.owner != null) && (paramSlot.owner.frames != null))
              {
                paramSlot.owner.setState(dir, 0);
                if (this.game.levelScaling)
                {
                  int heroStat = this.hero.getStat(11);
                  if (heroStat >= 100)
                    paramSlot.owner.loadStats(extra + base + 9);
                  else
                    paramSlot.owner.loadStats(extra + base + heroStat / 10);
                }
                else {
                  paramSlot.owner.loadStats(extra + base);
                }
                addActor(paramSlot.owner);
                this.dirtyFlags = 3;
              }
              break;
            }
            case 6:
            {
              int stat = eventTable[paramSlot.x][i] >> 16 & 0xF;
              // amount is stored with a bias of 63, so the 7-bit field spans -63..64; for example
              // a field of 60 gives -3. Stats 0 and 4 add amount times factor.
              int amount = (eventTable[paramSlot.x][i] >> 9 & 0x7F) - 63;
              int factor = eventTable[paramSlot.x][i] & 0x1FF;
              switch (stat)
              {
              case 0:
                this.hero.addStat(amount * factor, 10);

                break;
              case 1:
              case 2:
              case 3:
                // This loop has no body, so stats 1 to 3 change nothing.
                for (int n = 0; n < amount; n++) {}
                break;
              case 4:
                this.hero.addStat(amount * factor, 4);

                break;
              case 6:
                this.hero.addStat(amount, 5 + factor);

                break;
              case 7:
                this.hero.addStat(amount, 11);

                break;
              case 11:
                this.hero.loadData(amount);

                break;
              case 12:
                this.gold[3] = amount;
                this.gold[4] = factor;

                break;
              case 13:
                if (factor == 4) {
                  this.dirty3 = true;
                  break;
                }
                for (int n = 0; n < 7; n++) {
                  // Each row group holds 7 cells; amount 2 updates cells 14..20. A negative amount
                  // would index below 0.
                  this.cells[(amount * 7 + n)][1] = factor;
                }
                break;
              default:
                break;
              }
              break;
            }
            case 7:
            {
              // The unit index is stored off by one: 0 means "no unit", 1 means the hero, and
              // higher values are looked up by getIndex(), using the owner first when it matches.
              int unitIndex = (eventTable[paramSlot.x][i] >> 10 & 0x7F) - 1;
              int mode = eventTable[paramSlot.x][i] >> 7 & 0x7;
              int value = eventTable[paramSlot.x][i] & 0x7F;
              if (unitIndex != -1)
              {
                Unit localUnit = null;
                if (unitIndex == 0) {
                  localUnit = this.hero;
                } else if (paramSlot.owner != null) {
                  if (paramSlot.owner.getIndex() != unitIndex) {
                    for (int u = 0; u < allUnits.size(); u++)
                    {
                      localUnit = (Unit)allUnits.elementAt(u);
                      if (localUnit.getIndex() == unitIndex)
                        break;
                      localUnit = null;
                    }
                  } else {
                    localUnit = paramSlot.owner;
                  }
                }
                if (localUnit != null)
                {
                  if (mode == 0)
                  {
                    localUnit.attributes[16] = 0;
                    break;
                  }
                  if (mode == 1)
                    localUnit.attributes[16] = ((short)(byte)value);
                }
              }
              break;
            }
            case 8:
            {
              int currentMap = packedField(2, 0, false);
              int mapIndex = (eventTable[paramSlot.x][i] >> 12 & 0xFF) - 1;
              int id = (eventTable[paramSlot.x][i] >> 5 & 0x7F) - 1;
              int value = eventTable[paramSlot.x][i] & 0x1F;
              if (mapIndex == -1) mapIndex = currentMap;
              // An id field of 0 means the owner's id, which requires an owner.
              if (id == -1) id = paramSlot.owner.attributes[7];
              if (blobsA[mapIndex] != null) {
                if (value > 0) blobsA[mapIndex][id] = ((byte)value);
                // The per-map byte is written only when value is positive. Units with this id are
                // killed only on the current map, because other maps have no live units.
                if (mapIndex == currentMap) {
                  for (int u = 0; u < allUnits.size(); u++) {
                    Unit localUnit = (Unit)allUnits.elementAt(u);
                    if (localUnit.attributes[7] == id)
                      localUnit.kill();
                  }
                }
              }
              break;
            }
            case 9:
            {
              int unitId = eventTable[paramSlot.x][i] >> 15 & 0x1F;
              int action = eventTable[paramSlot.x][i] >> 12 & 0x7;
              int x = eventTable[paramSlot.x][i] >> 6 & 0x3F;
              int y = eventTable[paramSlot.x][i] & 0x3F;
              Unit localUnit = null;
              if (unitId != 0) {
                for (int u = 0; u < allUnits.size(); u++)
                {
                  localUnit = (Unit)allUnits.elementAt(u);
                  if (localUnit.attributes[7] == unitId)
                    break;
                  localUnit = null;
                }
              }
              else
              {
                localUnit = this.hero;
              }

              // Every action except 6 needs a resolved unit; action 6 works on the raw id.
              if ((action != 6) && (localUnit == null))
                break;
              switch (action)
              {
              case 0:
                localUnit.attributes[14] = (short)(byte)x;
                localUnit.attributes[15] = (short)(byte)y;
                paramSlot.items.addElement(localUnit);
                break;
              case 1:
              {
                Vector localVector = new Vector();
                // Each queued mover gets a path that avoids the positions of all other units with
                // frames, then its path state is reset. The slot waits at level 6 until the moves
                // finish.
                for (int m = 0; m < paramSlot.items.size(); m++) {
                  Unit mover = (Unit)paramSlot.items.elementAt(m);
                  localVector.removeAllElements();
                  for (int o = 0; o < this.items.size(); o++) {
                    Unit other = (Unit)this.items.elementAt(o);
                    if ((other != mover) && (other.frames != null))
                    {
                      short[] position = new short[2];
                      position[0] = other.attributes[0];
                      position[1] = other.attributes[1];
                      localVector.addElement(position);
                    }
                  }
                  mover.setPosition(mover.attributes[0], mover.attributes[1], true);
                  // Paths are planned in byte coordinates, so positions are assumed to fit in a
                  // signed byte.
                  mover.path = new PathFinder(mover, localVector, (byte)mover.attributes[0], (byte)mover.attributes[1], (byte)mover.attributes[14], (byte)mover.attributes[15], directions, cellData).path;

                  mover.pathIndex = 0;
                  mover.moveTries = 0;
                  mover.lastDir = -1;
                }

                paramSlot.level = 6;
                break scriptLoop;
              }
              case 4:
                localUnit.setState(x, y);
                paramSlot.items.addElement(localUnit);
                break;
              case 5:
                paramSlot.level = 7;
                break scriptLoop;
              case 6:
              {
                paramSlot.counters[0] = unitId;
                paramSlot.counters[1] = x;
                paramSlot.counters[2] = y;
                paramSlot.counters[3] = 0;
                paramSlot.level = 8;
                short tileId = dataTable[1][unitId];
                int info = GameCanvas.tileInfo[tileId];
                // Only tiles whose type field (bits 4..9) is 2, 3 or 4 set frameReady; both
                // branches then wait at level 8.
                if (((info >> 4 & 0x3F) != 2) && ((info >> 4 & 0x3F) != 3)
                    && ((info >> 4 & 0x3F) != 4)) {
                  break scriptLoop;
                }
                this.frameReady = true;
                break scriptLoop;
              }
              case 7:
                this.hero.clearWorld();
                break;
              default:
                break;
              }
              break;
            }
            case 10:
            {
              int action = eventTable[paramSlot.x][i] >> 16 & 0xF;
              int id = eventTable[paramSlot.x][i] >> 11 & 0x1F;
              int value = eventTable[paramSlot.x][i] >> 5 & 0x3F;
              int extra = eventTable[paramSlot.x][i] & 0x1F;
              switch (action)
              {
              case 0:
              {
                short tileId = 0;
                // Finds the first tile in dataTable[1] whose type field equals value, falling back
                // to tile 0 if none matches. id selects an animation, and an out-of-range id
                // clears the overlay.
                for (int t = 0; t < dataTable[1].length; t++) {
                  if ((GameCanvas.tileInfo[dataTable[1][t]] >> 4 & 0x3F) == value) {
                    tileId = dataTable[1][t];
                    break;
                  }
                }
                int info = GameCanvas.tileInfo[tileId];
                short[][] frameSet = GameCanvas.tileAnims[tileId];
                if (paramSlot.owner != null) {
                  if (id < GameCanvas.tileAnims[tileId].length) {
                    paramSlot.owner.overlay = GameCanvas.tileAnims[tileId][id];
                    paramSlot.owner.overlayInfo = info;
                  } else {
                    paramSlot.owner.overlay = null;
                    paramSlot.owner.overlayInfo = 0;
                  }
                }
                break;
              }
              case 1:
                // id 31 is a sentinel that marks a load failure, re-enables processing and returns
                // without advancing count.
                if (id == 31) {
                  this.loadFailed = true;
                  enabled = true;
                  return false;
                }
                // extra 2 also resets focusIndex2 and is then passed on as 0.
                if (extra == 2) {
                  this.focusIndex2 = 0;
                  extra = 0;
                }
                this.hero.setBit(id, action - 1, value, extra);
                break;
              case 2:
                this.hero.setBit(id, action - 1, value, extra);
                break;
              case 10:
                if (id > 0) setMode(id, value, extra);

                break;
              case 11:
                if (id > 0) setMode(id, value, extra);

                paramSlot.level = 11;
                break scriptLoop;
              case 12:
                if (id > 0) setMode(id, value, extra);

                lastKey = 0;
                justEntered = true;
                // Simulates a key press for action id-1 and rewrites packed field 0 with its own
                // value before waiting at level 12.
                keyCode = this.game.keyForAction(id - 1);

                this.game.keyPressed(keyCode);
                packedField(0, packedField(0, 0, false), true);
                paramSlot.level = 12;
                break scriptLoop;
              case 13:
                this.battleMode = (id == 1);

                break;
              default:
                break;
              }

              break;
            }
            case 11:
            {
              int unitId = eventTable[paramSlot.x][i] >> 15 & 0x1F;
              int action = eventTable[paramSlot.x][i] >> 12 & 0x7;
              int flag = eventTable[paramSlot.x][i] >> 5 & 0x7F;
              int table = eventTable[paramSlot.x][i] & 0x1F;
              // Action 0 opens a dialog: the cursor is reset and the slot waits at level 2 without
              // advancing.
              if (action == 0)
              {
                this.game.dialogCursor = 0;
                paramSlot.level = 2;
                return false;
              }
              if (action == 1)
              {
                // When the bit is set, count moves past this entry and a follow-up script for the
                // same slot is queued with state 9 if the flag is held or state 10 if not. Table 0
                // uses itemFlags; any other value uses itemStates.
                if (this.hero.isBitSet(flag, table == 0 ? Player2.itemFlags : Player2.itemStates))
                {
                  paramSlot.count += 1;
                  if (this.hero.hasFlag(flag, table == 0 ? Player2.itemFlags : Player2.itemStates)) {
                    Slot localSlot = new Slot(paramSlot.x, 9, cellValue(-1, paramSlot.x, 0, false), paramSlot.owner);
                    this.pending.addElement(localSlot);
                    return false;
                  }
                  Slot localSlot = new Slot(paramSlot.x, 10, cellValue(-1, paramSlot.x, 0, false), paramSlot.owner);
                  this.pending.addElement(localSlot);
                  return false;
                }
              }
              break;
            }
            case 12:
            {
              int first = eventTable[paramSlot.x][i] >> 14 & 0x3F;
              int second = eventTable[paramSlot.x][i] >> 8 & 0x3F;
              int third = eventTable[paramSlot.x][i] & 0xFF;

              break;
            }
            case 13:
            {
              int row = eventTable[paramSlot.x][i] >> 14 & 0x3F;
              int mode = eventTable[paramSlot.x][i] >> 12 & 0x3;
              int first = eventTable[paramSlot.x][i] >> 6 & 0x3F;
              int second = eventTable[paramSlot.x][i] & 0x3F;
              switch (mode) {
              case 0:
                this.cellData2[row][0] = first;
                this.cellData2[row][1] = second;
                break;
              default:
                break;
              }

              break;
            }
            case 14:
              setCellField(eventTable[paramSlot.x][i] >> 14 & 0x3F, eventTable[paramSlot.x][i] >> 8 & 0x3F, eventTable[paramSlot.x][i] >> 6 & 0x3, (eventTable[paramSlot.x][i] & 0x3F) - 1 + 1);
              break;
            default:
              break;
            }
            // Command 9 keeps the item list so that consecutive move entries can collect several
            // units before one path step; every other command clears it.
            if (command != 9) {
              paramSlot.items.removeAllElements();
            }
          }
        }
        i++;
        // Saving count after each entry lets a later call resume at the next unchecked entry.
        paramSlot.count = i;
      }
      // A finished script leaves the queue; busy2 is cleared only when no pending script remains.
      if (paramSlot.count == eventTable[paramSlot.x].length)
      {
        this.pending.removeElement(paramSlot);
        this.hero.clearFlagsB();
        paramSlot.items.removeAllElements();
        if (this.pending.size() == 0) this.busy2 = false;
      }
      return bool;
    }
    this.pending.removeElement(paramSlot);

    return false;
  }
}
