/*
 * Groups an int data grid, which starts null, with float original-data and peak-position arrays.
 */
package org.FenroRa.PowderPlot;

public class PowderData {
    int[][] data = null;
    float[][] originalData;
    
    float[][][] peakPositionf;
}
