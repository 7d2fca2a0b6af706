package com.valritor.bdfree;

import android.graphics.Point;

import java.util.Vector;

//Represents a tower in game
public class Tower {

	public int x,y,radius,type; //radius = touch radius
	public int level,firing_cycle,firing_radius;
	public int sellValue = 0;
	public int tickLastFired;


	public Tower(int type,int x, int y, int level){
		this.type = type;
		this.x = x;
		this.y = y;
		this.radius = GameEngine.TOWER_RADIUS[type];
		resetLastFired();
		upgrade(level);
	}

	public void upgrade(int level){
		this.level = level;
		// Firing period is scaled by difficultyMultiplier and truncated to an int.
		this.firing_cycle = (int) (GameEngine.FIRING_PERIOD[type][level]*GameEngine.difficultyMultiplier);
		this.firing_radius = GameEngine.FIRING_RADIUS[type][level];
		// Sale value accumulates 80% of each applied level's cost, including the one from the
		// constructor, e.g. costs 100 then 150 give 80 + 120 = 200.
		sellValue += (int) (GameEngine.TOWER_COST[type][level] * 0.8);
	}


	//Tower cannot be placed on top of another tower or on top of a path
	public boolean canInstallHere(Vector towers,Vector paths){
		//Check towers
		for(int j=0;j<towers.size();j++){ 
			Tower t = (Tower) towers.elementAt(j);
			float distanceSq = (this.x - t.x)*(this.x - t.x) + (this.y - t.y)*(this.y - t.y);
			// Uses <=, so towers whose touch radii just meet still count as overlapping.
			if(distanceSq <= (radius + t.radius)*(radius + t.radius)) return false;
		}

		//Check paths
		for(int j=0;j<paths.size();j++){ 
			BubblePath p = (BubblePath) paths.elementAt(j);
			for(int k=0;k<p.points.size();k++){
				Point pt = (Point) p.points.elementAt(k);
				float distanceSq = (this.x - pt.x)*(this.x - pt.x) + (this.y - pt.y)*(this.y - pt.y);
				// Path points need 5 pixels of clearance beyond the tower's touch radius.
				if(distanceSq <= (radius + 5)*(radius + 5)) return false;
			}
		}
		return true;
	}

	public void resetLastFired(){
		// Far in the past, so the first shot is not delayed by the firing cycle.
		this.tickLastFired = -10000; //normal firing cycle apply in first few ticks
	}


        //General hexagon based pattern of tower, used to represent a tower
        //This is an array of points representing pair-wise lines.
        public Point[][] getStarPattern(){
            // Hexagon vertices at 60 degree steps; with r = 20, dX = 17 and dY = 10.
            double co = Math.cos(Math.PI / 3);
            double si = Math.sin(Math.PI / 3);
            int[] dX = new int[2];
            int[] dY = new int[2];
            int[] r = new int[] {radius,firing_radius};
            for(int i=0;i<2;i++){
                dX[i] = (int)(r[i]*si);
                dY[i] = (int)(r[i]*co);
            }
            // p[k][0] lies on the touch radius, p[k][1] on the firing radius.
            Point[][] p = new Point[6][2];
            for(int i=0;i<2;i++){
                p[0][i] = new Point(x,y-r[i]);
                p[1][i] = new Point(x+dX[i],y-dY[i]);
                p[2][i] = new Point(x+dX[i],y+dY[i]);
                p[3][i] = new Point(x,y+r[i]);
                p[4][i] = new Point(x-dX[i],y+dY[i]);
                p[5][i] = new Point(x-dX[i],y-dY[i]);
            }
            return p;
        }

        //Gets upgrade cost of this tower. This value changes according to the level the tower is.
        //Returns zero if tower is fully upgraded
        public int getUpgradeCost(){
                // Level 2 is the top level.
                return (this.level >= 2) ? 0: GameEngine.TOWER_COST[this.type][this.level+1];
        }

}
