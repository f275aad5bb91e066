/**
 * Drives enemy and projectile sprites one tick at a time: update counts down cooldown and
 * dispatches on the behavior byte to flight, beam, bobbing, patrol, chase or animation-only steps,
 * while fire launches projectiles into a five-slot pool through spawn. Tile probes (canMove,
 * isOpen, isDeadly) gate movement, Sprite.moveTo applies it and Sprite's shared tables supply
 * frames. Flight and beam sprites end by clearing active, which is what lets spawn reuse their
 * slot; ending a beam also releases GameCanvas.player's cooldownLock.
 */
public class EnemyAI {
    /**
     * A slot stays null until first used; spawn recycles any slot whose sprite has active set to
     * false.
     */
    public static Sprite[] pool;
    static {
        pool = new Sprite[5];
    }

    /**
     * Returns true only from behaviors 0, 3 and 6 when their animation step completes; all other
     * branches return false.
     */
    public static boolean update(Sprite sprite) {
        boolean isComplete = false;
        if (sprite.cooldown > 0) {
            sprite.cooldown--;
        }
        switch (sprite.behavior) {
        case (byte) 0:
            isComplete = updateSpecial(sprite);
            break;
        case (byte) 1:
            patrol(sprite, true, false);
            break;
        case (byte) 2:
            patrol(sprite, false, true);
            break;
        case (byte) 3:
            isComplete = chase(sprite, (byte) -1, (byte) -1);
            break;
        // Behavior 4 is given to every sprite made by spawn: it flies by direction * speed while
        // the side probe is clear, and a blocked probe, reaching range or leaving the map clears
        // spawned and active.
        case (byte) 4:
            int index = 0;
            if (canMove(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight, sprite.speed,
                    sprite.direction)) {
                sprite.prevX = sprite.posX;
                sprite.posX += sprite.direction * sprite.speed;
                sprite.prevY = sprite.posY;
                // frame is picked by the distance flown from the start point
                index = Math.abs(sprite.startX - sprite.posX);
                if (index < sprite.range && sprite.posX >= 0 && sprite.posX <= TileMap.mapWidth) {
                    // With range 80 the cut-offs are 26 and 53, so a distance of 30 shows frame 1.
                    if (index < sprite.range / 3) {
                        sprite.frameIndex = 0;
                    } else if (index < (sprite.range << 1) / 3) {
                        sprite.frameIndex = 1;
                    } else {
                        sprite.frameIndex = 2;
                    }
                } else {
                    sprite.spawned = false;
                    sprite.active = false;
                }
            } else {
                sprite.spawned = false;
                sprite.active = false;
            }

            sprite.frameId = Sprite.frames[sprite.type][sprite.animation][sprite.frameIndex];
            sprite.frameWidth = Sprite.frameValue(sprite.type, sprite.frameId, 2);
            sprite.frameHeight = Sprite.frameValue(sprite.type, sprite.frameId, 3);
            break;
        case (byte) 5:
            bob(sprite);
            break;
        case (byte) 6:
            isComplete = chase(sprite, (byte) -1, (byte) 30);
            break;
        // Behavior 7 grows a beam only while canMove is clear with speeds 4, 0 and -4, which put
        // the lower probe at y - 4, y and y + 4.
        case (byte) 7:

            if (canMove(sprite.posX, sprite.posY, sprite.frameWidth,
                    sprite.frameHeight, (byte) 4, sprite.direction)
                    && canMove(sprite.posX, sprite.posY, sprite.frameWidth,
                            sprite.frameHeight, (byte) 0, sprite.direction)
                    && canMove(sprite.posX, sprite.posY, sprite.frameWidth,
                            sprite.frameHeight, (byte) -4, sprite.direction)) {

                if (sprite.direction == -1 && sprite.waitTimer < sprite.range) {
                    sprite.prevX = sprite.posX;
                    sprite.posX = sprite.posX + sprite.direction * sprite.speed;
                }
                sprite.prevY = sprite.posY;

                if (sprite.waitTimer < sprite.range)
                    sprite.waitTimer++;

                // Past range, countdown counts the held ticks; init leaves it at 0, so unless it
                // is raised first the beam ends on this same tick, releasing the player's lock and
                // setting player state 9 unless the player's action is 22.
                if (sprite.waitTimer >= sprite.range) {
                    sprite.countdown--;
                    if (sprite.countdown <= 0) {
                        sprite.spawned = false;
                        sprite.active = false;
                        GameCanvas.player.cooldownLock = false;
                        if (GameCanvas.player.action != (byte) 22) {
                            GameCanvas.player.setState((byte) 9);
                        }
                    }
                }
            } else {
                sprite.spawned = false;
                sprite.active = false;
                GameCanvas.player.cooldownLock = false;
                if (GameCanvas.player.action != (byte) 22) {
                    GameCanvas.player.setState((byte) 9);
                }
            }
            // Frame 0 is always shown; e.g. a frame 4 wide with waitTimer 10 gives a beam 40 wide.
            sprite.frameIndex = (byte) 0;
            sprite.frameId = Sprite.frames[sprite.type][sprite.animation][sprite.frameIndex];

            // the beam's width grows with waitTimer
            sprite.frameWidth = (short) (Sprite.frameValue(sprite.type, sprite.frameId, 2) * sprite.waitTimer);
            sprite.frameHeight = Sprite.frameValue(sprite.type, sprite.frameId, 3);
            break;
        // Only spawned is cleared here, so active stays set and the slot is not freed for spawn.
        case (byte) 100:
            if (Sprite.advanceFrame(sprite)) {
                sprite.spawned = false;
            }
            break;
        default:
            updateSpecial(sprite);
            break;
        }
        return isComplete;
    }

