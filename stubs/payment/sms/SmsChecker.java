/*
 * Stand-in for the SMS billing service, which is outside the game and can't be had here. It sends
 * nothing and answers unpaid. Only test code sets paid.
 */
package payment.sms;

import javax.microedition.midlet.MIDlet;

public final class SmsChecker {
	/** Whether a purchase is answered as paid; false here, set only by tests. */
	public static boolean paid;

	public SmsChecker(MIDlet midlet) {
	}

	/** Asks for one purchase message; true when it was paid. */
	public boolean check() {
		return paid;
	}
}
