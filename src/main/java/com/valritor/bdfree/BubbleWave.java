/*
 * Builds the spawn list of one wave as pairs of bubble type and start tick, made either at random
 * against a money budget or from a text resource of "type,pause" lines.
 */
package com.valritor.bdfree;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

public class BubbleWave {
	public Vector waveElements;
	public int firstInactive=0;
	public boolean fromFile=false;
	public int bossCount=0;

	public class WaveElement {
		public int bubbleType;
		public int startTick;
	}
	
	public BubbleWave(int maxType, int minPause, int maxPause, int maxMoney, float maxDistribution, int bossCount) {
		waveElements=new Vector();
		int[] income={1,3,6,22,27,33,8};
		WaveElement we;
		int totalIncome=0;
		int currentTick=0;
		int totalType=0;
		int totalCount=0;
		Random rnd=GameEngine.rnd;
		this.bossCount=bossCount;
		float currentDistribution=maxDistribution;

		// The budget starts already charged with the bosses' income. Bubbles are added until the
		// total income reaches maxMoney.
		totalIncome=income[6]*bossCount;		
		int maxBubble=(int)(maxType*maxDistribution);		
		while (totalIncome<maxMoney) {
			we=new WaveElement();
			// When the running average type, as a fraction of maxType, is above maxDistribution, a
			// low type from 0 to maxBubble is picked; otherwise a high one from maxBubble to
			// maxType. This pulls the average toward maxDistribution. For example, maxType 4 and
			// maxDistribution 0.5 give maxBubble 2, and the first pick is high.
			we.bubbleType=(currentDistribution>maxDistribution)?rnd.nextInt(maxBubble+1):rnd.nextInt(maxType-maxBubble+1)+maxBubble;
			we.bubbleType=Utilities.clamp(0,we.bubbleType,maxType);
			// The extreme distributions 1 and 0 force every bubble to maxType or to type 0.
			if (maxDistribution==1) we.bubbleType=maxType;
			if (maxDistribution==0) we.bubbleType=0;
			
			we.startTick=currentTick;
			currentTick+=rnd.nextInt(maxPause-minPause+1)+minPause;
			totalCount++;
			totalType+=we.bubbleType;
			currentDistribution=((float)totalType/(float)totalCount)/(float)maxType;
			totalIncome+=income[we.bubbleType];
			waveElements.addElement(we);
		}
	}
	
	public BubbleWave(String filename) {
		waveElements=new Vector();
		fromFile=true;
		try {
			InputStream data=BubbleDefenceFree.class.getResourceAsStream("/"+filename);
			InputStreamReader reader=new InputStreamReader(data);
			
			int b;
			int t=0;
			WaveElement we=new WaveElement();
			String s="";
			while (true) {
				b=reader.read();
				if (b==-1) break;
				if (b==10) {
					we.startTick=t;
					// The number after the comma is the pause before the next element, so the
					// first element starts at tick 0.
					t+=Integer.parseInt(s);
					s="";
					waveElements.addElement(we);
					we=new WaveElement();
				} else {
					if (b==44) {
						we.bubbleType=Integer.parseInt(s);
						s="";
					} else {
						s+=(char)b;
					}
				}				
			}
			reader.close();
			data.close();
		} catch (Exception e){
			System.out.println(e.getMessage());
		}		
	}
}
