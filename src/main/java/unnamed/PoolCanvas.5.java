package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose whole state lives in static fields, so there is only one game at a time.
 * updateState runs once per tick and reads keyState, and each branch that handles a key clears it
 * so one press acts only once.
 */
public final class PoolCanvas extends Canvas implements Runnable {
    public  static Pool3 pool;
    public  static Thread gameThread;
    public  static int keyState;
    public  static boolean keyPending;
    private static Image screenImage;
    public  static int screenWidth;
    public  static int screenHeight;
    public  static int counter;
    public  static Random random;
    private static boolean building      = false;
    public  static int     frame         = 0;
    /**
     * Maps each menu entry index, as returned by GameConfig.readSelection, to the action that
     * state 16 runs.
     */
    private static int[] menuActions = new int[6];
    private static int nextScreen;
    private static int lastScreen  = -1;
    public  static boolean restartFlag;
    private static int hitDist;
    private static short[]  pocketPositions;
    private static byte pocketCount;
    private static int extent        = 0;
    private static int cameraSpeed   = 0;
    private static int powerLimit;
    private static boolean aiming        = false;
    private static boolean isPaused;
    public  static int gameMode;
    public  static int matchType;
    public  static int ballSet;
    public  static int command;
    public  static int sequenceStep;
    private static int timer;
    private static int miscueTimer;
    public  static int difficulty = 2;
    public  static int aimIndex;
    private static int powerStep;
    private static int lastKeyCode;
    private static int savedSide;
    public  static int currentPlayer;
    public  static int aimStep;
    public  static int tickCount;
    private static int foulTimer;
    public  static int[] bestScores;
    /**
     * Group chosen by each player, indexed by currentPlayer. State 2 treats a negative value as
     * unassigned and then counts every ball not in group 255.
     */
    private static int[] ballGroup = {0, 0};
    private static int aimAngle;
    private static int spinY;
    private static int spinYRaw;
    private static int spinX;
    private static int spinXRaw;
    private static int spinZ;
    private static int specialSpin;
    private static int clampCount;
    public  static int menuCursor;
    public  static int gameType      = -1;
    public  static int foulFlag;
    private static int savedHeading;
    public  static int pendingBalls;
    private static int savedSpinX;
    private static int savedSpinY;
    private static int savedEnglishX;
    private static int savedEnglishY;
    public  static boolean ballInHand;
    private static int dataPos;
    private static int savedTurn;
    private static int repeatCount;
    public  static int score;
    public  static boolean bonusPending;
    public  static int shotFlags  = 6;
    public  static byte[][] ballStates;
    public  static byte[][] ballSprites;
    private static int animState;
    private static int aimState;
    private static int savedAnimState;
    private static int aimCounter;
    private static int cameraOriginX;
    private static int cameraOriginY;
    private static int ballInHandMode;
    private static boolean breakPhase;
    private static int activeIndex;
    private static int aimTargetUnused;
    private static int targetGroup;
    private static int hintFlag;
    private static boolean rackReset;
    private static boolean rackPending;
    private static int attemptsLeft;
    private static boolean ballInHand2;
    private static int lastHitBall;
    private static int expectedBall;
    private static int ballTotalCount;
    private static int[]   ballStates2;
    private static int cueOffset;
    private static int[][] ballData;
    private static int     currentFrame;
    private static int     frameIndex;
    /**
     * Replay ring of 24 frames. Slots 0 to 47 of a row hold x, y and z for 16 balls in whole
     * units, and slot 48 is a flag. A value of -32768 in a ball's x slot marks that ball as off
     * the table.
     */
    private static short[][] animFrames;
    private static int bestScore;
    private static int bestDistance;
    private static int bestSpin;
    private static int aimHeading;
    private static int bestBall;
    public  static int[]   cueStrikeData;
    private static int animTrigger;
    private static int[] ballTargets;

