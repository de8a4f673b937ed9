/*
 * Saves and restores a full game snapshot in one record store per slot, and runs the timed turn
 * order of a battle. saveGame first stores a text label through loadRecords and saveRecords. It
 * then writes stats, scroll and player position, inventories, grids, strings, gold, six member
 * attribute blocks and the global flags into one byte record, and loadGame reads them back in
 * exactly the same order, so the two sequences must change together. updateBattle is called once
 * per frame: it charges action gauges, queues ready units in activeQueue and itemIds3, hands the
 * head unit's action to prepareAllySkill, prepareEnemySkill or beginPhase, and then times the
 * current phase with animFrame until endPhase. Much of the battle state is static and is shared
 * with code outside these methods.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameBase implements Runnable {

    /**
     * Each slot's record store is named by this prefix followed by the slot number, for example
     * "sg2" for slot 2; saveGame and loadGame build the name the same way.
     */
    private String saveNamePrefix = "sg";
    private String mapName;
    private String hintText;
    private String partnerName;
    /**
     * These seven fields get a copy of the scroll, px, py, ox, oy and facing values that loadGame
     * has just read, taken after the whole record is parsed.
     */
    private int savedScrollX;
    private int savedScrollY;
    private int boundLeft;
    private int boundTop;
    private int boundRight;
    private int boundBottom;
    private byte moveDirection;
    private boolean active;
    private String[] itemNames;
    private String mapName2;
    private byte state;
    static PackedResources fontSet;
    static Image mapImage;
    private byte[][] tileData;
    /**
     * Saved with writeShort and read back with readShort, so only the low 16 bits survive a save
     * and load, and values above 32767 come back negative.
     */
    private static int scrollX;
    private static int scrollY;
    private TileScroller mapView;
    private Image backgroundImage;
    private Image buttonImageHover;
    private Image[] digitImages;
    private Image[] headImages;
    private int cursorPos;
    private int[][] particles;
    static Image iconImage;
    /**
     * loadGame replaces both vectors with new, empty ones holding only the new player, so any
     * entity added before a load is dropped.
     */
    private static Vector entities = new Vector(30);
    private static Vector activeSprites = new Vector(3);
    private Actor player;
    private int gold;
    /**
     * Full value of every action gauge; gauges stop growing at this value and are clamped to it
     * when they pass it.
     */
    private static int barScale = 1000;
    private int[] expValues;
    private int[] colBuffer;
    private int[] cellBuffer;
    /**
     * Per-member arrays with six entries, indexed by a unit's type, and written in a fixed order
     * by saveGame.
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
    private int lastLevel;
    /**
     * Turn queues whose entry 0 is the head; a negative head means the queue is empty, and gauges
     * only charge while both heads are negative.
     */
    static int[] activeQueue;
    static int[] itemIds3;
    static int[] aliveHeroes;
    /**
     * Tail indexes of the two queues; they are incremented before each store and clamped to the
     * last index, so a full queue overwrites its last entry.
     */
    private int heroCount;
    private int enemyQueueTail;
    /**
     * -1 means no target is chosen; the branch that starts an itemIds3 unit's turn runs only while
     * this is -1.
     */
    static int selectedSlot = -1;
    static int currentTarget = -1;
    /**
     * actionGauge is indexed by a unit's slot, while attackDelays is indexed by position in
     * allies.
     */
    static int[] actionGauge;
    private static int[] attackDelays;
    static Unit[] enemies;
    static Unit[] allies;
    static boolean[] allyReady = new boolean[3];
    static boolean[] deadFlags = new boolean[6];
    private boolean[] faceSelected;
    private static int battlePhase;
    static boolean battleOver;
    private static boolean musicEnabled;
    private static boolean alertFlag;
    static boolean active3;
    static boolean demoMode;
    static int turnCount;
    static int[] eventArgs = new int[3];
    static int[] enemyDamage = new int[3];
    static int[] attackPower = new int[3];
    static int[] healMp = new int[3];
    static int[] partySpeed = new int[3];
    private int animFrame;
    static boolean[] dead = new boolean[3];
    private int comboIndex;
    private boolean actionDone;
    private static int comboTimeout;
    private static int comboLimit;
    static int ammoLow;
    static int ammoHigh;
    static int selectedSkillId;
    static int shieldCur;
    static int[] skillBuffer = new int[7];
    byte[][] itemIds;
    private byte[] skillCounts;
    private Menu listMenu;
    /**
     * Six rows of five scores, saved next to the matching itemIds byte for each cell.
     */
    static int[][] levelScores = new int[6][5];
    private int[][] equipSlots;
    private int[][] entityData;
    private int[][] doorGrid;
    private int[][] itemGrid;
    private int[][] gemStock;
    private int[][] entries;
    private int[][][] cellsA;
    private int[][][] cellsB;
    private int frameCount;
    private int killGoal;
    private Image backgroundImage2;
    private int frameCounter;
    private Menu configMenu;
    private Menu loadSlotMenu;
    private Menu cancelSprite;
    private Image loadingImage;
    private int modeIndex;
    private boolean deleteConfirmed;
    static int damageDealt;
    private Menu bossSprite;
    private Menu configPanel;
    private Image actionIcon;
    private Image bgImage;
    private Image[] bgFrames;
    private int arkLevel;
    private boolean dialogPending;
    private int activeCharacter;
    /**
     * Set to the slot or index whose buff in column buffSlotB made it lose its queued turn; phase
     * 70 reads them to advance comboIndex.
     */
    private static int activeHero = -1;
    private static int poisonDamage = 0;
    private static int activeMonster = -1;
    private static int pendingEnemySkillBonus = 0;
    /**
     * Column indexes into the eight-wide buff arrays; column 0 of the value arrays is instead
     * added to gauge speed each frame.
     */
    static byte buffSlotA = 6;
    static byte buffSlotB = 7;
    static byte[][] allyBuffKinds = new byte[3][8];
    static int[][] allyBuffValues = new int[3][8];
    static byte[][] enemyBuffKinds = new byte[3][8];
    static int[][] enemyBuffValues = new int[3][8];
    /**
     * Each flag holds back one comboIndex step in phase 70 for its side.
     */
    static boolean allyFlag1 = false;
    static boolean allyFlag2 = false;
    static boolean enemyFlag1 = false;
    static boolean enemyFlag2 = false;
    private boolean[][] blocked2;

    /**
     * Stores a snapshot in the given slot: the label list goes through saveRecords, and the
     * snapshot is serialized into record 1 of the slot's store.
     */
    private void saveGame(int slot) {
        String[] texts;
        (texts = loadRecords())[slot] = new StringBuffer().append(mapName2).append("(").append(player.px >> 4)
                .append(",").append(player.py >> 4).append(")").
                toString();
        if(slot == 4) {
            texts[slot] = texts[slot];
        }

        saveRecords(texts);

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(GameBase.statCount);

            int idx;
            for (idx = 0; idx < GameBase.statCount; ++idx) {
                out.writeInt(GameBase.statValues[idx]);
            }

            out.writeShort(scrollX);
            out.writeShort(scrollY);
            out.writeShort(player.px);
            out.writeShort(player.py);
            out.writeShort(player.ox);
            out.writeShort(player.oy);
            out.writeByte(player.facing);

            // No count is written for the names; the loader reads exactly itemNames.length
            // strings, so the array length must be the same when saving and loading.
            for (idx = 0; idx < this.itemNames.length; ++idx) {
                out.writeUTF(this.itemNames[idx]);
            }

            int idx2;
            // Fixed 6 by 5 layout: each cell is a byte id followed by an int score, and each row
            // ends with one skillCounts byte.
            for (idx = 0; idx < 6; ++idx) {
                for (idx2 = 0; idx2 < 5; ++idx2) {
                    out.writeByte(this.itemIds[idx][idx2]);
                    out.writeInt(levelScores[idx][idx2]);
                }

                out.writeByte(this.skillCounts[idx]);
            }

            // Only columns 0 and 1 of each row of these four grids are stored.
            for (idx = 0; idx < this.doorGrid.length; ++idx) {
                out.writeInt(this.doorGrid[idx][0]);
                out.writeInt(this.doorGrid[idx][1]);
            }

            for (idx = 0; idx < this.itemGrid.length; ++idx) {
                out.writeInt(this.itemGrid[idx][0]);
                out.writeInt(this.itemGrid[idx][1]);
            }

            for (idx = 0; idx < this.gemStock.length; ++idx) {
                out.writeInt(this.gemStock[idx][0]);
                out.writeInt(this.gemStock[idx][1]);
            }

            for (idx = 0; idx < this.entries.length; ++idx) {
                out.writeInt(this.entries[idx][0]);
                out.writeInt(this.entries[idx][1]);
            }

            // These arrays are walked by their current lengths at both ends, so their dimensions
            // must not change between a save and a load.
            for (idx = 0; idx < this.equipSlots.length; ++idx) {
                for (idx2 = 0; idx2 < this.equipSlots[idx].length; ++idx2) {
                    out.writeInt(this.equipSlots[idx][idx2]);
                }
            }

            for (idx = 0; idx < this.entityData.length; ++idx) {
                for (idx2 = 0; idx2 < this.entityData[idx].length; ++idx2) {
                    out.writeInt(this.entityData[idx][idx2]);
                }
            }

            int idx3;
            for (idx = 0; idx < this.cellsA.length; ++idx) {
                for (idx2 = 0; idx2 < this.cellsA[idx].length; ++idx2) {
                    for (idx3 = 0; idx3 < this.cellsA[idx][idx2].length; ++idx3) {
                        out.writeInt(this.cellsA[idx][idx2][idx3]);
                    }
                }
            }

            for (idx = 0; idx < this.cellsB.length; ++idx) {
                for (idx2 = 0; idx2 < this.cellsB[idx].length; ++idx2) {
                    for (idx3 = 0; idx3 < this.cellsB[idx][idx2].length; ++idx3) {
                        out.writeInt(this.cellsB[idx][idx2][idx3]);
                    }
                }
            }

            // Each string is stored as a length byte followed by its getBytes() bytes; loadGame
            // reads it back in the same two parts.
            out.writeByte(this.hintText.length());
            out.write(this.hintText.getBytes());
            out.writeByte(this.partnerName.length());
            out.write(this.partnerName.getBytes());
            out.writeInt(this.gold);

            // One block per member in a fixed field order that loadGame mirrors one read for one
            // write.
            for (idx = 0; idx < 6; ++idx) {
                out.writeInt(this.expValues[idx]);
                out.writeInt(this.colBuffer[idx]);
                out.writeByte(this.cellBuffer[idx]);
                out.writeInt(hp[idx]);
                out.writeInt(maxHp[idx]);
                out.writeInt(mp[idx]);
                out.writeInt(maxMp[idx]);
                out.writeInt(agility[idx]);
                out.writeBoolean(deadFlags[idx]);
                out.writeInt(hit[idx]);
                out.writeInt(dodge[idx]);
                out.writeInt(atkValues[idx]);
                out.writeInt(attack[idx]);
                out.writeInt(defense[idx]);
            }

            // The global flags go last, one boolean each, for the whole length of the flags array.
            for (idx = 0; idx < GameFlags.flags.length; ++idx) {
                out.writeBoolean(GameFlags.flags[idx]);
            }

            // Opened with create set to true; a new store gets its first record with addRecord,
            // which takes ID 1, and later saves overwrite record 1.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(this.saveNamePrefix).append(
                    slot).toString(), true);
            byte[] data = buffer.toByteArray();
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            buffer.close();
            out.close();
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Restores a slot, or changes screens when the slot has no record; the read order must match
     * saveGame field for field.
     */
    private void loadGame(int slot) {
        try {
            RecordStore store;
            // Create is true here too, so an unused slot opens as an empty store and the
            // zero-record test detects that nothing was saved.
            if ((store = RecordStore.openRecordStore(new StringBuffer().append(this.saveNamePrefix).append(slot)
                    .toString(), true)).getNumRecords() <= 0) {
                // For an empty slot the next state depends on which menu objects still exist:
                // cancelSprite leads to state 3 with screen 3, bossSprite to state 101, and
                // otherwise configMenu opens with state 26, both of these on screen 5.
                this.active = false;
                GameBase.screen = 3;
                store.closeRecordStore();
                if (this.cancelSprite != null) {
                    this.state = 3;
                    this.cancelSprite = null;
                    return;
                }

                GameBase.screen = 5;
                if (this.bossSprite != null) {
                    this.state = 101;
                    this.bossSprite.show();
                    this.loadSlotMenu = null;
                    return;
                }

                this.state = 26;
                this.configMenu.show();
                this.loadSlotMenu = null;
                this.dialogPending = false;
                return;
            }

            // In this branch the record is not parsed: the store is closed, the slot is kept in
            // modeIndex, and state switches to 124.
            if (this.deleteConfirmed) {
                GameBase.loading = true;
                GameBase.refresh();
                store.closeRecordStore();
                store = null;
                System.gc();
                this.modeIndex = slot;

                try {
                    this.loadingImage = Image.createImage("/gn.i");
                } catch (Exception ex) {
                    ;
                }

                this.state = 124;
            } else {
                this.active = true;
                GameBase.refresh();
                // Drops menu references and creates the map image and TileScroller only if they
                // are missing; the scroller is rendered with the scroll values held before this
                // load.
                if (this.dialogPending) {
                    this.dialogPending = false;
                    this.configPanel = null;
                    this.backgroundImage2 = null;
                    this.configMenu = null;
                    this.loadSlotMenu = null;
                    if (mapImage == null) {
                        loadMapImage(this.mapName);
                    }

                    if (this.mapView == null) {
                        this.mapView = new TileScroller(16, 16);
                        this.mapView.render(this.tileData, scrollX, scrollY);
                    }
                }

                // Releases the images for the previous screen and resets cursorPos to 73.
                if (this.backgroundImage != null) {
                    this.backgroundImage = null;
                    this.buttonImageHover = null;
                    this.digitImages = null;
                    this.headImages = null;
                    this.particles = null;
                    this.cursorPos = 73;
                    if (this.cancelSprite != null) {
                        this.cancelSprite = null;
                    }
                }

                GameBase.screen = 5;
                GameBase.messages.removeAllElements();
                super.messageIndex = 0;
            }

            // The player starts at 0,0 as the only entity and sprite; its position is overwritten
            // from the record below.
            entities = null;
            activeSprites = null;
            entities = new Vector(30);
            activeSprites = new Vector(3);
            this.player = null;
            this.player = new Actor(null, 0, 0);
            this.player.visible = true;
            entities.addElement(this.player);
            activeSprites.addElement(this.player);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream in;
            // The loop runs to the count stored in the record, not GameBase.statCount, so stats
            // past a shorter saved count keep their current values.
            short count = (in = new DataInputStream(buffer)).readShort();

            int idx;
            for (idx = 0; idx < count; ++idx) {
                GameBase.statValues[idx] = in.readInt();
            }

            scrollX = in.readShort();
            scrollY = in.readShort();
            this.player.px = in.readShort();
            this.player.py = in.readShort();
            this.player.ox = in.readShort();
            this.player.oy = in.readShort();
            this.player.facing = in.readByte();

            int idx2;
            // Strings are read back into the existing array, which must already have the length
            // used when saving.
            for (idx = 0; idx < this.itemNames.length; ++idx) {
                this.itemNames[idx] = in.readUTF();
            }

            for (idx = 0; idx < 6; ++idx) {
                for (idx2 = 0; idx2 < 5; ++idx2) {
                    this.itemIds[idx][idx2] = in.readByte();
                    levelScores[idx][idx2] = in.readInt();
                }

                this.skillCounts[idx] = in.readByte();
            }

            for (idx = 0; idx < this.doorGrid.length; ++idx) {
                this.doorGrid[idx][0] = in.readInt();
                this.doorGrid[idx][1] = in.readInt();
            }

            for (idx = 0; idx < this.itemGrid.length; ++idx) {
                this.itemGrid[idx][0] = in.readInt();
                this.itemGrid[idx][1] = in.readInt();
            }

            for (idx = 0; idx < this.gemStock.length; ++idx) {
                this.gemStock[idx][0] = in.readInt();
                this.gemStock[idx][1] = in.readInt();
            }

            for (idx = 0; idx < this.entries.length; ++idx) {
                this.entries[idx][0] = in.readInt();
                this.entries[idx][1] = in.readInt();
            }

            for (idx = 0; idx < this.equipSlots.length; ++idx) {
                for (idx2 = 0; idx2 < this.equipSlots[idx].length; ++idx2) {
                    this.equipSlots[idx][idx2] = in.readInt();
                }
            }

            for (idx = 0; idx < this.entityData.length; ++idx) {
                for (idx2 = 0; idx2 < this.entityData[idx].length; ++idx2) {
                    this.entityData[idx][idx2] = in.readInt();
                }
            }

            int idx3;
            for (idx = 0; idx < this.cellsA.length; ++idx) {
                for (idx2 = 0; idx2 < this.cellsA[idx].length; ++idx2) {
                    for (idx3 = 0; idx3 < this.cellsA[idx][idx2].length; ++idx3) {
                        this.cellsA[idx][idx2][idx3] = in.readInt();
                    }
                }
            }

            for (idx = 0; idx < this.cellsB.length; ++idx) {
                for (idx2 = 0; idx2 < this.cellsB[idx].length; ++idx2) {
                    for (idx3 = 0; idx3 < this.cellsB[idx][idx2].length; ++idx3) {
                        this.cellsB[idx][idx2][idx3] = in.readInt();
                    }
                }
            }

            // Mirrors the length byte and raw bytes written by saveGame.
            byte nameLen;
            byte[] nameBytes = new byte[nameLen = in.readByte()];
            in.read(nameBytes);
            this.hintText = new String(nameBytes);
            byte nameLen2;
            byte[] nameBytes2 = new byte[nameLen2 = in.readByte()];
            in.read(nameBytes2);
            // The partner text only goes into the message queue below; partnerName itself is not
            // assigned.
            String partnerText = new String(nameBytes2);
            this.gold = in.readInt();

            for (idx = 0; idx < 6; ++idx) {
                this.expValues[idx] = in.readInt();
                this.colBuffer[idx] = in.readInt();
                this.cellBuffer[idx] = in.readByte();
                hp[idx] = in.readInt();
                maxHp[idx] = in.readInt();
                mp[idx] = in.readInt();
                maxMp[idx] = in.readInt();
                agility[idx] = in.readInt();
                deadFlags[idx] = in.readBoolean();
                hit[idx] = in.readInt();
                dodge[idx] = in.readInt();
                atkValues[idx] = in.readInt();
                attack[idx] = in.readInt();
                defense[idx] = in.readInt();
            }

            for (idx = 0; idx < GameFlags.flags.length; ++idx) {
                GameFlags.flags[idx] = in.readBoolean();
            }

            // Copies the restored scroll and player values into the saved and bound fields.
            this.savedScrollX = scrollX;
            this.savedScrollY = scrollY;
            this.boundLeft = this.player.px;
            this.boundTop = this.player.py;
            this.boundRight = this.player.ox;
            this.boundBottom = this.player.oy;
            this.moveDirection = this.player.facing;
            GameBase.menuIndex = 0;

            // For indexes 1 to 4, a flag "R" plus the index equal to 2 adds that unit at (-50,-50)
            // and updates the team; for example "R3" set to 2 adds unit 3.
            for (idx = 1; idx < 5; ++idx) {
                if (getFlag(new StringBuffer().append("R").append(idx).toString()) == 2) {
                    addUnit(null, idx, 0, -50, -50, false, false, "");
                    updateTeam(idx, true, null);
                }
            }

            // Queued with leading characters "2" and "3" ahead of the restored texts.
            GameBase.messages.addElement(new StringBuffer().append("2").append(this.hintText).toString());
            GameBase.messages.addElement(new StringBuffer().append("3").append(partnerText).toString());
            in.close();
            store.closeRecordStore();
            System.gc();
            // State 11 and screen 3 are set only after every field has been read.
            setConfigValue("ark3", this.arkLevel);
            this.state = 11;
            GameBase.screen = 3;
        } catch (Exception ex) {
            ;
        }
    }

    /**
     * Runs one frame of battle: it charges gauges or starts the head unit's action only while no
     * list menu is open and battlePhase is -1, then always times the current phase and repaints.
     */
    private void updateBattle() {
        if (this.listMenu == null && battlePhase == -1) {
            // With no queues yet the method returns before animFrame advances or the screen
            // repaints.
            if (activeQueue == null || itemIds3 == null) {
                return;
            }

            if (activeQueue[0] < 0 && itemIds3[0] < 0) {
                // Fill the action gauges and queue every unit whose gauge is full
                for (int index = 0; index < enemies.length; ++index) {
                    // This side checks deadFlags by type, but keeps its gauge and buffs by slot.
                    int type = enemies[index].type;
                    int slot = enemies[index].slot;
                    if (!deadFlags[type] && actionGauge[slot] < barScale) {
                        // Speed is agility plus the column 0 buff; for example agility 120 with no
                        // buff reaches 960 after 8 frames and 1080 on the 9th, which is clamped to
                        // 1000.
                        actionGauge[slot] += agility[type] + allyBuffValues[slot][0];
                        if (actionGauge[slot] >= barScale) {
                            allyReady[slot] = false;
                            actionGauge[slot] = barScale;
                            // A buff in column buffSlotA copies its value into poisonDamage when
                            // the gauge fills.
                            if (allyBuffKinds[slot][buffSlotA] > 0) {
                                poisonDamage = allyBuffValues[slot][buffSlotA];
                            }

                            // A buff in column buffSlotB empties the gauge and starts phase 70 for
                            // this slot instead of queueing a turn.
                            if (allyBuffKinds[slot][buffSlotB] > 0) {
                                actionGauge[slot] = 0;
                                activeHero = slot;
                                beginPhase(70);
                            } else {
                                ++this.heroCount;
                                // For example, with a queue of length 3 and heroCount at 2, the
                                // increment gives 3, which is clamped back to 2, so the newest
                                // slot replaces entry 2.
                                if (this.heroCount > activeQueue.length - 1) {
                                    this.heroCount = activeQueue.length - 1;
                                }

                                activeQueue[this.heroCount] = slot;
                            }
                        }
                    }
                }

                // The other side charges with its unit's speed plus column 0 of enemyBuffValues,
                // using its index in allies for every array.
                for (int index = 0; index < allies.length; ++index) {
                    if (!allies[index].dead && attackDelays[index] < barScale) {
                        attackDelays[index] += allies[index].speed + enemyBuffValues[index][0];
                        if (attackDelays[index] >= barScale) {
                            if (enemyBuffKinds[index][buffSlotA] > 0) {
                                pendingEnemySkillBonus = enemyBuffValues[index][buffSlotA];
                            }

                            if (enemyBuffKinds[index][buffSlotB] > 0) {
                                attackDelays[index] = 0;
                                activeMonster = index;
                                beginPhase(70);
                            } else {
                                attackDelays[index] = barScale;
                                ++this.enemyQueueTail;
                                if (this.enemyQueueTail > itemIds3.length - 1) {
                                    this.enemyQueueTail = itemIds3.length - 1;
                                }

                                itemIds3[this.enemyQueueTail] = index;
                            }
                        }
                    }
                }
            } else if (activeQueue[0] >= 0 && this.faceSelected[enemies[activeQueue[0]].slot]) {
                // A turn starts only while lastLevel is nonzero and no phase from the busy set is
                // running.
                if (this.lastLevel != 0 && battlePhase != 53 && battlePhase != 52 && battlePhase != 58
                        && battlePhase != 59 && battlePhase != 54 && battlePhase != 55 && battlePhase != 70) {
                    this.activeCharacter = enemies[activeQueue[0]].type;
                    this.faceSelected[enemies[activeQueue[0]].slot] = false;
                    enemies[activeQueue[0]].active = true;
                    // Type 0 counts lastLevel down by one per turn while it is positive.
                    if (enemies[activeQueue[0]].type == 0 && this.lastLevel > 0) {
                        --this.lastLevel;
                    }

                    // Kind 1 waits for a choice: it loads the action graphics and opens a looping
                    // list menu built from NameTable.labels.
                    if (enemies[activeQueue[0]].kind == 1) {
                        GameScreen self = this;
                        actionIcon = GameBase.loadImage("/zhank.png");
                        self.bgImage = GameBase.loadImage("/zhans.png");
                        self.bgFrames = GameBase.splitFrames(GameBase.loadImage("/zhanzi.png"), 27, 13);
                        self.listMenu = new Menu(null, NameTable.labels, 0, 0, 6, 1, 20);
                        self.listMenu.show();
                        self.listMenu.looping = true;
                    } else if (enemies[activeQueue[0]].kind == 2) {
                        if (Math.abs(GameBase.random.nextInt()) % 100 < 40) {
                            this.actionDone = false;
                            // The target is drawn at random from the living allies entries and
                            // marked inactive before the action plays.
                            selectedSlot = pickRandomEnemyIndex();
                            allies[selectedSlot].active = false;
                            this.listMenu = null;
                            actionIcon = null;
                            this.bgImage = null;
                            this.bgFrames = null;
                            System.gc();
                            this.actionDone = true;
                            beginPhase(52);
                        } else {
                            this.actionDone = false;
                            selectedSlot = pickRandomEnemyIndex();
                            allies[selectedSlot].active = false;
                            this.listMenu = null;
                            actionIcon = null;
                            this.bgImage = null;
                            this.bgFrames = null;
                            System.gc();
                            this.actionDone = true;
                            // Uses the skill tied to itemA if it is held, otherwise the one tied
                            // to itemB, and otherwise falls back to phase 52.
                            if (GameBase.hasItem(enemies[activeQueue[0]].itemA)) {
                                this.prepareAllySkill(1);
                            } else if (GameBase.hasItem(enemies[activeQueue[0]].itemB)) {
                                this.prepareAllySkill(2);
                            } else {
                                this.actionDone = true;
                                beginPhase(52);
                            }
                        }
                    }
                }
            } else if (itemIds3[0] >= 0 && this.enemyQueueTail >= 0 && selectedSlot == -1
                    && battlePhase != 53 && battlePhase != 52 && battlePhase != 58
                    && battlePhase != 59 && battlePhase != 54 && battlePhase != 55
                    && battlePhase != 70) {
                if (GameBase.hasItem(allies[itemIds3[0]].itemA)) {
                    prepareEnemySkill(1);
                } else if (GameBase.hasItem(allies[itemIds3[0]].itemB)) {
                    prepareEnemySkill(2);
                } else {
                    // Without a skill item, the unit's seven skill values are copied into
                    // skillBuffer for phase 54.
                    System.arraycopy(allies[itemIds3[0]].skills, 0, skillBuffer, 0, skillBuffer.length);
                    beginPhase(54);
                }
            }
        }

        // animFrame is the timer for every phase below and advances on each call.
        ++this.animFrame;
        switch (battlePhase) {
            // Phase 52 starts the head unit's animation on frame 5 and ends once animFrame passes
            // 8.
            case 52:
                activeHero = activeQueue[0];
                if (this.animFrame == 5) {
                    enemies[activeQueue[0]].start();
                }

                if (this.animFrame > 8) {
                    endPhase(52);
                }
                break;
            case 53:
                if (this.animFrame == 7) {
                    endPhase(53);
                }
                break;
            // Phase 54 starts the itemIds3 head's animation on frame 5 and ends once animFrame
            // passes 11.
            case 54:
                if (this.animFrame == 5) {
                    allies[itemIds3[0]].start();
                }

                if (this.animFrame > 11) {
                    endPhase(54);
                }
                break;
            case 55:
                if (this.animFrame == 7) {
                    endPhase(55);
                }
                break;
            // Phase 61 ends on the first frame it is timed.
            case 61:
                endPhase(61);
                break;
            case 70:
                // Each side adds one step per frame unless its current step is held back: step 0
                // by a buffSlotA buff, step 1 by the first flag, step 2 by the second.
                if (activeHero >= 0 && (allyBuffKinds[activeHero][buffSlotA] <= 0 || this.comboIndex != 0)
                        && (!allyFlag1 || this.comboIndex != 1) && (!allyFlag2 || this.comboIndex != 2)) {
                    ++this.comboIndex;
                }

                if (activeMonster >= 0 && (enemyBuffKinds[activeMonster][buffSlotA] <= 0 || this.comboIndex != 0)
                        && (!enemyFlag1 || this.comboIndex != 1) && (!enemyFlag2 || this.comboIndex != 2)) {
                    ++this.comboIndex;
                }

                // Every 9 frames one more step is added and the timer restarts; the phase ends
                // when comboIndex reaches 3, so with neither activeHero nor activeMonster set it
                // takes three rounds.
                if (this.animFrame > 8) {
                    ++this.comboIndex;
                    if (this.comboIndex >= 3) {
                        endPhase(70);
                    } else {
                        this.animFrame = 0;
                    }
                }
        }

        // Phase 58, or 59 when musicEnabled is set, ends once frameCount reaches killGoal.
        if (alertFlag || musicEnabled) {
            int phase = 58;
            if (musicEnabled) {
                phase = 59;
            }

            if (this.frameCount >= this.killGoal) {
                endPhase(phase);
            }
        }

        repaintNow();
    }

    /**
     * Loads the chosen skill of the itemIds3 head: unpacks fields 1 and 2 of the skill id and its
     * power, then goes straight to phase 59 with no cost check.
     */
    private void prepareEnemySkill(int kind) {
        if (kind == 1) {
            selectedSkillId = allies[itemIds3[0]].skillA;
        } else {
            selectedSkillId = allies[itemIds3[0]].skillB;
        }

        ammoHigh = GameBase.unpackField(selectedSkillId, 1);
        ammoLow = GameBase.unpackField(selectedSkillId, 2);
        if (kind == 1) {
            shieldCur = allies[itemIds3[0]].powerA;
        } else {
            shieldCur = allies[itemIds3[0]].powerB;
        }

        beginPhase(59);
    }

    /**
     * Loads the chosen skill of the activeQueue head, charges its cost, and plays it as phase 58,
     * or as a plain phase 52 action if it cannot be paid.
     */
    private void prepareAllySkill(int kind) {
        if (kind == 1) {
            selectedSkillId = enemies[activeQueue[0]].skillA;
        } else {
            selectedSkillId = enemies[activeQueue[0]].skillB;
        }

        ammoHigh = GameBase.unpackField(selectedSkillId, 1);
        ammoLow = GameBase.unpackField(selectedSkillId, 2);
        damageDealt = 0;
        // powerA is used whichever kind was chosen.
        damageDealt = enemies[activeQueue[0]].powerA;
        // The cost check below reads comboTimeout and comboLimit after this call.
        computeSkillEffect();
        boolean affordable = true;
        // Category 6 is paid from gold, the others from the caster's hp and mp
        if (ammoLow == 6) {
            // For example, gold 50 with a cost of 30 leaves 20, while gold 20 against the same
            // cost fails and nothing is taken.
            if (this.gold >= comboTimeout) {
                this.gold -= comboTimeout;
            } else {
                affordable = false;
            }
        } else if (hp[enemies[activeQueue[0]].type] >= comboTimeout && mp[enemies[activeQueue[0]].type]
                >= comboLimit) {
            hp[enemies[activeQueue[0]].type] -= comboTimeout;
            mp[enemies[activeQueue[0]].type] -= comboLimit;
        } else {
            affordable = false;
        }

        // An unpaid skill still uses up the turn, as a plain action.
        if (affordable) {
            initSprite(selectedSkillId);
            beginPhase(58);
        } else {
            this.actionDone = true;
            beginPhase(52);
        }
    }

    /**
     * Picks a random living allies index: living indexes are packed into candidates, and a random
     * remainder of their count selects one.
     */
    private static int pickRandomEnemyIndex() {
        int count = 0;
        int[] candidates = new int[]{-1, -1, -1};
        int filled = 0;

        // With entries 0 and 2 living, candidates becomes {0,2,-1} and count 2, so the draw
        // returns 0 or 2.
        for (int index = 0; index < allies.length; ++index) {
            if (!allies[index].dead) {
                ++count;
                candidates[filled] = index;
                ++filled;
            }
        }

        // The caller must make sure at least one entry is living, because with none this divides
        // by zero and Java throws ArithmeticException.
        return candidates[Math.abs(GameBase.random.nextInt()) % count];
    }
}
