/*
 * Player2 is a board unit whose stats are loaded from the game's hero and item tables and kept in
 * unitData, where setStat cascades one change into related stats and into level-ups. loadData must
 * run before the static item, flag and equipment tables are read, because it allocates them and
 * fills them from the current level row; those tables are static and shared by every instance.
 * Each update steps the animation frame and then runs the state in stats[9]. Some of those states
 * move the unit, hand work to queued world script slots, or end in kill once the state-16
 * animation wraps.
 */
package game;

import java.util.Vector;

public class Player2 extends Unit
{
	private GameCanvas game;

	public Player2(GameBoard world)
	{
		super(world,0,0);
		game=world.game;
	}

	private byte previousState=(-1);
	int timer;
	boolean locked;
	boolean acceptsInput;
	int[] timers = new int[10];

	/**
	 * Holds the last id whose list-0 bit was changed through setBit, except for bit 2; loadData
	 * sets it back to -1.
	 */
	static int lastId=(-1);

	/**
	 * Column 0 of each row is a bit set that setBit changes. itemStates rows start at -1 to mean
	 * unset, and setBit treats any negative value as 0 before changing a bit.
	 */
	public static byte[][] itemFlags,itemStates;
	/**
	 * Holds Integer ids that were queued by setting bit 0 of an itemStates row and have not yet
	 * been removed by setting its bit 2.
	 */
	public static Vector pending;

	public int selectedIndex=(-1);
	public int baseSpeed=30;

	static int slotCount=36,slotBase=slotCount,groupCount=5;
	public static short[][] skillTable = new short[slotCount][15];
	public static short[][] statTable = new short[groupCount][11];
	public final byte maxEnergy=50;
	public byte rank=0;
	public final byte minEnergy=0;
	public final byte energyStep=1;
	public static short[][] equipTable = new short[12][14];
	public static String[][] labels;
	public static int[][] entryData;
	public static short[] ids;
	public static short[][] extraSlots;
	static boolean[] done;
	public static int stage=0;
	public static byte[] keyStates = new byte[18];
	public static int[] equipSlots={-1,-1,-1,-1,-1,-1};
	protected static int[] counters = new int[6];
	public static int gold=0,xp=0,kills=0,turns=0,score=0;

	static boolean paused=false;
	static boolean dirty=false;
	static boolean debugMode2=false;
	static boolean soundOn=false;

	private byte pendingAction=(-1);

