import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class QuestTest {
	private static final String G = "GameMain";

	@Before
	public void toTitle() throws Exception {
		GameDriver.startToTitle();
		GameDriver.set(G, "menuIndex", 0);
	}

	/**
	 * New game, then stage select: the stage under the cursor after `downs` presses of 8 starts
	 * when unlocked.
	 */
	private static void startStage(int downs) throws Exception {
		startStage(downs, -1);
	}

	/**
	 * As startStage(downs); with a level of 0 or more the player keeps his stats at that level,
	 * as after loading a save.
	 */
	private static void startStage(int downs, int level) throws Exception {
		GameDriver.press(53);
		GameDriver.waitFor(G, "paintState", 12, 10000);
		if (level >= 0) {
			GameDriver.set(G, "restartPending", Boolean.TRUE);
			GameDriver.set(GameDriver.get(G, "player"), "level", level);
		}
		((int[]) GameDriver.get(G, "stageUnlocked"))[downs] = 1;
		for (int i = 0; i < downs; i++) {
			GameDriver.press(56);
		}
		GameDriver.press(53);
		GameDriver.waitFor(G, "gameState", 4, 30000);
	}

	private static boolean is(Object owner, String name) throws Exception {
		return ((Boolean) GameDriver.get(owner, name)).booleanValue();
	}

	private static boolean active(Object owner) throws Exception {
		return ((Boolean) GameDriver.call(owner, "isActive")).booleanValue();
	}

	private static String dialogText() throws Exception {
		return (String) GameDriver.get(G, "dialogText");
	}

	private static void closeDialog() throws Exception {
		for (int i = 0; i < 10 && GameDriver.num(G, "sceneState") == 7; i++) {
			GameDriver.press(53);
		}
		assertEquals(0, GameDriver.num(G, "sceneState"));
	}

	/**
	 * Stage 1 starts its tutorial: the player walks in, then 5, 7 and 9 are asked for in turn,
	 * each playing its move, and the tutorial ends. Standing by the stone tablet raises the
	 * prompt, and key 0 opens its dialog.
	 */
	@Test
	public void newGamePlaysTheTutorialThenTheTabletSpeaks() throws Exception {
		startStage(0);
		assertTrue(active("InputHandler"));
		Object player = GameDriver.get(G, "player");
		int[] keys = { 5, 7, 9 };
		int[] actions = { 6, 10, 10 };
		for (int i = 0; i < keys.length; i++) {
			GameDriver.waitFor(G, "tutorialIcon", keys[i], 10000);
			GameDriver.press(48 + keys[i]);
			assertEquals(-1, GameDriver.num(G, "tutorialIcon"));
			assertEquals(actions[i], GameDriver.num(player, "action"));
		}
		for (int i = 0; i < 40 && active("InputHandler"); i++) {
			Thread.sleep(100);
		}
		assertTrue(!active("InputHandler"));
		assertEquals(6, GameDriver.num("InputHandler", "step"));

		GameDriver.set(player, "posX", 400);
		for (int i = 0; i < 40 && !is(G, "promptActive"); i++) {
			Thread.sleep(100);
		}
		GameDriver.press(48);
		assertEquals(7, GameDriver.num(G, "sceneState"));
		assertTrue(dialogText().startsWith("一块古老的石碑"));
		closeDialog();
	}

	/**
	 * Stage 2's kill quest: its dialog opens once the player has walked in and pages with fire
	 * (the whole page, then the next part, then play); while it runs the endless spawn row stays
	 * endless; the fourth kill completes it, frees the rows and shows its last dialog.
	 */
	@Test
	public void killQuestOpensCountsAndCompletes() throws Exception {
		startStage(1);
		Object quests = GameDriver.get(G, "quests");
		assertEquals(1, ((int[]) GameDriver.get(quests, "status"))[0]);
		assertEquals(4, GameDriver.num("QuestManager", "target"));
		GameDriver.waitFor(G, "sceneState", 7, 10000);
		assertTrue(is(quests, "hidden"));
		assertEquals("妖怪在这一带作乱，百姓不得安宁。", dialogText());
		GameDriver.press(53);
		assertTrue(is(G, "dialogPageDone"));
		GameDriver.press(53);
		assertTrue(dialogText().startsWith("任务"));
		closeDialog();
		assertTrue(!is(quests, "hidden"));

		int[][] rows = (int[][]) GameDriver.get(G, "spawnTable");
		assertEquals(2, rows[0][1]);
		Object enemy = ((Object[]) GameDriver.get(G, "enemies"))[0];
		for (int i = 0; i < 4; i++) {
			assertTrue(active(quests));
			GameDriver.call("QuestManager", "onKill", enemy);
		}
		assertEquals(4, GameDriver.num("QuestManager", "count"));
		GameDriver.waitFor(G, "sceneState", 7, 2000);
		assertTrue(dialogText().startsWith("妖怪被击退"));
		for (int i = 0; i < rows.length; i++) {
			assertEquals(-1, rows[i][0]);
		}
		assertTrue(!active(quests));
	}

	/**
	 * The kill quest's endless row brings more enemies than the scene has entries; with the
	 * quest done and the field clear, the way on still waits for the second section's entry.
	 */
	@Test
	public void questSpawnsDoNotOpenTheWayEarly() throws Exception {
		startStage(1);
		GameDriver.waitFor(G, "sceneState", 7, 10000);
		closeDialog();
		Object[] enemies = (Object[]) GameDriver.get(G, "enemies");
		GameDriver.call(G, "spawnEnemies", Boolean.TRUE);
		boolean replaced = false;
		for (int i = 0; i < 100 && !replaced; i++) {
			Thread.sleep(100);
			replaced = GameDriver.num("QuestManager", "count") == 2 && active(enemies[0])
					&& GameDriver.num(enemies[0], "hp") > 0;
		}
		assertTrue(replaced);
		Object quests = GameDriver.get(G, "quests");
		while (active(quests)) {
			GameDriver.call("QuestManager", "onKill", enemies[0]);
		}
		GameDriver.waitFor(G, "sceneState", 7, 2000);
		closeDialog();
		GameDriver.call(G, "spawnEnemies", Boolean.TRUE);
		Thread.sleep(3000);
		assertEquals(0, ((int[]) GameDriver.get(G, "enemySpawned"))[2]);
		assertEquals(-1, GameDriver.num(((Object[]) GameDriver.get(G, "spawners"))[0], "state"));
	}

	/**
	 * Stage 3's seed quest: kills drop seeds only while the seeds gathered and in flight are
	 * fewer than the target; each counts as it reaches the status bar. The level quests end when
	 * the player's level reaches the target.
	 */
	@Test
	public void seedsCountOnArrivalAndLevelQuestsEndAtTheLevel() throws Exception {
		startStage(2);
		GameDriver.waitFor(G, "sceneState", 7, 10000);
		closeDialog();
		Object enemy = ((Object[]) GameDriver.get(G, "enemies"))[0];
		for (int i = 0; i < 4; i++) {
			GameDriver.call("QuestManager", "onKill", enemy);
		}
		int flying = 0;
		Object[] seeds = (Object[]) GameDriver.get(G, "archers");
		for (int i = 0; i < seeds.length; i++) {
			flying += GameDriver.num(seeds[i], "state") == -1 ? 0 : 1;
		}
		assertEquals(3, flying);
		GameDriver.waitFor(G, "sceneState", 7, 5000);
		assertEquals(3, GameDriver.num("QuestManager", "count"));
		closeDialog();

		Object quests = GameDriver.get(G, "quests");
		Object player = GameDriver.get(G, "player");
		int level = GameDriver.num(player, "level");
		GameDriver.call(quests, "start", 4, level + 1);
		assertTrue(active(quests));
		GameDriver.set(player, "level", level + 1);
		assertTrue(!active(quests));
	}

	/**
	 * Stage 5's level quest with the player already at its level: its first dialog still shows
	 * after the walk-in, and the closing one only once that is closed.
	 */
	@Test
	public void levelQuestMetOnEntryOpensBeforeItCloses() throws Exception {
		startStage(4, 3);
		GameDriver.waitFor(G, "sceneState", 7, 10000);
		assertTrue(dialogText().startsWith("最后的决战"));
		for (int i = 0; i < 10 && !String.valueOf(dialogText()).startsWith("修炼完成"); i++) {
			GameDriver.press(53);
		}
		assertTrue(String.valueOf(dialogText()).startsWith("修炼完成，去迎接"));
		closeDialog();
	}
}
