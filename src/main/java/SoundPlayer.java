import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through MMAPI: slot 0 the title, slot 1 the game, from /sound/0.wav and /sound/1.wav;
 * slot 2, where GameMain starts, holds none.
 * A failure is printed and the game goes on without that sound (where the machine has no audio
 * device, MicroEmulator's createPlayer throws).
 * MicroEmulator's player starts playing as soon as its loop count is set, and closes itself when
 * it stops, so play makes a new player each time and the tune starts from its beginning.
 */
public final class SoundPlayer {
	boolean[] loaded = new boolean[3];
	private Player[] players = new Player[3];

	final void load(int i) {
		if (loaded[i]) {
			return;
		}
		try {
			players[i] = create(i);
			loaded[i] = true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("sound ").append(i)
					.append(" not loaded: ").append(e).toString());
		}
	}

	private Player create(int i) throws Exception {
		Player player = Manager.createPlayer(getClass().getResourceAsStream(
				new StringBuffer().append("/sound/").append(i).append(".wav")
						.toString()), "audio/x-wav");
		player.realize();
		return player;
	}

	final void play(int i) {
		try {
			if (loaded[i]) {
				players[i].close();
				players[i] = create(i);
				players[i].setLoopCount(-1);
				players[i].start();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("sound ").append(i)
					.append(" not played: ").append(e).toString());
		}
	}

	/**
	 * play starts the tune over, so rewind needs nothing more.
	 */
	final void stop(int i, boolean rewind) {
		try {
			if (loaded[i]) {
				players[i].stop();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("sound ").append(i)
					.append(" not stopped: ").append(e).toString());
		}
	}

	final void setVolume(int i, int volume) {
		if (loaded[i]) {
			VolumeControl control = (VolumeControl) players[i]
					.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}
}
