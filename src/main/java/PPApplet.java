/*
 * Loads a table of intensity rows, and for one format also peak positions with three index bytes
 * per peak, from a file named by the "data" parameter relative to the document base, then plots
 * them in a zoomable, pannable canvas. init picks a reader by file extension. The reader fills
 * originalData, data, peakPosition, ppInt and indexes, resets zoom and pan, and requests a
 * repaint. Each repaint runs Screen.update, which calls OnSize to reallocate buffers on a size
 * change, then OnPaint to draw the curves into pbuf and the axes into offimage, and finally blits
 * offimage. The mouse and key handlers change offsetX/offsetY and scaleX/scaleY and then repaint;
 * mouseMoved reads the xPosition table that OnPaint filled to show peak labels.
 */
import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.net.URL;

@SuppressWarnings("serial")
public class PPApplet extends Applet
implements MouseListener,MouseMotionListener,KeyListener, ItemListener
{
	/**
	 * Canvas that draws through its owner's fields. Buffers, scales and offsets all live on the
	 * applet, so the handlers and this class read and write the same state.
	 */
	public static class Screen extends Canvas {
			
		private final PPApplet owner; 
		
		private Screen(PPApplet parent) {
			owner = parent;
		}

		/**
		 * Reallocates the pixel buffer, image source and offscreen image only when the canvas size
		 * differs from SCREENW/SCREENH. The plot area is the canvas less the xZero left margin and
		 * the yZero band, so a 600-pixel-wide canvas gives width 530.
		 */
		private void OnSize()
		{
			boolean redraw = false;
			Dimension size = getSize();
			final int w = size.width;
			final int h = size.height;
			
			if ( w != owner.SCREENW || h != owner.SCREENH ) {
				redraw = true;
				owner.SCREENW = w;
				owner.SCREENH = h;
				owner.offimage = createImage(owner.SCREENW, owner.SCREENH);
				owner.back = owner.offimage.getGraphics();
				owner.pbuf = new int[owner.SCREENW*owner.SCREENH];
				owner.ms = new MemoryImageSource(owner.SCREENW, owner.SCREENH, owner.pbuf, 0, owner.SCREENW);
				owner.ms.setAnimated(true);
				owner.ms.setFullBufferUpdates(true);
				owner.memoryImage= createImage(owner.ms);
				// Has SCREENW+1 entries because OnPaint accepts marker columns up to xZero+width,
				// which equals SCREENW.
				owner.xPosition = new int[owner.SCREENW+1];
				
				final int oldwidth = owner.width, oldheight = owner.height;
				
				owner.width = owner.SCREENW - owner.xZero;
				owner.height = owner.SCREENH - owner.yZero;
				
				// Skipped on the first allocation, when the old size is 0 and would divide by
				// zero. Otherwise the pan keeps its share of the area: width 500→1000 turns
				// offsetX 100 into 200.
				if ( oldwidth > 0 && oldheight > 0 ) {
					
					owner.offsetX = owner.offsetX * owner.width / oldwidth;
					owner.offsetY = owner.offsetY * owner.height / oldheight;
				}
				if ( owner.data == null || owner.data.length == 0 )
					return;
			
				if ( redraw ) 
				{
					repaint();										
				}
			}
		}

		/**
		 * Redraws everything from originalData using the current pan (offsetX/offsetY) and zoom
		 * (scaleX/scaleY). Needs OnSize to have allocated pbuf, xPosition and ms first. With no data
		 * read, the plot is left blank.
		 */
		private void OnPaint() 
		{
			if ( owner.data == null || owner.data.length == 0 )
				return;
			// -1 is 0xffffffff, opaque white in the default ARGB model that MemoryImageSource uses
			// without a ColorModel.
			for ( int i = 0; i < owner.pbuf.length; i++ ) {
				owner.pbuf[i] = -1;
			}
			// -1 marks a column with no peak marker, so hovering no longer finds markers from the
			// previous frame.
			for ( int i = 0; i < owner.xPosition.length; i++ ) {
				owner.xPosition[i] = -1;
			}
			// Takes the last row as the largest x, so rows must be ordered by ascending x.
			float xMax = owner.originalData[owner.originalData.length-1][0];
			// Pixels per data unit. For example, height 400, dataOffset 20, a y range of 1000 and
			// scaleY 1 give 0.38.
			owner.yScale = (owner.height-owner.dataOffset) / (owner.ymax-owner.ymin) * owner.scaleY;
			owner.xScale = owner.width / xMax * owner.scaleX;
			
			int i_start = 0, i_end = owner.originalData.length;
			
			// draw data
			for ( int i = 0; i < owner.originalData.length; i++ ) {
				
				// offsetX / xScale is the x value at the left edge. One earlier row is kept so
				// that the segment entering the view starts off-screen.
				if ( owner.originalData[i][0] > owner.offsetX / owner.xScale ) {
					i_start = i;
					if ( i_start > 0 )
						i_start--;
					break;
				}
			}
			for ( int i = i_start; i < owner.originalData.length; i++ ) {
				
				// Maps each row to a pixel column until the first one past the right edge; i_end
				// is one past that row, or the row count if none passes it.
				owner.data[i][0] = (int)(owner.originalData[i][0] * owner.xScale) - owner.offsetX + owner.xZero;					
				if ( owner.data[i][0] >= owner.xZero + owner.width ) {
					i_end = i+1;
					break;
				}
			}
			// I(obs)
			if ( owner.obs ) {
				
				for ( int i = i_start; i < i_end; i++ ) {
					
					// Screen y grows downward, so the value is subtracted from height; ymin lands
					// at height - dataOffset before panning. Each point is then drawn as a 5-pixel
					// cross.
					owner.data[i][1] = owner.height - (int)((owner.originalData[i][1]-owner.ymin) * owner.yScale) + owner.offsetY - owner.dataOffset;
					
					// draw cross image
					drawLine(owner.data[i][0], owner.data[i][1]-2, owner.data[i][0], owner.data[i][1]+2, 0xff000000);
					drawLine(owner.data[i][0]-2, owner.data[i][1], owner.data[i][0]+2, owner.data[i][1], 0xff000000);
				}
			}
			// I(calc)
			if ( owner.calc ) {
				
				// The first visible point is computed before the loop because every segment joins
				// row i-1 to row i.
				owner.data[i_start][2] = owner.height - (int)((owner.originalData[i_start][2]-owner.ymin) * owner.yScale) + owner.offsetY - owner.dataOffset;
				for ( int i = i_start+1; i < i_end; i++ ) {
					
					owner.data[i][2] = owner.height - (int)((owner.originalData[i][2]-owner.ymin) * owner.yScale) + owner.offsetY - owner.dataOffset;
					drawLine(owner.data[i-1][0], owner.data[i-1][2], owner.data[i][0], owner.data[i][2], 0xffff0000);
				}
			}
			// I(obs)-I(calc)
			if ( owner.diff ) {
				
				// Unlike the other curves, no dataOffset is subtracted here, so this curve sits
				// dataOffset pixels lower.
				owner.data[i_start][3] = owner.height - (int)((owner.originalData[i_start][3]-owner.ymin) * owner.yScale) + owner.offsetY;
				for ( int i = i_start+1; i < i_end; i++ ) {
					
					owner.data[i][3] = owner.height - (int)((owner.originalData[i][3]-owner.ymin) * owner.yScale) + owner.offsetY;
					drawLine(owner.data[i-1][0], owner.data[i-1][3], owner.data[i][0], owner.data[i][3], 0xff0000ff);
				}
			}
			// Peak Positions
			if ( owner.pp && owner.ppInt != null ) {
				
				for ( int i = 0; i < owner.peakPosition.length; i++ ) {
					
					// One marker row per phase, 10 pixels apart below the curves. The ymin term
					// lifts the rows by the pixel height of the negative range; no offsetY or
					// scaleY enters, so the rows do not move with pan or zoom.
					int iy = owner.height - owner.dataOffset + 10*(i+1) + (int)(owner.ymin * (owner.height - owner.dataOffset) / (owner.ymax - owner.ymin));
					
					for ( int j = 0; j < owner.peakPosition[i].length; j++ ) {
						
						owner.ppInt[i][j] = (int)(owner.peakPosition[i][j] * owner.xScale) - owner.offsetX + owner.xZero;						
						
						if ( owner.ppInt[i][j] >= owner.xZero && owner.ppInt[i][j] <= owner.xZero + owner.width ) {
							
							// Packs the phase into the high 16 bits and j+1 into the low bits, so
							// a stored value is never 0. For example, i=1 and j=4 give 0x10005,
							// which mouseMoved decodes after subtracting 1. A later marker in the
							// same column replaces an earlier one.
							owner.xPosition[owner.ppInt[i][j]] = (i << 16) | (j+1) ;
							// Opaque green in ARGB; the curves use black, red and blue the same
							// way.
							drawLine(owner.ppInt[i][j], iy, owner.ppInt[i][j], iy+8, (0xff<<24)|(0xff<<8));
						}
					}					
				}
			}
			// Pushes pbuf into memoryImage, then copies it into offimage, where the frame and tick
			// labels are drawn with Graphics on top.
			owner.ms.newPixels();
			owner.back.drawImage(owner.memoryImage, 0, 0, null);
									
			// draw frame
			int stepx = 1, stepy = 1;
			// Candidates run 10, 5, 2.5, 1 times each power of ten, from large to small, so the
			// last one that leaves fewer than 11 ticks wins. For xMax 120 at scaleX 1, 25
			// qualifies and 10 does not, giving stepx 250000. stepx is kept in ten-thousandths.
			final float step[] = {10,5,2.5f,1.0f};
			float width = 0;
			owner.back.setColor(Color.black);
			owner.back.drawRect(owner.xZero, 0, owner.width, owner.height);
			// draw tics along x axis
			for ( int k = 5; k >= -2; k-- ) {

				for ( int l = 0; l < step.length; l++ ) {
					
					width = (float)(Math.pow(10.0, k) * step[l]);
					if ( (xMax / owner.scaleX) / width < 11  )
						stepx = (int)(width*10000);
				}
			}
			for ( int i = 0; 1.0*i*stepx/10000.0 < owner.originalData[owner.data.length-1][0]; i++ ) {
								
				int ix = (int)(i * stepx * owner.xScale / 10000.0f - owner.offsetX + owner.xZero);
				if ( ix >= owner.xZero && ix <= owner.xZero + owner.width ) {
					owner.back.drawLine(ix, owner.height-5, ix, owner.height);
					// Whole steps print as integers (25, 50, …). A step of 2.5 gives stepx 25000,
					// which is not a multiple of 10000, so its labels print as floats.
					if ( stepx % 10000 == 0 )
						owner.back.drawString( ""+(i*stepx)/10000, ix-5, owner.height+16);
					else
						owner.back.drawString( ""+(1.0f*i*stepx)/10000.0f, ix-5, owner.height+16);
				}
			}
			// draw tics along y axis; the x step is kept when no y step fits
			stepy = stepx;
			// Candidates are whole numbers, so 2.5 at k=0 truncates to 2. Only ymax counts: ymax
			// 5000 at scaleY 1 picks 500 (10 ticks), since 250 would give 20.
			for ( int k = 5; k >= 0; k-- ) {

				for ( int l = 0; l < step.length; l++ ) {
					
					int candidate = (int)(Math.pow(10.0, k) * step[l]);
					if ( (owner.ymax / owner.scaleY) / candidate < 11 )
						stepy = candidate;
				}
			}
			// Ticks start at 0 and go upward, so negative values get none.
			for ( int i = 0; i*stepy < owner.ymax; i++ ) {
			
				// Uses the same mapping as the curves in OnPaint, so ticks line up with the data.
				int iy = (int)( owner.height - (i*stepy-owner.ymin) * owner.yScale + owner.offsetY - owner.dataOffset );
				if ( iy <= owner.height && iy >= 0 ) {
					owner.back.drawLine(owner.xZero, iy, owner.xZero+5, iy);
					String str = ""+(i*stepy);
					// Right-aligns the label against the axis, 5 pixels clear of it.
					int l = owner.back.getFontMetrics().stringWidth(str) + 5;
					
					owner.back.drawString( str, owner.xZero-l, iy+5);
				}
			}				
		}
		
		/**
		 * Steps one pixel at a time along the longer axis and carries the other coordinate in
		 * fixed point scaled by 65535. Pixels left of xZero, right of SCREENW or outside 0..height
		 * are dropped, so curves never spill into the margins. For (0,0)→(10,3): q is 19660, and
		 * at step 5 y is 98300/65535 = 1.
		 */
		private void drawLine(int x0, int y0, int x1, int y1, int color) {
			
			final int dx = Math.abs(x0-x1);
			final int dy = Math.abs(y0-y1);
			
			if ( dx < dy ) {
				
				// p is the fractional x change per row; q is +1 or -1, because dy is the full y
				// extent.
				long p = (x1 - x0) * 65535L / dy;
				int q = (y1 - y0) / dy;
			
				long x = x0 * 65535L;
				int y = y0;
				
				for ( int i = 0; i <= dy; i++, x+=p,y+=q ) {
					
					int ix = (int)(x/65535);
					int iy = y;
					if ( iy >= 0 && iy < owner.height && ix < owner.SCREENW && ix >= owner.xZero )
						owner.pbuf[iy*owner.SCREENW+ix] = color;
				}				
			}
			else {
				
				// dx is at least dy here, so dx == 0 means both are 0 and the line is a single
				// point.
				if ( dx == 0 ) {
					
					int i = x0;
					int j = y0;
					if ( j >= 0 && j < owner.height && i < owner.SCREENW && i >= owner.xZero )
						owner.pbuf[j*owner.SCREENW+i] = color;					
				}
				else {
					
					int p = (x1 - x0) / dx;
					long q = (y1 - y0) * 65535L / dx;
				
					int x = x0;
					long y = y0 * 65535L;
				
					for ( int i = 0; i <= dx; i++, x+=p,y+=q ) {
						
						int ix = x;
						int iy = (int)(y/65535);
						if ( iy >= 0 && iy < owner.height && ix < owner.SCREENW && ix >= owner.xZero )
							owner.pbuf[iy*owner.SCREENW+ix] = color;
					}
				}
			}
		}
		
		public void paint(Graphics g) {
			
			// The first expose, or one after a resize, comes before update has drawn a frame at
			// this size.
			if ( getWidth() != owner.SCREENW || getHeight() != owner.SCREENH ) {
				OnSize();
				OnPaint();
			}
			// Shows the prepared frame; the mouse handlers also call this to erase their overlays.
			g.drawImage(owner.offimage, 0, 0, this);
		}
		
		/**
		 * Replaces Canvas.update, which would clear the background first. Each repaint rebuilds
		 * the frame without a blank flash.
		 */
		public void update(Graphics g) {
			
			OnSize();
			OnPaint();
			paint(g);
		}
		
	}

	/**
	 * Graphics of offimage; OnPaint draws the frame and labels through it.
	 */
	Graphics back;
	/**
	 * offimage is the full composed frame; memoryImage views pbuf through ms.
	 */
	Image offimage, memoryImage;
	java.awt.image.MemoryImageSource ms;
	
	Screen screen;
	
	javax.swing.JPanel statusBar = new javax.swing.JPanel();
	javax.swing.JPanel control = new javax.swing.JPanel();

	java.awt.Label status = new java.awt.Label(" ");

	java.awt.Checkbox[] dispBtn = new java.awt.Checkbox[3]; 
	
	String FileName = null;
	java.io.InputStream is = null;

	/**
	 * Range found by the readers. Both start at 0, so ymin is 0 or below and ymax 0 or above.
	 */
	float ymin, ymax;
	/**
	 * User zoom factors relative to the fitted view; 1 fits all the data.
	 */
	float scaleX = 1, scaleY = 1;
	/**
	 * Pixels per data unit, derived in OnPaint from the scale factors and plot size.
	 */
	float xScale, yScale;

	/**
	 * Data coordinates at the last mouse press, shown in the drag status.
	 */
	float do2th, doI;
	
	/**
	 * originalData rows hold x, observed, calculated and difference values, plus a spare slot;
	 * peakPosition holds one x array per phase.
	 */
	float originalData[][], peakPosition[][];
	/**
	 * Pixel versions of the same: data mirrors originalData, ppInt mirrors peakPosition, and
	 * xPosition maps a pixel column to a packed phase/peak code.
	 */
	int data[][], ppInt[][], xPosition[];
	int pbuf[];
	/**
	 * Three bytes per peak, per phase, in the same order as peakPosition.
	 */
	byte indexes[][][];
	int doX, doY, SCREENW, SCREENH;
	/**
	 * offsetX/offsetY are the pan in pixels. dataOffset is the band under the curves reserved for
	 * peak rows.
	 */
	int offsetX = 0, offsetY = 0, dataOffset = 20;
	int width, height;
	/**
	 * Left margin for y labels, and the band subtracted from the canvas height.
	 */
	int xZero = 70, yZero = 40;
	/**
	 * Drag action: 1 pans, any other value draws a zoom rectangle.
	 */
	int MODE = 0;
	
	/**
	 * mouseMove is set by a drag, so a release without one is ignored.
	 */
	boolean mouseDown, mouseMove = false;
	boolean obs = true, calc = true, diff = true, pp = true; 

	/**
	 * Builds the canvas and controls, then loads the data once. The readers add checkbox
	 * listeners, so the checkboxes react only after a load.
	 */
	public void init()
	{	
		screen = new Screen(this);		
		screen.addMouseListener(this);
		screen.addMouseMotionListener(this);
		screen.addKeyListener(this);

		setLayout(new java.awt.BorderLayout());
		add(screen, "Center");
		
		dispBtn[0] = new java.awt.Checkbox("I(obs)");
		control.add(dispBtn[0]);
		dispBtn[1] = new java.awt.Checkbox("I(calc)");
		control.add(dispBtn[1]);
		dispBtn[2] = new java.awt.Checkbox("I(obs) - I(calc)");
		control.add(dispBtn[2]);
		
		control.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
		add(control, "North");
		
		statusBar.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
		statusBar.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.LOWERED));
		statusBar.add(status);		
		add(statusBar, "South");
		
		java.awt.Dimension size = getSize();
		SCREENW = size.width;
		SCREENH = size.height;
		offimage = createImage(SCREENW,SCREENH);
		back = offimage.getGraphics();
		
		FileName = getParameter("data");
		
		// Default data
		if ( FileName == null ) {			

			FileName = "data.pat";
		}
		
		// Takes the text after the last dot as the extension. For ".txt" it uses the token before
		// it, so "a.int.txt" reads as "int".
		java.util.StringTokenizer st = new java.util.StringTokenizer(FileName, ".");
		
		String ext = null;
		while ( st.hasMoreTokens() ) {
			
			ext = st.nextToken();
		}
		if ( ext.equals("txt")) {
			
			st = new java.util.StringTokenizer(FileName, ".");
			for (int k=0, n=st.countTokens(); k<n-1; k++) {
				
				ext = st.nextToken();
			}
		}

		// "int" is space-separated and "csv" comma-separated. "pat" and any other extension go to
		// readIgor, which falls back to readGnuPlot when there is no IGOR header.
		if ( ext.equalsIgnoreCase("int") ) {
			
			readInt( " " );
		}
		else if ( ext.equalsIgnoreCase("csv") ) {
			
			readInt( "," );
		}
		else if ( ext.equalsIgnoreCase("pat") ) {
			
			readIgor();
		}
		else {
			// readIgor handles IOException itself, so this catch sees only the unchecked ones,
			// such as a bad number. The "pat" branch has no such catch.
			try {
				
				readIgor();
			}
			catch ( Exception e ) {
				
				e.printStackTrace();
				return;
			}
		}
	}
	
	 public void start()
	{
		screen.repaint();
	}
	
	/**
	 * Forwards applet repaints to the canvas, which draws the plot.
	 */
	public void update(Graphics g)
	{
		screen.repaint();
	}

	public void paint()
	{
	}

	public void stop()
	{
	}
	
	// MouseListener
	@Override
	public void mouseClicked(MouseEvent e)
	{
		// A double-click restores zoom 1 and zero pan.
		if ( e.getClickCount() > 1 ) {
			
			scaleX = 1; scaleY = 1;
			offsetX = 0; offsetY = 0;
			
			if ( originalData != null ) {
				
				status.setText("data point: " + data.length);
				status.setSize(status.getPreferredSize());						
								
				screen.repaint();
			}
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e)
	{
		doX = e.getX();
		doY = e.getY();
		
		// Inverts the OnPaint mapping to turn the press pixel into data units. The intensity is
		// truncated to an int.
		do2th = (doX + offsetX - xZero) / xScale;
		doI = (int) ( (-doY+height+offsetY-dataOffset) / yScale + ymin);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if ( !mouseMove )
			return;
		
		int X = e.getX();
		int Y = e.getY();
		
		// Corner of the drag rectangle used for zooming: pX becomes the left edge and pY the lower
		// edge, the larger y.
		int pX = doX, pY = Y;
		
		if ( X < doX )
			pX = X;				
		if ( Y < doY )
			pY = doY;
		
		// Panning moves the view by the drag distance. The y sign is flipped because a positive
		// offsetY moves curves down.
		if ( MODE == 1 ) {
		
			offsetX += (doX - X);
			offsetY += (Y - doY);			
		}
		else {
		
			try {
				
				// Zooms so that the dragged rectangle fills the plot area; the int divisions come
				// first, so the catch covers a rectangle of zero width or height before anything
				// is changed.
				final int newOffsetX = (offsetX + pX - xZero) * width / Math.abs(X - doX);
				// Example: width 500, a drag from x 120 to 220, offsetX 0 and xZero 70 give
				// newOffsetX 250 and scaleX ×5, so pixel 120 becomes the new left edge.
				offsetY = (offsetY + (screen.getSize().height-pY-dataOffset) - yZero) * height / Math.abs(Y - doY);
				offsetX = newOffsetX;
				scaleX = scaleX * width / Math.abs(X - doX);
				scaleY = scaleY * height / Math.abs(Y - doY);
			}
			catch ( ArithmeticException ae ) {
				
			}
		}
		
		if ( originalData != null )
			screen.repaint();
		
		// Shows the release point in data units in the status bar.
		float do2th = (X + offsetX - xZero) / xScale;
		int doI = (int) ( (-Y+height+offsetY-dataOffset)/ yScale + ymin);
		status.setText(do2th + ", " + doI);
		status.setSize(status.getPreferredSize());
		
		// Cleared so that the next plain click does not act as a drag end.
		mouseMove = false;
	}
	
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}
	
	// MouseMotionListener
	@Override
	public void mouseMoved(MouseEvent e) {
		
		int ix = e.getX();
		int iy = e.getY();
		
		// A positive entry means a peak marker lies in this column. Column 0 is inside the left
		// margin and never holds a marker, so it serves as the flag that a label is showing.
		if ( indexes != null && xPosition != null && ix < xPosition.length && xPosition[ix] > 0 ) {
			
			xPosition[0] = -2;
			Graphics g = screen.getGraphics();
			screen.paint(g);
			// Undoes OnPaint's packing: the high half gives the phase and the low half the peak
			// index.
			int x = ((xPosition[ix]-1) & 0xffff0000 ) >> 16;
			int y = (xPosition[ix] - 1) & 0x0000ffff;
			g.drawString("phase" + (x+1) + ", " + indexes[x][y][0] + " " + indexes[x][y][1] + " " + indexes[x][y][2], ix, iy-16);
			g.dispose();
		}
		else if ( xPosition != null && xPosition[0] == -2 ) {
			// Repaints once when the pointer leaves a marker column, to erase the label.
			xPosition[0] = -1;
			Graphics g = screen.getGraphics();
			screen.paint(g);
			g.dispose();
		}
		// Updates coordinates only when the pointer is right of the margin and above the plot's
		// bottom edge.
		if ( !(ix > xZero && iy < height) )
			return;
		
		float do2th = (ix+offsetX-xZero)/xScale;
		int doI = (int) ( (-iy+height+offsetY-dataOffset)/ yScale + ymin);
		status.setText(do2th + ", " + doI);
		status.setSize(status.getPreferredSize());
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		int X = e.getX();
		int Y = e.getY();
		
		Graphics g = screen.getGraphics();
		if ( MODE == 0 && offimage != null ) {
			
			// Restores the last frame, then draws the zoom rectangle over it, so only one
			// rectangle shows at a time, whichever way the drag went.
			screen.paint(g);
			g.drawRect(Math.min(doX, X), Math.min(doY, Y), Math.abs(X-doX), Math.abs(Y-doY));
		}
		else if ( MODE == 1 && offimage != null ) {
			
			// Drags the whole frame along with the pointer, with the plot border drawn at its
			// fixed place.
			g.drawImage(offimage, X-doX, Y-doY, screen);
			g.drawRect(xZero, 0, width, height);
		}
		g.dispose();
		
		float x2th = (X+offsetX-xZero)/xScale;
		int xI = (int) ( (-Y+height+offsetY-dataOffset)/ yScale + ymin);
		status.setText(do2th + ", " + doI +"; " + x2th + ", " + xI);
		status.setSize(status.getPreferredSize());	
		
		// Marks this gesture as a drag so that mouseReleased acts on it.
		mouseMove = true;
	}
	
	// KeyListener
	@Override
	public void keyPressed(KeyEvent e) {
		
		int keyCode = e.getKeyCode() ;
		
		// Shift zooms and scales the offset by the same factor so the view stays anchored; 1.111
		// and 0.9 roughly undo each other.
		if ( keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT ) {
			
			if ( ( e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) == KeyEvent.SHIFT_DOWN_MASK ) {
				
				scaleX *= 1.111f;
				// The compound assignment truncates to int: offsetX 95 becomes 105 (from 105.545).
				offsetX *= 1.111f;
			}
			else {
				// Plain arrows pan by 10 pixels. Right and up lower the offset, which moves the
				// curves right or up.
				offsetX -= 10;								
			}
			screen.repaint();
		}
		if ( keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT ) {
			
			if ( ( e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) == KeyEvent.SHIFT_DOWN_MASK ) {
				
				scaleX *= 0.9f;
				offsetX *= 0.9f;
			}
			else {
				offsetX += 10;				
			}
			screen.repaint();
		}
		if ( keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN ) {
			
			if ( ( e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) == KeyEvent.SHIFT_DOWN_MASK ) {
				
				scaleY *= 0.9f;
				offsetY *= 0.9f;
			}
			else {
				offsetY += 10;				
			}
			screen.repaint();
		}
		if ( keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_KP_UP ) {
			
			if ( ( e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK ) == KeyEvent.SHIFT_DOWN_MASK ) {
				
				scaleY *= 1.111f;
				offsetY *= 1.111f;
			}
			else {
				offsetY -= 10;				
			}
			screen.repaint();
		}
	}
	
	@Override
	public void keyTyped(KeyEvent e) {
	}
	
	@Override
	public void keyReleased(KeyEvent e) {}

	/**
	 * Copies each checkbox into its curve flag, then redraws.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		
		if ( e.getItemSelectable() == dispBtn[0] ) {
			
			obs = dispBtn[0].getState();
		}
		else if ( e.getItemSelectable() == dispBtn[1] ) {
			
			calc = dispBtn[1].getState();
		}
		else if ( e.getItemSelectable() == dispBtn[2] ) {
			
			diff = dispBtn[2].getState();
		}
		
		screen.repaint();
	}

	/**
	 * Needs "IGOR" on the first line, otherwise it hands over to readGnuPlot, which reopens the
	 * file. It skips two lines, reads rows up to "END", then reads repeated blocks. Each block
	 * starts with a line whose first token is "WAVES/O", lists one peak position per line up to
	 * "END", then skips to "BEGIN" and lists three index bytes per line up to "END".
	 */
	private void readIgor()
	{
		try {
			
			is = new URL(getDocumentBase(),FileName).openStream();
			java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is));

			java.util.Vector powderData = new java.util.Vector();

			String line;
			
			if ( !(line = br.readLine()).equals("IGOR") ) {
				
				br.close();
				
				readGnuPlot();
				return;
			}			
			line = br.readLine();			
			line = br.readLine();

			ymax = 0.0f; ymin = 0.0f;
			int ncolumns = 0;
			
			// Peeks at the first data row to count its columns, then resets so that the row loop
			// reads it again.
			br.mark(50);
			if ( (line = br.readLine()) != null ) {
				
				java.util.StringTokenizer st = new java.util.StringTokenizer(line, " ");
				ncolumns = st.countTokens();
				// With two columns, the second goes into the calculated slot d[2], because d[1] is
				// read only when there are more than 2 columns. Only that curve stays selectable.
				if ( ncolumns == 2 ) {
					obs = false;
					calc = true;
					diff = false;
					
					dispBtn[0].setState(false);
					dispBtn[0].setEnabled(false);
					dispBtn[1].setState(true);
					// Listeners are added only to the checkboxes left enabled.
					dispBtn[1].addItemListener(this);
					dispBtn[2].setState(false);
					dispBtn[2].setEnabled(false);
				}
				else if ( ncolumns >= 3 ) {
					obs = true;
					calc = true;
					diff = true;
					
					dispBtn[0].setState(true);
					dispBtn[0].addItemListener(this);
					dispBtn[1].setState(true);
					dispBtn[1].addItemListener(this);
					dispBtn[2].setState(true);
					dispBtn[2].addItemListener(this);
				}
			}
			br.reset();

			while ( !(line = br.readLine()).equals("END") ) {

				java.util.StringTokenizer st = new java.util.StringTokenizer(line, " ");

				float d[] = new float[5];
				
				if ( st.hasMoreTokens() )  {					
					d[0] = Float.parseFloat(st.nextToken());
				}
				if ( st.hasMoreTokens() && ncolumns > 2 ) {
					d[1] = Float.parseFloat(st.nextToken());
					if ( ymax < d[1] ) ymax = d[1]; // Observed Intensity ( > calculated and difference)
				}
				if ( st.hasMoreTokens() ) {
					d[2] = Float.parseFloat(st.nextToken());
				}
				if ( ymax < d[2] ) { // Calculated Intensity ( just in case)
					ymax = d[2];
				}					
				if ( st.hasMoreTokens() ) {
					d[3] = Float.parseFloat(st.nextToken());
				}
				// ymin follows the smallest difference value and does not rise above 0.
				if ( ymin > d[3] ) ymin = d[3]; // Difference
				
				powderData.addElement(d);
			}			
			originalData = new float[powderData.size()][5];
			data = new int[powderData.size()][5];

			powderData.copyInto(originalData);

			java.util.Vector indexList = new java.util.Vector();
			java.util.Vector peakData = new java.util.Vector();

			while ( true ) {
				
				// Lines whose first token is not "WAVES/O" are skipped.
				if ( (line = br.readLine()) == null || new java.util.StringTokenizer(line, " ").nextToken().equals("WAVES/O") )  {

					if ( line == null )
						break;

					line = br.readLine();

					java.util.Vector v = new java.util.Vector();
					
					while ( !(line = br.readLine()).equals("END") ) {
						
						java.util.StringTokenizer st = new java.util.StringTokenizer(line, " ");

						v.addElement(new Float(Float.parseFloat(st.nextToken())));
					}
					if ( v.size() > 0 ) {

						float[] d = new float[v.size()];
						for ( int i = 0; i < d.length; i++ ) {
							d[i] = ((Float)(v.get(i))).floatValue();
						}
						peakData.addElement(d);
						v.clear();
					}										
					
					while ( (line=br.readLine()) != null && !line.equals("BEGIN") ) {
					}
					if ( line == null ) 
						break;					
					
					java.util.Vector ind = new java.util.Vector();

					while ( !(line = br.readLine()).equals("END") ) {
						
						java.util.StringTokenizer st = new java.util.StringTokenizer(line, " ");

						byte[] d = new byte[3];
						
						d[0] = Byte.parseByte(st.nextToken());
						d[1] = Byte.parseByte(st.nextToken());
						d[2] = Byte.parseByte(st.nextToken());
						ind.addElement(d);
					}					
					// Two lines after each index block are skipped unread.
					br.readLine();
					br.readLine();					
					
					byte[][] b = new byte[ind.size()][3];
					ind.copyInto(b);

					indexList.addElement(b);
				} 
			}			
			peakPosition = new float[peakData.size()][];
			ppInt = new int[peakData.size()][];
			indexes = new byte[indexList.size()][][];
			for ( int i = 0; i < peakPosition.length; i++ ) {

				peakPosition[i] = (float[])(peakData.get(i));
				ppInt[i] = new int[peakPosition[i].length];
				indexes[i] = (byte[][])(indexList.get(i));
			}
			
			br.close();
			
			// Reserves 10 pixels per phase for marker rows under a 20-pixel base; three phases
			// give 50.
			dataOffset = 20 + 10*peakPosition.length;
			scaleX = 1; scaleY = 1;
			offsetX = 0; offsetY = 0;

			status.setText("data point: " + data.length);
			status.setSize(status.getPreferredSize());
		}
		catch ( IOException ioe ) { // FileNotFoundException 
			
			ioe.printStackTrace();
			return;
		}
		screen.repaint();
	}

	/**
	 * Reads space-separated rows with no header, to end of file, skipping blank lines. The
	 * difference is computed, not read: "20.5 130 100" becomes x 20.5, observed 130, calculated
	 * 100 and difference 30.
	 */
	private void readGnuPlot() {
		
		try {
			
			is = new URL(getDocumentBase(),FileName).openStream();
			java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is));

			java.util.Vector powderData = new java.util.Vector();

			String line;
			
			ymax = 0.0f; ymin = 0.0f;
			int ncolumns = 0;
			
			// Column count comes from the first line only; a blank first line gives 0, so the
			// second token then goes to d[2].
			br.mark(50);
			if ( (line = br.readLine()) != null ) {
				
				java.util.StringTokenizer st = new java.util.StringTokenizer(line, " ");
				ncolumns = st.countTokens();
				if ( ncolumns == 2 ) {
					obs = false;
					calc = true;
					diff = false;
					
					dispBtn[0].setState(false);
					dispBtn[0].setEnabled(false);
					dispBtn[1].setState(true);
					dispBtn[1].addItemListener(this);
					dispBtn[2].setState(false);
					dispBtn[2].setEnabled(false);
				}
				else if ( ncolumns >= 3 ) {
					obs = true;
					calc = true;
					diff = true;
					
					dispBtn[0].setState(true);
					dispBtn[0].addItemListener(this);
					dispBtn[1].setState(true);
					dispBtn[1].addItemListener(this);
					dispBtn[2].setState(true);
					dispBtn[2].addItemListener(this);
				}
			}
			br.reset();	
			
			while ( (line =  br.readLine()) != null ) {
				
				if ( line.length() == 0 ) 
					continue;
				
				java.util.StringTokenizer st = new java.util.StringTokenizer(line, " ");
				
				if ( !st.hasMoreTokens() ) 
					continue;

				float d[] = new float[5];
				
				if ( st.hasMoreTokens() )  {					
					d[0] = Float.parseFloat(st.nextToken());
				}
				if ( st.hasMoreTokens() && ncolumns > 2 ) {
					d[1] = Float.parseFloat(st.nextToken());
					if ( ymax < d[1] ) ymax = d[1]; // Observed Intensity ( > calculated and difference)
				}
				if ( st.hasMoreTokens() ) {
					d[2] = Float.parseFloat(st.nextToken());
					if ( ymax < d[2] ) { // Calculated Intensity ( just in case)
						ymax = d[2];
					}	
					// With two columns, d[3] stays 0. ymin still compares against it here.
					if ( ncolumns > 2 )
						d[3] = d[1]-d[2];
					if ( ymin > d[3] ) ymin = d[3]; // Difference
				}
								
				powderData.addElement(d);
			}	
			originalData = new float[powderData.size()][5];
			data = new int[powderData.size()][5];

			powderData.copyInto(originalData);

			br.close();
			
			// This format carries no peaks, so OnPaint skips the marker rows.
			peakPosition = null;
			ppInt = null;
			
			scaleX = 1; scaleY = 1;
			offsetX = 0; offsetY = 0;

			status.setText("data point: " + data.length);
			status.setSize(status.getPreferredSize());
		}
		catch ( IOException ioe ) { // FileNotFoundException 
			
			ioe.printStackTrace();
			return;
		}
		screen.repaint();
	}
	/**
	 * Reads delimited columns. A first line matching "GENERAL.*" or "IGOR" is a header and
	 * switches the IGOR case to tab separation; otherwise the first line is data. Reading stops at
	 * end of file, at "END", or at a line ending in "f". Only the observed curve is offered
	 * afterwards.
	 */
	private void readInt(String separator) {

		try 	{
		
			is = new URL(getDocumentBase(),FileName).openStream();
			java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is));

			java.util.Vector powderData = new java.util.Vector();

			String line;
			
			ymax = 0.0f; ymin = 0.0f;

			br.mark(50);
			line = br.readLine();
			
			// A GENERAL header drops one more line after itself; an IGOR header drops two.
			if ( line.matches("GENERAL.*") ) {
				line = br.readLine();
			}
			else if (line.equals("IGOR") ) {
	
				separator = "\t";
				
				line = br.readLine();			
				line = br.readLine();
			}
			else {
	
				// No header, so the first line is reread as data.
				br.reset();
			}
			
			while ( (line =  br.readLine()) != null && !line.matches(".*f") && !line.equals("END") ) {

				// The separator is a set of delimiter characters, so runs of it count as one.
				java.util.StringTokenizer st = new java.util.StringTokenizer(line, separator);

				float d[] = new float[5];
				
				if ( st.hasMoreTokens() )  {					
					d[0] = Float.parseFloat(st.nextToken());
				}
				if ( st.hasMoreTokens() ) {
					d[1] = Float.parseFloat(st.nextToken());
					if ( ymax < d[1] ) ymax = d[1]; // Observed Intensity ( > calculated and difference)
				}
				if ( st.hasMoreTokens() ) {
					d[2] = Float.parseFloat(st.nextToken());
				}
				if ( ymax < d[2] ) { // Calculated Intensity ( just in case)
					ymax = d[2];
				}					
				if ( st.hasMoreTokens() ) {
					d[3] = Float.parseFloat(st.nextToken());
				}
				if ( ymin > d[3] ) ymin = d[3]; // Difference
				
				powderData.addElement(d);
			}
			originalData = new float[powderData.size()][5];
			data = new int[powderData.size()][5];

			powderData.copyInto(originalData);

			br.close();

			peakPosition = null;
			ppInt = null;
			
			scaleX = 1; scaleY = 1;
			offsetX = 0; offsetY = 0;

			status.setText("data point: " + data.length);
			status.setSize(status.getPreferredSize());
			
			obs = true;
			calc = false;
			diff = false;
			
			dispBtn[0].setState(true);
			dispBtn[0].addItemListener(this);
			dispBtn[1].setState(false);
			dispBtn[1].setEnabled(false);
			dispBtn[2].setState(false);
			dispBtn[2].setEnabled(false);
		} 
		catch ( IOException ioe ) {
			ioe.printStackTrace();
			return;
		}		
		catch( NumberFormatException nfe ) {
			nfe.printStackTrace();
			return;
		}
		screen.repaint();
	}
}
