/*
 * Runs one board actor: its screen position and animation counters live in the short array state,
 * and its tile, facing, state and script data live in stats. Each tick, update advances the
 * animation by a delay taken from the low bits of typeInfo. It then runs a switch on the state
 * code stats[9] that walks, scans units in the same row with tryAttack, deals damage through
 * dispatchOrder, computeDistance and takeDamage, and finally kills and removes the unit. setState
 * is where facing and state change; it picks the animation index and reloads the attack box for
 * frame 0. Script events are keyed by stats[7] and start as Slot objects that run at once or wait
 * in world.pending. placeAt supplies frames and typeInfo, and loadStats supplies the unitData that
 * the health and combat code reads.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A game entity. Handles state, animation, path stepping, health and combat.
 */
public class Unit
{
	static int[] scratch = null;
	/**
	 * Position and animation data: [0]=x, [1]=y, [2]=timer, [3]=frame tick, [4]=overlay tick, [5]=animation index, [6]=sprite id, [7]=last damage, [8]=hit icon selector, [9]=frame.
	 */
	protected short[] state;
	/**
	 * Tile and state data: [0]=col, [1]=row, [2]/[3]=tile set on placement, [4]=delay counter, [7]=event index, [8]=facing, [9]=state, [10]=command delay, [11]=variant, [12]=damage number offset, [13]=attack immunity, [16]=hp threshold percent, [17]=overlay frame, [18]=stat index.
	 */
	protected short[] stats;
	/**
	 * Frame of the hit icon; -1 when it is not shown.
	 */
	byte effectFrame = -1;

	/**
	 * Number of frames in the hit spark chosen by setState for state 2; paint sets effectFrame
	 * back to -1 when it reaches this count.
	 */
	byte effectCount = 0;

	byte lastState = -1;
	/**
	 * Mirrors the attack box horizontally.
	 */
	boolean mirrored = false;

	final byte moveSpeed = 5;

	byte stepCount = 0;

	byte stepDelay = 0;
	/**
	 * Whether this unit can be targeted.
	 */
	boolean canBeTargeted = true;

	private final byte sightRange = 10;
	/**
	 * The row occupied by this unit.
	 */
	int row = -1;
	/**
	 * The column occupied by this unit.
	 */
	int column = -1;

	/**
	 * Set when this unit meets a type 52 target while walking; fleeing units go to states 5 and 6,
	 * and isValidTarget lets them be hit by attacks that target units of type above 40.
	 */
	boolean fleeing = false;
	/**
	 * Floating damage numbers: {ticks, rise, value, kind}.
	 */
	private Vector pendingEffects = new Vector();

	/**
	 * While set, each tick in state 2 tries to push the unit back, opposite its facing, by a
	 * random distance from world.randomRange(8, 13).
	 */
	private boolean rerouting = false;
	/**
	 * Values from the stat table; [0] is current health, [17] maximum health.
	 */
	protected int[] unitData;

	public boolean idle = false;

	/**
	 * Selects the animation block (index plus attackDelay * 7) when variantIndex is 0, and
	 * shortens each walk step by its value; computeDistance mode 1 sets it to 1, and update clears
	 * it after unitData[9] ticks.
	 */
	public int attackDelay = 0;

	/**
	 * When nonzero, chooses the animation block in place of attackDelay and also shortens walk
	 * steps by its value.
	 */
	public int variantIndex = 0;

	/**
	 * Counts ticks while attackDelay is 1; once it exceeds unitData[9], update resets both and
	 * reloads the animation.
	 */
	public int stateTimer = 0;

	int randomSide = 0;
	/**
	 * Unit this unit last found in attack range.
	 */
	Unit target = null;

	private byte clipId = 0;

	private byte frameDelay = 5;

	private byte animRate = 1;

	private byte animStep = 1;

	public byte layer = 0;

	public static boolean globalFlag = false;

	protected GameBoard world;

	/**
	 * Whether this unit is visible within the screen.
	 */
	protected boolean inRange;
	/**
	 * Frame ids per animation, indexed by state[5] and then state[9]; null for units placed with
	 * sprite -1, which isTouching and updateInRange handle by tile position instead.
	 */
	protected short[][] frames;

	/**
	 * Low four bits give the frame delay that update and stepPath multiply by animSpeed; bits 4 to
	 * 9 give the type that getType returns.
	 */
	protected int typeInfo;
	/**
	 * Frames of an extra animation drawn over the unit.
	 */
	protected short[] overlayFrames;

	/**
	 * Low four bits give the overlay frame delay.
	 */
	protected int overlayTimer;

	/**
	 * Multiplier for the overlay frame delay, used the same way as animSpeed is for the main
	 * animation.
	 */
	protected byte overlaySpeed;
	/**
	 * Frame delay multiplier read from the current frame.
	 */
	protected byte animSpeed;

	/**
	 * Attack box edges relative to the unit's position, loaded per animation frame by
	 * setFrameBoxes and zeroed when the frame has no box.
	 */
	protected short attackLeft;
	protected short attackRight;
	protected short attackTop;
	protected short attackBottom;
	/**
	 * Hit box edges relative to the unit's position, loaded once from the first frame of animation
	 * 0 by loadFrameInfo.
	 */
	protected short hitLeft;
	protected short hitRight;
	protected short hitTop;
	protected short hitBottom;

	/**
	 * When set, setState turns any state other than 8 into state 8 with castPhase 3; paint clears
	 * it when the freeze overlay in castPhase 1 finishes.
	 */
	public boolean holding = false;
	public byte castPhase = 0;
	public boolean showBubble = false;
	/**
	 * Tick counter that update raises by one until 3000 and then wraps to 0; the freeze and bubble
	 * overlays pick their frame from animTick / 4.
	 */
	public int animTick = 0;

	protected short minOffsetX = -12;
	protected short maxOffsetX = 12;
	protected short minOffsetY = -40;
	protected short offsetY = 0;

	/**
	 * Index of the current waypoint in the path.
	 */
	public int pathIndex = 0;
	/**
	 * Steps taken toward the current waypoint.
	 */
	public int moveTries = 0;
	/**
	 * Facing at the last reached waypoint.
	 */
	public int lastDir = 0;
	/**
	 * Waypoints as tile coordinates.
	 */
	public Vector path = new Vector();
	int prevState = 0;

	boolean wasDrawn = false;
	private static final int[] fallbackRanges = { 15, 10, 6, 5, 4 };

	int tempCount = 0;

	boolean hasTarget = false;
	/**
	 * Cleared whenever the animation frame advances, so dispatchOrder hits the current target at
	 * most once per frame.
	 */
	boolean targetNotified = false;

	public static int[] damageTable = { 150, 130, 100, 60, 50, 50, 150, 100, 70, 50 };

	public byte routeIndex = -1;

	public Unit(GameBoard world, int stateLen, int statsLen)
	{
		super();
		this.world = world;
		// Non-positive lengths fall back to 10 and 20; stats is indexed up to 18 in this class, so
		// the default of 20 covers every slot used.
		if (stateLen <= 0)
		{
			stateLen = 10;
		}
		if (statsLen <= 0)
		{
			statsLen = 20;
		}
		state = new short[stateLen];
		stats = new short[statsLen];
		// An animation index of -1 means no animation: paint draws nothing and isIdle reports true
		// until setState picks one.
		state[5] = -1;

		animSpeed = 1;
		overlaySpeed = 1;
	}

	boolean isIdle(boolean checkBusy)
	{
		// A unit counts as idle when it has no current animation or is in the dying state 4; the
		// flag argument does not affect the result.
		if (state[5] < 0)
		{
			return true;
		}
		if (stats[9] == 4)
		{
			return true;
		}
		return false;
	}

	boolean isTouching(short[] movingRect, int width, int height)
	{
		int halfX = 8;
		int halfY = 8;
		// Units without frames, or with a running animation while not dying, test a 16 by 16
		// square centered on the point screenToTile returns for their position; idle animated
		// units never touch.
		if (frames == null || !isIdle(false))
		{
			short[] mapPos = world.screenToTile(state[0], state[1], null, false);
			return GameCanvas.boundsOverlap(movingRect,
					new short[] { (short) (mapPos[0] - halfX), (short) (mapPos[1] - halfY), (short) (mapPos[0] + halfX),
							(short) (mapPos[1] + halfY) });
		}
		return false;
	}

	void setEffect(int index, short[] effectData)
	{
		// An index past the end of the list is ignored rather than growing the list.
		if (index >= pendingEffects.size())
		{
			return;
		}
		pendingEffects.setElementAt(effectData, index);
	}

