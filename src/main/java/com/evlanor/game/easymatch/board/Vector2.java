/*
 * Mutable pair of float x and y coordinates with public fields.
 */
package com.evlanor.game.easymatch.board;

public class Vector2 {
	
	public float x;
	public float y;
	
	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