    private static boolean updateSpecial(Sprite sprite) {
        boolean isComplete = false;

        if (sprite.type == (byte) 7) {
            // init sets waitTimer to 35 and it only climbs once above 35, so something else must
            // raise it first; at 45 animation 0 restarts as a loop (repeat -1), and the first full
            // loop resets waitTimer to 0, halting the count.
            if (sprite.waitTimer > 35)
                sprite.waitTimer++;
            if (sprite.waitTimer == 45) {
                Sprite.setAnimation(sprite, (byte) 0, true, (byte) -1);
            } else if (sprite.waitTimer > 45) {
                if (Sprite.advanceFrame(sprite)) {
                    sprite.waitTimer = (byte) 0;
                }
                // While the frame id exceeds 1, posY grows by 10 per tick, clamped by moveTo at
                // the map's bottom.
                if (sprite.frameId > 1) {
                    sprite.moveTo(sprite.posX, sprite.posY + 10);
                }

            }
        } else {
            isComplete = Sprite.advanceFrame(sprite);
        }
        return isComplete;
    }

    /**
     * verticalDir flips to 1 once posY is at most baseY, and to -1 at baseY + 40 or on a blocked
     * side probe; from init's -2, a sprite at baseY steps to baseY - 2, then moves one unit per
     * tick between the two bounds.
     */
    private static void bob(Sprite sprite) {

        sprite.moveTo(sprite.posX, sprite.posY + sprite.verticalDir);
        if (sprite.posY <= sprite.baseY) {
            sprite.verticalDir = (byte) 1;
        } else if (sprite.posY >= sprite.baseY + 40) {
            sprite.verticalDir = (byte) -1;
        } else if (!canMove(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight, sprite.speed,
                sprite.direction)) {
            sprite.verticalDir = (byte) -1;
        }

    }

