package org.FenroRa.awt;

import org.FenroRa.Matrix;
import org.FenroRa.Vector3p;

public class Render {
	public float screenSize, Scale1, Scale2;		// screenSize * Scale2 / Scale1 gives correct zoom
	public int [] fbuf;		// face IDs

	private int [] pbuf;		// screen buffer
	private int [] zbuf;		// z buffer
	private int BUFFERW, BUFFERH;
	private int [] min, max, minz, maxz;		// per line min/max
	private int [] axColor = {0xff0000, 0x00ff00, 0x0000ff};	// color for axes
	private int bgColor;

	private float [] directionalLight;
	private float [] ambientLight;
	private Vector3p lightDirection;

	private Matrix mMaster;			// combined transform matrix and view matrix
	
	public Render(int w, int h, int [] p) {
		setSize(w, h, p);
		mMaster = new Matrix();
	}

	public void setSize(int w, int h, int [] p) {
		BUFFERW = w;
		BUFFERH = h;
		pbuf = p;
		zbuf = new int [BUFFERW * BUFFERH];
		fbuf = new int [BUFFERW * BUFFERH];
		min = new int [BUFFERH];
		max = new int [BUFFERH];
		minz = new int [BUFFERH];
		maxz = new int [BUFFERH];
	}

	public void setScene(float [] directionalLight, float [] ambientLight, Vector3p lightDirection) {
		this.directionalLight = directionalLight;
		this.ambientLight = ambientLight;
		this.lightDirection = lightDirection;
		// The caller's vector is normalized in place and kept by reference, not copied.
		this.lightDirection.Normalize();
	}
	
	public void Clear() {
		// pbuf is assumed to hold at least w * h entries as given to setSize.
		for (int n = 0; n < BUFFERW * BUFFERH; n++) {
			// -1 as an int is 0xffffffff, which is opaque white.
			pbuf[n] = -1;		// clear screen with white
			zbuf[n] = Integer.MAX_VALUE;		// clear Z-buffer with maximum, i.e. furthest
			fbuf[n] = -1;			// clear face ID buffer with -1
		}
	}
	
	public void SetTransform(Matrix tm) {
		mMaster.Initialize(tm);			// set the initial view Matrix
	}
	
