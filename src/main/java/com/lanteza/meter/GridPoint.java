/*
 * Holds a start and end index pair plus a reversed flag; the no-argument form sets both indices to
 * -1 and reversed to false.
 */
package com.lanteza.meter;

class GridPoint
{	
	int startIndex;
	int endIndex;
	boolean reversed;
	
	GridPoint(int startIndex, int endIndex, boolean reversed)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.reversed = reversed;
	}
	
	GridPoint(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.reversed = false;
	}
	
	GridPoint()
	{
		this.startIndex = -1;
		this.endIndex = -1;
		this.reversed = false;
	}
}
