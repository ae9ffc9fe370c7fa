import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading, cutting and number drawing shared by the game classes.
 */
public final class ImageUtil {
	static Random random = new Random();

	/**
	 * A missing image is printed and gives null.
	 */
	static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println(new StringBuffer().append("image not found: ")
					.append(path).toString());
			return null;
		}
	}

	static int imageWidth(Image image) {
		return image == null ? 0 : image.getWidth();
	}

	/**
	 * 0..n-1.
	 */
	static int randomInt(int n) {
		return (random.nextInt() & 0x7fffffff) % n;
	}

	/**
	 * Draws the w×h cell at (sx, sy) of image with its top left at (x, y). An empty cell draws
	 * nothing.
	 */
	static void drawRegion(Graphics graphics, int sx, int sy, int w, int h,
			int x, int y, int transform, Image image) {
		if (w > 0 && h > 0) {
			graphics.drawRegion(image, sx, sy, w, h, transform, x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Digits from a strip of ten w×h cells; centred on x when centred is true, else from x.
	 */
	static void drawDigits(Graphics graphics, String text, int w, int h, int x,
			int y, Image image, boolean centred) {
		drawNumber(graphics, text, w, h, centred ? x - text.length() * w / 2 : x,
				y, 0, image, 0);
	}

	/**
	 * Digits from a strip of ten w×h cells, gap pixels apart, starting at x.
	 */
	static void drawNumber(Graphics graphics, String text, int w, int h, int x,
			int y, int transform, Image image, int gap) {
		for (int i = 0; i < text.length(); i++) {
			drawRegion(graphics, (text.charAt(i) - '0') * w, 0, w, h,
					x + i * (w + gap), y, transform, image);
		}
	}
}
