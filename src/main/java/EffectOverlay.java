/*
 * Ember positions stay in screen coordinates and are set at random by init. Each paint call moves
 * every ember before drawing it, so the drift follows how often paint runs.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Embers that drift down over the screen in stage 5.
 */
public final class EffectOverlay {
	private static int[][] embers = new int[0][2];

	static void init(int count) {
		embers = new int[count][2];
		for (int i = 0; i < count; i++) {
			embers[i][0] = ImageUtil.randomInt(240);
			embers[i][1] = ImageUtil.randomInt(320);
		}
	}

	static void paint(Graphics graphics, int rgb) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(rgb);
		for (int i = 0; i < embers.length; i++) {
			embers[i][1] = (embers[i][1] + 2 + i % 3) % 320;
			// Adding 239 modulo 240 moves odd embers one pixel left without going negative: 0
			// becomes 239.
			embers[i][0] = (embers[i][0] + (i % 2 == 0 ? 1 : 239)) % 240;
			graphics.fillRect(embers[i][0], embers[i][1], 2, 2);
		}
	}
}
