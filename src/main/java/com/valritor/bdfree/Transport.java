package com.valritor.bdfree;

/**
 * This is a moving projectile that carries a bubble to a specified x,y (endX,endY)
 *
 */

public class Transport extends Projectile{

	public int endPointX,endPointY;
	public Bubble bubbleInside;

	public Transport(int startX, int startY,int endX, int endY, Bubble bubbleInside){
		// Range is the straight-line distance to the end point, e.g. (0,0) to (30,40) gives 50.
		super(startX,startY,startX,startY,(int) (Math.sqrt((startX-endX)*(startX-endX) +(startY-endY)*(startY-endY))));
		type = 5;
		this.bubbleInside = bubbleInside;
		endPointX = endX;
		endPointY = endY;
		// Fixed speed, unlike other projectiles whose speed derives from range.
		speed = 10;
		maxFrame = 2;
	}

	public void move(){
		moveToCoordinates(endPointX,endPointY);
	}

}
