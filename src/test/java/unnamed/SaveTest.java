package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving and loading from the system menu and Continue on the title, the settings page and its
 * record, and the pause. Until the map is shipped, the game is set up by reflection: a hero at a
 * place, a stand-in map, and a pack and script name that the load runs again (co.pak and none).
 */
public class SaveTest {

	@BeforeClass
	public static void toGame() {
		Emulator.toTitle();
		Emulator.call("clearTables");
		Emulator.set("mapName", "/gn.png");
		Emulator.set("tileData", new byte[15][20]);
		newHero();
		toMap();
	}

	@Test
	public void saveThenLoadFromTheSystemMenuAndFromTheTitle() {
		Object hero = Emulator.get("player");
		setInt(hero, "x", 80);
		setInt(hero, "y", 96);
		Emulator.set("mapName2", "村庄");
		Emulator.set("hintText", "/co.pak");
		Emulator.set("partnerName", "");
		Emulator.set("gold", 1234);
		((int[]) Emulator.get("hp"))[0] = 77;
		((int[][]) Emulator.get("doorGrid"))[0] = new int[] { 2, 5 };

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

		Emulator.set("gold", 0);
		((int[]) Emulator.get("hp"))[0] = 1;
		((int[][]) Emulator.get("doorGrid"))[0] = new int[] { -1, 0 };
		setInt(hero, "x", 0);

		// an empty slot returns to the system menu without loading
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(56, Emulator.state());
		Emulator.paints();
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(26, Emulator.state());
		assertEquals(0, gold());

		Emulator.press(5);
		Emulator.press(5);
		assertEquals(11, Emulator.state());
		assertRestored();
		assertEquals("村庄(5,6)", NameTable.defaults[0]);

		// back to the title, then Continue behind the licence
		GameBase.scriptState = 5;
		GameBase.inputBlocked = false;
		toSystemMenu();
		for (int i = 0; i < 5; i++) {
			Emulator.press(2);
		}
		Emulator.press(5);
		Emulator.waitState(3, 5000);
		Emulator.sleep(1500);
		Emulator.set("gold", 0);
		Emulator.set("isNpcNear", Boolean.TRUE);
		Emulator.press(4);
		Emulator.press(5);
		assertEquals(4, Emulator.state());
		Emulator.paints();
		Emulator.press(2);
		Emulator.press(5);
		assertEquals(3, Emulator.state());
		Emulator.press(5);
		Emulator.press(5);
		Emulator.waitState(11, 15000);
		assertRestored();
		GameBase.inputBlocked = false;
		GameBase.scriptState = 5;
	}

	@Test
	public void savePointScriptSavesOrGoesBackToTheMap() {
		Emulator.set("mapName2", "山洞");
		Emulator.set("hintText", "/co.pak");
		Emulator.set("partnerName", "");
		setInt(Emulator.get("player"), "x", 32);
		runScript("/save.s");
		Emulator.waitState(55, 2000);
		Emulator.press(7);
		assertEquals(11, Emulator.state());

		runScript("/save.s");
		Emulator.waitState(55, 2000);
		Emulator.paints();
		Emulator.press(1);
		Emulator.press(5);
		assertEquals(22, Emulator.state());
		Emulator.press(5);
		assertEquals(11, Emulator.state());
		assertTrue(NameTable.defaults[3].startsWith("山洞(2,"));
		GameBase.scriptState = 5;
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
		hold(3, 400);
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

		// load step 8 reads them back
		GameBase.colorRed = 1;
		Config.volume = 99;
		Emulator.set("loadPercent", Byte.valueOf((byte) 8));
		Emulator.call("loadAssets");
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
		Emulator.set("state", Byte.valueOf((byte) 25));
		Emulator.game().hideNotify();
		assertEquals(123, Emulator.state());
		Emulator.paints();
		GameBase.inputBlocked = true;
		Emulator.press(5);
		assertEquals(123, Emulator.state());
		Emulator.press(7);
		assertEquals(25, Emulator.state());
		GameBase.inputBlocked = false;
		toMap();
	}

	private static void assertRestored() {
		assertEquals(1234, gold());
		assertEquals(77, ((int[]) Emulator.get("hp"))[0]);
		assertEquals(5, ((int[][]) Emulator.get("doorGrid"))[0][1]);
		assertEquals(80, getInt(Emulator.get("player"), "x"));
		assertEquals(96, getInt(Emulator.get("player"), "y"));
	}

	/** Map, left soft key: the field menu; its last row: the system menu. */
	private static void toSystemMenu() {
		toMap();
		Emulator.press(6);
		assertEquals(25, Emulator.state());
		for (int i = 0; i < 7; i++) {
			Emulator.press(2);
		}
		Emulator.press(5);
		assertEquals(26, Emulator.state());
	}

	private static void toMap() {
		GameBase.scriptState = 5;
		Emulator.set("state", Byte.valueOf((byte) 11));
	}

	/** Runs a script of co.pak as a save point on the map would run it. */
	private static void runScript(String name) {
		try {
			Method m = GameScreen.class.getDeclaredMethod("loadDialog", new Class[] { PackedResources.class, String.class });
			m.setAccessible(true);
			m.invoke(Emulator.game(), new Object[] { GameScreen.fontSet, name });
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void hold(int key, long millis) {
		Emulator.game().keyPressed(key);
		Emulator.sleep(millis);
		Emulator.game().keyReleased(key);
	}

	private static int gold() {
		return ((Integer) Emulator.get("gold")).intValue();
	}

	private static void newHero() {
		try {
			java.lang.reflect.Constructor c = Actor.class.getDeclaredConstructor(new Class[] { String.class, int.class, int.class });
			c.setAccessible(true);
			Object hero = c.newInstance(new Object[] { null, Integer.valueOf(0), Integer.valueOf(0) });
			Emulator.set("player", hero);
			Vector entities = new Vector();
			entities.addElement(hero);
			Emulator.set("entities", entities);
			Vector sprites = new Vector();
			sprites.addElement(hero);
			Emulator.set("activeSprites", sprites);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int getInt(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void setInt(Object o, String name, int value) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(o, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

}
