package org.FenroRa;

/**
 * Line3p: A class for storing 3D lines.
 *
 */
public class Line3p {
	public Vector3p p1;
	public Vector3p p2;
        public int line_ID;
	
	/**
	 * Leaves line_ID at 0.
	 */
	public Line3p(){
		p1 = new Vector3p();
		p2 = new Vector3p();
	}
	
	public Line3p(Vector3p t_p1, Vector3p t_p2, int t_line_ID){
		p1 = t_p1;
		p2 = t_p2;
		line_ID=t_line_ID;
	}
	
}