	static int[] stepCounts;
	/**
	 * Rebuilds all per-level data from row levelIndex of heroLevelTable. That row's leading
	 * columns are stats, the next equipTable.length columns are equipment codes, and its last two
	 * columns are '^'-separated pair lists.
	 */
	void loadData(int levelIndex)
	{
		lastId=(-1);
		stepCounts=new int[(game.heroStepTable.size()-2)/2];
		skillTable=new short[slotCount][15+1];
		statTable=new short[groupCount][9+2];
		equipTable=new short[12][14+1+1];
		counters=new int[5+1];
		equipSlots=new int[6];
		equipSlots[0]=equipSlots[1]=equipSlots[2]=equipSlots[3]=equipSlots[4]=equipSlots[5]=-1;
		itemFlags=new byte[(game.heroItemTable.size()-2)/2][3];
		itemStates=new byte[(game.heroStateTable.size()-2)/2][3];
		for (int idx=0; idx<itemStates.length; idx++) { for (int sub=0; sub<itemStates[(idx)].length; sub++) {itemStates[(idx)][(sub)]=(-1);}}
		pending=new Vector();
		int length=((int[])game.heroLevelTable.elementAt(1)).length;
		unitData=new int[0+21+9];
		// setStat adds onto the zeroed array here, so cascades from earlier columns (for example
		// column 7 adding into 2, 19 and 0) build up rather than being overwritten.
		for (int idx=0; idx<length-equipTable.length-2; idx++)
		{
			// Stat 19 is filled before column 0 is added, because setStat caps stat 0 at stat 19
			// and would otherwise cut it to 0; columns 1 and 20 work the same way.
			if ((idx)==0) { setStat(game.fieldAccess(game.heroLevelTable,levelIndex,idx,0,null,false),19, false);}
			else if ((idx)==1) { setStat(game.fieldAccess(game.heroLevelTable,levelIndex,idx,0,null,false),20, false);}
			setStat(game.fieldAccess(game.heroLevelTable,levelIndex,idx,0,null,false),idx, false);
		}
		unitData[21]=getCost(unitData[11]);
		unitData[22]=(0);
		for (int idx=((length-equipTable.length-2)); idx<length-2; idx++)
		{
			if ((idx)-((length-equipTable.length-2))!=9)
			{
				equipTable[(idx)-((length-equipTable.length-2))][(0)]=(short)(game.fieldAccess(game.heroLevelTable,levelIndex,idx,0,null,false));
				// When an equipment code's column 1 reads 3 in equipValueTable, its column 11
				// becomes the shared stage value.
				if (readValue(equipTable[(idx)-((length-equipTable.length-2))][(0)],1,null)==3) { stage=readValue(equipTable[(idx)-((length-equipTable.length-2))][(0)],11,null);}
			}
			else
			{
				equipTable[(idx)-((length-equipTable.length-2))][(0)]=(short)(game.fieldAccess(game.heroLevelTable,levelIndex,idx,0,null,false));
				if (equipTable[(idx)-((length-equipTable.length-2))][(0)]!=0) { readValue(equipTable[(idx)-((length-equipTable.length-2))][(0)],1,null);}
			}
		}
		// Starts stat 0 at its cap in stat 19.
		unitData[0]=(unitData[19]);
		int count=(game.itemTable.size()-2)/2;
		labels=new String[(count)][(1)+(1)];
		entryData=new int[(count)][(7)+(1)];
		ids=new short[(count)*9];
		extraSlots=new short[(count)*9][];
		done=new boolean[(count)];
		for (int row=0; row<count; row++)
		{
			String[] text=new String[] {""};
			game.fieldAccess(game.itemTable,row,0,0,text,false);
			labels[(row)][(0)]=text[0];
			game.fieldAccess(game.itemTable,row,8,0,text,false);
			labels[(row)][(1)]=text[0];
			game.fieldAccess(game.itemTable,row,1,0,text,false);
			String[] parts=game.splitByChar(text[0],'^');
			// Column 1 holds an "a^b" pair; without a '^' the row is marked with -1 in
			// entryData[row][0].
			if (parts.length>1)
			{
				entryData[(row)][(0)]=Integer.parseInt(parts[(0)]);
				entryData[(row)][(1)]=Integer.parseInt(parts[(1)]);
			}
			else { entryData[(row)][(0)]=(-1);}
			entryData[(row)][(2)]=game.fieldAccess(game.itemTable,row,2,0,null,false);
			entryData[(row)][(3)]=game.fieldAccess(game.itemTable,row,3,0,null,false);
			entryData[(row)][(4)]=game.fieldAccess(game.itemTable,row,4,0,null,false);
			entryData[(row)][(5)]=game.fieldAccess(game.itemTable,row,5,0,null,false);
			entryData[(row)][(6)]=game.fieldAccess(game.itemTable,row,6,0,null,false);
			entryData[(row)][(7)]=game.fieldAccess(game.itemTable,row,7,0,null,false);
		}
		for (int row=0; row<equipSlots.length; row++) { equipSlots[(row)]=(-1);}
		String[] text=new String[] {""};
		game.fieldAccess(game.heroLevelTable,levelIndex,length-2,0,text,false);
		String[] parts=game.splitByChar(text[0],'^');
		// Pairs are "row^value", and each value replaces column 2 of that item row. An odd count,
		// or a single part, is ignored.
		if (parts.length>1 && (parts.length)%2==0)
		{
			for (int row=0; row<(parts.length)/2; row++) { entryData[Integer.parseInt(parts[((row)*2)])][(2)]=Integer.parseInt(parts[((row)*2)+1]);}
		}
		String[] slotText=new String[] {""};
		game.fieldAccess(game.heroLevelTable,levelIndex,length-1,0,slotText,false);
		String[] slotParts=game.splitByChar(slotText[0],'^');
		if (slotParts.length>1 && (slotParts.length)%2==0)
		{
			for (int row=0; row<(slotParts.length)/2; row++) {
				// Pairs are "item^code". Codes 1, 3, 7 and 9 fill equipSlots 0 to 3 and any other
				// code is skipped. For example "4^1^6^7" gives slot 0 = 4 and slot 2 = 6, and the
				// other slots stay -1.
				switch (Integer.parseInt(slotParts[((row)*2)+1]))
				{
				case 1: equipSlots[(0)]=Integer.parseInt(slotParts[((row)*2)]);break;
				case 3: equipSlots[(1)]=Integer.parseInt(slotParts[((row)*2)]);break;
				case 7: equipSlots[(2)]=Integer.parseInt(slotParts[((row)*2)]);break;
				case 9: equipSlots[(3)]=Integer.parseInt(slotParts[((row)*2)]);break;
				}
			}
		}
		for (int row=0; row<(counters).length; row++) { counters[(row)]=(0);}
		attacking=(false);
		state[7]=0;
		state[8]=(0);
		randomSide=(0);
		// Applies the stored facing and state again so the animation row matches the fresh data.
		setState(stats[8],stats[9]);
	}
	
