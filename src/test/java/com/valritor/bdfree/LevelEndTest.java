/*
 * Tests how a level ends, pauses or is left, and what is kept in the database: won levels and
 * scores, saved games, the options menu and quitting from the menu. Each test drives its own Play
 * through taps, Back, dialog buttons and the activity controller. playEmptyWaveSet empties the
 * next wave set on every path and launches it, so a set can be finished in 80 ms. database and
 * savedGame open a DatabaseAdapter on the application context to plant or read snapshots by map
 * and difficulty. Building a second Play after the first shows what was stored.
 */
package com.valritor.bdfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** The end of a level, leaving and pausing, saved games, the options menu, quit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.valritor.bdfree")
public class LevelEndTest {
	/**
	 * x of the start button in the header, tapped at y 24.
	 */
	private static final int START = 239;

	/** Launches the next wave set with its bubbles held back, so that it ends at once. */
	private static void playEmptyWaveSet(Play play) {
		GameEngine engine = play.engine();
		LevelFactory.Level level = engine.currentLevel;
		for (int i = 0; i < level.pathCount; i++) {
			// Waves are stored at waveSet*pathCount+path, and currentWaveSet is the last finished
			// set, so currentWaveSet+1 is the set that the tap launches; from -1 this is set 0.
			BubbleWave w = (BubbleWave) level.waves.elementAt((engine.currentWaveSet + 1) * level.pathCount + i);
			w.firstInactive = w.waveElements.size();
			// Bosses come from bossCount, not from waveElements, so both must be cleared for the
			// set to spawn nothing.
			w.bossCount = 0;
		}
		// After a set ends the wave info box covers the field, and it has to be closed by a tap
		// before the start button can be pressed.
		if (play.screen.waveInfoVisible)
			play.tap(240, 100);
		play.tap(START, 24);
		// 80 ms is two 40 ms ticks, after which the empty set has ended.
		play.idle(80);
	}

	private static DatabaseAdapter database() {
		// Each call opens a new adapter, which the caller closes.
		return new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();
	}

	private static GameSnapshot savedGame(int map, int difficulty) {
		DatabaseAdapter db = database();
		// Null when no game is saved for this map and difficulty.
		GameSnapshot s = db.getSnapshot(map, difficulty);
		db.close();
		return s;
	}

	@Test
	public void aWonLevelKeepsItsScoreAndShowsTheScoresWithTheAd() {
		Play play = new Play();
		View ad = play.app.findViewById(R.id.ad);
		play.startLevel(0, 0);
		// A saved game of this map and difficulty, left from an earlier try.
		DatabaseAdapter db = database();
		db.addSnapshot(new GameSnapshot());
		db.close();
		// Map 0 has 15 wave sets; marking 13 as finished makes the launched set 14 the last, which
		// wins the level.
		play.engine().currentWaveSet = LevelFactory.levelWaveCount[0] - 2;
		playEmptyWaveSet(play);
		assertEquals(BubbleDefenceFree.MODE_GAME_OVER, play.app.gameMode);
		assertTrue(play.engine().playerWon);
		// Winning deletes the saved game of this map and difficulty.
		assertNull(savedGame(0, 0));
		assertEquals(play.screen.mBF.mYouWonBitmap.getPixel(120, 40), play.pixel(240, 160));
		// The ad stays hidden on the game over screen and shows only on the scores.
		assertEquals(View.INVISIBLE, ad.getVisibility());

		play.tap(240, 160);
		assertEquals(BubbleDefenceFree.MODE_SCORES, play.app.gameMode);
		// 1000 * (0.85 * 15 / 15 * 10 + 20 / 99)
		assertEquals(8702, play.app.lastScore.score);
		assertEquals(View.VISIBLE, ad.getVisibility());
		play.tap(240, 160);
		assertEquals(BubbleDefenceFree.MODE_MENU, play.app.gameMode);
		assertEquals(View.INVISIBLE, ad.getVisibility());

		// A new Play loads its best scores from the database, so the won score was stored.
		Play again = new Play();
		assertEquals(1, again.app.bestScores.scores.size());
		assertEquals(8702, again.app.bestScores.scores.get(0).score);
	}

	@Test
	public void leavingSavesTheLastFinishedWaveSet() {
		Play play = new Play();
		play.startLevel(0, 0);
		// Installed before wave set 0; the second tower, installed during wave set 1, is not part
		// of the saved game.
		PlayTest.install(play, 0, 200, 125);
		playEmptyWaveSet(play);
		// The money at the end of wave set 0 is what the saved game must hold.
		int money = play.engine().currentLevel.money;
		play.tap(240, 100);
		play.tap(START, 24);
		play.idle(400);
		PlayTest.install(play, 0, 300, 215);

		// Back during a wave pauses the engine and asks; the positive button continues, which the
		// moving bubble shows.
		play.back();
		assertTrue(play.engine().paused);
		Bubble b = (Bubble) play.engine().bubbles.elementAt(0);
		float position = b.position;
		play.press(AlertDialog.BUTTON_POSITIVE);
		play.idle(400);
		assertTrue(b.position > position);

		play.back();
		// The negative button leaves to the menu and saves the state of the last finished set, 0.
		play.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(BubbleDefenceFree.MODE_MENU, play.app.gameMode);
		GameSnapshot saved = savedGame(0, 0);
		assertEquals(0, saved.waveSet);
		assertEquals(money, saved.money);
		assertEquals(20, saved.lives);
		assertEquals(1, saved.towers.size());
	}