	public void DrawIndexedPrimitive(Crystal [] cr, int rendermode, int flags) {
		for (int n = 0; n < cr.length; n++) {
			for (int q = 0; q < cr[n].face.length; q++)
				cr[n].face[q].TL_n = mMaster.Transform(cr[n].face[q].n);	// transform ALL the polygon normals
			// Only the axis count of the first crystal is used, so every crystal needs at least
			// that many entries in axis and TL_ax.
			for (int q = 0; q < cr[0].axis.length; q++)
				cr[n].TL_ax[q] = mMaster.Transform(cr[n].axis[q]);
		}

		// Normals and axes are transformed before this point, so they get rotation only; the scale
		// and screen offset apply to vertices and lines below.
		float scale = screenSize * Scale2 / Scale1;		// control viewport
		// mMaster now holds the scale and offset; each call to this method depends on SetTransform
		// being called first to reset it.
		mMaster.Scale(scale, scale, scale);				// view scale and transform
		mMaster.Translate(BUFFERW / 2, BUFFERH / 2, 0);	// screen offset

		for (int n = 0; n < cr.length; n++) { 
			for (int q = 0; q < cr[n].face.length; q++) { 
				if (cr[n].face[q].v != null) {
					for (int w = 0; w < cr[n].face[q].v.length; w++) {
						cr[n].face[q].TL_v[w] = mMaster.Transform(cr[n].face[q].v[w]);			// transform ALL the polygon vertices
					}
					// The crystal index goes in the upper 16 bits and the face index in the lower,
					// so fbuf holds both; more than 65535 faces would spill into the crystal part.
					DrawPolygon(cr[n], rendermode, q, n << 16);
				}
			}
		}

		for (int n = 0, k; n < cr.length; n++) {
			for (int q = 0; q < cr[n].face.length; q++) {
				if (cr[n].face[q].line != null) {						// is there a special AA line to draw?
					for (int r = 0; r < cr[n].face[q].line.length; r++) {
						cr[n].face[q].TL_l[r] = mMaster.Transform(cr[n].face[q].line[r]);	// transform AA line vertices
						// line_ID is packed the same way as the face IDs: crystal in the upper 16
						// bits, face in the lower.
						k = cr[n].face[q].line[r].line_ID >> 16;					// which crystal and face to connect
						int j = cr[n].face[q].line[r].line_ID & 0xffff;
						boolean backface;
						// An edge counts as a back edge only when both faces it joins point away
						// from the viewer, so a silhouette edge stays solid.
						if (cr[n].face[q].TL_n.z >= 0 && cr[k].face[j].TL_n.z >= 0) backface = true;
						else backface = false;							// set back face toggle
						DrawAALine(cr[n].face[q].TL_l[r].p1, cr[n].face[q].TL_l[r].p2, 0xff000000, rendermode, backface);	// draw AA line
					}
				}
			}
		}

		int axis_scale = 15;		// extra length of the axes beyond screenSize
		float axis_scale2 = (screenSize + axis_scale) * Scale2;
		boolean backface;
		Vector3p o = cr[0].TL_ax[0].scale(axis_scale2, BUFFERW / 2, BUFFERH / 2, 0);		// transforming origin alone
		if ((flags & 2) != 0) {
			for (int n = 0; n < cr.length; n++) {

				backface = false;
				// Axes 1 to 3 are drawn solid and 4 to 6 dashed, with colors repeating red, green,
				// blue.
				for (int q = 1; q < 7; q++) {
					if (q > 3) backface = true;
					DrawAALine(o, cr[n].TL_ax[q].scale(axis_scale2, BUFFERW / 2, BUFFERH / 2, 0), axColor[(q - 1) % 3], rendermode, backface);
				}
			}
		}

		backface = false;
		// A small copy of the axes is drawn near the lower left corner, 32 pixels in from the
		// edges, independent of the model zoom.
		Vector3p o2 = cr[0].TL_ax[0].scale(axis_scale * 1.6f, 32, BUFFERH - 32, 0);		// transforming origin alone
		for (int q = 1; q < cr[0].axis.length; q++) {
			Vector3p q2 = cr[0].TL_ax[q].scale(axis_scale * 1.6f, 32, BUFFERH - 32, 0);
			if (q > 3) backface = true;
			// Mode 3 makes these lines ignore the z-buffer so the corner axes are always visible.
			DrawAALine(o2, q2, axColor[(q - 1) % 3], 3, backface);
		}
	}

