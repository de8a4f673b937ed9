/*
 * Routes every key press of the game's canvas through a state machine. The byte field state picks
 * one screen: title menu, help text, map walking, NPC dialog, battle commands, skill and item
 * targeting, shops, equipment and settings. Each branch either forwards the key to the Menu that
 * screen owns or edits the fields it shares with the update and drawing code. Screens hand over by
 * assigning state, often after nulling large images and calling System.gc(), and by reopening the
 * Menu of the screen being returned to. Battle targeting runs through static fields such as
 * selectedSlot, allTargets, ammoHigh and ammoLow, which later phases started by beginPhase read.
 * While GameBase.inputBlocked is set, every key is dropped except in state 123.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All screen state lives in fields here. The static ones are shared by every instance, so party,
 * battle and target values outlive any one screen. keyPressed only reads and rewrites these fields
 * and the Menus; it never draws.
 */
public final class GameScreen extends GameBase implements Runnable {
   /**
    * Started from state 100 by key 6, which also moves to state 120 and sets inputLocked to 1.
    */
   private CrackTask dialog;
   /**
    * When set, closing exitConfirm in state 55 goes straight back to the map in state 11 instead
    * of reopening a menu. It is cleared on every such close.
    */
   private boolean paused;
   private String mapName;
   /**
    * File names that findDoorIndex matches to map tiles. An entry whose name starts with npcs is
    * not opened as a script when the player confirms while facing its tile.
    */
   private String[] doorFiles;
   /**
    * Index handed to getUnit for the unit the player talks to on confirm. It is reset to -1 when a
    * dialog in state 21 finishes.
    */
   private int selectedIndex;
   /**
    * Tile index in front of the player, recomputed on each confirm in map mode 5. It is -1 when
    * the facing value is not 1 to 4.
    */
   private int blockedTile;
   private boolean blocked;
   /**
    * Selects the branch of keyPressed. Every value handled here is a case label below; any other
    * value ignores keys.
    */
   private byte state;
   /**
    * Screen to return to once a message closes (states 22, 62 and 65 copy it back). It is set to
    * -1 after a door script is loaded from the map.
    */
   private byte previousState;
   /**
    * Resource set passed to loadDialog for both NPC scripts and door scripts.
    */
   private static PackedResources currentMap;
   static PackedResources fontSet;
   static Image mapImage;
   private static int mapWidth;
   private static int mapHeight;
   /**
    * Tile grid drawn by a new TileScroller(16, 16) at scrollX, scrollY whenever the map view has
    * to be rebuilt on the way back to state 11.
    */
   private byte[][] tileData;
   private static int scrollX;
   private static int scrollY;
   private TileScroller mapView;
   /**
    * Decides, in state 1, whether to show the loading state 5 first or to call initStartScreen at
    * once.
    */
   private boolean isLoaded;
   /**
    * Set to 3 each time the title cursor moves up; cursorDownTimer is set the same way for moves
    * down.
    */
   private int cursorUpTimer;
   private int cursorDownTimer;
   /**
    * Title menu cursor from 0 to 5. Up and down movement never leaves it on 4.
    */
   private int listCount;
   private Menu activeDialog;
   private boolean dialogOpen;
   static Image iconImage;
   /**
    * Wrapped lines of the current NPC dialog; dialogScroll indexes into them two lines at a time.
    */
   private static String[] dialogLines;
   /**
    * Name used by findUnitIndex to find the speaking actor and reset its talkState when the dialog
    * ends.
    */
   private String npcName;
   private int elapsed;
   private int dialogScroll;
   private Image dialogImage;
   private String nextScene;
   /**
    * Must be set for key 7 to leave the option screen in state 29; otherwise the back key does
    * nothing there.
    */
   private boolean canSave;
   private Menu activeMenu;
   private Menu activeSubMenu;
   /**
    * Wrapped text lines per option of activeSubMenu. Their lengths drive the scrolling sums of
    * state 29.
    */
   private String[][] optionTexts;
   private String[] dialogSpeakers;
   /**
    * First option-text line shown in state 29; kept inside the window that holds the selected
    * option.
    */
   private int dialogIndex;
   /**
    * Number of text lines in all options above the selected one in state 29, that is the line
    * where the selected option starts.
    */
   private int dialogCount;
   /**
    * While set, every key in map state 11 is ignored.
    */
   private boolean autoMoving;
   /**
    * Holds Actor objects; state 21 casts its elements to Actor.
    */
   private static Vector entities = new Vector(30);
   /**
    * Actors that state 34 steps through with left and right, copying each one's id into
    * currentLevel.
    */
   private static Vector activeSprites = new Vector(3);
   private Actor player;
   private int gold;
   private Image bannerImage;
   private int effectFrame;
   private Image dialogPortrait;
   /**
    * Per-character values indexed by roleId (six slots). A skill that is not paid in gold is
    * checked against and subtracted from this array.
    */
   private static int[] hp = new int[6];
   static int[] mp = new int[6];
   static int[] maxMp = new int[6];
   static int[] atkValues = new int[6];
   static int[] attack = new int[6];
   static int[] defense = new int[6];
   /**
    * Element 0 is the index into enemies of the unit acting now; its roleId picks the skill row
    * and the unit that pays the cost.
    */
   static int[] activeQueue;
   static int[] itemIds3;
   /**
    * Index of the chosen target in the current target array, or -1 while no target is chosen. Both
    * skill (31) and item (32) screens switch on it.
    */
   static int selectedSlot = -1;
   static int activeNpc = -1;
   /**
    * Units indexed by selectedSlot and activeQueue; each has a roleId into the six-slot arrays, a
    * selected highlight and a dead flag.
    */
   static Unit[] enemies;
   static Unit[] allies;
   static boolean[] allyReady = new boolean[3];
   /**
    * Indexed by roleId. An enemy whose flag is set is skipped when targets are chosen, unless
    * allowLocked is on.
    */
   static boolean[] deadFlags = new boolean[6];
   static boolean battleOver;
   static boolean active3;
   static boolean demoMode;
   static int turnCount;
   static int[] pendingEvents = new int[3];
   static int[] eventArgs = new int[3];
   static int[] enemyDamage = new int[3];
   static int[] attackPower = new int[3];
   static int[] healMp = new int[3];
   static int[] partySpeed = new int[3];
   private boolean enemyAlive;
   /**
    * Lets an all-target selection include enemies whose deadFlags entry is set. Set by skill cost
    * type 10 or item target flag 1.
    */
   private boolean allowLocked;
   /**
    * True when one action highlights every valid unit of the target side instead of one unit under
    * a cursor.
    */
   static boolean allTargets = false;
   static boolean[] dead = new boolean[3];
   /**
    * Set once the battle menu has handled the current command. While it is set, state 30 stops
    * moving the ally cursor.
    */
   private boolean actionDone;
   /**
    * Gold cost when ammoLow is 6, otherwise HP cost, of the selected skill. It is compared after
    * computeSkillEffect and subtracted when the skill is committed.
    */
   private static int comboTimeout;
   /**
    * MP cost of the selected skill, checked and subtracted only when ammoLow is not 6.
    */
   private static int comboLimit;
   /**
    * Cost or target flag of the current action. Value 6 makes a skill cost gold, value 10 turns on
    * allowLocked.
    */
   static int ammoLow;
   /**
    * Targeting mode of the current action. 0 is one enemy, 1 all enemies, 2 one living ally, 3 all
    * living allies, 4 the acting unit with no cursor. It is reset to 0 once a mode-4 skill
    * commits.
    */
   static int ammoHigh;
   /**
    * Id of the skill being cast, taken from the acting unit's itemIds row; set to 0 when an item
    * is used instead.
    */
   static int selectedSkillId;
   /**
    * Id of the item being used in state 32; removeItem takes one of it when the target is
    * confirmed.
    */
   static int healthCur;
   private Image iconBomb;
   /**
    * Text line shown while choosing a skill, item or target: the target's name and level, the
    * all-targets label, or a cost summary. null hides it.
    */
   static String statusText = null;
   private boolean battleEnded;
   private int fadeStep2;
   private boolean allAlive;
   private String currentName;
   byte[][] itemIds;
   private Menu listMenu;
   private Menu dialogMenu;
   private Menu infoMenu;
   private Menu itemMenu;
   /**
    * Use count per character and per skill slot, incremented each time that skill is committed.
    * Every full 30 uses adds one step of the skill's scaling values.
    */
   static int[][] levelScores = new int[6][5];
   /**
    * doorGrid, itemGrid, gemStock and entries are searched by indexOfEntry to turn a shop list
    * selection into selectedIndex2, chosen by item category.
    */
   private int[][] doorGrid;
   private int[][] itemGrid;
   private int[][] gemStock;
   private int[][] entries;
   /**
    * Cursor over iconIds or activeSprites on the equipment screens. Left and right wrap it at both
    * ends.
    */
   private int cursorRow2;
   private int currentLevel;
   private Image backgroundImage2;
   private Image avatarFrame;
   private Image gameOverImage;
   private Image[] bannerImages;
   private Image[] buttonImagesAlt;
   private String[] itemDescription;
   private int labelIndex;
   private int[][] currentList;
   private Menu homeButton;
   /**
    * Tab of the item screen in state 27, cycled 0 to 3 with wraparound. Tab 1 also shows
    * describeSockets text.
    */
   private int actionMode;
   private Menu itemMenu2;
   private Menu equipMenu;
   private Menu creditsButton;
   private Menu buyMenu;
   private Menu musicButton;
   private Menu dropMenu;
   private Menu backButton;
   private Menu confirmMenu;
   private String selectedLabel;
   private Menu hoverButton;
   private Menu detailMenu;
   private Menu gemConfirm;
   private Menu removeMenuC;
   private Menu inventoryButton;
   private Menu confirmTrade;
   private int frameCounter;
   private Menu equipMenu2;
   private Menu equipChoice;
   private Menu confirmButton;
   private Menu cancelButton;
   private int[] cancelValues;
   private int cancelIndex;
   private int cancelSelected;
   private String[] cancelLabels;
   private Menu craftPanel;
   /**
    * Count of the chosen item already held. The buy screen caps ownedCount plus quantity at 99;
    * the sell screen caps quantity at ownedCount.
    */
   private int ownedCount;
   private int category;
   private int currentCategory;
   private int selectedIndex2;
   /**
    * Amount being bought or sold in states 43 and 44; never below 0 after a key.
    */
   private int quantity;
   private Menu buyEquipMenu;
   private Menu buyListMenu;
   private Menu confirmMenuA;
   private Menu sellListMenu;
   private Menu buyEquipConfirm;
   private Menu buyConfirm;
   private Menu exitToggle;
   /**
    * Item ids in display order of the buy and sell lists, indexed by the list selection.
    */
   private int[] itemIds2;
   private int scrollX2;
   private int scrollY2;
   private Menu continueButton;
   private static int currentSkillType;
   private ResultBoard animator;
   private Menu configMenu;
   private Menu exitConfirm;
   private Menu loadSlotMenu;
   private Menu cancelSprite;
   private Image loadingImage;
   private boolean deleteConfirmed;
   private boolean isDialogOpen;
   private Menu equipSlotMenu;
   private boolean active2;
   private int modeCount;
   private int volume;
   private int[] iconIds;
   private String[] helpLines;
   private int helpScroll;
   static int damageDealt;
   private Menu hudButton;
   private Menu bossSprite;
   private Menu configPanel;
   private Menu battleFollowUp;
   private Image backgroundImage3;
   private Image actionIcon;
   private Image bgImage;
   private Image[] bgFrames;
   private Menu scrollUpButton;
   private Menu scrollDownButton;
   private Menu armorMenu;
   private Menu armorInfoMenu;
   private Menu keyBuyConfirm;
   private Menu ringInfoMenu;
   private Menu gemBuyConfirm;
   int currentScene;
   private boolean isNpcNear;
   /**
    * State restored when state 123 is closed with key 7.
    */
   private byte recordSlot;
   private boolean helpShown;
   private boolean gameOver;
   /**
    * Set to -1 whenever exitConfirm closes.
    */
   private int lastY;
   private boolean autoReturn;
   /**
    * Row of itemIds and levelScores used for the skill cost text in state 31.
    */
   private int activeCharacter;
   /**
    * Item ids in the order of itemMenu entries in state 32.
    */
   private int[] composeIds;

