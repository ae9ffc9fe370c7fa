/*
 * Drives the running game through GameDriver to test saving and continuing, and the high-score
 * name form. Each test begins at the title with menuIndex 0. It then sets fields or calls methods
 * reflectively, presses keys, and polls state fields with timeouts. A save must be written before
 * continue can restore it. Later continue and init calls read back only what was written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
	private static final String G = "GameMain";

	@Before
	public void toTitle() throws Exception {
		GameDriver.startToTitle();
		GameDriver.set(G, "menuIndex", 0);
	}

	/** Title item 1, chosen with the keys. */
	private static void chooseContinue() throws Exception {
		// Relies on menuIndex being 0, which toTitle sets before every test.
		GameDriver.press(54);
		GameDriver.press(53);
	}

	/**
	 * A save restores the stage, lives, stats, unlocked stages and items on continue; the notice
	 * shows for a while after the save.
	 */
	@Test
	public void continueResumesTheSavedGame() throws Exception {
		Object player = GameDriver.get(G, "player");
		GameDriver.set(G, "stageIndex", 1);
		GameDriver.set(G, "lives", 2);
		GameDriver.set(player, "level", 4);
		GameDriver.call(player, "setMaxHp", 150);
		GameDriver.call(player, "setGold", 777);
		((int[]) GameDriver.get(G, "stageUnlocked"))[1] = 1;
		((int[]) GameDriver.get(G, "skillCooldowns"))[6] = 3;
		GameDriver.call("ResourceLoader", "saveGame");
		// The notice counter is positive right after the save. The test waits for it to reach 0
		// within 5 seconds before changing anything.
		assertTrue(GameDriver.num("ResourceLoader", "savedFrames") > 0);
		GameDriver.waitFor("ResourceLoader", "savedFrames", 0, 5000);

		// Every saved value is overwritten with a different one. The assertions after continue can
		// then only pass if the values come back from the save.
		GameDriver.set(G, "stageIndex", 0);
		GameDriver.set(G, "lives", 3);
		GameDriver.set(player, "level", 0);
		GameDriver.call(player, "setGold", 0);
		((int[]) GameDriver.get(G, "stageUnlocked"))[1] = 0;
		((int[]) GameDriver.get(G, "skillCooldowns"))[6] = 0;
		chooseContinue();
		GameDriver.waitFor(G, "gameState", 4, 20000);
		assertEquals(1, GameDriver.num(G, "stageIndex"));
		assertEquals(2, GameDriver.num(G, "lives"));
		assertEquals(4, GameDriver.num(player, "level"));
		assertEquals(150, GameDriver.num(player, "maxHp"));
		assertEquals(777, GameDriver.num(player, "gold"));
		assertEquals(1, ((int[]) GameDriver.get(G, "stageUnlocked"))[1]);
		assertEquals(3, ((int[]) GameDriver.get(G, "skillCooldowns"))[6]);
	}

	@Test
	public void continueWithoutASaveStaysOnTheTitle() throws Exception {
		// Deleting the store throws when no save exists yet. The exception is ignored so the test
		// runs the same either way.
		try {
			GameDriver.call("javax.microedition.rms.RecordStore", "deleteRecordStore", "save");
		} catch (Exception noSaveYet) {
		}
		chooseContinue();
		Thread.sleep(500);
		// Without a save, the test expects gameState to stay 3 and paintState to stay 0.
		assertEquals(3, GameDriver.num(G, "gameState"));
		assertEquals(0, GameDriver.num(G, "paintState"));
	}

	private static void nameForm(String command, String name) throws Exception {
		// OK and Back both have to bring sceneState from 8 back to 3.
		GameDriver.call(G, "setSceneState", 8);
		Object form = GameDriver.get(G, "nameForm");
		GameDriver.call(GameDriver.get(G, "nameField"), "setString", name);
		GameDriver.call(GameDriver.get("MyMIDlet", "canvas"), "commandAction",
				GameDriver.get(G, command), form);
		assertEquals(3, GameDriver.num(G, "sceneState"));
	}

	/**
	 * Two entries in the table, highest first, each score with its name.
	 */
	private static void assertTable() throws Exception {
		assertEquals(2, GameDriver.num(G, "scoreCount"));
		// The values array holds pairs of a score and its index into names. With 1234 for ABC and
		// then 2000 for DEF, slot 0 holds 2000, slot 1 points at DEF, slot 2 holds 1234 and slot 3
		// points at ABC.
		int[] values = (int[]) GameDriver.get(G, "highScoreValues");
		String[] names = (String[]) GameDriver.get(G, "highScoreNamesList");
		assertEquals(2000, values[0]);
		assertEquals("DEF", names[values[1]]);
		assertEquals(1234, values[2]);
		assertEquals("ABC", names[values[3]]);
	}

	/**
	 * OK enters the name and score in the table, one place a game, and writes it; a new start
	 * reads it back.
	 */
	@Test
	public void theNameGoesIntoTheHighScores() throws Exception {
		GameDriver.set(G, "scoreCount", 0);
		GameDriver.set(G, "highScoreNamesList", null);
		// Five empty pairs with score 0, pointing at name indices 0 to 4.
		GameDriver.set(G, "highScoreValues", new int[] { 0, 0, 0, 1, 0, 2, 0, 3, 0, 4 });
		GameDriver.set(GameDriver.get(G, "player"), "score", 1234);
		nameForm("okCommand", "ABC");
		GameDriver.set(GameDriver.get(G, "player"), "score", 2000);
		nameForm("okCommand", "DEF");
		assertTable();

		// Clearing both arrays before init means assertTable can only pass if the table is read
		// back from storage.
		GameDriver.set(G, "highScoreNamesList", null);
		GameDriver.set(G, "highScoreValues", new int[10]);
		GameDriver.call("ResourceLoader", "init");
		assertTable();
	}

	@Test
	public void backGoesToTheEndingWithoutAName() throws Exception {
		// A clone is taken so that the later comparison is not made against the same array the
		// form may change.
		int[] before = ((int[]) GameDriver.get(G, "highScoreValues")).clone();
		nameForm("backCommand", "ABC");
		assertArrayEquals(before, (int[]) GameDriver.get(G, "highScoreValues"));
		Object display = GameDriver.call("javax.microedition.lcdui.Display", "getDisplay",
				GameDriver.get("MyMIDlet", "instance"));
		Object canvas = GameDriver.get("MyMIDlet", "canvas");
		// The host shows a new screen a moment after setCurrent.
		for (int i = 0; i < 40 && GameDriver.call(display, "getCurrent") != canvas; i++) {
			Thread.sleep(50);
		}
		assertSame(canvas, GameDriver.call(display, "getCurrent"));
	}
}
