package game;
import java.util.Vector;

public class GameBoard {
   protected GameCanvas game;
  protected byte[] data;
   //  tileSize[0]: 图块像素宽
   //       tileSize[1]: 图块像素高
   protected byte[] tileSize = new byte[]{15,20};
   protected int[] fieldMasks;
   protected short[] edgeFlags;
   protected static short[][] dataTable;
   protected static int[][] eventTable;
   //地图cell 数据
   protected static int[][] cellData;
   protected short[] cameraPos;
   protected byte dirtyFlags = 127;
   //   地图加载是否失败
   private boolean loadFailed = true;
  
   private static byte[][] blobsA;
   static short[][] blobsB;
   private static byte[][] blobsC;
   private static boolean[] flags2;
   protected static int[] counters = new int[5];
   //当前游戏 地图
   protected static int level = 1;
   public static int[][] menuItems = new int[5][6];
   public static boolean allDefeated = false;
   protected Player2 hero;
   protected static Vector allUnits;
  protected static Vector effects;
   
   protected Vector floaters;
   protected Vector bullets;
   protected Vector messages;
   protected Vector particles;
   protected boolean dirty2;
   protected boolean pendingReset;
  
   public int[][] cellData2;
   public int extraCount;
   public int[][] deck;
   public int extrasCapacity;
   public int[][] slots;
   short[][] shapes;
   public int[][] assignedSlots;
   public boolean animating;
   protected int[] gold;
   public boolean dirty3;
  
   public int[][] cells;
   public int[] placed;
   public int cursorState;
     
   public boolean[] unlocked;
 
   public final byte depth;
   public static int[] assigned = new int[]{-1, -1, -1, -1};
  
   public int[] counterArray;
   boolean editMode;
   
   Vector pending;
   
   byte mode;
    static int lastKey = 0;
    boolean canBuy;
    boolean backward;
   boolean canUse;
  
   int gridCols;
   String[] labels;
  
   private boolean bufferReady;
  
   int gridRows;
   static boolean enabled = true;
  
   int phase2;
   public final int boxWidth;
   boolean busy;
  
   short[][] animFrames;
  
   public int animPeriod;
  
