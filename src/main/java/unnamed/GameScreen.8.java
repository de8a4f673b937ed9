/*
 * Manages a party's inventory, equipment, skills and HP/MP, and builds the menus that list them.
 * Four bags hold rows of [item id, count]: findSlot places or finds an item's row, and counts are
 * capped at 99. Equipment rewards get rolled stats, and sortSlots then keeps occupied slots ahead
 * of empty ones, moving their parallel entity rows with them. Each menu builder drops the map
 * image and scroller and runs the garbage collector before loading the menu backgrounds, then sets
 * state to switch views. enterScreen loads a banner and, optionally, a particle effect, then sets
 * state and nextMode.
 */
package unnamed;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {
    private String mapName;
    /**
     * View selector that the menu builders and enterScreen set. While it is 30, addItem and
     * addReward do not show their "bag full" and "limit reached" notices.
     */
    private byte state;
    static GameData gameData;
    static Image mapImage;
    /**
     * Map tiles, which filterCategory passes to TileScroller.render with scrollX and scrollY when
     * it rebuilds the map view.
     */
    private byte[][] tileData;
    private static int scrollX;
    private static int scrollY;
    private TileScroller mapView;
    static Image cachedImage;
    private Image bannerImage;
    private Image dialogPortrait;
    /**
     * Per-member arrays indexed by party slot 0..5. resetSlot copies maxHp and maxMp into hp and
     * mp for one slot.
     */
    private static int[] hp = new int[6];
    static int[] maxHp = new int[6];
    static int[] mp = new int[6];
    static int[] maxMp = new int[6];
    static int[] partyValues = new int[6];
    static int[] partyCounters = new int[6];
    static boolean[] deadFlags = new boolean[6];
    /**
     * Indexed [member][skill slot] in parallel with skillIds. learnSkill seeds an entry with level
     * times 30 and forgetSkill sets it back to zero.
     */
    static int[][] skillExp = new int[6][5];
    /**
     * The four bags share one layout: column 0 is the item id, negative when the row is free, and
     * column 1 is the count. itemAttr(id, 1) picks the bag: 0,1,5,6,7,9 and 10 go to doorGrid, 2
     * and 4 to gemStock, 3 to entries and 8 to itemGrid.
     */
    private int[][] doorGrid;
    private int[][] itemGrid;
    private int[][] gemStock;
    private int[][] entries;
    private Image backgroundImage2;
    private Menu itemMenu2;
    /**
     * Bag selector read by buildDetailMenu. currentCategory is the one filterCategory sets from
     * its argument.
     */
    private int category;
    private int currentCategory;
    /**
     * Row index, within the selected bag, of the first item in the menu just built.
     */
    private int selectedIndex2;
    private Menu buyEquipMenu;
    private Menu buyListMenu;
    private Menu sellListMenu;
    /**
     * Item ids in the same order as the labels of the most recently built menu.
     */
    private int[] itemIds2;
    private Menu continueButton;

    /**
     * Particle state for enterScreen. The five arrays each hold 15 entries, one per particle, and
     * are allocated only when effectKind is non-zero.
     */
    private int effectType;
    private int effectFrame;
    private int effectKind;
    private int[] effectX;
    private int[] effectTargetX;
    private int[] effectSpeed;
    private int[] effectY;
    private int[] effectTargetY;

    /**
     * Per member, the skill ids held in each slot, with -1 marking a free slot. skillCounts tracks
     * how many slots are occupied.
     */
    byte[][] skillIds;
    private byte[] skillCounts;
    /**
     * Equipment rows of 14 stat values each. Column 0 is negative for an empty row and is also the
     * sort key. entityData holds rows parallel to these, and sortSlots always swaps the two
     * together.
     */
    private int[][] equipSlots;
    private int[][] entityData;

    private Image backgroundImage3;
    /**
     * When false, addReward looks for a free equipment row only among the first 30.
     */
    private boolean expandedEquip;
    private boolean[][] blocked2;

    /**
     * Builds the equipment purchase menu from item ids, labelling each with its itemNames entry.
     * Dropping the map image and view before System.gc frees memory before the menu images load.
     */
    private void buildMenu(final int[] items) {
        mapImage = null;
        mapView = null;
        System.gc();
        backgroundImage3 = readImage("/gn.png");
        try {
            // If this load fails the exception is ignored, and backgroundImage2 keeps whatever
            // image it held before.
            backgroundImage2 = Image.createImage("/gameMeun.png");
        } catch (final Exception ex) {
        }
        // busy stays true while the menu is being rebuilt and is cleared once buyEquipMenu exists.
        busy = true;
        int count = 0;
        count = items.length;

        itemIds2 = new int[count];
        final String[] labels = new String[count];
        // This replaces the array just allocated, so itemIds2 becomes the caller's own array and
        // any later change the caller makes shows through.
        itemIds2 = items;
        for (int i = 0; i < count; ++i) {
            labels[i] = itemNames[items[i]];
        }
        buyEquipMenu = new Menu("", labels, 2, 37, 5, 1, 180);
        busy = false;
        state = 40;
    }

    /**
     * Builds the purchase list for the bag chosen by the category field. Each label is the item's
     * itemLabels entry followed by itemAttr(id, 3). itemIds must be non-empty, because itemIds2[0]
     * is read to set selectedIndex2.
     */
    private void buildDetailMenu(final int[] itemIds) {
        mapImage = null;
        mapView = null;
        System.gc();
        busy = true;
        final int count = itemIds.length;
        backgroundImage3 = readImage("/gn.png");
        try {
            backgroundImage2 = Image.createImage("/gameMeun.png");
        } catch (final Exception ex) {
        }
        itemIds2 = new int[count];
        final String[] labels = new String[count];
        itemIds2 = itemIds;
        for (int i = 0; i < count; ++i) {
            labels[i] = itemLabels[itemIds[i]] + itemAttr(itemIds[i], 3);
        }
        buyListMenu = new Menu("", labels, 2, 37, 5, 1, 180);
        // Maps category to its bag with the same grouping addItem uses, except that 10 is absent.
        // For any category outside 0..9, selectedIndex2 is left unchanged.
        switch (this.category) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9: {
                this.selectedIndex2 = indexOfEntry(this.doorGrid, this.itemIds2[0]);
                break;
            }
            case 2:
            case 4: {
                this.selectedIndex2 = indexOfEntry(this.gemStock, this.itemIds2[0]);
                break;
            }
            case 3: {
                this.selectedIndex2 = indexOfEntry(this.entries, this.itemIds2[0]);
                break;
            }
            case 8: {
                this.selectedIndex2 = indexOfEntry(this.itemGrid, this.itemIds2[0]);
                break;
            }
        }
        busy = false;
        state = 39;
    }

    /**
     * Builds the sell list for one bag. If the bag holds nothing, it restores the map and shows a
     * notice that there is nothing to sell. Otherwise it frees the map and lists every occupied
     * row, and continueButton is cleared on both paths.
     */
    private void filterCategory(final int category) {
        this.continueButton = null;
        this.currentCategory = category;
        int[][] source = null;
        switch (this.currentCategory) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9: {
                source = this.doorGrid;
                break;
            }
            case 2:
            case 4: {
                source = this.gemStock;
                break;
            }
            case 3: {
                source = this.entries;
                break;
            }
            case 8: {
                source = this.itemGrid;
                break;
            }
        }
        int wrote = 0;
        // n is reset to 0 on every pass, so only column 0, the id, is tested. Example: ids {4, -1,
        // 7} give wrote = 2.
        for (int n = 0, i = 0; i < source.length; ++i, n = 0) {
            if (source[i][n] >= 0) {
                ++wrote;
            }
        }
        // Empty bag: reload the map image if it was dropped, and rebuild a 16x16 TileScroller at
        // the saved scroll position, so the view can return to the map.
        if (wrote == 0) {
            if (GameScreen.mapImage == null) {
                loadMapImage(this.mapName);
            }
            if (this.mapView == null) {
                this.mapView = new TileScroller(16, 16);
                this.mapView.render(this.tileData, GameScreen.scrollX, GameScreen.scrollY);
            }
            if (this.sellListMenu != null) {
                this.sellListMenu = null;
            }
            this.backgroundImage2 = null;
            this.backgroundImage3 = null;
            this.state = 11;
            this.showNotice("提示:\n物品数量为零，没有可以出售的物品。", 3000);
            return;
        }
        // state is set to -10 while the list is rebuilt, and becomes 41 only after the menu is
        // ready.
        this.state = -10;
        GameScreen.mapImage = null;
        this.mapView = null;
        System.gc();
        final String[] labels = new String[wrote];
        this.itemIds2 = new int[wrote];
        int i = 0;
        // Copies occupied rows in bag order, so labels and itemIds2 stay index-aligned. For ids
        // {4, -1, 7}, this yields itemIds2 {4, 7}.
        for (int j = 0; j < source.length; ++j) {
            if (source[j][0] != -1) {
                labels[i] = itemLabels[source[j][0]];
                this.itemIds2[i] = source[j][0];
                ++i;
            }
        }
        if (this.sellListMenu != null) {
            this.sellListMenu = null;
        }
        this.sellListMenu = new Menu("", labels, 2, 37, 5, 1, 180);
        switch (this.currentCategory) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9: {
                this.selectedIndex2 = indexOfEntry(this.doorGrid, this.itemIds2[0]);
                break;
            }
            case 2:
            case 4: {
                this.selectedIndex2 = indexOfEntry(this.gemStock, this.itemIds2[0]);
                break;
            }
            case 3: {
                this.selectedIndex2 = indexOfEntry(this.entries, this.itemIds2[0]);
                break;
            }
            case 8: {
                this.selectedIndex2 = indexOfEntry(this.itemGrid, this.itemIds2[0]);
                break;
            }
        }
        // Backgrounds are reloaded only if both are missing, so an earlier menu's images are
        // reused.
        if (this.backgroundImage3 == null && this.backgroundImage2 == null) {
            this.backgroundImage3 = readImage("/gn.png");
            try {
                this.backgroundImage2 = Image.createImage("/gameMeun.png");
            } catch (final Exception ex) {
            }
        }
        this.state = 41;
    }

    /**
     * Revives party member n by clearing the dead flag and refilling HP and MP to their maximums.
     * An index outside 0..5 is ignored.
     */
    private static void resetSlot(final int n) {
        try {
            if (n < 0 || n >= GameScreen.hp.length) {
                return;
            }
            GameScreen.deadFlags[n] = false;
            GameScreen.hp[n] = GameScreen.maxHp[n];
            GameScreen.mp[n] = GameScreen.maxMp[n];
        } catch (final Exception ex) {
        }
    }

    // Index of the row holding the id, else of the first free row, else -1.
    private static int findSlot(final int[][] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i][0] == n) {
                return i;
            }
        }
        for (int i = 0; i < array.length; ++i) {
            if (array[i][0] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives equipment n. It takes the first empty row, limited to the first 30 unless
     * expandedEquip is set, and fills 14 stats from statValue(n, i). With b2 the base values are
     * copied exactly; otherwise they are rolled. If no row is free, b is cleared so the "obtained"
     * notice is suppressed, and the "equipment bag full" notice is shown unless state is 30.
     */
    private void addReward(final int n, boolean b, final boolean b2) {
        busy = true;
        int n2 = -1;
        if (this.expandedEquip) {
            for (int i = 0; i < this.equipSlots.length; ++i) {
                if (this.equipSlots[i][0] < 0) {
                    n2 = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < 30; ++i) {
                if (this.equipSlots[i][0] < 0) {
                    n2 = i;
                    break;
                }
            }
        }
        if (n2 >= 0) {
            if (b2) {
                for (int i = 0; i < 14; ++i) {
                    this.equipSlots[n2][i] = statValue(n, i);
                }
            } else {
                // Each stat is rolled up (likely) or down from its base value.
                for (int i = 0; i < 14; ++i) {
                    final int statValue = statValue(n, i);
                    final int[] array = this.equipSlots[n2];
                    final int n3 = i;
                    final int n4 = i;
                    final int n5 = statValue;
                    int n6 = 0;
                    // Stat 3 gains 0 to 2 from two separate chance calls. Stats 6 to 13 change by
                    // a percentage of their base: base 50 with randomInt returning 30 gives
                    // 50*30/100 = 15. Stats 0 to 2 and 5 never change, and stat 4 changes only in
                    // the else branch.
                    if (chance(8000)) {
                        if (n4 == 3) {
                            if (chance(1000)) {
                                ++n6;
                            }
                            if (chance(500)) {
                                ++n6;
                            }
                        }
                        if (n4 == 6) {
                            n6 = n5 * randomInt(0, 20) / 100;
                        }
                        if (n4 == 7) {
                            n6 = n5 * randomInt(0, 20) / 100;
                        }
                        if (n4 == 8) {
                            n6 = n5 * randomInt(0, 30) / 100;
                        }
                        if (n4 == 9) {
                            n6 = n5 * randomInt(0, 40) / 100;
                        }
                        if (n4 == 10) {
                            n6 = n5 * randomInt(0, 60) / 100;
                        }
                        if (n4 == 11) {
                            n6 = n5 * randomInt(0, 60) / 100;
                        }
                        if (n4 == 12) {
                            n6 = n5 * randomInt(0, 60) / 100;
                        }
                        if (n4 == 13) {
                            n6 = n5 * randomInt(0, 60) / 100;
                        }
                    } else {
                        if (n4 == 3) {
                            if (chance(1000)) {
                                ++n6;
                            }
                            if (chance(500)) {
                                ++n6;
                            }
                        }
                        if (n4 == 4) {
                            n6 = n5 * randomInt(0, 20) / 100;
                        }
                        if (n4 == 6) {
                            n6 = n5 * randomInt(0, 20) / 100;
                        }
                        if (n4 == 7) {
                            n6 = n5 * randomInt(0, 20) / 100;
                        }
                        if (n4 == 8) {
                            n6 = n5 * randomInt(0, 10) / 100;
                        }
                        if (n4 == 9) {
                            n6 = n5 * randomInt(0, 10) / 100;
                        }
                        if (n4 == 10) {
                            n6 = n5 * randomInt(0, 50) / 100;
                        }
                        if (n4 == 11) {
                            n6 = n5 * randomInt(0, 50) / 100;
                        }
                        if (n4 == 12) {
                            n6 = n5 * randomInt(0, 50) / 100;
                        }
                        if (n4 == 13) {
                            n6 = n5 * randomInt(0, 50) / 100;
                        }
                        // Here the change is negated, so with the numbers above the stat becomes
                        // 35. In the first branch it becomes 65.
                        n6 = -n6;
                    }
                    array[n3] = statValue + n6;
                }
            }
        } else {
            b = false;
            if (this.state != 30) {
                this.showNotice("装备包已满,无法得到新装备,注意清理", 3000);
            }
        }
        // Sorting runs even when nothing was added, which leaves the slots ordered either way.
        this.sortSlots();
        busy = false;
        if (b) {
            this.showNotice("提示:\n得到" + itemNames[n], 3000);
        }
    }

    /**
     * Empties equipment row n and its entityData row by setting every cell to -1. sortSlots then
     * moves the emptied row to the end.
     */
    private void clearSlot(final int n) {
        int n2 = -1;
        for (int i = 0; i < this.equipSlots.length; ++i) {
            if (this.equipSlots[n][0] >= 0) {
                n2 = i;
            }
        }
        if (n2 >= 0) {
            for (int i = 0; i < this.equipSlots[n].length; ++i) {
                this.equipSlots[n][i] = -1;
            }
            for (int i = 0; i < this.entityData[n].length; ++i) {
                this.entityData[n][i] = -1;
            }
        }
        this.sortSlots();
    }

    // Sorts the slots by id; empty slots are marked 1024 so they end up last.
    private void sortSlots() {
        // Empty rows are marked 1024 so that, sorted by column 0, they come after every occupied
        // row. They are reset to -1 afterwards. Example: ids {5, -1, 2} become {5, 1024, 2}, then
        // sort to {2, 5, 1024}, and end as {2, 5, -1}.
        for (int i = 0; i < this.equipSlots.length; ++i) {
            if (this.equipSlots[i][0] == -1) {
                this.equipSlots[i][0] = 1024;
            }
        }
        // Selection sort: each pass finds the smallest id from j onward and swaps that row into j.
        // The equipSlots and entityData row references are swapped together, so each entityData
        // row stays with its item.
        for (int j = 0; j < this.equipSlots.length - 1; ++j) {
            final int[] array = this.equipSlots[j];
            final int[] array2 = this.entityData[j];
            int n = j;
            int[] array3 = array;
            int[] array4 = array2;
            for (int k = j + 1; k < this.equipSlots.length; ++k) {
                if (this.equipSlots[k][0] < array3[0]) {
                    array3 = this.equipSlots[k];
                    array4 = this.entityData[k];
                    n = k;
                }
            }
            this.equipSlots[n] = this.equipSlots[j];
            this.entityData[n] = this.entityData[j];
            this.equipSlots[j] = array3;
            this.entityData[j] = array4;
        }
        for (int l = 0; l < this.equipSlots.length; ++l) {
            if (this.equipSlots[l][0] == 1024) {
                for (int k = 0; k < this.equipSlots[l].length; ++k) {
                    this.equipSlots[l][k] = -1;
                }
                // Only the first 6 entityData columns are cleared here, while clearSlot clears
                // every column.
                for (int k = 0; k < 6; ++k) {
                    this.entityData[l][k] = -1;
                }
            }
        }
    }

    /**
     * Adds n2 of item n to the bag that itemAttr(n, 1) selects. It uses the row already holding n,
     * or else the first free row. Each count is capped at 99: 95 plus 10 stores 99. A row already
     * at 99, or a bag with no free row, clears b and shows a notice unless state is 30. An
     * attribute outside the listed cases changes nothing.
     */
    private void addItem(final int n, final int n2, boolean b) {
        int n3 = 0;
        final int itemAttr = itemAttr(n, 1);
        switch (itemAttr) {
            default: {
                break;
            }
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10: {
                n3 = findSlot(this.doorGrid, n);
                if (n3 >= 0) {
                    if (this.doorGrid[n3][1] >= 99) {
                        this.doorGrid[n3][1] = 99;
                        b = false;
                        if (this.state != 30) {
                            this.showNotice("该物品已达上限", 3000);
                        }
                    } else {
                        // Writing the id also claims the row when findSlot returned a free one,
                        // since a free row's id is negative.
                        this.doorGrid[n3][0] = n;
                        final int[] array = this.doorGrid[n3];
                        final int n4 = 1;
                        array[n4] += n2;
                        if (this.doorGrid[n3][1] >= 99) {
                            this.doorGrid[n3][1] = 99;
                        }
                    }
                } else {
                    b = false;
                    if (this.state != 30) {
                        this.showNotice("道具包已满,无法得到新物品,注意清理", 3000);
                    }
                }
                break;
            }
            case 8: {
                n3 = findSlot(this.itemGrid, n);
                if (n3 >= 0) {
                    if (this.itemGrid[n3][1] >= 99) {
                        this.itemGrid[n3][1] = 99;
                        b = false;
                        if (this.state != 30) {
                            this.showNotice("该物品已达上限", 3000);
                        }
                    } else {
                        this.itemGrid[n3][0] = n;
                        final int[] array2 = this.itemGrid[n3];
                        final int n5 = 1;
                        array2[n5] += n2;
                        if (this.itemGrid[n3][1] >= 99) {
                            this.itemGrid[n3][1] = 99;
                        }
                    }
                } else {
                    b = false;
                    if (this.state != 30) {
                        this.showNotice("任务包已满,无法得到新物品,注意清理", 3000);
                    }
                }
                break;
            }
            case 2:
            case 4: {
                n3 = findSlot(this.gemStock, n);
                if (n3 >= 0) {
                    if (this.gemStock[n3][1] >= 99) {
                        this.gemStock[n3][1] = 99;
                        b = false;
                        if (this.state != 30) {
                            this.showNotice("该物品已达上限", 3000);
                        }
                    } else {
                        this.gemStock[n3][0] = n;
                        final int[] array3 = this.gemStock[n3];
                        final int n6 = 1;
                        array3[n6] += n2;
                        if (this.gemStock[n3][1] >= 99) {
                            this.gemStock[n3][1] = 99;
                        }
                    }
                } else {
                    b = false;
                    if (this.state != 30) {
                        this.showNotice("材料包已满,无法得到新物品,注意清理", 3000);
                    }
                }
                break;
            }
            case 3: {
                n3 = findSlot(this.entries, n);
                if (n3 >= 0) {
                    if (this.entries[n3][1] >= 99) {
                        this.entries[n3][1] = 99;
                        b = false;
                        if (this.state != 30) {
                            this.showNotice("该物品已达上限", 3000);
                        }
                    } else {
                        this.entries[n3][0] = n;
                        final int[] array4 = this.entries[n3];
                        final int n7 = 1;
                        array4[n7] += n2;
                        if (this.entries[n3][1] >= 99) {
                            this.entries[n3][1] = 99;
                        }
                    }
                } else {
                    b = false;
                    if (this.state != 30) {
                        this.showNotice("宝石包已满,无法得到新物品,注意清理", 3000);
                    }
                }
                break;
            }
        }
        if (b) {
            // Shown only when b survived: the caller asked for it and no limit or full-bag case
            // cleared it.
            this.showNotice("提示:\n得到" + n2 + "个" + itemLabels[n], 3000);
        }
    }

    /**
     * Subtracts n2 of item n from the bag chosen by itemAttr(n, 1). A row whose count drops to
     * zero or below is reset to id -1 and count 0, which frees it for findSlot. When findSlot
     * returns -1, b is cleared and a "no such item" notice is shown.
     */
    private void removeItem(final int n, final int n2, boolean b) {
        int n3 = 0;
        final int itemAttr = itemAttr(n, 1);
        switch (itemAttr) {
            default: {
                break;
            }
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10: {
                n3 = findSlot(this.doorGrid, n);
                if (n3 >= 0) {
                    final int[] array = this.doorGrid[n3];
                    final int n4 = 1;
                    array[n4] -= n2;
                    if (this.doorGrid[n3][1] <= 0) {
                        this.doorGrid[n3][0] = -1;
                        this.doorGrid[n3][1] = 0;
                    }
                } else {
                    b = false;
                    this.showNotice("没有这个物品", 3000);
                }
                break;
            }
            case 8: {
                n3 = findSlot(this.itemGrid, n);
                if (n3 >= 0) {
                    final int[] array2 = this.itemGrid[n3];
                    final int n5 = 1;
                    array2[n5] -= n2;
                    if (this.itemGrid[n3][1] <= 0) {
                        this.itemGrid[n3][0] = -1;
                        this.itemGrid[n3][1] = 0;
                    }
                } else {
                    b = false;
                    this.showNotice("没有这个物品", 3000);
                }
                break;
            }
            case 2:
            case 4: {
                n3 = findSlot(this.gemStock, n);
                if (n3 >= 0) {
                    final int[] array3 = this.gemStock[n3];
                    final int n6 = 1;
                    array3[n6] -= n2;
                    if (this.gemStock[n3][1] <= 0) {
                        this.gemStock[n3][0] = -1;
                        this.gemStock[n3][1] = 0;
                    }
                } else {
                    b = false;
                    this.showNotice("没有这个物品", 3000);
                }
                break;
            }
            case 3: {
                n3 = findSlot(this.entries, n);
                if (n3 >= 0) {
                    final int[] array4 = this.entries[n3];
                    final int n7 = 1;
                    array4[n7] -= n2;
                    if (this.entries[n3][1] <= 0) {
                        this.entries[n3][0] = -1;
                        this.entries[n3][1] = 0;
                    }
                } else {
                    b = false;
                    this.showNotice("没有这个物品", 3000);
                }
                break;
            }
        }
        if (b) {
            this.showNotice("提示:\n失去" + n2 + "个" + itemLabels[n], 3000);
        }
    }

    /**
     * Teaches skill n2 to member n at level n3, storing it in the first free slot with skillExp
     * set to n3 * 30 (level 2 gives 60). The free-slot check comes first, so a member with no free
     * slot gets the "skills full" notice even if the skill is already known. Returns true only
     * when the skill was stored. itemMenu2 is refreshed in every case.
     */
    private boolean learnSkill(final int n, final int n2, boolean b, final int n3) {
        boolean b2 = false;
        int n4 = -1;
        for (int i = 0; i < this.skillIds[n].length; ++i) {
            if (this.skillIds[n][i] == -1) {
                n4 = i;
                break;
            }
        }
        if (n4 != -1) {
            int n5 = -1;
            for (int j = 0; j < this.skillIds[n].length; ++j) {
                if (this.skillIds[n][j] == n2) {
                    n5 = j;
                    break;
                }
            }
            if (n5 == -1) {
                this.skillIds[n][n4] = (byte) n2;
                final byte[] array = this.skillCounts;
                final int n6 = n;
                ++array[n6];
                GameScreen.skillExp[n][n4] = n3 * 30;
                b2 = true;
            } else {
                b = false;
                this.showNotice("提示:\n该技能已拥有", 3000);
            }
        } else {
            b = false;
            this.showNotice("提示:\n技能已学满", 3000);
        }
        if (b) {
            this.showNotice("提示:\n" + NameTable.names[n] + "习得" + n3 + "级", 3000);
        }
        if (this.itemMenu2 != null) {
            this.itemMenu2.refresh();
        }
        return b2;
    }

    /**
     * n2 is a slot index, not a skill id. Slot 0 is always refused. An occupied slot is emptied,
     * the member's skillCounts entry drops by one, and its experience is zeroed. The notice shows
     * when b is set, even if the slot was already empty.
     */
    private void forgetSkill(final int n, final int n2, boolean b) {
        if (n2 == 0) {
            this.showNotice("提示:\n该技能不能放弃", 3000);
            return;
        }
        if (this.skillIds[n][n2] != -1) {
            this.skillIds[n][n2] = -1;
            final byte[] array = this.skillCounts;
            final int n3 = n;
            --array[n3];
            GameScreen.skillExp[n][n2] = 0;
        }
        if (b) {
            this.showNotice("提示:\n该技能已放弃", 3000);
        }
    }

    /**
     * Prepares a transition: it drops the map image, loads the banner from path s if it is given,
     * and records effect type n. A non-zero effectKind also loads the effect image and seeds 15
     * particles. Finally it resets effectFrame and sets nextMode to 4 and state to 24.
     */
    private void enterScreen(final String s, final int n, final int effectKind) {
        this.effectKind = 0;
        this.effectKind = effectKind;
        GameScreen.mapImage = null;
        System.gc();
        if (s != null) {
            this.bannerImage = readImage(s);
        }
        if (this.effectKind != 0) {
            this.dialogPortrait = readImage("/xiaoguo.png");
            this.effectX = new int[15];
            this.effectTargetX = new int[15];
            this.effectSpeed = new int[15];
            this.effectY = new int[15];
            this.effectTargetY = new int[15];
            for (int i = 0; i < this.effectX.length; ++i) {
                // Each particle's x and y start at the same random value, from -30 up to
                // screenWidth minus 31. Their shared target lies in 184..303, and the speed is 0,
                // 1 or 2.
                this.effectY[i] = Math.abs(GameScreen.random.nextInt()) % GameScreen.screenWidth - 30;
                this.effectX[i] = this.effectY[i];
                this.effectTargetY[i] = Math.abs(GameScreen.random.nextInt()) % 120 + 184;
                this.effectTargetX[i] = this.effectTargetY[i];
                this.effectSpeed[i] = Math.abs(GameScreen.random.nextInt()) % 3;
            }
        }
        this.effectType = n;
        if (this.effectType != 0 && this.effectType == 1) {
            this.bannerImage.getHeight();
        }
        this.bannerImage.getHeight();
        this.effectFrame = 0;
        GameScreen.nextMode = 4;
        this.state = 24;
    }
}
