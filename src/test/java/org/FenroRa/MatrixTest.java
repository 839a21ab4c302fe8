/*
 * Checks that Matrix.TransformFace moves a plane a*x + b*y + c*z = d by a translation and keeps
 * its normal, through both its double and float overloads.
 */
package org.FenroRa;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MatrixTest {
	@Test
	public void translationMovesPlaneAndKeepsItsNormal() {
		Matrix m = new Matrix();
		m.Initialize();
		m.Translate(2, 0, 2);
		// The plane z = 1 moved by (2, 0, 2) is z = 3.
		assertArrayEquals(new double[] {0, 0, 1, 3}, m.TransformFace(new double[] {0, 0, 1, 1}), 1e-9);
		assertArrayEquals(new double[] {0, 0, 1, 3}, m.TransformFace(new float[] {0, 0, 1, 1}, new double[4]), 1e-9);
	}
}
