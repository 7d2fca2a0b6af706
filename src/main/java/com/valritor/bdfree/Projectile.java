package com.valritor.bdfree;

import java.util.Vector;

/**
 * A Projectile moves towards target coordinates until it reaches them,
 * leaves its range, or collides with something. 
 */
public class Projectile {
	public int x;
	public int y;
	public int originX;
	public int originY;
	public int maxRange;
	public int speed;
	public int frame;
	public int maxFrame;
	public int type;
	public boolean expired = false;
	
	public Projectile(int initial_x, int initial_y, 
			int origin_x, int origin_y, int max_range) {
		x = initial_x;
		y = initial_y;
		maxRange = max_range;
		originX = origin_x;
		originY = origin_y;	
	}

	public void moveToCoordinates(int actual_end_x, int actual_end_y) {
		int dX = actual_end_x - x;
		int dY = actual_end_y - y;
		float d2 = dX * dX + dY * dY;
		// If the target is within one step, the projectile reaches it now.
		if (d2 <= speed * speed) {
			x = actual_end_x;
			y = actual_end_y;
			expired = true;
		} else {
			// The int product speed*dX is divided as a double, and the compound assignment drops
			// the fraction. With speed 5, dX 6 and dY 8, d2 is 100, so x gains 3 and y gains 4.
			x += speed * dX / Math.sqrt(d2);
			y += speed * dY / Math.sqrt(d2);
			// Range is measured from the origin, not from the start position, so the projectile
			// expires once it is maxRange or more from the origin.
			dX = originX - x;
			dY = originY - y;
			d2 = dX * dX + dY * dY;
			if (d2 >= maxRange * maxRange) {
				expired = true;
			}
		}
		// Move onto next animation frame
		if (frame >= maxFrame) {
			frame = 0;
		} else {
			frame++;
		}
	}
	
	/**
	 * Returns the index of the first target in Vector order whose radius, plus this projectile's,
	 * covers its position, or -1 if none does.
	 */
	public int collidedWith(Vector targets) {
		int r = 0, tX = 0, tY = 0;
		for (int i = 0; i < targets.size(); i++) {
			if (targets.elementAt(i) instanceof Bubble) {
				Bubble b = (Bubble) targets.elementAt(i);
				tX = b.x;
				tY = b.y;
				r = GameEngine.BUBBLE_RADIUS[b.type];
			} else if (targets.elementAt(i) instanceof Tower) {
				Tower t = (Tower) targets.elementAt(i);
				tX = t.x;
				tY = t.y;
				r = GameEngine.TOWER_RADIUS[t.type];
			}
			if (GameEngine.withinRadius(x, y, tX, tY, 
					GameEngine.PROJECTILE_RADIUS[type] + r)) {
				return i;
			}
		}
		return -1;
	}

}