    // Advances the game state machine by one tick, driven by the current state and the pressed keys.
    private static void updateState() {
        // Each case is one state. A case returns after it changes state, and breaks when it only
        // waits for input or a timer.
        switch (command) {
            case 0:
                keyState  = 0;
                animState = aimState;
                // The 25-tick pause before play happens only in gameMode 1 when the turn has
                // passed to the other side.
                if (gameMode == 1 && currentPlayer != savedSide) {
                    timer = 25;
                } else {
                    timer = 0;
                }
                sendCommand(1);
                return;

            case 1:
                animState = aimState;
                timer--;
                if (timer < 0) {
                    // For ballSet 0, only ballInHandMode 4 leads to cue-ball placement in state
                    // 11. Other ball sets go to placement for modes 1 to 4.
                    if (ballSet == 0) {
                        if (ballInHandMode == 4) {
                            sendCommand(11);
                            timer = 25;
                            return;
                        }
                        sendCommand(2);
                        return;
                    }
                    if (ballInHandMode > 0 && ballInHandMode < 5) {
                        sendCommand(11);
                        timer = 25;
                        return;
                    }
                    sendCommand(2);
                    return;
                }
                break;

            case 2:
                // A pocket call is pending, so a shot that makes lastHitBall equal expectedBall
                // scores 10 points. lastHitBall is reset so the call is judged only once.
                if (ballInHand2 && lastHitBall != -1) {
                    if (lastHitBall == expectedBall) {
                        score += 10;
                        sendCommand(48);
                    } else {
                        sendCommand(49);
                    }
                    lastHitBall = -1;
                    return;
                }
                animState = aimState;
                ballInHandMode = 0;
                aimIndex = 31;
                // Each percentage is guarded against a zero count. With bestScores[0] = 12 and
                // bestScores[2] = 3, bestScores[4] becomes 25. Slots 0 and 1 go up by one on every
                // shot taken by the matching player.
                if (bestScores[0] > 0) {
                    bestScores[4] = bestScores[2] * 100 / bestScores[0];
                } else {
                    bestScores[4] = 0;
                }
                if (bestScores[1] > 0) {
                    bestScores[5] = bestScores[3] * 100 / bestScores[1];
                } else {
                    bestScores[5] = 0;
                }
                if (ballSet != 0 && ballSet != 1) {
                    targetGroup = attemptsLeft;
                } else {
                    int countRemaining = 0;
                    targetGroup = ballGroup[currentPlayer];
                    for (int i = 1; i < 16; i++) {
                        // Counts balls still on the table (slot 21 is 1) in the player's group. An
                        // unassigned (negative) group counts every ball except the one in group
                        // 255.
                        if (ballData[i][21] == 1 && (targetGroup < 0 && ballData[i][17] != 255 || ballData[i][17] == targetGroup)) {
                            countRemaining++;
                        }
                    }
                    // When the group is cleared, the target becomes group 255, which is the ball
                    // that state 44 looks up by that value.
                    if (countRemaining == 0) {
                        targetGroup = 255;
                    }
                }
                savedSide = currentPlayer;
                // On the computer's turn in gameMode 0, state 7 waits cueStrikeData[8] ticks
                // before a shot is picked.
                if (gameMode == 0 && currentPlayer == 1) {
                    timer = cueStrikeData[8];
                    sendCommand(7);
                    savedAnimState = -1;
                    return;
                }
                if (matchType != 1 && matchType != 2) {
                    // Ball positions carry 16 fractional bits, so >> 8 leaves 8. The & 0xfff wraps
                    // the result into 0..4095, the range used for every heading here.
                    aimAngle = GameUtil.angle(ballData[0][0] >> 8, -(ballData[0][1] >> 8)) & 0xfff;
                }
                // With bit 4 of shotFlags set, a found shot is shown as a path in state 33. If no
                // shot is found, play goes straight to state 50.
                if (gameMode == 0 && (shotFlags & 4) == 4) {
                    if (chooseShot(ballTargets) >= 0) {
                        computePath(aimHeading, GameUtil.sqrt(bestDistance) - 6);
                        if (ballData[0][1] < 0) {
                            animState = 7;
                        } else {
                            animState = 8;
                        }
                        sendCommand(33);
                    } else {
                        sendCommand(50);
                    }
                    if (chooseShot(ballTargets) >= 0) {
                        aimAngle = aimHeading;
                        return;
                    }
                    break;
                }
                if (gameMode == 4) {
                    // gameMode 4 repeats the shot saved in state 10. A pendingBalls value of -1
                    // means no saved shot, so the aim starts at heading 0.
                    if (pendingBalls == -1) {
                        aimAngle = 0;
                    } else {
                        aimAngle    = savedHeading;
                        aimIndex    = pendingBalls;
                        spinY       = savedSpinY;
                        spinX       = savedSpinX;
                        spinZ       = savedEnglishX;
                        specialSpin = savedEnglishY;
                    }
                } else if (rackReset) {
                    aimAngle = 0;
                } else if (chooseShot(ballTargets) >= 0) {
                    aimAngle = aimHeading;
                }
                sendCommand(50);
                return;

            case 3:
                applyAngleInput();
                if ((keyState & 4) != 0) {
                    // The probe reaches 600 units along the aim line. sin and cos are used here as
                    // values scaled by 65536, hence the >> 16.
                    int endX = cameraOriginX + (600 * sin(-aimAngle) >> 16);
                    int endY = cameraOriginY + (600 * cos(-aimAngle) >> 16);
                    // The camera limit is set once, while cameraSpeed is still 0. It is the
                    // distance findWallHit leaves in hitDist, or half the extent less 50 when no
                    // wall is hit.
                    if (cameraSpeed == 0) {
                        if (findWallHit(cameraOriginX << 16, cameraOriginY << 16, endX << 16, endY << 16, sin(-aimAngle), cos(-aimAngle), -1, false) != -1) {
                            powerLimit = hitDist;
                        } else {
                            powerLimit = (extent >> 1) - 50;
                        }
                    } else if (cameraSpeed < powerLimit) {
                        int stepX = cameraOriginX + (cameraSpeed * sin(-aimAngle) >> 16);
                        int stepY = cameraOriginY + (cameraSpeed * cos(-aimAngle) >> 16);
                        for (int i = 1; i < 16; i++) {
                            // Each difference keeps 6 fractional bits. 802816 is 896 squared,
                            // which is 14 units, so the camera's limit drops to its current
                            // distance once it comes within 14 units of any object ball.
                            int dvx = ballData[i][0] - (stepX << 16) >> 10;
                            int dvy = ballData[i][1] - (stepY << 16) >> 10;
                            if (dvx * dvx + dvy * dvy < 802816) {
                                powerLimit = cameraSpeed;
                                break;
                            }
                        }
                    }
                    // The first press only switches the view to animState 1. Later presses move
                    // the camera 50 units at a time until it reaches powerLimit.
                    if (aimState == 0) {
                        animState = 1;
                        aimState = animState;
                    } else if (cameraSpeed < powerLimit) {
                        cameraSpeed += 50;
                    }
                    keyState = 0;
                }
                // Moves the camera back in steps of 50. At 0 the view returns to animState 0.
                if ((keyState & 8) != 0) {
                    if (cameraSpeed > 0) {
                        cameraSpeed -= 50;
                    } else {
                        animState = 0;
                        aimState = animState;
                    }
                    keyState = 0;
                }
                // Bit 0x10 or bit 0x40 confirms. Leaving resets the camera and the edge counter
                // used in state 4.
                if ((keyState & 0x50) != 0) {
                    cameraSpeed = 0;
                    clampCount  = 0;
                    sendCommand(4);
                    keyState    = 0;
                }
                if ((keyState & 0x20) != 0) {
                    cameraSpeed = 0;
                    lastKeyCode = command;
                    buildMenu();
                    sendCommand(16);
                    keyState    = 0;
                    return;
                }
                break;

            case 4:
                // A set spinZ or specialSpin overrides the normal spin. Bits 1 and 2 choose the
                // sign of spinZ, bit 8 clears spinZ, and bit 4 clears specialSpin.
                if (spinZ != 0) {
                    if ((keyState & 1) != 0 && spinZ < 0) {
                        spinZ = -spinZ;
                    }
                    if ((keyState & 2) != 0 && spinZ > 0) {
                        spinZ = -spinZ;
                    }
                    if ((keyState & 8) != 0) {
                        spinZ = 0;
                        clampCount = 0;
                    }
                } else if (specialSpin != 0) {
                    if ((keyState & 4) != 0) {
                        specialSpin = 0;
                        clampCount = 0;
                    }
                } else {
                    // Spin stays inside a circle of radius 8; pushing against its top or bottom edge long enough switches to a special spin
                    boolean flag = false;
                    if ((keyState & 1) != 0) {
                        spinXRaw--;
                        spinX = spinXRaw / 1;
                        // With spinY = 6, the horizontal limit is sqrt(28), about ±5.
                        int minSpinX = -GameUtil.sqrt(64 - spinY * spinY);
                        if (spinX < minSpinX) {
                            spinX = minSpinX;
                            spinXRaw = minSpinX * 1;
                        }
                    }
                    if ((keyState & 2) != 0) {
                        spinXRaw++;
                        spinX = spinXRaw / 1;
                        int maxSpinX = GameUtil.sqrt(64 - spinY * spinY);
                        if (spinX > maxSpinX) {
                            spinX = maxSpinX;
                            spinXRaw = maxSpinX * 1;
                        }
                    }
                    if ((keyState & 4) != 0) {
                        spinYRaw++;
                        spinY = spinYRaw / 1;
                        int maxSpinY = GameUtil.sqrt(64 - spinX * spinX);
                        if (spinY > maxSpinY) {
                            spinY = maxSpinY;
                            spinYRaw = maxSpinY * 1;
                            flag = true;
                        }
                    }
                    if ((keyState & 8) != 0) {
                        spinYRaw--;
                        spinY = spinYRaw / 1;
                        int minSpinY = -GameUtil.sqrt(64 - spinX * spinX);
                        if (spinY < minSpinY) {
                            spinY = minSpinY;
                            spinYRaw = minSpinY * 1;
                            flag = true;
                        }
                    }
                    // On the fifth tick in a row against the top or bottom edge, a special spin
                    // switches on: spinZ 128 for the top edge, specialSpin 64 for the bottom. Any
                    // tick without edge pressure resets the count.
                    if (flag) {
                        clampCount++;
                        if (clampCount > 4) {
                            if ((keyState & 4) != 0) {
                                spinZ = 128;
                            } else {
                                specialSpin = 64;
                            }
                        }
                    } else {
                        clampCount = 0;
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
                // Power stays within 2..62. Holding a key raises the step from 1 up to 4 per tick,
                // and releasing both keys puts it back to 1.
                if ((keyState & 8) != 0) {
                    aimIndex += powerStep;
                    if (aimIndex >= 62) {
                        aimIndex = 62;
                    }
                }
                if ((keyState & 4) != 0) {
                    aimIndex -= powerStep;
                    if (aimIndex <= 2) {
                        aimIndex = 2;
                    }
                }
                if ((keyState & 8) == 0 && (keyState & 4) == 0) {
                    powerStep = 1;
                } else if (powerStep < 4) {
                    powerStep++;
                }
                if ((keyState & 0x50) != 0) {
                    // Sets the 25-tick length of the cue stroke animation that state 42 counts
                    // down.
                    timer = 25;
                    sendCommand(10);
                    keyState = 0;
                }
                if ((keyState & 0x20) != 0) {
                    clampCount = 0;
                    sendCommand(4);
                    keyState = 0;
                    return;
                }
                break;

            case 7:
            case 38:
                if ((keyState & 0x20) != 0) {
                    lastKeyCode = command;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                if ((keyState & 0x40) != 0) {
                    // The sequence can be skipped to state 41 only in GameConfig.phase 1 or 2, and
                    // only while sequenceStep is 0.
                    if ((GameConfig.phase == 2 || GameConfig.phase == 1) && sequenceStep == 0) {
                        timer = 0;
                        sequenceStep = 1;
                        sendCommand(41);
                    }
                    keyState = 0;
                    return;
                }
                timer--;
                if (timer <= 0) {
                    // Sets 6 ticks for state 8 or 39 to count down. Those states test timer == 0,
                    // so the timer has to enter them positive.
                    timer = 6;
                    if (command == 7) {
                        chooseShot(cueStrikeData);
                        aimAngle = aimHeading;
                        sendCommand(8);
                    } else {
                        loadLevel2();
                        sendCommand(39);
                    }
                    savedAnimState = -1;
                    return;
                }
                break;

            case 8:
            case 39:
                if ((keyState & 0x20) != 0) {
                    lastKeyCode = command;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                if ((keyState & 0x40) != 0) {
                    if ((GameConfig.phase == 2 || GameConfig.phase == 1) && sequenceStep == 0) {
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
                    // matchType 2 only when cellType is not 99.
                    if (matchType == 1 || matchType == 2 && GameConfig.cellType != 99) {
                        targetGroup = 1;
                        // The per-cell counter stops at 100.
                        if (matchType == 2 && ballSprites[GameConfig.row][GameConfig.col] < 100) {
                            ballSprites[GameConfig.row][GameConfig.col]++;
                        }
                    }
                    if (gameMode == 0 && currentPlayer == 1) {
                        // Computer power is a full 60 on the break or when no ball was chosen.
                        // Otherwise it comes from distance and spin.
                        if (breakPhase) {
                            aimIndex = 60;
                        } else {
                            if (bestBall < 0) {
                                aimIndex = 60;
                            } else {
                                // Example: with sqrt(bestDistance) = 256, sqrt(bestSpin) = 64 and
                                // bestScore = 0, spinFactor is 64 * 512 >> 8 = 128, so aimIndex is
                                // 4 + 16 + 8 = 28.
                                int spinFactor = GameUtil.sqrt(bestSpin) * (256 + (256 - (bestScore >> 8))) >> 8;
                                aimIndex = 4 + (GameUtil.sqrt(bestDistance) >> 4) + (spinFactor >> 4);
                            }
                            // cueStrikeData[4] adds jitter: a draw of 0..63 is reduced modulo its
                            // magnitude, then subtracted if it is negative or added if positive.
                            // Shots of power 8 or less are left unchanged.
                            if (cueStrikeData[4] != 0 && aimIndex > 8) {
                                if (cueStrikeData[4] < 0) {
                                    aimIndex -= (random.nextInt() & 0x3f) % -cueStrikeData[4];
                                } else {
                                    aimIndex += (random.nextInt() & 0x3f) % cueStrikeData[4];
                                }
                            }
                        }
                        // Computer shots are capped at 60, below the player's 62, and never carry
                        // spin.
                        if (aimIndex >= 60) {
                            aimIndex = 60;
                        }
                        spinY       = 0;
                        spinX       = 0;
                        spinYRaw    = 0;
                        spinXRaw    = 0;
                        spinZ       = 0;
                        specialSpin = 0;
                    }
                    // A special spin replaces the ordinary spin, so the circle values are cleared.
                    if (spinZ != 0 || specialSpin != 0) {
                        spinY    = 0;
                        spinX    = 0;
                        spinYRaw = 0;
                        spinXRaw = 0;
                    }
                    bestScores[0 + currentPlayer]++;
                    // The heading is negated for the strike and wrapped. For example, aimAngle
                    // 1024 gives 3072.
                    int adjAngle = -aimAngle & 0xfff;
                    miscueTimer = 0;
                    // A hard shot with too much spin may turn into a miscue
                    if (aimIndex > 62 - (difficulty << 1) && (spinZ != 0 || spinY != 0 || spinX != 0)) {
                        int tolerance = 8 - Math.abs(random.nextInt() % (1 + difficulty));
                        if (Math.abs(spinY) > tolerance || Math.abs(spinX) > tolerance || spinZ != 0) {
                            aimIndex = 10 + random.nextInt() & 0xf;
                            if (spinZ < 0) {
                                adjAngle += 300 + random.nextInt() & 0xff;
                            } else {
                                adjAngle -= 300 + random.nextInt() & 0xff;
                            }
                            spinZ       = 0;
                            specialSpin = 0;
                            spinY       = 0;
                            spinX       = 0;
                            miscueTimer = 25;
                        }
                    }
                    // Saved for the repeat in state 2 under gameMode 4. The values are stored
                    // after any miscue, so a miscued shot is repeated with its changed power and
                    // no spin.
                    savedHeading  = aimAngle;
                    pendingBalls  = aimIndex;
                    savedSpinY    = spinY;
                    savedSpinX    = spinX;
                    savedEnglishX = spinZ;
                    savedEnglishY = specialSpin;
                    initShot(adjAngle, difficulty, true);
                    ballData[0][22] = 1;
                    for (int i = 0; i < 16; i++) {
                        ballData[i][24] = 0;
                    }
                    spinY          = 0;
                    spinX          = 0;
                    spinYRaw       = 0;
                    spinXRaw       = 0;
                    spinZ          = 0;
                    specialSpin    = 0;
                    savedTurn      = 0;
                    animTrigger    = 1;
                    currentFrame   = 0;
                    frameIndex     = -1;
                    ballTotalCount = 0;
                    activeIndex    = -1;
                    // animState 0 skips the stroke animation and replay capture. Play goes
                    // straight to state 12 with the strike sound.
                    if (animState != 0) {
                        sendCommand(42);
                        // frameIndex starts at -1, so the first frame lands in slot 0. The index
                        // wraps at 24.
                        frameIndex++;
                        if (frameIndex == 24) {
                            frameIndex = 0;
                        }
                        // Record the ball positions as the first replay frame
                        animFrames[frameIndex][48] = 0;
                        for (int i = 0; i < 16; i++) {
                            if (ballData[i][21] != 1 && ballData[i][17] != 100) {
                                animFrames[frameIndex][i * 3 + 0] = -32768;
                            } else {
                                // Adding 32768 before the shift rounds to the nearest whole unit.
                                // For example, 1.5 units (0x18000) becomes 2.
                                animFrames[frameIndex][i * 3 + 0] = (short) (ballData[i][0] + 32768 >> 16);
                                animFrames[frameIndex][i * 3 + 1] = (short) (ballData[i][1] + 32768 >> 16);
                                animFrames[frameIndex][i * 3 + 2] = (short) (ballData[i][2] + 32768 >> 16);
                            }
                        }
                    } else {
                        EffectPlayer.play(0, false);
                        sendCommand(12);
                    }
                    aimCounter = 0;
                    animState  = 7;
                    return;
                }

            case 11:
                if (gameMode == 0 && currentPlayer == 1) {
                    placeCueBall();
                    moveCueBall(ballData[0][0], ballData[0][1]);
                    sendCommand(2);
                } else {
                    animState = 0;
                    // Each tick, a held key moves the requested cue-ball spot 4 units (262144 is 4
                    // << 16) before it is passed to moveCueBall.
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
                // Keeps the cue ball in the current replay frame in step with where it was placed.
                animFrames[currentFrame][0] = (short) (ballData[0][0] + 32768 >> 16);
                animFrames[currentFrame][1] = (short) (ballData[0][1] + 32768 >> 16);
                animFrames[currentFrame][2] = (short) (ballData[0][2] + 32768 >> 16);
                animFrames[currentFrame][48] = 0;
                return;

            case 12:
                if (isPaused) {
                    aiming = true;
                    isPaused = false;
                }
                if ((keyState & 0x40) != 0) {
                    if (aiming) {
                        aiming = false;
                        animState = 7;
                    }
                    if ((GameConfig.phase == 2 || GameConfig.phase == 1) && sequenceStep == 1) {
                        timer = 0;
                        sendCommand(41);
                    }
                    keyState = 0;
                }
                if ((keyState & 0x20) != 0) {
                    lastKeyCode = command;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                break;

            case 16:
                GameConfig.handleInput(keyState);
                aimStep = GameConfig.readSelection();
                if ((keyState & 0x50) != 0) {
                    EffectPlayer.play(2, false);
                    keyState = 0;
                    switch (menuActions[aimStep]) {
                        case 0:
                        case 7:
                            // Once foulFlag is nonzero, this entry chooses the next screen instead
                            // of resuming play.
                            if (foulFlag != 0) {
                                if (gameMode == 0) {
                                    if (foulFlag == 2) {
                                        onBallPocketed();
                                        if (matchType == 2) {
                                            sequenceStep = 5;
                                            lastScreen = 13;
                                            if (ballInHand) {
                                                // Rows run 0..2. With ballInHand set, a row below 2
                                                // moves on to the next row, lowers difficulty, and
                                                // sets that row's three states to 1. On row 2,
                                                // foulFlag becomes 4 instead.
                                                if (GameConfig.row < 2) {
                                                    difficulty--;
                                                    GameConfig.row++;
                                                    ballStates[GameConfig.row][0] = 1;
                                                    ballStates[GameConfig.row][1] = 1;
                                                    ballStates[GameConfig.row][2] = 1;
                                                    foulFlag = 3;
                                                    lastScreen = 12;
                                                } else {
                                                    foulFlag = 4;
                                                    GameConfig.pocketFlag = 1;
                                                    lastScreen = 13;
                                                }
                                            }
                                            if (bonusPending && GameConfig.hasBall == 0) {
                                                lastScreen = 26;
                                                bonusPending = false;
                                            }
                                        } else {
                                            lastScreen = 0;
                                        }
                                    } else if (matchType == 2) {
                                        sequenceStep = 6;
                                        lastScreen = 13;
                                    } else {
                                        lastScreen = 0;
                                    }
                                } else if (matchType == 2) {
                                    lastScreen = 13;
                                    if (foulFlag == 2) {
                                        onBallPocketed();
                                        if (bonusPending && GameConfig.hasBall == 0) {
                                            lastScreen = 26;
                                            bonusPending = false;
                                        }
                                    }
                                } else if (matchType == 1) {
                                    lastScreen = 17;
                                } else {
                                    lastScreen = 0;
                                }
                                // Changes screen through setScreen(3), with nextScreen 1, counter
                                // 4, and the lastScreen chosen above.
                                GameConfig.selection = -1;
                                nextScreen = 1;
                                counter    = 4;
                                setScreen(3);
                                return;
                            }
                            // Otherwise resumes the state the menu was opened from.
                            sendCommand(lastKeyCode);
                            if (animTrigger != 0) {
                                savedTurn = dataPos;
                            }
                            break;
                        case 1:
                            aimStep = 0;
                            sendCommand(25);
                            break;
                        case 2:
                            startGame();
                            break;
                        case 3:
                            sendCommand(19);
                            break;
                        case 4:
                            // The replay runs only when currentFrame is not 0. It steps
                            // currentFrame forward one slot in the 24-frame ring before entering
                            // state 32.
                            if (currentFrame != 0) {
                                if (animTrigger != 0) {
                                    dataPos = savedTurn;
                                }
                                savedTurn   = 0;
                                repeatCount = 10;
                                aiming      = false;
                                animState   = 7;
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
                    EffectPlayer.play(2, false);
                    keyState = 0;
                    lastScreen = 0;
                    sequenceStep = 0;
                    nextScreen = 1;
                    counter = 4;
                    setScreen(3);
                    return;
                }
                if ((keyState & 0x20) != 0) {
                    EffectPlayer.play(2, false);
                    keyState = 0;
                    buildMenu();
                    sendCommand(16);
                    return;
                }
                break;

            case 20:
                GameConfig.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    EffectPlayer.play(2, false);
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 21:
                GameConfig.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    EffectPlayer.play(2, false);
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
                foulTimer--;
                if (foulTimer < 0) {
                    EffectPlayer.play(3, false);
                    sendCommand(24);
                    foulTimer = 20;
                    return;
                }
                break;

            case 24:
            case 41:
                foulTimer--;
                if (foulTimer < 0 && (GameConfig.phase == 2 || GameConfig.phase == 1)) {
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
                GameConfig.handleInput(keyState);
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
                GameConfig.handleInput(keyState);
                aimStep = GameConfig.readSelection();
                if ((keyState & 0x50) != 0) {
                    // Recounts the player's tally. Every ball in state 0 or 1 first removes one,
                    // then every ball matching the chosen group adds one back.
                    for (int i = 0; i < ballTotalCount; i++) {
                        if (ballStates2[i] < 2) {
                            bestScores[6 + currentPlayer]--;
                        }
                        if (ballStates2[i] == aimStep) {
                            bestScores[6 + currentPlayer]++;
                        }
                    }
                    ballGroup[currentPlayer]     = aimStep;
                    // Groups are 0 and 1, so XOR gives the opponent the other group.
                    ballGroup[currentPlayer ^ 1] = aimStep ^ 1;
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 28:
                GameConfig.handleInput(keyState);
                aimStep = GameConfig.readSelection();
                if ((keyState & 0x50) != 0) {
                    // Selection 1 re-racks with the same player, and selection 2 re-racks and
                    // passes the turn. In either case, a cue ball off the table (slot 21 is 0)
                    // forces the start position.
                    if (aimStep == 1) {
                        initBoard(false, false);
                        ballInHandMode = 4;
                    }
                    if (aimStep == 2) {
                        initBoard(false, false);
                        ballInHandMode = 4;
                        savedSide       = currentPlayer;
                        currentPlayer ^= 1;
                    }
                    if (ballData[0][21] == 0) {
                        rackReset   = true;
                        rackPending = true;
                        setupStartPosition();
                        ballInHandMode = 4;
                    }
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 29:
                GameConfig.handleInput(keyState);
                aimStep = GameConfig.readSelection();
                if ((keyState & 0x50) != 0) {
                    if (aimStep == 0) {
                        hintFlag = 1;
                    }
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 30:
                GameConfig.handleInput(keyState);
                aimStep = GameConfig.readSelection();
                if ((keyState & 0x50) != 0) {
                    if (aimStep == 0) {
                        savedSide       = currentPlayer;
                        currentPlayer ^= 1;
                    }
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 32:
                if ((keyState & 0x50) != 0) {
                    // Confirm cycles the view through 7 to 8 + pocketCount, then wraps back to 7.
                    animState++;
                    if (animState >= 9 + pocketCount) {
                        animState = 7;
                    }
                    keyState = 0;
                }
                if ((keyState & 0x20) != 0) {
                    // Back undoes the step taken when the replay started, wrapping 0 round to 23.
                    currentFrame--;
                    if (currentFrame < 0) {
                        currentFrame = 23;
                    }
                    buildMenu();
                    sendCommand(16);
                    animState = aimState;
                    return;
                }
                break;

            case 33:
                if ((keyState & 0x50) != 0) {
                    animState = aimState;
                    sendCommand(50);
                    keyState = 0;
                }
                break;

            case 35:
                GameConfig.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    EffectPlayer.play(2, false);
                    sendCommand(37);
                }
                keyState = 0;
                return;

            case 36:
                GameConfig.handleInput(keyState);
                if ((keyState & 0x50) != 0) {
                    EffectPlayer.play(2, false);
                    sendCommand(0);
                }
                keyState = 0;
                return;

            case 37:
                timer--;
                if (timer < 0) {
                    timer = 25;
                    sendCommand(38);
                    animState = 1;
                    savedAnimState = -1;
                    return;
                }
                break;

            case 40:
                for (int i = 0; i < 16; i++) {
                    ballData[i][24] = 0;
                }
                bestScores[0 + currentPlayer]++;
                initShot(-aimAngle & 0xfff, 2, true);
                spinY          = 0;
                spinX          = 0;
                spinYRaw       = 0;
                spinXRaw       = 0;
                spinZ          = 0;
                specialSpin    = 0;
                savedTurn      = 0;
                animTrigger    = 1;
                targetGroup    = 1;
                sequenceStep   = 1;
                currentFrame   = 0;
                frameIndex     = -1;
                ballTotalCount = 0;
                activeIndex    = -1;
                if (animState != 0) {
                    sendCommand(43);
                    frameIndex++;
                    if (frameIndex == 24) {
                        frameIndex = 0;
                    }
                    // Record the ball positions as the first replay frame
                    animFrames[frameIndex][48] = 0;
                    for (int i = 0; i < 16; i++) {
                        if (ballData[i][21] != 1 && ballData[i][17] != 100) {
                            animFrames[frameIndex][i * 3 + 0] = -32768;
                        } else {
                            animFrames[frameIndex][i * 3 + 0] = (short) (ballData[i][0] + 32768 >> 16);
                            animFrames[frameIndex][i * 3 + 1] = (short) (ballData[i][1] + 32768 >> 16);
                            animFrames[frameIndex][i * 3 + 2] = (short) (ballData[i][2] + 32768 >> 16);
                        }
                    }
                } else {
                    sendCommand(12);
                }
                aimCounter = 0;
                animState  = 7;
                return;

            case 42:
            case 43:
                timer--;
                animState = 1;
                if (timer > 0) {
                    // Cue stroke animation: pull back, push forward, then strike
                    int val0 = 102 * aimIndex / 62;
                    if (timer >= 19) {
                        cueOffset += (val0 >> 2) / 6;
                    } else if (timer > 12) {
                        cueOffset -= (val0 >> 2) / 6;
                    } else if (timer >= 3) {
                        cueOffset += val0 / 9;
                    } else {
                        cueOffset -= val0 / 2;
                    }
                } else {
                    cueOffset = 0;
                    animTrigger = 1;
                    if (animState == 1 && !aiming) {
                        animState = 7;
                    }
                    sendCommand(12);
                }
                // The strike sound plays only on the tick the state has just become 12.
                if (command == 12) {
                    EffectPlayer.play(0, false);
                    return;
                }
                break;

            case 44:
                GameConfig.handleInput(keyState);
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
                        // Pocket coordinates are whole units, shifted by 16 to compare with ball
                        // positions. A pocket qualifies when it lies on the opposite side of the
                        // cue ball from the target ball along y. If none does, the same test is
                        // tried along x.
                        if (pocketPositions[j % pocketCount * 2 + 1] << 16 < ballData[0][1] && targetY > ballData[0][1]
                                || pocketPositions[j % pocketCount * 2 + 1] << 16 > ballData[0][1] && targetY < ballData[0][1]) {
                            lastHitBall = j % pocketCount;
                        }
                    }
                    // This fallback needs lastHitBall to be -1 on entry, which is how state 2
                    // leaves it.
                    if (lastHitBall == -1) {
                        for (int j = pocketIndex; j < pocketIndex + pocketCount; j++) {
                            if (pocketPositions[j % pocketCount * 2] << 16 < ballData[0][0] && targetX > ballData[0][0]
                                    || pocketPositions[j % pocketCount * 2] << 16 > ballData[0][0] && targetX < ballData[0][0]) {
                                lastHitBall = j % pocketCount;
                            }
                        }
                    }
                    savedAnimState = animState;
                    animState   = 0;
                    cameraSpeed = 0;
                    sendCommand(45);
                }
                keyState = 0;
                return;

            case 45:
                if ((keyState & 0x50) != 0) {
                    animState = savedAnimState;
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
                    if (foulFlag != 0) {
                        sendCommand(51);
                    } else {
                        sendCommand(2);
                    }
                    keyState = 0;
                    return;
                }
                break;

            case 50:
                // In cell type 99, the pocket-call step runs when the group is cleared and the
                // cell's state is 1. ballInHand2 keeps it to a single time.
                if (matchType == 2 && GameConfig.cellType == 99
                        && ballStates[GameConfig.row][GameConfig.col] == 1
                        && targetGroup == 255
                        && !ballInHand2) {
                    sendCommand(44);
                    ballInHand2 = true;
                    return;
                }
                sendCommand(3);
                return;

            case 51:
                if ((keyState & 0x50) != 0) {
                    if (foulFlag != 0) {
                        buildMenu();
                        sendCommand(16);
                    } else if (GameConfig.cellType == 99) {
                        // Chooses the starting player from bit 5 of a random number.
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
}
