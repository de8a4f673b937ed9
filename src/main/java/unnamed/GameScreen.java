/*
 * Holds the state of a single game screen in one class: map and camera values, party and monster
 * combat tables, menus and cached images. The constructor sets defaults, fixes a 240 by 320
 * full-screen canvas and starts a thread that runs this object, so the thread can begin while
 * construction finishes. The helper methods shown are independent: saveSettings writes five
 * options and a flag to the record store "set", drawNumber draws digit strings from a sprite
 * strip, clearTables fills the per-game tables with their empty markers, and openFieldMenu and
 * releaseImages load and drop the in-game menu artwork. openFieldMenu also switches state to 25
 * and shows the menu panel.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
	/**
	 * Started from state 100 by key 6, which also moves to state 120 and sets inputLocked to 1.
	 */
	private CrackTask dialog;
	/**
	 * When set, closing saveSlotMenu in state 55 goes straight back to the map in state 11 instead of reopening a menu. It is cleared on every such close.
	 */
	/**
	 * Set when the save menu is opened by the save-menu command.
	 */
	private boolean saveFromScript;
	/**
	 * The record store name is this prefix followed by loadingSlot.
	 */
	/**
	 * Each slot's record store is named by this prefix followed by the slot number, for example "sg2" for slot 2; saveGame and loadGame build the name the same way.
	 */
	private String saveNamePrefix = "sg";
	private String dialogName;
	/**
	 * cell index compared in enterZone so the cell recorded here does not trigger its door again; it is only read in this code
	 */
	/**
	 * Cell the player's hitbox centre stood on at the last updateHero call, so a door fires once on
	 * entry rather than on every step spent standing on it.
	 */
	private int lastHeroCell;
	/**
	 * Passed to `loadMapImage` on the way back from a battle when `mapImage` has been released.
	 * 地图名
	 */
	private String tilesetName;
	/**
	 * File names that findDoorIndex matches to map tiles. An entry whose name starts with npcs is not opened as a script when the player confirms while facing its tile.
	 */
	/**
	 * Parallel to doorTiles: entry i names the dialog to load when the player steps onto cell
	 * doorTiles[i]; a null entry turns that door off.
	 */
	/**
	 * Parallel to doorTiles: entry n is the text placed at cell doorTiles[n], where a cell is y * mapWidth + x.
	 */
	private String[] doorFiles;
	private int[] doorTiles;
	/**
	 * Index handed to getUnit for the unit the player talks to on confirm. It is reset to -1 when a dialog in state 21 finishes.
	 */
	/**
	 * Index given to `getUnit` for scripted movement; -1 means the hero is moved through
	 * `updateHero` instead, and auto-move resets it to -1 when done.
	 * 选中
	 */
	/**
	 * Entity index picked by the last collision, or an event id; canMove sets -1 when the player's
	 * step leaves the map bounds.
	 */
	private int selectedIndex;
	/**
	 * Tile index in front of the player, recomputed on each confirm in map mode 5. It is -1 when the facing value is not 1 to 4.
	 */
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
	private String currentPackName = null;
	private String scriptPackName;
	private String mapScriptName;
	/**
	 * These seven fields hold a copy of the scroll and player position, taken only after a successful read at step 93.
	 */
	/**
	 * These seven fields get a copy of the scroll, x, y, offsetX, offsetY and direction values that loadGame has just read, taken after the whole record is parsed.
	 */
	private int savedScrollX;
	private int savedScrollY;
	private int savedPlayerX;
	private int savedPlayerY;
	private int savedOffsetX;
	private int savedOffsetY;
	private byte savedDirection;
	private boolean restoringSave;
	/**
	 * Allocated by load step 18 as 40 empty strings, so no entry is null after that step.
	 */
	/**
	 * Writes to taskTexts clamp the slot to the last index, so the array's length is the number of usable slots.
	 */
	private String[] taskTexts;
	private String locationName;
	private Thread gameThread;
	/**
	 * Selects the branch of keyPressed. Every value handled here is a case label below; any other value ignores keys.
	 */
	/**
	 * Other methods branch on this value: keyReleased on 60, hideNotify on 120 and 123, and
	 * openMallMenu sets 101.
	 * 游戏状态
	 */
	/**
	 * Selects the branch of the per-frame switch in `run`; while it is 19, script lines are not
	 * executed either.
	 * 当前状态
	 */
	/**
	 * View selector that the menu builders and showBanner set. While it is 30, addItem and addEquipment do not show their "bag full" and "limit reached" notices.
	 */
	/**
	 * Current screen mode; the dialog helpers store a new value here, and showMessage and
	 * showNotice first copy the old one into nextState.
	 */
	/**
	 * Current screen state.
	 */
	/**
	 * Mode value that every handler writes when it opens or closes a menu; nearly every branch
	 * below ends by assigning it.
	 */
	/**
	 * Screen state codes set here: 30 while an enemy acts, 100 when the menu opens, 121 when the gn.png image is shown.
	 */
	/**
	 * Screen code that selects the current mode; this code sets 32, 59, 61 and 100.
	 */
	/**
	 * Screen mode chosen by commands: 11 after a map is entered, 19 for a plain message, 21 for a dialog, 23 for an effect, 38 for the inn, 42 for the sell menu, 51 for crafting, 55 for the save menu, 100 for a choice list.
	 */
	private byte state;
	/**
	 * Screen to return to once a message closes (states 22, 62 and 65 copy it back). It is set to -1 after a door script is loaded from the map.
	 */
	/**
	 * State restored when a timed message in states 22, 62 or 65 expires; it is also switched from
	 * 21 to 11 once the script is idle.
	 * 之前状态
	 */
	/**
	 * Holds the mode that was active before a shop list (modes 103, 107, 108, 109) was opened.
	 */
	byte nextState;
	/**
	 * Static, so the loaded map, font set and map image are shared by every GameScreen instance
	 * rather than held per screen.
	 */
	/**
	 * Resource set passed to loadDialog for both NPC scripts and door scripts.
	 */
	/**
	 * Resource set from which the post-battle `afterBattleDialog` dialog is loaded.
	 * 地图的包资源
	 */
	/**
	 * Resource package holding the game data tables.
	 */
	private static PackedResources currentPack;
	/**
	 * Resource set from which "/end.s" is loaded when the map's end condition holds.
	 */
	/**
	 * Common-assets package.
	 */
	/**
	 * Shared loader that supplies every image this screen loads.
	 */
	static PackedResources commonPack;
	/**
	 * 地图的背景图
	 */
	static Image mapImage;
	/**
	 * Tile flags stored two bytes per cell starting at offset 4, row-major, as read by isOpenTile.
	 */
	/**
	 * Raw map file, kept after loading because the tile command rewrites the sign of its layer bytes.
	 */
	private byte[] mapData;
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * 地图块的宽
	 */
	private int tileWidth;
	/**
	 * 地图块的高
	 */
	private int tileHeight;
	/**
	 * Read cursor into mapData, advanced one byte per readByte call.
	 */
	private int dataPos;
	/**
	 * Tile grid drawn by a new TileScroller(16, 16) at scrollX, scrollY whenever the map view has to be rebuilt on the way back to state 11.
	 */
	/**
	 * 地图块数据
	 */
	/**
	 * Map tiles, which buildItemSellMenu passes to TileScroller.render with scrollX and scrollY when it rebuilds the map view.
	 */
	/**
	 * Indexed [x][y], filled from the map data with the sign removed, so values are never negative after loading.
	 */
	private byte[][] tileData;
	/**
	 * indexed [column][row]; each byte is a 1-based tile number into mapImage, and 0 leaves the cell undrawn
	 */
	private byte[][] upperTiles;
	private int cameraTileX;
	private int cameraTileY;
	private int tilesetColumns;
	private int tileNumber;
	/**
	 * Static scroll offsets, shared in the same way as the map fields above.
	 */
	/**
	 * pixel offset of the map on screen; drawUpperTiles negates it to find the first visible tile, so it goes negative as the view scrolls right or down
	 */
	/**
	 * Kept at or below 0 by the camera pan in state 23, and reset to 0 when the game is
	 * reinitialised.
	 * 卷屏的横坐标
	 */
	/**
	 * Map scroll offset in pixels, always zero or negative once scrollMap clamps it, so the map is
	 * drawn shifted left or up.
	 */
	/**
	 * Saved with writeShort and read back with readShort, so only the low 16 bits survive a save and load, and values above 32767 come back negative.
	 */
	private static int scrollX;
	/**
	 * 卷屏的纵坐标
	 */
	private static int scrollY;
	/**
	 * Rebuilt as a 16 by 16 scroller and rendered at the current scroll when a battle ends and it
	 * was released.
	 * 地图
	 */
	private TileScroller mapView;
	private int waitTime;
	private int waitCounter;
	private boolean waitActive;
	/**
	 * Number of flag bytes per cell that isOpenTile checks for a negative value.
	 */
	private byte layerCount;
	/**
	 * Number of entries in the image cache.
	 */
	private static byte cachedCount;
	/**
	 * Slot count for the image cache; cachedNames is sized with the literal 20 instead of this
	 * field, so changing one without the other makes the two arrays differ in length.
	 */
	private static byte cacheSize = 20;
	/**
	 * Parallel to cachedImages by index; only the first cachedCount entries are in use, and
	 * removal shifts both arrays together.
	 */
	/**
	 * Parallel to cachedImages; the first cachedCount entries are filled, in load order.
	 */
	private static String[] cachedNames = new String[20];
	/**
	 * cacheSize is static, so reading it through a null cast reads the class field and does not
	 * dereference null; the array gets 20 slots.
	 */
	private static Image[] cachedImages = new Image[cacheSize];
	/**
	 * Bumped by addUnit and handed to each new Actor; removeUnit and clearAll lower or reset it.
	 */
	private int unitCount;
	/**
	 * Counts frames 131 to 144 of the cutscene and the frames spent in state 19, where a value
	 * above 10 triggers the reinitialisation.
	 */
	private int locationFrames;
	private byte animFrame;
	/**
	 * 计时器
	 */
	private int animTimer;
	/**
	 * Every slot is nulled after 25 idle frames in state 0 so that the following `System.gc()` can
	 * reclaim the images.
	 * 图像缓存区
	 */
	private Image[] logoImages;
	/**
	 * 空闲帧数
	 */
	private int idleFrames;
	/**
	 * Decides, in state 1, whether to show the loading state 5 first or to call startCutscene at once.
	 */
	private boolean isLoaded;
	private Image backgroundImage;
	private Image buttonImageHover;
	private Image[] titleLabels;
	private Image[] headImages;
	/**
	 * Slides up by 5 per frame in state 3 and stops at 163.
	 * 光标位置
	 */
	private int cursorPos;
	/**
	 * Set to 3 each time the title cursor moves up; cursorDownTimer is set the same way for moves down.
	 */
	/**
	 * Cleared to zero on every key release, so any count kept here starts again at each new press.
	 */
	private int cursorUpTimer;
	private int cursorDownTimer;
	/**
	 * Title menu cursor from 0 to 5. Up and down movement never leaves it on 4.
	 */
	private int titleIndex;
	/**
	 * State 3 reads indices 1 to 4 of each row: 2 is the falling height, 1 is re-randomised into
	 * 5..164 on restart, 3 is a sway offset and 4 is its direction flag.
	 */
	/**
	 * One row of five ints per particle; the rows are filled by load step 88 and by
	 * loadGameAssets.
	 */
	private int[][] particles;
	private int maxTimedLines;
	private static String[] hintStrings;
	/**
	 * 控件
	 */
	private Menu activeDialog;
	/**
	 * 当前是否对话中
	 */
	private boolean dialogOpen;
	/**
	 * 列坐标
	 */
	private int panX;
	/**
	 * 行坐标
	 */
	private int panY;
	/**
	 * Step size used for both axes of the state 23 camera pan, applied equally to the remaining
	 * offset and to the scroll.
	 */
	private int panStep;
	private int speakerColor;
	/**
	 * 图标
	 */
	static Image iconImage;
	/**
	 * Wrapped lines of the current NPC dialog; dialogScroll indexes into them two lines at a time.
	 */
	private static String[] dialogLines;
	/**
	 * Name used by findUnitIndex to find the speaking actor and reset its talkState when the dialog ends.
	 */
	private String npcName;
	/**
	 * Cycles 0 to 4 in state 21, because the test uses the value before the increment.
	 */
	private int arrowBlink;
	/**
	 * Timeout for timed messages, compared with `elapsed`; if it is zero or negative, a message
	 * never expires by time.
	 */
	private int messageTimeout;
	/**
	 * Sum of `frameDelay` over the frames a timed message has been shown.
	 */
	private int elapsed;
	private int dialogScroll;
	private Image dialogImage;
	static Image adImage;
	private String choiceVar;
	private String[] choiceOptions;
	/**
	 * Must be set for key 7 to leave the option screen in state 29; otherwise the back key does nothing there.
	 */
	private boolean cancelAllowed;
	private Menu promptMenu;
	private Menu choiceMenu;
	/**
	 * Wrapped text lines per option of choiceMenu. Their lengths drive the scrolling sums of state 29.
	 */
	private String[][] optionTexts;
	private String[] optionLines;
	/**
	 * First option-text line shown in state 29; kept inside the window that holds the selected option.
	 */
	private int choiceTopLine;
	/**
	 * Number of text lines in all options above the selected one in state 29, that is the line where the selected option starts.
	 */
	private int choiceSelectedLine;
	/**
	 * Direction code handed to `updateHero` or `step` during scripted auto-movement.
	 */
	private int autoMoveDirection;
	/**
	 * Step counter for scripted moves. Because the post-increment is compared with `moveStepLimit`, a
	 * start of 0 and an end of 3 give four moves, and the fifth frame ends the move.
	 */
	private int moveStep;
	private int moveStepLimit;
	/**
	 * While set, every key in map state 11 is ignored.
	 */
	private boolean autoMoving;
	/**
	 * Both vectors are static and start with capacities 30 and 3; Vector grows past these when
	 * more elements are added.
	 */
	/**
	 * Holds Actor objects; state 21 casts its elements to Actor.
	 */
	/**
	 * Holds Actor objects, with an initial capacity of 30. drawActors reads it but never reorders
	 * it, because sorting works on copied rank and index arrays.
	 */
	/**
	 * The per-frame actor loop starts at index 1 and so never touches element 0. State 19 adds the
	 * new player right after `clearAll`.
	 */
	/**
	 * Units placed on the current map; addUnit appends, removeUnit deletes, and updateTeam moves
	 * members from here into partyActors.
	 */
	/**
	 * Map actors; index 0 is treated specially by canMove, which checks it even when it is solid and
	 * lets other actors start its dialog by walking into it.
	 */
	/**
	 * loadGame replaces both vectors with new, empty ones holding only the new player, so any entity added before a load is dropped.
	 */
	/**
	 * Shared by all instances because it is static; a sprite's index here is the handle used by findUnitIndex, getUnit and selectedIndex.
	 */
	private static Vector entities = new Vector(30);
	/**
	 * Actors that state 34 steps through with left and right, copying each one's id into selectedHero.
	 */
	/**
	 * When the script is idle, this holds one element and `deadFlags[0]` is set, state 11 loads
	 * the "/end.s" dialog.
	 */
	/**
	 * Current team; updateTeam adds and removes members, and loadBattleAssets builds one battle Unit
	 * per entry.
	 */
	/**
	 * Actors whose kind picks the portrait loaded by loadIcons and openSkillPage; the filtered lists keep only kinds up to 2.
	 */
	private static Vector partyActors = new Vector(3);
	/**
	 * Target that kind 4 actors turn toward when they come near.
	 */
	private Actor player;
	private int gold;
	/**
	 * Enables the scripted walk of the unit at `selectedIndex`; `unitWalkMode` chooses bounded steps
	 * (1) or walking until blocked (2).
	 */
	private boolean unitWalking;
	/**
	 * 按键值
	 */
	private byte direction;
	private int unitWalkMode;
	private Image bannerImage;
	/**
	 * Particle state for showBanner. The five arrays each hold 15 entries, one per particle, and are allocated only when effectKind is non-zero.
	 */
	private int effectType;
	private int effectFrame;
	private int effectKind;
	private Image sparkImage;
	private int[] effectX;
	private int[] effectTargetX;
	private int[] effectSpeed;
	private int[] effectY;
	private int[] effectTargetY;
	/**
	 * 0 raises `fadeLevel` toward 24 and 1 lowers it toward 0; in either case, reaching the end
	 * returns to state 11 and resumes the script.
	 */
	private int fadeMode;
	private boolean fadeActive;
	private int fadeLevel;
	private String successDialog;
	private String failureDialog;
	/**
	 * Fixed scale factor of 1000 for bar values.
	 */
	/**
	 * full-scale value of actionGauge, so a gauge of barScale puts a hero icon at the far end of its 210-pixel track
	 */
	/**
	 * Full value of every action gauge; gauges stop growing at this value and are clamped to it when they pass it.
	 */
	private static int barScale = 1000;
	/**
	 * Per character, receives the old nextLevelExp value in levelUp before a new threshold is
	 * computed, clamped to 0..1000000.
	 */
	private int[] expValues;
	/**
	 * Per character, the threshold calcExpNeeded gives for the level held in heroLevels; levelUp
	 * rewrites it after every increment.
	 */
	private int[] nextLevelExp;
	/**
	 * Per character, the level that calcExpNeeded cubes; levelUp keeps it within 0..99.
	 */
	private int[] heroLevels;
	/**
	 * Six-entry stat tables, one slot per combatant index from 0 to 5; hp, agility and the other
	 * private arrays are reached only inside this class, while the package-visible ones can also
	 * be read from outside it.
	 */
	/**
	 * Per-character values indexed by type (six slots). A skill that is not paid in gold is checked against and subtracted from this array.
	 */
	/**
	 * indexed by hero kind, > 0 when hit by an area attack
	 */
	/**
	 * Per-slot stat tables have six entries, indexed 0 to 5 by the loops below. Because they are static, every GameScreen shares them, and both setup paths rewrite them.
	 */
	/**
	 * Per-member arrays indexed by party slot 0..5. reviveMember copies maxHp and maxMp into hp and mp for one slot.
	 */
	/**
	 * The six-entry party arrays are indexed by hero index, the same value found in
	 * Actor.heroIndex, selectedHero and casterIndex. The menu skill cast clamps hp and mp to
	 * these maxima only from above.
	 */
	/**
	 * Per-member current HP. All the six-slot stat arrays share one index, the member number held in selectedHero during single-target item use, and useItem caps hp and mp at maxHp and maxMp after every gain.
	 */
	/**
	 * Per-member arrays with six entries, indexed by a unit's type, and written in a fixed order by saveGame.
	 */
	/**
	 * Current HP per party member, indexed by a Unit's type rather than its position in players. maxHp, mp and maxMp use the same index, and endPhase clamps hp and mp against them.
	 */
	/**
	 * Stat arrays have six entries indexed by character; levelUp gives gains only to indices 0 to
	 * 4, and applyEquipEffects adds and removes item bonuses in place.
	 */
	/**
	 * Six entries, one per hero index, across all the hero stat arrays.
	 */
	private static int[] hp = new int[6];
	/**
	 * Per-level stat arrays indexed by selectedHero; the stats 5 to 7 arrays are shown through
	 * formatDecimal, which drops the last digit and shows one decimal.
	 */
	static int[] maxHp = new int[6];
	static int[] mp = new int[6];
	static int[] maxMp = new int[6];
	private static int[] agility = new int[6];
	static int[] hit = new int[6];
	static int[] dodge = new int[6];
	static int[] critChance = new int[6];
	static int[] attack = new int[6];
	static int[] defense = new int[6];
	private boolean canEscape;
	private boolean autoSpawn;
	private int encounterMinSteps;
	private int encounterRate;
	/**
	 * Reset to 0 when the map is restored after a battle.
	 */
	private static int encounterSteps;
	private int turnsLeft;
	/**
	 * Element 0 is the index into heroUnits of the unit acting now; its type picks the skill row and the unit that pays the cost.
	 */
	/**
	 * Element 0 is the hero index that animates while attackStarted is set, and the one that is marked
	 * casting and named when heroCasting is set.
	 */
	/**
	 * Its length is saved as `partySize` after a battle; if `livingHeroes[0]` is smaller, a
	 * casualty notice is shown. The array is then released.
	 */
	/**
	 * Indices into heroUnits; computeSkillEffect takes the skill owner from the first entry.
	 */
	/**
	 * Turn queues whose entry 0 is the head; a negative head means the queue is empty, and gauges only charge while both heads are negative.
	 */
	/**
	 * Indices into players waiting to act, with the front at position 0. heroQueueTail marks the last used entry, and freed entries are set to -1. endPhase shifts the array left to drop the front actor or a fallen one.
	 */
	/**
	 * clearSelection leaves the hero at heroQueue[0] selected while it deselects every other
	 * hero.
	 */
	static int[] heroQueue;
	/**
	 * Element 0 is the monster index that animates in the closing frames of monsterApproaching and is named
	 * as the caster when monsterCasting is set.
	 */
	static int[] monsterQueue;
	/**
	 * Filled by loadBattleAssets as a count in slot 0 followed by the positions of team members
	 * whose deadFlags entry is false, padded with -1.
	 */
	/**
	 * Entry 0 holds the number of living party members, and entries 1..count hold their indices into players. A random target is entry abs(nextInt() % count) + 1, so with a count of 3 it is entry 1, 2 or 3.
	 */
	static int[] livingHeroes;
	/**
	 * Same layout as livingHeroes, for enemies: a count in entry 0, then enemy indices, with -1 after the last.
	 */
	private static int[] aliveMonsters;
	/**
	 * Tail indexes of the two queues; they are incremented before each store and clamped to the last index, so a full queue overwrites its last entry.
	 */
	private int heroQueueTail;
	private int enemyQueueTail;
	private int[] encounterTypes;
	private int[] encounterWeights;
	private int[] encounterMinLevels;
	private int[] encounterMaxLevels;
	/**
	 * Both start at -1, the value that marks no slot or no NPC as selected.
	 */
	/**
	 * Index of the chosen target in the current target array, or -1 while no target is chosen. Both skill (31) and item (32) screens switch on it.
	 */
	/**
	 * Starts at -1, so the heroStriking overlay must not run until this holds an index into monsterUnits
	 * and into the three-element label arrays.
	 */
	/**
	 * -1 means no slot is selected; releaseBattleResources resets it to -1.
	 */
	/**
	 * -1 means no monster is selected yet; the battle command for row 0 only picks a unit while it is
	 * -1.
	 */
	/**
	 * -1 means no target is chosen; the branch that starts an monsterQueue unit's turn runs only while this is -1.
	 */
	/**
	 * Enemy index picked for the player's action, or -1 when none. In the ally-healing branch it indexes players instead.
	 */
	/**
	 * Index of the highlighted unit, or -1 for none; moveSelection does nothing while it is
	 * negative.
	 */
	static int selectedSlot = -1;
	/**
	 * Starts at -1. It indexes heroUnits (or monsterUnits once targetMonsters is set) in the monsterStriking
	 * overlay, so it must be set before that flag.
	 */
	/**
	 * -1 means none; reset to -1 when a battle's resources are released.
	 */
	static int monsterTarget = -1;
	/**
	 * actionGauge is indexed by a unit's slot, while monsterGauges is indexed by position in monsterUnits.
	 */
	static int[] actionGauge;
	/**
	 * Per-enemy state, set back to 0 after that enemy acts and in the end-of-turn upkeep.
	 */
	private static int[] monsterGauges;
	static Unit[] monsterUnits;
	/**
	 * Units indexed by selectedSlot and heroQueue; each has a type into the six-slot arrays, a selected highlight and a dead flag.
	 */
	/**
	 * At battle start, loadBattleAssets fills this from the team, and fills monsterUnits with the
	 * opposing side.
	 */
	/**
	 * Battle units whose type selects the row in skillIds, skillCounts and skillUses.
	 */
	static Unit[] heroUnits;
	/**
	 * Three entries here against six in deadFlags, so the two flag sets cover different numbers of
	 * combatants.
	 */
	/**
	 * Set to true for the acting hero when the defend command is chosen.
	 */
	/**
	 * Indexed by player slot. At end of turn it decides whether actionGauge gets half of the player's defense.
	 */
	static boolean[] defendFlags = new boolean[3];
	/**
	 * Indexed by type. A hero whose flag is set is skipped when targets are chosen, unless allowFallen is on.
	 */
	/**
	 * indexed by hero kind
	 */
	/**
	 * indexed by a hero's type rather than its position in heroUnits, so heroes sharing a type share one flag
	 */
	/**
	 * Set per member; the revive item clears it, and the other single-target restore items refuse to act while it is set or hp is zero or less.
	 */
	/**
	 * Indexed by type, like hp. A true entry makes every loop here skip that member.
	 */
	/**
	 * Indexed by a hero's type, not by slot; while it is set, moveSelection skips that hero
	 * unless allowFallen is true.
	 */
	/**
	 * Entries 0 to 2 hide the unit icons drawn for indices below 3 in drawUnitIcons.
	 */
	static boolean[] deadFlags = new boolean[6];
	private Image battleBackground;
	private String battleBackgroundPath;
	private int[] lineupTypes;
	private int[] lineupLevels;
	/**
	 * Name of a dialog to load from `currentPack` after a battle; null or empty puts the script
	 * into its idle state 5 instead.
	 */
	private String afterBattleDialog;
	private boolean[] canAct;
	private Image[] faceImages;
	/**
	 * Code of the running phase, set by beginPhase and reset to -1 as soon as endPhase is entered.
	 */
	private static int battlePhase;
	private boolean attackStarted;
	private boolean heroStriking;
	static boolean monsterApproaching;
	private static boolean monsterCasting;
	private static boolean monsterStriking;
	/**
	 * picks the side drawSpellEffect aims at: true uses monsterUnits with selectedSlot in phases 0 and 1, false uses heroUnits with monsterTarget
	 */
	private static boolean heroCasting;
	static boolean heroSpellResult;
	static boolean monsterSpellResult;
	static int turnCount;
	/**
	 * Three-slot arrays filled in parallel, with eventCount telling how many pendingEvents entries
	 * are in use.
	 */
	static int[] pendingEvents = new int[3];
	static int eventCount;
	static int[] eventArgs = new int[3];
	/**
	 * Indexed by a hero's slot and shown as "-n" over that hero in the monsterStriking overlay.
	 */
	/**
	 * Amounts applied when an action resolves. When damaging players, monsterActionHp is read by player slot; when enemies heal, it is read by enemy index. heroActionHp is read by enemy index when damaging enemies.
	 */
	static int[] monsterActionHp = new int[3];
	/**
	 * Indexed by selectedSlot. With heroHitsAll set, every monster that has unitCount > 0 shows this
	 * same value.
	 */
	static int[] heroActionHp = new int[3];
	static int[] monsterActionMp = new int[3];
	static int[] heroActionMp = new int[3];
	/**
	 * The current animation step. drawBattle clamps it for a moment to the last sprite frame and
	 * restores it afterwards, so the label offsets still use the unclamped value.
	 */
	private int phaseFrame;
	private int spellOriginX;
	private int spellOriginY;
	/**
	 * When true, moveSelection and clearSelection work on heroes and name the hero in
	 * statusText; when false they work on monsters and skip dead entries.
	 */
	private boolean targetParty;
	private boolean targetMonsters;
	/**
	 * Lets an all-target selection include heroes whose deadFlags entry is set. Set by skill cost type 10 or item target flag 1.
	 */
	private boolean allowFallen;
	/**
	 * True when one action highlights every valid unit of the target side instead of one unit under a cursor.
	 */
	/**
	 * When true, clearSelection deselects every monster instead of only the one at selectedSlot.
	 */
	static boolean targetAll = false;
	/**
	 * An empty string hides that line. The bottom label then moves up by one font height to take
	 * its place.
	 */
	static String[] hpLabels = new String[3];
	static String[] mpLabels = new String[3];
	/**
	 * When true for a slot, the 闪开 label is drawn instead of a damage number, and the frame-1 pose
	 * change is skipped.
	 */
	static boolean[] dodged = new boolean[3];
	/**
	 * vertical label offsets per animation frame
	 */
	private int[] labelBounce;
	/**
	 * Picks which per-turn effect label is shown: 0 poison, 1 hp gain, 2 mp gain. Each one also
	 * needs its matching flag to be set.
	 */
	private int turnEffectStep;
	/**
	 * Set once the battle menu has handled the current command. While it is set, state 30 stops moving the monster cursor.
	 */
	/**
	 * In state 30, `updateBattle` runs while this is true, and a repaint is requested only while
	 * it is false.
	 */
	private boolean actionDone;
	/**
	 * Gold cost when costKind is 6, otherwise HP cost, of the selected skill. It is compared after computeSkillEffect and subtracted when the skill is committed.
	 */
	/**
	 * Hit points taken from the caster each time a skill is cast from the field menu.
	 */
	/**
	 * Outputs of computeSkillEffect; each holds either a + level * b from the skill record or zero, depending on costKind.
	 */
	private static int hpCost;
	/**
	 * MP cost of the selected skill, checked and subtracted only when costKind is not 6.
	 */
	/**
	 * Mana needed to cast a skill from the field menu; it is also the amount deducted.
	 */
	/**
	 * Outputs of computeSkillEffect; each holds either a + level * b from the skill record or zero, depending on costKind.
	 */
	private static int mpCost;
	/**
	 * Cost or target flag of the current action. Value 6 makes a skill cost gold, value 10 turns on allowFallen.
	 */
	/**
	 * selectedSkillId holds the skill id read by computeSkillEffect; targetMode and costKind receive fields 1 and 2 of that skill's record, and costKind selects which output gets the scaled value.
	 */
	static int costKind;
	/**
	 * Targeting mode of the current action. 0 is one hero, 1 all heroes, 2 one living monster, 3 all living monsters, 4 the acting unit with no cursor. It is reset to 0 once a mode-4 skill commits.
	 */
	/**
	 * 3 makes the target loops visit every living unit; any other value pins the loop to the single chosen index
	 */
	/**
	 * selectedSkillId holds the skill id read by computeSkillEffect; targetMode and costKind receive fields 1 and 2 of that skill's record, and costKind selects which output gets the scaled value.
	 */
	static int targetMode;
	/**
	 * Id of the skill being cast, taken from the acting unit's skillIds row; set to 0 when an item is used instead.
	 */
	/**
	 * selectedSkillId holds the skill id read by computeSkillEffect; targetMode and costKind receive fields 1 and 2 of that skill's record, and costKind selects which output gets the scaled value.
	 */
	static int selectedSkillId;
	/**
	 * Id of the item being used in state 32; removeItem takes one of it when the target is confirmed.
	 */
	static int battleItemId;
	static int monsterSkillPower;
	/**
	 * Three rows of seven values, and attackerStats has one bound for each of the seven columns.
	 */
	static int[][] skillTable = new int[3][7];
	static int[] attackerStats = new int[7];
	private Image[] arrowImages;
	private Image coverImage;
	private Image boardImage;
	private Image frameImage;
	private Image hpBarImage;
	private Image mpBarImage;
	private Image goldIcon;
	private Image capImage;
	private Image panelTile;
	/**
	 * Text line shown while choosing a skill, item or target: the target's name and level, the all-targets label, or a cost summary. null hides it.
	 */
	/**
	 * Text for the current selection, written by moveSelection and set to null by clearSelection.
	 */
	static String statusText = null;
	private boolean battleEnded;
	/**
	 * In state 30, its values 60, 40, 30 and 20 select which result text to show, and a value of 0
	 * or less ends the phase with `endPhase(57)`.
	 */
	private int resultPage;
	/**
	 * Chooses between the normal result texts and the party-wiped text in state 30.
	 */
	private boolean partySurvived;
	private String victoryText;
	private String lootText;
	private String levelUpText;
	/**
	 * Per member, the skill ids held in each slot, with -1 marking a free slot. skillCounts tracks how many slots are occupied.
	 */
	/**
	 * Skill ids per hero and skill slot. A negative value marks an empty slot, so the
	 * skillListMenu handler ignores those rows.
	 */
	/**
	 * Skill ids learned per member, one row per member; a value of -1 or lower marks an empty slot, and column order matches skillUses.
	 */
	byte[][] skillIds;
	/**
	 * Number of learned skills per member type; describeSkills reads this many leading entries from skillIds and skillUses.
	 */
	private byte[] skillCounts;
	private Menu commandMenu;
	private Menu dialogMenu;
	private Menu skillMenu;
	private Menu itemMenu;
	/**
	 * Static, so scores survive across instances; clearTables resets every entry to 0.
	 */
	/**
	 * Use count per character and per skill slot, incremented each time that skill is committed. Every full 30 uses adds one step of the skill's scaling values.
	 */
	/**
	 * Indexed [member][skill slot] in parallel with skillIds. learnSkill seeds an entry with level times 30 and forgetSkill sets it back to zero.
	 */
	/**
	 * Use counter per hero and skill slot. Integer division by 30 gives the skill level, so 0 to
	 * 29 uses is level 0 and 30 to 59 is level 1.
	 */
	/**
	 * skillUses[c][n] / 30 is the skill level, skillUses[c][n] % 30 the use count
	 */
	/**
	 * Six rows of five scores, saved next to the matching skillIds byte for each cell.
	 */
	static int[][] skillUses = new int[6][5];
	/**
	 * Equipment rows of 14 stat values each. Column 0 is negative for an empty row and is also the sort key. bagSockets holds rows parallel to these, and sortSlots always swaps the two together.
	 */
	/**
	 * Equipment bag rows. Column 0 is the equipment id (below 0 means an empty row), column 1 is
	 * the position type, and column 2 is a fit code whose digits 1, 2 and 3 name the heroes 0, 1
	 * and 2 who may wear it.
	 */
	/**
	 * Rows indexed by item; applyEquipEffects copies a whole row into wornEquip for the slot, so a
	 * row must be no longer than a wornEquip slot.
	 */
	/**
	 * Row n holds an item id in column 0; a negative id marks an unused row, which the sell menu skips.
	 */
	private int[][] equipBag;
	/**
	 * Gem sockets per bag row and socket index, holding an item id or -1 for an empty socket.
	 */
	/**
	 * Rows indexed by item holding effect ids; applyEquipEffects copies them into wornSockets and skips
	 * negative entries.
	 */
	private int[][] bagSockets;
	/**
	 * itemBag, questBag, materialBag and entries are searched by indexOfEntry to turn a shop list selection into selectedBagRow, chosen by item category.
	 */
	/**
	 * The four bags share one layout: column 0 is the item id, negative when the row is free, and column 1 is the count. itemData(id, 1) picks the bag: 0,1,5,6,7,9 and 10 go to itemBag, 2 and 4 to materialBag, 3 to entries and 8 to questBag.
	 */
	/**
	 * Rows of [itemId, count]; getStock reads from this table for item categories 0, 1, 5, 6, 7
	 * and 9.
	 */
	/**
	 * For these item tables, column 1 holds the count that the pay-or-take command compares against.
	 */
	private int[][] itemBag;
	private int[][] questBag;
	/**
	 * Rows of [item id, count], where a negative id marks an unused slot: materials here, gems in
	 * entries, which copyValidEntries compacts.
	 */
	private int[][] materialBag;
	private int[][] entries;
	/**
	 * Worn equipment per hero, position and 14 stored values. Column 0 below 0 means the position
	 * is empty.
	 */
	/**
	 * Per character and slot: [0] item id, [3] effect count, [6..13] stat bonuses.
	 */
	/**
	 * Indexed by level, then equipment row, then column. Column 0 is the equipment id, with a
	 * negative value meaning empty, and columns 6 onward hold stat values. wornSockets holds the
	 * matching socket item ids.
	 */
	private int[][][] wornEquip;
	/**
	 * Per character and slot: the effect ids of the equipped item.
	 */
	private int[][][] wornSockets;
	/**
	 * Cleared at the start of loadSpellEffect and set again only at its end, so it is true only once
	 * every animation field has been filled in.
	 */
	private boolean effectLoaded;
	/**
	 * Animation built from the skill's .asp and .png resources by loadSpellEffect; each call replaces
	 * the previous one.
	 */
	private ScoreBoard spellEffect;
	private int frameCount;
	private int effectLength;
	private int phase;
	/**
	 * ticks per travel step: stepTicks counts up to it, then resets and adds one to stepTurns
	 */
	private int ticksPerStep;
	private int travelSteps;
	private int effectSide;
	private int flashCode;
	private int flashColor;
	private int stepTicks;
	private int stepTurns;
	int iconCount;
	/**
	 * frame number at which phase 1 stops travelling and switches spellEffect to its second frame
	 */
	private int landingFrame;
	/**
	 * Cursor over heroIds or partyActors on the equipment screens. Left and right wrap it at both ends.
	 */
	private int portraitCursor;
	/**
	 * Used as the hero index in the equipment and skill-target handlers.
	 */
	/**
	 * Member index that single-target item effects apply to; loadIcons resets it to 0.
	 */
	private int selectedHero;
	private Image menuBackground;
	private Image avatarFrame;
	private Image portraitArrow;
	private Image[] portraitImages;
	private Image[] equipSlotIcons;
	private String[] itemDescription;
	private int labelIndex;
	/**
	 * Rows of [item id, count] behind the list shown in bagMenu or sceneItemMenu. It is null when
	 * the list is the single placeholder row.
	 */
	/**
	 * currentList rows start with [product id, count] and are read at the current index of bagMenu; bagTab 1 makes filterValidEntries keep fifteen columns per row instead of two.
	 */
	private int[][] currentList;
	private Menu sceneItemMenu;
	/**
	 * Tab of the item screen in state 27, cycled 0 to 3 with wraparound. Tab 1 also shows describeEquipment text.
	 */
	/**
	 * Chooses which item-type rules the bagMenu handler applies to the selected row.
	 */
	/**
	 * currentList rows start with [product id, count] and are read at the current index of bagMenu; bagTab 1 makes filterValidEntries keep fifteen columns per row instead of two.
	 */
	private int bagTab;
	private Menu bagMenu;
	private Menu targetHeroMenu;
	private Menu useItemMenu;
	private Menu materialDropMenu;
	private Menu gemDropMenu;
	private Menu socketedEquipMenu;
	private Menu equipDropMenu;
	/**
	 * Row selected in bagMenu. It indexes both currentList and bagSockets.
	 */
	private int bagRow;
	private Menu confirmMenu;
	private String selectedLabel;
	private Menu socketMenu;
	/**
	 * Socket index chosen in the socketMenu list.
	 */
	private int chosenSocket;
	private Menu gemMenu;
	/**
	 * Gem rows of [item id, count] listed in gemMenu.
	 */
	private int[][] gemRows;
	private Menu gemConfirm;
	private int gemId;
	private Menu skillBookMenu;
	private Menu skillListMenu;
	/**
	 * Skill slot chosen in skillListMenu.
	 */
	private int selectedSkillSlot;
	private Menu skillOptionMenu;
	private Menu questButton;
	/**
	 * Hero index of the caster when skills are used from the field menu.
	 */
	private int casterIndex;
	private Menu wornEquipMenu;
	private Menu equipChoice;
	private int equipType;
	/**
	 * Maps each row of equipChoice to an equipBag row. Row 0 is the unequip entry and maps to
	 * -1.
	 */
	/**
	 * Maps each equipChoice row to a row of equipBag; a negative value means the row has no
	 * item.
	 */
	private int[] equipChoiceIndices;
	private Menu equipConfirm;
	/**
	 * 0 means equip into an empty position, 1 means replace and 2 means unequip. The equipConfirm
	 * handler branches on it.
	 */
	private int equipAction;
	/**
	 * Recipe list whose selected index is looked up in `recipeIds` to find a recipe id for
	 * `Recipes`.
	 */
	private Menu recipeMenu;
	/**
	 * Recipe indices behind the recipeMenu rows; recipeRow holds the chosen row.
	 */
	/**
	 * Recipe index for each row of the compose menu; null when no recipe is known.
	 */
	private int[] recipeIds;
	/**
	 * Result of `countCraftable` for the recipe selected in `recipeMenu`, recomputed after each
	 * craft.
	 */
	private int craftableCount;
	/**
	 * Stock of the selected recipe's product, read through `getStock` after each craft.
	 */
	private int productStock;
	private String[] ingredientLines;
	/**
	 * Index into `recipeIds` of the recipe whose ingredients are consumed when the reel stops.
	 */
	private int recipeRow;
	private Menu craftPanel;
	/**
	 * Count of the chosen item already held. The buy screen caps ownedCount plus quantity at 99; the sell screen caps quantity at ownedCount.
	 */
	private int ownedCount;
	/**
	 * Bag selector read by buildItemBuyMenu. sellCategory is the one buildItemSellMenu sets from its argument.
	 */
	private int category;
	private int sellCategory;
	/**
	 * Row index, within the selected bag, of the first item in the menu just built.
	 */
	private int selectedBagRow;
	/**
	 * Amount being bought or sold in states 43 and 44; never below 0 after a key.
	 */
	/**
	 * Number of items for the buy or sell that is being confirmed. It is reset to 0 after each
	 * confirmation.
	 */
	private int quantity;
	private Menu buyEquipMenu;
	private Menu buyListMenu;
	private Menu sellEquipMenu;
	private Menu sellListMenu;
	private Menu buyEquipConfirm;
	private Menu buyConfirm;
	private Menu sellConfirm;
	/**
	 * Item ids in display order of the buy and sell lists, indexed by the list selection.
	 */
	/**
	 * Item ids in the same order as the labels of the most recently built menu.
	 */
	/**
	 * Ids behind the buy and sell list rows. In the equipment sale list it holds equipBag row
	 * indices instead.
	 */
	/**
	 * Maps a sell-menu row to the equipBag row it shows.
	 */
	private int[] shopIds;
	private int scrollX2;
	private int scrollY2;
	private int sellEquipIndex;
	private Menu sellEquipConfirm;
	private Image[] numberImages;
	/**
	 * The value 9 makes the player's damage path also call clearSelection after enemies are hit.
	 */
	private static int battleItemType;
	private int flashTimer;
	private boolean frameLocked;
	private int frameRate;
	/**
	 * Reel animation driven in state 58; it is nulled once a result is picked.
	 */
	private ResultBoard animator;
	/**
	 * Quantity chosen by the reel: -1 while spinning, 0 for a failed craft and a positive value
	 * for the number of items added.
	 */
	private int craftYield;
	/**
	 * Reallocated with three empty slots when the game is reinitialised.
	 */
	private Image[] scriptPictures;
	private int[] pictureX;
	private int[] pictureY;
	private Menu systemMenu;
	private Menu saveSlotMenu;
	private Menu loadSlotMenu;
	private Menu titleLoadMenu;
	private ScoreBoard cutscene;
	private Image cutsceneBackground;
	/**
	 * Frame counter of the state 2 cutscene, checked against fixed frame numbers and against
	 * `cutsceneEnd`, which ends the cutscene.
	 */
	private int cutsceneFrame;
	private int cutsceneEnd;
	private Image loadingImage;
	/**
	 * Loading progress in state 5, which ends at 102; a byte is large enough because it holds
	 * values up to 127.
	 */
	/**
	 * Step of the start-up loading sequence.
	 */
	private byte loadStep;
	private int loadingSlot;
	private boolean loadFromTitle;
	/**
	 * Tells state 124 whether to call `newGameStep` or `loadGameStep` each frame.
	 */
	private boolean isNewGame;
	private String[] taskTitleLines;
	private String[] bodyLines;
	/**
	 * Its `selection` (selected row) 0, 1 or 2 chooses which of `colorRed`, `colorGreen` or `colorBlue` state 60
	 * changes.
	 */
	private Menu settingsMenu;
	private boolean colorKeyHeld;
	/**
	 * Signed amount added each frame to the chosen colour channel; the sum is clamped to 0..255.
	 */
	private int colorStep;
	/**
	 * Working copy of the level; both adjustVolume and hideNotify reload it from Config.volume
	 * before using it.
	 */
	private int volume;
	private int[] heroIds;
	private String[] helpLines;
	private int helpScroll;
	private int hasSubState;
	/**
	 * When non-zero, computeSkillEffect uses this as the skill level instead of the one stored in skillUses.
	 */
	static int skillLevelOverride;
	private Image loadScreenImage;
	private Image loadScreenIcon;
	private Menu hudButton;
	int menuIndex;
	/**
	 * The screen code that was active before the purchase dialog opened.
	 */
	byte pageKind;
	private Menu mallMenu;
	private Menu fieldMenu;
	private Menu battleShopMenu;
	private int optionIndex;
	private Image backgroundImage3;
	private Image commandPanelImage;
	private Image commandHighlight;
	private Image[] commandLabels;
	private Image bottomPanelImage;
	private int arkLevel;
	private Menu itemShopMenu;
	private Menu itemBuyConfirm;
	private Menu battleBuyConfirm;
	private Menu keyShopMenu;
	private Menu keyBuyConfirm;
	private Menu gemShopMenu;
	private Menu gemBuyConfirm;
	private boolean okEnabled;
	int currentScene;
	private boolean isNpcNear;
	/**
	 * State restored when state 123 is closed with key 7.
	 */
	/**
	 * hideNotify stores the pre-pause value of state here, so it holds a state code rather than
	 * only a slot index.
	 */
	private byte pausedState;
	private boolean helpShown;
	private Graphics screenGraphics;
	/**
	 * Frames spent in the game-over state 122; past 100 it is set to -1 and the game is reset.
	 */
	private int gameOverTimer;
	private boolean gameOver;
	/**
	 * Set to -1 whenever saveSlotMenu closes.
	 */
	/**
	 * 2 marks a save that was opened from systemMenu, so saveSlotMenu returns to that menu instead
	 * of the map.
	 */
	private int saveOrigin;
	/**
	 * When false, addEquipment looks for a free equipment row only among the first 30.
	 */
	private boolean expandedEquip;
	/**
	 * Aftermath step, raised before the switch runs. From the reset value -1, the first step
	 * handled is 0, and step 3 puts it back to -1.
	 */
	private int battleStep;
	private int battleTimer;
	private boolean enteringBattle;
	private boolean leavingBattle;
	/**
	 * Set by enterBattle; loadBattleAssets rolls a random opposing group only when it is -1 and
	 * otherwise uses lineupTypes and lineupLevels.
	 */
	private static int encounterKind = 0;
	/**
	 * Chooses how step 0 of a lost battle treats the selected unit: 0 resets it and clears the
	 * dialog, and 1 removes it if its kind is 4.
	 */
	/**
	 * Stays -1 until endPhase(57) sets it to 1 for a side with survivors.
	 */
	private static byte battleOutcome = -1;
	/**
	 * `livingHeroes[0]` saved before battle data is released, so that step 3 can still compare it
	 * with `partySize`.
	 */
	private int survivorCount;
	private int partySize;
	private boolean autoReturn;
	/**
	 * Shop row waiting for its yes/no answer; -1 while no purchase is pending.
	 */
	private int pendingIndex;
	private boolean inGameLoad;
	/**
	 * Reason shown by useItem when an item is refused; when it is null, a generic refusal is shown instead.
	 */
	private String errorMessage;
	/**
	 * Row of skillIds and skillUses used for the skill cost text in state 31.
	 */
	private int activeCharacter;
	private byte savedPhase;
	static boolean criticalHit;
	private boolean processingTurn;
	/**
	 * Set to the slot or index whose buff in column buffSlotB made it lose its queued turn; phase 70 reads them to advance turnEffectStep.
	 */
	private static int activeHero = -1;
	/**
	 * The poison amount shown in the activeHero branch. monsterPoisonDamage plays the same role
	 * in the activeMonster branch.
	 */
	private static int poisonDamage = 0;
	static int hpGain;
	static int mpGain;
	private static int activeMonster = -1;
	private static int monsterPoisonDamage = 0;
	static int monsterHpRegen;
	static int monsterMpRegen;
	/**
	 * Six icons for the positive flags in buffFlags, looked up by flag column.
	 */
	private static Vector buffIcons = new Vector(6);
	/**
	 * Eight icons for the debuffFlags flags, looked up by flag column.
	 */
	private static Vector debuffIcons = new Vector(8);
	private static Image[] buffIconFrames;
	private static Image[] debuffIconFrames;
	private static Image[] barImages;
	/**
	 * Eight constants numbered 0 to 7; buffSlotB + 1 = 8 sizes the buff tables below, giving eight
	 * buff columns per unit.
	 * buffSlotA: Column indexes into the eight-wide buff arrays; column 0 of the value arrays is instead added to gauge speed each frame.
	 * buffSlotA: Column of the status arrays checked for poison: a positive turn count there makes the end-of-turn upkeep subtract the poison damage.
	 * buffSlotA: poison entry in the buff tables
	 */
	static byte modeIdle = 0, modeActive = 1, modePaused = 2, modeOver = 3,
			modeWin = 4, modeLose = 5, buffSlotA = 6, buffSlotB = 7;
	/**
	 * Each buff table has three rows, one per unit on a side, and eight columns, one per constant
	 * above.
	 */
	/**
	 * Remaining turns, level and value of each of 8 statuses per player slot. Phase 70 counts the turns down and zeroes level and value when the count reaches 0. The enemy arrays below are indexed by enemy index.
	 */
	/**
	 * Ally tables of three rows and eight columns; resetTurnEffects with a level of 1 or more sets every
	 * entry of these three tables to 0.
	 */
	/**
	 * Three units by eight effects. The value tables mark buffs when positive and debuffs when
	 * negative, while the kind tables feed debuffFlags columns 6 and 7 when positive.
	 */
	static byte[][] allyBuffTurns = new byte[3][buffSlotB + 1];
	static byte[][] allyBuffLevels = new byte[3][buffSlotB + 1];
	static int[][] allyBuffValues = new int[3][buffSlotB + 1];
	/**
	 * Enemy counterparts of the ally tables, cleared in the same resetTurnEffects pass.
	 */
	static byte[][] enemyBuffTurns = new byte[3][buffSlotB + 1];
	static byte[][] enemyBuffLevels = new byte[3][buffSlotB + 1];
	static int[][] enemyBuffValues = new int[3][buffSlotB + 1];
	/**
	 * Each flag holds back one turnEffectStep step in phase 70 for its side.
	 */
	/**
	 * Switches for end-of-turn regeneration. When on, the matching regen amount is added to the last actor and capped at its maximum.
	 */
	static boolean heroHpRegenOn = false;
	static boolean heroHitsAll = false;
	static boolean heroMpRegenOn = false;
	static boolean monsterHpRegenOn = false;
	static boolean monsterHitsAll = false;
	static boolean monsterMpRegenOn = false;
	/**
	 * Rebuilt on every drawUnitIcons call, so it holds only the flags from the most recent draw of
	 * each unit.
	 */
	private boolean[][] buffFlags;
	private boolean[][] debuffFlags;
	/**
	 * The icon index last shown for each unit, carried between draw calls so the rotating display
	 * moves on.
	 */
	private int[] buffIconCursor;
	private int[] debuffIconCursor;
	private int[] enemyBarX;
	private int[] npcBarX;
	/**
	 * Item ids in the order of itemMenu entries in state 32.
	 */
	private int[] itemMenuIds;
	private static String pendingText = null;
	private static int sessionId = 0;
	private static int messageTimer = 0;
	private static boolean messageShown = false;
	/**
	 * Gates scrolling in state 100. 0 allows it, key 6 sets 1, and closing resets 3 to 0; other values are left as they are.
	 */
	/**
	 * Cleared each time startPurchase opens a dialog.
	 */
	private static int inputLocked = 0;
	/**
	 * Scroll offset in lines over errorMessages in state 100, kept between 0 and the bound worked out there.
	 */
	private static int maxRetries = 0;
	/**
	 * Lines shown and scrolled by state 100.
	 */
	private static String[] errorMessages = null;
	private static String dotsText = "";
	private static String infoText = null;
	private static String[] noticeLines = null;

	/**
	 * Sets the default values, then fixes screen size, starts the game thread and loads the first
	 * logo image; run can therefore begin before logoImages, idleFrames and state are assigned.
	 */
	public GameScreen() {
		new String(" ");
		layerCount = 2;
		animFrame = 0;
		isLoaded = true;
		cursorPos = 73;
		cursorUpTimer = 0;
		cursorDownTimer = 0;
		maxTimedLines = 8;
		dialogScroll = 0;
		choiceVar = null;
		choiceTopLine = 0;
		choiceSelectedLine = 0;
		effectType = -1;
		expValues = new int[6];
		nextLevelExp = new int[6];
		heroLevels = new int[6];
		canEscape = false;
		autoSpawn = false;
		turnsLeft = -1;
		heroQueueTail = -1;
		enemyQueueTail = -1;
		lineupTypes = new int[3];
		lineupLevels = new int[3];
		afterBattleDialog = null;
		allowFallen = false;
		// Twelve combo step values, walked by turnEffectStep starting at 0.
		labelBounce = new int[] { 0, 6, 0, 4, 0, 3, 0, 2, 0, 1, 0, 0 };
		turnEffectStep = 0;
		battleEnded = false;
		resultPage = 0;
		partySurvived = true;
		// Table sizes set here are the bounds that clearTables walks: for example equipBag has
		// 40 rows of 15 entries and questBag 50 rows of 2.
		skillIds = new byte[6][5];
		skillCounts = new byte[6];
		equipBag = new int[40][15];
		bagSockets = new int[40][6];
		itemBag = new int[40][2];
		questBag = new int[50][2];
		materialBag = new int[40][2];
		entries = new int[20][2];
		wornEquip = new int[6][8][15];
		wornSockets = new int[6][8][6];
		labelIndex = 0;
		craftableCount = -1;
		productStock = -1;
		scrollX2 = 0;
		scrollY2 = 0;
		scriptPictures = new Image[3];
		pictureX = new int[3];
		pictureY = new int[3];
		cutsceneFrame = 0;
		cutsceneEnd = 223;
		loadFromTitle = false;
		isNewGame = true;
		menuIndex = 0;
		arkLevel = 0;
		okEnabled = false;
		currentScene = 0;
		isNpcNear = false;
		pausedState = -1;
		helpShown = true;
		gameOverTimer = -1;
		gameOver = false;
		saveOrigin = -1;
		expandedEquip = false;
		battleStep = -1;
		battleTimer = -1;
		enteringBattle = false;
		leavingBattle = false;
		autoReturn = false;
		pendingIndex = -1;
		inGameLoad = false;
		errorMessage = null;
		buffFlags = new boolean[6][6];
		debuffFlags = new boolean[6][8];
		buffIconCursor = new int[6];
		debuffIconCursor = new int[8];
		enemyBarX = new int[3];
		npcBarX = new int[3];
		// Canvas size is fixed at 240 by 320 here instead of being read from the display, and
		// running must be true before the thread starts so its loop does not exit at once.
		setFullScreenMode(true);
		screenWidth = 240; screenHeight = 320; running = true;
		gameThread = new Thread(this);
		gameThread.start();
		logoImages = new Image[2];
		// Only slot 0 of the two-slot cache is filled here; slot 1 stays null until something else
		// loads it.
		this.logoImages[0] = GameBase.loadImage("/logo2.png");
		this.idleFrames = 0;
		this.state = 0;
	}

	/**
	 * Serialises the settings into a byte buffer and stores them as one record in the store "set",
	 * creating the store if it does not exist. The layout is five ints (panel red, green and blue,
	 * the level unlock, the volume) followed by one boolean (the licence), 5 × 4 + 1 = 21 bytes,
	 * so any reader must read them back in exactly this order. Any exception
	 * ends the method without reporting anything.
	 * The store is closed even then, if it was opened.
	 */
	private void saveSettings() {
		RecordStore opened=null;
		try {
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			DataOutputStream out;
			out=new DataOutputStream(bout);
			out.writeInt(colorRed);
			out.writeInt(colorGreen);
			out.writeInt(colorBlue);
			out.writeInt(arkLevel);
			out.writeInt(Config.volume);
			out.writeBoolean(isNpcNear);
			// The first save has no records yet, so it adds one; every later save overwrites
			// record 1, so this relies on the first added record getting id 1.
			RecordStore rs=RecordStore.openRecordStore("set",true);
			opened=rs;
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
			// A failed write still closes the store it opened.
			closeStore(opened);
		}
	}

	/**
	 * Draws each character of text as an 8-pixel-wide cell starting at x, with the strip
	 * number_m.png split into 8 by 11 frames on first use and kept afterwards.
	 */
	private void drawNumber(Graphics g, String text, int x, int y) {
		if (numberImages == null) {
			numberImages = splitImage(loadCachedImage("/number_m.png"),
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
				// skillIds and skillUses share the 6 × 5 shape, so one nested loop clears both,
				// and skillCounts has one entry per row.
				skillIds[i][j] = -1;
				skillUses[i][j] = 0;
			}
			skillCounts[i] = 0;
		}
		for (int i = 0, fcLength = itemBag.length; i < fcLength; i++) {
			itemBag[i][0] = -1;
			itemBag[i][1] = 0;
		}
		for (int i = 0, fdLength = questBag.length; i < fdLength; i++) {
			questBag[i][0] = -1;
			questBag[i][1] = 0;
		}
		for (int i = 0, feLength = materialBag.length; i < feLength; i++) {
			materialBag[i][0] = -1;
			materialBag[i][1] = 0;
		}
		for (int i = 0, ffLength = entries.length; i < ffLength; i++) {
			entries[i][0] = -1;
			entries[i][1] = 0;
		}
		for (int i = 0, faLength = equipBag.length; i < faLength; i++) {
			for (int j = 0, faRowLength = equipBag[i].length; j < faRowLength; j++) {
				equipBag[i][j] = -1;
			}
		}
		for (int i = 0, fbLength = bagSockets.length; i < fbLength; i++) {
			for (int j = 0, fbRowLength = bagSockets[i].length; j < fbRowLength; j++) {
				bagSockets[i][j] = -1;
			}
		}
		// Each innermost row ends as -1 followed by zeros, since element 0 is set to -1 after the
		// zeroing; for a 15-entry row that is -1 then fourteen 0 values.
		for (int i = 0, fgLength = wornEquip.length; i < fgLength; i++) {
			for (int j = 0, fgRowLength = wornEquip[i].length; j < fgRowLength; j++) {
				for (int k = 0, fgCellLength = wornEquip[i][j].length; k < fgCellLength; k++) {
					wornEquip[i][j][k] = 0;
					wornEquip[i][j][0] = -1;
				}
			}
		}
		// Unlike wornEquip, every entry of wornSockets becomes -1.
		for (int i = 0, fhLength = wornSockets.length; i < fhLength; i++) {
			for (int j = 0, fhRowLength = wornSockets[i].length; j < fhRowLength; j++) {
				for (int k = 0, fhCellLength = wornSockets[i][j].length; k < fhCellLength; k++) {
					wornSockets[i][j][k] = -1;
				}
			}
		}
	}

	/**
	 * Loads the two menu background images, builds the menu panel the first time only, then moves
	 * to state 25 and shows the panel.
	 */
	private void openFieldMenu() {
		final String menuImagePath = "/gameMeun.png";
		// If the first load throws, the second is skipped and the images keep their earlier
		// values.
		try {
			backgroundImage3 = loadCachedImage("/gn.png");
			menuBackground = Image
				.createImage(menuImagePath);
		} catch (Exception e) {
		}
		// Built once from NameTable.gameMenuItems and then reused, so later calls only show it
		// again.
		if (fieldMenu == null) {
			fieldMenu = new Menu(null,
					NameTable.gameMenuItems, 0, 40,
					8, 1, 140);
			fieldMenu.wrapAround = false;
			fieldMenu.mode = 1;
			fieldMenu.layout();
		}
		// The state is set to 25 before the panel is shown.
		this.state = 25;
		fieldMenu.open();
	}

	/**
	 * Drops the two menu background images loaded by openFieldMenu and asks for a garbage
	 * collection; fieldMenu is kept so the menu can be shown again without rebuilding it.
	 */
	private void releaseImages() {
		menuBackground = null;
		backgroundImage3 = null;
		System.gc();
	}

/*
 * Routes every key press of the game's canvas through a state machine. The byte field state picks
 * one screen: title menu, help text, map walking, NPC dialog, battle commands, skill and item
 * targeting, shops, equipment and settings. Each branch either forwards the key to the Menu that
 * screen owns or edits the fields it shares with the update and drawing code. Screens hand over by
 * assigning state, often after nulling large images and calling System.gc(), and by reopening the
 * Menu of the screen being returned to. Battle targeting runs through static fields such as
 * selectedSlot, targetAll, targetMode and costKind, which later phases started by beginPhase read.
 * While GameBase.inputBlocked is set, every key is dropped except in state 123.
 */
/*
 * All screen state lives in fields here. The static ones are shared by every instance, so party,
 * battle and target values outlive any one screen. keyPressed only reads and rewrites these fields
 * and the Menus; it never draws.
 */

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
         // Sound prompt. Keys 5 or 6 set Config.volume to 60 and key 7 sets it to 0. Then, if
         // isLoaded is false, the loading image is fetched and state 5 follows; otherwise the
         // start screen is built at once.
         case 1:
            switch(key) {
            case 5:
            case 6:
               Config.volume = 60;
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

               this.startCutscene();
               break;
            case 7:
               Config.volume = 0;
               if(!this.isLoaded) {
                  try {
                     this.loadingImage = Image.createImage("/gn.i");
                  } catch (Exception e) {
                     ;
                  }

                  this.state = 5;
                  break;
               }

               this.startCutscene();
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
                  if(this.titleIndex > 0) {
                     --this.titleIndex;
                     if(this.titleIndex == 4) {
                        this.titleIndex = 3;
                     }
                  } else if(this.titleIndex == 0) {
                     this.titleIndex = 5;
                  }

                  this.cursorUpTimer = 3;
                  break;
               case 4:
               case 54:
                  // Down movement with the same skip: 3 goes to 4 and is moved on to 5, and 5
                  // wraps to 0.
                  if(this.titleIndex < 5) {
                     ++this.titleIndex;
                     if(this.titleIndex == 4) {
                        this.titleIndex = 5;
                     }
                  } else if(this.titleIndex == 5) {
                     this.titleIndex = 0;
                  }

                  this.cursorDownTimer = 3;
                  break;
               case 5:
               case 6:
               case 53:
                  // Entries 0 and 1 depend on isNpcNear; without it both call startPurchase(3, 0).
                  // Entries 2 and 3 show help and about text; entries 4 and 5 leave the
                  // application.
                  switch(this.titleIndex) {
                  case 0:
                     if(this.isNpcNear) {
                        // Blocks input and frees resources before going to state 124 with
                        // loadFromTitle set. Only state 123 would take keys while this block
                        // holds.
                        GameBase.inputBlocked = true;
                        this.isNewGame = true;
                        GameBase.releaseResources();

                        try {
                           this.loadingImage = Image.createImage("/gn.i");
                        } catch (Exception e) {
                           ;
                        }

                        this.loadFromTitle = true;
                        this.state = 124;
                     } else {
                        this.startPurchase(3, 0);
                     }
                     break;
                  case 1:
                     if(this.isNpcNear) {
                        this.isNewGame = false;
                        // A fresh Vector with room for 190 entries replaces recordList before
                        // loadSlotLabels runs.
                        GameBase.recordList = new Vector(190);
                        String[] records = this.loadSlotLabels();
                        // One numbered row per loaded record, without a title. The menu goes
                        // through layout, then build, then open, the same order used for every
                        // Menu built here.
                        this.titleLoadMenu = new Menu(null, records, 12, 12, records.length, 1, 200);
                        this.titleLoadMenu.showTitle = false;
                        this.titleLoadMenu.numbered = true;
                        this.titleLoadMenu.layout();
                        this.titleLoadMenu.build();
                        this.state = 4;
                        this.titleLoadMenu.open();
                     } else {
                        this.startPurchase(3, 0);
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
                        AppHolder.midlet.platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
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
            if(this.titleLoadMenu != null && this.titleLoadMenu.isOpen()) {
               this.titleLoadMenu.handleKey(key);
               if(key == 7) {
                  this.titleLoadMenu = null;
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
            // Back returns to whichever screen opened the text. An existing mallMenu wins (state
            // 101), then the title menu when there is no systemMenu (state 3), else systemMenu
            // (state 26).
            case 7:
               this.helpLines = null;
               if(this.mallMenu != null) {
                  this.mallMenu.open();
                  this.state = 101;
               } else if(this.systemMenu == null) {
                  this.state = 3;
               } else {
                  this.state = 26;
                  this.systemMenu.open();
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
               // the tile ahead for a door script, and both steps switch scriptState to 3.
               if(GameBase.scriptState == 5) {
                  // Talking needs no blocked tile, a unit at selectedIndex and no open commandMenu. A
                  // unit with facesPlayer turns to the player's direction first.
                  if(!this.blocked && this.getUnit(this.selectedIndex) != null && this.commandMenu == null) {
                     if(this.getUnit(this.selectedIndex).facesPlayer) {
                        this.getUnit(this.selectedIndex).turn(this.player.direction);
                     }

                     if(this.getUnit(this.selectedIndex).scriptFile != null) {
                        this.loadDialog(currentPack, this.getUnit(this.selectedIndex).scriptFile);
                     }

                     GameBase.scriptState = 3;
                  }

                  // tile just ahead of the player in the direction it faces
                  Actor actor = this.player;
                  // Direction 3 probes below the actor, 4 to its left, 1 above and 2 to its right.
                  // The probe is speed pixels past the edge and centred on the other axis. For x
                  // 32, width 16 and offsets 0, direction 3 probes x = 40.
                  byte facing = this.player.direction;

                  int x;
                  switch(facing) {
                  case 3:
                     x = actor.x + actor.offsetX + actor.width / 2;
                     int y = actor.y + actor.offsetY + actor.speed + actor.height;
                     this.blockedTile = this.tileIndex(x, y);
                     break;
                  case 4:
                     x = actor.x + actor.offsetX - actor.speed;
                     int y1 = actor.y + actor.offsetY + actor.height / 2;
                     this.blockedTile = this.tileIndex(x, y1);
                     break;
                  case 1:
                     x = actor.x + actor.offsetX + actor.width / 2;
                     int y2 = actor.y + actor.offsetY - actor.speed;
                     this.blockedTile = this.tileIndex(x, y2);
                     break;
                  case 2:
                     x = actor.x + actor.offsetX + actor.speed + actor.width;
                     int y3 = actor.y + actor.offsetY + actor.height / 2;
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
                        this.nextState = this.state;
                        // The door's file name becomes a resource path by putting a slash in front
                        // of it.
                        this.loadDialog(currentPack, new StringBuffer().append("/").append(this.doorFiles[doorIndex]).toString());
                        this.state = this.nextState;
                        this.nextState = -1;
                        GameBase.scriptState = 3;
                     }
                  }
               }
               break;
            case 6:
               // Key 6 in map mode 5 drops the map image and tile view and runs gc so that
               // openFieldMenu has memory for the menu screens.
               if(GameBase.scriptState == 5) {
                  this.mapImage = null;
                  this.mapView = null;
                  System.gc();
                  this.openFieldMenu();
               }
               break;
            case 7:
               // Key 7 does the same but resets labelIndex and calls openMallMenu instead.
               if(GameBase.scriptState == 5) {
                  this.labelIndex = 0;
                  this.mapImage = null;
                  this.mapView = null;
                  System.gc();
                  this.openMallMenu();
               }
               break;
            // Key code 42 is the star character; it triggers loadGameStep.
            case 42:
               this.loadGameStep();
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
                  ((Actor)entities.elementAt(npcIndex)).delay = 0;
               }

               // Closing clears the selection and the portrait and returns to the map.
               // nextState is set to 21, so a later message returns here.
               this.selectedIndex = -1;
               this.dialogImage = null;
               this.dialogOpen = false;
               this.state = 11;
               this.nextState = 21;
               GameBase.scriptState = 3;
            }
            break;
         case 22:
         case 62:
            // Confirm drops the message and goes back to nextState with scriptState 3. State 65
            // below does the same on any key.
            if(GameBase.isConfirmKey(key)) {
               this.activeDialog = null;
               this.elapsed = 0;
               System.gc();
               this.state = this.nextState;
               GameBase.scriptState = 3;
            }
            break;
         case 24:
            // The banner ignores keys until effectFrame passes 30, and then only key 7 closes it.
            // Closing unblocks input, resets the counter and reloads the map image for tilesetName.
            if(key == 7 && this.effectFrame > 30) {
               this.bannerImage = null;
               if(this.sparkImage != null) {
                  this.sparkImage = null;
               }

               GameBase.inputBlocked = false;
               this.effectFrame = 0;
               this.loadMapImage(this.tilesetName);
               this.state = 11;
               GameBase.scriptState = 3;
            }
            break;
         case 25:
            // The panel sees every key first, including key 7, which then frees both backgrounds
            // and the panel.
            if(this.fieldMenu != null && this.fieldMenu.isOpen()) {
               this.fieldMenu.handleKey(key);
            }

            if(key == 7) {
               this.backgroundImage3 = null;
               this.menuBackground = null;
               this.fieldMenu = null;
               // The map image and tile view are rebuilt only if they were dropped, so going back
               // to state 11 always has something to draw. States 39 to 42 and 101 follow the same
               // pattern.
               if(this.mapImage == null) {
                  this.loadMapImage(this.tilesetName);
               }

               if(this.mapView == null) {
                  this.mapView = new TileScroller(16, 16);
                  this.mapView.render(this.tileData, scrollX, scrollY);
               }

               this.state = 11;
            }
            break;
         case 26:
            // Key 7 drops systemMenu and its background and calls openFieldMenu; no state is
            // assigned on this path.
            if(this.systemMenu != null && this.systemMenu.isOpen()) {
               this.systemMenu.handleKey(key);
               if(key == 7) {
                  this.systemMenu = null;
                  this.menuBackground = null;
                  this.openFieldMenu();
               }
            }
            break;
         case 27:
            // An open socketMenu takes every key. Key 7 closes it and reopens bagMenu in state
            // 27.
            if(this.socketMenu != null && this.socketMenu.isOpen()) {
               this.socketMenu.handleKey(key);
               if(key == 7) {
                  this.socketMenu = null;
                  this.state = 27;
                  this.bagMenu.open();
               }
            } else {
               switch(key) {
               case 1:
               case 2:
               case 50:
               case 56:
                  // Up and down move inside bagMenu; on tab 1 the socket description is rebuilt
                  // for the newly selected item.
                  this.bagMenu.handleKey(key);
                  if(this.bagTab == 1) {
                     this.selectedLabel = this.describeEquipment();
                  }
                  break;
               case 3:
               case 52:
                  // Left and right cycle bagTab through 0 to 3 with wraparound and rebuild the
                  // menu for the new tab. From tab 0, left goes to 3.
                  if(this.bagTab > 0) {
                     --this.bagTab;
                  } else {
                     this.bagTab = 3;
                  }

                  this.buildItemMenu();
                  if(this.bagTab == 1) {
                     this.selectedLabel = this.describeEquipment();
                  }
                  break;
               case 4:
               case 54:
                  if(this.bagTab < 3) {
                     ++this.bagTab;
                  } else {
                     this.bagTab = 0;
                  }

                  this.buildItemMenu();
                  if(this.bagTab == 1) {
                     this.selectedLabel = this.describeEquipment();
                  }
                  break;
               case 5:
               case 6:
               case 53:
                  this.bagMenu.handleKey(key);
                  break;
               case 7:
                  // Key 7 drops the item menu and its images before openFieldMenu.
                  this.bagMenu = null;
                  this.goldIcon = null;
                  this.menuBackground = null;
                  this.openFieldMenu();
               }
            }
            break;
         case 28:
            // Priority goes to the equipment list, then to equipChoice, then to equipConfirm.
            // Closing either of the last two with key 7 reopens wornEquipMenu.
            if(this.wornEquipMenu != null && this.wornEquipMenu.isOpen()) {
               switch(key) {
               case 1:
               case 2:
               case 50:
               case 56:
                  this.wornEquipMenu.handleKey(key);
                  break;
               case 3:
               case 52:
                  // Left and right move portraitCursor through heroIds with wraparound, take the new
                  // selectedHero from heroIds and rebuild the list. With three ids, left from row
                  // 0 goes to row 2.
                  --this.portraitCursor;
                  if(this.portraitCursor < 0) {
                     this.portraitCursor = this.heroIds.length - 1;
                  }

                  this.selectedHero = this.heroIds[this.portraitCursor];
                  this.buildEquipMenu();
                  break;
               case 4:
               case 54:
                  ++this.portraitCursor;
                  if(this.portraitCursor > this.heroIds.length - 1) {
                     this.portraitCursor = 0;
                  }

                  this.selectedHero = this.heroIds[this.portraitCursor];
                  this.buildEquipMenu();
                  break;
               case 5:
               case 6:
               case 53:
                  this.wornEquipMenu.handleKey(key);
                  break;
               case 7:
                  // Key 7 releases every image and id array of this screen before openFieldMenu.
                  this.wornEquipMenu = null;
                  this.portraitImages = null;
                  this.heroIds = null;
                  this.backgroundImage3 = null;
                  this.equipSlotIcons = null;
                  this.menuBackground = null;
                  this.avatarFrame = null;
                  this.portraitArrow = null;
                  this.openFieldMenu();
               }
            } else if(this.equipChoice != null && this.equipChoice.isOpen()) {
               this.equipChoice.handleKey(key);
               if(key == 7) {
                  this.equipChoice = null;
                  this.wornEquipMenu.open();
               }
            } else if(this.equipConfirm != null && this.equipConfirm.isOpen()) {
               this.equipConfirm.handleKey(key);
               if(key == 7) {
                  this.equipConfirm = null;
                  this.equipChoice = null;
                  this.wornEquipMenu.open();
               }
            }
            break;
         case 29:
            // Moving up first subtracts the line count of the option above from choiceSelectedLine, then
            // moves the selection. choiceTopLine is then clamped to choiceSelectedLine so the start of the
            // new option is visible.
            if(key == 1 || key == 50) {
               if(this.choiceMenu.getSelected() - 1 >= 0) {
                  this.choiceSelectedLine -= this.optionTexts[this.choiceMenu.getSelected() - 1].length;
                  --this.choiceMenu.selection;
               }

               if(this.choiceTopLine > this.choiceSelectedLine) {
                  this.choiceTopLine = this.choiceSelectedLine;
               }
            }

            // Moving down adds the current option's line count before moving the selection. If the
            // new option's end reaches the window's end, the window is pulled down so its end sits
            // on the last visible row.
            if((key == 2 || key == 56) && this.choiceMenu.getSelected() + 1 < this.choiceMenu.items.length) {
               this.choiceSelectedLine += this.optionTexts[this.choiceMenu.getSelected()].length;
               ++this.choiceMenu.selection;
               // Options of 2, 3 and 4 lines with 4 visible rows: down gives choiceSelectedLine 2 and
               // choiceTopLine 1, down again gives 5 and 5, and up then gives 2 and 2.
               if(this.choiceTopLine + this.choiceMenu.visibleRows <= this.choiceSelectedLine + this.optionTexts[this.choiceMenu.getSelected()].length) {
                  this.choiceTopLine = this.choiceSelectedLine + this.optionTexts[this.choiceMenu.getSelected()].length - this.choiceMenu.visibleRows;
               }
            }

            // With autoReturn only key 6 picks an option, and startPurchase(1, 1) runs before the
            // menu sees it. Without it, any confirm key goes to the menu.
            if(this.autoReturn) {
               if(key == 6) {
                  this.startPurchase(1, 1);
                  this.choiceMenu.handleKey(key);
                  return;
               }
            } else if(GameBase.isConfirmKey(key)) {
               this.choiceMenu.handleKey(key);
               return;
            }

            if(key == 7 && this.cancelAllowed) {
               // Leaving records items.length - 1 in sceneProgress under the index of choiceVar,
               // then drops the option menus and text and returns to the map.
               GameBase.varValues[GameBase.varIndex(this.choiceVar)] = this.choiceMenu.items.length - 1;
               this.promptMenu = null;
               this.choiceMenu = null;
               this.optionTexts = null;
               this.optionLines = null;
               System.gc();
               this.state = 11;
               GameBase.scriptState = 3;
            }
            break;
         case 30:
            // After a battle ends, each key steps resultPage down. With partySurvived and a levelUpText
            // it goes 60, 40, 20, 0; with partySurvived and no name 60, 30, 0; otherwise only 20 to 0.
            // Other values are left unchanged.
            if(this.battleEnded) {
               if(this.dialogMenu != null) {
                  if(this.partySurvived) {
                     if(this.levelUpText != null) {
                        if(this.resultPage == 60) {
                           this.resultPage = 40;
                        } else if(this.resultPage == 40) {
                           this.resultPage = 20;
                        } else if(this.resultPage == 20) {
                           this.resultPage = 0;
                        }
                     } else if(this.resultPage == 60) {
                        this.resultPage = 30;
                     } else if(this.resultPage == 30) {
                        this.resultPage = 0;
                     }
                  } else if(this.resultPage == 20) {
                     this.resultPage = 0;
                  }
               }
               break;
            }

            // handled stops a target confirm from also reaching commandMenu below, which would
            // otherwise take the same key as a new command.
            boolean handled = false;
            if(!this.actionDone) {
               this.moveSelection(monsterUnits, key);
            }

            // Once a target is chosen, confirm commits the action as phase 52 and frees the
            // command images. Key 7 clears the selection and reopens the command menu.
            if(selectedSlot != -1 && this.commandMenu != null) {
               switch(key) {
               case 5:
               case 6:
               case 53:
                  GameBase.inputBlocked = true;
                  handled = true;
                  monsterUnits[selectedSlot].selected = false;
                  this.commandMenu = null;
                  this.commandPanelImage = null;
                  this.commandHighlight = null;
                  this.commandLabels = null;
                  System.gc();
                  this.actionDone = true;
                  this.beginPhase(52);
                  break;
               case 7:
                  this.clearSelection(false);
                  this.commandMenu.open();
                  this.commandMenu.active = true;
                  this.actionDone = true;
               }
            }

            // Keys not used by target selection go to the command menu while it is enabled.
            if(!handled && this.commandMenu != null && this.commandMenu.active) {
               this.commandMenu.handleKey(key);
               return;
            }
            break;
         case 31:
            if(this.skillMenu != null) {
               // The list stays on screen while a target is picked, but takes keys only while
               // active; the confirm of the target below must still be reached.
               if(this.skillMenu.isOpen()) {
                  this.skillMenu.handleKey(key);
               }
               // While no target is chosen, each key rewrites the cost line for the highlighted
               // skill. Skill field 1 picks the label (1 heal all, 2 single attack, anything else
               // group attack). Fields 5 and 6 give the amount and fields 3 and 4 the MP cost.
               if(selectedSlot == -1) {
                  if(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 1) == 1) {
                     // Amount and cost grow in steps of 30 uses through integer division. With
                     // base 50, step 10 and 65 uses, 65 / 30 = 2, so the amount shown is 70.
                     statusText = new StringBuffer().append("全体补血 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 5) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 3) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 4)).toString();
                  } else if(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 1) == 2) {
                     statusText = new StringBuffer().append("单体攻击 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 5) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 3) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 4)).toString();
                  } else {
                     statusText = new StringBuffer().append("群体攻击 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 5) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 3) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 4)).toString();
                  }
               }

               Unit[] targets = monsterUnits;
               // Back with no target leaves for the command menu in state 30. Back while targeting
               // clears the highlights, restores the cost text and reopens the skill list with the
               // target fields reset.
               if(key == 7) {
                  if(selectedSlot == -1) {
                     this.skillMenu = null;
                     statusText = null;
                     this.commandMenu.open();
                     this.commandMenu.active = true;
                     this.actionDone = true;
                     this.state = 30;
                     return;
                  }

                  this.clearSelection(this.targetParty);
                  if(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 1) == 1) {
                     statusText = new StringBuffer().append("全体补血 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 5) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 3) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 4)).toString();
                  } else if(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 1) == 2) {
                     statusText = new StringBuffer().append("单体攻击 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 5) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 3) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 4)).toString();
                  } else {
                     statusText = new StringBuffer().append("群体攻击 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 5) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 6)).append("  消耗魔法 ").append(GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 3) + this.skillUses[this.activeCharacter][this.skillMenu.selection] / 30 * GameBase.skillValue(this.skillIds[this.activeCharacter][this.skillMenu.selection], 4)).toString();
                  }

                  this.skillMenu.active = true;
                  this.skillMenu.open();
                  selectedSlot = -1;
                  targetAll = false;
                  this.targetParty = false;
                  this.allowFallen = false;
               } else if(GameBase.isConfirmKey(key)) {
                  // Negative ids are empty skill slots and ignore confirm.
                  if(this.skillIds[heroUnits[heroQueue[0]].type][this.skillMenu.getSelected()] < 0) {
                     return;
                  }

                  this.commandMenu.active = false;
                  // The skill id comes from the row of the acting unit's type, not from
                  // activeCharacter. Its costs are read into hpCost and mpCost after
                  // computeSkillEffect runs.
                  selectedSkillId = this.skillIds[heroUnits[heroQueue[0]].type][this.skillMenu.getSelected()];
                  skillLevelOverride = 0;
                  this.computeSkillEffect();
                  boolean affordable = true;
                  // Only the first unmet cost is reported. Gold pays when costKind is 6; otherwise
                  // HP is checked against hpCost and then MP against mpCost. Each
                  // failure reopens the skill list.
                  if(costKind == 6) {
                     if(this.gold < hpCost) {
                        affordable = false;
                        this.showMessage("提示:\n金币不足，无法使用此技能！", 1000);
                        this.skillMenu.open();
                     }
                  } else if(hp[heroUnits[heroQueue[0]].type] < hpCost) {
                     affordable = false;
                     this.showMessage("提示:\n生命不足，无法使用此技能！", 1000);
                     this.skillMenu.open();
                  } else if(mp[heroUnits[heroQueue[0]].type] < mpCost) {
                     affordable = false;
                     this.showMessage("提示:\n法术不足，无法使用此技能！", 1000);
                     this.skillMenu.open();
                  }

                  if(affordable) {
                     GameBase.inputBlocked = true;
                     if(selectedSlot == -1) {
                        targetAll = false;
                        // Modes 0 and 1 aim at heroes. The cursor starts on the acting unit's
                        // index into heroUnits, and mode 1 selects all of them.
                        if(targetMode < 2) {
                           targets = heroUnits;
                           this.targetParty = true;

                           selectedSlot = heroQueue[0];
                           statusText = NameTable.heroNames[heroUnits[selectedSlot].type];
                           heroUnits[heroQueue[0]].selected = false;
                           if(targetMode == 1) {
                              targetAll = true;
                              statusText = "全体";
                           }
                        }

                        if(targetMode > 1 && targetMode < 4) {
                           // first monster that is still alive
                           boolean searching = true;
                           // The scan wraps from the last monster back to 0 until it finds one that
                           // is not dead.
                           int index = 0;
                           while(searching) {
                              if(!monsterUnits[index].dead) {
                                 selectedSlot = index;
                                 searching = false;
                              } else {
                                 ++index;
                                 if(index > monsterUnits.length - 1) {
                                    index = 0;
                                 }
                              }
                           }

                           statusText = new StringBuffer().append(monsterUnits[selectedSlot].name).append(" ").append(monsterUnits[selectedSlot].level).append("级").toString();
                           // Mode 3 marks every living monster instead of one.
                           if(targetMode == 3) {
                              targetAll = true;
                              statusText = "全体";
                           }
                        }

                        // Mode 4 fixes the target to the acting unit. It skips the early return
                        // below and commits in the same key press.
                        if(targetMode == 4) {
                           this.targetParty = true;

                           selectedSlot = heroQueue[0];
                           targets = heroUnits;
                           statusText = NameTable.heroNames[heroUnits[selectedSlot].type];
                        }

                        if(costKind == 10) {
                           this.allowFallen = true;
                        }

                        // For all-hero targets, allowFallen also highlights heroes whose
                        // deadFlags are set; for monsters, only living ones are highlighted.
                        if(targetAll) {
                           if(this.targetParty) {
                              for(int slot = 0; slot < targets.length; ++slot) {
                                 if(!deadFlags[heroUnits[slot].type] || this.allowFallen) {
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

                        this.skillMenu.active = false;
                        // The screen is repainted with the highlights while input is blocked. The
                        // return then keeps this confirm key from also confirming the target.
                        this.repaintNow();
                        GameBase.inputBlocked = false;
                        if(targetMode != 4) {
                           return;
                        }

                        selectedSlot = heroQueue[0];
                     }
                  }
               }

               // The cursor moves only for single-target modes other than 4, over heroes when
               // targetParty is set and over monsters otherwise.
               if(targetMode != 4) {
                  if(this.targetParty) {
                     targets = heroUnits;
                  }

                  if(!targetAll) {
                     this.moveSelection(targets, key);
                  }
               }

               if(selectedSlot != -1 && (GameBase.isConfirmKey(key) || targetMode == 4)) {
                  GameBase.inputBlocked = true;
                  int skillSlot = 0;

                  // The slot of the cast skill is found for the use count. When an id occurs twice
                  // the last slot wins, and when none matches slot 0 is counted.
                  for(int slot = 0; slot < this.skillIds[heroUnits[heroQueue[0]].type].length; ++slot) {
                     if(selectedSkillId == this.skillIds[heroUnits[heroQueue[0]].type][slot]) {
                        skillSlot = slot;
                     }
                  }

                  ++this.skillUses[heroUnits[heroQueue[0]].type][skillSlot];

                  for(int slot = 0; slot < targets.length; ++slot) {
                     targets[slot].selected = false;
                  }

                  this.actionDone = true;
                  if(targetMode == 4) {
                     targetMode = 0;
                  }

                  // The cost is paid only here, after the target is confirmed: gold when costKind
                  // is 6, else both HP and MP of the acting unit's type.
                  if(costKind == 6) {
                     this.gold -= hpCost;
                  } else {
                     hp[heroUnits[heroQueue[0]].type] -= hpCost;
                     mp[heroUnits[heroQueue[0]].type] -= mpCost;
                  }

                  // The animation is set up and phase 58 begins. Every screen resource of the
                  // command and skill menus is dropped so the phase has memory.
                  this.loadSpellEffect(selectedSkillId);
                  this.beginPhase(58);
                  this.state = 30;
                  this.skillMenu = null;
                  this.commandMenu = null;
                  this.commandPanelImage = null;
                  this.commandHighlight = null;
                  this.commandLabels = null;
                  statusText = null;
                  System.gc();
                  GameBase.inputBlocked = false;
               }
            }
            break;
         case 32:
            if(selectedSlot == -1) {
               // While no target is chosen, keys move the item list and the description follows
               // the highlighted id in itemMenuIds.
               this.itemMenu.handleKey(key);
               NameTable.describeItem(this.itemMenuIds[this.itemMenu.getSelected()]);
               if(GameBase.isConfirmKey(key)) {
                  // A null entry is an empty slot and ignores confirm.
                  if(this.itemMenu.items[this.itemMenu.getSelected()] != null) {
                     boolean searching = true;
                     int index = 0;
                     battleItemId = this.itemMenuIds[this.itemMenu.getSelected()];
                     // Item field 1 gives the target type and field 2 the flag. Types 9 and 10 aim
                     // at monsters (10 at all living ones); other types aim at heroes, with 1 and 3
                     // aiming at all.
                     battleItemType = GameBase.itemData(battleItemId, 1);
                     int targetFlag = GameBase.itemData(battleItemId, 2);

                     while(searching) {
                        if(battleItemType != 9 && battleItemType != 10) {
                           this.targetParty = true;
                           // The first hero whose type has no dead flag becomes the start
                           // target, scanning from 0 with wraparound.
                           if(!deadFlags[heroUnits[index].type]) {
                              targetAll = false;
                              this.allowFallen = false;
                              if(battleItemType == 1 || battleItemType == 3) {
                                 targetAll = true;
                              }

                              if(targetFlag == 1) {
                                 this.allowFallen = true;
                              }

                              // The item's type and flag are stored as the shared targeting mode
                              // and flag. A single hero target sets the mode back to 0 and moves
                              // the highlight off the acting unit.
                              targetMode = battleItemType;
                              costKind = targetFlag;
                              if(targetAll) {
                                 for(int slot = 0; slot < heroUnits.length; ++slot) {
                                    if(!deadFlags[heroUnits[slot].type] || this.allowFallen) {
                                       heroUnits[slot].selected = true;
                                    }
                                 }
                              } else {
                                 targetMode = 0;
                                 heroUnits[heroQueue[0]].selected = false;
                                 heroUnits[index].selected = true;
                              }

                              selectedSlot = index;
                              searching = false;
                           } else {
                              ++index;
                              if(index > heroUnits.length - 1) {
                                 index = 0;
                              }
                           }
                        } else {
                           this.targetParty = false;
                           targetAll = false;
                           this.allowFallen = false;
                           if(battleItemType == 10) {
                              targetAll = true;
                           }

                           if(!monsterUnits[index].dead) {
                              if(targetAll) {
                                 for(int slot = 0; slot < monsterUnits.length; ++slot) {
                                    if(!monsterUnits[slot].dead) {
                                       monsterUnits[slot].selected = true;
                                    }
                                 }
                              } else {
                                 monsterUnits[index].selected = true;
                                 selectedSlot = index;
                                 statusText = new StringBuffer().append(monsterUnits[selectedSlot].name).append(" ").append(monsterUnits[selectedSlot].level).append("级").toString();
                              }

                              // selectedSlot ends up on the first living monster even for all-monster
                              // items, so the check below always finds a target.
                              selectedSlot = index;
                              searching = false;
                           } else {
                              ++index;
                              if(index > monsterUnits.length - 1) {
                                 index = 0;
                              }
                           }
                        }
                     }

                     // The status line names the single target, or shows the all-targets label.
                     if(battleItemType != 9 && battleItemType != 10) {
                        if(!targetAll) {
                           statusText = NameTable.heroNames[heroUnits[selectedSlot].type];
                        } else {
                           statusText = "全体";
                        }
                     } else if(!targetAll) {
                        statusText = new StringBuffer().append(monsterUnits[selectedSlot].name).append(" ").append(monsterUnits[selectedSlot].level).append("级").toString();
                     } else {
                        statusText = "全体";
                     }

                     // Disabling the list keeps it from taking keys while a target is chosen.
                     this.itemMenu.active = false;
                  }
               } else if(key == 7) {
                  statusText = null;
                  this.itemMenu = null;
                  this.commandMenu.open();
                  this.commandMenu.active = true;
                  this.actionDone = true;
                  this.allowFallen = false;
                  this.state = 30;
                  System.gc();
               }
            } else {
               // With a target chosen, single hero items move the cursor over heroes. Confirm
               // clears the highlights, takes one item with removeItem and starts phase 61 with
               // selectedSkillId 0.
               if(battleItemType != 9 && battleItemType != 10) {
                  if(!targetAll) {
                     this.moveSelection(heroUnits, key);
                  } else {
                     statusText = "全体";
                  }

                  if(GameBase.isConfirmKey(key)) {
                     for(int slot = 0; slot < heroUnits.length; ++slot) {
                        heroUnits[slot].selected = false;
                     }

                     this.targetParty = true;
                     selectedSkillId = 0;
                     this.removeItem(battleItemId, 1, false);
                     this.actionDone = true;
                     this.state = 30;
                     this.beginPhase(61);
                     this.commandMenu = null;
                     this.commandPanelImage = null;
                     this.commandHighlight = null;
                     this.commandLabels = null;
                     this.itemMenu = null;
                     statusText = null;
                     System.gc();
                  } else if(key == 7) {
                     // Back while targeting clears the highlights and target fields and returns to
                     // the item list in state 32, with the description shown again.
                     this.clearSelection(this.targetParty);
                     this.allowFallen = false;
                     NameTable.describeItem(this.itemMenuIds[this.itemMenu.getSelected()]);
                     this.itemMenu.active = true;
                     this.itemMenu.open();
                     targetAll = false;
                     this.targetParty = false;
                     selectedSlot = -1;
                     this.state = 32;
                     System.gc();
                  }
               } else {
                  if(battleItemType != 9 && battleItemType != 10) {
                     return;
                  }

                  // Monster items move the cursor over monsters when single-target, and confirm works
                  // as for hero items but with targetParty left false.
                  if(!targetAll) {
                     this.moveSelection(monsterUnits, key);
                  } else {
                     statusText = "全体";
                  }

                  if(GameBase.isConfirmKey(key)) {
                     for(int slot = 0; slot < monsterUnits.length; ++slot) {
                        monsterUnits[slot].selected = false;
                     }

                     this.targetParty = false;
                     selectedSkillId = 0;
                     this.removeItem(battleItemId, 1, false);
                     this.actionDone = true;
                     this.state = 30;
                     this.beginPhase(61);
                     this.commandMenu = null;
                     this.commandPanelImage = null;
                     this.commandHighlight = null;
                     this.commandLabels = null;
                     this.itemMenu = null;
                     statusText = null;
                     System.gc();
                  } else if(key == 7) {
                     this.allowFallen = false;
                     this.clearSelection(this.targetParty);
                     NameTable.describeItem(this.itemMenuIds[this.itemMenu.getSelected()]);
                     this.targetParty = false;
                     selectedSlot = -1;
                     targetAll = false;
                     this.allowFallen = false;
                     this.itemMenu.active = true;
                     this.itemMenu.open();
                     this.state = 32;
                     System.gc();
                  }
               }
            }
            break;
         case 33:
            // Each key refreshes the description of the selected entry, wrapped at 180 pixels from
            // drugInfo at the id in column 0 of currentList. This happens only while currentList
            // exists.
            if(this.sceneItemMenu != null && this.sceneItemMenu.isOpen()) {
               this.sceneItemMenu.handleKey(key);
               if(this.currentList != null) {
                  this.itemDescription = GameBase.wrapText(GameBase.drugInfo[this.currentList[this.sceneItemMenu.getSelected()][0]], 180);
               }

               // Key 7 drops the list, background and text before openFieldMenu, and returns
               // early.
               if(key == 7) {
                  this.sceneItemMenu = null;
                  this.menuBackground = null;
                  this.itemDescription = null;
                  System.gc();
                  this.openFieldMenu();
                  return;
               }
            }
            break;
         case 34:
            switch(key) {
            // Left and right move portraitCursor through partyActors with wraparound and copy that
            // actor's id into selectedHero.
            case 3:
            case 52:
               --this.portraitCursor;
               if(this.portraitCursor < 0) {
                  this.portraitCursor = partyActors.size() - 1;
               }

               this.selectedHero = ((Actor)partyActors.elementAt(this.portraitCursor)).kind;
               return;
            case 4:
            case 54:
               ++this.portraitCursor;
               if(this.portraitCursor > partyActors.size() - 1) {
                  this.portraitCursor = 0;
               }

               this.selectedHero = ((Actor)partyActors.elementAt(this.portraitCursor)).kind;
               return;
            // Back frees this screen's images, resets the cursor and selectedHero to 0 and then
            // runs into default, which returns.
            case 7:
               this.portraitImages = null;
               this.heroIds = null;
               this.portraitCursor = 0;
               this.selectedHero = 0;
               this.menuBackground = null;
               this.avatarFrame = null;
               this.portraitArrow = null;
               System.gc();
               this.openFieldMenu();
            default:
               return;
            }
         case 35:
            // The first open sub-dialog takes the key. Closing any of the first six with key 7
            // goes back to bagMenu in state 27.
            if(this.socketedEquipMenu != null && this.socketedEquipMenu.isOpen()) {
               this.socketedEquipMenu.handleKey(key);
               if(key == 7) {
                  this.socketedEquipMenu = null;
                  this.state = 27;
                  this.bagMenu.open();
               }
            } else if(this.equipDropMenu != null && this.equipDropMenu.isOpen()) {
               this.equipDropMenu.handleKey(key);
               if(key == 7) {
                  this.equipDropMenu = null;
                  this.state = 27;
                  this.bagMenu.open();
               }
            } else if(this.skillBookMenu != null && this.skillBookMenu.isOpen()) {
               this.skillBookMenu.handleKey(key);
               if(key == 7) {
                  this.skillBookMenu = null;
                  this.state = 27;
                  this.bagMenu.open();
               }
            } else if(this.useItemMenu != null && this.useItemMenu.isOpen()) {
               this.useItemMenu.handleKey(key);
               if(key == 7) {
                  this.useItemMenu = null;
                  this.state = 27;
                  this.bagMenu.open();
               }
            } else if(this.materialDropMenu != null && this.materialDropMenu.isOpen()) {
               this.materialDropMenu.handleKey(key);
               if(key == 7) {
                  this.materialDropMenu = null;
                  this.state = 27;
                  this.bagMenu.open();
               }
            } else if(this.gemDropMenu != null && this.gemDropMenu.isOpen()) {
               this.gemDropMenu.handleKey(key);
               if(key == 7) {
                  this.gemDropMenu = null;
                  this.state = 27;
                  this.bagMenu.open();
               }
            } else if(this.targetHeroMenu != null && this.targetHeroMenu.isOpen()) {
               // targetHeroMenu returns to the inventory screen in state 45 when skillListMenu
               // exists, else to the item list. Any skillOptionMenu is dropped.
               this.targetHeroMenu.handleKey(key);
               if(key == 7) {
                  this.targetHeroMenu = null;
                  if(this.skillOptionMenu != null) {
                     this.skillOptionMenu = null;
                  }

                  if(this.skillListMenu != null) {
                     this.state = 45;
                     this.skillListMenu.open();
                  } else {
                     this.state = 27;
                     this.bagMenu.open();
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
            // gemConfirm takes keys before gemMenu. Closing gemMenu with key 7 returns to
            // state 27 with socketMenu reopened.
            if(this.gemConfirm != null && this.gemConfirm.isOpen()) {
               this.gemConfirm.handleKey(key);
            } else if(this.gemMenu != null && this.gemMenu.isOpen()) {
               this.gemMenu.handleKey(key);
               if(key == 7) {
                  this.gemMenu = null;
                  this.state = 27;
                  this.socketMenu.open();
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
                  this.menuBackground = null;
                  System.gc();
                  if(this.mapImage == null) {
                     this.loadMapImage(this.tilesetName);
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
               // Categories 0, 1, 5, 6, 7 and 9 use itemBag, 2 and 4 use materialBag, 3 uses entries
               // and 8 uses questBag.
               switch(this.category) {
               case 0:
               case 1:
               case 5:
               case 6:
               case 7:
               case 9:
                  this.selectedBagRow = this.indexOfEntry(this.itemBag, this.shopIds[this.buyListMenu.getSelected()]);
                  break;
               case 2:
               case 4:
                  this.selectedBagRow = this.indexOfEntry(this.materialBag, this.shopIds[this.buyListMenu.getSelected()]);
                  break;
               case 3:
                  this.selectedBagRow = this.indexOfEntry(this.entries, this.shopIds[this.buyListMenu.getSelected()]);
                  break;
               case 8:
                  this.selectedBagRow = this.indexOfEntry(this.questBag, this.shopIds[this.buyListMenu.getSelected()]);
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
                  this.menuBackground = null;
                  this.buyEquipMenu = null;
                  System.gc();
                  if(this.mapImage == null) {
                     this.loadMapImage(this.tilesetName);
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
            // The sell list follows the buy list, but maps its selection through sellCategory
            // instead of category.
            if(key != 1 && key != 50 && key != 56 && key != 2 && !GameBase.isConfirmKey(key)) {
               if(key == 7) {
                  this.sellListMenu = null;
                  this.backgroundImage3 = null;
                  this.menuBackground = null;
                  System.gc();
                  if(this.mapImage == null) {
                     this.loadMapImage(this.tilesetName);
                  }

                  if(this.mapView == null) {
                     this.mapView = new TileScroller(16, 16);
                     this.mapView.render(this.tileData, scrollX, scrollY);
                  }

                  this.state = 11;
               }
            } else if(this.sellListMenu != null) {
               this.sellListMenu.handleKey(key);
               switch(this.sellCategory) {
               case 0:
               case 1:
               case 5:
               case 6:
               case 7:
               case 9:
                  this.selectedBagRow = this.indexOfEntry(this.itemBag, this.shopIds[this.sellListMenu.getSelected()]);
                  break;
               case 2:
               case 4:
                  this.selectedBagRow = this.indexOfEntry(this.materialBag, this.shopIds[this.sellListMenu.getSelected()]);
                  break;
               case 3:
                  this.selectedBagRow = this.indexOfEntry(this.entries, this.shopIds[this.sellListMenu.getSelected()]);
                  break;
               case 8:
                  this.selectedBagRow = this.indexOfEntry(this.questBag, this.shopIds[this.sellListMenu.getSelected()]);
               }
            }
            break;
         case 42:
            // sellEquipConfirm takes keys before sellEquipMenu. Closing sellEquipMenu with key 7
            // returns to the map.
            if(this.sellEquipConfirm != null && this.sellEquipConfirm.isOpen()) {
               this.sellEquipConfirm.handleKey(key);
            } else if(this.sellEquipMenu != null && this.sellEquipMenu.isOpen()) {
               this.sellEquipMenu.handleKey(key);
               if(key == 7) {
                  this.sellEquipMenu = null;
                  this.backgroundImage3 = null;
                  this.menuBackground = null;
                  System.gc();
                  if(this.mapImage == null) {
                     this.loadMapImage(this.tilesetName);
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
                        int price = GameBase.itemData(this.shopIds[this.buyListMenu.getSelected()], 3);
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
            if(this.sellConfirm != null && this.sellConfirm.isOpen()) {
               this.sellConfirm.handleKey(key);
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
                        this.sellConfirm = new Menu("是否出售该物品", NameTable.yesNoOptions, 0, 0, 2, 1, 180);
                        this.sellConfirm.layout();
                        this.sellConfirm.build();
                        this.sellConfirm.open();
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
            // skillOptionMenu takes keys before the inventory list.
            if(this.skillOptionMenu != null && this.skillOptionMenu.isOpen()) {
               this.skillOptionMenu.handleKey(key);
            } else if(this.skillListMenu != null && this.skillListMenu.isOpen()) {
               switch(key) {
               case 1:
               case 2:
               case 50:
               case 56:
                  this.skillListMenu.handleKey(key);
                  break;
               case 3:
               case 52:
                  // Left and right move portraitCursor through heroIds with wraparound and rebuild the
                  // list from skillNames for the new id, at the same place and size.
                  --this.portraitCursor;
                  if(this.portraitCursor < 0) {
                     this.portraitCursor = this.heroIds.length - 1;
                  }

                  this.casterIndex = this.heroIds[this.portraitCursor];
                  String[] prevNames = this.skillNames(this.casterIndex);
                  this.skillListMenu = new Menu(null, prevNames, 6, 118, 5, 1, 220);
                  this.skillListMenu.showTitle = false;
                  this.skillListMenu.open();
                  break;
               case 4:
               case 54:
                  ++this.portraitCursor;
                  if(this.portraitCursor > this.heroIds.length - 1) {
                     this.portraitCursor = 0;
                  }

                  this.casterIndex = this.heroIds[this.portraitCursor];
                  String[] nextNames = this.skillNames(this.casterIndex);
                  this.skillListMenu = new Menu(null, nextNames, 6, 118, 5, 1, 220);
                  this.skillListMenu.showTitle = false;
                  this.skillListMenu.open();
                  break;
               case 5:
               case 6:
               case 53:
                  this.skillListMenu.handleKey(key);
                  break;
               case 7:
                  // Back frees this screen's images and ids before openFieldMenu.
                  this.portraitImages = null;
                  this.heroIds = null;
                  this.skillListMenu = null;
                  this.menuBackground = null;
                  this.avatarFrame = null;
                  this.portraitArrow = null;
                  this.openFieldMenu();
               }
            }
            break;
         case 55:
            // Closing saveSlotMenu resets saveOrigin. It then returns to the map if saveFromScript, else to
            // mallMenu (101), else to systemMenu (26); with neither menu, state is left as it
            // is.
            if(this.saveSlotMenu != null && this.saveSlotMenu.isOpen()) {
               this.saveSlotMenu.handleKey(key);
               if(key == 7) {
                  this.saveOrigin = -1;
                  this.saveSlotMenu = null;
                  if(this.saveFromScript) {
                     this.state = 11;
                  } else if(this.mallMenu != null) {
                     this.mallMenu.open();
                     this.state = 101;
                  } else if(this.systemMenu != null) {
                     this.systemMenu.open();
                     this.state = 26;
                  }

                  this.saveFromScript = false;
               }
            }
            break;
         case 56:
            // Closing loadSlotMenu goes back to mallMenu or systemMenu, in that order of
            // priority.
            if(this.loadSlotMenu != null && this.loadSlotMenu.isOpen()) {
               this.loadSlotMenu.handleKey(key);
               if(key == 7) {
                  this.loadSlotMenu = null;
                  if(this.mallMenu != null) {
                     this.state = 101;
                     this.mallMenu.open();
                  } else if(this.systemMenu != null) {
                     this.state = 26;
                     this.systemMenu.open();
                  }
               }
            }
            break;
         case 58:
            // Keys 5 and 53 move the result animation on: mode 1 (full speed) becomes 3 (slowing)
            // and mode 0 (stopped) becomes 4 (read the result). Other modes and keys are ignored.
            if(this.animator != null) {
               switch(key) {
               case 5:
               case 53:
                  if(this.animator.mode == 1) {
                     this.animator.mode = 3;
                  } else if(this.animator.mode == 0) {
                     this.animator.mode = 4;
                  }
               default:
               }
            }
            break;
         case 59:
            if(this.craftPanel != null && this.craftPanel.isOpen()) {
               // craftPanel takes keys before recipeMenu.
               this.craftPanel.handleKey(key);
            } else if(this.recipeMenu != null && this.recipeMenu.isOpen()) {
               this.recipeMenu.handleKey(key);
               // After each up or down move, stock, minimum units and description are reloaded for
               // the Recipes entry at the new selection.
               if(key == 50 || key == 56 || key == 1 || key == 2) {
                  this.productStock = this.getStock(Recipes.products[this.recipeIds[this.recipeMenu.getSelected()]]);
                  this.craftableCount = this.countCraftable(this.recipeIds[this.recipeMenu.getSelected()]);
                  this.ingredientLines = this.describeIngredients(Recipes.products[this.recipeIds[this.recipeMenu.getSelected()]]);
               }

               if(key == 7) {
                  // Back clears the crafting data, using -1 for the two counts, before
                  // openFieldMenu.
                  this.recipeIds = null;
                  this.productStock = -1;
                  this.craftableCount = -1;
                  this.ingredientLines = null;
                  this.recipeMenu = null;
                  this.menuBackground = null;
                  System.gc();
                  this.openFieldMenu();
               }
            }
            break;
         case 60:
            // Up, down and confirm go to the settings list; left and right are read here instead.
            if(key == 1 || key == 2 || key == 50 || key == 56 || GameBase.isConfirmKey(key)) {
               this.settingsMenu.handleKey(key);
            }

            // Left and right set colorKeyHeld and put -8 or +8 into colorStep. Only row 3 of the list
            // also changes the volume.
            if(key == 3 || key == 52) {
               this.colorKeyHeld = true;
               this.colorStep = -8;
               if(this.settingsMenu.getSelected() == 3) {
                  this.adjustVolume(key);
               }
            }

            if(key == 4 || key == 54) {
               this.colorKeyHeld = true;
               this.colorStep = 8;
               if(this.settingsMenu.getSelected() == 3) {
                  this.adjustVolume(key);
               }
            }

            // Closing saves the settings before returning to mallMenu, systemMenu or the title
            // menu, in that order.
            if(key == 7) {
               this.settingsMenu = null;
               this.saveSettings();
               System.gc();
               if(this.mallMenu != null) {
                  this.mallMenu.open();
                  this.state = 101;
               } else if(this.systemMenu != null) {
                  this.systemMenu.open();
                  this.state = 26;
               } else {
                  this.state = 3;
               }
            }
            break;
         case 61:
            switch(key) {
            case 7:
               // Key 7 frees the background and calls openFieldMenu; state 25 is assigned after
               // that call returns. Other keys are ignored.
               this.menuBackground = null;
               this.openFieldMenu();
               this.state = 25;
            default:
            }
            break;
         case 65:
            // Any key dismisses this message and returns to nextState.
            this.activeDialog = null;
            this.elapsed = 0;
            System.gc();
            this.state = this.nextState;
            GameBase.scriptState = 3;
            break;
         case 120:
            // After a failed purchase the left soft key tries again and the right soft key goes
            // back the way the offer's own back key does.
            if(CrackTask.state == 2) {
               if(key == 6) {
                  this.dialog.start();
               } else if(key == 7) {
                  this.state = 100;
                  this.keyPressed(7);
               }
            }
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
            // follow-up, buy list, equipment shop, the three info lists, mallMenu. After that
            // currentScene decides: 6 resets and goes to state 122, 1 goes to the map, 3 to the
            // title menu.
            if(key == 7) {
               if(this.battleShopMenu != null) {
                  this.hudButton = null;
                  this.battleShopMenu = null;
                  this.menuBackground = null;
                  this.state = 30;
                  this.commandMenu.open();
               } else if(this.buyListMenu != null) {
                  this.hudButton = null;
                  this.state = 39;
                  this.buyListMenu.open();
               } else if(this.buyEquipMenu != null) {
                  this.hudButton = null;
                  this.state = 40;
                  this.buyEquipMenu.open();
               } else if(this.itemShopMenu != null) {
                  this.hudButton = null;
                  this.state = 107;
                  this.itemShopMenu.open();
               } else if(this.keyShopMenu != null) {
                  this.hudButton = null;
                  this.state = 108;
                  this.keyShopMenu.open();
               } else if(this.gemShopMenu != null) {
                  this.hudButton = null;
                  this.state = 109;
                  this.gemShopMenu.open();
               } else if(this.mallMenu != null) {
                  this.hudButton = null;
                  this.openMallMenu();
               } else if(this.currentScene == 6) {
                  this.hudButton = null;
                  this.menuBackground = null;
                  this.gameOver = false;
                  if(this.backgroundImage3 == null) {
                     // The background is loaded only if it is not already held.
                     this.backgroundImage3 = GameBase.loadImage("/gn.png");
                  }

                  this.releaseBattleResources();
                  this.state = 122;
               } else if(this.currentScene == 1) {
                  this.state = 11;
                  GameBase.scriptState = 3;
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
            // mallMenu takes every key, and labelIndex returns to 0 on each. Key 7 closes it,
            // frees its backgrounds and goes back to the map.
            if(this.mallMenu != null && this.mallMenu.isOpen()) {
               this.mallMenu.handleKey(key);
               this.labelIndex = 0;
               if(key == 7) {
                  this.mallMenu = null;
                  this.backgroundImage3 = null;
                  this.menuBackground = null;
                  if(this.mapImage == null) {
                     this.loadMapImage(this.tilesetName);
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
            // battleBuyConfirm takes keys before battleShopMenu. Closing the latter reopens the battle
            // command menu in state 30.
            if(this.battleBuyConfirm != null && this.battleBuyConfirm.isOpen()) {
               this.battleBuyConfirm.handleKey(key);
            } else if(this.battleShopMenu != null && this.battleShopMenu.isOpen()) {
               this.battleShopMenu.handleKey(key);
               if(key == 7) {
                  this.battleShopMenu = null;
                  this.state = 30;
                  this.commandMenu.open();
               }
            }
            break;
         case 107:
            // In states 107, 108 and 109 an open confirm dialog takes keys before its info list.
            // Closing the list with key 7 frees the background and calls openMallMenu.
            if(this.itemBuyConfirm != null && this.itemBuyConfirm.isOpen()) {
               this.itemBuyConfirm.handleKey(key);
            } else if(this.itemShopMenu != null && this.itemShopMenu.isOpen()) {
               this.itemShopMenu.handleKey(key);
               if(key == 7) {
                  this.itemShopMenu = null;
                  this.menuBackground = null;
                  this.openMallMenu();
               }
            }
            break;
         case 108:
            if(this.keyBuyConfirm != null && this.keyBuyConfirm.isOpen()) {
               this.keyBuyConfirm.handleKey(key);
            } else if(this.keyShopMenu != null && this.keyShopMenu.isOpen()) {
               this.keyShopMenu.handleKey(key);
               if(key == 7) {
                  this.keyShopMenu = null;
                  this.menuBackground = null;
                  this.openMallMenu();
               }
            }
            break;
         case 109:
            if(this.gemBuyConfirm != null && this.gemBuyConfirm.isOpen()) {
               this.gemBuyConfirm.handleKey(key);
            } else if(this.gemShopMenu != null && this.gemShopMenu.isOpen()) {
               this.gemShopMenu.handleKey(key);
               if(key == 7) {
                  this.gemShopMenu = null;
                  this.menuBackground = null;
                  this.openMallMenu();
               }
            }
            break;
         case 123:
            // Key 7 restores the saved volume and returns to pausedState with resumed set. This is
            // the only state that works while inputBlocked is set.
            if(key == 7) {
               GameBase.soundPlayer.setVolume(this.volume);
               this.state = this.pausedState;
               super.resumed = true;
            }
            break;
         default:
         }
      }
   }

/*
 * Screen logic for pausing when hidden, stepping the sound volume, loading the menu images and
 * building the text shown for an equipment item and its gems. describeEquipment reads the selected
 * row of bagMenu and uses that index in both currentList and bagSockets, so the two tables must
 * stay aligned row for row. hideNotify moves state into pausedState before it overwrites state.
 */
	/**
	 * Every direction flag is cleared whatever key was let go, so releasing any key stops all held
	 * movement.
	 */
	protected final void keyReleased(int keyCode) {
		moveRight = false;
		moveLeft = false;
		moveDown = false;
		moveUp = false;
		cursorDownTimer = 0;
		cursorUpTimer = 0;
		if (state == 60) {
			colorKeyHeld = false;
		}
	}
	
	private void openMallMenu() {
				// A failed load is silently ignored, and the fields keep the values they held
				// before.
				try {
					backgroundImage3 = GameBase.loadImage("/gn.png");
					menuBackground = Image.createImage("/gameMeun.png");
				} catch (Exception ex) {}

				// The menu is built only on the first call; later calls reuse it and only reset
				// its selection.
				if (mallMenu == null) {
					mallMenu = new Menu(null, NameTable.shopHubOptions, 0, 80, 4, 1, 140);
					mallMenu.wrapAround = false;
					mallMenu.mode = 1;
					mallMenu.layout();
				}

				state = 101;
				mallMenu.open();
	}

	/**
	 * Only the keys listed below do anything. The level moves in steps of 8 and is clamped to
	 * 0..100, and the new level is sent to soundPlayer. For example, 96 goes up to 104 and is
	 * clamped to 100, and 4 goes down to -4 and is clamped to 0. When the level is already at the
	 * limit, no call is made.
	 */
	private void adjustVolume(int keyCode) {
        volume = Config.volume;
        switch (keyCode) {
            case 3:
            case 52: //	4
                if (volume > 0) {
                    volume -= 8;
                    if (volume < 0) {
                        volume = 0;
                    }
                    soundPlayer.setVolume(volume);
                }
                break;
            case 4:
            case 54: //	6
                if (volume < 100) {
                    volume += 8;
                    if (volume > 100) {
                        volume = 100;
                    }
                    soundPlayer.setVolume(volume);
                }
                break;
            default:
                break;
        }
        Config.volume = volume;
    }
	
	protected final void hideNotify() {
		// The check on 123 stops a second hide from overwriting the stored state with the
		// suspended code itself. No pause happens while a dialog is open or when state is 120.
		if (dialog == null && state != 120 && state != 123) {
			running = false;
			volume = Config.volume;
			// The level is first saved in volume, and then playback is muted.
			soundPlayer.setVolume(0);
			// remember the current state and switch to the suspended one
			pausedState = state;
			state = 123;
		}
	}
	
	protected final void showNotify() {

	}
	
	// the tens digit of the kind names the first attribute, the units digit the second one
	private static String describeAttributes(int gemItem) {
		// Unlisted kinds fall through to default and return an empty string.
		StringBuffer buffer = new StringBuffer("");
		// Fields 4 and 5 give the amounts for the first and second attribute. For example, kind 36
		// with value 12 gives "攻击+12/命中+" followed by formatDecimal(extra, 2) and "%". Kinds
		// ending in 0 show only one attribute. Pairs appear only with the higher digit second, so
		// there is no kind 21 or 31.
		int kind = itemData(gemItem, 2);
		int value = itemData(gemItem, 4);
		int extra = itemData(gemItem, 5);
		switch (kind) {
			case 10:
				buffer.append("生命+");
				buffer.append(value);
				break;
			case 12:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/法术+");
				buffer.append(extra);
				break;
			case 13:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/攻击+");
				buffer.append(extra);
				break;
			case 14:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/防御+");
				buffer.append(extra);
				break;
			case 15:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/敏捷+");
				buffer.append(extra);
				break;
			case 16:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 17:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 18:
				buffer.append("生命+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 20:
				buffer.append("法术+");
				buffer.append(value);
				break;
			case 23:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/攻击+");
				buffer.append(extra);
				break;
			case 24:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/防御+");
				buffer.append(extra);
				break;
			case 25:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/敏捷+");
				buffer.append(extra);
				break;
			case 26:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 27:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 28:
				buffer.append("法术+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 30:
				buffer.append("攻击+");
				buffer.append(value);
				break;
			case 34:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/防御+");
				buffer.append(extra);
				break;
			case 35:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/敏捷+");
				buffer.append(extra);
				break;
			case 36:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 37:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 38:
				buffer.append("攻击+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 40:
				buffer.append("防御+");
				buffer.append(value);
				break;
			case 45:
				buffer.append("防御+");
				buffer.append(value);
				buffer.append("/敏捷+");
				buffer.append(extra);
				break;
			case 46:
				buffer.append("防御+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 47:
				buffer.append("防御+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 48:
				buffer.append("防御+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 50:
				buffer.append("敏捷+");
				buffer.append(value);
				break;
			case 56:
				buffer.append("敏捷+");
				buffer.append(value);
				buffer.append("/命中+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 57:
				buffer.append("敏捷+");
				buffer.append(value);
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 58:
				buffer.append("敏捷+");
				buffer.append(value);
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			// From this kind onward the first amount is also passed through formatDecimal and gets
			// a percent sign, as the second amount always does for units digits 6, 7 and 8.
			case 60:
				buffer.append("命中+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				break;
			case 67:
				buffer.append("命中+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				buffer.append("/闪避+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 68:
				buffer.append("命中+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 70:
				buffer.append("闪避+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				break;
			case 78:
				buffer.append("闪避+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				buffer.append("/暴击+");
				buffer.append(formatDecimal(extra, 2));
				buffer.append("%");
				break;
			case 80:
				buffer.append("暴击+");
				buffer.append(formatDecimal(value, 2));
				buffer.append("%");
				break;
			default:
				break;
		}
		return buffer.toString();
	}

	private String describeEquipment() {
		StringBuffer buffer = new StringBuffer("");
		// A negative id in column 0 marks the row as having no item, and the method then returns
		// an empty string.
		if (currentList != null && currentList[bagMenu.getSelected()][0] >= 0) {
			int attrValue = 0;
			// Attributes 6 to 13 are the stat bonuses, and a zero bonus is left out. Each part
			// shown ends with a full-width comma, so that the text before the final description
			// reads as one list.
			for (int i = 6; i < 14; i++) {
				if ((attrValue = GameBase.equipData(currentList[bagMenu.getSelected()][0], i)) != 0) {
					switch (i) {
						case 6:
							buffer.append("生命+");
							buffer.append(attrValue);
							buffer.append("，");
							break;
						case 7:
							buffer.append("法力+");
							buffer.append(attrValue);
							buffer.append("，");
							break;
						case 8:
							buffer.append("攻击+");
							buffer.append(attrValue);
							buffer.append("，");
							break;
						case 9:
							buffer.append("防御+");
							buffer.append(attrValue);
							buffer.append("，");
							break;
						case 10:
							buffer.append("敏捷+");
							buffer.append(attrValue);
							buffer.append("，");
							break;
						// Attributes 11 to 13 are shown through formatDecimal with a percent sign,
						// while the others are shown as plain integers.
						case 11:
							buffer.append("命中+");
							buffer.append(formatDecimal(attrValue, 2));
							buffer.append("%");
							buffer.append("，");
							break;
						case 12:
							buffer.append("闪避+");
							buffer.append(formatDecimal(attrValue, 2));
							buffer.append("%");
							buffer.append("，");
							break;
						case 13:
							buffer.append("暴击+");
							buffer.append(formatDecimal(attrValue, 2));
							buffer.append("%");
							buffer.append("，");
							break;
						default:
							break;
					}
				}
			}
			// attribute 3 is the number of gem sockets
			attrValue = GameBase.equipData(currentList[bagMenu.getSelected()][0], 3);
			buffer.append("宝石插槽：");
			buffer.append(attrValue);
			buffer.append("，");
			// bagSockets for the selected row needs at least this many columns. A negative entry
			// shows as an empty socket, and any other entry is passed to describeAttributes.
			if (attrValue > 0) {
				for (int i = 0; i < attrValue; i++) {
					if (bagSockets[bagMenu.getSelected()][i] >= 0) {
						buffer.append(describeAttributes(bagSockets[bagMenu
								.getSelected()][i]));
						buffer.append("，");
					} else {
						buffer.append("空，");
					}
				}
			}
			// The item's own description always comes last, after the stats and sockets.
			buffer.append(equipInfo[currentList[bagMenu.getSelected()][0]]);
		}
		return buffer.toString();
	}

/*
 * Renders the battle screen and its world view from shared static state that other game code fills
 * in: unit arrays, label strings, damage numbers, buff tables and a set of phase flags. drawActors
 * depth-sorts the actor list and draws the visible, on-screen actors relative to the scroll
 * offsets. drawBattle first draws monsters, then heroes (live, animating or dead), and then one
 * overlay block for each phase flag that is set: action results, per-turn buff effects, the
 * opposing side's results and the cast announcement. Index fields such as selectedSlot, monsterTarget,
 * heroQueue[0] and monsterQueue[0] must be valid before a flag that reads them is set. phaseFrame
 * indexes labelBounce, so that array must cover every frame in use.
 */

    /**
     * Draws a panel 58 pixels wide at column x from the panelFrame pieces. It fills the
     * background, tiles the top edge, tiles both side edges, and draws the two top corners last so
     * they cover the tile seams. The y, width and height arguments are not read. With no frame
     * images loaded it draws nothing.
     */
    private static void drawMemberPanel(Graphics g, int x, int y, int width, int height) {
        if (panelFrame == null) return;
        g.setColor(colorRed, colorGreen, colorBlue);
        g.fillRect(x + 3, 7, 52, 32);
        g.setClip(x - 3, 4, 54, 32);

        int tile;
        // Draws one tile more than 58/width so the row always overruns, and the clip set just
        // above trims the excess. For example, 8-pixel tiles give 58/8+1 = 8 tiles, which is 64
        // pixels.
        for (tile = 0; tile < 58 / panelFrame[1].getWidth() + 1; ++tile) {
            drawImage(g, panelFrame[1], tile * panelFrame[1].getWidth() + x + 4, 4);
        }

        g.setClip(x, 7, 58, 26);

        // Piece 3 is tiled down the left edge and piece 5 down the right edge. Piece 5 is aligned
        // so its right side ends at x+58.
        for (tile = 0; tile < 32 / panelFrame[3].getHeight() + 1; ++tile) {
            drawImage(g, panelFrame[3], x, tile * panelFrame[3].getHeight() + 4);
            drawImage(g, panelFrame[5], x + 58 - panelFrame[5].getWidth(), tile * panelFrame[5].getHeight() + 4);
        }

        // Resets the clip to the full screen before the corners, which are allowed to go past the
        // edge clips used above.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImage(g, panelFrame[0], x, 4);
        drawImage(g, panelFrame[2], x + 58 - panelFrame[2].getWidth(), 4);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sorts actors by y+offsetY, smallest first, then draws them in that order. Actors further
     * down the screen are therefore painted last, on top. Each phase sits in its own try block. A
     * failure cancels the rest of that phase only, and the next phase still runs on whatever the
     * arrays hold.
     */
    private void drawActors(Graphics g) {
        int[] ranks = new int[entities.size()];
        int[] indices = new int[entities.size()];

        try {
            for (int i = 0; i < ranks.length; ++i) {
                ranks[i] = ((Actor) entities.elementAt(i)).y + ((Actor) entities.elementAt(i)).offsetY;
                indices[i] = i;
            }
        } catch (Exception ignored) {
        }

        // order actors by depth so lower ones are drawn over higher ones
        try {
            // Selection sort that moves the rank and the original index together. For example,
            // ranks 40, 10, 25 sort to indices 1, 2, 0. On equal ranks the strict < keeps the
            // first one found.
            for (int i = 0; i < entities.size() - 1; ++i) {
                int smallest = ranks[i];
                int smallestEntry = indices[i];
                int smallestIdx = i;

                for (int j = i + 1; j < entities.size(); ++j) {
                    if (ranks[j] < smallest) {
                        smallest = ranks[j];
                        smallestEntry = indices[j];
                        smallestIdx = j;
                    }
                }

                ranks[smallestIdx] = ranks[i];
                ranks[i] = smallest;
                indices[smallestIdx] = indices[i];
                indices[i] = smallestEntry;
            }
        } catch (Exception ignored) {
        }

        try {
            for (int i = 0; i < indices.length; ++i) {
                Actor actor;
                // Only actors that are visible and pass isOnScreen are drawn. Both are checked
                // again on every frame.
                if ((actor = (Actor) entities.elementAt(indices[i])).visible && isOnScreen(actor)) {
                    actor.draw(g, scrollX, scrollY);
                }
            }
        } catch (Exception ignored) {
        }

    }

    private void drawBattle(Graphics g) {
        int i;
        // While monsterApproaching is set and phaseFrame >= 6, each monster that matches is drawn as the
        // monsterQueue[0] unit with its frame held at 7. Other monsters are drawn standing, and no
        // status is drawn in this phase. At other times an acting monster skips the standing pose,
        // and every monster draws its status.
        for (i = 0; i < monsterUnits.length; ++i) {
            if (monsterApproaching && phaseFrame >= 6) {
                if (i == monsterQueue[0] || monsterUnits[i].acting) {
                    // frameTick is reset on frame 8, and again on frame 9 after drawing, so the
                    // clamped frame 7 starts its timing over.
                    if (phaseFrame == 8) {
                        monsterUnits[monsterQueue[0]].frameTick = 0;
                    }

                    int savedFrame = phaseFrame;
                    if (phaseFrame >= 8) {
                        phaseFrame = 7;
                    }

                    monsterUnits[monsterQueue[0]].setFrame(phaseFrame);
                    monsterUnits[monsterQueue[0]].drawAnimated(g);
                    phaseFrame = savedFrame;
                    if (phaseFrame == 9) {
                        monsterUnits[monsterQueue[0]].frameTick = 0;
                    }
                } else {
                    monsterUnits[i].drawStanding(g);
                }
            } else {
                if (!monsterUnits[i].acting) {
                    monsterUnits[i].drawStanding(g);
                }

                monsterUnits[i].drawStatus(g);
            }
        }

        // In the hero loop, a dead kind draws its status, base and dead image. A live hero draws
        // standing, except the heroQueue[0] hero while attackStarted is set, which animates with its
        // frame held at 5 or below.
        for (i = 0; i < heroUnits.length; ++i) {
            if (!deadFlags[heroUnits[i].type]) {
                if (attackStarted) {
                    if (i == heroQueue[0]) {
                        int savedFrame = phaseFrame;
                        if (phaseFrame >= 6) {
                            phaseFrame = 5;
                        }

                        heroUnits[heroQueue[0]].setFrame(phaseFrame);
                        heroUnits[heroQueue[0]].drawAnimated(g);
                        phaseFrame = savedFrame;
                    } else {
                        heroUnits[i].drawStanding(g);
                    }
                } else {
                    heroUnits[i].drawStanding(g);
                }
            } else {
                // The dead sprite loads only the first time it is needed, from "/dead" plus the
                // kind plus ".png". A garbage collection is requested just before the load. The
                // image is then kept on the unit for later frames.
                if (heroUnits[i].deadImage == null) {
                    System.gc();
                    heroUnits[i].deadImage = commonPack.getImage("/dead" + heroUnits[i].type + ".png");
                }

                heroUnits[i].drawStatus(g);
                heroUnits[i].drawBase(g);
                // The dead image is bottom-aligned: y = posY - imageHeight + offsetY, so its lower
                // edge sits at posY+offsetY whatever its height.
                drawImage(g, heroUnits[i].deadImage, heroUnits[i].posX - heroUnits[i].offsetX, heroUnits[i].posY - heroUnits[i].deadImage.getHeight() + heroUnits[i].offsetY);
            }
        }

        // Shows the results of the action. Labels go over monsters with a 22-pixel x offset, or over
        // heroes with a 15-pixel offset when targetParty is set.
        if (heroStriking) {
            int labelOffset = 22;
            Unit[] targets = monsterUnits;
            if (targetParty) {
                targets = heroUnits;
                labelOffset = 15;
            }

            // heroSpellResult draws the two label lines. Otherwise damage numbers are drawn. Labels are
            // placed at the unit's top, height above posY, plus labelBounce[phaseFrame], so they
            // move from frame to frame.
            if (heroSpellResult) {
                if (!targetAll) {
                    int labelX = targets[selectedSlot].posX + targets[selectedSlot].offsetX;
                    int labelY = targets[selectedSlot].posY - targets[selectedSlot].height + targets[selectedSlot].offsetY;
                    if (!hpLabels[selectedSlot].equals("")) {
                        drawText(g, hpLabels[selectedSlot], labelX - font.stringWidth(hpLabels[selectedSlot]) / 2 + labelOffset, labelY + labelBounce[phaseFrame], targetParty ? highlightColor : 0, borderColor, true);
                    }

                    if (!mpLabels[selectedSlot].equals("")) {
                        // The bottom line goes one font height lower when a skill name is present.
                        // For example, with labelY 50, step 3 and font height 12, the name is at
                        // 53 and this line at 65.
                        drawText(g, mpLabels[selectedSlot], labelX - font.stringWidth(mpLabels[selectedSlot]) / 2 + labelOffset, labelY + labelBounce[phaseFrame] + (hpLabels[selectedSlot].equals("") ? 0 : font.getHeight()), targetParty ? 255 : 0, borderColor, true);
                    }
                } else if (targetParty) {
                    for (int j = 0; j < targets.length; ++j) {
                        if (!deadFlags[heroUnits[j].type]) {
                            if (!hpLabels[targets[j].slot].equals("")) {
                                drawText(g, hpLabels[targets[j].slot], targets[j].posX + targets[j].offsetX - font.stringWidth(hpLabels[targets[j].slot]) / 2 + labelOffset, targets[j].posY + targets[j].offsetY - targets[j].height + labelBounce[phaseFrame], targetParty ? highlightColor : 0, borderColor, true);
                            }

                            if (!mpLabels[targets[j].slot].equals("")) {
                                drawText(g, mpLabels[targets[j].slot], targets[j].posX + targets[j].offsetX - font.stringWidth(mpLabels[targets[j].slot]) / 2 + labelOffset, targets[j].posY + targets[j].offsetY - targets[j].height + labelBounce[phaseFrame] + (hpLabels[targets[j].slot].equals("") ? 0 : font.getHeight()), targetParty ? 255 : 0, borderColor, true);
                            }
                        }
                    }
                } else {
                    for (int j = 0; j < targets.length; ++j) {
                        if (!targets[j].dead) {
                            if (!hpLabels[j].equals("")) {
                                drawText(g, hpLabels[j], targets[j].posX + targets[j].offsetX - font.stringWidth(hpLabels[j]) / 2 + labelOffset, targets[j].posY + targets[j].offsetY - targets[j].height + labelBounce[phaseFrame], targetParty ? highlightColor : 0, borderColor, true);
                            }

                            if (!mpLabels[j].equals("")) {
                                drawText(g, mpLabels[j], targets[j].posX + targets[j].offsetX - font.stringWidth(mpLabels[j]) / 2 + labelOffset, targets[j].posY + targets[j].offsetY - targets[j].height + labelBounce[phaseFrame] + (hpLabels[j].equals("") ? 0 : font.getHeight()), targetParty ? 255 : 0, borderColor, true);
                            }
                        }
                    }
                }
            } else {
                // On frame 1 the selected monster switches to pose 3, unless the 闪开 label is being
                // shown instead.
                if (phaseFrame == 1 && !dodged[selectedSlot]) {
                    monsterUnits[selectedSlot].setPose(3);
                }

                if (dodged[selectedSlot]) {
                    drawText(g, "闪开", monsterUnits[selectedSlot].posX + monsterUnits[selectedSlot].offsetX - font.stringWidth("闪开") / 2 + labelOffset, monsterUnits[selectedSlot].posY + monsterUnits[selectedSlot].offsetY - monsterUnits[selectedSlot].height + labelBounce[phaseFrame], 0, borderColor, true);
                } else if (heroHitsAll) {
                    for (int j = 0; j < monsterUnits.length; ++j) {
                        if (monsterUnits[j].hitCount > 0) {
                            drawText(g, "-" + heroActionHp[selectedSlot], monsterUnits[j].posX + monsterUnits[j].offsetX - font.stringWidth("" + heroActionHp[selectedSlot]) / 2 + labelOffset, monsterUnits[j].posY + monsterUnits[j].offsetY - monsterUnits[j].height + labelBounce[phaseFrame], 0, criticalHit ? highlightColor : borderColor, true);
                        }
                    }
                } else {
                    drawText(g, "-" + heroActionHp[selectedSlot], monsterUnits[selectedSlot].posX + monsterUnits[selectedSlot].offsetX - font.stringWidth("" + heroActionHp[selectedSlot]) / 2 + labelOffset, monsterUnits[selectedSlot].posY + monsterUnits[selectedSlot].offsetY - monsterUnits[selectedSlot].height + labelBounce[phaseFrame], 0, criticalHit ? highlightColor : borderColor, true);
                }
            }
        }

        // Shows one effect label at a time, chosen by turnEffectStep. It uses the activeHero branch when
        // that is >= 0, otherwise the activeMonster branch. Poison also sets pose 2. These labels
        // subtract labelBounce, so they move the opposite way to the action labels.
        if (processingTurn) {
            if (activeHero >= 0) {
                // buffSlotA picks the poison column in the buff tables. Any value above zero there
                // counts as poisoned.
                if (allyBuffTurns[activeHero][buffSlotA] > 0 && turnEffectStep == 0) {
                    drawText(g, "中毒:-" + poisonDamage, heroUnits[activeHero].posX - font.stringWidth("闪开") / 2 + 15, heroUnits[activeHero].posY - heroUnits[activeHero].height - labelBounce[phaseFrame], 65280, borderColor, true);
                    heroUnits[activeHero].setPose(2);
                } else if (heroHpRegenOn && turnEffectStep == 1) {
                    drawText(g, "生命:+" + hpGain, heroUnits[activeHero].posX - font.stringWidth("闪开") / 2 + 15, heroUnits[activeHero].posY - heroUnits[activeHero].height - labelBounce[phaseFrame], 16711680, borderColor, true);
                } else if (heroMpRegenOn && turnEffectStep == 2) {
                    drawText(g, "法术:+" + mpGain, heroUnits[activeHero].posX - font.stringWidth("闪开") / 2 + 15, heroUnits[activeHero].posY - heroUnits[activeHero].height - labelBounce[phaseFrame], 255, borderColor, true);
                }
            } else if (activeMonster >= 0) {
                if (enemyBuffTurns[activeMonster][buffSlotA] > 0 && turnEffectStep == 0) {
                    drawText(g, "中毒:-" + monsterPoisonDamage, monsterUnits[activeMonster].posX - font.stringWidth("闪开") / 2 + 22, monsterUnits[activeMonster].posY - monsterUnits[activeMonster].height - labelBounce[phaseFrame], 65280, borderColor, true);
                    monsterUnits[activeMonster].setPose(2);
                } else if (monsterHpRegenOn && turnEffectStep == 1) {
                    drawText(g, "生命:+" + monsterHpRegen, monsterUnits[activeMonster].posX - font.stringWidth("闪开") / 2 + 22, monsterUnits[activeMonster].posY - monsterUnits[activeMonster].height - labelBounce[phaseFrame], 16711680, borderColor, true);
                } else if (monsterMpRegenOn && turnEffectStep == 2) {
                    drawText(g, "法术:+" + monsterMpRegen, monsterUnits[activeMonster].posX - font.stringWidth("闪开") / 2 + 22, monsterUnits[activeMonster].posY - monsterUnits[activeMonster].height - labelBounce[phaseFrame], 255, borderColor, true);
                }
            }
        }

        // This block repeats the action-result overlay for the other side. Labels go over heroes
        // at a 15-pixel offset by default, or over monsters at 22 once targetMonsters is set. monsterTarget
        // is the target index and monsterActionHp holds the numbers.
        if (monsterStriking) {
            int labelOffset = 15;
            Unit[] targets = heroUnits;
            if (targetMonsters) {
                targets = monsterUnits;
                labelOffset = 22;
            }

            // monsterSpellResult draws the name and bottom labels, for every target when targetAll is set
            // or for monsterTarget otherwise. The x position here comes from posX alone, with no
            // offsetX.
            if (monsterSpellResult) {
                if (targetAll) {
                    if (targetMonsters) {
                        for (int j = 0; j < targets.length; ++j) {
                            if (!targets[j].dead) {
                                if (!hpLabels[j].equals("")) {
                                    drawText(g, hpLabels[j], targets[j].posX - textWidth(hpLabels[j], font) / 2 + labelOffset, targets[j].posY - targets[j].height + labelBounce[phaseFrame], targetMonsters ? highlightColor : 0, borderColor, true);
                                }

                                if (!mpLabels[j].equals("")) {
                                    drawText(g, mpLabels[j], targets[j].posX - font.stringWidth(mpLabels[j]) / 2 + labelOffset, targets[j].posY - targets[j].height + labelBounce[phaseFrame] + (hpLabels[j].equals("") ? 0 : font.getHeight()), targetMonsters ? 255 : 0, borderColor, true);
                                }
                            }
                        }
                    } else {
                        for (int j = 0; j < targets.length; ++j) {
                            if (!deadFlags[heroUnits[j].type]) {
                                if (!hpLabels[targets[j].slot].equals("")) {
                                    drawText(g, hpLabels[targets[j].slot], targets[j].posX - textWidth(hpLabels[targets[j].slot], font) / 2 + labelOffset, targets[j].posY - targets[j].height + labelBounce[phaseFrame], targetMonsters ? highlightColor : 0, borderColor, true);
                                }

                                if (!mpLabels[targets[j].slot].equals("")) {
                                    drawText(g, mpLabels[targets[j].slot], targets[j].posX - font.stringWidth(mpLabels[targets[j].slot]) / 2 + labelOffset, targets[j].posY - targets[j].height + labelBounce[phaseFrame] + (hpLabels[targets[j].slot].equals("") ? 0 : font.getHeight()), targetMonsters ? 255 : 0, borderColor, true);
                                }
                            }
                        }
                    }
                } else if (targetMonsters) {
                    if (!hpLabels[monsterTarget].equals("")) {
                        drawText(g, hpLabels[monsterTarget], targets[monsterTarget].posX - textWidth(hpLabels[monsterTarget], font) / 2 + labelOffset, targets[monsterTarget].posY - targets[monsterTarget].height + labelBounce[phaseFrame], targetMonsters ? highlightColor : 0, borderColor, true);
                    }

                    if (!mpLabels[monsterTarget].equals("")) {
                        drawText(g, mpLabels[monsterTarget], targets[monsterTarget].posX - font.stringWidth(mpLabels[monsterTarget]) / 2 + labelOffset, targets[monsterTarget].posY - targets[monsterTarget].height + labelBounce[phaseFrame] + (hpLabels[monsterTarget].equals("") ? 0 : font.getHeight()), targetMonsters ? 255 : 0, borderColor, true);
                    }
                } else {
                    if (!hpLabels[targets[monsterTarget].slot].equals("")) {
                        drawText(g, hpLabels[targets[monsterTarget].slot], targets[monsterTarget].posX - textWidth(hpLabels[targets[monsterTarget].slot], font) / 2 + labelOffset, targets[monsterTarget].posY - targets[monsterTarget].height + labelBounce[phaseFrame], targetMonsters ? highlightColor : 0, borderColor, true);
                    }

                    if (!mpLabels[targets[monsterTarget].slot].equals("")) {
                        drawText(g, mpLabels[targets[monsterTarget].slot], targets[monsterTarget].posX - font.stringWidth(mpLabels[targets[monsterTarget].slot]) / 2 + labelOffset, targets[monsterTarget].posY - targets[monsterTarget].height + labelBounce[phaseFrame] + (hpLabels[targets[monsterTarget].slot].equals("") ? 0 : font.getHeight()), targetMonsters ? 255 : 0, borderColor, true);
                    }
                }
            } else {
                // The frame-1 pose change and the 闪开 check both read dodged[] through the hero's
                // slot, not through its position in the heroUnits array.
                if (phaseFrame == 1 && !dodged[heroUnits[monsterTarget].slot]) {
                    heroUnits[monsterTarget].setPose(3);
                }

                if (dodged[heroUnits[monsterTarget].slot]) {
                    drawText(g, "闪开", heroUnits[monsterTarget].posX - font.stringWidth("闪开") / 2 + labelOffset, heroUnits[monsterTarget].posY - heroUnits[monsterTarget].height - labelBounce[phaseFrame], 0, borderColor, true);
                } else if (monsterHitsAll) {
                    for (int j = 0; j < heroUnits.length; ++j) {
                        if (hp[heroUnits[j].type] > 0) {
                            drawText(g, "-" + monsterActionHp[heroUnits[j].slot], heroUnits[j].posX - font.stringWidth("" + monsterActionHp[heroUnits[j].slot]) / 2 + labelOffset, heroUnits[j].posY - heroUnits[j].height + labelBounce[phaseFrame], 0, criticalHit ? highlightColor : borderColor, true);
                        }
                    }
                } else {
                    drawText(g, "-" + monsterActionHp[heroUnits[monsterTarget].slot], heroUnits[monsterTarget].posX - font.stringWidth("" + monsterActionHp[heroUnits[monsterTarget].slot]) / 2 + labelOffset, heroUnits[monsterTarget].posY - heroUnits[monsterTarget].height + labelBounce[phaseFrame], 0, criticalHit ? highlightColor : borderColor, true);
                }
            }
        }

        // heroCasting, which is checked first, marks heroQueue[0] as casting and names that
        // hero in statusText. monsterCasting on its own names monster monsterQueue[0]. In both cases the
        // spell comes from GameBase.skillNames[selectedSkillId], and drawSpellEffect then draws the rest of the
        // scene.
        if (heroCasting || monsterCasting) {
            if (heroCasting) {
                heroUnits[heroQueue[0]].casting = true;
            }

            if (heroCasting) {
                statusText = NameTable.heroNames[heroUnits[heroQueue[0]].type] + " 释放 " + GameBase.skillNames[selectedSkillId];
            } else {
                statusText = monsterUnits[monsterQueue[0]].name + " 释放 " + GameBase.skillNames[selectedSkillId];
            }

            drawSpellEffect(g);
        }

    }

/*
 * draws one frame of a battle effect and supplies the tile-map, gauge-bar and door-trigger helpers
 * around it, all working from shared static state (the ally and enemy unit arrays, deadFlags,
 * selectedSlot, monsterTarget, targetMode, heroCasting and the camera offsets). drawSpellEffect places
 * spellEffect by phase: flying from the cursor toward the chosen units, then landing on them,
 * sitting on them, or centred on screen. It then advances that animation and frameCount itself, so
 * it should run once per frame. drawUpperTiles blits the visible 16-pixel tiles from upperTiles,
 * drawBars slides each unit's gauge icon along a track, and enterZone loads a dialog file when an
 * actor stands on a matching door cell.
 */

	/**
	 * the flash is drawn before the null check so it still appears with no effect pending; but
	 * frameCount only advances when spellEffect is set, so without an effect the flash stays on or
	 * off instead of alternating
	 */
	private void drawSpellEffect(Graphics g) {
		// flash only while flashCode is between 1 and 9, filling the whole screen on even frames
		// to give a blink
		if (flashCode > 0 && flashCode < 10) {
			if (frameCount % 2 == 0) {
				g.setColor(flashColor);
				g.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
			}
		}
		if (spellEffect == null) {
			return;
		}
		switch (phase) {
			case 0 :
				// one more step is taken every ticksPerStep ticks; with ticksPerStep 3 the effect
				// moves on frames 3, 6, 9 and so on
				if (stepTicks >= ticksPerStep) {
					stepTicks = 0;
					stepTurns++;
				}
				stepTicks++;
				if (heroCasting) {
					// with targetMode 1 or 3 every living monster gets its own copy of the effect;
					// otherwise the index is replaced by selectedSlot and the loop breaks after one
					// draw, or at once when that unit is down
					for (int targetIndex = 0; targetIndex < monsterUnits.length; targetIndex++) {
						if (targetMode != 1 && targetMode != 3) {
							targetIndex = selectedSlot;
						}
						if (monsterUnits[targetIndex].dead) {
							if (targetMode != 1 && targetMode != 3) {
								break;
							}
							continue;
						}
						// the target is the unit's centre: posX plus offsetX plus half its
						// width, while y subtracts half the height; the draw point moves
						// stepTurns/travelSteps of the way there, e.g. spellOriginX 100, target 40,
						// travelSteps 4, stepTurns 1 gives 100 - 60/4 = 85
						int travelX = spellOriginX - (monsterUnits[targetIndex].posX + monsterUnits[targetIndex].offsetX + monsterUnits[targetIndex].width / 2);
						int travelY = spellOriginY - (monsterUnits[targetIndex].posY + monsterUnits[targetIndex].offsetY - monsterUnits[targetIndex].height / 2);
						spellEffect.draw(g, spellOriginX - stepTurns * travelX / travelSteps, spellOriginY - stepTurns * travelY
								/ travelSteps);
						if (targetMode != 1 && targetMode != 3) {
							break;
						}
					}
				} else {
					// same travel as above aimed at heroes pinned by monsterTarget; dead heroes are
					// checked through deadFlags by type, not through a dead field
					for (int targetIndex = 0; targetIndex < heroUnits.length; targetIndex++) {
						if (targetMode != 1 && targetMode != 3) {
							targetIndex = monsterTarget;
						}
						if (deadFlags[heroUnits[targetIndex].type]) {
							if (targetMode != 1 && targetMode != 3) {
								break;
							}
							continue;
						}
						// heroes subtract offsetX where monsters add it, so a hero's horizontal
						// offset counts toward the left
						int travelX = spellOriginX - (heroUnits[targetIndex].posX - heroUnits[targetIndex].offsetX + heroUnits[targetIndex].width / 2);
						int travelY = spellOriginY - (heroUnits[targetIndex].posY + heroUnits[targetIndex].offsetY - heroUnits[targetIndex].height / 2);
						spellEffect.draw(g, spellOriginX - stepTurns * travelX / travelSteps, spellOriginY - stepTurns * travelY
								/ travelSteps);
						if (targetMode != 1 && targetMode != 3) {
							break;
						}
					}
				}
				break;
			case 1 :
				if (stepTicks >= ticksPerStep) {
					stepTicks = 0;
					stepTurns++;
				}
				stepTicks++;
				// before landingFrame the effect travels exactly as in phase 0; the break skips the
				// landing code below
				if (landingFrame > frameCount) {
					if (heroCasting) {
						for (int targetIndex = 0; targetIndex < monsterUnits.length; targetIndex++) {
							if (targetMode != 1 && targetMode != 3) {
								targetIndex = selectedSlot;
							}
							if (monsterUnits[targetIndex].dead) {
								if (targetMode != 1 && targetMode != 3) {
									break;
								}
								continue;
							}
							int travelX = spellOriginX - (monsterUnits[targetIndex].posX + monsterUnits[targetIndex].offsetX + monsterUnits[targetIndex].width / 2);
							int travelY = spellOriginY - (monsterUnits[targetIndex].posY + monsterUnits[targetIndex].offsetY - monsterUnits[targetIndex].height / 2);
							spellEffect.draw(g, spellOriginX - stepTurns * travelX / travelSteps, spellOriginY - stepTurns * travelY
									/ travelSteps);
							if (targetMode != 1 && targetMode != 3) {
								break;
							}
						}
					} else {
						for (int targetIndex = 0; targetIndex < heroUnits.length; targetIndex++) {
							if (targetMode != 1 && targetMode != 3) {
								targetIndex = monsterTarget;
							}
							if (deadFlags[heroUnits[targetIndex].type]) {
								if (targetMode != 1 && targetMode != 3) {
									break;
								}
								continue;
							}
							int travelX = spellOriginX - (heroUnits[targetIndex].posX - heroUnits[targetIndex].offsetX + heroUnits[targetIndex].width / 2);
							int travelY = spellOriginY - (heroUnits[targetIndex].posY + heroUnits[targetIndex].offsetY - heroUnits[targetIndex].height / 2);
							spellEffect.draw(g, spellOriginX - stepTurns * travelX / travelSteps, spellOriginY - stepTurns * travelY
									/ travelSteps);
							if (targetMode != 1 && targetMode != 3) {
								break;
							}
						}
					}
					break;
				}
				// only on the exact frame landingFrame is reached; spellEffect must have at least
				// two frames or this throws IndexOutOfBoundsException
				if (landingFrame == frameCount) {
					// switch the animation to its second frame
					ScoreBoard animation = spellEffect;
					if (1 >= animation.length) {
						throw new IndexOutOfBoundsException();
					}
					animation.frame = 1;
					animation.frameTick = 0;
				}
				// from landingFrame on, the effect is drawn directly on each target's centre with no
				// interpolation
				if (heroCasting) {
					for (int targetIndex = 0; targetIndex < monsterUnits.length; targetIndex++) {
						if (targetMode != 1 && targetMode != 3) {
							targetIndex = selectedSlot;
						}
						if (monsterUnits[targetIndex].dead) {
							if (targetMode != 1 && targetMode != 3) {
								break;
							}
							continue;
						}
						int targetX = monsterUnits[targetIndex].posX + monsterUnits[targetIndex].offsetX + monsterUnits[targetIndex].width / 2;
						int targetY = monsterUnits[targetIndex].posY + monsterUnits[targetIndex].offsetY - monsterUnits[targetIndex].height / 2;
						spellEffect.draw(g, targetX, targetY);
						if (targetMode != 1 && targetMode != 3) {
							break;
						}
					}
				} else {
					for (int targetIndex = 0; targetIndex < heroUnits.length; targetIndex++) {
						if (targetMode != 1 && targetMode != 3) {
							targetIndex = monsterTarget;
						}
						if (deadFlags[heroUnits[targetIndex].type]) {
							if (targetMode != 1 && targetMode != 3) {
								break;
							}
							continue;
						}
						int targetX = heroUnits[targetIndex].posX - heroUnits[targetIndex].offsetX + heroUnits[targetIndex].width / 2;
						int targetY = heroUnits[targetIndex].posY + heroUnits[targetIndex].offsetY - heroUnits[targetIndex].height / 2;
						spellEffect.draw(g, targetX, targetY);
						if (targetMode != 1 && targetMode != 3) {
							break;
						}
					}
				}
				break;
			// stationary effects on units; effectSide 0 with heroCasting lands on heroes and effectSide
			// 1 with heroCasting on monsters, and both pin the index to selectedSlot, so heroCasting
			// picks the side differently than in phases 0 and 1
			case 2 :
				switch (effectSide) {
					case 0 :
						if (heroCasting) {
							// targetMode values other than 0, 1 and 3 draw nothing for effectSide 0
							if (targetMode == 0 || targetMode == 1 || targetMode == 3) {
								for (int targetIndex = 0; targetIndex < heroUnits.length; targetIndex++) {
									if (targetMode != 1 && targetMode != 3) {
										targetIndex = selectedSlot;
									}
									if (deadFlags[heroUnits[targetIndex].type]) {
										if (targetMode != 1 && targetMode != 3) {
											break;
										}
										continue;
									}
									spellEffect.draw(g, heroUnits[targetIndex].posX - heroUnits[targetIndex].offsetX + heroUnits[targetIndex].width / 2,
											heroUnits[targetIndex].posY + heroUnits[targetIndex].offsetY - heroUnits[targetIndex].height / 2);
									if (targetMode != 1 && targetMode != 3) {
										break;
									}
								}
							}
						} else if (targetMode == 0 || targetMode == 1 || targetMode == 3) {
							for (int targetIndex = 0; targetIndex < monsterUnits.length; targetIndex++) {
								if (targetMode != 1 && targetMode != 3) {
									targetIndex = monsterTarget;
								}
								if (monsterUnits[targetIndex].dead) {
									if (targetMode != 1 && targetMode != 3) {
										break;
									}
									continue;
								}
								spellEffect.draw(g, monsterUnits[targetIndex].posX + monsterUnits[targetIndex].offsetX + monsterUnits[targetIndex].width / 2,
										monsterUnits[targetIndex].posY + monsterUnits[targetIndex].offsetY - monsterUnits[targetIndex].height / 2);
								if (targetMode != 1 && targetMode != 3) {
									break;
								}
							}
						}
						break;
					case 1 :
						if (heroCasting) {
							if (targetMode == 0 || targetMode == 1 || targetMode == 3) {
								for (int targetIndex = 0; targetIndex < monsterUnits.length; targetIndex++) {
									if (targetMode != 1 && targetMode != 3) {
										targetIndex = selectedSlot;
									}
									if (monsterUnits[targetIndex].dead) {
										if (targetMode != 1 && targetMode != 3) {
											break;
										}
										continue;
									}
									spellEffect.draw(g, monsterUnits[targetIndex].posX + monsterUnits[targetIndex].offsetX + monsterUnits[targetIndex].width / 2,
											monsterUnits[targetIndex].posY + monsterUnits[targetIndex].offsetY - monsterUnits[targetIndex].height / 2);
									if (targetMode != 1 && targetMode != 3) {
										break;
									}
								}
							} else {
								// any other targetMode still draws once on the selected monster,
								// without checking whether it is defeated
								spellEffect.draw(g, monsterUnits[selectedSlot].posX + monsterUnits[selectedSlot].offsetX
										+ monsterUnits[selectedSlot].width / 2, monsterUnits[selectedSlot].posY
										+ monsterUnits[selectedSlot].offsetY - monsterUnits[selectedSlot].height / 2);
							}
						} else if (targetMode == 0 || targetMode == 1 || targetMode == 3) {
							for (int targetIndex = 0; targetIndex < heroUnits.length; targetIndex++) {
								if (targetMode != 1 && targetMode != 3) {
									targetIndex = monsterTarget;
								}
								if (deadFlags[heroUnits[targetIndex].type]) {
									if (targetMode != 1 && targetMode != 3) {
										break;
									}
									continue;
								}
								spellEffect.draw(g, heroUnits[targetIndex].posX - heroUnits[targetIndex].offsetX + heroUnits[targetIndex].width / 2,
										heroUnits[targetIndex].posY + heroUnits[targetIndex].offsetY - heroUnits[targetIndex].height / 2);
								if (targetMode != 1 && targetMode != 3) {
									break;
								}
							}
						} else {
							spellEffect.draw(g, heroUnits[monsterTarget].posX - heroUnits[monsterTarget].offsetX
									+ heroUnits[monsterTarget].width / 2, heroUnits[monsterTarget].posY + heroUnits[monsterTarget].offsetY
									- heroUnits[monsterTarget].height / 2);
						}
						break;
					default :
						break;
				}
				break;
			// centred horizontally and in the screen area above the bottom 50 pixels
			case 3 :
				spellEffect.draw(g, GameBase.screenWidth / 2, (GameBase.screenHeight - 50) / 2);
				break;
			default :
				break;
		}
		// the animation ticks and frameCount grows only on this path, so landingFrame and the flash
		// parity count frames with an effect pending
		spellEffect.advance();
		frameCount++;
	}

	/**
	 * shiftX and shiftY are extra screen offsets added to every tile's position on top of the camera
	 */
	private void drawUpperTiles(Graphics g, int shiftX, int shiftY) {
		// arithmetic shift floors the pixel offset to a tile, e.g. scrollX -40 gives first column
		// 40 >> 4 = 2; this runs before the null check so the tile fields update even with no map
		// image
		cameraTileX = -scrollX >> 4;
		cameraTileY = -scrollY >> 4;
		if (mapImage == null) {
			return;
		}
		// one row of 16-pixel tiles per pass, columns unrolled
		for (int tileRow = cameraTileY; tileRow < cameraTileY + 21; tileRow++) {
			// each row draws columns cameraTileX through cameraTileX + 15; each cell is
			// bounds-checked against mapWidth and mapHeight so off-map cells are skipped, not
			// indexed
			int tileCol = cameraTileX;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				// tileNumber only holds the current tile number here
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					// tile number v maps to sheet index v - 1, laid out tilesetColumns per row: v 7
					// with tilesetColumns 5 gives index 6, column 1, row 1, source (16, 16); anchor
					// 20 is TOP | LEFT
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
			tileCol++;
			if (tileRow < mapHeight && tileCol < mapWidth && tileRow >= 0 && tileCol >= 0) {
				tileNumber = upperTiles[tileCol][tileRow];
				if (tileNumber != 0) {
					g.drawRegion(mapImage, (tileNumber - 1) % tilesetColumns << 4, (tileNumber - 1) / tilesetColumns
							<< 4, tileWidth, tileHeight, 0, (tileCol << 4) + scrollX + shiftX, (tileRow << 4) + scrollY
							+ shiftY, 20);
				}
			}
		}
	}

	/**
	 * gauge icons share the row at y 203 and run from x 11 to 221; heroes use barImages 0 upward
	 * and monsters use barImages 3 upward
	 */
	private void drawBars(Graphics g) {
		for (int enemySlot = 0; enemySlot < heroUnits.length; enemySlot++) {
			if (!deadFlags[heroUnits[enemySlot].type]) {
				// e.g. actionGauge 500 with barScale 1000 gives 500 * 210 / 1000 + 11 = 116; the
				// position is stored even when barImages is null and nothing is drawn
				enemyBarX[enemySlot] = actionGauge[enemySlot] * 210 / barScale + 11;
				if (barImages != null) {
					g.drawImage(barImages[enemySlot], enemyBarX[enemySlot], 203, 20);
				}
			}
		}
		for (int allySlot = 0; allySlot < monsterUnits.length; allySlot++) {
			if (monsterUnits[allySlot] != null && !monsterUnits[allySlot].dead) {
				// monster icons scale by the monster's own maxGauge, which must be nonzero; unlike the
				// hero loop this one skips null slots
				npcBarX[allySlot] = monsterGauges[allySlot] * 210 / monsterUnits[allySlot].maxGauge + 11;
				if (barImages != null) {
					g.drawImage(barImages[allySlot + 3], npcBarX[allySlot], 203, 20);
				}
			}
		}
	}

	/**
	 * fires a dialog when the actor's centre enters a door cell
	 */
	private void enterZone(Actor actor) {
		// the box centre is used so an actor straddling two cells is judged by its middle
		int centreTile = tileIndex(actor.x + actor.offsetX + actor.width / 2, actor.y + actor.offsetY
				+ actor.height / 2);
		int doorSlot;
		// short-circuiting matters: doorFiles is indexed only after findDoorIndex returned a real
		// index, and only states 5 and 3 accept the trigger; door names without the "npcs" prefix
		// are ignored
		if ((doorSlot = findDoorIndex(centreTile)) != -1 && lastHeroCell != centreTile && (GameBase.scriptState == 5 || GameBase.scriptState == 3)
				&& doorFiles[doorSlot].startsWith("npcs")) {
			try {
				// the door name is made absolute with a leading slash before loading into
				// currentPack; scriptState switches to 3 only once the load returns
				loadDialog(currentPack, new StringBuffer().append("/").append(doorFiles[doorSlot]).toString());
				GameBase.scriptState = 3;
				return;
			} catch (Exception exception) {
				return;
			}
		}
	}

/*
 * Runs the game's fixed-rate main loop on its own thread. Each frame, while the script interpreter
 * is in its running state, it first runs one queued script line. It then dispatches on `state` to
 * advance whichever screen is active: splash, cutscene, loading bar, title particles, map walking,
 * battle and battle aftermath, the crafting reel, colour adjustment, timed messages, fades or a
 * camera pan. Finally it requests a repaint, collects garbage every 32 frames and yields until
 * `frameDelay` milliseconds have passed since the frame began. Most cross-frame data lives in
 * fields, many of them static, which are shared with the painting and input code of `GameBase`.
 */


    /**
     * Never returns, and each iteration is one frame. The script step runs before the state
     * update, so a state change made by a script command is seen by the switch in the same frame.
     */
    public final void run() {
        for (; ;) {
            // Start time of the frame, used by the pacing loop at the end.
            long startTime = System.currentTimeMillis();
            tickCount++;
            if (state != 19) {
                try {
                    // State 3 means the script is running: one line executes per frame. An index
                    // of -1 only advances to 0, which delays the first line by one frame.
                    if (scriptState == 3) {
                        if (scriptIndex < scriptLines.size()) {
                            if (scriptIndex != -1) {
                                runCmd((String) scriptLines.elementAt(scriptIndex));
                            }
                            scriptIndex++;
                        } else {
                            // Past the last line, the script goes idle (5), the line buffer is
                            // emptied, the position is reset and input is unlocked.
                            scriptState = 5;
                            if (scriptLines.size() > 0) {
                                scriptLines.removeAllElements();
                            }
                            scriptPos = 0;
                            inputBlocked = false;

                        }
                    }
                } catch (Exception e) {
                    // A failing command clears `ready` instead of ending the loop.
                    ready = false;
                }
            }
            // Label that lets the nested battle-aftermath code leave the whole state switch.
            stateSwitch:
            switch (state) {
                // After 26 idle frames, the cached images are dropped, memory is collected and the
                // state moves on to 1.
                case 0:
                    idleFrames++;
                    if (idleFrames > 25) {
                        for (int i = 0; i < logoImages.length; i++) {
                            logoImages[i] = null;
                        }
                        idleFrames = 0;
                        System.gc();
                        state = 1;
                    }
                    repaint();
                    break;
                case 1:
                    repaint();
                    break;
                case 2:
                    // Cutscene timeline: frames up to 131 advance the first scene, frame 143 swaps
                    // in the "/sc1" scene and frames 145 to 209 advance it. Frame 131 both
                    // advances the scene and counts toward `locationFrames`.
                    if (cutscene != null && cutsceneFrame <= 131) {
                        cutscene.advance();
                    }
                    if (cutsceneFrame >= 131 && cutsceneFrame < 145) {
                        locationFrames++;
                    }
                    if (cutsceneFrame == 143) {
                        frameRate = 0;
                        cutscene = null;
                        cutscene = new ScoreBoard("/sc1.asp",
                                "/sc1.png");

                    }
                    if (cutsceneFrame >= 145 && cutsceneFrame <= 209 && cutscene != null) {
                        cutscene.advance();
                    }
                    cutsceneFrame++;
                    // Once the cutscene is over, the loading image is read, the cache is cleared
                    // and state 5 begins. If the read fails, the error is ignored and the previous
                    // `loadingImage` is kept.
                    if (cutsceneFrame > cutsceneEnd) {
                        try {
                            loadingImage = Image.createImage("/gn.i");
                        } catch (Exception ex) {
                        }
                        releaseResources();
                        state = 5;
                        cutscene = null;
                        cutsceneBackground = null;
                    }
                    repaint();
                    break;
                case 3:
                    // For example, 160 cannot take another 5, because 165 is not below 163, so it
                    // snaps to 163.
                    if (cursorPos + 5 < 163) {
                        cursorPos += 5;
                    } else {
                        cursorPos = 163;
                    }
                    // Particles start moving only after the first 20 frames, and only if the array
                    // exists.
                    if (tickCount > 20 && particles != null) {
                        for (int i = 0; i < particles.length; i++) {
                            // A particle below `screenHeight - 24` restarts up to 99 pixels above
                            // the top at a new random index-1 value. Otherwise it falls 2 pixels
                            // per frame.
                            if (particles[i][2] > screenHeight - 24) {
                                particles[i][2] = -Math.abs(random.nextInt()) % 100;
                                particles[i][1] = Math.abs(random.nextInt()) % 160 + 5;
                            } else {
                                particles[i][2] += 2;
                            }
                            // The sway bounces between -5 and 5. For example, 4 still rises to 5,
                            // then the flag flips and it falls back.
                            if (particles[i][3] > 4) {
                                particles[i][4] = 1;
                            } else if (particles[i][3] < -4) {
                                particles[i][4] = 0;
                            }
                            if (particles[i][4] == 1) {
                                particles[i][3]--;
                            } else {
                                particles[i][3]++;
                            }
                        }
                    }
                    repaint();
                    break;
                case 4:
                    repaint();
                    break;
                case 5:
                    // `loadAssets` is called once per increment, and at 102 the loading image
                    // is released, the start music plays and the title state 3 begins.
                    loadStep++;
                    loadAssets();
                    if (loadStep >= 102) {
                        loadStep = 0;
                        loadingImage = null;
                        System.gc();
                        playMusic("/start.mid");
                        state = 3;
                    }
                    repaint();
                    break;
                case 6:
                case 7:
                    repaint();
                    break;
                case 10:
                    repaint();
                    break;
                case 11:
                    // Scripted walk of one unit. Its `active` flag is raised only around
                    // `applyPendingMove` and dropped right after.
                    if (unitWalking) {
                        if (unitWalkMode == 1) {
                            Actor actor;
                            (actor = getUnit(selectedIndex)).setDirection(direction);
                            if (moveStep++ <= moveStepLimit) {
                                if (canMove(actor, direction)) {
                                    actor.active = true;
                                    applyPendingMove(actor, actor.direction);
                                    actor.active = false;
                                }
                            } else {
                                unitWalking = false;
                                scriptState = 3;
                                inputBlocked = false;
                                enterZone(actor);
                            }
                        } else if (unitWalkMode == 2) {
                            Actor actor;
                            (actor = getUnit(selectedIndex)).setDirection(direction);
                            if (canMove(actor, direction)) {
                                actor.active = true;
                                applyPendingMove(actor, actor.direction);
                                actor.active = false;
                            } else {
                                unitWalking = false;
                                scriptState = 3;
                                inputBlocked = false;
                                enterZone(actor);
                            }
                        }
                    }
                    // Scripted auto-move in direction `autoMoveDirection`. With `selectedIndex` of -1 it
                    // moves the hero, otherwise it steps the chosen unit and moves it if the tile
                    // allows.
                    if (autoMoving) {
                        Actor actor;
                        if (moveStep++ <= moveStepLimit) {
                            if (selectedIndex == -1) {
                                updateHero(autoMoveDirection);
                            } else {
                                (actor = getUnit(selectedIndex)).turn(autoMoveDirection);
                                if (canMove(actor, actor.direction)) {
                                    actor.active = true;
                                    applyPendingMove(actor, actor.direction);
                                    actor.active = false;
                                }
                                actor.turn(autoMoveDirection);
                            }
                        } else {
                            inputBlocked = false;
                            autoMoving = false;
                            scriptState = 3;
                            selectedIndex = -1;
                        }
                    } else {
                        // 方向键控制
                        if (moveUp) {
                            // Keys are checked in the order up, down, left, right, so only the
                            // first one held acts; they map to the facing codes 3, 1, 2 and 4 (Actor.turn).
                            updateHero(3);
                        } else if (moveDown) {
                            updateHero(1);
                        } else if (moveLeft) {
                            updateHero(2);
                        } else if (moveRight) {
                            updateHero(4);
                        }
                    }
                    // Advances every other entity. An active one keeps its facing, steps and moves
                    // if `canMove` allows, and its facing is set again afterwards.
                    for (int i = 1; i < entities.size(); i++) {
                        Actor self;
                        byte facing;
                        if ((self = (Actor) entities.elementAt(i)).active) {
                            facing = self.direction;
                            self.setDirection(facing);
                            self.step(facing);
                            // 该方向能移动
                            if (canMove(self, self.direction)) {
                                applyPendingMove(self, self.direction);
                                // A move completing while the script is idle and the saved state
                                // is 21 clears the selection and resets `nextState` to 11.
                                if (scriptState == 5 && nextState == 21) {
                                    selectedIndex = -1;
                                    nextState = 11;
                                }
                            }
                            self.setDirection(facing);
                        }
                        // 如果可以移动
                        if (!self.frozen && self.active && !self.frozen) {
                            // Actors other than kind 4 get `turnRandomly` with 10. Kind 4
                            // actors, after more than 10 wait ticks, turn toward the player when
                            // they are within 1 to 2 tiles on the horizontal axis, or failing that
                            // on the vertical axis.
                            if (self.kind != 4) {
                                turnRandomly(self, 10);
                            } else {
                                if (self.waitTicks > 10) {
                                    // Distances are in whole tiles. For example, an x of 48
                                    // against a player x of 16 with a tile width of 16 gives 2,
                                    // so the actor faces 2.
                                    int gapX = Math.abs(self.x - player.x) / tileWidth;
                                    int gapY = Math.abs(self.y - player.y) / tileHeight;
                                    if (gapX <= 2 && gapX > 0) {
                                        if (self.x > player.x) {
                                            self.turn(2);
                                        } else if (self.x < player.x) {
                                            self.turn(4);
                                        }
                                    } else if (gapY <= 2 && gapY > 0) {
                                        if (self.y > player.y) {
                                            self.turn(3);
                                        } else if (self.y < player.y) {
                                            self.turn(1);
                                        }
                                    } else {
                                        turnRandomly(self, 10);
                                    }
                                }
                            }
                        }
                    }
                    // End condition of the map: the script is idle, one active sprite is left and
                    // `deadFlags[0]` is set.
                    if (scriptState == 5 && partyActors.size() == 1
                            && deadFlags[0]) {
                        loadDialog(commonPack, "/end.s");
                    }
                    repaint();
                    break;
                case 19:
                    locationFrames++;
                    // Full reinitialisation: the map and entity lists are cleared, a frozen player
                    // is placed at 0,0, scrolling and timers are reset, the two load images are
                    // read and state 10 is entered.
                    if (locationFrames > 10) {
                        loadStep = 0;
                        loadingImage = null;
                        scriptPictures = null;
                        scriptPictures = new Image[3];
                        clearMap();
                        clearAll();
                        player = new Actor(null, 0, 0);
                        player.frozen = true;
                        entities.addElement(player);
                        scrollX = 0;
                        scrollY = 0;
                        state = 10;
                        inputBlocked = false;
                        animTimer = 0;
                        releaseResources();
                        loadScreenImage = GameBase.loadImage("/load1.png");
                        loadScreenIcon = GameBase.loadImage("/load2.png");
                        state = 10;
                    }
                    repaint();
                    break;
                // These states need only a repaint per frame here.
                case 56:
                    repaint();
                    break;
                case 55:
                    repaint();
                    break;
                case 45:
                    repaint();
                    break;
                case 39:
                    repaint();
                    break;
                case 40:
                    repaint();
                    break;
                case 41:
                    repaint();
                    break;
                case 42:
                    repaint();
                    break;
                case 43:
                    repaint();
                    break;
                case 44:
                    repaint();
                    break;
                case 50:
                    repaint();
                    break;
                case 34:
                    repaint();
                    break;
                case 35:
                    repaint();
                    break;
                case 36:
                    repaint();
                    break;
                case 37:
                    repaint();
                    break;
                case 100:
                    repaint();
                    break;
                case 101:
                    repaint();
                    break;
                case 103:
                    repaint();
                    break;
                case 107:
                    repaint();
                    break;
                case 108:
                    repaint();
                    break;
                case 109:
                    repaint();
                    break;
                case 25:
                    repaint();
                    break;
                case 27:
                    repaint();
                    break;
                case 28:
                    repaint();
                    break;
                case 29:
                    repaint();
                    break;
                case 31:
                    repaint();
                    break;
                case 32:
                    repaint();
                    break;
                case 33:
                    repaint();
                    break;
                case 59:
                    repaint();
                    break;
                case 61:
                    repaint();
                    break;
                case 123:
                    repaint();
                    break;
                case 124:
                    // Each frame advances the progress and calls either `newGameStep` or
                    // `loadGameStep`, depending on `isNewGame`.
                    loadStep++;
                    if (isNewGame) {
                        newGameStep();
                    } else {
                        loadGameStep();
                    }
                    repaint();
                    break;
                case 120:
                    if (CrackTask.state == 1) {
                        purchaseSucceeded();
                    }
                    repaint();
                    break;
                case 122:
                    gameOverTimer++;
                    // After 101 frames the game-over screen ends and `resetGame(0)` restarts the
                    // game.
                    if (gameOverTimer > 100) {
                        gameOverTimer = -1;
                        gameOver = false;
                        backgroundImage3 = null;
                        resetGame(0);
                    }
                    repaint();
                    break;
                case 121:
                    // The repaint comes before the timer test. Once the timer passes 5, one step
                    // is taken per frame: -1 reaches 6 on the seventh frame, then steps 0 to 3
                    // follow on consecutive frames.
                    battleTimer++;
                    repaint();
                    if (battleTimer > 5) {
                        battleStep++;
                        if (enteringBattle) {
                            // A win hands every frame after the delay to `loadBattleAssets`.
                            loadBattleAssets();
                        } else {
                            if (leavingBattle) {
                                switch (battleStep) {
                                    case 0:
                                        partySurvived = true;
                                        switch (battleOutcome) {
                                            case 0:
                                                if (getUnit(selectedIndex) != null && getUnit(selectedIndex).active) {
                                                    getUnit(selectedIndex).reset();
                                                    getUnit(selectedIndex).step(getUnit(selectedIndex).direction);
                                                }
                                                actionDone = false;
                                                dialogOpen = false;
                                                elapsed = 0;
                                                activeDialog = null;
                                                break;
                                            case 1:
                                                if (getUnit(selectedIndex) != null && getUnit(selectedIndex).kind == 4) {
                                                    removeCurrent();
                                                }
                                                break;
                                            default:
                                                // Any other phase leaves the switch without the
                                                // collection below, and the frame is still paced
                                                // normally.
                                                break stateSwitch;
                                        }
                                        System.gc();
                                        break;
                                    case 1:
                                        // The counts are saved before the arrays are released,
                                        // because step 3 still compares them.
                                        survivorCount = livingHeroes[0];
                                        partySize = heroQueue.length;
                                        releaseBattleResources();
                                        buffIcons.removeAllElements();
                                        debuffIcons.removeAllElements();
                                        buffIconFrames = null;
                                        barImages = null;
                                        debuffIconFrames = null;
                                        heroQueue = null;
                                        monsterQueue = null;
                                        livingHeroes = null;
                                        aliveMonsters = null;
                                        canAct = null;
                                        System.gc();
                                        break;
                                    case 2:
                                        encounterSteps = 0;
                                        // The map image and scroller are rebuilt only if they were
                                        // released during the battle.
                                        if (mapImage == null) {
                                            loadMapImage(tilesetName);
                                        }
                                        if (mapView == null) {
                                            mapView = new TileScroller(
                                                    16, 16);
                                            mapView.render(tileData, scrollX, scrollY);
                                        }
                                        break;
                                    case 3:
                                        // Either queues the post-battle dialog, or, when
                                        // `afterBattleDialog` is null or empty, sets the script idle. Both
                                        // paths return to the map with input unlocked.
                                        if (afterBattleDialog != null
                                                && afterBattleDialog.compareTo("") != 0) {
                                            String text = afterBattleDialog;
                                            afterBattleDialog = null;
                                            loadDialog(currentPack, text);
                                        } else {
                                            int exitState = 5;
                                            scriptState = exitState;
                                        }
                                        inputBlocked = false;
                                        state = 11;
                                        if (survivorCount < partySize) {
                                            // Shows a three-second casualty notice, telling the
                                            // player to revive fallen members with medicine
                                            // outside battle.
                                            showNotice("战斗有伤亡，在非战斗情况下需及时用药复活", 3000);
                                        }
                                        // Resetting both to -1 makes the next aftermath wait its
                                        // delay again and start at step 0.
                                        battleTimer = -1;
                                        battleStep = -1;
                                        backgroundImage3 = null;
                                        leavingBattle = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;
                case 30:
                    // `state` is 30 throughout this branch, so the test on 10 always passes and
                    // `actionDone` alone decides whether `updateBattle` runs.
                    if (actionDone && state != 10) {
                        updateBattle();
                    }
                    if (actionDone == false) {
                        repaint();
                    }
                    // After the battle, menus are cleared every frame and each result list appears
                    // once `resultPage` reaches its value. With `levelUpText` the order is 60, 40,
                    // 20; without it, 60 and 30. A wiped party gets only the message at 20.
                    if (battleEnded) {
                        releaseMenus();
                        if (partySurvived) {
                            if (levelUpText != null) {
                                if (resultPage == 60) {
                                    dialogMenu = createList(victoryText);
                                } else if (resultPage == 40) {
                                    dialogMenu = createList(lootText);
                                } else if (resultPage == 20) {
                                    dialogMenu = createList(levelUpText);
                                }
                            } else if (levelUpText == null && resultPage == 60) {
                                dialogMenu = createList(victoryText);
                            } else if (resultPage == 30) {
                                dialogMenu = createList(lootText);
                            }
                        } else if (resultPage == 20) {
                            dialogMenu = createList("战斗结束：\n 队伍全灭。");
                        }
                        if (resultPage <= 0) {
                            endPhase(57);
                        }
                    }
                    break;
                case 58:
                    // Frame counter of the reel, used for the every-10-frames speed changes.
                    animator.cursor++;
                    switch (animator.mode) {
                        case 4:
                            animator.phase = 0;
                            int topOffset = animator.topRowY - 104;
                            int bottomOffset = animator.bottomRowY - 104;
                            int stripPos = 0;
                            if (topOffset < 0 && topOffset >= -484) {
                                stripPos = Math.abs(topOffset) + 13;
                            } else if (bottomOffset < 0 && bottomOffset >= -484) {
                                stripPos = Math.abs(bottomOffset) + 13;
                            }
                            for (int stopRow = 0; stopRow < animator.rowOffsets.length - 1; stopRow++) {
                                if (stripPos < animator.rowOffsets[stopRow]
                                        || stripPos >= animator.rowOffsets[stopRow + 1]) {
                                    animator.lastIndex = 17;
                                } else {
                                    animator.lastIndex = stopRow;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            // Mode 2 speeds up by `pickCount` every 10 frames until the speed
                            // reaches 10, then switches to mode 1. Mode 3 slows down the same way
                            // to 0, then switches to mode 0.
                            if (animator.phase < 10) {
                                if (animator.cursor % 10 == 0) {
                                    animator.phase = animator.phase
                                            + animator.pickCount;
                                }
                            } else {
                                animator.mode = 1;
                            }
                            break;
                        case 3:
                            if (animator.phase > 0) {
                                if (animator.cursor % 10 == 0) {
                                    animator.phase = animator.phase
                                            - animator.pickCount;
                                }
                            } else {
                                animator.mode = 0;
                            }
                            break;
                    }
                    // The two strips move up by the current speed. A strip that has gone past -380
                    // is placed 484 below the other, so the strips tile without a gap.
                    if (animator.topRowY > -380) {
                        animator.topRowY = animator.topRowY
                                - animator.phase;
                    } else {
                        animator.topRowY = animator.bottomRowY + 484;
                    }
                    if (animator.bottomRowY > -380) {
                        animator.bottomRowY = animator.bottomRowY
                                - animator.phase;
                    } else {
                        animator.bottomRowY = animator.topRowY + 484;
                    }
                    int picked = -1;
                    // A valid stop index selects the result from `rowCounts`; until then the
                    // result stays -1 and nothing is crafted.
                    if (animator.lastIndex >= 0) {
                        System.out.println(animator.lastIndex + "");
                        picked = animator.rowCounts[animator.lastIndex];
                    }
                    craftYield = picked;
                    if (craftYield >= 0) {
                        // On a result, the ingredients are removed first and then the product is
                        // added, or a failure notice is shown for 0. Afterwards the stock and the
                        // unit count for the list's current selection are recomputed.
                        for (int i = 0; i < Recipes.ingredients[recipeIds[recipeRow]].length; i++) {
                            removeItem(Recipes.ingredients[recipeIds[recipeRow]][i],
                                    Recipes.amounts[recipeIds[recipeRow]][i], false);
                        }
                        animator = null;
                        craftPanel = null;
                        state = 59;
                        if (craftYield != 0) {
                            addItem(Recipes.products[recipeIds[recipeRow]], craftYield, true);
                        } else {
                            showNotice("提示:\n合成失败", 3000);
                        }
                        recipeMenu.refresh();
                        productStock = getStock(Recipes.products[recipeIds[recipeMenu.getSelected()]]);
                        craftableCount = countCraftable(recipeIds[recipeMenu
                                .getSelected()]);
                    }
                    repaint();
                    break;
                case 60:
                    if (colorKeyHeld) {
                        switch (settingsMenu.selection) {
                            case 0:
                                // For example, 250 plus a step of 10 gives 260, which is clamped
                                // to 255. A negative step is clamped at 0 in the same way.
                                colorRed = colorRed
                                        + colorStep;
                                if (colorRed > 255) {
                                    colorRed = 255;
                                }
                                if (colorRed < 0) {
                                    colorRed = 0;
                                }
                                break;
                            case 1:
                                colorGreen = colorGreen
                                        + colorStep;
                                if (colorGreen > 255) {
                                    colorGreen = 255;
                                }
                                if (colorGreen < 0) {
                                    colorGreen = 0;
                                }
                                break;
                            case 2:
                                colorBlue = colorBlue
                                        + colorStep;
                                if (colorBlue > 255) {
                                    colorBlue = 255;
                                }
                                if (colorBlue < 0) {
                                    colorBlue = 0;
                                }
                                break;
                        }
                    }
                    repaint();
                    break;
                case 22:
                case 62:
                    // `elapsed` accumulates `frameDelay` per frame. Once a positive `messageTimeout` is
                    // reached, the message closes, the script resumes and the saved state returns.
                    elapsed = elapsed + frameDelay;
                    if (messageTimeout > 0 && elapsed >= messageTimeout) {
                        dialogOpen = false;
                        elapsed = 0;
                        activeDialog = null;
                        int nextPhase = 3;
                        scriptState = 3;
                        state = nextState;
                    }
                    repaint();
                    break;
                case 65:
                    elapsed = elapsed + frameDelay;
                    if (messageTimeout > 0 && elapsed >= messageTimeout) {
                        dialogOpen = false;
                        elapsed = 0;
                        activeDialog = null;
                        int nextPhase = 3;
                        scriptState = 3;
                        state = nextState;
                    }
                    repaint();
                    break;
                case 51:
                    // Only counts frames; nothing else happens here.
                    flashTimer++;
                    repaint();
                    break;
                case 21:
                    if (arrowBlink++ > 3) {
                        arrowBlink = 0;
                    }
                    repaint();
                    break;
                case 38:
                    switch (fadeMode) {
                        case 0:
                            // The fade takes one level per frame: 24 frames from 0 in either
                            // direction.
                            if (fadeLevel < 24) {
                                fadeLevel++;
                            } else {
                                fadeLevel = 24;
                                inputBlocked = false;
                                state = 11;
                                int nextPhase = 3;
                                scriptState = 3;
                            }
                            break;
                        case 1:
                            if (fadeLevel > 0) {
                                fadeLevel = fadeLevel - 1;
                            } else {
                                fadeLevel = 0;
                                fadeActive = false;
                                inputBlocked = false;
                                state = 11;
                                int nextPhase = 3;
                                scriptState = 3;
                            }
                            break;
                    }
                    repaint();
                    break;
                case 23:
                    // Each axis moves toward 0 by `panStep` per frame, and the scroll
                    // changes by the same amount. For example, 32 with a step of 8 finishes in
                    // four frames.
                    if (panX > 0) {
                        panX = panX - panStep;
                        scrollX = scrollX - panStep;
                    }
                    if (panX < 0) {
                        panX = panX + panStep;
                        scrollX = scrollX + panStep;
                    }
                    if (panY > 0) {
                        panY = panY - panStep;
                        scrollY = scrollY - panStep;
                    }
                    if (panY < 0) {
                        panY = panY + panStep;
                        scrollY = scrollY + panStep;
                    }
                    if (scrollX > 0) {
                        scrollX = 0;
                    }
                    if (scrollY > 0) {
                        scrollY = 0;
                    }
                    // The pan ends only when both offsets are exactly 0; input and the script then
                    // resume on the map.
                    if (state == 23 && panX == 0 && panY == 0) {
                        inputBlocked = false;
                        state = 11;
                        int nextPhase = 3;
                        scriptState = 3;
                    }
                    repaint();
                    break;
                case 24:
                    effectFrame++;
                    repaint();
                    break;
                case 26:
                    repaint();
                    break;

            }
            // Collects garbage on every 32nd frame.
            if ((tickCount & 0x1F) == 0) {
                System.gc();
            }
            // Yields until `frameDelay` milliseconds have passed since the frame began. A frame
            // that took longer starts the next one at once.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }

/*
 * Builds or restores the game world in small numbered steps, one step per call, with loadStep
 * choosing the step. newGameStep sets up a fresh game: it drops cached images, recreates the
 * message list, tile map and player Actor, empties the entity lists, zeroes counters, flags and
 * item names, and fills six party slots with base stats from readStat. loadGameStep does similar
 * resetting for a saved game, then at step 93 reads one RecordStore record and overwrites the
 * scroll, player position, grids, tables and shared static stat arrays in a fixed order. Later
 * steps rely on objects made by earlier ones, so the steps must run in ascending order.
 */

  /**
   * Runs the step of setting up a new game that loadStep selects.
   */
  private void newGameStep()
  {
    // A loadStep with no matching case does nothing, so each call runs at most one step.
    switch (this.loadStep)
    {
    case 10: 
      this.backgroundImage = null;
      this.buttonImageHover = null;
      this.titleLabels = null;
      this.headImages = null;
      this.particles = null;
      break;
    case 20: 
      scriptLines = new Vector(190);
      break;
    case 25: 
      this.mapView = new TileScroller(16, 16);
      break;
    case 26: 
      this.fadeLevel = 0;
      this.fadeActive = false;
      this.fadeMode = 0;
      break;
    case 40: 
      this.player = new Actor(null, 0, 0);
      this.player.visible = true;
      break;
    case 60: 
      entities = null;
      entities = new Vector(30);
      break;
    case 61: 
      partyActors = null;
      partyActors = new Vector(3);
      break;
    case 62: 
      // This step needs the player from step 40 and the vectors from steps 60 and 61; if it ran
      // before them, adding to a null vector or calling reset() on a null player would throw.
      entities.addElement(this.player);
      partyActors.addElement(this.player);
      ((Actor)partyActors.elementAt(0)).reset();
      
      // Only the first varNames.length entries of varValues are zeroed.
      for (int i = 0; i < varNames.length; i++) {
        varValues[i] = 0;
      }
      break;
    case 70: 
      setVariable("ark3", this.arkLevel);
      clearTables();
      break;
    case 80: 
      // Each slot takes base values from readStat at odd columns, and current hp and mp start
      // equal to their maximums; for example, readStat(i, 1) returning 120 gives hp and maxHp of
      // 120.
      for (int i = 0; i < 6; i++)
      {
        this.expValues[i] = 0;
        this.nextLevelExp[i] = 0;
        this.heroLevels[i] = 0;
        

        hp[i] = readStat(i, 1);
        maxHp[i] = hp[i];
        mp[i] = readStat(i, 3);
        maxMp[i] = mp[i];
        

        agility[i] = readStat(i, 5);
        barScale = 1000;
        

        attack[i] = readStat(i, 13);
        defense[i] = readStat(i, 15);
        

        hit[i] = readStat(i, 7);
        dodge[i] = readStat(i, 9);
        critChance[i] = readStat(i, 11);
        


        deadFlags[i] = false;
      }
      break;
    case 90: 
      for (int i = 0; i < Recipes.known.length; i++)
        Recipes.known[i] = false;
      break;
    case 91: 
      for (int i = 0; i < this.taskTexts.length; i++)
        this.taskTexts[i] = "";
      break;
    case 95: 
      loadDialog(commonPack, "/start.s");
      break;
    }
  }
  
  /**
   * Runs the step of restoring a saved game that loadStep selects;
   * step 93 reads the save record.
   */
  private void loadGameStep() {
    switch (this.loadStep) {
    case 5: 
      this.restoringSave = true;
      clearScript();
      break;
    case 6: 
      this.mapView = new TileScroller(16, 16);
      break;
    case 20: 
      // Images are released only while a background image is still held; otherwise cursorPos and
      // titleLoadMenu are left unchanged as well.
      if (this.backgroundImage != null) {
        this.backgroundImage =  this.buttonImageHover = null;
        this.titleLabels = null;
        this.headImages = null;
        this.particles = null;
        this.cursorPos = 73;
        if (this.titleLoadMenu != null) {
          this.titleLoadMenu = null;
        }
      }
      break;
    case 35: 
      // This step also empties the message list that step 93 later appends to.
      scriptState = 5;
      scriptLines.removeAllElements();
      super.scriptIndex = 0;
      break;
    case 50: 
      entities = null;
      partyActors = null;
      entities = new Vector(30);
      partyActors = new Vector(3);
      break;
    case 65: 
      this.player = null;
      this.player = new Actor(null, 0, 0);
      this.player.visible = true;
      entities.addElement(this.player);
      partyActors.addElement(this.player);
      break;
    case 93:
      // An exception anywhere in this block stops the load at that point: fields already read keep
      // the saved values, the rest keep what earlier steps set, and nothing after the failing read
      // runs.
      RecordStore opened = null;
      try {
        // The store is created if absent, so loadingSlot 2 opens "sg2"; a new, empty store has no
        // record 1, so getRecord throws and the catch below ends the load.
        RecordStore db = RecordStore.openRecordStore(this.saveNamePrefix + this.loadingSlot, true);
        opened = db;
        byte[] buf = db.getRecord(1);
        ByteArrayInputStream is = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(is);
        // The record starts with a short count of counter values; a count above
        // varValues.length throws inside the loop.
        short cnt = dis.readShort();
        
        for (int i = 0; i < cnt; i++)
        {
          varValues[i] = dis.readInt();
        }
        
        scrollX = dis.readShort();
        scrollY = dis.readShort();
        

        this.player.x = dis.readShort();
        this.player.y = dis.readShort();
        this.player.offsetX = dis.readShort();
        this.player.offsetY = dis.readShort();
        this.player.direction = dis.readByte();
        
        // From here on, the sizes of the loops come from the arrays already allocated, not from
        // the record, so each array must have the same length it had when saved, and each read
        // must match the writer's field order.
        for (int i = 0; i < this.taskTexts.length; i++) {
          this.taskTexts[i] = dis.readUTF();
        }
        
        // For each of six slots, the record holds five pairs of an item byte and a level score
        // int, followed by one skill count byte.
        for (int i = 0; i < 6; i++) {
          for (int j = 0; j < 5; j++) {
            this.skillIds[i][j] = dis.readByte();
            skillUses[i][j] = dis.readInt();
          }
          this.skillCounts[i] = dis.readByte();
        }
        

        for (int i = 0; i < this.itemBag.length; i++) {
          this.itemBag[i][0] = dis.readInt();
          this.itemBag[i][1] = dis.readInt();
        }
        for (int i = 0; i < this.questBag.length; i++) {
          this.questBag[i][0] = dis.readInt();
          this.questBag[i][1] = dis.readInt();
        }
        for (int i = 0; i < this.materialBag.length; i++) {
          this.materialBag[i][0] = dis.readInt();
          this.materialBag[i][1] = dis.readInt();
        }
        for (int i = 0; i < this.entries.length; i++) {
          this.entries[i][0] = dis.readInt();
          this.entries[i][1] = dis.readInt();
        }
        for (int i = 0; i < this.equipBag.length; i++) {
          for (int j = 0; j < this.equipBag[i].length; j++) {
            this.equipBag[i][j] = dis.readInt();
          }
        }
        for (int i = 0; i < this.bagSockets.length; i++) {
          for (int j = 0; j < this.bagSockets[i].length; j++) {
            this.bagSockets[i][j] = dis.readInt();
          }
        }
        for (int i = 0; i < this.wornEquip.length; i++) {
          for (int j = 0; j < this.wornEquip[i].length; j++) {
            for (int k = 0; k < this.wornEquip[i][j].length; k++) {
              this.wornEquip[i][j][k] = dis.readInt();
            }
          }
        }
        for (int i = 0; i < this.wornSockets.length; i++) {
          for (int j = 0; j < this.wornSockets[i].length; j++) {
            for (int k = 0; k < this.wornSockets[i][j].length; k++) {
              this.wornSockets[i][j][k] = dis.readInt();
            }
          }
        }
        
        // Each of the two strings is stored as a signed length byte followed by raw bytes, so it
        // holds at most 127 bytes; a negative length throws and aborts the load.
        byte len = dis.readByte();
        byte[] str = new byte[len];
        dis.read(str);
        this.scriptPackName = new String(str);
        
        len = dis.readByte();
        str = new byte[len];
        dis.read(str);
        String temp = new String(str);
        
        this.gold = dis.readInt();
        
        for (int i = 0; i < 6; i++) {
          this.expValues[i] = dis.readInt();
          this.nextLevelExp[i] = dis.readInt();
          // heroLevels takes a single byte per slot, while the other per-slot values are ints.
          this.heroLevels[i] = dis.readByte();
          
          hp[i] = dis.readInt();
          maxHp[i] = dis.readInt();
          mp[i] = dis.readInt();
          maxMp[i] = dis.readInt();
          
          agility[i] = dis.readInt();
          
          deadFlags[i] = dis.readBoolean();
          
          hit[i] = dis.readInt();
          dodge[i] = dis.readInt();
          critChance[i] = dis.readInt();
          
          attack[i] = dis.readInt();
          defense[i] = dis.readInt();
        }
        
        for (int i = 0; i < Recipes.known.length; i++) {
          Recipes.known[i] = dis.readBoolean();
        }
        
        this.savedScrollX = scrollX;
        this.savedScrollY = scrollY;
        this.savedPlayerX = this.player.x;
        this.savedPlayerY = this.player.y;
        this.savedOffsetX = this.player.offsetX;
        this.savedOffsetY = this.player.offsetY;
        this.savedDirection = this.player.direction;
        
        GameBase.subMode = 0;
        

        // bring back the party members recorded as joined
        for (int i = 1; i < 5; i++) {
          // Only the keys R1 to R4 are checked; any value other than 2 leaves that unit out.
          if (getVar("R" + i) == 2) {
            addUnit(null, i, 0, -50, -50, false, false, "");
            updateTeam(i, true, null);
          }
        }
        


        // The two strings read above are queued with a leading "2" and "3", behind whatever was
        // added since step 35 cleared the list.
        scriptLines.addElement("2" + this.scriptPackName);
        scriptLines.addElement("3" + temp);
        
        dis.close();
        db.closeRecordStore();
        
        // This line is reached only when the whole record was read, so a failed load leaves ark3
        // as it was.
        setVariable("ark3", this.arkLevel);
      }
      catch (Exception e)
      {
        // a missing or unreadable save is ignored
        // and the store it opened is closed
        closeStore(opened);
      }
      break;
    case 95: 
      // This step runs after the load steps and sets both the screen state and the shared mode.
      this.state = 11;
      scriptState = 3;
      break;
    case 94: 
      // This only asks the VM to collect the images and objects released in the earlier steps.
      System.gc();
      break;
    }
  }

/*
 * Manages a party's inventory, equipment, skills and HP/MP, and builds the menus that list them.
 * Four bags hold rows of [item id, count]: findSlot places or finds an item's row, and counts are
 * capped at 99. Equipment rewards get rolled stats, and sortSlots then keeps occupied slots ahead
 * of empty ones, moving their parallel entity rows with them. Each menu builder drops the map
 * image and scroller and runs the garbage collector before loading the menu backgrounds, then sets
 * state to switch views. showBanner loads a banner and, optionally, a particle effect, then sets
 * state and scriptState.
 */

    /**
     * Builds the equipment purchase menu from item ids, labelling each with its equipNames entry.
     * Dropping the map image and view before System.gc frees memory before the menu images load.
     */
    private void buildEquipBuyMenu(final int[] items) {
        mapImage = null;
        mapView = null;
        System.gc();
        backgroundImage3 = GameBase.loadImage("/gn.png");
        try {
            // If this load fails the exception is ignored, and menuBackground keeps whatever
            // image it held before.
            menuBackground = Image.createImage("/gameMeun.png");
        } catch (final Exception ex) {
        }
        // busy stays true while the menu is being rebuilt and is cleared once buyEquipMenu exists.
        busy = true;
        int count = 0;
        count = items.length;

        shopIds = new int[count];
        final String[] labels = new String[count];
        // This replaces the array just allocated, so shopIds becomes the caller's own array and
        // any later change the caller makes shows through.
        shopIds = items;
        for (int i = 0; i < count; ++i) {
            labels[i] = equipNames[items[i]];
        }
        buyEquipMenu = new Menu("", labels, 2, 37, 5, 1, 180);
        buyEquipMenu.open();
        busy = false;
        state = 40;
    }

    /**
     * Builds the purchase list for the bag chosen by the category field. Each label is the item's
     * drugNames entry followed by itemData(id, 3). itemIdList must be non-empty, because shopIds[0]
     * is read to set selectedBagRow.
     */
    private void buildItemBuyMenu(final int[] itemIdList) {
        mapImage = null;
        mapView = null;
        System.gc();
        busy = true;
        final int count = itemIdList.length;
        backgroundImage3 = GameBase.loadImage("/gn.png");
        try {
            menuBackground = Image.createImage("/gameMeun.png");
        } catch (final Exception ex) {
        }
        shopIds = new int[count];
        final String[] labels = new String[count];
        shopIds = itemIdList;
        for (int i = 0; i < count; ++i) {
            labels[i] = drugNames[itemIdList[i]] + itemData(itemIdList[i], 3);
        }
        buyListMenu = new Menu("", labels, 2, 37, 5, 1, 180);
        buyListMenu.open();
        // Maps category to its bag with the same grouping addItem uses, except that 10 is absent.
        // For any category outside 0..9, selectedBagRow is left unchanged.
        switch (this.category) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9: {
                this.selectedBagRow = indexOfEntry(this.itemBag, this.shopIds[0]);
                break;
            }
            case 2:
            case 4: {
                this.selectedBagRow = indexOfEntry(this.materialBag, this.shopIds[0]);
                break;
            }
            case 3: {
                this.selectedBagRow = indexOfEntry(this.entries, this.shopIds[0]);
                break;
            }
            case 8: {
                this.selectedBagRow = indexOfEntry(this.questBag, this.shopIds[0]);
                break;
            }
        }
        busy = false;
        state = 39;
    }

    /**
     * Builds the sell list for one bag. If the bag holds nothing, it restores the map and shows a
     * notice that there is nothing to sell. Otherwise it frees the map and lists every occupied
     * row, and sellEquipConfirm is cleared on both paths.
     */
    private void buildItemSellMenu(final int category) {
        this.sellEquipConfirm = null;
        this.sellCategory = category;
        int[][] source = null;
        switch (this.sellCategory) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9: {
                source = this.itemBag;
                break;
            }
            case 2:
            case 4: {
                source = this.materialBag;
                break;
            }
            case 3: {
                source = this.entries;
                break;
            }
            case 8: {
                source = this.questBag;
                break;
            }
        }
        int itemCount = 0;
        // idColumn is reset to 0 on every pass, so only column 0, the id, is tested. Example: ids {4, -1,
        // 7} give itemCount = 2.
        for (int idColumn = 0, i = 0; i < source.length; ++i, idColumn = 0) {
            if (source[i][idColumn] >= 0) {
                ++itemCount;
            }
        }
        // Empty bag: reload the map image if it was dropped, and rebuild a 16x16 TileScroller at
        // the saved scroll position, so the view can return to the map.
        if (itemCount == 0) {
            if (GameScreen.mapImage == null) {
                loadMapImage(this.tilesetName);
            }
            if (this.mapView == null) {
                this.mapView = new TileScroller(16, 16);
                this.mapView.render(this.tileData, GameScreen.scrollX, GameScreen.scrollY);
            }
            if (this.sellListMenu != null) {
                this.sellListMenu = null;
            }
            this.menuBackground = null;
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
        final String[] labels = new String[itemCount];
        this.shopIds = new int[itemCount];
        int i = 0;
        // Copies occupied rows in bag order, so labels and shopIds stay index-aligned. For ids
        // {4, -1, 7}, this yields shopIds {4, 7}.
        for (int j = 0; j < source.length; ++j) {
            if (source[j][0] != -1) {
                labels[i] = drugNames[source[j][0]];
                this.shopIds[i] = source[j][0];
                ++i;
            }
        }
        if (this.sellListMenu != null) {
            this.sellListMenu = null;
        }
        this.sellListMenu = new Menu("", labels, 2, 37, 5, 1, 180);
        this.sellListMenu.open();
        switch (this.sellCategory) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9: {
                this.selectedBagRow = indexOfEntry(this.itemBag, this.shopIds[0]);
                break;
            }
            case 2:
            case 4: {
                this.selectedBagRow = indexOfEntry(this.materialBag, this.shopIds[0]);
                break;
            }
            case 3: {
                this.selectedBagRow = indexOfEntry(this.entries, this.shopIds[0]);
                break;
            }
            case 8: {
                this.selectedBagRow = indexOfEntry(this.questBag, this.shopIds[0]);
                break;
            }
        }
        // Backgrounds are reloaded only if both are missing, so an earlier menu's images are
        // reused.
        if (this.backgroundImage3 == null && this.menuBackground == null) {
            this.backgroundImage3 = GameBase.loadImage("/gn.png");
            try {
                this.menuBackground = Image.createImage("/gameMeun.png");
            } catch (final Exception ex) {
            }
        }
        this.state = 41;
    }

    /**
     * Revives party member memberIndex by clearing the dead flag and refilling HP and MP to their maximums.
     * An index outside 0..5 is ignored.
     */
    private static void reviveMember(final int memberIndex) {
        try {
            if (memberIndex < 0 || memberIndex >= GameScreen.hp.length) {
                return;
            }
            GameScreen.deadFlags[memberIndex] = false;
            GameScreen.hp[memberIndex] = GameScreen.maxHp[memberIndex];
            GameScreen.mp[memberIndex] = GameScreen.maxMp[memberIndex];
        } catch (final Exception ex) {
        }
    }

    // Index of the row holding the id, else of the first free row, else -1.
    private static int findSlot(final int[][] bagRows, final int wantedId) {
        for (int i = 0; i < bagRows.length; ++i) {
            if (bagRows[i][0] == wantedId) {
                return i;
            }
        }
        for (int i = 0; i < bagRows.length; ++i) {
            if (bagRows[i][0] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives equipment equipIndex. It takes the first empty row, limited to the first 30 unless
     * expandedEquip is set, and fills 14 stats from equipData(equipIndex, i). With exactStats the base values are
     * copied exactly; otherwise they are rolled. If no row is free, announce is cleared so the "obtained"
     * notice is suppressed, and the "equipment bag full" notice is shown unless state is 30.
     */
    private void addEquipment(final int equipIndex, boolean announce, final boolean exactStats) {
        busy = true;
        int freeRow = -1;
        if (this.expandedEquip) {
            for (int i = 0; i < this.equipBag.length; ++i) {
                if (this.equipBag[i][0] < 0) {
                    freeRow = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < 30; ++i) {
                if (this.equipBag[i][0] < 0) {
                    freeRow = i;
                    break;
                }
            }
        }
        if (freeRow >= 0) {
            if (exactStats) {
                for (int i = 0; i < 14; ++i) {
                    this.equipBag[freeRow][i] = equipData(equipIndex, i);
                }
            } else {
                // Each stat is rolled up (likely) or down from its base value.
                for (int i = 0; i < 14; ++i) {
                    final int statValue = equipData(equipIndex, i);
                    final int[] slotRow = this.equipBag[freeRow];
                    final int statColumn = i;
                    final int statIndex = i;
                    final int baseValue = statValue;
                    int statDelta = 0;
                    // Stat 3 gains 0 to 2 from two separate chance calls. Stats 6 to 13 change by
                    // a percentage of their base: base 50 with randomRange returning 30 gives
                    // 50*30/100 = 15. Stats 0 to 2 and 5 never change, and stat 4 changes only in
                    // the else branch.
                    if (chance(8000)) {
                        if (statIndex == 3) {
                            if (chance(1000)) {
                                ++statDelta;
                            }
                            if (chance(500)) {
                                ++statDelta;
                            }
                        }
                        if (statIndex == 6) {
                            statDelta = baseValue * randomRange(0, 20) / 100;
                        }
                        if (statIndex == 7) {
                            statDelta = baseValue * randomRange(0, 20) / 100;
                        }
                        if (statIndex == 8) {
                            statDelta = baseValue * randomRange(0, 30) / 100;
                        }
                        if (statIndex == 9) {
                            statDelta = baseValue * randomRange(0, 40) / 100;
                        }
                        if (statIndex == 10) {
                            statDelta = baseValue * randomRange(0, 60) / 100;
                        }
                        if (statIndex == 11) {
                            statDelta = baseValue * randomRange(0, 60) / 100;
                        }
                        if (statIndex == 12) {
                            statDelta = baseValue * randomRange(0, 60) / 100;
                        }
                        if (statIndex == 13) {
                            statDelta = baseValue * randomRange(0, 60) / 100;
                        }
                    } else {
                        if (statIndex == 3) {
                            if (chance(1000)) {
                                ++statDelta;
                            }
                            if (chance(500)) {
                                ++statDelta;
                            }
                        }
                        if (statIndex == 4) {
                            statDelta = baseValue * randomRange(0, 20) / 100;
                        }
                        if (statIndex == 6) {
                            statDelta = baseValue * randomRange(0, 20) / 100;
                        }
                        if (statIndex == 7) {
                            statDelta = baseValue * randomRange(0, 20) / 100;
                        }
                        if (statIndex == 8) {
                            statDelta = baseValue * randomRange(0, 10) / 100;
                        }
                        if (statIndex == 9) {
                            statDelta = baseValue * randomRange(0, 10) / 100;
                        }
                        if (statIndex == 10) {
                            statDelta = baseValue * randomRange(0, 50) / 100;
                        }
                        if (statIndex == 11) {
                            statDelta = baseValue * randomRange(0, 50) / 100;
                        }
                        if (statIndex == 12) {
                            statDelta = baseValue * randomRange(0, 50) / 100;
                        }
                        if (statIndex == 13) {
                            statDelta = baseValue * randomRange(0, 50) / 100;
                        }
                        // Here the change is negated, so with the numbers above the stat becomes
                        // 35. In the first branch it becomes 65.
                        statDelta = -statDelta;
                    }
                    slotRow[statColumn] = statValue + statDelta;
                }
            }
        } else {
            announce = false;
            if (this.state != 30) {
                this.showNotice("装备包已满,无法得到新装备,注意清理", 3000);
            }
        }
        // Sorting runs even when nothing was added, which leaves the slots ordered either way.
        this.sortSlots();
        busy = false;
        if (announce) {
            this.showNotice("提示:\n得到" + equipNames[equipIndex], 3000);
        }
    }

    /**
     * Empties equipment row slotIndex and its bagSockets row by setting every cell to -1. sortSlots then
     * moves the emptied row to the end.
     */
    private void clearSlot(final int slotIndex) {
        int n2 = -1;
        for (int i = 0; i < this.equipBag.length; ++i) {
            if (this.equipBag[slotIndex][0] >= 0) {
                n2 = i;
            }
        }
        if (n2 >= 0) {
            for (int i = 0; i < this.equipBag[slotIndex].length; ++i) {
                this.equipBag[slotIndex][i] = -1;
            }
            for (int i = 0; i < this.bagSockets[slotIndex].length; ++i) {
                this.bagSockets[slotIndex][i] = -1;
            }
        }
        this.sortSlots();
    }

    // Sorts the slots by id; empty slots are marked 1024 so they end up last.
    private void sortSlots() {
        // Empty rows are marked 1024 so that, sorted by column 0, they come after every occupied
        // row. They are reset to -1 afterwards. Example: ids {5, -1, 2} become {5, 1024, 2}, then
        // sort to {2, 5, 1024}, and end as {2, 5, -1}.
        for (int i = 0; i < this.equipBag.length; ++i) {
            if (this.equipBag[i][0] == -1) {
                this.equipBag[i][0] = 1024;
            }
        }
        // Selection sort: each pass finds the smallest id from j onward and swaps that row into j.
        // The equipBag and bagSockets row references are swapped together, so each bagSockets
        // row stays with its item.
        for (int j = 0; j < this.equipBag.length - 1; ++j) {
            final int[] firstRow = this.equipBag[j];
            final int[] firstData = this.bagSockets[j];
            int minIndex = j;
            int[] minRow = firstRow;
            int[] minData = firstData;
            for (int k = j + 1; k < this.equipBag.length; ++k) {
                if (this.equipBag[k][0] < minRow[0]) {
                    minRow = this.equipBag[k];
                    minData = this.bagSockets[k];
                    minIndex = k;
                }
            }
            this.equipBag[minIndex] = this.equipBag[j];
            this.bagSockets[minIndex] = this.bagSockets[j];
            this.equipBag[j] = minRow;
            this.bagSockets[j] = minData;
        }
        for (int l = 0; l < this.equipBag.length; ++l) {
            if (this.equipBag[l][0] == 1024) {
                for (int k = 0; k < this.equipBag[l].length; ++k) {
                    this.equipBag[l][k] = -1;
                }
                // Only the first 6 bagSockets columns are cleared here, while clearSlot clears
                // every column.
                for (int k = 0; k < 6; ++k) {
                    this.bagSockets[l][k] = -1;
                }
            }
        }
    }

    /**
     * Adds itemAmount of item drugId to the bag that itemData(drugId, 1) selects. It uses the row already holding drugId,
     * or else the first free row. Each count is capped at 99: 95 plus 10 stores 99. A row already
     * at 99, or a bag with no free row, clears announce and shows a notice unless state is 30. An
     * attribute outside the listed cases changes nothing.
     */
    private void addItem(final int drugId, final int itemAmount, boolean announce) {
        int slotIndex = 0;
        final int itemAttr = itemData(drugId, 1);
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
                slotIndex = findSlot(this.itemBag, drugId);
                if (slotIndex >= 0) {
                    if (this.itemBag[slotIndex][1] >= 99) {
                        this.itemBag[slotIndex][1] = 99;
                        announce = false;
                        if (this.state != 30) {
                            this.showNotice("该物品已达上限", 3000);
                        }
                    } else {
                        // Writing the id also claims the row when findSlot returned a free one,
                        // since a free row's id is negative.
                        this.itemBag[slotIndex][0] = drugId;
                        final int[] slotRow = this.itemBag[slotIndex];
                        final int countColumn = 1;
                        slotRow[countColumn] += itemAmount;
                        if (this.itemBag[slotIndex][1] >= 99) {
                            this.itemBag[slotIndex][1] = 99;
                        }
                    }
                } else {
                    announce = false;
                    if (this.state != 30) {
                        this.showNotice("道具包已满,无法得到新物品,注意清理", 3000);
                    }
                }
                break;
            }
            case 8: {
                slotIndex = findSlot(this.questBag, drugId);
                if (slotIndex >= 0) {
                    if (this.questBag[slotIndex][1] >= 99) {
                        this.questBag[slotIndex][1] = 99;
                        announce = false;
                        if (this.state != 30) {
                            this.showNotice("该物品已达上限", 3000);
                        }
                    } else {
                        this.questBag[slotIndex][0] = drugId;
                        final int[] slotRow = this.questBag[slotIndex];
                        final int countColumn = 1;
                        slotRow[countColumn] += itemAmount;
                        if (this.questBag[slotIndex][1] >= 99) {
                            this.questBag[slotIndex][1] = 99;
                        }
                    }
                } else {
                    announce = false;
                    if (this.state != 30) {
                        this.showNotice("任务包已满,无法得到新物品,注意清理", 3000);
                    }
                }
                break;
            }
            case 2:
            case 4: {
                slotIndex = findSlot(this.materialBag, drugId);
                if (slotIndex >= 0) {
                    if (this.materialBag[slotIndex][1] >= 99) {
                        this.materialBag[slotIndex][1] = 99;
                        announce = false;
                        if (this.state != 30) {
                            this.showNotice("该物品已达上限", 3000);
                        }
                    } else {
                        this.materialBag[slotIndex][0] = drugId;
                        final int[] slotRow = this.materialBag[slotIndex];
                        final int countColumn = 1;
                        slotRow[countColumn] += itemAmount;
                        if (this.materialBag[slotIndex][1] >= 99) {
                            this.materialBag[slotIndex][1] = 99;
                        }
                    }
                } else {
                    announce = false;
                    if (this.state != 30) {
                        this.showNotice("材料包已满,无法得到新物品,注意清理", 3000);
                    }
                }
                break;
            }
            case 3: {
                slotIndex = findSlot(this.entries, drugId);
                if (slotIndex >= 0) {
                    if (this.entries[slotIndex][1] >= 99) {
                        this.entries[slotIndex][1] = 99;
                        announce = false;
                        if (this.state != 30) {
                            this.showNotice("该物品已达上限", 3000);
                        }
                    } else {
                        this.entries[slotIndex][0] = drugId;
                        final int[] slotRow = this.entries[slotIndex];
                        final int countColumn = 1;
                        slotRow[countColumn] += itemAmount;
                        if (this.entries[slotIndex][1] >= 99) {
                            this.entries[slotIndex][1] = 99;
                        }
                    }
                } else {
                    announce = false;
                    if (this.state != 30) {
                        this.showNotice("宝石包已满,无法得到新物品,注意清理", 3000);
                    }
                }
                break;
            }
        }
        if (announce) {
            // Shown only when announce survived: the caller asked for it and no limit or full-bag case
            // cleared it.
            this.showNotice("提示:\n得到" + itemAmount + "个" + drugNames[drugId], 3000);
        }
    }

    /**
     * Subtracts itemAmount of item drugId from the bag chosen by itemData(drugId, 1). A row whose count drops to
     * zero or below is reset to id -1 and count 0, which frees it for findSlot. When findSlot
     * returns -1, announce is cleared and a "no such item" notice is shown.
     * A free row that findSlot offers instead counts the same, as the item is not held.
     */
    private void removeItem(final int drugId, final int itemAmount, boolean announce) {
        int slotIndex = 0;
        final int itemAttr = itemData(drugId, 1);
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
                slotIndex = findSlot(this.itemBag, drugId);
                if (slotIndex >= 0 && this.itemBag[slotIndex][0] == drugId) {
                    final int[] slotRow = this.itemBag[slotIndex];
                    final int countColumn = 1;
                    slotRow[countColumn] -= itemAmount;
                    if (this.itemBag[slotIndex][1] <= 0) {
                        this.itemBag[slotIndex][0] = -1;
                        this.itemBag[slotIndex][1] = 0;
                    }
                } else {
                    announce = false;
                    this.showNotice("没有这个物品", 3000);
                }
                break;
            }
            case 8: {
                slotIndex = findSlot(this.questBag, drugId);
                if (slotIndex >= 0 && this.questBag[slotIndex][0] == drugId) {
                    final int[] slotRow = this.questBag[slotIndex];
                    final int countColumn = 1;
                    slotRow[countColumn] -= itemAmount;
                    if (this.questBag[slotIndex][1] <= 0) {
                        this.questBag[slotIndex][0] = -1;
                        this.questBag[slotIndex][1] = 0;
                    }
                } else {
                    announce = false;
                    this.showNotice("没有这个物品", 3000);
                }
                break;
            }
            case 2:
            case 4: {
                slotIndex = findSlot(this.materialBag, drugId);
                if (slotIndex >= 0 && this.materialBag[slotIndex][0] == drugId) {
                    final int[] slotRow = this.materialBag[slotIndex];
                    final int countColumn = 1;
                    slotRow[countColumn] -= itemAmount;
                    if (this.materialBag[slotIndex][1] <= 0) {
                        this.materialBag[slotIndex][0] = -1;
                        this.materialBag[slotIndex][1] = 0;
                    }
                } else {
                    announce = false;
                    this.showNotice("没有这个物品", 3000);
                }
                break;
            }
            case 3: {
                slotIndex = findSlot(this.entries, drugId);
                if (slotIndex >= 0 && this.entries[slotIndex][0] == drugId) {
                    final int[] slotRow = this.entries[slotIndex];
                    final int countColumn = 1;
                    slotRow[countColumn] -= itemAmount;
                    if (this.entries[slotIndex][1] <= 0) {
                        this.entries[slotIndex][0] = -1;
                        this.entries[slotIndex][1] = 0;
                    }
                } else {
                    announce = false;
                    this.showNotice("没有这个物品", 3000);
                }
                break;
            }
        }
        if (announce) {
            this.showNotice("提示:\n失去" + itemAmount + "个" + drugNames[drugId], 3000);
        }
    }

    /**
     * Teaches skill skillId to member memberIndex at level startLevel, storing it in the first free slot with skillUses
     * set to startLevel * 30 (level 2 gives 60). The free-slot check comes first, so a member with no free
     * slot gets the "skills full" notice even if the skill is already known. Returns true only
     * when the skill was stored. bagMenu is refreshed in every case.
     */
    private boolean learnSkill(final int memberIndex, final int skillId, boolean announce, final int startLevel) {
        boolean skillAdded = false;
        int emptySlot = -1;
        for (int i = 0; i < this.skillIds[memberIndex].length; ++i) {
            if (this.skillIds[memberIndex][i] == -1) {
                emptySlot = i;
                break;
            }
        }
        if (emptySlot != -1) {
            int knownSlot = -1;
            for (int j = 0; j < this.skillIds[memberIndex].length; ++j) {
                if (this.skillIds[memberIndex][j] == skillId) {
                    knownSlot = j;
                    break;
                }
            }
            if (knownSlot == -1) {
                this.skillIds[memberIndex][emptySlot] = (byte) skillId;
                final byte[] countTable = this.skillCounts;
                final int countIndex = memberIndex;
                ++countTable[countIndex];
                GameScreen.skillUses[memberIndex][emptySlot] = startLevel * 30;
                skillAdded = true;
            } else {
                announce = false;
                this.showNotice("提示:\n该技能已拥有", 3000);
            }
        } else {
            announce = false;
            this.showNotice("提示:\n技能已学满", 3000);
        }
        if (announce) {
            this.showNotice("提示:\n" + NameTable.heroNames[memberIndex] + "习得" + startLevel + "级", 3000);
        }
        if (this.bagMenu != null) {
            this.bagMenu.refresh();
        }
        return skillAdded;
    }

    /**
     * slotIndex is a slot index, not a skill id. Slot 0 is always refused. An occupied slot is emptied,
     * the member's skillCounts entry drops by one, and its experience is zeroed. The notice shows
     * when announce is set, even if the slot was already empty.
     */
    private void forgetSkill(final int memberIndex, final int slotIndex, boolean announce) {
        if (slotIndex == 0) {
            this.showNotice("提示:\n该技能不能放弃", 3000);
            return;
        }
        if (this.skillIds[memberIndex][slotIndex] != -1) {
            this.skillIds[memberIndex][slotIndex] = -1;
            final byte[] countTable = this.skillCounts;
            final int countIndex = memberIndex;
            --countTable[countIndex];
            GameScreen.skillUses[memberIndex][slotIndex] = 0;
        }
        if (announce) {
            this.showNotice("提示:\n该技能已放弃", 3000);
        }
    }

    /**
     * Prepares a transition: it drops the map image, loads the banner from path bannerPath if it is given,
     * and records effect type newEffectType. A non-zero effectKind also loads the effect image and seeds 15
     * particles. Finally it resets effectFrame and sets scriptState to 4 and state to 24.
     */
    private void showBanner(final String bannerPath, final int newEffectType, final int effectKind) {
        this.effectKind = 0;
        this.effectKind = effectKind;
        GameScreen.mapImage = null;
        System.gc();
        if (bannerPath != null) {
            this.bannerImage = GameBase.loadImage(bannerPath);
        }
        if (this.effectKind != 0) {
            this.sparkImage = GameBase.loadImage("/xiaoguo.png");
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
        this.effectType = newEffectType;
        if (this.effectType != 0 && this.effectType == 1) {
            if (this.bannerImage != null) {
                this.bannerImage.getHeight();
            }
        }
        if (this.bannerImage != null) {
            this.bannerImage.getHeight();
        }
        this.effectFrame = 0;
        GameScreen.scriptState = 4;
        this.state = 24;
    }

/*
 * Runs the map and team side of the game: it keeps the units placed on the map and the current
 * team in two shared vectors, scrolls the tile map as the player walks, and opens notices,
 * messages and choice dialogs by building Menu objects and switching the byte state. A battle is
 * entered through enterBattle, which records a tick and moves to state 121. loadBattleAssets is then
 * called with battleStep 0 to 4 in turn, releasing map images, loading panels, building the
 * opponent and team Unit arrays and finally switching to state 30. Most helpers set GameBase.busy
 * or GameBase.scriptState while they run, so the order of those writes matters.
 */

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
         // The one placed ahead leaves the map list too.
         if((size = partyActors.size()) > 1) {
            if(((Actor)partyActors.elementAt(size - 1)).kind > actor.kind) {
               Actor last = (Actor)partyActors.elementAt(size - 1);
               partyActors.removeElementAt(size - 1);
               partyActors.addElement(actor);
               partyActors.addElement(last);
               this.removeUnit(index);
            } else {
               partyActors.addElement((Actor)entities.elementAt(index));
               this.removeUnit(index);
            }
         } else {
            partyActors.addElement((Actor)entities.elementAt(index));
            this.removeUnit(index);
         }

         // Every team member is refreshed after the change, not just the newcomer.
         for(int i = 0; i < partyActors.size(); ++i) {
            ((Actor)partyActors.elementAt(i)).refresh();
         }

         if(kind == 1) {
            this.setVariable("R1", 2);
         } else if(kind == 2) {
            this.setVariable("R2", 2);
         } else if(kind == 3) {
            this.setVariable("R3", 2);
         } else if(kind == 4) {
            this.setVariable("R4", 2);
         } else if(kind == 5) {
            this.setVariable("R5", 2);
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

         partyActors.removeElementAt(teamIndex);
         this.indexOfUnit(kind, 1);
         if(kind == 1) {
            this.setVariable("R1", 0);
         } else if(kind == 2) {
            this.setVariable("R2", 0);
         } else if(kind == 3) {
            this.setVariable("R3", 0);
         } else if(kind == 4) {
            this.setVariable("R4", 0);
         } else if(kind == 5) {
            this.setVariable("R5", 0);
         }

         if(name != null && name.compareTo("") != 0) {
            this.showNotice(new StringBuffer().append("提示:\n").append(name).append("离开队伍").toString(), 3000);
         }
      }

   }

   // Loads the battle resources one step at a time, selected by battleStep.
   private void loadBattleAssets() {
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
         Image[] heads = GameBase.splitImage(commonPack.getImage("/fetou.png"), 15, 18);
         barImages[3] = heads[0];
         barImages[4] = heads[1];
         barImages[5] = heads[2];
         this.frameImage = GameBase.loadImage("/kuang.png");
         this.hpBarImage = GameBase.loadImage("/hp.png");
         this.mpBarImage = GameBase.loadImage("/mp.png");
         this.bottomPanelImage = GameBase.loadImage("/1.png");
         this.battleBackground = GameBase.loadImage(this.battleBackgroundPath);
         break;
      case 1:
         try {
            if(buffIconFrames == null) {
               buffIconFrames = GameBase.splitImage(commonPack.getImage("/jia.png"), 8, 8);
            }

            if(debuffIconFrames == null) {
               debuffIconFrames = GameBase.splitImage(commonPack.getImage("/jian.png"), 8, 8);
            }

            // Six icons go to buffIcons and eight to debuffIcons, each with a cursor slot set to -1; an
            // exception such as a missing image is swallowed and leaves the lists partly filled.
            for(i = 0; i < 8; ++i) {
               if(i < 6) {
                  buffIcons.addElement(buffIconFrames[i]);
                  this.buffIconCursor[i] = -1;
               }

               debuffIcons.addElement(debuffIconFrames[i]);
               this.debuffIconCursor[i] = -1;
            }
         } catch (Exception e) {
         }

         try {
            if(buffIconFrames == null) {
               buffIconFrames = GameBase.splitImage(commonPack.getImage("/jia.png"), 8, 8);
            }

            if(debuffIconFrames == null) {
               debuffIconFrames = GameBase.splitImage(commonPack.getImage("/jian.png"), 8, 8);
            }

            // A second pass adds only the icons that the first one left out.
            for(i = 0; i < 8; ++i) {
               if(i < debuffIcons.size()) {
                  continue;
               }

               if(i < 6) {
                  buffIcons.addElement(buffIconFrames[i]);
                  this.buffIconCursor[i] = -1;
               }

               debuffIcons.addElement(debuffIconFrames[i]);
               this.debuffIconCursor[i] = -1;
            }
         } catch (Exception e) {
         }
         break;
      case 2:
         // A encounterKind of -1 rolls a random opposing group that can be escaped; any other value
         // uses the fixed lineup in lineupTypes and lineupLevels and forbids escape.
         if(encounterKind == -1) {
            this.canEscape = true;
            int[] picks = new int[]{-1, -1, -1};
            Object previousPicks = null;
            int[] countWeights = new int[3];
            int pickIndex = 0;
            // The weight table given to pickWeighted depends on team size. For sizes other than 1
            // to 3 all weights stay zero.
            if(partyActors.size() == 1) {
               countWeights[0] = 7000;
               countWeights[1] = 2500;
               countWeights[2] = 500;
            } else if(partyActors.size() == 2) {
               countWeights[0] = 500;
               countWeights[1] = 5000;
               countWeights[2] = 4500;
            } else if(partyActors.size() == 3) {
               countWeights[0] = 500;
               countWeights[1] = 2500;
               countWeights[2] = 7000;
            }

            int enemyCount;
            // The chosen weight index plus one is the number of opponents, so index 2 gives three.
            picks = new int[enemyCount = GameBase.pickWeighted(countWeights) + 1];

            for(i = 0; i < enemyCount; ++i) {
               // Each opponent picks an entry from encounterWeights; that index then selects the id in
               // encounterTypes and the position built from encounterMinLevels and encounterMaxLevels.
               picks[i] = GameBase.pickWeighted(this.encounterWeights);
            }

            monsterUnits = new Unit[enemyCount];

            for(i = 0; i < monsterUnits.length; ++i) {
               if(picks[i] >= 0) {
                  monsterUnits[i] = new Unit(this.encounterTypes[picks[i]], i, GameBase.packRange(this.encounterMinLevels[picks[i]], this.encounterMaxLevels[picks[i]]));
                  monsterUnits[i].setIndex(i);
               }
            }
         } else {
            this.canEscape = false;
            monsterUnits = new Unit[this.lineupTypes.length];

            for(i = 0; i < monsterUnits.length; ++i) {
               // In the fixed case lineupTypes supplies the same constructor argument that encounterTypes
               // supplies in the random case.
               monsterUnits[i] = new Unit(this.lineupTypes[i], i, this.lineupLevels[i]);
               monsterUnits[i].setIndex(i);
            }
         }
         break;
      case 3:
         int size;
         heroQueue = new int[size = partyActors.size()];
         heroUnits = new Unit[size];
         this.faceImages = new Image[size];

         for(i = 0; i < size; ++i) {
            heroUnits[i] = new Unit(((Actor)partyActors.elementAt(i)).kind, i, -1);
            heroUnits[i].setIndex(i);
            // Battle head and face images are loaded by member kind, so kind 2 reads /frtou2.png
            // and /fr2.png.
            barImages[i] = commonPack.getImage(new StringBuffer().append("/frtou").append(((Actor)partyActors.elementAt(i)).kind).append(".png").toString());
            this.faceImages[i] = GameBase.loadImage(new StringBuffer().append("/fr").append(((Actor)partyActors.elementAt(i)).kind).append(".png").toString());
         }

         monsterQueue = new int[monsterUnits.length + 1];
         actionGauge = new int[3];
         this.canAct = new boolean[3];

         for(i = 0; i < 3; ++i) {
            actionGauge[i] = 0;
            this.canAct[i] = true;
         }

         for(i = 0; i < size; ++i) {
            heroQueue[i] = -1;
            heroUnits[i].visible = false;
            heroUnits[i].spritePath = "/a1.png";
            // A member marked dead in deadFlags, indexed by the member's type, enters the battle
            // with zero hp.
            if(deadFlags[heroUnits[i].type]) {
               hp[heroUnits[i].type] = 0;
            }
         }

         monsterGauges = new int[monsterUnits.length];

         for(i = 0; i < monsterUnits.length; ++i) {
            monsterQueue[i] = -1;
            monsterGauges[i] = 0;
            monsterUnits[i].visible = false;
            monsterUnits[i].spritePath = "/a10.png";
         }

         livingHeroes = new int[size + 1];
         int aliveCount = 0;

         for(i = 0; i < heroUnits.length; ++i) {
            // Slots after the count start at -1 so that any unused tail stays marked empty.
            livingHeroes[i + 1] = -1;
            if(!deadFlags[heroUnits[i].type]) {
               ++aliveCount;
            }
         }

         // First entry holds the count, the rest the indices of the living members.
         livingHeroes[0] = aliveCount;
         int slot = 1;

         for(i = 0; i < heroUnits.length; ++i) {
            if(!deadFlags[heroUnits[i].type]) {
               // Example: three members with only the middle one dead gives livingHeroes = {2, 0,
               // 2, -1}.
               livingHeroes[slot++] = i;
            }
         }

         // All opponents start alive: slot 0 holds the count and the rest hold 0 to n-1, so two
         // opponents give {2, 0, 1}.
         aliveMonsters = new int[monsterUnits.length + 1];

         for(i = 0; i < aliveMonsters.length; ++i) {
            if(i == 0) {
               aliveMonsters[i] = monsterUnits.length;
            } else {
               aliveMonsters[i] = i - 1;
            }
         }
         break;
      case 4:
         // Final step: buffers are cleared, the first phase begins, busy is released and the
         // screen switches to state 30 with the step counter reset to -1.
         GameBase.clearMoveKeys();
         this.beginPhase(-1);
         GameBase.busy = false;
         this.state = 30;
         this.battleTimer = -1;
         this.battleStep = -1;
         this.enteringBattle = false;
         this.backgroundImage3 = null;
         break;
      default:
         break;
      }

   }

   /**
    * Prepares a battle: flushes caches, stores the encounterCode that step 2 of loadBattleAssets tests,
    * loads /gn.png only if it is not already held, and switches to state 121 with enteringBattle set.
    */
   private void enterBattle(int encounterCode) {
      GameBase.busy = true;
      GameBase.flushCaches();
      System.gc();
      encounterKind = encounterCode;
      if(this.backgroundImage3 == null) {
         this.backgroundImage3 = GameBase.loadImage("/gn.png");
      }

      this.enteringBattle = true;
      this.state = 121;
   }

   /**
    * Builds a choice dialog: the prompt wrapped to screen width minus 55 forms an inactive upper
    * menu, and the options form a selectable lower menu. All option text wrapped to width minus 40
    * is flattened into optionLines. The result ends in state 29.
    */
   private void showDialog(String prompt, int optionCount, String[] options, boolean cancelAllowed, boolean autoReturn) {
      int menuWidth = GameBase.screenWidth - 26;
      this.cancelAllowed = cancelAllowed;
      int screenMode = 4;
      GameBase.scriptState = 4;
      hintStrings = GameBase.wrapText(prompt, GameBase.screenWidth - 55);
      this.promptMenu = new Menu(null, hintStrings, 0, 0, hintStrings.length, 1, 20);
      this.promptMenu.width = menuWidth;
      // A panY of -1 keeps the prompt menu from showing a selection.
      this.promptMenu.selection = -1;
      this.promptMenu.open();
      this.promptMenu.wrapAround = false;
      this.promptMenu.scrollable = false;
      int lineCount = 0;
      this.choiceTopLine = 0;
      this.choiceSelectedLine = 0;
      this.optionTexts = new String[options.length][];
      Vector lines = new Vector(30);

      for(int i = 0; i < options.length; ++i) {
         this.optionTexts[i] = GameBase.wrapText(options[i], GameBase.screenWidth - 40);
         lineCount += this.optionTexts[i].length;

         for(int j = 0; j < this.optionTexts[i].length; ++j) {
            lines.addElement(this.optionTexts[i][j]);
         }
      }

      this.optionLines = new String[lines.size()];

      for(int i = 0; i < this.optionLines.length; ++i) {
         this.optionLines[i] = (String)lines.elementAt(i);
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
      this.promptMenu.posX = top - 2;
      // Options get whatever rows the prompt leaves out of ten.
      if(visibleOptions > 10 - hintStrings.length) {
         visibleOptions = 10 - hintStrings.length;
      }

      this.choiceMenu = new Menu(null, options, (GameBase.screenWidth - this.promptMenu.getWidth()) / 2, optionsTop + 6, visibleOptions, 1, 20);
      this.choiceMenu.width = menuWidth;
      this.choiceMenu.build();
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
      this.moveStep = 0;

      int stepSize;
      if(this.selectedIndex >= 0) {
         stepSize = this.getUnit(this.selectedIndex).speed;
      } else {
         stepSize = this.player.speed;
      }

      if(this.selectedIndex >= 0) {
         this.getUnit(this.selectedIndex).direction = (byte)direction;
      } else {
         this.player.direction = (byte)direction;
      }

      this.autoMoveDirection = direction;
      // One less than the number of stepSize moves that cover the given tiles; with tileWidth 16,
      // stepSize 4 and 2 tiles this is 2 * 4 - 1 = 7. Integer division gives -1 when stepSize
      // exceeds tileWidth.
      this.moveStepLimit = steps * (this.tileWidth / stepSize) - 1;
      this.autoMoving = true;
      int screenMode = 4;
      GameBase.scriptState = 4;
   }

   /**
    * Mode 0 sets the unit's script. Any other mode clears the script and stores the level, but only
    * for kinds 13, 30 and 54. index is a position in entities and is not range checked.
    */
   private static void setUnitScript(int mode, int index, String scriptPath, int level) {
      if(mode == 0) {
         ((Actor)entities.elementAt(index)).scriptFile = scriptPath;
      } else {
         ((Actor)entities.elementAt(index)).scriptFile = "";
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
    * they stay in step. unitCount and selectedIndex are changed even when index is negative.
    */
   private void removeUnit(int index) {
      --this.unitCount;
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
   private void scrollToTile(int tileX, int tileY) {
      GameBase.busy = true;
      scrollY = 0;
      scrollX = 0;
      this.player.reset();

      int position;
      for(position = this.player.x; position < tileX * this.tileWidth; position += this.player.speed) {
         this.scrollMap(2);
      }

      for(position = this.player.y; position < tileY * this.tileHeight; position += this.player.speed) {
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
         int step = this.player.speed;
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

         // When the map moved, the player walks. At a map edge or off centre, walk is called with
         // the full screen bounds.
         if(scrolled != 0) {
            this.player.walk(direction);
         } else {
            this.player.walk(direction, 0, 0, GameBase.screenWidth, GameBase.screenHeight);
         }
      } else {
         this.player.walk(direction, 0, 0, GameBase.screenWidth, GameBase.screenHeight);
      }

   }

   /**
    * Opens a message box with a fixed time of 1000 and goes to state 65; the previous state is
    * kept in nextState.
    */
   private void showMessage(String text, int duration) {
      int screenMode = 4;
      GameBase.scriptState = 4;
      this.nextState = this.state;
      this.messageTimeout = 1000;
      this.elapsed = 0;
      // Text longer than maxTimedLines lines raises messageTimeout to 1,000,000 in place of the normal time.
      if((hintStrings = GameBase.wrapText(text, GameBase.screenWidth - 45)).length > this.maxTimedLines) {
         this.messageTimeout = 1000000;
      }

      // Rows are 17 pixels, centred: three lines on a 320-pixel screen start at (320 - 51) / 2 =
      // 134.
      this.activeDialog = new Menu(null, hintStrings, 8, (GameBase.screenHeight - hintStrings.length * 17) / 2, hintStrings.length, 1, GameBase.screenWidth - 25);
      this.activeDialog.layout();
      this.activeDialog.open();
      this.activeDialog.wrapAround = true;
      this.activeDialog.closable = true;
      this.state = 65;
   }

   /**
    * Like showMessage but uses the caller's duration and a fixed width of 216. It goes to state
    * 22, or to 62 when hasSubState is non-zero.
    */
   private void showNotice(String text, int duration) {
      int screenMode = 4;
      GameBase.scriptState = 4;
      this.nextState = this.state;
      this.messageTimeout = duration;
      this.elapsed = 0;
      if((hintStrings = GameBase.wrapText(text, GameBase.screenWidth - 45)).length > this.maxTimedLines) {
         this.messageTimeout = 1000000;
      }

      this.activeDialog = new Menu(null, hintStrings, 8, (GameBase.screenHeight - hintStrings.length * 17) / 2, hintStrings.length, 1, 216);
      this.activeDialog.layout();
      this.activeDialog.open();
      this.activeDialog.wrapAround = true;
      this.activeDialog.closable = true;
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
         list = partyActors;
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
    * A delay of zero or less becomes 500. The face image is looked up in commonPack first, then in
    * currentPack, and is held in the single shared iconImage, while the delay is stored on the
    * unit.
    */
   private void setFaceImage(int index, int faceId, int delay) {
      if(delay <= 0) {
         delay = 500;
      }

      String path = new StringBuffer().append("/face").append(faceId).append(".png").toString();
      Image face;
      if((face = commonPack.getImage(path)) == null) {
         face = currentPack.getImage(path);
      }

      iconImage = face;
      ((Actor)entities.elementAt(index)).delay = delay;
   }

   /**
    * Creates a map unit at a tile, converting to pixels with the tile size, and appends it.
    * scriptState is 4 while it is built and 3 afterwards.
    */
   private void addUnit(String key, int kind, int facing, int tileX, int tileY, boolean locked, boolean blocking, String scriptPath) {
      GameBase.busy = true;
      ++this.unitCount;
      int screenMode;
      GameBase.scriptState = screenMode = 4;
      Actor actor;
      (actor = new Actor(key, kind, this.unitCount)).visible = true;
      actor.blocking = blocking;
      actor.frozen = locked;
      actor.x = tileX * this.tileWidth;
      actor.y = tileY * this.tileHeight;
      actor.turn(facing);
      actor.scriptFile = scriptPath;
      // Move the new unit off the player if it was placed on top of them.
      if(this.restoringSave && (actor.contains(this.savedPlayerX + this.player.hitOffsetX, this.savedPlayerY + this.player.hitOffsetY) || actor.contains(this.savedPlayerX + this.player.hitOffsetX, this.savedPlayerY + this.player.hitOffsetY + this.player.hitHeight) || actor.contains(this.savedPlayerX + this.player.hitOffsetX + this.player.hitWidth, this.savedPlayerY + this.player.hitOffsetY + this.player.hitHeight) || actor.contains(this.savedPlayerX + this.player.hitOffsetX + this.player.hitWidth, this.savedPlayerY + this.player.hitOffsetY))) {
         // The unit is first pushed one tile along y. If canMove then fails, it ends one tile on
         // the other side of its start, because the subtraction is two tiles.
         actor.y += this.tileHeight;
         if(!this.canMove(actor, actor.direction)) {
            actor.y -= this.tileHeight << 1;
         } else if(!this.canMove(actor, actor.direction)) {
            actor.x += this.tileWidth;
         } else if(!this.canMove(actor, actor.direction)) {
            actor.x -= this.tileWidth << 1;
         }
      }

      entities.addElement(actor);
      GameBase.scriptState = 3;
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
      this.systemMenu = null;
      this.locationName = null;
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
         this.loadGameAssets();
      }

   }

   /**
    * Lookup order is the current map pack, then commonPack, then a plain image load; findEntry below
    * zero means the pack lacks the path.
    */
   private static void loadMapImage(String path) {
      if(currentPack.findEntry(path) < 0) {
         if(commonPack.findEntry(path) < 0) {
            mapImage = GameBase.loadImage(path);
         } else {
            mapImage = commonPack.getImage(path);
         }
      } else {
         mapImage = currentPack.getImage(path);
      }

      System.gc();
   }

   private void clearMap() {
      this.mapData = null;
      this.tileData = null;
      this.upperTiles = null;
      mapImage = null;
      System.gc();
   }

   /**
    * Restarts unit numbering at 0 and replaces the item caches with empty arrays of cacheSize
    * entries. The null check covers an entities vector that is not set.
    */
   private void clearAll() {
      this.unitCount = 0;
      cachedCount = 0;
      cachedNames = new String[cacheSize];
      cachedImages = new Image[cacheSize];
      if(entities != null) {
         entities.removeAllElements();
      }

      System.gc();
   }

/*
 * Loads the game's start-up assets in numbered steps, sets up the main menu, tears down battles
 * and builds the item-list menu. loadAssets runs one case per loadStep value; the table cases 38
 * to 42 read from currentPack, so case 25, which creates it, must run before them. A small image
 * cache is shared statically as two parallel arrays plus cachedCount, and
 * releaseBattleResources removes the enemies' entries from it. startCutscene and loadGameAssets
 * end by moving state to 2 and 3, and buildItemMenu turns one of four item tables into bagMenu
 * according to bagTab.
 */
/*
 * Main game screen.
 */

    /** Frees the battle resources and drops the enemies' images from the image cache. */
    private void releaseBattleResources() {
        resetTurnEffects(1);
        battleEnded = false;
        statusText = null;
        dialogMenu = null;
        commandMenu = null;
        commandPanelImage = null;
        commandHighlight = null;
        commandLabels = null;
        frameImage = null;
        hpBarImage = null;
        mpBarImage = null;
        bottomPanelImage = null;
        buffIconFrames = null;
        debuffIconFrames = null;
        faceImages = null;
        skillMenu = null;
        victoryText = null;
        heroQueueTail = -1;
        enemyQueueTail = -1;
        selectedSlot = -1;
        monsterTarget = -1;
        // The first collection runs after the menus and sprite arrays are dropped; the second, at
        // the end, runs after the cache entries and unit arrays are cleared.
        System.gc();
        turnsLeft = -1;
        battleBackground = null;
        barImages = null;
        // monsterUnits must be non-null here, since it is read before being set to null below. Each
        // enemy's image name is searched among the used cache entries and, if found with a
        // non-null image, removed.
        for (int i = 0; i < monsterUnits.length; i++) {
            String name = monsterUnits[i].imageName;
            int index = -1;
            for (int j = 0; j < cachedCount; j++) {
                // If two enemies share an image name, the second search no longer finds it, so the
                // count drops only once for that name.
                if (name.compareTo(cachedNames[j]) == 0) {
                    index = j;
                    break;
                }
            }
            if (index != -1 && cachedImages[index] != null) {
                // Shifts every later name and image down one over the whole array, not just the
                // used part. For example, names a, b, c with count 3 and b removed become a, c
                // with count 2.
                for (int j = index; j < cachedNames.length - 1; j++) {
                    cachedNames[j] = cachedNames[j + 1];
                    cachedImages[j] = cachedImages[j + 1];
                }
                cachedCount--;
            }
        }
        // Unit arrays are nulled only after the loop, because the loop reads monsterUnits.
        monsterUnits = null;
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
        skillMenu = null;
        commandMenu = null;
        commandPanelImage = null;
        commandHighlight = null;
        commandLabels = null;
    }

    /**
     * Writes value into varValues at the index that varIndex returns for name.
     */
    private void setVariable(String name, int value) {
        varValues[varIndex(name)] = value;
    }

    /**
     * Loads the start cover, cutscene and music, then moves state to 2.
     */
    private void startCutscene() {
        cutsceneFrame = 0;
        cutsceneBackground = GameBase.loadImage("/startback.png");
        cutscene = new ScoreBoard("/sc.asp", "/sc.png");
        playMusic("/start.mid");
        state = 2;
    }

    /**
     * Does in one call what load steps 60, 75 and 88 do separately, then moves state to 3 and
     * restarts stepCounter.
     */
    private void loadGameAssets() {
        commonPack = new PackedResources("/co.pak");
        roundTiles = splitImage(GameBase.loadImage("/r.png"), 8, 8);
        adImage = commonPack.getImage("/ad.png");
        capImage = GameBase.loadImage("/fb1.png");
        panelTile = GameBase.loadImage("/fb2.png");
        arrowImages = splitImage(commonPack.getImage("/jiantou.png"), 6, 6);
        coverImage = GameBase.loadImage("/cd.png");
        boardImage = GameBase.loadImage("/gb.png");
        PackedResources mainPack = new PackedResources("/ma.pak");
        backgroundImage = mainPack.getImage("/main.png");
        buttonImageHover = mainPack.getImage("/sjt.png");
        titleLabels = splitImage(mainPack.getImage("/zi.png"), 70, 16);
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
                this.titleLabels = splitImage(mainPack.getImage("/zi.png"), 70, 16);
                this.headImages = new Image[6];
                for (int i = 0; i < 6; ++i) {
                    this.headImages[i] = mainPack.getImage("/h" + i + ".png");
                }
                break;
            }
            case 60:
                commonPack = new PackedResources("/co.pak");
                roundTiles = splitImage(GameBase.loadImage("/r.png"), 8, 8);
                adImage = commonPack.getImage("/ad.png");
                this.capImage = GameBase.loadImage("/fb1.png");
                this.panelTile = GameBase.loadImage("/fb2.png");
                this.arrowImages = splitImage(commonPack.getImage("/jiantou.png"), 6, 6);
                this.coverImage = GameBase.loadImage("/cd.png");
                this.boardImage = GameBase.loadImage("/gb.png");
                break;
            case 42: {
                skillData = currentPack.getUnpackedBytes("/g.ski");
                // the first two bytes hold the entry count
                int tableSize = skillData[0] << 8 | skillData[1] & 0xFF;
                // tableSize sizes the three parallel arrays that parseTriples fills from /g.sks; note the
                // argument order is names, effects, info.
                GameBase.skillNames = new String[tableSize];
                skillInfo = new String[tableSize];
                skillEffects = new String[tableSize];
                parseTriples("/g.sks", GameBase.skillNames, skillEffects, skillInfo);
                break;
            }
            case 41: {
                drugData = currentPack.getUnpackedBytes("/drugs.arm");
                // The low byte is masked with 0xFF so it does not sign-extend: bytes 0x01, 0xC8
                // give 256 | 200 = 456 entries.
                int tableSize = drugData[0] << 8 | drugData[1] & 0xFF;
                drugNames = new String[tableSize];
                drugInfo = new String[tableSize];
                parsePairs("/drugs.ars", drugNames, drugInfo);
                break;
            }
            case 40: {
                equipData = currentPack.getUnpackedBytes("/doo.arm");
                int tableSize = equipData[0] << 8 | equipData[1] & 0xFF;
                equipNames = new String[tableSize];
                equipInfo = new String[tableSize];
                parsePairs("/doo.ars", equipNames, equipInfo);
                break;
            }
            case 39: {
                figureSpriteData = currentPack.getUnpackedBytes("/f.spr");
                int tableSize = figureSpriteData[0] << 8 | figureSpriteData[1] & 0xFF;
                figureSpriteNames = new String[tableSize];
                figureSpriteInfo = new String[tableSize];
                parsePairs("/f.sps", figureSpriteNames, figureSpriteInfo);
                break;
            }
            case 38: {
                npcSpriteData = currentPack.getUnpackedBytes("/npc.spr");
                int tableSize = npcSpriteData[0] << 8 | npcSpriteData[1] & 0xFF;
                npcSpriteNames = new String[tableSize];
                npcSpriteInfo = new String[tableSize];
                parsePairs("/npc.sps", npcSpriteNames, npcSpriteInfo);
                break;
            }
            case 25:
                // currentPack must exist before the table steps 38 to 42, which all read from it.
                currentPack = new PackedResources("/lg.pak");
                break;
            case 20:
                prepareGame();
                break;
            case 18:
                // Holds a quarter of the screen's pixels; for example, 240 by 320 gives 240 * 80 =
                // 19200 ints.
                pixelBuffer = new int[screenWidth * (screenHeight >> 2)];
                this.taskTexts = new String[40];
                for (int i = 0; i < this.taskTexts.length; ++i) {
                    this.taskTexts[i] = "";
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
                            colorRed = dataInputStream.readInt();
                            colorGreen = dataInputStream.readInt();
                            colorBlue = dataInputStream.readInt();
                            screen.arkLevel = dataInputStream.readInt();
                            Config.volume = dataInputStream.readInt();
                            screen.isNpcNear = dataInputStream.readBoolean();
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
                releaseIntroImages();
                break;
            default:
                break;
        }
    }

    /** Builds the item list menu for the current panel type. */
    private void buildItemMenu() {
        // bagTab 0 to 3 picks drugs, equipment, storage or sell items; any other value leaves
        // currentList as the previous call left it.
        switch (bagTab) {
            case 0:
                currentList = filterValidEntries(itemBag);
                break;
            case 1:
                currentList = filterValidEntries(equipBag);
                break;
            case 2:
                currentList = filterValidEntries(materialBag);
                break;
            case 3:
                currentList = filterValidEntries(entries);
                break;
            default:
                break;
        }
        // filterValidEntries may return null, and that case falls through to the placeholder menu below.
        if (currentList != null) {
            String[] labels = new String[currentList.length];
            for (int i = 0; i < labels.length; i++) {
                // Every panel but equipment labels by drugNames with a count, so a row {4, 3}
                // reads drugNames[4] + " X3"; equipment shows only equipNames.
                if (bagTab != 1) {
                    labels[i] = drugNames[currentList[i][0]] + " X" + currentList[i][1];
                } else {
                    labels[i] = equipNames[currentList[i][0]];
                }
            }
            bagMenu = new Menu(null, labels, 6, 46, 7, 1, 220);
            bagMenu.scrollable = false;
            bagMenu.layout();
            return;
        }
        // nothing to list: show a single placeholder entry
        String[] labels = new String[1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "\u6ca1\u6709\u7269\u54c1";
        }
        bagMenu = new Menu(null, labels, 6, 46, 7, 1, 220);
        bagMenu.scrollable = false;
        bagMenu.layout();
    }

/*
 * Dispatches every menu selection in this screen by comparing the source menu reference against
 * each Menu field and running that menu's handler with the chosen row as actionCode. It covers the
 * battle command list, four shops that spend gold, the field menu pages (bag, skills, equipment,
 * crafting, scene items, tasks, system), equip and unequip, gem socketing, discarding, saving,
 * loading and settings. Handlers share the state byte, the gold counter and the party arrays. Most
 * dialogs follow one pattern: a parent handler stores a pending index and builds a yes/no menu,
 * and that menu's handler reads the index back, nulls the dialog and reactivates the parent.
 */
	/**
	 * Entry point for menu callbacks: source is matched by reference against the menu fields, and
	 * actionCode is the selected row index in that menu.
	 */
	public final void onChoice(Object source, int actionCode) {
        if ((Menu)source == commandMenu) {
            	
                switch (actionCode) {
                	case 0:
                        actionDone = false;
                        busy = true;
                       	
                        // A unit is picked only when none is selected; otherwise the command just
                        // returns.
                        if (selectedSlot == -1) {
                        	// 从第一个未倒下的角色开始选择
                        	boolean isAlive = true;
                        	int slot = 0;
                        	// Walks from slot 0 and wraps to 0 past the last monster until it finds
                        	// one that is not defeated. This requires at least one monster who is not
                        	// defeated, because the loop has no other exit.
                        	while(isAlive){
                        		if(monsterUnits[slot].dead==false){
                        			monsterUnits[slot].selected=true;
                        			selectedSlot = slot;
                        			// The status line shows the selected unit's name followed by
                        			// its level.
                        			statusText=monsterUnits[selectedSlot].name+" "+monsterUnits[selectedSlot].level+"级";
                            		isAlive = false;
                        		}else{
                        			slot++;
                        			if(slot>monsterUnits.length-1)slot=0;
                        		}
                        	}
                        	

                            // commandMenu is marked inactive and then activated again, so the list
                            // reopens in a fresh active state.
                            commandMenu.active = false;
                            commandMenu.open();
                           
                            busy=false;
                        }
                        return;
                	//选项1：技能
                    case 1:
                    	
                        actionDone = false;
                        // The hero at the head of the action queue is the one whose skills are
                        // described.
                        int iamge = heroQueue[0];
                        String[] skillInfo;
                      
                        // A null result means the hero has no skills, and control falls through to
                        // the "no skills" message.
                        if ((skillInfo = describeSkills(iamge)) != null) {
                        	labelIndex=0;
                            skillMenu = new Menu(null, skillInfo, 2, 230, 3, 1, 228);
                            skillMenu.style = 26;
                            commandMenu.active = false;
                            skillMenu.open();
                            // Skill type (stat 1) picks the label: 1 heals all, 2 hits one target,
                            // anything else hits a group. Power is stat 5 plus (uses/30) times
                            // stat 6, and mana cost is stat 3 plus (uses/30) times stat 4. For
                            // example, 65 uses, base 10 and step 4 give 10+2*4=18.
                            if(skillValue(skillIds[activeCharacter][skillMenu.selection],1)==1){
                            	statusText="全体补血 "+(skillValue(skillIds[activeCharacter][skillMenu.selection],5)+skillUses[activeCharacter][skillMenu.selection]/30*skillValue(skillIds[activeCharacter][skillMenu.selection],6))+
                            	"  消耗魔法 "+(skillValue(skillIds[activeCharacter][skillMenu.selection],3)+skillUses[activeCharacter][skillMenu.selection]/30*skillValue(skillIds[activeCharacter][skillMenu.selection],4));
                            }else if(skillValue(skillIds[activeCharacter][skillMenu.selection],1)==2){
                            	statusText="单体攻击 "+(skillValue(skillIds[activeCharacter][skillMenu.selection],5)+skillUses[activeCharacter][skillMenu.selection]/30*skillValue(skillIds[activeCharacter][skillMenu.selection],6))+
                            			"  消耗魔法 "+(skillValue(skillIds[activeCharacter][skillMenu.selection],3)+skillUses[activeCharacter][skillMenu.selection]/30*skillValue(skillIds[activeCharacter][skillMenu.selection],4));
                            }else{
                            	statusText="群体攻击 "+(skillValue(skillIds[activeCharacter][skillMenu.selection],5)+skillUses[activeCharacter][skillMenu.selection]/30*skillValue(skillIds[activeCharacter][skillMenu.selection],6))+
                            	"  消耗魔法 "+(skillValue(skillIds[activeCharacter][skillMenu.selection],3)+skillUses[activeCharacter][skillMenu.selection]/30*skillValue(skillIds[activeCharacter][skillMenu.selection],4));
                            }
                            state = 31;
                            break;
                        }

                        // the choice closed the command list; it stays for another command
                        commandMenu.open();
                        showMessage("提示:\n没有技能", 1000);
                        return;
                       
                    // 选项防御        
                    case 2:
                        // Defend marks the acting hero ready and records it in activeHero, starts
                        // phase 70, then removes the hero from the queue and closes the menus.
                        defendFlags[heroQueue[0]] = true;
                        GameScreen.activeHero=heroQueue[0];
                        beginPhase(70);
                        dequeueActor();
                        releaseMenus();
                        return;
                        
                    // 选项3，道具 
                    case 3:
                        boolean hasItem;
                        // Without a usable item the command stops at a message and the turn is not
                        // consumed.
                        if (!(hasItem = hasUsableItem())) {
                            commandMenu.open();
                            showMessage("提示:\n没有道具", 1000);
                            return;
                        }

                        actionDone = false;
                        // Frees memory before the item menu allocates its labels.
                        System.gc();
                        showItemMenu();
                        return;
                        
                    // 选项4，逃跑    
                    case 4:
                        // Escape needs canEscape and a zero remainder from nextInt()%2. Because
                        // nextInt can be negative, the remainder is -1, 0 or 1, and 0 comes up
                        // about half the time.
                        if (random.nextInt() % 2 == 0 && canEscape) {
                        	// On success, battleOutcome is set to 0, /gn.png is loaded, leavingBattle
                        	// is set and the mode becomes 121.
                        	battleOutcome=0;
                        	backgroundImage3=loadCachedImage("/gn.png");
                        	leavingBattle=true;
                        	state=121;
                        	return;
                        }
                        if (!canEscape)
                        	showMessage("提示:\n不能逃跑", 1000);
                        else
                        	showMessage("提示:\n逃跑失败", 1000);
                            
                        // A failed or forbidden escape still uses the hero's turn: input is locked
                        // for 3 ticks and the actor leaves the queue.
                        keyLock=3;
                        dequeueActor();
                        releaseMenus();
                        break;
                        
                    case 5:
                		// Opens the battle shop list and remembers the battle mode in
                		// nextState so it can be restored later.
                		battleShopMenu=new Menu(null,NameTable.battleShopNames,0,48,4,1,140);
                		battleShopMenu.framed=false;
                	    battleShopMenu.layout();
                	    battleShopMenu.open();
                	    nextState=state;
                	    labelIndex=0;
                	    state=103;
                	    busy=false;
                		break;
                }
            
		}else if((Menu)source == itemShopMenu){
			// Item stat 3 is the price. With too little gold the list stays open in mode 107 and
			// shows a notice, and no confirmation is made.
			int index=GameBase.itemData(NameTable.shopItems[actionCode],3);
			if(gold<index){
				state=107;
				showNotice("钱不够，不能购买！",3000);
				itemShopMenu.open();
				return;
			}
			// The row is remembered here because the yes/no menu only reports yes or no.
			pendingIndex=actionCode;
			itemBuyConfirm=new Menu("是否购买物品",NameTable.yesNoOptions,44,88,2,1,180);
			itemBuyConfirm.center();
			itemBuyConfirm.layout();
			itemBuyConfirm.open();
		}else if((Menu)source == itemBuyConfirm){
			switch(actionCode){
			case 0:
				itemBuyConfirm=null;
				// The price is read again from the pending row, one item is added and the gold is
				// deducted. pendingIndex is then cleared back to -1.
				int index=GameBase.itemData(NameTable.shopItems[pendingIndex],3);
				addItem(NameTable.shopItems[pendingIndex],1,true);
				gold-=index;
				pendingIndex=-1;
				itemShopMenu.open();
				break;
			case 1:
				itemBuyConfirm=null;
				pendingIndex=-1;
				itemShopMenu.open();
				break;
			}
		}else if((Menu)source == keyShopMenu){
			// Key shop: the same price check and confirmation flow as the item shop, using
			// keyItems and mode 108.
			int index=GameBase.itemData(NameTable.keyItems[actionCode],3);
			if(gold<index){
				state=108;
				showNotice("钱不够，不能购买！",3000);
				keyShopMenu.open();
				return;
			}
			pendingIndex=actionCode;
			keyBuyConfirm=new Menu("是否购买钥匙",NameTable.yesNoOptions,44,38,2,1,180);
			keyBuyConfirm.center();
			keyBuyConfirm.layout();
			keyBuyConfirm.open();
		}else if((Menu)source == gemShopMenu){
			// Gem shop: the same flow again, using gemItems and mode 109.
			int index=GameBase.itemData(NameTable.gemItems[actionCode],3);
			if(gold<index){
				state=109;
				showNotice("钱不够，不能购买！",3000);
				gemShopMenu.open();
				return;
			}
			pendingIndex=actionCode;
			gemBuyConfirm=new Menu("是否购买宝石",NameTable.yesNoOptions,44,38,2,1,180);
			gemBuyConfirm.center();
			gemBuyConfirm.layout();
			gemBuyConfirm.open();
		}else if((Menu)source == keyBuyConfirm){//是否购买钥匙选箱
			switch(actionCode){
			case 0:
				keyBuyConfirm=null;
				// A confirmed key purchase adds one key and deducts its stat 3 price from gold.
				int index=GameBase.itemData(NameTable.keyItems[pendingIndex],3);
				addItem(NameTable.keyItems[pendingIndex],1,true);
				gold-=index;
				pendingIndex=-1;
				keyShopMenu.open();
				break;
			case 1:
				keyBuyConfirm=null;
				pendingIndex=-1;
				keyShopMenu.open();
				break;
			}
		}else if((Menu)source == gemBuyConfirm){
			switch(actionCode){
			case 0:
				gemBuyConfirm=null;
				// A confirmed gem purchase adds one gem and deducts its stat 3 price from gold.
				int index=GameBase.itemData(NameTable.gemItems[pendingIndex],3);
				addItem(NameTable.gemItems[pendingIndex],1,true);
				gold-=index;
				pendingIndex=-1;
				gemShopMenu.open();
				break;
			case 1:
				gemBuyConfirm=null;
				pendingIndex=-1;
				gemShopMenu.open();
			}
		}else if((Menu)source == battleShopMenu){
			// Battle shop: too little gold keeps mode 103 and the list stays open.
			int index=GameBase.itemData(NameTable.battleShopItems[actionCode],3);
			if(gold<index){
				state=103;
				showNotice("钱不够，不能购买！",3000);
				battleShopMenu.open();
				return;
			}
			pendingIndex=actionCode;
			// The confirmation here is unframed and is not centred, unlike the other shop dialogs.
			battleBuyConfirm=new Menu("是否购买物品",NameTable.yesNoOptions,44,37,2,1,144);
			battleBuyConfirm.framed=false;
			battleBuyConfirm.open();
		}else if((Menu)source == battleBuyConfirm){
			switch(actionCode){
			case 0:
				battleBuyConfirm=null;
				// Gold is deducted before the item is added, and pendingIndex is cleared only
				// after the list is reactivated.
				int index=GameBase.itemData(NameTable.battleShopItems[pendingIndex],3);
				gold-=index;
				state=103;
				addItem(NameTable.battleShopItems[pendingIndex],1,true);
				battleShopMenu.open();
				pendingIndex=-1;
				break;
			case 1:
				battleBuyConfirm=null;
				pendingIndex=-1;
				state=103;
				battleShopMenu.open();
				break;
			}
		}else if((Menu)source == mallMenu){
			// Shop hub: it records scene 2 and the chosen row, frees loaded images, then loads
			// /gameMeun.png. A load failure is swallowed and leaves menuBackground null.
			currentScene=2;
			menuIndex=actionCode;
			releaseImages();
        	try {  
        		menuBackground = Image.createImage("/gameMeun.png");       	
        	} catch(Exception _ex){ }
        	switch(actionCode){
        	case 0:
        		// pageKind keeps the current mode before startPurchase replaces the screen with
        		// mode 100.
        		pageKind=state;
        		startPurchase(2,0);
        		state=100;
        		break;
        	case 1:
        		// The item, key and gem lists show 8, 8 and 6 rows and save the current mode in
        		// nextState before switching.
        		itemShopMenu=new Menu(null,NameTable.shopItemNames,0,38,8,1,140);
        		itemShopMenu.framed=false;
        	    itemShopMenu.layout();
        	    nextState=state;
        		state=107;
        		itemShopMenu.open();
        		break;
        	case 2:
        		keyShopMenu=new Menu(null,NameTable.keyItemNames,0,38,8,1,140);
        		keyShopMenu.framed=false;
        	    keyShopMenu.layout();
        	    nextState=state;
        		state=108;
        		keyShopMenu.open();
        		break;
        	case 3:
        		gemShopMenu=new Menu(null,NameTable.gemItemNames,0,43,6,1,140);
        		gemShopMenu.framed=false;
        		gemShopMenu.layout();
        		nextState=state;
        		state=109;
        		gemShopMenu.open();
        		break;
        	}
		}else if ((Menu)source == fieldMenu) {
                
                // Every page first frees images and then loads its own set. Exceptions from
                // Image.createImage are ignored, so a failed image stays null.
                switch(actionCode) {
	                case 0:
	                
	                	releaseImages();
	                	try {
		            		menuBackground = Image.createImage("/gameMeun.png");
		                    avatarFrame = Image.createImage("/touXiangKuang.png");
		                    portraitArrow = Image.createImage("/renWuJianTou.png");
	                    } catch(Exception _ex){ }
	                    // Row 0 hands off to loadIcons(0) after loading the frame and arrow
	                    // images.
	                    loadIcons(0);
	                    return;
	    
	    
	                //浏览背包
	                case 1:
	                    
	                	releaseImages();
	                	try {
		            		menuBackground = Image.createImage("/gameMeun.png");
		            		goldIcon = commonPack.getImage("/qian.png");
		            	} catch(Exception _ex){ }
	                    labelIndex=0;
	                    // the bag opens on its first tab, the one listed here
	                    bagTab=0;
	                    String[] animeTxtA = null;
	                    // copyValidPairs returns rows of [id, count] or null. Each label is the
	                    // item name followed by " X" and the count.
	                    currentList = copyValidPairs(itemBag);
	                    if(currentList!=null){
	                    	animeTxtA = new String[currentList.length];
		                    for(int a = 0;a<animeTxtA.length;a++)
		                    {
		                    	animeTxtA[a] = GameBase.drugNames[currentList[a][0]]+" X"+currentList[a][1];
		                    }
		                    bagMenu = new Menu(null, animeTxtA, 6, 46, 7, 1, 220);
		                    bagMenu.framed=false;
	                    }else{
	                    	// With an empty bag, a single "no items" row is shown. currentList
	                    	// stays null, so selecting that row returns early in the bagMenu
	                    	// handler.
	                    	animeTxtA=new String[1];
	                    	for(int a = 0;a<animeTxtA.length;a++)
		                    {
	                    		animeTxtA[a] = "没有物品";
		                    }
	                    	bagMenu = new Menu(null, animeTxtA, 6, 46, 7, 1, 220);
	                    	bagMenu.framed=false;
	                	}
	                    
	                    state = 27;
	                    bagMenu.open();
	                    return;
	                case 2:
	                    
	                    releaseImages();
	                    try {
		            		menuBackground = Image.createImage("/gameMeun.png");
		                    avatarFrame = Image.createImage("/touXiangKuang.png");
		                    portraitArrow = Image.createImage("/renWuJianTou.png");
		            	} catch(Exception _ex){ }
	                    openSkillPage();
	                	return;
	                
	                case 3:
	    				releaseImages();
	    				try {
	    					menuBackground = Image.createImage("/gameMeun.png");
	    					avatarFrame = Image.createImage("/touXiangKuang.png");
	                	    portraitArrow = Image.createImage("/renWuJianTou.png");
	    				} catch(Exception _ex){ }
	    				loadIcons(1);
	    				String[] animeTxtC = null;
	                	// Lists the eight equipment positions of hero selectedHero, showing "not
	                	// equipped" where column 0 is negative.
	                	animeTxtC = new String[8];
	                	for(int a = 0;a<animeTxtC.length;a++){
	                		if(wornEquip[selectedHero][a][0]<0){
	                			animeTxtC[a]="未装备";
	                		}else{
	                			animeTxtC[a] = equipNames[wornEquip[selectedHero][a][0]];
	                		}
	                	}
	                	wornEquipMenu = new Menu(null, animeTxtC, 0, 0, animeTxtC.length, 1, 88);
	                	wornEquipMenu.scrollable=false;
	                	state = 28;
	                    wornEquipMenu.open();
	                    return;
	                case 4:
	                	
	                	releaseImages();
	                	try {
	                		menuBackground = Image.createImage("/gameMeun.png");
	                    } catch(Exception _ex){ }
	                    showComposeMenu();
	                	return;
	                    
	                case 5:
		                    
		            	releaseImages();
		                try {
		            		menuBackground = Image.createImage("/gameMeun.png");
		                } catch(Exception _ex){ }
		                // Scene items come from questBag as rows of [id, count]. The description
		                // of the first item is wrapped to width 180 for display.
		                currentList = copyValidPairs(questBag);
	                    if(currentList!=null){
	                    	animeTxtA = new String[currentList.length];
		                    for(int a = 0;a<animeTxtA.length;a++)
		                    {
		                    	animeTxtA[a] = GameBase.drugNames [currentList[a][0]] +""+ currentList[a][1]+"个";
		                    }
	                    	sceneItemMenu=new Menu(null, animeTxtA, 65, 40, 6, 1, 130);
			                sceneItemMenu.framed=false;
	                    	sceneItemMenu.mode=1;
	                    	sceneItemMenu.layout();
	                    	itemDescription = GameBase.wrapText(drugInfo[currentList[0][0]],180);
	                    	state = 33;
	                    	sceneItemMenu.open();
	                    	
	                	}else{
	                		// With no scene items, the menu has only a title and itemDescription
	                		// is null.
	                		sceneItemMenu=new Menu("没有场景道具", null, 65, 40, 1, 1, 130);
	                		sceneItemMenu.framed=false;
	                		sceneItemMenu.mode=1;
	                		sceneItemMenu.layout();
	                		itemDescription = null;
	                		
	                		state = 33;
		                    sceneItemMenu.open();
	                	}
	                    
	                    return;
	                	
	                case 6:
	                	
	                	releaseImages();
	                	try {
	                        menuBackground = Image.createImage("/gameMeun.png");
	                    } catch(Exception _ex){ }
	                    showTasks();
	                    return;
	   
	            case 7:
		                  
		            	releaseImages();
		                try {
		            		menuBackground = Image.createImage("/gameMeun.png");
		                } catch(Exception _ex){ }
		                // The system menu shows every entry of NameTable.systemOptions and runs in
		                // mode 26.
		                systemMenu = new Menu(null, NameTable.systemOptions,70,60, NameTable.systemOptions.length, 1, 120);
		                systemMenu.framed=false;
		                systemMenu.mode=1;
		                systemMenu.center();
		                systemMenu.layout();
		                state = 26;
		                systemMenu.open();
		                break;
	        	}
                
                return;
                
            }else if ((Menu)source==null){
            	
            	// A callback with no source menu uses row 0 to enter mode 120. Any other code
            	// reopens the first shop list that still exists, checked in a fixed order, so an
            	// older list further down the chain is never reached while an earlier one is
            	// non-null.
            	if(actionCode==0){
            		state=120;
                	hudButton=null;
                	
                	return;
            	}else{
    	            if(battleShopMenu!=null){
    	            	hudButton=null;
    	            	battleShopMenu=null;
    	            	menuBackground=null;
    	            	state=30;
    	            	commandMenu.open();
    	            	return;
    	            }else if(buyListMenu!=null){
    	            	hudButton=null;
    	            	state=39;
    	            	buyListMenu.open();
    	            	return ;
    	            }else if(buyEquipMenu!=null){
    	            	hudButton=null;
    	            	state=40;
    	            	buyEquipMenu.open();
    	            	return ;
    	            }else if(itemShopMenu!=null){
    	            	hudButton=null;
        				state=107;
        				itemShopMenu.open();
        				return;
        			}else if(keyShopMenu!=null){
        				hudButton=null;
        				state=108;
        				keyShopMenu.open();
        				return;
        			}else if(gemShopMenu!=null){
        				hudButton=null;
        				state=109;
        				gemShopMenu.open();
        				return;
        			}else if(mallMenu!=null){
        				hudButton=null;
        				// With only the hub left, images are reloaded and the hub menu is not
        				// reactivated here.
        				openMallMenu();
        			}
    	            return ;
                }
            }else if((Menu)source==choiceMenu){
	            // Stores the player's answer for the event that choiceVar names; sceneIndex returns
	            // -1 when no such event exists, and then nothing is stored.
	            if(varIndex(choiceVar)!=-1){
	                varValues[varIndex(choiceVar)]=actionCode;
	            }
	            
	            // Input is locked for 3 ticks so the key that closed the dialog does not also act
	            // on the map in mode 11.
	            keyLock=3;
	            promptMenu=null;
	            choiceMenu=null;
	            state=11;
	            scriptState=3;
	            System.gc();
	            
	            return;
            }else if((Menu)source==wornEquipMenu){
            	// Equipment changes are handled only for hero indices 0 to 2; for any other hero
            	// the selection does nothing.
            	if(selectedHero<=2){
            		equipType = wornEquipMenu.getSelected();
                   
    				// Positions 6 and 7 both take equipment of type 6.
    				if(equipType==7)equipType=6;
    				
    				// Counts bag rows that are filled, of the chosen type and wearable by this
    				// hero. The fit code must contain the hero's digit: for example code 13 fits
    				// heroes 0 and 2, and 123 fits everyone.
    				int l = 0;
    				for(int a=0;a<equipBag.length;a++){
    					if(equipBag[a][0] >= 0)
    						if(equipType==equipBag[a][1])
    							if(selectedHero==0?(equipBag[a][2]==1||equipBag[a][2]==12||equipBag[a][2]==13||equipBag[a][2]==123)
    								:selectedHero==1?(equipBag[a][2]==2||equipBag[a][2]==12||equipBag[a][2]==23||equipBag[a][2]==123)
    								:(selectedHero!=2||equipBag[a][2]==3||equipBag[a][2]==13||equipBag[a][2]==23||equipBag[a][2]==123))
    								l++;
    				}
    				// The notice appears only when nothing fits and the position is empty. A
    				// filled position with no candidates still opens a menu that holds just the
    				// unequip row.
    				if(l==0&&wornEquip[selectedHero][wornEquipMenu.getSelected()][0]<0){
    					showNotice("提示:\n当前背包中没有可用装备！",3000);
    					wornEquipMenu.open();
    					return;
    				}
    				int x = 1;
    				String[] itemsA = new String[l+1];
    				equipChoiceIndices = new int[l+1];
    				//卸下装备
    				itemsA[0]="卸下装备";
    				equipChoiceIndices[0]=-1;
    				// The second pass applies the same filter as the count, so x ends exactly at
    				// l+1.
    				for(int a=0;a<equipBag.length;a++){
    					if(equipBag[a][0] >= 0)
    						if(equipType==equipBag[a][1])
	    							if(selectedHero==0?(equipBag[a][2]==1||equipBag[a][2]==12||equipBag[a][2]==13||equipBag[a][2]==123)
	        								:selectedHero==1?(equipBag[a][2]==2||equipBag[a][2]==12||equipBag[a][2]==23||equipBag[a][2]==123)
	        								:(selectedHero!=2||equipBag[a][2]==3||equipBag[a][2]==13||equipBag[a][2]==23||equipBag[a][2]==123)){
	        							itemsA[x]=equipNames[equipBag[a][0]];
	        							equipChoiceIndices[x]=a;
	        							x++;
	    							}
    				}
    				equipChoice = new Menu(null, itemsA, 116, 104, 7, 1, 104);
    				equipChoice.framed=false;
    				equipChoice.open();
            		}
    				return;
    				
            }else if((Menu)source==equipChoice){
            	equipAction=0;
            	// Choosing unequip on an empty position is rejected and the choice list stays
            	// open.
            	if(wornEquip[selectedHero][wornEquipMenu.getSelected()][0]<0&&equipChoice.getSelected()==0){
            		showNotice("提示:\n没有装备，不能卸下",3000);
            		equipChoice.open();
            		return ;
            	}
            	if(equipChoice.getSelected()==0){
            		equipAction=2;
            		equipConfirm=new Menu("是否卸下？",NameTable.yesNoOptions,0,0,2,1,216);
            		equipConfirm.center();
            		equipConfirm.layout();
            		equipConfirm.open();
            		return ;
            	}
            	
            	
            	// A filled position asks to replace (equipAction 1); an empty one asks to equip
            	// (equipAction 0).
            	if(wornEquip[selectedHero][wornEquipMenu.getSelected()][0]>=0){
            		equipAction=1;
            		equipConfirm=new Menu("是否替换？",NameTable.yesNoOptions,0,0,2,1,216);
            		equipConfirm.center();
            		equipConfirm.layout();
            		equipConfirm.open();
            		return ;
            	}
            	equipAction=0;
            	equipConfirm=new Menu("是否装备？",NameTable.yesNoOptions,0,0,2,1,216);
        		equipConfirm.center();
        		equipConfirm.layout();
        		equipConfirm.open();
        		return;
            }else if((Menu)source==equipConfirm){
            	switch(actionCode){
            	case 0:
            		// Equip applies the item's effects to the hero and then clears its bag row.
            		// Replace first calls copyWornToBag for the position and then does the same.
            		if(equipAction==0){
            			applyEquipEffects(selectedHero,equipChoiceIndices[equipChoice.getSelected()],wornEquipMenu.getSelected());
            			clearSlot(equipChoiceIndices[equipChoice.getSelected()]);
            		}else if(equipAction==1){
            			copyWornToBag(wornEquipMenu.getSelected());
            			applyEquipEffects(selectedHero,equipChoiceIndices[equipChoice.getSelected()],wornEquipMenu.getSelected());
            			clearSlot(equipChoiceIndices[equipChoice.getSelected()]);
            		}else if(equipAction==2){
            			copyWornToBag(wornEquipMenu.getSelected());
            			applyEquipEffects(selectedHero,equipChoiceIndices[equipChoice.getSelected()],wornEquipMenu.getSelected());
            			for(int a=0;a<14;a++){
            				wornEquip[selectedHero][wornEquipMenu.getSelected()][a]=0;
            				wornEquip[selectedHero][wornEquipMenu.getSelected()][0]=-1;
            			}
            		}
            		equipConfirm=null;
            		equipChoice=null;
            		// The equipment page is rebuilt so its labels match the new gear.
            		buildEquipMenu();
            		break;
            	case 1:
            		equipConfirm=null;
            		equipChoice=null;
            		wornEquipMenu.open();
            		break;
            	}
            }else if((Menu)source == recipeMenu){
            	// Counts how many of the recipe's materials are in stock in at least the required
            	// amount. For example, needing 3 and 1 with stocks of 3 and 0 gives a count of 1
            	// out of 2, so the craft is refused.
            	recipeRow=actionCode;
        		int l2=0;
        		for(int l3=0;l3<Recipes.ingredients[recipeIds[recipeRow]].length;l3++){
        			if(getStock(Recipes.ingredients[recipeIds[recipeRow]][l3])>=Recipes.amounts[recipeIds[recipeRow]][l3]){
        				l2++;
        			}
        		}
        		if(l2==Recipes.ingredients[recipeIds[recipeRow]].length){
        			craftPanel=new Menu("是否要合成出"+GameBase.drugNames[Recipes.products[recipeIds[recipeMenu.getSelected()]]],NameTable.yesNoOptions,0,0,2,1,216);
    				craftPanel.center();
    				craftPanel.layout();
        			craftPanel.open();
        			return;
        		}
        		showNotice("提示:\n材料不足",3000);
        		recipeMenu.open();
            }else if((Menu)source == craftPanel){
            	switch(actionCode){
            	case 0:
            		// Confirming a craft starts a ResultBoard with craftYield -1 in mode 58.
            		craftYield=-1;
            		animator=new ResultBoard();
            		state=58;
            		break;
            	case 1:
            		craftPanel=null;
            		recipeMenu.open();
            		break;
            	}
            }else if((Menu)source == sellListMenu){
            	// Selecting a row in the sell or buy list switches mode (44 or 43) with the count
            	// held, which bounds the quantity; the selection is read there through getSelected.
            	ownedCount=heldCount(sellCategory);
            	state=44;
            	return;
            }else if((Menu)source == buyListMenu){
            	ownedCount=heldCount(category);
            	state=43;
            	return;
            }else if((Menu)source == buyConfirm){
            	switch(actionCode){
            	case 0:
            		buyConfirm=null;
            		// Total cost is quantity times the item's stat 3 price, for example 3 x 25 =
            		// 75.
            		int m=GameBase.itemData(shopIds[buyListMenu.getSelected()],3);
            		int money1=quantity*m;
            		gold-=money1;
            		buyListMenu.open();
            		state=39;
            		addItem(shopIds[buyListMenu.getSelected()],quantity,true);
            		break;
            	case 1:
            		buyConfirm=null;
            		buyListMenu.open();
            		state=39;
            		break;
				
            	}
            	// Both answers reset ownedCount and quantity so the next purchase starts from
            	// zero.
            	ownedCount=0;
            	quantity=0;
            	return;
            }else if((Menu)source == sellConfirm){
            	switch(actionCode){
    				case 0:
    					sellConfirm=null;
    					int h=GameBase.itemData(shopIds[sellListMenu.getSelected()],3);
    					// 卖出价为买入价的四分之一
    					int money2=quantity*(h/4);
    					// With integer division, a price of 30 sells for 7 each, so 2 items bring
    					// 14. Any price below 4 sells for 0.
    					gold+=money2;
    					removeItem(shopIds[sellListMenu.getSelected()],quantity,false);
    					// The sell list is rebuilt for the current category after the items are
    					// removed.
    					buildItemSellMenu(sellCategory);
    					break;
    				case 1:
    					sellConfirm=null;
    					sellListMenu.open();
    					state=41;
    					break;
            	}
            	quantity=0;
            	return;
            }else if((Menu)source == buyEquipMenu){
            	// Looks for the first empty bag row; l2 stays -1 when the bag is full.
            	int l2=-1;
        		for(int a=0;a<equipBag.length;a++){
        			if(equipBag[a][0]<0){
        				l2=a;
        				break;
        			}
        		}
        		if(l2>=0){
        			// Equipment price comes from equipment stat 5, not item stat 3.
        			int c=GameBase.equipData(shopIds[buyEquipMenu.getSelected()],5);
        			if(gold<c){
        				state=40;
        				showNotice("钱不够，不能购买！",3000);
        				buyEquipMenu.open();
        				return;
        			}
        			buyEquipConfirm=new Menu("是否购买该装备",NameTable.yesNoOptions,0,0,2,1,180);
    				buyEquipConfirm.center();
    				buyEquipConfirm.layout();
    				buyEquipConfirm.open();
        		}else{
        			showNotice("装备包已满，无法购买",3000);
        			buyEquipMenu.open();
        		}
        		return ;
            }else if((Menu)source == buyEquipConfirm){
            	switch(actionCode){
            	case 0:
            		buyEquipConfirm=null;
            		int c=GameBase.equipData(shopIds[buyEquipMenu.getSelected()],5);
            		gold-=c;
            		buyEquipMenu.open();
            		// The bought equipment goes into the bag through addEquipment after the gold is
            		// deducted.
            		addEquipment(shopIds[buyEquipMenu.getSelected()],true, true);
            		break;
            	case 1:
            		buyEquipConfirm=null;
            		buyEquipMenu.open();
            		break;
            	}
            }else if((Menu)source == sellEquipMenu){
            	// The chosen sale row is remembered for the yes/no answer.
            	sellEquipIndex=actionCode;
            	sellEquipConfirm=new Menu("卖出该装备？",NameTable.yesNoOptions,0,0,2,1,140);
    			sellEquipConfirm.center();
    			sellEquipConfirm.layout();
    			sellEquipConfirm.open();
    			return;
            }else if((Menu)source == sellEquipConfirm){
            	switch(actionCode){
            	case 0:
            		// Selling returns a quarter of the equipment's stat 5 price, rounded down.
            		int money6=GameBase.equipData(equipBag[shopIds[sellEquipIndex]][0],5)/4;
            		addGold(money6,false);
            		clearSlot(shopIds[sellEquipIndex]);
            		
            		// After the sale the remaining filled bag rows are counted. If none are left,
            		// the map image and a 16x16 TileScroller are restored if they were released,
            		// and play returns to the map in mode 11.
            		int h1=0;
                	for(int index=0;index<equipBag.length;index++){
                		if(equipBag[index][0]>=0){
                			h1++;
                		}
                	}
                	if(h1==0){
                		if(mapImage==null)
                    	    loadMapImage(tilesetName);
                	    if(mapView==null){
                		    mapView=new TileScroller(16,16);
                		    mapView.render(tileData,scrollX,scrollY);
                	    }
                		sellEquipMenu=null;
                		sellEquipConfirm=null;
                		menuBackground=null;
                		backgroundImage3=null;
                	    state=11;
                	    
                	    showNotice("提示:\n物品数量为零，没有可以出售的物品。",3000);
                	    return ;
                	}
            		// The sale list is rebuilt; shopIds maps each new row back to its equipBag
            		// index.
            		String[] item1=new String[h1];
            		shopIds=new int[h1];
            		int a=0;
            		for(int index=0;index<equipBag.length;index++){
                		if(equipBag[index][0]>=0){
                			shopIds[a]=index;
                			item1[a]=equipNames[equipBag[index][0]];
                			a++;
                		}
                	}
            		
            		sellEquipConfirm=null;
					if(sellEquipMenu!=null)
						sellEquipMenu=null;
					sellEquipMenu=new Menu("",item1,2,37,5,1,180);
            		sellEquipMenu.open();
            		state=42;
            		break;
            	case 1:
            		sellEquipConfirm=null;
            		sellEquipMenu.open();
            		state=42;
            		break;
            	}
            }else if((Menu)source==null){
            		switch(actionCode){
                	case 0:
                		forgetSkill(casterIndex,selectedSkillSlot,false);
                		questButton=null;
                		skillOptionMenu=null;
                		openSkillPage();
                		break;
                	case 1:
                		questButton=null;
                		skillOptionMenu.open();
                		break;
                	}
            }else if((Menu)source==skillOptionMenu){
            	// Row 0 asks which party member is the target, listed in partyActors order, in
            	// mode 35; row 1 returns to the skill list.
            	switch(actionCode){
            	case 0:
                	String[] item = new String[partyActors.size()];
                	for(int a=0;a< item.length;a++)
                	{
                		item[a]=NameTable.heroNames[((Actor)partyActors.elementAt(a)).kind];
                	}
                	targetHeroMenu=new Menu(null, item, 0, 0, 3, 1, 216);
    				targetHeroMenu.center();
    				targetHeroMenu.layout();
    				targetHeroMenu.open();
                	state = 35;
            		break;
            	case 1:
            		skillOptionMenu=null;
            		skillListMenu.open();
            		break;
            	}
            }else if((Menu)source==skillListMenu){
            	selectedSkillSlot=actionCode;
            	// Only a slot holding a skill opens the options menu; selecting an empty slot
            	// reopens the skill list.
            	if(skillIds[casterIndex][selectedSkillSlot]>=0){
            		selectedSkillId=skillIds[casterIndex][selectedSkillSlot];
            		skillOptionMenu=new Menu(null,NameTable.skillOptions,0,0,2,1,216);
            		skillOptionMenu.center();
            		skillOptionMenu.layout();
            		skillOptionMenu.open();
            		return;
            	}
            	skillListMenu.open();
            }else if((Menu)source==gemConfirm){
            	switch(actionCode){
            	case 0:
            		// The gem id is written into the chosen socket and one gem is removed from the
            		// bag. The list and its label are then refreshed.
            		bagSockets[bagRow][chosenSocket]=gemId;
            		gemConfirm=null;
            		socketMenu=null;
            		removeItem(gemId,1,false);
            		gemMenu=null;
            		state=27;
            		buildItemMenu();
            		selectedLabel=describeEquipment();
            		break;
            	case 1:
            		gemConfirm=null;
            		gemMenu.open();
            		break;
            	}
            }else if((Menu)source==gemMenu){
            	gemId=gemRows[actionCode][0];
            	String text;
            	// An empty socket (-1) asks whether to insert the gem; a filled socket asks
            	// whether to swap the old gem's effect for the new one.
            	if(bagSockets[bagRow][chosenSocket]==-1){
            		text="是否镶嵌"+describeAttributes(gemId)+"的宝石";
            	}else{
            		text="是否把"+describeAttributes(bagSockets[bagRow][chosenSocket])+"的宝石更换为"+describeAttributes(gemId)+"的宝石";
            	}
            	gemConfirm=new Menu(text,NameTable.yesNoOptions,0,50,2,1,216);
            	gemConfirm.layout();
            	gemConfirm.center();
            	gemConfirm.open();
            	return;
            }else if((Menu)source==socketMenu){
            	chosenSocket=actionCode;
            	// copyValidEntries returns null when the bag has no gems, and the socket dialog then
            	// closes back to the item list.
            	gemRows=copyValidEntries();
            	if(gemRows==null){
            		socketedEquipMenu=null;
            		socketMenu=null;
            		state=27;
            		showNotice("提示:\n没有镶嵌用的宝石",3000);
            		bagMenu.open();
            		return;
            	}
            	String[] gems=new String[gemRows.length];
            	for(int a=0;a<gems.length;a++){
            		// Each row shows the gem name followed by its count.
            		gems[a]=GameBase.drugNames[gemRows[a][0]]+"      X"+gemRows[a][1];
            	}
            	gemMenu=new Menu(null,gems,42,25,9,1,216);
            	gemMenu.layout();
            	gemMenu.framed=false;
            	gemMenu.open();
            	state=37;
            }else if((Menu)source==confirmMenu){
            	// Yes: only one option menu is non-null at a time, and that one decides the
            	// action. Equipment rows are cleared with clearSlot, while item rows are removed
            	// with a count of 99.
            	switch(actionCode){
            	case 0:
            		if(socketedEquipMenu!=null){
            			clearSlot(bagRow);
            			buildItemMenu();
            			state=27;
            			confirmMenu=null;
            			socketedEquipMenu=null;
            			return;
            		}
            		if(equipDropMenu!=null){
            			clearSlot(bagRow);
            			buildItemMenu();
            			state=27;
            			confirmMenu=null;
            			equipDropMenu=null;
            			return;
            		}
            		if(skillBookMenu!=null){
            			removeItem(currentList[bagRow][0],99,false);
            			buildItemMenu();
            			state=27;
            			confirmMenu=null;
            			skillBookMenu=null;
            			return;
            		}
            		if(useItemMenu!=null){
            			removeItem(currentList[bagRow][0],99,false);
            			buildItemMenu();
            			state=27;
            			confirmMenu=null;
            			useItemMenu=null;
            			return;
            		}
            		if(gemDropMenu!=null){
            			removeItem(currentList[bagRow][0],99,false);
            			buildItemMenu();
            			state=27;
            			confirmMenu=null;
            			gemDropMenu=null;
            			return;
            		}
            		if(materialDropMenu!=null){
            			removeItem(currentList[bagRow][0],99,false);
            			buildItemMenu();
            			state=27;
            			confirmMenu=null;
            			materialDropMenu=null;
            			return;
            		}
            		break;
            	// No: the open option menu is dropped and the bag list reopens in mode 27.
            	case 1:
            		if(socketedEquipMenu!=null){
            			confirmMenu=null;
            			socketedEquipMenu=null;
            			state=27;
            			bagMenu.open();
            			return;
            		}
            		if(equipDropMenu!=null){
            			confirmMenu=null;
            			equipDropMenu=null;
            			state=27;
            			bagMenu.open();
            			return;
            		}
            		if(skillBookMenu!=null){
            			confirmMenu=null;
            			skillBookMenu=null;
            			state=27;
            			bagMenu.open();
            			return;
            		}
            		if(useItemMenu!=null){
            			confirmMenu=null;
            			useItemMenu=null;
            			state=27;
            			bagMenu.open();
            			return;
            		}
            		if(gemDropMenu!=null){
            			confirmMenu=null;
            			gemDropMenu=null;
            			state=27;
            			bagMenu.open();
            			return;
            		}
            		if(materialDropMenu!=null){
            			confirmMenu=null;
            			materialDropMenu=null;
            			state=27;
            			bagMenu.open();
            		}
            		break;
            	}
            }else if((Menu)source==equipDropMenu){
            	// Options for equipment without sockets: row 0 asks to confirm the discard and row
            	// 1 goes back.
            	switch(actionCode){
            	case 0:
            		confirmMenu=new Menu("真是要丢弃"+equipNames[currentList[bagRow][0]]+"吗？",NameTable.yesNoOptions,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.open();
            		return;
            	case 1:
            		equipDropMenu=null;
            		state=27;
            		bagMenu.open();
            		break;
            	}
            }else if((Menu)source==socketedEquipMenu){
            	switch(actionCode){
            	case 0:
            		int slots;
            		// The number of sockets is equipment stat 3. Each label shows the socket
            		// number counting from 1, followed by the gem name or "empty".
            		String[] slotLabels=new String[slots=GameBase.equipData(currentList[bagRow][0],3)];
            		for(int a=0;a<slotLabels.length;a++){
            			if(bagSockets[bagRow][a]>-1){
            				slotLabels[a]="插槽"+(a+1)+":"+GameBase.drugNames[bagSockets[bagRow][a]];
            			}else{
            				slotLabels[a]="插槽"+(a+1)+":空";
            			}
            		}
            		// The socket list replaces socketedEquipMenu, which is nulled so that later
            		// confirmations do not take the equipment discard path.
            		socketMenu=new Menu(null,slotLabels,8,38,slotLabels.length,1,216);
            		socketMenu.center();
            		socketMenu.open();
            		socketedEquipMenu=null;
            		state=27;
            		return;
            	case 1:
            		confirmMenu=new Menu("真是要丢弃"+equipNames[currentList[bagRow][0]]+"吗？",NameTable.yesNoOptions,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.open();
            		return;
            	case 2:
            		socketedEquipMenu=null;
            		state=27;
            		bagMenu.open();
            		break;
            	}
            }else if((Menu)source==materialDropMenu){
            	switch(actionCode){
            	case 0:
            		// Discard confirmations use style 30 and name the item through taskTexts,
            		// while equipment uses equipNames.
            		confirmMenu=new Menu("真是要丢弃"+GameBase.drugNames[currentList[bagRow][0]]+"吗？",NameTable.yesNoOptions,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.open();
            		return;
            	case 1:
            		materialDropMenu=null;
            		state=27;
            		bagMenu.open();
            		break;
            	}
            }else if((Menu)source==gemDropMenu){
            	switch(actionCode){
            	case 0:
            		confirmMenu=new Menu("真是要丢弃"+GameBase.drugNames[currentList[bagRow][0]]+"吗？",NameTable.yesNoOptions,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.open();
            		return;
            	case 1:
            		gemDropMenu=null;
            		state=27;
            		bagMenu.open();
            		break;
            	}
            }else if((Menu)source==skillBookMenu){
            	switch(actionCode){
            	case 0:
            		skillBookMenu=null;
            		// Use: pick the hero who receives the item. skillOptionMenu is null on this path,
            		// so the targetHeroMenu handler calls useItem.
            		String[] heroes=new String[partyActors.size()];
            		for(int a=0;a<heroes.length;a++){
            			heroes[a]=NameTable.heroNames[((Actor)partyActors.elementAt(a)).kind];
            		}
            		targetHeroMenu=new Menu(null,heroes,0,0,3,1,216);
            		targetHeroMenu.center();
            		targetHeroMenu.layout();
            		targetHeroMenu.open();
            		return;
            	case 1:
            		confirmMenu=new Menu("真是要丢弃"+GameBase.drugNames[currentList[bagRow][0]]+"吗？",NameTable.yesNoOptions,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.open();
            		return;
            	case 2:
            		skillBookMenu=null;
            		state=27;
            		bagMenu.open();
            		break;
            	}
            }else if((Menu)source==useItemMenu){
            	switch(actionCode){
            	case 0:
            		useItemMenu=null;
            		String[] heroes=new String[partyActors.size()];
            		for(int a=0;a<heroes.length;a++){
            			heroes[a]=NameTable.heroNames[((Actor)partyActors.elementAt(a)).kind];
            		}
            		targetHeroMenu=new Menu(null,heroes,0,0,3,1,216);
            		targetHeroMenu.center();
            		targetHeroMenu.layout();
            		targetHeroMenu.open();
            		return;
            	case 1:
            		confirmMenu=new Menu("真是要丢弃"+GameBase.drugNames[currentList[bagRow][0]]+"吗？",NameTable.yesNoOptions,0,0,2,1,216);
            		confirmMenu.style=30;
            		confirmMenu.center();
            		confirmMenu.layout();
            		confirmMenu.open();
            		return;
            	case 2:
            		useItemMenu=null;
            		state=27;
            		bagMenu.open();
            		break;
            	}
            }else if((Menu)source==targetHeroMenu){
            	// The chosen party entry becomes the target hero index.
            	selectedHero=((Actor)partyActors.elementAt(actionCode)).kind;
            	targetHeroMenu=null;
            	if(skillOptionMenu==null){
            		useItem();
            		return;
            	}
            	// 只有可在菜单中使用的恢复类技能才能施放
            	if(skillValue(selectedSkillId,2)==0&&(skillValue(selectedSkillId,1)==0||skillValue(selectedSkillId,1)==1||skillValue(selectedSkillId,1)==4)){
            		selectedSkillId=skillIds[casterIndex][selectedSkillSlot];
            		// The caster pays mpCost mana and hpCost hit points; with less mana
            		// than mpCost nothing changes.
            		if(mp[casterIndex]>=mpCost){
            			hp[casterIndex]-=hpCost;
            			mp[casterIndex]-=mpCost;
            			// Bonus is derived from the level, which is the use count divided by 30.
            			// Type 1 restores all six party entries, any other type only the target.
            			// Each entry gets stat 5 + bonus x stat 6 hp and stat 7 + bonus x stat 8
            			// mp.
            			int skillLevel=skillUses[casterIndex][selectedSkillSlot]/30;
            			int bonus=NameTable.rank(skillLevel);
            			if(skillValue(selectedSkillId,1)!=1){
            				hp[selectedHero]+=skillValue(selectedSkillId,5)+bonus*skillValue(selectedSkillId,6);
            				mp[selectedHero]+=skillValue(selectedSkillId,7)+bonus*skillValue(selectedSkillId,8);
            			}else{
            				for(int a=0;a<6;a++){
            					hp[a]+=skillValue(selectedSkillId,5)+bonus*skillValue(selectedSkillId,6);
            					mp[a]+=skillValue(selectedSkillId,7)+bonus*skillValue(selectedSkillId,8);
            				}
            			}
            			// Only the upper bound is enforced: values above the maximum are cut back
            			// to it.
            			for(int a=0;a<6;a++){
            				if(hp[a]>maxHp[a]){
            					hp[a]=maxHp[a];
            				}
            				if(mp[a]>maxMp[a]){
            					mp[a]=maxMp[a];
            				}
            			}
            			// Each cast adds one use, so every 30 casts raise the skill level by one.
            			skillUses[casterIndex][selectedSkillSlot]++;
            			openSkillPage();
            			skillOptionMenu=null;
            			// The notice reports only the hit points restored, not the mana.
            			showNotice(NameTable.heroNames[selectedHero]+"生命+"+(skillValue(selectedSkillId,5)+bonus*skillValue(selectedSkillId,6)),3000);
            			skillListMenu.open();
            			return;
            		}
            		openSkillPage();
            		skillOptionMenu=null;
            		showNotice("提示:\n法力不足",3000);
            		skillListMenu.open();
            		return;
            	}
            	openSkillPage();
            	skillOptionMenu=null;
            	showNotice("提示:\n技能不能使用",3000);
            	skillListMenu.open();
            	return;
            }else if((Menu)source==bagMenu){
            	bagRow=bagMenu.getSelected();
            	// A null list means the placeholder row is showing, so there is nothing to act on.
            	if(currentList==null){
            		return;
            	}
            	switch(bagTab){
            	case 0:
            		// In mode 0, item types 0, 1, 5 and 7 get the use/discard/back menu, type 6
            		// gets the same options through skillBookMenu, and types 9 and 10 are refused
            		// outside battle.
            		switch(GameBase.itemData(currentList[bagRow][0],1)){
            		case 0:
            		case 1:
            		case 5:
            		case 7:
            			useItemMenu=new Menu(null,NameTable.useOptions,0,0,3,1,216);
            			useItemMenu.center();
            			useItemMenu.layout();
            			useItemMenu.open();
            			state=35;
            			return;
            		case 6:
            			skillBookMenu=new Menu(null,NameTable.useOptions,0,0,3,1,216);
            			skillBookMenu.center();
            			skillBookMenu.layout();
            			skillBookMenu.open();
            			state=35;
            			return;
            		case 9:
            		case 10:
            			state=27;
            			showNotice("该物品只能在战斗中使用",3000);
            			bagMenu.open();
            			return;
            		default:
            			return;
            		}
            	case 1:
            		// Equipment with at least one socket gets a three-option menu with socketing;
            		// other equipment gets discard or back.
            		if(GameBase.equipData(currentList[bagRow][0],3)>0){
            			socketedEquipMenu=new Menu(null,NameTable.equipOptions,0,0,3,1,216);
            			socketedEquipMenu.center();
            			socketedEquipMenu.layout();
            			socketedEquipMenu.open();
            			state=35;
            			return;
            		}
            		equipDropMenu=new Menu(null,NameTable.dropOptions,0,0,2,1,216);
            		equipDropMenu.center();
            		equipDropMenu.layout();
            		equipDropMenu.open();
            		state=35;
            		return;
            	case 2:
            		// Modes 2 and 3 offer only discard or back, for item types 2 and 4 and for
            		// type 3 respectively. Other types do nothing.
            		switch(GameBase.itemData(currentList[bagRow][0],1)){
            		case 2:
            		case 4:
            			materialDropMenu=new Menu(null,NameTable.dropOptions,0,0,2,1,216);
            			materialDropMenu.center();
            			materialDropMenu.layout();
            			materialDropMenu.open();
            			state=35;
            			return;
            		default:
            			return;
            		}
            	case 3:
            		switch(GameBase.itemData(currentList[bagRow][0],1)){
            		case 3:
            			gemDropMenu=new Menu(null,NameTable.dropOptions,0,0,2,1,216);
            			gemDropMenu.center();
            			gemDropMenu.layout();
            			gemDropMenu.open();
            			state=35;
            			return;
            		default:
            			return;
            		}
            	}
            	return;
            }else if((Menu)source==systemMenu){
            	switch(actionCode){
            	case 0:
            		systemMenu=null;
            		menuBackground=null;
            		fieldMenu=null;
            		// Returning to the map reloads the map image and view only if they were
            		// released, so an intact view keeps its scroll position.
            		if(mapImage==null)
            			loadMapImage(tilesetName);
            		if(mapView==null){
            			mapView=new TileScroller(16,16);
            			mapView.render(tileData,scrollX,scrollY);
            		}
            		state=11;
            		return;
            	case 1:
            		// 最后一个存档位不用于手动保存
            		String[] slots;
            		// The labels are copied into an array one shorter, which drops the last slot
            		// from the save list.
            		String[] saveSlots=new String[(slots=loadSlotLabels()).length-1];
            		for(int a=0;a<saveSlots.length;a++){
            			saveSlots[a]=slots[a];
            		}
            		saveSlotMenu=new Menu(null,saveSlots,48,65,saveSlots.length,1,165);
            		// Marks this save as started from the system menu.
            		saveOrigin=2;
            		saveSlotMenu.framed=false;
            		saveSlotMenu.center();
            		saveSlotMenu.layout();
            		state=55;
            		saveSlotMenu.open();
            		return;
            	case 2:
            		// Loading offers every slot, including the one left out of manual saving.
            		String[] loadSlots=loadSlotLabels();
            		loadSlotMenu=new Menu(null,loadSlots,48,65,loadSlots.length,1,165);
            		loadSlotMenu.center();
            		loadSlotMenu.layout();
            		loadSlotMenu.framed=false;
            		state=56;
            		loadSlotMenu.open();
            		return;
            	case 3:
            		settingsMenu=new Menu(null,NameTable.settingOptions,70,68,5,1,120);
            		settingsMenu.framed=false;
            		settingsMenu.center();
            		settingsMenu.layout();
            		state=60;
            		settingsMenu.open();
            		return;
            	case 4:
            		helpShown=false;
            		helpScroll=0;
            		// Help text is wrapped to width 200 and shown from the top in mode 6.
            		helpLines=GameBase.wrapText(NameTable.helpText,200);
            		state=6;
            		return;
            	case 5:
            		systemMenu=null;
            		menuBackground=null;
            		fieldMenu=null;
            		// The menus and background are released before leaving for screen 0.
            		resetGame(0);
            		break;
            	}
            }else if((Menu)source==saveSlotMenu){
            	String saved=saveGame(actionCode)?"保存成功":"保存失败";
            	// The mode after saving depends on where the save list was opened: the system menu
            	// (mode 26) or the map (mode 11).
            	if(saveOrigin==2){
            		saveSlotMenu=null;
            		state=26;
            		showNotice(saved,3000);
            		systemMenu.open();
            		return;
            	}
            	saveSlotMenu=null;
            	state=11;
            	showNotice(saved,3000);
            	return;
            }else if((Menu)source==loadSlotMenu){
            	int slot=actionCode;
            	// The mode is set to 11 before loadGame is called, so the loaded game resumes on
            	// the map.
            	inGameLoad=true;
            	state=11;
            	loadGame(slot);
            	return;
            }else if((Menu)source==titleLoadMenu){
            	int slot=actionCode;
            	// Loading from this list sets loadFromTitle and mode 3 before loadGame is
            	// called.
            	loadFromTitle=true;
            	state=3;
            	loadGame(slot);
            	return;
            }else if((Menu)source==settingsMenu){
            	switch(actionCode){
            	// Row 4 restores the background colour to 222, 214, 198 and the volume to 60, and
            	// applies the volume to the sound player at once.
            	case 4:
            		colorRed=222;
            		colorGreen=214;
            		colorBlue=198;
            		Config.volume=volume=60;
            		soundPlayer.setVolume(volume);
            		break;
            	}
            }
	}

/*
 * Holds the party's combat stats in static six-slot arrays and drives the item, skill and portrait
 * menus that change them. useItem reads the selected row of currentList and looks the item up
 * through GameBase.itemData. It applies the effect to the member indexed by selectedHero, or to
 * the whole party, then consumes one unit, rebuilds the item menu and returns to state 27 with a
 * notice. loadIcons and openSkillPage gather portraits from partyActors, and skillNames and
 * describeSkills turn skillIds and skillUses into menu text. computeSkillEffect turns the skill
 * record named by selectedSkillId into the static outputs hpCost and mpCost for the unit at
 * the first entry of heroQueue.
 */

	/**
	 * Compacts the gem bag (entries) in two passes, one to count rows with a non-negative id and
	 * one to copy their id and count, so order is kept and no spare rows remain. Returns null, not
	 * an empty array, when no row qualifies, so callers must check for null. Example:
	 * {{4,2},{-1,0},{7,1}} becomes {{4,2},{7,1}}.
	 */
	private int[][] copyValidEntries() {
		int counter = 0;
		int out[][] = null;
		for (int i = 0; i < this.entries.length; i++) {
			if (this.entries[i][0] >= 0)
				counter++;
		}
		if (counter > 0) {
			out = new int[counter][2];
			counter = 0;
			for (int i = 0; i < this.entries.length; i++) {
				if (this.entries[i][0] >= 0) {
					out[counter][0] = this.entries[i][0];
					out[counter][1] = this.entries[i][1];
					counter++;
				}
			}
		}
		return out;
	}

	/**
	 * Same two-pass compaction, applied to the given array. With bagTab 1 each kept row copies
	 * its first fifteen columns, so every row of in must then have at least fifteen; otherwise
	 * only id and count are kept. Returns null when no row has a non-negative id.
	 */
	private int[][] filterValidEntries(int in[][]) {
		int counter = 0;
		int out[][] = null;
		for (int i = 0; i < in.length; i++) {
			if (in[i][0] >= 0)
				counter++;
		}
		if (counter > 0) {
			if (this.bagTab != 1) 
				out = new int[counter][2];
			else
				out = new int[counter][15];
			counter = 0;
			for (int i = 0; i < in.length; i++) {
				if (in[i][0] >= 0) {
					if (this.bagTab != 1) {
						out[counter][0] = in[i][0];
						out[counter][1] = in[i][1];
					} else {
						for (int j = 0; j < 15; j++)
							out[counter][j] = in[i][j];
					}
					counter++;
				}
			}
		}
		return out;
	}

	/**
	 * Static form of the compaction that always keeps two columns and returns null when nothing
	 * qualifies.
	 */
	private static int[][] copyValidPairs(int in[][]) {
		int counter = 0;
		int out[][] = null;
		for (int i = 0; i < in.length; i++) {
			if (in[i][0] >= 0)
				counter++;
		}
		if (counter > 0) {
			out = new int[counter][2];
			counter = 0;
			for (int i = 0; i < in.length; i++) {
				if (in[i][0] >= 0) {
					out[counter][0] = in[i][0];
					out[counter][1] = in[i][1];
					counter++;
				}
			}
		}
		return out;
	}

	/**
	 * Applies the item at the menu's current row, keyed by its item type (field 1) and sub-type
	 * (field 2). Rows with a negative id or a count of zero or less are ignored without a notice.
	 * Every handled branch ends by rebuilding the item menu, setting state 27 and clearing
	 * targetHeroMenu and useItemMenu; an item type other than 0, 1, 6 and 7 returns with nothing
	 * changed.
	 */
	private void useItem() {
		boolean usable = true;
		int itemSubType = 0, itemType = 0;
		if(this.currentList[this.bagMenu.getSelected()][0]<0 || this.currentList[this.bagMenu.getSelected()][1]<=0)
			return;
		int productID = currentList[this.bagMenu.getSelected()][0];
		itemType = GameBase.itemData(productID, 1);
		itemSubType = GameBase.itemData(productID, 2);

		String description = "", extraText = "";
		// Single-target restore: sub-type 1 revives, 0 adds flat amounts from fields 4 and 5, and
		// 2 adds a share of the maximum.
		if (itemType == 0) {
			switch (itemSubType) {
			case 1:
				// revive
				deadFlags[selectedHero] = false;
				hp[selectedHero] += GameBase.itemData(productID, 4);
				mp[selectedHero] += GameBase.itemData(productID, 5);
				description = "生命+" + GameBase.itemData(productID, 4)
						+ ("法力+" + GameBase.itemData(productID, 5));
				extraText = "复活";
				// Each cap check overwrites the notice text, so when both bars end full the last
				// check wins. Example: hp 0 of 100 with field 4 at 150 becomes 150, is capped to
				// 100, and the text switches to the full-HP wording.
				if (hp[selectedHero] > maxHp[selectedHero]) {
					hp[selectedHero] = maxHp[selectedHero];
					description = "生命全满 "
							+ ("法力+" + GameBase.itemData(productID, 5));
					extraText = "复活";
				}
				if (mp[selectedHero] > maxMp[selectedHero]) {
					mp[selectedHero] = maxMp[selectedHero];
					description = "生命+" + GameBase.itemData(productID, 4)
							+ ("法力全满");
					extraText = "复活";
				}
				if (hp[selectedHero] == maxHp[selectedHero]
						&& mp[selectedHero] == maxMp[selectedHero]) {
					description = "生命全满 法力全满";
					extraText = "复活";
				}
				break;
			case 0:
				// Flat restores need a living member; the amounts are added first and capped
				// afterwards, so the notice reports the nominal gain unless the bar ended full.
				if (deadFlags[selectedHero] || hp[selectedHero] <= 0) {
					usable = false;
					errorMessage = "人物死亡 不能使用非复活物品";
				} else {
					hp[selectedHero] += GameBase.itemData(productID, 4);
					mp[selectedHero] += GameBase.itemData(productID, 5);
					if (hp[selectedHero] > maxHp[selectedHero])
						hp[selectedHero] = maxHp[selectedHero];
					if (mp[selectedHero] > maxMp[selectedHero])
						mp[selectedHero] = maxMp[selectedHero];
					if (GameBase.itemData(productID, 4) > 0) {
						if (hp[selectedHero] < maxHp[selectedHero])
							description = "当前生命+" + GameBase.itemData(productID, 4);
						else
							description = "当前生命全满";
					}

					if (GameBase.itemData(productID, 5) > 0) {
						if (mp[selectedHero] < maxMp[selectedHero])
							extraText = ("当前法力+" + GameBase.itemData(productID, 5));
						else
							extraText = ("当前法力全满");
					}
				}
				break;
			case 2:
				if (deadFlags[selectedHero] || hp[selectedHero] <= 0) {
					usable = false;
					errorMessage = "人物死亡 不能使用非复活物品";
				} else {
					// Fields 4 and 5 are in units of 1/10000 of the maximum: 2500 with maxHp 400
					// adds 2500 * 400 / 10000 = 100, and the integer division drops any remainder.
					hp[selectedHero] += 0 + GameBase.itemData(productID, 4)
							* maxHp[selectedHero] / 10000;
					mp[selectedHero] += 0 + GameBase.itemData(productID, 5)
							* maxMp[selectedHero] / 10000;
					if (hp[selectedHero] > maxHp[selectedHero])
						hp[selectedHero] = maxHp[selectedHero];
					if (mp[selectedHero] > maxMp[selectedHero])
						mp[selectedHero] = maxMp[selectedHero];
					if (GameBase.itemData(productID, 4) > 0) {
						description = "";
						if (hp[selectedHero] < maxHp[selectedHero])
							description = "生命+"
									+ (GameBase.itemData(productID, 4)
											* maxHp[selectedHero] / 10000);
						else
							description = "当前生命全满";
					}
					if (GameBase.itemData(productID, 5) > 0) {
						extraText = "";
						if (mp[selectedHero] < maxMp[selectedHero]) {
							extraText = "法力+" + (0 + GameBase.itemData(productID, 5)
									* maxMp[selectedHero] / 10000);
						} else
							extraText = ("当前法力全满");
					}
				}
				break;
			default:
				usable = false;
				break;
			}
			// A used item loses one unit before the menu is rebuilt; a refused item rebuilds the
			// menu without removing anything.
			if (usable) {
				removeItem(productID, 1, false);
				buildItemMenu();
				this.state = 27;
				this.showNotice(NameTable.heroNames[selectedHero]+description + extraText,
						3000);
			} else {
				buildItemMenu();
				this.state = 27;
				if(this.errorMessage==null)
				this.showNotice("不能使用", 3000);
				else
					this.showNotice(errorMessage, 3000);
			}
			this.bagMenu.open();
			targetHeroMenu = useItemMenu = null;
			return;
		}
		else	if (itemType == 7) {
			// Permanent stat raise: each sub-type adds GameBase.randomRange of fields 4 and 5 to
			// one or two stats of the selected member. An unlisted sub-type keeps the default
			// message and still consumes the item.
			String msg = "没有效果";
			switch (itemSubType) {
			case 30:
				maxHp[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = "增加了生命的上限";
				break;
			case 31:
				maxMp[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = "增加了法力的上限";
				break;
			case 32:
				attack[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = "增加了攻击的上限";
				break;
			case 33:
				defense[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = "增加了防御的上限";
				break;
			case 34:
				dodge[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = "增加了闪避的上限";
				break;
			case 35:
				agility[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = "增加了敏捷的上限";
				break;
			case 36:
				hit[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = "增加了命中的上限";
				break;
			case 37:
				critChance[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = "增加了致命的上限";
				break;
			case 38:
				// Sub-types 38 and 39 draw a separate random amount for each stat and join both
				// messages.
				maxHp[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = " 增加了生命的上限 ";
				maxMp[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg += " 增加了魔法的上限 ";
				break;
			case 39:
				attack[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg = " 增加了攻击的上限 ";
				defense[this.selectedHero] += GameBase.randomRange(
						GameBase.itemData(productID, 4), GameBase
								.itemData(productID, 5));
				msg += " 增加了防御的上限 ";
				break;
			case 40:
				// If neither weighted draw returns index 0, the last branch applies.
				int[] statWeights = { 4000, 2000, 4000 };
				// each branch draws a new weighted index
				if (GameBase.pickWeighted(statWeights) == 0) {
					dodge[this.selectedHero] += GameBase.randomRange(
							GameBase.itemData(productID, 4), GameBase
									.itemData(productID, 5));
					msg = "增加了闪避的上限";
				} else if (GameBase.pickWeighted(statWeights) == 0) {
					agility[this.selectedHero] += GameBase.randomRange(
							GameBase.itemData(productID, 4), GameBase
									.itemData(productID, 5));
					msg = "增加了敏捷的上限";
				} else {
					critChance[this.selectedHero] += GameBase.randomRange(
							GameBase.itemData(productID, 4), GameBase
									.itemData(productID, 5));
					msg = "增加了命中的上限";
				}
				break;
			}

			removeItem(productID, 1, false);
			this.buildItemMenu();
			this.state = 27;
			this.showNotice(NameTable.heroNames[this.selectedHero] + msg, 3000);
			this.bagMenu.open();
			targetHeroMenu = useItemMenu = null;
			return;
		} 
		else if (itemType == 1) {
			// Party-wide restore over all six slots, using the same flat (0) and per-10000 (2)
			// rules as the single-target items. Only the selected member can be skipped, and only
			// when its hp is zero or less; the notice carries that member's name.
			String hpText = "", mpText = "";
			switch (itemSubType) {
			case 0:
				
				for (int memberIndex = 0; memberIndex < 6; memberIndex++) {
					if (this.selectedHero == memberIndex && hp[selectedHero]<=0){
						// skip the selected character if it is dead
						continue;
					}
					hp[memberIndex] += GameBase.itemData(productID, 4);
					mp[memberIndex] += GameBase.itemData(productID, 5);
					if (hp[memberIndex] > maxHp[memberIndex])
						hp[memberIndex] = maxHp[memberIndex];
					if (mp[memberIndex] > maxMp[memberIndex])
						mp[memberIndex] = maxMp[memberIndex];
					
				}
				if (GameBase.itemData(productID, 4) > 0)
					hpText = "全体生命回复(不含死亡角色)";

				if (GameBase.itemData(productID, 5) > 0)
					mpText = ("全体法力回复(不含死亡角色)");
				break;
		
			case 2:
				
				for (int memberIndex = 0; memberIndex < 6; memberIndex++) {

					if (this.selectedHero == memberIndex && hp[selectedHero]<=0){
						// skip the selected character if it is dead
						continue;
					}
					
					hp[memberIndex] += 0 + GameBase.itemData(productID, 4)
							* maxHp[memberIndex] / 10000;
					mp[memberIndex] += 0 + GameBase.itemData(productID, 5)
							* maxMp[memberIndex] / 10000;
					if (hp[memberIndex] > maxHp[memberIndex])
						hp[memberIndex] = maxHp[memberIndex];
					if (mp[memberIndex] > maxMp[memberIndex])
						mp[memberIndex] = maxMp[memberIndex];
					
				}
				if (GameBase.itemData(productID, 4) > 0)
					hpText = "全体生命回复(不含死亡角色)";
				if (GameBase.itemData(productID, 5) > 0)
					mpText = ("全体法力回复(不含死亡角色)");

				break;
			}
			removeItem(productID, 1, false);
			this.buildItemMenu();
			this.state = 27;
			this.showNotice(NameTable.heroNames[this.selectedHero] +hpText + mpText, 3000);
			this.bagMenu.open();
			targetHeroMenu = useItemMenu = null;
			return;
		} else if (itemType == 6) {
			// 获得技能
					int skillID = GameBase.itemData(productID, 4), learnLevel = GameBase
							.itemData(productID, 5);
					// Field 4 is the skill id and field 5 is passed to learnSkill; only members 0
					// to 2 can learn, and any other index gets a refusal notice.
					if (this.selectedHero < 3) {
						int ownedSlot = -1;
						// Scans the member's row for the skill id, so a skill already owned is
						// refused without consuming the item.
						for (int learnedSlot = 0; learnedSlot < skillIds[this.selectedHero].length; learnedSlot++) {
							if (skillIds[this.selectedHero][learnedSlot] == skillID) {
								ownedSlot = learnedSlot;
								break;
							}

						}
						if (ownedSlot == -1) {
							// When learnSkill returns false, the item is kept and
							// GameBase.hintCode is set to 5; neither outcome shows a notice from
							// this method.
							if (this.learnSkill(this.selectedHero, skillID,
									false, learnLevel)) {
								this.removeItem(productID, 1, false);
								this.buildItemMenu();
								this.state = 27;
								targetHeroMenu = useItemMenu = null;
								return;
							} else {
								GameBase.hintCode = 5;
								this.buildItemMenu();
								this.state = 27;
								targetHeroMenu = useItemMenu = null;
								return;
							}
						} else {
							buildItemMenu();
							state = 27;
							targetHeroMenu = useItemMenu = null;
							this.showNotice("提示:\n" + "该技能已拥有", 3000);
							this.bagMenu.open();
							return;
						}
					} else {
						this.buildItemMenu();
						this.state = 27;
						targetHeroMenu = useItemMenu = null;
						this.showNotice("不能学习", 3000);
						this.bagMenu.open();
						return;
					}
		}
	}

	/**
	 * Resets portraitCursor and selectedHero, then fills portraitImages and heroIds in parallel
	 * from partyActors, loading each image by a path built from the actor's kind. Flag 0 takes
	 * every actor and moves to state 34. Any other flag keeps only kinds up to 2, counted first so
	 * the arrays are sized exactly, also loads equipSlotIcons from /tb.png, and leaves state
	 * unchanged.
	 */
	private void loadIcons(int flag) {
		this.portraitCursor = 0;
		this.selectedHero = 0;
		int count;
		if (flag == 0) {
			this.portraitImages = new Image[partyActors.size()];
			this.heroIds = new int[partyActors.size()];
			for (int actorIndex = 0; actorIndex < this.portraitImages.length; actorIndex++) {
				this.portraitImages[actorIndex] = commonPack.getImage(("/rl"
						+ ((Actor) partyActors.elementAt(actorIndex)).kind + ".png"));
				this.heroIds[actorIndex] = ((Actor) partyActors.elementAt(actorIndex)).kind;

			}
			this.state = 34;
		} else {
			count = 0;
			for (int actorIndex = 0; actorIndex < partyActors.size(); actorIndex++) {
				if (((Actor) partyActors.elementAt(actorIndex)).kind <= 2) {
					count++;
				}

			}
			this.portraitImages = new Image[count];
			this.heroIds = new int[count];
			int slot = 0;
			for (int actorIndex = 0; actorIndex < partyActors.size(); actorIndex++) {
				if (((Actor) partyActors.elementAt(actorIndex)).kind <= 2) {
					this.portraitImages[slot] = commonPack.getImage(("/rl"
							+ ((Actor) partyActors.elementAt(actorIndex)).kind + ".png"));
					this.heroIds[slot] = ((Actor) partyActors.elementAt(actorIndex)).kind;
					slot++;
				}

			}
			this.equipSlotIcons = GameBase.splitImage(
					commonPack.getImage("/tb.png"), 15, 15);
		}

	}

	/**
	 * Builds one line per learned skill of the unit's type: the title from GameBase.skillNames,
	 * the rank from skillUses / 30 and the use count from skillUses % 30. Example: a score of
	 * 65 passes 2 to NameTable.rank and reports 5 uses. Returns null when the type has no skills.
	 */
	private String[] describeSkills(int unitIndex) {
		String[] descriptions = null;
		int type = 0;

		type = heroUnits[unitIndex].type;
		int count = skillCounts[type];
		if (count > 0) {
			descriptions = new String[count];

			for (int learnedSlot = 0; learnedSlot < count; learnedSlot++) {
				descriptions[learnedSlot] = GameBase.skillNames[skillIds[type][learnedSlot]]
						+ "(" + NameTable.rank((skillUses[type][learnedSlot] / 30))
						+ ("级) " + "使用过" + skillUses[type][learnedSlot] % 30 + "次 ");
			}
		}

		return descriptions;
	}

	/**
	 * Collects portraits for actors of kind up to 2 in the same two passes as loadIcons, then
	 * opens a non-closable skill menu for member 0 and enters state 45; casterIndex and
	 * labelIndex restart at zero.
	 */
	private void openSkillPage() {
		this.portraitCursor = this.casterIndex = 0;
		int count = 0;
		for (int actorIndex = 0; actorIndex < partyActors.size(); actorIndex++) {
			if (((Actor) partyActors.elementAt(actorIndex)).kind <= 2) {
				count++;
			}
		}
		this.portraitImages = new Image[count];
		this.heroIds = new int[count];
		int slot = 0;
		for (int actorIndex = 0; actorIndex < partyActors.size(); actorIndex++) {
			if (((Actor) partyActors.elementAt(actorIndex)).kind <= 2) {
				this.portraitImages[slot] = commonPack.getImage(("/rl"
						+ ((Actor) partyActors.elementAt(actorIndex)).kind + ".png"));
				this.heroIds[slot] = ((Actor) partyActors.elementAt(actorIndex)).kind;
				slot++;
			}

		}

		String skillList[]=this.skillNames(0);
		this.skillListMenu = new Menu(null, skillList, 6, 118, 5, 1, 220);
		this.skillListMenu.closable = false;
		this.labelIndex = 0;
		this.state = 45;
		this.skillListMenu.open();
	}
	/**
	 * Always returns five labels, so the member's skillIds row must hold at least five entries;
	 * empty slots get the unlearned label.
	 */
	private String[] skillNames(int member) {
		String skills[]=new String[5];
		for(int i=0;i<5;i++)
		{
			if(skillIds[member][i]>-1)
			skills[i]=GameBase.skillNames[skillIds[member][i]]+ "(" + NameTable.rank((skillUses[member][i] / 30))+ ("级)");
			else
			skills[i]="未习得";
		}
		return skills;
	}
	
	/**
	 * Reads the record of skill selectedSkillId through GameBase.skillValue and scales it by the
	 * owner's skill level. The owner is heroUnits[heroQueue[0]]; the loop keeps the last slot
	 * whose id matches and falls back to slot 0 when none does.
	 */
	private void computeSkillEffect() {
		int tmp=GameBase.skillValue(selectedSkillId, 1);
		targetMode = tmp;
		tmp=GameBase.skillValue(selectedSkillId, 2);
		costKind = tmp;
		int level = 0, skillSlot = 0;

		for (int i = 0; i < skillIds[heroUnits[heroQueue[0]].type].length; i++) {
			if (selectedSkillId == skillIds[heroUnits[heroQueue[0]].type][i])
				skillSlot = i;
		}
		level = skillUses[heroUnits[heroQueue[0]].type][skillSlot]
				/ 30;
		
		// A non-zero skillLevelOverride replaces the stored level before it is ranked.
		if (skillLevelOverride != 0) {
			level = skillLevelOverride;
		}
		level = NameTable
				.rank(level);

		// costKind picks the target. For 1, 5 and 6, a + level * b (fields 3 and 4) goes to
		// hpCost and mpCost is zeroed; 0, 2 to 4 and 7 to 9 do the reverse. For 10 and 11,
		// hpCost comes from fields 3 and 4 and mpCost from fields 5 and 6. Example: a = 10,
		// b = 5 and ranked level 3 give 25. Any other value leaves both outputs as they were.
		switch (costKind) {//a+level*b
		case 0:
			hpCost = 0;
			mpCost = GameBase.skillValue(selectedSkillId, 3) + level * GameBase.skillValue(selectedSkillId, 4);
			
			break;
		case 1:
			hpCost = GameBase.skillValue(selectedSkillId, 3)
					+ level * GameBase.skillValue(selectedSkillId, 4);
			mpCost = 0;
			break;
		case 2:
			hpCost = 0;
			mpCost = GameBase.skillValue(selectedSkillId, 3)
					+ level * GameBase.skillValue(selectedSkillId, 4);
			break;
		case 3:
			hpCost = 0;
			mpCost = GameBase.skillValue(selectedSkillId, 3)
					+ level * GameBase.skillValue(selectedSkillId, 4);
			break;
		case 4:
			hpCost = 0;
			mpCost = GameBase.skillValue(selectedSkillId, 3)
					+ level * GameBase.skillValue(selectedSkillId, 4);
			break;
		case 5:
			hpCost = GameBase.skillValue(selectedSkillId, 3)
					+ level * GameBase.skillValue(selectedSkillId, 4);
			mpCost = 0;
			break;
		case 6:
			hpCost = GameBase.skillValue(selectedSkillId, 3)
					+ level * GameBase.skillValue(selectedSkillId, 4);
			mpCost = 0;
			break;
		case 7:
			hpCost=0;
			mpCost=GameBase.skillValue(selectedSkillId, 3)
			+ level * GameBase.skillValue(selectedSkillId, 4);
			break;
		case 8:
			hpCost=0;
			mpCost=GameBase.skillValue(selectedSkillId, 3)
			+ level * GameBase.skillValue(selectedSkillId, 4);
			break;
		case 9:
			hpCost=0;
			mpCost=GameBase.skillValue(selectedSkillId, 3)
			+ level * GameBase.skillValue(selectedSkillId, 4);
			break;
			
		case 10:
			hpCost=GameBase.skillValue(selectedSkillId, 3)
			+ level * GameBase.skillValue(selectedSkillId, 4);
			mpCost=GameBase.skillValue(selectedSkillId, 5)
			+ level * GameBase.skillValue(selectedSkillId, 6);
			break;
		case 11:
			hpCost=GameBase.skillValue(selectedSkillId, 3)
			+ level * GameBase.skillValue(selectedSkillId, 4);
			mpCost=GameBase.skillValue(selectedSkillId, 5)
			+ level * GameBase.skillValue(selectedSkillId, 6);
			break;
		}
	}

/*
 * Runs a tile-map exploration screen: it moves the player actor through the map, tests each step
 * against tile flags and other on-screen actors, and starts dialogs, door scripts or random
 * encounters from what the player touches. Movement enters at updateHero, which asks canMove for a
 * step and calls scrollMap when it is allowed; canMove and isOpenTile leave their results in the
 * shared fields blocked, blockedTile and selectedIndex, which updateHero reads right after. Dialog
 * text, key/value tables and images come from the current map's packed resources, falling back to
 * the shared commonPack. The class also keeps a static image cache, a battle turn queue and a name
 * list saved in a record store.
 */

  /**
   * Removes the head of heroQueue after it acts: clears its acted flag, marks its face as
   * selected unless its buff in slot buffSlotB is positive, and resets its action gauge to half of
   * maxGauge if defendFlags is set for it, else to 0. The queue then shifts left by one; for
   * heroQueueTail 2, entries [a,b,c] become [b,c,-1] and heroQueueTail becomes 1, so the array must hold
   * at least heroQueueTail+1 entries.
   */
  private void dequeueActor()
  {
    heroUnits[heroQueue[0]].acted = false;
    if (allyBuffTurns[heroQueue[0]][buffSlotB] <= 0) {
      canAct[heroUnits[heroQueue[0]].slot] = true;
    } else {
      canAct[heroUnits[heroQueue[0]].slot] = false;
    }
    if (defendFlags[heroQueue[0]]) {
      actionGauge[heroUnits[heroQueue[0]].slot] = (heroUnits[heroQueue[0]].maxGauge / 2);
    } else {
      actionGauge[heroUnits[heroQueue[0]].slot] = 0;
    }
    for (int i = 0; i < heroQueueTail; i++) {
      heroQueue[i] = heroQueue[(i + 1)];
    }
    heroQueue[heroQueueTail] = -1;
    heroQueueTail -= 1;
  }

  /**
   * Returns a cached image by exact name, otherwise loads it from the current map, then from
   * commonPack, then through GameBase.loadImage, and appends it to the cache. currentPack must be
   * set before the first miss, because it is used without a null check.
   */
  public static Image loadCachedImage(String name)
  {
    int cachedIndex = -1;
    for (int i = 0; i < cachedCount; i++) {
      if (name.compareTo(cachedNames[i]) == 0) {
        cachedIndex = i;
        break;
      }
    }
    if (cachedIndex == -1) {
      // A full cache first drops its oldest entry, shifting the rest down as
      // releaseBattleResources does.
      if (cachedCount == cachedNames.length) {
        System.arraycopy(cachedNames, 1, cachedNames, 0, cachedCount - 1);
        System.arraycopy(cachedImages, 1, cachedImages, 0, cachedCount - 1);
        cachedCount--;
      }
      // Not cached yet: look in the current map, then the shared resources, then the jar
      cachedNames[cachedCount] = name;
      if (currentPack.findEntry(name) < 0) {
        if (commonPack.findEntry(name) < 0) {
          cachedImages[cachedCount] = GameBase.loadImage(name);
        } else {
          cachedImages[cachedCount] = commonPack.getImage(name);
        }
      } else {
        cachedImages[cachedCount] = currentPack.getImage(name);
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
    if ((actor.active) && (actor.ready)) {
      actor.move(dir);
    }
  }

  private byte readByte() {
    byte nextByte = mapData[dataPos];
    dataPos += 1;
    return nextByte;
  }

  /**
   * Splits the resource text for key into trimmed, non-empty lines on carriage returns, falling
   * back to commonPack when res lacks the key. scriptState is 4 while loading and 3 once lines are
   * ready; a null or blank key returns false and leaves it at 4.
   */
  private boolean loadDialog(PackedResources res, String key)
  {
    selectStart = 0;
    if (res.findEntry(key) < 0) {
      res = commonPack;
    }
    scriptState = 4;
    if (key == null) return false;
    if (key.trim().length() <= 0) { return false;
    }
    dialogName = key;
    // The added trailing carriage return flushes the last line. For "A\rB" the cuts are "A" and
    // "\rB", and trim turns the second into "B".
    String body = res.getString(key) + '\r';
    int lineStart = 0;
    scriptIndex = 0;
    scriptLines.removeAllElements();
    for (int i = 0; i < body.length(); i++) {
      if (body.charAt(i) == 13) {
        String lineText = new String(body.substring(lineStart, i).trim());
        lineStart = i;
        if (lineText.trim().length() > 0) {
          // The first line starting with '5' or '1' marks where the selectable lines begin
          if ((lineText.charAt(0) == '5') || (lineText.charAt(0) == '1'))
          {
            // A marker on the very first line leaves selectStart at 0, so a later marker line can
            // still replace it.
            if (selectStart == 0) {
              selectStart = scriptLines.size();
            }
          }
          scriptLines.addElement(lineText);
        }
      }
    }
    // With no marker line, selectStart points past the end and no line is selectable.
    if (selectStart == 0) {
      selectStart = scriptLines.size();
    }
    scriptState = 3;
    return true;
  }

  /**
   * Reads a '|'-separated string from the current map, or from commonPack when the map is null or
   * gives null, and fills alternating keys and values. For "a|1|b|2|" keyOut gets a and b and
   * valOut gets 1 and 2; text after the last '|' is dropped, so each value needs a closing bar.
   */
  private static void parsePairs(String key, String[] keyOut, String[] valOut)
  {
    String blob = null;
    if (currentPack != null) {
      blob = currentPack.getString(key);
    }
    if (blob == null) {
      blob = commonPack.getString(key);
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
    if (currentPack != null) {
      blob = currentPack.getString(key);
    }
    if (blob == null) {
      blob = commonPack.getString(key);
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
    player.turn(dir);
    int testX = player.x + player.hitOffsetX;
    int testY = player.y + player.hitOffsetY;
    int testCell = tileIndex(testX + player.hitWidth / 2, testY + player.hitHeight / 2);

    int doorIdx = findDoorIndex(testCell);
    // Door files starting with "npcs" are skipped here, and the door only fires in mode 5 and on a
    // change of cell.
    if ((doorIdx != -1) && (lastHeroCell != testCell) && (scriptState == 5) && (!doorFiles[doorIdx].startsWith("npcs")))
    {
      try
      {
        loadDialog(currentPack, "/" + doorFiles[doorIdx]);

        scriptState = 3;
      } catch (Exception e) {
      }
    }
    // Updated after the door check so that check compares against the cell from the previous call.
    lastHeroCell = testCell;

    player.lastDirection = dir;
    int entityHit = -1;
    if (canMove(player, player.direction)) {
      scrollMap(player.direction);
    } else {
      // Probes three cells one step past the hitbox edge: the cell in line with the centre and the
      // cells one tile to each side. isOpenTile is true for cells that can be entered, so these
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
          left = isOpenTile(tileIndex(centreX - tileWidth, maxVisY + player.speed));
          mid = isOpenTile(tileIndex(centreX, maxVisY + player.speed));
          right = isOpenTile(tileIndex(centreX + tileWidth, maxVisY + player.speed));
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
          left = isOpenTile(tileIndex(originX - player.speed, centreY - tileHeight));
          mid = isOpenTile(tileIndex(originX - player.speed, centreY));
          right = isOpenTile(tileIndex(originX - player.speed, centreY + tileHeight));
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
          left = isOpenTile(tileIndex(centreX - tileWidth, originY - player.speed));
          mid = isOpenTile(tileIndex(centreX, originY - player.speed));
          right = isOpenTile(tileIndex(centreX + tileWidth, originY - player.speed));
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
          left = isOpenTile(tileIndex(maxVisX + player.speed, centreY - tileHeight));
          mid = isOpenTile(tileIndex(maxVisX + player.speed, centreY));
          right = isOpenTile(tileIndex(maxVisX + player.speed, centreY + tileHeight));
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
    player.turn(player.lastDirection);
    // Step counter for random encounters. Once it passes encounterMinSteps, each step succeeds with
    // a chance of encounterRate in 100, since the roll is 1 to 100; encounterRate 30 gives 30%. The
    // counter resets on success, but enterBattle(-1) runs only in mode 5.
    encounterSteps += 1;
    if ((autoSpawn) &&
      (encounterSteps > encounterMinSteps) && (encounterRate >= Math.abs(random.nextInt() % 100) + 1))
    {
      try
      {
        encounterSteps = 0;

        if (scriptState != 5) return;
        enterBattle(-1);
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
    if (actor.index == 0) {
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
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX + actor.hitWidth / 2, testY + actor.hitHeight);
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX, testY + actor.hitHeight / 2);
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX + actor.hitWidth, testY + actor.hitHeight / 2);
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }

      cell = tileIndex(testX, testY);
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX + actor.hitWidth, testY);
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX + actor.hitWidth, testY + actor.hitHeight);
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }
      cell = tileIndex(testX, testY + actor.hitHeight);
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }

      cell = tileIndex(testX + actor.hitWidth / 2, testY + actor.hitHeight / 2);
      if (actor.index == 0) {
        blockedTile = cell;
      }
      if (!isOpenTile(cell)) {
        blocked = true;
        return false;
      }
      boolean free = true;
      for (int i = 0; i < entities.size(); i++) {
        Actor occupant = (Actor)entities.elementAt(i);

        // Actors that do not block are passed through, except entity 0, and the moving actor never blocks itself.
        if (((occupant.blocking) || (i <= 0)) && (!occupant.equals(actor)) && (isOnScreen((Actor)entities.elementAt(i))))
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
            if ((!actor.equals(player)) && (i == 0) && (actor.interactive) && (scriptState == 5))
            {
              if (actor.kind == 4) {
                selectedIndex = actor.index;
              } else {
                selectedIndex = i;
              }
              loadDialog(currentPack, actor.scriptFile);

              scriptState = 3;
              return true;
            }
            // The player bumping an actor selects it and, in mode 5, opens the dialog of getUnit
            // for that index if it returns a unit; the move still fails.
            if (actor.equals(player)) {
              selectedIndex = i;
              if ((getUnit(selectedIndex) != null) && (scriptState == 5)) {
                loadDialog(currentPack, getUnit(selectedIndex).scriptFile);
                scriptState = 3;
              }
            }

            return false;
          }
        }
      }
      return true;
    }
    // Out-of-bounds steps fail without setting blocked, so no corner slide follows.
    if (actor.index == 0) {
      selectedIndex = -1;
    }
    return false;
  }

  /**
   * True when the cell can be entered. Cell n's first flag byte sits at 2n+4, so cell 5 reads
   * index 14; a zero there, or a negative byte in the first layerCount bytes from that point,
   * makes the cell closed. Any exception, such as an index outside mapData, counts as open.
   */
  private boolean isOpenTile(int cell)
  {
    try
    {
      if (mapData[((cell << 1) + 4)] == 0) {
        return false;
      }
      for (int i = 0; i < layerCount; i++) {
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
   * Closes a store that a failed read or write left open; null, or a store already closed, is
   * passed over.
   */
  private static void closeStore(RecordStore store) {
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception closed) {
      }
    }
  }

  /**
   * Writes every name with writeUTF into a single record of store "svn", adding record 1 if the
   * store is empty and overwriting it otherwise. Any failure, including a null name, is only
   * printed, and the store closed if it was opened.
   */
  private static void saveSlotLabels(String[] names)
  {
    RecordStore rs = null;

    try
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      for (int i = 0; i < names.length; i++) {
        dos.writeUTF(names[i]);
      }
      rs = RecordStore.openRecordStore("svn", true);
      byte[] recordBytes = bos.toByteArray();
      if (rs.getNumRecords() <= 0) {
        rs.addRecord(recordBytes, 0, recordBytes.length);
      } else {
        rs.setRecord(1, recordBytes, 0, recordBytes.length);
      }
      rs.closeRecordStore();
      bos.close();
      dos.close();
    } catch (Exception e) {
      e.printStackTrace();
      // a failed write still closes the store it opened
      closeStore(rs);
    }

  }

  /**
   * Reads names back in the same order as saveSlotLabels, filling the NameTable.defaults array in
   * place. With no saved record the array is returned unchanged; on a read error the names read so
   * far remain and the rest keep their previous values.
   */
  private static String[] loadSlotLabels() {
    String[] names;
    names = NameTable.defaults;
    RecordStore opened = null;

    try
    {
      RecordStore rs = RecordStore.openRecordStore("svn", true);
      opened = rs;
      if (rs.getNumRecords() <= 0) {
        rs.closeRecordStore();
        return names;
      }
      byte[] recordBytes = rs.getRecord(1);
      ByteArrayInputStream bis = new ByteArrayInputStream(recordBytes);
      DataInputStream dis = new DataInputStream(bis);
      for (int i = 0; i < names.length; i++) {
        names[i] = dis.readUTF();
      }
      dis.close();
      rs.closeRecordStore();
    } catch (Exception e) {
      // a record that cannot be read still has its store closed
      closeStore(opened);
      return names;
    }

    return names;
  }

/*
 * Saves and restores a full game snapshot in one record store per slot, and runs the timed turn
 * order of a battle. saveGame first stores a text label through loadSlotLabels and saveSlotLabels. It
 * then writes stats, scroll and player position, inventories, grids, strings, gold, six member
 * attribute blocks and the global flags into one byte record, and loadGame reads them back in
 * exactly the same order, so the two sequences must change together. updateBattle is called once
 * per frame: it charges action gauges, queues ready units in heroQueue and monsterQueue, hands the
 * head unit's action to prepareAllySkill, prepareEnemySkill or beginPhase, and then times the
 * current phase with phaseFrame until endPhase. Much of the battle state is static and is shared
 * with code outside these methods.
 */

    /**
     * Stores a snapshot in the given slot: the label list goes through saveSlotLabels, and the
     * snapshot is serialized into record 1 of the slot's store.
     * False when the snapshot could not be written.
     */
    private boolean saveGame(int slot) {
        String[] texts;
        (texts = loadSlotLabels())[slot] = new StringBuffer().append(locationName).append("(").append(player.x >> 4)
                .append(",").append(player.y >> 4).append(")").
                toString();
        if(slot == 4) {
            texts[slot] = texts[slot];
        }

        saveSlotLabels(texts);

        RecordStore opened = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeShort(GameBase.varCount);

            int idx;
            for (idx = 0; idx < GameBase.varCount; ++idx) {
                out.writeInt(GameBase.varValues[idx]);
            }

            out.writeShort(scrollX);
            out.writeShort(scrollY);
            out.writeShort(player.x);
            out.writeShort(player.y);
            out.writeShort(player.offsetX);
            out.writeShort(player.offsetY);
            out.writeByte(player.direction);

            // No count is written for the names; the loader reads exactly taskTexts.length
            // strings, so the array length must be the same when saving and loading.
            for (idx = 0; idx < this.taskTexts.length; ++idx) {
                out.writeUTF(this.taskTexts[idx]);
            }

            int idx2;
            // Fixed 6 by 5 layout: each cell is a byte id followed by an int score, and each row
            // ends with one skillCounts byte.
            for (idx = 0; idx < 6; ++idx) {
                for (idx2 = 0; idx2 < 5; ++idx2) {
                    out.writeByte(this.skillIds[idx][idx2]);
                    out.writeInt(skillUses[idx][idx2]);
                }

                out.writeByte(this.skillCounts[idx]);
            }

            // Only columns 0 and 1 of each row of these four grids are stored.
            for (idx = 0; idx < this.itemBag.length; ++idx) {
                out.writeInt(this.itemBag[idx][0]);
                out.writeInt(this.itemBag[idx][1]);
            }

            for (idx = 0; idx < this.questBag.length; ++idx) {
                out.writeInt(this.questBag[idx][0]);
                out.writeInt(this.questBag[idx][1]);
            }

            for (idx = 0; idx < this.materialBag.length; ++idx) {
                out.writeInt(this.materialBag[idx][0]);
                out.writeInt(this.materialBag[idx][1]);
            }

            for (idx = 0; idx < this.entries.length; ++idx) {
                out.writeInt(this.entries[idx][0]);
                out.writeInt(this.entries[idx][1]);
            }

            // These arrays are walked by their current lengths at both ends, so their dimensions
            // must not change between a save and a load.
            for (idx = 0; idx < this.equipBag.length; ++idx) {
                for (idx2 = 0; idx2 < this.equipBag[idx].length; ++idx2) {
                    out.writeInt(this.equipBag[idx][idx2]);
                }
            }

            for (idx = 0; idx < this.bagSockets.length; ++idx) {
                for (idx2 = 0; idx2 < this.bagSockets[idx].length; ++idx2) {
                    out.writeInt(this.bagSockets[idx][idx2]);
                }
            }

            int idx3;
            for (idx = 0; idx < this.wornEquip.length; ++idx) {
                for (idx2 = 0; idx2 < this.wornEquip[idx].length; ++idx2) {
                    for (idx3 = 0; idx3 < this.wornEquip[idx][idx2].length; ++idx3) {
                        out.writeInt(this.wornEquip[idx][idx2][idx3]);
                    }
                }
            }

            for (idx = 0; idx < this.wornSockets.length; ++idx) {
                for (idx2 = 0; idx2 < this.wornSockets[idx].length; ++idx2) {
                    for (idx3 = 0; idx3 < this.wornSockets[idx][idx2].length; ++idx3) {
                        out.writeInt(this.wornSockets[idx][idx2][idx3]);
                    }
                }
            }

            // Each string is stored as a length byte followed by its getBytes() bytes; loadGame
            // reads it back in the same two parts.
            out.writeByte(this.scriptPackName.getBytes().length);
            out.write(this.scriptPackName.getBytes());
            out.writeByte(this.mapScriptName.getBytes().length);
            out.write(this.mapScriptName.getBytes());
            out.writeInt(this.gold);

            // One block per member in a fixed field order that loadGame mirrors one read for one
            // write.
            for (idx = 0; idx < 6; ++idx) {
                out.writeInt(this.expValues[idx]);
                out.writeInt(this.nextLevelExp[idx]);
                out.writeByte(this.heroLevels[idx]);
                out.writeInt(hp[idx]);
                out.writeInt(maxHp[idx]);
                out.writeInt(mp[idx]);
                out.writeInt(maxMp[idx]);
                out.writeInt(agility[idx]);
                out.writeBoolean(deadFlags[idx]);
                out.writeInt(hit[idx]);
                out.writeInt(dodge[idx]);
                out.writeInt(critChance[idx]);
                out.writeInt(attack[idx]);
                out.writeInt(defense[idx]);
            }

            // The global flags go last, one boolean each, for the whole length of the flags array.
            for (idx = 0; idx < Recipes.known.length; ++idx) {
                out.writeBoolean(Recipes.known[idx]);
            }

            // Opened with create set to true; a new store gets its first record with addRecord,
            // which takes ID 1, and later saves overwrite record 1.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(this.saveNamePrefix).append(
                    slot).toString(), true);
            opened = store;
            byte[] data = buffer.toByteArray();
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            buffer.close();
            out.close();
            return true;
        } catch (Exception ex) {
            ;
            // A failed write closes the store it opened.
            closeStore(opened);
        }
        return false;
    }

    /**
     * Restores a slot, or changes screens when the slot has no record; the read order must match
     * saveGame field for field.
     */
    private void loadGame(int slot) {
        RecordStore store = null;
        try {
            // Create is true here too, so an unused slot opens as an empty store and the
            // zero-record test detects that nothing was saved.
            if ((store = RecordStore.openRecordStore(new StringBuffer().append(this.saveNamePrefix).append(slot)
                    .toString(), true)).getNumRecords() <= 0) {
                // For an empty slot the next state depends on which menu objects still exist:
                // titleLoadMenu leads to state 3 with screen 3, mallMenu to state 101, and
                // otherwise systemMenu opens with state 26, both of these on screen 5.
                this.restoringSave = false;
                GameBase.scriptState = 3;
                store.closeRecordStore();
                if (this.titleLoadMenu != null) {
                    this.state = 3;
                    this.titleLoadMenu = null;
                    return;
                }

                GameBase.scriptState = 5;
                if (this.mallMenu != null) {
                    this.state = 101;
                    this.mallMenu.open();
                    this.loadSlotMenu = null;
                    return;
                }

                this.state = 26;
                this.systemMenu.open();
                this.loadSlotMenu = null;
                this.inGameLoad = false;
                return;
            }

            // In this branch the record is not parsed: the store is closed, the slot is kept in
            // loadingSlot, and state switches to 124.
            if (this.loadFromTitle) {
                GameBase.inputBlocked = true;
                GameBase.releaseResources();
                store.closeRecordStore();
                store = null;
                System.gc();
                this.loadingSlot = slot;

                try {
                    this.loadingImage = Image.createImage("/gn.i");
                } catch (Exception ex) {
                    ;
                }

                this.state = 124;
                return;
            } else {
                this.restoringSave = true;
                GameBase.releaseResources();
                // Drops menu references and creates the map image and TileScroller only if they
                // are missing; the scroller is rendered with the scroll values held before this
                // load.
                if (this.inGameLoad) {
                    this.inGameLoad = false;
                    this.fieldMenu = null;
                    this.menuBackground = null;
                    this.systemMenu = null;
                    this.loadSlotMenu = null;
                    if (mapImage == null) {
                        loadMapImage(this.tilesetName);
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
                    this.titleLabels = null;
                    this.headImages = null;
                    this.particles = null;
                    this.cursorPos = 73;
                    if (this.titleLoadMenu != null) {
                        this.titleLoadMenu = null;
                    }
                }

                GameBase.scriptState = 5;
                GameBase.scriptLines.removeAllElements();
                super.scriptIndex = 0;
            }

            // The player starts at 0,0 as the only entity and sprite; its position is overwritten
            // from the record below.
            entities = null;
            partyActors = null;
            entities = new Vector(30);
            partyActors = new Vector(3);
            this.player = null;
            this.player = new Actor(null, 0, 0);
            this.player.visible = true;
            entities.addElement(this.player);
            partyActors.addElement(this.player);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream in;
            // The loop runs to the count stored in the record, not GameBase.varCount, so variables
            // past a shorter saved count keep their current values.
            short count = (in = new DataInputStream(buffer)).readShort();

            int idx;
            for (idx = 0; idx < count; ++idx) {
                GameBase.varValues[idx] = in.readInt();
            }

            scrollX = in.readShort();
            scrollY = in.readShort();
            this.player.x = in.readShort();
            this.player.y = in.readShort();
            this.player.offsetX = in.readShort();
            this.player.offsetY = in.readShort();
            this.player.direction = in.readByte();

            int idx2;
            // Strings are read back into the existing array, which must already have the length
            // used when saving.
            for (idx = 0; idx < this.taskTexts.length; ++idx) {
                this.taskTexts[idx] = in.readUTF();
            }

            for (idx = 0; idx < 6; ++idx) {
                for (idx2 = 0; idx2 < 5; ++idx2) {
                    this.skillIds[idx][idx2] = in.readByte();
                    skillUses[idx][idx2] = in.readInt();
                }

                this.skillCounts[idx] = in.readByte();
            }

            for (idx = 0; idx < this.itemBag.length; ++idx) {
                this.itemBag[idx][0] = in.readInt();
                this.itemBag[idx][1] = in.readInt();
            }

            for (idx = 0; idx < this.questBag.length; ++idx) {
                this.questBag[idx][0] = in.readInt();
                this.questBag[idx][1] = in.readInt();
            }

            for (idx = 0; idx < this.materialBag.length; ++idx) {
                this.materialBag[idx][0] = in.readInt();
                this.materialBag[idx][1] = in.readInt();
            }

            for (idx = 0; idx < this.entries.length; ++idx) {
                this.entries[idx][0] = in.readInt();
                this.entries[idx][1] = in.readInt();
            }

            for (idx = 0; idx < this.equipBag.length; ++idx) {
                for (idx2 = 0; idx2 < this.equipBag[idx].length; ++idx2) {
                    this.equipBag[idx][idx2] = in.readInt();
                }
            }

            for (idx = 0; idx < this.bagSockets.length; ++idx) {
                for (idx2 = 0; idx2 < this.bagSockets[idx].length; ++idx2) {
                    this.bagSockets[idx][idx2] = in.readInt();
                }
            }

            int idx3;
            for (idx = 0; idx < this.wornEquip.length; ++idx) {
                for (idx2 = 0; idx2 < this.wornEquip[idx].length; ++idx2) {
                    for (idx3 = 0; idx3 < this.wornEquip[idx][idx2].length; ++idx3) {
                        this.wornEquip[idx][idx2][idx3] = in.readInt();
                    }
                }
            }

            for (idx = 0; idx < this.wornSockets.length; ++idx) {
                for (idx2 = 0; idx2 < this.wornSockets[idx].length; ++idx2) {
                    for (idx3 = 0; idx3 < this.wornSockets[idx][idx2].length; ++idx3) {
                        this.wornSockets[idx][idx2][idx3] = in.readInt();
                    }
                }
            }

            // Mirrors the length byte and raw bytes written by saveGame.
            byte nameLen;
            byte[] nameBytes = new byte[nameLen = in.readByte()];
            in.read(nameBytes);
            this.scriptPackName = new String(nameBytes);
            byte nameLen2;
            byte[] nameBytes2 = new byte[nameLen2 = in.readByte()];
            in.read(nameBytes2);
            // The partner text only goes into the message queue below; mapScriptName itself is not
            // assigned.
            String partnerText = new String(nameBytes2);
            this.gold = in.readInt();

            for (idx = 0; idx < 6; ++idx) {
                this.expValues[idx] = in.readInt();
                this.nextLevelExp[idx] = in.readInt();
                this.heroLevels[idx] = in.readByte();
                hp[idx] = in.readInt();
                maxHp[idx] = in.readInt();
                mp[idx] = in.readInt();
                maxMp[idx] = in.readInt();
                agility[idx] = in.readInt();
                deadFlags[idx] = in.readBoolean();
                hit[idx] = in.readInt();
                dodge[idx] = in.readInt();
                critChance[idx] = in.readInt();
                attack[idx] = in.readInt();
                defense[idx] = in.readInt();
            }

            for (idx = 0; idx < Recipes.known.length; ++idx) {
                Recipes.known[idx] = in.readBoolean();
            }

            // Copies the restored scroll and player values into the saved and bound fields.
            this.savedScrollX = scrollX;
            this.savedScrollY = scrollY;
            this.savedPlayerX = this.player.x;
            this.savedPlayerY = this.player.y;
            this.savedOffsetX = this.player.offsetX;
            this.savedOffsetY = this.player.offsetY;
            this.savedDirection = this.player.direction;
            GameBase.menuIndex = 0;

            // For indexes 1 to 4, a flag "R" plus the index equal to 2 adds that unit at (-50,-50)
            // and updates the team; for example "R3" set to 2 adds unit 3.
            for (idx = 1; idx < 5; ++idx) {
                if (getVar(new StringBuffer().append("R").append(idx).toString()) == 2) {
                    addUnit(null, idx, 0, -50, -50, false, false, "");
                    updateTeam(idx, true, null);
                }
            }

            // Queued with leading characters "2" and "3" ahead of the restored texts.
            GameBase.scriptLines.addElement(new StringBuffer().append("2").append(this.scriptPackName).toString());
            GameBase.scriptLines.addElement(new StringBuffer().append("3").append(partnerText).toString());
            in.close();
            store.closeRecordStore();
            System.gc();
            // State 11 and screen 3 are set only after every field has been read.
            setVariable("ark3", this.arkLevel);
            this.state = 11;
            GameBase.scriptState = 3;
        } catch (Exception ex) {
            ;
            // A record that cannot be read still has its store closed.
            closeStore(store);
        }
    }

    /**
     * Runs one frame of battle: it charges gauges or starts the head unit's action only while no
     * list menu is open and battlePhase is -1, then always times the current phase and repaints.
     */
    private void updateBattle() {
        if (this.commandMenu == null && battlePhase == -1) {
            // With no queues yet the method returns before phaseFrame advances or the screen
            // repaints.
            if (heroQueue == null || monsterQueue == null) {
                return;
            }

            if (heroQueue[0] < 0 && monsterQueue[0] < 0) {
                // Fill the action gauges and queue every unit whose gauge is full
                for (int index = 0; index < heroUnits.length; ++index) {
                    // This side checks deadFlags by type, but keeps its gauge and buffs by slot.
                    int type = heroUnits[index].type;
                    int slot = heroUnits[index].slot;
                    if (!deadFlags[type] && actionGauge[slot] < barScale) {
                        // Speed is agility plus the column 0 buff; for example agility 120 with no
                        // buff reaches 960 after 8 frames and 1080 on the 9th, which is clamped to
                        // 1000.
                        actionGauge[slot] += agility[type] + allyBuffValues[slot][0];
                        if (actionGauge[slot] >= barScale) {
                            defendFlags[slot] = false;
                            actionGauge[slot] = barScale;
                            // A buff in column buffSlotA copies its value into poisonDamage when
                            // the gauge fills.
                            if (allyBuffTurns[slot][buffSlotA] > 0) {
                                poisonDamage = allyBuffValues[slot][buffSlotA];
                            }

                            // A buff in column buffSlotB empties the gauge and starts phase 70 for
                            // this slot instead of queueing a turn.
                            if (allyBuffTurns[slot][buffSlotB] > 0) {
                                actionGauge[slot] = 0;
                                activeHero = slot;
                                beginPhase(70);
                            } else {
                                ++this.heroQueueTail;
                                // For example, with a queue of length 3 and heroQueueTail at 2, the
                                // increment gives 3, which is clamped back to 2, so the newest
                                // slot replaces entry 2.
                                if (this.heroQueueTail > heroQueue.length - 1) {
                                    this.heroQueueTail = heroQueue.length - 1;
                                }

                                heroQueue[this.heroQueueTail] = slot;
                            }
                        }
                    }
                }

                // The other side charges with its unit's speed plus column 0 of enemyBuffValues,
                // using its index in monsterUnits for every array.
                for (int index = 0; index < monsterUnits.length; ++index) {
                    if (!monsterUnits[index].dead && monsterGauges[index] < barScale) {
                        monsterGauges[index] += monsterUnits[index].speed + enemyBuffValues[index][0];
                        if (monsterGauges[index] >= barScale) {
                            if (enemyBuffTurns[index][buffSlotA] > 0) {
                                monsterPoisonDamage = enemyBuffValues[index][buffSlotA];
                            }

                            if (enemyBuffTurns[index][buffSlotB] > 0) {
                                monsterGauges[index] = 0;
                                activeMonster = index;
                                beginPhase(70);
                            } else {
                                monsterGauges[index] = barScale;
                                ++this.enemyQueueTail;
                                if (this.enemyQueueTail > monsterQueue.length - 1) {
                                    this.enemyQueueTail = monsterQueue.length - 1;
                                }

                                monsterQueue[this.enemyQueueTail] = index;
                            }
                        }
                    }
                }
            } else if (heroQueue[0] >= 0 && this.canAct[heroUnits[heroQueue[0]].slot]) {
                // A turn starts only while turnsLeft is nonzero and no phase from the busy set is
                // running.
                if (this.turnsLeft != 0 && battlePhase != 53 && battlePhase != 52 && battlePhase != 58
                        && battlePhase != 59 && battlePhase != 54 && battlePhase != 55 && battlePhase != 70) {
                    this.activeCharacter = heroUnits[heroQueue[0]].type;
                    this.canAct[heroUnits[heroQueue[0]].slot] = false;
                    heroUnits[heroQueue[0]].active = true;
                    // Type 0 counts turnsLeft down by one per turn while it is positive.
                    if (heroUnits[heroQueue[0]].type == 0 && this.turnsLeft > 0) {
                        --this.turnsLeft;
                    }

                    // Kind 1 waits for a choice: it loads the action graphics and opens a looping
                    // list menu built from NameTable.labels.
                    if (heroUnits[heroQueue[0]].kind == 1) {
                        GameScreen self = this;
                        commandPanelImage = GameBase.loadImage("/zhank.png");
                        self.commandHighlight = GameBase.loadImage("/zhans.png");
                        self.commandLabels = GameBase.splitImage(GameBase.loadImage("/zhanzi.png"), 27, 13);
                        self.commandMenu = new Menu(null, NameTable.labels, 0, 0, 6, 1, 20);
                        self.commandMenu.open();
                        self.commandMenu.wrapAround = true;
                    } else if (heroUnits[heroQueue[0]].kind == 2) {
                        if (Math.abs(GameBase.random.nextInt()) % 100 < 40) {
                            this.actionDone = false;
                            // The target is drawn at random from the living monsterUnits entries and
                            // marked inactive before the action plays.
                            selectedSlot = pickRandomEnemyIndex();
                            monsterUnits[selectedSlot].active = false;
                            this.commandMenu = null;
                            commandPanelImage = null;
                            this.commandHighlight = null;
                            this.commandLabels = null;
                            System.gc();
                            this.actionDone = true;
                            beginPhase(52);
                        } else {
                            this.actionDone = false;
                            selectedSlot = pickRandomEnemyIndex();
                            monsterUnits[selectedSlot].active = false;
                            this.commandMenu = null;
                            commandPanelImage = null;
                            this.commandHighlight = null;
                            this.commandLabels = null;
                            System.gc();
                            this.actionDone = true;
                            // Uses the skill tied to itemA if it is held, otherwise the one tied
                            // to itemB, and otherwise falls back to phase 52.
                            if (GameBase.chance(heroUnits[heroQueue[0]].itemA)) {
                                this.prepareAllySkill(1);
                            } else if (GameBase.chance(heroUnits[heroQueue[0]].itemB)) {
                                this.prepareAllySkill(2);
                            } else {
                                this.actionDone = true;
                                beginPhase(52);
                            }
                        }
                    }
                }
            } else if (monsterQueue[0] >= 0 && this.enemyQueueTail >= 0 && selectedSlot == -1
                    && battlePhase != 53 && battlePhase != 52 && battlePhase != 58
                    && battlePhase != 59 && battlePhase != 54 && battlePhase != 55
                    && battlePhase != 70) {
                if (GameBase.chance(monsterUnits[monsterQueue[0]].itemA)) {
                    prepareEnemySkill(1);
                } else if (GameBase.chance(monsterUnits[monsterQueue[0]].itemB)) {
                    prepareEnemySkill(2);
                } else {
                    // Without a skill item, the unit's seven skill values are copied into
                    // attackerStats for phase 54.
                    System.arraycopy(monsterUnits[monsterQueue[0]].skills, 0, attackerStats, 0, attackerStats.length);
                    beginPhase(54);
                }
            }
        }

        // phaseFrame is the timer for every phase below and advances on each call.
        ++this.phaseFrame;
        switch (battlePhase) {
            // Phase 52 starts the head unit's animation on frame 5 and ends once phaseFrame passes
            // 8.
            case 52:
                activeHero = heroQueue[0];
                if (this.phaseFrame == 5) {
                    heroUnits[heroQueue[0]].start();
                }

                if (this.phaseFrame > 8) {
                    endPhase(52);
                }
                break;
            case 53:
                if (this.phaseFrame == 7) {
                    endPhase(53);
                }
                break;
            // Phase 54 starts the monsterQueue head's animation on frame 5 and ends once phaseFrame
            // passes 11.
            case 54:
                if (this.phaseFrame == 5) {
                    monsterUnits[monsterQueue[0]].start();
                }

                if (this.phaseFrame > 11) {
                    endPhase(54);
                }
                break;
            case 55:
                if (this.phaseFrame == 7) {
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
                if (activeHero >= 0 && (allyBuffTurns[activeHero][buffSlotA] <= 0 || this.turnEffectStep != 0)
                        && (!heroHpRegenOn || this.turnEffectStep != 1) && (!heroMpRegenOn || this.turnEffectStep != 2)) {
                    ++this.turnEffectStep;
                }

                if (activeMonster >= 0 && (enemyBuffTurns[activeMonster][buffSlotA] <= 0 || this.turnEffectStep != 0)
                        && (!monsterHpRegenOn || this.turnEffectStep != 1) && (!monsterMpRegenOn || this.turnEffectStep != 2)) {
                    ++this.turnEffectStep;
                }

                // Every 9 frames one more step is added and the timer restarts; the phase ends
                // when turnEffectStep reaches 3, so with neither activeHero nor activeMonster set it
                // takes three rounds.
                if (this.phaseFrame > 8) {
                    ++this.turnEffectStep;
                    if (this.turnEffectStep >= 3) {
                        endPhase(70);
                    } else {
                        this.phaseFrame = 0;
                    }
                }
        }

        // Phase 58, or 59 when monsterCasting is set, ends once frameCount reaches effectLength.
        if (heroCasting || monsterCasting) {
            int phase = 58;
            if (monsterCasting) {
                phase = 59;
            }

            if (this.frameCount >= this.effectLength) {
                endPhase(phase);
            }
        }

        repaintNow();
    }

    /**
     * Loads the chosen skill of the monsterQueue head: unpacks fields 1 and 2 of the skill id and its
     * power, then goes straight to phase 59 with no cost check.
     */
    private void prepareEnemySkill(int skillChoice) {
        if (skillChoice == 1) {
            selectedSkillId = monsterUnits[monsterQueue[0]].skillA;
        } else {
            selectedSkillId = monsterUnits[monsterQueue[0]].skillB;
        }

        targetMode = GameBase.skillValue(selectedSkillId, 1);
        costKind = GameBase.skillValue(selectedSkillId, 2);
        if (skillChoice == 1) {
            monsterSkillPower = monsterUnits[monsterQueue[0]].powerA;
        } else {
            monsterSkillPower = monsterUnits[monsterQueue[0]].powerB;
        }

        beginPhase(59);
    }

    /**
     * Loads the chosen skill of the heroQueue head, charges its cost, and plays it as phase 58,
     * or as a plain phase 52 action if it cannot be paid.
     */
    private void prepareAllySkill(int skillChoice) {
        if (skillChoice == 1) {
            selectedSkillId = heroUnits[heroQueue[0]].skillA;
        } else {
            selectedSkillId = heroUnits[heroQueue[0]].skillB;
        }

        targetMode = GameBase.skillValue(selectedSkillId, 1);
        costKind = GameBase.skillValue(selectedSkillId, 2);
        skillLevelOverride = 0;
        // powerA for the first skill, powerB for the second.
        skillLevelOverride = heroUnits[heroQueue[0]].powerA;
        if (skillChoice != 1) {
            skillLevelOverride = heroUnits[heroQueue[0]].powerB;
        }
        // The cost check below reads hpCost and mpCost after this call.
        computeSkillEffect();
        boolean affordable = true;
        // Category 6 is paid from gold, the others from the caster's hp and mp
        if (costKind == 6) {
            // For example, gold 50 with a cost of 30 leaves 20, while gold 20 against the same
            // cost fails and nothing is taken.
            if (this.gold >= hpCost) {
                this.gold -= hpCost;
            } else {
                affordable = false;
            }
        } else if (hp[heroUnits[heroQueue[0]].type] >= hpCost && mp[heroUnits[heroQueue[0]].type]
                >= mpCost) {
            hp[heroUnits[heroQueue[0]].type] -= hpCost;
            mp[heroUnits[heroQueue[0]].type] -= mpCost;
        } else {
            affordable = false;
        }

        // An unpaid skill still uses up the turn, as a plain action.
        if (affordable) {
            loadSpellEffect(selectedSkillId);
            beginPhase(58);
        } else {
            this.actionDone = true;
            beginPhase(52);
        }
    }

    /**
     * Picks a random living monsterUnits index: living indexes are packed into candidates, and a random
     * remainder of their count selects one.
     */
    private static int pickRandomEnemyIndex() {
        int count = 0;
        int[] candidates = new int[]{-1, -1, -1};
        int filled = 0;

        // With entries 0 and 2 living, candidates becomes {0,2,-1} and count 2, so the draw
        // returns 0 or 2.
        for (int index = 0; index < monsterUnits.length; ++index) {
            if (!monsterUnits[index].dead) {
                ++count;
                candidates[filled] = index;
                ++filled;
            }
        }

        // The caller must make sure at least one entry is living, because with none this divides
        // by zero and Java throws ArithmeticException.
        return candidates[Math.abs(GameBase.random.nextInt()) % count];
    }

/*
 * Runs the turn-based battle. beginPhase starts a phase named by a numeric code by setting its
 * flags, the phase field and a zeroed timer. endPhase finishes that phase, applies its results and
 * usually starts the next one, so the two methods chain every player and enemy action. Shared
 * static arrays hold party HP and MP by role id, status timers by slot, and the alive lists and
 * action queues that both methods keep in step whenever a fighter falls. Each action ends by
 * starting phase 70, whose upkeep handles regeneration, poison and status countdowns. A wipe-out
 * on either side goes to phase 60, which awards experience, gold and drops or records defeat.
 */

  /**
   * Codes used: 52 player approaches the target, 53 player strike, 54 enemy attack, 55 enemy
   * strike, 58 player cast, 59 enemy cast, 61 item, 70 end of turn. Requires heroQueue[0] or
   * monsterQueue[0] to hold the acting fighter.
   */
  private void beginPhase(int phaseCode)
  {
    resetPhase();
    battlePhase = phaseCode;
    phaseFrame = 0;
    actionDone = true;
    switch (phaseCode)
    {
    case 52:
      targetAll = false;
      attackStarted = true;
      // distance from the acting player's centre to the target enemy's centre
      int startX = heroUnits[heroQueue[0]].posX - heroUnits[heroQueue[0]].offsetX + heroUnits[heroQueue[0]].width / 2;
      int startY = heroUnits[heroQueue[0]].posY - heroUnits[heroQueue[0]].height / 2 + heroUnits[heroQueue[0]].offsetY;

      int dx = startX - (monsterUnits[selectedSlot].posX - monsterUnits[selectedSlot].offsetX + monsterUnits[selectedSlot].width / 2);
      int dy = startY - (monsterUnits[selectedSlot].posY - monsterUnits[selectedSlot].height / 2 + monsterUnits[selectedSlot].offsetY);

      // Needs target to be a valid enemy index. The full offset goes to moveBy in one call, and
      // endPhase(52) clears moving once the approach is done.
      heroUnits[heroQueue[0]].moveBy(dx, dy);

      return;
    case 53:
      heroStriking = true;
      return;
    case 54:
      // Recording the attacker lets the end-of-turn upkeep apply its regeneration and poison.
      activeMonster = monsterQueue[0];
      heroStriking = false;
      attackStarted = false;
      updateLivingHeroes();
      for (int i = 0; i < heroUnits.length; i++) {
        heroUnits[i].active = false;
      }
      this.state = 30;
      monsterApproaching = true;
      // Picks a random living player as the target. With livingHeroes[0] equal to 0 the modulo
      // would divide by zero, so at least one survivor is assumed.
      monsterTarget = livingHeroes[(Math.abs(GameBase.random.nextInt() % livingHeroes[0]) + 1)];
      Effects.showAttack(1);
      // The enemy steps a fixed 8 pixels; its strike starts when endPhase(54) runs.
      monsterUnits[monsterQueue[0]].moveBy(8, 0);
      return;
    case 55:
      monsterStriking = true;
      return;
    case 58:
      heroCasting = true;
      spellOriginX = (heroUnits[heroQueue[0]].posX + heroUnits[heroQueue[0]].width / 2 - heroUnits[heroQueue[0]].offsetX);

      spellOriginY = (heroUnits[heroQueue[0]].posY + heroUnits[heroQueue[0]].offsetY - heroUnits[heroQueue[0]].height / 2);
      return;
    case 59:
      // Unlike case 54, this case does not record activeMonster; endPhase(59) does that when the spell
      // ends.
      monsterCasting = true;
      updateLivingHeroes();
      loadSpellEffect(selectedSkillId);
      this.state = 30;
      for (int i = 0; i < heroUnits.length; i++) {
        heroUnits[i].active = false;
      }
      monsterTarget = livingHeroes[(Math.abs(GameBase.random.nextInt() % livingHeroes[0]) + 1)];
      targetAll = false;
      // Action types below 2, and type 4, aim at the enemies' own side. Type 4 targets the caster
      // itself and then counts as type 0; type 1 hits every enemy; type 0 hits one random living
      // enemy. Types 2 and 3 keep the random player target.
      if ((targetMode < 2) || (targetMode == 4)) {
        this.targetMonsters = true;
        if (targetMode == 4) {
          monsterTarget = monsterQueue[0];
          targetMode = 0;
        } else {
          monsterTarget = aliveMonsters[(Math.abs(GameBase.random.nextInt() % aliveMonsters[0]) + 1)];
        }
        if (targetMode == 1) {
          targetAll = true;
        }
      }

      // The first test is implied by the second, so only type 3 turns on hitting every player.
      if ((targetMode > 1) && (targetMode == 3)) {
        targetAll = true;
      }
      // The spell effect starts at the caster's centre.
      spellOriginX = (monsterUnits[monsterQueue[0]].posX + monsterUnits[monsterQueue[0]].offsetX + monsterUnits[monsterQueue[0]].width / 2);

      spellOriginY = (monsterUnits[monsterQueue[0]].posY + monsterUnits[monsterQueue[0]].offsetY - monsterUnits[monsterQueue[0]].height / 2);
      break;
    case 61:
      return;
    case 70:
      // Resets the end timer and effect flag so the end-of-turn display starts over.
      turnEffectStep = 0;
      this.allowFallen = false;
      this.processingTurn = true;
      return;
    default:
      break;
    }
  }

  /**
   * Finishes phase phaseCode and applies its results. For a plain attack the chain is begin(52),
   * end(52), begin(53), end(53), begin(70), with endPhase(70) doing the upkeep.
   */
  private void endPhase(int phaseCode)
  {
    battlePhase = -1;
    switch (phaseCode)
    {
    case 52:
      activeHero = heroQueue[0];
      Effects.showAttack(0);
      targetAll = false;
      attackStarted = false;
      Unit actor = heroUnits[heroQueue[0]];
      // Drops the shared animation frames before System.gc so they can be reclaimed. The actor's
      // frame is then reset to 0.
      Unit.sharedFrames = null;
      actor.moving = false;
      System.gc();
      actor.frame = 0;
      // A casting actor does not strike here; endPhase(58) and endPhase(61) are the paths that
      // start phase 53 for spells and items.
      if (!heroCasting) {
        beginPhase(53);
        return;
      }
      break;
    case 53:
      heroStriking = false;
      Object selected = null;
      heroSpellResult = false;
      if (heroCasting)
        heroCasting = false;
      if (this.targetParty) {
        // the action restores the player's own party
        Unit[] party = heroUnits;
        // Fallen members are skipped. Without targetAll the index jumps to target, and the loop
        // stops after the first member handled when targetMode is 0 or 2. Every member reads
        // heroActionHp[selectedSlot] and heroActionMp[selectedSlot], capped at maxHp and maxMp.
        for (int i = 0; i < party.length; i++) {
          if (!deadFlags[heroUnits[i].type]) {
            if (!targetAll) {
              i = selectedSlot;
            }
            int role = heroUnits[i].type;
            if ((targetMode < 2) || (targetMode == 2)) {
              hp[role] += heroActionHp[selectedSlot];
              if (hp[role] > maxHp[role]) {
                hp[role] = maxHp[role];
              }
              mp[role] += heroActionMp[selectedSlot];
              if (mp[role] > maxMp[role]) {
                mp[role] = maxMp[role];
              }
            }
            if ((targetMode == 0) || (targetMode == 2)) {
              break;
            }
          }
        }
      }
      else if (battleItemType == 9) {
        for (int i = 0; i < monsterUnits.length; i++) {
          if (!monsterUnits[i].dead) {
            if (!targetAll) {
              i = selectedSlot;
            }

            // A missed hit changes nothing. HP may go negative here, while MP is floored at 0.
            if (!dodged[i]) {
              monsterUnits[i].hp -= heroActionHp[i];

              monsterUnits[i].mp -= heroActionMp[i];
              if (monsterUnits[i].mp < 0) {
                monsterUnits[i].mp = 0;
              }
            }

            // When the last enemy falls, endPhase(60) ends the battle and the return skips the
            // queue and turn bookkeeping below.
            if (monsterUnits[i].hp <= 0) {
              monsterUnits[i].dead = true;
              aliveMonsters[0]--;
              if (aliveMonsters[0] <= 0) {
                endPhase(60);
                return;
              }

              // Removes the dead enemy from monsterQueue, searching up to and including
              // enemyQueueTail, then shifts later entries left.
              int queuePos = -1;
              for (int j = 0; j <= this.enemyQueueTail; j++) {
                if (monsterQueue[j] == i)
                {
                  queuePos = j; break;
                }
              }

              if (queuePos >= 0) {
                for (int j = queuePos; j < this.enemyQueueTail; j++) {
                  monsterQueue[j] = monsterQueue[(j + 1)];
                }

                monsterQueue[this.enemyQueueTail] = -1;
                this.enemyQueueTail--;
              }

              // The count was already decremented, so the search covers count + 1 entries.
              // Example: [3,0,1,2] with enemy 1 dying gives count 2, removal at position 2, and
              // the result [2,0,2,-1].
              int listPos = -1;
              for (int j = 1; j <= aliveMonsters[0] + 1; j++) {
                if (aliveMonsters[j] == i)
                {
                  listPos = j; break;
                }
              }

              if (listPos >= 0) {
                for (int j = listPos; j < aliveMonsters[0] + 1; j++) {
                  aliveMonsters[j] = aliveMonsters[(j + 1)];
                }
              }

              aliveMonsters[(aliveMonsters[0] + 1)] = -1;
            }

            // A single-target action stops after the target; with targetAll every living enemy is
            // processed.
            if (!targetAll)
            {
              break;
            }
          }
        }
        clearSelection(this.targetParty);
      }
      else
      {
        // Plain attack or spell: the same damage and death bookkeeping as the battleItemType 9 branch.
        for (int i = 0; i < monsterUnits.length; i++) {
          if (!monsterUnits[i].dead) {
            if (!targetAll) {
              i = selectedSlot;
            }

            if (!dodged[i]) {
              monsterUnits[i].hp -= heroActionHp[i];

              monsterUnits[i].mp -= heroActionMp[i];

              if (monsterUnits[i].mp < 0) {
                monsterUnits[i].mp = 0;
              }
            }

            if (monsterUnits[i].hp <= 0) {
              monsterUnits[i].dead = true;
              aliveMonsters[0]--;
              if (aliveMonsters[0] <= 0) {
                endPhase(60);
                return;
              }

              int queuePos = -1;
              for (int j = 0; j <= this.enemyQueueTail; j++) {
                if (monsterQueue[j] == i)
                {
                  queuePos = j; break;
                }
              }

              if (queuePos >= 0) {
                for (int j = queuePos; j < this.enemyQueueTail; j++) {
                  monsterQueue[j] = monsterQueue[(j + 1)];
                }

                monsterQueue[this.enemyQueueTail] = -1;
                this.enemyQueueTail--;
              }

              int listPos = -1;
              for (int j = 1; j <= aliveMonsters[0] + 1; j++) {
                if (aliveMonsters[j] == i)
                {
                  listPos = j; break;
                }
              }

              if (listPos >= 0) {
                for (int j = listPos; j < aliveMonsters[0] + 1; j++) {
                  aliveMonsters[j] = aliveMonsters[(j + 1)];
                }
              }

              aliveMonsters[(aliveMonsters[0] + 1)] = -1;
            }

            if (!targetAll)
            {
              break;
            }
          }
        }
      }

      // The front actor leaves heroQueue only while alive, but heroQueueTail shrinks in either
      // case.
      if (hp[heroUnits[heroQueue[0]].type] > 0) {
        selectedSkillId = 0;
        heroUnits[heroQueue[0]].active = false;
        for (int i = 0; i < this.heroQueueTail; i++) {
          heroQueue[i] = heroQueue[(i + 1)];
        }
        heroQueue[this.heroQueueTail] = -1;
      }
      this.heroQueueTail--;
      selectedSlot = -1;
      // Every living member is allowed to act again before the end-of-turn phase starts.
      for (int i = 0; i < heroUnits.length; i++) {
        if (!deadFlags[heroUnits[i].type]) {
          canAct[i] = true;
        }
      }

      this.targetParty = false;
      // the keys locked when the action was confirmed are free again
      GameBase.inputBlocked = false;
      beginPhase(70);
      return;
    case 54:
      // The enemy's approach is over, so its strike phase starts.
      System.gc();
      monsterApproaching = false;
      beginPhase(55);
      return;
    case 55:
      // Resolves the enemy action. The caster's MP is floored at 0 first, since its spell cost may
      // have pushed it below.
      if (monsterCasting) {
        monsterCasting = false;
      }
      monsterSpellResult = false;

      if (monsterUnits[monsterQueue[0]].mp < 0) {
        monsterUnits[monsterQueue[0]].mp = 0;
      }
      monsterStriking = false;
      // Heals enemies, capping HP and MP at their maximums. A single target is monsterTarget;
      // targetAll covers every living enemy.
      if (this.targetMonsters) {
        for (int i = 0; i < monsterUnits.length; i++) {
          if (!monsterUnits[i].dead) {
            if (!targetAll) i = monsterTarget;
            monsterUnits[i].hp += monsterActionHp[i];

            if (monsterUnits[i].hp > monsterUnits[i].maxHp) {
              monsterUnits[i].hp = monsterUnits[i].maxHp;
            }
            monsterUnits[i].mp += monsterActionMp[i];

            if (monsterUnits[i].mp > monsterUnits[i].maxMp) {
              monsterUnits[i].mp = monsterUnits[i].maxMp;
            }

            if (!targetAll)
            {
              break;
            }
          }
        }
      }
      else {
        for (int i = 0; i < heroUnits.length; i++) {
          if (!deadFlags[heroUnits[i].type]) {
            if (!targetAll) i = monsterTarget;

            // missed and the change arrays are read by the player's slot, while hp and mp are read
            // by type.
            if (!dodged[heroUnits[i].slot]) {
              hp[heroUnits[i].type] -= monsterActionHp[heroUnits[i].slot];

              mp[heroUnits[i].type] -= monsterActionMp[heroUnits[i].slot];

              if (mp[heroUnits[i].type] < 0) {
                mp[heroUnits[i].type] = 0;
              }
            }

            // busy stays true while the turn order is rebuilt. A side with no survivors goes
            // straight to phase 60, which records a defeat.
            if (hp[heroUnits[i].type] <= 0) {
              canAct[i] = false;
              hp[heroUnits[i].type] = 0;
              deadFlags[heroUnits[i].type] = true;
              livingHeroes[0]--;
              GameBase.busy = true;
              updateLivingHeroes();
              GameBase.busy = false;
              if (livingHeroes[0] <= 0) {
                livingHeroes[0] = 0;
                endPhase(60);
                return;
              }

              int pos = 0;
              int count = 0;

              // Rebuilds the alive list from the fallen flags. Example: players 0, 1 and 2 with 1
              // fallen gives [2,0,2,-1].
              for (int j = 0; j < heroUnits.length; j++) {
                livingHeroes[(j + 1)] = -1;
                if (!deadFlags[heroUnits[j].type]) {
                  count++;
                }
              }

              livingHeroes[0] = count;
              int next = 1;
              for (int j = 0; j < heroUnits.length; j++) {
                if (!deadFlags[heroUnits[j].type]) {
                  livingHeroes[(next++)] = j;
                }
              }

              // The search stops before heroQueueTail and keeps the last match. The fallen player
              // is then shifted out of the queue.
              int queuePos = -1;
              for (int j = 0; j < this.heroQueueTail; j++) {
                if (i == heroQueue[j])
                {
                  queuePos = j;
                }
              }

              if (queuePos >= 0) {
                for (int j = queuePos; j < this.heroQueueTail; j++) {
                  heroQueue[j] = heroQueue[(j + 1)];
                }

                heroQueue[this.heroQueueTail] = -1;
                this.heroQueueTail--;
              }
            }

            if (!targetAll)
            {
              break;
            }
          }
        }
      }

      // The front enemy is deactivated only if alive, but it always leaves monsterQueue.
      if (monsterUnits[monsterQueue[0]].hp > 0) {
        monsterUnits[monsterQueue[0]].active = false;
        monsterGauges[monsterQueue[0]] = 0;
      }
      for (int i = 0; i < this.enemyQueueTail; i++) {
        monsterQueue[i] = monsterQueue[(i + 1)];
      }
      monsterQueue[this.enemyQueueTail] = -1;
      this.enemyQueueTail--;

      for (int i = 0; i < heroUnits.length; i++) {
        if (!deadFlags[heroUnits[i].type]) {
          canAct[i] = true;
        }
      }

      monsterTarget = -1;
      this.targetMonsters = false;
      GameBase.busy = false;
      beginPhase(70);
      return;
    case 57:
      // With survivors, the gn.png image is shown under state 121. Otherwise the current state is
      // saved and the menu opens under state 100.
      this.partySurvived = true;
      if (livingHeroes[0] > 0) {
        battleOutcome = 1;
        this.backgroundImage3 = GameBase.loadImage("/gn.png");
        this.leavingBattle = true;
        this.state = 121;
        return;
      }
      this.savedPhase = this.state;
      if (this.menuBackground == null) {
        try {
          // The menu image is loaded once; a failed load leaves it null without stopping the
          // battle.
          this.menuBackground = Image.createImage("/gameMeun.png");
        } catch (Exception loadError) {
        }
      }
      startPurchase(6, 0);
      this.state = 100;
      break;
    case 58:
      // The player's spell has played out, so its effect objects are released and the same strike
      // phase 53 applies the result.
      activeHero = heroQueue[0];
      heroCasting = false;
      heroUnits[heroQueue[0]].casting = false;
      heroSpellResult = true;
      this.spellEffect = null;
      this.effectLoaded = false;
      System.gc();
      // Any exception from the magic effect is ignored, so the strike still starts.
      try {
        Effects.showMagic(0);
      }
      catch (Exception effectError)
      {
      }
      this.allowFallen = false;
      beginPhase(53);
      return;
    case 59:
      // The enemy's spell has played out; its result is applied in phase 55, just like a physical
      // attack.
      activeMonster = monsterQueue[0];
      monsterCasting = false;
      monsterUnits[monsterQueue[0]].casting = false;
      monsterSpellResult = true;
      this.spellEffect = null;
      this.effectLoaded = false;
      System.gc();
      Effects.showMagic(1);
      beginPhase(55);
      return;
    case 60:
      // busy is held during the reward calculation and released at the end of both outcomes.
      GameBase.busy = true;
      this.actionDone = false;
      this.battleEnded = true;

      resetTurnEffects(1);
      GameBase.clearInput();
      if (livingHeroes[0] > 0) {
        // Only enemies not marked excluded give experience. Example: exp 10, 20 and 5 with 2
        // survivors gives 35 / 2 = 17 each.
        int totalExp = 0;
        for (int i = 0; i < monsterUnits.length; i++) {
          if (!monsterUnits[i].excluded) {
            totalExp += monsterUnits[i].exp;
          }
        }

        int share;
        // Integer division can give 0, for example 1 exp over 2 survivors, so the share is raised
        // to at least 1.
        if ((share = totalExp / livingHeroes[0]) < 1) {
          share = 1;
        }
        this.victoryText = "战斗胜利：";
        for (int i = 0; i < heroUnits.length; i++) {
          if (!deadFlags[heroUnits[i].type]) {
            this.victoryText = (this.victoryText + "\n" + heroUnits[i].name + " " + "经验" + "+" + share);
          }
        }

        this.lootText = "战利品：";
        // Gold is summed over all enemies, including excluded ones.
        int gold = 0;
        for (int i = 0; i < monsterUnits.length; i++) {
          gold += monsterUnits[i].gold;
        }
        addGold(gold, false);
        this.lootText += "\n得到金币：" + gold;
        Vector resultLines = new Vector(10);
        int listed = 0;
        for (int i = 0; i < monsterUnits.length; i++) {
          int drop;
          // An enemy's drop row is its type minus 6, used only when inside NameTable.drops. Row
          // [0] lists item pairs and row [1] equipment pairs as (id, value). Each pair's second
          // value goes to GameBase.chance, so [4,30,7,10] holds two candidates.
          if (((drop = monsterUnits[i].type - 6) >= 0) && (drop < NameTable.drops.length)) {
            if (NameTable.drops[drop][0].length > 0) {
              for (int j = 0; j < NameTable.drops[drop][0].length / 2; j++) {
                if (GameBase.chance(NameTable.drops[drop][0][((j << 1) + 1)])) {
                  resultLines.addElement("得到：" + GameBase.drugNames[NameTable.drops[drop][0][(j << 1)]]);
                  addItem(NameTable.drops[drop][0][(j << 1)], 1, false);
                }
              }
            }

            if (NameTable.drops[drop][1].length > 0) {
              for (int j = 0; j < NameTable.drops[drop][1].length / 2; j++) {
                if (GameBase.chance(NameTable.drops[drop][1][((j << 1) + 1)])) {
                  resultLines.addElement("得到：" + GameBase.equipNames[NameTable.drops[drop][1][(j << 1)]]);
                  addEquipment(NameTable.drops[drop][1][(j << 1)], false, false);
                }
              }
            }
          }
        }

        if (resultLines.size() > 0) {
          for (int i = 0; i < resultLines.size(); i++) {
            this.lootText += "\n" + (String)resultLines.elementAt(i);
          }
        }

        // The vector is emptied and reused to collect level-up lines.
        resultLines.removeAllElements();

        for (int i = 0; i < heroUnits.length; i++) {
          if (!deadFlags[heroUnits[i].type]) {
            int role = heroUnits[i].type;
            expValues[role] = expValues[role] + share;
            int oldLevel = heroLevels[role];
            // levelUp runs at most once per member per battle, even if the share passes several
            // thresholds.
            if (expValues[role] >= calcExpNeeded(role)) {
              levelUp(role);
            }
            String prefix = "";
            if (oldLevel < heroLevels[role]) {
              if (heroUnits.length >= 1) {
                prefix = heroUnits[i].name + " ";
              }
              resultLines.addElement(prefix + "升级至：" + heroLevels[role]);
            }
          }
        }
        // Both branches set 60; a defeat uses 20.
        this.resultPage = 60;
        this.levelUpText = null;
        if (resultLines.size() > 0) {
          this.levelUpText = "角色升级：";
          for (int i = 0; i < resultLines.size(); i++) {
            this.levelUpText = (this.levelUpText + "\n" + (String)resultLines.elementAt(i));
          }
          this.resultPage = 60;
        }
        this.partySurvived = true;
      } else {
        this.partySurvived = false;
        this.resultPage = 20;
      }
      GameBase.busy = false;
      return;
    case 61:
      // An item use ends like a spell: heroSpellResult is set and phase 53 applies the result.
      activeHero = heroQueue[0];
      heroCasting = false;
      heroUnits[heroQueue[0]].casting = false;
      heroSpellResult = true;
      Effects.showItem(0);
      this.allowFallen = false;
      beginPhase(53);
      return;
    case 70:
      // Upkeep runs for the last player and the last enemy that acted, each only when the index is
      // not negative.
      this.processingTurn = false;
      // end-of-turn regeneration, poison and status countdown for the last player
      if (activeHero >= 0) {
        if (heroHpRegenOn) {
          hp[heroUnits[activeHero].type] += hpGain;
          if (hp[heroUnits[activeHero].type] >= maxHp[heroUnits[activeHero].type]) {
            hp[heroUnits[activeHero].type] = maxHp[heroUnits[activeHero].type];
          }
        }
        if (heroMpRegenOn) {
          mp[heroUnits[activeHero].type] += mpGain;
          if (mp[heroUnits[activeHero].type] >= maxMp[heroUnits[activeHero].type]) {
            mp[heroUnits[activeHero].type] = maxMp[heroUnits[activeHero].type];
          }
        }
        // Poison damage is applied after regeneration, so a member healed to full this turn can
        // still lose HP.
        if (allyBuffTurns[heroUnits[activeHero].slot][buffSlotA] > 0) {
          hp[heroUnits[activeHero].type] -= poisonDamage;
        }
        // A member killed by poison goes through the same fall handling as in phase 55, except the
        // action queue.
        if (hp[heroUnits[activeHero].type] <= 0) {
          hp[heroUnits[activeHero].type] = 0;
          deadFlags[heroUnits[activeHero].type] = true;
          livingHeroes[0]--;
          GameBase.busy = true;
          updateLivingHeroes();
          GameBase.busy = false;
          if (livingHeroes[0] <= 0) {
            livingHeroes[0] = 0;
            endPhase(60);
            return;
          }
          int pos = 0;
          int count = 0;
          for (int j = 0; j < heroUnits.length; j++) {
            livingHeroes[(j + 1)] = -1;
            if (!deadFlags[heroUnits[j].type]) {
              count++;
            }
          }
          livingHeroes[0] = count;
          int next = 1;
          for (int j = 0; j < heroUnits.length; j++) {
            if (!deadFlags[heroUnits[j].type]) {
              livingHeroes[(next++)] = j;
            }
          }
        }
        // Each running status loses one turn; at 0 its level and value are cleared. Example: 2
        // turns go to 1 now, then to 0 next turn.
        for (int i = 0; i < allyBuffTurns[heroUnits[activeHero].slot].length; i++) {
          if (allyBuffTurns[heroUnits[activeHero].slot][i] > 0) {
            allyBuffTurns[heroUnits[activeHero].slot][i]--;
            if (allyBuffTurns[heroUnits[activeHero].slot][i] <= 0) {
              allyBuffTurns[heroUnits[activeHero].slot][i] = 0;
              allyBuffLevels[heroUnits[activeHero].slot][i] = 0;
              allyBuffValues[heroUnits[activeHero].slot][i] = 0;
            }
          }
        }
        // Recomputed every turn: a defending member starts its next wait at half the full gauge (500 of 1000), and 0 when not
        // defending.
        if (defendFlags[heroUnits[activeHero].slot]) {
          actionGauge[heroUnits[activeHero].slot] = heroUnits[activeHero].maxGauge / 2;
        } else {
          actionGauge[heroUnits[activeHero].slot] = 0;
        }
      }
      // the same for the last enemy
      if (activeMonster >= 0) {
        if (monsterHpRegenOn) {
          monsterUnits[activeMonster].hp += monsterHpRegen;
          if (monsterUnits[activeMonster].hp >= monsterUnits[activeMonster].maxHp) {
            monsterUnits[activeMonster].hp = monsterUnits[activeMonster].maxHp;
          }
        }
        if (monsterMpRegenOn) {
          monsterUnits[activeMonster].mp += monsterMpRegen;
          if (monsterUnits[activeMonster].mp >= monsterUnits[activeMonster].maxMp) {
            monsterUnits[activeMonster].mp = monsterUnits[activeMonster].maxMp;
          }
        }
        if (enemyBuffTurns[activeMonster][buffSlotA] > 0) {
          monsterUnits[activeMonster].hp -= monsterPoisonDamage;
        }
        // An enemy killed by poison is marked dead and removed from the alive list, with the same
        // compaction as in phase 53.
        if (monsterUnits[activeMonster].hp <= 0) {
          monsterUnits[activeMonster].dead = true;
          aliveMonsters[0]--;
          if (aliveMonsters[0] <= 0) {
            endPhase(60);
            return;
          }
          int listPos = -1;
          int enemy = activeMonster;
          for (int j = 1; j <= aliveMonsters[0] + 1; j++) {
            if (aliveMonsters[j] == enemy) {
              listPos = j;
              break;
            }
          }
          if (listPos >= 0) {
            for (int j = listPos; j < aliveMonsters[0] + 1; j++) {
              aliveMonsters[j] = aliveMonsters[(j + 1)];
            }
          }
          aliveMonsters[(aliveMonsters[0] + 1)] = -1;
        }
        // Enemy statuses count down the same way as the player's.
        for (int i = 0; i < enemyBuffTurns[activeMonster].length; i++) {
          if (enemyBuffTurns[activeMonster][i] > 0) {
            enemyBuffTurns[activeMonster][i]--;
            if (enemyBuffTurns[activeMonster][i] <= 0) {
              enemyBuffTurns[activeMonster][i] = 0;
              enemyBuffLevels[activeMonster][i] = 0;
              enemyBuffValues[activeMonster][i] = 0;
            }
          }
        }
        monsterGauges[activeMonster] = 0;
      }
      // Clears the battle message and calls resetTurnEffects(0), closing the turn.
      statusText = null;
      resetTurnEffects(0);
      return;
    default:
      break;
    }
  }

/*
 * Holds the state and helpers of a battle and party screen: per-character stat arrays indexed by
 * character, ally and enemy buff tables, and selection state shared across methods through static
 * fields. loadSpellEffect loads a skill animation and copies its timing and flash settings from the
 * skill table into instance fields. moveSelection and clearSelection move and clear the selected
 * flag on enemy and ally units and keep statusText in step with the selection. levelUp and
 * applyEquipEffects change the same stat arrays, one through random per-level gains with range
 * clamps and the other by adding and removing item bonuses per equipment slot. buildEquipMenu then
 * lists a character's slot contents through wornEquip.
 */
// Game screen: skill animation setup, unit selection, levelling and equipment stats.


    /**
     * Reads columns 11 to 17 of the skill table for skillIndex, so the index must be valid for
     * both skillEffects and that table.
     */
    private void loadSpellEffect(int skillIndex) {
        this.effectLoaded = false;
        // Both resource paths come from the same skillEffects entry, so the layout file and the
        // image always belong to the same skill.
        spellEffect = new ScoreBoard("/sk" + skillEffects[skillIndex] + ".asp",
                "/sk" + skillEffects[skillIndex] + ".png");
        this.frameCount = 0;

        this.stepTicks = 0;
        // phase, effectLength, ticksPerStep, travelSteps, flashCode, iconCount and effectSide are read
        // straight from the table with no range checks.
        this.phase = skillValue(skillIndex, 11);
        this.effectLength = skillValue(skillIndex, 12);
        this.ticksPerStep = skillValue(skillIndex, 13);
        this.travelSteps = skillValue(skillIndex, 14);
        this.flashCode = skillValue(skillIndex, 15);
        this.iconCount = skillValue(skillIndex, 16);
        this.effectSide = skillValue(skillIndex, 17);
        this.stepTurns = 0;
        // Only phase 1 sets landingFrame, for example to 4 * 3 = 12 for a ticksPerStep of 4 and
        // travelSteps of 3; other phases keep whatever landingFrame held before.
        if (this.phase == 1) {
            this.landingFrame = this.ticksPerStep * this.travelSteps;
        }
        // flashCode n and n + 10 pick the same fixed color for n from 1 to 8; any other value
        // leaves flashColor at its previous value.
        switch (this.flashCode) {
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
        this.effectLoaded = true;
    }

    /**
     * Levels are cumulative: 0 or more clears the flags, active ids and gain counters, 1 or more
     * also clears the buff tables, and a negative scope changes nothing.
     */
    private void resetTurnEffects(int scope) {
        if (scope >= 0) {
            monsterMpRegenOn = false;
            monsterHitsAll = false;
            monsterHpRegenOn = false;
            heroMpRegenOn = false;
            heroHitsAll = false;
            heroHpRegenOn = false;

            // -1 marks that no hero or monster is active, matching the initial values of these
            // fields.
            activeMonster = -1;
            activeHero = -1;
            monsterHpRegen = 0;
            monsterMpRegen = 0;
            mpGain = 0;
            hpGain = 0;
        }
        // Clears defendFlags and each row of the three ally tables, walking the columns by the
        // length of each allyBuffTurns row.
        if (scope >= 1) {
            int i = 0;
            while (i < 3) {
                defendFlags[i] = false;

                int c = 0;
                while (c < allyBuffTurns[i].length) {
                    allyBuffLevels[i][c] = 0;
                    allyBuffTurns[i][c] = 0;
                    allyBuffValues[i][c] = 0;
                    c += 1;
                }

                i += 1;
            }
            // The enemy pass clears defendFlags a second time, which does no harm because both loops
            // only set it to false.
            int row = 0;
            while (row < 3) {
                defendFlags[row] = false;

                int col = 0;
                while (col < enemyBuffTurns[row].length) {
                    enemyBuffLevels[row][col] = 0;
                    enemyBuffTurns[row][col] = 0;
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
    private void moveSelection(Unit[] units, int keyCode) {

        if (selectedSlot < 0) {
            return;
        }
        boolean flag;
        switch (keyCode) {
            // The old entry is deselected before the search, so exactly one entry is selected when
            // the loop stops.
            case 1:
            case 50:
                units[selectedSlot].selected = false;
                flag = true;
                while (flag) {
                    --selectedSlot;
                    // Wrapping by length: stepping back from 0 goes to units.length - 1.
                    if (selectedSlot < 0) {
                        selectedSlot = units.length - 1;
                    }
                    // In hero mode, entries whose type is flagged in deadFlags are skipped
                    // unless allowFallen is set, and the name comes from NameTable.heroNames for
                    // that type.
                    if (targetParty) {
                        if (deadFlags[heroUnits[selectedSlot].type] && !allowFallen) {
                            continue;
                        }
                        units[selectedSlot].selected = true;
                        statusText = NameTable.heroNames[heroUnits[selectedSlot].type];
                        flag = false;
                        continue;
                    }
                    // In monster mode, entries marked dead are skipped, and statusText is the monster's
                    // name, a space, the level and a fixed suffix.
                    if (!units[selectedSlot].dead) {
                        units[selectedSlot].selected = true;
                        statusText = monsterUnits[selectedSlot].name + " " + monsterUnits[selectedSlot].level + "级";
                        flag = false;
                    }
                }
                break;
            // Mirrors the backward case: stepping past the last entry wraps to 0.
            case 2:
            case 56:
                units[selectedSlot].selected = false;
                flag = true;
                while (flag) {
                    ++selectedSlot;
                    if (selectedSlot > units.length - 1) {
                        selectedSlot = 0;
                    }
                    if (targetParty) {
                        if (deadFlags[heroUnits[selectedSlot].type] && !allowFallen) {
                            continue;
                        }
                        units[selectedSlot].selected = true;
                        statusText = NameTable.heroNames[heroUnits[selectedSlot].type];
                        flag = false;
                        continue;
                    }
                    if (!units[selectedSlot].dead) {
                        units[selectedSlot].selected = true;
                        statusText = monsterUnits[selectedSlot].name + " " + monsterUnits[selectedSlot].level + "级";
                        flag = false;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With keepSlot false, monster selection ends and selectedSlot goes back to -1; with keepSlot true,
     * selectedSlot stays and only the display flags change, depending on which menu is open.
     */
    private void clearSelection(boolean keepSlot) {
        statusText = null;
        // When targetAll is false, selectedSlot must be a valid monster index here, since it is used
        // without a check.
        if (!keepSlot) {
            if (targetAll) {
                int index = 0;
                while (index < monsterUnits.length) {
                    monsterUnits[index].selected = false;
                    ++index;
                }
            } else {
                // Only the monster at selectedSlot is deselected, so any other selected monsters keep
                // their flags.
                monsterUnits[selectedSlot].selected = false;
            }
            selectedSlot = -1;
        } else {
            // skillMenu is tested before itemMenu; when both are null, nothing is deselected and
            // only statusText is cleared.
            if (skillMenu != null) {
                if (targetParty) {
                    int i = 0;
                    while (i < heroUnits.length) {
                        // Every hero except the one at heroQueue[0] loses its flag, so the
                        // acting hero stays highlighted.
                        if (heroQueue[0] != i) {
                            heroUnits[i].selected = false;
                        }
                        ++i;
                    }
                    return;
                }
                if (targetAll) {
                    int i = 0;
                    while (i < monsterUnits.length) {
                        monsterUnits[i].selected = false;
                        ++i;
                    }
                    return;
                }
                monsterUnits[selectedSlot].selected = false;
                return;
            }
            // The item menu always works on heroes and keeps heroQueue[0] selected in the same
            // way.
            if (itemMenu != null) {
                int index = 0;
                while (index < heroUnits.length) {
                    if (heroQueue[0] != index) {
                        heroUnits[index].selected = false;
                    }
                    ++index;
                }
            }
        }
    }

    /**
     * Computes n^3 + 2n^2 + 10 from the level in heroLevels; for level 5 this gives 125 + 50 + 10
     * = 185, and for 99 it gives 989,623.
     */
    private int calcExpNeeded(int charIndex) {
        return heroLevels[charIndex] * heroLevels[charIndex] * heroLevels[charIndex] + 2 * heroLevels[charIndex] * heroLevels[charIndex] + 10;
    }

    /**
     * Order matters: the old threshold moves to expValues, then the level rises, and only then is
     * the new threshold computed from the new level. Going from level 4 to 5 stores 138 and sets
     * nextLevelExp to 185.
     */
    private void levelUp(int charIndex) {
        expValues[charIndex] = nextLevelExp[charIndex];

        // Capped at 99 right away so calcExpNeeded never sees a higher level.
        heroLevels[charIndex] += 1;
        if (heroLevels[charIndex] > 99) {
            heroLevels[charIndex] = 99;
        }

        nextLevelExp[charIndex] = this.calcExpNeeded(charIndex);
        // Gains are drawn in this order: maxHp, maxMp, attack, defense, dodge, agility, hit,
        // critChance; the order of the stat updates below matches this.
        int[] gains = new int[8];
        // Indices 0 to 4 all draw from the same ranges; any other index falls through to default
        // and keeps all gains at 0, so only the threshold and level change.
        switch (charIndex) {
            case 0:
                gains[0] = randomRange(28, 30);
                gains[1] = randomRange(10, 15);
                gains[2] = randomRange(8, 10);
                gains[3] = randomRange(8, 10);
                gains[4] = randomRange(20, 50);
                gains[5] = randomRange(3, 5);
                gains[6] = randomRange(50, 80);
                gains[7] = randomRange(30, 50);
                break;
            case 1:
                gains[0] = randomRange(28, 30);
                gains[1] = randomRange(10, 15);
                gains[2] = randomRange(8, 10);
                gains[3] = randomRange(8, 10);
                gains[4] = randomRange(20, 50);
                gains[5] = randomRange(3, 5);
                gains[6] = randomRange(50, 80);
                gains[7] = randomRange(30, 50);
                break;
            case 2:
                gains[0] = randomRange(28, 30);
                gains[1] = randomRange(10, 15);
                gains[2] = randomRange(8, 10);
                gains[3] = randomRange(8, 10);
                gains[4] = randomRange(20, 50);
                gains[5] = randomRange(3, 5);
                gains[6] = randomRange(50, 80);
                gains[7] = randomRange(30, 50);
                break;
            case 3:
                gains[0] = randomRange(28, 30);
                gains[1] = randomRange(10, 15);
                gains[2] = randomRange(8, 10);
                gains[3] = randomRange(8, 10);
                gains[4] = randomRange(20, 50);
                gains[5] = randomRange(3, 5);
                gains[6] = randomRange(50, 80);
                gains[7] = randomRange(30, 50);
                break;
            case 4:
                gains[0] = randomRange(28, 30);
                gains[1] = randomRange(10, 15);
                gains[2] = randomRange(8, 10);
                gains[3] = randomRange(8, 10);
                gains[4] = randomRange(20, 50);
                gains[5] = randomRange(3, 5);
                gains[6] = randomRange(50, 80);
                gains[7] = randomRange(30, 50);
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
        critChance[charIndex] += gains[7];

        // Clamps: maxHp 1..9999, maxMp and attack and defense 0..9999, dodge 0..6000, hit and
        // critChance 1..10000, agility 1..900, and the level 0..99 again.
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
        if (critChance[charIndex] > 10000) {
            critChance[charIndex] = 10000;
        } else if (critChance[charIndex] < 1) {
            critChance[charIndex] = 1;
        }
        if (expValues[charIndex] > 1000000) {
            expValues[charIndex] = 1000000;
        } else if (expValues[charIndex] < 0) {
            expValues[charIndex] = 0;
        }
        if (heroLevels[charIndex] > 99) {
            heroLevels[charIndex] = 99;
        } else if (heroLevels[charIndex] < 0) {
            heroLevels[charIndex] = 0;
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
        list.layout();
        list.open();
        list.closable = false;
        return list;
    }

    /**
     * The second parameter is never read; the effect comes only from the random rolls.
     */
    private static void turnRandomly(Actor target, int unused) {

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
                target.turn(3);
                break;
            case 2:
                target.turn(1);
                break;
            case 3:
                target.turn(2);
                break;
            case 4:
                target.turn(4);
                break;
            default:
                break;
        }
    }

    /**
     * Linear search on the first column; it returns the first matching row, so with duplicate ids
     * later rows are never found, and it returns -1 when nothing matches or the array is empty.
     */
    private static int indexOfEntry(int[][] bagRows, int id) {
        int i = 0;
        while (i < bagRows.length) {
            if (bagRows[i][0] == id) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    // Effect types: the tens digit picks the first stat and the units digit the second
    // (1 maxHp, 2 maxMp, 3 attack, 4 defense, 5 agility, 6 hit, 7 dodge, 8 critChance; 0 none).
    private void applyEquipEffects(int charIndex, int equipRow, int slot) {

        // Moves a character's stats from the item in this slot to equipRow: the old item's flat
        // bonuses and effects are subtracted and the slot is wiped, then the new item's row is
        // copied in and added. Passing -1 as equipRow only unequips.
        int index;

        int effectCount;
        // An id of -1 in column 0 marks an empty slot, so there is nothing to take back.
        if (wornEquip[charIndex][slot][0] != -1) {
            maxHp[charIndex] -= wornEquip[charIndex][slot][6];
            maxMp[charIndex] -= wornEquip[charIndex][slot][7];
            attack[charIndex] -= wornEquip[charIndex][slot][8];
            defense[charIndex] -= wornEquip[charIndex][slot][9];
            agility[charIndex] -= wornEquip[charIndex][slot][10];
            hit[charIndex] -= wornEquip[charIndex][slot][11];
            dodge[charIndex] -= wornEquip[charIndex][slot][12];
            critChance[charIndex] -= wornEquip[charIndex][slot][13];

            // Column 3 gives how many leading wornSockets entries to read; removal reuses the same
            // stored effect ids that were added at equip time, so the subtraction exactly undoes
            // the addition.
            effectCount = wornEquip[charIndex][slot][3];
            if (effectCount > 0) {
                int effectSlot = 0;
                while (effectSlot < effectCount) {
                    index = wornSockets[charIndex][slot][effectSlot];
                    // Negative effect ids are skipped. Effect types with no case here, such as 11,
                    // 19 or pairs with the higher stat first, change nothing on removal and on
                    // equip alike.
                    if (index >= 0) {
                        int effectType = itemData(index, 2);
                        int value1 = itemData(index, 4);
                        int value2 = itemData(index, 5);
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
                                critChance[charIndex] -= value2;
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
                                critChance[charIndex] -= value2;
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
                                critChance[charIndex] -= value2;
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
                                critChance[charIndex] -= value2;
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
                                critChance[charIndex] -= value2;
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
                                critChance[charIndex] -= value2;
                                break;
                            case 70:
                                dodge[charIndex] -= value1;
                                break;
                            case 78:
                                dodge[charIndex] -= value1;
                                critChance[charIndex] -= value2;
                                break;
                            case 80:
                                critChance[charIndex] -= value1;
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
            while (index < wornEquip[charIndex][slot].length) {
                wornEquip[charIndex][slot][index] = -1;
                ++index;
            }
            index = 0;
            while (index < wornSockets[charIndex][slot].length) {
                wornSockets[charIndex][slot][index] = -1;
                ++index;
            }
        }
        // equipRow indexes equipBag and bagSockets directly, so it must be a valid row in both.
        if (equipRow != -1) {
            index = 0;
            // The item's whole row is copied, including the id in column 0, the effect count in
            // column 3 and the flat bonuses in columns 6 to 13.
            while (index < equipBag[equipRow].length) {
                wornEquip[charIndex][slot][index] = equipBag[equipRow][index];
                index += 1;
            }
            int effectIndex = 0;
            while (effectIndex < bagSockets[equipRow].length) {
                wornSockets[charIndex][slot][effectIndex] = bagSockets[equipRow][effectIndex];
                effectIndex += 1;
            }
            // Columns 6 to 13 are added in the same stat order the removal subtracts: maxHp,
            // maxMp, attack, defense, agility, hit, dodge, critChance.
            maxHp[charIndex] += wornEquip[charIndex][slot][6];
            maxMp[charIndex] += wornEquip[charIndex][slot][7];
            attack[charIndex] += wornEquip[charIndex][slot][8];
            defense[charIndex] += wornEquip[charIndex][slot][9];
            agility[charIndex] += wornEquip[charIndex][slot][10];
            hit[charIndex] += wornEquip[charIndex][slot][11];
            dodge[charIndex] += wornEquip[charIndex][slot][12];
            critChance[charIndex] += wornEquip[charIndex][slot][13];

            // The same effect decoding as removal, with signs reversed. For example, type 13 with
            // value1 20 and value2 5 adds 20 to maxHp and 5 to attack, and unequipping takes off
            // the same amounts.
            effectCount = wornEquip[charIndex][slot][3];
            if (effectCount > 0) {
                int effectSlot = 0;
                while (effectSlot < effectCount) {
                    index = wornSockets[charIndex][slot][effectSlot];
                    if (index >= 0) {
                        int effectType = itemData(index, 2);
                        int value1 = itemData(index, 4);
                        int value2 = itemData(index, 5);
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
                                critChance[charIndex] += value2;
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
                                critChance[charIndex] += value2;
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
                                critChance[charIndex] += value2;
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
                                critChance[charIndex] += value2;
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
                                critChance[charIndex] += value2;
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
                                critChance[charIndex] += value2;
                                break;
                            case 70:
                                dodge[charIndex] += value1;
                                break;
                            case 78:
                                dodge[charIndex] += value1;
                                critChance[charIndex] += value2;
                                break;
                            case 80:
                                critChance[charIndex] += value1;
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
     * Lists the eight equipment slots of the character indexed by selectedHero, in slot order,
     * into a fresh wornEquipMenu that replaces the previous one.
     */
    private void buildEquipMenu() {

        int slot;
        String[] names = new String[8];
        slot = 0;
        while (slot < names.length) {
            // A negative item id marks an empty slot and shows a fixed placeholder; any other id
            // is looked up in equipNames.
            if (wornEquip[selectedHero][slot][0] < 0) {
                names[slot] = "\u672a\u88c5\u5907";
            } else {
                names[slot] = equipNames[wornEquip[selectedHero][slot][0]];
            }
            ++slot;
        }
        // Eight rows at 0,0 with a width of 88; the frame is turned off and refresh is called
        // before the menu is shown.
        wornEquipMenu = new Menu(null, names, 0, 0, names.length, 1, 88);
        wornEquipMenu.framed = false;
        wornEquipMenu.refresh();
    }

/*
 * Runs parts of the game's main screen: it builds item and recipe menus from inventory tables,
 * works out stat previews and colours for comparing equipment, draws buff and debuff icons over
 * units, draws framed panels and text pages, and prepares a purchase dialog. The menu builders
 * fill arrays such as itemMenuIds and recipeIds that line up row for row with the menu labels.
 * They then set the byte state field to a screen code that other code dispatches on. The stat
 * helpers all read equipChoice, wornEquipMenu, equipBag, wornEquip, wornSockets and selectedHero, so those
 * menus must exist and have a selection before the helpers run.
 */

// The game's main screen. This part covers the item and compose menus, stat text
// and colours, the unit icon and panel drawing, and the purchase dialog. Used here,
// declared with the rest of the class:
//   private static int findSlot(int[][] rows, int value)

  // Drops the last digit of value and shows the rest with the given number of decimals.
  static String formatDecimal(int value, int decimals) {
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
     * Returns false when monsterUnits[index].type is in the fixed list and true otherwise; index must be
     * a valid position in monsterUnits.
     */
    static boolean isBuyable(int index) {
        int[] excluded = {
                20, 26, 29, 36, 39, 47, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64
        };
        for (int n = 0; n < excluded.length; ++n) {
            if (excluded[n] == monsterUnits[index].type) {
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
        for (int row = 0; row < itemBag.length; ++row) {
            if (itemBag[row][1] > 0 && (GameBase.itemData(itemBag[row][0], 1) == 0 || GameBase.itemData(itemBag[row][0], 1) == 1 || GameBase.itemData(itemBag[row][0], 1) == 9 || GameBase.itemData(itemBag[row][0], 1) == 10)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes two passes over itemBag: the first counts matching rows so the arrays can be sized
     * exactly, and the second fills labels and itemMenuIds at the same position.
     */
    private void showItemMenu()
    {
        int count = 0;
        for (int row = 0; row < itemBag.length; ++row) {
            if ((itemBag[row][1] > 0) && (GameBase.itemData(itemBag[row][0], 1) == 0 || GameBase.itemData(itemBag[row][0], 1) == 9 || GameBase.itemData(itemBag[row][0], 1) == 10 || GameBase.itemData(itemBag[row][0], 1) == 1)) {
                ++count;
            }
        }
        String[] labels = new String[count];
        // itemMenuIds[i] is the item id shown in menu row i, so selection handling can map a menu
        // row back to an item.
        itemMenuIds = new int[count];
        int pos = 0;
        for (int row = 0; row < itemBag.length; ++row) {
            if ((itemBag[row][1] > 0) && (GameBase.itemData(itemBag[row][0], 1) == 0 || GameBase.itemData(itemBag[row][0], 1) == 9 || GameBase.itemData(itemBag[row][0], 1) == 10 || GameBase.itemData(itemBag[row][0], 1) == 1)) {
                labels[pos] = new StringBuffer().append(GameBase.drugNames[itemBag[row][0]]).append(" ×").append(itemBag[row][1]).toString();
                itemMenuIds[pos] = itemBag[row][0];
                pos++ ;
            }
        }
        this.itemMenu = new Menu(null, labels, 2, 230, 3, 1, 228);
        this.itemMenu.rowHeight = 26;
        this.labelIndex = 0;
        // Reads itemMenuIds[0] without a check, so an empty filtered list throws here; only call
        // this after hasUsableItem() returns true.
        NameTable.describeItem(itemMenuIds[0]);
        this.commandMenu.active = false;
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
    private static String[] describeIngredients(int id) {
        int row = 0;
        String text = "";
        while (row < Recipes.products.length) {
            if (Recipes.products[row] == id) {
                for (int n = 0; n < Recipes.ingredients[row].length; ++n) {
                    String part = text;
                    text = new StringBuffer().append(part).append(GameBase.drugNames[Recipes.ingredients[row][n]]).toString();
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
    private int countCraftable(int recipe) {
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
        int stockCategory = GameBase.itemData(itemId, 1);
        int rowA = 0;
        switch (stockCategory) {
            case 0:
            case 1:
            case 5:
            case 6:
            case 7:
            case 9: {
                int slot;
                // findSlot returns a negative index when the id has no row, which is treated as
                // zero stock.
                if ((slot = findSlot(this.itemBag, itemId)) >= 0) {
                    stock = this.itemBag[slot][1];
                } else {
                    stock = 0;
                }
                break;
            }
            case 2:
            case 4: {
                int slot;
                if ((slot = findSlot(materialBag, itemId)) >= 0) {
                    stock = materialBag[slot][1];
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
                if ((slot = findSlot(this.questBag, itemId)) >= 0) {
                    stock = this.questBag[slot][1];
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
     * Lists only the recipes flagged in Recipes.known. recipeIds maps each menu row to its
     * recipe index. For the first row, ingredientLines, productStock and craftableCount are preset to
     * the ingredient text, the product's current stock and the craftable count.
     */
    private void showComposeMenu()
    {
        int count = 0;
        recipeIds = null;
        for (int recipe = 0; recipe < Recipes.known.length; ++recipe) {
            if (Recipes.known[recipe]) {
                ++count;
            }
        }
        if (count != 0) {
            String[] labels = new String[count];
            recipeIds = new int[count];
            int pos = 0;
            for (int recipe = 0; recipe < Recipes.known.length; ++recipe) {
                if (Recipes.known[recipe]) {
                    recipeIds[pos] = recipe;
                    labels[pos] = GameBase.drugNames[Recipes.products[recipe]];
                    pos++ ;
                }
            }
            // framed is set to false before open() so the list opens without its frame.
            recipeMenu = new Menu(null, labels, 10, 9, 3, 1, 110);
            recipeMenu.framed = false;
            recipeMenu.open();
            ingredientLines = describeIngredients(Recipes.products[recipeIds[0]]);
            productStock = getStock(Recipes.products[recipeIds[0]]);
            craftableCount = countCraftable(recipeIds[0]);
            state = 59;
        } else {
            // With no known recipe, a title-only menu is shown, and -1 with null labels marks that
            // there is no selection; both branches enter screen code 59.
            recipeMenu = new Menu("不会合成", null, 10, 9, 3, 1, 110);
            recipeMenu.framed = false;
            ingredientLines = null;
            productStock = -1;
            craftableCount = -1;
            recipeMenu.open();
            state = 59;
        }
    }

    /**
     * Copies the worn equipment in wornSlot into the first row of equipBag whose id
     * column 0 is negative, which marks a free row. Socket data goes into the matching bagSockets
     * row. When every row is taken, nothing is copied.
     */
    private void copyWornToBag(int wornSlot) {
        int freeSlot = -1;
        for (int row = 0; row < equipBag.length; ++row) {
            if (equipBag[row][0] < 0) {
                freeSlot = row;
                break;
            }
        }
        if (freeSlot >= 0) {
            // Copies 14 columns: column 0 is the equipment id and columns 6 onward are the
            // per-stat values read as stat + 6 elsewhere.
            for (int n = 0; n < 14; ++n) {
                equipBag[freeSlot][n] = wornEquip[selectedHero][wornSlot][n];
            }
            for (int n = 0; n < bagSockets[freeSlot].length; ++n) {
                bagSockets[freeSlot][n] = wornSockets[selectedHero][wornSlot][n];
            }
        }
    }

    /**
     * Builds the preview value as the base stat for selectedHero, plus the selected stock item's
     * column stat + 6 and socket bonus, minus the equipped item's column and bonus. For example,
     * attack 50 with a new +12 item replacing a +8 one shows "54". Stats 5 to 7 go through
     * formatDecimal with one decimal, so a stored 1234 shows as "12.3".
     */
    private String getStatText(int stat) {
        int bonus = 0;
        if ((this.equipChoiceIndices[this.equipChoice.getSelected()] + sumBonus(0, stat)) >= 0) {
            bonus += equipBag[equipChoiceIndices[equipChoice.getSelected()]][stat + 6] + this.sumBonus(0, stat);
        }
        if ((0 <= wornEquip[selectedHero][this.wornEquipMenu.getSelected()][0] + this.sumBonus(1, stat))) {
            bonus -= wornEquip[selectedHero][this.wornEquipMenu.getSelected()][stat + 6] + this.sumBonus(1, stat);
        }
        switch (stat) {
            default:
                return "";
            case 0:
                return new StringBuffer().append(maxHp[selectedHero] + bonus).append("").toString();
            case 1:
                return new StringBuffer().append(maxMp[selectedHero] + bonus).append("").toString();
            case 2:
                return new StringBuffer().append(attack[selectedHero] + bonus).append("").toString();
            case 3:
                return new StringBuffer().append(defense[selectedHero] + bonus).append("").toString();
            case 4:
                return new StringBuffer().append(agility[selectedHero] + bonus).append("").toString();
            case 5:
                return formatDecimal(hit[selectedHero] + bonus, 1);
            case 6:
                return formatDecimal(dodge[selectedHero] + bonus, 1);
            case 7:
                return formatDecimal(critChance[selectedHero] + bonus, 1);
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
            if (0 < wornEquip[selectedHero][this.wornEquipMenu.getSelected()][stat + 6]) {
                return 16711680;
            }
            return 0;
        }
        if ((equipBag[equipChoiceIndices[equipChoice.getSelected()]][stat + 6] + this.sumBonus(0, stat)) > (wornEquip[selectedHero][this.wornEquipMenu.getSelected()][stat + 6] + this.sumBonus(1, stat))) {
            color = 65280;
        } else if ((equipBag[equipChoiceIndices[equipChoice.getSelected()]][stat + 6] + this.sumBonus(0, stat)) == (wornEquip[selectedHero][this.wornEquipMenu.getSelected()][stat + 6] + this.sumBonus(1, stat))) {
            color = 0;
        } else {
            color = 16711680;
        }
        return color;
    }

    /**
     * side 0 reads the item selected in equipChoice and its sockets in bagSockets; any other side
     * reads the item equipped in the wornEquipMenu row from wornEquip and wornSockets. equipData column 3
     * gives the number of socket entries to scan, and negative socket ids are skipped.
     */
    private int sumBonus(int side, int stat) {
        int count = 0;
        int bonus = 0;
        if (side == 0) {
            // Only rows after the first are treated as a real item here, so choice row 0 always
            // contributes no bonus.
            if (this.equipChoice.getSelected() > 0) {
                if (equipBag[equipChoiceIndices[equipChoice.getSelected()]][0] < 0) {
                    count = 0;
                } else {
                    count = GameBase.equipData(equipBag[equipChoiceIndices[equipChoice.getSelected()]][0], 3);
                }
            } else {
                count = 0;
            }
        } else if (wornEquip[selectedHero][this.wornEquipMenu.getSelected()][0] < 0) {
            count = 0;
        } else {
            count = GameBase.equipData(wornEquip[selectedHero][this.wornEquipMenu.getSelected()][0], 3);
        }
        if (count == 0) {
            return 0;
        }
        for (int socketIndex = 0; socketIndex < count; ++socketIndex) {
            int id = 0;
            if (side == 0) {
                id = bagSockets[equipChoiceIndices[equipChoice.getSelected()]][socketIndex];
            } else {
                id = wornSockets[selectedHero][this.wornEquipMenu.getSelected()][socketIndex];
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
     * Treats taskTexts[0] as the title and the later non-empty entries as body lines joined with
     * newlines. Both are wrapped to width 190 and shown under screen code 61. When all entries are
     * empty, a fixed message fills both the title and the body.
     */
    private void showTasks() {
        int count = 0;

        for (int n = 0; n < taskTexts.length; ++n) {
            if (taskTexts[n].compareTo("") != 0) {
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
            for (int n = 1; n < taskTexts.length; ++n) {
                if (taskTexts[n].compareTo("") != 0) {
                    lines[pos] = taskTexts[n];
                    pos++;
                }
            }
            StringBuffer body = new StringBuffer("");
            for (int n = 0; n < lines.length; ++n) {
                body.append(lines[n]);
                body.append("\n");
            }
            this.taskTitleLines = GameBase.wrapText(taskTexts[0], 190);
            this.bodyLines = GameBase.wrapText(body.toString(), 190);
            this.state = 61;
        } else {
            this.taskTitleLines = GameBase.wrapText("\u5f53\u524d\u65e0\u4efb\u52a1", 190);
            this.bodyLines = GameBase.wrapText("\u5f53\u524d\u65e0\u4efb\u52a1", 190);
            this.state = 61;
        }
    }

    /**
     * First rebuilds the flag rows for the unit: buffFlags[unit][0..5] marks positive buff values,
     * debuffFlags[unit][0..5] marks negative ones, and debuffFlags[unit][6..7] marks positive buff
     * kinds. Units 0 to 2 read the ally tables and 3 to 5 read the enemy tables at unit - 3. The
     * flags are then drawn, and the per-unit rows and cursors must have at least six entries.
     */
    private void drawUnitIcons(Graphics g, int index) {
        int unit = index;
        GameScreen self = this;
        if (unit < 3) {
            for (int n = 0; n < 6; ++n) {
                ((GameScreen) self).buffFlags[unit][n] = false;
                if (allyBuffValues[unit][n] > 0) {
                    ((GameScreen) self).buffFlags[unit][n] = true;
                }
            }

            for (int n = 0; n < 6; ++n) {
                ((GameScreen) self).debuffFlags[unit][n] = false;
                if (allyBuffValues[unit][n] < 0) {
                    ((GameScreen) self).debuffFlags[unit][n] = true;
                }
            }

            ((GameScreen) self).debuffFlags[unit][6] = false;
            if (allyBuffTurns[unit][6] > 0) {
                ((GameScreen) self).debuffFlags[unit][6] = true;
            }
            ((GameScreen) self).debuffFlags[unit][7] = false;
            if (allyBuffTurns[unit][7] > 0) {
                ((GameScreen) self).debuffFlags[unit][7] = true;
            }
        } else {
            for (int n = 0; n < 6; ++n) {
                ((GameScreen) self).buffFlags[unit][n] = false;
                if (enemyBuffValues[unit - 3][n] > 0) {
                    ((GameScreen) self).buffFlags[unit][n] = true;
                }
            }

            for (int n = 0; n < 6; ++n) {
                ((GameScreen) self).debuffFlags[unit][n] = false;
                if (enemyBuffValues[unit - 3][n] < 0) {
                    ((GameScreen) self).debuffFlags[unit][n] = true;
                }
            }

            ((GameScreen) self).debuffFlags[unit][6] = false;
            if (enemyBuffTurns[unit - 3][6] > 0) {
                ((GameScreen) self).debuffFlags[unit][6] = true;
            }
            ((GameScreen) self).debuffFlags[unit][7] = false;
            if (enemyBuffTurns[unit - 3][7] > 0) {
                ((GameScreen) self).debuffFlags[unit][7] = true;
            }
        }
        // Indices below 3 draw every set flag at once, placed by heroUnits[index]. The positive
        // flags sit in a 3 by 2 grid and the debuffFlags flags in a 4 by 2 grid, with 9-pixel cells
        // above the unit; nothing is drawn for a unit whose deadFlags entry is set.
        if (index < 3) {
            for (int n = 0; n < 6; ++n) {
                if (self.buffFlags[index][n] && !deadFlags[index]) {
                    GameBase.drawImage(g, (Image) buffIcons.elementAt(n), heroUnits[index].posX - heroUnits[index].offsetX + 5 + (9 * (n % 3)), heroUnits[index].posY + heroUnits[index].offsetY - heroUnits[index].height - 18 + (9 * (n / 3)));
                }
            }

            for (int n = 0; n < 8; ++n) {
                if (self.debuffFlags[index][n] && !deadFlags[index]) {
                    GameBase.drawImage(g, (Image) debuffIcons.elementAt(n), heroUnits[index].posX - heroUnits[index].offsetX + 5 + (9 * (n % 4)), heroUnits[index].posY + heroUnits[index].offsetY - heroUnits[index].height - 18 + (9 * (n / 4)));
                }
            }
        } else {
            // Indices 3 to 5 are placed by monsterUnits[index - 3] and show only one icon from each
            // group per call. That icon changes from call to call, so repeated redraws cycle
            // through the active effects.
            if (index >= 3 && index < 6 && !monsterUnits[index - 3].dead) {
                int[] buffCounts = new int[3];
                int[] debuffCounts = new int[3];
                for (int n = 0; n < 6; ++n) {
                    if (self.buffFlags[index][n]) {
                        int[] counter;
                        int slot;
                        counter = buffCounts;
                        slot = index - 3;
                        counter[slot] += 1;
                    }
                }

                for (int n = 0; n < 8; ++n) {
                    if (self.debuffFlags[index][n]) {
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
                    cursors = self.buffIconCursor;
                    cursorSlot = index;
                    cursors[cursorSlot] += 1;
                    // The cursor moves forward one and wraps at 6. The search then restarts at 0
                    // by setting n to -1 before the loop's increment. It always ends, because this
                    // branch runs only when at least one flag in the row is set.
                    if (cursors[cursorSlot] == 6) {
                        self.buffIconCursor[index] = 0;
                    }
                    for (int n = self.buffIconCursor[index]; n < 6; ++n) {
                        if (self.buffFlags[index][n]) {
                            self.buffIconCursor[index] = n;
                            break;
                        } else if (n == 5) {
                            n = -1;
                        }
                    }

                    if (self.buffIconCursor[index] >= 0 && !monsterUnits[index - 3].dead) {
                        GameBase.drawImage(g, (Image) buffIcons.elementAt(self.buffIconCursor[index]), monsterUnits[index - 3].posX - 9, monsterUnits[index - 3].posY - monsterUnits[index - 3].height - 9);
                    }
                }

                if (debuffCounts[index - 3] > 0) {
                    int[] cursors;
                    int cursorSlot;
                    cursors = self.debuffIconCursor;
                    cursorSlot = index;
                    cursors[cursorSlot] += 1;
                    // The same rotation as above, over the eight debuffFlags flags, wrapping at 8.
                    if (cursors[cursorSlot] == 8) {
                        self.debuffIconCursor[index] = 0;
                    }

                    for (int n = self.debuffIconCursor[index]; n < 8; ++n) {
                        if (self.debuffFlags[index][n]) {
                            self.debuffIconCursor[index] = n;
                            break;
                        } else if (n == 7) {
                            n = -1;
                        }
                    }

                    if (self.debuffIconCursor[index] >= 0) {
                        GameBase.drawImage(g, (Image) debuffIcons.elementAt(self.debuffIconCursor[index]), monsterUnits[index - 3].posX + 1, monsterUnits[index - 3].posY - monsterUnits[index - 3].height - 9);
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
	public final void drawTitleBar(Graphics g, int x, int y, int width) {
		int tiles = width / 21 + 1;

		g.setClip(x, y, width, 28);
		for (int n = 0; n < tiles; ++n) {
			g.drawImage(panelTile, x + 6 + n * 21, y + 2, 0);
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
        errorMessages = GameBase.wrapText(new StringBuffer().append(pendingText).append("\uff08\u60a8\u5df2\u7ecf\u7834\u89e3").append(dialog.failCount[dialog.equationIndex])
                .append("\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u7834\u89e3").append(dialog.maxTries - dialog.failCount[dialog.equationIndex])
                .append("\u6761\u77ed\u4fe1\u3002\uff09").toString(), GameBase.screenWidth - 40);
        state = 100;
    }

/*
 * Runs the game's script language: runCmd takes one script line, picks a command by its first
 * character and reads the numbered arguments through argString, argInt and argBool. Commands
 * mostly set shared fields rather than return values. state selects the screen mode that later
 * frames handle, scriptState and scriptIndex steer script progress, and busy marks work in
 * progress. Map commands fill tileData and upperTiles from mapData and keep mapData for later
 * tile edits. Party stats and item lists live in per-hero arrays and item tables, and several are
 * package-visible statics that other classes read.
 */

	// Executes one script line; its first character selects the command.
	private void runCmd(String command) {
		// A line ending in ':' does nothing when run, whatever its first character.
		if (command.charAt(command.length() - 1) == ':') {
			return;
		}
		switch (command.charAt(0)) {
			case '0': {
				// Message text is argument 1; resetting locationFrames starts the text from its
				// beginning.
				String text = argString(command, 1);
				busy = true;
				state = 19;
				locationFrames = 0;
				locationName = text;
				// scriptIndex goes back to 0, so the script position restarts from its first line.
				scriptIndex = 0;
				return;
			}

			case '1': {
				// The saved camera and player position replace the current ones only when
				// restoringSave is set, and the flag is cleared below so it applies once.
				if (restoringSave) {
					scrollX = savedScrollX;
					scrollY = savedScrollY;
					player.x = savedPlayerX;
					player.y = savedPlayerY;
					player.offsetX = savedOffsetX;
					player.offsetY = savedOffsetY;
					player.direction = savedDirection;
				}
				// The tile map is rebuilt after the camera is restored, so it is drawn from the
				// restored camera position.
				mapView.render(tileData, scrollX, scrollY);
				selectedIndex = -1;
				// An empty pendingEvent means no event is waiting to start.
				if (pendingEvent.compareTo("") != 0) {
					startEvent(pendingEvent);
				}
				restoringSave = false;
				loadScreenImage = null;
				loadScreenIcon = null;
				loadFromTitle = false;
				state = 11;
				return;
			}

			case '2': {
				String name = argString(command, 1);
				currentPackName = name;
				// Dropping the old reference first means the previous pack is no longer held by
				// this field while the new one is built.
				currentPack = null;
				currentPack = new PackedResources(name);
				scriptState = 3;
				return;
			}

			case '3': {
				PackedResources pack = currentPack;
				String scriptName = argString(command, 1);
				scriptPackName = currentPackName;
				scriptState = 5;
				loadDialog(pack, scriptName);
				// Set after loadDialog, so whatever position loadDialog leaves is replaced with
				// -1.
				scriptIndex = -1;
				return;
			}

			case '4': {
				String mapFile = argString(command, 1);
				String tileset = argString(command, 2);
				// Key flags are cleared so movement held from before the map change does not carry
				// into the new map.
				scriptState = 4;
				moveRight = false;
				moveLeft = false;
				moveDown = false;
				moveUp = false;
				autoMoving = false;
				waitActive = false;
				autoSpawn = false;
				mapData = null;
				mapScriptName = dialogName;
				dataPos = 0;
				mapData = currentPack.getUnpackedBytes(mapFile);
				// header: map size and tile size, then two layer bytes per cell
				mapWidth = readByte();
				mapHeight = readByte();
				tileWidth = readByte();
				tileHeight = readByte();
				tileData = new byte[mapWidth][mapHeight];
				upperTiles = new byte[mapWidth][mapHeight];
				for (int y = 0; y < mapHeight; y++) {
					for (int x = 0; x < mapWidth; x++) {
						// Cells are read row by row, two bytes each, so the bytes for cell (x, y)
						// sit at 4 + 2 * (y * mapWidth + x), ground first; e.g. width 20, cell (3,
						// 2) gives offsets 90 and 91.
						tileData[x][y] = (byte) Math.abs(mapData[dataPos]);
						dataPos++;
						upperTiles[x][y] = (byte) Math.abs(mapData[dataPos]);
						dataPos++;
					}
				}
				// map texts: 16-bit cell position, length byte, then the text bytes
				byte textCount = readByte();
				doorFiles = new String[textCount];
				doorTiles = new int[textCount];
				int slot = 0;
				for (int n = 0; n < textCount; n++) {
					// High byte first, low byte masked to 0..255; e.g. bytes 0x01 and 0x2C give
					// 300, which on a 20-wide map is cell (0, 15).
					int position = readByte() << 8 | readByte() & 0xff;
					byte length = readByte();
					doorTiles[slot] = position;
					// The text is built from the map bytes with the platform's default charset.
					String text = new String(mapData, dataPos, length);
					dataPos += length;
					doorFiles[slot] = text;
					slot++;
				}
				tilesetName = tileset;
				loadMapImage(tileset);
				// E.g. a 128-pixel-wide tileset with 16-pixel tiles gives 8 tiles per row.
				tilesetColumns = mapImage.getWidth() / tileWidth;
				scriptState = 3;
				// The map title is argument 3, read after the map and tileset have loaded.
				battleBackgroundPath = argString(command, 3);
				return;
			}

			case '5': {
				dialogOpen = false;
				dialogOpen = argBool(command, 3);
				speakerColor = 0;
				// Argument 7 picks the speaker name colour; 0, 1 and any unknown value all leave
				// it 0.
				switch (argInt(command, 7)) {
					case 0:
						speakerColor = 0;
						break;
					case 1:
						speakerColor = 0;
						break;
					case 2:
						speakerColor = accentColor;
						break;
					case 3:
						speakerColor = alertColor;
						break;
					case 4:
						speakerColor = noticeColor;
						break;
					case 5:
						speakerColor = hintColor;
						break;
					case 6:
						speakerColor = titleColor;
						break;
					default:
						break;
				}
				String speaker = argString(command, 1);
				String text = argString(command, 2);
				String portraitFile = argString(command, 4);
				int action = argInt(command, 5);
				int actionParam = argInt(command, 6);
				dialogScroll = 0;
				npcName = speaker;
				scriptState = 4;
				int spriteIndex = findUnitIndex(npcName);
				// Text is wrapped to the screen width less 30 pixels.
				dialogLines = wrapText(text, screenWidth - 30);
				// The portrait is only replaced when a file name is given, so an empty argument
				// keeps the previous portrait.
				if (portraitFile != null && portraitFile.compareTo("") != 0) {
					dialogImage = loadCachedImage(portraitFile);
				}
				if (spriteIndex != -1 && action > 0) {
					setFaceImage(spriteIndex, action, actionParam);
				}
				// Kind 4 sprites face the player while talking: player direction 1 maps to 3, 2 to
				// 4, 3 to 1 and 4 to 2; any other direction passes -1.
				if (selectedIndex != -1 && getUnit(selectedIndex).kind == 4) {
					// the speaking sprite turns towards the player
					int facing = -1;
					switch (player.direction) {
						case 1:
							facing = 3;
							break;
						case 2:
							facing = 4;
							break;
						case 3:
							facing = 1;
							break;
						case 4:
							facing = 2;
							break;
						default:
							break;
					}
					getUnit(selectedIndex).setDirection(facing);
				}
				busy = false;
				// The current state is remembered before switching to 21, so dialog handling can
				// return to it.
				nextState = state;
				state = 21;
				return;
			}

			case '6': {
				hasSubState = 0;
				dialogOpen = false;
				int duration = argInt(command, 3);
				// dialogOpen is still false while showNotice runs and takes argument 2 only
				// afterwards.
				showMessage(argString(command, 1), duration);
				dialogOpen = argBool(command, 2);
				return;
			}

			case '7': {
				String name = argString(command, 1);
				int kind = argInt(command, 2);
				int directionArg = parseDirection(argString(command, 3).toLowerCase());
				int tileX = argInt(command, 4);
				int tileY = argInt(command, 5);
				boolean blocking = argBool(command, 6);
				boolean shown = argBool(command, 7);
				// Argument 8 is read and its value discarded; the sprite's script name is argument
				// 9.
				argBool(command, 8);
				addUnit(name, kind, directionArg, tileX, tileY, blocking, shown, argString(command, 9));
				return;
			}

			case '8': {
				int type = argInt(command, 1);
				int value = argInt(command, 2);
				int time = argInt(command, 3);
				busy = true;
				panX = type;
				panY = value;
				panStep = time;
				state = 23;
				scriptState = 4;
				return;
			}

			case '9': {
				int tileX = argInt(command, 1);
				int tileY = argInt(command, 2);
				busy = true;
				scrollY = 0;
				scrollX = 0;
				// The camera is the negative pixel offset of the tile, clamped so it never goes
				// above 0; e.g. tile (5, 3) with 16x16 tiles gives camera (-80, -48), and a
				// negative tile gives 0.
				scrollX = -(tileX * tileWidth);
				scrollY = -(tileY * tileHeight);
				if (scrollX > 0) {
					scrollX = 0;
				}
				if (scrollY > 0) {
					scrollY = 0;
				}
				mapView.render(tileData, scrollX, scrollY);
				busy = false;
				return;
			}

			case ':': {
				// variable assignment: "name = value" or "name = left op right"
				String[] operators = {"+", "-", "*", "/", "%"};
				// Everything after the ':' is the expression, e.g. "gold = gold + 5".
				String expression = command.substring(1, command.length());
				int target = varIndex(splitPart(expression, 1, "=").trim());
				int equals = expression.indexOf('=');
				int opPos = 0;
				int op = -1;
				// Operators are tried in the order + - * / %, and the first one found anywhere in
				// the text is used, not the leftmost.
				for (int n = 0; n < operators.length; n++) {
					if ((opPos = expression.indexOf(operators[n])) >= 0) {
						op = n;
						break;
					}
				}
				if (op >= 0) {
					String left = expression.substring(equals + 1, opPos).trim();
					String right = expression.substring(opPos + 1, expression.length()).trim();
					int leftValue;
					// A value of 0 from getVar falls back to parsing the text as a number, so a
					// numeric literal such as "5" yields 5.
					if ((leftValue = getVar(left)) == 0) {
						leftValue = parseNumber(left);
					}
					int rightValue;
					if ((rightValue = getVar(right)) == 0) {
						rightValue = parseNumber(right);
					}
					int result = 0;
					switch (op) {
						case 0:
							result = leftValue + rightValue;
							break;
						case 1:
							result = leftValue - rightValue;
							break;
						case 2:
							result = leftValue * rightValue;
							break;
						case 3:
							// A zero divisor leaves the result 0.
							if (rightValue != 0) {
								result = leftValue / rightValue;
							}
							break;
						case 4:
							result = leftValue % rightValue;
							break;
						default:
							break;
					}
					setVariable(varNames[target], result);
					return;
				}
				// Without an operator the right side is copied from a variable if it names one,
				// otherwise parsed as a number.
				String operand = expression.substring(equals + 1, expression.length()).trim();
				if (varIndex(operand) >= 0) {
					setVariable(varNames[target], getVar(operand));
					return;
				}
				setVariable(varNames[target], parseNumber(operand));
				return;
			}

			case ';': {
				// A true condition jumps to the label in argument 2.
				if (checkCondition(argString(command, 1))) {
					jumpTo(argString(command, 2));
					return;
				}
				// A false condition with no label skips ahead: scriptIndex advances with n until
				// the line at n is exactly "<", or the script ends.
				if (argString(command, 2).length() <= 0) {
					// skip forward to the next "<" line
					for (int n = scriptIndex; n < scriptLines.size()
							&& ((String) scriptLines.elementAt(n)).compareTo("<") != 0; n++) {
						scriptIndex++;
					}
					return;
				}
				break;
			}

			case '<':
				// "<" lines only mark where a skipped block ends.
				return;

			case '=':
				jumpTo(argString(command, 1));
				return;

			case '>':
				scriptState = 5;
				// Moving scriptIndex past the last line ends the script.
				scriptIndex = scriptLines.size();
				return;

			case '?':
				playMusic(argInt(command, 1));
				return;

			case '@': {
				int duration;
				// A zero or negative duration becomes 1000.
				if ((duration = argInt(command, 1)) <= 0) {
					duration = 1000;
				}
				hasSubState = 0;
				hasSubState = argInt(command, 2);
				// An empty message of the given style acts as a timed pause.
				showMessage("", duration);
				return;
			}

			case 'A':
				scrollToTile(argInt(command, 1), argInt(command, 2));
				return;

			case 'B':
				player.turn(parseDirection(argString(command, 1).toLowerCase()));
				return;

			case 'C': {
				int index;
				if ((index = findUnitIndex(argString(command, 1))) >= 0) {
					removeUnit(index);
					return;
				}
				break;
			}

			case 'D': {
				int index;
				if ((index = findUnitIndex(argString(command, 1))) >= 0) {
					((Actor) entities.elementAt(index)).turn(parseDirection(argString(command, 2).toLowerCase()));
					return;
				}
				break;
			}

			case 'E':
				// The named sprite becomes the active sprite before startMove runs.
				selectedIndex = findUnitIndex(argString(command, 1));
				if (selectedIndex > 0) {
					startMove(parseDirection(argString(command, 2).toLowerCase()), argInt(command, 3));
					return;
				}
				break;

			case 'F': {
				String name = argString(command, 1);
				int tileX = argInt(command, 2);
				int tileY = argInt(command, 3);
				busy = true;
				selectedIndex = -1;
				int index;
				if ((index = findUnitIndex(name)) >= 0) {
					((Actor) entities.elementAt(index)).x = tileX * tileWidth;
					((Actor) entities.elementAt(index)).y = tileY * tileHeight;
					busy = false;
				}
				return;
			}

			case 'G': {
				String var = argString(command, 1);
				if (varIndex(var) != -1) {
					// Math.abs of the remainder gives 0 up to one less than argument 2; e.g. 6
					// gives 0..5.
					varValues[varIndex(var)] = Math.abs(random.nextInt() % argInt(command, 2));
					return;
				}
				break;
			}

			case 'H':
				busy = false;
				selectedIndex = -1;
				return;

			case 'I':
				addGold(argInt(command, 1), argBool(command, 2));
				return;

			case 'J': {
				int index = findUnitIndex(argString(command, 1));
				((Actor) entities.elementAt(index)).visible = argBool(command, 2);
				return;
			}

			case 'K':
				// Starts a timed wait: waitCounter counts up from 0 while waitActive is set.
				waitTime = argInt(command, 1);
				waitCounter = 0;
				waitActive = true;
				return;

			case 'L': {
				String name = argString(command, 1);
				int action = argInt(command, 2);
				int actionParam = argInt(command, 3);
				int index;
				if ((index = findUnitIndex(name)) != -1) {
					setFaceImage(index, action, actionParam);
				}
				return;
			}

			case 'M': {
				String title = argString(command, 1);
				choiceVar = argString(command, 2);
				// Options are arguments 4 to count + 3, and the two flags follow them; e.g. count
				// 2 puts options at 4 and 5, allowCancel at 6 and keepOpen at 7.
				int count = argInt(command, 3);
				choiceOptions = new String[count];
				for (int n = 0; n < count; n++) {
					choiceOptions[n] = argString(command, n + 4);
				}
				boolean allowCancel = argBool(command, count + 4);
				boolean keepOpen = argBool(command, count + 5);
				showDialog(title, count, choiceOptions, allowCancel, keepOpen);
				return;
			}

			case 'N':
				turnsLeft = argInt(command, 1);
				afterBattleDialog = argString(command, 2);
				lineupTypes = new int[argInt(command, 3)];
				lineupLevels = new int[lineupTypes.length];
				for (int n = 0; n < lineupTypes.length; n++) {
					// Item and price alternate from argument 4: item n at 4 + 2n, price at 5 + 2n;
					// e.g. n = 1 reads arguments 6 and 7.
					lineupTypes[n] = argInt(command, 4 + (n << 1));
					lineupLevels[n] = argInt(command, 4 + (n << 1) + 1);
					// For item 34 the price comes from variable "ark310" plus one instead of the
					// script.
					if (lineupTypes[n] == 34) {
						lineupLevels[n] = getVar("ark310") + 1;
					}
				}
				enterBattle(0);
				return;

			case 'O':
				updateTeam(argInt(command, 1), argBool(command, 2), argString(command, 3));
				return;

			case 'P': {
				int mode = argInt(command, 1);
				busy = true;
				unitWalking = true;
				direction = -1;
				unitWalkMode = mode;
				moveRight = false;
				moveLeft = false;
				moveDown = false;
				moveUp = false;
				scriptState = 4;
				// direction is the player's direction turned around, the same mapping as the
				// dialog command; other directions leave it -1.
				switch (player.direction) {
					case 1:
						direction = 3;
						break;
					case 2:
						direction = 4;
						break;
					case 3:
						direction = 1;
						break;
					case 4:
						direction = 2;
						break;
					default:
						break;
				}
				if (unitWalkMode == 1 && selectedIndex >= 0) {
					moveStep = 0;
					int speed = getUnit(selectedIndex).speed;
					// Sprite 0 keeps its direction here; only other active sprites turn.
					if (selectedIndex != 0) {
						getUnit(selectedIndex).direction = direction;
					}
					// Integer division; e.g. tileWidth 16 and speed 4 give a step limit of 3.
					moveStepLimit = 1 * (tileWidth / speed) - 1;
				}
				return;
			}

			case 'Q':
				showBanner(argString(command, 1), argInt(command, 2), argInt(command, 3));
				return;

			case 'R': {
				int slot = argInt(command, 1);
				String value = argString(command, 2);
				busy = true;
				String text;
				// A null or empty value stores "".
				if (value != null && value.compareTo("") != 0) {
					text = value;
				} else {
					text = "";
				}
				if (slot > taskTexts.length - 1) {
					slot = taskTexts.length - 1;
				}
				taskTexts[slot] = text;
				busy = false;
				return;
			}

			case 'S': {
				int count = argInt(command, 1);
				encounterTypes = new int[count];
				encounterWeights = new int[count];
				encounterMinLevels = new int[count];
				encounterMaxLevels = new int[count];
				for (int n = 0; n < count; n++) {
					// Each entry takes four arguments from argument 2: id at 4n + 2, then value,
					// limit and flag; e.g. entry 1 reads 6 to 9. This command only stores the
					// entries.
					encounterTypes[n] = argInt(command, (n << 2) + 2);
					encounterWeights[n] = argInt(command, (n << 2) + 2 + 1);
					encounterMinLevels[n] = argInt(command, (n << 2) + 2 + 2);
					encounterMaxLevels[n] = argInt(command, (n << 2) + 2 + 3);
				}
				return;
			}

			case 'T': {
				boolean enabled = argBool(command, 1);
				// Rate and group are stored even when encounters are switched off.
				encounterMinSteps = argInt(command, 2);
				encounterRate = argInt(command, 3);
				if (enabled) {
					autoSpawn = true;
					return;
				}
				autoSpawn = false;
				return;
			}

			case 'U':
				startMove(parseDirection(argString(command, 1).toLowerCase()), argInt(command, 2));
				return;

			case 'V':
				addEquipment(argInt(command, 1), argBool(command, 2), true);
				return;

			case 'W':
				addItem(argInt(command, 1), argInt(command, 2), argBool(command, 3));
				return;

			case 'X':
				removeItem(argInt(command, 1), argInt(command, 2), argBool(command, 3));
				return;

			case 'Y':
				learnSkill(argInt(command, 1), argInt(command, 2), argBool(command, 3), argInt(command, 4));
				return;

			case 'Z':
				forgetSkill(argInt(command, 1), argInt(command, 2), argBool(command, 3));
				return;

			case '[': {
				int tileX = argInt(command, 1);
				int tileY = argInt(command, 2);
				int index;
				// Removing a text nulls its entry; the arrays keep their length.
				if ((index = findDoorIndex(tileY * mapWidth + tileX)) >= 0) {
					doorFiles[index] = null;
				}
				return;
			}

			case '\\': {
				int layer = argInt(command, 1);
				int tileX = argInt(command, 2);
				int tileY = argInt(command, 3);
				int tile = argInt(command, 4);
				int mode = argInt(command, 5);
				// Cell index matches the map file order; its byte for the layer is at 4 + 2 * cell
				// + layer.
				int cell = tileY * mapWidth + tileX;
				// a negative byte in the map data marks the cell; mode sets or clears that mark
				if (mode == 0) {
					if (layer == 0) {
						tileData[tileX][tileY] = (byte) tile;
					} else {
						upperTiles[tileX][tileY] = (byte) tile;
					}
				} else if (mode > 0) {
					if (layer == 0) {
						tileData[tileX][tileY] = (byte) tile;
					} else {
						upperTiles[tileX][tileY] = (byte) tile;
					}
					mapData[(cell << 1) + layer + 4] = (byte) Math.abs(mapData[(cell << 1) + layer + 4]);
				} else if (mode < 0) {
					if (layer == 0) {
						tileData[tileX][tileY] = (byte) tile;
					} else {
						upperTiles[tileX][tileY] = (byte) tile;
					}
					mapData[(cell << 1) + layer + 4] = (byte) -Math.abs(mapData[(cell << 1) + layer + 4]);
				}
				// Only tileData is passed to the rebuild.
				mapView.render(tileData, scrollX, scrollY);
				return;
			}

			case ']':
				reviveMember(argInt(command, 1));
				return;

			case '^': {
				String success = argString(command, 1);
				String failure = argString(command, 2);
				int kind = argInt(command, 3);
				int value = argInt(command, 4);
				int amount = argInt(command, 5);
				successDialog = success;
				failureDialog = failure;
				// kind 0 pays gold, otherwise the given amount of an item is taken
				if (kind == 0) {
					if (gold >= value) {
						gold -= value;
						loadDialog(currentPack, successDialog);
						return;
					}
					loadDialog(currentPack, failureDialog);
					return;
				}
				boolean enough;
				int entry;
				// The item's attribute 1 decides which table holds it; an unknown value always
				// fails.
				switch (itemData(value, 1)) {
					case 0:
					case 5:
					case 7:
						// indexOfEntry gives a negative index when the item is absent, which
						// short-circuits before the count is read.
						enough = (entry = indexOfEntry(itemBag, value)) >= 0 && itemBag[entry][1] >= amount;
						break;
					case 2:
					case 4:
						enough = (entry = indexOfEntry(materialBag, value)) >= 0 && materialBag[entry][1] >= amount;
						break;
					case 3:
						enough = (entry = indexOfEntry(entries, value)) >= 0 && entries[entry][1] >= amount;
						break;
					case 8:
						enough = (entry = indexOfEntry(questBag, value)) >= 0 && questBag[entry][1] >= amount;
						break;
					default:
						enough = false;
						break;
				}
				if (enough) {
					// Items are removed only after the count check passed.
					removeItem(value, amount, false);
					loadDialog(currentPack, successDialog);
					return;
				}
				loadDialog(currentPack, failureDialog);
				return;
			}

			case '_': {
				int price = argInt(command, 1);
				busy = true;
				fadeMode = 0;
				fadeMode = price;
				// fadeActive is only ever set here, when the price is 0; a non-zero price does not
				// clear it.
				if (fadeMode == 0) {
					fadeActive = true;
				}
				state = 38;
				scriptState = 4;
				return;
			}

			case '`': {
				int hero = argInt(command, 1);
				int level = argInt(command, 2);
				// The hero is reset to level 1 with base stats from readStat, then levelUp runs
				// level - 1 times; e.g. level 5 gives four calls, and level 1 or below gives none.
				expValues[hero] = 0;
				nextLevelExp[hero] = 0;
				hp[hero] = readStat(hero, 1);
				maxHp[hero] = hp[hero];
				mp[hero] = readStat(hero, 3);
				maxMp[hero] = mp[hero];
				agility[hero] = readStat(hero, 5);
				attack[hero] = readStat(hero, 13);
				defense[hero] = readStat(hero, 15);
				hit[hero] = readStat(hero, 7);
				dodge[hero] = readStat(hero, 9);
				critChance[hero] = readStat(hero, 11);
				deadFlags[hero] = false;
				heroLevels[hero] = 1;
				nextLevelExp[hero] = calcExpNeeded(hero);
				for (int n = 1; n < level; n++) {
					levelUp(hero);
				}
				return;
			}

			case 'a': {
				int index = findUnitIndex(argString(command, 1));
				int animation = argInt(command, 2);
				((Actor) entities.elementAt(index)).setAnimation(animation);
				return;
			}

			case 'c':
				state = 51;
				flashTimer = 0;
				frameRate = 0;
				frameLocked = false;
				busy = true;
				scriptState = 4;
				return;

			case 'd': {
				// expandedEquip stays set for the whole equip sequence and is cleared at the end.
				expandedEquip = true;
				int hero = argInt(command, 1);
				int itemId = argInt(command, 2);
				boolean notify = argBool(command, 3);
				// The attribute is read before the item is added, and the bag entry is looked up
				// after, so applyEquipEffects gets the row the item now occupies.
				int attr = equipData(itemId, 1);
				addEquipment(itemId, false, notify);
				int entry = indexOfEntry(equipBag, itemId);
				applyEquipEffects(hero, entry, attr);
				clearSlot(entry);
				expandedEquip = false;
				return;
			}

			case 'e': {
				category = argInt(command, 1);
				int[] ids = new int[argInt(command, 2)];
				for (int n = 0; n < ids.length; n++) {
					ids[n] = argInt(command, n + 3);
				}
				buildItemBuyMenu(ids);
				return;
			}

			case 'f':
				buildItemSellMenu(argInt(command, 1));
				return;

			case 'g': {
				// Rows with a negative id are empty, so only real items are counted.
				int count = 0;
				for (int n = 0; n < equipBag.length; n++) {
					if (equipBag[n][0] >= 0) {
						count++;
					}
				}
				if (count == 0) {
					// With nothing to sell, the tileset and tile map are restored if an earlier
					// sell menu freed them.
					if (mapImage == null) {
						loadMapImage(tilesetName);
					}
					if (mapView == null) {
						mapView = new TileScroller(16, 16);
						mapView.render(tileData, scrollX, scrollY);
					}
					sellEquipMenu = null;
					state = 11;
					showMessage("\u63d0\u793a:\n\u7269\u54c1\u6570\u91cf\u4e3a\u96f6\uff0c\u6ca1\u6709\u53ef\u4ee5\u51fa\u552e\u7684\u7269\u54c1\u3002",
							3000);
					return;
				}
				// free the map graphics while the sell menu is shown
				state = -10;
				mapImage = null;
				mapView = null;
				System.gc();
				String[] names = new String[count];
				shopIds = new int[count];
				int slot = 0;
				// Builds the menu rows in bag order; e.g. ids [5, -1, 7] give two rows with
				// shopIds [0, 2].
				for (int n = 0; n < equipBag.length; n++) {
					if (equipBag[n][0] >= 0) {
						shopIds[slot] = n;
						names[slot++] = GameBase.equipNames[equipBag[n][0]];
					}
				}
				backgroundImage3 = loadCachedImage("/gn.png");
				try {
					// A failure to load the menu image is ignored and leaves menuBackground as it was.
					menuBackground = Image.createImage("/gameMeun.png");
				} catch (Exception ignored) {}
				sellEquipMenu = new Menu("", names, 2, 37, 5, 1, 180);
				sellEquipMenu.layout();
				sellEquipMenu.open();
				state = 42;
				return;
			}

			case 'h': {
				int[] ids = new int[argInt(command, 1)];
				for (int n = 0; n < ids.length; n++) {
					ids[n] = argInt(command, n + 2);
				}
				buildEquipBuyMenu(ids);
				return;
			}

			case 'i':
				showStatus();
				return;

			case 'k': {
				int hero = argInt(command, 1);
				int stat = argInt(command, 2);
				int amount = argInt(command, 3);
				boolean notify = argBool(command, 4);
				// Stat 0 changes life, clamped to 1 up to the maximum; any other stat changes
				// magic, clamped to 0 up to the maximum.
				try {
					// An out-of-range hero leaves the switch here, so no message is shown.
					if (hero < 0 || hero >= hp.length) {
						break;
					}
					if (stat == 0) {
						hp[hero] += amount;
						if (hp[hero] > maxHp[hero]) {
							hp[hero] = maxHp[hero];
						} else if (hp[hero] < 1) {
							hp[hero] = 1;
						}
					} else {
						mp[hero] += amount;
						if (mp[hero] > maxMp[hero]) {
							mp[hero] = maxMp[hero];
						} else if (mp[hero] < 0) {
							mp[hero] = 0;
						}
					}
				} catch (Exception ignored) {}
				if (notify) {
					if (stat == 0) {
						// A negative amount already prints its own minus sign, so only
						// non-negative amounts get a "+" in the text.
						if (amount < 0) {
							showMessage(new StringBuffer().append("\u63d0\u793a:\n").append(NameTable.heroNames[hero])
									.append("\u751f\u547d").append(amount).toString(), 3000);
							return;
						}
						showMessage(new StringBuffer().append("\u63d0\u793a:\n").append(NameTable.heroNames[hero]).append("\u751f\u547d+")
								.append(amount).toString(), 3000);
						return;
					}
					if (amount < 0) {
						showMessage(new StringBuffer().append("\u63d0\u793a:\n").append(NameTable.heroNames[hero]).append("\u6cd5\u529b")
								.append(amount).toString(), 3000);
						return;
					}
					showMessage(new StringBuffer().append("\u63d0\u793a:\n").append(NameTable.heroNames[hero]).append("\u6cd5\u529b+")
							.append(amount).toString(), 3000);
				}
				return;
			}

			case 'l': {
				int index;
				if ((index = findUnitIndex(argString(command, 2))) < 0) {
					setUnitScript(argInt(command, 1), selectedIndex, argString(command, 3), argInt(command, 4));
					return;
				}
				setUnitScript(argInt(command, 1), index, argString(command, 3), argInt(command, 4));
				return;
			}

			case 'm': {
				int hero = argInt(command, 1);
				int exp = argInt(command, 2);
				boolean notify = argBool(command, 3);
				if (hero >= 0 && hero < expValues.length) {
					expValues[hero] += exp;
					// Only one levelUp is called per command, even when the experience reaches
					// several levels.
					if (expValues[hero] >= calcExpNeeded(hero)) {
						levelUp(hero);
					}
					if (notify) {
						showMessage(new StringBuffer().append("\u63d0\u793a:\n\u7ecf\u9a8c+").append(exp).toString(), 3000);
					}
					return;
				}
				// An out-of-range hero changes nothing and shows no message.
				break;
			}

			case 'n': {
				int recipe = argInt(command, 1);
				// Argument 1 indexes the recipe tables directly.
				Recipes.known[recipe] = true;
				if (argBool(command, 2)) {
					showMessage(new StringBuffer().append("\u63d0\u793a:\n\u53ef\u4ee5\u5408\u6210").append(drugNames[Recipes.products[recipe]])
							.toString(), 3000);
					return;
				}
				break;
			}

			case 'o':
				callScript(argString(command, 1));
				return;

			case 'p':
				return;

			case 'q': {
				String file = argString(command, 1);
				int slot = argInt(command, 2);
				int x = argInt(command, 3);
				int y = argInt(command, 4);
				busy = true;
				// A file name loads the picture into the slot at the given position; an empty one
				// clears the slot.
				if (file != null && file.compareTo("") != 0) {
					scriptPictures[slot] = loadCachedImage(file);
					pictureX[slot] = x;
					pictureY[slot] = y;
					return;
				}
				scriptPictures[slot] = null;
				return;
			}

			case 'r': {
				int scene = argInt(command, 1);
				// Argument 2 is read and its value discarded.
				argInt(command, 2);
				currentScene = 1;
				optionIndex = 0;
				menuIndex = scene;
				// The current state is kept in pageKind before the scene opens.
				pageKind = state;
				startPurchase(currentScene, menuIndex);
				scriptState = 4;
				return;
			}

			case 's': {
				// the last slot name is left out of the menu
				String[] all;
				// Labels copy every slot name except the last.
				String[] labels = new String[(all = loadSlotLabels()).length - 1];
				for (int n = 0; n < labels.length; n++) {
					labels[n] = all[n];
				}
				saveSlotMenu = new Menu(null, labels, 65, 75, labels.length, 1, 140);
				saveOrigin = 1;
				saveSlotMenu.resetCursor();
				saveSlotMenu.resetScroll();
				saveSlotMenu.layout();
				saveSlotMenu.open();
				state = 55;
				saveFromScript = true;
				return;
			}

			case 't': {
				int count = argInt(command, 1);
				encounterTypes = new int[count];
				encounterWeights = new int[count];
				encounterMinLevels = new int[count];
				encounterMaxLevels = new int[count];
				for (int n = 0; n < count; n++) {
					encounterTypes[n] = argInt(command, (n << 2) + 2);
					encounterWeights[n] = argInt(command, (n << 2) + 2 + 1);
					encounterMinLevels[n] = argInt(command, (n << 2) + 2 + 2);
					encounterMaxLevels[n] = argInt(command, (n << 2) + 2 + 3);
				}
				// Unlike the store-only entry command, this one opens the trade screen with mode
				// -1 after storing the entries.
				enterBattle(-1);
				return;
			}

			case 'u': {
				choiceVar = argString(command, 1);
				int count = argInt(command, 2);
				choiceOptions = new String[count];
				for (int n = 0; n < count; n++) {
					choiceOptions[n] = argString(command, n + 3);
				}
				// Both flag arguments are read and their values discarded.
				argBool(command, count + 3);
				argBool(command, count + 4);
				state = 100;
				break;
			}

			default:
				break;
		}
	}

	/** Argument argIndex (from 1) of a script line: the text after the command character, cut at commas; "" when absent. */
	private static String argString(String command, int argIndex) {
		return splitPart(command.substring(1), argIndex, ",").trim();
	}

	/** Argument argIndex of a script line as a number; 0 when absent. */
	private static int argInt(String command, int argIndex) {
		return parseNumber(argString(command, argIndex));
	}

	/** Argument argIndex of a script line as a flag: 1 or true; false when absent. */
	private static boolean argBool(String command, int argIndex) {
		String arg = argString(command, argIndex);
		return arg.equals("1") || arg.equalsIgnoreCase("true");
	}

	/**
	 * Compares two sides of a condition such as "gold>=100" or "R1=2" with ==, !=, >=, <=, >, < or
	 * =. A side that names a script variable reads its value, any other side is a number.
	 */
	private static boolean checkCondition(String condition) {
		String[] operators = { "==", "!=", ">=", "<=", ">", "<", "=" };
		for (int opIndex = 0; opIndex < operators.length; opIndex++) {
			int at = condition.indexOf(operators[opIndex]);
			if (at < 0) {
				continue;
			}
			int left = conditionValue(condition.substring(0, at));
			int right = conditionValue(condition.substring(at + operators[opIndex].length()));
			switch (opIndex) {
			case 1:
				return left != right;
			case 2:
				return left >= right;
			case 3:
				return left <= right;
			case 4:
				return left > right;
			case 5:
				return left < right;
			default:
				return left == right;
			}
		}
		return conditionValue(condition) != 0;
	}

	private static int conditionValue(String side) {
		side = side.trim();
		return varIndex(side) >= 0 ? getVar(side) : parseNumber(side);
	}

	/** Moves the script to the line that is the label ("name:"), so that the line after it runs next. */
	private static void jumpTo(String label) {
		String line = label.endsWith(":") ? label : label + ":";
		for (int i = 0; i < scriptLines.size(); i++) {
			if (line.equals(scriptLines.elementAt(i))) {
				scriptIndex = i;
				return;
			}
		}
	}

	/** Runs another script in place of this one, from its first line. */
	private void callScript(String name) {
		if (loadDialog(currentPack, name)) {
			scriptIndex = -1;
		}
	}

	/** Starts the script of the event waiting for the map, and clears the wait. */
	private void startEvent(String name) {
		pendingEvent = "";
		callScript(name);
	}

	/** Script command 'i': shows the party status page. */
	private void showStatus() {
		loadIcons(0);
	}

	/** Rebuilds the list of living party members: the count, their indexes, then -1. */
	private void updateLivingHeroes() {
		int next = 1;
		for (int i = 0; i < heroUnits.length; i++) {
			if (!deadFlags[heroUnits[i].type]) {
				livingHeroes[next++] = i;
			}
		}
		livingHeroes[0] = next - 1;
		while (next < livingHeroes.length) {
			livingHeroes[next++] = -1;
		}
	}

	/** Clears the flags that the previous battle phase drew by, before a new phase starts. */
	private void resetPhase() {
		attackStarted = false;
		heroStriking = false;
		monsterStriking = false;
		heroCasting = false;
		monsterCasting = false;
		targetMonsters = false;
	}

	/** Load step 20: empties the script and its variables before the tables are read. */
	private void prepareGame() {
		clearScript();
		for (int i = 0; i < varValues.length; i++) {
			varValues[i] = 0;
		}
	}

	/** Load step 3: drops what the logo and the cutscene left behind. */
	private void releaseIntroImages() {
		cutscene = null;
		cutsceneBackground = null;
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Called by CrackTask when a message went through and more are needed: the offer shows again
	 * with the new count, and back still returns to the screen it came from.
	 */
	void changeState(byte next, byte back) {
		state = 100;
		startPurchase(currentScene, menuIndex);
		pageKind = back;
	}

	/** Draws the screen of the current state. */
	public void paint(Graphics g) {
		screenGraphics = g;
		g.setClip(0, 0, screenWidth, screenHeight);
		paintScreen(g, state);
	}

	/** Draws one screen; a notice over a menu or shop draws the screen it returns to below itself. */
	private void paintScreen(Graphics g, int screen) {
		switch (screen) {
		case 0:
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (logoImages != null && logoImages[0] != null) {
				g.drawImage(logoImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawText(g, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", screenWidth / 2, screenHeight / 2 - 10, 0xffffff, 0, false, Graphics.TOP | Graphics.HCENTER);
			drawSoftKeys(g, "\u662f", "\u5426");
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawImage(g, cutsceneBackground, 0, 0);
			if (cutscene != null) {
				cutscene.draw(g, screenWidth / 2, screenHeight / 2);
			}
			drawSoftKeys(g, null, "\u8df3\u8fc7");
			break;
		case 3:
			drawTitle(g);
			break;
		case 5:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawImage(g, loadingImage, 0, 0);
			g.setColor(0x786450);
			g.drawRect(20, screenHeight - 40, screenWidth - 41, 8);
			g.setColor(0xffdc00);
			g.fillRect(21, screenHeight - 39, (screenWidth - 42) * Math.min(loadStep, 102) / 102, 7);
			break;
		case 6:
		case 7:
			if (backgroundImage != null) {
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(colorRed, colorGreen, colorBlue);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			for (int i = 0; helpLines != null && i < helpLines.length; i++) {
				drawText(g, helpLines[i], 20, 10 + helpScroll + i * 22, 0xffffff, 0, true);
			}
			drawSoftKeys(g, null, "\u8fd4\u56de");
			break;
		// purchase screens
		case 100:
			drawPurchaseBackground(g);
			for (int line = maxRetries; errorMessages != null && line < errorMessages.length; line++) {
				drawText(g, errorMessages[line], 20, 10 + lineHeight * (line - maxRetries), 0x4c3818, textOutline, true, 0);
			}
			drawText(g, "\u786e\u5b9a", 10, screenHeight - 20, 0x4c3818, textOutline, true, 0);
			drawText(g, "\u8fd4\u56de", screenWidth - 50, screenHeight - 20, 0x4c3818, textOutline, true, 0);
			break;
		case 120:
			drawPurchaseBackground(g);
			if (CrackTask.state == 2) {
				noticeLines = wrapText(CrackTask.failureText, screenWidth - 40);
				drawRetryButtons();
			} else {
				// three dots fill in one by one while the message is on its way
				dotsText = "...".substring(0, ++messageTimer / 5 % 4);
				infoText = (CrackTask.state == 1 ? CrackTask.successText : "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1") + dotsText;
				drawInfoText();
			}
			break;
		// map screens
		case 10:
			drawImage(g, loadScreenImage, 0, 0);
			if (loadScreenIcon != null) {
				g.drawImage(loadScreenIcon, screenWidth / 2, screenHeight / 2 + (animTimer++ / 3 % 2) * 4, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 19:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawText(g, locationName, screenWidth / 2, screenHeight / 2 - 8, 0xffffff, 0, false, Graphics.TOP | Graphics.HCENTER);
			break;
		case 11:
		case 23:
		case 38:
			drawMapScreen(g);
			break;
		case 21:
			drawMapScreen(g);
			drawDialogBox(g);
			break;
		case 22:
		case 62:
		case 65:
			// (not the battle: its drawing moves the battle on)
			if (nextState > 24 && nextState != 62 && nextState != 65 && (nextState < 30 || nextState > 32)) {
				paintScreen(g, nextState);
			} else {
				drawBelowNotice(g);
			}
			drawNotice(g);
			break;
		case 24:
			drawBanner(g);
			break;
		case 29:
			drawMapScreen(g);
			drawChoice(g);
			break;
		case 124:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawImage(g, loadingImage, 0, 0);
			g.setColor(0x786450);
			g.drawRect(20, screenHeight - 40, screenWidth - 41, 8);
			g.setColor(0xffdc00);
			g.fillRect(21, screenHeight - 39, (screenWidth - 42) * Math.max(0, Math.min(loadStep, 95)) / 95, 7);
			break;
		// battle screens
		case 30:
		case 31:
		case 32:
			drawBattleScreen(g);
			break;
		case 121:
		case 122:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawImage(g, backgroundImage3, 0, 0);
			if (screen == 122) {
				drawText(g, "\u6e38\u620f\u7ed3\u675f", screenWidth / 2, screenHeight / 2 - 8, 0xffffff, 0, true, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		// field menu and crafting screens
		case 25:
			drawMenuBack(g, "\u6e38\u620f\u83dc\u5355");
			paintMenu(g, fieldMenu);
			drawImage(g, goldIcon, 150, 48);
			drawText(g, "\u91d1\u94b1:" + gold, 150, 70, 0xffff00, 0, true);
			drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
			break;
		case 26:
			drawMenuBack(g, "\u7cfb\u7edf");
			paintMenu(g, systemMenu);
			drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
			break;
		case 27:
		case 37:
			drawBag(g);
			paintMenu(g, gemMenu);
			paintMenu(g, gemConfirm);
			break;
		case 35:
			if (skillListMenu != null) {
				drawSkills(g);
			} else {
				drawBag(g);
			}
			paintMenu(g, useItemMenu);
			paintMenu(g, skillBookMenu);
			paintMenu(g, socketedEquipMenu);
			paintMenu(g, equipDropMenu);
			paintMenu(g, materialDropMenu);
			paintMenu(g, gemDropMenu);
			paintMenu(g, targetHeroMenu);
			paintMenu(g, confirmMenu);
			break;
		case 28:
			drawEquipment(g);
			break;
		case 33:
			drawMenuBack(g, "\u573a\u666f\u7269\u54c1");
			paintMenu(g, sceneItemMenu);
			for (int i = 0; itemDescription != null && i < itemDescription.length; i++) {
				drawText(g, itemDescription[i], 30, 190 + i * 20, 0xffffff, 0, true);
			}
			drawSoftKeys(g, null, "\u8fd4\u56de");
			break;
		case 34:
			drawStatus(g);
			break;
		case 45:
			drawSkills(g);
			break;
		case 58:
		case 59:
			drawCompose(g);
			if (animator != null) {
				animator.paint(g);
			}
			break;
		case 61:
			drawMenuBack(g, "\u4efb\u52a1");
			for (int i = 0; taskTitleLines != null && i < taskTitleLines.length; i++) {
				drawText(g, taskTitleLines[i], 24, 40 + i * 20, 0xffff00, 0, true);
			}
			for (int i = 0; bodyLines != null && i < bodyLines.length; i++) {
				drawText(g, bodyLines[i], 24, 50 + (taskTitleLines == null ? 0 : taskTitleLines.length) * 20 + i * 20, 0xffffff, 0, true);
			}
			drawSoftKeys(g, null, "\u8fd4\u56de");
			break;
		// shop, save and settings screens
		case 4:
			drawListScreen(g, titleLoadMenu, null);
			break;
		case 39:
		case 43:
			drawShop(g, "\u8d2d\u4e70\u9053\u5177", buyListMenu, category, false);
			if (screen == 43) {
				drawQuantity(g, itemData(shopIds[buyListMenu.getSelected()], 3), buyConfirm);
			}
			break;
		case 41:
		case 44:
			drawShop(g, "\u51fa\u552e\u9053\u5177", sellListMenu, sellCategory, true);
			if (screen == 44) {
				drawQuantity(g, itemData(shopIds[sellListMenu.getSelected()], 3) / 4, sellConfirm);
			}
			break;
		case 40:
			drawEquipShop(g, "\u8d2d\u4e70\u88c5\u5907", buyEquipMenu, false, buyEquipConfirm);
			break;
		case 42:
			drawEquipShop(g, "\u51fa\u552e\u88c5\u5907", sellEquipMenu, true, sellEquipConfirm);
			break;
		case 55:
			drawListScreen(g, saveSlotMenu, "\u4fdd\u5b58\u8fdb\u5ea6");
			break;
		case 56:
			drawListScreen(g, loadSlotMenu, "\u8bfb\u53d6\u8fdb\u5ea6");
			break;
		case 60:
			drawSettings(g);
			break;
		case 101:
			drawListScreen(g, mallMenu, "\u5546\u57ce");
			drawGold(g);
			break;
		case 103:
			drawMallShop(g, null, battleShopMenu, NameTable.battleShopItems, battleBuyConfirm);
			break;
		case 107:
			drawMallShop(g, "\u9053\u5177\u5546\u5e97", itemShopMenu, NameTable.shopItems, itemBuyConfirm);
			break;
		case 108:
			drawMallShop(g, "\u94a5\u5319\u5546\u5e97", keyShopMenu, NameTable.keyItems, keyBuyConfirm);
			break;
		case 109:
			drawMallShop(g, "\u5b9d\u77f3\u5546\u5e97", gemShopMenu, NameTable.gemItems, gemBuyConfirm);
			break;
		case 123:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawText(g, "\u6e38\u620f\u6682\u505c", screenWidth / 2, screenHeight / 2 - 10, 0xffffff, 0, false, Graphics.TOP | Graphics.HCENTER);
			drawSoftKeys(g, null, "\u7ee7\u7eed");
			break;
		default:
			break;
		}
	}

	// drawing of the purchase screens

	private void drawPurchaseBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawPanel(g, 4, 4, screenWidth - 8, screenHeight - 8, true);
	}

	/**
	 * Gives what a paid purchase bought: the licence (kind 3, saved with the settings), the level
	 * (kind 1, the ark3 variable), 20000 gold (kind 2) or the party revived with full HP and MP
	 * (kind 6, the battle goes on); then returns to the screen the offer came from.
	 */
	private void purchaseSucceeded() {
		CrackTask.state = 0;
		dialog = null;
		switch (currentScene) {
		case 1:
			arkLevel = 1;
			setVariable("ark3", arkLevel);
			saveSettings();
			state = 11;
			scriptState = 3;
			break;
		case 2:
			// back to the mall hub, whose menu closed when the row was chosen
			hudButton = null;
			openMallMenu();
			addGold(20000, true);
			break;
		case 3:
			isNpcNear = true;
			saveSettings();
			state = 3;
			break;
		case 6:
			for (int i = 0; i < heroUnits.length; i++) {
				reviveMember(heroUnits[i].type);
				heroUnits[i].dead = false;
			}
			updateLivingHeroes();
			battleEnded = false;
			partySurvived = true;
			dialogMenu = null;
			// the battle goes on from the next turn
			actionDone = true;
			state = 30;
			break;
		}
	}

	// drawing of the map screens

	/**
	 * The map: ground layer, sprites, upper layer, face bubbles, script pictures, the place name
	 * for the first frames after a map change, and the darkening of the inn fade.
	 */
	private void drawMapScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (mapView != null && tileData != null) {
			mapView.scroll(tileData, scrollX, scrollY);
			g.drawImage(mapView.buffer, mapView.offsetX, mapView.offsetY, Graphics.TOP | Graphics.LEFT);
		}
		if (entities != null) {
			drawActors(g);
		}
		if (tileData != null) {
			drawUpperTiles(g, 0, 0);
		}
		for (int i = 0; iconImage != null && entities != null && i < entities.size(); i++) {
			Actor actor = (Actor) entities.elementAt(i);
			if (actor.delay > 0 && actor.visible) {
				g.drawImage(iconImage, actor.screenX + actor.width / 2, actor.screenY + actor.offsetY, Graphics.BOTTOM | Graphics.HCENTER);
				actor.delay -= frameDelay;
			}
		}
		for (int i = 0; scriptPictures != null && i < scriptPictures.length; i++) {
			drawImage(g, scriptPictures[i], pictureX[i], pictureY[i]);
		}
		if (state == 38 || fadeActive) {
			drawShade(g, fadeLevel * 255 / 24);
		}
		if (state == 11 && locationName != null && animTimer < 50) {
			animTimer++;
			drawText(g, locationName, 6, 6, 0xffffff, 0, true);
		}
	}

	/** Darkens the whole screen by alpha (0 to 255), a quarter of the screen at a time. */
	private void drawShade(Graphics g, int alpha) {
		if (pixelBuffer == null || alpha <= 0) {
			return;
		}
		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = alpha << 24;
		}
		// drawRGB is not clipped on every phone: keep inside the display
		int width = Math.min(screenWidth, getWidth());
		int height = Math.min(screenHeight, getHeight());
		int rows = pixelBuffer.length / screenWidth;
		for (int y = 0; y < height; y += rows) {
			g.drawRGB(pixelBuffer, 0, screenWidth, 0, y, width, Math.min(rows, height - y), true);
		}
	}

	/** Dialog box of script command 5: portrait, speaker name, two lines from dialogScroll and a blinking arrow. */
	private void drawDialogBox(Graphics g) {
		int top = screenHeight - 84;
		if (dialogImage != null) {
			g.drawImage(dialogImage, 6, top, Graphics.BOTTOM | Graphics.LEFT);
		}
		drawPanel(g, 4, top, screenWidth - 8, 80, true);
		if (npcName != null && npcName.length() > 0) {
			drawText(g, npcName, 12, top + 6, speakerColor, 0xffffff, true);
		}
		for (int i = 0; dialogLines != null && i < 2 && dialogScroll + i < dialogLines.length; i++) {
			drawText(g, dialogLines[dialogScroll + i], 12, top + 28 + i * 22, 0, 0, false);
		}
		if (arrowBlink < 3) {
			g.setColor(0x503c28);
			g.fillTriangle(screenWidth - 22, top + 66, screenWidth - 12, top + 66, screenWidth - 17, top + 72);
		}
	}

	/** The screen a notice or message opened over: the map while there is one, else black. */
	private void drawBelowNotice(Graphics g) {
		if (mapView != null && tileData != null) {
			drawMapScreen(g);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	/** Timed notice or message (states 22, 62, 65): the lines of activeDialog on a panel. */
	private void drawNotice(Graphics g) {
		Menu box = activeDialog;
		if (box == null || box.items == null) {
			return;
		}
		// the pause of script command @ is an empty message: nothing to show
		if (box.items.length == 1 && box.items[0].length() == 0) {
			return;
		}
		drawPanel(g, box.posX, box.posY - 6, box.width, box.items.length * 17 + 12, true);
		for (int i = 0; i < box.items.length; i++) {
			drawText(g, box.items[i], box.posX + 8, box.posY + i * 17, 0, 0, false);
		}
	}

	/** Choice dialog (state 29): the prompt, then the option lines from choiceTopLine with the chosen option's lines marked. */
	private void drawChoice(Graphics g) {
		Menu options = choiceMenu;
		if (options == null || promptMenu == null || optionLines == null) {
			return;
		}
		String[] prompt = promptMenu.items;
		int top = options.posY - 6 - prompt.length * 25;
		drawPanel(g, options.posX, top - 4, options.width, (prompt.length + options.visibleRows) * 25 + 14, true);
		for (int i = 0; i < prompt.length; i++) {
			drawText(g, prompt[i], options.posX + 8, top + i * 25 + 4, 0, 0, false);
		}
		int chosen = options.getSelected();
		int last = chosen >= 0 && chosen < optionTexts.length ? choiceSelectedLine + optionTexts[chosen].length : choiceSelectedLine;
		for (int i = 0; i < options.visibleRows && choiceTopLine + i < optionLines.length; i++) {
			int line = choiceTopLine + i;
			int y = options.posY + i * 25;
			if (line >= choiceSelectedLine && line < last) {
				g.setColor(0x3c5a8c);
				g.fillRect(options.posX + 4, y, options.width - 8, 24);
				drawText(g, optionLines[line], options.posX + 12, y + 4, 0xffffff, 0, true);
			} else {
				drawText(g, optionLines[line], options.posX + 12, y + 4, 0, 0, false);
			}
		}
	}

	/** Banner of script command Q (state 24): the picture, its falling sparks and, after 30 frames, the key to go on. */
	private void drawBanner(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (bannerImage != null) {
			g.drawImage(bannerImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		for (int i = 0; effectKind != 0 && effectX != null && i < effectX.length; i++) {
			drawImage(g, sparkImage, effectX[i], effectY[i]);
			if (effectX[i] < effectTargetX[i]) {
				effectX[i] += effectSpeed[i];
			}
			if (effectY[i] < effectTargetY[i]) {
				effectY[i] += effectSpeed[i];
			}
		}
		if (effectFrame > 30) {
			drawSoftKeys(g, null, "\u7ee7\u7eed");
		}
	}

	// drawing of the battle screens

	/**
	 * Battle (30) and its skill (31) and item (32) lists: background, units and results, gauges,
	 * buff icons, a panel per party member at the top, the command list and the status line.
	 */
	private void drawBattleScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawImage(g, battleBackground, 0, 0);
		drawImage(g, bottomPanelImage, 0, 220);
		if (heroUnits == null || monsterUnits == null || heroQueue == null || monsterQueue == null) {
			return;
		}
		drawBattle(g);
		if (barImages != null) {
			drawBars(g);
		}
		for (int i = 0; i < heroUnits.length; i++) {
			drawUnitIcons(g, i);
		}
		for (int i = 0; i < monsterUnits.length; i++) {
			drawUnitIcons(g, i + 3);
		}
		// one panel a member: face, HP and MP bars with their numbers
		for (int i = 0; i < heroUnits.length; i++) {
			int x = 11 + i * 80;
			int role = heroUnits[i].type;
			drawMemberPanel(g, x, 4, 58, 32);
			drawImage(g, frameImage, x - 1, 0);
			if (faceImages != null) {
				drawImage(g, faceImages[i], x + 3, 6);
			}
			if (hpBarImage != null && maxHp[role] > 0) {
				g.drawRegion(hpBarImage, 0, 0, Math.max(0, hpBarImage.getWidth() * hp[role] / maxHp[role]), hpBarImage.getHeight(), 0, x + 4, 26, Graphics.TOP | Graphics.LEFT);
			}
			if (mpBarImage != null && maxMp[role] > 0) {
				g.drawRegion(mpBarImage, 0, 0, Math.max(0, mpBarImage.getWidth() * mp[role] / maxMp[role]), mpBarImage.getHeight(), 0, x + 4, 32, Graphics.TOP | Graphics.LEFT);
			}
			drawNumber(g, hp[role] + "/" + maxHp[role], x + 2, 13);
		}
		if (commandMenu != null && commandPanelImage != null) {
			// the command list beside the gauge row: six 16-pixel rows, the chosen one lit
			int x = 4;
			int y = 222;
			drawImage(g, commandPanelImage, x, y);
			if (commandMenu.active) {
				drawImage(g, commandHighlight, x + 5, y + commandMenu.selection * 16);
			}
			for (int i = 0; commandLabels != null && i < commandLabels.length && i < 6; i++) {
				drawImage(g, commandLabels[i], x + 6, y + i * 16 + 1);
			}
		}
		if (state == 31 && skillMenu != null) {
			skillMenu.paint(g);
		}
		if (state == 32 && itemMenu != null) {
			itemMenu.paint(g);
		}
		if (statusText != null) {
			drawText(g, statusText, 56, 300, 0xffffff, 0, true);
		}
		if (battleEnded && dialogMenu != null) {
			dialogMenu.paint(g);
		}
	}

	// drawing of the field menu and crafting screens

	/** Names of the eight stats of the status and equipment pages, in getStatText's order. */
	private static final String[] STAT_LABELS = { "\u751f\u547d", "\u6cd5\u529b", "\u653b\u51fb", "\u9632\u5fa1", "\u654f\u6377", "\u547d\u4e2d", "\u95ea\u907f", "\u81f4\u547d" };

	/** Menu pages: the panel colour, the menu background and, with a title, the title bar. */
	private void drawMenuBack(Graphics g, String title) {
		g.setColor(colorRed, colorGreen, colorBlue);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawImage(g, menuBackground, 0, 0);
		if (title != null) {
			drawTitleBar(g, 0, 4, screenWidth);
			drawText(g, title, screenWidth / 2, 9, 0xffff00, 0, true, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void paintMenu(Graphics g, Menu menu) {
		if (menu != null) {
			menu.paint(g);
		}
	}

	/** Stat of a member as the pages show it: whole numbers, the last three as percentages. */
	private static String statText(int stat, int member) {
		int[][] stats = { maxHp, maxMp, attack, defense, agility, hit, dodge, critChance };
		return stat < 5 ? "" + stats[stat][member] : formatDecimal(stats[stat][member], 1);
	}

	/** The portraits of the members in heroIds, framed, with the arrow under the chosen one. */
	private void drawPortraits(Graphics g, int x, int y) {
		for (int i = 0; portraitImages != null && i < portraitImages.length; i++) {
			drawImage(g, avatarFrame, x + i * 44, y);
			drawImage(g, portraitImages[i], x + i * 44 + 2, y + 2);
		}
		drawImage(g, portraitArrow, x + portraitCursor * 44 + 16, y + 46);
	}

	/** Bag: the four tabs, the list, the sockets or description of the chosen row and the gold. */
	private void drawBag(Graphics g) {
		drawMenuBack(g, null);
		String[] tabs = { "\u9053\u5177", "\u88c5\u5907", "\u6750\u6599", "\u5b9d\u77f3" };
		for (int i = 0; i < tabs.length; i++) {
			if (i == bagTab) {
				drawPanel(g, 6 + i * 57, 12, 54, 26, true);
			}
			drawText(g, tabs[i], 33 + i * 57, 17, i == bagTab ? 0xffff00 : 0xffffff, 0, true, Graphics.TOP | Graphics.HCENTER);
		}
		paintMenu(g, bagMenu);
		String text = null;
		if (bagTab == 1) {
			text = selectedLabel;
		} else if (currentList != null && bagMenu != null && bagMenu.getSelected() < currentList.length) {
			text = drugInfo[currentList[bagMenu.getSelected()][0]];
		}
		String[] lines = text == null ? null : wrapText(text, 220);
		for (int i = 0; lines != null && i < lines.length && i < 3; i++) {
			drawText(g, lines[i], 10, 204 + i * 20, 0xffffff, 0, true);
		}
		drawImage(g, goldIcon, 10, 268);
		drawText(g, "\u91d1\u94b1:" + gold, 30, 268, 0xffff00, 0, true);
		paintMenu(g, socketMenu);
		drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
	}

	/** Party status: portraits, then name, level, HP, MP, the other stats and experience of the chosen member. */
	private void drawStatus(Graphics g) {
		drawMenuBack(g, "\u72b6\u6001");
		drawPortraits(g, 10, 38);
		int m = selectedHero;
		drawText(g, NameTable.heroNames[m] + "  \u7b49\u7ea7 " + heroLevels[m] + (deadFlags[m] ? "  \u6b7b\u4ea1" : ""), 20, 104, 0xffff00, 0, true);
		drawText(g, "\u751f\u547d " + hp[m] + "/" + maxHp[m], 20, 126, 0xffffff, 0, true);
		drawText(g, "\u6cd5\u529b " + mp[m] + "/" + maxMp[m], 20, 146, 0xffffff, 0, true);
		for (int i = 2; i < 8; i++) {
			drawText(g, STAT_LABELS[i] + " " + statText(i, m), 20 + (i % 2) * 100, 166 + (i - 2) / 2 * 20, 0xffffff, 0, true);
		}
		drawText(g, "\u7ecf\u9a8c " + expValues[m] + "/" + nextLevelExp[m], 20, 230, 0xffffff, 0, true);
		drawSoftKeys(g, null, "\u8fd4\u56de");
	}

	/** Equipment: the eight positions, the portraits, the stats with the preview of the chosen piece, and the open lists. */
	private void drawEquipment(Graphics g) {
		drawMenuBack(g, null);
		paintMenu(g, wornEquipMenu);
		for (int i = 0; equipSlotIcons != null && i < 8; i++) {
			drawImage(g, equipSlotIcons[i % equipSlotIcons.length], 90, 7 + i * 20);
		}
		drawPortraits(g, 108, 4);
		boolean preview = equipChoice != null && wornEquipMenu != null;
		for (int i = 0; i < 8; i++) {
			drawText(g, STAT_LABELS[i] + " " + statText(i, selectedHero), 6, 176 + i * 17, 0xffffff, 0, true);
			if (preview) {
				int color = getStatColor(i);
				// equal values come in black, drawn white on the dark page
				drawText(g, "\u2192" + getStatText(i), 96, 176 + i * 17, color == 0 ? 0xffffff : color, 0, true);
			}
		}
		paintMenu(g, equipChoice);
		paintMenu(g, equipConfirm);
	}

	/** Skills: portraits, the five slots of the chosen member, their HP and MP and the chosen skill's text. */
	private void drawSkills(Graphics g) {
		drawMenuBack(g, "\u6280\u80fd");
		drawPortraits(g, 10, 38);
		paintMenu(g, skillListMenu);
		drawText(g, "\u751f\u547d " + hp[casterIndex] + "/" + maxHp[casterIndex] + "  \u6cd5\u529b " + mp[casterIndex] + "/" + maxMp[casterIndex], 10, 236, 0xffffff, 0, true);
		if (skillListMenu != null && skillIds[casterIndex][skillListMenu.getSelected()] >= 0 && skillInfo != null) {
			drawText(g, skillInfo[skillIds[casterIndex][skillListMenu.getSelected()]], 10, 258, 0xffff00, 0, true);
		}
		paintMenu(g, skillOptionMenu);
		drawSoftKeys(g, null, "\u8fd4\u56de");
	}

	/** Crafting: the known recipes, the ingredients, the stock of the product and how many can be made. */
	private void drawCompose(Graphics g) {
		drawMenuBack(g, null);
		paintMenu(g, recipeMenu);
		if (ingredientLines != null) {
			drawText(g, "\u9700\u8981\u6750\u6599:", 130, 12, 0xffff00, 0, true);
			for (int i = 0; i < ingredientLines.length; i++) {
				drawText(g, ingredientLines[i], 130, 32 + i * 20, 0xffffff, 0, true);
			}
		}
		if (productStock >= 0) {
			drawText(g, "\u73b0\u6709:" + productStock, 20, 212, 0xffffff, 0, true);
		}
		if (craftableCount >= 0) {
			drawText(g, "\u53ef\u5408\u6210:" + craftableCount, 120, 212, 0xffffff, 0, true);
		}
		if (craftPanel != null && craftPanel.isOpen()) {
			craftPanel.paint(g);
		}
		drawSoftKeys(g, state == 59 ? "\u5408\u6210" : null, state == 59 ? "\u8fd4\u56de" : null);
	}

	// drawing of the shop, save and settings screens

	/** The menu background with a title bar; the title screen's picture when no menu background is loaded. */
	private void drawMenuBackground(Graphics g, String title) {
		g.setColor(colorRed, colorGreen, colorBlue);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawImage(g, menuBackground != null ? menuBackground : backgroundImage, 0, 0);
		if (title != null) {
			if (capImage != null && panelTile != null) {
				drawTitleBar(g, 0, 4, screenWidth);
			}
			drawText(g, title, screenWidth / 2, 9, titleColor, 0, true, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** A screen of one list: save and load slots, the title's slot list, the mall hub. */
	private void drawListScreen(Graphics g, Menu menu, String title) {
		drawMenuBackground(g, title);
		if (menu != null) {
			if (!menu.framed) {
				drawPanel(g, menu.posX - 4, menu.posY - 4, menu.width + 8, menu.height + 8, true);
			}
			menu.paint(g);
		}
		drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
	}

	private void drawGold(Graphics g) {
		drawText(g, "\u91d1\u94b1:" + gold, 8, screenHeight - 42, 0xffff00, 0, true);
	}

	/** Name, description and price lines of a shop's selected entry, from y down. */
	private void drawEntryInfo(Graphics g, String name, String info, String priceLine, int y) {
		drawPanel(g, 2, y, screenWidth - 4, 78, true);
		drawText(g, name, 8, y + 4, 0xffff00, 0, true);
		String[] lines = wrapText(info, screenWidth - 20);
		for (int i = 0; i < lines.length && i < 2; i++) {
			drawText(g, lines[i], 8, y + 22 + i * 18, 0xffffff, 0, true);
		}
		drawText(g, priceLine, 8, y + 58, 0xffffff, 0, true);
		drawGold(g);
	}

	/** The bag an item category goes into, as addItem sorts them. */
	private int[][] bagOf(int itemCategory) {
		switch (itemCategory) {
		case 2:
		case 4:
			return materialBag;
		case 3:
			return entries;
		case 8:
			return questBag;
		default:
			return itemBag;
		}
	}

	/** How many of the shop's selected item the bag holds (selectedBagRow is its bag row, -1 for none). */
	private int heldCount(int itemCategory) {
		int[][] bag = bagOf(itemCategory);
		return selectedBagRow >= 0 && selectedBagRow < bag.length ? bag[selectedBagRow][1] : 0;
	}

	/** Script item shop, buying (39) or selling (41): the list, the selected item, its price and the count held. */
	private void drawShop(Graphics g, String title, Menu list, int itemCategory, boolean selling) {
		drawMenuBackground(g, title);
		if (list == null || shopIds == null) {
			return;
		}
		list.paint(g);
		int id = shopIds[list.getSelected()];
		int price = itemData(id, 3);
		drawEntryInfo(g, drugNames[id], drugInfo[id], (selling ? "\u552e\u4ef7:" + price / 4 : "\u4ef7\u683c:" + price)
				+ "  \u6301\u6709:" + heldCount(itemCategory), 170);
		drawSoftKeys(g, selling ? "\u51fa\u552e" : "\u8d2d\u4e70", "\u8fd4\u56de");
	}

	/** Quantity picker over the item shop (43, 44): count, unit price and total, then the yes/no. */
	private void drawQuantity(Graphics g, int price, Menu confirm) {
		drawPanel(g, 40, 100, 160, 96, true);
		drawText(g, "\u6570\u91cf:" + padNumber(quantity, 0), 52, 106, 0xffffff, 0, true);
		drawText(g, "\u5355\u4ef7:" + padNumber(price, 0), 52, 126, 0xffffff, 0, true);
		drawText(g, "\u603b\u4ef7:" + padNumber(quantity * price, 0), 52, 146, 0xffff00, 0, true);
		drawText(g, "\u4e0a\u4e0b\u00b11 \u5de6\u53f3\u00b110", 52, 170, 0xdcdcdc, 0, true);
		if (confirm != null && confirm.isOpen()) {
			confirm.paint(g);
		}
	}

	/** Script equipment shop, buying (40, ids in shopIds) or selling (42, bag rows in shopIds). */
	private void drawEquipShop(Graphics g, String title, Menu list, boolean selling, Menu confirm) {
		drawMenuBackground(g, title);
		if (list == null || shopIds == null || shopIds.length == 0) {
			return;
		}
		list.paint(g);
		int row = shopIds[list.getSelected()];
		int id = selling ? equipBag[row][0] : row;
		if (id >= 0) {
			int price = equipData(id, 5);
			drawEntryInfo(g, equipNames[id], equipInfo[id], selling ? "\u552e\u4ef7:" + price / 4 : "\u4ef7\u683c:" + price, 170);
		}
		drawSoftKeys(g, selling ? "\u51fa\u552e" : "\u8d2d\u4e70", "\u8fd4\u56de");
		if (confirm != null && confirm.isOpen()) {
			confirm.paint(g);
		}
	}

	/**
	 * Mall item, key and gem shops (107 to 109) and, without a title, the battle shop (103), which
	 * is drawn over the battle screen: the list, the selected item's price and the gold.
	 */
	private void drawMallShop(Graphics g, String title, Menu list, int[] ids, Menu confirm) {
		int y = 200;
		if (title != null) {
			drawMenuBackground(g, title);
		} else {
			drawPanel(g, 0, 40, screenWidth, 110, true);
			y = 150;
		}
		if (list == null) {
			return;
		}
		list.paint(g);
		int id = ids[list.getSelected()];
		drawEntryInfo(g, drugNames[id], drugInfo[id], "\u4ef7\u683c:" + itemData(id, 3), y);
		drawSoftKeys(g, "\u8d2d\u4e70", "\u8fd4\u56de");
		if (confirm != null && confirm.isOpen()) {
			drawPanel(g, confirm.posX, confirm.posY, confirm.width, confirm.height, true);
			confirm.paint(g);
		}
	}

	/** Settings (60): the panel in its colour, the colour bars, the list and the volume. */
	private void drawSettings(Graphics g) {
		drawMenuBackground(g, "\u6e38\u620f\u8bbe\u7f6e");
		g.setColor(colorRed, colorGreen, colorBlue);
		g.fillRect(20, 30, screenWidth - 40, 72);
		drawColorBars(g, 40, 42);
		if (settingsMenu != null) {
			settingsMenu.paint(g);
		}
		drawText(g, "\u97f3\u91cf:" + Config.volume, 60, 230, 0xffffff, 0, true);
		g.setColor(0x503c28);
		g.drawRect(120, 234, 101, 9);
		g.setColor(0x3cb43c);
		g.fillRect(121, 235, Config.volume, 8);
		drawSoftKeys(g, null, "\u8fd4\u56de");
	}

	/** Title menu: background, falling particles, the chosen entry's picture and label between flashing arrows. */
	private void drawTitle(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawImage(g, backgroundImage, 0, 0);
		for (int i = 0; particles != null && roundTiles != null && i < particles.length; i++) {
			drawImage(g, roundTiles[particles[i][0] % roundTiles.length], particles[i][1] + particles[i][3], particles[i][2]);
		}
		if (headImages != null && headImages[titleIndex] != null) {
			g.drawImage(headImages[titleIndex], screenWidth / 2, 200, Graphics.HCENTER | Graphics.VCENTER);
		}
		int x = cursorPos - 43;
		if (buttonImageHover != null) {
			g.drawImage(buttonImageHover, x, 260, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (titleLabels != null && titleIndex < titleLabels.length) {
			g.drawImage(titleLabels[titleIndex], x, 260, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (arrowImages != null) {
			g.drawImage(arrowImages[0], x - 50 - (cursorUpTimer > 0 ? 3 : 0), 260, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(arrowImages[arrowImages.length > 1 ? 1 : 0], x + 50 + (cursorDownTimer > 0 ? 3 : 0), 260, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (cursorUpTimer > 0) {
			cursorUpTimer--;
		}
		if (cursorDownTimer > 0) {
			cursorDownTimer--;
		}
	}

	/** Labels of the soft keys at the bottom corners; null leaves a corner empty. */
	private static void drawSoftKeys(Graphics g, String left, String right) {
		if (left != null) {
			drawText(g, left, 4, screenHeight - 22, 0xffffff, 0, true);
		}
		if (right != null) {
			drawText(g, right, screenWidth - 4, screenHeight - 22, 0xffffff, 0, true, Graphics.TOP | Graphics.RIGHT);
		}
	}
}
