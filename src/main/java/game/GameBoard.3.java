package game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard
{
  protected GameCanvas canvas;
  protected Vector actors;
  protected byte[] tiles;
  protected byte[] cellSize = { 15, 20 };
  protected int[] layerMasks;
  protected short[] tileFrames;
  protected static short[][] frames;
  protected String[][] scriptStrings;
  protected static int[][] scriptEvents;
  protected static int[][] mapCells;
  protected short[] view;
  protected byte dirtyFlags = 127;
  public short[] clip;
  public short[] bufferRect;
  protected static int[] drawParams = new int[5];
  protected static int stage = 1;
  public static int[][] spawners = new int[5][6];
  public static boolean allSpawnersDone = false;
  protected Player2 player;
  protected static Vector monsters;
  protected static Vector props;
  protected Vector effects;
  static byte[][] direction = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
  public int[][] spawnPoints;
  public final byte kind;
  protected int[] levelInfo;
  public boolean enabled;
  public String rewardText;
  int gameState;
  public final byte variant;
  public static String[][] itemNames;
  public static int[][] buffTable;
  static boolean[] buffActive;
  Vector tasks;
  boolean scripted;
  byte scriptMode;
  private Image buffer;
  private Graphics bufferGraphics;
  private boolean bufferValid;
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
  int viewLeft;
  int viewTop;
  int viewRight;
  int viewBottom;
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
  int columnsOnScreen;
  int rowsOnScreen;
  int tilesDrawn;
  int monsterCursor;
  static boolean firstRun = true;
  int noticeCount;
  public final int boardId;
  short[] rewardIcon;
  int counter;
  
  public void drawMap(Graphics paramGraphics)
  {
    int i1 = -this.view[6];
    int i2 = -this.view[7];
    this.tilesDrawn = 0;
    if (this.buffer == null)
    {
      this.tileWidth = ((short)this.cellSize[0]);
      this.tileHeight = ((short)this.cellSize[1]);
      this.halfTileWidth = ((short)(this.tileWidth / 2));
      this.halfTileHeight = ((short)(this.tileHeight / 2));
      // Tile counts round up so a partial tile at the screen edge is still covered: 176/15 = 11
      // remainder 11 gives 12 columns.
      int i3 = GameCanvas.screenWidth / this.tileWidth;
      this.columnsOnScreen = (i3 + (GameCanvas.screenWidth % this.tileWidth == 0 ? 0 : 1));
      int i4 = GameCanvas.screenHeight / this.tileHeight;
      this.rowsOnScreen = (i4 + (GameCanvas.screenHeight % this.tileHeight == 0 ? 0 : 1));
      // The buffer is one tile wider and taller than the tiles needed to cover the screen, so a
      // partly scrolled column or row never overwrites cells still on screen. Example: a 240 px
      // wide screen with 15 px tiles gives 240/15 = 16, plus 1, so a 17 * 15 = 255 px buffer.
      int i5 = GameCanvas.screenWidth / this.tileWidth + 1;
      this.bufferWidth = ((short)((i5 + (GameCanvas.screenWidth % this.tileWidth == 0 ? 0 : 1)) * this.tileWidth));
      int i6 = GameCanvas.screenHeight / this.tileHeight + 1;
      this.bufferHeight = ((short)((i6 + (GameCanvas.screenHeight % this.tileHeight == 0 ? 0 : 1)) * this.tileHeight));
      this.bufferRect = new short[4];
      this.bufferRect[0] = 0;
      this.bufferRect[1] = 0;
      this.bufferRect[2] = this.bufferWidth;
      this.bufferRect[3] = this.bufferHeight;
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.bufferGraphics = this.buffer.getGraphics();
      this.bufferValid = false;
    }
    // Map offsets in view[6] and view[7] are negated to get the scroll position in pixels, then
    // divided into the first visible tile column and row.
    this.viewLeft = (i1 / this.cellSize[0]);
    this.viewRight = (this.viewLeft + this.columnsOnScreen);
    this.viewTop = (i2 / this.cellSize[1]);
    this.viewBottom = (this.viewTop + this.rowsOnScreen);
    this.lastLeft = this.viewLeft;
    this.lastRight = this.viewRight;
    this.lastTop = this.viewTop;
    this.lastBottom = this.viewBottom;
    // The first frame, or any frame after the buffer is invalidated, clears and draws the whole
    // visible tile range; later frames only add exposed strips.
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
      // Scrolling right exposes columns past the old right edge; scrolling left exposes columns
      // before the old left edge. The strip is cleared at its wrapped buffer position before tiles
      // are drawn over it.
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
      // The x position wraps with the buffer, and the width covers stripStart..stripEnd inclusive,
      // hence the +1.
      this.bufferGraphics.fillRect(this.stripStart * this.tileWidth % this.bufferWidth, 0, (Math.abs(this.stripEnd - this.stripStart) + 1) * this.tileWidth, this.bufferHeight);
      drawTileRange(this.bufferGraphics, this.stripStart, this.viewTop, this.stripEnd, this.viewBottom);
      this.drawnLeft = this.viewLeft;
      this.drawnRight = this.viewRight;
    }
    // redraw only the newly exposed rows
    if (this.drawnTop != this.viewTop)
    {
      // Same as the column case, for rows: moving down exposes rows below the old bottom, moving
      // up exposes rows above the old top.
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
    // The buffer is a ring: a map pixel x lands at x mod bufferWidth, so the view scrolls without
    // redrawing the whole buffer. srcLeft/srcTop are where the screen's top-left falls in it;
    // srcRight/srcBottom where its far edge falls after wrapping.
    this.srcLeft = (i1 % this.bufferWidth);
    this.srcTop = (i2 % this.bufferHeight);
    this.srcRight = ((i1 + GameCanvas.screenWidth) % this.bufferWidth);
    this.srcBottom = ((i2 + GameCanvas.screenHeight) % this.bufferHeight);
    // the buffer wraps around, so the screen is copied in up to four pieces
    if (this.srcRight > this.srcLeft)
    {
      if (this.srcBottom > this.srcTop)
      {
        drawBuffer(paramGraphics, this.srcLeft, this.srcTop, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 0);
      }
      else
      {
        drawBuffer(paramGraphics, this.srcLeft, this.srcTop, GameCanvas.screenWidth, GameCanvas.screenHeight - this.srcBottom, 0, 0);
        drawBuffer(paramGraphics, this.srcLeft, 0, GameCanvas.screenWidth, this.srcBottom, 0, 0 + GameCanvas.screenHeight - this.srcBottom);
      }
    }
    else if (this.srcBottom > this.srcTop)
    {
      drawBuffer(paramGraphics, this.srcLeft, this.srcTop, GameCanvas.screenWidth - this.srcRight, GameCanvas.screenHeight, 0, 0);
      drawBuffer(paramGraphics, 0, this.srcTop, this.srcRight, GameCanvas.screenHeight, GameCanvas.screenWidth - this.srcRight, 0);
    }
    else
    {
      drawBuffer(paramGraphics, this.srcLeft, this.srcTop, GameCanvas.screenWidth - this.srcRight, GameCanvas.screenHeight - this.srcBottom, 0, 0);
      drawBuffer(paramGraphics, this.srcLeft, 0, GameCanvas.screenWidth - this.srcRight, this.srcBottom, 0, 0 + GameCanvas.screenHeight - this.srcBottom);
      drawBuffer(paramGraphics, 0, this.srcTop, this.srcRight, GameCanvas.screenHeight - this.srcBottom, GameCanvas.screenWidth - this.srcRight, 0);
      drawBuffer(paramGraphics, 0, 0, this.srcRight, this.srcBottom, GameCanvas.screenWidth - this.srcRight, 0 + GameCanvas.screenHeight - this.srcBottom);
    }
    paramGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  /**
   * Copies the buffer rectangle at (paramInt1, paramInt2) of size paramInt3 x paramInt4 to screen
   * point (paramInt5, paramInt6): the clip limits output to that rectangle and the whole image is
   * offset so the source corner lands on the destination. A null target does nothing.
   */
  private void drawBuffer(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    if (paramGraphics == null) {
      return;
    }
    paramGraphics.setClip(paramInt5, paramInt6, paramInt3, paramInt4);
    paramGraphics.drawImage(this.buffer, paramInt5 - paramInt1, paramInt6 - paramInt2, 0);
  }
  
  public static Image createSolidImage(int paramInt1, int paramInt2, int paramInt3)
  {
    int[] arrayOfInt = new int[paramInt1 * paramInt2];
    for (int i1 = 0; i1 < arrayOfInt.length; i1++) {
      arrayOfInt[i1] = paramInt3;
    }
    return Image.createRGBImage(arrayOfInt, paramInt1, paramInt2, true);
  }
  
  /**
   * Draws map cells from columns paramInt1..paramInt3 and rows paramInt2..paramInt4, inclusive,
   * into the ring buffer, stopping at the map's real size. Destination coordinates start at the
   * wrapped position and wrap again whenever they pass the buffer edge.
   */
  private void drawTileRange(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    if (mapCells == null) {
      return;
    }
    int i5 = 0;
    int i6 = 0;
    int i7 = paramInt1 * this.tileWidth % this.bufferWidth;
    int i8 = paramInt2 * this.tileHeight % this.bufferHeight;
    for (int i9 = paramInt2; (i9 <= paramInt4) && (i9 < mapCells.length); i9++)
    {
      int i10 = i7;
      for (int i11 = paramInt1; (i11 <= paramInt3) && (i11 < mapCells[i9].length); i11++)
      {
        // The tile index is extracted from the packed cell by the shift in tiles[1] and the mask
        // in layerMasks[0], then doubled because tileFrames holds two entries per tile; only the
        // first of each pair is drawn. Zero, or an index beyond the table, means an empty cell
        // that is just cleared.
        int i12 = (mapCells[i9][i11] >> this.tiles[1] & this.layerMasks[0]) * 2;
        if ((i12 > 0) && (i12 <= this.tileFrames.length))
        {
          if ((packedField(2, 0, false) != 1) && (packedField(2, 0, false) != 2) && (packedField(2, 0, false) != 3) && (packedField(2, 0, false) != 5)
              && (packedField(2, 0, false) != 7)) {
            this.bufferGraphics.setColor(790637);
          } else {
            this.bufferGraphics.setColor(7523825);
          }
          paramGraphics.fillRect(i10, i8, 15, 20);
          this.canvas.drawTile(paramGraphics, this.tileFrames[i12 - 2], i10 + this.halfTileWidth, i8 + this.halfTileHeight, this.bufferRect, 0, false);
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
          paramGraphics.setClip(i10, i8, 15, 20);
          paramGraphics.fillRect(i10, i8, 15, 20);
        }
        i10 += this.tileWidth;
        if (i10 >= this.bufferWidth) {
          i10 -= this.bufferWidth;
        }
      }
      i8 += this.tileHeight;
      if (i8 >= this.bufferHeight) {
        i8 -= this.bufferHeight;
      }
    }
  }
  
  /**
   * Sprites are drawn cell by cell, walking columns from right to left within each row, so actors
   * kept in depth order by addActor can be painted between the cells that should hide them or be
   * hidden by them.
   */
  private void drawSprites(Graphics paramGraphics)
  {
    if (mapCells == null) {
      return;
    }
    int i1;
    // The cell range is the visible range widened by four cells on each side and clamped to the
    // map, so sprites that overhang the view from nearby cells still get drawn.
    if ((i1 = this.view[4] + 4) > mapCells[0].length) {
      i1 = mapCells[0].length;
    }
    int i2;
    if ((i2 = this.view[2] - 4) < 0) {
      i2 = 0;
    }
    int i3;
    if ((i3 = this.view[5] + 4) > mapCells.length) {
      i3 = mapCells.length;
    }
    int i4;
    if ((i4 = this.view[3] - 4) < 0) {
      i4 = 0;
    }
    tileToScreen(i1 - 1, i4, this.view);
    int i5 = this.view[0] + this.view[6];
    int i6 = this.view[1] + this.view[7];
    int i7 = 0;
    int i8 = this.tiles[10] >> 1;
    int i9 = this.tiles[11] >> 1;
    int i10 = -1;
    for (int i11 = i4; i11 < i3; i11++)
    {
      int i12 = i5;
      int i13 = i6;
      for (int i14 = i1 - 1; i14 >= i2; i14--)
      {
        int i15 = 1;
        if ((!Player2.dialogOpen && !Player2.menuOpen && !Player2.transitionActive) || (this.scripted))
        {
          int i16 = mapCells[i11][i14] >> this.tiles[2] & this.layerMasks[1];
          if (i16 > 0) {
            this.canvas.drawFrame(paramGraphics, GameCanvas.frames[frames[0][i16 - 1]][0], i12, i13, drawParams[0] >> 2, -1, this.clip);
          }
        }
        // paint the actors that stand in front of this cell, in depth order
        for (; i7 < this.actors.size(); i7++)
        {
          Unit localUnit = (Unit)this.actors.elementAt(i7);
          if (((localUnit instanceof Player2)) || (localUnit.getType() == 0))
          {
            i7++;
            break;
          }
          // Actors are consumed in list order; an actor waits while it lies in a later row, or in
          // the same row at a column left of the current cell, because columns are visited right
          // to left.
          if (((localUnit instanceof Projectile)) || (localUnit.stats[1] > i11) || ((localUnit.stats[1] == i11) && (localUnit.stats[0] < i14))) {
            break;
          }
          if (i15 != 0) {
            localUnit.paint(paramGraphics, this.clip);
          }
        }
        i12 -= this.tiles[6];
        i13 += this.tiles[7];
      }
      i5 += this.tiles[9];
      i6 += this.tiles[8];
    }
    if (i10 != -1) {
      ((Unit)this.actors.elementAt(i10)).paint(paramGraphics, this.clip);
    }
    for (int i11 = 0; i11 < this.actors.size(); i11++) {
      ((Unit)this.actors.elementAt(i11)).drawOverlay(paramGraphics, this.clip);
    }
    // Actors not reached by the cell walk, such as those behind the last visited cell, are painted
    // last so none is skipped.
    for (int i11 = i7; i11 < this.actors.size(); i11++) {
      ((Unit)this.actors.elementAt(i11)).paint(paramGraphics, this.clip);
    }
  }
  
  /**
   * Moves a screen position by paramInt3 units in one of the four directions. The offset is
   * converted to screen pixels through the tile axis vectors in tiles[6..9], scaled by the tile
   * size in tiles[10..11]. The result is written into view[0..1], which is returned and reused.
   */
  short[] stepPosition(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i5 = paramInt3 * direction[paramInt4][0];
    int i6 = paramInt3 * direction[paramInt4][1];
    int i7 = i5 * this.tiles[6] / this.tiles[10] + i6 * this.tiles[9] / this.tiles[11];
    int i8 = i6 * this.tiles[8] / this.tiles[11] + -i5 * this.tiles[7] / this.tiles[10];
    this.view[0] = ((short)(paramInt1 + i7));
    this.view[1] = ((short)(paramInt2 + i8));
    return this.view;
  }
  
  /**
   * Converts tile (paramInt1, paramInt2) to the pixel centre of that tile. Column counts from the
   * right edge through view[10], so rows run down and columns run back up the screen. Results are
   * truncated to short.
   */
  short[] tileToScreen(int paramInt1, int paramInt2, short[] paramArrayOfShort)
  {
    if (paramArrayOfShort == null) {
      paramArrayOfShort = this.view;
    }
    paramArrayOfShort[0] = ((short)(this.tiles[6] * paramInt1 + this.tiles[9] * paramInt2));
    paramArrayOfShort[1] = ((short)(this.tiles[8] * paramInt2 + this.tiles[7] * (this.view[10] - paramInt1 - 1)));
    if (this.tiles[0] == 5)
    {
      if (paramInt2 % 2 == 0) {}
      paramArrayOfShort[0] = ((short)(paramArrayOfShort[0] + (this.tiles[10] >> 1)));
    }
    paramArrayOfShort[0] = ((short)(paramArrayOfShort[0] + (this.tiles[10] >> 1)));
    paramArrayOfShort[1] = ((short)(paramArrayOfShort[1] + (this.tiles[11] >> 1)));
    return paramArrayOfShort;
  }
  
  /**
   * Reverses tileToScreen by solving the two axis equations using the determinant of the tile axis
   * vectors. When paramBoolean is set, a negative result gives -1 instead of rounding toward zero
   * into tile 0. Otherwise the numerators are first scaled by cellSize.
   */
  short[] screenToTile(int paramInt1, int paramInt2, short[] paramArrayOfShort, boolean paramBoolean)
  {
    if (paramArrayOfShort == null) {
      paramArrayOfShort = this.view;
    }
    int i1 = paramInt1 * this.tiles[7] + paramInt2 * this.tiles[6] - this.view[10] * this.tiles[7] * this.tiles[6];
    if (!paramBoolean) {
      i1 *= this.cellSize[1];
    }
    if ((i1 < 0) && (paramBoolean)) {
      paramArrayOfShort[1] = -1;
    } else {
      paramArrayOfShort[1] = ((short)(i1 / (this.tiles[7] * this.tiles[9] + this.tiles[6] * this.tiles[8])));
    }
    if (this.tiles[0] == 5)
    {
      if (paramArrayOfShort[1] % 2 == 0) {}
      paramInt1 -= this.tiles[10] >> 1;
    }
    int i2 = paramInt1 * this.tiles[8] - paramInt2 * this.tiles[9] + this.tiles[9] * this.tiles[7] * this.view[10];
    if (!paramBoolean) {
      i2 *= this.cellSize[0];
    }
    if ((i2 < 0) && (paramBoolean)) {
      paramArrayOfShort[0] = -1;
    } else {
      paramArrayOfShort[0] = ((short)(i2 / (this.tiles[6] * this.tiles[8] + this.tiles[9] * this.tiles[7])));
    }
    return paramArrayOfShort;
  }
  
  /**
   * Centres the view on a point, given as a tile when paramBoolean1 is set, and clamps the offset
   * so the map never scrolls past the clip edges. It returns false without recomputing the visible
   * tile range when the offset did not change, unless paramBoolean2 forces it.
   */
  boolean centerView(int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2)
  {
    if (paramBoolean1)
    {
      tileToScreen(paramInt1, paramInt2, this.view);
      paramInt1 = this.view[0];
      paramInt2 = this.view[1];
    }
    short s1 = this.view[6];
    short s2 = this.view[7];
    this.view[6] = ((short)((this.clip[2] + this.clip[0] >> 1) - paramInt1));
    if (this.view[6] > this.clip[0]) {
      this.view[6] = this.clip[0];
    }
    if (this.clip[2] - this.view[6] > this.view[8]) {
      this.view[6] = ((short)(this.clip[2] - this.view[8]));
    }
    this.view[7] = ((short)((this.clip[3] + this.clip[1] >> 1) - paramInt2));
    if (this.view[7] > this.clip[1]) {
      this.view[7] = this.clip[1];
    }
    if (this.clip[3] - this.view[7] > this.view[9]) {
      this.view[7] = ((short)(this.clip[3] - this.view[9]));
    }
    if ((!paramBoolean2) && (s1 == this.view[6]) && (s2 == this.view[7]))
    {
      this.view[12] = ((short)paramInt1);
      this.view[13] = ((short)paramInt2);
      return false;
    }
    if (this.tiles[0] < 2)
    {
      // For tiles[0] below 2 the visible tile range is derived from the clip, rounding the far
      // edge up: clip width 176 with 16 px tiles gives (176 + 15)/16 = 11. It is then clamped to
      // the map size in view[10] and view[11]. Other layouts always treat the whole map as
      // visible.
      this.view[2] = ((short)((this.clip[0] - this.view[6]) / this.tiles[10]));
      this.view[4] = ((short)((this.clip[2] - this.view[6] + this.tiles[10] - 1) / this.tiles[10]));
      this.view[3] = ((short)((this.clip[1] - this.view[7]) / this.tiles[11]));
      this.view[5] = ((short)((this.clip[3] - this.view[7] + this.tiles[11] - 1) / this.tiles[11]));
      if (this.view[2] < 0) {
        this.view[2] = 0;
      }
      if (this.view[3] < 0) {
        this.view[3] = 0;
      }
      if (this.view[5] > this.view[11]) {
        this.view[5] = this.view[11];
      }
      if (this.view[4] > this.view[10]) {
        this.view[4] = this.view[10];
      }
    }
    else
    {
      this.view[3] = 0;
      this.view[2] = 0;
      this.view[4] = this.view[10];
      this.view[5] = this.view[11];
    }
    this.view[12] = ((short)paramInt1);
    this.view[13] = ((short)paramInt2);
    // Sets bits 0 and 2 of the dirty flags so dependent drawing is redone after the view moves.
    this.dirtyFlags = ((byte)(this.dirtyFlags | 0x5));
    return true;
  }
  
  /**
   * Adds a unit to the draw list in ascending depth order and returns false if it is outside the
   * clip. The player in state 8 or 10, and projectiles, are appended unsorted. In scripted mode
   * other than 0, projectiles are disposed instead of being added.
   */
  boolean addActor(Unit paramUnit)
  {
    if (!paramUnit.isVisible(this.clip)) {
      return false;
    }
    if ((paramUnit == this.player) && (((this.player.stats[9] == 10) || (this.player.stats[9] == 8))))
    {
      this.actors.addElement(paramUnit);
      return true;
    }
    if (this.actors.size() == 0)
    {
      this.actors.addElement(paramUnit);
    }
    else if ((paramUnit instanceof Projectile))
    {
      if ((this.scripted) && (this.scriptMode != 0)) {
        paramUnit.dispose();
      } else {
        this.actors.addElement(paramUnit);
      }
    }
    else
    {
      // binary search for the insert position by depth
      int i1 = paramUnit.depth(this.tiles[0]);
      int i2 = 0;
      int i3 = this.actors.size() - 1;
      int i4 = (i2 + i3) / 2;
      if (i1 <= ((Unit)this.actors.elementAt(i2)).depth(this.tiles[0]))
      {
        this.actors.insertElementAt(paramUnit, i2);
      }
      else if (i1 >= ((Unit)this.actors.elementAt(i3)).depth(this.tiles[0]))
      {
        this.actors.insertElementAt(paramUnit, i3 + 1);
      }
      else
      {
        // The first and last elements are already known to bracket the new depth, so the loop
        // narrows the pair until the elements are adjacent and inserts after the lower one. An
        // equal depth is inserted after the match.
        while (i3 - i2 > 1)
        {
          int i5 = ((Unit)this.actors.elementAt(i4)).depth(this.tiles[0]);
          if (i1 == i5)
          {
            i2 = i4;
            break;
          }
          if (i1 > i5) {
            i2 = i4;
          } else {
            i3 = i4;
          }
          i4 = (i2 + i3) / 2;
        }
        this.actors.insertElementAt(paramUnit, i2 + 1);
      }
    }
    return true;
  }
  
  /**
   * Lets monsters starting at monsterCursor try to cast spell paramInt. The cursor keeps its place
   * across calls, so at most one monster acts per call once tasks are pending. A successful cast
   * moves the cursor past the end, ending the round.
   */
  private void notifyMonsters(int paramInt)
  {
    int i1 = this.monsterCursor;
    while (i1 < monsters.size())
    {
      if (((Unit)monsters.elementAt(i1)).castSpell(paramInt))
      {
        this.monsterCursor = monsters.size();
        return;
      }
      if (this.tasks.size() > 0)
      {
        this.monsterCursor += 1;
        break;
      }
      i1++;
      this.monsterCursor += 1;
    }
  }
  
  private void updateTimers()
  {
    for (int i1 = 0; i1 < 7; i1++) {
      // Buff i1 expires after buffTable[i1][5] seconds on its own clock. Buff 4's expiry also
      // restores every ordinary monster (types 1..39) to the state kept in its stats[8] and
      // stats[9].
      if ((buffActive[i1]) && (Clock.elapsed(i1) > buffTable[i1][5] * 1000))
      {
        buffActive[i1] = false;
        if (i1 == 4) {
          for (int i2 = 0; i2 < monsters.size(); i2++)
          {
            Unit localUnit = (Unit)monsters.elementAt(i2);
            if ((localUnit.getType() < 40) && (localUnit.getType() > 0))
            {
              localUnit.actionTimer = 0;
              localUnit.setState(localUnit.stats[8], localUnit.stats[9]);
            }
          }
        }
      }
    }
  }
  
  private void updateQuests()
  {
    System.currentTimeMillis();
    int i1 = 0;
    for (int i2 = 0; i2 < this.spawnPoints.length; i2++)
    {
      int[] arrayOfInt = (int[])this.canvas.scriptData.elementAt(1);
      // A spawner marked -1 has no entries left. The stage only clears once every spawn point is
      // exhausted and no ordinary monsters (types 1..39) remain.
      if (spawners[i2][0] == -1)
      {
        i1++;
        if (i1 == this.spawnPoints.length)
        {
          allSpawnersDone = true;
          int i3 = 0;
          for (int i4 = 0; i4 < monsters.size(); i4++)
          {
            Unit localUnit = (Unit)monsters.elementAt(i4);
            if ((localUnit.getType() < 40) && (localUnit.getType() > 0)) {
              i3++;
            }
          }
          if (i3 == 0)
          {
            this.player.onStageClear();
            packedField(0, 14, true);
            // The final stage, when levelInfo[4] is 100, ends the level as state 7. Otherwise the
            // game moves to the next stage and the reward text is prepared: an item above 20 uses
            // the icon whose flag bits 4..9 match and a string entry; a lower item uses its name;
            // otherwise a gold amount.
            if ((stage >= this.levelInfo[3] - 1) && (this.levelInfo[4] == 100))
            {
              this.gameState = 7;
            }
            else
            {
              this.gameState = 2;
              String[] arrayOfString = { "" };
              stage += 1;
              if (this.levelInfo[1] > 0)
              {
                if (this.levelInfo[1] > 20)
                {
                  short s1 = 0;
                  short[][] arrayOfShort = null;
                  for (int i4 = 0; i4 < frames[1].length; i4++) {
                    if ((GameCanvas.flagTable[frames[1][i4]] >> 4 & 0x3F) == this.levelInfo[1])
                    {
                      s1 = frames[1][i4];
                      break;
                    }
                  }
                  this.rewardIcon = GameCanvas.frames[s1][0];
                  this.canvas.readEntry(this.canvas.stringData, this.levelInfo[1] - 20, 0, 0, arrayOfString, false);
                  this.rewardText = arrayOfString[0];
                  continue;
                }
                this.rewardText = itemNames[this.levelInfo[1]][0];
              }
              else if (this.levelInfo[5] > 0)
              {
                this.rewardText = new StringBuffer().append("获得").append(this.levelInfo[5]).append("金币").toString();
              }
            }
          }
        }
      }
      else if ((spawners[i2][0] < arrayOfInt.length) && (spawners[i2][2] != 0) && (Clock.elapsed(i2 + 18) >= spawners[i2][2] * 1000))
      {
        // wave finished: load the next spawn entry for this point
        if ((spawners[i2][5] >= spawners[i2][3]) && (spawners[i2][5] != 0))
        {
          spawners[i2][0] += 1;
          String[] arrayOfString = { "" };
          this.canvas.readEntry(this.canvas.scriptData, i2, spawners[i2][0], 0, arrayOfString, false);
          String[] arrayOfString1 = this.canvas.splitByChar(arrayOfString[0], '^');
          if ((arrayOfString1.length > 1) && (arrayOfString1.length % 4 == 0))
          {
            for (int i3 = 0; i3 < arrayOfString1.length; i3++) {
              spawners[i2][(1 + i3)] = Integer.parseInt(arrayOfString1[i3]);
            }
          }
          else
          {
            if ((arrayOfString1.length == 1) && (arrayOfString1[0].equals("")))
            {
              spawners[i2][0] = -1;
              return;
            }
            if (arrayOfString1[0].equals("-1"))
            {
              spawners[i2][0] = -1;
              return;
            }
          }
          spawners[i2][5] = 0;
        }
        spawnSprite(spawners[i2][1], this.spawnPoints[i2][0], this.spawnPoints[i2][1], spawners[i2][4], 0, 3, 2, true);
        spawners[i2][5] += 1;
        Clock.reset(i2 + 18);
      }
    }
  }
  
  private void notifyEntities(int paramInt)
  {
    for (int i1 = 0; i1 < monsters.size(); i1++) {
      if (((Unit)monsters.elementAt(i1)).handleEvent(paramInt)) {
        return;
      }
    }
    for (int i1 = 0; i1 < props.size(); i1++) {
      if (((Unit)props.elementAt(i1)).handleEvent(paramInt)) {
        return;
      }
    }
    for (int i1 = 0; i1 < this.effects.size(); i1++) {
      if (((Unit)this.effects.elementAt(i1)).handleEvent(paramInt)) {
        return;
      }
    }
  }
  
  /**
   * With paramBoolean set, queues notice paramInt as a task, and only when script events are
   * loaded. Otherwise it replaces the script tables with the global strings and event indices and
   * runs the notice at once.
   */
  private void spawnNotice(int paramInt, boolean paramBoolean)
  {
    int i1 = packedField(1, 0, false);
    if (paramBoolean)
    {
      if (scriptEvents != null)
      {
        Slot localSlot = new Slot(0, paramInt, cellValue(-1, 0, 0, false), null);
        this.tasks.addElement(localSlot);
        packedField(0, 13, true);
      }
    }
    else
    {
      this.scriptStrings = new String[1][];
      scriptEvents = new int[1][];
      this.scriptStrings[0] = GameCanvas.strings;
      scriptEvents[0] = GameCanvas.eventIndices;
      runScriptTask(new Slot(0, paramInt, i1, null));
    }
    this.noticeCount += 1;
  }
}
