package unnamed;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable {

	public static Pool3 pool;

	private static boolean initialized;

	public static boolean keyPending;

	public static int counter;

	public static int screen;

	public static int frame = 0;

	public static Image backImage;

	public static int loadError;

	private static short[] levelData;

	private static boolean aiming = false;

	public static int gameMode;

	public static int matchType;

	public static int ballSet;

	public static int command;

	public static int sequenceStep;

	private static int timer;

	private static int pauseTimer;

	public static int difficulty = 2;

	public static int aimIndex;

	private static int savedSide;

	public static int currentPlayer;

	public static int aimStep;

	private static int consecutiveCount;

	public static int[] bestScores;

	private static int[] ballGroup = { 0, 0 };

	private static int spinX;

	private static int aimOffsetX;

	private static int bonusX;

	private static int bonusY;

	public static int colorIndex;

	public static int gameType = -1;

	public static int foulFlag;

	private static short[] collisionBuffer;

	public static byte[][] ballSprites;

	private static int animState;

	private static int[] ballPositions;

	private static int frameCount;

	private static int accelX;

	private static int accelY;

	private static int attemptsLeft;

	private static boolean ballInHand2;

	private static int lastHitBall;

	private static int expectedBall;

	private static int[] ballStates2;

	private static int[][] ballData;

	private static short[][] animFrames;

	private static int[] projectedX;

	private static int[] cornerPoints;

	private static int attemptCount;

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

	private static byte[][] ballRectFrames;

	// Draws the player/score strip whose top edge is at the given y.
	private static void drawHud(Graphics g, int top) {
		boolean splitHud = matchType == 1
				|| (matchType == 2 && gameMode == 4);
		// gameMode 3 draws no HUD at all.
		if (gameMode == 3) {
			return;
		}
		int nameRight = 0;
		int nameLeft = 0;
		if (matchType == 2) {
			g.setClip(0, 0, 176, 204);
			g.setColor(0xffffff);
			GameConfig.drawTarget = g;
			GameConfig.drawText(1, top - 6, 0, GameConfig.messageText, 0,
					GameConfig.messageText.length, 0, Graphics.TOP | Graphics.LEFT);
			int nameLen;
			// trailing blanks of the first three characters are not measured
			for (nameLen = 3; nameLen > 0 && GameConfig.messageText[nameLen - 1] <= ' '; nameLen--) {
			}
			nameRight = GameConfig.measureText(0, GameConfig.messageText, 0, nameLen);
			// In the text HUD the turn marker's y offset follows the font height instead.
			nameLeft = GameConfig.fontHeight(0) - 8;
		} else {
			g.setClip(1, top, hudRects[0] & 255, hudRects[1] & 255);
			g.drawImage(frameSprite, (1) - (hudRects[2] & 255), top
					- (hudRects[3] & 255), Graphics.TOP | Graphics.LEFT);
			// In the image HUD the left frame's width and height become the icon's x offset and
			// the turn marker's y offset.
			nameRight = hudRects[0] & 255;
			nameLeft = hudRects[1] & 255;
		}
		if ((splitHud) || ballSet != 2) {
			int _slot5 = ballGroup[0];
			// While accelX is set and accelY is clear, the shooting player's icon switches to slot
			// 2. icons.bin holds only slots 0 to 2, and a negative group draws no icon.
			if (accelX != 0 && accelY == 0 && currentPlayer == 0) {
				_slot5 = 2;
			}
			if (_slot5 >= 0 && _slot5 < 3) {
				// frameBytes and hudRects hold 4-byte rects: width, height, then the cell's offset
				// in the sprite sheet. Clipping to the rect and drawing the sheet shifted by the
				// offset blits one cell. The & 255 reads the bytes unsigned.
				int _si6 = _slot5 << 2;
				g.setClip((1 + nameRight) + 2, top, frameBytes[_si6 + 0] & 255,
						frameBytes[_si6 + 1] & 255);
				g.drawImage(iconsImage, ((1 + nameRight) + 2)
						- (frameBytes[_si6 + 2] & 255), top
						- (frameBytes[_si6 + 3] & 255), Graphics.TOP | Graphics.LEFT);
			}
		}
		if (splitHud) {
			if (matchType != 1) {
				GameConfig.drawTarget = g;
				GameConfig.labelBuffer[200] = ballSprites[GameConfig.levelIndex][GameConfig.stageIndex];
				int _len16 = GameConfig.buildLabel(GameConfig.labelBytes,
						0, 1, 54);
				GameConfig.drawText(174, top, 1,
						GameConfig.labelBytes, 0, _len16, 0, Graphics.TOP | Graphics.RIGHT);
			}
		} else {
			g.setClip(176 - ((hudRects[4] & 255) + 1), top,
					hudRects[4] & 255, hudRects[5] & 255);
			g.drawImage(frameSprite, (176 - ((hudRects[4] & 255) + 1))
					- (hudRects[6] & 255), top - (hudRects[7] & 255), Graphics.TOP | Graphics.LEFT);
			if (ballSet != 2) {
				int _slot17 = ballGroup[1];
				if (accelX != 0 && accelY == 0 && currentPlayer == 1) {
					_slot17 = 2;
				}
				if (_slot17 >= 0 && _slot17 < 3) {
					int _si18 = _slot17 << 2;
					int _ix = 176 - (1 + (hudRects[4] & 255) + (frameBytes[_si18 + 0] & 255) + 2);
					g.setClip(_ix, top, frameBytes[_si18 + 0] & 255, frameBytes[_si18 + 1] & 255);
					g.drawImage(iconsImage, _ix
							- (frameBytes[_si18 + 2] & 255), top
							- (frameBytes[_si18 + 3] & 255), Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		int _nx19;
		// The turn marker sits at the left edge for player 0 and is right-aligned for player 1.
		if (currentPlayer == 0) {
			_nx19 = 1;
		} else {
			_nx19 = 176 - ((hudRects[8] & 255) + 1);
		}
		g.setClip(_nx19, top + nameLeft - 3, hudRects[8] & 255,
				hudRects[9] & 255);
		g.drawImage(frameSprite, _nx19 - (hudRects[10] & 255), top + nameLeft
				- (hudRects[11] & 255) - 2, Graphics.TOP | Graphics.LEFT);
		// In nine-ball the strip is a 28-pixel window at x 73 over 9-pixel ball cells. Up to 7
		// remaining, the image scrolls so that ball attemptsLeft-1 sits at x 74. Above 7 the image
		// stays at x 20 and the white 10x10 highlight moves right instead; attemptsLeft 9 puts it
		// at x 91.
		if ((!splitHud) && (ballSet == 2)) {
			int clipW = 28;
			g.setClip(73, 0, clipW, 204);
			g.setGrayScale(255);
			int _drawX9 = 74;
			if (attemptsLeft > 7) {
				g.fillRect(73 + (attemptsLeft - 7) * 9, top
						- 1, 10, 10);
				_drawX9 = 74 + (attemptsLeft - 7) * 9;
			} else {
				g.fillRect(73, top - 1, 10, 10);
			}
			g.drawImage(ballsImage, _drawX9 - (attemptsLeft - 1) * 9, top,
					Graphics.TOP | Graphics.LEFT);
		}

	}

	// Draws the layer of the current command and advances timed commands.
	private static void paintState(Graphics g) {
		switch (command) {
		case 1:
			// The layer shows only while currentPlayer differs from savedSide, which command 14's
			// retry path sets.
			if (gameMode == 1 && currentPlayer != savedSide) {
				GameConfig.renderLayer(g);
			}
			break;

		case 3:
			g.setClip(0, 0, 176, 204);
			g.drawImage(cueSprite, 2, 203,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(ballSprite, 174, 203,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 6:
			GameConfig.renderLayer(g);
			// Countdown commands advance one step per paint and fire only when timer reaches
			// exactly zero, so timer must be positive when the command is entered.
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
			if ((GameConfig.menuState == 2 || GameConfig.menuState == 1)
					&& sequenceStep == 0) {
				GameConfig.renderOverlay(g, true);
			}
			g.drawImage(cueSprite, 2, 203,
					Graphics.BOTTOM | Graphics.LEFT);
			break;

		case 10:
		case 40:
			if (((GameConfig.menuState == 2) || (GameConfig.menuState == 1))
					&& ((sequenceStep == 0) || (sequenceStep == 1))) {
				GameConfig.renderOverlay(g, true);
				break;
			}
			break;

		case 4:
			g.setColor(14155784);
			g.setClip(125, 0, 71, 204);
			g.fillRect(125, 0, 51, 204);
			g.drawImage(buttonSprite, 125, 0, Graphics.TOP | Graphics.LEFT);
			// Below the first 40 pixels, the column is tiled with sprite rows 20 to 39.
			for (int _y = 40; _y < 204; _y += 20) {
				g.setClip(125, _y, 20, 20);
				g.drawImage(buttonSprite, 125, _y - 20, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 176, 204);
			if (bonusX != 0) {
				g.drawImage(arrowSprite, 147, 92,
						Graphics.VCENTER | Graphics.RIGHT);
			} else if (bonusY != 0) {
				g.drawImage(jumpButtonImage, 147, 92,
						Graphics.VCENTER | Graphics.RIGHT);
			} else {
				g.drawImage(spinButtonImage, 147, 92,
						Graphics.VCENTER | Graphics.RIGHT);
			}
			g.drawImage(cornerSprite, 147, 38, Graphics.TOP | Graphics.LEFT);
			{
				g.setClip(0, 0, 176, 204 - (GameConfig.fontHeight(1) + 1));
				g.setColor(162, 0, 6);
				g.fillRect(159, 68, 4, 128);
				g.drawImage(cueImage, 157, 64,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				if ((bonusX == 0) && (bonusY == 0)) {
					// With zero offsets the spin dot is centred on (158, 50). A larger spinX moves
					// it up and a larger aimOffsetX moves it right.
					int _cx = 147 + (11 + aimOffsetX);
					int _cy = 38 + (12 - spinX);
					g.setColor(0);
					g.fillRect(_cx - 1, _cy - 1, 3, 3);
				} else {
					// All three panel records are placed using the height of record 0. Record 0 is
					// for positive bonusX, 4 for negative bonusX and 8 for a jump.
					int _y = 38 - (spinRects[1] & 0xff);
					int _x = 147;
					int _si = 0;
					if (bonusY != 0) {
						_si = 8;
						_x = 159 - ((spinRects[1] & 0xff) >> 1);
					} else if (bonusX < 0) {
						_si = 4;
						_x = 171 - (spinRects[1] & 0xff);
					}
					g.setClip(_x, _y, spinRects[_si + 0] & 0xff,
							spinRects[_si + 1] & 0xff);
					g.drawImage(panelSprite, (_x)
							- (spinRects[_si + 2] & 0xff), (_y)
							- (spinRects[_si + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
				}
				g.setClip(0, 0, 176, 204);
				GameConfig.renderOverlay(g, false);
				GameConfig.renderFront(g);
			}

			break;

		case 5:
			g.setColor(14155784);
			g.setClip(125, 0, 71, 204);
			g.fillRect(125, 0, 51, 204);
			g.drawImage(buttonSprite, 125, 0, Graphics.TOP | Graphics.LEFT);
			for (int _y = 40; _y < 204; _y += 20) {
				g.setClip(125, _y, 20, 20);
				g.drawImage(buttonSprite, 125, _y - 20, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 176, 204);
			g.drawImage(pocketSprite, 147, 92,
					Graphics.VCENTER | Graphics.RIGHT);
			g.drawImage(cornerSprite, 147, 38, Graphics.TOP | Graphics.LEFT);
			{
				g.setClip(165, 79, 9, 6);
				g.drawImage(backImage, 165, 79, Graphics.TOP | Graphics.LEFT);
				g.setClip(165, 110, 9, 6);
				g.drawImage(backImage, 165, 105, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204 - (GameConfig.fontHeight(1) + 1));
				{
					g.setColor(0);
					g.fillRect(151, 126, 16, 1);
					g.fillRect(151, 95, 16, 1);
					g.fillRect(151, 64, 16, 1);
				}
				g.setColor(162, 0, 6);
				// The cue and its red bar move down one pixel for each aimIndex step above 2.
				g.fillRect(159, 64 + (aimIndex - 2) + 4, 4, 128);
				g.drawImage(cueImage, 157, 64 + (aimIndex - 2),
						Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 176, 204);
				GameConfig.renderOverlay(g, false);
				GameConfig.renderFront(g);
			}

			break;

		case 11:
			g.setClip(0, 0, 176, 204);
			g.drawImage(ballSprite, 174, 203,
					Graphics.BOTTOM | Graphics.RIGHT);
			if (!((gameMode == 0) && (currentPlayer == 1))
					&& (animState == 0)) {
				// Four tapered strips frame ball 0 at x, y with its size in element 20. They sit 4
				// pixels outside on the left and top and 2 past the far edges.
				int _x = ballData[0][18];
				int _y = ballData[0][19];
				int _d = ballData[0][20];
				g.setGrayScale(255);
				drawSlantedLineV(g, _x - 4, _y, _d, -1);
				drawSlantedLineV(g, (_x + _d) + 2, _y, _d, 1);
				drawSlantedLineH(g, _x, _y - 4, _d, -1);
				drawSlantedLineH(g, _x, (_y + _d) + 2, _d, 1);
			}

			break;

		case 12:
			// While pauseTimer is positive only the layer is drawn, one frame per count.
			if (pauseTimer > 0) {
				pauseTimer--;
				GameConfig.renderLayer(g);
			} else {
				if (aiming) {
					g.setClip(0, 0, 176, 204);
					g.drawImage(cueSprite, 2, 203,
							Graphics.BOTTOM | Graphics.LEFT);
					GameConfig.renderOverlay(g, true);
				} else {
					g.setClip(0, 0, 176, 204);
					if ((GameConfig.menuState == 2 || GameConfig.menuState == 1)
							&& sequenceStep == 1) {
						GameConfig.renderOverlay(g, true);
					}
					g.drawImage(cueSprite, 2, 203,
							Graphics.BOTTOM | Graphics.LEFT);
				}
			}

			break;

		case 13:
			GameConfig.renderLayer(g);
			timer--;
			if (timer == 0) {
				// The run is recorded for the shooter before currentPlayer flips below.
				if (consecutiveCount > bestScores[10 + currentPlayer]) {
					bestScores[10 + currentPlayer] = consecutiveCount;
				}
				// In gameMode 3 and matchType 1 the same player keeps the turn and the run count.
				if ((gameMode != 3) && (matchType != 1)) {
					consecutiveCount = 0;
					currentPlayer ^= 1;
				}
				if (frameCount < 5) {
					if (ballSet == 0) {
						if ((frameCount == 1) || (frameCount == 2)
								|| (frameCount == 3)) {
							accelX = 1;
							accelY = 0;
							sendCommand(0);
						} else if (frameCount == 4) {
							if ((gameMode != 3)
									&& (matchType != 1)) {
								accelX = 1;
								accelY = 0;
							}
							setupStartPosition();
							sendCommand(0);
						}
					} else {
						setupStartPosition();
						sendCommand(0);
					}
				} else if (frameCount == 5) {
					if (ballSet == 2) {
						setupCueAim();
						if (ballData[0][21] == 0) {
							setupStartPosition();
							// frameCount goes back to 4 so the next pass through command 13 does
							// not take this frameCount 5 branch again.
							frameCount = 4;
						}
						sendCommand(0);
					} else {
						if ((gameMode == 1)
								|| ((gameMode == 0) && (currentPlayer == 0))) {
							EffectPlayer.play(3, false);
						}
						timer = 50;
						sendCommand(15);
					}
				}
			}
			break;

		case 14:
			GameConfig.renderLayer(g);
			timer--;
			if (timer == 0) {
				consecutiveCount = 0;
				currentPlayer ^= 1;
				if (ballSet == 0) {
					initBoard(false, false);
					accelX = 1;
					accelY = 0;
					frameCount = 4;
					sendCommand(0);
				} else if (ballSet == 2) {
					if (ballData[5][21] == 0) {
						setupCueAim();
					}
					setupStartPosition();
					frameCount = 4;
					sendCommand(0);
				} else {
					if ((gameMode == 0) && (currentPlayer == 1)) {
						attemptCount++;
						// attemptCount & 3 cycles the retry. At 1 play restarts directly. At 2 and
						// 3 the turn goes back to savedSide and command 6 shows for 25 frames.
						// Every fourth attempt goes to command 0 without resetting the board.
						if ((attemptCount & 3) != 0) {
							initBoard(false, false);
							if ((attemptCount & 3) == 1) {
								sendCommand(0);
							} else {
								savedSide = currentPlayer;
								currentPlayer ^= 1;
								timer = 25;
								sendCommand(6);
							}
							frameCount = 4;
						} else {
							sendCommand(0);
						}
					} else {
						aimStep = 0;
						sendCommand(28);
						animState = 0;
					}
				}
			}
			break;

		case 15:
			if (gameMode != 3) {
				GameConfig.renderLayer(g);
			}
			timer--;
			if (timer == 0) {
				// foulFlag is always nonzero after this, so only ballInHand2 and a recorded
				// lastHitBall decide on command 48 or 49.
				if ((gameMode == 0) && (currentPlayer == 0)) {
					foulFlag = 2;
				} else {
					foulFlag = 1;
				}
				if ((foulFlag != 0) && (ballInHand2)) {
					if (lastHitBall != -1) {
						if (lastHitBall == expectedBall) {
							sendCommand(48);
						} else {
							sendCommand(49);
						}
						// Clearing lastHitBall lets the 48/49 branch run at most once per recorded
						// hit.
						lastHitBall = -1;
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
			GameConfig.renderLayer(g);
			break;

		case 17:
			GameConfig.renderLayer(g);
			break;

		// Shown for one frame only, then aimStep is reset and the command moves on.
		case 18:
			GameConfig.renderLayer(g);
			aimStep = 0;
			sendCommand(20);
			break;

		case 19:
			GameConfig.renderLayer(g);
			aimStep = 0;
			sendCommand(21);
			break;

		case 20:
		case 21:
			GameConfig.renderLayer(g);
			break;

		case 22:
			GameConfig.renderLayer(g);
			break;

		case 23:
			break;

		case 24:
			GameConfig.renderLayer(g);
			break;

		case 25:
			GameConfig.renderLayer(g);
			break;

		case 26:
			GameConfig.renderLayer(g);
			GameConfig.renderOverlay(g, false);
			break;

		case 27:
			GameConfig.renderLayer(g);
			break;

		case 28:
			GameConfig.renderLayer(g);
			break;

		case 29:
			GameConfig.renderLayer(g);
			break;

		case 30:
			GameConfig.renderLayer(g);
			break;

		case 31:
			GameConfig.renderLayer(g);
			timer--;
			if (timer == 0) {
				sendCommand(0);
			}
			break;

		case 32:
			g.setClip(0, 0, 176, 204);
			g.drawImage(cueSprite, 2, 203,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(bannerImage, 174, 203,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;

		case 33:
			GameConfig.renderLayer(g);
			GameConfig.renderOverlay(g, false);
			break;

		case 34:
			GameConfig.renderLayer(g);
			aimStep = 0;
			sendCommand(35);
			break;

		case 35:
		case 36:
			GameConfig.renderLayer(g);
			break;
		case 37:
		case 52:
			GameConfig.renderLayer(g);
			break;
		case 44:
		case 48:
		case 49:
			GameConfig.renderLayer(g);
			break;

		case 45:
			g.setClip(0, 0, 176, 204);
			GameConfig.renderOverlay(g, false);
			break;
		case 51:
			GameConfig.renderLayer(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Each strip is one pixel lower, shifted sideways by slope and 2 shorter. A len of 6 gives
	 * strips of 6, 4 and 2.
	 */
	private static void drawSlantedLineV(Graphics g, int x, int y, int len,
			int slope) {
		while (len > 0) {
			g.fillRect(x, y, 1, len);
			x += slope;
			y++;
			len -= 2;
		}

	}

	/**
	 * Same as the vertical form with the axes swapped: each row moves one pixel right, shifts by
	 * slope vertically and is 2 shorter.
	 */
	private static void drawSlantedLineH(Graphics g, int x, int y, int len,
			int slope) {
		while (len > 0) {
			g.fillRect(x, y, len, 1);
			y += slope;
			x++;
			len -= 2;
		}
	}

	/**
	 * Assets load in numbered phases, each preceded by a garbage collection. Any exception sets
	 * loadError to 1 and skips the rest of that phase, while fields already assigned in the phase
	 * keep their new values.
	 */
	private static void loadAssets(int phase) {
		System.gc();
		try {
			switch (phase) {
			case 0:
				for (int _v = 0; _v < 8; _v++) {
					GameConfig.setTableEntry(3, _v, -1);
				}
				byte[] _tmp = GameUtil.readBytes("/ballrects.bin", 1308);
				int _pos = 0;
				{
					// each record: a count byte, then count 4-byte rects; a -1 terminator is appended
					ballRectFrames = new byte[32][];
					for (int _i = 0; _i < 32; _i++) {
						// The count is a signed byte. A value above 127 reads as negative, the
						// allocation throws and the phase ends with loadError set.
						byte _n = _tmp[_pos];
						_pos++;
						ballRectFrames[_i] = new byte[(_n << 2) + 1];
						System.arraycopy(_tmp, _pos,
								ballRectFrames[_i], 0,
								_n << 2);
						_pos = _pos + (_n << 2);
						ballRectFrames[_i][_n << 2] = -1;
					}
				}
				break;
			case 1:
				collisionBuffer = new short[2800];
				break;
			case 2:
				challengeData = GameUtil.readShorts("/chals.bin", 256 * 60 / 16);
				cueImage = Image.createImage("/cue.png");
				cueSprite = Image.createImage("/gm.png");
				ballSprite = Image.createImage("/gs.png");
				{
					loadLocalizedImages(GameConfig.languageIndex, false);
					{
						ballPositions = new int[64];
						animFrames = new short[24][51];
						ballData = new int[16][27];
						ballStates2 = new int[16];
					}
				}
				break;
			case 3:
				{
					initBoard(true, true);
					// levelData is read only after initBoard(true, true). levelData[0] holds the
					// index of the entry count, and projectedX and cornerPoints get three ints per
					// entry.
					short _n95 = levelData[(levelData[0])];
					projectedX = new int[_n95 * 3];
					cornerPoints = new int[_n95 * 3];
					digitImages = new Image[4];
					{
						digitImages[0] = Image.createImage("/wall_side"
								+ GameConfig.levelIndex + ".png");
						digitImages[1] = Image.createImage("/wall_corner"
								+ GameConfig.levelIndex + ".png");
						digitImages[2] = Image.createImage("/wall_brick"
								+ GameConfig.levelIndex + ".png");
						digitImages[3] = Image.createImage("/wall_window"
								+ GameConfig.levelIndex + ".png");
					}
				}
				break;
			case 4:
				panelSprite = Image.createImage("/spinjump.png");
				spinRects = GameUtil.readBytes("/spinjump.bin",
						4 * 3);
				buttonSprite = Image.createImage("/rip.png");
				loadLocalizedImages(GameConfig.languageIndex, true);
				backImage = Image.createImage("/mys.png");
				ballsImage = Image.createImage("/9balls.png");
				bannerImage = Image.createImage("/cam.png");
				break;
			case 5:
				if ((ballSet == 0) || (matchType == 1)) {
					iconsImage = Image.createImage("/icons.png");
				} else {
					iconsImage = Image.createImage("/icons2.png");
				}
				frameBytes = GameUtil.readBytes("/icons.bin", 4 * 3);
				cornerSprite = Image.createImage("/cueball.png");
				break;
			case 6:
				byte[] _tmp2 = GameUtil.readBytes("/shadpals.bin", 48);
				byte[] _tmp3 = GameUtil.readBytes("/shadow.png", 32 * 9);
				{
					// A gameType outside 0 to 3, such as the initial -1, leaves colorIndex as it
					// was.
					switch (gameType) {
					case 0:
						colorIndex = 0;
						break;
					case 1:
						colorIndex = 1;
						break;
					case 2:
						colorIndex = 2;
						break;
					case 3:
						colorIndex = 3;
					}
				}
				shadowImage = GameUtil.makeShadow(_tmp3, _tmp2,
						32 * 9, colorIndex);
				imageBytes = GameUtil.readBytes("/shadow.bin", 100);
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

	/**
	 * An unknown langId returns without loading anything. A failed read is swallowed without
	 * setting loadError, so the fields keep their previous values, which may still be null.
	 */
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
				frameSprite = Image.createImage("/hud" + prefix + ".png");
				// The 12 bytes are three rects: left frame, right frame and turn marker, read as
				// hudRects 0 to 11.
				hudRects = GameUtil.readBytes("/hud" + prefix + ".bin",
						metaLen);
			} else {
				spinButtonImage = Image.createImage("/spin" + prefix
						+ ".png");
				pocketSprite = Image.createImage("/power" + prefix + ".png");
				arrowSprite = Image.createImage("/swerve" + prefix + ".png");
				jumpButtonImage = Image.createImage("/jump" + prefix + ".png");
			}
		} catch (Exception ex) {
		}
	}

}
