package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable
{
	public static Pool3 pool;
    public static int keyState;
    public static boolean keyPending;
    private static Image tableImage;
    public static int logoStartTime;
    private static int logoPhase;
    public static int counter;
    public static int screen;
    public static boolean keyHeld;
    public static Random random;
    private static boolean building = false;

    public static int frame = 0;
    private static Image backBuffer;
    private static Graphics backGraphics;
    public static Image backImage;
    private static int[] menuActions = new int[6];
    private static int menuCount;
    public static int loadError;
    private static int pendingFlag;
    private static int lastScreen = -1;
    public static int cueIndex = -1;
    private static short[] levelData;
    private static int[] colors;
    private static short[] cushionSegments;
    private static int[] angleTable;
    private static byte ballCount;
    private static int hitDist;
    private static int hitX;
    private static int hitY;
    private static short[] pocketPositions;
    private static byte pocketCount;
    private static short centerX = 0;
    private static short centerY = 0;
    private static boolean aiming = false;
    private static boolean isPaused;
    private static int cueDelay = 5;
    private static int lastHitIndex;
    private static int cushionHits;
    public static int gameMode;
    public static int matchType;
    public static int ballSet;
    public static int command;
    private static int timer;
    private static int lastKeyCode;
    private static int savedSide;
    public static int currentPlayer;
    public static int aimStep;
    private static int cueX;
    private static int cueY;
    public static int layoutIndex;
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
    public static int colorIndex;
    public static int gameType = -1;
    public static int foulFlag;
    public static int pendingBalls;
    /**
     * Recorded shot data: 0x8081 marks the end, or an empty buffer at offset 0, and 0x8080 marks a
     * ball off the table.
     */
    private static short[] collisionBuffer;
    private static int dataPos;
    private static int repeatCount;
    public static int score;
    public static int maxLevel = 6;
    public static byte[][] ballStates;
    public static byte[][] ballSprites;
    private static int animState;
    private static int aimState;
    private static int lastAnimState;
    private static int[] ballPositions;
    private static int frameCount;
    private static boolean ballsSettled;
    private static int hintFlag;
    private static int accelX;
    private static int accelY;
    private static boolean cueSpinEnabled;
    private static boolean breakPhase;
    private static int attemptsLeft;
    private static int[] ballStates2;
    /**
     * 27 ints per ball. Positions are 16.16 fixed point, and field 21 is 1 for balls on the table.
     */
    private static int[][] ballData;
    private static int currentFrame;
    private static int frameIndex;
    /**
     * Each row holds 16 balls of three shorts plus slot 48, and 0x8000 in x marks a ball not
     * shown.
     */
    private static short[][] animFrames;
    private static int[] projectedX;
    private static int[] cornerPoints;
    private static int lastPocket;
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
    private static int[] ballColors2;
    private static int[][] ballColors;
    private static int[][] ballTypes;
    private static byte[][] ballRectFrames;
    private static int dirtyFlags;
    
    private static void updateLogo()
    {
	    if (keyHeld)
	    {
	        PoolCanvas.setScreen(9);
	        return;
	    }
	    // Time is truncated to int. The int subtraction still gives the right elapsed time across
	    // wrap-around for gaps under about 24 days.
	    int elapsed = (int)System.currentTimeMillis() - logoStartTime;
	    int limit = 2000;
	    if (logoPhase == 2)
	    {
	        limit = 10000;
	    }
	    // Key bits 0x10 or 0x40 skip ahead: elapsed is forced over the limit, and phase 3 becomes
	    // 4 below, which leaves the logos at once.
	    if ((keyState & 0x10) != 0 || (keyState & 0x40) != 0)
	    {
	        elapsed = limit + 1;
	        logoPhase = 3;
	    }
	    if (elapsed > limit)
	    {
	        logoStartTime = (int)System.currentTimeMillis();
	        logoPhase++;
	        if (logoPhase >= 3)
	        {
	            if (tableImage != null)
	            {
	                tableImage = null;
	                System.gc();
	            }
	            pendingFlag = 1;
	            lastScreen = -1;
	            PoolCanvas.setScreen(3);
	            counter = 1;
	            return;
	        }
	        // The previous logo is dropped and collected before the next is loaded, so two are not
	        // held at once.
	        tableImage = null;
	        System.gc();
	        tableImage = GameUtil.loadImage(new StringBuffer().append("/logo").append(logoPhase).append(".png").toString());
	    }
	    else if (tableImage == null)
	    {
	        tableImage = GameUtil.loadImage(new StringBuffer().append("/logo").append(logoPhase).append(".png").toString());
	    }
	}

    private static void initTables()
    {
        bestScores = new int[12];
        cueStrikeData = new int[9];
        if (ballSprites == null)
        {
            ballSprites = new byte[3][11];
        }
        // Defaults are set only on first allocation, so existing rows survive a second call.
        if (ballStates == null)
        {
            ballStates = new byte[3][11];
            ballStates[0][0] = 1;
            ballStates[0][1] = 1;
            ballStates[0][2] = 1;
        }
    }

    private static void handleKey()
    {
	    if (keyPending)
	    {
	        keyState = 0;
	        if (command != 10)
	        {
	            keyPending = false;
	            // For these commands the pending key is only consumed, and no menu is rebuilt.
	            if (command != 16 && command != 25 && command != 19 && command != 21 && command != 17)
	            {
	                if (command == 32)
	                {
	                    // Steps back one frame, wrapping from 0 to 23 in the 24-frame ring.
	                    currentFrame--;
	                    if (currentFrame < 0)
	                    {
	                        currentFrame = 23;
	                    }
	                }
	                else
	                {
	                    lastKeyCode = command;
	                }
	                buildMenu();
	                sendCommand(16);
	            }
	        }
	    }
	    updateState();
	    if (command != 12)
	    {
	        if (command == 33)
	        {
	            dirtyFlags |= 2;
	        }
	        else if (command == 32)
	        {
	            readFrame();
	        }
	        else if (command == 3 || command == 4 || command == 5)
	        {
	            if ((keyState & 0x80) != 0)
	            {
	                // Toggles bit 1 of maxLevel; from 6 it alternates between 4 and 6. keyState is
	                // cleared so the same press is not handled again.
	                maxLevel ^= 2;
	                keyState = 0;
	            }
	            if ((maxLevel & 2) == 2)
	            {
	                dirtyFlags |= 2;
	            }
	        }
	    }
	    // && binds tighter than ||, so this runs for command 12, or for 42/43 only when timer is
	    // 24.
	    if (command == 12 || (command == 42 || command == 43) && timer == 24)
	    {
	        if (!aiming || aiming && cueDelay == 5 || command == 42 && timer == 24)
	        {
	            if (animTrigger != 0)
	            {
	                stepPhysics();
	            }
	            if (command != 42 && command != 43)
	            {
	                currentFrame++;
	                if (currentFrame == 24)
	                {
	                    currentFrame = 0;
	                }
	                // Reaching frameIndex again during playback calls updateTurn.
	                if (currentFrame == frameIndex)
	                {
	                    updateTurn();
	                }
	            }
	        }
	        if (command != 42 && command != 43 && aiming && currentFrame == lastHitIndex)
	        {
	            aiming = false;
	            animState = 7;
	        }
	    }
	    if (command != 10 && command != 42 && command != 43 && command != 16)
	    {
	        updateAnimation();
	    }
	}

    /**
     * Fills at most five of menuActions' six slots and sets menuCount. Entry 1 appears only at
     * level 99 and entry 3 only at other levels.
     */
    private static void buildMenu()
    {
        aimStep = 0;
        if (foulFlag != 0)
        {
            int index = 0;
            if ((matchType == 2 || matchType == 1) && foulFlag == 1)
            {
                menuActions[0] = 6;
                index++;
            }
            if (gameMode != 0 && matchType != 2 && matchType != 1)
            {
                menuActions[index] = 7;
            }
            else
            {
                menuActions[index] = 0;
            }
            index++;
            // Outside match types 1 and 2 the list is fixed at four entries. index was 0 here, so
            // the first entry went to slot 0.
            if (matchType != 2 && matchType != 1)
            {
                menuActions[1] = 30;
                menuActions[2] = 4;
                menuActions[3] = 1;
                menuCount = 4;
                return;
            }
            menuActions[index] = 4;
            index++;
            if (GameConfig.level == 99)
            {
                menuActions[index] = 1;
                index++;
            }
            menuCount = index;
            return;
        }
        menuActions[0] = 0;
        if (matchType == 1)
        {
            menuActions[1] = 2;
            menuActions[2] = 3;
            int index = 3;
            // Entry 4 is offered only when the buffer does not start with the 0x8081 empty marker.
            if ((collisionBuffer[0] & 0xFFFF) != 0x8081)
            {
                menuActions[3] = 4;
                index++;
            }
            menuActions[index] = 5;
            menuCount = index + 1;
            return;
        }
        int index;
        if (GameConfig.level == 99)
        {
            menuActions[1] = 1;
            index = 2;
        }
        else
        {
            index = 1;
        }
        if (GameConfig.variant == 2 && GameConfig.level != 99)
        {
            menuActions[index] = 3;
            index++;
        }
        if ((collisionBuffer[0] & 0xFFFF) != 0x8081)
        {
            menuActions[index] = 4;
            index++;
        }
        if (gameMode == 1)
        {
            menuActions[index] = 2;
            index++;
        }
        menuActions[index] = 5;
        menuCount = index + 1;
    }

    private static void startGame()
    {
	    currentFrame = 0;
	    frameIndex = 0;
	    clearScores();
	    initBoard(false, true);
	    // ballPositions must already hold at least 64 entries.
	    for (int i = 0; i < 64; i++)
	    {
	        ballPositions[i] = -1;
	    }
	    if ((matchType == 1 || matchType == 2) && gameMode == 4)
	    {
	        currentPlayer = 0;
	        if (matchType == 2)
	        {
	            sendCommand(51);
	        }
	        else
	        {
	            sendCommand(34);
	        }
	    }
	    else if (matchType == 2)
	    {
	        sendCommand(51);
	    }
	    else if (gameMode == 3)
	    {
	        sendCommand(11);
	    }
	    else
	    {
	        // Bit 5 of a random int picks player 0 or 1.
	        currentPlayer = random.nextInt() >> 5 & 1;
	        sendCommand(26);
	    }
	    savedSide = currentPlayer;
	    timer = 25;
	    System.gc();
	}

    private static void clearScores()
    {
        for (int i = 0; i < 12; i++)
        {
            bestScores[i] = 0;
        }
    }

    /**
     * Drops loaded images and tables so they can be collected. readFrame, initBoard and other code
     * that indexes these arrays must not run until they are loaded again.
     */
    private static void releaseResources()
	{
	    GameConfig.reset();
	    backGraphics = null;
	    backBuffer = null;
	    if (ballRectFrames != null)
	    {
	        for (int i = 0; i < 32; i++)
	        {
	            ballRectFrames[i] = null;
	        }
	    }
	    ballRectFrames = null;
	    if (digitImages != null)
	    {
	        digitImages[0] = null;
	        digitImages[1] = null;
	        digitImages[2] = null;
	        digitImages[3] = null;
	    }
	    digitImages = null;
	    levelData = null;
	    colors = null;
	    challengeData = null;
	    cueImage = null;
	    cueSprite = null;
	    ballSprite = null;
	    spinButtonImage = null;
	    pocketSprite = null;
	    arrowSprite = null;
	    jumpButtonImage = null;
	    panelSprite = null;
	    spinRects = null;
	    buttonSprite = null;
	    frameSprite = null;
	    hudRects = null;
	    backImage = null;
	    ballsImage = null;
	    bannerImage = null;
	    iconsImage = null;
	    frameBytes = null;
	    cornerSprite = null;
	    shadowImage = null;
	    imageBytes = null;
	    projectedX = null;
	    cushionSegments = null;
	    angleTable = null;
	    pocketPositions = null;
	    cornerPoints = null;
	    ballPositions = null;
	    animFrames = null;
	    ballData = null;
	    ballStates2 = null;
	    collisionBuffer = null;
	    System.gc();
	}

    private static void readFrame()
	{
	    int dataIndex;
	    int slot;
	    // A record at offset 0 holds absolute positions, two shorts per ball. Every later record
	    // holds one packed delta short per ball, added onto the values already in the current
	    // frame row.
	    if ((dataIndex = dataPos) == 0)
	    {
	        lastAnimState = -1;
	        slot = 0;
	    }
	    else
	    {
	        slot = 1;
	    }
	    for (int ball = 0; ball < 16; ball++)
	    {
	        // 0x8080 marks a ball off the table. It still takes its record space, so dataIndex
	        // advances below as for a present ball.
	        if ((collisionBuffer[dataIndex + 0] & 0xFFFF) == 0x8080)
	        {
	            animFrames[currentFrame][(ball * 3) + 0] = (short)0x8000;
	        }
	        else if (slot == 0)
	        {
	        	animFrames[currentFrame][(ball * 3) + 0] = collisionBuffer[dataIndex+0];
	            animFrames[currentFrame][(ball * 3) + 1] = collisionBuffer[dataIndex+1];
	        }
	        else
	        {
	        	// In delta records one short carries both steps: the low byte is a signed x step
	        	// and the high byte a signed y step, each sign-extended by the shift pair. For
	        	// 0xFF01, x moves +1 and y moves -1.
	        	animFrames[currentFrame][(ball * 3) + 0] += (collisionBuffer[dataIndex] & 0x00FF) << 24 >> 24;
		        animFrames[currentFrame][(ball * 3) + 1] += (collisionBuffer[dataIndex] & 0xFF00) << 16 >> 24;
	        }
	        if (slot == 0)
	        {
	            dataIndex += 2;
	        }
	        else
	        {
	            dataIndex++;
	        }
	        // Only the cue ball and type 100/101 balls carry a third value in the record. Other
	        // balls get 0 unless they sit exactly on a pocket position, where their stored third
	        // value drops by 4 on each frame.
	        if (ball == 0 || ballData[ball][17] == 100 || ballData[ball][17] == 101)
	        {
	            animFrames[currentFrame][(ball * 3) + 2] = collisionBuffer[dataIndex];
	            dataIndex++;
	        }
	        else
	        {
	            animFrames[currentFrame][(ball * 3) + 2] = 0;
		        for (int k = 0; k < (int)pocketCount; k++)
		        {
		            if (animFrames[currentFrame][(ball * 3) + 0] == pocketPositions[k << 1]
		                    && animFrames[currentFrame][(ball * 3) + 1] == pocketPositions[(k << 1) + 1])
		            {
		            	ballData[ball][2] -= 4;
		            	animFrames[currentFrame][(ball * 3) + 2] = (short)ballData[ball][2];
		            }
		        }
	        }
	    }
	    // Slot 48 follows the 16 three-short ball entries, and one more short after the balls is
	    // skipped.
	    animFrames[currentFrame][48] = 0;
	    dataIndex++;
	    // While repeatCount is above zero, dataPos is not advanced, so the same record is read
	    // again on the next call.
	    if (repeatCount > 0)
	    {
	        repeatCount--;
	    }
	    else
	    {
	        dataPos = dataIndex;
	    }
	    // 0x8081 ends the recording. The record at offset 0 is then read on the next eleven calls,
	    // and only the last of them advances dataPos. Negative third values left by the pocket
	    // step are clamped back to 0.
	    if ((collisionBuffer[dataIndex + 0] & 0xFFFF) == 0x8081)
	    {
	        dataPos = 0;
	        repeatCount = 10;
	        for (int ball = 0; ball < 16; ball++)
	        {
	            if (ballData[ball][2] < 0)
	            {
	                ballData[ball][2] = 0;
	            }
	        }
	    }
	}

    private static void initBoard(boolean fresh, boolean reloadScene)
	{
	    int[] picked = {0, 0, 0, 0, 0, 0, 0};
	    if (fresh)
	    {
	        // The old back buffer is dropped and collected before the new 176x204 one is created
	        // at the end, so the two are not held together.
	        backBuffer = null;
	        backGraphics = null;
	        System.gc();
	    }
	    for (int ball = 0; ball < 16; ball++)
	    {
	        for (int field = 0; field < 27; field++)
	        {
	        	ballData[ball][field] = 0;
	        }   
	    }
	    if (matchType == 1 || (matchType == 2 && gameMode == 4))
	    {
	        int index = 0;
	        // challengeData holds variable-length records: a ball count, a game type, an angle,
	        // then three shorts (x, y, type) per ball. A record with 2 balls takes 2*3+3 = 9
	        // shorts, so this walk lands on record layoutIndex.
	        for (int i = 0; i != layoutIndex; i++)
	        {
	            index += challengeData[index] * 3 + 3;
	        }
	        if (reloadScene)
	        {
	            gameType = challengeData[index + 1];
	            int loadType;
	            int loadColor;
	            boolean loadFlag;
	            if (fresh)
	            {
	                loadType = gameType;
	                loadColor = ballColors2[colorIndex];
	                loadFlag = false;
	            }
	            else
	            {
	                loadType = gameType;
	                loadColor = ballColors2[colorIndex];
	                if (ballSet != 0)
	                {
	                    loadFlag = true;
	                }
	                else
	                {
	                    loadFlag = false;
	                }
	            }
	            loadScene(loadType, loadColor, loadFlag);
	        }
	        aimAngle = challengeData[index + 2] << 3;
	        short count;
	        int ballIndex = count = challengeData[index];
	        index += 3;
	        cushionHits = 0;
	        for (int ball = 0; ball < (int)count; ball++)
	        {
	        	// Positions are 16.16 fixed point, so a stored 40 becomes 40 << 16.
	        	ballData[ball][0] = challengeData[index + 0] << 0x00000010;
		        ballData[ball][1] = challengeData[index + 1] << 0x00000010;
		        ballData[ball][17] = challengeData[index + 2];
		        if (challengeData[index + 2] == 2)
		        {
		            ballData[ball][17] = 254;
		        }
		        if (challengeData[index + 2] == 3)
		        {
		            ballData[ball][17] = 255;
		        }
		        if (challengeData[index + 2] == 4 || challengeData[index + 2] == 5)
		        {
		            ballData[ball][17] = 100;
		            cushionHits++;
		        }
		        // Type 5 also adds a ball of type code 101 at the same spot, in the next slot
		        // after the listed balls. That ball gets a third value of 0x30c000 (48.75 in
		        // 16.16) and is counted in cushionHits. No such ball is added once that slot index
		        // reaches 15.
		        if (challengeData[index + 2] == 5 && ballIndex < 15)
		        {
		        	ballData[ballIndex][17] = 101;
		            ballData[ballIndex][25] = 1;
		            ballData[ballIndex][0] = ballData[ball][0];
		            ballData[ballIndex][1] = ballData[ball][1];
		            ballData[ballIndex][2] = 0x0030c000;
		            ballData[ballIndex][21] = 1;
		            ballIndex++;
		            cushionHits++;
		        }
		        if (challengeData[index + 2] == 0)
		        {
		        	ballData[ball][25] = 3;
		        }
		        if (challengeData[index + 2] == 1)
		        {
		        	ballData[ball][25] = 1;
		        }
		        if (challengeData[index + 2] == 2)
		        {
		        	ballData[ball][25] = 0;
		        }
		        if (challengeData[index + 2] == 3)
		        {
		        	ballData[ball][25] = 8;
		        }
		        ballData[ball][21] = 1;
		        index += 3;
	        }
	        ballGroup[0] = 1;
	        ballGroup[1] = -1;
	        breakPhase = true;
	        ballSet = 0;
	    }
	    else
	    {
	        if (reloadScene)
	        {
	            loadScene(gameType, ballColors2[colorIndex], ballSet != 0);
	        }
	        for (int ball = 0; ball < 16; ball++)
	        {
	        	ballData[ball][21] = 1;
	        }
	        ballData[0][0] = 0;
	        // -6553600 is -100 << 16, so the cue ball starts at y = -100.
	        ballData[0][1] = -6553600;
	        ballData[0][17] = 254;
	        ballData[0][25] = 0;
	        int index = 1;
	        if (ballSet == 2)
	        {
	            for (int n = 0; n < 7; n++)
	            {
	                int retry = 1;
	                int value = 0;
	                while (retry != 0)
	                {
	                    // Masking with 0xFF keeps the value non-negative before the modulo, giving
	                    // 2..8. Seven distinct draws from those seven values leave picked as a
	                    // shuffled 2..8.
	                    value = (random.nextInt() & 0x00FF) % 7 + 2;
	                    retry = 0;
	                    for (int m = 0; m < n; m++)
	                    {
	                        if (value == picked[m])
	                        {
	                            retry = 1;
	                        }
	                    }
	                }
	                picked[n] = value;
	            }
	            // Slots 1 and 5 keep the table's values; only slots 2-4 and 6-9 are shuffled.
	            for (int n = 0; n < 3; n++)
	            {
	            	ballColors[ballSet][2 + n] = picked[n];
	                ballTypes[ballSet][2 + n] = picked[n];
	            }
	            for (int n = 0; n < 4; n++)
	            {
	            	ballColors[ballSet][6 + n] = picked[n + 3];
	                ballTypes[ballSet][6 + n] = picked[n + 3];
	            }
	            // Rows of 1, 2, 3, 2, 1 balls fill slots 1 to 9. x is col*13 - rowCount*6 from
	            // centerX, so a row of 3 sits at -18, -5 and 8.
	            for (int row = 0; row < 5; row++)
	            {
	                int rowCount;
	                if (row < 3)
	                {
	                    rowCount = row + 1;
	                }
	                else
	                {
	                    rowCount = 5 - row;
	                }
	                for (int col = 0; col < rowCount; col++)
	                {
	                	ballData[index][0] = (centerX + col * 13 - rowCount * 6) << 16;
				        ballData[index][1] = (centerY + row * 13) << 16;
				        ballData[index][17] = ballColors[ballSet][index];
				        ballData[index][25] = ballTypes[ballSet][index];
				        index++;
	                }
	            }
	            // Slots 10 to 15 stay off the table in this layout.
	            for (int ball = index; ball < 16; ball++)
	            {
	            	ballData[ball][21] = 0;
	            }
	            // Slot 5 is the middle ball of the 3-ball row.
	            cueX = ballData[5][0];
	            cueY = ballData[5][1];
	        }
	        else
	        {
	            for (int row = 0; row < 5; row++)
	            {
	                for (int col = 0; col < row + 1; col++)
	                {
	                	// Rows of 1 to 5 fill slots 1 to 15, spaced 13 units apart. Each row
	                	// shifts left by 6.5 units (0x68000) per row index, and row 2 sits on
	                	// centerY.
	                	ballData[index][0] = ((centerX + col * 13) << 16) - row * 0x00068000;
				        ballData[index][1] = (centerY + (row - 2) * 13) << 16;
				        ballData[index][17] = ballColors[ballSet][index];
				        ballData[index][25] = ballTypes[ballSet][index];
				        index++;
	                }
	            }
	        }
	        breakPhase = true;
	        ballGroup[0] = -1;
	        ballGroup[1] = -1;
	        aimAngle = 0;
	    }
	    for (int ball = 0; ball < 16; ball++)
	    {
	        if (ballData[ball][21] == 1)
	        {
	        	// Adding 32768 before the shift rounds to the nearest whole unit: 1.5 (0x18000)
	        	// becomes 2.
	        	animFrames[frameIndex][(ball * 3) + 0] = (short)(ballData[ball][0] + 32768 >> 16);
		        animFrames[frameIndex][(ball * 3) + 1] = (short)(ballData[ball][1] + 32768 >> 16);
		        animFrames[frameIndex][(ball * 3) + 2] = (short)(ballData[ball][2] + 32768 >> 16);
	        }
	        else
	        {
	        	animFrames[frameIndex][(ball * 3) + 0] = (short)0x8000;
	        }
	    }
	    currentFrame = frameIndex;
	    frameCount = 0;
	    accelX = 0;
	    accelY = 0;
	    ballsSettled = true;
	    cueSpinEnabled = true;
	    hintFlag = 0;
	    consecutiveCount = 0;
	    attemptsLeft = 1;
	    spinX = spinRawX = cueOffsetY = bonusX = bonusY = aimOffsetX = 0;
	    foulFlag = 0;
	    aiming = false;
	    lastHitIndex = -1;
	    score = 0;
	    lastPocket = random.nextInt() >> 9 & 1;
	    lastAnimState = -1;
	    animState = 1;
	    aimState = 1;
	    // 0x8081 at offset 0 marks an empty recording; buildMenu checks for it.
	    collisionBuffer[0] = (short)0x8081;
	    ballStep = 1;
	    keyPending = false;
	    if (fresh)
	    {
	        backBuffer = Image.createImage(176, 204);
	        backGraphics = backBuffer.getGraphics();
	    }
	}

    /**
     * Collects points on a cushion for the cue ball at ballData[0] to reach (x, y). There are
     * ballCount cushion entries of four ints each, and the last two ints of an entry are its
     * direction. Points go into cornerPoints as x,y pairs, so it needs 2*ballCount ints. Returns
     * how many points were found.
     */
    private static int countPaths(int x, int y)
    {
	    int count = 0;
	    int startX = ballData[0][0];
	    int startY = ballData[0][1];
	    for (int idx = 0; idx < ((int)ballCount << 2); idx += 4)
	    {
	        int dx = angleTable[idx + 2] * 2400;
	        int dy = angleTable[idx + 3] * 2400;
	        if (findWallHit(startX, startY, startX + dx, startY + dy, angleTable[idx + 2], angleTable[idx + 3], idx, true) == idx)
	        {
	            // hitX, hitY and hitDist are read after each findWallHit call, so the first hit is
	            // copied out before the second call.
	            int savedX = hitX;
	            int savedY = hitY;
	            int savedI = hitDist;
	            if (findWallHit(x, y, x + dx, y + dy, angleTable[idx + 2], angleTable[idx + 3], idx, true) == idx)
	            {
	                int hx = hitX;
	                int hy = hitY;
	                int hd = hitDist;
	                int dist;
	                int offset;
	                // The point lies between the two hits in proportion to their hitDist values.
	                // Hits 40 units apart with hitDist 30 and 10 give 40*30/40 = 30 units from the
	                // first hit. A zero result, which includes two hits at the same spot, skips
	                // the divisions below.
	                if ((offset = (dist = GameUtil.sqrt(((savedX - hx) >> 16)
	                        * ((savedX - hx) >> 16) + ((savedY - hy) >> 16) * ((savedY - hy) >> 16)))
	                        * savedI / (savedI + hd)) != 0)
	                {
	                    // Dividing a 16.16 difference by a whole-unit length gives a 16.16 step
	                    // per unit.
	                    int ux = (hx - savedX) / dist;
	                    int uy = (hy - savedY) / dist;
	                    int px = savedX + ux * offset;
	                    int py = savedY + uy * offset;
	                    int dist2;
	                    if ((dist2 = GameUtil.sqrt(((px - startX) >> 16)
	                            * ((px - startX) >> 16) + ((py - startY) >> 16) * ((py - startY) >> 16))) != 0)
	                    {
	                        int nx = (px - startX) / dist2;
	                        int ny = (py - startY) / dist2;
	                        int dist3;
	                        // The point is kept only if a straight shot from the cue ball meets
	                        // this same cushion first and nothing lies between the point and (x,
	                        // y).
	                        if (findWallHit(startX, startY, startX + nx * 2400, startY + ny * 2400, nx, ny, -1, false) == idx
	                                && (dist3 = GameUtil.sqrt(((px - x) >> 16) * ((px - x) >> 16)
	                                        + ((py - y) >> 16) * ((py - y) >> 16))) != 0
	                                && findWallHit(px, py, x, y, (x - px) / dist3, (y - py) / dist3, -1, false) == -1)
	                        {
	                            cornerPoints[(count << 1) + 0] = px;
	                            cornerPoints[(count << 1) + 1] = py;
	                            count++;
	                        }
	                    }
	                }
	            }
	        }
	    }
	    return count;
	}

    /**
     * Returns 1 if blocked, else 0. With checkBall, a wall hit more than 28 units from the target
     * on either axis blocks. With checkWall, the ball at targetIndex is skipped. Slot 0 is never
     * tested.
     */
    private static int isPathBlocked(int targetIndex, int fromX, int fromY, int toX, int toY,
                                     boolean checkWall, boolean checkBall)
	{
	    int hits = 0;
	    if (checkBall)
	    {
	        int hdx = (toX - fromX) >> 16;
	        int hdy = (toY - fromY) >> 16;
	        int hdist = GameUtil.sqrt(hdx * hdx + hdy * hdy);
	        if (findWallHit(fromX, fromY, toX, toY, (hdx << 16) / hdist, (hdy << 16) / hdist, -1, false) != -1
	                && (Math.abs((toX - hitX) >> 16) > 28 || Math.abs((toY - hitY) >> 16) > 28))
	        {
	            return 1;
	        }
	    }
	    int dx = (toX - fromX) >> 8;
	    int dy = (toY - fromY) >> 8;
	    int angle;
	    int sin = sinLookup(angle = (GameUtil.atan2Index(-dx, dy)) & 0x00000FFF) >> 8;
	    int cos = cosLookup(angle) >> 8;
	    int threshold = (-dx * sin + dy * cos >> 16) + 12;
	    // any other ball within 12 units of the line in front of the start counts as blocking
	    for (int ball = 1; ball < 16; ball++)
	    {
	        if (ballData[ball][21] == 1 && (!checkWall || ball != targetIndex))
	        {
	            int relX = (ballData[ball][0] - fromX) >> 8;
	            int relY = (ballData[ball][1] - fromY) >> 8;
	            int along = (relX * cos + relY * sin >> 16);
	            int across;
	            // across is measured like threshold, whose value at the target is threshold - 12.
	            // A ball therefore counts from past the start to 12 beyond the target, within 12
	            // either side.
	            if ((across = -relX * sin + relY * cos >> 16) > 0 && across < threshold && along > -12 && along < 12)
	            {
	                return 1;
	            }
	        }
	    }
	    return hits;
	}
}
