/*
 * Runs the game as one full-screen activity whose gameMode field steers a flow of menu,
 * construction, wave, game over and scores. The screen and engine call back into it as events
 * happen: onScreenReady, onStartNewLevel, onNewWave, onWaveSetFinished, onLevelFinished and
 * onShowScores. Each finished wave set leaves an in-memory snapshot, which doExit writes to the
 * database and onStartNewLevel offers to resume for the same map and difficulty. The database
 * adapter is opened just before each read or write and closed right after. Dialog clicks are told
 * apart by comparing the dialog against the stored references.
 */
package com.valritor.bdfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.admob.android.ads.AdView;

public class BubbleDefenceFree extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    	public GameEngine mEngine;
    	public int level=0;
    	/**
    	 * One of the MODE_ constants. It decides which menu items appear and whether closing a
    	 * dialog restarts the engine.
    	 */
    	public int gameMode=MODE_LOADING;
    	public int difficultyLevel=0;
    	/**
    	 * Indexed by difficultyLevel, from 0 to DIFFICULTY_LEVEL_COUNT-1, and stored as the level
    	 * name of a score.
    	 */
    	public String[] difficultyLabel={"Easy","Casual","Intermediate","Expert","Insane"};
    		
    	public static final int MODE_LOADING=0;
        public static final int MODE_MENU=1;
    	public static final int MODE_CONSTRUCTION=2;
    	public static final int MODE_WAVE=3;
    	public static final int MODE_GAME_OVER=4;
    	public static final int MODE_SCORES=5;
    	public static final int MODE_EXIT=6;
    	
    	private static final int MENU_ABOUT=0;
    	private static final int MENU_HELP=1;
    	private static final int MENU_SHOW_SCORES=2;
    	private static final int MENU_RESET_SCORES=3;
    	    	    	    	    	    	
    	private static final int EXIT_GAME_DIALOG=101;
    	private static final int GAME_PAUSED_DIALOG=102;
    	private static final int LOAD_GAME_DIALOG=103;
    	private static final int ABOUT_DIALOG=104;
    	private static final int RESET_SCORES_DIALOG=105;
    	private static final int GET_FULL_GAME_DIALOG=106;

    	public static final int DIFFICULTY_LEVEL_COUNT=5;
    	private static final int AD_FREQUENCY=5;
    	
    	private GameScreen mScreen;
    	/**
    	 * State at the end of the last finished wave set, or one loaded from the database. It
    	 * reaches the database only through doExit.
    	 */
    	private GameSnapshot lastSnapshot;
	    private AlertDialog mLoadGameDialog;
	    private AlertDialog mExitGameDialog;
	    private AlertDialog mGamePausedDialog;
	    private AlertDialog mAboutDialog;
	    private AlertDialog mResetScoresDialog;
	    private AlertDialog mGetFullGameDialog;
	    
	    private DatabaseAdapter mDbAdapter;
	    
	    public PowerManager.WakeLock mWakeLock;
	    private GameSnapshots savedSnapshots;
	    public GameScores bestScores;
	    public GameScore lastScore;
	    	    
	    /**
	     * Per-type bubble counts for the next wave set, filled by getHintIndex.
	     */
	    public int[] bCount;
	    
	    public int hintIndex=0;
	    
	    /**
	     * Preference keys that remember the last map and difficulty between launches.
	     */
	    private String LAST_MAP="LastMap";
	    private String LAST_DIFFICULTY_LEVEL="LastDifficultyLevel";
	    private AdView mAd;
	    
	    
	    
	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    	// The wake lock is only created here. This activity holds it in a public field.
	    	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Bubble Defense");
	    	
	    	mDbAdapter=new DatabaseAdapter(this.getApplicationContext());
	    	
	        setContentView(R.layout.bd_layout);
	        mScreen=(GameScreen)findViewById(R.id.game_screen);
	    	mScreen.mApp=this;
	    	mAd=(AdView)findViewById(R.id.ad);
	    	
	    }

	    /**
	     * The engine is built only here, once the screen reports it is ready, because the engine
	     * takes that screen. Scores and saved snapshots are loaded within a single open/close of
	     * the database. The last map and difficulty come back from preferences and default to 0.
	     */
	    public void onScreenReady() {
	    	mEngine=new GameEngine(this,mScreen);
	    	
	    	mDbAdapter.open();
	    	bestScores=new GameScores(mDbAdapter);
	    	savedSnapshots=new GameSnapshots(mDbAdapter);
	    	mDbAdapter.close();
	    	    	    	
	    	SharedPreferences settings=getPreferences(MODE_PRIVATE);
	    	level=settings.getInt(LAST_MAP, 0);
	    	difficultyLevel=settings.getInt(LAST_DIFFICULTY_LEVEL, 0);
	    	mScreen.prepareImages();
	    }
	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	menu.add(0,MENU_SHOW_SCORES,0,"Best scores")
	    		.setIcon(R.drawable.scores);
	    	menu.add(0,MENU_RESET_SCORES,0,"Reset scores")
    			.setIcon(R.drawable.reset);
	    	menu.add(0,MENU_HELP,0,"Instructions")
	    		.setIcon(R.drawable.instructions);
	    	menu.add(0,MENU_ABOUT,0,"About")
	    		.setIcon(R.drawable.about);
	    	return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	switch(item.getItemId()) {
	    	case MENU_ABOUT:
	    		showDialog(ABOUT_DIALOG);
	    		return true;
	    	case MENU_HELP:
	    		mScreen.showHelp();
	    		return true;
	    	case MENU_SHOW_SCORES:
	    		// The scores screen can be opened only from the main menu.
	    		if (gameMode==MODE_MENU) {gameMode=MODE_SCORES; mScreen.invalidate();}
	    		return true;
	    	case MENU_RESET_SCORES:
	    		// Resetting is allowed from the menu or the scores screen. The actual erase waits
	    		// for the confirmation dialog.
	    		if (gameMode==MODE_MENU||gameMode==MODE_SCORES) {showDialog(RESET_SCORES_DIALOG);}		
	    		return true;
	    	}
	    	return false;
	    }

	    @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {	    	
	    	// Visibility follows the same mode checks that onOptionsItemSelected applies.
	    	menu.findItem(MENU_SHOW_SCORES).setVisible((gameMode==MODE_MENU));
	    	menu.findItem(MENU_RESET_SCORES).setVisible((gameMode==MODE_SCORES)||(gameMode==MODE_MENU));
	    	return true;
	    }
	    
	    public void showMenu() {
	    	gameMode=MODE_MENU;
			mScreen.invalidate();
	    }

	    public void changeMap(int increment) {
			level+=increment;
			// Clamps the map index against bounds 0 and 6.
			level=Utilities.clamp(0, level, 6);
	    }
	    
	    public void changeDifficulty(int increment) {
	    	difficultyLevel+=increment;
	    	difficultyLevel=Utilities.clamp(0, difficultyLevel, DIFFICULTY_LEVEL_COUNT-1);
	    }
	    
	    @Override
	    protected Dialog onCreateDialog(int id) {
	    	AlertDialog dialog=null;
	    	
	    	switch(id) {
	    		case ABOUT_DIALOG:
	    			mAboutDialog=buildModalDialog(R.drawable.tower_4, 
	    					"Bubble Defense",
	    					"Crafted in 2009 by Example Game Studio\nImages courtesy of:\n   artist.example (balloons)\n   webappers.com (icons)\n   Digital Artist Toolbox (road signs)", "Ok", "");
	    			dialog=mAboutDialog;
	    			break;
	    		case RESET_SCORES_DIALOG:
	    			mResetScoresDialog=buildModalDialog(R.drawable.warning,
	    					"Reset top scores?",
	    					"WARNING!\nThe top scores will be erased after you click reset. There is no way to restore them.","Reset scores","Cancel");	    			
	    			dialog=mResetScoresDialog;
	    			break;
	    		case LOAD_GAME_DIALOG:
	    			mLoadGameDialog=buildModalDialog(R.drawable.load,
	    					"Load saved game?",
	    					"You have an unfinished game for this map on this difficulty setting.","Continue old game","Start new game");
	        		dialog=mLoadGameDialog;
	        		break;
	    		case EXIT_GAME_DIALOG:
	    			mExitGameDialog=buildModalDialog(R.drawable.exit,
	    					getResources().getString(R.string.ARE_YOU_SURE),
	    					"If you choose to exit, your progress to this point will be saved.",
	    					getResources().getString(R.string.NO),getResources().getString(R.string.EXIT));
	        		dialog=mExitGameDialog;
	        		break;
	    		case GAME_PAUSED_DIALOG:
	    			mGamePausedDialog=buildModalDialog(R.drawable.exit,
	    					getResources().getString(R.string.GAME_PAUSED),
	    					"If you choose to exit, your progress to this point will be saved.",
	    					getResources().getString(R.string.RESUME),getResources().getString(R.string.EXIT));
	        			dialog=mGamePausedDialog;
	        			break;
	    		case GET_FULL_GAME_DIALOG:
	    			mGetFullGameDialog=buildModalDialog(R.drawable.tower_4,
	    					"Thank you for playing", 
	    					"Ad-free version of this game is available on the Android Market", 
	    					"Get the ad-free game", 
	    					"Exit");
	        		dialog=mGetFullGameDialog;
	        		break;	        			
	    	}
	    	return dialog;
	    }
	    
	    /**
	     * With an empty secondChoice, only the positive button is added. This activity receives
	     * both the button clicks and the cancel.
	     */
	    private AlertDialog buildModalDialog(int iconID, String header, String message, String firstChoice, String secondChoice) {
	    	AlertDialog.Builder builder=new AlertDialog.Builder(this)
	    								.setIcon(iconID)
	    								.setTitle(header)
	    								.setMessage(message)
	    								.setPositiveButton(firstChoice, this)
	    								.setOnCancelListener(this);
	    	if (secondChoice.length()>0) builder.setNegativeButton(secondChoice, this);
	    	return builder.create();
	    }
	    
	    public void onClick(DialogInterface dialog, int which) {
	    	dialog.dismiss();
	    	
	    	if (dialog==mExitGameDialog||dialog==mGamePausedDialog) {
		    	// The second choice is EXIT in both the exit and paused dialogs. Any other button
		    	// resumes a running wave.
		    	if (which==DialogInterface.BUTTON_NEGATIVE) {
		    		doExit();
		    	} else {
		    		// A running wave was stopped by onPause or onCancelLevel, so it is restarted
		    		// here. Outside a wave, nothing needs to resume.
		    		if (gameMode==MODE_WAVE) mEngine.Start();
		    	}
	    	}
	    	if (dialog==mLoadGameDialog) {
	    		// The first choice is "Continue old game". The other choice deletes the stored
	    		// snapshot. Both paths then enter construction mode.
	    		if (which==DialogInterface.BUTTON_POSITIVE) {
	    			// The snapshot is restored before startNewLevel so that construction mode
	    			// opens on the restored state.
	    			mEngine.RestoreSnapshot(lastSnapshot);
	    			mScreen.invalidate();
	    		} else {
	    			// Declining removes the stored snapshot for this map and difficulty, so it is
	    			// not offered again.
	    			mDbAdapter.open();
	        		savedSnapshots.removeSnapshot(level,difficultyLevel);
	        		mDbAdapter.close();
	        		lastSnapshot=null;
	    		}
	    		startNewLevel();
	    	}
	    	if (dialog==mResetScoresDialog) {
	    		if (which==DialogInterface.BUTTON_POSITIVE) {
	    			eraseScores();
	    			gameMode=MODE_SCORES;
	    			mScreen.invalidate();
	    		} 
	    	}
	    	if (dialog==mGetFullGameDialog) {
	    		if (which==DialogInterface.BUTTON_POSITIVE) {
	    			Intent myIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.valritor."));
	    			startActivity(myIntent);
	    		}
	    		// The activity finishes whichever button is pressed.
	    		BubbleDefenceFree.this.finish();
	    	}	    		    		    	
	    }
	    
	    /**
	     * Cancelling counts as the soft choice. It resumes a running wave, or continues the saved
	     * game when the load dialog is open.
	     */
	    public void onCancel(DialogInterface dialog) {
	    	dialog.dismiss();
	    	if ((dialog==mExitGameDialog||dialog==mGamePausedDialog)&&gameMode==MODE_WAVE) {
	    		mEngine.Start();
	    	}
	    	if (dialog==mLoadGameDialog) {
	    		mEngine.RestoreSnapshot(lastSnapshot);
	    		mScreen.invalidate();
	    		startNewLevel();
	    	}
	    }
	    
	    /**
	     * Resets the engine and prepares the chosen map first. The saved snapshot is looked up
	     * only afterwards, and it decides whether the load dialog is shown or play starts
	     * directly.
	     */
	    public void onStartNewLevel() {
	    	mEngine.Reset();
	    	mEngine.PrepareLevel(level);
	    
	    	mDbAdapter.open();
	    	lastSnapshot=savedSnapshots.getSnapshot(level,difficultyLevel);
	    	mDbAdapter.close();
	    	    	    	
	    	if (lastSnapshot!=null) {
	    		showDialog(LOAD_GAME_DIALOG);
	    	} else {
	    		startNewLevel();
	    	}
	    }
	    
	    private void startNewLevel() {
	    	mScreen.resetHintFlags();
	    	// The hint is picked before the mode changes, so the construction screen can show it.
	    	hintIndex=getHintIndex();
	    	// Save level info
	    	SharedPreferences settings=getPreferences(MODE_PRIVATE);
	    	SharedPreferences.Editor editor=settings.edit();
	    	editor.putInt(LAST_MAP, level);
	    	editor.putInt(LAST_DIFFICULTY_LEVEL, difficultyLevel);
	    	// Saves the chosen map and difficulty, so that onScreenReady restores them on the next
	    	// launch.
	    	editor.commit();
	    	
			gameMode=MODE_CONSTRUCTION;
			mScreen.waveInfoVisible=true;
			mScreen.invalidate();
	    }
	    
	    @Override
	    protected void onResume() {
	        super.onResume();
	    }
	    
	    @Override
	    protected void onPause() {
	        super.onPause();
	        
	        // If the game is running, pause it
	        if (gameMode==MODE_WAVE&&mEngine.paused==false) {
	        	mEngine.Stop();
	        	showDialog(GAME_PAUSED_DIALOG);
	        }
	    }

	    public void onCancelLevel() {
	    	mEngine.Stop();
	    	showDialog(EXIT_GAME_DIALOG);
	    }
	    
	    /**
	     * Only the state from the last finished wave set is saved. Progress inside the current
	     * wave is dropped. If no wave set has finished and no snapshot was loaded, nothing is
	     * written.
	     */
	    private void doExit() {
	    	if (lastSnapshot!=null) {
	    		mDbAdapter.open();
	    		savedSnapshots.addSnapshot(lastSnapshot);
	    		mDbAdapter.close();
	    	}
			mEngine.Stop(); 
			gameMode=MODE_MENU;
			mScreen.invalidate();    	
	    }
	    
	    /**
	     * Builds the score for the map just played, stores it among the best scores, and then
	     * switches to the scores screen with the ad shown.
	     */
	    public void onShowScores() {
	    	lastScore=new GameScore();
	    	lastScore.mapName=LevelFactory.levelName[level];
	    	lastScore.levelName=difficultyLabel[difficultyLevel];
	    	lastScore.wavesCompleted=mEngine.wavesCompleted;
	    	lastScore.totalWaves=mEngine.currentLevel.waveSetCount;
	    	lastScore.livesLeft=mEngine.currentLevel.lives;
	    	// The lives fraction is always measured against MAX_LIVES, not the level's starting
	    	// lives.
	    	lastScore.totalLives=GameEngine.MAX_LIVES;
	    	// Wave progress counts ten times the lives fraction. With a floating-point multiplier
	    	// of 1.0, 5 of 10 waves and lives at half of MAX_LIVES, the score is
	    	// 1000*(1.0*5/10*10+0.5)=5500.
	    	lastScore.score=(int)(1000*((GameEngine.difficultyMultiplier*
	    		lastScore.wavesCompleted/lastScore.totalWaves*10
	    		)+((float)lastScore.livesLeft/(float)lastScore.totalLives)));
	    	    	    	
			mDbAdapter.open();
			// The score is added and the list saved within one open/close of the database.
			bestScores.addScore(lastScore);
			bestScores.saveScores();
			mDbAdapter.close();
			gameMode=MODE_SCORES;
			mScreen.invalidate();
			showAd();
	    }
	    
	    public void onLevelFinished() {
	    	mDbAdapter.open();
	    	// A finished map leaves no snapshot, so the next start on this map and difficulty is
	    	// not offered a resume.
	    	savedSnapshots.removeSnapshot(level, difficultyLevel);
	    	mDbAdapter.close();
	    	mEngine.Stop(); 
			gameMode=MODE_GAME_OVER;
			mScreen.invalidate();
	    }
	    
	    public void onWaveSetFinished() {
	    	// The snapshot is kept in memory only until doExit stores it. The towers are taken
	    	// through GameSnapshots.cloneTowers.
	    	lastSnapshot=new GameSnapshot();
	    	lastSnapshot.difficulty=difficultyLevel;
	    	lastSnapshot.map=level;
	    	lastSnapshot.lives=mEngine.currentLevel.lives;
	    	lastSnapshot.money=mEngine.currentLevel.money;
	    	lastSnapshot.towers=GameSnapshots.cloneTowers(mEngine.towers);
	    	lastSnapshot.waveSet=mEngine.currentWaveSet;
	    	// getHintIndex looks at currentWaveSet+1, so the hint matches the bubbles of the
	    	// coming wave set.
	    	hintIndex=getHintIndex();
	    	
			mEngine.Stop(); 
			gameMode=MODE_CONSTRUCTION;
			mScreen.waveInfoVisible=true;
			mScreen.towerMenuVisible=false;
			mScreen.invalidate();
	    }
	    
	    public void onNewWave() {
	    	// A wave launches only from construction mode, so tapping during a running wave does
	    	// not launch another.
	    	if (gameMode==MODE_CONSTRUCTION) {
	    		mEngine.LaunchNextWave();
	    		mEngine.Start();
	    	}
	    }
	    
	    
	    
	    /**
	     * The first 7 hint slots match bubble types. The highest-numbered type that appears in the
	     * next wave set and has not yet been hinted wins, because later matches overwrite earlier
	     * ones. Failing that, the lowest unshown general slot from 7 upward is used. If all slots
	     * have been shown, a random general slot is picked. With types 0 and 2 present and both
	     * unseen, the result is 2. The chosen slot is marked as shown.
	     */
	    private int getHintIndex() {
	    	bCount=mEngine.currentLevel.getBubbleCount(mEngine.currentWaveSet+1);
	    	int hintIndex=-1;
	    	for (int i=0; i<7; i++) {
	    		if (bCount[i]>0) if (mScreen.hintShown[i]==false) hintIndex=i;
	    	}
	    	if (hintIndex<0) {
	    		for (int i=(mScreen.hintShown.length-1); i>=7; i--) {
	    			if (mScreen.hintShown[i]==false) hintIndex=i;
	    		}
	    	}
	    	if (hintIndex<0) {
	    		hintIndex=GameEngine.rnd.nextInt(mScreen.hintShown.length-7)+7;
	    	}
	    	mScreen.hintShown[hintIndex]=true;
	    	return hintIndex;
	    }
	    
	    public void eraseScores() {
	    	// Clears the in-memory last score together with the stored best scores.
	    	lastScore=null;
	    	mDbAdapter.open();
	    	bestScores.eraseScores();
	    	mDbAdapter.close();
	    }
	    
	    public void onPlayerLeaving() {
	    	// Leaving shows the ad-free offer. Its dialog finishes the activity whichever button
	    	// is pressed.
	    	showDialog(GET_FULL_GAME_DIALOG);
	    }
	    
	    public void showAd() {
	    	// Any exception while showing the ad is printed and swallowed, so the game carries on
	    	// without it.
	    	try {
	    		mAd.setVisibility(View.VISIBLE);
	    		mAd.bringToFront();
	    	} catch (Exception e) {
	    		System.out.println("Exception in showAd: "+e.getMessage());
	    	}
	    }
	    public void dismissAd() {
	    	// The game screen is brought to the front before the ad is hidden, so it ends up drawn
	    	// above the ad.
	    	mScreen.bringToFront();
	    	try {
	    		mAd.setVisibility(View.INVISIBLE);
	    	} catch (Exception e) {
	    		System.out.println("Exception in dismissAd: "+e.getMessage());
	    	}
	    }
}
