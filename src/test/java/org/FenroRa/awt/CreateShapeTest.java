package org.FenroRa.awt;

import static org.junit.Assert.assertEquals;

import org.FenroRa.Line3p;
import org.junit.Test;

public class CreateShapeTest {
	/** The six faces n.x = d of the box from (x0, y0, z0) to (x1, y1, z1). */
	static double[][] box(double x0, double x1, double y0, double y1, double z0, double z1) {
		// A face on the negative side has normal -1, so its d is -x0, -y0 or -z0.
		return new double[][] {{1, 0, 0, x1}, {-1, 0, 0, -x0}, {0, 1, 0, y1}, {0, -1, 0, -y0}, {0, 0, 1, z1}, {0, 0, -1, -z0}};
	}

	@Test
	public void edgeSplitByOneCrystalIsClippedByTheNext() {
		// The cube's edge at y = z = 1 runs through a thin box, then through a wider one.
		double[][][] forms = {box(-1, 1, -1, 1, -1, 1), box(-0.2, 0.2, 0.7, 1.3, 0.7, 1.3), box(-0.8, 0.8, 0.7, 1.3, 0.7, 1.3)};
		Crystal[] c = new Crystal[3];
		for (int i = 0; i < c.length; i++) {
			c[i] = new Crystal(6);
			c[i].createFace(6);
		}
		// All crystals are built in one call, and each is clipped by the others.
		CreateShape.CreateGeom(forms, c);
		double visible = 0;
		// face[2] is the cube's +y face, y = 1.
		for (Line3p l : c[0].face[2].line) {
			// Only the top edge, z = 1, is counted. It runs from x = -1 to 1, and the wider box
			// covers -0.8 to 0.8, so 2 * 0.2 = 0.4 stays visible.
			if (l.p1.z > 0) {
				visible += Math.abs(l.p2.x - l.p1.x);
			}
		}
		assertEquals("only x beyond 0.8 stays outside both boxes", 0.4, visible, 1e-5);
	}
}