	private void DrawPolygon(Crystal c, int type, int num, int cid) {
		int i, k;

		Vector3p [] v = c.face[num].TL_v;
		Vector3p n = c.face[num].TL_n;
		
		int color = c.color[c.face[num].form_ID];				// get the Color
		if (type == 0) color = c.DiffuseColor;					// mode 0: uniform diffuse color

		k = v.length;							// number of vertices
		if (k < 3) return;

		float cosine = n.DotProduct(lightDirection);
		Vector3p l = new Vector3p(lightDirection.x, lightDirection.y, lightDirection.z);
		float shiny = 0;

		Matrix m = new Matrix();
		m.Initialize();
		m.Rotate180(n);					// rotate the light about the normal
		shiny = -m.Transform(l).z;		// to reflect it, giving the specular highlight
		// Lighting and the highlight are computed before this test, but a face whose transformed
		// normal points away from the viewer is marked hidden and drawn nothing.
		if (n.z >= 0) {					// only draw front facing triangles
			c.face[num].show_ID = false;
			return;
		}
		
		// Raising to the 16th power narrows the highlight; a reflected value of 0.9 gives about
		// 0.185, adding roughly 47 to each channel.
		if (shiny > 0) shiny = (float) Math.pow(shiny, 16);
		else shiny = 0;
		
		if (cosine < 0) cosine = 0;
		c.face[num].show_ID = true;
		float IDx = 0, IDy = 0;
		for (i = 0; i < k; i++) {
			IDx += v[i].x;
			IDy += v[i].y;
		}
		c.face[num].ID_x = (int) (IDx / k);
		c.face[num].ID_y = (int) (IDy / k);

		int red = (int) (((color & 0xff0000) >> 16) * (cosine * directionalLight[0] + ambientLight[0]) + (shiny * 255));
		int green = (int) (((color & 0x00ff00) >> 8) * (cosine * directionalLight[1] + ambientLight[1]) + (shiny * 255));
		int blue = (int) ((color & 0x0000ff) * (cosine * directionalLight[2] + ambientLight[2]) + (shiny * 255));
		if (red < 0) red = 0; else if (red > 255) red = 255;
		if (green < 0) green = 0; else if (green > 255) green = 255;
		if (blue < 0) blue = 0; else if (blue > 255) blue = 255;
		int pix;
		if (type >= 2) {	// modes 2 and up draw the faces white
			pix = -1;
		} else pix = red << 16 | green << 8 | blue | 0xff000000;	// opaque pixel

		int k1 = Integer.MAX_VALUE;		// bounding box
		int k2 = Integer.MIN_VALUE;		// top and bottom scan lines
		for (i = 0; i < k; i++) {
			int vo = (int) v[i].y;
			// Casting truncates toward zero, so this turns it into a floor; for y = -0.5 the row
			// becomes -1 rather than 0.
			if (vo > v[i].y) vo--;		// this deals correctly with negative coordinates
			if (k1 > vo) k1 = vo;		// determine top and bottom window lines
			if (k2 < vo + 1) k2 = vo + 1;
		}
		if (k1 < 0) k1 = 0;
		if (k2 > BUFFERH) k2 = BUFFERH;

		for (i = k1; i < k2; i++) {
			min[i] = Integer.MAX_VALUE;		// initialize scan buffers with maximum values
			max[i] = Integer.MIN_VALUE;
		}

		boolean above;
		float slope, c2;
		for (i = 0; i < k; i++) {
			int i2 = i + 1;
			if (i == k - 1) i2 = 0;
			above = false;
			boolean found = false;
			// A vertical edge gets slope 0, so the side test below compares against a horizontal
			// line through v[i] instead of the real edge.
			if (v[i].x - v[i2].x == 0) slope = 0;
			else slope = (v[i].y - v[i2].y) / (v[i].x - v[i2].x);		// calculate slope of line
			c2 = v[i].y - (slope * v[i].x);
			// The first vertex off the edge line decides which side the polygon lies on; if every
			// other vertex is collinear the edge is skipped.
			for (int j = 0; j < k; j++) {
				if (j != i && j != i2) {
					if (v[j].y < slope * v[j].x + c2) {
						found = true; above = true;
						break;
					} else if (v[j].y > slope * v[j].x + c2) {
						found = true; above = false;
						break;
					}
				}
			}
			if (found == true) ScanEdge(v[i], v[i2], above);
		}

		int p = 0;
		for (i = k1; i < k2; i++) {
			if (min[i] != Integer.MAX_VALUE) {		// test for scan line maximum
				int z1 = 0;
				p = i * BUFFERW;
				k = max[i] - min[i];				// using k as temporary
				// Depth is interpolated linearly across the span; integer division truncates the
				// per-pixel step, so a span of 10 pixels with a z difference of 25 steps by 2 each
				// pixel.
				if (k > 0) z1 = (maxz[i] - minz[i]) / k;
				int zpos = minz[i];						// z reference position
				for (int i2 = min[i]; i2 <= max[i]; i2++) {
					if (i2 >= 0 && i2 < BUFFERW) {
						if (zbuf[p + i2] > zpos) {		// z-buffer
							pbuf[p + i2] = pix;			// plot pixel with color
							zbuf[p + i2] = zpos;			// dirty buffer with new z reference
							fbuf[p + i2] = cid | num;	// Face ID
						}
					}
					zpos += z1;
				}
			}
		}
	}

