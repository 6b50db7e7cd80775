/*
 * Runs the game as a MIDlet and holds static state shared with the other classes. On a fresh
 * start, startApp unpacks every image from one resource stream, builds sprite sheets that index
 * into that array, resets BattleCanvas, restores any save, then enters the stage and starts the
 * loop. On resume it only clears the paused flag. loadGame and saveGame exchange a saveSize-byte
 * buffer with record 1 of one record store, and tick advances the shared blink, slow and pulse
 * counters.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Master extends MIDlet
{

    /**
     * Filled once by startApp. SpriteSheet constructors take entries 0 to 7 by path, so this must
     * be loaded before those sheets are built.
     */
    public static Image[] images = null;
    public static SpriteSheet mapSprites = null;
    public static SpriteSheet effectSprites = null;
    public static SpriteSheet highlightSprites = null;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static int stage = -1;
    public static int level = 0;
    public static BattleCanvas gameScreen = null;
    public static Master instance = null;
    public static int blinkPhase = 0;
    public static int slowPhase = 0;
    public static Class resourceClass = null;

    private static int blinkTick = 0;
    private static int slowTick = 0;
    public static int pulse = 0;
    private static boolean pulseRising = true;

    public static Random random = new Random();

    private boolean paused = false;
    private boolean ready = true;

    public static boolean loadPending = false;
    public static boolean saveValid = false;
    public static boolean saved = false;
    public static boolean vibrationOn = true;

    /**
     * Save layout by byte offset: 0 to 18 hold single values, 30 to 43 ranks, 48 and 49 start
     * energy, and 50 to 63 experience. Own units sit in 8-byte slots from 70, with room for eight
     * before 134, and enemy units in 8-byte slots from 134.
     */
    public static int saveSize = 306;
    public static byte[] saveData = null;

    public static void alert()
    {
    }

    public Master()
    {
        stage = -4;
        gameScreen = new BattleCanvas(false);
        instance = this;
    }

    public void startApp()
    {
        // Only pauseApp sets paused, so a resume skips all loading and just shows the canvas
        // again.
        if (!paused)
        {
            if (images == null)
            {
                try
                {
                    int i;
                    byte[] blob;
                    byte[] sizeBuf;
                    byte[] check = new byte[6];
                    // The stream holds a 4-byte image count and six more header bytes, then for
                    // each image a 4-byte length followed by that many encoded image bytes.
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/g"));
                    byte[] hdr4 = new byte[4];
                    in.readFully(hdr4);
                    // Each byte is weighted 4096, 256, 16 and 1, so bytes 0, 0, 0, 8 give an array
                    // of 8 images.
                    images = new Image[hdr4[0]*16*16*16 + hdr4[1]*16*16 + hdr4[2]*16 + hdr4[3]];
                    sizeBuf = new byte[4];
                    in.readFully(check);
                    int fileSz = 0;
                    for (i = 0; i < images.length; i++)
                    {
                        in.readFully(sizeBuf);
                        // Same weighting as the count: bytes 0, 1, 2, 3 give 256 + 32 + 3 = 291
                        // bytes.
                        fileSz = sizeBuf[0]*16*16*16 + sizeBuf[1]*16*16 + sizeBuf[2]*16 + sizeBuf[3];
                        blob = new byte[fileSz];
                        in.readFully(blob);
                        images[i] = Image.createImage(blob, 0, blob.length);
                    }
                    in.close();
                    blob = null;
                }
                catch (Exception e) { }
            }
            // These sheets take images 2, 3 and 7, so they must follow the load above.
            mapSprites = new SpriteSheet("/effects1.png", 10);
            effectSprites = new SpriteSheet("/effects2.png", 9);
            highlightSprites = new SpriteSheet("/trans.png", 2);
            BattleCanvas.resetResources();
            loadGame();
            gameScreen.enterStage();
            gameScreen.startLoop();
        }
        else
        {
            paused = false;
        }
        Display.getDisplay(instance).setCurrent(gameScreen);
    }

    public static void loadGame()
    {
        RecordStore store = null;
        int i;
        try
        {
            if (Master.saveData == null)
            {
                Master.saveData = new byte[saveSize];
            }
            // Zeroing first makes a newly created record all zeros, so its byte 8 is 0, which the
            // check below reads as no save.
            for (i = 0; i < saveSize; i++)
            {
                Master.saveData[i] = 0;
            }
            // The true argument creates the store if it is absent. An empty store gets the zeroed
            // buffer as its first record, which becomes record 1, the one saveGame overwrites.
            store = RecordStore.openRecordStore("AngelWarSave", true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(Master.saveData, 0, saveSize);
            }
            else
            {
                Master.saveData = store.getRecord(1);
                // Only saveGame sets byte 8 to 1, so this marks a written save.
                if (Master.saveData[8] == 1)
                {
                    // Energy is stored big-endian in bytes 3 and 4, so 1 and 200 give 256 + 200 =
                    // 456. toUnsigned keeps a byte above 127 from turning negative.
                    BattleCanvas.energy = 256*Master.toUnsigned(Master.saveData[3]) + Master.toUnsigned(Master.saveData[4]);
                    level = Master.saveData[7];
                    saveValid = true;
                    vibrationOn = Master.saveData[11] == 1;
                    BattleCanvas.loadArmy();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * Fills a fresh zeroed buffer at fixed offsets and overwrites record 1, which must already
     * exist; loadGame creates it on the first start.
     */
    public static void saveGame()
    {
        int i, base = 0;
        RecordStore store = null;
        saveData = new byte[saveSize];
        saveData[0] = (byte) ((gameScreen == null ? 0 : 1));
        saveData[1] = (byte) ((gameScreen == null ? 0 : BattleCanvas.turnNumber));
        saveData[2] = (byte) BattleCanvas.faction;
        saveData[3] = (byte) (BattleCanvas.energy/256);
        saveData[4] = (byte) (BattleCanvas.energy%256);
        saveData[5] = (byte) Unit.ownCount;
        saveData[6] = (byte) Unit.enemyCount;
        saveData[7] = (byte) stage;
        saveData[8] = (byte) 1;
        saveData[9] = (byte) 0;
        saveData[10] = (byte) 1;
        saveData[11] = (byte) (vibrationOn ? 1 : 0);
        saveData[12] = (byte) 1;
        saveData[13] = (byte) gameScreen.unitsLost;
        saveData[14] = (byte) gameScreen.enemiesKilled;
        saveData[48] = (byte) (gameScreen.startEnergy/256);
        saveData[49] = (byte) (gameScreen.startEnergy%256);
        if (BattleCanvas.energyItem != null)
        {
            saveData[15] = (byte) BattleCanvas.energyItem.col;
            saveData[16] = (byte) BattleCanvas.energyItem.row;
        }
        if (BattleCanvas.toolboxItem != null)
        {
            saveData[17] = (byte) BattleCanvas.toolboxItem.col;
            saveData[18] = (byte) BattleCanvas.toolboxItem.row;
        }
        // Fourteen rank bytes go to offsets 30 to 43, and fourteen experience bytes go to 50 to
        // 63.
        for (i = 0; i < 14; i++)
        {
            saveData[30 + i] = (byte) BattleCanvas.unitRanks[i];
        }
        for (i = 0; i < 14; i++)
        {
            saveData[50 + i] = (byte) BattleCanvas.unitExperience[i];
        }
        base = 70;
        // Each own unit uses the first six bytes of an 8-byte slot, so the second unit starts at
        // 78.
        for (i = 0; i < Unit.ownCount; i++)
        {
            saveData[base + 0] = (byte) Unit.ownUnits[i].col;
            saveData[base + 1] = (byte) Unit.ownUnits[i].row;
            saveData[base + 2] = (byte) Unit.ownUnits[i].type;
            saveData[base + 3] = (byte) Unit.ownUnits[i].level;
            saveData[base + 4] = (byte) Unit.ownUnits[i].hp;
            saveData[base + 5] = (byte) (Unit.ownUnits[i].isDone ? 1 : 0);
            base += 8;
        }
        base = 134;
        for (i = 0; i < Unit.enemyCount; i++)
        {
            saveData[base + 0] = (byte) Unit.enemyUnits[i].col;
            saveData[base + 1] = (byte) Unit.enemyUnits[i].row;
            saveData[base + 2] = (byte) Unit.enemyUnits[i].type;
            saveData[base + 3] = (byte) Unit.enemyUnits[i].level;
            saveData[base + 4] = (byte) Unit.enemyUnits[i].hp;
            saveData[base + 5] = (byte) (Unit.enemyUnits[i].isDone ? 1 : 0);
            saveData[base + 6] = (byte) Unit.enemyUnits[i].searchRange;
            saveData[base + 7] = (byte) Unit.enemyUnits[i].teamValue;
            base += 8;
        }
        try
        {
            store = RecordStore.openRecordStore("AngelWarSave", true);
            // On any exception, saved becomes false and saveValid keeps its earlier value.
            store.setRecord(1, saveData, 0, saveSize);
            store.closeRecordStore();
        }
        catch (Exception e) { saved = false; return; }
        // These flags are set only when the write above succeeded.
        saveValid = true;
        saved = true;
    }

    public void pauseApp()
    {
        if (!paused)
        {
            paused = true;
        }
    }

    public void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    /**
     * Call once per frame. slowPhase flips every slowPeriod+2 calls and blinkPhase every 3 calls.
     */
    public static void tick()
    {
        // The post-increment compares the old count, so with slowPeriod 3 the phase flips on the
        // fifth call, once slowTick has reached 4.
        if (slowTick++ > gameScreen.slowPeriod)
        {
            slowTick = 0;
            if (slowPhase == 0)
            {
                slowPhase = 1;
            }
            else
            {
                slowPhase = 0;
            }
        }
        if (blinkTick++ > 1)
        {
            blinkTick = 0;
            if (blinkPhase == 0)
            {
                blinkPhase = 1;
            }
            else
            {
                blinkPhase = 0;
            }
        }
        // From 0, pulse climbs 40, 80 up to 240, then clamps at 255; it falls 215 down to 15, then
        // clamps at 0.
        if (pulseRising)
        {
            pulse += 40;
            if (pulse > 255)
            {
                pulse = 255;
                pulseRising = false;
            }
        }
        else
        {
            pulse -= 40;
            if (pulse < 0)
            {
                pulse = 0;
                pulseRising = true;
            }
        }
    }

    public static int toUnsigned(byte b)
    {
        // Masks off sign extension, so byte -56 becomes 200.
        return b & 0xFF;
    }

}
