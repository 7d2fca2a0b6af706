package com.valritor.bdfree;

public class GuidedProjectile extends Projectile {
	public Bubble target;
	
	public GuidedProjectile(int type, Tower tower, Bubble target) {
		super(tower.x, tower.y, tower.x, tower.y, tower.firing_radius);

		// Set the projectile properties
		this.type = type;
		this.target = target;
		// A third of the tower's firing radius, e.g. 60 gives 20 per step.
		this.speed = maxRange / 3;
		
		switch (this.type) {
		case 0:	// Standard projectiles are animated
			maxFrame = 2;
			break;
		case 3:	// Freeze projectiles
			maxFrame = 1;
			break;
		case 4:	// "Teleport" projectiles
			this.maxFrame = 2;
			break;
		}
	}
	
	public void move() {
		// Move towards the target bubble
		moveToCoordinates(target.x, target.y);
	}
}