	/**
	 * Sets the facing direction and state, and selects the matching animation.
	 * 
	 * @param dir : the facing direction; values above 3 pick a random one.
	 * @param newState : the new state.
	 */
	void setState(int dir, int newState)
	{
		getType();
		// Directions run 0 to 3 and are stored as facing in stats[8].
		if (dir > 3)
		{
			dir = world.randomBelow(4);
		}
		routeIndex = -1;
		prevState = stats[9];
		// A zero tick count passes update's modulo test, so the new animation advances its frame
		// on the next update.
		state[3] = 0;
		stats[8] = (short) (byte) dir;
		stats[9] = (short) (byte) newState;
		// Without frames there is nothing to select, so the state is recorded and the animation
		// stays off.
		if (frames == null)
		{
			state[5] = -1;
			return;
		}
		else
		{
			state[9] = 0;
			// State 8 always plays animation 0, whatever the variant.
			if (stats[9] == 8)
			{
				state[5] = 0;
			}
			else
			{
				// The recursive call takes the state 8 branch above, so it cannot loop; stats[4] =
				// 8 then gives state 8 an eight-tick wait before update returns the unit to
				// standing.
				if (holding)
				{
					castPhase = 3;
					animTick = 8;
					setState(stats[8], 8);
					stats[4] = 8;
					return;
				}
				holding = false;
				// The animation index is a base plus a block of seven: state 7 uses base 3, state
				// 9 base 0, others their own code. For example, walking (1) with variantIndex 0
				// and attackDelay 1 gives 1 + 7 = 8.
				if (stats[9] == 7)
				{
					if (variantIndex != 0)
					{
						state[5] = (short) (3 + variantIndex * 7);
					}
					else
					{
						state[5] = (short) (3 + attackDelay * 7);
					}
				}
				else if (stats[9] == 9)
				{
					state[5] = (short) (0 + variantIndex * 7);
				}
				else if (variantIndex != 0)
				{
					state[5] = (short) (stats[9] + variantIndex * 7);
				}
				else
				{
					state[5] = (short) (stats[9] + attackDelay * 7);
				}
			}
			// state[9] was set to 0 above, so this loads the attack box of the new animation's
			// first frame.
			setFrameBoxes(state[5], state[9]);
			if (stats[9] == 2 || stats[9] == 4)
			{
				// States 2 and 4 queue a floating number {5 ticks, rise 0, last damage, kind};
				// paint draws it and counts it down.
				short[] info = new short[] { 5, 0, state[7], state[8] };
				pendingEffects.addElement(info);
			}
			if (newState == 2)
			{
				// The spark animation depends on state[8], the damage kind that computeDistance
				// sets.
				effectCount = (byte) world.game.elementCount(state[8] == 0 ? world.game.hitSparkAnim : world.game.altHitSparkAnim);
				effectFrame = 0;
			}
			else
			{
				effectFrame = -1;
			}
		}
	}

	void placeAt(int col, int row, int sprite, int scriptInfo, byte[] scriptPtr, int specialAnimIndex,
			boolean tileCoords)
	{
		// In tile mode the arguments are tile coordinates: the screen position comes from
		// tileToScreen, and row is the index of the first laneCells entry whose row matches.
		if (tileCoords)
		{
			stats[0] = stats[2] = (short) (byte) col;
			stats[1] = stats[3] = (short) (byte) row;
			world.tileToScreen(stats[2], stats[3], state);
			for (int i = 0; i < world.laneCells.length; i++)
			{
				if (world.laneCells[i][1] == row)
				{
					this.row = i;
					break;
				}
			}
		}
		else
		{
			// In pixel mode the tile is found by integer division; with a tile width of 16, x = 50
			// gives column tile 3, while the exact pixel position is kept in state.
			stats[0] = (short) (col / world.tileSize[0]);
			stats[1] = (short) (row / world.tileSize[1]);
			stats[2] = stats[0];
			stats[3] = stats[1];
			state[0] = (short) col;
			state[1] = (short) row;
			for (int i = 0; i < world.laneCells.length; i++)
			{
				if (world.laneCells[i][1] == stats[1])
				{
					this.row = i;
					break;
				}
			}

			// The column is one of seven 22-pixel strips counted from the camera's left edge. With
			// cameraPos[6] = 0, x = 50 lies between 44 and 66, so the column is 2; a position
			// exactly on a strip border leaves the column unchanged.
			for (int i = 0; i < 7; i++)
			{
				if (col > -world.cameraPos[6] + 0 + i * 22 && col < -world.cameraPos[6] + 0 + (i + 1) * 22)
				{
					column = i;
					break;
				}
			}
		}
		inRange = false;
		overlayFrames = null;
		stats[7] = (byte) scriptInfo;
		state[5] = -1;
		stats[11] = (byte) specialAnimIndex;
		state[6] = (short) sprite;
		// Sprite -1 keeps the frames and typeInfo already loaded; otherwise stats[10] = 2 makes
		// handleCommand let two calls pass before it chooses a move.
		if (sprite != -1)
		{
			typeInfo = world.game.spriteInfo[sprite];
			frames = world.game.frameData[sprite];
			stats[10] = 2;
			loadFrameInfo();
		}
		state[2] = 0;
	}

	void setPosition(int col, int row, boolean tileCoords)
	{
		// Pixel coordinates are reduced to tiles first, and the screen position is then snapped to
		// that tile, unlike placeAt's pixel mode, which keeps the exact pixel.
		if (!tileCoords)
		{
			col /= world.tileSize[0];
			row /= world.tileSize[1];
		}
		stats[0] = stats[2] = (short) (byte) col;
		stats[1] = stats[3] = (short) (byte) row;
		world.tileToScreen(stats[2], stats[3], state);
	}

	void loadStats(int index)
	{
		if (index < 0)
		{
			return;
		}
		stats[18] = (byte) index;
		// The column count is taken from the table's element 1, and columns 2 through len - 2 that
		// are not string fields are copied to unitData[i - 2].
		int len = ((int[]) Main.canvas.unitTable.elementAt(1)).length;
		unitData = new int[18];
		int entry = index;
		for (int i = 2; i < len - 1; i++)
		{
			if (!Main.canvas.isStringField(Main.canvas.unitTable, i))
			{
				unitData[i - 2] = Main.canvas.fieldAccess(Main.canvas.unitTable, entry, i, 0, null, false);
			}
		}
		// Column 1 is a string; when it has at least three characters, its first three
		// single-digit characters are stored in unitData[14], [15] and [16] in order.
		String[] vfxName = new String[] { "" };
		Main.canvas.fieldAccess(Main.canvas.unitTable, entry, 1, 0, vfxName, false);
		if (vfxName != null && vfxName[0].length() > 2)
		{ //the first three characters are single digits
			for (int i = 0; i < 3; i++)
			{
				unitData[14 + i] = Integer.parseInt(vfxName[0].substring(i, i + 1));
			}
		}
		// unitData[15] is scaled by ten, so a digit of 4 becomes 40.
		unitData[15] *= 10;
		unitData[17] = unitData[0]; //max hp

	}

	/**
	 * Returns the depth key used for sorting drawn units.
	 *
	 * @param priority : below 2 the screen y is used, otherwise row*100 + 100 - column
	 * @return the depth sort key
	 */
	int sortKey(int priority)
	{
		if (priority < 2)
		{
			return state[1];
		}
		else
		{
			// For example, row 3 and column 5 give 300 + 100 - 5 = 395, so rows sort in order and,
			// within a row, units further right get smaller keys.
			return stats[1] * 100 + 100 - stats[0];
		}
	}

	// The event id that scripts use to find this unit.
	int getIndex()
	{
		return stats[7];
	}

	boolean updateInRange(short[] screenRect)
	{
		// Animated units with no current animation count as out of view; units without frames are
		// tested by tile instead of by pixels.
		boolean nowIn = state[5] >= 0 || frames == null;
		if (nowIn)
		{
			if (frames == null)
			{
				// The tile must lie inside the camera's tile range given by cameraPos[2] to [5],
				// with a margin of one tile on each side.
				nowIn = stats[0] >= world.cameraPos[2] - 1 && stats[0] < world.cameraPos[4] + 1
						&& stats[1] >= world.cameraPos[3] - 1 && stats[1] < world.cameraPos[5] + 1;
			}
			else if (state[5] != 255)
			{
				short[] bounds = new short[] { 0, 0, 0, 0 };
				int x = state[0] + world.cameraPos[6], y = state[1] + world.cameraPos[7];
				short[] animFrames = frames[state[5]];
				// The frame index is clamped to the last frame, and the frame's bounds are built
				// at its screen position for the overlap test.
				int frameIdx = Math.min(state[9], animFrames.length - 1);
				world.game.unionRect(x, y, animFrames[frameIdx], bounds, -1);
				nowIn = GameCanvas.boundsOverlap(screenRect, bounds);
			}
		}
		// Only a change of visibility sets dirty bit 4.
		if (inRange != nowIn)
		{
			world.dirtyFlags |= 4;
			inRange = nowIn;
		}
		return nowIn;
	}

