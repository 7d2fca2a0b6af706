/*
 * A plain record of a saved in-progress game, including its towers.
 */
package com.valritor.bdfree;

import java.util.Vector;

public class GameSnapshot {
	public int map;
	public int difficulty;
	public int waveSet;
	public int lives;
	public int money;
	public Vector towers = new Vector();
}