	@Test
	public void pausingDuringAWaveStopsItUntilResumed() {
		Play play = new Play();
		play.startLevel(0, 0);
		play.tap(START, 24);
		play.idle(400);
		// The activity's own pause, as from the system, pauses the engine and shows the same
		// question, which is answered after resume.
		play.controller.pause();
		assertTrue(play.engine().paused);
		assertTrue(play.dialog().isShowing());
		play.controller.resume();
		play.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(play.engine().paused);

		play.controller.pause();
		play.controller.resume();
		play.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(BubbleDefenceFree.MODE_MENU, play.app.gameMode);
	}

	@Test
	public void aSavedGameIsContinuedOrStartedAnew() {
		GameSnapshot s = new GameSnapshot();
		s.map = 1;
		s.difficulty = 2;
		s.waveSet = 3;
		s.money = 777;
		s.lives = 9;
		s.towers.addElement(new Tower(1, 200, 150, 2));
		DatabaseAdapter db = database();
		db.addSnapshot(s);
		db.close();

		Play play = new Play();
		play.app.level = 1;
		play.app.difficultyLevel = 2;
		// Go finds the saved game of map 1 on difficulty 2 and asks; the positive button continues
		// it in construction.
		play.go();
		play.press(AlertDialog.BUTTON_POSITIVE);
		GameEngine engine = play.engine();
		assertEquals(BubbleDefenceFree.MODE_CONSTRUCTION, play.app.gameMode);
		assertEquals(3, engine.currentWaveSet);
		assertEquals(777, engine.currentLevel.money);
		assertEquals(9, engine.currentLevel.lives);
		assertEquals(2, ((Tower) engine.towers.elementAt(0)).level);

		// Back on the question continues too.
		Play again = new Play();
		// The second Play starts on the map and difficulty remembered from the first, so Go finds
		// the same saved game.
		again.go();
		again.backOnDialog();
		assertEquals(3, again.engine().currentWaveSet);

		// Leave this level to the menu, which saves it again, then choose on Go to start anew.
		play.tap(240, 100);
		play.back();
		play.press(AlertDialog.BUTTON_NEGATIVE);
		play.go();
		play.press(AlertDialog.BUTTON_NEGATIVE);
		// The engine object read before is still the one in use, so it was reset for the new start
		// instead of replaced.
		assertEquals(-1, engine.currentWaveSet);
		assertEquals(LevelFactory.levelMoney[1], engine.currentLevel.money);
		assertEquals(0, engine.towers.size());
		assertNull(savedGame(1, 2));
	}

	@Test
	public void theOptionsMenuShowsAndResetsTheScoresAndTellsAbout() {
		// Saved before the Play is built, so the app starts with one best score.
		GameScore score = new GameScore();
		score.mapName = "m";
		score.levelName = "l";
		DatabaseAdapter db = database();
		GameScores scores = new GameScores(db);
		scores.addScore(score);
		scores.saveScores();
		db.close();
		Play play = new Play();
		assertEquals(1, play.app.bestScores.scores.size());
		RoboMenu menu = new RoboMenu(play.app);
		play.app.onCreateOptionsMenu(menu);
		play.app.onPrepareOptionsMenu(menu);
		// Item 2 shows the best scores and is offered in the menu.
		assertTrue(menu.findItem(2).isVisible());
		shadowOf(play.app).clickMenuItem(2);
		assertEquals(BubbleDefenceFree.MODE_SCORES, play.app.gameMode);

		// In the scores, item 2 is hidden and item 3 resets them, after confirmation, both in
		// memory and in the database.
		play.app.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(2).isVisible());
		assertTrue(menu.findItem(3).isVisible());
		shadowOf(play.app).clickMenuItem(3);
		play.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, play.app.bestScores.scores.size());
		assertEquals(0, new Play().app.bestScores.scores.size());

		// Item 0 is the about dialog.
		shadowOf(play.app).clickMenuItem(0);
		assertTrue(shadowOf(play.dialog()).getMessage().toString().startsWith("Crafted in 2009"));

		// Best scores only from the menu.
		play.tap(240, 160);
		play.startLevel(0, 0);
		play.app.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(2).isVisible());
		assertFalse(menu.findItem(3).isVisible());
		// Item 2 is hidden during construction, and clicking it anyway leaves the mode as it is.
		shadowOf(play.app).clickMenuItem(2);
		assertEquals(BubbleDefenceFree.MODE_CONSTRUCTION, play.app.gameMode);
	}

	@Test
	public void backInTheMenuClosesTheGameOrOpensTheMarket() {
		Play play = new Play();
		// Back in the menu switches to MODE_EXIT and asks; the positive button opens a market link
		// and closes the app, the negative one only closes it.
		play.back();
		assertEquals(BubbleDefenceFree.MODE_EXIT, play.app.gameMode);
		play.press(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(play.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
		assertTrue(play.app.isFinishing());

		Play other = new Play();
		other.back();
		other.press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(other.app).getNextStartedActivity());
		assertTrue(other.app.isFinishing());
	}
}
