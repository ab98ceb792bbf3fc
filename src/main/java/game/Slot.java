/*
 * Holds one placed position with its owner unit, counters and lists; finish can pull a new state
 * from the stage script once before marking the slot done.
 */
package game;

import java.util.Vector;

public class Slot {
    public int x = 0;
    public int y = 0;
    public int state = 0;
    public boolean visible = false;
    public Unit owner = null;
    public int level = 0;
    public int count = 0;
    public boolean locked = false;
    public Vector items = new Vector();
    public boolean autoStart = false;
    public boolean done = false;
    public int[] counters = new int[6];
    public int[] costs = null;
    public String[] labels = null;

    public Slot() {
    }

    public Slot(int x, int y, int state, Unit owner) {
        this(x, y, state, owner, false);
    }

    public Slot(int x, int y, int state, Unit owner, boolean startImmediately) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.state = state;
        this.autoStart = startImmediately;
    }

    public void finish() {
        refresh();
        done = true;
    }

    private void refresh() {
        // Runs only for autoStart slots with an owner that are not yet done, asking the stage
        // script with the owner's stats[7]; because finish sets done afterwards, a second finish
        // leaves state alone.
        if ( this.autoStart && !this.done && this.owner != null )
            this.state = Main.canvas.stage.scriptState(-1, this.owner.stats[ 7], 0, false );
    }
}