    /**
     * Reverses on a blocked path, on ground isOpen rejects (or isDeadly flags, unless
     * ignoreWater), after 60 from startX when turn is set, and at the map edges; animation 1 faces
     * left, 0 right.
     */
    private static void patrol(Sprite sprite, boolean turn, boolean ignoreWater) {
        // Probes look 40 ahead, or 1 ahead for type 5.
        byte range = (byte) 40;
        if (sprite.type == (byte) 5)
            range = (byte) 1;
        if (canMove(sprite.posX + sprite.direction * range, sprite.posY, sprite.frameWidth, sprite.frameHeight,
                sprite.speed, sprite.direction)) {
            sprite.moveTo(sprite.posX + sprite.direction * sprite.speed, sprite.posY);
        } else {
            sprite.facing = sprite.direction *= -1;
            if (sprite.facing == -1) {
                Sprite.setAnimation(sprite, (byte) 1, true, (byte) -1);
            } else if (sprite.facing == 1) {
                Sprite.setAnimation(sprite, (byte) 0, true, (byte) -1);
            }
        }

        // The undo through moveTo sets prevX to the rejected spot, so the 8-unit push starts
        // there: stepping right from 100 to 102 and then turning gives 102 - 8 = 94. Kind 1 only
        // flips direction.
        if (!isOpen(sprite.posX + sprite.direction * range, sprite.posY, sprite.frameWidth, sprite.frameHeight)
                || (!ignoreWater && isDeadly(sprite.posX, sprite.posY, sprite.frameWidth, sprite.frameHeight))) {
            sprite.moveTo(sprite.prevX, sprite.prevY);
            if (sprite.kind != (byte) 1) {
                sprite.facing = sprite.direction *= -1;
                if (sprite.facing == -1) {
                    Sprite.setAnimation(sprite, (byte) 1, true, (byte) -1);
                    sprite.moveTo(sprite.prevX - 8, sprite.prevY);
                } else if (sprite.facing == 1) {
                    Sprite.setAnimation(sprite, (byte) 0, true, (byte) -1);
                    sprite.moveTo(sprite.prevX + 8, sprite.prevY);
                }
            } else {
                sprite.direction *= -1;
            }
        }

        // A successful next step pulls the distance back under 60 (60 becomes 58 at speed 2), so
        // it does not flip again at once.
        if (turn && Math.abs(sprite.posX - sprite.startX) >= 60) {
            sprite.direction *= -1;
            if (sprite.kind != (byte) 1) {
                sprite.facing = sprite.direction;
                if (sprite.facing == -1) {
                    Sprite.setAnimation(sprite, (byte) 1, true, (byte) -1);
                } else if (sprite.facing == 1) {
                    Sprite.setAnimation(sprite, (byte) 0, true, (byte) -1);
                }
            }
        }

        if (sprite.posX <= 0 || sprite.posX > TileMap.mapWidth) {
            sprite.facing = sprite.direction *= -1;
            if (sprite.facing == -1) {
                Sprite.setAnimation(sprite, (byte) 1, true, (byte) -1);
            } else if (sprite.facing == 1) {
                Sprite.setAnimation(sprite, (byte) 0, true, (byte) -1);
            }
        }
        Sprite.advanceFrame(sprite);
    }

    /**
     * Kind 5, or animations 4 to 7 that fire sets, skip movement and only advance the animation.
     */
    private static boolean chase(Sprite sprite, byte Update, byte rangeY) {
        int nextY = 0;
        if (sprite.kind != (byte) 5) {
            if (sprite.animation < 4 || sprite.animation > 7) {
                int nextX;

                // With the player at posX 100 and 20 wide, a sprite right of 150 steps left, one
                // left of 60 steps right, and one from 60 to 150 holds.
                if (sprite.posX > GameCanvas.player.posX + (GameCanvas.player.frameWidth >> 1) + 40) {
                    nextX = sprite.posX - sprite.speed;
                } else if (sprite.posX < GameCanvas.player.posX - 40) {
                    nextX = sprite.posX + sprite.speed;
                } else {
                    nextX = sprite.posX;
                }

                // rangeY 0 disables vertical motion; otherwise posY drops by speed / 2 while it
                // exceeds the player's posY and grows by speed otherwise, and a nextY at or under
                // baseY - rangeY is refused: baseY 200 with rangeY 30 refuses 170.
                if (rangeY != 0) {
                    if (sprite.posY > GameCanvas.player.posY) {
                        nextY = sprite.posY - sprite.speed / 2;
                    } else {
                        nextY = sprite.posY + sprite.speed;
                    }
                    if (nextY <= sprite.baseY - rangeY) {
                        nextY = sprite.posY;
                    }
                } else {
                    nextY = sprite.posY;
                }

                byte previousDirection = sprite.direction;
                if (nextX != sprite.posX) {
                    sprite.direction = (byte) (nextX < sprite.posX ? -1 : 1);
                }

                // If direction is unchanged, the sprite is turned to face the player and its
                // animation restarted from frame 0 each tick, unless posX equals the player's.
                if (previousDirection != sprite.direction) {
                    if (sprite.direction == -1) {
                        Sprite.setAnimation(sprite, (byte) 1, true, (byte) -1);
                    } else if (sprite.direction == 1) {
                        Sprite.setAnimation(sprite, (byte) 0, true, (byte) -1);
                    }
                } else if (sprite.posX > GameCanvas.player.posX) {
                    sprite.direction = (byte) -1;
                    Sprite.setAnimation(sprite, (byte) 1, true, (byte) -1);
                } else if (sprite.posX < GameCanvas.player.posX) {
                    sprite.direction = (byte) 1;
                    Sprite.setAnimation(sprite, (byte) 0, true, (byte) -1);
                }

                // verticalDir doubles as canMove's vertical direction; if that probe fails, only x
                // changes.
                if (canMove(nextX, nextY, sprite.frameWidth, sprite.frameHeight, sprite.speed, sprite.direction)) {

                    sprite.verticalDir = (byte) (nextY < sprite.posY ? (byte) -2 : (byte) 2);
                    if (sprite.posY != nextY && !canMove(nextX, nextY, sprite.frameWidth, sprite.frameHeight, sprite.speed, sprite.verticalDir)) {
                        sprite.moveTo(nextX, sprite.posY);
                    } else {
                        sprite.moveTo(nextX, nextY);
                    }
                }

                // Behavior 6 hovers: waitTimer cycles from 35 down to 0, nextY drops by 1 at
                // multiples of 6 and rises by 1 at remainder 3, is capped at baseY, and a second
                // moveTo applies it.
                if (sprite.behavior == 6) {

                    if (sprite.waitTimer > 0)
                        sprite.waitTimer--;

                    if (sprite.waitTimer % 6 == 0) {
                        nextY--;
                    } else if (sprite.waitTimer % 6 == 3) {
                        nextY++;
                    }
                    if (sprite.waitTimer == 0)
                        sprite.waitTimer = 35;
                    if (nextY > sprite.baseY)
                        nextY = sprite.baseY;
                    sprite.moveTo(sprite.posX, nextY);
                }
            }
        }

        return Sprite.advanceFrame(sprite);
    }

