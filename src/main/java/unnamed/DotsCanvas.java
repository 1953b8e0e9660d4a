package unnamed;

import com.lemonquest.dots.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DotsCanvas extends Canvas
{
	private boolean running;
    public long frameTime;
    private long startTime;
    public boolean soundOn;
    public int screen;
    public int nextScreen;
    public int state;
    public boolean cheatActive;
    public byte cheatIndex;
    public KeyInput input;
    private ScreenRenderer engine;
    private GameMIDlet midlet;
    public Random random;
    public int selected;
    public int subState;
    public String[] texts;
    public String[] menuItems;
    public String[] pendingItems;
    public String extraUrl;
    public long deadline;
    public long lastMoveTime;
    public long keyRepeatTime;
    public long keyPressTime;
    public int menuCursor;
    public int pendingCursor;
    public int menuCount;
    private boolean dataLoaded;
    public byte[] cellX;
    public byte[] cellY;
    public int scaleX;
    public int scaleY;
    public byte flags;
    public int moveDir;
    public byte[] energy;
    public byte[] score;
    public byte[] wins;
    public byte[] pendingCapture;
    public short[] points;
    public short[] bonus;
    public byte[] mood;
    public String[] playerNames;
    public byte[] players;
    public byte[] playerFlags;
    public int currentPlayer;
    public long[] moodUntil;
    public long[] moodSince;
    public long lastInputTime;
    public int animTimer;
    public int animCount;
    public boolean moveMade;
    public boolean noMoves;
    public byte[] maxPending;
    public int winner;
    public int roundWinner;
    public boolean gameOver;
    public int turnCount;
    public boolean turnEnded;
    public int fade;
    public int gameMode;
    public boolean vsAi;
    public short level;
    public boolean levelCleared;
    public int levelCount;
    public int gridSize;
    public boolean unlocked;
    public byte[] timedX;
    public byte[] timedY;
    public byte[] timedOwner;
    public long[] timedStart;
    public byte[] markX;
    public byte[] markY;
    public byte[] markInfo;
    public long[] markTime;
    public boolean paused;
    private short[] bestMove;
    public boolean[] moving;
    public int[][] regions;
    public int regionCount;
    public int regionScore;
    public int[] bestPos; // {score, x, y, orientation}
    public int stuckCount;
    public static int maxLevels = 6;
    public int keyCount;
    public int parsePos;
    
	public DotsCanvas(GameMIDlet midlet) {
		soundOn = true;
		selected = -1;
		subState = -1;
		cheatActive = false;
		cheatIndex = 0;
        deadline = 0;
        lastMoveTime = 0;
        menuCursor = 0;
        pendingCursor = -1;
        gameOver = false;
        winner = -1;
        roundWinner = -1;
        turnCount = 0;
        fade = 240;
        vsAi = false;
        levelCleared = false;
        unlocked = false;
        keyCount = 0;
        level = 0;
        levelCount = 2;
        gridSize = 6;
		this.setFullScreenMode(true);
		this.midlet = midlet;
		engine = new ScreenRenderer(this);
		initMenus();
		input = new KeyInput();
		random = new Random(System.currentTimeMillis());
		engine.loadResources(0);
		loadStrings();
		loadGameData();
		deadline = System.currentTimeMillis() + 2500L;
		lastInputTime = System.currentTimeMillis();
		screen = 0;
		
	}

	private void initMenus() {
		engine.loadResources(15);
		engine.loadResources(16);
	}
	
	private void loadStrings() {
		texts = null;
		System.gc();
		texts = GameUtils.splitLines(engine.resourceLoader.readFile("t.dat"), 97);

		texts[10] = GameUtils.replace(texts[10], "$SRL$", "LQNS43001");
		texts[10] = GameUtils.replace(texts[10], "$VERSION$", midlet.getAppProperty("MIDlet-Version"));
		try
		{
			extraUrl = midlet.getAppProperty("URL_ECAP_GMG");
			if(extraUrl != null && (extraUrl.equals("") || extraUrl.length() <= 1))
				extraUrl = null;
		}
		catch(Exception exception)
		{
			extraUrl = null;
		}
	}
	
	private void loadGameData() {
		try {
			String s = new DataInputStream(GameUtils.openRecord("dotsgame")).readUTF();
			parsePos = 0;
			level = (short) Integer.parseInt(nextToken(s));
			players = new byte[2];
			players[0] = (byte) Integer.parseInt(nextToken(s));
			
			levelCount = Integer.parseInt(nextToken(s));
			gridSize = Integer.parseInt(nextToken(s));
			dataLoaded = true;
		} catch (Exception e) {
			System.out.println("Error loading data game!!!!");
			dataLoaded = false;
		}
	}

	private void saveGameData() {
		System.out.println("\n Saving  \n");
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(stream);
			StringBuffer buffer = new StringBuffer("");
			buffer.append(level);
			buffer.append("#");
			buffer.append(players[0]);
			buffer.append("#");
			buffer.append(levelCount);
			buffer.append("#");
			buffer.append(gridSize);
			buffer.append("#");
			out.writeUTF(buffer.toString());
			GameUtils.saveRecord("dotsgame", stream);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error saving!!");
		}
	}

	// Reads the next '#'-terminated token starting at parsePos
	private String nextToken(String srcText) {
		if (srcText == null) {
			return "0";
		}
		String s = "";
		while (srcText.charAt(parsePos) != '#') {
			s = s + srcText.charAt(parsePos);
			parsePos++;
		}
		parsePos++;
		return s;
	}
	 
	private int randomInt(int limit) {
        return Math.abs(random.nextInt()) % limit;
    }
    
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException _ex) {
        }
    }
    
    private void setMenuItems(int menuType) {
        switch (menuType) {
        	case 7:
                pendingItems = (new String[] {
                    texts[5] + " " + (soundOn ? texts[6] : texts[7]), texts[2], texts[29]
                });
                selected = 0;
                subState = -1;
            break;
        	case 6:
        		pendingItems = new String[] {texts[47], texts[26], texts[29]};
        		break;
        	case 4:
                pendingItems = (new String[] {
                    texts[12], texts[11]
                });
            break;
            case 11:
            	pendingItems = new String[] {texts[17], texts[18], texts[29]};
            break;
            case 8:
                pendingItems = new String[] {
                    texts[20], texts[21], texts[22], texts[23], texts[24], texts[25]
                };
                selected = -1;
                subState = 3;
           break;
           case 10:
                pendingItems = (new String[] {
                    texts[12], texts[11], texts[29]
                });
           break;
            case 0: // main menu
                String mainItems[] = new String[extraUrl != null ? 5 : 4];
                int mainCount = 0;
                mainItems[mainCount++] = texts[1];
                mainItems[mainCount++] = texts[19];
                if(extraUrl != null)
                    mainItems[mainCount++] = texts[15];
                mainItems[mainCount++] = texts[3];
                mainItems[mainCount++] = texts[4];
                pendingItems = mainItems;
                selected = 0;
                subState = -1;
                break;
        }
        pendingCursor = 0;
    }
    
    private void loadMenu(int menuType) {
        switch (menuType) {
            case 7:
                menuItems = new String[] {
                		texts[5] + " " + (soundOn ? texts[6] : texts[7]),
                		texts[2],
                		texts[29]
                };
                selected = 0;
                subState = -1;
                break;
            case 6:
            	menuItems = new String[] { texts[47], texts[26], texts[29] };
            	break;
            case 4:
                menuItems = new String[] {texts[12],texts[11]};
                break;
            case 11:
            	menuItems = new String[] {texts[17], texts[18], texts[29]};
                break;
            case 8:
                menuItems = new String[] {
                        texts[20], texts[21], texts[22], texts[23], texts[24], texts[25]
                };
                subState = 3;
                selected = -1;
                break;
            case 10:
                menuItems = new String[] {
                    texts[12], texts[11], texts[29]
                };
                break;
            case 9: // in-game menu
                String gameItems[] = new String[4];
                int gameCount = 0;
                gameItems[gameCount++] = texts[12];
                gameItems[gameCount++] = texts[5] + " " + (soundOn ? texts[6] : texts[7]);
                gameItems[gameCount++] = texts[2];
                gameItems[gameCount++] = texts[46];
                menuItems = gameItems;
                break;
           case 0: // main menu
                String mainItems[] = new String[extraUrl != null ? 5 : 4];
                int mainCount = 0;
                mainItems[mainCount++] = texts[1];
                mainItems[mainCount++] = texts[19];
                if(extraUrl != null)
                    mainItems[mainCount++] = texts[15];
                mainItems[mainCount++] = texts[3];
                mainItems[mainCount++] = texts[4];
                menuItems = mainItems;
                selected = 0;
                subState = -1;
                break;
            case 1:
                String helpItems[] = new String[1];
                engine.secondaryFont.setText(texts[9].toCharArray(), 192);
                helpItems[0] = texts[2];
                menuItems = helpItems;
                keyCount = 0;
                selected = -1;
                subState = 3;
                break;
            case 2:
                String aboutItems[] = new String[1];
                engine.secondaryFont.setText(texts[10].toCharArray(), 192);
                aboutItems[0] = texts[3];
                menuItems = aboutItems;
                keyCount = 0;
                selected = -1;
                subState = 3;
                break;
            case 3:
                String pauseItems[] = new String[3];
                int pauseCount = 0;
                pauseItems[pauseCount++] = texts[12];
                pauseItems[pauseCount++] = texts[5] + " " + (soundOn ? texts[6] : texts[7]);
                pauseItems[pauseCount++] = texts[13];
                menuItems = pauseItems;
                selected = 0;
                subState = 3;
                break;
            case 9 + 100:
                break;
        }
        if(menuType != 3) {
            menuCursor = 0;
            menuCount = menuItems.length;
        }
    }
    
    private int indexOfItem(String items[], String s) {
        for(int j = 0; j < menuCount; j++)
            if(items[j].indexOf(s) != -1) {
                return j;
            }
        return -1;
    }
    
    private void startNewGame() {
        setBusy(true);
        engine.setLimit(10);
        engine.loadResources(11);
        engine.loadResources(1);
        engine.loadResources(14);
        screen = 3;
        input.popKey();
        selected = 0;
        subState = -1;
        menuCursor = 0;
    }
    
    private void checkCheat(char c) {
        cheatIndex = (byte)(c != "130605".charAt(cheatIndex) ? 0 : cheatIndex + 1);
        if(cheatIndex == "130605".length()) {
            cheatActive = true;
            System.out.println("Dios");
            cheatIndex = 0;
            levelCount = 6;
            gridSize = 16;
        }
    }
    
    private void handleKey(char c, int keyKind) {
        if(keyKind == 0)
        {
            switch(state)
            {
              case 0:
                handleGameKey(c);
                break;

            case 1:
                handlePlayKey(c);
                break;
            }
            switch(c)
            {
            case '1':
                if(cheatActive)
                {
                    state = 0;
                    points[currentPlayer] = 100;
                }
                break;

            case '3':
                if(cheatActive)
                {
                    state = 0;
                    points[otherPlayer(currentPlayer)] = 100;
                }
                break;

            case '7':
                System.out.println("lineas quedan: " + engine.scene.lineCount);
                break;
            }
        }
    }
    
    public final void playSound(int id) {
        engine.soundPlayer.play(id);
    }
    
    private void handleGameKey(char keyType) {
        switch(keyType) {
            case '\0': 
            	if (getPower(currentPlayer) >= 100) {
            		lastMoveTime = System.currentTimeMillis();
                    deadline = System.currentTimeMillis() + 500L;
                    state = 6;
                    selected = -1;
                    subState = -1;
            	}
            	break;
            case '\u0001':
            	engine.loadResources(11);
            	engine.loadResources(1);
            	engine.loadResources(14);
            	loadMenu(9);
            	screen = 17;
                selected = 0;
                subState = 3;
                break;
            case '\u0002':
            case '5':
            	if (flags != 0)
                {
            		if (moving[currentPlayer] && players[currentPlayer] == 0) {
                        moveMade = false;
                        if (canMove(cellX[currentPlayer], cellY[currentPlayer], 1)) {
                            moveDir = 1;
                            applyTimedMove();
                            applyTimedCells();
                            clearTimedCells(false);
                            expireTimedCells();
                            if(tryMove(cellX[currentPlayer], cellY[currentPlayer], moveDir)) {
                                moveMade = true;
                            }
                        }
                        if (canMove(cellX[currentPlayer], cellY[currentPlayer], 3)) {
                            moveDir = 3;
                            applyTimedMove();
                            applyTimedCells();
                            clearTimedCells(false);
                            expireTimedCells();
                            if(tryMove(cellX[currentPlayer], cellY[currentPlayer], moveDir)) {
                                moveMade = true;
                            }
                        }
                        if (canMove(cellX[currentPlayer], cellY[currentPlayer], 4)) {
                            moveDir = 4;
                            applyTimedMove();
                            applyTimedCells();
                            clearTimedCells(false);
                            expireTimedCells();
                            if(tryMove(cellX[currentPlayer], cellY[currentPlayer], moveDir)) {
                                moveMade = true;
                            }
                        }
                        if (canMove(cellX[currentPlayer], cellY[currentPlayer], 2)) {
                            moveDir = 2;
                            
                            applyTimedMove();
                            applyTimedCells();
                            clearTimedCells(false);
                            expireTimedCells();
                            if(tryMove(cellX[currentPlayer], cellY[currentPlayer], moveDir)) {
                                moveMade = true;
                            }
                        }
                        moving[currentPlayer] = false;
                        if(!moveMade) {
                            if(pendingCapture[currentPlayer] > 0) {
                                reduceEnergy();
                                addScore();
                                startTurnTimer();
                            } else {
                                if (moving[currentPlayer] && players[currentPlayer] == 1) {
                                    moving[currentPlayer] = false;
                                    setMood(1, currentPlayer);
                                    state = 0;
                                } else {
                                    switchPlayer();
                                }
                            }
                        } else {
        					setMood(1, currentPlayer);
        					state = 0;
        				}
                        if(engine.scene.scoredBox()) {
                            lastInputTime = System.currentTimeMillis();
                            deadline = System.currentTimeMillis() + 500L;
                            turnEnded = true;
                            reduceEnergy();
                            addScore();
                            startTurnTimer();
                        }
                        engine.scene.refresh();
                    } else {
                        // aim along the first open direction from the cursor
                        if (canMove(cellX[currentPlayer], cellY[currentPlayer], 1)) {
                            moveDir = 1;
                        } else if (canMove(cellX[currentPlayer], cellY[currentPlayer], 2)) {
                            moveDir = 2;
                        } else if (canMove(cellX[currentPlayer], cellY[currentPlayer], 3)) {
                            moveDir = 3;
                        } else {
                            moveDir = 4;
                        }
                        if(soundOn) {
                            playSound(engine.selectSound);
                        }
                        state = 1;
                        selected = -1;
                        subState = 5;
                    }
                }
                break;
            case '\u0003':
            case '4':
                if(cellX[currentPlayer] > 0
                        && engine.scene.isOnBoard(cellX[currentPlayer] - 1, cellY[currentPlayer])) {
                    cellX[currentPlayer]--;
                    if(soundOn) {
                        playSound(engine.moveSound);
                    }
                }
                break;
            case '\u0004':
            case '6':
                if(cellX[currentPlayer] < engine.scene.width
                        && engine.scene.isOnBoard(cellX[currentPlayer] + 1, cellY[currentPlayer])) {
                    cellX[currentPlayer]++;
                    if(soundOn) {
                        playSound(engine.moveSound);
                    }
                }
                break;
            case '\u0005':
            case '2':
                if(cellY[currentPlayer] > 0
                        && engine.scene.isOnBoard(cellX[currentPlayer], cellY[currentPlayer] - 1)) {
                    cellY[currentPlayer]--;
                    if(soundOn) {
                        playSound(engine.moveSound);
                    }
                }
                break;
            case '\u0006':
            case '8':
                if(cellY[currentPlayer] < engine.scene.height
                        && engine.scene.isOnBoard(cellX[currentPlayer], cellY[currentPlayer] + 1)) {
                    cellY[currentPlayer]++;
                    if(soundOn) {
                        playSound(engine.moveSound);
                    }
                }
                break;
        }
        lastInputTime = System.currentTimeMillis();
        updateFlags(cellX[currentPlayer], cellY[currentPlayer]);
    }
    
    private void handlePlayKey(char c) {
        switch(c) {
            case '\0': 
            case '\u0002': 
            case '5':
                applyTimedMove();
                applyTimedCells();
                clearTimedCells(false);
                expireTimedCells();
                if(!tryMove(cellX[currentPlayer], cellY[currentPlayer], moveDir))
                {
                    if(pendingCapture[currentPlayer] > 0) {
                        reduceEnergy();
                        addScore();
                        startTurnTimer();
                        if(moving[currentPlayer] && players[currentPlayer] == 1) {
                            moving[currentPlayer] = false;
                            setMood(1, currentPlayer);
                            state = 0;
                        }
                        if(energy[0] <= 0 && !gameOver) {
                            energy[0] = 0;
                            points[1] = 0;
                            System.out.println("Estado3: " + state);
                            turnEnded = true;
                            wins[1]++;
                            roundWinner = 1;
                            turnCount++;
                        } else if(energy[1] <= 0 && !gameOver) {
                            energy[1] = 0;
                            points[0] = 0;
                            System.out.println("Estado4: " + state);
                            turnEnded = true;
                            wins[0]++;
                            roundWinner = 0;
                            turnCount++;
                        }
                    } else 
                    if(moving[currentPlayer] && players[currentPlayer] == 1) {
                        moving[currentPlayer] = false;
                        setMood(1, currentPlayer);
                        state = 0;
                    } else {
                        switchPlayer();
                    }
                } else {
                	setMood(1, currentPlayer);
                    state = 0;
                }
                selected = -1;
                subState = 4;
                if(engine.scene.scoredBox()) {
                    lastInputTime = System.currentTimeMillis();
                    deadline = System.currentTimeMillis() + 500L;
                    turnEnded = true;
                    reduceEnergy();
                    addScore();
                    startTurnTimer();
                    if(energy[0] <= 0 && !gameOver) {
                        energy[0] = 0;
                        points[1] = 0;
                        System.out.println("Estado3: " + state);
                        turnEnded = true;
                        wins[1]++;
                        roundWinner = 1;
                        turnCount++;
                    } else 
                    if(energy[1] <= 0 && !gameOver) {
                        energy[1] = 0;
                        points[0] = 0;
                        System.out.println("Estado4: " + state);
                        turnEnded = true;
                        wins[0]++;
                        roundWinner = 0;
                        turnCount++;
                    }
                }
                engine.scene.refresh();
            	break;
            case '\u0001':
                state = 0;
                selected = -1;
                subState = 4;
                break;
            case '\u0003': 
            case '4':
                if(canMove(cellX[currentPlayer], cellY[currentPlayer], 4)) {
                    moveDir = 4;
                }
            break;
            case '\u0004': 
            case '6':
                if(canMove(cellX[currentPlayer], cellY[currentPlayer], 2)) {
                    moveDir = 2;
                }
            break;
            case '\u0005': 
            case '2':
                if(canMove(cellX[currentPlayer], cellY[currentPlayer], 1)) {
                    moveDir = 1;
                }
            break;
            case '\u0006': 
            case '8':
                if(canMove(cellX[currentPlayer], cellY[currentPlayer], 3)) {
                    moveDir = 3;
                }
            break;
        }
        updateFlags(cellX[currentPlayer], cellY[currentPlayer]);
    }
    
    private void addScore() {
    	points[currentPlayer] += 5 * pendingCapture[currentPlayer];
    	bonus[currentPlayer] -= 5 * pendingCapture[currentPlayer];
    	points[otherPlayer(currentPlayer)] += 5 * pendingCapture[currentPlayer] / 2;
    	bonus[otherPlayer(currentPlayer)] -= 5 * pendingCapture[currentPlayer] / 2;
    }
    
    private void reduceEnergy() {
    	energy[otherPlayer(currentPlayer)] -= 2 * pendingCapture[currentPlayer];
        if(energy[otherPlayer(currentPlayer)] < 0)
            energy[otherPlayer(currentPlayer)] = 0;
    }
    
    private void updateMood(int player) {
		if(mood[player] == 0 || mood[player] == 3 || mood[player] == 4)
            if(energy[player] <= 25)
                mood[player] = 4;
            else if(energy[player] <= 50)
                mood[player] = 3;
            else
                mood[player] = 0;
    }
    
    private void updateMoods() {
    	for (int i = 0; i < 2; i++) {
			if (System.currentTimeMillis() > moodUntil[i]) {
				setMood(0, i);
				updateMood(i);
			}
		}
    }
    
    private void setMood(int emotion, int player) {
        mood[player] = (byte) emotion;
        moodSince[player] = System.currentTimeMillis();
        moodUntil[player] = System.currentTimeMillis() + 2500L;
        updateMood(player);
    }
    
    public final boolean isFlagSet(int i) {
    	if((flags >> i & 1) == 1)
    		return true;
    	return false;
    }
    
    private void setFlag(int i) {
    	flags |= 1 << i;
    }
    
    private void updateFlags(int x, int y) {
    	flags = 0;
		for (int dir = 1; dir <= 4; dir++) {
			if (canMove(x, y, dir)) {
				setFlag(dir);
			}
		}	
    }

    private boolean canMove(int x, int y, int dir) {
		switch (dir) {
		case 1:
			if (y > 0 && engine.scene.hasVerticalEdge(x, (y - 1))
					&& !engine.scene.isVerticalDrawn(x, (y - 1))
					&& !engine.scene.isVerticalLocked(x, (y - 1))
					&& !hasMark(x, (y - 1), 3)) {
				return true;
			}
			break;

		case 2:
			if (x < engine.scene.width && engine.scene.hasHorizontalEdge(x, y)
					&& !engine.scene.isHorizontalDrawn(x, y) && !engine.scene.isHorizontalLocked(x, y)
					&& !hasMark(x, y, 2))
				return true;
			break;
		case 3:
			if (y < engine.scene.height && engine.scene.hasVerticalEdge(x, y)
					&& !engine.scene.isVerticalDrawn(x, y) && !engine.scene.isVerticalLocked(x, y)
					&& !hasMark(x, y, 3))
				return true;
			break;
		default:
			if (x > 0 && engine.scene.hasHorizontalEdge(x - 1, y)
					&& !engine.scene.isHorizontalDrawn(x - 1, y)
					&& !engine.scene.isHorizontalLocked(x - 1, y)
					&& !hasMark(x - 1, y, 2)) {
				return true;
			}
			break;
		}
		return false;
	}
    
    public final void hideNotify()  {
    	this.midlet.pauseApp();
    }
        
    public final void showNotify()
    {
    	this.midlet.pauseApp();
    }
    
    private void processInput() {
    	while(input.hasKeys)
        {
            char c = input.nextKey();
            switch(state)
            {
            case 0:
            case 1:
            case 3:
            case 4:
                handleKey(c, input.keyKind);
                break;

            default:
                break;
            }
            input.popKey();
        }
    }
    
    public final int randomRange(int from, int to) {
	    return from + Math.abs(random.nextInt()) % ((to-from)+1);
	}
    
    public static int interpolate(int from, int to, long elapsed, long duration) {
        if(elapsed <= 0L)
            return from;
        if(elapsed >= duration)
            return to;
        return (int)(from + elapsed * 100L / duration * (to - from) / 100L);
    }
    
    public static final int hsvToRgb(int h, int s, int v)
    {
        int ai[] = new int[3];
        
        if(s == 0)
        {
            ai[0] = (v * 255) / 100;
            ai[1] = (v * 255) / 100;
            ai[2] = (v * 255) / 100;
        }
        else
        {
            if(h == 360)
                h = 0;
            int i = (h * 100) / 60;
            int j = (h / 60) * 100;
            int k = i - j;
            int l = (v * (100 - s)) / 100;
            int i1 = ((100 - (s * k) / 100) * v) / 100;
            int j1 = ((100 - (s * (100 - k)) / 100) * v) / 100;
            switch(j / 100)
            {
            case 0:
                ai[0] = (v * 255) / 100;
                ai[1] = (j1 * 255) / 100;
                ai[2] = (l * 255) / 100;
                break;

            case 1:
                ai[0] = (i1 * 255) / 100;
                ai[1] = (v * 255) / 100;
                ai[2] = (l * 255) / 100;
                break;

            case 2:
                ai[0] = (l * 255) / 100;
                ai[1] = (v * 255) / 100;
                ai[2] = (j1 * 255) / 100;
                break;

            case 3:
                ai[0] = (l * 255) / 100;
                ai[1] = (i1 * 255) / 100;
                ai[2] = (v * 255) / 100;
                break;

            case 4:
                ai[0] = (j1 * 255) / 100;
                ai[1] = (l * 255) / 100;
                ai[2] = (v * 255) / 100;
                break;

            case 5:
                ai[0] = (v * 255) / 100;
                ai[1] = (l * 255) / 100;
                ai[2] = (i1 * 255) / 100;
                break;
            }
        }
        return ai[0] << 16 | ai[1] << 8 | ai[2];
    }
    
    public static final int sqrtApprox(int value)
	{
		int j = 128;
		int k = 0;
		for(int i = 1; i <= 8; i++)
		{
			k += j;
			if(k * k > value)
				k -= j;
			j >>= 1;
		}

		return k;
	}
    
    private void resetMenus() {
        engine.releaseResources(9);
        engine.releaseResources(2);
        engine.releaseResources(6);
        engine.releaseResources(7);
    }
    
    private void startLevel(int mode) {
        setBusy(true);
        engine.setLimit(9);
        engine.releaseResources(13);
        engine.releaseResources(12);
        engine.releaseResources(11);
        engine.releaseResources(14);
        engine.loadResources(4);
        engine.loadResources(7);
        if(vsAi) {
            engine.loadScene(1 + level);
        } else {
            engine.loadScene(1 + randomInt(gridSize - 1));
        }
        if(vsAi) {
            players[1] = (byte)level;
        }
        mood = new byte[2];
        playerNames = new String[2]; 
        playerFlags = new byte[2];
        mood[0] = mood[1] = 0;
        playerNames[0] = texts[20 + players[0]];
        playerNames[1] = texts[20 + players[1]];
        playerFlags[0] = 0;
        playerFlags[1] = (byte)(players[0] != players[1] ? 0 : 1);
        engine.loadResources(2);
        engine.loadResources(8);
        engine.loadResources(9);
        engine.loadResources(6);
        gameMode = mode;
        cellX = new byte[2];
        cellY = new byte[2];
        wins = new byte[2];
        energy = new byte[2];
        points = new short[2];
        bonus = new short[2];
        score = new byte[2];
        pendingCapture = new byte[2];
        maxPending = new byte[2];
        moodSince = new long[2];
        moodUntil = new long[2];
        timedX = new byte[200];
        timedY = new byte[200];
        timedOwner = new byte[200];
        timedStart = new long[200];
        expireTimedCells();
        markX = new byte[280];
        markY = new byte[280];
        markInfo = new byte[280];
        markTime = new long[280];
        expireMarks();
        moving = new boolean[2];
        engine.scene.init();
        resetCells();
        engine.layoutBoard();
        updateFlags(cellX[currentPlayer], cellY[currentPlayer]);
        resetCount();
        engine.backdropDrawn = true;
        input.popKey();
        selected = -1;
        subState = 4;
        moving[0] = false;
        moving[1] = false;
        stuckCount = 0;
        gameOver = false;
        screen = 19;
        selected = 0;
        subState = -1;
        currentPlayer = 0;
        turnCount = 1;
        winner = -1;
        roundWinner = -1;
    }
    
    private void resetCells() {
        for(int i = 0; i < 2; i++)
        {
            energy[i] = 100;
            points[i] = 0;
            score[i] = 0;
            pendingCapture[i] = 0;
            mood[i] = 0;
            if(!gameOver)
                wins[i] = 0;
            moving[i] = false;
            maxPending[i] = 0;
        }

        // both cursors start on the first cell of the board
        for(int j = 0; j < engine.scene.height; j++)
        {
            for(int i = 0; i < engine.scene.width; i++)
            {
                if(!engine.scene.isOnBoard(i, j))
                    continue;
                for(int k = 0; k < 2; k++)
                {
                    cellX[k] = (byte)i;
                    cellY[k] = (byte)j;
                }
                return;
            }
        }
    }
    
    private void setBusy(boolean busy) {
        if(busy) {
            screen = 99;
        }
    }
    
    private void updateIntro() {
        if(deadline < frameTime) {
            engine.releaseResources(0);
            engine.loadResources(4);
            engine.loadResources(17);
            deadline = System.currentTimeMillis() + 2000L;
            screen = 1;
        }
    }
    
    private void updateTitle() {
        if(deadline < frameTime) {
            setBusy(true);
            engine.setLimit(2);
            engine.releaseResources(17);
            soundOn = false;
            startNewGame();
            selected = 2;
            subState = 1;
            screen = 2;
        }
    }

    private void updateWait()
    {
        if(keyRepeatTime < frameTime)
        {
            input.popKey();
            screen = nextScreen;
        }
    }

    private void processMenuInput()
    {
        while(input.hasKeys)
        {
            char c = input.nextKey();
            if(input.keyKind == 1)
                continue;
            switch(c)
            {
            case '\0':
            case '\u0002':
            case '5':
                if(screen == 8)
                {
                    running = false;
                    midlet.running = false;
                    break;
                }
                if(screen == 10)
                {
                    screen = 3;
                    resetMenus();
                    loadMenu(0);
                    selected = -1;
                    subState = -1;
                }
                break;

            case '\u0001':
                if(screen == 8)
                {
                    selected = 0;
                    subState = -1;
                    screen = 3;
                    break;
                }
                if(screen == 10)
                {
                    loadMenu(9);
                    selected = 0;
                    subState = 3;
                    screen = 17;
                }
                break;
            }
        }
    }
    
    public final int getPower(int p) {
		return points[p] + bonus[p];
	}
    
    private void processOptionInput() {
        while(input.hasKeys)
        {
            char c = input.nextKey();
            if(input.keyKind == 1)
                continue;
            switch(c)
            {
            case '\0':
            case '\u0002':
            case '5':
                soundOn = true;
                break;

            case '\u0001':
                soundOn = false;
                break;

            default:
                continue;
            }
            loadMenu(0);
            input.popKey();
            selected = 0;
            subState = -1;
            screen = 3;
        }
    }
    
    private void shrinkSize() {
        scaleX = scaleX * 2 / 3;
        scaleY = scaleY * 2 / 3;
    }
    
    private void decayScores() {
        bonus[0] = (short)(bonus[0] * 9 / 10);
        bonus[1] = (short)(bonus[1] * 9 / 10);
    }
    
    private void updateGame() {
        
        updateSound();
        if(!turnEnded && (gameMode == 1 && state != 8 && state != 9 && state != 10 || currentPlayer == 0 && state != 8 && state != 9 && state != 10))
        {
            if(moving[currentPlayer] && players[currentPlayer] != 0 && players[currentPlayer] != 1)
            {
                clearTimedCells(true);
                expireTimedCells();
                if(players[currentPlayer] == 4)
                {
                    captureCell();
                    moving[currentPlayer] = false;
                    switchPlayer();
                } else 
                if(players[currentPlayer] == 5)
                {
                    captureBest();
                    moving[currentPlayer] = false;
                    switchPlayer();
                } else 
                if(players[currentPlayer] == 2)
                {
                    pickRandomMove();
                    applyTimedMove();
                    applyTimedCells();
                    clearTimedCells(false);
                    expireTimedCells();
                    if(!tryMove(cellX[currentPlayer], cellY[currentPlayer], moveDir))
                    {
                        if(pendingCapture[currentPlayer] > 0) {
                            stuckCount++;
                            if(stuckCount == 10) {
                                moving[currentPlayer] = false;
                                stuckCount = 0;
                                reduceEnergy();
                                addScore();
                                startTurnTimer();
                            }
                        } else {
                            stuckCount++;
                            if(stuckCount == 10) {
                                moving[currentPlayer] = false;
                                stuckCount = 0;
                                switchPlayer();
                            }
                        }
                    } else {
                        setMood(1, currentPlayer);
                        state = 0;
                    }
                    if(engine.scene.scoredBox())
                    {
                        lastInputTime = System.currentTimeMillis();
                        deadline = System.currentTimeMillis() + 500L;
                        turnEnded = true;
                        moving[currentPlayer] = false;
                        stuckCount = 0;
                        state = 10;
                        reduceEnergy();
                        addScore();
                        startTurnTimer();
                    }
                    engine.scene.refresh();
                } else 
                if(players[currentPlayer] == 3)
                {
                    moving[currentPlayer] = false;
                    switchPlayer();
                }
                if(engine.scene.scoredBox())
                {
                    lastInputTime =  System.currentTimeMillis();
                    deadline =  System.currentTimeMillis() + 500L;
                    turnEnded = true;
                    state = 10;
                    reduceEnergy();
                    addScore();
                    startTurnTimer();
                }
                engine.scene.refresh();
            } else
            {
                processInput();
                shrinkSize();
            }
        } else if(state == 0 && deadline < frameTime) {
            updateAi();
            if(state == 0) {
                deadline = System.currentTimeMillis() + 500L;
            }
        }
        updateMoods();
        decayScores();
        switch(state) {
            case 10:
    			if (wins[0] >= 2) {
    				winner = 0;
    				engine.message = texts[38];
    				screen = 16;
    				points[0] = 0;
                    points[1] = 0;
                    bonus[0] = 0;
                    bonus[1] = 0;
                    selected = 0;
                    subState = -1;
    			} else {
    				if (wins[1] >= 2) {
    					winner = 1;
    					if (gameMode == 0)
    						engine.message = texts[41];
    					else
    						engine.message = texts[39];
                        screen = 16;
                        points[0] = 0;
                        points[1] = 0;
                        bonus[0] = 0;
                        bonus[1] = 0;
                        selected = 0;
                        subState = -1;
    				} else {
    					if(roundWinner == 0) {
    	                    winner = -1;
    	                    engine.message = texts[38];
    	                    screen = 16;
    	                    points[0] = 0;
    	                    points[1] = 0;
    	                    bonus[0] = 0;
    	                    bonus[1] = 0;
    	                    selected = 0;
    	                    subState = -1;
    	                } else
                        if(roundWinner == 1) {
                        	winner = -1;
                            if(gameMode == 0)
                                engine.message = texts[41];
                            else
                                engine.message = texts[39];
                            screen = 16;
    	                    points[0] = 0;
    	                    points[1] = 0;
    	                    bonus[0] = 0;
    	                    bonus[1] = 0;
    	                    selected = 0;
    	                    subState = -1;
                        } else
                        {
    	            		winner = -1;
    	            		roundWinner = -1;
    	                    engine.message = texts[84];
    	                    if(players[currentPlayer] == 2 && moving[currentPlayer])
    	                    {
    	                        moving[currentPlayer] = false;
    	                        stuckCount = 0;
    	                    }
    	                    
    	                    screen = 16;
    	                    selected = 0;
    	                    subState = -1;
                        }
    				}
    			}
    			break;
            case 2:
            case 12:
                if(System.currentTimeMillis() > deadline) {
                    state = 0;
                    selected = -1;
                    subState = 4;
                }
                break;
            case 11:
                if(System.currentTimeMillis() > deadline) {
                    lastInputTime = System.currentTimeMillis();
                    deadline = System.currentTimeMillis() + 1300L;
                    state = 12;
                }
                break;
            case 6:
                if(soundOn && !engine.soundPlayer.isPlaying(engine.magicMusic))
                    engine.soundPlayer.play(engine.magicMusic);
                if(System.currentTimeMillis() > deadline)
                {
                    animTimer = 120;
                    animCount = 0;
                    lastInputTime = System.currentTimeMillis();
                    deadline = System.currentTimeMillis() + 4600L;
                    state = 7;
                }
                break;

            case 7:
                animTimer = (animTimer * 2) / 3;
                if(System.currentTimeMillis() - lastInputTime > 2200L)
                    animCount++;
                if(System.currentTimeMillis() > deadline)
                {
                    points[currentPlayer] -= 100;
                    bonus[currentPlayer] += 100;
                    if(players[currentPlayer] == 4 || players[currentPlayer] == 5 || players[currentPlayer] == 2)
                        energy[otherPlayer(currentPlayer)] -= 46;
                    else
                    if(players[currentPlayer] == 0 || players[currentPlayer] == 1)
                        energy[otherPlayer(currentPlayer)] -= 28;
                    else
                        energy[otherPlayer(currentPlayer)] -= 35;
                    state = 0;
                    selected = -1;
                    subState = 4;
                    moving[currentPlayer] = true;
                }
                break;
                
            case 8:
                if(System.currentTimeMillis() > deadline) {
                    lastInputTime = System.currentTimeMillis() + 500L;
                    deadline = System.currentTimeMillis() + 500L;
                    if(gameOver) {
                        resetCells();
                    }
                    clearMarks();
                    clearAllTimed();
                    engine.scene.clear();
                    engine.scene.init();
                    updateFlags(cellX[currentPlayer], cellY[currentPlayer]);
                    engine.scene.refresh();
                    state = 9;
                }
                break;
            case 5:
            	if (System.currentTimeMillis() > deadline && !turnEnded) {
					switchPlayer();
				} else {
					if (System.currentTimeMillis() > deadline) {
						lastInputTime = System.currentTimeMillis();
						deadline = System.currentTimeMillis() + 500L;
						turnEnded = false;
						setMood(0, currentPlayer);
						setMood(0, otherPlayer(currentPlayer));
						captureSummary();
						state = 10;
					} else {
						if (canAttack() && isTimeUp() && mood[otherPlayer(currentPlayer)] != 5) {
							setMood(2, currentPlayer);
							setMood(5, otherPlayer(currentPlayer));
						}
					}
				}
                break;
            case 9:
                if(System.currentTimeMillis() > deadline) {
                    if(!gameOver) {
                        state = 0;
                        break;
                    }
                    gameOver = false;
                    winner = -1;
                    if(wins[0] == wins[1]) {
                        engine.message = texts[44];
                    } else {
                    	engine.message = texts[42];
                    }
                    state = 11;
                    lastInputTime = System.currentTimeMillis();
                    deadline = System.currentTimeMillis() + 1300L;
                    selected = 0;
                    subState = -1;
                }
                break;
        }
        if(energy[0] <= 0 && state == 0 && !gameOver)
        {
            energy[0] = 0;
            points[1] = 0;
            System.out.println("Estado1: " + state);
            state = 10;
            turnEnded = true;
            reduceEnergy();
            addScore();
            startTurnTimer();
            wins[1]++;
            roundWinner = 1;
            turnCount++;
        } else
        if(energy[1] <= 0 && state == 0 && !gameOver)
        {
            energy[1] = 0;
            points[0] = 0;
            System.out.println("Estado2: " + state);
            state = 10;
            turnEnded = true;
            reduceEnergy();
            addScore();
            startTurnTimer();
            wins[0]++;
            roundWinner = 0;
            turnCount++;
        }
    }
    
    private void updateAi() {
        int closable = 0;
        bestMove = new short[3];
        bestMove[0] = -1;
        if(players[currentPlayer] == 2) {
        	if(state == 0 && points[currentPlayer] >= 100)
            {
        		lastMoveTime = System.currentTimeMillis();
                deadline = System.currentTimeMillis() + 500L;
                state = 6;
                selected = -1;
                subState = -1;
                moving[currentPlayer] = true;
            } else {
        		if(moving[currentPlayer]) {
        			pickRandomMove();
        			stuckCount++;
        			if(stuckCount == 10)
        			{
        				moving[currentPlayer] = false;
                        stuckCount = 0;
        			}
        		} else {
        			pickRandomMove();
        		}
        	} 
        } else
        if(players[currentPlayer] == 4 && moving[currentPlayer])
        {
            captureCell();
            moving[currentPlayer] = false;
            if(pendingCapture[currentPlayer] > 0)
            {
                reduceEnergy();
                addScore();
                startTurnTimer();
                if(energy[0] <= 0 && !gameOver)
                {
                    energy[0] = 0;
                    points[1] = 0;
                    System.out.println("Estado3: " + state);
                    turnEnded = true;
                    wins[1]++;
                    roundWinner = 1;
                    turnCount++;
                } else
                if(energy[1] <= 0 && !gameOver)
                {
                    energy[1] = 0;
                    points[0] = 0;
                    System.out.println("Estado4: " + state);
                    turnEnded = true;
                    wins[0]++;
                    roundWinner = 0;
                    turnCount++;
                }
            } else
            {
                switchPlayer();
            }
        } else
        if(players[currentPlayer] == 5 && moving[currentPlayer])
        {
            captureBest();
            moving[currentPlayer] = false;
            if(pendingCapture[currentPlayer] > 0)
            {
                reduceEnergy();
                addScore();
                startTurnTimer();
                if(energy[0] <= 0 && !gameOver)
                {
                    energy[0] = 0;
                    points[1] = 0;
                    System.out.println("Estado3: " + state);
                    turnEnded = true;
                    wins[1]++;
                    roundWinner = 1;
                    turnCount++;
                } else
                if(energy[1] <= 0 && !gameOver)
                {
                    energy[1] = 0;
                    points[0] = 0;
                    System.out.println("Estado4: " + state);
                    turnEnded = true;
                    wins[0]++;
                    roundWinner = 0;
                    turnCount++;
                }
            } else
            {
                switchPlayer();
            }
        } else
        if(players[currentPlayer] == 0 && moving[currentPlayer]) {
        	regions = new int[engine.scene.width * engine.scene.height][3];
    		bestPos = new int[4];
    		bestPos[0] = 0;
    		bestPos[1] = 0;
    		bestPos[2] = 0;
    		int m = 0;
    		for(int y = 0; y < engine.scene.height; y++)
            {
                for(int x = 0; x <= engine.scene.width; x++)
                {
                    regionScore = 0;
                    regionCount = 0;
                    if(y < engine.scene.height && canMove(x, y, 3))
                        flood(x, y, 1);
                    if(x < engine.scene.width && canMove(x, y, 2))
                        flood(x, y, 0);
                    if(y > 0 && canMove(x, y - 1, 3))
                        flood(x, y - 1, 1);
                    if(x > 0 && canMove(x - 1, y, 2))
                        flood(x - 1, y, 0);
                    if(regionScore > bestPos[0])
                    {
                        bestPos[0] = regionScore;
                        bestPos[1] = x;
                        bestPos[2] = y;
                    }
                }
            }

            expireMarks();
            System.out.println("x= " + bestPos[1] + " y= " + bestPos[2]);
            if(bestPos[2] < engine.scene.height && canMove(bestPos[1], bestPos[2], 3))
                addMark(bestPos[1], bestPos[2], 3, currentPlayer);
            if(bestPos[1] < engine.scene.width && canMove(bestPos[1], bestPos[2], 2))
                addMark(bestPos[1], bestPos[2], 2, currentPlayer);
            if(bestPos[2] > 0 && canMove(bestPos[1], bestPos[2] - 1, 3))
                addMark(bestPos[1], bestPos[2] - 1, 3, currentPlayer);
            if(bestPos[1] > 0 && canMove(bestPos[1] - 1, bestPos[2], 2))
                addMark(bestPos[1] - 1, bestPos[2], 2, currentPlayer);
            cellX[currentPlayer] = (byte)bestPos[1];
            cellY[currentPlayer] = (byte)bestPos[2];
            applyTimedCells();
            clearTimedCells(false);
            expireTimedCells();
            if(tryMove(bestPos[1], bestPos[2], 2))
                m = 1;
            if(tryMove(bestPos[1] - 1, bestPos[2], 2))
                m = 1;
            if(m == 0)
            {
                if(pendingCapture[currentPlayer] > 0)
                {
                    reduceEnergy();
                    addScore();
                    startTurnTimer();
                    if(energy[0] <= 0 && !gameOver)
                    {
                        energy[0] = 0;
                        points[1] = 0;
                        System.out.println("Estado3: " + state);
                        turnEnded = true;
                        wins[1]++;
                        roundWinner = 1;
                        turnCount++;
                    } else
                    if(energy[1] <= 0 && !gameOver)
                    {
                        energy[1] = 0;
                        points[0] = 0;
                        System.out.println("Estado4: " + state);
                        turnEnded = true;
                        wins[0]++;
                        roundWinner = 0;
                        turnCount++;
                    }
                } else
                if(players[currentPlayer] != 0 || !moving[currentPlayer])
                    switchPlayer();
            } else
            {
                setMood(1, currentPlayer);
                state = 0;
            }
            if(engine.scene.scoredBox())
            {
                lastInputTime = System.currentTimeMillis();
                deadline = System.currentTimeMillis() + 500L;
                turnEnded = true;
                state = 10;
                reduceEnergy();
                addScore();
                startTurnTimer();
            }
            engine.scene.refresh();
        } else
        if(players[currentPlayer] != 3 || !moving[currentPlayer])
        {
            for(int y = 0; y < engine.scene.height; y++)
            {
                for(int x = 0; x <= engine.scene.width; x++)
                {
                    if(closable == 0 && canMove(x, y, 3))
                    {
                        short rightSides = -1;
                        if(x + 1 <= engine.scene.width && engine.scene.isCell(x, y)) {
                            rightSides = 1;
                            if(canMove(x + 1, y, 3))
                                rightSides = 2;
                            if(canMove(x, y, 2))
                                rightSides++;
                            if(canMove(x, y + 1, 2))
                                rightSides++;
                            if(rightSides == 1)
                            {
                                closable = 1;
                                bestMove[0] = 1;
                                bestMove[1] = (short)x;
                                bestMove[2] = (short)y;
                            }
                        }
                        if(x > 0 && engine.scene.isCell(x - 1, y))
                        {
                            short leftSides = 1;
                            if(canMove(x - 1, y, 3))
                                leftSides = 2;
                            if(canMove(x - 1, y, 2))
                                leftSides++;
                            if(canMove(x - 1, y + 1, 2))
                                leftSides++;
                            if(leftSides == 1)
                            {
                                closable = 1;
                                bestMove[0] = 1;
                                bestMove[1] = (short)x;
                                bestMove[2] = (short)y;
                            }
                            if(closable == 0 && (rightSides == 3 || rightSides == 4 || rightSides == -1) && (leftSides == 3 || leftSides == 4 || leftSides == -1) && (bestMove[0] == -1 || bestMove[0] != -1 && Math.abs(random.nextInt()) % (engine.scene.width * engine.scene.height) == 1))
                            {
                                bestMove[0] = 1;
                                bestMove[1] = (short)x;
                                bestMove[2] = (short)y;
                            }
                        }
                    }
                }
            }

            if(closable == 0) {
            	for(int x = 0; x < engine.scene.width; x++)
                {
                    for(int y = 0; y <= engine.scene.height; y++)
                    {
                        if(closable == 0 && canMove(x, y, 2))
                        {
                            short lowerSides = -1;
                            if(y + 1 <= engine.scene.height && engine.scene.isCell(x, y))
                            {
                                lowerSides = 1;
                                if(canMove(x, y + 1, 2))
                                    lowerSides = 2;
                                if(canMove(x, y, 3))
                                    lowerSides++;
                                if(canMove(x + 1, y, 3))
                                    lowerSides++;
                                if(lowerSides == 1)
                                {
                                    closable = 1;
                                    bestMove[0] = 0;
                                    bestMove[1] = (short)x;
                                    bestMove[2] = (short)y;
                                }
                            }
                            short upperSides = -1;
                            if(y > 0 && engine.scene.isCell(x, y - 1))
                            {
                                upperSides = 1;
                                if(canMove(x, y - 1, 2))
                                    upperSides = 2;
                                if(canMove(x, y - 1, 3))
                                    upperSides++;
                                if(canMove(x + 1, y - 1, 3))
                                    upperSides++;
                                if(upperSides == 1)
                                {
                                    closable = 1;
                                    bestMove[0] = 0;
                                    bestMove[1] = (short)x;
                                    bestMove[2] = (short)y;
                                }
                            }
                            if(closable == 0 && (lowerSides == 3 || lowerSides == 4 || lowerSides == -1) && (upperSides == 3 || upperSides == 4 || upperSides == -1) && (bestMove[0] == -1 || bestMove[0] != -1 && Math.abs(random.nextInt()) % (engine.scene.width * engine.scene.height) == 1))
                            {
                                bestMove[0] = 0;
                                bestMove[1] = (short)x;
                                bestMove[2] = (short)y;
                            }
                        }
                    }
                }
            }
            if(bestMove[0] == -1 && points[currentPlayer] >= 100 && players[currentPlayer] != 0 && players[currentPlayer] != 1) {
                if(players[currentPlayer] == 3 || players[currentPlayer] == 4 || players[currentPlayer] == 5)
                {
                    state = 6;
                    selected = -1;
                    subState = -1;
                    moving[currentPlayer] = true;
                }
                
            } else if(bestMove[0] == -1)
            {
                if(bestMove[0] == -1 && points[currentPlayer] >= 100) {
                    if(players[currentPlayer] == 1 || players[currentPlayer] == 0)
                    {
                        state = 6;
                        selected = -1;
                        subState = -1;
                        moving[currentPlayer] = true;
                    }
                } else
                if((players[currentPlayer] == 1 || !moving[currentPlayer]) && closable == 0)
                {
                	System.out.println("ENTRA EN MENOS MALO");
                    regions = new int[engine.scene.width * engine.scene.height][3];
                    bestPos = new int[4];
                    bestPos[0] = engine.scene.width * engine.scene.height;
                    for(int x = 0; x < engine.scene.width; x++)
                    {
                        for(int y = 0; y <= engine.scene.height; y++)
                        {
                        	regionCount = 0;
                            regionScore = 0;
                            if(canMove(x, y, 2))
                            {
                                flood(x, y, 0);
                                if((players[currentPlayer] == 1 && moving[currentPlayer] && regionScore > bestPos[0]) || regionScore < bestPos[0])
                                {
                                    bestPos[0] = regionScore;
                                    bestPos[1] = x;
                                    bestPos[2] = y;
                                    bestPos[3] = 0;
                                }
                            }
                        }

                    }

                    for(int y = 0; y < engine.scene.height; y++)
                    {
                        for(int x = 0; x <= engine.scene.width; x++)
                        {
                            regionCount = 0;
                            regionScore = 0;
                            if(canMove(x, y, 3))
                            {
                                flood(x, y, 1);
                                if((players[currentPlayer] == 1 && moving[currentPlayer] && regionScore > bestPos[0]) || regionScore < bestPos[0])
                                {
                                    bestPos[0] = regionScore;
                                    bestPos[1] = x;
                                    bestPos[2] = y;
                                    bestPos[3] = 1;
                                }
                            }
                        }

                    }

                    bestMove[0] = (short)bestPos[3];
                    bestMove[1] = (short)bestPos[1];
                    bestMove[2] = (short)bestPos[2];
                }
            }
        }
        if((state == 0 && (players[currentPlayer] != 3 || !moving[currentPlayer]) && (players[currentPlayer] != 0 || !moving[currentPlayer]))) {
        	expireMarks();
            int dir;
            if(bestMove[0] == 1)
            {
                dir = 3;
                addMark(bestMove[1], bestMove[2], 3, currentPlayer);
            } else
            {
                dir = 2;
                addMark(bestMove[1], bestMove[2], 2, currentPlayer);
            }
            cellX[currentPlayer] = (byte)bestMove[1];
            cellY[currentPlayer] = (byte)bestMove[2];
            applyTimedCells();
            clearTimedCells(false);
            expireTimedCells();
            if(!tryMove(bestMove[1], bestMove[2], dir) && (!moving[currentPlayer] || players[currentPlayer] != 1))
            {
                if(pendingCapture[currentPlayer] > 0)
                {
                	if(players[currentPlayer] == 2 && moving[currentPlayer])
                    {
						stuckCount++;
						if(stuckCount == 10) {
							reduceEnergy();
							addScore();
							startTurnTimer();
							moving[currentPlayer] = false;
							stuckCount = 0;
						}
					}
					else {
						reduceEnergy();
						addScore();
						startTurnTimer();
					}			
                    if(energy[0] <= 0 && !gameOver)
                    {
                        energy[0] = 0;
                        points[1] = 0;
                        System.out.println("Estado3: " + state);
                        turnEnded = true;
                        wins[1]++;
                        roundWinner = 1;
                        turnCount++;
                    } else
                    if(energy[1] <= 0 && !gameOver)
                    {
                        energy[1] = 0;
                        points[0] = 0;
                        System.out.println("Estado4: " + state);
                        turnEnded = true;
                        wins[0]++;
                        roundWinner = 0;
                        turnCount++;
                    }
                } else
                if(players[currentPlayer] != 2 || !moving[currentPlayer])
                    switchPlayer();
            } else {
            	if (moving[currentPlayer] && players[currentPlayer] == 1)
	            {
	                moving[currentPlayer] = false;
	            }
                setMood(1, currentPlayer);
                state = 0;
            }
            if(engine.scene.scoredBox())
            {
                lastInputTime = System.currentTimeMillis();
                deadline = System.currentTimeMillis() + 500L;
                turnEnded = true;
                state = 10;
                reduceEnergy();
                addScore();
                startTurnTimer();
                if(energy[0] <= 0 && !gameOver)
                {
                    energy[0] = 0;
                    points[1] = 0;
                    System.out.println("Estado3: " + state);
                    turnEnded = true;
                    wins[1]++;
                    roundWinner = 1;
                    turnCount++;
                } else
                if(energy[1] <= 0 && !gameOver)
                {
                    energy[1] = 0;
                    points[0] = 0;
                    System.out.println("Estado4: " + state);
                    turnEnded = true;
                    wins[0]++;
                    roundWinner = 0;
                    turnCount++;
                }
            }
            engine.scene.refresh();
        } else if(players[currentPlayer] == 0 && moving[currentPlayer]) {
            moving[currentPlayer] = false;
        }  else if(state == 0 && players[currentPlayer] == 3 && moving[currentPlayer]) {
            moving[currentPlayer] = false;
            switchPlayer();
        }
    }
    
    // Counts the chain of lines that can be taken after drawing the given line
    private void flood(int x, int y, int orientation) {
    	boolean[] visited = new boolean[3];
    	if (orientation == 0) {
			visited[0] = false;
			for (int i = 0; i < regionCount; ++i)
				if (regions[i][2] == 0 && regions[i][0] == x && regions[i][1] == y)
					visited[0] = true;

			if (!visited[0]) {
				regions[regionCount][0] = x;
				regions[regionCount][1] = y;
				regions[regionCount][2] = 0;
				regionCount++;
			}

			if (y < engine.scene.height && engine.scene.isCell(x, y)) {
				int openSides = 0;
				visited[0] = false;
				for (int i = 0; i < regionCount; ++i)
					if (regions[i][2] == 0 && regions[i][0] == x
							&& regions[i][1] == y + 1) {
						visited[0] = true;
					}
				if (canMove(x, y + 1, 2) && !visited[0])
					++openSides;
				visited[1] = false;
				for (int i = 0; i < regionCount; ++i)
					if (regions[i][2] == 1 && regions[i][0] == x
							&& regions[i][1] == y) {
						visited[1] = true;
					}
				if (canMove(x, y, 3) && !visited[1])
					++openSides;
				visited[2] = false;
				for (int i = 0; i < regionCount; ++i)
					if (regions[i][2] == 1 && regions[i][0] == x + 1
							&& regions[i][1] == y) {
						visited[2] = true;
					}
				if (canMove(x + 1, y, 3) && !visited[2])
					++openSides;
				if (players[currentPlayer] != 0 || !moving[currentPlayer]) {
					if (openSides == 1) {
						++regionScore;
						if (canMove(x, y + 1, 2) && !visited[0])
							flood(x, y + 1, 0);
						if (canMove(x, y, 3) && !visited[1])
							flood(x, y, 1);
						if (canMove(x + 1, y, 3) && !visited[2])
							flood(x + 1, y, 1);
					}
				}
				if (players[currentPlayer] == 0 && moving[currentPlayer]
						&& openSides == 0)
					++regionScore;
			}
			if (y > 0 && engine.scene.isCell(x, (y - 1))) {
				int openSides = 0;
				visited[0] = false;
				for (int i = 0; i < regionCount; ++i)
					if (regions[i][2] == 0 && regions[i][0] == x
							&& regions[i][1] == y - 1) {
						visited[0] = true;
					}
				if (canMove(x, y - 1, 2) && !visited[0])
					++openSides;
				visited[1] = false;
				for (int i = 0; i < regionCount; ++i)
					if (regions[i][2] == 1 && regions[i][0] == x
							&& regions[i][1] == y - 1) {
						visited[1] = true;
					}
				if (canMove(x, y - 1, 3) && !visited[1])
					++openSides;
				visited[2] = false;
				for (int i = 0; i < regionCount; ++i)
					if (regions[i][2] == 1 && regions[i][0] == x + 1
							&& regions[i][1] == y - 1) {
						visited[2] = true;
					}
				if (canMove(x + 1, y - 1, 3) && !visited[2])
					openSides++;
				if (players[currentPlayer] != 0 || !moving[currentPlayer]) {
					if (openSides == 1) {
						++regionScore;
						if (canMove(x, y - 1, 2) && !visited[0])
							flood(x, y - 1, 0);
						if (canMove(x, y - 1, 3) && !visited[1])
							flood(x, y - 1, 1);
						if (canMove(x + 1, y - 1, 3) && !visited[2])
							flood(x + 1, y - 1, 1);
					}
				}
				if (players[currentPlayer] == 0 && moving[currentPlayer]
						&& openSides == 0)
					++regionScore;
			}
		}
		if (orientation == 1) {
			visited[0] = false;
			for (int i = 0; i < regionCount; ++i) {
				if (regions[i][2] == 1 && regions[i][0] == x
						&& regions[i][1] == y)
					visited[0] = true;
			}
			if (!visited[0]) {
				regions[regionCount][0] = x;
				regions[regionCount][1] = y;
				regions[regionCount][2] = 1;
				regionCount++;
			}
			if (x < engine.scene.width && engine.scene.isCell(x, y)) {
				int openSides = 0;
				visited[0] = false;
				for (int i = 0; i < regionCount; ++i) {
					if (regions[i][2] == 1 && regions[i][0] == x + 1
							&& regions[i][1] == y) {
						visited[0] = true;
					}
				}
				if (canMove(x + 1, y, 3) && !visited[0])
					++openSides;
				visited[1] = false;
				for (int i = 0; i < regionCount; ++i) {
					if (regions[i][2] == 0 && regions[i][0] == x
							&& regions[i][1] == y) {
						visited[1] = true;
					}
				}
				if (canMove(x, y, 2) && !visited[1])
					++openSides;
				visited[2] = false;
				for (int i = 0; i < regionCount; ++i) {
					if (regions[i][2] == 0 && regions[i][0] == x
							&& regions[i][1] == y + 1) {
						visited[2] = true;
					}
				}
				if (canMove(x, y + 1, 2) && !visited[2])
					++openSides;

				if (players[currentPlayer] != 0 || !moving[currentPlayer]) {
					if (openSides == 1) {
						++regionScore;
						if (canMove(x + 1, y, 3) && !visited[0])
							flood(x + 1, y, 1);
						if (canMove(x, y, 2) && !visited[1])
							flood(x, y, 0);
						if (canMove(x, y + 1, 2) && !visited[2])
							flood(x, y + 1, 0);
					}
				}
				if (players[currentPlayer] == 0 && moving[currentPlayer]
						&& openSides == 0)
					++regionScore;
			}

			if (x > 0 && engine.scene.isCell(x - 1, y)) {
				int openSides = 0;
				visited[0] = false;
				for (int i = 0; i < regionCount; ++i) {
					if (regions[i][2] == 1 && regions[i][0] == x - 1
							&& regions[i][1] == y) {
						visited[0] = true;
					}
				}
				if (canMove(x - 1, y, 3) && !visited[0])
					++openSides;
				visited[1] = false;
				for (int i = 0; i < regionCount; ++i) {
					if (regions[i][2] == 0 && regions[i][1] == y
							&& regions[i][0] == x - 1) {
						visited[1] = true;
					}
				}
				if (canMove(x - 1, y, 2) && !visited[1])
					++openSides;
				visited[2] = false;
				for (int i = 0; i < regionCount; ++i) {
					if (regions[i][2] == 0 && regions[i][1] == y + 1
							&& regions[i][0] == x - 1) {
						visited[2] = true;
					}
				}
				if (canMove(x - 1, y + 1, 2) && !visited[2])
					++openSides;

				if (players[currentPlayer] != 0 || !moving[currentPlayer]) {
					if (openSides == 1) {
						++regionScore;
						if (canMove(x - 1, y, 3) && !visited[0])
							flood(x - 1, y, 1);
						if (canMove(x - 1, y, 2) && !visited[1])
							flood(x - 1, y, 0);
						if (canMove(x - 1, y + 1, 2) && !visited[2])
							flood(x - 1, y + 1, 0);
					}
				}
				if (players[currentPlayer] == 0 && moving[currentPlayer]
						&& openSides == 0)
					++regionScore;
			}
		}
    	
    }
  
    private void pickRandomMove() {
    	boolean picked = false;
    	while(!picked) {
            int x;
            int y;
            if(Math.abs(random.nextInt()) % 2 == 0)
            {
                x = Math.abs(random.nextInt()) % engine.scene.width;
                y = Math.abs(random.nextInt()) % (engine.scene.height + 1);
                if(canMove(x, y, 2))
                {
                    if(currentPlayer != 0 && gameMode != 1)
                    {
                        bestMove[0] = 0;
                        bestMove[1] = (short)x;
                        bestMove[2] = (short)y;
                        picked = true;
                    } else
                    {
                        cellX[currentPlayer] = (byte)x;
                        cellY[currentPlayer] = (byte)y;
                        moveDir = 2;
                        picked = true;
                    }
                }
            } else
            {
                x = Math.abs(random.nextInt()) % (engine.scene.width + 1);
                y = Math.abs(random.nextInt()) % engine.scene.height;
                if(canMove(x, y, 3))
                {
                    if(currentPlayer != 0 && gameMode != 1)
                    {
                        bestMove[0] = 1;
                        bestMove[1] = (short)x;
                        bestMove[2] = (short)y;
                        picked = true;
                    } else
                    {
                        cellX[currentPlayer] = (byte)x;
                        cellY[currentPlayer] = (byte)y;
                        moveDir = 3;
                        picked = true;
                    }
                }
            }
        }
    }
    
    private boolean captureCell()
    {
		int cuadX = -1;
		int cuadY = -1;
		for (int j = 0; j < engine.scene.height; ++j)
			for (int k = 0; k <= engine.scene.width; ++k)
				if (engine.scene.isOwned(k, j)
						&& engine.scene.getOwner(k, j) == otherPlayer(currentPlayer)
						&& (cuadX == -1 || Math.abs(random.nextInt()) % 4 == 1)) {
					cuadX = k;
					cuadY = j;
				}

		if (cuadX == -1)
			return false;
		System.out.println("cuadX=" + cuadX);
		System.out.println("cuadY=" + cuadY);
		if (engine.scene.isCell(cuadX, cuadY)) {
			engine.scene.setOwner(cuadX, cuadY, currentPlayer);
			engine.scene.setVertical(cuadX, cuadY, currentPlayer);
			engine.scene.setVertical(cuadX + 1, cuadY, currentPlayer);
			engine.scene.setHorizontal(cuadX, cuadY, currentPlayer);
			engine.scene.setHorizontal(cuadX, (cuadY + 1), currentPlayer);
			decOtherCount();
			incMyCount();
		}
		if (cuadY > 0 && engine.scene.isCell(cuadX, (cuadY - 1))) {
			if (engine.scene.isOwned(cuadX, (cuadY - 1))
					&& engine.scene.getOwner(cuadX, (cuadY - 1)) == otherPlayer(currentPlayer))
				decOtherCount();
			if (!engine.scene.isOwned(cuadX, (cuadY - 1))
					|| engine.scene.getOwner(cuadX, (cuadY - 1)) != currentPlayer)
				incMyCount();
			engine.scene.setOwner(cuadX, (cuadY - 1), currentPlayer);
			engine.scene.setHorizontal(cuadX, (cuadY - 1), currentPlayer);
		}
		if (cuadY < (engine.scene.height - 1)
				&& engine.scene.isCell(cuadX, (cuadY + 1))) {
			if (engine.scene.isOwned(cuadX, (cuadY + 1))
					&& engine.scene.getOwner(cuadX, (cuadY + 1)) == otherPlayer(currentPlayer))
				decOtherCount();
			if (!engine.scene.isOwned(cuadX, (cuadY + 1))
					|| engine.scene.getOwner(cuadX, (cuadY + 1)) != currentPlayer)
				incMyCount();
			engine.scene.setOwner(cuadX, (cuadY + 1), currentPlayer);
			engine.scene.setHorizontal(cuadX, (cuadY + 2), currentPlayer);
		}
		if (cuadX > 0) {
			if (engine.scene.isCell((cuadX - 1), cuadY)) {
				if (engine.scene.isOwned((cuadX - 1), cuadY)
						&& engine.scene.getOwner((cuadX - 1), cuadY) == otherPlayer(currentPlayer))
					decOtherCount();
				if (!engine.scene.isOwned((cuadX - 1), cuadY)
						|| engine.scene.getOwner((cuadX - 1), cuadY) != currentPlayer)
					incMyCount();
				engine.scene.setOwner((cuadX - 1), cuadY, currentPlayer);
				engine.scene.setVertical((cuadX - 1), cuadY, currentPlayer);
			}
			if (cuadY > 0 && engine.scene.isCell((cuadX - 1), (cuadY - 1))) {
				if (engine.scene.isOwned((cuadX - 1), (cuadY - 1))
						&& engine.scene.getOwner((cuadX - 1), (cuadY - 1)) == otherPlayer(currentPlayer))
					decOtherCount();
				if (!engine.scene.isOwned((cuadX - 1), (cuadY - 1))
						|| engine.scene.getOwner((cuadX - 1), (cuadY - 1)) != currentPlayer)
					incMyCount();
				engine.scene.setOwner((cuadX - 1), (cuadY - 1), currentPlayer);
				engine.scene.setVertical((cuadX - 1), (cuadY - 1), currentPlayer);
				engine.scene.setVertical(cuadX, (cuadY - 1), currentPlayer);
				engine.scene.setHorizontal((cuadX - 1), (cuadY - 1), currentPlayer);
				engine.scene.setHorizontal((cuadX - 1), cuadY, currentPlayer);
			}
			if (cuadY < (engine.scene.height - 1)
					&& engine.scene.isCell((cuadX - 1), (cuadY + 1))) {
				if (engine.scene.isOwned((cuadX - 1), (cuadY + 1))
						&& engine.scene.getOwner((cuadX - 1), (cuadY + 1)) == otherPlayer(currentPlayer))
					decOtherCount();
				if (!engine.scene.isOwned((cuadX - 1), (cuadY + 1))
						|| engine.scene.getOwner((cuadX - 1), (cuadY + 1)) != currentPlayer)
					incMyCount();
				engine.scene.setOwner((cuadX - 1), (cuadY + 1), currentPlayer);
				engine.scene.setVertical((cuadX - 1), (cuadY + 1), currentPlayer);
				engine.scene.setVertical(cuadX, (cuadY + 1), currentPlayer);
				engine.scene.setHorizontal((cuadX - 1), (cuadY + 1), currentPlayer);
				engine.scene.setHorizontal((cuadX - 1), (cuadY + 2), currentPlayer);
			}
		}
		if (cuadX < engine.scene.width - 1) {
			if (engine.scene.isCell((cuadX + 1), cuadY)) {
				if (engine.scene.isOwned((cuadX + 1), cuadY)
						&& engine.scene.getOwner((cuadX + 1), cuadY) == otherPlayer(currentPlayer))
					decOtherCount();
				if (!engine.scene.isOwned((cuadX + 1), cuadY)
						|| engine.scene.getOwner((cuadX + 1), cuadY) != currentPlayer)
					incMyCount();
				engine.scene.setOwner((cuadX + 1), cuadY, currentPlayer);
				engine.scene.setVertical((cuadX + 2), cuadY, currentPlayer);
			}
			if (cuadY > 0 && engine.scene.isCell((cuadX + 1), (cuadY - 1))) {
				if (engine.scene.isOwned((cuadX + 1), (cuadY - 1))
						&& engine.scene.getOwner((cuadX + 1), (cuadY - 1)) == otherPlayer(currentPlayer))
					decOtherCount();
				if (!engine.scene.isOwned((cuadX + 1), (cuadY - 1))
						|| engine.scene.getOwner((cuadX + 1), (cuadY - 1)) != currentPlayer)
					incMyCount();
				engine.scene.setOwner((cuadX + 1), (cuadY - 1), currentPlayer);
				engine.scene.setVertical((cuadX + 1), (cuadY - 1), currentPlayer);
				engine.scene.setVertical((cuadX + 2), (cuadY - 1), currentPlayer);
				engine.scene.setHorizontal((cuadX + 1), (cuadY - 1), currentPlayer);
				engine.scene.setHorizontal((cuadX + 1), cuadY, currentPlayer);
			}
			if (cuadY < (engine.scene.height - 1)
					&& engine.scene.isCell((cuadX + 1), (cuadY + 1))) {
				if (engine.scene.isOwned((cuadX + 1), (cuadY + 1))
						&& engine.scene.getOwner((cuadX + 1), (cuadY + 1)) == otherPlayer(currentPlayer))
					decOtherCount();
				if (!engine.scene.isOwned((cuadX + 1), (cuadY + 1))
						|| engine.scene.getOwner((cuadX + 1), (cuadY + 1)) != currentPlayer)
					incMyCount();
				engine.scene.setOwner((cuadX + 1), (cuadY + 1), currentPlayer);
				engine.scene.setVertical((cuadX + 1), (cuadY + 1), currentPlayer);
				engine.scene.setVertical((cuadX + 2), (cuadY + 1), currentPlayer);
				engine.scene.setHorizontal((cuadX + 1), (cuadY + 1), currentPlayer);
				engine.scene.setHorizontal((cuadX + 1), (cuadY + 2), currentPlayer);
			}
		}
		if (engine.scene.scoredBox()) {
			lastInputTime = System.currentTimeMillis();
			deadline = System.currentTimeMillis() + 500L;
			turnEnded = true;
			state = 10;
			reduceEnergy();
			addScore();
			startTurnTimer();
		}
		engine.scene.refresh();
		
		return true;
    }
    
    private void captureBest() {
    	int bestX = -1;
		int bestY = -1;
    	int bestScore = 0;
		for (int j = 0; j < engine.scene.height; ++j) {
			int lineScore = 0;
			for (int k = 0; k <= engine.scene.width; ++k) {
				if (engine.scene.isCell(k, j)
						&& engine.scene.isOwned(k, j)) {
					if (engine.scene.getOwner(k, j) == otherPlayer(currentPlayer))
						++lineScore;
					else
						--lineScore;
				}
			}
			if (lineScore > bestScore || j == 0) {
				bestScore = lineScore;
				bestY = j;
				bestX = -1;
			}
		}
		for (int j = 0; j < engine.scene.width; ++j) {
			int lineScore = 0;
			for (int k = 0; k <= engine.scene.height; ++k) {
				if (engine.scene.isCell(j, k)
						&& engine.scene.isOwned(j, k)) {
					if (engine.scene.getOwner(j, k) == otherPlayer(currentPlayer))
						++lineScore;
					else
						--lineScore;
				}
			}
			if (lineScore > bestScore) {
				bestScore = lineScore;
				bestX = j;
				bestY = -1;
			}
		}
		System.out.println("bestX=" + bestX);
		System.out.println("bestY=" + bestY);
		if (bestX == -1) {
			for (int j = 0; j < engine.scene.width; ++j) {
				if (!engine.scene.isOwned(j, bestY))
					continue;
				if (engine.scene.getOwner(j, bestY) == otherPlayer(currentPlayer)) {
					engine.scene.setOwner(j, bestY, currentPlayer);
					incMyCount();
					decOtherCount();
				} else {
					engine.scene.setOwner(j, bestY, otherPlayer(currentPlayer));
					score[otherPlayer(currentPlayer)]++;
					score[currentPlayer]--;
				}
			}
		} else if (bestY == -1) {
			for (int j = 0; j < engine.scene.height; ++j) {
				if (!engine.scene.isOwned(bestX, j))
					continue;
				if (engine.scene.getOwner(bestX, j) == otherPlayer(currentPlayer)) {
					engine.scene.setOwner(bestX, j, currentPlayer);
					incMyCount();
					decOtherCount();
				} else {
					engine.scene.setOwner(bestX, j, otherPlayer(currentPlayer));
					score[otherPlayer(currentPlayer)]++;
					score[currentPlayer]--;
				}
			}
		}
		if (engine.scene.scoredBox()) {
			lastInputTime = System.currentTimeMillis();
			deadline = System.currentTimeMillis() + 500L;
			turnEnded = true;
			state = 10;
			reduceEnergy();
			addScore();
			startTurnTimer();
		}
		engine.scene.refresh();
    }
    
    public final boolean isPlaying()
    {
    	if (state == 5) 
            return true;
        return false;
    }
    
    public final boolean canAttack()
    {
        if(pendingCapture[currentPlayer] >= 3)
        	if (state == 5)
        		return true;
        return false;
    }
    
    public final boolean isTimeUp()
    {
        if(System.currentTimeMillis() > lastInputTime + 1000L)
        	return true;
        return false;
    }
    
    private void applyTimedCells() {
    	for (int i = 0; i < 280; ++i) {
			if (markX[i] != -1 && markY[i] != -1 && System.currentTimeMillis() >= markTime[i]) {
				if ((markInfo[i] & 3) == 3) // orientation
					engine.scene.setVertical(markX[i], markY[i], markInfo[i] >> 6 & 1);
				else
					engine.scene.setHorizontal(markX[i], markY[i], markInfo[i] >> 6 & 1);
			}
		}
    }
    
    private void applyTimedMove() {
    	expireMarks();
		switch (moveDir) {
		case 1:
			addMark(cellX[currentPlayer], (cellY[currentPlayer] - 1), 3, currentPlayer);
			break;

		case 2:
			addMark(cellX[currentPlayer], cellY[currentPlayer], 2, currentPlayer);
			break;

		case 3:
			addMark(cellX[currentPlayer], cellY[currentPlayer], 3, currentPlayer);
			break;

		case 4:
			addMark((cellX[currentPlayer] - 1), cellY[currentPlayer],2, currentPlayer);
			break;
		}
    }
    
    private void clearTimedCells(boolean force) {
    	for (int i = 0; i < 200; ++i) {
            if(timedX[i] != -1 && timedY[i] != -1 &&
                (System.currentTimeMillis() >= timedStart[i] + 600L || force)) {
                engine.scene.setOwner(timedX[i], timedY[i], timedOwner[i]);
            }
        }
    }
    
    private void clearAllTimed() {
        for(int i = 0; i < 200; i++)
        {
            timedX[i] = -1;
            timedY[i] = -1;
            timedStart[i] = -1L;
        }
    }
    
    private void expireTimedCells() {
    	 for(int i = 0; i < 200; i++) {
             if(System.currentTimeMillis() > timedStart[i] + 2000L) {
            	timedX[i] = -1;
                timedY[i] = -1;
                timedStart[i] = -1L;
             }
         }
    }

    private void clearMarks() {
    	for (int i = 0; i < 280; ++i) {
    		markX[i] = -1;
			markY[i] = -1;
			markTime[i] = -1L;
		}
    }
    
    private void expireMarks() {
    	for (int i = 0; i < 280; ++i)
			if (System.currentTimeMillis() > markTime[i]) {
				markX[i] = -1;
				markY[i] = -1;
				markTime[i] = -1L;
			}
    }
    
    private void incMyCount() {
        score[currentPlayer]++;
    }

    private void decOtherCount() {
        score[otherPlayer(currentPlayer)]--;
    }

    private void resetCount() {
        score[currentPlayer] = 0;
    }
    
    private void addTimedCell(int x, int y)
    {
        pendingCapture[currentPlayer]++;
        for(int i = 0; i < 200; i++) {
        	if(timedX[i] == -1 || timedY[i] == -1)
            {
        		timedX[i] = (byte)x;
                timedY[i] = (byte)y;
                timedOwner[i] = (byte)currentPlayer;
                timedStart[i] = System.currentTimeMillis();
                return;
            }
        }
    }

    private void addMark(int x, int y, int orientation, int player) {
    	for(int i = 0; i < 280; i++)
        {
            if(markX[i] == -1 || markY[i] == -1)
            {
                markX[i] = (byte)x;
                markY[i] = (byte)y;
                markInfo[i] = (byte)orientation;
                markInfo[i] |= player << 6;
                markTime[i] = System.currentTimeMillis();
                return;
            }
        }
    }
    
    private boolean hasMark(int x, int y, int info) {
        for(int i = 0; i < 280; i++)
            if(markX[i] == x && markY[i] == y && (markInfo[i] & 3) == info)
                return true;

        return false;
    }
    
    private boolean tryMove(int x, int y, int dir) {
        boolean closed = false;
        expireTimedCells();
        if(dir == 4)
            x--;
        else
        if(dir == 1)
            y--;
        if(engine.scene.isBoxClosed(x, y)) {
            closed = true;
            addTimedCell(x, y);
            incMyCount();
            if(soundOn) {
                playSound(engine.boxSound);
            }
        }
        if(engine.scene.isBoxClosed(x - 1, y) && (dir == 1 || dir == 3)) {
            closed = true;
            addTimedCell(x - 1, y);
            incMyCount();
            if(soundOn) {
                playSound(engine.boxSound);
            }
        } else
        if(engine.scene.isBoxClosed(x, y - 1) && (dir == 4 || dir == 2)) {
            closed = true;
            addTimedCell(x, y - 1);
            incMyCount();
            if(soundOn) {
                playSound(engine.boxSound);
            }
        }
        if(!closed)
        {
            noMoves = true;
        }
        return closed;
    }
    
    private void captureSummary() {
    	if(maxPending[currentPlayer] < pendingCapture[currentPlayer])
		      maxPending[currentPlayer] = pendingCapture[currentPlayer];
		for(int i = 0; i < 2; i++)
		    pendingCapture[i] = 0;
    }
    
    private void startTurnTimer() {
    	setMood(2, currentPlayer);
        setMood(5, otherPlayer(currentPlayer));
        lastInputTime = System.currentTimeMillis();
        deadline = System.currentTimeMillis() + 1000L;
        if(pendingCapture[currentPlayer] >= 3)
        {
            setMood(1, currentPlayer);
            setMood(0, otherPlayer(currentPlayer));
            deadline += 1000L;
        }
        state = 5;
    }
    
    
    private static int otherPlayer(int currentPlayer) {
        return (currentPlayer + 1) % 2;
    }
    
    private void switchPlayer() {
        setMood(0, currentPlayer);
        setMood(0, otherPlayer(currentPlayer));
        captureSummary();
        currentPlayer = otherPlayer(currentPlayer);
        updateFlags(cellX[currentPlayer], cellY[currentPlayer]);
        state = 0;
    }
    
    private void processMenuKeysLoop() {
    	String s1;
        while(input.hasKeys)
        {
            char keyCode = input.nextKey();
            if(input.keyKind != 0)
                continue;
            checkCheat(keyCode);
            s1 = menuItems[menuCursor];
            switch(keyCode)
            {
            case '\0':
            case '\u0002':
            case '5':
                if(screen != 14 && screen != 15 && screen != 16 && screen != 17 && screen != 18 && screen != 20 && screen != 19 && screen != 21 && screen != 22) {
                    if(System.currentTimeMillis() > deadline + 250L + 125L) {
                        lastInputTime = System.currentTimeMillis();
                        deadline = System.currentTimeMillis() + 125L;
                        if(s1.indexOf(texts[5]) != -1) {
                            soundOn = !soundOn;
                            if(soundOn && !engine.soundPlayer.isPlaying(engine.menuMusic))
                            {
                                engine.soundPlayer.play(engine.menuMusic);
                            } else
                            if(!soundOn)
                            {
                                engine.soundPlayer.stop(engine.menuMusic);
                            }
                            setMenuItems(7);
                            menuCursor = indexOfItem(pendingItems, texts[5]);
                            continue;
                        }
                        if(s1.equals(texts[1])) {
                        	setMenuItems(6);
                            screen = 12;
                            continue;
                        }
                        if(s1.equals(texts[47])) {
                        	loadGameData();
                            if(dataLoaded && level != 0) {
                                setMenuItems(4);
                                screen = 12;
                                continue;
                            }
                            setBusy(true);
                            engine.setLimit(3);
                            engine.loadResources(12);
                            engine.loadResources(13);
                            loadMenu(8);
                            players = new byte[2];
                            currentPlayer = 0;
                            engine.scrollX = 120;
                            screen = 14;
                            gameMode = 0;
                            vsAi = true;
                            level = 0;
                            engine.selectedIndex = 0;
                            selected = 0;
                            subState = 3;
                            continue;
                        }
                        if(s1.equals(texts[26])) {
                        	setMenuItems(11);
                            screen = 12;
                            continue;
                        }
                        if(s1.equals(texts[29])) {
                            if(indexOfItem(menuItems, texts[11]) != -1) {
                            	setMenuItems(6);
                                pendingCursor = indexOfItem(pendingItems, texts[47]);
                            } else
                            if(indexOfItem(menuItems, texts[18]) != -1) {
                            	setMenuItems(6);
                                pendingCursor = indexOfItem(pendingItems, texts[26]);
                            } else {
                            	setMenuItems(0);
                                pendingCursor = indexOfItem(pendingItems, texts[1]);
                            }
                            screen = 3;
                            continue;
                        }
                        if(s1.equals(texts[19]))
                        {
                        	screen = 13;
                            loadMenu(7);
                            continue;
                        }
                        if(s1.equals(texts[12])) {
                        	vsAi = true;
                            startLevel(0);
                            continue;
                        }
                        if(s1.equals(texts[17])) {
                        	setBusy(true);
                            engine.setLimit(3);
                            engine.loadResources(12);
                            engine.loadResources(13);
                            players = new byte[2];
                            currentPlayer = 0;
                            engine.scrollX = 120;
                            screen = 14;
                            loadMenu(8);
                            gameMode = 0;
                            vsAi = false;
                            selected = 0;
                            subState = 3;
                            continue;
                        }
                        if(s1.equals(texts[18])) {
                        	setBusy(true);
                            engine.setLimit(3);
                            engine.loadResources(12);
                            engine.loadResources(13);
                            players = new byte[2];
                            currentPlayer = 0;
                            engine.scrollX = 120;
                            screen = 14;
                            selected = 0;
                            subState = 3;
                            loadMenu(8);
                            gameMode = 1;
                            vsAi = false;
                            selected = 0;
                            subState = 3;
                            continue;
                        }
                        if(s1.equals(texts[11])) {
                        	setBusy(true);
                            engine.setLimit(3);
                            engine.loadResources(12);
                            engine.loadResources(13);
                            players = new byte[2];
                            currentPlayer = 0;
                            engine.scrollX = 120;
                            screen = 14;
                            loadMenu(8);
                            gameMode = 0;
                            vsAi = true;
                            level = 0;
                            engine.selectedIndex = 0;
                            selected = 0;
                            subState = 3;
                            continue;
                        }
                        if(s1.equals(texts[4])) {
                            selected = 0;
                            subState = 3;
                            screen = 8;
                            continue;
                        }
                        if(s1.equals(texts[2])) {
                        	keyCount = 0;
                            screen = 5;
                            selected = -1;
                            subState = 3;
                            continue;
                        }
                        if(s1.equals(texts[3]))
                        {
                        	keyCount = 0;
                            screen = 6;
                            selected = -1;
                            subState = 3;
                            continue;
                        }
                        if(s1.equals(texts[15])) {
                            try {
                                if(extraUrl != null) {
                                    running = false;
                                    midlet.running = false;
                                    midlet.platformRequest(extraUrl);
                                }
                            }
                            catch(Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                    continue;
                }
                if(screen == 17) {
                    if(s1.equals(texts[12])) {
                        screen = 4;
                        selected = -1;
                        subState = 4;
                        continue;
                    }
                    if(s1.indexOf(texts[5]) != -1) {
                        soundOn = !soundOn;
                        loadMenu(9);
                        menuCursor = indexOfItem(menuItems, texts[5]);
                        continue;
                    }
                    if(s1.equals(texts[1])) {
                        screen = 12;
                        loadMenu(6);
                        continue;
                    }
                    if(s1.equals(texts[29])) {
                        screen = 3;
                        loadMenu(0);
                        continue;
                    }
                    if(s1.equals(texts[19])) {
                        screen = 13;
                        loadMenu(7);
                        continue;
                    }
                    if(s1.equals(texts[2])) {
                        keyCount = 0;
                        screen = 18;
                        selected = -1;
                        subState = 3;
                        continue;
                    }
                    if(s1.equals(texts[46])) {
                        screen = 10;
                        selected = 0;
                        subState = 3;
                    }
                    continue;
                }
                if(screen == 14) {
                    players[currentPlayer] = (byte)menuCursor;
                    selected = 0;
                    subState = 3;
                    engine.scrollStep = 0;
                    screen = 20;
                    continue;
                }
                if(screen == 20) {
                    if(engine.soundPlayer.isPlaying(engine.selectMusic))
                        engine.soundPlayer.stop(engine.selectMusic);
                    advanceSetup();
                    continue;
                }
                if(screen == 18) {
                    loadMenu(9);
                    selected = -1;
                    subState = 3;
                    menuCursor = indexOfItem(menuItems, texts[2]);
                    screen = 17;
                    continue;
                }
                if(screen == 16) {
                    if(vsAi && winner == 0) {
                        screen = 21;
                        engine.loadResources(14);
                        resetMenus();
                        continue;
                    }
                    if(winner == -1) {
                        if(roundWinner != -1) {
                            gameOver = true;
                            roundWinner = -1;
                            screen = 4;
                            selected = -1;
                            subState = 4;
                            lastInputTime = System.currentTimeMillis();
                            deadline = System.currentTimeMillis() + 500L;
                            state = 8;
                            continue;
                        }
                        if(state != 9) {
                            screen = 4;
                            selected = -1;
                            subState = 4;
                            state = 8;
                            lastInputTime = System.currentTimeMillis();
                            deadline = System.currentTimeMillis() + 500L;
                            selected = -1;
                            subState = 4;
                            continue;
                        }
                        screen = 4;
                        selected = -1;
                        subState = 4;
                        continue;
                    }
                    screen = 21;
                    engine.loadResources(14);
                    resetMenus();
                    continue;
                }
                if(screen == 21) {
                    if(vsAi && winner == 0) {
                        if(level < maxLevels - 1) {
                            level++;
                            levelCleared = true;
                            setBusy(true);
                            engine.setLimit(3);
                            engine.loadResources(12);
                            engine.releaseResources(8);
                            screen = 15;
                            selected = 0;
                            subState = 3;
                        } else {
                            if(levelCount != maxLevels && (levelCount - 1 == players[0] || players[0] == 0 || players[0] == 1)) {
                                if(gridSize <= 8)
                                    gridSize += 1;
                                else if(gridSize <= 12)
                                    gridSize += 2;
                                else if(gridSize <= 16)
                                    gridSize += 4;
                                levelCount++;
                                unlocked = true;
                            } else {
                                unlocked = false;
                            }
                            level = 0;
                            engine.selectedIndex = 0;
                            screen = 22;
                            engine.loadResources(18);
                            lastInputTime = System.currentTimeMillis();
                            deadline = System.currentTimeMillis() + 1300L;
                            selected = 0;
                            subState = -1;
                        }
                        saveGameData();
                        continue;
                    }
                    setBusy(true);
                    engine.releaseResources(8);
                    startNewGame();
                    screen = 12;
                    loadMenu(6);
                    selected = 0;
                    subState = -1;
                    continue;
                }
                if(screen == 22) {
                    saveGameData();
                    setBusy(true);
                    engine.releaseResources(18);
                    startNewGame();
                    loadMenu(6);
                    screen = 12;
                    continue;
                }
                if(screen == 19) {
                    lastInputTime = System.currentTimeMillis();
                    deadline = System.currentTimeMillis() + 1300L;
                    state = 11;
                    fade = 240;
                    selected = -1;
                    subState = 4;
                    screen = 4;
                    continue;
                }
                startLevel(gameMode);
                continue;

            case '\u0001':
                if(screen == 6) {
                    loadMenu(0);
                    selected = 0;
                    subState = -1;
                    menuCursor = indexOfItem(menuItems, texts[3]);
                    screen = 3;
                    continue;
                }
                if(screen == 5) {
                    loadMenu(7);
                    selected = 0;
                    subState = -1;
                    menuCursor = indexOfItem(menuItems, texts[2]);
                    screen = 13;
                    continue;
                }
                if(screen == 18) {
                    loadMenu(9);
                    selected = 0;
                    subState = 3;
                    menuCursor = indexOfItem(menuItems, texts[2]);
                    screen = 17;
                    continue;
                }
                if(screen == 17) {
                    screen = 4;
                    engine.releaseResources(11);
                    engine.releaseResources(14);
                    selected = -1;
                    subState = 4;
                    continue;
                }
                if(screen != 14 && screen != 15) {
                    if(!s1.equals(texts[12]) && !s1.equals(texts[11])) {
                        if(screen == 20) {
                            screen = 14;
                            engine.scrollX = 120;
                            menuCursor = 0;
                            selected = 0;
                            subState = 3;
                        }
                        continue;
                    }
                    loadMenu(0);
                    selected = 0;
                    subState = -1;
                    menuCursor = 0;
                    continue;
                }
                if(engine.soundPlayer.isPlaying(engine.selectMusic))
                    engine.soundPlayer.stop(engine.selectMusic);
                loadMenu(6);
                selected = 0;
                subState = -1;
                startNewGame();
                screen = 12;
                menuCursor = 0;
                continue;

            case '\u0003':
            case '4':
                if(screen == 14) {
                    keyCount = 0;
                    if(menuCursor > 0) {
                        menuCursor--;
                        continue;
                    }
                    menuCursor = levelCount - 1;
                }
                continue;

            case '\u0004':
            case '6':
                if(screen == 14) {
                    keyCount = 0;
                    if(menuCursor < levelCount - 1) {
                        menuCursor++;
                        continue;
                    }
                    menuCursor = 0;
                }
                continue;

            case '\u0005':
            case '2':
                if(screen != 5 && screen != 18 && screen != 6) {
                    if(screen != 14 && screen != 20 && screen != 15 && screen != 16) {
                        menuCursor = (menuCursor > 0 ? menuCursor : menuCount) - 1;
                        keyRepeatTime = System.currentTimeMillis() + 300L;
                        keyPressTime = System.currentTimeMillis();
                        continue;
                    }
                    if(screen == 14 && keyCount > 0)
                        keyCount--;
                    continue;
                }
                if(keyCount > 0)
                    keyCount--;
                continue;

            case '\u0006':
            case '8':
                if(screen != 5 && screen != 6 && screen != 18) {
                    if(screen != 14 && screen != 20 && screen != 15 && screen != 16) {
                        menuCursor = menuCursor < menuCount - 1 ? menuCursor + 1 : 0;
                        keyRepeatTime = System.currentTimeMillis() + 300L;
                        keyPressTime = System.currentTimeMillis();
                        continue;
                    }
                    if(screen == 14)
                        keyCount++;
                    continue;
                }
                keyCount++;
                continue;

            default:
                continue;
            }
        }
    }
    
    private void advanceSetup() {
        if(!vsAi) {
            if(currentPlayer == 1) {
                startLevel(gameMode);
            } else {
                currentPlayer++;
                menuCursor = 0;
                engine.scrollX = 120;
                screen = 14;
                selected = 0;
                subState = 3;
            }
        } else {
            levelCleared = false;
            screen = 15;
            selected = 0;
            subState = 3;
        }
    }
    
    private void updateSound() {
		if (soundOn) {
			if ((screen == 3 || screen == 6 || screen == 5 || screen == 13 || screen == 12) && !engine.soundPlayer.isPlaying(engine.menuMusic))
				engine.soundPlayer.play(engine.menuMusic);
			if (screen == 14 || screen == 19) {
				if (engine.soundPlayer.isPlaying(engine.menuMusic))
					engine.soundPlayer.stop(engine.menuMusic);
				if (!engine.soundPlayer.isPlaying(engine.selectMusic))
					engine.soundPlayer.play(engine.selectMusic);
			}
			if (screen == 4) {
				if (engine.soundPlayer.isPlaying(engine.selectMusic))
					engine.soundPlayer.stop(engine.selectMusic);
				if (noMoves) {
					if (soundOn)
						playSound(engine.drawSound);
					noMoves = false;
				}
			}
		}
    }
    
    private void updateScreen()
    {
        updateSound();
        processMenuKeysLoop();
        switch(screen)
        {
        case 1:
            if(frameTime >= deadline)
            {
                loadMenu(0);
                screen = 3;
            }
            break;

        case 3:
        case 12:
        case 13:
            if(System.currentTimeMillis() > deadline + 125L && pendingItems != null)
            {
                menuItems = pendingItems;
                menuCount = menuItems.length;
                menuCursor = pendingCursor;
                pendingItems = null;
            }
            break;

        case 11:
            updateWait();
            return;

        case 19:
            if(fade > 0)
            {
                fade -= 32;
                return;
            }
            break;

        default:
            return;
        }
    }
    
    private void updateByScreen()
    {
        switch(screen)
        {
        case 0:
            updateIntro();
            break;

        case 1:
            updateTitle();
            break;

        case 2:
            processOptionInput();
            break;

        case 3:
        case 5:
        case 6:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            updateScreen();
            return;

        case 4:
            updateGame();
            break;

        case 8:
        case 10:
            processMenuInput();
            break;

        default:
            return;
        }
    }

    public final void keyPressed(int keyCode)
    {
        input.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        input.releaseKey(keyCode);
    }

    public final void paint(Graphics g)
    {
        switch(screen)
        {
        case 0:
            engine.paintAnimation(g);
            return;

        case 1:
            engine.paintTitle(g);
            return;

        case 2:
            engine.paintWrappedText(g, texts[8].toCharArray());
            break;

        case 3:
        case 11:
        case 12:
        case 13:
            engine.paintScrollingList(g);
            return;

        case 4:
        case 16:
            engine.paintGameState(g);
            if(screen == 16)
                engine.paintMessage(g);
            break;

        case 5:
            engine.paintOptionsMenu(g);
            break;

        case 6:
            engine.paintAbout(g);
            break;

        case 8:
        case 10:
            engine.paintWrappedText(g, texts[14].toCharArray());
            break;

        case 14:
            engine.paintCharacterSelect(g);
            break;

        case 15:
            engine.paintScrollingMenu(g);
            break;

        case 17:
            engine.paintGameState(g);
            engine.paintList(g);
            break;

        case 18:
            engine.paintGameState(g);
            engine.paintHelpMenu(g);
            break;

        case 19:
            engine.paintBattleIntro(g);
            if(fade <= 0)
                break;
            return;

        case 20:
            engine.paintSlideIn(g);
            break;

        case 21:
            engine.paintResults(g, gameMode == 1, winner == 0);
            break;

        case 22:
            engine.paintEndingScreen(g);
            break;

        case 99:
            engine.paintProgressBar(g);
            return;

        default:
            return;
        }
        engine.paintNotifications(g);
    }

    public final void gameLoop()
    {
        running = true;
        do
        {
            if(!running)
                break;
            frameTime = System.currentTimeMillis() - startTime;
            updateByScreen();
            repaint();
            serviceRepaints();
            long elapsed;
            if((elapsed = System.currentTimeMillis() - startTime) - frameTime < 40L)
                sleep((int)(40L - (elapsed - frameTime)));
            else
                sleep(5);
        } while(true);
    }

}
