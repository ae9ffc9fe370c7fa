/**
 * Values of the pickups, by item type: 0 health, 1 rage, 2 and 3 gold.
 */
public final class GameData {
	static int[] itemValues = { 50, 50, 10, 50 };
}
