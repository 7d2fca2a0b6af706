/*
 * A projectile started at a bubble's position that homes on a tower, re-aiming at its current
 * coordinates on every move.
 */
package com.valritor.bdfree;

public class Spark extends Projectile{

	public Tower target;

	public Spark(Bubble origin, Tower target){
		super(origin.x,origin.y,origin.x,origin.y,60);
		this.target = target;
		type = 2;
		speed = maxRange/10;
		maxFrame = 2;
	}

	public void move(){
		moveToCoordinates(target.x,target.y);
	}

}
