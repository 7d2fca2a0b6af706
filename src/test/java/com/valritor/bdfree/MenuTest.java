/*
 * Checks the start-up through the loading screen into the menu, and the arrows that choose a map
 * and a difficulty there, by reading pixels of the frame that Play draws.
 */
package com.valritor.bdfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start, and choosing a map and a difficulty in the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class MenuTest {
	@Test
	public void startsThroughTheLoadingScreenToTheMenu() {
		Play play = new Play();
		// A 320 pixel high screen puts the art 20 pixels down.
		assertEquals(20, GameScreen.yOffset);
		assertTrue(play.screen.imagesReady);
		assertEquals(BubbleDefenceFree.MODE_MENU, play.app.gameMode);
		assertNotNull(play.engine());
		assertEquals(0, play.app.bestScores.scores.size());
		// The menu panel is drawn under the map's name.
		assertEquals(0xFFFFF8E1, play.pixel(460, 300));
	}

	@Test
	public void arrowsStepThroughTheMapsAndHideAtEitherEnd() {
		Play play = new Play();
		// The panel's colour; on map 0 the left arrow is hidden, so its spot shows the panel.
		int background = play.pixel(460, 300);
		assertEquals(background, play.pixel(50, 140));
		// Six taps on the right arrow step from map 0 to map 6, the last, where the right arrow is
		// hidden and a further tap does nothing.
		for (int i = 0; i < 6; i++)
			play.tap(448, 144);
		assertEquals(6, play.app.level);
		assertEquals(background, play.pixel(448, 140));
		play.tap(448, 144);
		assertEquals(6, play.app.level);
		play.tap(42, 144);
		assertEquals(5, play.app.level);
	}

	@Test
	public void arrowsStepThroughTheDifficultiesWithTheirIcons() {
		Play play = new Play();
		int easyIcon = play.pixel(85, 274);
		// Four taps step from Easy, 0, to Insane, 4.
		for (int i = 0; i < 4; i++)
			play.tap(313, 249);
		assertEquals(4, play.app.difficultyLevel);
		assertEquals("Insane", play.app.difficultyLabel[play.app.difficultyLevel]);
		// Insane shows the boss bubble, not the green one of Easy.
		assertEquals(play.screen.mBF.mBubbleFrameBitmap[6][0].getPixel(17, 17), play.pixel(85, 274));
		assertTrue(easyIcon != play.pixel(85, 274));
		play.tap(42, 249);
		assertEquals(3, play.app.difficultyLevel);
	}
}
