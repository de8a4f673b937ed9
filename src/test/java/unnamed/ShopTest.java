package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shops of the village (m1.pak): the shopkeeper's choice runs the item and equipment shops of
 * co.pak (shop.s, sell.s, armor.s and armorsell.s), the mall hub on the map's right soft key has
 * the gold offer and the item, key and gem shops, and the battle shop shows its list.
 */
public class ShopTest {

	@BeforeClass
	public static void newGame() {
		Emulator.newGame();
	}

	@Before
	public void emptyBags() {
		Emulator.call("clearTables");
	}

	@Test
	public void shopkeeperBuysRefusesAndSells() {
		Emulator.set("gold", 100);
		// from the start up to his row, then left into him: his choice, first row to buy
		Emulator.walkUp(128);
		Emulator.hold(3, 29);
		Emulator.press(5);
		Emulator.waitState(39, 2000);
		Emulator.paints();

		// a zero quantity is refused
		Emulator.press(5);
		assertEquals(43, Emulator.state());
		Emulator.press(5);
		assertNotice("购买数量不能为零", 39);

		// three 止血草 at 10
		Emulator.press(5);
		Emulator.press(1);
		Emulator.press(1);
		Emulator.press(1);
		Emulator.paints();
		Emulator.press(5);
		Emulator.paints();
		Emulator.press(5);
		assertNotice("提示:", 39);
		assertEquals(70, Emulator.gold());
		assertEquals(3, bag("itemBag", 0));

		// 回魂丹 costs 100: refused, gold kept
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(5);
		Emulator.press(1);
		Emulator.press(5);
		assertNotice("钱不够，不能购买！", 39);
		assertEquals(70, Emulator.gold());
		assertEquals(0, bag("itemBag", 3));

		// the last row: the skill book 治疗秘籍 at 100
		Emulator.set("gold", 170);
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(5);
		Emulator.press(1);
		Emulator.press(5);
		Emulator.press(5);
		assertNotice("提示:", 39);
		assertEquals(70, Emulator.gold());
		assertEquals(1, bag("itemBag", 10));
		Emulator.press(7);
		assertEquals(11, Emulator.state());

		// his second row: selling pays a quarter of the price, at most the count held
		Emulator.idle();
		Emulator.hold(3, 29);
		Emulator.press(2);
		Emulator.press(5);
		Emulator.waitState(41, 2000);
		Emulator.paints();
		Emulator.press(5);
		Emulator.press(3);
		assertEquals(3, ((Integer) Emulator.get("quantity")).intValue());
		Emulator.press(2);
		Emulator.paints();
		Emulator.press(5);
		Emulator.press(5);
		assertEquals(74, Emulator.gold());
		assertEquals(1, bag("itemBag", 0));
		assertEquals(41, Emulator.state());
		Emulator.press(7);
		assertEquals(11, Emulator.state());
	}

	@Test
	public void scriptEquipmentShopBuysRefusesAFullBagAndSells() {
		Emulator.set("gold", 150);
		runScript("/armor.s");
		Emulator.waitState(40, 2000);
		Emulator.paints();
		Emulator.press(5);
		Emulator.paints();
		Emulator.press(5);
		assertNotice("提示:", 40);
		int[][] slots = (int[][]) Emulator.get("equipBag");
		assertEquals(50, Emulator.gold());
		assertEquals(0, slots[0][0]);
		assertEquals(100, slots[0][5]);

		Emulator.press(5);
		assertNotice("钱不够，不能购买！", 40);
		Emulator.set("gold", 1000);
		int[][] kept = new int[slots.length][];
		for (int i = 0; i < slots.length; i++) {
			kept[i] = (int[]) slots[i].clone();
			slots[i][0] = 2;
		}
		Emulator.press(5);
		assertNotice("装备包已满，无法购买", 40);
		assertEquals(1000, Emulator.gold());
		for (int i = 0; i < slots.length; i++) {
			slots[i] = kept[i];
		}
		Emulator.press(7);
		assertEquals(11, Emulator.state());

		runScript("/armorsell.s");
		Emulator.waitState(42, 2000);
		Emulator.paints();
		Emulator.press(5);
		Emulator.paints();
		Emulator.press(5);
		assertEquals(1025, Emulator.gold());
		assertEquals(-1, slots[0][0]);
		// the bag is empty now: back on the map with the notice
		assertEquals(22, Emulator.state());
		Emulator.press(5);
		assertEquals(11, Emulator.state());
	}

