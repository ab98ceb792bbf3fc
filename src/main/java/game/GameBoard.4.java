package game;

import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Screen state for one play session: the hero, the unit lists, purchased slots and the pause/shop
 * menus, driven by handleState and processAction.
 */
public class GameBoard
{
    protected GameCanvas game;
    protected Vector items;
    protected static short[][] dataTable;
    /**
     * All seven low bits set, so every part is marked dirty on first draw; the menu handlers
     * restore 127 to force a full redraw.
     */
    protected byte dirtyFlags = 127;
    protected static int[] counters = new int[5];
    protected static int level = 1;
    protected Player2 hero;
    protected static Vector effects;
    /**
     * Four unit steps, one per direction; rows are {dx, dy}.
     */
    static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    public int[][] cells;
    public int extraCount;
    public int[][] deck;
    public int extrasCapacity;
    public int bonus;
    public int[][] slots;
    short[][] slotAnimations;
    public int[][] assignedSlots;
    public int moveX;
    public int moveY;
    protected int[] gold;
    public boolean active;
    static String[] hintLines = null;
    public String message;
    public int messageTick;
    short[] menuRect;
    int state;
    public int scroll;
    public boolean[] unlocked;
    public final byte depth;
    public int cursor;
    public boolean failed;
    byte mode;
    boolean canBuy;
    boolean backward;
    boolean canUse;
    private Image buffer;
    static boolean enabled = true;
    int phase2;
    public boolean confirming;
    boolean busy;
    short[] currentFrames;
    short[][] animFrames;
    int frame;
    int[] frameCounters2;
    int delay;
    int menuStyle;
    int[] frameCounters;
    int[] frameIndexes;
    public boolean done;
    int highlight;
    int timer;

    /**
     * Tears the session down and hands the screen back to the root layer; setFade is called with
     * rising values, and -1 after the last step.
     */
    public void reset()
    {
        game.visible = true;
        hero.acceptsInput = false;
        game.setFade(2);
        // Dropping the buffer and the System.gc() calls free memory while the layers swap.
        buffer = null;
        game.setState((byte) 100);
        game.setScreen(this);
        done = false;
        busy = false;
        System.gc();
        // Fresh arrays cap one session at 25 slots, 10 deck entries, 10 assigned slots and 12
        // unlock flags; indexes past these throw.
        slots = new int[25][2];
        slotAnimations = new short[25][];
        deck = new int[10][3];
        animFrames = new short[10][];
        extrasCapacity = 0;
        currentFrames = null;
        extraCount = 0;
        assignedSlots = new int[10][2];
        bonus = 0;
        unlocked = new boolean[12];
        game.setFade(20);
        game.setLayer(9, game.sceneLayer, false);
        game.setLayer(8, game.effectLayer, false);
        game.setFade(60);
        unloadResources();
        game.setFade(80);
        // Layer 9 is reassigned to this board after the scene and effect layers were set there,
        // and the root layer is set on 0 with true.
        game.setLayer(9, this, false);
        game.setLayer(0, game.rootLayer, true);
        game.visible = false;
        game.setFade(-1);
        phase2 = 0;
        System.gc();
    }
    
