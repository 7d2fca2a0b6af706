/*
 * Draws a menu button image with two centred text labels: a black top label and a bottom label
 * that is red when flagged. While the button is pressed, the image and both labels shift together
 * by the press offset. A hidden button draws nothing.
 */
package com.valritor.bdfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class TowerMenuButton extends Button{
        private String topLabel;
        public String bottomLabel;
        private int fontSize;
        private Typeface font;
        public boolean bottomLabelRed = true;

        public TowerMenuButton(Bitmap image, int x, int y, String topL, String bottomL, boolean bottomLRed, Typeface font, int fontSize){
                super(image,x,y);
                topLabel = topL;
                bottomLabel = bottomL;
                this.bottomLabelRed = bottomLRed;
                this.font = font;
                this.fontSize = fontSize;
        }

        @Override
        public void draw(Canvas graphics){
                if(!visible) return;
                Paint p = new Paint();
                p.setAlpha((disabled)?64:255);
                p.setAntiAlias(true);
                // The same offset is applied to image and labels in both axes so the text stays
                // aligned with the shifted image.
                if(pressed){
                        graphics.drawBitmap(_image,_x+_pOff,_y+_pOff,p);
                        drawLabels(graphics,_pOff,p);
                }
                else{
                        graphics.drawBitmap(_image,_x,_y,p);
                        drawLabels(graphics,0,p);
                }

        }
        /**
         * The caller's paint is reused, so typeface, size, colour and alignment are set here
         * before drawing.
         */
        private void drawLabels(Canvas graphics, int offset, Paint p){
                p.setTypeface(font);
                p.setTextSize(fontSize);

                p.setColor(Color.BLACK);
                p.setTextAlign(Paint.Align.CENTER);
                // With centre alignment, x is the image's horizontal middle; the top baseline sits
                // 26 pixels below the top edge.
                graphics.drawText(topLabel,_x+offset+_image.getWidth()/2,_y+26+offset,p);
                // When the flag is false the colour stays black from the earlier setColor; the
                // bottom baseline is 16 pixels above the bottom edge.
                if(bottomLabelRed) p.setColor(Color.RED);
                graphics.drawText(bottomLabel,_x+offset+_image.getWidth()/2,_y+_image.getHeight()-16+offset,p);
                
        }


}
