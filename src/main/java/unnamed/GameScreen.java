/*
 * Holds the state of a single game screen in one class: map and camera values, party and monster
 * combat tables, menus and cached images. The constructor sets defaults, fixes a 240 by 320
 * full-screen canvas and starts a thread that runs this object, so the thread can begin while
 * construction finishes. The helper methods shown are independent: saveSettings writes five
 * options and a flag to the record store "set", drawNumber draws digit strings from a sprite
 * strip, clearTables fills the per-game tables with their empty markers, and loadMenuImages and
 * releaseImages load and drop the in-game menu artwork. loadMenuImages also switches state to 25
 * and shows the menu panel.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable because the constructor hands this object to a new Thread, so its run method is the
 * thread's entry point.
 */
public final class GameScreen extends GameBase implements Runnable {
	private CrackTask dialog;
	private boolean paused;
	private String saveNamePrefix = "sg";
	private String dialogName;
	private int doorDir;
	private String mapName;
	private String[] doorFiles;
	private int[] doorTiles;
	private int selectedIndex;
	private int blockedTile;
	private boolean blocked;
	private String currentMapName = null;
	private String hintText;
	private String partnerName;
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
	private Thread gameThread;
	private byte state;
	private byte nextState;
	/**
	 * Static, so the loaded map, font set and map image are shared by every GameScreen instance
	 * rather than held per screen.
	 */
	private static PackedResources currentMap;
	static PackedResources fontSet;
	static Image mapImage;
	private byte[] mapData;
	private static int mapWidth;
	private static int mapHeight;
	private int tileWidth;
	private int tileHeight;
	private int dataPos;
	private byte[][] tileData;
	private byte[][] mapCollision;
	private int cameraTileX;
	private int cameraTileY;
	private int exitX;
	private int exitY;
	/**
	 * Static scroll offsets, shared in the same way as the map fields above.
	 */
	private static int scrollX;
	private static int scrollY;
	private TileScroller mapView;
	private int coinCount;
	private int keyCount;
	private boolean doorOpen;
	private byte difficulty;
	private static byte cachedCount;
	/**
	 * Slot count for the image cache; cachedNames is sized with the literal 20 instead of this
	 * field, so changing one without the other makes the two arrays differ in length.
	 */
	private static byte maxItemSlots = 20;
	private static String[] cachedNames = new String[20];
	private static Image[] cachedImages = new Image[maxItemSlots];
	private int hitCount;
	private int hitLimit;
	private byte animFrame;
	private int animTimer;
	private Image[] imageCache;
	private int idleFrames;
	private boolean isLoaded;
	private Image backgroundImage;
	private Image buttonImageHover;
	private Image[] digitImages;
	private Image[] headImages;
	private int cursorPos;
	private int cursorUpTimer;
	private int cursorDownTimer;
	private int listCount;
	private int[][] particles;
	private int gridSize;
	private static String[] hintStrings;
	private Menu activeDialog;
	private boolean dialogOpen;
	private int cursorCol;
	private int cursorRow;
	private int cursorTargetCol;
	private int cursorTargetRow;
	static Image iconImage;
	private static String[] dialogLines;
	private String npcName;
	private int fadeStep;
	private int fadeMax;
	private int elapsed;
	private int dialogScroll;
	private Image dialogImage;
	static Image adImage;
	private String nextScene;
	private String[] sceneNames;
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
	 * Both vectors are static and start with capacities 30 and 3; Vector grows past these when
	 * more elements are added.
	 */
	private static Vector entities = new Vector(30);
	private static Vector activeSprites = new Vector(3);
	private Actor player;
	private int gold;
	private boolean spritesActive;
	private byte direction;
	private int spriteX;
	private Image bannerImage;
	private int effectType;
	private int effectFrame;
	private int effectKind;
	private Image dialogPortrait;
	private int[] effectX;
	private int[] effectTargetX;
	private int[] effectSpeed;
	private int[] effectY;
	private int[] effectTargetY;
	private int fadeMode;
	private boolean fadeActive;
	private int fadeLevel;
	private String spriteLabel;
	private String spriteHint;
	/**
	 * Fixed scale factor of 1000 for bar values.
	 */
	private static int barScale = 1000;
	private int[] expValues;
	private int[] colBuffer;
	private int[] cellBuffer;
	/**
	 * Six-entry stat tables, one slot per combatant index from 0 to 5; hp, agility and the other
	 * private arrays are reached only inside this class, while the package-visible ones can also
	 * be read from outside it.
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
	private boolean canEscape;
	private boolean autoSpawn;
	private int scoreMultiplier;
	private int bonusScore;
	private static int activeQueue;
	private int lastLevel;
	static int[] activeQueue2;
	static int[] aliveHeroes;
	static int[] turnOrder;
	private static int[] aliveMonsters;
	private int heroCount;
	private int enemyQueueTail;
	private int[] faceIds;
	private int[] faceWeights;
	private int[] faceX;
	private int[] faceY;
	/**
	 * Both start at -1, the value that marks no slot or no NPC as selected.
	 */
	static int selectedSlot = -1;
	static int activeNpc = -1;
	static int[] actionGauge;
	private static int[] attackDelays;
	static Unit[] allies;
	static Unit[] enemies;
	/**
	 * Three entries here against six in deadFlags, so the two flag sets cover different numbers of
	 * combatants.
	 */
	static boolean[] allyReady = new boolean[3];
	static boolean[] deadFlags = new boolean[6];
	private Image faceSelectedImage;
	private String panelTitle;
	private int[] panelX;
	private int[] panelY;
	private String panelText;
	private boolean[] faceSelected;
	private Image[] faceImages;
	private static int battlePhase;
	private boolean attackStarted;
	private boolean actionDone2;
	static boolean battleOver;
	private static boolean musicEnabled;
	private static boolean escapeAttempt;
	private static boolean alertFlag;
	static boolean allyAlive;
	static boolean enemyAlive;
	static int turnCount;
	/**
	 * Three-slot arrays filled in parallel, with eventCount telling how many pendingEvents entries
	 * are in use.
	 */
	static int[] pendingEvents = new int[3];
	static int eventCount;
	static int[] eventArgs = new int[3];
	static int[] enemyDamage = new int[3];
	static int[] attackPower = new int[3];
	static int[] healMp = new int[3];
	static int[] partySpeed = new int[3];
	private int animFrame2;
	private int cursorX;
	private int cursorY;
	private boolean teamDamage;
	private boolean bossSpawned;
	private boolean allowLocked;
	static boolean demoMode = false;
	static String[] skillNames = new String[3];
	static String[] bottomLabels = new String[3];
	static boolean[] dead = new boolean[3];
	private int[] comboSteps;
	private int comboIndex;
	private boolean actionDone;
	private static int comboTimeout;
	private static int comboLimit;
	static int ammoLow;
	static int ammoHigh;
	static int selectedSkillId;
	static int healthCur;
	static int shieldCur;
	/**
	 * Three rows of seven values, and rowLimits has one bound for each of the seven columns.
	 */
	static int[][] skillTable = new int[3][7];
	static int[] rowLimits = new int[7];
	private Image[] arrowImages;
	private Image coverImage;
	private Image boardImage;
	private Image frameImage;
	private Image hpBarImage;
	private Image frameImage2;
	private Image iconBomb;
	private Image capImage;
	private Image feedbackImage2;
	static String statusText = null;
	private boolean battleEnded;
	private int fadeStep2;
	private boolean allAlive;
	private String playerName;
	private String lootText;
	private String currentName;
	byte[][] itemIds;
	private byte[] skillCounts;
	private Menu listMenu;
	private Menu dialogMenu;
	private Menu infoMenu;
	private Menu itemMenu;
	/**
	 * Static, so scores survive across instances; clearTables resets every entry to 0.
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
	private boolean fadeFlag;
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
	private int cursorRow2;
	private int storyProgress;
	private Image backgroundImage2;
	private Image avatarFrame;
	private Image gameOverImage;
	private Image[] bannerImages;
	private Image[] buttonImagesAlt;
	private String[] itemDescription;
	private int labelIndex;
	private int[][] currentList;
	private Menu homeButton;
	private int actionMode;
	private Menu itemMenu2;
	private Menu equipMenu;
	private Menu creditsButton;
	private Menu buyMenu;
	private Menu musicButton;
	private Menu dropMenu;
	private Menu backButton;
	private int buttonCount;
	private Menu confirmMenu;
	private String selectedLabel;
	private Menu hoverButton;
	private int hoverIndex;
	private Menu detailMenu;
	private int[][] buttonRects;
	private Menu gemConfirm;
	private int gemId;
	private Menu removeMenuC;
	private Menu inventoryButton;
	private int inventoryIndex;
	private Menu confirmTrade;
	private Menu questButton;
	private int frameCounter;
	private Menu equipMenu2;
	private Menu equipChoice;
	private int equipType;
	private int[] equipChoiceIndices;
	private Menu confirmButton;
	private int confirmIndex;
	private Menu cancelButton;
	private int[] cancelValues;
	private int cancelIndex;
	private int cancelSelected;
	private String[] cancelLabels;
	private int cancelCount;
	private Menu craftPanel;
	private int ownedCount;
	private int category;
	private int currentCategory;
	private int selectedIndex2;
	private int quantity;
	private Menu buyEquipMenu;
	private Menu buyListMenu;
	private Menu confirmMenuA;
	private Menu sellListMenu;
	private Menu buyEquipConfirm;
	private Menu buyConfirm;
	private Menu exitToggle;
	private int[] itemIds2;
	private int scrollX2;
	private int scrollY2;
	private int sellEquipIndex;
	private Menu continueButton;
	private Image[] numberImages;
	private static int currentSkillType;
	private int flashTimer;
	private boolean frameLocked;
	private int frameRate;
	private ResultBoard animator;
	private int animIndex;
	private Image[] animFrames;
	private int[] animDelays;
	private int[] animOffsets;
	private Menu configMenu;
	private Menu exitConfirm;
	private Menu loadSlotMenu;
	private Menu cancelSprite;
	private ScoreBoard cutscene;
	private Image cursorImage;
	private int cursorFrame;
	private int cursorLimit;
	private Image loadingImage;
	private byte loadPercent;
	private int modeIndex;
	private boolean deleteConfirmed;
	private boolean isDialogOpen;
	private String[] modeNames;
	private String[] bodyLines;
	private Menu equipSlotMenu;
	private boolean active2;
	private int modeCount;
	private int volume;
	private int[] iconIds;
	private String[] helpLines;
	private int helpScroll;
	private int hasSubState;
	static int damageDealt;
	private Image hudImage;
	private Image hudIcon;
	private Menu hudButton;
	int menuIndex;
	private byte pageKind;
	private Menu bossSprite;
	private Menu configPanel;
	private Menu battleFollowUp;
	private int optionIndex;
	private Image backgroundImage3;
	private Image actionIcon;
	private Image bgImage;
	private Image[] bgFrames;
	private Image iconImage2;
	private int arkLevel;
	/**
	 * Written by saveSettings as the fifth int of the settings record.
	 */
	private static int saveVersion = 0;
	private Menu scrollUpButton;
	private Menu scrollDownButton;
	private Menu armorMenu;
	private Menu armorInfoMenu;
	private Menu keyBuyConfirm;
	private Menu ringInfoMenu;
	private Menu gemBuyConfirm;
	private boolean okEnabled;
	int currentScene;
	private boolean isNpcNear;
	private byte recordSlot;
	private boolean helpShown;
	private Graphics screenGraphics;
	private int gameOverTimer;
	private boolean gameOver;
	private int lastY;
	private boolean expandedEquip;
	private int battleStep;
	private int battleTimer;
	private boolean battleWon;
	private boolean battleLost;
	private static int lastTick = 0;
	private static byte battlePhase2 = -1;
	private int lastAnimFrame;
	private int lastFrame;
	private boolean autoReturn;
	private int pendingIndex;
	private boolean dialogPending;
	private String errorMessage;
	private int activeCharacter;
	private byte savedPhase;
	static boolean autoFire;
	private boolean processingTurn;
	private static int activeHero = -1;
	private static int poisonDamage = 0;
	static int hpGain;
	static int mpGain;
	private static int activeMonster = -1;
	private static int pendingEnemySkillBonus = 0;
	static int hpGainHero;
	static int monsterMpRegen;
	private static Vector addIcons = new Vector(6);
	private static Vector events = new Vector(8);
	private static Image[] bgImages;
	private static Image[] cachedPanelImages;
	private static Image[] barImages;
	/**
	 * Eight constants numbered 0 to 7; buffSlotB + 1 = 8 sizes the buff tables below, giving eight
	 * buff columns per unit.
	 */
	static byte modeIdle = 0, modeActive = 1, modePaused = 2, modeOver = 3,
			modeWin = 4, modeLose = 5, buffSlotA = 6, buffSlotB = 7;
	/**
	 * Each buff table has three rows, one per unit on a side, and eight columns, one per constant
	 * above.
	 */
	static byte[][] allyBuffKinds = new byte[3][buffSlotB + 1];
	static byte[][] paletteB = new byte[3][buffSlotB + 1];
	static int[][] allyBuffValues = new int[3][buffSlotB + 1];
	static byte[][] enemyBuffKinds = new byte[3][buffSlotB + 1];
	static byte[][] monsterStatusValues = new byte[3][buffSlotB + 1];
	static int[][] enemyBuffValues = new int[3][buffSlotB + 1];
	static boolean allyFlag1 = false;
	static boolean hasConnection = false;
	static boolean allyFlag2 = false;
	static boolean enemyFlag1 = false;
	static boolean enemyDamageShown = false;
	static boolean enemyFlag2 = false;
	private boolean[][] hasIconA;
	private boolean[][] blocked2;
	private int[] iconCursorA;
	private int[] iconCursorB;
	private int[] enemyBarX;
	private int[] npcBarX;
	private int[] composeIds;
	private static String pendingText = null;
	private static int sessionId = 0;
	private static int messageTimer = 0;
	private static boolean messageShown = false;
	private static int inputLocked = 0;
	private static int maxRetries = 0;
	private static String[] errorMessages = null;
	private static String dotsText = "";
	private static String infoText = null;
	private static String[] noticeLines = null;

