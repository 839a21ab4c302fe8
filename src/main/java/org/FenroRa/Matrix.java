package org.FenroRa;

/**
 * Matrix: A class for storing 3D matrix transformation and to perform transformation on 3D data.
 */
public class Matrix{
	double m00,m01,m02,m03; // First row
	double m10,m11,m12,m13; // Second row
	double m20,m21,m22,m23; // Third row
	double m30,m31,m32,m33; // Fourth row (should never change)

	public void Initialize(){ // Create identity matrix
		this.m00 = 1;
		this.m01 = 0;
		this.m02 = 0;
		this.m03 = 0;
		
		this.m10 = 0;
		this.m11 = 1;
		this.m12 = 0;
		this.m13 = 0;
		
		this.m20 = 0;
		this.m21 = 0;
		this.m22 = 1;
		this.m23 = 0;
		
		this.m30 = 0;
		this.m31 = 0;
		this.m32 = 0;
		this.m33 = 1;
	}
	
	public void Initialize(Matrix t_matrix){ // Copy another matrix
		this.m00 = t_matrix.m00;
		this.m01 = t_matrix.m01;
		this.m02 = t_matrix.m02;
		this.m03 = t_matrix.m03;
		
		this.m10 = t_matrix.m10;
		this.m11 = t_matrix.m11;
		this.m12 = t_matrix.m12;
		this.m13 = t_matrix.m13;
		
		this.m20 = t_matrix.m20;
		this.m21 = t_matrix.m21;
		this.m22 = t_matrix.m22;
		this.m23 = t_matrix.m23;
		
		this.m30 = t_matrix.m30;
		this.m31 = t_matrix.m31;
		this.m32 = t_matrix.m32;
		this.m33 = t_matrix.m33;
	}
	
	public void ToCrystalLattice(double lattice[]){ // Create lattice matrix for crystallographic space
		// lattice[6]={a,b,c,alpha,beta,gamma}
		// By convention: a^ || x; b^ x z^; c^ x a.	
		// alpha (angle between b and c)
		// beta (angle between c and a)
		// gamma (angle between a and b)
		// variable names: a=alpha, b=beta, c=gamma, a_=a, b_=b, c_=c
		// tetragonal: a=b=g=90
		// tricilinic: a!=b!=g
		// real
	
		double a_=lattice[0];
		double b_=lattice[1];
		double c_=lattice[2];
		
		double cnv=Math.PI/180.0;
		double a=Math.cos(lattice[3]*cnv);
		double b=Math.cos(lattice[4]*cnv);
		double c=Math.cos(lattice[5]*cnv);
				
		double an=Math.sin(lattice[3]*cnv);
		double bn=Math.sin(lattice[4]*cnv);
		double cn=Math.sin(lattice[5]*cnv);
		
		// The square root turns negative, giving NaN, when the three angles cannot form a cell.
		// For alpha=beta=gamma=90 it is a_*sqrt(1-0)=a_.
		m00=a_*Math.sqrt(bn*bn-((c-a*b)/an)*((c-a*b)/an));
		m01=0;
		m02=0;
		m03=0;
		
		// Divides by sin(alpha), so alpha of 0 or 180 degrees yields infinities.
		m10=a_*(c-a*b)/an;
		m11=b_*an;
		m12=0;
		m13=0;
		
		// For an orthogonal cell (all angles 90) the matrix reduces to diag(a_, b_, c_).
		m20=a_*b;
		m21=b_*a;
		m22=c_;
		m23=0;
		
		m30=0;
		m31=0;
		m32=0;
		m33=1;
	}
	
