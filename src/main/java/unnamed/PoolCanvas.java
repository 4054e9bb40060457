/*
 * Runs a pool game. run() is the loop on gameThread: each pass it calls the update for the current
 * screen, then repaint and serviceRepaints, so paint draws that same screen. On the table screen,
 * updateGame drives the shot state machine in updateState, the ball physics in stepPhysics and the
 * camera. drawScene then renders the table mesh, the depth-sorted balls, the HUD and the overlay
 * for the current command. Screens 5 and 3 load or release assets one numbered step per pass.
 * Almost all state is static and shared by update and paint; positions are 16.16 fixed point and
 * angles use a 4096-unit circle.
 */
package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As a Runnable, the canvas is itself the body of gameThread. Every field except codeValue is
 * static, so any instance sees the same game state.
 */
public final class PoolCanvas extends Canvas implements Runnable {
    /**
     * Kept from the constructor so that run can call exit once screen 9 has been painted.
     */
    public static Pool3 pool;
    /**
     * Created at the end of initialization. Until it exists, keyPressed still maps the key into
     * keyState but skips the code entry and the input-lock handling.
     */
    public static GameEngine engine;
    /**
     * Set at the end of the constructor; paint draws nothing before it.
     */
    private static boolean initialized;
    /**
     * run loops while this is non-null, so stopThread ends the loop after the current pass.
     * startThread creates a thread only while it is null.
     */
    public static Thread gameThread;
    /**
     * Maps key codes, masked to 0..255, to the action bits stored in keyState. initGame fills it.
     */
    private static byte[] keyActions;
    /**
     * Action bits of the last pressed key, read by the update code of the current screen. Keys 4,
     * 6, 2, 8 and 5 give bits 1, 2, 4, 8 and 16, and '*' gives 128. 0x50 is tested as confirm and
     * 0x20 as menu. Handlers clear the field after using a press, and keyReleased and setScreen
     * clear it too.
     */
    public static int keyState;
    /**
     * Set while the canvas is hidden or not shown. paint then skips the scene, and on the next
     * pass updateGame opens the pause menu and clears the flag, unless command 10 is running.
     */
    public static boolean interrupted;
    /**
     * Image for the current logo phase. It is loaded per phase and dropped before the next one is
     * loaded.
     */
    private static Image logoImage;
    /**
     * Has two uses. On screen 0 it is a countdown that initGame decrements; the initial 0 becomes
     * -1, so initialization runs on the first pass. On the logo screen it holds the phase start as
     * the low 32 bits of the millisecond clock, and the int subtraction in updateLogo gives the
     * right difference across wraparound.
     */
    public static int logoStartTime;
    /**
     * Runs 0 to 3. Phases 0 and 1 last 2 seconds and phase 2 lasts 10 seconds; reaching 3 leaves
     * the logos.
     */
    private static int logoPhase;
    /**
     * The transition's counter. It counts down from 4 (or from 5 after a load error); once it reaches 0,
     * -loadCounter is the current load step, and the transition ends at step 12.
     */
    public static int loadCounter;
    /**
     * Selects the update in run and the drawing in paint: 0 initialises, 2 shows logos, 3 and 5
     * are the unload and load transitions, 4 and 7 belong to GameEngine, 6 is the table and 9
     * exits. It is changed only through setScreen.
     */
    public static int screen;
    /**
     * Screen that setScreen enters when a transition finishes its last step.
     */
    public static int nextScreen;
    /**
     * Set by paint on screen 9, so exit happens only after a black frame has been drawn.
     */
    public static boolean exitRequested = false;
    /**
     * When set during the logos, updateLogo goes straight to screen 9. keyReleased clears it.
     */
    public static boolean keyHeld;
    /**
     * Created in initGame. The random choices in this class mask or shift nextInt, because the raw
     * value can be negative.
     */
    public static Random random;
    /**
     * Guards loadScene against a nested call: a call made while it is set clears it and returns
     * without loading.
     */
    private static boolean loadingScene = false;
    /**
     * Indexed by SoundManager.play: 0 plays at each cue strike, 1 on a pocketing frame, 2 on menu
     * confirmations and 3 on wins.
     */
    private static String[] soundNames =  {
        "hitcue", "pocket", "select", "cheer" };
    private static String[] musicNames = { "music" };
    /**
     * While non-zero, paint draws only a centred text line on black, and run keeps
     * GameEngine.inputDelay at 1 until messageEndTime has passed.
     */
    public static int messageShown = 0;
    public static long messageEndTime;
    /**
     * 512 entries covering one full turn, filled from MathUtil.loadTable and read only through
     * sinLookup and cosLookup.
     */
    private static int[] sineTable;

    static {
        byte[][] seedTable = {
            {0, 1, 0, 1, 0, 1, 2, 1, 0, 1},
            {1, 1, 0, 1, 0, 1, 1, 1, 0, 1},
            {1, 1, 1, 0, 1, 0, 1, 0, 1, 1}
        };
        int[] seedRow =
            {0, 0, 1, 1, 0, 3, 0, 1,
             0, 1, 1, 0, 1, 0, 1, 0};
    }

    /**
     * Off-screen 176x204 image that holds the rendered table. drawTableView re-renders it only
     * when redrawNeeded is set, and otherwise copies it to the screen unchanged.
     */
    private static Image backBuffer;
    /**
     * setScreen(4) starts sound 0 only while this is clear. When play returns to screen 4 after a
     * hide, showNotify plays the sound instead and then clears the flag.
     */
    public static boolean wasHidden = false;
    private static Graphics backGraphics;
    public static Image arrowsImage;
    /**
     * Action ids of the pause menu, filled by buildMenu. Entry i is shown as text 26 +
     * menuActions[i], and case 16 of updateState dispatches on the selected id. Six slots match
     * the longest list buildMenu can make: resume, statistics, state 19, replay, restart and quit.
     */
    private static int[] menuActions = new int[6];
    /**
     * Number of valid entries in menuActions. sendCommand(16) opens dialog menuCount - 2, so every
     * list has at least two entries.
     */
    private static int menuCount;
    /**
     * Set to 1 when a load step throws; either transition then restarts its countdown.
     */
    public static int loadError;
    /**
     * Passed to GameEngine.transition during screen 3: 2 after initialization and 1 after the
     * logos.
     */
    private static int transitionFlag;
    /**
     * Page handed to GameEngine.transition when leaving the table, chosen by the pause menu. It is
     * -1 when no page is chosen and goes back to -1 after each unload.
     */
    private static int returnPage = -1;
    public static char[] titleText;

    /**
     * State of the two-digit key code: 0 idle, 1 after '#', 2 after the first digit.
     */
    public static int codeState = 0;
    /**
     * Message override for case 51 of sendCommand; -1 means none. Codes 92 and 93 step through it.
     */
    public static int messageIndex = -1;
    /**
     * Value of the code being typed, tens digit first. Unlike the rest of the state it belongs to
     * the instance.
     */
    public int codeValue = 0;

    public static byte[][] stageLayouts = {
        {0, 99, 1, 99, 2, 3, 99, 99, 99, 4, 99},
        {5, 99, 6, 99, 7, 8, 99, 99, 99, 9, 99},
        {10, 99, 11, 99, 12, 13, 99, 99, 99, 14, 99}
    };

    /**
     * Table mesh built by loadScene. drawMesh reads the offsets in its header, setupCamera scans
     * its vertices, and load step 3 sizes the projection buffers from its vertex count.
     */
    private static short[] levelData;
    /**
     * ARGB colour for each colour index of the mesh; loadScene tints the cloth colours.
     */
    private static int[] colors;
    /**
     * Holds first the index and then the ARGB value of the greenest cloth colour. fillQuad holds
     * back quads of exactly that colour, and drawScene sets it to 0 while drawing them so they are
     * not held back again.
     */
    private static int drawMask;
    /**
     * Corners of the quads held back by fillQuad, four per quad. The deferredCount < 5 test admits
     * quads only at counts 0 and 4, so the eight slots hold both.
     */
    private static int[] deferredX = new int[8];
    private static int[] deferredY = new int[8];
    /**
     * Number of corners held. drawMesh resets it at the start of each draw of the static table.
     */
    private static byte deferredCount;
    /**
     * When set, the next awardStage call clears it and awards nothing.
     */
    public static boolean restartFlag;
    /**
     * Vertices of the static table, those placed before the mesh 5 entry. drawMesh treats
     * everything after them as the movable mesh drawn for kind-100 balls.
     */
    private static int vertexCount;
    /**
     * Faces of the static table; the face sort in loadScene orders only these.
     */
    private static int faceCount;
    /**
     * Four shorts per cushion in whole units: x0, y0, x1, y1.
     */
    private static short[] cushionSegments;
    /**
     * Four ints per cushion, at the same index as cushionSegments: the slope dy/dx in 16.16 (0 for
     * a vertical cushion), the y intercept in whole units, then the unit normal (dy, -dx)/length
     * in 16.16.
     */
    private static int[] segmentLines;
    /**
     * Number of cushions. Loops step i by 4 up to segmentCount << 2.
     */
    private static byte segmentCount;
    /**
     * Distance to the nearest cushion found by the last findWallHit, in whole units, or
     * Integer.MAX_VALUE when none was found.
     */
    private static int hitDist;
    /**
     * Intersection with the nearest cushion from the last findWallHit, as computed there in 16.16.
     */
    private static int hitX;
    private static int hitY;
    /**
     * Second cushion at exactly the same distance as the nearest in the last findWallHit, or -1.
     * computePath reflects off both when it is set.
     */
    private static int secondHitIndex;
    /**
     * x, y pairs in whole units. One table entry can add two pockets at once.
     */
    private static short[] pocketPositions;
    private static byte pocketCount;
    /**
     * Larger of the mesh's x and y spans. setupCamera turns it into the zoom depth, and aiming
     * uses half of it less 50 as a fallback camera limit.
     */
    private static int extent = 0;
    /**
     * Rack reference point, set from where mesh 2 is placed. initBoard lays out the rack around
     * it.
     */
    private static short centerX = 0;
    private static short centerY = 0;
    /**
     * How far the aiming camera has moved forward along the aim, in steps of 50 up to cameraLimit.
     * drawMesh, drawEdge and drawBalls all offset the viewpoint by it, and the cue is drawn only
     * while it is 0.
     */
    private static int cameraAdvance = 0;
    /**
     * Farthest the camera may advance for the current aim. It is found while cameraAdvance is 0
     * and cut short in front of a ball.
     */
    private static int cameraLimit;
    /**
     * Replay-speed mode for jump shots. initShot arms slowMotionPending, state 12 turns it on, and
     * it ends at lastHitIndex, on key 0x40, or in drawBalls.
     */
    private static boolean slowMotion = false;
    private static boolean slowMotionPending;
    /**
     * Sub-frame position from 5 down to 1 in slow motion. Physics advances only at 5; drawBalls
     * and updateCamera interpolate through the other steps.
     */
    private static int slowMotionStep = 5;
    /**
     * Frame at which slow motion ends. It stays -1 until the followed ball lands or a ball is
     * pocketed.
     */
    private static int lastHitIndex;
    /**
     * Offset (ball index times 3) of the ball the slow-motion camera follows, starting at the cue
     * ball.
     */
    private static int replayIndex;
    /**
     * Offset of the ball the camera switches to when playback reaches contactIndex.
     */
    private static int replayBall;
    /**
     * Frame in which the cue ball hit a kind-101 ball, or -1.
     */
    private static int contactIndex;
    /**
     * Number of challenge balls whose recording includes a z value (kinds 100 and 101).
     * stepPhysics adds two shorts per such ball to its overflow margin.
     */
    private static int cushionHits;
    /**
     * Copied from GameEngine by loadLevel. In 0 player 1 is the computer, in 3 the shooter never
     * changes, and in 4 the saved shot is replayed.
     */
    public static int gameMode;
    /**
     * 1 and 2 are challenge types. 2 also covers tour matches, in which layoutIndex is 99. Copied
     * by loadLevel.
     */
    public static int matchType;
    /**
     * Selects the rules. 2 is nine-ball, with a numbered diamond rack, lowest-ball targeting and
     * push-outs. Copied by loadLevel and forced to 0 for challenge layouts.
     */
    public static int ruleSet;
    /**
     * Current state of the table state machine, read by updateState and paintState. It is set
     * through sendCommand, which also opens that state's dialog.
     */
    public static int command;
    /**
     * Progress of a challenge: 0 before the demonstration, 1 while the demonstration shot plays, 2
     * once the board is reset for the player, and 3 to 6 as the attempt ends.
     */
    public static int sequenceStep;
    /**
     * Countdown used by the current state, both in updateState and in the timed overlays of
     * paintState.
     */
    private static int timer;
    /**
     * Passes left to show the miscue layer; a miscue in state 10 sets it to 25.
     */
    private static int miscueTimer;
    /**
     * 0 to 2. Higher values lower the power at which spin causes a miscue, shrink the random spin
     * tolerance and keep full power on jump shots. The value also picks the cue colours.
     */
    public static int difficulty = 2;
    /**
     * 2 to 62 while the player sets it, at most 60 for the computer. The launch velocity is the
     * unit direction times this value.
     */
    public static int shotPower;
    /**
     * Power change per pass while a key is held; it grows from 1 to 4.
     */
    private static int powerStep;
    /**
     * State restored by the resume entry of the pause menu.
     */
    private static int resumeCommand;
    /**
     * Player whose turn was shown last. State 1 pauses when it differs from currentPlayer in
     * two-player play.
     */
    private static int previousPlayer;
    /**
     * 0 or 1. In gameMode 0, player 1 is the computer.
     */
    public static int currentPlayer;
    /**
     * Selection read back from GameEngine dialogs; in state 16 it indexes menuActions.
     */
    public static int dialogSelection;
    /**
     * Position of rack slot 5 in nine-ball, where respotBall puts that ball back.
     */
    private static int spotX;
    private static int spotY;
    /**
     * Challenge layout copied by loadLevel. It indexes challengeData, demoShots and requiredPots.
     */
    public static int layoutIndex;
    /**
     * Countdown before the win cheer, and then before the win dialog closes.
     */
    private static int winTimer;
    private static int ballStep;
    /**
     * Consecutive potting shots of the current player; the best is kept in stats[10 + player].
     */
    private static int currentRun;
    /**
     * Twelve counters in player pairs: [0,1] shots, [2,3] shots that potted, [4,5] success
     * percentage, [6,7] balls potted, [8,9] shots judged non-zero, [10,11] best run. Case 25 of
     * sendCommand shows one player's six values.
     */
    public static int[] stats;
    /**
     * Group of each player, -1 while the table is open. judgeShot, endShot and chooseShot compare
     * it with ballData[][17].
     */
    private static int[] playerGroups = {0, 0};
    /**
     * Aim heading on the 4096-unit circle.
     */
    private static int aimAngle;
    /**
     * Spin offsets of the cue tip, kept inside a circle of radius 8. The raw copies move with the
     * keys and are clamped together with them.
     */
    private static int spinY;
    private static int rawSpinY;
    private static int spinX;
    private static int rawSpinX;
    /**
     * ±128 from the spin screen. The sign is the swerve direction, and initShot stores the value
     * in ballData[0][16].
     */
    private static int swerve;
    /**
     * 64 from the spin screen. It turns the shot into a jump with upward velocity.
     */
    private static int jump;
    /**
     * Passes in a row that the spin dot has been pushed against its top or bottom edge.
     */
    private static int edgeTicks;
    /**
     * Index into clothColors, set from tableType during loading.
     */
    public static int clothIndex;
    /**
     * Entry of tables.bin to load, taken from the challenge data in initBoard. setupCamera and
     * pocket parking depend on it.
     */
    public static int tableType = -1;
    /**
     * 0 while play continues, 1 lost, 2 won. 3 and 4 mark a won tour final, with or without a
     * further category.
     */
    public static int gameResult;
    /**
     * Settings of the last shot played. gameMode 4 restores them in state 2, and savedPower -1
     * means nothing is saved.
     */
    private static int savedHeading;
    public static int savedPower;
    private static int savedSpinX;
    private static int savedSpinY;
    private static int savedSwerve;
    private static int savedJump;
    /**
     * Result of the trajectory preview: the index of the first ball the cue ball touches, -2 after
     * a cushion or pocket, -1 otherwise.
     */
    private static int hitBallIndex;
    /**
     * Set by awardStage when the tour final is won; the menu then moves on to the next category.
     */
    public static boolean finalWon;
    /**
     * Whole-unit x, y of each ball as last written to the recording. Later records store
     * differences from these.
     */
    private static int[] prevPositions = new int[32];
    /**
     * 2800 shorts holding the shot for replay: one absolute frame, then one packed short per ball
     * per frame. Each frame ends with cameraView and an end marker.
     */
    private static short[] recording;
    /**
     * recordingPos saved when a replay interrupts a shot still in motion; it is restored on
     * resume.
     */
    private static int savedRecordingPos;
    /**
     * Write position while recording and read position while replaying.
     */
    private static int recordingPos;
    /**
     * Number of times readFrame rereads the same record before moving on.
     */
    private static int repeatCount;
    /**
     * Prizes, indexed by stage and category in awardStage.
     */
    public static int[] prizeTable = {2000, 5000, 7500, 9000, 15000, 20000, 40000, 60000, 150000, 275000, 350000};
    public static int prizeMoney = 0;
    /**
     * Bonus points from key-ball pots and pocket calls. awardStage adds this many percent to each
     * prize.
     */
    public static int score;
    /**
     * Set when new stages unlock; the menu then returns to page 26 once.
     */
    public static boolean bonusPending;
    /**
     * Bit 0 mutes sound, bit 1 shows the trajectory preview while aiming, and bit 2 shows the
     * suggested path at the start of a turn against the computer. Key '*' toggles bit 1.
     */
    public static int options = 6;
    /**
     * Per category and stage: 1 open, 2 won, other values closed. initTables opens the first three
     * stages of category 0.
     */
    public static byte[][] stageStates;
    /**
     * Play counts per category and stage. They lower prizes in gameMode 4 and pick the message
     * tier.
     */
    public static byte[][] stageAttempts;

    /**
     * Balls a challenge must pot, by layoutIndex. endShot requires exactly this many.
     */
    private static byte[] requiredPots =
            {1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1};

    /**
     * Challenge layouts in menu order. Codes 1 to 15 map through it, and sendCommand searches it
     * to show a layout's position.
     */
    public static byte[] challengeOrder = {
        0, 4, 9, 6, 14, 7, 3, 11, 5, 12, 1, 2, 10, 8, 13
    };

    /**
     * Fifteen seven-byte shots, one per layoutIndex, read by loadDemoShot.
     */
    private static byte[] demoShots =
        {39, 68, 23, 0, 0, 0, 0, 23, 68, 31, 0, 0, 0, -128, 18, 0, 62,
         0, 0, 64, 0, 20, 48, 53, 0, 0, 0, 0, 25, 68, 29, 0, 0, 0, 0,
         20, 48, 31, 0, 0, 64, 0, 7, 76, 31, 0, 0, 0, 0, 22, 80, 31,
         0, 0, 64, 0, 4, 8, 54, 0, 0, 0, 0, 30, 72, 62, -6, 0, 0, 0,
         0, 0, 12, 0, 0, 0, -128, 17, 52, 39, 0, 1, 0, 0, 37, 75, 31,
         0, 0, 0, 0, 0, 0, 31, 0, 0, 64, 0, 36, 75, 31, 0, -2, 0, 0
    };

    public static boolean redrawNeeded;
    public static boolean refreshNeeded;
    private static int cameraPitch;
    private static int cameraYaw;
    private static int cameraDepth;
    private static int cameraView;
    private static int aimView;
    private static int lastCameraView;
    private static int viewHoldTicks;
    private static int cameraOriginX;
    private static int cameraOriginY;
    private static int angularVelocity;
    private static int angleDelta;
    private static boolean skipTurn;
    private static int[] layerHeads;
    private static int shotResult;
    private static boolean freshRack;
    private static int firstHitBall;
    private static int targetGroup;
    private static int pushOut;
    private static int grace;
    private static int graceShots;
    private static boolean breakShot;
    private static boolean breakPhase;
    private static int lowestBall;
    private static boolean pocketCalled;
    private static int calledPocket;
    private static int keyBallPocket;
    private static int pottedCount;
    private static int[] pottedBalls;
    private static int cueStroke;
    private static int[][] ballData;
    private static int currentFrame;
    private static int frameIndex;
    private static short[][] replayFrames;
    private static int[] projectedX;
    private static int[] bankPoints;
    private static int[] clipBuffer = new int[12];
    // Marks a vertex that lies too close to the camera to be projected
    private static final int PROJECTED_X_FOR_CLIPPED_VERTEX = Integer.MIN_VALUE;
    private static int[] scratchCoords = new int[8];
    private static int bestScore;
    private static int bestDistance;
    private static int bestTargetDistance;
    private static int aimHeading;
    private static int bestBall;
    private static int aimPocket;
    private static int aimX;
    private static int aimY;
    private static int breakSide;
    private static int attemptCount;
    public static int[] aiSettings;
    private static int ballsMoving;
    private static Image shadowImage;
    private static byte[] shadowRects;
    private static byte[] iconRects;
    private static byte[] spinJumpRects;
    private static byte[] hudRects;
    private static Image rightKeyImage;
    private static Image leftKeyImage;
    private static Image spinImage;
    private static Image powerImage;
    private static Image swerveImage;
    private static Image jumpImage;
    private static Image cueBallImage;
    private static Image iconsImage;
    private static Image cueImage;
    private static Image nineBallsImage;
    private static Image spinJumpImage;
    private static Image panelEdgeImage;
    private static Image hudImage;
    private static Image[] wallImages;
    private static Image cameraKeyImage;
    private static short[] challengeData;
    private static int[] clothColors = {
        49049, 12582912, 3174560, 9466016
    };

    private static int[][] rackGroups = {
        {
            254, 0, 1, 1, 0, 255, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0
        },
        {
            254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1
        },
        {
            254, 1, 6, 7, 4, 255, 3, 2, 8, 5
        }
    };

    private static int[][] rackNumbers = {
        {
            0, 3, 1, 1, 3, 8, 3, 1, 3, 1, 1, 3, 1, 3, 1, 3
        },
        {
            0, 15, 3, 2, 10, 8, 12, 6, 1, 11, 13, 9, 5, 14, 7, 4
        },
        {
            0, 1, 6, 7, 4, 9, 3, 2, 8, 5
        }
    };

    private static int[] ballColors = {
        16777215, 16768273, 3386077, 16711680, 16738047,
        16742144, 65331, 6684706, 0, 16768273, 3386077,
        16711680, 16738047, 16742144, 43554, 5570577
    };

    private static int[][] cameraStates = {
        {0, 0, 0, 0, 7208960},
        {-92, 0, 0, 0, 1966080},
        {-100, 0, 0, 0, 1966080},
        {-92, 0, 0, 0, 1966080},
        {-100, 0, 0, 0, 1966080},
        {-72, 10, 0, -100, 4915200},
        {-72, 246, 0, 100, 4915200},
        {-60, 10, 0, -100, 4915200},
        {-60, 246, 0, 100, 4915200},
        {-92, 328, -80, 180, 1966080},
        {-92, 392, -80, 0, 1966080},
        {-92, 456, -80, -180, 1966080},
        {-92, 184, 80, 180, 1966080},
        {-92, 120, 80, 0, 1966080},
        {-92, 56, 80, -180, 1966080},
        {-92, 56, 80, -180, 1966080},
        {-92, 56, 80, -180, 1966080}
    };

    public static int[][] aiLevels = {
        {8, 4, 50, 50, -5, 0, 0, 10000, 25},
        {10, 4, 96, 92, 0, 1, 1, 200, 25},
        {10, 4, 100, 100, 0, 1, 1, 100, 12}
    };

    private static int[] hintSettings = {
        10, 3, 100, 100, 0, 1, 1, 100, 12
    };

    private static byte[][] ballRectFrames;
    private static byte[][] stripeRects = {
        {2, 8, 28, 16, 1, 12, 30, 12, 0, 13, 32, 6, -1},
        {2, 8, 27, 15, 1, 9, 29, 13, 0, 13, 31, 5, -1},
        {2, 7, 26, 16, 1, 9, 28, 12, 0, 12, 30, 6, -1},
        {2, 7, 25, 15, 1, 8, 27, 13, 0, 12, 29, 5, -1},
        {2, 7, 24, 14, 1, 8, 26, 12, 0, 12, 28, 4, -1},
        {2, 7, 23, 13, 1, 8, 25, 11, 0, 11, 27, 5, -1},
        {2, 7, 22, 12, 1, 8, 24, 10, 0, 10, 26, 6, -1},
        {1, 7, 23, 11, 0, 10, 25, 5, -1},
        {1, 7, 22, 10, 0, 9, 24, 6, -1},
        {1, 6, 21, 11, 0, 9, 23, 5, -1},
        {1, 6, 20, 10, 0, 9, 22, 5, -1},
        {1, 6, 19, 9, 0, 8, 21, 5, -1},
        {1, 6, 18, 8, 0, 8, 20, 4, -1},
        {1, 5, 17, 9, 0, 7, 19, 5, -1},
        {1, 5, 16, 8, 0, 7, 18, 4, -1},
        {1, 5, 15, 7, 0, 6, 17, 5, -1},
        {1, 4, 14, 8, 0, 5, 16, 6, -1},
        {1, 4, 13, 7, 0, 5, 15, 5, -1},
        {1, 4, 12, 6, 0, 5, 14, 4, -1},
        {1, 4, 11, 5, 0, 5, 13, 3, -1},
        {1, 3, 10, 1, 0, 4, 12, 4, -1},
        {1, 3, 9, 5, 0, 4, 11, 3, -1},
        {1, 3, 8, 4, 0, 4, 10, 2, -1},
        {0, 3, 9, 3, -1},
        {1, 2, 6, 1, 0, 3, 8, 2, -1},
        {0, 2, 7, 3, -1},
        {0, 2, 6, 2, -1},
        {0, 1, 5, 3, -1},
        {0, 1, 4, 2, -1},
        {0, 1, 3, 1, -1},
        {0, 0, 1, 2, -1},
        {-1}
    };

    private static int dirtyFlags;
    private static int[] aimLine = new int[32];
    private static int aimLineCount;
    private static int[] wallOrder = {
        1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0
    };

    public PoolCanvas(Pool3 poolArg) {
        setFullScreenMode(true);
        pool = poolArg;
        new SoundManager(pool);
        new MathUtil(pool);
        initialized = true;
        setScreen(0);
    }

    private static void initGame() {
        if (--logoStartTime < 0) {
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            MathUtil.init();
            sineTable = MathUtil.loadTable();
            random = new Random();
            keyActions = new byte[256];
            SoundManager.load(soundNames, 4, musicNames, 1);
            engine = new GameEngine(Pool3.instance);

            for (int idx = 0; idx < 256; idx++) {
                keyActions[idx] = 0;
            }

            // Digit keys and '*' by their key codes. -128 becomes 128 after
            // the 0xFF mask in keyPressed. Entries 1 to 22 are reached by negative key codes,
            // which keyPressed negates before the lookup.
            keyActions[KEY_NUM2] = 4;
            keyActions[KEY_NUM8] = 8;
            keyActions[KEY_NUM4] = 1;
            keyActions[KEY_NUM6] = 2;
            keyActions[KEY_NUM5] = 16;
            keyActions[KEY_STAR] = -128;
            keyActions[2] = 1;
            keyActions[5] = 2;
            keyActions[1] = 4;
            keyActions[6] = 8;
            keyActions[20] = 16;
            keyActions[21] = 32;
            keyActions[22] = 64;

            System.gc();
            // updateTransitionOut reads transitionFlag and nextScreen when the screen 3 countdown
            // ends. nextScreen is set after setScreen, which does not touch it.
            transitionFlag = 2;
            setScreen(3);
            nextScreen = 4;
        }
        initTables();
    }

