/*
 * Reads a path of points from a raw resource of "x,y" lines. A comma ends x, and a newline ends y,
 * which is shifted by GameScreen.yOffset before the point is appended. A read or parse error is
 * printed, and the points read so far are kept.
 */
package com.valritor.bdfree;

import android.content.Context;
import android.graphics.Point;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Vector;

public class BubblePath {
	
	public Vector points;
	
	public BubblePath(Context c,int id) {
		points=new Vector();
		try {
			InputStream data=c.getResources().openRawResource(id);
			BufferedInputStream dataReader=new BufferedInputStream(data,8192);
			int b;
			Point p=new Point();
			String s="";
			while(true) {
				b=dataReader.read();
				if (b==-1) break;
				if (b==10) { 
					p.y=Integer.parseInt(s)-GameScreen.yOffset;
					s="";
					points.addElement(p);
					p=new Point();
				} else {
					if (b==44) {
						p.x=Integer.parseInt(s);
						s="";
					} else {
						s+=(char)b;
					}
				}				
			}
			dataReader.close();
			data.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
}
