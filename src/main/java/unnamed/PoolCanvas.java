package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop in one: each pass of the run thread advances the current screen, then
 * repaints and waits for paint to finish before the next pass.
 */
public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 pool;
    public static GameEngine engine;
    /**
     * Set at the end of the constructor. Until then paint draws only a pending message.
     */
    private static boolean initialized;
    public static Thread gameThread;
    /**
     * Indexed by the low byte of a key code (256 entries). Each nonzero entry is a single bit, so
     * keyState holds one action bit per press.
     */
    private static byte[] keyActions;
    public static int keyState;
    public static boolean keyPending;
    private static Image tableImage;
    /**
     * Has two uses: a millisecond timestamp on screen 2, and a frame countdown that initGame
     * decrements on screen 0.
     */
    public static int logoStartTime;
    private static int logoPhase;
    /**
     * Transition counter. It counts down from 4 (or from 5 after a load error); once it reaches 0,
     * -counter is the current load step, and the transition ends at step 12.
     */
    public static int counter;
    public static int screen;
    public static int nextScreen;
    public static boolean exitRequested = false;
    public static boolean keyHeld;
    public static Random random;
    private static boolean building = false;
    private static String[] soundNames =  {
        "hitcue", "pocket", "select", "cheer" };
    private static String[] musicNames = { "music" };
    /**
     * Nonzero while a full-screen message is shown. The run loop clears it once messageEndTime has
     * passed.
     */
    public static int frame = 0;
    public static long messageEndTime;
    private static int[] dataTable;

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

    private static Image backBuffer;
    public static boolean wasHidden = false;
    private static Graphics backGraphics;
    public static Image backImage;
    private static int[] menuActions = new int[6];
    private static int menuCount;
    public static int loadError;
    private static int pendingFlag;
    private static int lastScreen = -1;
    public static char[] titleText;

    /**
     * Code entry state: 0 idle, 1 after '#' waiting for the first digit, 2 waiting for the second.
     */
    public static int inputMode = 0;
    /**
     * Starts at -1 so the first increment from a code gives 0.
     */
    public static int cueIndex = -1;
    public int inputValue = 0;

    public static byte[][] pocketMap = {
        {0, 99, 1, 99, 2, 3, 99, 99, 99, 4, 99},
        {5, 99, 6, 99, 7, 8, 99, 99, 99, 9, 99},
        {10, 99, 11, 99, 12, 13, 99, 99, 99, 14, 99}
    };

    private static short[] levelData;
    private static int[] colors;
    private static int drawMask;
    private static int[] bufferA = new int[8];
    private static int[] bufferB = new int[8];
    private static byte clipCount;
    public static boolean restartFlag;
    private static int vertexCount;
    private static int faceCount;
    private static short[] cushionSegments;
    private static int[] angleTable;
    private static byte ballCount;
    private static int hitDist;
    private static int hitX;
    private static int hitY;
    private static int secondHitIndex;
    private static short[] pocketPositions;
    private static byte pocketCount;
    private static int extent = 0;
    private static short centerX = 0;
    private static short centerY = 0;
    private static int cameraSpeed = 0;
    private static int powerLimit;
    private static boolean aiming = false;
    private static boolean isPaused;
    private static int cueDelay = 5;
    private static int lastHitIndex;
    private static int replayIndex;
    private static int replayBall;
    private static int contactIndex;
    private static int cushionHits;
    public static int gameMode;
    public static int matchType;
    public static int ballSet;
    public static int command;
    public static int sequenceStep;
    private static int timer;
    private static int pauseTimer;
    public static int difficulty = 2;
    public static int aimIndex;
    private static int powerStep;
    private static int lastKeyCode;
    private static int savedSide;
    public static int currentPlayer;
    public static int aimStep;
    private static int cueX;
    private static int cueY;
    public static int layoutIndex;
    private static int foulTimer;
    private static int ballStep;
    private static int consecutiveCount;
    public static int[] bestScores;
    private static int[] ballGroup = {0, 0};
    private static int aimAngle;
    private static int spinX;
    private static int spinRawX;
    private static int aimOffsetX;
    private static int cueOffsetY;
    private static int bonusX;
    private static int bonusY;
    private static int stillCounter;
    public static int colorIndex;
    public static int gameType = -1;
    public static int foulFlag;
    private static int savedHeading;
    public static int pendingBalls;
    private static int savedSpinX;
    private static int savedSpinY;
    private static int savedEnglishX;
    private static int savedEnglishY;
    private static int hitBallIndex;
    public static boolean ballInHand;
    private static int[] prevPositions = new int[32];
    private static short[] collisionBuffer;
    private static int savedTurn;
    private static int dataPos;
    private static int repeatCount;
    public static int[] prizeTable = {2000, 5000, 7500, 9000, 15000, 20000, 40000, 60000, 150000, 275000, 350000};
    public static int elapsed = 0;
    public static int score;
    public static boolean bonusPending;
    public static int maxLevel = 6;
    public static byte[][] ballStates;
    public static byte[][] ballSprites;

    private static byte[] rackLayout =
            {1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1};

    /**
     * 15 entries, indexed by a typed code of 1..15 minus one.
     */
    public static byte[] ballIds = {
        0, 4, 9, 6, 14, 7, 3, 11, 5, 12, 1, 2, 10, 8, 13
    };

    private static byte[] levelData2 =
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
    private static int animState;
    private static int aimState;
    private static int lastAnimState;
    private static int aimCounter;
    private static int cameraOriginX;
    private static int cameraOriginY;
    private static int angularVelocity;
    private static int angleDelta;
    private static boolean skipTurn;
    private static int[] ballPositions;
    private static int frameCount;
    private static boolean ballsSettled;
    private static int activeIndex;
    private static int targetGroup;
    private static int hintFlag;
    private static int accelX;
    private static int accelY;
    private static boolean cueSpinEnabled;
    private static boolean breakPhase;
    private static int attemptsLeft;
    private static boolean ballInHand2;
    private static int lastHitBall;
    private static int expectedBall;
    private static int ballTotalCount;
    private static int[] ballStates2;
    private static int offsetY;
    private static int[][] ballData;
    private static int currentFrame;
    private static int frameIndex;
    private static short[][] animFrames;
    private static int[] projectedX;
    private static int[] cornerPoints;
    private static int[] clipBuffer = new int[12];
    private static int[] scratchCoords = new int[8];
    private static int bestScore;
    private static int bestDistance;
    private static int bestSpin;
    private static int aimHeading;
    private static int bestBall;
    private static int aimBall;
    private static int aimX;
    private static int aimY;
    private static int lastPocket;
    private static int attemptCount;
    public static int[] cueStrikeData;
    private static int animTrigger;
    private static Image shadowImage;
    private static byte[] imageBytes;
    private static byte[] frameBytes;
    private static byte[] spinRects;
    private static byte[] hudRects;
    private static Image ballSprite;
    private static Image cueSprite;
    private static Image spinButtonImage;
    private static Image pocketSprite;
    private static Image arrowSprite;
    private static Image jumpButtonImage;
    private static Image cornerSprite;
    private static Image iconsImage;
    private static Image cueImage;
    private static Image ballsImage;
    private static Image panelSprite;
    private static Image buttonSprite;
    private static Image frameSprite;
    private static Image[] digitImages;
    private static Image bannerImage;
    private static short[] challengeData;
    private static int[] ballColors2 = {
        49049, 12582912, 3174560, 9466016
    };

    private static int[][] ballColors = {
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

    private static int[][] ballTypes = {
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

    private static int[] pocketColors = {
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

    public static int[][] ballLayouts = {
        {8, 4, 50, 50, -5, 0, 0, 10000, 25},
        {10, 4, 96, 92, 0, 1, 1, 200, 25},
        {10, 4, 100, 100, 0, 1, 1, 100, 12}
    };

    private static int[] ballTargets = {
        10, 3, 100, 100, 0, 1, 1, 100, 12
    };

    private static byte[][] ballRectFrames;
    private static byte[][] ballShapeB = {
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
    private static int[] skyOrder = {
        1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0
    };

    /**
     * setScreen(0) makes the first loop pass run initGame. initialized is set just before it, so
     * paint can clear the screen on screen 0.
     */
    public PoolCanvas(Pool3 poolArg) {
        setFullScreenMode(true);
        pool = poolArg;
        new SoundManager(pool);
        new MathUtil(pool);
        initialized = true;
        setScreen(0);
    }

    private static void initGame() {
        // On screen 0 logoStartTime acts as a frame countdown. Setup then calls setScreen(3), so
        // it does not run again.
        if (--logoStartTime < 0) {
            Font.getFont(32, 1, 16);
            MathUtil.init();
            dataTable = MathUtil.loadTable();
            random = new Random();
            keyActions = new byte[256];
            SoundManager.load(soundNames, 4, musicNames, 1);
            engine = new GameEngine(Pool3.instance);

            for (int idx = 0; idx < 256; idx++) {
                keyActions[idx] = 0;
            }

            // Digit keys and '*' by character code ('2' is 50, '*' is 42). -128 becomes 128 after
            // the 0xFF mask in keyPressed. Entries 1 to 22 are reached by negative key codes,
            // which keyPressed negates before the lookup.
            keyActions[50] = 4;
            keyActions[56] = 8;
            keyActions[52] = 1;
            keyActions[54] = 2;
            keyActions[53] = 16;
            keyActions[42] = -128;
            keyActions[2] = 1;
            keyActions[5] = 2;
            keyActions[1] = 4;
            keyActions[6] = 8;
            keyActions[20] = 16;
            keyActions[21] = 32;
            keyActions[22] = 64;

            System.gc();
            // updateTransitionOut reads pendingFlag and nextScreen when the screen 3 countdown
            // ends. nextScreen is set after setScreen, which does not touch it.
            pendingFlag = 2;
            setScreen(3);
            nextScreen = 4;
        }
        // Runs on every call while on screen 0, including calls made before the countdown expires.
        initTables();
    }

    /**
     * Synchronized so that concurrent calls cannot start two loop threads. GameEngine.resume runs
     * on every call, even when the thread already exists.
     */
    public final synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        GameEngine.resume();
    }

    /**
     * The loop checks gameThread at the top of each pass, so it stops after the current pass.
     */
    public static synchronized void stopThread() {
        gameThread = null;
    }

    public final void hideNotify() {
        keyPending = true;
        redrawNeeded = true;
        refreshNeeded = true;
        counter = 5;
        wasHidden = true;
        if (SoundManager.isReady()) {
            SoundManager.pause();
        }
    }

    /**
     * Restarts the loop if it has stopped. Music resumes only when returning from hidden during
     * state 1 on screen 4.
     */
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
        // Negative codes are negated, so one table serves both signs.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        // Map key to action
        keyState = keyActions[keyCode & 0xFF] & 0xFF;

        // keyState is already set at this point, so input still reaches the loop before the engine
        // exists.
        if (engine == null) return;

        if (keyCode == 49) angleDelta = -1;
        if (keyCode == 51) angleDelta = 1;

        // Second digit of a two-digit code
        if (inputMode == 2 && keyCode >= 48 && keyCode <= 57) {
            // This block runs before the first-digit block, so the digit that moves inputMode from
            // 1 to 2 is not also taken as the second digit. Example: '#', '9', '3' gives 90 + 3 =
            // 93.
            inputValue += keyCode - 48;

            // On screen 6 the codes pick outcomes and settings. On other screens 1..15 picks a
            // ball and 94 resets a row.
            if (screen == 6) {
                if (inputValue == 99) {
                    timer = 25;
                    currentPlayer = 0;
                    foulFlag = 2;
                    if (GameEngine.selectedBall != 99 && GameEngine.ballMode == 2) {
                        sequenceStep = 2;
                        ballSprites[GameEngine.cursorRow][GameEngine.cursorCol]++;
                        sendCommand(23);
                    } else {
                        sendCommand(15);
                    }
                } else if (inputValue == 98) {
                    foulFlag = 1;
                    timer = 25;
                    if (GameEngine.selectedBall != 99 && GameEngine.ballMode == 2) {
                        sequenceStep = 2;
                        ballSprites[GameEngine.cursorRow][GameEngine.cursorCol]++;
                        sendCommand(22);
                    } else {
                        currentPlayer = 1;
                        sendCommand(15);
                    }
                } else if (inputValue == 97) {
                    difficulty = 2;
                } else if (inputValue == 96) {
                    difficulty = 1;
                } else if (inputValue == 95) {
                    difficulty = 0;
                } else if (inputValue == 93) {
                    // 54, 55 and 56 send their own commands; any higher value wraps to 0. The
                    // equality checks come before the > 53 test, so they take priority.
                    cueIndex++;
                    if (cueIndex == 54) {
                        sendCommand(44);
                    } else if (cueIndex == 55) {
                        sendCommand(48);
                    } else if (cueIndex == 56) {
                        sendCommand(49);
                    } else if (cueIndex > 53) {
                        cueIndex = 0;
                        sendCommand(51);
                    } else {
                        sendCommand(51);
                    }
                } else if (inputValue == 92) {
                    // Wraps past 55 back to 0, then stores the index in settings[117].
                    cueIndex++;
                    if (cueIndex > 55) {
                        cueIndex = 0;
                    }
                    GameEngine.settings[117] = cueIndex;
                    GameEngine.setMode(11);
                    command = 52;
                }
            } else if (inputValue > 0 && inputValue < 16) {
                // Only codes 1..15 get here, which keeps the ballIds index within 0..14.
                GameEngine.selectedBall = ballIds[inputValue - 1];
                GameEngine.ballMode = 2;
                GameEngine.phase = 4;
                aimIndex = 31;
                pendingBalls = -1;
                sequenceStep = 0;
                restartFlag = true;
                GameEngine.advance();
            } else if (inputValue == 94 && GameEngine.mode == 14) {
                // All 11 slots of the row become 2, then slot 6 is set to 1. Reversing the order
                // would leave slot 6 at 2.
                for (int slot = 0; slot < 11; slot++) {
                    ballStates[GameEngine.cursorRow][slot] = 2;
                }
                ballStates[GameEngine.cursorRow][6] = 1;
                GameEngine.setMode(14);
            }

            // Any second digit ends code entry, whether or not it matched a code.
            inputMode = 0;
        }

        // First digit of a two-digit code
        if (inputMode == 1 && keyCode >= 48 && keyCode <= 57) {
            // The first digit counts tens: '9' gives 90.
            inputValue = (keyCode - 48) * 10;
            inputMode = 2;
        }

        // '#' starts or restarts a code and discards any partial value.
        if (keyCode == 35) {  // '#' - key mode
            inputMode = 1;
            inputValue = 0;
        }

        if (GameEngine.tiles != null) {
            // Codes 1 and 6 (after negation) or action bit 32 unlock input. While locked, other
            // keys go to InputController and the action is cleared, so the loop does not act on
            // them as well.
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
            // While the canvas is not shown, keyPending stays set and screen 6 skips scene
            // drawing.
            if (!this.isShown()) {
                keyPending = true;
            }

            System.currentTimeMillis();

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
                // The action is consumed here, so each press reaches the engine once.
                GameEngine.setState(keyState);
                keyState = 0;
                break;
            case 5:
                updateTransition();
                break;
            case 6:
                if (Pool3.instance == null) break;
                handleKey();
                break;
            default: break;
            }


            // needsRedraw is a one-shot request. It is cleared before setState(8), so it fires
            // once per request, and only in modes 1 and 2.
            if (GameEngine.mode == 1) {
                if (GameEngine.needsRedraw) {
                    GameEngine.needsRedraw = false;
                    GameEngine.setState(8);
                }
            } else if (GameEngine.mode == 2) {
                if (GameEngine.needsRedraw) {
                    GameEngine.needsRedraw = false;
                    GameEngine.setState(8);
                }
            }


            if (frame != 0) {
                if (messageEndTime < System.currentTimeMillis()) {
                    frame = 0;
                }
                // While a message is up, inputDelay is forced to 1 on every pass.
                GameEngine.inputDelay = 1;
            }

            // serviceRepaints blocks until paint has run, which paces the loop at one frame per
            // pass.
            this.repaint();
            this.serviceRepaints();

            System.currentTimeMillis();

            try {
                // A sleep of 0 only yields; there is no fixed frame delay.
                Thread.sleep(0L);
            } catch (Exception ex) {
            }
            // paint sets exitRequested while drawing screen 9, so the black frame is shown before
            // exit.
            if (screen == 9 && exitRequested) {
                pool.exit();
            }
        }
    }

    /**
     * The screen is treated as 176x204 throughout. A timed message replaces the drawing of every
     * screen.
     */
    public final void paint(Graphics graphics) {
        boolean messageDrawn = false;
        if (frame != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 204);
            graphics.fillRect(0, 0, 176, 204); // fill all bkdg with black
            graphics.setColor(0xFFFFFF); // white color

            GameEngine.textGraphics = graphics;
            int textWidth = GameEngine.measureText(GameEngine.textLines, 0, 47, 0);

            // Centre of the 176x204 area.
            int textX = 88;
            int textY = 102;

            GameEngine.drawText(textX, textY, 0, GameEngine.textLines, 0, textWidth, 0, 17);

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
                drawBackground(graphics);
                return;

            case 4:
            case 7:
                GameEngine.drawScreen(graphics);
                return;

            case 5:
                drawBackground(graphics);
                return;

            case 6:
                try {
                    // Scene drawing is skipped while keyPending is set. Exceptions are swallowed
                    // so they do not propagate out of paint.
                    if (!keyPending) {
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

    /**
     * Clearing keyState keeps a press from the old screen from acting on the new one.
     */
    public static void setScreen(int newScreen) {
        keyState = 0;
        screen = newScreen;

        switch (newScreen) {

        case 2:
            GameEngine.reset();
            tableImage = MathUtil.loadImage("/logo0.png");
            logoStartTime = (int) System.currentTimeMillis();
            logoPhase = 0;
            return;

        case 3:
        case 5:
            // Screens 3 and 5 count down for 4 passes before loading starts.
            counter = 4;
            return;

        case 4:
            if (GameEngine.state == 1) {
                // Muted when the low bit of maxLevel is set.
                SoundManager.setMuted((maxLevel & 1) == 1);
                // Skipped when returning from hidden, because showNotify covers that case.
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

    private static void drawBackground(Graphics graphics) {
        graphics.setColor(0xD80008);
        graphics.setClip(0, 0, 176, 204);
        graphics.fillRect(0, 0, 176, 204);
        // -counter is the load step. It is negative (-4 to -1) during the countdown.
        GameEngine.drawOverlay(graphics, -counter, 8);
    }

    /**
     * Loads in 13 steps. At counter 0 the engine is reset and step 0 runs, then each pass runs the
     * next step. After step 12 it starts the game and switches to nextScreen. Example: counter
     * starts at 4, so steps 0..12 run on passes 4 to 16.
     */
    private static void updateTransition() {
        counter--;

        if (counter == 0) {
            GameEngine.reset();
            loadError = 0;
        }

        if (counter <= 0) {
            loadAssets(-counter);

            // A failed step releases resources and sets counter to 5, so loading restarts from
            // step 0 after the countdown.
            if (loadError != 0) {
                releaseResources();
                counter = 5;
            } else if (-counter == 12) {
                startGame();
                handleKey();
                setScreen(nextScreen);
            }
        }
    }

    /**
     * Same step scheme as updateTransition, driving GameEngine.transition instead. Exceptions from
     * releaseResources are ignored.
     */
    private static void updateTransitionOut() {
        counter--;

        if (counter == 0) {
            try {
                releaseResources();
            } catch (Exception ex) {
            }
            loadError = 0;
        }

        if (counter <= 0) {
            GameEngine.transition(pendingFlag, -counter, lastScreen);
            if (loadError != 0) {
                GameEngine.reset();
                counter = 5;
            } else if (-counter == 12) {
                lastScreen = -1;
                setScreen(nextScreen);
            }
        }
    }

    private static void drawSplash(Graphics graphics) {
        graphics.setGrayScale(255);
        graphics.fillRect(0, 0, 176, 204);
        if (logoPhase < 3 && tableImage != null) {
            // Anchor 3 is HCENTER|VCENTER, which centres the image on the 176x204 area.
            graphics.drawImage(tableImage, 88, 102, 3);

            if (logoPhase == 0) {
                graphics.setColor(0);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.setFont(Font.getFont(64, 0, 8));
            // Anchor 40 is RIGHT|BOTTOM, placing the bottom-right corner 2 pixels in from the
            // screen corner. The last char of titleText is not drawn.
            graphics.drawChars(titleText, 0, titleText.length - 1,
                174, 202, 40);
        }
    }


}
