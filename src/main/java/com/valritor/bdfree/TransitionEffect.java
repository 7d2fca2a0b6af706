/*
 * Holds an effect's position, type and a frame counter starting at zero.
 */
package com.valritor.bdfree;

public class TransitionEffect {
	public int x,y,type,frame;

	public TransitionEffect(int x, int y, int type){
		this.x = x;
		this.y = y;
		this.type = type;
		frame = 0;
	}
}
