package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving and loading in the village (m1.pak) from the system menu, Continue on the title and the
 * save stone, the settings page and its record, and the pause.
 */
public class SaveTest {

	@BeforeClass
	public static void newGame() {
		Emulator.newGame();
	}

	@Test
	public void saveThenLoadFromTheSystemMenuAndFromTheTitle() {
		// up from the start, away from the place /m1.s puts the hero
		Emulator.walkUp(128);
		int x = Emulator.player().x;
		int y = Emulator.player().y;
		Emulator.set("gold", 1234);
		((int[]) Emulator.get("hp"))[0] = 77;
		((int[][]) Emulator.get("itemBag"))[0] = new int[] { 2, 5 };

		toSystemMenu();
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(55, Emulator.state());
		Emulator.paints();
		Emulator.press(5);
		assertEquals(22, Emulator.state());
		assertEquals("保存成功", ((String[]) Emulator.get("hintStrings"))[0]);
		Emulator.press(5);
		assertEquals(26, Emulator.state());
		assertEquals("村庄(" + (x >> 4) + "," + (y >> 4) + ")", NameTable.defaults[0]);

		Emulator.set("gold", 0);
		((int[]) Emulator.get("hp"))[0] = 1;
		((int[][]) Emulator.get("itemBag"))[0] = new int[] { -1, 0 };

		// an empty slot returns to the system menu without loading
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(56, Emulator.state());
		Emulator.paints();
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(26, Emulator.state());
		assertEquals(0, Emulator.gold());

		// slot 0 runs the saved pack's /m1.s again: it names the place, puts the hero at the start
		// (A10,12), then its command 1 brings back the saved place
		Emulator.press(5);
		Emulator.press(5);
		Emulator.idle();
		assertEquals(11, Emulator.state());
		assertRestored(x, y);

		// back to the title, then Continue: the stepwise load (state 124)
		toSystemMenu();
		for (int i = 0; i < 5; i++) {
			Emulator.press(2);
		}
		Emulator.press(5);
		Emulator.waitState(3, 5000);
		Emulator.sleep(1500);
		Emulator.set("gold", 0);
		Emulator.press(4);
		Emulator.press(5);
		assertEquals(4, Emulator.state());
		Emulator.paints();
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(3, Emulator.state());
		Emulator.press(5);
		Emulator.press(5);
		assertEquals(124, Emulator.state());
		Emulator.waitState(11, 15000);
		// the last step sets the map state, then starts the queued pack and script
		Emulator.sleep(300);
		Emulator.idle();
		assertRestored(x, y);
		// and the place name, for the labels of later saves
		assertEquals("\u6751\u5e84", Emulator.get("locationName"));
	}

	@Test
	public void theSaveStoneSavesOrGoesBackToTheMap() {
		// up from the start, then right into the stone
		Emulator.walkUp(128);
		Emulator.hold(4, 55);
		Emulator.press(7);
		assertEquals(11, Emulator.state());
		Emulator.idle();

		Emulator.hold(4, 55);
		Emulator.paints();
		Emulator.press(1);
		Emulator.press(5);
		assertEquals(22, Emulator.state());
		Emulator.press(5);
		assertEquals(11, Emulator.state());
		Emulator.idle();
		// the label names the place
		assertEquals("\u6751\u5e84(" + (Emulator.player().x >> 4) + "," + (Emulator.player().y >> 4) + ")", NameTable.defaults[3]);
	}

	@Test
	public void settingsChangeColourAndVolumeAndAreReadAtTheNextStart() {
		Config.volume = 0;
		toSystemMenu();
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(60, Emulator.state());
		Emulator.paints();

		// red while left is held
		Emulator.game().keyPressed(3);
		Emulator.waitUntil("red stays", () -> GameBase.colorRed < 222);
		Emulator.game().keyReleased(3);
		assertTrue(GameBase.colorRed < 222);
		int red = GameBase.colorRed;
		Emulator.sleep(200);
		assertEquals(red, GameBase.colorRed);

		// volume steps with right
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(4);
		Emulator.press(4);
		assertEquals(16, Config.volume);
		Emulator.paints();
		Emulator.press(7);
		assertEquals(26, Emulator.state());

		// load step 8 reads them back (then the step is put back: state 124 counts on from it)
		GameBase.colorRed = 1;
		Config.volume = 99;
		Object step = Emulator.get("loadStep");
		Emulator.set("loadStep", Byte.valueOf((byte) 8));
		Emulator.call("loadAssets");
		Emulator.set("loadStep", step);
		assertEquals(red, GameBase.colorRed);
		assertEquals(16, Config.volume);

		// the last row restores the defaults
		Emulator.press(5);
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(222, GameBase.colorRed);
		assertEquals(60, Config.volume);
		Emulator.press(7);
		Emulator.press(7);
		Emulator.press(7);
		assertEquals(11, Emulator.state());
	}

	@Test
	public void hidingPausesAndTheRightSoftKeyResumes() {
		Emulator.press(6);
		assertEquals(25, Emulator.state());
		Emulator.game().hideNotify();
		assertEquals(123, Emulator.state());
		Emulator.paints();
		GameBase.inputBlocked = true;
		Emulator.press(5);
		assertEquals(123, Emulator.state());
		Emulator.press(7);
		assertEquals(25, Emulator.state());
		GameBase.inputBlocked = false;
		Emulator.press(7);
		assertEquals(11, Emulator.state());
	}

	private static void assertRestored(int x, int y) {
		assertEquals("/m1.pak", Emulator.get("currentPackName"));
		assertEquals(5, ((Vector) Emulator.get("entities")).size());
		assertEquals(1, ((Vector) Emulator.get("partyActors")).size());
		assertEquals(1234, Emulator.gold());
		assertEquals(77, ((int[]) Emulator.get("hp"))[0]);
		assertEquals(5, ((int[][]) Emulator.get("itemBag"))[0][1]);
		assertEquals(x, Emulator.player().x);
		assertEquals(y, Emulator.player().y);
	}

	/** Map, left soft key: the field menu; its last row: the system menu. */
	private static void toSystemMenu() {
		Emulator.press(6);
		assertEquals(25, Emulator.state());
		for (int i = 0; i < 7; i++) {
			Emulator.press(2);
		}
		Emulator.press(5);
		assertEquals(26, Emulator.state());
	}

		}
