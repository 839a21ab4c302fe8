package org.FenroRa;

/**
 * Vector3p: A class for storing 3D points
 *
 */
public class Vector3p {
	public float x;
	public float y;
	public float z;
	
	public Vector3p(){

	}
	
	public Vector3p(float t_x, float t_y, float t_z){
		x=t_x;
		y=t_y;
		z=t_z;
	}
	
	public void Initialize(Vector3p t_vector){
		x=t_vector.x;
		y=t_vector.y;
		z=t_vector.z;
	}
	
	
	/**
	 * Overloads instead of overriding Object.equals, so collections do not call it. Each element
	 * may differ by its last float bit, as one vertex computed from different planes can round
	 * either way; NaN never matches.
	 */
	public boolean equals(Vector3p t_vector){
		// Compare all elements of two vectors
		 boolean result=false;
		 if ((Math.abs(x-t_vector.x)<=Math.ulp(x))&&(Math.abs(y-t_vector.y)<=Math.ulp(y))&&(Math.abs(z-t_vector.z)<=Math.ulp(z))){
		 	result=true;
		 }else{
		 	result=false;
		 }
		 return result;
	}
	
	public void Normalize(){ // Normalize this vector to unit length
		// A zero vector gives 1/0 = Infinity, and 0*Infinity leaves all components NaN.
		float rl = (float)(1.0/Math.sqrt(x*x+y*y+z*z));
		x = x*rl;
		y = y*rl;
		z = z*rl;
	}
	
	/**
	 * Offsets are added after scaling: (1,2,3) scaled by 2 with offsets (10,0,0) gives (12,4,6).
	 */
	public Vector3p scale(float t_sc, int xo, int yo, int zo){ // Multiply by a constant
		Vector3p t_pt = new Vector3p(); // create a new vector for the transformed vertex
		t_pt.x=x*t_sc+xo;
		t_pt.y=y*t_sc+yo;
		t_pt.z=z*t_sc+zo;
		return t_pt;
	}
	
	public void scale(Vector3p t_pt, float t_sc, int xo, int yo, int zo){ // Multiply by a constant
		t_pt.x=x*t_sc+xo;
		t_pt.y=y*t_sc+yo;
		t_pt.z=z*t_sc+zo;
	}
	
	public float DotProduct(Vector3p t_vector){ // Dot product
		return (x*t_vector.x + y*t_vector.y + z*t_vector.z);
	}
	
	/**
	 * Assigns v1 x v2 into this vector. If this is also t_v1 or t_v2, later lines read
	 * already-overwritten components.
	 */
	public void CrossProduct(Vector3p t_v1, Vector3p t_v2){
		x = t_v1.y*t_v2.z-t_v1.z*t_v2.y;
		y = t_v1.z*t_v2.x-t_v1.x*t_v2.z;
		z = t_v1.x*t_v2.y-t_v1.y*t_v2.x;
	}
	
        public void Invert(){
                x=-x;
                y=-y;
                z=-z;
        }
}
