/*
 * Static text and id tables of the game: menu labels, help and about pages, unit names, save slot
 * labels, shop lists, monster drops, plus the skill level and item description helpers.
 *
 * Ids used here (the data files must match):
 *   items 0..10  0 止血草, 1 药草, 2 金创药, 3 回魂丹, 4 清心丸, 5 铜钥匙, 6 红宝石, 7 蓝宝石,
 *                8 火符, 9 雷符, 10 治疗秘籍
 *   equipment 0..3, monster type ids 6 and 7 (drops rows 0 and 1).
 */
package unnamed;

final class NameTable {
	/** Field menu (map key 6): rows 0..7 in the order onChoice(fieldMenu) handles them. */
	static String[] gameMenuItems = { "状态", "物品", "技能", "装备", "合成", "场景物品", "任务", "系统" };

	/** System page: resume, save, load, settings, help, back to title. */
	static String[] systemOptions = { "返回游戏", "保存进度", "读取进度", "游戏设置", "游戏帮助", "回主菜单" };

	/** Settings page: rows 0-2 panel colour R/G/B, 3 volume (left/right change it), 4 defaults. */
	static String[] settingOptions = { "红色", "绿色", "蓝色", "音量", "恢复默认" };

	/** Row 0 is yes, row 1 no; every confirm handler reads them in that order. */
	static String[] yesNoOptions = { "是", "否" };

	/** Item options in the bag: use, discard, back. */
	static String[] useOptions = { "使用", "丢弃", "返回" };

	/** Options of equipment with sockets: socket a gem, discard, back. */
	static String[] equipOptions = { "镶嵌", "丢弃", "返回" };

	/** Options of items that can only be thrown away: discard, back. */
	static String[] dropOptions = { "丢弃", "返回" };

	/** Skill options outside battle: use, back. */
	static String[] skillOptions = { "使用", "返回" };

	/** Battle commands: attack, skill, defend, item, escape, shop. */
	static String[] labels = { "攻击", "技能", "防御", "道具", "逃跑", "商店" };

	/** Shop hub (map key 7): buy gold by SMS, item shop, key shop, gem shop. */
	static String[] shopHubOptions = { "购买金钱", "道具商店", "钥匙商店", "宝石商店" };

	static String helpText = "操作说明：\n"
			+ "方向键或2、4、6、8键：行走，在菜单中移动光标。\n"
			+ "5键或确定键：对话、调查、确认选择。\n"
			+ "左软键：在地图上打开游戏菜单。\n"
			+ "右软键：在地图上打开商城，在菜单中返回。\n"
			+ "战斗中轮到己方时，可选择攻击、技能、防御、道具、逃跑或商店。\n"
			+ "技能每使用30次提升一级。\n"
			+ "游戏设置中可用左右键调节音量和界面颜色。";

	static String aboutText = "关于游戏：\n"
			+ "一款角色扮演游戏。\n"
			+ "探索地图，与人物对话，在战斗中击败怪物，获得金钱、道具和装备。\n"
			+ "收集材料可以合成新的道具，宝石可以镶嵌到装备的插槽中。";

	/**
	 * Names by unit type: 0-5 the party heroes, 6 and up the monster types. GameScreen reads it
	 * with party ids only (hero type, Actor.heroIndex, the member index); the monster names keep
	 * the table complete for the ids 6 and 7 of the battle data.
	 */
	static String[] heroNames = { "林风", "苏婉", "石磊", "云裳", "墨尘", "小蛮", "山魈", "毒蛛" };

	/**
	 * Save slot labels, one per slot; loadSlotLabels overwrites them with the saved labels. The last
	 * slot is not offered for manual saving (saveGame treats slot 4 apart).
	 */
	static String[] defaults = { "存档一：空", "存档二：空", "存档三：空", "存档四：空", "自动存档：空" };

	/** Hub item shop: item ids and their row labels (price is item field 3). */
	static int[] shopItems = { 0, 2, 3, 4, 8, 9 };
	static String[] shopItemNames = { "止血草", "金创药", "回魂丹", "清心丸", "火符", "雷符" };

	/** Hub key shop. */
	static int[] keyItems = { 5 };
	static String[] keyItemNames = { "铜钥匙" };

	/** Hub gem shop. */
	static int[] gemItems = { 6, 7 };
	static String[] gemItemNames = { "红宝石", "蓝宝石" };

	/** Shop opened by the sixth battle command. */
	static int[] battleShopItems = { 0, 2, 3, 8, 9 };
	static String[] battleShopNames = { "止血草", "金创药", "回魂丹", "火符", "雷符" };

	/**
	 * Drops per monster type, row = type id - 6. [row][0] holds item id, chance pairs and
	 * [row][1] equipment id, chance pairs; each chance goes to GameBase.chance, out of 10000
	 * (the scale of chance(8000) in the equipment rolls).
	 */
	static int[][][] drops = {
		{ { 0, 3000, 1, 5000 }, { 0, 1000 } },
		{ { 1, 5000, 6, 500 }, { 1, 800, 2, 500 } },
	};

	/**
	 * Skill level as shown and as multiplier, from uses / 30. It is the level itself: learning a
	 * skill at level n stores n * 30 uses and reports "习得n级", and the battle preview multiplies
	 * by uses / 30 directly, so both must agree.
	 */
	static int rank(int level) {
		return level;
	}

	/**
	 * Shows the description of an item in the battle status line while the item list is open;
	 * the target selection overwrites it afterwards.
	 */
	static void describeItem(int id) {
		String[] info = GameBase.drugInfo;
		if (info != null && id >= 0 && id < info.length) {
			GameScreen.statusText = info[id];
		} else {
			GameScreen.statusText = null;
		}
	}
}
