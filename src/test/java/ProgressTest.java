import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
	private Object player;

	private boolean flag(String name) throws Exception {
		return ((Boolean) GameDriver.get("GameMain", name)).booleanValue();
	}

	/**
	 * Fells the living enemies and walks right, until the scene's gate opens.
	 */
	private void beatScene() throws Exception {
		Object gate = ((Object[]) GameDriver.get("GameMain", "spawners"))[0];
		for (int i = 0; i < 40; i++) {
			GameDriver.call("GameMain", "spawnEnemies", Boolean.TRUE);
			Thread.sleep(1500);
			if (GameDriver.num(gate, "state") != -1) {
				return;
			}
			GameDriver.hold(54, 800);
		}
	}

	/**
	 * Once the scene's enemies are beaten the map opens with the forward arrow, the gate comes,
	 * and touching it loads the next step.
	 */
	@Test
	public void beatenSceneOpensTheWayOn() throws Exception {
		player = GameDriver.play(0, 1);
		beatScene();
		assertTrue(flag("showForward"));
		assertEquals(800, GameDriver.num("GameMain", "mapRight"));
		GameDriver.hold(54, 3000);
		GameDriver.waitFor("GameMain", "gameState", 4, 30000);
		assertEquals(2, GameDriver.num("GameMain", "stepIndex"));
	}

	/**
	 * In stage 3's first scene, once the first entry falls and the player walks right, the
	 * shooter of the second section comes with the player inside the camera's section and on the
	 * screen; driven back by the player, it stays inside that section.
	 */
	@Test
	public void laterEntryComesWhereThePlayerIs() throws Exception {
		player = GameDriver.play(2, 0);
		int[] spawned = (int[]) GameDriver.get("GameMain", "enemySpawned");
		GameDriver.call("GameMain", "spawnEnemies", Boolean.TRUE);
		Thread.sleep(2500);
		Object canvas = GameDriver.get("MyMIDlet", "canvas");
		GameDriver.call(canvas, "keyPressed", 54);
		for (int i = 0; i < 400 && spawned[1] == 0; i++) {
			Thread.sleep(50);
		}
		GameDriver.call(canvas, "keyReleased", 54);
		Thread.sleep(200);
		int x = GameDriver.num(player, "posX");
		int cameraX = GameDriver.num("GameMain", "cameraX");
		assertTrue(x >= GameDriver.num("GameMain", "mapLeft") && x <= GameDriver.num("GameMain", "mapRight"));
		assertTrue(x >= cameraX && x <= cameraX + 240);
		Object shooter = ((Object[]) GameDriver.get("GameMain", "enemies"))[0];
		assertEquals(9, GameDriver.num(shooter, "type"));
		// Walks up to it and waits while it backs off, more than a run's double press apart.
		for (int i = 0; i < 15; i++) {
			GameDriver.call(canvas, "keyPressed", 54);
			for (int j = 0; j < 40 && GameDriver.num(shooter, "x") - GameDriver.num(player, "posX") > 50; j++) {
				Thread.sleep(50);
			}
			GameDriver.call(canvas, "keyReleased", 54);
			Thread.sleep(800);
		}
		assertTrue(GameDriver.num(player, "posX") > 700);
		assertTrue(GameDriver.num(shooter, "x") <= GameDriver.num("GameMain", "mapRight"));
	}

	/**
	 * The boss shows its bar; its fall clears the stage and opens the next; the player walks to
	 * the middle and leaves, the spotlight closes and stage select comes with stage 2 chosen.
	 */
	@Test
	public void bossClearsTheStage() throws Exception {
		player = GameDriver.play(0, 2);
		Object boss = ((Object[]) GameDriver.get("GameMain", "enemies"))[9];
		GameDriver.call(boss, "spawn", 9, 6, 20, 200, 0, 245, 0, 0, 1);
		assertTrue(flag("bossBarVisible"));
		assertEquals(300, GameDriver.num("GameMain", "bossMaxHp"));
		GameDriver.call("GameMain", "spawnEnemies", Boolean.TRUE);
		GameDriver.waitFor("GameMain", "sceneState", 6, 20000);
		assertEquals(1, ((int[]) GameDriver.get("GameMain", "stageUnlocked"))[1]);
		assertTrue(((Boolean) GameDriver.get(player, "exitFinished")).booleanValue());
		GameDriver.waitFor("GameMain", "paintState", 12, 10000);
		assertEquals(1, GameDriver.num("GameMain", "selectedStage"));
	}

	/**
	 * The last boss of stage 5 leads to the name form, then the story, which the right soft key
	 * leaves for the title.
	 */
	@Test
	public void lastBossLeadsToTheEnding() throws Exception {
		player = GameDriver.play(4, 2);
		assertEquals(60, ((int[][]) GameDriver.get("EffectOverlay", "embers")).length);
		Object boss = ((Object[]) GameDriver.get("GameMain", "enemies"))[9];
		GameDriver.call(boss, "spawn", 9, 8, 20, 200, 0, 245, 0, 0, 1);
		GameDriver.call("GameMain", "spawnEnemies", Boolean.TRUE);
		GameDriver.waitFor("GameMain", "sceneState", 8, 20000);
		Object canvas = GameDriver.get("MyMIDlet", "canvas");
		GameDriver.call(canvas, "commandAction", GameDriver.get("GameMain", "backCommand"),
				GameDriver.get("GameMain", "nameForm"));
		assertEquals(3, GameDriver.num("GameMain", "sceneState"));
		GameDriver.press(-7);
		GameDriver.waitFor("GameMain", "gameState", 3, 5000);
		assertEquals(0, GameDriver.num("GameMain", "paintState"));
	}

	/**
	 * With no life left the game is over; the left soft key retries from stage select with three
	 * lives and 100 HP, the right soft key returns to the title.
	 */
	@Test
	public void gameOverRetriesOrQuits() throws Exception {
		for (int key = -6; key >= -7; key--) {
			player = GameDriver.play(0, 0);
			GameDriver.set("GameMain", "lives", new Integer(0));
			GameDriver.call(player, "takeHit", new int[] { 999, 0, 0, 0 });
			GameDriver.waitFor("GameMain", "sceneState", 4, 5000);
			assertEquals(0, GameDriver.num(((Object[]) GameDriver.get("GameMain", "npcs"))[5], "state"));
			GameDriver.press(key);
			GameDriver.waitFor("GameMain", "gameState", 3, 5000);
			assertEquals(key == -6 ? 12 : 0, GameDriver.num("GameMain", "paintState"));
			assertEquals(3, GameDriver.num("GameMain", "lives"));
			assertEquals(key == -6 ? 100 : 0, ((Integer) GameDriver.call(player, "getHp")).intValue());
		}
	}

	/**
	 * The left soft key opens the in-game menu; its three items wrap; help and the exit question
	 * go back with the right soft key; "back to game" resumes; exit and OK return to the title.
	 */
	@Test
	public void inGameMenu() throws Exception {
		player = GameDriver.play(0, 0);
		GameDriver.press(-6);
		assertEquals(2, GameDriver.num("GameMain", "sceneState"));
		Object canvas = GameDriver.get("MyMIDlet", "canvas");
		GameDriver.press(50);
		assertEquals(2, GameDriver.num(canvas, "pauseMenuIndex"));
		GameDriver.press(53);
		assertEquals(9, GameDriver.num("GameMain", "menuState"));
		GameDriver.press(-7);
		GameDriver.press(56);
		GameDriver.press(53);
		assertEquals(8, GameDriver.num("GameMain", "menuState"));
		GameDriver.press(-7);
		GameDriver.press(53);
		assertEquals(0, GameDriver.num("GameMain", "sceneState"));
		GameDriver.press(-6);
		GameDriver.press(50);
		GameDriver.press(53);
		GameDriver.press(53);
		GameDriver.waitFor("GameMain", "gameState", 3, 5000);
		assertEquals(0, GameDriver.num("GameMain", "paintState"));
	}
}
