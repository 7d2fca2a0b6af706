/*
 * Checks that scores and saved games written through a DatabaseAdapter on the Robolectric
 * application context can be read back. Each test gets a newly opened adapter in this field, and
 * the @After method closes it.
 */
package com.valritor.bdfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The best scores and the saved games in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class SavedDataTest {
	private final DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication()).open();

	@After
	public void close() {
		db.close();
	}

	@Test
	public void theTenBestScoresAreKeptHighestFirst() {
		GameScores scores = new GameScores(db);
		for (int i = 1; i <= 11; i++) {
			GameScore s = new GameScore();
			s.mapName = "map";
			s.levelName = "level";
			// For i from 1 to 11 this gives 7, 3, 10, 6, 2, 9, 5, 1, 8, 4, 0, each of 0 to 10
			// once, so keeping ten drops only 0.
			s.score = (i * 7) % 11;
			scores.addScore(s);
		}
		scores.saveScores();
		// A second GameScores reads what saveScores stored, not the first object's list.
		GameScores read = new GameScores(db);
		assertEquals(10, read.scores.size());
		for (int i = 0; i < 10; i++)
			assertEquals(10 - i, read.scores.get(i).score);
	}

	private GameSnapshot snapshot(int map, int difficulty, int waveSet, int towers) {
		GameSnapshot s = new GameSnapshot();
		s.map = map;
		s.difficulty = difficulty;
		s.waveSet = waveSet;
		for (int i = 0; i < towers; i++)
			s.towers.addElement(new Tower(i, 100 + 50 * i, 150, 1));
		return s;
	}

	@Test
	public void aSavedGameIsStoredReplacedAndRemovedForItsMapAndDifficulty() {
		GameSnapshots saved = new GameSnapshots(db);
		saved.addSnapshot(snapshot(2, 1, 4, 3));
		saved.addSnapshot(snapshot(2, 3, 6, 1));
		// Same map and difficulty as the first snapshot, so it is expected to replace that one.
		saved.addSnapshot(snapshot(2, 1, 5, 2));
		GameSnapshot s = saved.getSnapshot(2, 1);
		assertEquals(5, s.waveSet);
		assertEquals(2, s.towers.size());
		Tower t = (Tower) s.towers.elementAt(1);
		assertEquals(1, t.type);
		assertEquals(150, t.x);
		assertEquals(1, t.level);

		saved.removeSnapshot(2, 1);
		assertNull(saved.getSnapshot(2, 1));
		assertEquals(6, saved.getSnapshot(2, 3).waveSet);
	}
}
