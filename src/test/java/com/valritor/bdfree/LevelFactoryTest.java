/*
 * Tests LevelFactory apart from the screen. getBubbleCount is checked on a level built by hand.
 * CreateLevel is checked on all seven maps at difficulty 4: money and wave count from the tables,
 * one path per raw resource with points below the header, pathCount waves per wave set, every
 * bubble type and bosses over the whole level, and new wave objects on each call.
 */
package com.valritor.bdfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelFactoryTest {
	/**
	 * The factory only needs the context to read the raw path resources.
	 */
	private final LevelFactory factory = new LevelFactory(RuntimeEnvironment.getApplication());

	@Test
	public void bubbleCountAddsEveryPathsElementsAndBossesByType() {
		// Level is an inner class, so it needs a factory to be created.
		LevelFactory.Level level = factory.new Level();
		level.pathCount = 2;
		// Wave set 0, which is not counted, then wave set 1: two magnets (22 each) on one path,
		// two bosses on the other.
		level.waves.addElement(new BubbleWave(0, 1, 1, 5, 0f, 0));
		level.waves.addElement(new BubbleWave(0, 1, 1, 5, 0f, 0));
		level.waves.addElement(new BubbleWave(3, 1, 1, 44, 1f, 0));
		level.waves.addElement(new BubbleWave(0, 1, 1, 3, 0f, 2));
		// With pathCount 2, waves 2 and 3 make up wave set 1, since a wave's index is
		// waveSet*pathCount+path.
		assertArrayEquals(new int[] {0, 0, 0, 2, 0, 0, 2}, level.getBubbleCount(1));
	}

	@Test
	public void everyMapBuildsItsPathsAndWaveSetsAnew() {
		for (int map = 0; map < 7; map++) {
			// On map 0 with 15 wave sets, maxType is min(5, w*7/15), which first reaches 5 at w 11
			// (77/15); bosses come at w 4, 9 and 14, two at 14 since 1+14/10 is 2.
			factory.CreateLevel(map, 4);
			LevelFactory.Level level = factory.level;
			assertEquals(LevelFactory.levelMoney[map], level.money);
			assertEquals(LevelFactory.levelWaveCount[map], level.waveSetCount);
			// Every level starts on 20 lives, which must lie within the engine's maximum.
			assertTrue(level.lives > 0 && level.lives <= GameEngine.MAX_LIVES);
			assertEquals(level.pathCount, level.paths.size());
			assertEquals(level.pathCount * level.waveSetCount, level.waves.size());
			for (int i = 0; i < level.pathCount; i++) {
				BubblePath path = (BubblePath) level.paths.elementAt(i);
				assertTrue(path.points.size() > 50);
				for (int j = 0; j < path.points.size(); j++) {
					Point p = (Point) path.points.elementAt(j);
					// Below the header of a 480x320 screen, which shows the art from y 20.
					assertTrue(p.y + GameScreen.yOffset > GameEngine.HEADER_HEIGHT + 20);
				}
			}
			// Over the level every bubble type comes, and bosses.
			int[] total = new int[7];
			for (int w = 0; w < level.waveSetCount; w++) {
				int[] count = level.getBubbleCount(w);
				for (int t = 0; t < 7; t++)
					total[t] += count[t];
			}
			for (int t = 0; t < 7; t++)
				assertTrue("map " + map + " type " + t, total[t] > 0);
			factory.CreateLevel(map, 4);
			// The second call replaces factory.level; the old level still holds its first wave,
			// which must be a different object.
			assertNotSame(level.waves.elementAt(0), factory.level.waves.elementAt(0));
		}
	}
}
