import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LaunchTest {
	/**
	 * The splash, GameMain's splash and the loading bar lead to the title; left and right move the
	 * menu cursor over its six items and wrap.
	 */
	@Test
	public void launchReachesTitleAndMovesTheCursor() throws Exception {
		GameDriver.startToTitle();
		assertEquals(3, GameDriver.num("GameMain", "gameState"));
		assertEquals(0, GameDriver.num("GameMain", "paintState"));
		assertEquals(0, GameDriver.num("GameMain", "menuIndex"));
		GameDriver.press(54);
		assertEquals(1, GameDriver.num("GameMain", "menuIndex"));
		GameDriver.press(52);
		GameDriver.press(52);
		assertEquals(5, GameDriver.num("GameMain", "menuIndex"));
		GameDriver.press(54);
		assertEquals(0, GameDriver.num("GameMain", "menuIndex"));
	}
}
