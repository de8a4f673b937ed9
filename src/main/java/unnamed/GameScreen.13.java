/*
 * Runs a tile-map exploration screen: it moves the player actor through the map, tests each step
 * against tile flags and other on-screen actors, and starts dialogs, door scripts or random
 * encounters from what the player touches. Movement enters at updateHero, which asks canMove for a
 * step and calls scrollMap when it is allowed; canMove and isSolidTile leave their results in the
 * shared fields blocked, blockedTile and selectedIndex, which updateHero reads right after. Dialog
 * text, key/value tables and images come from the current map's packed resources, falling back to
 * the shared fontSet. The class also keeps a static image cache, a battle turn queue and a name
 * list saved in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen
  extends GameBase
  implements Runnable
{
  private String dialogName;
  /**
   * Cell the player's hitbox centre stood on at the last updateHero call, so a door fires once on
   * entry rather than on every step spent standing on it.
   */
  private int lastCell;
  /**
   * Parallel to doorTiles: entry i names the dialog to load when the player steps onto cell
   * doorTiles[i]; a null entry turns that door off.
   */
  private String[] doorFiles;
  private int[] doorTiles;
  /**
   * Entity index picked by the last collision, or an event id; canMove sets -1 when the player's
   * step leaves the map bounds.
   */
  private int selectedIndex;
  /**
   * Last cell canMove probed for the actor in slot 0; after a failed tile test it holds the cell
   * that stopped the move.
   */
  private int blockedTile;
  /**
   * True only when canMove's last failure was a tile collision; an actor overlap or a bounds
   * failure leaves it false, so updateHero slides around corners only for tiles.
   */
  private boolean blocked;
  private static PackedResources currentMap;
  static PackedResources fontSet;
  static Image mapImage;
  /**
   * Tile flags stored two bytes per cell starting at offset 4, row-major, as read by isSolidTile.
   */
  private byte[] mapData;
  private static int mapWidth;
  private static int mapHeight;
  private int tileWidth;
  private int tileHeight;
  /**
   * Read cursor into mapData, advanced one byte per readByte call.
   */
  private int dataPos;
  private static int scrollX;
  private static int scrollY;
  /**
   * Number of flag bytes per cell that isSolidTile checks for a negative value.
   */
  private byte difficulty;
  private static byte cachedCount;
  /**
   * Parallel to cachedImages; the first cachedCount entries are filled, in load order.
   */
  private static String[] cachedNames = new String[20];
  private static Image[] cachedImages = new Image[((GameScreen) null).maxItemSlots];
  static Image iconImage;
  /**
   * Map actors; index 0 is treated specially by canMove, which checks it even when it is solid and
   * lets other actors start its dialog by walking into it.
   */
  private static Vector entities = new Vector(30);
  private Actor player;

  static int[] maxMp = new int[6];
  static int[] attack = new int[6];
  static int[] defense = new int[6];
  private boolean autoSpawn;
  private int scoreMultiplier;
  private int bonusScore;
  private static int levelIndex;
  static int[] activeQueue;
  private int heroCount;
  static int activeNpc = -1;
  static int[] actionGauge;
  static Unit[] enemies;
  static Unit[] allies;
  static boolean[] allyReady = new boolean[3];
  static boolean[] deadFlags = new boolean[6];
  private boolean[] faceSelected;
  static boolean battleOver;
  static int turnCount;
  static int[] pendingEvents = new int[3];
  static int eventCount;
  static int[] eventArgs = new int[3];

  static byte buffSlotB = 7;
  static byte[][] allyBuffKinds = new byte[3][8];

  /**
   * Removes the head of activeQueue after it acts: clears its acted flag, marks its face as
   * selected unless its buff in slot buffSlotB is positive, and resets its action gauge to half of
   * maxGauge if allyReady is set for it, else to 0. The queue then shifts left by one; for
   * heroCount 2, entries [a,b,c] become [b,c,-1] and heroCount becomes 1, so the array must hold
   * at least heroCount+1 entries.
   */
  private void dequeueActor()
  {
    enemies[activeQueue[0]].acted = false;
    if (allyBuffKinds[activeQueue[0]][buffSlotB] <= 0) {
      faceSelected[enemies[activeQueue[0]].slot] = true;
    } else {
      faceSelected[enemies[activeQueue[0]].slot] = false;
    }
    if (allyReady[activeQueue[0]]) {
      actionGauge[enemies[activeQueue[0]].slot] = (enemies[activeQueue[0]].maxGauge / 2);
    } else {
      actionGauge[enemies[activeQueue[0]].slot] = 0;
    }
    for (int i = 0; i < heroCount; i++) {
      activeQueue[i] = activeQueue[(i + 1)];
    }
    activeQueue[heroCount] = -1;
    heroCount -= 1;
  }

  /**
   * Returns a cached image by exact name, otherwise loads it from the current map, then from
   * fontSet, then through GameBase.createImage, and appends it to the cache. currentMap must be
   * set before the first miss, because it is used without a null check.
   */
  public static Image loadImage(String name)
  {
    int cachedIndex = -1;
    for (int i = 0; i < cachedCount; i++) {
      if (name.compareTo(cachedNames[i]) == 0) {
        cachedIndex = i;
        break;
      }
    }
    if (cachedIndex == -1) {
      // Not cached yet: look in the current map, then the shared resources, then the jar
      cachedNames[cachedCount] = name;
      if (currentMap.findEntry(name) < 0) {
        if (fontSet.findEntry(name) < 0) {
          cachedImages[cachedCount] = GameBase.createImage(name);
        } else {
          cachedImages[cachedCount] = fontSet.getImage(name);
        }
      } else {
        cachedImages[cachedCount] = currentMap.getImage(name);
      }
      cachedCount++;
      return cachedImages[cachedCount - 1];
    }
    return cachedImages[cachedIndex];
  }

  /**
   * Moves the actor only when it has both a pending move and is ready; otherwise the call does
   * nothing.
   */
  private static void applyPendingMove(Actor actor, byte dir)
  {
    if ((actor.pendingMove) && (actor.ready)) {
      actor.move(dir);
    }
  }

  private byte readByte() {
    byte b = mapData[dataPos];
    dataPos += 1;
    return b;
  }

  /**
   * Splits the resource text for key into trimmed, non-empty lines on carriage returns, falling
   * back to fontSet when res lacks the key. screenMode is 4 while loading and 3 once lines are
   * ready; a null or blank key returns false and leaves it at 4.
   */
  private boolean loadDialog(PackedResources res, String key)
  {
    selectStart = 0;
    if (res.findEntry(key) < 0) {
      res = fontSet;
    }
    screenMode = 4;
    if (key == null) return false;
    if (key.trim().length() <= 0) { return false;
    }
    dialogName = key;
    // The added trailing carriage return flushes the last line. For "A\rB" the cuts are "A" and
    // "\rB", and trim turns the second into "B".
    String body = res.getString(key) + '\r';
    int frame = 0;
    lineIndex = 0;
    lines.removeAllElements();
    for (int i = 0; i < body.length(); i++) {
      if (body.charAt(i) == 13) {
        String str = new String(body.substring(frame, i).trim());
        frame = i;
        if (str.trim().length() > 0) {
          // The first line starting with '5' or '1' marks where the selectable lines begin
          if ((str.charAt(0) == '5') || (str.charAt(0) == '1'))
          {
            // A marker on the very first line leaves selectStart at 0, so a later marker line can
            // still replace it.
            if (selectStart == 0) {
              selectStart = lines.size();
            }
          }
          lines.addElement(str);
        }
      }
    }
    // With no marker line, selectStart points past the end and no line is selectable.
    if (selectStart == 0) {
      selectStart = lines.size();
    }
    screenMode = 3;
    return true;
  }

  /**
   * Reads a '|'-separated string from the current map, or from fontSet when the map is null or
   * gives null, and fills alternating keys and values. For "a|1|b|2|" keyOut gets a and b and
   * valOut gets 1 and 2; text after the last '|' is dropped, so each value needs a closing bar.
   */
  private static void parsePairs(String key, String[] keyOut, String[] valOut)
  {
    String blob = null;
    if (currentMap != null) {
      blob = currentMap.getString(key);
    }
    if (blob == null) {
      blob = fontSet.getString(key);
    }

    int fieldIndex = 0;
    int segStart = 0;
    for (int i = 0; i < blob.length(); i++) {
      if (blob.charAt(i) == '|')
      {
        if (fieldIndex % 2 == 0) {
          keyOut[(fieldIndex / 2)] = new String(blob.substring(segStart, i));
        } else {
          valOut[(fieldIndex / 2)] = new String(blob.substring(segStart, i));
        }
        fieldIndex++;
        segStart = i + 1;
      }
    }
  }

  /**
   * Same as parsePairs but in groups of three: "x|y|z|p|q|r|" puts x and p in field0, y and q in
   * field1, z and r in field2. Arrays must be long enough for every complete group.
   */
  private static void parseTriples(String key, String[] field0, String[] field1, String[] field2)
  {
    String blob = null;
    if (currentMap != null) {
      blob = currentMap.getString(key);
    }
    if (blob == null) {
      blob = fontSet.getString(key);
    }

    int fieldIndex = 0;
    int segStart = 0;
    for (int i = 0; i < blob.length(); i++) {
      if (blob.charAt(i) == '|')
      {
        if (fieldIndex % 3 == 0) {
          field0[(fieldIndex / 3)] = new String(blob.substring(segStart, i));
        } else if (fieldIndex % 3 == 1) {
          field1[(fieldIndex / 3)] = new String(blob.substring(segStart, i));
        } else if (fieldIndex % 3 == 2) {
          field2[(fieldIndex / 3)] = new String(blob.substring(segStart, i));
        }
        fieldIndex++;
        segStart = i + 1;
      }
    }
  }

  /**
   * Rectangle overlap test between the actor and a view of viewWidth by viewHeight at the absolute
   * scroll offsets; strict comparisons mean an actor that only touches an edge counts as off
   * screen.
   */
  private static boolean isOnScreen(Actor actor) {
    if ((actor.x + actor.width > Math.abs(scrollX)) && (actor.y + actor.height > Math.abs(scrollY)) && (actor.x < Math.abs(scrollX) + viewWidth) && (actor.y < Math.abs(scrollY) + viewHeight))
    {
      return true;
    }
    return false;
  }

  /**
   * Row-major cell index from pixel coordinates. With 16x16 tiles and mapWidth 20, pixel (40,35)
   * gives 2*20+2 = 42.
   */
  private int tileIndex(int pixelX, int pixelY) {
    return pixelY / tileHeight * mapWidth + pixelX / tileWidth;
  }

  /**
   * First door whose tile matches and whose file is set, or -1.
   */
  private int findDoorIndex(int tile) {
    for (int i = 0; i < doorTiles.length; i++) {
      if ((tile == doorTiles[i]) && (doorFiles[i] != null))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Handles one step of player input: triggers door dialogs, moves and scrolls the map if canMove
   * allows, otherwise tries to slide around a tile corner, then updates the selection, the facing
   * frame and the random encounter counter.
   */
  private void updateHero(int dir)
  {
    player.setDirection(dir);
    int testX = player.x + player.hitOffsetX;
    int testY = player.y + player.hitOffsetY;
    int testCell = tileIndex(testX + player.hitWidth / 2, testY + player.hitHeight / 2);

    int doorIdx = findDoorIndex(testCell);
    // Door files starting with "npcs" are skipped here, and the door only fires in mode 5 and on a
    // change of cell.
    if ((doorIdx != -1) && (lastCell != testCell) && (screenMode == 5) && (!doorFiles[doorIdx].startsWith("npcs")))
    {
      try
      {
        loadDialog(currentMap, "/" + doorFiles[doorIdx]);

        screenMode = 3;
      } catch (Exception e) {
      }
    }
    // Updated after the door check so that check compares against the cell from the previous call.
    lastCell = testCell;

    player.lastDirection = dir;
    int entityHit = -1;
    if (canMove(player, player.direction)) {
      scrollMap(player.direction);
    } else {
      // Probes three cells one step past the hitbox edge: the cell in line with the centre and the
      // cells one tile to each side. isSolidTile is true for cells that can be entered, so these
      // flags mark open cells. The step speed drops to 2 while sliding and is restored afterwards.
      if (blocked) {
        // Blocked head-on: try to slide around the corner of the obstacle
        int originX = player.x + player.hitOffsetX;
        int originY = player.y + player.hitOffsetY;
        int centreX = originX + (player.hitWidth >> 1);
        int centreY = originY + (player.hitHeight >> 1);
        int maxVisX = originX + player.hitWidth;
        int maxVisY = originY + player.hitHeight;
        int savedSpeed = player.speed;
        boolean left;
        boolean mid;
        boolean right;
        switch (dir) {
        case 1:
          left = isSolidTile(tileIndex(centreX - tileWidth, maxVisY + player.speed));
          mid = isSolidTile(tileIndex(centreX, maxVisY + player.speed));
          right = isSolidTile(tileIndex(centreX + tileWidth, maxVisY + player.speed));
          player.speed = 2;
          if ((left) || (mid) || (right)) {
            // Only the left side open, or left and middle open: slide with direction 4; the
            // mirrored case below uses direction 2.
            if (((left) && (!mid) && (!right)) || ((left) && (mid) && (!right)))
            {
              if (canMove(player, (byte)4)) {
                scrollMap(4);
              }
            } else if (((!left) && (mid) && (right)) || ((!left) && (!mid) && (right)))
            {
              if (canMove(player, (byte)2)) {
                scrollMap(2);
              }
            } else if ((!left) && (mid) && (!right)) {
              // Offset of the centre from the middle of its tile. With 16-pixel tiles and centreX
              // 37 the middle is 40, so toMid is -3 and direction 2 is chosen to bring the centre
              // toward the middle.
              int toMid = centreX - (centreX / tileWidth * tileWidth + (tileWidth >> 1));
              if (toMid < 0) {
                if (canMove(player, (byte)2)) {
                  scrollMap(2);
                }
              } else if (canMove(player, (byte)4)) {
                scrollMap(4);
              }
            }
            else if ((left) && (!mid) && (right)) {
              // Both sides open but not the middle: the choice of direction is the reverse of the
              // case above.
              int toMid = centreX - (centreX / tileWidth * tileWidth + (tileWidth >> 1));
              if (toMid < 0) {
                if (canMove(player, (byte)4)) {
                  scrollMap(4);
                }
              } else if (canMove(player, (byte)2)) {
                scrollMap(2);
              }
            }
          }

          break;
        case 2:
          // The same scheme on the axis at right angles: probes sit on the column left of the
          // hitbox, one tile above and below the centre row.
          left = isSolidTile(tileIndex(originX - player.speed, centreY - tileHeight));
          mid = isSolidTile(tileIndex(originX - player.speed, centreY));
          right = isSolidTile(tileIndex(originX - player.speed, centreY + tileHeight));
          player.speed = 2;
          if ((left) || (mid) || (right)) {
            if (((left) && (!mid) && (!right)) || ((left) && (mid) && (!right)))
            {
              if (canMove(player, (byte)1)) {
                scrollMap(1);
              }
            } else if (((!left) && (mid) && (right)) || ((!left) && (!mid) && (right)))
            {
              if (canMove(player, (byte)3)) {
                scrollMap(3);
              }
            } else if ((!left) && (mid) && (!right)) {
              int toMid = centreY - (centreY / tileHeight * tileHeight + (tileHeight >> 1));
              if (toMid < 0) {
                if (canMove(player, (byte)3)) {
                  scrollMap(3);
                }
              } else if (canMove(player, (byte)1)) {
                scrollMap(1);
              }
            } else if ((left) && (!mid) && (right)) {
              int toMid = centreY - (centreY / tileHeight * tileHeight + (tileHeight >> 1));
              if (toMid < 0) {
                if (canMove(player, (byte)1)) {
                  scrollMap(1);
                }
              } else if (canMove(player, (byte)3)) {
                scrollMap(3);
              }
            }
          }

          break;
        case 3:
          // Probes the row above the hitbox, using the same side rules as direction 1.
          left = isSolidTile(tileIndex(centreX - tileWidth, originY - player.speed));
          mid = isSolidTile(tileIndex(centreX, originY - player.speed));
          right = isSolidTile(tileIndex(centreX + tileWidth, originY - player.speed));
          player.speed = 2;
          if ((left) || (mid) || (right)) {
            if (((left) && (!mid) && (!right)) || ((left) && (mid) && (!right)))
            {
              if (canMove(player, (byte)4)) {
                scrollMap(4);
              }
            } else if (((!left) && (mid) && (right)) || ((!left) && (!mid) && (right)))
            {
              if (canMove(player, (byte)2)) {
                scrollMap(2);
              }
            } else if ((!left) && (mid) && (!right)) {
              int toMid = centreX - (centreX / tileWidth * tileWidth + (tileWidth >> 1));
              if (toMid < 0) {
                if (canMove(player, (byte)2)) {
                  scrollMap(2);
                }
              } else if (canMove(player, (byte)4)) {
                scrollMap(4);
              }
            }
            else if ((left) && (!mid) && (right)) {
              int toMid = centreX - (centreX / tileWidth * tileWidth + (tileWidth >> 1));
              if (toMid < 0) {
                if (canMove(player, (byte)4)) {
                  scrollMap(4);
                }
              } else if (canMove(player, (byte)2)) {
                scrollMap(2);
              }
            }
          }

          break;
        case 4:
          // Probes the column right of the hitbox, using the same side rules as direction 2.
          left = isSolidTile(tileIndex(maxVisX + player.speed, centreY - tileHeight));
          mid = isSolidTile(tileIndex(maxVisX + player.speed, centreY));
          right = isSolidTile(tileIndex(maxVisX + player.speed, centreY + tileHeight));
          player.speed = 2;
          if ((left) || (mid) || (right)) {
            if (((left) && (!mid) && (!right)) || ((left) && (mid) && (!right)))
            {
              if (canMove(player, (byte)1)) {
                scrollMap(1);
              }
            } else if (((!left) && (mid) && (right)) || ((!left) && (!mid) && (right)))
            {
              if (canMove(player, (byte)3)) {
                scrollMap(3);
              }
            } else if ((!left) && (mid) && (!right)) {
              int toMid = centreY - (centreY / tileHeight * tileHeight + (tileHeight >> 1));
              if (toMid < 0) {
                if (canMove(player, (byte)3)) {
                  scrollMap(3);
                }
              } else if (canMove(player, (byte)1)) {
                scrollMap(1);
              }
            } else if ((left) && (!mid) && (right)) {
              int toMid = centreY - (centreY / tileHeight * tileHeight + (tileHeight >> 1));
              if (toMid < 0) {
                if (canMove(player, (byte)1)) {
                  scrollMap(1);
                }
              } else if (canMove(player, (byte)3)) {
                scrollMap(3);
              }
            }
          }

          break;
        default:
          break;
        }
        player.speed = savedSpeed;
      }
      // Only a failed move keeps canMove's selection; a successful move leaves entityHit at -1.
      if (selectedIndex != 0) {
        entityHit = selectedIndex;
      }
    }

    player.setDirection(player.direction);
    selectedIndex = entityHit;
    player.setFrame(player.lastDirection);
    // Step counter for random encounters. Once it passes scoreMultiplier, each step succeeds with
    // a chance of bonusScore in 100, since the roll is 1 to 100; bonusScore 30 gives 30%. The
    // counter resets on success, but enterMode(-1) runs only in mode 5.
    levelIndex += 1;
    if ((autoSpawn) &&
      (levelIndex > scoreMultiplier) && (bonusScore >= Math.abs(random.nextInt() % 100) + 1))
    {
      try
      {
        levelIndex = 0;

        if (screenMode != 5) return;
        enterMode(-1);
        return;
      }
      catch (Exception e) {
        return;
      }
    }
  }

  /**
   * Tests one step of speed pixels in direction 1 (up), 2 (+x), 3 (down) or 4 (-x). The new
   * position must stay inside the map, with 10 pixels of slack on the left and 24 at the top. Then
   * nine hitbox points (edge midpoints, corners, centre) must be open tiles, and on-screen actors
   * must not overlap five of those points. Actor overlaps may load a dialog and switch to mode 3
   * as a side effect.
   */
  private boolean canMove(Actor actor, byte direction)
  {
    if (actor.slot == 0) {
      blockedTile = -1;
    }
    blocked = false;
    int testX = actor.x + actor.hitOffsetX;
    int testY = actor.y + actor.hitOffsetY;
    int posX = actor.x;
    int posY = actor.y;
    switch (direction) {
    case 1:
      testY -= actor.speed;
      posY -= actor.speed;
      break;
    case 2:
      testX += actor.speed;
      posX += actor.speed;
      break;
    case 3:
      testY += actor.speed;
      posY += actor.speed;
      break;
    case 4:
      testX -= actor.speed;
      posX -= actor.speed;
      break;
    default:
      break;
    }

    if ((posX >= -10) && (posY >= -24) && (posX + actor.width < mapWidth * tileWidth) && (posY + actor.height < mapHeight * tileHeight))
    {
      // Each failed probe stops at once with blocked set; for slot 0 blockedTile keeps the cell
      // that failed.
      int cell = tileIndex(testX + actor.hitWidth / 2, testY);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX + actor.hitWidth / 2, testY + actor.hitHeight);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX, testY + actor.hitHeight / 2);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX + actor.hitWidth, testY + actor.hitHeight / 2);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }

      cell = tileIndex(testX, testY);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX + actor.hitWidth, testY);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX + actor.hitWidth, testY + actor.hitHeight);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX, testY + actor.hitHeight);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }

      cell = tileIndex(testX + actor.hitWidth / 2, testY + actor.hitHeight / 2);
      if (actor.slot == 0) {
        blockedTile = cell;
      }
      if (!isSolidTile(cell)) {
        blocked = true;
        return false;
      }
      boolean free = true;
      for (int i = 0; i < entities.size(); i++) {
        Actor occupant = (Actor)entities.elementAt(i);

        // Solid actors are ignored except entity 0, and the moving actor never blocks itself.
        if (((!occupant.solid) || (i <= 0)) && (!occupant.equals(actor)) && (isOnScreen((Actor)entities.elementAt(i))))
        {
          if (occupant.contains(testX, testY)) {
            free = false;
          } else if (occupant.contains(testX + actor.hitWidth, testY)) {
            free = false;
          } else if (occupant.contains(testX, testY + actor.hitHeight)) {
            free = false;
          } else if (occupant.contains(testX + actor.hitWidth, testY + actor.hitHeight))
          {
            free = false;
          } else if (occupant.contains(testX + actor.hitWidth / 2, testY + actor.hitHeight / 2))
          {
            free = false;
          }
          if (!free) {
            // Another actor walking into the first entity starts its dialog
            if ((!actor.equals(player)) && (i == 0) && (actor.interactive) && (screenMode == 5))
            {
              if (actor.eventType == 4) {
                selectedIndex = actor.eventId;
              } else {
                selectedIndex = i;
              }
              loadDialog(currentMap, actor.dialog);

              screenMode = 3;
              return true;
            }
            // The player bumping an actor selects it and, in mode 5, opens the dialog of getUnit
            // for that index if it returns a unit; the move still fails.
            if (actor.equals(player)) {
              selectedIndex = i;
              if ((getUnit(selectedIndex) != null) && (screenMode == 5)) {
                loadDialog(currentMap, getUnit(selectedIndex).dialog);
                screenMode = 3;
              }
            }

            return false;
          }
        }
      }
      return true;
    }
    // Out-of-bounds steps fail without setting blocked, so no corner slide follows.
    if (actor.slot == 0) {
      selectedIndex = -1;
    }
    return false;
  }

  /**
   * True when the cell can be entered. Cell n's first flag byte sits at 2n+4, so cell 5 reads
   * index 14; a zero there, or a negative byte in the first difficulty bytes from that point,
   * makes the cell closed. Any exception, such as an index outside mapData, counts as open.
   */
  private boolean isSolidTile(int cell)
  {
    try
    {
      if (mapData[((cell << 1) + 4)] == 0) {
        return false;
      }
      for (int i = 0; i < difficulty; i++) {
        if (mapData[((cell << 1) + i + 4)] < 0) {
          return false;
        }
      }
      return true;
    }
    catch (Exception e) {}
    return true;
  }

  /**
   * Writes every name with writeUTF into a single record of store "svn", adding record 1 if the
   * store is empty and overwriting it otherwise. Any failure, including a null name, is only
   * printed.
   */
  private static void saveRecords(String[] names)
  {
    RecordStore rs;

    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      for (int i = 0; i < names.length; i++) {
        dos.writeUTF(names[i]);
      }
      rs = RecordStore.openRecordStore("svn", true);
      byte[] b = bos.toByteArray();
      if (rs.getNumRecords() <= 0) {
        rs.addRecord(b, 0, b.length);
      } else {
        rs.setRecord(1, b, 0, b.length);
      }
      rs.closeRecordStore();
      bos.close();
      dos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Reads names back in the same order as saveRecords, filling the NameTable.defaults array in
   * place. With no saved record the array is returned unchanged; on a read error the names read so
   * far remain and the rest keep their previous values.
   */
  private static String[] loadRecords() {
    String[] names;
    names = NameTable.defaults;

    try
    {
      RecordStore rs = RecordStore.openRecordStore("svn", true);
      if (rs.getNumRecords() <= 0) {
        rs.closeRecordStore();
        return names;
      }
      byte[] b = rs.getRecord(1);
      ByteArrayInputStream bis = new ByteArrayInputStream(b);
      DataInputStream dis = new DataInputStream(bis);
      for (int i = 0; i < names.length; i++) {
        names[i] = dis.readUTF();
      }
      dis.close();
      rs.closeRecordStore();
    } catch (Exception e) {
      return names;
    }

    return names;
  }
}