	public void ToReciprocal(double lattice[]){ // Create reciprocal lattice matrix
		// lattice[6]={a,b,c,alpha,beta,gamma}
		// By convention: a^ || x; b^ x z^; c^ x a.	
		// alpha (angle between b and c)
		// beta (angle between c and a)
		// gamma (angle between a and b)
		// variable names: a=alpha, b=beta, c=gamma, a_=a, b_=b, c_=c
		// tetragonal: a=b=g=90
		// tricilinic: a!=b!=g
	
		double a_=lattice[0];
		double b_=lattice[1];
		double c_=lattice[2];
		
		double cnv=Math.PI/180.0;
		double a=Math.cos(lattice[3]*cnv);
		double b=Math.cos(lattice[4]*cnv);
		double c=Math.cos(lattice[5]*cnv);
				
		double an=Math.sin(lattice[3]*cnv);
		double bn=Math.sin(lattice[4]*cnv);
		double cn=Math.sin(lattice[5]*cnv);

		double at=Math.tan(lattice[3]*cnv);
		
		// Same square root as ToCrystalLattice, so the same NaN and zero-division cases apply;
		// zero lengths also divide by zero.
		m00=1.0/a_/Math.sqrt(bn*bn-((c-a*b)/an)*((c-a*b)/an));
		m01=(a*b-c)/Math.sqrt(an*an*bn*bn-(a*b-c)*(a*b-c))/(b_*an);
                // For 90/90/90 this is 0/(c_*1*1)=0, and m01 and m12 become 0 as well, leaving
                // diag(1/a_, 1/b_, 1/c_).
                m02=(a*c-b)/(c_*an*Math.sqrt(an*an+2.0*a*b*c-b*b-c*c));
		m03=0;
		
		m10=0;
		m11=1.0/(b_*an);
                // tan(alpha) is 0 at 180 degrees and about 1.6e16 at 90, so m12 comes out near
                // zero, not exactly zero, for orthogonal cells.
                m12=-1.0/(c_*at);
		m13=0;
		
		m20=0;
		m21=0;
		m22=1.0/c_;
		m23=0;
		
		m30=0;
		m31=0;
		m32=0;
		m33=1;
	}
	
	/**
	 * Computes t_matrix * this, so the argument is applied after the existing transform: a point
	 * is transformed by the earlier steps first, then by t_matrix.
	 */
	public void Mult(Matrix t_matrix){ // Multiply this matrix by another
		double s00,s01,s02,s03;
		double s10,s11,s12,s13;
		double s20,s21,s22,s23;
		double s30,s31,s32,s33;
				
		// Results go to temporaries because every output entry reads several of this matrix's
		// entries; writing in place would corrupt later sums.
		s00=t_matrix.m00*m00+t_matrix.m01*m10+t_matrix.m02*m20+t_matrix.m03*m30;
		s01=t_matrix.m00*m01+t_matrix.m01*m11+t_matrix.m02*m21+t_matrix.m03*m31;
		s02=t_matrix.m00*m02+t_matrix.m01*m12+t_matrix.m02*m22+t_matrix.m03*m32;
		s03=t_matrix.m00*m03+t_matrix.m01*m13+t_matrix.m02*m23+t_matrix.m03*m33;
		
		s10=t_matrix.m10*m00+t_matrix.m11*m10+t_matrix.m12*m20+t_matrix.m13*m30;
		s11=t_matrix.m10*m01+t_matrix.m11*m11+t_matrix.m12*m21+t_matrix.m13*m31;
		s12=t_matrix.m10*m02+t_matrix.m11*m12+t_matrix.m12*m22+t_matrix.m13*m32;
		s13=t_matrix.m10*m03+t_matrix.m11*m13+t_matrix.m12*m23+t_matrix.m13*m33;
		
		s20=t_matrix.m20*m00+t_matrix.m21*m10+t_matrix.m22*m20+t_matrix.m23*m30;
		s21=t_matrix.m20*m01+t_matrix.m21*m11+t_matrix.m22*m21+t_matrix.m23*m31;
		s22=t_matrix.m20*m02+t_matrix.m21*m12+t_matrix.m22*m22+t_matrix.m23*m32;
		s23=t_matrix.m20*m03+t_matrix.m21*m13+t_matrix.m22*m23+t_matrix.m23*m33;
		
		s30=t_matrix.m30*m00+t_matrix.m31*m10+t_matrix.m32*m20+t_matrix.m33*m30;
		s31=t_matrix.m30*m01+t_matrix.m31*m11+t_matrix.m32*m21+t_matrix.m33*m31;
		s32=t_matrix.m30*m02+t_matrix.m31*m12+t_matrix.m32*m22+t_matrix.m33*m32;
		s33=t_matrix.m30*m03+t_matrix.m31*m13+t_matrix.m32*m23+t_matrix.m33*m33;
				
		m00=s00;
		m01=s01;
		m02=s02;
		m03=s03;
		
		m10=s10;
		m11=s11;
		m12=s12;
		m13=s13;
		
		m20=s20;
		m21=s21;
		m22=s22;
		m23=s23;
		
		m30=s30;
		m31=s31;
		m32=s32;
		m33=s33;
	}

