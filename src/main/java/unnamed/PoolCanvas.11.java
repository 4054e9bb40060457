package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 pool;
    private static byte[] keyActions;
    private static Image image;
    public static int counter;
    public static int screen;
    public static Random random;
    public static int frame = 0;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static short[] levelData;
    private static int drawMask;
    private static int[] bufferA = new int[8];
    private static int[] bufferB = new int[8];
    private static byte clipCount;
    private static short[] pocketPositions;
    private static int cameraSpeed = 0;
    private static boolean aiming = false;
    private static int cueDelay = 5;
    private static int lastHitIndex;
    private static int trackedSlot;
    public static int command;
    public static int difficulty = 2;
    public static int aimIndex;
    private static int aimAngle;
    public static int colorIndex;
    public static boolean redrawNeeded;
    public static boolean refreshNeeded;
    private static int cameraPitch;
    private static int cameraYaw;
    private static int cameraDepth;
    private static int animState;
    private static int cameraOriginX;
    private static int cameraOriginY;
    private static int[] ballPositions;
    private static boolean ballInHand2;
    private static int lastHitBall;
    private static int offsetY;
    private static int[][] ballData;
    private static int currentFrame;
    private static short[][] animFrames;
    private static int[] clipBuffer;
    private static int bestBall;
    private static int aimBall;
    private static int aimX;
    private static int aimY;
    private static Image shadowImage;
    private static byte[] imageBytes;
    private static Image[] digitImages;
    private static int[] ballColors2;
    private static int[] pocketColors;
    private static byte[][] ballRectFrames;
    private static byte[][] ballShapeB;
    private static int dirtyFlags;
    private static int[] aimLine;
    private static int aimLineCount;
    private static int[] skyOrder;


    private static void drawScene(Graphics graphics) {
        EffectPlayer.drawMode = 1;
        // drawBalls leaves arbitrary clips behind, so later steps reset the clip before drawing.
        graphics.setClip(0, 0, 176, 204);
        drawBackground2(graphics);

        // Eight (x, y) pixel pairs give seven connected segments. Each is pushed 10 further out
        // and mirrored by sign so the outline extends toward zero from the selected position.
        byte[] offsets = { 0, 0, 36, 0, 27, 10, 49, 32, 32, 49, 10, 27, 0, 36, 0, 0 };

        if (ballInHand2 && lastHitBall != -1) {
            graphics.setClip(0, 0, 176, 204);

            int originX = pocketPositions[lastHitBall * 2];
            int originY = pocketPositions[lastHitBall * 2 + 1];
            // drawEdge expects 16.16 fixed point.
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

        if (clipCount != 0) {
            graphics.setClip(0, 0, 176, 204);

            // fillQuad gets the mask as an argument while drawMask reads 0; it must be restored
            // afterwards. Each quad uses four buffer entries, and with 8-entry buffers at most two
            // fit.
            int savedMask = drawMask;
            drawMask = 0;
            for (int j = 0; j < clipCount; j += 4) {
                fillQuad(graphics,
                        bufferA[j],
                        bufferB[j],
                        bufferA[j + 1],
                        bufferB[j + 1],
                        bufferA[j + 2],
                        bufferB[j + 2],
                        bufferA[j + 3],
                        bufferB[j + 3],
                        savedMask);
            }
            drawMask = savedMask;
        }
        // cueDelay counts 5 down to 1 and wraps, driving the fifth-step interpolation in
        // drawBalls. drawBalls has already run for this pass with the previous value.
        if (aiming) {
            if (command == 12) {
                cueDelay--;
                if (cueDelay == 0) {
                    cueDelay = 5;
                }
            }
        }
        // The cue appears only in these commands and only while cameraSpeed is zero.
        if ((command == 3 || command == 38 || command == 39 ||
             command == 7 || command == 8 || command == 42 ||
             command == 43 || command == 10 || command == 40 ||
             command == 4 || command == 5) && cameraSpeed == 0) {
            drawCue(graphics, aimAngle);
        }
        drawHud(graphics, 1);
        paintState(graphics);
    }



    private static void drawBackground2(Graphics graphics) {
        // In this state the camera may move every pass, so the scene is drawn directly. Otherwise
        // a cached back buffer is rebuilt only when redrawNeeded is set.
        if (animState != 0 && command == 3) {
            if (cameraPitch / 8 < -80) {
                // The sky strip is 12 tiles of 48 pixels (576 wide). yaw / 8 is wrapped to 0..255
                // and spread over it. For example, if yaw / 8 - 24 is 0, skyX is 576 and the tile
                // wraps to 0 with no shift. Five tiles cover 240 pixels, enough for any shift
                // across the 176 width.
                int skyX = (576 * (256 - ((cameraYaw / 8 - 24) & 0xff)) / 256);
                int skyY = (408 * (256 - ((cameraPitch / 8) & 0xff)) / 256);
                int tile = skyX / 48;
                int tileShift = skyX % 48;
                for (int t = 0; t < 5; t++) {
                    tile %= 12;
                    graphics.drawImage(digitImages[skyOrder[tile]],
                            -tileShift + t * 48,
                            -(220 - skyY),
                            Graphics.TOP | Graphics.LEFT);
                    tile++;
                }
                // Anything below the sky image is filled black.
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
                    backBufferGraphics.drawImage(digitImages[skyOrder[tile]],
                            -tileShift + t * 48,
                            -(220 - skyY),
                            Graphics.TOP | Graphics.LEFT);
                    tile++;
                }
                if (skyY < 204) {
                    backBufferGraphics.setColor(0);
                    backBufferGraphics.fillRect(0, skyY, 176, 204 - skyY);
                }
            } else {
                backBufferGraphics.setColor(0);
                backBufferGraphics.fillRect(0, 0, 176, 204);
            }
            drawMesh(
                    backBufferGraphics,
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
        // The camera point is moved by cameraSpeed along the direction at cameraYaw + 1024;
        // drawBalls applies the same offset, so both must stay in step.
        int camX = originX + (cameraSpeed * (cosLookup(cameraYaw + 1024) >> 2) >> 14);
        int camY = originY + (cameraSpeed * (sinLookup(cameraYaw + 1024) >> 2) >> 14);
        // Inputs are 16.16 fixed point. Adding 32768 before the shift rounds to the nearest whole
        // unit; for example, 0x18000 (1.5) becomes 2.
        int dx1 = ((32768 + x1) >> 16) - camX;
        int dy1 = ((32768 + y1) >> 16) - camY;
        int vx1 = ((dx1 * sinYaw) - (dy1 * cosYaw)) >> 8;
        clipBuffer[2] = ((vx1 * sinPitch) + cameraDepth) >> 7;
        clipBuffer[0] = ((dx1 * cosYaw) + (dy1 * sinYaw)) >> 7;
        clipBuffer[1] = (vx1 * cosPitch) >> 7;
        // Bit 1 marks the first point at or in front of the near plane (depth 4096); bit 2 at 256
        // marks the second. Mask 3 draws nothing, because both points are on the near side.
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

                // Focal scale 176, centred at (88, 102), the middle of the 176x204 view.
                int sx = 176 * clipBuffer[0] / clipBuffer[2] + 88;
                int sy = 176 * clipBuffer[1] / clipBuffer[2] + 102;
                dx2 = 176 * clipBuffer[3] / clipBuffer[5] + 88;
                dy2 = 176 * clipBuffer[4] / clipBuffer[5] + 102;
                if (drawLine) {   graphics.drawLine(sx, sy, dx2, dy2); }
                break;
            case 1: // x1,y1 clip & transforme

                // In case 1 the first depth is at most 4096 and the second is above it, so this
                // difference is never zero. Point one slides along the segment to depth 4096,
                // which is why the projection below divides by 4096.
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
        // A dot is drawn only when the second point is unclipped, so clipBuffer[5] > 4096 and
        // clipBuffer[5] >> 7 is at least 32. The dot sits on the second projected endpoint.
        if (drawDot && mask < 2) {
            int dotSize = 2112 / (clipBuffer[5] >> 7);
            graphics.setColor(ballColors2[colorIndex]);
            graphics.fillArc(dx2 - (dotSize >> 1), dy2 - (dotSize >> 1), dotSize, dotSize, 0, 360);
            graphics.setColor(color);
            graphics.drawArc(dx2 - (dotSize >> 1), dy2 - (dotSize >> 1), dotSize, dotSize, 0, 360);
        }
    }

    private static void drawBalls(Graphics graphics) {
        int unusedCount = 0;
        // Each frame row holds 16 balls of (x, y, height), then a sound flag at index 48. The flag
        // is cleared once seen, so redrawing the same frame does not replay the sound.
        if (animFrames[currentFrame][48] != 0) {
            if (animFrames[currentFrame][48] == 1) {
                SoundPlayer.play(1, false);
            }
            animFrames[currentFrame][48] = 0;
        }

        int originX = cameraOriginX;
        int originY = cameraOriginY;
        int sinPitch = sinLookup(cameraPitch) >> 8;
        int cosPitch = cosLookup(cameraPitch) >> 8;
        int sinYaw = sinLookup(cameraYaw) >> 2;
        int cosYaw = cosLookup(cameraYaw) >> 2;
        int camX = originX + (cameraSpeed * (cosLookup(cameraYaw + 1024) >> 2) >> 14);
        int camY = originY + (cameraSpeed * (sinLookup(cameraYaw + 1024) >> 2) >> 14);
        int maxLayer = 0;
        int minLayer = 64;
        for (int ball = 0; ball < 16; ball++) {
            // An x of 32768 as an unsigned 16-bit value marks a ball absent from this frame.
            if ((animFrames[currentFrame][ball * 3 + 0] & 0xffff) != 32768) {
                int bx = animFrames[currentFrame][ball * 3 + 0];
                int by = animFrames[currentFrame][ball * 3 + 1];
                short clipDelta = animFrames[currentFrame][ball * 3 + 2];
                if (ball == 0 || ballData[ball][17] == 101) {
                    if (aiming) {
                        int prevFrame;
                        // Animation frames form a ring of 24, so frame 0's predecessor is 23.
                        if ((prevFrame = currentFrame - 1) < 0) {
                            prevFrame = 23;
                        }
                        if (prevFrame != lastHitIndex) {
                            int savedX = bx;
                            int savedY = by;
                            short prevX = animFrames[prevFrame][ball * 3 + 0];
                            short prevY = animFrames[prevFrame][ball * 3 + 1];
                            // While aiming, the drawn position moves from the previous frame
                            // toward this one in fifths. With cueDelay 5 the ball shows the
                            // previous frame; with cueDelay 1 it is 4/5 of the way.
                            bx = prevX + (savedX - prevX) * (5 - cueDelay) / 5;
                            by = prevY + (savedY - prevY) * (5 - cueDelay) / 5;
                        }
                    }
                }

                int dx = bx - camX;
                int dy = by - camY;
                if (ballData[ball][17] == 100) {
                    ballData[ball][5] = animFrames[currentFrame][ball * 3 + 2];
                }
                int vx;
                int depth;
                // This depth is not shifted down by 7 as in drawEdge, so the 524288 threshold
                // (4096 << 7) is the same near plane as drawEdge's 4096. Balls at or nearer than
                // it get no screen position and never join a layer list.
                if ((depth = (vx = ((dx * sinYaw) - (dy * cosYaw)) >> 8)
                        * sinPitch + cameraDepth) > 524288) {
                    int viewX = (dx * cosYaw) + (dy * sinYaw);
                    int viewY = vx * cosPitch;
                    int dotSize;
                    // Because depth exceeds 524288, depth >> 14 is at least 32, so the divisor is
                    // never zero and the raw size is at most 66 before the 2..32 clamp. For
                    // example, depth 1 << 20 gives 2112 / 64 = 33, clamped to 32.
                    if ((dotSize = 2112 / (depth >> 14)) > 32) {
                        dotSize = 32;
                    }
                    if (dotSize < 2) {
                        dotSize = 2;
                    }
                    int sx;
                    int sy;
                    if (ball == 0 || ballData[ball][17] == 101) {
                        int heightShift = animFrames[currentFrame][ball * 3 + 2] << 6;

                        if (aiming) {
                            if (currentFrame != lastHitIndex) {
                                int prevLayer;
                                if ((prevLayer = currentFrame - 1) < 0) {
                                    prevLayer = 23;

                                }
                                int savedShift = heightShift;
                                int prevShift;
                                heightShift = (prevShift = animFrames[prevLayer][ball * 3 + 2]
                                        << 6) + ((savedShift - prevShift) * (5 - cueDelay) / 5);

                                // trackedSlot is compared against ball * 3, a slot offset, not a
                                // ball index. Aiming stops once that ball's interpolated height is
                                // positive while this frame's height is zero.
                                if ((ball * 3) == trackedSlot
                                        && heightShift > 0 && savedShift == 0) {
                                    aiming = false;
                                }
                            }
                        }
                        int shiftedY = viewY + heightShift * sinPitch;
                        int shiftedDepth = depth - heightShift * cosPitch;

                        // Slots 18/19 hold the raised screen position, 20 the size, 23 the depth
                        // and 26 the next link. The layer draw pass below reads only these.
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
                    // Slot 20 keeps the undecremented size; the draw pass applies the same
                    // decrement again at its own step.
                    if (dotSize > 4) {
                        dotSize--;
                    }
                    if (dotSize > 8) {
                        if (animState != 0) {
                            if (clipDelta > -1) {
                                // Shift binds looser than minus, so this is (32 - dotSize) * 4.
                                // dotSize is 9..32 here, so four bytes per size: clip width, clip
                                // height, then image x and y offsets. For example, size 30 gives
                                // index 8.
                                int tableIndex = 32 - dotSize << 2;
                                int drawY = sy + (dotSize - (imageBytes[tableIndex + 1] & 0xff) + 2);
                                graphics.setClip(sx,
                                        drawY,
                                        imageBytes[tableIndex + 0] & 0xff,
                                        imageBytes[tableIndex + 1] & 0xff);
                                graphics.drawImage(shadowImage,
                                        sx - (imageBytes[tableIndex + 2] & 0xff),
                                        drawY - (imageBytes[tableIndex + 3] & 0xff),
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }

                    }
                    int layer;
                    // With animState 0 each ball gets its own layer, so balls draw in index order.
                    // Otherwise depth >> 19 buckets them, and that value is at least 1 given the
                    // depth threshold.
                    if (animState == 0) {
                        ballData[ball][20]++;
                        layer = ball;
                    } else {
                        layer = depth >> 19;
                    }
                    // insert into the layer's list, kept sorted by descending depth
                    int insertAfter = -1;
                    // The scan stops at the first entry whose depth is not greater, so a new ball
                    // goes ahead of existing balls at equal depth.
                    for (int cursor = ballPositions[layer];
                            cursor >= 0 && ballData[cursor][23] > depth;
                            cursor = ballData[cursor][26]) {
                        insertAfter = cursor;
                    }
                    if (insertAfter < 0) {
                        ballData[ball][26] = ballPositions[layer];
                        ballPositions[layer] = ball;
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
        // Bit 2 of dirtyFlags is a one-shot request and is cleared after use.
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
                // refreshNeeded skips the trajectory for one pass only.
                if (!refreshNeeded) {
                    drawTrajectory(graphics, aimIndex * 12);
                }
                refreshNeeded = false;
            }
            dirtyFlags &= ~2;
        }
        if (command == 33 && aimBall >= 0) {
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

        // Layers are drawn from the deepest bucket toward the nearest, so nearer balls overwrite
        // farther ones.
        for (int layer = maxLayer; layer >= minLayer; layer--) {
            if (ballPositions[layer] >= 0) {
                int chain = ballPositions[layer];
                // The head is reset as it is consumed; every list must start empty for the next
                // frame's insertions.
                ballPositions[layer] = -1;
                do {
                    int x = ballData[chain][18];
                    int y = ballData[chain][19];
                    int size = ballData[chain][20];
                    short clipDelta = animFrames[currentFrame][chain * 3 + 2];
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

                        // A negative height moves the sprite down by 6 - clipDelta pixels and
                        // trims its clip height by the same depth. For example, -4 gives +10
                        // pixels and a height of size - 4. Below -12 a 1x1 clip hides it.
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



                        // Above index 8 the ball is drawn twice: a base in pocketColors[0], then
                        // its own colour through ballShapeB. Rectangle lists use four bytes each
                        // and end at a negative value.
                        if (colorIdx > 8) {
                            graphics.setColor(pocketColors[0]);
                        } else {
                            graphics.setColor(pocketColors[colorIdx]);
                        }
                        for (int k = 0; ballRectFrames[row][k] >= 0; k += 4) {
                            graphics.fillRect(ballRectFrames[row][k + 0] + x,
                                    ballRectFrames[row][k + 1] + y,
                                    ballRectFrames[row][k + 2],
                                    ballRectFrames[row][k + 3]);
                        }
                        if (colorIdx > 8) {
                            graphics.setColor(pocketColors[colorIdx]);
                            for (int k = 0; ballShapeB[row][k] >= 0; k += 4) {
                                graphics.fillRect(ballShapeB[row][k + 0] + x,
                                        ballShapeB[row][k + 1] + y,
                                        ballShapeB[row][k + 2],
                                        ballShapeB[row][k + 3]);
                            }
                        }
                    }
                } while ((chain = ballData[chain][26]) >= 0);
            }
        }
    }

    private static void drawCue(Graphics graphics, int angle) {
        graphics.setClip(0, 0, 176, 204);
        if (animState == 0) {
            int ballSize = ballData[0][20];
            int cx = ballData[0][18] + (ballSize >> 1);
            int cy = ballData[0][19] + (ballSize >> 1);
            // Lookup products are shifted by 16, so a lookup of 65536 yields the full length. The
            // cue starts one ball size from the centre and extends 110 pixels.
            int x1 = cx + (sinLookup(angle) * ballSize >> 16);
            int y1 = cy + (cosLookup(angle) * ballSize >> 16);
            int x2 = x1 + (sinLookup(angle) * 110 >> 16);
            int y2 = y1 + (cosLookup(angle) * 110 >> 16);
            graphics.setColor(0x997722);
            graphics.drawLine(x1, y1, x2, y2);
            // Three offset lines make the cue about two pixels thick.
            graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
            graphics.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
            return;
        }

        // translate accumulates on the Graphics object, so it is undone at the end of the method.
        graphics.translate(0, offsetY);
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
        graphics.translate(0, -offsetY);
    }

}