   int selected;
   public boolean active;
   private void setMode(int which, int start, int end){
	    // Sets one bit per caller: which = 1 sets bit 0 and which = 3 sets bit 2, so which must be
	    // at least 1.
	    lastKey |= 1 << which - 1;
	    // Any nonzero start puts mode at -1. With start 0, an end outside 0..2 still sets mode but
	    // leaves canBuy, backward and canUse unchanged.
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
	  * Returns false for a null array or when num is 8 or more.
	  */
	 boolean containsType(int[] dataAra, int needed, int num){
	    if(dataAra != null && num < 8){
	      boolean flag = false;
	      for(int i = 0; i < dataAra.length; ++i){
	        // Bits 28..31 hold the entry type and bits 24..27 hold a qualifier. A qualifier of 0
	        // matches any num. Only types 4 and 1 can ever produce true.
	        if((dataAra[i] >> 28 & 0xF) == needed){
	          int temp = dataAra[i] >> 24 & 0xF;
	          if((temp == 0 || temp == num) && (needed == 4 || needed == 1)){
	            return true;
	          }
	        }
	      }
	      return flag;
	    } else {
	      return false;
	    }
	  }

	private boolean loadMap(int record, int visible2, int id, int type){
		    if(!game.loadMapData(record, this, true)){
		      String[] ro2 = new String[]{"" + record};
		      game.showDialog("加载地图失败", null, 1, 8);
		      loadFailed = true;
		      return false;
		    }else{
		    	switch(data[0]){
		    	  // Square tiles are scaled from data[10] by a per-format ratio. For example,
		    	  // data[10] = 44 under format 2 gives 44 * 24 / 44 = 24. The result is cast to
		    	  // byte, so it must stay below 128.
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
		    // eventTable. Every blobsA entry starts at 1. A revisit keeps the earlier state and
		    // passes 1 rather than 2 to packedField.
		    if(!flags2[record]){
		      flags2[record] = true;
		      if(blobsA[record] == null){
		        blobsA[record] = new byte[eventTable.length];
		        blobsC[record] = new byte[eventTable.length];
		        if(blobsB[record] == null){
		          blobsB[record] = new short[eventTable.length];
		        }
		        for(int i = 0; i < blobsA[record].length; ++i){
		          blobsA[record][i] = (byte) 1;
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
		      phase2 = 0;
		    }
		    game.levelTable.removeAllElements();
		    // Each row has 6 ints. Index 0 is the table key, and indices 1..5 take the
		    // '^'-separated numbers. An empty entry or "-1" marks the row as -1.
		    menuItems = new int[5][6];
		    dirty3 = false;
		    cursorState = 0;
			resetAll();
		    for(int i = 0; i < 9; ++i){
		      Clock.penalize(i);
		    }
		    allDefeated = false;
		    busy = false;
		    game.loadTable(10 + level, game.levelTable);
		    String[] t = new String[]{""};
		    for(int i = 0; i < menuItems.length; ++i){
		      game.readTable(game.levelTable, i, menuItems[i][0], 0, t, false);
		      t = game.splitByChar(t[0], '^');
		      int rnd = randomBelow(1000);
		      int len = 0;
		      if(t.length > 1 && t.length % 4 == 0){
		        for(int j = 0; j < t.length; j++){
		          menuItems[i][1 + j] = Integer.parseInt(t[j]);
		        }
		      } else if(t.length == 1 && t[0].equals("")){
		        menuItems[i][0] = -1;
		      } else if(t[0].equals("-1")){
		        menuItems[i][0] = -1;
		      }
		    }
		    counterArray[0] = counterArray[1] = 0;
		    int p = 0;
		    int x = 0;
		    int y = 0;
		    int idx = 0;
		    short[][] css = (short[][]) null;
		    // This is a 5 x 7 grid indexed as x * 7 + y. Column 1 set to 1 marks an occupied cell.
		    // The inner loop redraws until it finds a free cell, so n must not exceed the number
		    // of free cells or the loop never ends.
		    cells = new int[35][2];
		    game.loadTable(10, game.stageTable);
		    gold[0] = game.readTable(game.stageTable, level - 1, 0, 0, null, false);
		    gold[1] = game.readTable(game.stageTable, level - 1, 1, 0, null, false);
		    gold[5] = game.readTable(game.stageTable, level - 1, 4, 0, null, false);
		    int n = game.readTable(game.stageTable, level - 1, 2, 0, null, false);
		    for(int i = 0; i < n; ++i){
			      x = this.randomBelow(5);
			      y = this.randomRange(2, 7);
			      for(;cells[x * 7 + y][1] > 0;x = this.randomBelow(5), y = this.randomRange(2, 7)){
			      }
			      cells[x * 7 + y][1] = 1;
			    }
		    int s;
		    int siv = s = game.readTable(game.stageTable, level - 1, 3, 0, null, false);
		    placed = new int[s];
		    int amount = 0;
		    int dur = 0;
		    // This keeps drawing positions until s entries of placed are filled. x is limited to
		    // 0..3 and y is drawn with randomRange(6, 7). dur counts every draw, including the
		    // rejected ones.
		    while(amount < s) {
		      x = this.randomBelow(4);
		      y = this.randomRange(6, 7);
		      boolean flag = false;
		      for(int t2 = 0; t2 < amount; t2++){
		        if(placed[amount] == placed[t2]){
		          flag = true;
		          break;
		        }
		      }
		      if(!flag){
		        placed[amount] = x * 7 + y;
		        amount++;
		      }
		      dur++;
		    }
		    game.fillArray(assignedSlots, 1, -1);
		    animating = false;
		    for(int i = 0; i < assigned.length; ++i){
		      assigned[i] = -1;
		    }
		    // Unit 53 is added to the deck only once. Its unitTable row is id - 20, so 53 uses row
		    // 33. Columns 11 and 9 of that row fill deck slots 1 and 2.
		    if(unlocked[11] && extrasCapacity <= deck.length){
		      boolean p4 = false;
		      for(int i = 0; i < deck.length; i++){
		        if(deck[i][0] == 53){
		          p4 = true;
		        }
		      }
		      if(!p4){
		        deck[extraCount][0] = 53;
		        p = deck[extraCount][0] - 20;
		        deck[extraCount][1] = Main.canvas.readTable(Main.canvas.unitTable, p, 11, 0, null, false);
		        deck[extraCount][2] = Main.canvas.readTable(Main.canvas.unitTable, p, 9, 0, null, false);
		        Clock.penalize(10 + 13 + extraCount);
		        extraCount++;
		      }
		    }
		    // When the deck fits, each deck entry up to the first 0 id gets its frames and table
		    // values refreshed. Otherwise the deck is rebuilt empty, and only the slot shapes are
		    // reloaded.
		    if(extrasCapacity <= deck.length){
		      for(int i = 0; i < deck.length && deck[i][0] != 0; ++i){
		        idx = 0;
		        for(int j = 0; j < dataTable[1].length; j++){
		          // Bits 4..9 of a sprite attribute hold the unit id (0..63), and the low 4 bits
		          // hold the animation period. When no sprite matches, idx stays 0.
		          if((GameCanvas.spriteAttrs[dataTable[1][j]] >> 4 & 0x3F) ==
		            deck[i][0]){
		            idx = dataTable[1][j];
		            break;
		          }
		        }
		        css = GameCanvas.spriteFrames[idx];
		        animPeriod = GameCanvas.spriteAttrs[idx];
		        animPeriod = (animPeriod & 0xF) * 1;
		        animFrames[i] = css[0];
		        p = ((int[]) Main.canvas.unitTable.elementAt(1)).length;
		        p = deck[i][0] - 20;
		        deck[i][1] = Main.canvas.readTable(Main.canvas.unitTable, p, 11, 0, null, false);
		        deck[i][2] = Main.canvas.readTable(Main.canvas.unitTable, p, 9, 0, null, false);
		        Clock.penalize(10 + 13 + i);
		      }
		    } else {
		      extraCount = 0;
		      deck = new int[10][3];
		      animFrames = new short[10][];
		      for(int i = 0; i < slots.length; i++){
		        slots[i][1] = -1;
		        if(slots[i][0] != 0){
		          idx = 0;
		          for(int j = 0; j < dataTable[1].length; j++){
		            if((GameCanvas.spriteAttrs[dataTable[1][j]] >> 4 & 0x3F) ==
		              slots[i][0]){
		              idx = dataTable[1][j];
		              break;
		            }
		          }
		          css = GameCanvas.spriteFrames[idx];
		          animPeriod = GameCanvas.spriteAttrs[idx];
		          animPeriod = (animPeriod & 0xF) * 1;
		          shapes[i] = css[0];
		        }
		      }
		    }
		    for(int i = 0; i < cellData.length; ++i){
		      for(int j = 0; j < cellData[i].length; ++j){
		        // Field 2 is a 1-based index into dataTable[1], and field 3 is a symbol id. A
		        // value of 0 in either means that part is absent. Ids below 40 become Unit and the
		        // rest become Turret.
		        idx = cellData[i][j] >> data[3] & fieldMasks[2];
		        int sym = cellData[i][j] >> data[4] & fieldMasks[3];
		        if(idx > 0 || sym > 0){
		          int attr = 0;
		          short[][] css3 = (short[][]) null;
		          Unit cell = null;
		          Unit copy = null;
		          if(idx > 0){
		            idx = dataTable[1][idx - 1];
		            attr = GameCanvas.spriteAttrs[idx];
		            css3 = GameCanvas.spriteFrames[idx];
		            if((attr >> 4 & 0x3F) < 40){
		              cell = new Unit(this, 0, 0);
		            } else {
		              cell = new Turret(this, 0, 0);
		            }
		            cell.placeAt(j, i, idx, sym, blobsA[record], 2,
		              true);
		            this.allUnits.addElement(cell);
		            this.addActor(cell);
		          }
		          if(sym > 0){
		            copy = new Unit(this, 0, 0);
		            attr = 0;
		            css3 = (short[][]) null;
		            copy.placeAt(j, i, -1, sym, this.blobsA[record], 3,
		              true);
		            this.allUnits.addElement(copy);
		            // The symbol copy starts dead when a unit shares its tile or when the record
		            // state for that symbol is 8 or more.
		            if(cell != null || this.blobsA[record][sym] >= 8){
		              copy.kill();
		            }
		          }
		        }
		      }
		    }
		    gridCols = this.allUnits.size();
		    bufferReady = false;
			return true;
		  }

public Unit spawnSprite(int id, int x, int y, 
		int facing, int level, int idx, int myIdx, boolean wait){
    int sub = 0;
    short[][] css = (short[][]) null;
    short spriteIdx = 0;
    for(int i = 0; i < dataTable[1].length; i++){
      if((GameCanvas.spriteAttrs[dataTable[1][i]] >> 4 & 0x3F) == id){
        spriteIdx = dataTable[1][i];
        break;
      }
    }
    Object tmpObj = null;
    int attr = GameCanvas.spriteAttrs[spriteIdx];
    short[][] css2 = GameCanvas.spriteFrames[spriteIdx];
    Unit junit = null;
    Unit sprite;
    if((attr >> 4 & 0x3F) < 40){
      sprite = new Unit(this, 0, 0);
    } else {
      sprite = new Turret(this, 0, 0);
    }
    sprite.placeAt(x, y, spriteIdx, 0, blobsA[this.packedField(2, 0,
      false)], 2, wait);
    allUnits.addElement(sprite);
    addActor(sprite);
    // This scans newest first for a unit with stats[11] == 2 and the same type info as the spawned
    // sprite.
    for(int i = allUnits.size() - 1; i >= 0; i--){
      junit = ((Unit) allUnits.elementAt(i));
      if(junit.stats[11] == 2 && junit.typeInfo == GameCanvas.spriteAttrs[spriteIdx]){
        break;
      }
      junit = null;
    }
    junit.loadStats(level + facing);
    if(junit != null){
      junit.stats[7] = (short)((byte) myIdx);
      junit.setState(idx, 0);
      addActor(junit);
    }
    dirtyFlags = 3;
    return sprite;
  }
//查找出 存在的 单位	  
Unit findTargetSprite(int sx, int sy, int w, int area, Unit src, boolean canCast){
	    short[] temp1 = screenToTile(sx, sy, null, false);
	    short x = temp1[0];
	    short y = temp1[1];
	    // cx and cy are the tile that holds the point. temp2 is the point widened by w
	    // horizontally and area vertically. If that box is not fully inside the map in pixels, the
	    // method returns src, which counts as blocked.
	    int cx = temp1[0] / tileSize[0];
	    int cy = temp1[1] / tileSize[1];
	    sx = temp1[0] - w;
	    sy = temp1[1] - area;
	    w += temp1[0];
	    area += temp1[1];
	    short[] temp2 = new short[]{(short) sx, (short) sy, (short) w, (short) area};
	    if(temp2[0] >= 0 && temp2[1] >= 0 && temp2[2] < ((int) cameraPos[10])
	      * tileSize[0] && temp2[3] < ((int) cameraPos[11]) *
	      tileSize[1]){
	      Unit sprite;
	      int i;
	      search: {
	        if(src.equals(hero)){
	          // In hero mode 10, only other units of type 40 or more, or type 0 or less, can be
	          // hit, and only castable ones. A hit queues a Command and returns that unit.
	          if(hero.stats[9] == 10){
	            for(i = 0; i < allUnits.size(); i++){
	              sprite = (Unit) allUnits.elementAt(i);
	              if(sprite != src && (sprite.getType() >= 40 || sprite.getType() <= 0) && sprite.isTouching(temp2, cx, cy) && canCast && sprite.frames == null && sprite.canCast(4, 0)){
	                Command item2 = new Command(sprite.stats[7], 4, cellValue(-1, sprite.stats[7], 0, false), sprite);
	                pending.addElement(item2);
	                packedField(0, 13, true);
	                return sprite;
	              }
	            }
	            break search;
	          }
	          for(i = 0; i < allUnits.size(); i++){
	            sprite = (Unit) allUnits.elementAt(i);
	            if((hero.stats[9] == 6 ? sprite != src && (sprite.getType() >= 40 || sprite.getType() <= 0) : sprite != src)
	              && sprite.isTouching(temp2, cx, cy)){
	              // When canCast is set, a unit that cannot cast is skipped rather than returned.
	              if(canCast && sprite.frames == null){
	                if(sprite.canCast(4, 0)){
	                  Command item = new Command(sprite.stats[7], 4, cellValue(-1, sprite.stats[7], 0, false), sprite);
	                  pending.addElement(item);
	                  packedField(0, 13, true);
	                } else {
	                  continue;
	                }
	              }
	              return sprite;
	            }
	          }
	        } else if(hero.isTouching(temp2, cx, cy)){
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
	      // In hero mode 10, only a fully blocked tile counts as a hit, and partial quarter blocks
	      // are ignored.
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
	                // The field is doubled, so val < 2 means field 0, which is solid.
	                if(GameCanvas.intersects(temp2, rect) && (cellData[row][col] >> data[1] & fieldMasks[0]) * 2 < 2){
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
	                if(GameCanvas.intersects(temp2, rect)){
	                  int val = (cellData[row][col] >> data[1] & fieldMasks[0]) * 2;
	                  if(val < 2){
	                    return src;
	                  }
	                  // Each of the low 4 bits marks one solid quarter of the tile, and 15 means
	                  // all four are solid.
	                  if(edgeFlags[val - 1] == 15){
	                    return src;
	                  }
	                  if(edgeFlags[val - 1] != 0){
	                    //每一位对应图块的一个四分之一角
	                    for(int q = 0; q < 4; q++){
	                      if((edgeFlags[val - 1] >> q & 1) != 0){
	                        // Each quarter is inset by 2 pixels on every side. With halfW = 10,
	                        // the quarter box is 6 pixels wide.
	                        short[] part = new short[]{(short) (left + c * tileSize[0] + corners[q][0] + 2),
	                          (short) (top + corners[q][1] + 2), 0, 0};
	                        part[2] = (short) (part[0] + halfW - 4);
	                        part[3] = (short) (part[1] + halfH - 4);
	                        if(GameCanvas.intersects(temp2, part)){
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
	      // null means nothing was hit. src means the move is blocked, by a unit or by terrain.
	      return null;
	    }
	    return src;
	  }
	 /**
	  * A cell is walkable only when its field 0 is nonzero and none of its four quarter bits are
	  * set.
	  */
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
	  public int getTileType(int x, int y){
		  int val = -1;
		    int cell = cellData[y][x];
		    int kind = cell >> data[1] & fieldMasks[0];
		    kind *= 2;
		    if(kind > 0 && kind <= edgeFlags.length){
		      // Returns -1 when the tile field is 0 or out of edgeFlags range. Otherwise the type
		      // is the top byte of the frame attribute.
		      int attr = game.frameTable[edgeFlags[kind - 2] << 1];
		      val = attr >> 24 & 0xFF;
		    }
		    return val;
		  }
 /**
  * i selects a field from 0 to 4, and a zero mask means that field does not exist. The value is
  * clipped to the mask before being stored. For example, with mask 0xF, shift 4 and pk 0x13, the
  * value 3 lands in bits 4..7. Coordinates outside cellData return false.
  */
 boolean setCellField(int bin, int sh, int i, int pk){
	    if(i >= 0 && i <= 4){
	      int mask = fieldMasks[i];
	      if(mask == 0){
	        return false;
	      }
	      //data[i + 1] 为该字段在 cell 值中的位移
	      int shift = data[i + 1];
	      if(bin >= 0 && sh >= 0 && sh < cellData.length && bin <
	        cellData[sh].length){
	        pk &= mask;
	        cellData[sh][bin] &= ~(mask << shift);
	        cellData[sh][bin] |= pk << shift;
	        return true;
	      } else {
	        return false;
	      }
	    } else {
	      return false;
	    }
	  }
}
