/*
 * Runs parts of the game's main screen: it builds item and recipe menus from inventory tables,
 * works out stat previews and colours for comparing equipment, draws buff and debuff icons over
 * units, draws framed panels and text pages, and prepares a purchase dialog. The menu builders
 * fill arrays such as composeIds and cancelValues that line up row for row with the menu labels.
 * They then set the byte state field to a screen code that other code dispatches on. The stat
 * helpers all read equipChoice, equipMenu2, equipSlots, cellsA, cellsB and currentLevel, so those
 * menus must exist and have a selection before the helpers run.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's main screen. This part covers the item and compose menus, stat text
// and colours, the unit icon and panel drawing, and the purchase dialog. Used here,
// declared with the rest of the class:
//   private static int findSlot(int[][] rows, int value)
public final class GameScreen extends GameBase implements Runnable {
  // Drops the last digit of value and shows the rest with the given number of decimals.
  static String formatDynStr(int value, int decimals) {
      // Integer division truncates toward zero, so the sign test happens after the last digit is
      // dropped: -1234 gives whole -123, which is negated and later prefixed with '-' to give
      // "-12.3", while -5 gives whole 0 and comes out as "0.0" with no minus sign.
      int negative = 0;
      int whole;
      if ((whole = value / 10) < 0) {
        negative = 1;
        whole = -whole;
      }
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(whole);
        // Pads with leading zeros until at least one digit stays before the point; with value 5
        // and decimals 1, "0" becomes "00" and then "0.0".
        if (buffer.length() <= decimals) {
          while (buffer.length() <= decimals) {
            buffer.insert(0, '0');
          }
        }
      buffer.insert(buffer.length() - decimals, '.');
	  if(negative != 0) {
		  buffer.insert(0, '-');
	  }
      return buffer.toString();
  }

    /**
     * Returns false when allies[index].type is in the fixed list and true otherwise; index must be
     * a valid position in allies.
     */
    static boolean isBuyable(int index) {
        int[] excluded = {
                20, 26, 29, 36, 39, 47, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64
        };
        for (int n = 0; n < excluded.length; ++n) {
            if (excluded[n] == allies[index].type) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Uses the same filter as showItemMenu (positive count and itemData category 0, 1, 9 or 10),
     * so the two methods must be changed together; callers use this as the guard before opening
     * that menu.
     */
    private boolean hasUsableItem() {
        for (int row = 0; row < doorGrid.length; ++row) {
            if (doorGrid[row][1] > 0 && (GameBase.itemData(doorGrid[row][0], 1) == 0 || GameBase.itemData(doorGrid[row][0], 1) == 1 || GameBase.itemData(doorGrid[row][0], 1) == 9 || GameBase.itemData(doorGrid[row][0], 1) == 10)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes two passes over doorGrid: the first counts matching rows so the arrays can be sized
     * exactly, and the second fills labels and composeIds at the same position.
     */
    private void showItemMenu()
    {
        int count = 0;
        for (int row = 0; row < doorGrid.length; ++row) {
            if ((doorGrid[row][1] > 0) && (GameBase.itemData(doorGrid[row][0], 1) == 0 || GameBase.itemData(doorGrid[row][0], 1) == 9 || GameBase.itemData(doorGrid[row][0], 1) == 10 || GameBase.itemData(doorGrid[row][0], 1) == 1)) {
                ++count;
            }
        }
        String[] labels = new String[count];
        // composeIds[i] is the item id shown in menu row i, so selection handling can map a menu
        // row back to an item.
        composeIds = new int[count];
        int pos = 0;
        for (int row = 0; row < doorGrid.length; ++row) {
            if ((doorGrid[row][1] > 0) && (GameBase.itemData(doorGrid[row][0], 1) == 0 || GameBase.itemData(doorGrid[row][0], 1) == 9 || GameBase.itemData(doorGrid[row][0], 1) == 10 || GameBase.itemData(doorGrid[row][0], 1) == 1)) {
                labels[pos] = new StringBuffer().append(GameBase.objectNames[doorGrid[row][0]]).append(" ×").append(doorGrid[row][1]).toString();
                composeIds[pos] = doorGrid[row][0];
                pos++ ;
            }
        }
        this.itemMenu = new Menu(null, labels, 2, 230, 3, 1, 228);
        this.itemMenu.rowHeight = 26;
        this.labelIndex = 0;
        // Reads composeIds[0] without a check, so an empty filtered list throws here; only call
        // this after hasUsableItem() returns true.
        Store.showItem(composeIds[0]);
        this.listMenu.active = false;
        this.itemMenu.open();
        // Screen code 32 hands control to whatever handles the open item menu.
        this.state = 32;
    }

    /**
     * Left-pads the decimal text with spaces to a width of 4, so 7 becomes "   7" and 12345 is
     * returned unchanged; the second argument is never read.
     */
    private static String padNumber(int value, int ignored) {
        String text = new StringBuffer().append(value).append("").toString();
        for (int n = 0; n < 4 - new StringBuffer().append("").append(value).toString().length(); ++n) {
            text = new StringBuffer().append(" ").append(text).toString();
        }
        return text;
    }
    
    /**
     * Finds the first recipe whose product equals id and builds one line per ingredient from its
     * name, the required amount and the suffix "个". The text is wrapped to width 100. If no recipe
     * makes id, an empty string is wrapped.
     */
    private static String[] getDescription(int id) {
        int row = 0;
        String text = "";
        while (row < Recipes.products.length) {
            if (Recipes.products[row] == id) {
                for (int n = 0; n < Recipes.ingredients[row].length; ++n) {
                    String part = text;
                    text = new StringBuffer().append(part).append(GameBase.objectNames[Recipes.ingredients[row][n]]).toString();
                    part = text;
                    text = new StringBuffer().append(part).append(Recipes.amounts[row][n]).append("个\n").toString();
                }
                break;
            }
            ++row;
        }
        return GameBase.wrapText(text, 100);
    }

    /**
     * Returns how many times the recipe can be crafted from current stock: each ingredient's stock
     * is divided by its required amount and the smallest quotient wins. For example, stocks 7 and
     * 3 with amounts 2 and 1 give 3 and 3, so 3. Amounts must be nonzero and the recipe must have
     * at least one ingredient.
     */
    private int minUnitsNeeded(int recipe) {
        int spare = 0;
        int result = 0;
        int[] counts = new int [Recipes.ingredients[recipe].length];
        for (int n = 0; n < Recipes.ingredients[recipe].length; ++n) {
            counts[n] = this.getStock(Recipes.ingredients[recipe][n]) / Recipes.amounts[recipe][n];
        }
        int min = counts[0];
        for (int n = 1; n < counts.length; ++n) {
            if (counts[n] < min) {
                min = counts[n];
            }
        }
        result = min;
        return min;
    }

    /**
     * The itemData category in column 1 decides which inventory table holds the item. Every table
     * stores rows of [itemId, count]. An item that is absent, or a category not listed here, gives
     * 0.
     */
    private int getStock(int itemId) {
        int stock = 0;
        int rowIndex = GameBase.itemData(itemId, 1);
        int rowA = 0;
        switch (rowIndex) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9: {
                int slot;
                // findSlot returns a negative index when the id has no row, which is treated as
                // zero stock.
                if ((slot = findSlot(this.doorGrid, itemId)) >= 0) {
                    stock = this.doorGrid[slot][1];
                } else {
                    stock = 0;
                }
                break;
            }
            case 2:
            case 4: {
                int slot;
                if ((slot = findSlot(gemStock, itemId)) >= 0) {
                    stock = gemStock[slot][1];
                } else {
                    stock = 0;
                }
                break;
            }
            case 3: {
                int slot;
                if ((slot = findSlot(entries, itemId)) >= 0) {
                    stock = entries[slot][1];
                } else {
                    stock = 0;
                }
                break;
            }
            case 8: {
                int slot;
                if ((slot = findSlot(this.itemGrid, itemId)) >= 0) {
                    stock = this.itemGrid[slot][1];
                } else {
                    stock = 0;
                }
                break;
            }
            default:
                break;
        }
        return stock;
    }

    /**
     * Lists only the recipes flagged in Recipes.known. cancelValues maps each menu row to its
     * recipe index. For the first row, cancelLabels, cancelSelected and cancelIndex are preset to
     * the ingredient text, the product's current stock and the craftable count.
     */
    private void showComposeMenu()
    {
        int count = 0;
        cancelValues = null;
        for (int recipe = 0; recipe < Recipes.known.length; ++recipe) {
            if (Recipes.known[recipe]) {
                ++count;
            }
        }
        if (count != 0) {
            String[] labels = new String[count];
            cancelValues = new int[count];
            int pos = 0;
            for (int recipe = 0; recipe < Recipes.known.length; ++recipe) {
                if (Recipes.known[recipe]) {
                    cancelValues[pos] = recipe;
                    labels[pos] = GameBase.objectNames[Recipes.products[recipe]];
                    pos++ ;
                }
            }
            // framed is set to false before open() so the list opens without its frame.
            cancelButton = new Menu(null, labels, 10, 9, 3, 1, 110);
            cancelButton.framed = false;
            cancelButton.open();
            cancelLabels = getDescription(Recipes.products[cancelValues[0]]);
            cancelSelected = getStock(Recipes.products[cancelValues[0]]);
            cancelIndex = minUnitsNeeded(cancelValues[0]);
            state = 59;
        } else {
            // With no known recipe, a title-only menu is shown, and -1 with null labels marks that
            // there is no selection; both branches enter screen code 59.
            cancelButton = new Menu("不会合成", null, 10, 9, 3, 1, 110);
            cancelButton.framed = false;
            cancelLabels = null;
            cancelSelected = -1;
            cancelIndex = -1;
            cancelButton.open();
            state = 59;
        }
    }
    
    /**
     * Copies the equipment row for the current level into the first row of equipSlots whose id
     * column 0 is negative, which marks a free row. Socket data goes into the matching entityData
     * row. When every row is taken, nothing is copied.
     */
    private void loadSlot(int equipId) {
        int freeSlot = -1;
        for (int row = 0; row < equipSlots.length; ++row) {
            if (equipSlots[row][0] < 0) {
                freeSlot = row;
                break;
            }
        }
        if (freeSlot >= 0) {
            // Copies 14 columns: column 0 is the equipment id and columns 6 onward are the
            // per-stat values read as stat + 6 elsewhere.
            for (int n = 0; n < 14; ++n) {
                equipSlots[freeSlot][n] = cellsA[currentLevel][equipId][n];
            }
            for (int n = 0; n < entityData[freeSlot].length; ++n) {
                entityData[freeSlot][n] = cellsB[currentLevel][equipId][n];
            }
        }
    }
    
    /**
     * Builds the preview value as the base stat for currentLevel, plus the selected stock item's
     * column stat + 6 and socket bonus, minus the equipped item's column and bonus. For example,
     * attack 50 with a new +12 item replacing a +8 one shows "54". Stats 5 to 7 go through
     * formatDynStr with one decimal, so a stored 1234 shows as "12.3".
     */
    private String getStatText(int stat) {
        int bonus = 0;
        if ((this.equipChoiceIndices[this.equipChoice.getSelected()] + sumBonus(0, stat)) >= 0) {
            bonus += equipSlots[equipChoiceIndices[equipChoice.getSelected()]][stat + 6] + this.sumBonus(0, stat);
        }
        if ((0 <= cellsA[currentLevel][this.equipMenu2.getSelected()][0] + this.sumBonus(1, stat))) {
            bonus -= cellsA[currentLevel][this.equipMenu2.getSelected()][stat + 6] + this.sumBonus(1, stat);
        }
        switch (stat) {
            default:
                return "";
            case 0:
                return new StringBuffer().append(maxHp[currentLevel] + bonus).append("").toString();
            case 1:
                return new StringBuffer().append(maxMp[currentLevel] + bonus).append("").toString();
            case 2:
                return new StringBuffer().append(attack[currentLevel] + bonus).append("").toString();
            case 3:
                return new StringBuffer().append(defense[currentLevel] + bonus).append("").toString();
            case 4:
                return new StringBuffer().append(agility[currentLevel] + bonus).append("").toString();
            case 5:
                return formatDynStr(hit[currentLevel] + bonus, 1);
            case 6:
                return formatDynStr(dodge[currentLevel] + bonus, 1);
            case 7:
                return formatDynStr(atkValues[currentLevel] + bonus, 1);
        }
    }
    
    /**
     * 16711680 is 0xFF0000, red, and 65280 is 0x00FF00, green. Green means the selected item gives
     * more of this stat than the equipped one, red means less, and black means equal. With no
     * selection, red is shown only when the equipped item currently adds a positive value.
     */
    private int getStatColor(int stat) {
        int color = 0;
        if (this.equipChoiceIndices[this.equipChoice.getSelected()] < 0) {
            if (0 < cellsA[currentLevel][this.equipMenu2.getSelected()][stat + 6]) {
                return 16711680;
            }
            return 0;
        }
        if ((equipSlots[equipChoiceIndices[equipChoice.getSelected()]][stat + 6] + this.sumBonus(0, stat)) > (cellsA[currentLevel][this.equipMenu2.getSelected()][stat + 6] + this.sumBonus(1, stat))) {
            color = 65280;
        } else if ((equipSlots[equipChoiceIndices[equipChoice.getSelected()]][stat + 6] + this.sumBonus(0, stat)) == (cellsA[currentLevel][this.equipMenu2.getSelected()][stat + 6] + this.sumBonus(1, stat))) {
            color = 0;
        } else {
            color = 16711680;
        }
        return color;
    }
    
    /**
     * side 0 reads the item selected in equipChoice and its sockets in entityData; any other side
     * reads the item equipped in the equipMenu2 row from cellsA and cellsB. equipData column 3
     * gives the number of socket entries to scan, and negative socket ids are skipped.
     */
    private int sumBonus(int side, int stat) {
        int count = 0;
        int bonus = 0;
        if (side == 0) {
            // Only rows after the first are treated as a real item here, so choice row 0 always
            // contributes no bonus.
            if (this.equipChoice.getSelected() > 0) {
                if (equipSlots[equipChoiceIndices[equipChoice.getSelected()]][0] < 0) {
                    count = 0;
                } else {
                    count = GameBase.equipData(equipSlots[equipChoiceIndices[equipChoice.getSelected()]][0], 3);
                }
            } else {
                count = 0;
            }
        } else if (cellsA[currentLevel][this.equipMenu2.getSelected()][0] < 0) {
            count = 0;
        } else {
            count = GameBase.equipData(cellsA[currentLevel][this.equipMenu2.getSelected()][0], 3);
        }
        if (count == 0) {
            return 0;
        }
        for (int n = 0; n < count; ++n) {
            int id = 0;
            if (side == 0) {
                id = entityData[equipChoiceIndices[equipChoice.getSelected()]][n];
            } else {
                id = cellsB[currentLevel][this.equipMenu2.getSelected()][n];
            }
            if (id >= 0) {
                // Column 2 packs two 1-based stat codes as tens and units, with their amounts in
                // columns 4 and 5. For example, pair 31 with stat 2 matches the tens digit 3 and
                // adds the column 4 amount. Because the check uses else-if, an item adds at most
                // one amount per stat.
                int statPair = GameBase.itemData(id, 2);
                int firstAmount = GameBase.itemData(id, 4);
                int secondAmount = GameBase.itemData(id, 5);
                int firstStat = statPair / 10;
                int secondStat = statPair % 10;
                if (firstStat == stat + 1) {
                    bonus += firstAmount;
                } else if (secondStat == stat + 1) {
                    bonus += secondAmount;
                }
            }
        }
        return bonus;
    }

    /**
     * Draws three gradient bars for red, green and blue, 24 pixels apart. Each bar has 32 steps of
     * width barStep, for shades 0 to 248 in steps of 8. A marker image then sits over the position
     * of the current channel value.
     */
    private void drawColorBars(Graphics g, int x, int y)
    {
        int spareX = 0;
        int level = 0;
        int spareY = 0;
        for (int bar = 0; bar < 3; ++bar) {
            int barX = x;
            int barY = y + bar * 24;
            for (int shade = 0; shade < 255; shade += 8) {
                switch (bar) {
                case 0:
                    g.setColor(shade, 0, 0);
                    level = GameBase.colorRed;
                    break;
                case 1:
                    g.setColor(0, shade, 0);
                    level = GameBase.colorGreen;
                    break;
                case 2:
                    g.setColor(0, 0, shade);
                    level = GameBase.colorBlue;
                }
                g.fillRect(barX, barY, super.barStep, 8);
                barX += super.barStep;
            }
            // level / 8 turns a 0 to 255 channel value into a step index, so colorRed 128 places
            // the marker 16 steps in, minus 2 pixels; anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(adImage, x + level / 8 * super.barStep - 2, barY - 6, 20);
        }
    }
    
    /**
     * Treats itemNames[0] as the title and the later non-empty entries as body lines joined with
     * newlines. Both are wrapped to width 190 and shown under screen code 61. When all entries are
     * empty, a fixed message fills both the title and the body.
     */
    private void showTasks() {
        int count = 0;

        for (int n = 0; n < itemNames.length; ++n) {
            if (itemNames[n].compareTo("") != 0) {
                ++count;
            }
        }
        if (count > 0) {
            String[] lines = new String[count];
            for (int n = 0; n < lines.length; ++n) {
                lines[n] = "";
            }
            int pos = 0;
            // The copy starts at 1 because entry 0 becomes the title, while the count above also
            // includes entry 0.
            for (int n = 1; n < itemNames.length; ++n) {
                if (itemNames[n].compareTo("") != 0) {
                    lines[pos] = itemNames[n];
                    pos++;
                }
            }
            StringBuffer body = new StringBuffer("");
            for (int n = 0; n < lines.length; ++n) {
                body.append(lines[n]);
                body.append("\n");
            }
            this.modeNames = GameBase.wrapText(itemNames[0], 190);
            this.bodyLines = GameBase.wrapText(body.toString(), 190);
            this.state = 61;
        } else {
            this.modeNames = GameBase.wrapText("\u5f53\u524d\u65e0\u4efb\u52a1", 190);
            this.bodyLines = GameBase.wrapText("\u5f53\u524d\u65e0\u4efb\u52a1", 190);
            this.state = 61;
        }
    }
    
    /**
     * First rebuilds the flag rows for the unit: hasIconA[unit][0..5] marks positive buff values,
     * blocked2[unit][0..5] marks negative ones, and blocked2[unit][6..7] marks positive buff
     * kinds. Units 0 to 2 read the ally tables and 3 to 5 read the enemy tables at unit - 3. The
     * flags are then drawn, and the per-unit rows and cursors must have at least six entries.
     */
    private void drawUnitIcons(Graphics g, int index) {
        int unit = index;
        GameScreen self = this;
        if (unit < 3) {
            for (int n = 0; n < 6; ++n) {
                ((GameScreen) self).hasIconA[unit][n] = false;
                if (allyBuffValues[unit][n] > 0) {
                    ((GameScreen) self).hasIconA[unit][n] = true;
                }
            }

            for (int n = 0; n < 6; ++n) {
                ((GameScreen) self).blocked2[unit][n] = false;
                if (allyBuffValues[unit][n] < 0) {
                    ((GameScreen) self).blocked2[unit][n] = true;
                }
            }

            ((GameScreen) self).blocked2[unit][6] = false;
            if (allyBuffKinds[unit][6] > 0) {
                ((GameScreen) self).blocked2[unit][6] = true;
            }
            ((GameScreen) self).blocked2[unit][7] = false;
            if (allyBuffKinds[unit][7] > 0) {
                ((GameScreen) self).blocked2[unit][7] = true;
            }
        } else {
            for (int n = 0; n < 6; ++n) {
                ((GameScreen) self).hasIconA[unit][n] = false;
                if (enemyBuffValues[unit - 3][n] > 0) {
                    ((GameScreen) self).hasIconA[unit][n] = true;
                }
            }

            for (int n = 0; n < 6; ++n) {
                ((GameScreen) self).blocked2[unit][n] = false;
                if (enemyBuffValues[unit - 3][n] < 0) {
                    ((GameScreen) self).blocked2[unit][n] = true;
                }
            }

            ((GameScreen) self).blocked2[unit][6] = false;
            if (enemyBuffKinds[unit - 3][6] > 0) {
                ((GameScreen) self).blocked2[unit][6] = true;
            }
            ((GameScreen) self).blocked2[unit][7] = false;
            if (enemyBuffKinds[unit - 3][7] > 0) {
                ((GameScreen) self).blocked2[unit][7] = true;
            }
        }
        // Indices below 3 draw every set flag at once, placed by enemies[index]. The positive
        // flags sit in a 3 by 2 grid and the blocked2 flags in a 4 by 2 grid, with 9-pixel cells
        // above the unit; nothing is drawn for a unit whose deadFlags entry is set.
        if (index < 3) {
            for (int n = 0; n < 6; ++n) {
                if (self.hasIconA[index][n] && !deadFlags[index]) {
                    GameBase.drawImage(g, (Image) addIcons.elementAt(n), enemies[index].posX - enemies[index].offsetX + 5 + (9 * (n % 3)), enemies[index].posY + enemies[index].offsetY - enemies[index].height - 18 + (9 * (n / 3)));
                }
            }

            for (int n = 0; n < 8; ++n) {
                if (self.blocked2[index][n] && !deadFlags[index]) {
                    GameBase.drawImage(g, (Image) events.elementAt(n), enemies[index].posX - enemies[index].offsetX + 5 + (9 * (n % 4)), enemies[index].posY + enemies[index].offsetY - enemies[index].height - 18 + (9 * (n / 4)));
                }
            }
        } else {
            // Indices 3 to 5 are placed by allies[index - 3] and show only one icon from each
            // group per call. That icon changes from call to call, so repeated redraws cycle
            // through the active effects.
            if (index >= 3 && index < 6 && !allies[index - 3].dead) {
                int[] buffCounts = new int[3];
                int[] debuffCounts = new int[3];
                for (int n = 0; n < 6; ++n) {
                    if (self.hasIconA[index][n]) {
                        int[] counter;
                        int slot;
                        counter = buffCounts;
                        slot = index - 3;
                        counter[slot] += 1;
                    }
                }

                for (int n = 0; n < 8; ++n) {
                    if (self.blocked2[index][n]) {
                        int[] counter;
                        int slot;
                        counter = debuffCounts;
                        slot = index - 3;
                        counter[slot] += 1;
                    }
                }

                // Show one icon at a time, stepping to the next set flag each call.
                if (buffCounts[index - 3] > 0) {
                    int[] cursors;
                    int cursorSlot;
                    cursors = self.iconCursorA;
                    cursorSlot = index;
                    cursors[cursorSlot] += 1;
                    // The cursor moves forward one and wraps at 6. The search then restarts at 0
                    // by setting n to -1 before the loop's increment. It always ends, because this
                    // branch runs only when at least one flag in the row is set.
                    if (cursors[cursorSlot] == 6) {
                        self.iconCursorA[index] = 0;
                    }
                    for (int n = self.iconCursorA[index]; n < 6; ++n) {
                        if (self.hasIconA[index][n]) {
                            self.iconCursorA[index] = n;
                            break;
                        } else if (n == 5) {
                            n = -1;
                        }
                    }

                    if (self.iconCursorA[index] >= 0 && !allies[index - 3].dead) {
                        GameBase.drawImage(g, (Image) addIcons.elementAt(self.iconCursorA[index]), allies[index - 3].posX - 9, allies[index - 3].posY - allies[index - 3].height - 9);
                    }
                }

                if (debuffCounts[index - 3] > 0) {
                    int[] cursors;
                    int cursorSlot;
                    cursors = self.iconCursorB;
                    cursorSlot = index;
                    cursors[cursorSlot] += 1;
                    // The same rotation as above, over the eight blocked2 flags, wrapping at 8.
                    if (cursors[cursorSlot] == 8) {
                        self.iconCursorB[index] = 0;
                    }

                    for (int n = self.iconCursorB[index]; n < 8; ++n) {
                        if (self.blocked2[index][n]) {
                            self.iconCursorB[index] = n;
                            break;
                        } else if (n == 7) {
                            n = -1;
                        }
                    }

                    if (self.iconCursorB[index] >= 0) {
                        GameBase.drawImage(g, (Image) events.elementAt(self.iconCursorB[index]), allies[index - 3].posX + 1, allies[index - 3].posY - allies[index - 3].height - 9);
                    }
                }
            }
        }
    }
    
	/**
	 * Tiles the background image every 21 pixels from x + 6, using one extra tile so the last
	 * partial tile covers the remainder. Clipping to width by 28 trims the overflow; width 100,
	 * for example, draws 5 tiles. Cap images go at both ends, and the clip is then reset to the
	 * full screen, not to any clip the caller had set.
	 */
	public final void drawPanel(Graphics g, int x, int y, int width) {
		int tiles = width / 21 + 1;

		g.setClip(x, y, width, 28);
		for (int n = 0; n < tiles; ++n) {
			g.drawImage(feedbackImage2, x + 6 + n * 21, y + 2, 0);
		}

		g.drawImage(capImage, x, y, 0);
		g.drawImage(capImage, x + width - 6, y, 0);
		g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
	}
	
	/**
	 * infoText must be non-null before this runs; it is wrapped to the screen width minus 60,
	 * drawn from y 10, and moved down one lineHeight per line on screenGraphics.
	 */
	private void drawInfoText() {
		String[] lines = GameBase.wrapText(infoText, GameBase.screenWidth - 60);
		for(int line = 0; line < lines.length; line++) {
			GameBase.drawText(screenGraphics, lines[line], 20, 10+GameBase.lineHeight*line, 0x4c3818, GameBase.textOutline, true, 0);
		}
	}
	
	/**
	 * Draws the notice lines the same way as drawInfoText. Two fixed labels are then drawn at the
	 * bottom-left corner and 50 pixels in from the bottom-right corner, matching the two soft
	 * keys.
	 */
	private void drawRetryButtons() {
		for(int line = 0; line < noticeLines.length; line++) {
			GameBase.drawText(screenGraphics, noticeLines[line], 20, 10+GameBase.lineHeight*line, 0x4c3818, GameBase.textOutline, true, 0);
		}
		
		GameBase.drawText(screenGraphics, "\u91cd\u8bd5", 10, GameBase.screenHeight - 20, 0x4c3818, GameBase.textOutline, true, 0);
		GameBase.drawText(screenGraphics, "\u8fd4\u56de", GameBase.screenWidth - 50, GameBase.screenHeight - 20, 0x4c3818, GameBase.textOutline, true, 0);
	}

    // Opens the purchase dialog for the given kind and option.
    public final void startPurchase(int kind, int option) {
        // Any earlier dialog is dropped first, so each call starts a new one.
        inputLocked = 0;
        if (dialog != null) {
            dialog = null;
        }
        currentScene = kind;
        menuIndex = option;
        // The screen to return to is kept in pageKind; a repeat call while screen 100 is already
        // showing leaves the earlier screen recorded.
        if (state != 100) {
            pageKind = state;
        }
        // Only kind 1 with option 1, kind 2 with option 0, and kinds 3 and 6 create a dialog. The
        // message below reads dialog fields without a null check, so other combinations throw a
        // NullPointerException there.
        switch (kind) {
            case 1:
                switch (menuIndex) {
                    case 1:
                        dialog = new CrackTask(1);
                        pendingText = new StringBuffer().append("\u4e00\u6b21\u6027\u8d2d\u4e70\u5173\u5361\uff01").append(Store.unlockPriceText)
                                .toString();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (menuIndex) {
                    case 0:
                        dialog = new CrackTask(2);
                        pendingText = new StringBuffer().append("\u7acb\u5373\u8d2d\u4e7020000\u91d1\u94b1\uff0c")
                                .append(Store.itemPriceText).toString();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                dialog = new CrackTask(3);
                pendingText = new StringBuffer().append("\u5f00\u542f\u6b63\u7248\u9a8c\u8bc1\uff01").append(Store.unlockPriceText).toString();
                break;
            case 6:
                dialog = new CrackTask(6);
                pendingText = new StringBuffer().append("\u539f\u5730\u590d\u6d3b\uff0c\u8840\u84dd\u5168\u6ee1\uff01")
                        .append(Store.itemPriceText).toString();
                break;
            default:
                break;
        }
        // The final text joins pendingText with the dialog's recorded count at its current index
        // and the count still needed (required minus recorded). It is wrapped to the screen width
        // minus 40 and then shown under screen code 100.
        errorMessages = GameBase.wrapText(new StringBuffer().append(pendingText).append("\uff08\u60a8\u5df2\u7ecf\u7834\u89e3").append(dialog.sentCounts[dialog.index])
                .append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u7834\u89e3").append(dialog.required - dialog.sentCounts[dialog.index])
                .append("\u6761\u77ed\u4fe1\u3002\uff09").toString(), GameBase.screenWidth - 40);
        state = 100;
    }
	
	/**
	 * Six icons for the positive flags in hasIconA, looked up by flag column.
	 */
	private static Vector addIcons = new Vector(6);
	
	/**
	 * Eight icons for the blocked2 flags, looked up by flag column.
	 */
	private static Vector events = new Vector(8);
	
	private Image capImage;
	
	private Image feedbackImage2;

    static PackedResources fontSet;

    private Menu listMenu;
    private Menu itemMenu;
    private int[][] equipSlots;
    private int[][] entityData;

    /**
     * Screen code that selects the current mode; this code sets 32, 59, 61 and 100.
     */
    private byte state;

    /**
     * Rows of [itemId, count]; getStock reads from this table for item categories 0, 1, 5, 6, 7
     * and 9.
     */
    private int[][] doorGrid;
    private int[][] itemGrid;
    private int[][] gemStock;

    private int[][] entries;

    /**
     * Indexed by level, then equipment row, then column. Column 0 is the equipment id, with a
     * negative value meaning empty, and columns 6 onward hold stat values. cellsB holds the
     * matching socket item ids.
     */
    private int[][][] cellsA;
    private int[][][] cellsB;
    private int currentLevel;

    private int labelIndex;

    private Menu equipMenu2;
    private Menu equipChoice;
    /**
     * Maps each equipChoice row to a row of equipSlots; a negative value means the row has no
     * item.
     */
    private int[] equipChoiceIndices;
    
    private Menu cancelButton;
    /**
     * Recipe index for each row of the compose menu; null when no recipe is known.
     */
    private int[] cancelValues;
    private int cancelIndex;
    private int cancelSelected;
    private String[] cancelLabels;

    private String[] modeNames;
    private String[] bodyLines;

    int menuIndex;
    
    /**
     * The icon index last shown for each unit, carried between draw calls so the rotating display
     * moves on.
     */
    private int[] iconCursorA;
    private int[] iconCursorB;
    
    private int[] composeIds;
    
    static Image iconImage;
    
    /**
     * Three units by eight effects. The value tables mark buffs when positive and debuffs when
     * negative, while the kind tables feed blocked2 columns 6 and 7 when positive.
     */
    static byte[][] allyBuffKinds = new byte[3][8];
    static int[][] allyBuffValues = new int[3][8];
    static byte[][] enemyBuffKinds = new byte[3][8];
    static int[][] enemyBuffValues = new int[3][8];
    
    /**
     * Rebuilt on every drawUnitIcons call, so it holds only the flags from the most recent draw of
     * each unit.
     */
    private boolean[][] hasIconA;
    
    private boolean[][] blocked2;

    /**
     * The screen code that was active before the purchase dialog opened.
     */
    private byte pageKind;
    
    /**
     * Per-level stat arrays indexed by currentLevel; the stats 5 to 7 arrays are shown through
     * formatDynStr, which drops the last digit and shows one decimal.
     */
    static int[] maxHp = new int[6];
    static int[] maxMp = new int[6];
    private static int[] agility = new int[6];
    static int[] hit = new int[6];
    static int[] dodge = new int[6];
    static int[] atkValues = new int[6];

    static int[] attack = new int[6];
    static int[] defense = new int[6];

    static int[] partyStats = new int[3];
    static int[] partyBonuses = new int[3];
    static int[] partyCounts = new int[3];
    static int[] partyMarks = new int[3];
    static boolean partyChanged = false;
    static String[] partyNames = new String[3];
    static String[] partyTitles = new String[3];
    static boolean[] partyReady = new boolean[3];
    static int selectedMember;
    static int memberCount;

    int currentScene;
    private static String pendingText = null;
    
    /**
     * Cleared each time startPurchase opens a dialog.
     */
    private static int inputLocked = 0;
    
    private static String[] errorMessages = null;
    
    private CrackTask dialog;
    
    static int[] itemIds3;

    static int[] aliveHeroes;
    static Unit[] enemies;
    static Unit[] allies;
    
    static Image mapImage;
    
    private static String infoText = null;
    
    private static String[] noticeLines = null;

    private String[] itemNames;

    /**
     * Entries 0 to 2 hide the unit icons drawn for indices below 3 in drawUnitIcons.
     */
    static boolean[] deadFlags = new boolean[6];
    static boolean demoMode;
    
    static Image adImage;
    
    private Graphics screenGraphics;
}
