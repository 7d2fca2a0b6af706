package com.valritor.bdfree;

/**
 * This projectile is shot along a straight line from the tower to the target, but once launched
 * it keeps its trajectory regardless of where its target goes.
 *
 */

public class UnguidedStar extends Projectile{

	public int endPointX,endPointY;

	public UnguidedStar(int startX, int startY, Tower tower, int endX, int endY){
		// Origin and range come from the tower; speed is a fifth of that range.
		super(startX,startY,tower.x,tower.y,tower.firing_radius);
		type = 1;
		endPointX = endX;
		endPointY = endY;
		speed = maxRange/5;
		maxFrame = 2;
	}

	public void move(){
		// End point is fixed at launch, so target movement is ignored.
		moveToCoordinates(endPointX,endPointY);
	}

}
