/*
 * Tests the engine's rules by starting map 0 on Easy, holding back the first wave's own bubbles
 * and launching it, so that each test meets a running wave with an empty field. The setup runs
 * again before each test and refills the shared play, engine and path fields. The bubble and tower
 * helpers add objects straight into the engine's vectors. The tests then let the looper run with
 * play.idle and check which bubbles remain, their positions, money, lives and the game mode.
 */
package com.valritor.bdfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The engine's rules, on a wave of map 0 whose own bubbles are held back: the bubbles and towers
 * here are placed by hand beside its first path, which runs along y 80 from x 0, 3 pixels a point.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi", instrumentedPackages = "com.valritor.bdfree")
public class EngineTest {
	private Play play;
	private GameEngine engine;
	private BubblePath path;

	@Before
	public void launchAnEmptyWave() {
		play = new Play();
		play.startLevel(0, 0);
		engine = play.engine();
		path = (BubblePath) engine.currentLevel.paths.elementAt(0);
		BubbleWave wave = (BubbleWave) engine.currentLevel.waves.elementAt(0);
		// Setting firstInactive past the last element stops the wave from spawning any of its own
		// bubbles; it must be done before the tap below launches the wave.
		wave.firstInactive = wave.waveElements.size();
		// The start button in the header launches wave set 0; during a wave the same spot toggles
		// fast-forward.
		play.tap(239, 24);
	}

	/**
	 * Puts a bubble on path 0 at a path position; at 3 pixels a point, position 100 lands at x 300
	 * on y 80.
	 */
	private Bubble bubble(int type, float position) {
		Bubble b = new Bubble(type, 0, 0, 0, 0);
		b.moveToPosition(path.points, position);
		engine.bubbles.addElement(b);
		return b;
	}

	/**
	 * Towers stand at y 125, which is 45 pixels below the path, so x alone decides which bubbles
	 * are near.
	 */
	private Tower tower(int type, int x) {
		Tower t = new Tower(type, x, 125, 0);
		engine.towers.addElement(t);
		return t;
	}

	private ArrayList<Float> positionsOf(int type) {
		ArrayList<Float> positions = new ArrayList<Float>();
		for (int i = 0; i < engine.bubbles.size(); i++) {
			Bubble b = (Bubble) engine.bubbles.elementAt(i);
			if (b.type == type)
				positions.add(b.position);
		}
		// Sorted ascending so that tests can compare neighbouring bubbles.
		Collections.sort(positions);
		return positions;
	}

	@Test
	public void poppedBubblesReleaseTheLesserOnesAndPay() {
		// The tower at x 300 stands right under the magnet at position 100, which is also at x
		// 300.
		tower(0, 300);
		Bubble magnet = bubble(3, 100);
		int money = engine.currentLevel.money;
		play.idle(200);
		assertFalse(engine.bubbles.contains(magnet));
		ArrayList<Float> ice = positionsOf(2);
		assertEquals(3, ice.size());
		// The three ice bubbles it releases lie PATH_HALFWIDTH apart along the path.
		assertEquals(ice.get(0) + GameEngine.PATH_HALFWIDTH, ice.get(1), 0.01f);
		assertEquals(ice.get(1) + GameEngine.PATH_HALFWIDTH, ice.get(2), 0.01f);
		assertEquals(money + 4, engine.currentLevel.money);
	}

	@Test
	public void aBossTakesHitsUntilItsLastLifeAndAHeartGivesALife() {
		// The heart at 33 is near x 99, by the first tower, and the boss at 83 is near x 249,
		// between the two towers.
		tower(0, 100);
		tower(0, 300);
		Bubble heart = bubble(7, 33);
		Bubble boss = bubble(6, 83);
		boss.bossLives = 2;
		boss.tickLastFired = 0;
		int money = engine.currentLevel.money;
		play.idle(200);
		assertTrue(engine.bubbles.contains(boss));
		assertEquals(1, boss.bossLives);
		assertFalse(engine.bubbles.contains(heart));
		assertEquals(21, engine.currentLevel.lives);
		assertEquals(money + 8, engine.currentLevel.money);
		// After a further 1400 ms the boss's last life is gone; it leaves one green bubble and
		// pays 7 more.
		play.idle(1400);
		assertFalse(engine.bubbles.contains(boss));
		assertEquals(1, positionsOf(0).size());
		assertEquals(money + 8 + 7, engine.currentLevel.money);
	}

