/*
 * Builds or restores the game world in small numbered steps, one step per call, with loadPercent
 * choosing the step. enterState sets up a fresh game: it drops cached images, recreates the
 * message list, tile map and player Actor, empties the entity lists, zeroes counters, flags and
 * item names, and fills six party slots with base stats from readStat. loadGame does similar
 * resetting for a saved game, then at step 93 reads one RecordStore record and overwrites the
 * scroll, player position, grids, tables and shared static stat arrays in a fixed order. Later
 * steps rely on objects made by earlier ones, so the steps must run in ascending order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameBase
  implements Runnable
{
  /**
   * The record store name is this prefix followed by modeIndex.
   */
  private String saveNamePrefix = "sg";
  private String hintText;
  /**
   * These seven fields hold a copy of the scroll and player position, taken only after a
   * successful read at step 93.
   */
  private int savederatsX;
  private int savederatsY;
  private int savedX;
  private int savedY;
  private int savedGW;
  private int savedGH;
  private byte savedStatus;
  private boolean touchMenuOpen;
  private String[] itemNames;
  private byte state;
  static GameSprite fontSet;
  static Image mapImage;
  private static int scrollX;
  private static int scrollY;
  private TileMap mapView;
  private Image backgroundImage;
  private Image buttonImageHover;
  private Image[] digitImages;
  private Image[] headImages;
  private int cursorPos;
  private int[][] particles;
  private static Vector entities = new Vector(30);
  private static Vector activeSprites = new Vector(3);
  private Actor player;
  private int gold;
  private int fadeMode;
  private boolean fadeActive;
  private int fadeLevel;
  private static int levelOfButtonScale = 1000;
  private int[] expValues;
  private int[] colBuffer;
  private int[] cellBuffer;
  /**
   * Per-slot stat tables have six entries, indexed 0 to 5 by the loops below. Because they are
   * static, every GameScreen shares them, and both setup paths rewrite them.
   */
  private static int[] hp = new int[6];
  static int[] maxHp = new int[6];
  static int[] mp = new int[6];
  static int[] maxMp = new int[6];
  private static int[] agility = new int[6];
  static int[] hit = new int[6];
  static int[] dodge = new int[6];
  static int[] atkValues = new int[6];
  static int[] attack = new int[6];
  static int[] defense = new int[6];
  static int[] aliveHeroes;
  static int selectedSlot = -1;
  static int activeNpc = -1;
  static Unit[] enemies;
  static boolean[] deadFlags = new boolean[6];
  static boolean isBattle;
  byte[][] itemIds;
  private byte[] skillCounts;
  static int[][] levelScores = new int[6][5];
  private int[][] equipSlots;
  private int[][] entityData;
  private int[][] doorGrid;
  private int[][] itemGrid;
  private int[][] gemStock;
  private int[][] entries;
  private int[][][] cellsA;
  private int[][][] cellsB;
  private int frameCounter;
  private Dialog cancelSprite;
  private byte loadPercent;
  private int modeIndex;
  private int arkLevel;
  
  /**
   * Runs the step of setting up a new game that loadPercent selects.
   */
  private void enterState()
  {
    // A loadPercent with no matching case does nothing, so each call runs at most one step.
    switch (this.loadPercent)
    {
    case 10: 
      this.backgroundImage = null;
      this.buttonImageHover = null;
      this.digitImages = null;
      this.headImages = null;
      this.particles = null;
      break;
    case 20: 
      messages = new Vector(190);
      break;
    case 25: 
      this.mapView = new TileMap(16, 16);
      break;
    case 26: 
      this.fadeLevel = 0;
      this.fadeActive = false;
      this.fadeMode = 0;
      break;
    case 40: 
      this.player = new Actor(null, 0, 0);
      this.player.active = true;
      break;
    case 60: 
      entities = null;
      entities = new Vector(30);
      break;
    case 61: 
      activeSprites = null;
      activeSprites = new Vector(3);
      break;
    case 62: 
      // This step needs the player from step 40 and the vectors from steps 60 and 61; if it ran
      // before them, adding to a null vector or calling reset() on a null player would throw.
      entities.addElement(this.player);
      activeSprites.addElement(this.player);
      ((Actor)activeSprites.elementAt(0)).reset();
      
      // Only the first counterIds.length entries of counterValues are zeroed.
      for (int i = 0; i < counterIds.length; i++) {
        counterValues[i] = 0;
      }
      break;
    case 70: 
      setConfigValue("ark3", this.arkLevel);
      clearTables();
      break;
    case 80: 
      // Each slot takes base values from readStat at odd columns, and current hp and mp start
      // equal to their maximums; for example, readStat(i, 1) returning 120 gives hp and maxHp of
      // 120.
      for (int i = 0; i < 6; i++)
      {
        this.expValues[i] = 0;
        this.colBuffer[i] = 0;
        this.cellBuffer[i] = 0;
        

        hp[i] = readStat(i, 1);
        maxHp[i] = hp[i];
        mp[i] = readStat(i, 3);
        maxMp[i] = mp[i];
        

        agility[i] = readStat(i, 5);
        levelOfButtonScale = 1000;
        

        attack[i] = readStat(i, 13);
        defense[i] = readStat(i, 15);
        

        hit[i] = readStat(i, 7);
        dodge[i] = readStat(i, 9);
        atkValues[i] = readStat(i, 11);
        


        deadFlags[i] = false;
      }
      break;
    case 90: 
      for (int i = 0; i < GameFlags.flags.length; i++)
        GameFlags.flags[i] = false;
      break;
    case 91: 
      for (int i = 0; i < this.itemNames.length; i++)
        this.itemNames[i] = "";
      break;
    case 95: 
      loadDialog(fontSet, "/start.s");
      break;
    }
  }
  
  /**
   * Runs the step of restoring a saved game that loadPercent selects;
   * step 93 reads the save record.
   */
  private void loadGame() {
    switch (this.loadPercent) {
    case 5: 
      this.touchMenuOpen = true;
      clearState();
      break;
    case 6: 
      this.mapView = new TileMap(16, 16);
      break;
    case 20: 
      // Images are released only while a background image is still held; otherwise cursorPos and
      // cancelSprite are left unchanged as well.
      if (this.backgroundImage != null) {
        this.backgroundImage =  this.buttonImageHover = null;
        this.digitImages = null;
        this.headImages = null;
        this.particles = null;
        this.cursorPos = 73;
        if (this.cancelSprite != null) {
          this.cancelSprite = null;
        }
      }
      break;
    case 35: 
      // This step also empties the message list that step 93 later appends to.
      mode = 5;
      messages.removeAllElements();
      super.pendingCount = 0;
      break;
    case 50: 
      entities = null;
      activeSprites = null;
      entities = new Vector(30);
      activeSprites = new Vector(3);
      break;
    case 65: 
      this.player = null;
      this.player = new Actor(null, 0, 0);
      this.player.active = true;
      entities.addElement(this.player);
      activeSprites.addElement(this.player);
      break;
    case 93:
      // An exception anywhere in this block stops the load at that point: fields already read keep
      // the saved values, the rest keep what earlier steps set, and nothing after the failing read
      // runs.
      try {
        // The store is created if absent, so modeIndex 2 opens "sg2"; a new, empty store has no
        // record 1, so getRecord throws and the catch below ends the load.
        RecordStore db = RecordStore.openRecordStore(this.saveNamePrefix + this.modeIndex, true);
        byte[] buf = db.getRecord(1);
        ByteArrayInputStream is = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(is);
        // The record starts with a short count of counter values; a count above
        // counterValues.length throws inside the loop.
        short cnt = dis.readShort();
        
        for (int i = 0; i < cnt; i++)
        {
          counterValues[i] = dis.readInt();
        }
        
        scrollX = dis.readShort();
        scrollY = dis.readShort();
        

        this.player.x1 = dis.readShort();
        this.player.x2 = dis.readShort();
        this.player.y1 = dis.readShort();
        this.player.y2 = dis.readShort();
        this.player.direction = dis.readByte();
        
        // From here on, the sizes of the loops come from the arrays already allocated, not from
        // the record, so each array must have the same length it had when saved, and each read
        // must match the writer's field order.
        for (int i = 0; i < this.itemNames.length; i++) {
          this.itemNames[i] = dis.readUTF();
        }
        
        // For each of six slots, the record holds five pairs of an item byte and a level score
        // int, followed by one skill count byte.
        for (int i = 0; i < 6; i++) {
          for (int j = 0; j < 5; j++) {
            this.itemIds[i][j] = dis.readByte();
            levelScores[i][j] = dis.readInt();
          }
          this.skillCounts[i] = dis.readByte();
        }
        

        for (int i = 0; i < this.doorGrid.length; i++) {
          this.doorGrid[i][0] = dis.readInt();
          this.doorGrid[i][1] = dis.readInt();
        }
        for (int i = 0; i < this.itemGrid.length; i++) {
          this.itemGrid[i][0] = dis.readInt();
          this.itemGrid[i][1] = dis.readInt();
        }
        for (int i = 0; i < this.gemStock.length; i++) {
          this.gemStock[i][0] = dis.readInt();
          this.gemStock[i][1] = dis.readInt();
        }
        for (int i = 0; i < this.entries.length; i++) {
          this.entries[i][0] = dis.readInt();
          this.entries[i][1] = dis.readInt();
        }
        for (int i = 0; i < this.equipSlots.length; i++) {
          for (int j = 0; j < this.equipSlots[i].length; j++) {
            this.equipSlots[i][j] = dis.readInt();
          }
        }
        for (int i = 0; i < this.entityData.length; i++) {
          for (int j = 0; j < this.entityData[i].length; j++) {
            this.entityData[i][j] = dis.readInt();
          }
        }
        for (int i = 0; i < this.cellsA.length; i++) {
          for (int j = 0; j < this.cellsA[i].length; j++) {
            for (int k = 0; k < this.cellsA[i][j].length; k++) {
              this.cellsA[i][j][k] = dis.readInt();
            }
          }
        }
        for (int i = 0; i < this.cellsB.length; i++) {
          for (int j = 0; j < this.cellsB[i].length; j++) {
            for (int k = 0; k < this.cellsB[i][j].length; k++) {
              this.cellsB[i][j][k] = dis.readInt();
            }
          }
        }
        
        // Each of the two strings is stored as a signed length byte followed by raw bytes, so it
        // holds at most 127 bytes; a negative length throws and aborts the load.
        byte len = dis.readByte();
        byte[] str = new byte[len];
        dis.read(str);
        this.hintText = new String(str);
        
        len = dis.readByte();
        str = new byte[len];
        dis.read(str);
        String temp = new String(str);
        
        this.gold = dis.readInt();
        
        for (int i = 0; i < 6; i++) {
          this.expValues[i] = dis.readInt();
          this.colBuffer[i] = dis.readInt();
          // cellBuffer takes a single byte per slot, while the other per-slot values are ints.
          this.cellBuffer[i] = dis.readByte();
          
          hp[i] = dis.readInt();
          maxHp[i] = dis.readInt();
          mp[i] = dis.readInt();
          maxMp[i] = dis.readInt();
          
          agility[i] = dis.readInt();
          
          deadFlags[i] = dis.readBoolean();
          
          hit[i] = dis.readInt();
          dodge[i] = dis.readInt();
          atkValues[i] = dis.readInt();
          
          attack[i] = dis.readInt();
          defense[i] = dis.readInt();
        }
        
        for (int i = 0; i < GameFlags.flags.length; i++) {
          GameFlags.flags[i] = dis.readBoolean();
        }
        
        this.savederatsX = scrollX;
        this.savederatsY = scrollY;
        this.savedX = this.player.x1;
        this.savedY = this.player.x2;
        this.savedGW = this.player.y1;
        this.savedGH = this.player.y2;
        this.savedStatus = this.player.direction;
        
        GameBase.subMode = 0;
        

        // bring back the party members recorded as joined
        for (int i = 1; i < 5; i++) {
          // Only the keys R1 to R4 are checked; any value other than 2 leaves that unit out.
          if (getConfigValue("R" + i) == 2) {
            addUnit(null, i, 0, -50, -50, false, false, "");
            updateTeam(i, true, null);
          }
        }
        


        // The two strings read above are queued with a leading "2" and "3", behind whatever was
        // added since step 35 cleared the list.
        messages.addElement("2" + this.hintText);
        messages.addElement("3" + temp);
        
        dis.close();
        db.closeRecordStore();
        
        // This line is reached only when the whole record was read, so a failed load leaves ark3
        // as it was.
        setConfigValue("ark3", this.arkLevel);
      }
      catch (Exception e)
      {
        // a missing or unreadable save is ignored
      }
      break;
    case 95: 
      // This step runs after the load steps and sets both the screen state and the shared mode.
      this.state = 11;
      mode = 3;
      break;
    case 94: 
      // This only asks the VM to collect the images and objects released in the earlier steps.
      System.gc();
      break;
    }
  }
}
