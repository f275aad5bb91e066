/*
 * Holds the game's shared static resources and saved data: images from JAR resources, sound clips,
 * localized strings, a high score table, and records for a saved game and settings. Call
 * loadImages before loadLevelImage or releaseImages, because it creates the levelImages array.
 * Call loadSoundPaths before any play call, loadStrings before getString, and initHighScores
 * before the score methods, which share the scores and names arrays. Each persistence method opens
 * its RecordStore, reads or writes record 1 with Data streams, and closes the store again before
 * returning normally.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameData 
{
    // Static variables
    public static Random random;
    /**
     * Checked by playSfx and playMusic before a clip is created; saveSettings stores each flag as
     * one byte.
     */
    public static boolean sfxEnabled;
    public static boolean musicEnabled;
    
    // Character set: _ A-Z 0-9
    public static final char charset[] = {
        '_','A','B','C','D','E','F','G','H','I',
        'J','K','L','M','N','O','P','Q','R','S',
        'T','U','V','W','X','Y','Z','0','1','2',
        '3','4','5','6','7','8','9',
    };

    /**
     * loadStrings replaces this with the MIDlet-Version application property; it stays empty if
     * that lookup throws.
     */
    public static String version = "";
    // The string array
    private static String strings[];

    public static Image tileImage;

    // Level images
    public static Image levelImages[];
    
    public static Image introImage;
    public static Image logoImage;
    public static Image arrowImage;
    public static Image saveImage;

    // Sounds & music
    private static AudioClip sfxClip;
    private static AudioClip musicClip;
    /**
     * Holds 20 resource paths set by loadSoundPaths and indexed by the byte passed to playSfx or
     * playMusic.
     */
    private static String soundPaths[];
    /**
     * Used as the volume argument of every AudioClip.play call; it is set to 4 at class load and
     * not changed in this class.
     */
    private static byte volume;
    public static byte levelIndex;
    public static byte stateIndex;
    
    // High score table variables
    public static short scores[];
    /**
     * Parallel to scores, so names[i] belongs to scores[i]; addScore keeps both in descending
     * score order.
     */
    public static String names[];
    private static RecordStore recordStore;
    /**
     * Length of both arrays and the number of entries read from and written to the high score
     * record.
     */
    private static byte scoreCount;
    private static String storeName;
    
    /**
     * Runs once at class load, so these defaults hold until loadSettings overwrites the two flags.
     */
    static
    {
        // Seeded with the clock, so each run gives a different sequence.
        random = new Random(System.currentTimeMillis());
        sfxEnabled = musicEnabled = true;
        version = "";
        volume = 4;
        levelIndex = stateIndex = -1;
    }
    
    public static void loadImages() throws IOException 
    {
        // Has 17 slots. Slots 0 to 2 are filled here, slots 3 to 16 are filled on demand by
        // loadLevelImage, and releaseImages clears slots from 4 up.
        levelImages = new Image[17];
        levelImages[0] = Image.createImage("/z.png");
        levelImages[1] = Image.createImage("/f01.png");
        levelImages[2] = Image.createImage("/s.png");
		tileImage = Image.createImage("/t00.png");
        arrowImage = Image.createImage("/vin.png");
        saveImage = Image.createImage("/sd.png");
    }
    
    /**
     * Loads the image needed by the given sprite type
     * @param type The sprite type
     * @return the index of the level's image slot, or -1
     */
    
    public static byte loadLevelImage(byte type)
    {
        // Stays -1 for types 13 to 18, 23 to 29 and anything below 1, which no case matches and
        // which load nothing.
        byte loadIndex = -1;
        try
        {
            // Maps a sprite type to a slot and loads most slots only while they are still null, so
            // types sharing a sheet reuse one Image; for example, types 22, 31, 32 and 33 all
            // return 13.
            switch(type)
            {
                // Types 1, 2, 10 and 11 return slot 0, the image from loadImages; the second
                // switch also loads slot 15 for them.
                case 1:
						loadIndex = 0;
						break;
                case 2:
						loadIndex = 0;
						break;
                case 3:
                loadIndex = 4;
                if(levelImages[4] == null)
                    levelImages[4] = Image.createImage("/e03.png");
                    break;
                case 4:
                loadIndex = 5;
                if(levelImages[5] == null)
                    levelImages[5] = Image.createImage("/e04.png");
                    break;
                case 5:
                loadIndex = 6;
                if(levelImages[6] == null)
                    levelImages[6] = Image.createImage("/e05.png");
                 break;
                case 6:
                loadIndex = 7;
                if(levelImages[7] == null)
                    levelImages[7] = Image.createImage("/e06.png");
                    break;
                case 7:
                loadIndex = 8;
                if(levelImages[8] == null)
                    levelImages[8] = Image.createImage("/e07.png");
                    break;
                case 8:
                loadIndex = 9;
                if(levelImages[9] == null)
                    levelImages[9] = Image.createImage("/e08.png");
                    break;
                case 9:
                loadIndex = 10;
                if(levelImages[10] == null)
                    levelImages[10] = Image.createImage("/e08.png");
                    break;
                case 10:
						loadIndex = 0;
						break;
                case 11:
						loadIndex = 0;
						break;
                case 12:
                loadIndex = 11;
                levelImages[11] = Image.createImage("/b03.png");
                    break;
                case 19:
                case 20:
                case 42:
                loadIndex = 3;
                if(levelImages[3] == null)
                    levelImages[3] = Image.createImage("/a01.png");
                    break;
                case 21:
                loadIndex = 12;
                if(levelImages[12] == null)
                    levelImages[12] = Image.createImage("/s01.png");
                    break;
                case 22:
                case 31:
                case 32:
                case 33:
                loadIndex = 13;
                if(levelImages[13] == null)
                    levelImages[13] = Image.createImage("/s02.png");
                    break;
                case 43:
                loadIndex = 16;
                if(levelImages[16] == null)
                    levelImages[16] = Image.createImage("/s05.png");
                    break;
                // Any other type of 30 or more, such as 35, gets slot 14, which this case reloads
                // on every call.
                default:
                    if(type >= 30)
                    {
                        loadIndex = 14;
                        levelImages[14] = Image.createImage("/s04.png");
                    }
                    break;
            }
            // Runs after the first switch, so for types 1, 2, 10 and 11 both slot 0 and slot 15
            // are ready on return.
            switch(type)
            {
                case 1:
                case 2:
                case 10:
                case 11:
                    if(levelImages[15] == null)
                        levelImages[15] = Image.createImage("/m01.png");
                    break;
            }
        }
        catch(IOException e)
        {
            // A failed read returns -1 even if the first switch already loaded its slot, so
            // callers can't tell a missing resource from an unknown type.
            loadIndex = -1;
        }
        return loadIndex;
    }
    
    public static void releaseImages()
    {
        // Starts at 4, so slots 0 to 3 survive a level change; the next loadLevelImage call
        // reloads any cleared slot it needs.
        for(byte i = 0x04; i < levelImages.length; i++)
            levelImages[i] = null;
    }
    
    public static void loadSoundPaths()
    {
        try
        {
            soundPaths = new String[20];
            soundPaths[0] = "/bonus_blue_bottle.mmf";
            soundPaths[1] = "/bonus_bottle.mmf";
            soundPaths[2] = "/bonus_gold_bar.mmf";
            soundPaths[3] = "/bonus_life.mmf";
            soundPaths[4] = "/bonus_skull.mmf";
            soundPaths[5] = "/bonus_stick.mmf";
            soundPaths[6] = "/enemy_die_beast.mmf";
            soundPaths[7] = "/enemy_die_human.mmf";
            soundPaths[8] = "/player_break_wall.mmf";
            soundPaths[9] = "/player_die.mmf";
            soundPaths[10] = "/player_drag_stone.mmf";
            soundPaths[11] = "/player_hit.mmf";
            soundPaths[12] = "/player_jump.mmf";
            soundPaths[13] = "/player_shoot.mmf";
            soundPaths[14] = "/player_skeleton.mmf";
            soundPaths[15] = "/player_switch.mmf";
            soundPaths[16] = "/Aztecs_-_End_Game.mmf";
            soundPaths[17] = "/Aztecs_-_Level_End.mmf";
            soundPaths[18] = "/Aztecs_-_Level_Start.mmf";
            soundPaths[19] = "/Aztecs_-_Theme_Music.mmf";
        }
        catch(Exception e){}
    }
    
    /**
     * Builds a new AudioClip on each call and replaces sfxClip, so stopSounds reaches only the
     * latest effect. A bad index, or soundPaths not yet loaded, is swallowed silently.
     */
    public static void playSfx(byte index) 
    {
        if(sfxEnabled)
        {
            try
            {
                sfxClip = new AudioClip(1, soundPaths[index]);
                sfxClip.play(1, volume);
            }
            catch(Exception e){}
        }
    }
    
    /**
     * Works like playSfx but checks musicEnabled, keeps the clip in musicClip and passes 0 instead
     * of 1 as the first play argument.
     */
    public static void playMusic(byte index) 
    {
        if(musicEnabled)
        {
            try
            {
                musicClip = new AudioClip(1, soundPaths[index]);
                musicClip.play(0, volume);
            }
            catch(Exception e){}
        }
    }
    
    /**
     * Each stop has its own try, so a null clip, such as music never played, does not stop the
     * other clip from being stopped.
     */
    public static void stopSounds()
    {
        try
        {
            musicClip.stop();
        }
        catch(Exception e){}
        try
        {
            sfxClip.stop();
        }
        catch(Exception e){}
    }
    
    /**
     * Reads lang.dat as a big-endian int count followed by that many modified UTF-8 strings, kept
     * in file order for getString.
     */
    public static void loadStrings() throws Exception
    {
        DataInputStream inputStream;
        InputStream resourceInputStream = new Object().getClass().getResourceAsStream("/lang.dat");
        if((inputStream = new DataInputStream(resourceInputStream)) != null)
        {
            int stringCount = inputStream.readInt();
            strings = new String[stringCount];
            for(short i=0; i<stringCount; i++)
                strings[i] = inputStream.readUTF();
            inputStream.close();
            inputStream = null;
            resourceInputStream = null;
            try
            {
                // A failed version lookup is only printed, so the strings stay loaded and version
                // keeps its old value.
                GameData.version = Game.instance.getAppProperty("MIDlet-Version");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
            throw new Exception();
    }
    
    /**
     * The id is an index into the lang.dat order; an id outside 0 to count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getString(short id)
    {
        return strings[id];
    }
    
    /**
     * Must run before getScoreRank, addScore or the text methods. count sets the table size and
     * name selects the record store.
     */
    public static void initHighScores(String name, byte count)
    {
        storeName = name;
        scoreCount = count;
        scores = new short[scoreCount];
        names = new String[scoreCount];
        loadScores();
    }
    
    private static void loadScores()
    {
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
            // An empty store gets a default table in which entry i scores 500 - i*113. For five
            // entries that gives 500, 387, 274, 161 and 48, already in descending order.
            if(recordStore.getNumRecords() == 0)
            {
                String values[] = {"ACE", "BLAZE", "COMET", "DASH", "EMBER"};
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for(int i=0; i<scoreCount; i++)
                {
                    dos.writeShort(500-i*113);
                    dos.writeUTF(values[i]);
                }
                byte[] data = baos.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }
            // The table lives in record 1, the first id a new record store hands out. Any error
            // leaves the arrays as they were, which is zeros and nulls on first use.
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            for(byte i=0; i<scoreCount; i++)
            {
                scores[i] = dis.readShort();
                names[i] = dis.readUTF();
            }
            dis.close();
            bais.close();
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
        }
	}
    
    /**
     * Rewrites record 1 as scoreCount pairs of a short score and a UTF name, the layout loadScores
     * reads. Errors are swallowed, so memory and storage can differ.
     */
    private static void saveScores()
    {
        try
        {
            recordStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for(byte i=0; i<scoreCount; i++)
            {
                dos.writeShort(scores[i]);
                dos.writeUTF(names[i]);
            }
            byte[] data = baos.toByteArray();
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
        }
	}
    
    /**
     * Scores are in descending order, so the first entry not above score is the rank score would
     * take. With the default table, 300 returns 2 and a tie returns the tied slot; a score below
     * every entry returns -1.
     */
    public static int getScoreRank(short score)
    {
        for(byte i=0; i<scoreCount; i++)
            if(scores[i] <= score)
                return i;
        return -1;
    }
    
    /**
     * Inserts before the first entry that is not higher, so a tie goes above the older score, and
     * the last entry drops off. With the default table, adding 300 moves 274 and 161 to slots 3
     * and 4, drops 48 and puts 300 in slot 2. A score below every entry is neither stored nor
     * saved.
     */
    public static void addScore(short score, String name)
    {
        for(int i=0; i<scoreCount; i++)
        {
            if(score >= scores[i])
            {
                for(byte j=(byte)(scoreCount - 1); j>i; j--)
                {
                    scores[j] = scores[j-1];
                    names[j] = names[j-1];
                }
                scores[i] = score;
                names[i] = name;
                saveScores();
                break;
            }
        }
    }
    
    /**
     * Gives one score per line in table order; its lines match getNamesText by index.
     */
    public static String getScoresText()
    {
        String output = "";
        for(byte i=0; i<scoreCount; i++)
        {
            output += scores[i] + "\n";
        }
        return output;
    }
    
    public static String getNamesText()
    {
        String output = "";
        for(byte i=0; i<scoreCount; i++)
        {
            output += names[i] + "\n";
        }
        return output;
    }
    
    /**
     * Writes a 12-byte record: lives, energy, maxEnergy, score, level, maxStamina, skulls and
     * state, each as a byte or a short. loadGame must read the same order and widths.
     */
    public static void saveGame(Player player, byte state) throws Exception
    {
        final RecordStore store = RecordStore.openRecordStore("gamedata", true);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(Player.lives);
        dos.writeShort(player.energy);
        dos.writeShort(Player.maxEnergy);
        dos.writeShort(Player.score);
        dos.writeByte(player.level);
        dos.writeShort(Player.maxStamina);
        dos.writeByte(Player.skulls);
        dos.writeByte(state);
        final byte[] data = baos.toByteArray();
        // The first save adds record 1 and later saves overwrite it, so only one saved game
        // exists.
        if(store.getNumRecords() == 0)
            store.addRecord(data, 0, data.length);
        else
            store.setRecord(1, data, 0, data.length);
        dos.close();
        baos.close();
        store.closeRecordStore();
    }
    
    public static byte loadGame(Player player) throws Exception
    {
        final RecordStore store = RecordStore.openRecordStore("gamedata", true);
        // Stays -1 when nothing has been saved, and the player is then left unchanged.
        byte state = -1;
        if(store.getNumRecords() > 0)
        {
            final byte[] data = store.getRecord(1);
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            Player.lives = dis.readByte();
            player.energy = dis.readShort();
            Player.maxEnergy = dis.readShort();
            Player.score = dis.readShort();
            player.level = dis.readByte();
            Player.maxStamina = dis.readShort();
            Player.skulls = dis.readByte();
            state = dis.readByte();
            dis.close();
            bais.close();
        }
        store.closeRecordStore();
        return state;
    }
    
    /**
     * Stores two bytes, effects then music, with 1 for on and 0 for off.
     */
    public static void saveSettings() throws Exception
    {
        final RecordStore store = RecordStore.openRecordStore("gamesettings", true);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(sfxEnabled ? 1 : 0);
        dos.writeByte(musicEnabled ? 1 : 0);
        final byte[] data = baos.toByteArray();
        if(store.getNumRecords() == 0)
            store.addRecord(data, 0, data.length);
        else
            store.setRecord(1, data, 0, data.length);
        dos.close();
        baos.close();
        store.closeRecordStore();
    }
    
    public static byte loadSettings() throws Exception
    {
        final RecordStore store = RecordStore.openRecordStore("gamesettings", true);
        int state = -1;
        if(store.getNumRecords() > 0)
        {
            final byte[] data = store.getRecord(1);
            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bais);
            // Any byte other than 1 reads as off.
            sfxEnabled = dis.readByte() == 1;
            musicEnabled = dis.readByte() == 1;
            dis.close();
            bais.close();
        }
        store.closeRecordStore();
        return (byte) state;
    }
}