	@Test
	public void onlyTheFlameTowerMeltsFrozenBubblesAndItAimsAtThemFirst() {
		tower(0, 100);
		// Type 1 fires at the frozen bubble at 36, near x 108, which still survives.
		Tower star = tower(1, 120);
		Bubble frozen = bubble(5, 36);
		play.idle(200);
		assertTrue(engine.bubbles.contains(frozen));
		assertTrue(star.tickLastFired > 0);

		engine.towers.removeAllElements();
		// With only a flame tower at x 300, the frozen bubble at 110 (x 330) is melted into one
		// type 4 bubble and the green at 85 (x 255) is left.
		Bubble green = bubble(0, 85);
		Bubble otherFrozen = bubble(5, 110);
		tower(2, 300);
		play.idle(120);
		assertFalse(engine.bubbles.contains(otherFrozen));
		assertTrue(engine.bubbles.contains(green));
		assertEquals(1, positionsOf(4).size());
	}

	@Test
	public void theTransporterSendsABubbleBackAtMostThreeTimesForNoMoney() {
		// The worn bubble at 33 sits by the transporter at x 100, but its count of 3 keeps it on
		// the field; the fresh one at 100 sits by the transporter at x 300.
		tower(3, 100);
		tower(3, 300);
		Bubble worn = bubble(0, 33);
		worn.teleportCount = 3;
		Bubble fresh = bubble(0, 100);
		tower(3, 200);
		Bubble boss = bubble(6, 66);
		boss.bossLives = 5;
		boss.tickLastFired = 0;
		int money = engine.currentLevel.money;
		play.idle(120);
		assertTrue(engine.bubbles.contains(worn));
		assertFalse(engine.bubbles.contains(fresh));
		assertTrue(engine.projectiles.elementAt(engine.projectiles.size() - 1) instanceof Transport);
		// After the transport lands, a bubble with a count of 1 stands near the start of the path,
		// and the boss comes back too; the money stays as it was.
		play.idle(1200);
		boolean back = false;
		boolean bossBack = false;
		for (int i = 0; i < engine.bubbles.size(); i++) {
			Bubble b = (Bubble) engine.bubbles.elementAt(i);
			back |= b.teleportCount == 1 && b.position < 30;
			// A boss comes back with the hits it has taken.
			bossBack |= b.type == 6 && b.bossLives == 5;
		}
		assertTrue(back);
		assertTrue(bossBack);
		assertEquals(money, engine.currentLevel.money);
	}

	@Test
	public void aBossSparkDestroysATowerInRange() {
		Tower t = tower(0, 300);
		engine.selectedTower = t;
		// With 100 lives the boss outlasts the tower's shots for the 600 ms, and its spark removes
		// the selected tower at x 300 and clears the selection.
		bubble(6, 100).bossLives = 100;
		play.idle(600);
		assertFalse(engine.towers.contains(t));
		assertNull(engine.selectedTower);
	}

	@Test
	public void bubblesThatGetThroughCostLivesUntilTheLevelIsLost() {
		// end is the index of the last point, so 0.1 short of it a bubble leaves the path within
		// the next ticks.
		int end = path.points.size() - 1;
		bubble(4, end - 0.1f);
		bubble(7, end - 0.1f);
		bubble(0, 10);
		play.idle(40);
		// Types 4 and 7 cost 5 lives together; the green bubble at 10 is still far from the end.
		assertEquals(20 - 5, engine.currentLevel.lives);
		engine.currentLevel.lives = 3;
		// With 3 lives left, the boss brings them to 0, which ends the level as a loss.
		bubble(6, end - 0.1f);
		play.idle(40);
		assertEquals(0, engine.currentLevel.lives);
		assertEquals(BubbleDefenceFree.MODE_GAME_OVER, play.app.gameMode);
		assertFalse(engine.playerWon);
	}

	@Test
	public void fastForwardRunsThreeStepsATick() {
		// The magnet starts at position 0, so its position after the first 400 ms is the distance
		// it covered at normal speed.
		Bubble b = bubble(3, 0);
		play.idle(400);
		float normal = b.position;
		play.tap(239, 24);
		play.idle(400);
		// In the next 400 ms, with fast-forward on, it covers three times that distance, to within
		// one point.
		assertEquals(3 * normal, b.position - normal, 1f);
	}
}
