/*
 * Mutable point with public coordinates. The two-argument constructor sets z to 0, and clone
 * returns a separate copy.
 */
package com.pridalia.vto.opengl;

public class RDPoint {
	
	public float x;
	public float y;
	public float z;
	
	public RDPoint() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}
	
	public RDPoint(float x, float y) {
		this.x = x;
		this.y = y;
		this.z = 0;
	}
	
	public RDPoint(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public RDPoint clone() {
		RDPoint pt = new RDPoint();
		pt.x = this.x;
		pt.y = this.y;
		pt.z = this.z;
		return pt;
	}
	
}
