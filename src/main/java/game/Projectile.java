/*
 * Moves and animates a short-lived effect unit. Each update waits out delay, lets dispatchOrder
 * run, steps the animation, and then moves or ends the unit according to the mode set by
 * configure; mode 2 moves by the stride that setStep computes. Ending it, by leaving the screen or
 * finishing its animation depending on mode, removes it from the world's effects and frees the
 * hero's lock and input.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class Projectile extends Unit {
    private boolean repeat;
    private int delay = 0;
    int frameLength;
    int frameSkip;
    private int mode = 0;
    int startIndex = -1;
    Unit target2;
    private int stepWhole = 0;
    private int stepRemainder = 0;
    private int pad = 0;

    private int hits = 0;
    private int speed = 0;

    public Projectile(GameBoard p, int stateLen, int statsLen, boolean repeat, Unit target) {
        super(p, stateLen, statsLen);
        this.repeat = repeat;
        this.target2 = target;
    }

    public void configure(int mode, int speed) {
        this.mode = mode;
        this.speed = speed;
    }

    /**
     * Splits the distance from the current x into whole steps per frame plus a leftover. The frame
     * count excludes 4 entries. With a distance of 110 and 14 frames, total is 10, so each frame
     * steps 11 and the leftover is 0. The targetY argument is ignored. A frame list of
     * exactly 4 entries divides by zero.
     */
    public void setStep(int targetX, int targetY) {
        final int total = frames[state[5]].length - 4;
        this.stepWhole = ( targetX - state[0] ) / total;
        this.stepRemainder = ( targetX - state[0] ) % total;
    }

    void paint(Graphics g, short[] tiles) {
        if ( state[5] < 0 ) return;
        if ( delay > 0 ) return;
        // World coordinates become screen coordinates by adding the camera offsets in cameraPos[6]
        // and [7]; the frame index is clamped to the last frame.
        int screenX = state[0] + world.cameraPos[6];
        int screenY = state[1] + world.cameraPos[7];
        world.game.drawSpriteSetEx( g, frames[state[5]], screenX, screenY, Math.min(state[9], frames[state[5]].length - 1), -1, tiles, true, false, false );
    }

    void setState(int facing, int anim) {
        state[3] = 0;
        stats[8] = (short) (byte) facing;
        stats[9] = 0;
        overlayFrames = null;
        state[9] = 0;
        // The animation index is the facing itself, stored as a signed byte in stats[8]; the frame
        // and tick counters restart at zero.
        state[5] = ( stats[ 8] );
        this.setFrameBoxes( state[5], state[9] );
    }

    boolean update(int ticks) {
        // delay counts down one per update; while it was still positive nothing moves or animates,
        // and paint draws nothing.
        if ( delay-- > 0 ) return false;
        boolean finished = false;

        if ( state[5] < 0 || frames == null) {
            // No animation frames: skip the animation block
        } else {
            advance( repeat );
            frameSkip = ( typeInfo & 0xF ) * animSpeed;
            // The frame advances only on ticks where state[3] is a multiple of frameSkip, or every
            // tick when frameSkip is below 2; wrapping from the last frame to 0 marks one finished
            // cycle.
            if ( state[5] >= 0 && frames != null && ( frameSkip < 2 || state[3] % frameSkip == 0 ) ) {
                state[3] = 0;
                frameLength = frames[state[5]].length;
                if ( state[9] + 1 < frameLength ) {
                    state[9]++;
                } else {
                    state[9] = 0;
                    finished = true;

                }
                this.setFrameBoxes( state[5], state[9] );
                this.world.dirtyFlags |= 1 + 4;
            }
        }

        switch ( this.mode ) {
            case 0: case 1: {
                int spd = this.speed;
                // The unlock raises speed by half using integer division, so speed 5 becomes 7.
                if ( this.world.unlocked[ 10] )
                    spd = this.speed + this.speed / 2;
                state[0] += spd;
                // The right screen edge in world coordinates is the negated camera x plus the
                // screen width.
                if ( state[0] > -this.world.cameraPos[6] + this.world.game.screenWidth )
                    kill();
                break;
            }
            case 3: {
                state[0] -= this.speed;
                if ( state[0] < -this.world.cameraPos[6] )
                    kill();
                break;
            }
            case 5: {
                state[0] += this.speed;
                if ( state[0] > -this.world.cameraPos[6] + this.world.game.screenWidth )
                    kill();
                break;
            }
            case 2: {
                if ( frameSkip < 2 || state[3] % frameSkip == 0 ) {
                    // On an advancing tick that lands on frame 0 the unit also takes stepRemainder
                    // plus one extra stepWhole, so with a stride of 11 and a remainder of 0 it
                    // moves 22 there.
                    if ( state[9] == 0 )
                        state[0] += this.stepWhole + this.stepRemainder;
                }
                if ( frameSkip < 2 || state[3] % frameSkip == 0 )
                    state[0] += this.stepWhole;

                if ( state[0] > -this.world.cameraPos[6] + this.world.game.screenWidth )
                    kill();
                if ( finished )
                    kill();
                break;
            }
            case 4: {
                if ( finished ) {
                    this.hits++;
                    // Mode 4 survives as many full animation cycles as itemStats[0][7] gives,
                    // then dies.
                    if ( this.hits >= GameBoard.itemStats[0][ 7] ) {
                        this.kill();
                        this.hits = 0;
                    }
                }
                break;
            }
            case 6: {
                if ( finished )
                    kill();
                break;
            }
        }
        // state[3] is the tick counter that frameSkip is tested against; it was zeroed whenever
        // the frame advanced.
        state[3]++;
        return false;
    }

    public void kill() {
        super.kill();
        this.world.effects.removeElement(this);
        this.world.done = false;
        Player2.debugMode2 = false;
        this.world.hero.wasEnd = true;
        this.world.hero.isLocked = false;
        this.world.game.resetInput();
    }

    void advance(boolean repeat) {
        super.dispatchOrder(repeat, startIndex, mode, this.target2);
    }
}