   /**
    * Gates scrolling in state 100. 0 allows it, key 6 sets 1, and closing resets 3 to 0; other
    * values are left as they are.
    */
   private static int inputLocked = 0;
   /**
    * Scroll offset in lines over errorMessages in state 100, kept between 0 and the bound worked
    * out there.
    */
   private static int maxRetries = 0;
   /**
    * Lines shown and scrolled by state 100.
    */
   private static String[] errorMessages = null;

   /**
    * Runs once per key event. It looks only at the current state and normally changes state at
    * most once, so a key never passes through two screens. Some branches call repaintNow or
    * loadDialog while input is blocked.
    */
   protected final void keyPressed(int key) {
      // Folds negative key codes onto positive ones, so a code and its negation pick the same
      // case. The digit codes 50, 56, 52, 54 and 53 are the characters 2, 8, 4, 6 and 5, used as
      // up, down, left, right and fire beside 1 to 5.
      key = Math.abs(key);
      // State 123 is the only screen that still takes keys while inputBlocked is set, so it can
      // always be closed.
      if(GameBase.inputBlocked && this.state != 123) {
         return;
      } else {
         switch(this.state) {
         // Sound prompt. Keys 5 or 6 set soundVolume to 60 and key 7 sets it to 0. Then, if
         // isLoaded is false, the loading image is fetched and state 5 follows; otherwise the
         // start screen is built at once.
         case 1:
            switch(key) {
            case 5:
            case 6:
               Config.soundVolume = 60;
               if(!this.isLoaded) {
                  try {
                     // A failed image load is swallowed, so loadingImage keeps its earlier value
                     // and state 5 is still entered.
                     this.loadingImage = Image.createImage("/gn.i");
                  } catch (Exception e) {
                     ;
                  }

                  this.state = 5;
                  break;
               }

               this.initStartScreen();
               break;
            case 7:
               Config.soundVolume = 0;
               if(!this.isLoaded) {
                  try {
                     this.loadingImage = Image.createImage("/gn.i");
                  } catch (Exception e) {
                     ;
                  }

                  this.state = 5;
                  break;
               }

               this.initStartScreen();
            }
            break;
         // Only key 7 reacts here. It fetches the loading image, frees shared resources through
         // releaseResources and moves to state 5.
         case 2:
            switch(key) {
            case 7:
               try {
                  this.loadingImage = Image.createImage("/gn.i");
               } catch (Exception e) {
                  ;
               }

               GameBase.releaseResources();
               this.state = 5;
            }
            break;
         case 3:
            // Keys are ignored until tickCount passes 20, so a key held from the previous screen
            // does not act on the title menu.
            if(super.tickCount > 20) {
               switch(key) {
               // Up movement with wraparound that skips entry 4. From 5 the cursor goes to 4 and
               // is moved on to 3; from 0 it jumps to 5.
               case 3:
               case 52:
                  if(this.listCount > 0) {
                     --this.listCount;
                     if(this.listCount == 4) {
                        this.listCount = 3;
                     }
                  } else if(this.listCount == 0) {
                     this.listCount = 5;
                  }

                  this.cursorUpTimer = 3;
                  break;
               case 4:
               case 54:
                  // Down movement with the same skip: 3 goes to 4 and is moved on to 5, and 5
                  // wraps to 0.
                  if(this.listCount < 5) {
                     ++this.listCount;
                     if(this.listCount == 4) {
                        this.listCount = 5;
                     }
                  } else if(this.listCount == 5) {
                     this.listCount = 0;
                  }

                  this.cursorDownTimer = 3;
                  break;
               case 5:
               case 6:
               case 53:
                  // Entries 0 and 1 depend on isNpcNear; without it both call openPurchase(3, 0).
                  // Entries 2 and 3 show help and about text; entries 4 and 5 leave the
                  // application.
                  switch(this.listCount) {
                  case 0:
                     if(this.isNpcNear) {
                        // Blocks input and frees resources before going to state 124 with
                        // deleteConfirmed set. Only state 123 would take keys while this block
                        // holds.
                        GameBase.inputBlocked = true;
                        this.isDialogOpen = true;
                        GameBase.releaseResources();

                        try {
                           this.loadingImage = Image.createImage("/gn.i");
                        } catch (Exception e) {
                           ;
                        }

                        this.deleteConfirmed = true;
                        this.state = 124;
                     } else {
                        this.openPurchase(3, 0);
                     }
                     break;
                  case 1:
                     if(this.isNpcNear) {
                        this.isDialogOpen = false;
                        // A fresh Vector with room for 190 entries replaces recordList before
                        // loadRecords runs.
                        GameBase.recordList = new Vector(190);
                        String[] records = this.loadRecords();
                        // One numbered row per loaded record, without a title. The menu goes
                        // through layout, then build, then open, the same order used for every
                        // Menu built here.
                        this.cancelSprite = new Menu(null, records, 12, 12, records.length, 1, 200);
                        this.cancelSprite.showTitle = false;
                        this.cancelSprite.numbered = true;
                        this.cancelSprite.layout();
                        this.cancelSprite.build();
                        this.state = 4;
                        this.cancelSprite.open();
                     } else {
                        this.openPurchase(3, 0);
                     }
                     break;
                  case 2:
                     this.helpShown = true;
                     this.helpScroll = 0;
                     // Help and about text are wrapped at 200 pixels, and helpScroll starts at 0
                     // so the text opens at its top.
                     this.helpLines = GameBase.wrapText(NameTable.helpText, 200);
                     this.state = 6;
                     break;
                  case 3:
                     this.helpScroll = 0;
                     this.helpLines = GameBase.wrapText(NameTable.aboutText, 200);
                     this.state = 7;
                     break;
                  case 4:
                     try {
                        ((MIDlet)AppHolder.midlet).platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
                     } catch (Exception e) {
                        ;
                     }

                     // Resources are released and settings saved before AppHolder.exit; entry 5
                     // exits without saving settings.
                     GameBase.releaseResources();
                     this.saveSettings();
                     AppHolder.exit();
                     break;
                  case 5:
                     GameBase.releaseResources();
                     AppHolder.exit();
                  }
               }
            }
            break;
         case 4:
            // The record list gets every key first, including key 7, which then drops the list and
            // returns to the title menu.
            if(this.cancelSprite != null && this.cancelSprite.isOpen()) {
               this.cancelSprite.handleKey(key);
               if(key == 7) {
                  this.cancelSprite = null;
                  this.state = 3;
               }
            }
            break;
         case 6:
         case 7:
            // helpScroll is a pixel offset that is 0 or negative, moved in 22-pixel steps, one
            // text line each.
            switch(key) {
            case 1:
            case 50:
               // Scrolling up adds 22 until the offset reaches 0; if it is already 0 or above, it
               // is set to 0.
               if(this.helpScroll < 0) {
                  this.helpScroll += 22;
               } else {
                  this.helpScroll = 0;
               }
               break;
            case 2:
            case 56:
               // Scrolling down stops once the offset passes the text height minus the screen
               // height. With 20 lines on a 320-pixel screen the bound is -120, so the last step
               // lands on -132.
               if(this.helpScroll > -(this.helpLines.length * 22 - GameBase.screenHeight)) {
                  this.helpScroll -= 22;
               }
               break;
            // Back returns to whichever screen opened the text. An existing bossSprite wins (state
            // 101), then the title menu when there is no configMenu (state 3), else configMenu
            // (state 26).
            case 7:
               this.helpLines = null;
               if(this.bossSprite != null) {
                  this.bossSprite.open();
                  this.state = 101;
               } else if(this.configMenu == null) {
                  this.state = 3;
               } else {
                  this.state = 26;
                  this.configMenu.open();
               }
            }
            break;
         case 11:
            // While the player is moved automatically, all keys on the map are dropped.
            if(this.autoMoving) {
               return;
            }

            switch(key) {
            case 1:
            case 50:
               // All four move flags are cleared before one is set, so only one direction is ever
               // active; the same holds for the other three directions.
               GameBase.moveRight = false;
               GameBase.moveLeft = false;
               GameBase.moveDown = false;
               GameBase.moveUp = false;
               GameBase.moveUp = true;
               break;
            case 2:
            case 56:
               GameBase.moveRight = false;
               GameBase.moveLeft = false;
               GameBase.moveDown = false;
               GameBase.moveUp = false;
               GameBase.moveDown = true;
               break;
            case 3:
            case 52:
               GameBase.moveRight = false;
               GameBase.moveLeft = false;
               GameBase.moveDown = false;
               GameBase.moveUp = false;
               GameBase.moveLeft = true;
               break;
            case 4:
            case 54:
               GameBase.moveRight = false;
               GameBase.moveLeft = false;
               GameBase.moveDown = false;
               GameBase.moveUp = false;
               GameBase.moveRight = true;
               break;
            case 5:
            case 53:
               // Confirm acts only in map mode 5. It first talks to the selected unit, then checks
               // the tile ahead for a door script, and both steps switch mapMode to 3.
               if(GameBase.mapMode == 5) {
                  // Talking needs no blocked tile, a unit at selectedIndex and no open listMenu. A
                  // unit with facesPlayer turns to the player's direction first.
                  if(!this.blocked && this.getUnit(this.selectedIndex) != null && this.listMenu == null) {
                     if(this.getUnit(this.selectedIndex).facesPlayer) {
                        this.getUnit(this.selectedIndex).turnTo(this.player.direction);
                     }

                     if(this.getUnit(this.selectedIndex).scriptFile != null) {
                        this.loadDialog(currentMap, this.getUnit(this.selectedIndex).scriptFile);
                     }

                     GameBase.mapMode = 3;
                  }

                  // tile just ahead of the player in the direction it faces
                  Actor actor = this.player;
                  // Facing 1 probes below the actor, 2 to its left, 3 above and 4 to its right.
                  // The probe is step pixels past the edge and centred on the other axis. For posX
                  // 32, width 16 and offsets 0, facing 1 probes x = 40.
                  byte facing = this.player.direction;

                  int x;
                  switch(facing) {
                  case 1:
                     x = actor.posX + actor.offsetX + actor.width / 2;
                     int y = actor.posY + actor.offsetY + actor.step + actor.height;
                     this.blockedTile = this.tileIndex(x, y);
                     break;
                  case 2:
                     x = actor.posX + actor.offsetX - actor.step;
                     int y1 = actor.posY + actor.offsetY + actor.height / 2;
                     this.blockedTile = this.tileIndex(x, y1);
                     break;
                  case 3:
                     x = actor.posX + actor.offsetX + actor.width / 2;
                     int y2 = actor.posY + actor.offsetY - actor.step;
                     this.blockedTile = this.tileIndex(x, y2);
                     break;
                  case 4:
                     x = actor.posX + actor.offsetX + actor.step + actor.width;
                     int y3 = actor.posY + actor.offsetY + actor.height / 2;
                     this.blockedTile = this.tileIndex(x, y3);
                     break;
                  default:
                     this.blockedTile = -1;
                  }

                  // The probed index must lie inside the map, from 0 to mapWidth * mapHeight - 1.
                  // An index of -1, from an unknown facing or from tileIndex, skips the door
                  // check.
                  if(this.blockedTile >= 0 && this.blockedTile < mapWidth * mapHeight) {
                     int doorIndex = this.findDoorIndex(this.blockedTile);
                     if(doorIndex > -1 && !this.doorFiles[doorIndex].startsWith("npcs")) {
                        // state is saved before loadDialog and written back after it, so the map
                        // stays in state 11 whatever state loading the script leaves behind.
                        this.previousState = this.state;
                        // The door's file name becomes a resource path by putting a slash in front
                        // of it.
                        this.loadDialog(currentMap, new StringBuffer().append("/").append(this.doorFiles[doorIndex]).toString());
                        this.state = this.previousState;
                        this.previousState = -1;
                        GameBase.mapMode = 3;
                     }
                  }
               }
               break;
            case 6:
               // Key 6 in map mode 5 drops the map image and tile view and runs gc so that
               // loadMenuImages has memory for the menu screens.
               if(GameBase.mapMode == 5) {
                  this.mapImage = null;
                  this.mapView = null;
                  System.gc();
                  this.loadMenuImages();
               }
               break;
            case 7:
               // Key 7 does the same but resets labelIndex and calls loadImages instead.
               if(GameBase.mapMode == 5) {
                  this.labelIndex = 0;
                  this.mapImage = null;
                  this.mapView = null;
                  System.gc();
                  this.loadImages();
               }
               break;
            // Key code 42 is the star character; it triggers loadGame.
            case 42:
               this.loadGame();
            }
            break;
         case 21:
            if(GameBase.isConfirmKey(key)) {
               // Each confirm moves the dialog two lines on. The dialog closes only once
               // dialogScroll reaches the number of lines.
               this.dialogScroll += 2;
               if(dialogLines == null || this.dialogScroll < dialogLines.length) {
                  return;
               }

               // The speaker is looked up by name so its talkState can be put back to 0. A missing
               // speaker (-1) is skipped.
               int npcIndex = this.findUnitIndex(this.npcName);
               if(npcIndex != -1) {
                  ((Actor)entities.elementAt(npcIndex)).talkState = 0;
               }

               // Closing clears the selection and the portrait and returns to the map.
               // previousState is set to 21, so a later message returns here.
               this.selectedIndex = -1;
               this.dialogImage = null;
               this.dialogOpen = false;
               this.state = 11;
               this.previousState = 21;
               GameBase.mapMode = 3;
            }
            break;
         case 22:
         case 62:
            // Confirm drops the message and goes back to previousState with mapMode 3. State 65
            // below does the same on any key.
            if(GameBase.isConfirmKey(key)) {
               this.activeDialog = null;
               this.elapsed = 0;
               System.gc();
               this.state = this.previousState;
               GameBase.mapMode = 3;
            }
            break;
         case 24:
            // The banner ignores keys until effectFrame passes 30, and then only key 7 closes it.
            // Closing unblocks input, resets the counter and reloads the map image for mapName.
            if(key == 7 && this.effectFrame > 30) {
               this.bannerImage = null;
               if(this.dialogPortrait != null) {
                  this.dialogPortrait = null;
               }

               GameBase.inputBlocked = false;
               this.effectFrame = 0;
               this.loadMapImage(this.mapName);
               this.state = 11;
               GameBase.mapMode = 3;
            }
            break;
         case 25:
            // The panel sees every key first, including key 7, which then frees both backgrounds
            // and the panel.
            if(this.configPanel != null && this.configPanel.isOpen()) {
               this.configPanel.handleKey(key);
            }

            if(key == 7) {
               this.backgroundImage3 = null;
               this.backgroundImage2 = null;
               this.configPanel = null;
               // The map image and tile view are rebuilt only if they were dropped, so going back
               // to state 11 always has something to draw. States 39 to 42 and 101 follow the same
               // pattern.
               if(this.mapImage == null) {
                  this.loadMapImage(this.mapName);
               }

               if(this.mapView == null) {
                  this.mapView = new TileScroller(16, 16);
                  this.mapView.render(this.tileData, scrollX, scrollY);
               }

               this.state = 11;
            }
            break;
         case 26:
            // Key 7 drops configMenu and its background and calls loadMenuImages; no state is
            // assigned on this path.
            if(this.configMenu != null && this.configMenu.isOpen()) {
               this.configMenu.handleKey(key);
               if(key == 7) {
                  this.configMenu = null;
                  this.backgroundImage2 = null;
                  this.loadMenuImages();
               }
            }
            break;
         case 27:
            // An open hoverButton takes every key. Key 7 closes it and reopens itemMenu2 in state
            // 27.
            if(this.hoverButton != null && this.hoverButton.isOpen()) {
               this.hoverButton.handleKey(key);
               if(key == 7) {
                  this.hoverButton = null;
                  this.state = 27;
                  this.itemMenu2.open();
               }
            } else {
               switch(key) {
               case 1:
               case 2:
               case 50:
               case 56:
                  // Up and down move inside itemMenu2; on tab 1 the socket description is rebuilt
                  // for the newly selected item.
                  this.itemMenu2.handleKey(key);
                  if(this.actionMode == 1) {
                     this.selectedLabel = this.describeSockets();
                  }
                  break;
               case 3:
               case 52:
                  // Left and right cycle actionMode through 0 to 3 with wraparound and rebuild the
                  // menu for the new tab. From tab 0, left goes to 3.
                  if(this.actionMode > 0) {
                     --this.actionMode;
                  } else {
                     this.actionMode = 3;
                  }

                  this.buildItemMenu();
                  if(this.actionMode == 1) {
                     this.selectedLabel = this.describeSockets();
                  }
                  break;
               case 4:
               case 54:
                  if(this.actionMode < 3) {
                     ++this.actionMode;
                  } else {
                     this.actionMode = 0;
                  }

                  this.buildItemMenu();
                  if(this.actionMode == 1) {
                     this.selectedLabel = this.describeSockets();
                  }
                  break;
               case 5:
               case 6:
               case 53:
                  this.itemMenu2.handleKey(key);
                  break;
               case 7:
                  // Key 7 drops the item menu and its images before loadMenuImages.
                  this.itemMenu2 = null;
                  this.iconBomb = null;
                  this.backgroundImage2 = null;
                  this.loadMenuImages();
               }
            }
            break;
         case 28:
            // Priority goes to the equipment list, then to equipChoice, then to confirmButton.
            // Closing either of the last two with key 7 reopens equipMenu2.
            if(this.equipMenu2 != null && this.equipMenu2.isOpen()) {
               switch(key) {
               case 1:
               case 2:
               case 50:
               case 56:
                  this.equipMenu2.handleKey(key);
                  break;
               case 3:
               case 52:
                  // Left and right move cursorRow2 through iconIds with wraparound, take the new
                  // currentLevel from iconIds and rebuild the list. With three ids, left from row
                  // 0 goes to row 2.
                  --this.cursorRow2;
                  if(this.cursorRow2 < 0) {
                     this.cursorRow2 = this.iconIds.length - 1;
                  }

                  this.currentLevel = this.iconIds[this.cursorRow2];
                  this.buildEquipMenu();
                  break;
               case 4:
               case 54:
                  ++this.cursorRow2;
                  if(this.cursorRow2 > this.iconIds.length - 1) {
                     this.cursorRow2 = 0;
                  }

                  this.currentLevel = this.iconIds[this.cursorRow2];
                  this.buildEquipMenu();
                  break;
               case 5:
               case 6:
               case 53:
                  this.equipMenu2.handleKey(key);
                  break;
               case 7:
                  // Key 7 releases every image and id array of this screen before loadMenuImages.
                  this.equipMenu2 = null;
                  this.bannerImages = null;
                  this.iconIds = null;
                  this.backgroundImage3 = null;
                  this.buttonImagesAlt = null;
                  this.backgroundImage2 = null;
                  this.avatarFrame = null;
                  this.gameOverImage = null;
                  this.loadMenuImages();
               }
            } else if(this.equipChoice != null && this.equipChoice.isOpen()) {
               this.equipChoice.handleKey(key);
               if(key == 7) {
                  this.equipChoice = null;
                  this.equipMenu2.open();
               }
            } else if(this.confirmButton != null && this.confirmButton.isOpen()) {
               this.confirmButton.handleKey(key);
               if(key == 7) {
                  this.confirmButton = null;
                  this.equipChoice = null;
                  this.equipMenu2.open();
               }
            }
            break;
         case 29:
            // Moving up first subtracts the line count of the option above from dialogCount, then
            // moves the selection. dialogIndex is then clamped to dialogCount so the start of the
            // new option is visible.
            if(key == 1 || key == 50) {
               if(this.activeSubMenu.getSelection() - 1 >= 0) {
                  this.dialogCount -= this.optionTexts[this.activeSubMenu.getSelection() - 1].length;
                  --this.activeSubMenu.selection;
               }

               if(this.dialogIndex > this.dialogCount) {
                  this.dialogIndex = this.dialogCount;
               }
            }

            // Moving down adds the current option's line count before moving the selection. If the
            // new option's end reaches the window's end, the window is pulled down so its end sits
            // on the last visible row.
            if((key == 2 || key == 56) && this.activeSubMenu.getSelection() + 1 < this.activeSubMenu.items.length) {
               this.dialogCount += this.optionTexts[this.activeSubMenu.getSelection()].length;
               ++this.activeSubMenu.selection;
               // Options of 2, 3 and 4 lines with 4 visible rows: down gives dialogCount 2 and
               // dialogIndex 1, down again gives 5 and 5, and up then gives 2 and 2.
               if(this.dialogIndex + this.activeSubMenu.visibleRows <= this.dialogCount + this.optionTexts[this.activeSubMenu.getSelection()].length) {
                  this.dialogIndex = this.dialogCount + this.optionTexts[this.activeSubMenu.getSelection()].length - this.activeSubMenu.visibleRows;
               }
            }

            // With autoReturn only key 6 picks an option, and openPurchase(1, 1) runs before the
            // menu sees it. Without it, any confirm key goes to the menu.
            if(this.autoReturn) {
               if(key == 6) {
                  this.openPurchase(1, 1);
                  this.activeSubMenu.handleKey(key);
                  return;
               }
            } else if(GameBase.isConfirmKey(key)) {
               this.activeSubMenu.handleKey(key);
               return;
            }

            if(key == 7 && this.canSave) {
               // Leaving records items.length - 1 in sceneProgress under the index of nextScene,
               // then drops the option menus and text and returns to the map.
               GameBase.sceneProgress[((GameBase)this).sceneIndex(this.nextScene)] = this.activeSubMenu.items.length - 1;
               this.activeMenu = null;
               this.activeSubMenu = null;
               this.optionTexts = null;
               this.dialogSpeakers = null;
               System.gc();
               this.state = 11;
               GameBase.mapMode = 3;
            }
            break;
         case 30:
            // After a battle ends, each key steps fadeStep2 down. With allAlive and a currentName
            // it goes 60, 40, 20, 0; with allAlive and no name 60, 30, 0; otherwise only 20 to 0.
            // Other values are left unchanged.
            if(this.battleEnded) {
               if(this.dialogMenu != null) {
                  if(this.allAlive) {
                     if(this.currentName != null) {
                        if(this.fadeStep2 == 60) {
                           this.fadeStep2 = 40;
                        } else if(this.fadeStep2 == 40) {
                           this.fadeStep2 = 20;
                        } else if(this.fadeStep2 == 20) {
                           this.fadeStep2 = 0;
                        }
                     } else if(this.fadeStep2 == 60) {
                        this.fadeStep2 = 30;
                     } else if(this.fadeStep2 == 30) {
                        this.fadeStep2 = 0;
                     }
                  } else if(this.fadeStep2 == 20) {
                     this.fadeStep2 = 0;
                  }
               }
               break;
            }

            // handled stops a target confirm from also reaching listMenu below, which would
            // otherwise take the same key as a new command.
            boolean handled = false;
            if(!this.actionDone) {
               this.moveSelection(allies, key);
            }

            // Once a target is chosen, confirm commits the action as phase 52 and frees the
            // command images. Key 7 clears the selection and reopens the command menu.
            if(selectedSlot != -1 && this.listMenu != null) {
               switch(key) {
               case 5:
               case 6:
               case 53:
                  GameBase.inputBlocked = true;
                  handled = true;
                  allies[selectedSlot].selected = false;
                  this.listMenu = null;
                  this.actionIcon = null;
                  this.bgImage = null;
                  this.bgFrames = null;
                  System.gc();
                  this.actionDone = true;
                  this.beginPhase(52);
                  break;
               case 7:
                  this.clearSelection(false);
                  this.listMenu.open();
                  this.listMenu.enabled = true;
                  this.actionDone = true;
               }
            }

            // Keys not used by target selection go to the command menu while it is enabled.
            if(!handled && this.listMenu != null && this.listMenu.enabled) {
               this.listMenu.handleKey(key);
               return;
            }
            break;
         case 31:
            if(this.infoMenu != null && this.infoMenu.isOpen()) {
               this.infoMenu.handleKey(key);
               // While no target is chosen, each key rewrites the cost line for the highlighted
               // skill. Skill field 1 picks the label (1 heal all, 2 single attack, anything else
               // group attack). Fields 5 and 6 give the amount and fields 3 and 4 the MP cost.
               if(selectedSlot == -1) {
                  if(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 1) == 1) {
                     // Amount and cost grow in steps of 30 uses through integer division. With
                     // base 50, step 10 and 65 uses, 65 / 30 = 2, so the amount shown is 70.
                     statusText = new StringBuffer().append("全体补血 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 5) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 3) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 4)).toString();
                  } else if(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 1) == 2) {
                     statusText = new StringBuffer().append("单体攻击 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 5) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 3) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 4)).toString();
                  } else {
                     statusText = new StringBuffer().append("群体攻击 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 5) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 3) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 4)).toString();
                  }
               }

               Unit[] targets = allies;
               // Back with no target leaves for the command menu in state 30. Back while targeting
               // clears the highlights, restores the cost text and reopens the skill list with the
               // target fields reset.
               if(key == 7) {
                  if(selectedSlot == -1) {
                     this.infoMenu = null;
                     statusText = null;
                     this.listMenu.open();
                     this.listMenu.enabled = true;
                     this.actionDone = true;
                     this.state = 30;
                     return;
                  }

                  this.clearSelection(this.enemyAlive);
                  if(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 1) == 1) {
                     statusText = new StringBuffer().append("全体补血 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 5) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 3) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 4)).toString();
                  } else if(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 1) == 2) {
                     statusText = new StringBuffer().append("单体攻击 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 5) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 3) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 4)).toString();
                  } else {
                     statusText = new StringBuffer().append("群体攻击 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 5) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 3) + this.levelScores[this.activeCharacter][this.infoMenu.selection] / 30 * GameBase.skillValue(this.itemIds[this.activeCharacter][this.infoMenu.selection], 4)).toString();
                  }

                  this.infoMenu.enabled = true;
                  this.infoMenu.open();
                  selectedSlot = -1;
                  allTargets = false;
                  this.enemyAlive = false;
               } else if(GameBase.isConfirmKey(key)) {
                  // Negative ids are empty skill slots and ignore confirm.
                  if(this.itemIds[enemies[activeQueue[0]].roleId][this.infoMenu.getSelection()] < 0) {
                     return;
                  }

                  this.listMenu.enabled = false;
                  // The skill id comes from the row of the acting unit's roleId, not from
                  // activeCharacter. Its costs are read into comboTimeout and comboLimit after
                  // computeSkillEffect runs.
                  selectedSkillId = this.itemIds[enemies[activeQueue[0]].roleId][this.infoMenu.getSelection()];
                  damageDealt = 0;
                  this.computeSkillEffect();
                  boolean affordable = true;
                  // Only the first unmet cost is reported. Gold pays when ammoLow is 6; otherwise
                  // HP is checked against comboTimeout and then MP against comboLimit. Each
                  // failure reopens the skill list.
                  if(ammoLow == 6) {
                     if(this.gold < comboTimeout) {
                        affordable = false;
                        this.showMessage("提示:\n金币不足，无法使用此技能！", 1000);
                        this.infoMenu.open();
                     }
                  } else if(hp[enemies[activeQueue[0]].roleId] < comboTimeout) {
                     affordable = false;
                     this.showMessage("提示:\n生命不足，无法使用此技能！", 1000);
                     this.infoMenu.open();
                  } else if(mp[enemies[activeQueue[0]].roleId] < comboLimit) {
                     affordable = false;
                     this.showMessage("提示:\n法术不足，无法使用此技能！", 1000);
                     this.infoMenu.open();
                  }

                  if(affordable) {
                     GameBase.inputBlocked = true;
                     if(selectedSlot == -1) {
                        allTargets = false;
                        // Modes 0 and 1 aim at enemies. The cursor starts on the acting unit's
                        // index into enemies, and mode 1 selects all of them.
                        if(ammoHigh < 2) {
                           targets = enemies;
                           this.enemyAlive = true;

                           selectedSlot = activeQueue[0];
                           statusText = NameTable.heroNames[enemies[selectedSlot].roleId];
                           enemies[activeQueue[0]].selected = false;
                           if(ammoHigh == 1) {
                              allTargets = true;
                              statusText = "全体";
                           }
                        }

                        if(ammoHigh > 1 && ammoHigh < 4) {
                           // first ally that is still alive
                           boolean searching = true;
                           // The scan wraps from the last ally back to 0 until it finds one that
                           // is not dead.
                           int index = 0;
                           while(searching) {
                              if(!allies[index].dead) {
                                 selectedSlot = index;
                                 searching = false;
                              } else {
                                 ++index;
                                 if(index > allies.length - 1) {
                                    index = 0;
                                 }
                              }
                           }

                           statusText = new StringBuffer().append(allies[selectedSlot].name).append(" ").append(allies[selectedSlot].level).append("级").toString();
                           // Mode 3 marks every living ally instead of one.
                           if(ammoHigh == 3) {
                              allTargets = true;
                              statusText = "全体";
                           }
                        }

                        // Mode 4 fixes the target to the acting unit. It skips the early return
                        // below and commits in the same key press.
                        if(ammoHigh == 4) {
                           this.enemyAlive = true;

                           selectedSlot = activeQueue[0];
                           targets = enemies;
                           statusText = NameTable.heroNames[enemies[selectedSlot].roleId];
                        }

                        if(ammoLow == 10) {
                           this.allowLocked = true;
                        }

                        // For all-enemy targets, allowLocked also highlights enemies whose
                        // deadFlags are set; for allies, only living ones are highlighted.
                        if(allTargets) {
                           if(this.enemyAlive) {
                              for(int slot = 0; slot < targets.length; ++slot) {
                                 if(!deadFlags[enemies[slot].roleId] || this.allowLocked) {
                                    targets[slot].selected = true;
                                 }
                              }
                           } else {
                              for(int slot = 0; slot < targets.length; ++slot) {
                                 if(!targets[slot].dead) {
                                    targets[slot].selected = true;
                                 }
                              }
                           }
                        } else {
                           targets[selectedSlot].selected = true;
                        }

                        this.infoMenu.enabled = false;
                        // The screen is repainted with the highlights while input is blocked. The
                        // return then keeps this confirm key from also confirming the target.
                        this.repaintNow();
                        GameBase.inputBlocked = false;
                        if(ammoHigh != 4) {
                           return;
                        }

                        selectedSlot = activeQueue[0];
                     }
                  }
               }

               // The cursor moves only for single-target modes other than 4, over enemies when
               // enemyAlive is set and over allies otherwise.
               if(ammoHigh != 4) {
                  if(this.enemyAlive) {
                     targets = enemies;
                  }

                  if(!allTargets) {
                     this.moveSelection(targets, key);
                  }
               }

               if(selectedSlot != -1 && (GameBase.isConfirmKey(key) || ammoHigh == 4)) {
                  GameBase.inputBlocked = true;
                  int skillSlot = 0;

                  // The slot of the cast skill is found for the use count. When an id occurs twice
                  // the last slot wins, and when none matches slot 0 is counted.
                  for(int slot = 0; slot < this.itemIds[enemies[activeQueue[0]].roleId].length; ++slot) {
                     if(selectedSkillId == this.itemIds[enemies[activeQueue[0]].roleId][slot]) {
                        skillSlot = slot;
                     }
                  }

                  ++this.levelScores[enemies[activeQueue[0]].roleId][skillSlot];

                  for(int slot = 0; slot < targets.length; ++slot) {
                     targets[slot].selected = false;
                  }

                  this.actionDone = true;
                  if(ammoHigh == 4) {
                     ammoHigh = 0;
                  }

                  // The cost is paid only here, after the target is confirmed: gold when ammoLow
                  // is 6, else both HP and MP of the acting unit's roleId.
                  if(ammoLow == 6) {
                     this.gold -= comboTimeout;
                  } else {
                     hp[enemies[activeQueue[0]].roleId] -= comboTimeout;
                     mp[enemies[activeQueue[0]].roleId] -= comboLimit;
                  }

                  // The animation is set up and phase 58 begins. Every screen resource of the
                  // command and skill menus is dropped so the phase has memory.
                  this.initSprite(selectedSkillId);
                  this.beginPhase(58);
                  this.state = 30;
                  this.infoMenu = null;
                  this.listMenu = null;
                  this.actionIcon = null;
                  this.bgImage = null;
                  this.bgFrames = null;
                  statusText = null;
                  System.gc();
                  GameBase.inputBlocked = false;
               }
            }
            break;
         case 32:
            if(selectedSlot == -1) {
               // While no target is chosen, keys move the item list and the description follows
               // the highlighted id in composeIds.
               this.itemMenu.handleKey(key);
               NameTable.describeItem(this.composeIds[this.itemMenu.getSelection()]);
               if(GameBase.isConfirmKey(key)) {
                  // A null entry is an empty slot and ignores confirm.
                  if(this.itemMenu.items[this.itemMenu.getSelection()] != null) {
                     boolean searching = true;
                     int index = 0;
                     healthCur = this.composeIds[this.itemMenu.getSelection()];
                     // Item field 1 gives the target type and field 2 the flag. Types 9 and 10 aim
                     // at allies (10 at all living ones); other types aim at enemies, with 1 and 3
                     // aiming at all.
                     currentSkillType = GameBase.itemValue(healthCur, 1);
                     int targetFlag = GameBase.itemValue(healthCur, 2);

                     while(searching) {
                        if(currentSkillType != 9 && currentSkillType != 10) {
                           this.enemyAlive = true;
                           // The first enemy whose roleId has no dead flag becomes the start
                           // target, scanning from 0 with wraparound.
                           if(!deadFlags[enemies[index].roleId]) {
                              allTargets = false;
                              this.allowLocked = false;
                              if(currentSkillType == 1 || currentSkillType == 3) {
                                 allTargets = true;
                              }

                              if(targetFlag == 1) {
                                 this.allowLocked = true;
                              }

                              // The item's type and flag are stored as the shared targeting mode
                              // and flag. A single enemy target sets the mode back to 0 and moves
                              // the highlight off the acting unit.
                              ammoHigh = currentSkillType;
                              ammoLow = targetFlag;
                              if(allTargets) {
                                 for(int slot = 0; slot < enemies.length; ++slot) {
                                    enemies[slot].selected = true;
                                 }
                              } else {
                                 ammoHigh = 0;
                                 enemies[activeQueue[0]].selected = false;
                                 enemies[index].selected = true;
                              }

                              selectedSlot = index;
                              searching = false;
                           } else {
                              ++index;
                              if(index > enemies.length - 1) {
                                 index = 0;
                              }
                           }
                        } else {
                           this.enemyAlive = false;
                           allTargets = false;
                           this.allowLocked = false;
                           if(currentSkillType == 10) {
                              allTargets = true;
                           }

                           if(!allies[index].dead) {
                              if(allTargets) {
                                 for(int slot = 0; slot < allies.length; ++slot) {
                                    if(!allies[slot].dead) {
                                       allies[slot].selected = true;
                                    }
                                 }
                              } else {
                                 allies[index].selected = true;
                                 selectedSlot = index;
                                 statusText = new StringBuffer().append(allies[selectedSlot].name).append(" ").append(allies[selectedSlot].level).append("级").toString();
                              }

                              // selectedSlot ends up on the first living ally even for all-ally
                              // items, so the check below always finds a target.
                              selectedSlot = index;
                              searching = false;
                           } else {
                              ++index;
                              if(index > allies.length - 1) {
                                 index = 0;
                              }
                           }
                        }
                     }

                     // The status line names the single target, or shows the all-targets label.
                     if(currentSkillType != 9 && currentSkillType != 10) {
                        if(!allTargets) {
                           statusText = NameTable.heroNames[enemies[selectedSlot].roleId];
                        } else {
                           statusText = "全体";
                        }
                     } else if(!allTargets) {
                        statusText = new StringBuffer().append(allies[selectedSlot].name).append(" ").append(allies[selectedSlot].level).append("级").toString();
                     } else {
                        statusText = "全体";
                     }

                     // Disabling the list keeps it from taking keys while a target is chosen.
                     this.itemMenu.enabled = false;
                  }
               } else if(key == 7) {
                  statusText = null;
                  this.itemMenu = null;
                  this.listMenu.open();
                  this.listMenu.enabled = true;
                  this.actionDone = true;
                  this.allowLocked = false;
                  this.state = 30;
                  System.gc();
               }
            } else {
               // With a target chosen, single enemy items move the cursor over enemies. Confirm
               // clears the highlights, takes one item with removeItem and starts phase 61 with
               // selectedSkillId 0.
               if(currentSkillType != 9 && currentSkillType != 10) {
                  if(!allTargets) {
                     this.moveSelection(enemies, key);
                  } else {
                     statusText = "全体";
                  }

                  if(GameBase.isConfirmKey(key)) {
                     for(int slot = 0; slot < enemies.length; ++slot) {
                        enemies[slot].selected = false;
                     }

                     this.enemyAlive = true;
                     selectedSkillId = 0;
                     this.removeItem(healthCur, 1, false);
                     this.actionDone = true;
                     this.state = 30;
                     this.beginPhase(61);
                     this.listMenu = null;
                     this.actionIcon = null;
                     this.bgImage = null;
                     this.bgFrames = null;
                     this.itemMenu = null;
                     statusText = null;
                     System.gc();
                  } else if(key == 7) {
                     // Back while targeting clears the highlights and target fields and returns to
                     // the item list in state 32, with the description shown again.
                     this.clearSelection(this.enemyAlive);
                     this.allowLocked = false;
                     NameTable.describeItem(this.composeIds[this.itemMenu.getSelection()]);
                     this.itemMenu.enabled = true;
                     this.itemMenu.open();
                     allTargets = false;
                     this.enemyAlive = false;
                     selectedSlot = -1;
                     this.state = 32;
                     System.gc();
                  }
               } else {
                  if(currentSkillType != 9 && currentSkillType != 10) {
                     return;
                  }

                  // Ally items move the cursor over allies when single-target, and confirm works
                  // as for enemy items but with enemyAlive left false.
                  if(!allTargets) {
                     this.moveSelection(allies, key);
                  } else {
                     statusText = "全体";
                  }

                  if(GameBase.isConfirmKey(key)) {
                     for(int slot = 0; slot < allies.length; ++slot) {
                        allies[slot].selected = false;
                     }

                     this.enemyAlive = false;
                     selectedSkillId = 0;
                     this.removeItem(healthCur, 1, false);
                     this.actionDone = true;
                     this.state = 30;
                     this.beginPhase(61);
                     this.listMenu = null;
                     this.actionIcon = null;
                     this.bgImage = null;
                     this.bgFrames = null;
                     this.itemMenu = null;
                     statusText = null;
                     System.gc();
                  } else if(key == 7) {
                     this.allowLocked = false;
                     this.clearSelection(this.enemyAlive);
                     NameTable.describeItem(this.composeIds[this.itemMenu.getSelection()]);
                     this.enemyAlive = false;
                     selectedSlot = -1;
                     allTargets = false;
                     this.allowLocked = false;
                     this.itemMenu.enabled = true;
                     this.itemMenu.open();
                     this.state = 32;
                     System.gc();
                  }
               }
            }
            break;
         case 33:
            // Each key refreshes the description of the selected entry, wrapped at 180 pixels from
            // itemTexts at the id in column 0 of currentList. This happens only while currentList
            // exists.
            if(this.homeButton != null && this.homeButton.isOpen()) {
               this.homeButton.handleKey(key);
               if(this.currentList != null) {
                  this.itemDescription = GameBase.wrapText(GameBase.itemTexts[this.currentList[this.homeButton.getSelection()][0]], 180);
               }

               // Key 7 drops the list, background and text before loadMenuImages, and returns
               // early.
               if(key == 7) {
                  this.homeButton = null;
                  this.backgroundImage2 = null;
                  this.itemDescription = null;
                  System.gc();
                  this.loadMenuImages();
                  return;
               }
            }
            break;
         case 34:
            switch(key) {
            // Left and right move cursorRow2 through activeSprites with wraparound and copy that
            // actor's id into currentLevel.
            case 3:
            case 52:
               --this.cursorRow2;
               if(this.cursorRow2 < 0) {
                  this.cursorRow2 = activeSprites.size() - 1;
               }

               this.currentLevel = ((Actor)activeSprites.elementAt(this.cursorRow2)).id;
               return;
            case 4:
            case 54:
               ++this.cursorRow2;
               if(this.cursorRow2 > activeSprites.size() - 1) {
                  this.cursorRow2 = 0;
               }

               this.currentLevel = ((Actor)activeSprites.elementAt(this.cursorRow2)).id;
               return;
            // Back frees this screen's images, resets the cursor and currentLevel to 0 and then
            // runs into default, which returns.
            case 7:
               this.bannerImages = null;
               this.iconIds = null;
               this.cursorRow2 = 0;
               this.currentLevel = 0;
               this.backgroundImage2 = null;
               this.avatarFrame = null;
               this.gameOverImage = null;
               System.gc();
               this.loadMenuImages();
            default:
               return;
            }
         case 35:
            // The first open sub-dialog takes the key. Closing any of the first six with key 7
            // goes back to itemMenu2 in state 27.
            if(this.dropMenu != null && this.dropMenu.isOpen()) {
               this.dropMenu.handleKey(key);
               if(key == 7) {
                  this.dropMenu = null;
                  this.state = 27;
                  this.itemMenu2.open();
               }
            } else if(this.backButton != null && this.backButton.isOpen()) {
               this.backButton.handleKey(key);
               if(key == 7) {
                  this.backButton = null;
                  this.state = 27;
                  this.itemMenu2.open();
               }
            } else if(this.removeMenuC != null && this.removeMenuC.isOpen()) {
               this.removeMenuC.handleKey(key);
               if(key == 7) {
                  this.removeMenuC = null;
                  this.state = 27;
                  this.itemMenu2.open();
               }
            } else if(this.creditsButton != null && this.creditsButton.isOpen()) {
               this.creditsButton.handleKey(key);
               if(key == 7) {
                  this.creditsButton = null;
                  this.state = 27;
                  this.itemMenu2.open();
               }
            } else if(this.buyMenu != null && this.buyMenu.isOpen()) {
               this.buyMenu.handleKey(key);
               if(key == 7) {
                  this.buyMenu = null;
                  this.state = 27;
                  this.itemMenu2.open();
               }
            } else if(this.musicButton != null && this.musicButton.isOpen()) {
               this.musicButton.handleKey(key);
               if(key == 7) {
                  this.musicButton = null;
                  this.state = 27;
                  this.itemMenu2.open();
               }
            } else if(this.equipMenu != null && this.equipMenu.isOpen()) {
               // equipMenu returns to the inventory screen in state 45 when inventoryButton
               // exists, else to the item list. Any confirmTrade is dropped.
               this.equipMenu.handleKey(key);
               if(key == 7) {
                  this.equipMenu = null;
                  if(this.confirmTrade != null) {
                     this.confirmTrade = null;
                  }

                  if(this.inventoryButton != null) {
                     this.state = 45;
                     this.inventoryButton.open();
                  } else {
                     this.state = 27;
                     this.itemMenu2.open();
                  }
               }
            } else if(this.confirmMenu != null && this.confirmMenu.isOpen()) {
               // confirmMenu gets keys but has no back handling in this branch.
               this.confirmMenu.handleKey(key);
            }
            break;
         case 36:
            // State 36 ignores all keys.
            return;
         case 37:
            // gemConfirm takes keys before detailMenu. Closing detailMenu with key 7 returns to
            // state 27 with hoverButton reopened.
            if(this.gemConfirm != null && this.gemConfirm.isOpen()) {
               this.gemConfirm.handleKey(key);
            } else if(this.detailMenu != null && this.detailMenu.isOpen()) {
               this.detailMenu.handleKey(key);
               if(key == 7) {
                  this.detailMenu = null;
                  this.state = 27;
                  this.hoverButton.open();
               }
            }
            break;
         case 39:
            // Both scroll offsets are reset on every key, so each new selection starts scrolled to
            // its beginning.
            this.scrollX2 = 0;
            this.scrollY2 = 0;
            // Up, down and confirm go to the buy list. Any other key does nothing unless it is 7,
            // which frees the shop backgrounds and returns to the map.
            if(key != 1 && key != 2 && key != 50 && key != 56 && key != 5 && key != 53 && key != 6) {
               if(key == 7) {
                  this.buyListMenu = null;
                  this.backgroundImage3 = null;
                  this.backgroundImage2 = null;
                  System.gc();
                  if(this.mapImage == null) {
                     this.loadMapImage(this.mapName);
                  }

                  if(this.mapView == null) {
                     this.mapView = new TileScroller(16, 16);
                     this.mapView.render(this.tileData, scrollX, scrollY);
                  }

                  this.state = 11;
               }
            } else {
               this.buyListMenu.handleKey(key);
               // The selection is mapped to a row index through the table for the item category.
               // Categories 0, 1, 5, 6, 7 and 9 use doorGrid, 2 and 4 use gemStock, 3 uses entries
               // and 8 uses itemGrid.
               switch(this.category) {
               case 0:
               case 1:
               case 5:
               case 6:
               case 7:
               case 9:
                  this.selectedIndex2 = this.indexOfEntry(this.doorGrid, this.itemIds2[this.buyListMenu.getSelection()]);
                  break;
               case 2:
               case 4:
                  this.selectedIndex2 = this.indexOfEntry(this.gemStock, this.itemIds2[this.buyListMenu.getSelection()]);
                  break;
               case 3:
                  this.selectedIndex2 = this.indexOfEntry(this.entries, this.itemIds2[this.buyListMenu.getSelection()]);
                  break;
               case 8:
                  this.selectedIndex2 = this.indexOfEntry(this.itemGrid, this.itemIds2[this.buyListMenu.getSelection()]);
               }
            }
            break;
         case 40:
            // An open buyEquipConfirm takes every key. Otherwise only up, down and confirm reach
            // buyEquipMenu, and key 7 returns to the map.
            if(this.buyEquipConfirm != null && this.buyEquipConfirm.isOpen()) {
               this.buyEquipConfirm.handleKey(key);
            } else if(key != 1 && key != 2 && key != 50 && key != 56 && key != 5 && key != 53 && key != 6) {
               if(key == 7) {
                  this.backgroundImage3 = null;
                  this.backgroundImage2 = null;
                  this.buyEquipMenu = null;
                  System.gc();
                  if(this.mapImage == null) {
                     this.loadMapImage(this.mapName);
                  }

                  if(this.mapView == null) {
                     this.mapView = new TileScroller(16, 16);
                     this.mapView.render(this.tileData, scrollX, scrollY);
                  }

                  this.state = 11;
               }
            } else if(this.buyEquipMenu != null) {
               this.buyEquipMenu.handleKey(key);
            }
            break;
         case 41:
            this.scrollX2 = 0;
            this.scrollY2 = 0;
            // The sell list follows the buy list, but maps its selection through currentCategory
            // instead of category.
            if(key != 1 && key != 50 && key != 56 && key != 2 && !GameBase.isConfirmKey(key)) {
               if(key == 7) {
                  this.sellListMenu = null;
                  this.backgroundImage3 = null;
                  this.backgroundImage2 = null;
                  System.gc();
                  if(this.mapImage == null) {
                     this.loadMapImage(this.mapName);
                  }

                  if(this.mapView == null) {
                     this.mapView = new TileScroller(16, 16);
                     this.mapView.render(this.tileData, scrollX, scrollY);
                  }

                  this.state = 11;
               }
            } else if(this.sellListMenu != null) {
               this.sellListMenu.handleKey(key);
               switch(this.currentCategory) {
               case 0:
               case 1:
               case 5:
               case 6:
               case 7:
               case 9:
                  this.selectedIndex2 = this.indexOfEntry(this.doorGrid, this.itemIds2[this.sellListMenu.getSelection()]);
                  break;
               case 2:
               case 4:
                  this.selectedIndex2 = this.indexOfEntry(this.gemStock, this.itemIds2[this.sellListMenu.getSelection()]);
                  break;
               case 3:
                  this.selectedIndex2 = this.indexOfEntry(this.entries, this.itemIds2[this.sellListMenu.getSelection()]);
                  break;
               case 8:
                  this.selectedIndex2 = this.indexOfEntry(this.itemGrid, this.itemIds2[this.sellListMenu.getSelection()]);
               }
            }
            break;
         case 42:
            // continueButton takes keys before confirmMenuA. Closing confirmMenuA with key 7
            // returns to the map.
            if(this.continueButton != null && this.continueButton.isOpen()) {
               this.continueButton.handleKey(key);
            } else if(this.confirmMenuA != null && this.confirmMenuA.isOpen()) {
               this.confirmMenuA.handleKey(key);
               if(key == 7) {
                  this.confirmMenuA = null;
                  this.backgroundImage3 = null;
                  this.backgroundImage2 = null;
                  System.gc();
                  if(this.mapImage == null) {
                     this.loadMapImage(this.mapName);
                  }

                  if(this.mapView == null) {
                     this.mapView = new TileScroller(16, 16);
                     this.mapView.render(this.tileData, scrollX, scrollY);
                  }

                  this.state = 11;
               }
            }
            break;
         case 43:
            // Quantity picker for buying. Up adds 1 and left adds 10, each capped so ownedCount +
            // quantity stays at most 99. Down takes off 1 and right 10, never below 0. With 95
            // owned and 3 chosen, left gives 13 and is capped to 4.
            if(this.buyConfirm != null && this.buyConfirm.isOpen()) {
               this.buyConfirm.handleKey(key);
            } else {
               switch(key) {
               case 1:
               case 50:
                  ++this.quantity;
                  if(99 - this.ownedCount - this.quantity < 0) {
                     this.quantity = 99 - this.ownedCount;
                  }
                  break;
               case 2:
               case 56:
                  if(this.quantity > 0) {
                     --this.quantity;
                  }
                  break;
               case 3:
               case 52:
                  if(this.buyListMenu != null) {
                     this.quantity += 10;
                     if(99 - this.ownedCount - this.quantity < 0) {
                        this.quantity = 99 - this.ownedCount;
                     }
                  }
                  break;
               case 4:
               case 54:
                  this.quantity -= 10;
                  if(this.quantity < 0) {
                     this.quantity = 0;
                  }
                  break;
               case 5:
               case 6:
               case 53:
                  if(this.buyListMenu != null) {
                     // A quantity of 0 is refused with a notice and the list reopens in state 39.
                     if(this.quantity == 0) {
                        this.buyListMenu.open();
                        this.state = 39;
                        this.showNotice("购买数量不能为零", 3000);
                     } else {
                        // Item field 3 is the unit price, and the total must not exceed gold: 4
                        // items at 25 need at least 100 gold. Too little gold resets the counts
                        // and returns to the list with a notice.
                        int price = GameBase.itemValue(this.itemIds2[this.buyListMenu.getSelection()], 3);
                        int total = this.quantity * price;
                        if(this.gold >= total) {
                           // The yes/no dialog takes keys on later presses through the branch
                           // above.
                           this.buyConfirm = new Menu("是否购买该物品", NameTable.yesNoOptions, 0, 0, 2, 1, 180);
                           this.buyConfirm.layout();
                           this.buyConfirm.build();
                           this.buyConfirm.open();
                        } else {
                           this.ownedCount = 0;
                           this.quantity = 0;
                           this.state = 39;
                           this.showNotice("钱不够，不能购买！", 3000);
                           this.buyListMenu.open();
                        }
                     }
                  }
                  break;
               case 7:
                  // Back reopens the buy list and always clears the quantity.
                  if(this.buyListMenu != null) {
                     this.buyListMenu.open();
                     this.state = 39;
                  }

                  this.quantity = 0;
               }
            }
            break;
         case 44:
            // Quantity picker for selling. The count never goes above ownedCount or below 0. With
            // 7 owned and 0 chosen, left gives 10 and is capped to 7.
            if(this.exitToggle != null && this.exitToggle.isOpen()) {
               this.exitToggle.handleKey(key);
            } else {
               switch(key) {
               case 1:
               case 50:
                  if(this.sellListMenu != null && this.quantity < this.ownedCount) {
                     ++this.quantity;
                  }
                  break;
               case 2:
               case 56:
                  if(this.quantity > 0) {
                     --this.quantity;
                  }
                  break;
               case 3:
               case 52:
                  if(this.sellListMenu != null) {
                     this.quantity += 10;
                     if(this.quantity > this.ownedCount) {
                        this.quantity = this.ownedCount;
                     }
                  }
                  break;
               case 4:
               case 54:
                  this.quantity -= 10;
                  if(this.quantity < 0) {
                     this.quantity = 0;
                  }
                  break;
               case 5:
               case 6:
               case 53:
                  if(this.sellListMenu != null) {
                     // A zero quantity is refused. Otherwise a yes/no dialog opens with no money
                     // check, since selling pays gold instead of costing it.
                     if(this.quantity == 0) {
                        this.sellListMenu.open();
                        this.state = 41;
                        this.showNotice("出售数量不能为零", 3000);
                     } else {
                        this.exitToggle = new Menu("是否出售该物品", NameTable.yesNoOptions, 0, 0, 2, 1, 180);
                        this.exitToggle.layout();
                        this.exitToggle.build();
                        this.exitToggle.open();
                     }
                  }
                  break;
               case 7:
                  if(this.sellListMenu != null) {
                     this.sellListMenu.open();
                     this.state = 41;
                  }

                  this.quantity = 0;
               }
            }
            break;
         case 45:
            // confirmTrade takes keys before the inventory list.
            if(this.confirmTrade != null && this.confirmTrade.isOpen()) {
               this.confirmTrade.handleKey(key);
            } else if(this.inventoryButton != null && this.inventoryButton.isOpen()) {
               switch(key) {
               case 1:
               case 2:
               case 50:
               case 56:
                  this.inventoryButton.handleKey(key);
                  break;
               case 3:
               case 52:
                  // Left and right move cursorRow2 through iconIds with wraparound and rebuild the
                  // list from skillNames for the new id, at the same place and size.
                  --this.cursorRow2;
                  if(this.cursorRow2 < 0) {
                     this.cursorRow2 = this.iconIds.length - 1;
                  }

                  this.frameCounter = this.iconIds[this.cursorRow2];
                  String[] prevNames = this.skillNames(this.frameCounter);
                  this.inventoryButton = new Menu(null, prevNames, 6, 118, 5, 1, 220);
                  this.inventoryButton.showTitle = false;
                  this.inventoryButton.open();
                  break;
               case 4:
               case 54:
                  ++this.cursorRow2;
                  if(this.cursorRow2 > this.iconIds.length - 1) {
                     this.cursorRow2 = 0;
                  }

                  this.frameCounter = this.iconIds[this.cursorRow2];
                  String[] nextNames = this.skillNames(this.frameCounter);
                  this.inventoryButton = new Menu(null, nextNames, 6, 118, 5, 1, 220);
                  this.inventoryButton.showTitle = false;
                  this.inventoryButton.open();
                  break;
               case 5:
               case 6:
               case 53:
                  this.inventoryButton.handleKey(key);
                  break;
               case 7:
                  // Back frees this screen's images and ids before loadMenuImages.
                  this.bannerImages = null;
                  this.iconIds = null;
                  this.inventoryButton = null;
                  this.backgroundImage2 = null;
                  this.avatarFrame = null;
                  this.gameOverImage = null;
                  this.loadMenuImages();
               }
            }
            break;
         case 55:
            // Closing exitConfirm resets lastY. It then returns to the map if paused, else to
            // bossSprite (101), else to configMenu (26); with neither menu, state is left as it
            // is.
            if(this.exitConfirm != null && this.exitConfirm.isOpen()) {
               this.exitConfirm.handleKey(key);
               if(key == 7) {
                  this.lastY = -1;
                  this.exitConfirm = null;
                  if(this.paused) {
                     this.state = 11;
                  } else if(this.bossSprite != null) {
                     this.bossSprite.open();
                     this.state = 101;
                  } else if(this.configMenu != null) {
                     this.configMenu.open();
                     this.state = 26;
                  }

                  this.paused = false;
               }
            }
            break;
         case 56:
            // Closing loadSlotMenu goes back to bossSprite or configMenu, in that order of
            // priority.
            if(this.loadSlotMenu != null && this.loadSlotMenu.isOpen()) {
               this.loadSlotMenu.handleKey(key);
               if(key == 7) {
                  this.loadSlotMenu = null;
                  if(this.bossSprite != null) {
                     this.state = 101;
                     this.bossSprite.open();
                  } else if(this.configMenu != null) {
                     this.state = 26;
                     this.configMenu.open();
                  }
               }
            }
            break;
         case 58:
            // Keys 5 and 53 move the result animation on: phase 1 becomes 3 and phase 0 becomes 4.
            // Other phases and keys are ignored.
            if(this.animator != null) {
               switch(key) {
               case 5:
               case 53:
                  if(this.animator.phase == 1) {
                     this.animator.phase = 3;
                  } else if(this.animator.phase == 0) {
                     this.animator.phase = 4;
                  }
               default:
               }
            }
            break;
         case 59:
            if(this.craftPanel != null && this.craftPanel.isOpen()) {
               // craftPanel takes keys before cancelButton.
               this.craftPanel.handleKey(key);
            } else if(this.cancelButton != null && this.cancelButton.isOpen()) {
               this.cancelButton.handleKey(key);
               // After each up or down move, stock, minimum units and description are reloaded for
               // the GameFlags entry at the new selection.
               if(key == 50 || key == 56 || key == 1 || key == 2) {
                  this.cancelSelected = this.getStock(GameFlags.entries[this.cancelValues[this.cancelButton.getSelection()]]);
                  this.cancelIndex = this.minUnitsNeeded(this.cancelValues[this.cancelButton.getSelection()]);
                  this.cancelLabels = this.getDescription(GameFlags.entries[this.cancelValues[this.cancelButton.getSelection()]]);
               }

               if(key == 7) {
                  // Back clears the crafting data, using -1 for the two counts, before
                  // loadMenuImages.
                  this.cancelValues = null;
                  this.cancelSelected = -1;
                  this.cancelIndex = -1;
                  this.cancelLabels = null;
                  this.cancelButton = null;
                  this.backgroundImage2 = null;
                  System.gc();
                  this.loadMenuImages();
               }
            }
            break;
         case 60:
            // Up, down and confirm go to the settings list; left and right are read here instead.
            if(key == 1 || key == 2 || key == 50 || key == 56 || GameBase.isConfirmKey(key)) {
               this.equipSlotMenu.handleKey(key);
            }

            // Left and right set active2 and put -8 or +8 into modeCount. Only row 3 of the list
            // also changes the volume.
            if(key == 3 || key == 52) {
               this.active2 = true;
               this.modeCount = -8;
               if(this.equipSlotMenu.getSelection() == 3) {
                  this.adjustVolume(key);
               }
            }

            if(key == 4 || key == 54) {
               this.active2 = true;
               this.modeCount = 8;
               if(this.equipSlotMenu.getSelection() == 3) {
                  this.adjustVolume(key);
               }
            }

            // Closing saves the settings before returning to bossSprite, configMenu or the title
            // menu, in that order.
            if(key == 7) {
               this.equipSlotMenu = null;
               this.saveSettings();
               System.gc();
               if(this.bossSprite != null) {
                  this.bossSprite.open();
                  this.state = 101;
               } else if(this.configMenu != null) {
                  this.configMenu.open();
                  this.state = 26;
               } else {
                  this.state = 3;
               }
            }
            break;
         case 61:
            switch(key) {
            case 7:
               // Key 7 frees the background and calls loadMenuImages; state 25 is assigned after
               // that call returns. Other keys are ignored.
               this.backgroundImage2 = null;
               this.loadMenuImages();
               this.state = 25;
            default:
            }
            break;
         case 65:
            // Any key dismisses this message and returns to previousState.
            this.activeDialog = null;
            this.elapsed = 0;
            System.gc();
            this.state = this.previousState;
            GameBase.mapMode = 3;
            break;
         case 100:
            // Scrolling moves maxRetries by one line and works only while inputLocked is 0. The
            // bound is the number of lines minus the lines that fit, plus 2. With 30 lines, height
            // 320 and lineHeight 20 it is 30 - 16 + 2 = 16.
            if(inputLocked == 0) {
               switch(key) {
               case 1:
               case 50:
                  if(maxRetries > 0) {
                     --maxRetries;
                  }
                  break;
               case 2:
               case 56:
                  if(maxRetries < errorMessages.length - GameBase.screenHeight / GameBase.lineHeight + 2) {
                     ++maxRetries;
                  }
               }
            }

            // Key 6 starts dialog, moves to state 120 and locks scrolling.
            if(key == 6) {
               this.state = 120;
               this.dialog.start();
               inputLocked = 1;
            }

            // Back returns to the first screen whose menu still exists, in this order: battle
            // follow-up, buy list, equipment shop, the three info lists, bossSprite. After that
            // currentScene decides: 6 resets and goes to state 122, 1 goes to the map, 3 to the
            // title menu.
            if(key == 7) {
               if(this.battleFollowUp != null) {
                  this.hudButton = null;
                  this.battleFollowUp = null;
                  this.backgroundImage2 = null;
                  this.state = 30;
                  this.listMenu.open();
               } else if(this.buyListMenu != null) {
                  this.hudButton = null;
                  this.state = 39;
                  this.buyListMenu.open();
               } else if(this.buyEquipMenu != null) {
                  this.hudButton = null;
                  this.state = 40;
                  this.buyEquipMenu.open();
               } else if(this.scrollUpButton != null) {
                  this.hudButton = null;
                  this.state = 107;
                  this.scrollUpButton.open();
               } else if(this.armorInfoMenu != null) {
                  this.hudButton = null;
                  this.state = 108;
                  this.armorInfoMenu.open();
               } else if(this.ringInfoMenu != null) {
                  this.hudButton = null;
                  this.state = 109;
                  this.ringInfoMenu.open();
               } else if(this.bossSprite != null) {
                  this.hudButton = null;
                  this.loadImages();
               } else if(this.currentScene == 6) {
                  this.hudButton = null;
                  this.backgroundImage2 = null;
                  this.gameOver = false;
                  if(this.backgroundImage3 == null) {
                     // The background is loaded only if it is not already held.
                     this.backgroundImage3 = GameBase.loadImage("/gn.png");
                  }

                  this.resetState();
                  this.state = 122;
               } else if(this.currentScene == 1) {
                  this.state = 11;
                  GameBase.mapMode = 3;
               } else if(this.currentScene == 3) {
                  this.state = 3;
               }

               // Only value 3 is cleared here. After key 6 the value is 1, so scrolling stays
               // locked.
               if(inputLocked == 3) {
                  inputLocked = 0;
               }
            }
            break;
         case 101:
            // bossSprite takes every key, and labelIndex returns to 0 on each. Key 7 closes it,
            // frees its backgrounds and goes back to the map.
            if(this.bossSprite != null && this.bossSprite.isOpen()) {
               this.bossSprite.handleKey(key);
               this.labelIndex = 0;
               if(key == 7) {
                  this.bossSprite = null;
                  this.backgroundImage3 = null;
                  this.backgroundImage2 = null;
                  if(this.mapImage == null) {
                     this.loadMapImage(this.mapName);
                  }

                  if(this.mapView == null) {
                     this.mapView = new TileScroller(16, 16);
                     this.mapView.render(this.tileData, scrollX, scrollY);
                  }

                  this.state = 11;
               }
            }
            break;
         case 103:
            // armorMenu takes keys before battleFollowUp. Closing the latter reopens the battle
            // command menu in state 30.
            if(this.armorMenu != null && this.armorMenu.isOpen()) {
               this.armorMenu.handleKey(key);
            } else if(this.battleFollowUp != null && this.battleFollowUp.isOpen()) {
               this.battleFollowUp.handleKey(key);
               if(key == 7) {
                  this.battleFollowUp = null;
                  this.state = 30;
                  this.listMenu.open();
               }
            }
            break;
         case 107:
            // In states 107, 108 and 109 an open confirm dialog takes keys before its info list.
            // Closing the list with key 7 frees the background and calls loadImages.
            if(this.scrollDownButton != null && this.scrollDownButton.isOpen()) {
               this.scrollDownButton.handleKey(key);
            } else if(this.scrollUpButton != null && this.scrollUpButton.isOpen()) {
               this.scrollUpButton.handleKey(key);
               if(key == 7) {
                  this.scrollUpButton = null;
                  this.backgroundImage2 = null;
                  this.loadImages();
               }
            }
            break;
         case 108:
            if(this.keyBuyConfirm != null && this.keyBuyConfirm.isOpen()) {
               this.keyBuyConfirm.handleKey(key);
            } else if(this.armorInfoMenu != null && this.armorInfoMenu.isOpen()) {
               this.armorInfoMenu.handleKey(key);
               if(key == 7) {
                  this.armorInfoMenu = null;
                  this.backgroundImage2 = null;
                  this.loadImages();
               }
            }
            break;
         case 109:
            if(this.gemBuyConfirm != null && this.gemBuyConfirm.isOpen()) {
               this.gemBuyConfirm.handleKey(key);
            } else if(this.ringInfoMenu != null && this.ringInfoMenu.isOpen()) {
               this.ringInfoMenu.handleKey(key);
               if(key == 7) {
                  this.ringInfoMenu = null;
                  this.backgroundImage2 = null;
                  this.loadImages();
               }
            }
            break;
         case 123:
            // Key 7 restores the saved volume and returns to recordSlot with resumed set. This is
            // the only state that works while inputBlocked is set.
            if(key == 7) {
               GameBase.soundPlayer.setVolume(this.volume);
               this.state = this.recordSlot;
               super.resumed = true;
            }
            break;
         default:
         }
      }
   }
}
