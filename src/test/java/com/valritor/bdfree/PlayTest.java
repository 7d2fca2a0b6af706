/*
 * Plays through a level's construction and waves by taps: Go in the menu builds the level and
 * shows the wave info, help opens and closes, towers are made, moved and installed, the tower menu
 * upgrades and sells, and a wave set runs to its end. install is shared with LevelEndTest. A WHITE
 * pixel in the middle of the field tells that an info or help box is covering it.
 */
package com.valritor.bdfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From Go in the menu through a wave set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.valritor.bdfree")
public class PlayTest {
	private static final int WHITE = 0xFFFFFFFF;

	@Test
	public void goBuildsTheLevelAndOpensConstructionWithTheWaveInfo() throws InterruptedException {
		Play play = new Play();
		// Two steps right choose map 2, which has three paths, and one step up chooses difficulty
		// 1.
		play.tap(448, 144);
		play.tap(448, 144);
		play.tap(313, 249);
		play.go();
		GameEngine engine = play.engine();
		assertEquals(BubbleDefenceFree.MODE_CONSTRUCTION, play.app.gameMode);
		assertEquals(3, engine.currentLevel.pathCount);
		assertEquals(LevelFactory.levelMoney[2], engine.currentLevel.money);
		assertEquals(-1, engine.currentWaveSet);
		// Before the first wave set currentWaveSet is -1, so the info box counts wave set 0.
		assertArrayEquals(engine.currentLevel.getBubbleCount(0), play.app.bCount);
		// The wave info box covers the field; a touch closes it.
		assertTrue(play.screen.waveInfoVisible);
		assertEquals(WHITE, play.pixel(240, 250));
		play.tap(240, 100);
		assertFalse(play.screen.waveInfoVisible);
		assertTrue(WHITE != play.pixel(240, 250));
		// Hints wrap at any width: a word wider than a line is cut where it overflows.
		final TextFactory hints = new TextFactory(play.app);
		// The wrap runs on its own thread, and the join has a time limit, so a wrap that never
		// ends fails the test instead of hanging it.
		Thread wrap = new Thread(() -> hints.preWrapText(Typeface.DEFAULT, 12, 30));
		wrap.setDaemon(true);
		wrap.start();
		wrap.join(10000);
		assertFalse(wrap.isAlive());
		// At 30 pixels wide the first hint breaks into more than 10 lines.
		assertTrue(hints.hintLines[0].size() > 10);

		// A new Play starts on the map and difficulty of the last Go.
		Play again = new Play();
		assertEquals(2, again.app.level);
		assertEquals(1, again.app.difficultyLevel);
	}

	@Test
	public void helpClosesBackToTheEnginesEarlierState() {
		Play play = new Play();
		play.go();
		// As after a wave set, when the engine stands paused.
		play.app.onWaveSetFinished();
		// The help icon opens the help box; a tap closes it and leaves the engine paused, with no
		// wake lock held.
		play.tap(440, 238);
		assertEquals(WHITE, play.pixel(240, 300));
		play.tap(240, 160);
		assertTrue(WHITE != play.pixel(240, 300));
		assertTrue(play.engine().paused);
		assertFalse(play.app.mWakeLock.isHeld());

		// From the options menu, during a wave: the bubbles wait while help shows.
		play.tap(240, 100);
		play.tap(239, 24);
		play.idle(400);
		// Item 1 of the options menu shows help; the frame is drawn by hand, since clicking the
		// item draws nothing.
		shadowOf(play.app).clickMenuItem(1);
		play.draw();
		assertEquals(WHITE, play.pixel(240, 300));
		Bubble b = (Bubble) play.engine().bubbles.elementAt(0);
		float position = b.position;
		play.idle(400);
		assertEquals(position, b.position, 0f);
		// Back closes help and the bubbles move on.
		play.back();
		assertTrue(WHITE != play.pixel(240, 300));
		play.idle(400);
		assertTrue(b.position > position);
	}