	/**
	 * Floats are widened to double. Scaling by zero makes the matrix singular.
	 */
	public void Scale(float x, float y, float z){  
		Matrix t_matrix = new Matrix();
		
		t_matrix.m00=x;
		t_matrix.m01=0;
		t_matrix.m02=0;
		t_matrix.m03=0;
		
		t_matrix.m10=0;
		t_matrix.m11=y;
		t_matrix.m12=0;
		t_matrix.m13=0;
		
		t_matrix.m20=0;
		t_matrix.m21=0;
		t_matrix.m22=z;
		t_matrix.m23=0;
		
		t_matrix.m30=0;
		t_matrix.m31=0;
		t_matrix.m32=0;
		t_matrix.m33=1;

		this.Mult(t_matrix);
	}
	
	/**
	 * Angles are in radians, unlike the lattice methods, which take degrees.
	 */
	public void RotateX(double angle){  
		Matrix t_matrix = new Matrix();
		double a=Math.sin(angle);
		double b=Math.cos(angle);
		
		t_matrix.m00=1;
		t_matrix.m01=0;
		t_matrix.m02=0;
		t_matrix.m03=0;
		
		t_matrix.m10=0;
		t_matrix.m11=b;
		t_matrix.m12=-a;
		t_matrix.m13=0;
		
		t_matrix.m20=0;
		t_matrix.m21=a;
		t_matrix.m22=b;
		t_matrix.m23=0;
		
		t_matrix.m30=0;
		t_matrix.m31=0;
		t_matrix.m32=0;
		t_matrix.m33=1;

		this.Mult(t_matrix);
	}
	
	public void RotateY(double angle){  
		Matrix t_matrix = new Matrix();
		double a=Math.sin(angle);
		double b=Math.cos(angle);
		
		t_matrix.m00=b;
		t_matrix.m01=0;
		t_matrix.m02=a;
		t_matrix.m03=0;
		
		t_matrix.m10=0;
		t_matrix.m11=1;
		t_matrix.m12=0;
		t_matrix.m13=0;
		
		t_matrix.m20=-a;
		t_matrix.m21=0;
		t_matrix.m22=b;
		t_matrix.m23=0;
		
		t_matrix.m30=0;
		t_matrix.m31=0;
		t_matrix.m32=0;
		t_matrix.m33=1;

		this.Mult(t_matrix);
	}
	
	public void RotateZ(double angle){  
		Matrix t_matrix = new Matrix();
		double a=Math.sin(angle);
		double b=Math.cos(angle);
		
		t_matrix.m00=b;
		t_matrix.m01=-a;
		t_matrix.m02=0;
		t_matrix.m03=0;
		
		t_matrix.m10=a;
		t_matrix.m11=b;
		t_matrix.m12=0;
		t_matrix.m13=0;
		
		t_matrix.m20=0;
		t_matrix.m21=0;
		t_matrix.m22=1;
		t_matrix.m23=0;
		
		t_matrix.m30=0;
		t_matrix.m31=0;
		t_matrix.m32=0;
		t_matrix.m33=1;
		
		this.Mult(t_matrix);
	}
	
	/**
	 * Because Mult applies the new matrix last, the offset is added after all earlier rotations
	 * and scales.
	 */
	public void Translate(float x, float y, float z){  
		Matrix t_matrix = new Matrix();
		
		t_matrix.m00=1;
		t_matrix.m01=0;
		t_matrix.m02=0;
		t_matrix.m03=x;
		
		t_matrix.m10=0;
		t_matrix.m11=1;
		t_matrix.m12=0;
		t_matrix.m13=y;
		
		t_matrix.m20=0;
		t_matrix.m21=0;
		t_matrix.m22=1;
		t_matrix.m23=z;
		
		t_matrix.m30=0;
		t_matrix.m31=0;
		t_matrix.m32=0;
		t_matrix.m33=1;

		this.Mult(t_matrix);
	}	
	
	/**
	 * Transforms to Reflection across plane
	 */
	public void Mirror(Vector3p t_normal){ 
		// dd is the squared normal length, so the normal need not be unit length; a zero normal
		// divides by zero and fills the matrix with NaN.
		this.reflection(t_normal,t_normal.x * t_normal.x + t_normal.y * t_normal.y + t_normal.z * t_normal.z);
	}	                    
	
	public void Mirror(double[] t_normal){ 
		this.reflection(t_normal,t_normal[0] * t_normal[0] + t_normal[1] * t_normal[1] + t_normal[2] * t_normal[2]);
	}	                    

