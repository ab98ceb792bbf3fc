/*
 * Runs a grid-placed defensive unit as a small state machine held in stats[9]: 0 idle, 1 hit, 2
 * attacking, 3 dying. Each update steps the main and overlay animations, and state changes happen
 * when an animation cycle finishes; idle cycles call handleCommand to choose the next state.
 * Attacks spawn child units on frame 1, type 50 instead earns gold on a timer that paint pays out
 * after a rising digit animation, and kill clears the unit's grid cell.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Turret extends Unit {
    public int bonus = 0;
    public long lastShotTime = 0;
    public boolean flashing = false;
    public int flashFrame = 0;

    public Turret(GameBoard p, int x, int y) {
        super(p, x, y);
        this.lastShotTime = System.currentTimeMillis();
    }

    long pressStart = 0;

    public void beginHold() {
        // Only the first call of a press records a start, so repeated calls while held keep the
        // earliest time.
        if (pressStart == 0) pressStart = System.currentTimeMillis();
    }

    /**
     * Moves lastShotTime forward by the time of this press. Does nothing if no press was
     * recorded.
     */
    public void endHold() {
        if (pressStart != 0) {
            long held = System.currentTimeMillis() - pressStart;
            // Shifting lastShotTime by the held time keeps time spent holding out of type 50's
            // production interval in handleCommand.
            lastShotTime += held;
            pressStart = 0;
        }
    }

    void takeDamage(int damage, Unit other) {
        // Damage is clamped to between 1 and the remaining health in unitData[0], so health never
        // goes below zero; with 3 health and 10 damage it drops to 0 and the unit starts dying.
        if ( damage <= 0 ) damage = 1;
        if ( damage > unitData[0] ) damage = unitData[0];
        unitData[0] -= damage;
        if ( unitData[0] <= 0 ) {
            setState(stats[8], 3);
            return;
        }
        // Turns to face opposite the attacker: attacker facing 1 gives (1 + 2) % 4 = 3.
        stats[8] = (short) (byte) ( ( other.stats[8] + 2 ) % 4 );
        setState( stats[8], 1);
    }

    void setState(int facing, int anim) {
        // A facing above 3 is replaced with world.randomBelow(4).
        if ( facing > 3 )
            facing = world.randomBelow(4);
        stats[8] = (short) (byte) facing;
        stats[9] = (short) (byte) anim;
        if ( frames == null ) {
            state[5] = -1;
        } else {
            state[9] = 0;
            // The animation index equals the behaviour state, so each state plays its own
            // animation.
            state[5] = ( stats[ 9]);
            this.setFrameBoxes( state[5], state[9] );
        }
    }

    boolean update(int ticks) {
        // bonus is recomputed every update: 1 while itemEffectActive[3] is set, else 0.
        this.bonus = (byte) ((this.world.itemEffectActive[7 - 4]) ? 1 : 0);

        // animTick wraps to 0 after 3000 and paces the buff animations in paint.
        if (animTick < 3000) {
            animTick++;
        } else {
            animTick = 0;
        }
        boolean finished = false;
        final int type = getType();
        if ( state[5] < 0 || frames == null ) {
        } else {
            int frameSkip = ( typeInfo & 0xF ) * animSpeed;
            if ( frameSkip < 2 || state[3] % frameSkip == 0 ) {
                state[3] = 0;
                int frameCount = frames[state[5]].length;
                if ( state[9] + 1 < frameCount ) {
                    state[9]++;
                } else {
                    state[9] = 0;
                    finished = true;
                }
                this.setFrameBoxes( state[5], state[9] );
                this.world.dirtyFlags |= 1 + 4;
            }
            // The overlay animation runs on its own tick counter state[4] and frame index
            // stats[17], looping without setting finished.
            int overlaySkip = ( overlayTimer & 0xF ) * overlaySpeed;
            if (overlayFrames != null && (overlaySkip < 2 || state[4] % overlaySkip == 0)) {
                state[4] = 0;
                int overlayCount = overlayFrames.length;
                if (stats[17] + 1 < overlayCount) {
                    stats[17]++;
                } else {
                    stats[17] = 0;
                }
                this.world.dirtyFlags |= 1 + 4;
            }
        }
        switch ( stats[9] ) {
            case 0: {
                // stats[4] is a cooldown in updates; handleCommand is only reached after it hits
                // zero and an idle cycle finishes.
                if ( stats[4] > 0 ) {
                    stats[4]--;
                    break;
                }
                if ( finished ) {
                    this.handleCommand( type );
                }
                break;
            }
            case 1: {
                if ( finished ) {
                    setState( stats[8], 0);
                    // After a hit or an attack the cooldown is reloaded from unitData[5], narrowed
                    // to a byte.
                    stats[4] = (short) (byte) unitData[5];
                }
                break;
            }
            case 2: {
                int frameSkip = ( typeInfo & 0xF ) * animSpeed;
                // Shots fire once per attack cycle, on the tick the animation advances to frame 1.
                if ( state[9] == 1 && ( frameSkip < 2 || state[3] % frameSkip == 0 ) ) {
                    int shotX = state[0] + 20;
                    short shotY = state[1];
                    switch ( type ) {
                        case 46: {
                            // Type 46 covers its own row and the rows 30 pixels above and below,
                            // dropping the shot above on row 0 and the one below on row 4.
                            if ( this.row == 0 ) {
                                this.spawnChild( 56, 0, 0, shotX, shotY, true );
                                spawnChild( 56, 0, 0, shotX, (shotY + 30), true );
                            } else if (this.row == 5 - 1) {
                                spawnChild( 56, 0, 0, shotX, (shotY - 30), true );
                                spawnChild( 56, 0, 0, shotX, (shotY), true );
                            } else {
                                spawnChild( 56, 0, 0, shotX, (shotY - 30), true );
                                spawnChild( 56, 0, 0, shotX, (shotY), true );
                                spawnChild( 56, 0, 0, shotX, (shotY + 30), true );
                            }
                            break;
                        }
                        case 43:
                        case 44: {
                            // These spawns pass -1 and 0 in place of the shot position used by
                            // other types.
                            spawnChild( 57, 1, 0, -1, 0, true );
                            break;
                        }
                        case 49: {
                            spawnChild(58, 2, 0, -1, 0, true);
                            break;
                        }
                        case 51:
                        {
                            spawnChild( 56, 0, 0, shotX, shotY, true );
                            spawnChild( 56, 0, 0, (shotX + 10), shotY, true );
                            break;
                        }
                        case 53: {
                            spawnChild( 56, 0, 0, shotX, shotY, true );
                            spawnChild( 56, 0, 0, (shotX + 10), shotY, true );
                            spawnChild( 56, 0, 0, (shotX - 10), shotY, true );
                            break;
                        }
                        default: {
                            spawnChild(56, 0, 0, -1, 0, true);
                            break;
                        }
                    }
                }
                if ( finished ) {
                    setState( stats[8], 0);
                    stats[4] = (short) (byte) unitData[5];
                }
                break;
            }
            case 3: {
                if ( finished )
                    this.kill();
                break;
            }
        }
        state[3]++;
        state[4]++;
        return false;
    }

    void kill() {
        super.kill();
        final int type = getType();
        switch ( type ) {
            case 55: {
                // Type 55 also leaves a 2 in the second field of its cell.
                this.world.cells[this.row * 7 + this.column][1] = 2;
                break;
            }
        }
        // Cells are stored row by row, seven per row, so row 2, column 3 is cell 17; field 0 of
        // that cell is set to 0.
        this.world.cells[this.row * 7 + this.column][0] = 0;
        this.world.allUnits.removeElement(this);
    }

    void paint(Graphics g, short[] tiles) {
        super.paint(g, tiles);
        final int screenX = state[0] + this.world.cameraPos[6];
        final int screenY = state[1] + this.world.cameraPos[7];

        // The rising digit moves up one pixel per paint; after 20 paints it disappears and the
        // gold is added, 50 while itemEffectActive[6] is set and 25 otherwise.
        if ( flashing ) {
            g.setColor(0xFFFF00);
            if (this.world.itemEffectActive[10 - 4]) {
                this.world.game.drawVectorSetClip(g, this.world.game.digitSprites, screenX + 10, screenY - flashFrame, 11, -1, this.world.viewClip);
                flashFrame++;
                if (flashFrame == 20) {
                    this.world.gold[0] += 50;
                    flashFrame = 0;
                    flashing = false;
                }
            } else {
                this.world.game.drawVectorSetClip(g, this.world.game.digitSprites, screenX + 10, screenY - flashFrame, 12, -1, this.world.viewClip);
                flashFrame++;
                if (flashFrame == 20) {
                    this.world.gold[0] += 25;
                    flashFrame = 0;
                    flashing = false;
                }
            }
        }
        if (this.world.itemEffectActive[7 - 4]) {
            // While itemEffectActive[3] is set, every type except 47, 48, 50 and 55 shows the buff
            // animation 30 pixels above; its frame is animTick / 4 modulo the length of element 1,
            // so animTick 25 with 4 entries gives frame 2.
            if (this.getType() != 50 &&
                    this.getType() != 47 &&
                    this.getType() != 48 &&
                    this.getType() != 55) {
                this.world.game.drawVectorSet(g, this.world.game.turretBuffAnim, screenX, screenY - 30,
                        (this.animTick / 4) % ((short[]) this.world.game.turretBuffAnim.elementAt(1)).length, -1);
            }
        }
        if (this.getType() == 50) {
            if (this.world.itemEffectActive[10 - 4]) {
                this.world.game.drawVectorSet(g, this.world.game.producerBuffAnim, screenX, screenY,
                        (this.animTick / 4) % ((short[]) this.world.game.producerBuffAnim.elementAt(1)).length, -1);
            }
        }
    }

    public void handleCommand(int type) {
        if (frames == null) {
            return;
        }
        byte[] facings = {0, 1, 2, 3};
        int nearbyCount = 1;
        switch (type) {
            case 46: {
                setState(facings[0], 2);
                break;
            }
            case 47:
            case 48:
            case 52:
            case 55: {
                // These types never attack; they stay in state 0 and come back here after each
                // idle cycle.
                break;
            }
            case 50: {
                long currentTime = System.currentTimeMillis();
                // The production interval is unitData[2] seconds, less 5 and 10 with unlocks 8 and
                // 9; 20 seconds with both becomes 5, so gold is due 5000 ms after lastShotTime.
                int shotInterval = unitData[2];
                if ( world.unlocked[ 8 ] ) shotInterval -= 5;
                if ( world.unlocked[ 9 ] ) shotInterval -= 10;
                if (currentTime - lastShotTime >= shotInterval * 1000) {
                    lastShotTime = System.currentTimeMillis();
                    flashing = true;
                }
                break;
            }
            default: {
                boolean found = false;
                // Attacks when any unit in world.items with type 1 to 39 shares this row;
                // otherwise the idle animation restarts from frame 0.
                for (int i = 0; i < world.items.size(); i++) {
                    Unit other = (Unit) world.items.elementAt(i);
                    if (other.getType() < 40 && other.getType() > 0 && other.row == this.row) {
                        found = true;
                    }
                }
                if (found) {
                    setState(facings[0], 2);
                    break;
                }
                setState(facings[0], 0);
                break;
            }
        }
    }

    void drawOverlay(Graphics g, short[] tiles) {
        if ( overlayFrames == null || frames == null ) {
            return;
        }
        short[] ext = new short[]{0, 0, 0, 0};
        // The overlay is raised above the unit by ext[3] - ext[1], taken from unionRect over the
        // first frame of animation 0.
        world.game.unionRect( 0, 0, frames[0][0], ext, -1 );
        world.game.drawSpriteSet( g, overlayFrames, state[0] + world.cameraPos[6], state[1] + world.cameraPos[7] - ( ext[3] - ext[1] ), Math.min( stats[17], overlayFrames.length - 1 ), -1, tiles );
    }
}
