package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable
{    
    public static Pool3 pool;
    public static GameEngine engine;
    public static Thread gameThread;
    
    private static Image tableImage;
    
    public static int counter;

    public static Random random;
    
    public static int frame = 0;
    
    private static short[] cushionSegments;
    private static int[] angleTable;
    
    private static byte ballCount;
    
    private static short[] pocketPositions;    
    private static byte pocketCount;
    
    public static int matchType;
    
    public static int ballSet;
    
    public static int sequenceStep;
    public static int difficulty = 2;
    
    private static boolean ballsSettled;
    
    private static int targetGroup;
    private static boolean breakPhase;
    
    private static int[][] ballData;
    
    private static int currentFrame;
    
    private static short[][] animFrames;
    private static int[] cornerPoints;
    
    private static int bestScore;
    private static int bestDistance;
    private static int bestSpin;
    private static int aimHeading;
    private static int bestBall;
    private static int aimBall;
    private static int aimX;
    private static int aimY;
    private static int lastPocket;
    
    public static int[] cueStrikeData;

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
            // Offsets are cut to whole units (>>16) or 1/64 units (>>10) before squaring so the
            // sums fit in an int: a 200-unit offset becomes 12800 after >>10 and squares to
            // 163840000, while the raw 16.16 value would overflow.
            targetDistance2 = (toTargetX >> 16) * (toTargetX >> 16) + (toTargetY >> 16) * (toTargetY >> 16);
            dotProduct = (fromBallX >> 10) * (toTargetX >> 10) + (fromBallY >> 10) * (toTargetY >> 10);
            int dist = MathUtil.sqrt((toTargetX >> 10) * (toTargetX >> 10) + (toTargetY >> 10) * (toTargetY >> 10));
            // dist is the length in 1/1024 units, so (v*64)/(|v|/1024) makes dx, dy the unit
            // direction scaled by 65536. dx * 48 >> 2 is then 12 units, the same centre spacing
            // probePosition treats as touching.
            int dx = (toTargetX << 6) / dist;
            int dy = (toTargetY << 6) / dist;
            // Point where the cue ball has to hit the object ball
            int holeX = ballData[ballIdx][0] - (dx * 48 >> 2);
            int holeY = ballData[ballIdx][1] - (dy * 48 >> 2);

            // A positive dotProduct means the cue ball sits behind the object ball as seen from
            // the target, a cut under 90 degrees; only then is the cue path checked.
            if (dotProduct > 0 && (blockResult = isPathBlocked(ballIdx, ballData[0][0], ballData[0][1], holeX, holeY, true, true)) == 0) {
                distance2 = (fromBallX >> 16) * (fromBallX >> 16) + (fromBallY >> 16) * (fromBallY >> 16);
                int cueDist = MathUtil.sqrt((fromBallX >> 10) * (fromBallX >> 10) + (fromBallY >> 10) * (fromBallY >> 10));
                dotProduct = ((fromBallX << 6) / cueDist >> 8) * (dx >> 8) + ((fromBallY << 6) / cueDist >> 8) * (dy >> 8);
                heading = MathUtil.atan2(-(holeX - ballData[0][0] >> 8), holeY - ballData[0][1] >> 8);
                valid = true;
            }

            // Banks are tried only when shotData[6] is non-zero and the direct shot failed because
            // the cut was too thin or the cue path check returned 1; other results skip them.
            if ((dotProduct <= 0 || blockResult == 1) && shotData[6] != 0) {
                // Check bank shots
                int cornerCount = countPaths(holeX, holeY);
                dotProduct = 0;
                for (int ci = 0; ci < cornerCount; ci++) {
                    dotProduct = 0;
                    int cornerBlock;
                    if ((cornerBlock = isPathBlocked(ballIdx, ballData[0][0], ballData[0][1],
                            cornerPoints[ci * 2 + 0], cornerPoints[ci * 2 + 1], false, false)) == 0) {
                        int cx = holeX - cornerPoints[ci * 2 + 0];
                        int cy = holeY - cornerPoints[ci * 2 + 1];
                        int cornerDist = MathUtil.sqrt((cx >> 10) * (cx >> 10) + (cy >> 10) * (cy >> 10));
                        if ((dotProduct = ((cx << 6) / cornerDist >> 8) * (dx >> 8) + ((cy << 6) / cornerDist >> 8) * (dy >> 8)) > 0) {
                            cornerBlock = isPathBlocked(ballIdx, cornerPoints[ci * 2 + 0], cornerPoints[ci * 2 + 1], holeX, holeY, true, false);
                        }
                    }
                    if (dotProduct > 0 && cornerBlock == 0) {
                        int bx = cornerPoints[ci * 2 + 0] - ballData[0][0];
                        int by = cornerPoints[ci * 2 + 1] - ballData[0][1];
                        heading = MathUtil.atan2(-(bx >> 8), by >> 8) & 0xfff;
                        int bankDist = MathUtil.sqrt((bx >> 16) * (bx >> 16) + (by >> 16) * (by >> 16));
                        int cx2 = ballData[ballIdx][0] - cornerPoints[ci * 2 + 0];
                        int cy2 = ballData[ballIdx][1] - cornerPoints[ci * 2 + 1];
                        // The two legs are summed in whole units and squared, so bestDistance
                        // keeps the same squared scale as a direct shot.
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
            // Lower is better. 65536 - dotProduct is 0 for a dead-straight shot and 65536 for a
            // 90-degree cut, because dotProduct is a cosine scaled by 65536; a bank adds 48000. So
            // a direct shot with cosine 0.2 (about 13107) scores about 52429 and loses to a
            // perfectly aligned bank at 48000. The random term spans shotData[7], e.g. 1000 gives
            // -500..499, so shotData[7] must not be zero.
            penaltyValue = 65536 - dotProduct + pocketed * 48000 + ((random.nextInt() & 0xffff) % shotData[7] - shotData[7] / 2);
        }
        if (penaltyValue < bestScore) {
            bestScore = penaltyValue;
            aimHeading = heading;
            bestBall = ballIdx;
            aimBall = pocketIdx;
            aimX = targetX;
            aimY = targetY;
            bestDistance = distance2;
            bestSpin = targetDistance2;
        }
    }

    /**
     * A ball whose centre lies within 12 either side of the line and between the two balls blocks
     * it; the aim then shifts 10 units sideways, away from the blocker, and is tested once more. A
     * clear result overwrites the best fields with 65536, so the last clear ball in index order is
     * kept.
     */
    private static void evaluateBankShot(int ballIdx) {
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
            int adjY = ballData[ballIdx][1] - angleOffset * (sinH << 8) - ballData[0][1] >> 8;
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

        // Any findWallHit result other than -1 counts as blocked.
        if (findWallHit(ballData[0][0], ballData[0][1], ballData[ballIdx][0], ballData[ballIdx][1],
                cosLookup(-finalHeading), sinLookup(-finalHeading), -1, true) != -1) {
            blocked = true;
        }

        if (!blocked) {
            bestScore = 65536;
            aimHeading = finalHeading;
            bestBall = ballIdx;
            aimBall = -1;
            bestDistance = dist2D;
            bestSpin = 0;
        }
    }

    /**
     * Keeps the first cushion point where no other ball lies within 12 of either leg; with no
     * points, blocked stays true and nothing is stored.
     */
    private static void evaluateCushionShot(int ballIdx) {
        int heading = 0;
        int dist = 0;
        boolean blocked = true;
        int cushionCount = countPaths(ballData[ballIdx][0], ballData[ballIdx][1]);

        for (int ci = 0; ci < cushionCount; ci++) {
            blocked = false;
            // First leg: cue ball to the cushion point
            int relX = cornerPoints[ci * 2 + 0] - ballData[0][0] >> 8;
            int relY = cornerPoints[ci * 2 + 1] - ballData[0][1] >> 8;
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
                relX = ballData[ballIdx][0] - cornerPoints[ci * 2 + 0] >> 8;
                relY = ballData[ballIdx][1] - cornerPoints[ci * 2 + 1] >> 8;
                heading2 = MathUtil.atan2(-relX, relY) & 0xfff;
                int sinH2 = sinLookup(heading2) >> 8;
                int cosH2 = cosLookup(heading2) >> 8;
                dotVal = -relX * sinH2 + relY * cosH2 >> 16;

                for (int i = 1; i < 16; i++) {
                    if (ballData[i][21] == 1 && i != ballIdx) {
                        int tx = ballData[i][0] - cornerPoints[ci * 2 + 0] >> 8;
                        int ty = ballData[i][1] - cornerPoints[ci * 2 + 1] >> 8;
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
                int cx = cornerPoints[ci * 2 + 0] - ballData[0][0];
                int cy = cornerPoints[ci * 2 + 1] - ballData[0][1];
                heading = MathUtil.atan2(-(cx >> 8), cy >> 8) & 0xfff;
                int bankDist = MathUtil.sqrt((cx >> 16) * (cx >> 16) + (cy >> 16) * (cy >> 16));
                int dx2 = ballData[ballIdx][0] - cornerPoints[ci * 2 + 0];
                int dy2 = ballData[ballIdx][1] - cornerPoints[ci * 2 + 1];
                bankDist += MathUtil.sqrt((dx2 >> 16) * (dx2 >> 16) + (dy2 >> 16) * (dy2 >> 16));
                dist = bankDist * bankDist;
                break;
            }
        }

        if (!blocked) {
            bestScore = 65536;
            aimHeading = heading;
            bestBall = ballIdx;
            aimBall = -1;
            bestDistance = dist;
            bestSpin = 0;
        }
    }

    /**
     * With ballSet 0 or 1 the target is ball 4 once lastPocket is non-zero, else ball 6; other
     * sets target ball 1. The score is never positive. Returns false only when a wall is in the
     * way, so chooseShot goes on with the normal search.
     */
    private static boolean tryCueBallShot() {
        int targetCueBall;
        if (ballSet != 0 && ballSet != 1) {
            targetCueBall = 1;
        } else {
            targetCueBall = lastPocket != 0 ? 4 : 6;
        }

        int xDiff = ballData[targetCueBall][0] - ballData[0][0];
        int zDiff = ballData[targetCueBall][1] - ballData[0][1];
        int dist2 = (xDiff >> 16) * (xDiff >> 16) + (zDiff >> 16) * (zDiff >> 16);

        int score;
        if (targetCueBall == 4) {
            score = ballData[0][0] <= ballData[4][0] ? -xDiff : 0;
        } else {
            score = ballData[0][0] >= ballData[targetCueBall][0] ? -(-xDiff) : 0;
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
            aimBall = -1;
            bestDistance = dist2;
            bestSpin = 0;
        }

        return true;
    }

    /**
     * Stages run in order, each later one only while bestBall is still -1: a fixed target from
     * tryCueBallShot, direct pocket shots, a straight hit on an allowed ball, then cushion routes
     * if shotData[5] is non-zero. Returns -1 when nothing was found.
     */
    private static int chooseShot(int[] shotData) {
        bestScore = Integer.MAX_VALUE;
        bestBall = -1;

        if (matchType != 1 && ballsSettled && tryCueBallShot()) {
            return bestBall;
        }

        int grp = targetGroup;
        for (int i = 1; i < 16; i++) {
            // A negative targetGroup allows every ball whose group field is not 255; otherwise
            // only that group. Only balls with index 21 equal to 1 are considered.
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
                    evaluateBankShot(i);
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
            int moveDist = roll > threshold - 10 ? 4 : 8;
            if ((random.nextInt() & 1) != 0) {
                aimHeading = aimHeading - moveDist & 0xfff;
            } else {
                aimHeading = aimHeading + moveDist & 0xfff;
            }
        }

        if (bestBall < 0) {
            bestScore = 65536;
            bestBall = -1;
            aimBall = -1;
            bestDistance = 200;
            bestSpin = 0;
        }

        return bestBall;
    }

    /**
     * ballsSettled puts the cue ball at x = -42 or +42, z = -100. Otherwise every free grid spot
     * is scored with chooseShot and the lowest wins; with none free the defaults stay. The aim
     * fields end up from the last spot tested, not the chosen one.
     */
    private static void placeCueBall() {
        int bestX, bestZ;
        if (ballsSettled) {
            bestX = (random.nextInt() & 1) * 42 * 2 - 42 << 16;
            bestZ = -6553600;
        } else {
            int bestVal = Integer.MAX_VALUE;
            int xSteps;
            int zSteps;
            int zOffset;

            if (breakPhase) {
                xSteps = cueStrikeData[0] + 1;
                zSteps = cueStrikeData[1];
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
                        // cueStrikeData[0] must be non-zero; rows are 12 apart.
                        testX = 152 * x / cueStrikeData[0] - 100 + 24 << 16;
                        testZ = zOffset + (12 * z - 12 * (cueStrikeData[1] >> 1) << 16);
                    } else {
                        // Open-table grid: x = -88, -44, 0, 44 and z from -188 to 156 units over
                        // 12 rows.
                        testX = 176 * x / xSteps - 100 + 12 << 16;
                        testZ = zOffset + (376 * z / zSteps - 200 + 12 << 16);
                    }

                    if (probePosition(0, testX, testZ) == 0) {
                        ballData[0][0] = testX;
                        ballData[0][1] = testZ;
                        // The same array is passed as shot parameters, so its indices 2, 3, 5, 6,
                        // 7 are read here too.
                        chooseShot(cueStrikeData);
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
        // -6553600 is -100 in 16.16. With ballSet 0 the point is pulled onto the circle of radius
        // 42 (1764 is 42 squared), e.g. (60, -100) becomes (42, -100). A spot that is not free
        // leaves the ball unmoved.
        if (breakPhase && targetZ > -6553600) {
            targetZ = -6553600;
        }
        if (ballSet == 0) {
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
        int segLimit = ballCount << 2;

        // Each segment is four shorts x0,z0,x1,z1 in whole units, with slope and offset in
        // angleTable at the same index; this finds the nearest segment on the smaller-x side and
        // the nearest on the smaller-z side.
        for (int i = 0; i < segLimit; i += 4) {
            int distance;

            if ((worldZ >= cushionSegments[i + 1] && worldZ < cushionSegments[i + 3])
                || (worldZ < cushionSegments[i + 1] && worldZ >= cushionSegments[i + 3])) {
                if (angleTable[i] == 0) {
                    distance = cushionSegments[i];
                } else {
                    distance = (worldZ - angleTable[i + 1] << 16) / angleTable[i];
                }
                if (distance <= worldX && worldX - distance < bestDiffL) {
                    bestDiffL = worldX - distance;
                    bestSegIdxL = i;
                }
            }

            if ((worldX >= cushionSegments[i] && worldX < cushionSegments[i + 2])
                || (worldX < cushionSegments[i] && worldX >= cushionSegments[i + 2])) {
                distance = (worldX * angleTable[i] >> 16) + angleTable[i + 1];
                if (distance <= worldZ && worldZ - distance < bestDiffT) {
                    bestDiffT = worldZ - distance;
                    bestSegIdxT = i;
                }
            }
        }

        int pocketLimit = pocketCount * 2;

        for (int i = 0; i < pocketLimit; i += 2) {
            // 1638400 is 1280 squared in 1/64 units, a radius of 20; this test runs before the
            // cushion result.
            int dx = x - (pocketPositions[i] << 16) >> 10;
            int dz = z - (pocketPositions[i + 1] << 16) >> 10;
            if (dx * dx + dz * dz <= 1638400) {
                return 1;
            }

            int offX = worldX - pocketPositions[i];
            int offZ = worldZ - pocketPositions[i + 1];
            // Near a pocket's line, -2 stands in for a missing cushion so the point is not
            // reported off the table.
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

        // A positive flag at +2 or +3 on the nearest segment also gives 1.
        if (bestSegIdxL > -1 && angleTable[bestSegIdxL + 2] > 0) {
            return 1;
        }

        if (bestSegIdxT > -1 && angleTable[bestSegIdxT + 3] > 0) {
            return 1;
        }

        for (int i = 0; i < 16; i++) {
            if (i != excludeIdx && ballData[i][21] == 1) {
                int dx = x - ballData[i][0] >> 10;
                int dz = z - ballData[i][1] >> 10;
                // 589824 is 768 squared, 12 units in 1/64 units. excludeIdx is skipped so the ball
                // being placed does not hit itself.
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
            // x offsets tried are 1, 0, 2, 0, 3, ... up to 93; at i == 188 the row moves 12 units
            // toward -z and i restarts.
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
        // Adding 32768 rounds to the nearest whole unit before >>16.
        animFrames[currentFrame][0] = (short) (ballData[0][0] + 32768 >> 16);
        animFrames[currentFrame][1] = (short) (ballData[0][1] + 32768 >> 16);
        animFrames[currentFrame][2] = (short) (ballData[0][2] + 32768 >> 16);
        animFrames[currentFrame][48] = 0;
    }
}