	void paint(Graphics g, short[] clip)
	{
		g.setColor(0xff0000);
		if (state[5] < 0)
		{
			return;
		}
		int x = state[0] + world.cameraPos[6], y = state[1] + world.cameraPos[7];

		if (getType() > 0)
		{
			int u = 0;
			u++;
		}
		//================ = [ Sprite ] = ================
		world.game.drawSpriteSet(g, frames[state[5]], x, y, Math.min(state[9], frames[state[5]].length - 1), -1, clip);
		// The hit spark advances once per paint call while the unit stays in state 2, and switches
		// off after effectCount frames; each call picks one of the two spark animations at random.
		if (effectFrame != -1 && stats[9] == 2)
		{
			if (state[8] == 0)
			{
				world.game.drawVectorSet(g,
						world.randomBelow(2) == 0 ? world.game.hitSparkAnim : world.game.altHitSparkAnim, hitLeft + x
								+ (hitRight - hitLeft) / 2,
						hitTop + y + (hitBottom - hitTop) / 2, effectFrame, -1);
			}
			effectFrame++;
			if (effectFrame == effectCount)
			{
				effectFrame = -1;
			}
		}
		g.setColor(255, 0, 0);
		short[] bounds = new short[] { 0, 0, 0, 0 };
		// The width used for the health bar and numbers comes from frame 0 of animation 0, with
		// the x edges replaced by the hit box when both are nonzero.
		world.game.unionRect(0, 0, frames[0][0], bounds, -1);
		if (hitLeft != 0 && hitRight != 0)
		{
			bounds[0] = hitLeft;
			bounds[2] = hitRight;
		}
		//================ = [ Health bar and damage numbers ] = ================
		if (pendingEffects.size() > 0)
		{
			if (getType() != 0)
			{
				drawHealthBar(g, bounds);
			}
			for (int i = 0; i < pendingEffects.size(); i++)
			{
				short[] effect = (short[]) pendingEffects.elementAt(i);

				int digitSet = 60;
				int lift = 12;
				int narrowing = 3;
				// Damage numbers of kind 0 rise faster and change digit set as their ticks run
				// out: at 5 or 4 ticks they rise 2 with set 30; at 3 they rise 4 with set 40; at 2
				// they rise 6 with set 50; at 1 and 0 they keep the default set 60. Other kinds
				// keep set 60.
				if (effect[3] == 0)
				{
					if (effect[0] > 3)
					{
						effect[1] += 2;
						digitSet = 30;
					}
					else
					{
						if (effect[0] > 3)
						{
							effect[1] += 4;
							digitSet = 40;
						}
						else
						{
							if (effect[0] > 2)
							{
								effect[1] += 4;
								digitSet = 40;
								narrowing = 1;
							}
							else
							{
								if (effect[0] > 1)
								{
									effect[1] += 6;
									digitSet = 50;
									narrowing = -2;
								}
							}
						}
					}
				}

				world.game.drawNumberSpaced(g, new short[] {
						(short) (x - (bounds[2] - bounds[0])),
						(short) (hitTop + y + (hitBottom - hitTop) / 2 + effect[0] - 5 - lift - effect[1]
								- 30),
						(short) (x + (bounds[2] - bounds[0])), (short) (y + stats[12] - 5 - lift) },

						effect[2], 1, digitSet, narrowing);

				// The countdown runs after drawing, so each number is drawn six times from 5 down
				// to 0; after a removal, i-- keeps the next entry from being skipped.
				effect[0]--;
				if (effect[0] < 0)
				{
					pendingEffects.removeElementAt(i);
					i--;
				}
				setEffect(digitSet, effect);
			}
		}
		else if (idle)
		{
		}
		// Units of type above 40 get no freeze, bubble or key hint overlays.
		if (getType() > 40)
		{
			return;
		}
		//================ = [ Casting overlay ] = ================
		if (world.itemEffectActive[4] && castPhase == 1)
		{
			// Overlay frames repeat every frame count of element 1; when the frame index reaches
			// the last one, the overlay is not drawn and the cast hold ends. With six frames,
			// frames 0 to 4 are drawn and frame 5 clears holding and castPhase.
			if ((animTick / 4) % ((short[]) world.game.freezeAnim.elementAt(1)).length < ((short[]) world.game.freezeAnim
					.elementAt(1)).length - 1)
			{
				world.game.drawVectorSet(g, world.game.freezeAnim, x, y,
						(animTick / 4) % ((short[]) world.game.freezeAnim.elementAt(1)).length, -1);
			}
			else
			{
				holding = false;
				castPhase = 0;
			}
		}
		//================ = [ Bubble overlay ] = ================
		if (world.itemEffectActive[5] && showBubble)
		{
			int type = getType();
			// The bubble is shifted by unit type: types below 11 are moved down 10 pixels, others
			// left 10, and types 15 and 16 are also raised.
			if (type < 11)
			{
				y += 10;
			}
			else
			{
				x -= 10;
				if (type == 16)
				{
					y -= 16;
				}
				if (type == 15)
				{
					y -= 14;
				}
			}
			if ((animTick / 4) % ((short[]) world.game.bubbleAnim.elementAt(1)).length < ((short[]) world.game.bubbleAnim
					.elementAt(1)).length - 1)
				world.game.drawVectorSet(g, world.game.bubbleAnim, x, y - 30,
						(animTick / 4) % ((short[]) world.game.bubbleAnim.elementAt(1)).length, -1);
		}
		else
		{
			showBubble = false;
		}
		//================ = [ Overlay ] = ================
		if (getType() == 0)
		{
			// For type 0 units, each set bit of world.lastKey draws a hint icon; bits 0 to 20 use
			// the icon with the same index, and bits 21 to 25 map to the icons listed below.
			if (world.lastKey != 0 && world.mode != -1)
			{
				for (int i = 0; i < 26; i++)
					if ((world.lastKey >> i & 1) == 1)
					{
						if (i < 21)
						{
							world.game.drawVectorSet(g, world.game.keyHintIcons, x, y, i, -1);
						}
						else
						{
							int icon = 0;
							switch (i)
							{
							case 21:
								icon = 5;
								break;
							case 22:
								icon = 2;
								break;
							case 23:
								icon = 8;
								break;
							case 24:
								icon = 4;
								break;
							case 25:
								icon = 6;
								break;
							}
							world.game.drawVectorSet(g, world.game.keyHintIcons, x, y, icon, -1);
						}
					}
			}
		}
	}

	private void drawHealthBar(Graphics g, short[] hit)
	{
		try
		{
			int u = 3;
			int v = 3;
			// With u and v both 3 the scale is 1, so the bar is 20 pixels wide and 4 tall. Its
			// filled width is proportional to health: 30 of 120 health fills 5 pixels.
			int barWidth = (20 * u) / v;
			int healthWidth = (unitData[0] * barWidth) / unitData[17];
			//================ = [ Draw ] = ================
			int x = (state[0] + world.cameraPos[6]), y = (state[1] + world.cameraPos[7]),
					hitW = (hit[2] - hit[0]), hitY = (-hit[1]);
			int barX = x - (barWidth >> 1);
			int barY = y - (hitY + (((2 * u) / v)));
			// The clip is reset to the whole screen so the bar is not cut by the sprite clip;
			// exceptions from drawing or from the width division are caught and printed.
			g.setClip(0, 0, world.game.screenWidth, world.game.screenHeight);
			g.setColor(0, 0, 0);
			g.fillRect(barX, barY, barWidth, (4 * u) / v);
			g.setColor(255, 0, 0);
			g.fillRect(barX, barY, healthWidth, (4 * u) / v);
		}
		catch(Exception e) { e.printStackTrace(); }
	}

	void drawOverlay(Graphics g, short[] clip)
	{
		if (overlayFrames != null)
		{
			// The overlay is drawn at the unit's screen position, using frame stats[17] clamped to
			// the last frame.
			world.game.drawSpriteSet(g, overlayFrames, state[0] + world.cameraPos[6], state[1] + world.cameraPos[7],
					Math.min(stats[17], overlayFrames.length - 1), -1, clip);
		}
	}

	/**
	 * Called by update for states 0 and 1, with whether the frame changed on this tick; it does
	 * nothing here.
	 */
	void onFrame(int timer, boolean isStateLoop)
	{
	}

	void kill()
	{
		overlayTimer = 0;
		overlayFrames = null;
		stats[9] = 4;
		// Setting state[5] to -1 first means a later call will not fire the dying event again;
		// event index 0 and indexes outside eventTable fire nothing.
		if (state[5] >= 0 && stats[7] != 0 && stats[7] < world.eventTable.length)
		{
			state[5] = -1;
			//fire the dying event
			Slot slot = new Slot(stats[7], 2/*die*/, world.scriptState(-1, stats[7], 0, false), this);
			world.runScriptTask(slot);
			// When the event's commands were not all consumed in this run, the Slot is kept in
			// world.pending so it can continue later.
			if (slot != null && world.eventTable[stats[7]] != null
					&& slot.count != world.eventTable[stats[7]].length)
			{
				world.pending.addElement(slot);
				world.packedField(0, 13, true);
			}
		}
		world.dirtyFlags = 7;
		world.dirtyFlags = 3;
		stats[9] = 4;
		stats[12] = 0;
		// Clearing the numbers and the animation index hides the unit from paint.
		pendingEffects.removeAllElements();
		stepCount = 0;
		stepDelay = 0;
		state[5] = -1;
	}

