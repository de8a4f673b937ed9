/*
 * Holds the state and helpers of a battle and party screen: per-character stat arrays indexed by
 * character, ally and enemy buff tables, and selection state shared across methods through static
 * fields. initSprite loads a skill animation and copies its timing and flash settings from the
 * skill table into instance fields. moveSelection and clearSelection move and clear the selected
 * flag on enemy and ally units and keep statusText in step with the selection. levelUp and
 * applyEquipEffects change the same stat arrays, one through random per-level gains with range
 * clamps and the other by adding and removing item bonuses per equipment slot. buildEquipMenu then
 * lists a character's slot contents through cellsA.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// Game screen: skill animation setup, unit selection, levelling and equipment stats.
public final class GameScreen extends GameBase implements Runnable {

    static PackedResources fontSet;

    static Image MAP_TILES;

    static Image iconSmall;

    /**
     * Per character, receives the old colBuffer value in levelUp before a new threshold is
     * computed, clamped to 0..1000000.
     */
    private int[] expValues;
    /**
     * Per character, the threshold calcExpNeeded gives for the level held in cellBuffer; levelUp
     * rewrites it after every increment.
     */
    private int[] colBuffer;
    /**
     * Per character, the level that calcExpNeeded cubes; levelUp keeps it within 0..99.
     */
    private int[] cellBuffer;

    /**
     * Stat arrays have six entries indexed by character; levelUp gives gains only to indices 0 to
     * 4, and applyEquipEffects adds and removes item bonuses in place.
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

    /**
     * clearSelection leaves the enemy at activeQueue[0] selected while it deselects every other
     * enemy.
     */
    static int[] activeQueue;
    static int[] pendingQueue;

    /**
     * Index of the highlighted unit, or -1 for none; moveSelection does nothing while it is
     * negative.
     */
    static int selectedSlot = -1;

    static Unit[] enemies;
    static Unit[] allies;

    static boolean[] resetMenu = new boolean[3];
    /**
     * Indexed by an enemy's typeId, not by slot; while it is set, moveSelection skips that enemy
     * unless allowLocked is true.
     */
    static boolean[] deadFlags = new boolean[6];
    static int targetMode;
    static int[] partySlots = new int[3];
    static int cursorIndex;
    static int[] partyCounters = new int[3];
    static int[] partyTimers = new int[3];
    static int[] partyFrames = new int[3];

    /**
     * When true, moveSelection and clearSelection work on enemies and name the enemy in
     * statusText; when false they work on allies and skip dead entries.
     */
    private boolean enemyAlive;
    private boolean allowLocked;

    /**
     * When true, clearSelection deselects every ally instead of only the one at selectedSlot.
     */
    static boolean allTargets = false;
    /**
     * Text for the current selection, written by moveSelection and set to null by clearSelection.
     */
    static String statusText = null;

    private Menu infoMenu;
    private Menu itemMenu;

    /**
     * Rows indexed by item; applyEquipEffects copies a whole row into cellsA for the slot, so a
     * row must be no longer than a cellsA slot.
     */
    private int[][] equipSlots;
    /**
     * Rows indexed by item holding effect ids; applyEquipEffects copies them into cellsB and skips
     * negative entries.
     */
    private int[][] entityData;

    // Per character and slot: [0] item id, [3] effect count, [6..13] stat bonuses.
    private int[][][] cellsA;
    // Per character and slot: the effect ids of the equipped item.
    private int[][][] cellsB;

    /**
     * Cleared at the start of initSprite and set again only at its end, so it is true only once
     * every animation field has been filled in.
     */
    private boolean fadeFlag;
    /**
     * Animation built from the skill's .asp and .png resources by initSprite; each call replaces
     * the previous one.
     */
    private ScoreBoard pendingMenu;

    private int frameCount;
    private int killGoal;
    private int phase;
    private int phaseLength;
    private int slotRows;
    private int slotType;
    private int flashCount;
    private int flashColor;
    private int stepTicks;
    private int stepTurns;

    int iconCount;

    private int sceneTimer;

    private int currentLevel;

    private Menu equipMenu2;

    private static int activeHero = -1;
    static int hpGain;
    static int mpGain;
    private static int activeMonster = -1;
    static int hpGainHero;
    static int monsterMpRegen;

    /**
     * Ally tables of three rows and eight columns; resetState with a level of 1 or more sets every
     * entry of these three tables to 0.
     */
    static byte[][] paletteB = new byte[3][8];
    static byte[][] allyStatusValues = new byte[3][8];
    static int[][] allyBuffValues = new int[3][8];

    /**
     * Enemy counterparts of the ally tables, cleared in the same resetState pass.
     */
    static byte[][] enemyBuffKinds = new byte[3][8];
    static byte[][] monsterStatusValues = new byte[3][8];
    static int[][] enemyBuffValues = new int[3][8];

    static boolean allyFlag1 = false;
    static boolean hasConnection = false;
    static boolean allyFlag2 = false;
    static boolean enemyFlag1 = false;
    static boolean enemyDamageShown = false;
    static boolean enemyFlag2 = false;

    private boolean[][] blocked2;

    /**
     * Reads columns 11 to 17 of the skill table for skillIndex, so the index must be valid for
     * both skillFiles and that table.
     */
    private void initSprite(int skillIndex) {
        this.fadeFlag = false;
        // Both resource paths come from the same skillFiles entry, so the layout file and the
        // image always belong to the same skill.
        pendingMenu = new ScoreBoard("/sk" + skillFiles[skillIndex] + ".asp",
                "/sk" + skillFiles[skillIndex] + ".png");
        this.frameCount = 0;

        this.stepTicks = 0;
        // phase, killGoal, phaseLength, slotRows, flashCount, iconCount and slotType are read
        // straight from the table with no range checks.
        this.phase = skillValue(skillIndex, 11);
        this.killGoal = skillValue(skillIndex, 12);
        this.phaseLength = skillValue(skillIndex, 13);
        this.slotRows = skillValue(skillIndex, 14);
        this.flashCount = skillValue(skillIndex, 15);
        this.iconCount = skillValue(skillIndex, 16);
        this.slotType = skillValue(skillIndex, 17);
        this.stepTurns = 0;
        // Only phase 1 sets sceneTimer, for example to 4 * 3 = 12 for a phaseLength of 4 and
        // slotRows of 3; other phases keep whatever sceneTimer held before.
        if (this.phase == 1) {
            this.sceneTimer = this.phaseLength * this.slotRows;
        }
        // flashCount n and n + 10 pick the same fixed color for n from 1 to 8; any other value
        // leaves flashColor at its previous value.
        switch (this.flashCount) {
            case 1:
            case 11:
                this.flashColor = 0;
                break;
            case 2:
            case 12:
                this.flashColor = 16777215;
                break;
            case 3:
            case 13:
                this.flashColor = 16711680;
                break;
            case 4:
            case 14:
                this.flashColor = 65280;
                break;
            case 5:
            case 15:
                this.flashColor = 255;
                break;
            case 6:
            case 16:
                this.flashColor = 16776960;
                break;
            case 7:
            case 17:
                this.flashColor = 16711935;
                break;
            case 8:
            case 18:
                this.flashColor = 65535;
                break;
        }
        this.fadeFlag = true;
    }

    /**
     * Levels are cumulative: 0 or more clears the flags, active ids and gain counters, 1 or more
     * also clears the buff tables, and a negative level changes nothing.
     */
    private void resetState(int level) {
        if (level >= 0) {
            enemyFlag2 = false;
            enemyDamageShown = false;
            enemyFlag1 = false;
            allyFlag2 = false;
            hasConnection = false;
            allyFlag1 = false;

            // -1 marks that no hero or monster is active, matching the initial values of these
            // fields.
            activeMonster = -1;
            activeHero = -1;
            hpGainHero = 0;
            monsterMpRegen = 0;
            mpGain = 0;
            hpGain = 0;
        }
        // Clears resetMenu and each row of the three ally tables, walking the columns by the
        // length of each paletteB row.
        if (level >= 1) {
            int i = 0;
            while (i < 3) {
                resetMenu[i] = false;

                int c = 0;
                while (c < paletteB[i].length) {
                    allyStatusValues[i][c] = 0;
                    paletteB[i][c] = 0;
                    allyBuffValues[i][c] = 0;
                    c += 1;
                }

                i += 1;
            }
            // The enemy pass clears resetMenu a second time, which does no harm because both loops
            // only set it to false.
            int row = 0;
            while (row < 3) {
                resetMenu[row] = false;

                int col = 0;
                while (col < enemyBuffKinds[row].length) {
                    monsterStatusValues[row][col] = 0;
                    enemyBuffKinds[row][col] = 0;
                    enemyBuffValues[row][col] = 0;
                    col += 1;
                }

                row += 1;
            }
        }
    }

    /**
     * repaint only queues a paint request; serviceRepaints then blocks until pending paints are
     * handled, so the screen is current when this returns.
     */
    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Key 1 or 50 moves the selection back and 2 or 56 moves it forward, wrapping at both ends;
     * other codes change nothing. With three entries and selectedSlot 0, a back step lands on 2.
     */
    private void moveSelection(Unit[] enemyArr, int keyCode) {

        if (selectedSlot < 0) {
            return;
        }
        boolean flag;
        switch (keyCode) {
            // The old entry is deselected before the search, so exactly one entry is selected when
            // the loop stops.
            case 1:
            case 50:
                enemyArr[selectedSlot].selected = false;
                flag = true;
                while (flag) {
                    --selectedSlot;
                    // Wrapping by length: stepping back from 0 goes to enemyArr.length - 1.
                    if (selectedSlot < 0) {
                        selectedSlot = enemyArr.length - 1;
                    }
                    // In enemy mode, entries whose typeId is flagged in deadFlags are skipped
                    // unless allowLocked is set, and the name comes from EnemyData.names for that
                    // typeId.
                    if (enemyAlive) {
                        if (deadFlags[enemies[selectedSlot].typeId] && !allowLocked) {
                            continue;
                        }
                        enemyArr[selectedSlot].selected = true;
                        statusText = EnemyData.names[enemies[selectedSlot].typeId];
                        flag = false;
                        continue;
                    }
                    // In ally mode, entries marked dead are skipped, and statusText is the ally's
                    // name, a space, the level and a fixed suffix.
                    if (!enemyArr[selectedSlot].dead) {
                        enemyArr[selectedSlot].selected = true;
                        statusText = allies[selectedSlot].name + " " + allies[selectedSlot].level + "级";
                        flag = false;
                    }
                }
                break;
            // Mirrors the backward case: stepping past the last entry wraps to 0.
            case 2:
            case 56:
                enemyArr[selectedSlot].selected = false;
                flag = true;
                while (flag) {
                    ++selectedSlot;
                    if (selectedSlot > enemyArr.length - 1) {
                        selectedSlot = 0;
                    }
                    if (enemyAlive) {
                        if (deadFlags[enemies[selectedSlot].typeId] && !allowLocked) {
                            continue;
                        }
                        enemyArr[selectedSlot].selected = true;
                        statusText = EnemyData.names[enemies[selectedSlot].typeId];
                        flag = false;
                        continue;
                    }
                    if (!enemyArr[selectedSlot].dead) {
                        enemyArr[selectedSlot].selected = true;
                        statusText = allies[selectedSlot].name + " " + allies[selectedSlot].level + "级";
                        flag = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With keepAll false, ally selection ends and selectedSlot goes back to -1; with keepAll true,
     * selectedSlot stays and only the display flags change, depending on which menu is open.
     */
    private void clearSelection(boolean keepAll) {
        statusText = null;
        // When allTargets is false, selectedSlot must be a valid ally index here, since it is used
        // without a check.
        if (!keepAll) {
            if (allTargets) {
                int index = 0;
                while (index < allies.length) {
                    allies[index].selected = false;
                    ++index;
                }
            } else {
                // Only the ally at selectedSlot is deselected, so any other selected allies keep
                // their flags.
                allies[selectedSlot].selected = false;
            }
            selectedSlot = -1;
        } else {
            // infoMenu is tested before itemMenu; when both are null, nothing is deselected and
            // only statusText is cleared.
            if (infoMenu != null) {
                if (enemyAlive) {
                    int i = 0;
                    while (i < enemies.length) {
                        // Every enemy except the one at activeQueue[0] loses its flag, so the
                        // acting enemy stays highlighted.
                        if (activeQueue[0] != i) {
                            enemies[i].selected = false;
                        }
                        ++i;
                    }
                    return;
                }
                if (allTargets) {
                    int i = 0;
                    while (i < allies.length) {
                        allies[i].selected = false;
                        ++i;
                    }
                    return;
                }
                allies[selectedSlot].selected = false;
                return;
            }
            // The item menu always works on enemies and keeps activeQueue[0] selected in the same
            // way.
            if (itemMenu != null) {
                int index = 0;
                while (index < enemies.length) {
                    if (activeQueue[0] != index) {
                        enemies[index].selected = false;
                    }
                    ++index;
                }
            }
        }
    }

    /**
     * Computes n^3 + 2n^2 + 10 from the level in cellBuffer; for level 5 this gives 125 + 50 + 10
     * = 185, and for 99 it gives 989,623.
     */
    private int calcExpNeeded(int charIndex) {
        return cellBuffer[charIndex] * cellBuffer[charIndex] * cellBuffer[charIndex] + 2 * cellBuffer[charIndex] * cellBuffer[charIndex] + 10;
    }

    /**
     * Order matters: the old threshold moves to expValues, then the level rises, and only then is
     * the new threshold computed from the new level. Going from level 4 to 5 stores 138 and sets
     * colBuffer to 185.
     */
    private void levelUp(int charIndex) {
        expValues[charIndex] = colBuffer[charIndex];

        // Capped at 99 right away so calcExpNeeded never sees a higher level.
        cellBuffer[charIndex] += 1;
        if (cellBuffer[charIndex] > 99) {
            cellBuffer[charIndex] = 99;
        }

        colBuffer[charIndex] = this.calcExpNeeded(charIndex);
        // Gains are drawn in this order: maxHp, maxMp, attack, defense, dodge, agility, hit,
        // atkValues; the order of the stat updates below matches this.
        int[] gains = new int[8];
        // Indices 0 to 4 all draw from the same ranges; any other index falls through to default
        // and keeps all gains at 0, so only the threshold and level change.
        switch (charIndex) {
            case 0:
                gains[0] = randomBetween(28, 30);
                gains[1] = randomBetween(10, 15);
                gains[2] = randomBetween(8, 10);
                gains[3] = randomBetween(8, 10);
                gains[4] = randomBetween(20, 50);
                gains[5] = randomBetween(3, 5);
                gains[6] = randomBetween(50, 80);
                gains[7] = randomBetween(30, 50);
                break;
            case 1:
                gains[0] = randomBetween(28, 30);
                gains[1] = randomBetween(10, 15);
                gains[2] = randomBetween(8, 10);
                gains[3] = randomBetween(8, 10);
                gains[4] = randomBetween(20, 50);
                gains[5] = randomBetween(3, 5);
                gains[6] = randomBetween(50, 80);
                gains[7] = randomBetween(30, 50);
                break;
            case 2:
                gains[0] = randomBetween(28, 30);
                gains[1] = randomBetween(10, 15);
                gains[2] = randomBetween(8, 10);
                gains[3] = randomBetween(8, 10);
                gains[4] = randomBetween(20, 50);
                gains[5] = randomBetween(3, 5);
                gains[6] = randomBetween(50, 80);
                gains[7] = randomBetween(30, 50);
                break;
            case 3:
                gains[0] = randomBetween(28, 30);
                gains[1] = randomBetween(10, 15);
                gains[2] = randomBetween(8, 10);
                gains[3] = randomBetween(8, 10);
                gains[4] = randomBetween(20, 50);
                gains[5] = randomBetween(3, 5);
                gains[6] = randomBetween(50, 80);
                gains[7] = randomBetween(30, 50);
                break;
            case 4:
                gains[0] = randomBetween(28, 30);
                gains[1] = randomBetween(10, 15);
                gains[2] = randomBetween(8, 10);
                gains[3] = randomBetween(8, 10);
                gains[4] = randomBetween(20, 50);
                gains[5] = randomBetween(3, 5);
                gains[6] = randomBetween(50, 80);
                gains[7] = randomBetween(30, 50);
                break;
            default:
                break;
        }
        maxHp[charIndex] += gains[0];
        maxMp[charIndex] += gains[1];
        attack[charIndex] += gains[2];
        defense[charIndex] += gains[3];
        dodge[charIndex] += gains[4];
        agility[charIndex] += gains[5];
        hit[charIndex] += gains[6];
        atkValues[charIndex] += gains[7];

        // Clamps: maxHp 1..9999, maxMp and attack and defense 0..9999, dodge 0..6000, hit and
        // atkValues 1..10000, agility 1..900, and the level 0..99 again.
        if (maxHp[charIndex] > 9999) {
            maxHp[charIndex] = 9999;
        } else if (maxHp[charIndex] < 1) {
            maxHp[charIndex] = 1;
        }
        if (maxMp[charIndex] > 9999) {
            maxMp[charIndex] = 9999;
        } else if (maxMp[charIndex] < 0) {
            maxMp[charIndex] = 0;
        }
        if (attack[charIndex] > 9999) {
            attack[charIndex] = 9999;
        } else if (attack[charIndex] < 0) {
            attack[charIndex] = 0;
        }
        if (defense[charIndex] > 9999) {
            defense[charIndex] = 9999;
        } else if (defense[charIndex] < 0) {
            defense[charIndex] = 0;
        }
        if (dodge[charIndex] > 6000) {
            dodge[charIndex] = 6000;
        } else if (dodge[charIndex] < 0) {
            dodge[charIndex] = 0;
        }
        if (hit[charIndex] > 10000) {
            hit[charIndex] = 10000;
        } else if (hit[charIndex] < 1) {
            hit[charIndex] = 1;
        }
        if (agility[charIndex] > 900) {
            agility[charIndex] = 900;
        } else if (agility[charIndex] < 1) {
            agility[charIndex] = 1;
        }
        if (atkValues[charIndex] > 10000) {
            atkValues[charIndex] = 10000;
        } else if (atkValues[charIndex] < 1) {
            atkValues[charIndex] = 1;
        }
        if (expValues[charIndex] > 1000000) {
            expValues[charIndex] = 1000000;
        } else if (expValues[charIndex] < 0) {
            expValues[charIndex] = 0;
        }
        if (cellBuffer[charIndex] > 99) {
            cellBuffer[charIndex] = 99;
        } else if (cellBuffer[charIndex] < 0) {
            cellBuffer[charIndex] = 0;
        }

        // A level up always restores hp and mp to the new maximums.
        hp[charIndex] = maxHp[charIndex];
        mp[charIndex] = maxMp[charIndex];
    }

    /**
     * Wraps the text to a width of 140 and shows one row per wrapped line at 20,20 with a width of
     * 160; closable is cleared, so callers must dismiss the list themselves.
     */
    private static Menu createList(String text) {
        String[] lines = wrapText(text, 140);
        Menu list = new Menu(null, lines, 20, 20, lines.length, 1, 160);
        list.prepare();
        list.open();
        list.closable = false;
        return list;
    }

    /**
     * The second parameter is never read; the effect comes only from the random rolls.
     */
    private static void applyRandomEffect(Actor target, int unused) {

        int effectRoll = 0;
        // nextInt() % 10 is 0 for about one call in ten, so most calls leave the target untouched
        // with effectRoll at 0.
        if (random.nextInt() % 10 == 0) {
            // nextInt() % 4 lies in -3..3, Math.abs maps it to 0..3, and + 1 gives 1..4, each roll
            // mapped to a status number by the switch.
            effectRoll = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (effectRoll) {
            case 1:
                target.setStatus(3);
                break;
            case 2:
                target.setStatus(1);
                break;
            case 3:
                target.setStatus(2);
                break;
            case 4:
                target.setStatus(4);
                break;
            default:
                break;
        }
    }

    /**
     * Linear search on the first column; it returns the first matching row, so with duplicate ids
     * later rows are never found, and it returns -1 when nothing matches or the array is empty.
     */
    private static int indexOfEntry(int[][] entries, int id) {
        int i = 0;
        while (i < entries.length) {
            if (entries[i][0] == id) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    // Effect types: the tens digit picks the first stat and the units digit the second
    // (1 maxHp, 2 maxMp, 3 attack, 4 defense, 5 agility, 6 hit, 7 dodge, 8 atkValues; 0 none).
    private void applyEquipEffects(int charIndex, int itemIndex, int slot) {

        // Moves a character's stats from the item in this slot to itemIndex: the old item's flat
        // bonuses and effects are subtracted and the slot is wiped, then the new item's row is
        // copied in and added. Passing -1 as itemIndex only unequips.
        int index;

        int effectCount;
        // An id of -1 in column 0 marks an empty slot, so there is nothing to take back.
        if (cellsA[charIndex][slot][0] != -1) {
            maxHp[charIndex] -= cellsA[charIndex][slot][6];
            maxMp[charIndex] -= cellsA[charIndex][slot][7];
            attack[charIndex] -= cellsA[charIndex][slot][8];
            defense[charIndex] -= cellsA[charIndex][slot][9];
            agility[charIndex] -= cellsA[charIndex][slot][10];
            hit[charIndex] -= cellsA[charIndex][slot][11];
            dodge[charIndex] -= cellsA[charIndex][slot][12];
            atkValues[charIndex] -= cellsA[charIndex][slot][13];

            // Column 3 gives how many leading cellsB entries to read; removal reuses the same
            // stored effect ids that were added at equip time, so the subtraction exactly undoes
            // the addition.
            effectCount = cellsA[charIndex][slot][3];
            if (effectCount > 0) {
                int effectSlot = 0;
                while (effectSlot < effectCount) {
                    index = cellsB[charIndex][slot][effectSlot];
                    // Negative effect ids are skipped. Effect types with no case here, such as 11,
                    // 19 or pairs with the higher stat first, change nothing on removal and on
                    // equip alike.
                    if (index >= 0) {
                        int effectType = effectValue(index, 2);
                        int value1 = effectValue(index, 4);
                        int value2 = effectValue(index, 5);
                        switch (effectType) {
                            case 10:
                                maxHp[charIndex] -= value1;
                                break;
                            case 12:
                                maxHp[charIndex] -= value1;
                                maxMp[charIndex] -= value2;
                                break;
                            case 13:
                                maxHp[charIndex] -= value1;
                                attack[charIndex] -= value2;
                                break;
                            case 14:
                                maxHp[charIndex] -= value1;
                                defense[charIndex] -= value2;
                                break;
                            case 15:
                                maxHp[charIndex] -= value1;
                                agility[charIndex] -= value2;
                                break;
                            case 16:
                                maxHp[charIndex] -= value1;
                                hit[charIndex] -= value2;
                                break;
                            case 17:
                                maxHp[charIndex] -= value1;
                                dodge[charIndex] -= value2;
                                break;
                            case 18:
                                maxHp[charIndex] -= value1;
                                atkValues[charIndex] -= value2;
                                break;
                            case 20:
                                maxMp[charIndex] -= value1;
                                break;
                            case 23:
                                maxMp[charIndex] -= value1;
                                attack[charIndex] -= value2;
                                break;
                            case 24:
                                maxMp[charIndex] -= value1;
                                defense[charIndex] -= value2;
                                break;
                            case 25:
                                maxMp[charIndex] -= value1;
                                agility[charIndex] -= value2;
                                break;
                            case 26:
                                maxMp[charIndex] -= value1;
                                hit[charIndex] -= value2;
                                break;
                            case 27:
                                maxMp[charIndex] -= value1;
                                dodge[charIndex] -= value2;
                                break;
                            case 28:
                                maxMp[charIndex] -= value1;
                                atkValues[charIndex] -= value2;
                                break;
                            case 30:
                                attack[charIndex] -= value1;
                                break;
                            case 34:
                                attack[charIndex] -= value1;
                                defense[charIndex] -= value2;
                                break;
                            case 35:
                                attack[charIndex] -= value1;
                                agility[charIndex] -= value2;
                                break;
                            case 36:
                                attack[charIndex] -= value1;
                                hit[charIndex] -= value2;
                                break;
                            case 37:
                                attack[charIndex] -= value1;
                                dodge[charIndex] -= value2;
                                break;
                            case 38:
                                attack[charIndex] -= value1;
                                atkValues[charIndex] -= value2;
                                break;
                            case 40:
                                defense[charIndex] -= value1;
                                break;
                            case 45:
                                defense[charIndex] -= value1;
                                agility[charIndex] -= value2;
                                break;
                            case 46:
                                defense[charIndex] -= value1;
                                hit[charIndex] -= value2;
                                break;
                            case 47:
                                defense[charIndex] -= value1;
                                dodge[charIndex] -= value2;
                                break;
                            case 48:
                                defense[charIndex] -= value1;
                                atkValues[charIndex] -= value2;
                                break;
                            case 50:
                                agility[charIndex] -= value1;
                                break;
                            case 56:
                                agility[charIndex] -= value1;
                                hit[charIndex] -= value2;
                                break;
                            case 57:
                                agility[charIndex] -= value1;
                                dodge[charIndex] -= value2;
                                break;
                            case 58:
                                agility[charIndex] -= value1;
                                atkValues[charIndex] -= value2;
                                break;
                            case 60:
                                hit[charIndex] -= value1;
                                break;
                            case 67:
                                hit[charIndex] -= value1;
                                dodge[charIndex] -= value2;
                                break;
                            case 68:
                                hit[charIndex] -= value1;
                                atkValues[charIndex] -= value2;
                                break;
                            case 70:
                                dodge[charIndex] -= value1;
                                break;
                            case 78:
                                dodge[charIndex] -= value1;
                                atkValues[charIndex] -= value2;
                                break;
                            case 80:
                                atkValues[charIndex] -= value1;
                                break;
                            default:
                                break;
                        }
                    }
                    ++effectSlot;
                }
            }
            // Every column is set to -1, which also sets column 0 to -1 so the slot reads as empty
            // until a new item is copied in.
            index = 0;
            while (index < cellsA[charIndex][slot].length) {
                cellsA[charIndex][slot][index] = -1;
                ++index;
            }
            index = 0;
            while (index < cellsB[charIndex][slot].length) {
                cellsB[charIndex][slot][index] = -1;
                ++index;
            }
        }
        // itemIndex indexes equipSlots and entityData directly, so it must be a valid row in both.
        if (itemIndex != -1) {
            index = 0;
            // The item's whole row is copied, including the id in column 0, the effect count in
            // column 3 and the flat bonuses in columns 6 to 13.
            while (index < equipSlots[itemIndex].length) {
                cellsA[charIndex][slot][index] = equipSlots[itemIndex][index];
                index += 1;
            }
            int effectIndex = 0;
            while (effectIndex < entityData[itemIndex].length) {
                cellsB[charIndex][slot][effectIndex] = entityData[itemIndex][effectIndex];
                effectIndex += 1;
            }
            // Columns 6 to 13 are added in the same stat order the removal subtracts: maxHp,
            // maxMp, attack, defense, agility, hit, dodge, atkValues.
            maxHp[charIndex] += cellsA[charIndex][slot][6];
            maxMp[charIndex] += cellsA[charIndex][slot][7];
            attack[charIndex] += cellsA[charIndex][slot][8];
            defense[charIndex] += cellsA[charIndex][slot][9];
            agility[charIndex] += cellsA[charIndex][slot][10];
            hit[charIndex] += cellsA[charIndex][slot][11];
            dodge[charIndex] += cellsA[charIndex][slot][12];
            atkValues[charIndex] += cellsA[charIndex][slot][13];

            // The same effect decoding as removal, with signs reversed. For example, type 13 with
            // value1 20 and value2 5 adds 20 to maxHp and 5 to attack, and unequipping takes off
            // the same amounts.
            effectCount = cellsA[charIndex][slot][3];
            if (effectCount > 0) {
                int effectSlot = 0;
                while (effectSlot < effectCount) {
                    index = cellsB[charIndex][slot][effectSlot];
                    if (index >= 0) {
                        int effectType = effectValue(index, 2);
                        int value1 = effectValue(index, 4);
                        int value2 = effectValue(index, 5);
                        switch (effectType) {
                            case 10:
                                maxHp[charIndex] += value1;
                                break;
                            case 12:
                                maxHp[charIndex] += value1;
                                maxMp[charIndex] += value2;
                                break;
                            case 13:
                                maxHp[charIndex] += value1;
                                attack[charIndex] += value2;
                                break;
                            case 14:
                                maxHp[charIndex] += value1;
                                defense[charIndex] += value2;
                                break;
                            case 15:
                                maxHp[charIndex] += value1;
                                agility[charIndex] += value2;
                                break;
                            case 16:
                                maxHp[charIndex] += value1;
                                hit[charIndex] += value2;
                                break;
                            case 17:
                                maxHp[charIndex] += value1;
                                dodge[charIndex] += value2;
                                break;
                            case 18:
                                maxHp[charIndex] += value1;
                                atkValues[charIndex] += value2;
                                break;
                            case 20:
                                maxMp[charIndex] += value1;
                                break;
                            case 23:
                                maxMp[charIndex] += value1;
                                attack[charIndex] += value2;
                                break;
                            case 24:
                                maxMp[charIndex] += value1;
                                defense[charIndex] += value2;
                                break;
                            case 25:
                                maxMp[charIndex] += value1;
                                agility[charIndex] += value2;
                                break;
                            case 26:
                                maxMp[charIndex] += value1;
                                hit[charIndex] += value2;
                                break;
                            case 27:
                                maxMp[charIndex] += value1;
                                dodge[charIndex] += value2;
                                break;
                            case 28:
                                maxMp[charIndex] += value1;
                                atkValues[charIndex] += value2;
                                break;
                            case 30:
                                attack[charIndex] += value1;
                                break;
                            case 34:
                                attack[charIndex] += value1;
                                defense[charIndex] += value2;
                                break;
                            case 35:
                                attack[charIndex] += value1;
                                agility[charIndex] += value2;
                                break;
                            case 36:
                                attack[charIndex] += value1;
                                hit[charIndex] += value2;
                                break;
                            case 37:
                                attack[charIndex] += value1;
                                dodge[charIndex] += value2;
                                break;
                            case 38:
                                attack[charIndex] += value1;
                                atkValues[charIndex] += value2;
                                break;
                            case 40:
                                defense[charIndex] += value1;
                                break;
                            case 45:
                                defense[charIndex] += value1;
                                agility[charIndex] += value2;
                                break;
                            case 46:
                                defense[charIndex] += value1;
                                hit[charIndex] += value2;
                                break;
                            case 47:
                                defense[charIndex] += value1;
                                dodge[charIndex] += value2;
                                break;
                            case 48:
                                defense[charIndex] += value1;
                                atkValues[charIndex] += value2;
                                break;
                            case 50:
                                agility[charIndex] += value1;
                                break;
                            case 56:
                                agility[charIndex] += value1;
                                hit[charIndex] += value2;
                                break;
                            case 57:
                                agility[charIndex] += value1;
                                dodge[charIndex] += value2;
                                break;
                            case 58:
                                agility[charIndex] += value1;
                                atkValues[charIndex] += value2;
                                break;
                            case 60:
                                hit[charIndex] += value1;
                                break;
                            case 67:
                                hit[charIndex] += value1;
                                dodge[charIndex] += value2;
                                break;
                            case 68:
                                hit[charIndex] += value1;
                                atkValues[charIndex] += value2;
                                break;
                            case 70:
                                dodge[charIndex] += value1;
                                break;
                            case 78:
                                dodge[charIndex] += value1;
                                atkValues[charIndex] += value2;
                                break;
                            case 80:
                                atkValues[charIndex] += value1;
                                break;
                            default:
                                break;
                        }
                    }
                    effectSlot += 1;
                }
            }
        }
        // Only hp and mp are capped, to the new maximums, so unequipping an item that raised maxHp
        // lowers current hp with it; the other stats get no range clamps here, unlike in levelUp.
        if (hp[charIndex] > maxHp[charIndex]) {
            hp[charIndex] = maxHp[charIndex];
        }
        if (mp[charIndex] > maxMp[charIndex]) {
            mp[charIndex] = maxMp[charIndex];
        }
    }

    /**
     * Lists the eight equipment slots of the character indexed by currentLevel, in slot order,
     * into a fresh equipMenu2 that replaces the previous one.
     */
    private void buildEquipMenu() {

        int slot;
        String[] names = new String[8];
        slot = 0;
        while (slot < names.length) {
            // A negative item id marks an empty slot and shows a fixed placeholder; any other id
            // is looked up in itemNames.
            if (cellsA[currentLevel][slot][0] < 0) {
                names[slot] = "\u672a\u88c5\u5907";
            } else {
                names[slot] = itemNames[cellsA[currentLevel][slot][0]];
            }
            ++slot;
        }
        // Eight rows at 0,0 with a width of 88; the frame is turned off and refresh is called
        // before the menu is shown.
        equipMenu2 = new Menu(null, names, 0, 0, names.length, 1, 88);
        equipMenu2.showFrame = false;
        equipMenu2.refresh();
    }
}
