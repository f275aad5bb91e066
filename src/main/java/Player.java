/**
 * Runs a player-controlled sprite as a per-tick state machine whose current state is held in
 * action. tick first turns the shared pendingCommand into a state change, then moves the sprite
 * for that state, advances its animation, and applies the hazard, pickup and stamina rules. update
 * later applies transitions deferred through state 6, respawns after state 8 and ends state 16.
 * The probe methods canDrop, canAttack and isBlocked each move the sprite onto a small test box,
 * read TileMap tile types and overlapping movers, then restore position and frame size before
 * returning. Jumps rise through the static height pattern from its last entry to its first, fall
 * through it forward, then switch to a fixed-speed fall, and knockBack saves the interrupted state
 * in inherited fields so state 22 can resume it.
 */
public class Player extends Sprite {

    /**
     * Static, so shared by every Player: respawn takes one away, a type-16 pickup adds one, and
     * resetState puts it back to 3.
     */
    public static byte lives = 3;
    /**
     * Shared cap on energy: collectItem clamps type-14 healing to it, a type-18 pickup raises it
     * by 35 and refills energy, and resetState restores 250.
     */
    public static short maxEnergy = 250;
    /**
     * Shared stamina cap: each boost adds 35, so three boosts from 250 give 355, and tick only
     * regenerates stamina while it is below this value.
     */
    public static short maxStamina = 250;
    public static long totalTime = 0L;

    /**
     * Index into pattern for jumps. setState(3) starts it at pattern.length + 2 and the rise
     * counts it down, the fall counts it up, and the fall stops raising it once it reaches 12.
     */
    public byte patternIndex;
    /**
     * Target state and facing for the deferred switch: queueAction and pickUp store them with
     * action 6, and update applies them.
     */
    public byte queuedAction = 0;
    public byte queuedFacing = 1;

    /**
     * Shared input slot read by tick, where -1 means no command. Commands 2 (on its crouch-state
     * path) and 4 clear it inside tick, and respawn clears it too.
     */
    public static byte pendingCommand = -1;
    /**
     * Short counter: each type-13 pickup adds 33 through a (short) cast, so totals past 32767 wrap
     * to negative values.
     */
    public static short score;

    /**
     * Counts airborne ticks in state 7. setState(7) zeroes it, and each state-7 tick without a
     * landing adds one.
     */
    public byte stepCount = 0;
    /**
     * With the default 3, the fourth airborne tick in state 7 sets forceReturn, and landing then
     * goes to state 8 instead of back to state 0.
     */
    public static byte maxSteps = 3;
    public static boolean forceReturn = false;
    /**
     * Vertical step per jump tick, multiplied by 4 pixels. Rising reads indices 5 down to 0 (12,
     * 8, 8, 8, 4, 12 px, total 52) and falling reads 0 up to 5, covering the same 52 px.
     */
    public static byte[] pattern = new byte[]{3, 1, 2, 2, 2, 3};

    /**
     * Set only when canDrop or canAttack finds an overlapping type-6 mover while the action is 0,
     * 1 or 2. Command 4 needs it before it can enter the kind-3 pushing mode.
     */
    boolean foundTarget = false;
    /**
     * Direction the sprite had when the type-6 mover was found. Command 4 only starts pushing when
     * this equals facing, and commands 0 and 1 use it to choose between actions 17/18 and 19/20.
     */
    byte targetSide = 0;
    /**
     * Index into TileMap.movers of the found mover. Pushing moves that mover, and canDrop reads
     * its x for actions 17 and 18.
     */
    int targetIndex = 0;

    /**
     * While set, tick calls collectItem every tick, and update clears it.
     */
    boolean pendingPickup = false;
    /**
     * Index into TileMap.fixedObjects of the item that collectItem reads.
     */
    int pickupIndex = 0;

    boolean paused = false;
    /**
     * Sprite launched by fireCompanion. The constructor creates it unspawned, so it stays hidden
     * until the first shot.
     */
    public Sprite companion = null;

    public byte action;
    /**
     * Upgrade level from 0 to 3, raised by boost. fireCompanion needs it above 0 and uses it for
     * the companion's range and animation.
     */
    public byte level;
    /**
     * spawn sets it to 6, and boost adds level * 6 after each level-up.
     */
    public short bonusTimer;

    /**
     * Set by fireCompanion. While it is true, tick stops regenerating stamina, so no second shot
     * can reach the full-stamina requirement.
     */
    boolean cooldownLock = false;
    /**
     * Starts at maxStamina. fireCompanion needs it exactly equal to maxStamina and then empties
     * it, and tick adds one per tick back up to the cap.
     */
    public short stamina;

    /**
     * Set to 3 by states 3, 5 and 7 and to 0 by state 0. Air-drift commands require it to be 3,
     * and landing ticks count it down, leaving the landing after the third tick that finds ground.
     */
    byte attacksLeft = 0;

    /**
     * Shared count raised by type-15 pickups and zeroed by resetState.
     */
    public static byte skulls = 0;
    public static byte goldBars = 0;


    /**
     * Passes id as both of the first two Sprite arguments, builds the companion, and fills stamina
     * from the shared cap.
     */
    public Player(byte id) {
        super(id, id, 0, 0, (byte) -1, (byte) -1, (short) 100, (short) 0, (short) 0);
        stamina = maxStamina;
        // maxEnergy is passed as a short value, so the companion gets the cap in force at
        // construction time.
        companion = new Sprite((byte) 25, (byte) 1, 10, 10, (byte) 7, (byte) 0, maxEnergy, (short) 0, (short) 10);
        companion.spawned = false;
    }

    /**
     * Puts the sprite at the given point, records it as the new start point for respawn, and sets
     * it standing facing right.
     */
    public void spawn(int tx, int ty) {
        // The camera is set before startX and baseY are overwritten, so it gets the earlier start
        // point. When respawn passes startX and baseY, both values are the same.
        GameCanvas.cameraX = startX;
        GameCanvas.cameraY = baseY;
        moveTo(tx, ty);
        startX = tx;
        baseY = ty;
        spawned = true;
        patternIndex = 0;
        // setState(0) below also sets animation 4 for facing 1, because facing has just been set
        // to 1.
        setAnimation(this, (byte) 4, true, (byte) -1);
        direction = 1;
        facing = 1;
        setState((byte) 0);
        // Resets the value that boost adds to.
        bonusTimer = 6;
    }


    /**
     * Returns the shared run counters, both caps and the level to their starting values. Position,
     * state and stamina are left alone.
     */
    public void resetState() {
        lives = 3;
        // A chained assignment: both caps become 250 before energy is refilled from maxEnergy.
        maxEnergy = maxStamina = 250;
        energy = maxEnergy;
        score = 0;
        countdown = 0;
        skulls = 0;
        goldBars = 0;
        level = 0;
    }

    /**
     * Raises level up to 3 and refills stamina to the new cap. Example: from level 1, level
     * becomes 2, bonusTimer gains 12 and maxStamina gains 35.
     */
    public void boost() {
        if (level < 3) {
            level++;
            bonusTimer += level * 6;
            maxStamina += 35;
            stamina = maxStamina;
        }
    }


