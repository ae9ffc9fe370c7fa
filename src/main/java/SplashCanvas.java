/*
 * The constructor loads every image before making the canvas current and starting its thread, so
 * the images exist before the first paint. run and paint share state through static fields:
 * showingLogo picks between the two screens, running ends the loop, and frameIndex selects the
 * animScript row that paint draws. The finally block in run does the hand-over even when a sleep
 * or paint throws.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the game logo for two seconds, then plays animScript one row at a time. Afterwards it
 * hands the display to returnScreen, whose splash drops the images.
 */
public final class SplashCanvas extends Canvas implements Runnable {
    private int screenWidth;
    private int screenHeight;
    private MIDlet midlet;
    private GameMain returnScreen;
    public static boolean running = true;
    private static boolean showingLogo = true;
    static Image logoImage;
    private volatile Thread thread;
    private long lastFrameTime;
    /**
     * Set to 40 ms by the static block, which runs before any constructor, so the rows built with
     * frameDelay hold 40 ms. run also keeps at least this gap between frames.
     */
    private static int frameDelay;
    private static Image logo51Image;
    private static Image logo52Image;
    private static Image bgImage;
    static Image[] logoImages;
    /**
     * Static and not reset by the constructor, so a second canvas would continue from where the
     * first stopped.
     */
    private static int frameIndex;
    private int[] xPositions;
    private int[] offsets;
    private int[] values;
    /**
     * Each row holds an image code and a y offset for each of three slots, then the ms that run
     * sleeps after painting the row. Row 0, {2, 2, 0, 2, 1, 2, 500}, draws logoImages 2, 0 and 1
     * at x 40, 118 and 200, all centred at y 152, for 500 ms.
     */
    private int[][] animScript;

