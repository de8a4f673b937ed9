package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The field menu (map key 6) and its pages, driven with keys. The class starts a new game through
 * the licence; each test builds a new party again the way the new-game steps of state 124 do, fills
 * the bags, then opens the menu as the map's key 6 does.
 */
public class FieldMenuTest {

	@BeforeClass
	public static void launch() {
		Emulator.newGame();
	}

	/**
	 * New-game steps up to the script (a new game first when back on the title), a second member,
	 * items of every tab, a socketed sword and a gem; then the menu.
	 */
	static void openMenu() {
		if (Emulator.state() == 3) {
			Emulator.newGame();
		}
		Emulator.set("state", (byte) 36);
		Emulator.newGameSteps(10, 20, 25, 26, 40, 60, 61, 62, 70, 80, 90, 91);
		((Vector) Emulator.get("partyActors")).addElement(new Actor(null, 1, 0));
		Emulator.call("addItem", 0, 3, false);
		Emulator.call("addItem", 8, 1, false);
		Emulator.call("addItem", 10, 1, false);
		Emulator.call("addItem", 1, 2, false);
		Emulator.call("addItem", 6, 1, false);
		Emulator.call("addItem", 5, 1, false);
		Emulator.call("addEquipment", 0, false, true);
		// back on the map the menu panel is dropped, so the map key builds it anew
		Emulator.set("fieldMenu", null);
		Emulator.call("openFieldMenu");
		assertEquals(25, Emulator.state());
	}

	/** Moves the cursor of the open list down to the row and confirms it. */
	static void choose(int row) {
		for (int i = 0; i < row; i++) {
			Emulator.press(2);
		}
		Emulator.press(5);
	}

	/** Waits for the notice, returns its text and closes it with fire. */
	static String notice() {
		Emulator.waitState(22, 2000);
		String text = String.join("", (String[]) Emulator.get("hintStrings"));
		Emulator.press(5);
		return text;
	}

	static int[] stats(String name) {
		return ((int[]) Emulator.get(name)).clone();
	}

	@Test
	public void statusPageGoesThroughTheMembers() {
		openMenu();
		choose(0);
		Emulator.waitState(34, 1000);
		assertEquals(0, ((Integer) Emulator.get("selectedHero")).intValue());
		Emulator.press(4);
		assertEquals(1, ((Integer) Emulator.get("selectedHero")).intValue());
		Emulator.press(4);
		assertEquals(0, ((Integer) Emulator.get("selectedHero")).intValue());
		Emulator.press(7);
		Emulator.waitState(25, 1000);
	}

	@Test
	public void anItemUsedHealsAMember() {
		openMenu();
		((int[]) Emulator.get("hp"))[0] = 10;
		choose(1);
		Emulator.waitState(27, 1000);
		choose(0);
		Emulator.waitState(35, 1000);
		choose(0);
		choose(0);
		assertTrue(notice().startsWith("林风"));
		assertEquals(60, ((int[]) Emulator.get("hp"))[0]);
		Emulator.waitState(27, 1000);
		assertEquals(2, ((int[][]) Emulator.get("itemBag"))[0][1]);
		Emulator.press(7);
		Emulator.waitState(25, 1000);
	}

	@Test
	public void bagRefusalsAndDiscardKeepOrDropTheItem() {
		openMenu();
		choose(1);
		Emulator.waitState(27, 1000);
		// the battle-only item is refused at once
		choose(1);
		assertEquals("该物品只能在战斗中使用", notice());
		// a dead member takes no healing item, and the item stays
		((boolean[]) Emulator.get("deadFlags"))[0] = true;
		Emulator.press(1);
		choose(0);
		choose(0);
		choose(0);
		assertEquals("人物死亡 不能使用非复活物品", notice());
		assertEquals(3, ((int[][]) Emulator.get("itemBag"))[0][1]);
		// the skill book teaches once, then says the skill is known
		choose(2);
		choose(0);
		choose(0);
		Emulator.waitState(27, 1000);
		assertEquals(0, ((byte[][]) Emulator.get("skillIds"))[0][0]);
		((boolean[]) Emulator.get("deadFlags"))[0] = false;
		Emulator.call("addItem", 10, 1, false);
		Emulator.call("buildItemMenu");
		choose(2);
		choose(0);
		choose(0);
		assertEquals("提示:该技能已拥有", notice());
		// discard asks first; yes drops the whole stack
		Emulator.waitState(27, 1000);
		choose(0);
		choose(1);
		assertEquals("真是要丢弃止血草吗？", ((Menu) Emulator.get("confirmMenu")).title);
		choose(0);
		Emulator.waitState(27, 1000);
		assertEquals("火符 X1", ((Menu) Emulator.get("bagMenu")).items[0]);
		// the tabs list materials, gems and the equipment
		Emulator.press(4);
		assertEquals("铁剑", ((Menu) Emulator.get("bagMenu")).items[0]);
		Emulator.press(4);
		assertEquals("药草 X2", ((Menu) Emulator.get("bagMenu")).items[0]);
		Emulator.press(4);
		assertEquals("红宝石 X1", ((Menu) Emulator.get("bagMenu")).items[0]);
	}

