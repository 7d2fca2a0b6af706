/*
 * Draws a bitmap centred on a point and tests touches against a circle of a set radius around that
 * same point. The hit circle is independent of the bitmap's size, and moving the button shifts
 * both drawing and hit testing together.
 */
package com.valritor.bdfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * Round clickable button, hit-tested against a touch radius around its center.
 */
public class RoundButton {

	private Point _center = new Point(); //Position of the center
	private Bitmap _bm; //Image to display
	public boolean disabled = false; //Changes transparency when set
	/**
	 * Used only by isHit, so the touchable area can be larger or smaller than the image.
	 */
	private int _touchRadius;

	public RoundButton(Bitmap bitmap, int x, int y, int touch_radius) {
		_center.x = x;
		_center.y = y;
		_bm = bitmap;
		_touchRadius = touch_radius;
	}

	public void setBitmap(Bitmap bitmap) {
		_bm = bitmap;
	}
	
	public void setTouchRadius(int newRadius) {
		_touchRadius = newRadius;
	}
	
	public void move(int newX, int newY) {
		_center.x = newX;
		_center.y = newY;
	}

	/**
	 * Width and height come from the current bitmap, so they change after setBitmap.
	 */
	public int getWidth() {
		return _bm.getWidth();
	}

	public int getHeight() {
		return _bm.getHeight();
	}

	public void draw(Canvas graphics) {
		Paint p = new Paint();
		// A disabled button is drawn at alpha 64 of 255, but isHit still reports hits on it.
		p.setAlpha((disabled) ? 64 : 255);
		// Half the size is subtracted to centre the image: a 40-pixel-wide bitmap at x=100 is
		// drawn from x=80.
		graphics.drawBitmap(_bm, _center.x - _bm.getWidth() / 2, _center.y - _bm.getHeight() / 2, p);
	}

	public boolean isHit(int x, int y){
		return GameEngine.withinRadius(x, y, _center.x, _center.y, _touchRadius);
	}
}
