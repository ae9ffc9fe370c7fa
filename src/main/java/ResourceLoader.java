import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The phone's record store (RMS): the save in store "save" (record 1 the progress, 2 the data:
 * unlocked stages, quests and items, 3 the settings) and the high scores in store "records".
 * Drawn over every frame, it shows a short notice after a save.
 */
public final class ResourceLoader {
	private static final String SAVE = "save";
	private static final String RECORDS = "records";
	/** Frames left to show the notice of a save. */
	private static int savedFrames;
	/**
	 * GameMain hands itself in; everything read and written here is static.
	 */
	ResourceLoader(GameMain game) {
	}

	final void paint(Graphics graphics) {
		if (savedFrames > 0) {
			savedFrames--;
			graphics.setClip(0, 0, 240, 320);
			graphics.setFont(GameMain.gameFont);
			graphics.setColor(0);
			graphics.drawString("游戏已保存", 121, 5, Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(16777215);
			graphics.drawString("游戏已保存", 120, 4, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Reads the high-score table back when the game starts; without records the defaults stay.
	 */
	static void init() {
		try {
			DataInputStream in = read(RECORDS, 1);
			GameMain.scoreCount = in.readInt();
			readInts(in, GameMain.highScoreValues);
			GameMain.highScoreNamesList = new String[in.readInt()];
			for (int i = 0; i < GameMain.highScoreNamesList.length; i++) {
				GameMain.highScoreNamesList[i] = in.readUTF();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The stage and step, the lives and the player's stats; false when there is no save.
	 */
	static boolean loadGame() {
		try {
			DataInputStream in = read(SAVE, 1);
			Player player = GameMain.player;
			GameMain.stageIndex = in.readInt();
			GameMain.stepIndex = in.readInt();
			GameMain.lives = in.readInt();
			player.level = in.readInt();
			player.exp = in.readInt();
			player.maxExp = in.readInt();
			// The maxima first: setHp and setMp keep within them.
			player.setMaxHp(in.readInt());
			player.setHp(in.readInt());
			player.setMaxMp(in.readInt());
			player.setMp(in.readInt());
			player.setMaxAttack(in.readInt());
			player.setAttack(in.readInt());
			player.setDefense(in.readInt());
			player.setGold(in.readInt());
			player.score = in.readInt();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The unlocked stages, the quests and the items carried.
	 */
	static void loadData() {
		try {
			DataInputStream in = read(SAVE, 2);
			readInts(in, GameMain.stageUnlocked);
			readInts(in, GameMain.quests.status);
			QuestManager.count = in.readInt();
			readInts(in, GameMain.skillCooldowns);
			readInts(in, GameMain.itemFlags);
		} catch (Exception e) {
		}
	}

	/**
	 * The game speed (frameDelay).
	 */
	static void loadSettings() {
		try {
			GameMain.frameDelay = read(SAVE, 3).readInt();
		} catch (Exception e) {
		}
	}

	static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Player player = GameMain.player;
			int[] progress = { GameMain.stageIndex, GameMain.stepIndex,
					GameMain.lives, player.level, player.exp, player.maxExp,
					player.getMaxHp(), player.getHp(), player.getMaxMp(),
					player.getMp(), player.getMaxAttack(), player.getAttack(),
					player.getDefense(), player.getGold(), player.score };
			writeInts(out, progress);
			write(SAVE, 1, bytes);
			writeInts(out, GameMain.stageUnlocked);
			writeInts(out, GameMain.quests.status);
			out.writeInt(QuestManager.count);
			writeInts(out, GameMain.skillCooldowns);
			writeInts(out, GameMain.itemFlags);
			write(SAVE, 2, bytes);
			out.writeInt(GameMain.frameDelay);
			write(SAVE, 3, bytes);
			savedFrames = 20;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void saveRecords() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(GameMain.scoreCount);
			writeInts(out, GameMain.highScoreValues);
			out.writeInt(GameMain.highScoreNamesList.length);
			for (int i = 0; i < GameMain.highScoreNamesList.length; i++) {
				out.writeUTF(GameMain.highScoreNamesList[i]);
			}
			write(RECORDS, 1, bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws when the store or the record is missing.
	 */
	private static DataInputStream read(String name, int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * Writes record id from the bytes gathered so far and empties them. Records are written in
	 * order, so a new one gets the next id.
	 */
	private static void write(String name, int id, ByteArrayOutputStream bytes) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() < id) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(id, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
		}
		bytes.reset();
	}

	private static void readInts(DataInputStream in, int[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}

	private static void writeInts(DataOutputStream out, int[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}
}