	/**
	 * Fills dirs with directions toward a point ten times further along the line to (x, y), main axis first.
	 *
	 * @param dirs : output array of 4 direction indices
	 * @param x : target x coordinate
	 * @param y : target y coordinate
	 */
	void computeDirections(byte[] dirs, int x, int y)
	{
		// The target is pushed ten times as far along the same line, so a point only a few pixels
		// away still gives a nonzero tile offset. From (100, 50), a target at (104, 50) becomes
		// (140, 50).
		int tx = (x - state[0]) * 10 + state[0];
		int ty = (y - state[1]) * 10 + state[1];

		short[] tile = world.screenToTile(tx, ty, null, true);
		int dx = tile[0] - stats[0];
		int dy = tile[1] - stats[1];
		// Directions are 0 for +y, 1 for +x, 2 for -y and 3 for -x. dirs[0] is the main axis and
		// dirs[3] its opposite, and dirs[1] and dirs[2] are the other axis. A tie picks the x
		// axis, and an offset of zero counts as negative.
		if (Math.abs(dy) > Math.abs(dx))
		{
			if (dy > 0)
			{
				dirs[0] = 0;
				dirs[3] = 2;
			}
			else
			{
				dirs[0] = 2;
				dirs[3] = 0;
			}
			if (dx > 0)
			{
				dirs[1] = 1;
				dirs[2] = 3;
			}
			else
			{
				dirs[1] = 3;
				dirs[2] = 1;
			}
		}
		else
		{
			if (dx > 0)
			{
				dirs[0] = 1;
				dirs[3] = 3;
			}
			else
			{
				dirs[0] = 3;
				dirs[3] = 1;
			}
			if (dy > 0)
			{
				dirs[1] = 0;
				dirs[2] = 2;
			}
			else
			{
				dirs[1] = 2;
				dirs[2] = 0;
			}
		}
	}

	/**
	 * Orders the four directions so that those pointing toward (x, y) come first; directions within each group are randomly swapped.
	 *
	 * @param prios : output array to fill with direction indices
	 * @param x : target x coordinate
	 * @param y : target y coordinate
	 */
	void orderDirections(byte[] prios, int x, int y)
	{
		// The array starts as 0, 1, 2, 3, so each direction's index equals its value before the
		// swaps below, using the same numbering as computeDirections.
		for (byte i = 0; i < prios.length; i++)
		{
			prios[i] = i;
		}
		int frontCount = 0, r = 0;
		// Directions whose axis dominates the offset to (x, y) are moved to the front, and frontCount
		// counts them. On an exact diagonal two directions qualify.
		if (x - state[0] > 0 && x - state[0] >= Math.abs(y - state[1]))
		{
			byte t = prios[frontCount];
			prios[frontCount] = prios[1];
			prios[1] = t;
			frontCount++;
		}
		if (x - state[0] < 0 && x - state[0] <= -Math.abs(y - state[1]))
		{
			byte t = prios[frontCount];
			prios[frontCount] = prios[3];
			prios[3] = t;
			frontCount++;
		}
		if (y - state[1] > 0 && y - state[1] >= Math.abs(x - state[0]))
		{
			// Direction 0 may have been moved already, by the swap for direction 3.
			int k = 0;
			while (prios[k] != 0)
				k++;
			byte t = prios[frontCount];
			prios[frontCount] = prios[k];
			prios[k] = t;
			frontCount++;
		}
		if (y - state[1] < 0 && y - state[1] <= -Math.abs(x - state[0]))
		{
			byte t = prios[frontCount];
			prios[frontCount] = prios[2];
			prios[2] = t;
			frontCount++;
		}
		// With two front directions, they are swapped at random; a single one stays first.
		for (int i = 0; i < frontCount / 2; i++)
		{
			if (world.randomBelow(2) > 0)
			{
				byte t = prios[i];
				prios[i] = prios[frontCount - 1 - i];
				prios[frontCount - 1 - i] = t;
			}
		}
		// The rest are paired from the ends and swapped at random. With one front direction,
		// prios[1] and prios[3] may swap while prios[2] stays; with none, as when (x, y) is the
		// unit's own position, two pairs may swap.
		for (int i = 0; i < (4 - frontCount) / 2; i++)
		{
			if (world.randomBelow(2) > 0)
			{
				byte t = prios[i + frontCount];
				prios[i + frontCount] = prios[3 - i];
				prios[3 - i] = t;
			}
		}
	}

	void takeDamage(int damage, Unit attacker)
	{
		// Damage is clamped to at least 1 and at most the remaining health, so health stops at 0.
		// With 5 health, a hit of 12 takes 5 and starts the dying state.
		if (damage <= 0)
		{
			damage = 1;
		}
		if (damage > unitData[0])
		{
			damage = unitData[0];
		}
		unitData[0] -= damage;
		if (unitData[0] <= 0)
		{
			// Type 16 dies through state 7, which spawns a replacement sprite; other types use
			// state 4.
			if (getType() == 16)
			{
				setState(stats[8], 7);
			}
			else
			{
				setState(stats[8], 4);
			}
			return;
		}
		stats[8] = (byte) ((attacker.stats[8] + 2) % 4); //face away from the attacker's facing
		// Fleeing units show state 6 facing direction 1, which update turns back into state 5 when
		// the animation ends.
		if (fleeing) {
			setState(1,6);
		}else{
			setState(stats[8], 2);
		}
	}

	public void handleCommand(int type)
	{
		// Only animated units take commands.
		if (frames == null)
		{
			return;
		}
		byte[] prios = { 0, 1, 2, 3 };
		boolean allowSteps = true;
		switch (type)
		{
		case 0:
		{
			//hero
			setState(stats[8], 0);
			break;
		}
		default:
		{
			// stats[10] counts down the calls left before a move is chosen; placeAt sets it to 2.
			if (stats[10] > 0)
			{
				stats[10]--;
			}
			else
			{
				// Directions are ordered toward the left edge of the view at the unit's own
				// height, and a unit at or beyond that edge is removed and sets world.state to 1.
				orderDirections(prios, -world.cameraPos[6], state[1]);
				//reached the left edge of the view
				if (state[0] <= -world.cameraPos[6])
				{
					kill();
					world.packedField(0, 14, true);
					world.state = 1;
					break;
				}
				if (allowSteps)
				{
					// Each direction in priority order is probed getRange() pixels ahead; the
					// first probe with no blocker, or only the hero or a blocker with no
					// animation, starts walking that way. When all are blocked, the state stays as
					// it is.
					int range = getRange();
					for (int i = 0; i < prios.length; i++)
					{
						short[] nextPos = world.computeOffset(state[0], state[1], range, prios[i]);
						short x = nextPos[0], y = nextPos[1];
						Unit blocker = world.findTargetSprite(x, y, 8, 8, this, true);
						if (blocker == null || blocker == world.hero || blocker.state[5] < 0)
						{
							setState(prios[i], 1);
							break;
						}
					}
					break;
				}
				setState(stats[8], 0);
				if (world.itemEffectActive[5])
				{
					break;
				}
				stats[10] = 4;
			}
		}
		}
	}

	int getType()
	{
		// Bits 4 to 9 of typeInfo; for example, typeInfo 0x123 gives type 0x12 = 18, with 3 as the
		// frame delay.
		return (typeInfo >> 4 & 63);
	}

	int getRange()
	{
		// Units without loaded stats use 4; walk steps use this value as their pixel length.
		return unitData == null ? 4 : unitData[6];
	}

	boolean canCast(int type, int spellIdx)
	{
		// Animated units of type 0 or below never run events, and dying units accept only event 8;
		// otherwise the answer is whether the event script for stats[7] contains this event type.
		if (getType() <= 0 && frames != null)
		{
			return false;
		}
		if (stats[9] == 4)
		{
			if (type != 8)
			{
				return false;
			}
		}
		if (stats[7] > 0 && world.containsType(world.eventTable[stats[7]], type,
				world.scriptState(-1, stats[7], 0, false)))
		{
			return true;
		}
		return false;
	}

	boolean castSpell(int idx)
	{
		if (idx < 0)
		{
			return false;
		}
		if (getType() <= 0 && frames != null)
		{
			return false;
		}
		if (stats[9] == 4)
		{
			if (idx != 8)
			{
				return false;
			}
		}
		// The Slot runs at once; if it did not use all of the event's commands it is queued in
		// world.pending. The result of the first run is returned.
		if (stats[7] > 0)
		{
			//================ = Cast = ================
			Slot slot = new Slot(stats[7], idx, world.scriptState(-1, stats[7], 0, false), this, false);
			boolean alreadyRunning = world.runScriptTask(slot);
			if (slot != null && world.eventTable[stats[7]] != null
					&& slot.count != world.eventTable[stats[7]].length)
			{
				world.pending.addElement(slot);
				world.packedField(0, 13, true);
			}
			return alreadyRunning;
		}
		return false;
	}