	@Test
	public void mallHubShopsAndBack() {
		Emulator.set("gold", 60);
		Emulator.press(7);
		assertEquals(101, Emulator.state());
		Emulator.paints();

		// buying gold opens the SMS offer; back returns to the hub
		Emulator.press(5);
		assertEquals(100, Emulator.state());
		Emulator.press(7);
		assertEquals(101, Emulator.state());

		// item shop: one 止血草 at 10
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(107, Emulator.state());
		Emulator.paints();
		Emulator.press(5);
		Emulator.paints();
		Emulator.press(5);
		assertNotice("提示:", 107);
		assertEquals(50, Emulator.gold());
		assertEquals(1, bag("itemBag", 0));
		Emulator.press(7);
		assertEquals(101, Emulator.state());

		// key shop: the key costs 50
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(108, Emulator.state());
		Emulator.paints();
		Emulator.press(5);
		Emulator.press(5);
		assertNotice("提示:", 108);
		assertEquals(0, Emulator.gold());
		assertEquals(1, bag("questBag", 5));
		Emulator.press(5);
		assertNotice("钱不够，不能购买！", 108);
		Emulator.press(7);

		// gem shop: a 红宝石 at 200 goes to the gem bag
		Emulator.set("gold", 200);
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(109, Emulator.state());
		Emulator.paints();
		Emulator.press(5);
		Emulator.press(5);
		assertNotice("提示:", 109);
		assertEquals(0, Emulator.gold());
		assertEquals(1, bag("entries", 6));
		Emulator.press(7);
		assertEquals(101, Emulator.state());

		// paid (the SMS stand-in), the gold offer's two messages add 20000 gold, back to the hub
		Emulator.press(1);
		Emulator.press(1);
		Emulator.press(1);
		Emulator.press(5);
		assertEquals(100, Emulator.state());
		Emulator.press(6);
		Emulator.sleep(300);
		Emulator.waitState(100, 2000);
		Emulator.press(6);
		Emulator.waitState(22, 3000);
		assertNotice("提示:", 101);
		assertEquals(20000, Emulator.gold());
		// the hub's list takes keys again
		Emulator.press(2);
		Emulator.press(7);
		assertEquals(11, Emulator.state());
	}

	@Test
	public void battleShopListBuysOneAtATime() {
		Emulator.set("gold", 15);
		Menu commands = new Menu(null, NameTable.labels, 0, 200, 6, 1, 100);
		Emulator.set("commandMenu", commands);
		Emulator.set("state", Byte.valueOf((byte) 30));
		Emulator.game().onChoice(commands, 5);
		assertEquals(103, Emulator.state());
		Emulator.paints();
		Emulator.press(5);
		Emulator.paints();
		Emulator.press(5);
		assertNotice("提示:", 103);
		assertEquals(5, Emulator.gold());
		assertEquals(1, bag("itemBag", 0));
		Emulator.press(5);
		assertNotice("钱不够，不能购买！", 103);
		Emulator.press(7);
		assertEquals(30, Emulator.state());
		Emulator.set("commandMenu", null);
		Emulator.set("state", Byte.valueOf((byte) 11));
	}

	/** Runs a script of co.pak as the shopkeeper's choice does. */
	private static void runScript(String name) {
		Emulator.call("loadDialog", GameScreen.commonPack, name);
	}

	private static void assertNotice(String text, int back) {
		assertEquals(22, Emulator.state());
		assertEquals(text, ((String[]) Emulator.get("hintStrings"))[0]);
		Emulator.paints();
		Emulator.press(5);
		assertEquals(back, Emulator.state());
	}

		/** Count of an item in a bag, 0 when it has no row. */
	private static int bag(String name, int id) {
		int[][] rows = (int[][]) Emulator.get(name);
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][0] == id) {
				return rows[i][1];
			}
		}
		return 0;
	}
}
