/*
 * Holds one crystal's cell values, colours, per-form tables, faces and reference axes. The
 * constructor sizes the per-form arrays to n and makes seven empty axis slots. createFace must run
 * before face is used, because face starts null. CreateShape fills each Face's normal, vertex and
 * edge arrays, and Face, as an inner class, reads this crystal's form table.
 */
package org.FenroRa.awt;

import org.FenroRa.Line3p;
import org.FenroRa.Matrix;
import org.FenroRa.Vector3p;

/**
 * クリスタルの情報を保存
 */
public final class Crystal {
	public int ID = -1;

	public double[] cell = new double[6];

	public float AmbientColor;

	public int DiffuseColor;
	public int SpecularColor;
	public int Shininess;

	public int[] color;
	public float[][] form;
	public boolean[] symmetryOP;

	public Face[] face;
	public Vector3p[] axis;
	public Vector3p[] TL_ax;
	public Vector3p[] cleavage;
	public int[] clColor;

	/**
	 * color, form and symmetryOP get one slot per form, and each form row holds four floats; the
	 * axis slots stay null until setaxes runs.
	 */
	public Crystal(int n) {
		color = new int[n];
		form = new float[n][4];
		symmetryOP = new boolean[n];
		axis = new Vector3p[7];
		TL_ax = new Vector3p[7];
	}

	public void createFace(int n){
		face = new Face[n];
		for(int p=0;p<n;p++){
			face[p] = new Face();
		}
	}

	public void setaxes(Matrix m) {

		for (int p = 0; p < axis.length; p++) {
			axis[p] = new Vector3p();
		}

		// Slot 0 is the origin; slots 1 to 6 are the +x, +y, +z, -x, -y and -z directions.
		axis[0].x = 0; axis[0].y = 0; axis[0].z = 0;
		axis[1].x = 1; axis[1].y = 0; axis[1].z = 0;
		axis[2].x = 0; axis[2].y = 1; axis[2].z = 0;
		axis[3].x = 0; axis[3].y = 0; axis[3].z = 1;
		axis[4].x = -1;axis[4].y = 0; axis[4].z = 0;
		axis[5].x = 0; axis[5].y =-1; axis[5].z = 0;
		axis[6].x = 0; axis[6].y = 0; axis[6].z =-1;

		// Starting at 1 leaves slot 0 as the untouched origin; only the six directions are
		// transformed by m and normalized.
		for(int p=1;p<axis.length;p++){
			axis[p] = m.Transform(axis[p]);
			axis[p].Normalize();
		}
	}

	public final class Face {
        public int ID_x, ID_y;
        public String index;
        public float[] hkl = new float[4];
        public Vector3p n; // 面の法線ベクトル
        Vector3p TL_n;
        Vector3p[] v;
        Vector3p[] TL_v;
        Line3p[] line;
        Line3p[] TL_l;
        int[] line_ID;
        /** 面が属する族の番号 */
        public int form_ID;
        /** 面表示フラグ */
        public boolean show_ID;

        /*--------- 情報部分 ---------*/

        public String[] getInformation() {
            String[] str = new String[3];
            str[0] = getFace();
            str[1] = getForm();
            // The fourth hkl entry is reported as the face's central distance.
            str[2] = "Central distance : " + hkl[3];
            return str;
        }

        /* 面情報の取得 */
        public String getFaceInfo() {
            return " " + getFace() + ";  " + getForm();
        }

        public String getFace() {
            // Casts truncate fractional indices, so 1.7 prints as 1.
            return "Face:(" + (int) hkl[0] + ' '
                    + (int) hkl[1] + ' '
                    + (int) hkl[2] + ")";
        }

        public String getForm() {
            // form_ID indexes the enclosing crystal's form table, so it must be below the n passed
            // to the constructor.
            int ID = form_ID;
            return "Form:{" + (int) form[ID][0] + ' '
                        + (int) form[ID][1] + ' '
                        + (int) form[ID][2] + '}';
        }
	}
}