	void reset()
	{
		loadData(0);
	}
	
	void clearWorld()
	{
		timer=(0);
		paused=(false);
		dirty=(false);
		world.done=(false);
		GameBoard.effects.removeAllElements();
		world.items.removeAllElements();
		// The hero is added first, then every unit in GameBoard.allUnits.
		world.addActor(world.hero);
		for (int idx=0; idx<GameBoard.allUnits.size(); idx++) { world.addActor((Unit)GameBoard.allUnits.elementAt(idx));}
	}
	
	void kill()
	{
		super.kill();
		// A type-2 script slot for this unit's event id runs at once. If it stops short of the
		// full event list, the slot is queued and the rest of kill is skipped.
		Slot slot=new Slot(stats[7],2,world.scriptState(-1,stats[7],0,false), this);
		world.runScriptTask(slot);
		if (slot!=null && GameBoard.eventTable[stats[7]]!=null && (slot.count)!=GameBoard.eventTable[stats[7]].length)
		{
			world.pending.addElement(slot);
			world.packedField(0,13,true);
			return;
		}
		// Only reached when no event script is left pending. The 200 ms sleep and input reset come
		// before the dialog opens.
		if (getStat(0)<=0)
		{
			world.done=false;
			if (game.dialogResult==0)
			{
				try { Thread.sleep(200);} catch (InterruptedException e) { e.printStackTrace();}
				game.resetInput();
				game.openDialog(game.lineAt(GameCanvas.strings[4],15),null,1,16);
			}
		}
	}
	
	int getStat(int index)
	{
		return unitData[index];
	}
	
	void addStat(int amount, int index)
	{
		setStat(amount,index, false);
	}
	
