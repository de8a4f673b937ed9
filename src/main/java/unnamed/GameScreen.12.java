/*
 * Holds the party's combat stats in static six-slot arrays and drives the item, skill and portrait
 * menus that change them. useItem reads the selected row of currentList and looks the item up
 * through GameBase.readField. It applies the effect to the member indexed by currentLevel, or to
 * the whole party, then consumes one unit, rebuilds the item menu and returns to state 27 with a
 * notice. loadIcons and openLearnMenu gather portraits from activeSprites, and skillNames and
 * describeSkills turn itemIds and levelScores into menu text. computeSkillEffect turns the skill
 * record named by nameEntryMode into the static outputs nameLength and cursorCol for the unit at
 * the first entry of aliveHeroes.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {

	/**
	 * Shared loader that supplies every image this screen loads.
	 */
	static PackedResources resources;
	
	private byte state;

	/**
	 * Actors whose kind picks the portrait loaded by loadIcons and openLearnMenu; the filtered
	 * lists keep only kinds up to 2.
	 */
	private static Vector activeSprites = new Vector(3);
	/**
	 * Per-member current HP. All the six-slot stat arrays share one index, the member number held
	 * in currentLevel during single-target item use, and useItem caps hp and mp at maxHp and maxMp
	 * after every gain.
	 */
	private static int[] hp = new int[6];
	static int[] maxHp = new int[6],
			mp = new int[6],
			maxMp = new int[6];
	private static int[] agility = new int[6];
	static int[] hit = new int[6],
			dodge = new int[6],
			atkValues = new int[6],
			attack = new int[6],
			defense = new int[6];
	/**
	 * Skill ids learned per member, one row per member; a value of -1 or lower marks an empty
	 * slot, and column order matches levelScores.
	 */
	byte itemIds[][]; 
	/**
	 * Number of learned skills per member type; describeSkills reads this many leading entries
	 * from itemIds and levelScores.
	 */
	private byte skillCounts[];

	/**
	 * Indices into enemies; computeSkillEffect takes the skill owner from the first entry.
	 */
	static int aliveHeroes[];
	static int itemIds3[];
	static int active3[];
	static int selectedSlot = -1;
	/**
	 * Battle units whose typeIndex selects the row in itemIds, skillCounts and levelScores.
	 */
	static Unit enemies[];
	/**
	 * Set per member; the revive item clears it, and the other single-target restore items refuse
	 * to act while it is set or hp is zero or less.
	 */
	static boolean deadFlags[] = new boolean[6];
	static boolean battleOver, seedsHit, skipTurn;
	static int turnCount;
	/**
	 * nameEntryMode holds the skill id read by computeSkillEffect; ammoHigh and ammoLow receive
	 * fields 1 and 2 of that skill's record, and ammoLow selects which output gets the scaled
	 * value.
	 */
	static int nameEntryMode, ammoHigh, ammoLow;
	/**
	 * Outputs of computeSkillEffect; each holds either a + level * b from the skill record or
	 * zero, depending on ammoLow.
	 */
	private static int nameLength, cursorCol;
	// levelScores[c][n] / 30 is the skill level, levelScores[c][n] % 30 the use count
	static int levelScores[][] = new int[6][5];
	/**
	 * Rows of [item id, count], where a negative id marks an unused slot; copyValidEntries
	 * compacts it.
	 */
	private int itemIds2[][];
	/**
	 * Member index that single-target item effects apply to; loadIcons resets it to 0.
	 */
	private int currentLevel;

	static Image bg1, bg2;
	private int cursorRow2;
	private Image storeImages[], buttonImagesAlt[];
	private int formationImages[];

	/**
	 * currentList rows start with [product id, count] and are read at the current index of
	 * itemMenu2; actionMode 1 makes filterValidEntries keep fifteen columns per row instead of
	 * two.
	 */
	private int currentList[][], labelIndex, actionMode;
	private Menu itemMenu2;
	private Menu confirmMenu;
	private Menu creditsButton;
	private Menu inventoryButton;
	
	private int frameCounter;

	/**
	 * When non-zero, computeSkillEffect uses this as the skill level instead of the one stored in
	 * levelScores.
	 */
	static int damageDealt=0;

	/**
	 * Reason shown by useItem when an item is refused; when it is null, a generic refusal is shown
	 * instead.
	 */
	private String errorMessage;
	private boolean selectionFlags[][];

	/**
	 * Compacts itemIds2 in two passes, one to count rows with a non-negative id and one to copy
	 * their id and count, so order is kept and no spare rows remain. Returns null, not an empty
	 * array, when no row qualifies, so callers must check for null. Example: {{4,2},{-1,0},{7,1}}
	 * becomes {{4,2},{7,1}}.
	 */
	private int[][] copyValidEntries() {
		int counter = 0;
		int out[][] = null;
		for (int i = 0; i < this.itemIds2.length; i++) {
			if (this.itemIds2[i][0] >= 0)
				counter++;
		}
		if (counter > 0) {
			out = new int[counter][2];
			counter = 0;
			for (int i = 0; i < this.itemIds2.length; i++) {
				if (this.itemIds2[i][0] >= 0) {
					out[counter][0] = this.itemIds2[i][0];
					out[counter][1] = this.itemIds2[i][1];
					counter++;
				}
			}
		}
		return out;
	}

	/**
	 * Same two-pass compaction, applied to the given array. With actionMode 1 each kept row copies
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
			if (this.actionMode != 1) 
				out = new int[counter][2];
			else
				out = new int[counter][15];
			counter = 0;
			for (int i = 0; i < in.length; i++) {
				if (in[i][0] >= 0) {
					if (this.actionMode != 1) {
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
	 * confirmMenu and creditsButton; an item type other than 0, 1, 6 and 7 returns with nothing
	 * changed.
	 */
	private void useItem() {
		boolean usable = true;
		int itemPr = 0, itemType = 0;
		if(this.currentList[this.itemMenu2.getCurrentIndex()][0]<0 || this.currentList[this.itemMenu2.getCurrentIndex()][1]<=0)
			return;
		int productID = currentList[this.itemMenu2.getCurrentIndex()][0];
		itemType = GameBase.readField(productID, 1);
		itemPr = GameBase.readField(productID, 2);

		String description = "", pr3 = "";
		// Single-target restore: sub-type 1 revives, 0 adds flat amounts from fields 4 and 5, and
		// 2 adds a share of the maximum.
		if (itemType == 0) {
			switch (itemPr) {
			case 1:
				// revive
				deadFlags[currentLevel] = false;
				hp[currentLevel] += GameBase.readField(productID, 4);
				mp[currentLevel] += GameBase.readField(productID, 5);
				description = "生命+" + GameBase.readField(productID, 4)
						+ ("法力+" + GameBase.readField(productID, 5));
				pr3 = "复活";
				// Each cap check overwrites the notice text, so when both bars end full the last
				// check wins. Example: hp 0 of 100 with field 4 at 150 becomes 150, is capped to
				// 100, and the text switches to the full-HP wording.
				if (hp[currentLevel] > maxHp[currentLevel]) {
					hp[currentLevel] = maxHp[currentLevel];
					description = "生命全满 "
							+ ("法力+" + GameBase.readField(productID, 5));
					pr3 = "复活";
				}
				if (mp[currentLevel] > maxMp[currentLevel]) {
					mp[currentLevel] = maxMp[currentLevel];
					description = "生命+" + GameBase.readField(productID, 4)
							+ ("法力全满");
					pr3 = "复活";
				}
				if (hp[currentLevel] == maxHp[currentLevel]
						&& mp[currentLevel] == maxMp[currentLevel]) {
					description = "生命全满 法力全满";
					pr3 = "复活";
				}
				break;
			case 0:
				// Flat restores need a living member; the amounts are added first and capped
				// afterwards, so the notice reports the nominal gain unless the bar ended full.
				if (deadFlags[currentLevel] || hp[currentLevel] <= 0) {
					usable = false;
					errorMessage = "人物死亡 不能使用非复活物品";
				} else {
					hp[currentLevel] += GameBase.readField(productID, 4);
					mp[currentLevel] += GameBase.readField(productID, 5);
					if (hp[currentLevel] > maxHp[currentLevel])
						hp[currentLevel] = maxHp[currentLevel];
					if (mp[currentLevel] > maxMp[currentLevel])
						mp[currentLevel] = maxMp[currentLevel];
					if (GameBase.readField(productID, 4) > 0) {
						if (hp[currentLevel] < maxHp[currentLevel])
							description = "当前生命+" + GameBase.readField(productID, 4);
						else
							description = "当前生命全满";
					}

					if (GameBase.readField(productID, 5) > 0) {
						if (mp[currentLevel] < maxMp[currentLevel])
							pr3 = ("当前法力+" + GameBase.readField(productID, 5));
						else
							pr3 = ("当前法力全满");
					}
				}
				break;
			case 2:
				if (deadFlags[currentLevel] || hp[currentLevel] <= 0) {
					usable = false;
					errorMessage = "人物死亡 不能使用非复活物品";
				} else {
					// Fields 4 and 5 are in units of 1/10000 of the maximum: 2500 with maxHp 400
					// adds 2500 * 400 / 10000 = 100, and the integer division drops any remainder.
					hp[currentLevel] += 0 + GameBase.readField(productID, 4)
							* maxHp[currentLevel] / 10000;
					mp[currentLevel] += 0 + GameBase.readField(productID, 5)
							* maxMp[currentLevel] / 10000;
					if (hp[currentLevel] > maxHp[currentLevel])
						hp[currentLevel] = maxHp[currentLevel];
					if (mp[currentLevel] > maxMp[currentLevel])
						mp[currentLevel] = maxMp[currentLevel];
					if (GameBase.readField(productID, 4) > 0) {
						description = "";
						if (hp[currentLevel] < maxHp[currentLevel])
							description = "生命+"
									+ (GameBase.readField(productID, 4)
											* maxHp[currentLevel] / 10000);
						else
							description = "当前生命全满";
					}
					if (GameBase.readField(productID, 5) > 0) {
						pr3 = "";
						if (mp[currentLevel] < maxMp[currentLevel]) {
							pr3 = "法力+" + (0 + GameBase.readField(productID, 5)
									* maxMp[currentLevel] / 10000);
						} else
							pr3 = ("当前法力全满");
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
				this.showNotice(PartyData.names[currentLevel]+description + pr3,
						3000);
			} else {
				buildItemMenu();
				this.state = 27;
				if(this.errorMessage==null)
				this.showNotice("不能使用", 3000);
				else
					this.showNotice(errorMessage, 3000);
			}
			this.itemMenu2.reset();
			confirmMenu = (Menu) (this.creditsButton = (Menu) null);
			return;
		}
		else	if (itemType == 7) {
			// Permanent stat raise: each sub-type adds GameBase.randomRange of fields 4 and 5 to
			// one or two stats of the selected member. An unlisted sub-type keeps the default
			// message and still consumes the item.
			String msg = "没有效果";
			switch (itemPr) {
			case 30:
				maxHp[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = "增加了生命的上限";
				break;
			case 31:
				maxMp[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = "增加了法力的上限";
				break;
			case 32:
				attack[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = "增加了攻击的上限";
				break;
			case 33:
				defense[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = "增加了防御的上限";
				break;
			case 34:
				dodge[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = "增加了闪避的上限";
				break;
			case 35:
				agility[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = "增加了敏捷的上限";
				break;
			case 36:
				hit[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = "增加了命中的上限";
				break;
			case 37:
				atkValues[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = "增加了致命的上限";
				break;
			case 38:
				// Sub-types 38 and 39 draw a separate random amount for each stat and join both
				// messages.
				maxHp[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = " 增加了生命的上限 ";
				maxMp[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg += " 增加了魔法的上限 ";
				break;
			case 39:
				attack[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg = " 增加了攻击的上限 ";
				defense[this.currentLevel] += GameBase.randomRange(
						GameBase.readField(productID, 4), GameBase
								.readField(productID, 5));
				msg += " 增加了防御的上限 ";
				break;
			case 40:
				// If neither weighted draw returns index 0, the last branch applies.
				int[] probWeight2 = { 4000, 2000, 4000 };
				// each branch draws a new weighted index
				if (GameBase.pickIndex(probWeight2) == 0) {
					dodge[this.currentLevel] += GameBase.randomRange(
							GameBase.readField(productID, 4), GameBase
									.readField(productID, 5));
					msg = "增加了闪避的上限";
				} else if (GameBase.pickIndex(probWeight2) == 0) {
					agility[this.currentLevel] += GameBase.randomRange(
							GameBase.readField(productID, 4), GameBase
									.readField(productID, 5));
					msg = "增加了敏捷的上限";
				} else {
					atkValues[this.currentLevel] += GameBase.randomRange(
							GameBase.readField(productID, 4), GameBase
									.readField(productID, 5));
					msg = "增加了命中的上限";
				}
				break;
			}

			removeItem(productID, 1, false);
			this.buildItemMenu();
			this.state = 27;
			this.showNotice(PartyData.names[this.currentLevel] + msg, 3000);
			this.itemMenu2.reset();
			confirmMenu = (Menu) (this.creditsButton = (Menu) null);
			return;
		} 
		else if (itemType == 1) {
			// Party-wide restore over all six slots, using the same flat (0) and per-10000 (2)
			// rules as the single-target items. Only the selected member can be skipped, and only
			// when its hp is zero or less; the notice carries that member's name.
			String hpText = "", mpText = "";
			switch (itemPr) {
			case 0:
				
				for (int i2 = 0; i2 < 6; i2++) {
					if (this.currentLevel == i2 && hp[currentLevel]<=0){
						// skip the selected character if it is dead
						continue;
					}
					hp[i2] += GameBase.readField(productID, 4);
					mp[i2] += GameBase.readField(productID, 5);
					if (hp[i2] > maxHp[i2])
						hp[i2] = maxHp[i2];
					if (mp[i2] > maxMp[i2])
						mp[i2] = maxMp[i2];
					
				}
				if (GameBase.readField(productID, 4) > 0)
					hpText = "全体生命回复(不含死亡角色)";

				if (GameBase.readField(productID, 5) > 0)
					mpText = ("全体法力回复(不含死亡角色)");
				break;
		
			case 2:
				
				for (int i2 = 0; i2 < 6; i2++) {

					if (this.currentLevel == i2 && hp[currentLevel]<=0){
						// skip the selected character if it is dead
						continue;
					}
					
					hp[i2] += 0 + GameBase.readField(productID, 4)
							* maxHp[i2] / 10000;
					mp[i2] += 0 + GameBase.readField(productID, 5)
							* maxMp[i2] / 10000;
					if (hp[i2] > maxHp[i2])
						hp[i2] = maxHp[i2];
					if (mp[i2] > maxMp[i2])
						mp[i2] = maxMp[i2];
					
				}
				if (GameBase.readField(productID, 4) > 0)
					hpText = "全体生命回复(不含死亡角色)";
				if (GameBase.readField(productID, 5) > 0)
					mpText = ("全体法力回复(不含死亡角色)");

				break;
			}
			removeItem(productID, 1, false);
			this.buildItemMenu();
			this.state = 27;
			this.showNotice(PartyData.names[this.currentLevel] +hpText + mpText, 3000);
			this.itemMenu2.reset();
			confirmMenu = (Menu) (this.creditsButton = (Menu) null);
			return;
		} else if (itemType == 6) {
			// 获得技能
					int skillID = GameBase.readField(productID, 4), skillPr = GameBase
							.readField(productID, 5);
					// Field 4 is the skill id and field 5 is passed to learnSkill; only members 0
					// to 2 can learn, and any other index gets a refusal notice.
					if (this.currentLevel < 3) {
						int ownedSlot = -1;
						// Scans the member's row for the skill id, so a skill already owned is
						// refused without consuming the item.
						for (int i2 = 0; i2 < itemIds[this.currentLevel].length; i2++) {
							if (itemIds[this.currentLevel][i2] == skillID) {
								ownedSlot = i2;
								break;
							}

						}
						if (ownedSlot == -1) {
							// When learnSkill returns false, the item is kept and
							// GameBase.hintCode is set to 5; neither outcome shows a notice from
							// this method.
							if (this.learnSkill(this.currentLevel, skillID,
									false, skillPr)) {
								this.removeItem(productID, 1, false);
								this.buildItemMenu();
								this.state = 27;
								confirmMenu = (Menu) (this.creditsButton = (Menu) null);
								return;
							} else {
								GameBase.hintCode = 5;
								this.buildItemMenu();
								this.state = 27;
								confirmMenu = (Menu) (this.creditsButton = (Menu) null);
								return;
							}
						} else {
							buildItemMenu();
							state = 27;
							confirmMenu = (Menu) (this.creditsButton = (Menu) null);
							this.showNotice("提示:\n" + "该技能已拥有", 3000);
							this.itemMenu2.reset();
							return;
						}
					} else {
						this.buildItemMenu();
						this.state = 27;
						confirmMenu = (Menu) (this.creditsButton = (Menu) null);
						this.showNotice("不能学习", 3000);
						this.itemMenu2.reset();
						return;
					}
		}
	}

	/**
	 * Resets cursorRow2 and currentLevel, then fills storeImages and formationImages in parallel
	 * from activeSprites, loading each image by a path built from the actor's kind. Flag 0 takes
	 * every actor and moves to state 34. Any other flag keeps only kinds up to 2, counted first so
	 * the arrays are sized exactly, also loads buttonImagesAlt from /tb.png, and leaves state
	 * unchanged.
	 */
	private void loadIcons(int flag) {
		this.cursorRow2 = 0;
		this.currentLevel = 0;
		int count;
		if (flag == 0) {
			this.storeImages = new Image[activeSprites.size()];
			this.formationImages = new int[activeSprites.size()];
			for (int i2 = 0; i2 < this.storeImages.length; i2++) {
				this.storeImages[i2] = resources.getImage(("/rl"
						+ ((Actor) activeSprites.elementAt(i2)).kind + ".png"));
				this.formationImages[i2] = ((Actor) activeSprites.elementAt(i2)).kind;

			}
			this.state = 34;
		} else {
			count = 0;
			for (int i2 = 0; i2 < activeSprites.size(); i2++) {
				if (((Actor) activeSprites.elementAt(i2)).kind <= 2) {
					count++;
				}

			}
			this.storeImages = new Image[count];
			this.formationImages = new int[count];
			int slot = 0;
			for (int i2 = 0; i2 < activeSprites.size(); i2++) {
				if (((Actor) activeSprites.elementAt(i2)).kind <= 2) {
					this.storeImages[slot] = resources.getImage(("/rl"
							+ ((Actor) activeSprites.elementAt(i2)).kind + ".png"));
					this.formationImages[slot] = ((Actor) activeSprites.elementAt(i2)).kind;
					slot++;
				}

			}
			this.buttonImagesAlt = GameBase.splitImage(
					resources.getImage("/tb.png"), 15, 15);
		}

	}

	/**
	 * Builds one line per learned skill of the unit's type: the title from GameBase.skillTitles,
	 * the rank from levelScores / 30 and the use count from levelScores % 30. Example: a score of
	 * 65 passes 2 to PartyData.rank and reports 5 uses. Returns null when the type has no skills.
	 */
	private String[] describeSkills(int unitIndex) {
		String[] descriptions = null;
		int type = 0;

		type = enemies[unitIndex].typeIndex;
		int count = skillCounts[type];
		if (count > 0) {
			descriptions = new String[count];

			for (int i3 = 0; i3 < count; i3++) {
				descriptions[i3] = GameBase.skillTitles[itemIds[type][i3]]
						+ "(" + PartyData.rank((levelScores[type][i3] / 30))
						+ ("级) " + "使用过" + levelScores[type][i3] % 30 + "次 ");
			}
		}

		return descriptions;
	}

	/**
	 * Collects portraits for actors of kind up to 2 in the same two passes as loadIcons, then
	 * opens a non-closable skill menu for member 0 and enters state 45; frameCounter and
	 * labelIndex restart at zero.
	 */
	private void openLearnMenu() {
		this.cursorRow2 = this.frameCounter = 0;
		int count = 0;
		for (int i2 = 0; i2 < activeSprites.size(); i2++) {
			if (((Actor) activeSprites.elementAt(i2)).kind <= 2) {
				count++;
			}
		}
		this.storeImages = new Image[count];
		this.formationImages = new int[count];
		int slot = 0;
		for (int i2 = 0; i2 < activeSprites.size(); i2++) {
			if (((Actor) activeSprites.elementAt(i2)).kind <= 2) {
				this.storeImages[slot] = resources.getImage(("/rl"
						+ ((Actor) activeSprites.elementAt(i2)).kind + ".png"));
				this.formationImages[slot] = ((Actor) activeSprites.elementAt(i2)).kind;
				slot++;
			}

		}

		String skillList[]=this.skillNames(0);
		this.inventoryButton = new Menu(null, skillList, 6, 118, 5, 1, 220);
		this.inventoryButton.closable = false;
		this.labelIndex = 0;
		this.state = 45;
		this.inventoryButton.reset();
	}
	/**
	 * Always returns five labels, so the member's itemIds row must hold at least five entries;
	 * empty slots get the unlearned label.
	 */
	private String[] skillNames(int member) {
		String skills[]=new String[5];
		for(int i=0;i<5;i++)
		{
			if(itemIds[member][i]>-1)
			skills[i]=GameBase.skillTitles[itemIds[member][i]]+ "(" + PartyData.rank((levelScores[member][i] / 30))+ ("级)");
			else
			skills[i]="未习得";
		}
		return skills;
	}
	
	/**
	 * Reads the record of skill nameEntryMode through GameBase.readFieldAlt and scales it by the
	 * owner's skill level. The owner is enemies[aliveHeroes[0]]; the loop keeps the last slot
	 * whose id matches and falls back to slot 0 when none does.
	 */
	private void computeSkillEffect() {
		int tmp=GameBase.readFieldAlt(nameEntryMode, 1);
		ammoHigh = tmp;
		tmp=GameBase.readFieldAlt(nameEntryMode, 2);
		ammoLow = tmp;
		int level = 0, skillSlot = 0;

		for (int i = 0; i < itemIds[enemies[aliveHeroes[0]].typeIndex].length; i++) {
			if (nameEntryMode == itemIds[enemies[aliveHeroes[0]].typeIndex][i])
				skillSlot = i;
		}
		level = levelScores[enemies[aliveHeroes[0]].typeIndex][skillSlot]
				/ 30;
		
		// A non-zero damageDealt replaces the stored level before it is ranked.
		if (damageDealt != 0) {
			level = damageDealt;
		}
		level = PartyData
				.rank(level);

		// ammoLow picks the target. For 1, 5 and 6, a + level * b (fields 3 and 4) goes to
		// nameLength and cursorCol is zeroed; 0, 2 to 4 and 7 to 9 do the reverse. For 10 and 11,
		// nameLength comes from fields 3 and 4 and cursorCol from fields 5 and 6. Example: a = 10,
		// b = 5 and ranked level 3 give 25. Any other value leaves both outputs as they were.
		switch (ammoLow) {//a+level*b
		case 0:
			nameLength = 0;
			cursorCol = GameBase.readFieldAlt(nameEntryMode, 3) + level * GameBase.readFieldAlt(nameEntryMode, 4);
			
			break;
		case 1:
			nameLength = GameBase.readFieldAlt(nameEntryMode, 3)
					+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			cursorCol = 0;
			break;
		case 2:
			nameLength = 0;
			cursorCol = GameBase.readFieldAlt(nameEntryMode, 3)
					+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			break;
		case 3:
			nameLength = 0;
			cursorCol = GameBase.readFieldAlt(nameEntryMode, 3)
					+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			break;
		case 4:
			nameLength = 0;
			cursorCol = GameBase.readFieldAlt(nameEntryMode, 3)
					+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			break;
		case 5:
			nameLength = GameBase.readFieldAlt(nameEntryMode, 3)
					+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			cursorCol = 0;
			break;
		case 6:
			nameLength = GameBase.readFieldAlt(nameEntryMode, 3)
					+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			cursorCol = 0;
			break;
		case 7:
			nameLength=0;
			cursorCol=GameBase.readFieldAlt(nameEntryMode, 3)
			+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			break;
		case 8:
			nameLength=0;
			cursorCol=GameBase.readFieldAlt(nameEntryMode, 3)
			+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			break;
		case 9:
			nameLength=0;
			cursorCol=GameBase.readFieldAlt(nameEntryMode, 3)
			+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			break;
			
		case 10:
			nameLength=GameBase.readFieldAlt(nameEntryMode, 3)
			+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			cursorCol=GameBase.readFieldAlt(nameEntryMode, 5)
			+ level * GameBase.readFieldAlt(nameEntryMode, 6);
			break;
		case 11:
			nameLength=GameBase.readFieldAlt(nameEntryMode, 3)
			+ level * GameBase.readFieldAlt(nameEntryMode, 4);
			cursorCol=GameBase.readFieldAlt(nameEntryMode, 5)
			+ level * GameBase.readFieldAlt(nameEntryMode, 6);
			break;
		}
	}

}
