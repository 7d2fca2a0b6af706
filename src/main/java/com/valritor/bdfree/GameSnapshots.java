/*
 * Hands snapshot saving, lookup and removal, keyed by map and difficulty, to the database adapter,
 * and copies tower lists for restoring.
 */
package com.valritor.bdfree;

import java.util.Vector;

/**
 * Provides methods which clients can use to store and restore ("snapshots") of an in-progress game.
 */
public class GameSnapshots {
	private DatabaseAdapter dbAdapter;
	
	public GameSnapshots(DatabaseAdapter dbAd) {
		dbAdapter = dbAd;
	}
	
	public void addSnapshot(GameSnapshot snapshot) {
		dbAdapter.addSnapshot(snapshot);
	}
	
	public GameSnapshot getSnapshot(int map, int difficulty) {
		return dbAdapter.getSnapshot(map, difficulty);
	}
	
	public void removeSnapshot(int map, int difficulty) {
		dbAdapter.deleteSnapshot(map, difficulty);
	}
	
	/**
	 * Builds new Tower objects from type, position and level only, so the copies share no objects
	 * with the source list and any other tower state starts fresh.
	 */
	public static Vector cloneTowers(Vector fromTowers) {
		Vector v = new Vector();
		Tower t;
		for (int i=0; i<fromTowers.size(); i++) {
			t = (Tower)fromTowers.elementAt(i);
			v.addElement(new Tower(t.type, t.x, t.y, t.level));
		}
		return v;
	}
}