	/**
	 * Transforms to Rotation 180=degrees
	 */
	public void Rotate180(Vector3p t_normal){ 
		// Passing -|n|^2 flips the sign of the whole 3x3 reflection block. Reflection negated
		// gives a 180-degree rotation about the normal axis.
		this.reflection(t_normal,-(t_normal.x * t_normal.x + t_normal.y * t_normal.y + t_normal.z * t_normal.z));
	}	                    
	
	public void Rotate180(double[] t_normal){ 
		this.reflection(t_normal,-(t_normal[0] * t_normal[0] + t_normal[1] * t_normal[1] + t_normal[2] * t_normal[2]));
	}	                    

	/**
	 * Builds I - 2nn^T/|n|^2 when dd=|n|^2. For n=(0,0,1), dd=1: diag(1,1,-1).
	 */
	private void reflection(Vector3p t_normal, double dd){
		Matrix t_matrix = new Matrix();
		
		t_matrix.m00=(-t_normal.x * t_normal.x + t_normal.y * t_normal.y + t_normal.z * t_normal.z)/dd;
		t_matrix.m01=-2*t_normal.x * t_normal.y/dd;
		t_matrix.m02=-2*t_normal.x * t_normal.z/dd;
		t_matrix.m03=0;
		
		t_matrix.m10=-2*t_normal.x * t_normal.y/dd;
		t_matrix.m11=(t_normal.x * t_normal.x - t_normal.y * t_normal.y + t_normal.z * t_normal.z)/dd;
		t_matrix.m12=-2*t_normal.y * t_normal.z/dd;
		t_matrix.m13=0;
		
		t_matrix.m20=-2*t_normal.x * t_normal.z/dd;
		t_matrix.m21=-2*t_normal.y * t_normal.z/dd;
		t_matrix.m22=(t_normal.x * t_normal.x + t_normal.y * t_normal.y - t_normal.z * t_normal.z)/dd;
		t_matrix.m23=0;
		
		t_matrix.m30=0;
		t_matrix.m31=0;
		t_matrix.m32=0;
		t_matrix.m33=1;
		
		this.Mult(t_matrix);
	}
	
	private void reflection(double[] t_normal, double dd){
		Matrix t_matrix = new Matrix();
		
		t_matrix.m00=(-t_normal[0] * t_normal[0] + t_normal[1] * t_normal[1] + t_normal[2] * t_normal[2])/dd;
		t_matrix.m01=-2*t_normal[0] * t_normal[1]/dd;
		t_matrix.m02=-2*t_normal[0] * t_normal[2]/dd;
		t_matrix.m03=0;
		
		t_matrix.m10=-2*t_normal[0] * t_normal[1]/dd;
		t_matrix.m11=(t_normal[0] * t_normal[0] - t_normal[1] * t_normal[1] + t_normal[2] * t_normal[2])/dd;
		t_matrix.m12=-2*t_normal[1] * t_normal[2]/dd;
		t_matrix.m13=0;
		
		t_matrix.m20=-2*t_normal[0] * t_normal[2]/dd;
		t_matrix.m21=-2*t_normal[1] * t_normal[2]/dd;
		t_matrix.m22=(t_normal[0] * t_normal[0] + t_normal[1] * t_normal[1] - t_normal[2] * t_normal[2])/dd;
		t_matrix.m23=0;
		
		t_matrix.m30=0;
		t_matrix.m31=0;
		t_matrix.m32=0;
		t_matrix.m33=1;
		
		this.Mult(t_matrix);
	}
	
	public Vector3p Transform(Vector3p t_point){ 
		Vector3p t_pt = new Vector3p(); // create a new vector for the transformed vertex
		// The result is cast to float, which loses double precision.
		t_pt.x=(float)(m00*t_point.x + m01*t_point.y + m02*t_point.z + m03);
		t_pt.y=(float)(m10*t_point.x + m11*t_point.y + m12*t_point.z + m13);
		t_pt.z=(float)(m20*t_point.x + m21*t_point.y + m22*t_point.z + m23);	
		return t_pt;
	}
	
	public double[] Transform(double[] t_point){ 
		double[] t_pt = new double[3];
		// The array holds double but each value is still rounded through float, so results match
		// the Vector3p overload.
		t_pt[0]=(float)(m00*t_point[0] + m01*t_point[1] + m02*t_point[2] + m03);
		t_pt[1]=(float)(m10*t_point[0] + m11*t_point[1] + m12*t_point[2] + m13);
		t_pt[2]=(float)(m20*t_point[0] + m21*t_point[1] + m22*t_point[2] + m23);	
		return t_pt;
	}

