/*
 * Draws every screen of the bubble tower-defence game on one Android view, and turns touches, Back
 * key presses and trackball motion into calls on the app object mApp and its engine. onDraw
 * chooses what to paint from mApp.gameMode. It reads the engine's bubble, projectile, transition
 * and tower vectors while holding each vector's own lock. Input handlers mostly set flags
 * (pressed, doEvent, towerMenuVisible, helpVisible, waveInfoVisible) and request a redraw, and the
 * next onDraw acts on pending button events after it has painted. Layout uses fixed coordinates
 * for a 360-pixel-high landscape area shifted by yOffset, and mApp must be assigned and
 * prepareImages run before the menu or game screens are drawn.
 */
package com.valritor.bdfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

public class GameScreen extends View 
{
	/**
	 * App object that owns gameMode, level, difficulty and the engine; nothing in this view
	 * assigns it, so it must be set from outside before onDraw or any input handler runs.
	 */
	public BubbleDefenceFree mApp;
	/**
	 * Set in onSizeChanged from the longer and shorter view sides, so all layout treats the view
	 * as landscape.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Static, so all instances share it. It holds half the difference between the 360-pixel layout
	 * height and the real height: backgrounds are drawn at -yOffset and several fixed y positions
	 * subtract it. Example: a 320-high view gives 20 and a 400-high view gives -20.
	 */
	public static int yOffset = 0;
	
	/**
	 * Milliseconds spent in the last onDraw, measured up to and including the help overlay.
	 */
	public long renderingTime;	
	
	/**
	 * Font size for hint text. It also sets the wave-info line height (size + 3) and the width-430
	 * pre-wrapping in prepareImages, so changing it reflows the hints.
	 */
	private int HINT_TEXT_SIZE = 14;

	/**
	 * Set only at the end of prepareImages, after all bitmaps and buttons exist.
	 */
	public boolean imagesReady = false;

	/**
	 * While true, the help overlay is painted over any screen and the next release closes it;
	 * showHelp sets it.
	 */
	private boolean helpVisible = false;
	/**
	 * Shows the next-wave info box, which is drawn only in MODE_CONSTRUCTION; a press anywhere
	 * outside the help icon closes it.
	 */
	public boolean waveInfoVisible = false;

	public ImageFactory mBF;
	private Context mContext;
	private TextFactory mTF;
	/**
	 * Help icon inside the wave-info box, created in prepareImages.
	 */
	private RoundButton helpButton;
	
	
	/**
	 * The engine's paused flag as it was when help opened; it decides whether closing help calls
	 * Stop or Start.
	 */
	private boolean engineWasPaused;

	
	/**
	 * Frame counter that makes the fast-forward marker blink; see drawGame.
	 */
	private int ffFrameCount;
	
