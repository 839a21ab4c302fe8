/*
 * Checks Symmetry.getSymmetry: every one of the 32 symbols gives exactly its group order of
 * distinct matrices with the identity first, the monoclinic and hexagonal settings map sample
 * faces onto the expected sets, and an unknown symbol gives the identity alone.
 */
package org.FenroRa;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class SymmetryTest {
	/** The distinct faces that the group makes of (h, k, l), applied as CMApplet.SymmetryOP does. */
	private static TreeSet<String> faces(String group, int h, int k, int l) {
		// Applies each matrix to (h, k, l) row by row and keeps each distinct result once.
		TreeSet<String> set = new TreeSet<String>();
		for (int[] s : Symmetry.getSymmetry(group)) {
			set.add((h * s[0] + k * s[1] + l * s[2]) + " " + (h * s[3] + k * s[4] + l * s[5]) + " " + (h * s[6] + k * s[7] + l * s[8]));
		}
		return set;
	}

	@Test
	public void everyGroupHasItsOrderOfDistinctOperations() {
		String[] symbol = {"1", "-1", "2", "m", "2/m", "222", "mm2", "mmm", "4", "-4", "4/m", "422", "4mm", "-42m", "4/mmm",
			"3", "-3", "32", "3m", "-3m", "6", "-6", "6/m", "622", "6mm", "-6m2", "6/mmm", "23", "m-3", "432", "-43m", "m-3m"};
		// Group orders in the same sequence as the symbols, for example 16 for 4/mmm and 48 for
		// m-3m.
		int[] order = {1, 2, 2, 2, 4, 4, 4, 8, 4, 4, 8, 8, 8, 8, 16, 3, 6, 6, 6, 12, 6, 6, 12, 12, 12, 12, 24, 12, 24, 24, 24, 48};
		for (int i = 0; i < symbol.length; i++) {
			int[][] sym = Symmetry.getSymmetry(symbol[i]);
			TreeSet<String> distinct = new TreeSet<String>();
			for (int[] s : sym) {
				distinct.add(Arrays.toString(s));
			}
			assertEquals(symbol[i], order[i], sym.length);
			assertEquals(symbol[i], order[i], distinct.size());
			assertEquals(symbol[i], Arrays.toString(new int[] {1, 0, 0, 0, 1, 0, 0, 0, 1}), Arrays.toString(sym[0]));
		}
	}

	@Test
	public void settingsAndHexagonalAxes() {
		// On hexagonal axes, 6/mmm takes (1 0 0) to six prism faces, including -1 1 0 and 1 -1 0.
		assertEquals(new TreeSet<String>(Arrays.asList("1 0 0", "0 1 0", "-1 1 0", "-1 0 0", "0 -1 0", "1 -1 0")), faces("6/mmm", 1, 0, 0));
		// With the twofold axis along b, 2/m keeps k up to sign together with h and l: four faces
		// from (1 2 3).
		assertEquals(new TreeSet<String>(Arrays.asList("1 2 3", "-1 2 -3", "-1 -2 -3", "1 -2 3")), faces("2/m", 1, 2, 3));
		assertEquals(6, faces("-3m", 1, 0, 1).size());
		assertEquals(3, faces("3m", 1, 0, 1).size());
		assertEquals(4, faces("-42m", 1, 1, 1).size());
		// mm2 takes (0 0 1) only to itself.
		assertEquals(new TreeSet<String>(Arrays.asList("0 0 1")), faces("mm2", 0, 0, 1));
	}

	@Test
	public void unknownSymbolGivesIdentityAlone() {
		assertEquals(1, Symmetry.getSymmetry("7/m").length);
		assertEquals(faces("1", 1, 2, 3), faces("7/m", 1, 2, 3));
	}
}