	/**
	 * Sets the default values, then fixes screen size, starts the game thread and loads the first
	 * logo image; run can therefore begin before imageCache, idleFrames and state are assigned.
	 */
	public GameScreen() {
		new String(" ");
		difficulty = 2;
		animFrame = 0;
		isLoaded = true;
		cursorPos = 73;
		cursorUpTimer = 0;
		cursorDownTimer = 0;
		gridSize = 8;
		dialogScroll = 0;
		nextScene = null;
		dialogIndex = 0;
		dialogCount = 0;
		effectType = -1;
		expValues = new int[6];
		colBuffer = new int[6];
		cellBuffer = new int[6];
		canEscape = false;
		autoSpawn = false;
		lastLevel = -1;
		heroCount = -1;
		enemyQueueTail = -1;
		panelX = new int[3];
		panelY = new int[3];
		panelText = null;
		allowLocked = false;
		// Twelve combo step values, walked by comboIndex starting at 0.
		comboSteps = new int[] { 0, 6, 0, 4, 0, 3, 0, 2, 0, 1, 0, 0 };
		comboIndex = 0;
		battleEnded = false;
		fadeStep2 = 0;
		allAlive = true;
		// Table sizes set here are the bounds that clearTables walks: for example equipSlots has
		// 40 rows of 15 entries and itemGrid 50 rows of 2.
		itemIds = new byte[6][5];
		skillCounts = new byte[6];
		equipSlots = new int[40][15];
		entityData = new int[40][6];
		doorGrid = new int[40][2];
		itemGrid = new int[50][2];
		gemStock = new int[40][2];
		entries = new int[20][2];
		cellsA = new int[6][8][15];
		cellsB = new int[6][8][6];
		labelIndex = 0;
		cancelIndex = -1;
		cancelSelected = -1;
		scrollX2 = 0;
		scrollY2 = 0;
		animFrames = new Image[3];
		animDelays = new int[3];
		animOffsets = new int[3];
		cursorFrame = 0;
		cursorLimit = 223;
		deleteConfirmed = false;
		isDialogOpen = true;
		menuIndex = 0;
		arkLevel = 0;
		okEnabled = false;
		currentScene = 0;
		isNpcNear = false;
		recordSlot = -1;
		helpShown = true;
		gameOverTimer = -1;
		gameOver = false;
		lastY = -1;
		expandedEquip = false;
		battleStep = -1;
		battleTimer = -1;
		battleWon = false;
		battleLost = false;
		autoReturn = false;
		pendingIndex = -1;
		dialogPending = false;
		errorMessage = null;
		hasIconA = new boolean[6][6];
		blocked2 = new boolean[6][8];
		iconCursorA = new int[6];
		iconCursorB = new int[8];
		enemyBarX = new int[3];
		npcBarX = new int[3];
		// Canvas size is fixed at 240 by 320 here instead of being read from the display, and
		// running must be true before the thread starts so its loop does not exit at once.
		setFullScreenMode(true);
		screenWidth = 240; screenHeight = 320; running = true;
		gameThread = new Thread(this);
		gameThread.start();
		imageCache = new Image[2];
		// Only slot 0 of the two-slot cache is filled here; slot 1 stays null until something else
		// loads it.
		this.imageCache[0] = loadImage("/logo2.png");
		this.idleFrames = 0;
		this.state = 0;
	}

