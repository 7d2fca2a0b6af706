/*
 * Clamp limits a value to the inclusive range from min to max, so clamp(0,15,10) returns 10.
 */
package com.valritor.bdfree;

public class Utilities {

        static int clamp(int min, int value, int max){
          if(value < min) return min;
          else if(value > max) return max;
          else return value;
        }

}
