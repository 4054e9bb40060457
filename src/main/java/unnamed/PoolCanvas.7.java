package unnamed;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Canvas;

/**
 * Holds the static table simulation state; positions and velocities are 16.16 fixed point.
 */
public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 pool;
    public static int frame = 0;
    private static int[] angleTable;
    private static int hitX, hitY;
    private static short[] pocketPositions;
    private static byte pocketCount;
    private static boolean aiming = false;
    private static int lastHitIndex, targetSlot, replayBall, contactIndex, cushionHits;
    public static int gameType = -1;
    public static int x;

    private static int[] prevPositions = new int[32];
    private static short[] collisionBuffer;
    private static int dataPos;
    private static int animState;
    private static int aimCounter;
    private static boolean ballsSettled;
    private static int activeIndex;
    private static boolean cueSpinEnabled;
    private static int expectedBall;
    private static int ballTotalCount;
    private static int[] ballStates2;
    /**
     * Each of the 16 balls has [0..2] position, [3..5] velocity per frame, [6..8] sub-step
     * displacement, [11..13] sub-step start, [17] kind, [21] state (0 out, 1 in play, 2 sinking)
     * and [22] nonzero while moving.
     */
    private static int[][] ballData;
    private static int frameIndex;
    private static short[][] animFrames;
    private static int animTrigger;

    // Advances the ball simulation, storing positions in the recording buffer and the animation frames
    private static void stepPhysics() {
        // targetSlot is an offset into a frame's x, y, z triples, so dividing by 3 gives the ball
        // index.
        int targetIdx = targetSlot / 3;

        // Buffer empty: write the starting position of every ball
        if (dataPos == 0) {
            int slot = 0;
            for (int b = 0; b < 16; b++) {
                int[] ball = ballData[b];
                // prevPositions keeps whole-unit x, y pairs at b * 2, for delta encoding.
                prevPositions[b << 1] = ball[0] >> 16;
                prevPositions[(b << 1) + 1] = ball[1] >> 16;
                // Each ball's record holds x, or the marker MIN_VALUE + 128 for a ball out of
                // play, then y, then z for ball 0 and kinds 100 and 101 only. The frame ends with
                // animState and the MIN_VALUE + 129 terminator.
                if (ball[21] != 0) collisionBuffer[slot] = (short) (ball[0] >> 16);
                else collisionBuffer[slot] = Short.MIN_VALUE + 128;
                collisionBuffer[++slot] = (short) (ball[1] >> 16);
                slot++;
                if (b == 0 || ballData[b][17] == 100 || ballData[b][17] == 101) {
                    collisionBuffer[slot] = (short) (ball[2] >> 16);
                    slot++;
                }
            }
            collisionBuffer[slot] = (short) animState;
            // dataPos points at the terminator, so the next frame overwrites it.
            dataPos = slot + 1;
            collisionBuffer[dataPos] = Short.MIN_VALUE + 129;
        }

        int steps = 0, stepIdx, ballA, hitType;
        // On the first call (frameIndex negative) the loop runs 21 frames; otherwise it runs one.
        // When aiming, the current positions are first stored in the next frame.
        if (frameIndex < 0) {
            steps = 20;
            if (aiming) {
                frameIndex++;
                if (frameIndex == 24) frameIndex = 0;
                animFrames[frameIndex][48] = 0;
                for (stepIdx = 0; stepIdx < 16; stepIdx++) {
                    if (ballData[stepIdx][21] == 0 && ballData[stepIdx][17] != 100) continue;
                    // Adding 32768 before >> 16 rounds to the nearest whole unit.
                    animFrames[frameIndex][stepIdx * 3] = (short) (ballData[stepIdx][0] + 32768 >> 16);
                    animFrames[frameIndex][stepIdx * 3 + 1] = (short) (ballData[stepIdx][1] + 32768 >> 16);
                    animFrames[frameIndex][stepIdx * 3 + 2] = (short) (ballData[stepIdx][2] + 32768 >> 16);
                }
            }
        }

        while (steps >= 0) {
            steps--;
            frameIndex++;
            if (frameIndex == 24) frameIndex = 0;
            // animFrames is a ring of 24 frames. Slot 48 is the frame's event flag: 0 for none, 1
            // for a pocketed ball, 2 for a ball removed at a wall.
            animFrames[frameIndex][48] = 0;

            for (byte sub = 3; sub >= 0; sub--) {
                for (ballA = 0; ballA < 16; ballA++) {
                    int[] ball = ballData[ballA];

                    // In state 2, z holds a raw depth, not 16.16. It starts at -6 and drops by 1
                    // per sub-step, so after 7 sub-steps it passes -12 and the ball leaves play.
                    if (ball[21] == 2) {
                        ball[2]--;
                        if (ball[2] < -12) {
                            ball[2] = 0;
                            ball[21] = 0;
                        }
                    }

                    if (ball[21] == 1) {
                        // Each sub-step moves a quarter of the frame velocity, with the low 8 bits
                        // dropped, so four sub-steps cover one frame. [11..13] keep the start
                        // point for rewinding and wall tests.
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
                            // While aiming, lastHitIndex marks the first frame the target ball is
                            // on the floor and not rising.
                            if (ballA == targetIdx && aiming && lastHitIndex == -1 && ball[2] <= 0 && ball[5] <= 0)
                                lastHitIndex = frameIndex;
                            // This clamps the ball to the floor and stops vertical motion; [8]
                            // becomes the displacement actually made.
                            if (ball[2] < 0) {
                                ball[2] = 0;
                                ball[5] = 0;
                                ball[8] = ball[2] - ball[13];
                            }

                            for (stepIdx = 0; stepIdx < pocketCount * 2; stepIdx += 2) {
                                // Shifting a 16.16 difference right by 10 leaves units of 1/64. So
                                // 3211264 = 1792² is 28 units, 802816 = 896² is 14 units and
                                // 589824 = 768² is 12 units.
                                int dx = ball[0] - (pocketPositions[stepIdx] << 16) >> 10;
                                int dy = ball[1] - (pocketPositions[stepIdx + 1] << 16) >> 10;
                                int dist = dx * dx + dy * dy;

                                // A ball within 28 units and moving toward the pocket on both axes
                                // starts the pocket animation, unless animState is already 9 or
                                // more.
                                if (dist < 3211264 && !(animState >= 9) && (ball[3] >= 0 && dx < 0 || ball[3] < 0 && dx > 0) && (ball[4] >= 0 && dy < 0 || ball[4] < 0 && dy > 0)) {
                                    animState = 9 + (stepIdx >> 1);
                                    aimCounter = 34;
                                }

                                if (dist < 802816) {
                                    if (gameType == 3) {
                                        // Under gameType 3 the ball is parked 12 units from the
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

                                    animFrames[frameIndex][48] = 1;
                                    // ballStates2 lists the [17] value of each ball in the order
                                    // it leaves play.
                                    ballStates2[ballTotalCount] = ball[17];
                                    ballTotalCount++;

                                    if (ball[17] == 255) expectedBall = stepIdx >> 1;

                                    // Sinking starts at raw depth -6.
                                    ball[21] = 2;
                                    ball[2] = -6;
                                    ball[22] = 0;
                                    animState = 9 + (stepIdx >> 1);
                                    aimCounter = 34;
                                    ballsSettled = false;

                                    if (aiming) lastHitIndex = frameIndex;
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
                                // Dividing by the larger displacement component keeps precision
                                // and avoids a near-zero divisor. The result is how far past the
                                // wall point the ball went, as an 11-bit fraction of the sub-step,
                                // then widened to 16 bits and capped at 65536.
                                if (Math.abs(ball[7]) > Math.abs(ball[6]))
                                    hi = (ball[1] - (hitY << 16) << 11) / ball[7];
                                else hi = (ball[0] - (hitX << 16) << 11) / ball[6];
                                // A zero rewind is raised to 1 so a contact exactly at the end of
                                // the sub-step still counts.
                                if (hi == 0) hi = 1;
                                if (hi < 0) hi = -hi;
                                if ((hi <<= 5) > 65536) hi = 65536;
                                // A larger rewind means an earlier contact, so the largest one
                                // wins.
                                if (hi > bestHit) {
                                    bestHit = hi;
                                    candBall = ballA;
                                    candType = 0;
                                    candWall = colTime;
                                }
                            }
                        }

                        // Each pair is checked once. It is skipped if neither ball moves, the
                        // partner is not in play, or this ball is kind 100.
                        for (int checkBall = ballA + 1; checkBall < 16; checkBall++) {
                            if ((ball[22] + ballData[checkBall][22] == 0) || ballData[checkBall][21] != 1 || ball[17] == 100)
                                continue;

                            // Below height 36 (2359296), the cue ball checks a kind-100 ball in x
                            // and y only.
                            boolean cueBallMode = ballA == 0 && ballData[checkBall][17] == 100 && ball[2] < 2359296;

                            // A y gap of 12 units or more cannot touch, so the pair is skipped.
                            if (!((bY = ball[1] - ballData[checkBall][1] >> 10) < 768 && bY > -768))
                                continue;

                            // Other balls, except kind 101, test distance in x and y only. The cue
                            // ball and kind 101 also use height, unless cueBallMode applies.
                            if (ballA != 0 && ballData[ballA][17] != 101) {
                                bX = ball[0] - ballData[checkBall][0] >> 10;

                                if (bX * bX + bY * bY >= 589824)
                                    continue;

                                // Binary search over the rewind fraction mid in 0..2048, where
                                // 2048 is the whole sub-step. lo keeps a fraction that still
                                // overlaps and hi2 one that separates, so hi2 ends as the smallest
                                // tested rewind that separates the pair, after about 11 halvings.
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
                                // activeIndex keeps the first ball the cue ball comes within reach
                                // of.
                                if (!(activeIndex >= 0))
                                    activeIndex = checkBall;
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

                            // Every moving ball is rewound by the same fraction; bestHit >> 5
                            // turns the 16-bit rewind back into 11 bits. The shrunken displacement
                            // limits the next search pass to the part already travelled, so the
                            // loop settles on the earliest contact.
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
                    // A wall hit above height 12 (786432) takes the ball out of play instead of
                    // bouncing it. It flags the frame with 2 and cancels the collision.
                    if (!(hitType != 0 || !(ballData[hitBall][2] > 786432))) {
                        animFrames[frameIndex][48] = 2;
                        ballStates2[ballTotalCount] = ballData[hitBall][17];
                        ballTotalCount++;
                        ballData[hitBall][21] = 0;
                        ballsSettled = false;
                        hitType = -1;

                        if (hitBall == targetIdx && aiming && lastHitIndex == -1)
                            lastHitIndex = frameIndex - 1;

                    }

                    switch (hitType) {
                        case 0 -> {
                            // This is the same test as cueSpinEnabled || activeIndex >= 0.
                            if (cueSpinEnabled || !cueSpinEnabled && activeIndex >= 0)
                                ballData[hitBall][24] = 1;

                            // Reflect the velocity off the wall normal and damp it
                            long unitX = angleTable[bestWall + 2];
                            long unitY = angleTable[bestWall + 3];
                            // dot is 2(v·n) in 16.16, so the next two lines give v − 2(v·n)n.
                            long dot = (ballData[hitBall][3] * unitX >> 16) + (ballData[hitBall][4] * unitY >> 16) << 1;
                            ballData[hitBall][3] = (int) (ballData[hitBall][3] - (unitX * dot >> 16));
                            ballData[hitBall][4] = (int) (ballData[hitBall][4] - (unitY * dot >> 16));
                            // Multiplying by 54 >> 6 keeps 54/64, about 84%, of the speed.
                            ballData[hitBall][3] = ballData[hitBall][3] * 54 >> 6;
                            ballData[hitBall][4] = ballData[hitBall][4] * 54 >> 6;
                        }
                        case 4 -> {
                            int partner = bestPartner;

                            // Dividing the separation by 12, the contact distance, gives a 16.16
                            // unit normal. impulse is the relative velocity along it, and the
                            // paired shifts together make a >> 16.
                            int ux = (ballData[hitBall][0] - ballData[partner][0]) / 12;
                            int uy = (ballData[hitBall][1] - ballData[partner][1]) / 12;
                            int uz = (ballData[hitBall][2] - ballData[partner][2]) / 12;

                            int dvx = ballData[hitBall][3] - ballData[partner][3];
                            int dvy = ballData[hitBall][4] - ballData[partner][4];
                            int dvz = ballData[hitBall][5] - ballData[partner][5];
                            // A relative speed squared of at least 128, after scaling down by
                            // 2^32, clears ballsSettled.
                            if (ballsSettled && (dvx >> 8) * (dvx >> 8) + (dvy >> 8) * (dvy >> 8) + (dvz >> 8) * (dvz >> 8) >> 16 >= 128)
                                ballsSettled = false;

                            int impulse = (ux >> 4) * (dvx >> 4) + (uy >> 4) * (dvy >> 4) + (uz >> 4) * (dvz >> 4) >> 8;

                            // Equal and opposite transfers along the normal are made in x and y
                            // only; z velocity is left alone.
                            ballData[partner][3] += (ux >> 4) * (impulse >> 4) >> 8;
                            ballData[partner][4] += (uy >> 4) * (impulse >> 4) >> 8;

                            if (ballData[partner][17] != 100) {
                                ballData[partner][22] = 1;
                                if (!(hitBall != 0 || !(activeIndex < 0)))
                                    activeIndex = ballData[partner][17];
                            } else if (ballData[partner][17] == 100) {
                                ballData[partner][21] = 0;
                                // A struck kind-100 ball leaves play and [5] takes |vx| + |vy|.
                                // Below 2228224 (34 units) it rests at height 2, otherwise at
                                // height 1.
                                ballData[partner][5] = Math.abs(ballData[partner][3]) + Math.abs(ballData[partner][4]);
                                if (ballData[partner][5] < 2228224) {
                                    ballsSettled = true;
                                    ballData[partner][2] = 131072;
                                } else {
                                    if (!(activeIndex >= 0)) {
                                        activeIndex = 100;
                                    }
                                    ballData[partner][2] = 65536;
                                }

                                // Resting kind-101 balls at exactly the same x and y start moving
                                // at a quarter of this ball's velocity.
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

                            // A kind-100 striker leaves play at height 1.5 (98304).
                            if (ballData[hitBall][17] != 100)
                                ballData[hitBall][22] = 1;
                            else {
                                ballData[hitBall][21] = 0;
                                ballData[hitBall][2] = 98304;
                            }

                            // replayBall stores the triple offset (index × 3), in the same form as
                            // targetSlot.
                            if (hitBall == 0 && ballData[partner][17] == 101) {
                                replayBall = partner * 3;
                                contactIndex = frameIndex;
                            }
                        }
                        default -> {
                        }
                    }

                    // After a contact, the cue ball's pending spin [14], [15] is added once along
                    // [9], [10] and its perpendicular, scaled by 1/64, then cleared.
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
            // Recording stops once the next frame could pass 2800 words; positions are still
            // tracked.
            if (dataPos + 15 + 2 + cushionHits * 2 >= 2800) canRecord = false;

            animTrigger = 0;
            for (ballA = 0; ballA < 16; ballA++) {
                int[] ball = ballData[ballA];
                if (canRecord) {
                    if (ball[21] == 0 && ball[17] != 100) {
                        collisionBuffer[dataPos] = Short.MIN_VALUE + 128;
                    } else {
                        int dx = (ball[0] >> 16) - prevPositions[ballA << 1];
                        int dy = (ball[1] >> 16) - prevPositions[(ballA << 1) + 1];
                        // The delta is packed as low byte x and high byte y, in whole units, two's
                        // complement. For example, dx = -1 and dy = 2 give 0x02FF. A step outside
                        // -128..127 wraps.
                        collisionBuffer[dataPos] = (short) ((dx & 255) << 0 | (dy & 255) << 8);
                    }
                    dataPos++;

                    // Height is recorded only for ball 0 and kinds 100 and 101, matching the
                    // starting record.
                    if (!(ballA != 0 && ball[17] != 100 && ball[17] != 101)) {
                        collisionBuffer[dataPos] = (short) (ball[2] >> 16);
                        dataPos++;
                    }
                }

                prevPositions[ballA << 1] = ball[0] >> 16;
                prevPositions[(ballA << 1) + 1] = ball[1] >> 16;

                if (ball[21] == 0 && ball[17] != 100) {
                    // Short.MIN_VALUE in the x slot marks a ball not drawn.
                    animFrames[frameIndex][ballA * 3] = Short.MIN_VALUE;
                } else {
                    animFrames[frameIndex][ballA * 3] = (short) (ball[0] + 32768 >> 16);
                    animFrames[frameIndex][ballA * 3 + 1] = (short) (ball[1] + 32768 >> 16);
                    // Negative z is the raw sink depth and is copied unscaled.
                    if (ball[2] < 0) {
                        animFrames[frameIndex][ballA * 3 + 2] = (short) ball[2];
                    } else {
                        animFrames[frameIndex][ballA * 3 + 2] = (short) (ball[2] + 32768 >> 16);
                    }

                    if (ball[22] != 0 || ball[21] == 2) {
                        if (ballA == 0) {
                            // Cue spin [16] turns the velocity by about s/4096 each frame and
                            // decays by the same 125/128 factor.
                            int spinA = ball[3] * ball[16] >> 12;
                            int spinB = ball[4] * ball[16] >> 12;
                            ball[3] = ball[3] - spinA + spinB;
                            ball[4] = ball[4] - spinB - spinA;
                            ball[16] = ball[16] * 125 >> 7;
                        }

                        // Friction keeps 125/128 of the speed, losing about 2.3% per frame.
                        ball[3] = ball[3] * 125 >> 7;
                        ball[4] = ball[4] * 125 >> 7;

                        if (ball[2] != 0) {
                            // Gravity takes 4.5 units (294912) off vertical velocity per frame
                            // while the ball is off the floor.
                            ball[5] -= 294912;
                        }

                        int absA = ball[3];
                        int absB = ball[4];
                        if (absA < 0) absA = -absA;
                        if (absB < 0) absB = -absB;

                        // A ball on the floor with both speed components below one unit per frame
                        // stops. Any other moving ball keeps the loop going.
                        if (absA < 65536 && absB < 65536 && ball[2] == 0 && ball[21] != 2) {
                            ball[3] = 0;
                            ball[4] = 0;
                            ball[22] = 0;
                        } else {
                            animTrigger = 1;
                        }
                    }
                }
            }
            if (canRecord) {
                collisionBuffer[dataPos] = (short) animState;
                dataPos++;
                collisionBuffer[dataPos] = Short.MIN_VALUE + 129;
            }

            // Spin [14], [15] decays toward zero by 2 per frame without changing sign.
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

            // Nothing moved this frame, so the simulation stops early.
            if (animTrigger == 0) {
                return;
            }
        }
    }
}
