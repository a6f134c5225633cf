/*
 * Drives one player-controlled character through a numeric state machine that update advances each
 * tick. Per tick, update eases alertLevel toward targetLevel, then runs updateState, then
 * triggerNearby, then handleInteractions. Movement works on a candidate position (prevX, prevY)
 * held in fixed point with 10 fractional bits. Each step is checked against two tile layers and
 * then either committed or turned into an automatic steer around a corner. decide turns an action
 * request into a new state, using interactMode, target, stamina and the per-kind actionMap. Static
 * fields (flags, pendingAction, hitCount and the move flags) are shared by every Player instance.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import app.game.playw.commandos.Mid;

/**
 * Fields used here but not declared here, such as state, frame, spawnTime, finished, fixedX,
 * boxWidth and renderMode, are inherited.
 */
public final class Player extends Actor {


    /**
     * Assigned in placeAt when kind is 0. updateState calls it to test whether a frame has
     * finished, and render draws through it.
     */
    public Sprite sprite = null;
    /**
     * Frame tables indexed by facing. Entries 2 and 3 are equal, so the two horizontal facings
     * share frames and facing 3 is flipped through mirror instead.
     */
    public static final byte walkFrames[] = {0, 1, 2, 2};
    public static final byte moveFrames[] = {3, 4, 5, 5};
    public static final byte turnFrames[] = {6, 7, 8, 8};
    public static final byte attackFrames[] = {12, 13, 14, 14};
    public static final byte catchFrames[] = {15, 16, 17, 17};
    public static final byte deathFrames[] = {9, 10, 11, 11};
    /**
     * Indexed [kind][facing]. frameId reads it when state 4 finishes and hands over to state 6.
     */
    public static final short frameIds[][] =
            {{68, 130, 100, 100}, {67, 129, 99, 99}, {67, 129, 99, 99}, {67, 129, 99, 99}};

    /**
     * pounceFrames is indexed by facing and drawn in state 6. jumpFrames is indexed by kind, not
     * facing, in load and in state 7.
     */
    public static final short pounceFrames[] = {32, 43, 38, 38};
    public static final short jumpFrames[] = {155, 165, 179, 190};
    /**
     * lookFrames go with states 21/22 and pickFrames with states 16/17, both in refreshFrame and
     * updateState.
     */
    public static final int lookFrames[] = {200, 209, 193, 193};
    public static final int pickFrames[] = {208, 214, 196, 196};
    /**
     * Static frames drawn by drawSprite while in states 16 or 21.
     */
    public static final int idleFrames[] = {58, 62, 53, 53};
    /**
     * sleepFrames and stunFrames are chosen by setState when entering states 21/22 and 16/17.
     * dropFrames and hurtFrames are drawn for states 17/22 and 13, and crouchFrames is used by
     * decide's case 1.
     */
    public static final byte sleepFrames[] = {26, 27, 28, 28};
    public static final byte stunFrames[] = {29, 30, 31, 31};
    public static final byte dropFrames[] = {24, 25, 26, 26};
    public static final byte crouchFrames[] = {20, 21, 22, 22};
    public static final byte hurtFrames[] = {27, 28, 29, 29};
    /**
     * Column index into actionMap[kind]. It must stay below that row's length, which ranges from 2
     * to 4. Value 1 also turns on the debug hit box in render.
     */
    public int phase;
    /**
     * Kept in step with flags[kind][flagIndex[kind]], which is true exactly while stamina is above
     * 0.
     */
    public byte stamina = 0;
    /**
     * For each kind, the slot in flags[kind] that mirrors stamina. For example, kind 0 uses
     * flags[0][2].
     */
    private static final byte flagIndex[] = {2, 1, 2, 1};
    /**
     * Upper cap applied by addStamina. Kind 0 stops at 3, every other kind at 5.
     */
    private static final byte maxStamina[] = {3, 5, 5, 5};
    /**
     * Stamina that init assigns. Kind 3 starts at 1 although its cap is 5.
     */
    private static final byte initialStamina[] = {3, 5, 5, 1};
    /**
     * Filled in the static block at the end of the class. Rows have different lengths, so phase
     * bounds differ per kind.
     */
    public static final byte actionMap[][];
    /**
     * One row per kind, shared by all instances. Only the flagIndex slot of each row is written in
     * this file.
     */
    public static boolean flags[][] =
            {{true, true, true, true}, {true, true}, {true, false, true}, {true, true, true}};
    /**
     * Recomputed on every stepMovement call. decide's case 4 acts only while it is true.
     */
    public boolean inCover = false;
    /**
     * Only read and cleared in this file. While true, detectTarget returns false instead of
     * stopping movement.
     */
    public boolean waiting = false;
    /**
     * 0 means nothing pending. stepMovement sets 1 when a hide spot is found, and detectTarget
     * sets 2 along with target. decide consumes and resets it, and render and drawEffect show a
     * prompt for it.
     */
    public byte interactMode = 0;
    /**
     * Object chosen by detectTarget. States 5, 14, 18, 20 and 27 act on it once their animation
     * ends.
     */
    public GameObject target;
    /**
     * 0 and 1 step along +Y and -Y, 2 and 3 along -X and +X, as moveStep applies them.
     */
    public byte facing;
    /**
     * 2 only when facing is 3, otherwise 0. Every sprite draw call receives it.
     */
    private byte mirror;
    /**
     * Shown value that moves at most 5 per update toward targetLevel. For example, going from 100
     * to a target of 80 takes four updates.
     */
    public byte alertLevel;
    /**
     * Clamped to 0..100 by adjustLevel. Reaching 0 starts the death sequence in state 4.
     */
    private byte targetLevel;
    /**
     * Icon frame that drawEffect shows for 800 ms after effectStart. The value -1 shows nothing.
     */
    private int effectId;
    private long effectStart;
    /**
     * Two-element array holding [message/stage index, remaining delay]. It is null while nothing
     * is queued, so at most one action is ever pending across all players.
     */
    public static int pendingAction[] = null;
    /**
     * Count of consumed triggers whose params[5] is not -1. consumeTrigger compares it with
     * params[5] to wake the next trigger in the chain.
     */
    public static int hitCount = 0;
    /**
     * Candidate position in fixed point. moveStep proposes it, stepMovement tests it, and
     * updateState copies it to the real position only when nothing blocks it.
     */
    public int prevX;
    public int prevY;
    /**
     * Horizontal center of the tile that stepMovement found. State 24 walks toward it with
     * alignToX.
     */
    public int hideSpot = 0;
    /**
     * State that alignToX enters once hideSpot is reached. decide sets it to 7.
     */
    public byte hideTime = 0;
    /**
     * Horizontal center used by getLeft/getRight instead of getX when the action entry is 5.
     */
    public int centerX;
    public int spareCounter;
    /**
     * These three fields describe the hit rectangle that getHitX/getHitY place and that render
     * outlines while phase is 1. placeAt sets them to 5, 30 and 25.
     */
    public int bodyOffset;
    public int hitWidth;
    public int hitHeight;
    /**
     * Row index into every per-kind table. Those tables have four rows, so only 0..3 is valid.
     */
    public byte kind;
    /**
     * Steering flags shared by all players. checkSteering sets them for the active player and
     * resetInputFlags clears them.
     */
    public static boolean moveUp = false;
    public static boolean moveDown = false;
    public static boolean moveLeft = false;
    public static boolean moveRight = false;
    public static boolean steering = false;

    /**
     * Frame shown once the death animation of state 4 finishes.
     */
    private short frameId() {
        return frameIds[kind][facing];
    }


    /**
     * kind must be set before init runs, because init reads initialStamina and flagIndex by kind.
     */
    public Player(byte i) {
        kind = i;
        init();
    }