    /**
     * t of 2 only picks a firing animation; 4, 8, 16 and 32 spawn a projectile with fixed range
     * and damage; other values do nothing.
     */
    public static void fire(Sprite sprite, byte t) {
        boolean isCreated = false;
        byte proj = 0;

        if (t == (byte) 2) {
            // Math.abs keeps the result at 0 or 1, choosing animation 4 or 6 facing right and 5 or
            // 7 facing left.
            proj = (byte) Math.abs(GameData.random.nextInt() % 2);
            if (sprite.facing == 1) {
                if (sprite.animation != (byte) (4 + proj * 2)) {
                    Sprite.setAnimation(sprite, (byte) (4 + proj * 2), true, (byte) -1);
                }
            } else if (sprite.facing == -1) {
                if (sprite.animation != (byte) (5 + proj * 2)) {
                    Sprite.setAnimation(sprite, (byte) (5 + proj * 2), true, (byte) -1);
                }
            }
        }

        int width;
        if (t == (byte) 4) {
            width = (sprite.facing == -1 ? (sprite.frameWidth >> 1) - 7 : (sprite.frameWidth >> 1));

            isCreated = spawn((byte) 26, (byte) 1, sprite.posX + width, sprite.posY - 14, (short) 1000, (short) 9,
                    sprite.facing);
        } else if (t == (byte) 8) {
            width = (sprite.facing == -1 ? 15 : 5);
            isCreated = spawn((byte) 27, (byte) 1, sprite.posX + width, sprite.posY - 10, (short) 1000, (short) 12,
                    sprite.facing);
        } else if (t == (byte) 16) {
            width = (sprite.type == (byte) 9 ? -1 : 1);
            isCreated = spawn((byte) 28, (byte) (sprite.type == (byte) 8 ? 9 : 10),
                    sprite.posX - (sprite.type == (byte) 8 ? 1 : 6), sprite.posY - 7, (short) 10, (short) 6, (byte) width);
        } else if (t == (byte) 32) {
            isCreated = spawn((byte) 29, (byte) 11, sprite.posX, sprite.posY - 20, (short) 1000, (short) 60,
                    sprite.direction);
            // This animation change happens even when spawn finds no free slot.
            if (sprite.direction == -1) {
                Sprite.setAnimation(sprite, (byte) 5, true, (byte) -1);
            } else {
                Sprite.setAnimation(sprite, (byte) 4, true, (byte) -1);
            }
        }

        if (isCreated) {
            // nextInt() may be negative, so the remainder spans -14..14 and cooldown lands in
            // 21..49.
            sprite.cooldown = (byte) (35 + GameData.random.nextInt() % 15);
        }
    }

