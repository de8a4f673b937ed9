package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game to the village map (m1.pak): talking, a choice, a wall, the script rules, and the way
 * north to the second map. The tests run in name order, each going on from where the last one left
 * the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

	@BeforeClass
	public static void newGame() {
		Emulator.newGame();
	}

	@Test
	public void a_newGameReachesTheVillage() {
		assertEquals("/m1.pak", Emulator.get("currentPackName"));
		assertEquals(20, ((Number) Emulator.get("mapWidth")).intValue());
		assertEquals(5, ((Vector) Emulator.get("entities")).size());
		assertEquals(160, Emulator.player().x);
		assertEquals(192, Emulator.player().y);
		// the party's base stats come from f.spr; /start.s makes the hero level 1
		assertEquals(120, GameScreen.maxHp[0]);
		assertEquals(1, ((int[]) Emulator.get("heroLevels"))[0]);
		assertTrue(((int[]) Emulator.get("nextLevelExp"))[0] > 0);
	}

	@Test
	public void b_theElderTalksTwoLinesAKeyAndGivesGold() {
		Emulator.hold(3, 21);
		assertEquals("\u957f\u8001", Emulator.get("npcName"));
		// each confirm shows the next two of the lines the game wrapped (their count depends on the font)
		String[] lines = (String[]) Emulator.get("dialogLines");
		for (int i = 0; i < lines.length; i += 2) {
			assertEquals(21, Emulator.state());
			assertEquals(i, ((Number) Emulator.get("dialogScroll")).intValue());
			Emulator.press(5);
		}
		// the reward notice
		Emulator.waitState(22, 2000);
		assertEquals(100, ((Number) Emulator.get("gold")).intValue());
		Emulator.press(5);
		Emulator.waitState(11, 2000);
		Emulator.idle();
		assertEquals(1, GameBase.getVar("talked"));
		// and the task: the slime in the hut
		assertEquals("\u5c71\u9b48", ((String[]) Emulator.get("taskTexts"))[0]);
	}

	@Test
	public void c_theMerchantOffersAChoice() {
		Emulator.hold(4, 21);
		assertEquals("\u5546\u4eba", Emulator.get("npcName"));
		Emulator.press(5);
		Emulator.waitState(29, 2000);
		// second option: no
		Emulator.press(2);
		Emulator.press(5);
		Emulator.waitState(21, 2000);
		assertEquals(1, GameBase.getVar("choice"));
		assertEquals("\u90a3\u5c31\u4e0b\u6b21\u5427\u3002", ((String[]) Emulator.get("dialogLines"))[0]);
		Emulator.press(5);
		Emulator.waitState(11, 2000);
		Emulator.idle();
	}

	@Test
	public void d_theHeroWalksDownTheMapUntilTheWall() {
		int startY = Emulator.player().y;
		keyDown(2);
		Emulator.waitUntil("the hero does not reach the wall", () -> Emulator.player().y >= 352);
		int y = Emulator.player().y;
		Emulator.sleep(500);
		keyUp(2);
		assertEquals(y, Emulator.player().y);
		assertTrue(y > startY);
		// the bottom wall is row 23: the hero's feet stop in row 22
		assertEquals(352, y);
		assertEquals(-64, ((Number) Emulator.get("scrollY")).intValue());
		assertEquals(11, Emulator.state());
	}

	@Test
	public void e_scriptArgumentsVariablesAndJumps() {
		assertEquals("a b", Emulator.call("argString", "5a b,c", 1));
		assertEquals("c", Emulator.call("argString", "5a b,c", 2));
		assertEquals("", Emulator.call("argString", "5a b,c", 3));
		assertEquals("/m2.s", Emulator.call("argString", "3/m2.s", 1));
		assertEquals(Integer.valueOf(0), Emulator.call("argInt", "N,", 1));
		assertEquals(Boolean.FALSE, Emulator.call("argBool", "7a", 6));

		Emulator.call("runCmd", ":count = 7");
		Emulator.call("runCmd", ":count = count * 3");
		assertEquals(21, GameBase.getVar("count"));
		Emulator.call("runCmd", ":quest = count");
		assertEquals(21, GameBase.getVar("quest"));
		assertEquals(Boolean.TRUE, Emulator.call("checkCondition", "count>=21"));
		assertEquals(Boolean.FALSE, Emulator.call("checkCondition", "quest<21"));
		assertEquals(Boolean.TRUE, Emulator.call("checkCondition", "quest=count"));

		// a false condition without a label skips to the "<" line; with one it goes on
		Vector lines = GameBase.scriptLines;
		lines.removeAllElements();
		String[] script = { ";count>100", "6skipped", "<", "there:", "6after" };
		for (int i = 0; i < script.length; i++) {
			lines.addElement(script[i]);
		}
		GameBase.scriptIndex = 0;
		Emulator.call("runCmd", script[0]);
		assertEquals(2, GameBase.scriptIndex);
		GameBase.scriptIndex = 0;
		Emulator.call("runCmd", ";count>100,there");
		assertEquals(0, GameBase.scriptIndex);
		Emulator.call("runCmd", ";count>20,there");
		assertEquals(3, GameBase.scriptIndex);
		GameBase.scriptIndex = 0;
		Emulator.call("runCmd", "=there");
		assertEquals(3, GameBase.scriptIndex);
		lines.removeAllElements();
		GameBase.scriptIndex = 0;

		// script letters are facings: u faces up, the movement code 1
		Emulator.call("runCmd", "Bu");
		assertEquals(1, Emulator.player().direction);
		Emulator.call("runCmd", "Bd");
		assertEquals(3, Emulator.player().direction);
	}

	@Test
	public void f_theWayNorthLeadsToTheHut() {
		keyDown(1);
		long end = System.currentTimeMillis() + 60000;
		while (Emulator.state() == 11 && System.currentTimeMillis() < end) {
			Emulator.sleep(20);
		}
		keyUp(1);
		assertFalse(Emulator.state() == 11);
		Emulator.waitState(11, 10000);
		assertEquals(16, ((Number) Emulator.get("mapWidth")).intValue());
		assertEquals(128, Emulator.player().x);
		assertEquals(272, Emulator.player().y);
		assertEquals("\u6797\u95f4\u5c0f\u5c4b", Emulator.get("locationName"));
	}

	@Test
	public void g_theInnkeeperFadesPansAndShowsABanner() {
		Emulator.hold(3, 21);
		int scrollX = ((Number) Emulator.get("scrollX")).intValue();
		int[] hp = (int[]) Emulator.get("hp");
		hp[0] = 1;
		Emulator.press(5);
		// fade out and in, message, camera pan there and back, pause, gold notice, banner
		java.util.Set seen = new java.util.HashSet();
		long end = System.currentTimeMillis() + 60000;
		while (Emulator.state() != 24 && System.currentTimeMillis() < end) {
			seen.add(Integer.valueOf(Emulator.state()));
			Emulator.sleep(10);
		}
		assertEquals(24, Emulator.state());
		assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(new Integer[] { Integer.valueOf(38), Integer.valueOf(65),
				Integer.valueOf(23), Integer.valueOf(62) })));
		assertEquals(GameScreen.maxHp[0], hp[0]);
		assertEquals(110, ((Number) Emulator.get("gold")).intValue());
		assertEquals(scrollX, ((Number) Emulator.get("scrollX")).intValue());
		assertEquals(Boolean.FALSE, Emulator.get("fadeActive"));
		// the banner takes only the right soft key, after 30 frames
		Emulator.press(5);
		assertEquals(24, Emulator.state());
		waitBanner();
		Emulator.press(7);
		Emulator.waitState(11, 2000);
		Emulator.idle();
		// a transition with no banner image opens and closes the same way
		Emulator.call("runCmd", "Q,0,0");
		assertEquals(24, Emulator.state());
		waitBanner();
		Emulator.press(7);
		Emulator.waitState(11, 2000);
		Emulator.idle();
	}

	/** Waits until the banner takes keys (its 30 frames). */
	static void waitBanner() {
		Emulator.waitUntil("the banner counts no frames", () -> ((Number) Emulator.get("effectFrame")).intValue() > 30);
	}

	@Test
	public void h_theSlimeOnTheMapFightsAndTheWonScriptRuns() {
		keyDown(4);
		long end = System.currentTimeMillis() + 60000;
		while (Emulator.player().x < 120 && System.currentTimeMillis() < end) {
			Emulator.sleep(5);
		}
		keyUp(4);
		Emulator.sleep(150);
		Emulator.hold(1, 121);
		Emulator.waitState(30, 10000);
		assertEquals(6, GameScreen.monsterUnits[0].type);
		int gold = ((Number) Emulator.get("gold")).intValue();
		BattleTest.fightToEnd();
		Emulator.waitState(21, 10000);
		assertTrue(((Number) Emulator.get("gold")).intValue() > gold);
		Emulator.press(5);
		Emulator.waitState(11, 2000);
		Emulator.idle();
		// the task is done, and monsters now come at random in the hut
		assertEquals("", ((String[]) Emulator.get("taskTexts"))[0]);
		assertEquals(Boolean.TRUE, Emulator.get("autoSpawn"));
		// meet them on the next step (the game's own command sets the rate), a group of the hut's
		// table that can be escaped; weakened, so the fight ends soon
		Emulator.call("runCmd", "T1,0,100");
		Emulator.hold(2, 121);
		Emulator.waitState(30, 10000);
		assertTrue(((Boolean) Emulator.get("canEscape")).booleanValue());
		for (int i = 0; i < GameScreen.monsterUnits.length; i++) {
			assertEquals(6, GameScreen.monsterUnits[i].type);
			GameScreen.monsterUnits[i].hp = 1;
		}
		BattleTest.fightToEnd();
		Emulator.waitState(11, 10000);
		Emulator.call("runCmd", "T0,0,0");
	}

	@Test
	public void i_theWaySouthLeadsBackToTheVillage() {
		// south to the door
		keyDown(2);
		long end = System.currentTimeMillis() + 60000;
		while (((Number) Emulator.get("mapWidth")).intValue() != 20 && System.currentTimeMillis() < end) {
			Emulator.sleep(20);
		}
		keyUp(2);
		Emulator.waitState(11, 10000);
		assertEquals(20, ((Number) Emulator.get("mapWidth")).intValue());
		assertEquals(160, Emulator.player().x);
		assertEquals(192, Emulator.player().y);
	}

	@Test
	public void j_aMemberWhoJoinsAheadOfTheLastLeavesTheMap() {
		Emulator.call("runCmd", "7second,2,d,2,2,1,1,0,");
		Emulator.call("runCmd", "7first,1,d,4,2,1,1,0,");
		Emulator.call("runCmd", "O2,1");
		Emulator.call("runCmd", "O1,1");
		Vector team = (Vector) Emulator.get("partyActors");
		assertEquals(3, team.size());
		assertEquals(1, ((Actor) team.elementAt(1)).kind);
		assertEquals(Integer.valueOf(-1), Emulator.call("indexOfUnit", 1, 1));
	}

	@Test
	public void k_theImageCacheTakesMoreImagesThanItsSlots() {
		String[] names = { "/f0.png", "/f1.png", "/f2.png", "/f3.png", "/f4.png", "/f5.png", "/f6.png", "/f7.png", "/fr0.png",
				"/fr1.png", "/fr2.png", "/fr3.png", "/fr4.png", "/fr5.png", "/npc0.png", "/npc1.png", "/npc2.png", "/npc3.png",
				"/npc4.png", "/npc5.png", "/fb1.png", "/fb2.png" };
		for (int i = 0; i < names.length; i++) {
			assertTrue(names[i], GameScreen.loadCachedImage(names[i]) != null);
		}
	}

	private static void keyDown(int key) {
		Emulator.game().keyPressed(key);
	}

	private static void keyUp(int key) {
		Emulator.game().keyReleased(key);
	}
}