	@Test
	public void aTowerIsMadeMovedAndInstalledWhereAllowed() {
		Play play = new Play();
		play.startLevel(0, 0);
		GameEngine engine = play.engine();
		// The first header icon makes a tower of type 0, which first stands just below the header,
		// on the path; a second tap on the icon installs nothing there.
		play.tap(44, 24);
		Tower tower = engine.newTower;
		assertNotNull(tower);
		// Just below the header it stands on the path: the install icon refuses it.
		assertFalse(engine.canInstallTower());
		play.tap(44, 24);
		assertEquals(0, engine.towers.size());

		play.tap(200, 125);
		assertEquals(200, tower.x);
		assertEquals(125, tower.y);
		long down = SystemClock.uptimeMillis();
		// After a 600 ms press, the drag of 10 right and 3 up moves the tower to (201, 125).
		play.touch(MotionEvent.ACTION_DOWN, 200, 125, down);
		play.idle(600);
		play.touch(MotionEvent.ACTION_MOVE, 210, 122, down);
		play.touch(MotionEvent.ACTION_UP, 210, 122, down);
		assertEquals(201, tower.x);
		assertEquals(125, tower.y);
		MotionEvent ball = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, -2f, 0);
		// A trackball move of -2 lifts the tower by one pixel.
		play.app.dispatchTrackballEvent(ball);
		assertEquals(124, tower.y);

		play.draw();
		play.tap(44, 24);
		assertNull(engine.newTower);
		assertEquals(1, engine.towers.size());
		// Installing takes the cost of a type 0 tower at level 0 from the 300 of map 0.
		assertEquals(300 - GameEngine.TOWER_COST[0][0], engine.currentLevel.money);

