/*
 * Price texts appended to the SMS purchase prompts (startPurchase). No real price is known, so
 * the amount is left open.
 */
package unnamed;

final class Store {
	/** Appended to the level unlock and activation prompts. */
	static String unlockPriceText = "需发送短信，信息费x元（不含通信费）。";

	/** Appended to the gold purchase and revive prompts. */
	static String itemPriceText = "需发送短信，信息费x元（不含通信费）。";
}
