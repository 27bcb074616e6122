/*
 * A min and max corner pair; clone returns a new box holding clones of both corners.
 */
package com.pridalia.vto.opengl;

public class RDBox {
	public RDPoint min;
	public RDPoint max;

	public RDBox() {
		min = new RDPoint();
		max = new RDPoint();
	}
	
	public RDBox clone() {
		RDBox b = new RDBox();
		b.min = min.clone();
		b.max = max.clone();
		return b;
	}
}
