package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Crafting from the field menu: the recipe list, the reel and its result, and the refusals. */
public class CraftingTest {

	@BeforeClass
	public static void launch() {
		Emulator.newGame();
	}

	static int stock(int item) {
		return ((Integer) Emulator.call("getStock", item)).intValue();
	}

	static void waitReel(int mode) {
		long end = System.currentTimeMillis() + 60000;
		while (((ResultBoard) Emulator.get("animator")).mode != mode) {
			assertTrue("reel mode " + mode, System.currentTimeMillis() < end);
			Emulator.sleep(20);
		}
	}

	/** Puts the band of the strip's row under the frame, as a stopped reel shows it. */
	static void stopAt(int row) {
		ResultBoard reel = (ResultBoard) Emulator.get("animator");
		reel.phase = 0;
		reel.topRowY = 104 + 13 - reel.rowOffsets[row] - 1;
		reel.bottomRowY = reel.topRowY + 484;
		// once more, in case the game's frame moved the strips while they were being set
		Emulator.sleep(100);
		reel.topRowY = 104 + 13 - reel.rowOffsets[row] - 1;
		reel.bottomRowY = reel.topRowY + 484;
	}

	@Test
	public void aKnownRecipeCraftsAfterTheReelStopsAndWithoutMaterialsIsRefused() {
		FieldMenuTest.openMenu();
		FieldMenuTest.choose(4);
		Emulator.waitState(59, 1000);
		assertEquals("不会合成", ((Menu) Emulator.get("recipeMenu")).title);
		Emulator.press(7);
		Emulator.waitState(25, 1000);

		// script command n makes recipe 0 known: 金创药 from one 药草, of which the bag holds two
		Emulator.call("runCmd", "n0");
		Emulator.press(5);
		Emulator.waitState(59, 1000);
		assertArrayEquals(new String[] { "金创药" }, ((Menu) Emulator.get("recipeMenu")).items);
		assertEquals("药草1个", ((String[]) Emulator.get("ingredientLines"))[0]);
		assertEquals(0, ((Integer) Emulator.get("productStock")).intValue());
		assertEquals(2, ((Integer) Emulator.get("craftableCount")).intValue());
		Emulator.press(5);
		assertEquals("是否要合成出金创药", ((Menu) Emulator.get("craftPanel")).title);
		Emulator.press(5);
		Emulator.waitState(58, 1000);
		// fire at full speed slows the reel; fire when it stands reads the band under the frame
		waitReel(1);
		Emulator.press(5);
		waitReel(0);
		stopAt(1);
		Emulator.press(5);
		assertEquals("提示:得到2个金创药", FieldMenuTest.notice());
		Emulator.waitState(59, 1000);
		assertEquals(2, stock(2));
		assertEquals(1, stock(1));
		assertEquals(2, ((Integer) Emulator.get("productStock")).intValue());
		assertEquals(1, ((Integer) Emulator.get("craftableCount")).intValue());

		// a band of none uses the materials up all the same
		Emulator.press(5);
		Emulator.press(5);
		Emulator.waitState(58, 1000);
		((ResultBoard) Emulator.get("animator")).mode = 0;
		stopAt(2);
		Emulator.press(5);
		assertEquals("提示:合成失败", FieldMenuTest.notice());
		Emulator.waitState(59, 1000);
		assertEquals(2, stock(2));
		assertEquals(0, stock(1));

		Emulator.press(5);
		assertEquals("提示:材料不足", FieldMenuTest.notice());
		Emulator.waitState(59, 1000);
		Emulator.press(7);
		Emulator.waitState(25, 1000);
	}

	@Test
	public void theCountThatCanBeMadeIsSetByTheScarcestIngredient() {
		FieldMenuTest.openMenu();
		Emulator.call("addItem", 0, 2, false);
		// recipe 1: two 止血草 and one 药草; five 止血草 and two 药草 make two
		assertEquals(2, ((Integer) Emulator.call("countCraftable", 1)).intValue());
		Emulator.call("removeItem", 1, 2, false);
		assertEquals(0, ((Integer) Emulator.call("countCraftable", 1)).intValue());
	}
}
