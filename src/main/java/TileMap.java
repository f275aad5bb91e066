import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap
{
    public static byte[] mapTiles;
    public static short mapWidth;
    public static short mapHeight;
    public static short mapSize; //note this value calculates # tiles in level map
    public static short columns;
    public static byte[] tileInfo; //store three values per tile (8bits each)
    public static Sprite[] movers;
    public static short moverCount = 0;
    public static Sprite[] fixedObjects;
    public static short fixedCount = 0;
    public static Sprite[] pickups;
    public static short pickupCount = 0;
    public static Sprite[] effects;
    public static short effectCount = 0;
    static byte[][]  animFrames = {
         {8, 7, 8, 7, 8, 5, 8, 7, 12, 7, 12, 7, 13, 5, 8, 7, 0, 8, 5, 8},
         {7, 7, 7, 7, 8, 5, 8, 7, 12, 7, 12, 7, 11, 5, 6, 6, 0, 8, 3, 8},
     
         {3, 4, 5, 4, 1, 2, 2, 4, 12, 4, 12, 4, 13, 2, 8, 4, -1, 5, 5, 5},
         {3, 5, 5, 5, 1, 4, 2, 5, 11, 5, 11, 5, 12, 3, 6, 5, -1, 5, 3, 6}
    };

    // each line of an animated tile icon: x, top y and bottom y
    static byte[] lineCoords = { //total is 264 bytes
        9, 2, 9, 13, 2, 9, 15, 8, 14, 11, 12, 17, 11, 5, 10, 9, 12, 18,
        15, 9, 12, 13, 11, 17, 8, 4, 11, 10, 2, 8, 13, 6, 14, 10, 14, 17,
        7, 3, 7, 10, 12, 16, 13, 1, 5, 12, 13, 18, 9, 5, 11, 12, 3, 6,
        14, 7, 11, 16, 2, 5, 11, 1, 4, 9, 15, 19, 15, 1, 5, 12, 8, 12,
        9, 3, 7, 12, 3, 6, 8, 10, 12, 13, 9, 14, 8, 7, 11, 10, 3, 7, 
        13, 2, 5, 13, 8, 11, 6, 5, 14, 11, 5, 15, 15, 2, 11, 8, 13, 18,
        4, 8, 16, 8, 2, 9, 11, 11, 18, 14, 9, 15, 4, 4, 15, 8, 4, 11,
        15, 8, 16, 11, 12, 18, 3, 1, 5, 15, 1, 7, 5, 12, 17, 9, 9, 14,
        5, 11, 11, 13, 15, 15, 10, 17, 17, 5, 14, 14, 2, 13, 13, 17, 11, 11, 
        13, 16, 16, 7, 9, 9, 3, 11, 11, 2, 16, 16, 8, 17, 17, 16, 11, 11,
        1, 10, 10, 7, 13, 13, 14, 12, 12, 17, 17, 17, 5, 6, 6, 8,
        4, 4, 8, 6, 6, 13, 6, 6, 11, 5, 5, 10, 7, 7, 9, 5, 5,
        7, 5, 5,
        8, 3, 3, 12, 4, 4, 10, 3, 4, 11, 4, 4, 6, 3, 3, 13, 4, 4,
        7, 4, 4, 9, 4, 4, 10, 3, 3, 11, 6, 6, 4, 7, 7, 10, 7, 7,
        10, 5, 5, 4, 6, 6, 11, 4, 4, 5, 5, 5
    };

    static byte animStep = 0;

    public static short cellIndex(int x, int y)
    {
        // Maps a pixel position to its row-major cell in mapTiles, 20 pixels per cell. Example:
        // x=45, y=30, columns=10 gives 2 + 1 * 10 = 12.
        return (short) (x / 20 + (y / 20) * columns);
    }

    /**
     * Returns the left pixel edge of cell i, so indexToX(12) with 10 columns is 40 and
     * indexToY(12) is 20.
     */
    public static short indexToX(short i)
    {
        return (short) ((i % columns) * 20);
    }

    public static short indexToY(short i)
    {
        return (short) ((i / columns) * 20);
    }

///////////////////////////////////////////////////////////////////////

    public static void loadTileInfo() throws Exception
    {
        InputStream is = new Object().getClass().getResourceAsStream("/t0d.dat");
        DataInputStream ds = new DataInputStream(is);
        // numTileTypes is signed, so more than 127 tile types would give a negative size and the
        // allocation would fail.
        byte numTileTypes = ds.readByte(); //# tile types
        tileInfo = new byte[numTileTypes * 3]; //three values per tile (multiple of 8 bits)
        for (short i = 0; i < numTileTypes; i++) //read each of three values for each tile
        {
            tileInfo[i * 3] = ds.readByte(); //terrain type
            tileInfo[i * 3 + 1] = ds.readByte(); //source row in tile sheet
            tileInfo[i * 3 + 2] = ds.readByte(); //source column in tile sheet
        }
        ds.close();
        ds = null;
        is = null;
    }

    public static byte getTileType(int spriteTileNumber)
    {
        // Three bytes are stored per tile type, so tile 5's terrain type is at offset 15.
        return tileInfo[spriteTileNumber * 3]; //when passed tile number, return its terrain type
    }

    public static void loadTileShapes() throws Exception
    {
        System.gc();
        InputStream is = new Object().getClass().getResourceAsStream("/s0d.dat");
        DataInputStream ds = new DataInputStream(is);
        byte numFrames = ds.readByte(); //# frames
        Sprite.frames = new byte[numFrames][][]; //# valid frames
        short readValue = 0;
        for (short a = 0; a < Sprite.frames.length; a++)  //loop through number of frames
        {
            readValue = ds.readByte(); //# animations to store
            Sprite.frames[a] = new byte[readValue][];
            for (short b = 0; b < Sprite.frames[a].length; b++)  //loop through number of animations stored
            {
                readValue = ds.readByte(); //# tiles to include
                Sprite.frames[a][b] = new byte[readValue];
                for (short c = 0; c < Sprite.frames[a][b].length; c++) //loop through each tile to store
                {
                    readValue = (byte) ds.readByte(); //read tile number
                    // Slots are left at zero for negative tile numbers because the new byte array
                    // starts zeroed.
                    if (readValue <= -1) //negative values are filler tiles and stay zero
                    {
                    } else
                    {
                        Sprite.frames[a][b][c] = (byte) readValue;
                    }
                }
            }
        }
        //load all of the sprite frames as one long mass array to avoid creating a RECT object for each frame
        Sprite.frameData = new short[ds.readShort() - numFrames]; //subtract # frames for correct total
        Sprite.frameOffsets = new short[Sprite.frames.length]; //start offset of each frame in frameData
        short add = 0; //raw sum of array slots used by each frame (five values per line)
        int index = 0; //special value that tracks total frame data list size while loading it
        short total = 0;
        for (short a = 0; a < Sprite.frames.length; a++)
        {
            // add is recorded before this frame's lines are counted, so each offset is the running
            // total of earlier frames. Example: frame 0 with 2 lines takes slots 0-9, so frame 1
            // starts at 10.
            Sprite.frameOffsets[a] = add; //store the start offset of this frame
            total = 0; //reset counter
            total = ds.readShort(); //read # of coordinate lines to process
            add += total * 5; //compute how many list slots to use
            for (int b = 0; b < total; b++) //loop for each line
            {
                // index advances in step with add, so the five values of line b of frame a sit at
                // frameOffsets[a] + b * 5.
                Sprite.frameData[index] = ds.readShort(); //x
                index += 1;
                Sprite.frameData[index] = ds.readShort(); //y
                index += 1;
                Sprite.frameData[index] = ds.readShort(); //w
                index += 1;
                Sprite.frameData[index] = ds.readShort(); //h
                index += 1;
                Sprite.frameData[index] = ds.readShort(); //flip
                index += 1;
            }
        }

        is.close();
        is = null;
        ds = null;
    }

////////////////////////////////////////////////////////////////////////////////////////

    public static boolean loadLevel(GameCanvas game, byte stageNumber)
    {
        //to load a stage, throw all active objects to the trash, read in the
        // collision tile map, and the placed object list.
        int index = 0; //for setting up new items

        // Images are released before the new stage's images are loaded for its objects.
        GameData.releaseImages();

        // Arrays are created once with fixed capacities (20 pickups, 32 movers, 20 fixed, 4
        // effects); later stages only clear them, so these sizes cap how many objects a stage can
        // hold.
        if (pickups == null)
        { //new set
            pickups = new Sprite[20];
        } else
        {
            releaseObjects((byte) 3); //clear all active position spawn items
        }
        if (movers == null)
        { //new set
            movers = new Sprite[32];
        } else
        {
            releaseObjects((byte) 1); //clear all NPCs, etc
        }
        if (fixedObjects == null)
        { //new set
            fixedObjects = new Sprite[20];
        } else
        {
            releaseObjects((byte) 2); //clear all fixed npc images
        }
        if (effects == null)
        { //new set
            effects = new Sprite[4];
        } else
        {
            releaseObjects((byte) 4); //clear all effect objects images
        }

        try
        {
            // Stage 3 reads "/ld3.dat".
            InputStream lev = new Object().getClass().getResourceAsStream("/ld" + String.valueOf(stageNumber) + ".dat");
            DataInputStream ds = new DataInputStream(lev);
            // mapSize is a short, so a map holds at most 32767 tiles.
            mapSize = ds.readShort(); //# tiles
            mapWidth = ds.readShort(); //width in pixels
            mapHeight = ds.readShort(); //height in pixels
            // Cell indexing assumes the width is a multiple of 20; a 400-pixel-wide map gives 20
            // columns.
            columns = (short) (mapWidth / (short) 20);
            mapTiles = new byte[mapSize]; //define
            int bytesRead = 0;
            short bytesToRead = mapSize; //total size
            int read;

            // read may return fewer bytes than asked, so it is repeated until the whole map is
            // filled or the stream ends.
            do //load .dat file and store in array
            {
                read = ds.read(mapTiles, bytesRead, bytesToRead - bytesRead);
                bytesRead += read;
            } while (read != -1 && bytesRead < bytesToRead);
            bytesToRead = 0; //reset
            index = 0;

            short totalObjects = ds.readShort(); //read total number of spawned objects to process
            // Every record starts with type, x and y; the extra fields that follow depend on the
            // type, so each branch must read exactly what the file holds or every later record is
            // misread. Types outside these ranges carry no extra fields.
            for (short i = 0; i < totalObjects; i++) //for each item stored in .DAT file process...
            {
                byte itemType = ds.readByte();
                short xValue = ds.readShort();
                short yValue = ds.readShort();
                if (itemType == 0) //Player ID
                {
                    GameCanvas.player.spawn(xValue, yValue);
                } else if ((itemType >= 1 && itemType <= 12)
                        || (itemType >= 31 && itemType <= 33)
                        || (itemType == 43) //all moving NPC set
                        )
                {
                    byte behavior = ds.readByte(); //how it moves
                    byte flags = ds.readByte(); //how it attacks
                    byte dropType = ds.readByte(); //collectible left when it dies
                    // The file order is damage, energy, points, while addObject takes energy,
                    // points, damage.
                    short damage = ds.readShort(); //damage it deals
                    short energy = ds.readShort(); //energy it starts with
                    short points = ds.readShort(); //score for killing it
                    index = addObject((byte) 1, itemType, GameData.loadLevelImage(itemType),
                            xValue, yValue, behavior, flags, energy, points, damage);
                    Sprite.setAnimation(movers[index], (byte) 0, true, (byte) -1);
                    // fullEnergy is the starting energy, taken after init so it matches what was
                    // read.
                    movers[index].fullEnergy = movers[index].energy; //full energy bar
                    movers[index].dropType = dropType;
                } else if (itemType >= 13 && itemType < 19) //fixed NPC
                {
                    // Fixed NPCs always use image slot 2 and pass their one extra byte as the
                    // state.
                    index = addObject((byte) 2, itemType, (byte) 2, xValue, yValue,
                            (byte) 0, ds.readByte(), (short) 0, (short) 0, (short) 0);
                    Sprite.setAnimation(fixedObjects[index], (byte) 0, true, (byte) -1); //animate thing
                } else if ((itemType >= 19 && itemType <= 22)
                        || (itemType == 42) //all pick up items w/ animation
                        )
                {
                    // The spawn odds are passed into the state parameter.
                    byte percent = ds.readByte(); //spawn odds
                    index = addObject((byte) 3, itemType, GameData.loadLevelImage(itemType), xValue, yValue,
                            (byte) 0, percent, (short) 0, (short) 0, (short) 0);
                    Sprite.setAnimation(pickups[index], (byte) 0, true, (byte) -1); //animate thing
                }
            }
            totalObjects = 0;

            lev.close();
            ds = null;
            lev = null;

        } catch (Exception e)
        {
            GameCanvas.loadError = 1; //game crash, ready to quit now ! 
            return false;
        } finally
        {
            System.gc();
        }

        return true;
    }

    ////////////////////////////////////////////

    public static void render(Graphics g)
    {
        //render only on-screen tiles
        int x = 0;
        int y = 0;
        // Starting from the cell that holds the camera's top-left corner makes the first row and
        // column partly off-screen when the camera is not on a 20-pixel boundary.
        short index = cellIndex(GameCanvas.cameraX, GameCanvas.cameraY);
        short startX = indexToX(index);
        short startY = indexToY(index);
        // animStep cycles 0-3 once per render call; the paired tiles below animate on alternate
        // steps so the two halves take turns.
        animStep += 1;
        if (animStep >= 4)
        {
            animStep = 0;
        }
        // The whole canvas is cleared and the save image drawn at the bottom-left before any
        // tiles, so tiles draw over both.
        g.setColor(0x345054); //reset
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight); //fill with blank
        g.drawImage(GameData.saveImage, 0, GameCanvas.canvasHeight - GameData.saveImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        for (y = startY; y < GameCanvas.cameraBottom; y += 20)
        {
            for (x = startX; x < GameCanvas.cameraRight; x += (short) (20))
            {
                short thisTile = cellIndex(x, y);
                byte tileNum = mapTiles[thisTile];
                byte xStretch = 1; //tile size multiplier (default is one cell)
                // Negative tile numbers and these ranges draw nothing, leaving the background fill
                // visible.
                if (tileNum < 0 || (tileNum >= 39 && tileNum <= 40)
                        || (tileNum >= 53 && tileNum <= 56))
                {
                    //slot not filled, don't draw anything
                } else
                {
                    byte row = tileInfo[tileNum * 3 + 1];
                    byte column = tileInfo[tileNum * 3 + 2];
                    short indexX = (short) (x - GameCanvas.cameraX); //offset map by camera position
                    // originY shifts the map down the screen; the clip and icons use this same
                    // position.
                    short indexY = (short) (y - GameCanvas.cameraY + GameCanvas.originY);
                    short indexWidth = (short) (xStretch * 20);
                    short clipX;
                    //CUT OFF POSITION LEFT OF VIEWPORT
                    if (indexX < 0)
                    {
                        clipX = 0;
                        indexWidth += indexX; //reduce width by number of pixels not visible on left side of viewport
                    } else
                    {
                        clipX = indexX;
                    }

                    g.setClip(clipX, indexY, indexWidth, 20);
                    // The whole tile sheet is shifted so the wanted 20x20 cell lands under the
                    // clip. Example: row 1, column 3 draws the sheet 20 up and 60 left of the tile
                    // position.
                    g.drawImage(GameData.tileImage, (short) (indexX - (column * 20)),
                            (short) (indexY - (row * 20)), Graphics.LEFT | Graphics.TOP);

                    // drawIcon uses the current color, so each icon that switches to another color
                    // sets the water color back afterwards for the tiles that follow.
                    g.setColor(0x2FA3DF); //water color
                    if (tileNum == 21)//water types
                    {
                        if (animStep == 0)
                        {
                            drawIcon(g, 0, indexX, indexY);
                        }
                        if (animStep == 2)
                        {
                            drawIcon(g, 12, indexX, indexY);
                        }
                    }
                    if (tileNum == 22 || (tileNum == 21 && indexWidth > 20))
                    {
                        if (tileNum == 21 && indexWidth > 20)
                        {
                            indexX += 20; //draw right half
                        }
                        if (animStep == 1)
                        {
                            drawIcon(g, 24, indexX, indexY);
                        }
                        if (animStep == 3)
                        {
                            drawIcon(g, 36, indexX, indexY);
                        }
                    }

                    if (tileNum == 34)
                    {
                        if (animStep == 0)
                        {
                            g.setColor(0xffffff);
                            drawIcon(g, 156, indexX, indexY);
                            g.setColor(0x2FA3DF); //water color
                        }
                        if (animStep == 1)
                        {
                            drawIcon(g, 48, indexX, indexY);
                        }
                        if (animStep == 2)
                        {
                            g.setColor(0xffffff);
                            drawIcon(g, 144, indexX, indexY);
                            g.setColor(0x2FA3DF); //water color
                        }
                        if (animStep == 3)
                        {
                            drawIcon(g, 60, indexX, indexY);
                        }
                    }

                    if (tileNum == 35 || (tileNum == 34 && indexWidth > 20))
                    {
                        if (tileNum == 34 && indexWidth > 20)
                        {
                            indexX += 20; //draw right half
                        }
                        if (animStep == 3)
                        {
                            drawIcon(g, 72, indexX, indexY);
                            g.setColor(0xffffff);
                            drawIcon(g, 168, indexX, indexY);
                            g.setColor(0x2FA3DF); //water color
                        }

                        if (animStep == 0)
                        {
                            drawIcon(g, 84, indexX, indexY);
                            g.setColor(0xffffff);
                            drawIcon(g, 180, indexX, indexY);
                            g.setColor(0x2FA3DF); //water color
                        }
                    }

                    if (tileNum == 47)//fan types
                    {
                        if (animStep == 1)
                        {
                            drawIcon(g, 96, indexX, indexY);
                        }
                        if (animStep == 3)
                        {
                            drawIcon(g, 108, indexX, indexY);
                        }
                    }
                    if (tileNum == 48 || (tileNum == 47 && indexWidth > 20))
                    {
                        if (tileNum == 47 && indexWidth > 20)
                        {
                            indexX += 20; //draw right half
                        }
                        if (animStep == 0)
                        {
                            //fan - right
                            drawIcon(g, 120, indexX, indexY);
                        }
                        if (animStep == 2)
                        {
                            //fan - right
                            drawIcon(g, 132, indexX, indexY);
                        }
                    }

                    //SWITCH PLATFORM
                    if (tileNum == 62)
                    {
                        if (animStep == 0)
                        {
                            g.setColor(0x800000);
                            drawIcon(g, 192, indexX, indexY);

                        } else if (animStep == 3)
                        {
                            g.setColor(0xEAB600);
                            drawIcon(g, 204, indexX, indexY);
                        }
                    }
                    if (tileNum == 58)
                    {
                        if (animStep == 0)
                        {
                            g.setColor(0x2FA3DF); //water color
                            drawIcon(g, 216, indexX, indexY);
                            g.setColor(0x2FA3DF); //water color
                        } else if (animStep == 2)
                        {
                            g.setColor(0x64C6F4);
                            drawIcon(g, 228, indexX, indexY);
                            g.setColor(0x2FA3DF); //water color
                        }
                    }
                    if (tileNum == 59)
                    {
                        if (animStep == 0)
                        {
                            g.setColor(0xEAB600);
                            drawIcon(g, 240, indexX, indexY);
                            g.setColor(0x2FA3DF); //water color
                        } else if (animStep == 2)
                        {
                            g.setColor(0x800000);
                            drawIcon(g, 252, indexX, indexY);
                            g.setColor(0x2FA3DF); //water color
                        }
                    }

                }
            }
        }
        // The clip is still set to the last tile or icon drawn, so it must be cleared or later
        // drawing is cut off.
        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight); //release draw boundaries before rendering HUD
    }

    /**
     * Draws one icon of four vertical lines from lineCoords: offset picks a 12-byte group of x,
     * top y and bottom y per line, relative to the tile's top-left corner. Offset must be a
     * multiple of 12 no higher than 252 to stay within the 264 bytes.
     */
    public static void drawIcon(Graphics g, int offset, int x, int y)
    {
        // Leaves the clip set to this tile; render resets the clip after the loop.
        g.setClip(x, y, 20, 20);

        for (int i = offset; i - offset < 12; i += 3)
        { //four vertical lines, three values each
            g.drawLine(lineCoords[i] + x,
                    lineCoords[i + 1] + y,
                    lineCoords[i] + x,
                    lineCoords[i + 2] + y);
        }

    }

    /**
     * Places an object in set sName (1 movers, 2 fixed, 3 pickups, 4 effects). The first inactive
     * slot below the set's count is reused; otherwise a new Sprite is appended at the count if the
     * array has room. Returns the slot, or -1 when the set is full or sName is unknown.
     */
    public static byte addObject(byte sName, byte type, byte imageSlot, int xpos, int ypos, byte behavior, byte state, short energy, short points, short damage)
    {
        short index = 0; //index of value that matches condition
        short i = 0; //index "for" value
        boolean done = false; //check flag
        short maxObjects = 0; //limit total number
        Sprite[] thisSet = null;
        if (sName == 1)
        {
            maxObjects = moverCount;
            thisSet = movers;
        } else if (sName == 2)
        {
            maxObjects = fixedCount;
            thisSet = fixedObjects;
        } else if (sName == 3)
        {
            maxObjects = pickupCount;
            thisSet = pickups;
        } else if (sName == 4)
        {
            maxObjects = effectCount;
            thisSet = effects;
        }

        if (thisSet != null) //if set is not empty
        {
            while (i < maxObjects && done == false) //while there is still more stuff to check and no open positon found
            {
                // Every slot below the count is expected to hold a Sprite, since the count only
                // grows when a slot is filled.
                if (thisSet[i].active == false) //if this object slot is empty
                {
                    thisSet[i].init(type, imageSlot, xpos, ypos, behavior, state, energy, points, damage); //load item & remember position
                    index = i;
                    done = true;
                }
                if (done == false) //if still looking for fitting value
                {
                    i += 1; //go to next slot
                }
            }
            if (done == false) //if nothing was found to fit... (include empty object set (all false))
            {
                if (maxObjects < thisSet.length) //if max has not been reached, limit to size of array 
                {
                    thisSet[maxObjects] = new Sprite(type, imageSlot, xpos, ypos, behavior, state, energy, points, damage);
                    index = maxObjects; //last spot
                    maxObjects += 1; //add to count (only if still below cap)
                    done = true;
                }
            }
        }

        // The stored count changes only on success, so a failed call leaves the set as it was.
        if (done == true)
        {
            if (sName == 1)
            {
                moverCount = maxObjects;
            } else if (sName == 2)
            {
                fixedCount = maxObjects;
            } else if (sName == 3)
            {
                pickupCount = maxObjects;
            } else if (sName == 4)
            {
                effectCount = maxObjects;
            }
            return (byte) index; //return value
        } else
        {
            return -1;
        }
    }

    /**
     * Only marks sprites inactive and resets the count to zero, so the next addObject calls
     * construct new Sprites from slot 0 instead of reusing the old ones.
     */
    public static void releaseObjects(byte setName)
    {
        short sizeOfSet = 0;
        Sprite[] thisSet = null;
        if (setName == 1)
        {
            sizeOfSet = moverCount;
            moverCount = 0;
            thisSet = movers;
        } else if (setName == 2)
        {
            sizeOfSet = fixedCount;
            fixedCount = 0;
            thisSet = fixedObjects;
        } else if (setName == 3)
        {
            sizeOfSet = pickupCount;
            pickupCount = 0;
            thisSet = pickups;
        } else if (setName == 4)
        {
            sizeOfSet = effectCount;
            effectCount = 0;
            thisSet = effects;
        }
        if (thisSet != null)
        {
            for (int i = 0; i < sizeOfSet; i++)
            {
                thisSet[i].active = false;
            }
        }
    }

}
