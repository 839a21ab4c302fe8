package org.FenroRa.awt;

import java.util.Vector;

import org.FenroRa.Line3p;
import org.FenroRa.Vector3p;

/**
 * 各立方体の各面を計算して、立方体の頂点を計算する。
 */
public class CreateShape {
    /**
     * min is the tolerance for treating a value as zero; Init_L is the half-length of the
     * unclipped edge before the other planes trim it.
     */
    static double min = Math.pow(2,-26), Init_L = Math.pow(2,40);

    /**
     *  Calculate the Geometry of a crystal.
     *  @param forms form of the each tested crystals.
     *  @param crystals crystals to calculate.
     *  @return max distance of a vertex from the center. 
     */
    public static final float CreateGeom(double[][][] forms, Crystal[] crystals){

		// One-element array so Culculate can raise the running maximum in place; it starts at 1,
		// so the result is never below 1.
		float[] D_dist = new float[1];
		D_dist[0]=1.0f;							//頂点の中心からの最大距離を保存

		int[][][] line=new int[forms.length][][];//各組み合わせとその交線の関係を保存
		//構造体の配列を作る
		Vector[][] StructV=new Vector[forms.length][];
		Vector[][] EndV=new Vector[forms.length][];

		for(int i=0;i<forms.length;i++){//立方体i

			Vector v=new Vector();		// ベクターを作る
			StructV[i]=new Vector[forms[i].length];//vの中に構造体として面数分作る
			EndV[i]=new Vector[forms[i].length];
			for(int j=0;j<forms[i].length;j++){
				StructV[i][j]=new Vector();
				EndV[i][j]=new Vector();
			}

			// 各辺を計算して保存
			for(int k1=0;k1<forms[i].length-1;k1++){//面1
				int vv=0;
				for(int k2=k1+1;k2<forms[i].length;k2++){	//面2
					Line3p l3p=new Line3p();//線分一時置き場

					// Edge of faces k1 and k2 clipped only by this crystal's own faces; false
					// means the faces are parallel or the edge falls outside.
					if(Culculate(i, k1, k2, i, l3p, new Vector(), forms, D_dist)){
						int[] p=new int[3];			// 辺のための一時置き場
						p[0]=k1;//面1
						p[1]=k2;//面2
						// vv is the edge's index within StructV[i][k1], which the splitting pass
						// uses later to fetch the same Line3p.
						p[2]=vv;//頂点順序ID
						// Each edge is stored under both faces, under k1 in StructV and under k2
						// in EndV, so that each face ends up holding all of its edges.
						StructV[i][k1].addElement(l3p);//面1にプラス
						EndV[i][k2].addElement(l3p);
						v.addElement(p);
						vv++;
					}
				}
			}
			line[i]=new int[v.size()][3];//辺を作る
			v.copyInto(line[i]);
		}

		for(int i=0;i<forms.length;i++){//立方体Iの面を計算して整理
			Line3p a=new Line3p();
			//各面毎にStructVをベクターに詰め替え
			for(int l=0;l<forms[i].length;l++){

				crystals[i].face[l].n = new Vector3p();
				crystals[i].face[l].n.x=(float)forms[i][l][0];	//face[form_ID]に入れる。
				crystals[i].face[l].n.y=(float)forms[i][l][1];
				crystals[i].face[l].n.z=(float)forms[i][l][2];

				// Merge the two lists so EndV[i][l] holds every edge of face l before the outline
				// is ordered.
				int s1=StructV[i][l].size();
				for(int s2=0;s2<s1;s2++){
					EndV[i][l].addElement(StructV[i][l].get(s2));
				}

				int s=EndV[i][l].size();
				//s:線の数

				if(s<3)continue;

				crystals[i].face[l].v=new Vector3p[s];	// face[form_ID]に
				crystals[i].face[l].TL_v=new Vector3p[s];
				Line3p[] l3p2=new Line3p[s];

				EndV[i][l].copyInto(l3p2);	// ベクターから構造体配列に詰め替え

				crystals[i].face[l].v[0]=new Vector3p();//face[form_ID]に
				crystals[i].face[l].v[1]=new Vector3p();
				// Start the outline from the last edge, which is then removed from the pool by
				// shrinking s.
				crystals[i].face[l].v[0]=l3p2[s-1].p1;	// 一番最後
				crystals[i].face[l].v[1]=l3p2[s-1].p2;

				s--;	// 一番後ろの線は使って終わり

				for(int m=2;m<crystals[i].face[l].v.length;m++){
					for(int n=0;n<s;n++){
						// Chain the edges: find one that shares the previous vertex, take its
						// other end, swap it past s and shrink the pool. This depends on exact
						// float equality of shared vertices.
						if(crystals[i].face[l].v[m-1].equals(l3p2[n].p1)){
							crystals[i].face[l].v[m]=new Vector3p();//m番目の次
							crystals[i].face[l].v[m]=l3p2[n].p2;	// m番目の点
							a=l3p2[n];						// m番目の線
							l3p2[n]=l3p2[s-1];
							l3p2[s-1]=a;
							s--;
							break;
						}else if(crystals[i].face[l].v[m-1].equals(l3p2[n].p2)){
							crystals[i].face[l].v[m]=new Vector3p();//n番目の次
							crystals[i].face[l].v[m]=l3p2[n].p1;	// n番目の点
							a=l3p2[n];						// n番目の線
							l3p2[n]=l3p2[s-1];
							l3p2[s-1]=a;
							s--;
							break;
						}
					}
				}
			}
		}


		for(int k=0;k<forms.length;k++){//クリスタルkの
			for(int i=0;i<EndV[k].length;i++){
				//辺を作り直す
				EndV[k][i].clear();
			}

			//線分が複数の立方体の面と切り結ぶ場合にそれを切り離す。
			for(int j=0;j<line[k].length;j++){//各線分
				Vector V=new Vector();
				int fp1=line[k][j][0];//線分を含む面1
				int fp2=line[k][j][1];

				// Start from the unsplit edge stored under fp1 at the index recorded in
				// line[k][j][2].
				V.add(StructV[k][fp1].get(line[k][j][2]));

				for(int k3=0;k3<forms.length;k3++){//もう一つのクリスタル
					if(k3==k)continue;//一致する
					Line3p l2=new Line3p();
					//線分の切とられ範囲を計算
					if(Culculate(k, fp1, fp2, k3, l2, new Vector(), forms, D_dist)){

						//l2を用いて分割ベクターを切る。
						for(int i=0;i<V.size();i++){
							Line3p l3p=(Line3p)V.get(i);
							float a1,a2,a3;	
							// Parameterise along the first axis on which the piece has nonzero
							// length. a2 and a3 give where l2's ends fall, with 0 and 1 being the
							// piece's own ends. Example: p1.x=0, p2.x=4, l2 x=1 and 3 give a2=0.25
							// and a3=0.75, so the piece is split in two.
							if(l3p.p2.x-l3p.p1.x!=0){	//x座標で比較
								a1=(l3p.p2.x-l3p.p1.x);	
								a2=(l2.p1.x-l3p.p1.x)/a1;	
								a3=(l2.p2.x-l3p.p1.x)/a1;	
							}else
								if(l3p.p2.y-l3p.p1.y!=0){//y座標で比較
									a1=(l3p.p2.y-l3p.p1.y);
									a2=(l2.p1.y-l3p.p1.y)/a1;
									a3=(l2.p2.y-l3p.p1.y)/a1;
								}else{				//z座標で比較
									a1=(l3p.p2.z-l3p.p1.z);
									a2=(l2.p1.z-l3p.p1.z)/a1;
									a3=(l2.p2.z-l3p.p1.z)/a1;
								}
							Line3p ll1,ll2;
							if(a2>0&&a2<1&&a3>0&&a3<1){//始点も終点も交えば途中で分割
								ll1=new Line3p(l3p.p1,l2.p1,l3p.line_ID);
								ll2=new Line3p(l2.p2,l3p.p2,l3p.line_ID);
								// Removing element i shifts the next piece into slot i, so i steps
								// back to test it. New pieces go on the end and are tested against
								// the same l2.
								V.remove(i--);
								V.addElement(ll1);
								V.addElement(ll2);
								continue;
							}else if(a2>0&&a2<1){//始点が交わる場合に途中で分割
								ll1=new Line3p(l3p.p1,l2.p1,l3p.line_ID);
								V.remove(i--);
								V.addElement(ll1);

								continue;
							}else if(a3>0&&a3<1){//終点が交われば途中で分割
								ll2=new Line3p(l2.p2,l3p.p2,l3p.line_ID);
								V.remove(i--);
								V.addElement(ll2);

								continue;
							}
							// The piece lies wholly inside the other crystal, so it is hidden and
							// dropped.
							if(a2<=0&&a3>=1){//完全に含まれる
								V.remove(i--);
								continue;
							}
						}
					}
				}
				for(int b=0;b<V.size();b++){
					// The surviving pieces are filed only under face fp1.
					EndV[k][line[k][j][0]].add(V.get(b));
				}
			}
		}
		for(int k=0;k<forms.length;k++)//クリスタルk
			for(int j=0;j<forms[k].length;j++){//各面
				crystals[k].face[j].line=new Line3p[EndV[k][j].size()];
				crystals[k].face[j].TL_l=new Line3p[EndV[k][j].size()];
				EndV[k][j].copyInto(crystals[k].face[j].line);//ベクターV2を構造体配列・TemLineへ
			}
		return D_dist[0];
	}