	/**
	 * Either adds amount to unitData[index] or sets it outright, then applies the linked rules for
	 * that index. Each linked change is itself a relative setStat, so it cascades further.
	 */
	void setStat(int amount, int index, boolean absolute)
	{
		int prevLevel=0;
		if ((index)==11) { prevLevel=getStat(11);}
		if (absolute) { unitData[index]=amount;}
		else { unitData[index]+=amount;}
		switch (index)
		{
		// Stats 0 and 1 can never rise above their caps in 19 and 20.
		case 0: case 19:
			if (unitData[0]>unitData[(19)]) { unitData[0]=unitData[19];}
			break;
		case 1: case 20:
			if (unitData[1]>unitData[(20)]) { unitData[1]=unitData[20];}
			break;
		// One point of stat 7 adds 4 to stat 2 and 2 to both stat 19 and stat 0. Stats 5, 6 and 8
		// below follow the same pattern with their own multipliers.
		case 7:
			setStat(amount*4, 2, false);
			setStat(amount*2, 19, false);
			setStat(amount*2, 0, false);
			break;
		case 5:
			setStat(amount*5, 19, false);
			setStat(amount*5, 0, false);
			setStat(amount, 3, false);
			break;
		case 6:
			setStat(amount*3, 13, false);
			setStat(amount*2, 12, false);
			break;
		case 8:
			setStat(amount*5, 20, false);
			setStat(amount*5, 1, false);
			break;
		// getCost returns 0, so any positive amount here clears stat 4 and raises stat 11 once per
		// call.
		case 4:
			while (unitData[4]>0 && unitData[4]>=getCost(unitData[11]))
			{
				unitData[4]=0;
				setStat(1, 11, false);
			}
			break;
		// Each target below is reached by adding the difference from the current value, so the
		// stat 7, 6 and 5 cascades still fire. For example, at level 3 stat 7 becomes 10+2*17/10 =
		// 13.
		case 11:
			unitData[21]=getCost(unitData[11]);
			int stat7=getStat(7);
			setStat(10+(unitData[(index)]-1)*17/10-stat7, 7, false);
			int stat6=getStat(6);
			setStat(8+(unitData[(index)]-1)*7/10-stat6, 6, false);
			int stat5=getStat(5);
			setStat(9+(unitData[(index)]-1)*6/10-stat5, 5, false);
			// Gives 8 to stat 3 each time the level crosses a multiple of 5 plus one. Going from
			// level 5 to 6 gives 5/5*8 - 4/5*8 = 8.
			setStat((unitData[(index)]-1)/5*8-(prevLevel-1)/5*8, 3, false);
			setStat(2, 0, false);
			int stat1=getStat(1);
			setStat(110+(unitData[(index)]-1)*4-stat1, 1, false);
			setStat(1, 13, false);
			setStat(1, 12, false);
			// Both capped stats are refilled to their maxima after the level-up.
			unitData[0]=unitData[19];
			unitData[1]=unitData[20];
			int result=world.packedField(0,0,false);
			if (result!=13)
				{ attacking=(true);}
			state[7]++;
			int tries=0;
			// Runs only on a positive level change while attacking is set: it redraws for up to 10
			// frames of about 20 ms each, using a smaller dirty mask while a script runs.
			while (amount>0 && (tries++)<10 && attacking)
			{
				if (world.scriptRunning)
				{
					world.dirtyFlags=(3); }
				else
				{
					world.dirtyFlags=(127); }
				game.flush();
				game.sleepFor(20);
			}
			break;
		}
		if ((index)==18) { setState(stats[8],stats[9]);}
	}
	
	public int getCost(int level)
	{
		return 0;
	}
	
	void resetClocks()
	{
		for (int idx=0; idx<18; idx++) { resetClock(idx);}
	}
	
	void resetClock(int index)
	{
		Clock.reset(index); }
	
	void resumeClocks()
	{
		for (int idx=0; idx<18; idx++) { resumeClock(idx);}
	}
	
	void resumeClock(int index) { Clock.resume(index); }
	void pauseClocks() {
		for (int idx=0; idx<18; idx++) { pauseClock(idx);}
	}
	
	void pauseClock(int index) { Clock.pause(index); }
	
