import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated object drawn from parts. Each frame is a row of four values a part: image, rect
 * number, x and y offset; a negative rect number draws that part mirrored. vertSpeed is the height
 * above the ground row y, negative upward.
 */
public abstract class Sprite extends GameGlobals {
	/**
	 * Frames counted since the sprites were prepared; the gates glow by it.
	 */
	static int ticks;
	int id;
	int npcType;
	int x;
	int y;
	int vertSpeed;
	int facing;
	int action;
	int frameIndex;
	int timer;
	boolean enabled;
	int gravity;
	int speedX;
	int speedY;
	int moveMode;
	short[] animation;

	static void prepare() {
		ticks = 0;
	}

	static void tick() {
		ticks++;
	}

	abstract int currentFrame();

	abstract short[] getPartData(int i);

	abstract short[] getRect(int i);

	abstract Image getImage(int i);

	final void setAnimation(short[][] table, int row) {
		animation = table[row];
	}

	final void setMotion(int speedX, int speedY, int gravity) {
		this.speedX = speedX;
		this.speedY = speedY;
		this.gravity = gravity;
	}

	final void stopMoving() {
		setMotion(0, 0, 0);
	}

	final void beginAttack() {
		timer = 0;
		stopMoving();
	}

	final void setMoveMode(int mode) {
		moveMode = mode;
	}

	/**
	 * Facing 1 mirrors the whole figure around x.
	 */
	final void paintSprite(Graphics graphics) {
		short[] parts = getPartData(currentFrame());
		for (int i = 0; i + 3 < parts.length; i += 4) {
			Image image = getImage(parts[i]);
			short[] rect = getRect(parts[i + 1]);
			if (image == null) {
				continue;
			}
			boolean mirror = parts[i + 1] < 0 != (facing == 1);
			int dx = facing == 1 ? -parts[i + 2] - rect[2] : parts[i + 2];
			ImageUtil.drawRegion(graphics, rect[0], rect[1], rect[2], rect[3],
					x - GameMain.cameraX + dx, y + vertSpeed - GameMain.shakeOffset
							+ parts[i + 3], mirror ? 2 : 0, image);
		}
		graphics.setClip(0, 0, 240, 320);
	}
}
