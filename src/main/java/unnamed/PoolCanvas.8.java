package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable {

    public static Pool3 pool;
    private static Image tableImage;
    public static int counter;
    public static Random random;
    public static int frame = 0;
    private static int[] dataTable;
    public static boolean restartFlag;
    private static int[] angleTable;
    private static int hitX;
    private static int hitY;
    private static short[] pocketPositions;
    private static byte pocketCount;
    public static int gameMode;
    public static int matchType;
    public static int ballSet;
    public static int layoutIndex;
    private static int hitBallIndex;
    public static boolean ballInHand;
    
    public static int[] prizeTable = {
        0x7d0, 0x1388, 0x1d4c, 0x2328, 0x3a98, 0x4e20, 0x9c40, 0xea60, 0x249f0, 0x431e0, 0x55730
    };
    public static int elapsed = 0;
    public static int score;
    public static boolean bonusPending;
    public static byte[][] ballStates;
    public static byte[][] ballSprites;
    private static int activeIndex;
    private static boolean cueSpinEnabled;
    private static boolean ballInHand2;
    private static int lastHitBall;
    private static int expectedBall;
    private static int[][] ballData;
    private static int aimX;
    private static int aimY;
    public static int[] cueStrikeData;
    public static int[][] ballLayouts;

    private static void simulateBalls() {
        // This runs exactly once, with pass 0.
        for (int pass = 0; pass >= 0; pass--) {
            // Velocity iteration loop
            for (int iteration = 3; iteration >= 0; iteration--) {
                // Calculate cue ball step
                if (ballData[0][21] == 1) {
                    // The low 8 bits of velocity are dropped and a quarter of it is moved per
                    // iteration, so the four iterations cover one full velocity. For example, a
                    // velocity of 0x40000 gives a step of 0x10000 each pass.
                    ballData[0][6] = (ballData[0][3] >> 8) * 256 >> 2;
                    ballData[0][7] = (ballData[0][4] >> 8) * 256 >> 2;
                    // Saves the position before the step. The cushion search uses it as the
                    // segment start, and the rewind below rebuilds the step from it.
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
                            // Offsets are in 1/64 units after the shift by 10, and 802816 is 896
                            // squared, so this means within 14 table units of a pocket centre.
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

                    // Only ball 0 is ever tested as the moving ball; other balls are reached only
                    // as the pair partner j.
                    for (int i = 0; i < 1; i++) {
                        if (ballData[i][21] == 1) {
                            if (ballData[i][22] != 0) {
                                // Find collision with cushions
                                long velX = ballData[i][6];
                                long velY = ballData[i][7];
                                int length;
                                long dirX;
                                long dirY;
                                // A zero length gives a zero direction rather than dividing by
                                // zero.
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
                                    // Dividing by the larger velocity component avoids a zero or
                                    // tiny divisor. The result is the distance past the hit point
                                    // in 1/2048 of a step.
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
                                    // Values are scaled by 32 and capped at 65536, which is 2048
                                    // << 5, a full step; bestTime >> 5 turns them back into 1/2048
                                    // units.
                                    if ((scaled = time << 5) > 65536) {
                                        scaled = 65536;
                                    }
                                    // A larger value means a larger rewind, so keeping the largest
                                    // keeps the earliest contact.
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
                                // 0x300 is 768, which is 12 units in 1/64 units, and 589824 is 768
                                // squared, so this is an overlap of centres closer than 12 units.
                                if (ballData[i][22] + ballData[j][22] != 0 && ballData[j][21] == 1 && ballData[i][17] != 100
                                        && (dy = ballData[i][1] - ballData[j][1] >> 10) < 0x300 && dy > -0x300) {
                                    int dx = ballData[i][0] - ballData[j][0] >> 10;
                                    if (dx * dx + dy * dy < 589824) {
                                        // Records only the first ball the cue ball touches, while
                                        // hitBallIndex is still negative.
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
                            // Rewinds by bestTime >> 5 out of 2048. Rebuilding 6 and 7 from the
                            // saved start makes the step match the shortened move, so the next
                            // scan works on the reduced motion.
                            ballData[0][0] -= ballData[0][6] * (bestTime >> 5) >> 11;
                            ballData[0][1] -= ballData[0][7] * (bestTime >> 5) >> 11;
                            ballData[0][6] = ballData[0][0] - ballData[0][11];
                            ballData[0][7] = ballData[0][1] - ballData[0][12];
                        }
                        eventBall = bestBall;
                        eventType = bestType;
                        otherBall = bestOther;
                        wallIndex = bestWall;
                        // The scan repeats until a pass finds no overlap or cushion hit.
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
                                // This is equivalent to cueSpinEnabled || activeIndex >= 0.
                                if (cueSpinEnabled || !cueSpinEnabled && activeIndex >= 0) {
                                    ballData[ball][24] = 1;
                                }
                                // Reflect velocity off cushion
                                long normalX = angleTable[wallIndex + 2];
                                long normalY = angleTable[wallIndex + 3];
                                // Reflects as v - 2(v·n)n with a 16.16 normal from angleTable,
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
                                // At contact the centres are about 12 units apart, 12 << 16, so
                                // dividing by 12 gives roughly a unit vector in 16.16 pointing
                                // from ball toward other.
                                int dx = (ballData[ball][0] - ballData[other][0]) / 12;
                                int dy = (ballData[ball][1] - ballData[other][1]) / 12;
                                aimX = -dx;
                                aimY = -dy;
                                break;
                            }
                        default:
                            break;
                    }
                    // Spin fields 14 and 15 are added once, rotated by 9 and 10, then cleared, so
                    // they affect only the first event.
                    if (ball == 0 && (ballData[ball][14] != 0 || ballData[ball][15] != 0)) {
                        ballData[ball][3] += ballData[ball][9] * ballData[ball][14] + ballData[ball][10] * ballData[ball][15] >> 6;
                        ballData[ball][4] += ballData[ball][10] * ballData[ball][14] - ballData[ball][9] * ballData[ball][15] >> 6;
                        ballData[ball][14] = 0;
                        ballData[ball][15] = 0;
                    }
                    // Returning here skips spin decay and friction for this call.
                    return;
                }
            }

            // Apply spin correction
            if (ballData[0][22] != 0) {
                // Field 16 is a 1/4096 fraction. It both turns the velocity and decays by 125/128
                // per call.
                int spinX = ballData[0][3] * ballData[0][16] >> 12;
                int spinY = ballData[0][4] * ballData[0][16] >> 12;
                ballData[0][3] = ballData[0][3] - spinX + spinY;
                ballData[0][4] = ballData[0][4] - spinY - spinX;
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

    /**
     * Copies the match settings from GameEngine and resets per-shot tracking. With matchType 2 and
     * layoutIndex 99, the play count for the stage grows by one up to 100.
     */
    public static void loadLevel() {
        matchType = GameEngine.matchType;
        gameMode = GameEngine.gameMode;
        ballSet = GameEngine.ballSet;
        layoutIndex = GameEngine.layoutIndex;
        ballInHand2 = false;
        lastHitBall = -1;
        expectedBall = -2;

        if (gameMode == 0 && (matchType == 0 || matchType == 2)) {
            for (int i = 0; i < 9; i++) {
                cueStrikeData[i] = ballLayouts[GameEngine.category][i];
            }
        }
        if (matchType == 2) {
            if (GameEngine.layoutIndex == 99 && ballSprites[GameEngine.category][GameEngine.stage] < 100) {
                ballSprites[GameEngine.category][GameEngine.stage]++;
            }
        }
    }

    /**
     * A pending restartFlag swallows exactly one call.
     */
    private static void onBallPocketed() {
        int prizeIndex = 0;

        // Skip once if the restart flag is set
        if (restartFlag) {
            restartFlag = false;
            return;
        }

        ballInHand = false;

        // In match type 2, award the prize for the current stage
        if (GameEngine.matchType == 2) {
            int count = 0;
            if (ballStates[GameEngine.category][GameEngine.stage] == 1) {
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
                    count = 11 - ballSprites[GameEngine.category][GameEngine.stage] * 2;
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
                // Score acts as a percentage bonus. For example, a prize of 2000 with score 10
                // adds 2200.
                elapsed += prize + prize * score / 100;
            }
            // This must run before the state becomes 2, because it checks for a first completion
            // of stage 6.
            if (GameEngine.stage == 6 && ballStates[GameEngine.category][GameEngine.stage] == 1) {
                ballInHand = true;
            }
            ballStates[GameEngine.category][GameEngine.stage] = 2;

            // Unlock further stages once enough are completed
            count = 0;
            for (int i = 0; i < 11; i++) {
                if (ballStates[GameEngine.category][i] == 2) {
                    count++;
                }
            }
            // The exact counts 3, 7 and 10 fire only on the call that reaches them, so each unlock
            // happens once.
            if (count == 3) {
                ballStates[GameEngine.category][3] = 1;
                ballStates[GameEngine.category][4] = 1;
                ballStates[GameEngine.category][5] = 1;
                ballStates[GameEngine.category][7] = 1;
                bonusPending = true;
                return;
            }
            if (count == 7) {
                ballStates[GameEngine.category][8] = 1;
                ballStates[GameEngine.category][9] = 1;
                ballStates[GameEngine.category][10] = 1;
                bonusPending = true;
                return;
            }
            if (count == 10) {
                ballStates[GameEngine.category][6] = 1;
                bonusPending = true;
            }
        }
    }

    // Interpolated lookups into a 512-entry table; cosLookup is offset by a quarter of the table
    private static int sinLookup(int angle) {
        // There are 8 angle units per table entry, so a full turn is 4096 units, with linear
        // interpolation over frac 0 to 7. The difference is divided by 8 before multiplying, so
        // its low bits are lost.
        int frac = angle % 8;
        int index = angle / 8;
        return dataTable[index & 0x1ff] + (dataTable[index + 1 & 0x1ff] - dataTable[index & 0x1ff]) / 8 * frac;
    }

    private static int cosLookup(int angle) {
        int frac = angle % 8;
        int index = angle / 8;
        // Adding 128 of the 512 entries shifts by a quarter turn.
        return dataTable[index + 128 & 0x1ff] + (dataTable[index + 1 + 128 & 0x1ff] - dataTable[index + 128 & 0x1ff]) / 8 * frac;
    }
}