	@Test
	public void equipmentPutOnChangesTheStatsAndTakenOffReturnsToTheBag() {
		openMenu();
		int attack = ((int[]) Emulator.get("attack"))[0];
		choose(3);
		Emulator.waitState(28, 1000);
		choose(0);
		Menu choice = (Menu) Emulator.get("equipChoice");
		assertArrayEquals(new String[] { "卸下装备", "铁剑" }, choice.items);
		Emulator.press(2);
		assertEquals("" + (attack + 10), Emulator.call("getStatText", 2));
		assertEquals(0x00ff00, Emulator.call("getStatColor", 2));
		Emulator.press(5);
		assertEquals("是否装备？", ((Menu) Emulator.get("equipConfirm")).title);
		Emulator.press(5);
		assertEquals(attack + 10, ((int[]) Emulator.get("attack"))[0]);
		assertEquals(-1, ((int[][]) Emulator.get("equipBag"))[0][0]);
		assertEquals("铁剑", ((Menu) Emulator.get("wornEquipMenu")).items[0]);
		// unequip: the sword goes back to the bag and the attack back to what it was
		choose(0);
		choose(0);
		assertEquals("是否卸下？", ((Menu) Emulator.get("equipConfirm")).title);
		Emulator.press(5);
		assertEquals(attack, ((int[]) Emulator.get("attack"))[0]);
		assertEquals(0, ((int[][]) Emulator.get("equipBag"))[0][0]);
		assertEquals("未装备", ((Menu) Emulator.get("wornEquipMenu")).items[0]);
		// nothing to take off, and nothing in the bag for the armour position
		choose(0);
		choose(0);
		assertEquals("提示:没有装备，不能卸下", notice());
		Emulator.press(7);
		choose(1);
		assertEquals("提示:当前背包中没有可用装备！", notice());
		Emulator.waitState(28, 1000);
		Emulator.press(7);
		Emulator.waitState(25, 1000);
	}

	@Test
	public void aGemGoesIntoTheSocketOfTheSword() {
		openMenu();
		choose(1);
		Emulator.waitState(27, 1000);
		Emulator.press(4);
		// the equipment tab describes the stats, the sockets and the piece itself
		assertEquals("攻击+10，宝石插槽：1，空，普通的铁剑", Emulator.get("selectedLabel"));
		choose(0);
		Emulator.waitState(35, 1000);
		choose(0);
		assertArrayEquals(new String[] { "插槽1:空" }, ((Menu) Emulator.get("socketMenu")).items);
		choose(0);
		Emulator.waitState(37, 1000);
		choose(0);
		assertTrue(((Menu) Emulator.get("gemConfirm")).title.startsWith("是否镶嵌"));
		choose(0);
		Emulator.waitState(27, 1000);
		assertEquals(6, ((int[][]) Emulator.get("bagSockets"))[0][0]);
		assertEquals(-1, ((int[][]) Emulator.get("entries"))[0][0]);
		// with no gem left the socket list says so
		choose(0);
		choose(0);
		choose(0);
		assertEquals("提示:没有镶嵌用的宝石", notice());
	}

	@Test
	public void aHealingSkillIsCastInTheFieldForItsMana() {
		openMenu();
		Emulator.call("learnSkill", 0, 0, true, 1);
		Emulator.waitState(22, 1000);
		Emulator.press(5);
		Emulator.waitState(25, 1000);
		int[] hp = (int[]) Emulator.get("hp");
		hp[1] = 20;
		choose(2);
		Emulator.waitState(45, 1000);
		assertEquals("治疗术(1级)", ((Menu) Emulator.get("skillListMenu")).items[0]);
		choose(0);
		choose(0);
		Emulator.waitState(35, 1000);
		choose(1);
		assertEquals("苏婉生命+70", notice());
		assertEquals(90, hp[1]);
		Emulator.waitState(45, 1000);
		// the caster's mana must cover the cost the cast reads (mpCost)
		Emulator.set("mpCost", 1000);
		hp[1] = 20;
		choose(0);
		choose(0);
		choose(1);
		assertEquals("提示:法力不足", notice());
		Emulator.set("mpCost", 0);
		assertEquals(20, hp[1]);
		Emulator.waitState(45, 1000);
		// an empty slot does nothing; back returns to the menu
		choose(1);
		assertEquals(45, Emulator.state());
		Emulator.press(7);
		Emulator.waitState(25, 1000);
	}

	@Test
	public void sceneItemsTasksAndSystemPagesOpen() {
		openMenu();
		choose(5);
		Emulator.waitState(33, 1000);
		assertEquals("铜钥匙1个", ((Menu) Emulator.get("sceneItemMenu")).items[0]);
		assertNotNull(Emulator.get("itemDescription"));
		Emulator.press(7);
		Emulator.waitState(25, 1000);
		// the menu keeps its cursor on the row it came back from
		choose(1);
		Emulator.waitState(61, 1000);
		assertEquals("当前无任务", ((String[]) Emulator.get("bodyLines"))[0]);
		Emulator.press(7);
		Emulator.waitState(25, 1000);
		choose(1);
		Emulator.waitState(26, 1000);
		choose(4);
		Emulator.waitState(6, 1000);
		Emulator.press(7);
		Emulator.waitState(26, 1000);
		// save, load and settings open their pages and come back
		Emulator.press(1);
		Emulator.press(1);
		Emulator.press(1);
		choose(0);
		Emulator.waitState(55, 1000);
		Emulator.press(7);
		Emulator.waitState(26, 1000);
		choose(1);
		Emulator.waitState(56, 1000);
		Emulator.press(7);
		Emulator.waitState(26, 1000);
		choose(1);
		Emulator.waitState(60, 1000);
		Emulator.press(7);
		Emulator.waitState(26, 1000);
		Emulator.press(7);
		Emulator.waitState(25, 1000);
		assertNull(Emulator.get("systemMenu"));
		// the last row goes back to the title
		choose(0);
		Emulator.waitState(26, 1000);
		choose(5);
		Emulator.waitState(3, 5000);
	}
}