	/**
	 * listType 0 edits itemFlags and any other value edits itemStates. A non-zero value ORs
	 * value<<bit, so value 3 at bit 1 sets bits 1 and 2, while value 0 clears only the one bit.
	 * onChanged runs after every call.
	 */
	public void setBit(int id, int bit, int value, int listType)
	{
		if (listType==0 && (bit)!=2) { lastId=id;}
		if (value!=0)
		{
			if (listType==0)
			{
				if (itemFlags[(id)][(0)]<0) { itemFlags[(id)][(0)]=0;}
				itemFlags[(id)][(0)]|=value<<bit;
			}
			else
			{
				if (itemStates[(id)][(0)]<0) { itemStates[(id)][(0)]=0;}
				itemStates[(id)][(0)]|=value<<bit;
			}
		}
		else //Clear bit
		{
			if (listType==0)
			{
				if (itemFlags[(id)][(0)]<0) { itemFlags[(id)][(0)]=0;}
				itemFlags[(id)][(0)]&=~(1<<bit);
			}
			else
			{
				if (itemStates[(id)][(0)]<0) { itemStates[(id)][(0)]=0;}
				itemStates[(id)][(0)]&=~(1<<bit);
			}
		}
		// On itemStates, setting bit 0 with value 1 queues the id in pending, and setting bit 2
		// with value 1 removes it, which matches by Integer equality.
		if (listType==1)
		{
			switch (bit)
			{
			case 0:
				if (value==1) { pending.addElement(new Integer(id));}
				break;
			case 2:
				if (value==1) { pending.removeElement(new Integer(id));}
				break;
			default: break;
			}
		}
		onChanged();
	}
	
	void onChanged()
	{
	
	}
	
	/**
	 * Both tests read column 0 only, so a row still at -1 reads as set.
	 */
	boolean isBitSet(int index, byte[][] table) { return (((table[index][0]>>(0))&1)!=0); }
	boolean hasFlag(int index, byte[][] table)	{ return (((table[index][0]>>(1))&1)!=0); }
	int readValue(int index, int column, String[] text) { return world.game.fieldAccess(world.game.equipValueTable,index,column,0,text,false); }
	
	void onFrame(int direction, boolean newFrame)
	{ }
	
	public int getLevel() { return unitData[18]; }
	/**
	 * Stores facing and state in stats[8] and stats[9], restarts the frame timer and frame index,
	 * and picks the animation row as facing + 4 * animation index.
	 */
	void setState(int facing, int newState)
	{
		// A facing above 3 is replaced with world.randomBelow(4).
		if (facing>3) { facing=world.randomBelow(4);}
		state[3]=(0);
		prevState=stats[9];
		stats[8]=(short)((byte)facing);
		stats[9]=(short)((byte)newState);
		if ((prevState)!=stats[9]) { wasDrawn=(true); }
		else { wasDrawn=(false); }
		// With no frames, state[5] is -1, which update skips and isIdle reports as idle.
		if (frames==null) { state[5]=(-1); return; }
		getLevel();
		state[9]=(0);
		short animIndex=stats[9];
		// States above 9 use animation 7, except 16, which uses 2, and 10, which uses 8. For
		// example, facing 1 in state 10 gives row 1+4*8 = 33.
		if (animIndex>9 && animIndex!=16) { animIndex=7;}
		if (animIndex==16) { animIndex=2;}
		if (stats[9]==10) { animIndex=8;}
		// State 3 moves through three animation rows by swing.
		if (stats[9]==3)
			{ state[5]=(short)(stats[8]+4*(animIndex+(swing)%3));}
		else state[5]=(short)((stats[8])+4*(animIndex));
		if ((newState)==2) { effectFrame=0; effectCount=(byte)world.game.elementCount(state[8]==0?world.game.hitSparkAnim:world.game.altHitSparkAnim);}
		else { effectFrame=-1;}
		setFrameBoxes(state[5],state[9]);
	}
	