	/**
	 *  Calculate the edge between two faces of a crystal, clipped by the faces of a crystal.
	 *  @param c ID of a crystal.
	 *  @param a ID of a face
	 *  @param b ID of a face
	 *  @param o ID of a crystal.
	 *  @param ll a line structure.
	 *  @param vd1 a integer Vector.
	 *  @param forms crystal form.
	 *  @param D_dist max distance of a vertex from the center.
	 *  @return true if the edge exists.
	 */
    private static final boolean Culculate(int c, int a, int b,int o,Line3p ll,Vector vd1,double[][][] forms,float[] D_dist){

		double[] v=new double[3];//交線の方向ベクトル
		double[] start=new double[3];//線分の始点
		double[] end=new double[3];	//線分の終点
		int plane=0;
		//交線と交点を一旦計算
		v[0]=(forms[c][a][1]*forms[c][b][2]-forms[c][a][2]*forms[c][b][1]);
		v[1]=(forms[c][a][2]*forms[c][b][0]-forms[c][a][0]*forms[c][b][2]);
		v[2]=(forms[c][a][0]*forms[c][b][1]-forms[c][a][1]*forms[c][b][0]);

		if(Math.abs(v[0])<min&&Math.abs(v[1])<min&&Math.abs(v[2])<min)
			return false;//平行な面同士の場合

        double m1,n1;
        {
            double sqr1 = forms[c][a][0] * forms[c][a][0] + forms[c][a][1] * forms[c][a][1] + forms[c][a][2] * forms[c][a][2];
            double sqr2 = forms[c][b][0] * forms[c][b][0] + forms[c][b][1] * forms[c][b][1] + forms[c][b][2] * forms[c][b][2];
            double m_n = forms[c][a][0] * forms[c][b][0] + forms[c][a][1] * forms[c][b][1] + forms[c][a][2] * forms[c][b][2];
            // Solves for a point m1*na + n1*nb lying on both planes. This holds only for unit
            // normals, since sqr1 and sqr2 are not used.
            m1 = (forms[c][a][3] - m_n * forms[c][b][3]) / (1 - m_n * m_n);
            n1 = (forms[c][b][3] - m_n * forms[c][a][3]) / (1 - m_n * m_n);
        }
        double x1=m1*forms[c][a][0]+n1*forms[c][b][0];
        double y1=m1*forms[c][a][1]+n1*forms[c][b][1];
        double z1=m1*forms[c][a][2]+n1*forms[c][b][2];	// 存在する点

        //始点と終点をとりあえずセット
        start[0]=-v[0]*Init_L+x1;
        start[1]=-v[1]*Init_L+y1;
        start[2]=-v[2]*Init_L+z1;
        end[0]=v[0]*Init_L+x1;
        end[1]=v[1]*Init_L+y1;
        end[2]=v[2]*Init_L+z1;

		// Clip the long segment against every face of crystal o. When o is c, the two faces that
		// define the edge are skipped.
		for(int p=0;p<forms[o].length;p++){	//立方体内の残りの面すべてに対し計算する。
			if(o==c&&(a==p||b==p))
				continue;					//既に計算した面は省略

			double a1=v[0]*forms[o][p][0]
					  +v[1]*forms[o][p][1]
					  +v[2]*forms[o][p][2];	//交線v_line[]とフェイス[p]との内積を計算

			if(Math.abs(a1)<min){			//交線がフェイス[p]と平行なとき
				double a2=x1*forms[o][p][0]+y1*forms[o][p][1]
						+z1*forms[o][p][2];//求めるべき交線上の点と原点の距離を求める

				// The edge lies within face p. For a foreign crystal one such coincident face is
				// allowed; a second one, or any coincident face of the same crystal, rejects the
				// edge.
				if(Math.abs(forms[o][p][3]-a2)<min){//原点からの距離が同じ→延長面上にある
					if(c==o)return false;		//同じ結晶の面の場合はfalse
					if(plane==0)//面上にある面は一つだけ許す
						plane=1;
					else return false;
				}else if((forms[o][p][3]-a2)<0)
					return false;

			}
			else{
				double m=0,n=0;//始点と終点の面からの距離を入れる変数
				//交点とフェイス[p]との方向( forms[o][p]>0 or <0)を判定しnを決める

				if(a1<0){						//交線とフェイス[p]の法線が逆向きのとき
					m=forms[o][p][0]*start[0]+forms[o][p][1]*start[1]
					  +forms[o][p][2]*start[2];					//交線上の始点とフェイス[p]との距離を計算
					n=forms[o][p][0]*end[0]+forms[o][p][1]*end[1]
					  +forms[o][p][2]*end[2];						//交線上の終点とフェイス[p]との距離を計算
				}else{							//交線とフェイス[p]の法線が同じ向きのとき
					m=forms[o][p][0]*end[0]+forms[o][p][1]*end[1]
					  +forms[o][p][2]*end[2];					//上下逆転
					n=forms[o][p][0]*start[0]+forms[o][p][1]*start[1]
					  +forms[o][p][2]*start[2];
				}

				// m is the signed distance of the end that face p would trim; a value of zero or
				// less means that end is already inside.
				m-=forms[o][p][3];//面からの距離に補正
				if(Math.abs(m)<min){		//フェイス[k]上では計算誤差で0となる
					m=0;
					// vd1 packs the crystal into the high 16 bits and the face into the low bits,
					// so face indices must stay below 65536.
					vd1.addElement(new Integer((o<<16)|p));
				}
				if(m<=0)continue;			//始点が面の内側のときは計算しない

				n-=forms[o][p][3];//面からの距離に補正
				if(Math.abs(n)<min) n=0;//フェイス[k]上では計算誤差で0となる場合
				// If both ends are on or beyond face p, the whole edge lies outside.
				if(n>=0)//始点が面の外側で終点側が面より外側の時(m>0&&n>0)
					return false;			//線分は面の外側にある

				//3平面の交点を計算する
				double aa1=(forms[c][b][1]*forms[o][p][2]-forms[c][b][2]*forms[o][p][1])/a1;
				double aa2=(forms[c][a][2]*forms[o][p][1]-forms[c][a][1]*forms[o][p][2])/a1;
				double aa4=(forms[c][b][2]*forms[o][p][0]-forms[c][b][0]*forms[o][p][2])/a1;
				double aa5=(forms[o][p][2]*forms[c][a][0]-forms[o][p][0]*forms[c][a][2])/a1;
				double aa3=(forms[c][a][1]*forms[c][b][2]-forms[c][a][2]*forms[c][b][1])/a1;
				double aa6=(forms[c][b][0]*forms[c][a][2]-forms[c][b][2]*forms[c][a][0])/a1;
				double aa7=(forms[c][b][0]*forms[o][p][1]-forms[c][b][1]*forms[o][p][0])/a1;
				double aa8=(forms[o][p][0]*forms[c][a][1]-forms[o][p][1]*forms[c][a][0])/a1;
				double aa9=(forms[c][a][0]*forms[c][b][1]-forms[c][a][1]*forms[c][b][0])/a1;

				double temp1X=aa1*forms[c][a][3]+aa2*forms[c][b][3]+aa3*forms[o][p][3];//交点の新しいx座標を求める
				double temp1Y=aa4*forms[c][a][3]+aa5*forms[c][b][3]+aa6*forms[o][p][3];//交点の新しいy座標を求める
				double temp1Z=aa7*forms[c][a][3]+aa8*forms[c][b][3]+aa9*forms[o][p][3];//交点の新しいz座標を求める

				//始点終点に新座標を保存
				if(a1<0){						//始点を更新
					start[0]=temp1X;
					start[1]=temp1Y;
					start[2]=temp1Z;
				}else{							//終点を更新
					end[0]=temp1X;
					end[1]=temp1Y;
					end[2]=temp1Z;
				}
				vd1.clear();			//交線を交わる面一つに更新
				vd1.addElement(new Integer((o<<16)|p));
			}
		}
		double c1=Math.sqrt(start[0]*start[0]+start[1]*start[1]+start[2]*start[2]);
		// 始点と中心の距離を計算

		if(D_dist[0]<c1)D_dist[0]=(float)c1;//これまでの最大距離と比較して大きい方を保存
		double c2=Math.sqrt(end[0]*end[0]+end[1]*end[1]+end[2]*end[2]);//終点と中心の距離を計算
		if(D_dist[0]<c2)D_dist[0]=(float)c2;//これまでの最大距離と比較して大きい方を保存

		if(Math.abs(start[0])<min)start[0]=0;//誤差の影響を除く
		if(Math.abs(start[1])<min)start[1]=0;
		if(Math.abs(start[2])<min)start[2]=0;
		if(Math.abs(end[0])<min)end[0]=0;
		if(Math.abs(end[1])<min)end[1]=0;
		if(Math.abs(end[2])<min)end[2]=0;

		//始点と終点を構造体に入れる
		ll.p1.x=(float)start[0];
		ll.p1.y=(float)start[1];
		ll.p1.z=(float)start[2];
		ll.p2.x=(float)end[0];
		ll.p2.y=(float)end[1];
		ll.p2.z=(float)end[2];
		// line_ID packs crystal c and face b the same way as the vd1 entries.
		ll.line_ID=(c<<16)|b;
		return true;
	}
}
