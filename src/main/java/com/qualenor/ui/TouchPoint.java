/*
 * Holds one shared static touch state: the rectangle last hit, whether it is still pressed,
 * whether a drag is in progress, and a drag start point recorded once per drag.
 */
package com.qualenor.ui;

public class TouchPoint {
	// Branch-free check, using sign bits, that x and y lie within the rectangle.
	public static boolean pointIn(final int x, final int y, final int startx, final int starty, final int w, final int h){
		// Each axis sum is 0, 1 or 2, and only 1&1 equals 1, so x must satisfy startx < x <=
		// startx + w. With startx 10 and w 20, x = 10 fails and x = 30 passes.
		return ((startx - x>>>31) + (startx+w - x>>>31)&(starty - y>>>31) + (starty+h - y>>>31))==1;
	}
	
	
	private static long drawStartT;
	private static int drawStartX, drawStartY;
	private static int[] touchCube;
	private static boolean touched, dragged;
	
	public static boolean hitPoint(int x, int y, int startx, int starty, int w, int h){
		if(pointIn(x, y, startx, starty, w, h)){
			touchCube = new int[4];
			touchCube[0] = startx;
			touchCube[1] = starty;
			touchCube[2] = w;
			touchCube[3] = h;
			touched = true;
			return true;
		}else{
			clearTouch();
			return false;
		}
	}
	
	public static boolean releasePoint(float x, float y, float startx, float starty, float w, float h){
		clearTouch();
		return pointIn((int)x, (int)y, (int)startx, (int)starty, (int)w, (int)h);
	}
	
	public static int[] getTouchCube(){
		return touchCube;
	}
	
	public static boolean getTouch(){
		return touched;
	}
	
	private static void clearTouch(){
		if(touched) touched = !touched;
	}
	
	public static void setDrawStart(int x, int y){
		// Only the first call after setDragge records a start, because setDragge zeroes the time.
		if(drawStartT == 0){
			drawStartT = System.currentTimeMillis();
			drawStartX = x;
			drawStartY = y;
		}
	}
	
	public static int getDrawSx(){
		return drawStartX;
	}
	
	public static int getDrawSy(){
		return drawStartY;
	}
	
	public static void setDragge(boolean dragge){
		drawStartT &= 0;
		dragged = dragge;
	}
	
	public static void setDraggePoint(int x, int y){
		drawStartX = x;
		drawStartY = y;
	}
	
	public static boolean getDragge(){
		return dragged;
	}
}