    public final synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        GameEngine.resume();
    }

    public static synchronized void stopThread() {
        gameThread = null;
    }

    public final void hideNotify() {
        interrupted = true;
        redrawNeeded = true;
        refreshNeeded = true;
        loadCounter = 5;
        wasHidden = true;
        if (SoundManager.isReady()) {
            SoundManager.pause();
        }
    }

    public final void showNotify() {
        startThread();
        keyState = 0;
        redrawNeeded = true;
        refreshNeeded = true;
        GameEngine.inputDelay = 10;

        if (wasHidden && GameEngine.state == 1 && screen == 4) {
            if (SoundManager.isReady()) {
                SoundManager.play(0, false);
            }
        }
        wasHidden = false;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        keyState = 0;
        keyHeld = false;
    }

    public final void keyPressed(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        // Map key to action
        keyState = keyActions[keyCode & 0xFF] & 0xFF;

        if (engine == null) return;

        if (keyCode == KEY_NUM1) angleDelta = -1;
        if (keyCode == KEY_NUM3) angleDelta = 1;

        // Second digit of a two-digit code
        if (codeState == 2 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // This block runs before the first-digit block, so the digit that moves codeState from
            // 1 to 2 is not also taken as the second digit. Example: '#', '9', '3' gives 90 + 3 =
            // 93.
            codeValue += keyCode - KEY_NUM0;

            if (screen == 6) {
                if (codeValue == 99) {
                    timer = 25;
                    currentPlayer = 0;
                    gameResult = 2;
                    if (GameEngine.layoutIndex != 99 && GameEngine.matchType == 2) {
                        sequenceStep = 2;
                        stageAttempts[GameEngine.category][GameEngine.stage]++;
                        sendCommand(23);
                    } else {
                        sendCommand(15);
                    }
                } else if (codeValue == 98) {
                    gameResult = 1;
                    timer = 25;
                    if (GameEngine.layoutIndex != 99 && GameEngine.matchType == 2) {
                        sequenceStep = 2;
                        stageAttempts[GameEngine.category][GameEngine.stage]++;
                        sendCommand(22);
                    } else {
                        currentPlayer = 1;
                        sendCommand(15);
                    }
                } else if (codeValue == 97) {
                    difficulty = 2;
                } else if (codeValue == 96) {
                    difficulty = 1;
                } else if (codeValue == 95) {
                    difficulty = 0;
                } else if (codeValue == 93) {
                    messageIndex++;
                    if (messageIndex == 54) {
                        sendCommand(44);
                    } else if (messageIndex == 55) {
                        sendCommand(48);
                    } else if (messageIndex == 56) {
                        sendCommand(49);
                    } else if (messageIndex > 53) {
                        messageIndex = 0;
                        sendCommand(51);
                    } else {
                        sendCommand(51);
                    }
                } else if (codeValue == 92) {
                    messageIndex++;
                    if (messageIndex > 55) {
                        messageIndex = 0;
                    }
                    GameEngine.dialogArgs[117] = messageIndex;
                    GameEngine.showDialog(11);
                    command = 52;
                }
            } else if (codeValue > 0 && codeValue < 16) {
                // Only codes 1..15 get here, which keeps the challengeOrder index within 0..14.
                GameEngine.layoutIndex = challengeOrder[codeValue - 1];
                GameEngine.matchType = 2;
                GameEngine.gameMode = 4;
                shotPower = 31;
                savedPower = -1;
                sequenceStep = 0;
                restartFlag = true;
                GameEngine.startMatch();
            } else if (codeValue == 94 && GameEngine.mode == 14) {
                for (int slot = 0; slot < 11; slot++) {
                    stageStates[GameEngine.category][slot] = 2;
                }
                stageStates[GameEngine.category][6] = 1;
                GameEngine.showDialog(14);
            }

            codeState = 0;
        }

        // First digit of a two-digit code
        if (codeState == 1 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            codeValue = (keyCode - KEY_NUM0) * 10;
            codeState = 2;
        }

        if (keyCode == KEY_POUND) {
            codeState = 1;
            codeValue = 0;
        }

        if (GameEngine.tiles != null) {
            if ((keyCode == 1) || (keyCode == 6) || (keyState == 32)) {
                GameEngine.inputLocked = false;
            } else if (GameEngine.inputLocked) {
                InputController.onKey(keyCode, keyState);
                keyState = 0;
                return;
            }
        }
    }

    public final void run() {
        while (gameThread != null) {
            // While the canvas is not shown, interrupted stays set and screen 6 skips scene
            // drawing.
            if (!this.isShown()) {
                interrupted = true;
            }

            long passStart = System.currentTimeMillis();

            switch (screen) {
            case 0: // init
                initGame();
                break;
            case 2: // logo
                updateLogo();
                break;
            case 3:
                updateTransitionOut();
                break;
            case 4:
            case 7:
                GameEngine.update(keyState);
                keyState = 0;
                break;
            case 5:
                updateTransition();
                break;
            case 6:
                if (Pool3.instance == null) break;
                updateGame();
                break;
            default: break;
            }


            // needsRedraw is a one-shot request. It is cleared before update(8), so it fires
            // once per request, and only in modes 1 and 2.
            if (GameEngine.mode == 1) {
                if (GameEngine.needsRedraw) {
                    GameEngine.needsRedraw = false;
                    GameEngine.update(8);
                }
            } else if (GameEngine.mode == 2) {
                if (GameEngine.needsRedraw) {
                    GameEngine.needsRedraw = false;
                    GameEngine.update(8);
                }
            }


            if (messageShown != 0) {
                if (messageEndTime < System.currentTimeMillis()) {
                    messageShown = 0;
                }
                GameEngine.inputDelay = 1;
            }

            this.repaint();
            this.serviceRepaints();

            try {
                // Each pass takes at least 50 ms, 20 frames a second, where paint is quicker.
                Thread.sleep(Math.max(0L, 50L - (System.currentTimeMillis() - passStart)));
            } catch (Exception ex) {
            }
            if (screen == 9 && exitRequested) {
                pool.exit();
            }
        }
    }

    public final void paint(Graphics graphics) {
        boolean messageDrawn = false;
        if (messageShown != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 204);
            graphics.fillRect(0, 0, 176, 204); // fill all bkdg with black
            graphics.setColor(0xFFFFFF); // white color

            GameEngine.textGraphics = graphics;
            int textWidth = GameEngine.buildLabel(GameEngine.textLines, 0, 0, 47);

            int textX = 88;
            int textY = 102;

            GameEngine.drawText(textX, textY, 0, GameEngine.textLines, 0, textWidth, 0, Graphics.TOP | Graphics.HCENTER);

            messageDrawn = true;
        }

        if (initialized && !messageDrawn) {
            switch (screen) {

            case 0:
                graphics.setClip(0, 0, 176, 204);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                return;

            case 2:
                drawSplash(graphics);
                return;

            case 3:
                drawLoadingScreen(graphics);
                return;

            case 4:
            case 7:
                GameEngine.drawScreen(graphics);
                return;

            case 5:
                drawLoadingScreen(graphics);
                return;

            case 6:
                try {
                    // Scene drawing is skipped while interrupted is set. Exceptions are swallowed
                    // so they do not propagate out of paint.
                    if (!interrupted) {
                        drawScene(graphics);
                    }
                    return;
                } catch (Exception ex) {
                    return;
                }

            case 9:
                graphics.setClip(0, 0, 176, 204);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
                exitRequested = true;
                break;

            default:
                break;
            }
        }
    }

    public static void setScreen(int newScreen) {
        keyState = 0;
        screen = newScreen;

        switch (newScreen) {

        case 2:
            GameEngine.reset();
            logoImage = MathUtil.loadImage("/logo0.png");
            logoStartTime = (int) System.currentTimeMillis();
            logoPhase = 0;
            return;

        case 3:
        case 5:
            loadCounter = 4;
            return;

        case 4:
            if (GameEngine.state == 1) {
                // Muted when the low bit of options is set.
                SoundManager.setMuted((options & 1) == 1);
                if (GameEngine.busy == 0 && !wasHidden) {
                    if (SoundManager.isReady()) {
                        SoundManager.play(0, false);
                    }
                }
            }
            return;

        case 6:
            return;

        case 7:
            return;

        case 8:
            return;

        case 11:
            return;

        case 12:
            logoStartTime = 5;
            break;

        default:
            break;
        }
    }

    private static void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(0xD80008);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);
        // -loadCounter is the load step. It is negative (-4 to -1) during the countdown.
        GameEngine.drawOverlay(graphics, -loadCounter, 8);
    }

    /**
     * Loads in 13 steps. At loadCounter 0 the engine is reset and step 0 runs, then each pass runs the
     * next step. After step 12 it starts the game and switches to nextScreen. Example: loadCounter
     * starts at 4, so steps 0..12 run on passes 4 to 16.
     */
    private static void updateTransition() {
        loadCounter--;

        if (loadCounter == 0) {
            GameEngine.reset();
            loadError = 0;
        }

        if (loadCounter <= 0) {
            loadAssets(-loadCounter);

            // A failed step releases resources and sets loadCounter to 5, so loading restarts from
            // step 0 after the countdown.
            if (loadError != 0) {
                releaseResources();
                loadCounter = 5;
            } else if (-loadCounter == 12) {
                startGame();
                updateGame();
                setScreen(nextScreen);
            }
        }
    }

    private static void updateTransitionOut() {
        loadCounter--;

        if (loadCounter == 0) {
            try {
                releaseResources();
            } catch (Exception ex) {
            }
            loadError = 0;
        }

        if (loadCounter <= 0) {
            GameEngine.transition(transitionFlag, -loadCounter, returnPage);
            if (loadError != 0) {
                GameEngine.reset();
                loadCounter = 5;
            } else if (-loadCounter == 12) {
                returnPage = -1;
                setScreen(nextScreen);
            }
        }
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, 176, 204);
        if (logoPhase < 3 && logoImage != null) {
            // Centred on the 176x204 area.
            graphics.drawImage(logoImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);

            if (logoPhase == 0) {
                graphics.setColor(0);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // The bottom-right corner sits 2 pixels in from the screen corner. The last char of
            // titleText is not drawn.
            graphics.drawChars(titleText, 0, titleText.length - 1,
                174, 202, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    
    private static void updateLogo()
    {
	    if (keyHeld)
	    {
	        PoolCanvas.setScreen(9);
	        return;
	    }
	    int elapsed = (int)System.currentTimeMillis() - logoStartTime;
	    int limit = 2000;
	    if (logoPhase == 2)
	    {
	        limit = 10000;
	    }
	    if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0)
	    {
	        elapsed = limit + 1;
	        logoPhase = 3;
	    }
	    if (elapsed > limit)
	    {
	        logoStartTime = (int)System.currentTimeMillis();
	        logoPhase++;
	        if (logoPhase >= 3)
	        {
	            if (logoImage != null)
	            {
	                logoImage = null;
	                System.gc();
	            }
	            transitionFlag = 1;
	            returnPage = -1;
	            PoolCanvas.setScreen(3);
	            loadCounter = 1;
	            return;
	        }
	        logoImage = null;
	        System.gc();
	        logoImage = MathUtil.loadImage("/logo" + logoPhase + ".png");
	    }
	    else if (logoImage == null)
	    {
	        logoImage = MathUtil.loadImage("/logo" + logoPhase + ".png");
	    }
	}

    private static void initTables()
    {
        stats = new int[12];
        aiSettings = new int[9];
        if (stageAttempts == null)
        {
            stageAttempts = new byte[3][11];
        }
        if (stageStates == null)
        {
            stageStates = new byte[3][11];
            stageStates[0][0] = 1;
            stageStates[0][1] = 1;
            stageStates[0][2] = 1;
        }
    }

    private static void updateGame()
    {
	    if (interrupted)
	    {
	        keyState = 0;
	        if (command != 10)
	        {
	            interrupted = false;
	            if (command != 16 && command != 25 && command != 19 && command != 21 && command != 17)
	            {
	                if (command == 32)
	                {
	                    currentFrame--;
	                    if (currentFrame < 0)
	                    {
	                        currentFrame = 23;
	                    }
	                }
	                else
	                {
	                    resumeCommand = command;
	                }
	                buildMenu();
	                sendCommand(16);
	            }
	        }
	    }
	    updateState();
	    if (command != 12)
	    {
	        if (command == 33)
	        {
	            dirtyFlags |= 2;
	        }
	        else if (command == 32)
	        {
	            readFrame();
	        }
	        else if (command == 3 || command == 4 || command == 5)
	        {
	            if ((keyState & 0x80) != 0)
	            {
	                // Toggles bit 1 of options; from 6 it alternates between 4 and 6. keyState is
	                // cleared so the same press is not handled again.
	                options ^= 2;
	                keyState = 0;
	            }
	            if ((options & 2) == 2)
	            {
	                dirtyFlags |= 2;
	            }
	        }
	    }
	    if (command == 12 || (command == 42 || command == 43) && timer == 24)
	    {
	        if (!slowMotion || slowMotion && slowMotionStep == 5 || command == 42 && timer == 24)
	        {
	            if (ballsMoving != 0)
	            {
	                stepPhysics();
	            }
	            if (command != 42 && command != 43)
	            {
	                currentFrame++;
	                if (currentFrame == 24)
	                {
	                    currentFrame = 0;
	                }
	                // Reaching frameIndex again during playback calls endShot.
	                if (currentFrame == frameIndex)
	                {
	                    endShot();
	                }
	            }
	        }
	        if (command != 42 && command != 43 && slowMotion && currentFrame == lastHitIndex)
	        {
	            slowMotion = false;
	            cameraView = 7;
	        }
	    }
	    if (command != 10 && command != 42 && command != 43 && command != 16)
	    {
	        updateCamera();
	    }
	}

    private static void buildMenu()
    {
        dialogSelection = 0;
        if (gameResult != 0)
        {
            int index = 0;
            if ((matchType == 2 || matchType == 1) && gameResult == 1)
            {
                menuActions[0] = 6;
                index++;
            }
            if (gameMode != 0 && matchType != 2 && matchType != 1)
            {
                menuActions[index] = 7;
            }
            else
            {
                menuActions[index] = 0;
            }
            index++;
            if (matchType != 2 && matchType != 1)
            {
                menuActions[1] = 30;
                menuActions[2] = 4;
                menuActions[3] = 1;
                menuCount = 4;
                return;
            }
            menuActions[index] = 4;
            index++;
            if (GameEngine.layoutIndex == 99)
            {
                menuActions[index] = 1;
                index++;
            }
            menuCount = index;
            return;
        }
        menuActions[0] = 0;
        if (matchType == 1)
        {
            menuActions[1] = 2;
            menuActions[2] = 3;
            int index = 3;
            if ((recording[0] & 0xFFFF) != 0x8081)
            {
                menuActions[3] = 4;
                index++;
            }
            menuActions[index] = 5;
            menuCount = index + 1;
            return;
        }
        int index;
        if (GameEngine.layoutIndex == 99)
        {
            menuActions[1] = 1;
            index = 2;
        }
        else
        {
            index = 1;
        }
        if (GameEngine.matchType == 2 && GameEngine.layoutIndex != 99)
        {
            menuActions[index] = 3;
            index++;
        }
        if ((recording[0] & 0xFFFF) != 0x8081)
        {
            menuActions[index] = 4;
            index++;
        }
        if (gameMode == 1)
        {
            menuActions[index] = 2;
            index++;
        }
        menuActions[index] = 5;
        menuCount = index + 1;
    }

    private static void startGame()
    {
	    currentFrame = 0;
	    frameIndex = 0;
	    clearScores();
	    initBoard(false, true);
	    // layerHeads must already hold at least 64 entries.
	    for (int i = 0; i < 64; i++)
	    {
	        layerHeads[i] = -1;
	    }
	    if ((matchType == 1 || matchType == 2) && gameMode == 4)
	    {
	        currentPlayer = 0;
	        if (matchType == 2)
	        {
	            sendCommand(51);
	        }
	        else
	        {
	            sendCommand(34);
	        }
	    }
	    else if (matchType == 2)
	    {
	        sendCommand(51);
	    }
	    else if (gameMode == 3)
	    {
	        sendCommand(11);
	    }
	    else
	    {
	        currentPlayer = random.nextInt() >> 5 & 1;
	        sendCommand(26);
	    }
	    previousPlayer = currentPlayer;
	    timer = 25;
	    System.gc();
	}

    private static void clearScores()
    {
        for (int i = 0; i < 12; i++)
        {
            stats[i] = 0;
        }
    }

    private static void releaseResources()
	{
	    GameEngine.reset();
	    backGraphics = null;
	    backBuffer = null;
	    if (ballRectFrames != null)
	    {
	        for (int i = 0; i < 32; i++)
	        {
	            ballRectFrames[i] = null;
	        }
	    }
	    ballRectFrames = null;
	    if (wallImages != null)
	    {
	        wallImages[0] = null;
	        wallImages[1] = null;
	        wallImages[2] = null;
	        wallImages[3] = null;
	    }
	    wallImages = null;
	    levelData = null;
	    colors = null;
	    challengeData = null;
	    cueImage = null;
	    leftKeyImage = null;
	    rightKeyImage = null;
	    spinImage = null;
	    powerImage = null;
	    swerveImage = null;
	    jumpImage = null;
	    spinJumpImage = null;
	    spinJumpRects = null;
	    panelEdgeImage = null;
	    hudImage = null;
	    hudRects = null;
	    arrowsImage = null;
	    nineBallsImage = null;
	    cameraKeyImage = null;
	    iconsImage = null;
	    iconRects = null;
	    cueBallImage = null;
	    shadowImage = null;
	    shadowRects = null;
	    projectedX = null;
	    cushionSegments = null;
	    segmentLines = null;
	    pocketPositions = null;
	    bankPoints = null;
	    layerHeads = null;
	    replayFrames = null;
	    ballData = null;
	    pottedBalls = null;
	    recording = null;
	    System.gc();
	}

    private static void readFrame()
	{
	    int dataIndex;
	    int slot;
	    if ((dataIndex = recordingPos) == 0)
	    {
	        lastCameraView = -1;
	        slot = 0;
	    }
	    else
	    {
	        slot = 1;
	    }
	    for (int ball = 0; ball < 16; ball++)
	    {
	        if ((recording[dataIndex + 0] & 0xFFFF) == 0x8080)
	        {
	            replayFrames[currentFrame][(ball * 3) + 0] = Short.MIN_VALUE;
	        }
	        else if (slot == 0)
	        {
	        	replayFrames[currentFrame][(ball * 3) + 0] = recording[dataIndex+0];
	            replayFrames[currentFrame][(ball * 3) + 1] = recording[dataIndex+1];
	        }
	        else
	        {
	        	replayFrames[currentFrame][(ball * 3) + 0] += (recording[dataIndex] & 0x00FF) << 24 >> 24;
		        replayFrames[currentFrame][(ball * 3) + 1] += (recording[dataIndex] & 0xFF00) << 16 >> 24;
	        }
	        if (slot == 0)
	        {
	            dataIndex += 2;
	        }
	        else
	        {
	            dataIndex++;
	        }
	        if (ball == 0 || ballData[ball][17] == 100 || ballData[ball][17] == 101)
	        {
	            replayFrames[currentFrame][(ball * 3) + 2] = recording[dataIndex];
	            dataIndex++;
	        }
	        else
	        {
	            replayFrames[currentFrame][(ball * 3) + 2] = 0;
		        for (int k = 0; k < pocketCount; k++)
		        {
		            if (replayFrames[currentFrame][(ball * 3) + 0] == pocketPositions[k << 1]
		                    && replayFrames[currentFrame][(ball * 3) + 1] == pocketPositions[(k << 1) + 1])
		            {
		            	ballData[ball][2] -= 4;
		            	replayFrames[currentFrame][(ball * 3) + 2] = (short)ballData[ball][2];
		            }
		        }
	        }
	    }
	    replayFrames[currentFrame][48] = 0;
	    dataIndex++;
	    // While repeatCount is above zero, recordingPos is not advanced, so the same record is read
	    // again on the next call.
	    if (repeatCount > 0)
	    {
	        repeatCount--;
	    }
	    else
	    {
	        recordingPos = dataIndex;
	    }
	    // 0x8081 ends the recording. The record at offset 0 is then read on the next eleven calls,
	    // and only the last of them advances recordingPos. Negative third values left by the pocket
	    // step are clamped back to 0.
	    if ((recording[dataIndex + 0] & 0xFFFF) == 0x8081)
	    {
	        recordingPos = 0;
	        repeatCount = 10;
	        for (int ball = 0; ball < 16; ball++)
	        {
	            if (ballData[ball][2] < 0)
	            {
	                ballData[ball][2] = 0;
	            }
	        }
	    }
	}

    private static void initBoard(boolean fresh, boolean reloadScene)
	{
	    int[] picked = {0, 0, 0, 0, 0, 0, 0};
	    if (fresh)
	    {
	        backBuffer = null;
	        backGraphics = null;
	        System.gc();
	    }
	    for (int ball = 0; ball < 16; ball++)
	    {
	        for (int field = 0; field < 27; field++)
	        {
	        	ballData[ball][field] = 0;
	        }   
	    }
	    if (matchType == 1 || (matchType == 2 && gameMode == 4))
	    {
	        int index = 0;
	        for (int i = 0; i != layoutIndex; i++)
	        {
	            index += challengeData[index] * 3 + 3;
	        }
	        if (reloadScene)
	        {
	            tableType = challengeData[index + 1];
	            loadScene(tableType, clothColors[clothIndex], !fresh && ruleSet != 0);
	        }
	        aimAngle = challengeData[index + 2] << 3;
	        short count;
	        int ballIndex = count = challengeData[index];
	        index += 3;
	        cushionHits = 0;
	        for (int ball = 0; ball < count; ball++)
	        {
	        	ballData[ball][0] = challengeData[index + 0] << 16;
		        ballData[ball][1] = challengeData[index + 1] << 16;
		        ballData[ball][17] = challengeData[index + 2];
		        if (challengeData[index + 2] == 2)
		        {
		            ballData[ball][17] = 254;
		        }
		        if (challengeData[index + 2] == 3)
		        {
		            ballData[ball][17] = 255;
		        }
		        if (challengeData[index + 2] == 4 || challengeData[index + 2] == 5)
		        {
		            ballData[ball][17] = 100;
		            cushionHits++;
		        }
		        if (challengeData[index + 2] == 5 && ballIndex < 15)
		        {
		        	ballData[ballIndex][17] = 101;
		            ballData[ballIndex][25] = 1;
		            ballData[ballIndex][0] = ballData[ball][0];
		            ballData[ballIndex][1] = ballData[ball][1];
		            ballData[ballIndex][2] = 0x0030c000;
		            ballData[ballIndex][21] = 1;
		            ballIndex++;
		            cushionHits++;
		        }
		        if (challengeData[index + 2] == 0)
		        {
		        	ballData[ball][25] = 3;
		        }
		        if (challengeData[index + 2] == 1)
		        {
		        	ballData[ball][25] = 1;
		        }
		        if (challengeData[index + 2] == 2)
		        {
		        	ballData[ball][25] = 0;
		        }
		        if (challengeData[index + 2] == 3)
		        {
		        	ballData[ball][25] = 8;
		        }
		        ballData[ball][21] = 1;
		        index += 3;
	        }
	        playerGroups[0] = 1;
	        playerGroups[1] = -1;
	        breakPhase = true;
	        ruleSet = 0;
	    }
	    else
	    {
	        if (reloadScene)
	        {
	            loadScene(tableType, clothColors[clothIndex], ruleSet != 0);
	        }
	        for (int ball = 0; ball < 16; ball++)
	        {
	        	ballData[ball][21] = 1;
	        }
	        ballData[0][0] = 0;
	        ballData[0][1] = -6553600;
	        ballData[0][17] = 254;
	        ballData[0][25] = 0;
	        int index = 1;
	        if (ruleSet == 2)
	        {
	            for (int n = 0; n < 7; n++)
	            {
	                int retry = 1;
	                int value = 0;
	                while (retry != 0)
	                {
	                    value = (random.nextInt() & 0x00FF) % 7 + 2;
	                    retry = 0;
	                    for (int m = 0; m < n; m++)
	                    {
	                        if (value == picked[m])
	                        {
	                            retry = 1;
	                        }
	                    }
	                }
	                picked[n] = value;
	            }
	            for (int n = 0; n < 3; n++)
	            {
	            	rackGroups[ruleSet][2 + n] = picked[n];
	                rackNumbers[ruleSet][2 + n] = picked[n];
	            }
	            for (int n = 0; n < 4; n++)
	            {
	            	rackGroups[ruleSet][6 + n] = picked[n + 3];
	                rackNumbers[ruleSet][6 + n] = picked[n + 3];
	            }
	            for (int row = 0; row < 5; row++)
	            {
	                int rowCount;
	                if (row < 3)
	                {
	                    rowCount = row + 1;
	                }
	                else
	                {
	                    rowCount = 5 - row;
	                }
	                for (int col = 0; col < rowCount; col++)
	                {
	                	ballData[index][0] = (centerX + col * 13 - rowCount * 6) << 16;
				        ballData[index][1] = (centerY + row * 13) << 16;
				        ballData[index][17] = rackGroups[ruleSet][index];
				        ballData[index][25] = rackNumbers[ruleSet][index];
				        index++;
	                }
	            }
	            for (int ball = index; ball < 16; ball++)
	            {
	            	ballData[ball][21] = 0;
	            }
	            spotX = ballData[5][0];
	            spotY = ballData[5][1];
	        }
	        else
	        {
	            for (int row = 0; row < 5; row++)
	            {
	                for (int col = 0; col < row + 1; col++)
	                {
	                	ballData[index][0] = ((centerX + col * 13) << 16) - row * 0x00068000;
				        ballData[index][1] = (centerY + (row - 2) * 13) << 16;
				        ballData[index][17] = rackGroups[ruleSet][index];
				        ballData[index][25] = rackNumbers[ruleSet][index];
				        index++;
	                }
	            }
	        }
	        breakPhase = true;
	        playerGroups[0] = -1;
	        playerGroups[1] = -1;
	        aimAngle = 0;
	    }
	    for (int ball = 0; ball < 16; ball++)
	    {
	        if (ballData[ball][21] == 1)
	        {
	        	replayFrames[frameIndex][(ball * 3) + 0] = (short)(ballData[ball][0] + 32768 >> 16);
		        replayFrames[frameIndex][(ball * 3) + 1] = (short)(ballData[ball][1] + 32768 >> 16);
		        replayFrames[frameIndex][(ball * 3) + 2] = (short)(ballData[ball][2] + 32768 >> 16);
	        }
	        else
	        {
	        	replayFrames[frameIndex][(ball * 3) + 0] = Short.MIN_VALUE;
	        }
	    }
	    currentFrame = frameIndex;
	    shotResult = 0;
	    grace = 0;
	    graceShots = 0;
	    freshRack = true;
	    breakShot = true;
	    pushOut = 0;
	    currentRun = 0;
	    lowestBall = 1;
	    spinY = rawSpinY = rawSpinX = swerve = jump = spinX = 0;
	    gameResult = 0;
	    slowMotion = false;
	    lastHitIndex = -1;
	    score = 0;
	    breakSide = random.nextInt() >> 9 & 1;
	    lastCameraView = -1;
	    cameraView = 1;
	    aimView = 1;
	    recording[0] = (short)0x8081;
	    ballStep = 1;
	    interrupted = false;
	    if (fresh)
	    {
	        backBuffer = Image.createImage(176, 204);
	        backGraphics = backBuffer.getGraphics();
	    }
	}

    /**
     * Collects points on a cushion for the cue ball at ballData[0] to reach (x, y). There are
     * segmentCount cushion entries of four ints each, and the last two ints of an entry are its
     * direction. Points go into bankPoints as x,y pairs, so it needs 2*segmentCount ints. Returns
     * how many points were found.
     */
    private static int countPaths(int x, int y)
    {
	    int count = 0;
	    int startX = ballData[0][0];
	    int startY = ballData[0][1];
	    for (int idx = 0; idx < segmentCount << 2; idx += 4)
	    {
	        int dx = segmentLines[idx + 2] * 2400;
	        int dy = segmentLines[idx + 3] * 2400;
	        if (findWallHit(startX, startY, startX + dx, startY + dy, segmentLines[idx + 2], segmentLines[idx + 3], idx, true) == idx)
	        {
	            int savedX = hitX;
	            int savedY = hitY;
	            int savedI = hitDist;
	            if (findWallHit(x, y, x + dx, y + dy, segmentLines[idx + 2], segmentLines[idx + 3], idx, true) == idx)
	            {
	                int hx = hitX;
	                int hy = hitY;
	                int hd = hitDist;
	                int dist;
	                int offset;
	                if ((offset = (dist = MathUtil.sqrt(((savedX - hx) >> 16)
	                        * ((savedX - hx) >> 16) + ((savedY - hy) >> 16) * ((savedY - hy) >> 16)))
	                        * savedI / (savedI + hd)) != 0)
	                {
	                    int ux = (hx - savedX) / dist;
	                    int uy = (hy - savedY) / dist;
	                    int px = savedX + ux * offset;
	                    int py = savedY + uy * offset;
	                    int dist2;
	                    if ((dist2 = MathUtil.sqrt(((px - startX) >> 16)
	                            * ((px - startX) >> 16) + ((py - startY) >> 16) * ((py - startY) >> 16))) != 0)
	                    {
	                        int nx = (px - startX) / dist2;
	                        int ny = (py - startY) / dist2;
	                        int dist3;
	                        if (findWallHit(startX, startY, startX + nx * 2400, startY + ny * 2400, nx, ny, -1, false) == idx
	                                && (dist3 = MathUtil.sqrt(((px - x) >> 16) * ((px - x) >> 16)
	                                        + ((py - y) >> 16) * ((py - y) >> 16))) != 0
	                                && findWallHit(px, py, x, y, (x - px) / dist3, (y - py) / dist3, -1, false) == -1)
	                        {
	                            bankPoints[(count << 1) + 0] = px;
	                            bankPoints[(count << 1) + 1] = py;
	                            count++;
	                        }
	                    }
	                }
	            }
	        }
	    }
	    return count;
	}

    private static int isPathBlocked(int targetIndex, int fromX, int fromY, int toX, int toY,
                                     boolean checkWall, boolean checkBall)
	{
	    int hits = 0;
	    if (checkBall)
	    {
	        int hdx = (toX - fromX) >> 16;
	        int hdy = (toY - fromY) >> 16;
	        int hdist = MathUtil.sqrt(hdx * hdx + hdy * hdy);
	        if (findWallHit(fromX, fromY, toX, toY, (hdx << 16) / hdist, (hdy << 16) / hdist, -1, false) != -1
	                && (Math.abs((toX - hitX) >> 16) > 28 || Math.abs((toY - hitY) >> 16) > 28))
	        {
	            return 1;
	        }
	    }
	    int dx = (toX - fromX) >> 8;
	    int dy = (toY - fromY) >> 8;
	    int angle;
	    int sin = sinLookup(angle = (MathUtil.atan2(-dx, dy)) & 0x00000FFF) >> 8;
	    int cos = cosLookup(angle) >> 8;
	    int threshold = (-dx * sin + dy * cos >> 16) + 12;
	    // any other ball within 12 units of the line in front of the start counts as blocking
	    for (int ball = 1; ball < 16; ball++)
	    {
	        if (ballData[ball][21] == 1 && (!checkWall || ball != targetIndex))
	        {
	            int relX = (ballData[ball][0] - fromX) >> 8;
	            int relY = (ballData[ball][1] - fromY) >> 8;
	            int along = (relX * cos + relY * sin >> 16);
	            int across;
	            if ((across = -relX * sin + relY * cos >> 16) > 0 && across < threshold && along > -12 && along < 12)
	            {
	                return 1;
	            }
	        }
	    }
	    return hits;
	}

    private static void evaluateCandidate(int[] shotData, int ballIdx, int targetX, int targetY, int pocketIdx) {
        int dotProduct = 0;
        int heading = 0;
        int distance2 = 0;
        int targetDistance2 = 0;
        int pocketed = 0;
        boolean valid = false;
        int fromBallX = ballData[ballIdx][0] - ballData[0][0];
        int fromBallY = ballData[ballIdx][1] - ballData[0][1];
        int toTargetX = targetX - ballData[ballIdx][0];
        int toTargetY = targetY - ballData[ballIdx][1];

        int blockResult = isPathBlocked(ballIdx, ballData[ballIdx][0], ballData[ballIdx][1], targetX, targetY, true, true);
        if (blockResult == 0) {
            targetDistance2 = (toTargetX >> 16) * (toTargetX >> 16) + (toTargetY >> 16) * (toTargetY >> 16);
            dotProduct = (fromBallX >> 10) * (toTargetX >> 10) + (fromBallY >> 10) * (toTargetY >> 10);
            int dist = MathUtil.sqrt((toTargetX >> 10) * (toTargetX >> 10) + (toTargetY >> 10) * (toTargetY >> 10));
            int dx = (toTargetX << 6) / dist;
            int dy = (toTargetY << 6) / dist;
            // Point where the cue ball has to hit the object ball
            int holeX = ballData[ballIdx][0] - (dx * 48 >> 2);
            int holeY = ballData[ballIdx][1] - (dy * 48 >> 2);

            if (dotProduct > 0 && (blockResult = isPathBlocked(ballIdx, ballData[0][0], ballData[0][1], holeX, holeY, true, true)) == 0) {
                distance2 = (fromBallX >> 16) * (fromBallX >> 16) + (fromBallY >> 16) * (fromBallY >> 16);
                int cueDist = MathUtil.sqrt((fromBallX >> 10) * (fromBallX >> 10) + (fromBallY >> 10) * (fromBallY >> 10));
                dotProduct = ((fromBallX << 6) / cueDist >> 8) * (dx >> 8) + ((fromBallY << 6) / cueDist >> 8) * (dy >> 8);
                heading = MathUtil.atan2(-(holeX - ballData[0][0] >> 8), holeY - ballData[0][1] >> 8);
                valid = true;
            }

            if ((dotProduct <= 0 || blockResult == 1) && shotData[6] != 0) {
                // Check bank shots
                int cornerCount = countPaths(holeX, holeY);
                dotProduct = 0;
                for (int ci = 0; ci < cornerCount; ci++) {
                    dotProduct = 0;
                    int cornerBlock;
                    if ((cornerBlock = isPathBlocked(ballIdx, ballData[0][0], ballData[0][1],
                            bankPoints[ci * 2 + 0], bankPoints[ci * 2 + 1], false, false)) == 0) {
                        int cx = holeX - bankPoints[ci * 2 + 0];
                        int cy = holeY - bankPoints[ci * 2 + 1];
                        int cornerDist = MathUtil.sqrt((cx >> 10) * (cx >> 10) + (cy >> 10) * (cy >> 10));
                        if ((dotProduct = ((cx << 6) / cornerDist >> 8) * (dx >> 8) + ((cy << 6) / cornerDist >> 8) * (dy >> 8)) > 0) {
                            cornerBlock = isPathBlocked(ballIdx, bankPoints[ci * 2 + 0], bankPoints[ci * 2 + 1], holeX, holeY, true, false);
                        }
                    }
                    if (dotProduct > 0 && cornerBlock == 0) {
                        int bx = bankPoints[ci * 2 + 0] - ballData[0][0];
                        int by = bankPoints[ci * 2 + 1] - ballData[0][1];
                        heading = MathUtil.atan2(-(bx >> 8), by >> 8) & 0xfff;
                        int bankDist = MathUtil.sqrt((bx >> 16) * (bx >> 16) + (by >> 16) * (by >> 16));
                        int cx2 = ballData[ballIdx][0] - bankPoints[ci * 2 + 0];
                        int cy2 = ballData[ballIdx][1] - bankPoints[ci * 2 + 1];
                        int totalDist = bankDist + MathUtil.sqrt((cx2 >> 16) * (cx2 >> 16) + (cy2 >> 16) * (cy2 >> 16));
                        distance2 = totalDist * totalDist;
                        pocketed = 1;
                        valid = true;
                        break;
                    }
                }
            }
        }

        int penaltyValue;
        if (!valid) {
            penaltyValue = Integer.MAX_VALUE;
        } else {
            penaltyValue = 65536 - dotProduct + pocketed * 48000 + ((random.nextInt() & 0xffff) % shotData[7] - shotData[7] / 2);
        }
        if (penaltyValue < bestScore) {
            bestScore = penaltyValue;
            aimHeading = heading;
            bestBall = ballIdx;
            aimPocket = pocketIdx;
            aimX = targetX;
            aimY = targetY;
            bestDistance = distance2;
            bestTargetDistance = targetDistance2;
        }
    }

    private static void evaluateDirectHit(int ballIdx) {
        int angleOffset = 0;
        boolean blocked = false;
        int relX = ballData[ballIdx][0] - ballData[0][0] >> 8;
        int relY = ballData[ballIdx][1] - ballData[0][1] >> 8;
        int dist2D = (relX >> 8) * (relX >> 8) + (relY >> 8) * (relY >> 8);
        int heading = MathUtil.atan2(-relX, relY) & 0xfff;
        int finalHeading = heading;
        int originalHeading = heading;
        int sinH = sinLookup(heading) >> 8;
        int cosH = cosLookup(originalHeading) >> 8;
        int dist = -relX * sinH + relY * cosH >> 16;

        for (int i = 1; i < 16; i++) {
            if (ballData[i][21] == 1 && i != ballIdx) {
                int tx = ballData[i][0] - ballData[0][0] >> 8;
                int ty = ballData[i][1] - ballData[0][1] >> 8;
                int along = tx * cosH + ty * sinH >> 16;
                int cross = -tx * sinH + ty * cosH >> 16;
                if (cross > 0 && cross < dist && along > -12 && along < 12) {
                    angleOffset = along > 0 ? -10 : 10;
                    blocked = true;
                    break;
                }
            }
        }

        if (blocked) {
            // Aim slightly beside the ball that is in the way and check again
            blocked = false;
            int adjX = ballData[ballIdx][0] + angleOffset * (cosH << 8) - ballData[0][0] >> 8;
            int adjY = ballData[ballIdx][1] + angleOffset * (sinH << 8) - ballData[0][1] >> 8;
            dist2D = (adjX >> 8) * (adjX >> 8) + (adjY >> 8) * (adjY >> 8);
            heading = MathUtil.atan2(-adjX, adjY) & 0xfff;
            finalHeading = heading;
            int sinH2 = sinLookup(heading) >> 8;
            int cosH2 = cosLookup(finalHeading) >> 8;
            dist = -adjX * sinH2 + adjY * cosH2 >> 16;
            for (int i = 1; i < 16; i++) {
                if (ballData[i][21] == 1 && i != ballIdx) {
                    int tx = ballData[i][0] - ballData[0][0] >> 8;
                    int ty = ballData[i][1] - ballData[0][1] >> 8;
                    int along = tx * cosH2 + ty * sinH2 >> 16;
                    int cross = -tx * sinH2 + ty * cosH2 >> 16;
                    if (cross > 0 && cross < dist && along > -12 && along < 12) {
                        blocked = true;
                        break;
                    }
                }
            }
        }

        if (findWallHit(ballData[0][0], ballData[0][1], ballData[ballIdx][0], ballData[ballIdx][1],
                cosLookup(-finalHeading), sinLookup(-finalHeading), -1, true) != -1) {
            blocked = true;
        }

        if (!blocked) {
            bestScore = 65536;
            aimHeading = finalHeading;
            bestBall = ballIdx;
            aimPocket = -1;
            bestDistance = dist2D;
            bestTargetDistance = 0;
        }
    }

    private static void evaluateCushionShot(int ballIdx) {
        int heading = 0;
        int dist = 0;
        boolean blocked = true;
        int cushionCount = countPaths(ballData[ballIdx][0], ballData[ballIdx][1]);

        for (int ci = 0; ci < cushionCount; ci++) {
            blocked = false;
            // First leg: cue ball to the cushion point
            int relX = bankPoints[ci * 2 + 0] - ballData[0][0] >> 8;
            int relY = bankPoints[ci * 2 + 1] - ballData[0][1] >> 8;
            int heading2 = MathUtil.atan2(-relX, relY) & 0xfff;
            int sinH = sinLookup(heading2) >> 8;
            int cosH = cosLookup(heading2) >> 8;
            int dotVal = -relX * sinH + relY * cosH >> 16;

            for (int i = 1; i < 16; i++) {
                if (ballData[i][21] == 1 && i != ballIdx) {
                    int tx = ballData[i][0] - ballData[0][0] >> 8;
                    int ty = ballData[i][1] - ballData[0][1] >> 8;
                    int along = tx * cosH + ty * sinH >> 16;
                    int cross = -tx * sinH + ty * cosH >> 16;
                    if (cross > 0 && cross < dotVal && along > -12 && along < 12) {
                        blocked = true;
                        break;
                    }
                }
            }

            if (!blocked) {
                // Second leg: cushion point to the object ball
                relX = ballData[ballIdx][0] - bankPoints[ci * 2 + 0] >> 8;
                relY = ballData[ballIdx][1] - bankPoints[ci * 2 + 1] >> 8;
                heading2 = MathUtil.atan2(-relX, relY) & 0xfff;
                int sinH2 = sinLookup(heading2) >> 8;
                int cosH2 = cosLookup(heading2) >> 8;
                dotVal = -relX * sinH2 + relY * cosH2 >> 16;

                for (int i = 1; i < 16; i++) {
                    if (ballData[i][21] == 1 && i != ballIdx) {
                        int tx = ballData[i][0] - bankPoints[ci * 2 + 0] >> 8;
                        int ty = ballData[i][1] - bankPoints[ci * 2 + 1] >> 8;
                        int along = tx * cosH2 + ty * sinH2 >> 16;
                        int cross = -tx * sinH2 + ty * cosH2 >> 16;
                        if (cross > 0 && cross < dotVal && along > -12 && along < 12) {
                            blocked = true;
                            break;
                        }
                    }
                }
            }

            if (!blocked) {
                int cx = bankPoints[ci * 2 + 0] - ballData[0][0];
                int cy = bankPoints[ci * 2 + 1] - ballData[0][1];
                heading = MathUtil.atan2(-(cx >> 8), cy >> 8) & 0xfff;
                int bankDist = MathUtil.sqrt((cx >> 16) * (cx >> 16) + (cy >> 16) * (cy >> 16));
                int dx2 = ballData[ballIdx][0] - bankPoints[ci * 2 + 0];
                int dy2 = ballData[ballIdx][1] - bankPoints[ci * 2 + 1];
                bankDist += MathUtil.sqrt((dx2 >> 16) * (dx2 >> 16) + (dy2 >> 16) * (dy2 >> 16));
                dist = bankDist * bankDist;
                break;
            }
        }

        if (!blocked) {
            bestScore = 65536;
            aimHeading = heading;
            bestBall = ballIdx;
            aimPocket = -1;
            bestDistance = dist;
            bestTargetDistance = 0;
        }
    }

    /**
     * With ruleSet 0 or 1 the target is ball 4 once breakSide is non-zero, else ball 6; other
     * sets target ball 1. The score is never positive. Returns false only when a wall is in the
     * way, so chooseShot goes on with the normal search.
     */
    private static boolean tryCueBallShot() {
        int targetCueBall;
        if (ruleSet != 0 && ruleSet != 1) {
            targetCueBall = 1;
        } else {
            targetCueBall = breakSide != 0 ? 4 : 6;
        }

        int xDiff = ballData[targetCueBall][0] - ballData[0][0];
        int zDiff = ballData[targetCueBall][1] - ballData[0][1];
        int dist2 = (xDiff >> 16) * (xDiff >> 16) + (zDiff >> 16) * (zDiff >> 16);

        int score;
        if (targetCueBall == 4) {
            score = ballData[0][0] <= ballData[4][0] ? -xDiff : 0;
        } else {
            score = ballData[0][0] >= ballData[targetCueBall][0] ? xDiff : 0;
        }

        int heading = MathUtil.atan2(-(xDiff >> 8), zDiff >> 8) & 0xfff;
        if (findWallHit(ballData[0][0], ballData[0][1], ballData[targetCueBall][0], ballData[targetCueBall][1],
                cosLookup(-heading), sinLookup(-heading), -1, true) != -1) {
            return false;
        }

        if (score < bestScore) {
            bestScore = score;
            aimHeading = heading;
            bestBall = targetCueBall;
            aimPocket = -1;
            bestDistance = dist2;
            bestTargetDistance = 0;
        }

        return true;
    }

    private static int chooseShot(int[] shotData) {
        bestScore = Integer.MAX_VALUE;
        bestBall = -1;

        if (matchType != 1 && freshRack && tryCueBallShot()) {
            return bestBall;
        }

        int grp = targetGroup;
        for (int i = 1; i < 16; i++) {
            if (ballData[i][21] == 1
                && (grp < 0 && ballData[i][17] != 255 || ballData[i][17] == grp)) {
                for (int p = 0; p < pocketCount; p++) {
                    evaluateCandidate(shotData, i,
                        pocketPositions[p * 2] << 16, pocketPositions[p * 2 + 1] << 16, p);
                }
            }
        }

        if (bestBall < 0) {
            for (int i = 1; i < 16; i++) {
                if (ballData[i][21] == 1
                    && (grp < 0 && ballData[i][17] != 255 || ballData[i][17] == grp)) {
                    evaluateDirectHit(i);
                }
            }
        }

        if (shotData[5] != 0 && bestBall < 0) {
            for (int i = 1; i < 16; i++) {
                if (ballData[i][21] == 1
                    && (grp < 0 && ballData[i][17] != 255 || ballData[i][17] == grp)) {
                    evaluateCushionShot(i);
                }
            }
        }

        // Random aiming error, depending on the distance
        int threshold = bestDistance > 40000 ? shotData[3] : shotData[2];
        int roll = (random.nextInt() & 0xffff) % 100;
        if (roll > threshold) {
            int moveDist = roll < threshold + 10 ? 4 : 8;
            if ((random.nextInt() & 1) != 0) {
                aimHeading = aimHeading - moveDist & 0xfff;
            } else {
                aimHeading = aimHeading + moveDist & 0xfff;
            }
        }

        if (bestBall < 0) {
            bestScore = 65536;
            bestBall = -1;
            aimPocket = -1;
            bestDistance = 200;
            bestTargetDistance = 0;
        }

        return bestBall;
    }

    /**
     * freshRack puts the cue ball at x = -42 or +42, z = -100. Otherwise every free grid spot
     * is scored with chooseShot and the lowest wins; with none free the defaults stay. The aim
     * fields end up from the last spot tested, not the chosen one.
     */
    private static void placeCueBall() {
        int bestX, bestZ;
        if (freshRack) {
            bestX = (random.nextInt() & 1) * 42 * 2 - 42 << 16;
            bestZ = -6553600;
        } else {
            int bestVal = Integer.MAX_VALUE;
            int xSteps;
            int zSteps;
            int zOffset;

            if (breakPhase) {
                xSteps = aiSettings[0] + 1;
                zSteps = aiSettings[1];
                bestX = 0;
                bestZ = zOffset = ballData[0][1] + (12 + 12 * (random.nextInt() & 0xf) >> 3);
            } else {
                xSteps = 4;
                zSteps = 12;
                bestX = 0;
                zOffset = 0;
                bestZ = 0;
            }

            // Try a grid of positions and keep the one giving the best shot
            for (int z = 0; z < zSteps; z++) {
                for (int x = 0; x < xSteps; x++) {
                    int testX, testZ;

                    if (breakPhase) {
                        // Break grid: x runs from -76 to +76 units, both ends included, so
                        // aiSettings[0] must be non-zero; rows are 12 apart.
                        testX = 152 * x / aiSettings[0] - 100 + 24 << 16;
                        testZ = zOffset + (12 * z - 12 * (aiSettings[1] >> 1) << 16);
                    } else {
                        testX = 176 * x / xSteps - 100 + 12 << 16;
                        testZ = zOffset + (376 * z / zSteps - 200 + 12 << 16);
                    }

                    if (probePosition(0, testX, testZ) == 0) {
                        ballData[0][0] = testX;
                        ballData[0][1] = testZ;
                        chooseShot(aiSettings);
                        if (bestScore < bestVal) {
                            bestVal = bestScore;
                            bestX = testX;
                            bestZ = testZ;
                        }
                    }
                }
            }
        }
        ballData[0][0] = bestX;
        ballData[0][1] = bestZ;
    }

    private static boolean moveCueBall(int targetX, int targetZ) {
        // -6553600 is -100 in 16.16. With ruleSet 0 the point is pulled onto the circle of radius
        // 42 (1764 is 42 squared), e.g. (60, -100) becomes (42, -100). A spot that is not free
        // leaves the ball unmoved.
        if (breakPhase && targetZ > -6553600) {
            targetZ = -6553600;
        }
        if (ruleSet == 0) {
            // Keep the cue ball within a radius of 42 around (0, -100)
            int dx = targetX >> 16;
            int dz = (targetZ >> 16) - -100;
            int distSq;
            if ((distSq = dx * dx + dz * dz) > 1764) {
                int len = MathUtil.sqrt(distSq);
                targetX = dx * 42 / len << 16;
                targetZ = (dz * 42 / len << 16) - 6553600;
            }
        }
        if (probePosition(0, targetX, targetZ) == 0) {
            ballData[0][0] = targetX;
            ballData[0][1] = targetZ;
            return true;
        }
        return false;
    }

    // Returns 0 if the position is free, 1 if it is off the table or in a pocket, 2 if it touches another ball
    private static int probePosition(int excludeIdx, int x, int z) {
        int bestDiffL = Integer.MAX_VALUE;
        int bestSegIdxL = -1;
        int bestDiffT = Integer.MAX_VALUE;
        int bestSegIdxT = -1;
        int worldZ = z >> 16;
        int worldX = x >> 16;
        int segLimit = segmentCount << 2;

        // Each segment is four shorts x0,z0,x1,z1 in whole units, with slope and offset in
        // segmentLines at the same index; this finds the nearest segment on the smaller-x side and
        // the nearest on the smaller-z side.
        for (int i = 0; i < segLimit; i += 4) {
            int distance;

            if ((worldZ >= cushionSegments[i + 1] && worldZ < cushionSegments[i + 3])
                || (worldZ < cushionSegments[i + 1] && worldZ >= cushionSegments[i + 3])) {
                if (segmentLines[i] == 0) {
                    distance = cushionSegments[i];
                } else {
                    distance = (worldZ - segmentLines[i + 1] << 16) / segmentLines[i];
                }
                if (distance <= worldX && worldX - distance < bestDiffL) {
                    bestDiffL = worldX - distance;
                    bestSegIdxL = i;
                }
            }

            if ((worldX >= cushionSegments[i] && worldX < cushionSegments[i + 2])
                || (worldX < cushionSegments[i] && worldX >= cushionSegments[i + 2])) {
                distance = (worldX * segmentLines[i] >> 16) + segmentLines[i + 1];
                if (distance <= worldZ && worldZ - distance < bestDiffT) {
                    bestDiffT = worldZ - distance;
                    bestSegIdxT = i;
                }
            }
        }

        int pocketLimit = pocketCount * 2;

        for (int i = 0; i < pocketLimit; i += 2) {
            int dx = x - (pocketPositions[i] << 16) >> 10;
            int dz = z - (pocketPositions[i + 1] << 16) >> 10;
            if (dx * dx + dz * dz <= 1638400) {
                return 1;
            }

            int offX = worldX - pocketPositions[i];
            int offZ = worldZ - pocketPositions[i + 1];
            if (bestSegIdxL == -1 && offZ >= -14 && offZ <= 14 && worldX > pocketPositions[i]) {
                bestSegIdxL = -2;
            }
            if (bestSegIdxT == -1 && offX >= -14 && offX <= 14 && worldZ < pocketPositions[i + 1]) {
                bestSegIdxT = -2;
            }
        }

        if (bestSegIdxL == -1 || bestSegIdxT == -1) {
            return 1;
        }

        if (bestSegIdxL > -1 && segmentLines[bestSegIdxL + 2] > 0) {
            return 1;
        }

        if (bestSegIdxT > -1 && segmentLines[bestSegIdxT + 3] > 0) {
            return 1;
        }

        for (int i = 0; i < 16; i++) {
            if (i != excludeIdx && ballData[i][21] == 1) {
                int dx = x - ballData[i][0] >> 10;
                int dz = z - ballData[i][1] >> 10;
                if (dx * dx + dz * dz < 589824) {
                    return 2;
                }
            }
        }

        return 0;
    }

    private static void setupStartPosition() {
        int tx = 0;
        int tz = -6553600;
        int i = 2;

        // Search sideways, then further back, for a free spot for the cue ball
        while (probePosition(0, tx, tz) != 0) {
            if ((i & 1) != 0) {
                tx -= i >> 1 << 16;
            } else {
                tx += i >> 1 << 16;
            }

            if (++i == 188) {
                tz -= 786432;
                i = 0;
            }

            moveCueBall(tx, tz);
        }

        ballData[0][0] = tx;
        ballData[0][1] = tz;
        ballData[0][2] = 0;
        ballData[0][21] = 1;
        replayFrames[currentFrame][0] = (short) (ballData[0][0] + 32768 >> 16);
        replayFrames[currentFrame][1] = (short) (ballData[0][1] + 32768 >> 16);
        replayFrames[currentFrame][2] = (short) (ballData[0][2] + 32768 >> 16);
        replayFrames[currentFrame][48] = 0;
    }

    /**
     * Puts ball 5 back on the table at (spotX, spotY), moving only y until probePosition stops
     * returning 2. x is never changed.
     */
    private static void respotBall() {
        int x = spotX;
        int y = spotY;
        int attempt = 0;
        // slide the spot sideways, alternating directions, until the position is free
        while (probePosition(5, x, y) == 2) {
            attempt++;
            if ((attempt & 1) == 0) {
                y = spotY - (attempt >> 1 << 16);
            } else {
                y = spotY + (attempt >> 1 << 16);
            }
            if (y < -12713984) {
                y = -12713984;
            }
            if (y > 12713984) {
                y = 12713984;
            }
        }
        for (int i = 0; i < 17; i++) {
            ballData[5][i] = 0;
        }
        ballData[5][0] = x;
        ballData[5][1] = y;
        ballData[5][21] = 1;
        replayFrames[currentFrame][15] = (short) (ballData[5][0] + 32768 >> 16);
        replayFrames[currentFrame][16] = (short) (ballData[5][1] + 32768 >> 16);
        replayFrames[currentFrame][17] = (short) (ballData[5][2] + 32768 >> 16);
        replayFrames[currentFrame][48] = 0;
    }

    private static int judgeShot() {
        int result = 0;
        int keyBallDown = 0;
        if (firstHitBall < 0) {
            result = 1;
        } else if (ruleSet != 0 && ruleSet != 1) {
            if (ballData[firstHitBall][17] != targetGroup) {
                result = 2;
            }
        } else {
            if (playerGroups[0] >= 0 && ballData[firstHitBall][17] != targetGroup) {
                if (ballData[firstHitBall][17] != 101) {
                    result = 2;
                }
            } else if (playerGroups[0] < 0 && ballData[firstHitBall][17] == 255 && targetGroup != 255) {
                result = 2;
            }
            if (matchType == 1 || matchType == 2 && GameEngine.layoutIndex != 99) {
                targetGroup = 1;
            }
        }
        if (ruleSet != 0) {
            if (result == 0 && pottedCount == 0) {
                int touched = 0;
                for (int i = 0; i < 16; i++) {
                    if (ballData[i][24] != 0) {
                        touched++;
                    }
                }
                if (touched == 0) {
                    result = 2;
                }
            }
            if (pushOut == 1) {
                result = 0;
            }
        }
        for (int i = 0; i < pottedCount; i++) {
            if (pottedBalls[i] == 101) {
                pottedBalls[i] = 1;
            }
            if (result < 4 && ruleSet != 2 && playerGroups[0] >= 0 && pottedBalls[i] < 2 && pottedBalls[i] != targetGroup) {
                result = 3;
            }
            if (pottedBalls[i] == 254) {
                result = 4;
            }
            if (pottedBalls[i] == 255) {
                keyBallDown = 1;
            }
        }
        if (grace != 0) {
            if (graceShots == 0 && (result == 2 || result == 3)) {
                result = 0;
            }
            graceShots++;
        }
        if (keyBallDown != 0) {
            if (result == 0 && (targetGroup == 255 || ruleSet == 2 && pushOut == 0)) {
                result = 6;
                score += 5;
            } else {
                result = 5;
                score -= 5;
                calledPocket = -1;
            }
            if (ruleSet == 2 && ballData[firstHitBall][17] == targetGroup) {
                result = 6;
                if (breakShot) {
                    score += 15;
                }
            }
        }
        return result;
    }

    /**
     * Settles the shot just played: updates run and potting stats, picks the next state and
     * decides whether the turn passes. The three top-level branches handle gameMode 3, normal
     * play and challenges.
     */
    private static void endShot() {
        if (gameMode == 3) {
            breakShot = false;
            int scored = 0;
            for (int i = 0; i < pottedCount; i++) {
                if (playerGroups[0] >= 0 && pottedBalls[i] == targetGroup || playerGroups[0] < 0 && pottedBalls[i] < 254) {
                    scored++;
                }
            }
            if (scored != 0 && (ruleSet == 0 || ruleSet != 0 && pushOut == 0)) {
                currentRun++;
                stats[2 + currentPlayer]++;
                stats[6 + currentPlayer] += scored;
            }
            if (ruleSet == 2 && lowestBall < 255) {
                int settled;
                do {
                    settled = 1;
                    for (int i = 1; i < 16; i++) {
                        if (ballData[i][17] == lowestBall && ballData[i][21] == 0) {
                            lowestBall++;
                            settled = 0;
                        }
                    }
                } while (lowestBall < 9 && settled == 0);
                if (lowestBall >= 9) {
                    lowestBall = 255;
                }
            }
            int result = 0;
            for (int i = 0; i < pottedCount; i++) {
                if (result < 5 && pottedBalls[i] == 254) {
                    result = 4;
                    breakShot = true;
                }
            }
            if ((ruleSet == 2 || ruleSet == 1) && breakPhase) {
                breakPhase = false;
            }
            if (currentRun > stats[10 + currentPlayer]) {
                stats[10 + currentPlayer] = currentRun;
            }
            if (pottedCount == 0 || result != 0) {
                currentRun = 0;
            }
            int onTable = 0;
            for (int i = 1; i < 16; i++) {
                if (ballData[i][21] == 1) {
                    onTable++;
                }
            }
            if (onTable == 0) {
                result = 5;
            }
            if (result != 0) {
                shotResult = result;
                grace = 0;
                graceShots = 0;
                timer = 50;
                if (ruleSet == 2 || ruleSet == 1) {
                    pushOut = 0;
                }
                if (result == 4) {
                    setupStartPosition();
                    cameraView = 0;
                    sendCommand(11);
                    timer = 25;
                    return;
                }
                sendCommand(15);
                timer = 50;
                return;
            }
            sendCommand(0);
            return;
        }
        if (matchType != 1 && (matchType != 2 || gameMode == 0)) {
            int forced = 0;
            // breakShot still holds the previous shot's state here; it is cleared only after
            // judging. Result 7 leads to state 14.
            if (ruleSet == 2 && breakShot && firstHitBall != 1) {
                forced = 1;
            }
            if (forced == 0) {
                int scored = 0;
                for (int i = 0; i < pottedCount; i++) {
                    if (pottedBalls[i] == 101) {
                        pottedBalls[i] = targetGroup;
                    }
                    if (ruleSet != 0 && ruleSet != 1) {
                        if (pottedBalls[i] < 254) {
                            scored++;
                        }
                    } else if (playerGroups[0] >= 0 && pottedBalls[i] == targetGroup || playerGroups[0] < 0 && pottedBalls[i] < 254) {
                        scored++;
                    }
                }
                if (scored != 0) {
                    if (ruleSet == 0 || pushOut == 0) {
                        currentRun++;
                        stats[2 + currentPlayer]++;
                        stats[6 + currentPlayer] += scored;
                    }
                } else if (breakShot) {
                    int touched = 0;
                    for (int i = 1; i < 16; i++) {
                        if (ballData[i][24] != 0) {
                            touched++;
                        }
                    }
                    if (touched < 4) {
                        forced = 1;
                    }
                }
            }
            int result;
            if (forced != 0) {
                result = 7;
            } else {
                result = judgeShot();
                if (ruleSet == 0) {
                    breakShot = false;
                }
            }
            if (ruleSet == 2 && lowestBall < 255) {
                int settled;
                do {
                    settled = 1;
                    for (int i = 1; i < 16; i++) {
                        if (ballData[i][17] == lowestBall && ballData[i][21] == 0) {
                            lowestBall++;
                            settled = 0;
                        }
                    }
                } while (lowestBall < 9 && settled == 0);
                if (lowestBall >= 9) {
                    lowestBall = 255;
                }
            }
            if (ruleSet != 0 && result != 4 && breakPhase) {
                breakPhase = false;
            }
            if (result != 0) {
                stats[8 + currentPlayer]++;
                shotResult = result;
                grace = 0;
                graceShots = 0;
                timer = 50;
                if (result == 6) {
                    if (gameMode != 0 || gameMode == 0 && currentPlayer == 0) {
                        SoundManager.play(3, false);
                    }
                    sendCommand(15);
                } else if (result == 7) {
                    sendCommand(14);
                } else {
                    sendCommand(13);
                }
                if (ruleSet != 0) {
                    breakShot = false;
                    pushOut = 0;
                    return;
                }
            } else {
                sendCommand(0);
                if (ruleSet != 0 && pushOut == 1 || pottedCount == 0) {
                    if (grace == 0) {
                        if (currentRun > stats[10 + currentPlayer]) {
                            stats[10 + currentPlayer] = currentRun;
                        }
                        currentRun = 0;
                        currentPlayer ^= 1;
                    }
                    grace = 0;
                    graceShots = 0;
                } else if (ruleSet == 0 && playerGroups[0] < 0 || ruleSet == 1 && playerGroups[0] < 0 && !breakShot) {
                    // bit 0: a ball of group 0 went down, bit 1: a ball of group 1
                    int groups = 0;
                    for (int i = 0; i < pottedCount; i++) {
                        if (pottedBalls[i] == 0) {
                            groups |= 1;
                        }
                        if (pottedBalls[i] == 1) {
                            groups |= 2;
                        }
                    }
                    if (groups != 1 && groups != 2) {
                        if (groups == 3) {
                            if (gameMode == 0 && currentPlayer == 1) {
                                int choice = random.nextInt() >> 7 & 1;
                                for (int i = 0; i < pottedCount; i++) {
                                    if (pottedBalls[i] < 2) {
                                        stats[6 + currentPlayer]--;
                                    }
                                    if (pottedBalls[i] == choice) {
                                        stats[6 + currentPlayer]++;
                                    }
                                }
                                playerGroups[currentPlayer] = choice;
                                playerGroups[currentPlayer ^ 1] = choice ^ 1;
                                sendCommand(0);
                            } else {
                                dialogSelection = 0;
                                sendCommand(27);
                                cameraView = 0;
                            }
                        }
                    } else {
                        playerGroups[currentPlayer] = groups - 1;
                        playerGroups[currentPlayer ^ 1] = groups - 1 ^ 1;
                    }
                }
                if (ruleSet == 2) {
                    if (breakShot) {
                        if (gameMode != 0 || currentPlayer != 1) {
                            dialogSelection = 0;
                            sendCommand(29);
                            cameraView = 0;
                        }
                    } else if (pushOut == 1) {
                        if (gameMode == 0 && currentPlayer == 1) {
                            targetGroup = lowestBall;
                            chooseShot(aiSettings);
                            // A negative bestBall after chooseShot means the computer
                            // declines the push-out position and hands the turn back.
                            if (bestBall < 0) {
                                timer = 50;
                                previousPlayer = currentPlayer;
                                currentPlayer ^= 1;
                                dialogSelection = 0;
                                sendCommand(31);
                            }
                        } else {
                            dialogSelection = 0;
                            sendCommand(30);
                            cameraView = 0;
                        }
                    }
                }
                if (ruleSet != 0) {
                    breakShot = false;
                    pushOut = 0;
                }
            }
            return;
        }
        int result;
        if ((result = judgeShot()) == 6) {
            result = 0;
        }
        if (result != 0) {
            gameResult = 1;
            timer = 50;
            sendCommand(22);
            return;
        }
        int remaining = 0;
        for (int i = 1; i < 16; i++) {
            if (ballData[i][21] == 1 && ballData[i][17] != 254 && ballData[i][17] != 100 && (playerGroups[currentPlayer] < 0 || ballData[i][17] == playerGroups[currentPlayer]
                    || GameEngine.matchType == 2 && GameEngine.layoutIndex == 99 && ballData[i][17] == 255 || GameEngine.matchType != 2 && ballData[i][17] == 255)) {
                remaining++;
            }
        }
        if (GameEngine.matchType == 1 || GameEngine.matchType == 2 && GameEngine.layoutIndex != 99) {
            if (pottedCount != requiredPots[GameEngine.layoutIndex]) {
                remaining = 1;
            } else {
                remaining = 0;
            }
        }
        if (remaining == 0) {
            winTimer = 30;
            gameResult = 2;
            if (GameEngine.matchType != 1 && GameEngine.matchType != 2 || sequenceStep != 1) {
                sendCommand(23);
                return;
            }
            sendCommand(41);
            return;
        }
        // Allows one retry: the first miss goes back to aiming, and the second ends the challenge
        // with gameResult 1.
        if (ballStep >= 1) {
            gameResult = 1;
            timer = 50;
            sendCommand(22);
            return;
        }
        if (GameEngine.matchType != 1 && GameEngine.matchType != 2 || sequenceStep != 1) {
            sendCommand(0);
        } else {
            sendCommand(37);
        }
        ballStep++;
    }

    private static void updateCamera() {
        // The condition reduces to command == 12; the 32 and 33 tests never change the outcome.
        if ((command == 12 || command == 32 || command == 33) && command == 12) {
            if (slowMotion && cameraView < 9) {
                cameraView = 5;
                cameraStates[cameraView][0] = -100;
                cameraStates[cameraView][1]++;
                if (cameraStates[cameraView][1] > 511) {
                    cameraStates[cameraView][1] = 0;
                }
                int previous;
                if ((previous = currentFrame - 1) < 0) {
                    previous = 23;
                }
                // interpolate the camera target between the previous and the current replay frame
                if (currentFrame != lastHitIndex) {
                    // Integer weight (5 - slowMotionStep)/5: slowMotionStep 5 gives the previous frame's
                    // target, 0 the current one, 3 gives 40% of the way.
                    cameraStates[cameraView][2] = replayFrames[previous][replayIndex + 0] + (replayFrames[currentFrame][replayIndex + 0] - replayFrames[previous][replayIndex + 0]) * (5 - slowMotionStep) / 5;
                    cameraStates[cameraView][3] = replayFrames[previous][replayIndex + 1] + (replayFrames[currentFrame][replayIndex + 1] - replayFrames[previous][replayIndex + 1]) * (5 - slowMotionStep) / 5;
                } else {
                    cameraStates[cameraView][2] = replayFrames[currentFrame][replayIndex + 0];
                    cameraStates[cameraView][3] = replayFrames[currentFrame][replayIndex + 1];
                }
                if (currentFrame == contactIndex) {
                    replayIndex = replayBall;
                }
                cameraStates[cameraView][4] = 1966080;
            } else if (viewHoldTicks > 0) {
                viewHoldTicks--;
            } else if (ballsMoving == 1) {
                if (replayFrames[currentFrame][1] < 0) {
                    cameraView = 7;
                    viewHoldTicks = 10;
                } else {
                    cameraView = 8;
                    viewHoldTicks = 10;
                }
            }
        }
        if (cameraView != lastCameraView || slowMotion) {
            cameraPitch = cameraStates[cameraView][0] << 3;
            cameraYaw = cameraStates[cameraView][1] << 3;
            cameraOriginX = cameraStates[cameraView][2];
            cameraOriginY = cameraStates[cameraView][3];
            cameraDepth = cameraStates[cameraView][4];
            cameraYaw &= 0xfff;
            redrawNeeded = true;
            lastCameraView = cameraView;
        }
        if (cameraView >= 1 && cameraView <= 4) {
            cameraOriginX = ballData[0][0] >> 16;
            cameraOriginY = ballData[0][1] >> 16;
            cameraYaw = aimAngle;
        }
    }

    /**
     * Sets command and opens that state's dialog. Case 51 can recurse into state 16, and
     * redrawNeeded is set after every call.
     */
    private static void sendCommand(int state) {
        command = state;
        switch (state) {
            case 1:
                GameEngine.dialogArgs[117] = 3 + currentPlayer;
                GameEngine.showDialog(11);
                break;
            case 6:
                GameEngine.dialogArgs[117] = 21;
                GameEngine.showDialog(11);
                break;
            case 12:
                GameEngine.dialogArgs[117] = 52;
                GameEngine.showDialog(11);
                break;
            case 13:
                GameEngine.dialogArgs[117] = 0;
                GameEngine.showDialog(11);
                break;
            case 14:
                GameEngine.dialogArgs[117] = 7;
                GameEngine.showDialog(11);
                break;
            case 15:
                {
                    int message;
                    if (gameMode == 0) {
                        if (currentPlayer == 0) {
                            message = 48;
                        } else {
                            message = 49;
                        }
                    } else {
                        message = 1 + currentPlayer;
                    }
                    GameEngine.dialogArgs[117] = message;
                    GameEngine.showDialog(11);
                    break;
                }
            case 16:
                for (int i = 0; i < menuCount; i++) {
                    GameEngine.dialogArgs[100 + i] = 26 + menuActions[i];
                }
                // The dialog id is menuCount - 2, so at least two items must be present.
                GameEngine.showDialog(menuCount - 2);
                break;
            case 17:
                GameEngine.showDialog(5);
                break;
            case 18:
            case 19:
            case 34:
            case 35:
            case 36:
                for (int i = 0; i < 15; i++) {
                    if (challengeOrder[i] == layoutIndex) {
                        GameEngine.dialogArgs[115] = i;
                        GameEngine.dialogArgs[116] = i;
                    }
                }
                GameEngine.dialogArgs[119] = 11;
                GameEngine.showDialog(10);
                break;
            case 22:
                GameEngine.dialogArgs[117] = 41;
                GameEngine.showDialog(11);
                break;
            case 24:
                GameEngine.dialogArgs[117] = 42;
                GameEngine.dialogArgs[118] = 43;
                GameEngine.showDialog(12);
                break;
            case 25:
                for (int i = 0; i < 6; i++) {
                    GameEngine.dialogArgs[109 + i] = stats[i * 2 + currentPlayer];
                }
                GameEngine.showDialog(9);
                break;
            case 26:
                GameEngine.dialogArgs[117] = 3 + currentPlayer;
                GameEngine.dialogArgs[118] = 5;
                GameEngine.showDialog(12);
                break;
            case 27:
                if (ruleSet == 0) {
                    GameEngine.dialogArgs[105] = 23;
                    GameEngine.dialogArgs[106] = 24;
                } else {
                    GameEngine.dialogArgs[105] = 9;
                    GameEngine.dialogArgs[106] = 10;
                }
                GameEngine.showDialog(4);
                break;
            case 28:
                GameEngine.dialogArgs[107] = 11 + currentPlayer;
                GameEngine.showDialog(6);
                break;
            case 29:
                GameEngine.dialogArgs[108] = 16 + currentPlayer;
                GameEngine.showDialog(7);
                break;
            case 30:
                GameEngine.showDialog(8);
                break;
            case 31:
                GameEngine.dialogArgs[117] = 21;
                GameEngine.showDialog(11);
                break;
            case 33:
                GameEngine.dialogArgs[117] = 22;
                GameEngine.showDialog(11);
                break;
            case 37:
                GameEngine.dialogArgs[117] = 55;
                GameEngine.showDialog(11);
                break;
            case 44:
                GameEngine.dialogArgs[117] = 0;
                GameEngine.showDialog(13);
                break;
            case 48:
                GameEngine.dialogArgs[117] = 1;
                GameEngine.showDialog(13);
                break;
            case 49:
                GameEngine.dialogArgs[117] = 2;
                GameEngine.showDialog(13);
                break;
            case 51:
                {
                    int message;
                    // Ratings 0-2, 3-5 and above map to tiers 0, 1 and 2. Each tour owns 18
                    // messages and 3 pictures, offset by GameEngine.category.
                    switch (stageAttempts[GameEngine.category][GameEngine.stage]) {
                        case 0:
                        case 1:
                        case 2:
                            message = 0;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            message = 1;
                            break;
                        default:
                            message = 2;
                            break;
                    }
                    if (gameResult == 2) {
                        if (GameEngine.layoutIndex == 99) {
                            message = 10;
                            if (GameEngine.stage == 6) {
                                message = 16;
                            }
                        } else {
                            message += 3;
                        }
                    } else if (gameResult == 1) {
                        if (GameEngine.layoutIndex == 99) {
                            message = 11;
                            if (GameEngine.stage == 6) {
                                message = 17;
                            }
                        } else {
                            message = -1;
                        }
                    } else if (GameEngine.layoutIndex == 99) {
                        if (GameEngine.stage == 6) {
                            message += 12;
                            if (message != 12) {
                                message = 13 + Math.abs(random.nextInt() % 3);
                            }
                        } else {
                            message += 6;
                            if (message != 6) {
                                message = 7 + Math.abs(random.nextInt() % 3);
                            }
                        }
                    }
                    if (message != -1) {
                        int picture = GameEngine.category * 3;
                        if (GameEngine.stage == 6) {
                            picture += 2;
                        } else if (GameEngine.layoutIndex != 99) {
                            picture++;
                        }
                        GameEngine.dialogArgs[121] = picture;
                        if (messageIndex != -1) {
                            GameEngine.dialogArgs[120] = messageIndex;
                        } else {
                            GameEngine.dialogArgs[120] = message + GameEngine.category * 18;
                        }
                        GameEngine.showDialog(14);
                        break;
                    }
                    buildMenu();
                    sendCommand(16);
                    break;
                }
            default:
                break;
        }
        redrawNeeded = true;
    }

    // Advances the game state machine by one tick, driven by the current state and the pressed keys.
    private static void updateState() {
        switch (command) {
            case 0:
                keyState  = 0;
                cameraView = aimView;
                if (gameMode == 1 && currentPlayer != previousPlayer) {
                    timer = 25;
                } else {
                    timer = 0;
                }
                sendCommand(1);
                return;

            case 1:
                cameraView = aimView;
                timer--;
                if (timer < 0) {
                    // For ruleSet 0, only shotResult 4 leads to cue-ball placement in state
                    // 11. Other rule sets go to placement for results 1 to 4.
                    if (ruleSet == 0) {
                        if (shotResult == 4) {
                            sendCommand(11);
                            timer = 25;
                            return;
                        }
                        sendCommand(2);
                        return;
                    }
                    if (shotResult > 0 && shotResult < 5) {
                        sendCommand(11);
                        timer = 25;
                        return;
                    }
                    sendCommand(2);
                    return;
                }
                break;

            case 2:
                // A pocket call is pending, so a shot that makes calledPocket equal keyBallPocket
                // scores 10 points. calledPocket is reset so the call is judged only once.
                if (pocketCalled && calledPocket != -1) {
                    if (calledPocket == keyBallPocket) {
                        score += 10;
                        sendCommand(48);
                    } else {
                        sendCommand(49);
                    }
                    calledPocket = -1;
                    return;
                }
                cameraView = aimView;
                shotResult = 0;
                shotPower = 31;
                // Each percentage is guarded against a zero count. With stats[0] = 12 and
                // stats[2] = 3, stats[4] becomes 25. Slots 0 and 1 go up by one on every
                // shot taken by the matching player.
                if (stats[0] > 0) {
                    stats[4] = stats[2] * 100 / stats[0];
                } else {
                    stats[4] = 0;
                }
                if (stats[1] > 0) {
                    stats[5] = stats[3] * 100 / stats[1];
                } else {
                    stats[5] = 0;
                }
                if (ruleSet != 0 && ruleSet != 1) {
                    targetGroup = lowestBall;
                } else {
                    int countRemaining = 0;
                    targetGroup = playerGroups[currentPlayer];
                    for (int i = 1; i < 16; i++) {
                        if (ballData[i][21] == 1 && (targetGroup < 0 && ballData[i][17] != 255 || ballData[i][17] == targetGroup)) {
                            countRemaining++;
                        }
                    }
                    if (countRemaining == 0) {
                        targetGroup = 255;
                    }
                }
                previousPlayer = currentPlayer;
                // On the computer's turn in gameMode 0, state 7 waits aiSettings[8] ticks
                // before a shot is picked.
                if (gameMode == 0 && currentPlayer == 1) {
                    timer = aiSettings[8];
                    sendCommand(7);
                    lastCameraView = -1;
                    return;
                }
                if (matchType != 1 && matchType != 2) {
                    aimAngle = MathUtil.atan2(ballData[0][0] >> 8, -(ballData[0][1] >> 8)) & 0xfff;
                }
                // With bit 4 of options set, a found shot is shown as a path in state 33. If no
                // shot is found, play goes straight to state 50.
                if (gameMode == 0 && (options & 4) == 4) {
                    if (chooseShot(hintSettings) >= 0) {
                        computePath(aimHeading, MathUtil.sqrt(bestDistance) - 6);
                        if (ballData[0][1] < 0) {
                            cameraView = 7;
                        } else {
                            cameraView = 8;
                        }
                        sendCommand(33);
                    } else {
                        sendCommand(50);
                    }
                    if (chooseShot(hintSettings) >= 0) {
                        aimAngle = aimHeading;
                        return;
                    }
                    break;
                }
                if (gameMode == 4) {
                    // gameMode 4 repeats the shot saved in state 10. A savedPower value of -1
                    // means no saved shot, so the aim starts at heading 0.
                    if (savedPower == -1) {
                        aimAngle = 0;
                    } else {
                        aimAngle    = savedHeading;
                        shotPower    = savedPower;
                        spinY       = savedSpinY;
                        spinX       = savedSpinX;
                        swerve       = savedSwerve;
                        jump = savedJump;
                    }
                } else if (breakShot) {
                    aimAngle = 0;
                } else if (chooseShot(hintSettings) >= 0) {
                    aimAngle = aimHeading;
                }
                sendCommand(50);
                return;

            case 3:
                applyAngleInput();
                if ((keyState & 4) != 0) {
                    int endX = cameraOriginX + (600 * sinLookup(-aimAngle) >> 16);
                    int endY = cameraOriginY + (600 * cosLookup(-aimAngle) >> 16);
                    // The camera limit is set once, while cameraAdvance is still 0. It is the
                    // distance findWallHit leaves in hitDist, or half the extent less 50 when no
                    // wall is hit.
                    if (cameraAdvance == 0) {
                        if (findWallHit(cameraOriginX << 16, cameraOriginY << 16, endX << 16, endY << 16, sinLookup(-aimAngle), cosLookup(-aimAngle), -1, false) != -1) {
                            cameraLimit = hitDist;
                        } else {
                            cameraLimit = (extent >> 1) - 50;
                        }
                    } else if (cameraAdvance < cameraLimit) {
                        int stepX = cameraOriginX + (cameraAdvance * sinLookup(-aimAngle) >> 16);
                        int stepY = cameraOriginY + (cameraAdvance * cosLookup(-aimAngle) >> 16);
                        for (int i = 1; i < 16; i++) {
                            int dvx = ballData[i][0] - (stepX << 16) >> 10;
                            int dvy = ballData[i][1] - (stepY << 16) >> 10;
                            if (dvx * dvx + dvy * dvy < 802816) {
                                cameraLimit = cameraAdvance;
                                break;
                            }
                        }
                    }
                    // The first press only switches the view to cameraView 1. Later presses move
                    // the camera 50 units at a time until it reaches cameraLimit.
                    if (aimView == 0) {
                        cameraView = 1;
                        aimView = cameraView;
                    } else if (cameraAdvance < cameraLimit) {
                        cameraAdvance += 50;
                    }
                    keyState = 0;
                }
                // Moves the camera back in steps of 50. At 0 the view returns to cameraView 0.
                if ((keyState & 8) != 0) {
                    if (cameraAdvance > 0) {
                        cameraAdvance -= 50;
                    } else {
                        cameraView = 0;
                        aimView = cameraView;
                    }
                    keyState = 0;
                }
                if ((keyState & 0x50) != 0) {
                    cameraAdvance = 0;
                    edgeTicks  = 0;
                    sendCommand(4);
                    keyState    = 0;
                }
                if ((keyState & 0x20) != 0) {
                    cameraAdvance = 0;
                    resumeCommand = command;
                    buildMenu();
                    sendCommand(16);
                    keyState    = 0;
                    return;
                }
                break;

            case 4:
                // A set swerve or jump overrides the normal spin. Bits 1 and 2 choose the
                // sign of swerve, bit 8 clears swerve, and bit 4 clears jump.
                if (swerve != 0) {
                    if ((keyState & 1) != 0 && swerve < 0) {
                        swerve = -swerve;
                    }
                    if ((keyState & 2) != 0 && swerve > 0) {
                        swerve = -swerve;
                    }
                    if ((keyState & 8) != 0) {
                        swerve = 0;
                        edgeTicks = 0;
                    }
                } else if (jump != 0) {
                    if ((keyState & 4) != 0) {
                        jump = 0;
                        edgeTicks = 0;
                    }
                } else {
                    // Spin stays inside a circle of radius 8; pushing against its top or bottom edge long enough switches to a special spin
                    boolean flag = false;
                    if ((keyState & 1) != 0) {
                        rawSpinX--;
                        spinX = rawSpinX;
                        int minSpinX = -MathUtil.sqrt(64 - spinY * spinY);
                        if (spinX < minSpinX) {
                            spinX = minSpinX;
                            rawSpinX = minSpinX;
                        }
                    }
                    if ((keyState & 2) != 0) {
                        rawSpinX++;
                        spinX = rawSpinX;
                        int maxSpinX = MathUtil.sqrt(64 - spinY * spinY);
                        if (spinX > maxSpinX) {
                            spinX = maxSpinX;
                            rawSpinX = maxSpinX;
                        }
                    }
                    if ((keyState & 4) != 0) {
                        rawSpinY++;
                        spinY = rawSpinY;
                        int maxSpinY = MathUtil.sqrt(64 - spinX * spinX);
                        if (spinY > maxSpinY) {
                            spinY = maxSpinY;
                            rawSpinY = maxSpinY;
                            flag = true;
                        }
                    }
                    if ((keyState & 8) != 0) {
                        rawSpinY--;
                        spinY = rawSpinY;
                        int minSpinY = -MathUtil.sqrt(64 - spinX * spinX);
                        if (spinY < minSpinY) {
                            spinY = minSpinY;
                            rawSpinY = minSpinY;
                            flag = true;
                        }
                    }
                    // On the fifth tick in a row against the top or bottom edge, a special spin
                    // switches on: swerve 128 for the top edge, jump 64 for the bottom. Any
                    // tick without edge pressure resets the count.
                    if (flag) {
                        edgeTicks++;
                        if (edgeTicks > 4) {
                            if ((keyState & 4) != 0) {
                                swerve = 128;
                            } else {
                                jump = 64;
                            }
                        }
                    } else {
                        edgeTicks = 0;
                    }
                }
                if ((keyState & 0x50) != 0) {
                    sendCommand(5);
                    powerStep = 1;
                    keyState  = 0;
                }
                if ((keyState & 0x20) != 0) {
                    sendCommand(3);
                    keyState = 0;
                    return;
                }
                break;

            case 5:
                applyAngleInput();
                if ((keyState & 8) != 0) {
                    shotPower += powerStep;
                    if (shotPower >= 62) {
                        shotPower = 62;
                    }
                }
                if ((keyState & 4) != 0) {
                    shotPower -= powerStep;
                    if (shotPower <= 2) {
                        shotPower = 2;
                    }
                }
                if ((keyState & 8) == 0 && (keyState & 4) == 0) {
                    powerStep = 1;
                } else if (powerStep < 4) {
                    powerStep++;
                }
                if ((keyState & 0x50) != 0) {
                    timer = 25;
                    sendCommand(10);
                    keyState = 0;
                }
                if ((keyState & 0x20) != 0) {
                    edgeTicks = 0;
                    sendCommand(4);
                    keyState = 0;
                    return;
                }
                break;

            case 7:
            case 38:
                if ((keyState & 0x20) != 0) {
                    resumeCommand = command;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                if ((keyState & 0x40) != 0) {
                    // The sequence can be skipped to state 41 only in GameEngine.matchTypeInPlay 1 or 2, and
                    // only while sequenceStep is 0.
                    if ((GameEngine.matchTypeInPlay == 2 || GameEngine.matchTypeInPlay == 1) && sequenceStep == 0) {
                        timer = 0;
                        sequenceStep = 1;
                        sendCommand(41);
                    }
                    keyState = 0;
                    return;
                }
                timer--;
                if (timer <= 0) {
                    timer = 6;
                    if (command == 7) {
                        chooseShot(aiSettings);
                        aimAngle = aimHeading;
                        sendCommand(8);
                    } else {
                        loadDemoShot();
                        sendCommand(39);
                    }
                    lastCameraView = -1;
                    return;
                }
                break;

            case 8:
            case 39:
                if ((keyState & 0x20) != 0) {
                    resumeCommand = command;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                if ((keyState & 0x40) != 0) {
                    if ((GameEngine.matchTypeInPlay == 2 || GameEngine.matchTypeInPlay == 1) && sequenceStep == 0) {
                        timer = 0;
                        sequenceStep = 1;
                        sendCommand(41);
                    }
                    keyState = 0;
                    return;
                }
                timer--;
                if (timer == 0) {
                    timer = 25;
                    if (command == 8) {
                        sendCommand(10);
                        return;
                    }
                    sendCommand(40);
                    return;
                }
                break;

            case 10:
                {
                    // && binds tighter than ||. So this runs always for matchType 1, and for
                    // matchType 2 only when layoutIndex is not 99.
                    if (matchType == 1 || matchType == 2 && GameEngine.layoutIndex != 99) {
                        targetGroup = 1;
                        // The stage's attempt count stops at 100.
                        if (matchType == 2 && stageAttempts[GameEngine.category][GameEngine.stage] < 100) {
                            stageAttempts[GameEngine.category][GameEngine.stage]++;
                        }
                    }
                    if (gameMode == 0 && currentPlayer == 1) {
                        if (freshRack) {
                            shotPower = 60;
                        } else {
                            if (bestBall < 0) {
                                shotPower = 60;
                            } else {
                                // Example: with sqrt(bestDistance) = 256, sqrt(bestTargetDistance) = 64 and
                                // bestScore = 0, spinFactor is 64 * 512 >> 8 = 128, so shotPower is
                                // 4 + 16 + 8 = 28.
                                int spinFactor = MathUtil.sqrt(bestTargetDistance) * (256 + (256 - (bestScore >> 8))) >> 8;
                                shotPower = 4 + (MathUtil.sqrt(bestDistance) >> 4) + (spinFactor >> 4);
                            }
                            // aiSettings[4] adds jitter: a draw of 0..63 is reduced modulo its
                            // magnitude, then subtracted if it is negative or added if positive.
                            // Shots of power 8 or less are left unchanged.
                            if (aiSettings[4] != 0 && shotPower > 8) {
                                if (aiSettings[4] < 0) {
                                    shotPower -= (random.nextInt() & 0x3f) % -aiSettings[4];
                                } else {
                                    shotPower += (random.nextInt() & 0x3f) % aiSettings[4];
                                }
                            }
                        }
                        if (shotPower >= 60) {
                            shotPower = 60;
                        }
                        spinY       = 0;
                        spinX       = 0;
                        rawSpinY    = 0;
                        rawSpinX    = 0;
                        swerve       = 0;
                        jump = 0;
                    }
                    if (swerve != 0 || jump != 0) {
                        spinY    = 0;
                        spinX    = 0;
                        rawSpinY = 0;
                        rawSpinX = 0;
                    }
                    stats[0 + currentPlayer]++;
                    int adjAngle = -aimAngle & 0xfff;
                    miscueTimer = 0;
                    // A hard shot with too much spin may turn into a miscue
                    if (shotPower > 62 - (difficulty << 1) && (swerve != 0 || spinY != 0 || spinX != 0)) {
                        int tolerance = 8 - Math.abs(random.nextInt() % (1 + difficulty));
                        if (Math.abs(spinY) > tolerance || Math.abs(spinX) > tolerance || swerve != 0) {
                            shotPower = 10 + (random.nextInt() & 0xf);
                            if (swerve < 0) {
                                adjAngle += 300 + (random.nextInt() & 0xff);
                            } else {
                                adjAngle -= 300 + (random.nextInt() & 0xff);
                            }
                            swerve       = 0;
                            jump = 0;
                            spinY       = 0;
                            spinX       = 0;
                            miscueTimer = 25;
                        }
                    }
                    savedHeading  = aimAngle;
                    savedPower  = shotPower;
                    savedSpinY    = spinY;
                    savedSpinX    = spinX;
                    savedSwerve = swerve;
                    savedJump = jump;
                    initShot(adjAngle, difficulty, true);
                    ballData[0][22] = 1;
                    for (int i = 0; i < 16; i++) {
                        ballData[i][24] = 0;
                    }
                    spinY          = 0;
                    spinX          = 0;
                    rawSpinY       = 0;
                    rawSpinX       = 0;
                    swerve          = 0;
                    jump    = 0;
                    recordingPos      = 0;
                    ballsMoving    = 1;
                    currentFrame   = 0;
                    frameIndex     = -1;
                    pottedCount = 0;
                    firstHitBall    = -1;
                    // cameraView 0 skips the stroke animation and replay capture. Play goes
                    // straight to state 12 with the strike sound.
                    if (cameraView != 0) {
                        sendCommand(42);
                        frameIndex++;
                        if (frameIndex == 24) {
                            frameIndex = 0;
                        }
                        // Record the ball positions as the first replay frame
                        replayFrames[frameIndex][48] = 0;
                        for (int i = 0; i < 16; i++) {
                            if (ballData[i][21] != 1 && ballData[i][17] != 100) {
                                replayFrames[frameIndex][i * 3 + 0] = Short.MIN_VALUE;
                            } else {
                                replayFrames[frameIndex][i * 3 + 0] = (short) (ballData[i][0] + 32768 >> 16);
                                replayFrames[frameIndex][i * 3 + 1] = (short) (ballData[i][1] + 32768 >> 16);
                                replayFrames[frameIndex][i * 3 + 2] = (short) (ballData[i][2] + 32768 >> 16);
                            }
                        }
                    } else {
                        SoundManager.play(0, false);
                        sendCommand(12);
                    }
                    viewHoldTicks = 0;
                    cameraView  = 7;
                    return;
                }

            case 11:
                if (gameMode == 0 && currentPlayer == 1) {
                    placeCueBall();
                    moveCueBall(ballData[0][0], ballData[0][1]);
                    sendCommand(2);
                } else {
                    cameraView = 0;
                    int px = ballData[0][0];
                    int py = ballData[0][1];
                    if ((keyState & 1) != 0) { px -= 262144; }
                    if ((keyState & 2) != 0) { px += 262144; }
                    if ((keyState & 8) != 0) { py -= 262144; }
                    if ((keyState & 4) != 0) { py += 262144; }
                    moveCueBall(px, py);
                    if ((keyState & 0x50) != 0) {
                        sendCommand(2);
                        keyState = 0;
                    }
                }
                replayFrames[currentFrame][0] = (short) (ballData[0][0] + 32768 >> 16);
                replayFrames[currentFrame][1] = (short) (ballData[0][1] + 32768 >> 16);
                replayFrames[currentFrame][2] = (short) (ballData[0][2] + 32768 >> 16);
                replayFrames[currentFrame][48] = 0;
                return;

            case 12:
                if (slowMotionPending) {
                    slowMotion = true;
                    slowMotionPending = false;
                }
                if ((keyState & 0x40) != 0) {
                    if (slowMotion) {
                        slowMotion = false;
                        cameraView = 7;
                    }
                    if ((GameEngine.matchTypeInPlay == 2 || GameEngine.matchTypeInPlay == 1) && sequenceStep == 1) {
                        timer = 0;
                        sendCommand(41);
                    }
                    keyState = 0;
                }
                if ((keyState & 0x20) != 0) {
                    resumeCommand = command;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                break;

            case 16:
                GameEngine.handleInput(keyState);
                dialogSelection = GameEngine.readSelection();
                if ((keyState & 0x50) != 0) {
                    SoundManager.play(2, false);
                    keyState = 0;
                    switch (menuActions[dialogSelection]) {
                        case 0:
                        case 7:
                            // Once gameResult is nonzero, this entry chooses the next screen instead
                            // of resuming play.
                            if (gameResult != 0) {
                                if (gameMode == 0) {
                                    if (gameResult == 2) {
                                        awardStage();
                                        if (matchType == 2) {
                                            sequenceStep = 5;
                                            returnPage = 13;
                                            if (finalWon) {
                                                // Rows run 0..2. With finalWon set, a row below 2
                                                // moves on to the next row, lowers difficulty, and
                                                // sets that row's three states to 1. On row 2,
                                                // gameResult becomes 4 instead.
                                                if (GameEngine.category < 2) {
                                                    difficulty--;
                                                    GameEngine.category++;
                                                    stageStates[GameEngine.category][0] = 1;
                                                    stageStates[GameEngine.category][1] = 1;
                                                    stageStates[GameEngine.category][2] = 1;
                                                    gameResult = 3;
                                                    returnPage = 12;
                                                } else {
                                                    gameResult = 4;
                                                    GameEngine.allToursWon = 1;
                                                    returnPage = 13;
                                                }
                                            }
                                            if (bonusPending && GameEngine.stagesPageShown == 0) {
                                                returnPage = 26;
                                                bonusPending = false;
                                            }
                                        } else {
                                            returnPage = 0;
                                        }
                                    } else if (matchType == 2) {
                                        sequenceStep = 6;
                                        returnPage = 13;
                                    } else {
                                        returnPage = 0;
                                    }
                                } else if (matchType == 2) {
                                    returnPage = 13;
                                    if (gameResult == 2) {
                                        awardStage();
                                        if (bonusPending && GameEngine.stagesPageShown == 0) {
                                            returnPage = 26;
                                            bonusPending = false;
                                        }
                                    }
                                } else if (matchType == 1) {
                                    returnPage = 17;
                                } else {
                                    returnPage = 0;
                                }
                                // Changes screen through setScreen(3), with nextScreen 1, loadCounter
                                // 4, and the returnPage chosen above.
                                GameEngine.selection = -1;
                                nextScreen = 1;
                                loadCounter    = 4;
                                setScreen(3);
                                return;
                            }
                            sendCommand(resumeCommand);
                            if (ballsMoving != 0) {
                                recordingPos = savedRecordingPos;
                            }
                            break;
                        case 1:
                            dialogSelection = 0;
                            sendCommand(25);
                            break;
                        case 2:
                            startGame();
                            break;
                        case 3:
                            sendCommand(19);
                            break;
                        case 4:
                            if (currentFrame != 0) {
                                if (ballsMoving != 0) {
                                    savedRecordingPos = recordingPos;
                                }
                                recordingPos   = 0;
                                repeatCount = 10;
                                slowMotion      = false;
                                cameraView   = 7;
                                currentFrame++;
                                if (currentFrame == 24) {
                                    currentFrame = 0;
                                }
                                sendCommand(32);
                            }
                            break;
                        case 5:
                            sendCommand(17);
                            break;
                        case 6:
                        case 30:
                            clearScores();
                            loadLevel();
                            initBoard(false, false);
                            if (matchType == 2) {
                                if (gameMode == 4) {
                                    sendCommand(18);
                                    sequenceStep = 2;
                                    break;
                                }
                                sendCommand(51);
                                break;
                            }
                            sendCommand(0);
                            break;
                        default:
                            break;
                    }
                }
                keyState = 0;
                return;

            case 17:
                if ((keyState & 0x50) != 0) {
                    SoundManager.play(2, false);
                    keyState = 0;
                    returnPage = 0;
                    sequenceStep = 0;
                    nextScreen = 1;
                    loadCounter = 4;
                    setScreen(3);
                    return;
                }
                if ((keyState & 0x20) != 0) {
                    SoundManager.play(2, false);
                    keyState = 0;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                break;

            case 20:
                GameEngine.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    SoundManager.play(2, false);
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 21:
                GameEngine.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    SoundManager.play(2, false);
                    buildMenu();
                    sendCommand(16);
                }
                keyState = 0;
                return;

            case 22:
                timer--;
                if (timer == 0) {
                    if (sequenceStep == 2) {
                        sequenceStep = 4;
                    }
                    restartFlag  = false;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                break;

            case 23:
                winTimer--;
                if (winTimer < 0) {
                    SoundManager.play(3, false);
                    sendCommand(24);
                    winTimer = 20;
                    return;
                }
                break;

            case 24:
            case 41:
                winTimer--;
                if (winTimer < 0 && (GameEngine.matchTypeInPlay == 2 || GameEngine.matchTypeInPlay == 1)) {
                    if (sequenceStep == 2) {
                        sequenceStep = 3;
                    }
                    if (matchType == 2) {
                        sendCommand(51);
                    } else {
                        buildMenu();
                        sendCommand(16);
                    }
                }
                if (sequenceStep == 1) {
                    initBoard(false, false);
                    sequenceStep = 2;
                    sendCommand(36);
                    return;
                }
                break;

            case 25:
                GameEngine.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    buildMenu();
                    sendCommand(16);
                }
                keyState = 0;
                return;

            case 26:
                if ((keyState & 0x50) != 0) {
                    keyState = 0;
                    timer    = 25;
                    sendCommand(11);
                    return;
                }
                break;

            case 27:
                GameEngine.handleInput(keyState);
                dialogSelection = GameEngine.readSelection();
                if ((keyState & 0x50) != 0) {
                    for (int i = 0; i < pottedCount; i++) {
                        if (pottedBalls[i] < 2) {
                            stats[6 + currentPlayer]--;
                        }
                        if (pottedBalls[i] == dialogSelection) {
                            stats[6 + currentPlayer]++;
                        }
                    }
                    playerGroups[currentPlayer]     = dialogSelection;
                    playerGroups[currentPlayer ^ 1] = dialogSelection ^ 1;
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 28:
                GameEngine.handleInput(keyState);
                dialogSelection = GameEngine.readSelection();
                if ((keyState & 0x50) != 0) {
                    if (dialogSelection == 1) {
                        initBoard(false, false);
                        shotResult = 4;
                    }
                    if (dialogSelection == 2) {
                        initBoard(false, false);
                        shotResult = 4;
                        previousPlayer       = currentPlayer;
                        currentPlayer ^= 1;
                    }
                    if (ballData[0][21] == 0) {
                        breakShot   = true;
                        breakPhase = true;
                        setupStartPosition();
                        shotResult = 4;
                    }
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 29:
                GameEngine.handleInput(keyState);
                dialogSelection = GameEngine.readSelection();
                if ((keyState & 0x50) != 0) {
                    if (dialogSelection == 0) {
                        pushOut = 1;
                    }
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 30:
                GameEngine.handleInput(keyState);
                dialogSelection = GameEngine.readSelection();
                if ((keyState & 0x50) != 0) {
                    if (dialogSelection == 0) {
                        previousPlayer       = currentPlayer;
                        currentPlayer ^= 1;
                    }
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 32:
                if ((keyState & 0x50) != 0) {
                    cameraView++;
                    if (cameraView >= 9 + pocketCount) {
                        cameraView = 7;
                    }
                    keyState = 0;
                }
                if ((keyState & 0x20) != 0) {
                    currentFrame--;
                    if (currentFrame < 0) {
                        currentFrame = 23;
                    }
                    buildMenu();
                    sendCommand(16);
                    cameraView = aimView;
                    return;
                }
                break;

            case 33:
                if ((keyState & 0x50) != 0) {
                    cameraView = aimView;
                    sendCommand(50);
                    keyState = 0;
                }
                break;

            case 35:
                GameEngine.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    SoundManager.play(2, false);
                    sendCommand(37);
                }
                keyState = 0;
                return;

            case 36:
                GameEngine.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    SoundManager.play(2, false);
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 37:
                timer--;
                if (timer < 0) {
                    timer = 25;
                    sendCommand(38);
                    cameraView = 1;
                    lastCameraView = -1;
                    return;
                }
                break;

            case 40:
                for (int i = 0; i < 16; i++) {
                    ballData[i][24] = 0;
                }
                stats[0 + currentPlayer]++;
                initShot(-aimAngle & 0xfff, 2, true);
                spinY          = 0;
                spinX          = 0;
                rawSpinY       = 0;
                rawSpinX       = 0;
                swerve          = 0;
                jump    = 0;
                recordingPos      = 0;
                ballsMoving    = 1;
                targetGroup    = 1;
                sequenceStep   = 1;
                currentFrame   = 0;
                frameIndex     = -1;
                pottedCount = 0;
                firstHitBall    = -1;
                if (cameraView != 0) {
                    sendCommand(43);
                    frameIndex++;
                    if (frameIndex == 24) {
                        frameIndex = 0;
                    }
                    // Record the ball positions as the first replay frame
                    replayFrames[frameIndex][48] = 0;
                    for (int i = 0; i < 16; i++) {
                        if (ballData[i][21] != 1 && ballData[i][17] != 100) {
                            replayFrames[frameIndex][i * 3 + 0] = Short.MIN_VALUE;
                        } else {
                            replayFrames[frameIndex][i * 3 + 0] = (short) (ballData[i][0] + 32768 >> 16);
                            replayFrames[frameIndex][i * 3 + 1] = (short) (ballData[i][1] + 32768 >> 16);
                            replayFrames[frameIndex][i * 3 + 2] = (short) (ballData[i][2] + 32768 >> 16);
                        }
                    }
                } else {
                    sendCommand(12);
                }
                viewHoldTicks = 0;
                cameraView  = 7;
                return;

            case 42:
            case 43:
                timer--;
                cameraView = 1;
                if (timer > 0) {
                    // Cue stroke animation: pull back, push forward, then strike
                    int val0 = 102 * shotPower / 62;
                    if (timer >= 19) {
                        cueStroke += (val0 >> 2) / 6;
                    } else if (timer > 12) {
                        cueStroke -= (val0 >> 2) / 6;
                    } else if (timer >= 3) {
                        cueStroke += val0 / 9;
                    } else {
                        cueStroke -= val0 / 2;
                    }
                } else {
                    cueStroke = 0;
                    ballsMoving = 1;
                    if (cameraView == 1 && !slowMotion) {
                        cameraView = 7;
                    }
                    sendCommand(12);
                }
                if (command == 12) {
                    SoundManager.play(0, false);
                    return;
                }
                break;

            case 44:
                GameEngine.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    int targetY = 0;
                    int targetX = 0;
                    for (int i = 0; i < 16; i++) {
                        if (ballData[i][17] == 255) {
                            targetX = ballData[i][0];
                            targetY = ballData[i][1];
                        }
                    }
                    // Pick a pocket on the far side of the target ball, starting from a random pocket
                    int pocketIndex = (random.nextInt() & 0xff) % pocketCount;
                    for (int j = pocketIndex; j < pocketIndex + pocketCount; j++) {
                        if (pocketPositions[j % pocketCount * 2 + 1] << 16 < ballData[0][1] && targetY > ballData[0][1]
                                || pocketPositions[j % pocketCount * 2 + 1] << 16 > ballData[0][1] && targetY < ballData[0][1]) {
                            calledPocket = j % pocketCount;
                        }
                    }
                    // This fallback needs calledPocket to be -1 on entry, which is how state 2
                    // leaves it.
                    if (calledPocket == -1) {
                        for (int j = pocketIndex; j < pocketIndex + pocketCount; j++) {
                            if (pocketPositions[j % pocketCount * 2] << 16 < ballData[0][0] && targetX > ballData[0][0]
                                    || pocketPositions[j % pocketCount * 2] << 16 > ballData[0][0] && targetX < ballData[0][0]) {
                                calledPocket = j % pocketCount;
                            }
                        }
                    }
                    lastCameraView = cameraView;
                    cameraView   = 0;
                    cameraAdvance = 0;
                    sendCommand(45);
                }
                keyState = 0;
                return;

            case 45:
                if ((keyState & 0x50) != 0) {
                    cameraView = lastCameraView;
                    sendCommand(3);
                    keyState  = 0;
                    return;
                }
                break;

            case 48:
                if ((keyState & 0x50) != 0) {
                    sendCommand(51);
                    keyState = 0;
                    return;
                }
                break;

            case 49:
                if ((keyState & 0x50) != 0) {
                    if (gameResult != 0) {
                        sendCommand(51);
                    } else {
                        sendCommand(2);
                    }
                    keyState = 0;
                    return;
                }
                break;

            case 50:
                // At layoutIndex 99, the pocket-call step runs when the group is cleared and the
                // stage's state is 1. pocketCalled keeps it to a single time.
                if (matchType == 2 && GameEngine.layoutIndex == 99
                        && stageStates[GameEngine.category][GameEngine.stage] == 1
                        && targetGroup == 255
                        && !pocketCalled) {
                    sendCommand(44);
                    pocketCalled = true;
                    return;
                }
                sendCommand(3);
                return;

            case 51:
                if ((keyState & 0x50) != 0) {
                    if (gameResult != 0) {
                        buildMenu();
                        sendCommand(16);
                    } else if (GameEngine.layoutIndex == 99) {
                        currentPlayer = random.nextInt() >> 5 & 1;
                        sendCommand(26);
                    } else {
                        sendCommand(34);
                    }
                    keyState = 0;
                    return;
                }
                break;

            default:
                break;
        }
    }
	
	private static void applyAngleInput() {
		cameraView = aimView;
		// angleDelta turns the aim by 512, one eighth of the 4096-unit circle; masking with 0xfff keeps
		// aimAngle in 0..4095.
		if (angleDelta > 0) {
			// redraw cue
			aimAngle -= 512;
			aimAngle &= 0xfff;
			angleDelta = 0;
			
			if (cameraView != 0) redrawNeeded = true;
			refreshNeeded = true;
		} else if (angleDelta < 0) {
			// redraw cue
			aimAngle += 512;
			aimAngle &= 0xfff;
			angleDelta = 0;
			
			if (cameraView != 0) redrawNeeded = true;
			refreshNeeded = true;
		}
		
		if ((keyState & 1)!=0) {
			if (!skipTurn) {
				if (angularVelocity < 128) {
					if (angularVelocity == 0) angularVelocity = 1;
					else angularVelocity *= 2;
				}
				
				if (angularVelocity != 0) {
					aimAngle += angularVelocity;
					aimAngle &= 0xfff;
					
					if (angularVelocity == 1)  skipTurn = true;
				}
			} else {
				// skip frame
				skipTurn = false;
			}
			
			// redraw cue
			if (cameraView != 0) redrawNeeded = true;
			refreshNeeded = true;
		} else if ((keyState & 2)!=0) {
			if (!skipTurn) {
				if (angularVelocity < 128) {
					if (angularVelocity == 0) angularVelocity = 1;
					else angularVelocity *= 2;
				}
				
				if (angularVelocity != 0) {
					aimAngle -= angularVelocity;
					aimAngle &= 0xfff;
					
					if (angularVelocity == 1)  skipTurn = true;
				}
			} else {
				// skip frame
				skipTurn = false;
			}
			
			// redraw cue
			if (cameraView != 0) redrawNeeded = true;
			refreshNeeded = true;
		} else {
			angularVelocity = 0;
			skipTurn = false;
		}
	}
	
	private static void loadDemoShot() {
		int aa = layoutIndex * 7;
		// 7 bytes per entry in the option table
		aimAngle = demoShots[aa + 0] * 100 + demoShots[aa + 1];
		shotPower = demoShots[aa + 2];
		spinY = demoShots[aa + 3];
		spinX = demoShots[aa + 4];
		jump = demoShots[aa + 5];
		swerve = demoShots[aa + 6];
	}

	private static void setupCamera() {
		short minz = 1000;
		int miny = 1000;
		short maxz = -1000;
		int maxy = -1000;
		for (int lvl=0; lvl < levelData[4] * 3; lvl+=3) {
			int z = levelData[levelData[1] + lvl];
			int y = levelData[levelData[1] + (lvl + 1)] - 100;
			if (z < minz) minz = (short)z;
			if (z > maxz) maxz = (short)z;
			if (y < miny) miny = y;
			if (y > maxy) maxy = y;
		}
		
		extent = maxy - miny; // field of view
		if (maxz - minz > extent) extent = maxz - minz;
		
		int midz = minz + ((maxz - minz) >> 1);
		int midy = miny + ((maxy - miny) >> 1);
		
		// All nine camera states share this centre. Only states 0, 7 and 8 get zoom and offsets
		// below, and other tableType values leave 7 and 8 as they were.
		for (int i=0; i<=8; i++) {
			cameraStates[i][2] = midz;
			cameraStates[i][3] = midy;
		}
		
		cameraStates[0][4] = extent << 14;
		
		switch (tableType) {
		case 0:
			cameraStates[7][4] = (extent << 14) - 0x230000;
			cameraStates[7][3] = midy - 100;
			
			cameraStates[8][4] = (extent << 14) - 0x230000;
			cameraStates[8][3] = midy + 100;
			break;
		case 1:
			cameraStates[7][4] = (extent << 14);
			cameraStates[7][2] = midz + 50;
			cameraStates[7][3] = midy - 100;
			
			cameraStates[8][4] = (extent << 14) + 0x50000;
			cameraStates[8][3] = midy + 100;
			
			cameraStates[0][4] += 0x190000;
			break;
		case 2:
			cameraStates[7][4] = (extent << 14) - 0x190000;
			cameraStates[7][2] = midz - 50;
			cameraStates[7][3] = midy - 100;
			
			cameraStates[8][4] = (extent << 14) - 0x280000;
			cameraStates[8][2] = midz + 50;
			cameraStates[8][3] = midy + 150;
			break;
		case 3:
			cameraStates[7][4] = (extent << 14) - 0xC8000;
			cameraStates[7][2] = midz + 20;
			cameraStates[7][3] = midy - 100;
			
			cameraStates[8][4] = (extent << 14) - 0xC8000;
			cameraStates[8][2] = midz + 20;
			cameraStates[8][3] = midy + 100;
			break;
		default:
			break;
		}
	}
	
	private static void initShot(int angle, int shotStep, boolean realShot) {
		if (realShot) {
			if (jump != 0) {
				// Power is cut before pwr is read, so the velocity uses the reduced value. With
				// shotPower 60 and shotStep 0, ballData[0][5] is 30 << 16 and shotPower drops to 30;
				// shotStep 2 leaves it unchanged.
				ballData[0][5] = (shotPower / 3 + (2 - shotStep) * (shotPower / 12)) << 16;
				shotPower -= (2 - shotStep) * (shotPower / 4);
				
				slowMotionStep = 5;
				cameraStates[5][1] = aimAngle;
				
				replayIndex = 0;
				contactIndex = -1;
				lastHitIndex = -1;
				slowMotionPending = true;
			} else {
				slowMotion = false;
			}
		}
		int pwr = shotPower;
		
		int eff2 = 0;
		// eff2 scales with power before the swerve cut, e.g. spinX 3 at pwr 62 gives 12; with
		// swerve set, pwr 62 then becomes 30.
		if ((eff2 = spinX) != 0) eff2 = eff2 * 4 * pwr / 62;
		
		if (swerve != 0) pwr = pwr * 30 / 62;
		
		ballData[0][14] = pwr * spinY * 64 / 35;
		ballData[0][15] = pwr * eff2 * 64 / 35;
		ballData[0][16] = swerve;
		
		ballData[0][9] = sinLookup(angle); // x vector
		ballData[0][10] = cosLookup(angle); // y vector
		
		ballData[0][3] = ballData[0][9] * pwr;
		ballData[0][4] = ballData[0][10] * pwr;
		
		ballData[0][22] = 1;
	}

	private static void drawTrajectory(Graphics g, int dist2) {
		int ex = ballData[0][0];
		int ey = ballData[0][1];
		int t = 0xffffff;
		
		int x1 = ballData[0][0];
		int y1 = ballData[0][1];
		
		hitBallIndex = -1;
		// sets the cue ball velocity without committing the shot
		initShot(-aimAngle & 0xfff, difficulty, false);
		
		while (ballData[0][3] != 0 || ballData[0][4] != 0) {
			if (dist2 <= 0) break;
			
			int distX = ballData[0][0];
			int distY = ballData[0][1];
			
			// calls simulation
			simulateBalls();
			
			dist2 -= MathUtil.sqrt((ballData[0][0] - distX >> 16) * (ballData[0][0] - distX >> 16) + (ballData[0][1] - distY >> 16) * (ballData[0][1] - distY >> 16));
			
			// Straight runs merge into one segment, which is drawn only at a ball hit, at the end,
			// or on every step when swerve is set.
			if (hitBallIndex != -1 || dist2 <= 0 || swerve != 0) {
				drawEdge(g, x1, y1, ballData[0][0], ballData[0][1], t, true, false);
				x1 = ballData[0][0];
				y1 = ballData[0][1];
				if (hitBallIndex == -2) hitBallIndex = -1;
			}
			
			if (hitBallIndex > -1) {
				// A ball with ballData[n][17] == 100 ends the preview without a deflection line.
				if (ballData[hitBallIndex][17] == 100) {
					dist2 = 0;
					continue;
				}
				
				int off = 24;
				t = 0;
				int x0 = ballData[hitBallIndex][0];
				int y0 = ballData[hitBallIndex][1];
				
				drawEdge(g, x0, y0, x0 + off * aimX, y0 + off * aimY, t, true, false);
				dist2 = 0;
			}
		}
		
		// restore the cue ball after the preview
		ballData[0][0] = ex;
		ballData[0][1] = ey;
		ballData[0][2] = 0;
	}
	
	private static void computePath(int angle, int t) {
		aimLineCount = 0;
		int x0 = ballData[0][0];
		int y0 = ballData[0][1];
		
		int dx = sinLookup(-angle);
		int dy = cosLookup(-angle);
		
		int tx = t;
		
		aimLine[0] = x0;
		aimLine[1] = y0;
		int n = 2;
		
		for (;;) {
			if (tx <= 0) break;
			
			int x = x0 + dx * tx;
			int y = y0 + dy * tx;
			
			int bounced = 0;
			int hit;
			
			if ((hit = findWallHit(x0, y0, x, y, dx, dy, -1, false)) != -1) {
				long nx = segmentLines[hit + 2];
				long ny = segmentLines[hit + 3];
				long dot;
				
				int xv;
				int yv;
				
				dot = dx * nx + dy * ny >> 15;
				xv = (int)(dx - (nx * dot >> 16));
				yv = (int)(dy - (ny * dot >> 16));
				
				dx = xv;
				dy = yv;

				x0 = hitX;
				y0 = hitY;
				
				// reflect off a second cushion hit at the same distance
				if (secondHitIndex != -1) {
					nx = segmentLines[secondHitIndex + 2];
					ny = segmentLines[secondHitIndex + 3];
					dot = dx * nx + dy * ny >> 15;
					xv = (int)(dx - (nx * dot >> 16));
					yv = (int)(dy - (ny * dot >> 16));
					
					dx = xv;
					dy = yv;
				}
				
				tx -= hitDist;
				
				aimLine[n + 0] = x0;
				aimLine[n + 1] = y0;
				n += 2;
				
				bounced = 1;
			}
			
			if (bounced == 0) {
				aimLine[n + 0] = x;
				aimLine[n + 1] = y;
				n += 2;
				
				tx = 0;
			}
			
		}
		
		aimLineCount = n >> 1;
		dirtyFlags |= 2;
	}

	// finds the nearest cushion crossed by the segment (x0, y0)-(x1, y1) moving along (dx, dy);
	// returns its index or -1
	private static int findWallHit(int x0, int y0, int x1, int y1, int dx, int dy, int ignoreInd, boolean expectBalls) {
		long d0;
		long d1;
		
		int psq = Integer.MAX_VALUE;
		int inc = -1;
		
		secondHitIndex = -1;
		
		// Each cushion is four shorts, end points in whole units widened to 16.16 here; probePosition uses
		// the same stride of four. When ignoreInd is set, only that cushion is tested.
		for (int i=0; i<segmentCount << 2; i+=4) {
			if (ignoreInd == -1 || ignoreInd != -1 && i == ignoreInd) {
				
				int xa = cushionSegments[i] << 16;
				int ya = cushionSegments[i + 1] << 16;
				int xb = cushionSegments[i + 2] << 16;
				int yb = cushionSegments[i + 3] << 16;
				
				if (ya == yb)
					if (y0 == y1 || y0 > ya && y1 > y0 || y0 < ya && y1 < y0) continue;
				
				long tx;
				long ty;
				
				if (xa == xb) {
					if (x0 == x1 || x0 > xa && x1 > x0 || x0 < xa && x1 < x0) continue;
					
					d0 = (int)((((long)y1 - (long)y0) << 16) / (x1 - x0));
					d1 = y0 - (d0 * x0 >> 16);
					
					tx = xa;
					ty = (d0 * tx >> 16) + d1;
				} else {
					if (x0 == x1) {
						tx = x0;
						ty = (segmentLines[i] * tx >> 16) + (segmentLines[i + 1] << 16);
					} else {
						d0 = ((((long)y1 - (long)y0) << 16) / (x1 - x0));
						d1 = y0 - (d0 * x0 >> 16);
						if (d0 - segmentLines[i] == 0) continue;
						
						tx = ((((segmentLines[i + 1] << 16) - d1) << 16) / (d0 - segmentLines[i]));
						
						if (ya == yb) ty = ya;
						else {
							ty = (d0 * tx >> 16) + d1;
						}
					}
				}
				
				if ((x1 <= x0 || tx >= x0) && (x1 >= x0 || tx <= x0) && (y1 <= y0 || ty >= y0) && (y1 >= y0 || ty <= y0)) {
					if (!expectBalls) {
						int xtest1 = xa;
						int xtest2 = xb;
						if (xtest1 > xtest2) {
							xtest1 = xb;
							xtest2 = xa;
						}
						
						if (xtest1 != xtest2 && (tx < xtest1 || tx > xtest2)) continue;
						
						int ytest1 = ya;
						int ytest2 = yb;
						
						if (ytest1 > ytest2) {
							ytest1 = yb;
							ytest2 = ya;
						}
						
						if (ytest1 != ytest2 && (ty < ytest1 || ty > ytest2)) continue;
						
						int xtest3 = x0;
						int xtest4 = x1;
						
						if (xtest3 > xtest4) {
							xtest3 = x1;
							xtest4 = x0;
						}
						
						if (xtest3 != xtest4 && (tx < xtest3 || tx > xtest4)) continue;
						
						int ytest3 = y0;
						int ytest4 = y1;
						
						if (ytest3 > ytest4) {
							ytest3 = y1;
							ytest4 = y0;
						}
						
						if (ytest3 != ytest4 && (ty < ytest3 || ty > ytest4)) continue;
					}
					if (((long)dx * segmentLines[i + 2] + (long)dy * segmentLines[i + 3] >> 16) > 0) {
						int hitDist = MathUtil.sqrt((int)((tx - x0 >> 16) * (tx - x0 >> 16) + (ty - y0 >> 16) * (ty - y0 >> 16)));
						
						if (hitDist < psq) {
							// the nearest cushion wins
							psq = hitDist;
							inc = i;
							
							hitX = (int)tx;
							hitY = (int)ty;
							
							secondHitIndex = -1;
						} else if (hitDist == psq) {
							secondHitIndex = i;
						}
					}
				}
			}
		}
		
		// With no hit, dist is left at Integer.MAX_VALUE.
		hitDist = psq;
		return inc;
	}

    // Advances the ball simulation, storing positions in the recording buffer and the animation frames
    private static void stepPhysics() {
        // replayIndex is an offset into a frame's x, y, z triples, so dividing by 3 gives the ball
        // index.
        int targetIdx = replayIndex / 3;

        // Buffer empty: write the starting position of every ball
        if (recordingPos == 0) {
            int slot = 0;
            for (int b = 0; b < 16; b++) {
                int[] ball = ballData[b];
                prevPositions[b << 1] = ball[0] >> 16;
                prevPositions[(b << 1) + 1] = ball[1] >> 16;
                // Each ball's record holds x, or the marker MIN_VALUE + 128 for a ball out of
                // play, then y, then z for ball 0 and kinds 100 and 101 only. The frame ends with
                // cameraView and the MIN_VALUE + 129 terminator.
                if (ball[21] != 0) recording[slot] = (short) (ball[0] >> 16);
                else recording[slot] = Short.MIN_VALUE + 128;
                recording[++slot] = (short) (ball[1] >> 16);
                slot++;
                if (b == 0 || ballData[b][17] == 100 || ballData[b][17] == 101) {
                    recording[slot] = (short) (ball[2] >> 16);
                    slot++;
                }
            }
            recording[slot] = (short) cameraView;
            // recordingPos points at the terminator, so the next frame overwrites it.
            recordingPos = slot + 1;
            recording[recordingPos] = Short.MIN_VALUE + 129;
        }

        int steps = 0, stepIdx, ballA, hitType;
        // On the first call (frameIndex negative) the loop runs 21 frames; otherwise it runs one.
        // In slow motion, the current positions are first stored in the next frame.
        if (frameIndex < 0) {
            steps = 20;
            if (slowMotion) {
                frameIndex++;
                if (frameIndex == 24) frameIndex = 0;
                replayFrames[frameIndex][48] = 0;
                for (stepIdx = 0; stepIdx < 16; stepIdx++) {
                    if (ballData[stepIdx][21] == 0 && ballData[stepIdx][17] != 100) continue;
                    replayFrames[frameIndex][stepIdx * 3] = (short) (ballData[stepIdx][0] + 32768 >> 16);
                    replayFrames[frameIndex][stepIdx * 3 + 1] = (short) (ballData[stepIdx][1] + 32768 >> 16);
                    replayFrames[frameIndex][stepIdx * 3 + 2] = (short) (ballData[stepIdx][2] + 32768 >> 16);
                }
            }
        }

        while (steps >= 0) {
            steps--;
            frameIndex++;
            if (frameIndex == 24) frameIndex = 0;
            // replayFrames is a ring of 24 frames. Slot 48 is the frame's event flag: 0 for none, 1
            // for a pocketed ball, 2 for a ball removed at a wall.
            replayFrames[frameIndex][48] = 0;

            for (byte sub = 3; sub >= 0; sub--) {
                for (ballA = 0; ballA < 16; ballA++) {
                    int[] ball = ballData[ballA];

                    if (ball[21] == 2) {
                        ball[2]--;
                        if (ball[2] < -12) {
                            ball[2] = 0;
                            ball[21] = 0;
                        }
                    }

                    if (ball[21] == 1) {
                        ball[6] = (ball[3] >> 8) * 256 >> 2;
                        ball[7] = (ball[4] >> 8) * 256 >> 2;
                        ball[8] = (ball[5] >> 8) * 256 >> 2;

                        ball[11] = ball[0];
                        ball[12] = ball[1];
                        ball[13] = ball[2];

                        if (ball[22] != 0) {
                            ball[0] += ball[6];
                            ball[1] += ball[7];
                            ball[2] += ball[8];
                            // In slow motion, lastHitIndex marks the first frame the target ball is
                            // on the floor and not rising.
                            if (ballA == targetIdx && slowMotion && lastHitIndex == -1 && ball[2] <= 0 && ball[5] <= 0)
                                lastHitIndex = frameIndex;
                            if (ball[2] < 0) {
                                ball[2] = 0;
                                ball[5] = 0;
                                ball[8] = ball[2] - ball[13];
                            }

                            for (stepIdx = 0; stepIdx < pocketCount * 2; stepIdx += 2) {
                                int dx = ball[0] - (pocketPositions[stepIdx] << 16) >> 10;
                                int dy = ball[1] - (pocketPositions[stepIdx + 1] << 16) >> 10;
                                int dist = dx * dx + dy * dy;

                                // A ball within 28 units and moving toward the pocket on both axes
                                // starts the pocket animation, unless cameraView is already 9 or
                                // more.
                                if (dist < 3211264 && !(cameraView >= 9) && (ball[3] >= 0 && dx < 0 || ball[3] < 0 && dx > 0) && (ball[4] >= 0 && dy < 0 || ball[4] < 0 && dy > 0)) {
                                    cameraView = 9 + (stepIdx >> 1);
                                    viewHoldTicks = 34;
                                }

                                if (dist < 802816) {
                                    if (tableType == 3) {
                                        // Under tableType 3 the ball is parked 12 units from the
                                        // pocket, away from the point (0, y of pocket 1); len is
                                        // zero if the pocket lies on that point.
                                        int unitX = pocketPositions[stepIdx];
                                        int unitY = pocketPositions[stepIdx + 1] - pocketPositions[3];
                                        int len = MathUtil.sqrt(unitX * unitX + unitY * unitY);
                                        unitX = (unitX << 16) / len;
                                        unitY = (unitY << 16) / len;
                                        ball[0] = (pocketPositions[stepIdx] << 16) + unitX * 12;
                                        ball[1] = (pocketPositions[stepIdx + 1] << 16) + unitY * 12;
                                    } else {
                                        ball[0] = pocketPositions[stepIdx] << 16;
                                        ball[1] = pocketPositions[stepIdx + 1] << 16;
                                    }

                                    replayFrames[frameIndex][48] = 1;
                                    // pottedBalls lists the [17] value of each ball in the order
                                    // it leaves play.
                                    pottedBalls[pottedCount] = ball[17];
                                    pottedCount++;

                                    if (ball[17] == 255) keyBallPocket = stepIdx >> 1;

                                    ball[21] = 2;
                                    ball[2] = -6;
                                    ball[22] = 0;
                                    cameraView = 9 + (stepIdx >> 1);
                                    viewHoldTicks = 34;
                                    freshRack = false;

                                    if (slowMotion) lastHitIndex = frameIndex;
                                }
                            }
                        }
                    }
                }

                // Find the earliest wall or ball contact in this sub-step and rewind the moving balls to it
                hitType = -1;
                int hitPair = 0, bestPartner = 0, bestWall = -1;

                boolean collided;
                do {
                    collided = false;
                    int bestHit = -1, candType = -1, candBall = 0, candPartner = 0, candWall = -1;

                    int colTime, bX, bY, bZ, hi;
                    for (ballA = 0; ballA < 16; ballA++) {
                        int[] ball = ballData[ballA];
                        if (ball[21] != 1) {
                            continue;
                        }

                        if (ball[22] != 0) {
                            long speed = ball[6];
                            long speed2 = ball[7];
                            bX = (int) (speed * speed + speed2 * speed2 >> 16);
                            hi = MathUtil.sqrt(bX);
                            long dirX, dirY;

                            if (hi != 0) {
                                dirX = speed / hi;
                                dirY = speed2 / hi;
                            } else {
                                dirX = 0L;
                                dirY = 0L;
                            }

                            if ((colTime = findWallHit(ball[11], ball[12], ball[0], ball[1], (int) dirX, (int) dirY, -1, false)) != -1) {
                                if (Math.abs(ball[7]) > Math.abs(ball[6]))
                                    hi = (ball[1] - (hitY << 16) << 11) / ball[7];
                                else hi = (ball[0] - (hitX << 16) << 11) / ball[6];
                                if (hi == 0) hi = 1;
                                if (hi < 0) hi = -hi;
                                if ((hi <<= 5) > 65536) hi = 65536;
                                if (hi > bestHit) {
                                    bestHit = hi;
                                    candBall = ballA;
                                    candType = 0;
                                    candWall = colTime;
                                }
                            }
                        }

                        for (int checkBall = ballA + 1; checkBall < 16; checkBall++) {
                            if ((ball[22] + ballData[checkBall][22] == 0) || ballData[checkBall][21] != 1 || ball[17] == 100)
                                continue;

                            boolean cueBallMode = ballA == 0 && ballData[checkBall][17] == 100 && ball[2] < 2359296;

                            if (!((bY = ball[1] - ballData[checkBall][1] >> 10) < 768 && bY > -768))
                                continue;

                            if (ballA != 0 && ballData[ballA][17] != 101) {
                                bX = ball[0] - ballData[checkBall][0] >> 10;

                                if (bX * bX + bY * bY >= 589824)
                                    continue;

                                int lo = 0, prevMid = 0, hi2 = 2048, mid = hi2;
                                while (mid != prevMid) {
                                    prevMid = mid;
                                    mid = lo + (hi2 - lo >> 1);
                                    int midX = ball[0] - (ball[6] * mid >> 11) - (ballData[checkBall][0] - (ballData[checkBall][6] * mid >> 11)) >> 10;
                                    int midY = ball[1] - (ball[7] * mid >> 11) - (ballData[checkBall][1] - (ballData[checkBall][7] * mid >> 11)) >> 10;
                                    if (midX * midX + midY * midY < 589824) lo = mid;
                                    else hi2 = mid;
                                }

                                if ((hi = hi2 << 5) > bestHit) {
                                    bestHit = hi;
                                    candBall = ballA;
                                    candType = 4;
                                    candPartner = checkBall;
                                }
                                continue;
                            }

                            bX = ball[0] - ballData[checkBall][0] >> 10;
                            bZ = ball[2] - ballData[checkBall][2] >> 10;
                            colTime = cueBallMode ? bX * bX + bY * bY : bX * bX + bY * bY + bZ * bZ;

                            if (colTime >= 589824)
                                continue;

                            if (ballA == 0) {
                                // firstHitBall keeps the first ball the cue ball comes within reach
                                // of.
                                if (!(firstHitBall >= 0))
                                    firstHitBall = checkBall;
                            }

                            int lo = 0, prevMid = 0, hi2 = 2048, mid = hi2;
                            while (mid != prevMid) {
                                prevMid = mid;
                                mid = lo + (hi2 - lo >> 1);
                                int midX = ball[0] - (ball[6] * mid >> 11) - (ballData[checkBall][0] - (ballData[checkBall][6] * mid >> 11)) >> 10;
                                int midY = ball[1] - (ball[7] * mid >> 11) - (ballData[checkBall][1] - (ballData[checkBall][7] * mid >> 11)) >> 10;
                                int midZ = ball[2] - (ball[8] * mid >> 11) - (ballData[checkBall][2] - (ballData[checkBall][8] * mid >> 11)) >> 10;
                                int midDist2 = cueBallMode ? midX * midX + midY * midY : midX * midX + midY * midY + midZ * midZ;
                                if (midDist2 < 589824) lo = mid;
                                else hi2 = mid;
                            }

                            if ((hi = hi2 << 5) > bestHit) {
                                bestHit = hi;
                                candBall = ballA;
                                candType = 4;
                                candPartner = checkBall;
                            }
                        }
                    }

                    if (candType != -1) {
                        collided = true;

                        for (ballA = 0; ballA < 16; ballA++) {
                            int[] ball = ballData[ballA];
                            if (!(ball[21] == 1 && ball[22] != 0))
                                continue;

                            ball[0] -= ball[6] * (bestHit >> 5) >> 11;
                            ball[1] -= ball[7] * (bestHit >> 5) >> 11;
                            ball[2] -= ball[8] * (bestHit >> 5) >> 11;
                            ball[6] = ball[0] - ball[11];
                            ball[7] = ball[1] - ball[12];
                            ball[8] = ball[2] - ball[13];
                        }

                        hitPair = candBall;
                        hitType = candType;
                        bestPartner = candPartner;
                        bestWall = candWall;
                    }
                } while (collided);

                if (hitType != -1) {
                    int hitBall = hitPair;
                    if (!(hitType != 0 || !(ballData[hitBall][2] > 786432))) {
                        replayFrames[frameIndex][48] = 2;
                        pottedBalls[pottedCount] = ballData[hitBall][17];
                        pottedCount++;
                        ballData[hitBall][21] = 0;
                        freshRack = false;
                        hitType = -1;

                        if (hitBall == targetIdx && slowMotion && lastHitIndex == -1)
                            lastHitIndex = frameIndex - 1;

                    }

                    switch (hitType) {
                        case 0: {
                            // This is the same test as breakShot || firstHitBall >= 0.
                            if (breakShot || !breakShot && firstHitBall >= 0)
                                ballData[hitBall][24] = 1;

                            // Reflect the velocity off the wall normal and damp it
                            long unitX = segmentLines[bestWall + 2];
                            long unitY = segmentLines[bestWall + 3];
                            long dot = (ballData[hitBall][3] * unitX >> 16) + (ballData[hitBall][4] * unitY >> 16) << 1;
                            ballData[hitBall][3] = (int) (ballData[hitBall][3] - (unitX * dot >> 16));
                            ballData[hitBall][4] = (int) (ballData[hitBall][4] - (unitY * dot >> 16));
                            ballData[hitBall][3] = ballData[hitBall][3] * 54 >> 6;
                            ballData[hitBall][4] = ballData[hitBall][4] * 54 >> 6;
                            break;
                        }
                        case 4: {
                            int partner = bestPartner;

                            int ux = (ballData[hitBall][0] - ballData[partner][0]) / 12;
                            int uy = (ballData[hitBall][1] - ballData[partner][1]) / 12;
                            int uz = (ballData[hitBall][2] - ballData[partner][2]) / 12;

                            int dvx = ballData[hitBall][3] - ballData[partner][3];
                            int dvy = ballData[hitBall][4] - ballData[partner][4];
                            int dvz = ballData[hitBall][5] - ballData[partner][5];
                            // A relative speed squared of at least 128, after scaling down by
                            // 2^32, clears freshRack.
                            if (freshRack && (dvx >> 8) * (dvx >> 8) + (dvy >> 8) * (dvy >> 8) + (dvz >> 8) * (dvz >> 8) >> 16 >= 128)
                                freshRack = false;

                            int impulse = (ux >> 4) * (dvx >> 4) + (uy >> 4) * (dvy >> 4) + (uz >> 4) * (dvz >> 4) >> 8;

                            ballData[partner][3] += (ux >> 4) * (impulse >> 4) >> 8;
                            ballData[partner][4] += (uy >> 4) * (impulse >> 4) >> 8;

                            if (ballData[partner][17] != 100) {
                                ballData[partner][22] = 1;
                                if (!(hitBall != 0 || !(firstHitBall < 0)))
                                    firstHitBall = ballData[partner][17];
                            } else if (ballData[partner][17] == 100) {
                                ballData[partner][21] = 0;
                                ballData[partner][5] = Math.abs(ballData[partner][3]) + Math.abs(ballData[partner][4]);
                                if (ballData[partner][5] < 2228224) {
                                    freshRack = true;
                                    ballData[partner][2] = 131072;
                                } else {
                                    if (!(firstHitBall >= 0)) {
                                        firstHitBall = 100;
                                    }
                                    ballData[partner][2] = 65536;
                                }

                                for (int extra = 0; extra < 16; extra++) {
                                    if (!(partner == extra || ballData[extra][17] != 101 || ballData[extra][22] != 0) && ballData[extra][0] == ballData[partner][0] && ballData[extra][1] == ballData[partner][1]) {
                                        ballData[extra][3] = ballData[partner][3] >> 2;
                                        ballData[extra][4] = ballData[partner][4] >> 2;
                                        ballData[extra][22] = 1;
                                    }
                                }
                            }

                            ballData[hitBall][3] -= (ux >> 4) * (impulse >> 4) >> 8;
                            ballData[hitBall][4] -= (uy >> 4) * (impulse >> 4) >> 8;

                            if (ballData[hitBall][17] != 100)
                                ballData[hitBall][22] = 1;
                            else {
                                ballData[hitBall][21] = 0;
                                ballData[hitBall][2] = 98304;
                            }

                            // replayBall stores the triple offset (index × 3), in the same form as
                            // replayIndex.
                            if (hitBall == 0 && ballData[partner][17] == 101) {
                                replayBall = partner * 3;
                                contactIndex = frameIndex;
                            }
                            break;
                        }
                        default: {
                        }
                    }

                    if (hitBall == 0) {
                        if (ballData[hitBall][14] != 0 || ballData[hitBall][15] != 0) {
                            ballData[hitBall][3] += ballData[hitBall][9] * ballData[hitBall][14] + ballData[hitBall][10] * ballData[hitBall][15] >> 6;
                            ballData[hitBall][4] += ballData[hitBall][10] * ballData[hitBall][14] - ballData[hitBall][9] * ballData[hitBall][15] >> 6;
                            ballData[hitBall][14] = 0;
                            ballData[hitBall][15] = 0;
                        }
                    }
                }
            }

            // Stop recording once the buffer would overflow
            boolean canRecord = true;
            if (recordingPos + 15 + 2 + cushionHits * 2 >= 2800) canRecord = false;

            ballsMoving = 0;
            for (ballA = 0; ballA < 16; ballA++) {
                int[] ball = ballData[ballA];
                if (canRecord) {
                    if (ball[21] == 0 && ball[17] != 100) {
                        recording[recordingPos] = Short.MIN_VALUE + 128;
                    } else {
                        int dx = (ball[0] >> 16) - prevPositions[ballA << 1];
                        int dy = (ball[1] >> 16) - prevPositions[(ballA << 1) + 1];
                        recording[recordingPos] = (short) ((dx & 255) << 0 | (dy & 255) << 8);
                    }
                    recordingPos++;

                    if (!(ballA != 0 && ball[17] != 100 && ball[17] != 101)) {
                        recording[recordingPos] = (short) (ball[2] >> 16);
                        recordingPos++;
                    }
                }

                prevPositions[ballA << 1] = ball[0] >> 16;
                prevPositions[(ballA << 1) + 1] = ball[1] >> 16;

                if (ball[21] == 0 && ball[17] != 100) {
                    replayFrames[frameIndex][ballA * 3] = Short.MIN_VALUE;
                } else {
                    replayFrames[frameIndex][ballA * 3] = (short) (ball[0] + 32768 >> 16);
                    replayFrames[frameIndex][ballA * 3 + 1] = (short) (ball[1] + 32768 >> 16);
                    if (ball[2] < 0) {
                        replayFrames[frameIndex][ballA * 3 + 2] = (short) ball[2];
                    } else {
                        replayFrames[frameIndex][ballA * 3 + 2] = (short) (ball[2] + 32768 >> 16);
                    }

                    if (ball[22] != 0 || ball[21] == 2) {
                        if (ballA == 0) {
                            int spinA = ball[3] * ball[16] >> 12;
                            int spinB = ball[4] * ball[16] >> 12;
                            ball[3] = ball[3] - spinA + spinB;
                            ball[4] = ball[4] - spinB - spinA;
                            ball[16] = ball[16] * 125 >> 7;
                        }

                        ball[3] = ball[3] * 125 >> 7;
                        ball[4] = ball[4] * 125 >> 7;

                        if (ball[2] != 0) {
                            ball[5] -= 294912;
                        }

                        int absA = ball[3];
                        int absB = ball[4];
                        if (absA < 0) absA = -absA;
                        if (absB < 0) absB = -absB;

                        if (absA < 65536 && absB < 65536 && ball[2] == 0 && ball[21] != 2) {
                            ball[3] = 0;
                            ball[4] = 0;
                            ball[22] = 0;
                        } else {
                            ballsMoving = 1;
                        }
                    }
                }
            }
            if (canRecord) {
                recording[recordingPos] = (short) cameraView;
                recordingPos++;
                recording[recordingPos] = Short.MIN_VALUE + 129;
            }

            if (ballData[0][14] > 0) {
                ballData[0][14] -= 2;
                if (ballData[0][14] < 0) {
                    ballData[0][14] = 0;
                }
            } else if (ballData[0][14] < 0) {
                ballData[0][14] += 2;
                if (ballData[0][14] > 0) {
                    ballData[0][14] = 0;
                }
            }

            if (ballData[0][15] > 0) {
                ballData[0][15] -= 2;
                if (ballData[0][15] < 0) {
                    ballData[0][15] = 0;
                }
            } else if (ballData[0][15] < 0) {
                ballData[0][15] += 2;
                if (ballData[0][15] > 0) {
                    ballData[0][15] = 0;
                }
            }

            if (ballsMoving == 0) {
                return;
            }
        }
    }

    private static void simulateBalls() {
        for (int pass = 0; pass >= 0; pass--) {
            // Velocity iteration loop
            for (int iteration = 3; iteration >= 0; iteration--) {
                // Calculate cue ball step
                if (ballData[0][21] == 1) {
                    ballData[0][6] = (ballData[0][3] >> 8) * 256 >> 2;
                    ballData[0][7] = (ballData[0][4] >> 8) * 256 >> 2;
                    ballData[0][11] = ballData[0][0];
                    ballData[0][12] = ballData[0][1];

                    // Apply velocity if moving
                    if (ballData[0][22] != 0) {
                        ballData[0][0] += ballData[0][6];
                        ballData[0][1] += ballData[0][7];

                        // Ball-in-pocket detection
                        for (int k = 0; k < pocketCount * 2; k += 2) {
                            int dx = ballData[0][0] - (pocketPositions[k] << 16) >> 10;
                            int dy = ballData[0][1] - (pocketPositions[k + 1] << 16) >> 10;
                            if (dx * dx + dy * dy < 802816) {
                                ballData[0][3] = 0;
                                ballData[0][4] = 0;
                                hitBallIndex = -2;
                            }
                        }
                    }
                }

                // Collision detection
                int eventType = -1;
                int eventBall = 0;
                int otherBall = 0;
                int wallIndex = -1;
                int found;
                do {
                    found = 0;
                    int bestTime = -1;
                    int bestType = -1;
                    int bestBall = 0;
                    int bestOther = 0;
                    int bestWall = -1;

                    for (int i = 0; i < 1; i++) {
                        if (ballData[i][21] == 1) {
                            if (ballData[i][22] != 0) {
                                // Find collision with cushions
                                long velX = ballData[i][6];
                                long velY = ballData[i][7];
                                int length;
                                long dirX;
                                long dirY;
                                if ((length = MathUtil.sqrt((int) (velX * velX + velY * velY >> 16))) != 0) {
                                    dirX = velX / length;
                                    dirY = velY / length;
                                } else {
                                    dirX = 0L;
                                    dirY = 0L;
                                }
                                int wallHit;
                                if ((wallHit = findWallHit(ballData[i][11], ballData[i][12], ballData[i][0], ballData[i][1], (int) dirX, (int) dirY, -1, false)) != -1) {
                                    int time;
                                    if (Math.abs(ballData[i][7]) > Math.abs(ballData[i][6])) {
                                        time = (ballData[i][1] - (hitY << 16) << 11) / ballData[i][7];
                                    } else {
                                        time = (ballData[i][0] - (hitX << 16) << 11) / ballData[i][6];
                                    }
                                    if (time == 0) {
                                        time = 1;
                                    }
                                    if (time < 0) {
                                        time = -time;
                                    }
                                    int scaled;
                                    if ((scaled = time << 5) > 65536) {
                                        scaled = 65536;
                                    }
                                    if (scaled > bestTime) {
                                        bestTime = scaled;
                                        bestBall = i;
                                        bestType = 0;
                                        bestWall = wallHit;
                                        hitBallIndex = -2;
                                    }
                                }
                            }

                            // Detect pairwise collisions
                            for (int j = i + 1; j < 16; j++) {
                                int dy;
                                if (ballData[i][22] + ballData[j][22] != 0 && ballData[j][21] == 1 && ballData[i][17] != 100
                                        && (dy = ballData[i][1] - ballData[j][1] >> 10) < 0x300 && dy > -0x300) {
                                    int dx = ballData[i][0] - ballData[j][0] >> 10;
                                    if (dx * dx + dy * dy < 589824) {
                                        if (i == 0 && hitBallIndex < 0) {
                                            hitBallIndex = j;
                                        }
                                        // Binary search for the moment of contact
                                        int low = 0;
                                        int previous = 0;
                                        int high = 2048;
                                        int mid = 2048;
                                        while (mid != previous) {
                                            previous = mid;
                                            mid = low + (high - low >> 1);
                                            int sepX = ballData[i][0] - (ballData[i][6] * mid >> 11)
                                                    - (ballData[j][0] - (ballData[j][6] * mid >> 11)) >> 10;
                                            int sepY = ballData[i][1] - (ballData[i][7] * mid >> 11)
                                                    - (ballData[j][1] - (ballData[j][7] * mid >> 11)) >> 10;
                                            if (sepX * sepX + sepY * sepY < 589824) {
                                                low = mid;
                                                continue;
                                            }
                                            high = mid;
                                        }
                                        int scaled;
                                        if ((scaled = high << 5) > bestTime) {
                                            bestTime = scaled;
                                            bestBall = i;
                                            bestType = 4;
                                            bestOther = j;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Step the cue ball back to the earliest collision
                    if (bestType != -1) {
                        if (ballData[0][21] == 1 && ballData[0][22] != 0) {
                            ballData[0][0] -= ballData[0][6] * (bestTime >> 5) >> 11;
                            ballData[0][1] -= ballData[0][7] * (bestTime >> 5) >> 11;
                            ballData[0][6] = ballData[0][0] - ballData[0][11];
                            ballData[0][7] = ballData[0][1] - ballData[0][12];
                        }
                        eventBall = bestBall;
                        eventType = bestType;
                        otherBall = bestOther;
                        wallIndex = bestWall;
                        found = 1;
                    }
                } while (found == 1);

                // Process collision event
                if (eventType != -1) {
                    int ball = eventBall;
                    int other = otherBall;
                    switch (eventType) {
                        case 0: // Ball bounces off a cushion
                            {
                                // This is equivalent to breakShot || firstHitBall >= 0.
                                if (breakShot || !breakShot && firstHitBall >= 0) {
                                    ballData[ball][24] = 1;
                                }
                                // Reflect velocity off cushion
                                long normalX = segmentLines[wallIndex + 2];
                                long normalY = segmentLines[wallIndex + 3];
                                // Reflects as v - 2(v·n)n with a 16.16 normal from segmentLines,
                                // then keeps 54/64 of the speed. For example, 0x10000 becomes
                                // 0xD800.
                                long dot = (ballData[ball][3] * normalX >> 16) + (ballData[ball][4] * normalY >> 16) << 1;
                                ballData[ball][3] = (int) (ballData[ball][3] - (normalX * dot >> 16));
                                ballData[ball][4] = (int) (ballData[ball][4] - (normalY * dot >> 16));
                                ballData[ball][3] = ballData[ball][3] * 54 >> 6;
                                ballData[ball][4] = ballData[ball][4] * 54 >> 6;
                                break;
                            }
                        case 4:
                            {
                                int dx = (ballData[ball][0] - ballData[other][0]) / 12;
                                int dy = (ballData[ball][1] - ballData[other][1]) / 12;
                                aimX = -dx;
                                aimY = -dy;
                                break;
                            }
                        default:
                            break;
                    }
                    if (ball == 0 && (ballData[ball][14] != 0 || ballData[ball][15] != 0)) {
                        ballData[ball][3] += ballData[ball][9] * ballData[ball][14] + ballData[ball][10] * ballData[ball][15] >> 6;
                        ballData[ball][4] += ballData[ball][10] * ballData[ball][14] - ballData[ball][9] * ballData[ball][15] >> 6;
                        ballData[ball][14] = 0;
                        ballData[ball][15] = 0;
                    }
                    return;
                }
            }

            // Apply spin correction
            if (ballData[0][22] != 0) {
                int curveX = ballData[0][3] * ballData[0][16] >> 12;
                int curveY = ballData[0][4] * ballData[0][16] >> 12;
                ballData[0][3] = ballData[0][3] - curveX + curveY;
                ballData[0][4] = ballData[0][4] - curveY - curveX;
                ballData[0][16] = ballData[0][16] * 125 >> 7;
            }
            // Apply friction
            ballData[0][3] = ballData[0][3] * 125 >> 7;
            ballData[0][4] = ballData[0][4] * 125 >> 7;
            int speedX = ballData[0][3];
            int speedY = ballData[0][4];
            if (speedX < 0) {
                speedX = -speedX;
            }
            if (speedY < 0) {
                speedY = -speedY;
            }
            // Stop ball if velocity is very low
            if (speedX < 65536 && speedY < 65536) {
                ballData[0][3] = 0;
                ballData[0][4] = 0;
                ballData[0][22] = 0;
            }
        }
    }

    public static void loadLevel() {
        matchType = GameEngine.matchType;
        gameMode = GameEngine.gameMode;
        ruleSet = GameEngine.ruleSet;
        layoutIndex = GameEngine.layoutIndex;
        pocketCalled = false;
        calledPocket = -1;
        keyBallPocket = -2;

        if (gameMode == 0 && (matchType == 0 || matchType == 2)) {
            for (int i = 0; i < 9; i++) {
                aiSettings[i] = aiLevels[GameEngine.category][i];
            }
        }
        if (matchType == 2) {
            if (GameEngine.layoutIndex == 99 && stageAttempts[GameEngine.category][GameEngine.stage] < 100) {
                stageAttempts[GameEngine.category][GameEngine.stage]++;
            }
        }
    }

    private static void awardStage() {
        int prizeIndex = 0;

        // Skip once if the restart flag is set
        if (restartFlag) {
            restartFlag = false;
            return;
        }

        finalWon = false;

        // In match type 2, award the prize for the current stage
        if (GameEngine.matchType == 2) {
            int count = 0;
            if (stageStates[GameEngine.category][GameEngine.stage] == 1) {
                switch (GameEngine.stage) {
                    case 0:
                        prizeIndex = 0;
                        break;
                    case 2:
                        prizeIndex = 1;
                        break;
                    case 4:
                        prizeIndex = 2;
                        break;
                    case 5:
                        prizeIndex = 3;
                        break;
                    case 6:
                        if (GameEngine.category == 0) {
                            prizeIndex = 8;
                        }
                        if (GameEngine.category == 1) {
                            prizeIndex = 9;
                        }
                        if (GameEngine.category == 2) {
                            prizeIndex = 10;
                        }
                        break;
                    case 9:
                        prizeIndex = 4;
                        break;
                    default:
                        if (GameEngine.category == 0) {
                            prizeIndex = 5;
                        }
                        if (GameEngine.category == 1) {
                            prizeIndex = 6;
                        }
                        if (GameEngine.category == 2) {
                            prizeIndex = 7;
                        }
                        break;
                }
                int prize = prizeTable[prizeIndex];

                // Apply prize based on gameMode
                if (gameMode == 4) {
                    // Prize shrinks as the stage's play count grows
                    count = 11 - stageAttempts[GameEngine.category][GameEngine.stage] * 2;
                    if (count == 10) {
                        count--;
                    }
                    if (count > 1) {
                        count--;
                    }
                    if (count > 0) {
                        prize = count * prize / 8;
                    } else {
                        prize = 0;
                    }
                }
                prizeMoney += prize + prize * score / 100;
            }
            if (GameEngine.stage == 6 && stageStates[GameEngine.category][GameEngine.stage] == 1) {
                finalWon = true;
            }
            // A stage won before is counted already, so winning it again unlocks nothing.
            if (stageStates[GameEngine.category][GameEngine.stage] == 2) {
                return;
            }
            stageStates[GameEngine.category][GameEngine.stage] = 2;

            // Unlock further stages once enough are completed
            count = 0;
            for (int i = 0; i < 11; i++) {
                if (stageStates[GameEngine.category][i] == 2) {
                    count++;
                }
            }
            if (count == 3) {
                stageStates[GameEngine.category][3] = 1;
                stageStates[GameEngine.category][4] = 1;
                stageStates[GameEngine.category][5] = 1;
                stageStates[GameEngine.category][7] = 1;
                bonusPending = true;
                return;
            }
            if (count == 7) {
                stageStates[GameEngine.category][8] = 1;
                stageStates[GameEngine.category][9] = 1;
                stageStates[GameEngine.category][10] = 1;
                bonusPending = true;
                return;
            }
            if (count == 10) {
                stageStates[GameEngine.category][6] = 1;
                bonusPending = true;
            }
        }
    }

    // Interpolated lookups into a 512-entry table; cosLookup is offset by a quarter of the table
    private static int sinLookup(int angle) {
        int frac = angle % 8;
        int index = angle / 8;
        return sineTable[index & 0x1ff] + (sineTable[index + 1 & 0x1ff] - sineTable[index & 0x1ff]) / 8 * frac;
    }

    private static int cosLookup(int angle) {
        int frac = angle % 8;
        int index = angle / 8;
        return sineTable[index + 128 & 0x1ff] + (sineTable[index + 1 + 128 & 0x1ff] - sineTable[index + 128 & 0x1ff]) / 8 * frac;
    }

	private static void loadScene( int mode,int color, boolean replay) {
		if( loadingScene) { loadingScene=false; return; }

		loadingScene=true;

		//Other variables
		segmentCount=0; pocketCount=0;

		//Load quadrangles
		byte[] quadData=MathUtil.readBytes( "/quads.j3d", 1352);
		short[] tableData=MathUtil.readShorts( "/tables.bin", 1608);

		//Skip to the table entries of this mode
		short tablePtr=1;
		for(int n=0; n<mode; n++) {
			tablePtr+=tableData[tablePtr-1]*5+1;
		}

		//Read colors
		byte quadCount=quadData[0];		//quadData starts with the color count and its RGB triples, followed by the meshes
		int colored=1+quadCount*3+1;

		int max=0;
		colors=new int[quadCount];
		for( int q=0; q<quadCount; q++) {
			int r=quadData[1+q*3];
			int g=quadData[1+q*3+1];
			int b=quadData[1+q*3+2];
			if( r<0) { r=256+r; }
			if( g<0) { g=256+g; }
			if( b<0) { b=256+b; }

			//Change color
			if( r<4 && b<4) {
				if( g>max) { drawMask=q; max=g; }
				r=((color>>16)&0xFF)*g>>8;
				b=(color&0xFF)*g>>8;
				g=((color>>8)&0xFF)*g>>8;
			}
			colors[q]=0xFF000000|r<<16|g<<8|b;	
		}
		drawMask=colors[drawMask];

		//Count vertices and faces
		short stepVertexCount=0,stepFaceCount=0;
		for( int t=0; t<tableData[tablePtr-1]*5; t+=5) {
			int polyIndex;
			if( (polyIndex=tableData[tablePtr+t+4]>>8)==32) {
				segmentCount++;
			} else if( ((polyIndex==14 && !replay) || ((polyIndex==13 || polyIndex==12) && replay))) {
				/* Not used in this mode */
			} else if( polyIndex==34) {				//Pockets
					pocketCount++;
					if( (tableData[tablePtr+t+4]&0x10)!=0) { pocketCount++; }	//Second position
			} else if( polyIndex==33) {				//Camera position
			} else {
				if( polyIndex==5) { vertexCount=stepVertexCount; faceCount=stepFaceCount; }	//Counts before mesh 5
				int curid=colored;
				while( polyIndex>0) {
					curid+=quadData[curid]*3+1;	//Skip vertices
					curid+=quadData[curid]*5+1;	//Skip faces
					polyIndex--;
				}
				stepVertexCount+=quadData[curid];
				stepFaceCount+=quadData[curid+1+quadData[curid]*3];
			}
		}

		if( vertexCount==0) { vertexCount=stepVertexCount; faceCount=stepFaceCount; }

		
		//Reserve memory
		levelData=new short[6+stepFaceCount*4+stepVertexCount*3+stepFaceCount];	//levelData=[4, VERTEX_OFFSET, FACE_OFFSET, FACE_COLOR_OFFSET, VERTEXCOUNT, FACECOUNT, VERTEX0..., FACE0..., FACE_COLOR0...]
			/* VERTEX: (X,Y,Z), FACE: (ID*3,ID*3,ID*3,ID*3), FACE_COLOR: COLOR_INDEX */

		//Reset offsets
		levelData[0]=4;
		levelData[1]=6;
		levelData[2]=(short)(6+stepVertexCount*3);
		levelData[3]=(short)(6+stepVertexCount*3+stepFaceCount*4);
		levelData[4]=stepVertexCount;
		levelData[5]=stepFaceCount;
		int voffset=levelData[1],foffset=levelData[2],icoffset=levelData[3];

		//Load polygons
		int nVertex=0;
		cushionSegments=new short[segmentCount*4];	//x1,y1,x2,y2
		segmentLines=new int[segmentCount*4];		//Slope, Y intercept and unit normal (16.16)
		int ncs=0,nsh=0;

		pocketPositions=new short[pocketCount*2];
		int pocketPtr=0;

		for( int t=0; t<tableData[tablePtr-1]*5; t+=5) {
			int polyIndex;
			if( (polyIndex=tableData[tablePtr+t+4]>>8)==32) {		//cushionSegments
				cushionSegments[ncs  ]=tableData[tablePtr+t  ];
				cushionSegments[ncs+1]=tableData[tablePtr+t+1];
				cushionSegments[ncs+2]=tableData[tablePtr+t+2];
				cushionSegments[ncs+3]=tableData[tablePtr+t+3];

				long sqrd=cushionSegments[ncs+3]-cushionSegments[ncs+1];
				long sqrt=cushionSegments[ncs  ]-cushionSegments[ncs+2];
				int sqrti=MathUtil.sqrt( (int)(sqrd*sqrd+sqrt*sqrt));

				segmentLines[ncs+2]=(int)((sqrd<<16)/sqrti);
				segmentLines[ncs+3]=(int)((sqrt<<16)/sqrti);

				if( cushionSegments[ncs+2]!=cushionSegments[ncs]) { segmentLines[ncs]=((cushionSegments[ncs+3]-cushionSegments[ncs+1])<<16)/(cushionSegments[ncs+2]-cushionSegments[ncs]); }
				segmentLines[ncs+1]=cushionSegments[ncs+1]-((segmentLines[ncs]*cushionSegments[ncs])>>16);

				ncs+=4;
			} else if( polyIndex==34) {				//pocketPositions
				pocketPositions[pocketPtr*2  ]=tableData[tablePtr+t  ];
				pocketPositions[pocketPtr*2+1]=tableData[tablePtr+t+1];
				pocketPtr++;
				if( (tableData[tablePtr+t+4]&0x10)!=0) {
					pocketPositions[pocketPtr*2  ]=tableData[tablePtr+t+2];
					pocketPositions[pocketPtr*2+1]=tableData[tablePtr+t+3];
					pocketPtr++;
				}
			} else if( polyIndex==33) {				//Camera position
				cameraStates[9+nsh][1]=tableData[tablePtr+t  ];
				cameraStates[9+nsh][2]=tableData[tablePtr+t+1];
				cameraStates[9+nsh][3]=tableData[tablePtr+t+2];
				cameraStates[9+nsh][4]=tableData[tablePtr+t+3]<<14;
				nsh++;
			} else if( ((polyIndex==13 || polyIndex==12) && replay) || (polyIndex==14 && !replay)) {
				/* Not used in this mode */
			} else {
				int curid=colored;	//Skip colors
				for( int n=0; n<polyIndex; n++) {
					curid+=quadData[curid]*3+1;
					curid+=quadData[curid]*5+1;
				}

				//Load mesh
				byte vShift=quadData[curid];
				int shadowOffset=curid+vShift*3+2;
				byte ftShift=quadData[shadowOffset-1];
				curid++;

				for( int v=0; v<vShift; v++) {
					int vx=quadData[curid  ];
					int vy=quadData[curid+1];
					int vz=quadData[curid+2];
					if( vx<0) { vx=256+vx; }
					if( vy<0) { vy=256+vy; }
					if( vz<0) { vz=256+vz; }
					int mx=vx*tableData[tablePtr+t+2];
					int my=vy*tableData[tablePtr+t+3];
					if( (tableData[tablePtr+t+4]&5)!=0) { mx=-mx; }
					if( (tableData[tablePtr+t+4]&6)!=0) { my=-my; }
					if( (tableData[tablePtr+t+4]&8)!=0) { int htmp=my; my=mx; mx=-htmp; }	//Rotate by 90 degrees

					levelData[voffset  ]=(short)(mx+tableData[tablePtr+t  ]);
					levelData[voffset+1]=(short)(my+tableData[tablePtr+t+1]);
					levelData[voffset+2]=(short)(vz-100);

					if( polyIndex==2 && v==0) {
						centerX=(short)(tableData[tablePtr+t+0]+tableData[tablePtr+t+2]/2);
						centerY=(short)(tableData[tablePtr+t+1]+tableData[tablePtr+t+3]/2-100);
					}
					if( polyIndex==5) { levelData[voffset  ]-=6; levelData[voffset+1]-=6; }		//Offset this mesh

					curid+=3;
					voffset+=3;
				} curid=shadowOffset;

				for( int f=0; f<ftShift; f++) {
					if( polyIndex!=13 && polyIndex!=12 && (tableData[tablePtr+t+4]&3)==0) {
						levelData[foffset+3]=(short)((nVertex+quadData[curid+1])*3);
						levelData[foffset+2]=(short)((nVertex+quadData[curid+2])*3);
						levelData[foffset+1]=(short)((nVertex+quadData[curid+3])*3);
						levelData[foffset  ]=(short)((nVertex+quadData[curid+4])*3);
					} else {
						levelData[foffset  ]=(short)((nVertex+quadData[curid+1])*3);
						levelData[foffset+1]=(short)((nVertex+quadData[curid+2])*3);
						levelData[foffset+2]=(short)((nVertex+quadData[curid+3])*3);
						levelData[foffset+3]=(short)((nVertex+quadData[curid+4])*3);
					}
					levelData[icoffset]=quadData[curid];

					curid+=5;
					foffset+=4;
					icoffset++;
				}
				nVertex+=vShift;
			}
		}

		//Merge duplicate vertices
		int curid=levelData[1];

		for( int v=0; v<vertexCount-1; v++) {
		for( int h=v+1; h<vertexCount; h++) {
			if( v!=h && levelData[curid+v*3]==levelData[curid+h*3] && levelData[curid+v*3+1]==levelData[curid+h*3+1] && levelData[curid+v*3+2]==levelData[curid+h*3+2]) {
				//Move faces
				int faceOffset=levelData[2];	//Offset
				for( int f=0; f<levelData[5]*4; f++) {	//FaceCount
					if( levelData[faceOffset+f]==h*3) {
						levelData[faceOffset+f]=(short)(v*3);
					} else if( levelData[faceOffset+f]>h*3) {
						levelData[faceOffset+f]-=3;
					}
				}

				//Move vertices
				int tend=6+levelData[4]*3+levelData[5]*5;
				for( int n=curid+h*3+3; n<tend; n++) {
					levelData[n-3]=levelData[n];
				}

				//Correct offsets
				levelData[2]-=3;
				levelData[3]-=3;
				levelData[4]--;

				//Update vertexCount data
				vertexCount--; h--;
			}
		}}

		//Recount data
		System.gc();
		short tdata[]=new short[6+levelData[4]*3+levelData[5]*5];
		for( int n=0; n<tdata.length; n++) { tdata[n]=levelData[n]; }
		levelData=tdata;


		//					levelData[0]	levelData[1]	levelData[2]	levelData[3]
		//Sort faces		[OFFSET_UNUSED	|OFFSET_VERTEX	|OFFSET_FACE	|OFFSET_ICOLOR	|VERTEX_COUNT	|FACE_COUNT	|VERTEX0...	|FACE_DATA0...	|ICOLOR...]
		System.gc();
		short faceDataOffset=levelData[1];
		short faceVertexOffset=levelData[2];
		short faceColorOffset=levelData[3];

		for( int a=0; a<faceCount-1; a++) {
		for( int b=a+1; b<faceCount; b++) {

			int thisFaceValue=levelData[faceDataOffset+levelData[faceVertexOffset+a*4]+2];
			int compFaceValue=levelData[faceDataOffset+levelData[faceVertexOffset+b*4]+2];

			for( int n=1; n<4; n++) {
				thisFaceValue+=levelData[faceDataOffset+levelData[faceVertexOffset+a*4+n]+2];
				compFaceValue+=levelData[faceDataOffset+levelData[faceVertexOffset+b*4+n]+2];
			}

			if( (compFaceValue>>2)<(thisFaceValue>>2)) {
				for( int n=0; n<4; n++) {
					short tval=levelData[faceVertexOffset+b*4+n];
					levelData[faceVertexOffset+b*4+n]=levelData[faceVertexOffset+a*4+n];
					levelData[faceVertexOffset+a*4+n]=tval;
				}

				short index1=levelData[faceColorOffset+b];
				levelData[faceColorOffset+b]=levelData[faceColorOffset+a];
				levelData[faceColorOffset+a]=index1;
			}
		}}


		loadingScene=false;

		setupCamera();
	}
	private static void fillTriangle( Graphics g, int x1,int y1,int x2,int y2,int x3,int y3, int color) {
		if( (x1<0 && x2<0 && x3<0) || (y1<0 && y2<0 && y3<0) || (x1>=176 && x2>=176 && x3>=176) || (y1>=204 && y2>=204 && y3>=204)) { return; }

		// scratchCoords holds the 8 ints that either fill needs.
		int[] v=scratchCoords;
		v[0]=x1; v[1]=y1;
		v[2]=x2; v[3]=y2;
		v[4]=x3; v[5]=y3;

		//Find the top vertex
		int miny=Integer.MAX_VALUE, maxy=0;
		int npl=1,npr=1;
		for( int n=1; n<6; n+=2) {
			if( v[n]<miny) { miny=v[n]; npl=npr=n; }
			if( v[n]>maxy) { maxy=v[n]; }
		}

		int rl=0,rr=0;
		int px1=0,px2=0,vl=0,vr=0;
		int py=miny;
		int endy=maxy;
		if( maxy>204) { endy=204; }
		if( endy>py) { g.setColor( color); }
		while( py<endy) {

			//Next left edge
			if( rl==0) {
				int lasty=v[npl-1];
				npl+=2;
				if( npl>=6) { npl=1; }

				rl=v[npl]-py;
				if( rl>0) { vl=((v[npl-1]-lasty)<<16)/rl; }
				else { vl=0; }

				if( v[npl]>204) { rl=204-py; }
				px1=lasty<<16;
			}
			//Next right edge
			if( rr==0) {
				int lasty=v[npr-1];
				npr-=2;
				if( npr<0) { npr=5; }

				rr=v[npr]-py;
				if( rr>0) { vr=((v[npr-1]-lasty)<<16)/rr; }
				else { vr=0; }

				if( v[npr]>204) { rr=204-py; }
				px2=lasty<<16;
			}
			while( rl>0 && rr>0) {
				g.fillRect( px1>>16,py, (px2>>16)-(px1>>16)+1,1);
				px1+=vl;
				px2+=vr;
				py++;
				rl--; rr--;
			}
		}
	}

	private static void fillQuad( Graphics g, int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4, int color) {
		if( (x1<0 && x2<0 && x3<0 && x4<0) || (y1<0 && y2<0 && y3<0 && y4<0) || (x1>=176 && x2>=176 && x3>=176 && x4>=176) || (y1>=204 && y2>=204 && y3>=204 && y4>=204)) { return; }
		int[] v=scratchCoords;
		v[0]=x1; v[1]=y1;
		v[2]=x2; v[3]=y2;
		v[4]=x3; v[5]=y3;
		v[6]=x4; v[7]=y4;

		//Find the top vertex
		int miny=Integer.MAX_VALUE, maxy=Integer.MIN_VALUE;
		int npl=1,npr=1;
		for( int pp=1; pp<8; pp+=2) {
			if( v[pp]<miny) { miny=v[pp]; npl=npr=pp; }
			if( v[pp]>maxy) { maxy=v[pp]; }
		}

		//Collect quads of the drawMask color reaching below y=102 instead of drawing them
		if( color==drawMask && maxy>102 && x1!=x3) {
			int vf=(int)(((long)y3-y1<<16)/(x3-x1));
			if( (vf*88>>16)+(y1-(x1*vf>>16))>=102 && PoolCanvas.deferredCount<5) {
				PoolCanvas.deferredX[PoolCanvas.deferredCount]=x1;
				PoolCanvas.deferredY[PoolCanvas.deferredCount  ]=y1;
				PoolCanvas.deferredX[PoolCanvas.deferredCount+1]=x2;
				PoolCanvas.deferredY[PoolCanvas.deferredCount+1]=y2;
				PoolCanvas.deferredX[PoolCanvas.deferredCount+2]=x3;
				PoolCanvas.deferredY[PoolCanvas.deferredCount+2]=y3;
				PoolCanvas.deferredX[PoolCanvas.deferredCount+3]=x4;
				PoolCanvas.deferredY[PoolCanvas.deferredCount+3]=y4;
				PoolCanvas.deferredCount+=4;
				return;
			}
		}

		int nextp=npl+2;
		if( nextp>=8) { nextp=1; }
		int prevp=npl-2;
		if( prevp<0) { prevp=7; }

		//Skip quads facing away
		if( v[nextp-1]-v[npl-1]>0 && v[prevp-1]-v[npl-1]<0) {
			return;
		}

		int rl=0,rr=0;
		int px1=0,px2=0,vl=0,vr=0;
		int py=miny;
		int endy=maxy;
		if( maxy>204) { endy=204; }
		if( endy>py) { g.setColor( color); }
		while( py<endy) {

			//Next left edge
			if( rl<=0) {
				int lasty=v[npl-1];
				npl+=2;
				if( npl>=8) { npl=1; }

				rl=v[npl]-py;
				if( rl>0) { vl=((v[npl-1]-lasty)<<16)/rl; }
				else { vl=0; }

				if( v[npl]>204) { rl=204-py; }
				px1=lasty<<16;
			}
			//Next right edge
			if( rr<=0) {
				int lasty=v[npr-1];
				npr-=2;
				if( npr<0) { npr=7; }

				rr=v[npr]-py;
				if( rr>0) { vr=((v[npr-1]-lasty)<<16)/rr; }
				else { vr=0; }

				if( v[npr]>204) { rr=204-py; }
				px2=lasty<<16;
			}
			while( rl>0 && rr>0) {
				g.fillRect( px1>>16,py, (px2>>16)-(px1>>16)+1,1);
				px1+=vl;
				px2+=vr;
				py++;
				rl--; rr--;
			}
		}
	}

    /**
     * Projects and fills one mesh. With ballIndex -1 it draws the static part: vertices 0 to
     * vertexCount and faces 0 to faceCount. Any other value draws ball ballIndex and also advances
     * that ball's animation state in ballData, so each call counts as one animation step. The
     * method works in the shared static buffers projectedX, bankPoints and clipBuffer, so two
     * calls must not run at the same time.
     */
    private static void drawMesh(Graphics graphics, short[] mesh, int yaw, int pitch, int originX, int originY, int extra, int ballIndex) {
        int shiftRotY = 0;
        int shiftBaseX = 0;
        int shiftBaseZ = 0;
        int[] projected = projectedX;
        int[] corners = bankPoints;
        int sinYaw = sinLookup(yaw) >> 8;
        int cosYaw = cosLookup(yaw) >> 8;
        int sinPitch = sinLookup(pitch) >> 2;
        int cosPitch = cosLookup(pitch) >> 2;
        short vertexOffset = mesh[0];
        int vertexStart, faceStart, vertexEnd, faceEnd;

        if (ballIndex != -1) {
            vertexStart = vertexCount;
            faceStart = faceCount;
            vertexEnd = mesh[vertexOffset + 0];
            faceEnd = mesh[vertexOffset + 1];

            int ballX = ballData[ballIndex][0] >> 16;
            int ballY = ballData[ballIndex][1] >> 16;
            int pitchShift = 0;
            int yawShift = 0;

            if (ballData[ballIndex][5] != 0) {
                if (ballData[ballIndex][5] == 1) {
                    pitchShift = pitch - (pitch + MathUtil.atan2(ballData[ballIndex][3] >> 8, -ballData[ballIndex][4] >> 8) & 0xFFF);
                } else if (ballData[ballIndex][2] < 20) {
                    yawShift = (20 - ballData[ballIndex][2]) * 2;
                    if (ballData[ballIndex][2] % 2 == 0) {
                        yawShift = -yawShift;
                    }
                    ballData[ballIndex][2]++;
                } else {
                    ballData[ballIndex][21] = 1;
                    ballData[ballIndex][2] = 0;
                    ballData[ballIndex][3] = 0;
                    ballData[ballIndex][4] = 0;
                    ballData[ballIndex][5] = 0;
                }
            }

            int relX = ballX - originX;
            int relY = ballY - originY;
            int rotX = (relX * sinPitch - relY * cosPitch) >> 8;
            int rotY = relX * cosPitch + relY * sinPitch;
            int baseX = rotX * cosYaw + 0 * sinYaw;
            int baseZ = rotX * sinYaw - 0 * cosYaw + cameraDepth;

            int shiftedYaw = yaw + yawShift;
            pitch += pitchShift;
            sinYaw = sinLookup(shiftedYaw) >> 8;
            cosYaw = cosLookup(shiftedYaw) >> 8;
            sinPitch = sinLookup(pitch) >> 2;
            cosPitch = cosLookup(pitch) >> 2;

            int newRotX = (relX * sinPitch - relY * cosPitch) >> 8;
            int newRotY = relX * cosPitch + relY * sinPitch;
            int newBaseX = newRotX * cosYaw + 0 * sinYaw;
            int newBaseZ = newRotX * sinYaw - 0 * cosYaw + cameraDepth;

            shiftRotY = newRotY - rotY;
            shiftBaseX = newBaseX - baseX;
            shiftBaseZ = newBaseZ - baseZ;
            originX -= ballX;
            originY -= ballY;
        } else {
            deferredCount = 0;
            vertexStart = 0;
            faceStart = 0;
            vertexEnd = vertexCount;
            faceEnd = faceCount;
        }

        // Moves the view point by cameraAdvance along the direction a quarter turn from pitch. With
        // cameraAdvance 0 the offsets equal originX and originY exactly.
        int offsetX = originX + (cameraAdvance * (cosLookup(pitch + 1024) >> 2) >> 14);
        int cueStroke = originY + (cameraAdvance * (sinLookup(pitch + 1024) >> 2) >> 14);
        int vertexCursor = mesh[1] + vertexStart * 3;
        int vertexRemaining = vertexEnd;
        int outIndex = vertexStart * 3;

        while (vertexRemaining > vertexStart) {
            short vx = mesh[vertexCursor + 0];
            int vy = mesh[vertexCursor + 1];
            int vz = mesh[vertexCursor + 2] << 6;

            if (ballIndex != -1 && ballData[ballIndex][5] == 1) {
                vy = -mesh[vertexCursor + 2];
                vz = mesh[vertexCursor + 1] << 6;
            }

            int px = vx - offsetX;
            int py = vy - cueStroke;
            int tiltX = (px * sinPitch - py * cosPitch) >> 8;
            int tiltY = px * cosPitch + py * sinPitch;
            int camX = tiltX * cosYaw + vz * sinYaw;
            int camZ = tiltX * sinYaw - vz * cosYaw + cameraDepth;

            if (ballIndex != -1) {
                tiltY -= shiftRotY;
                camX -= shiftBaseX;
                camZ -= shiftBaseZ;
            }

            corners[outIndex + 0] = tiltY >> 7;
            corners[outIndex + 1] = camX >> 7;
            corners[outIndex + 2] = camZ >> 7;

            if (camZ < 524288) {
                projected[outIndex + 0] = PROJECTED_X_FOR_CLIPPED_VERTEX;
            } else {
                projected[outIndex + 0] = tiltY * 176 / camZ + 88;
                projected[outIndex + 1] = camX * 176 / camZ + 102;
            }

            vertexRemaining--;
            outIndex += 3;
            vertexCursor += 3;
        }

        int faceCursor = mesh[2] + faceStart * 4;
        int colorCursor = mesh[3] + faceStart;
        int faceIndex = faceStart;

        while (faceIndex < faceEnd) {
            short v0 = mesh[faceCursor + 0];
            short v1 = mesh[faceCursor + 1];
            short v2 = mesh[faceCursor + 2];
            short v3 = mesh[faceCursor + 3];

            if (v0 != v1 && v2 != v3) {
                int x0 = projected[v0 + 0];
                int y0 = projected[v0 + 1];
                int x1 = projected[v1 + 0];
                int y1 = projected[v1 + 1];
                int x2 = projected[v2 + 0];
                int y2 = projected[v2 + 1];
                int x3 = projected[v3 + 0];
                int y3 = projected[v3 + 1];

                if (x0 != PROJECTED_X_FOR_CLIPPED_VERTEX && x1 != PROJECTED_X_FOR_CLIPPED_VERTEX && x2 != PROJECTED_X_FOR_CLIPPED_VERTEX && x3 != PROJECTED_X_FOR_CLIPPED_VERTEX) {
                    if ((x0 >= 0 || x1 >= 0 || x2 >= 0 || x3 >= 0) && (y0 >= 0 || y1 >= 0 || y2 >= 0 || y3 >= 0) && (x0 <= 176 || x1 <= 176 || x2 <= 176 || x3 <= 176) && (y0 <= 204 || y1 <= 204 || y2 <= 204 || y3 <= 204)) {
                        fillQuad(graphics, x0, y0, x1, y1, x2, y2, x3, y3, colors[mesh[colorCursor]]);
                    }
                } else {
                    // bit i is set when vertex i lies behind the near plane
                    int clipMask = 0;
                    if (x0 == PROJECTED_X_FOR_CLIPPED_VERTEX) {
                        clipMask = 1;
                    }
                    if (x1 == PROJECTED_X_FOR_CLIPPED_VERTEX) {
                        clipMask |= 2;
                    }
                    if (x2 == PROJECTED_X_FOR_CLIPPED_VERTEX) {
                        clipMask |= 4;
                    }
                    if (x3 == PROJECTED_X_FOR_CLIPPED_VERTEX) {
                        clipMask |= 8;
                    }

                    if (clipMask != 15) {
                        clipBuffer[0] = corners[v0 + 0];
                        clipBuffer[1] = corners[v0 + 1];
                        clipBuffer[2] = corners[v0 + 2];
                        clipBuffer[3] = corners[v1 + 0];
                        clipBuffer[4] = corners[v1 + 1];
                        clipBuffer[5] = corners[v1 + 2];
                        clipBuffer[6] = corners[v2 + 0];
                        clipBuffer[7] = corners[v2 + 1];
                        clipBuffer[8] = corners[v2 + 2];
                        clipBuffer[9] = corners[v3 + 0];
                        clipBuffer[10] = corners[v3 + 1];
                        clipBuffer[11] = corners[v3 + 2];

                        int den;
                        int clipX;
                        int clipY;
                        int clip2X;
                        int clip2Y;

                        switch (clipMask) {
                            case 1:
                                den = clipBuffer[2] - clipBuffer[5];
                                clipX = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[2] - clipBuffer[11];
                                clip2X = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / den) * 176 >> 12) + 102;
                                fillTriangle(graphics, x2, y2, x3, y3, clip2X, clip2Y, colors[mesh[colorCursor]]);
                                fillQuad(graphics, clip2X, clip2Y, clipX, clipY, x1, y1, x2, y2, colors[mesh[colorCursor]]);
                                break;

                            case 2:
                                den = clipBuffer[5] - clipBuffer[2];
                                clipX = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[5] - clipBuffer[8];
                                clip2X = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / den) * 176 >> 12) + 102;
                                fillTriangle(graphics, x0, y0, clipX, clipY, x3, y3, colors[mesh[colorCursor]]);
                                fillQuad(graphics, clipX, clipY, clip2X, clip2Y, x2, y2, x3, y3, colors[mesh[colorCursor]]);
                                break;

                            case 3:
                                den = clipBuffer[2] - clipBuffer[11];
                                x0 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / den) * 176 >> 12) + 88;
                                y0 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[5] - clipBuffer[8];
                                x1 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / den) * 176 >> 12) + 88;
                                y1 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / den) * 176 >> 12) + 102;
                                fillQuad(graphics, x0, y0, x1, y1, x2, y2, x3, y3, colors[mesh[colorCursor]]);
                                break;

                            case 4:
                                den = clipBuffer[8] - clipBuffer[5];
                                clipX = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[8] - clipBuffer[11];
                                clip2X = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / den) * 176 >> 12) + 102;
                                fillTriangle(graphics, x0, y0, x1, y1, clipX, clipY, colors[mesh[colorCursor]]);
                                fillQuad(graphics, clipX, clipY, clip2X, clip2Y, x3, y3, x0, y0, colors[mesh[colorCursor]]);
                                break;

                            case 6:
                                den = clipBuffer[5] - clipBuffer[2];
                                clipX = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[8] - clipBuffer[11];
                                clip2X = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / den) * 176 >> 12) + 102;
                                fillQuad(graphics, clipX, clipY, clip2X, clip2Y, x3, y3, x0, y0, colors[mesh[colorCursor]]);
                                break;

                            case 7:
                                den = clipBuffer[2] - clipBuffer[11];
                                clipX = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[8] - clipBuffer[11];
                                clip2X = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / den) * 176 >> 12) + 102;
                                fillTriangle(graphics, x3, y3, clipX, clipY, clip2X, clip2Y, colors[mesh[colorCursor]]);
                                break;

                            case 8:
                                den = clipBuffer[11] - clipBuffer[8];
                                clipX = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[11] - clipBuffer[2];
                                clip2X = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / den) * 176 >> 12) + 102;
                                fillTriangle(graphics, x1, y1, x2, y2, clipX, clipY, colors[mesh[colorCursor]]);
                                fillQuad(graphics, clipX, clipY, clip2X, clip2Y, x0, y0, x1, y1, colors[mesh[colorCursor]]);
                                break;

                            case 9:
                                den = clipBuffer[11] - clipBuffer[8];
                                x3 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / den) * 176 >> 12) + 88;
                                y3 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[2] - clipBuffer[5];
                                x0 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / den) * 176 >> 12) + 88;
                                y0 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / den) * 176 >> 12) + 102;
                                fillQuad(graphics, x0, y0, x1, y1, x2, y2, x3, y3, colors[mesh[colorCursor]]);
                                break;

                            case 11:
                                den = clipBuffer[11] - clipBuffer[8];
                                clipX = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[5] - clipBuffer[8];
                                clip2X = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / den) * 176 >> 12) + 102;
                                fillTriangle(graphics, x2, y2, clipX, clipY, clip2X, clip2Y, colors[mesh[colorCursor]]);
                                break;

                            case 12:
                                den = clipBuffer[8] - clipBuffer[5];
                                x2 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / den) * 176 >> 12) + 88;
                                y2 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[11] - clipBuffer[2];
                                x3 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / den) * 176 >> 12) + 88;
                                y3 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / den) * 176 >> 12) + 102;
                                fillQuad(graphics, x0, y0, x1, y1, x2, y2, x3, y3, colors[mesh[colorCursor]]);
                                break;

                            case 13:
                                den = clipBuffer[8] - clipBuffer[5];
                                clipX = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[2] - clipBuffer[5];
                                clip2X = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / den) * 176 >> 12) + 102;
                                fillTriangle(graphics, x1, y1, clipX, clipY, clip2X, clip2Y, colors[mesh[colorCursor]]);
                                break;

                            case 14:
                                den = clipBuffer[5] - clipBuffer[2];
                                clipX = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / den) * 176 >> 12) + 88;
                                clipY = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / den) * 176 >> 12) + 102;
                                den = clipBuffer[11] - clipBuffer[2];
                                clip2X = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / den) * 176 >> 12) + 88;
                                clip2Y = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / den) * 176 >> 12) + 102;
                                fillTriangle(graphics, x0, y0, clipX, clipY, clip2X, clip2Y, colors[mesh[colorCursor]]);
                                break;
                        }
                    }
                }
            } else {
                if (v0 == v1) {
                    v0 = v1;
                    v1 = v2;
                    v2 = v3;
                }

                int x0 = projected[v0 + 0];
                int y0 = projected[v0 + 1];
                int x1 = projected[v1 + 0];
                int y1 = projected[v1 + 1];
                int x2 = projected[v2 + 0];
                int y2 = projected[v2 + 1];

                if (x0 != PROJECTED_X_FOR_CLIPPED_VERTEX && x1 != PROJECTED_X_FOR_CLIPPED_VERTEX && x2 != PROJECTED_X_FOR_CLIPPED_VERTEX) {
                    if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) <= 0 && (x0 >= 0 || x1 >= 0 || x2 >= 0) && (y0 >= 0 || y1 >= 0 || y2 >= 0) && (x0 <= 176 || x1 <= 176 || x2 <= 176) && (y0 <= 204 || y1 <= 204 || y2 <= 204)) {
                        if (v1 == v2) {
                            graphics.setColor(colors[mesh[colorCursor]]);
                            graphics.drawLine(x0, y0, x2, y2);
                        } else {
                            fillTriangle(graphics, x0, y0, x1, y1, x2, y2, colors[mesh[colorCursor]]);
                        }
                    }
                } else {
                    // bit i is set when vertex i lies behind the near plane
                    int clipMask = 0;
                    if (x0 == PROJECTED_X_FOR_CLIPPED_VERTEX) {
                        clipMask = 1;
                    }
                    if (x1 == PROJECTED_X_FOR_CLIPPED_VERTEX) {
                        clipMask |= 2;
                    }
                    if (x2 == PROJECTED_X_FOR_CLIPPED_VERTEX) {
                        clipMask |= 4;
                    }

                    if (clipMask != 7) {
                        clipBuffer[0] = corners[v0 + 0];
                        clipBuffer[1] = corners[v0 + 1];
                        clipBuffer[2] = corners[v0 + 2];
                        clipBuffer[3] = corners[v1 + 0];
                        clipBuffer[4] = corners[v1 + 1];
                        clipBuffer[5] = corners[v1 + 2];
                        clipBuffer[6] = corners[v2 + 0];
                        clipBuffer[7] = corners[v2 + 1];
                        clipBuffer[8] = corners[v2 + 2];

                        int den;
                        int clipX;
                        int clipY;
                        int clip2X;
                        int clip2Y;

                        switch (clipMask) {
                            case 1:
                                den = clipBuffer[2] - clipBuffer[5];
                                clipX = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / den) * 176 / 4096 + 88;
                                clipY = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / den) * 176 / 4096 + 102;

                                if ((x1 - clipX) * (y2 - y1) - (y1 - clipY) * (x2 - x1) <= 0) {
                                    den = clipBuffer[2] - clipBuffer[8];
                                    clip2X = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / den) * 176 / 4096 + 88;
                                    clip2Y = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / den) * 176 / 4096 + 102;

                                    if ((clipX >= 0 || x1 >= 0 || x2 >= 0) && (clipY >= 0 || y1 >= 0 || y2 >= 0) && (clipX <= 176 || x1 <= 176 || x2 <= 176) && (clipY <= 204 || y1 <= 204 || y2 <= 204)) {
                                        if (v1 == v2) {
                                            graphics.setColor(colors[mesh[colorCursor]]);
                                            graphics.drawLine(clipX, clipY, x2, y2);
                                        } else {
                                            fillTriangle(graphics, clipX, clipY, x1, y1, x2, y2, colors[mesh[colorCursor]]);
                                        }
                                    }

                                    if (clipX < 0 && clip2X < 0 && x2 < 0 || clipY < 0 && clip2Y < 0 && y2 < 0 || clipX > 176 && clip2X > 176 && x2 > 176 || clipY > 204 && clip2Y > 204 && y2 > 204) {
                                        break;
                                    }

                                    if (v1 == v2) {
                                        graphics.setColor(colors[mesh[colorCursor]]);
                                        graphics.drawLine(clip2X, clip2Y, x2, y2);
                                    } else {
                                        fillTriangle(graphics, clip2X, clip2Y, clipX, clipY, x2, y2, colors[mesh[colorCursor]]);
                                    }
                                }
                                break;

                            case 2:
                                den = clipBuffer[5] - clipBuffer[2];
                                clipX = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / den) * 176 / 4096 + 88;
                                clipY = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / den) * 176 / 4096 + 102;

                                if ((clipX - x0) * (y2 - clipY) - (clipY - y0) * (x2 - clipX) <= 0) {
                                    den = clipBuffer[5] - clipBuffer[8];
                                    clip2X = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / den) * 176 / 4096 + 88;
                                    clip2Y = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / den) * 176 / 4096 + 102;

                                    if ((x0 >= 0 || clipX >= 0 || clip2X >= 0) && (y0 >= 0 || clipY >= 0 || clip2Y >= 0) && (x0 <= 176 || clipX <= 176 || clip2X <= 176) && (y0 <= 204 || clipY <= 204 || clip2Y <= 204)) {
                                        if (v1 == v2) {
                                            graphics.setColor(colors[mesh[colorCursor]]);
                                            graphics.drawLine(x0, y0, clip2X, clip2Y);
                                        } else {
                                            fillTriangle(graphics, x0, y0, clipX, clipY, clip2X, clip2Y, colors[mesh[colorCursor]]);
                                        }
                                    }

                                    if (x0 < 0 && clip2X < 0 && x2 < 0 || y0 < 0 && clip2Y < 0 && y2 < 0 || x0 > 176 && clip2X > 176 && x2 > 176 || y0 > 204 && clip2Y > 204 && y2 > 204) {
                                        break;
                                    }

                                    if (v1 == v2) {
                                        graphics.setColor(colors[mesh[colorCursor]]);
                                        graphics.drawLine(x0, y0, x2, y2);
                                    } else {
                                        fillTriangle(graphics, x0, y0, clip2X, clip2Y, x2, y2, colors[mesh[colorCursor]]);
                                    }
                                }
                                break;

                            case 3:
                                den = clipBuffer[2] - clipBuffer[8];
                                clipX = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / den) * 176 / 4096 + 88;
                                clipY = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / den) * 176 / 4096 + 102;
                                den = clipBuffer[5] - clipBuffer[8];
                                clip2X = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / den) * 176 / 4096 + 88;
                                clip2Y = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / den) * 176 / 4096 + 102;

                                if ((clip2X - clipX) * (y2 - clip2Y) - (clip2Y - clipY) * (x2 - clip2X) <= 0) {
                                    if ((clipX >= 0 || clip2X >= 0 || x2 >= 0) && (clipY >= 0 || clip2Y >= 0 || y2 >= 0) && (clipX <= 176 || clip2X <= 176 || x2 <= 176) && (clipY <= 204 || clip2Y <= 204 || y2 <= 204)) {
                                        if (v1 == v2) {
                                            graphics.setColor(colors[mesh[colorCursor]]);
                                            graphics.drawLine(clipX, clipY, x2, y2);
                                        } else {
                                            fillTriangle(graphics, clipX, clipY, clip2X, clip2Y, x2, y2, colors[mesh[colorCursor]]);
                                        }
                                    }
                                }
                                break;

                            case 4:
                                den = clipBuffer[8] - clipBuffer[5];
                                clipX = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / den) * 176 / 4096 + 88;
                                clipY = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / den) * 176 / 4096 + 102;

                                if ((x1 - x0) * (clipY - y1) - (y1 - y0) * (clipX - x1) <= 0) {
                                    den = clipBuffer[8] - clipBuffer[2];
                                    clip2X = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / den) * 176 / 4096 + 88;
                                    clip2Y = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / den) * 176 / 4096 + 102;

                                    if ((x0 >= 0 || x1 >= 0 || clipX >= 0) && (y0 >= 0 || y1 >= 0 || clipY >= 0) && (x0 <= 176 || x1 <= 176 || clipX <= 176) && (y0 <= 204 || y1 <= 204 || clipY <= 204)) {
                                        if (v1 == v2) {
                                            graphics.setColor(colors[mesh[colorCursor]]);
                                            graphics.drawLine(x0, y0, clipX, clipY);
                                        } else {
                                            fillTriangle(graphics, x0, y0, x1, y1, clipX, clipY, colors[mesh[colorCursor]]);
                                        }
                                    }

                                    if (x0 < 0 && clip2X < 0 && clipX < 0 || y0 < 0 && clip2Y < 0 && clipY < 0 || x0 > 176 && clip2X > 176 && clipX > 176 || y0 > 204 && clip2Y > 204 && clipY > 204) {
                                        break;
                                    }

                                    if (v1 == v2) {
                                        graphics.setColor(colors[mesh[colorCursor]]);
                                        graphics.drawLine(clip2X, clip2Y, clipX, clipY);
                                    } else {
                                        fillTriangle(graphics, clip2X, clip2Y, x0, y0, clipX, clipY, colors[mesh[colorCursor]]);
                                    }
                                }
                                break;

                            case 5:
                                den = clipBuffer[2] - clipBuffer[5];
                                clipX = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / den) * 176 / 4096 + 88;
                                clipY = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / den) * 176 / 4096 + 102;
                                den = clipBuffer[8] - clipBuffer[5];
                                clip2X = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / den) * 176 / 4096 + 88;
                                clip2Y = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / den) * 176 / 4096 + 102;

                                if ((x1 - clipX) * (clip2Y - y1) - (y1 - clipY) * (clip2X - x1) <= 0) {
                                    if ((clipX >= 0 || x1 >= 0 || clip2X >= 0) && (clipY >= 0 || y1 >= 0 || clip2Y >= 0) && (clipX <= 176 || x1 <= 176 || clip2X <= 176) && (clipY <= 204 || y1 <= 204 || clip2Y <= 204)) {
                                        if (v1 == v2) {
                                            graphics.setColor(colors[mesh[colorCursor]]);
                                            graphics.drawLine(clipX, clipY, clip2X, clip2Y);
                                        } else {
                                            fillTriangle(graphics, clipX, clipY, x1, y1, clip2X, clip2Y, colors[mesh[colorCursor]]);
                                        }
                                    }
                                }
                                break;

                            case 6:
                                den = clipBuffer[5] - clipBuffer[2];
                                clipX = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / den) * 176 / 4096 + 88;
                                clipY = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / den) * 176 / 4096 + 102;
                                den = clipBuffer[8] - clipBuffer[2];
                                clip2X = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / den) * 176 / 4096 + 88;
                                clip2Y = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / den) * 176 / 4096 + 102;

                                if ((clipX - x0) * (clip2Y - clipY) - (clipY - y0) * (clip2X - clipX) <= 0) {
                                    if ((x0 >= 0 || clipX >= 0 || clip2X >= 0) && (y0 >= 0 || clipY >= 0 || clip2Y >= 0) && (x0 <= 176 || clipX <= 176 || clip2X <= 176) && (y0 <= 204 || clipY <= 204 || clip2Y <= 204)) {
                                        if (v1 == v2) {
                                            graphics.setColor(colors[mesh[colorCursor]]);
                                            graphics.drawLine(x0, y0, clip2X, clip2Y);
                                        } else {
                                            fillTriangle(graphics, x0, y0, clipX, clipY, clip2X, clip2Y, colors[mesh[colorCursor]]);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }

            faceIndex++;
            faceCursor += 4;
            colorCursor++;
        }
    }


    private static void drawScene(Graphics graphics) {
        SoundManager.drawMode = 1;
        graphics.setClip(0, 0, 176, 204);
        drawTableView(graphics);

        byte[] offsets = { 0, 0, 36, 0, 27, 10, 49, 32, 32, 49, 10, 27, 0, 36, 0, 0 };

        if (pocketCalled && calledPocket != -1) {
            graphics.setClip(0, 0, 176, 204);

            int originX = pocketPositions[calledPocket * 2];
            int originY = pocketPositions[calledPocket * 2 + 1];
            originX <<= 16;
            originY <<= 16;

            int signY = 1;
            int signX = 1;
            if (originX > 0) {
                signX = -1;
            }
            if (originY > 0) {
                signY = -1;
            }
            for (int k = 0; k < 7; k++) {
                drawEdge(graphics,
                        originX + offsets[k * 2] * 65536 * signX + (65536 * 10) * signX,
                        originY + offsets[k * 2 + 1] * 65536 * signY + (65536 * 10) * signY,
                        originX + offsets[k * 2 + 2] * 65536 * signX + (65536 * 10) * signX,
                        originY + offsets[k * 2 + 3] * 65536 * signY + (65536 * 10) * signY,
                        0xffffff,
                        true,
                        false
                );
            }
        }

        drawBalls(graphics);

        if (deferredCount != 0) {
            graphics.setClip(0, 0, 176, 204);

            int savedMask = drawMask;
            drawMask = 0;
            for (int j = 0; j < deferredCount; j += 4) {
                fillQuad(graphics,
                        deferredX[j],
                        deferredY[j],
                        deferredX[j + 1],
                        deferredY[j + 1],
                        deferredX[j + 2],
                        deferredY[j + 2],
                        deferredX[j + 3],
                        deferredY[j + 3],
                        savedMask);
            }
            drawMask = savedMask;
        }
        // slowMotionStep counts 5 down to 1 and wraps, driving the fifth-step interpolation in
        // drawBalls. drawBalls has already run for this pass with the previous value.
        if (slowMotion) {
            if (command == 12) {
                slowMotionStep--;
                if (slowMotionStep == 0) {
                    slowMotionStep = 5;
                }
            }
        }
        // The cue appears only in these commands and only while cameraAdvance is zero.
        if ((command == 3 || command == 38 || command == 39 ||
             command == 7 || command == 8 || command == 42 ||
             command == 43 || command == 10 || command == 40 ||
             command == 4 || command == 5) && cameraAdvance == 0) {
            drawCue(graphics, aimAngle);
        }
        drawHud(graphics, 1);
        paintState(graphics);
    }



    private static void drawTableView(Graphics graphics) {
        if (cameraView != 0 && command == 3) {
            if (cameraPitch / 8 < -80) {
                int skyX = (576 * (256 - ((cameraYaw / 8 - 24) & 0xff)) / 256);
                int skyY = (408 * (256 - ((cameraPitch / 8) & 0xff)) / 256);
                int tile = skyX / 48;
                int tileShift = skyX % 48;
                for (int t = 0; t < 5; t++) {
                    tile %= 12;
                    graphics.drawImage(wallImages[wallOrder[tile]],
                            -tileShift + t * 48,
                            -(220 - skyY),
                            Graphics.TOP | Graphics.LEFT);
                    tile++;
                }
                if (skyY < 204) {
                    graphics.setColor(0);
                    graphics.fillRect(0, skyY, 176, 204 - skyY);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 204);
            }
            drawMesh(
                    graphics,
                    levelData,
                    cameraPitch,
                    cameraYaw,
                    cameraOriginX,
                    cameraOriginY + 100,
                    0,
                    -1);
            return;
        }

        if (redrawNeeded) {
            redrawNeeded = false;

            // Re-render the static background into the back buffer
            if (cameraPitch / 8 < -80) {
                int skyX = (576 * (256 - ((cameraYaw / 8 - 24) & 0xff)) / 256);
                int skyY = (408 * (256 - ((cameraPitch / 8) & 0xff)) / 256);
                int tile = skyX / 48;
                int tileShift = skyX % 48;
                for (int t = 0; t < 5; t++) {
                    tile %= 12;
                    backGraphics.drawImage(wallImages[wallOrder[tile]],
                            -tileShift + t * 48,
                            -(220 - skyY),
                            Graphics.TOP | Graphics.LEFT);
                    tile++;
                }
                if (skyY < 204) {
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, skyY, 176, 204 - skyY);
                }
            } else {
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 176, 204);
            }
            drawMesh(
                    backGraphics,
                    levelData,
                    cameraPitch,
                    cameraYaw,
                    cameraOriginX,
                    cameraOriginY + 100,
                    0,
                    -1);
        }
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }



    private static void drawEdge(Graphics graphics,
            int x1,
            int y1,
            int x2,
            int y2,
            int color,
            boolean drawLine,
            boolean drawDot) {
        int mask = 0;
        int originX = cameraOriginX;
        int originY = cameraOriginY;
        int sinPitch = sinLookup(cameraPitch) >> 8;
        int cosPitch = cosLookup(cameraPitch) >> 8;
        int sinYaw = sinLookup(cameraYaw) >> 2;
        int cosYaw = cosLookup(cameraYaw) >> 2;
        // The camera point is moved by cameraAdvance along the direction at cameraYaw + 1024;
        // drawBalls applies the same offset, so both must stay in step.
        int camX = originX + (cameraAdvance * (cosLookup(cameraYaw + 1024) >> 2) >> 14);
        int camY = originY + (cameraAdvance * (sinLookup(cameraYaw + 1024) >> 2) >> 14);
        int dx1 = ((32768 + x1) >> 16) - camX;
        int dy1 = ((32768 + y1) >> 16) - camY;
        int vx1 = ((dx1 * sinYaw) - (dy1 * cosYaw)) >> 8;
        clipBuffer[2] = ((vx1 * sinPitch) + cameraDepth) >> 7;
        clipBuffer[0] = ((dx1 * cosYaw) + (dy1 * sinYaw)) >> 7;
        clipBuffer[1] = (vx1 * cosPitch) >> 7;
        if (clipBuffer[2] <= 4096) {
            mask = 1; // x1,y1 close clip near
        }
        int dx2 = ((32768 + x2) >> 16) - camX;
        int dy2 = ((32768 + y2) >> 16) - camY;
        int vx2 = ((dx2 * sinYaw) - (dy2 * cosYaw)) >> 8;
        clipBuffer[5] = ((vx2 * sinPitch) + cameraDepth) >> 7;
        clipBuffer[3] = ((dx2 * cosYaw) + (dy2 * sinYaw)) >> 7;
        clipBuffer[4] = (vx2 * cosPitch) >> 7;
        if (clipBuffer[5] <= 4096) {
            mask |= 2; // x2,y2 close clip near
        }
        graphics.setColor(color);
        switch (mask) {
            case 0: // no clip transforme

                int sx = 176 * clipBuffer[0] / clipBuffer[2] + 88;
                int sy = 176 * clipBuffer[1] / clipBuffer[2] + 102;
                dx2 = 176 * clipBuffer[3] / clipBuffer[5] + 88;
                dy2 = 176 * clipBuffer[4] / clipBuffer[5] + 102;
                if (drawLine) {   graphics.drawLine(sx, sy, dx2, dy2); }
                break;
            case 1: // x1,y1 clip & transforme

                int depthDelta = clipBuffer[2] - clipBuffer[5];
                sx = 176 * (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / depthDelta) / 4096 + 88;
                sy = 176 * (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / depthDelta) / 4096 + 102;
                dx2 = 176 * clipBuffer[3] / clipBuffer[5] + 88;
                dy2 = 176 * clipBuffer[4] / clipBuffer[5] + 102;
                if (drawLine) { graphics.drawLine(sx, sy, dx2, dy2); }
                break;
            case 2: // x2,y2 clip & transforme

                depthDelta = clipBuffer[5] - clipBuffer[2];
                sx = 176 * clipBuffer[0] / clipBuffer[2] + 88;
                sy = 176 * clipBuffer[1] / clipBuffer[2] + 102;
                dx2 = 176 * (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / depthDelta) / 4096 + 88;
                dy2 = 176 * (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / depthDelta) / 4096 + 102;
                if (drawLine) { graphics.drawLine(sx, sy, dx2, dy2); }
                break;
            case 3:
                break;
        }
        if (drawDot && mask < 2) {
            int dotSize = 2112 / (clipBuffer[5] >> 7);
            graphics.setColor(clothColors[clothIndex]);
            graphics.fillArc(dx2 - (dotSize >> 1), dy2 - (dotSize >> 1), dotSize, dotSize, 0, 360);
            graphics.setColor(color);
            graphics.drawArc(dx2 - (dotSize >> 1), dy2 - (dotSize >> 1), dotSize, dotSize, 0, 360);
        }
    }

    private static void drawBalls(Graphics graphics) {
        if (replayFrames[currentFrame][48] != 0) {
            if (replayFrames[currentFrame][48] == 1) {
                SoundManager.play(1, false);
            }
            replayFrames[currentFrame][48] = 0;
        }

        int originX = cameraOriginX;
        int originY = cameraOriginY;
        int sinPitch = sinLookup(cameraPitch) >> 8;
        int cosPitch = cosLookup(cameraPitch) >> 8;
        int sinYaw = sinLookup(cameraYaw) >> 2;
        int cosYaw = cosLookup(cameraYaw) >> 2;
        int camX = originX + (cameraAdvance * (cosLookup(cameraYaw + 1024) >> 2) >> 14);
        int camY = originY + (cameraAdvance * (sinLookup(cameraYaw + 1024) >> 2) >> 14);
        int maxLayer = 0;
        int minLayer = 64;
        for (int ball = 0; ball < 16; ball++) {
            if ((replayFrames[currentFrame][ball * 3 + 0] & 0xffff) != 32768) {
                int bx = replayFrames[currentFrame][ball * 3 + 0];
                int by = replayFrames[currentFrame][ball * 3 + 1];
                short clipDelta = replayFrames[currentFrame][ball * 3 + 2];
                if (ball == 0 || ballData[ball][17] == 101) {
                    if (slowMotion) {
                        int prevFrame;
                        if ((prevFrame = currentFrame - 1) < 0) {
                            prevFrame = 23;
                        }
                        if (prevFrame != lastHitIndex) {
                            int savedX = bx;
                            int savedY = by;
                            short prevX = replayFrames[prevFrame][ball * 3 + 0];
                            short prevY = replayFrames[prevFrame][ball * 3 + 1];
                            // In slow motion, the drawn position moves from the previous frame
                            // toward this one in fifths. With slowMotionStep 5 the ball shows the
                            // previous frame; with slowMotionStep 1 it is 4/5 of the way.
                            bx = prevX + (savedX - prevX) * (5 - slowMotionStep) / 5;
                            by = prevY + (savedY - prevY) * (5 - slowMotionStep) / 5;
                        }
                    }
                }

                int dx = bx - camX;
                int dy = by - camY;
                if (ballData[ball][17] == 100) {
                    ballData[ball][5] = replayFrames[currentFrame][ball * 3 + 2];
                }
                int vx;
                int depth;
                if ((depth = (vx = ((dx * sinYaw) - (dy * cosYaw)) >> 8)
                        * sinPitch + cameraDepth) > 524288) {
                    int viewX = (dx * cosYaw) + (dy * sinYaw);
                    int viewY = vx * cosPitch;
                    int dotSize;
                    if ((dotSize = 2112 / (depth >> 14)) > 32) {
                        dotSize = 32;
                    }
                    if (dotSize < 2) {
                        dotSize = 2;
                    }
                    int sx;
                    int sy;
                    if (ball == 0 || ballData[ball][17] == 101) {
                        int heightShift = replayFrames[currentFrame][ball * 3 + 2] << 6;

                        if (slowMotion) {
                            if (currentFrame != lastHitIndex) {
                                int prevLayer;
                                if ((prevLayer = currentFrame - 1) < 0) {
                                    prevLayer = 23;

                                }
                                int savedShift = heightShift;
                                int prevShift;
                                heightShift = (prevShift = replayFrames[prevLayer][ball * 3 + 2]
                                        << 6) + ((savedShift - prevShift) * (5 - slowMotionStep) / 5);

                                // replayIndex is compared against ball * 3, a slot offset, not a
                                // ball index. Slow motion stops once that ball's interpolated height is
                                // positive while this frame's height is zero.
                                if ((ball * 3) == replayIndex
                                        && heightShift > 0 && savedShift == 0) {
                                    slowMotion = false;
                                }
                            }
                        }
                        int shiftedY = viewY + heightShift * sinPitch;
                        int shiftedDepth = depth - heightShift * cosPitch;

                        ballData[ball][18] = viewX * 176 / shiftedDepth + 88 - (dotSize >> 1);
                        int tilt = (-(sinLookup(cameraPitch)) * dotSize >> 17) + (dotSize >> 1);
                        ballData[ball][19] = shiftedY * 176 / shiftedDepth + 102 - tilt;

                        // the shadow stays at the unraised position
                        sx = viewX * 176 / depth + 88 - (dotSize >> 1);
                        sy = viewY * 176 / depth + 102 - tilt;
                    } else {
                        sx = viewX * 176 / depth + 88 - (dotSize >> 1);
                        int tilt = (-(sinLookup(cameraPitch)) * dotSize >> 17) + (dotSize >> 1);
                        sy = viewY * 176 / depth + 102 - tilt;

                        ballData[ball][18] = sx;
                        ballData[ball][19] = sy;
                    }
                    ballData[ball][20] = dotSize;
                    ballData[ball][23] = depth;
                    if (dotSize > 4) {
                        dotSize--;
                    }
                    if (dotSize > 8) {
                        if (cameraView != 0) {
                            if (clipDelta > -1) {
                                int tableIndex = 32 - dotSize << 2;
                                int drawY = sy + (dotSize - (shadowRects[tableIndex + 1] & 0xff) + 2);
                                graphics.setClip(sx,
                                        drawY,
                                        shadowRects[tableIndex + 0] & 0xff,
                                        shadowRects[tableIndex + 1] & 0xff);
                                graphics.drawImage(shadowImage,
                                        sx - (shadowRects[tableIndex + 2] & 0xff),
                                        drawY - (shadowRects[tableIndex + 3] & 0xff),
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }

                    }
                    int layer;
                    // With cameraView 0 each ball gets its own layer, so balls draw in index order.
                    // Otherwise depth >> 19 buckets them, and that value is at least 1 given the
                    // depth threshold.
                    if (cameraView == 0) {
                        ballData[ball][20]++;
                        layer = ball;
                    } else {
                        layer = depth >> 19;
                    }
                    // insert into the layer's list, kept sorted by descending depth
                    int insertAfter = -1;
                    for (int cursor = layerHeads[layer];
                            cursor >= 0 && ballData[cursor][23] > depth;
                            cursor = ballData[cursor][26]) {
                        insertAfter = cursor;
                    }
                    if (insertAfter < 0) {
                        ballData[ball][26] = layerHeads[layer];
                        layerHeads[layer] = ball;
                    } else {
                        ballData[ball][26] = ballData[insertAfter][26];
                        ballData[insertAfter][26] = ball;
                    }
                    if (layer > maxLayer) {
                        maxLayer = layer;
                    }
                    if (layer < minLayer) {
                        minLayer = layer;
                    }
                }
            }
        }
        if ((dirtyFlags & 2) != 0) {
            graphics.setClip(0, 0, 176, 204);
            if (command == 33) {
                graphics.setColor(0xffffff);
                for (int i = 0; i < aimLineCount - 1; i++) {
                    drawEdge(graphics,
                            aimLine[i * 2 + 0],
                            aimLine[i * 2 + 1],
                            aimLine[i * 2 + 2],
                            aimLine[i * 2 + 3],
                            0xffffff,
                            true,
                            false);
                }
            } else {
                if (!refreshNeeded) {
                    drawTrajectory(graphics, shotPower * 12);
                }
                refreshNeeded = false;
            }
            dirtyFlags &= ~2;
        }
        if (command == 33 && aimPocket >= 0) {
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(0xffffff);
            for (int i = 0; i < aimLineCount - 1; i++) {
                drawEdge(graphics,
                        aimLine[i * 2 + 0],
                        aimLine[i * 2 + 1],
                        aimLine[i * 2 + 2],
                        aimLine[i * 2 + 3],
                        0xffffff,
                        false,
                        true);
            }
            graphics.setColor(0xff0000);
            drawEdge(graphics,
                    ballData[bestBall][0],
                    ballData[bestBall][1],
                    aimX,
                    aimY,
                    0xff0000,
                    true,
                    true);
        }

        for (int layer = maxLayer; layer >= minLayer; layer--) {
            if (layerHeads[layer] >= 0) {
                int chain = layerHeads[layer];
                layerHeads[layer] = -1;
                do {
                    int x = ballData[chain][18];
                    int y = ballData[chain][19];
                    int size = ballData[chain][20];
                    short clipDelta = replayFrames[currentFrame][chain * 3 + 2];
                    int colorIdx = ballData[chain][25];
                    graphics.setClip(0, 0, 176, 204);

                    if (ballData[chain][17] == 100) {
                        drawMesh(
                                graphics,
                                levelData,
                                cameraPitch,
                                cameraYaw,
                                cameraOriginX,
                                cameraOriginY,
                                0,
                                chain);
                    } else {

                        if (size > 4) { size--; }

                        if (clipDelta < 0) {
                            y -= (clipDelta - 6);

                            if (chain == 0) {
                                y -= 16;
                            }

                            if (clipDelta < -12) {
                                graphics.setClip(0, 0, 1, 1);
                            } else {
                                graphics.setClip(x,
                                        y,
                                        size,
                                        size + clipDelta);
                            }
                        }
                        int row = 32 - size;



                        // Above index 8 the ball is drawn twice: a base in ballColors[0], then
                        // its own colour through stripeRects. Rectangle lists use four bytes each
                        // and end at a negative value.
                        if (colorIdx > 8) {
                            graphics.setColor(ballColors[0]);
                        } else {
                            graphics.setColor(ballColors[colorIdx]);
                        }
                        for (int k = 0; ballRectFrames[row][k] >= 0; k += 4) {
                            graphics.fillRect(ballRectFrames[row][k + 0] + x,
                                    ballRectFrames[row][k + 1] + y,
                                    ballRectFrames[row][k + 2],
                                    ballRectFrames[row][k + 3]);
                        }
                        if (colorIdx > 8) {
                            graphics.setColor(ballColors[colorIdx]);
                            for (int k = 0; stripeRects[row][k] >= 0; k += 4) {
                                graphics.fillRect(stripeRects[row][k + 0] + x,
                                        stripeRects[row][k + 1] + y,
                                        stripeRects[row][k + 2],
                                        stripeRects[row][k + 3]);
                            }
                        }
                    }
                } while ((chain = ballData[chain][26]) >= 0);
            }
        }
    }

    private static void drawCue(Graphics graphics, int angle) {
        graphics.setClip(0, 0, 176, 204);
        if (cameraView == 0) {
            int ballSize = ballData[0][20];
            int cx = ballData[0][18] + (ballSize >> 1);
            int cy = ballData[0][19] + (ballSize >> 1);
            int x1 = cx + (sinLookup(angle) * ballSize >> 16);
            int y1 = cy + (cosLookup(angle) * ballSize >> 16);
            int x2 = x1 + (sinLookup(angle) * 110 >> 16);
            int y2 = y1 + (cosLookup(angle) * 110 >> 16);
            graphics.setColor(0x997722);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
            graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
            return;
        }

        graphics.translate(0, cueStroke);
        int dark;
        int mid;
        int light;
        switch (difficulty) {
            case 0:
                dark = 0x800000;
                mid = 0x232323;
                light = 0x909090;
                break;
            case 1:
                dark = 0x5C9C;
                mid = 0x704B2B;
                light = 0xB67547;
                break;
            default:
                dark = 0x664527;
                mid = 0x5A5A1D;
                light = 0x989865;
                break;
        }
        int spacerX = 0;
        int spacerY = 0;
        graphics.setColor(dark);
        graphics.fillRect(87, 179, 3, 25);
        graphics.setColor(0);
        graphics.drawRect(86, 179, 4, 25);
        graphics.setColor(mid);
        graphics.fillRect(86, 137, 5, 42);
        graphics.fillRect(87, 109, 3, 34);
        graphics.setColor(light);
        graphics.drawLine(87, 177, 89, 177);
        graphics.drawLine(88, 176, 88, 109);
        graphics.setColor(0xC8C8B0);
        graphics.drawLine(87, 104, 87, 108);
        graphics.drawLine(89, 104, 89, 108);
        graphics.setColor(0xD6D6BC);
        graphics.drawLine(88, 104, 88, 108);
        graphics.setColor(0x409AFF);
        graphics.drawLine(87, 103, 89, 103);
        graphics.translate(0, -cueStroke);
    }

	// Draws the player/score strip whose top edge is at the given y.
	private static void drawHud(Graphics g, int top) {
		boolean splitHud = matchType == 1
				|| (matchType == 2 && gameMode == 4);
		if (gameMode == 3) {
			return;
		}
		int iconX = 0;
		int markerY = 0;
		if (matchType == 2) {
			g.setClip(0, 0, 176, 204);
			g.setColor(0xffffff);
			GameEngine.textGraphics = g;
			GameEngine.drawText(1, top - 6, 0, GameEngine.messageText, 0,
					GameEngine.messageText.length, 0, Graphics.TOP | Graphics.LEFT);
			int nameLen;
			// trailing blanks of the first three characters are not measured
			for (nameLen = 3; nameLen > 0 && GameEngine.messageText[nameLen - 1] <= ' '; nameLen--) {
			}
			iconX = GameEngine.measureText(0, GameEngine.messageText, 0, nameLen);
			markerY = GameEngine.fontHeight(0) - 8;
		} else {
			g.setClip(1, top, hudRects[0] & 255, hudRects[1] & 255);
			g.drawImage(hudImage, 1 - (hudRects[2] & 255), top
					- (hudRects[3] & 255), Graphics.TOP | Graphics.LEFT);
			iconX = hudRects[0] & 255;
			markerY = hudRects[1] & 255;
		}
		if ((splitHud) || ruleSet != 2) {
			int leftIcon = playerGroups[0];
			// While grace is set and graceShots is clear, the shooting player's icon switches to slot
			// 2. icons.bin holds only slots 0 to 2, and a negative group draws no icon.
			if (grace != 0 && graceShots == 0 && currentPlayer == 0) {
				leftIcon = 2;
			}
			if (leftIcon >= 0 && leftIcon < 3) {
				// iconRects and hudRects hold 4-byte rects: width, height, then the cell's offset
				// in the sprite sheet. Clipping to the rect and drawing the sheet shifted by the
				// offset blits one cell. The & 255 reads the bytes unsigned.
				int leftCell = leftIcon << 2;
				g.setClip((1 + iconX) + 2, top, iconRects[leftCell + 0] & 255,
						iconRects[leftCell + 1] & 255);
				g.drawImage(iconsImage, ((1 + iconX) + 2)
						- (iconRects[leftCell + 2] & 255), top
						- (iconRects[leftCell + 3] & 255), Graphics.TOP | Graphics.LEFT);
			}
		}
		if (splitHud) {
			if (matchType != 1) {
				GameEngine.textGraphics = g;
				GameEngine.dialogArgs[200] = stageAttempts[GameEngine.category][GameEngine.stage];
				int labelLength = GameEngine.buildLabel(GameEngine.textLines,
						0, 1, 54);
				GameEngine.drawText(174, top, 1,
						GameEngine.textLines, 0, labelLength, 0, Graphics.TOP | Graphics.RIGHT);
			}
		} else {
			g.setClip(176 - ((hudRects[4] & 255) + 1), top,
					hudRects[4] & 255, hudRects[5] & 255);
			g.drawImage(hudImage, (176 - ((hudRects[4] & 255) + 1))
					- (hudRects[6] & 255), top - (hudRects[7] & 255), Graphics.TOP | Graphics.LEFT);
			if (ruleSet != 2) {
				int rightIcon = playerGroups[1];
				if (grace != 0 && graceShots == 0 && currentPlayer == 1) {
					rightIcon = 2;
				}
				if (rightIcon >= 0 && rightIcon < 3) {
					int rightCell = rightIcon << 2;
					int rightIconX = 176 - (1 + (hudRects[4] & 255) + (iconRects[rightCell + 0] & 255) + 2);
					g.setClip(rightIconX, top, iconRects[rightCell + 0] & 255, iconRects[rightCell + 1] & 255);
					g.drawImage(iconsImage, rightIconX
							- (iconRects[rightCell + 2] & 255), top
							- (iconRects[rightCell + 3] & 255), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		int markerX;
		if (currentPlayer == 0) {
			markerX = 1;
		} else {
			markerX = 176 - ((hudRects[8] & 255) + 1);
		}
		g.setClip(markerX, top + markerY - 3, hudRects[8] & 255,
				hudRects[9] & 255);
		g.drawImage(hudImage, markerX - (hudRects[10] & 255), top + markerY
				- (hudRects[11] & 255) - 2, Graphics.TOP | Graphics.LEFT);
		// In nine-ball the strip is a 28-pixel window at x 73 over 9-pixel ball cells. Up to 7
		// remaining, the image scrolls so that ball lowestBall-1 sits at x 74. Above 7 the image
		// stays at x 20 and the white 10x10 highlight moves right instead; lowestBall 9 puts it
		// at x 91.
		if ((!splitHud) && (ruleSet == 2)) {
			int clipW = 28;
			g.setClip(73, 0, clipW, 204);
			g.setGrayScale(255);
			int stripX = 74;
			if (lowestBall > 7) {
				g.fillRect(73 + (lowestBall - 7) * 9, top
						- 1, 10, 10);
				stripX = 74 + (lowestBall - 7) * 9;
			} else {
				g.fillRect(73, top - 1, 10, 10);
			}
			g.drawImage(nineBallsImage, stripX - (lowestBall - 1) * 9, top,
					Graphics.TOP | Graphics.LEFT);
		}

	}

	// Draws the layer of the current command and advances timed commands.
	private static void paintState(Graphics g) {
		switch (command) {
		case 1:
			// The layer shows only while currentPlayer differs from previousPlayer, which command 14's
			// retry path sets.
			if (gameMode == 1 && currentPlayer != previousPlayer) {
				GameEngine.renderLayer(g);
			}
			break;

		case 3:
			g.setClip(0, 0, 176, 204);
			g.drawImage(leftKeyImage, 2, 203,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(rightKeyImage, 174, 203,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 6:
			GameEngine.renderLayer(g);
			timer--;
			if (timer == 0) {
				sendCommand(0);
				break;
			}
			break;

		case 7:
		case 8:
		case 38:
		case 39:
			g.setClip(0, 0, 176, 204);
			if ((GameEngine.matchTypeInPlay == 2 || GameEngine.matchTypeInPlay == 1)
					&& sequenceStep == 0) {
				GameEngine.renderOverlay(g, true);
			}
			g.drawImage(leftKeyImage, 2, 203,
					Graphics.BOTTOM | Graphics.LEFT);
			break;

		case 10:
		case 40:
			if (((GameEngine.matchTypeInPlay == 2) || (GameEngine.matchTypeInPlay == 1))
					&& ((sequenceStep == 0) || (sequenceStep == 1))) {
				GameEngine.renderOverlay(g, true);
				break;
			}
			break;

		case 4:
			g.setColor(14155784);
			g.setClip(125, 0, 71, 204);
			g.fillRect(125, 0, 51, 204);
			g.drawImage(panelEdgeImage, 125, 0, Graphics.TOP | Graphics.LEFT);
			for (int tileY = 40; tileY < 204; tileY += 20) {
				g.setClip(125, tileY, 20, 20);
				g.drawImage(panelEdgeImage, 125, tileY - 20, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 176, 204);
			if (swerve != 0) {
				g.drawImage(swerveImage, 147, 92,
						Graphics.VCENTER | Graphics.RIGHT);
			} else if (jump != 0) {
				g.drawImage(jumpImage, 147, 92,
						Graphics.VCENTER | Graphics.RIGHT);
			} else {
				g.drawImage(spinImage, 147, 92,
						Graphics.VCENTER | Graphics.RIGHT);
			}
			g.drawImage(cueBallImage, 147, 38, Graphics.TOP | Graphics.LEFT);
			{
				g.setClip(0, 0, 176, 204 - (GameEngine.fontHeight(1) + 1));
				g.setColor(162, 0, 6);
				g.fillRect(159, 68, 4, 128);
				g.drawImage(cueImage, 157, 64,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				if ((swerve == 0) && (jump == 0)) {
					// With zero offsets the spin dot is centred on (158, 50). A larger spinY moves
					// it up and a larger spinX moves it right.
					int dotX = 147 + (11 + spinX);
					int dotY = 38 + (12 - spinY);
					g.setColor(0);
					g.fillRect(dotX - 1, dotY - 1, 3, 3);
				} else {
					// All three panel records are placed using the height of record 0. Record 0 is
					// for positive swerve, 4 for negative swerve and 8 for a jump.
					int cellY = 38 - (spinJumpRects[1] & 0xff);
					int cellX = 147;
					int cell = 0;
					if (jump != 0) {
						cell = 8;
						cellX = 159 - ((spinJumpRects[1] & 0xff) >> 1);
					} else if (swerve < 0) {
						cell = 4;
						cellX = 171 - (spinJumpRects[1] & 0xff);
					}
					g.setClip(cellX, cellY, spinJumpRects[cell + 0] & 0xff,
							spinJumpRects[cell + 1] & 0xff);
					g.drawImage(spinJumpImage, cellX
							- (spinJumpRects[cell + 2] & 0xff), cellY
							- (spinJumpRects[cell + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, 176, 204);
				GameEngine.renderOverlay(g, false);
				GameEngine.renderFront(g);
			}

			break;

		case 5:
			g.setColor(14155784);
			g.setClip(125, 0, 71, 204);
			g.fillRect(125, 0, 51, 204);
			g.drawImage(panelEdgeImage, 125, 0, Graphics.TOP | Graphics.LEFT);
			for (int tileY = 40; tileY < 204; tileY += 20) {
				g.setClip(125, tileY, 20, 20);
				g.drawImage(panelEdgeImage, 125, tileY - 20, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 176, 204);
			g.drawImage(powerImage, 147, 92,
					Graphics.VCENTER | Graphics.RIGHT);
			g.drawImage(cueBallImage, 147, 38, Graphics.TOP | Graphics.LEFT);
			{
				g.setClip(165, 79, 9, 6);
				g.drawImage(arrowsImage, 165, 79, Graphics.TOP | Graphics.LEFT);
				g.setClip(165, 110, 9, 6);
				g.drawImage(arrowsImage, 165, 105, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204 - (GameEngine.fontHeight(1) + 1));
				{
					g.setColor(0);
					g.fillRect(151, 126, 16, 1);
					g.fillRect(151, 95, 16, 1);
					g.fillRect(151, 64, 16, 1);
				}
				g.setColor(162, 0, 6);
				// The cue and its red bar move down one pixel for each shotPower step above 2.
				g.fillRect(159, 64 + (shotPower - 2) + 4, 4, 128);
				g.drawImage(cueImage, 157, 64 + (shotPower - 2),
						Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				GameEngine.renderOverlay(g, false);
				GameEngine.renderFront(g);
			}

			break;

		case 11:
			g.setClip(0, 0, 176, 204);
			g.drawImage(rightKeyImage, 174, 203,
					Graphics.BOTTOM | Graphics.RIGHT);
			if (!((gameMode == 0) && (currentPlayer == 1))
					&& (cameraView == 0)) {
				int ballX = ballData[0][18];
				int ballY = ballData[0][19];
				int ballSize = ballData[0][20];
				g.setGrayScale(255);
				drawSlantedLineV(g, ballX - 4, ballY, ballSize, -1);
				drawSlantedLineV(g, (ballX + ballSize) + 2, ballY, ballSize, 1);
				drawSlantedLineH(g, ballX, ballY - 4, ballSize, -1);
				drawSlantedLineH(g, ballX, (ballY + ballSize) + 2, ballSize, 1);
			}

			break;

		case 12:
			// While miscueTimer is positive only the layer is drawn, one frame per count.
			if (miscueTimer > 0) {
				miscueTimer--;
				GameEngine.renderLayer(g);
			} else {
				if (slowMotion) {
					g.setClip(0, 0, 176, 204);
					g.drawImage(leftKeyImage, 2, 203,
							Graphics.BOTTOM | Graphics.LEFT);
					GameEngine.renderOverlay(g, true);
				} else {
					g.setClip(0, 0, 176, 204);
					if ((GameEngine.matchTypeInPlay == 2 || GameEngine.matchTypeInPlay == 1)
							&& sequenceStep == 1) {
						GameEngine.renderOverlay(g, true);
					}
					g.drawImage(leftKeyImage, 2, 203,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}

			break;

		case 13:
			GameEngine.renderLayer(g);
			timer--;
			if (timer == 0) {
				if (currentRun > stats[10 + currentPlayer]) {
					stats[10 + currentPlayer] = currentRun;
				}
				if ((gameMode != 3) && (matchType != 1)) {
					currentRun = 0;
					currentPlayer ^= 1;
				}
				if (shotResult < 5) {
					if (ruleSet == 0) {
						if ((shotResult == 1) || (shotResult == 2)
								|| (shotResult == 3)) {
							grace = 1;
							graceShots = 0;
							sendCommand(0);
						} else if (shotResult == 4) {
							if ((gameMode != 3)
									&& (matchType != 1)) {
								grace = 1;
								graceShots = 0;
							}
							setupStartPosition();
							sendCommand(0);
						}
					} else {
						setupStartPosition();
						sendCommand(0);
					}
				} else if (shotResult == 5) {
					if (ruleSet == 2) {
						respotBall();
						if (ballData[0][21] == 0) {
							setupStartPosition();
							// shotResult goes back to 4 so the next pass through command 13 does
							// not take this shotResult 5 branch again.
							shotResult = 4;
						}
						sendCommand(0);
					} else {
						if ((gameMode == 1)
								|| ((gameMode == 0) && (currentPlayer == 0))) {
							SoundManager.play(3, false);
						}
						timer = 50;
						sendCommand(15);
					}
				}
			}
			break;

		case 14:
			GameEngine.renderLayer(g);
			timer--;
			if (timer == 0) {
				currentRun = 0;
				currentPlayer ^= 1;
				if (ruleSet == 0) {
					initBoard(false, false);
					grace = 1;
					graceShots = 0;
					shotResult = 4;
					sendCommand(0);
				} else if (ruleSet == 2) {
					if (ballData[5][21] == 0) {
						respotBall();
					}
					setupStartPosition();
					shotResult = 4;
					sendCommand(0);
				} else {
					if ((gameMode == 0) && (currentPlayer == 1)) {
						attemptCount++;
						// attemptCount & 3 cycles the retry. At 1 play restarts directly. At 2 and
						// 3 the turn goes back to previousPlayer and command 6 shows for 25 frames.
						// Every fourth attempt goes to command 0 without resetting the board.
						if ((attemptCount & 3) != 0) {
							initBoard(false, false);
							if ((attemptCount & 3) == 1) {
								sendCommand(0);
							} else {
								previousPlayer = currentPlayer;
								currentPlayer ^= 1;
								timer = 25;
								sendCommand(6);
							}
							shotResult = 4;
						} else {
							sendCommand(0);
						}
					} else {
						dialogSelection = 0;
						sendCommand(28);
						cameraView = 0;
					}
				}
			}
			break;

		case 15:
			if (gameMode != 3) {
				GameEngine.renderLayer(g);
			}
			timer--;
			if (timer == 0) {
				// gameResult is always nonzero after this, so only pocketCalled and a recorded
				// calledPocket decide on command 48 or 49.
				if ((gameMode == 0) && (currentPlayer == 0)) {
					gameResult = 2;
				} else {
					gameResult = 1;
				}
				if ((gameResult != 0) && (pocketCalled)) {
					if (calledPocket != -1) {
						if (calledPocket == keyBallPocket) {
							sendCommand(48);
						} else {
							sendCommand(49);
						}
						// Clearing calledPocket lets the 48/49 branch run at most once per recorded
						// hit.
						calledPocket = -1;
						break;
					}
				}
				if (matchType == 2) {
					sendCommand(51);
				} else {
					buildMenu();
					sendCommand(16);
				}
			}
			break;

		case 16:
			GameEngine.renderLayer(g);
			break;

		case 17:
			GameEngine.renderLayer(g);
			break;

		// Shown for one frame only, then dialogSelection is reset and the command moves on.
		case 18:
			GameEngine.renderLayer(g);
			dialogSelection = 0;
			sendCommand(20);
			break;

		case 19:
			GameEngine.renderLayer(g);
			dialogSelection = 0;
			sendCommand(21);
			break;

		case 20:
		case 21:
			GameEngine.renderLayer(g);
			break;

		case 22:
			GameEngine.renderLayer(g);
			break;

		case 23:
			break;

		case 24:
			GameEngine.renderLayer(g);
			break;

		case 25:
			GameEngine.renderLayer(g);
			break;

		case 26:
			GameEngine.renderLayer(g);
			GameEngine.renderOverlay(g, false);
			break;

		case 27:
			GameEngine.renderLayer(g);
			break;

		case 28:
			GameEngine.renderLayer(g);
			break;

		case 29:
			GameEngine.renderLayer(g);
			break;

		case 30:
			GameEngine.renderLayer(g);
			break;

		case 31:
			GameEngine.renderLayer(g);
			timer--;
			if (timer == 0) {
				sendCommand(0);
			}
			break;

		case 32:
			g.setClip(0, 0, 176, 204);
			g.drawImage(leftKeyImage, 2, 203,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(cameraKeyImage, 174, 203,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 33:
			GameEngine.renderLayer(g);
			GameEngine.renderOverlay(g, false);
			break;

		case 34:
			GameEngine.renderLayer(g);
			dialogSelection = 0;
			sendCommand(35);
			break;

		case 35:
		case 36:
			GameEngine.renderLayer(g);
			break;
		case 37:
		case 52:
			GameEngine.renderLayer(g);
			break;
		case 44:
		case 48:
		case 49:
			GameEngine.renderLayer(g);
			break;

		case 45:
			g.setClip(0, 0, 176, 204);
			GameEngine.renderOverlay(g, false);
			break;
		case 51:
			GameEngine.renderLayer(g);
			break;
		default:
			break;
		}
	}

	private static void drawSlantedLineV(Graphics g, int x, int y, int len,
			int slope) {
		while (len > 0) {
			g.fillRect(x, y, 1, len);
			x += slope;
			y++;
			len -= 2;
		}

	}

	private static void drawSlantedLineH(Graphics g, int x, int y, int len,
			int slope) {
		while (len > 0) {
			g.fillRect(x, y, len, 1);
			y += slope;
			x++;
			len -= 2;
		}
	}

	private static void loadAssets(int phase) {
		System.gc();
		try {
			switch (phase) {
			case 0:
				for (int dialog = 0; dialog < 8; dialog++) {
					GameEngine.setTableEntry(3, dialog, -1);
				}
				byte[] rects = MathUtil.readBytes("/ballrects.bin", 1308);
				int pos = 0;
				{
					// each record: a count byte, then count 4-byte rects; a -1 terminator is appended
					ballRectFrames = new byte[32][];
					for (int i = 0; i < 32; i++) {
						byte count = rects[pos];
						pos++;
						ballRectFrames[i] = new byte[(count << 2) + 1];
						System.arraycopy(rects, pos,
								ballRectFrames[i], 0,
								count << 2);
						pos = pos + (count << 2);
						ballRectFrames[i][count << 2] = -1;
					}
				}
				break;
			case 1:
				recording = new short[2800];
				break;
			case 2:
				challengeData = MathUtil.readShorts("/chals.bin", 256 * 60 / 16);
				cueImage = Image.createImage("/cue.png");
				leftKeyImage = Image.createImage("/gm.png");
				rightKeyImage = Image.createImage("/gs.png");
				{
					loadLocalizedImages(GameEngine.languageIndex, false);
					{
						layerHeads = new int[64];
						replayFrames = new short[24][51];
						ballData = new int[16][27];
						pottedBalls = new int[16];
					}
				}
				break;
			case 3:
				{
					initBoard(true, true);
					// levelData is read only after initBoard(true, true). levelData[0] holds the
					// index of the entry count, and projectedX and bankPoints get three ints per
					// entry.
					short entryCount = levelData[(levelData[0])];
					projectedX = new int[entryCount * 3];
					bankPoints = new int[entryCount * 3];
					wallImages = new Image[4];
					{
						wallImages[0] = Image.createImage("/wall_side"
								+ GameEngine.category + ".png");
						wallImages[1] = Image.createImage("/wall_corner"
								+ GameEngine.category + ".png");
						wallImages[2] = Image.createImage("/wall_brick"
								+ GameEngine.category + ".png");
						wallImages[3] = Image.createImage("/wall_window"
								+ GameEngine.category + ".png");
					}
				}
				break;
			case 4:
				spinJumpImage = Image.createImage("/spinjump.png");
				spinJumpRects = MathUtil.readBytes("/spinjump.bin",
						4 * 3);
				panelEdgeImage = Image.createImage("/rip.png");
				loadLocalizedImages(GameEngine.languageIndex, true);
				arrowsImage = Image.createImage("/mys.png");
				nineBallsImage = Image.createImage("/9balls.png");
				cameraKeyImage = Image.createImage("/cam.png");
				break;
			case 5:
				if ((ruleSet == 0) || (matchType == 1)) {
					iconsImage = Image.createImage("/icons.png");
				} else {
					iconsImage = Image.createImage("/icons2.png");
				}
				iconRects = MathUtil.readBytes("/icons.bin", 4 * 3);
				cueBallImage = Image.createImage("/cueball.png");
				break;
			case 6:
				byte[] palettes = MathUtil.readBytes("/shadpals.bin", 48);
				byte[] shadowPng = MathUtil.readBytes("/shadow.png", 32 * 9);
				{
					// A tableType outside 0 to 3, such as the initial -1, leaves clothIndex as it
					// was.
					switch (tableType) {
					case 0:
						clothIndex = 0;
						break;
					case 1:
						clothIndex = 1;
						break;
					case 2:
						clothIndex = 2;
						break;
					case 3:
						clothIndex = 3;
					}
				}
				shadowImage = MathUtil.makeShadow(shadowPng, palettes,
						32 * 9, clothIndex);
				shadowRects = MathUtil.readBytes("/shadow.bin", 100);
				break;
			case 7:
				break;
			case 8:
				System.gc();
			}
		} catch (Exception e) {
			loadError = 1;
		}
	}

	private static void loadLocalizedImages(int langId, boolean icons) {
		String prefix = "_en";
		int metaLen = 0;
		switch (langId) {
		case 0:
			prefix = "_en";
			metaLen = 12;
			break;
		case 1:
			prefix = "_fr";
			metaLen = 12;
			break;
		case 2:
			prefix = "_de";
			metaLen = 12;
			break;
		case 3:
			prefix = "_it";
			metaLen = 12;
			break;
		case 4:
			prefix = "_es";
			metaLen = 12;
			break;
		default:
			break;
		}
		if (metaLen == 0) {
			return;
		}
		try {
			if (icons) {
				hudImage = Image.createImage("/hud" + prefix + ".png");
				hudRects = MathUtil.readBytes("/hud" + prefix + ".bin",
						metaLen);
			} else {
				spinImage = Image.createImage("/spin" + prefix
						+ ".png");
				powerImage = Image.createImage("/power" + prefix + ".png");
				swerveImage = Image.createImage("/swerve" + prefix + ".png");
				jumpImage = Image.createImage("/jump" + prefix + ".png");
			}
		} catch (Exception ex) {
		}
	}
}