	/**
	 * Serialises the settings into a byte buffer and stores them as one record in the store "set",
	 * creating the store if it does not exist. The layout is five ints followed by one boolean, 5
	 * × 4 + 1 = 21 bytes, so any reader must read them back in exactly this order. Any exception
	 * ends the method without reporting anything.
	 */
	private void saveSettings() {
		try {
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			DataOutputStream out;
			out=new DataOutputStream(bout);
			out.writeInt(sndflag);
			out.writeInt(mus);
			out.writeInt(vis);
			out.writeInt(arkLevel);
			out.writeInt(saveVersion);
			out.writeBoolean(isNpcNear);
			// The first save has no records yet, so it adds one; every later save overwrites
			// record 1, so this relies on the first added record getting id 1.
			RecordStore rs=RecordStore.openRecordStore("set",true);
			if(rs.getNumRecords()>0){
				rs.setRecord(1,bout.toByteArray(),0,bout.toByteArray().length);
			}
			else{
				rs.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
			}
			out.close();
			bout.close();
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Draws each character of text as an 8-pixel-wide cell starting at x, with the strip
	 * number_m.png split into 8 by 11 frames on first use and kept afterwards.
	 */
	private void drawNumber(Graphics g, String text, int x, int y) {
		if (numberImages == null) {
			numberImages = splitImage(loadImage("/number_m.png"),
					8, 11);
		}
		// frames 0-9 hold the digits, frame 10 the slash
		for (int i = 0, length = text.length(); i < length; i++) {
			// Only digits and '/' are drawn; any other character is skipped but still uses its
			// 8-pixel cell because the position comes from i. For "12/30" at x = 10 the slash is
			// drawn at 10 + 2 × 8 = 26.
			char ch;
			if ((ch = text.charAt(i)) == '/') {
				g.drawImage(numberImages[10], x + i * 8, y, 0);
			} else if (ch >= '0' && ch <= '9') {
				// ch - '0' maps '0' through '9' to frames 0 through 9.
				g.drawImage(numberImages[ch - '0'], x + i * 8, y, 0);
			}
		}
	}

	/**
	 * Puts every per-game table back to its empty state: -1 marks an empty id slot and 0 an empty
	 * count, so the two-column grids become pairs of (-1, 0).
	 */
	private void clearTables() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 5; j++) {
				// itemIds and levelScores share the 6 × 5 shape, so one nested loop clears both,
				// and skillCounts has one entry per row.
				itemIds[i][j] = -1;
				levelScores[i][j] = 0;
			}
			skillCounts[i] = 0;
		}
		for (int i = 0, fcLength = doorGrid.length; i < fcLength; i++) {
			doorGrid[i][0] = -1;
			doorGrid[i][1] = 0;
		}
		for (int i = 0, fdLength = itemGrid.length; i < fdLength; i++) {
			itemGrid[i][0] = -1;
			itemGrid[i][1] = 0;
		}
		for (int i = 0, feLength = gemStock.length; i < feLength; i++) {
			gemStock[i][0] = -1;
			gemStock[i][1] = 0;
		}
		for (int i = 0, ffLength = entries.length; i < ffLength; i++) {
			entries[i][0] = -1;
			entries[i][1] = 0;
		}
		for (int i = 0, faLength = equipSlots.length; i < faLength; i++) {
			for (int j = 0, faRowLength = equipSlots[i].length; j < faRowLength; j++) {
				equipSlots[i][j] = -1;
			}
		}
		for (int i = 0, fbLength = entityData.length; i < fbLength; i++) {
			for (int j = 0, fbRowLength = entityData[i].length; j < fbRowLength; j++) {
				entityData[i][j] = -1;
			}
		}
		// Each innermost row ends as -1 followed by zeros, since element 0 is set to -1 after the
		// zeroing; for a 15-entry row that is -1 then fourteen 0 values.
		for (int i = 0, fgLength = cellsA.length; i < fgLength; i++) {
			for (int j = 0, fgRowLength = cellsA[i].length; j < fgRowLength; j++) {
				for (int k = 0, fgCellLength = cellsA[i][j].length; k < fgCellLength; k++) {
					cellsA[i][j][k] = 0;
					cellsA[i][j][0] = -1;
				}
			}
		}
		// Unlike cellsA, every entry of cellsB becomes -1.
		for (int i = 0, fhLength = cellsB.length; i < fhLength; i++) {
			for (int j = 0, fhRowLength = cellsB[i].length; j < fhRowLength; j++) {
				for (int k = 0, fhCellLength = cellsB[i][j].length; k < fhCellLength; k++) {
					cellsB[i][j][k] = -1;
				}
			}
		}
	}

	/**
	 * Loads the two menu background images, builds the menu panel the first time only, then moves
	 * to state 25 and shows the panel.
	 */
	private void loadMenuImages() {
		final String menuImagePath = "/gameMeun.png";
		// If the first load throws, the second is skipped and the images keep their earlier
		// values.
		try {
			backgroundImage3 = loadImage("/gn.png");
			backgroundImage2 = Image
				.createImage(menuImagePath);
		} catch (Exception e) {
		}
		// Built once from NameTable.gameMenuItems and then reused, so later calls only show it
		// again.
		if (configPanel == null) {
			configPanel = new Menu(null,
					NameTable.gameMenuItems, 0, 40,
					8, 1, 140);
			configPanel.wrapAround = false;
			configPanel.alignMode = 1;
			configPanel.init();
		}
		// The state is set to 25 before the panel is shown.
		this.state = 25;
		configPanel.show();
	}

	/**
	 * Drops the two menu background images loaded by loadMenuImages and asks for a garbage
	 * collection; configPanel is kept so the menu can be shown again without rebuilding it.
	 */
	private void releaseImages() {
		backgroundImage2 = null;
		backgroundImage3 = null;
		System.gc();
	}
}
