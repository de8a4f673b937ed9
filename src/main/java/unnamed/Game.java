/*
 * Runs the game's script language: runCmd takes one script line, picks a command by its first
 * character and reads the numbered arguments through argString, argInt and argBool. Commands
 * mostly set shared fields rather than return values. state selects the screen mode that later
 * frames handle, scriptState and scriptLine steer script progress, and busy marks work in
 * progress. Map commands fill groundLayer and objectLayer from mapData and keep mapData for later
 * tile edits. Party stats and item lists live in per-hero arrays and item tables, and several are
 * package-visible statics that other classes read.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Game extends GameBase implements Runnable {
	/**
	 * Set when the save menu is opened by the save-menu command.
	 */
	private boolean saveMenuOpen;
	private String mapName;
	private String tilesetName;
	/**
	 * Parallel to mapTextPositions: entry n is the text placed at cell mapTextPositions[n], where
	 * a cell is y * mapWidth + x.
	 */
	private String[] mapTexts;
	private int[] mapTextPositions;
	private int activeSprite;
	private String packName = null;
	private String loadedPackName;
	private String previousMapName;
	private int savedCameraX;
	private int savedCameraY;
	private int savedX;
	private int savedY;
	private int savedTargetX;
	private int savedTargetY;
	private byte savedDirection;
	private boolean restorePosition;
	/**
	 * Writes to textSlots clamp the slot to the last index, so the array's length is the number of
	 * usable slots.
	 */
	private String[] textSlots;
	private String messageText;
	/**
	 * Screen mode chosen by commands: 11 after a map is entered, 19 for a plain message, 21 for a
	 * dialog, 23 for an effect, 38 for the inn, 42 for the sell menu, 51 for crafting, 55 for the
	 * save menu, 100 for a choice list.
	 */
	private byte state;
	private byte previousState;
	private static ResourcePack scriptPack;
	static ResourcePack defaultPack;
	static Image tilesImage;
	/**
	 * Raw map file, kept after loading because the tile command rewrites the sign of its layer
	 * bytes.
	 */
	private byte[] mapData;
	private static int mapWidth;
	private static int mapHeight;
	private int tileWidth;
	private int tileHeight;
	private int dataPos;
	/**
	 * Indexed [x][y], filled from the map data with the sign removed, so values are never negative
	 * after loading.
	 */
	private byte[][] groundLayer;
	private byte[][] objectLayer;
	private int tilesPerRow;
	private static int cameraX;
	private static int cameraY;
	private TileMap tileMap;
	private int waitTime;
	private int waitCounter;
	private boolean waiting;
	private int messageOffset;
	private boolean autoAdvance;
	private int effectType;
	private int effectValue;
	private int effectTime;
	private int nameColor;
	static Image frameImage;
	private static String[] dialogLines;
	private String speakerName;
	private int dialogScroll;
	private Image portrait;
	private String choiceTitle;
	private String[] choiceOptions;
	private int stepCount;
	private int stepLimit;
	private boolean dimmed;
	/**
	 * Shared by all instances because it is static; a sprite's index here is the handle used by
	 * findSprite, spriteAt and activeSprite.
	 */
	private static Vector sprites = new Vector(30);
	private Sprite player;
	private int gold;
	private boolean facingPlayer;
	private byte faceDirection;
	private int faceMode;
	private int innPrice;
	private boolean innFree;
	private String successLabel;
	private String failLabel;
	private int[] heroExp;
	private int[] expToNext;
	private int[] heroLevel;
	/**
	 * Six entries, one per hero index, across all the hero stat arrays.
	 */
	private static int[] heroHp = new int[6];
	static int[] heroMaxHp = new int[6];
	static int[] heroMp = new int[6];
	static int[] heroMaxMp = new int[6];
	private static int[] heroAttack = new int[6];
	static int[] heroDefense = new int[6];
	static int[] heroSpeed = new int[6];
	static int[] heroHit = new int[6];
	static int[] heroDodge = new int[6];
	static int[] heroWisdom = new int[6];
	private boolean encountersEnabled;
	private int encounterRate;
	private int encounterGroup;
	private int tradeMode;
	static int[] partyOrder;
	static int[] enemyOrder;
	private int[] entryIds;
	private int[] entryValues;
	private int[] entryLimits;
	private int[] entryFlags;
	static int selectedHero = -1;
	static int selectedTarget = -1;
	static Battler[] battlers;
	static boolean[] heroDown = new boolean[6];
	private String mapTitle;
	private int[] tradeItems;
	private int[] tradePrices;
	private String tradeTitle;
	static int sceneIndex;
	static int[] savedSlots = new int[3];
	/**
	 * Row n holds an item id in column 0; a negative id marks an unused row, which the sell menu
	 * skips.
	 */
	private int[][] bagItems;
	/**
	 * For these item tables, column 1 holds the count that the pay-or-take command compares
	 * against.
	 */
	private int[][] usableItems;
	private int[][] specialItems;
	private int[][] weaponItems;
	private int[][] armorItems;
	private Image menuImage;
	private int cursorIndex;
	private int shopType;
	private Menu sellMenu;
	/**
	 * Maps a sell-menu row to the bagItems row it shows.
	 */
	private int[] menuItemIndexes;
	private int craftCursor;
	private boolean craftDone;
	private int craftScroll;
	private Image[] pictures;
	private int[] pictureX;
	private int[] pictureY;
	private Menu saveMenu;
	private boolean overlayShown;
	private int messageStyle;
	private Image overlayImage;
	private Image overlayMask;
	int sceneId;
	private byte returnState;
	private int sceneTimer;
	private Image itemIcons;
	int sceneMode;
	private int menuMode;
	private boolean silentEquip;
	private boolean[][] tileFlags;

	// Executes one script line; its first character selects the command.
	private void runCmd(String command) {
		// A line ending in ':' does nothing when run, whatever its first character.
		if (command.charAt(command.length() - 1) == ':') {
			return;
		}
		switch (command.charAt(0)) {
			case '0': {
				// Message text is argument 1; resetting messageOffset starts the text from its
				// beginning.
				String text = argString(command, 1);
				busy = true;
				state = 19;
				messageOffset = 0;
				messageText = text;
				// scriptLine goes back to 0, so the script position restarts from its first line.
				scriptLine = 0;
				return;
			}

			case '1': {
				// The saved camera and player position replace the current ones only when
				// restorePosition is set, and the flag is cleared below so it applies once.
				if (restorePosition) {
					cameraX = savedCameraX;
					cameraY = savedCameraY;
					player.x = savedX;
					player.y = savedY;
					player.targetX = savedTargetX;
					player.targetY = savedTargetY;
					player.direction = savedDirection;
				}
				// The tile map is rebuilt after the camera is restored, so it is drawn from the
				// restored camera position.
				tileMap.rebuild(groundLayer, cameraX, cameraY);
				activeSprite = -1;
				// An empty pendingEvent means no event is waiting to start.
				if (pendingEvent.compareTo("") != 0) {
					startEvent(pendingEvent);
				}
				restorePosition = false;
				overlayImage = null;
				overlayMask = null;
				overlayShown = false;
				state = 11;
				return;
			}

			case '2': {
				String name = argString(command, 1);
				packName = name;
				// Dropping the old reference first means the previous pack is no longer held by
				// this field while the new one is built.
				scriptPack = null;
				scriptPack = new ResourcePack(name);
				scriptState = 3;
				return;
			}

			case '3': {
				ResourcePack pack = scriptPack;
				String scriptName = argString(command, 1);
				loadedPackName = packName;
				scriptState = 5;
				loadScript(pack, scriptName);
				// Set after loadScript, so whatever position loadScript leaves is replaced with
				// -1.
				scriptLine = -1;
				return;
			}

			case '4': {
				String mapFile = argString(command, 1);
				String tileset = argString(command, 2);
				// Key flags are cleared so movement held from before the map change does not carry
				// into the new map.
				scriptState = 4;
				keyRight = false;
				keyLeft = false;
				keyDown = false;
				keyUp = false;
				dimmed = false;
				waiting = false;
				encountersEnabled = false;
				mapData = null;
				previousMapName = mapName;
				dataPos = 0;
				mapData = scriptPack.getResource(mapFile);
				// header: map size and tile size, then two layer bytes per cell
				mapWidth = readByte();
				mapHeight = readByte();
				tileWidth = readByte();
				tileHeight = readByte();
				groundLayer = new byte[mapWidth][mapHeight];
				objectLayer = new byte[mapWidth][mapHeight];
				for (int y = 0; y < mapHeight; y++) {
					for (int x = 0; x < mapWidth; x++) {
						// Cells are read row by row, two bytes each, so the bytes for cell (x, y)
						// sit at 4 + 2 * (y * mapWidth + x), ground first; e.g. width 20, cell (3,
						// 2) gives offsets 90 and 91.
						groundLayer[x][y] = (byte) Math.abs(mapData[dataPos]);
						dataPos++;
						objectLayer[x][y] = (byte) Math.abs(mapData[dataPos]);
						dataPos++;
					}
				}
				// map texts: 16-bit cell position, length byte, then the text bytes
				byte textCount = readByte();
				mapTexts = new String[textCount];
				mapTextPositions = new int[textCount];
				int slot = 0;
				for (int n = 0; n < textCount; n++) {
					// High byte first, low byte masked to 0..255; e.g. bytes 0x01 and 0x2C give
					// 300, which on a 20-wide map is cell (0, 15).
					int position = readByte() << 8 | readByte() & 0xff;
					byte length = readByte();
					mapTextPositions[slot] = position;
					// The text is built from the map bytes with the platform's default charset.
					String text = new String(mapData, dataPos, length);
					dataPos += length;
					mapTexts[slot] = text;
					slot++;
				}
				tilesetName = tileset;
				loadTileset(tileset);
				// E.g. a 128-pixel-wide tileset with 16-pixel tiles gives 8 tiles per row.
				tilesPerRow = tilesImage.getWidth() / tileWidth;
				scriptState = 3;
				// The map title is argument 3, read after the map and tileset have loaded.
				mapTitle = argString(command, 3);
				return;
			}

			case '5': {
				autoAdvance = false;
				autoAdvance = argBool(command, 3);
				nameColor = 0;
				// Argument 7 picks the speaker name colour; 0, 1 and any unknown value all leave
				// it 0.
				switch (argInt(command, 7)) {
					case 0:
						nameColor = 0;
						break;
					case 1:
						nameColor = 0;
						break;
					case 2:
						nameColor = accentColor;
						break;
					case 3:
						nameColor = alertColor;
						break;
					case 4:
						nameColor = noticeColor;
						break;
					case 5:
						nameColor = hintColor;
						break;
					case 6:
						nameColor = titleColor;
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
				speakerName = speaker;
				scriptState = 4;
				int spriteIndex = findSprite(speakerName);
				// Text is wrapped to the screen width less 30 pixels.
				dialogLines = wrapText(text, screenWidth - 30);
				// The portrait is only replaced when a file name is given, so an empty argument
				// keeps the previous portrait.
				if (portraitFile != null && portraitFile.compareTo("") != 0) {
					portrait = loadImage(portraitFile);
				}
				if (spriteIndex != -1 && action > 0) {
					animateSprite(spriteIndex, action, actionParam);
				}
				// Kind 4 sprites face the player while talking: player direction 1 maps to 3, 2 to
				// 4, 3 to 1 and 4 to 2; any other direction passes -1.
				if (activeSprite != -1 && spriteAt(activeSprite).kind == 4) {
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
					spriteAt(activeSprite).setFacing(facing);
				}
				busy = false;
				// The current state is remembered before switching to 21, so dialog handling can
				// return to it.
				previousState = state;
				state = 21;
				return;
			}

			case '6': {
				messageStyle = 0;
				autoAdvance = false;
				int duration = argInt(command, 3);
				// autoAdvance is still false while showMessage runs and takes argument 2 only
				// afterwards.
				showMessage(argString(command, 1), duration);
				autoAdvance = argBool(command, 2);
				return;
			}

			case '7': {
				String name = argString(command, 1);
				int kind = argInt(command, 2);
				int direction = parseDirection(argString(command, 3).toLowerCase());
				int tileX = argInt(command, 4);
				int tileY = argInt(command, 5);
				boolean blocking = argBool(command, 6);
				boolean shown = argBool(command, 7);
				// Argument 8 is read and its value discarded; the sprite's script name is argument
				// 9.
				argBool(command, 8);
				addSprite(name, kind, direction, tileX, tileY, blocking, shown, argString(command, 9));
				return;
			}

			case '8': {
				int type = argInt(command, 1);
				int value = argInt(command, 2);
				int time = argInt(command, 3);
				busy = true;
				effectType = type;
				effectValue = value;
				effectTime = time;
				state = 23;
				scriptState = 4;
				return;
			}

			case '9': {
				int tileX = argInt(command, 1);
				int tileY = argInt(command, 2);
				busy = true;
				cameraY = 0;
				cameraX = 0;
				// The camera is the negative pixel offset of the tile, clamped so it never goes
				// above 0; e.g. tile (5, 3) with 16x16 tiles gives camera (-80, -48), and a
				// negative tile gives 0.
				cameraX = -(tileX * tileWidth);
				cameraY = -(tileY * tileHeight);
				if (cameraX > 0) {
					cameraX = 0;
				}
				if (cameraY > 0) {
					cameraY = 0;
				}
				tileMap.rebuild(groundLayer, cameraX, cameraY);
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
					assignVar(varNames[target], result);
					return;
				}
				// Without an operator the right side is copied from a variable if it names one,
				// otherwise parsed as a number.
				String operand = expression.substring(equals + 1, expression.length()).trim();
				if (varIndex(operand) >= 0) {
					assignVar(varNames[target], getVar(operand));
					return;
				}
				assignVar(varNames[target], parseNumber(operand));
				return;
			}

			case ';': {
				// A true condition jumps to the label in argument 2.
				if (checkCondition(argString(command, 1))) {
					jumpTo(argString(command, 2));
					return;
				}
				// A false condition with no label skips ahead: scriptLine advances with n until
				// the line at n is exactly "<", or the script ends.
				if (argString(command, 2).length() <= 0) {
					// skip forward to the next "<" line
					for (int n = scriptLine; n < scriptLines.size()
							&& ((String) scriptLines.elementAt(n)).compareTo("<") != 0; n++) {
						scriptLine++;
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
				// Moving scriptLine past the last line ends the script.
				scriptLine = scriptLines.size();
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
				messageStyle = 0;
				messageStyle = argInt(command, 2);
				// An empty message of the given style acts as a timed pause.
				showMessage("", duration);
				return;
			}

			case 'A':
				walkTo(argInt(command, 1), argInt(command, 2));
				return;

			case 'B':
				player.setFacing(parseDirection(argString(command, 1).toLowerCase()));
				return;

			case 'C': {
				int index;
				if ((index = findSprite(argString(command, 1))) >= 0) {
					followSprite(index);
					return;
				}
				break;
			}

			case 'D': {
				int index;
				if ((index = findSprite(argString(command, 1))) >= 0) {
					((Sprite) sprites.elementAt(index)).setFacing(parseDirection(argString(command, 2).toLowerCase()));
					return;
				}
				break;
			}

			case 'E':
				// The named sprite becomes the active sprite before moveSteps runs.
				activeSprite = findSprite(argString(command, 1));
				if (activeSprite > 0) {
					moveSteps(parseDirection(argString(command, 2).toLowerCase()), argInt(command, 3));
					return;
				}
				break;

			case 'F': {
				String name = argString(command, 1);
				int tileX = argInt(command, 2);
				int tileY = argInt(command, 3);
				busy = true;
				activeSprite = -1;
				int index;
				if ((index = findSprite(name)) >= 0) {
					((Sprite) sprites.elementAt(index)).x = tileX * tileWidth;
					((Sprite) sprites.elementAt(index)).y = tileY * tileHeight;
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
				activeSprite = -1;
				return;

			case 'I':
				setSwitch(argInt(command, 1), argBool(command, 2));
				return;

			case 'J': {
				int index = findSprite(argString(command, 1));
				((Sprite) sprites.elementAt(index)).visible = argBool(command, 2);
				return;
			}

			case 'K':
				// Starts a timed wait: waitCounter counts up from 0 while waiting is set.
				waitTime = argInt(command, 1);
				waitCounter = 0;
				waiting = true;
				return;

			case 'L': {
				String name = argString(command, 1);
				int action = argInt(command, 2);
				int actionParam = argInt(command, 3);
				int index;
				if ((index = findSprite(name)) != -1) {
					animateSprite(index, action, actionParam);
				}
				return;
			}

			case 'M': {
				String title = argString(command, 1);
				choiceTitle = argString(command, 2);
				// Options are arguments 4 to count + 3, and the two flags follow them; e.g. count
				// 2 puts options at 4 and 5, allowCancel at 6 and keepOpen at 7.
				int count = argInt(command, 3);
				choiceOptions = new String[count];
				for (int n = 0; n < count; n++) {
					choiceOptions[n] = argString(command, n + 4);
				}
				boolean allowCancel = argBool(command, count + 4);
				boolean keepOpen = argBool(command, count + 5);
				showChoice(title, count, choiceOptions, allowCancel, keepOpen);
				return;
			}

			case 'N':
				tradeMode = argInt(command, 1);
				tradeTitle = argString(command, 2);
				tradeItems = new int[argInt(command, 3)];
				tradePrices = new int[tradeItems.length];
				for (int n = 0; n < tradeItems.length; n++) {
					// Item and price alternate from argument 4: item n at 4 + 2n, price at 5 + 2n;
					// e.g. n = 1 reads arguments 6 and 7.
					tradeItems[n] = argInt(command, 4 + (n << 1));
					tradePrices[n] = argInt(command, 4 + (n << 1) + 1);
					// For item 34 the price comes from variable "ark310" plus one instead of the
					// script.
					if (tradeItems[n] == 34) {
						tradePrices[n] = getVar("ark310") + 1;
					}
				}
				openTrade(0);
				return;

			case 'O':
				showPrompt(argInt(command, 1), argBool(command, 2), argString(command, 3));
				return;

			case 'P': {
				int mode = argInt(command, 1);
				busy = true;
				facingPlayer = true;
				faceDirection = -1;
				faceMode = mode;
				keyRight = false;
				keyLeft = false;
				keyDown = false;
				keyUp = false;
				scriptState = 4;
				// faceDirection is the player's direction turned around, the same mapping as the
				// dialog command; other directions leave it -1.
				switch (player.direction) {
					case 1:
						faceDirection = 3;
						break;
					case 2:
						faceDirection = 4;
						break;
					case 3:
						faceDirection = 1;
						break;
					case 4:
						faceDirection = 2;
						break;
					default:
						break;
				}
				if (faceMode == 1 && activeSprite >= 0) {
					stepCount = 0;
					int speed = spriteAt(activeSprite).speed;
					// Sprite 0 keeps its direction here; only other active sprites turn.
					if (activeSprite != 0) {
						spriteAt(activeSprite).direction = faceDirection;
					}
					// Integer division; e.g. tileWidth 16 and speed 4 give a step limit of 3.
					stepLimit = 1 * (tileWidth / speed) - 1;
				}
				return;
			}

			case 'Q':
				enterScreen(argString(command, 1), argInt(command, 2), argInt(command, 3));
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
				if (slot > textSlots.length - 1) {
					slot = textSlots.length - 1;
				}
				textSlots[slot] = text;
				busy = false;
				return;
			}

			case 'S': {
				int count = argInt(command, 1);
				entryIds = new int[count];
				entryValues = new int[count];
				entryLimits = new int[count];
				entryFlags = new int[count];
				for (int n = 0; n < count; n++) {
					// Each entry takes four arguments from argument 2: id at 4n + 2, then value,
					// limit and flag; e.g. entry 1 reads 6 to 9. This command only stores the
					// entries.
					entryIds[n] = argInt(command, (n << 2) + 2);
					entryValues[n] = argInt(command, (n << 2) + 2 + 1);
					entryLimits[n] = argInt(command, (n << 2) + 2 + 2);
					entryFlags[n] = argInt(command, (n << 2) + 2 + 3);
				}
				return;
			}

			case 'T': {
				boolean enabled = argBool(command, 1);
				// Rate and group are stored even when encounters are switched off.
				encounterRate = argInt(command, 2);
				encounterGroup = argInt(command, 3);
				if (enabled) {
					encountersEnabled = true;
					return;
				}
				encountersEnabled = false;
				return;
			}

			case 'U':
				moveSteps(parseDirection(argString(command, 1).toLowerCase()), argInt(command, 2));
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
				giveItem(argInt(command, 1), argInt(command, 2), argBool(command, 3), argInt(command, 4));
				return;

			case 'Z':
				takeEquipment(argInt(command, 1), argInt(command, 2), argBool(command, 3));
				return;

			case '[': {
				int tileX = argInt(command, 1);
				int tileY = argInt(command, 2);
				int index;
				// Removing a text nulls its entry; the arrays keep their length.
				if ((index = findMapText(tileY * mapWidth + tileX)) >= 0) {
					mapTexts[index] = null;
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
						groundLayer[tileX][tileY] = (byte) tile;
					} else {
						objectLayer[tileX][tileY] = (byte) tile;
					}
				} else if (mode > 0) {
					if (layer == 0) {
						groundLayer[tileX][tileY] = (byte) tile;
					} else {
						objectLayer[tileX][tileY] = (byte) tile;
					}
					mapData[(cell << 1) + layer + 4] = (byte) Math.abs(mapData[(cell << 1) + layer + 4]);
				} else if (mode < 0) {
					if (layer == 0) {
						groundLayer[tileX][tileY] = (byte) tile;
					} else {
						objectLayer[tileX][tileY] = (byte) tile;
					}
					mapData[(cell << 1) + layer + 4] = (byte) -Math.abs(mapData[(cell << 1) + layer + 4]);
				}
				// Only groundLayer is passed to the rebuild.
				tileMap.rebuild(groundLayer, cameraX, cameraY);
				return;
			}

			case ']':
				triggerEffect(argInt(command, 1));
				return;

			case '^': {
				String success = argString(command, 1);
				String failure = argString(command, 2);
				int kind = argInt(command, 3);
				int value = argInt(command, 4);
				int amount = argInt(command, 5);
				successLabel = success;
				failLabel = failure;
				// kind 0 pays gold, otherwise the given amount of an item is taken
				if (kind == 0) {
					if (gold >= value) {
						gold -= value;
						loadScript(scriptPack, successLabel);
						return;
					}
					loadScript(scriptPack, failLabel);
					return;
				}
				boolean enough;
				int entry;
				// The item's attribute 1 decides which table holds it; an unknown value always
				// fails.
				switch (itemAttr(value, 1)) {
					case 0:
					case 5:
					case 7:
						// findEntry gives a negative index when the item is absent, which
						// short-circuits before the count is read.
						enough = (entry = findEntry(usableItems, value)) >= 0 && usableItems[entry][1] >= amount;
						break;
					case 2:
					case 4:
						enough = (entry = findEntry(weaponItems, value)) >= 0 && weaponItems[entry][1] >= amount;
						break;
					case 3:
						enough = (entry = findEntry(armorItems, value)) >= 0 && armorItems[entry][1] >= amount;
						break;
					case 8:
						enough = (entry = findEntry(specialItems, value)) >= 0 && specialItems[entry][1] >= amount;
						break;
					default:
						enough = false;
						break;
				}
				if (enough) {
					// Items are removed only after the count check passed.
					removeItem(value, amount, false);
					loadScript(scriptPack, successLabel);
					return;
				}
				loadScript(scriptPack, failLabel);
				return;
			}

			case '_': {
				int price = argInt(command, 1);
				busy = true;
				innPrice = 0;
				innPrice = price;
				// innFree is only ever set here, when the price is 0; a non-zero price does not
				// clear it.
				if (innPrice == 0) {
					innFree = true;
				}
				state = 38;
				scriptState = 4;
				return;
			}

			case '`': {
				int hero = argInt(command, 1);
				int level = argInt(command, 2);
				// The hero is reset to level 1 with base stats from heroStat, then levelUp runs
				// level - 1 times; e.g. level 5 gives four calls, and level 1 or below gives none.
				heroExp[hero] = 0;
				expToNext[hero] = 0;
				heroHp[hero] = heroStat(hero, 1);
				heroMaxHp[hero] = heroHp[hero];
				heroMp[hero] = heroStat(hero, 3);
				heroMaxMp[hero] = heroMp[hero];
				heroAttack[hero] = heroStat(hero, 5);
				heroDodge[hero] = heroStat(hero, 13);
				heroWisdom[hero] = heroStat(hero, 15);
				heroDefense[hero] = heroStat(hero, 7);
				heroSpeed[hero] = heroStat(hero, 9);
				heroHit[hero] = heroStat(hero, 11);
				heroDown[hero] = false;
				heroLevel[hero] = 1;
				expToNext[hero] = expForLevel(hero);
				for (int n = 1; n < level; n++) {
					levelUp(hero);
				}
				return;
			}

			case 'a': {
				int index = findSprite(argString(command, 1));
				int animation = argInt(command, 2);
				((Sprite) sprites.elementAt(index)).setAnimation(animation);
				return;
			}

			case 'c':
				state = 51;
				craftCursor = 0;
				craftScroll = 0;
				craftDone = false;
				busy = true;
				scriptState = 4;
				return;

			case 'd': {
				// silentEquip stays set for the whole equip sequence and is cleared at the end.
				silentEquip = true;
				int hero = argInt(command, 1);
				int itemId = argInt(command, 2);
				boolean notify = argBool(command, 3);
				// The attribute is read before the item is added, and the bag entry is looked up
				// after, so equipItem gets the row the item now occupies.
				int attr = equipAttr(itemId, 1);
				addEquipment(itemId, false, notify);
				int entry = findEntry(bagItems, itemId);
				equipItem(hero, entry, attr);
				refreshEquipment(entry);
				silentEquip = false;
				return;
			}

			case 'e': {
				shopType = argInt(command, 1);
				int[] ids = new int[argInt(command, 2)];
				for (int n = 0; n < ids.length; n++) {
					ids[n] = argInt(command, n + 3);
				}
				showShop(ids);
				return;
			}

			case 'f':
				openPanel(argInt(command, 1));
				return;

			case 'g': {
				// Rows with a negative id are empty, so only real items are counted.
				int count = 0;
				for (int n = 0; n < bagItems.length; n++) {
					if (bagItems[n][0] >= 0) {
						count++;
					}
				}
				if (count == 0) {
					// With nothing to sell, the tileset and tile map are restored if an earlier
					// sell menu freed them.
					if (tilesImage == null) {
						loadTileset(tilesetName);
					}
					if (tileMap == null) {
						tileMap = new TileMap(16, 16);
						tileMap.rebuild(groundLayer, cameraX, cameraY);
					}
					sellMenu = null;
					state = 11;
					showMessage("\u63d0\u793a:\n\u7269\u54c1\u6570\u91cf\u4e3a\u96f6\uff0c\u6ca1\u6709\u53ef\u4ee5\u51fa\u552e\u7684\u7269\u54c1\u3002",
							3000);
					return;
				}
				// free the map graphics while the sell menu is shown
				state = -10;
				tilesImage = null;
				tileMap = null;
				System.gc();
				String[] names = new String[count];
				menuItemIndexes = new int[count];
				int slot = 0;
				// Builds the menu rows in bag order; e.g. ids [5, -1, 7] give two rows with
				// menuItemIndexes [0, 2].
				for (int n = 0; n < bagItems.length; n++) {
					if (bagItems[n][0] >= 0) {
						menuItemIndexes[slot] = n;
						names[slot++] = itemNames[bagItems[n][0]];
					}
				}
				itemIcons = loadImage("/gn.png");
				try {
					// A failure to load the menu image is ignored and leaves menuImage as it was.
					menuImage = Image.createImage("/gameMeun.png");
				} catch (Exception ignored) {}
				sellMenu = new Menu("", names, 2, 37, 5, 1, 180);
				sellMenu.layout();
				state = 42;
				return;
			}

			case 'h': {
				int[] ids = new int[argInt(command, 1)];
				for (int n = 0; n < ids.length; n++) {
					ids[n] = argInt(command, n + 2);
				}
				showItemList(ids);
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
					if (hero < 0 || hero >= heroHp.length) {
						break;
					}
					if (stat == 0) {
						heroHp[hero] += amount;
						if (heroHp[hero] > heroMaxHp[hero]) {
							heroHp[hero] = heroMaxHp[hero];
						} else if (heroHp[hero] < 1) {
							heroHp[hero] = 1;
						}
					} else {
						heroMp[hero] += amount;
						if (heroMp[hero] > heroMaxMp[hero]) {
							heroMp[hero] = heroMaxMp[hero];
						} else if (heroMp[hero] < 0) {
							heroMp[hero] = 0;
						}
					}
				} catch (Exception ignored) {}
				if (notify) {
					if (stat == 0) {
						// A negative amount already prints its own minus sign, so only
						// non-negative amounts get a "+" in the text.
						if (amount < 0) {
							showMessage(new StringBuffer().append("\u63d0\u793a:\n").append(HeroInfo.names[hero])
									.append("\u751f\u547d").append(amount).toString(), 3000);
							return;
						}
						showMessage(new StringBuffer().append("\u63d0\u793a:\n").append(HeroInfo.names[hero]).append("\u751f\u547d+")
								.append(amount).toString(), 3000);
						return;
					}
					if (amount < 0) {
						showMessage(new StringBuffer().append("\u63d0\u793a:\n").append(HeroInfo.names[hero]).append("\u6cd5\u529b")
								.append(amount).toString(), 3000);
						return;
					}
					showMessage(new StringBuffer().append("\u63d0\u793a:\n").append(HeroInfo.names[hero]).append("\u6cd5\u529b+")
							.append(amount).toString(), 3000);
				}
				return;
			}

			case 'l': {
				int index;
				if ((index = findSprite(argString(command, 2))) < 0) {
					showBubble(argInt(command, 1), activeSprite, argString(command, 3), argInt(command, 4));
					return;
				}
				showBubble(argInt(command, 1), index, argString(command, 3), argInt(command, 4));
				return;
			}

			case 'm': {
				int hero = argInt(command, 1);
				int exp = argInt(command, 2);
				boolean notify = argBool(command, 3);
				if (hero >= 0 && hero < heroExp.length) {
					heroExp[hero] += exp;
					// Only one levelUp is called per command, even when the experience reaches
					// several levels.
					if (heroExp[hero] >= expForLevel(hero)) {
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
				recipes.unlocked[recipe] = true;
				if (argBool(command, 2)) {
					showMessage(new StringBuffer().append("\u63d0\u793a:\n\u53ef\u4ee5\u5408\u6210").append(craftNames[recipes.products[recipe]])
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
					pictures[slot] = loadImage(file);
					pictureX[slot] = x;
					pictureY[slot] = y;
					return;
				}
				pictures[slot] = null;
				return;
			}

			case 'r': {
				int scene = argInt(command, 1);
				// Argument 2 is read and its value discarded.
				argInt(command, 2);
				sceneMode = 1;
				sceneTimer = 0;
				sceneId = scene;
				// The current state is kept in returnState before the scene opens.
				returnState = state;
				openScene(sceneMode, sceneId);
				scriptState = 4;
				return;
			}

			case 's': {
				// the last slot name is left out of the menu
				String[] all;
				// Labels copy every slot name except the last.
				String[] labels = new String[(all = saveSlotNames()).length - 1];
				for (int n = 0; n < labels.length; n++) {
					labels[n] = all[n];
				}
				saveMenu = new Menu(null, labels, 65, 75, labels.length, 1, 140);
				menuMode = 1;
				saveMenu.resetCursor();
				saveMenu.resetScroll();
				saveMenu.layout();
				state = 55;
				saveMenuOpen = true;
				return;
			}

			case 't': {
				int count = argInt(command, 1);
				entryIds = new int[count];
				entryValues = new int[count];
				entryLimits = new int[count];
				entryFlags = new int[count];
				for (int n = 0; n < count; n++) {
					entryIds[n] = argInt(command, (n << 2) + 2);
					entryValues[n] = argInt(command, (n << 2) + 2 + 1);
					entryLimits[n] = argInt(command, (n << 2) + 2 + 2);
					entryFlags[n] = argInt(command, (n << 2) + 2 + 3);
				}
				// Unlike the store-only entry command, this one opens the trade screen with mode
				// -1 after storing the entries.
				openTrade(-1);
				return;
			}

			case 'u': {
				choiceTitle = argString(command, 1);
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
}
