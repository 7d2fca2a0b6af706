package com.valritor.bdfree;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Vector;

/**
 * This class implements word wrapping
 *
 */
public class TextFactory {

	private String[] hintText;
	public int hintCount;
	public Vector[] hintLines; //Same content as hintText, but split into lines that fit the given width

	public TextFactory(Context context){
		hintText = context.getResources().getStringArray(R.array.HINT_TEXT);
		hintCount = hintText.length;
		hintLines = new Vector[hintText.length];
	}

	/**
	 * Must run before hintLines is read; each entry stays null until then.
	 */
	public void preWrapText(Typeface typeface, int fontSize, int width){
		for(int i=0;i<hintText.length;i++){
			hintLines[i] = wrapText(hintText[i],typeface,fontSize,width);
		}
	}

	private Vector wrapText(String text, Typeface typeface, int fontSize, int width){
		int lastSpace = 0;
		int lastSpaceI = -1;
		String s = "";
		Vector lines = new Vector();
		Paint paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(fontSize);
		Rect r = new Rect();

		for(int i=0;i<text.length();){
			//Get next char
			char ch = text.charAt(i);

			// A newline always ends a line, so consecutive newlines give empty entries.
			if(ch == '\n'){ //new line
				i++;
				s = s.trim();
				lines.addElement(s);
				s = "";
				lastSpaceI = -1;
				continue;
			}

			if(ch == ' '){
				// Taken before the space is appended, so a break at this point drops the space.
				lastSpace = s.length();
				lastSpaceI = i;
			}
			s += ch;
			paint.getTextBounds(s,0,s.length(),r);
			int lineWidth = r.width();
			// On overflow the line is cut at the last space and scanning restarts just after that
			// space; a line with no space is cut before the char that overflows.
			if(lineWidth > width){
				if(lastSpaceI < 0){
					lastSpace = s.length()-1;
					lastSpaceI = i-1;
				}
				//Break the line at the last space and restart after it
				s = s.substring(0,lastSpace);
				i = lastSpaceI+1;
				s = s.trim();
				lines.addElement(s);
				s = "";
				lastSpace = 0;
				lastSpaceI = -1;
			}
			else{
				i++;
				// Keeps the final non-empty chunk when the text does not end with a newline.
				if(i >= text.length() && s.length()>0){
					s = s.trim();
					lines.addElement(s);
				}
			}
		}

		return lines;
	}
}
