/*
 * Runs the whole game as one MIDP canvas with its own thread. run() loops at about 80 ms per
 * frame: it reads the key state for the current screen, advances the simulation or the loading
 * bar, then repaints. gameState picks the top screen (splash, music prompt, title menus, play,
 * pause, loading); paintState picks the sub-screen inside the title menus, and sceneState and
 * menuState the sub-screen inside play. Enemies, NPCs, archers, turrets, bosses, effects and
 * spawners live in fixed static pools that initScene rebuilds for each scene. spawnTable rows
 * queue enemy waves from Enemy.spawnData as the camera advances. Key callbacks only set bit masks,
 * which the loop reads through isKeyHit and isKeyHeld.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameMain extends Canvas implements Runnable,
		CommandListener {
	/**
	 * Music track index handed to soundPlayer. initState sets 0 for the title menus (state 3) and
	 * 1 for play (state 4), and resuming from a pause replays this slot.
	 */
	private static int soundSlot = 2;
	/**
	 * Top-level screen, as dispatched by paint and run: 0 splash, 1 splash with the music prompt,
	 * 2 intro text, 3 title menus (see paintState), 4 in play (see sceneState), 6 paused, 7
	 * loading.
	 */
	static byte gameState;
	private boolean loaded = false;
	/**
	 * Sub-screen while gameState is 3: 0 main title menu, 3 the titleMenu dialog, 4 help pages, 5
	 * about text, 11 chapter select, 12 stage select. drawFadeOut changes it through setPaintState
	 * once the screen is fully black.
	 */
	private static int paintState;
	/**
	 * Sub-screen while gameState is 4: 0 play, 2 pause menu (see menuState), 3 ending scroll, 4
	 * game over, 5 interrupted by hideNotify, 6 trial-end spotlight, 7 dialog, 8 name entry form.
	 */
	static int sceneState;
	/**
	 * Pause-menu page while sceneState is 2: 0 three-item list, 1 stat table, 4 quest panel, 5
	 * icon row, 7 music toggle, 8 help pages, 9 return-to-title confirmation.
	 */
	private static int menuState;
	public static int stageIndex = 0;
	public static int stepIndex = 0;
	/**
	 * Maps [stageIndex][stepIndex] to a global scene number 0..14, which indexes mapBounds and is
	 * compared with the first and last scene of each stage; for example stage 2, step 1 is scene
	 * 7.
	 */
	static short[][] stageBase = { { 0, 1, 2 }, { 3, 4, 5 },
			{ 6, 7, 8 }, { 9, 10, 11 }, { 12, 13, 14 } };
	/**
	 * First global scene number of each stage. switchState compares it with the scene being loaded
	 * to decide whether the loading screen shows a stage tip first.
	 */
	private static short[] stageLevels = { 0, 3, 6, 9, 12 };
	public static int[] levelValues = { 0, 0, 0, 100, 10, 20, 150, 100, 100,
			200, 30, 30, 30, 30, 30 };
	static boolean inputLocked = false;
	static boolean pressRequested;
	static boolean sceneReady = false;
	static boolean showHint = false;
	public static int lives = 3;
	private static boolean restartPending;
	static ImageUtil imageUtil = new ImageUtil();
	static Player player = new Player();
	static QuestManager quests = new QuestManager();
	/**
	 * The entity pools are replaced with fresh objects by initScene on every scene load.
	 * findFreeSlot treats an entry whose state is -1 as free, so pool sizes cap how many of each
	 * kind can be alive at once.
	 */
	static Enemy[] enemies = new Enemy[20];
	static Npc[] npcs = new Npc[6];
	static Boss[] bosses = new Boss[15];
	static Turret[] turrets = new Turret[20];
	static Archer[] archers = new Archer[6];
	static Spawner[] spawners = new Spawner[1];
	static Effect[] effects = new Effect[50];
	private static Image[] lianjiImages = new Image[2];
	static MapRenderer map = new MapRenderer();
	static SoundPlayer soundPlayer = new SoundPlayer();
	private ResourceLoader resourceLoader = new ResourceLoader(this);
	static Hud hud = new Hud();
	private static ParticleSystem particles = new ParticleSystem();
	/**
	 * Last key bit pressed, as returned by mapKey. isKeyHit consumes it, so a press acts at most
	 * once, and keyReleased clears it.
	 */
	private static int keyState;
	/**
	 * OR of the key bits currently held down. keyPressed sets a bit and keyReleased clears it;
	 * isKeyHeld tests it for continuous movement.
	 */
	private static int keyHeldMask;
	private static int keyPressedMask;
	private static int menuIndex;
	/**
	 * Map x of the screen's left edge. updateCamera keeps it between mapLeft and mapRight - 240
	 * and inside the map width, and entities subtract it to get screen x.
	 */
	public static int cameraX;
	/**
	 * Screen shake offset. updateVibrate alternates it by ±2 and returns it to 0 when the shake
	 * ends, and the game-over NPC is placed relative to it.
	 */
	public static int shakeOffset;
	/**
	 * How far the camera moved this frame. The enemy queue adds its absolute value to the view's
	 * right edge, so an entry triggers one step early while scrolling.
	 */
	public static int cameraSpeed;
	public static boolean running;
	public static Font gameFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static long sceneStartTime;
	private static int frameCounter;
	private static boolean flashActive;
	private static int flashPeriod;
	private static int flashTimer;
	private static boolean vibrateActive;
	private static int vibrateAmount;
	private static int vibrateTimes;
	private static int vibrateStep;
	/**
	 * Loading bar progress in the range 0..200. The percentage shown is 100 * loadProgress / 200,
	 * so 150 reads 75%.
	 */
	private static int loadProgress;
	/**
	 * Amount added to loadProgress each frame. It starts at 2 and grows by 2 a frame once
	 * LoadingScreen has finished, so the bar speeds up at the end; it is reset to 2 after each
	 * load.
	 */
	private static int loadStep = 2;
	private static String tipText;
	private static int[] tipOffsets;
	private static int hintIndex;
	private static int hintTimer;
	private static String[] hintTexts = {
			"\u6309\u4e24\u6b214\u952e\u5411\u5de6\u8dd1",
			"\u6309\u4e24\u6b216\u952e\u5411\u53f3\u8dd1",
			"\u5728\u8dd1\u52a8\u4e2d\u63095\u952e\u4e3a\u8dd1\u52a8\u653b\u51fb" };
	private static String helpText = "\u725b\u9b54\u738b\u8c03\u620f\u674e\u9756\u4e49\u5973\uff0c\u88ab\u674e\u9756\u6349\u53bb\u53d7\u5c3d\u6298\u78e8\uff0c\u94c1\u6247\u516c\u4e3b\u95ef\u8fc7\u91cd\u91cd\u963b\u62e6\u6551\u592b\u7684\u6545\u4e8b\u5c31\u8fd9\u4e48\u5f00\u59cb\u4e86\u3002\n1\uff1a\u5728\u6e38\u620f\u573a\u666f\u4e2d\uff0c\u4f7f\u7528\u4e0a\u4e0b\u5de6\u53f3\u952e\u62162\u30014\u30016\u30018\u3001\u952e\u63a7\u5236\u4e3b\u89d2\u8d70\u52a8\uff0c\u786e\u5b9a\u952e\u62165\u952e\u76d8\u5bf9\u8bdd\uff0c7\u53f7\u952e\u548c9\u53f7\u952e\u4f7f\u7528\u6280\u80fd\u30021\u53f7\u952e\u4e3a\u5de6\u4e0a\u8df3\uff0c3\u53f7\u952e\u4e3a\u53f3\u4e0a\u8df3\u3002\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u4e0a\u7ea7\u83dc\u5355\u6216\u53d6\u6d88\u64cd\u4f5c\u3002\n";
	private static String aboutText = "游戏名称：西游记之混世牛魔王\n发行商：示例游戏\n客服电话:000-00000000\n客服信箱:support@publisher.example";
	private static int[] otherStrOffsets = new int[3];
	public static int mapLeft = 0;
	static int mapRight = 0;
	private static int viewTop = 0;
	private static int viewBottom = 0;
	private static boolean showForward;
	private static Image forwardImage = null;
	private static Image[] loadImages = new Image[3];
	private static Image[] selectImages = new Image[3];
	/**
	 * Camera limits per global scene number. While enemies remain, the camera is held between the
	 * two consecutive values that bracket cameraX. For scene 2 {0, 300, 813} with cameraX 350 this
	 * gives mapLeft 300 and mapRight 813, so the right clamp is 573. Once the scene is clear the
	 * whole map opens.
	 */
	static final int[][] mapBounds = { { 0, 800 }, { 0, 800 },
			{ 0, 300, 813 }, { 0, 400, 800 }, { 0, 300, 600 },
			{ 0, 300, 660 }, { 0, 400, 800 }, { 0, 300, 600 },
			{ 0, 300, 660 }, { 0, 400, 816 }, { 0, 300, 816 },
			{ 0, 300, 816 }, { 0, 300, 786 }, { 0, 300, 768 }, { 0, 500 },
			{ 0, 300, 810 }, { 0, 300, 810 }, { 0, 300, 810 },
			{ 0, 300, 813 }, { 0, 300, 912 }, { 0, 300, 862 },
			{ 0, 300, 928 }, { 0, 200, 546 } };
	/**
	 * Enemy wave rows: [state, mode, remaining, spawnData entry, enemy slot]. State -1 is a free
	 * row and 0 an active one. Mode 1 spawns `remaining` enemies one at a time, each after the
	 * previous slot has gone inactive. Mode 2 keeps respawning one enemy whenever its slot is
	 * inactive, until resetEnemyStates frees the row.
	 */
	private static int[][] spawnTable = new int[20][5];
	/**
	 * One flag per Enemy.spawnData entry. It is set to 1 when the entry is queued into spawnTable,
	 * so each entry is queued at most once per scene; initScene reallocates it.
	 */
	private static int[] enemySpawned;
	private static int aliveEnemies = 0;
	private static int entriesQueued = 0;
	private static int enemyTotal;
	private static int[] renderIndex = new int[118];
	/**
	 * Kind code for each render entry, which paint dispatches on: 0 player, 1 enemy, 2 archer, 4
	 * turret, 6 NPC, 7 boss, 8 effect. renderIndex holds the pool index and renderDepth the y used
	 * for sorting.
	 */
	private static int[] renderKind = new int[118];
	private static int[] renderDepth = new int[118];
	private static int renderCount;
	private static int renderTotal;
	private static Image[] statusImages = new Image[9];
	/**
	 * Total scroll distance of the ending text: twice the font height for each line plus three
	 * blank lines. updateScene ends the ending once resultStartY - resultScroll reaches it.
	 */
	private static int resultHeight;
	private static int resultStartY;
	/**
	 * Current y of the first ending line. It starts at 300 and drops by scrollStep (4) each frame.
	 */
	private static int resultScroll;
	private static int scrollStep = 4;
	private static String storyText = "后话经铁扇公主这么一闹，天界震惊，玉皇大帝要惩罚铁扇公主，观音菩萨出来求情。才化解了铁扇公主的灾难。为了惩罚她，把她发配到火焰山，看管八百里火焰山。";
	private static String[] resultLines;
	private static int musicVolume = 0;
	private static Image[] titleImages = new Image[1];
	private static Image[] mainMenuImages = new Image[12];
	private static Image[] gameImages = new Image[7];
	private static Image[] buttonImages = new Image[2];
	private static Image[] menuImages = new Image[3];
	private static Image menuBackground;
	private static Image menuTextImage;
	private static String[] helpLines = null;
	private int menuScroll = 0;
	private static int pageCount;
	private static String[] aboutLines = null;
	private MoreGamesDialog titleMenu = new MoreGamesDialog();
	private SplashCanvas splashScreen;
	private static int selectedSlot;
	private static boolean fadeDone;
	private static Command okCommand;
	private static Command backCommand;
	private static TextField nameField;
	private static Form nameForm;
	private static String playerName;
	private static Vector nameVector;
	static String[] highScoreNamesList;
	/**
	 * Five (score, name index) pairs laid out flat. The name index points into highScoreNamesList.
	 * sortScores keeps the highest score first, so elements 8 and 9 are the lowest entry, which a
	 * new score can replace once the table is full.
	 */
	static int[] highScoreValues;
	private int[][] statValuesTable;
	private int splashTimer;
	private static Image musicSetImage;
	private static int loadState;
	private static String lastDialogText;
	private static int loadAnimX;
	private static int[] loadAnimFrames;
	/**
	 * Elements 0..11 act as item stock: '#' spends one from the first nonzero element of 0..5 and
	 * '*' from 6..11, each healing by recoverAmounts at the same index. resetGame zeroes all 36.
	 */
	static int[] skillCooldowns;
	private static int overlayAlpha;
	/**
	 * Recovery amount per stock slot, indexed like skillCooldowns; slots 0..5 feed player.recover
	 * type 0 and 6..11 type 1.
	 */
	private static int[] recoverAmounts;
	static String[][] itemInfo;
	private static int blinkTimer;
	static int[] scoreList;
	static int scoreCount;
	private boolean loadSucceeded;
	private int arrowOffset;
	private static int[][] particleData;
	private static int particleMargin;
	private static int particleState;
	private static int particleX;
	private static int particleY;
	private static int particleDx;
	private static int particleDy;
	private static int particleStart;
	private static int visibleParticles;
	private static int particleTick;
	private static int sparkleTick;
	private static boolean vibrationEnabled;
	private int musicOption;
	private static int linesPerPage;
	private int chapterCursor;
	private int slideFrame;
	private int slideTick;
	private boolean sliding;
	private static int[] chapterUnlocked;
	static int selectedChapter;
	private boolean lockedNotice;
	private String[] stageNames;
	private static int selectedStage;
	private int[][] stagePositions;
	private static Image edgeImage;
	static boolean edgeFlashActive;
	private static int edgeTimer;
	private static int edgeWidth;
	private int mpBlinkTick;
	static int bossDamage;
	static int bossHits;
	static int bossMaxHp;
	static boolean bossBarVisible;
	private int bossBarWidth;
	private String[] bossNames;
	private int gameOverRadius;
	private int trialTimer;
	private byte panelX;
	private byte panelY;
	private String[] statLabels;
	static Vector playerList;
	static int[] itemFlags;
	private static int layoutWidth;
	private int pauseMenuIndex;
	private String[] pauseMenuItems;
	private int exitChoice;
	private static byte stateBeforePause;
	private boolean frameDone;
	static int frameDelay;
	/**
	 * Per-stage unlock flags; 1 means the stage can be picked on the stage-select screen. Clearing
	 * stage i (i < 4) sets stage i + 1 to 1.
	 */
	static int[] stageUnlocked;
	/**
	 * Per-stage status; -1 marks a stage as cleared. While it is -1, updateScene queues and spawns
	 * no more enemies for that stage, and the last-scene exit countdown can run.
	 */
	private static int[] stageStatus;
	private static int spawnerCursor;
	private static int clearTimer;
	private static byte npcCursor;
	static int dialogId;
	/**
	 * Remaining dialog parts, separated by form feed characters. nextDialogPart removes one part
	 * at a time, and "" means no part is left.
	 */
	private static String dialogQueue;
	private static String dialogText;
	private static int dialogLines;
	/**
	 * Index of the page being typed; each page holds dialogLines lines of dialogBuffer.
	 */
	private static int dialogPage;
	/**
	 * Typewriter position: dialogLine is the buffer line being typed and dialogChar how many of
	 * its characters are shown.
	 */
	private static int dialogLine;
	private static int dialogChar;
	private static boolean dialogPageDone;
	private static int dialogLineCount;
	private static String[] dialogBuffer;
	private static boolean skillHint;
	static boolean promptActive;
	static boolean dialogActive;
	static boolean dialogVisible;
	static boolean promptConfirmed;
	private int dialogBlinkTick;
	private static boolean fadeFlag;
	private static boolean fadingIn;
	/**
	 * Alpha of the black overlay used after loading. paint lowers it by 25 per frame from 255 and
	 * stops at 0, about 11 frames.
	 */
	private static int fadeAlpha;
	/**
	 * Spotlight square for the trial-end screen: spotRadius is the circle radius and (spotX,
	 * spotY) the top-left of its 2r by 2r mask.
	 */
	private int spotRadius;
	private int spotX;
	private int spotY;
	private int forwardBlink;
	/**
	 * Screen position of the combo counter. drawGame slides it right from 125 and pins it at 185,
	 * and resetHud puts it back at 125.
	 */
	private static int comboX;
	private static int comboY;
	private static int[] comboLayout;
	private static int comboState;
	private static int critFrame;
	/**
	 * paintState to switch to when the current fade-out reaches full black.
	 */
	private byte nextPaintState;
	private boolean fadeOutFinished;
	private boolean fadeInFinished;
	private int fadeInAlpha;
	private int fadeOutAlpha;
	private int promptTick;
	private int promptFrame;
	static int promptIcon;
	static int tutorialIcon;

	static {
		String[] enemyNames = { "\u725b\u9b54\u738b", "\u4ed9\u5973",
				"\u51e4\u51f0", "\u5c0f\u5996\u602a", "\u5927\u5934\u602a",
				"\u56db\u81c2\u9b54\u602a\u738b", "\u98ce\u795e",
				"\u96f7\u795e", "\u674e\u9756", "\u706b\u5708\u602a",
				"\u5f13\u7bad\u5175", "\u5927\u5200\u5175" };
		int[][] enemyNameRects = { { 0, 40, 25, 13 }, { 0, 92, 25, 13 },
				{ 0, 14, 37, 13 }, { 0, 118, 25, 13 }, { 0, 131, 25, 13 },
				{ 0, 105, 24, 13 }, { 0, 0, 25, 13 }, { 0, 53, 25, 13 },
				{ 0, 79, 25, 13 }, { 0, 66, 25, 13 }, { 0, 144, 25, 13 },
				{ 0, 27, 25, 13 } };
		selectedSlot = 0;
		fadeDone = false;
		nameVector = new Vector();
		// Initial high-score pairs: every score is 0 and the name indices run 0..4, one per pair.
		highScoreValues = new int[] { 0, 0, 0, 1, 0, 2, 0, 3, 0, 4 };
		loadState = 0;
		lastDialogText = "";
		loadAnimX = 0;
		// Frame sequence for the loading animation over a 3-frame strip, played as 0, 0, 1, 2, 2,
		// 1 so it swings back and forth.
		loadAnimFrames = new int[] { 0, 0, 1, 2, 2, 1 };
		skillCooldowns = new int[36];
		overlayAlpha = 100;
		int[] itemPrices = { 100, 200, 300, 400, 500, 600, 150, 250, 350, 450,
				550, 650, 1000, 1800, 2600, 3400, 4200, 5000, 1000, 1800, 2600,
				3400, 4200, 5000, 1000, 1800, 2600, 3400, 4200, 5000, 4000,
				4000, 4000, 4000, 4000, 15000 };
		recoverAmounts = new int[] { 50, 100, 160, 230, 310, 400, 50, 80, 120, 170,
				230, 300, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6 };
		itemInfo = new String[][] {
				{ "\u767d\u9762\u9992\u5934", "\u751f\u547d+50\u70b9",
						"\u836f\u54c1" },
				{ "\u8fd8\u7075\u6c34", "\u6012\u6c14+50\u70b9",
						"\u836f\u54c1" }, new String[0] };
		scoreList = new int[5];
		particleData = new int[20][5];
		particleMargin = 15;
		particleState = 0;
		// particleX through particleDy are column indices into each particleData row, not
		// coordinates. Column 0 is the live flag that drawTitle checks for 1.
		particleX = 1;
		particleY = 2;
		particleDx = 3;
		particleDy = 4;
		particleStart = 0;
		// Number of title particles drawn. drawTitle adds one every 20 frames until all 20 are
		// drawn.
		visibleParticles = 10;
		particleTick = 0;
		vibrationEnabled = true;
		chapterUnlocked = new int[] { 0, 0, 0 };
		selectedChapter = 0;
		selectedStage = 0;
		edgeImage = null;
		edgeFlashActive = false;
		// edgeTimer counts down from edgeWidth while the red edge flash plays, and is reset to
		// edgeWidth when it ends.
		edgeTimer = 20;
		edgeWidth = 20;
		bossDamage = 0;
		bossHits = 0;
		bossMaxHp = 0;
		bossBarVisible = false;
		playerList = new Vector();
		itemFlags = new int[] { 1, 1, 1, 1, 1, 1 };
		layoutWidth = 170;
		frameDelay = 0;
		// A new profile can pick only the first stage.
		stageUnlocked = new int[] { 1, 0, 0, 0, 0 };
		stageStatus = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		clearTimer = 0;
		int[][][] skillTree = { { { 0, 1, 2, 3, 9 }, new int[0], new int[0] },
				{ { 3, 4 }, { 3, 4 }, { 3, 5 } },
				{ { 3, 6 }, { 3, 6 }, { 3, 7 } },
				{ { 2, 3 }, { 2, 3 }, { 3, 8 } },
				{ { 3, 6 }, { 3, 6 }, { 3 } } };
		dialogQueue = "";
		dialogLine = 0;
		dialogChar = 0;
		dialogBuffer = new String[20];
		dialogActive = true;
		dialogVisible = true;
		fadeAlpha = 255;
		comboX = 125;
		comboY = 90;
		comboLayout = new int[] { 3, 22, 20, 4, 17, 14, 5, 0, 0 };
		int[] comboSteps = { 1, 2, 1, 1 };
		comboState = 0;
		critFrame = 0;
		int[] hudOffsets = { 0, 0, 0, 100, 0, 172, 0 };
		promptIcon = -1;
		tutorialIcon = -1;
	}

	public GameMain() {
		int[] keyFrameMap = { -1, -1, -1, 0, 1, 2, -2, -2, 3, 4, 5, 6, -1, -1,
				7, -1, -1, 8, -1, -1, -7, -1, -1, -8, -1, -1, -7, -1, -1, -8,
				-1, -1, -7, -1, -1, -8, -1, -1 };
		int[][] attackFrames = { { 3, 0, -12, 0 }, { 4, 0, -16, 1 },
				{ 5, 0, -24, 2 }, { 6, 0, -18, 3 }, { 3, 1, -12, 4 },
				{ 6, 0, -17, 5 }, { 3, 1, -12, 4 }, { 6, 0, -18, 3 },
				{ 5, 0, -24, 2 }, { 4, 0, -16, 1 } };
		this.loadSucceeded = true;
		int[] attackOrder = { 0, 1, 2, 4, 5, 6 };
		this.arrowOffset = 0;
		this.musicOption = 0;
		this.chapterCursor = 0;
		this.slideFrame = 0;
		this.slideTick = 0;
		this.sliding = false;
		this.lockedNotice = false;
		this.stageNames = new String[] { "\u725b\u5934\u5c71",
				"\u98ce\u96f7\u4ed9\u5c9b", "\u56db\u81c2\u795e\u517d\u5c71",
				"\u51e4\u51f0\u5cad", "\u6258\u5854\u5929\u738b\u5e9c" };
		this.stagePositions = new int[][] { { 52, 233, 38 }, { 59, 74, 38 },
				{ 118, 124, 43 }, { 181, 237, 50 }, { 181, 72, 50 } };
		String[] skillNames = { "", "\u98ce\u706b\u8fde\u5929",
				"\u626d\u8f6c\u4e7e\u5764", "" };
		this.mpBlinkTick = 0;
		this.bossNames = new String[] { "\u98ce\u795e\u4f7f\u8005",
				"\u51e4\u51f0\u4f7f\u8005", "\u96f7\u795e\u4f7f\u8005",
				"\u56db\u81c2\u4f7f\u8005", "\u674e\u9756" };
		this.gameOverRadius = 0;
		this.trialTimer = 0;
		short[][] portraitRects = { { 0, 3, 45, 52 }, { 45, 2, 43, 53 },
				{ 88, 0, 44, 55 }, { 132, 4, 46, 51 } };
		short[][] portraitOffsets = { { 1, 0, -25, -52 }, { 1, 1, -24, -53 },
				{ 1, 2, -24, -55 }, { 1, 3, -27, -51 } };
		short[] portraitOrder = { 0, 1, 2, 3 };
		this.panelX = 34;
		this.panelY = 60;
		this.statLabels = new String[] { "\u7b49\u7ea7", "\u7ecf\u9a8c",
				"\u91d1\u94b1", "\u751f\u547d", "\u9b54\u6cd5", "\u653b\u51fb",
				"\u9632\u5fa1", "\u66b4\u51fb" };
		int[] statLayout = { 75, 15, 6, 23 };
		this.pauseMenuIndex = 0;
		this.pauseMenuItems = new String[] { "\u56de\u5230\u6e38\u620f",
				"\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f" };
		this.exitChoice = 0;
		this.dialogBlinkTick = 0;
		this.spotRadius = 120;
		this.spotX = 0;
		this.spotY = 40;
		this.forwardBlink = 0;
		this.fadeOutFinished = true;
		this.fadeInFinished = true;
		this.fadeInAlpha = 255;
		this.fadeOutAlpha = 0;
		this.promptTick = 0;
		this.promptFrame = 0;

		// Full screen mode gives the canvas the whole 240x320 area that every draw call here
		// assumes.
		this.setFullScreenMode(true);
		ResourceLoader.init();
		this.splashScreen = new SplashCanvas(MyMIDlet.instance, this);

		// Publishes this canvas and the image helper through GameGlobals for code that has no
		// reference to GameMain.
		GameGlobals.canvas = this;
		GameGlobals.imageUtil = imageUtil;
		// State 0 goes straight to initState, which loads the title, main-menu and button images
		// and shows the splash.
		switchState((byte) 0);
		try {
			// The loading screen's strips are needed before any load runs, so they are fetched up
			// front.
			loadLoadImages();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("<start thread>");

		running = true;

		// The game loop runs on this thread until running turns false, then it exits the MIDlet.
		new Thread(this).start();

		quests.init();
	}

	private static void loadOtherStrings(int index) {
		try {
			DataInputStream stream = new DataInputStream(Runtime.getRuntime()
					.getClass().getResourceAsStream("/res/data/otherStrSkip"));
			// Each skip file starts with a count followed by that many int byte offsets, one per
			// string in the matching data file.
			otherStrOffsets = new int[stream.readInt()];
			for (int i = 0; i < otherStrOffsets.length; i++) {
				otherStrOffsets[i] = stream.readInt();
				System.out.println(new StringBuffer().append("otherSkip[i] = ")
						.append(otherStrOffsets[i]).toString());
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			DataInputStream stream = new DataInputStream(Runtime.getRuntime()
					.getClass().getResourceAsStream("/res/data/otherStrData"));
			stream.skip(otherStrOffsets[index]);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * State 4 (a scene) is loaded in the background. gameState becomes 7, and run() calls
	 * initState with LoadingScreen.targetState once the load finishes. A request made while a load
	 * is already running is dropped. Every other state is set up at once through initState.
	 */
	public static void switchState(byte state) {
		try {
			switch (state) {
			case 4:
				if (!LoadingScreen.loading) {
					new LoadingScreen().start(state);
					loadAnimX = 0;
					gameState = 7;
					// the first scene of a stage shows a tip while loading
					if (stageBase[stageIndex][stepIndex] == stageLevels[stageIndex]) {
						try {
							DataInputStream stream = new DataInputStream(Runtime
									.getRuntime().getClass().getResourceAsStream(
											"/res/data/TIP_INFO_SKIP"));
							// TIP_INFO_SKIP holds a count and then byte offsets. The tip for this
							// stage is read as a UTF string at its offset in TIP_INFO.
							tipOffsets = new int[stream.readInt()];
							for (int i = 0; i < tipOffsets.length; i++) {
								tipOffsets[i] = stream.readInt();
							}
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							DataInputStream stream = new DataInputStream(Runtime
									.getRuntime().getClass().getResourceAsStream(
											"/res/data/TIP_INFO"));
							stream.skip(tipOffsets[stageIndex]);
							tipText = stream.readUTF();
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// loadState 0 makes drawLoading type out the tip first. drawDialogText
						// switches loadState to 1, which starts the progress bar, once the text
						// stops growing.
						loadState = 0;
						lastDialogText = "";
						dialogText = tipText;
					} else {
						// Later scenes of a stage skip the tip and show the progress bar at once.
						loadState = 1;
					}
					loadLoadImages();
					break;
				}
				return;
			default:
				initState(state);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void initState(byte state) {
		// sceneStartTime is the reference for timed screens such as the ten-second minimum of the
		// ending scroll.
		sceneStartTime = System.currentTimeMillis();
		gameState = state;
		switch (state) {
		case 0:
			loadTitleImages();
			loadMainMenuImages();
			loadButtonImages();
			return;
		case 1:
			musicSetImage = ImageUtil.loadImage("/musicSet.png");
			loadTitleImages();
			loadMainMenuImages();
			loadButtonImages();
			return;
		case 2:
			return;
		case 3:
			// Going back to the title drops the in-game images and asks for a collection before
			// the menu images load.
			for (int i = 0; i < gameImages.length; i++) {
				gameImages[i] = null;
			}
			System.gc();
			// Switches music to track 0: the first loaded track found triggers one stop of track 1
			// and one play of slot 0, and the loop then stops.
			soundSlot = 0;
			for (int i = 0; i < soundPlayer.loaded.length; i++) {
				if (soundPlayer.loaded[i]) {
					soundPlayer.stop(1, true);
					soundPlayer.play(soundSlot);
					break;
				}
			}
			for (int i = 0; i < particleData.length; i++) {
				// `(nextInt() & 0x7fffffff) % n` clears the sign bit, so the result is in 0..n-1.
				// The random side picks the screen edge a particle starts from: 0 left, 1 right, 2
				// top, 3 bottom. Column 0 is then set to 1 to mark the particle live.
				int side = particleData[i][0] = (ImageUtil.random.nextInt() & 0x7fffffff) % 4;
				particleData[i][0] = 1;
				switch (side) {
				case 0:
					// A left-edge particle starts 15 px off screen at a random y of 0..319, moving
					// right at 1..3 px a frame. Its dy uses plain nextInt() % 3, which can be
					// negative, so it drifts by -2..2.
					particleData[i][particleX] = -particleMargin;
					particleData[i][particleY] = (ImageUtil.random.nextInt() & 0x7fffffff) % 320;
					particleData[i][particleDx] = (ImageUtil.random.nextInt() & 0x7fffffff) % 3 + 1;
					particleData[i][particleDy] = ImageUtil.random.nextInt() % 3;
					break;
				case 1:
					particleData[i][particleX] = particleMargin + 240;
					particleData[i][particleY] = (ImageUtil.random.nextInt() & 0x7fffffff) % 320;
					particleData[i][particleDx] = -((ImageUtil.random.nextInt() & 0x7fffffff) % 3 + 1);
					particleData[i][particleDy] = ImageUtil.random.nextInt() % 3;
					break;
				case 2:
					particleData[i][particleX] = (ImageUtil.random.nextInt() & 0x7fffffff) % 240;
					particleData[i][particleY] = -particleMargin;
					particleData[i][particleDx] = ImageUtil.random.nextInt() % 3;
					particleData[i][particleDy] = (ImageUtil.random.nextInt() & 0x7fffffff) % 3 + 1;
					break;
				case 3:
					particleData[i][particleX] = (ImageUtil.random.nextInt() & 0x7fffffff) % 240;
					particleData[i][particleY] = particleMargin + 320;
					particleData[i][particleDx] = ImageUtil.random.nextInt() % 3;
					particleData[i][particleDy] = -((ImageUtil.random.nextInt() & 0x7fffffff) % 3 + 1);
					break;
				default:
					break;
				}
				if (particleData[i][particleX] == 0) {
					if (particleData[i][0] != 1 && particleData[i][0] != 3) {
						particleData[i][particleX] = 3;
					} else {
						particleData[i][particleX] = -3;
					}
				}
				if (particleData[i][particleY] == 0) {
					if (particleData[i][0] != 0 && particleData[i][0] != 2) {
						particleData[i][particleY] = 3;
					} else {
						particleData[i][particleY] = -3;
					}
				}
			}
			resetBattle();
			loadMainMenuImages();
			menuIndex = 0;
			return;
		case 4:
			// Gameplay uses music slot 1; the loaded check restarts the music once, as in state 3.
			soundSlot = 1;
			for (int i = 0; i < soundPlayer.loaded.length; i++) {
				if (soundPlayer.loaded[i]) {
					System.out.println(new StringBuffer()
							.append("MyCanvas.initState()111111111            ")
							.append(i).toString());
					soundPlayer.stop(0, true);
					soundPlayer.play(soundSlot);
					break;
				}
			}
			menuIndex = 0;
			initScene();
			return;
		case 7:
			// The loading animation starts at x 240 and drawLoading moves it 2 px a frame.
			loadAnimX = 240;
			soundPlayer.load(1);
			break;
		default:
			break;
		}
	}

	static void setPaintState(int state) {
		switch (state) {
		case 4:
			loadOtherStrings(1);
			linesPerPage = 9;
			// The help text is wrapped to 175 px and paged at 9 lines. The page count rounds up:
			// 20 lines give 3 pages and 18 lines give 2.
			helpLines = wrapText(helpText, gameFont, 175);
			if (helpLines.length % linesPerPage == 0) {
				pageCount = helpLines.length / linesPerPage;
				break;
			}
			pageCount = helpLines.length / linesPerPage + 1;
			break;
		case 5:
			aboutLines = wrapText(aboutText, gameFont, 185);
			break;
		case 11:
			Sprite.prepare();
			chapterUnlocked[0] = 1;
			break;
		case 12:
			// Defaults the selection to the highest unlocked stage, because later entries
			// overwrite earlier ones. With stages 0..2 unlocked, stage 2 is picked.
			for (int i = 0; i < stageUnlocked.length; i++) {
				if (stageUnlocked[i] == 1) {
					selectedStage = i;
				}
			}
			selectedSlot = selectedStage;
			player.setMp(player.getMaxMp());
			bossDamage = 0;
			bossHits = 0;
			bossBarVisible = false;
			for (int i = 0; i < stageStatus.length; i++) {
				stageStatus[i] = 0;
			}
			for (int i = 0; i < selectImages.length; i++) {
				if (selectImages[i] == null) {
					selectImages[i] = ImageUtil.loadImage(new StringBuffer()
							.append("/scene/name").append(i).append(".png")
							.toString());
				}
			}
			break;
		default:
			break;
		}
		// Assigned last, so drawing never sees the new paint state before its data is ready.
		paintState = state;
	}

	public static void setSceneState(int state) {
		switch (state) {
		case 0:
			fadeDone = true;
			break;
		case 2:
			fadeDone = false;
			break;
		case 3: {
			stageIndex = 6;
			selectedStage = 6;
			loadOtherStrings(2);
			loadOtherStrings(0);
			sceneStartTime = System.currentTimeMillis();
			// The ending text is wrapped to 220 px and starts below the 280 px clip. With a 12 px
			// font and 10 lines, resultHeight is 24 * 13 = 312, which is 78 frames at 4 px.
			resultLines = wrapText(storyText, gameFont, 220);
			resultStartY = 300;
			resultScroll = 300;
			resultHeight = (gameFont.getHeight() << 1) * (resultLines.length + 3);
			chapterUnlocked[0] = 1;
			chapterUnlocked[1] = 1;
			chapterUnlocked[2] = 1;
			// scoreCount is the high-score table's, which the name form's OK has already counted.
			if (scoreCount < 4) {
				scoreList[scoreCount] = player.score;
			} else {
				scoreList[4] = player.score;
			}
			sortScores(scoreList);
			break;
		}
		case 4:
			// The game-over screen places NPC slot 5 at the screen centre, 120 px right of the
			// camera and 180 below the shake offset, and paintScene draws it over the black
			// circle.
			npcs[5].init(5, 5, 0, cameraX + 120, shakeOffset + 180, 0);
			sceneStartTime = System.currentTimeMillis();
			quests.reset();
			break;
		case 6:
			// Moves on to step 0 of the next stage.
			player.stageCounter = 0;
			stepIndex = 0;
			stageIndex++;
			selectedStage++;
			break;
		case 7:
			startDialog(0, quests.dialogs[dialogId]);
			break;
		case 8:
			stepIndex = 0;
			for (int i = 0; i < stageStatus.length; i++) {
				stageStatus[i] = 0;
			}
			// Allows at most 3 characters.
			nameField = new TextField("", "", 3, TextField.ANY);
			nameForm = new Form("请输入姓名");
			okCommand = new Command("确定", Command.OK, 0);
			backCommand = new Command("返回", Command.BACK, 1);
			nameForm.addCommand(okCommand);
			nameForm.addCommand(backCommand);
			nameForm.setCommandListener(MyMIDlet.canvas);
			nameForm.append(nameField);
			Display.getDisplay(MyMIDlet.instance).setCurrent(nameForm);
			break;
		case 12:
			for (int i = 0; i < stageUnlocked.length; i++) {
				if (stageUnlocked[i] == 1) {
					selectedStage = i;
				}
			}
			player.setMp(player.getMaxMp());
			selectedSlot = selectedStage;
			bossDamage = 0;
			bossHits = 0;
			bossBarVisible = false;
			break;
		default:
			break;
		}
		sceneState = state;
	}

	public final void commandAction(Command command,
			Displayable displayable) {
		// OK reads the trimmed name. While the table has room (scoreCount 0..4), the name is
		// appended to a rebuilt name array and the score is stored in pair scoreCount. Once the
		// table is full, the name and score replace the lowest pair (elements 8 and 9) only if the
		// new score beats it. Either way the pairs are sorted, saved and the ending starts. Back
		// skips recording and also goes to the ending.
		if (displayable.equals(nameForm)) {
			if (command == okCommand) {
				char[] chars = new char[nameField.size()];
				nameField.getChars(chars);
				playerName = new String(chars).trim();
				if (scoreCount <= 4) {
					if (highScoreNamesList != null) {
						for (int i = 0; i < highScoreNamesList.length; i++) {
							if (!highScoreNamesList[i].equals(null)) {
								nameVector.addElement(highScoreNamesList[i]);
							}
						}
					}
					nameVector.addElement(playerName);
					// The Vector is a scratch buffer: old names plus the new one are copied into a
					// fresh array, and it is emptied again for the next use.
					highScoreNamesList = new String[nameVector.size()];
					nameVector.copyInto(highScoreNamesList);
					nameVector.removeAllElements();
					highScoreValues[scoreCount << 1] = player.score;
					scoreCount++;
				} else if (highScoreValues[8] < player.score) {
					highScoreNamesList[highScoreValues[9]] = playerName;
					highScoreValues[8] = player.score;
				}
				sortScores(highScoreValues);
				ResourceLoader.saveRecords();
				setSceneState(3);
				Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.canvas);
			}
			if (command == backCommand) {
				setSceneState(3);
				Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.canvas);
			}
		}
	}

	private void setMenuState(int state) {
		switch (state) {
		case 0:
			this.pauseMenuIndex = 0;
			break;
		case 1:
			// One row per stat label: column 0 holds the value and column 1 the maximum, with -1
			// meaning no maximum is shown.
			this.statValuesTable = new int[this.statLabels.length][2];
			this.statValuesTable[0][0] = player.level + 1;
			this.statValuesTable[0][1] = -1;
			// Experience is shown as a whole percentage of the level threshold: exp 50 of maxExp
			// 200 gives 25.
			this.statValuesTable[1][0] = player.exp * 100 / player.maxExp;
			this.statValuesTable[1][1] = -1;
			this.statValuesTable[2][0] = player.getGold();
			this.statValuesTable[2][1] = -1;
			this.statValuesTable[3][0] = player.getHp();
			this.statValuesTable[3][1] = player.getMaxHp();
			this.statValuesTable[4][0] = player.getMp();
			this.statValuesTable[4][1] = player.getMaxMp();
			this.statValuesTable[5][0] = player.getAttack();
			this.statValuesTable[5][1] = -1;
			this.statValuesTable[6][0] = player.getDefense();
			this.statValuesTable[6][1] = -1;
			this.statValuesTable[7][0] = player.getCritical();
			this.statValuesTable[7][1] = -1;
			break;
		case 7:
			if (mainMenuImages[4] == null) {
				mainMenuImages[4] = ImageUtil.loadImage("/mainmenu/4.png");
			}
			if (mainMenuImages[5] == null) {
				mainMenuImages[5] = ImageUtil.loadImage("/mainmenu/5.png");
			}
			break;
		case 8:
			linesPerPage = 9;
			loadOtherStrings(1);
			helpLines = wrapText(helpText, gameFont, 150);
			if (helpLines.length % linesPerPage == 0) {
				pageCount = helpLines.length / linesPerPage;
				break;
			}
			pageCount = helpLines.length / linesPerPage + 1;
			break;
		default:
			break;
		}
		menuState = state;
	}

	private void drawSplash(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(SplashCanvas.logoImage, 120, 40, Graphics.HCENTER | Graphics.TOP);
		graphics.drawImage(SplashCanvas.logoImages[2], 120,
				45 + SplashCanvas.logoImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
		// The splash stays for 31 frames, about 2.5 s at 80 ms. It then frees its images and loads
		// the title (target 3) with the progress bar visible.
		if (splashTimer++ >= 30) {
			SplashCanvas.releaseImages();
			new LoadingScreen().start((byte) 3);
			gameState = 7;
			loadState = 1;
		}
	}

	private static void drawLoading(Graphics graphics) {
		try {
			graphics.setColor(14606542);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setFont(gameFont);
			graphics.setColor(0);
			if (loadState == 0) {
				graphics.fillRect(0, 0, 240, 320);
				// The tip is typed into up to 10 lines of 215 px at (18, 20).
				drawDialogText(graphics, dialogText, 18, 20, 10, 215, 10,
						0, 16773120);
				return;
			}
			if (loadState == 1) {
				loadAnimX += 2;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				// loadAnimFrames[(loadAnimX / 2) % 6] selects which third of the strip is drawn,
				// and the sprite slides right with loadAnimX.
				ImageUtil.drawRegion(graphics,
						loadAnimFrames[loadAnimX / 2 % 6]
						* loadImages[2].getWidth() / 3, 0,
						loadImages[2].getWidth() / 3, loadImages[2].getHeight(),
						loadAnimX, 50, 0, loadImages[2]);
				// Bar width is the image width times loadProgress / 200; with a 180 px bar and
				// progress 100 it is 90 px.
				int barWidth = ImageUtil.imageWidth(loadImages[0]) * 1000 / 200
						* loadProgress / 1000;
				int barX = (240 - loadImages[0].getWidth()) / 2;
				ImageUtil.drawRegion(graphics, 0, 0, barWidth,
						loadImages[0].getHeight(), barX, 280, 0, loadImages[0]);
				graphics.setColor(16777215);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawString(new StringBuffer().append(
						100 * loadProgress / 200).append("%").toString(), 120,
						255, Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(loadImages[1], 120, 20, Graphics.HCENTER | Graphics.TOP);
				// A new random control hint is picked every 21 frames.
				if (++hintTimer > 20) {
					hintTimer = 0;
					hintIndex = ImageUtil.randomInt(hintTexts.length);
				}
				graphics.drawString(hintTexts[hintIndex], 120, 100,
						Graphics.HCENTER | Graphics.TOP);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateGame() {
		switch (sceneState) {
		case 0:
			if (isKeyHit(1024) && !InputHandler.isActive()
					&& player.vitality > 0) {
				// '*' uses one item from the first non-empty slot in 6..11 and recovers
				// recoverAmounts[i] of type 1; '#' does the same for slots 0..5 with type 0.
				// Neither works while the tutorial runs or when the player has no vitality.
				for (int i = 6; i < 12; i++) {
					if (skillCooldowns[i] > 0) {
						skillCooldowns[i]--;
						player.recover(1, recoverAmounts[i]);
						break;
					}
				}
			}
			if (isKeyHit(2048) && !InputHandler.isActive()
					&& player.vitality > 0) {
				for (int i = 0; i < 6; i++) {
					if (skillCooldowns[i] > 0) {
						skillCooldowns[i]--;
						player.recover(0, recoverAmounts[i]);
						break;
					}
				}
			}
			if (InputHandler.isActive()) {
				// During the tutorial, while an icon is shown, only the matching key moves it on:
				// icon 5 wants key 5 (bit 16), icon 7 key 7 (bit 256), icon 9 key 9 (bit 512).
				if (tutorialIcon >= 0) {
					int key = 0;
					if (tutorialIcon == 5) {
						key = 16;
					} else if (tutorialIcon == 7) {
						key = 256;
					} else if (tutorialIcon == 9) {
						key = 512;
					}
					if (isKeyHit(key)) {
						InputHandler.step++;
						tutorialIcon = -1;
					}
				}
			} else {
				// While promptActive, icon 0 is shown over the player until key 0 (bit 32)
				// confirms; promptConfirmed is then left for other code to read.
				if (promptActive) {
					promptIcon = 0;
					if (isKeyHit(32)) {
						promptIcon = -1;
						promptConfirmed = true;
						promptActive = false;
					}
				} else {
					promptIcon = -1;
				}
				// After a scene loads, the player walks in from x = -28 at 4 px a frame; with
				// mapLeft 0 control returns after 15 frames, at x = 32.
				if (player.entering) {
					player.setDirection(1, true);
					player.move(4, 0, 0);
					player.setAction(1);
					if (player.posX > mapLeft + 30) {
						player.entering = false;
					}
				} else if (player.exiting) {
					// walk the player to the middle of the screen before leaving
					int action = 1;
					int direction = 1;
					int dx = 0;
					int dy = 0;
					int centerY = MapRenderer.getTop()
							+ (MapRenderer.getHeight() >> 1);
					// Step 0 moves the player 2 px on each axis toward the screen centre at the
					// map's mid height, and moves on once both are within 10 px. Step 1 faces
					// right and plays action 23, and other code sets exitFinished.
					if (player.exitStep == 0) {
						if (Math.abs(player.posY - centerY) <= 10
								&& Math.abs(player.posX - cameraX - 120) <= 10) {
							player.exitStep++;
						} else {
							direction = player.posX - cameraX - 120 > 0 ? 0 : 1;
							dx = direction == 0 ? -2 : 2;
							action = 1;
							dy = player.posY - centerY > 0 ? -2 : 2;
						}
					} else if (player.exitStep == 1) {
						direction = 1;
						action = 23;
					}
					player.setDirection(direction, true);
					player.move(dx, 0, dy);
					player.setAction(action);
				} else {
					// player.action selects the input handling. Action 1 walks with the first held
					// direction only (5 px in depth, 6 px sideways), so diagonals never combine.
					// Key 5 chains the attacks 6 → 7 → 8 → 9, restarting the animation at each
					// press.
					switch (player.action) {
					case 0:
						player.update();
						break;
					case 1:
						if (isKeyHeld(1)) {
							player.move(0, 0, -5);
						} else if (isKeyHeld(2)) {
							player.move(0, 0, 5);
						} else if (isKeyHeld(4)) {
							player.move(-6, 0, 0);
							player.setDirection(0, true);
						} else if (isKeyHeld(8)) {
							player.move(6, 0, 0);
							player.setDirection(1, true);
						} else {
							player.changeState(0);
						}
						if (isKeyHit(16)) {
							player.changeState(6);
						}
						break;
					case 6:
						if (isKeyHit(16)) {
							player.animFrame = 0;
							player.move(6, 0, 0);
							player.setAction(7);
						}
						break;
					case 7:
						if (isKeyHit(16)) {
							player.animFrame = 0;
							player.setAction(8);
						}
						break;
					case 8:
						if (isKeyHit(16)) {
							player.animFrame = 0;
							player.setAction(9);
						}
						break;
					case 10:
						player.handleSpecial();
						break;
					case 12:
						if (isKeyHit(16)) {
							player.changeState(13);
							break;
						}
						isKeyHit(32);
						break;
					case 14:
						if (isKeyHeld(1)) {
							player.move(0, 0, -5);
						} else if (isKeyHeld(2)) {
							player.move(0, 0, 5);
						} else if (isKeyHeld(4)) {
							player.move(-6, 0, 0);
							player.setDirection(0, true);
						} else if (isKeyHeld(8)) {
							player.move(6, 0, 0);
							player.setDirection(1, true);
						}
						break;
					default:
						break;
					}
				}
			}
			// The left soft key pauses, except during the tutorial.
			if (!InputHandler.isActive() && isKeyHit(4096)) {
				setSceneState(2);
				setMenuState(0);
			}
			return;
		case 1:
			return;
		case 2:
			switch (menuState) {
			case 0:
				// The three pause items wrap around: up from 0 goes to 2 and down from 2 goes to
				// 0.
				if (isKeyHit(1) || isKeyHit(4)) {
					this.pauseMenuIndex = this.pauseMenuIndex > 0 ? this.pauseMenuIndex - 1
							: 2;
				} else if (isKeyHit(2) || isKeyHit(8)) {
					this.pauseMenuIndex = this.pauseMenuIndex < 2 ? this.pauseMenuIndex + 1
							: 0;
				} else if (isKeyHit(16) || isKeyHit(4096)) {
					switch (this.pauseMenuIndex) {
					case 0:
						setSceneState(0);
						break;
					case 1:
						setMenuState(8);
						break;
					case 2:
						setMenuState(9);
						return;
					default:
						return;
					}
				} else if (isKeyHit(8192)) {
					setSceneState(0);
				}
				break;
			case 7:
				if (isKeyHit(1)) {
					this.musicOption = 0;
					// Music is only started when turning it on from silence, so pressing up again
					// does not restart the track.
					if (musicVolume == 0) {
						soundPlayer.play(soundSlot);
					}
					musicVolume = 100;
					soundPlayer.setVolume(soundSlot, musicVolume);
				} else if (isKeyHit(2)) {
					this.musicOption = 1;
					if (musicVolume == 100) {
						soundPlayer.stop(soundSlot, true);
					}
					musicVolume = 0;
					soundPlayer.setVolume(soundSlot, musicVolume);
				} else if (isKeyHit(8192)) {
					setMenuState(0);
				}
				break;
			case 8:
				if (isKeyHit(1)) {
					this.menuScroll = this.menuScroll != 0 ? this.menuScroll - 1 : 0;
				} else if (isKeyHit(2)) {
					this.menuScroll = this.menuScroll != pageCount - 1 ? this.menuScroll + 1
							: pageCount - 1;
				} else if (isKeyHit(8192)) {
					setMenuState(0);
				}
				break;
			case 9:
				if (isKeyHit(1)) {
					// The confirmation has two choices: up selects 0 and down selects 1.
					this.exitChoice = changeIndex(this.exitChoice, 0, 1, 1);
				} else if (isKeyHit(2)) {
					this.exitChoice = changeIndex(this.exitChoice, 0, 1, 2);
				} else if (isKeyHit(16) || isKeyHit(4096)) {
					// Confirming saves, clears battle and quest state and goes straight back to
					// the title menu.
					ResourceLoader.saveGame();
					resetBattle();
					quests.reset();
					setPaintState(0);
					switchState((byte) 3);
				} else if (isKeyHit(8192)) {
					setMenuState(0);
				}
				break;
			default:
				break;
			}
			return;
		case 3:
			if (isKeyHit(8192)) {
				setPaintState(0);
				switchState((byte) 3);
				resultLines = null;
				System.gc();
			}
			return;
		case 4:
			if (isKeyHit(8192)) {
				// Right soft on game over saves and fully resets the run, returning to the title
				// menu with three lives.
				ResourceLoader.saveGame();
				resetGame();
				resetBattle();
				quests.reset();
				switchState((byte) 3);
				setPaintState(0);
				lives = 3;
				this.gameOverRadius = 0;
				break;
			}
			if (isKeyHit(4096)) {
				// Left soft retries: the quest count and step are reset and stage select opens
				// with three lives and 100 HP.
				QuestManager.count = 0;
				stepIndex = 0;
				switchState((byte) 3);
				setPaintState(12);
				lives = 3;
				this.gameOverRadius = 0;
				player.setHp(100);
			}
			return;
		case 6:
			// trialTimer counts frames spent at the smallest spotlight radius; after 11 of them
			// the boss bar is hidden and stage select opens.
			if (this.trialTimer > 10) {
				bossBarVisible = false;
				setPaintState(12);
				switchState((byte) 3);
			}
			return;
		case 7:
			if (isKeyHit(16)) {
				advanceDialog();
			}
			break;
		default:
			break;
		}
	}

	private void updateScene() {
		switch (sceneState) {
		case 0:
			// During the tutorial the scene runs without enemy waves, NPC spawning or the quest.
			// InputHandler.update is held while a tutorial icon waits for its key.
			if (InputHandler.isActive()) {
				CollisionChecker.update(this);
				MapRenderer.update();
				Sprite.tick();
				if (tutorialIcon < 0) {
					InputHandler.update();
				}
				updateFlash();
				updateVibrate();
				updateCamera(player.scrollSpeed);
				for (int i = 0; i < effects.length; i++) {
					effects[i].update();
				}
				for (int i = 0; i < archers.length; i++) {
					if (archers[i].isActive()) {
						archers[i].update();
					}
				}
				for (int i = 0; i < turrets.length; i++) {
					if (turrets[i].isActive()) {
						turrets[i].update();
					}
				}
			} else {
				try {
					// The cleared flag from Enemy marks this stage done (-1) and unlocks the next
					// one; the last stage, index 4, unlocks nothing.
					if (Enemy.stageCleared) {
						stageStatus[stageIndex] = -1;
						if (stageIndex < 4) {
							stageUnlocked[stageIndex + 1] = 1;
						}
						Enemy.stageCleared = false;
					}
					if (stageStatus[stageIndex] != -1) {
						// Queues spawnData entries whose trigger x (field 9) the view's right edge
						// has reached, plus this frame's scroll. The entry must not be queued yet,
						// not already in a row, and no fade-in may be running. For trigger 500
						// with cameraX 262 and no scroll, 262 + 240 = 502, so the entry is queued.
						entries: for (int i = 0; i < Enemy.spawnData.length
								/ Enemy.spawnStride; i++) {
							if (cameraX + 240 + Math.abs(cameraSpeed) >= Enemy.spawnData[i
									* Enemy.spawnStride + 9]
									&& !fadingIn && enemySpawned[i] == 0) {
								for (int j = 0; j < spawnTable.length; j++) {
									if (spawnTable[j][3] == i) {
										continue entries;
									}
								}
								for (int j = 0; j < spawnTable.length; j++) {
									if (spawnTable[j][0] == -1) {
										enemySpawned[i] = 1;
										// counted once an entry, as enemyTotal counts entries
										entriesQueued++;
										spawnTable[j][3] = i;
										// With no quest active every row uses mode 1, a fixed
										// count, so mode 2 respawning only happens during quests.
										if (quests.isActive()) {
											spawnTable[j][1] = Enemy.spawnData[i
													* Enemy.spawnStride + 2];
										} else {
											spawnTable[j][1] = 1;
										}
										spawnTable[j][2] = Enemy.spawnData[i
												* Enemy.spawnStride + 3];
										spawnTable[j][0] = 0;
										break;
									}
								}
							}
						}
					}
					for (int i = 0; i < spawnTable.length; i++) {
						if (stageStatus[stageIndex] != -1
								&& spawnTable[i][0] == 0) {
							// Each active row holds at most one enemy at a time: the first spawn
							// waits for any free enemy slot, and later spawns wait until that
							// row's previous enemy is inactive.
							switch (spawnTable[i][1]) {
							case 1:
								if (spawnTable[i][2] > 0) {
									if (spawnTable[i][4] < 0) {
										int slot;
										if ((slot = findFreeSlot(enemies)) >= 0) {
											spawnTable[i][4] = slot;
											spawnEnemy(slot, spawnTable[i][3]);
											spawnTable[i][2]--;
										}
										break;
									}
									int slot;
									if (!enemies[spawnTable[i][4]].isActive()
											&& (slot = findFreeSlot(enemies)) >= 0) {
										spawnTable[i][4] = slot;
										spawnEnemy(slot, spawnTable[i][3]);
										spawnTable[i][2]--;
									}
									break;
								}
								// Once mode 1 has spawned its whole count, the row is freed;
								// enemySpawned keeps the same entry from being queued again.
								spawnTable[i][0] = -1;
								spawnTable[i][4] = -1;
								break;
							case 2: {
								if (spawnTable[i][4] < 0) {
									int slot;
									if ((slot = findFreeSlot(enemies)) >= 0) {
										spawnTable[i][4] = slot;
										spawnEnemy(slot, spawnTable[i][3]);
										spawnTable[i][2]--;
									}
									break;
								}
								int slot;
								if (!enemies[spawnTable[i][4]].isActive()
										&& (slot = findFreeSlot(enemies)) >= 0) {
									spawnTable[i][4] = slot;
									spawnEnemy(slot, spawnTable[i][3]);
								}
								break;
							}
							default:
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				CollisionChecker.update(this);
				MapRenderer.update();
				player.updateFrame();

				if (Npc.spawnData[stageIndex][stepIndex] != null) {
					int count = Npc.spawnData[stageIndex][stepIndex].length / 5;
					if (npcCursor < count) {
						do {
							// Rows are five ints, [trigger x, type, x, height, ground row]. Each
							// NPC appears once the player's x reaches its trigger. The cursor
							// advances even when no NPC slot is free, so such an NPC is not
							// retried.
							if (player.posX < Npc.spawnData[stageIndex][stepIndex][npcCursor * 5]) {
								break;
							}
							int slot;
							if ((slot = findFreeSlot(npcs)) != -1) {
								int type = Npc.spawnData[stageIndex][stepIndex][npcCursor * 5 + 1];
								int x = Npc.spawnData[stageIndex][stepIndex][npcCursor * 5 + 2];
								int height = Npc.spawnData[stageIndex][stepIndex][npcCursor * 5 + 3];
								int row = Npc.spawnData[stageIndex][stepIndex][npcCursor * 5 + 4];
								npcs[slot].init(slot, type, 0, x, height, row);
							}
						} while (++npcCursor < count);
					}
				}

				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].isActive()) {
						enemies[i].update();
					}
				}
				for (int i = 0; i < npcs.length; i++) {
					if (npcs[i].isActive()) {
						npcs[i].update();
					}
				}
				// The quest's prompt, dialogs and completion, after the NPCs have set pressRequested.
				quests.update();
				for (int i = 0; i < archers.length; i++) {
					if (archers[i].isActive()) {
						archers[i].update();
					}
				}
				for (int i = 0; i < turrets.length; i++) {
					if (turrets[i].isActive()) {
						turrets[i].update();
					}
				}
				for (int i = 0; i < effects.length; i++) {
					if (effects[i].isActive()) {
						effects[i].update();
					}
				}
				int alive = 0;
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].isActive()) {
						alive++;
					}
				}
				aliveEnemies = alive;

				Sprite.tick();
				updateCamera(player.scrollSpeed);

				// When no enemy is alive, no row is active and every entry has been queued, the
				// spawner rows for the current map (five values each) are placed in free spawner
				// slots. The cursor returns to 0 after each pass.
				if (aliveEnemies <= 0 && !hasActiveSpawnRow()
						&& entriesQueued >= enemyTotal) {
					int count = Spawner.spawnData[stageIndex][Spawner.sceneMap[stageIndex][MapRenderer.currentMap]].length / 5;
					if (spawnerCursor < count) {
						do {
							int slot;
							if ((slot = findFreeSlot(spawners)) != -1) {
								int p0 = Spawner.spawnData[stageIndex][Spawner.sceneMap[stageIndex][MapRenderer.currentMap]][spawnerCursor * 5];
								int p1 = Spawner.spawnData[stageIndex][Spawner.sceneMap[stageIndex][MapRenderer.currentMap]][spawnerCursor * 5 + 1];
								int p2 = Spawner.spawnData[stageIndex][Spawner.sceneMap[stageIndex][MapRenderer.currentMap]][spawnerCursor * 5 + 2];
								int p3 = Spawner.spawnData[stageIndex][Spawner.sceneMap[stageIndex][MapRenderer.currentMap]][spawnerCursor * 5 + 3];
								int p4 = Spawner.spawnData[stageIndex][Spawner.sceneMap[stageIndex][MapRenderer.currentMap]][spawnerCursor * 5 + 4];
								spawners[slot].spawn(p0, p1, p2, p3, p4);
							}
						} while (++spawnerCursor < count);
						spawnerCursor = 0;
					}
				}

				// last scene of each stage
				int[] lastScenes = { 2, 5, 8, 11, 14 };
				// 50 frames (about 4 s at 80 ms) after the last scene of a stage is cleared, the
				// player walks out. The last scene of the final stage (14) goes to the name form
				// for the high scores instead, then the ending.
				if (stageBase[stageIndex][stepIndex] == lastScenes[stageIndex]
						&& aliveEnemies <= 0 && stageStatus[stageIndex] == -1) {
					// clearTimer keeps counting each frame after the exit starts; it is only reset
					// by initScene.
					if (clearTimer >= 50) {
						if (stageBase[stageIndex][stepIndex] != lastScenes[4]) {
							if (player.posZ >= 0) {
								player.exiting = true;
							}
							if (player.exitFinished) {
								setSceneState(6);
							}
						} else {
							setSceneState(8);
						}
					}
					clearTimer++;
				}

				for (int i = 0; i < spawners.length; i++) {
					if (spawners[i].isTriggered()) {
						// nextStep -1 means the stage is finished, so the next stage starts at
						// step 0. The scene then reloads through switchState(4) and the game is
						// saved.
						if ((stepIndex = spawners[i].nextStep) == -1) {
							stepIndex = 0;
							stageIndex++;
						}
						resetSpotlight();
						player.exitStep = 0;
						this.trialTimer = 0;
						player.exitFinished = false;
						Enemy.stageCleared = false;
						setSceneState(0);
						switchState((byte) 4);
						ResourceLoader.saveGame();
						spawners[i].reset();
					}
				}

				updateFlash();
				updateVibrate();

				// Game over needs both a dead player and lives below 0; decrementLives stops at
				// -1.
				if (!player.isAlive() && lives < 0) {
					setSceneState(4);
				}

				// HUD flag 0 mirrors a full MP bar. Flag 1 is set by the player's flash trigger
				// and drops after hud.flashTimer passes 40, 41 frames later.
				if (player.getMp() == player.getMaxMp()) {
					hud.flags[0] = true;
				} else {
					hud.flags[0] = false;
				}
				if (player.flashTriggered) {
					hud.flags[1] = true;
				}
				if (hud.flags[1]) {
					hud.flashTimer++;
					if (hud.flashTimer > 40) {
						hud.flashTimer = 0;
						hud.flags[1] = false;
					}
				}
			}
			return;
		case 1:
			return;
		case 2:
			return;
		case 3:
			resultScroll -= scrollStep;
			// The ending ends only when the text has fully scrolled and at least 10 s have passed,
			// whichever comes later.
			if (resultStartY - resultScroll >= resultHeight
					&& System.currentTimeMillis() - sceneStartTime > 10000L) {
				switchState((byte) 3);
				setPaintState(0);
				resultLines = null;
				System.gc();
			}
			return;
		case 4:
			// The game-over circle grows 30 px a frame up to 340; paintScene shows the text after
			// 50 and the soft keys after 300, from the eleventh frame.
			this.gameOverRadius += 30;
			if (this.gameOverRadius >= 340) {
				this.gameOverRadius = 340;
			}
			return;
		case 6:
			updateSpotlight();
			// updateSpotlight stops the radius at 70; trialTimer counts frames there and is reset
			// to 0 while the circle is still shrinking.
			if (this.spotRadius == 70) {
				this.trialTimer++;
				return;
			}
			this.trialTimer = 0;
			break;
		default:
			break;
		}
	}

	private void paintScene(Graphics graphics) {
		switch (sceneState) {
		case 0:
			drawGame(graphics);
			return;
		case 1:
			return;
		case 2:
			drawGame(graphics);
			switch (menuState) {
			case 0:
				drawPauseMenu(graphics);
				break;
			case 4:
				drawPanel(graphics);
				graphics.setFont(gameFont);
				graphics.setColor(16776192);
				graphics.drawString("当前任务:", 120, this.panelY + 10,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString(QuestManager.title, 120, this.panelY + 30,
						Graphics.HCENTER | Graphics.TOP);
				// The status index matches the first argument of quests.start on stage select: 0
				// kill count, 2 seeds, 4 and 6 player level. The line turns a different colour
				// once the target is reached.
				if (quests.status[0] == 1) {
					if (QuestManager.count >= QuestManager.target) {
						graphics.setColor(65535);
					} else {
						graphics.setColor(16384000);
					}
					graphics.drawString(new StringBuffer().append("杀死敌人数量:")
							.append(QuestManager.count).append("/")
							.append(QuestManager.target).toString(), 120,
							this.panelY + 50, Graphics.HCENTER | Graphics.TOP);
				} else if (quests.status[2] == 1) {
					if (QuestManager.count >= QuestManager.target) {
						graphics.setColor(65535);
					} else {
						graphics.setColor(16384000);
					}
					graphics.drawString(new StringBuffer().append("菩提树种子:")
							.append(QuestManager.count).append("/")
							.append(QuestManager.target).toString(), 120,
							this.panelY + 50, Graphics.HCENTER | Graphics.TOP);
				} else if (quests.status[4] == 1) {
					if (player.level >= QuestManager.target) {
						graphics.setColor(65535);
					} else {
						graphics.setColor(16384000);
					}
					// Levels are stored 0-based and shown 1-based: level 2 with target 4 reads
					// "3/5".
					graphics.drawString(new StringBuffer().append("提升等级:")
							.append(player.level + 1).append("/")
							.append(QuestManager.target + 1).toString(), 120,
							this.panelY + 50, Graphics.HCENTER | Graphics.TOP);
				} else if (quests.status[6] == 1) {
					if (player.level >= QuestManager.target) {
						graphics.setColor(65535);
					} else {
						graphics.setColor(16384000);
					}
					graphics.drawString(new StringBuffer().append("提升等级:")
							.append(player.level + 1).append("/")
							.append(QuestManager.target + 1).toString(), 120,
							this.panelY + 50, Graphics.HCENTER | Graphics.TOP);
				}
				drawBottomBar(graphics, 2);
				break;
			case 5: {
				graphics.setClip(0, 0, 240, 320);
				// Five icons are placed 40 px apart from x 21; the selected one uses the left half
				// of menuImages[1] and the others the right half.
				int top = 320 - menuImages[0].getHeight() >> 1;
				for (int i = 0; i < 5; i++) {
					if (i == menuIndex) {
						ImageUtil.drawRegion(graphics, 0, 0,
								menuImages[1].getWidth() / 2,
								menuImages[1].getHeight(), 21 + menuIndex * 40,
								top, 0, menuImages[1]);
					} else {
						ImageUtil.drawRegion(graphics,
								menuImages[1].getWidth() / 2, 0,
								menuImages[1].getWidth() / 2,
								menuImages[1].getHeight(), 21 + i * 40, top, 0,
								menuImages[1]);
					}
					ImageUtil.drawRegion(graphics,
							i * menuImages[2].getWidth() / 5, 0,
							menuImages[2].getWidth() / 5,
							menuImages[1].getHeight(), 25 + i * 40,
							top + 40 + 3, 0, menuImages[2]);
				}
				graphics.drawImage(menuImages[0], 21, top, Graphics.TOP | Graphics.LEFT);
				drawBottomBar(graphics, 0);
				break;
			}
			case 7:
				drawMusicMenu(graphics);
				break;
			case 8:
				drawHelpMenu(graphics);
				break;
			case 9:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				graphics.drawString("是否返回主菜单", 120, 60,
						Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("确定", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("返回", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			default:
				break;
			}
			return;
		case 3:
			drawResult(graphics);
			return;
		case 4:
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			// The circle has diameter 80 + gameOverRadius and is centred at (120, 160). At 340 the
			// diameter is 420, enough to cover the whole 240x320 screen, whose half-diagonal is
			// 200.
			graphics.fillArc(120 - (80 + this.gameOverRadius) / 2,
					160 - (80 + this.gameOverRadius) / 2,
					80 + this.gameOverRadius, 80 + this.gameOverRadius, 0, 360);
			if (this.gameOverRadius > 50) {
				graphics.setColor(16711680);
				graphics.setFont(gameFont);
				graphics.drawString("游戏结束", 120, 110, Graphics.HCENTER | Graphics.TOP);
				if (this.gameOverRadius > 300) {
					drawSoftKeys(graphics, "再来一次", "返回", 16777215);
				}
			}
			npcs[5].draw(graphics);
			return;
		case 6:
			// The mask only covers its 2r square, so the four fills blacken the screen around it.
			// Moving the square 2 px as the radius drops by 2 keeps the centre at (120, 160): 0 +
			// 120 and 2 + 118.
			graphics.drawRGB(circleMask(this.spotRadius), 0,
					this.spotRadius << 1, this.spotX, this.spotY,
					this.spotRadius << 1, this.spotRadius << 1, true);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, this.spotY);
			graphics.fillRect(0, 0, this.spotX, 320);
			graphics.fillRect(0, this.spotY + (this.spotRadius << 1), 240, 320);
			graphics.fillRect(this.spotX + (this.spotRadius << 1), 0, 240, 320);
			if (this.trialTimer > 30) {
				graphics.setColor(268434432);
				graphics.drawString("试玩结束", 120, 40, Graphics.HCENTER | Graphics.TOP);
				drawBottomBar(graphics, 2);
			}
			return;
		case 7: {
			drawGame(graphics);
			graphics.setFont(gameFont);
			drawBottomBorder(graphics, 320 - mainMenuImages[7].getHeight());
			// The dialog is two font heights above the bottom edge, over the border strip, and its
			// continue marker alternates halves each frame.
			int textY = 320 - (gameFont.getHeight() << 1) + 1;
			drawDialogText(graphics, dialogText, 4, textY - 5, 2, 230, 0, 0,
					16749277);
			graphics.setClip(0, 0, 240, 320);
			ImageUtil.drawRegion(graphics, this.dialogBlinkTick % 2
					* statusImages[8].getWidth() / 2, 0,
					statusImages[8].getWidth() / 2, statusImages[8].getHeight(),
					(240 - statusImages[8].getWidth()) / 2, 260, 0,
					statusImages[8]);
			this.dialogBlinkTick++;
			break;
		}
		default:
			break;
		}
	}

	private static int changeIndex(int value, int min, int max, int key) {
		switch (key) {
		case 1:
		case 4:
			value = value > 0 ? value - 1 : 0;
			break;
		case 2:
		case 8:
			value = value <= 0 ? value + 1 : 1;
			break;
		default:
			break;
		}
		return value;
	}

	private static boolean blinkVisible(int period) {
		// Shows for 3 calls out of every 6; callers advance blinkTimer themselves.
		if (blinkTimer >= 6) {
			blinkTimer = 0;
		}
		if (blinkTimer / 3 % 2 == 0) {
			return true;
		}
		return false;
	}

	// sorts (score, name index) pairs by score, highest first
	private static void sortScores(int[] pairs) {
		// Selection sort over (score, index) pairs, highest first, moving the index along with its
		// score: {5, 0, 9, 1} becomes {9, 1, 5, 0}.
		int count = pairs.length / 2;
		for (int i = 0; i < count - 1; i++) {
			int best = i;
			for (int j = i + 1; j < count; j++) {
				if (pairs[j << 1] > pairs[best << 1]) {
					best = j;
				}
			}
			if (best > i) {
				int score = pairs[i << 1];
				int index = pairs[(i << 1) + 1];
				pairs[i << 1] = pairs[best << 1];
				pairs[(i << 1) + 1] = pairs[(best << 1) + 1];
				pairs[best << 1] = score;
				pairs[(best << 1) + 1] = index;
			}
		}
	}

	private void drawMenuBackground(Graphics graphics) {
		drawTitle(graphics);
		// A full-screen block of the teal colour at alpha overlayAlpha (100) dims the title art
		// behind the help and about screens.
		int[] pixels = new int[76800];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = overlayAlpha << 24 | 0x348393;
		}
		graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
		graphics.drawImage(titleImages[0], 25, 70, Graphics.TOP | Graphics.LEFT);
		ImageUtil.drawRegion(graphics, 0, 0, titleImages[0].getWidth(),
				titleImages[0].getHeight(), 25 + titleImages[0].getWidth(), 70,
				1, titleImages[0]);
	}

	private void drawTitle(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(mainMenuImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
		if (visibleParticles < particleData.length) {
			// Particles are released one at a time, a new one every 20 frames, until all 20 are
			// moving.
			if (++particleTick % 20 == 0) {
				visibleParticles++;
			}
		} else {
			visibleParticles = particleData.length;
			particleTick = 0;
		}
		int count = visibleParticles;
		for (int i = 0; i < count; i++) {
			if (particleData[i][0] == 1) {
				particleData[i][particleX] += particleData[i][particleDx];
				particleData[i][particleY] += particleData[i][particleDy];
				// A particle reverses direction on an axis once it is more than 20 px outside the
				// 240x320 screen on that axis.
				if (particleData[i][particleX] < -20
						|| particleData[i][particleX] > 260) {
					particleData[i][particleDx] = -particleData[i][particleDx];
				}
				if (particleData[i][particleY] < -20
						|| particleData[i][particleY] > 340) {
					particleData[i][particleDy] = -particleData[i][particleDy];
				}
				int x = particleData[i][particleX];
				int y = particleData[i][particleY];
				// sparkleTick is shared and advances once per particle drawn, so particles show
				// different phases of the 21-step twinkle: image 8, then 9, 10 and 9 again.
				if (++sparkleTick > 20) {
					sparkleTick = 0;
				}
				if (sparkleTick <= 5) {
					graphics.drawImage(mainMenuImages[8], x, y, Graphics.TOP | Graphics.LEFT);
				} else if (sparkleTick <= 10) {
					graphics.drawImage(mainMenuImages[9], x - 3, y - 3,
							Graphics.TOP | Graphics.LEFT);
				} else if (sparkleTick <= 15) {
					graphics.drawImage(mainMenuImages[10], x - 5, y - 5,
							Graphics.TOP | Graphics.LEFT);
				} else if (sparkleTick <= 20) {
					graphics.drawImage(mainMenuImages[9], x - 3, y - 3,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (paintState == 0) {
			drawBottomBorder(graphics, 320 - mainMenuImages[7].getHeight());
			// arrowOffset runs 0..5; / 3 * 3 turns it into a 0 or 3 px jiggle, moving the two
			// arrows in and out.
			graphics.drawImage(mainMenuImages[2], 22 + arrowOffset / 3 * 3,
					280, Graphics.TOP | Graphics.LEFT);
			ImageUtil.drawRegion(graphics, 0, 0, mainMenuImages[2].getWidth(),
					mainMenuImages[2].getHeight(), 175 - arrowOffset / 3 * 3,
					280, 1, mainMenuImages[2]);
			graphics.setClip(0, 0, 240, 320);
			// mainMenuImages[0] holds six stacked labels, one per title menu item, and menuIndex
			// selects one.
			ImageUtil.drawRegion(graphics, 0, menuIndex
					* (mainMenuImages[0].getHeight() / 6),
					mainMenuImages[0].getWidth(),
					mainMenuImages[0].getHeight() / 6,
					240 - mainMenuImages[0].getWidth() >> 1, 280, 0,
					mainMenuImages[0]);
			if (arrowOffset < 5) {
				arrowOffset++;
				return;
			}
			arrowOffset = 0;
		}
	}

	private static void drawBottomBorder(Graphics graphics, int y) {
		for (int i = 0; i < 6; i++) {
			if (i % 2 == 0) {
				graphics.drawImage(mainMenuImages[7],
						i * mainMenuImages[7].getWidth(), y, Graphics.TOP | Graphics.LEFT);
			} else {
				ImageUtil.drawRegion(graphics, 0, 0,
						mainMenuImages[7].getWidth(),
						mainMenuImages[7].getHeight(),
						i * mainMenuImages[7].getWidth(), y, 1,
						mainMenuImages[7]);
			}
		}
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawGame(Graphics graphics) {
		try {
			MapRenderer.paint(graphics);
			if (fadeDone) {
				// startFlash sets the period to 1, so every frame of a flash is painted white;
				// updateFlash ends it once the timer passes 2.
				if (flashActive && flashTimer % flashPeriod == 0) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 240, 320);
				}
				// The render lists hold 118 entries: the player and every pooled object.
				renderCount = 0;
				// The player always takes slot 0, so the list is never empty.
				addRenderItem(0, player.index, 0, player.posY);
				renderCount++;
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].isActive()) {
						addRenderItem(renderCount, enemies[i].index, 1,
								enemies[i].y);
						renderCount++;
					}
				}
				for (int i = 0; i < archers.length; i++) {
					if (archers[i].isActive()) {
						addRenderItem(renderCount, archers[i].index, 2,
								archers[i].posY);
						renderCount++;
					}
				}
				for (int i = 0; i < turrets.length; i++) {
					if (turrets[i].isActive()) {
						addRenderItem(renderCount, turrets[i].index, 4,
								turrets[i].posY);
						renderCount++;
					}
				}
				for (int i = 0; i < npcs.length; i++) {
					if (npcs[i].isActive()) {
						addRenderItem(renderCount, npcs[i].id, 6,
								npcs[i].y);
						renderCount++;
					}
				}
				for (int i = 0; i < bosses.length; i++) {
					if (bosses[i].isActive()) {
						addRenderItem(renderCount, bosses[i].index, 7,
								bosses[i].posY);
						renderCount++;
					}
				}
				for (int i = 0; i < effects.length; i++) {
					if (effects[i].isActive()) {
						addRenderItem(renderCount, i, 8, effects[i].posY);
						renderCount++;
					}
				}
				renderTotal = renderCount;
				// sort by depth so lower objects are drawn on top
				while (--renderCount != 0) {
					for (int i = 0; i < renderCount; i++) {
						if (renderDepth[i] >= renderDepth[i + 1]) {
							int kind = renderKind[i];
							renderKind[i] = renderKind[i + 1];
							renderKind[i + 1] = kind;
							int index = renderIndex[i];
							renderIndex[i] = renderIndex[i + 1];
							renderIndex[i + 1] = index;
							int depth = renderDepth[i];
							renderDepth[i] = renderDepth[i + 1];
							renderDepth[i + 1] = depth;
						}
					}
				}
				try {
					for (int i = 0; i < renderTotal; i++) {
						switch (renderKind[i]) {
						case 0:
							player.paint(graphics);
							break;
						case 1:
							// While quests.hidden is set, enemies, archers, turrets and effects
							// are not drawn; bosses are not drawn during a white flash.
							if (!quests.hidden) {
								enemies[renderIndex[i]].paint(graphics);
							}
							break;
						case 2:
							if (!quests.hidden) {
								archers[renderIndex[i]].paint(graphics);
							}
							break;
						case 4:
							if (!quests.hidden) {
								turrets[renderIndex[i]].paint(graphics);
							}
							break;
						case 6:
							npcs[renderIndex[i]].draw(graphics);
							break;
						case 7:
							if (!flashActive) {
								bosses[renderIndex[i]].paint(graphics);
							}
							break;
						case 8:
							if (!quests.hidden) {
								effects[renderIndex[i]].paint(graphics);
							}
							break;
						default:
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				particles.paint(graphics);
			}
			if (!fadeDone) {
				return;
			}
			for (int i = 0; i < spawners.length; i++) {
				if (spawners[i].isActive()) {
					spawners[i].paint(graphics);
				}
			}
			if (stageIndex == 4) {
				EffectOverlay.paint(graphics, 16777215);
			}
			try {
				if (player.combo > 1) {
					String comboText = new StringBuffer().append(player.combo)
							.toString();
					ImageUtil.drawNumber(graphics, comboText, 35, 32, comboX,
							comboY, 0, lianjiImages[0], 2);
					if (0 < comboLayout.length / 3 - 1) {
						graphics.setClip(0, 0, 240, 320);
					}
					graphics.drawImage(lianjiImages[1], 187, 75, Graphics.TOP | Graphics.LEFT);
					// The counter slides 30 px a frame from 125 and is pinned at 185 as soon as
					// the text would pass x 185: one digit goes 125 → 155 → 185.
					comboX += 30;
					if (30 + comboX + comboText.length() * 35 > 185) {
						comboX = 185;
					}
				}
			} catch (Exception e) {
			}
			if (!InputHandler.isActive()) {
				int step = 0;
				try {
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(statusImages[4], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawImage(statusImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					// Bar widths scale to fixed pixel lengths: HP to 63 (50 of 100 HP gives 31),
					// MP to 53, and rage to 32 through the shift by 5.
					ImageUtil.drawRegion(graphics, 0, 0, player.getHp() * 63
							/ player.getMaxHp(), 6, 91, 17, 0, statusImages[3]);
					step = 3;
					ImageUtil.drawRegion(graphics, 0, 6, player.getMp() * 53
							/ player.getMaxMp(), 6, 91, 33, 0, statusImages[3]);
					// A full MP bar flashes white for 2 frames out of every 4.
					if (player.getMp() == player.getMaxMp()) {
						this.mpBlinkTick++;
						graphics.setColor(16777215);
						if (this.mpBlinkTick < 2) {
							graphics.fillRect(91, 33, 53, 6);
						}
						if (this.mpBlinkTick >= 4) {
							this.mpBlinkTick = 0;
						}
					}
					step = 1;
					ImageUtil.drawRegion(graphics, 0, 12,
							(player.getRage() << 5) / player.getMaxRage(), 9,
							91, 49, 0, statusImages[3]);
					graphics.setClip(0, 0, 240, 320);
					graphics.setFont(gameFont);
					graphics.setColor(16711680);
					ImageUtil.drawDigits(graphics, new StringBuffer()
							.append(player.getGold()).toString(), 6, 7, 111, 3,
							statusImages[1], false);
					ImageUtil.drawDigits(graphics, new StringBuffer()
							.append(player.getSkillLevel() + 1).toString(), 6, 7,
							106, 50, statusImages[1], true);
					graphics.drawImage(statusImages[2], 120,
							320 - statusImages[2].getHeight(), Graphics.HCENTER | Graphics.TOP);
					if (bossBarVisible) {
						// The dark fill is the whole bar and the light fill covers the remaining
						// 227 - width: damage 300 of 1000 gives width 68 and 159 px left. Damage
						// or hits at the maximum empty it.
						this.bossBarWidth = 227 * bossDamage / bossMaxHp;
						if (bossDamage >= bossMaxHp || bossHits >= bossMaxHp) {
							this.bossBarWidth = 227;
						}
						graphics.setColor(16776192);
						graphics.drawString(this.bossNames[stageIndex], 5, 260,
								Graphics.TOP | Graphics.LEFT);
						graphics.setColor(16768392);
						graphics.drawRect(5, 280, 230, 7);
						graphics.setColor(327680);
						graphics.drawRect(6, 281, 228, 5);
						graphics.setColor(11602688);
						graphics.fillRect(7, 282, 227, 4);
						graphics.setColor(14519347);
						graphics.fillRect(7, 282, 227 - this.bossBarWidth, 4);
					}
				} catch (Exception e) {
					System.out.println(new StringBuffer().append("starerror =")
							.append(e).append("debug=")
							.append(step).toString());
				}
			}
			if (showForward && !InputHandler.isActive()) {
				drawForwardArrow(graphics);
			}
			drawEdgeFlash(graphics);
			if (!InputHandler.isActive()) {
				drawBaoji();
			}
			if (promptIcon >= 0) {
				drawBlinkHint(graphics, player.posX - cameraX, 160, promptIcon);
			}
			if (tutorialIcon >= 0) {
				drawBlinkHint(graphics, 80, 160, tutorialIcon);
			}
			if (quests.status[0] == 1 && !InputHandler.isActive()) {
				graphics.setColor(65535);
				graphics.drawString(new StringBuffer().append("杀死敌人数量:")
						.append(QuestManager.count).append("/")
						.append(QuestManager.target).toString(), 5, 80,
						Graphics.TOP | Graphics.LEFT);
			} else if (quests.status[2] == 1 && !InputHandler.isActive()) {
				graphics.setColor(65535);
				graphics.drawString(new StringBuffer().append("菩提树种子:")
						.append(QuestManager.count).append("/")
						.append(QuestManager.target).toString(), 5, 80,
						Graphics.TOP | Graphics.LEFT);
			} else if (quests.status[4] == 1 && !InputHandler.isActive()) {
				graphics.setColor(65535);
				graphics.drawString(new StringBuffer().append("提升等级:")
						.append(player.level + 1).append("/")
						.append(QuestManager.target + 1).toString(), 5, 80,
						Graphics.TOP | Graphics.LEFT);
			} else if (quests.status[6] == 1 && !InputHandler.isActive()) {
				graphics.setColor(65535);
				graphics.drawString(new StringBuffer().append("提升等级:")
						.append(player.level + 1).append("/")
						.append(QuestManager.target + 1).toString(), 5, 80,
						Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append("gameDefaultDraw error =").append(e)
					.toString());
		}
	}

	/**
	 * Builds an edgeWidth×320 red gradient once, with alpha falling left to right; with edgeWidth
	 * 20, column 10 has 255 − 127 = 128. It is drawn at each screen edge with mirror and rotation
	 * transforms and moves outward one pixel per frame.
	 */
	private static void drawEdgeFlash(Graphics graphics) {
		if (edgeFlashActive) {
			if (edgeTimer > 0) {
				if (edgeImage == null) {
					int[] pixels = new int[edgeWidth * 320];
					for (int row = 0; row < 320; row++) {
						if (row == 0) {
							for (int col = 0; col < edgeWidth; col++) {
								pixels[col + row * edgeWidth] = (255 - col * 255 / edgeWidth & 0xff) << 24
										| 197 << 16;
							}
						} else {
							// Every row repeats row 0, so the alpha gradient runs only across the
							// width.
							System.arraycopy(pixels, 0, pixels, row * edgeWidth,
									edgeWidth);
						}
					}
					edgeImage = Image.createRGBImage(pixels, edgeWidth, 320, true);
				}
				graphics.setClip(0, 0, 240, 320);
				// With MIDP transforms, 0 draws the strip at the left edge, 2 mirrors it for the
				// right edge, and 5 and 7 rotate it for the top and bottom edges.
				graphics.drawRegion(edgeImage, 0, 0, edgeWidth, 320, 0,
						edgeTimer - edgeWidth, 0, 0);
				graphics.drawRegion(edgeImage, 0, 0, edgeWidth, 320, 2,
						240 - edgeTimer, 0, 0);
				graphics.drawRegion(edgeImage, 0, 0, edgeWidth, 320, 5, 0,
						edgeTimer - edgeWidth, 0);
				graphics.drawRegion(edgeImage, 0, 0, edgeWidth, 320, 7, 0,
						320 - edgeTimer, 0);
				edgeTimer--;
				return;
			}
			// After edgeWidth frames the flash ends and the timer is rearmed for the next trigger.
			edgeFlashActive = false;
			edgeTimer = edgeWidth;
		}
	}

	private static void drawSoftKeys(Graphics graphics, String left,
			String right, int color) {
		graphics.setFont(gameFont);
		graphics.setClip(0, 0, 240, 320);
		if (left != null) {
			graphics.setColor(0);
			// Each label is drawn first in black one pixel down and right, as a shadow under the
			// white text.
			graphics.drawString(left, 6, 316, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(16777215);
			graphics.drawString(left, 5, 315, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			graphics.setColor(0);
			graphics.drawString(right, 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.setColor(16777215);
			graphics.drawString(right, 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void drawBottomBar(Graphics graphics, int type) {
		graphics.setClip(0, 0, 240, 320);
		switch (type) {
		// Type 0 falls through into type 2 and draws both buttons; type 1 draws only the left one
		// and type 2 only the right.
		case 0:
			graphics.drawImage(buttonImages[0], 0,
					320 - buttonImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
		case 2:
			graphics.drawImage(buttonImages[1],
					240 - buttonImages[1].getWidth(),
					320 - buttonImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			graphics.drawImage(buttonImages[0], 0,
					320 - buttonImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
			return;
		default:
			break;
		}
	}

	private static void addRenderItem(int slot, int index, int kind, int depth) {
		renderIndex[slot] = index;
		renderKind[slot] = kind;
		renderDepth[slot] = depth;
	}

	private void drawResult(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(gameFont);
		graphics.setColor(16777215);
		graphics.drawString("\u6e38\u620f\u80dc\u5229", 120, 3, Graphics.HCENTER | Graphics.TOP);
		// The clip keeps scrolling lines below the title row, between y 30 and 310; lines are
		// spaced two font heights apart.
		graphics.setClip(0, 30, 240, 280);
		graphics.setColor(16777215);
		for (int i = 0; i < resultLines.length; i++) {
			graphics.drawString(resultLines[i], 10,
					resultScroll + i * (gameFont.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
		}
		drawSoftKeys(graphics, null, "返回", 16777215);
	}

	private void drawPanel(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		// The same image is drawn four times in a 2x2 grid with transforms 0 to 3 to build the
		// whole panel.
		graphics.drawImage(menuBackground, this.panelX, this.panelY, Graphics.TOP | Graphics.LEFT);
		ImageUtil.drawRegion(graphics, 0, 0, menuBackground.getWidth(),
				menuBackground.getHeight(),
				this.panelX + menuBackground.getWidth(), this.panelY, 1,
				menuBackground);
		ImageUtil.drawRegion(graphics, 0, 0, menuBackground.getWidth(),
				menuBackground.getHeight(), this.panelX,
				this.panelY + menuBackground.getHeight(), 2, menuBackground);
		ImageUtil.drawRegion(graphics, 0, 0, menuBackground.getWidth(),
				menuBackground.getHeight(),
				this.panelX + menuBackground.getWidth(),
				this.panelY + menuBackground.getHeight(), 3, menuBackground);
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawPauseMenu(Graphics graphics) {
		drawPanel(graphics);
		// Rows are 28 px apart from 47 px below the panel top. Each row is an image plus its
		// transformed copy, and the label is one third of menuTextImage. The pointer is drawn at x
		// + 72.
		int x = 120 - menuImages[0].getWidth();
		int y = this.panelY + 47;
		for (int i = 0; i < this.pauseMenuItems.length; i++) {
			if (i == this.pauseMenuIndex) {
				graphics.drawImage(menuImages[1], x, y + i * 28, Graphics.TOP | Graphics.LEFT);
				ImageUtil.drawRegion(graphics, 0, 0, menuImages[1].getWidth(),
						menuImages[1].getHeight(), x + menuImages[1].getWidth(),
						y + i * 28, 1, menuImages[1]);
				ImageUtil.drawRegion(graphics, 0,
						i * (menuTextImage.getHeight() / 3),
						menuTextImage.getWidth(), menuTextImage.getHeight() / 3,
						x + 18, y + i * 28 + 5, 0, menuTextImage);
			} else {
				graphics.drawImage(menuImages[0], x, y + i * 28, Graphics.TOP | Graphics.LEFT);
				ImageUtil.drawRegion(graphics, 0, 0, menuImages[0].getWidth(),
						menuImages[0].getHeight(), x + menuImages[0].getWidth(),
						y + i * 28, 1, menuImages[0]);
				graphics.setClip(0, 0, 240, 320);
				ImageUtil.drawRegion(graphics, 0,
						i * (menuTextImage.getHeight() / 3),
						menuTextImage.getWidth(), menuTextImage.getHeight() / 3,
						x + 18, y + i * 28 + 5, 0, menuTextImage);
			}
		}
		graphics.drawImage(menuImages[2], x + 72,
				y + this.pauseMenuIndex * 28 + 12, Graphics.TOP | Graphics.LEFT);
		drawBottomBar(graphics, 0);
	}

	private void drawHelpMenu(Graphics graphics) {
		drawPanel(graphics);
		graphics.setFont(gameFont);
		graphics.setColor(16776192);
		for (int i = 0; i < linesPerPage; i++) {
			// Page menuScroll shows lines menuScroll * 9 through menuScroll * 9 + 8, 20 px apart,
			// and skips indices past the end.
			if (i + this.menuScroll * linesPerPage <= helpLines.length - 1) {
				graphics.drawString(helpLines[i + this.menuScroll * linesPerPage],
						this.panelX + 10, this.panelY + 10 + i * 20, Graphics.TOP | Graphics.LEFT);
			}
		}
		drawBottomBar(graphics, 2);
	}

	private void drawMusicMenu(Graphics graphics) {
		drawPanel(graphics);
		graphics.setFont(gameFont);
		graphics.setColor(16776192);
		graphics.drawString("音乐设置", 120, this.panelY + 10, Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < 2; i++) {
			ImageUtil.drawRegion(graphics, 0,
					i * mainMenuImages[4].getHeight() / 2,
					mainMenuImages[4].getWidth(),
					mainMenuImages[4].getHeight() / 2,
					240 - mainMenuImages[4].getWidth() >> 1, 125 + i * 52, 0,
					mainMenuImages[4]);
		}
		// The highlight image covers the option at index musicOption; the two options are 52 px
		// apart.
		ImageUtil.drawRegion(graphics, 0,
				this.musicOption * mainMenuImages[5].getHeight() / 2,
				mainMenuImages[5].getWidth(), mainMenuImages[5].getHeight() / 2,
				240 - mainMenuImages[4].getWidth() >> 1,
				125 + this.musicOption * 52, 0, mainMenuImages[5]);
		drawBottomBar(graphics, 2);
	}

	protected final void hideNotify() {
		// The name form is the game's own screen, not an interruption.
		if (gameState != 6 && !SplashCanvas.running && sceneState != 8) {
			for (int i = 0; i < soundPlayer.loaded.length; i++) {
				if (soundPlayer.loaded[i]) {
					soundPlayer.stop(i, false);
				}
			}
			if (gameState == 4 && sceneState == 0) {
				setSceneState(5);
			}
			stateBeforePause = gameState;
			switchState((byte) 6);
		}
	}

	protected final void showNotify() {
		// The music is resumed at once; returning to play waits for a key on the pause screen.
		if (soundPlayer.loaded[soundSlot]) {
			soundPlayer.play(soundSlot);
		}
		if (gameState == 4 && sceneState == 5) {
			setSceneState(0);
		}
	}

	public static boolean isKeyHit(int key) {
		// Matches only when the last pressed key is exactly this bit, then consumes it, so
		// `isKeyHit(a) || isKeyHit(b)` tests both keys and a press acts once.
		if (keyState == key) {
			keyState = 0;
			return true;
		}
		return false;
	}

	public static boolean isKeyHeld(int key) {
		if ((keyHeldMask & key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isAnyKeyHit() {
		if (keyState != 0) {
			return true;
		}
		return false;
	}

	protected final void keyPressed(int keyCode) {
		try {
			int key = mapKey(keyCode);
			keyState = key;
			keyPressedMask |= key;
			keyHeldMask |= key;
			this.frameDone = false;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("keypressed ex  = ")
					.append(e).toString());
		}
	}

	protected final void keyReleased(int keyCode) {
		try {
			int key = mapKey(keyCode);
			// Clearing keyState here means a press is only seen if the loop checks it before the
			// key is released.
			keyHeldMask &= ~key;
			keyState = 0;
		} catch (Exception e) {
		}
	}

	// converts a key code into the game's key bit mask
	private int mapKey(int keyCode) {
		// Bits: 2/8/4/6 give 1/2/4/8 (up, down, left, right), 5 → 16, 0 → 32, 1 → 64, 3 → 128, 7 →
		// 256, 9 → 512, * → 1024, # → 2048. Codes -6 and -7 give the bits the menus use as the
		// left and right soft keys.
		if (keyCode == KEY_NUM5) {
			return 16;
		}
		if (keyCode == KEY_NUM0) {
			return 32;
		}
		if (keyCode == -6) {
			return 4096;
		}
		if (keyCode == -7) {
			return 8192;
		}
		if (keyCode == KEY_NUM2) {
			return 1;
		}
		if (keyCode == KEY_NUM8) {
			return 2;
		}
		if (keyCode == KEY_NUM4) {
			return 4;
		}
		if (keyCode == KEY_NUM6) {
			return 8;
		}
		if (keyCode == KEY_NUM1) {
			return 64;
		}
		if (keyCode == KEY_NUM3) {
			return 128;
		}
		if (keyCode == KEY_NUM7) {
			return 256;
		}
		if (keyCode == KEY_NUM9) {
			return 512;
		}
		if (keyCode == KEY_STAR) {
			return 1024;
		}
		if (keyCode == KEY_POUND) {
			return 2048;
		}
		// Fallback through the MIDP game actions. Any other key maps to 0 and so never sets a held
		// bit.
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case DOWN:
			return 2;
		case FIRE:
			return 16;
		default:
			return 0;
		}
	}

	protected final void paint(Graphics graphics) {
		switch (gameState) {
		case 0:
			drawSplash(graphics);
			break;
		case 1:
			drawSplash(graphics);
			graphics.drawImage(musicSetImage, 120,
					320 - musicSetImage.getHeight(), Graphics.HCENTER | Graphics.TOP);
			break;
		case 2:
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16776192);
			graphics.drawString("INTRO!", 120, 40, Graphics.HCENTER | Graphics.TOP);
			break;
		case 3:
			switch (paintState) {
			case 0:
				drawTitle(graphics);
				break;
			case 3:
				this.titleMenu.draw(graphics);
				break;
			case 4:
				drawMenuBackground(graphics);
				ImageUtil.drawRegion(graphics, 0,
						3 * mainMenuImages[0].getHeight() / 6,
						mainMenuImages[0].getWidth(),
						mainMenuImages[0].getHeight() / 6,
						(240 - mainMenuImages[0].getWidth()) / 2, 20, 0,
						mainMenuImages[0]);
				graphics.setFont(gameFont);
				for (int i = 0; i < linesPerPage; i++) {
					if (i + this.menuScroll * linesPerPage <= helpLines.length - 1) {
						graphics.setColor(16777215);
						graphics.drawString(helpLines[i + this.menuScroll
								* linesPerPage], 35, 80 + i * 20, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(0);
						graphics.drawString(helpLines[i + this.menuScroll
								* linesPerPage], 36, 81 + i * 20, Graphics.TOP | Graphics.LEFT);
					}
				}
				if (blinkVisible(3)) {
					if (this.menuScroll > 0) {
						drawArrow(graphics, 120, 60, 0, 13943916);
					}
					if (this.menuScroll != pageCount - 1) {
						drawArrow(graphics, 120, 280, 1, 13943916);
					}
				}
				blinkTimer++;
				drawBottomBar(graphics, 2);
				break;
			case 5:
				drawMenuBackground(graphics);
				ImageUtil.drawRegion(graphics, 0,
						4 * mainMenuImages[0].getHeight() / 6,
						mainMenuImages[0].getWidth(),
						mainMenuImages[0].getHeight() / 6,
						(240 - mainMenuImages[0].getWidth()) / 2, 20, 0,
						mainMenuImages[0]);
				graphics.setFont(gameFont);
				graphics.setColor(0);
				for (int i = 0; i < aboutLines.length; i++) {
					graphics.drawString(aboutLines[i], 120,
							85 + i * gameFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
				}
				drawBottomBar(graphics, 2);
				break;
			case 11:
				drawMenuBackground(graphics);
				if (this.sliding) {
					this.slideTick++;
					if (this.slideTick % 3 == 0) {
						this.slideFrame++;
						if (this.slideFrame == 3) {
							this.slideFrame = 0;
							this.slideTick = 0;
							this.sliding = false;
						}
					}
				}
				drawBottomBar(graphics, 0);
				break;
			case 12:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				for (int i = 0; i < this.stagePositions.length; i++) {
					if (i == selectedStage) {
						ImageUtil.drawRegion(graphics, 0,
								i * selectImages[1].getHeight() / 5,
								selectImages[1].getWidth(),
								selectImages[1].getHeight() / 5,
								240 - selectImages[1].getWidth() >> 1,
								100 + i * 30, 0, selectImages[1]);
					} else {
						ImageUtil.drawRegion(graphics, 0,
								i * selectImages[0].getHeight() / 5,
								selectImages[0].getWidth(),
								selectImages[0].getHeight() / 5,
								240 - selectImages[0].getWidth() >> 1,
								100 + i * 30, 0, selectImages[0]);
					}
				}
				graphics.drawImage(selectImages[2], 35, 85 + selectedSlot * 30,
						Graphics.HCENTER | Graphics.TOP);
				drawBottomBar(graphics, 0);
				break;
			default:
				break;
			}
			break;
		case 4:
			paintScene(graphics);
			break;
		case 6:
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16776192);
			graphics.drawString("暂停中，按任意键继续", 120, 160,
					Graphics.HCENTER | Graphics.TOP);
			break;
		case 7:
			// Loading the title uses a plain white bar whose width is 1.2 px per progress point,
			// reaching 240 at 200.
			if (LoadingScreen.targetState == 3) {
				try {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					graphics.setFont(gameFont);
					graphics.setColor(16777215);
					graphics.fillRect(0, 280, 1200 * loadProgress / 1000, 5);
					graphics.setClip(0, 0, 240, 320);
					graphics.drawString(new StringBuffer().append(
							100 * loadProgress / 200).append("%").toString(),
							120, 255, Graphics.HCENTER | Graphics.TOP);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			drawLoading(graphics);
			break;
		default:
			break;
		}
		if (++frameCounter > 1000) {
			frameCounter = 0;
		}
		this.resourceLoader.paint(graphics);
		if (fadingIn) {
			// The post-load overlay fades out by 25 per frame from 255, clearing in 11 frames.
			if ((fadeAlpha -= 25) <= 0) {
				fadeFlag = false;
				fadingIn = false;
				fadeAlpha = 0;
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.drawRGB(overlayPixels(), 0, 240, 0, 0, 240, 320, true);
		}
		byte target = this.nextPaintState;
		graphics.setClip(0, 0, 240, 320);
		// Fade-out and fade-in overlays are drawn last, above every screen, and the splash canvas
		// goes above them.
		if (!this.fadeOutFinished) {
			drawFadeOut(graphics, 0, 0, 240, 320, target);
		}
		if (!this.fadeInFinished) {
			drawFadeIn(graphics, 0, 0, 240, 320);
		}
		graphics.setClip(0, 0, 240, 320);
		if (this.splashScreen != null) {
			this.splashScreen.paint(graphics);
		}
	}

	public static int getFrameCounter() {
		return frameCounter;
	}

	private static void updateCamera(int speed) {
		int x = cameraX;
		cameraSpeed = 0;
		if (aliveEnemies <= 0 && !hasActiveSpawnRow()) {
			mapLeft = 0;
			mapRight = MapRenderer.getWidth();
			showForward = true;
		} else {
			int[] bounds = mapBounds[stageBase[stageIndex][stepIndex]];
			for (int i = 0; i < bounds.length; i++) {
				if (i + 1 < bounds.length && cameraX >= bounds[i]
						&& cameraX < bounds[i + 1]) {
					mapLeft = bounds[i];
					mapRight = bounds[i + 1];
				}
			}
			showForward = false;
		}
		if (!player.isRunning()) {
			if (player.direction == 0) {
				if (player.posX - cameraX < 120) {
					cameraSpeed = speed;
					x += speed;
				}
			} else if (cameraX + 240 - player.posX < 120) {
				cameraSpeed = speed;
				x += speed;
			}
		} else if (player.runDirection == 0) {
			if (player.posX - cameraX < 150) {
				cameraSpeed = -4;
				x -= 4;
			}
		} else if (cameraX + 240 - player.posX < 150) {
			cameraSpeed = 4;
			x += 4;
		}
		if (x <= mapLeft) {
			x = mapLeft;
			cameraSpeed = 0;
		} else if (x >= mapRight - 240) {
			x = mapRight - 240;
			cameraSpeed = 0;
		}
		cameraX = x;
		if (cameraX < 0) {
			cameraX = 0;
			cameraSpeed = 0;
			return;
		}
		if (cameraX + 240 > MapRenderer.getWidth()) {
			cameraX = MapRenderer.getWidth() - 240;
			cameraSpeed = 0;
		}
	}

	public static boolean canMoveTo(int x, int dx) {
		if (dx > 0) {
			if (x + dx > mapRight) {
				return false;
			}
		} else if (dx < 0 && x + dx < mapLeft) {
			return false;
		}
		return true;
	}

	public static boolean isInView(int y) {
		viewTop = MapRenderer.getTop();
		viewBottom = viewTop + MapRenderer.getHeight();
		if (y >= viewTop && y <= viewBottom) {
			return true;
		}
		return false;
	}

	public final void run() {
		while (running) {
			try {
				long baseTime = System.currentTimeMillis();
				if (!SplashCanvas.running) {
					switch (gameState) {
					case 1:
						// Left soft or key 5 turns music on at full volume and right soft mutes
						// it; either way the splash shows and the title loads.
						if (isKeyHit(4096) || isKeyHit(16)) {
							soundPlayer.play(soundSlot);
							musicVolume = 100;
							soundPlayer.setVolume(soundSlot, musicVolume);
							this.musicOption = 0;
							this.splashScreen = new SplashCanvas(
									MyMIDlet.instance, this);
							SplashCanvas.running = true;
							new LoadingScreen().start((byte) 3);
							gameState = 7;
							loadState = 1;
						} else if (isKeyHit(8192)) {
							this.musicOption = 1;
							soundPlayer.setVolume(soundSlot, 0);
							musicVolume = 0;
							this.splashScreen = new SplashCanvas(
									MyMIDlet.instance, this);
							SplashCanvas.running = true;
							new LoadingScreen().start((byte) 3);
							gameState = 7;
							loadState = 1;
						}
						break;
					case 2:
						if (isAnyKeyHit()) {
							keyState = 0;
							keyHeldMask = 0;
							keyPressedMask = 0;
							// Any key leaves the intro for the title menu and starts a fade from
							// black.
							switchState((byte) 3);
							this.fadeOutFinished = false;
							this.nextPaintState = 0;
						}
						break;
					case 3:
						switch (paintState) {
						case 0:
							if (isKeyHit(4)) {
								// The six title items wrap around in both directions.
								menuIndex = menuIndex != 0 ? menuIndex - 1 : 5;
								break;
							}
							if (isKeyHit(8)) {
								menuIndex = menuIndex != 5 ? menuIndex + 1 : 0;
								break;
							}
							if (!isKeyHit(4096) && !isKeyHit(16)) {
								break;
							}
							switch (menuIndex) {
							case 0:
								// New game resets the run, unlocks only the first stage, clears
								// every quest status and fades to stage select.
								this.fadeOutFinished = false;
								resetGame();
								playerList.removeAllElements();
								this.nextPaintState = 12;
								for (int i = 0; i < stageUnlocked.length; i++) {
									stageUnlocked[i] = 0;
								}
								stageUnlocked[0] = 1;
								for (int i = 0; i < quests.status.length; i++) {
									quests.status[i] = 0;
								}
								break;
							case 1:
								// Continue loads the save, data and settings. It enters play only
								// if the save loaded, topping lives back up to 3 when one or none
								// remained.
								this.loadSucceeded = ResourceLoader.loadGame();
								ResourceLoader.loadData();
								ResourceLoader.loadSettings();
								resetSpotlight();
								resetBattle();
								restartPending = true;
								inputLocked = false;
								stepIndex = 0;
								player.setMp(player.getMaxMp());
								bossDamage = 0;
								bossHits = 0;
								bossBarVisible = false;
								quests.reset();
								if (this.loadSucceeded) {
									if (lives <= 1) {
										lives = 3;
									}
									setSceneState(0);
									switchState((byte) 4);
								}
								break;
							case 2:
								// Clearing running ends the loop, and run() then exits the MIDlet.
								running = false;
								this.titleMenu.setState(3);
								break;
							case 3:
								this.fadeOutFinished = false;
								this.nextPaintState = 4;
								this.menuScroll = 0;
								break;
							case 4:
								this.fadeOutFinished = false;
								this.nextPaintState = 5;
								break;
							case 5:
								this.titleMenu.setState(2);
								setPaintState(3);
								break;
							default:
								break;
							}
							break;
						case 3:
							this.titleMenu.handleInput();
							break;
						case 4:
							if (isKeyHit(1)) {
								this.menuScroll = this.menuScroll != 0 ? this.menuScroll - 1
										: 0;
								break;
							}
							if (isKeyHit(2)) {
								this.menuScroll = this.menuScroll != pageCount - 1 ? this.menuScroll + 1
										: pageCount - 1;
								break;
							}
							if (isKeyHit(8192)) {
								this.fadeOutFinished = false;
								this.nextPaintState = 0;
							}
							break;
						case 5:
							if (isKeyHit(8192)) {
								this.fadeOutFinished = false;
								this.nextPaintState = 0;
							}
							break;
						case 11:
							// Input waits while the slide animation plays: paint advances a frame
							// every 3 paints and stops after 3 frames, 9 paints in all.
							if (!this.sliding) {
								if (isKeyHit(4)) {
									this.chapterCursor = this.chapterCursor != 0 ? this.chapterCursor - 1
											: 2;
									this.sliding = true;
								} else if (isKeyHit(8)) {
									this.chapterCursor = this.chapterCursor != 2 ? this.chapterCursor + 1
											: 0;
									this.sliding = true;
								}
								if (isKeyHit(8192)) {
									this.fadeOutFinished = false;
									this.nextPaintState = 0;
								}
								if (isKeyHit(4096) || isKeyHit(16)) {
									// Picking a locked chapter only toggles lockedNotice.
									if (chapterUnlocked[this.chapterCursor] != 0) {
										selectedChapter = this.chapterCursor;
										setPaintState(12);
									} else if (!this.lockedNotice) {
										this.lockedNotice = true;
									} else {
										this.lockedNotice = false;
									}
								}
							}
							break;
						case 12:
							if (isKeyHit(1)) {
								// The cursor wraps over all five stages, but selectedStage follows
								// it only onto unlocked ones.
								selectedSlot = selectedSlot != 0 ? selectedSlot - 1
										: this.stageNames.length - 1;
								if (stageUnlocked[selectedSlot] == 1) {
									selectedStage = selectedSlot;
								}
								break;
							}
							if (isKeyHit(2)) {
								selectedSlot = selectedSlot != this.stageNames.length - 1 ? selectedSlot + 1
										: 0;
								if (stageUnlocked[selectedSlot] == 1) {
									selectedStage = selectedSlot;
								}
								break;
							}
							if (!isKeyHit(4096) && !isKeyHit(16)) {
								if (isKeyHit(8192)) {
									this.fadeOutFinished = false;
									this.nextPaintState = 0;
								}
								break;
							}
							// Stage 0 starts the tutorial and each later stage starts its own
							// quest, whose first argument is the status index paintScene and
							// drawGame check. The scene then loads.
							if ((stageIndex = selectedStage) == 0) {
								InputHandler.start(0);
							}
							if (stageIndex == 1) {
								quests.start(0, 4);
							}
							if (stageIndex == 2) {
								quests.start(2, 3);
							}
							if (stageIndex == 3) {
								quests.start(4, 4);
							}
							if (stageIndex == 4) {
								quests.start(6, 3);
							}
							setSceneState(0);
							switchState((byte) 4);
							break;
						default:
							break;
						}
						break;
					case 4:
						updateGame();
						break;
					case 6:
						if (isAnyKeyHit()) {
							// The key that leaves the pause does not act on the state it returns to.
							keyState = 0;
							gameState = stateBeforePause;
							if (soundPlayer.loaded[soundSlot]) {
								soundPlayer.play(soundSlot);
							}
							if (gameState == 4 && sceneState == 5) {
								setSceneState(0);
							}
						}
						break;
					default:
						break;
					}
				}
				switch (gameState) {
				case 4:
					updateScene();
					break;
				case 7:
					if (loadState == 1) {
						try {
							System.gc();
							// Progress grows by loadStep each frame. If it reaches 200 while
							// LoadingScreen is still working, it backs off by one step so the bar
							// holds just under full: with step 2, 198 → 200 → 198.
							loadProgress += loadStep;
							if (!LoadingScreen.loading) {
								loadStep += 2;
							}
							if (loadProgress >= 200) {
								loadProgress = 200;
								if (!LoadingScreen.loading) {
									// The full bar is painted and held 500 ms before the target
									// state starts.
									repaint();
									serviceRepaints();
									try {
										Thread.sleep(500L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									try {
										initState(LoadingScreen.targetState);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Every target but the title gets the fade-in overlay; the
									// dialog state is cleared so the tip does not carry into play.
									if (LoadingScreen.targetState != 3) {
										fadingIn = true;
										fadeAlpha = 255;
									}
									clearDialog();
									dialogText = null;
									loadProgress = 0;
									loadStep = 2;
								} else {
									loadProgress -= loadStep;
								}
							}
							System.gc();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
				repaint();
				serviceRepaints();
				long elapsed = System.currentTimeMillis() - baseTime;
				Thread.yield();
				// Each frame takes about 80 ms plus frameDelay: 30 ms of work sleeps 50 ms. An
				// overrun sleeps only 1 ms.
				if (elapsed < 80L) {
					Thread.sleep(80L - elapsed + frameDelay);
				} else {
					Thread.sleep(1L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.frameDone = true;
		}
		MyMIDlet.instance.exitApp();
	}

	private static void resetBattle() {
		skillHint = false;
		promptActive = false;
		promptConfirmed = false;
		player.combo = 0;
		promptIcon = -1;
		sceneState = 0;
	}

	private static void resetGame() {
		restartPending = false;
		stageIndex = 0;
		stepIndex = 0;
		selectedStage = 0;
		lives = 3;
		QuestManager.count = 0;
		for (int i = 0; i < stageStatus.length; i++) {
			stageStatus[i] = 0;
		}
		for (int i = 0; i < itemFlags.length; i++) {
			itemFlags[i] = 1;
		}
		// skillCooldowns is zeroed here, emptying the item stock.
		for (int i = 0; i < skillCooldowns.length; i++) {
			skillCooldowns[i] = 0;
		}
		resetBattle();
	}

	public static void startFlash(int unused) {
		flashActive = true;
		flashPeriod = 1;
		flashTimer = 0;
	}

	private static void updateFlash() {
		// flashPeriod << 1 is 2, so a flash lasts until the third update.
		if (flashActive && ++flashTimer > flashPeriod << 1) {
			flashTimer = 0;
			flashActive = false;
		}
	}

	public static final void startShake(int unused, int times) {
		vibrateAmount = 2;
		vibrateTimes = times;
		vibrateActive = true;
		vibrateStep = 0;
	}

	private static void updateVibrate() {
		if (vibrateActive) {
			if (vibrationEnabled) {
				Display.getDisplay(MyMIDlet.instance).vibrate(50);
			}
			// Each shake step flips the ±2 offset, so shakeOffset goes 2, 0, 2, 0; when the count
			// runs out it returns to 0. Phone vibration runs 50 ms per frame while the shake
			// lasts, if enabled.
			if (vibrateTimes > 0) {
				vibrateTimes--;
				shakeOffset += vibrateAmount;
				vibrateAmount = -vibrateAmount;
				return;
			}
			vibrateActive = false;
			shakeOffset = 0;
		}
	}

	static void resetEnemyStates() {
		for (int i = 0; i < spawnTable.length; i++) {
			// Frees every row, active or not, which stops further spawns from the rows; enemies
			// already alive are untouched.
			if (spawnTable[i][0] >= 0) {
				spawnTable[i][0] = -1;
			}
		}
	}

	static void spawnEnemies(boolean resetHp) {
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].isActive()) {
				// With resetHp the enemy's HP is set to 0 before it is given the player as its
				// target.
				if (resetHp) {
					enemies[i].setHp(0);
				}
				int[] target = { player.posX, player.posZ, player.posY,
						player.runDirection, 1, 1, 0, 0, 0 };
				enemies[i].setTarget(target);
				enemies[i].setAlert(true);
				enemies[i].changeState(4);
			}
		}
	}

	private static boolean hasActiveSpawnRow() {
		for (int i = 0; i < spawnTable.length; i++) {
			if (spawnTable[i][0] == 0) {
				return true;
			}
		}
		return false;
	}

	static int findFreeSlot(GameGlobals[] list) {
		// First free entry (state -1), or -1 when the pool is full.
		for (int i = 0; i < list.length; i++) {
			if (list[i].state == -1) {
				return i;
			}
		}
		return -1;
	}

	private static void spawnEnemy(int slot, int entry) {
		int stride = Enemy.spawnStride;
		int x = 0;
		short z = 0;
		short y = 0;
		int facing = 0;
		// Field 1 of the entry picks how the enemy enters: 0 just off the left of the view, 1 just
		// off the right, 2 dropping from z -200, 3 placed directly (enterMode 0), 4 on the ground
		// at its x, 5 from z -250 with enterMode 2. Fields 4 to 6 give x, z and y.
		switch (Enemy.spawnData[entry * stride + 1]) {
		case 0:
			enemies[slot].enterMode = 4;
			x = cameraX - enemies[slot].width;
			z = Enemy.spawnData[entry * stride + 5];
			y = Enemy.spawnData[entry * stride + 6];
			break;
		case 1:
			enemies[slot].enterMode = 4;
			x = cameraX + 240 + enemies[slot].width;
			z = Enemy.spawnData[entry * stride + 5];
			y = Enemy.spawnData[entry * stride + 6];
			break;
		case 2:
			enemies[slot].enterMode = 4;
			facing = 0;
			x = Enemy.spawnData[entry * stride + 4];
			z = -200;
			y = Enemy.spawnData[entry * stride + 6];
			break;
		case 3:
			enemies[slot].enterMode = 0;
			x = Enemy.spawnData[entry * stride + 4];
			z = Enemy.spawnData[entry * stride + 5];
			y = Enemy.spawnData[entry * stride + 6];
			break;
		case 4:
			enemies[slot].enterMode = 4;
			x = Enemy.spawnData[entry * stride + 4];
			z = 0;
			y = Enemy.spawnData[entry * stride + 6];
			break;
		case 5:
			enemies[slot].enterMode = 2;
			x = Enemy.spawnData[entry * stride + 4];
			z = -250;
			y = Enemy.spawnData[entry * stride + 6];
			break;
		default:
			break;
		}
		// An enemy left of the player faces right (1), otherwise left (0).
		if (x < player.posX) {
			facing = 1;
		}
		enemies[slot].spawn(slot, Enemy.spawnData[entry * stride], 20, x, z,
				y, facing, Enemy.spawnData[entry * stride + 7],
				Enemy.spawnData[entry * stride + 8]);
	}

	public static void decrementLives() {
		// Lives bottom out at -1; updateScene treats lives below 0 with a dead player as game
		// over.
		if (lives >= 0) {
			lives--;
		}
	}

	public static void revive(int x, int unused, int y) {
		player.setHp(player.getMaxHp());
		player.place(0, 0, 20, x, 0, y, 1);
		// Enemies keep their HP and turn on the revived player.
		spawnEnemies(false);
		System.out.println(new StringBuffer()
				.append("relive role,remain life=").append(lives).toString());
	}

	private static void initScene() {
		System.out.println("initscene  ===================");
		npcCursor = 0;
		spawnerCursor = 0;
		skillHint = false;
		promptActive = false;
		dialogActive = false;
		dialogVisible = false;
		promptConfirmed = false;
		sceneReady = false;
		cameraX = 0;
		shakeOffset = 0;
		// One spawn flag per spawnData entry. enemyTotal is that same entry count, compared with
		// entriesQueued to tell when every wave has been queued.
		enemySpawned = new int[Enemy.spawnData.length / Enemy.spawnStride];
		enemyTotal = enemySpawned.length;
		entriesQueued = 0;
		System.out.println(new StringBuffer().append("enemyTotal = ")
				.append(enemyTotal).toString());
		// Every column, including the enemy slot, starts at -1, and updateScene reads slot -1 as
		// "nothing spawned yet".
		for (int i = 0; i < spawnTable.length; i++) {
			for (int j = 0; j < spawnTable[i].length; j++) {
				spawnTable[i][j] = -1;
			}
		}
		// Base stats are set only for the first scene after a new game or a reset; restartPending
		// stays true so later scenes keep the player's progress.
		if (!restartPending) {
			restartPending = true;
			player.setMaxHp(100);
			player.setHp(player.getMaxHp());
			player.setMaxMp(200);
			player.maxExp = 200;
			player.setMp(0);
			player.setMaxAttack(100);
			System.out.println(new StringBuffer().append("get max attack = ")
					.append(player.getMaxAttack()).toString());
			player.setAttack(10);
			System.out.println(new StringBuffer().append("getattack = ")
					.append(player.getAttack()).toString());
			player.setDefense(1);
			player.setGold(0);
			player.exp = 0;
			player.stageCounter = 0;
			player.gameCounter = 0;
			player.level = 0;
		}
		player.rangeLimit = 350;
		// The player starts at x -28, just off the left edge, and walks in under player.entering.
		player.place(0, 0, 0, -28, 0, 245, 1);
		player.entering = true;
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Enemy();
		}
		for (int i = 0; i < archers.length; i++) {
			archers[i] = new Archer();
		}
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new Npc();
		}
		for (int i = 0; i < bosses.length; i++) {
			bosses[i] = new Boss();
		}
		for (int i = 0; i < turrets.length; i++) {
			turrets[i] = new Turret();
		}
		for (int i = 0; i < npcs.length; i++) {
			npcs[i] = new Npc();
		}
		for (int i = 0; i < spawners.length; i++) {
			spawners[i] = new Spawner();
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Effect();
		}
		if (stageIndex == 4) {
			EffectOverlay.init(60);
		}
		clearTimer = 0;
		System.gc();
	}

	private static void loadTitleImages() {
		// Each loader fetches only entries that are still null, so repeated calls reuse images
		// already in memory.
		for (int i = 0; i < titleImages.length; i++) {
			if (titleImages[i] == null) {
				titleImages[i] = ImageUtil.loadImage("/mainmenu/3.png");
			}
		}
	}

	private static void loadButtonImages() {
		for (int i = 0; i < buttonImages.length; i++) {
			if (buttonImages[i] == null) {
				buttonImages[i] = ImageUtil.loadImage(new StringBuffer()
						.append("/button/").append(i).append(".png")
						.toString());
			}
		}
	}

	private static void loadMainMenuImages() {
		for (int i = 0; i < mainMenuImages.length; i++) {
			if (mainMenuImages[i] == null) {
				mainMenuImages[i] = ImageUtil.loadImage(new StringBuffer()
						.append("/mainmenu/").append(i).append(".png")
						.toString());
			}
		}
	}

	public static void releaseImages() {
		for (int i = 0; i < mainMenuImages.length; i++) {
			// Entry 7, the bottom border strip, is kept because the in-game dialog screen still
			// draws it.
			if (i != 7) {
				mainMenuImages[i] = null;
			}
		}
	}

	static void loadLianjiImages() {
		for (int i = 0; i < lianjiImages.length; i++) {
			if (lianjiImages[i] == null) {
				lianjiImages[i] = ImageUtil.loadImage(new StringBuffer()
						.append("/lianji/L").append(i).append(".png")
						.toString());
			}
		}
	}

	private static void loadLoadImages() {
		for (int i = 0; i < loadImages.length; i++) {
			if (loadImages[i] == null) {
				loadImages[i] = ImageUtil.loadImage(new StringBuffer()
						.append("/load/L").append(i).append(".png").toString());
			}
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void loadStatusImages() {
		for (int i = 0; i < statusImages.length; i++) {
			if (statusImages[i] == null) {
				statusImages[i] = ImageUtil.loadImage(new StringBuffer()
						.append("/statebar/S").append(i).append(".png")
						.toString());
			}
		}
		if (forwardImage == null) {
			forwardImage = ImageUtil.loadImage("/forward.png");
		}
	}

	public static void loadGameMenuImages() {
		for (int i = 0; i < menuImages.length - 1; i++) {
			if (menuImages[i] == null) {
				menuImages[i] = ImageUtil.loadImage(new StringBuffer()
						.append("/gamemenu/G").append(i).append(".png")
						.toString());
			}
		}
		// The pointer image is reloaded from the main-menu set on every call.
		menuImages[2] = ImageUtil.loadImage("/mainmenu/11.png");
		menuBackground = ImageUtil.loadImage("/gamemenu/B0.png");
		menuTextImage = ImageUtil.loadImage("/gamemenu/str0.png");
	}

	public static void startDialog(int id, String text) {
		dialogActive = true;
		dialogVisible = true;
		dialogId = id;
		dialogQueue = text;
		dialogText = nextDialogPart();
		// a line starting with "99" carries a marker that is not shown
		if (Integer.parseInt(dialogText.substring(0, 2)) == 99) {
			dialogText = dialogText.substring(2);
		}
	}

	private static void advanceDialog() {
		int step = 0;
		try {
			if (!dialogActive && !dialogVisible) {
				return;
			}
			// When the page is fully typed, a key moves to the next page while lines remain. At
			// the last line it takes the next queued part, dropping its two leading characters, or
			// ends the dialog and returns to play.
			if (dialogPageDone) {
				if (dialogLineCount != -1
						&& dialogPage < dialogLineCount / dialogLines) {
					dialogPage++;
					dialogPageDone = false;
				}
				if (dialogLine == dialogLineCount - 1) {
					if (dialogQueue.equals("")) {
						dialogText = null;
						dialogActive = false;
						dialogVisible = false;
						Enemy.talking = false;
						setSceneState(0);
					} else {
						dialogText = nextDialogPart().substring(2);
					}
					step = 3;
					clearDialog();
				}
				return;
			}
			// When the page is still typing, the key skips to the full text of its last line.
			if (dialogLineCount <= dialogLines * (dialogPage + 1)) {
				dialogLine = dialogLineCount - 1;
			} else {
				dialogLine = (dialogPage + 1) * dialogLines - 1;
			}
			step = 1;
			dialogChar = dialogBuffer[dialogLine].length();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("dialog  error = ")
					.append(e).append(step).toString());
		}
	}

	// takes the next form-feed separated part from the dialog queue
	private static String nextDialogPart() {
		// Returns the text before the first form feed and keeps the rest queued: "ab\fcd" gives
		// "ab" and leaves "cd". Without a form feed the whole queue is returned and emptied; an
		// empty queue returns "".
		for (int i = 0; i < dialogQueue.length(); i++) {
			if (dialogQueue.charAt(i) == '\f') {
				String str = dialogQueue.substring(0, i);
				dialogQueue = dialogQueue.substring(i + 1);
				return str;
			}
			if (i == dialogQueue.length() - 1) {
				String str = dialogQueue.substring(0);
				dialogQueue = "";
				return str;
			}
		}
		return dialogQueue;
	}

	private static void drawDialogText(Graphics graphics, String text, int x,
			int y, int lines, int maxWidth, int lineGap, int align,
			int rgbColor) {
		dialogLines = lines;
		// The text is wrapped only once, on the first call after clearDialog; after that each call
		// types one more character. The buffer holds 20 lines, and a longer text's exception is
		// caught.
		if (dialogLineCount == 0) {
			Font font = gameFont;
			String rest = text;
			int guess = 1;
			try {
				while (!rest.equals("")) {
					int end;
					// A newline ends the line only when the text before it fits; otherwise the
					// width search below breaks the line. A newline at index 0 gives an empty
					// line.
					if ((end = rest.indexOf("\n")) > 0
							&& font.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
						end = -1;
					}
					if (end == -1) {
						if (guess > rest.length()) {
							end = rest.length();
						} else {
							end = guess;
							int direction = font.stringWidth(rest.substring(0,
									end)) > maxWidth ? -1 : 1;
							if (end < rest.length()) {
								// Starting from the previous line's length, end moves by one
								// character until the prefix fits but one more character would
								// not; at 10 characters per line, a first guess of 1 walks up to
								// 10.
								while ((font.stringWidth(rest.substring(0, end)) > maxWidth || font
										.stringWidth(rest.substring(0, end + 1)) <= maxWidth)
										&& (end += direction) != rest.length()) {
								}
							}
						}
					}
					guess = end;
					dialogLineCount++;
					dialogBuffer[dialogLineCount - 1] = rest.substring(0, end);
					if (end == rest.length()) {
						rest = "";
						continue;
					}
					if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
						rest = rest.substring(1);
					}
				}
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("getSubsection:")
						.append(e).toString());
			}
		}
		// At the end of a line typing moves to the next line of the page; past the page's last
		// line, or the text's last line, the page is marked done.
		if (dialogChar >= dialogBuffer[dialogLine].length()) {
			if (dialogLine < dialogLines - 1 + dialogPage * dialogLines) {
				dialogLine++;
				dialogChar = 0;
			} else {
				dialogPageDone = true;
			}
			if (dialogLine >= dialogLineCount) {
				dialogLine = dialogLineCount - 1;
				dialogChar = dialogBuffer[dialogLine].length();
				dialogPageDone = true;
			}
		} else {
			dialogChar++;
		}
		String shown = dialogBuffer[dialogLine].substring(0, dialogChar);
		// A shown string that has stopped growing switches loadState to 1, which lets the loading
		// bar start after a tip is fully typed.
		if (lastDialogText.length() == shown.length()) {
			loadState = 1;
		}
		int row = dialogLine % dialogLines;
		// Earlier lines of the page are drawn whole and the current line is drawn partly; each
		// gets a black copy one pixel up and left.
		for (int i = 0; i < row; i++) {
			graphics.setColor(0);
			graphics.drawString(dialogBuffer[i + dialogPage * dialogLines],
					x - 1, y + i * (gameFont.getHeight() + lineGap) - 1,
					Graphics.TOP | Graphics.LEFT);
			graphics.setColor(rgbColor);
			graphics.drawString(dialogBuffer[i + dialogPage * dialogLines], x,
					y + i * (gameFont.getHeight() + lineGap), Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(0);
		graphics.drawString(shown, x - 1,
				y + row * (gameFont.getHeight() + lineGap) - 1, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(rgbColor);
		graphics.drawString(shown, x, y + row * (gameFont.getHeight() + lineGap),
				Graphics.TOP | Graphics.LEFT);
		lastDialogText = shown;
	}

	/**
	 * Uses the same width search as drawDialogText but collects every line into a new array, for
	 * the help, about and ending texts.
	 */
	private static String[] wrapText(String text, Font font, int maxWidth) {
		Vector vector = new Vector();
		String rest = text;
		int guess = 1;
		try {
			while (!rest.equals("")) {
				int end;
				if ((end = rest.indexOf("\n")) > 0
						&& font.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
					end = -1;
				}
				if (end == -1) {
					if (guess > rest.length()) {
						end = rest.length();
					} else {
						end = guess;
						int direction = font.stringWidth(rest.substring(0, end)) > maxWidth ? -1
								: 1;
						if (end < rest.length()) {
							while ((font.stringWidth(rest.substring(0, end)) > maxWidth || font
									.stringWidth(rest.substring(0, end + 1)) <= maxWidth)
									&& (end += direction) != rest.length()) {
							}
						}
					}
				}
				guess = end;
				vector.addElement(rest.substring(0, end));
				if (end == rest.length()) {
					rest = "";
					continue;
				}
				if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
					rest = rest.substring(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] lines = new String[vector.size()];
		vector.copyInto(lines);
		return lines;
	}

	private static void clearDialog() {
		dialogLines = 0;
		dialogPage = 0;
		dialogLine = 0;
		dialogChar = 0;
		dialogPageDone = false;
		dialogLineCount = 0;
		dialogBuffer = new String[20];
		System.gc();
	}

	private static int[] overlayPixels() {
		int[] pixels = new int[76800];
		for (int i = 0; i < 76800; i++) {
			pixels[i] = fadeAlpha << 24;
		}
		return pixels;
	}

	// black square with a translucent circle cut out of it
	private static int[] circleMask(int radius) {
		int[] mask = new int[radius * 4 * radius];
		for (int i = 0; i < radius * 4 * radius; i++) {
			int row = i / (radius * 2);
			int col = i % (radius * 2);
			// Compares the squared distance from the centre (r, r) with r squared. For r 70 the
			// corner (0, 0) gives 4900 + 4900 > 4900, so it is opaque black.
			if ((radius - row) * (radius - row) + (radius - col) * (radius - col) > radius
					* radius) {
				mask[i] = -16777216;
			} else {
				mask[i] = 335544320;
			}
		}
		return mask;
	}

	private void resetSpotlight() {
		this.spotRadius = 120;
		this.spotX = 0;
		this.spotY = 40;
	}

	private void updateSpotlight() {
		int previous = this.spotRadius;
		// The radius shrinks 2 a frame from 120 to 70, 25 frames, and the square moves 2 px right
		// and down each time, so the circle stays centred.
		this.spotRadius -= 2;
		if (this.spotRadius <= 70) {
			this.spotRadius = 70;
		}
		if (previous > this.spotRadius) {
			this.spotX += 2;
			this.spotY += 2;
		}
		if (previous < this.spotRadius) {
			this.spotX -= 2;
			this.spotY -= 2;
		}
	}

	private void drawForwardArrow(Graphics graphics) {
		this.forwardBlink++;
		if (this.forwardBlink > 11) {
			this.forwardBlink = 0;
		}
		// The arrow is hidden one frame in twelve, giving a short blink.
		if (this.forwardBlink % 12 != 0) {
			graphics.drawImage(forwardImage,
					240 - ImageUtil.imageWidth(forwardImage), 100, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawArrow(Graphics graphics, int x, int y,
			int direction, int color) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(13943916);
		if (blinkVisible(3)) {
			switch (direction) {
			// Direction 0 draws three widening lines downward from y (an up arrow); 1 widens
			// upward (a down arrow); 2 and 3 draw sideways.
			case 0:
				for (int i = 0; i < 3; i++) {
					graphics.drawLine(120 - i, y + i, i + 120, y + i);
				}
				break;
			case 1:
				for (int i = 0; i < 3; i++) {
					graphics.drawLine(120 - i, y - i, i + 120, y - i);
				}
				break;
			case 2:
				for (int i = 0; i < 3; i++) {
					graphics.drawLine(i + 120, y - i, i + 120, y + i);
				}
				break;
			case 3:
				for (int i = 0; i < 3; i++) {
					graphics.drawLine(120 - i, y - i, 120 - i, y + i);
				}
				break;
			default:
				break;
			}
		}
	}

	public static void resetHud() {
		if (player.combo > 0 || 0 >= comboLayout.length / 3) {
			comboState = 0;
			comboX = 125;
		}
	}

	private static void drawBaoji() {
		try {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].critical
						&& (ImageUtil.randomInt(100) > 95 || critFrame > 0)) {
					if (++critFrame > 2) {
						critFrame = 0;
					} else {
						critFrame++;
					}
				}
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("drawBaoJi ")
					.append(e).append(" lianjiFrame ")
					.append(critFrame).toString());
		}
	}

	/**
	 * Lightens a black overlay from alpha 255 down by 10 a frame (26 frames), after drawFadeOut has
	 * switched the paint state.
	 */
	private void drawFadeIn(Graphics graphics, int x, int y, int width,
			int height) {
		int[] pixels = new int[76800];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = this.fadeInAlpha << 24;
		}
		graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
		if ((this.fadeInAlpha -= 10) <= 0) {
			this.fadeInAlpha = 255;
			this.fadeInFinished = true;
		}
	}

	private void drawFadeOut(Graphics graphics, int x, int y, int width,
			int height, byte target) {
		int[] pixels = new int[76800];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = this.fadeOutAlpha << 24;
		}
		graphics.drawRGB(pixels, 0, 240, 0, 0, 240, 320, true);
		// Alpha rises 10 a frame from 0 and passes 255 after 26 frames. At that moment the paint
		// state switches under full black and the fade-in is armed.
		if ((this.fadeOutAlpha += 10) >= 255) {
			this.fadeOutAlpha = 0;
			this.fadeOutFinished = true;
			this.fadeInFinished = false;
			setPaintState(target);
		}
	}

	private void drawBlinkHint(Graphics graphics, int x, int y, int icon) {
		this.promptTick++;
		// promptTick cycles through -2..2: frame 0 shows at ticks 1 and 2, then frame 1 for three
		// frames, so the marker bobs 7 px every 5 frames.
		if (this.promptTick > 0 && this.promptTick < 3) {
			this.promptFrame = 0;
		} else if (this.promptTick > 0) {
			this.promptFrame = 1;
			this.promptTick = -2;
		}
		ImageUtil.drawRegion(graphics, statusImages[5].getWidth() / 2
				* this.promptFrame, 0, statusImages[5].getWidth() / 2,
				statusImages[5].getHeight(), x, 160, 0, statusImages[5]);
		// statusImages[6] is a strip of 12 equal cells, and icon picks the cell.
		ImageUtil.drawRegion(graphics, statusImages[6].getWidth() / 12
				* icon, 0, statusImages[6].getWidth() / 12,
				statusImages[6].getHeight(), x + 11,
				160 + this.promptFrame * 7 + 3, 0, statusImages[6]);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(statusImages[7], x + 34, 170, Graphics.TOP | Graphics.LEFT);
	}
}
