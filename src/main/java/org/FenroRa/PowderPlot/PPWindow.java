/*
 * Shows an intensity pattern (observed, calculated and difference values against a 2-theta
 * position) in an SWT window, with per-phase peak ticks when the file lists peaks. A file opened
 * from the menu, dropped on the canvas or passed to the constructor goes through open to one of
 * three readers. Each reader fills data1, sets ymin/ymax and the series flags, and resets zoom and
 * pan. redraw sizes the pixel buffers to the canvas and calls repaint2, which draws the series
 * into pbuf, builds bgImage with the axes and copies it to the canvas. Mouse and key handlers
 * change only scaleX, scaleY, offsetX and offsetY and then repaint, so all drawing shares these
 * fields and the screen mapping.
 */
package org.FenroRa.PowderPlot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Registered on the canvas for mouse, mouse-move and key events; the constructor owns the whole
 * window life, including its event loop.
 */
public class PPWindow implements MouseListener, MouseMoveListener, KeyListener
{
    /**
     * Owner that supplies the Display, opens further windows for "New window" and is disposed when
     * this shell closes.
     */
    PowderPlot window;

    Display display;

    Shell shell;

    Canvas canvas;

    /**
     * The most recent complete plot, axes included. Mouse handlers redraw it to erase hover
     * labels, drag rectangles and pan previews, and repaint2 disposes it before replacing it.
     */
    Image bgImage;

    /**
     * Off-screen 32-bit image the size of the whole client area, recreated by every redraw so that
     * it follows canvas resizes.
     */
    ImageData imdata;

    /**
     * Pixel bytes of imdata: 4 bytes per pixel, rows SCREENW pixels long. At depth 32 each row is
     * exactly 4 * SCREENW bytes, so drawLine can index it as 4 * (y * SCREENW + x).
     */
    byte[] pbuf;

    /**
     * Four pixel values, each split into 4 bytes with the most significant byte first. Index 0 has
     * no RGB bits set and is used for observed points, 1 (red) for calculated, 2 (blue) for
     * difference and 3 (green) for peak ticks.
     */
    final byte[][] color = new byte[4][4];

    GC gc;

    Label status;

    /**
     * Check boxes for observed, calculated and difference series in that order. The readers enable
     * or disable them by column count, and mModeEvent tells them apart by identity.
     */
    Button[] dispBtn = new Button[3];

    /**
     * Holds the parsed float rows (originalData), their screen coordinates (data, same shape) and
     * peak positions per phase (peakPositionf). It keeps its previous contents when a read fails
     * before the new arrays are assigned.
     */
    PowderData data1 = new PowderData();

