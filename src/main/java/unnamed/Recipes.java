/*
 * Crafting tables: recipe r makes one item products[r] from ingredients[r][k] taken
 * amounts[r][k] times each; known[r] is set by script command n and saved with the game.
 */
package unnamed;

final class Recipes {
	/** Product item id per recipe. */
	static int[] products = { 2, 4 };

	/** Ingredient item ids per recipe. */
	static int[][] ingredients = { { 1 }, { 0, 1 } };

	/** Amount of each ingredient, aligned with ingredients; never 0 (countCraftable divides). */
	static int[][] amounts = { { 1 }, { 2, 1 } };

	/** Recipes the player has learned; all false at a new game. */
	static boolean[] known = new boolean[products.length];
}
