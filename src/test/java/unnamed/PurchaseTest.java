package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import payment.sms.SmsChecker;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

	static void waitTask(int taskState) {
		Emulator.waitUntil("no task state " + taskState, () -> CrackTask.state == taskState);
		assertEquals(taskState, CrackTask.state);
	}

	@Test
	public void a_licenceOfferFailsUnpaidAndUnlocksNewGameWhenPaid() throws Exception {
		Emulator.toTitle();
		// a fresh install: New Game opens the genuine-version offer instead of starting
		Emulator.press(5);
		Emulator.waitState(100, 2000);
		assertEquals(3, ((Integer) Emulator.get("currentScene")).intValue());

		// unpaid: the failure text, retry fails again, back returns to the title
		Emulator.press(6);
		waitTask(2);
		assertEquals(120, Emulator.state());
		Emulator.press(6);
		waitTask(2);
		Emulator.press(7);
		Emulator.waitState(3, 2000);
		assertEquals(Boolean.FALSE, Emulator.get("isNpcNear"));

		// paid: each message moves the count on, the third unlocks the game and is saved
		SmsChecker.paid = true;
		Emulator.press(5);
		Emulator.waitState(100, 2000);
		for (int sent = 1; sent < 3; sent++) {
			Emulator.press(6);
			Emulator.sleep(300);
			Emulator.waitState(100, 2000);
			assertTrue(((String[]) Emulator.get("errorMessages"))[0].length() > 0);
		}
		Emulator.press(6);
		Emulator.waitState(3, 3000);
		assertEquals(Boolean.TRUE, Emulator.get("isNpcNear"));
		RecordStore settings = RecordStore.openRecordStore("set", false);
		byte[] record = settings.getRecord(1);
		settings.closeRecordStore();
		assertEquals(1, record[20]);

		Emulator.press(5);
		Emulator.waitState(124, 2000);
	}

	@Test
	public void b_theGatekeeperSellsTheLevelWithTheLeftSoftKey() {
		Emulator.waitState(11, 30000);
		Emulator.idle();
		Emulator.call("loadDialog", Emulator.get("currentPack"), "/gate.s");
		Emulator.waitState(29, 2000);
		// fire does not buy; unpaid, back returns to the map and the script ends
		Emulator.press(5);
		assertEquals(29, Emulator.state());
		SmsChecker.paid = false;
		Emulator.press(6);
		Emulator.waitState(100, 2000);
		assertEquals(1, ((Integer) Emulator.get("currentScene")).intValue());
		Emulator.press(6);
		waitTask(2);
		Emulator.press(7);
		Emulator.waitState(11, 2000);
		Emulator.idle();
		assertEquals(0, GameBase.getVar("ark3"));

		// paid: three messages open the level and the script goes on to the gatekeeper's words
		SmsChecker.paid = true;
		Emulator.call("loadDialog", Emulator.get("currentPack"), "/gate.s");
		Emulator.waitState(29, 2000);
		Emulator.press(6);
		for (int sent = 1; sent < 3; sent++) {
			Emulator.waitState(100, 2000);
			Emulator.press(6);
			Emulator.sleep(300);
		}
		Emulator.waitState(100, 2000);
		Emulator.press(6);
		Emulator.waitState(21, 3000);
		assertEquals(1, GameBase.getVar("ark3"));
		assertEquals("\u5b88\u5173\u4eba", Emulator.get("npcName"));
	}
}
