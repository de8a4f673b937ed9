/*
 * Loads the game's start-up assets in numbered steps, sets up the main menu, tears down battles
 * and builds the item-list menu. loadAssets runs one case per loadStep value; the table cases 38
 * to 42 read from currentMap, so case 25, which creates it, must run before them. A small image
 * cache is shared statically as two parallel arrays plus cachedImageCount, and
 * releaseBattleResources removes the enemies' entries from it. buildMainMenu and loadGameAssets
 * end by moving state to 2 and 3, and buildItemMenu turns one of four item tables into itemMenu
 * according to panelType.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen.
 */
public final class GameScreen extends GameBase implements Runnable {
    /**
     * Allocated by load step 18 as 40 empty strings, so no entry is null after that step.
     */
    private String[] messageLines;

    /** Current screen state. */
    private byte state;

    /** Resource package holding the game data tables. */
    private static PackedResources currentMap;

    /** Common-assets package. */
    static PackedResources commonPack;

    /** Number of entries in the image cache. */
    private static byte cachedImageCount;
    /**
     * Parallel to cachedImages by index; only the first cachedImageCount entries are in use, and
     * removal shifts both arrays together.
     */
    private static String[] cachedImageNames = new String[20];
    private static Image[] cachedImages = new Image[imageCacheSize];

    private Image backgroundImage;
    private Image buttonImageHover;
    private Image[] digitImages;
    private Image[] headImages;
    /**
     * One row of five ints per particle; the rows are filled by load step 88 and by
     * loadGameAssets.
     */
    private int[][] particles;
    static Image overlayImage;
    static Image adImage;
    static int[] slotValues = new int[6];
    static int[] slotStates = new int[6];
    private int selectedIndex;
    static int[] partyIds;
    private int firstSelection;
    private int secondSelection;
    /**
     * -1 means no slot is selected; releaseBattleResources resets it to -1.
     */
    static int selectedSlot = -1;
    /**
     * -1 means none; reset to -1 when a battle's resources are released.
     */
    static int activeNpc = -1;
    static Unit[] heroUnits;
    static Unit[] enemyUnits;
    static boolean[] turnReady = new boolean[3];
    static boolean[] deadIds = new boolean[6];
    private Image effectImage;
    private Image[] effectFrames;
    static int[] frameType = new int[3];
    private Image[] arrowImages;
    private Image sImage;
    private Image boardImage;
    private Image panelImage;
    private Image portraitImage;
    private Image iconImage;
    private Image capImage;
    private Image saveImage2;
    static String battleMsg = null;
    private boolean messageShown;
    private String dialogText;
    private Menu pauseMenu;
    private Menu confirmMenu;
    private Menu cancelMenu;
    private int[][] equipItems;
    private int[][] drugItems;
    private int[][] storageItems;
    private int[][] sellItems;
    private int[][] listedItems;
    private int panelType;
    private Menu itemMenu;
    private int totalGoldValue;
    private Cutscene cutscene;
    private Image coverImage;
    private int actionType;
    /** Step of the start-up loading sequence. */
    private byte loadStep;
    private Image statsImage;
    private Image statsImage2;
    private Image[] statsIcons;
    private Image noteImage;
    private int settingOption;
    /**
     * Static, so it survives new screens; filled from the stored settings record in load step 8.
     */
    private static int settingProgress = 0;
    private boolean settingFlag;
    private static Image[] effectSprites;
    private static Image[] hitSprites;
    private static Image[] skillSprites;

    /** Frees the battle resources and drops the enemies' images from the image cache. */
    private void releaseBattleResources() {
        resetView(1);
        messageShown = false;
        battleMsg = null;
        confirmMenu = null;
        pauseMenu = null;
        statsImage = null;
        statsImage2 = null;
        statsIcons = null;
        panelImage = null;
        portraitImage = null;
        iconImage = null;
        noteImage = null;
        effectSprites = null;
        hitSprites = null;
        effectFrames = null;
        cancelMenu = null;
        dialogText = null;
        firstSelection = -1;
        secondSelection = -1;
        selectedSlot = -1;
        activeNpc = -1;
        // The first collection runs after the menus and sprite arrays are dropped; the second, at
        // the end, runs after the cache entries and unit arrays are cleared.
        System.gc();
        selectedIndex = -1;
        effectImage = null;
        skillSprites = null;
        // enemyUnits must be non-null here, since it is read before being set to null below. Each
        // enemy's image name is searched among the used cache entries and, if found with a
        // non-null image, removed.
        for (int i = 0; i < enemyUnits.length; i++) {
            String name = enemyUnits[i].imageName;
            int index = -1;
            for (int j = 0; j < cachedImageCount; j++) {
                // If two enemies share an image name, the second search no longer finds it, so the
                // count drops only once for that name.
                if (name.compareTo(cachedImageNames[j]) == 0) {
                    index = j;
                    break;
                }
            }
            if (index != -1 && cachedImages[index] != null) {
                // Shifts every later name and image down one over the whole array, not just the
                // used part. For example, names a, b, c with count 3 and b removed become a, c
                // with count 2.
                for (int j = index; j < cachedImageNames.length - 1; j++) {
                    cachedImageNames[j] = cachedImageNames[j + 1];
                    cachedImages[j] = cachedImages[j + 1];
                }
                cachedImageCount--;
            }
        }
        // Unit arrays are nulled only after the loop, because the loop reads enemyUnits.
        enemyUnits = null;
        heroUnits = null;
        stopMusic();
        // Battle music is stopped before backgroundMusic starts, so only one track plays.
        playMusic(backgroundMusic);
        System.gc();
    }