	private void ScanEdge(Vector3p p0, Vector3p p1, boolean above) {
		// use fixed point mathematics to simulate subpixel accuracy
		int px, py, pz, dxi, dyi, dzi, i;
		float x1, y1, z1;

		float dx = Math.abs(p1.x - p0.x);
		float dy = Math.abs(p1.y - p0.y);
		if (dy > dx) {									// steep: dy > dx
			dxi = (int) ((p1.x - p0.x) / dy * 0xffff);	// increment for the triangle scan function
			dyi = 0xffff;
			dzi = (int) ((p1.z - p0.z) / dy * 0xffff);
			if (p1.y > p0.y) {
				x1 = p0.x; y1 = p0.y; z1 = p0.z;
			} else {
				x1 = p1.x; y1 = p1.y; z1 = p1.z;
				dxi = -dxi;							// start from the other end, reverse increments
				dzi = -dzi;
			}
			// Fixed point uses 0xffff rather than 0x10000 as one unit, so positions drift slightly
			// below true values; the extra iteration covers the far end row.
			for (py = (int) (y1 * 0xffff), px = (int) (x1 * 0xffff), pz = (int) (z1 * 0xffff), i = 0; i <= (int) dy + 1; i++) {
				int row = py >> 16;
				int col = px >> 16;
				if (row >= 0 && row < BUFFERH) {
					// The left edge is taken one column in from the traced column, so adjacent
					// faces sharing an edge do not both claim that column.
					if (min[row] > col + 1) {
						min[row] = col + 1;
						minz[row] = pz;
					}
					if (max[row] < col) {
						max[row] = col;
						maxz[row] = pz;
					}
				}
				px += dxi;
				py += dyi;
				pz += dzi;
			}
		} else {
			if (dx == 0) {
				dxi = 0;
				dyi = 0;
				dzi = 0;
			} else {
				dxi = 0xffff;								// increment for the triangle scan function
				dyi = (int) ((p1.y - p0.y) / dx * 0xffff);	// dx > zero at this point
				dzi = (int) ((p1.z - p0.z) / dx * 0xffff);
			}
			if (p1.x > p0.x) {
				x1 = p0.x; y1 = p0.y; z1 = p0.z;
			} else {
				x1 = p1.x; y1 = p1.y; z1 = p1.z;
				dyi = -dyi;							// start from the other end, reverse increments
				dzi = -dzi;
			}
			for (px = (int) (x1 * 0xffff), py = (int) (y1 * 0xffff), pz = (int) (z1 * 0xffff), i = 0; i <= (int) dx; i++) {
				int row = py >> 16;
				int col = px >> 16;
				// For shallow edges, the line below the remaining vertices is pushed down one row
				// so the span covers the row the edge passes through.
				if (above == false) row++;
				if (row >= 0 && row < BUFFERH - 1) {
					if (min[row] > col) {
						min[row] = col;
						minz[row] = pz;
					}
					if (max[row] < col) {
						max[row] = col;
						maxz[row] = pz;
					}
				}
				px += dxi;
				py += dyi;
				pz += dzi;
			}
		}
	}