    /**
     * Returns true when the sprite may step ahead. It places two tile probes and a thin test box
     * ahead of the sprite, chosen by direction and action, and rejects the step if either probe
     * lands on tile type 0 or 2, unless a qualifying mover overlaps the box. As side effects it
     * resets foundTarget and may record a type-6 mover in targetIndex and targetSide. Position and
     * frame size are restored before it returns.
     */
    public boolean canDrop() {
        int ox = posX;
        int oy = posY;
        short ofrW = frameWidth;
        short ofrH = frameHeight;
        // The inherited targetX, targetY, spawnX and spawnY act as scratch for the test box's x,
        // y, width and height. They default to the current position and full frame size.
        targetX = posX;
        targetY = posY;
        spawnX = frameWidth;
        spawnY = frameHeight;
        int footX = 0;
        int footY = 0;
        int offX = 0;
        int offMid = 0;
        // pick two probe points ahead of the sprite depending on its direction and action
        switch (direction) {
            case -1:
                if (action == 3) {
                    footX = posX;
                    footY = posY - frameHeight - 4;
                    offX = footX;
                    offMid = posY - (frameHeight >> 1);
                } else if (action == 7) {
                    footX = posX + 4;
                    footY = posY - (frameHeight >> 1) - (frameHeight >> 2);
                    offX = footX;
                    offMid = posY + 2;
                } else if (action == 5) {
                    footX = posX;
                    footY = posY;
                    offX = footX;
                    offMid = posY - (frameHeight >> 1);
                } else if (action == 17) {
                    // During action 17 the x is moved to the pushed mover's x so the probes sit
                    // beside it. The original posX saved in ox is restored at the end.
                    posX = TileMap.movers[targetIndex].posX;
                    footX = posX - 2;
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                } else if (action == 19) {
                    footX = posX - 2;
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                } else {
                    footX = posX - 4;
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                }
                // The test box becomes 1 pixel wide and 4 pixels to the left of the sprite.
                targetX = posX - 4;
                spawnX = 1;
                // In kind 1 with action 14, the left-facing probes and test box move to the
                // sprite's right edge.
                if (kind == 1 && action == 14) {
                    footX = posX + frameWidth;
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                    targetX = posX + frameWidth;
                    spawnX = 1;
                }
                break;
            case 0:
                if (action == 3) {
                    footX = posX + 4;
                    footY = posY - frameHeight - 2;
                    offX = posX + (frameWidth >> 1) + (frameWidth >> 2);
                    offMid = footY;
                } else {
                    if (action == 5) {
                        // This break leaves the whole switch, so the probes stay at (0, 0), and
                        // the test box keeps the sprite's x and full width.
                        break;
                    }
                    // Actions 10 to 12 with direction 0 probe the row above the head. Command 2
                    // relies on this to test for headroom.
                    if (action == 10 || action == 12 || action == 11) {
                        footX = posX + 4;
                        footY = posY - frameHeight - 4;
                        offX = posX + (frameWidth >> 1) + (frameWidth >> 2);
                        offMid = footY;
                    }
                }
                // Direction 0 gives a 1-pixel-wide box at the sprite's left edge.
                targetX = posX;
                spawnX = 1;
                break;
            case 1:
                if (action == 3) {
                    footX = posX + frameWidth;
                    footY = posY - frameHeight - 4;
                    offX = footX;
                    offMid = posY - (frameHeight >> 1);
                } else if (action == 7) {
                    footX = posX + frameWidth + 4;
                    footY = posY - (frameHeight >> 1) - (frameHeight >> 2);
                    offX = footX;
                    offMid = posY + 2;
                } else if (action == 5) {
                    footX = posX + frameWidth;
                    footY = posY;
                    offX = footX;
                    offMid = posY - (frameHeight >> 1);
                } else if (action == 18) {
                    // frameWidth is temporarily 24 for action 18, so both the probe x and targetX
                    // (posX + 26) use 24. The saved width is restored at the end.
                    frameWidth = 24;
                    footX = TileMap.movers[targetIndex].posX + frameWidth;
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                } else if (action == 20) {
                    footX = posX + frameWidth;
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                } else {
                    footX = posX + frameWidth + 4;
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                }
                targetX = posX + frameWidth + 2;
                spawnX = 1;
                // In kind 1, actions 13 and 14 move the right-facing probes and box to x - 4 and
                // 3/4 of the width respectively.
                if (kind == 1 && action == 13) {
                    footX = posX - 4;
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                    targetX = posX - 4;
                    spawnX = 1;
                }
                if (kind == 1 && action == 14) {
                    footX = posX + (frameWidth >> 1) + (frameWidth >> 2);
                    footY = posY - frameHeight;
                    offX = footX;
                    offMid = posY - 4;
                    targetX = posX + (frameWidth >> 1) + (frameWidth >> 2);
                    spawnX = 1;
                }
                break;
            default:
                break;
        }
        // Both probes are read before the sprite is moved onto the test box, so they use the
        // original position.
        byte tileBelow = TileMap.mapTiles[TileMap.cellIndex(footX, footY)];
        byte tileMid = TileMap.mapTiles[TileMap.cellIndex(offX, offMid)];
        // blocked starts true and means the move is allowed, despite its name. A type 0 or 2 tile
        // at either probe turns it false.
        boolean blocked = true;
        if (TileMap.getTileType((int) tileBelow) == 0 || TileMap.getTileType((int) tileBelow) == 2) {
            blocked = false;
        } else if (TileMap.getTileType((int) tileMid) == 0 || TileMap.getTileType((int) tileMid) == 2) {
            blocked = false;
        }
        // The box is lifted 8 pixels, and its height is the original frameHeight held in spawnY.
        targetY = posY - 8;
        posX = targetX;
        posY = targetY;
        frameWidth = spawnX;
        frameHeight = spawnY;
        // Cleared before the scan, so foundTarget describes only this call.
        foundTarget = false;
        for (int k = 0; k < TileMap.moverCount; k++) {
            Sprite mover = TileMap.movers[k];
            // Only overlapping active movers of types 43, 7, 6 or 31 to 33 can change the result,
            // and each of them turns it back to true.
            if (mover.active && GameCanvas.collides(this, mover) && (mover.type == 43 || mover.type == 7 || mover.type == 6 || (mover.type >= 31 && mover.type <= 33))) {
                if (mover.type == 6 && (action == 1 || action == 2 || action == 0)) {
                    // oy is compared, not posY, because posY is 8 pixels higher at this point. A
                    // mover only counts as a target when its y equals the sprite's real y.
                    if (oy == mover.posY) {
                        foundTarget = true;
                        targetSide = direction;
                        targetIndex = k;
                        blocked = false;
                    } else {
                        blocked = false;
                    }
                } else if (kind != 3) {
                    blocked = false;
                }
            }
        }
        // Restores the real position and size, so callers see no movement from the probe.
        posX = ox;
        posY = oy;
        frameWidth = ofrW;
        frameHeight = ofrH;
        return blocked;
    }