    /**
     * Lighter cleanup than releaseBattleResources: drops only the menus and stats images, and
     * leaves the cache and units in place.
     */
    private void releaseMenus() {
        cancelMenu = null;
        pauseMenu = null;
        statsImage = null;
        statsImage2 = null;
        statsIcons = null;
    }

    /**
     * Writes value into variables at the index that variableIndex returns for name.
     */
    private void setVariable(String name, int value) {
        variables[variableIndex(name)] = value;
    }

    /**
     * Loads the start cover, cutscene and music, then moves state to 2.
     */
    private void buildMainMenu() {
        actionType = 0;
        coverImage = readImage("/startback.png");
        cutscene = new Cutscene("/sc.asp", "/sc.png");
        playMusic("/start.mid");
        state = 2;
    }

    /**
     * Does in one call what load steps 60, 75 and 88 do separately, then moves state to 3 and
     * restarts stepCounter.
     */
    private void loadGameAssets() {
        commonPack = new PackedResources("/co.pak");
        roundTiles = splitImage(readImage("/r.png"), 8, 8);
        adImage = commonPack.getImage("/ad.png");
        capImage = readImage("/fb1.png");
        saveImage2 = readImage("/fb2.png");
        arrowImages = splitImage(commonPack.getImage("/jiantou.png"), 6, 6);
        sImage = readImage("/cd.png");
        boardImage = readImage("/gb.png");
        PackedResources mainPack = new PackedResources("/ma.pak");
        backgroundImage = mainPack.getImage("/main.png");
        buttonImageHover = mainPack.getImage("/sjt.png");
        digitImages = splitImage(mainPack.getImage("/zi.png"), 70, 16);
        headImages = new Image[6];
        for (int i = 0; i < 6; i++)
            headImages[i] = mainPack.getImage("/h" + i + ".png");
        // Column 0 is abs(nextInt()) % 6 (0 to 5), column 1 is 5 to 224, column 2 is minus abs %
        // 150 (-149 to 0), column 3 is -4 to 4, and column 4 is 1 only when column 3 is positive.
        particles = new int[15][5];
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = Math.abs(random.nextInt()) % 6;
            particles[i][1] = Math.abs(random.nextInt()) % 220 + 5;
            particles[i][2] = -Math.abs(random.nextInt()) % 150;
            particles[i][3] = random.nextInt() % 5;
            if (particles[i][3] > 0) {
                particles[i][4] = 1;
            } else {
                particles[i][4] = 0;
            }
        }
        System.gc();
        playMusic("/start.mid");
        state = 3;
        stepCounter = 0;
    }

    /** Runs one step of the start-up loading sequence, selected by {@link #loadStep}. */
    private void loadAssets() {
        // loadStep values without a case fall to default and do nothing.
        switch (loadStep) {
            case 100:
                System.gc();
                this.stepCounter = 0;
                break;
            case 88:
                this.particles = new int[15][5];
                for (int i = 0; i < this.particles.length; ++i) {
                    this.particles[i][0] = Math.abs(random.nextInt()) % 6;
                    this.particles[i][1] = Math.abs(random.nextInt()) % 220 + 5;
                    this.particles[i][2] = -Math.abs(random.nextInt()) % 150;
                    this.particles[i][3] = random.nextInt() % 5;
                    if (this.particles[i][3] > 0) {
                        this.particles[i][4] = 1;
                    } else {
                        this.particles[i][4] = 0;
                    }
                }
                break;
            case 75: {
                PackedResources mainPack = new PackedResources("/ma.pak");
                this.backgroundImage = mainPack.getImage("/main.png");
                this.buttonImageHover = mainPack.getImage("/sjt.png");
                this.digitImages = splitImage(mainPack.getImage("/zi.png"), 70, 16);
                this.headImages = new Image[6];
                for (int i = 0; i < 6; ++i) {
                    this.headImages[i] = mainPack.getImage("/h" + i + ".png");
                }
                break;
            }
            case 60:
                commonPack = new PackedResources("/co.pak");
                roundTiles = splitImage(readImage("/r.png"), 8, 8);
                adImage = commonPack.getImage("/ad.png");
                this.capImage = readImage("/fb1.png");
                this.saveImage2 = readImage("/fb2.png");
                this.arrowImages = splitImage(commonPack.getImage("/jiantou.png"), 6, 6);
                this.sImage = readImage("/cd.png");
                this.boardImage = readImage("/gb.png");
                break;
            case 42: {
                skillData = currentMap.getBytes2("/g.ski");
                // the first two bytes hold the entry count
                int n = skillData[0] << 8 | skillData[1] & 0xFF;
                // n sizes the three parallel arrays that parseTriples fills from /g.sks; note the
                // argument order is names, effects, info.
                skillNames = new String[n];
                skillInfo = new String[n];
                skillEffects = new String[n];
                parseTriples("/g.sks", skillNames, skillEffects, skillInfo);
                break;
            }
            case 41: {
                drugData = currentMap.getBytes2("/drugs.arm");
                // The low byte is masked with 0xFF so it does not sign-extend: bytes 0x01, 0xC8
                // give 256 | 200 = 456 entries.
                int n = drugData[0] << 8 | drugData[1] & 0xFF;
                drugNames = new String[n];
                drugInfo = new String[n];
                parsePairs("/drugs.ars", drugNames, drugInfo);
                break;
            }
            case 40: {
                equipData = currentMap.getBytes2("/doo.arm");
                int n = equipData[0] << 8 | equipData[1] & 0xFF;
                equipNames = new String[n];
                equipInfo = new String[n];
                parsePairs("/doo.ars", equipNames, equipInfo);
                break;
            }
            case 39: {
                figureSpriteData = currentMap.getBytes2("/f.spr");
                int n = figureSpriteData[0] << 8 | figureSpriteData[1] & 0xFF;
                figureSpriteNames = new String[n];
                figureSpriteInfo = new String[n];
                parsePairs("/f.sps", figureSpriteNames, figureSpriteInfo);
                break;
            }
            case 38: {
                npcSpriteData = currentMap.getBytes2("/npc.spr");
                int n = npcSpriteData[0] << 8 | npcSpriteData[1] & 0xFF;
                npcSpriteNames = new String[n];
                npcSpriteInfo = new String[n];
                parsePairs("/npc.sps", npcSpriteNames, npcSpriteInfo);
                break;
            }
            case 25:
                // currentMap must exist before the table steps 38 to 42, which all read from it.
                currentMap = new PackedResources("/lg.pak");
                break;
            case 20:
                prepareGame();
                break;
            case 18:
                // Holds a quarter of the screen's pixels; for example, 240 by 320 gives 240 * 80 =
                // 19200 ints.
                pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
                this.messageLines = new String[40];
                for (int i = 0; i < this.messageLines.length; ++i) {
                    this.messageLines[i] = "";
                }
                break;
            case 8:
                try {
                    RecordStore recordStore;
                    // Opens or creates the store "set"; record 1 is read only if any record
                    // exists.
                    if ((recordStore = RecordStore.openRecordStore("set", true)).getNumRecords() > 0) {
                        byte[] record = recordStore.getRecord(1);
                        GameScreen screen = this;
                        try {
                            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                            // Fields are read in this fixed order; a short or malformed record
                            // throws, and the inner catch keeps whatever fields were already read.
                            volumeMusic = dataInputStream.readInt();
                            volumeSound = dataInputStream.readInt();
                            difficulty = dataInputStream.readInt();
                            screen.settingOption = dataInputStream.readInt();
                            settingProgress = dataInputStream.readInt();
                            screen.settingFlag = dataInputStream.readBoolean();
                            dataInputStream.close();
                            byteArrayInputStream.close();
                        }
                        catch (Exception exception) {}
                    }
                    // If openRecordStore itself throws, the outer catch skips this close and the
                    // step goes on to saveSettings.
                    recordStore.closeRecordStore();
                }
                catch (Exception exception) {}
                // Called whether or not the stored record was read successfully, so it runs with
                // the current field values.
                this.saveSettings();
                break;
            case 3:
                exitGame();
                break;
            default:
                break;
        }
    }

    /** Builds the item list menu for the current panel type. */
    private void buildItemMenu() {
        // panelType 0 to 3 picks drugs, equipment, storage or sell items; any other value leaves
        // listedItems as the previous call left it.
        switch (panelType) {
            case 0:
                listedItems = collectItems(drugItems);
                break;
            case 1:
                listedItems = collectItems(equipItems);
                break;
            case 2:
                listedItems = collectItems(storageItems);
                break;
            case 3:
                listedItems = collectItems(sellItems);
                break;
            default:
                break;
        }
        // collectItems may return null, and that case falls through to the placeholder menu below.
        if (listedItems != null) {
            String[] labels = new String[listedItems.length];
            for (int i = 0; i < labels.length; i++) {
                // Every panel but equipment labels by drugNames with a count, so a row {4, 3}
                // reads drugNames[4] + " X3"; equipment shows only equipNames.
                if (panelType != 1) {
                    labels[i] = drugNames[listedItems[i][0]] + " X" + listedItems[i][1];
                } else {
                    labels[i] = equipNames[listedItems[i][0]];
                }
            }
            itemMenu = new Menu(null, labels, 6, 46, 7, 1, 220);
            itemMenu.scrollable = false;
            itemMenu.layout();
            return;
        }
        // nothing to list: show a single placeholder entry
        String[] labels = new String[1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "\u6ca1\u6709\u7269\u54c1";
        }
        itemMenu = new Menu(null, labels, 6, 46, 7, 1, 220);
        itemMenu.scrollable = false;
        itemMenu.layout();
    }
}