	/**
	 * line_ID is not copied and stays 0 in the new line.
	 */
	public Line3p Transform(Line3p t_line){ 
		Line3p t_new_line = new Line3p();
		t_new_line.p1 = this.Transform(t_line.p1);
		t_new_line.p2 = this.Transform(t_line.p2);
		return t_new_line;	
	}
	
	/**
	 * Applies only the 3x3 part and skips m03..m23, so direction vectors such as normals are not
	 * translated.
	 */
	public Vector3p Rotation(Vector3p t_point){ // Rotate a vertex with the current matrix
		// Multiply this by an arbitrary vertex, 
		// i.e. the normal of a polygon - 
		// without translating the vertex (useful 
		// for back face culling )
		Vector3p t_pt = new Vector3p(); // create a new vector for the transformed vertex
		t_pt.x=(float)(m00*t_point.x + m01*t_point.y + m02*t_point.z);
		t_pt.y=(float)(m10*t_point.x + m11*t_point.y + m12*t_point.z);
		t_pt.z=(float)(m20*t_point.x + m21*t_point.y + m22*t_point.z);	
		return t_pt;
	}

	/**
	 * Takes a floating-point face, and
	 * returns the transformed face with a unit normal
	 */	
	public double[] TransformFace(float[] t_face, double[] t_normal){ 
		double[] t_v= new double[4];
		// Multiply this matrix by the vector containing the
		// unit normal vector to the plane a*x+b*y+c*z+d=0 
		// last component is zero cause the plane is not scaled.
		// This works only in case all tranformations, like 
		// rot. trans. scaling 
		// and translations are done with basic matrix manipulations
		// and not in arbitrary secuences
		

		t_v[0]=m00*t_face[0] + m01*t_face[1] + m02*t_face[2];
		t_v[1]=m10*t_face[0] + m11*t_face[1] + m12*t_face[2];
		t_v[2]=m20*t_face[0] + m21*t_face[1] + m22*t_face[2];
		// This is |normal|*|t_v|; dividing by it gives the cosine between the transformed
		// direction and t_normal.
		double dot=Math.sqrt( (t_normal[0]*t_normal[0]+t_normal[1]*t_normal[1]+t_normal[2]*t_normal[2])*(t_v[0]*t_v[0]+t_v[1]*t_v[1]+t_v[2]*t_v[2]));
		if (dot>0){
			// Adjusts d by t_normal[3] scaled by that cosine; with t_v parallel to t_normal the
			// full t_normal[3] is added.
			t_v[3]=t_face[3]+(t_v[0]*t_normal[0]+t_v[1]*t_normal[1] + t_v[2]*t_normal[2])/dot*t_normal[3];
		}else{
			t_v[3]=t_face[3];
		}
		// Nothing guards this division: if t_v is the zero vector, all three components become
		// NaN.
		double t_d=Math.sqrt(t_v[0]*t_v[0]+t_v[1]*t_v[1]+t_v[2]*t_v[2]);
		t_v[0]=t_v[0]/t_d;
		t_v[1]=t_v[1]/t_d;
		t_v[2]=t_v[2]/t_d;
		// A translation moves the plane by its component along the unit normal.
		t_v[3]+=t_v[0]*m03 + t_v[1]*m13 + t_v[2]*m23;
		return t_v;		
	}

	/**
	 * Takes a face, and
	 * returns the transformed face
	 */
	public double[] TransformFace(double[] t_face){ 
		double[] t_v= new double[4];
		// Multiply this matrix by the vector containing the
		// unit normal vector to the plane a*x+b*y+c*z+d=0 
		// last component is zero cause the plane is not scaled.
		// This works only in case all tranformations, like 
		// rot. trans. scaling 
		// and translations are done with basic matrix manipulations
		// and not in arbitrary secuences
		

		t_v[0]=m00*t_face[0] + m01*t_face[1] + m02*t_face[2];
		t_v[1]=m10*t_face[0] + m11*t_face[1] + m12*t_face[2];
		t_v[2]=m20*t_face[0] + m21*t_face[1] + m22*t_face[2];
		// A translation moves the plane by its component along the normal.
		t_v[3]=t_face[3] + t_v[0]*m03 + t_v[1]*m13 + t_v[2]*m23;
		return t_v;		
	}
}
