package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All game state is static, so only one table exists at a time; the methods below read and write
 * these fields directly and rely on setState to switch states and mark a repaint.
 */
public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 midlet;
    public static int tickCount;
    public static int mainState;
    public static Random random;
    public static int statusCode = 0;
    private static int[] menuItems = new int[6];
    private static int menuItemCount;
    public static int forcedMessageId = -1;
    private static boolean replayActive = false;
    /**
     * Replay interpolation counter: the camera target moves (5 - replayStep)/5 of the way from the
     * previous stored frame to the current one.
     */
    private static int replayStep = 5;
    private static int replayLastFrame;
    private static int replayColumn;
    private static int replayNextColumn;
    private static int replaySwitchFrame;
    public static int opponentType;
    public static int playMode;
    public static int ruleSet;
    public static int gameState;
    public static int tutorialMode;
    private static int stateTimer;
    public static int skillLevel = 2;
    public static int roundCount;
    private static int lastPlayer;
    public static int currentPlayer;
    public static int menuSelection;
    private static int spotX;
    private static int spotY;
    public static int currentStage;
    private static int successTimer;
    private static int failCount;
    private static int runLength;
    /**
     * Per-player counters interleaved in pairs, read as stats[k * 2 + currentPlayer]. Slots 2/3
     * count scoring shots, 6/7 balls potted, 8/9 fouls and 10/11 the longest run.
     */
    public static int[] stats;
    /**
     * A negative entry is read as groups not yet assigned; judgeShot and endShot test only index
     * 0.
     */
    private static int[] playerGroup = {0, 0};
    private static int aimAngle;
    public static int challengeResult;
    public static int score;
    public static byte[][] stageRatings;
    /**
     * Exact number of balls a challenge shot must pot, indexed by GameEngine.challengeIndex, so
     * that index must be 0..14 whenever this is read.
     */
    private static byte[] requiredPots = {1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1};
    public static byte[] stageOrder;
    public static boolean needsRepaint;
    private static int cameraPitch;
    private static int cameraYaw;
    private static int cameraDistance;
    private static int cameraMode;
    private static int lastCameraMode;
    private static int cameraHold;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int shotResult;
    private static int firstHitBall;
    private static int targetGroup;
    private static int pushOut;
    private static int foulGrace;
    private static int graceShots;
    private static boolean keyBallPotted;
    private static boolean breakPending;
    private static int lowestBall;
    private static int resultMarker;
    private static int pottedCount;
    private static int[] pottedBalls;
    private static int[][] ballData;
    private static int frameIndex;
    /**
     * Ring of 24 stored frames (index 0 wraps back to 23). Each ball takes three columns of
     * whole-unit coordinates, so ball n is at 3n..3n+2.
     */
    private static short[][] frames;
    private static int aiShotIndex;
    public static int[] aiShot;
    private static int cameraAuto;
    private static int[][] cameraPresets;

    /**
     * Puts ball 5 back on the table at (spotX, spotY), moving only y until checkPlacement stops
     * returning 2. x is never changed.
     */
    private static void respotBall() {
        int x = spotX;
        int y = spotY;
        int attempt = 0;
        // slide the spot sideways, alternating directions, until the position is free
        while (checkPlacement(5, x, y) == 2) {
            attempt++;
            if ((attempt & 1) == 0) {
                // Offsets grow by one whole unit every two attempts: attempt 1 retries the spot
                // itself, then -1, +1, -2, +2 units (65536 per unit).
                y = spotY - (attempt >> 1 << 16);
            } else {
                y = spotY + (attempt >> 1 << 16);
            }
            // Keeps y within ±194 units (12713984 = 194 << 16) so the search cannot leave the
            // table.
            if (y < -12713984) {
                y = -12713984;
            }
            if (y > 12713984) {
                y = 12713984;
            }
        }
        // Only fields 0..16 are zeroed; the group in field 17 stays, so the ball keeps its
        // identity.
        for (int i = 0; i < 17; i++) {
            ballData[5][i] = 0;
        }
        ballData[5][0] = x;
        ballData[5][1] = y;
        ballData[5][21] = 1;
        // Rounds 16.16 fixed point to the nearest whole unit for the frame record, e.g. 98304
        // (1.5) + 32768 >> 16 = 2.
        frames[frameIndex][15] = (short) (ballData[5][0] + 32768 >> 16);
        frames[frameIndex][16] = (short) (ballData[5][1] + 32768 >> 16);
        frames[frameIndex][17] = (short) (ballData[5][2] + 32768 >> 16);
        frames[frameIndex][48] = 0;
    }

    /**
     * Returns 0 for a legal shot, 1 if no ball was hit, 2 for a wrong first ball, 3 for potting
     * the other group, 4 for potting ball 254, 5 for a losing key ball and 6 for a winning one. It
     * also rewrites 101 entries in pottedBalls and may change targetGroup, so call it once per
     * shot.
     */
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
            if (playerGroup[0] >= 0 && ballData[firstHitBall][17] != targetGroup) {
                // Group 101 counts as matching any target, so hitting it first is never a
                // wrong-ball foul.
                if (ballData[firstHitBall][17] != 101) {
                    result = 2;
                }
            } else if (playerGroup[0] < 0 && ballData[firstHitBall][17] == 255 && targetGroup != 255) {
                result = 2;
            }
            if (playMode == 1 || playMode == 2 && GameEngine.challengeIndex != 99) {
                targetGroup = 1;
            }
        }
        if (ruleSet != 0) {
            if (result == 0 && pottedCount == 0) {
                int touched = 0;
                // With nothing potted, a shot that leaves field 24 at zero on all 16 balls is a
                // foul.
                for (int i = 0; i < 16; i++) {
                    if (ballData[i][24] != 0) {
                        touched++;
                    }
                }
                if (touched == 0) {
                    result = 2;
                }
            }
            // A push-out cancels the fouls found so far; potting the other group or ball 254 in
            // the loop below can still raise the result.
            if (pushOut == 1) {
                result = 0;
            }
        }
        for (int i = 0; i < pottedCount; i++) {
            if (pottedBalls[i] == 101) {
                pottedBalls[i] = 1;
            }
            // The result < 4 guard keeps a 254 foul from being downgraded to 3 by a later ball in
            // the same list.
            if (result < 4 && ruleSet != 2 && playerGroup[0] >= 0 && pottedBalls[i] < 2 && pottedBalls[i] != targetGroup) {
                result = 3;
            }
            if (pottedBalls[i] == 254) {
                result = 4;
            }
            if (pottedBalls[i] == 255) {
                keyBallDown = 1;
            }
        }
        if (foulGrace != 0) {
            // Grace forgives a wrong-ball or wrong-group foul only on the first shot after it is
            // granted; graceShots counts shots taken while grace lasts.
            if (graceShots == 0 && (result == 2 || result == 3)) {
                result = 0;
            }
            graceShots++;
        }
        if (keyBallDown != 0) {
            // The key ball is a win only on an otherwise legal shot when it was the target, or in
            // rule set 2 outside a push-out; any other case loses 5 points.
            if (result == 0 && (targetGroup == 255 || ruleSet == 2 && pushOut == 0)) {
                result = 6;
                score += 5;
            } else {
                result = 5;
                score -= 5;
                resultMarker = -1;
            }
            if (ruleSet == 2 && ballData[firstHitBall][17] == targetGroup) {
                result = 6;
                if (keyBallPotted) {
                    score += 15;
                }
            }
        }
        return result;
    }

    /**
     * Settles the shot just played: updates run and potting stats, picks the next state and
     * decides whether the turn passes. The three top-level branches handle opponentType 3, normal
     * play and challenges.
     */
    private static void endShot() {
        if (opponentType == 3) {
            keyBallPotted = false;
            int scored = 0;
            for (int i = 0; i < pottedCount; i++) {
                if (playerGroup[0] >= 0 && pottedBalls[i] == targetGroup || playerGroup[0] < 0 && pottedBalls[i] < 254) {
                    scored++;
                }
            }
            if (scored != 0 && (ruleSet == 0 || ruleSet != 0 && pushOut == 0)) {
                runLength++;
                stats[2 + currentPlayer]++;
                stats[6 + currentPlayer] += scored;
            }
            if (ruleSet == 2 && lowestBall < 255) {
                int settled;
                // Repeats the scan until nothing changes because balls are not stored in number
                // order. For example, with lowestBall 3 and balls 3 and 4 off the table, it stops
                // at 5. Reaching 9 turns into 255, meaning no lowest ball remains.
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
                    keyBallPotted = true;
                }
            }
            if ((ruleSet == 2 || ruleSet == 1) && breakPending) {
                breakPending = false;
            }
            if (runLength > stats[10 + currentPlayer]) {
                stats[10 + currentPlayer] = runLength;
            }
            // A run ends on a shot that pots nothing or gives a nonzero result; the best run is
            // saved just before.
            if (pottedCount == 0 || result != 0) {
                runLength = 0;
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
                foulGrace = 0;
                graceShots = 0;
                stateTimer = 50;
                if (ruleSet == 2 || ruleSet == 1) {
                    pushOut = 0;
                }
                // Result 4 reracks and restarts at state 11 with a shorter 25-tick timer instead
                // of the end-of-game state 15.
                if (result == 4) {
                    rerack();
                    cameraMode = 0;
                    setState(11);
                    stateTimer = 25;
                    return;
                }
                setState(15);
                stateTimer = 50;
                return;
            }
            setState(0);
            return;
        }
        if (playMode != 1 && (playMode != 2 || opponentType == 0)) {
            int forced = 0;
            // keyBallPotted still holds the previous shot's state here; it is cleared only after
            // judging. Result 7 leads to state 14.
            if (ruleSet == 2 && keyBallPotted && firstHitBall != 1) {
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
                    } else if (playerGroup[0] >= 0 && pottedBalls[i] == targetGroup || playerGroup[0] < 0 && pottedBalls[i] < 254) {
                        scored++;
                    }
                }
                if (scored != 0) {
                    if (ruleSet == 0 || pushOut == 0) {
                        runLength++;
                        stats[2 + currentPlayer]++;
                        stats[6 + currentPlayer] += scored;
                    }
                } else if (keyBallPotted) {
                    int touched = 0;
                    for (int i = 1; i < 16; i++) {
                        if (ballData[i][24] != 0) {
                            touched++;
                        }
                    }
                    // After a key-ball pot, a shot that pots nothing and leaves field 24 set on
                    // fewer than 4 numbered balls is also forced to result 7.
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
                    keyBallPotted = false;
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
            if (ruleSet != 0 && result != 4 && breakPending) {
                breakPending = false;
            }
            if (result != 0) {
                stats[8 + currentPlayer]++;
                shotResult = result;
                foulGrace = 0;
                graceShots = 0;
                stateTimer = 50;
                if (result == 6) {
                    if (opponentType != 0 || opponentType == 0 && currentPlayer == 0) {
                        SoundManager.play(3, false);
                    }
                    setState(15);
                } else if (result == 7) {
                    setState(14);
                } else {
                    setState(13);
                }
                if (ruleSet != 0) {
                    keyBallPotted = false;
                    pushOut = 0;
                    return;
                }
            } else {
                setState(0);
                // The turn passes on an empty or push-out shot unless foul grace is active; the
                // grace is used up either way.
                if (ruleSet != 0 && pushOut == 1 || pottedCount == 0) {
                    if (foulGrace == 0) {
                        if (runLength > stats[10 + currentPlayer]) {
                            stats[10 + currentPlayer] = runLength;
                        }
                        runLength = 0;
                        currentPlayer ^= 1;
                    }
                    foulGrace = 0;
                    graceShots = 0;
                } else if (ruleSet == 0 && playerGroup[0] < 0 || ruleSet == 1 && playerGroup[0] < 0 && !keyBallPotted) {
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
                    // Exactly one group potted assigns it: groups 1 gives the shooter group 0,
                    // groups 2 gives group 1, and the opponent gets the other. Groups 3 needs a
                    // choice, and 0 leaves groups open.
                    if (groups != 1 && groups != 2) {
                        if (groups == 3) {
                            if (opponentType == 0 && currentPlayer == 1) {
                                // Bit 7 of a random int picks the group for the computer player.
                                int choice = random.nextInt() >> 7 & 1;
                                // Recounts the potted stat so only balls of the chosen group are
                                // credited.
                                for (int i = 0; i < pottedCount; i++) {
                                    if (pottedBalls[i] < 2) {
                                        stats[6 + currentPlayer]--;
                                    }
                                    if (pottedBalls[i] == choice) {
                                        stats[6 + currentPlayer]++;
                                    }
                                }
                                playerGroup[currentPlayer] = choice;
                                playerGroup[currentPlayer ^ 1] = choice ^ 1;
                                setState(0);
                            } else {
                                menuSelection = 0;
                                setState(27);
                                cameraMode = 0;
                            }
                        }
                    } else {
                        playerGroup[currentPlayer] = groups - 1;
                        playerGroup[currentPlayer ^ 1] = groups - 1 ^ 1;
                    }
                }
                if (ruleSet == 2) {
                    if (keyBallPotted) {
                        if (opponentType != 0 || currentPlayer != 1) {
                            menuSelection = 0;
                            setState(29);
                            cameraMode = 0;
                        }
                    } else if (pushOut == 1) {
                        if (opponentType == 0 && currentPlayer == 1) {
                            targetGroup = lowestBall;
                            computeAiShot(aiShot);
                            // A negative aiShotIndex after computeAiShot means the computer
                            // declines the push-out position and hands the turn back.
                            if (aiShotIndex < 0) {
                                stateTimer = 50;
                                lastPlayer = currentPlayer;
                                currentPlayer ^= 1;
                                menuSelection = 0;
                                setState(31);
                            }
                        } else {
                            menuSelection = 0;
                            setState(30);
                            cameraMode = 0;
                        }
                    }
                }
                if (ruleSet != 0) {
                    keyBallPotted = false;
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
            challengeResult = 1;
            stateTimer = 50;
            setState(22);
            return;
        }
        // Counts balls still to clear for the shooter. The key ball 255 counts except in challenge
        // type 2, where it counts only with index 99; 254 and 100 never count.
        int remaining = 0;
        for (int i = 1; i < 16; i++) {
            if (ballData[i][21] == 1 && ballData[i][17] != 254 && ballData[i][17] != 100 && (playerGroup[currentPlayer] < 0 || ballData[i][17] == playerGroup[currentPlayer]
                    || GameEngine.challengeType == 2 && GameEngine.challengeIndex == 99 && ballData[i][17] == 255 || GameEngine.challengeType != 2 && ballData[i][17] == 255)) {
                remaining++;
            }
        }
        // These challenges succeed only when exactly the required number of balls is potted in
        // this shot.
        if (GameEngine.challengeType == 1 || GameEngine.challengeType == 2 && GameEngine.challengeIndex != 99) {
            if (pottedCount != requiredPots[GameEngine.challengeIndex]) {
                remaining = 1;
            } else {
                remaining = 0;
            }
        }
        if (remaining == 0) {
            successTimer = 30;
            challengeResult = 2;
            if (GameEngine.challengeType != 1 && GameEngine.challengeType != 2 || tutorialMode != 1) {
                setState(23);
                return;
            }
            setState(41);
            return;
        }
        // Allows one retry: the first miss goes back to aiming, and the second ends the challenge
        // with challengeResult 1.
        if (failCount >= 1) {
            challengeResult = 1;
            stateTimer = 50;
            setState(22);
            return;
        }
        if (GameEngine.challengeType != 1 && GameEngine.challengeType != 2 || tutorialMode != 1) {
            setState(0);
        } else {
            setState(37);
        }
        failCount++;
    }

    private static void updateCamera() {
        // The condition reduces to gameState == 12; the 32 and 33 tests never change the outcome.
        if ((gameState == 12 || gameState == 32 || gameState == 33) && gameState == 12) {
            if (replayActive && cameraMode < 9) {
                cameraMode = 5;
                cameraPresets[cameraMode][0] = -100;
                // In replay, the orbiting preset yaw steps once per tick through 0..511; after <<
                // 3 below this covers a 4096-step circle.
                cameraPresets[cameraMode][1]++;
                if (cameraPresets[cameraMode][1] > 511) {
                    cameraPresets[cameraMode][1] = 0;
                }
                int previous;
                if ((previous = frameIndex - 1) < 0) {
                    previous = 23;
                }
                // interpolate the camera target between the previous and the current replay frame
                if (frameIndex != replayLastFrame) {
                    // Integer weight (5 - replayStep)/5: replayStep 5 gives the previous frame's
                    // target, 0 the current one, 3 gives 40% of the way.
                    cameraPresets[cameraMode][2] = frames[previous][replayColumn + 0] + (frames[frameIndex][replayColumn + 0] - frames[previous][replayColumn + 0]) * (5 - replayStep) / 5;
                    cameraPresets[cameraMode][3] = frames[previous][replayColumn + 1] + (frames[frameIndex][replayColumn + 1] - frames[previous][replayColumn + 1]) * (5 - replayStep) / 5;
                } else {
                    cameraPresets[cameraMode][2] = frames[frameIndex][replayColumn + 0];
                    cameraPresets[cameraMode][3] = frames[frameIndex][replayColumn + 1];
                }
                if (frameIndex == replaySwitchFrame) {
                    replayColumn = replayNextColumn;
                }
                cameraPresets[cameraMode][4] = 1966080;
            } else if (cameraHold > 0) {
                cameraHold--;
            } else if (cameraAuto == 1) {
                // Column 1 is the cue ball's stored y, so its sign picks preset 7 or 8, held for
                // 10 ticks before choosing again.
                if (frames[frameIndex][1] < 0) {
                    cameraMode = 7;
                    cameraHold = 10;
                } else {
                    cameraMode = 8;
                    cameraHold = 10;
                }
            }
        }
        // Presets are copied only when the mode changes, or every tick during replay because the
        // replay preset is edited in place.
        if (cameraMode != lastCameraMode || replayActive) {
            cameraPitch = cameraPresets[cameraMode][0] << 3;
            cameraYaw = cameraPresets[cameraMode][1] << 3;
            cameraTargetX = cameraPresets[cameraMode][2];
            cameraTargetY = cameraPresets[cameraMode][3];
            cameraDistance = cameraPresets[cameraMode][4];
            cameraYaw &= 0xfff;
            needsRepaint = true;
            lastCameraMode = cameraMode;
        }
        // Modes 1..4 ignore the preset target and follow the cue ball and aim angle on every call.
        if (cameraMode >= 1 && cameraMode <= 4) {
            cameraTargetX = ballData[0][0] >> 16;
            cameraTargetY = ballData[0][1] >> 16;
            cameraYaw = aimAngle;
        }
    }

    /**
     * Sets gameState and opens that state's dialog. Case 51 can recurse into state 16, and
     * needsRepaint is set after every call.
     */
    private static void setState(int state) {
        gameState = state;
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
                    if (opponentType == 0) {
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
                for (int i = 0; i < menuItemCount; i++) {
                    GameEngine.dialogArgs[100 + i] = 26 + menuItems[i];
                }
                // The dialog id is menuItemCount - 2, so at least two items must be present.
                GameEngine.showDialog(0 + (menuItemCount - 2));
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
                    if (stageOrder[i] == currentStage) {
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
                    int unused = 0;
                    int message;
                    // Ratings 0-2, 3-5 and above map to tiers 0, 1 and 2. Each tour owns 18
                    // messages and 3 pictures, offset by tourIndex.
                    switch (stageRatings[GameEngine.tourIndex][GameEngine.roundIndex]) {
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
                    if (challengeResult == 2) {
                        if (GameEngine.challengeIndex == 99) {
                            message = 10;
                            if (GameEngine.roundIndex == 6) {
                                message = 16;
                            }
                        } else {
                            message += 3;
                        }
                    } else if (challengeResult == 1) {
                        if (GameEngine.challengeIndex == 99) {
                            message = 11;
                            if (GameEngine.roundIndex == 6) {
                                message = 17;
                            }
                        } else {
                            // -1 means no dialog: a failed ordinary challenge resets and returns
                            // straight to the menu state 16.
                            message = -1;
                        }
                    } else if (GameEngine.challengeIndex == 99) {
                        if (GameEngine.roundIndex == 6) {
                            message += 12;
                            if (message != 12) {
                                // Math.abs keeps the remainder in 0..2, so tiers 1 and 2 get
                                // message 13, 14 or 15 at random and tier 0 keeps 12.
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
                        int picture = GameEngine.tourIndex * 3;
                        if (GameEngine.roundIndex == 6) {
                            picture += 2;
                        } else if (GameEngine.challengeIndex != 99) {
                            picture++;
                        }
                        GameEngine.dialogArgs[121] = picture;
                        if (forcedMessageId != -1) {
                            GameEngine.dialogArgs[120] = forcedMessageId;
                        } else {
                            GameEngine.dialogArgs[120] = message + GameEngine.tourIndex * 18;
                        }
                        GameEngine.showDialog(14);
                        break;
                    }
                    resetChallenge();
                    setState(16);
                    break;
                }
            default:
                break;
        }
        needsRepaint = true;
    }
}
