package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs as a Runnable and draws meshes with a fixed-point software 3D pipeline into a
 * 176 by 204 view centred on (88, 102).
 */
public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 pool;
    private static Image tableImage;
    // Marks a vertex that lies too close to the camera to be projected
    private static final int PROJECTED_X_FOR_CLIPPED_VERTEX = Integer.MIN_VALUE;
    public static Random random;
    public static int frame = 0;
    private static int[] colors;
    private static byte clipCount;
    private static int vertexCount;
    private static int faceCount;
    private static int cameraSpeed = 0;
    private static int cameraDepth;
    private static int[][] ballData;
    private static int[] projectedX;
    private static int[] cornerPoints;
    private static int[] clipBuffer;

    /**
     * Projects and fills one mesh. With ballIndex -1 it draws the static part: vertices 0 to
     * vertexCount and faces 0 to faceCount. Any other value draws ball ballIndex and also advances
     * that ball's animation state in ballData, so each call counts as one animation step. The
     * method works in the shared static buffers projectedX, cornerPoints and clipBuffer, so two
     * calls must not run at the same time.
     */
    private static void drawMesh(Graphics graphics, short[] mesh, int yaw, int pitch, int originX, int originY, int extra, int ballIndex) {
        int shiftRotY = 0;
        int shiftBaseX = 0;
        int shiftBaseZ = 0;
        int[] projected = projectedX;
        int[] corners = cornerPoints;
        // Angles have 4096 steps per turn, as the 0xFFF wrap and the quarter-turn offset of 1024
        // below show. Yaw terms are scaled down by >> 8, pitch terms only by >> 2.
        int sinYaw = sinLookup(yaw) >> 8;
        int cosYaw = cosLookup(yaw) >> 8;
        int sinPitch = sinLookup(pitch) >> 2;
        int cosPitch = cosLookup(pitch) >> 2;
        short vertexOffset = mesh[0];
        int vertexStart, faceStart, vertexEnd, faceEnd;

        // Ball mode reads vertices from entry vertexCount and faces from entry faceCount onward in
        // the mesh tables. It writes them into the shared buffers after the static slots. The
        // static projections therefore stay valid, while each ball overwrites the previous ball's
        // slots. mesh[vertexOffset] and mesh[vertexOffset + 1] are end indices, not counts.
        if (ballIndex != -1) {
            vertexStart = vertexCount;
            faceStart = faceCount;
            vertexEnd = mesh[vertexOffset + 0];
            faceEnd = mesh[vertexOffset + 1];

            int ballX = ballData[ballIndex][0] >> 16;
            int ballY = ballData[ballIndex][1] >> 16;
            int pitchShift = 0;
            int yawShift = 0;

            // Index 5 selects the animation. Value 1 tilts the ball by the angle of (index 3,
            // -index 4). Any other nonzero value runs a yaw wobble, counted in index 2, that ends
            // after 20 steps.
            if (ballData[ballIndex][5] != 0) {
                if (ballData[ballIndex][5] == 1) {
                    pitchShift = pitch - (pitch + MathUtil.angle(ballData[ballIndex][3] >> 8, -ballData[ballIndex][4] >> 8) & 0xFFF);
                } else if (ballData[ballIndex][2] < 20) {
                    // Amplitude falls by 2 per step: 40 at count 0, 2 at count 19.
                    yawShift = (20 - ballData[ballIndex][2]) * 2;
                    if (ballData[ballIndex][2] % 1 == 0) {
                        yawShift = -yawShift;
                    }
                    ballData[ballIndex][2]++;
                } else {
                    // Wobble finished. Sets index 21 to 1 and returns the ball to mode 0 with
                    // indices 2 to 4 cleared.
                    ballData[ballIndex][21] = 1;
                    ballData[ballIndex][2] = 0;
                    ballData[ballIndex][3] = 0;
                    ballData[ballIndex][4] = 0;
                    ballData[ballIndex][5] = 0;
                }
            }

            // Transforms the ball centre, with z taken as 0, once with the frame's angles. The
            // code below does it again with the ball's extra pitch and yaw.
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

            // These differences are subtracted from every ball vertex, so the ball turns about its
            // own centre instead of being carried across the view by the extra rotation.
            shiftRotY = newRotY - rotY;
            shiftBaseX = newBaseX - baseX;
            shiftBaseZ = newBaseZ - baseZ;
            // Ball vertices are relative to the ball centre. Shifting the origin by the ball
            // position places them at (ballX, ballY).
            originX -= ballX;
            originY -= ballY;
        } else {
            clipCount = 0;
            vertexStart = 0;
            faceStart = 0;
            vertexEnd = vertexCount;
            faceEnd = faceCount;
        }

        // Moves the view point by cameraSpeed along the direction a quarter turn from pitch. With
        // cameraSpeed 0 the offsets equal originX and originY exactly.
        int offsetX = originX + (cameraSpeed * (cosLookup(pitch + 1024) >> 2) >> 14);
        int offsetY = originY + (cameraSpeed * (sinLookup(pitch + 1024) >> 2) >> 14);
        // Vertices are three shorts each, starting at mesh[1]. Faces are four shorts each at
        // mesh[2]. mesh[3] holds one colors index per face.
        int vertexCursor = mesh[1] + vertexStart * 3;
        int vertexRemaining = vertexEnd;
        int outIndex = vertexStart * 3;

        // Runs vertexEnd - vertexStart times, filling buffer slots from vertexStart upward.
        while (vertexRemaining > vertexStart) {
            short vx = mesh[vertexCursor + 0];
            int vy = mesh[vertexCursor + 1];
            // Only z is multiplied by 64 before rotation; x and y are not.
            int vz = mesh[vertexCursor + 2] << 6;

            // Mode 1 swaps the ball mesh's y and z, negating the new y. This turns the ball a
            // quarter turn before the tilt is applied.
            if (ballIndex != -1 && ballData[ballIndex][5] == 1) {
                vy = -mesh[vertexCursor + 2];
                vz = mesh[vertexCursor + 1] << 6;
            }

            int px = vx - offsetX;
            int py = vy - offsetY;
            int tiltX = (px * sinPitch - py * cosPitch) >> 8;
            int tiltY = px * cosPitch + py * sinPitch;
            int camX = tiltX * cosYaw + vz * sinYaw;
            int camZ = tiltX * sinYaw - vz * cosYaw + cameraDepth;

            if (ballIndex != -1) {
                tiltY -= shiftRotY;
                camX -= shiftBaseX;
                camZ -= shiftBaseZ;
            }

            // corners keeps the camera-space point at 1/128 scale (>> 7) for near-plane clipping.
            // projected keeps screen x and y in the same triple slot.
            corners[outIndex + 0] = tiltY >> 7;
            corners[outIndex + 1] = camX >> 7;
            corners[outIndex + 2] = camZ >> 7;

            // Near plane test. 524288 is 4096 << 7, so a kept vertex has a corners z of at least
            // 4096, and a clipped one has at most 4095 (524287 >> 7 = 4095). Every clip
            // denominator below is therefore a behind z minus a front z: negative, and never zero.
            // For a clipped vertex only x is marked; its projected y is left stale.
            if (camZ < 524288) {
                projected[outIndex + 0] = PROJECTED_X_FOR_CLIPPED_VERTEX;
            } else {
                // Perspective divide around the screen centre. tiltY becomes screen x and camX
                // becomes screen y. A vertex whose tiltY is half its camZ lands at x = 88 + 88 =
                // 176, the right edge.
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

            // Every face holds four indices. Indices are offsets into the three-int-per-vertex
            // buffers (vertex number times 3), because they are read as v + 0 and v + 1 directly.
            // v0 == v1 or v2 == v3 marks a triangle.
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
                    // Quads get no back-face test. This check rejects a quad only when all four
                    // corners lie beyond the same screen edge, so a quad straddling the view is
                    // still drawn.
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

                        // Each case replaces the corners behind the near plane by the points where
                        // their edges cross z = 4096. Those points are projected with 176 / 4096,
                        // matching 176 / camZ at the plane. Example: a behind z of 4000 and a
                        // front z of 4200 give den -200, and the point moves 96/200 = 48% from the
                        // behind corner toward the front one. Masks 5 and 10, two opposite corners
                        // behind, have no case and draw nothing.
                        switch (clipMask) {
                            // Corner 0 behind. The visible pentagon runs clip (on edge 0-1),
                            // corner 1, corner 2, corner 3, clip2 (on edge 0-3). It is drawn as
                            // one triangle plus one quad.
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

                            // Corners 0 and 1 behind. Each is replaced in place by its crossing on
                            // the edge to a front corner, keeping the quad's winding.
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

                            // Three corners behind. Only corner 3 and the crossings on its two
                            // edges remain.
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
                // A repeated first index is dropped, giving the triangle v1, v2, v3. If instead v2
                // == v3, the first three indices are used unchanged. If v1 == v2 after this step,
                // the face has only two distinct points and is drawn as a line.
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
                    // Triangles are culled when this screen-space cross product is positive.
                    // Reversing a mesh's vertex order therefore hides its triangles. The bounds
                    // test again rejects only faces wholly beyond one screen edge.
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

                    // When all three vertices are behind (mask 7), nothing is drawn. Otherwise
                    // each case rebuilds the visible part from crossings at z = 4096, then repeats
                    // the cull and bounds tests on the new points.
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
                            // Corner 0 behind. The visible quad runs clip (on edge 0-1), corner 1,
                            // corner 2, clip2 (on edge 0-2), split into two triangles. The cull
                            // test on the first triangle decides for both.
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

                                    // Skips the second triangle when all its points lie beyond one
                                    // screen edge; break leaves the switch.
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

                            // Corners 0 and 1 behind. Only the triangle of the two crossings and
                            // corner 2 remains.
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

}
