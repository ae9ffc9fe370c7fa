import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {
	/**
	 * New game: stage select wraps over five stages but selects only unlocked ones, the first
	 * scene of stage 1 loads with its tip, and the scene plays with its map and enemy table.
	 */
	@Test
	public void newGameSelectsAStageAndLoadsItsScene() throws Exception {
		GameDriver.startToTitle();
		GameDriver.press(53);
		GameDriver.waitFor("GameMain", "paintState", 12, 10000);
		GameDriver.press(56);
		assertEquals(1, GameDriver.num("GameMain", "selectedSlot"));
		assertEquals(0, GameDriver.num("GameMain", "selectedStage"));
		GameDriver.press(50);
		GameDriver.press(50);
		assertEquals(4, GameDriver.num("GameMain", "selectedSlot"));
		GameDriver.press(56);
		GameDriver.press(53);
		GameDriver.waitFor("GameMain", "gameState", 7, 5000);
		assertEquals(0, GameDriver.num("GameMain", "loadState"));
		assertTrue(((String) GameDriver.get("GameMain", "tipText")).indexOf("牛头山") >= 0);
		GameDriver.waitFor("GameMain", "gameState", 4, 30000);
		assertEquals(0, GameDriver.num("GameMain", "stageIndex"));
		assertEquals(30, ((short[]) GameDriver.get("Enemy", "spawnData")).length);
		assertEquals(new Integer(800), GameDriver.call("MapRenderer", "getWidth"));
	}

	/**
	 * The player walks in from the left, then walks in four directions, facing his way, kept in
	 * the walkable band and, while enemies live, in the camera's section, which the camera follows.
	 */
	@Test
	public void playerWalksInsideTheBandAndTheSection() throws Exception {
		GameDriver.startToTitle();
		GameDriver.startScene(1, 0);
		Object player = GameDriver.get("GameMain", "player");
		Thread.sleep(1500);
		assertTrue(GameDriver.num(player, "posX") > 30);
		GameDriver.hold(56, 2500);
		assertEquals(290, GameDriver.num(player, "posY"));
		GameDriver.hold(50, 4000);
		assertEquals(190, GameDriver.num(player, "posY"));
		GameDriver.hold(54, 6000);
		assertEquals(1, GameDriver.num(player, "direction"));
		assertTrue(GameDriver.num(player, "posX") <= 400);
		assertEquals(160, GameDriver.num("GameMain", "cameraX"));
		GameDriver.hold(52, 500);
		assertEquals(0, GameDriver.num(player, "direction"));
	}
}
