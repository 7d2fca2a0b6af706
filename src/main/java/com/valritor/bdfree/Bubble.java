/*
 * Holds one enemy bubble's state and moves it along a path of points. The float position is an
 * index into that path: its whole part picks the segment, and its fraction places the bubble
 * between that point and the next.
 */
package com.valritor.bdfree;

import android.graphics.Point;

import java.util.Vector;

public class Bubble {
	
	public int type;
	public int x,y;
	public float position=0;
	/**
	 * Starts far in the negative so that a new bubble does not count as having fired recently.
	 */
	public int tickLastFired=-10000;
	public int teleportCount=0;
	public int bossLives=GameEngine.BOSS_LIVES;
	
	private float speed;
	
	public int frame;
	public int path_index;
	public int wave_index;
	
	public Bubble(int type, int x, int y, int path, int wave) {
		this.type=type;
		this.x=x;
		this.y=y;
		this.speed=GameEngine.BUBBLE_SPEED[type];
		this.frame=0;
		this.path_index=path;
		this.wave_index=wave;
	}
	
	public boolean move(Vector path) {
		position+=speed;
		if (!moveToPosition(path,position)) return false;
		// Cycles the animation frame through 0, 1, 2 and back to 0. It advances only while the
		// bubble is still on the path.
		if (frame>=2) frame=0; else frame++;
		return true;
	}
	
	public boolean moveToPosition(Vector path, float pos) {
		position=pos;
		int basePoint=(int)position;
		// Returns false once the whole part reaches the last point, since no next point exists to
		// interpolate toward. On a 5-point path, position 4.0 ends the move.
		if (basePoint>=(path.size()-1)) return false;
		float distance=position-basePoint; 
		Point base=(Point)path.elementAt(basePoint);
		Point next=(Point)path.elementAt(basePoint+1);
		// For example, position 3.25 between (0,0) and (10,20) gives distance 0.25 and places the
		// bubble at (2,5).
		this.x=(int)(base.x+(next.x-base.x)*distance); 
		this.y=(int)(base.y+(next.y-base.y)*distance);
		return true;
	}

}