	/**
	 * Runs one tick and returns true only when a move hits a target on a type-0 unit. Otherwise it
	 * returns false, including when it hands the work to a queued script slot.
	 */
	boolean update(int delta)
	{
		int type=getType();
		// stats[16] is a percentage threshold. With stat 0 at 30 of 100 and stats[16] at 40, 40 >
		// 30, so a type-13 script slot is queued and the tick ends early.
		if (stats[16]>0 && stats[16]>((unitData[0])*100)/unitData[19])
		{
			getStat(0);
			Slot slot=new Slot(stats[7],13,world.scriptState(-1,stats[7],0,false), this,false);
			world.pending.addElement(slot);
			world.packedField(0,13,true);
			return false;
		}
		boolean advanced=false,wrapped=false;
		int step=0;
		if (state[5]>=0 && frames!=null)
		{
			// The frame advances when the counter in state[3] is a multiple of the period, or on
			// every tick when the period is below 2. A period of 4 advances on every fourth tick,
			// because state[3] is cleared here and incremented at the end of update.
			int period=(typeInfo&15)*animSpeed;
			if ((period)<2 || (state[3]%(period))==0)
			{
				state[3]=0;
				int frameCount=frames[state[5]].length;
				if (state[9]+1<frameCount) { state[9]++;}
				else
				{
					state[9]=(0);
					wrapped=true;
				}
				setFrameBoxes(state[5],state[9]);
				world.dirtyFlags|=(5);
				advanced=true;
			}
			// While isLocked is set, wasEnd keeps its old value.
			if (!isLocked) { wasEnd=(wrapped);}
			int overlayPeriod=(overlayTimer&15)*overlaySpeed;
			if (overlayFrames!=null && ((overlayPeriod)<2 || (state[4]%(overlayPeriod))==0))
			{
				state[4]=(0);
				int overlayCount=overlayFrames.length;
				if (stats[17]+1<overlayCount) { stats[17]++;}
				else { stats[17]=0;}
				world.dirtyFlags|=(5);
			}
			// frame counts ticks toward 3 periods, then it and swing return to 0; state 3 leaves
			// both alone so its swing row stays put.
			if (stats[9]!=3)
			{
				frame++;
				if (frame>=3*(period)) { frame=swing=0; }
			}
		}
		// States below 7 make the unit targetable again; higher states leave the flag as it is.
		if ((stats[9])<7) { canBeTargeted=(true);}
		switch (stats[9])
		{
		// stats[4] counts down each tick. When the animation wraps with time left the unit enters
		// state 15, and otherwise handleCommand runs for any type above 0. State 8 works the same
		// way.
		case 0:
			if (stats[4]>0) { stats[4]--;}
			if (!wrapped) { break; }
			if (stats[4]>0)
			{
				setState(stats[8],15);
				break;
			}
			if (type>0)
			{
				handleCommand(type);
			}
			break;
		// Looks for a target getRange pixels ahead. Type 0 hands the target to its type-4 script
		// if the target allows it, while other types turn toward the hero and enter state 3. The
		// unit moves to the cell only when no target with frames is there.
		case 1:
			if (frames!=null)
			{
				int range=getRange();
				short[] cell=world.computeOffset(state[0],state[1],range,stats[8]);
				short cellX=cell[0],cellY=cell[1];
				Unit target=world.findTargetSprite(cellX,cellY,8,8, this,true);
				if (target!=null && target!=this)
				{
					if (type==0)
					{
						if (target.frames==null) { return true; }
						if (target.canCast(4,0))
						{
							Slot slot=new Slot(target.stats[7],4,world.scriptState(-1,target.stats[7],0,false), target);
							world.pending.addElement(slot);
							world.packedField(0,13,true);
							return true;
						}
					}
					else
					{
						byte[] order={0,0,0,0};
						orderDirections(order,world.hero.state[0],world.hero.state[1]);
						setState(order[0],3);
					}
					if (target.frames==null) { target=null; }
				}
				if (target==null)
				{
					state[0]=cellX;
					state[1]=cellY;
					short[] coord=world.screenToTile(state[0],state[1],null,true);
					stats[0]=(short)((byte)coord[0]);
					stats[1]=(short)((byte)coord[1]);
					if (type==0) { world.centerView(state[0],state[1],false,false);}
					world.dirtyFlags|=(6);
				}
			}
			if (wrapped && type!=0) { handleCommand(type); }
			break;
		// Any state not listed dispatches an order when both attackRight and attackBottom are
		// non-zero, then falls through to the wrap check of case 2.
		default:
			if (attackRight!=0 && attackBottom!=0)
			{
				dispatchOrder(true,getStat(2),-1, this);
			}
		case 2:
			if (wrapped)
			{
				handleCommand(type);
			}
			break;
		// Same target check as state 1, made in 16-pixel steps; a wrapped animation returns the
		// unit to state 0 before any step.
		case 6:
			if (frames!=null)
			{
				if (wrapped) { setState(stats[8],0); break; }
				int range=getRange();
				for (int i=0; i<(range/16)+1; i++)
				{
					if (i==(range/16)+1) { step=range%16; }
					else  { step=16; }
					short[] cell=world.computeOffset(state[0],state[1],step,stats[8]);
					short cellX=cell[0],cellY=cell[1];
					Unit target=world.findTargetSprite(cellX,cellY,8,8, this,true);
					if (target!=null && target!=this)
					{
						if (type==0)
						{
							if (target.frames==null) { return true; }
							if (target.canCast(4,0))
							{
								Slot slot=new Slot(target.stats[7],4,world.scriptState(-1,target.stats[7],0,false), target);
								world.pending.addElement(slot);
								world.packedField(0,13,true);
								return true;
							}
						}
						else
						{
							byte[] order={0,0,0,0};
							orderDirections(order,world.hero.state[0],world.hero.state[1]);
							setState(order[0],3);
						}
						if (target.frames==null) { target=null; }
					}
					if (target==null)
					{
						state[0]=cellX;
						state[1]=cellY;
						short[] coord=world.screenToTile(state[0],state[1],null,true);
						stats[0]=(short)((byte)coord[0]);
						stats[1]=(short)((byte)coord[1]);
						if (type==0) { world.centerView(state[0],state[1],false,false);}
						world.dirtyFlags|=(6);
					}
				}
				if (wrapped && type!=0) { handleCommand(type); }
			}
			break;
		case 7:
			if (wrapped)
			{
				handleCommand(type);
			}
			switch (pendingAction)
			{
			// The bounds start at -128..127 and are then stretched in order: left and top become
			// -128-255 = -383, then right becomes 127+(127+383) = 637 because it uses the
			// already-stretched left.
			case 3:
				world.active = true;
				attackLeft = (-128);
				attackRight = (127);
				attackTop = (-128);
				attackBottom = (127);
				isLocked = (false);
				if ((attackLeft)==-128) { attackLeft-=(attackRight-attackLeft);}
				if ((attackTop)==-128) { attackTop-=(attackBottom-attackTop);}
				if ((attackRight)==127) { attackRight+=(attackRight-attackLeft);}
				if ((attackBottom)==127) { attackBottom+=(attackBottom-attackTop);}
				dispatchOrder(true,getStat(2),3, this);
				break;
			case 5:
				world.active = true;
				world.done = true;
				// Passes 1 when the item's column 2 is above 2, and 0 otherwise.
				spawnChild(3,pendingAction,entryData[pendingAction][(2)]>2?1:0,-1, 0,true);
				break;
			case 6:
				world.active = true;
				world.done = true;
				spawnChild(4,pendingAction,0,-1, 0,true);
				break;
			}
			// Cleared here so a pending action runs only once.
			pendingAction=-1;
			break;
		case 8:
			if (stats[4]>0) { stats[4]--;}
			if (!wrapped) { break; }
			if (stats[4]>0)
			{
				setState(stats[8],15);
				break;
			}
			if (type>0)
			{
				handleCommand(type);
			}
			break;
		case 10:
			if (frames!=null)
			{
				int range=getRange();
				short[] cell=world.computeOffset(state[0],state[1],range,stats[8]);
				short cellX=cell[0],cellY=cell[1];
				Unit target=world.findTargetSprite(cellX,cellY,8,8, this,true);
				if (target!=null && target!=this)
				{
					if (type==0)
					{
						if (target.frames==null) { return true; }
						if (target.canCast(4,0))
						{
							Slot slot=new Slot(target.stats[7],4,world.scriptState(-1,target.stats[7],0,false), target);
							world.pending.addElement(slot);
							world.packedField(0,13,true);
							return true;
						}
					}
					else
					{
						byte[] order={0,0,0,0};
						orderDirections(order,world.hero.state[0],world.hero.state[1]);
						setState(order[0],3);
					}
					if (target.frames==null) { target=null; }
				}
				if (target==null)
				{
					state[0]=cellX;
					state[1]=cellY;
					short[] coord=world.screenToTile(state[0],state[1],null,true);
					stats[0]=(short)((byte)coord[0]);
					stats[1]=(short)((byte)coord[1]);
					if (type==0) { world.centerView(state[0],state[1],false,false);}
					world.dirtyFlags|=(6);
				}
			}
			if (wrapped && type!=0) { handleCommand(type); }
			break;
		// Waits out stats[4] and then returns to state 0.
		case 15:
			if (stats[4]>0) { stats[4]--; break; }
			setState(stats[8],0);
			break;
		// takeDamage enters state 16 at zero, so kill runs once the state-16 animation has played
		// through.
		case 16: if (wrapped) { kill(); } break;
		}
		if (stats[9]<2 || paused || stats[9]==6 || stats[9]==8 || stats[9]==10) { onFrame(delta,advanced); }
		state[3]++;
		// Records the tile under the unit's tile coordinates in stats[0] and stats[1] for the
		// board.
		GameBoard.currentTile=world.tileAt(stats[0],stats[1]);
		return false;
	}
	