    /**
     * Same probe scheme and return meaning as canDrop, but the probes are chosen from dir, not
     * direction. Direction 0 only places probes during action 3, above the head; otherwise both
     * probes read cell (0, 0). Unlike canDrop, an overlapping mover in kind 3 forces the result to
     * false, and a type-6 mover is recorded without the y match.
     */
    public boolean canAttack(byte dir) {
        int ox = posX;
        int oy = posY;
        short ofrW = frameWidth;
        short ofrH = frameHeight;
        targetX = posX;
        targetY = posY;
        spawnX = frameWidth;
        spawnY = frameHeight;
        int footX = 0;
        int footY = 0;
        int offX = 0;
        int offMid = 0;
        switch (dir) {
            case -1:
                footX = posX;
                footY = posY - frameHeight + 4;
                offX = footX;
                offMid = posY - (frameHeight >> 1);
                targetX = posX - 4;
                spawnX = 1;
                break;
            case 0:
                // With dir 0 and action 3, the two probes sit 2 pixels above the head, one at x +
                // 8 and one at mid-width.
                if (action == 3) {
                    footX = posX + 8;
                    footY = posY - frameHeight - 2;
                    offX = posX + (frameWidth >> 1);
                    offMid = footY;
                    targetX = posX + (frameWidth >> 1);
                    spawnX = 1;
                }
                break;
            case 1:
                footX = posX + frameWidth;
                footY = posY - frameHeight + 4;
                offX = footX;
                offMid = posY - (frameHeight >> 1);
                targetX = posX + frameWidth + 2;
                spawnX = 1;
                break;
            default:
                break;
        }
        // Tile types 0 and 2 at either probe make the result false, exactly as in canDrop.
        byte tileBelow = TileMap.mapTiles[TileMap.cellIndex(footX, footY)];
        byte tileMid = TileMap.mapTiles[TileMap.cellIndex(offX, offMid)];
        boolean blocked = true;
        if (TileMap.getTileType((int) tileBelow) == 0 || TileMap.getTileType((int) tileBelow) == 2) {
            blocked = false;
        } else if (TileMap.getTileType((int) tileMid) == 0 || TileMap.getTileType((int) tileMid) == 2) {
            blocked = false;
        }
        targetY = posY - 8;
        posX = targetX;
        posY = targetY;
        frameWidth = spawnX;
        frameHeight = spawnY;
        foundTarget = false;
        for (int k = 0; k < TileMap.moverCount; k++) {
            Sprite mover = TileMap.movers[k];
            if (mover.active && GameCanvas.collides(this, mover) && (mover.type == 43 || mover.type == 7 || mover.type == 6 || (mover.type >= 31 && mover.type <= 33))) {
                // Records the mover as a target regardless of its y, unlike canDrop.
                if (mover.type == 6 && (action == 1 || action == 2 || action == 0)) {
                    foundTarget = true;
                    targetSide = direction;
                    targetIndex = k;
                    blocked = false;
                } else if (kind == 3) {
                    blocked = true;
                } else {
                    blocked = false;
                }
            }
        }
        posX = ox;
        posY = oy;
        frameWidth = ofrW;
        frameHeight = ofrH;
        return blocked;
    }

    /**
     * Starts a free fall if nothing supports the feet. It sets state 7, replaces the animation
     * without restarting it, and nudges x by 4 toward direction. Any direction other than 1 takes
     * the left branch.
     */
    public void drop() {
        if (!isBlocked()) {
            facing = direction;
            patternIndex = 0;
            setState((byte) 7);
            if (direction == 1) {
                setAnimation(this, (byte) 40, false, (byte) -1);
                // Example: posX 100 with direction 1 moves to 104 before falling straight down,
                // because direction is then set to 0.
                moveTo(posX + 4, posY);
            } else {
                setAnimation(this, (byte) 41, false, (byte) -1);
                moveTo(posX - 4, posY);
            }
            direction = 0;
        }
    }

    /**
     * Returns true when the sprite has support at its foot row posY. Support is any of three tile
     * probes on a type other than 3, or an overlapping type-6 mover, or a type-7 mover on frame 0
     * or 1. Position and size are restored afterwards.
     */
    public boolean isBlocked() {
        boolean blocked = false;
        int ox = posX;
        int oy = posY;
        short offW = frameWidth;
        short offH = frameHeight;
        // For actions 17 to 20 the callers set posX to an exact probe point first, so the
        // per-frame x offset from Sprite.frameValue is not added.
        if (!(action == 18 || action == 17 || action == 20 || action == 19)) {
            posX += Sprite.frameValue(type, frameId, 4);
        }
        // Probes at 4 pixels inside each edge and at the center. Example: posX 100 and width 24
        // probe x = 120, 104 and 112.
        byte tileRight = TileMap.mapTiles[TileMap.cellIndex((posX + frameWidth) - 4, posY)];
        byte tileLeft = TileMap.mapTiles[TileMap.cellIndex(posX + 4, posY)];
        byte tileCenter = TileMap.mapTiles[TileMap.cellIndex(posX + (frameWidth >> 1), posY)];
        if (TileMap.getTileType((int) tileRight) != 3) {
            blocked = true;
        } else if (TileMap.getTileType((int) tileLeft) != 3) {
            blocked = true;
        } else if (TileMap.getTileType((int) tileCenter) != 3) {
            blocked = true;
        }
        // Cuts the height to 1 so the mover overlap test uses only a one-pixel-high box.
        frameHeight = 1;
        for (int k = 0; k < TileMap.moverCount; k++) {
            Sprite mover = TileMap.movers[k];
            // Ignored entirely in kind 3, so a pushed block never counts as ground.
            if (mover.active && GameCanvas.collides(this, mover) && (((mover.type != 7 || mover.frameId <= 1) && kind != 3 && mover.type >= 6 && mover.type <= 7))) {
                blocked = true;
            }
        }
        posX = ox;
        posY = oy;
        frameWidth = offW;
        frameHeight = offH;
        return blocked;
    }

    /**
     * Tests only the tile under the center of the foot row. tick puts the sprite in state 8 when
     * it is type 2, the same type that canDrop treats as an obstruction.
     */
    public boolean isOnDeadlyTile() {
        boolean onDeadlyTile = false;
        if (TileMap.getTileType((int) TileMap.mapTiles[TileMap.cellIndex(posX + (frameWidth >> 1), posY)]) == 2) {
            onDeadlyTile = true;
        }
        return onDeadlyTile;
    }

