import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
	private Object player;

	private Object enemy(int i) throws Exception {
		return ((Object[]) GameDriver.get("GameMain", "enemies"))[i];
	}

	private int stat(String getter) throws Exception {
		return ((Integer) GameDriver.call(player, getter)).intValue();
	}

	/**
	 * The enemy walks up; fire chains the combo, the hits count and show on the enemy (also while
	 * a shot of the player's flies elsewhere), and the kill gives exp (here a level), gold and
	 * score.
	 */
	@Test
	public void comboBeatsAnEnemy() throws Exception {
		player = GameDriver.play(0, 0);
		GameDriver.set(player, "exp", new Integer(190));
		for (int i = 0; i < 100 && GameDriver.num(enemy(0), "x") - GameDriver.num(player, "posX") > 70; i++) {
			Thread.sleep(100);
		}
		Object shot = ((Object[]) GameDriver.get("GameMain", "effects"))[0];
		GameDriver.call(shot, "launch", 0, 0, GameDriver.num(player, "posX"),
				GameDriver.num(player, "posY") - 40, 0, 0);
		Object canvas = GameDriver.get("MyMIDlet", "canvas");
		boolean shown = false;
		int combo = 0;
		for (int i = 0; i < 40 && GameDriver.num(enemy(0), "state") != -1; i++) {
			GameDriver.call(canvas, "keyPressed", 53);
			for (int t = 0; t < 40; t++) {
				shown |= ((Boolean) GameDriver.get(enemy(0), "hit")).booleanValue();
				Thread.sleep(5);
			}
			GameDriver.call(canvas, "keyReleased", 53);
			Thread.sleep(100);
			combo = Math.max(combo, GameDriver.num(player, "combo"));
		}
		assertEquals(0, GameDriver.num(shot, "state"));
		GameDriver.set(shot, "state", new Integer(-1));
		assertEquals(-1, GameDriver.num(enemy(0), "state"));
		assertTrue(shown);
		assertTrue(combo >= 2);
		assertEquals(1, GameDriver.num(player, "level"));
		assertTrue(stat("getGold") > 0 && GameDriver.num(player, "score") > 0);
	}

	/**
	 * A second press of 6 held runs and 5 then attacks running; 3 jumps; 7 pays 100 MP for
	 * fireballs; 9 pays the full rage bar and fells every enemy.
	 */
	@Test
	public void runJumpAndSkills() throws Exception {
		player = GameDriver.play(0, 0);
		Object canvas = GameDriver.get("MyMIDlet", "canvas");
		GameDriver.press(54);
		GameDriver.call(canvas, "keyPressed", 54);
		Thread.sleep(300);
		assertEquals(2, GameDriver.num(player, "action"));
		GameDriver.press(53);
		assertEquals(5, GameDriver.num(player, "action"));
		GameDriver.call(canvas, "keyReleased", 54);
		Thread.sleep(800);
		GameDriver.press(51);
		assertTrue(GameDriver.num(player, "posZ") < 0);
		Thread.sleep(1500);
		assertEquals(0, GameDriver.num(player, "posZ"));
		GameDriver.press(55);
		assertEquals(0, GameDriver.num(player, "action"));
		GameDriver.call(player, "setMp", 200);
		GameDriver.press(55);
		assertEquals(100, stat("getMp"));
		assertEquals(0, GameDriver.num(((Object[]) GameDriver.get("GameMain", "effects"))[0], "state"));
		Thread.sleep(1000);
		GameDriver.call(player, "setRage", 60);
		GameDriver.press(57);
		assertEquals(0, stat("getRage"));
		assertTrue(GameDriver.num(enemy(0), "hp") <= 0);
	}

	/**
	 * An enemy's blow hurts; a fatal one spends a life and the player comes back with full HP;
	 * with no life left the game is over.
	 */
	@Test
	public void hitsAndLives() throws Exception {
		player = GameDriver.play(0, 0);
		for (int i = 0; i < 300 && stat("getHp") == 100; i++) {
			Thread.sleep(100);
		}
		assertTrue(stat("getHp") < 100);
		GameDriver.set("GameMain", "lives", new Integer(0));
		GameDriver.call(player, "takeHit", new int[] { 999, 0, 0, 0 });
		assertEquals(20, GameDriver.num(player, "action"));
		Thread.sleep(2500);
		assertEquals(-1, GameDriver.num("GameMain", "lives"));
		GameDriver.waitFor("GameMain", "sceneState", 4, 2000);
	}

	/**
	 * Touching a pickup takes it (health, rage, gold), shots hurt whom their side says, a seed
	 * reaching the status bar counts, and a rock keeps the player in front of it.
	 */
	@Test
	public void pickupsShotsSeedsAndRocks() throws Exception {
		player = GameDriver.play(0, 1);
		int x = GameDriver.num(player, "posX");
		int y = GameDriver.num(player, "posY");
		Object[] items = (Object[]) GameDriver.get("GameMain", "turrets");
		GameDriver.call(player, "setHp", 40);
		int gold = stat("getGold");
		GameDriver.call(items[0], "drop", 0, 0, x, y);
		GameDriver.call(items[1], "drop", 1, 2, x, y);
		GameDriver.call(items[2], "drop", 2, 1, x, y);
		Thread.sleep(300);
		assertEquals(90, stat("getHp"));
		assertEquals(gold + 10, stat("getGold"));
		assertTrue(stat("getRage") >= 50);
		Object[] shots = (Object[]) GameDriver.get("GameMain", "effects");
		GameDriver.call(shots[0], "launch", 0, 1, x + 40, y, -7, 20);
		Thread.sleep(600);
		assertTrue(stat("getHp") < 90);
		int hp = GameDriver.num(enemy(0), "hp");
		GameDriver.call(shots[1], "launch", 1, 0, GameDriver.num(enemy(0), "x") - 30,
				GameDriver.num(enemy(0), "y"), 10, 5);
		Thread.sleep(400);
		assertTrue(GameDriver.num(enemy(0), "hp") < hp);
		int count = GameDriver.num("QuestManager", "count");
		GameDriver.call(((Object[]) GameDriver.get("GameMain", "archers"))[0], "start", 0, x, y);
		Thread.sleep(2000);
		assertEquals(count + 1, GameDriver.num("QuestManager", "count"));
		GameDriver.set(player, "posX", new Integer(450));
		GameDriver.hold(50, 2000);
		assertEquals(210, GameDriver.num(player, "posY"));
	}
}