		// Not on another tower; Back cancels.
		play.tap(44, 24);
		play.tap(210, 125);
		assertFalse(engine.canInstallTower());
		// A trackball press tries to install, but at x 210 the new tower overlaps the one at 200.
		MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0);
		play.app.dispatchTrackballEvent(press);
		assertEquals(1, engine.towers.size());
		play.back();
		assertNull(engine.newTower);
		assertEquals(BubbleDefenceFree.MODE_CONSTRUCTION, play.app.gameMode);

		// Not when the money is short: the icon is disabled.
		engine.currentLevel.money = GameEngine.TOWER_COST[2][0] - 1;
		play.draw();
		// The icon of type 2 is disabled when the money is one short, and the tap makes no tower.
		play.tap(135, 23);
		assertNull(engine.newTower);
	}

	/** Makes a tower of this type by its header icon and installs it at (x, y). */
	static Tower install(Play play, int type, int x, int y) {
		// The x of each type's icon in the header; a tap on the icon makes the tower, a tap on the
		// field places it and a second tap on the icon installs it.
		int[] iconX = {44, 90, 135, 181};
		play.tap(iconX[type], 24);
		Tower tower = play.engine().newTower;
		play.tap(x, y);
		play.tap(iconX[type], 24);
		assertTrue(play.engine().towers.contains(tower));
		return tower;
	}

	@Test
	public void theTowerMenuUpgradesSellsLaunchesAndHides() {
		Play play = new Play();
		play.startLevel(0, 0);
		GameEngine engine = play.engine();
		Tower tower = install(play, 0, 200, 125);
		// Upgrade is disabled while the money is short.
		engine.currentLevel.money = 99;
		play.tap(200, 125);
		assertTrue(play.screen.towerMenuVisible);
		// With 99 the upgrade button does nothing.
		play.tap(105, 160);
		assertEquals(0, tower.level);
		engine.currentLevel.money = 250;
		play.tap(200, 125);
		// Upgrading from 250 costs 100 to level 1 and then the other 150 to level 2, the top,
		// after which the menu closes.
		play.tap(105, 160);
		assertEquals(1, tower.level);
		assertEquals(250 - 100, engine.currentLevel.money);
		assertTrue(play.screen.towerMenuVisible);
		play.tap(105, 160);
		assertEquals(2, tower.level);
		assertEquals(0, engine.currentLevel.money);
		assertFalse(play.screen.towerMenuVisible);

		// Fully upgraded: Sell, Next wave and Hide.
		play.tap(200, 125);
		play.tap(150, 160);
		// Selling the top-level tower from 0 money pays 240.
		assertEquals(40 + 80 + 120, engine.currentLevel.money);
		assertEquals(0, engine.towers.size());
		assertFalse(play.screen.towerMenuVisible);

		tower = install(play, 0, 200, 125);
		play.tap(200, 125);
		// Hide closes the menu, and Next wave launches wave set 0.
		play.tap(375, 160);
		assertFalse(play.screen.towerMenuVisible);
		play.tap(200, 125);
		play.tap(285, 160);
		assertEquals(BubbleDefenceFree.MODE_WAVE, play.app.gameMode);
		assertEquals(0, engine.currentWaveSet);
		// During the wave Hide stands where Next wave stood: lifted there as the wave set ends,
		// it launches no wave.
		long down = SystemClock.uptimeMillis();
		play.touch(MotionEvent.ACTION_DOWN, 300, 160, down);
		play.touch(MotionEvent.ACTION_UP, 300, 160, down);
		// The wave set ends right after the touch is lifted; the mode returns to construction and
		// no next set is launched, so currentWaveSet stays 0.
		play.app.onWaveSetFinished();
		play.draw();
		play.draw();
		assertEquals(BubbleDefenceFree.MODE_CONSTRUCTION, play.app.gameMode);
		assertEquals(0, engine.currentWaveSet);
	}

	@Test
	public void aWaveSpawnsOnEveryPathAndItsBubblesArePoppedForMoney() {
		Play play = new Play();
		// Map 4 has three paths; the tower near their start pops bubbles for money.
		play.startLevel(4, 0);
		GameEngine engine = play.engine();
		install(play, 0, 60, 150);
		int money = engine.currentLevel.money;
		play.tap(239, 24);
		assertEquals(BubbleDefenceFree.MODE_WAVE, play.app.gameMode);
		HashSet<Integer> paths = new HashSet<Integer>();
		// 100 steps of 40 ms are four seconds, long enough for bubbles to come on each path.
		for (int i = 0; i < 100; i++) {
			play.idle(40);
			for (int j = 0; j < engine.bubbles.size(); j++)
				paths.add(((Bubble) engine.bubbles.elementAt(j)).path_index);
		}
		assertEquals(3, paths.size());
		assertTrue(engine.currentLevel.money > money);
		// The start button toggles fast-forward during the wave.
		play.tap(239, 24);
		assertTrue(engine.fastForward);
		play.tap(239, 24);
		assertFalse(engine.fastForward);
	}

	@Test
	public void theEndOfAWaveSetReturnsToConstructionWithTheNextWave() {
		Play play = new Play();
		play.startLevel(0, 0);
		install(play, 0, 200, 125);
		install(play, 0, 300, 215);
		play.tap(239, 24);
		// Runs at most 120 seconds, stopping once the wave set has ended; the two towers cover the
		// path.
		for (int i = 0; i < 120 && play.app.gameMode == BubbleDefenceFree.MODE_WAVE; i++)
			play.idle(1000);
		assertEquals(BubbleDefenceFree.MODE_CONSTRUCTION, play.app.gameMode);
		assertEquals(0, play.engine().currentWaveSet);
		assertTrue(play.screen.waveInfoVisible);
		// The info box now counts wave set 1, the next one to launch.
		assertArrayEquals(play.engine().currentLevel.getBubbleCount(1), play.app.bCount);
		play.draw();
		assertEquals(WHITE, play.pixel(240, 250));
	}
}
