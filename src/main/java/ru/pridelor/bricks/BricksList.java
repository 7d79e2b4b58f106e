/*
 * Holds a fixed list of three entries, built on construction, and finds one of them by name.
 */
package ru.pridelor.bricks;

import java.util.ArrayList;
import java.util.List;

public class BricksList {
	
	private List<Brick> bricks = new ArrayList<Brick>();
	
	public BricksList(){
		fillBricks();
	}

    /**
     * Scans in order and returns the first entry whose getName equals brickName, or null if none
     * matches.
     */
    public Brick getBrick(final String brickName) {
    	for (final Brick b : bricks) {
			if (brickName.equals(b.getName())) {
                return b;
			}
		}
    	return null;
	}
	
	/**
	 * Replaces the list instead of appending to it, so repeated calls never create duplicates.
	 */
	public void fillBricks() {
		bricks = new ArrayList<Brick>();
		bricks.add(new Forum());
		bricks.add(new Probki());
		bricks.add(new Cameras());
	}
	
}
