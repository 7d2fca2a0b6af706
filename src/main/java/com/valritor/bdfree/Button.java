/*
 * Draws an image button and tests touches against a rectangle that can be padded beyond the image.
 * A pressed button is drawn 3 pixels down and to the right. A disabled one is drawn faint and,
 * like a hidden one, ignores hits.
 */
package com.valritor.bdfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Button {
	protected Bitmap _image;
	protected int _x,_y;
	protected final int _pOff=3;
	private Rect _rect=new Rect();
	
	public boolean pressed=false;
	public boolean visible=true;
	public boolean disabled=false;
	public int[] touchPadding=new int[4];
	public boolean doEvent=false;
	
	public Button(Bitmap image, int x, int y) {
		_image=image;
		_x=x;
		_y=y;
		_rect.set(_x,_y,_x+_image.getWidth(),_y+_image.getHeight());
	}
	
	/**
	 * Grows the touch rectangle past the image on each side, for example to make a small button
	 * easier to tap.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		touchPadding[0]=left;
		touchPadding[1]=top;
		touchPadding[2]=right;
		touchPadding[3]=bottom;	
		_rect.set(_x-left,
				  _y-top,
				  _x+_image.getWidth()+right,
				  _y+_image.getHeight()+bottom);
	}
	
	public void draw(Canvas graphics) {
		if(!visible) return;
		Paint paint=new Paint();
		paint.setAlpha(disabled?64:255);
		if (pressed) {
			graphics.drawBitmap(_image,_x+_pOff,_y+_pOff,paint);
		} else {
			graphics.drawBitmap(_image,_x,_y,paint);
		}		
	}
	
	public boolean isHit(int x, int y) {
		return visible&&!disabled&&_rect.contains(x,y);		
	}
	
	public void move(int newX, int newY) {
		_x=newX;
		_y=newY;
		// offsetTo keeps the rectangle's size, so the padding survives the move.
		_rect.offsetTo(_x-touchPadding[0],_y-touchPadding[1]);
	}
}
