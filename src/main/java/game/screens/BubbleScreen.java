package game.screens;

import game.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas for a bubble shooter. A 33 ms game thread drives update and paint through
 * numbered states: 0/4 main menu, 11 pause, 21 play, 31 level complete, 32 image unlock, 41 lost,
 * 51 intro, 61 end text, 71/81 fade out/in, 91 bonus, 101 hidden, 111 slide show, 121 splash.
 */
public class BubbleScreen extends Canvas implements Runnable{
	/**
	 * Glyph widths and x offsets in the digits strip; index 0 is the sign glyph and index d + 1
	 * the digit d.
	 */
	private static final byte[] digitWidth = new byte[]{ 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
	private static final short[] digitX = new short[]{ 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80};
	
	/** Number of filled rows at the start of each level **/
	private static final byte[] levelRows = { 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 5, 5, 6, 1, 2, 4, 6, 4, 6, 5, 6, 7, 6, 6, 6,
			5, 1, 7, 7, 7, 8, 3, 2, 6, 4, 6, 6, 6, 6, 6, 6 };
	/** Seconds between two row drops for each level **/
	private static final short[] levelTimes = { 30, 30, 30, 30, 25, 20, 20, 20, 17, 20, 25, 15, 15, 15, 15, 50, 12, 12, 12, 15,
			15, 15, 10, 10, 15, 9, 8, 7, 8, 3, 10, 10, 10, 10, 5, 5, 5, 5, 10, 10, 10, 10, 10, 10 };
	/** Score needed to complete each level **/
	private static final short[] levelTargets = { 15, 30, 45, 60, 80, 100, 100, 150, 150, 200, 200, 100, 150, 150, 200, 200, 100,
			200, 300, 250, 300, 150, 150, 200, 150, 150, 150, 150, 200, 70, 100, 100, 100, 100, 150, 200, 100, 180, 190,
			250, 300, 250, 400, 300 };
	
	public Game game;
	
	private Font font12;
	private int textHeight;
	
	private byte pendingSound;
	private byte releaseSound;
	private byte pendingLoops;
	private byte currentSound;
	private Player[] player;
	private Player sndMusic;
	private int lastKey;
	private boolean keyPressed, keyReleased;
	
	private String[] text;
	private String[] wrappedLines;
	private byte[] menuItems;
	private int menuIndex;
	
	private int state;
	private int nextState;
	private int lastState;
	private boolean soundOn, musicOn;
	private RecordStore rec;
	
	private boolean redrawMenu;
	private short lineCount, scrollOffset;
	private int animFrame;
	private int frame;
	private Image splash;
	private Image img_tube, img_border, imgLiquidTop;
	private byte splashIndex;
	private long splashStart;
	private Image imgTitle;
	private boolean redrawMenuBG;
	
	private byte level;
	private short currentScore;
	private short scoreGain;
	private Image[] imgBall, imgBallExplodes;
	private byte animStep;
	private int animDelay;
	private long rowTimerStart;
	private long totalPauseTime;
	private long introStart;
	private boolean[] shiftedRow;
	private Image imgBackground;
	private boolean drawBackground;
	private byte[] gameData;
	private boolean[] visited;
	private short[] poppedCell;
	private byte[] poppedColor;
	private short bubblesPopped;
	private byte[] attachState;
	private byte[] fallColor;
	private short[] fallX;
	private short[] fallY;
	private short extrasPopped;
	private boolean canShoot;
	private Image cannonImage;
	private short angle;
	private short pointX, pointY;
	private short pointX4, pointY4;
	private short pointX2, pointY2;
	private short pointX3, pointY3;
	private long lastActionTimer;
	private boolean keyRepeated;
	private short ballX, ballY;
	private short ballAngle;
	private short actorX, actorY;
	private boolean launched;
	private int flightDistance;
	private byte currentColor;
	private byte nextColor;
	private Random rnd;
	/**
	 * Sine of 0..180 degrees in 5 degree steps, scaled by 1000; index = degrees / 5.
	 */
	private static final short sin[] = { 0, 87, 173, 258, 342, 422, 500, 573, 642,
			707, 766, 819, 866, 906, 939, 965, 984, 996, 1000, 996, 984, 965, 939, 906,
			866, 819, 766, 707, 642, 573, 500, 422, 342, 258, 173, 87, 0 };

	/**
	 * Cosine for the same 5 degree steps, scaled by 1000.
	 */
	private static final short cos[] = { 1000, 996, 984, 965, 939, 906, 866, 819, 766,
			707, 642, 573, 500, 422, 342, 258, 173, 87, 0, -87, -173, -258, -342, -422,
			-500, -573, -642, -707, -766, -819, -866, -906, -939, -965, -984, -996, -1000 };
	private long timer;
	private short barLevel;
	private short barGrowth;
	private short barTarget;
	private int scoreInc;
	private Image imgDigits;
	private int shift;
	private Image imgDisc;
	private boolean[] unlocked;
	private byte quartersUncovered;
	private boolean drawDisc;
	private short clearX, clearY, clearW;
	private short discReveal;
	private short clearH;
	private byte revealStep;
	private short fadeHeight;
	private Image bonusImage;
	private byte maxUnlocked;
	private Image imgSlide;
	private byte slideIndex;
	private boolean drawSlide;
	private int diskTotal;
	private int lastKeyCode;
	private Thread thread;

	
	public BubbleScreen(Game game) {
		setFullScreenMode(true);
		
		this.game = game;
		
		font12  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		// Count the numbered disc images
		 int i = 1;

		 // Counts /1.jpg, /2.jpg, ... up to the first missing one. Since counting starts at 1,
		 // diskTotal equals that missing number and includes /0.jpg, which is not probed.
		 while (resourceExists("/"+i+".jpg"))                         // check for image
		  { 
		    i++;
		  } 
		 diskTotal = i;
		
		loadStr();
		
		rnd = new Random();
		
		frame = 0;
		
		// The board is 15 rows by 9 columns, with cell index row * 9 + col. -1 is empty, 0..4 are
		// colours and 5 is grey.
		gameData = new byte[135];
		shiftedRow = new boolean[15];
		visited = new boolean[135];
		poppedCell = new short[135];
		poppedColor = new byte[135];
		attachState = new byte[135];
		fallColor = new byte[135];
		fallX = new short[135];
		fallY = new short[135];
		unlocked = new boolean[4];
		
		for (short k = 0; k < 15; k++) {
			// Odd rows start shifted half a bubble to the right; shiftDownOneRow flips all flags
			// at each drop.
			shiftedRow[k] = k % 2 != 0;
		}
		
		loadImages();
		
		loadRecords();
		
		loadSounds();
		
		// Set initial values
		releaseSound = -1;			// No pending stop request
		pendingSound = -1;			// No pending sound request
		currentSound = -1;			// No current sound playing
		state = 121;
		lastState = 121;
		splashIndex = 0;
		
		startThread();
	}
	
	public void startThread() {
		thread = new Thread(this);
		thread.start();
	}
	
	public void run() {
		int interval = 33;	// required call interval for the thread's loop
		long idleTime = 0, start;
		
		// Fixed frame loop: update, paint, then queued sound actions, sleeping for the rest of a
		// 33 ms frame. Exceptions in update or paint are printed and the loop goes on.
		while(true) {
			start = System.currentTimeMillis();
			frame = frame + 1;		// increment the frame counter
			// Update and draw the panel
			try {
				update();
			} catch( Exception e ) {
				System.out.println("update exception");
				e.printStackTrace();
			}
			
			try {
				repaint();	// updates the screen as soon as possible
				serviceRepaints();	// forces screen painting
			} catch( Exception e ) {
				System.out.println("paint exception");
				e.printStackTrace();
			}
			
			if (pendingSound != -1)	{	// check for pending sound request
				playSFX();
				pendingSound = -1;
			}
			
			if (releaseSound != -1)	{	// check for pending stop request
				stopPlaying();
				releaseSound = -1;
			}
			
			idleTime = System.currentTimeMillis() - start;	// time elapsed since last frame
			
			if (idleTime < interval)	{	// thread sleep time control
				try {
					Thread.sleep(interval - idleTime);
				} catch( InterruptedException ie ) {
					System.out.println("sleep exception");
					ie.printStackTrace();
				}
			}
		}
	}
	
	public void paint( Graphics g ) {
		
		if (state == 21) {	// We're playing
			/** Draw game board without any updates **/
			drawTube(g);
		} else if (state <= 20 && redrawMenu) { // Drawing menu
			if (state == 11) { // From pause menu - draw paused game background
				drawTube(g);
			}
			drawMenu(g);
		} else if (state == 41) { // Level Failed
			drawBackground = true; // draw background first time to cover cannon
			drawTube(g);
			drawText(text[7], g);
			shadowText(text[11], 5 , 220 - textHeight - 4 , g.TOP | g.LEFT, g);
			g.setColor(0x000000);	// black
			shadowText(text[6], 171 , 220 - textHeight - 4 , g.TOP | g.RIGHT, g);
		} else if (state == 71) { // Fading to black
			g.setColor(0x000000);	// black
			g.fillRect(0, 0, 176, fadeHeight);
			g.fillRect(0, 220-fadeHeight, 176, fadeHeight);
		} else if (state == 81) { // Fading from black
			
			if (nextState == 21) {	// Playing
				drawTube(g);
			} else if (nextState == 61) {	// All levels done
				drawText(g);
			} else if (nextState == 32) {	// Disc image unlock screen
				drawDiscover(g);
			} else if (nextState == 51) {	// Intro to level
				drawIntro(g);
			}
			
			g.setColor(0x000000);	// black
			g.fillRect(0, 0, 176, fadeHeight);
			g.fillRect(0, 220-fadeHeight, 176, fadeHeight);
		} else if (state == 111) { // Slide show of unlocked images
			if (drawSlide) {
				
				drawSlide = false;				
				
				if (maxUnlocked >= 1){
					g.setClip( 0, 0, 176, 220 );
					g.setColor(0x000000);
					g.fillRect(0, 0, 176, 220);
					g.drawImage(imgSlide, 0, 0, Graphics.TOP | Graphics.LEFT);
					
					if (maxUnlocked > 1){
						shadowText("<", 82 , 220 - textHeight - 4 , Graphics.TOP | Graphics.HCENTER, g);
						shadowText(">", 94 , 220 - textHeight - 4 , Graphics.TOP | Graphics.HCENTER, g);
					}
					
				} else {
					clearImageScreen(g);
					drawText(text[20], g);
				}
				
				shadowText(text[22], 171 , 220 - textHeight - 4 , Graphics.TOP | Graphics.RIGHT, g);
			}	
		} else if (state == 121) { // Splash screens
			g.setColor(255, 255, 255);
			g.fillRect( 0, 0, 176, 220 );
			
			if (splash != null) {
				g.drawImage(splash, 88, 110, g.VCENTER | g.HCENTER);
			}	
		} else if (state == 31) { // Level Complete
			drawTube(g);
			drawText(text[12], g);
			drawTable(g, 0, 220 - textHeight - 15, 176, textHeight + 10);
			shadowText(text[14], 88 , 220 - textHeight - 13 , Graphics.TOP | Graphics.HCENTER, g);
			
			g.setClip( 0, 0, 176, 220 );
		} else if (state == 32) { // Disc image unlock screen
			drawDiscover(g);
		} else if (state == 51) {	// Intro to level
			drawIntro(g);
		} else if (state == 61) {	// All levels done
			drawText(g);
		} else if (state == 91) {	// Display Bonus Image
			g.drawImage(bonusImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawBottomText(text[14], g);
		}
	}
	
	// Draw game board without any updates
	private void drawTube(Graphics g) {

		// The full background is drawn only when something outside the bubble field changed.
		// Otherwise only the field (28,44 to 172,239) is repainted to erase old bubbles. Anything
		// drawn outside that area must set drawBackground to be erased later.
		if (drawBackground) {	
			g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawBackground = false;	// only draw once to save time
		} else {	// clear away old bubbles and redraw
			/** Clip is the whole bubble field **/
			g.setClip( 28, 44, 144 , 195 );
			g.drawImage(imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip( 0, 0, 176, 220 );
		}

		/** Show shooting **/
		int cannonFrame = (180 - angle) / 5;
		// The cannon frame follows the angle: 170 degrees gives frame 2, 90 gives 18 and 10 gives
		// 34. Frames below 19 come from the first 38 px row of the strip. Later frames come from
		// the second row, drawn 38 px higher so it lines up at y 180, starting at its second cell
		// and shown 8 px further right.
		if (cannonFrame < 19) {
			g.setClip( 77, 180, 38 , 38 );
			g.drawImage(cannonImage, 77 - (cannonFrame * 38), 180, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip( 85, 180, 38 , 38 );
			g.drawImage(cannonImage, 85 - ((cannonFrame - 19 + 1) * 38), 142, Graphics.TOP | Graphics.LEFT);
		}
		
		g.setClip( 0, 0, 176, 220 );

		/** Draw the ball being shot **/
		g.drawImage(imgBall[currentColor], ballX, ballY, Graphics.TOP | Graphics.LEFT);
		
		/** Draw balls **/
		int k, tmp, x, y;
		for (short i = 0; i < 15; i++) {
			for (short j = 0; j < 9; j++) {
				k = i * 9 + j;
				tmp = gameData[k];
				
				if (tmp == -1) {
					continue;
				}
				
				x = 28 + j * 16; 				
				y = 44 + i * 13;
				/** Shifted rows are pushed right by half a bubble **/
				if (shiftedRow[i]) {
					x = x + 8;
				}
				
				g.drawImage(imgBall[tmp], x, y, Graphics.TOP | Graphics.LEFT);

			}
		}
		
		/**
		 *	Draw pop animation
		 */
		int xPos , yPos, cType;
		// Explosion frames are 32 px squares centred on the 16 px cell, taken from a strip shifted
		// left 32 px per animStep. They spill outside the bubble field, so a full background
		// redraw is requested.
		for ( short pop = 0; pop < bubblesPopped; pop++  ) {
			
			int cell = poppedCell[pop];
			byte col = (byte)(cell % 9);
			byte row = (byte)(cell / 9);
			xPos = 28 +  col * 16 - 8;	
			yPos = 44 +  row * 13 - 8;

			if (shiftedRow[row]) {
				xPos = xPos + 8;
			}
			
			cType = poppedColor[pop];
			
			g.setClip( xPos , yPos, 32, 32);
			g.drawImage(imgBallExplodes[cType], xPos - 32 * animStep, yPos, Graphics.TOP | Graphics.LEFT);
			g.setClip( 0, 0, 176, 220);
			
			drawBackground = true;
		}
		
		// animDelay % 1 is always 0, so the explosion advances one frame per paint. After frames
		// 0..4 the pop list is cleared, which lets the cannon shoot again.
		if (animDelay % 1 == 0) {
			animStep++;
			
			if (animStep == 5) {
				animStep = 0;
				bubblesPopped = 0;
			}	
		}
		
		/** Draw falling balls **/
		for (short fall = 0; fall < extrasPopped; fall++) {

			xPos = fallX[fall];
			yPos = fallY[fall];
			cType = fallColor[fall];
			
			g.drawImage(imgBall[cType], xPos, yPos, Graphics.TOP | Graphics.LEFT);
		}
		
		/** Show next ball **/
		g.drawImage(imgBall[nextColor], 157, 203, Graphics.TOP | Graphics.LEFT);
		
		/** Draw score slider **/
		g.setColor(0x000000); // black
		g.fillRect(8, 53, 12, 124); 
		
		// For 750 ms after scoring, the newly gained part of the bar shows green and the gain
		// digits are drawn. drawBackground makes the next paint clear them.
		if ((System.currentTimeMillis() - timer) <= 750) {
			g.setColor(0x00FF00);	// Green
			g.fillRect(8, barTarget + 8, 12, barGrowth - 8);
			drawBackground = true;
		} else {
			barLevel = barTarget;
		}
		barLevel = barTarget;
		
		int barSize = barLevel;
		
		g.setColor(0, 170, 238);	// Blue water

		g.fillRect(8, barSize + 8, 12, 177 - barSize - 8);
		
		/** water effect on scrollbar **/
		g.setClip( 8, 53, 12 , 124 );
		// Animated water surface: five 12 px wide frames, advanced every third paint.
		g.drawImage(imgLiquidTop, 8 - animFrame * 12, barSize, Graphics.TOP | Graphics.LEFT);
		g.setClip( 0, 0, 176, 220 );
		
		if (frame % 3 == 0) {
			animFrame = (animFrame + 1) % 5;
		}
		
		/** draw tube over scroll bar **/
		g.drawImage(img_tube, 8, 54, Graphics.TOP | Graphics.LEFT);
		
		if ((System.currentTimeMillis() - timer) <= 750) {
		
			short borderY = (short)(barTarget - 10);
			
			if( borderY < 3 ) {
				borderY = 3;
			}
			
			short xPos2;
			byte e1, digit;
			
			// The gain is drawn centred on the bar (x 14) after the sign glyph. Index 0 of the
			// glyph tables is the sign and d + 1 the digit d, so two-digit gains up to 99 stay
			// inside the 11 entries.
			if (scoreGain <= 9) {
				// Sign glyph followed by one digit
				xPos2 = (short)(14 - digitWidth[0]);
				e1 = -1;
				digit = (byte)scoreGain;
				drawDigit(e1, xPos2, borderY, g);
				drawDigit(digit, (short)(xPos2 + digitWidth[0] + 1), borderY, g);
			} else {
				// Sign glyph followed by two digits
				e1 = (byte)(scoreGain / 10);
				byte e2 = (byte)(scoreGain % 10);
				byte size1 = digitWidth[0];
				byte size2 = digitWidth[e1 + 1];
				xPos2 = (short)(14 - (size2 / 2) - 1 - (size1 / 2));
				if (xPos2 < 0) xPos2 = 1;	
				drawDigit((byte)-1, xPos2, borderY, g);
				xPos2 = (short)(xPos2 + size1 + 1);
				drawDigit(e1, xPos2, borderY, g);
				// Offset add size of number
				drawDigit(e2, (short)(xPos2 + size2 + 1), borderY, g);
			}
		}
		
		if (state != 41) {	// Not failed
			/** draw pointer arrow **/
			g.setColor(255, 255, 255);
			int ay = 217;
			int ax = 5;
			
			g.drawLine(ax, ay, ax + 1, ay);
			g.drawLine(ax - 1, ay - 1, ax + 2, ay - 1);
			g.drawLine(ax - 1, ay - 2, ax + 2, ay - 2);
			g.drawLine(ax - 2, ay - 3, ax + 3, ay - 3);
			g.drawLine(ax - 2, ay - 4, ax + 3, ay - 4);
			g.drawLine(ax - 3, ay - 5, ax + 4, ay - 5);
			g.drawLine(ax - 3, ay - 6, ax + 4, ay - 6);
		}
	}
	
	private void drawMenu(Graphics g) {	
		switch(state) {
			case 0:	// main menu
			case 4:	// main menu
				
				redrawMenuBG = true;
				
				if (redrawMenuBG) {
					clearImageScreen(g);
					
					try {
						g.drawImage(imgTitle, 88, 0, g.TOP | g.HCENTER);
					} catch (Exception e) { 
						System.out.println("draw titleImage exception");
						e.printStackTrace();
					} 
					
					String s = text[menuItems[menuIndex]];
					
					// Check to add ON or OFF suffix
					if (menuItems[menuIndex] == 2) {
						s = s + (soundOn ? text[8] : text[9]);
					} else if (menuItems[menuIndex] == 3) {
						s = s + (musicOn ? text[8] : text[9]);
					}
					
					short rWidth = 176 - 10;
					short rX = 5;
					short rSpace = 6;
					
					shadowText(s, rWidth / 2 + rX , 215 , Graphics.BOTTOM | Graphics.HCENTER, g);
					
					// Draw pointers
					shadowText("<", rX + rSpace , 215 , Graphics.BOTTOM | Graphics.LEFT, g);
					shadowText(">", rX + rWidth - rSpace , 215 , Graphics.BOTTOM | Graphics.RIGHT, g);
				}
			break;
			
			case 12:	// text scroll opened from the pause menu
			case 1:	// text scroll opened from the main menu
			case 2:	// second text scroll opened from the main menu
				drawText(g);
				redrawMenu = false;
			break;
			
			case 11:	// pause menu
				String s = text[menuItems[menuIndex]];
				
				// Check to add ON or OFF suffix
				if (menuItems[menuIndex] == 2) {
					s = s + (soundOn ? text[8] : text[9]);
				} else if (menuItems[menuIndex] == 3) {
					s = s + (musicOn ? text[8] : text[9]);
				}
					
				short rWidth = 176 - 10;
				short rX = 5;
				short rSpace = 6;
				
				drawTable(g, rX, 170, rWidth, textHeight * 3);
				shadowText(s, rWidth / 2 + rX, 170 + textHeight , Graphics.TOP | Graphics.HCENTER, g);
				
				// Draw pointers
				shadowText("<", rX + rSpace , 170 + textHeight , Graphics.TOP | Graphics.LEFT, g);
				shadowText(">", rX + rWidth - rSpace , 170 + textHeight , Graphics.TOP | Graphics.RIGHT, g);
				redrawMenu = false;
			break;
		}
	}

	private void drawDiscover(Graphics g) {
		if ( revealStep == 0 ) {
			g.setClip(0, 0, 176, 192);
			if( state == 81 ) {
				g.drawImage(imgDisc, 0, 0, g.TOP | g.LEFT);
			} else if( drawDisc ) {
				g.drawImage(imgDisc, 0, 0, g.TOP | g.LEFT);
				drawDisc = false;
			}
			for ( byte i = 0; i < 4; i++ ) {
				if ( !unlocked[i] ) {
					int rx, ry, rw, rh;
					switch (i) {
						case 0:
							rx = 0;
							ry = 0;
							rw = 88;
							rh = 96;
						break;
						case 1:
							rx = 88;
							ry = 0;
							rw = 88;
							rh = 96;
						break;
						case 2:
							rx = 0;
							ry = 96;
							rw = 88;
							rh = 96;
						break;
						case 3:
							rx = 88;
							ry = 96;
							rw = 88;
							rh = 96;
						break;
						default:
							rh = 0;
							rw = 0;
							ry = 0;
							rx = 0;
						break;
					}

					// Fill locked quarter with black
					g.setColor(0x000000);
					g.fillRect(rx, ry, rw, rh);

					// Draw Numbers from 1 to 4
					shadowText("" + (i+1), rx + 44, ry + 48 - (textHeight/2), Graphics.TOP | Graphics.HCENTER, g);
					
					g.setColor(0x808080);	// gray
					g.drawRoundRect(rx + 5, ry + 5, rw - 10, rh - 10, 20, 20);
				}
			}
			
			drawBottomText(text[15], g);
			
		} else if ( revealStep == 1 ) {
			// Clip height grows with discReveal, uncovering the chosen quarter from the top down.
			g.setClip(clearX, clearY, clearW, discReveal);
			g.drawImage(imgDisc, 0, 0, g.TOP | g.LEFT);
		} else if ( revealStep == 2 ) {
			drawBottomText(text[14], g);
		}
	}
	
	/** Draw the game board with the level number **/
	private void drawIntro(Graphics g) {
		drawTube(g);
		drawText(text[13] + " " + (level + 1), g);
	}
	
	private void clearImageScreen(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 220);
	}
	
	/** Turn every bubble in the upper twelve rows into the grey bubble **/
	private void greyOutBubbles() {
		int rowStart = 0;	
		int k;
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 9; j++) {
				k = rowStart + j;
				if (gameData[k] == -1) {
					continue;
				}
			
				gameData[k] = 5;			
			}
			rowStart += 9;
		}
	}
	
	/** Main application loop and animation **/
	private void update() {
		/** Waiting for user input on a menu screen **/
		if (state <= 20 && keyPressed) {
			keyPressed = false;
			handleMenuInput();
		}
		
		/** Player can control cannon **/
		if (state == 21) {
			
			if (keyPressed) {
				// keyPressed stays set while the key is held, so a held key acts every frame; a
				// release clears it after this frame.
				keyPressed = !keyReleased;
				
				if (keyReleased) {
					keyRepeated = false;	// allow keys to be repeated
				}
					
				int keyCode = lastKey;
			
				switch (keyCode) {
					case -6:	// pause
						keyPressed = false;
						state = 11;
						// This field has two meanings. While playing it holds the total paused
						// milliseconds. While paused it holds the pause start minus that total.
						// Subtracting it from now on each pause and again on resume keeps the sum.
						// Example: 0 becomes 10000 when pausing at 10000 ms, 3000 when resuming at
						// 13000, 17000 when pausing at 20000 and 5000 when resuming at 22000.
						// Every pause must be matched by exactly one resume.
						totalPauseTime = System.currentTimeMillis() - totalPauseTime;
						redrawMenu = true;
						return;
						
					case Canvas.LEFT:	// turn cannon counter clockwise
						// Key repeater - a single step on press, continuous movement after 200 ms
						if (angle < 170) {
							// Within 200 ms of the press the cannon moves a single 5 degree step;
							// after that it moves every frame while the key is held.
							if (System.currentTimeMillis() - lastActionTimer < 200 && !keyRepeated) {
								keyRepeated = true;
								angle = (short)(angle + 5);
							} else if (System.currentTimeMillis() - lastActionTimer >= 200) {
								angle = (short)(angle + 5);
							}
						}
						break;
						
					case Canvas.RIGHT:	// turn cannon clockwise
						// The angle stays within 10..170 in 5 degree steps, so angle +/- 10
						// divided by 5 stays inside the 37-entry tables (indices 0..36).
						if (angle > 10) {
							if (System.currentTimeMillis() - lastActionTimer < 200 && !keyRepeated) {
								keyRepeated = true;
								angle = (short)(angle - 5);
							} else if (System.currentTimeMillis() - lastActionTimer >= 200) {
								angle = (short)(angle - 5);
							}
						}
						break;
							
					case Canvas.FIRE:	// shoot
						if (canShoot) {
							
							playSFX((byte)4, (byte)1);	// Shoot
							
							canShoot = false;
							keyPressed = false;
							ballAngle = angle;
							launched = true;
						}
						break;
				}
			}
			
			// Aim points around the cannon pivot (100, 204): the tip 25 px along the aim, two
			// points 20 px away at +/-10 degrees, and one 15 px behind. At 90 degrees this gives
			// (100,179), (97,185), (103,185) and (100,219), the values startLevel sets.
			pointX = (short)(100 + (cos[angle / 5] * 25 / 1000));
			pointY = (short)(204 - (sin[angle / 5] * 25 / 1000));
			
			pointX2 = (short)(100 + (cos[(angle + 10) / 5] * 20 / 1000));
			pointY2 = (short)(204 - (sin[(angle + 10) / 5] * 20 / 1000));
			
			pointX3 = (short)(100 + (cos[(angle - 10) / 5] * 20 / 1000));
			pointY3 = (short)(204 - (sin[(angle - 10) / 5] * 20 / 1000));
			
			pointX4 = (short)(100 - (cos[angle / 5] * 15 / 1000));
			pointY4 = (short)(204 + (sin[angle / 5] * 15 / 1000));

			/** Is the ball travelling? **/	// Only one ball can be in flight at a time
			if (launched) {

				// Seven steps per frame, each tested for collisions before the next one moves the
				// ball.
				for (byte step = 0; step < 7; step++) {
					
					// Each step moves the ball one pixel along its direction. flightDistance grows
					// by 1000 per step, and dividing cos * distance by 1000000 removes both scale
					// factors. Example: at 90 degrees after 5 steps, x is unchanged and y is 5 px
					// above the start. The negative divisor turns upward motion into a smaller
					// screen y.
					ballX = (short)((actorX - 8) + (cos[ballAngle / 5] * flightDistance / 1000000));
					ballY = (short)((actorY - 8) + (sin[ballAngle / 5] * flightDistance / -1000000));

					// This is the row under the ball's centre; ballX/ballY are the top left of the
					// 16 px ball. bX is the centre's column, taking the half-cell offset of
					// shifted rows into account. bX2 and bX3 are the cells under the left and
					// right edges, 1 px inside.
					byte bY = (byte)(((ballY - 44) + 8) / 13);	// current row
					byte bX;
					byte bX2, bX3;
					
					if (shiftedRow[bY]) { 	
						bX = (byte)((ballX - 28) / 16);
						bX2 = (byte)(((ballX - 8) - 28 + 1) / 16);
						bX3 = (byte)(((ballX - 8) - 28 + 16 - 1) / 16);
					} else { 	
						bX = (byte)(((ballX - 28) + 8) / 16);
						bX2 = (byte)(((ballX - 28) + 1) / 16);	
						// bX3 reaches 9 when the right edge crosses the last column. The tests
						// below skip that value, because index row * 9 + 9 is the next row's first
						// cell.
						bX3 = (byte)(((ballX - 28) + 16 - 1) / 16);
					}
					
					// Row under the top edge, with bXMid the column of the ball's centre in that
					// row.
					byte bY2= (byte)(((ballY - 44)) / 13);	// 2nd check
					byte bXMid;
					if (shiftedRow[bY2]) {
						bXMid = (byte)((ballX - 28) / 16);
					} else { 		
						bXMid = (byte)(((ballX - 28) + 8) / 16);
					}
					
					// Row 4 px below the top edge, with bX4/bX5 the cells 4 px inside the left and
					// right edges there.
					byte bY3 = (byte)(((ballY + 4 - 44)) / 13); // 3rd check height is offset by 4
					byte bX4, bX5;
					
					if (shiftedRow[bY3]) {
						bX4 = (byte)(((ballX + 4) - 8 - 28) / 16); 
						bX5 = (byte)((((ballX - 4) - 8 - 28) + 16) / 16);
					} else {
						bX4 = (byte)(((ballX + 4) - 28) / 16);
						bX5 = (byte)((((ballX - 4) - 28) + 16) / 16);
					}

					// Check left corner

					if (gameData[bY * 9 + bX2] != -1) {
						// Whichever probe touched, the new ball goes into the cell under its
						// centre.
						placeBubble(bY, bX);
						break;
					}
					
					// Check right corner
					
					if (bX3 != 9 && gameData[bY * 9 + bX3] != -1) {
						placeBubble(bY, bX);
						break;
					}
					
					// Check top left corner
					
					if (gameData[bY3 * 9 + bX4] != -1) {
						placeBubble(bY, bX);
						break;
					}
					
					// Check top right corner
					
					if (bX5 != 9 && gameData[bY3 * 9 + bX5] != -1) {
						placeBubble(bY, bX);
						break;
					}
		
					// Check other ball item
					
					if (gameData[bY2 * 9 + bXMid] != -1) {
						// When the top edge touches a bubble in the same row as the centre, the
						// row is recomputed with a larger offset. This can move the ball one row
						// lower instead of onto the bubble it hit.
						if (bY2 == bY) {
							bY = (byte)(((ballY - 44) + 16) / 13);
						}
						placeBubble(bY, bX);
						break;	
					}

					/** Bounce off sides of the tube **/
					if (ballX + 16 >= 176 - 4 || ballX <= 28) {
						// The left wall is at x 28; the right one is where the ball's right edge
						// reaches 172. The ball is pushed back inside so the next frame does not
						// hit the same wall again.
						if (ballX <= 28) {
							ballX = 29;
						} else {
							ballX = 176 - 21;
						}
						
						// Restart the straight line at the bounce point. The new origin is the
						// ball centre, the angle is mirrored (60 becomes 120) and the distance
						// restarts at one step. The rest of this frame's steps are skipped.
						actorX = (short)(ballX + 8);
						actorY = (short)(ballY + 8);
						ballAngle = (short)(180 - ballAngle);
						flightDistance = 1000;
						
						break;
					}
					
					/** Ceiling of tube reached? **/
					if (ballY <= 44) {
						// Reaching the top attaches the ball to row 0 in the column under its
						// centre.
						placeBubble((byte)0, bX);
						break;
					}
					
					flightDistance = flightDistance + 1000;
				}
			} else if (extrasPopped != 0) {	// Loose balls are still falling
				
				// Falling balls move 10 px per frame until y 194. A landed ball is replaced by the
				// last entry, and the index steps back so the moved entry is processed too. The
				// background redraw wipes the removed ball.
				for (short drop = 0; drop < extrasPopped; drop++ ) {
					if (fallY[drop] < 194) {
						fallY[drop] = (short)(fallY[drop] + 10);
					} else { 
						fallY[drop] = fallY[extrasPopped - 1];
						fallX[drop] = fallX[extrasPopped - 1];
						fallColor[drop] = fallColor[extrasPopped - 1];
						drop--;
						extrasPopped--;
						drawBackground = true;
					}
				}
			} else if (bubblesPopped < 3) {	// Cannon ready to shoot
				// Reached only when nothing flies, nothing falls and the pop animation has ended.
				// The target is tested before the row timer, so the level is won even when a drop
				// is due in the same frame.
				if( currentScore >= levelTargets[level] ) {
					randomizeBubbles();
					playSFX((byte)2, (byte)1);
					state = 31;
					return;
				}
				
				// A row drop is due once the level's interval has passed, not counting paused
				// time. Example: level 0 waits 30 * 1000 ms of play.
				if (System.currentTimeMillis() - rowTimerStart - totalPauseTime >= (levelTimes[level] * 1000)) {
					shiftDownOneRow();
					
					/** Cannon overrun? **/
					int bY, iter, k;	// iterator
					bY = 11 * 9;
					
					for (iter = 0; iter < 9; iter++) {
						k = bY + iter;
						if (gameData[k] != -1) {
							/** Failed **/
							greyOutBubbles();	
							state = 41;
							playSFX((byte)3, (byte)1);
							keyPressed = false;
							return;
						}
					}
					
					// Restart the interval and clear paused time so pauses before this drop are
					// not counted again.
					rowTimerStart = System.currentTimeMillis();
					totalPauseTime = 0;
				}
				canShoot = true;
			}

			// animDelay counts frames while a pop animation runs.
			if( bubblesPopped >= 3 ) {
				animDelay++;
			}				
			
		} /** fading animation (screen fills with black) **/
		else if (state == 71) {
			fadeHeight += 20;
			// The two bars meet at 110 px, half the 220 px screen. 120 is held at 110 for one
			// fully black frame, and the next step (130) starts the fade back in.
			if (fadeHeight >= 110) {
				if( fadeHeight < 130 ) {
					fadeHeight = 110;
				} else {
					state = 81;
				}
			}			
		} /** fading animation (black clears away) **/
		else if (state == 81) {	
			fadeHeight -= 20;
			drawBackground = true;
			// Fade-in is finished; the scene behind was redrawn every frame because drawBackground
			// is set.
			if (fadeHeight < 0) {
				state = nextState;
			}
		} 
		else if (state == 41) {	// Bubbles reached bottom
			if (keyPressed) {
				keyPressed = false;
				switch (lastKey) {
					case -7:
							/** Main menu from failed page **/
							buildMainMenu();
							state = 4;
							redrawMenu = true;
							redrawMenuBG = true;
						break;
						
					case -6:
							/** Restart level from failed page **/
							startLevel();
							state = 21;
						break;
				}
			}
		} 
		/** Slide show of unlocked images **/
		else if (state == 111) {
			if (keyPressed) {
				keyPressed = false;
				
				if (lastKey == -7) {
					/** Exit page **/
					imgSlide = null;
					System.gc();
					state = 0;
					redrawMenu = true;
					redrawMenuBG = true;
				} else if (maxUnlocked >= 1) {
					switch (lastKey) {
						case Canvas.LEFT:
							if (slideIndex == 0) {
								slideIndex = (byte)(maxUnlocked - 1);
							} else {
								slideIndex--;
							}
							break;
						case Canvas.RIGHT:
							slideIndex = (byte)((slideIndex + 1) % maxUnlocked);
							break;
					}
					
					// Load the selected image
					try {
						imgSlide = Image.createImage("/" + slideIndex + ".jpg");
						drawSlide = true;
					} catch ( Exception e ) {
						System.out.println("slide image exception");
						e.printStackTrace();
					}
				}
			}
		} 
		/** Bonus image shown **/
		else if (state == 91) {
			if (keyPressed) { // Main menu
				keyPressed = false;
				state = 4;
				buildMainMenu();
				redrawMenu = true;
				redrawMenuBG = true;
				bonusImage = null;
				System.gc();
			}
		}
		//////////////////////////////////////////////////////////////////////
		// Splash screens
		//////////////////////////////////////////////////////////////////////
		else if (state == 121) {
			// Check if the next splash screen is due
			if (splashIndex == -1 || (System.currentTimeMillis() - splashStart) >= 3000) {
				
				// Tries the next splash image until one loads, skipping missing ones. splashIndex
				// is incremented before loading, so the first image tried is /l1.png. A failure at
				// index 3 ends the sequence.
				while (true) {
					// Load next splash screen
					splashIndex++;
					splashStart = System.currentTimeMillis();
					
					try {
						splash = Image.createImage("/l" + splashIndex + ".png");
						return;
					} catch (Exception e) {
						
						// Couldn't load next splash screen
						if (splashIndex == 3) {
							
							// All splash screens done - remove object
							splash = null;
							System.gc();
							
							// Build the main menu and reset variables
							state = 4;
							buildMainMenu();
							redrawMenu = true;
							redrawMenuBG = true;
							
							playSFX((byte)0, (byte)1);
							return;
						}
					}
				}
			}
		}
		//////////////////////////////////////////////////////////////////////
		// Level complete
		//////////////////////////////////////////////////////////////////////
		else if( state == 31 ) {
			// Recolours the remaining bubbles every frame while this screen is shown.
			randomizeBubbles();
			if (keyPressed) { 
				keyPressed = false;
				
				// Go to the image unlock screen
				state = 71;
				nextState = 32;
				
				// Make sure drawDisc is true so the image is drawn
				drawDisc = true;
				playSFX((byte)1, (byte)1);
			}
		}		
		///////////////////////////////////////////////////////////////////////////////
		// The image unlock screen (one quarter of the image per level)
		///////////////////////////////////////////////////////////////////////////////
		else if( state == 32 ) {
			if( revealStep == 0 ) {
				// Waiting for a quarter to be chosen
				if (keyPressed) { 
					keyPressed = false;
					
					drawDisc = true;
					int next;
					
					// Check for one of the quarter options
					switch ( lastKey ) {
						// In this state keyPressed stores the raw key code, so the number keys
						// arrive here unmapped.
						case Canvas.KEY_NUM1:
							next = 0;
							clearX = 0;
							clearY = 0;
							clearW = 88;
							clearH = 96;
						break;
						case Canvas.KEY_NUM2:
							next = 1;
							clearX = 88;
							clearY = 0;
							clearW = 88;
							clearH = 96;
						break;
						case Canvas.KEY_NUM3:
							next = 2;
							clearX = 0;
							clearY = 96;
							clearW = 88;
							clearH = 96;
						break;
						case Canvas.KEY_NUM4:
							next = 3;
							clearX = 88;
							clearY = 96;
							clearW = 88;
							clearH = 96;
						break;
						default:
							next = -1;
						break;
					}
					
					// Only the key of a still-locked quarter starts the reveal; other keys keep
					// the screen waiting.
					if ( next != -1 && !unlocked[next] ) {
						unlocked[next] = true;
						quartersUncovered++;
						revealStep = 1;
					}						
				}
			} else if ( revealStep == 1 ) {
				// Reveal the chosen quarter
				discReveal = (short)(discReveal + 4);
				
				// The reveal grows 4 px per frame. On reaching clearH it is held there for one
				// frame so the full quarter is drawn, and the next frame ends it. Example: 92, 96
				// (held), then 100 ends it.
				if (discReveal >= clearH) {
					if (discReveal < clearH + 4) {
						discReveal = clearH;
					} else {
						revealStep = 2;
					}
				}
			} else if ( revealStep == 2 && keyPressed ) {
				keyPressed = false;
				
				// Fade to game
				state = 71;
				level++;
				
				// One slide-show image becomes available per four levels cleared, capped at the
				// number of images found; moving on to level index 8 makes two viewable.
				if ((level / 4) > maxUnlocked) {
					maxUnlocked = (byte)(level / 4);
					
					if (maxUnlocked > diskTotal) {
						maxUnlocked = (byte)diskTotal;
					}
				}
				
				// There are 44 levels, matching the level tables. After the last one the level is
				// reset to 0 for saved progress and the end text is shown.
				if( level < 44 ) {
					nextState = 51;
					startLevel();
				} else {
					level = 0;
					nextState = 61;
					wrapText();
				}
				
				saveRecords();
			}
		} 
		///////////////////////////////////////////////////////////////
		// The level intro screen
		///////////////////////////////////////////////////////////////
		else if( state == 51 ) {
			// introStart 0 means not timed yet. The first frame records the start, and play begins
			// 2 s later.
			if (introStart == 0) {
				introStart = System.currentTimeMillis();
			} else {
				if( System.currentTimeMillis() - introStart >= 2000 ) {
					// Reset time
					introStart = 0;
					
					// Skip to game
					state = 21;
					
					// Draw the game right now
					drawBackground = true;
				}
			}
		}
		//////////////////////////////////////////////////////////////////////////////////////////
		// After all 44 levels are complete this screen shows up and we wait for the user input
		//////////////////////////////////////////////////////////////////////////////////////////
		else if( state == 61 ) {
			if (keyPressed) { 
				keyPressed = false;

				try {
					bonusImage = Image.createImage("/bonus.jpg");
					state = 91;
				} catch (IOException e) {
					// No Bonus so go to main menu
					state = 4;
					buildMainMenu();
					redrawMenu = true;
					redrawMenuBG = true;
				}
			}
		} 
		else if (state == 101) {
			if (keyPressed) {	// Go back to the state saved when the game was hidden
				keyPressed = false;
				state = lastState;
			}
		}
	}
	
	/**
	 * Place bubble on insertion point
	 * @param row the row to place it at
	 * @param col the column to place it at
	 */
	private void placeBubble(byte row, byte col) {
		// Ends the flight first so the update loop stops moving this ball.
		launched = false;
		gameData[row * 9 + col] = currentColor;

		/** Check for formations of 3 or more **/
		popGroup(row, col);

		if (bubblesPopped == 0) {	// nothing popped?
			playSFX((byte)5, (byte)1);		// Bounce
			
			// A miss that lands in row 11 reaches the cannon line, so the ball is removed again
			// and the level is lost. Row 11 is also the row tested after a row drop.
			if (row == 11) {
				gameData[row * 9 + col] = -1;
				
				/** Failed - Game over **/
				greyOutBubbles();
				state = 41;
				playSFX((byte)3, (byte)1);
				keyPressed = false;
				return;
			}
		} else {
			// One point per popped bubble and two per dropped one; for example, 4 popped and 3
			// dropped give 10.
			scoreGain = (short)((bubblesPopped * 1) + (extrasPopped * 2));
			animStep = 0;
			
			if( extrasPopped != 0 ) {
				playSFX((byte)7, (byte)1);
			} else {
				playSFX((byte)6, (byte)1);
			}
			
			currentScore += scoreGain;	// How many points scored
			updateScoreBar();
		}

		nextBall();
	}
	
	/**
	 * Pop the group the placed bubble belongs to and drop loose bubbles
	 * @param row the row of the placed bubble
	 * @param col the column of the placed bubble
	 */
	private void popGroup(byte row, byte col) {

		bubblesPopped = 0;

		int baseRow = 0;
		for (int i = 0; i < 15; i++) {
			for (int j = 0; j < 9; j++) {
				visited[baseRow + j] = false;
			}
			baseRow += 9;
		}

		/** Check all surrounding bubbles **/
		findGroup(row, col);

		 /** More than 2 bubbles of the same colour stuck together? **/
		if (bubblesPopped >= 3) {
			int k;
			// Popped cells are emptied before any hold check, so no ball is held through a bubble
			// of the popped group.
			for (byte pop = 0; pop < bubblesPopped; pop++) {
				k = poppedCell[pop];
				gameData[k] = -1;
			}
			
			// attachState is cleared once per shot, not per popped cell, so results found from one
			// popped cell are reused for the others.
			baseRow = 0;
			for (byte i = 0; i < 15; i++) {
				for (int j = 0; j < 9; j++) {
					attachState[baseRow + j] = 0;
				}
				baseRow += 9;
			}
			
			extrasPopped = 0;
			for (byte pop = 0; pop < bubblesPopped; pop++) {
				dropLooseNeighbours(poppedCell[pop]);
			}
			
			animDelay = 0;
			return;
		}
		
		// A group of one or two stays on the board. bubblesPopped is reset so nothing is animated
		// and placeBubble treats the shot as a miss.
		bubblesPopped = 0;
	}
	
	/** Check the neighbours of a popped bubble for balls that lost their hold **/
	private void dropLooseNeighbours(short data) {
		// Only the six neighbours of a popped cell can lose their hold, so the search starts
		// there. Cells already classified from an earlier popped cell (attachState not 0) are
		// skipped.
		byte row = (byte)(data / 9);
		byte col = (byte)(data % 9);
		
		short index;
		
		if (row != 0) {
			index = (short)((row - 1) * 9 + col);
			if (gameData[index] != -1 && attachState[index] == 0) {
				detachBubble(index);
			}
			if (shiftedRow[row]) {
				index = (short)((row - 1) * 9 + col + 1);
				if (col != 8 && gameData[index] != -1 && attachState[index] == 0) {
					detachBubble(index);
				}
			} else { 
				index = (short)((row - 1) * 9 + col - 1);
				if (col != 0 && gameData[index] != -1 && attachState[index] == 0) {
					detachBubble(index);
				}
			}
		}

		if (row != 14) {
			index = (short)((row + 1) * 9 + col);
			if (gameData[index] != -1 && attachState[index] == 0) {
				detachBubble(index);
			}
			
			if (shiftedRow[row]) {
				index = (short)((row + 1) * 9 + col + 1);
				if (col != 8 && gameData[index] != -1 && attachState[index] == 0) {
					detachBubble(index);
				}
			} else { 
				index = (short)((row + 1) * 9 + col - 1);
				if (col != 0 && gameData[index] != -1 && attachState[index] == 0) {
					detachBubble(index);
				}
			}
		}
		
		index = (short)(row * 9 + col - 1);
		if (col != 0 && gameData[index] != -1 && attachState[index] == 0) {
			detachBubble(index);
		}
		
		index = (short)(row * 9 + col + 1);
		if (col != 8 && gameData[index] != -1 && attachState[index] == 0) {
			detachBubble(index);
		}
	}
	
	/**
	 * Find groups of balls of the current colour which are joined together
	 * @param row the row to start at
	 * @param col the column to start at
	 */
	private void findGroup(byte row, byte col) {
		short look = (short)(row * 9 + col);
		
		// Every cell reached is recorded in poppedCell/poppedColor, the start cell included, so
		// bubblesPopped ends as the group size. Recursion depth is at most the group size.
		if (visited[look]) return;	// Visited already
		
		visited[look] = true;
		poppedColor[bubblesPopped] = gameData[look];
		poppedCell[bubblesPopped] = look;
		bubblesPopped++;
		
		if (row != 0) {
			if (gameData[(row - 1) * 9 + col] == currentColor) {
				findGroup((byte)(row - 1), col);
			}
			// Neighbour rule for the offset grid: a shifted row touches columns col and col+1 in
			// the rows above and below, and an unshifted row touches col-1 and col.
			// dropLooseNeighbours, detachBubble and reachesCeiling use the same rule.
			if (shiftedRow[row]) {
				if (col != 8) {
					if (gameData[(row - 1) * 9 + col + 1] == currentColor) {
						findGroup((byte)(row - 1), (byte)(col + 1));
					}
				}
			} else {
				if (col != 0) {
					if (gameData[(row - 1) * 9 + col - 1] == currentColor) {
						findGroup((byte)(row - 1), (byte)(col - 1));
					}
				}
			}
		}
		
		if (row != 14) {
			if (gameData[(row + 1) * 9 + col] == currentColor) {
				findGroup((byte)(row + 1), col);
			}
			if (shiftedRow[row]) {
				if (col != 8) {
					if (gameData[(row + 1) * 9 + col + 1] == currentColor) {
						findGroup((byte)(row + 1), (byte)(col + 1));
					}
				}
			} else {
				if (col != 0) {
					if (gameData[(row + 1) * 9 + col - 1] == currentColor) {
						findGroup((byte)(row + 1), (byte)(col - 1));
					}
				}
			}
		}
		
		if (col != 0) {
			if (gameData[row * 9 + col - 1] == currentColor) {
				findGroup(row, (byte)(col - 1));
			}
		}
		
		if (col != 8) {
			if (gameData[row * 9 + col + 1] == currentColor) {
				findGroup(row, (byte)(col + 1));
			}
		}
	}
	
	/**
	 * Recursive check whether a ball is still attached to the top of the tube;
	 * a loose ball is removed and starts falling
	 * @param data the board index of the ball
	 * @return true if the ball was cut loose
	 */
	private boolean detachBubble(short data) {
		byte row = (byte)(data / 9), col = (byte)(data % 9);
		
		// attachState codes: 0 not checked yet, 1 on the current search path, 2 held by the
		// ceiling, 3 cut loose. Any neighbour that ends as 2 settles this ball at once.
		attachState[data] = 1;		// being checked
		if (row == 0) {
			attachState[data] = 2;	// attached to the ceiling
			return false;
		}
		
		short check = (short)((row - 1) * 9 + col);
		if (gameData[check] != -1) {
			if (attachState[check] == 0) {
				detachBubble(check);
			}
			if (attachState[check] == 2) {
				attachState[data] = 2;
				return false;
			}
		}
		
		if (shiftedRow[row]) {
			check = (short)((row - 1) * 9 + col + 1);
			if (col != 8 && gameData[check] != -1) {
				if (attachState[check] == 0) {
					detachBubble(check);
				}
				if (attachState[check] == 2) {
					attachState[data] = 2;
					return false;
				}
			}
		} else {
			check = (short)((row - 1) * 9 + col - 1);
			if (col != 0 && gameData[check] != -1) {
				if (attachState[check] == 0) {
					detachBubble(check);
				}
				if (attachState[check] == 2) {
					attachState[data] = 2;
					return false;
				}
			}
		}
		
		if (row != 14) {
			check = (short)((row + 1) * 9 + col);
			if (gameData[check] != -1) {
				if (attachState[check] == 0) {
					detachBubble(check);
				}
				if (attachState[check] == 2) {
					attachState[data] = 2;
					return false;
				}
			}
			
			if (shiftedRow[row]) {
				check = (short)((row + 1) * 9 + col + 1);
				if (col != 8 && gameData[check] != -1) {
					if (attachState[check] == 0) {
						detachBubble(check);
					}
					if (attachState[check] == 2) {
						attachState[data] = 2;
						return false;
					}
				}
			} else {
				check = (short)((row + 1) * 9 + col - 1);
				if (col != 0 && gameData[check] != -1) {
					if (attachState[check] == 0) {
						detachBubble(check);
					}
					if (attachState[check] == 2) {
						attachState[data] = 2;
						return false;
					}
				}
			}
		}
		
		check = (short)(row * 9 + col - 1);
		if (col != 0 && gameData[check] != -1) {
			if (attachState[check] == 0) {
				detachBubble(check);
			}
			if (attachState[check] == 2) {
				attachState[data] = 2;
				return false;
			}
		}
		
		check = (short)(row * 9 + col + 1);
		if (col != 8 && gameData[check] != -1) {
			if (attachState[check] == 0) {
				detachBubble(check);
			}
			if (attachState[check] == 2) {
				attachState[data] = 2;
				return false;
			}
		}
		
		// Every direct neighbour is empty, loose or still on the search path (state 1), so none
		// can answer yet. A full search over the board decides instead. visited can be reused here
		// because findGroup has finished with it.
		for (int i = 0; i < 135; i++) {
			visited[i] = false;
		}
		if (reachesCeiling(row, col)) {	// held through a ball that is still being checked
			attachState[data] = 2;
			return false;
		}
		
		// A falling ball starts at its cell's pixel position; for example, row 2, column 4 of an
		// unshifted row gives (92, 70).
		fallColor[extrasPopped] = gameData[data];
		fallX[extrasPopped] = (short)(28 + (col * 16));
		
		if (shiftedRow[row]) {
			fallX[extrasPopped] = (short)(fallX[extrasPopped] + 8);
		}
		fallY[extrasPopped] = (short)(44 + (row * 13));
		gameData[data] = -1;	// cut free
		attachState[data] = 3;	// falling
		extrasPopped++;
		return true;
	}
	
	/**
	 * Search the balls on the board for a way from a ball to the top of the tube
	 * @param row the row of the ball
	 * @param col the column of the ball
	 * @return true if the ball is held by the ceiling
	 */
	private boolean reachesCeiling(int row, int col) {
		// Depth-first search through any non-empty cell. Balls already cut loose hold -1 and are
		// not crossed. Out-of-range, empty or visited cells end a path.
		if (row < 0 || row > 14 || col < 0 || col > 8 || gameData[row * 9 + col] == -1 || visited[row * 9 + col]) {
			return false;
		}
		visited[row * 9 + col] = true;
		// Both diagonal neighbours, above and below, use this one column. A column of -1 or 9 is
		// rejected by the range test.
		int side = shiftedRow[row] ? col + 1 : col - 1;	// column of the diagonal neighbours
		return row == 0 || reachesCeiling(row - 1, col) || reachesCeiling(row - 1, side)
				|| reachesCeiling(row + 1, col) || reachesCeiling(row + 1, side)
				|| reachesCeiling(row, col - 1) || reachesCeiling(row, col + 1);
	}
	
	/** Move all rows of balls down one bubble **/
	private void shiftDownOneRow() {
		// Copies rows 0..11 (108 cells) into rows 1..12. System.arraycopy handles the overlapping
		// range as if through a temporary copy. Row 0 keeps its old cells until they are
		// overwritten below.
		System.arraycopy(gameData, 0, gameData, 9, 108);
	
		int newBalls = 0;
		
		// The copied rows keep their shape only if every parity flag flips afterwards, so the new
		// row 0 gets the opposite shift of the old one. An old unshifted row 0 means the new top
		// row is shifted and, like every shifted row, leaves column 8 empty.
		if (shiftedRow[0]) {		
			newBalls = 9;
		} else {		
			newBalls = 8;
			gameData[8] = -1;
		}
		
		for (byte col = 0; col < newBalls; col++) {
			gameData[col] = randomColor();
		}
		
		/** switch row between odd and even **/
		for (byte i = 0; i < 15; i++) {
			shiftedRow[i] = !shiftedRow[i];
		}
	}
	
	/**
	 * Update the score bar after points were scored
	 */
	private void updateScoreBar() {
		int totalSize = levelTargets[level];	// score needed for this level
		// The bar runs from y 177 (empty) to y 53 (full), 124 px. Example: with target 15 and
		// score 6, the top is 177 - 744 / 15 = 128. Scores past the target are held at the top.
		barTarget = (short)((177) - (currentScore * 124 / totalSize));
		
		if( barTarget < 53 ) {
			barTarget = 53;
		}
		// barLevel still holds the previous top here, so this is the growth from the last shot.
		barGrowth = (short)(barLevel - barTarget);
		timer = System.currentTimeMillis();
	}
	
	/** Handle a key press on a menu screen **/
	private void handleMenuInput() {
		
		int keyCode = lastKey;
		
		switch (state) {
			case 0:	// main menu
			case 4:	// main menu
			case 11: // pause menu
				switch( keyCode ) {
					case -7:
					case -6:
					case Canvas.FIRE:
						redrawMenuBG = true;
						
						// Activate the menu option
						activateMenuItem();
						break;
					case Canvas.LEFT:
						/** Move pointer **/	
						if (menuIndex == 0) {
							// Left and right wrap around the menu.
							menuIndex = menuItems.length - 1;
						} else {
							menuIndex--;
						}
						redrawMenuBG = true;
						redrawMenu = true;
						break;
					case Canvas.RIGHT:
						/** Move pointer **/
						menuIndex = ((menuIndex + 1) % menuItems.length);
						redrawMenuBG = true;
						redrawMenu = true;
						break;
				}
			break;
			case 1:	// text scroll from main menu
			case 2:	// second text scroll from main menu
			case 12: // text scroll from pause menu
				switch (keyCode) {
					case -7:
						/** Back to previous menu **/
						clearText();
						
						if (state == 12) {	// pause
							state = 11;
							drawBackground = true;
						} else {	// main menu
							state = 0; // previous screen
							redrawMenuBG = true;
						}
						
						redrawMenu = true;
					break;
					case Canvas.UP:
						/** Show text as user scrolls up **/
						if (scrollOffset != 0) {
							scrollOffset--;
						}	
						
						redrawMenu = true;
					break;
					// No upper limit here; drawText pulls the offset back.
					case Canvas.DOWN:
						/** Show text as user scrolls down **/
						scrollOffset++;
						redrawMenu = true;
					break;
				}
			break;
		}
	}
	
	/**
	 * Activate the menu item at the set index (pressed the action button for the selected item)
	 */
	private void activateMenuItem() {
		switch (menuItems[menuIndex]) {
			case 0:	// start from the first level
								
				level = 0;
				startLevel();	// Set up the new game
				
				// Build the pause menu and fade in new scene
				buildPauseMenu();
				
				// Fade to level intro
				fadeHeight = 0;
				state = 71;
				nextState = 51;
			break;
			
			case 1:	// continue from the saved level
								
				// Set up the new game
				startLevel();
				
				// Build the pause menu and fade in new scene
				buildPauseMenu();
				
				// Fade to level intro
				state = 71;
				nextState = 51;
			break;
			
			case 2:
				soundOn = !soundOn;
				if(soundOn) {
					if (state == 0) {	// main menu only
						playSFX((byte)0, (byte)1);
					}
				} else {	// Turned off so stop the current sound
					// The game loop carries out the stop.
					releaseSound = 1;
				}
				redrawMenu = true;
			break;
			
			case 3:
				musicOn = !musicOn;
				redrawMenu = true;
			break;
			
			case 4:
				// Opened from the pause menu, the text returns there (state 12); otherwise it
				// returns to the main menu.
				if (state != 0 && state != 4) {	// pause menu
					state = 12;
				} else {
					state = 1;
				}
				// state is set first because wrapText picks the text by state.
				wrapText();
				redrawMenu = true;
			break;
			
			case 6:	// exit
				releaseResources();
				break;
			
			case 10:	// continue
				drawBackground = true;
				// This is the second half of the pause toggle. It turns the stored pause start
				// back into total paused milliseconds.
				totalPauseTime = System.currentTimeMillis() - totalPauseTime;
				state = 21;
			break;
			
			case 17:
				state = 2;
				wrapText();
				redrawMenu = true;
			break;

			case 19:	// slide show of unlocked images
				// Load first image (0.jpg)
				if (maxUnlocked >= 1) {
					try {
						imgSlide = Image.createImage("/0.jpg");
						slideIndex = 0;
					} catch ( Exception e ) { 
						System.out.println("TEXT SLIDE SHOW exc");
						e.printStackTrace();
					}
				}
				
				state = 111;
				drawSlide = true;
			break;
			
			case 21:	// main menu
				state = 4;
				buildMainMenu();
				redrawMenu = true;
				redrawMenuBG = true;
			break;
		}
	}

	/**
	 * Build main menu options depending on the state of the game
	 */
	private void buildMainMenu() {
		// With saved progress the menu starts on continue (item 1). Item ids are indexes into
		// text[] and are handled by activateMenuItem.
		if (level != 0) {
			menuItems = new byte[8];	
			menuItems[1] = 0;
			menuItems[0] = 1;
			menuItems[2] = 19;
			menuItems[3] = 2;
			menuItems[4] = 3;
			menuItems[5] = 4;
			menuItems[6] = 17;
			menuItems[7] = 6;
		} else {
			menuItems = new byte[7];	
			menuItems[0] = 0;
			menuItems[1] = 19;
			menuItems[2] = 2;
			menuItems[3] = 3;
			menuItems[4] = 4;
			menuItems[5] = 17;
			menuItems[6] = 6;
		}
		menuIndex = 0;
	}
	
	/**
	 * Build the pause menu
	 */
	private void buildPauseMenu() {	
		menuItems = new byte[5];			
		
		menuItems[0] = 10;					// continue
		menuItems[1] = 2;
		menuItems[2] = 3;
		menuItems[3] = 4;
		menuItems[4] = 21;					// main menu
		
		menuIndex = 0;
	}
	
	/**
	 * Split up a string of text into an array of lines 
	 */
	private void wrapText() {		
		// Room for at most 250 lines.
		wrappedLines = new String[250];
		lineCount = 0;

		String input = null;
		// The source text depends on state, so callers set state first: 1 or 12 select text 5, 2
		// selects text 18, and any other state (the end screen) selects text 16.
		if (state == 1 || state == 12) {
			input = text[5];
		} else if (state == 2) {
			input = text[18];
		} else {
			input = text[16];
		}
		
		String tmp = "";

		int lineStart = 0;
		int lastBreak = -1;
		
		do
		{
			// Words are separated by single spaces. A candidate line runs from lineStart to the
			// next space after the last accepted break.
			int space = input.indexOf(" ", lastBreak + 1);
			
			if (space == -1) {
				break;
			}
			String line = input.substring(lineStart, space);
			
			int lineWidth = font12.stringWidth(line);
			
			// Lines may be up to 140 px wide in the small bold font.
			boolean fits = lineWidth <= 140;
			
			// A '#' word forces a line break. The current line is stored, and the '#' and the
			// space after it are skipped.
			if (fits && input.charAt(space + 1) == '#')	{	// next word is new line character
				wrappedLines[lineCount++] = line;
				lastBreak = space + 1;
				lineStart = lastBreak + 1;
				tmp = "";
			} else if (fits)	{	// add word to line
				tmp = line;
				lastBreak = space;
			} else {
				// The word did not fit, so the line is stored without it and restarts at that
				// word. lastBreak is unchanged, so the same space is found again and measured
				// against the new line.
				wrappedLines[lineCount++] = tmp;
				tmp = "";
				lineStart = (lastBreak + 1);
			}		
		}while( true );
		
		scrollOffset = 0;
	}
	
	/**
	 * remove current game text
	 */
	private void clearText() {
		wrappedLines = null;
		System.gc();	// tell virtual machine to do garbage collection
	}
	
	/**
	 * Draw text with a border around it
	 * 
	 * @param str the string to draw
	 * @param x the x position
	 * @param y the y position
	 * @param location the anchor
	 * @param g the graphics to draw to
	 */
	private void shadowText(String str, int x, int y, int location, Graphics g) {
		g.setFont(font12);
		//shadow
		g.setColor(0x0080ff);		// shadow color
		g.drawString(str, x - 1, y, location);
		g.drawString(str, x + 1, y, location);
		g.drawString(str, x, y - 1, location);
		g.drawString(str, x, y + 1, location);
		
		//draw font
		g.setColor(0xffffff);		// main color
		g.drawString(str, x, y, location);
	}		
	
	
	/**
	 * The preview ball becomes the loaded one, and the flight origin returns to the cannon pivot.
	 */
	private void nextBall() {
		currentColor = nextColor;
		nextColor = randomColor();
		
		actorX = 100;
		actorY = 204;
		ballX = (short)(actorX - 8);
		ballY = (short)(actorY - 8);
		
		flightDistance = 0;
	}
	
	/** Initiate the level **/
	private void startLevel() {
		
		/** Initialize the ball **/
		actorX = 100;
		actorY = 204;
		ballX = (short)(actorX - 8);
		ballY = (short)(actorY - 8);
		flightDistance = 0;
		angle = 90;
		pointX = 100;
		pointY = 179;
		pointX2 = 97;
		pointY2 = 185;
		pointX3 = 103;
		pointY3 = 185;
		pointX4 = 100;
		pointY4 = 219;
		keyRepeated = false;
		currentScore = 0;
		barLevel = 177;
		barTarget = 177;
		barGrowth = 0;
		
		// Every fourth level starts a new image to unlock
		if (level % 4 == 0) {
			// Quarters are reset only when a new image begins; on other levels the quarters opened
			// earlier stay open.
			for (byte quarter = 0; quarter < 4; quarter++) {
				unlocked[quarter] = false;
			}
		}
		
		revealStep = 0;
		discReveal = 0;
		shift = 0;
		
		try {
			// Load the image to unlock
			if (level % 4 == 0 || imgDisc == null) {
				imgDisc = null;
				System.gc();
				// Every four levels use the next image, wrapping after diskTotal; level 9 with 3
				// images loads /2.jpg.
				imgDisc = Image.createImage("/" + ((level / 4) % diskTotal) + ".jpg");
			}
		} catch( Exception e ) {
			System.out.println("discover image exc " + e.toString());
			e.printStackTrace();
		}
		
		/** Number of filled rows for this level **/
		int filledRows = levelRows[level];
		
		/** Random rows of balls, the last column of shifted rows stays empty **/
		int rowStart = 0;
		for (short row = 0; row < filledRows; row++) {
			for (short col = 0; col < 9; col++) {
				// Shifted rows have eight places; column 8 stays empty.
				if (shiftedRow[row] && col == 8) {
					gameData[rowStart + col] = -1;
				} else {
					gameData[rowStart + col] = randomColor();
				}
			}
			rowStart += 9;
		}
		
		for (short row = (short)filledRows; row < 15; row++) {
			for (short col = 0; col < 9; col++) {
				gameData[rowStart + col] = -1;
			}		
			rowStart += 9;
		}
		
		animStep = 0;
		scoreInc = 0;
		currentColor = randomColor();
		nextColor = randomColor();
		launched = false;
		canShoot = true;
		drawBackground = true;
		totalPauseTime = 0;
		rowTimerStart = System.currentTimeMillis();	// to check for cannon overrun every specific amount of time
		introStart = 0;
	}
	
	private byte randomColor() {
		// The remainder is taken before Math.abs, so the result is 0..4 even for
		// Integer.MIN_VALUE.
		return (byte) Math.abs(rnd.nextInt() % 5);
	}
	
	/**
	 * Load the sound settings and last levels played and reached
	 */
	private void loadRecords() {
		byte[] recData1 = new byte[1];
		byte[] recData2 = new byte[1];
		byte[] recData3 = new byte[1];			// last level played
		byte[] recData4 = new byte[1];			// unlocked image count
		byte[] recData5 = new byte[4];			// unlocked quarters
		
		try {
			// Create record store
			rec = RecordStore.openRecordStore("bubblesRecordStore", true);
			
			// Check for previous settings
			int numRecs = rec.getNumRecords();
			int nextID = rec.getNextRecordID();
			
			// Settings are four one-byte records (sound, music, level, unlocked image count) and a
			// four-byte record of unlocked quarters, added in that order. Their IDs are taken as
			// the last five below getNextRecordID. Any other record count resets everything to
			// defaults.
			if (numRecs == 5) {
				recData1 = rec.getRecord(nextID - 5);
				soundOn = recData1[0] == 1;
				
				recData1 = rec.getRecord(nextID - 4);
				musicOn = recData1[0] == 1;
				
				// Get the level the player was on
				recData1 = rec.getRecord(nextID - 3);
				level = recData1[0];
				
				recData1 = rec.getRecord(nextID - 2);
				maxUnlocked = recData1[0];
				
				recData1 = rec.getRecord(nextID - 1);
				
				for (byte quarter = 0; quarter < 4; quarter++) {
					unlocked[quarter] = recData1[quarter] == 1;
				}
			} else {
				// First run or records missing
				soundOn = true;
				musicOn = true;
				level = 0;
				maxUnlocked = 0;
				
				for (byte quarter = 0; quarter < 4; quarter++) {
					unlocked[quarter] = false;
				}
				
				// Convert values
				recData1[0] = 1;
				recData2[0] = 1;
				recData3[0] = 0;
				recData4[0] = 0;
				
				for (byte quarter = 0; quarter < 4; quarter++) {
					recData5[quarter] = 0;
				}
			
				// Remove any old records
				int delId = 1;
				// Deletes every ID below the next one so the five new records are the last ones
				// added; IDs already gone are skipped.
				while (delId < nextID) {
					try {
						rec.deleteRecord(delId);
					} catch (InvalidRecordIDException e) { 
						// Do nothing - record already gone
					}
					delId++;
				}
					
				// Add the records	
				rec.addRecord(recData1, 0, recData1.length);
				rec.addRecord(recData2, 0, recData2.length);
				rec.addRecord(recData3, 0, recData3.length);
				rec.addRecord(recData4, 0, recData4.length);
				rec.addRecord(recData5, 0, recData5.length);
			}
			
			// Close record store
			rec.closeRecordStore();
		} catch(RecordStoreException rse) {
			rse.printStackTrace();
		}
	}

	/**
	 * Save the settings and progress
	 */
	private void saveRecords() {	
		byte[] recData1 = new byte[1];
		byte[] recData2 = new byte[1];
		byte[] recData3 = new byte[1];			// last level played
		byte[] recData4 = new byte[1];	
		byte[] recData5 = new byte[4];			// unlocked quarters
		
		// Change values to save
		recData1[0] = (soundOn) ? (byte)(1) : (byte)(0);
		recData2[0] = (musicOn) ? (byte)(1) : (byte)(0);
		recData3[0] = level;
		recData4[0] = maxUnlocked;
		
		for (byte quarter = 0; quarter < 4; quarter++) {
			recData5[quarter] = (unlocked[quarter]) ? (byte)(1) : (byte)(0);
		}
			
		try {
			// Open record store
			rec = RecordStore.openRecordStore("bubblesRecordStore", true);
				
			// Overwrites the records loadRecords read or created, again relying on them being the
			// last five IDs.
			int nextID = rec.getNextRecordID();
			
			// Overwrite the records
			rec.setRecord(nextID - 5, recData1, 0, recData1.length);
			rec.setRecord(nextID - 4, recData2, 0, recData2.length);
			rec.setRecord(nextID - 3, recData3, 0, recData3.length);
			rec.setRecord(nextID - 2, recData4, 0, recData4.length);
			rec.setRecord(nextID - 1, recData5, 0, recData5.length);
			
			// Close record store
			rec.closeRecordStore();
		} catch(RecordStoreException rse) {
			rse.printStackTrace();
		}
	}
	
	/**
	 * Load all of the images used in game play
	 */
	private void loadImages() {
		int max = 5;
		imgBall = new Image[max + 1];
		imgBallExplodes = new Image[max + 1];
		try {
			for (int i = 0; i < max; i++) {
				imgBall[i] = Image.createImage("/b" + i + ".png");
				imgBallExplodes[i] = Image.createImage("/e" + i + ".png");
			}
			// Index 5 is the grey bubble used after a lost level. It has no explosion image, and
			// findGroup only collects the shot's colour (0..4).
			imgBall[max] = Image.createImage("/b5.png");
			img_tube = Image.createImage("/tube.png");
			img_border = Image.createImage("/border.png");
			imgLiquidTop = Image.createImage("/liquidtop.png");
			imgBackground = Image.createImage("/back.png");
			imgDigits = Image.createImage("/digits.png");
			cannonImage = Image.createImage("/c.png");
			imgTitle = Image.createImage("/title.jpg");
		} catch(IOException e) {
			System.out.println("load pics error");
			e.printStackTrace();
		}
		
		System.out.println("load Image done");
	}
	
	/**
	 * Load and parse the text file t.txt
	 */
	public void loadStr() {
		try {
			// Create stream used to read the text file
			InputStream is = getClass().getResourceAsStream("/t.txt");
			
			String s;
			
			// Skip the first line
			s = readLine(is);
			
			// Parse next line for number of strings
			s = readLine(is);
			// t.txt layout: an ignored first line, the number of strings, the text height (0 means
			// the font height), then one string per line. text[] indices are positions in this
			// list.
			int texts = Integer.parseInt(s);
			
			// Parse next line for string height
			s = readLine(is);
			textHeight = Byte.parseByte(s);
			
			// Use the font height if none is given
			if (textHeight == 0) {
				textHeight = font12.getHeight();
			}
			
			// Parse each line after
			this.text = new String[texts];
			for (int i = 0; i < texts; i++) {
				this.text[i] = readLine(is);
			}
			
			// Close the stream
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Read one line of text from the InputStream
	 * @param input
	 * 
	 * @return null if no more data, or the line read
	 */
	public String readLine(InputStream input) throws IOException {	
		ByteArrayOutputStream bout;
		
		try{
			bout = new ByteArrayOutputStream();
			
			byte[] temp = null;
			
			int x = 0;
			
			// Read each character
			while((x = input.read()) != -1) { 
				// Reads bytes up to '\n'; every '\r' is dropped, so CR LF line ends read the same
				// as LF.
				if (x == '\n') {	// line feed (unix)
					break;
				}
				if (x != '\r') {	// carriage return (mac/dos)
					bout.write(x);
				}
			}
			
			// Close the byte writer
			bout.close();
			
			// Convert text to String
			temp = bout.toByteArray();
			
			String tmp = null;
			// Separates an empty line ("") from the end of the stream (null).
			if (temp.length > 0) {
				tmp = decodeUtf(temp);
			} else {
				if (x != -1) {
					tmp = "";
				} else {
					tmp = null;
				}
			}	
			
			temp = null;
			bout = null;
			
			return tmp;
		} catch (Exception e) {
			System.out.println("2 " + e.toString());
		}
		
		return "x";
	}

	public static String decodeUtf(byte[] b) {
		if (b == null){
			return null;
		}

		try {
			// Prefix the length so the bytes can be read as modified UTF-8
			byte[] nb = new byte[b.length + 2];
			// readUTF expects a two-byte big-endian length first, so a line can hold at most 65535
			// bytes, read as modified UTF-8.
			nb[0] = (byte) (b.length >>> 8);
			nb[1] = (byte) (b.length);
			System.arraycopy(b, 0, nb, 2, b.length);
			ByteArrayInputStream bin = new ByteArrayInputStream(nb);
			DataInputStream in = new DataInputStream(bin);
			return in.readUTF();
		} catch (Exception ex) {
			System.out.println("Bad UTF8 string ");
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Progress is saved before the arrays and images are released.
	 */
	private void releaseResources() {
		saveRecords();

		// Clear all of our members that hold down on memory
		gameData = null;

		shiftedRow = null;

		visited = null;
		poppedCell = null;
		poppedColor = null;

		attachState = null;
		fallColor = null;
		fallX = null;
		fallY = null;
		unlocked = null;
		shiftedRow = null;
		img_tube = null;
		img_border = null;
		imgLiquidTop = null;
		imgTitle = null;
		imgBackground = null;
		imgDisc = null;
		imgSlide = null;
		bonusImage = null;
		imgDigits = null;
		cannonImage = null;
		
		// nullify the balls
		for (byte count = 0; count < imgBall.length; count++) {
			imgBall[count] = null;
		}
		imgBall=null;
		
		for (byte count = 0; count < imgBallExplodes.length; count++) {
			imgBallExplodes[count] = null;
		}
		imgBallExplodes = null;
		
		for (byte count = 0; count < player.length; count++) {
			player[count] = null;
		}
		player = null;
		sndMusic = null;

		// Run through the garbage collector
		System.gc();
		
		game.showEndAd();
	}
	
	private void setKey(int kcode) {
        lastKeyCode = kcode;
    }
	
	/** Event fired when a key is pressed **/
	public void keyPressed(int keyCode) {
		// Keys are ignored during fades, splash screens and the level intro.
		if (state == 81 || state == 71 || state == 121 || state == 51) { return; }
			/*
			 * Soft keys have the codes -6 (left) and -7 (right)
			 */
			
			setKey(keyCode);
			
			lastKeyCode = keyCode;
			
			keyPressed = true;
			keyReleased = false;
			lastActionTimer = System.currentTimeMillis();
			
			// The raw code is kept so KEY_NUM1 to KEY_NUM4 pick quarters. Elsewhere the number
			// keys 2, 4, 5, 6 and 8 map to game actions.
			if (state == 32) {
				// Raw key code for the number keys
				lastKey = keyCode;
				return;
			}
			
			switch(keyCode) {
				case -7:				
					lastKey = -7;
					break;
					
				case -6:
					lastKey = -6;
					break;
					
				case Canvas.KEY_NUM0:
					lastKey = keyCode;
					break;
				case Canvas.KEY_NUM2:
					lastKey = Canvas.UP;
					break;
				case Canvas.KEY_NUM8:
					lastKey = Canvas.DOWN;
					break;
				case Canvas.KEY_NUM4:
					lastKey = Canvas.LEFT;
					break;
				case Canvas.KEY_NUM6:
					lastKey = Canvas.RIGHT;
					break;
				case Canvas.KEY_NUM5:
					lastKey = Canvas.FIRE;
					break;
					
				default: 
					lastKey = getGameAction(keyCode);
					break;
			}
				
			// Update immediately any GUI changes from inputting a key
			repaint();
		
	}
	
	/** Event fired when a key is released **/
	public void keyReleased(int keyCode) {
		keyReleased = true;
	}
	
	/** Event fired when a key is repeated **/
	public void keyRepeated( int keyCode ) {
	}
	
	/**
	 * Resume the saved state when the canvas is shown again
	 */
	protected void showNotify() {
		redrawMenuBG = true;
		drawSlide = true;
		redrawMenu = true;
		drawDisc = true;
		drawBackground = true;
		
		// lastState is the pause menu if play was interrupted, otherwise the state saved by
		// hideNotify.
		keyPressed = false;
		
		// Let's now resume the game
		state = lastState;
	}
	
	/**
	 * Pause when the canvas is hidden (for example by an incoming call)
	 */
	protected void hideNotify() {	
		keyPressed = false;
		redrawMenuBG = true;
		drawSlide = true;
		redrawMenu = true;
		drawDisc = true;
		drawBackground = true;
		// Hiding during play opens the pause menu, which showNotify then returns to. Other states
		// are parked in 101 and restored on show; a second hide keeps the first saved state.
		if (state == 21) {
			// Same pause toggle as the pause key, so the row timer leaves out the time the canvas
			// is hidden. The matching resume is the pause menu's continue item.
			totalPauseTime = System.currentTimeMillis() - totalPauseTime;
			redrawMenu = true;
			lastState = 11;
			state = 11;	
		} else {
			if (state == 101) {
				return;
			} else {
				lastState = state;
				state = 101;
			}
		}
	}
	
	/**
	 * Give every bubble in the upper twelve rows a random colour
	 */
	private void randomizeBubbles() {
		int rowStart = 0;	
		int k;
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 9; j++) {
				k = rowStart + j;
				if (gameData[k] == -1) {
					continue;
				}
			
				gameData[k] = randomColor();			
			}
			rowStart += 9;
		}
	}
	
	/**
	 * Load all sound clips
	 */
	private void loadSounds() {
		String mimeType = "audio/midi";
		
		// Initiate the player
		player = new Player[8];
		try {
			InputStream is = getClass().getResourceAsStream("/0.mid");
			player[0] = Manager.createPlayer(is, mimeType);
			
			is = getClass().getResourceAsStream("/1.mid");
			player[1] = Manager.createPlayer(is, mimeType);
			
			is = getClass().getResourceAsStream("/2.mid");
			player[2] = Manager.createPlayer(is, mimeType);
			
			is = getClass().getResourceAsStream("/3.mid");
			player[3] = Manager.createPlayer(is, mimeType);
			
			// Bubble Shoot
			is = getClass().getResourceAsStream("/4.mid");
			player[4] = Manager.createPlayer(is, mimeType);
			
			// Bubble bounce
			is = getClass().getResourceAsStream("/5.mid");
			player[5] = Manager.createPlayer(is, mimeType);
			
			// Bubble group popped
			is = getClass().getResourceAsStream("/6.mid");
			player[6] = Manager.createPlayer(is, mimeType);
			
			// Bubble group popped with falling balls
			is = getClass().getResourceAsStream("/7.mid");
			player[7] = Manager.createPlayer(is, mimeType);
			
			is = null;
			System.gc();
		} catch (Exception e) {
			System.out.println("loadSounds exc!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Request a sound; it is played by the game loop
	 * @param effect
	 * @param loops
	 */
	public void playSFX(byte effect, byte loops) {
		System.out.println("1");
		// Only the latest request per frame is kept; the game loop plays it after painting.
		pendingSound = effect;
		pendingLoops = loops;
	}
	
	/** Play the requested sound **/
	public void playSFX() {
		
		byte effect = pendingSound;
		byte loops = pendingLoops;
		if (player == null) {
			return;
		}
		
		// Check whether this kind of sound is switched off
		if (effect <= 3) {
			// Effects 0..3 follow the sound setting and 4..7 the music setting.
			if (!soundOn) return;
		} else {
			if (!musicOn) return;
		}
		
		System.out.println("2");
		// Stop current sound now
		stopPlaying();

		try {
			System.out.println("3");
			player[effect].prefetch();
			player[effect].setLoopCount( loops );
			player[effect].start();
		} catch( Exception e ) { 
		}
		
		// Set current
		currentSound = effect;
	}
	
	/** Stop audio player immediately **/
	public void stopPlaying() {
		
		if (player == null) {
			return;
		}
		
		if (currentSound == -1) {
			return;
		}
		
		try {
			int index = currentSound;
			// deallocate releases the player's resources; playSFX prefetches again before the next
			// start.
			player[index].stop();
			player[index].deallocate();
		} catch (Exception e) { 
		}
	}
	
	/**
	 * Draw a digit with x and y location
	 * @param digit 0-9, or -1 for the sign glyph
	 * @param x
	 * @param y
	 * @param g
	 */
	private void drawDigit(byte digit, short x, short y, Graphics g) {
		// Clip to one glyph and shift the strip left by its offset; for example, digit 3 shows the
		// 8 px starting at x 32.
		g.setClip( x, y, digitWidth[digit + 1], 10);
		g.drawImage(imgDigits, x - digitX[digit + 1], y, Graphics.TOP | Graphics.LEFT);
		g.setClip( 0, 0, 176, 220 );
	}
	
	public boolean resourceExists(String resourcePath)
	{
		boolean result = true;
		try{
			// getResourceAsStream returns null for a missing resource, and the resulting exception
			// reports false.
			getClass().getResourceAsStream(resourcePath).close();
		}catch(Exception e){ result=false; }
		
		return result;
	}	
	
	private void drawText(String str, Graphics g) {
		// Draw the text table
		drawTable(g, 5, 45, 166, textHeight * 3);
		
		// Draw text string inside table
		shadowText(str, 85, 45 + textHeight , Graphics.TOP | Graphics.HCENTER, g);
	}
	
	/**
	 * Draw the wrapped text lines with scroll arrows
	 */
	private void drawText(Graphics g) {
		// Number of lines that fit in 176 px at textHeight + 5 each; for example, 10 lines for a
		// height of 12.
		byte visibleLines = (byte)(176 / (textHeight + 5));
		if (lineCount < visibleLines) {
			visibleLines = (byte)lineCount;
		}
		// The down key increments scrollOffset without a limit. Here it is pulled back one step
		// per paint once the last line is already visible.
		if (scrollOffset + visibleLines > lineCount) {
			scrollOffset--;
		}
		
		clearImageScreen(g);
		
		int y = 27;
		for (int i = 0; i < visibleLines; i++) {
			shadowText(wrappedLines[scrollOffset + i], 22, y, Graphics.TOP | Graphics.LEFT, g);
			y += textHeight + 5;
		}
		
		int ax = 88;
		
		// Down arrow if more lines follow
		if (scrollOffset + visibleLines < lineCount) {
			g.drawLine(ax, 218, ax + 1, 218);
			g.drawLine(ax - 1, 217, ax + 2, 217);
			g.drawLine(ax - 1, 216, ax + 2, 216);
			g.drawLine(ax - 2, 215, ax + 3, 215);
			g.drawLine(ax - 2, 214, ax + 3, 214);
			g.drawLine(ax - 3, 213, ax + 4, 213);
			g.drawLine(ax - 3, 212, ax + 4, 212);
		}
		
		// Up arrow if scrolled down
		if (scrollOffset != 0) {
			g.drawLine(ax, 1, ax + 1, 1);
			g.drawLine(ax - 1, 2, ax + 2, 2);
			g.drawLine(ax - 1, 3, ax + 2, 3);
			g.drawLine(ax - 2, 4, ax + 3, 4);
			g.drawLine(ax - 2, 5, ax + 3, 5);
			g.drawLine(ax - 3, 6, ax + 4, 6);
			g.drawLine(ax - 3, 7, ax + 4, 7);
		}
		
		if (state <= 20) {
			shadowText(text[22], 171, 217, Graphics.BOTTOM | Graphics.RIGHT, g);
		}
	}
	
	private void drawBottomText(String str, Graphics g) {
		// Clip bottom
		g.setClip( 0, 220 - 28, 176, 28 );
		
		// Draw the text table
		drawTable(g, 0, 220 - 28, 176, 28);
		
		// Draw text string inside table
		shadowText(str, 88, 220 - 14 - (textHeight / 2) , Graphics.TOP | Graphics.HCENTER, g);
		
		// Remove clipping
		g.setClip( 0, 0, 176, 220 );
	}
	
	/**
	 * Draws a framed box on the screen
	 * @param gFrame the Graphics object to draw with
	 * @param iDestX x location to draw at
	 * @param iDestY y location to draw at
	 * @param iWidth width in pixels
	 * @param iHeight height in pixels
	 */
	public void drawTable(Graphics gFrame, int iDestX, int iDestY, int iWidth, int iHeight) {
		final int ciTileSize = 13;
		
		// A box is at least two 13 px corner tiles tall. A shorter box grows upward so its bottom
		// edge stays put.
		if( iHeight < (ciTileSize * 2) ) {
			iDestY -= (ciTileSize * 2) - iHeight;
			iHeight = ciTileSize * 2;
		}
				
		// Fill color
		gFrame.setColor( 0x884455 );	
		
		gFrame.fillRect( iDestX + 3, iDestY + 3, iWidth - 6, iHeight - 6);
		
		// Top and bot borders
		gFrame.setColor( 0x77bbdd );	
		gFrame.drawLine( iDestX + ciTileSize, iDestY, iDestX + iWidth - 6, iDestY);
		gFrame.drawLine( iDestX + ciTileSize, iDestY + 2, iDestX + iWidth - 6, iDestY + 2);
		gFrame.drawLine( iDestX + ciTileSize, iDestY + iHeight - 1, iDestX + iWidth - 6, iDestY + iHeight - 1);
		gFrame.drawLine( iDestX + ciTileSize, iDestY + iHeight - 3, iDestX + iWidth - 6, iDestY + iHeight - 3);	
		
		// Left and right borders
		gFrame.drawLine( iDestX, iDestY + ciTileSize, iDestX, iDestY + iHeight - 6);
		gFrame.drawLine( iDestX + 2, iDestY + ciTileSize, iDestX + 2, iDestY + iHeight - 6);
		gFrame.drawLine( iDestX + iWidth - 1, iDestY + ciTileSize, iDestX + iWidth - 1, iDestY + iHeight - 6 );
		gFrame.drawLine( iDestX + iWidth - 3, iDestY + ciTileSize, iDestX + iWidth - 3, iDestY + iHeight - 6 );
		
		// Brighter borders
		gFrame.setColor( 255,255,255 );
		
		// Top and bot borders (highlights)
		gFrame.drawLine( iDestX + ciTileSize, iDestY + 1, iDestX + iWidth - 6, iDestY + 1);	
		gFrame.drawLine( iDestX + ciTileSize, iDestY + iHeight - 2, iDestX + iWidth - 6, iDestY + iHeight - 2);	
		
		// Left and right borders (highlights)
		gFrame.drawLine( iDestX + 1, iDestY + ciTileSize, iDestX + 1, iDestY + iHeight - 6 );
		gFrame.drawLine( iDestX + iWidth - 2, iDestY + ciTileSize, iDestX + iWidth - 2, iDestY + iHeight - 6 );
		
		// Draw four corners from the border image
		gFrame.setClip(iDestX, iDestY, ciTileSize, ciTileSize);
		gFrame.drawImage(img_border, iDestX, iDestY, Graphics.TOP | Graphics.LEFT);

		// The border image holds the four corners in a 2 x 2 layout of 13 px tiles. Right and
		// bottom corners are drawn one tile further left or up so their part of the image falls
		// inside the clip.
		gFrame.setClip(iDestX + iWidth - ciTileSize, iDestY, ciTileSize, ciTileSize);
		gFrame.drawImage(img_border, iDestX + iWidth - ciTileSize - ciTileSize, iDestY, Graphics.TOP | Graphics.LEFT);
	
		gFrame.setClip(iDestX, iDestY + iHeight - ciTileSize, ciTileSize, ciTileSize);
		gFrame.drawImage(img_border, iDestX, iDestY + iHeight - ciTileSize - ciTileSize, Graphics.TOP | Graphics.LEFT);
	
		gFrame.setClip(iDestX + iWidth - ciTileSize, iDestY + iHeight - ciTileSize, ciTileSize, ciTileSize);
		gFrame.drawImage(img_border, iDestX + iWidth - ciTileSize - ciTileSize, iDestY + iHeight - ciTileSize - ciTileSize, Graphics.TOP | Graphics.LEFT);
		
		// Reset to full screen
		gFrame.setClip(0,0,176, 220);
	}
}