	private void DrawAALine(Vector3p p0, Vector3p p1, int color, int mode, boolean backface) {
		float dx = Math.abs(p1.x - p0.x);
		float dy = Math.abs(p1.y - p0.y);
		float x1, y1, z1;
		int px, py, pz, dxi, dyi, dzi, i;

		if (dx < dy) {									// steep: dy > dx
			dxi = (int) ((p1.x - p0.x) / dy * 0xffff);	// increment for the triangle scan function
			dyi = 0xffff;
			dzi = (int) ((p1.z - p0.z) / dy * 0xffff);
			if (p1.y > p0.y) {
				x1 = p0.x; y1 = p0.y; z1 = p0.z;
			} else {
				x1 = p1.x; y1 = p1.y; z1 = p1.z;
				dxi = -dxi;								// start from the other end, reverse increments
				dzi = -dzi;
			}
			for (px = (int) (x1 * 0xffff), py = (int) (y1 * 0xffff), pz = (int) (z1 * 0xffff), i = 0; i <= (int) dy; i++) {
				// Back edges are dashed: two pixels drawn, then two skipped.
				if (backface == false || (i % 4) <= 1) {	// skip pixels for back face
					int col = px >> 16;
					int row = py >> 16;
					if (row >= 0 && row < BUFFERH && col >= 0 && col < BUFFERW - 1) {
						int p = row * BUFFERW + col;
						int p1b = p + 1;
						// The fractional part of x splits the line's coverage between this pixel
						// and the one to its right.
						int adjust = (px & 0xffff);
						// add some headroom to get 2 pixels
						if (zbuf[p] > pz - 10 || zbuf[p1b] > pz - 10 || mode == 3) AlphaBlend(p, p1b, color, adjust);
					}
				}
				px += dxi;
				py += dyi;
				pz += dzi;				// increment z by the slope
			}
		} else {
			if (dx == 0) {
				dxi = 0;
				dyi = 0;
				dzi = 0;
			} else {
				dxi = 0xffff;								// increment for the triangle scan function
				dyi = (int) ((p1.y - p0.y) / dx * 0xffff);	// dx > zero at this point
				dzi = (int) ((p1.z - p0.z) / dx * 0xffff);
			}
			if (p1.x > p0.x) {
				x1 = p0.x; y1 = p0.y; z1 = p0.z;
			} else {
				x1 = p1.x; y1 = p1.y; z1 = p1.z;
				dyi = -dyi;								// start from the other end, reverse increments
				dzi = -dzi;
			}
			for (px = (int) (x1 * 0xffff), py = (int) (y1 * 0xffff), pz = (int) (z1 * 0xffff), i = 0; i <= (int) dx; i++) {
				if (backface == false || (i % 4) <= 1) {	// skip pixels for back face
					int col = px >> 16;
					int row = py >> 16;
					if (row >= 0 && row < BUFFERH - 1 && col >= 0 && col < BUFFERW) {
						int p = row * BUFFERW + col;
						int p1b = p + BUFFERW;
						int adjust = (py & 0xffff);
						// add some headroom to get 2 pixels
						if (zbuf[p] > pz - 10 || zbuf[p1b] > pz - 10 || mode == 3) AlphaBlend(p, p1b, color, adjust);
					}
				}
				px += dxi;
				py += dyi;
				pz += dzi;				// increment z by the slope
			}
		}
	}

	private void AlphaBlend(int p, int p1, int color, int adjust) {
		int pix = pbuf[p];								// on-screen pixel
		int pix2 = pbuf[p1];
		int r1 = (color & 0xff0000) >> 16;				// line pixel rgb
		// Each pixel blends from the line color toward the existing color by its weight; at adjust
		// 0 the first pixel takes the full line color and the second keeps almost all of its own.
		int r2 = (((pix & 0xff0000) >> 16) - r1) * adjust >> 16;
		int r3 = (((pix2 & 0xff0000) >> 16) - r1) * (0xffff - adjust) >> 16;
		int g1 = (color & 0x00ff00) >> 8;
		int g2 = (((pix & 0x00ff00) >> 8) - g1) * adjust >> 16;
		int g3 = (((pix2 & 0x00ff00) >> 8) - g1) * (0xffff - adjust) >> 16;
		int b1 = (color & 0x0000ff);
		int b2 = ((pix & 0x0000ff) - b1) * adjust >> 16;
		int b3 = ((pix2 & 0x0000ff) - b1) * (0xffff - adjust) >> 16;
		pbuf[p] = (r1 + r2) << 16 | (g1 + g2) << 8 | (b1 + b2) | 0xff000000;
		pbuf[p1] = (r1 + r3) << 16 | (g1 + g3) << 8 | (b1 + b3) | 0xff000000;
	}
}
