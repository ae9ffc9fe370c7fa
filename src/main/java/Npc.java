/*
 * Defines a non-player character on top of Sprite whose look comes from static tables indexed
 * first by npcType: frameTable for frame sequences, partTable for per-frame part data and
 * rectTable for rectangles. init places and activates an instance, and setAction switches its
 * action and animation. update runs its per-frame logic, and draw paints it and advances its
 * frame. Type 0 differs: its frames follow the pressed flag that CollisionChecker sets, and it
 * raises GameMain.pressRequested.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Sprite {
    private static Image[] npcImages = new Image[4];
    /**
     * setAction indexes this by action, so there is one entry for each action from 0 to 20.
     */
    private static int[] animFrames = new int[21];
    private boolean pressed;
    private short[] frameSeq; 

    /**
     * Six rows, one per npcType from 0 to 5; init takes the first sequence of the type's row.
     */
    private static short[][][] frameTable = {
        {{0, 1, 2}},
        {{0}},
        {{0}},
        {{0, 1}},
        {{0}},
        {{0, 1, 2, 3}}
    };

    private static short[][][] partTable = {
        {{0, 1, -72, -50}, {0, 1, -72, -50, 1, 2, -20, 56}, {0, 1, -72, -50, 2, 3, -20, 56}},
        {{0, 1, -12, -60}},
        {{0, 1, -12, -60}},
        {{1, 1, -40, -63, 1, 3, -45, -29}, {1, 2, -40, -63, 1, 3, -45, -29}},
        {{2, 1, -12, -46}},
        {{3, 1, -10, -44, 3, 2, -12, -12}, {3, 1, -10, -43, 3, 3, -12, -11, 3, 6, -11, -34, 3, -6, 8, -34}, {3, 1, -10, -43, 3, 3, -12, -11, 3, 5, -12, -33, 3, -5, 10, -33}, {3, 1, -10, -43, 3, 3, -12, -11, 3, 4, -13, -32, 3, -4, 12, -32}}
    };

    private static short[][][] rectTable = {
        {{0, 0, 140, 162}, {0, 0, 34, 31}, {0, 0, 39, 31}},
        {{0, 0, 21, 60}},
        {{21, 0, 21, 60}},
        {{0, 0, 42, 46}, {42, 0, 42, 46}, {0, 46, 64, 31}},
        {{0, 0, 35, 53}},
        {{0, 0, 20, 32}, {20, 0, 24, 13}, {20, 13, 24, 12}, {20, 25, 3, 6}, {23, 25, 4, 6}, {27, 25, 7, 3}}
    };

    static int[][][] pathTable = {
        {{}, {}, {}},
        {{}, {}, {}},
        {{}, {}, {}},
        {{}, {}, {}},
        {{}, {}, {}},
        {{}, {}, {}},
        {{}, {}, {}},
        {{}, {}, {}}
    };

    private static int[] sizes = {120, 100, 100, 200};

    /**
     * Per stage and step, rows of trigger x, type, x, height and ground row (GameMain passes the
     * last three to init); null where a scene has none.
     */
    static int[][][] spawnData = {
        {{300, 0, 420, 0, 200}, null, null},
        {{200, 1, 330, 0, 210, 600, 2, 700, 0, 215}, null, null},
        {{200, 3, 360, 0, 205}, null, null},
        {{200, 4, 340, 0, 205}, null, null},
        {{200, 3, 330, 0, 205}, null, null}
    };

    /**
     * State -1 keeps a new NPC inactive, so isActive is false and draw skips it until init runs.
     */
    public Npc() {
        state = -1;
    }

    public final void init(int id, int npcType, int reserved, int x, int vertSpeed, int y) {
        this.id = id;
        this.npcType = npcType;
        state = 0;
        super.x = x;
        super.vertSpeed = vertSpeed;
        super.y = y;
        // Only the first sequence is used, and action is set to 0 directly, without running
        // setAction.
        frameSeq = frameTable[this.npcType][0];
        // Type 0 faces 1, and every other type faces 0.
        if (this.npcType == 0) {
            facing = 1;
        } else {
            facing = 0;
        }

        action = state;
    }

    public final void setAction(int action) {
        frameIndex = 0;
        this.action = action;
        setAnimation(frameTable[npcType], animFrames[this.action]);

        switch (this.action) {
            case 0:
                timer = 0;
                enabled = true;
                setMotion(0, 0, 0);
                break;
            case 1:
            default:
                break;
            case 2:
                // Action 2 deactivates the NPC: isActive turns false and draw stops painting it.
                state = -1;
                break;
            case 3:
            case 4:
                stopMoving();
                break;
            case 5:
                setMotion(0, 0, 0);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
                beginAttack();
                break;
            case 10:
                break;
            // Action 20 switches to move mode 2 with motion 0, 4, 0 and clears enabled, which
            // action 0 sets again.
            case 20:
                setMoveMode(2);
                setMotion(0, 4, 0);
                enabled = false;
        }
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public final boolean isActive() {
        if (state != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Type 0 is skipped because update drives its frames; other types loop back to 0 at the end of
     * frameSeq.
     */
    public final void advanceFrame() {
        if (npcType != 0) {
            ++frameIndex;
            if (frameIndex >= frameSeq.length) {
                frameIndex = 0;
            }
        }
    }

    public final void update() {
        switch (npcType) {
            case 0:
                // A press is requested only while pressed and GameMain input is not locked; any
                // other frame clears the request.
                if (pressed && !GameMain.inputLocked) {
                    GameMain.pressRequested = true;
                } else {
                    GameMain.pressRequested = false;
                }

                // While pressed, the index runs 0, 1, 2 and then stays at 2, because reaching the
                // sequence length, 3 for type 0, sets it back to 2; releasing returns it to 0.
                if (pressed) {
                    ++frameIndex;
                    if (frameIndex >= frameSeq.length) {
                        frameIndex = 2;
                    }
                } else {
                    frameIndex = 0;
                }
            // There is no break above, so type 0 also runs the action step below.
            default:
                switch (action) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    default:
                        break;
                    // Action 1 is the only one that moves: gravity is added to vertSpeed, and
                    // speedX and speedY shift the position.
                    case 1:
                        vertSpeed += gravity;
                        x += speedX;
                        y += speedY;
                        break;
                }
        }
    }

    public final void draw(Graphics graphics) {
        if (state != -1) {
            paintSprite(graphics);
            advanceFrame();
        }

    }

    public final int currentFrame() {
        return frameSeq[frameIndex];
    }

    public final short[] getPartData(int i) {
        return partTable[npcType][i];
    }

    public final short[] getRect(int i) {
        // The absolute value less one is used, so 1 and -1 both give the first rectangle; i must
        // not be 0.
        return rectTable[npcType][Math.abs(i) - 1];
    }

    public final Image getImage(int i) {
        return npcImages[i];
    }

    public final boolean isWithinRange(int px, int py, int radius) {
        int dx = px - x;
        int dy = py - y;
        // Comparing squares avoids a square root. With radius 120, dx 72 and dy 96 the sum is
        // 14400, which equals 120*120, so that point does not count. Only points strictly inside do.
        int distanceSquared = dx * dx + dy * dy;
        if (distanceSquared < radius * radius) {
            return true;
        }
        return false;
    }

    public static void loadImages() {
        for (int i = 0; i < npcImages.length; ++i) {
            // Loads N0 to N3, one for each slot of npcImages.
            npcImages[i] = ImageUtil.loadImage("/npc/N" + i + ".png");
        }

    }
}
