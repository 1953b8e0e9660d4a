/*
 * Draws every screen of a two-player board game on a fixed 240×320 area and holds the fonts,
 * sprites, images and sound handles those screens need. loadResources and releaseResources fill
 * and clear these fields by numeric id, and each loadResources or loadScene call adds one step to
 * the counter that paintProgressBar shows, then forces an immediate repaint. The public paint
 * methods take a Graphics and read the canvas's public state (state, current player, timestamps,
 * scores, text table). Most animation frames come from the time elapsed since one of the canvas's
 * timestamps. A few painters also change state as they draw: scrollX, scrollStep, entryOffset,
 * selectedIndex, scrollPhase, canvas.keyCount and canvas.levelCleared. Shared private helpers tile
 * backdrops, close and open wipe bands, and draw lightning, sunbursts and noisy backgrounds, so a
 * resource must be loaded before any painter that uses it runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {

	/**
	 * Source of all game state read while painting, and the target of the forced repaints after
	 * each load or release.
	 */
	private DotsCanvas canvas;
	public  SpriteFont menuFont         = null;
	public  SpriteFont secondaryFont    = null;
	public  SpriteFont[] numberFonts;
	public  SpriteFont smallFont        = null;
	public  SpriteFont turnFont         = null;
	
	/**
	 * Set only by loadResources(14) to the small font height plus 2; it stays 0 until then, so the
	 * stacked small-font lines in paintSlideIn and paintCharacterSelect would all land on one row.
	 */
	private int lineSpacing;
	
	private Image titleImage            = null;
	public  Image logoImage             = null;
	public  Image selectionImage        = null;
	public  Image[] characterImages     = null;
	public  Image endgameImage          = null;
	
	public  Sprite tileSet              = null;
	public  Sprite introSpriteA         = null;
	public  Sprite introSpriteB         = null;
	public  Sprite diamondSprite        = null;
	public  Sprite firstAnimation       = null;
	public  Sprite secondAnimation      = null;
	public  Sprite cursorSprite         = null;
	public  Sprite turnsSprite          = null;
	public  Sprite characterSprite      = null;
	public  Sprite secondCharacterSprite = null;
	public  Sprite logoAnimation        = null;
		
	public  int  menuMusic;
	public  int  magicMusic;
	public  int  selectMusic;
	public  int  boxSound;
	public  int  moveSound;
	public  int  drawSound;     
	public  int  punchSound;
	public  int  selectSound;
	public  SoundPlayer soundPlayer;
	
	/**
	 * Numerator and denominator of the progress bar fill: refresh increments repaintCount, and
	 * setLimit stores limit and resets the count.
	 */
	private int repaintCount = 0;
    private int limit       = 0;
	public  Scene scene;
	/**
	 * Set to true by paintBackdrop and never cleared in this class; paintBoard repaints the
	 * backdrop under the board only once some backdrop has been drawn.
	 */
	public  boolean backdropDrawn;
	/**
	 * Top of the board in pixels, computed by layoutBoard and 0 until then; the board, pieces,
	 * diamonds, unit and capture counter all use it as their vertical origin.
	 */
	private int boardOffsetY;
    public  ResourceLoader resourceLoader;
    
    /**
     * Gap in pixels above the logo; paintHeader and paintMenuHeader both add it so the wipe area
     * starts right below the header.
     */
    public  byte margin         = 10;
    public  String message      = null;
    /**
     * Slide-in progress advanced by paintSlideIn; that method never resets them, so the caller
     * sets them back to 0 to play the slide again.
     */
    public  int    scrollX;
    public  int    scrollStep;
    /**
     * Horizontal gap between portrait slots, giving a slot pitch of 36 + 3 = 39 pixels in
     * paintCharacterSelect.
     */
    private static int cellGap  = 3;
    private static int extraHeight = 0;
    /**
     * Pixels added to scrollX per paintSlideIn call; starting from 0, eight calls reach 240
     * exactly.
     */
    private static int scrollSpeed = 30;
    /**
     * Static, so the values are shared by every instance; they shift the faces in the battle intro
     * and the winner sprite on the results screen vertically.
     */
    public  static int vsOffsetY   = -15;
    public  static int labelOffsetY = 65;
    public  static int stripeOffsetY = -8;
    /**
     * Offset of the side stripes in paintScrollingMenu, cycling 0..44 so it matches the 45-pixel
     * stripe spacing.
     */
    public  static int scrollPhase = 0;
    /**
     * Scroll state of paintScrollingMenu: entryOffset is the pixel shift within one step and
     * selectedIndex is the entry on the centre row.
     */
    public  int entryOffset    = 0;
    public  int selectedIndex   = 0;
    
    /**
     * Horizontal inset of the stripes and tile columns in paintScrollingMenu.
     */
    private static int listMarginX = 60;
    
    /**
     * Gap between the bottom of an entry frame and its label in paintMenuEntry.
     */
    private int entryPadding = 24;
    /**
     * Distance of the notification text baseline above the bottom edge.
     */
    private int bottomMargin = 3;
    /**
     * Top of the title text and side inset of the scrolling text on the about, options and help
     * screens.
     */
    private static int headerY = 5;
    private static int sideMargin = 3;
    
	//--------------------------------------------------------------------------

    public ScreenRenderer(DotsCanvas parentCanvas) {
    	// Only the loader and sound player are created here; every font, sprite and image stays
    	// null until its loadResources id is requested.
    	canvas         = parentCanvas;
        resourceLoader = new ResourceLoader();
        soundPlayer    = new SoundPlayer();
    }  
    
    /**
     * Sets the number of loading steps shown by the progress bar.
     */
    public final void setLimit(int value) {
    	// limit must be nonzero before paintProgressBar runs, because the fill width is divided by
    	// it.
    	limit       = value;
    	repaintCount = 0;
    }
	
	//--------------------------------------------------------------------------

	public final void loadScene(int level) {
		// The level number is turned into the file name, so level 2 reads "2.dts"; the tile and
		// diamond sprites (ids 4 and 7) must already be loaded, because they are handed to the
		// scene before build runs.
		scene = new Scene(resourceLoader.readFile(level + ".dts"));
		scene.tiles    = tileSet;
		scene.diamonds = diamondSprite;
	    scene.build();
	    
	    // Counts the scene as one loading step, just like a resource id.
	    refresh();
	}
	
	/**
	 * Loads the resources for one id into fields. Most cases skip loading when the field is
	 * already set, but ids 8, 9, 15 and 16 reload every time. Unknown ids (3, 5, 10, and anything
	 * above 18) load nothing yet still count a progress step through the refresh at the end.
	 */
	public final void loadResources(int resourceId) {
		switch (resourceId) {
		case 0:
			if (logoAnimation == null) {
				logoAnimation = new Sprite(resourceLoader.readFile("logo_anim.lqa"));
			}
			break;
		case 1:
			if (menuFont == null)  {
				menuFont         = new SpriteFont(resourceLoader.readFile("fontMenu.ssf"), new int[][] {
		                { 29600382 },
		                { 33535232 }
		        });
			}			
			break;
		case 2: 
			// Loads both digit fonts together, and loads the turn font with its sprite only when
			// the turn font is still null; id 13 loads the same pair but checks each one
			// separately.
			if (numberFonts == null)  {
				numberFonts      = new SpriteFont[2];
				numberFonts[0]   = new SpriteFont(resourceLoader.readFile("ngreen.ssf"), null);
				numberFonts[1]   = new SpriteFont(resourceLoader.readFile("npink.ssf"), null);
			}	
			if (turnFont == null) {
				turnFont = new SpriteFont(resourceLoader.readFile("turnos.ssf"), null);
				turnsSprite     = new Sprite(resourceLoader.readFile("turns.lqa"));
			}
			break;
		case 4:
			if (tileSet == null)  {
				tileSet          = new Sprite(resourceLoader.readFile("tiles.lqa"));
			}
			break;
		case 6:
			if (cursorSprite == null)    {
				cursorSprite     = new Sprite(resourceLoader.readFile("cursor.lqa"));
			}
			break;
		case 7:
			if (diamondSprite == null)  {
				diamondSprite    = new Sprite(resourceLoader.readFile("diamonds.lqa"));
			}
			break;
		case 8:
			// Chooses the face sheet from each player's character number 0..5 and passes that
			// player's flags to the Sprite; any other number leaves the previous sprite in place.
			switch (canvas.players[0]) {
		    case 0:
		    	characterSprite      = new Sprite(resourceLoader.readFile("tboy_caras.lqa"), canvas.playerFlags[0]);
		    	break;
		    case 1:
		    	characterSprite      = new Sprite(resourceLoader.readFile("sara_caras.lqa"), canvas.playerFlags[0]);
		    	break;
		    case 2:
		    	characterSprite      = new Sprite(resourceLoader.readFile("pochi_caras.lqa"), canvas.playerFlags[0]);
		    	break; 
		    case 3:
		    	characterSprite      = new Sprite(resourceLoader.readFile("ninja_caras.lqa"), canvas.playerFlags[0]);
		    	break; 
		    case 4:
		    	characterSprite      = new Sprite(resourceLoader.readFile("tank_caras.lqa"), canvas.playerFlags[0]);
		    	break;  	
		    case 5:
		    	characterSprite      = new Sprite(resourceLoader.readFile("mala_caras.lqa"), canvas.playerFlags[0]);
		    	break; 	    	
		    default:
		    	break;
			}
			switch (canvas.players[1]) {
		    case 0:
		    	secondCharacterSprite = new Sprite(resourceLoader.readFile("tboy_caras.lqa"), canvas.playerFlags[1]);
		    	break;
		    case 1:
		    	secondCharacterSprite = new Sprite(resourceLoader.readFile("sara_caras.lqa"), canvas.playerFlags[1]);
		    	break;
		    case 2:
		    	secondCharacterSprite = new Sprite(resourceLoader.readFile("pochi_caras.lqa"), canvas.playerFlags[1]);
		    	break; 
		    case 3:
		    	secondCharacterSprite = new Sprite(resourceLoader.readFile("ninja_caras.lqa"), canvas.playerFlags[1]);
		    	break; 
		    case 4:
		    	secondCharacterSprite = new Sprite(resourceLoader.readFile("tank_caras.lqa"), canvas.playerFlags[1]);
		    	break;  
		    case 5:
		    	secondCharacterSprite = new Sprite(resourceLoader.readFile("mala_caras.lqa"), canvas.playerFlags[1]);
		    	break; 				    	
		    default:
		    	break;
			}
			break;
		case 9:
			// Same character mapping as id 8, but for the animation sheets used by paintVersus.
			switch (canvas.players[0]) {
		    case 0:
		    	firstAnimation      = new Sprite(resourceLoader.readFile("tboy_anim.lqa"), canvas.playerFlags[0]);
		    	break;
		    case 1:
		    	firstAnimation      = new Sprite(resourceLoader.readFile("sara_anim.lqa"), canvas.playerFlags[0]);
		    	break;
		    case 2:
		    	firstAnimation      = new Sprite(resourceLoader.readFile("pochi_anim.lqa"), canvas.playerFlags[0]);
		    	break; 
		    case 3:
		    	firstAnimation      = new Sprite(resourceLoader.readFile("ninja_anim.lqa"), canvas.playerFlags[0]);
		    	break; 
		    case 4:
		    	firstAnimation      = new Sprite(resourceLoader.readFile("tank_anim.lqa"), canvas.playerFlags[0]);
		    	break;   
		    case 5:
		    	firstAnimation      = new Sprite(resourceLoader.readFile("mala_anim.lqa"), canvas.playerFlags[0]);
		    	break; 			    	
		    default:
		    	break;
			}
			switch (canvas.players[1]) {
		    case 0:
		    	secondAnimation      = new Sprite(resourceLoader.readFile("tboy_anim.lqa"), canvas.playerFlags[1]);
		    	break;
		    case 1:
		    	secondAnimation      = new Sprite(resourceLoader.readFile("sara_anim.lqa"), canvas.playerFlags[1]);
		    	break;
		    case 2:
		    	secondAnimation      = new Sprite(resourceLoader.readFile("pochi_anim.lqa"), canvas.playerFlags[1]);
		    	break; 
		    case 3:
		    	secondAnimation      = new Sprite(resourceLoader.readFile("ninja_anim.lqa"), canvas.playerFlags[1]);
		    	break; 
		    case 4:
		    	secondAnimation      = new Sprite(resourceLoader.readFile("tank_anim.lqa"), canvas.playerFlags[1]);
		    	break;   
		    case 5:
		    	secondAnimation      = new Sprite(resourceLoader.readFile("mala_anim.lqa"), canvas.playerFlags[1]);
		    	break; 			    	
		    default:
		    	break;
			}
			break;
		case 11:
			if (logoImage == null) {
				logoImage = ResourceLoader.loadImage("logo.png");
			}
			break;
		case 12:
			if (selectionImage == null) {
				selectionImage = ResourceLoader.loadImage("caras_seleccion.png");
			}
			break;
		case 13: 	
			if (turnFont == null) {
				turnFont = new SpriteFont(resourceLoader.readFile("turnos.ssf"), null);
			}
			if (turnsSprite == null)    {
				turnsSprite     = new Sprite(resourceLoader.readFile("turns.lqa"));
			}	
			// One image per level, named by index, so with three levels it reads character0.png
			// through character2.png into an array of length maxLevels.
			if (characterImages == null)    {
				characterImages = new Image[DotsCanvas.maxLevels]; 
				for (int levelIndex = 0; levelIndex < DotsCanvas.maxLevels; levelIndex++) {
					characterImages[levelIndex] = ResourceLoader.loadImage("character" + levelIndex + ".png");
				}
			}	
			break;
		case 14:
			if (smallFont == null) {
				smallFont		 = new SpriteFont(resourceLoader.readFile("font_small.ssf"), null);
			}
			// Recomputed on every call, even when the font was already loaded.
			lineSpacing = smallFont.height + 2;
			break;
		case 15:
			// The three music handles are reloaded on each call with mode 0; the returned handles
			// replace the previous ones.
			menuMusic        = soundPlayer.load(ResourceLoader.readSound("menu.mid"), 0);
			magicMusic       = soundPlayer.load(ResourceLoader.readSound("magic.mid"), 0);
			selectMusic      = soundPlayer.load(ResourceLoader.readSound("selec.mid"), 0);
			break;
		case 16:
			// The five effect handles are loaded with mode 3; paintGameState plays punchSound
			// through the canvas.
			boxSound           = soundPlayer.load(ResourceLoader.readSound("box.wav"), 3);
			moveSound          = soundPlayer.load(ResourceLoader.readSound("move.wav"), 3);
			drawSound          = soundPlayer.load(ResourceLoader.readSound("draw.wav"), 3);
			selectSound        = soundPlayer.load(ResourceLoader.readSound("selec.wav"), 3);
			punchSound         = soundPlayer.load(ResourceLoader.readSound("punch.wav"), 3);
			break;
		case 17:
			if (titleImage == null) {
				titleImage = ResourceLoader.loadImage("portada.png");
			}
			break;
	    case 18:
			if (endgameImage == null) {
				endgameImage = ResourceLoader.loadImage("endgame.png");
			}
			break;
	    default:
	    	break;
		}
		
	    // Counts this id as one progress step and paints it at once, so the loading screen updates
	    // between blocking loads.
	    refresh();
	}
	
	/**
	 * Counts one loading step and repaints the canvas immediately.
	 */
	private void refresh() {
		++repaintCount;		
		
		// repaint only queues a paint; serviceRepaints blocks until that paint has finished, so
		// the new bar is on screen before the next load starts.
		canvas.repaint();
		canvas.serviceRepaints();
	}
	
	//--------------------------------------------------------------------------
	
	public final void releaseResources(int resourceId) {		
		// Clears the fields for an id so the garbage collector can reclaim them, then repaints at
		// once. Unlike loadResources, it does not add a progress step.
		switch (resourceId) {
		case 0:
			logoAnimation          = null;
			break;
		case 1:
			menuFont               = null;	
			break;
		case 2: 
			// Indexes the array without a null check, so id 2 must only be released after it was
			// loaded.
			numberFonts[0]         = null;
			numberFonts[1]         = null;
			numberFonts            = null;
			break;		
		case 4:
			tileSet                = null;
			break;
		case 6:
			cursorSprite           = null;
			break;
		case 7:
			diamondSprite          = null;
			break;
		case 8:
			characterSprite       = null;
			secondCharacterSprite = null;
			break;
		case 9:
			firstAnimation          = null;
			secondAnimation        = null;
			break;
		case 11:
			logoImage              = null;
			break;
		case 12:
			selectionImage         = null;
			break;
		case 13: 	
			// Releases only the level images; the turn font and turn sprite that id 13 may also
			// load are released by id 19.
			if (characterImages != null) {
				for (int levelIndex = 0; levelIndex < DotsCanvas.maxLevels; levelIndex++) {
					characterImages[levelIndex] = null;
				}
				characterImages = null;
			}	
			break;
		case 14:
			smallFont               = null;
			break;
		case 17:
			titleImage             = null;
			break;
	    case 18:
			endgameImage           = null;
			break;
		case 19:
			// Clears the turn font and turn sprite loaded by id 2 or 13, and only when the font is
			// still set.
			if (turnFont != null) {
				turnFont = null;
				turnsSprite            = null;
			}		
			break;
		default:
			break;
		}
		
		// Requests a collection right after the references are dropped, then forces a synchronous
		// repaint as refresh does.
		System.gc();
		
	    canvas.repaint();
	    canvas.serviceRepaints();
	}
	
	//--------------------------------------------------------------------------

    public final void paintTitle(Graphics g) {
    	// Draws the title image centred on the 240×320 screen; resource 17 must be loaded.
    	setFullClip(g);
    	g.drawImage(titleImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);	
	}
	
    private static void setFullClip(Graphics g) {
		// Resets the clip to the whole 240×320 screen; helpers that narrow the clip leave it
		// narrowed, so painters call this before drawing freely.
		g.setClip(0, 0, 240, 320);
	}
	
	//--------------------------------------------------------------------------
	
    public final void paintAnimation(Graphics g) {
    	// Draws nothing at all, not even the black fill, until resource 0 is loaded; after that
    	// the logo animation plays from the last input time.
    	if (logoAnimation != null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			
	        logoAnimation.drawAnimated(g, 0, System.currentTimeMillis() - canvas.lastInputTime, 
	        		120, 160, false, 0);
    	}
    }
    
	//--------------------------------------------------------------------------

	private void paintCaption(Graphics g) {
		String textToDraw;
		long elapsedTime;
		
		textToDraw  = null;
		
		// State 12 shows a fixed text; state 11 shows the stored message on turn 3 and "text 43 +
		// turn number" on other turns; any other state shows only the sprite.
		if (canvas.state == 12) {
			textToDraw = canvas.texts[48];	
		} else if (canvas.state == 11) {
			if (canvas.turnCount == 3) { 
				textToDraw = message;	
			} else {
				textToDraw = canvas.texts[43] + " " + canvas.turnCount;
			} 
		}
		
		elapsedTime = System.currentTimeMillis() - canvas.lastInputTime;			
		// The caption is visible only from 200 to 1200 ms after the last input: at 150 ms nothing
		// is shown, and at 700 ms it is shown.
		if (textToDraw != null && elapsedTime >= 200 && elapsedTime <= 1200)  {
			turnFont.drawText(g, textToDraw.toCharArray(), 120, 160, 
					Graphics.VCENTER | Graphics.HCENTER);	
		}
		// Drawn after the caption and regardless of the time window, so the sprite animation is
		// layered over the text.
		turnsSprite.drawAnimated(g, 0, elapsedTime, 120, 160, false, 0);	
	}
	
	private void paintVersus(Graphics g) {
		Sprite firstPlayerSprite;
		Sprite secondPlayerSprite;
		
		// The noisy band covers y 107..213; the wipe below closes on 160 - 106/2 = 107 and 160 +
		// 106/2 = 213, so its tiles frame exactly that band.
		paintBackground(g, 0, 107, 240, 106, 0, false, 0, 0);
		paintWipe(g, 0, 0, 240, 320, 160, 106, 1, 1);
		
		turnsSprite.drawAnimated(g, 2, System.currentTimeMillis() - canvas.lastMoveTime, 
				120, 267, false, 0);
		// The current player's animation is always drawn last (on top) on the left at 120 -
		// animTimer, and the other one is drawn on the right.
		if (canvas.currentPlayer == 0) {
			firstPlayerSprite   = firstAnimation;
			secondPlayerSprite = secondAnimation;
		} else {	
			firstPlayerSprite   = secondAnimation;
			secondPlayerSprite = firstAnimation;
		}	
		secondPlayerSprite.drawAnimated(g, 1, System.currentTimeMillis() - canvas.lastInputTime, 
				120 + canvas.animTimer + canvas.animCount, 213, false, 0);
		firstPlayerSprite.drawAnimated(g, 0, System.currentTimeMillis() - canvas.lastInputTime, 
				120 - canvas.animTimer, 213, false, 0);	
		
	    // A white full-screen flash covers everything for the animCount values 1 to 3.
	    if (canvas.animCount > 0 && canvas.animCount <= 3) {
	    	setFullClip(g);
	        g.setColor(16777215);
	        g.fillRect(0, 0, 240, 320);
	    }
	}
	
    public final void paintMessage(Graphics g) {
    	// Wraps the stored message in the turn font inside a 220×80 box at x 10, y 160; message
    	// must be set.
    	turnFont.drawWrapped(g, message.toCharArray(), 10, 160, 
    			220, 80, Graphics.TOP | Graphics.HCENTER, 
    					0, 2);  	
    }

	public final void paintGameState(Graphics g) {
		// Picks the scene from canvas.state: 3 and 4 draw the intro, 6 draws the board behind a
		// timed wipe, 7 draws the versus screen, and any other state draws the full game frame in
		// layers.
		switch (canvas.state) {
		case 3:
		case 4:
			paintIntro(g);
    		return;
    	case 6:
    		paintBoard(g);			
			// The wipe runs from the last input time to the canvas deadline, so its duration is
			// deadline minus lastInputTime.
			paintWipe(g, 0, 0, 240, 320, 160, 106, System.currentTimeMillis() - canvas.lastInputTime, 
					canvas.deadline - canvas.lastInputTime);
			turnsSprite.drawAnimated(g, 2, System.currentTimeMillis() - canvas.lastMoveTime, 
					120, 267, false, 0);
			return;	   	
    	case 7:	
    		paintVersus(g);
    		return;
    	default:
	    	// Layer order matters: score bar, board, diamonds, pieces, then the unit on top, then
	    	// captions, lightning and counters, and last the wipes and pause overlay, which cover
	    	// everything before them.
	    	paintScoreBar(g, 0);
	    	
	    	paintBoard(g);   	
	    	paintDiamonds(g);
	    	paintPieces(g);	    	
	    	paintUnit(g, canvas.cellX[canvas.currentPlayer], 
	    			    canvas.cellY[canvas.currentPlayer], canvas.currentPlayer);
	    	
	    	if ((canvas.state == 2) || 
	    			 (canvas.state == 12) ||
	    				(canvas.state == 11)) {
	    		paintCaption(g);
	    	} 	    	
	    	// The punch sound is played from inside this paint path on every call where canAttack,
	    	// or otherwise isPlaying, holds; when attacking, the lightning is drawn only once
	    	// isTimeUp also holds.
	    	if (canvas.canAttack()) {
    			if (canvas.isTimeUp()) {
    				paintTurnGauge(g);
        		}
        		if (canvas.soundOn) {    			
                    canvas.playSound(punchSound);
                } 	
	    	} else if (canvas.isPlaying()) {
	    		paintTurnGauge(g);
	    		if (canvas.soundOn) {    			
                    canvas.playSound(punchSound);
                } 	
	    	}  		
	    	// Right-aligns "label x" and the count against the right edge: with a 50 px label and
	    	// a 12 px number, the label starts at 240 - 50 - 6 - 12 = 172 and the number at 228,
	    	// both bottom-aligned on the board top.
	    	if (canvas.pendingCapture[canvas.currentPlayer] >= 3) {
	    		menuFont.drawText(g, (canvas.texts[37] + " x").toCharArray(),
	    				240 - menuFont.measure((canvas.texts[37] + " x").toCharArray()) - 6 
	    					- numberFonts[canvas.currentPlayer].measure(
	    					String.valueOf(canvas.pendingCapture[canvas.currentPlayer]).toCharArray()), boardOffsetY, Graphics.BOTTOM | Graphics.LEFT);
	    		numberFonts[canvas.currentPlayer].drawText(g, String.valueOf(
	    							canvas.pendingCapture[canvas.currentPlayer]).toCharArray(), 
	    							        (240 - 
	    	    					           numberFonts[canvas.currentPlayer].measure(
	    	    					        String.valueOf(canvas.pendingCapture[canvas.currentPlayer]).toCharArray())), boardOffsetY, Graphics.BOTTOM | Graphics.LEFT);
	    	}
	    	
	    	// State 8 closes the wipe from the last input toward the deadline; state 9 passes
	    	// lastInputTime minus now over a fixed 500 ms.
	    	if (canvas.state == 8) {
	    		paintWipe(g, 0, 0, 240, 320, 160, -20, System.currentTimeMillis() - 
	    				canvas.lastInputTime, canvas.deadline - canvas.lastInputTime);
	    	} else if  (canvas.state == 9) {
	    		paintWipe(g, 0, 0, 240, 320, 160, -20, canvas.lastInputTime - 
	    				System.currentTimeMillis(), 500);
	    	}
	    	// Drawn last so the pause overlay sits above the whole frame.
	    	if (canvas.paused) {
	    		Overlay.paint(g, canvas.input.keys, canvas);
	    	}
	    	return;
    	}
	}
	
	/**
	 * Draws lightning from the current player's cell to both gauges of the status row.
	 */
	private void paintTurnGauge(Graphics g) {
		int startX;
		int startY;
		int targetX;
		int strokeColor;
		
		// Shared cell-to-pixel formula: 19 + origin + cell × 24 + 5, so cell 2 with origin 0 maps
		// to x 72.
		startX = 19 + scene.originX + (canvas.cellX[canvas.currentPlayer] * 24) + 5;
	    startY = 19 + boardOffsetY + (canvas.cellY[canvas.currentPlayer] * 24) + 5;
	    
	    // The first bolt ends on the opponent's energy-bar edge at y 68. For player 0 with
	    // opponent energy 50, the end is 232 - (96 - 48) = 184, the same edge that paintHealthBars
	    // blacks out from.
	    paintLightning(g, startX, startY, canvas.currentPlayer == 0
	    		? 232 - (96 - canvas.energy[1] * 96 / 100)
	    		: 7 + (96 - canvas.energy[0] * 96 / 100), 68, 6, 8, 1, 51455);
	   	// The second bolt ends at the player's own power-bar edge at y 76: player 0 with power 50
	   	// reaches 7 + 29 = 36, and player 1 with power 50 reaches 232 - 29 = 203.
	   	if (canvas.currentPlayer == 1) {
	    	targetX = 232 - canvas.getPower(1) * 58 / 100;
	    	strokeColor = 16711776;
	    } else {
	    	targetX = 7 + canvas.getPower(0) * 58 / 100;
	    	strokeColor = 13106944;
	    }
	    paintLightning(g, startX, startY, targetX, 76, 6, 8, 1, strokeColor);
	}
	
	/**
	 * Each set flag 1..4 adds one overlay frame, playerTile + n, so several markers can stack on
	 * the same cell.
	 */
	private void paintCursorMarkers(Graphics g, int playerTile, int tileX, int tileY) {
		if (canvas.isFlagSet(1)) {
	        cursorSprite.drawAnimated(g, playerTile + 1,
	        		System.currentTimeMillis() - canvas.lastInputTime, tileX, 
	        		tileY, false, 0);
	    }
	    if (canvas.isFlagSet(2)) {
	        cursorSprite.drawAnimated(g, playerTile + 2,
	        		System.currentTimeMillis() - canvas.lastInputTime, tileX, 
	        		tileY, false, 0);
	    }
	    if (canvas.isFlagSet(3)) {
	        cursorSprite.drawAnimated(g, playerTile + 3, 
	        		System.currentTimeMillis() - canvas.lastInputTime, tileX, 
	        		tileY, false, 0);
	    }
	    if (canvas.isFlagSet(4)) {
	        cursorSprite.drawAnimated(g, playerTile + 4, 
	        		System.currentTimeMillis() - canvas.lastInputTime, tileX, 
	        		tileY, false, 0);
	    }
	}
	
	private void paintPointer(Graphics g, int player, int tileX, int tileY) {
		int tileValue;
		// Base tile 2 for player 0 and 6 for the other. Directions 1 and 3 move the pointer 12 px
		// up or down and add 3; directions 2 and 4 move it 12 px right or left and add 1; any
		// other value draws the base tile on the cell.
		tileValue = player == 0 ? 2 : 6;
		if (canvas.moveDir == 1)  {
	        tileY  -= 12;
	        tileValue += 3;
		} else if (canvas.moveDir == 2) {
	        tileX    += 12;
	        tileValue += 1;
		} else if (canvas.moveDir == 3) {
	        tileY  += 12;
	        tileValue += 3;
		} else if (canvas.moveDir == 4)  {
	        tileX    -= 12;
	        tileValue += 1;
	    }
	    // blinking pointer
	    if ((System.currentTimeMillis() % 200) < 100) {
	        // For example, at 1234 ms the remainder 34 shows the pointer, and at 1350 ms the
	        // remainder 150 hides it.
	        tileSet.drawAnimated(g, tileValue, System.currentTimeMillis() - 
	        		canvas.lastInputTime, tileX, 
	        		tileY, true, 0);
	    } 
	}
	
	private void paintPieces(Graphics g) {
		int currentTile;
		int tileX;
		int tileY;
		
		// Scans all 280 slots and skips those whose x or y is -1; each piece animates from its own
		// markTime.
		for (int markIndex = 0; markIndex < 280; markIndex++) {
	    	if (canvas.markX[markIndex] != -1 && canvas.markY[markIndex] != -1) {
	    		// Bit 6 of markInfo picks tile 2 or 6, the same pair paintPointer uses per player;
	    		// markInfo 67 has bit 6 set and low bits 3, so it draws tile 8 shifted 12 px down.
	    		currentTile      = ((canvas.markInfo[markIndex] >> 6) & 1) == 0 ? 2 : 6;
	    		tileX      = 19 + scene.originX + (canvas.markX[markIndex] * 24) + 5;
	    		tileY      = 19 + boardOffsetY + (canvas.markY[markIndex] * 24) + 5;
	    	    // Low bits 3 give a vertical piece (12 px down, tile + 2); any other value gives a
	    	    // horizontal piece 12 px to the right.
	    	    if ((canvas.markInfo[markIndex] & 3) == 3) {
	                tileY     += 12;
	    	    	currentTile += 2;
	    	    } else {
	                tileX     += 12;
	    	    }
	            tileSet.drawAnimated(g, currentTile, System.currentTimeMillis() - 
	            		canvas.markTime[markIndex], 
	            				tileX, tileY, false, 0);
	    	}
	    }
	}
	
	private void paintDiamonds(Graphics g) {
		int tileX;
		int tileY;
		// Scans the 200 timed slots the same way; timedOwner chooses the diamond animation and
		// timedStart sets its phase.
		for (int diamondIndex = 0; diamondIndex < 200; diamondIndex++) {
	    	if (canvas.timedX[diamondIndex] != -1 && canvas.timedY[diamondIndex] != -1) {
	    		tileX      = 19 + scene.originX + (canvas.timedX[diamondIndex] * 24) + 5;
	    		tileY      = 19 + boardOffsetY + (canvas.timedY[diamondIndex] * 24) + 5;
	            diamondSprite.drawAnimated(g, 
	            		canvas.timedOwner[diamondIndex], 
	            		System.currentTimeMillis() - canvas.timedStart[diamondIndex], 
			                tileX, tileY, false, 0);
	    	}
	    }
	}
	
	//--------------------------------------------------------------------------
	
	private void paintUnit(Graphics g, int cellX, int cellY, int player) {
		int px;
		int py;
		int type;
	    // Same cell-to-pixel formula as the pieces; type 0 or 7 selects each player's frame block
	    // in the cursor sheet.
	    px = 19 + scene.originX + (cellX * 24) + 5;
	    py = 19 + boardOffsetY + (cellY * 24) + 5;	
	    type  = player == 0 ? 0 : 7;
	    // State 0 adds the flag markers and state 1 adds the direction pointer.
	    if (canvas.state == 0) {
	    	paintCursorMarkers(g, type, px, py);
	    } else if (canvas.state == 1) {
	    	paintPointer(g, canvas.currentPlayer, px, py);
	    }
	    // Frames type + 5 and type use the absolute clock rather than an event time, so their
	    // phase does not restart on input.
	    if (canvas.flags == 0) {
	    	cursorSprite.drawAnimated(g, type + 5,
        		System.currentTimeMillis(), px, 
        		py, true, 0);
	    }
	    cursorSprite.drawAnimated(g, type, System.currentTimeMillis(), 
	        		px, py, true, 0);
	}
	
	//--------------------------------------------------------------------------
	
	private void paintBoard(Graphics g) {
		// The backdrop is repainted below the status row only after some paintBackdrop call has
		// already set the flag.
		if (backdropDrawn) {
            paintBackdrop(g, 60, 30);
		}
		scene.drawBoard(g, 0, boardOffsetY);
		paintStatusRow(g, 60);
	}
	
    /**
     * Centers the board vertically in the space below the status row.
     */
    public final void layoutBoard() {
    	int offsetY;
    	
    	// Example: with a 20 px frame 34 and scene height 7, offsetY is 80 and the board (7 + 2) ×
    	// 24 = 216 px tall gets 80 + (320 - 80 - 216) / 2 = 92. A taller board gives a negative
    	// half and moves the top above offsetY. Call this after loadScene, since it reads
    	// scene.height.
    	offsetY = 60 + tileSet.getHeight(34);
		boardOffsetY = offsetY + (320 - offsetY - (scene.height + 2) * 24)/2;
    } 
	
    private void paintIntro(Graphics g) {    	
    	// Full-screen noisy background and sunburst; state 3 then plays the first intro sprite and
    	// any other state the second.
    	paintBackground(g, 0, 0, 240, 320, 0, false, 0, 0);
    	paintSunburst(g, -40, 0, 320, 320);
    	if (canvas.state == 3) {
    		introSpriteA.drawAnimated(g, 0, System.currentTimeMillis() - 
            		canvas.lastInputTime, 120, 160,
                    true, 0);  
    	} else {
    		introSpriteB.drawAnimated(g, 0, System.currentTimeMillis() - 
            		canvas.lastInputTime, 120, 160,
                    true, 0);  
    	}
    }
    
    //--------------------------------------------------------------------------

    private void paintBackdrop(Graphics g, int startY, int tileStart) {
    	// Covers every row from startY to the bottom in 24-pixel steps, ten tiles per row; the
    	// last row may extend past 320.
    	int y;
    	int x;
    	y = startY;
    	while (y < 320) {
    		for (x = 0; x < 240; x += 24) {
    			tileSet.drawFrame(g, tileStart, x, y, 0);
    		}
    		y += 24;
    	}
    	backdropDrawn = true;
    }
    
    /**
     * Like paintBackdrop but bounded to a rectangle. No clip is set, so the last column or row of
     * tiles may draw past the rectangle, and the backdrop flag is left alone.
     */
    private void paintTileGrid(Graphics g, int startX, int startY, int width, int height, int tileStart) {
    	int x;
    	int y;
    	y = startY;
    	while (y < (startY + height)) {
    		for (x = startX; x < (startX + width); x += 24) {
    			tileSet.drawFrame(g, tileStart, x, y, 0);
    		}
    		y += 24;
    	}
    }
    
    private void paintHud(Graphics g, int scoreBarY) {
    	// In state 5, a capture of 3 or more fills the 60 px bar with noise; otherwise the bar
    	// flashes white for the first 100 ms after input.
    	if (canvas.state == 5) {
	    	if (canvas.pendingCapture[canvas.currentPlayer] >= 3) {
	    		paintBackground(g, 0, scoreBarY, 240, 60, 0, false, 0, 0);
	    	} else if (System.currentTimeMillis() - canvas.lastInputTime < 100) {
	    		setFullClip(g);
		        g.setColor(16777215);
		        g.fillRect(0, scoreBarY, 240, 60);
	    	}
    	} 
        
        // Both faces share the point 120,60 and differ in the last argument, 2 or 0; each face
        // frame comes from the player's mood.
        secondCharacterSprite.drawAnimated(g, canvas.mood[1], 
        		System.currentTimeMillis() - canvas.moodSince[0], 
        		120, 60, true, 2);
        characterSprite.drawAnimated(g, canvas.mood[0], 
        		System.currentTimeMillis() - canvas.moodSince[1], 
        		120, 60, true, 0);
    }
	
    private void paintScoreBar(Graphics g, int startY) {
    	int nameWidth;
    	// Tiles the top 60 pixels with frame 30, then lays frame 37 and the faces over them.
    	paintTileGrid(g, 0, 0, 240, 60, 30);	
      
    	tileSet.drawFrame(g, 37, 0, startY, 0);

    	paintHud(g, startY);
    	
    	// State 5 replaces the whole name and score block with the capture text, right-aligned at
    	// 234 and centred on the board top.
    	if (canvas.state == 5) {
	    	turnFont.drawText(g, (canvas.texts[37] +
							  "x" + (canvas.pendingCapture[canvas.currentPlayer])).toCharArray(), 
							  234, boardOffsetY, 
					          Graphics.VCENTER | Graphics.RIGHT);
    	} else {
	        setFullClip(g);	    
	        // Fills a coloured box behind the current player's name, left-aligned at 6 or
	        // right-aligned at 234, sized to the measured name width and the font height plus 2.
	        if (canvas.currentPlayer == 0) {
	        	g.setColor(13106944);
	        	nameWidth = menuFont.measure(canvas.playerNames[0].toCharArray());
	        	g.fillRect(6, 3, nameWidth, menuFont.height + 2);
	        } else {
	        	nameWidth = menuFont.measure(canvas.playerNames[canvas.currentPlayer].toCharArray());
	        	g.setColor(16711776);
	        	g.fillRect(234 - nameWidth, 3, nameWidth, menuFont.height + 2);
	        } 
	        
	        menuFont.drawText(g, canvas.playerNames[0].toCharArray(), 6, 3, Graphics.TOP
				| Graphics.LEFT);
	        menuFont.drawText(g, canvas.playerNames[1].toCharArray(),
				234, 3, Graphics.TOP | Graphics.RIGHT);
	      
	        // Scores sit bottom-aligned at y 57 in each player's digit font, with frame 43 stacked
	        // above each one.
	        numberFonts[0].drawText(g, 
				String.valueOf(canvas.score[0]).toCharArray(), 6,
				57, Graphics.BOTTOM | Graphics.LEFT);
	        numberFonts[1].drawText(g, 
	        		String.valueOf(canvas.score[1]).toCharArray(),
				234, 57,
		    		Graphics.BOTTOM | Graphics.RIGHT);
      
	      tileSet.drawFrame(g, 43, (6 + tileSet.getWidth(43)/2),
	    		  57 - numberFonts[0].height - tileSet.getHeight(43), 0);
	      tileSet.drawFrame(g, 43, (240 - (6 + tileSet.getWidth(43)/2)),
	    		  57 - numberFonts[1].height - tileSet.getHeight(43), 0);

	      // Two win pips per side: a pip shows frame 15 or 16 once wins exceeds its position. wins
	      // 1 shows pip one lit and pip two as frame 14.
	      tileSet.drawAnimated(g, canvas.wins[0] <= 0 ? 14 : 15, 
	                System.currentTimeMillis(), 6, 3 + numberFonts[0].height,
	                false, 0);
	      tileSet.drawAnimated(g, canvas.wins[0] <= 1 ? 14 : 15, 
	                System.currentTimeMillis(), 16, 3 + numberFonts[0].height,
	                false, 0);
	      
	      tileSet.drawAnimated(g, canvas.wins[1] <= 0 ? 14 : 16, 
	                System.currentTimeMillis(), 226,
	                3 + numberFonts[0].height, false, 0);
	      tileSet.drawAnimated(g, canvas.wins[1] <= 1 ? 14 : 16,	                		  
	    		  System.currentTimeMillis(), 216,
	                3 + numberFonts[0].height, false, 0); 
	      
	      // Frame 25 is drawn frozen at time 0; frame 26 + currentPlayer animates over it to mark
	      // whose turn it is.
	      tileSet.drawAnimated(g, 25, 0, 
		        		 120, 0, 
		        		 	 false, 0);
		  tileSet.drawAnimated(g, 26 + canvas.currentPlayer, 
		        		 System.currentTimeMillis(), 120, 0,
		        		 	true, 0);
    	}
    }	
    
    /**
     * Blacks out the used part of both players' bars.
     */
    private void paintHealthBars(Graphics g, int startY) {
    	int playerAFill;
    	int playerASweep;
    	int playerBFill;
    	int playerBSweep;
    	
    	// Energy 0..100 maps to 96 px and blacks out the spent part: energy 75 gives 96 - 72 = 24
    	// px. Power uses its remainder mod 100 over 58 px: power 130 gives 58 - 17 = 41 px.
    	playerAFill = 96 - (canvas.energy[0] * 96 / 100);
        playerASweep = 58 - (canvas.getPower(0) % 100) * 58 / 100;
        setFullClip(g);
        g.setColor(0);
        g.fillRect(7, startY + 7, playerAFill, 3);
        g.fillRect(65 - playerASweep, startY + 15, playerASweep, 3);
        // Frames 19 and 18 are drawn only while the respective power is under 100.
        if (canvas.getPower(0) < 100) {
	        tileSet.drawAnimated(g, 19, 0, 0, startY, false, 0);
        }
        
        playerBFill = 96 - (canvas.energy[1] * 96 / 100);
        playerBSweep = 58 - ((canvas.getPower(1) % 100) * 58 / 100);
        setFullClip(g);
        g.setColor(0);
        g.fillRect(232 - playerBFill, startY + 7, playerBFill, 3);
        g.fillRect(174, startY + 15, playerBSweep, 3);
        if (canvas.getPower(1) < 100) {
	        tileSet.drawAnimated(g, 18, 0, 0, startY, false, 0);
        }
    }	
    
    private void paintStatusRow(Graphics g, int startY) {
    	// Frame 35 is the status row background; the bars are then blacked out over it.
    	tileSet.drawFrame(g, 35, 0, startY, 0);

        // A warning frame animates while either player's energy is 10 or less.
        if (canvas.energy[0] <= 10 || canvas.energy[1] <= 10) {
            tileSet.drawAnimated(g, 13, System.currentTimeMillis(),
            		0, startY, true, 0);
        }
        	
        paintHealthBars(g, startY);
    }

	public final void paintEndingScreen(Graphics g) {		
		long elapsedTime;
	    setFullClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		
        g.drawImage(endgameImage, 120, 160, Graphics.VCENTER 
        			| Graphics.HCENTER);  

    	// Static wipe with edges at 160 ± 120, that is 40 and 280, framing the end image.
    	paintWipe(g, 0, 0, 240, 320, 160, 240, 1, 1); 
    	
		menuFont.drawWrapped(g, canvas.texts[96].toCharArray(), 0, 10, 
				240, 30, Graphics.TOP | Graphics.HCENTER, 
						0, 2);
    	
    	elapsedTime = System.currentTimeMillis() - canvas.lastInputTime;
    	    	
    	// Two timed captions, shown only when unlocked: from 200 to 4800 ms text 93, and from 6000
    	// to 10800 ms text 94 below level 3 or text 95 otherwise.
    	if (canvas.unlocked && elapsedTime >= 200 && elapsedTime <= 4800)  {
    			String message    = canvas.texts[93];
    			this.menuFont.setPalette(2);		
    			
    			turnsSprite.drawAnimated(g, 0,
    	    			  elapsedTime, 
    	    			  120, 246, true,
    	    			  0); 
    			
    			this.menuFont.drawText(g, message.toCharArray(),
    			                 120, 240,
    					       Graphics.TOP | Graphics.HCENTER);   				
    	}  else if (canvas.unlocked && elapsedTime >= 6000 && elapsedTime <= 10800)  {
    			String message    = canvas.level < 3 ? canvas.texts[94] : canvas.texts[95];
    			this.menuFont.setPalette(2);		
    			
    			turnsSprite.drawAnimated(g, 0,
    	    			  elapsedTime, 
    	    			  120, 246, true,
    	    			  0); 
    			
    			this.menuFont.drawText(g, message.toCharArray(),
    			                 120, 240,
    					       Graphics.TOP | Graphics.HCENTER);      		
    	} else {
    		// Outside both windows the method returns early, which is fine because the palette was
    		// not changed on that path.
    		return;
    	}
    	// Restores the default palette after the highlighted caption.
    	this.menuFont.setPalette(0);
	}
	
	//--------------------------------------------------------------------------
	
	public final void paintScrollingList(Graphics g) {	
		// Header, then the centred item list with the selected item highlighted, then the header
		// wipe drawn last so it can cover the items while it animates.
		short y;
		short currentY;
		long now;

		paintHeader(g);
		setFullClip(g);
		
	    menuFont.setPalette(0);
	    
	    // The list is centred between y 170 and the area above four frame-67 heights. With a 20 px
	    // frame, height 10, spacing 2 and three items, y is 240 and the first row is 170 + (240 -
	    // 170 - 44) / 2 = 183, with the next rows at 205 and 227.
	    y         = (short) (320 - (4 * tileSet.getHeight(67)));
	    currentY  = (short) (170 
	    		+ (short) ((y - 170
	    				 - (canvas.menuItems.length-1) * (menuFont.height 
	    					   * 2 + menuFont.spacing))/2));
	
	    now = System.currentTimeMillis(); 
	    // Centring uses menuItems.length, but only menuCount rows are drawn.
	    for (int menuIndex = 0; menuIndex < canvas.menuCount; ++menuIndex) {
			if (canvas.menuCursor == menuIndex) {
			    this.menuFont.setPalette(2);
			    
			    // 125 ms after the deadline, frame 24 is repeated every 17 px across the selected
			    // row, half a line below its top and animated from the last key press.
			    if (System.currentTimeMillis() >= canvas.deadline + 125) {
				    /*
				     * begin rendering border
				     */
					for (int i = 0; i < 240; i += 17) {
							tileSet.drawAnimated(g,
						                            24, now - canvas.keyPressTime, 
						                            		i, currentY + 
						                            			(menuIndex * (menuFont.height * 2
						                            			+ menuFont.spacing)) 
						                            	+ (menuFont.height 
						                            			+ menuFont.spacing)/2, false,
						                            			0);
				    }
				}
			    
				menuFont.drawBox(g, canvas.menuItems[menuIndex].toCharArray(), 0, currentY + 
        	        (menuIndex * (menuFont.height * 2 + menuFont.spacing)), 
        	              240, 320, 
        	        	      		Graphics.HCENTER | Graphics.TOP);
			    this.menuFont.setPalette(0);
			} else {
			    menuFont.drawBox(g, canvas.menuItems[menuIndex].toCharArray(), 0, currentY + 
	        	          (menuIndex * (menuFont.height * 2 + menuFont.spacing)), 
	        	        240, 320, 
	        	        	Graphics.HCENTER | Graphics.TOP);
			}
	  	}
	    paintMenuHeader(g);
	}

    private void paintMenuHeader(Graphics g) {
    	int yBase;
    	int loY;
    	// The wipe covers from below the logo bar down to the bottom. Its bands close toward the
    	// middle of that gap using 125 as minDuration and 250 as maxDuration, timed from the last
    	// input.
    	yBase = margin + logoImage.getHeight() + 5 + tileSet.getHeight(67);
		loY = 320 - (3 * tileSet.getHeight(67));   
		paintWipeFrame(g, 0, yBase, 240, 320 - 
				yBase, yBase + tileSet.getHeight(34)/2 + 
					((loY - yBase)/2), 0, yBase + tileSet.getHeight(34), 
						loY, 125, 
							System.currentTimeMillis() - canvas.lastInputTime, 250);
    }

	/**
	 * Same layout and highlighting as paintScrollingList, without the border animation or the
	 * header wipe.
	 */
	public final void paintList(Graphics g) {
		short y;
		short currentY;
		
	   /*
	    * begin rendering menu header
	    */
		paintHeader(g);	
    	
	   /*
	    * begin rendering item menu
	    */	
	    menuFont.setPalette(0);
	    
	    y         = (short) (320 - (4 * tileSet.getHeight(67)));
	    currentY  = (short) (170 
	    		+ (short) ((y - 170
	    				 - (canvas.menuItems.length-1) * (menuFont.height 
	    					   * 2 + menuFont.spacing))/2));

	    for (int menuIndex = 0; menuIndex < canvas.menuCount; ++menuIndex) {
			if (canvas.menuCursor == menuIndex) {
			    this.menuFont.setPalette(2);
			    menuFont.drawBox(g, canvas.menuItems[menuIndex].toCharArray(), 0, currentY + 
											 (menuIndex * (menuFont.height * 2
													 + menuFont.spacing)), 
							 240, 320, 
							 Graphics.HCENTER | Graphics.TOP);
			    this.menuFont.setPalette(0);
			} else {
			    menuFont.drawBox(g, canvas.menuItems[menuIndex].toCharArray(), 0, currentY + 
											 (menuIndex * (menuFont.height * 2
													 + menuFont.spacing)), 
							 240, 320, 
							 Graphics.HCENTER | Graphics.TOP);
			}
	  	}
	}
	
    public final void paintSlideIn(Graphics g) {
    	// Tiled backdrop, then a black panel from y 20 down 268 px, with extraHeight added.
    	paintBackdrop(g, 0, 12);
    	
    	setFullClip(g);
        g.setColor(0);
        g.fillRect(0, 20, 240, 268 + extraHeight);
        
    	// Three phases across calls: slide 30 px per call until scrollX reaches 240, then three
    	// white flash frames, then the sunburst on every later call.
    	if (scrollX < 240) {
    		scrollX += scrollSpeed;
    	} else if (scrollStep < 3) {
    		g.setColor(16777215);
    		scrollStep++;
    		g.fillRect(0, 20, 240, 268 + extraHeight);
    	} else {
    		paintSunburst(g, 0, 20, 240, 268 + extraHeight);  
    	}
    	// The portrait's centre is scrollX - 120, so it slides in from off-screen left and stops
    	// centred at 120 when scrollX is 240.
    	g.drawImage(characterImages[canvas.menuCursor], scrollX - 120, 
    			160, Graphics.VCENTER | Graphics.HCENTER);
    	tileSet.drawFrame(g, 68, 0, 20, 0);

    	if (scrollX >= 240 && scrollStep >= 3) {
    		turnsSprite.drawAnimated(g, 0, System.currentTimeMillis(), 120, 
    				256, true, 0);
        	turnFont.drawText(g, canvas.texts[20 + canvas.menuCursor].toCharArray(), 
        					120, 256,
	                            	Graphics.VCENTER | Graphics.HCENTER); 
    	}

    	// The label/value rows start two lines below y 64 and follow scrollX horizontally. The
    	// value tables for each character begin at text 49, 55 and 61, six entries apart.
    	int posY = 64 + (lineSpacing * 2);
    	smallFont.drawText(g, (canvas.texts[79] + 
        		canvas.texts[49 + canvas.menuCursor]).toCharArray(), scrollX, 
        		posY, 
        			Graphics.TOP | Graphics.LEFT);
    	posY += lineSpacing;
    	smallFont.drawText(g, (canvas.texts[80] + 
                canvas.texts[55 + canvas.menuCursor]).toCharArray(), scrollX, 
                	posY, Graphics.TOP | Graphics.LEFT);
    	posY += lineSpacing;
    	smallFont.drawText(g, (canvas.texts[81] + 
                canvas.texts[61 + canvas.menuCursor]).toCharArray(), scrollX, 
                	posY, Graphics.TOP | Graphics.LEFT);
    	posY += lineSpacing;

        smallFont.drawText(g, canvas.texts[83].toCharArray(), scrollX, 
        					  posY, Graphics.TOP | Graphics.LEFT);
        posY += lineSpacing;

        // drawScroll returns the new scroll position, which is stored back in canvas.keyCount so
        // the next frame continues from it.
        canvas.keyCount = smallFont.drawScroll(g, canvas.texts[73 + 
                                               canvas.menuCursor].toCharArray(), 
            			 scrollX, posY, 120, 106, Graphics.TOP | Graphics.LEFT,
            					         canvas.keyCount, 8, 16710359); 

        setFullClip(g);
        menuFont.setPalette(0);
        tileSet.drawFrame(g, 37, 0, 288, 0);
    }
	
	//--------------------------------------------------------------------------
   
    public final void paintCharacterSelect(Graphics g) {
    	// Left half shows the large portrait, right half the name and stats, and below them a row
    	// of 36×36 portrait slots with a two-pixel frame around the cursor's slot.
    	Image characterPortrait;
    	int posY = 0;
    	int selectedIndex = 0;
    	paintBackdrop(g, 0, 12);
    	
    	setFullClip(g);	
        g.setColor(0);
        g.fillRect(0, 20, 240, 220);
    	g.drawImage(characterImages[canvas.menuCursor], 60, 
    			160, Graphics.VCENTER | Graphics.HCENTER);
    	
    	paintBackdrop(g, 240, 12);
    	    	
    	tileSet.drawFrame(g, 37, 0, 5, 0);
    	tileSet.drawFrame(g, 37, 0, 240, 0);
    	tileSet.drawFrame(g, 68, 0, 20, 0);
    	menuFont.drawText(g, canvas.texts[27 + 
    		canvas.currentPlayer].toCharArray(), 120, 
						     20 - menuFont.height,
                             Graphics.TOP | Graphics.HCENTER); 
	
        menuFont.drawText(g, canvas.texts[20 + 
        	canvas.menuCursor].toCharArray(), 180, 
			          64,
                         Graphics.TOP | Graphics.HCENTER); 
        posY = 64 + (lineSpacing * 2);
        smallFont.drawText(g, canvas.texts[79].toCharArray(), scrollX, posY, Graphics.TOP | Graphics.LEFT); 
        posY += lineSpacing;
        smallFont.drawText(g, (canvas.texts[49 + 
        		canvas.menuCursor]).toCharArray(), scrollX, posY, Graphics.TOP | Graphics.LEFT); 
    	posY += lineSpacing;
        smallFont.drawText(g, (canvas.texts[80] + 
        		canvas.texts[55 + canvas.menuCursor]).toCharArray(), 
        						scrollX, posY, Graphics.TOP | Graphics.LEFT);
    	posY += lineSpacing; 
        smallFont.drawText(g, canvas.texts[81].toCharArray(), scrollX, 
        		                posY, Graphics.TOP | Graphics.LEFT); 
    	posY += lineSpacing; 
        smallFont.drawText(g, (canvas.texts[61 + 
        		canvas.menuCursor]).toCharArray(), scrollX, posY, Graphics.TOP | Graphics.LEFT);
    	posY += lineSpacing;
        smallFont.drawText(g, canvas.texts[83].toCharArray(), scrollX, 
                			  posY, Graphics.TOP | Graphics.LEFT);  
    	posY += lineSpacing; 
        canvas.keyCount = smallFont.drawScroll(g, canvas.texts[73 + 
                                               canvas.menuCursor].toCharArray(), 
            			 scrollX, posY, 120, 81,  Graphics.TOP | Graphics.LEFT,
            					         canvas.keyCount, 8, 16710359); 
        setFullClip(g);
        
        menuFont.setPalette(0);
        
        // portraits: unlocked faces from the sheet, locked ones from another row
        for (int characterIndex = 0; characterIndex < DotsCanvas.maxLevels; characterIndex++) {
        	// Each slot is a 36×36 clip window at x 5 + i × 39 and y 250, so a single sheet image
        	// can show one cell at a time.
        	g.setClip(5 + (characterIndex * (36 + cellGap)), 250, 36, 36);
        	
        	// Unlocked slots show sheet column i (i below 3) at row 0, or column i mod 3 at row 36
        	// (image at 214 = 250 - 36). Locked slots show column 1 at row 144, the same cell
        	// paintMenuEntry uses for locked entries.
        	if (characterIndex < canvas.levelCount) {
        		if ((characterIndex) < 3) {
        			characterPortrait = selectionImage;
        			g.drawImage(characterPortrait, 5 + 
                   			 (characterIndex * (36 + cellGap)) - (characterIndex * 36), 
                   			 		250, Graphics.TOP | Graphics.LEFT);
        		} else {
        			characterPortrait = selectionImage;
            		g.drawImage(characterPortrait, 5 + 
                    	   		(characterIndex * (36 + cellGap)) 
                    	   			- ((characterIndex % 3) * 36), 
                    	   				 214, Graphics.TOP | Graphics.LEFT);
        		}
        	} else {
    			characterPortrait = selectionImage;
            	g.drawImage(characterPortrait, 5 + (characterIndex * (36 + cellGap)) - 36, 
            		106, 
            				Graphics.TOP | Graphics.LEFT);
        	}
        	
        	// Local index of the cursor's slot; if menuCursor is at or beyond maxLevels it stays 0
        	// and the frame marks the first slot.
        	if (characterIndex == canvas.menuCursor) {
        		selectedIndex = characterIndex;
        	}
        }
        
    	setFullClip(g);
        if (canvas.currentPlayer == 0) {
        	g.setColor(13368576);
        } else {
        	g.setColor(16711778);
        }
        
        // Two nested rectangles, one and two pixels outside the 36×36 slot, in the current
        // player's colour.
        g.drawRect(5 + (selectedIndex * (36 + cellGap)) - 1,
        		249, 
        				36 + 1, 36 + 1);
        g.drawRect(5 + (selectedIndex * (36 + cellGap)) - 2,
        		248, 
        				36 + 3, 36 + 3);
        tileSet.drawFrame(g, 37, 0, 288, 0);
    }
    
	//--------------------------------------------------------------------------
    
    public final void paintBattleIntro(Graphics g) {   	
    	// Noise band from y 80 to 240, then the VS animation, with a fade that decides which stage
    	// is drawn.
    	long elapsedTime;
    	g.setColor(0);
		g.fillRect(0, 0, 240, 320);	
		paintBackground(g, 0, 80, 240, 160, 0, false, 0, 0);
		
		elapsedTime = System.currentTimeMillis() - canvas.lastInputTime;
		
		turnsSprite.drawAnimated(g, 0, elapsedTime, 
				 120, 160, 
					 true, 0);
		// The second animation adds half the absolute clock to its time, so it keeps running at
		// its own pace.
		turnsSprite.drawAnimated(g, 1, elapsedTime + (System.currentTimeMillis()/2), 
				 120, 160, 
					 true, 0);
		
		// fade 1..63 flashes white; 64 or more slides the faces apart by fade; 0 or less draws the
		// final pose with names. The fade > 32 test is reached only when fade is at least 64.
		if (canvas.fade > 0 && canvas.fade < 64) {
			g.setColor(16777215);
		    g.fillRect(0, 0, 240, 320);
		} else if (canvas.fade > 32) {					
			secondCharacterSprite.drawAnimated(g, canvas.mood[1], 
	        		System.currentTimeMillis() - canvas.moodSince[0], 
	        		120 - canvas.fade, 
	        		215, true,
	        				2);
			
			characterSprite.drawAnimated(g, canvas.mood[0], 
             		System.currentTimeMillis() - canvas.moodSince[1], 
             		120 + canvas.fade, 
             		145, true,
             				0);
		} else if (canvas.fade <= 0) {
		    g.setColor(16777215);
		    
		    // Four two-pass bolts run from near the top centre (x 232..248) down to the bottom
		    // centre (x -8..8), two in each player colour.
		    paintLightning(g, 248, 0, 8, 320, 
		    		6, 8, 2, 16711776);
		    paintLightning(g, 232, 0, -8, 
		    		320, 6, 8, 2, 13106944);  
		    paintLightning(g, 238, 0, -2, 
		    		320, 6, 8, 2, 13106944);
		    paintLightning(g, 242, 0, 2, 
		    		320, 6, 8, 2, 16711776);
		    
		    this.menuFont.setPalette(2);
		    secondCharacterSprite.drawAnimated(g, 1, System.currentTimeMillis() - 
		    		canvas.moodSince[0], 120 - canvas.fade, 
		    				160 + labelOffsetY, true, 2);
		    
		    menuFont.drawText(g, canvas.texts[20 + 
               		canvas.players[1]].toCharArray(), 
               		190, 
               		160, Graphics.VCENTER | Graphics.HCENTER);
		   
		    characterSprite.drawAnimated(g, 1, System.currentTimeMillis() - 
		    		canvas.moodSince[1], 120 + 
		    		canvas.fade, 160 + vsOffsetY, true, 0);
		    
		    menuFont.drawText(g, canvas.texts[20 + 
                   		canvas.players[0]].toCharArray(), 
                   		50, 
                   		160, Graphics.VCENTER | Graphics.HCENTER);
		    
		    this.menuFont.setPalette(0);			    
		}
		
		// Drawn in every fade stage, above the faces and lightning.
		turnFont.drawText(g, "VS".toCharArray(), 
							  120,
							  160, 
		                      Graphics.VCENTER | Graphics.HCENTER);  
		
		// Static wipe with edges at 160 ± 80, the same 80..240 band that the noisy background
		// fills.
		paintWipe(g, 0, 0, 240, 320, 160, 161, 1, 1);

	    // Against the computer, the level number is shown at the top, one-based.
	    if (canvas.vsAi) {
	    	turnFont.drawText(g, (canvas.texts[43] + " " + (canvas.level + 1)).toCharArray(), 120,
					5, 
		            Graphics.TOP | Graphics.HCENTER); 
	    }
	}
	
	//--------------------------------------------------------------------------

    public final void paintResults(Graphics g, boolean versus, boolean firstWon) {		
        // Black screen, a result sprite and headline, then a three-row stats table with a column
        // for each player.
        g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		
	    // The versus win, versus loss and single-player win share one layout and differ only in
	    // the sprite and headline text; a single-player loss uses pose 4 without the vertical
	    // offset.
	    if (versus) {
	    	if (firstWon) {
	    		characterSprite.drawAnimated(g, 6,
		    			System.currentTimeMillis() - canvas.moodSince[1], 
		    			170,
		    			160 + stripeOffsetY, true, 0);
	    		
		    	turnFont.drawWrapped(g, canvas.texts[38].toCharArray(), 10, 40, 
		    	        				 220, 80, 
									         Graphics.TOP | Graphics.HCENTER, 0, 2);

		    	 // Row labels sit at x 2 on rows 2, 4 and 6 of menu-font pitch below 160: with
		    	 // height 10 and spacing 2 they land at 184, 208 and 232, even though the text
		    	 // uses the small font.
		    	 smallFont.drawText(g, canvas.texts[86].toCharArray(), 2, 
		    		        160 + ((menuFont.height + menuFont.spacing) * 2), 
		    		        		Graphics.TOP | Graphics.LEFT);	
		    	 smallFont.drawText(g, canvas.texts[87].toCharArray(), 2, 
		    		        	   160 + ((menuFont.height + menuFont.spacing) * 4), 
		    			                Graphics.TOP | Graphics.LEFT);	
		    	 smallFont.drawText(g, canvas.texts[88].toCharArray(), 2, 
		    		        	   160 + ((menuFont.height + menuFont.spacing) * 6), 
		    		                Graphics.TOP | Graphics.LEFT);	
		    	 // Player 0 values are centred at x 96 and player 1 values at x 192: largest
		    	 // capture, score and wins.
		    	 smallFont.drawText(g, String.valueOf(canvas.maxPending[0]).toCharArray(), 96, 
		    			                160 + ((menuFont.height + menuFont.spacing) * 2), 
		    		                        Graphics.TOP | Graphics.HCENTER);
		    	 smallFont.drawText(g, String.valueOf(canvas.score[0]).toCharArray(), 96, 
		    			                160 + ((menuFont.height + menuFont.spacing) * 4), 
		    		                      Graphics.TOP | Graphics.HCENTER);		
		    	 smallFont.drawText(g, String.valueOf(canvas.wins[0]).toCharArray(), 96, 
		    			                160 + ((menuFont.height + menuFont.spacing) * 6), 
		    		                      Graphics.TOP | Graphics.HCENTER);
		    	 smallFont.drawText(g, String.valueOf(canvas.maxPending[1]).toCharArray(), 192, 
		    			                160 + ((menuFont.height + menuFont.spacing) * 2), 
		    		                        Graphics.TOP | Graphics.HCENTER);
		    	 smallFont.drawText(g, String.valueOf(canvas.score[1]).toCharArray(), 192, 
		    			                160 + ((menuFont.height + menuFont.spacing) * 4), 
		    		                      Graphics.TOP | Graphics.HCENTER);		
		    	 smallFont.drawText(g, String.valueOf(canvas.wins[1]).toCharArray(), 192, 
		    			                160 + ((menuFont.height + menuFont.spacing) * 6), 
		    		                      Graphics.TOP | Graphics.HCENTER);
		    	 smallFont.drawText(g, canvas.texts[89].toCharArray(), 96, 
		    			                160, Graphics.TOP | Graphics.HCENTER);
		    	 smallFont.drawText(g, canvas.texts[90].toCharArray(), 192, 
		    			                160, Graphics.TOP | Graphics.HCENTER);
	    	} else {
	    		secondCharacterSprite.drawAnimated(g, 6,
					                		System.currentTimeMillis() -
					                			 canvas.moodSince[1],
					                			 	 170,
					                			 		160 + stripeOffsetY, true, 0);
	    		
	    		turnFont.drawWrapped(g, canvas.texts[39].toCharArray(), 10, 40, 
	                                   220,
									     		80, Graphics.TOP | Graphics.HCENTER, 0, 2);
    	
		    	 smallFont.drawText(g, canvas.texts[86].toCharArray(), 2, 
	    			    		        160 + ((menuFont.height + menuFont.spacing) * 2), 
	    			    		        		Graphics.TOP | Graphics.LEFT);	
	    		 smallFont.drawText(g, canvas.texts[87].toCharArray(), 2, 
			    		        	   160 + ((menuFont.height + menuFont.spacing) * 4), 
			    			                Graphics.TOP | Graphics.LEFT);	
			    	 smallFont.drawText(g, canvas.texts[88].toCharArray(), 2, 
			    		        	   160 + ((menuFont.height + menuFont.spacing) * 6), 
			    		                Graphics.TOP | Graphics.LEFT);	
			    	 smallFont.drawText(g, String.valueOf(canvas.maxPending[0]).toCharArray(), 96, 
			    			                160 + ((menuFont.height + menuFont.spacing) * 2), 
			    		                        Graphics.TOP | Graphics.HCENTER);
			    	 smallFont.drawText(g, String.valueOf(canvas.score[0]).toCharArray(), 96, 
			    			                160 + ((menuFont.height + menuFont.spacing) * 4), 
			    		                      Graphics.TOP | Graphics.HCENTER);		
			    	 smallFont.drawText(g, String.valueOf(canvas.wins[0]).toCharArray(), 96, 
			    			                160 + ((menuFont.height + menuFont.spacing) * 6), 
			    		                      Graphics.TOP | Graphics.HCENTER);
			    	 smallFont.drawText(g, String.valueOf(canvas.maxPending[1]).toCharArray(), 192, 
			    			                160 + ((menuFont.height + menuFont.spacing) * 2), 
			    		                        Graphics.TOP | Graphics.HCENTER);
			    	 smallFont.drawText(g, String.valueOf(canvas.score[1]).toCharArray(), 192, 
			    			                160 + ((menuFont.height + menuFont.spacing) * 4), 
			    		                      Graphics.TOP | Graphics.HCENTER);		
			    	 smallFont.drawText(g, String.valueOf(canvas.wins[1]).toCharArray(), 192, 
			    			                160 + ((menuFont.height + menuFont.spacing) * 6), 
			    		                      Graphics.TOP | Graphics.HCENTER);
			    	 smallFont.drawText(g, canvas.texts[89].toCharArray(), 96, 
			    			                160, Graphics.TOP | Graphics.HCENTER);
			    	 smallFont.drawText(g, canvas.texts[90].toCharArray(), 192, 
			    			                160, Graphics.TOP | Graphics.HCENTER);
	    	}
	    } else if (firstWon) {
	    	characterSprite.drawAnimated(g, 6,
                		System.currentTimeMillis() -
                			 canvas.moodSince[1],
                			 	 170,
                			 		160 + stripeOffsetY, true, 0);
	    	
	    	turnFont.drawWrapped(g, canvas.texts[38].toCharArray(), 10, 40, 
	                220, 80, Graphics.TOP | Graphics.HCENTER, 0, 2);
	    	
	    	 smallFont.drawText(g, canvas.texts[86].toCharArray(), 2, 
		        160 + ((menuFont.height + menuFont.spacing) * 2), 
		        		Graphics.TOP | Graphics.LEFT);	
		 	 smallFont.drawText(g, canvas.texts[87].toCharArray(), 2, 
		        	   160 + ((menuFont.height + menuFont.spacing) * 4), 
			                Graphics.TOP | Graphics.LEFT);	
		 	 smallFont.drawText(g, canvas.texts[88].toCharArray(), 2, 
		        	   160 + ((menuFont.height + menuFont.spacing) * 6), 
		                Graphics.TOP | Graphics.LEFT);	
		 	 smallFont.drawText(g, String.valueOf(canvas.maxPending[0]).toCharArray(), 96, 
                    160 + ((menuFont.height + menuFont.spacing) * 2), 
			                 Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, String.valueOf(canvas.score[0]).toCharArray(), 
		 			 					96, 160 
		 									+ ((menuFont.height + menuFont.spacing) * 4), 
						 					Graphics.TOP | Graphics.HCENTER);		
		 	 smallFont.drawText(g, String.valueOf(canvas.wins[0]).toCharArray(), 
		 			 						96, 160 
		 									+ ((menuFont.height + menuFont.spacing) * 6), 
						 					Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, String.valueOf(canvas.maxPending[1]).toCharArray(), 
		 			 						192, 160 
		 									+ ((menuFont.height + menuFont.spacing) * 2), 
		 	                                 Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, String.valueOf(canvas.score[1]).toCharArray(), 
		 			 					192, 160 
		 									+ ((menuFont.height + menuFont.spacing) * 4), 
						 					Graphics.TOP | Graphics.HCENTER);		
		 	 smallFont.drawText(g, String.valueOf(canvas.wins[1]).toCharArray(), 192, 
                    160 + ((menuFont.height + menuFont.spacing) * 6), 
			                      Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, canvas.texts[89].toCharArray(), 96, 
		 			 				160, 
		 			                 Graphics.TOP | Graphics.HCENTER);
		 	 // The single-player tables use text 91 for the second column heading where the versus
		 	 // tables use text 90.
		 	 smallFont.drawText(g, canvas.texts[91].toCharArray(), 192, 
		 					160, 
			                Graphics.TOP | Graphics.HCENTER);
	    } else {
	    	characterSprite.drawAnimated(g, 4,
	    	   		System.currentTimeMillis() - canvas.moodSince[1], 170,
	    	   			160, true, 0);
	    	
	    	turnFont.drawWrapped(g, canvas.texts[41].toCharArray(), 10, 40, 
					220, 80, Graphics.TOP | Graphics.HCENTER, 0, 2);
	    	 
	    	 smallFont.drawText(g, canvas.texts[86].toCharArray(), 2, 
		        160 + ((menuFont.height + menuFont.spacing) * 2), 
		        		Graphics.TOP | Graphics.LEFT);	
		 	 smallFont.drawText(g, canvas.texts[87].toCharArray(), 2, 
		        	   160 + ((menuFont.height + menuFont.spacing) * 4), 
			                Graphics.TOP | Graphics.LEFT);	
		 	 smallFont.drawText(g, canvas.texts[88].toCharArray(), 2, 
		        	   160 + ((menuFont.height + menuFont.spacing) * 6), 
		                Graphics.TOP | Graphics.LEFT);	
		 	 smallFont.drawText(g, String.valueOf(canvas.maxPending[0]).toCharArray(), 96, 
                    160 + ((menuFont.height + menuFont.spacing) * 2), 
			                 Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, String.valueOf(canvas.score[0]).toCharArray(), 
		 			 		96, 160 
		 							+ ((menuFont.height + menuFont.spacing) * 4), 
						 		Graphics.TOP | Graphics.HCENTER);		
		 	 smallFont.drawText(g, String.valueOf(canvas.wins[0]).toCharArray(), 
		 			 				96, 160 
		 									+ ((menuFont.height + menuFont.spacing) * 6), 
						 					Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, String.valueOf(canvas.maxPending[1]).toCharArray(), 
		 			 						192, 160 
		 									+ ((menuFont.height + menuFont.spacing) * 2), 
		 	                                 Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, String.valueOf(canvas.score[1]).toCharArray(), 
		 			 				192, 160 
		 										+ ((menuFont.height + menuFont.spacing) * 4), 
						 			Graphics.TOP | Graphics.HCENTER);		
		 	 smallFont.drawText(g, String.valueOf(canvas.wins[1]).toCharArray(), 
		 			 					192, 160 
		 							+ ((menuFont.height + menuFont.spacing) * 6), 
						 					Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, canvas.texts[89].toCharArray(), 96, 
		 			 			160, 
		 			                 Graphics.TOP | Graphics.HCENTER);
		 	 smallFont.drawText(g, canvas.texts[91].toCharArray(), 192, 
		 					160, 
			                Graphics.TOP | Graphics.HCENTER);
	    }
	    
	    // Static wipe with edges at 160 ± 120, framing the table.
	    paintWipe(g, 0, 0, 240, 320, 160, 240, 1, 1);
    }
	
    //--------------------------------------------------------------------------

    public final void paintScrollingMenu(Graphics g) {	
        // Scrolling level list: a solid panel, a centre tile column, moving side stripes and four
        // visible entries, then frames drawn over them to hide the entries where they pass the
        // edges.
        setFullClip(g);
        g.setColor(3881284);
        g.fillRect(0, 20, 240, 300);
    	for (int posY = 20; posY < 320; posY += 24) {	
    		// With listMarginX 60 the columns start at 78 and stop at 136 or less, so tiles are
    		// drawn at x 78, 102 and 126.
    		for (int posX = listMarginX + 20 - 2; posX <= 240 - listMarginX - 20 - 24; posX += 24) {
    			tileSet.drawFrame(g, 30, posX, posY, 0);
    		}
    	}
    	// Stripes repeat every 45 px, and scrollPhase wraps after 44, so the stripes move down one
    	// pixel per frame and wrap with no visible jump.
    	for (int strokeY = 8 + scrollPhase; strokeY < 320; strokeY += 45) {	
    		tileSet.drawFrame(g, 60, listMarginX, strokeY, 0);
    		tileSet.drawFrame(g, 61, 240 - listMarginX - 20, strokeY, 0);
    	}
    	
        if (canvas.levelCleared) {
        	scrollPhase = scrollPhase < 44 ? scrollPhase + 1 : 0;
		}
        
        // Entries sit on rows -2, 1, 4 and 7, which are 96 px apart with 32 px rows. Higher
        // indexes appear above, and each entry is skipped once its index reaches maxLevels or
        // drops below 0.
        if (selectedIndex < DotsCanvas.maxLevels - 2) {
        	paintMenuEntry(g, -2, selectedIndex + 2);
         }
    	
        if (selectedIndex < DotsCanvas.maxLevels - 1) {
        	paintMenuEntry(g, 1, selectedIndex + 1);
         }  
    	
    	paintMenuEntry(g, 4, selectedIndex);
    	
        if (selectedIndex > 0) {
     	   paintMenuEntry(g, 7, selectedIndex - 1);
        }
        
        // scroll the list one entry further after a cleared level
        if (canvas.levelCleared) {	
        	// After 96 frames the list has moved exactly one entry spacing (96 px), so resetting
        	// the offset while advancing selectedIndex looks continuous.
        	if (entryOffset < 95) {
        		entryOffset = entryOffset + 1;
        	} else {
	        	// Stops at the wrap where selectedIndex is already at least level - 1. Level 3
	        	// starting from index 1 wraps twice and ends with selectedIndex 3.
	        	if (selectedIndex >= canvas.level - 1) {
				    canvas.levelCleared = false;
	        	}
	        	selectedIndex++;
	        	entryOffset = 0;
        	}
		}
        	
        // The top strip, bottom backdrop and frames are drawn after the entries so they cover
        // entries scrolling past the edges.
        paintTileGrid(g, 0, 0, 240, 20, 12);
        
    	paintBackdrop(g, 288, 12);
        
    	tileSet.drawFrame(g, 37, 0, 5, 0);
    	tileSet.drawFrame(g, 37, 0, 288, 0);
    	tileSet.drawFrame(g, 68, 0, 20, 0);
    	menuFont.drawText(g, canvas.texts[33].toCharArray(), 120, 
    			20 - menuFont.height, 
	                         Graphics.TOP | Graphics.HCENTER); 	
        setFullClip(g);
        menuFont.setPalette(0);
     }	 

    private void paintMenuEntry(Graphics g, int row, int menuIndex) {
    	int imageOffsetY;
    	int slotNumber;
    	// 320 / 10 gives a 32 px row unit; the rows passed by paintScrollingMenu are three units
    	// apart.
    	int itemHeight   = 320 / 10;
    	
    	imageOffsetY   = 0;
  
		// Frames 0..7 build a border around a 36×36 window in three rows, at offsets 0, 24 and 36
		// and at x 90, 102 and 126.
		tileSet.drawFrame(g, 0, 90, (row * itemHeight) + entryOffset, 0);
		tileSet.drawFrame(g, 1, 102, (row * itemHeight) + entryOffset, 0);
		tileSet.drawFrame(g, 2, 126, (row * itemHeight) + entryOffset, 0);
		tileSet.drawFrame(g, 3, 90, (row * itemHeight) + 24 + entryOffset, 0);
		tileSet.drawFrame(g, 4, 126, (row * itemHeight) + 24 + entryOffset, 0);
		tileSet.drawFrame(g, 5, 90, (row * itemHeight) + 36 + entryOffset, 0);
		tileSet.drawFrame(g, 6, 102, (row * itemHeight) + 36 + entryOffset, 0);
		tileSet.drawFrame(g, 7, 126, (row * itemHeight) + 36 + entryOffset, 0);
		
		// The clip limits the sheet to the one 36×36 cell that shows through the frame.
		g.setClip(101, (row * itemHeight) + 12 + entryOffset, 36, 36);		
    	// Entries below the current level use rows 72 px further down the sheet, and the current
    	// level uses the base rows. Entries above it are locked: they show column 1 at row 144,
    	// while slotNumber keeps the real index for the label.
    	if (menuIndex < canvas.level) {
    		imageOffsetY = 72;	
    		slotNumber = menuIndex;
    	} else if (menuIndex > canvas.level) {
    		slotNumber = menuIndex;
    		menuIndex = 1;
    		imageOffsetY = 144;	
    	} else {
    		slotNumber = menuIndex;
    	}
		// Indexes 0..2 take sheet column index at the base row; higher indexes take column index
		// mod 3 one 36 px row lower.
		if (menuIndex < 3) {
			g.drawImage(selectionImage, 101 - (menuIndex * 36), (row * itemHeight) 
					                       			+ 12 + entryOffset - imageOffsetY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(selectionImage, 101 - ((menuIndex % 3) * 36), 
					                       (row * itemHeight) + 12 + entryOffset - 36 - imageOffsetY, Graphics.TOP | Graphics.LEFT);
		}
		setFullClip(g);
		
		// The label "text 43 + number" is highlighted in palette 2; the name below it is replaced
		// by "???" for locked entries.
		if (imageOffsetY != 144) {
	    	menuFont.setPalette(2);
	    	menuFont.drawText(g, (canvas.texts[43] + " " + (slotNumber + 1)).toCharArray(), 120, 
	    			(row * itemHeight) + 36 + entryPadding + entryOffset, 
			            Graphics.TOP | Graphics.HCENTER); 
	    	menuFont.setPalette(0);
	    	menuFont.drawText(g, canvas.texts[20 + menuIndex].toCharArray(), 120, 
	    			(row * itemHeight) + 36 + entryPadding + menuFont.height + menuFont.spacing + entryOffset, 
			            Graphics.TOP | Graphics.HCENTER); 		
		} else {
	    	menuFont.setPalette(2);
	    	menuFont.drawText(g, (canvas.texts[43] + " " + (slotNumber + 1)).toCharArray(), 120, 
	    			(row * itemHeight) + 36 + entryPadding + entryOffset, 
			            Graphics.TOP | Graphics.HCENTER); 
	    	menuFont.setPalette(0);
	    	menuFont.drawText(g, "???".toCharArray(), 120, 
	    			(row * itemHeight) + 36 + entryPadding + menuFont.height + menuFont.spacing + entryOffset, 
			            Graphics.TOP | Graphics.HCENTER); 	
		}
    }
    
	//--------------------------------------------------------------------------

    public final void paintNotifications(Graphics g) {
    	// The left slot shows an icon for canvas.selected, or, on screen 4 in state 0 with power
    	// at least 100, text 16 at the bottom-left.
    	if (canvas.selected != -1) {
    		paintIcon(g, 3, 320 - bottomMargin, canvas.selected);
    	} else if (canvas.screen == 4 && canvas.state == 0 
    			&& canvas.getPower(canvas.currentPlayer) >= 100) {
			menuFont.drawText(g, canvas.texts[16].toCharArray(),
		    	        3,
		    	        320 - bottomMargin, 
		                                Graphics.BOTTOM | Graphics.LEFT); 
    	}
    	
    	// The right slot shows an icon for subState; -1 means no icon.
    	if (canvas.subState != -1) {
    		paintIcon(g, 218, 320 - bottomMargin, canvas.subState);
    	} 
    }

    /**
     * Ids 0 and 2 are left-aligned at startX; ids 1, 3, 4 and 5 are right-aligned 2 px from the
     * screen edge whatever startX is; any other id draws nothing.
     */
    private void paintIcon(Graphics g, int startX, int posY, int id) {
	    if (id == 0) {
	    	menuFont.drawText(g, canvas.texts[32].toCharArray(),
	    	                        startX, posY, 
				                  Graphics.BOTTOM | Graphics.LEFT);	    	
	    } else if (id == 1) {
	    	menuFont.drawText(g, canvas.texts[31].toCharArray(), 240 - 
	    			menuFont.measure(canvas.texts[31].toCharArray()) - 2,  posY, 
	                     Graphics.BOTTOM | Graphics.LEFT);
	    } else if (id == 2) {
	    	menuFont.drawText(g, canvas.texts[30].toCharArray(),
	    			         startX, posY, 
                      Graphics.BOTTOM | Graphics.LEFT);	    	    	
	    } else if (id == 3) {
	    	menuFont.drawText(g, canvas.texts[29].toCharArray(), 240 - 
	    			              menuFont.measure(canvas.texts[29].toCharArray()) - 2, posY, 
	                                    Graphics.BOTTOM | Graphics.LEFT);	
	    } else if (id == 4) {
	    	menuFont.drawText(g, canvas.texts[34].toCharArray(), 240 - 
	    			menuFont.measure(canvas.texts[34].toCharArray()) - 2, posY, 
	                      		Graphics.BOTTOM | Graphics.LEFT);	
	    } else if (id == 5) {
	    	menuFont.drawText(g, canvas.texts[92].toCharArray(), 240 -
	    			menuFont.measure(canvas.texts[92].toCharArray()) - 2, posY, 
	                         		Graphics.BOTTOM | Graphics.LEFT);	
	    }
    }

	//--------------------------------------------------------------------------
	
	public final void paintProgressBar(Graphics g) {
    	// Bar height follows the menu font, or is 0 before that font is loaded.
    	int barHeight;
    	int barY;
    	barHeight = 0;

    	if (menuFont != null) {
    		barHeight = this.menuFont.height;
    	}
    	
    	barY = 320 - barHeight - 1;
    	
		setFullClip(g);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		// The loading caption appears only once both the menu font and the text table exist.
		if (menuFont != null && canvas.texts != null) {
			this.menuFont.drawText(g, canvas.texts[0].toCharArray(), 120, 
					 barY - menuFont.height - 4, Graphics.TOP | Graphics.HCENTER);
		}
		
		setFullClip(g);
		g.setColor(0);
		
		g.drawRect(0, barY, 239, barHeight - 1);
		
		g.setColor(13426158);
		// Fill width is the fraction of steps done over 238 px: limit 10 and count 4 give 4 × 238
		// / 10 = 95 px. Counts above limit fill past the frame.
		g.fillRect(1, barY + 1, repaintCount * 238 / limit, barHeight - 2);
	}

	public final void paintAbout(Graphics g) {
		// Backdrop, centred title text 3, then scrollable body text 10.
		paintBackdrop(g, 0, 12);
    	
		setFullClip(g);
		
    	menuFont.drawText(g, canvas.texts[3].toCharArray(), 
        		  120, 
                  headerY, Graphics.TOP | Graphics.HCENTER);
        // The text box starts two menu lines below the header, is 240 - 6 = 234 px wide, and its
        // height leaves three menu lines plus twice headerY. With height 10 and spacing 2, it
        // starts at y 29 and is 274 px tall.
        canvas.keyCount = smallFont.drawScroll(g, canvas.texts[10].toCharArray(), 
                							   sideMargin, 
							                   headerY + ((menuFont.height + menuFont.spacing) * 2),
							                   240 - (sideMargin * 2),
							                   320 - 
							                      ((headerY * 2) + 
							                      			(menuFont.height + menuFont.spacing) * 3), 
							                   Graphics.HCENTER | Graphics.TOP,
							                   canvas.keyCount, 8, 0);  
	}
	
	public final void paintOptionsMenu(Graphics g) {

		// Same layout as paintAbout, using title text 2 and body text 9.
		paintBackdrop(g, 0, 12);		

    	menuFont.drawText(g, canvas.texts[2].toCharArray(), 
                  120,
                  headerY, Graphics.TOP | Graphics.HCENTER);
        canvas.keyCount = smallFont.drawScroll(g, canvas.texts[9].toCharArray(), 
				   sideMargin, 
                   headerY + ((menuFont.height + menuFont.spacing) * 2),
                   240 - (sideMargin * 2),
                   320 - 
                      ((headerY * 2) + 
                      			(menuFont.height + menuFont.spacing) * 3), 
                   Graphics.HCENTER | Graphics.TOP,
                   canvas.keyCount, 8, 0); 
	}
	
	public final void paintHelpMenu(Graphics g) {

		// Identical in layout and texts to paintOptionsMenu.
		paintBackdrop(g, 0, 12);		

    	menuFont.drawText(g, canvas.texts[2].toCharArray(), 
                  120,
                  headerY, Graphics.TOP | Graphics.HCENTER);
        canvas.keyCount = smallFont.drawScroll(g, canvas.texts[9].toCharArray(), 
				   sideMargin, 
                   headerY + ((menuFont.height + menuFont.spacing) * 2),
                   240 - (sideMargin * 2),
                   320 - 
                      ((headerY * 2) + 
                      			(menuFont.height + menuFont.spacing) * 3), 
                   Graphics.HCENTER | Graphics.TOP,
                   canvas.keyCount, 8, 0); 
	}
	
	//--------------------------------------------------------------------------
	
    /**
     * Fills the area with a flickering colour and random horizontal stripes.
     */
	private void paintBackground(Graphics g, int blockX, int blockY, int blockWidth, int blockHeight, 
			int baseHue, boolean animate, long duration, long elapsed) {
		int blockValue;	
		int blockSaturation;
		int colorSaturation;
		int colorValue;	
		
		// Hue stays at 193. Saturation is random, and value is random in 90..100 unless animate is
		// set, so every call flickers differently.
		blockSaturation  = canvas.randomRange(0, 100);
		blockValue    = animate ? DotsCanvas.interpolate(100, 0, elapsed, duration) 
				: canvas.randomRange(90, 100);
		
		setFullClip(g);
		g.setColor(DotsCanvas.hsvToRgb(193, blockSaturation, blockValue));
		
		g.fillRect(blockX, blockY, blockWidth, blockHeight);
		
		// Seven stripes start within the top 40 px of the block, each 1..10 px tall.
		for (int i = 0; i < 7; ++i) {
			colorSaturation = canvas.randomRange(0, 100);
			colorValue = animate ? DotsCanvas.interpolate(100, 0, elapsed, duration) 
					: canvas.randomRange(90, 100);
			
			g.setColor(DotsCanvas.hsvToRgb(193, colorSaturation, colorValue));
			g.fillRect(blockX, blockY + canvas.randomRange(0, 40), blockWidth, 
					canvas.randomRange(1, 10));
		}

		// Four thinner stripes, 1..5 px tall, start within the bottom 40 px.
		for (int i = 0; i < 4; ++i) {
			colorSaturation = canvas.randomRange(0, 100);
			colorValue = animate ? DotsCanvas.interpolate(100, 0, elapsed, duration) 
					: canvas.randomRange(90, 100);
			
			g.setColor(DotsCanvas.hsvToRgb(193, colorSaturation, colorValue));
			g.fillRect(blockX, blockY + canvas.randomRange(blockHeight - 40, 
					blockHeight), blockWidth, canvas.randomRange(1, 5));						
		}		
	}
	
	//--------------------------------------------------------------------------
	
    /**
     * Draws random rays mirrored in all four quadrants around the area's center.
     */
	private void paintSunburst(Graphics g, int areaX, int areaY, int areaWidth, int areaHeight) {
		int radius;
		int centerX;
		int centerY;
		int reach;
		int innerRadius;
		int weight;
		int outerX;
		int outerY;
		int innerX;
		int innerY;
				
		// Radius is half the larger side: a 320×320 area gives 160, and reach doubles it to 320 so
		// rays run past the edges.
		if ((areaWidth/2) > (areaHeight/2)) {
			radius = areaWidth;
		} else {
			radius = areaHeight;
		}
		radius /= 2;
		
		g.setColor(DotsCanvas.hsvToRgb(44, 0, 100));
		
		centerX = areaX + (areaWidth/2);
		centerY = areaY + (areaHeight/2);
		reach = radius * 2;
		// The clip stays set to this area after return, so anything drawn next is cut to it until
		// a new clip is set.
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		
		// Five random rays, each mirrored into all four quadrants, give twenty lines per call.
		for (int rayIndex = 0; rayIndex < 5; rayIndex++) {
			innerRadius = canvas.randomRange(15, reach/2);
			weight = canvas.randomRange(0, 100);

			outerX = DotsCanvas.interpolate(reach, 0, weight, 100);
			// With zero y terms, solveRayOffset reduces to sqrtApprox(r × r - x × x), so the outer
			// end lies on a circle of radius reach and the inner end on one of radius innerRadius.
			outerY = solveRayOffset(outerX, reach, 0, 0);
			innerX = DotsCanvas.interpolate(innerRadius, 0, weight, 100);
			innerY = solveRayOffset(innerX, innerRadius, 0, 0);
			
			g.drawLine(centerX - outerX, centerY - outerY, 
					centerX - innerX, centerY - innerY);
			g.drawLine(centerX - outerX, centerY + outerY, 
					centerX - innerX, centerY + innerY);
			g.drawLine(centerX + outerX, centerY - outerY, 
					centerX + innerX, centerY - innerY);
			g.drawLine(centerX + outerX, centerY + outerY, 
					centerX + innerX, centerY + innerY);
		}
	}
	
	private int solveRayOffset(int x, int radius, int yValue, int yTarget) {
		int radiusSquared;
		// The yValue and yTarget terms cancel when both are 0, which is how paintSunburst calls
		// it.
		radiusSquared = (radius * radius);	
		return DotsCanvas.sqrtApprox((radiusSquared + 
				(2 * (yValue)) + (2 * (yTarget)) 
					- (yTarget * yTarget) 
						- (yValue * yValue) - (x * x)));
	} 

	//--------------------------------------------------------------------------
	
	/**
	 * Draws a jagged line: white core with a coloured outline.
	 */
	private void paintLightning(Graphics g, int startX, int startY, int endX, int endY, 
			int segments, int offsetRange, int passes, int color) {				
		int weight;
		int distX;
		int distY;
		int currentX;
		int currentY;
		int nextX;
		int nextY;
		
		// The colour and clip are reset here; drawLine ignores any earlier clip narrowing.
		setFullClip(g);
		
		distX = endX - startX;
		distY = endY - startY;
		
		for (int passIndex = 0; passIndex < passes; ++passIndex) {         
            currentX = startX;
            currentY = startY;
            for (int segIndex = 1; segIndex < segments + 1; ++segIndex) {
            	// 10-bit fixed-point fraction of the way along the line: with 6 segments the step
            	// is 1024 / 7 = 146, so point 1 sits about 14% along, before the jitter of ±
            	// offsetRange.
            	weight = (1024/(segments + 1)) * segIndex;
            	nextX  = startX + (((weight * distX) >> 10) + 
            			canvas.randomRange(-offsetRange, offsetRange));
            	nextY  = startY + (((weight * distY) >> 10) + 
            			canvas.randomRange(-offsetRange, offsetRange));
            	            	
            	// The white lines at x and x + 1 and the coloured lines at x - 1 and x + 2 make a
            	// 4 px wide stroke with a coloured edge.
            	g.setColor(16777215);
            	g.drawLine(currentX, currentY, nextX, nextY);
            	g.drawLine(currentX + 1, currentY, nextX + 1, nextY);
                
            	g.setColor(color);
            	g.drawLine(currentX - 1, currentY, nextX - 1, nextY);
            	g.drawLine(currentX + 2, currentY, nextX + 2, nextY);
            	            	
                currentX = nextX;
                currentY = nextY;
            }            
            // The last segment goes to the exact end point with no jitter, so every pass meets the
            // target.
            g.setColor(16777215);
            g.drawLine(currentX, currentY, endX, endY);
            g.drawLine(currentX + 1, currentY, endX + 1, endY);
            
        	g.setColor(color);
        	g.drawLine(currentX - 1, currentY, endX - 1, endY);
        	g.drawLine(currentX + 2, currentY, endX + 2, endY);
		}
	}
	
	//--------------------------------------------------------------------------
	
	private void paintWipe(Graphics g, int blockX, int blockY, int blockWidth, int blockHeight, 
			int startY, int endY, long elapsed, long duration) {
	
		// Simple form whose bands are bounded by the block's own top and bottom, with no minimum
		// duration.
		paintWipeFrame(g, blockX, blockY, blockWidth, blockHeight, startY, endY, blockY, 
				blockY + blockHeight, 0, elapsed, duration);
	}
	
	/**
	 * Closes two tiled bands towards the middle and opens them again after the turning point.
	 */
    private void paintWipeFrame(Graphics g, int blockX, int blockY, int blockWidth, int blockHeight, 
    		int startY, int endY, int bandTop, int bandBottom, 
    		long minDuration, long elapsed, long maxDuration) {
    	int   upperHeight;
    	int   lowerY;
    	long  wipeAmount;
    	long  divisor;
    	
    	wipeAmount  = elapsed;
    	// With minDuration 0, time past maxDuration is mirrored back: maxDuration 500 and elapsed
    	// 600 give 400, so the bands open again.
    	divisor     = maxDuration - (minDuration/2);
    	
    	if (wipeAmount > maxDuration - (minDuration/2)) {
    		wipeAmount = maxDuration - (wipeAmount - maxDuration);
		}

	    // The upper band grows from bandTop toward startY - endY/2, and the lower band's top moves
	    // from bandBottom toward startY + endY/2.
	    upperHeight = (DotsCanvas.interpolate(bandTop, startY - 
	    		(endY >> 1), wipeAmount, divisor) - blockY);
	    lowerY   = DotsCanvas.interpolate(bandBottom, startY + 
	    		(endY  >> 1), wipeAmount, divisor);
	    
	    // The upper band gets its edge along the bottom and the lower band along the top, so both
	    // edges face the opening.
	    paintTiledRegion(g, blockX, blockY, blockWidth, upperHeight, true);
	    paintTiledRegion(g, blockX, lowerY, blockWidth, blockY + blockHeight - lowerY, false);
    }
    
	private void paintTiledRegion(Graphics g, int x, int y, int width, 
							int height, boolean invertY) {
		int tileWidth;
		int tileHeight;
		
		// The clip is set to the region before every draw so tiles that overrun the edges are cut;
		// it stays set after return.
		for (int yPos = y; yPos < y + height; yPos += 24) {
			for (int xPos = x; xPos < x + width; xPos += 24) {
				g.setClip(x, y, width, height);
				tileSet.drawFrame(g, 12, xPos, yPos, 0);
			}	
		}
		
		// The upper band gets frame 59 along its bottom edge; the lower band gets frames 1 and 47
		// along its top edge, each stepped by its own width.
		if (invertY) {
			tileWidth  = tileSet.getWidth(59);
			tileHeight = tileSet.getHeight(59);
			
			for (int xPos = x; xPos < x + width; xPos += tileWidth) {
				g.setClip(x, y, width, height);
				tileSet.drawFrame(g, 59, xPos, y + height - tileHeight, 0);
			} 	
		} else {
			tileWidth = tileSet.getWidth(1);
			
			for (int xPos = x; xPos < x + width; xPos += tileWidth) {
				g.setClip(x, y, width, height);
				tileSet.drawFrame(g, 1, xPos, y, 0);
			} 
			
			tileWidth = tileSet.getWidth(47);
			for (int xPos = x; xPos < x + width; xPos += tileWidth) {
				g.setClip(x, y, width, height);
				tileSet.drawFrame(g, 47, xPos, y, 0);
			} 
		}
	}
	
	//--------------------------------------------------------------------------

	private void paintHeader(Graphics g) {
    	int capHeight;
    	// Full backdrop with frame 37, the centred logo at margin, a second backdrop below the
    	// logo and frame 67 at that seam; resource 11 must be loaded.
    	setFullClip(g);
    	
		paintBackdrop(g, 0, 12);
		
		tileSet.drawFrame(g, 37, 0, 5, 0);
		
		setFullClip(g);
		
		g.drawImage(logoImage, 120, margin, 
				Graphics.TOP | Graphics.HCENTER);
	
		capHeight = margin + logoImage.getHeight() + 5;
		
		paintBackdrop(g, capHeight, 30);
				
    	setFullClip(g);
    	
    	tileSet.drawFrame(g, 67, 0,
    			capHeight, 0);
    	
    	setFullClip(g);
    	// Leaves this colour set for whatever the caller draws next.
    	g.setColor(7498072);
	}
	
	public final void paintWrappedText(final Graphics g, final char[] text) {
		int lineCount;
		int boxHeight;
		// Clears to the backdrop and centres wrapped menu-font text in a 210 px box, with 15 px
		// left on each side.
		paintBackdrop(g, 0, 30);
		menuFont.setPalette(0);
		
		lineCount = menuFont.wrap(text, 210).length;
		// The box height is (2 × lines + 1) × font height: 3 lines of height 10 give 70, so the
		// box top is at 160 - 35 = 125.
		boxHeight = (lineCount * menuFont.height) + ((lineCount+1) * menuFont.height); 

		menuFont.drawBox(g, text, 15, 160 - (boxHeight/2), 210, boxHeight, 
				Graphics.VCENTER | Graphics.HCENTER);
	}

}