    /**
     * Enters a state by setting action, kind, counters and the facing-specific animation; unlisted
     * values only clear enabled. Some cases read the previous action before overwriting it, so the
     * order inside each case matters.
     */
    public void setState(byte state) {
        // tick later replaces this with the result of Sprite.advanceFrame.
        this.enabled = false;
        switch (state) {
            case 0:
                action = 0;
                direction = facing;
                patternIndex = 0;
                attacksLeft = 0;
                if (facing == 1) {
                    setAnimation(this, (byte) 4, true, (byte) -1);
                } else {
                    setAnimation(this, (byte) 5, true, (byte) -1);
                }
                this.kind = 0;
                break;
            case 3:
                // With the six-entry pattern this is 8. The next rise ticks at 8, 7 and 6 hold in
                // place with animation 6/7, and the six after that climb.
                patternIndex = (byte) (pattern.length + 2);
                attacksLeft = 3;
                action = 3;
                this.kind = 0;
                break;
            case 4:
                if (facing == 1) {
                    setAnimation(this, (byte) 42, true, (byte) -1);
                } else {
                    setAnimation(this, (byte) 43, true, (byte) -1);
                }
                action = 4;
                break;
            case 5:
                action = 5;
                if (facing == 1) {
                    setAnimation(this, (byte) 2, true, (byte) -1);
                } else {
                    setAnimation(this, (byte) 3, true, (byte) -1);
                }
                attacksLeft = 3;
                this.kind = 0;
                break;
            case 7:
                stepCount = 0;
                forceReturn = false;
                action = 7;
                attacksLeft = 3;
                this.kind = 0;
                if (facing == 1) {
                    setAnimation(this, (byte) 40, true, (byte) -1);
                    break;
                } else {
                    setAnimation(this, (byte) 41, true, (byte) -1);
                    break;
                }
            case 8:
                // The action test runs before action becomes 8, so it sees the previous state.
                // After actions 10 to 12 the animation jumps ahead to frame 4.
                setAnimation(this, (byte) 16, true, (byte) 1);
                if (action == 10 || action == 11 || action == 12) {
                    frameIndex = 4;
                    frameId = (byte) Sprite.frames[type][animation][frameIndex];
                }
                this.kind = 0;
                action = 8;
                break;
            case 9:
                if (facing == 1) {
                    setAnimation(this, (byte) 34, true, (byte) -1);
                } else {
                    setAnimation(this, (byte) 35, true, (byte) -1);
                }
                action = 9;
                this.kind = (byte) 1;
                break;
            case 10:
                if (facing == 1) {
                    setAnimation(this, (byte) 26, true, (byte) -1);
                } else {
                    setAnimation(this, (byte) 27, true, (byte) -1);
                }
                action = 10;
                this.kind = 0;
                break;
            case 15:
                if (facing == 1) {
                    setAnimation(this, (byte) 38, true, (byte) -1);
                } else {
                    setAnimation(this, (byte) 39, true, (byte) -1);
                }
                action = (byte) 15;
                break;
            case 16:
                // Values 81 to 99 pick animation 12/13, about 19 in 100 calls.
                // Math.abs(Integer.MIN_VALUE) stays negative, so that value falls to 14/15.
                if (Math.abs(GameData.random.nextInt()) % 100 > 80) {
                    if (facing == 1) {
                        setAnimation(this, (byte) 12, true, (byte) -1);
                    } else {
                        setAnimation(this, (byte) 13, true, (byte) -1);
                    }
                } else if (facing == 1) {
                    setAnimation(this, (byte) 14, true, (byte) -1);
                } else {
                    setAnimation(this, (byte) 15, true, (byte) -1);
                }
                action = (byte) 16;
                break;
            case 22:
                // Here too action still holds the state being interrupted, which decides between
                // animations 26/27 and 50/51.
                if (action == 10 || action == 11 || action == 12) {
                    if (facing == 1) {
                        setAnimation(this, (byte) 26, true, (byte) -1);
                    } else {
                        setAnimation(this, (byte) 27, true, (byte) -1);
                    }
                } else if (facing == 1) {
                    setAnimation(this, (byte) 50, true, (byte) -1);
                } else {
                    setAnimation(this, (byte) 51, true, (byte) -1);
                }
                action = 22;
                this.kind = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Starts a deferred switch to state act. It plays a transition animation chosen from the
     * current action, kind and current facing, then sets action 6, which tick leaves alone until
     * update applies act with face.
     */
    public void queueAction(byte act, byte face) {
        switch (act) {
            case 0:
                if (action == 0 || action == 1 || action == 2) {
                    if (facing == 1) {
                        setAnimation(this, (byte) 18, true, (byte) -1);
                    } else {
                        setAnimation(this, (byte) 19, true, (byte) -1);
                    }
                } else if (action == 7 || action == 5 || action == 10 || action == 11 || action == 12) {
                    if (facing == 1) {
                        setAnimation(this, (byte) 28, true, (byte) -1);
                    } else {
                        setAnimation(this, (byte) 29, true, (byte) -1);
                    }
                    // Landing from actions 5 or 7 plays sound 12, but coming from 10 to 12 does
                    // not.
                    if (!(action == 10 || action == 11 || action == 12)) {
                        GameData.playSfx((byte) 12);
                    }
                } else if (this.kind == 1) {
                    if (facing == 1) {
                        setAnimation(this, (byte) 32, true, (byte) -1);
                    } else {
                        setAnimation(this, (byte) 33, true, (byte) -1);
                    }
                }
                break;
            case 9:
                if (action == 0 || action == 1 || action == 2) {
                    if (facing == 1) {
                        setAnimation(this, (byte) 30, true, (byte) -1);
                    } else {
                        setAnimation(this, (byte) 31, true, (byte) -1);
                    }
                    break;
                }
                break;
            case 10:
                if (action == 0 || action == 1 || action == 2) {
                    if (facing == 1) {
                        setAnimation(this, (byte) 10, true, (byte) -1);
                    } else {
                        setAnimation(this, (byte) 11, true, (byte) -1);
                    }
                } else if (action == 10 || action == 11 || action == 12) {
                    if (facing == 1) {
                        setAnimation(this, (byte) 20, true, (byte) -1);
                    } else {
                        setAnimation(this, (byte) 21, true, (byte) -1);
                    }
                }
                break;
            default:
                break;
        }
        // Set on every call, even when act matched no animation case.
        action = 6;
        queuedAction = act;
        queuedFacing = face;
    }

    /**
     * Applies the reward of the item at pickupIndex, but only while the sprite shows frame 20 or
     * 62 and the item is active. Every successful call also spawns an effect at the item's
     * position.
     */
    public void collectItem() {
        Sprite item = TileMap.fixedObjects[pickupIndex];
        if ((frameId == 20 || frameId == 62) && item.active) {
            switch (item.type) {
                case 13:
                    // Example: at 32750 one gold bar gives 32783, which the short cast wraps to
                    // -32753.
                    score = (short) (score + 33);
                    goldBars = (byte) (goldBars + 1);
                    GameData.playSfx((byte) 2);
                    break;
                case 14:
                    // Heals by 50, capped. Example: 230 of 250 becomes 280 and is clamped to 250.
                    energy = (short) (energy + 50);
                    if (energy > maxEnergy) {
                        energy = maxEnergy;
                    }
                    GameData.playSfx((byte) 1);
                    break;
                case 15:
                    skulls = (byte) (skulls + 1);
                    GameData.playSfx((byte) 4);
                    break;
                case 16:
                    // The done flag lets the extra life, boost and energy upgrade apply once per
                    // item. Later pickups only replay the sound and effect.
                    if (!item.done) {
                        lives = (byte) (lives + 1);
                    }
                    item.done = true;
                    GameData.playSfx((byte) 3);
                    break;
                case 17:
                    if (!item.done) {
                        boost();
                    }
                    item.done = true;
                    GameData.playSfx((byte) 5);
                    break;
                case 18:
                    if (!item.done) {
                        // The sum is done in int and cast back to short.
                        int i = maxEnergy + 35;
                        maxEnergy = (short) i;
                        energy = maxEnergy;
                    }
                    item.done = true;
                    GameData.playSfx((byte) 0);
                    break;
                default:
                    break;
            }
            // Only items without done are deactivated. Types 16 to 18 have just set done, so they
            // stay active.
            if (!item.done) {
                TileMap.fixedObjects[pickupIndex].active = false;
            }
            // addObject returns the effects slot that the following lines animate and mark
            // spawned.
            byte slot = TileMap.addObject((byte) 4, (byte) 23, (byte) 1, item.posX, item.posY, (byte) 100, (byte) 0, (short) 0, (short) 0, (short) 0);
            Sprite.setAnimation(TileMap.effects[slot], (byte) 0, true, (byte) -1);
            TileMap.effects[slot].spawned = true;
        }
    }

    /**
     * On foot (actions 0 to 2) it plays the pick-up animation and defers a return to state 0
     * through action 6. In actions 10 to 12 it collects immediately instead.
     */
    public void pickUp() {
        if (action == 0 || action == 1 || action == 2) {
            if (facing == 1) {
                setAnimation(this, (byte) 46, true, (byte) -1);
            } else {
                setAnimation(this, (byte) 47, true, (byte) -1);
            }
            queuedAction = 0;
            queuedFacing = facing;
            action = 6;
        } else if (action == 11 || action == 12 || action == 10) {
            collectItem();
        }
    }

    /**
     * Pushes the sprite away from targetX for pause ticks unless it is already in state 22. It
     * saves direction, facing, action and kind in the inherited timer, stage, layer and group
     * fields.
     */
    public void knockBack(int targetX, byte targetFacing, boolean force, byte pause) {
        if (action != 22) {
            // layer and group are what tick reads when state 22 ends. The restore does not read
            // timer and stage.
            timer = direction;
            stage = facing;
            layer = action;
            group = this.kind;
            // Example: targetX 50 and posX 80 without force gives direction 1 and facing -1. force
            // or an equal x uses targetFacing, and the facing is always opposite to the push.
            if (targetX < posX && !force) {
                direction = 1;
                facing = -1;
            } else if (targetX <= posX || force) {
                direction = targetFacing;
                if (direction == 1) {
                    facing = -1;
                } else {
                    facing = 1;
                }
            } else {
                direction = -1;
                facing = 1;
            }
            // Called before action changes, so setState sees the interrupted state when choosing
            // the animation.
            setState((byte) 22);
            pauseTimer = pause;
        }
    }

    /**
     * One frame of logic: apply pendingCommand, move according to action, advance the animation,
     * then check hazards, pickups and stamina. Any exception is caught and dropped, which skips
     * the rest of that frame's steps.
     */
    public void tick() {
        try {
            // Commands are ignored while dying (8), during a deferred switch (6) and during
            // knockback (22).
            if (pendingCommand != -1 && action != 8 && action != 6 && action != 22) {
                switch (pendingCommand) {
                    case 0:
                        // Command 0 moves rightward. A left-walking or left-facing standing sprite
                        // first turns through queueAction; otherwise it walks as action 2, or in
                        // actions 10 to 12 as action 12.
                        if (action == 1 || (action == 0 && facing == -1)) {
                            queueAction((byte) 0, (byte) 1);
                        } else if (action == 0 || action == 2) {
                            if (action == 0) {
                                setAnimation(this, (byte) 0, true, (byte) -1);
                            }
                            direction = 1;
                            facing = direction;
                            action = 2;
                        } else if (action == 11 || (action == 10 && facing == -1)) {
                            queueAction((byte) 10, (byte) 1);
                        } else if (action == 10 || action == 12) {
                            if (action == 10) {
                                setAnimation(this, (byte) 22, true, (byte) -1);
                            }
                            direction = 1;
                            facing = direction;
                            action = 12;
                        } else if (kind == 1) {
                            boolean restart = false;
                            if (action != 14) {
                                restart = true;
                            }
                            if (direction == 1) {
                                setAnimation(this, (byte) 36, restart, (byte) -1);
                            } else {
                                setAnimation(this, (byte) 37, restart, (byte) -1);
                            }
                            action = 14;
                        } else if (kind == 3) {
                            // pushing a movable block to the right
                            if (targetSide == 1) {
                                if (action != 18) {
                                    setAnimation(this, (byte) 24, true, (byte) -1);
                                }
                                facing = 1;
                                direction = 1;
                                action = 18;
                                // The test box is a 1-pixel column 24 pixels right of the mover's
                                // x, the mover's far side. isBlocked checks it without the frame
                                // offset because action is already 18.
                                int ox = posX;
                                short ow = frameWidth;
                                frameWidth = 1;
                                posX = TileMap.movers[targetIndex].posX + 24;
                                // The push goes ahead only if the far side has support and canDrop
                                // allows the step. Then the mover and the sprite both move 2
                                // pixels, drop runs, and sound 10 plays.
                                if (isBlocked()) {
                                    frameWidth = ow;
                                    posX = ox;
                                    if (canDrop()) {
                                        TileMap.movers[targetIndex].posX += 2;
                                        moveTo(posX + 2, posY);
                                        drop();
                                        GameData.playSfx((byte) 10);
                                    } else {
                                        // Otherwise the sprite goes back to the state-4 grab pose
                                        // without moving.
                                        setState((byte) 4);
                                    }
                                } else {
                                    frameWidth = ow;
                                    posX = ox;
                                    setState((byte) 4);
                                }
                            } else {
                                if (action != 20) {
                                    setAnimation(this, (byte) 45, true, (byte) -1);
                                }
                                facing = -1;
                                direction = 1;
                                action = 20;
                                int ox = posX;
                                // Pulling: this test uses the sprite's own right edge at full
                                // width, not the mover's position.
                                posX += frameWidth;
                                if (isBlocked()) {
                                    posX = ox;
                                    if (canDrop()) {
                                        TileMap.movers[targetIndex].posX += 2;
                                        moveTo(posX + 2, posY);
                                        drop();
                                        GameData.playSfx((byte) 10);
                                    } else {
                                        setState((byte) 4);
                                    }
                                } else {
                                    posX = ox;
                                    setState((byte) 4);
                                }
                            }
                        } else if (attacksLeft == 3 && action != 7
                                && (patternIndex < pattern.length - 1 || (action == 5 || action != 7) && patternIndex >= pattern.length)) {
                            moveTo(posX + 4, posY);
                            direction = 1;
                            facing = direction;
                            if (!canDrop()) {
                                // If canDrop rejects the 4-pixel step, x is set back to prevX.
                                moveTo(prevX, posY);
                            }
                            setAnimation(this, (byte) 2, false, (byte) -1);
                        } else if (action == 7 && !isBlocked()) {
                            moveTo(posX + 4, posY);
                            direction = 1;
                            facing = direction;
                            if (!canDrop()) {
                                moveTo(prevX, posY);
                            }
                            setAnimation(this, (byte) 40, false, (byte) -1);
                        }
                        break;
                    case 1:
                        // Command 1 mirrors command 0 for leftward movement, using actions 1, 11,
                        // 13, 17 and 19.
                        if (action == 2 || (action == 0 && facing == 1)) {
                            queueAction((byte) 0, (byte) -1);
                        } else if (action == 0 || action == 1) {
                            if (action == 0) {
                                setAnimation(this, (byte) 1, true, (byte) -1);
                            }
                            direction = -1;
                            facing = direction;
                            action = 1;
                        } else if (action == 12 || (action == 10 && facing == 1)) {
                            queueAction((byte) 10, (byte) -1);
                        } else if (action == 10 || action == 11) {
                            if (action == 10) {
                                setAnimation(this, (byte) 23, true, (byte) -1);
                            }
                            direction = -1;
                            facing = direction;
                            action = 11;
                        } else if (kind == 1) {
                            boolean restart = false;
                            if (action != 13) {
                                restart = true;
                            }
                            if (direction == 1) {
                                setAnimation(this, (byte) 36, restart, (byte) -1);
                            } else {
                                setAnimation(this, (byte) 37, restart, (byte) -1);
                            }
                            action = 13;
                        } else if (kind == 3) {
                            // pushing a movable block to the left
                            if (targetSide == -1) {
                                if (action != 17) {
                                    setAnimation(this, (byte) 25, true, (byte) -1);
                                } else {
                                    facing = -1;
                                }
                                direction = -1;
                                action = 17;
                                int ox = posX;
                                short ow = frameWidth;
                                // Probes a 1-pixel column 5 pixels left of the pushed mover.
                                posX = TileMap.movers[targetIndex].posX - 5;
                                frameWidth = 1;
                                if (isBlocked()) {
                                    posX = ox;
                                    frameWidth = ow;
                                    if (canDrop()) {
                                        TileMap.movers[targetIndex].posX -= 2;
                                        moveTo(posX - 2, posY);
                                        drop();
                                        GameData.playSfx((byte) 10);
                                    } else {
                                        setState((byte) 4);
                                    }
                                } else {
                                    posX = ox;
                                    frameWidth = ow;
                                    setState((byte) 4);
                                }
                            } else {
                                if (action != 19) {
                                    setAnimation(this, (byte) 44, true, (byte) -1);
                                } else {
                                    facing = 1;
                                }
                                direction = -1;
                                action = 19;
                                int ox = posX;
                                short ow = frameWidth;
                                // Pulling left tests a 1-pixel column 12 pixels left of the
                                // sprite.
                                posX -= 12;
                                frameWidth = 1;
                                if (isBlocked()) {
                                    frameWidth = ow;
                                    posX = ox;
                                    if (canDrop()) {
                                        TileMap.movers[targetIndex].posX -= 2;
                                        moveTo(posX - 2, posY);
                                        drop();
                                        GameData.playSfx((byte) 10);
                                    } else {
                                        setState((byte) 4);
                                    }
                                } else {
                                    frameWidth = ow;
                                    posX = ox;
                                    setState((byte) 4);
                                }
                            }
                        } else if (attacksLeft == 3 && action != 7
                                && (patternIndex < pattern.length - 1 || (action == 5 || action != 7) && patternIndex >= pattern.length)) {
                            moveTo(posX - 4, posY);
                            direction = -1;
                            facing = direction;
                            if (!canDrop()) {
                                moveTo(prevX, posY);
                            }
                            setAnimation(this, (byte) 3, false, (byte) -1);
                        } else if (action == 7 && !isBlocked()) {
                            moveTo(posX - 4, posY);
                            direction = -1;
                            facing = direction;
                            if (!canDrop()) {
                                moveTo(prevX, posY);
                            }
                            setAnimation(this, (byte) 41, false, (byte) -1);
                        }
                        break;
                    case 2:
                        // Command 2 outside actions 10 to 12: pushing ends with state 0. Walking
                        // becomes a jump that keeps its direction, and other idle states jump
                        // straight up. These paths leave pendingCommand set.
                        if (action != 10 && action != 11 && action != 12) {
                            if (kind == 3) {
                                foundTarget = false;
                                setState((byte) 0);
                                break;
                            }
                            if (action == 1) {
                                facing = direction;
                                setAnimation(this, (byte) 3, false, (byte) -1);
                                setState((byte) 3);
                                break;
                            }
                            if (action == 2) {
                                facing = direction;
                                setAnimation(this, (byte) 2, false, (byte) -1);
                                setState((byte) 3);
                                break;
                            }
                            if (action != 3 && action != 5 && action != 7 && kind != 1) {
                                facing = direction;
                                if (direction == 1) {
                                    setAnimation(this, (byte) 2, false, (byte) -1);
                                } else {
                                    setAnimation(this, (byte) 3, false, (byte) -1);
                                }
                                // Direction 0 makes the rise purely vertical.
                                direction = 0;
                                setState((byte) 3);
                            }
                            break;
                        }
                        // In actions 10 to 12, direction is set to 0 so that canDrop probes the
                        // row above the head. Only if it is clear does the sprite defer a return
                        // to state 0.
                        facing = direction;
                        direction = 0;
                        if (canDrop()) {
                            queueAction((byte) 0, facing);
                            direction = facing;
                            kind = 0;
                        } else {
                            direction = facing;
                        }
                        // Unlike the other paths of this command, this one clears the command.
                        pendingCommand = -1;
                        break;
                    case 3:
                        // Command 3 defers a switch to state 10 from the foot states. In kind 1 it
                        // sets state 15; otherwise it does nothing.
                        if (action != 0 && action != 1 && action != 2) {
                            if (kind == 1) {
                                setState((byte) 15);
                            }
                            break;
                        }
                        queueAction((byte) 10, facing);
                        break;
                    // Command 4 toggles pushing. It releases when in kind 3, or enters kind 3 with
                    // state 4 when a target faces the sprite. If no target is known, canDrop is
                    // run only to refresh foundTarget, and kind 1 otherwise gets state 16.
                    case 4:
                        if (kind == 3) {
                            setState((byte) 0);
                            foundTarget = false;
                        } else if (foundTarget && action != 6) {
                            if (targetSide == facing) {
                                kind = 3;
                                setState((byte) 4);
                            }
                        } else {
                            canDrop();
                            if (foundTarget && action != 6) {
                                if (targetSide == facing) {
                                    kind = 3;
                                    setState((byte) 4);
                                }
                            } else if (kind == 1 && action != 16) {
                                setState((byte) 16);
                            }
                        }
                        pendingCommand = -1;
                        break;
                    // Command 5 starts a leftward jump from standing states; in the air it drifts
                    // left under a stricter index test than command 1.
                    case 5:
                        if (action != 3 && action != 5 && action != 7 && action != 10 && action != 11 && action != 12 && kind != 1) {
                            direction = -1;
                            facing = direction;
                            setAnimation(this, (byte) 3, false, (byte) -1);
                            setState((byte) 3);
                            break;
                        }
                        // Drift passes for indices 0 to 4, or for 6 and above only during action
                        // 5.
                        if (attacksLeft == 3 && (patternIndex < pattern.length - 1 || action == 5 && patternIndex >= pattern.length)) {
                            moveTo(posX - 4, posY);
                            direction = -1;
                            facing = direction;
                            if (!canDrop()) {
                                moveTo(prevX, posY);
                            }
                            setAnimation(this, (byte) 3, false, (byte) -1);
                        }
                        break;
                    case 6:
                        if (action != 3 && action != 5 && action != 7 && action != 10 && action != 11 && action != 12 && kind != 1) {
                            direction = 1;
                            facing = direction;
                            setAnimation(this, (byte) 2, false, (byte) -1);
                            setState((byte) 3);
                            break;
                        }
                        if (attacksLeft == 3 && (patternIndex < pattern.length - 1 || action == 5 && patternIndex >= pattern.length)) {
                            moveTo(posX + 4, posY);
                            direction = 1;
                            facing = direction;
                            if (!canDrop()) {
                                moveTo(prevX, posY);
                            }
                            setAnimation(this, (byte) 2, false, (byte) -1);
                        }
                        break;
                    // Command 7 switches between kind 1 and foot states. In kind 1 it defers a
                    // return to state 0; from a foot state it defers state 9. In kind 3 it ends
                    // pushing.
                    case 7:
                        if (kind == 1) {
                            queueAction((byte) 0, facing);
                            kind = 0;
                            break;
                        }
                        if (action != 0 && action != 2 && action != 1) {
                            if (kind == 3) {
                                foundTarget = false;
                                setState((byte) 0);
                            }
                            break;
                        }
                        queueAction((byte) 9, facing);
                        break;
                    default:
                        break;
                }
            }
            // Second phase: moves the sprite according to the current action.
            switch (action) {
                case 0:
                case 4:
                case 6:
                case 9:
                case 10:
                case 16:
                    // Standing states only re-issue the current position, then drop starts a fall
                    // if nothing supports the feet.
                    moveTo(posX, posY);
                    drop();
                    break;
                case 1:
                    // Walk 4 pixels while canDrop allows it; otherwise stop in state 0.
                    if (canDrop()) {
                        moveTo(posX - 4, posY);
                        drop();
                        break;
                    }
                    setState((byte) 0);
                    break;
                case 2:
                    if (canDrop()) {
                        moveTo(posX + 4, posY);
                        drop();
                        break;
                    }
                    setState((byte) 0);
                    break;
                case 3:
                    // rising part of a jump, following the height pattern
                    if (patternIndex >= pattern.length) {
                        // Indices at or past pattern.length are hold ticks, so with the defaults
                        // the first three rise ticks stay in place.
                        if (facing == 1) {
                            setAnimation(this, (byte) 6, true, (byte) -1);
                        } else {
                            setAnimation(this, (byte) 7, true, (byte) -1);
                        }
                        moveTo(posX, posY);
                    } else {
                        if (facing == 1) {
                            setAnimation(this, (byte) 2, false, (byte) -1);
                        } else {
                            setAnimation(this, (byte) 3, false, (byte) -1);
                        }
                        // Each rise tick climbs pattern[patternIndex] * 4 pixels and moves 4
                        // pixels sideways unless direction is 0.
                        if (direction == 0) {
                            moveTo(posX, posY - pattern[patternIndex] * 4);
                        } else if (direction == 1) {
                            moveTo(posX + 4, posY - pattern[patternIndex] * 4);
                        } else if (direction == -1) {
                            moveTo(posX - 4, posY - pattern[patternIndex] * 4);
                        }
                    }
                    if (!canDrop()) {
                        // && binds tighter than ||, so this reads as (both side probes clear) or
                        // (head probe blocked). That case starts the fall and returns, skipping
                        // the frame advance and the hazard, pickup and stamina steps for this
                        // tick.
                        if (canAttack((byte) 1) && canAttack((byte) -1) || !canAttack((byte) 0)) {
                            setState((byte) 5);
                            // The fall starts from the current patternIndex. Example: blocked at
                            // index 3, it falls through pattern[3] to pattern[5].
                            moveTo(prevX, posY);
                            direction = 0;
                            return;
                        }
                        // Otherwise the sideways step is undone, and the rise continues straight
                        // up.
                        moveTo(prevX, posY);
                        direction = 0;
                    }
                    // After index 0 the rise ends. The index is reset to 0 so the fall reads the
                    // pattern from its start.
                    patternIndex--;
                    if (patternIndex < 0) {
                        patternIndex = 0;
                        setState((byte) 5);
                    }
                    break;
                case 5:
                    {
                        // falling part of a jump
                        if (patternIndex < pattern.length) {
                            byte fallStep;
                            if (patternIndex < pattern.length) {
                                fallStep = pattern[patternIndex];
                            } else {
                                fallStep = 5;
                            }
                            // A blocked sideways path reverses the last 4-pixel step and continues
                            // straight down.
                            if (!canDrop()) {
                                if (direction == -1) {
                                    moveTo(posX + 4, posY);
                                    facing = direction;
                                    direction = 0;
                                } else if (direction == 1) {
                                    moveTo(posX - 4, posY);
                                    facing = direction;
                                    direction = 0;
                                }
                            }
                            short cell = TileMap.cellIndex(posX + (frameWidth >> 1), posY);
                            // The sprite lands only when it has support and its y is exactly the y
                            // of its cell row, so only a fall that reaches that exact row triggers
                            // a landing.
                            if (isBlocked() && Math.abs(TileMap.indexToY(cell) - posY) == 0) {
                                if (facing == 1) {
                                    setAnimation(this, (byte) 8, true, (byte) -1);
                                } else {
                                    setAnimation(this, (byte) 9, true, (byte) -1);
                                }
                                moveTo(posX, posY);
                                // Each landing tick uses up one of the three counts. The third one
                                // defers a return to state 0 and returns, skipping the rest of the
                                // tick.
                                attacksLeft--;
                                if (attacksLeft <= 0) {
                                    queueAction((byte) 0, facing);
                                    return;
                                }
                                break;
                            }
                            // Falls pattern[patternIndex] * 4 pixels, for example 12 on the first
                            // tick and 4 on the second.
                            if (direction == 0) {
                                moveTo(posX, posY + 4 * fallStep);
                            } else if (direction == 1) {
                                moveTo(posX + 4, posY + 4 * fallStep);
                            } else if (direction == -1) {
                                moveTo(posX - 4, posY + 4 * fallStep);
                            }
                            // The index stops increasing once it reaches 12.
                            if (patternIndex <= pattern.length + 5) {
                                patternIndex++;
                            }
                            break;
                        }
                        // After the pattern is used up, the fall continues as state 7.
                        setState((byte) 7);
                        break;
                    }
                case 7:
                    {
                        // free fall; a long fall ends in the hurt state
                        int fallSpeed = 5;
                        if (!canDrop()) {
                            if (direction == -1) {
                                moveTo(posX + 4, posY);
                                facing = direction;
                                direction = 0;
                            } else if (direction == 1) {
                                moveTo(posX - 4, posY);
                                facing = direction;
                                direction = 0;
                            }
                        }
                        short cell = TileMap.cellIndex(posX + (frameWidth >> 1), posY);
                        if (isBlocked() && Math.abs(TileMap.indexToY(cell) - posY) == 0) {
                            if (facing == 1) {
                                setAnimation(this, (byte) 8, true, (byte) -1);
                            } else {
                                setAnimation(this, (byte) 9, true, (byte) -1);
                            }
                            moveTo(posX, posY);
                            attacksLeft--;
                            if (attacksLeft <= 0) {
                                // A fall longer than maxSteps airborne ticks ends in state 8 with
                                // sound 9; a shorter one returns to state 0.
                                if (forceReturn) {
                                    setState((byte) 8);
                                    GameData.playSfx((byte) 9);
                                } else {
                                    queueAction((byte) 0, facing);
                                }
                                stepCount = 0;
                                forceReturn = false;
                                return;
                            }
                            break;
                        }
                        // Counted only on airborne ticks. Example: with maxSteps 3, the fourth
                        // such tick sets forceReturn.
                        stepCount++;
                        if (direction == 0) {
                            moveTo(posX, posY + 4 * fallSpeed);
                        } else if (direction == 1) {
                            moveTo(posX + 4, posY + 4 * fallSpeed);
                        } else if (direction == -1) {
                            moveTo(posX - 4, posY + 4 * fallSpeed);
                        }
                        if (stepCount > maxSteps) {
                            forceReturn = true;
                        }
                        break;
                    }
                case 8:
                    // State 8 sinks 4 pixels per tick until supported. update handles the respawn.
                    if (!isBlocked()) {
                        moveTo(posX, posY + 4);
                    }
                    break;
                case 11:
                    if (canDrop()) {
                        // Actions 11 and 12 move at half the walking speed. When blocked they
                        // return to state 10.
                        moveTo(posX - 2, posY);
                        drop();
                        break;
                    }
                    setState((byte) 10);
                    break;
                case 12:
                    if (canDrop()) {
                        moveTo(posX + 2, posY);
                        drop();
                        break;
                    }
                    setState((byte) 10);
                    break;
                case 13:
                    // In action 13 a step that loses support starts a fall, and moves x by another
                    // 4, 8 pixels in total. If canDrop rejects the step, the sprite goes to state
                    // 9.
                    if (canDrop()) {
                        moveTo(posX - 4, posY);
                        if (!isBlocked()) {
                            facing = direction;
                            patternIndex = 0;
                            setState((byte) 7);
                            if (direction == 1) {
                                setAnimation(this, (byte) 40, false, (byte) -1);
                            } else {
                                setAnimation(this, (byte) 41, false, (byte) -1);
                            }
                            moveTo(posX - 4, posY);
                            direction = 0;
                        }
                        break;
                    }
                    setState((byte) 9);
                    break;
                case 14:
                    if (canDrop()) {
                        moveTo(posX + 4, posY);
                        if (!isBlocked()) {
                            facing = direction;
                            patternIndex = 0;
                            setState((byte) 7);
                            if (facing == 1) {
                                setAnimation(this, (byte) 40, true, (byte) -1);
                            } else {
                                setAnimation(this, (byte) 41, true, (byte) -1);
                            }
                            moveTo(posX + 4, posY);
                            direction = 0;
                        }
                        break;
                    }
                    setState((byte) 9);
                    break;
                case 22:
                    // knocked back; restore the saved state when the pause runs out
                    if (direction == 1) {
                        moveTo(posX + 4, posY);
                    } else {
                        moveTo(posX - 4, posY);
                    }
                    // A rejected 4-pixel knockback step is reversed.
                    if (!canDrop()) {
                        if (direction == -1) {
                            moveTo(posX + 4, posY);
                        } else if (direction == 1) {
                            moveTo(posX - 4, posY);
                        }
                    }
                    // If the interrupted state was a jump, the sprite keeps descending through the
                    // pattern while unsupported. Once the pattern runs out, it is marked as a free
                    // fall (layer 7).
                    if (layer == 3 || layer == 5) {
                        if (layer == 3) {
                            patternIndex++;
                        }
                        if (patternIndex < pattern.length) {
                            byte fallStep;
                            if (patternIndex < pattern.length) {
                                fallStep = pattern[patternIndex];
                            } else {
                                fallStep = 5;
                            }
                            if (!isBlocked()) {
                                moveTo(posX, posY + 4 * fallStep);
                                if (patternIndex <= pattern.length + 5) {
                                    patternIndex++;
                                }
                            }
                        } else {
                            layer = 7;
                        }
                    }
                    // pauseTimer counts down the ticks of knockback; when it reaches 0 the saved
                    // kind and a mapped form of the saved action are restored.
                    pauseTimer--;
                    if (pauseTimer <= 0) {
                        direction = facing;
                        kind = group;
                        // Walking and deferred states return to standing (0), 11 and 12 to 10, and
                        // 13 and 14 to 9.
                        if (layer == 6 || layer == 1 || layer == 2) {
                            layer = 0;
                        }
                        if (layer == 12 || layer == 11) {
                            layer = 10;
                        }
                        if (layer == 14 || layer == 13) {
                            layer = 9;
                        }
                        // An interrupted jump resumes as state 7 if unsupported, or state 0 if
                        // supported. Either way y snaps to the row of the cell under the center of
                        // the feet.
                        if (layer == 3 || layer == 5 || layer == 7) {
                            if (!isBlocked()) {
                                layer = 7;
                                posY = TileMap.indexToY(TileMap.cellIndex(posX + (frameWidth >> 1), posY));
                            } else {
                                layer = 0;
                                posY = TileMap.indexToY(TileMap.cellIndex(posX + (frameWidth >> 1), posY));
                            }
                        }
                        // A set hurt flag turns the end of the knockback into state 8.
                        if (hurt) {
                            setState((byte) 8);
                            GameData.playSfx((byte) 9);
                            break;
                        }
                        if (!isBlocked()) {
                            posY = TileMap.indexToY(TileMap.cellIndex(posX + (frameWidth >> 1), posY));
                            setState((byte) 7);
                            break;
                        }
                        // layer can hold a value that setState has no case for, such as 17 to 20.
                        // Then only enabled changes and action stays 22.
                        setState(layer);
                    }
                    break;
                default:
                    break;
            }
            // The value from Sprite.advanceFrame replaces the true set just before it.
            enabled = true;
            enabled = Sprite.advanceFrame(this);
            // Besides a type-2 tile under the feet, being within 10 pixels of the map's bottom
            // edge also starts state 8.
            if (action != 8 && (isOnDeadlyTile() || posY >= TileMap.mapHeight - 10)) {
                setState((byte) 8);
                GameData.playSfx((byte) 9);
            }
            if (pendingPickup) {
                collectItem();
            }
            // Stamina grows one point per tick up to the cap unless the firing lock is set.
            if (!cooldownLock && stamina < maxStamina) {
                stamina++;
            }
        } catch (Exception ex) {}
    }

    /**
     * Applies what tick leaves for the next step. It respawns from state 8, completes a deferred
     * switch from state 6, turns state 16 into 9, and drops a pending pickup.
     */
    public void update() {
        if (action == 8) {
            // At level stage 11 the last life is only decremented, without respawning.
            if (GameCanvas.levelStage == 11) {
                if (lives > 1) {
                    respawn();
                } else {
                    lives = (byte) (lives - 1);
                }
            } else {
                respawn();
            }
        }
        if (action == 6) {
            // Both direction and facing take the queued facing before setState, because several
            // states pick their animation from facing.
            facing = queuedFacing;
            direction = facing;
            setState(queuedAction);
        }
        if (action == 16) {
            setState((byte) 9);
        }
        if (pendingPickup) {
            pendingPickup = false;
        }
    }

    /**
     * Spends a life, refills energy and puts the sprite back at its recorded start point, standing
     * and facing right.
     */
    public void respawn() {
        lives = (byte) (lives - 1);
        energy = maxEnergy;
        setState((byte) 0);
        countdown = 0;
        spawn(startX, baseY);
        // Clearing the command stops an input held at the time of the loss from acting after the
        // respawn.
        pendingCommand = -1;
    }

    /**
     * Launches the companion while in state 9 with kind 1, a level above 0, full stamina and no
     * lock set. It empties stamina, sets the lock, and places the companion beside the sprite with
     * a range that grows with level.
     */
    public void fireCompanion() {
        if (level > 0 && kind == 1 && action == 9 && !cooldownLock && stamina == maxStamina && action != 22) {
            stamina = 0;
            cooldownLock = true;
            this.companion.speed = 10;
            this.companion.range = 1;
            this.companion.direction = facing;
            this.companion.active = true;
            this.companion.spawned = true;
            this.companion.waitTimer = 0;
            this.companion.countdown = 5;
            // Example: facing right at posX 100 with width 24 puts the companion at x 127; facing
            // left puts it at x 81.
            if (facing == -1) {
                this.companion.startX = this.companion.posX = posX - 19;
            } else {
                this.companion.startX = this.companion.posX = posX + frameWidth + 3;
            }
            // Example: posY 200 and height 32 put the companion at y 189.
            this.companion.baseY = this.companion.posY = posY - (frameHeight >> 1) + 5;
            // Replaces the range of 1 set above: levels 1, 2 and 3 give ranges 5, 7 and 9.
            this.companion.range = (short) (3 + (level * 2));
            this.companion.spawned = true;
            if (facing == 1) {
                setAnimation(this, (byte) 48, true, (byte) -1);
            } else {
                setAnimation(this, (byte) 49, true, (byte) -1);
            }
            // Level 1 uses companion animations 0 and 1; levels 2 and 3 use 2 and 3.
            if (facing == 1) {
                if (level == 1) {
                    setAnimation(this.companion, (byte) 0, true, (byte) -1);
                } else {
                    setAnimation(this.companion, (byte) 2, true, (byte) -1);
                }
            } else if (level == 1) {
                setAnimation(this.companion, (byte) 1, true, (byte) -1);
            } else {
                setAnimation(this.companion, (byte) 3, true, (byte) -1);
            }
            GameData.playSfx((byte) 13);
        }
    }
}
