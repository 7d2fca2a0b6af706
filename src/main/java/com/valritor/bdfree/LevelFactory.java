package com.valritor.bdfree;

import android.content.Context;

import java.util.Vector;

/**
 * Builds the seven maps: their paths, read from the raw resources, and their wave sets.
 */
public class LevelFactory {
	public static String[] levelName = {"Snowy Bends", "Meadow Loops", "Frozen Cross",
		"Twin Roads", "Sky Fork", "Cloud Steps", "Green Spiral"};
	public static int[] levelWaveCount = {15, 15, 20, 20, 25, 25, 30};
	public static int[] levelMoney = {300, 300, 400, 350, 450, 450, 500};
	
	/**
	 * The raw paths of each map, which map i draws as ImageFactory.mPathBitmap[i].
	 */
	private static final int[][] levelPaths = {
		{R.raw.path06},
		{R.raw.path01},
		{R.raw.path03a, R.raw.path03b, R.raw.path03c},
		{R.raw.path02a, R.raw.path02b},
		{R.raw.path04a, R.raw.path04b, R.raw.path04c},
		{R.raw.path05a, R.raw.path05b, R.raw.path05c},
		{R.raw.path07a, R.raw.path07b, R.raw.path07c}};
	
	private static final int START_LIVES = 20;
	
	// The level built by the last CreateLevel
	public Level level;
	
	private Context mContext;
	
	public LevelFactory(Context context) {
		mContext = context;
	}
	
	/**
	 * Builds new paths and waves on every call, since playing a wave uses up its state.
	 */
	public void CreateLevel(int levelIndex, int difficulty) {
		level = new Level();
		level.lives = START_LIVES;
		level.money = levelMoney[levelIndex];
		level.waveSetCount = levelWaveCount[levelIndex];
		level.pathCount = levelPaths[levelIndex].length;
		
		for (int i=0; i<level.pathCount; i++)
			level.paths.addElement(new BubblePath(mContext, levelPaths[levelIndex][i]));
		
		for (int w=0; w<level.waveSetCount; w++) {
			// Each wave set brings bigger bubbles, more of them and, every fifth one, bosses on
			// one path in turn; the difficulty adds to the money they are worth and shortens the
			// pauses.
			int maxType = Math.min(5, w * 7 / level.waveSetCount);
			int maxMoney = (25 + 12 * w) * (4 + difficulty) / 4 / level.pathCount + 1;
			int minPause = 10 - difficulty;
			int maxPause = Math.max(minPause, 40 - w - 4 * difficulty);
			int bossCount = (w % 5 == 4) ? 1 + w / 10 : 0;
			for (int i=0; i<level.pathCount; i++)
				level.waves.addElement(new BubbleWave(maxType, minPause, maxPause, maxMoney, 0.5f,
						(i == w / 5 % level.pathCount) ? bossCount : 0));
		}
	}
	
	public class Level {
		public int lives;
		public int money;
		public int waveSetCount;
		public int pathCount;
		public Vector paths = new Vector();
		// pathCount waves per wave set, at index waveSet*pathCount+path
		public Vector waves = new Vector();
		
		/**
		 * Counts the bubbles of each type, 0 to 6 (the bosses), over all paths of a wave set.
		 */
		public int[] getBubbleCount(int waveSet) {
			int[] count = new int[7];
			for (int i=0; i<pathCount; i++) {
				BubbleWave w = (BubbleWave)waves.elementAt(waveSet*pathCount + i);
				for (int j=0; j<w.waveElements.size(); j++)
					count[((BubbleWave.WaveElement)w.waveElements.elementAt(j)).bubbleType]++;
				count[6] += w.bossCount;
			}
			return count;
		}
	}
}