	/**
	 * Per-map colors indexed by mApp.level, seven entries for levels 0..6. countersColor is used
	 * as is, but drawSelectedTower replaces the alpha byte of circleFillColor and
	 * circleStrokeColor entries with setAlpha, so only their RGB parts matter.
	 */
	private int [] countersColor = {0xFF8CCEEF, 0xFFFFFFFF, 0xFF8CCEEF, 0xFFFFFFFF, 0xFFFFFF00, 0xFFFFFF00, 0xFFFFFFFF};
	private int [] circleFillColor = {0x448CCB, 0xFFFFFFFF, 0x448CCB, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
	private int [] circleStrokeColor = {0x448CCB, 0xFFFFFFFF, 0x448CCB, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
	
	/**
	 * Indices 0 and 1 step the map, 2 and 3 step the difficulty, and 4 starts the level;
	 * prepareMenuButtons fixes their positions.
	 */
	private Button [] menuButton = new Button [5];
	/**
	 * Upgrade, Sell, Next wave and Hide buttons. drawTowerMenu moves them each time the menu is
	 * drawn and hides Upgrade or Next wave when they do not apply.
	 */
	private TowerMenuButton [] towerMenuButton = new TowerMenuButton [4];
	public boolean towerMenuVisible = false;
	
	/**
	 * Indices 0 to 3 are tower-type buttons and index 4 is the start/fast-forward button;
	 * drawStaticElements resets their icons and state every frame.
	 */
	private RoundButton [] headerButton = new RoundButton [5];
	
	/**
	 * Last touch point in the game modes; ACTION_MOVE measures the drag direction from it and
	 * updates it after each step.
	 */
	private Point lastTouch = new Point();
	private boolean ignoreUpEvent = false;// set when the next touch up event should be ignored
	
	/**
	 * Tracks which of the two loading passes in onDraw comes next.
	 */
	private boolean loadingDrawn = false;
	
	/**
	 * One flag per hint from TextFactory; this view only creates the array and clears it.
	 */
	public boolean [] hintShown;

	
	//---------------------------------
	// definition of paint & typefaces
	
	private Paint paint = new Paint();	
	
    /**
     * Sans faces for normal and bold text, serif for italic; HINT_FONT points at the italic one.
     */
    private Typeface mNormalFont;
    private Typeface mBoldFont;
    private Typeface mItalicFont;
    private Typeface mBoldItalicFont;

    private Typeface HINT_FONT;

 
	
	
	//---------------------------------
	// here begins the CODE
	
	
	// constructor
	public GameScreen(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	
		mContext = context;

		mBF = new ImageFactory(context);		
		mTF = new TextFactory(context);		
		
		// Sized from the text factory's hint count, so mTF has to exist first.
		hintShown = new boolean[mTF.hintCount];		
		resetHintFlags();
		
	    mNormalFont = Typeface.create("sans", Typeface.NORMAL);
	    mBoldFont = Typeface.create("sans", Typeface.BOLD);
	    mItalicFont = Typeface.create("serif", Typeface.ITALIC);
	    mBoldItalicFont = Typeface.create("serif", Typeface.BOLD_ITALIC);
	    
	    HINT_FONT = mItalicFont;
	    
		paint.setAntiAlias(true);


		// Lets the view take focus in touch mode, so onKeyDown receives Back presses.
		setFocusableInTouchMode(true);
	}
	

	
	// stores the screen size received through size change events
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Example: a portrait report of 320x480 still yields screenWidth 480 and screenHeight 320.
		screenWidth = Math.max(w, h);		
		screenHeight = Math.min(w, h);
		
		// At exactly 360 the value is left as it was, which is 0 at first.
		if (screenHeight != 360) 
			yOffset = (360 - screenHeight)/2;
	}
	
	
	// loads images into memory and prepares the buttons
	public void prepareImages()
	{
		// Bitmaps must be loaded before the resize step and before any button is built from them.
		mBF.getBitmaps(mContext);

		mBF.resizeWhileLoading();
		
		// Hint text is wrapped once here to 430 pixels with the hint font and size; drawWaveInfo
		// then draws the stored lines without measuring them again.
		mTF.preWrapText(HINT_FONT, HINT_TEXT_SIZE, 430);
		
		// Menu buttons capture the current yOffset, so onSizeChanged must have run first, and a
		// later size change does not move them.
		prepareMenuButtons();
		prepareTowerButtons();
		prepareHeaderButtons();

		helpButton = new RoundButton(mBF.mHelpIconBitmap, 0, 0, 28);
		
		// The flag is raised and the menu requested only after every button exists, because
		// drawMenu and the input handlers use them.
		imagesReady = true;
		mApp.showMenu();
	}
	
	/**
	 * Header buttons sit at fixed positions in the unshifted band at the top. Tower icons get
	 * touch radius 21 and the start button 28, the same radii drawStaticElements restores each
	 * frame.
	 */
	private void prepareHeaderButtons() 
	{
		headerButton[0] = new RoundButton(mBF.mTowerIconBitmap[0], 44, 24, 21);
		headerButton[1] = new RoundButton(mBF.mTowerIconBitmap[1], 90, 23, 21);
		headerButton[2] = new RoundButton(mBF.mTowerIconBitmap[2], 135, 23, 21);
		headerButton[3] = new RoundButton(mBF.mTowerIconBitmap[3], 181, 24, 21);		
		
		headerButton[4] = new RoundButton(mBF.mStartIconBitmap, 239, 24, 28);		
	}
	
	/**
	 * Only the four arrows get padding; the Go button at index 4 keeps its default.
	 */
	private void prepareMenuButtons()
	{
		menuButton[0] = new Button(mBF.mArrowLeftBitmap, 22, 148 - yOffset);
		menuButton[1] = new Button(mBF.mArrowRightBitmap, 428, 148 - yOffset);
		menuButton[2] = new Button(mBF.mArrowLeftBitmap, 22, 253 - yOffset);
		menuButton[3] = new Button(mBF.mArrowRightBitmap, 293, 253 - yOffset);
		menuButton[4] = new Button(mBF.mGoButtonBitmap, 335, 253 - yOffset);
		
		for (int i = 0; i < 4; i++)
		{
			menuButton[i].setPadding(20, 10, 10, 10);
		}
	}
	
	/**
	 * All four start at the origin because drawTowerMenu positions them before each draw. The
	 * empty second labels of Upgrade and Sell are filled there with the cost and the sell value.
	 */
	private void prepareTowerButtons()
	{
		towerMenuButton[0] = new TowerMenuButton(mBF.mTowerButtonBitmap[0], 0, 0, "Upgrade", "", true, mBoldFont, 12);
		towerMenuButton[1] = new TowerMenuButton(mBF.mTowerButtonBitmap[1], 0, 0, "Sell", "", true, mBoldFont, 12);
		towerMenuButton[2] = new TowerMenuButton(mBF.mTowerButtonBitmap[2], 0, 0, "Next", "wave", false, mBoldFont, 12);
		towerMenuButton[3] = new TowerMenuButton(mBF.mTowerButtonBitmap[3], 0, 0, "Hide", "buttons", false, mBoldFont, 12);
	}
	
	public void resetHintFlags() 
	{
		for(int i = 0; i < hintShown.length; i++)
			hintShown[i] = false;
	}		
	
	

	
// ---------------------------------------------------
// ---------------------------------------------------
// main drawing event 
// ---------------------------------------------------
// ---------------------------------------------------	
	
	@Override public void onDraw(Canvas graphics) 
	{
		// Start time for renderingTime.
		long now = System.currentTimeMillis();

		//draw based on gameMode
		switch (mApp.gameMode)
		{
		case BubbleDefenceFree.MODE_LOADING:
			// Loading takes two passes. The first draws the loading screen and requests another
			// frame, and the second calls onScreenReady, so the loading image has been drawn once
			// before that call. Resetting the flag makes the next entry into MODE_LOADING repeat
			// this.
			if (!loadingDrawn)
			{
				graphics.drawBitmap(mBF.mGreenBackgroundBitmap, 0, -yOffset, null);
				graphics.drawBitmap(mBF.mTitleBackgroundBitmap, 0, -yOffset, null);

				int x = (screenWidth - mBF.mLoadingBitmap.getWidth()) / 2; 
				int y = (screenHeight - mBF.mLoadingBitmap.getHeight()) / 2; 
				graphics.drawBitmap(mBF.mLoadingBitmap, x, y, null);
				
				loadingDrawn = true;
				invalidate();
			}
			else
			{
				mApp.onScreenReady();
				loadingDrawn = false;
			}
			break;
		case BubbleDefenceFree.MODE_MENU:
			drawMenu(graphics);
			// The menu is painted before pending button events are handled. The frame that handles
			// a press therefore still shows the old state, and the invalidate inside
			// doMenuButtonEvents paints the new one.
			doMenuButtonEvents();
			break;
		case BubbleDefenceFree.MODE_CONSTRUCTION: // pre-wave mode
		case BubbleDefenceFree.MODE_WAVE: // game playing mode	
			drawGame(graphics);
			// As in the menu, tower-menu events set during the last release are applied after this
			// frame is painted.
			doTowerMenuEvents();
			break;
		case BubbleDefenceFree.MODE_GAME_OVER: // player lost or won the game
			drawGame(graphics);
			Bitmap bm;
			// The result banner is centered over the last game frame.
			if (mApp.mEngine.playerWon)
				bm = mBF.mYouWonBitmap;
			else
				bm = mBF.mYouLostBitmap;
			int w = bm.getWidth();
			int h = bm.getHeight();
			graphics.drawBitmap(bm, (screenWidth - w) / 2 , (screenHeight - h) / 2, null);
			break;
		case BubbleDefenceFree.MODE_SCORES: // scores, touch to continue
			drawScores(graphics);
			break;
		}
		// Help is drawn last, so it covers whatever the mode painted.
		if (helpVisible)
			drawHelp(graphics);
		
		renderingTime = System.currentTimeMillis() - now;
	}	
	
	
	
// ---------------------------------------------------
// ---------------------------------------------------
// individual part drawing methods called in onDraw()
// ---------------------------------------------------
// ---------------------------------------------------


	private void drawGame(Canvas graphics) 
	{
		// draw static elements
		graphics.drawBitmap(mBF.mLevelBackgroundBitmap[mBF.mMapBackgroundIndex[mApp.level]], 0, -yOffset, null);
		
		//path should always be displayed, at least while in game modes, even if it overlaps counters
		drawPath(graphics);			
		// Towers go under bubbles and projectiles. Header, counters and the selected-tower overlay
		// are drawn after them so they stay on top.
		drawTowers(graphics);
		
		// if fighting in progress, draw bubbles, projectiles and effects
		if (mApp.gameMode == BubbleDefenceFree.MODE_WAVE)
		{
			drawBubbles(graphics);
			drawProjectiles(graphics);
			drawTransitions(graphics);
			
			if (mApp.mEngine.fastForward)
			{
				// The blink cycle is 21 frames: counts 0..9 draw the marker (10 frames), counts
				// 10..20 do not (11 frames), and the count wraps to 0 once it passes 20. It
				// advances only while fast-forward is on, so it resumes mid-cycle when
				// fast-forward is turned on again.
				if (ffFrameCount < 10)
				{
					Bitmap bm = mBF.mFastForwardBitmap;
					graphics.drawBitmap(bm, 10, screenHeight - 10 - bm.getHeight(), null);				
				}
				ffFrameCount++;
				if (ffFrameCount > 20)
					ffFrameCount = 0;
			}						
		}
		
		drawStaticElements(graphics);
		drawCounters(graphics);
		
		drawSelectedTower(graphics);
		
		// Wave info appears only between waves, even if waveInfoVisible stays set during a wave.
		if (mApp.gameMode == BubbleDefenceFree.MODE_CONSTRUCTION && waveInfoVisible)
			drawWaveInfo(graphics);
	}
	
	
	/**
	 * Paints the last score row, if there is one, and the best-score table in five columns at
	 * colX. Best-score rows start at 162 - yOffset and step down 16 pixels each.
	 */
	private void drawScores(Canvas graphics) 
	{
		int [] colX = {25, 150, 270, 340, 410};
		
		// colTitle indexes colX, so the resource array must have no more than five entries.
		String [] colTitle = mContext.getResources().getStringArray(R.array.COL_TITLE);

		graphics.drawBitmap(mBF.mGreenBackgroundBitmap, 0, -yOffset, null);

		// Two translucent black bars at alpha 64 go behind the section titles; alpha is back at
		// 255 before any text is drawn.
		paint.setColor(0xFF000000);
		paint.setAlpha(64);
		paint.setStyle(Paint.Style.FILL);
		graphics.drawRect(5, 24 - yOffset, 475, 51 - yOffset, paint);
		graphics.drawRect(5, 102 - yOffset, 475, 129 - yOffset, paint);
		paint.setAlpha(255);

		paint.setColor(0xFFFFFFFF);
		setFont(mBoldFont, 18, paint);
		graphics.drawText(mContext.getString(R.string.LAST_SCORE), 15, 44 - yOffset, paint);
		graphics.drawText(mContext.getString(R.string.TOP_SCORES), 15, 122 - yOffset, paint);

		paint.setColor(0xFFFFFF00);
		setFont(mBoldFont, 14, paint);

		int i;
		for (i = 0; i < colTitle.length; i++)
		{
			// Each column title is drawn twice: once for the last-score table and once for the
			// top-score table.
			graphics.drawText(colTitle[i], colX[i], 68 - yOffset, paint);
			graphics.drawText(colTitle[i], colX[i], 146 - yOffset, paint);
		}

		paint.setColor(0xFFFFFFFF);
		setFont(mNormalFont, 14, paint);
		
		
		int y = 84 - yOffset;

		if (mApp.lastScore != null)
		{
			graphics.drawText(mApp.lastScore.mapName, colX[0], y, paint);
			graphics.drawText(mApp.lastScore.levelName, colX[1], y, paint);
			
			graphics.drawText(mApp.lastScore.wavesCompleted + "/" + mApp.lastScore.totalWaves, colX[2], y, paint);
			graphics.drawText(mApp.lastScore.livesLeft + "/" + mApp.lastScore.totalLives, colX[3], y, paint);
			graphics.drawText("" + mApp.lastScore.score, colX[4], y, paint);
		}
		
		y = 162 - yOffset;
		GameScore gs;
		for (i = 0; i < mApp.bestScores.scores.size(); i++)
		{
			gs = mApp.bestScores.scores.get(i);
			graphics.drawText(gs.mapName, colX[0], y, paint);
			graphics.drawText(gs.levelName, colX[1], y, paint);
			
			graphics.drawText(gs.wavesCompleted + "/" + gs.totalWaves, colX[2], y, paint);
			graphics.drawText(gs.livesLeft + "/" + gs.totalLives, colX[3], y, paint);
			graphics.drawText("" + gs.score, colX[4], y, paint);
			y += 16;
		}

		paint.setColor(0xFFFFFFFF);
		setFont(mItalicFont, 16, paint);
		String s = mContext.getString(R.string.TOUCH_TO_CONTINUE);
		Rect r = new Rect();
		paint.getTextBounds(s, 0, s.length(), r);
		// Centered horizontally using the measured bounds of the string.
		graphics.drawText(s, (screenWidth - r.width()) / 2, 330 - yOffset, paint);
	}
	
	
	/**
	 * Paints the map selector (thumbnail with path overlay, name, wave count, starting cash) and
	 * the difficulty selector, then the arrow and Go buttons.
	 */
	private void drawMenu(Canvas graphics) 
	{
		int x, y, valueX;
		String s;
		Point r;
		
		// draw static elements
		graphics.drawBitmap(mBF.mGreenBackgroundBitmap, 0, -yOffset, null);		
		graphics.drawBitmap(mBF.mTitleBackgroundBitmap, 0, -yOffset, null);
		graphics.drawBitmap(mBF.mMenuBackgroundBitmap, 0, -yOffset, null);
		
		x = 66;
		y = 127 - yOffset;
		Bitmap bm = mBF.mLevelBackgroundThumbnail[mBF.mMapBackgroundIndex[mApp.level]];
		int w = bm.getWidth();
		int h = bm.getHeight();
		paint.setColor(0xFF000000);
		// A black rectangle 2 pixels down and right of the thumbnail forms its drop shadow.
		graphics.drawRect(x + 2, y + 2, x + 2 + w, y + 2 + h, paint);
		graphics.drawBitmap(bm, x, y, null);
		// The path thumbnail is indexed by level directly, while the background goes through
		// mMapBackgroundIndex, so the background shown for a level comes from that mapping.
		bm = mBF.mPathThumbnail[mApp.level];
		w = bm.getWidth();
		h = bm.getHeight();
		graphics.drawBitmap(bm, x, y, null);
		
		x = 220;
		y = 128 - yOffset;

		//print level name		
		s = LevelFactory.levelName[mApp.level];
		// The level name uses the black color set for the shadow rectangle above.
		r = setFontGetSpan(s, mBoldFont, 20, paint);
		y += 20;
		graphics.drawText(s, x, y, paint);

		//print waves and cash
		s = mContext.getString(R.string.WAVES);
		r = setFontGetSpan(s, mBoldFont, 18, paint);
		x += 20;
		// Each following line moves down by the previous text's measured height plus a gap.
		y += r.y + 12;
		graphics.drawText(s, x, y, paint);

		paint.setColor(0xFFFF0000);
		// Labels start at x = 240 (220 + 20), so each value begins 5 pixels after its label's
		// measured width. Example: a label 60 wide puts its value at 305.
		valueX = r.x + 240 + 5;
		s = "" + LevelFactory.levelWaveCount[mApp.level];
		graphics.drawText(s, valueX, y, paint);

		s = mContext.getString(R.string.CASH);
		// Measured with a separate Paint; the shared paint already holds the bold 18 font from the
		// waves label.
		r = getTextSpan(s, mBoldFont, 18);
		y += r.y + 8;
		paint.setColor(0xFF000000);
		graphics.drawText(s, x, y, paint);

		paint.setColor(0xFFFF0000);
		valueX = r.x + 240 + 5;
		s = "" + LevelFactory.levelMoney[mApp.level];
		graphics.drawText(s, valueX, y, paint);
		
		//print arrow keys message
		
		s = mContext.getString(R.string.TOUCH_ARROWS);
		r = setFontGetSpan(s, mItalicFont, 16, paint);
		x -= 20;
		y += r.y + 8;
		paint.setColor(0xFF000000);
		graphics.drawText(s, x, y, paint);

		x = 58;
		y = 252 - yOffset;
		//print difficulty level
		s = mContext.getString(R.string.DIFFICULTY_LEVEL);
		r = setFontGetSpan(s, mBoldFont, 18, paint);

		paint.setColor(0xFF000000);
		y += r.y - 1;
		graphics.drawText(s, x, y, paint);		
		
		x = 68;
		y = 277 - yOffset;	
		
		// The difficulty icon is the first frame of the bubble type mapped from the difficulty
		// level.
		bm = mBF.mBubbleFrameBitmap[mBF.mLevelIconIndex[mApp.difficultyLevel]][0];
		
		graphics.drawBitmap(bm, x, y, null);
		
		x = 120;
		//print difficulty
		s = mApp.difficultyLabel[mApp.difficultyLevel];
		r = setFontGetSpan(s, mBoldFont, 18, paint);
		y += 18;
		graphics.drawText(s, x, y, paint);
		
		s = mContext.getString(R.string.TOUCH_ARROWS);
		r = setFontGetSpan(s, mItalicFont, 12, paint);
		y += r.y + 2;
		graphics.drawText(s, x, y, paint);
		
		//hide the arrows at the ends of the map and difficulty ranges
		menuButton[0].visible = mApp.level != 0;
		menuButton[1].visible = mApp.level != 6;
		menuButton[2].visible = mApp.difficultyLevel != 0;
		menuButton[3].visible = mApp.difficultyLevel != 4;
		
		for (int i = 0; i < menuButton.length; i++)
		{
			menuButton[i].draw(graphics);
		}
	}
	

	/**
	 * Handles at most one pending menu event per frame, in index order. Each branch clears its own
	 * doEvent and invalidates, so another pending event is picked up on the following frame.
	 */
	private void doMenuButtonEvents() 
	{
		if (menuButton[0].doEvent)
		{
			mApp.changeMap(-1);
			menuButton[0].doEvent = false;
			invalidate();
		}
		else if (menuButton[1].doEvent)
		{
			mApp.changeMap(1);
			menuButton[1].doEvent = false;
			invalidate();
		}
		else if (menuButton[2].doEvent)
		{
			mApp.changeDifficulty(-1);
			menuButton[2].doEvent = false;
			invalidate();
		}
		else if (menuButton[3].doEvent)
		{
			mApp.changeDifficulty(1);
			menuButton[3].doEvent = false;
			invalidate();
		}
		else if (menuButton[4].doEvent)
		{
			mApp.onStartNewLevel();
			menuButton[4].doEvent = false;
			invalidate();
		}		
	}	


	/**
	 * Handles one pending tower-menu event per frame. Upgrade keeps the menu open unless
	 * UpgradeSelectedTower returns false, Sell and Hide always close it, and Next wave leaves it
	 * as it is.
	 */
	private void doTowerMenuEvents() 
	{
		if (towerMenuButton[0].doEvent)
		{
			towerMenuButton[0].doEvent = false;
			if (!mApp.mEngine.UpgradeSelectedTower())
				towerMenuVisible = false;
			invalidate();
		}
		else if (towerMenuButton[1].doEvent)
		{
			towerMenuButton[1].doEvent = false;
			mApp.mEngine.SellSelectedTower();
			towerMenuVisible = false;
			invalidate();
		}
		else if (towerMenuButton[2].doEvent)
		{
			towerMenuButton[2].doEvent = false;
			mApp.onNewWave();
			invalidate();
		}
		else if (towerMenuButton[3].doEvent)
		{
			towerMenuButton[3].doEvent = false;
			towerMenuVisible = false;
			invalidate();
		}
	}	
	

	private void drawHelp(Canvas graphics) 
	{
		drawInfoBackground(graphics, 5, 5, screenWidth - 10, screenHeight - 10);
		
		int x = 30;
		int y = 36;
		
		setFont(mBoldFont, 16, paint);
		paint.setColor(0xFF000000);
		graphics.drawText(mContext.getString(R.string.OBJECTIVE), x, y, paint);
		
		y += 16;
		setFont(mItalicFont, 13, paint);
		graphics.drawText(mContext.getString(R.string.OBJECTIVE_TEXT), x + 5, y, paint);
		
		y += 25;
		setFont(mBoldFont, 16, paint);
		graphics.drawText(mContext.getString(R.string.TOWERS), x, y, paint);
		
		y += 28;
		drawTowerDescription(graphics, x + 25, y, 0);
		drawTowerDescription(graphics, x + 235, y, 2);		
		y += 45;
		drawTowerDescription(graphics, x + 25, y, 1);
		drawTowerDescription(graphics, x + 235, y, 3);

		y += 43;
		setFont(mBoldFont, 16, paint);
		graphics.drawText(mContext.getString(R.string.HOW_TO_PLAY), x, y, paint);
		
		y += 18;
		drawHotKeyDescription(graphics, x + 5, y, "1.", "Select a tower by touching corresponding icon on the header.");
		
		y += 14;
		drawHotKeyDescription(graphics, x + 5, y, "2.", "Touch the screen where you want to place this tower.");
		
		y += 14;
		drawHotKeyDescription(graphics, x + 5, y, "3.", "Use trackball or sliding motion to adjust the position of the tower.");
		
		y += 14;
		drawHotKeyDescription(graphics, x + 5, y, "4.", "Touch the install icon on the header to set the tower in place.");

		y += 14;
		drawHotKeyDescription(graphics, x + 5, y, "5.", "Touch an installed tower if you want to upgrade or sell it.");

		y += 14;
		drawHotKeyDescription(graphics, x + 5, y, "6.", "Touch the start button to launch the next wave.");

		y += 14;
		drawHotKeyDescription(graphics, x + 5, y, "7.", "Use the start button to toggle fast-forward on/off.");

		y += 14;
	}
	
	/**
	 * Places the tower bitmap so its anchor lands on (x, y), then writes the name 2 pixels above y
	 * and the description 12 pixels below it. Both start 7 pixels right of the bitmap's right
	 * edge. tower must be 0..3 to index the local arrays.
	 */
	private void drawTowerDescription(Canvas graphics, int x, int y, int tower) 
	{
		String [] tNames = {"Basic tower", "Six barrel tower", "Flame tower", "Transporter"};
		String [] tDesc = {"Shoots a single star", "Shoots 6 stars at a time", "Melts frozen bubbles", "Sends bubbles back to start"};
		
		Bitmap bm = mBF.mTowerBitmap[tower][0];
		graphics.drawBitmap(bm, x - mBF.mTowerAnchor[tower].x, y - mBF.mTowerAnchor[tower].y, null);
		
		x = x - mBF.mTowerAnchor[tower].x + bm.getWidth() + 7;
		
		setFont(mBoldFont, 15, paint);
		graphics.drawText(tNames[tower], x, y - 2, paint);
		
		setFont(mNormalFont, 13, paint);
		graphics.drawText(tDesc[tower], x, y + 12, paint);
	}	
	
	/**
	 * The key label is drawn bold at x and the description italic 17 pixels to its right, on the
	 * same baseline.
	 */
	private void drawHotKeyDescription(Canvas graphics, int x, int y, String key, String desc) 
	{
		setFont(mBoldFont, 13, paint);
		graphics.drawText(key, x, y, paint);
		
		setFont(mItalicFont, 13, paint);
		graphics.drawText(desc, x + 17, y, paint);
	}	

	
	/**
	 * Draws the between-waves box: the next wave number, a grid of bubble counts for that wave,
	 * the wrapped hint chosen by mApp.hintIndex, and the help icon with its caption.
	 */
	private void drawWaveInfo(Canvas graphics) 
	{
		int hintLineHeight = HINT_TEXT_SIZE + 3;
		
		int w = screenWidth - 10;
		// The box grows 17 pixels (HINT_TEXT_SIZE + 3) per wrapped hint line. Example: three lines
		// give 190 + 51 = 241.
		int h = 190 + hintLineHeight * mTF.hintLines[mApp.hintIndex].size();

		// The box is the full width less 10, so boxX is 5; it is centered vertically and then
		// pushed 10 pixels down.
		int boxX = (screenWidth - w) / 2;		
		int boxY = (screenHeight - h) / 2 + 10;
		int x = boxX;
		int y = boxY;
		
		drawInfoBackground(graphics, x, y, w, h);
		x += 20;
		y += 38;

		String s = "NEXT WAVE: ";
		Point r = setFontGetSpan(s, mBoldFont, 18, paint);

		paint.setColor(0xFF000000);
		graphics.drawText(s, x, y, paint);

		paint.setColor(0xFFFF0000);
		// drawCounters shows currentWaveSet + 1 as the current wave, so + 2 names the next one.
		graphics.drawText("" + (mApp.mEngine.currentWaveSet + 2) + " (" + mApp.difficultyLabel[mApp.difficultyLevel] + " level)", r.x + x + 5, y, paint);
		
		paint.setColor(0xFF000000);
		int aX = 15;
		int aY = 15;

		y += aY;
		int bY = y;
		int bX = x + 10;
		int lY;
		// Bubble types are laid out two per column. An even index moves down by the bitmap height
		// minus 5, and an odd index starts a new column 110 pixels (aX + 95) to the right, back at
		// the top row.
		for (int i = 0; i < mApp.bCount.length; i++)
		{
			Bitmap bm = mBF.mBubbleFrameBitmap[i][0];
			// Types with no bubbles in the next wave are drawn at alpha 32. setColor below resets
			// alpha to full, so the count text is always opaque, and alpha is set back to 255
			// afterwards.
			paint.setAlpha(mApp.bCount[i] > 0 ? 255 : 32);
			graphics.drawBitmap(bm, bX, bY, paint);
			s = ": " + mApp.bCount[i]; 
			// The count's baseline is the bubble's first-frame anchor y plus 6, measured from the
			// bitmap top.
			lY = mBF.mBubbleAnchor[i][0].y + bY + 6;
			
			paint.setColor(0xFF000000);
			graphics.drawText(s, bm.getWidth() + bX, lY, paint);
			paint.setAlpha(255);
			
			// two bubble types per column
			if (i % 2 > 0)
			{
				bX += aX + 95;
				bY = y;
			}
			else
			{
				bY += bm.getHeight() - 5;
			}			
		}
		
		paint.setColor(0xFF000000);
		// Hints start 100 pixels below the grid's top row, leaving room for the bubble grid.
		y += 100;
		setFont(HINT_FONT, HINT_TEXT_SIZE, paint);
		
		paint.setColor(0xFF000000);
		
		for (int i = 0; i < mTF.hintLines[mApp.hintIndex].size(); i++)
		{
			graphics.drawText((String) mTF.hintLines[mApp.hintIndex].elementAt(i), x, y, paint);
			y += hintLineHeight;
		}

		s = "Touch for more help";
		r = setFontGetSpan(s, mItalicFont, HINT_TEXT_SIZE - 1, paint);		
		
		// help icon sits in the bottom right corner of the box
		int iconX = boxX + w - helpButton.getWidth() / 2 - 10;
		int iconY = boxY + h - helpButton.getHeight() / 2 - 10;
		// The icon is moved here on every draw, and onTouchEvent hit-tests it at this last drawn
		// position.
		helpButton.move(iconX, iconY);
		helpButton.draw(graphics);
		
		// The caption's baseline is half the caption size below the icon center, and its right end
		// sits 5 pixels left of the icon's left edge; r.x is the caption width measured above.
		y = iconY + (HINT_TEXT_SIZE - 1) / 2;
		x = iconX - helpButton.getWidth() / 2 - 5 - r.x;
		graphics.drawText(s, x, y, paint);
	}
	
	
	/**
	 * Draws a stylized round rectangle with shadow and border
	 * 
	 * @param	x	x location of the rounded rectangle (without shadow)
	 * @param	y	y location of the rounded rectangle (without shadow)
	 * @param	w	width of the rounded rectangle (without shadow)
	 * @param	h	height of the rounded rectangle (without shadow)
	 */
	private void drawInfoBackground(Canvas graphics, int x, int y, int w, int h)
	{
		final float radius = 20;
		
		//draw shadow
		paint.setColor(0xFF000000);
		paint.setAlpha(64);
		// The shadow is the same shape, offset 3 right and 4 down, at alpha 64.
		graphics.drawRoundRect(new RectF(x + 3, y + 4, x + 3 + w, y + 4 + h), radius, radius, paint);

		//fill with white background
		paint.setAlpha(255);
		paint.setColor(0xFFFFFFFF);
		graphics.drawRoundRect(new RectF(x, y, x + w, y + h), radius, radius, paint);
		
		paint.setAlpha(255);
		//draw black frame
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		// Stroke width is never set on this paint, so each pass is a hairline; four passes inset 3
		// to 6 pixels form a frame 4 pixels thick.
		for (int i = 0; i < 4; i++)
		{
			graphics.drawRoundRect(new RectF(x + 3 + i, y + 3 + i, x - 3 - i + w, y - 3 - i + h), radius, radius, paint);
		}
		// Style goes back to FILL because the other drawing code shares this paint and draws
		// filled shapes with it.
		paint.setStyle(Paint.Style.FILL);
	}

	// draws game level path
	private void drawPath(Canvas graphics) 
	{
		graphics.drawBitmap(mBF.mPathBitmap[mApp.level], 0, -yOffset, null);
	}
	
	
	
	// draws money, lives and wave counters
	private void drawCounters(Canvas graphics) 
	{
		String sMoney, sLives, sWaves;
		
		sMoney = Integer.toString(mApp.mEngine.currentLevel.money);
		sLives = Integer.toString(mApp.mEngine.currentLevel.lives);
		
		sWaves = (mApp.mEngine.currentWaveSet + 1) + "/" + mApp.mEngine.currentLevel.waveSetCount;
		// Measuring also sets bold 16 on the shared paint, and the money and lives text below use
		// that font too.
		Point r = setFontGetSpan(sWaves, mBoldFont, 16, paint);
		int w = r.x;
		// The wave counter is right-aligned 5 pixels from the right and bottom edges.
		int wcX = screenWidth - 5 - w;
		int wcY = screenHeight - 5;
				
		// draw shadow
		
		paint.setColor(0xFF000000);
		graphics.drawText(sMoney, 376, 22, paint);
		graphics.drawText(sLives, 454, 22, paint);

		graphics.drawText(sWaves, wcX + 1, wcY + 1, paint);

		//----------------------------------
		
		paint.setColor(countersColor[mApp.level]);
		graphics.drawText(sMoney, 375, 21, paint);
		graphics.drawText(sLives, 453, 21, paint);

		graphics.drawText(sWaves, wcX, wcY, paint);
	}	
	
	private void drawStaticElements(Canvas graphics) 
	{
		// The header bitmap comes through mMapHeaderIndex and is drawn at y = 0 without yOffset.
		Bitmap hB = mBF.mHeaderBitmap[mBF.mMapHeaderIndex[mApp.level]];
		graphics.drawBitmap(hB, 0, 0, null);
		
		Tower newTower = mApp.mEngine.newTower;
		
		// Button state is rebuilt every frame from engine state. The button matching the new
		// tower's type becomes its install button (radius 28, disabled while canInstallTower is
		// false). The others show their tower icon (radius 21) and are disabled when cash is below
		// that type's level-0 cost.
		for (int i = 0; i < GameEngine.TOWER_TYPE_COUNT; i++)
		{
			headerButton[i].disabled = false;
			
			if (newTower != null && newTower.type == i)
			{
				headerButton[i].setBitmap(mBF.mInstallIconBitmap);
				headerButton[i].setTouchRadius(28);
				headerButton[i].disabled = !mApp.mEngine.canInstallTower();
			}
			else
			{
				if (mApp.mEngine.currentLevel.money < GameEngine.TOWER_COST[i][0])
					headerButton[i].disabled = true;
				headerButton[i].setBitmap(mBF.mTowerIconBitmap[i]);	
				headerButton[i].setTouchRadius(21);
			}
		}
		// The start button shows the start icon between waves. During a wave it shows the
		// fast-forward icon while fast-forward is off and the start icon while it is on.
		int si = 4;
		if (mApp.gameMode == BubbleDefenceFree.MODE_CONSTRUCTION)
			headerButton[si].setBitmap(mBF.mStartIconBitmap);			
		else
		{
			if (mApp.mEngine.fastForward)
				headerButton[si].setBitmap(mBF.mStartIconBitmap);
			else
				headerButton[si].setBitmap(mBF.mFFIconBitmap);
		}
		
		for (int i = 0; i < headerButton.length; i++)
		{
			headerButton[i].draw(graphics);
		}
	}	
	

	// draws bubbles
	private void drawBubbles(Canvas graphics) 
	{
		Bubble b;
		Vector<Bubble> bVector = mApp.mEngine.bubbles;
		
		// Locks the engine's vector for the whole pass, so engine code that synchronizes on the
		// same vector cannot change it mid-iteration. An exception on one bubble is printed and
		// that bubble is skipped.
		synchronized(bVector) 
		{
			for (int i=0; i < bVector.size(); i++)
			{
				try
				{
					b = bVector.elementAt(i);
				
					// The bitmap is placed so the anchor for this type and frame sits on the
					// bubble's position.
					Bitmap bm = mBF.mBubbleFrameBitmap[b.type][b.frame];
					int x = b.x - mBF.mBubbleAnchor[b.type][b.frame].x;
					int y = b.y - mBF.mBubbleAnchor[b.type][b.frame].y;
					graphics.drawBitmap(bm, x, y, null);
				}
				catch (Exception e){System.out.println("Exception in drawBubbles: " + e.getMessage());}
			}
		}
	}	
	
	
	// draws projectile bitmaps
	private void drawProjectiles(Canvas graphics) 
	{
		Projectile p;
		Vector<Projectile> pVector = mApp.mEngine.projectiles;
		
		synchronized(pVector) 
		{
			for (int i=0; i < pVector.size(); i++)
			{
				try
				{
					p = pVector.elementAt(i);
					int x, y, w, h;
					Bitmap bm = null;
					
					// Types 0 and 1 share the star frames, and 4 and 5 the teleport frames. Any
					// other type leaves bm null; the exception is caught and that projectile is
					// not drawn.
					switch (p.type)
					{
					case 0:
					case 1:
						bm = mBF.mStarBitmap[p.frame];
						break;
					case 2:
						bm = mBF.mSparkBitmap[p.frame];
						break;
					case 3:
						bm = mBF.mFlameBitmap[p.frame];
						break;
					case 4:
					case 5:
						bm = mBF.mTeleProjectileBitmap[p.frame];
						break;
					}
					
					w = bm.getWidth();
					h = bm.getHeight();					
					
					// Projectiles are centered on their position.
					x = p.x - w / 2;
					y = p.y - h / 2;
					graphics.drawBitmap(bm, x, y, null);
				}
				catch (Exception e){System.out.println("Exception in drawProjectiles: " + e.getMessage());}
			}
		}		
	}	
	
	
	// draws effects like explosions & teleporter sparkles
	private void drawTransitions(Canvas graphics) 
	{
		TransitionEffect te;
		Vector<TransitionEffect> tVector = mApp.mEngine.transitions;
		
		// Transitions are removed from the vector while it is being drawn, under the same lock.
		// The i-- keeps the loop from skipping the element that moves into the freed slot.
		synchronized(tVector) 
		{
			for (int i=0; i < tVector.size(); i++)
			{
				try
				{
					te = tVector.elementAt(i);

					int x = te.x;
					int y = te.y;

					Bitmap bm = null;
					switch (te.type)
					{
					// An explosion is shown for exactly one drawn frame.
					case 0:
						bm = mBF.mExplosionBitmap;
						tVector.removeElement(te);
						i--;
						break;
					case 1:
						// Teleporter frames 0, 1 and 2 are each drawn once, one per draw, and the
						// effect is removed after frame 2. Its lifetime therefore follows the
						// redraw rate.
						bm = mBF.mTeleporterBitmap[te.frame];
						if (te.frame >= 2)
						{
							tVector.removeElement(te);
							i--;
						}
						else
							te.frame++;
						break;
					}

					int w = bm.getWidth();
					int h = bm.getHeight();					

					x -= w / 2;
					y -= h / 2;
					graphics.drawBitmap(bm, x, y, null);
				}
				catch (Exception e){System.out.println("Exception in drawTransitions: " + e.getMessage());}
			}
		}		
	}	

	// draws all installed towers
	private void drawTowers(Canvas graphics) 
	{
		Tower t;
		Vector<Tower> tVector = mApp.mEngine.towers;
		
		synchronized (tVector) 
		{
			for (int i=0; i < tVector.size(); i++)
			{
				try
				{
					t = tVector.elementAt(i);
					drawTower(t, graphics);
				}
				catch (Exception e){System.out.println("Exception in drawTowers: " + e.getMessage());}
			}
		}
	}	
	
	// draws a tower at the location indicated in the Tower object
	private void drawTower(Tower t, Canvas graphics) 
	{
		// The anchor depends only on type, so all upgrade levels of a type are placed with the
		// same anchor.
		Bitmap bm = mBF.mTowerBitmap[t.type][t.level];
		int x = t.x - mBF.mTowerAnchor[t.type].x;
		int y = t.y - mBF.mTowerAnchor[t.type].y;
		graphics.drawBitmap(bm, x, y, null);
	}
	
	
	// draws the range of a tower that has been selected
	// may be a new tower or one that has been installed
	private void drawSelectedTower(Canvas graphics) 
	{
		Tower t;
		boolean isOldTower = false;
		boolean canInstall = true;
		int cColor;
		int v, u;
		
		// An installed selected tower takes priority over a tower being placed; with neither,
		// nothing is drawn.
		if (mApp.mEngine.selectedTower != null)
		{			
			t = mApp.mEngine.selectedTower;
			
			isOldTower = true;
		}
		else if (mApp.mEngine.newTower != null)
		{
			t = mApp.mEngine.newTower;
			canInstall = mApp.mEngine.canInstallTower();
		}
		else return;
		
		// The range circle is filled at alpha 128, then outlined fully opaque; both turn red when
		// the new tower cannot be installed where it stands.
		if (canInstall)
			cColor = circleFillColor[mApp.level];
		else cColor = 0xFFFF0000;
		
		paint.setColor(cColor);
		paint.setAlpha(128);
		graphics.drawCircle(t.x, t.y, t.firing_radius, paint);
		
		if (canInstall)
			cColor = circleStrokeColor[mApp.level];
		else cColor = 0xFFFF0000;
		
		paint.setColor(cColor);
		paint.setAlpha(255);
		paint.setStyle(Paint.Style.STROKE);
		graphics.drawCircle(t.x, t.y, t.firing_radius, paint);
		paint.setStyle(Paint.Style.FILL);
		
		String sClick, sToInstall;
		String sSell, sSellValue, sUpgrade, sUpgradeCost;
		String sDEL, sToCancel;
		
		Point sellSpan, sellValueSpan, upgradeSpan, upgradeCostSpan, clickSpan, toInstallSpan, delSpan, toCancelSpan;
		
		if (isOldTower)
		{
			// draw info
			sSell = mContext.getString(R.string.SELL);
			sSellValue = "+" + t.sellValue;
			
			sellSpan = getTextSpan(sSell, mBoldFont, 12);
			sellValueSpan = getTextSpan(sSellValue, mBoldFont, 14);
			
			// The Sell label's baseline sits vOffset above the tower center, and the value's
			// baseline sellValueSpan.y + 5 below that. Example: radius 15 and value height 10 give
			// v = 35 and vOffset = 39, so the label is at y - 39 and the value at y - 24.
			v = sellValueSpan.y + t.radius + 10;
			
			int vOffset = v + 4;
			int sOffset = sellSpan.x / 2;
			int svOffset = sellValueSpan.x / 2;
			
			paint.setColor(0xFF000000);
			
			setFont(mBoldFont, 12, paint);
			graphics.drawText(sSell, t.x - sOffset, t.y - vOffset, paint);

			setFont(mBoldFont, 14, paint);
			// The value is drawn in black, then in red 1 pixel up and left, which leaves a black
			// shadow.
			graphics.drawText(sSellValue, t.x - svOffset, t.y - vOffset + sellValueSpan.y + 5, paint);

			paint.setColor(0xFFFF0000);
			graphics.drawText(sSellValue, t.x - svOffset - 1, t.y - vOffset + sellValueSpan.y + 4, paint);
			
			//should draw this only if there are any upgrades to be had
			if (t.level < 2)
			{
				// Levels 0 and 1 can upgrade; the hint appears below the tower only when the next
				// level's cost fits the current cash.
				u = GameEngine.TOWER_COST[t.type][t.level + 1];
				if (u <= mApp.mEngine.currentLevel.money)
				{
					// draw info
					sUpgrade = mContext.getString(R.string.UPGRADE);
					sUpgradeCost = "-" + u;
	
					upgradeSpan = getTextSpan(sUpgrade, mBoldFont, 12);
					upgradeCostSpan = getTextSpan(sUpgradeCost, mBoldFont, 14);
					
					v = t.radius + 4 + upgradeSpan.y;
					
					int uOffset = upgradeSpan.x / 2;
					int ucOffset = upgradeCostSpan.x / 2;
					
					paint.setColor(0xFF000000);
					
					setFont(mBoldFont, 12, paint);
					graphics.drawText(sUpgrade, t.x - uOffset, t.y + v, paint);
	
					setFont(mBoldFont, 14, paint);
					graphics.drawText(sUpgradeCost, t.x - ucOffset, t.y + v + upgradeCostSpan.y + 7, paint);
	
					paint.setColor(0xFFFF0000);
					graphics.drawText(sUpgradeCost, t.x - ucOffset - 1, t.y + v + upgradeCostSpan.y + 6, paint);
				}
			}
		}
		else
		{
			sClick = mContext.getString(R.string.USE);
			sToInstall = mContext.getString(R.string.TO_INSTALL) + " (" + GameEngine.TOWER_COST[t.type][0] + ")";
			
			clickSpan = getTextSpan(sClick, mBoldFont, 12);
			toInstallSpan = getTextSpan(sToInstall, mItalicFont, 11);
			
			v = clickSpan.y + toInstallSpan.y + t.radius + 8;
			
			Bitmap bm = mBF.mInstallSmallIconBitmap;

			// The first line is the USE word plus the small install icon 3 pixels after it,
			// centered as one unit on the tower's x.
			int cOffset = (clickSpan.x + bm.getWidth() + 3) / 2;
			
			int tiOffset = toInstallSpan.x / 2;
			
			//first line
			setFont(mBoldFont, 12, paint);
			paint.setColor(0xFF000000);
			graphics.drawText(sClick, t.x - cOffset, t.y - v + clickSpan.y * 3/2 - bm.getHeight() / 2, paint);
			graphics.drawBitmap(bm, t.x - cOffset + clickSpan.x + 3, t.y - v + clickSpan.y - bm.getHeight(), paint);
			
			setFont(mItalicFont, 11, paint);
			graphics.drawText(sToInstall, t.x - tiOffset, t.y - v + clickSpan.y + toInstallSpan.y + 2, paint);

			//------

			sDEL = mContext.getString(R.string.ESC);
			sToCancel = mContext.getString(R.string.TO_CANCEL);
						
			delSpan = getTextSpan(sDEL, mBoldFont, 12);
			toCancelSpan = getTextSpan(sToCancel, mItalicFont, 11);
			
			// The cancel hint goes below the tower, starting radius + 7 plus the text height down.
			v = t.radius + 7 + delSpan.y;
			
			int delOffset = delSpan.x / 2;
			int tcOffset = toCancelSpan.x / 2;
			
			setFont(mBoldFont, 12, paint);
			graphics.drawText(sDEL, t.x - delOffset, t.y + v, paint);

			setFont(mItalicFont, 11, paint);

			graphics.drawText(sToCancel, t.x - tcOffset, t.y + v + toCancelSpan.y + 2, paint);
		}

		// The tower is drawn again over its translucent range circle, then the menu over
		// everything.
		drawTower(t, graphics);
		
		if (towerMenuVisible)
			drawTowerMenu(graphics, t);
	}	

	
	private void drawTowerMenu(Canvas graphics, Tower t) 
	{
		// Upgrade is dropped when getUpgradeCost is 0 or less, and Next wave outside
		// MODE_CONSTRUCTION. Panel width is 88 per button, plus 2 between buttons, plus 10 on each
		// side: four buttons give 378 and two give 198, centered on screen.
		int btnCount = 4;
		int width = 88;
		int height = width;
		int spacing = 2;
		int edge = 10;
		int upgradeCost = t.getUpgradeCost();
		
		if (upgradeCost <= 0)
			btnCount--;		
		if (mApp.gameMode != BubbleDefenceFree.MODE_CONSTRUCTION)
			btnCount--;

		int w = width * btnCount + spacing * (btnCount - 1) + 2 * edge;
		int h = height + 2 * edge;
		
		int x = (screenWidth - w) / 2;							// mid screen
		int y = (screenHeight - h) / 2;						// mid screen
		
		paint.setColor(0xFF000000);
		paint.setAlpha(64);
		graphics.drawRoundRect(new RectF(x, y, x + w, y + h), 20, 20, paint);
		
		paint.setAlpha(255);
		
		x += edge;
		y += edge; 
		
		if (upgradeCost > 0)
		{
			towerMenuButton[0].visible = true;
			
			towerMenuButton[0].move(x, y);
			
			// Upgrade stays visible but disabled when cash is short, and its lower label shows the
			// cost.
			towerMenuButton[0].disabled = upgradeCost > mApp.mEngine.currentLevel.money;
			towerMenuButton[0].bottomLabel = "-" + upgradeCost;
			
			towerMenuButton[0].draw(graphics);
			x += width + spacing;
		}
		else 
			towerMenuButton[0].visible = false;
		
		// Sell and Hide are always placed, and x advances 90 per placed button.
		towerMenuButton[1].move(x, y);
		towerMenuButton[1].bottomLabel = "+" + t.sellValue;
		
		towerMenuButton[1].draw(graphics);
		x += width + spacing;
		
		if (mApp.gameMode == BubbleDefenceFree.MODE_CONSTRUCTION)
		{
			towerMenuButton[2].visible = true;
			towerMenuButton[2].move(x, y);
			towerMenuButton[2].draw(graphics);
			x += width + spacing;
		}		
		else
			towerMenuButton[2].visible = false;
		
		towerMenuButton[3].move(x, y);
		towerMenuButton[3].draw(graphics);
	}	
	
	
	/**
	 * Marks every hit button as pressed and redraws only when something was hit.
	 */
	private void pressTowerMenuButtons(int x, int y) 
	{
		if (towerMenuVisible)
		{
			boolean buttonsPressed = false;
			for (int i = 0; i < towerMenuButton.length; i++)
			{
				if (towerMenuButton[i].isHit(x, y))
				{
					towerMenuButton[i].pressed = true;
					buttonsPressed = true;
				}
			}
			if (buttonsPressed)
				invalidate();
		}
	}
	
	
	/**
	 * A release clears all pressed states and flags each hit button for doTowerMenuEvents on the
	 * next draw; a release that hits no button closes the menu.
	 */
	private void raiseTowerMenuButtons(int x, int y) 
	{
		if (towerMenuVisible)
		{
			boolean buttonHit = false;
			for (int i = 0; i < towerMenuButton.length; i++)
			{
				towerMenuButton[i].pressed = false;
				if (towerMenuButton[i].isHit(x, y))
				{
					towerMenuButton[i].doEvent = true;
					buttonHit = true;
				}
			}
			if (!buttonHit)
				towerMenuVisible = false;
			invalidate();
		}
	}
	

	/**
	 * Returns true when the touch hit a header button, so the caller skips tower selection and
	 * movement.
	 */
	private boolean doHeaderButtonEvent(int x, int y) 
	{
		boolean result = false;
		
		for (int i = 0; i < GameEngine.TOWER_TYPE_COUNT; i++)
		{	
			if (headerButton[i].isHit(x, y))
			{
				// A new tower starts at the touch x, just below the header, with y at its radius
				// plus the header height. Touching the same type's button again installs it when
				// allowed; a different type's button is consumed without effect.
				if (mApp.mEngine.newTower == null)
					mApp.mEngine.CreateNewTower(i, x, GameEngine.TOWER_RADIUS[i] + GameEngine.HEADER_HEIGHT);
				else if (mApp.mEngine.newTower.type == i && mApp.mEngine.canInstallTower())
					mApp.mEngine.InstallNewTower();
				
				invalidate();
				return true;
			}
		}

		// The start button toggles fast-forward during a wave and starts the next wave between
		// waves; this branch requests no redraw itself.
		if ( headerButton[4].isHit(x, y))
		{
			result = true;
			if (mApp.gameMode == BubbleDefenceFree.MODE_WAVE)
				mApp.mEngine.fastForward = !mApp.mEngine.fastForward;
			else if (mApp.gameMode == BubbleDefenceFree.MODE_CONSTRUCTION)
				mApp.onNewWave();
		}
		return result;
	}	
	

	
	
// ---------------------------------------------------
// ---------------------------------------------------
// event handlers 
// ---------------------------------------------------
// ---------------------------------------------------	
	
	
	@Override 
	public boolean onTouchEvent(MotionEvent motionEvent) 
	{
		int action = motionEvent.getAction();
		int touchX = (int)motionEvent.getX();
		int touchY = (int)motionEvent.getY();
		
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:		
			// Each new press clears ignoreUpEvent; only a wave-info dismissal or a drag sets it
			// again before the release.
			ignoreUpEvent = false;
			// While help is up, the press does nothing and the matching release closes help.
			if (helpVisible)
				;
			else if (waveInfoVisible)
			{
				// A press on the help icon leaves the box open so that the release can open help.
				if (helpButton.isHit(touchX, touchY))
					;
				else
				{
					// The release of this same touch is swallowed, so closing the box does not
					// also act on the game below.
					waveInfoVisible = false;
					ignoreUpEvent = true;
					invalidate();
				}
			}
			else switch (mApp.gameMode)
			{
				case BubbleDefenceFree.MODE_MENU:
					for (int i = 0; i < menuButton.length; i++)
					{
						if (menuButton[i].isHit(touchX, touchY))
						{
							menuButton[i].pressed = true;
						}
					}
					invalidate();
					break;
				case BubbleDefenceFree.MODE_CONSTRUCTION: // pre-wave mode
				case BubbleDefenceFree.MODE_WAVE: // game playing mode
					// Stored so a drag measures its first step from the press point.
					lastTouch.x = touchX;
					lastTouch.y = touchY;
					
					if (towerMenuVisible)
						pressTowerMenuButtons(touchX, touchY);
					break;
				} 

				break;
			case MotionEvent.ACTION_UP:
				// Closing help restores the engine: Stop if it was paused when help opened, Start
				// otherwise.
				if (helpVisible)
				{
					helpVisible = false;
					if (engineWasPaused)
						mApp.mEngine.Stop();
					else
						mApp.mEngine.Start();
					invalidate();
				}
				else if (waveInfoVisible && helpButton.isHit(touchX, touchY))
				{
					// Help opens over the wave info, which stays set and shows again once help
					// closes.
					showHelp();
					invalidate();
				}
				else if (ignoreUpEvent)
					;
				else switch (mApp.gameMode)
				{
				case BubbleDefenceFree.MODE_MENU:
					for (int i = 0; i < menuButton.length; i++)
					{
						menuButton[i].pressed = false;
						if (menuButton[i].isHit(touchX, touchY))
						{
							menuButton[i].doEvent = true;
						}
					}
					invalidate();
					break;				
				case BubbleDefenceFree.MODE_CONSTRUCTION: // pre-wave mode
				case BubbleDefenceFree.MODE_WAVE: // game playing mode	
					// In the game modes, an open tower menu takes the release first, then the
					// header buttons, then the map.
					if (towerMenuVisible)
						raiseTowerMenuButtons(touchX, touchY);
					else if (!doHeaderButtonEvent(touchX, touchY))
					{
						// With no tower being placed, a release on a tower selects it and opens
						// its menu. While placing, the new tower is given the offset from its
						// position to the release point.
						if (mApp.mEngine.newTower == null)
						{
							if (mApp.mEngine.selectTower(new Point(touchX, touchY)))
								towerMenuVisible = true;
						}
						else
							mApp.mEngine.MoveNewTower(touchX - mApp.mEngine.newTower.x, touchY - mApp.mEngine.newTower.y);
						invalidate();
					}
					break;									
					
					
				case BubbleDefenceFree.MODE_GAME_OVER: // player lost or won the game
					// On the game-over screen any release moves on to the scores.
					mApp.onShowScores();
					break;
				case BubbleDefenceFree.MODE_SCORES: // scores, touch to continue
					// Any release on the scores screen returns to the menu.
					mApp.gameMode = BubbleDefenceFree.MODE_MENU;
					mApp.dismissAd();
					invalidate();
					break;
				} 
				break;				
			case MotionEvent.ACTION_MOVE:				 			 
				// Dragging only nudges a tower that is being placed.
				if (mApp.gameMode == BubbleDefenceFree.MODE_CONSTRUCTION || 
					mApp.gameMode == BubbleDefenceFree.MODE_WAVE)
				{
					if (mApp.mEngine.newTower != null)
					{
						// Moves within the first 500 ms of the press are ignored, so a tap with
						// slight jitter does not shift the tower.
						if (motionEvent.getEventTime() - motionEvent.getDownTime() < 500)
							break;
						// Once a drag has started, the release must not also jump the tower to the
						// finger.
						ignoreUpEvent = true;
						int xDelta = touchX - lastTouch.x;
						int yDelta = touchY - lastTouch.y;
						// Each move event becomes one unit step along the dominant axis. Example:
						// (+7, -3) gives (1, 0) and (2, -5) gives (0, -1); a tie such as (3, 3)
						// takes the y branch and gives (0, 1).
						if (Math.abs(xDelta) > Math.abs(yDelta))
						{
							yDelta = 0;
							if (xDelta == 0) xDelta = 0;
							else xDelta /= Math.abs(xDelta);
						}
						else
						{
							xDelta = 0;
							if (yDelta == 0) yDelta = 0;
							else yDelta /= Math.abs(yDelta);
						}
						mApp.mEngine.MoveNewTower(xDelta, yDelta);
						// lastTouch advances on every step, so speed depends on how often move
						// events arrive, not on how far the finger travels.
						lastTouch.x = touchX;
						lastTouch.y = touchY;
						invalidate();
					}
				}
			break;			
			// Other actions, such as a cancel, are not consumed.
			default:
				return false;
		}
		return true;
	}
	
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{		
			// while showing help screen: exit help screen
			if (helpVisible)
			{
				helpVisible = false;
				if (engineWasPaused)
					mApp.mEngine.Stop();
				else
					mApp.mEngine.Start();
				invalidate();
				return true;
			}
			else if (mApp.gameMode == BubbleDefenceFree.MODE_CONSTRUCTION || //pre-wave mode 
					 mApp.gameMode == BubbleDefenceFree.MODE_WAVE)   //game playing mode
			{
				//cancel the new tower if there is one, otherwise end the level
				if (mApp.mEngine.newTower != null)
				{
					// Cancelling only clears newTower, and the level continues.
					mApp.mEngine.newTower = null;
					invalidate();
					return true;
				}
				else
				{
					mApp.onCancelLevel();
					return true;
				}
			}
			else if (mApp.gameMode == BubbleDefenceFree.MODE_SCORES)// scores, touch to continue
			{
				mApp.dismissAd();
				mApp.gameMode = BubbleDefenceFree.MODE_MENU;
				invalidate();
				return true;
			}
			else if (mApp.gameMode == BubbleDefenceFree.MODE_GAME_OVER) //player lost or won the game
			{
				mApp.onShowScores();
				return true;
			}
			else
			{
				// In the menu, loading or any other mode, Back sets MODE_EXIT and hands off to
				// onPlayerLeaving. Back is always consumed by this view.
				mApp.gameMode = BubbleDefenceFree.MODE_EXIT;
				mApp.onPlayerLeaving();
				return true;				
			}
		}
		// Keys other than Back go to the default View handling.
		return super.onKeyDown(keyCode, event);
	}	
	
	
	@Override public boolean onTrackballEvent(MotionEvent event)
	{		
		int action = event.getAction();
		
		// In the game modes the trackball moves and installs a tower being placed. In other modes,
		// and for trackball actions other than up and move, events go to the default handler.
		if (mApp.gameMode == BubbleDefenceFree.MODE_CONSTRUCTION || 
			mApp.gameMode == BubbleDefenceFree.MODE_WAVE)
		{
			float xDelta, yDelta;
		
			switch (action) 
			{
			// Pressing the trackball installs the new tower when canInstallTower allows; the event
			// is consumed even when no tower is being placed.
			case MotionEvent.ACTION_UP:
				if (mApp.mEngine.newTower != null)
				{
					if (mApp.mEngine.canInstallTower())
					{
						mApp.mEngine.InstallNewTower();
						invalidate();
					}
				}
				return true;		    
			case MotionEvent.ACTION_MOVE:
				if (mApp.mEngine.newTower != null)
				{
					// Trackball events report relative motion, which is reduced to a unit step on
					// the dominant axis as with touch drags. Example: x 0.3 and y 0.1 give (1, 0).
					xDelta = event.getX();
					yDelta = event.getY();
		
					if (Math.abs(xDelta) > Math.abs(yDelta))
					{
						yDelta = 0;
						if (xDelta == 0) xDelta = 0;
						else xDelta /= Math.abs(xDelta);
					}
					else
					{
						xDelta = 0;
						if (yDelta == 0) yDelta = 0;
						else yDelta /= Math.abs(yDelta);
					}
					mApp.mEngine.MoveNewTower((int)xDelta, (int)yDelta);
					invalidate();
				}
				return true;
			}    
		}
		return super.onTrackballEvent(event);
	}



