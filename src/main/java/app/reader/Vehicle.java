/*
 * Drives enemy units on a tile map, and also serves as a shot and as a placed map object, told
 * apart by phase: 7 is a patrol unit, 8 a shot and 3 an object built from an 8-byte header. The
 * static readers build instances from level records, update dispatches on phase each tick, and
 * draw renders only phase 7. A patrol unit runs the state machine in updateState: it walks between
 * waypoints sweeping a sight arc, walks to fallen units it spots, chases and strikes a target,
 * waits out hurt and death animations, then returns to its route or heads for an off-screen exit.
 * Positions are fixed point with 10 fractional bits, and angles are whole degrees kept in [-90,
 * 270). Each tick's sight ray is shared between the sight checks through rayCached, and the static
 * bodyIndex is one value shared by all instances.
 */
package app.reader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Vehicle extends Entity {
    /**
     * Eight bytes copied by loadHeader: byte 2 times 16 gives the square size, and byte 5 decides
     * whether the object starts active.
     */
    public byte[] header;
    /**
     * Selects the role: 7 patrol unit, 8 shot, 3 header object. update, draw and isFree all switch
     * on it.
     */
    public byte phase;
    /**
     * Indexes RETRY_COUNTS for the chase budget and chooses returnToPatrol's next state: 0 goes
     * back to the route, any other value heads for an exit. initPatrol sets 0, while loadHeader
     * stores the kind byte here.
     */
    public byte tier;
    /**
     * Cleared by findVisibleBody once this unit's body has been spotted, so each body is reported
     * only once. It is saved and restored with the game.
     */
    public boolean engaged;
    /**
     * Facing used to index the per-direction animation tables: the aim code picks 0 for positive
     * dy, 1 for negative dy, 3 for positive dx and 2 for negative dx.
     */
    public byte direction;
    /**
     * delayFactor * 1500, in the time units of now; state 8 waits this long after an attack before
     * chasing again.
     */
    private int timeout;
    /**
     * turnFactor * 100, compared with idleTicks in state 1. Example: turnFactor 3 gives 300, which
     * idleTicks passes after 8 ticks at 40 each (320).
     */
    private int turnThreshold;
    /**
     * Grows by 40 per tick while waiting at a waypoint, and is reset to 0 on arrival and on
     * leaving.
     */
    private int idleTicks;
    /**
     * Hit points; changeHealth picks the hurt or dying state from the value after each change.
     */
    public int health;
    /**
     * 2 while facing direction 3, else 0; it is passed to the sprite draw calls.
     */
    private byte flip;
    /**
     * Per-step velocity in fixed point, usually 682 or -682, which is about two thirds of a pixel.
     * followPath moves twice this per tick, so about 1.33 pixels.
     */
    private int velX;
    private int velY;
    public boolean awake;
    /**
     * Route from GameMap.findPath, read through pathTileX and pathTileY and walked from its last
     * index down to 0. Null means no route, and several states plan a new one when they find null.
     */
    private Vector path;
    /**
     * pathIndex is the tile being left and nextPathIndex the tile being walked to, one lower,
     * until both reach 0 at the end of the route.
     */
    private int pathIndex;
    private int nextPathIndex;
    private int waypointCount;
    /**
     * Four ints per waypoint, all in pixels: position x and y, then the point to face x and y.
     */
    private int[] waypoints;
    /**
     * Current waypoint; state 1 moves it on modulo waypointCount.
     */
    private int waypointIndex;
    /**
     * Set by advancePathIndex on the last tile of a route; followPath then moves freely and homes
     * on the target.
     */
    private boolean arrived;
    /**
     * Set on the first tick of state 7 so the hit lands once per attack; cleared when state 8 ends
     * and by setTarget.
     */
    private boolean targetHit;
    /**
     * Ticks a chase may last without a clear line to the target; refilled from RETRY_COUNTS each
     * time a chase begins or resumes.
     */
    private int chaseBudget;
    /**
     * Chase budget by tier: 75 ticks for tier 0, 150 for tier 1.
     */
    private static final int[] RETRY_COUNTS = new int[]{75, 150};
    /**
     * Overlay animation drawn on top of the unit, or -1 for none; recomputed from the state at the
     * start of each update.
     */
    private int effectId = -1;
    /**
     * Fixed-point launch point of a shot; advanceAndCollide measures the shot's range from it.
     */
    private int startX;
    private int startY;
    /**
     * Unit that fired this shot; a patrol unit it hits takes this as its target.
     */
    public PlayerUnit spawner;
    /**
     * Sprite box used by getLeft and getTop: its width is centred on the centre x and its height
     * rises from the centre y.
     */
    public int spriteHeight;
    public int spriteWidth;
    public int hitHeight;
    /**
     * Direction the unit looks, in whole degrees; the sight cone, the sight ray and the still
     * frames in states 1 and 2 all follow it.
     */
    private int heading;
    /**
     * Ends of the arc that turn() sweeps between, usually heading minus and plus 40 after
     * normalizeAngle. minAngle can be greater than maxAngle when the arc crosses the wrap point at
     * 270.
     */
    private int minAngle;
    private int maxAngle;
    private int targetHeading;
    /**
     * Degrees per tick and sweep direction, 2 or -2; state 4 turns three times as fast and turn()
     * flips the sign at each arc edge.
     */
    private int turnSpeed;
    /**
     * Length passed to GameMap.projectRay for every sight ray.
     */
    private int sightRange;
    /**
     * Start of the last ray cast (8 pixels above the centre) and, in hitX and hitY, where it
     * ended. canHit and the sight checks all overwrite these.
     */
    private int scanX;
    private int scanY;
    private int hitX;
    private int hitY;
    /**
     * Arc stored by lookAround and put back when a search ends without a body.
     */
    public int savedMinAngle;
    public int savedMaxAngle;
    private boolean rayCached = false;
    public int rank = 0;
    /**
     * Index into GameCanvas.units of the body being walked to or searched around, or -1. Being
     * static, one value serves every unit.
     */
    public static int bodyIndex = -1;
    /**
     * Unit being chased and struck; null while patrolling.
     */
    public PlayerUnit target;
    /**
     * Set by angleToFrame: 2 for headings in sectors 0, 1 and 7, else 0; passed on to drawFrame.
     */
    public int frameOffset;
    /**
     * Position of the last kind-6 record read by readUnit.
     */
    public static int spawnX;
    public static int spawnY;

    /**
     * Only a phase-7 unit can be busy, and it counts as free only once down in state 12; units of
     * every other phase are always free. Shots pass over free units.
     */
    public final boolean isFree() {
        switch (this.phase) {
            case 7:
                if (this.phase == 7 && this.state == 12) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Turns this instance into a 16x16 shot at pixel (px, py) moving by (vx, vy) fixed-point units
     * per step. startX and startY are taken after setX and setY, so the range check counts from
     * the launch point.
     */
    public final void spawn(int vx, int vy, int px, int py, PlayerUnit spawner) {
        this.phase = 8;
        this.velX = vx;
        this.velY = vy;
        this.spawner = spawner;
        this.width = 16;
        this.height = 16;
        this.setX(px);
        this.setY(py);
        this.startX = this.fixedX;
        this.startY = this.fixedY;
        this.resetState();
        this.active = true;
    }

    /**
     * Sets up a phase-7 patrol unit from a level record and aims it at its first waypoint. The
     * start point is snapped to its tile centre: x 37 with 16-pixel tiles gives 37 / 16 * 16 + 8 =
     * 40. aimAtWaypoint runs while the state is 0, so it faces the waypoint position rather than
     * its facing point.
     */
    private void initPatrol(int life, byte delayFactor, byte turnFactor, int x, int y, int count, int[] points) {
        this.phase = 7;
        this.tier = 0;
        this.engaged = true;
        this.health = life;
        this.timeout = delayFactor * 1500;
        this.turnThreshold = turnFactor * 100;
        this.waypointCount = count;
        this.waypoints = points;
        switch (this.direction) {
            case 3: {
                this.flip = 2;
                break;
            }
            default: {
                this.flip = 0;
            }
        }
        this.width = Animations.vehicleSize[0];
        this.height = Animations.vehicleSize[1];
        this.awake = true;
        byte cellW = GameCanvas.levelData.tileWidth;
        byte cellH = GameCanvas.levelData.tileHeight;
        // snap to the centre of the tile
        this.setX(x / cellW * cellW + cellW / 2);
        this.setY(y / cellH * cellH + cellH / 2);
        this.setState((byte)0, GameMap.currentTime());
        this.arrived = false;
        this.targetHit = false;
        this.resetState();
        this.zoneWidth = this.width * 3;
        this.zoneHeight = this.width * 3;
        this.spriteHeight = 30;
        this.spriteWidth = 30;
        this.hitHeight = 18;
        this.active = true;
        this.aimAtWaypoint();
        this.setAnimation((byte)0, Animations.walk[this.direction], true);
        // The first heading points at the first waypoint, and the arc spans 40 degrees to each
        // side of it.
        int dx = this.deltaToWaypointX();
        this.heading = FixedMath.toDegrees(FixedMath.atan2(this.deltaToWaypointY(), dx)) >> 10;
        this.turnSpeed = 2;
        this.minAngle = Vehicle.normalizeAngle(this.heading - 40);
        this.maxAngle = Vehicle.normalizeAngle(this.heading + 40);
        this.sightRange = 50;
        GameMap.markDirty();
    }

    /**
     * Picks the exit point nearest the unit by squared distance, among only those outside the
     * 128x128 view after the camera offset is subtracted. The first of equal distances wins. It
     * returns -1 when the list is empty or every exit is on screen, and state 15 then plans no
     * path.
     */
    private static int findNearestExit(Vehicle unit) {
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        int i = 0;
        while (i < GameCanvas.exitPoints.size()) {
            int[] point = (int[])GameCanvas.exitPoints.elementAt(i);
            int screenX = point[0] - GameMap.getCameraX();
            int screenY = point[1] - GameMap.getCameraY();
            // only points outside the visible screen count
            if (screenX <= 0 || screenX >= 128 || screenY <= 0 || screenY >= 128) {
                int dx = point[0] - unit.getCenterX();
                int dy = point[1] - unit.getCenterY();
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestIndex = i;
                    bestDist = dist;
                }
            }
            ++i;
        }
        return bestIndex;
    }

    /**
     * Builds a phase-3 map object: it copies 8 header bytes, positions the object and sizes it
     * square from byte 2, so a value of 2 gives 32x32. It is active only when byte 5 is 0 or -1.
     * With bs null the header stays zero-filled, giving size 0 and an active object.
     */
    private void loadHeader(int x, int y, byte kind, byte[] bs) {
        this.phase = 3;
        this.tier = kind;
        this.header = new byte[8];
        if (bs != null) {
            int i = 0;
            while (i < this.header.length) {
                this.header[i] = bs[i];
                ++i;
            }
        }
        this.setX(x);
        this.setY(y);
        this.width = this.header[2] * 16;
        this.height = this.header[2] * 16;
        this.awake = true;
        if (this.header[5] == 0 || this.header[5] == -1) {
            this.active = true;
        } else {
            this.active = false;
        }
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * Keeps flip in step with direction; readSaved uses it for that reason instead of assigning
     * the field.
     */
    private void setDirection(byte direction) {
        this.direction = direction;
        switch (this.direction) {
            case 3: {
                this.flip = 2;
                break;
            }
            default: {
                this.flip = 0;
                break;
            }
        }
    }

    /**
     * With spriteWidth 30 the left edge is 15 pixels left of the centre x; getTop puts the top
     * spriteHeight pixels above the centre y.
     */
    public final int getLeft() {
        return this.getCenterX() - (this.spriteWidth >> 1);
    }

    public final int getTop() {
        return this.getCenterY() - this.spriteHeight;
    }

    /**
     * True for the walking, waiting, turning, search and return states (0 to 4, 9, 14, 15); false
     * for 5 to 8 and 10 to 13.
     */
    public final boolean isIdleState() {
        byte s;
        if ((s = this.state) != 0 && s != 1 && s != 2 && s != 3 && s != 4 && s != 14 && s != 9 && s != 15) {
            return false;
        }
        return true;
    }

    /**
     * Patrol vehicles update only while awake is set. Phase 8 is a shot, which resolves its
     * whole flight in one update.
     */
    public final void update(long now, boolean forceCheck) {
        switch (this.phase) {
            case 7: {
                if (this.awake) {
                    this.updateState(now, forceCheck);
                }
                break;
            }
            case 8: {
                this.advanceAndCollide();
                break;
            }
        }
    }

    // the shot travels until it leaves its range, hits a vehicle or reaches a blocked tile
    private final void advanceAndCollide() {
        // Each pass moves one velocity step, then drops the shot once it is farther than the
        // square root of 2756, about 52.5 pixels, from launch.
        do {
            this.fixedX += this.velX;
            this.fixedY += this.velY;
            int dx = this.fixedX - this.startX >> 10;
            int dy = this.fixedY - this.startY >> 10;
            if (dx * dx + dy * dy > 2756) {
                this.active = false;
                return;
            }
            int i = 0;
            while (i < GameCanvas.visibleUnits.size()) {
                Vehicle other;
                // Entries of visibleUnits are cast to Vehicle. The break below leaves only the
                // switch, so free units are passed over and the scan goes on.
                if ((other = (Vehicle)GameCanvas.visibleUnits.elementAt(i)) != this && Collision.intersects(this.getBoundLeft(), this.getBoundTop(), this.getWidth(), this.getHeight(), other.getBoundLeft(), other.getBoundTop(), other.getWidth(), other.getHeight())) {
                    switch (other.phase) {
                        case 7: {
                            if (other.isFree()) break;
                            // A live patrol unit struck by the shot turns on the shooter and loses
                            // one health, and the shot is spent.
                            if (other.state != 12) {
                                other.target = this.spawner;
                                other.changeHealth(-1);
                            }
                            this.active = false;
                            return;
                        }
                    }
                }
                ++i;
            }
        } while (PlayerUnit.isWalkable(GameMap.tileAt(this.getCenterX(), this.getCenterY(), 0)) && PlayerUnit.isWalkable(GameMap.tileAt(this.getCenterX(), this.getCenterY(), 1)));
        this.active = false;
    }

    /**
     * Health of 0 or below moves the unit to state 11, any other value to state 10. Each state is
     * entered once: a further hit while already in it still changes health but restarts neither
     * the state nor its animation. Example: health 2 hit once gives 1 and state 10; a second hit
     * gives 0 and state 11.
     */
    private void changeHealth(int delta) {
        this.health += delta;
        if (this.health <= 0) {
            if (this.state == 11) {
                return;
            }
            this.setState((byte)11, GameMap.currentTime());
            this.setAnimation((byte)0, Animations.die[this.direction], false);
        } else {
            if (this.state == 10) {
                return;
            }
            this.setState((byte)10, GameMap.currentTime());
            this.setAnimation((byte)0, Animations.hurt[this.direction], false);
        }
    }

    /**
     * Tests for a clear line to another unit: it must be within squared distance 2756, and the
     * segment from 8 pixels above this centre to where a sightRange ray toward it ends must cross
     * its box. It overwrites scanX through hitY but leaves rayCached unchanged.
     */
    private boolean canHit(PlayerUnit other) {
        int[] hit = new int[2];
        int dx = other.getCenterX() - this.getCenterX();
        int dy = other.getCenterY() - this.getCenterY();
        int angle = FixedMath.toDegrees(FixedMath.atan2(dy, dx)) >> 10;
        boolean withinRange = dx * dx + dy * dy <= 2756;
        if (withinRange) {
            this.scanX = this.getCenterX();
            this.scanY = this.getCenterY() - 8;
            GameMap.projectRay(this.scanX, this.scanY, this.sightRange, angle, hit);
            this.hitX = hit[0];
            this.hitY = hit[1];
            if (GameMap.segmentHitsRect(this.scanX, this.scanY, this.hitX, this.hitY, other.getLeft(), other.getHead(), other.getWidth(), other.getHeight())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True in states 10 to 13: hurt, or any state isDead accepts.
     */
    public final boolean isDying() {
        byte s = this.state;
        if (!this.isDead() && s != 10) {
            return false;
        }
        return true;
    }

    /**
     * States 11, 12 and 13; findVisibleBody reports only units in these.
     */
    private boolean isDead() {
        byte s;
        if ((s = this.state) != 12 && s != 11 && s != 13) {
            return false;
        }
        return true;
    }

    public boolean hasTarget() {
        return target != null;
    }

    /**
     * States 5 to 8: alert, chase, attack, and the wait after an attack.
     */
    public final boolean isChasing() {
        byte s;
        if ((s = this.state) != 6 && s != 7 && s != 5 && s != 8) {
            return false;
        }
        return true;
    }

    /**
     * Starts the walk to units[index]: the index goes into the shared bodyIndex, the state becomes
     * 3 and a path is planned to that unit's centre.
     */
    private void goToBody(int index, long now) {
        bodyIndex = index;
        this.setState((byte)3, now);
        this.planPath(GameCanvas.units[index].getCenterX(), GameCanvas.units[index].getCenterY());
        this.setAnimation((byte)0, Animations.aim[this.direction], true);
    }

    /**
     * Starts an alert. Nothing happens while already chasing, and a non-null target is taken only
     * while PlayerUnit.isEnabled() is true. A null target gives an alert with no one to chase:
     * state 6 then takes the player if canHit allows, otherwise returnToPatrol ends it at once.
     */
    public final void setTarget(PlayerUnit newTarget, long now) {
        if (!this.isChasing()) {
            if (newTarget == null || PlayerUnit.isEnabled()) {
                this.targetHit = false;
                this.target = newTarget;
                this.path = null;
                this.chaseBudget = RETRY_COUNTS[this.tier];
                this.setState((byte)5, now);
                GameCanvas.raiseAlarm(this);
                // The chase is checked again before the arc is re-centred on the new target.
                if (this.isChasing() && newTarget != null) {
                    int dx = newTarget.getCenterX() - this.getCenterX();
                    this.heading = FixedMath.toDegrees(FixedMath.atan2(newTarget.getCenterY() - this.getCenterY(), dx)) >> 10;
                    this.minAngle = Vehicle.normalizeAngle(this.heading - 40);
                    this.maxAngle = Vehicle.normalizeAngle(this.heading + 40);
                }
                this.setAnimation((byte)0, Animations.aim[this.direction], true);
            }
        }
    }

    /**
     * Ends a chase and does nothing otherwise. Tier 0 walks back to its current waypoint in state
     * 9; every other tier heads for the nearest off-screen exit in state 15.
     */
    private void returnToPatrol() {
        if (!this.isChasing()) {
            return;
        }
        if (this.tier == 0) {
            this.setState((byte)9, GameMap.currentTime());
        } else {
            this.setState((byte)15, GameMap.currentTime());
        }
        this.path = null;
        this.target = null;
    }

    private final void hitTarget() {
        // Targets in states 4 or 6 are left alone. Otherwise the hit costs them 25 energy.
        // targetHit limits this to once per attack cycle.
        if (this.target != null && this.target.state != 4 && this.target.state != 6) {
            this.target.setState((byte)5, GameMap.currentTime());
            this.target.setAnimation((byte)0, PlayerUnit.hitAnims[this.target.direction], false);
            this.target.changeEnergy((byte)-25);
        }
    }

    /**
     * Casts the sight ray along the current heading from 8 pixels above the centre and fills the
     * cache for this tick. markSightEnd is told whether the heading sits on an arc edge. Only a
     * forced check calls it.
     */
    private final void castRay() {
        int[] hit = new int[2];
        this.scanX = this.getCenterX();
        this.scanY = this.getCenterY() - 8;
        GameMap.projectRay(this.scanX, this.scanY, this.sightRange, this.heading, hit);
        this.rayCached = true;
        this.hitX = hit[0];
        this.hitY = hit[1];
        GameMap.markSightEnd(this.hitX, this.hitY, this.heading == this.maxAngle || this.heading == this.minAngle);
    }

    /**
     * A cone test only, with no ray: the point must lie within 20 degrees of the heading and
     * closer than the square root of 2756. Units in state 11 or 12 see nothing. Example: heading
     * 190 and a point at -170 degrees give 360, which normalizes to 0, so the wrap does not hide
     * it.
     */
    private boolean canSeePoint(int px, int py) {
        if (this.state == 12 || this.state == 11) {
            return false;
        }
        int dx = px - this.getCenterX();
        int dy = py - this.getCenterY();
        if (Math.abs(this.getHeadingDelta(FixedMath.toDegrees(FixedMath.atan2(dy, dx)) >> 10)) <= 20 && dx * dx + dy * dy < 2756) {
            return true;
        }
        return false;
    }

    /**
     * In state 4 the heading spins at 6 degrees per tick with no bounds; otherwise it sweeps by
     * turnSpeed between the arc edges. Either way the facing follows the new heading.
     */
    private final void turn() {
        if (this.state == 4) {
            this.heading = Vehicle.normalizeAngle(this.heading + this.turnSpeed * 3);
        } else {
            int low = this.minAngle;
            int high = this.maxAngle;
            this.heading = Vehicle.normalizeAngle(this.heading + this.turnSpeed);
            // When the arc crosses the wrap point, the bound on the far side is moved by 360 so
            // the clamp below does not fire early. Example: heading -70 gives minAngle 250 and
            // maxAngle -30; turning +2 from 260 makes high 330, so the heading runs past 268,
            // wraps to -90 and climbs to -30, where it reverses.
            if (this.minAngle > this.maxAngle) {
                if (this.turnSpeed > 0 && this.heading > 0) {
                    high += 360;
                } else if (this.turnSpeed < 0 && this.heading < 0) {
                    low -= 360;
                }
            }
            // An overshoot is clamped to the edge it passed, and landing on either edge reverses
            // the sweep.
            if (this.heading > high && this.turnSpeed > 0) {
                this.heading = this.maxAngle;
            } else if (this.heading < low && this.turnSpeed < 0) {
                this.heading = this.minAngle;
            }
            if (this.heading == this.maxAngle || this.heading == this.minAngle) {
                this.turnSpeed = -this.turnSpeed;
            }
        }
        this.setDirectionFromAngle(this.heading);
    }

    /**
     * Returns 0 when the player is seen and -1 otherwise. The cone test runs first; the player is
     * seen only if the ray along the heading, not a ray toward the player, crosses the player's
     * box.
     */
    private int checkPlayerSight() {
        int result = -1;
        int[] hit = new int[2];
        PlayerUnit player = GameCanvas.player;
        if (PlayerUnit.isEnabled() && this.canSeePoint(player.getCenterX(), player.getCenterY())) {
            if (!this.rayCached) {
                this.scanX = this.getCenterX();
                this.scanY = this.getCenterY() - 8;
                GameMap.projectRay(this.scanX, this.scanY, this.sightRange, this.heading, hit);
                this.rayCached = true;
                this.hitX = hit[0];
                this.hitY = hit[1];
            }
            if (GameMap.segmentHitsRect(this.scanX, this.scanY, this.hitX, this.hitY, player.getLeft(), player.getHead(), player.getWidth(), player.getHeight())) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returns the index of the first dead, still engaged phase-7 unit that is in the cone and
     * crossed by the heading ray, or -1. The found unit's engaged is cleared so it is reported
     * once, and setting index to the array length ends the loop.
     */
    private int findVisibleBody() {
        int found = -1;
        int[] hit = new int[2];
        int index = 0;
        while (index < GameCanvas.units.length) {
            Vehicle other;
            if ((other = GameCanvas.units[index]).phase == 7 && other.isDead() && other.engaged && this.canSeePoint(other.getCenterX(), other.getCenterY())) {
                if (!this.rayCached) {
                    this.scanX = this.getCenterX();
                    this.scanY = this.getCenterY() - 8;
                    GameMap.projectRay(this.scanX, this.scanY, this.sightRange, this.heading, hit);
                    this.rayCached = true;
                    this.hitX = hit[0];
                    this.hitY = hit[1];
                }
                if (GameMap.segmentHitsRect(this.scanX, this.scanY, this.hitX, this.hitY, other.getBoundLeft(), other.getBoundTop(), other.getWidth(), other.getHeight())) {
                    found = index;
                    other.engaged = false;
                    index = GameCanvas.units.length;
                }
            }
            ++index;
        }
        return found;
    }

    /**
     * Starts a spin search in state 4. The arc is saved for later, and maxAngle set to the current
     * heading is the mark state 4 measures the spin against. The unit also becomes the focus unit.
     */
    public final void lookAround() {
        this.savedMinAngle = this.minAngle;
        this.savedMaxAngle = this.maxAngle;
        this.maxAngle = this.heading;
        this.setState((byte)4, GameMap.currentTime());
        this.setAnimation((byte)0, Animations.aim[this.direction], true);
        GameCanvas.focusUnit = this;
        GameMap.markDirty();
    }

    private final void updateState(long now, boolean forceCheck) {
        // Time spent in the current state, used by states 5, 7, 8, 10 and 11.
        long elapsed = now - super.stateTime;
        // The sight ray is cast at most once per tick. It is shared by checkPlayerSight and
        // findVisibleBody, and this reset makes them recast from the current heading.
        this.rayCached = false;
        this.effectId = -1;
        // The overlay effect follows the state. drawSprite sets animationDone when a non-looping
        // effect ends, which is what lets state 5 move on to 6.
        if (this.state == 5) {
            this.effectId = 26;
        } else if (this.state == 3 || this.state == 4) {
            this.effectId = 25;
        } else if (this.state == 14) {
            this.effectId = 27;
        }
        // A forced check casts and reports the ray even when no sight test needs it.
        if (forceCheck) {
            this.castRay();
        }
        // Only a unit that is neither chasing nor hurt, dying, down or in state 13 can start a
        // chase on sight; once it has, the rest of the tick is skipped.
        if (!this.isChasing() && !this.isDying()) {
            if (this.checkPlayerSight() != -1) {
                this.setTarget(GameCanvas.player, now);
                return;
            }
        }
        switch (this.state) {
            // Walks to the waypoint. advanceToWaypoint switches to state 1 on arrival, so the
            // aimAtWaypoint below then faces the waypoint's facing point.
            case 0: {
                this.advanceToWaypoint();
                int found = this.findVisibleBody();
                if (found != -1) {
                    if (GameCanvas.units[found].phase == 7) {
                        this.goToBody(found, now);
                        // the path to the body keeps its heading
                        break;
                    }
                } else {
                    this.turn();
                }
                this.aimAtWaypoint();
                break;
            }
            // Waits at the waypoint sweeping the arc around its facing point. Only after idleTicks
            // passes turnThreshold, with more than one waypoint and the heading within 2 degrees
            // of targetHeading, does it take the next waypoint and turn toward it in state 2.
            // Example: with 3 waypoints, index 2 wraps to 0. With a single waypoint it stays here.
            case 1: {
                this.idleTicks += 40;
                int found = this.findVisibleBody();
                if (found != -1) {
                    if (GameCanvas.units[found].phase == 7) {
                        this.goToBody(found, now);
                    }
                } else {
                    this.turn();
                    if (this.turnThreshold < this.idleTicks && this.waypointCount > 1 && Math.abs(this.targetHeading - this.heading) < 2) {
                        this.idleTicks = 0;
                        this.state = 2;
                        this.waypointIndex = (this.waypointIndex + 1) % this.waypointCount;
                        this.aimAtWaypoint();
                        int dx = this.deltaToWaypointX();
                        int dy = this.deltaToWaypointY();
                        this.setTargetHeading(Vehicle.normalizeAngle(FixedMath.toDegrees(FixedMath.atan2(dy, dx)) >> 10));
                    }
                }
                break;
            }
            // Turns in place by turnSpeed with no arc clamp until within 2 degrees of
            // targetHeading, then walks on in state 0. Steps of 2 always bring the gap down to 0
            // or 1.
            case 2: {
                int found = this.findVisibleBody();
                if (found != -1) {
                    if (GameCanvas.units[found].phase == 7) {
                        this.goToBody(found, now);
                    }
                } else {
                    this.heading = Vehicle.normalizeAngle(this.heading + this.turnSpeed);
                    if (Math.abs(this.targetHeading - this.heading) < 2) {
                        this.state = 0;
                    }
                }
                break;
            }
            // Walks the path to the body. A different body seen on the way only replaces the
            // index; the path still leads to the first one. Within 16 pixels on both axes it faces
            // the body, centres the arc on it and searches in state 4. With no body index it walks
            // back to its route with the saved arc.
            case 3: {
                int newTarget = this.findVisibleBody();
                if (newTarget != -1 && newTarget != bodyIndex) {
                    bodyIndex = newTarget;
                    break;
                }
                if (bodyIndex != -1) {
                    this.turn();
                    this.followPath();
                    int distX = Math.abs(GameCanvas.units[bodyIndex].getCenterX() - this.getCenterX());
                    int distY = Math.abs(GameCanvas.units[bodyIndex].getCenterY() - this.getCenterY());
                    if (distX < 16 && distY < 16) {
                        this.heading = FixedMath.toDegrees(FixedMath.atan2(GameCanvas.units[bodyIndex].getCenterY() - this.getCenterY(), GameCanvas.units[bodyIndex].getCenterX() - this.getCenterX())) >> 10;
                        this.minAngle = Vehicle.normalizeAngle(this.heading - 40);
                        this.maxAngle = Vehicle.normalizeAngle(this.heading + 40);
                        this.setState((byte)4, now);
                        this.setAnimation((byte)0, Animations.aim[this.direction], true);
                    }
                    break;
                }
                this.setState((byte)9, now);
                this.path = null;
                this.target = null;
                this.minAngle = this.savedMinAngle;
                this.maxAngle = this.savedMaxAngle;
                break;
            }
            // Spins searching. Another body seen, or a full spin beside a body, raises an alert
            // with no target. A spin with no body index restores the saved arc and walks back to
            // the route.
            case 4: {
                int found = this.findVisibleBody();
                if (found != -1) {
                    if (GameCanvas.units[found].phase == 7) {
                        this.setTarget(null, now);
                    }
                } else if (bodyIndex != -1 && GameCanvas.units[bodyIndex].phase == 7) {
                    this.turn();
                    this.setAnimation((byte)0, Animations.aim[this.direction], true);
                    // The step here is 6 degrees, so a window of under 6 is always hit. lookAround
                    // set maxAngle to the starting heading, so this ends after about one full
                    // turn.
                    if (Math.abs(this.heading - this.maxAngle) < 6) {
                        this.setTarget(null, now);
                    }
                } else if (bodyIndex == -1) {
                    this.turn();
                    this.setAnimation((byte)0, Animations.aim[this.direction], true);
                    if (Math.abs(this.heading - this.maxAngle) < 6) {
                        this.setState((byte)9, now);
                        this.path = null;
                        this.target = null;
                        this.minAngle = this.savedMinAngle;
                        this.maxAngle = this.savedMaxAngle;
                    }
                }
                break;
            }
            // Either the overlay's finished flag or enemySprites.isFinished for the elapsed time
            // ends the alert and starts the chase.
            case 5: {
                if (!this.animationDone && !GameCanvas.enemySprites.isFinished(this.animation, elapsed)) break;
                this.setState((byte)6, now);
                break;
            }
            // Chase. The player replaces any other target whenever the player can be hit, with a
            // fresh budget. A clear line starts the attack; otherwise a path is planned if none is
            // left and one tick of budget is spent. Example: tier 0 gives up after 75 ticks
            // without a clear line. No target or no budget ends the chase.
            case 6: {
                this.turn();
                PlayerUnit player;
                if ((player = GameCanvas.player) != this.target && this.canHit(player)) {
                    this.target = player;
                    this.path = null;
                    this.chaseBudget = RETRY_COUNTS[this.tier];
                }
                if (this.target != null && this.chaseBudget > 0) {
                    if (this.canHit(this.target)) {
                        this.setState((byte)7, now);
                    } else {
                        if (this.path == null || this.path.size() == 0) {
                            this.planPath(this.target.getCenterX(), this.target.getCenterY());
                        }
                        --this.chaseBudget;
                        this.followPath();
                    }
                    break;
                }
                this.returnToPatrol();
                break;
            }
            // Attack. The hit lands on the first tick only; the shoot animation for the current
            // facing is set each tick, and its end moves on to the wait in state 8.
            case 7: {
                this.turn();
                if (!this.targetHit) {
                    this.targetHit = true;
                    this.hitTarget();
                }
                this.aimAtTarget();
                this.setAnimation((byte)0, Animations.shoot[this.direction], false);
                if (!this.animationDone && !GameCanvas.enemySprites.isFinished(this.animation, elapsed)) break;
                this.setState((byte)8, now);
                break;
            }
            // Waits out timeout after the attack, still sweeping. Then it recentres the arc on the
            // target, clears targetHit and the path, and chases again with a full budget. Example:
            // delayFactor 2 gives a wait of 3000.
            case 8: {
                this.turn();
                this.setAnimation((byte)0, Animations.aim[this.direction], true);
                if (elapsed > this.timeout) {
                    if (this.isChasing() && this.target != null) {
                        int dx = this.target.getCenterX() - this.getCenterX();
                        int dy = this.target.getCenterY() - this.getCenterY();
                        int angle = FixedMath.toDegrees(FixedMath.atan2(dy, dx)) >> 10;
                        this.minAngle = Vehicle.normalizeAngle(angle - 40);
                        this.maxAngle = Vehicle.normalizeAngle(angle + 40);
                    }
                    this.targetHit = false;
                    this.path = null;
                    this.setState((byte)6, now);
                    this.chaseBudget = RETRY_COUNTS[this.tier];
                    break;
                }
                break;
            }
            // Walks back to the current waypoint. A null path is planned first, and if findPath
            // returns null it is tried again next tick. Reaching path index 0 moves to state 2,
            // which turns toward targetHeading before walking on.
            case 9: {
                if (this.path == null) {
                    this.planPath(this.getWaypointX(this.waypointIndex), this.getWaypointY(this.waypointIndex));
                    break;
                }
                this.followPath();
                this.stepAlongPath();
                int found = this.findVisibleBody();
                if (found != -1) {
                    if (GameCanvas.units[found].phase == 7) {
                        this.goToBody(found, now);
                    }
                } else {
                    this.turn();
                    if (this.path == null || this.pathIndex == 0) {
                        this.setState((byte)2, now);
                    }
                }
                break;
            }
            // Hurt. After 1000 time units it chases again with a full budget and raises the alarm;
            // a shot has already set its target to the shooter.
            case 10: {
                if (elapsed > 1000L) {
                    this.setState((byte)6, now);
                    this.chaseBudget = RETRY_COUNTS[this.tier];
                    GameCanvas.raiseAlarm(this);
                }
                break;
            }
            case 11: {
                // Waits for the die animation to end. The vehicle is then counted once and held on
                // frame 96 in draw mode 1.
                if (!this.animationDone && !GameCanvas.enemySprites.isFinished(this.animation, elapsed)) break;
                GameCanvas.killCount++;
                this.setState((byte)12, now);
                this.setAnimation((byte)1, 96, false);
                break;
            }
            // Down. It gives up the focus, and a tier-1 unit that is out of view also sets
            // vehicleEscaped.
            case 12: {
                if (this == GameCanvas.focusUnit) {
                    GameCanvas.focusUnit = null;
                    GameMap.markDirty();
                }
                if (this.tier != 1 || GameMap.isInView(this.getBoundLeft(), this.getBoundTop(), this.getWidth(), this.getHeight())) break;
                GameCanvas.vehicleEscaped = true;
                break;
            }
            // Waits on GameCanvas.captureState. At 2 it moves onto its target, is counted, goes
            // down and resets the capture state to 0, which needs target to be set. At 0 it turns
            // on GameCanvas.captor through setTarget; any other value keeps it waiting.
            case 13: {
                if (GameCanvas.captureState == 2) {
                    this.setX(this.target.getCenterX());
                    this.setY(this.target.getCenterY());
                    GameCanvas.killCount++;
                    this.setState((byte)12, now);
                    this.setAnimation((byte)1, 96, false);
                    GameCanvas.captureState = 0;
                    break;
                }
                if (GameCanvas.captureState != 0) break;
                this.setTarget(GameCanvas.captor, now);
                break;
            }
            // Stands sweeping with the aim animation. A body seen here is only stored and faced;
            // the state does not change.
            case 14: {
                this.turn();
                int found = this.findVisibleBody();
                if (found != -1) {
                    if (GameCanvas.units[found].phase == 7) {
                        bodyIndex = found;
                        this.setAnimation((byte)0, Animations.aim[this.direction], true);
                        this.heading = FixedMath.toDegrees(FixedMath.atan2(GameCanvas.units[bodyIndex].getCenterY() - this.getCenterY(), GameCanvas.units[bodyIndex].getCenterX() - this.getCenterX())) >> 10;
                    }
                    break;
                }
                this.setAnimation((byte)0, Animations.aim[this.direction], true);
                break;
            }
            // Heads for the nearest exit outside the view. Without a path it plans one, which
            // fails when no exit qualifies and is then tried next tick, and sets animation 24.
            // Reaching the end of a path clears it so the next tick picks an exit again. Once out
            // of view it sets vehicleEscaped, drops the focus and skips the body check.
            case 15: {
                if (this.path == null) {
                    int nearest;
                    if ((nearest = Vehicle.findNearestExit(this)) != -1) {
                        int[] point = (int[])GameCanvas.exitPoints.elementAt(nearest);
                        this.planPath(point[0], point[1]);
                    }
                    this.setAnimation((byte)0, 24, false);
                } else {
                    this.followPath();
                    this.stepAlongPath();
                    if (this.pathIndex == 0) {
                        this.path = null;
                    }
                }
                if (!GameMap.isInView(this.getCenterX(), this.getCenterY(), this.getWidth(), this.getHeight())) {
                    GameCanvas.vehicleEscaped = true;
                    if (this == GameCanvas.focusUnit) {
                        GameCanvas.focusUnit = null;
                        GameMap.markDirty();
                    }
                    break;
                }
                int found = this.findVisibleBody();
                if (found != -1) {
                    if (GameCanvas.units[found].phase == 7) {
                        this.goToBody(found, now);
                    }
                } else {
                    this.turn();
                }
            }
        }
    }

    /**
     * Moves one tick along the path or toward the target. In state 6 within 24 pixels of the
     * target on both axes it stops and plays animation 24. On a path, an axis moves by twice its
     * velocity only while the centre's tile differs from the next path tile on that axis, so an
     * old velocity on a matched axis moves nothing. With no path, or after arriving, it moves
     * freely, then replans toward a target on another tile or faces one on the same tile.
     */
    private final void followPath() {
        if (this.target != null && this.state == 6 && Math.abs(this.target.getCenterX() - this.getCenterX()) <= 24 && Math.abs(this.target.getCenterY() - this.getCenterY()) <= 24) {
            this.setAnimation((byte)0, 24, false);
            return;
        }
        int newX = this.fixedX;
        int newY = this.fixedY;
        if (this.arrived || this.path == null) {
            newX = this.fixedX + (this.velX << 1);
            newY = this.fixedY + (this.velY << 1);
        } else if (this.path != null) {
            if (GameMap.toTileX(this.getCenterX()) != GameMap.pathTileX(this.path, this.nextPathIndex)) {
                newX = this.fixedX + (this.velX << 1);
            }
            if (GameMap.toTileY(this.getCenterY()) != GameMap.pathTileY(this.path, this.nextPathIndex)) {
                newY = this.fixedY + (this.velY << 1);
            }
        }
        this.fixedX = newX;
        this.fixedY = newY;
        if (this.arrived || this.path == null) {
            if (this.target != null) {
                if (GameMap.toTileX(this.getCenterX()) != GameMap.toTileX(this.target.getCenterX()) || GameMap.toTileY(this.getCenterY()) != GameMap.toTileY(this.target.getCenterY())) {
                    this.planPath(this.target.getCenterX(), this.target.getCenterY());
                } else {
                    this.aimAtUnit(this.target);
                }
            }
        } else {
            // Reaching the next path tile moves the route on one tile.
            if (GameMap.toTileX(this.getCenterX()) == GameMap.pathTileX(this.path, this.nextPathIndex) && GameMap.toTileY(this.getCenterY()) == GameMap.pathTileY(this.path, this.nextPathIndex)) {
                this.advancePathIndex();
                this.stepAlongPath();
            }
        }
    }

    /**
     * Offsets from the centre to the current waypoint's position; the End variants below give the
     * offset to its facing point.
     */
    private int deltaToWaypointX() {
        return -this.getCenterX() + this.getWaypointX(this.waypointIndex);
    }

    private int deltaToWaypointY() {
        return -this.getCenterY() + this.getWaypointY(this.waypointIndex);
    }

    private int deltaToWaypointEndX() {
        return -this.getCenterX() + this.getWaypointEndX(this.waypointIndex);
    }

    private int deltaToWaypointEndY() {
        return -this.getCenterY() + this.getWaypointEndY(this.waypointIndex);
    }

    // each waypoint holds four values: position x, y and the point to face x, y
    private int getWaypointX(int i) {
        return this.waypoints[i * 4 + 0];
    }

    private int getWaypointY(int i) {
        return this.waypoints[i * 4 + 1];
    }

    private int getWaypointEndX(int i) {
        return this.waypoints[i * 4 + 2];
    }

    private int getWaypointEndY(int i) {
        return this.waypoints[i * 4 + 3];
    }

    /**
     * Steps toward the waypoint position by one velocity step per axis, snapping onto it when the
     * step would reach or pass it. Example moving right toward x 101: fixedX 103082 plus 682 is
     * 103764, and 103764 >> 10 is 101, so setX places the unit on the waypoint instead. When both
     * axes match it waits in state 1, facing the waypoint's facing point.
     */
    private final void advanceToWaypoint() {
        int wx = this.getWaypointX(this.waypointIndex);
        int wy = this.getWaypointY(this.waypointIndex);
        int cx = this.getCenterX();
        int cy = this.getCenterY();
        if (cx != wx) {
            int next = this.fixedX + this.velX;
            if (cx < wx && next >> 10 >= wx || cx > wx && next >> 10 <= wx) {
                this.setX(wx);
            } else {
                this.fixedX = next;
            }
        }
        if (cy != wy) {
            int next = this.fixedY + this.velY;
            if (cy < wy && next >> 10 >= wy || cy > wy && next >> 10 <= wy) {
                this.setY(wy);
            } else {
                this.fixedY = next;
            }
        }
        if (wx == cx && wy == cy) {
            this.idleTicks = 0;
            this.state = 1;
            this.aimAtWaypoint();
            int dx = this.deltaToWaypointEndX();
            int dy = this.deltaToWaypointEndY();
            this.setTargetHeading(Vehicle.normalizeAngle(FixedMath.toDegrees(FixedMath.atan2(dy, dx)) >> 10));
        }
    }

    /**
     * Sets the goal heading, the arc of 40 degrees each side of it and a turn of 2 degrees per
     * tick the short way round. The goal is raised by 360 when below the heading, so the gap is
     * measured forward. Example: heading 10 and target 250 give a gap of 240, over 180, so it
     * turns by -2; heading 250 and target 10 give goal 370 and gap 120, so +2.
     */
    private void setTargetHeading(int angle) {
        this.targetHeading = angle;
        this.minAngle = Vehicle.normalizeAngle(this.targetHeading - 40);
        this.maxAngle = Vehicle.normalizeAngle(this.targetHeading + 40);
        int goal = this.targetHeading;
        if (this.targetHeading < this.heading) {
            goal += 360;
        }
        int diff = goal - this.heading;
        this.turnSpeed = 2;
        if (diff > 180) {
            this.turnSpeed = -2;
        }
    }

    /**
     * Asks GameMap.findPath for a route from the centre to (tx, ty) and starts along it from its
     * last entry toward the one before. A null result leaves path null and the indices unchanged.
     */
    private final void planPath(int tx, int ty) {
        this.arrived = false;
        this.path = GameMap.findPath(this.getCenterX(), this.getCenterY(), tx, ty);
        if (this.path != null) {
            this.pathIndex = this.path.size() - 1;
            this.nextPathIndex = this.pathIndex - 1;
            this.stepAlongPath();
        }
    }

    /**
     * Maps a heading to a facing in 90-degree sectors: [-45, 45) gives 3, [45, 135) gives 0, [135,
     * 225) gives 2 and the rest 1. Example: 100 degrees gives 0.
     */
    private final void setDirectionFromAngle(int angle) {
        int normalized;
        if ((normalized = Vehicle.normalizeAngle(angle)) >= -45 && normalized < 45) {
            this.setDirection((byte)3);
        } else if (normalized >= 45 && normalized < 135) {
            this.setDirection((byte)0);
        } else if (normalized >= 135 && normalized < 225) {
            this.setDirection((byte)2);
        } else {
            this.setDirection((byte)1);
        }
    }

    /**
     * Sets velocity and facing for the segment from tile pathIndex to tile nextPathIndex; vertical
     * movement decides the facing because it is set last. An axis with no change keeps its old
     * velocity. The arc is centred on the segment, and the run animation is used while chasing or
     * in states 9 and 15.
     */
    private final void stepAlongPath() {
        int fromX = GameMap.pathTileX(this.path, this.pathIndex);
        int fromY = GameMap.pathTileY(this.path, this.pathIndex);
        int toX = GameMap.pathTileX(this.path, this.nextPathIndex);
        int toY = GameMap.pathTileY(this.path, this.nextPathIndex);
        if (fromX < toX) {
            this.velX = 682;
            this.setDirection((byte)3);
        } else if (fromX > toX) {
            this.velX = -682;
            this.setDirection((byte)2);
        }
        if (fromY < toY) {
            this.velY = 682;
            this.setDirection((byte)0);
        } else if (fromY > toY) {
            this.velY = -682;
            this.setDirection((byte)1);
        }
        int angle = FixedMath.toDegrees(FixedMath.atan2(toY - fromY, toX - fromX)) >> 10;
        this.minAngle = Vehicle.normalizeAngle(angle - 40);
        this.maxAngle = Vehicle.normalizeAngle(angle + 40);
        if (!this.isChasing() && this.state != 9 && this.state != 15) {
            this.setAnimation((byte)0, Animations.walk[this.direction], true);
        } else {
            this.setAnimation((byte)0, Animations.run[this.direction], true);
        }
    }

    /**
     * Faces the waypoint position, or in state 1 its facing point, along the larger offset, with
     * ties going vertical. The velocity sign is set only on axes where the positions differ.
     */
    private final void aimAtWaypoint() {
        int cx = this.fixedX >> 10;
        int cy = this.fixedY >> 10;
        int tx;
        int ty;
        if (this.state == 1) {
            tx = this.getWaypointEndX(this.waypointIndex);
            ty = this.getWaypointEndY(this.waypointIndex);
        } else {
            tx = this.getWaypointX(this.waypointIndex);
            ty = this.getWaypointY(this.waypointIndex);
        }
        int dy = ty - cy;
        int dx = tx - cx;
        if (Math.abs(dy) >= Math.abs(dx)) {
            if (dy >= 0) {
                this.setDirection((byte)0);
            } else {
                this.setDirection((byte)1);
            }
        } else if (dx >= 0) {
            this.setDirection((byte)3);
        } else {
            this.setDirection((byte)2);
        }
        if (cx < tx) {
            this.velX = 682;
        } else if (cx > tx) {
            this.velX = -682;
        }
        if (cy < ty) {
            this.velY = 682;
        } else if (cy > ty) {
            this.velY = -682;
        }
        if (!this.isChasing() && this.state != 9 && this.state != 15) {
            this.setAnimation((byte)0, Animations.walk[this.direction], true);
        } else {
            this.setAnimation((byte)0, Animations.run[this.direction], true);
        }
    }

    /**
     * Faces the target without changing the velocity; with no target nothing changes.
     */
    private final void aimAtTarget() {
        if (this.target == null) {
            return;
        }
        int dx = this.target.getCenterX() - this.getCenterX();
        int dy = this.target.getCenterY() - this.getCenterY();
        this.setDirectionFromAngle(FixedMath.toDegrees(FixedMath.atan2(dy, dx)) >> 10);
    }

    /**
     * Faces the unit and sets both velocities toward it, where a zero offset on an axis gives
     * -682. With null it falls back to aimAtWaypoint.
     */
    private final void aimAtUnit(PlayerUnit other) {
        if (other == null) {
            this.aimAtWaypoint();
            return;
        }
        int dx = other.getCenterX() - this.getCenterX();
        int dy = other.getCenterY() - this.getCenterY();
        this.setDirectionFromAngle(FixedMath.toDegrees(FixedMath.atan2(dy, dx)) >> 10);
        this.velX = dx > 0 ? 682 : -682;
        this.velY = dy > 0 ? 682 : -682;
        if (!this.isChasing() && this.state != 9 && this.state != 15) {
            this.setAnimation((byte)0, Animations.walk[this.direction], true);
        } else {
            this.setAnimation((byte)0, Animations.run[this.direction], true);
        }
    }

    /**
     * Moves on to the next path tile. Before the last tile it aims at the one after; at index 0 it
     * marks the route finished and faces the target, if any.
     */
    private final void advancePathIndex() {
        this.pathIndex = this.nextPathIndex;
        if (this.nextPathIndex > 0) {
            --this.nextPathIndex;
            this.stepAlongPath();
        } else {
            this.nextPathIndex = 0;
            this.arrived = true;
            if (this.target != null) {
                this.aimAtUnit(this.target);
            }
        }
    }

    /**
     * Only phase 7 draws; shots and header objects draw nothing here.
     */
    public final void draw(Graphics g, long time, int offsetX, int offsetY, boolean refresh) {
        switch (this.phase) {
            case 7: {
                this.drawSprite(g, time, offsetX, offsetY);
            }
        }
    }

    /**
     * Picks a sprite frame for a heading. Adding 22 centres the 45-degree sectors on the
     * directions, and frames 5, 6 and 7 fold to 3, 2 and 1. Examples: 90 gives 112, sector 2,
     * frame 4, offset 0; 0 gives sector 0, frame 6 folded to 2, offset 2; -80 gives -58, then 302,
     * sector 6, frame 0.
     */
    private int angleToFrame(int angle) {
        angle += 22;
        if (angle < 0) {
            angle += 360;
        }
        int sector = angle / 45;
        switch (sector) {
            case 0:
            case 1:
            case 7: {
                this.frameOffset = 2;
                break;
            }
            default: {
                this.frameOffset = 0;
            }
        }
        int frame = (6 - sector) % 8;
        if (frame < 0) {
            frame += 8;
        }
        // eight directions are folded onto five frames
        if (frame > 4) {
            frame -= frame % 4 * 2;
        }
        return frame;
    }

    /**
     * States 1 and 2 show a still frame chosen from the heading, so the sweep can be seen.
     * Otherwise drawMode picks how to draw: 0 plays the animation and sets animationDone when a
     * non-looping one returns -1, 1 draws animation as a single frame index (96 for a down unit),
     * and 2 draws its last frame.
     */
    private final void drawSprite(Graphics g, long now, int offsetX, int offsetY) {
        long elapsed = now - super.stateTime;
        g.setClip(0, 0, 128, 128);
        if (this.state == 2 || this.state == 1) {
            int frameIndex = this.angleToFrame(this.heading);
            GameCanvas.enemySprites.drawFrame(g, frameIndex, this.getCenterX() - offsetX, this.getCenterY() - offsetY, this.frameOffset);
        } else {
            switch (this.drawMode) {
                case 0: {
                    if (this.looping) {
                        this.frameResult = GameCanvas.enemySprites.draw(g, this.animation, elapsed, this.getCenterX() - offsetX, this.getCenterY() - offsetY, this.flip, this.looping);
                        break;
                    }
                    this.frameResult = GameCanvas.enemySprites.draw(g, this.animation, elapsed, this.getCenterX() - offsetX, this.getCenterY() - offsetY, this.flip, this.looping);
                    if (this.frameResult != -1) break;
                    this.animationDone = true;
                    break;
                }
                case 1: {
                    GameCanvas.enemySprites.drawFrame(g, this.animation, this.getCenterX() - offsetX, this.getCenterY() - offsetY, this.flip);
                    break;
                }
                case 2: {
                    GameCanvas.enemySprites.drawLastFrame(g, this.animation, this.getCenterX() - offsetX, this.getCenterY() - offsetY, this.flip);
                }
            }
        }
        // The overlay is drawn last and its result replaces animationDone; only effect 26 plays
        // once, and the others loop.
        if (this.effectId != -1) {
            this.frameResult = GameCanvas.enemySprites.draw(g, this.effectId, elapsed, this.getCenterX() - offsetX, this.getCenterY() - offsetY, 0, this.effectId != 26);
            this.animationDone = this.frameResult == -1;
        }
    }

    /**
     * Signed gap between the heading and an angle, used by canSeePoint's 20-degree test.
     */
    private int getHeadingDelta(int angle) {
        return Vehicle.normalizeAngle(this.heading - angle);
    }

    /**
     * Moves an angle into [-90, 270) with at most one shift of 360, so only inputs from -450 up to
     * 629 land in range. Examples: -110 gives 250, and 270 gives -90.
     */
    private static int normalizeAngle(int i) {
        if (i < -90) {
            i += 360;
        } else if (i >= 270) {
            i -= 360;
        }
        return i;
    }

    /**
     * Reads one placed-object record: a skipped byte, 8 header bytes, then x and y as ints. bs[0]
     * is the kind: 0 sets the start point when bs[1] is 0, 6 records spawnX and spawnY and returns
     * a phase-3 object, and 8 spawns an object with bs[5]. Every other kind returns null, as does
     * any exception, after it is printed.
     */
    public static final Vehicle readUnit(DataInputStream dataInputStream) {
        try {
            dataInputStream.readByte();
            byte[] bs = new byte[8];
            dataInputStream.read(bs);
            int posX = dataInputStream.readInt();
            int posY = dataInputStream.readInt();
            if (bs[0] == 0) {
                if (bs[1] == 0) {
                    GameMap.setStartPoint(bs[1], posX, posY);
                }
                return null;
            }
            if (bs[0] == 6) {
                spawnX = posX;
                spawnY = posY;
                Vehicle unit = new Vehicle();
                unit.loadHeader(posX, posY, bs[0], bs);
                return unit;
            }
            if (bs[0] == 8) {
                GameCanvas.spawnObject(posX, posY, bs[5]);
                return null;
            }
            Vehicle unit = new Vehicle();
            unit.loadHeader(posX, posY, bs[0], bs);
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a patrol record: two skipped bytes, turnFactor, life and delayFactor, x and y as ints,
     * a waypoint count, then four bytes per waypoint in tile units turned into tile centres by b *
     * 16 + 8, so 3 becomes 56. The array holds 20 ints, five waypoints. Each unit read is counted
     * in vehicleCount, and an IOException gives null.
     */
    public static final Vehicle readVehicle(DataInputStream dataInputStream) {
        int[] waypoints = new int[20];
        try {
            dataInputStream.readByte();
            dataInputStream.skip(1L);
            byte turnFactor = dataInputStream.readByte();
            byte life = dataInputStream.readByte();
            byte delayFactor = dataInputStream.readByte();
            int posX = dataInputStream.readInt();
            int posY = dataInputStream.readInt();
            byte waypointCount = dataInputStream.readByte();
            for (int j = 0; j < waypointCount * 4; ++j) {
                waypoints[j] = dataInputStream.readByte() * 16 + 8;
            }
            Vehicle unit = new Vehicle();
            unit.initPatrol(life, delayFactor, turnFactor, posX, posY, waypointCount, waypoints);
            ++GameCanvas.vehicleCount;
            return unit;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // A unit in the saved game ("gd"): 17 bytes.
    public final void writeSaved(DataOutputStream out) throws IOException {
        // The field order here must match readSaved.
        out.writeBoolean(this.active);
        out.writeByte(this.phase);
        out.writeByte(this.state);
        out.writeInt(this.fixedX);
        out.writeInt(this.fixedY);
        out.writeByte(this.direction);
        out.writeInt(this.health);
        out.writeBoolean(this.engaged);
    }

    // A chase or a path is not kept: a soldier who was down stays down, one who was hurt or
    // falling goes on from there, any other walks back to his patrol from where he stands.
    public final void readSaved(DataInputStream in) throws IOException {
        // Read in writeSaved's order; setDirection restores flip along with the facing.
        this.active = in.readBoolean();
        this.phase = in.readByte();
        byte saved = in.readByte();
        this.fixedX = in.readInt();
        this.fixedY = in.readInt();
        this.setDirection(in.readByte());
        this.health = in.readInt();
        this.engaged = in.readBoolean();
        // Only patrol units rebuild a state; other phases keep just the fields read.
        if (this.phase != 7) {
            return;
        }
        long now = GameMap.currentTime();
        if (saved == 12) {
            this.setState((byte)12, now);
            this.setAnimation((byte)1, 96, false);
        } else if (saved == 10 || saved == 11) {
            this.setState(saved, now);
            this.setAnimation((byte)0, (saved == 11 ? Animations.die : Animations.hurt)[this.direction], false);
        } else {
            // back to the patrol on a path
            this.setState((byte)9, now);
            // waypointIndex is not in the record, so the route leads to the index this object
            // already holds.
            this.planPath(this.getWaypointX(this.waypointIndex), this.getWaypointY(this.waypointIndex));
        }
    }

}