    public SplashCanvas(MIDlet midlet, GameMain gameMainScreen) {
        lastFrameTime = 0L;
        xPositions = new int[]{40, 118, 200};
        offsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        values = new int[]{18, 15, -2, 0};
        animScript = new int[][]{{2, offsets[6], 0, offsets[6], 1, offsets[6], 500}, {2, offsets[2], 0, offsets[2], 1, offsets[2], frameDelay}, {2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelay}, {2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelay, 2}, {-1, values[0], -1, values[0], -1, values[0], frameDelay}, {-1, values[0], 5, values[0], -1, values[0], frameDelay}, {-1, values[0], 5, values[1], -1, values[0], frameDelay}, {-1, values[0], 5, values[2], -1, values[0], frameDelay}, {-1, values[0], 5, values[3], -1, values[0], frameDelay}, {-1, values[0], 5, values[0], -1, values[0], frameDelay}, {-1, values[0], 5, values[1], 5, values[0], frameDelay, 1}, {-1, values[0], 5, values[2], 5, values[1], frameDelay}, {5, values[0], 5, values[3], 5, values[2], frameDelay}, {5, values[1], 5, values[0], 5, values[3], frameDelay}, {5, values[2], 5, values[1], 5, values[0], frameDelay}, {5, values[3], 5, values[2], 5, values[1], frameDelay}, {5, values[0], 5, values[3], 5, values[2], frameDelay}, {5, values[1], 5, values[0], 5, values[3], frameDelay}, {5, values[2], 2, offsets[0], 5, values[0], frameDelay}, {5, values[3], 2, offsets[1], 5, values[1], frameDelay}, {5, values[0], 2, offsets[2], 5, values[2], frameDelay}, {5, values[1], 2, offsets[3], 5, values[3], frameDelay}, {5, values[2], 2, offsets[4], 5, values[0], frameDelay}, {5, values[3], 2, offsets[5], 5, values[1], frameDelay}, {3, offsets[0], 2, offsets[6], 5, values[2], frameDelay}, {3, offsets[1], 2, offsets[6], 5, values[3], frameDelay}, {3, offsets[2], 2, offsets[6], 5, values[0], frameDelay}, {3, offsets[3], 2, offsets[6], 5, values[1], frameDelay}, {3, offsets[4], 2, offsets[6], 5, values[2], frameDelay}, {3, offsets[5], 2, offsets[6], 5, values[3], frameDelay}, {4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelay}, {4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelay}, {4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelay}, {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}};

        setFullScreenMode(true);
        this.midlet = midlet;
        returnScreen = gameMainScreen;
        getWidth();
        getHeight();
        screenWidth = 240;
        screenHeight = 320;
        loadImages();
        Display.getDisplay(midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    public final void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (showingLogo) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The logo screen has a black background, the game logo 20 px from the top, and
                // logoImages[2] 5 px below it.
                graphics.drawImage(logoImage, screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
                graphics.drawImage(logoImages[2], screenWidth >> 1, 20 + logoImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP);
            } else {
                // After the last row, frameIndex equals animScript.length, so a repaint the system
                // asks for then must return here before the script is indexed.
                if (!running) {
                    return;
                }

                graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
                graphics.drawImage(bgImage, 0, 0, 0);

                for (int i = 0; i < 3; ++i) {
                    // Code -1 leaves the slot empty. Codes 3 and 4 draw their image at the first
                    // or third slot position instead of their own.
                    if (animScript[frameIndex][i << 1] != -1) {
                        int x = xPositions[i];
                        if (animScript[frameIndex][i << 1] == 3) {
                            x = xPositions[0];
                        } else if (animScript[frameIndex][i << 1] == 4) {
                            x = xPositions[2];
                        }

                        // Code 5 picks an image by offset instead: 18 draws logo51 at y 123, 15
                        // draws logoImages[5] centred at y 150, -2 draws logo52 at y 122, and 0
                        // draws nothing. In slots 1 and 2, logo51 and logo52 sit 1 px left.
                        if (animScript[frameIndex][i << 1] == 5) {
                            int[] xAdjust = new int[]{0, -1, -1};
                            if (animScript[frameIndex][(i << 1) + 1] == values[0]) {
                                graphics.drawImage(logo51Image, x + xAdjust[i], 123, Graphics.HCENTER | Graphics.TOP);
                            } else if (animScript[frameIndex][(i << 1) + 1] == values[1]) {
                                graphics.drawImage(logoImages[animScript[frameIndex][i << 1]], x, 150, Graphics.HCENTER | Graphics.VCENTER);
                            } else if (animScript[frameIndex][(i << 1) + 1] == values[2]) {
                                graphics.drawImage(logo52Image, x + xAdjust[i], 122, Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            // Other codes draw that logoImages entry centred at the offset plus
                            // 150; offset 16 in row 3 puts it at y 166.
                            graphics.drawImage(logoImages[animScript[frameIndex][i << 1]], x, animScript[frameIndex][(i << 1) + 1] + 150, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("paint error = " + e);
        }
    }

    private synchronized void stopThread() {
        if (thread != null) {
            thread = null;
        }
    }

    public final void run() {
        try {
            long elapsed;
            // showingLogo is static and cleared after the wait, so a later canvas skips the logo;
            // serviceRepaints makes the logo paint before the 2 second sleep.
            if (showingLogo) {
                repaint();
                serviceRepaints();
                Thread.sleep(2000L);
                showingLogo = false;
            }

            while (running) {
                repaint();
                serviceRepaints();
                Thread.sleep(animScript[frameIndex][6]);
                ++frameIndex;
                // If less than frameDelay has passed since the previous frame, the rest is slept:
                // with elapsed 30 and frameDelay 40 it sleeps 10 more. The first pass skips this
                // because lastFrameTime is still 0.
                if (lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - lastFrameTime) < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                }

                lastFrameTime = System.currentTimeMillis();
                // Passing the last row clears running, which ends the loop and stops paint from
                // drawing the animation.
                if (frameIndex >= animScript.length) {
                    running = false;
                }
            }
        } catch (Exception e) {
            // An exception, such as an interrupted sleep, ends the animation early; the finally
            // block still runs.
            return;
        } finally {
            stopThread();
            // GameMain's own splash still draws the logo images and releases them afterwards.
            if (returnScreen != null) {
                Display.getDisplay(midlet).setCurrent(returnScreen);
            }
        }
    }

    /**
     * Images load in order; the first failure prints a message and leaves the images after it
     * unloaded.
     */
    private static void loadImages() {
        try {
            logoImage = Image.createImage("/logo/gameLogo.png");
            bgImage = Image.createImage("/logo/bg.png");
            logoImages = new Image[6];

            for (int i = 0; i < 6; ++i) {
                logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
            }

            logo51Image = Image.createImage("/logo/logo51.png");
            logo52Image = Image.createImage("/logo/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Drops the static references so the images can be garbage collected.
     */
    static void releaseImages() {
        logoImage = null;
        bgImage = null;
        logoImages = null;
        logo51Image = null;
        logo52Image = null;
    }

    static {
        frameDelay = 40;
        logo51Image = null;
        logo52Image = null;
        bgImage = null;
        frameIndex = 0;
    }
}