	boolean update(int time)
	{
		boolean stateLoop = false;
		boolean finished = false;
		boolean changed = false;

		// animTick wraps to 0 after 3000 so the overlay frame math stays in range.
		if (animTick < 3000)
		{
			animTick++;
		}
		else
		{
			animTick = 0;
		}

		int type = getType();
		if (type != 0)
		{
			int u = 0;
			u++;
		}

		// When health drops to the stored percentage, event 13 is queued once and the threshold
		// cleared, and the rest of this tick is skipped. A threshold of 50 with 40 of 100 health
		// fires, since 50 >= 40.
		if (stats[16] > 0) //hp% threshold
		{
			if (stats[16] >= unitData[0] * 100 / unitData[17])
			{
				Slot slot = new Slot(stats[7], 13, world.scriptState(-1, stats[7], 0, false), this, false);
				world.pending.addElement(slot);
				world.packedField(0, 13, true);
				stats[16] = 0;
				return false;
			}
		}

		if (state[5] >= 0)
		{
			//================ = [ Animation logic ] = ================
			if (frames != null)
			{
				int frameSkip = (typeInfo & 15) * animSpeed;
				// The frame advances only when the tick counter is a multiple of frameSkip. With a
				// type delay of 3 and a frame multiplier of 2, it advances every 6 ticks. A frameSkip
				// of 0 or 1 advances the frame every tick.
				if (frameSkip < 2 || (state[3] % frameSkip) == 0)
				{
					state[3] = 0;
					int frameCount = frames[state[5]].length;
					// With four frames, the index steps 0 to 1 to 2 to 3 and then wraps to 0 with
					// finished set. stateLoop is set only on entering frame 1, so walking moves
					// once per animation cycle.
					if (state[9] + 1 < frameCount)
					{
						state[9]++;
						if (state[9] == 1)
						{
							stateLoop = true;
						}
					}
					else
					{
						state[9] = 0;
						finished = true;
					}
					targetNotified = false;
					setFrameBoxes(state[5], state[9]);
					world.dirtyFlags |= (1 | 4); //repaint
					changed = true;
				}
				//Process overlay
				int overlaySkip = (overlayTimer & 15) * overlaySpeed;
				if (overlayFrames != null && (overlaySkip < 2 || (state[4] % overlaySkip) == 0))
				{
					state[4] = 0;
					if (stats[17] + 1 < overlayFrames.length)
					{
						stats[17]++;
					}
					else
					{
						stats[17] = 0;
					}
					world.dirtyFlags |= (1 | 4); //repaint
				}
			}
		}

		//================ = [ Main Actions ] = ================
		switch (stats[9])
		{
		case 0: //stand
			// stats[4] counts down a stand wait; a new command is taken only when an animation
			// cycle ends after the wait has run out.
			if (stats[4] > 0)
			{
				stats[4]--;
			}
			if (finished)
			{
				if (stats[4] <= 0)
				{
					handleCommand(type);
				}
			}
			break;
		case 1: //walk
		{
			// While slowed, the state is reapplied after unitData[9] ticks so the animation leaves
			// the slowed block.
			if (attackDelay == 1)
			{
				stateTimer++;
				if (stateTimer > unitData[9])
				{
					stateTimer = 0;
					attackDelay = 0;
					setState(stats[8], stats[9]);
				}
			}
			boolean foundTarget = false;
			if (type == 6)
			{
				hasTarget = false;
			}
			if (frames != null)
			{
				// Units in the same row are scanned only when there are at least two items.
				// Non-fleeing units count only if their type is above 40, while fleeing units of
				// any type count. Types 14 and 3 test only facing 1; others test the direction
				// toward the other unit.
				for (int i = 0; i < world.items.size() && world.items.size() >= 2; i++)
				{
					type = getType();
					Unit other = (Unit) world.items.elementAt(i);
					if (!other.fleeing)
					{
						if (other.getType() > 40)
						{
							if ((row == other.row) && other != this)
							{ //same row
								if (type == 14 || type == 3)
								{
									if (tryAttack(other, 1, false, null))
									{
										if (type == 6)
										{
											hasTarget = true;
										}
										foundTarget = true;
										this.target = other;
									}
								}
								else
								{
									if (tryAttack(other, directionTo(other), false, null))
									{
										if (type == 6)
										{
											hasTarget = true;
										}
										foundTarget = true;
										this.target = other;
									}
								}
							}
						}
					}
					else
					{
						if (row == other.row && other != this)
						{ //same row
							if (type == 14 || type == 3)
							{
								if (tryAttack(other, 1, false, null))
								{
									if (type == 6)
									{
										hasTarget = true;
									}
									foundTarget = true;
									this.target = other;
								}
							}
							else
							{
								if (tryAttack(other, directionTo(other), false, null))
								{
									if (type == 6)
									{
										hasTarget = true;
									}
									foundTarget = true;
									this.target = other;
								}
							}
						}
					}
					if (!foundTarget)
					{
						continue;
					}
					// Types 15 and 16 drop the match unless the target's type is 52, but target
					// keeps the last unit found.
					if ((type == 16 || type == 15)
							&& this.target.getType() != 52)
					{
						foundTarget = false;
					}
				}
				if ((hasTarget || foundTarget) && this.target != null)
				{
					// Meeting a type 52 target makes this unit flee in state 5 facing 1 and puts
					// the target in state 3; any other target leads to orderMove toward it.
					if (this.target.getType() == 52)
					{
						attackDelay = 0;
						stateTimer = 0;
						setState(1, 5);
						fleeing = true;
						this.target.setState(this.target.stats[8], 3);
						break;
					}
					orderMove(directionTo(this.target));
					break;
				}
				// Type 6 with no target counts stats[4] down and then starts state 3, where it
				// spawns a child on the animation's end.
				if (type == 6 && !hasTarget)
				{
					if (stats[4] <= 0)
					{
						setState(stats[8], 3);
						break;
					}
					stats[4]--;
				}
				if (stateLoop)
				{
					if (fleeing)
					{
					}
					// The step is the range less both slow values; with range 6 and attackDelay 1
					// the unit moves 5 pixels in its facing.
					int stepLength = getRange() - attackDelay - variantIndex;
					short[] nextPos = world.computeOffset(state[0], state[1], stepLength, stats[8]);
					short x = nextPos[0], y = nextPos[1];
					Unit blocker = world.findTargetSprite(x, y, 8, 8, this, true);
					// When the hero is blocked by a unit with no animation, or by one whose event
					// script contains event type 4, the tick ends with true; the second case also
					// queues that event. Other units turn toward the hero and enter state 3.
					if (blocker != null && blocker != this)
					{
						if (type == 0)
						{ //hero
							if (blocker.frames == null)
							{
								return true;
							}
							if (blocker.canCast(4, 0))
							{
								Slot slot = new Slot(blocker.stats[7], 4, world.scriptState(-1, blocker.stats[7], 0, false), blocker);
								world.pending.addElement(slot);
								world.packedField(0, 13, true);
								return true;
							}
						}
						else
						{
							byte[] dirs = { 0, 0, 0, 0 };
							orderDirections(dirs, world.hero.state[0], world.hero.state[1]);
							setState(dirs[0], 3);
						}
						// A blocker with no animation does not stop the move.
						if (blocker.frames == null)
						{
							blocker = null;
						}
					}
					if (blocker == null)
					{
						state[0] = x;
						state[1] = y;
						// The tile is recomputed from the new pixel position, and the hero's moves
						// also recenter the view.
						short[] tile = world.screenToTile(state[0], state[1], null, true);
						stats[0] = (byte) tile[0];
						stats[1] = (byte) tile[1];
						if (type == 0)
						{ //hero
							world.centerView(state[0], state[1], false, false);
						}
						world.dirtyFlags |= (2 | 4);
					}
				}
			}
			if (finished)
			{
				if (type != 0)
				{
					handleCommand(type);
				}
			}
			break;
		}
		case 2: //attack
		{
			// The push back goes through moveBy, so it is skipped when the spot behind is taken.
			if (rerouting)
			{
				int dist = (world.randomRange(8, 13));
				int backDir = (stats[8] + 2) % 4;
				moveBy(backDir, dist);
			}
			// When the attack animation ends, a new command is taken, unless item effect 5 is
			// active, in which case the unit waits in state 9.
			if (finished)
			{
				if (!world.itemEffectActive[5])
				{
					handleCommand(type);
				}
				else
				{
					setState(stats[8], 9);
				}
			}
			break;
		}
		case 3:
		{
			// Type 6 spawns a type 18 child at the end of its animation, then walks with a wait of
			// unitData[5], or holds in state 8 when it had a target.
			if (type == 6)
			{
				if (finished)
				{
					spawnChild(18, 3, 0, -1, 0, false);
					setState(stats[8], 1);
					stats[4] = (byte) unitData[5];
					if (hasTarget)
					{
						setState(stats[8], 8);
						stats[4] = (byte) unitData[5];
						hasTarget = false;
					}
				}
				break;
			}
			// Other types deal unitData[1] each tick through dispatchOrder, aimed at units of type
			// below 40 only when this unit is the hero; targetNotified limits hits to one per
			// frame.
			dispatchOrder(world.hero == this ? true : false, unitData[1], -1, this);
			if (finished)
			{
				setState(stats[8], 8);
				stats[4] = (byte) unitData[5];
			}
			break;
		}
		case 4: //die
		{
			if (finished)
			{
				kill();
				world.allUnits.removeElement(this);
				// On death there is a 5 percent chance, when no board effect is running, of
				// starting one at the unit's screen position.
				int chance = world.randomBelow(100);
				if (!world.effectActive && chance < 5)
				{
					world.columns = state[0] + world.cameraPos[6];
					world.effectY = state[1] + world.cameraPos[7];
					world.effectActive = true;
				}
			}
			break;
		}
		case 5:
		{
			boolean canMove = true;
			if (attackDelay == 1)
			{
				stateTimer++;
				if (stateTimer > unitData[9])
				{
					stateTimer = 0;
					attackDelay = 0;
					setState(stats[8], stats[9]);
				}
			}
			// State 5 looks for units of type below 40 in the same row that are open to an attack
			// facing 3, and does not move if one is found.
			for (int i = 0; i < world.items.size() && world.items.size() >= 2; i++)
			{
				type = getType();
				Unit other = (Unit) world.items.elementAt(i);
				if (other.getType() < 40 && !other.fleeing)
				{
					if (row == other.row && other != this)
					{ //same row
						if (tryAttack(other, 3, false, null))
						{
							canMove = false;
							break;
						}
					}
				}
			}
			// The unit moves right by one step at the end of each animation cycle; a blocker puts
			// it into state 3 facing 1.
			if (canMove && finished)
			{
				int stepLength = getRange() - attackDelay - variantIndex;
				short[] nextPos = world.computeOffset(state[0], state[1], stepLength, 1);
				short x = nextPos[0], y = nextPos[1];
				Unit blocker = world.findTargetSprite(x, y, 8, 8, this, true);
				if (blocker != null && blocker != this)
				{
					byte[] dirs = { 0, 0, 0, 0 };
					orderDirections(dirs, world.hero.state[0], world.hero.state[1]);
					setState(1, 3);
					if (blocker.frames == null)
					{
						blocker = null;
					}
				}
				if (blocker == null)
				{
					state[0] = x;
					state[1] = y;
					short[] tile = world.screenToTile(state[0], state[1], null, true);
					stats[0] = (byte) tile[0];
					stats[1] = (byte) tile[1];
					if (type == 0)
					{ //hero
						world.centerView(state[0], state[1], false, false);
					}
					world.dirtyFlags |= (2 | 4);
				}
			}
			// Units that pass the right edge of the view are removed.
			if (state[0] > -world.cameraPos[6] + world.game.screenWidth)
			{ //left the view on the right side
				kill();
				world.allUnits.removeElement(this);
			}
			break;
		}
		case 6:
		{
			if (finished)
			{
				setState(1, 5);
			}
			break;
		}
		case 7:
		{
			if (finished)
			{
				// Type 16 and type 3 spawn a replacement in place; other types spawn sprite 11 two
				// 22-pixel strips to the left, and it takes over the current health.
				if (type == 16)
				{
					world.spawnSprite(11, state[0], state[1], 11, 0, 3, 2, false);
				}
				else
				{
					if (type == 3)
					{
						world.spawnSprite(1, state[0], state[1], 1, 0, 3, 2, false);
					}
					else
					{
						Unit ice = world.spawnSprite(11, state[0] - 22 * 2, state[1], 11, 0, 3, 2, false);
						ice.unitData[0] = unitData[0]; //0=current hp
					}
				}
				kill();
				world.allUnits.removeElement(this);
			}
			break;
		}
		case 8:
		{
			// State 8 waits stats[4] ticks and then returns to standing.
			if (stats[4] > 0)
			{
				stats[4]--;
			}
			else
			{
				setState(stats[8], 0);
			}
			break;
		}
		case 9:
		{
			// State 9 holds until item effect 5 ends, then takes a new command.
			if (!world.itemEffectActive[5])
			{
				handleCommand(type);
			}
			break;
		}
		}
		if (stats[9] < 2)
		{
			onFrame(time, changed);
		}
		// The tick counters rise after the frame logic, so the modulo test in the next update sees
		// the new count.
		state[3]++;
		state[4]++; //overlay timer
		// Animated units with no animation count down state[2] and fire event 8 when it reaches 0;
		// others count down their event's entry in world.scriptTimers and fire event 8 the same
		// way.
		if (state[5] < 0 && frames != null)
		{

			if (state[2] > 0)
			{
				state[2]--;
				if (state[2] <= 0)
				{
					return castSpell(8);
				}
			}
		}
		else
		{
			if (stats[7] != 0)
			{
				if (world.scriptTimers[world.packedField(2, 0, false)][stats[7]] > 0)
				{
					world.scriptTimers[world.packedField(2, 0, false)][stats[7]]--;
					if (world.scriptTimers[world.packedField(2, 0, false)][stats[7]] <= 0)
					{
						return castSpell(8);
					}
				}
			}
		}
		return false;
	}