    /**
     * Returns false if either probed cell has tile type 0 or 2 or a lookup throws, e.g. an index
     * past mapTiles. Directions -1 and 1 probe speed beyond the left or right edge at y -
     * frameHeight and y - speed; 2 and -2 probe both corners at y + speed + 2 or y - frameHeight -
     * speed; other values leave both probes at (0, 0).
     */
    public static boolean canMove(int x, int y, short frameWidth, short frameHeight, byte speed, byte direction) {
        boolean canMove = true;
        byte moveTileR = 0;
        byte moveTileL = 0;
        try {
            int nextTileX = 0;
            int nextTileY = 0;
            int nextTileX1 = 0;
            int nextTileY1 = 0;
            switch (direction) {
            case -1:
                nextTileX = x - speed;
                nextTileY = y - frameHeight;
                nextTileX1 = nextTileX;
                nextTileY1 = y - speed;
                break;
            case 1:
                // E.g. x 100, frameWidth 16 and speed 2 give x 118.
                nextTileX = x + frameWidth + speed;
                nextTileY = y - frameHeight;
                nextTileX1 = nextTileX;
                nextTileY1 = y - speed;
                break;
            case 2:
                nextTileX = x;
                nextTileY = y + speed - -2;
                nextTileX1 = x + frameWidth;
                nextTileY1 = nextTileY;
                break;
            case -2:
                nextTileX = x;
                nextTileY = y - frameHeight - speed;
                nextTileX1 = x + frameWidth;
                nextTileY1 = nextTileY;
                break;
            }
            moveTileR = TileMap.mapTiles[TileMap.cellIndex(nextTileX, nextTileY)];
            moveTileL = TileMap.mapTiles[TileMap.cellIndex(nextTileX1, nextTileY1)];
            if (TileMap.getTileType((int) moveTileR) == 0
                    || TileMap.getTileType((int) moveTileR) == 2
                    || TileMap.getTileType((int) moveTileL) == 0
                    || TileMap.getTileType((int) moveTileL) == 2) {
                canMove = false;
            }
        } catch (Exception exception) {
            canMove = false;
        }
        return canMove;
    }

    /**
     * False when the cell at (x + frameWidth / 2, y) or at (x, y) has tile type 3, or when the (x,
     * y) tile value is negative; unlike canMove, lookup exceptions reach the caller.
     */
    public static boolean isOpen(int x, int y, short frameWidth, short frameHeight) {
        boolean isOpen = true;
        byte frontTile = TileMap.mapTiles[TileMap.cellIndex(x + (frameWidth >> 1), y)];
        byte footTile = TileMap.mapTiles[TileMap.cellIndex(x, y)];
        isOpen = TileMap.getTileType((int) frontTile) == 3 || footTile <= -1
                || TileMap.getTileType((int) footTile) == 3 ? false : true;
        return isOpen;
    }

    /**
     * True when either of the two cells isOpen reads has tile type 2.
     */
    public static boolean isDeadly(int x, int y, short frameWidth, short frameHeight) {
        boolean deadlyTile = true;
        byte frontTile = TileMap.mapTiles[TileMap.cellIndex(x + (frameWidth >> 1), y)];
        byte footTile = TileMap.mapTiles[TileMap.cellIndex(x, y)];
        if (TileMap.getTileType((int) frontTile) == 2 || TileMap.getTileType((int) footTile) == 2) {
            deadlyTile = true;
        } else {
            deadlyTile = false;
        }
        return deadlyTile;
    }

    /**
     * Fills the first null or inactive slot, reusing the object through init, and returns false
     * when all five are active; the range argument becomes the sprite's energy, and behavior 4
     * makes update fly it.
     */
    public static boolean spawn(byte type, byte imageSlot, int x, int y, short range, short damage, byte direction) {
        boolean isCreated = false;
        for (int i = 0; i < pool.length; i++) {
            if (!isCreated) {
                if (pool[i] == null) {
                    pool[i] = new Sprite(type, imageSlot, x, y, (byte) 4, (byte) 1, range, (short) 0, damage);
                    isCreated = true;
                } else {
                    if (pool[i].active == false) {
                        pool[i].init(type, imageSlot, x, y, (byte) 4, (byte) 1, range, (short) 0, damage);
                        isCreated = true;
                    }
                }
            }

            if (isCreated) {
                pool[i].spawned = true;

                // Speed is forced to 6; any direction other than -1 keeps init's direction 1 with
                // animation 0.
                if (direction == -1) {
                    pool[i].direction = (byte) -1;
                    Sprite.setAnimation(pool[i], (byte) 1, true, (byte) -1);
                    pool[i].speed = (byte) 6;
                } else {
                    Sprite.setAnimation(pool[i], (byte) 0, true, (byte) -1);
                    pool[i].speed = (byte) 6;
                }
                break;
            }
        }

        return isCreated;
    }

}
