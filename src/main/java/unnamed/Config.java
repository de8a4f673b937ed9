/*
 * Sound setting chosen on the sound prompt at start-up: 60 with sound, 0 without.
 */
package unnamed;

final class Config {
	/** Volume level 0..100 handed to the sound player. */
	static int volume = 60;
}
