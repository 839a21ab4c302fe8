package org.FenroRa;

import java.util.Arrays;
import java.util.Vector;

/**
 * Symmetry: the operations of the 32 crystallographic point groups, each a 3x3 integer matrix
 * (row by row) acting on Miller indices: h' = h*s[0] + k*s[1] + l*s[2], and so on.
 * Trigonal and hexagonal groups are on hexagonal axes, where these are the transposes of the
 * matrices acting on coordinates.
 */
public class Symmetry {
	private static final int[]
		E   = { 1, 0, 0,  0, 1, 0,  0, 0, 1},	// identity
		I   = {-1, 0, 0,  0,-1, 0,  0, 0,-1},	// -1
		X2  = { 1, 0, 0,  0,-1, 0,  0, 0,-1},	// 2 along a
		Y2  = {-1, 0, 0,  0, 1, 0,  0, 0,-1},	// 2 along b
		Z2  = {-1, 0, 0,  0,-1, 0,  0, 0, 1},	// 2 along c
		XM  = {-1, 0, 0,  0, 1, 0,  0, 0, 1},	// m normal to a
		YM  = { 1, 0, 0,  0,-1, 0,  0, 0, 1},	// m normal to b
		Z4  = { 0,-1, 0,  1, 0, 0,  0, 0, 1},	// 4 along c
		Z4I = { 0, 1, 0, -1, 0, 0,  0, 0,-1},	// -4 along c
		D3  = { 0, 0, 1,  1, 0, 0,  0, 1, 0},	// 3 along [1 1 1]
		H3  = { 0, 1, 0, -1,-1, 0,  0, 0, 1},	// 3 along c, hexagonal axes
		H6  = { 1, 1, 0, -1, 0, 0,  0, 0, 1},	// 6 along c
		H6I = {-1,-1, 0,  1, 0, 0,  0, 0,-1},	// -6 along c
		H2  = { 1, 0, 0, -1,-1, 0,  0, 0,-1},	// 2 along a, hexagonal axes
		HM  = {-1, 0, 0,  1, 1, 0,  0, 0, 1};	// m normal to a, hexagonal axes

	private static final String[] SYMBOL = {
		"1", "-1", "2", "m", "2/m", "222", "mm2", "mmm",
		"4", "-4", "4/m", "422", "4mm", "-42m", "4/mmm",
		"3", "-3", "32", "3m", "-3m",
		"6", "-6", "6/m", "622", "6mm", "-6m2", "6/mmm",
		"23", "m-3", "432", "-43m", "m-3m"};

	/** The generators of each group in SYMBOL. */
	private static final int[][][] GENERATOR = {
		{}, {I}, {Y2}, {YM}, {Y2, I}, {Z2, Y2}, {XM, YM}, {Z2, Y2, I},
		{Z4}, {Z4I}, {Z4, I}, {Z4, X2}, {Z4, XM}, {Z4I, X2}, {Z4, X2, I},
		{H3}, {H3, I}, {H3, H2}, {H3, HM}, {H3, H2, I},
		{H6}, {H6I}, {H6, I}, {H6, H2}, {H6, HM}, {H6I, HM}, {H6, H2, I},
		{Z2, D3}, {Z2, D3, I}, {Z4, D3}, {Z4I, D3}, {Z4, D3, I}};

	/**
	 * Returns every operation of the point group named by its Hermann-Mauguin symbol, the
	 * identity first; an unknown symbol gives the identity alone.
	 */
	public static int[][] getSymmetry(String symbol) {
		int[][] gen = {};
		for (int i = 0; i < SYMBOL.length; i++) {
			// A null symbol throws here; trim lets padded parameter values match. The names in
			// SYMBOL are distinct, so at most one entry matches, and an unknown name leaves gen
			// empty.
			if (SYMBOL[i].equals(symbol.trim())) {
				gen = GENERATOR[i];
			}
		}
		// Close the group: every product of an operation found so far and a generator is added
		// until no new one appears.
		Vector<int[]> op = new Vector<int[]>();
		// The identity goes in first, so it is always sym[0], and with no generators the loop adds
		// nothing else.
		op.addElement(E);
		// op grows while it is walked. The loop ends once every product is already present, which
		// happens after at most 48 operations.
		for (int n = 0; n < op.size(); n++) {
			for (int g = 0; g < gen.length; g++) {
				int[] s = new int[9];
				for (int r = 0; r < 3; r++) {
					for (int c = 0; c < 3; c++) {
						// s = generator times op(n), row r by column c. For example, Z4 times Z4
						// gives s[0] = 0*0 + (-1)*1 + 0*0 = -1, and the whole product is Z2.
						s[3 * r + c] = gen[g][3 * r] * op.get(n)[c] + gen[g][3 * r + 1] * op.get(n)[3 + c] + gen[g][3 * r + 2] * op.get(n)[6 + c];
					}
				}
				boolean found = false;
				for (int k = 0; k < op.size(); k++) {
					// Duplicates are kept out, so the result's length is the group order.
					found = found || Arrays.equals(op.get(k), s);
				}
				if (!found) {
					op.addElement(s);
				}
			}
		}
		int[][] sym = new int[op.size()][];
		op.copyInto(sym);
		return sym;
	}
}
