package com.valritor.bdfree;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The GameScores class handles a database of player scores, maintains that data in a sorted state,
 * and provides easy access and manipulation functionality.
 */
public class GameScores {
	private DatabaseAdapter dbAdapter;
	public ArrayList<GameScore> scores;
	
	public GameScores(DatabaseAdapter dbAd) {
		dbAdapter = dbAd;
		scores = dbAdapter.readScores();
		// A null read is replaced by an empty list, so scores is never null.
		if (scores == null)
			scores = new ArrayList<GameScore>();
	}
	
	public void saveScores() {
		dbAdapter.writeScores(scores);
	}
	
	/**
	 * Sorting and trimming keep only the ten highest scores.
	 */
	public void addScore(GameScore score) {
		// Add the score to the current list and sort it again
		scores.add(score);
		Collections.sort(scores);
		
		// Trim the list to no more than 10 scores for memory efficiency
		while (scores.size() > 10)
			scores.remove(10);
	}
	
	public void eraseScores() {
		// Create a new list and save it, wiping out all records in the process
		scores = new ArrayList<GameScore>();
		saveScores();
	}
}
