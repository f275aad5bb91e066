/*
 * Holds one sprite's position, motion, combat and timer fields, plus static tables shared by every
 * sprite: frames maps type and animation to frame ids, and frameData, indexed through
 * frameOffsets, keeps five values per frame with width at 2 and height at 3. setAnimation and
 * advanceFrame keep frameId, frameWidth and frameHeight in step with frameIndex, and moveTo
 * applies bounded moves while remembering the previous position.
 */
import javax.microedition.lcdui.Image;

public class Sprite {

    public byte kind;
    public boolean enabled;
    public boolean active;
    public static byte[][][] frames;
    public static short[] frameData;
    public static short[] frameOffsets;
    public byte animation;
    public byte repeats;
    public byte countdown;
    byte frameIndex;
    public byte type;
    public byte behavior;
    public byte state;
    public byte dropType;
    public short energy;
    public short fullEnergy;
    public short points;
    public short damage;
    public int posX;
    public int posY;
    public int startX;
    public int baseY;
    public int prevX;
    public int prevY;
    public boolean spawned;
    public byte frameId;
    public byte speed;
    public byte direction;
    public byte verticalDir;
    public byte facing;
    public byte health;
    public byte stage;
    public byte timer;
    public byte layer;
    public byte pauseTimer;
    public byte group;
    public boolean hurt;
    public byte phase;
    public Image image;
    public short frameWidth;
    public short frameHeight;
    public short extent;
    public int targetX;
    public int targetY;
    public short spawnX;
    public short spawnY;
    public short range;
    public byte cooldown;
    public byte waitTimer;
    public boolean done;

    /**
     * Sets fields that init leaves alone, such as range 80, animation and frameIndex, so a pooled
     * sprite reused through init keeps its earlier values for these.
     */
    public Sprite(byte type, byte imageSlot, int x, int y, byte behavior, byte state, short energy, short points,
            short damage) {
        enabled = true;
        hurt = false;

        animation = (byte) 0;
        frameIndex = (byte) 0;
        range = (short) 80;

        pauseTimer = (byte) 0;
        prevX = 0;
        prevY = 0;

        init(type, imageSlot, x, y, behavior, state, energy, points, damage);
    }

    /**
     * posX/startX and posY/baseY share the spawn point, the anchors for patrol distance and
     * vertical limits; type 12 has y reduced by 2, type 5 gets speed 6 and all others 2.
     */
    public void init(byte type, byte imageSlot, int x, int y, byte behavior, byte state, short energy, short points,
            short damage) {

        this.image = GameData.levelImages[imageSlot];
        this.type = type;
        if (type == 12) {
            y -= 2;
        }
        this.posX = x;
        this.startX = x;
        this.posY = y;
        this.baseY = y;
        this.behavior = behavior;
        this.state = state;
        this.energy = energy;
        this.points = points;
        this.damage = damage;
        this.done = false;
        this.repeats = 0;
        if (type == 5) {
            this.speed = 6;
        } else {
            this.speed = (byte) 2;
        }
        this.spawned = false;
        this.direction = (byte) 1;
        this.facing = (byte) 1;
        this.verticalDir = (byte) -2;
        this.kind = (byte) 0;
        this.cooldown = 35;
        this.waitTimer = 35;
        this.countdown = 0;

        this.active = true;
    }

    public static short frameValue(int type, int frame, int i) {
        // E.g. an offset of 100 for the type, frame 3 and value 2 read frameData[117].
        return frameData[frameOffsets[type] + 5 * frame + i];
    }

    public static void setAnimation(Sprite sprite, byte animation, boolean reset, byte repeat) {
        sprite.animation = animation;
        sprite.repeats = repeat;
        if (reset) {
            sprite.frameIndex = 0;
        }
        // Without reset, an index past the new animation's length falls back to 0.
        if (sprite.frameIndex >= frames[sprite.type][sprite.animation].length) {
            sprite.frameIndex = 0;
        }
        sprite.frameId = frames[sprite.type][sprite.animation][sprite.frameIndex];
        sprite.frameWidth = frameValue(sprite.type, sprite.frameId, 2);
        sprite.frameHeight = frameValue(sprite.type, sprite.frameId, 3);

    }

    /**
     * Shows the frame at the current index, then advances it; repeats 0 pins the last frame and
     * reports completion on every call, positive repeats count down per wrap, and -1 loops
     * forever, reporting completion on each wrap; other negative values loop without completing.
     * With three frames and -1, the call showing frame index 2 returns true.
     */
    public static boolean advanceFrame(Sprite sprite) {
        boolean complete = false;
        sprite.frameId = frames[sprite.type][sprite.animation][sprite.frameIndex];
        sprite.frameWidth = frameValue(sprite.type, sprite.frameId, 2);
        sprite.frameHeight = frameValue(sprite.type, sprite.frameId, 3);

        if (sprite.repeats != (byte) 0 && frames[sprite.type][sprite.animation].length > 0) {
            sprite.frameIndex++;

            if (sprite.frameIndex >= frames[sprite.type][sprite.animation].length) {
                sprite.frameIndex = 0;

                if (sprite.repeats > 0) {
                    sprite.repeats--;
                }
                if (sprite.repeats == -1) {
                    complete = true;
                }
            }
        }
        if (sprite.repeats == 0) {
            complete = true;
            sprite.frameIndex = (byte) (frames[sprite.type][sprite.animation].length - 1);
        }

        return complete;
    }

    public void moveTo(int x, int y) {
        // An x outside 0..mapWidth - 20 leaves x and prevX untouched; a y of 0 or less is ignored,
        // and a y at or past mapHeight becomes mapHeight - 10.
        if (x >= 0 && x < TileMap.mapWidth - 20) {
            this.prevX = this.posX;
            this.posX = x;
        }
        if (y > 0 && y < TileMap.mapHeight) {
            this.prevY = this.posY;
            this.posY = y;
        } else if (y >= TileMap.mapHeight) {
            this.prevY = this.posY;
            this.posY = TileMap.mapHeight - 10;
        }
    }

}
