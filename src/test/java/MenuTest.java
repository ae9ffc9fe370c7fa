import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The title menu's items and the pause. The last test ends the game (the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.startToTitle();
	}

	private static Object title(int item) throws Exception {
		GameDriver.call("GameMain", "setPaintState", 0);
		GameDriver.set("GameMain", "menuIndex", item);
		return GameDriver.get("MyMIDlet", "canvas");
	}

	private static int paintState() throws Exception {
		return GameDriver.num("GameMain", "paintState");
	}

	private static boolean running() throws Exception {
		return (Boolean) GameDriver.get("GameMain", "running");
	}

	@Test
	public void a_helpPagesTurnAndFadeBack() throws Exception {
		Object canvas = title(3);
		// a page left open by an earlier help
		GameDriver.set(canvas, "menuScroll", 1);
		GameDriver.press(53);
		GameDriver.waitFor("GameMain", "paintState", 4, 10000);
		int pages = GameDriver.num("GameMain", "pageCount");
		assertEquals((((String[]) GameDriver.get("GameMain", "helpLines")).length + 8) / 9, pages);
		assertEquals(0, GameDriver.num(canvas, "menuScroll"));
		GameDriver.press(50);
		assertEquals(0, GameDriver.num(canvas, "menuScroll"));
		for (int i = 0; i <= pages; i++) {
			GameDriver.press(56);
		}
		assertEquals(pages - 1, GameDriver.num(canvas, "menuScroll"));
		GameDriver.press(-7);
		GameDriver.waitFor("GameMain", "paintState", 0, 10000);
	}

	@Test
	public void b_aboutShowsAndFadesBack() throws Exception {
		title(4);
		GameDriver.press(53);
		GameDriver.waitFor("GameMain", "paintState", 5, 10000);
		assertTrue(((String[]) GameDriver.get("GameMain", "aboutLines")).length >= 4);
		GameDriver.press(-7);
		GameDriver.waitFor("GameMain", "paintState", 0, 10000);
	}

	/**
	 * The title plays music slot 0 (without a sound device its load fails, is printed, and the game
	 * goes on). Hidden, the game pauses; shown again it waits for a key, which only resumes.
	 */
	@Test
	public void c_pauseWaitsForAKeyThatOnlyResumes() throws Exception {
		Object canvas = title(3);
		assertEquals(0, GameDriver.num("GameMain", "soundSlot"));
		GameDriver.call(canvas, "hideNotify");
		assertEquals(6, GameDriver.num("GameMain", "gameState"));
		GameDriver.call(canvas, "showNotify");
		Thread.sleep(300);
		assertEquals(6, GameDriver.num("GameMain", "gameState"));
		GameDriver.press(53);
		Thread.sleep(300);
		assertEquals(3, GameDriver.num("GameMain", "gameState"));
		assertEquals(0, paintState());
		assertTrue((Boolean) GameDriver.get(canvas, "fadeOutFinished"));
	}

	/**
	 * A long frame (the game speed) holds the loop while the test sees running cleared and sets it
	 * back, so the game lives on for the last test.
	 */
	@Test
	public void d_moreGamesAsksThePlatformAndEndsTheGame() throws Exception {
		Object canvas = title(2);
		GameDriver.set("GameMain", "frameDelay", 1500);
		GameDriver.call(canvas, "keyPressed", 53);
		long end = System.currentTimeMillis() + 5000;
		while (running() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		boolean ended = !running();
		GameDriver.set("GameMain", "running", true);
		GameDriver.set("GameMain", "frameDelay", 0);
		GameDriver.call(canvas, "keyReleased", 53);
		Thread.sleep(1600);
		assertTrue(ended);
		assertEquals(3, GameDriver.num(GameDriver.get(canvas, "titleMenu"), "state"));
	}

	@Test
	public void e_exitAsksShowsTheLastPageAndEnds() throws Exception {
		Object menu = GameDriver.get(title(5), "titleMenu");
		GameDriver.press(-6);
		assertEquals(3, paintState());
		assertEquals(2, GameDriver.num(menu, "state"));
		GameDriver.press(-7);
		assertEquals(0, paintState());
		GameDriver.press(-6);
		GameDriver.press(-6);
		assertEquals(1, GameDriver.num(menu, "state"));
		assertNotNull(GameDriver.get("MoreGamesDialog", "logo"));
		assertTrue(running());
		Object midlet = GameDriver.get("MyMIDlet", "instance");
		GameDriver.press(-7);
		Thread.sleep(1000);
		assertFalse(running());
		assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