    /**
     * Writes x, y, alertLevel, stamina and one state byte, in the order load reads them. An I/O
     * exception is printed and the remaining fields are left unwritten.
     */
    public final void save(DataOutputStream out) {
        try {
            out.writeInt(getX());
            out.writeInt(getY());
            out.writeByte(alertLevel);
            out.writeByte(stamina);
            // Only states 8 and 11 survive a save, since load can rebuild their animation. Every
            // other state is stored as 0.
            if (state == 8 || state == 11)
                out.writeByte(state);
            else
                out.writeByte(0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the fields in save's order. It then restores the animation that states 8 and 11 need.
     */
    public final void load(DataInputStream in) {
        try {
            setX(in.readInt());
            setY(in.readInt());
            // Syncing the candidate to the loaded position stops the next movement tick from
            // moving the player back to a stale prevX/prevY.
            prevX = fixedX;
            prevY = fixedY;
            alertLevel = in.readByte();
            targetLevel = alertLevel;
            stamina = in.readByte();
            // The stamina flag is derived again rather than saved. A loaded stamina of 0 clears
            // it.
            flags[kind][flagIndex[kind]] = stamina > 0;
            // The two-argument setAnimation switches state. The three-argument form that follows
            // picks the frame, and its leading value matches the renderMode cases in render.
            setAnimation(in.readByte(), Level.currentTick());
            if (state == 8)
                setAnimation((byte) 1, jumpFrames[kind], false);
            else if (state == 11)
                setAnimation((byte) 0, 24, true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Passing -1 switches the effect off, as placeAt does.
     */
    private void setEffect(int i, long time) {
        effectId = i;
        effectStart = time;
    }

    /**
     * Centers the hit box on x. For example, x 100 with hitWidth 30 gives 85.
     */
    private int getHitX() {
        return getX() - (hitWidth >> 1);
    }

    /**
     * Starts bodyOffset below the top bound. For example, y 100 and frameHeight 24 give top 76 and
     * a hit box at 81.
     */
    private int getHitY() {
        return getTop() + bodyOffset;
    }

    /**
     * Arguments are scaled by 1024 into fixed point. For example, 48 becomes 49152, and prevX >>
     * 10 later yields 48 again.
     */
    public final void placeAt(int col, int row) {
        fixedX = col << 10;
        fixedY = row << 10;
        // Candidate equals the position, so the first movement tick does not move the player.
        prevX = fixedX;
        prevY = fixedY;
        bodyOffset = 5;
        hitWidth = 30;
        hitHeight = 25;
        animating = true;
        setEffect(-1, 0L);
        // Only kind 0 gets a sprite here.
        if (kind == 0) sprite = GameState.iconSprite;
    }

    public final int getWidth() {
        return frameWidth;
    }

    public final int getHeight() {
        return frameHeight;
    }

    /**
     * The 20x6 box is the footprint used for tile and object collisions. The 15x24 frame size
     * feeds the bounds methods.
     */
    private void init() {
        frameWidth = 15;
        frameHeight = 24;
        alertLevel = 100;
        targetLevel = 100;
        // Depends on GameState.levelIndex already being set for the level being started.
        facing = GameState.startFacings[GameState.levelIndex];
        stamina = initialStamina[kind];
        // Starting stamina is positive for every kind, so the flag starts true.
        flags[kind][flagIndex[kind]] = true;
        GameState.waiting = false;
        boxWidth = 20;
        boxHeight = 6;
        // In state 0 refreshFrame changes nothing. At construction it only matters when state was
        // left nonzero.
        refreshFrame();
    }

    /**
     * Clamped to the per-kind cap. For example, kind 0 at 3 stays at 3, while kind 1 goes from 4
     * to 5.
     */
    private void addStamina() {
        stamina = (byte) Math.min(stamina + 1, maxStamina[kind]);
        flags[kind][flagIndex[kind]] = true;
    }

    /**
     * Once stamina reaches 0 the flag turns false. hasFlag then blocks decide's case 2.
     */
    private void useStamina() {
        stamina--;
        flags[kind][flagIndex[kind]] = stamina > 0;
    }

    private boolean hasFlag() {
        return flags[kind][flagIndex[kind]];
    }

    /**
     * Returns to the resting variant of the current mode: 17 goes to 16 with a pick frame, 22 goes
     * to 21 with a look frame, and any other nonzero state goes to 0 with a looping walk frame.
     */
    public final void refreshFrame() {
        if (state == 17) {
            setAnimation((byte) 16, Level.currentTick());
            setAnimation((byte) 1, pickFrames[facing], false);
        } else if (state == 22) {
            setAnimation((byte) 21, Level.currentTick());
            setAnimation((byte) 1, lookFrames[facing], false);
        } else if (state != 0) {
            setAnimation((byte) 0, Level.currentTick());
            setAnimation((byte) 0, walkFrames[facing], true);
        }
    }

    /**
     * Keeps mirror consistent with facing. Writing facing directly is only consistent when the new
     * value is not 3.
     */
    public final void setFacing(byte f) {
        facing = f;
        mirror = 0;
        if (facing == 3) mirror = 2;
    }

    /**
     * Ignored while GameState.lockedFlags[1] is set. targetLevel is a byte, so 30 plus -100 gives
     * -70, which is clamped to 0 and starts state 4. The sum must stay within -128..127 for the
     * clamps to see it.
     */
    public final void adjustLevel(byte delta) {
        if (!GameState.lockedFlags[1]) {
            targetLevel += delta;
            if (targetLevel > 100) targetLevel = 100;
            if (targetLevel <= 0) {
                targetLevel = 0;
                setAnimation((byte) 4, Level.currentTick());
                setAnimation((byte) 0, deathFrames[facing], false);
            } else {
                // Any change that leaves the level above 0 plays sound 0.
                GameState.playSound((byte) 0, true);
            }
        }
    }

    /**
     * Order matters. Movement and animation run first, triggerNearby then uses the new state, and
     * handleInteractions tests triggers against the final position.
     */
    public final void update(long time, boolean flag) {
        // Moves at most 5 per call without overshooting. For example, alert 12 with target 10
        // becomes 10, not 7.
        if (alertLevel > targetLevel)
            alertLevel = (byte) Math.max(targetLevel, alertLevel - 5);
        else if (alertLevel < targetLevel) alertLevel = (byte) Math.min(targetLevel, alertLevel + 5);
        updateState(time);
        triggerNearby();
        handleInteractions(time);
    }

    /**
     * Runs the pending action countdown first, then tests every active object in GameState.objects
     * against this player.
     */
    private void handleInteractions(long time) {
        if (pendingAction != null) {
            // Counts down 40 per call. A delay of 4000 reaches -40 after 101 calls and fires on
            // the 102nd.
            if (pendingAction[1] >= 0) {
                pendingAction[1] -= 40;
            } else if (pendingAction[0] != -1) {
                // In mode 5 the action opens a dialog with message index +70 and advances the
                // stage. In other modes it shows message index +104.
                if (GameState.mode == 5) {
                    if (GameState.stage != 6) {
                        // Resyncs every player's candidate position so the refreshed scene does
                        // not replay stale moves. This is skipped at stage 6.
                        for (int i = 0; i < GameState.players.length; i++) {
                            GameState.players[i].refreshFrame();
                            GameState.players[i].prevX = GameState.players[i].fixedX;
                            GameState.players[i].prevY = GameState.players[i].fixedY;
                        }
                    }
                    GameState.refreshScene();
                    InputDialog.show(
                            5, 4, GameState.messages[pendingAction[0] + 70].toCharArray(), "".toCharArray(),
                            GameState.dialogFont, Mid.trackId, 1);
                    // Cleared before the stage advances, so a queueAction during the dialog can
                    // queue a new one.
                    pendingAction = null;
                    GameState.stage++;
                } else {
                    GameState.showMessage(GameState.messages[pendingAction[0] + 104]);
                    pendingAction = null;
                }
            }
        }
        // GameState.objects may be null, in which case no object checks run.
        if (GameState.objects == null) return;
        for (int i = 0; i < GameState.objects.size(); i++) {
            GameObject object;
            if (!(object = (GameObject) GameState.objects.elementAt(i)).active) continue;
            switch (object.kind) {
                // Kind 6 objects react only while the alarm is on and data[0] is 0. They repaint
                // their tiles once and are then deactivated.
                case 6: // '\006'
                    if (GameState.alarmOn) {
                        if (object.active && object.data[0] == 0 &&
                                collidesAt(
                                        object.getX(), object.getY(), object.getWidth(), object.getHeight(), object.kind))
                        {
                            paintObject(object, time, 0, true);
                            object.active = false;
                        }
                    }
                    break;

                // Kind 3 objects are triggers chosen by subtype. Overlap plus the kind check fires
                // them, and 3 and 2 also need a matching catch or hide state. Each queues
                // params[6] with its own delay and is consumed.
                case 3:
                    switch (object.subtype) {
                        case 3:
                            // checkAction runs only after overlapsPlayer succeeds, which matters
                            // because it can increment Level.finishedCount.
                            if (overlapsPlayer(object, this) && checkAction(object)) {
                                if (matchesCatch(object, this)) {
                                    queueAction(object.params[6], 4000);
                                    consumeTrigger(object);
                                }
                            }
                            break;

                        case 2:
                            if (overlapsPlayer(object, this) && checkAction(object)) {
                                if (matchesHide(object, this)) {
                                    queueAction(object.params[6], 4000);
                                    consumeTrigger(object);
                                }
                            }
                            break;

                        case 1:
                            if (overlapsPlayer(object, this) && checkAction(object)) {
                                // A nonzero params[7] names a kind 6 trigger object whose tiles
                                // are painted along with the trigger.
                                if (object.params[7] != 0) {
                                    GameObject collectable = findLinkedObject(object.params[7]);
                                    paintObject(collectable, time, 0, true);
                                }
                                queueAction(object.params[6], 400);
                                consumeTrigger(object);
                            }
                            break;

                        case 5:
                            // Subtype 5 uses the alarm hit boxes rather than the player's overlap,
                            // so it fires regardless of which player is updating.
                            if (GameState.alarmOn) {
                                if (collidesAt(
                                        object.getX(), object.getY(), object.getWidth(), object.getHeight(), object.kind)) {
                                    if (object.params[7] != 0) {
                                        GameObject collectable = findLinkedObject(object.params[7]);
                                        paintObject(collectable, time, 0, true);
                                    }
                                    queueAction(object.params[6], 2000);
                                    consumeTrigger(object);
                                }
                            }
                            break;

                        // Subtype 6 is deactivated and ends the level's search, with no queued
                        // action.
                        case 6:
                            if (overlapsPlayer(object, this) && checkAction(object)) {
                                object.active = false;
                                Level.endSearch();
                            }
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Returns the first kind 6 entry of triggerObjects whose data[1] equals i, or null when none
     * matches.
     */
    public static GameObject findLinkedObject(byte i) {
        for (int j = 0; j < GameState.triggerObjects.length; j++)
            if (GameState.triggerObjects[j].kind == 6 && GameState.triggerObjects[j].data[1] == i)
                return GameState.triggerObjects[j];

        return null;
    }

    // Walks every tile under the object: hits it when data[0] is 0, clears it otherwise.
    public static boolean paintObject(
            GameObject collectable, long time, int step, boolean vfx) {
        // orig is never reassigned, so the method returns false.
        boolean orig = false;
        // The span comes from the first and last covered pixel. The -1 keeps an object that ends
        // exactly on a tile edge from pulling in the next tile.
        int row1 = Level.toRow(collectable.getY());
        int col1 = Level.toCol(collectable.getX());
        int row2 = Level.toRow(collectable.getY() + collectable.getHeight() - 1);
        int col2 = Level.toCol(collectable.getX() + collectable.getWidth() - 1);

        for (int i = 0; i < col2 - col1 + 1; i++)
            for (int j = 0; j < row2 - row1 + 1; j++) {
                // Steps are measured from the object's own corner, not from the tile grid.
                int x = collectable.getX() + i * GameState.tiles.tileWidth;
                int y = collectable.getY() + j * GameState.tiles.tileHeight;
                byte w = GameState.tiles.tileWidth;
                byte h = GameState.tiles.tileHeight;

                if (collectable.data[0] == 0) GameState.hitTile(time, x, y, w, h, vfx, step);
                else Level.clearTile(x, y);
            }

        return orig;
    }

    /**
     * Tests only GameState.hitBoxes entries whose element 8 is 2, reading their x, y, width and
     * height from elements 2 to 5. Returns true on the first overlap and false when the list is
     * null or nothing overlaps.
     */
    public static boolean collidesAt(int x, int y, int w, int h, byte kind) {
        if (GameState.hitBoxes == null) return false;
        long hb[] = null;
        for (int i = 0; i < GameState.hitBoxes.size(); i++) {
            if ((hb = (long[]) GameState.hitBoxes.elementAt(i))[8] != 2L) continue;
            int ox = (int) hb[2];
            int oy = (int) hb[3];
            int ow = (int) hb[4];
            int oh = (int) hb[5];
            int eatX;
            int eatY;
            int eatWidth;
            int eatHeight;
            // kind 5 widens the test to 48 wide around x and from 10 above the top to 10 below y.
            // For example, x 100, y 200, h 30 gives the rectangle (76, 160, 48, 50).
            if (kind == 5) {
                eatX = x - 24;
                eatY = y - h - 10;
                eatWidth = 48;
                eatHeight = h + 20;
            } else {
                eatX = x;
                eatY = y;
                eatWidth = w;
                eatHeight = h;
            }
            if (Collision.overlaps(ox, oy, ow, oh, eatX, eatY, eatWidth, eatHeight)) return true;
        }

        return false;
    }

    /**
     * Uses a 15x4 strip just above the player's y, from x-7 to x+7. For example, x 50, y 100 gives
     * (43, 96, 15, 4). In state 8 the strip is lifted by the frame height, so with height 24 its
     * top is 72.
     */
    private static boolean overlapsPlayer(GameObject object, Player player) {
        int extra = 0;
        if (player.state == 8) extra = player.getHeight();
        return Collision.overlaps(
                player.getX() - 7, player.getY() - 4 - extra, 15, 4, object.getX(), object.getY(),
                object.getWidth(), object.getHeight());

    }


    /**
     * params[1] of 5 accepts any kind, and another value accepts only the equal kind. The value 4
     * makes every call count toward Level.finishedCount and passes only on the call that makes it
     * equal the number of players, for example the third call with three players.
     */
    private boolean checkAction(GameObject object) {
        if (object.params[1] == 4) {
            Level.finishedCount++;

            return Level.finishedCount == GameState.players.length;
        } else {
            if (kind != object.params[1] && object.params[1] != 5) return false;
        }
        return true;
    }

    /**
     * params[3] 0 needs state 14 and 2 needs state 20. Any other value never matches.
     */
    private static boolean matchesHide(GameObject object, Player player) {
        switch (object.params[3]) {
            case 0:
                return player.state == 14;

            case 2:
                return player.state == 20;
        }
        return false;
    }

    /**
     * Same shape as matchesHide, with states 18 and 23.
     */
    private static boolean matchesCatch(GameObject object, Player player) {
        switch (object.params[3]) {
            case 0:
                return player.state == 18;

            case 2:
                return player.state == 23;
        }
        return false;
    }

    /**
     * The object is removed first. A trigger with params[5] of -1 stops there and does not advance
     * the chain.
     */
    public static void consumeTrigger(GameObject object) {
        Level.removeObject(object);
        if (object.params[5] != -1) {
            hitCount++;
            GameState.triggerCount++;
            if (GameState.triggerObjects != null) {
                // Wakes only the first kind 3 trigger whose params[5] equals the new hitCount. For
                // example, after the second counted trigger, the one tagged 2 becomes active.
                for (int i = 0; i < GameState.triggerObjects.length; i++) {
                    if (GameState.triggerObjects[i].kind != 3) continue;
                    if (GameState.triggerObjects[i].params[5] == hitCount) {
                        GameState.triggerObjects[i].active = true;
                        break;
                    }
                }

            }

            if (GameState.mode == 4) GameState.switchMode(1);
        }
    }

    /**
     * When an action is already queued or stage is -1, the stage advances at once instead of
     * waiting. A second trigger therefore never replaces the first.
     */
    public static void queueAction(byte stage, int delayFrames) {
        if (pendingAction == null && stage != -1) {
            pendingAction = new int[2];
            pendingAction[0] = stage;
            pendingAction[1] = delayFrames;
        } else {
            GameState.stage++;
        }
    }

    /**
     * Only state 4 hides the player.
     */
    public final boolean isVisible() {
        switch (state) {
            case 4: // '\004'
                return false;
        }
        return true;
    }

    /**
     * Launches a projectile at speed 10000 along the facing and plays sound 1. Facings 2 and 3
     * start it 4 above y.
     */
    private final void fireAtDirection() {
        int vx = 0;
        int vy = 0;
        int fx;
        int fy;
        switch (facing) {
            case 0:
                vx = 10000;
                fx = getX();
                fy = getY();
                break;

            case 1:
                vx = -10000;
                fx = getX();
                fy = getY();
                break;

            case 2:
                vy = -10000;
                fx = getX();
                fy = getY() - 4;
                break;

            case 3:
                vy = 10000;
                fx = getX();
                fy = getY() - 4;
                break;

            default:
                fx = getX();
                fy = getY();
                break;
        }
        // The velocity pair is passed with vy third and vx fourth.
        GameState.fireProjectile(fx, fy, vy, vx, this);
        GameState.playSound((byte) 1, true);
    }

    /**
     * Only horizontal facings move. When x reaches or passes targetX it is snapped to targetX and
     * pendingState is entered, returning true. Any other facing returns false without moving.
     */
    private final boolean alignToX(int targetX, byte pendingState) {
        if (facing == 2) {
            moveStep(facing);
            if (getX() <= targetX) {
                setX(targetX);
                setAnimation(pendingState, Level.currentTick());
                return true;
            }
        } else if (facing == 3) {
            moveStep(facing);
            if (getX() >= targetX) {
                setX(targetX);
                setAnimation(pendingState, Level.currentTick());
                return true;
            }
        }
        return false;
    }

    /**
     * stateTime is measured from spawnTime. Most one-shot states wait until render has set
     * finished or the sprite reports the frame done, then chain to the next state.
     */
    private final void updateState(long now) {
        long stateTime = now - spawnTime;
        switch (state) {
            case 0: // '\0'
            case 1: // '\001'
            case 17: // '\021'
            case 22: // '\026'
                // A detected object stops movement for this tick, so the candidate is not tested
                // or committed.
                if (detectTarget()) break;
                // A false result means the candidate is clear. It is committed by converting fixed
                // point to whole units, for example 52224 >> 10 = 51.
                if (!stepMovement(now)) {
                    resetInputFlags();
                    if (prevX != fixedX || prevY != fixedY) {
                        setX(prevX >> 10);
                        setY(prevY >> 10);
                    }
                }
                break;

            case 2: // '\002'
                // Attack start: enters 3 and fires the projectile when the frame ends.
                if (finished || sprite.frameDone(frame, stateTime)) {
                    setAnimation((byte) 3, now);
                    fireAtDirection();
                    setAnimation((byte) 0, catchFrames[facing], false);
                }
                break;

            case 3: // '\003'
                if (finished || sprite.frameDone(frame, stateTime)) refreshFrame();
                break;

            case 15: // '\017'
                if (finished || sprite.frameDone(frame, stateTime)) {
                    setAnimation((byte) 16, now);
                    setAnimation((byte) 1, pickFrames[facing], true);
                }
                break;

            case 20: // '\024'
                if (finished || sprite.frameDone(frame, stateTime)) {
                    // Releases the target as the 20 to 21 sequence moves on to the look frame.
                    target.grabbed = false;
                    setAnimation((byte) 21, now);
                    setAnimation((byte) 1, lookFrames[facing], true);
                }
                break;

            case 18: // '\022'
                if (finished || sprite.frameDone(frame, stateTime)) {
                    target.grabbed = true;
                    // The target is placed one box width beside the player, on the left for facing
                    // 2 and on the right otherwise. For example, x 100 and boxWidth 20 give 80 or
                    // 120.
                    int soffs = facing != 2 ? (int) boxWidth : -boxWidth;
                    target.setX(getX() + soffs);
                    target.setY(getY());
                    setAnimation((byte) 19, now);
                    setAnimation((byte) 0, 39, false);
                }
                break;

            case 14: // '\016'
                if (finished || sprite.frameDone(frame, stateTime)) {
                    target.grabbed = false;
                    setAnimation((byte) 15, now);
                    setAnimation((byte) 0, 34, false);
                }
                break;

            case 23: // '\027'
                if (finished || sprite.frameDone(frame, stateTime)) refreshFrame();
                break;

            case 5: // '\005'
                // GameState.waiting is cleared on every tick spent in state 5.
                GameState.waiting = false;
                if (finished || sprite.frameDone(frame, stateTime)) {
                    if (target != null) target.grabbed = true;
                    refreshFrame();
                }
                break;

            case 7: // '\007'
                if (finished || sprite.frameDone(frame, stateTime)) {
                    setAnimation((byte) 8, now);
                    setAnimation((byte) 1, jumpFrames[kind], false);
                }
                break;

            case 19: // '\023'
                if (finished || sprite.frameDone(frame, stateTime)) refreshFrame();
                break;

            // State 8 advances only on finished, not on frameDone, so it holds its frame until
            // render reports the end.
            case 8: // '\b'
                if (finished) {
                    setAnimation((byte) 9, now);
                    setAnimation((byte) 0, 19, false);
                }
                break;

            case 9: // '\t'
                if (finished || sprite.frameDone(frame, stateTime)) refreshFrame();
                break;

            case 10: // '\n'
                if (finished || sprite.frameDone(frame, stateTime)) {
                    setAnimation((byte) 11, now);
                    setAnimation((byte) 0, 24, true);
                }
                break;

            case 13: // '\r'
                if (finished || sprite.frameDone(frame, stateTime)) refreshFrame();
                break;

            // Like state 8, state 11 needs finished before entering 12.
            case 11: // '\013'
                if (finished) {
                    setAnimation((byte) 12, now);
                    setAnimation((byte) 0, 25, false);
                }
                break;

            case 12: // '\f'
                if (finished || sprite.frameDone(frame, stateTime)) refreshFrame();
                break;

            case 24: // '\030'
                // Walks toward hideSpot each tick. Once there it enters hideTime, then switches to
                // state 7 and faces 0.
                if (alignToX(hideSpot, hideTime)) {
                    setAnimation((byte) 7, Level.currentTick());
                    setAnimation((byte) 0, 18, false);
                    setFacing((byte) 0);
                }
                break;

            case 25: // '\031'
                if (finished || sprite.frameDone(frame, stateTime)) {
                    int soffs = facing != 2 ? (int) boxWidth : -boxWidth;
                    // Stamina is only spent in mode 4.
                    if (GameState.mode == 4) useStamina();
                    // The effect appears on the side the player faces, using the same offset as
                    // the grab in state 18.
                    GameState.spawnEffect(getX() + soffs, getY());
                    setAnimation((byte) 26, now);
                    setAnimation((byte) 0, 33, false);
                }
                break;

            case 26: // '\032'
                if (finished || sprite.frameDone(frame, stateTime)) refreshFrame();
                break;

            case 27: // '\033'
                if (finished || sprite.frameDone(frame, stateTime)) {
                    target.released = false;
                    Level.removeObject(target);
                    // Removing the released target restores one stamina point.
                    addStamina();
                    setAnimation((byte) 28, now);
                    setAnimation((byte) 0, 33, false);
                }
                break;

            case 28: // '\034'
                if (finished || sprite.frameDone(frame, stateTime)) refreshFrame();
                break;

            case 4: // '\004'
                // The step counter is held at 0 for the whole death animation.
                GameState.stepCounter = 0;
                if (finished || sprite.frameDone(frame, stateTime)) {
                    setAnimation((byte) 6, now);
                    // Once the death frame ends the player is marked inactive and shown in a still
                    // frame from frameId.
                    GameState.playerActive = false;
                    setAnimation((byte) 1, frameId(), false);
                }
                break;

            case 6: // '\006'
                GameState.waiting = false;
                long autoDelay = now - spawnTime;
                // 5000 ms after entering state 6 the screen switches to 4.
                if (autoDelay > 5000L) GameState.screenId = 4;
                break;
        }
    }

    /**
     * Only clears the steering flags when this is the active player and a steer is in progress, so
     * other players cannot cancel it.
     */
    private void resetInputFlags() {
        if (this == GameState.activePlayer && steering) {
            refreshFrame();
            moveUp = false;

            moveDown = false;
            moveLeft = false;
            moveRight = false;
            steering = false;
        }
    }

    /**
     * A set move flag continues the steer: setState takes one step in that direction and the
     * candidate is nudged a further 768 (0.75 of a unit). With no flag set, it looks for a free
     * side route past the blocked point (targetX, targetY) and sets a flag for the next tick.
     */
    private void checkSteering(int targetX, int targetY) {
        if (this == GameState.activePlayer) {
            if (moveLeft) {
                // In state 0 this moves the candidate 1024 and then 768 more, for 1792 in total.
                // In state 1 the total is 3072 + 768 = 3840.
                setState((byte) 2);
                if (!detectTarget()) {
                    prevX -= 768;
                    setX(prevX >> 10);
                }
            } else if (moveRight) {
                setState((byte) 3);
                prevX += 768;
                if (!detectTarget()) setX(prevX >> 10);
            } else if (moveUp) {
                setState((byte) 1);
                prevY -= 768;
                if (!detectTarget()) setY(prevY >> 10);
            } else if (moveDown) {
                setState((byte) 0);
                prevY += 768;
                if (!detectTarget()) setY(prevY >> 10);
            } else {
                // Vertical facings probe sideways and horizontal facings probe up or down. Each
                // route needs layers 0 and 1 passable at the blocked row and at the player's own
                // row, or column.
                switch (facing) {
                    case 0: // '\0'
                    case 1: // '\001'
                        // Snaps to the tile's left edge. For example, with 24-wide tiles, 53
                        // becomes 48. A player at x 61 is 13 past it, more than 12, so the tile
                        // column at 72 is tried; at x 55 the column at 24 is tried.
                        targetX = targetX / GameState.tiles.tileWidth * GameState.tiles.tileWidth;
                        if (getX() - targetX > GameState.tiles.tileWidth >> 1) {
                            byte r0 = Level.tileAt(targetX + GameState.tiles.tileWidth, targetY, 0);
                            byte r1 = Level.tileAt(targetX + GameState.tiles.tileWidth, targetY, 1);
                            byte r2 = Level.tileAt(targetX + GameState.tiles.tileWidth, getY(), 0);
                            byte r3 = Level.tileAt(targetX + GameState.tiles.tileWidth, getY(), 1);
                            if (isPassable(r0) && isPassable(r1) && isPassable(r2) && isPassable(r3)) {
                                moveRight = true;
                                steering = true;
                            }
                        } else {
                            byte l0 = Level.tileAt(targetX - GameState.tiles.tileWidth, targetY, 0);
                            byte l1 = Level.tileAt(targetX - GameState.tiles.tileWidth, targetY, 1);
                            byte l2 = Level.tileAt(targetX - GameState.tiles.tileWidth, getY(), 0);
                            byte l3 = Level.tileAt(targetX - GameState.tiles.tileWidth, getY(), 1);
                            if (isPassable(l0) && isPassable(l1) && isPassable(l2) && isPassable(l3)) {
                                moveLeft = true;
                                steering = true;
                            }
                        }
                        break;

                    case 2: // '\002'
                        // Same half-tile rule on the vertical axis. The second probe column is one
                        // tile right of the snapped point here and one tile left for facing 3.
                        targetY = targetY / GameState.tiles.tileHeight * GameState.tiles.tileHeight;
                        if (getY() - targetY > GameState.tiles.tileHeight >> 1) {
                            byte d0 = Level.tileAt(targetX, targetY + GameState.tiles.tileHeight, 0);
                            byte d1 = Level.tileAt(targetX, targetY + GameState.tiles.tileHeight, 1);
                            byte d2 = Level.tileAt(
                                    targetX + GameState.tiles.tileWidth, targetY + GameState.tiles.tileHeight, 0);
                            byte d3 = Level.tileAt(
                                    targetX + GameState.tiles.tileWidth, targetY + GameState.tiles.tileHeight, 1);
                            if (isPassable(d0) && isPassable(d1) && isPassable(d2) && isPassable(d3)) {
                                moveDown = true;
                                steering = true;
                            }
                        } else {
                            byte u0 = Level.tileAt(targetX, targetY - GameState.tiles.tileHeight, 0);
                            byte u1 = Level.tileAt(targetX, targetY - GameState.tiles.tileHeight, 1);
                            byte u2 = Level.tileAt(getX(), targetY - GameState.tiles.tileHeight, 0);
                            byte u3 = Level.tileAt(getX(), targetY - GameState.tiles.tileHeight, 1);
                            if (isPassable(u0) && isPassable(u1) && isPassable(u2) && isPassable(u3)) {
                                moveUp = true;
                                steering = true;
                            }
                        }
                        break;

                    case 3: // '\003'
                        targetY = targetY / GameState.tiles.tileHeight * GameState.tiles.tileHeight;
                        if (getY() - targetY > GameState.tiles.tileHeight >> 1) {
                            byte d0 = Level.tileAt(targetX, targetY + GameState.tiles.tileHeight, 0);
                            byte d1 = Level.tileAt(targetX, targetY + GameState.tiles.tileHeight, 1);
                            byte d2 = Level.tileAt(
                                    targetX - GameState.tiles.tileWidth, targetY + GameState.tiles.tileHeight, 0);
                            byte d3 = Level.tileAt(
                                    targetX - GameState.tiles.tileWidth, targetY + GameState.tiles.tileHeight, 1);
                            if (isPassable(d0) && isPassable(d1) && isPassable(d2) && isPassable(d3)) {
                                moveDown = true;
                                steering = true;
                            }
                        } else {
                            byte u0 = Level.tileAt(targetX, targetY - GameState.tiles.tileHeight, 0);
                            byte u1 = Level.tileAt(targetX, targetY - GameState.tiles.tileHeight, 1);
                            byte u2 = Level.tileAt(getX(), targetY - GameState.tiles.tileHeight, 0);
                            byte u3 = Level.tileAt(getX(), targetY - GameState.tiles.tileHeight, 1);
                            if (isPassable(u0) && isPassable(u1) && isPassable(u2) && isPassable(u3)) {
                                moveUp = true;
                                steering = true;
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * newState is used as a direction for moveStep. From a resting state (0, 16, 21) it enters the
     * moving variant (1, 17, 22). From a moving state it only steps and refreshes the frame. Every
     * other state ignores the call.
     */
    public final void setState(byte newState) {
        switch (state) {
            case 0: // '\0'
                moveStep(newState);
                setAnimation((byte) 1, Level.currentTick());
                setAnimation((byte) 0, moveFrames[facing], true);
                break;

            case 1: // '\001'
                moveStep(newState);
                setAnimation((byte) 0, moveFrames[facing], true);
                break;

            case 16: // '\020'
                moveStep(newState);
                setAnimation((byte) 17, Level.currentTick());
                setAnimation((byte) 0, stunFrames[facing], true);
                break;

            case 17: // '\021'
                moveStep(newState);
                setAnimation((byte) 0, stunFrames[facing], true);
                break;

            case 21: // '\025'
                moveStep(newState);
                setAnimation((byte) 22, Level.currentTick());
                setAnimation((byte) 0, sleepFrames[facing], true);
                break;

            case 22: // '\026'
                moveStep(newState);
                setAnimation((byte) 0, sleepFrames[facing], true);
                break;

            default:
            case 2: // '\002'
            case 3: // '\003'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
            case 15: // '\017'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
            case 23: // '\027'
            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
            case 28: // '\034'
                break;

            case 4: // '\004'
                break;
        }
    }

    /**
     * The candidate starts from the committed position, so each call proposes exactly one step.
     * The step reads state before any switch. For example, at fixedX 49152 facing 3, state 1 gives
     * prevX 52224 and other states give 50176.
     */
    private void moveStep(byte newState) {
        prevX = fixedX;
        prevY = fixedY;
        setFacing(newState);
        int step = 3072;
        if (state != 1) {
            step = 1024;
        }
        switch (facing) {
            case 0: // '\0'
                prevY += step;
                break;

            case 1: // '\001'
                prevY -= step;
                break;

            case 2: // '\002'
                prevX -= step;
                break;

            case 3: // '\003'
                prevX += step;
                break;
        }
    }




    /**
     * Probes the two corners of the collision box's leading edge at the candidate position, and
     * returns true when either is blocked. The box is boxWidth by boxHeight at tileCol/toTileRow
     * of the candidate. It also updates inCover and may trigger a steer.
     */
    private boolean stepMovement(long time) {
        boolean changed = false;
        int newX = 0;
        int newY = 0;
        switch (facing) {
            case 0: // '\0'
                newX = tileCol(prevX >> 10);
                // Facing 0 probes the bottom edge, first at the left corner and then at the right
                // corner.
                newY = boxHeight + toTileRow(prevY >> 10);
                if (isBlocked(newX, newY, time)) {
                    changed = true;
                    break;
                }
                if (isBlocked(newX + boxWidth, newY, time)) {
                    newX += boxWidth;
                    changed = true;
                }
                break;

            case 1: // '\001'
                newX = tileCol(prevX >> 10);
                newY = toTileRow(prevY >> 10);
                if (isBlocked(newX, newY, time)) {
                    changed = true;
                } else if (isBlocked(newX + boxWidth, newY, time)) {
                    newX += boxWidth;
                    changed = true;
                }
                // While facing 1, the middle of the top edge is also read for a hide spot. A
                // passable middle means there is nothing to mark.
                int midX = newX + (boxWidth >> 1);
                byte r1 = Level.tileAt(midX, newY, 0);
                byte r2 = Level.tileAt(midX, newY, 1);
                if (isPassable(r1) && isPassable(r2)) break;

                // a type-3 tile reached near its middle marks a hiding spot
                if (r1 == 3 && midX % 24 > 6 && midX % 24 < 21) {
                    // Only reached near the middle of a 24-wide cell. For example, midX 60 gives
                    // 60 % 24 = 12 and hideSpot = 48 + 12 = 60, while midX 53 gives 5 and is
                    // ignored.
                    hideSpot = (midX / 24) * 24 + 12;
                    interactMode = 1;
                }
                break;

            case 2: // '\002'
                newX = tileCol(prevX >> 10);
                newY = toTileRow(prevY >> 10);
                if (isBlocked(newX, newY, time)) {
                    changed = true;
                } else if (isBlocked(newX, boxHeight + newY, time)) {
                    newY += boxHeight;
                    changed = true;
                }
                break;

            case 3: // '\003'
                newX = tileCol(prevX >> 10) + boxWidth;
                newY = toTileRow(prevY >> 10);
                if (isBlocked(newX, newY, time)) {
                    changed = true;
                } else if (isBlocked(newX, boxHeight + newY, time)) {
                    newY += boxHeight;
                    changed = true;
                }
                break;
        }

        // Samples four points at one quarter and three quarters across the box, at half its
        // height, on both layers. With boxWidth 20 and boxHeight 6 the offsets are 5 and 15 across
        // and 3 down.
        byte onRow0 = Level.tileAt(
                tileCol(prevX >> 10) + (boxWidth >> 2), toTileRow(prevY >> 10) + (boxHeight >> 1), 0);
        byte onRow1 = Level.tileAt(
                tileCol(prevX >> 10) + (boxWidth >> 2), toTileRow(prevY >> 10) + (boxHeight >> 1), 1);
        byte onRow2 = Level.tileAt(
                tileCol(prevX >> 10) + ((3 * boxWidth) >> 2), toTileRow(prevY >> 10) + (boxHeight >> 1), 0);
        byte onRow3 = Level.tileAt(
                tileCol(prevX >> 10) + ((3 * boxWidth) >> 2), toTileRow(prevY >> 10) + (boxHeight >> 1), 1);
        inCover =
                isSafeTile(onRow0) && isSafeTile(onRow1) && isSafeTile(onRow2) && isSafeTile(onRow3);

        // A blocked move tries a steer. If no route is found, the player returns to the resting
        // frame.
        if (changed) {
            checkSteering(newX, newY);
            if (!steering) refreshFrame();
        }

        return changed;
    }

    /**
     * Accepts everything isPassable accepts plus tile 6.
     */
    public static final boolean isCoverTile(byte id) {
        return isSafeTile(id) || id == 1 || id == 7 || id == 6;
    }

    /**
     * Tiles 1 and 7 can be entered even though isSafeTile does not accept them.
     */
    public static final boolean isPassable(byte id) {
        return isSafeTile(id) || id == 1 || id == 7;
    }

    /**
     * inCover is true only when every sampled point is one of these three values.
     */
    private static boolean isSafeTile(byte id) {
        return id == 5 || id == 0 || id == 4;
    }

    /**
     * Blocked means either layer holds a value that isPassable rejects.
     */
    private boolean isBlocked(int tx, int ty, long now) {
        byte r0 = Level.tileAt(tx, ty, 0);
        byte r1 = Level.tileAt(tx, ty, 1);
        if (!isPassable(r0) || !isPassable(r1)) return true;
        // A layer-1 value of 7 is entered but costs -100 target level, so any level up to 100
        // drops to 0 unless locked. That tile is hit at its grid-aligned corner and cleared, and
        // the move still counts as unblocked.
        if (r1 == 7) {
            adjustLevel((byte) -100);
            int ny = Level.toRow(ty);
            GameState.hitTile(
                    now, Level.toCol(tx) * GameState.tiles.tileWidth, ny * GameState.tiles.tileHeight,
                    GameState.tiles.tileWidth, GameState.tiles.tileHeight, false, 0);
            Level.clearTile(tx, ty);
        }
        return false;
    }

    /**
     * Scans objects in state 0 or 1 that are either kind 7 with typeId 12 or kind 5, against the
     * candidate's collision box. The object's box is shifted down by half its height.
     */
    public final boolean detectTarget() {
        if (GameState.objects != null)
            for (int i = 0; i < GameState.objects.size(); i++) {
                GameObject obj;
                if ((obj = (GameObject) GameState.objects.elementAt(i)).state != 0 &&
                        obj.state != 1 ||
                        (obj.kind != 7 || obj.typeId != 12) && obj.kind != 5)
                    continue;
                if (Collision.overlaps(
                        tileCol(prevX >> 10), toTileRow(prevY >> 10), boxWidth, boxHeight, obj.getBoxX(),
                        obj.getBoxY() + (obj.boxHeight >> 1), obj.boxWidth, obj.boxHeight)) {
                    // A blocking object only records a catch target for kind 0 while idle or
                    // moving. It faces the object or stands on the matching side, and the scan
                    // continues without stopping movement.
                    if (obj.isBlocking()) {
                        if (kind == 0 && (state == 1 || state == 0) &&
                                obj.kind == 7 && obj.typeId == 12)
                            switch (facing) {
                                case 0: // '\0'
                                case 1: // '\001'
                                    interactMode = 2;
                                    target = obj;
                                    break;
                                case 2: // '\002'
                                    if (obj.getX() < getX()) {
                                        interactMode = 2;
                                        target = obj;
                                    }
                                    break;
                                case 3: // '\003'
                                    if (obj.getX() > getX()) {
                                        interactMode = 2;
                                        target = obj;
                                    }
                                    break;
                            }
                    } else {
                        // Touching a non-blocking object stops the scan. Kind 0 moving sideways
                        // may record it as the catch target first.
                        if (kind == 0 && state == 1) {
                            if (obj.kind == 7 && obj.typeId == 12 &&
                                    (facing == 2 || facing == 3)) {
                                interactMode = 2;
                                target = obj;
                            } else if (obj.kind == 5 && obj.subtype == 0 &&
                                    (facing == 2 || facing == 3)) {
                                interactMode = 2;
                                target = obj;
                            } else if (obj.kind == 5 && obj.subtype == 3 &&
                                    (facing == 2 || facing == 3)) {
                                interactMode = 2;
                                target = obj;
                            }
                        }
                        // With waiting set, the overlap is reported as no stop, so movement
                        // continues.
                        if (waiting) return false;
                        refreshFrame();
                        return true;
                    }
                }
            }

        // Reaching the end without a stop also clears waiting.
        if (waiting) waiting = false;
        return false;
    }

    /**
     * States 8 and 11 and the global pause block actions.
     */
    public final boolean canAct() {
        if (GameState.paused) return false;
        return state != 8 && state != 11;
    }

    /**
     * Returns the first kind 7 object, excluding typeIds 11 and 12, whose area around its center
     * overlaps the player's bounds.
     */
    private GameObject findNearbyObject() {
        for (int i = 0; i < GameState.objects.size(); i++) {
            GameObject obj;
            if ((obj = (GameObject) GameState.objects.elementAt(i)).kind == 7 &&
                    Collision.overlaps(
                            getLeft(), getTop(), getWidth(), getHeight(), obj.getCenterX(), obj.getCenterY(),
                            obj.areaWidth, obj.areaHeight) &&
                    obj.typeId != 11 && obj.typeId != 12)
                return obj;
        }

        return null;
    }

    /**
     * States in which triggerNearby may activate objects.
     */
    private boolean isActiveState() {
        return state == 2 || state == 3 || state == 1 || state == 17;
    }

    /**
     * Unlike findNearbyObject, this activates every overlapping activatable kind 7 object, not
     * just the first.
     */
    private void triggerNearby() {
        if (!isActiveState() || !canAct() || GameState.objects == null) return;
        for (int i = 0; i < GameState.objects.size(); i++) {
            GameObject obj;
            if ((obj = (GameObject) GameState.objects.elementAt(i)).kind == 7 &&
                    obj.isActivatable() &&
                    Collision.overlaps(
                            getBoxX(), getBoxY(), boxWidth, boxHeight, obj.getHitX(), obj.getHitY(),
                            obj.hitWidth, obj.hitHeight))
                obj.activate();
        }

    }

    /**
     * Checks, in order: a pending hide spot, a pending catch target, leaving state 8, the item
     * states 16 and 21, and finally the action mapped by actionMap[kind][phase]. Most branches
     * return after one transition.
     */
    public final void decide(long now) {
        if (state == 0 && interactMode == 1) {
            interactMode = 0;
            hideTime = 7;
            // Faces toward the spot. For example, x 50 with hideSpot 60 gives facing 3.
            setFacing(getX() <= hideSpot ? (byte) 3 : (byte) 2);
            setAnimation((byte) 24, Level.currentTick());
            return;
        }
        if (state == 0 && interactMode == 2) {
            interactMode = 0;
            // Kind 5 subtype 0 starts state 20, and subtype 3 starts state 27 and clears
            // GameState.waiting. Anything else starts state 14, and both 20 and 14 share frame 38.
            if (target.kind == 5 && target.subtype == 0) setAnimation((byte) 20, Level.currentTick());
            else if (target.kind == 5 && target.subtype == 3) {
                setAnimation((byte) 27, Level.currentTick());
                setAnimation((byte) 0, 32, false);
                GameState.waiting = false;
                return;
            } else setAnimation((byte) 14, Level.currentTick());
            setAnimation((byte) 0, 38, false);
            return;
        }
        if (state == 8) {
            setAnimation((byte) 9, Level.currentTick());
            setAnimation((byte) 0, 19, false);
            return;
        }
        if (state == 16) {
            // Level.tryAction decides whether the item action applies. On success the facing is
            // forced horizontal.
            if (Level.tryAction(this, (byte) 0)) {
                // mirror is already 0 for any facing except 3, so assigning 2 without setFacing
                // keeps it consistent.
                if (facing != 3) facing = 2;
                setAnimation((byte) 18, Level.currentTick());
                setAnimation((byte) 0, 35, false);
                return;
            }
            // tryAction may change state, so the effect icon is only shown when the player is
            // still in 16.
            if (state == 16) setEffect(232, now);
        } else if (state == 21) {
            if (Level.tryAction(this, (byte) 1)) {
                // Holds the target beside the player using the same offset rule as state 18.
                target.grabbed = true;
                if (facing != 3) facing = 2;
                int soffs = facing != 2 ? (int) boxWidth : -boxWidth;
                target.setX(getX() + soffs);
                target.setY(getY());
                setAnimation((byte) 23, Level.currentTick());
                setAnimation((byte) 0, 38, false);
                return;
            }
            if (state == 21) setEffect(232, now);
        }
        // States 16 and 21 fall through to the mapped action after a failed tryAction, although
        // only state 0 and state 11 act on it.
        switch (actionMap[kind][phase]) {
            case 0: // '\0'
                if (state == 0) {
                    setAnimation((byte) 2, Level.currentTick());
                    setAnimation((byte) 0, attackFrames[facing], false);
                    return;
                }
                // From any state other than 0 or 11, the action does nothing.
                if (state != 11) return;
                break;

            case 1: // '\001'
                if (state == 0) {
                    // A nearby object plays its own animation, with length from
                    // ItemTable.durations, alongside the player's crouch.
                    GameObject co = findNearbyObject();
                    if (co != null) {
                        co.setAnimation((byte) 11, Level.currentTick());
                        co.setAnimation((byte) 0, ItemTable.durations[co.itemIndex], false);
                    }
                    setAnimation((byte) 13, Level.currentTick());
                    setAnimation((byte) 0, crouchFrames[facing], false);
                    return;
                }
                if (state != 11) return;
                break;

            case 2: // '\002'
                if (state == 0) {
                    // Needs stamina, no other player waiting and a successful tryAction.
                    // GameState.waiting then blocks the same action until a later state clears it.
                    if (hasFlag() && !GameState.waiting && Level.tryAction(this, (byte) 3)) {
                        if (facing != 3) facing = 2;
                        setAnimation((byte) 25, Level.currentTick());
                        setAnimation((byte) 0, 32, false);
                        GameState.waiting = true;
                    } else if (state == 0) setEffect(232, now);
                    return;
                }
                if (state != 11) return;
                break;

            case 4: // '\004'
                // Out of cover the action only shows effect icon 230. In cover, state 0 scores 6
                // points and starts state 10, and state 11 falls to the exit below.
                if (inCover) {
                    if (state == 11) break;
                    if (state == 0) {
                        GameState.addPoints(6);
                        setAnimation((byte) 10, Level.currentTick());
                        setAnimation((byte) 0, 23, false);
                    }
                    return;
                }
                if (state == 0) setEffect(230, now);
                return;

            default:
                return;
        }
        // leaving state 11
        setAnimation((byte) 12, Level.currentTick());
        setAnimation((byte) 0, 25, false);
    }

    /**
     * These four callbacks behave the same way: a moving variant (1, 17, 22) drops back to its
     * resting variant through refreshFrame, and every other state is left alone.
     */
    public final void onLanded() {
        switch (state) {
            case 1: // '\001'
            case 17: // '\021'
            case 22: // '\026'
                refreshFrame();
                break;
        }
    }

    public final void onStunned() {
        switch (state) {
            case 1: // '\001'
            case 17: // '\021'
            case 22: // '\026'
                refreshFrame();
                break;
        }
    }

    public final void onRecovered() {
        switch (state) {
            case 1: // '\001'
            case 17: // '\021'
            case 22: // '\026'
                refreshFrame();
                break;
        }
    }

    public final void onWake() {
        switch (state) {
            case 1: // '\001'
            case 17: // '\021'
            case 22: // '\026'
                refreshFrame();
                break;
        }
    }

    /**
     * Draws the base layer from GameState.actorSprites for the current state. Animated states use
     * frame or a per-facing table, static states use a fixed frame, and unlisted states draw
     * nothing here.
     */
    private void drawSprite(Graphics g, long now, int startX, int startY) {
        long stateTime = now - spawnTime;
        switch (state) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 7: // '\007'
            case 9: // '\t'
            case 24: // '\030'
                GameState.actorSprites.animate(
                        g, frame, stateTime, getX() - startX, getY() - startY, mirror, animating);
                break;

            case 6: // '\006'
                GameState.actorSprites.draw(g, pounceFrames[facing], getX() - startX, getY() - startY, mirror);
                break;

            case 8: // '\b'
                GameState.actorSprites.draw(g, 52, getX() - startX, getY() - startY, mirror);
                break;

            case 13: // '\r'
                GameState.actorSprites.animate(
                        g, hurtFrames[facing], stateTime, getX() - startX, getY() - startY, mirror,
                        animating);
                break;

            case 16: // '\020'
            case 21: // '\025'
                GameState.actorSprites.draw(g, idleFrames[facing], getX() - startX, getY() - startY, mirror);
                break;

            case 17: // '\021'
            case 22: // '\026'
                GameState.actorSprites.animate(
                        g, dropFrames[facing], stateTime, getX() - startX, getY() - startY, mirror, animating);
                break;

        }
    }

    /**
     * Draws the debug overlay, a marker icon, the base layer from drawSprite, and then this
     * player's own sprite by renderMode.
     */
    public final void render(Graphics g, long now, int startX, int startY, boolean visible) {
        long stateTime = now - spawnTime;
        // Every draw is clipped to a 176x205 area.
        g.setClip(0, 0, 176, 205);
        if (GameState.debugDraw) {
            g.setColor(0xff0000);
            g.fillRect(getLeft() - startX, getTop() - startY, getWidth(), getHeight());
            g.setColor(0);
            g.drawRect(tileCol(prevX >> 10) - startX, toTileRow(prevY >> 10) - startY, boxWidth, boxHeight);
            if (interactMode == 1) {
                g.setColor(0xff0000);
                g.fillRect(
                        getX() - startX, getY() - startY, GameState.font.measure("HIDE".toCharArray()),
                        GameState.font.fontHeight + 3);
                GameState.font.draw(g, "HIDE", getX() - startX, getY() - startY, 20);
            }
            if (interactMode == 2) {
                g.setColor(0xff0000);
                g.fillRect(
                        getX() - startX, getY() - startY, GameState.font.measure("CATCH".toCharArray()),
                        GameState.font.fontHeight + 3);
                GameState.font.draw(g, "CATCH", getX() - startX, getY() - startY, 20);
            }
            if (phase == 1) {
                g.setColor(0xff0000);
                g.drawRect(getHitX() - startX, getHitY() - startY, hitWidth, hitHeight);
            }
            if (inCover) GameState.font.draw(g, "HIDE", getX() - startX, getY() - startY, 20);
            else GameState.font.draw(g, "NO", getX() - startX, getY() - startY, 20);
            g.setColor(0xff00);
            g.drawString("X: " + getX() + " - Y: " + getY(), getX() - startX, getY() - startY, 20);
        }
        // The marker goes under the active player and under kind 2 while its stamina flag is set.
        if (GameState.activePlayer == this || kind == 2 && flags[2][flagIndex[2]])
            GameState.iconSprite.animate(
                    g, 40, stateTime, getX() - startX, getY() - startY, mirror, true);
        drawSprite(g, now, startX, startY);
        switch (renderMode) {
            case 1: // '\001'
                sprite.draw(g, frame, getX() - startX, getY() - startY, mirror);
                break;

            case 2: // '\002'
                sprite.drawOverlay(g, frame, getX() - startX, getY() - startY, mirror);
                break;

            case 0: // '\0'
                if (animating) {
                    // A looping animation never sets finished.
                    frameResult = sprite.animate(g, frame, stateTime, getX() - startX, getY() - startY, mirror, animating);
                    break;
                }

                // A one-shot frame returning -1 sets finished, which lets updateState move on to
                // the next state.
                frameResult = sprite.animate(g, frame, stateTime, getX() - startX, getY() - startY, mirror, animating);
                if (frameResult == -1) {
                    finished = true;
                    break;
                }
                break;
        }
    }

    /**
     * When the mapped action is 5 for the active player, bounds center on centerX. For example,
     * centerX 100 and width 15 give 93.
     */
    public final int getLeft() {
        if (actionMap[kind][phase] == 5 && GameState.activePlayer == this)
            return centerX - (getWidth() >> 1);
        return getLeftBound();
    }

    public final int getRight() {
        if (actionMap[kind][phase] == 5 && GameState.activePlayer == this)
            return centerX + (getWidth() >> 1);
        return getRightBound();
    }

    public final int getTop() {
        return getTopBound();
    }

    public final int getBottom() {
        return getFeetY();
    }

    /**
     * x is the horizontal center. For example, x 100 and width 15 give 93 here and 107 on the
     * right.
     */
    public final int getLeftBound() {
        return getX() - (getWidth() >> 1);
    }

    public final int getRightBound() {
        return getX() + (getWidth() >> 1);
    }

    /**
     * y is the feet line, so the top is y minus the 24-unit frame height.
     */
    public final int getTopBound() {
        return getY() - getHeight();
    }

    public final int getFeetY() {
        return getY();
    }

    /**
     * Shows the effect icon for 800 ms and then resets it. For the active player it also draws a
     * prompt icon: 229 for a hide spot or 233 for a catch target while in state 0, and 233 for a
     * catch target while moving.
     */
    public final void drawEffect(Graphics g, int startX, int startY, long now) {
        if (effectId == -1 || now - effectStart >= 800L) {
            effectId = -1;
            effectStart = 0L;
        } else if (GameState.activePlayer == this)
            GameState.iconSprite.draw(g, effectId, getX() - startX, getY() - startY, 2);
        if (GameState.activePlayer == this)
            if (state == 0) {
                if (interactMode == 1)
                    GameState.iconSprite.draw(g, 229, getX() - startX, getY() - startY, mirror);
                else if (interactMode == 2)
                    GameState.iconSprite.draw(g, 233, getX() - startX, getY() - startY, mirror);
            } else if (state == 1 && interactMode == 2)
                GameState.iconSprite.draw(g, 233, getX() - startX, getY() - startY, mirror);
    }

    public static boolean isNotPaused() {
        return !GameState.paused;
    }

    static {
        // Row lengths 4, 2, 3 and 3 limit phase to 3, 1, 2 and 2 for kinds 0 to 3. Only kind 1
        // maps an action to 5.
        actionMap = new byte[][]{{0, 1, 2, 4}, {0, 5}, {0, 10, 12}, {0, 7, 9}};
    }



    /**
     * True for states 16 to 23 except 20.
     */
    public final boolean isUsingItem() {
        return state == 16 || state == 17 || state == 21 || state == 22 || state == 23 || state == 18 ||
                state == 19;
    }
}
