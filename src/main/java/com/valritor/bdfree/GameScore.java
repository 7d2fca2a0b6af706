/*
 * Holds one finished game's result and ranks results by score alone.
 */
package com.valritor.bdfree;

public class GameScore implements Comparable<GameScore> {
	public String levelName;
	public String mapName;
	public int totalLives;
	public int wavesCompleted;
	public int totalWaves;
	public int livesLeft;
	public int score;

	@Override
	public int compareTo(GameScore otherScore) {
		// The order is reversed: 50 against 80 gives -30 and returns 1, so higher scores sort
		// first.
		float diff = this.score - otherScore.score;
		return (diff < 0 ? 1 : (diff > 0 ? -1 : 0));
	}
}
