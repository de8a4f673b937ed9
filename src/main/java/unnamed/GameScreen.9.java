/*
 * Runs the map and team side of the game: it keeps the units placed on the map and the current
 * team in two shared vectors, scrolls the tile map as the player walks, and opens notices,
 * messages and choice dialogs by building Menu objects and switching the byte state. A battle is
 * entered through enterMode, which records a tick and moves to state 121. loadStageAssets is then
 * called with battleStep 0 to 4 in turn, releasing map images, loading panels, building the
 * opponent and team Unit arrays and finally switching to state 30. Most helpers set GameBase.busy
 * or GameBase.screenState while they run, so the order of those writes matters.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {

   private String[] doorFiles;
   private int selectedIndex;
   private int boundLeft;
   private int boundTop;
   private boolean active;
   private String mapName2;
   /**
    * Current screen mode; the dialog helpers store a new value here, and showMessage and
    * showNotice first copy the old one into previousState.
    */
   private byte state;
   private byte previousState;
   private static PackedResources currentMap;
   static PackedResources fontSet;
   static Image mapImage;
   private byte[] mapData;
   private static int mapWidth;
   private static int mapHeight;
   private int tileWidth;
   private int tileHeight;
   private byte[][] tileData;
   private byte[][] mapCollision;
   /**
    * Map scroll offset in pixels, always zero or negative once scrollMap clamps it, so the map is
    * drawn shifted left or up.
    */
   private static int scrollX;
   private static int scrollY;
   private TileScroller mapView;
   private static byte cachedCount;
   private static byte maxItemSlots = 20;
   private static String[] cachedNames = new String[20];
   /**
    * maxItemSlots is static, so reading it through a null cast reads the class field and does not
    * dereference null; the array gets 20 slots.
    */
   private static Image[] cachedImages = new Image[((GameScreen)null).maxItemSlots];
   /**
    * Bumped by addUnit and handed to each new Actor; removeUnit and clearAll lower or reset it.
    */
   private int hitCount;
   private int gridSize;
   private static String[] hintStrings;
   private Menu activeDialog;
   static Image iconImage;
   private int fadeMax;
   private int elapsed;
   private boolean canSave;
   private Menu activeMenu;
   private Menu activeSubMenu;
   private String[][] optionTexts;
   private String[] dialogSpeakers;
   private int dialogIndex;
   private int dialogCount;
   private int dialogLimit;
   private int dialogStart;
   private int dialogEnd;
   private boolean autoMoving;
   /**
    * Units placed on the current map; addUnit appends, removeUnit deletes, and updateTeam moves
    * members from here into activeSprites.
    */
   private static Vector entities = new Vector(30);
   /**
    * Current team; updateTeam adds and removes members, and loadStageAssets builds one battle Unit
    * per entry.
    */
   private static Vector activeSprites = new Vector(3);
   private Actor player;
   private int gold;
   private static int[] hp = new int[6];
   static int[] maxMp = new int[6];
   static int[] dodge = new int[6];
   static int[] atkValues = new int[6];
   static int[] attack = new int[6];
   static int[] defense = new int[6];
   private boolean canEscape;
   static int[] activeQueue;
   static int[] itemIds3;
   /**
    * Filled by loadStageAssets as a count in slot 0 followed by the positions of team members
    * whose deadFlags entry is false, padded with -1.
    */
   static int[] aliveHeroes;
   private static int[] aliveMonsters;
   private int[] faceIds;
   private int[] faceWeights;
   private int[] faceX;
   private int[] faceY;
   static int selectedSlot = -1;
   static int[] actionGauge;
   private static int[] attackDelays;
   /**
    * Despite the name, loadStageAssets fills this from the team, and fills allies with the
    * opposing side.
    */
   static Unit[] enemies;
   static Unit[] allies;
   static boolean[] deadFlags = new boolean[6];
   private Image dialogImage2;
   private String panelTitle;
   private int[] panelX;
   private int[] panelY;
   private boolean[] faceSelected;
   private Image[] faceImages;
   static boolean active3;
   private Image frameImage;
   private Image hpBarImage;
   private Image frameImage2;
   private Menu configMenu;
   private int hasSubState;
   private Image backgroundImage3;
   private Image iconImage2;
   private int battleStep;
   private int battleTimer;
   private boolean battleWon;
   /**
    * Set by enterMode; loadStageAssets rolls a random opposing group only when it is -1 and
    * otherwise uses panelX and panelY.
    */
   private static int lastTick = 0;
   private boolean autoReturn;
   private static Vector addIcons = new Vector(6);
   private static Vector events = new Vector(8);
   private static Image[] bgImages;
   private static Image[] cachedPanelImages;
   private static Image[] barImages;
   private boolean[][] blocked2;
   private int[] iconCursorA;
   private int[] iconCursorB;


   /**
    * Moves the unit of the given kind between the map list and the team, records the change under
    * config keys R1 to R5 (2 for joined, 0 for left; other kinds write no key), and posts a
    * three-second notice when a non-empty name is given.
    */
   private void updateTeam(int kind, boolean joining, String name) {
      if(joining) {
         int index;
         // Joining looks the kind up among map units; if none is present the call does nothing.
         if((index = this.indexOfUnit(kind, 1)) < 0) {
            return;
         }

         Actor actor;
         (actor = (Actor)entities.elementAt(index)).selected = true;
         int size;
         // With two or more members already in the team, a newcomer whose kind is lower than the
         // last member's kind is placed ahead of that last member; otherwise it is appended and
         // removed from the map list.
         if((size = activeSprites.size()) > 1) {
            if(((Actor)activeSprites.elementAt(size - 1)).kind > actor.kind) {
               Actor last = (Actor)activeSprites.elementAt(size - 1);
               activeSprites.removeElementAt(size - 1);
               activeSprites.addElement(actor);
               activeSprites.addElement(last);
            } else {
               activeSprites.addElement((Actor)entities.elementAt(index));
               this.removeUnit(index);
            }
         } else {
            activeSprites.addElement((Actor)entities.elementAt(index));
            this.removeUnit(index);
         }

         // Every team member is refreshed after the change, not just the newcomer.
         for(int i = 0; i < activeSprites.size(); ++i) {
            ((Actor)activeSprites.elementAt(i)).refresh();
         }

         if(kind == 1) {
            this.setConfigValue("R1", 2);
         } else if(kind == 2) {
            this.setConfigValue("R2", 2);
         } else if(kind == 3) {
            this.setConfigValue("R3", 2);
         } else if(kind == 4) {
            this.setConfigValue("R4", 2);
         } else if(kind == 5) {
            this.setConfigValue("R5", 2);
         }

         if(name != null && name.compareTo("") != 0) {
            this.showNotice(new StringBuffer().append("提示:\n").append(name).append("加入队伍").toString(), 3000);
         }
      } else {
         int teamIndex;
         // Leaving looks the kind up in the team; a kind not in the team makes the call a no-op.
         if((teamIndex = this.indexOfUnit(kind, 0)) < 0) {
            return;
         }

         activeSprites.removeElementAt(teamIndex);
         this.indexOfUnit(kind, 1);
         if(kind == 1) {
            this.setConfigValue("R1", 0);
         } else if(kind == 2) {
            this.setConfigValue("R2", 0);
         } else if(kind == 3) {
            this.setConfigValue("R3", 0);
         } else if(kind == 4) {
            this.setConfigValue("R4", 0);
         } else if(kind == 5) {
            this.setConfigValue("R5", 0);
         }

         if(name != null && name.compareTo("") != 0) {
            this.showNotice(new StringBuffer().append("提示:\n").append(name).append("离开队伍").toString(), 3000);
         }
      }

   }

   // Loads the battle resources one step at a time, selected by battleStep.
   private void loadStageAssets() {
      int i;
      // Each call does one step, so the caller can spread loading over several frames; step 4 sets
      // battleStep to -1.
      switch(this.battleStep) {
      case 0:
         // Map image and view are released and collected first, which frees memory before the
         // battle images are loaded.
         mapImage = null;
         this.mapView = null;
         barImages = null;
         System.gc();
         barImages = new Image[6];
         // The head strip gives three images, stored in slots 3 to 5; step 3 later fills slots 0
         // to 2 for a team of up to three.
         Image[] heads = GameBase.splitImage(fontSet.getImage("/fetou.png"), 15, 18);
         barImages[3] = heads[0];
         barImages[4] = heads[1];
         barImages[5] = heads[2];
         this.frameImage = GameBase.loadImage("/kuang.png");
         this.hpBarImage = GameBase.loadImage("/hp.png");
         this.frameImage2 = GameBase.loadImage("/mp.png");
         this.iconImage2 = GameBase.loadImage("/1.png");
         this.dialogImage2 = GameBase.loadImage(this.panelTitle);
         break;
      case 1:
         try {
            if(bgImages == null) {
               bgImages = GameBase.splitImage(fontSet.getImage("/jia.png"), 8, 8);
            }

            if(cachedPanelImages == null) {
               cachedPanelImages = GameBase.splitImage(fontSet.getImage("/jian.png"), 8, 8);
            }

            // Six icons go to addIcons and eight to events, each with a cursor slot set to -1; an
            // exception such as a missing image is swallowed and leaves the lists partly filled.
            for(i = 0; i < 8; ++i) {
               if(i < 6) {
                  addIcons.addElement(bgImages[i]);
                  this.iconCursorA[i] = -1;
               }

               events.addElement(cachedPanelImages[i]);
               this.iconCursorB[i] = -1;
            }
         } catch (Exception e) {
         }

         try {
            if(bgImages == null) {
               bgImages = GameBase.splitImage(fontSet.getImage("/jia.png"), 8, 8);
            }

            if(cachedPanelImages == null) {
               cachedPanelImages = GameBase.splitImage(fontSet.getImage("/jian.png"), 8, 8);
            }

            for(i = 0; i < 8; ++i) {
               if(i < 6) {
                  addIcons.addElement(bgImages[i]);
                  this.iconCursorA[i] = -1;
               }

               events.addElement(cachedPanelImages[i]);
               this.iconCursorB[i] = -1;
            }
         } catch (Exception e) {
         }
         break;
      case 2:
         // A lastTick of -1 rolls a random opposing group that can be escaped; any other value
         // uses the fixed lineup in panelX and panelY and forbids escape.
         if(lastTick == -1) {
            this.canEscape = true;
            int[] picks = new int[]{-1, -1, -1};
            Object previousPicks = null;
            int[] countWeights = new int[3];
            int pickIndex = 0;
            // The weight table given to pickWeighted depends on team size. For sizes other than 1
            // to 3 all weights stay zero.
            if(activeSprites.size() == 1) {
               countWeights[0] = 7000;
               countWeights[1] = 2500;
               countWeights[2] = 500;
            } else if(activeSprites.size() == 2) {
               countWeights[0] = 500;
               countWeights[1] = 5000;
               countWeights[2] = 4500;
            } else if(activeSprites.size() == 3) {
               countWeights[0] = 500;
               countWeights[1] = 2500;
               countWeights[2] = 7000;
            }

            int enemyCount;
            // The chosen weight index plus one is the number of opponents, so index 2 gives three.
            picks = new int[enemyCount = GameBase.pickWeighted(countWeights) + 1];

            for(i = 0; i < enemyCount; ++i) {
               // Each opponent picks an entry from faceWeights; that index then selects the id in
               // faceIds and the position built from faceX and faceY.
               picks[i] = GameBase.pickWeighted(this.faceWeights);
            }

            allies = new Unit[enemyCount];

            for(i = 0; i < allies.length; ++i) {
               if(picks[i] >= 0) {
                  allies[i] = new Unit(this.faceIds[picks[i]], i, GameBase.makePoint(this.faceX[picks[i]], this.faceY[picks[i]]));
                  allies[i].setIndex(i);
               }
            }
         } else {
            this.canEscape = false;
            allies = new Unit[this.panelX.length];

            for(i = 0; i < allies.length; ++i) {
               // In the fixed case panelX supplies the same constructor argument that faceIds
               // supplies in the random case.
               allies[i] = new Unit(this.panelX[i], i, this.panelY[i]);
               allies[i].setIndex(i);
            }
         }
         break;
      case 3:
         int size;
         activeQueue = new int[size = activeSprites.size()];
         enemies = new Unit[size];
         this.faceImages = new Image[size];

         for(i = 0; i < size; ++i) {
            enemies[i] = new Unit(((Actor)activeSprites.elementAt(i)).kind, i, -1);
            enemies[i].setIndex(i);
            // Battle head and face images are loaded by member kind, so kind 2 reads /frtou2.png
            // and /fr2.png.
            barImages[i] = fontSet.getImage(new StringBuffer().append("/frtou").append(((Actor)activeSprites.elementAt(i)).kind).append(".png").toString());
            this.faceImages[i] = GameBase.loadImage(new StringBuffer().append("/fr").append(((Actor)activeSprites.elementAt(i)).kind).append(".png").toString());
         }

         itemIds3 = new int[allies.length + 1];
         actionGauge = new int[3];
         this.faceSelected = new boolean[3];

         for(i = 0; i < 3; ++i) {
            actionGauge[i] = 0;
            this.faceSelected[i] = true;
         }

         for(i = 0; i < size; ++i) {
            activeQueue[i] = -1;
            enemies[i].visible = false;
            enemies[i].spritePath = "/a1.png";
            // A member marked dead in deadFlags, indexed by the member's type, enters the battle
            // with zero hp.
            if(deadFlags[enemies[i].type]) {
               hp[enemies[i].type] = 0;
            }
         }

         attackDelays = new int[allies.length];

         for(i = 0; i < allies.length; ++i) {
            itemIds3[i] = -1;
            attackDelays[i] = 0;
            allies[i].visible = false;
            allies[i].spritePath = "/a10.png";
         }

         aliveHeroes = new int[size + 1];
         int aliveCount = 0;

         for(i = 0; i < enemies.length; ++i) {
            // Slots after the count start at -1 so that any unused tail stays marked empty.
            aliveHeroes[i + 1] = -1;
            if(!deadFlags[enemies[i].type]) {
               ++aliveCount;
            }
         }

         // First entry holds the count, the rest the indices of the living members.
         aliveHeroes[0] = aliveCount;
         int slot = 1;

         for(i = 0; i < enemies.length; ++i) {
            if(!deadFlags[enemies[i].type]) {
               // Example: three members with only the middle one dead gives aliveHeroes = {2, 0,
               // 2, -1}.
               aliveHeroes[slot++] = i;
            }
         }

         // All opponents start alive: slot 0 holds the count and the rest hold 0 to n-1, so two
         // opponents give {2, 0, 1}.
         aliveMonsters = new int[allies.length + 1];

         for(i = 0; i < aliveMonsters.length; ++i) {
            if(i == 0) {
               aliveMonsters[i] = allies.length;
            } else {
               aliveMonsters[i] = i - 1;
            }
         }
         break;
      case 4:
         // Final step: buffers are cleared, the first phase begins, busy is released and the
         // screen switches to state 30 with the step counter reset to -1.
         GameBase.clearBuffers();
         this.beginPhase(-1);
         GameBase.busy = false;
         this.state = 30;
         this.battleTimer = -1;
         this.battleStep = -1;
         this.battleWon = false;
         this.backgroundImage3 = null;
         break;
      default:
         break;
      }

   }

   /**
    * Prepares a battle: flushes caches, stores the tick that step 2 of loadStageAssets tests,
    * loads /gn.png only if it is not already held, and switches to state 121 with battleWon set.
    */
   private void enterMode(int tick) {
      GameBase.busy = true;
      GameBase.flushCaches();
      System.gc();
      lastTick = tick;
      if(this.backgroundImage3 == null) {
         this.backgroundImage3 = GameBase.loadImage("/gn.png");
      }

      this.battleWon = true;
      this.state = 121;
   }

   /**
    * Builds a choice dialog: the prompt wrapped to screen width minus 55 forms an inactive upper
    * menu, and the options form a selectable lower menu. All option text wrapped to width minus 40
    * is flattened into dialogSpeakers. The result ends in state 29.
    */
   private void showDialog(String prompt, int dialogType, String[] options, boolean canSave, boolean autoReturn) {
      int menuWidth = GameBase.screenWidth - 26;
      this.canSave = canSave;
      int screenMode = 4;
      GameBase.screenState = 4;
      hintStrings = GameBase.wrapText(prompt, GameBase.screenWidth - 55);
      this.activeMenu = new Menu(null, hintStrings, 0, 0, hintStrings.length, 1, 20);
      this.activeMenu.width = menuWidth;
      // A cursorRow of -1 keeps the prompt menu from showing a selection.
      this.activeMenu.cursorRow = -1;
      this.activeMenu.reset();
      this.activeMenu.looping = false;
      this.activeMenu.scrolling = false;
      int lineCount = 0;
      this.dialogIndex = 0;
      this.dialogCount = 0;
      this.optionTexts = new String[options.length][];
      Vector lines = new Vector(30);

      for(int i = 0; i < options.length; ++i) {
         this.optionTexts[i] = GameBase.wrapText(options[i], GameBase.screenWidth - 40);
         lineCount += this.optionTexts[i].length;

         for(int j = 0; j < this.optionTexts[i].length; ++j) {
            lines.addElement(this.optionTexts[i][j]);
         }
      }

      this.dialogSpeakers = new String[lines.size()];

      for(int i = 0; i < this.dialogSpeakers.length; ++i) {
         this.dialogSpeakers[i] = (String)lines.elementAt(i);
      }

      int visibleOptions = lineCount;
      int visibleLines;
      // At most ten 25-pixel rows are shown, prompt and options together.
      if((visibleLines = lineCount + hintStrings.length) > 10) {
         visibleLines = 10;
      }

      // Subtraction binds tighter than the shift, so this halves the free height. Example: height
      // 320 with 2 prompt lines and 3 option lines gives (320 - 125) >> 1 = 97, and the options
      // start at 97 + 50 = 147.
      int top = GameBase.screenHeight - visibleLines * 25 >> 1;
      int optionsTop = top + hintStrings.length * 25;
      this.activeMenu.posX = top - 2;
      // Options get whatever rows the prompt leaves out of ten.
      if(visibleOptions > 10 - hintStrings.length) {
         visibleOptions = 10 - hintStrings.length;
      }

      this.activeSubMenu = new Menu(null, options, (GameBase.screenWidth - this.activeMenu.getWidth()) / 2, optionsTop + 6, visibleOptions, 1, 20);
      this.activeSubMenu.width = menuWidth;
      this.activeSubMenu.build();
      this.autoReturn = autoReturn;
      this.state = 29;
   }

   /**
    * Adds or removes money and clamps the balance to 0 to 1,000,000. The notice reports the
    * requested amount, so a balance of 50 with amount -80 ends at 0 but the notice still states
    * 80.
    */
   private void addGold(int amount, boolean notify) {
      this.gold += amount;
      if(this.gold < 0) {
         this.gold = 0;
      }

      if(this.gold > 1000000) {
         this.gold = 1000000;
      }

      if(notify) {
         if(amount >= 0) {
            this.showNotice(new StringBuffer().append("提示:\n得到").append(amount).append("金钱").toString(), 3000);
         } else {
            this.showNotice(new StringBuffer().append("提示:\n失去").append(-amount).append("金钱").toString(), 3000);
         }
      }

   }

   /**
    * Begins scripted movement of the selected unit, or of the player when no unit is selected,
    * setting its facing and marking auto movement.
    */
   private void startMove(int direction, int steps) {
      GameBase.busy = true;
      this.dialogStart = 0;

      int stepSize;
      if(this.selectedIndex >= 0) {
         stepSize = this.getUnit(this.selectedIndex).stepSize;
      } else {
         stepSize = this.player.stepSize;
      }

      if(this.selectedIndex >= 0) {
         this.getUnit(this.selectedIndex).direction = (byte)direction;
      } else {
         this.player.direction = (byte)direction;
      }

      this.dialogLimit = direction;
      // One less than the number of stepSize moves that cover the given tiles; with tileWidth 16,
      // stepSize 4 and 2 tiles this is 2 * 4 - 1 = 7. Integer division gives -1 when stepSize
      // exceeds tileWidth.
      this.dialogEnd = steps * (this.tileWidth / stepSize) - 1;
      this.autoMoving = true;
      int screenMode = 4;
      GameBase.screenState = 4;
   }

   /**
    * Mode 0 sets the unit's label. Any other mode clears the label and stores the level, but only
    * for kinds 13, 30 and 54. index is a position in entities and is not range checked.
    */
   private static void setUnitName(int mode, int index, String name, int level) {
      if(mode == 0) {
         ((Actor)entities.elementAt(index)).label = name;
      } else {
         ((Actor)entities.elementAt(index)).label = "";
         if(((Actor)entities.elementAt(index)).kind == 13 || ((Actor)entities.elementAt(index)).kind == 30 || ((Actor)entities.elementAt(index)).kind == 54) {
            ((Actor)entities.elementAt(index)).level = level;
         }
      }

   }

   private void removeCurrent() {
      this.removeUnit(this.selectedIndex);
   }

   /**
    * Deletes the unit at a list position and decrements the stored index of every later unit so
    * they stay in step. hitCount and selectedIndex are changed even when index is negative.
    */
   private void removeUnit(int index) {
      --this.hitCount;
      this.selectedIndex = -1;
      if(index < 0) {
         return;
      } else {
         entities.removeElementAt(index);

         for(int i = 0; i < entities.size(); ++i) {
            if(((Actor)entities.elementAt(i)).index > index) {
               --((Actor)entities.elementAt(i)).index;
            }
         }

      }
   }

   /**
    * Places the view for a target tile by resetting scroll and player, then repeating single
    * scroll steps instead of setting the offset directly. Example: tileWidth 16, stepSize 4, tileX
    * 3 and a start of 0 gives 12 calls with direction 2.
    */
   private void renderMap(int tileX, int tileY) {
      GameBase.busy = true;
      scrollY = 0;
      scrollX = 0;
      this.player.reset();

      int position;
      for(position = this.player.mapX; position < tileX * this.tileWidth; position += this.player.stepSize) {
         this.scrollMap(2);
      }

      for(position = this.player.mapY; position < tileY * this.tileHeight; position += this.player.stepSize) {
         this.scrollMap(3);
      }

      this.mapView.render(this.tileData, scrollX, scrollY);
      GameBase.busy = false;
   }

   // Scrolls the map once the player has reached the screen centre; otherwise only the player moves.
   private void scrollMap(int direction) {
      // Player centre on screen, compared with the screen centre to decide whether the map should
      // follow.
      int centerX = this.player.screenX + this.player.width / 2;
      int centerY = this.player.screenY + this.player.height / 2;
      int halfWidth = GameBase.screenWidth / 2;
      int halfHeight = GameBase.screenHeight / 2;
      int follow;
      if(direction == 2) {
         // Direction 2 and 3 scroll toward larger map x and y and follow only once the centre has
         // reached the middle; 4 and 1 do the reverse.
         follow = centerX < halfWidth?0:1;
      } else if(direction == 4) {
         follow = centerX > halfWidth?0:1;
      } else if(direction == 3) {
         follow = centerY < halfHeight?0:1;
      } else if(direction == 1) {
         follow = centerY > halfHeight?0:1;
      } else {
         follow = 1;
      }

      if(follow != 0) {
         int step = this.player.stepSize;
         int scrolled = 1;
         switch(direction) {
         case 1:
            if(scrollY < 0) {
               scrollY += step;
               scrolled = 1;
            } else {
               scrollY = 0;
               scrolled = 0;
            }
            break;
         case 2:
            // Equivalent to scrollX > screenWidth - mapWidth * tileWidth. Example: width 240 and a
            // 480-pixel map give a limit of -240; from -236 a step of 4 reaches -240, and the next
            // call clamps there with scrolled 0.
            if(scrollX - step > GameBase.screenWidth - mapWidth * this.tileWidth - step) {
               scrollX -= step;
               scrolled = 1;
            } else {
               scrollX = GameBase.screenWidth - mapWidth * this.tileWidth;
               // A map narrower than the screen would give a positive limit, so the offset is held
               // at 0.
               if(scrollX > 0) {
                  scrollX = 0;
               }

               scrolled = 0;
            }
            break;
         case 3:
            if(scrollY - step > GameBase.screenHeight - mapHeight * this.tileHeight - step) {
               scrollY -= step;
               scrolled = 1;
            } else {
               scrollY = GameBase.screenHeight - mapHeight * this.tileHeight;
               if(scrollY > 0) {
                  scrollY = 0;
               }

               scrolled = 0;
            }
            break;
         case 4:
            if(scrollX < 0) {
               scrollX += step;
               scrolled = 1;
            } else {
               scrollX = 0;
               scrolled = 0;
            }
            break;
         default:
            scrolled = 1;
            break;
         }

         // When the map moved, the player steps. At a map edge or off centre, draw is called with
         // the full screen bounds.
         if(scrolled != 0) {
            this.player.step(direction);
         } else {
            this.player.draw(direction, 0, 0, GameBase.screenWidth, GameBase.screenHeight);
         }
      } else {
         this.player.draw(direction, 0, 0, GameBase.screenWidth, GameBase.screenHeight);
      }

   }

   /**
    * Opens a message box with a fixed time of 1000 and goes to state 65; the previous state is
    * kept in previousState.
    */
   private void showMessage(String text, int duration) {
      int screenMode = 4;
      GameBase.screenState = 4;
      this.previousState = this.state;
      this.fadeMax = 1000;
      this.elapsed = 0;
      // Text longer than gridSize lines raises fadeMax to 1,000,000 in place of the normal time.
      if((hintStrings = GameBase.wrapText(text, GameBase.screenWidth - 45)).length > this.gridSize) {
         this.fadeMax = 1000000;
      }

      // Rows are 17 pixels, centred: three lines on a 320-pixel screen start at (320 - 51) / 2 =
      // 134.
      this.activeDialog = new Menu(null, hintStrings, 8, (GameBase.screenHeight - hintStrings.length * 17) / 2, hintStrings.length, 1, GameBase.screenWidth - 25);
      this.activeDialog.init();
      this.activeDialog.reset();
      this.activeDialog.looping = true;
      this.activeDialog.closeable = true;
      this.state = 65;
   }

   /**
    * Like showMessage but uses the caller's duration and a fixed width of 216. It goes to state
    * 22, or to 62 when hasSubState is non-zero.
    */
   private void showNotice(String text, int duration) {
      int screenMode = 4;
      GameBase.screenState = 4;
      this.previousState = this.state;
      this.fadeMax = duration;
      this.elapsed = 0;
      if((hintStrings = GameBase.wrapText(text, GameBase.screenWidth - 45)).length > this.gridSize) {
         this.fadeMax = 1000000;
      }

      this.activeDialog = new Menu(null, hintStrings, 8, (GameBase.screenHeight - hintStrings.length * 17) / 2, hintStrings.length, 1, 216);
      this.activeDialog.init();
      this.activeDialog.reset();
      this.activeDialog.looping = true;
      this.activeDialog.closeable = true;
      if(this.hasSubState == 0) {
         this.state = 22;
      } else {
         this.state = 62;
      }

   }

   /**
    * Maps the codes u, d, l and r to 3, 1, 2 and 4. Any other code gives 1, the same as d.
    */
   private static int parseDirection(String code) {
      int direction = 1;
      if(code.compareTo("u") == 0) {
         direction = 3;
      } else if(code.compareTo("d") == 0) {
         direction = 1;
      } else if(code.compareTo("l") == 0) {
         direction = 2;
      } else if(code.compareTo("r") == 0) {
         direction = 4;
      }

      return direction;
   }

   /**
    * Returns null both for a negative index and when elementAt throws for a position past the end.
    */
   private static Actor getUnit(int index) {
      if(index < 0) {
         return null;
      } else {
         try {
            return (Actor)entities.elementAt(index);
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Returns the matching unit's stored index field, not its list position, or -1 when no key
    * matches.
    */
   private static int findUnitIndex(String key) {
      for(int i = 0; i < entities.size(); ++i) {
         if(key.compareTo(((Actor)entities.elementAt(i)).key) == 0) {
            return ((Actor)entities.elementAt(i)).index;
         }
      }

      return -1;
   }

   // listType 0 searches the team, any other value the map units.
   private static int indexOfUnit(int kind, int listType) {
      Vector list = entities;
      if(listType == 0) {
         list = activeSprites;
      }

      // Returns the list position of the first unit of that kind, or -1.
      for(int i = 0; i < list.size(); ++i) {
         if(kind == ((Actor)list.elementAt(i)).kind) {
            return i;
         }
      }

      return -1;
   }

   /**
    * A delay of zero or less becomes 500. The face image is looked up in fontSet first, then in
    * currentMap, and is held in the single shared iconImage, while the delay is stored on the
    * unit.
    */
   private void setFaceImage(int index, int faceId, int delay) {
      if(delay <= 0) {
         delay = 500;
      }

      String path = new StringBuffer().append("/face").append(faceId).append(".png").toString();
      Image face;
      if((face = fontSet.getImage(path)) == null) {
         face = currentMap.getImage(path);
      }

      iconImage = face;
      ((Actor)entities.elementAt(index)).delay = delay;
   }

   /**
    * Creates a map unit at a tile, converting to pixels with the tile size, and appends it.
    * screenState is 4 while it is built and 3 afterwards.
    */
   private void addUnit(String key, int kind, int frame, int tileX, int tileY, boolean locked, boolean blocking, String label) {
      GameBase.busy = true;
      ++this.hitCount;
      int screenMode;
      GameBase.screenState = screenMode = 4;
      Actor actor;
      (actor = new Actor(key, kind, this.hitCount)).placed = true;
      actor.blocking = blocking;
      actor.locked = locked;
      actor.mapX = tileX * this.tileWidth;
      actor.mapY = tileY * this.tileHeight;
      actor.setFrame(frame);
      actor.label = label;
      // Move the new unit off the player if it was placed on top of them.
      if(this.active && (actor.contains(this.boundLeft + this.player.hitLeft, this.boundTop + this.player.hitTop) || actor.contains(this.boundLeft + this.player.hitLeft, this.boundTop + this.player.hitTop + this.player.hitHeight) || actor.contains(this.boundLeft + this.player.hitLeft + this.player.hitWidth, this.boundTop + this.player.hitTop + this.player.hitHeight) || actor.contains(this.boundLeft + this.player.hitLeft + this.player.hitWidth, this.boundTop + this.player.hitTop))) {
         // The unit is first pushed one tile along y. If canMove then fails, it ends one tile on
         // the other side of its start, because the subtraction is two tiles.
         actor.mapY += this.tileHeight;
         if(!this.canMove(actor, actor.direction)) {
            actor.mapY -= this.tileHeight << 1;
         } else if(!this.canMove(actor, actor.direction)) {
            actor.mapX += this.tileWidth;
         } else if(!this.canMove(actor, actor.direction)) {
            actor.mapX -= this.tileWidth << 1;
         }
      }

      entities.addElement(actor);
      GameBase.screenState = 3;
      GameBase.busy = false;
   }

   /**
    * Drops map, door and config data and empties the unit and cache lists. Mode 0 then reloads the
    * main assets; other modes leave them unloaded.
    */
   private void resetGame(int mode) {
      GameBase.flushCaches();
      mapImage = null;
      this.doorFiles = null;
      this.configMenu = null;
      this.mapName2 = null;
      this.clearAll();
      this.clearMap();
      entities.removeAllElements();
      entities = new Vector(30);
      this.tileWidth = 0;
      this.tileHeight = 0;
      this.mapData = null;
      GameBase.cacheList.removeAllElements();
      GameBase.pendingIndex = -1;
      if(mode == 0) {
         this.loadMainAssets();
      }

   }

   /**
    * Lookup order is the current map pack, then fontSet, then a plain image load; findEntry below
    * zero means the pack lacks the path.
    */
   private static void loadMapImage(String path) {
      if(currentMap.findEntry(path) < 0) {
         if(fontSet.findEntry(path) < 0) {
            mapImage = GameBase.loadImage(path);
         } else {
            mapImage = fontSet.getImage(path);
         }
      } else {
         mapImage = currentMap.getImage(path);
      }

      System.gc();
   }

   private void clearMap() {
      this.mapData = null;
      this.tileData = null;
      this.mapCollision = null;
      mapImage = null;
      System.gc();
   }

   /**
    * Restarts unit numbering at 0 and replaces the item caches with empty arrays of maxItemSlots
    * entries. The null check covers an entities vector that is not set.
    */
   private void clearAll() {
      this.hitCount = 0;
      cachedCount = 0;
      cachedNames = new String[maxItemSlots];
      cachedImages = new Image[maxItemSlots];
      if(entities != null) {
         entities.removeAllElements();
      }

      System.gc();
   }
}