	public void orderMove(int dir)
	{
		int chance = world.randomBelow(100);
		int typeChance = 0, runAwayChance = 0;
		// Types 3 and 14 go straight to state 7. Every other type ends in state 3 facing dir; the
		// random roll and the health bands lead to the same state either way.
		switch (getType())
		{

		case 3:
		case 14:
		{
			setState(dir, 7);
			return;
		}
		case 11:
		{
			typeChance = 3;
			runAwayChance = 4;
			break;
		}
		case 13:
		{
			typeChance = 0;
			runAwayChance = 3;
			break;
		}
		case 17:
		{
			typeChance = 7;
			runAwayChance = 5;
			break;
		}
		default:
		{
			chance = 100;
			break;
		}
		}
		if (unitData[0] < unitData[17] * 20 / 100 && chance < 40
				|| unitData[0] > unitData[17] * 20 / 100 && unitData[0] < unitData[17] * 80 / 100
						&& chance < 15
				|| unitData[0] > unitData[17] * 80 / 100 && chance < 10)
		{
			setState(dir, 3);
		}
		else
		{
			setState(dir, 3);
		}
	}

	protected int directionTo(Unit other)
	{
		// With no other unit, the current facing is kept.
		if (other == null)
		{
			return stats[8];
		}
		int dir = other.stats[8], otherX = other.state[0], otherY = other.state[1];
		// The vertical direction is the default; the horizontal one wins only when the x distance
		// is strictly larger. An offset of (+10, +4) gives 1.
		dir = (otherY < this.state[1]) ? 2 : 0;
		if (Math.abs(otherX - this.state[0]) > Math.abs(otherY - this.state[1]))
		{
			dir = (otherX > this.state[0]) ? 1 : 3;
		}
		return dir;
	}

	/**
	 * Tests every frame of the animation for the given direction against the target's hit box, then restores the current animation.
	 *
	 * @param other : the unit to test
	 * @param dir : the direction to test
	 */
	public boolean tryAttack(Unit other, int dir, boolean fleeing, Unit target2)
	{
		boolean hit = false;
		// Facing, animation and frame are saved because the test swaps in animation dir and walks
		// its frames, and they are restored before each return.
		short savedAnim = state[5], savedFrame = state[9], savedDir = stats[8];
		stats[8] = (byte) dir;
		state[5] = (byte) dir;
		state[9] = 0;
		// Targets with stats[13] above 0 cannot be hit, and the saved state is restored without
		// testing any frames.
		if (other.stats[13] > 0)
		{
			state[5] = savedAnim;
			state[9] = savedFrame;
			stats[8] = savedDir;
			return hit;
		}
		switch (getType())
		{
		default:
		{
			// Each frame's attack box is tried in turn, and the loop stops at the first one that
			// overlaps the target's hit box.
			for (int i = 0; i < frames[state[5]].length; i++)
			{
				setFrameBoxes(state[5], i);
				hit = isInAttackRange(other, false);
				if (hit)
				{
					break;
				}
			}

			state[5] = savedAnim;
			state[9] = savedFrame;
			stats[8] = savedDir;
			setFrameBoxes(state[5], state[9]);
			// This unit's canBeTargeted flag also gates the result.
			return canBeTargeted && hit;
		}
		}
	}

