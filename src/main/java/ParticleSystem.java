/*
 * spark writes into a ring of eight entries and overwrites the oldest one. paint draws each live
 * spark and counts its life down, so sparks age only as they are painted.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Sparks where a hit lands; each lives six frames.
 */
public final class ParticleSystem {
	private static int[][] sparks = new int[8][3];
	private static int next;

	static void spark(int x, int y) {
		sparks[next][0] = x;
		sparks[next][1] = y;
		sparks[next][2] = 6;
		next = (next + 1) % sparks.length;
	}

	final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffff80);
		for (int i = 0; i < sparks.length; i++) {
			if (sparks[i][2] > 0) {
				// The radius grows as life falls: a life of 6 gives 4, and a life of 1 gives 14.
				int r = 16 - sparks[i][2] * 2;
				graphics.drawArc(sparks[i][0] - r - GameMain.cameraX,
						sparks[i][1] - r - GameMain.shakeOffset, r * 2, r * 2, 0, 360);
				sparks[i][2]--;
			}
		}
	}
}
