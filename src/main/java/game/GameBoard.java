/*
 * Runs one stage of a game in which units arrive along five lanes of a tile map while the player
 * places cards on a 5 by 7 grid and spends items against them. loadMap turns a map record and the
 * stage text tables into units, spawn schedules, a random obstacle layout and the player's deck.
 * updateBoard is then called once per tick: it dispatches on the game state kept in packed slot 0
 * of counters[1], queues and runs event scripts through runScriptTask, advances waves and hands
 * keys to card placement, quick items or the menus. render draws the map through a wrapping tile
 * buffer, then the depth-sorted draw list that addActor keeps, then the HUD and overlays. Script
 * progress and the player's cards, items and coins live in shared tables that saveGame and
 * loadGame move to and from a record store.
 */
package game;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Screen state for one play session: the hero, the unit lists, purchased slots and the pause/shop
 * menus, driven by handleState and handleKey.
 */
public class GameBoard
{
  /**
   * Canvas that supplies input, text tables, sprite sets and drawing helpers; the constructor sets
   * it and the rest of the class draws and reads tables through it.
   */
  protected GameCanvas game;
  /**
   * Draw list of the units that updateInRange accepts against viewClip, kept in ascending sortKey
   * order by addActor. drawSprites paints it in that order. It is rebuilt from allUnits, effects,
   * particles and the hero whenever bit 2 of dirtyFlags is set.
   */
  protected Vector items;
  protected String label;
  protected short[] imageIds;
  /**
   * Map parameters filled by game.loadMapData. data[0] is the projection type tested by loadMap,
   * tileToScreen and centerView. data[1]..data[5] are the bit shifts of the five packed cell
   * fields. data[6]..data[9] are the pixel steps per column and per row. data[10] and data[11] are
   * the tile width and height in pixels.
   */
  protected byte[] data;
  /**
   * Two sprite-id lists. dataTable[0] maps an object id from the cells, minus one, to a frameData
   * entry. dataTable[1] lists sprite ids whose sectionKeys bits 4..9 hold a type id, and every
   * type lookup in this class scans dataTable[1] for a match.
   */
  protected static short[][] dataTable;
  /**
   * One packed-int script per event of the current map, indexed by event id; runScriptTask walks a
   * row entry by entry, and a null row means that event has no script.
   */
  protected static int[][] eventTable;
  /**
   * Packed map cells indexed [row][column]. Each int holds bit fields located by data[1..5] and
   * fieldMasks: field 0 is the tile kind, field 1 an object id, and fields 2 and 3 the sprite and
   * event ids that loadMap turns into units.
   */
  protected static int[][] cellData;
  /**
   * Fourteen camera shorts. [0..1] hold the scratch point written by tileToScreen, screenToTile
   * and computeOffset when no output array is given. [2..5] hold the visible column and row range
   * set by centerView. [6..7] hold the view offset added to map pixels. [8..9] hold the map's
   * pixel extent, [10..11] its size in tiles, and [12..13] the point the camera is centred on.
   */
  protected short[] cameraPos;
  /**
   * Redraw request bits. Bit 2 makes updateBoard rebuild the draw list, and bit 4 lets render
   * paint the banner. render sets the field back to 0 after drawing, so a request lasts one frame
   * unless it is renewed.
   */
  protected byte dirtyFlags = 127;
  /**
   * Starts true, so updateBoard does nothing until clearAll or a successful loadGame clears it.
   * Script command 10 with id 31 sets it again, which halts updates.
   */
  private boolean loadFailed = true;
  /**
   * Per map record, one state byte per event, created on the first visit with every entry 1.
   * scriptState reads and writes it, loadMap kills an event's marker unit when its byte is 8 or
   * more, and saveGame stores it.
   */
  private static byte[][] scriptStates;
  /**
   * Per map record, one short per event. Script command 2 with target 0 writes here for tasks that
   * are not trigger 2, and the rows are saved and restored with the game.
   */
  static short[][] scriptTimers;
  /**
   * Five shared counters. [0] counts updateBoard calls and drives object animation. [1] packs the
   * byte slots 0..3 of packedField and [2] its 16-bit slots 4 and 5. [3] counts calls in state 14,
   * and [4] is set by script command 2. The whole array is saved with the game.
   */
  protected static int[] counters = new int[5];
  /**
   * Current stage number, starting at 1. Stage text rows are read at level - 1, the wave section
   * is 10 + level, and updateWaves adds 1 when a stage is cleared.
   */
  protected static int level = 1;
  /**
   * Overlay selector for render: 1 draws the stage number and hides the deck HUD, 2 draws a
   * different sprite, and 0 draws neither. Script command 4 action 1 sets it, and stepCamera sets
   * it back to 0 when the pan ends.
   */
  public byte facing = 0;
  int focusIndex2 = -1;
  /**
   * The player's unit; it joins the draw list at each rebuild, and script commands address it as
   * unit 0.
   */
  protected Player2 hero;
  /**
   * Every unit on the current map, including those off-screen; loadMap clears and refills it, and
   * the draw list is built from it.
   */
  protected static Vector allUnits;
  /**
   * Set by each map load. render draws nothing while it is set, and the next updateBoard clears it
   * after notifying the canvas.
   */
  private boolean mapJustLoaded;
  /**
   * Unit steps for directions 0..3 as (column, row): 0 is one row forward and 1 one column
   * forward, while 2 and 3 are their reverses. computeOffset and PathFinder index it with a
   * direction.
   */
  static byte[][] directions = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
  /**
   * Chooses the direction of the letterbox animation that state 13 runs at level 9: true closes
   * the bars in, and false opens them.
   */
  private boolean letterboxClosing;
  /**
   * Spawn cell of each of the five lanes as (column, row). Script command 13 sets them and
   * updateWaves spawns there. The row also gives the y centre of card placements and lane effects.
   */
  public int[][] laneCells;
  /**
   * Up to ten cards in play, each {card id, cooldown seconds, cost}, where id 0 is an empty slot.
   * Only the ids are saved; loadMap and the card menu refill cooldown and cost from fields 11 and
   * 9 of unitTable row id - 20.
   */
  public int[][] deck;
  /**
   * Number of entries used in slots, the cards owned. When it exceeds the deck size, the deck is
   * emptied on load and script command 4 action 7 opens the card menu.
   */
  public int ownedCardCount;
  /**
   * Number of entries used in ownedItems; a positive count lets the card menu go on to the item
   * page.
   */
  public int bonus;
  public byte lineHeight;
  /**
   * First animation of each owned card, by slots index, filled when loadMap rebuilds the deck. The
   * card menu draws these and copies one into animFrames when a card is equipped.
   */
  short[][] shapes;
  /**
   * Owned items as {item id, assigned quick slot or -1}. Ids start at 4, matching the offsets of
   * itemStats and itemNames.
   */
  public int[][] ownedItems;
  /**
   * Start tile of the current map, passed to loadMap and centerView on reload and saved with the
   * game.
   */
  public int moveX;
  public int moveY;
  public byte phaseCount;
  public byte mode2;
  /**
   * Six economy values: [0] the stage currency spent on cards and items, [1] the reward id for
   * clearing the stage, [2] the coins kept across stages and saves, [3] and [4] the stage count
   * and next map record set by script command 6, and [5] the coin reward.
   */
  protected int[] gold;
  protected int[] itemIds;
  /**
   * Set by script command 6; without it, cards 42 and 44 cannot be equipped in the card menu.
   * loadMap clears it.
   */
  public boolean hasPurchased;
  /**
   * Text for the failure line in render and the shop, for the reward screen and for the card-menu
   * ticker; messageTick records when a failure text was set.
   */
  public String message;
  /**
   * Card-menu page: 0 closed, 1 cards, 2 items. render draws the menu while it is not 0.
   */
  public byte phase;
  /**
   * The 5 by 7 placement grid, indexed row * 7 + column, each cell {placed card id, cell flag}.
   * Flag 1 marks a blocked cell, and flags 2 and 3 are other kinds that tryPlace treats specially.
   */
  public int[][] cells;
  /**
   * 0 while a card is being chosen from the deck bar, 1 while a grid cell is being chosen for it.
   */
  public int cursorState;
  /**
   * Deck bar position during play, and the grid position in the card menu.
   */
  int cursorIndex;
  public boolean editing;
  public byte layer;
  public int columns;
  public byte depth;
  public byte lineMax;
  /**
   * When set, each map load writes 0 into packed slot 0 instead of 1 or 2; a load started from a
   * state above 0 clears it first.
   */
  boolean editMode;
  /**
   * When set during a dialogue, the remaining lines are skipped straight to the last one; script
   * commands clear it.
   */
  boolean autoAdvance;
  /**
   * Queue of Slot script tasks. State 13 always works on the last element, so a task added while
   * another one waits runs first.
   */
  Vector pending;
  /**
   * True while scripts run. It keeps the object layer and the map drawing while the hero is
   * paused, and it makes addActor drop projectiles when mode is not 0.
   */
  boolean scriptRunning;
  /**
   * Bitmask of awaited key actions. setMode sets bit which - 1, and each match found by
   * findAwaitedKey clears one bit, so a sequence waits until every listed key has been pressed.
   */
  static int lastKey = 0;
  static boolean justEntered = false;
  /**
   * Key code to simulate, set by script command 10 action 12. It replaces the real key at the next
   * handled script step and is then reset to -1.
   */
  static int keyCode = -1;
  /**
   * When set and no key is awaited, updateBoard queues a trigger-6 task for event 0 on every call
   * outside state 13.
   */
  boolean battleMode;
  /**
   * Together with backward and canUse, these are the three conditions that end an awaited-key
   * step. setMode seeds them per mode, and handleKey recomputes them after each hero update.
   */
  boolean canBuy;
  boolean canUse;
  /**
   * Next index into allUnits for notifyMonsters; it equals allUnits.size() when no monster round
   * is in progress.
   */
  int monsterTurnIndex;
  int actionType;
  int[] flags;
  static boolean enabled = true;
  /**
   * Steps left in the letterbox animation, counting from 5 down through 0.
   */
  int fadeCounter;
  public int boxWidth;
  public int minSteps;
  int scrollX;
  int textWidth;
  short[][] animFrames;
  boolean frameReady;
  int swayTick;
  int cursorY;
  int soundId;
  /**
   * Shake steps still to run; applyShake lowers it every other frame while shakeFading is set.
   */
  public int shakeRemaining;
  /**
   * True while the screen shake runs. applyShake clears it when shakeRemaining reaches 0, and
   * state 13 level 10 waits for that.
   */
  public boolean done;
  public boolean shakeFading;
  int highlight;
  public boolean active;
  int timer;
  int delay;
  int tutorialMode;
   //  tileSize[0]: 图块像素宽
   //       tileSize[1]: 图块像素高
   protected byte[] tileSize = new byte[]{15,20};
   protected int[] fieldMasks;
   protected short[] edgeFlags;
   private static byte[][] blobsC;
   private static boolean[] visitedMaps;
   /**
    * Five lane spawners: [0] the current entry index in the wave table, or -1 when the lane is
    * finished; [1] the unit type; [2] the seconds between spawns; [3] how many spawns an entry
    * lasts; [4] the level offset passed to spawnSprite; [5] how many the current entry has spawned
    * so far.
    */
   public static int[][] spawners = new int[5][6];
   /**
    * Set once every lane is exhausted; loadMap clears it.
    */
   public static boolean allDefeated = false;
  /**
   * Projectiles and effects made by spawnEffect; loadMap clears the list.
   */
  protected static Vector effects;
   
   /**
    * Extra units that receive keys after the effects do and that join the draw list in
    * restartLevel.
    */
   protected Vector floaters;
   protected Vector popups;
   protected Vector trails;
   boolean needsRedraw;
   boolean mapDirty;
   boolean cameraDirty;
   boolean modeLocked;
   static int currentTile;
   protected Vector bullets;
   protected Vector messages;
   protected Vector particles;
   protected boolean dirty2;
   protected boolean pendingReset;
   public int deckCount;
   /**
    * The 25 owned-card slots as {card id, deck index or -1}; the second value marks a card that is
    * equipped in deck.
    */
   public int[][] slots;
   /**
    * False after each map load until the first card is placed; card cooldown checks and cooldown
    * shading apply only after that.
    */
   public boolean cardPlaced;
   /**
    * Random marker positions, each encoded as row * 8 + column, drawn by render during play.
    */
   public int[] placed;
     
   /**
    * Bought shop entries, by shop row; item rewards also mark index id - 4. unlocked[7] cuts every
    * card cooldown to one second, and unlocked[11] puts card 53 into the deck on load.
    */
   public boolean[] unlocked;
   /**
    * The four quick-item slots, each holding an item id or -1. Keys 49, 51, 55 and 57 use slots 0
    * to 3, and loadMap empties them.
    */
   public static int[] assigned = new int[]{-1, -1, -1, -1};
  
   /**
    * Grid cursor as {row 0..4, column 0..6}; both parts wrap at the ends.
    */
   public int[] placeCursor;
   
   /**
    * Awaited-key mode from setMode: 0, 1 or 2 picks which hero condition ends the step, and -1
    * means none.
    */
   byte mode;
    boolean backward;
   String[] labels;
  
   private boolean bufferValid;
  
   int gridRows;
  
   int stateStep;
   boolean busy;
  
   public int animPeriod;
  protected String[][] dialogText;
  public short[] viewClip;
  public short[] bufferRect;
  /**
   * Menu state for handleState and drawOverlay: 1 the defeatIntroAnim screen, 2 reward, 3 pause
   * menu, 4 help, 5 sound, 6 shop, 7 final screen. paintCardMenu reuses it for STATE_MENU,
   * STATE_DECK, STATE_ASSIGN and -1 while the card menu is open. It is separate from the game
   * state in packed slot 0.
   */
  int state;
  /**
   * Item names indexed by item id; rows 0..3 stay null because item ids start at 4.
   */
  public static String[][] itemNames;
  /**
   * Item rows indexed by id - 4. Column 0 is the cost, 4 the cooldown in seconds, 5 the buff
   * duration in seconds and 6 selects the icon drawn; column 3 is passed as the range of lane
   * effects.
   */
  public static int[][] itemStats;
  /**
   * One flag per item timer 0..6, set when an item is used and cleared by expireItemEffects.
   */
  static boolean[] itemEffectActive;
  /**
   * Off-screen tile image one tile wider and taller than the screen, used as a ring: tile (col,
   * row) lives at col * tileWidth mod bufferWidth and row * tileHeight mod bufferHeight.
   */
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Column and row range currently rendered into buffer; paint compares it with the view range so
   * that only new strips are redrawn.
   */
  int drawnLeft;
  int drawnRight;
  int drawnTop;
  int drawnBottom;
  private short bufferWidth;
  private short bufferHeight;
  private short tileWidth;
  private short tileHeight;
  private short halfTileWidth;
  private short halfTileHeight;
  /**
   * Column and row range that the screen covers this frame, derived from the view offset.
   */
  int viewLeft;
  int viewTop;
  int viewRight;
  int viewBottom;
  /**
   * First and last column or row of the strip being redrawn.
   */
  int stripStart;
  int stripEnd;
  int lastLeft;
  int lastTop;
  int lastRight;
  int lastBottom;
  int srcLeft;
  int srcRight;
  int srcTop;
  int srcBottom;
  /**
   * Columns and rows needed to cover the screen, counting a partial tile as one.
   */
  int columnsOnScreen;
  int rowsOnScreen;
  /**
   * Tiles drawn during the current paint call.
   */
  int tilesDrawn;
  /**
   * Animation drawn for the card being placed, for the reward, or for a script animation; frame
   * indexes it at half speed.
   */
  short[] currentFrames;
  int counter;
    /**
     * Wrapped description lines shown by the help screen or the shop.
     */
    static String[] hintLines = null;
    public int messageTick;
    short[] menuRect;
    public int scroll;
    public int cursor;
    public boolean failed;
    public boolean confirming;
    int frame;
    int[] slotFrames;
    int menuStyle;
    /**
     * Per-channel tick counts and frame indexes for the three channels of playAnimation.
     */
    int[] frameCounters;
    int[] frameIndexes;
    /**
     * Record store name for saves of kind 0; statName is used for any other kind.
     */
    private String saveName = "sggame";
    public int optionCount;
    static boolean paused = false;
    static boolean keyConsumed = false;
    int levelIndex;
    int stepCount;
    private short anchorX;
    private short anchorY;
    int spawnIndex;
    /**
     * Height in pixels of the black bars that render draws at the top and bottom of the screen.
     */
    static int fadeHeight = 0;
    /**
     * Bar height at its fullest, a fifth of the screen; a 320-pixel screen gives 64.
     */
    static int maxFadeHeight = GameCanvas.screenHeight / 5;
    /**
     * Next event index for the event loops in updateBoard. They start at 2, leaving events 0 and 1
     * to their own triggers.
     */
    int loopIndex;
    /**
     * The game state that packed slot 0 held before it was last overwritten, unless that value was
     * 13; state 13 restores it when the script queue empties.
     */
    int returnCode;
    /**
     * Map record at the start of state 4, compared afterwards to tell whether the trigger-12
     * scripts moved to another map.
     */
    int savedMapId;
    /**
     * Set when the player skips a key-driven script sequence; state 13 then releases the hero and
     * ends the waiting steps.
     */
    public boolean skipRequested;
    public String dialogTitle;
    int modeIndex;
    int placeTimer;
    int activeIndex;
    int bonusIndex;
    int updateTick;
    int holdCount;

	/**
	 * Card-menu values of state: opening animation, page shown, closing animation.
	 */
	private static final int STATE_MENU = 0;
	private static final int STATE_DECK = 1;
	private static final int STATE_ASSIGN = 2;

	/**
	 * Pixels per frame that a too-wide line scrolls in paintText layout 1.
	 */
	private static final int SCROLL_SPEED = 3;

	/**
	 * Help entries visible at once; the list scrolls after the fifth.
	 */
	private static final int DECK_VISIBLE = 5;

	/**
	 * Horizontal spacing in pixels between help entries.
	 */
	private static final int DECK_CURSOR_STEP = 20;

	/**
	 * Size of a card cell, used both as its clip and as the size of its shade.
	 */
	private static final int CARD_WIDTH = 15;
	private static final int CARD_HEIGHT = 23;
	short[][] altIcons;
	short[][] framesB;
	short[] anchor;
	short[] cardPos;
	short[] gridOrigin;
	short[] areaRect;
	boolean useAlt;
	String title;
	int deckSlotWidth;
	int deckSlotHeight;
	// height used to scale the cooldown shade over the assigned slot icons
	int slotBarHeight;
	/**
	 * Distance between deck bar slots; parseTables sets it equal to deckSlotWidth, so the slots
	 * touch.
	 */
	int colWidth;
	int animTick;
	int animW;
	int animH;
	int animX;
	int animY;
	/**
	 * Marquee offset of each of the two lines in paintText layout 1.
	 */
	int[] scrollOffsets;
	String[] lines;
	int left;
	int top;
	int width;
	int height;
	int style;
	boolean animateOpen;
	int layout;
	boolean hideFrame;
	int focusableElement;
	int down;
	int alignment;
	boolean dirty;
	public boolean scrolling;
	int scrollY;
	boolean invalid;
	int animTick2;
	int[] textColors;
	/**
	 * First help entry shown; handleKey keeps it at highlight - 4 once highlight passes the fifth
	 * entry.
	 */
	int pageOffset;

    int groupIndex;
	public int shakeY;
	public int shakeX;
	public int shakeTick;

    int skillcd;

    public boolean skillCast;
		/**
		 * Inward offset of the two arrows drawn by paintScroll.
		 */
		int sway;
		int pendingOutcome;
		int[] slotValues;

		short[] mapRect;
		short[] bannerRect;
		Image tileImage;
    /**
     * Written first in every save and read back on load.
     */
    boolean newGameStarted = true;
    private String statName = "sggamestat";
    private Random random;
    protected int[] altItemIds;
    public int effectY;
    boolean effectActive;
    public int effectTimer;

