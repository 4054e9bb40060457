package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable {
	public static Pool3 p3main;
	public static int keyState;
	public static boolean KeyPressed;

	private static Image image;
	public static Random random;
	
	public static int status = 0;
	private static short[] level;
	private static short[] cushions;
	// per cushion: slope, intercept and normal (x, y)
	private static int[] SQ;
	private static byte nCushions;
	// distance to the nearest cushion found by FindCushion
	private static int dist;
	// hit point on the nearest cushion
	private static int iCx;
	private static int iCy;
	// cushion hit at the same distance as the nearest one, or -1
	private static int secondCushion;
	private static int fov = 0;
	private static boolean aimActive = false;
	private static boolean paused;
	
	private static int delay = 5;

	private static int lastHit;
	
	private static int shotCounter;

	private static int contact;

	public static int shotLevel = 2;
	public static int PowerBar;
	// entry of the option table
	public static int levelIndex;
	private static int AIM_ANGLE;
	private static int AIM_POS;
	private static int DIF;
	private static int shotFlag;
	private static int shotEnabled;

	public static int active;

	public static int typeFlags = -1;

	public static int gameMode;

	private static int hitBall;

	public static int stage = 0;
	private static byte[] MTX;

	public static boolean redrawAnim;
	public static boolean redrawCue;

	private static int anima;

	private static int AIM_STATE;

	private static int temp2;

	// angular delta
	private static int ADL;

	private static boolean skipFrame;

	private static int[][] HB;

	private static int lx;
	private static int ly;

	private static int[][] cameraStates;

	private static int cameraFalgs;

	// aim line points as x, y pairs
	private static int[] SD;

	// number of points in SD
	private static int nSDlevels;
	
	private static void AngleSelector() {
		anima = AIM_STATE;
		// ADL turns the aim by 512, one eighth of the 4096-unit circle; masking with 0xfff keeps
		// AIM_ANGLE in 0..4095.
		if (ADL > 0) {
			// redraw cue
			AIM_ANGLE -= 512;
			AIM_ANGLE &= 0xfff;
			ADL = 0;
			
			if (anima != 0) redrawAnim = true;
			redrawCue = true;
		} else if (ADL < 0) {
			// redraw cue
			AIM_ANGLE += 512;
			AIM_ANGLE &= 0xfff;
			ADL = 0;
			
			if (anima != 0) redrawAnim = true;
			redrawCue = true;
		}
		
		// Holding a key doubles the step each frame (1, 2, 4 ... 128) and it stays at 128. While
		// the step is 1, every other frame is skipped so the first nudge is finest. Releasing the
		// key resets both.
		if ((keyState & 1)!=0) {
			if (!skipFrame) {
				if (temp2 < 128) {
					if (temp2 == 0) temp2 = 1;
					else temp2 *= 2;
				}
				
				if (temp2 != 0) {
					AIM_ANGLE += temp2;
					AIM_ANGLE &= 0xfff;
					
					if (temp2 == 1)  skipFrame = true;
				}
			} else {
				// skip frame
				skipFrame = false;
			}
			
			// redraw cue
			if (anima != 0) redrawAnim = true;
			redrawCue = true;
		} else if ((keyState & 2)!=0) {
			if (!skipFrame) {
				if (temp2 < 128) {
					if (temp2 == 0) temp2 = 1;
					else temp2 *= 2;
				}
				
				if (temp2 != 0) {
					AIM_ANGLE -= temp2;
					AIM_ANGLE &= 0xfff;
					
					if (temp2 == 1)  skipFrame = true;
				}
			} else {
				// skip frame
				skipFrame = false;
			}
			
			// redraw cue
			if (anima != 0) redrawAnim = true;
			redrawCue = true;
		} else {
			temp2 = 0;
			skipFrame = false;
		}
	}
	
	private static void SetOptionsTable() {
		int aa = levelIndex * 7;
		// 7 bytes per entry in the option table
		AIM_ANGLE = MTX[aa + 0] * 100 + MTX[aa + 1];
		PowerBar = MTX[aa + 2];
		AIM_POS = MTX[aa + 3];
		DIF = MTX[aa + 4];
		shotEnabled = MTX[aa + 5];
		shotFlag = MTX[aa + 6];
	}

	private static void RestoreCachedCamera() {
		short minz = 1000;
		int miny = 1000;
		short maxz = -1000;
		int maxy = -1000;
		// level[4] triples start at level[1]; the second value of each is lowered by 100 before
		// use.
		for (int lvl=0; lvl < level[4] * 3; lvl+=3) {
			int z = level[level[1] + lvl];
			int y = level[level[1] + (lvl + 1)] - 100;
			if (z < minz) minz = (short)z;
			if (z > maxz) maxz = (short)z;
			if (y < miny) miny = y;
			if (y > maxy) maxy = y;
		}
		
		// Taking the larger span makes the layout fit on both axes.
		fov = maxy - miny; // field of view
		if (maxz - minz > fov) fov = maxz - minz;
		
		int midz = minz + ((maxz - minz) >> 1);
		int midy = miny + ((maxy - miny) >> 1);
		
		// All nine camera states share this centre. Only states 0, 7 and 8 get zoom and offsets
		// below, and other typeFlags values leave 7 and 8 as they were.
		for (int i=0; i<=8; i++) {
			cameraStates[i][2] = midz;
			cameraStates[i][3] = midy;
		}
		
		cameraStates[0][4] = fov << 14;
		
		switch (typeFlags) {
		case 0:
			cameraStates[7][4] = (fov << 14) - 0x230000;
			cameraStates[7][3] = midy - 100;
			
			cameraStates[8][4] = (fov << 14) - 0x230000;
			cameraStates[8][3] = midy + 100;
			break;
		case 1:
			cameraStates[7][4] = (fov << 14);
			cameraStates[7][2] = midz + 50;
			cameraStates[7][3] = midy - 100;
			
			cameraStates[8][4] = (fov << 14) + 0x50000;
			cameraStates[8][3] = midy + 100;
			
			cameraStates[0][4] += 0x190000;
			break;
		case 2:
			cameraStates[7][4] = (fov << 14) - 0x190000;
			cameraStates[7][2] = midz - 50;
			cameraStates[7][3] = midy - 100;
			
			cameraStates[8][4] = (fov << 14) - 0x280000;
			cameraStates[8][2] = midz + 50;
			cameraStates[8][3] = midy + 150;
			break;
		case 3:
			cameraStates[7][4] = (fov << 14) - 0xC8000;
			cameraStates[7][2] = midz + 20;
			cameraStates[7][3] = midy - 100;
			
			cameraStates[8][4] = (fov << 14) - 0xC8000;
			cameraStates[8][2] = midz + 20;
			cameraStates[8][3] = midy + 100;
			break;
		default:
			break;
		}
	}
	
	private static void ShootBall(int angle, int shotStep, boolean realShot) {
		if (realShot) {
			if (shotEnabled != 0) {
				// Power is cut before pwr is read, so the velocity uses the reduced value. With
				// PowerBar 60 and shotStep 0, HB[0][5] is 30 << 16 and PowerBar drops to 30;
				// shotStep 2 leaves it unchanged.
				HB[0][5] = (PowerBar / 3 + (2 - shotStep) * (PowerBar / 12)) << 16;
				PowerBar -= (2 - shotStep) * (PowerBar / 4);
				
				delay = 5;
				cameraStates[5][1] = AIM_ANGLE;
				
				shotCounter = 0;
				contact = -1;
				lastHit = -1;
				paused = true;
			} else {
				aimActive = false;
			}
		}
		int pwr = PowerBar;
		
		int eff2 = 0;
		// eff2 scales with power before the shotFlag cut, e.g. DIF 3 at pwr 62 gives 12; with
		// shotFlag set, pwr 62 then becomes 30.
		if ((eff2 = DIF) != 0) eff2 = eff2 * 4 * pwr / 62;
		
		if (shotFlag != 0) pwr = pwr * 30 / 62;
		
		HB[0][14] = pwr * AIM_POS * 64 / 35;
		HB[0][15] = pwr * eff2 * 64 / 35;
		HB[0][16] = shotFlag;
		
		HB[0][9] = SIN(angle); // x vector
		HB[0][10] = COS(angle); // y vector
		
		HB[0][3] = HB[0][9] * pwr;
		HB[0][4] = HB[0][10] * pwr;
		
		HB[0][22] = 1;
	}

	private static void hit(Graphics g, int dist2) {
		int ex = HB[0][0];
		int ey = HB[0][1];
		int t = 0xffffff;
		
		int x1 = HB[0][0];
		int y1 = HB[0][1];
		
		hitBall = -1;
		// sets the cue ball velocity without committing the shot
		ShootBall(-AIM_ANGLE & 0xfff, shotLevel, false);
		
		// The preview runs the real simulation until the ball stops or dist2 is spent. Each step
		// costs its length in whole units, with the low 16 bits dropped.
		while (HB[0][3] != 0 || HB[0][4] != 0) {
			if (dist2 <= 0) break;
			
			int distX = HB[0][0];
			int distY = HB[0][1];
			
			// calls simulation
			MoveBalls();
			
			dist2 -= Render3D.SQ((HB[0][0] - distX >> 16) * (HB[0][0] - distX >> 16) + (HB[0][1] - distY >> 16) * (HB[0][1] - distY >> 16));
			
			// Straight runs merge into one segment, which is drawn only at a ball hit, at the end,
			// or on every step when shotFlag is set.
			if (hitBall != -1 || dist2 <= 0 || shotFlag != 0) {
				line(g, x1, y1, HB[0][0], HB[0][1], t, true, false);
				x1 = HB[0][0];
				y1 = HB[0][1];
				if (hitBall == -2) hitBall = -1;
			}
			
			if (hitBall > -1) {
				// A ball with HB[n][17] == 100 ends the preview without a deflection line.
				if (HB[hitBall][17] == 100) {
					dist2 = 0;
					continue;
				}
				
				int off = 24;
				t = 0;
				int x0 = HB[hitBall][0];
				int y0 = HB[hitBall][1];
				
				line(g, x0, y0, x0 + off * lx, y0 + off * ly, t, true, false);
				dist2 = 0;
			}
		}
		
		// restore the cue ball after the preview
		HB[0][0] = ex;
		HB[0][1] = ey;
		HB[0][2] = 0;
	}
	
	private static void AimPos(int angle, int t) {
		nSDlevels = 0;
		int x0 = HB[0][0];
		int y0 = HB[0][1];
		
		int dx = SIN(-angle);
		int dy = COS(-angle);
		
		int tx = t;
		
		SD[0] = x0;
		SD[1] = y0;
		int n = 2;
		
		for (;;) {
			if (tx <= 0) break;
			
			int x = x0 + dx * tx;
			int y = y0 + dy * tx;
			
			int bounced = 0;
			int hit;
			
			if ((hit = FindCushion(x0, y0, x, y, dx, dy, -1, false)) != -1) {
				long nx = SQ[hit + 2];
				long ny = SQ[hit + 3];
				long dot;
				
				int xv;
				int yv;
				
				// Reflection v - 2(v·n)n: shifting the dot by 15 instead of 16 supplies the factor
				// 2.
				dot = dx * nx + dy * ny >> 15;
				xv = (int)(dx - (nx * dot >> 16));
				yv = (int)(dy - (ny * dot >> 16));
				
				dx = xv;
				dy = yv;

				x0 = iCx;
				y0 = iCy;
				
				// reflect off a second cushion hit at the same distance
				if (secondCushion != -1) {
					nx = SQ[secondCushion + 2];
					ny = SQ[secondCushion + 3];
					dot = dx * nx + dy * ny >> 15;
					xv = (int)(dx - (nx * dot >> 16));
					yv = (int)(dy - (ny * dot >> 16));
					
					dx = xv;
					dy = yv;
				}
				
				// Each bounce spends the distance travelled. A miss ends the path with a point at
				// the full remaining length.
				tx -= dist;
				
				SD[n + 0] = x0;
				SD[n + 1] = y0;
				n += 2;
				
				bounced = 1;
			}
			
			if (bounced == 0) {
				SD[n + 0] = x;
				SD[n + 1] = y;
				n += 2;
				
				tx = 0;
			}
			
		}
		
		nSDlevels = n >> 1;
		cameraFalgs |= 2;
	}

	// finds the nearest cushion crossed by the segment (x0, y0)-(x1, y1) moving along (dx, dy);
	// returns its index or -1
	private static int FindCushion(int x0, int y0, int x1, int y1, int dx, int dy, int ignoreInd, boolean expectBalls) {
		long d0;
		long d1;
		
		int psq = 0x7fffffff;
		int inc = -1;
		
		secondCushion = -1;
		
		// Each cushion is four shorts, end points in whole units widened to 16.16 here; SQ uses
		// the same stride of four. When ignoreInd is set, only that cushion is tested.
		for (int i=0; i<nCushions << 2; i+=4) {
			if (ignoreInd == -1 || ignoreInd != -1 && i == ignoreInd) {
				
				int xa = cushions[i] << 16;
				int ya = cushions[i + 1] << 16;
				int xb = cushions[i + 2] << 16;
				int yb = cushions[i + 3] << 16;
				
				// A horizontal cushion is skipped when the segment is also horizontal or heads
				// away from it.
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
						ty = (SQ[i] * tx >> 16) + (SQ[i + 1] << 16);
					} else {
						d0 = ((((long)y1 - (long)y0) << 16) / (x1 - x0));
						d1 = y0 - (d0 * x0 >> 16);
						// Parallel lines never cross.
						if (d0 - SQ[i] == 0) continue;
						
						tx = ((((SQ[i + 1] << 16) - d1) << 16) / (d0 - SQ[i]));
						
						if (ya == yb) ty = ya;
						else {
							ty = (d0 * tx >> 16) + d1;
						}
					}
				}
				
				// The crossing must lie ahead of (x0, y0) along the segment.
				if ((x1 <= x0 || tx >= x0) && (x1 >= x0 || tx <= x0) && (y1 <= y0 || ty >= y0) && (y1 >= y0 || ty <= y0)) {
					// Without expectBalls, the crossing must also fall inside both the cushion and
					// the segment. A zero-width range on an axis is not checked.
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
					// Only cushions whose normal points along the motion count, so each cushion is
					// hit from one side only.
					if (((long)dx * SQ[i + 2] + (long)dy * SQ[i + 3] >> 16) > 0) {
						int hitDist = Render3D.SQ((int)((tx - x0 >> 16) * (tx - x0 >> 16) + (ty - y0 >> 16) * (ty - y0 >> 16)));
						
						if (hitDist < psq) {
							// the nearest cushion wins
							psq = hitDist;
							inc = i;
							
							iCx = (int)tx;
							iCy = (int)ty;
							
							secondCushion = -1;
						} else if (hitDist == psq) {
							secondCushion = i;
						}
					}
				}
			}
		}
		
		// With no hit, dist is left at 0x7fffffff.
		dist = psq;
		return inc;
	}
}