	/**
	 * True when no animation row is set or the unit is in state 16.
	 */
	boolean isIdle(boolean isIdle) {
		if (state[5]<0) { return true; }
		if (stats[9]==16) { return true; }
		return false;
	}

	/**
	 * The amount is clamped to between 1 and the remaining stat 0. With 5 left, a hit of 9 becomes
	 * 5, leaves 0, and starts state 16.
	 */
	void takeDamage(int amount, Unit attacker)
	{
		if ((amount)<=0) { amount=1; }
		if ((amount)>unitData[0]) { amount=unitData[0]; }
		unitData[0]-=amount;
		if (unitData[0]<=0) { setState(stats[8],16); }
		else
		{
			// Unless the attacker's type is 31 or 33, the unit faces the way opposite to the
			// attacker's facing: facing 1 becomes 3.
			if ((attacker.getType()!=33 && attacker.getType()!=31))
			{
				stats[8]=(short)((byte)(((attacker.stats[8])+2)%4));
			}
			setState(stats[8],2);
		}
	}
	
	boolean attacking;
	
	public int hits=0;
	
	int[] levels={0,10,20,30,40,50,60,70,80,90,100};
	int[] exp={10,30,70,150,310,630,1270,2550,5110,10230};
	boolean visible=(false);
	int holdCount;
	int energy;
	int hpMax=100;
	public boolean flipped;
	boolean wasEnd=(false),frozen,isLocked;
	int swing,frame;

	/**
	 * In state 6 the reach is 10 on the first frame and 30 after it.
	 */
	int getRange()
	{
		if ((stats[9])==6)
		{
			if (state[9]==0) { return 10; }
			else  { return 30; }
		}
		// Integer math gives 8 at level 0 and 8+300/100 = 11 at any other level.
		return 8+6*(getLevel()==0?0:50)/100;
	}
}