    /**
     * Builds the window and then runs the event loop itself, so this constructor returns only
     * after the shell is disposed. After that it frees bgImage and disposes the owner.
     */
    public PPWindow(PowderPlot wind, String openFile)
    {
        window = wind;
        display = wind.display;

        shell = new Shell(display);

        shell.setText("PowderPlot");
        shell.setSize(800, 600);

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.horizontalSpacing = 0;
        gridLayout.verticalSpacing = 0;
        shell.setLayout(gridLayout);
        GridData gridData = new GridData(
                GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
                        | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
        shell.setLayoutData(gridData);

        Menu menu = new Menu(shell, SWT.BAR);

        MenuItem fileItem = new MenuItem(menu, SWT.CASCADE);
        fileItem.setAccelerator('f');
        fileItem.setText("File (F)");

        Menu fileMenu = new Menu(fileItem);
        fileItem.setMenu(fileMenu);

        MenuItem openItem = new MenuItem(fileMenu, SWT.PUSH);
        openItem.setAccelerator(SWT.CTRL + 'o');
        openItem.setText("Open\tCtrl+O");
        openItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                openDialog();
            }
        });

        MenuItem newItem = new MenuItem(fileMenu, SWT.PUSH);
        newItem.setAccelerator(SWT.CTRL + 'n');
        newItem.setText("New window\tCtrl+N");
        newItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                window.createNewWindow();
            }
        });

        MenuItem exitItem = new MenuItem(fileMenu, SWT.PUSH);
        exitItem.setAccelerator(SWT.CTRL + 'w');
        exitItem.setText("Exit\tCtrl+W");
        exitItem.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                shell.dispose();
            }
        });

        // Toolbar row with four columns: the three series check boxes and the MOVE toggle.
        Composite compPanel = new Composite(shell, SWT.NONE);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        compPanel.setLayoutData(gridData);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        gridLayout.marginHeight = 2;
        gridLayout.marginWidth = 2;
        gridLayout.horizontalSpacing = 4;
        gridLayout.verticalSpacing = 0;
        compPanel.setLayout(gridLayout);

        // A single listener instance serves all four buttons.
        mModeEvent mevent = new mModeEvent();
        dispBtn[0] = new Button(compPanel, SWT.CHECK);
        dispBtn[0].setText("I(obs)");
        dispBtn[0].setSelection(true);
        dispBtn[0].addSelectionListener(mevent);

        dispBtn[1] = new Button(compPanel, SWT.CHECK);
        dispBtn[1].setText("I(calc)");
        dispBtn[1].setSelection(true);
        dispBtn[1].addSelectionListener(mevent);

        dispBtn[2] = new Button(compPanel, SWT.CHECK);
        dispBtn[2].setText("I(obs) - I(calc)");
        dispBtn[2].setSelection(true);
        dispBtn[2].addSelectionListener(mevent);

        // When pressed, drags pan the plot (MODE 1); when released, drags select a zoom rectangle
        // (MODE 0).
        Button mouseBtn = new Button(compPanel, SWT.TOGGLE);
        mouseBtn.setText("MOVE");
        mouseBtn.addSelectionListener(mevent);

        canvas = new Canvas(shell, SWT.BORDER);
        gridData = new GridData(
                GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL
                        | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
        canvas.setLayoutData(gridData);

        canvas.addMouseListener(this);
        canvas.addMouseMoveListener(this);
        canvas.addKeyListener(this);

        canvas.addPaintListener(new PaintListener()
        {
            // Each paint re-renders from data through redraw, which also picks up size changes.
            // Before a file is loaded redraw returns without data and bgImage stays null, so
            // nothing is drawn.
            public void paintControl(PaintEvent e)
            {
                redraw();
                if (bgImage != null)
                    e.gc.drawImage(bgImage, 0, 0);
            }
        });

        // A throwaway 2x2 image is created only to read the display's direct palette masks, so the
        // bytes written to pbuf match the format that new Image(display, imdata) expects.
        Image img = new Image(display, new Rectangle(0, 0, 2, 2));
        ImageData imd = img.getImageData();
        redMask = imd.palette.redMask;
        greenMask = imd.palette.greenMask;
        blueMask = imd.palette.blueMask;
        // Every bit outside the three colour masks; for masks 0xFF0000, 0xFF00 and 0xFF this gives
        // 0xFF000000.
        alphaMask = -1 - (redMask | greenMask | blueMask);
        img.dispose();

        // Each colour is its mask plus the alpha bits, split into bytes in the order drawLine
        // writes them.
        int temCl = alphaMask;
        color[0][0] = (byte) ((temCl & 0xff000000) >> 24);
        color[0][1] = (byte) ((temCl & 0x00ff0000) >> 16);
        color[0][2] = (byte) ((temCl & 0x0000ff00) >> 8);
        color[0][3] = (byte) (temCl & 0x000000ff);
        temCl = redMask | alphaMask;
        color[1][0] = (byte) ((temCl & 0xff000000) >> 24);
        color[1][1] = (byte) ((temCl & 0x00ff0000) >> 16);
        color[1][2] = (byte) ((temCl & 0x0000ff00) >> 8);
        color[1][3] = (byte) (temCl & 0x000000ff);
        temCl = blueMask | alphaMask;
        color[2][0] = (byte) ((temCl & 0xff000000) >> 24);
        color[2][1] = (byte) ((temCl & 0x00ff0000) >> 16);
        color[2][2] = (byte) ((temCl & 0x0000ff00) >> 8);
        color[2][3] = (byte) (temCl & 0x000000ff);
        temCl = greenMask | alphaMask;
        color[3][0] = (byte) ((temCl & 0xff000000) >> 24);
        color[3][1] = (byte) ((temCl & 0x00ff0000) >> 16);
        color[3][2] = (byte) ((temCl & 0x0000ff00) >> 8);
        color[3][3] = (byte) (temCl & 0x000000ff);

        // Accepts file drops on the canvas; only the first dropped path is opened.
        DropTarget target = new DropTarget(canvas, DND.DROP_DEFAULT
                | DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
        final FileTransfer fileTransfer = FileTransfer.getInstance();
        Transfer[] types = new Transfer[]
        { fileTransfer };
        target.setTransfer(types);
        target.addDropListener(new DropTargetAdapter()
        {
            public void drop(DropTargetEvent e)
            {
                String[] files = (String[]) e.data;
                open(files[0]);
            }

        });

        // status bar
        Composite compoSt = new Composite(shell, SWT.BORDER);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        compoSt.setLayoutData(gridData);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 2;
        gridLayout.marginWidth = 2;
        gridLayout.horizontalSpacing = 4;
        gridLayout.verticalSpacing = 0;
        compoSt.setLayout(gridLayout);

        // Shows the point count after loading, the scale factors after a zoom, and cursor data
        // coordinates while the mouse moves.
        status = new Label(compoSt, SWT.NONE);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        status.setLayoutData(gridData);
        status.setText("status bar");

        shell.setMenuBar(menu);
        shell.layout();
        shell.open();
        // One GC for the canvas, made once it is shown, lasts for the window's life and is used
        // for all direct drawing.
        gc = new GC(canvas);

        // Runs after gc exists, because every reader ends in redraw and repaint2 draws through gc.
        if (openFile != null)
            open(openFile);

        // The window's own dispatch loop; it ends when Exit or the close box disposes the shell.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
                display.sleep();
        }
        if (bgImage != null)
            bgImage.dispose();
        window.dispose();
    }

    /**
     * Offers Igor, pattern, int and text filters; a cancelled dialog returns null and nothing is
     * loaded.
     */
    private void openDialog()
    {
        FileDialog openDialog = new FileDialog(shell, SWT.OPEN);
        openDialog.setFilterExtensions(new String[]
        { "*.itx", "*.pat", "*.int", "*.txt", "*.*" });
        String openFile = openDialog.open();
        if (openFile == null)
            return;
        open(openFile);
    }

    private void open(String openFile)
    {
        // The last dot-separated token is taken as the extension; for "run1.int" it is "int". A
        // path with no dot yields the whole path, which then takes the generic branch.
        StringTokenizer pm = new StringTokenizer(openFile, ".");
        String str = null;
        while (pm.hasMoreTokens())
            str = pm.nextToken();

        // "int" files split on whitespace and "csv" files on commas, both through readInt. Every
        // other extension goes to readIgor, which hands non-Igor files to readGnuPlot.
        if (str.equalsIgnoreCase("int"))
            readInt(openFile, " \t\n\r\f");
        else if (str.equalsIgnoreCase("csv"))
            readInt(openFile, ",");
        else if (str.equalsIgnoreCase("pat") || str.equalsIgnoreCase("itx"))
        {
            try
            {
                readIgor(openFile);
            } catch (RuntimeException e)
            {
                MessageBox mes = new MessageBox(shell, SWT.ICON_ERROR);
                mes.setText("Error");
                mes.setMessage("Failed to read file.\n\nThis file format is not supported yet.");
                mes.open();
            }
        } else
        {
            // readIgor handles IOException itself, so only runtime failures such as parse errors
            // reach this box.
            try
            {
                readIgor(openFile);
            } catch (Exception e)
            {
                MessageBox mes = new MessageBox(shell, SWT.ICON_ERROR);
                mes.setText("Error");
                mes.setMessage("Failed to read file.\n\nThis file type is not supported.");
                mes.open();
                return;
            }
        }
    }

    /**
     * Reads the Igor text layout: an "IGOR" line and two more header lines, data rows up to "END",
     * then any number of peak blocks, each paired with an index block. Any other first line sends
     * the file to readGnuPlot instead.
     */
    private void readIgor(String fileName)
    {
        try
        {
            FileReader fr = new FileReader(fileName);
            BufferedReader buf = new BufferedReader(fr);
            Vector powderData = new Vector();
            String str;
            // On an empty file readLine returns null and equals throws NullPointerException, which
            // open reports in a message box.
            if (!(str = buf.readLine()).equals("IGOR"))
            {
                buf.close();
                readGnuPlot(fileName);
                return;
            }
            buf.readLine();
            buf.readLine();
            ymax = 0f;
            ymin = 0f;

            // read line 1
            buf.mark(50);
            int ncolumns = 0;
            // Peeks at the first data row to count its columns, then reset rewinds to it. The
            // reset relies on the 50-character read-ahead limit given to mark.
            if ((str = buf.readLine()) != null)
            {
                StringTokenizer pm = new StringTokenizer(str);
                ncolumns = pm.countTokens();
                // Two columns mean x plus a calculated curve only; three or more enable all three
                // series. Any other count leaves the flags as they were. The check-box selections
                // are not changed here.
                if (ncolumns == 2)
                {
                    obs = false;
                    calc = true;
                    diff = false;
                    dispBtn[0].setEnabled(false);
                    dispBtn[1].setEnabled(true);
                    dispBtn[2].setEnabled(false);
                } else if (ncolumns >= 3)
                {
                    obs = true;
                    calc = true;
                    diff = true;
                    dispBtn[0].setEnabled(true);
                    dispBtn[1].setEnabled(true);
                    dispBtn[2].setEnabled(true);
                }
            }
            buf.reset();

            // read intensity data
            while (!(str = buf.readLine()).equals("END"))
            {
                // Row layout is d[0] = x, d[1] = observed (only with more than two columns), d[2]
                // = calculated, d[3] = difference, and d[4] is left at zero. With two columns,
                // "10.0 150" gives d[0] = 10 and d[2] = 150. ymax and ymin both start at 0, so
                // ymin <= 0 <= ymax.
                StringTokenizer pm = new StringTokenizer(str);
                float d[] = new float[5];
                if (pm.hasMoreTokens())
                    d[0] = Float.parseFloat(pm.nextToken());
                if (pm.hasMoreTokens() && ncolumns > 2)
                {
                    d[1] = Float.parseFloat(pm.nextToken());
                    if (ymax < d[1])
                        ymax = d[1];
                }
                if (pm.hasMoreTokens())
                    d[2] = Float.parseFloat(pm.nextToken());
                if (ymax < d[2])
                    ymax = d[2];
                if (pm.hasMoreTokens())
                    d[3] = Float.parseFloat(pm.nextToken());
                if (ymin > d[3])
                    ymin = d[3];
                powderData.addElement(d);
            }
            // copyInto replaces the preallocated rows with the parsed arrays; data receives screen
            // coordinates later, in repaint2.
            data1.originalData = new float[powderData.size()][5];
            data1.data = new int[powderData.size()][5];
            powderData.copyInto(data1.originalData);

            // read peak positions
            Vector peakData = new Vector();
            // indexData holds one three-byte index row per peak. The hover label reads it at the
            // same phase and peak indices as peakPositionf.
            Vector indexData = new Vector();
            while (true)
            {
                // Lines whose first space-separated token is not "WAVES/O" are skipped; end of
                // file ends the peak search.
                if ((str = buf.readLine()) != null)
                {
                    StringTokenizer pm = new StringTokenizer(str, " ");
                    if (!pm.nextToken().equals("WAVES/O"))
                        continue;
                }
                if (str == null)
                    break;
                // Skips the line after the WAVES/O header before reading peak rows.
                buf.readLine();
                Vector peak = new Vector();
                while (!(str = buf.readLine()).equals("END"))
                {
                    float f[] = new float[2];
                    StringTokenizer pm = new StringTokenizer(str, " ");
                    // Only the first and fourth tokens are kept: [0] is the peak's x position and
                    // [1] is the value the hover label shows as d.
                    f[0] = Float.parseFloat(pm.nextToken());
                    pm.nextToken();
                    pm.nextToken();
                    f[1] = Float.parseFloat(pm.nextToken());
                    peak.addElement(f);
                }
                // The same Vector is cleared and reused for the index rows that follow.
                if (peak.size() > 0)
                {
                    float p1[][] = new float[peak.size()][];
                    for (int i = 0; i < p1.length; i++)
                        p1[i] = (float[]) peak.get(i);
                    peakData.addElement(p1);
                    peak.clear();
                }

                // Skips to the next "BEGIN"; reaching end of file ends the peak search.
                while ((str = buf.readLine()) != null
                        && !str.equals("BEGIN"))
                    ;
                if (str == null)
                    break;
                while (!(str = buf.readLine()).equals("END"))
                {
                    StringTokenizer pm = new StringTokenizer(str, " ");
                    byte bb[] = new byte[3];
                    // Byte.parseByte accepts only -128..127, and a value outside that range throws
                    // NumberFormatException.
                    bb[0] = Byte.parseByte(pm.nextToken());
                    bb[1] = Byte.parseByte(pm.nextToken());
                    bb[2] = Byte.parseByte(pm.nextToken());
                    peak.addElement(bb);
                }
                // Skips the two lines after each index block before looking for the next WAVES/O
                // header.
                buf.readLine();
                buf.readLine();
                byte ibb[][] = new byte[peak.size()][3];
                peak.copyInto(ibb);
                indexData.addElement(ibb);
            }
            // peakPositioni gets one int slot per peak, filled with screen x values in repaint2.
            data1.peakPositionf = new float[peakData.size()][][];
            peakPositioni = new int[peakData.size()][];
            indexes = new byte[indexData.size()][][];
            for (int i = 0; i < data1.peakPositionf.length; i++)
            {
                data1.peakPositionf[i] = (float[][]) peakData.get(i);
                peakPositioni[i] = new int[data1.peakPositionf[i].length];
                indexes[i] = (byte[][]) indexData.get(i);
            }
            buf.close();
            // Reserves 20 pixels below the data plus 10 per phase for the tick rows; with 2 phases
            // this is 40.
            dataOffset = 20 + 10 * data1.peakPositionf.length;

            // A fresh file always starts unzoomed and unpanned.
            scaleX = 1f;
            scaleY = 1f;
            offsetX = 0;
            offsetY = 0;

            status.setText("data1.data point: " + data1.data.length);
            // The title shows only the last path component, split on the platform's separator.
            StringTokenizer pm = new StringTokenizer(fileName, ""
                    + File.separatorChar);
            while (pm.hasMoreTokens())
                str = pm.nextToken();
            shell.setText(str + " - PowderPlot");
        } catch (IOException e)
        {
            MessageBox mes = new MessageBox(shell, SWT.ICON_ERROR);
            mes.setText("Error");
            mes.setMessage("Fatal Error\n\nFailed to read file.");
            mes.open();
            return;
        }
        // Skipped after an IOException because of the return above.
        redraw();
    }

    /**
     * Reads whitespace-separated columns to end of file with no header, and skips blank lines. The
     * difference is computed as observed minus calculated rather than read, so "20.0 100 90" gives
     * d = {20, 100, 90, 10, 0}. Peak data is cleared.
     */
    private void readGnuPlot(String fileName)
    {
        try
        {
            FileReader fr = new FileReader(fileName);
            BufferedReader buf = new BufferedReader(fr);
            Vector powderData = new Vector();
            ymax = 0f;
            ymin = 0f;

            // read line 1
            buf.mark(50);
            int ncolumns = 0;
            String str;
            // Same peek-and-rewind of the first row as in readIgor, subject to the same
            // 50-character mark limit.
            if ((str = buf.readLine()) != null)
            {
                StringTokenizer pm = new StringTokenizer(str);
                ncolumns = pm.countTokens();
                if (ncolumns == 2)
                {
                    obs = false;
                    calc = true;
                    diff = false;
                    dispBtn[0].setEnabled(false);
                    dispBtn[1].setEnabled(true);
                    dispBtn[2].setEnabled(false);
                } else if (ncolumns >= 3)
                {
                    obs = true;
                    calc = true;
                    diff = true;
                    dispBtn[0].setEnabled(true);
                    dispBtn[1].setEnabled(true);
                    dispBtn[2].setEnabled(true);
                }
            }
            buf.reset();

            // read intensity data
            while ((str = buf.readLine()) != null)
            {
                // Both checks skip empty lines: one with no characters, and one that holds only
                // whitespace.
                if (str.length() == 0)
                    continue;
                StringTokenizer pm = new StringTokenizer(str);
                if (!pm.hasMoreTokens())
                    continue;
				float d[] = new float[5];
				if (pm.hasMoreTokens())
                    d[0] = Float.parseFloat(pm.nextToken());
                if (pm.hasMoreTokens() && ncolumns > 2)
                {
                    d[1] = Float.parseFloat(pm.nextToken());
                    if (ymax < d[1])
                        ymax = d[1];
                }
                if (pm.hasMoreTokens())
                {
                    d[2] = Float.parseFloat(pm.nextToken());
                    if (ymax < d[2])
                        ymax = d[2];
                    // With exactly two columns d[1] and d[3] stay 0, so ymin stays 0.
                    if (ncolumns > 2)
                        d[3] = d[1] - d[2];
                    if (ymin > d[3])
                        ymin = d[3];
                }
				powderData.addElement(d);
            }
            data1.originalData = new float[powderData.size()][5];
            data1.data = new int[powderData.size()][5];
			powderData.copyInto(data1.originalData);
			buf.close();
            // A null peakPositioni stops repaint2 from drawing peak ticks.
            data1.peakPositionf = null;
            peakPositioni = null;

            scaleX = 1f;
            scaleY = 1f;
            offsetX = 0;
            offsetY = 0;

            status.setText("data1.data point: " + data1.data.length);
            StringTokenizer pm = new StringTokenizer(fileName, ""
                    + File.separatorChar);
            while (pm.hasMoreTokens())
                str = pm.nextToken();
            shell.setText(str + " - PowderPlot");
        } catch (IOException e)
        {
            MessageBox mes = new MessageBox(shell, SWT.ICON_ERROR);
            mes.setText("Error");
            mes.setMessage("Fatal Error\n\nFailed to read file.");
            mes.open();
            return;
        }
        redraw();
    }

    /**
     * token is the delimiter set for StringTokenizer, so each character in it separates fields.
     * Columns map straight to d[0..3] with no column count. After loading, only the observed
     * series is enabled.
     */
    private void readInt(String fileName, String token)
    {
        try
        {
            FileReader fr = new FileReader(fileName);
            BufferedReader buf = new BufferedReader(fr);
            Vector powderData = new Vector();
            ymax = 0f;
            ymin = 0f;

            // Marks the start so that a first line that is not a header can be re-read as data.
            buf.mark(50);
            String str;
            // A line starting with GENERAL starts a two-line header.
            if ((str = buf.readLine()).matches("GENERAL.*"))
            { // skip the second header line
                buf.readLine();
            } else if (str.equals("IGOR"))
            {
                // The Igor header overrides the caller's delimiter with tab and skips two more
                // header lines.
                token = "\t"; // IGOR text format
                buf.readLine();
                buf.readLine();
            } else
            {
                buf.reset();
            }
            // Reading stops at end of file, at "END", or at any line whose last character is 'f'.
            while ((str = buf.readLine()) != null && !str.matches(".*f")
                    && !str.equals("END"))
            {
                StringTokenizer pm = new StringTokenizer(str, token);
                float d[] = new float[5];
                if (pm.hasMoreTokens())
                    d[0] = Float.parseFloat(pm.nextToken());
                if (pm.hasMoreTokens())
                {
                    d[1] = Float.parseFloat(pm.nextToken());
                    if (ymax < d[1])
                        ymax = d[1];
                }
                if (pm.hasMoreTokens())
                    d[2] = Float.parseFloat(pm.nextToken());
                // When a row has fewer than three fields, d[2] or d[3] is 0 and is still compared,
                // which keeps ymax >= 0 and ymin <= 0.
                if (ymax < d[2])
                    ymax = d[2];
                if (pm.hasMoreTokens())
                    d[3] = Float.parseFloat(pm.nextToken());
                if (ymin > d[3])
                    ymin = d[3];
                powderData.addElement(d);
            }
            data1.originalData = new float[powderData.size()][5];
            data1.data = new int[powderData.size()][5];
            powderData.copyInto(data1.originalData);
            buf.close();
            data1.peakPositionf = null;
            peakPositioni = null;

            scaleX = 1f;
            scaleY = 1f;
            offsetX = 0;
            offsetY = 0;

            status.setText("data1.data point: " + data1.data.length);
            StringTokenizer pm = new StringTokenizer(fileName, ""
                    + File.separatorChar);
            while (pm.hasMoreTokens())
                str = pm.nextToken();
            shell.setText(str + " - PowderPlot");

            // Column-count detection is not used here: calc and diff are switched off and their
            // check boxes disabled whatever the file holds.
            obs = true;
            calc = false;
            diff = false;
            dispBtn[0].setEnabled(true);
            dispBtn[1].setEnabled(false);
            dispBtn[2].setEnabled(false);
        } catch (IOException e)
        {
            MessageBox mes = new MessageBox(shell, SWT.ICON_ERROR);
            mes.setText("Error");
            mes.setMessage("Fatal Error\n\nFailed to read file.");
            mes.open();
            return;
        } catch (NumberFormatException e)
        {
            // The failing row throws before data1 is reassigned, so the redraw below repaints the
            // previously loaded pattern.
            e.printStackTrace();
            MessageBox mes = new MessageBox(shell, SWT.ICON_ERROR);
            mes.setText("Error");
            mes
                    .setMessage("Failed to read file.\n\nThis file format is not supported yet.");
            mes.open();
        }
        redraw();
    }

    /**
     * Palette masks read once in the constructor; each redraw builds its PaletteData from them.
     */
    final int alphaMask;

    final int redMask;

    final int greenMask;

    final int blueMask;

    /**
     * The three series check boxes each flip their flag and repaint. Any other button, here the
     * MOVE toggle, only switches MODE and does not repaint.
     */
    private class mModeEvent implements SelectionListener
    {
        public mModeEvent()
        {
        }

        public void widgetDefaultSelected(SelectionEvent e)
        {
        }

        public void widgetSelected(SelectionEvent e)
        {
            Button btn = (Button) e.widget;
            if (btn == dispBtn[0])
            {
                if (btn.getSelection())
                    obs = true;
                else
                    obs = false;
                redraw();
            } else if (btn == dispBtn[1])
            {
                if (btn.getSelection())
                    calc = true;
                else
                    calc = false;
                redraw();
            } else if (btn == dispBtn[2])
            {
                if (btn.getSelection())
                    diff = true;
                else
                    diff = false;
                redraw();
            } else
            {
                if (btn.getSelection())
                    MODE = 1;
                else
                    MODE = 0;
            }
        }
    }

    /**
     * Allocates xPosition with one slot per screen column plus one and a new blank image buffer,
     * then recomputes the plot area inside the xZero/yZero margins.
     */
    private void redraw()
    {
        SCREENW = canvas.getClientArea().width;
        SCREENH = canvas.getClientArea().height;
        xPosition = new int[SCREENW + 1];

        imdata = new ImageData(SCREENW, SCREENH, 32, new PaletteData(
                redMask, greenMask, blueMask));
        pbuf = imdata.data;

        int oldWidth = width;
        int oldHeight = height;

        width = canvas.getClientArea().width - xZero;
        height = canvas.getClientArea().height - yZero;

        // Pan offsets are scaled in proportion on a resize, so the same data stays at the plot's
        // left edge. offsetX 100 at width 500 becomes 200 at width 1000.
        if (oldWidth > 0 && oldHeight > 0)
        {
            offsetX = offsetX * width / oldWidth;
            offsetY = offsetY * height / oldHeight;
        }
        // Returns before repaint2 when nothing is loaded, leaving bgImage unchanged.
        if (data1.data == null || data1.data.length == 0)
            return;
        repaint2();
    }

    /**
     * Full client-area size in pixels; SCREENW is also the row length of pbuf.
     */
    int SCREENW, SCREENH;

    /**
     * Pan in pixels. A larger offsetX moves the data left (x = value * xScale - offsetX + xZero),
     * and a larger offsetY moves it down.
     */
    int offsetX = 0, offsetY = 0;

    int dataOffset = 20;

    /**
     * Intensity range set by the loader. With scaleY 1 and no pan, ymin maps to the row height -
     * dataOffset.
     */
    float ymin, ymax;

    /**
     * User zoom factors multiplied into xScale and yScale; 1 shows the full range.
     */
    float scaleX = 1f, scaleY = 1f;

    /**
     * Pixels per data unit, recomputed by each repaint2. The mouse handlers use them to convert
     * screen positions back into data.
     */
    float xScale, yScale;

    int width, height;

    /**
     * Left margin for the intensity labels and bottom margin for the 2-theta labels; drawLine
     * never writes left of xZero.
     */
    int xZero = 70, yZero = 40;

    int MODE = 0;

    // 0: rec
    // 1: move

    boolean mouseDown, mouseMove = false;

    boolean obs = true, calc = true, diff = true, pp = true;

    /**
     * One entry per screen column. -1 means no peak, (phase << 16) | (peak + 1) marks a visible
     * tick, and slot 0 set to -2 means a hover label is on screen. Slot 0 can hold the marker
     * because ticks left of xZero are never recorded.
     */
    int[] xPosition;

    /**
     * Data coordinates of the last press, shown in the status text while dragging.
     */
    float do2th, doI;

    int doX, doY; // mouseDown position

    private void repaint2()
    {
        // nothing loaded yet
        if (data1.originalData == null || data1.originalData.length == 0)
            return;

        // Bytes of -1 make every pixel all ones, which is white with the alpha bits set.
        for (int i = 0; i < pbuf.length; i++)
            pbuf[i] = -1;
        for (int i = 0; i < xPosition.length; i++)
            xPosition[i] = -1;

        // The last row's x must be the largest, because the full range 0..twoTheta maps onto
        // width. A last x of 100 at width 700 gives xScale 7.
        final float twoTheta = data1.originalData[data1.originalData.length - 1][0];
        // For example height 520, dataOffset 20, ymin -50 and ymax 950 give yScale 0.5 pixels per
        // unit.
        yScale = (height - dataOffset) / (ymax - ymin) * scaleY;
        xScale = width / twoTheta * scaleX;

        // iStart is one point before the first point right of the view's left edge, so the first
        // visible segment still connects. iEnd stops one point past the right edge.
        int iStart = 0, iEnd = data1.originalData.length;
        // Finds the first point right of the left edge in data units (offsetX / xScale). Rows
        // before iStart keep stale screen coordinates and are never read.
        for (int i = 0; i < data1.originalData.length;)
        {
            if (data1.originalData[i][0] > offsetX / xScale)
            {
                iStart = i;
                if (iStart > 0)
                    iStart--;
                break;
            }
            i++;
        }
        for (int i = iStart; i < data1.originalData.length; i++)
        {
            // screen x of each data point
            data1.data[i][0] = (int) (data1.originalData[i][0] * xScale)
                    - offsetX + xZero;
            // Stops after the first point at or past the right edge so that the last segment
            // reaches the border; drawLine clips it.
            if (data1.data[i][0] >= xZero + width)
            {
                iEnd = i + 1;
                break;
            }
        }

        // Observed points are drawn as 5-pixel plus-shaped markers, not joined.
        if (obs)
        {
            for (int i = iStart; i < iEnd; i++)
            {
                // With the numbers above, a value of 450 maps to 520 - (500 * 0.5) + 0 - 20 = 250,
                // and ymin maps to 500.
                data1.data[i][1] = height
                        - (int) ((data1.originalData[i][1] - ymin) * yScale)
                        + offsetY - dataOffset;
                drawLine(data1.data[i][0], data1.data[i][1] - 2,
                        data1.data[i][0], data1.data[i][1] + 2, color[0]);
                drawLine(data1.data[i][0] - 2, data1.data[i][1],
                        data1.data[i][0] + 2, data1.data[i][1], color[0]);
            }
        }
        if (calc)
        {
            // The first point is converted before the loop so that every segment in the loop has a
            // previous endpoint.
            data1.data[iStart][2] = height
                    - (int) ((data1.originalData[iStart][2] - ymin) * yScale)
                    + offsetY - dataOffset; // calculation
            for (int i = iStart + 1; i < iEnd; i++)
            {
                data1.data[i][2] = height
                        - (int) ((data1.originalData[i][2] - ymin) * yScale)
                        + offsetY - dataOffset;
                drawLine(data1.data[i - 1][0], data1.data[i - 1][2],
                        data1.data[i][0], data1.data[i][2], color[1]);
            }
        }
        if (diff)
        {
            // The difference curve omits the dataOffset term, so it sits dataOffset pixels lower
            // than the same value would in the other two series.
            data1.data[iStart][3] = height
                    - (int) ((data1.originalData[iStart][3] - ymin) * yScale)
                    + offsetY; // difference
            for (int i = iStart + 1; i < iEnd; i++)
            {
                data1.data[i][3] = height
                        - (int) ((data1.originalData[i][3] - ymin) * yScale)
                        + offsetY;
                drawLine(data1.data[i - 1][0], data1.data[i - 1][3],
                        data1.data[i][0], data1.data[i][3], color[2]);
            }
        }
        if (pp && peakPositioni != null)
        {
            for (int i = 0; i < data1.peakPositionf.length; i++)
            {
                // Tick rows start 10 pixels below the zero-intensity line and are spaced 10 apart,
                // one per phase, 8 pixels tall. They follow horizontal zoom and pan, but not
                // offsetY or scaleY. With ymin -50 and yScale 0.5 the zero line is at 475, so
                // phase 0 ticks span 485 to 493.
                final int y = height - dataOffset + 10
                        * (i + 1) + (int) (ymin * (height - dataOffset)
                        / (ymax - ymin));
                for (int j = 0; j < data1.peakPositionf[i].length; j++)
                {
                    peakPositioni[i][j] = (int) (data1.peakPositionf[i][j][0] * xScale)
                            - offsetX + xZero;
                    // Only ticks inside the plot area are drawn and recorded for hovering.
                    if (peakPositioni[i][j] < xZero
                            || peakPositioni[i][j] > xZero + width)
                        continue;
                    // Phase 1, peak 4 is stored as (1 << 16) | 5 = 65541; the +1 keeps a valid
                    // entry from ever being 0.
                    xPosition[peakPositioni[i][j]] = (i << 16) | (j + 1);
                    drawLine(peakPositioni[i][j], y, peakPositioni[i][j], y + 8,
                            color[3]);
                }
            }
        }

        if (bgImage != null)
            bgImage.dispose();

        // The axes are drawn onto this image with their own GC, so pans and overlays that redraw
        // bgImage keep them.
        bgImage = new Image(display, imdata);
        // draw axis, values
        GC gcB = new GC(bgImage);
        final int averageCharWidth = gcB.getFontMetrics()
                .getAverageCharWidth();

        // Picks the smallest step from 10^i times {10, 5, 2.5, 1} that gives fewer than 11 ticks
        // over the visible range twoTheta / scaleX. The step is kept times 10000 as an int so that
        // fractional steps stay exact. With twoTheta 100 and scaleX 1 the last match is 10, so
        // memori is 100000.
        final float[] steps = new float[]
        { 10f, 5f, 2.5f, 1f };
        int memori = 1;
        gcB.setForeground(new Color(null, 0, 0, 0));
        gcB.drawRectangle(xZero, 0, width, height);
        for (int i = 5; i >= -3; i--)
        {
            for (int j = 0; j < steps.length; j++)
            {
                float x = (float) (Math.pow(10.0, i) * steps[j]);
                if (twoTheta / scaleX / x < 11f)
                    memori = (int) (x * 10000f);
            }
        }
        // Tick value i * memori / 10000 is placed like a data x; in the example, tick 3 is the
        // value 30.
        for (int i = 0; i * 1.0 * memori / 10000 < data1.originalData[data1.data.length - 1][0]; i++)
        {
            final int xstart = (int) (i * memori * xScale / 10000f
                    - offsetX + xZero);
            if (xstart < xZero || xstart > xZero + width)
                continue;
            gcB.drawLine(xstart, height - 5, xstart, height);
            // Whole-number steps get integer labels; smaller steps such as 0.25 get float labels.
            if (memori % 10000 == 0)
                gcB.drawString("" + (i * memori / 10000), xstart - 5,
                        height + 8, true);
            else
                gcB.drawString("" + (1.0f * i * memori / 10000f), xstart - 5,
                        height + 8, true);
        }
        // Same rule for intensity, but only with integer steps of 1 or more. ymax 950 at scaleY 1
        // ends on 100, giving labels 0 to 900.
        for (int i = 5; i >= 0; i--)
        {
            for (int j = 0; j < steps.length; j++)
            {
                int y = (int) (Math.pow(10.0, i) * steps[j]);
                if (ymax / scaleY / y < 11f)
                    memori = y;
            }
        }
        for (int i = 0; i * memori < ymax; i++)
        {
            // Uses the same mapping as the calculated series, so labels line up with the curves.
            final int ystart = (int) (height - (i * memori - ymin)
                    * yScale + offsetY - dataOffset);
            if (ystart > height || ystart < 0)
                continue;
            gcB.drawLine(xZero, ystart, xZero + 5, ystart);
            String intensityStr = "" + (i * memori);
            // The label width is estimated from the average character width plus two characters of
            // room, so the text ends left of the axis.
            int labelWidth = averageCharWidth * (intensityStr.length() + 2);
            gcB.drawString(intensityStr, xZero - labelWidth, ystart - 5, true);
        }

        gc.drawImage(bgImage, 0, 0);
        gcB.dispose();
    }

    public void mouseUp(MouseEvent e)
    {
        if (mouseDown && mouseMove)
        {
            // xx becomes the rectangle's left x and yy its lower (larger) y, whichever way the
            // drag went.
            int x = e.x, y = e.y;
            int xx = doX, yy = y;
            if (x < doX)
                xx = x;
            if (y < doY)
                yy = doY;
            if (MODE == 1)
            {
                // Panning follows the hand: a drag 30 pixels to the right lowers offsetX by 30,
                // and a downward drag raises offsetY.
                offsetX += doX - x;
                offsetY += y - doY;
            } else
            {
                try
                {
                    // Zoom to the dragged rectangle. Scale grows by plot size over rectangle size.
                    // The offsets map the rectangle's lower-left corner to the plot origin. Their
                    // int divisions come first, so a zero-width or zero-height drag is caught
                    // below before anything is changed.
                    final int newOffsetX = (offsetX + xx - xZero) * width
                            / Math.abs(x - doX);
                    offsetY = (offsetY
                            + (canvas.getClientArea().height - yy - dataOffset) - yZero)
                            * height / Math.abs(y - doY);
                    offsetX = newOffsetX;
                    scaleX = scaleX * width / Math.abs(x - doX);
                    scaleY = scaleY * height / Math.abs(y - doY);
                } catch (ArithmeticException e1)
                {
                }
            }
            mouseDown = false;
            mouseMove = false;
            // repaint2 also returns on its own when originalData is empty; this check avoids
            // calling it with no file loaded.
            if (data1.originalData != null)
                repaint2();
            status.setText(scaleX + ", " + scaleY);
        } else
        {
            mouseDown = false;
            mouseMove = false;
        }
    }

    public void mouseDown(MouseEvent e)
    {
        mouseDown = true;
        doX = e.x;
        doY = e.y;

        // xPosition is null until the first redraw, so xScale and yScale are not set up yet.
        if (xPosition == null)
            return;
        // Converts the press point back to data units (2-theta, intensity) for the status text
        // while dragging.
        do2th = (doX + offsetX - xZero) / xScale;
        // Inverse of repaint2's y mapping; the result is cut to an integer although the field is a
        // float.
        doI = (int) ((-doY + height + offsetY - dataOffset) / yScale + ymin);
    }

    public void mouseDoubleClick(MouseEvent e)
    {
        // A double-click restores the view set after loading.
        scaleX = 1f;
        scaleY = 1f;
        offsetX = 0;
        offsetY = 0;

        if (data1.originalData != null)
        {
            status.setText("data1.data point: " + data1.data.length);
            repaint2();
        }
        mouseDown = false;
    }

    public void mouseMove(MouseEvent e)
    {
        int x = e.x, y = e.y;
        // Inverse of the x mapping: x 140 with offsetX 0, xZero 70 and xScale 7 gives 10.
        float X = (x + offsetX - xZero) / xScale;
        int Y = (int) ((-y + height + offsetY - dataOffset) / yScale + ymin);
        if (indexes != null && xPosition != null)
        {
            // Hovering over a column with a tick first restores bgImage to erase any earlier
            // label, then draws the 1-based phase number, three index bytes and d value next to
            // the cursor.
            if (x >= 0 && x < xPosition.length && xPosition[x] > 0)
            {
                // Marks that a label is showing, so leaving the tick column redraws bgImage just
                // once to clear it.
                xPosition[0] = -2;
                gc.drawImage(bgImage, 0, 0);
                // Decodes the xPosition entry after removing the +1: 65541 gives phase 1, peak 4.
                final int i = (xPosition[x] - 1 & 0xFFFF0000) >> 16;
                final int j = (xPosition[x] - 1 & 0xFFFF);
                gc.drawString("phase" + (i + 1) + ", " + indexes[i][j][0]
                        + " " + indexes[i][j][1] + " " + indexes[i][j][2]
                        + "; d=" + data1.peakPositionf[i][j][1] + " A", x,
                        y - 16);

            } else if (xPosition[0] == -2)
            {
                xPosition[0] = -1;
                gc.drawImage(bgImage, 0, 0);
            }

        }
        if (mouseDown)
        {
            mouseMove = true;
            gc.setForeground(new Color(null, 0, 0, 0));
            // In rectangle mode a fresh bgImage is drawn under the rubber band each move, so
            // earlier outlines do not stay on screen.
            if (MODE == 0 && bgImage != null)
            {
                gc.drawImage(bgImage, 0, 0);
                gc.drawRectangle(doX, doY, x - doX, y - doY);
            } else if (MODE == 1 && bgImage != null)
            {
                // Pan preview shifts the whole image by the drag distance and redraws the plot
                // frame; the real pan happens in mouseUp.
                gc.drawImage(bgImage, x - doX, y - doY);
                gc.drawRectangle(xZero, 0, width, height);
            }

            status.setText(do2th + ", " + doI + "; " + X + ", " + Y);
        } else
        {
            status.setText(X + ", " + Y);
        }
    }

    public void keyPressed(KeyEvent e)
    {
        char key = e.character;
        switch (key)
        {
        // '+' and '-' zoom both axes by 10% about the left edge and baseline. Offsets are not
        // scaled, and redraw keeps them because the size has not changed.
        case '+':
            scaleX *= 1.1f;
            scaleY *= 1.1f;
            redraw();
            break;
        case '-':
            scaleX *= 0.9f;
            scaleY *= 0.9f;
            redraw();
            break;
        }
        // Plain arrows pan 10 pixels. Only Shift with no other modifier zooms, because stateMask
        // must equal SWT.SHIFT exactly.
        if (e.keyCode == SWT.ARROW_RIGHT)
        {

            if (e.stateMask == SWT.SHIFT)
            {
                // Scaling the offset by the same factor keeps the data value at the plot's left
                // edge in place. 1.111 and 0.9 roughly cancel, and the int offset is truncated
                // each time.
                scaleX *= 1.111F;
                offsetX *= 1.111;
            } else
                offsetX -= 10;

            repaint2();
        } else if (e.keyCode == SWT.ARROW_LEFT)
        {
            if (e.stateMask == SWT.SHIFT)
            {
                scaleX *= 0.9F;
                offsetX *= 0.9;
            } else
                offsetX += 10;

            repaint2();
        } else if (e.keyCode == SWT.ARROW_UP)
        {
            if (e.stateMask == SWT.SHIFT)
            {
                // Scaling offsetY with scaleY keeps the value at the baseline row height -
                // dataOffset in place.
                scaleY *= 1.111f;
                offsetY *= 1.111;
            } else
                offsetY -= 10;

            repaint2();
        } else if (e.keyCode == SWT.ARROW_DOWN)
        {
            if (e.stateMask == SWT.SHIFT)
            {
                scaleY *= 0.9f;
                offsetY *= 0.9;
            } else
                offsetY += 10;

            repaint2();
        } else if (e.keyCode == SWT.ESC)
        {
            // Escape drops a drag in progress, so the next mouseUp only clears the flags, and the
            // repaint removes any rubber band.
            mouseDown = false;
            repaint2();
        }
    }

    /**
     * Per phase and peak, the three bytes from the index block; read only for the hover label.
     */
    byte[][][] indexes;

    /**
     * Screen x of each peak, rewritten by repaint2. null means the loaded file has no peaks.
     */
    int[][] peakPositioni;

    public void keyReleased(KeyEvent e)
    {
    }

    /**
     * Fixed-point line rasterizer with one unit as 65535. It steps one pixel along the longer axis
     * and adds the scaled slope on the other, truncating. (0,0) to (3,10) advances x by 19660 per
     * step, so the last pixel lands at x 2. Pixels above 0, at or below height, or outside [xZero,
     * SCREENW) are skipped, which keeps both margins blank. Each pixel takes the 4 bytes of cl in
     * order.
     */
    private void drawLine(int x1, int y1, int x2, int y2, byte[] cl)
    {
        int lx = Math.abs(x1 - x2);
        int ly = Math.abs(y1 - y2);
        if (lx < ly)
        {
            final long ax = (x2 - x1) * 65535L / ly;
            // Along the longer axis the step is always exactly +1 or -1.
            final int ay = (y2 - y1) / ly;
            long x = x1 * 65535L;
            int y = y1;
            for (int i = 0; i <= ly; i++)
            {
                final int px = (int) (x / 65535);
                final int py = y;
                if (py < 0 || py >= height || px >= SCREENW || px < xZero)
                {
                    x += ax;
                    y += ay;
                    continue;
                }
                final int p1 = (py * SCREENW + px);
                pbuf[4 * p1] = cl[0];
                pbuf[4 * p1 + 1] = cl[1];
                pbuf[4 * p1 + 2] = cl[2];
                pbuf[4 * p1 + 3] = cl[3];

                x += ax;
                y += ay;
            }
        } else if (lx != 0)
        {
            final int ax = (x2 - x1) / lx;
            final long ay = (y2 - y1) * 65535L / lx;
            int x = x1;
            long y = y1 * 65535L;
            for (int i = 0; i <= lx; i++)
            {
                final int px = x;
                final int py = (int) (y / 65535);
                if (py < 0 || py >= height || px >= SCREENW || px < xZero)
                {
                    x += ax;
                    y += ay;
                    continue;
                }
                final int p1 = (py * SCREENW + px);

                pbuf[4 * p1] = cl[0];
                pbuf[4 * p1 + 1] = cl[1];
                pbuf[4 * p1 + 2] = cl[2];
                pbuf[4 * p1 + 3] = cl[3];

                x += ax;
                y += ay;
            }
        } else
        {
            // Both lengths are zero, so only a single pixel is drawn.
            final int px = x1;
            final int py = y1;
            if (py < 0 || py >= height || px >= SCREENW || px < xZero)
                return;
            final int p1 = (py * SCREENW + px);
            pbuf[4 * p1] = cl[0];
            pbuf[4 * p1 + 1] = cl[1];
            pbuf[4 * p1 + 2] = cl[2];
            pbuf[4 * p1 + 3] = cl[3];
        }
    }
}