    /**
     * Actions 4 and 6 run one hero step with the given key; action 14 only bumps counters[3].
     */
    void processAction(int key, int action)
    {
        switch (action){
            case 4:
            case 6:
                // Key 19 without key 20 clears the dirty flags, resets the selection and input,
                // and sets packed field 14 before the hero step.
                if (!game.matchesKey(20,key)&&game.matchesKey(19,key)){
                    dirtyFlags = 0;
                    game.selectedIndex = 0;
                    hero.clearFlagsC();
                    packedField(0,14,true);
                    game.resetInput();
                }
                int flag = 0;
                // While the hero is locked every effect unit gets the key; if that unlocks the
                // hero the key is swallowed (set to 0) so the same press does not also move it.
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
                // The availability flags are recomputed only when hero.update returns false; each
                // of canBuy, backward and canUse is tied to the hero only in its matching mode 0,
                // 1 or 2 and is true in the other modes.
                if (!hero.update(key)){
                    if(flag!=0){
                        // Marks the end state and clears timer 9 only when this same call unlocked
                        // the hero.
                        hero.wasEnd = true;
                        hero.timers[9] = 0;
                    }
                    // Sets bits 0 and 2 (value 5) for redraw.
                    dirtyFlags |= 5;
                    if (mode == 0) canBuy = hero.wasEnd || hero.jumping || hero.flipped;
                    else canBuy = true;
                    if (mode == 1) backward = hero.stats[9] == 0;
                    else backward = true;
                    if (mode == 2) canUse = hero.jumping;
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
    
    /**
     * Dispatches one key press by menu state: 1 closing dialog, 2 reward pickup, 3 pause menu, 4
     * key passthrough, 5 volume, 6 shop, 7 final confirm.
     */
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
                        // Reward value gold[1]: below 40 it fills an assigned slot; 40 and above
                        // goes to the deck while it has room, otherwise only to slots.
                        if (gold[1]>0){
                            if (gold[1]<40){
                                assignedSlots[bonus][0]  = gold[1];
                                unlocked[bonus] =true;
                                bonus++;
                            }else{
                                if (extraCount<deck.length){
                                    deck[extraCount][0]  = gold[1];
                                    int rowLength = ((int[]) Main.canvas.itemTable.elementAt(1)).length;
                                    // Item table rows start at item id 20, so id 25 reads row 5.
                                    int idx = deck[extraCount][0] - 20;
                                    deck[extraCount][1]  = Main.canvas.readTableValue(Main.canvas.itemTable, idx, 11, 0, null,false);
                                    deck[extraCount][2]  = Main.canvas.readTableValue(Main.canvas.itemTable, idx, 9, 0, null,false);
                                    short[][] skill = null;
                                    short s = 0;
                                    // Finds the first skill whose spriteInfo bits 4..9 equal the
                                    // item id; if none match, s stays 0 and animation 0 is used.
                                    for (int skillIdx = 0; skillIdx<dataTable[1].length; skillIdx++){
                                        if((GameCanvas.spriteInfo[
                                                dataTable[1][skillIdx]]>>4&63) == deck[extraCount][0]){
                                            s = dataTable[1][skillIdx];
                                            break;
                                        }
                                    }
                                    skill = GameCanvas.animationTable[s];
                                    animFrames[extraCount] = skill[0];
                                    slots[extrasCapacity][0]  = deck[extraCount][0];
                                    extraCount++;
                                    extrasCapacity++;
                                }else{
                                    slots[extrasCapacity][0]  = gold[1];
                                    extrasCapacity++;
                                }
                            }
                        }else{
                            // With no item reward, gold[5] is added to gold[2] only when gold[2]
                            // is already above 0.
                            if (gold[2]>0){
                                gold[2]+=gold[5];
                            }
                        }
                        // Below level gold[3] the restart level comes from packed field 2; from
                        // that level on gold[4] is used.
                        if (level<gold[3]){
                            restartLevel(packedField(2,0,false), moveX, moveY,2);
                        }else{
                            restartLevel(gold[4], moveX, moveY,2);
                        }
                        saveGame(0, 0);
                        state = 0;
                        game.rightSoftKey = -1;
                        game.leftSoftKey = -1;
                        break;
                    default:
                        break;
                }
                // Frames advance every second tick; with 3 frames, frame counts 0..5 and wraps to
                // 0 at 6.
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
                game.leftSoftKey = 4;
                game.rightSoftKey = 5;
                // Dialog result 1 leaves the session; any other result is cleared so it cannot
                // fire on a later tick.
                if (game.dialogResult == 1) {
                    game.leftSoftKey = -1;
                    game.rightSoftKey = -1;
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
                        // Loop runs only when there are at least two items; the type test matches
                        // only 50, whose units are ended as Turret.
                        for (int n = 0; n < items.size() && items.size() >= 2; n++) {
                            Unit unit = (Unit) items.elementAt(n);
                            int type = unit.getType();
                            if(type > 40 && type  == 50){
                                    ((Turret) unit).endHold();
                            }
                        }
                        packedField(0, 6, true);
                        highlight=0;
                        disposeAll();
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
                                disposeAll();
                                game.leftSoftKey = -1;
                                game.rightSoftKey = -1;
                                break;
                            case 1:
                                enterState(5);
                                game.leftSoftKey = 4;
                                game.rightSoftKey = -1;
                                break;
                            case 2:
                                enterState(6);
                                game.leftSoftKey = 4;
                                game.rightSoftKey = 11;
                                break;
                            case 3:
                                game.menuItems = game.wrapText(GameCanvas.strings[3], GameCanvas.screenWidth - 8);
                                int[] widths = new int[game.menuItems.length];
                                game.lineLayout = game.measureLines(game.menuItems, widths, false);
                                game.menuCursor[0] = 0;
                                game.menuOpen = true;
                                break;
                            case 4:
                                dirtyFlags = 127;
                                game.resetInput();
                                if(game.dialogResult == 0)
                                    game.showDialog(game.stringAt(4,17),5);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Highlight moves within 0..4, one row per press, with no wrap.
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
                // while soundState is 0.
                int originalLevel = GameCanvas.volumeLevel;
                if(GameCanvas.soundState==0) {
                    GameCanvas.volumeLevel = game.adjustValue(GameCanvas.volumeLevel,6,key,3);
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
                        // Back first cancels a pending purchase confirmation and only leaves the
                        // shop on a second press.
                        if (confirming)
                            confirming=false;
                        else
                            enterState(3);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        int cost = game.readTableValue(game.shopItems,cursor,2,0,null,false);
                        // Second confirm press performs the purchase: cursors 0..6 assign item id
                        // cursor+4, cursor 11 adds id 53 to slots, then the cost is paid and
                        // saved.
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
                                    assignedSlots[bonus][0] = cursor+4;
                                    bonus++;
                                    break;
                                case 11:
                                    slots[extrasCapacity][0]  = 53;
                                    extrasCapacity++;
                                    break;
                                default:
                                    break;
                            }
                            gold[2]-=cost;
                            unlocked[cursor] =true;
                            saveGame(0, 0);
                            break;
                        }
                        // Funds are checked before showing the confirmation, so an unaffordable
                        // item shows the message instead.
                        if(gold[2]<cost){
                            failed=true;
                            message = game.stringAt(6,5);
                            messageTick = game.frameCounter;
                            break;
                        }
                        // Items already unlocked open no confirmation.
                        if (!unlocked[cursor]) {
                            confirming=true;
                            String[] msg = {"是否购买?", "需要"+cost+"金币"};
                            // Centres a 146-wide, three-line box in a 176x208 area that is itself
                            // centred on screen.
                            this.setContent(msg, (GameCanvas.screenWidth-176)/2+15,
                                    (GameCanvas.screenHeight-208)/2+(208-3*game.lineHeight)/2,
                                    146,3*game.lineHeight, menuStyle,false,1,false,5,6,0);
                        }
                        break;
                    case -2:
                    case 56:
                        if(confirming) break;
                        // Shop table holds two header entries and two entries per item, so a size
                        // of 12 gives 5 items.
                        int listSize = (game.shopItems.size()-2)>>1;
                        if (cursor<listSize - 1) {
                            cursor++;
                            // List scrolls once the cursor passes row 2; moving up lowers scroll
                            // while it is above 0.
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
                // On a cursor change the animation counters restart and the description is
                // rewrapped, split on '|', to the menu width.
                if(lastCursor != cursor){
                    frameCounters = new int[3];
                    frameIndexes = new int[3];
                    String[] descRef = new String[1];
                    descRef[0] = "";
                    game.readTableValue(
                            game.shopItems,cursor,3,0,descRef,false);
                    // menuRect[10] minus menuRect[8] is used as the wrap width.
                    hintLines = game.splitText(descRef[0],'|',this.menuRect[10]-this.menuRect[8]);
                }
                game.resetInput();
                break;
            case 7:
                game.leftSoftKey = -1;
                game.rightSoftKey = 5;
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
}