	public int computeDistance(boolean touch, int attackPower, Unit other, int mode)
	{
		// The value returned is damage. For a touch, mode -1 takes the attack minus twice the
		// defense plus a random bonus from world.randomBelow(10), and a negative result is
		// replaced by a new random value; 50 against defense 20 gives 10 plus the bonus.
		int damage = 0;
		if (touch)
		{
			switch (mode)
			{
			case -1:
			{
				damage = (attackPower) - other.unitData[3] * 2;
				damage += world.randomBelow(10);
				if (damage < 0)
				{
					damage = world.randomBelow(10);
				}
				break;
			}
			case 0:
			case 2:
			{
				damage = attackPower - other.unitData[3];
				break;
			}
			case 1:
			{
				damage = (attackPower) - other.unitData[3];
				// Mode 1 also slows the target: it sets attackDelay to 1 and reapplies the state,
				// which switches to the slowed animation block.
				other.attackDelay = 1;
				other.stateTimer = 0;
				other.setState(other.stats[8], other.stats[9]);
				break;
			}
			case 4:
			{
				// Modes 4 to 6 use the third value of item rows 0 to 2 as the attack power, and
				// unknown modes deal a flat 60.
				damage = (world.itemStats[0][2]) - other.unitData[3];
				break;
			}
			case 5:
			{
				damage = (world.itemStats[1][2]) - other.unitData[3];
				break;
			}
			case 6:
			{
				damage = (world.itemStats[2][2]) - other.unitData[3];
				break;
			}
			default:
			{
				damage = 60;
				break;
			}
			}
			// A touch marks the damage kind as 0 and stores the amount for the target's floating
			// number, unless the target's stats[12] is positive. Without a touch the result is
			// attack minus defense, with no side effects.
			other.state[8] = 0;
			randomSide = world.randomBelow(2);
			if (other.stats[12] <= 0)
			{
				other.state[7] = (short) damage;
			}
		}
		else
		{
			damage = attackPower - other.unitData[3];
		}
		return damage;
	}

	/**
	 * Deals damage to units in attack range. With targetsEnemies set, the hit unit nearest in the hero's facing direction takes the damage; otherwise the first unit found, or the current target.
	 */
	void dispatchOrder(boolean targetsEnemies, int damage, int mode, Unit source)
	{
		if (targetsEnemies)
		{
			Unit closestHeroFlank = null;
			int closestDistX = 1000;
			int closestDistY = 1000;
			for (int i = 0; i < world.items.size(); i++)
			{
				Unit unit = (Unit) world.items.elementAt(i);
				if (unit != world.hero && !unit.fleeing)
				{
					if (unit != this)
					{
						if (isInAttackRange(unit, targetsEnemies))
						{
							int appliedDamage = 0;
							// With damage -1 and a source, damage is derived from the source,
							// which must be a Turret: base + bonus * (base * itemStats[3][2] /
							// 100). Base 40, bonus 2 and 25 give 40 + 2 * 10 = 60. This unit is
							// removed after its first hit, and the new damage value is kept for
							// later units.
							if (damage == -1 && source != null)
							{
								appliedDamage = 1;
								int baseDamage = source.unitData[1];
								int bonus = ((Turret)source).bonus;
								damage = baseDamage + bonus
										* (baseDamage * world.itemStats[3][2]
												/ 100);
							}
							// This first call records a number on every unit in range, and in mode
							// 1 slows each one, but its result is not used.
							computeDistance(targetsEnemies, damage, unit, mode);
							if (appliedDamage == 1)
							{
								kill();
							}
							// The distance along the hero's facing is measured from the hero, and
							// the smallest value wins, including negative ones.
							switch (world.hero.stats[8])
							{
							case 0:
							{
								if (unit.state[1] - world.hero.state[1] < closestDistY)
								{
									closestDistY = unit.state[1] - world.hero.state[1];
									closestHeroFlank = unit;
								}
								break;
							}
							case 1:
							{
								if (unit.state[0] - world.hero.state[0] < closestDistX)
								{
									closestDistX = unit.state[0] - world.hero.state[0];
									closestHeroFlank = unit;
								}
								break;
							}
							case 2:
							{
								if (world.hero.state[1] - unit.state[1] < closestDistY)
								{
									closestDistY = world.hero.state[1] - unit.state[1];
									closestHeroFlank = unit;
								}
								break;
							}
							case 3:
							{
								if (world.hero.state[0] - unit.state[0] < closestDistX)
								{
									closestDistX = world.hero.state[0] - unit.state[0];
									closestHeroFlank = unit;
								}
								break;
							}
							}
						}
					}

				}
			}
			// Only the hit unit nearest along the hero's facing takes damage. Mode 3 suppresses
			// that damage.
			if (closestHeroFlank != null && closestHeroFlank != world.hero && closestHeroFlank != this && mode != 3)
			{
				damage = computeDistance(targetsEnemies, damage, closestHeroFlank, mode);
				closestHeroFlank.takeDamage(damage, world.hero);
			}
		}
		else
		{
			// With damage -1 the first unit in range takes damage based on the source's
			// unitData[1], and this unit is removed.
			if (damage == -1)
			{
				for (int i = 0; i < world.items.size(); i++)
				{
					Unit unit = (Unit) world.items.elementAt(i);
					if (unit != this)
					{
						if (isInAttackRange(unit, targetsEnemies))
						{
							unit.takeDamage(computeDistance(targetsEnemies, source.unitData[1], unit, mode), this);
							kill();
							break;
						}
					}
				}
				return;
			}
			// The current target is hit only when world.modeLocked is set or Clock.elapsed(17)
			// exceeds 3000, and only if it is still in range.
			if ((world.modeLocked || Clock.elapsed(17) > 3000L) && this.target != null && isInAttackRange(this.target, targetsEnemies) && !targetNotified)
			{
				targetNotified = true;
				damage = computeDistance(targetsEnemies, damage, this.target, mode);
				this.target.takeDamage(damage, this);
				if (mode == -1 && mode == 50)
				{
					kill();
				}
			}
		}
	}

	protected void moveBy(int dirSlot, int step)
	{
		// The unit moves only when the destination is free; it then takes a new tile and dirty bit
		// 2, and a type 0 unit recenters the view.
		if (isTileFree(state[0] + GameBoard.directions[dirSlot][0] * step,
				state[1] + GameBoard.directions[dirSlot][1] * step))
		{
			state[0] += GameBoard.directions[dirSlot][0] * step;
			state[1] += GameBoard.directions[dirSlot][1] * step;
			short[] tile = world.screenToTile(state[0], state[1], null, true);
			stats[0] = (byte) tile[0];
			stats[1] = (byte) tile[1];
			if (getType() == 0)
			{
				world.centerView(state[0], state[1], false, false);
			}
			world.dirtyFlags |= 2;
		}
	}

	/**
	 * Checks whether no other unit with frames occupies the given coordinates.
	 */
	public boolean isTileFree(int targetX, int targetY)
	{
		Unit blocker = world.findTargetSprite(targetX, targetY, 8, 8, this, true);
		// Blockers with no animation do not count as taking the spot.
		if (blocker != null && blocker != this && blocker.frames == null)
		{
			blocker = null;
		}
		return (blocker == null);
	}

	/**
	 * Tests if another unit is within attack range. Compares this unit's offset attack box against the target's offset hit box.
	 *
	 * @param target : the target unit to test against
	 * @param targetsEnemies : selects which kind of unit counts as a valid target
	 * @return true if the target is in attack range
	 */
	public boolean isInAttackRange(Unit target, boolean targetsEnemies)
	{
		int ax = state[0] + world.cameraPos[6], ay = state[1] + world.cameraPos[7];
		int bx = target.state[0] + world.cameraPos[6], by = target.state[1] + world.cameraPos[7];
		// Both boxes are shifted by the same camera offset, so the overlap depends only on the two
		// units' board positions.
		return isValidTarget(target, targetsEnemies) && GameCanvas.boundsOverlap(
				new short[] { (short) (attackLeft + ax), (short) (attackTop + ay), (short) (attackRight + ax),
						(short) (attackBottom + ay) },
				new short[] { (short) (target.hitLeft + target.state[0] + world.cameraPos[6]),
						(short) (target.hitTop + target.state[1] + world.cameraPos[7]),
						(short) (target.hitRight + target.state[0] + world.cameraPos[6]),
						(short) (target.hitBottom + target.state[1] + world.cameraPos[7]) });
	}

	public boolean isValidTarget(Unit other, boolean targetsEnemies)
	{
		// When targeting enemies, valid units have type below 40; otherwise they need a type above
		// 40 or to be fleeing. Both cases exclude this unit, units with no animation, dying ones
		// (state 16 for the hero, 4 for others), untargetable ones and projectiles.
		if (targetsEnemies)
		{
			return other != this && other.frames != null && other.state[5] != -1 && other.state[5] != 255 && other.getType() < 40
					&& (other == world.hero ? other.stats[9] != 16 : other.stats[9] != 4) && other.canBeTargeted && other instanceof Projectile == false;
		}
		else
		{
			return other != this && other.frames != null && other.state[5] != -1 && other.state[5] != 255
					&& (other.getType() > 40 || other.fleeing) && (other == world.hero ? other.stats[9] != 16 : other.stats[9] != 4)
					&& other.canBeTargeted && other instanceof Projectile == false;
		}
	}