// ---------------------------------------------------
// ---------------------------------------------------
// helper functions
// ---------------------------------------------------
// ---------------------------------------------------	

    private void setFont(Typeface font, float size, Paint paint)
    {
    	paint.setTypeface(font);
    	paint.setTextSize(size);
    }
        
    /**
     * Changes the shared paint's font and returns the string's tight bounds as (width, height);
     * later text drawn with that paint uses this font.
     */
    private Point setFontGetSpan(String s, Typeface font, float size, Paint paint)
    {
		paint.setTypeface(font);
		paint.setTextSize(size);
		Rect r = new Rect();
		paint.getTextBounds(s, 0, s.length(), r);
		return new Point(r.width(), r.height());
    }
	
    /**
     * Makes the same measurement on a throwaway Paint, leaving the shared paint's font unchanged.
     */
    private Point getTextSpan(String s, Typeface font, float size)
    {
		Paint p = new Paint();
		p.setTypeface(font);
		p.setTextSize(size);
		Rect r = new Rect();
		p.getTextBounds(s, 0, s.length(), r);
		return new Point(r.width(), r.height());
    }	

    
    /**
     * Records the engine's paused flag, then pauses the engine and shows the overlay; closing help
     * in onTouchEvent or onKeyDown reads engineWasPaused to decide how to resume.
     */
    public void showHelp()
    {
		helpVisible = true;
		engineWasPaused = mApp.mEngine.paused;
		mApp.mEngine.paused = true;
		invalidate();    	
    }
}