  // Each script entry packs the trigger (bits 28-31), the required state (bits 24-27)
  // and the command (bits 20-23); the lower bits hold the command's arguments.
  boolean runScriptTask(Slot slot)
  {
    // Requires the row eventTable[slot.x] to exist and slot.state to be at most 7; otherwise the
    // task is dropped from pending below without running. Scanning resumes from slot.count, so a
    // task that stopped to wait on a dialogue, camera pan or path picks up at the next entry once
    // state 13 has advanced count past the waiting one.
    if ((eventTable[slot.x] != null) && (slot.state <= 7))
    {
      // True only when an entry ran under slot.y 4, which also resets the hero's state and input.
      boolean result = false;
      // Value 3 asks for a draw-list rebuild on the next update.
      this.dirtyFlags = 3;
      this.scriptRunning = true;
      this.autoAdvance = false;
      int i = slot.count;
      // Each break scriptLoop leaves slot.count on the current entry, so state 13 can wait on
      // slot.level and then step count past that entry.
      scriptLoop: while (i < eventTable[slot.x].length)
      {
        // Only entries whose trigger nibble equals slot.y run; the others are stepped over but
        // still advance slot.count.
        if ((eventTable[slot.x][i] >> 28 & 0xF) == slot.y)
        {
          int requiredState = eventTable[slot.x][i] >> 24 & 0xF;
          // A required state of 0 matches any slot.state.
          if ((requiredState == 0) || (requiredState == slot.state))
          {
            // The hero's clocks stay paused from the first matching entry until the row is
            // finished at the end of this method.
            this.hero.pauseClocks();
            if (slot.y == 4)
            {
              this.hero.setState(this.hero.stats[8], 0);
              this.game.resetInput();
              result = true;
            }
            // Worked decode for a map change: 0x10C51E has command 1 in bits 20..23, map 3 in bits
            // 14..19, tile x 5 in bits 8..13, tile y 7 in bits 2..7 and direction 2 in bits 0..1.
            int command = eventTable[slot.x][i] >> 20 & 0xF;
            if (command != 0) {
              this.autoAdvance = false;
            }
            // Under slot.y 14, while packed slot 0 is below 4, only command 10 may run. Any other
            // command stops the scan at this entry, and a later call retries it.
            if ((slot.y == 14) && (packedField(0, 0, false) < 4) && (command != 10)) {
              break;
            }
            commandSwitch: switch (command)
            {
            // Dialogue: bits 14..19 pick the text in dialogText[slot.x] and bits 10..13 its wait
            // mode. Level 1 hands the lines to state 13, which shows one line per step and, after
            // the last, moves count past this entry.
            case 0:
            {
              int target = eventTable[slot.x][i] >> 14 & 0x3F;
              int wait = eventTable[slot.x][i] >> 10 & 0xF;
              slot.counters[3] = target;
              slot.counters[4] = wait;
              slot.counters[5] = 0;
              slot.level = 1;
              if (command != 9) slot.items.removeAllElements();

              return false;
            }
            // Map change, decoded as in the example above. The new map replaces all units and
            // pending tasks, so the method returns at once and nothing queued for the old map
            // runs.
            case 1:
            {
              this.hero.selectedIndex = -1;
              if (packedField(0, 0, false) > 0)
              {
                this.editMode = false;
              }
              int mapId = eventTable[slot.x][i] >> 14 & 0x3F;
              int tileX = eventTable[slot.x][i] >> 8 & 0x3F;
              int tileY = eventTable[slot.x][i] >> 2 & 0x3F;
              int dir = eventTable[slot.x][i] & 0x3;

              this.moveX = tileX;
              this.moveY = tileY;
              this.mapJustLoaded = true;
              this.scriptRunning = false;
              Player2.paused = false;
              loadMap(mapId, tileX, tileY, dir);
              centerView(tileX, tileY, true, true);
              this.dirtyFlags = 3;
              this.pending.removeAllElements();
              return true;
            }
            // Assignment. Target 0 writes the owner's state[2] under trigger 2, or its
            // scriptTimers entry otherwise. Targets 1 and 2 start the countdowns in packed slots 4
            // and 5, which updateBoard lowers each call and which fire trigger 8 at zero. Target 3
            // sets counters[4] and target 4 sets level.
            case 2:
            {
              int target = eventTable[slot.x][i] >> 16 & 0xF;
              // The low 16 bits are the value and are stored as a short; for example 0xFFFF stored
              // in the owner's state[2] reads back as -1.
              int value = eventTable[slot.x][i] & 0xFFFF;
              switch (target)
              {
              case 0:
                if ((slot.owner != null) && (slot.owner.stats[7] != 0))
                  if (slot.y == 2) slot.owner.state[2] = ((short)value); else
                    scriptTimers[packedField(2, 0, false)][slot.owner.stats[7]] = ((short)value);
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
            // Sets one event state flag through scriptState. A zero map field, stored one higher
            // and so read as -1, means the current map. A zero event field means the owner's event
            // id, or event 1 for trigger 12; otherwise nothing is written, since index -1 is out
            // of range. The value is 0..15.
            case 3:
            {
              int index = (eventTable[slot.x][i] >> 12 & 0xFF) - 1;
              int id = (eventTable[slot.x][i] >> 4 & 0xFF) - 1;
              int value = eventTable[slot.x][i] & 0xF;
              if (id == -1) {
                if (slot.owner != null) id = slot.owner.stats[7];
                else if (slot.y == 12) id = 1;
              }

              scriptState(index, id, value, true);
              break;
            }
            // Presentation actions: bits 17..19 select the action, bits 12..16 give an argument,
            // and bits 6..11 and 0..5 two small values. Actions ending in break commandSwitch let
            // the scan continue; the others reach break scriptLoop and wait on the slot.level they
            // set, or they return.
            case 4:
            {
              int action = eventTable[slot.x][i] >> 17 & 0x7;
              int arg = eventTable[slot.x][i] >> 12 & 0x1F;
              int x = eventTable[slot.x][i] >> 6 & 0x3F;
              int y = eventTable[slot.x][i] & 0x3F;
              switch (action)
              {
              // Action 0 hides the HUD.
              case 0:
                this.game.hudVisible = false;
                break commandSwitch;
              // Action 1 pans the camera horizontally by arg pixels per step, aimed half a column
              // step left of column x on row 0, or of the hero when x and y are both 0. It keeps
              // the current y, and y becomes the overlay mode in facing.
              case 1:
                if ((x != -1) && (y != -1))
                {
                  slot.level = 4;
                  short[] coords = new short[2];
                  if ((x == 0) && (y == 0))
                  {
                    coords[0] = this.hero.state[0];
                    coords[1] = this.hero.state[1];
                  }
                  else {
                    tileToScreen(x, 0, coords);
                  }
                  slot.counters[0] = arg;
                  slot.counters[1] = (coords[0] - this.data[6] / 2);
                  slot.counters[2] = this.cameraPos[13];
                  this.facing = ((byte)y);
                  break;
                }
                break commandSwitch;
              // Action 2 runs the letterbox: arg 0 opens it and arg 1 closes it, both over six
              // state-13 steps as fadeCounter goes from 5 to 0. Arg 2 skips the animation and
              // moves on.
              case 2:
                switch (arg)
                {
                case 0:
                  this.letterboxClosing = false;
                  break;
                case 1:
                  this.letterboxClosing = true;
                  break;
                default:
                  break;
                }
                if (arg != 2)
                {
                  this.fadeCounter = 5;
                  slot.level = 9;
                  break;
                }
                slot.level = 0;
                slot.count += 1;
                break;
              // Action 4 starts event arg as a new trigger-1 task, owned by the first unit with
              // that event id and with frames. State 13 runs the last queued task, so the new task
              // runs before this one resumes after the entry.
              case 4:
              {
                Unit unit = null;
                for (int u = 0; u < allUnits.size(); u++)
                {
                  unit = (Unit)allUnits.elementAt(u);
                  if ((unit.stats[7] == arg) && (unit.frames != null))
                    break;
                  unit = null;
                }

                Slot script = new Slot(arg, 1, scriptState(-1, arg, 0, false), unit);
                this.pending.addElement(script);
                slot.count += 1;
                return false;
              }
              // Action 5 stops the music for arg 0; otherwise track y is started, but only when it
              // differs from the current track.
              case 5:
                if (arg == 0)
                {
                  GameCanvas.currentTrack = -1;
                  this.game.stopMusic();
                  break commandSwitch;
                }
                if (GameCanvas.currentTrack != y)
                {
                  GameCanvas.currentTrack = ((byte)y);
                  this.game.playTitleMusic();
                }
                break commandSwitch;
              // Action 6 shakes the screen for arg steps; level 10 waits until applyShake clears
              // done.
              case 6:
                this.shakeRemaining = arg;
                this.done = true;
                this.shakeFading = true;
                slot.level = 10;
                break;
              // Action 7 opens the card menu when more cards are owned than the deck holds, else
              // the item page when items are owned, else it does nothing and moves on. Level 13
              // waits in state 13 until the menu closes.
              case 7:
              {
                String[] text = { "" };
                this.cursorIndex = 0;

                if (this.ownedCardCount > this.deck.length)
                {
                  Main.canvas.fieldAccess(Main.canvas.unitTable, this.slots[0][0] - 20, 16, 0, text, false);
                  this.message = text[0];
                  this.scrollX = GameCanvas.screenWidth;
                  this.textWidth = this.game.font.stringWidth(this.message);
                  this.phase = 1;
                  slot.level = 13;
                  this.editing = true;
                  break;
                }
                if (this.bonus > 0)
                {
                  Main.canvas.fieldAccess(Main.canvas.itemTable, this.ownedItems[0][0] - 4, 8, 0, text, false);
                  this.message = text[0];
                  this.scrollX = GameCanvas.screenWidth;
                  this.textWidth = this.game.font.stringWidth(this.message);
                  this.phase = 2;
                  slot.level = 13;
                  this.editing = true;
                  break;
                }
                this.phase = 0;
                slot.level = 0;
                slot.count += 1;
                this.editing = false;
                break;
              }
              default:
                break commandSwitch;
              }
              break scriptLoop;
            }
            // Revives the owner with the direction in bits 0..1 and stats row base + extra. With
            // level scaling on, it adds a tenth of hero stat 11, capped at 9: a hero value of 57
            // adds 5, and any value of 100 or more adds 9.
            case 5:
            {
              int mapId = eventTable[slot.x][i] >> 14 & 0x3F;
              int base = eventTable[slot.x][i] >> 8 & 0x3F;
              int extra = eventTable[slot.x][i] >> 2 & 0x3F;
              int dir = eventTable[slot.x][i] & 0x3;
              if ((slot.owner != null) && (slot.owner.frames != null))
              {
                slot.owner.setState(dir, 0);
                if (this.game.levelScaling)
                {
                  int heroStat = this.hero.getStat(11);
                  if (heroStat >= 100)
                    slot.owner.loadStats(extra + base + 9);
                  else
                    slot.owner.loadStats(extra + base + heroStat / 10);
                }
                else {
                  slot.owner.loadStats(extra + base);
                }
                addActor(slot.owner);
                this.dirtyFlags = 3;
              }
              break;
            }
            // Hero and economy changes. Bits 16..19 select the stat, bits 9..15 minus 63 give an
            // amount of -63..64, and bits 0..8 a factor of 0..511. A stored amount of 65 with
            // factor 10 under stat 0 adds 2 * 10 = 20 to hero stat 10. Stat 12 stores the stage
            // count and next map in gold[3] and gold[4]. Stat 13 sets the flag of all seven cells
            // in grid row amount, or marks the purchase when factor is 4.
            case 6:
            {
              int stat = eventTable[slot.x][i] >> 16 & 0xF;
              int amount = (eventTable[slot.x][i] >> 9 & 0x7F) - 63;
              int factor = eventTable[slot.x][i] & 0x1FF;
              switch (stat)
              {
              case 0:
                this.hero.addStat(amount * factor, 10);

                break;
              case 1:
              case 2:
              case 3:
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
                  this.hasPurchased = true;
                  break;
                }
                for (int n = 0; n < 7; n++) {
                  this.cells[(amount * 7 + n)][1] = factor;
                }
                break;
              default:
                break;
              }
              break;
            }
            // Sets or clears stats[16] of a unit. Index 0, stored as 1, is the hero; the owner is
            // used when its index matches; otherwise allUnits is searched. No match changes
            // nothing.
            case 7:
            {
              int unitIndex = (eventTable[slot.x][i] >> 10 & 0x7F) - 1;
              int mode = eventTable[slot.x][i] >> 7 & 0x7;
              int value = eventTable[slot.x][i] & 0x7F;
              if (unitIndex != -1)
              {
                Unit unit = null;
                if (unitIndex == 0) {
                  unit = this.hero;
                } else if (slot.owner == null || slot.owner.getIndex() != unitIndex) {
                  for (int u = 0; u < allUnits.size(); u++)
                  {
                    unit = (Unit)allUnits.elementAt(u);
                    if (unit.getIndex() == unitIndex)
                      break;
                    unit = null;
                  }
                } else {
                  unit = slot.owner;
                }
                if (unit != null)
                {
                  if (mode == 0)
                  {
                    unit.stats[16] = 0;
                    break;
                  }
                  if (mode == 1)
                    unit.stats[16] = ((short)(byte)value);
                }
              }
              break;
            }
            // Marks an event on a map with value when value is above 0 and, on the current map,
            // kills every unit carrying that event id. A zero map field means the current map. A
            // zero id field means the owner's id, which then needs an owner.
            case 8:
            {
              int currentMap = packedField(2, 0, false);
              int mapIndex = (eventTable[slot.x][i] >> 12 & 0xFF) - 1;
              int id = (eventTable[slot.x][i] >> 5 & 0x7F) - 1;
              int value = eventTable[slot.x][i] & 0x1F;
              if (mapIndex == -1) mapIndex = currentMap;
              if (id == -1) id = slot.owner.stats[7];
              if (scriptStates[mapIndex] != null) {
                if (value > 0) scriptStates[mapIndex][id] = ((byte)value);
                if (mapIndex == currentMap) {
                  for (int u = 0; u < allUnits.size(); u++) {
                    Unit unit = (Unit)allUnits.elementAt(u);
                    if (unit.stats[7] == id)
                      unit.kill();
                  }
                }
              }
              break;
            }
            // Unit motion, where unit id 0 is the hero. Action 0 records a target tile in
            // stats[14..15] and collects the unit. Action 1 plans paths for the collected units
            // around other framed units on the draw list and waits in level 6. Action 4 sets a
            // state and collects. Action 5 waits in level 7 while the collected units play their
            // animation once. Action 6 plays animation x of sprite unitId y times in level 8.
            // Action 7 clears the hero's world.
            case 9:
            {
              int unitId = eventTable[slot.x][i] >> 15 & 0x1F;
              int action = eventTable[slot.x][i] >> 12 & 0x7;
              int x = eventTable[slot.x][i] >> 6 & 0x3F;
              int y = eventTable[slot.x][i] & 0x3F;
              Unit unit = null;
              if (unitId != 0) {
                for (int u = 0; u < allUnits.size(); u++)
                {
                  unit = (Unit)allUnits.elementAt(u);
                  if (unit.stats[7] == unitId)
                    break;
                  unit = null;
                }
              }
              else
              {
                unit = this.hero;
              }

              // Every action except 6 needs the unit to exist.
              if ((action != 6) && (unit == null))
                break;
              switch (action)
              {
              case 0:
                unit.stats[14] = (short)(byte)x;
                unit.stats[15] = (short)(byte)y;
                slot.items.addElement(unit);
                break;
              case 1:
              {
                Vector obstacles = new Vector();
                for (int m = 0; m < slot.items.size(); m++) {
                  Unit mover = (Unit)slot.items.elementAt(m);
                  obstacles.removeAllElements();
                  for (int o = 0; o < this.items.size(); o++) {
                    Unit other = (Unit)this.items.elementAt(o);
                    if ((other != mover) && (other.frames != null))
                    {
                      short[] position = new short[2];
                      position[0] = other.stats[0];
                      position[1] = other.stats[1];
                      obstacles.addElement(position);
                    }
                  }
                  mover.setPosition(mover.stats[0], mover.stats[1], true);
                  mover.path = new PathFinder(mover, obstacles, (byte)mover.stats[0], (byte)mover.stats[1], (byte)mover.stats[14], (byte)mover.stats[15], directions, cellData).path;

                  mover.pathIndex = 0;
                  mover.moveTries = 0;
                  mover.lastDir = -1;
                }

                slot.level = 6;
                break scriptLoop;
              }
              case 4:
                unit.setState(x, y);
                slot.items.addElement(unit);
                break;
              case 5:
                slot.level = 7;
                break scriptLoop;
              case 6:
              {
                slot.counters[0] = unitId;
                slot.counters[1] = x;
                slot.counters[2] = y;
                slot.counters[3] = 0;
                slot.level = 8;
                short tileId = dataTable[1][unitId];
                int info = GameCanvas.sectionKeys[tileId];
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
            // Overlays, hero bits and awaited keys. Action 0 gives the owner the overlay of the
            // first sprite whose type is value, or removes it when id is past that sprite's frame
            // sets. Actions 1 and 2 set hero bits; in action 1, id 31 sets loadFailed, which stops
            // updateBoard. Actions 10 to 12 mark key id as awaited through setMode, and action 13
            // turns battleMode on for id 1.
            case 10:
            {
              int action = eventTable[slot.x][i] >> 16 & 0xF;
              int id = eventTable[slot.x][i] >> 11 & 0x1F;
              int value = eventTable[slot.x][i] >> 5 & 0x3F;
              int extra = eventTable[slot.x][i] & 0x1F;
              switch (action)
              {
              case 0:
              {
                short tileId = 0;
                for (int t = 0; t < dataTable[1].length; t++) {
                  if ((GameCanvas.sectionKeys[dataTable[1][t]] >> 4 & 0x3F) == value) {
                    tileId = dataTable[1][t];
                    break;
                  }
                }
                int info = GameCanvas.sectionKeys[tileId];
                short[][] frameSet = GameCanvas.frameData[tileId];
                if (slot.owner != null) {
                  if (id < GameCanvas.frameData[tileId].length) {
                    slot.owner.overlayFrames = GameCanvas.frameData[tileId][id];
                    slot.owner.overlayTimer = info;
                  } else {
                    slot.owner.overlayFrames = null;
                    slot.owner.overlayTimer = 0;
                  }
                }
                break;
              }
              case 1:
                if (id == 31) {
                  this.loadFailed = true;
                  enabled = true;
                  return false;
                }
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

                slot.level = 11;
                break scriptLoop;
              // Simulates the awaited key: state 13 replays keyCode. Writing slot 0 with its own
              // value stores that value in returnCode unless it is 13, so the key is later handled
              // against the state from before the script.
              case 12:
                if (id > 0) setMode(id, value, extra);

                lastKey = 0;
                justEntered = true;
                keyCode = this.game.keyForAction(id - 1);

                this.game.keyPressed(keyCode);
                packedField(0, packedField(0, 0, false), true);
                slot.level = 12;
                break scriptLoop;
              case 13:
                this.battleMode = (id == 1);

                break;
              default:
                break;
              }

              break;
            }
            // Branches. Action 0 asks a yes/no question through state 13 level 2. Action 1 tests a
            // hero flag in itemFlags for table 0, or in itemStates otherwise. When isBitSet holds,
            // count moves past this entry and a trigger-9 or trigger-10 task follows, chosen by
            // hasFlag; otherwise the scan goes on.
            case 11:
            {
              int unitId = eventTable[slot.x][i] >> 15 & 0x1F;
              int action = eventTable[slot.x][i] >> 12 & 0x7;
              int flag = eventTable[slot.x][i] >> 5 & 0x7F;
              int table = eventTable[slot.x][i] & 0x1F;
              if (action == 0)
              {
                this.game.dialogResult = 0;
                slot.level = 2;
                return false;
              }
              if (action == 1)
              {
                if (this.hero.isBitSet(flag, table == 0 ? Player2.itemFlags : Player2.itemStates))
                {
                  slot.count += 1;
                  if (this.hero.hasFlag(flag, table == 0 ? Player2.itemFlags : Player2.itemStates)) {
                    Slot script = new Slot(slot.x, 9, scriptState(-1, slot.x, 0, false), slot.owner);
                    this.pending.addElement(script);
                    return false;
                  }
                  Slot script = new Slot(slot.x, 10, scriptState(-1, slot.x, 0, false), slot.owner);
                  this.pending.addElement(script);
                  return false;
                }
              }
              break;
            }
            case 12:
            {
              int first = eventTable[slot.x][i] >> 14 & 0x3F;
              int second = eventTable[slot.x][i] >> 8 & 0x3F;
              int third = eventTable[slot.x][i] & 0xFF;

              break;
            }
            // Mode 0 sets the spawn cell of lane row to (first, second).
            case 13:
            {
              int row = eventTable[slot.x][i] >> 14 & 0x3F;
              int mode = eventTable[slot.x][i] >> 12 & 0x3;
              int first = eventTable[slot.x][i] >> 6 & 0x3F;
              int second = eventTable[slot.x][i] & 0x3F;
              switch (mode) {
              case 0:
                this.laneCells[row][0] = first;
                this.laneCells[row][1] = second;
                break;
              default:
                break;
              }

              break;
            }
            // Writes one cell field: column in bits 14..19, row in bits 8..13, field 0..3 in bits
            // 6..7 and the value in bits 0..5.
            case 14:
              setCellField(eventTable[slot.x][i] >> 14 & 0x3F, eventTable[slot.x][i] >> 8 & 0x3F, eventTable[slot.x][i] >> 6 & 0x3, (eventTable[slot.x][i] & 0x3F) - 1 + 1);
              break;
            default:
              break;
            }
            // Collected units in slot.items carry over only from one command-9 entry to the next;
            // any other command empties the list.
            if (command != 9) {
              slot.items.removeAllElements();
            }
          }
        }
        // count advances past every scanned entry, so a later call does not rescan an entry
        // already handled.
        i++;
        slot.count = i;
      }
      // A finished script leaves the queue; scriptRunning is cleared only when no pending script remains.
      if (slot.count == eventTable[slot.x].length)
      {
        this.pending.removeElement(slot);
        this.hero.resumeClocks();
        slot.items.removeAllElements();
        if (this.pending.size() == 0) this.scriptRunning = false;
      }
      return result;
    }
    // A missing row or a state above 7 ends the task without running it.
    this.pending.removeElement(slot);

    return false;
  }
   /**
    * Adds key action which - 1 to lastKey, so which 3 sets bit 2 (value 4). With start 0, end
    * picks the finishing rule: mode 0 waits for canBuy, which handleKey sets once the hero ends,
    * freezes or flips; mode 1 waits for backward, set while hero stats[9] is 0; mode 2 waits for
    * canUse, set while the hero is frozen. Any other start sets mode -1, under which handleKey
    * makes all three true.
    */
   private void setMode(int which, int start, int end){
	    lastKey |= 1 << which - 1;
	    if(start == 0){
	      this.mode = (byte) end;
	      if(end == 0){
	        canBuy = false;
	        backward = true;
	        canUse = true;
	      } else if(end == 1){
	        canBuy = true;
	        backward = false;
	        canUse = true;
	      } else if(end == 2){
	        canBuy = true;
	        backward = true;
	        canUse = false;
	      }
	    } else {
	      this.mode = -1;
	    }
	  }

	 /**
	  * Returns true when script holds an entry for trigger needed with a qualifier of 0 or num,
	  * but only for triggers 1 and 4. Any other trigger, a null script or a num of 8 or more gives
	  * false.
	  */
	 boolean containsType(int[] script, int needed, int num){
	    if(script != null && num < 8){
	      boolean flag = false;
	      for(int i = 0; i < script.length; ++i){
	        if((script[i] >> 28 & 0xF) == needed){
	          int qualifier = script[i] >> 24 & 0xF;
	          if((qualifier == 0 || qualifier == num) && (needed == 4 || needed == 1)){
	            return true;
	          }
	        }
	      }
	      return flag;
	    } else {
	      return false;
	    }
	  }

	private boolean loadMap(int record, int tileX, int tileY, int dir){
		    if(!game.loadMapData(record, this, true)){
		      game.openDialog("加载地图失败", null, 1, 8);
		      loadFailed = true;
		      return false;
		    }else{
		    	switch(data[0]){
		    	  case 2: tileSize[0] = tileSize[1] = (byte)(data[10] * 24 / 44);break;
		    	  case 3: tileSize[0] = tileSize[1] = (byte)(data[10] * 24 / 42); break;
		    	  case 4: tileSize[0] = tileSize[1] = (byte)(data[10] * 24 / 33); break;
		    	  case 5: tileSize[0] = tileSize[1] = data[10]; break;
		    	  default: tileSize[0] = data[10];
		    	   tileSize[1] = data[11];
		    	}
		    }
		    packedField(2, record, true);
		    counters[2] = 0;
		    if(dataTable[1].length > 0){
		      short typeInfo = dataTable[1][0];
		    }
		    allUnits.removeAllElements();
		    effects.removeAllElements();
		    floaters.removeAllElements();
		    bullets.removeAllElements();
		    particles.removeAllElements();
		    messages.removeAllElements();
		    dirty2 = false;
		    pendingReset = false;
		    Banner.reset();
		    if(labels != null){
		      for(int i = 0; i < labels.length; ++i){
		        labels[i] = "";
		      }
		    }
		    // The first visit to a record allocates its per-record state arrays, sized by
		    // eventTable. Every scriptStates entry starts at 1. A revisit keeps the earlier state and
		    // passes 1 rather than 2 to packedField.
		    if(!visitedMaps[record]){
		      visitedMaps[record] = true;
		      if(scriptStates[record] == null){
		        scriptStates[record] = new byte[eventTable.length];
		        blobsC[record] = new byte[eventTable.length];
		        if(scriptTimers[record] == null){
		          scriptTimers[record] = new short[eventTable.length];
		        }
		        for(int i = 0; i < scriptStates[record].length; ++i){
		          scriptStates[record][i] = (byte) 1;
		        }
		      }
		      if(editMode){
		        packedField(0, 0, true);
		      } else {
		        packedField(0, 2, true);
		      }
		    } else if(editMode){
		      packedField(0, 0, true);
		    } else {
		      packedField(0, 1, true);
		      stateStep = 0;
		    }
		    game.waveTable.removeAllElements();
		    spawners = new int[5][6];
		    hasPurchased = false;
		    cursorState = 0;
			resetAllClocks();
		    for(int i = 0; i < 9; ++i){
		      Clock.penalize(i);
		    }
		    allDefeated = false;
		    busy = false;
		    game.loadTextSection(10 + level, game.waveTable);
		    String[] parts = new String[]{""};
		    for(int i = 0; i < spawners.length; ++i){
		      game.fieldAccess(game.waveTable, i, spawners[i][0], 0, parts, false);
		      parts = game.splitByChar(parts[0], '^');
		      int rnd = randomBelow(1000);
		      if(parts.length > 1 && parts.length % 4 == 0){
		        for(int j = 0; j < 4; j++){
		          spawners[i][1 + j] = Integer.parseInt(parts[j]);
		        }
		      } else if(parts.length == 1 && parts[0].equals("")){
		        spawners[i][0] = -1;
		      } else if(parts[0].equals("-1")){
		        spawners[i][0] = -1;
		      }
		    }
		    placeCursor[0] = placeCursor[1] = 0;
		    int row = 0;
		    int x = 0;
		    int y = 0;
		    int idx = 0;
		    short[][] frameSet = (short[][]) null;
		    cells = new int[35][2];
		    game.loadTextSection(10, game.stageTable);
		    gold[0] = game.fieldAccess(game.stageTable, level - 1, 0, 0, null, false);
		    gold[1] = game.fieldAccess(game.stageTable, level - 1, 1, 0, null, false);
		    gold[5] = game.fieldAccess(game.stageTable, level - 1, 4, 0, null, false);
		    int n = game.fieldAccess(game.stageTable, level - 1, 2, 0, null, false);
		    for(int i = 0; i < n; ++i){
			      x = this.randomBelow(5);
			      y = this.randomRange(2, 7);
			      for(;cells[x * 7 + y][1] > 0;x = this.randomBelow(5), y = this.randomRange(2, 7)){
			      }
			      cells[x * 7 + y][1] = 1;
			    }
		    int placedCount;
		    int siv = placedCount = game.fieldAccess(game.stageTable, level - 1, 3, 0, null, false);
		    placed = new int[placedCount];
		    int amount = 0;
		    int dur = 0;
		    // This keeps drawing positions until placedCount entries of placed are filled. x is limited to
		    // 0..3 and y is drawn with randomRange(6, 7). dur counts every draw, including the
		    // rejected ones.
		    while(amount < placedCount) {
		      x = this.randomBelow(4);
		      y = this.randomRange(6, 7);
		      boolean flag = false;
		      for(int k = 0; k < amount; k++){
		        if(x * 8 + y == placed[k]){
		          flag = true;
		          break;
		        }
		      }
		      if(!flag){
		        placed[amount] = x * 8 + y;
		        amount++;
		      }
		      dur++;
		    }
		    game.fillColumn(ownedItems, 1, -1);
		    cardPlaced = false;
		    for(int i = 0; i < assigned.length; ++i){
		      assigned[i] = -1;
		    }
		    if(unlocked[11] && ownedCardCount <= deck.length){
		      boolean inDeck = false;
		      for(int i = 0; i < deck.length; i++){
		        if(deck[i][0] == 53){
		          inDeck = true;
		        }
		      }
		      if(!inDeck){
		        deck[deckCount][0] = 53;
		        row = deck[deckCount][0] - 20;
		        deck[deckCount][1] = Main.canvas.fieldAccess(Main.canvas.unitTable, row, 11, 0, null, false);
		        deck[deckCount][2] = Main.canvas.fieldAccess(Main.canvas.unitTable, row, 9, 0, null, false);
		        Clock.penalize(10 + 13 + deckCount);
		        deckCount++;
		      }
		    }
		    if(ownedCardCount <= deck.length){
		      for(int i = 0; i < deck.length && deck[i][0] != 0; ++i){
		        idx = 0;
		        for(int j = 0; j < dataTable[1].length; j++){
		          if((GameCanvas.sectionKeys[dataTable[1][j]] >> 4 & 0x3F) ==
		            deck[i][0]){
		            idx = dataTable[1][j];
		            break;
		          }
		        }
		        frameSet = GameCanvas.frameData[idx];
		        animPeriod = GameCanvas.sectionKeys[idx];
		        animPeriod = (animPeriod & 0xF) * 1;
		        animFrames[i] = frameSet[0];
		        row = ((int[]) Main.canvas.unitTable.elementAt(1)).length;
		        row = deck[i][0] - 20;
		        deck[i][1] = Main.canvas.fieldAccess(Main.canvas.unitTable, row, 11, 0, null, false);
		        deck[i][2] = Main.canvas.fieldAccess(Main.canvas.unitTable, row, 9, 0, null, false);
		        Clock.penalize(10 + 13 + i);
		      }
		    } else {
		      deckCount = 0;
		      deck = new int[10][3];
		      animFrames = new short[10][];
		      for(int i = 0; i < slots.length; i++){
		        slots[i][1] = -1;
		        if(slots[i][0] != 0){
		          idx = 0;
		          for(int j = 0; j < dataTable[1].length; j++){
		            if((GameCanvas.sectionKeys[dataTable[1][j]] >> 4 & 0x3F) ==
		              slots[i][0]){
		              idx = dataTable[1][j];
		              break;
		            }
		          }
		          frameSet = GameCanvas.frameData[idx];
		          animPeriod = GameCanvas.sectionKeys[idx];
		          animPeriod = (animPeriod & 0xF) * 1;
		          shapes[i] = frameSet[0];
		        }
		      }
		    }
		    for(int i = 0; i < cellData.length; ++i){
		      for(int j = 0; j < cellData[i].length; ++j){
		        idx = cellData[i][j] >> data[3] & fieldMasks[2];
		        int sym = cellData[i][j] >> data[4] & fieldMasks[3];
		        if(idx > 0 || sym > 0){
		          int attr = 0;
		          short[][] cellFrames = (short[][]) null;
		          Unit cell = null;
		          Unit copy = null;
		          if(idx > 0){
		            idx = dataTable[1][idx - 1];
		            attr = GameCanvas.sectionKeys[idx];
		            cellFrames = GameCanvas.frameData[idx];
		            if((attr >> 4 & 0x3F) < 40){
		              cell = new Unit(this, 0, 0);
		            } else {
		              cell = new Turret(this, 0, 0);
		            }
		            cell.placeAt(j, i, idx, sym, scriptStates[record], 2,
		              true);
		            this.allUnits.addElement(cell);
		            this.addActor(cell);
		          }
		          if(sym > 0){
		            copy = new Unit(this, 0, 0);
		            attr = 0;
		            cellFrames = (short[][]) null;
		            copy.placeAt(j, i, -1, sym, this.scriptStates[record], 3,
		              true);
		            this.allUnits.addElement(copy);
		            if(cell != null || this.scriptStates[record][sym] >= 8){
		              copy.kill();
		            }
		          }
		        }
		      }
		    }
		    monsterTurnIndex = this.allUnits.size();
		    bufferValid = false;
			return true;
		  }

public Unit spawnSprite(int id, int x, int y, 
		int facing, int level, int idx, int myIdx, boolean wait){
    int sub = 0;
    short[][] frameSet = (short[][]) null;
    short spriteIdx = 0;
    for(int i = 0; i < dataTable[1].length; i++){
      if((GameCanvas.sectionKeys[dataTable[1][i]] >> 4 & 0x3F) == id){
        spriteIdx = dataTable[1][i];
        break;
      }
    }
    int attr = GameCanvas.sectionKeys[spriteIdx];
    Unit match = null;
    Unit sprite;
    if((attr >> 4 & 0x3F) < 40){
      sprite = new Unit(this, 0, 0);
    } else {
      sprite = new Turret(this, 0, 0);
    }
    sprite.placeAt(x, y, spriteIdx, 0, scriptStates[this.packedField(2, 0,
      false)], 2, wait);
    allUnits.addElement(sprite);
    addActor(sprite);
    for(int i = allUnits.size() - 1; i >= 0; i--){
      match = ((Unit) allUnits.elementAt(i));
      if(match.stats[11] == 2 && match.typeInfo == GameCanvas.sectionKeys[spriteIdx]){
        break;
      }
      match = null;
    }
    if(match != null){
      match.loadStats(level + facing);
      match.stats[7] = (short)((byte) myIdx);
      match.setState(idx, 0);
      addActor(match);
    }
    dirtyFlags = 3;
    return sprite;
  }
//查找出 存在的 单位	  
Unit findTargetSprite(int sx, int sy, int w, int h, Unit src, boolean canCast){
	    short[] mapPos = screenToTile(sx, sy, null, false);
	    short x = mapPos[0];
	    short y = mapPos[1];
	    // cx and cy are the tile that holds the point. box is the point widened by w
	    // horizontally and h vertically. If that box is not fully inside the map in pixels, the
	    // method returns src, which counts as blocked.
	    int cx = mapPos[0] / tileSize[0];
	    int cy = mapPos[1] / tileSize[1];
	    sx = mapPos[0] - w;
	    sy = mapPos[1] - h;
	    w += mapPos[0];
	    h += mapPos[1];
	    short[] box = new short[]{(short) sx, (short) sy, (short) w, (short) h};
	    if(box[0] >= 0 && box[1] >= 0 && box[2] < ((int) cameraPos[10])
	      * tileSize[0] && box[3] < ((int) cameraPos[11]) *
	      tileSize[1]){
	      Unit sprite;
	      int i;
	      search: {
	        if(src.equals(hero)){
	          if(hero.stats[9] == 10){
	            for(i = 0; i < allUnits.size(); i++){
	              sprite = (Unit) allUnits.elementAt(i);
	              if(sprite != src && (sprite.getType() >= 40 || sprite.getType() <= 0) && sprite.isTouching(box, cx, cy) && canCast && sprite.frames == null && sprite.canCast(4, 0)){
	                Slot script = new Slot(sprite.stats[7], 4, scriptState(-1, sprite.stats[7], 0, false), sprite);
	                pending.addElement(script);
	                packedField(0, 13, true);
	                return sprite;
	              }
	            }
	            break search;
	          }
	          for(i = 0; i < allUnits.size(); i++){
	            sprite = (Unit) allUnits.elementAt(i);
	            if((hero.stats[9] == 6 ? sprite != src && (sprite.getType() >= 40 || sprite.getType() <= 0) : sprite != src)
	              && sprite.isTouching(box, cx, cy)){
	              if(canCast && sprite.frames == null){
	                if(sprite.canCast(4, 0)){
	                  Slot script = new Slot(sprite.stats[7], 4, scriptState(-1, sprite.stats[7], 0, false), sprite);
	                  pending.addElement(script);
	                  packedField(0, 13, true);
	                } else {
	                  continue;
	                }
	              }
	              return sprite;
	            }
	          }
	        } else if(hero.isTouching(box, cx, cy)){
	          return hero;
	        }
	      }
	      //检查周围图块的阻挡
	      byte halfW = (byte) (tileSize[0] >> 1);
	      byte halfH = (byte) (tileSize[1] >> 1);
	      int dx = x - (cx * tileSize[0] + halfW);
	      int dy = y - (cy * tileSize[1] + halfH);
	      int offX = -1;
	      int offY = -1;
	      int left = (cx - 1) * tileSize[0];
	      int top = (cy - 1) * tileSize[1];
	      if(dx > 0){
	        offX++;
	        left += tileSize[0];
	      }
	      if(dy > 0){
	        offY++;
	        top += tileSize[1];
	      }
	      byte[][] corners = new byte[][]{{0, 0}, {halfW, 0}, {halfW, halfH}, {0, halfH}};
	      if(hero.stats[9] == 10 && src.equals(hero)){
	        for(int r = 0; r < 2; r++){
	          for(int c = 0; c < 2; c++){
	            int col = cx + offX + c;
	            if(col >= 0 && col < cameraPos[10]){
	              int row = cy + offY + r;
	              if(row >= 0 && row < cameraPos[11]){
	                short[] rect = new short[]{(short) (left + c * tileSize[0]), (short) top, 0, 0};
	                rect[2] = (short) (rect[0] + tileSize[0]);
	                rect[3] = (short) (rect[1] + tileSize[1]);
	                if(GameCanvas.boundsOverlap(box, rect) && (cellData[row][col] >> data[1] & fieldMasks[0]) * 2 < 2){
	                  return src;
	                }
	              }
	            }
	          }
	          top += tileSize[1];
	        }
	      }
	      if(hero.stats[9] != 10 || !src.equals(hero)){
	        for(int r = 0; r < 2; r++){
	          for(int c = 0; c < 2; c++){
	            int col = cx + offX + c;
	            if(col >= 0 && col < cameraPos[10]){
	              int row = cy + offY + r;
	              if(row >= 0 && row < cameraPos[11]){
	                short[] rect = new short[]{(short) (left + c * tileSize[0]), (short) top, 0, 0};
	                rect[2] = (short) (rect[0] + tileSize[0]);
	                rect[3] = (short) (rect[1] + tileSize[1]);
	                if(GameCanvas.boundsOverlap(box, rect)){
	                  int val = (cellData[row][col] >> data[1] & fieldMasks[0]) * 2;
	                  if(val < 2){
	                    return src;
	                  }
	                  if(edgeFlags[val - 1] == 15){
	                    return src;
	                  }
	                  if(edgeFlags[val - 1] != 0){
	                    //每一位对应图块的一个四分之一角
	                    for(int q = 0; q < 4; q++){
	                      if((edgeFlags[val - 1] >> q & 1) != 0){
	                        short[] part = new short[]{(short) (left + c * tileSize[0] + corners[q][0] + 2),
	                          (short) (top + corners[q][1] + 2), 0, 0};
	                        part[2] = (short) (part[0] + halfW - 4);
	                        part[3] = (short) (part[1] + halfH - 4);
	                        if(GameCanvas.boundsOverlap(box, part)){
	                          return src;
	                        }
	                      }
	                    }
	                  }
	                }
	              }
	            }
	          }
	          top += tileSize[1];
	        }
	      }
	      return null;
	    }
	    return src;
	  }
	 public boolean isWalkable(int x, int y){
	    boolean flag = false;
	    int cell = cellData[y][x];
	    int val = cell >> data[1] & fieldMasks[0];
	    val *= 2;
	    if(val < 2){
	      return false;
	    } else if((edgeFlags[val - 1] & 0xF) == 0){
	      return true;
	    }
	    return flag;
	  }
	  public int tileAt(int x, int y){
		  int val = -1;
		    int cell = cellData[y][x];
		    int kind = cell >> data[1] & fieldMasks[0];
		    kind *= 2;
		    if(kind > 0 && kind <= edgeFlags.length){
		      int attr = game.frameTable[edgeFlags[kind - 2] << 1];
		      val = attr >> 24 & 0xFF;
		    }
		    return val;
		  }
 /**
  * field selects a field from 0 to 4, and a zero mask means that field does not exist. The value is
  * clipped to the mask before being stored. For example, with mask 0xF, shift 4 and value 0x13, the
  * value 3 lands in bits 4..7. Coordinates outside cellData return false.
  */
 boolean setCellField(int col, int row, int field, int value){
	    if(field >= 0 && field <= 4){
	      int mask = fieldMasks[field];
	      if(mask == 0){
	        return false;
	      }
	      //data[field + 1] 为该字段在 cell 值中的位移
	      int shift = data[field + 1];
	      if(col >= 0 && row >= 0 && row < cellData.length && col <
	        cellData[row].length){
	        value &= mask;
	        cellData[row][col] &= ~(mask << shift);
	        cellData[row][col] |= value << shift;
	        return true;
	      } else {
	        return false;
	      }
	    } else {
	      return false;
	    }
	  }
  
  public void paint(Graphics g)
  {
    int offsetX = -this.cameraPos[6];
    int offsetY = -this.cameraPos[7];
    this.tilesDrawn = 0;
    if (this.buffer == null || this.tileWidth != this.tileSize[0] || this.tileHeight != this.tileSize[1])
    {
      this.tileWidth = ((short)this.tileSize[0]);
      this.tileHeight = ((short)this.tileSize[1]);
      this.halfTileWidth = ((short)(this.tileWidth / 2));
      this.halfTileHeight = ((short)(this.tileHeight / 2));
      int fullColumns = GameCanvas.screenWidth / this.tileWidth;
      this.columnsOnScreen = (fullColumns + (GameCanvas.screenWidth % this.tileWidth == 0 ? 0 : 1));
      int fullRows = GameCanvas.screenHeight / this.tileHeight;
      this.rowsOnScreen = (fullRows + (GameCanvas.screenHeight % this.tileHeight == 0 ? 0 : 1));
      int bufferColumns = GameCanvas.screenWidth / this.tileWidth + 1;
      this.bufferWidth = ((short)((bufferColumns + (GameCanvas.screenWidth % this.tileWidth == 0 ? 0 : 1)) * this.tileWidth));
      int bufferRows = GameCanvas.screenHeight / this.tileHeight + 1;
      this.bufferHeight = ((short)((bufferRows + (GameCanvas.screenHeight % this.tileHeight == 0 ? 0 : 1)) * this.tileHeight));
      this.bufferRect = new short[4];
      this.bufferRect[0] = 0;
      this.bufferRect[1] = 0;
      this.bufferRect[2] = this.bufferWidth;
      this.bufferRect[3] = this.bufferHeight;
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      this.bufferValid = false;
    }
    this.viewLeft = (offsetX / this.tileSize[0]);
    this.viewRight = (this.viewLeft + this.columnsOnScreen);
    this.viewTop = (offsetY / this.tileSize[1]);
    this.viewBottom = (this.viewTop + this.rowsOnScreen);
    this.lastLeft = this.viewLeft;
    this.lastRight = this.viewRight;
    this.lastTop = this.viewTop;
    this.lastBottom = this.viewBottom;
    if (!this.bufferValid)
    {
      this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
      // background colour depends on the map type
      if ((packedField(2, 0, false) != 1) && (packedField(2, 0, false) != 2) && (packedField(2, 0, false) != 3) && (packedField(2, 0, false) != 5)
          && (packedField(2, 0, false) != 7)) {
        this.bufferGraphics.setColor(790637);
      } else {
        this.bufferGraphics.setColor(7523825);
      }
      this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
      drawTileRange(this.bufferGraphics, this.viewLeft, this.viewTop, this.viewRight, this.viewBottom);
      this.drawnLeft = this.viewLeft;
      this.drawnTop = this.viewTop;
      this.drawnRight = this.viewRight;
      this.drawnBottom = this.viewBottom;
      this.bufferValid = true;
    }
    // redraw only the newly exposed columns
    if (this.drawnLeft != this.viewLeft)
    {
      if (this.drawnLeft < this.viewLeft)
      {
        this.stripStart = (this.drawnRight + 1);
        this.stripEnd = this.viewRight;
      }
      else
      {
        this.stripStart = this.viewLeft;
        this.stripEnd = (this.drawnLeft - 1);
      }
      if ((packedField(2, 0, false) != 1) && (packedField(2, 0, false) != 2) && (packedField(2, 0, false) != 3) && (packedField(2, 0, false) != 5)
          && (packedField(2, 0, false) != 7)) {
        this.bufferGraphics.setColor(790637);
      } else {
        this.bufferGraphics.setColor(7523825);
      }
      this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
      this.bufferGraphics.fillRect(this.stripStart * this.tileWidth % this.bufferWidth, 0, (Math.abs(this.stripEnd - this.stripStart) + 1) * this.tileWidth, this.bufferHeight);
      drawTileRange(this.bufferGraphics, this.stripStart, this.viewTop, this.stripEnd, this.viewBottom);
      this.drawnLeft = this.viewLeft;
      this.drawnRight = this.viewRight;
    }
    // redraw only the newly exposed rows
    if (this.drawnTop != this.viewTop)
    {
      if (this.drawnTop < this.viewTop)
      {
        this.stripStart = (this.drawnBottom + 1);
        this.stripEnd = this.viewBottom;
      }
      else
      {
        this.stripStart = this.viewTop;
        this.stripEnd = (this.drawnTop - 1);
      }
      if ((packedField(2, 0, false) != 1) && (packedField(2, 0, false) != 2) && (packedField(2, 0, false) != 3) && (packedField(2, 0, false) != 5)
          && (packedField(2, 0, false) != 7)) {
        this.bufferGraphics.setColor(790637);
      } else {
        this.bufferGraphics.setColor(7523825);
      }
      this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
      this.bufferGraphics.fillRect(0, this.stripStart * this.tileHeight % this.bufferHeight, this.bufferWidth, (Math.abs(this.stripEnd - this.stripStart) + 1) * this.tileHeight);
      drawTileRange(this.bufferGraphics, this.viewLeft, this.stripStart, this.viewRight, this.stripEnd);
      this.drawnTop = this.viewTop;
      this.drawnBottom = this.viewBottom;
    }
    this.srcLeft = (offsetX % this.bufferWidth);
    this.srcTop = (offsetY % this.bufferHeight);
    this.srcRight = ((offsetX + GameCanvas.screenWidth) % this.bufferWidth);
    this.srcBottom = ((offsetY + GameCanvas.screenHeight) % this.bufferHeight);
    // the buffer wraps around, so the screen is copied in up to four pieces
    if (this.srcRight > this.srcLeft)
    {
      if (this.srcBottom > this.srcTop)
      {
        drawBuffer(g, this.srcLeft, this.srcTop, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0);
      }
      else
      {
        drawBuffer(g, this.srcLeft, this.srcTop, GameCanvas.screenWidth, GameCanvas.screenHeight - this.srcBottom, 0, 0);
        drawBuffer(g, this.srcLeft, 0, GameCanvas.screenWidth, this.srcBottom, 0, 0 + GameCanvas.screenHeight - this.srcBottom);
      }
    }
    else if (this.srcBottom > this.srcTop)
    {
      drawBuffer(g, this.srcLeft, this.srcTop, GameCanvas.screenWidth - this.srcRight, GameCanvas.screenHeight, 0, 0);
      drawBuffer(g, 0, this.srcTop, this.srcRight, GameCanvas.screenHeight, GameCanvas.screenWidth - this.srcRight, 0);
    }
    else
    {
      drawBuffer(g, this.srcLeft, this.srcTop, GameCanvas.screenWidth - this.srcRight, GameCanvas.screenHeight - this.srcBottom, 0, 0);
      drawBuffer(g, this.srcLeft, 0, GameCanvas.screenWidth - this.srcRight, this.srcBottom, 0, 0 + GameCanvas.screenHeight - this.srcBottom);
      drawBuffer(g, 0, this.srcTop, this.srcRight, GameCanvas.screenHeight - this.srcBottom, GameCanvas.screenWidth - this.srcRight, 0);
      drawBuffer(g, 0, 0, this.srcRight, this.srcBottom, GameCanvas.screenWidth - this.srcRight, 0 + GameCanvas.screenHeight - this.srcBottom);
    }
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  /**
   * Copies the buffer rectangle at (srcX, srcY) of size w x h to screen
   * point (destX, destY): the clip limits output to that rectangle and the whole image is
   * offset so the source corner lands on the destination. A null target does nothing.
   */
  private void drawBuffer(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY)
  {
    if (g == null) {
      return;
    }
    g.setClip(destX, destY, w, h);
    g.drawImage(this.buffer, destX - srcX, destY - srcY, 0);
  }
  
  public static Image createSolidImage(int w, int h, int color)
  {
    int[] pixels = new int[w * h];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = color;
    }
    return Image.createRGBImage(pixels, w, h, true);
  }
  
  /**
   * Draws map cells from columns firstCol..lastCol and rows firstRow..lastRow, inclusive,
   * into the ring buffer, stopping at the map's real size. Destination coordinates start at the
   * wrapped position and wrap again whenever they pass the buffer edge.
   */
  private void drawTileRange(Graphics g, int firstCol, int firstRow, int lastCol, int lastRow)
  {
    if (cellData == null) {
      return;
    }
    int startX = firstCol * this.tileWidth % this.bufferWidth;
    int destY = firstRow * this.tileHeight % this.bufferHeight;
    for (int row = firstRow; (row <= lastRow) && (row < cellData.length); row++)
    {
      int destX = startX;
      for (int col = firstCol; (col <= lastCol) && (col < cellData[row].length); col++)
      {
        // The tile index is extracted from the packed cell by the shift in data[1] and the mask
        // in fieldMasks[0], then doubled because edgeFlags holds two entries per tile; only the
        // first of each pair is drawn. Zero, or an index beyond the table, means an empty cell
        // that is just cleared.
        int tile = (cellData[row][col] >> this.data[1] & this.fieldMasks[0]) * 2;
        if ((tile > 0) && (tile <= this.edgeFlags.length))
        {
          if ((packedField(2, 0, false) != 1) && (packedField(2, 0, false) != 2) && (packedField(2, 0, false) != 3) && (packedField(2, 0, false) != 5)
              && (packedField(2, 0, false) != 7)) {
            this.bufferGraphics.setColor(790637);
          } else {
            this.bufferGraphics.setColor(7523825);
          }
          g.fillRect(destX, destY, 15, 20);
          this.game.drawFrame(g, this.edgeFlags[tile - 2], destX + this.halfTileWidth, destY + this.halfTileHeight, this.bufferRect, 0, false);
          this.tilesDrawn += 1;
        }
        else
        {
          if ((packedField(2, 0, false) != 1) && (packedField(2, 0, false) != 2) && (packedField(2, 0, false) != 3) && (packedField(2, 0, false) != 5)
              && (packedField(2, 0, false) != 7)) {
            this.bufferGraphics.setColor(790637);
          } else {
            this.bufferGraphics.setColor(7523825);
          }
          g.setClip(destX, destY, 15, 20);
          g.fillRect(destX, destY, 15, 20);
        }
        destX += this.tileWidth;
        if (destX >= this.bufferWidth) {
          destX -= this.bufferWidth;
        }
      }
      destY += this.tileHeight;
      if (destY >= this.bufferHeight) {
        destY -= this.bufferHeight;
      }
    }
  }
  
  private void drawSprites(Graphics g)
  {
    if (cellData == null) {
      return;
    }
    int colEnd;
    if ((colEnd = this.cameraPos[4] + 4) > cellData[0].length) {
      colEnd = cellData[0].length;
    }
    int colStart;
    if ((colStart = this.cameraPos[2] - 4) < 0) {
      colStart = 0;
    }
    int rowEnd;
    if ((rowEnd = this.cameraPos[5] + 4) > cellData.length) {
      rowEnd = cellData.length;
    }
    int rowStart;
    if ((rowStart = this.cameraPos[3] - 4) < 0) {
      rowStart = 0;
    }
    tileToScreen(colEnd - 1, rowStart, this.cameraPos);
    int rowX = this.cameraPos[0] + this.cameraPos[6];
    int rowY = this.cameraPos[1] + this.cameraPos[7];
    int actorIndex = 0;
    int halfWidth = this.data[10] >> 1;
    int halfHeight = this.data[11] >> 1;
    int deferredIndex = -1;
    for (int row = rowStart; row < rowEnd; row++)
    {
      int x = rowX;
      int y = rowY;
      for (int col = colEnd - 1; col >= colStart; col--)
      {
        int paintActors = 1;
        if ((!Player2.paused && !Player2.dirty && !Player2.debugMode2) || (this.scriptRunning))
        {
          int objectId = cellData[row][col] >> this.data[2] & this.fieldMasks[1];
          if (objectId > 0) {
            this.game.drawSpriteSet(g, GameCanvas.frameData[dataTable[0][objectId - 1]][0], x, y, counters[0] >> 2, -1, this.viewClip);
          }
        }
        // paint the actors that stand in front of this cell, in depth order
        for (; actorIndex < this.items.size(); actorIndex++)
        {
          Unit actor = (Unit)this.items.elementAt(actorIndex);
          if (((actor instanceof Player2)) || (actor.getType() == 0))
          {
            actorIndex++;
            break;
          }
          if (((actor instanceof Projectile)) || (actor.stats[1] > row) || ((actor.stats[1] == row) && (actor.stats[0] < col))) {
            break;
          }
          if (paintActors != 0) {
            actor.paint(g, this.viewClip);
          }
        }
        x -= this.data[6];
        y += this.data[7];
      }
      rowX += this.data[9];
      rowY += this.data[8];
    }
    if (deferredIndex != -1) {
      ((Unit)this.items.elementAt(deferredIndex)).paint(g, this.viewClip);
    }
    for (int i = 0; i < this.items.size(); i++) {
      ((Unit)this.items.elementAt(i)).drawOverlay(g, this.viewClip);
    }
    for (int i = actorIndex; i < this.items.size(); i++) {
      ((Unit)this.items.elementAt(i)).paint(g, this.viewClip);
    }
  }
  
  /**
   * Moves a screen position by distance units in one of the four directions. The offset is
   * converted to screen pixels through the tile axis vectors in tiles[6..9], scaled by the tile
   * size in tiles[10..11]. The result is written into view[0..1], which is returned and reused.
   */
  short[] computeOffset(int x, int y, int distance, int dir)
  {
    int dx = distance * directions[dir][0];
    int dy = distance * directions[dir][1];
    int offsetX = dx * this.data[6] / this.data[10] + dy * this.data[9] / this.data[11];
    int offsetY = dy * this.data[8] / this.data[11] + -dx * this.data[7] / this.data[10];
    this.cameraPos[0] = ((short)(x + offsetX));
    this.cameraPos[1] = ((short)(y + offsetY));
    return this.cameraPos;
  }
  
  /**
   * Converts tile (col, row) to the pixel centre of that tile. Column counts from the
   * right edge through view[10], so rows run down and columns run back up the screen. Results are
   * truncated to short.
   */
  short[] tileToScreen(int col, int row, short[] out)
  {
    if (out == null) {
      out = this.cameraPos;
    }
    out[0] = ((short)(this.data[6] * col + this.data[9] * row));
    out[1] = ((short)(this.data[8] * row + this.data[7] * (this.cameraPos[10] - col - 1)));
    if (this.data[0] == 5)
    {
      if (row % 2 == 0) {}
      out[0] = ((short)(out[0] + (this.data[10] >> 1)));
    }
    out[0] = ((short)(out[0] + (this.data[10] >> 1)));
    out[1] = ((short)(out[1] + (this.data[11] >> 1)));
    return out;
  }
  
  /**
   * Reverses tileToScreen by solving the two axis equations using the determinant of the tile axis
   * vectors. When inTiles is set, a negative result gives -1 instead of rounding toward zero
   * into tile 0. Otherwise the numerators are first scaled by tileSize.
   */
  short[] screenToTile(int x, int y, short[] out, boolean inTiles)
  {
    if (out == null) {
      out = this.cameraPos;
    }
    int rowNumerator = x * this.data[7] + y * this.data[6] - this.cameraPos[10] * this.data[7] * this.data[6];
    if (!inTiles) {
      rowNumerator *= this.tileSize[1];
    }
    if ((rowNumerator < 0) && (inTiles)) {
      out[1] = -1;
    } else {
      out[1] = ((short)(rowNumerator / (this.data[7] * this.data[9] + this.data[6] * this.data[8])));
    }
    if (this.data[0] == 5)
    {
      if (out[1] % 2 == 0) {}
      x -= this.data[10] >> 1;
    }
    int colNumerator = x * this.data[8] - y * this.data[9] + this.data[9] * this.data[7] * this.cameraPos[10];
    if (!inTiles) {
      colNumerator *= this.tileSize[0];
    }
    if ((colNumerator < 0) && (inTiles)) {
      out[0] = -1;
    } else {
      out[0] = ((short)(colNumerator / (this.data[6] * this.data[8] + this.data[9] * this.data[7])));
    }
    return out;
  }
  
  /**
   * Centres the view on a point, given as a tile when isTile is set, and clamps the offset
   * so the map never scrolls past the clip edges. It returns false without recomputing the visible
   * tile range when the offset did not change, unless force forces it.
   */
  boolean centerView(int x, int y, boolean isTile, boolean force)
  {
    if (isTile)
    {
      tileToScreen(x, y, this.cameraPos);
      x = this.cameraPos[0];
      y = this.cameraPos[1];
    }
    short oldOffsetX = this.cameraPos[6];
    short oldOffsetY = this.cameraPos[7];
    this.cameraPos[6] = ((short)((this.viewClip[2] + this.viewClip[0] >> 1) - x));
    if (this.cameraPos[6] > this.viewClip[0]) {
      this.cameraPos[6] = this.viewClip[0];
    }
    if (this.viewClip[2] - this.cameraPos[6] > this.cameraPos[8]) {
      this.cameraPos[6] = ((short)(this.viewClip[2] - this.cameraPos[8]));
    }
    this.cameraPos[7] = ((short)((this.viewClip[3] + this.viewClip[1] >> 1) - y));
    if (this.cameraPos[7] > this.viewClip[1]) {
      this.cameraPos[7] = this.viewClip[1];
    }
    if (this.viewClip[3] - this.cameraPos[7] > this.cameraPos[9]) {
      this.cameraPos[7] = ((short)(this.viewClip[3] - this.cameraPos[9]));
    }
    if ((!force) && (oldOffsetX == this.cameraPos[6]) && (oldOffsetY == this.cameraPos[7]))
    {
      this.cameraPos[12] = ((short)x);
      this.cameraPos[13] = ((short)y);
      return false;
    }
    if (this.data[0] < 2)
    {
      this.cameraPos[2] = ((short)((this.viewClip[0] - this.cameraPos[6]) / this.data[10]));
      this.cameraPos[4] = ((short)((this.viewClip[2] - this.cameraPos[6] + this.data[10] - 1) / this.data[10]));
      this.cameraPos[3] = ((short)((this.viewClip[1] - this.cameraPos[7]) / this.data[11]));
      this.cameraPos[5] = ((short)((this.viewClip[3] - this.cameraPos[7] + this.data[11] - 1) / this.data[11]));
      if (this.cameraPos[2] < 0) {
        this.cameraPos[2] = 0;
      }
      if (this.cameraPos[3] < 0) {
        this.cameraPos[3] = 0;
      }
      if (this.cameraPos[5] > this.cameraPos[11]) {
        this.cameraPos[5] = this.cameraPos[11];
      }
      if (this.cameraPos[4] > this.cameraPos[10]) {
        this.cameraPos[4] = this.cameraPos[10];
      }
    }
    else
    {
      this.cameraPos[3] = 0;
      this.cameraPos[2] = 0;
      this.cameraPos[4] = this.cameraPos[10];
      this.cameraPos[5] = this.cameraPos[11];
    }
    this.cameraPos[12] = ((short)x);
    this.cameraPos[13] = ((short)y);
    this.dirtyFlags = ((byte)(this.dirtyFlags | 0x5));
    return true;
  }
  
  boolean addActor(Unit unit)
  {
    if (!unit.updateInRange(this.viewClip)) {
      return false;
    }
    if ((unit == this.hero) && (((this.hero.stats[9] == 10) || (this.hero.stats[9] == 8))))
    {
      this.items.addElement(unit);
      return true;
    }
    if (this.items.size() == 0)
    {
      this.items.addElement(unit);
    }
    else if ((unit instanceof Projectile))
    {
      if ((this.scriptRunning) && (this.mode != 0)) {
        unit.kill();
      } else {
        this.items.addElement(unit);
      }
    }
    else
    {
      // binary search for the insert position by depth
      int key = unit.sortKey(this.data[0]);
      int low = 0;
      int high = this.items.size() - 1;
      int mid = (low + high) / 2;
      if (key <= ((Unit)this.items.elementAt(low)).sortKey(this.data[0]))
      {
        this.items.insertElementAt(unit, low);
      }
      else if (key >= ((Unit)this.items.elementAt(high)).sortKey(this.data[0]))
      {
        this.items.insertElementAt(unit, high + 1);
      }
      else
      {
        while (high - low > 1)
        {
          int midKey = ((Unit)this.items.elementAt(mid)).sortKey(this.data[0]);
          if (key == midKey)
          {
            low = mid;
            break;
          }
          if (key > midKey) {
            low = mid;
          } else {
            high = mid;
          }
          mid = (low + high) / 2;
        }
        this.items.insertElementAt(unit, low + 1);
      }
    }
    return true;
  }
  
  /**
   * Lets monsters starting at monsterTurnIndex try to cast spell spellId. The cursor keeps its place
   * across calls, so at most one monster acts per call once tasks are pending. A successful cast
   * moves the cursor past the end, ending the round.
   */
  private void notifyMonsters(int spellId)
  {
    int index = this.monsterTurnIndex;
    while (index < allUnits.size())
    {
      if (((Unit)allUnits.elementAt(index)).castSpell(spellId))
      {
        this.monsterTurnIndex = allUnits.size();
        return;
      }
      if (this.pending.size() > 0)
      {
        this.monsterTurnIndex += 1;
        break;
      }
      index++;
      this.monsterTurnIndex += 1;
    }
  }
  
  private void expireItemEffects()
  {
    for (int effect = 0; effect < 7; effect++) {
      // Buff effect expires after itemStats[effect][5] seconds on its own clock. Buff 4's expiry also
      // restores every ordinary monster (types 1..39) to the state kept in its stats[8] and
      // stats[9].
      if ((itemEffectActive[effect]) && (Clock.elapsed(effect) > itemStats[effect][5] * 1000))
      {
        itemEffectActive[effect] = false;
        if (effect == 4) {
          for (int u = 0; u < allUnits.size(); u++)
          {
            Unit unit = (Unit)allUnits.elementAt(u);
            if ((unit.getType() < 40) && (unit.getType() > 0))
            {
              unit.castPhase = 0;
              unit.setState(unit.stats[8], unit.stats[9]);
            }
          }
        }
      }
    }
  }
  
  private void updateWaves()
  {
    System.currentTimeMillis();
    int exhaustedCount = 0;
    for (int lane = 0; lane < this.laneCells.length; lane++)
    {
      int[] waveEntries = (int[])this.game.waveTable.elementAt(1);
      if (spawners[lane][0] == -1)
      {
        exhaustedCount++;
        if (exhaustedCount == this.laneCells.length)
        {
          allDefeated = true;
          int monsterCount = 0;
          for (int u = 0; u < allUnits.size(); u++)
          {
            Unit unit = (Unit)allUnits.elementAt(u);
            if ((unit.getType() < 40) && (unit.getType() > 0)) {
              monsterCount++;
            }
          }
          if (monsterCount == 0)
          {
            this.hero.pauseClocks();
            packedField(0, 14, true);
            // The final stage, when gold[4] is 100, ends the level as state 7. Otherwise the
            // game moves to the next stage and the reward text is prepared: an item above 20 uses
            // the icon whose flag bits 4..9 match and a string entry; a lower item uses its name;
            // otherwise a gold amount.
            if ((level >= this.gold[3] - 1) && (this.gold[4] == 100))
            {
              this.state = 7;
            }
            else
            {
              this.state = 2;
              String[] text = { "" };
              level += 1;
              if (this.gold[1] > 0)
              {
                if (this.gold[1] > 20)
                {
                  short tileId = 0;
                  short[][] frameSet = null;
                  for (int t = 0; t < dataTable[1].length; t++) {
                    if ((GameCanvas.sectionKeys[dataTable[1][t]] >> 4 & 0x3F) == this.gold[1])
                    {
                      tileId = dataTable[1][t];
                      break;
                    }
                  }
                  this.currentFrames = GameCanvas.frameData[tileId][0];
                  this.game.fieldAccess(this.game.unitTable, this.gold[1] - 20, 0, 0, text, false);
                  this.message = text[0];
                  continue;
                }
                this.message = itemNames[this.gold[1]][0];
              }
              else if (this.gold[5] > 0)
              {
                this.message = new StringBuffer().append("获得").append(this.gold[5]).append("金币").toString();
              }
            }
          }
        }
      }
      else if ((spawners[lane][0] < waveEntries.length) && (spawners[lane][2] != 0) && (Clock.elapsed(lane + 18) >= spawners[lane][2] * 1000))
      {
        // wave finished: load the next spawn entry for this point
        if ((spawners[lane][5] >= spawners[lane][3]) && (spawners[lane][5] != 0))
        {
          spawners[lane][0] += 1;
          String[] entry = { "" };
          this.game.fieldAccess(this.game.waveTable, lane, spawners[lane][0], 0, entry, false);
          String[] parts = this.game.splitByChar(entry[0], '^');
          if ((parts.length > 1) && (parts.length % 4 == 0))
          {
            for (int j = 0; j < 4; j++) {
              spawners[lane][(1 + j)] = Integer.parseInt(parts[j]);
            }
          }
          else
          {
            if ((parts.length == 1) && (parts[0].equals("")))
            {
              spawners[lane][0] = -1;
              return;
            }
            if (parts[0].equals("-1"))
            {
              spawners[lane][0] = -1;
              return;
            }
          }
          spawners[lane][5] = 0;
        }
        spawnSprite(spawners[lane][1], this.laneCells[lane][0], this.laneCells[lane][1], spawners[lane][4], 0, 3, 2, true);
        spawners[lane][5] += 1;
        Clock.reset(lane + 18);
      }
    }
  }
  
  private void notifyEntities(int key)
  {
    for (int i = 0; i < allUnits.size(); i++) {
      if (((Unit)allUnits.elementAt(i)).update(key)) {
        return;
      }
    }
    for (int i = 0; i < effects.size(); i++) {
      if (((Unit)effects.elementAt(i)).update(key)) {
        return;
      }
    }
    for (int i = 0; i < this.floaters.size(); i++) {
      if (((Unit)this.floaters.elementAt(i)).update(key)) {
        return;
      }
    }
  }
  
  /**
   * With queue set, queues notice trigger as a task, and only when script events are
   * loaded. Otherwise it replaces the script tables with the global strings and event indices and
   * runs the notice at once.
   */
  private void spawnNotice(int trigger, boolean queue)
  {
    int slotState = packedField(1, 0, false);
    if (queue)
    {
      if (eventTable != null)
      {
        Slot script = new Slot(0, trigger, scriptState(-1, 0, 0, false), null);
        this.pending.addElement(script);
        packedField(0, 13, true);
      }
    }
    else
    {
      this.dialogText = new String[1][];
      eventTable = new int[1][];
      this.dialogText[0] = GameCanvas.strings;
      eventTable[0] = GameCanvas.globalScript;
      runScriptTask(new Slot(0, trigger, slotState, null));
    }
    this.stateStep += 1;
  }

    /**
     * Tears the session down and hands the screen back to the root layer; setLoadProgress is called with
     * rising values, and -1 after the last step.
     */
    public void reset()
    {
        game.busy = true;
        hero.acceptsInput = false;
        game.setLoadProgress(2);
        buffer = null;
        game.setState((byte) 100);
        game.clearBoard(this);
        done = false;
        busy = false;
        System.gc();
        slots = new int[25][2];
        shapes = new short[25][];
        deck = new int[10][3];
        animFrames = new short[10][];
        ownedCardCount = 0;
        currentFrames = null;
        deckCount = 0;
        ownedItems = new int[10][2];
        bonus = 0;
        unlocked = new boolean[12];
        game.setLoadProgress(20);
        game.loadImageSection(9, game.menuAnimSprites, false);
        game.loadImageSection(8, game.choiceSprites, false);
        game.setLoadProgress(60);
        unloadResources();
        game.setLoadProgress(80);
        game.loadMapData(9, this, false);
        game.loadImageSection(0, game.titleSprites, true);
        game.busy = false;
        game.setLoadProgress(-1);
        stateStep = 0;
        System.gc();
    }
    
    void handleKey(int key, int action)
    {
        switch (action){
            case 4:
            case 6:
                if (!game.isKeyForAction(20,key)&&game.isKeyForAction(19,key)){
                    dirtyFlags = 0;
                    game.selectedIndex = 0;
                    hero.pauseClocks();
                    packedField(0,14,true);
                    game.resetInput();
                }
                int flag = 0;
                if (hero.isLocked){
                    for (int x = 0; x < effects.size(); x++) {
                        if(((Unit)effects.elementAt(x)).update(key));
                    }
                    if (!hero.isLocked) {
                        key = 0;
                        game.resetInput();
                        flag = 1;
                    }
                }
                if (!hero.update(key)){
                    if(flag!=0){
                        hero.wasEnd = true;
                        hero.timers[9] = 0;
                    }
                    dirtyFlags |= 5;
                    if (mode == 0) canBuy = hero.wasEnd || hero.frozen || hero.flipped;
                    else canBuy = true;
                    if (mode == 1) backward = hero.stats[9] == 0;
                    else backward = true;
                    if (mode == 2) canUse = hero.frozen;
                    else canUse = true;
                }
                break;
            case 14:
                counters[3]++;
                break;
            default:
                break;
        }
    }
    
    void handleState(int key)
    {
        switch (state){
            case 1:
                if (busy&&game.dialogResult!=0){
                    game.resetInput();
                    reset();
                }
                break;
            case 2:
                switch (key){
                    case -6:
                    case -5:
                    case 53:
                        if (gold[1]>0){
                            if (gold[1]<40){
                                ownedItems[bonus][0]  = gold[1];
                                unlocked[gold[1] - 4] =true;
                                bonus++;
                            }else{
                                if (deckCount<deck.length){
                                    deck[deckCount][0]  = gold[1];
                                    int rowLength = ((int[]) Main.canvas.unitTable.elementAt(1)).length;
                                    int idx = deck[deckCount][0] - 20;
                                    deck[deckCount][1]  = Main.canvas.fieldAccess(Main.canvas.unitTable, idx, 11, 0, null,false);
                                    deck[deckCount][2]  = Main.canvas.fieldAccess(Main.canvas.unitTable, idx, 9, 0, null,false);
                                    short[][] skill = null;
                                    short tileId = 0;
                                    // Finds the first skill whose spriteInfo bits 4..9 equal the
                                    // item id; if none match, tileId stays 0 and animation 0 is used.
                                    for (int skillIdx = 0; skillIdx<dataTable[1].length; skillIdx++){
                                        if((GameCanvas.sectionKeys[
                                                dataTable[1][skillIdx]]>>4&63) == deck[deckCount][0]){
                                            tileId = dataTable[1][skillIdx];
                                            break;
                                        }
                                    }
                                    skill = GameCanvas.frameData[tileId];
                                    animFrames[deckCount] = skill[0];
                                    slots[ownedCardCount][0]  = deck[deckCount][0];
                                    deckCount++;
                                    ownedCardCount++;
                                }else{
                                    slots[ownedCardCount][0]  = gold[1];
                                    ownedCardCount++;
                                }
                            }
                        }else{
                            // With no item reward, the coin reward gold[5] goes to gold[2].
                            if (gold[5]>0){
                                gold[2]+=gold[5];
                            }
                        }
                        if (level<gold[3]){
                            restartLevel(packedField(2,0,false), moveX, moveY,2);
                        }else{
                            restartLevel(gold[4], moveX, moveY,2);
                        }
                        saveGame(0, 0);
                        state = 0;
                        game.rightHud = -1;
                        game.leftHud = -1;
                        break;
                    default:
                        break;
                }
                if (currentFrames!=null){
                    if (frame/2<currentFrames.length){
                        frame++;
                    }
                    if (frame/2>=currentFrames.length){
                        frame=0;
                    }
                }
                break;
            case 3:
                game.leftHud = 4;
                game.rightHud = 5;
                if (game.dialogResult == 1) {
                    game.leftHud = -1;
                    game.rightHud = -1;
                    packedField(0, 6, true);
                    reset();
                    enterState(0);
                    highlight=-1;
                    game.dialogResult = 0;
                    break;
                }
                game.dialogResult = 0;
                switch (key) {
                    case -7:
                        dirtyFlags = 127;
                        enterState(0);
                        highlight = -1;
                        game.resetInput();
                        for (int n = 0; n < items.size() && items.size() >= 2; n++) {
                            Unit unit = (Unit) items.elementAt(n);
                            int type = unit.getType();
                            if(type > 40 && type  == 50){
                                    ((Turret) unit).endHold();
                            }
                        }
                        packedField(0, 6, true);
                        highlight=0;
                        resumeTimers();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (highlight) {
                            case 0:
                                dirtyFlags = 127;
                                enterState(0);
                                highlight = -1;
                                game.resetInput();
                                for (int n = 0; n < items.size() && items.size() >= 2; n++) {
                                    Unit unit = (Unit) items.elementAt(n);
                                    int type = unit.getType();
                                    if(type > 40 && type  == 50){
                                        ((Turret) unit).endHold();
                                    }
                                }
                                packedField(0, 6, true);
                                highlight = 0;
                                resumeTimers();
                                game.leftHud = -1;
                                game.rightHud = -1;
                                break;
                            case 1:
                                enterState(5);
                                game.leftHud = 4;
                                game.rightHud = -1;
                                break;
                            case 2:
                                enterState(6);
                                game.leftHud = 4;
                                game.rightHud = 11;
                                break;
                            case 3:
                                game.menuItems = game.wrapText(GameCanvas.strings[3], GameCanvas.screenWidth - 8);
                                int[] widths = new int[game.menuItems.length];
                                game.menuWidth = game.maxWidth(game.menuItems, widths, false);
                                game.menuCursor[0] = 0;
                                game.aboutScreenOpen = true;
                                break;
                            case 4:
                                dirtyFlags = 127;
                                game.resetInput();
                                if(game.dialogResult == 0)
                                    game.showPopup(game.stringAt(4,17),5);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        if (highlight < 4)
                            highlight++;
                        break;
                    case -1:
                    case 50:
                        if (highlight > 0)
                            highlight--;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                if (key != -8 && key != -7){
                    handleKey(key);
                    break;
                }
                enterState(3);
                game.resetInput();
                break;
            case 5:
                // Music is only refreshed when the adjusted volume actually changed, and only
                // while menuLocked is 0.
                int originalLevel = GameCanvas.volumeLevel;
                if(GameCanvas.menuLocked==0) {
                    GameCanvas.volumeLevel = game.cycleIndex(GameCanvas.volumeLevel,6,key,3);
                    if (originalLevel != GameCanvas.volumeLevel) {
                        game.updateMusic();
                    }
                }
                if (key==-7)
                    enterState(3);
                game.resetInput();
                break;
            case 6:
                int lastCursor = cursor;
                switch (key) {
                    case -7:
                        if (confirming)
                            confirming=false;
                        else
                            enterState(3);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        int cost = game.fieldAccess(game.shopTable,cursor,2,0,null,false);
                        if (confirming){
                            confirming=false;
                            switch (cursor){
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                    ownedItems[bonus][0] = cursor+4;
                                    bonus++;
                                    break;
                                case 11:
                                    slots[ownedCardCount][0]  = 53;
                                    ownedCardCount++;
                                    break;
                                default:
                                    break;
                            }
                            gold[2]-=cost;
                            unlocked[cursor] =true;
                            saveGame(0, 0);
                            break;
                        }
                        if(gold[2]<cost){
                            failed=true;
                            message = game.stringAt(6,5);
                            messageTick = game.frameCounter;
                            break;
                        }
                        if (!unlocked[cursor]) {
                            confirming=true;
                            String[] msg = {"是否购买?", "需要"+cost+"金币"};
                            this.setContent(msg, (GameCanvas.screenWidth-176)/2+15,
                                    (GameCanvas.screenHeight-208)/2+(208-3*game.lineHeight)/2,
                                    146,3*game.lineHeight, menuStyle,false,1,false,5,6,0);
                        }
                        break;
                    case -2:
                    case 56:
                        if(confirming) break;
                        int listSize = (game.shopTable.size()-2)>>1;
                        if (cursor<listSize - 1) {
                            cursor++;
                            if(cursor>2)
                                scroll++;
                        }
                        break;
                    case -1:
                    case 50:
                        if (confirming) break;
                        if (cursor>0){
                            cursor--;
                            if(scroll>0)
                                scroll--;
                        }
                        break;
                    default:
                        break;
                }
                if(lastCursor != cursor){
                    frameCounters = new int[3];
                    frameIndexes = new int[3];
                    String[] descRef = new String[1];
                    descRef[0] = "";
                    game.fieldAccess(
                            game.shopTable,cursor,3,0,descRef,false);
                    hintLines = game.wrapColored(descRef[0],'|',this.menuRect[10]-this.menuRect[8]);
                }
                game.resetInput();
                break;
            case 7:
                game.leftHud = -1;
                game.rightHud = 5;
                switch (key){
                    case -6:
                    case -5:
                    case 53:
                        game.resetInput();
                        reset();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Runs one update step of the board for the given key code.
    boolean updateBoard(int key) {
        if (loadFailed) {
            return true;
        }
        counters[0]++;
        int state = packedField(0, 0, false);
        if (mapJustLoaded) {
            this.game.onTick(-1);
            mapJustLoaded = false;
            this.game.onTick(1);
            this.game.resetInput();
        }
        if (state != 13 && !keyConsumed) {
            if (lastKey != 0) {
                int index = findAwaitedKey(key);
                if (index != -1) {
                    // Clears only the matched bit of the mask so the other pending keys still
                    // wait; findAwaitedKey returns -1 when the key matches none of them.
                    lastKey &= ~(1 << index);
                    if (mode != -1) {
                        hero.update(-1);
                    }
                    keyConsumed = true;
                }
            } else if (battleMode) {
                Slot entry = new Slot(0, 6, scriptState(-1, 0, 0, false), null, false);
                pending.addElement(entry);
                packedField(0, 13, true);
                updateBoard(-1);
                return false;
            }
        }
        done: {
            if (keyConsumed) {
                handleKey(-1, state);
                justEntered = false;
                if (backward && canBuy && canUse) {
                    if (lastKey == 0) {
                        mode = -1;
                    }
                    keyConsumed = false;
                }
            } else {
                turnEnd: {
                    switch (state) {
                        case 0:
                            switch (stateStep) {
                                case 0:
                                    spawnNotice(0, false);
                                    return false;
                                case 1:
                                    loadResources();
                                    packedField(0, 1, true);
                                    stateStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        case 1:
                            break;
                        case 2:
                            switch (stateStep) {
                                case 0:
                                    spawnNotice(0, true);
                                    loopIndex = 2;
                                    return false;
                                case 1:
                                    for (int a = loopIndex; a < eventTable.length; a++) {
                                        loopIndex++;
                                        Slot entry = new Slot(a, 0, scriptState(-1, a, 0, false), null);
                                        pending.addElement(entry);
                                        runScriptTask(entry);
                                        if (entry != null && eventTable[entry.x] != null && entry.count != eventTable[entry.x].length) {
                                            pending.addElement(entry);
                                            packedField(0, 13, true);
                                        }
                                    }
                                    if (eventTable.length == loopIndex) {
                                        stateStep++;
                                        loopIndex = 0;
                                    }
                                    return false;
                                case 2:
                                    packedField(0, 1, true);
                                    stateStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            break turnEnd;
                        case 4:
                            switch (stateStep) {
                                case 0:
                                    savedMapId = packedField(2, 0, false);
                                    pending.removeAllElements();
                                    if (eventTable.length > 1) {
                                        Slot entry = new Slot(1, 12, scriptState(-1, 1, 0, false), null);
                                        pending.addElement(entry);
                                        Slot event0Entry = new Slot(0, 12, scriptState(-1, 0, 0, false), null);
                                        pending.addElement(event0Entry);
                                        packedField(0, 13, true);
                                    }
                                    stateStep++;
                                    return false;
                                case 1:
                                    if (savedMapId == packedField(2, 0, false)) {
                                        packedField(0, 6, true);
                                    }
                                    for (int a = 0; a < 5; a++) {
                                        hero.resetClock(18 + a);
                                    }
                                    stateStep = 0;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        case 5:
                            return false;
                        case 6:
                            expireItemEffects();
                            switch (key) {
                                case -9:
                                case -6:
                                    if (confirming) {
                                        // Remove a unit already standing on the target cell.
                                        for (int a = 0; a < items.size(); a++) {
                                            Unit unit = (Unit) items.elementAt(a);
                                            if (unit.getType() > 40 && unit.state[0] == -cameraPos[6] + (0 + placeCursor[1] * 22 + 11)
                                                    && unit.state[1] == laneCells[placeCursor[0]][1] * tileSize[1] + tileSize[1] / 2) {
                                                unit.kill();
                                                break;
                                            }
                                        }
                                        spawnSprite(deck[this.cursorIndex][0], -cameraPos[6] + (0 + placeCursor[1] * 22 + 11),
                                                laneCells[placeCursor[0]][1] * tileSize[1] + tileSize[1] / 2, deck[this.cursorIndex][0] - 20, 0, 1, 2,
                                                false);
                                        cells[placeCursor[0] * 7 + placeCursor[1]][0] = deck[this.cursorIndex][0];
                                        cursorState = 0;
                                        resetClock(this.cursorIndex + 23);
                                        cardPlaced = true;
                                        gold[0] -= deck[this.cursorIndex][2];
                                        confirming = false;
                                        placeTimer = 0;
                                        break;
                                    }
                                    for (int a = 0; a < items.size() && items.size() >= 2; a++) {
                                        Unit unit = (Unit) items.elementAt(a);
                                        int type = unit.getType();
                                        if (type > 40 && type == 50) {
                                            ((Turret) unit).beginHold();
                                        }
                                    }
                                    dirtyFlags = 0;
                                    packedField(0, 14, true);
                                    pauseTimers();
                                    this.game.selectedIndex = 0;
                                    enterState(3);
                                    this.game.resetInput();
                                    break;
                                case -8:
                                case -7:
                                    if (confirming) {
                                        confirming = false;
                                        placeTimer = 0;
                                        break;
                                    }
                                    if (cursorState == 1) {
                                        cursorState = 0;
                                    }
                                    break;
                                case -5:
                                case 53:
                                    if (confirming) {
                                        // Remove a unit already standing on the target cell.
                                        for (int a = 0; a < items.size(); a++) {
                                            Unit unit = (Unit) items.elementAt(a);
                                            if (unit.getType() > 40 && unit.state[0] == -cameraPos[6] + (0 + placeCursor[1] * 22 + 11)
                                                    && unit.state[1] == laneCells[placeCursor[0]][1] * tileSize[1] + tileSize[1] / 2) {
                                                unit.kill();
                                                break;
                                            }
                                        }
                                        spawnSprite(deck[this.cursorIndex][0], -cameraPos[6] + (0 + placeCursor[1] * 22 + 11),
                                                laneCells[placeCursor[0]][1] * tileSize[1] + tileSize[1] / 2, deck[this.cursorIndex][0] - 20, 0, 1, 2, false);
                                        cells[placeCursor[0] * 7 + placeCursor[1]][0] = deck[this.cursorIndex][0];
                                        cursorState = 0;
                                        resetClock(this.cursorIndex + 23);
                                        cardPlaced = true;
                                        gold[0] -= deck[this.cursorIndex][2];
                                        confirming = false;
                                        placeTimer = 0;
                                        break;
                                    }
                                    if (cursorState == 0) {
                                        // Still cooling down since the last placement.
                                        if (Clock.elapsed(this.cursorIndex + 23) <= (unlocked[7] ? 1 : deck[this.cursorIndex][1]) * 1000 && cardPlaced) {
                                            failed = true;
                                            message = this.game.stringAt(6, 2);
                                            messageTick = this.game.frameCounter;
                                            break;
                                        }
                                        if (gold[0] >= deck[this.cursorIndex][2]) {
                                            if (deck[this.cursorIndex][0] != 0) {
                                                cursorState = 1;
                                                currentFrames = animFrames[this.cursorIndex];
                                            }
                                            break;
                                        }
                                        failed = true;
                                        message = this.game.stringAt(6, 3);
                                        messageTick = this.game.frameCounter;
                                        break;
                                    }
                                    if (cursorState == 1 && tryPlace()) {
                                        gold[0] -= deck[this.cursorIndex][2];
                                    }
                                    break;
                                case -4:
                                case 54:
                                    if (confirming) {
                                        break;
                                    }
                                    if (cursorState == 0) {
                                        if (this.cursorIndex + 1 < optionCount) {
                                            if (deck[this.cursorIndex + 1][0] != 0) {
                                                this.cursorIndex++;
                                                break;
                                            }
                                            this.cursorIndex = 0;
                                            break;
                                        }
                                        this.cursorIndex = 0;
                                        break;
                                    }
                                    placeCursor[1] = placeCursor[1] < 6 ? placeCursor[1] + 1 : 0;
                                    break;
                                case -3:
                                case 52:
                                    if (confirming) {
                                        break;
                                    }
                                    if (cursorState == 0) {
                                        if (this.cursorIndex == 0) {
                                            for (int a = 0; a < deck.length; a++) {
                                                if (deck[a][0] == 0) {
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
                                    if (confirming || cursorState == 0) {
                                        break;
                                    }
                                    placeCursor[0] = placeCursor[0] < 4 ? placeCursor[0] + 1 : 0;
                                    break;
                                case -1:
                                case 50:
                                    if (confirming || cursorState == 0) {
                                        break;
                                    }
                                    placeCursor[0] = placeCursor[0] > 0 ? placeCursor[0] - 1 : 4;
                                    break;
                                case 49:
                                    if (confirming || assigned[0] == -1) {
                                        break;
                                    }
                                    useQuickItem(assigned[0]);
                                    break;
                                case 51:
                                    if (confirming || assigned[1] == -1) {
                                        break;
                                    }
                                    useQuickItem(assigned[1]);
                                    break;
                                case 55:
                                    if (confirming || assigned[2] == -1) {
                                        break;
                                    }
                                    useQuickItem(assigned[2]);
                                    break;
                                case 57:
                                    if (confirming || assigned[3] == -1) {
                                        break;
                                    }
                                    useQuickItem(assigned[3]);
                                    break;
                                default:
                                    break;
                            }
                            this.game.resetInput();
                            if (confirming) {
                                break done;
                            }
                            if (animFrames != null) {
                                for (int a = 0; a < animFrames.length; a++) {
                                    if (animFrames[a] != null && this.game.frameCounter % animPeriod == 0) {
                                        if (this.slotFrames[a] / 2 < animFrames[a].length) {
                                            this.slotFrames[a]++;
                                        }
                                        if (this.slotFrames[a] / 2 >= animFrames[a].length) {
                                            this.slotFrames[a] = 0;
                                        }
                                    }
                                }
                            }
                            if (currentFrames != null) {
                                if (frame / 2 < currentFrames.length) {
                                    frame++;
                                }
                                if (frame / 2 >= currentFrames.length) {
                                    frame = 0;
                                }
                            }
                            updateWaves();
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
                                entry = (Slot) pending.elementAt(pending.size() - 1);
                                entry.finish();
                            }
                            if (entry == null) {
                                scriptRunning = false;
                                enabled = true;
                                packedField(0, returnCode, true);
                                GameCanvas.repaintEnabled = true;
                                break done;
                            }
                            if (skipRequested) {
                                if (entry.level != 11 && entry.level != 12 && entry.level != 11 && (entry.level != 1 || entry.counters[4] != 4)) {
                                    if (entry.level != 0) {
                                        hero.isLocked = false;
                                        hero.frozen = false;
                                        hero.wasEnd = true;
                                        skipRequested = false;
                                    }
                                } else {
                                    packedField(0, 13, true);
                                    mode = -1;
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
                                        int portrait = Integer.parseInt(values[entry.counters[5]].substring(0, index));
                                        this.game.leftAligned = portrait == 1;
                                        values[entry.counters[5]] = values[entry.counters[5]].substring(index + 1);
                                        try {
                                            symbol = (short[]) this.game.pictureSets[portrait].elementAt(1);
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
                                    if (entry.counters[4] == 0) {
                                        int index = values[entry.counters[5]].indexOf(":");
                                        if (index != -1) {
                                            dialogTitle = values[entry.counters[5]].substring(0, index);
                                            values[entry.counters[5]] = values[entry.counters[5]].substring(index + 1);
                                        } else {
                                            dialogTitle = null;
                                        }
                                    } else {
                                        dialogTitle = null;
                                    }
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
                                        if (entry.counters[5] + 1 >= count && entry.counters[4] != 4) {
                                            enabled = true;
                                        }
                                        this.game.dialogPortrait = null;
                                        this.game.showMessage(values[entry.counters[5]], symbol, entry.counters[4], entry.counters[5] == 0);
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
                                    if (this.game.dialogResult == 0) {
                                        int textIndex = eventTable[entry.x][entry.count] >> 15 & 0x1f;
                                        this.game.showPopup(dialogText[entry.x][textIndex], 5);
                                        break done;
                                    }
                                    if (this.game.dialogResult == 1) {
                                        Slot followUp = new Slot(entry.x, 9, scriptState(-1, entry.x, 0, false), entry.owner);
                                        pending.addElement(followUp);
                                    } else {
                                        Slot followUp = new Slot(entry.x, 10, scriptState(-1, entry.x, 0, false), entry.owner);
                                        pending.addElement(followUp);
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
                                        int delay = (unit.typeInfo & 0xf) * unit.animSpeed;
                                        if (delay < 2 || unit.state[3] % delay == 0) {
                                            unit.state[9]++;
                                        }
                                        unit.state[3]++;
                                    }
                                    for (int a = entry.items.size() - 1; a >= 0; a--) {
                                        Unit unit = (Unit) entry.items.elementAt(a);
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
                                    short[][] anims = GameCanvas.frameData[type];
                                    if (frame / 2 < anims[entry.counters[1]].length) {
                                        currentFrames = anims[entry.counters[1]];
                                        frame++;
                                    }
                                    if (frame / 2 >= anims[entry.counters[1]].length) {
                                        entry.counters[3]++;
                                        frame = 0;
                                        currentFrames = null;
                                        frameReady = false;
                                        dirtyFlags = 3;
                                    }
                                    if (entry.counters[3] == entry.counters[2]) {
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                }
                                case 9:
                                    if (letterboxClosing) {
                                        // Over fadeCounter 5..0 the offset moves across maxFadeHeight
                                        // in fifths: inward while letterboxClosing is set, outward
                                        // otherwise. With maxFadeHeight 64 and fadeCounter 2, letterboxClosing
                                        // gives 38.
                                        fadeHeight = (5 - fadeCounter) * maxFadeHeight / 5;
                                    } else {
                                        fadeHeight = fadeCounter * maxFadeHeight / 5;
                                    }
                                    if (fadeCounter-- == 0) {
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                case 10:
                                    if (!done) {
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    break done;
                                case 11: {
                                    boolean ok = false;
                                    if (lastKey != 0) {
                                        int index = findAwaitedKey(key);
                                        if (key == -7) {
                                            packedField(0, 13, true);
                                            mode = -1;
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
                                    // state -1 closes the card menu and ends the entry, but
                                    // the key below is still handled in this same call.
                                    if (this.state == -1) {
                                        this.state = STATE_MENU;
                                        editing = false;
                                        message = "";
                                        entry.level = 0;
                                        entry.count++;
                                    }
                                    int oldIndex = this.cursorIndex;
                                    switch (key) {
                                        case -6:
                                        case -5:
                                        case 53:
                                            if (this.state == STATE_DECK) {
                                                if (phase == 1) {
                                                    // Equip or unequip a unit card.
                                                    if (slots[this.cursorIndex][0] == 0) {
                                                        break;
                                                    }
                                                    if (slots[this.cursorIndex][1] != -1) {
                                                        deck[slots[this.cursorIndex][1]][0] = 0;
                                                        deck[slots[this.cursorIndex][1]][1] = 0;
                                                        deck[slots[this.cursorIndex][1]][2] = 0;
                                                        animFrames[slots[this.cursorIndex][1]] = null;
                                                        slots[this.cursorIndex][1] = -1;
                                                        break;
                                                    }
                                                    int insertIndex = this.deckCount;
                                                    for (int b = 0; b < this.deckCount; b++) {
                                                        if (deck[b][0] == 0) {
                                                            insertIndex = b;
                                                        }
                                                    }
                                                    if (insertIndex == this.deckCount && this.deckCount >= deck.length) {
                                                        break;
                                                    }
                                                    if (!hasPurchased && (slots[this.cursorIndex][0] == 42 || slots[this.cursorIndex][0] == 44)) {
                                                        this.game.resetInput();
                                                        this.game.openDialog(this.game.lineAt(GameCanvas.strings[6], 9), null, 1, 16);
                                                        enabled = true;
                                                        break;
                                                    }
                                                    deck[insertIndex][0] = slots[this.cursorIndex][0];
                                                    int entryLength = ((int[]) Main.canvas.unitTable.elementAt(1)).length;
                                                    int index = deck[insertIndex][0] - 20;
                                                    deck[insertIndex][1] = Main.canvas.fieldAccess(Main.canvas.unitTable, index, 11, 0, null, false);
                                                    deck[insertIndex][2] = Main.canvas.fieldAccess(Main.canvas.unitTable, index, 9, 0, null, false);
                                                    animFrames[insertIndex] = shapes[this.cursorIndex];
                                                    slots[this.cursorIndex][1] = insertIndex;
                                                    if (insertIndex == this.deckCount) {
                                                        this.deckCount++;
                                                    }
                                                    break;
                                                }
                                                if (phase == 2 && this.cursorIndex < bonus) {
                                                    // Assign or release a quick item slot.
                                                    if (ownedItems[this.cursorIndex][1] != -1) {
                                                        assigned[ownedItems[this.cursorIndex][1]] = -1;
                                                        ownedItems[this.cursorIndex][1] = -1;
                                                        break;
                                                    }
                                                    for (int b = 0; b < assigned.length; b++) {
                                                        if (assigned[b] == -1) {
                                                            assigned[b] = ownedItems[this.cursorIndex][0];
                                                            ownedItems[this.cursorIndex][1] = b;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        case -4:
                                        case 54:
                                            if (this.state == STATE_DECK && this.cursorIndex < slots.length - 1) {
                                                this.cursorIndex++;
                                            }
                                            break;
                                        case -3:
                                        case 52:
                                            if (this.state == STATE_DECK && this.cursorIndex > 0) {
                                                this.cursorIndex--;
                                            }
                                            break;
                                        case -2:
                                        case 56:
                                            if (this.state == STATE_DECK && this.cursorIndex / columns < rows - 1) {
                                                this.cursorIndex += columns;
                                            }
                                            break;
                                        case -1:
                                        case 50:
                                            if (this.state == STATE_DECK && this.cursorIndex / columns > 0) {
                                                this.cursorIndex -= columns;
                                            }
                                            break;
                                        case 48:
                                            if (this.state == STATE_DECK) {
                                                if (phase == 1) {
                                                    boolean allFilled = true;
                                                    for (int b = 0; b < deck.length; b++) {
                                                        Clock.penalize(b + 23);
                                                        if (deck[b][0] == 0) {
                                                            allFilled = false;
                                                        }
                                                    }
                                                    if (this.deckCount >= deck.length && allFilled) {
                                                        this.state = STATE_ASSIGN;
                                                        this.game.leftHud = -1;
                                                        this.game.rightHud = -1;
                                                        this.cursorIndex = 0;
                                                    }
                                                    break;
                                                }
                                                for (int b = 0; b < 23; b++) {
                                                    Clock.penalize(b);
                                                }
                                                this.state = STATE_ASSIGN;
                                                this.game.leftHud = -1;
                                                this.game.rightHud = -1;
                                                this.cursorIndex = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.game.resetInput();
                                    if (oldIndex != this.cursorIndex) {
                                        String[] text = {""};
                                        if (phase == 1) {
                                            if (this.cursorIndex < ownedCardCount) {
                                                Main.canvas.fieldAccess(Main.canvas.unitTable, slots[this.cursorIndex][0] - 20, 16, 0, text, false);
                                                message = text[0];
                                                scrollX = GameCanvas.screenWidth;
                                                textWidth = this.game.font.stringWidth(message);
                                            } else {
                                                message = "";
                                            }
                                        } else if (this.cursorIndex < bonus) {
                                            Main.canvas.fieldAccess(Main.canvas.itemTable, ownedItems[this.cursorIndex][0] - 4, 8, 0, text, false);
                                            message = text[0];
                                            scrollX = GameCanvas.screenWidth;
                                            textWidth = this.game.font.stringWidth(message);
                                        } else {
                                            message = "";
                                        }
                                    }
                                    if (phase == 1 && animFrames != null) {
                                        for (int a = 0; a < animFrames.length; a++) {
                                            if (animFrames[a] != null && this.game.frameCounter % animPeriod == 0) {
                                                if (this.slotFrames[a] / 2 < animFrames[a].length) {
                                                    this.slotFrames[a]++;
                                                }
                                                if (this.slotFrames[a] / 2 >= animFrames[a].length) {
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
                                    hero.frozen = true;
                                    break;
                                default:
                                    break;
                            }
                            enabled = true;
                            if (keyCode != -1) {
                                key = keyCode;
                            }
                            handleKey(key, returnCode);
                            keyCode = -1;
                            justEntered = false;
                            if (backward && canBuy && canUse) {
                                if (lastKey == 0) {
                                    packedField(0, 13, true);
                                    mode = -1;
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
                                    hero.resumeClocks();
                                    this.game.resetInput();
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        default:
                            break done;
                    }
                    switch (stateStep) {
                        case 0:
                            spawnNotice(1, true);
                            monsterTurnIndex = 0;
                            return false;
                        case 1:
                            notifyMonsters(1);
                            if (monsterTurnIndex == allUnits.size()) {
                                stateStep++;
                                loopIndex = 2;
                            }
                            return false;
                        case 2: {
                            int a = loopIndex;
                            while (a < eventTable.length) {
                                // Count the units that do not own this event.
                                int count = 0;
                                for (int b = 0; b < allUnits.size() && a != ((Unit) allUnits.elementAt(b)).stats[7]; b++) {
                                    count++;
                                }
                                if (count == allUnits.size()) {
                                    Slot entry = new Slot(a, 1, scriptState(-1, a, 0, false), null);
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
                                stateStep = 0;
                                loopIndex = 0;
                                break;
                            }
                            return false;
                        }
                        default:
                            break;
                    }
                    dirtyFlags |= 7;
                }
                hero.resumeClocks();
                packedField(0, 4, true);
            }
        }
        for (int a = 4; a <= 5; a++) {
            int countdown = packedField(a, 0, false);
            if (countdown > 0) {
                countdown--;
                packedField(a, countdown, true);
                if (countdown <= 0) {
                    spawnNotice(8, a == 5);
                }
            }
        }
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

	public void paintHelp(final Graphics g) {
		game.drawVectorSet(g, game.uiSprites, GameCanvas.screenWidth >> 1,
				GameCanvas.screenHeight >> 1, 10, -1);
		game.drawVectorSet(g, game.digitSprites, GameCanvas.screenWidth >> 1,
				GameCanvas.screenHeight >> 1, 5, -1);

		paintScroll(g, areaRect[0], areaRect[1], areaRect[2], areaRect[3]);

		for (int i = 0; i < DECK_VISIBLE; i++) {
			// index counts from the scroll position current, so framesB and altIcons must hold at
			// least current + DECK_VISIBLE entries; slotFrames uses the on-screen position i
			// instead.
			final int index = i + pageOffset;

			final short[] bounds = { (short) (areaRect[4] + i * DECK_CURSOR_STEP),
					areaRect[5], (short) (areaRect[4] + i * DECK_CURSOR_STEP + CARD_WIDTH),
					(short) (areaRect[5] + CARD_HEIGHT) };

			if (!useAlt) {
				if (framesB[index] != null) {
					game.drawSpriteSetEx(g, framesB[index],
							areaRect[4] + i * DECK_CURSOR_STEP + 12,
							areaRect[5] + 25, slotFrames[i] / 2, -1,
							bounds, false, false, true);
				}
			} else if (altIcons[index] != null) {
				game.drawSpriteSetEx(g, altIcons[index],
						areaRect[4] + i * DECK_CURSOR_STEP + 5,
						areaRect[5] + 30, slotFrames[i] / 2,
						-1, bounds, false, false, true);
			}

			// when the list is scrolled the cursor stays on the last visible card
			if (pageOffset != 0) {
				if (i == DECK_VISIBLE - 1) {
					game.drawVectorSetClip(g, game.digitSprites,
							areaRect[4] + i * DECK_CURSOR_STEP + 7,
							areaRect[5] + 11, 9, 0,
							viewClip);
				}
			} else {
				if (highlight == i) {
					game.drawVectorSetClip(g, game.digitSprites,
							areaRect[4] + i * DECK_CURSOR_STEP + 7,
							areaRect[5] + 11, 9, 0,
							viewClip);
				}
			}
		}

		if (!useAlt) {
			game.drawSpriteSetEx(g, framesB[highlight], areaRect[6],
					areaRect[7], frame / 2, -1, viewClip,
					false, false, true);
		} else {
			game.drawSpriteSetEx(g, altIcons[highlight], areaRect[6],
					areaRect[7], frame / 2, -1, viewClip,
					false, false, true);
		}
		if (hintLines != null) {
			for (int i = 0; i < hintLines.length; i++) {
				game.drawColorText(g, hintLines[i],
						areaRect[8], areaRect[9] + i * game.lineHeight,
						0, 0, 0, 0);
			}
		}
	}

	void paintHud(final Graphics g) {
		if (animFrames != null) {
			game.drawVectorSet(g, game.digitSprites, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, 0, -1);

			for (int i = 0; i < animFrames.length; i++) {
				final short[] bounds = { (short) (anchor[0] + i * colWidth), anchor[1],
						(short) (anchor[0] + i * colWidth + deckSlotWidth),
						(short) (anchor[1] + deckSlotHeight) };

				if (animFrames[i] != null) {
					game.drawSpriteSetEx(g, animFrames[i],
							anchor[0] + i * colWidth + deckSlotWidth / 2, 40, slotFrames[i] / 2, -1,
							bounds, false, false, true);
					game.drawNumber(
							g,
							new short[] {
									(short) (anchor[0] + i * colWidth),
									(short) (anchor[1] + deckSlotHeight - 8),
									(short) (anchor[0] + i * colWidth + deckSlotWidth),
									(short) (anchor[1] + deckSlotHeight) }, deck[i][2], 1, 70);
				}
				if (cardPlaced && Clock.elapsed(i + 23) < (unlocked[7] ? 1 : deck[i][1]) * 1000) {
					final int x = anchor[0] + i * colWidth;
					final short top = anchor[1];
					g.setClip(x, top, deckSlotWidth, deckSlotHeight);
					// The shade's top edge moves down as time passes, so the covered height
					// shrinks from the full cell to zero; for example, with deckSlotHeight = 40 and
					// 500 of 1000 ms elapsed, y = top + 20.
					final int y = top + (int) (deckSlotHeight * Clock.elapsed(i + 23)
							/ ((unlocked[7] ? 1 : deck[i][1]) * 1000));
					final int shadeColor = 1712194619;
					paintTile(g, shadeColor, x, y, deckSlotWidth, deckSlotHeight - (y - top));
				}
			}

			game.drawNumber(g, new short[] { anchor[4], anchor[5], anchor[6], anchor[7] }, gold[2], 1,
					0);
			game.drawNumber(g, new short[] { anchor[8], anchor[9], anchor[10], anchor[11] }, gold[0],
					1, 10);

			for (int i = 0; i < assigned.length; i++) {
				if (assigned[i] != -1) {
					// Assigned slot i reads its position from anchor pairs 12..19, so anchor must
					// hold at least 20 entries; assigned values are offset by 4 when indexing
					// itemStats and the timers.
					game.drawVectorSet(g, game.digitSprites, anchor[(i + 6) * 2],
							anchor[(i + 6) * 2 + 1], 13, itemStats[assigned[i] - 4][6] + 8);

					final int x = anchor[(i + 6) * 2] - 10;
					final int y = anchor[(i + 6) * 2 + 1] - 10;

					g.setClip(x, y, 20, 20);

					// Slot cooldown uses timer assigned[i] - 4 and itemStats[...][4] seconds; the
					// shade starts at the icon's top and slides down over the 20-pixel box as time
					// elapses.
					final int imageOffset = y + (int) (slotBarHeight * Clock.elapsed(assigned[i] - 4)
							/ (itemStats[assigned[i] - 4][4] * 1000));

					final int fullColor = -15858433;
					paintTile(g, fullColor, x, imageOffset, 20, 20 - (imageOffset - y));
				}
			}
		}
	}

	public void setContent(final String[] lines, final int left, final int top, final int width,
			final int height, final int style, final boolean animateOpen, final int layout,
			final boolean hideFrame, final int focusableElement, final int down,
			final int alignment) {
		this.dirty = false;
		this.lines = lines;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.style = style;
		this.animateOpen = animateOpen;
		this.layout = layout;
		this.hideFrame = hideFrame;
		this.focusableElement = focusableElement;
		this.down = down;
		this.alignment = alignment;

		game.dialogVisible = false;

		animY = 0;
		animX = 0;
		animH = 0;
		animTick = 0;
		animW = 0;

		scrolling = false;
		scrollY = 0;
	}

	public void paintText(final Graphics g) {
		if (animateOpen && !game.dialogVisible) {
			// the frame grows by a third every other tick until it reaches its full size
			if (animTick % 2 == 0) {
				animW += width / 3;
				animH += height / 3;

				animX = left + (width - animW) / 2;
				animY = top + (height - animH) / 2;
				if (animW >= width) {
					animW = width;
					animH = height;
					animX = left;
					animY = top;

					game.dialogVisible = true;
					animTick = 0;
				}
			}

			animTick++;

			game.drawUiSprite(g, 2, animX, animY, animW, animH, 14332777, 0, 0, 0);
			g.setClip(left, top + 2, width, height - 4);
		}

		if ((!animateOpen || game.dialogVisible) && !hideFrame) {
			game.drawVectorSetClip(g, game.digitSprites, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, 14, -1, viewClip);
		}

		int startX = 0;
		if (alignment == 0) {
			startX = left;
		}

		switch (layout) {
		case 0:
			if (animateOpen && !game.dialogVisible) {
				break;
			}
			if (lines.length * game.lineHeight > height - 4) {
				if (scrolling) {
					scrollY -= 2;
					if (scrollY < -(lines.length * game.lineHeight - height)) {
						scrolling = false;
					}
				} else {
					scrollY += 2;
					if (scrollY >= 0) {
						scrolling = true;
					}
				}
			}
			g.setClip(left, top + 2, width, height - 4);
			for (int i = 0; i < lines.length; i++) {
				if (alignment == 1) {
					startX = GameCanvas.screenWidth - game.textWidth(lines[i], true) >> 1;
				}
				game.drawColorText(g, lines[i], startX + 3, top + i * game.lineHeight
						+ 3 + scrollY, 0, textColors[0], 0, 0);
			}
			break;
		case 1:
			g.setClip(left + 2, top + 2, width - 4, height - 4);
			if (!animateOpen || game.dialogVisible) {
				for (int i = 0; i < 2; i++) {
					final int lineWidth = game.textWidth(lines[i], true);
					if (lineWidth > width) {
						if (scrollOffsets[i] > -(width + lineWidth)) {
							scrollOffsets[i] -= SCROLL_SPEED;
						} else {
							scrollOffsets[i] = 0;
						}
						game.drawColorText(g, lines[i], startX + width + scrollOffsets[i], top
								+ 3 + scrollY + i * game.lineHeight, 0, textColors[0],
								0, 0);
					} else {
						game.drawColorText(g, lines[i], GameCanvas.screenWidth
								- game.textWidth(lines[i], true) >> 1, top + 3
								+ scrollY + i * game.lineHeight, 0, textColors[0], 0, 0);

					}
				}
			}

			final String[] buttons = game.splitLines(GameCanvas.strings[5]);

			game.drawLabel(left, top + height, g, buttons[4], false, 14546333);
			game.drawLabel(left + width - 2, top + height, g, buttons[5], true, 14546333);
			break;
		case 2:
			if (animateOpen && !game.dialogVisible) {
				break;
			}
			g.setClip(left, top + 2, width, height - 4);
			for (int i = 0; i < lines.length; i++) {
				if (alignment == 1) {
					startX = GameCanvas.screenWidth - game.textWidth(lines[i], true) >> 1;
				}
				game.drawColorText(g, lines[i], startX + 3, top + i * game.lineHeight
						+ 3 + scrollY * game.lineHeight, 0, textColors[0], 0, 0);
			}
			break;
		default:
			break;
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	void paintCardMenu(final Graphics g) {
		switch (state) {

		case STATE_MENU:
			if (phase == 2) {
				if (playAnimation(g, game.itemPageOpenAnim, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 2, true, 0)) {
					state = STATE_DECK;
				}
				break;
			}

			if (playAnimation(g, game.cardPageOpenAnim, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, 2, true, 0)) {
				state = STATE_DECK;
			}
			break;

		case STATE_DECK: {
			final int columns = 5;
			int cursorX = 0;
			int cursorY = 0;
			if (phase == 1) {

				game.drawVectorSetClip(g, game.digitSprites, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 2, -1, viewClip);

				for (int i = 0; i < slots.length; i++) {
					final int x = gridOrigin[0] + i % columns * 23;
					final int y = gridOrigin[1] + i / columns * 32;

					if (i == cursorIndex) {
						cursorX = x + 7;
						cursorY = y + 11;
					}

					if (slots[i][0] != 0) {
						final short[] bounds = { (short) x, (short) y, (short) (x + CARD_WIDTH),
								(short) (y + CARD_HEIGHT) };
						if (shapes[i] != null) {
							game.drawSpriteSetEx(g, shapes[i], x + 10, y + 30, 0,
									-1, bounds, false, false, true);
						}
						if (slots[i][1] != -1) {
							final int fullColor = 1712194619;
							paintTile(g, fullColor, x, y, CARD_WIDTH, CARD_HEIGHT);
						}
					}
				}
				game.drawVectorSetClip(g, game.digitSprites, cursorX, cursorY, 9,
						0, viewClip);
			} else if (phase == 2) {

				game.drawVectorSetClip(g, game.digitSprites, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 2, -1, viewClip);
				game.drawVectorSetClip(g, game.digitSprites, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 3, -1, viewClip);

				for (int i = 0; i < assigned.length; i++) {
					if (assigned[i] != -1) {
						game.drawVectorSet(g, game.digitSprites, cardPos[i * 2] + 7,
								cardPos[i * 2 + 1] + 11, 13,
								itemStats[assigned[i] - 4][6]);
					}
				}

				for (int i = 0; i < slots.length; i++) {
					final int x = gridOrigin[0] + i % columns * 23;
					final int y = gridOrigin[1] + i / columns * 32;
					if (i == cursorIndex) {
						cursorX = x + 7;
						cursorY = y + 11;
					}
					// Only the first bonus grid cells show an assigned item, so ownedItems must
					// hold at least bonus rows.
					if (i < bonus) {
						game.drawVectorSet(g, game.digitSprites, x + 7, y + 11, 13,
								itemStats[ownedItems[i][0] - 4][6]);

						if (ownedItems[i][1] != -1) {
							final int fullColor = 1712194619;
							paintTile(g, fullColor, x, y, CARD_WIDTH, CARD_HEIGHT);
						}
					}
				}

				game.drawVectorSetClip(g, game.digitSprites, cursorX, cursorY, 9, 0,
						viewClip);
			}

			// blinking prompt: visible for 40 of every 50 frames
			if (game.frameCounter % 50 < 40) {
				game.drawStyledText(g, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight - 40,
						game.stringAt(6, 4), 2, 17,
						3, 5685475, 0);
			}

			paintLabel(g, 0, GameCanvas.screenHeight - (game.lineHeight + 4), GameCanvas.screenWidth,
					game.lineHeight + 4);
			scrollText(GameCanvas.screenWidth, 0);
			game.leftHud = 5;
			game.rightHud = -1;
			break;
		}

		case STATE_ASSIGN:

			if (phase == 1) {
				if (playAnimation(g, game.cardPageCloseAnim, GameCanvas.screenWidth >> 1,
						GameCanvas.screenHeight >> 1, 2, true, 0)) {
					if (bonus > 0) {
						phase = 2;
						state = STATE_MENU;
						break;
					}
					state = -1;
					phase = 0;
				}
				break;
			}

			if (playAnimation(g, game.itemPageCloseAnim, GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1, 2, true, 0)) {
				state = -1;
				phase = 0;
			}
			break;

		default:
			break;
		}
	}

	public void scrollText(final int startX, final int leftEdge) {
		scrollX -= 2;
		// Once the text has scrolled fully past leftEdge it wraps back to start at startX.
		if (scrollX + textWidth < leftEdge) {
			scrollX = startX;
		}
	}

	public void paintLabel(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setClip(x, y, w, h);
		game.drawOutlinedText(g, 0, -1, message, scrollX, y, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

    void drawOverlay(Graphics g) {

        switch (state) {
            case 1:
                if (!this.busy) {
                    if (playAnimation(g, game.defeatIntroAnim, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight >> 1, 2, true, 0)) {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        this.busy = true;
                        game.resetInput();
                        game.openDialog(game.lineAt(GameCanvas.strings[4], 15), null, 1, 16);
                    }
                }
                break;

            case 2:
                this.game.leftHud = 5;
                this.game.rightHud = -1;
                game.drawVectorSet(g, this.game.digitSprites, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 1, -1);
                if (gold[1] > 0) {
                    // gold[1] of 40 or more draws the current frames. Values 4 to 39 are items,
                    // whose itemStats row is gold[1] - 4.
                    if (gold[1] >= 40) {
                        if (currentFrames != null) {
                            game.drawSpriteSetEx(g, currentFrames, mapRect[6],
                                    mapRect[7], frame / 2, -1, viewClip, false, false, true);
                        }
                    } else {
                        game.drawVectorSet(g, this.game.digitSprites, GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight >> 1, 13, itemStats[gold[1] - 4][6]);
                    }
                } else if (gold[5] > 0) {
                    playAnimation(g, this.game.coinRewardAnim,
                            GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 2, false, 0);
                }

                game.drawStyledText(g, mapRect[4], mapRect[5], this.message,
                        0, 17, 0, 12125436, 8140438);
                break;

            case 3:
                game.drawVectorSet(g, this.game.digitSprites, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 4, -1);
                paintScroll(g, bannerRect[0],
                        bannerRect[1] + highlight * 32,
                        bannerRect[2],
                        bannerRect[3] + highlight * 32);
                break;

            case 4:
                paintHelp(g);
                break;

            case 5: {
                this.game.drawMenu(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight,
                        this.game.wrapText("声音        "
                                + (GameCanvas.soundOn ? "开" : "关"), GameCanvas.screenWidth - 8),
                        this.game.menuCursor, false, 1);
                this.game.drawStyledText(g, GameCanvas.screenWidth >> 1,
                        (GameCanvas.screenHeight >> 1) + 30,
                        GameCanvas.volumeLevel * 20 + "%", 2, 17, 0, 0, 0);
                if (GameCanvas.menuLocked == 0) {
                    if (GameCanvas.volumeLevel != 0) {
                        this.game.drawVectorSet(g, this.game.uiSprites, (GameCanvas.screenWidth >> 2)
                                + this.game.frameCounter / 4 % 2, (GameCanvas.screenHeight >> 1)
                                + 30, 0, 0);
                    }

                    if (GameCanvas.volumeLevel != 5) {
                        this.game.drawVectorSet(g, this.game.uiSprites,
                                GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - this.game.frameCounter
                                        / 4 % 2, (GameCanvas.screenHeight >> 1) + 30, 0, 1);
                    }
                }
                break;
            }

            case 6: {
                int entry = this.game.fieldAccess(this.game.shopTable,
                        this.cursor, 1, 0, null, false);
                this.game.drawVectorSet(g, this.game.digitSprites, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 6, -1);
                int i;
                for (i = 0; i < 3; ++i) {
                    String text[] = { "" };
                    this.game.fieldAccess(this.game.shopTable, this.scroll + i, 0, 0, text, false);
                    if (this.cursor == this.scroll + i) {
                        this.game.drawStyledText(g, menuRect[i * 2],
                                menuRect[i * 2 + 1], text[0], 2, 17, 3, 15013486, 0);
                    } else {
                        this.game.drawStyledText(g, menuRect[i * 2],
                                menuRect[i * 2 + 1], text[0], 2, 17, 3, 1498853, 0);
                    }
                }
                playAnimation(g, this.game.pictureSets[entry], menuRect[6],
                        menuRect[7], 2, false, 1);
                if (this.unlocked[this.cursor]) {
                    this.game.drawVectorSet(g, this.game.digitSprites, menuRect[6],
                            menuRect[7], 16, -1);
                }

                if (hintLines != null) {
                    for (i = 0; i < hintLines.length; ++i) {
                        this.game.drawColorText(g, hintLines[i], menuRect[8],
                                menuRect[9] + i * this.game.lineHeight, 0, 0, 0, 0);
                    }
                }

                short[] box = { menuRect[12], menuRect[13], menuRect[14], menuRect[15] };
                this.game.drawNumber(g, box, this.gold[2], 1, 0);
                if (this.failed) {
                    this.game.drawStyledText(g, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight - 40, this.message, 2, 17, 3, 5685475, 0);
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
                this.game.drawVectorSet(g, this.game.uiSprites, GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight >> 1, 10, -1);
                this.game.drawVectorSet(g, this.game.digitSprites,
                        GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 9, 2);
                break;

            default:
                break;
        }

    }

    /**
     * The row gets length + 1 flags, all set to 1. An existing scriptTimers row is kept as it is. A row
     * length of 0 or less yields null.
     */
    public byte[] allocateRow(int row) {
        byte[] result;
        int length = game.readMapRowCount(row, this);
        if (length > 0) {
            scriptStates[row] = new byte[length + 1];
            if (scriptTimers[row] == null) {
                scriptTimers[row] = new short[length + 1];
            }

            int index;
            for (index = 0; index < scriptStates[row].length; ++index) {
                scriptStates[row][index] = (byte)1;
            }

            result = scriptStates[row];
        } else {
            result = null;
        }

        return result;
    }

    // Reads or writes one flag of a row, allocating the row first when needed.
    // A negative row is taken from packed slot 2; 8 is returned for an index out of range, or
    // for a row that has no flags.
    byte scriptState(int row, int index, int value, boolean write) {
        if (row < 0) {
            row = packedField(2, 0, false);
        }
        byte[] flags = scriptStates[row];
        if (flags == null) {
            flags = allocateRow(row);
        }
        if (flags != null && index >= 0 && index < flags.length) {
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
            // Before slot 0 is overwritten, its old value is kept in returnCode, unless that
            // old value is 13.
            if (slot == 0 && packedField(slot, 0, false) != 13) {
                returnCode = packedField(slot, 0, false);
            }
            if (slot < 4) {
                int shift = slot * 8;
                counters[1] &= ~(255 << shift);
                counters[1] |= value << shift;
            } else {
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
        leftX -= game.frameWidth(this.game.digitSprites, 9, 4);
        this.swayTick++;
        // swayTick counts calls. In positions 6 to 9 of every 10 calls, the sway grows; otherwise
        // it shrinks toward 0. The left piece moves right and the right piece left by the same
        // sway.
        if (this.swayTick % 10 > 5) {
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

        game.drawVectorSet(g, this.game.digitSprites, leftX, leftY, 9, 4);
        game.drawVectorSet(g, this.game.digitSprites, rightX, rightY, 9, 5);
    }

    void stepCamera(Slot slot, boolean destroySlot) {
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

    public boolean playAnimation(Graphics g, Vector animData, int x, int y,
			int speed, boolean once, int idx) {
		if (animData != null) {
			short[] frames = (short[]) animData.elementAt(1);
			int totalFrames = frames.length;

			if (once && this.frameIndexes[idx] == totalFrames - 1) {
				this.frameCounters = new int[3];
				this.frameIndexes = new int[3];
				return true;
			}

			if (this.frameCounters[idx] % speed == 0) {
				int newFrame = this.frameIndexes[idx] + 1;
				this.frameIndexes[idx] = newFrame < totalFrames ? newFrame : 0;
			}

			this.game.drawVectorSet(g, animData, x, y, this.frameIndexes[idx], -1);
			this.frameCounters[idx]++;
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

    public final void paintTile(Graphics g, int color,
			int x, int y, int w, int h) {
		int pX = 0;
		int pY = 0;
		int mapTileX = 0;
		int mapTileY = 0;
		int cols = w % 24 == 0 ? w / 24 : w / 24 + 1;
		int rows = h % 24 == 0 ? h / 24 : h / 24 + 1;
		int total = rows * cols;

		g.setClip(x, y, w, h);
		this.tileImage = createSolidImage(24, 24, color);
		for (int i = 0; i < total; i++) {
			mapTileX = i % cols;
			mapTileY = i / cols;
			pX = x + mapTileX * 24;
			pY = y + mapTileY * 24;
			g.drawImage(this.tileImage, pX, pY, 0);
		}
	}

    public void applyShake(Graphics g, boolean enabled) {
        if (!this.done) {
            return;
        }

        int dx = -cameraPos[6];
        int dy = -cameraPos[7];
        if (enabled) {
            if (this.shakeTick % 2 == 0) {
                if (this.shakeFading) {
                    --this.shakeRemaining;
                    if (this.shakeRemaining <= 0) {
                        this.shakeRemaining = 0;
                        this.shakeFading = false;
                        this.done = false;
                    }
                }

                g.translate(this.shakeX, this.shakeY);
            } else {
                g.translate(-this.shakeX, -this.shakeY);
            }

            ++this.shakeTick;
        } else {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }

    }

    public void useQuickItem(int cmd) {
        if (cmd == -1) {
            return;
        }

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

        // itemStats is indexed by cmd - 4, so only commands 4 and up may reach this line; column
        // 0 holds the cost.
        if (this.gold[0] < itemStats[cmd - 4][0]) {
            this.failed = true;
            this.message = this.game.stringAt(6, 3);
            this.messageTick = this.game.frameCounter;
            return;
        }

        // The cooldown in itemStats[..][4] is in seconds and is scaled by 1000 to compare with
        // Clock.elapsed. Gold is checked before the cooldown, and it is only deducted once the
        // cooldown has also passed.
        if (Clock.elapsed(cmd - 4) >= itemStats[cmd - 4][4] *
                    1000) {
            this.gold[0] -= itemStats[cmd - 4][0];

            Clock.reset(cmd - 4);
            itemEffectActive[cmd - 4] = true;
            switch (cmd) {
                case 4:
                    this.spawnEffect(20, 4, 0, -this.cameraPos[6] + (GameCanvas.screenWidth >> 1),
                            (GameCanvas.screenHeight >> 1) + -this.cameraPos[7], 0, true);
                    this.skillCast = true;
                    break;

                case 5:
                    // One effect is spawned per row listed in laneCells[0..4], at that row's
                    // vertical centre. With ch = 20 and row 2, the y value is 2*20 + 10 = 50.
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.laneCells[0][1] * this.tileSize[1] + this.tileSize[1] / 2, itemStats[1][3], true);
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.laneCells[1][1] * this.tileSize[1] + this.tileSize[1] / 2, itemStats[1][3], true);
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.laneCells[2][1] * this.tileSize[1] + this.tileSize[1] / 2, itemStats[1][3], true);
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.laneCells[3][1] * this.tileSize[1] + this.tileSize[1] / 2, itemStats[1][3], true);
                    this.spawnEffect(23, 5, 0, -this.cameraPos[6],
                            this.laneCells[4][1] * this.tileSize[1] + this.tileSize[1] / 2, itemStats[1][3], true);
                    this.skillCast = true;
                    break;

                case 6: {
                    int found = 0;
                    this.skillCast = true;
                    for (int index = 0; index < this.items.size() && this.items.size() >= 2; ++index) {
                        Unit unit = (Unit) this.items.elementAt(index);
                        if (unit.getType() < 20 && unit.getType() != 0 && !unit.fleeing) {
                            found = 1;
                            this.spawnEffect(24, 6, 0, unit.state[0], unit.state[1], 0, true);
                        }
                    }

                    if (found == 0) {
                        this.spawnEffect(24, 6, 0, -this.cameraPos[6] + 80 + this.randomBelow(70), this.laneCells[this.randomBelow(5)][1] * this.tileSize[1] + this.tileSize[1] / 2, 0, true);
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
        // The requested type is matched against bits 4 to 9 of sectionKeys for each entry in
        // dataTable[1]. On a match the entry's id is used; if nothing matches, the raw type is
        // passed on unchanged.
        while (index < dataTable[1].length) {
            if ((GameCanvas.sectionKeys[dataTable[1][index]] >> 4 & 63) == unitType) {
                unitType = dataTable[1][index];
                break;
            }

            ++index;
        }

        short[][] frames = GameCanvas.frameData[unitType];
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
                this.game.fieldAccess(this.game.helpTable, this.highlight, 0, 0, text, false);
                hintLines = this.game.wrapColored(text[0], '|', this.areaRect[10] - this.areaRect[8]);
            } else {
                text = new String[]{""};
                this.game.fieldAccess(this.game.helpTable, this.highlight + 14, 0, 0, text, false);
                hintLines = this.game.wrapColored(text[0], '|', this.areaRect[10] - this.areaRect[8]);
            }
        }

        if (state == 6) {
            this.frameCounters = new int[3];
            this.frameIndexes = new int[3];
            this.cursor = 0;
            this.scroll = 0;
            String[] text = new String[]{""};
            this.game.fieldAccess(this.game.shopTable, 0, 3, 0, text, false);
            hintLines = this.game.wrapColored(text[0], '|', this.menuRect[10] - this.menuRect[8]);
        }

    }

    public void paintFlash(Graphics g) {
        g.setColor(-1);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        active = false;
    }

    public void restartLevel(int level, int startX, int startY, int mode) {
        this.hero.selectedIndex = -1;
        if (this.packedField(0, 0, false) > 0) {
            this.editMode = false;
        }

        mapJustLoaded = true;
        this.scriptRunning = false;
        Player2.paused = false;
        this.loadMap(level, startX, startY, mode);
        this.centerView(startX, startY, true, true);
        this.items.removeAllElements();
        this.addActor(this.hero);
        this.dirtyFlags = (byte)3;
        this.hero.resumeClocks();
        this.pending.removeAllElements();
        int index;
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

    // Scans the bits of lastKey; indices below 21 return on the first match,
    // indices 21-25 each accept either of two key checks.
    private int findAwaitedKey(int direction) {
        int result = -1;
        for (int i = 0; i < 26; ++i) {
            if ((lastKey >> i & 1) != 1) continue;
            if (i < 21) {
                if (this.game.isKeyForAction(i, direction)) {
                    return i;
                }
                continue;
            }
            switch (i) {
                case 21: {
                    if (!this.game.isKeyForAction(12, direction) && !this.game.isKeyForAction(5, direction)) break;
                    result = i;
                    break;
                }
                case 22: {
                    if (!this.game.isKeyForAction(13, direction) && !this.game.isKeyForAction(2, direction)) break;
                    result = i;
                    break;
                }
                case 23: {
                    if (!this.game.isKeyForAction(14, direction) && !this.game.isKeyForAction(8, direction)) break;
                    result = i;
                    break;
                }
                case 24: {
                    if (!this.game.isKeyForAction(15, direction) && !this.game.isKeyForAction(4, direction)) break;
                    result = i;
                    break;
                }
                case 25: {
                    if (!this.game.isKeyForAction(16, direction) && !this.game.isKeyForAction(6, direction)) break;
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    boolean clearAll() {
        for (int i = 0; i < GameBoard.scriptStates.length; ++i) {
            GameBoard.scriptStates[i] = null;
        }
        for (int i = 0; i < GameBoard.blobsC.length; ++i) {
            GameBoard.blobsC[i] = null;
        }
        for (int i = 0; i < GameBoard.scriptTimers.length; ++i) {
            GameBoard.scriptTimers[i] = null;
        }
        for (int i = 0; i < GameBoard.counters.length; ++i) {
            GameBoard.counters[i] = 0;
        }
        for (int i = 0; i < GameBoard.visitedMaps.length; ++i) {
            GameBoard.visitedMaps[i] = false;
        }
        this.hero.reset();
        this.loadFailed = false;
        return true;
    }

    boolean saveGame(int gaming, int kind) {
        if (GameBoard.cellData == null) {
            return false;
        }
        boolean flag = false;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(byteStream);
        try {
            try {
                dos.writeBoolean(this.newGameStarted);
                this.game.writeArray(dos, GameBoard.counters, 1);
                this.game.writeArray(dos, GameBoard.visitedMaps, 4);
                int n = 0;
                while (n < GameBoard.scriptStates.length) {
                    if (GameBoard.scriptStates[n] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(GameBoard.scriptStates[n].length);
                        dos.write(GameBoard.scriptStates[n]);
                    }
                    ++n;
                }
                n = 0;
                while (n < GameBoard.scriptTimers.length) {
                    if (GameBoard.scriptTimers[n] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(GameBoard.scriptTimers[n].length);
                        this.game.writeArray(dos, GameBoard.scriptTimers[n], 2);
                    }
                    ++n;
                }
                n = 0;
                while (n < GameBoard.blobsC.length) {
                    if (GameBoard.blobsC[n] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(GameBoard.blobsC[n].length);
                        dos.write(GameBoard.blobsC[n]);
                    }
                    ++n;
                }
                dos.writeInt(GameBoard.level);
                dos.writeInt(this.moveX);
                dos.writeInt(this.moveY);
                dos.writeInt(this.gold[2]);
                dos.writeInt(this.ownedCardCount);
                dos.writeInt(this.bonus);
                dos.writeInt(this.deckCount);
                for (n = 0; n < this.deck.length; ++n) {
                    dos.writeInt(this.deck[n][0]);
                }
                for (n = 0; n < this.slots.length; ++n) {
                    dos.writeInt(this.slots[n][0]);
                }
                for (n = 0; n < this.ownedItems.length; ++n) {
                    dos.writeInt(this.ownedItems[n][0]);
                }
                for (n = 0; n < this.unlocked.length; ++n) {
                    dos.writeBoolean(this.unlocked[n]);
                }
                RecordStore.deleteRecordStore(kind == 0 ? this.saveName : this.statName);
            }
            catch (Exception exception) {}
            dos.close();
            byte[] data = byteStream.toByteArray();
            RecordStore recordStore = RecordStore.openRecordStore(kind == 0 ? this.saveName : this.statName, true);
            try {
                recordStore.addRecord(data, 0, data.length);
            } finally {
                recordStore.closeRecordStore();
            }
            flag = true;
        }
        catch (Exception exception) {
        }
        return flag;
    }

    boolean loadGame(boolean game, int added) {
        this.game.clearBoard(this);
        boolean flag = false;
        this.loadResources();
        try {
            this.mapJustLoaded = true;
            RecordStore recordStore = RecordStore.openRecordStore(this.saveName, true);
            int recordID = 1;
            while (recordID < recordStore.getNextRecordID()) {
                if (recordStore.getRecordSize(recordID) > 0) {
                    byte[] data = recordStore.getRecord(recordID);
                    if (data != null) {
                        ByteArrayInputStream byteArray = new ByteArrayInputStream(data, 0, data.length);
                        DataInputStream in = new DataInputStream(byteArray);
                        try {
                            this.newGameStarted = in.readBoolean();
                            GameBoard.counters = (int[])this.game.readArray(in, 0, 1);
                            GameBoard.visitedMaps = (boolean[])this.game.readArray(in, 0, 4);
                            int n = 0;
                            while (n < GameBoard.scriptStates.length) {
                                byte length = in.readByte();
                                if (length == 0) {
                                    GameBoard.scriptStates[n] = null;
                                } else {
                                    GameBoard.scriptStates[n] = new byte[length];
                                    in.read(GameBoard.scriptStates[n]);
                                }
                                ++n;
                            }
                            n = 0;
                            while (n < GameBoard.scriptTimers.length) {
                                GameBoard.scriptTimers[n] = in.readByte() == 0 ? null : (short[])this.game.readArray(in, 0, 2);
                                ++n;
                            }
                            n = 0;
                            while (n < GameBoard.blobsC.length) {
                                byte length = in.readByte();
                                if (length == 0) {
                                    GameBoard.blobsC[n] = null;
                                } else {
                                    GameBoard.blobsC[n] = new byte[length];
                                    in.read(GameBoard.blobsC[n]);
                                }
                                ++n;
                            }
                            GameBoard.level = in.readInt();
                            this.moveX = in.readInt();
                            this.moveY = in.readInt();
                            this.gold[2] = in.readInt();
                            this.ownedCardCount = in.readInt();
                            this.bonus = in.readInt();
                            this.deckCount = in.readInt();
                            for (n = 0; n < this.deck.length; ++n) {
                                this.deck[n][0] = in.readInt();
                            }
                            for (n = 0; n < this.slots.length; ++n) {
                                this.slots[n][0] = in.readInt();
                            }
                            for (n = 0; n < this.ownedItems.length; ++n) {
                                this.ownedItems[n][0] = in.readInt();
                            }
                            for (n = 0; n < this.unlocked.length; ++n) {
                                this.unlocked[n] = in.readBoolean();
                            }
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
                        in.close();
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

    public final boolean hasSave(int kind) {
        RecordStore store = null;
        boolean flag = false;
        try {
            store = RecordStore.openRecordStore(kind == 0 ? this.saveName : this.statName, false);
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

    public final void deleteSave(int kind) {
        if (!this.hasSave(0)) {
            return;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(kind == 0 ? this.saveName : this.statName, false);
            if (recordStore.getNumRecords() == 1) {
                recordStore.deleteRecord(1);
            }
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(kind == 0 ? this.saveName : this.statName);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Returns 0 when the bound is zero or negative. Otherwise the result is the absolute random
     * value modulo bound.
     */
    protected int randomBelow(int bound) {
        int value = Math.abs(this.random.nextInt());
        int result = 0;
        if (bound > 0) {
            result = value % bound;
        }
        return result;
    }

    protected int randomRange(int min, int max) {
        return this.randomBelow(max - min) + min;
    }

    void render(Graphics g) {
        if (this.mapJustLoaded) {
            return;
        }
        if (Banner.timer == 0) {
            this.dirtyFlags = (byte)(this.dirtyFlags | 3);
        }
        g.setColor(0);
        g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        g.translate(this.viewClip[0], this.viewClip[1]);
        if (Player2.paused || Player2.dirty || Player2.debugMode2) {
            if (!this.scriptRunning) {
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
                this.game.drawVectorSetClip(g, this.game.digitSprites, 0 + i % 7 * 22 + 11, 56 + i / 7 * 30 + 30 - 5, 17, -1, this.viewClip);
            }
        }
        this.drawSprites(g);
        g.translate(-this.viewClip[0], -this.viewClip[1]);
        if ((this.dirtyFlags & 4) != 0 && this.packedField(0, 0, false) >= 6 || this.hero.state[5] == -1) {
            if (this.packedField(0, 0, false) != 14 && this.packedField(0, 0, false) != 0 && this.packedField(0, 0, false) != 13 && (this.game.loadProgress < 2 || this.game.loadProgress > 90)) {
                Banner.paintAll(g);
            }
        }
        if (this.packedField(0, 0, false) == 6) {
            block22: {
                int k;
                block21: {
                    if (this.facing != 1) {
                        this.paintHud(g);
                    }
                    for (k = 0; k < this.placed.length; ++k) {
                        this.game.drawVectorSetClip(g, this.game.placedMarkerSprites, 0 + this.placed[k] % 8 * 22 + 11, 56 + this.placed[k] / 8 * 30 + 30 - 5, 0, -1, this.viewClip);
                    }
                    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    if (this.cursorState == 1) {
                        this.game.drawVectorSetClip(g, this.game.digitSprites, 0 + this.placeCursor[1] * 22 + 11, 56 + this.placeCursor[0] * 30 + 15, 9, 0, this.viewClip);
                        k = 0 + this.placeCursor[1] * 22;
                        int regionRight = 0 + this.placeCursor[1] * 22 + 22 - 4;
                        int regionBottom = 56 + this.placeCursor[0] * 30 + 30;
                        short[] region = new short[]{(short)(k + 4), 0, (short)regionRight, (short)regionBottom};
                        if (this.currentFrames == null) break block21;
                        this.game.drawSpriteSetEx(g, this.currentFrames, 0 + this.placeCursor[1] * 22 + 11, 56 + this.placeCursor[0] * 30 + 30 - 5, this.frame / 2, -1, region, false, false, true);
                        break block21;
                    }
                    if (this.cursorState == 0) {
                        this.game.drawVectorSetClip(g, this.game.digitSprites, this.anchor[0] + this.cursorIndex * this.colWidth + this.deckSlotWidth / 2, this.anchor[1] + this.deckSlotHeight / 2, 9, 0, this.viewClip);
                    }
                }
                if (this.failed) {
                    this.game.drawStyledText(g, this.game.screenWidth >> 1, this.game.screenHeight - 40, this.message, 2, 17, 3, 5685475, 0);
                    if (this.game.frameCounter - this.messageTick > 10) {
                        this.failed = false;
                    }
                }
                if (!this.confirming) break block22;
                this.paintText(g);
            }
        }
        this.dirtyFlags = 0;
        if (this.active) {
            this.paintFlash(g);
        }
        if (GameBoard.fadeHeight > 0) {
            g.setColor(0);
            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            g.fillRect(0, 0, this.game.screenWidth, GameBoard.fadeHeight);
            g.fillRect(0, this.game.screenHeight - GameBoard.fadeHeight, this.game.screenWidth, GameBoard.fadeHeight);
        }
        if (this.packedField(0, 0, false) == 15) {}
        if (this.facing != 0) {
            g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            if (this.facing == 1) {
                this.game.drawVectorSetClip(g, this.game.digitSprites, this.game.screenWidth >> 1, this.game.screenHeight >> 1, 15, -1, this.viewClip);
                this.game.drawNumber(g, new short[]{0, (short)(this.game.screenHeight >> 1), (short)this.game.screenWidth, (short)this.game.screenHeight}, GameBoard.level, 1, 20);
            }
            if (this.facing == 2) {
                this.game.drawVectorSetClip(g, this.game.digitSprites, this.game.screenWidth >> 1, this.game.screenHeight >> 1, 9, 1, this.viewClip);
            }
        }
        if (this.phase != 0) {
            if (this.phase == 1 && this.state == STATE_DECK) {
                this.paintHud(g);
            }
            this.paintCardMenu(g);
        }
        if (this.effectActive) {
            this.playAnimation(g, this.game.risingCoinAnim, this.columns, this.effectY - this.effectTimer, 1, false, 2);
            this.effectTimer += 3;
            if (this.effectTimer > 60) {
                this.effectTimer = 0;
                this.effectActive = false;
                this.gold[2] += 20;
            }
        }
    }

    /**
     * The cell index is row * 7 + column, taken from placeCursor[0] and placeCursor[1]. Each
     * rejection sets a message and its tick for render to show, and returns false.
     */
    public boolean tryPlace() {
        if (this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][1] == 3) {
            this.failed = true;
            this.message = this.game.stringAt(6, 0);
            this.messageTick = this.game.frameCounter;
            return false;
        }
        if (this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][1] == 1) {
            if (this.deck[this.cursorIndex][0] != 54) {
                this.failed = true;
                this.message = this.game.stringAt(6, 6);
                this.messageTick = this.game.frameCounter;
                return false;
            }
            this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][0] = 0;
            this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][1] = 0;
            this.cursorState = 0;
            this.resetClock(this.cursorIndex + 23);
            this.cardPlaced = true;
        } else if (this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][1] == 2) {
            if (this.deck[this.cursorIndex][0] == 54) {
                this.failed = true;
                this.message = this.game.stringAt(6, 7);
                this.messageTick = this.game.frameCounter;
                return false;
            }
            if (this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][0] != 0 || this.deck[this.cursorIndex][0] != 55) {
                return false;
            }
            this.spawnSprite(this.deck[this.cursorIndex][0], -this.cameraPos[6] + (0 + this.placeCursor[1] * 22 + 11), this.laneCells[this.placeCursor[0]][1] * this.tileSize[1] + this.tileSize[1] / 2 - 5, this.deck[this.cursorIndex][0] - 20, 0, 1, 2, false);
            this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][1] = 0;
            this.cursorState = 0;
            this.resetClock(this.cursorIndex + 23);
            this.cardPlaced = true;
        } else {
            if (this.deck[this.cursorIndex][0] == 54) {
                this.failed = true;
                this.message = this.game.stringAt(6, 7);
                this.messageTick = this.game.frameCounter;
                return false;
            }
            if (this.deck[this.cursorIndex][0] == 55) {
                int found = 0;
                for (int j = 0; j < this.items.size(); ++j) {
                    Unit unit = (Unit)this.items.elementAt(j);
                    if (unit.getType() != 55 || unit.row != this.placeCursor[0] || unit.column != this.placeCursor[1]) continue;
                    found = 1;
                    break;
                }
                if (found != 0) {
                    return true;
                }
                this.failed = true;
                this.message = this.game.stringAt(6, 8);
                this.messageTick = this.game.frameCounter;
                return false;
            }
            if (this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][0] != 0) {
                this.confirming = true;
                this.setContent(new String[]{"", "\u662f\u5426\u8986\u76d6\u5df2\u6709\u6c34\u679c"}, (this.game.screenWidth - 176) / 2 + 15, (this.game.screenHeight - 208) / 2 + (208 - 3 * this.game.lineHeight) / 2, 146, 3 * this.game.lineHeight, this.menuStyle, false, 1, false, 5, 6, 0);
                return false;
            }
            this.spawnSprite(this.deck[this.cursorIndex][0], -this.cameraPos[6] + (0 + this.placeCursor[1] * 22 + 11), this.laneCells[this.placeCursor[0]][1] * this.tileSize[1] + this.tileSize[1] / 2, this.deck[this.cursorIndex][0] - 20, 0, 1, 2, false);
            this.cells[this.placeCursor[0] * 7 + this.placeCursor[1]][0] = this.deck[this.cursorIndex][0];
            this.cursorState = 0;
            this.resetClock(this.cursorIndex + 23);
            this.cardPlaced = true;
        }
        return true;
    }

    public void handleKey(int key) {
        this.game.repeatDelay = 4;
        this.game.releaseState = -1;
        int count = this.itemIds.length;
        if (!this.useAlt) {
            count = this.altItemIds.length;
        }
        int prev = this.highlight;
        int visible = DECK_VISIBLE;
        switch (key) {
            case -3: 
            case 52: {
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
        if (prev != this.highlight) {
            String[] text = new String[1];
            text[0] = "";
            int id = this.highlight;
            if (!this.useAlt) {
                id = this.highlight + 14;
            }
            this.game.fieldAccess(this.game.helpTable, id, 0, 0, text, false);
            hintLines = this.game.wrapColored(text[0], '|', this.areaRect[10] - this.areaRect[8]);
        }
    }

  /**
   * Clocks 0..6 time the quick items, 17 the hero's attacks, 18..22 the five spawn points and
   * 23..32 the deck cards.
   */
  static final int CLOCKS = 33;

  public GameBoard(GameCanvas game, int mapCount)
  {
    this.game = game;
    this.items = new Vector();
    this.pending = new Vector();
    allUnits = new Vector();
    effects = new Vector();
    this.floaters = new Vector();
    this.bullets = new Vector();
    this.messages = new Vector();
    this.particles = new Vector();
    this.popups = new Vector();
    this.trails = new Vector();
    dataTable = new short[2][];
    this.cameraPos = new short[14];
    scriptStates = new byte[mapCount][];
    scriptTimers = new short[mapCount][];
    blobsC = new byte[mapCount][];
    visitedMaps = new boolean[mapCount];
    this.random = new Random();
    this.hero = new Player2(this);
    this.viewClip = new short[] { 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight };
    this.frameCounters = new int[3];
    this.frameIndexes = new int[3];
    this.placeCursor = new int[2];
    this.laneCells = new int[5][2];
    this.gold = new int[6];
    itemEffectActive = new boolean[7];
    this.slotFrames = new int[10];
    this.scrollOffsets = new int[2];
    this.textColors = new int[1];
    this.slots = new int[25][2];
    this.shapes = new short[25][];
    this.deck = new int[10][3];
    this.animFrames = new short[10][];
    this.ownedItems = new int[10][2];
    this.unlocked = new boolean[12];
    this.optionCount = this.deck.length;
    for (int i = 0; i < game.pictureSets.length; i++)
      game.pictureSets[i] = new Vector();
    Clock.init(CLOCKS);
  }

  /**
   * The layout boxes are the marker cells of uiSprites elements 17..23; the help lists take
   * records 0..13 and 14.. of helpTable, whose field 1 names the sprite drawn with each entry.
   */
  void parseTables()
  {
    short[][] boxes = new short[7][];
    for (int i = 0; i < boxes.length; i++)
    {
      short[][] found = new short[1][];
      this.game.collectFrameBoxes(this.game.uiSprites, 17 + i, found);
      boxes[i] = found[0];
    }
    this.anchor = boxes[0];
    this.cardPos = boxes[1];
    this.gridOrigin = boxes[2];
    this.areaRect = boxes[3];
    this.menuRect = boxes[4];
    this.mapRect = boxes[5];
    this.bannerRect = boxes[6];
    this.colWidth = this.deckSlotWidth = this.anchor[2] - this.anchor[0];
    this.deckSlotHeight = this.anchor[3] - this.anchor[1];
    this.slotBarHeight = 20;
    int count = (this.game.helpTable.size() - 2) / 2;
    this.itemIds = new int[14];
    this.altItemIds = new int[count - 14];
    this.altIcons = new short[14][];
    this.framesB = new short[count - 14][];
    for (int i = 0; i < count; i++)
    {
      short[] frames = GameCanvas.frameData[this.game.fieldAccess(this.game.helpTable, i, 1, 0, null, false)][0];
      if (i < 14)
        this.altIcons[i] = frames;
      else
        this.framesB[i - 14] = frames;
    }
    this.hero.reset();
  }

  /**
   * Runs before a new game and before a saved one is read: the item rows come from the hero's
   * tables, the coins start at none and the player owns the producer and the first tower.
   */
  void parseLevel()
  {
    itemStats = Player2.entryData;
    itemNames = new String[Player2.labels.length + 4][];
    for (int i = 0; i < Player2.labels.length; i++)
      itemNames[i + 4] = Player2.labels[i];
    this.gold[2] = 0;
    this.slots[0][0] = this.deck[0][0] = 50;
    this.slots[1][0] = this.deck[1][0] = 41;
    this.ownedCardCount = this.deckCount = 2;
  }

  // The in-game sprite sets follow the title's in resUI.bin, from set 11 on.
  private Vector[] resourceSets()
  {
    Vector[] sets = { this.game.itemPageOpenAnim, this.game.cardPageOpenAnim, this.game.cardPageCloseAnim, this.game.itemPageCloseAnim, this.game.defeatIntroAnim,
        this.game.coinRewardAnim, this.game.placedMarkerSprites, this.game.risingCoinAnim, this.game.hitSparkAnim, this.game.altHitSparkAnim,
        this.game.freezeAnim, this.game.bubbleAnim, this.game.keyHintIcons, this.game.turretBuffAnim, this.game.producerBuffAnim };
    Vector[] all = new Vector[sets.length + this.game.pictureSets.length];
    System.arraycopy(sets, 0, all, 0, sets.length);
    System.arraycopy(this.game.pictureSets, 0, all, sets.length, this.game.pictureSets.length);
    return all;
  }

  void loadResources()
  {
    Vector[] sets = resourceSets();
    for (int i = 0; i < sets.length; i++)
      this.game.loadImageSection(11 + i, sets[i], i == sets.length - 1);
  }

  void unloadResources()
  {
    Vector[] sets = resourceSets();
    for (int i = 0; i < sets.length; i++)
      this.game.releaseSection(sets[i]);
  }

  // Every clock restarts from zero when a map loads.
  void resetAllClocks()
  {
    for (int i = 0; i < CLOCKS; i++)
      Clock.reset(i);
  }

  void resetClock(int index)
  {
    Clock.reset(index);
  }

  // Producers hold their pay while the board is hidden.
  void suspend()
  {
    for (int i = 0; i < this.items.size(); i++)
      if (((Unit)this.items.elementAt(i)).getType() == 50)
        ((Turret)this.items.elementAt(i)).beginHold();
  }

  void resume()
  {
    for (int i = 0; i < this.items.size(); i++)
      if (((Unit)this.items.elementAt(i)).getType() == 50)
        ((Turret)this.items.elementAt(i)).endHold();
  }

  void pauseTimers()
  {
    for (int i = 0; i < CLOCKS; i++)
      Clock.pause(i);
  }

  void resumeTimers()
  {
    for (int i = 0; i < CLOCKS; i++)
      Clock.resume(i);
  }

  // The map and its units as they stood when the game was hidden.
  void drawPausedScene(Graphics g)
  {
    g.translate(this.viewClip[0], this.viewClip[1]);
    paint(g);
    drawSprites(g);
    g.translate(-this.viewClip[0], -this.viewClip[1]);
  }
}