	void stepPath(Slot slot)
	{
		byte[] dirs = { 0, 0, 0, 0 };
		// A finished path leaves the unit on frame 0 and removes it from the slot's items.
		if (pathIndex == path.size())
		{
			state[9] = 0;
			slot.items.removeElement(this);
			return;
		}
		byte[] waypoint = (byte[]) path.elementAt(pathIndex);
		// Waypoints are tile pairs, and tileToScreen fills dest with the screen position of that
		// tile.
		short[] dest = new short[] { (short) (waypoint[0] * 16), (short) (waypoint[1] * 16) };
		world.tileToScreen(waypoint[0], waypoint[1], dest);
		computeDirections(dirs, dest[0], dest[1]);
		// moveTries counts the calls spent on this waypoint; after 5 the unit takes the next one.
		if (moveTries == 0)
		{
			// On the first call for a waypoint, the walk state is set again only when the
			// direction changes from the last one, so straight runs keep their animation.
			if (lastDir != dirs[0])
			{
				setState(dirs[0], 1);
			}
		}
		moveTries++;
		// The frame advances with the same delay test as update, but wraps in place and reports no
		// end of cycle.
		int frameSkip = (typeInfo & 15) * animSpeed;
		if (frameSkip < 2 || (state[3] % frameSkip) == 0)
		{
			state[9]++;
			state[9] %= frames[state[5]].length;
		}
		state[3]++;
		switch (dirs[0])
		{
		// The unit moves 6 pixels on its main axis and stops exactly at the waypoint; from y = 40
		// toward 44 it moves to 46, which is clamped to 44.
		case 0:
		{
			if (state[1] < dest[1])
			{
				state[1] += (6);
				if (state[1] > dest[1])
				{
					state[1] = dest[1];
				}
			}
			break;
		}
		case 1:
		{
			if (state[0] < dest[0])
			{
				state[0] += (6);
				if (state[0] > dest[0])
				{
					state[0] = dest[0];
				}
			}
			break;
		}
		case 2:
		{
			if (state[1] > dest[1])
			{
				state[1] -= (6);
				if (state[1] < dest[1])
				{
					state[1] = dest[1];
				}
			}
			break;
		}
		case 3:
		{
			if (state[0] > dest[0])
			{
				state[0] -= (6);
				if (state[0] < dest[0])
				{
					state[0] = dest[0];
				}
			}
			break;
		}
		}
		short[] tile = world.screenToTile(state[0], state[1], null, true);
		stats[0] = (byte) tile[0];
		stats[1] = (byte) tile[1];
		world.centerView(state[0], state[1], false, true);
		// The actor list is rebuilt as the hero, then all units, then the effects.
		world.items.removeAllElements();
		world.addActor(world.hero);
		for (int i = 0; i < world.allUnits.size(); i++)
		{
			world.addActor((Unit) world.allUnits.elementAt(i));
		}
		for (int i = 0; i < world.effects.size(); i++)
		{
			world.addActor((Unit) world.effects.elementAt(i));
		}
		world.dirtyFlags = 2 | 1;
		if (moveTries >= 5 || (state[0] == dest[0] && state[1] == dest[1]))
		{
			lastDir = stats[8];
			pathIndex++;
			moveTries = 0;
			if (pathIndex == path.size())
			{
				state[9] = 0;
				slot.items.removeElement(this);
			}
		}
	}

	void loadFrameInfo()
	{
		//hit box from the first frame
		hitLeft = hitRight = hitTop = hitBottom = 0;
		// The first frame of animation 0 gives the frame delay in bits 26 to 29 and the hit box id
		// in its low 13 bits.
		int cellFlag = world.game.getCellFlag((frames[0])[0]);
		if (cellFlag != -1)
		{
			animSpeed = (byte) ((cellFlag >> 26) & 0xf);
			short tileId = (short) (byte) (cellFlag & 0x1fff);
			if (tileId != -1)
			{
				tileId = (short) (cellFlag & 0x1fff);
			}
			int anchor = world.game.getBoxAnchor(tileId);
			if (anchor != 0)
			{ //four signed offsets packed one per byte
				// Each byte is stored with a bias of 128, so a stored 120 gives an offset of -8.
				hitLeft = (short) (byte) ((byte) ((anchor >> 24) & 0xff) - 128);
				hitTop = (short) (byte) ((byte) ((anchor >> 16) & 0xff) - 128);
				hitRight = (short) (byte) ((byte) ((anchor >> 8) & 0xff) - 128);
				hitBottom = (short) (byte) ((byte) (anchor & 0xff) - 128);
			}
		}
	}

	/**
	 * Loads the attack box for the given animation and frame.
	 *
	 * @param anim : the animation index to look up
	 * @param frame : the frame index within that animation
	 * @return true if the frame has flag data
	 */
	boolean setFrameBoxes(int anim, int frame)
	{
		// The attack box is cleared first, so a frame without box data has an empty box.
		attackBottom = 0;
		attackTop = 0;
		attackRight = 0;
		attackLeft = 0;
		if (anim == -1)
		{
			return false;
		}
		// The frame multiplier defaults to 1 and is replaced by bits 26 to 29 when the frame has
		// flag data; the box id comes from bits 13 to 25.
		animSpeed = 1;
		int u = 0;
		u++;
		int cellFlag = world.game.getCellFlag((frames[anim])[frame]);
		if (cellFlag != -1)
		{
			animSpeed = (byte) ((cellFlag >> 26) & 0xf);
			short tileId = (short) (byte) ((cellFlag >> 13) & 0x1ff);
			if (tileId != -1)
			{
				tileId = (short) ((cellFlag >> 13) & 0x1fff);
			}
			int anchor = world.game.getBoxAnchor(tileId);
			if (anchor != 0)
			{ //four signed offsets packed one per byte
				attackLeft = (short) (byte) ((byte) ((anchor >> 24) & 0xff) - 128);
				attackTop = (short) (byte) ((byte) ((anchor >> 16) & 0xff) - 128);
				attackRight = (short) (byte) ((byte) ((anchor >> 8) & 0xff) - 128);
				attackBottom = (short) (byte) ((byte) (anchor & 0xff) - 128);
				// Mirroring negates both x edges and swaps them so left stays below right: -8 and
				// 20 become -20 and 8.
				if (mirrored)
				{
					attackLeft = (short)(byte)-attackLeft;attackRight=(short)(byte)-attackRight;
					u=0;
					short temp=attackLeft;attackLeft=attackRight;attackRight=(short)(byte)temp;
				}
				//extreme values extend the box by its own size
				if (attackLeft == -128)
				{
					attackLeft -= attackRight - attackLeft;
				}
				if (attackTop == -128)
				{
					attackTop -= attackBottom - attackTop;
				}
				if (attackRight == 127)
				{
					attackRight += attackRight - attackLeft;
				}
				if (attackBottom == 127)
				{
					attackBottom += attackBottom - attackTop;
				}
			}
			return true;
		}
		return false;
	}

	Unit spawnChild(int sprite, int mode, int facing, int x, int y, boolean repeat)
	{
		short[][] sptFrames = null;
		int sptInfo = sprite, j = 0;
		// The sprite argument is a type: the first sprite in dataTable[1] with that type is used,
		// and when none matches, the number itself is taken as the sprite id.
		for (j = 0; j < world.dataTable[1].length; j++)
		{
			if ((world.game.spriteInfo[world.dataTable[1][j]] >> 4 & 63) == sptInfo)
			{
				sptInfo = world.dataTable[1][j];
				break;
			}
		}

		sprite = sptInfo;
		sptInfo = world.game.spriteInfo[sprite];
		sptFrames = world.game.frameData[sprite];
		// The child is a Projectile configured with the mode and unitData[8]. It starts on this
		// unit's tile when x is -1 and at pixel (x, y) otherwise, and takes this unit's row and
		// column.
		Unit child = new Projectile(world, 0, 0, repeat, this);
		((Projectile) child).configure(mode, unitData[8]);
		if (x == -1)
		{
			child.placeAt(stats[0], stats[1], sprite, 0, null, 2, true);
		}
		else
		{
			child.placeAt(x, y, sprite, 0, null, 2, false);
		}
		child.row = row;
		child.column = column;
		child.setState(facing, 0);
		world.effects.addElement(child);
		world.addActor(child);
		int nearestX = 100000;
		short nearestY = 0;
		// For type 49 the child aims at the nearest unit of type below 40 that is to its right in
		// the same row; with none found, no aim is set.
		if (getType() == 49)
		{ //aim at the nearest unit ahead in the same row
			for (int i = 0; i < world.items.size(); i++)
			{
				Unit other = (Unit) world.items.elementAt(i);
				if (other.getType() < 40 && other.row == row
						&& other.state[0] > child.state[0] && other.state[0] < nearestX)
				{
					nearestX = other.state[0];
					nearestY = other.state[1];
				}
			}

			if (nearestX != 100000)
			{
				((Projectile) child).setStep(nearestX, nearestY);
			}
		}
		return child;
	}
}
