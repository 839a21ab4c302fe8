/*
 * Displays one or more crystals, described by applet parameters, as a shaded 3-D model that the
 * user can spin, zoom and probe. At start-up, init reads the lighting and crystal parameters
 * through setScene, CreateFace, TransformCrystal, getFace and SymmetryOP. It hands the resulting
 * face points to CreateShape and sets an initial orientation in the matrix m. A background thread
 * runs Rotate once per painted frame, while mouse, keyboard and widget handlers rotate m, change
 * zoom, display mode and options, or report face data in the status bar. The Screen canvas renders
 * each frame through Render into a shared pixel array, copies it to an off-screen image and
 * signals the thread through the Painted flag; the methods that rotate or reset m synchronize on
 * the applet, so the canvas copies a consistent matrix.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import org.FenroRa.Matrix;
import org.FenroRa.Symmetry;
import org.FenroRa.Vector3p;
import org.FenroRa.awt.CreateShape;
import org.FenroRa.awt.Crystal;
import org.FenroRa.awt.Render;

/**
 * The applet is its own listener for the canvas, the keyboard and every widget; the item and
 * action handlers tell sources apart by object identity or by action command.
 */
public class CMApplet extends Applet implements Runnable, MouseListener, MouseMotionListener, KeyListener, ActionListener, ItemListener {
    /**
     * Animation thread; setting it to null, with runFlag false, makes the running loop end, and
     * while it is non-null threadStart does nothing.
     */
    Thread thread;
    /**
     * Canvas that shows the rendered frame; its monitor is also used for the Painted handshake
     * with the animation thread.
     */
    Screen screen;
    /**
     * Graphics of offimage, onto which each frame, the axis labels and the face indices are drawn
     * before Screen.paint copies offimage to the canvas.
     */
    Graphics back;
    Image offimage;
    Image memoryImage;
    /**
     * Pixel source backed by the same int array that Render draws into; memoryImage is created
     * from it and refreshed by newPixels each frame.
     */
    java.awt.image.MemoryImageSource ms;
    /**
     * Size of the off-screen buffers; Screen.update rebuilds every buffer whenever the canvas size
     * differs from these values.
     */
    int SCREENW;
    int SCREENH;
    /**
     * MODE indexes the four display-mode checkboxes and is handed to Render; Option is a bit set
     * in which value 1 follows option[0] (face index) and value 2 follows option[1] (axis).
     */
    int MODE = 0, Option = 0;
    /** 回転のタイプ(r,x,y,z) */
    char Rtype;
    /**
     * Milliseconds the animation thread sleeps between frames, not a count of frames per second.
     */
    static final int FRAMERATE = 15;
    /**
     * Read by the animation thread and written by event handlers, hence volatile; false makes both
     * run and waitPainted return.
     */
    volatile boolean runFlag;
    /**
     * Set true by Screen.paint and cleared by Screen.waitPainted, so each animation step waits for
     * one painted frame.
     */
    boolean Painted;
    /**
     * True when the screen is wider than it is tall; in that case the height, being the shorter
     * side, sets render.screenSize.
     */
    boolean HorW;
    /**
     * Angles in radians accumulated by the random rotation; Rotate undoes the previous values
     * before applying the new ones, and Replot zeroes them together with the matrix.
     */
    float rx, ry, rz;
    /**
     * Last mouse position from mousePressed or mouseDragged, used as the drag origin and as the
     * pixel that mouseClicked looks up.
     */
    int doX, doY;

    /**[0]:selectFace flag ,[1]:Selected Face ID[0] ,[2]:Selected Face ID[1] */
    int[] selectedFace = { -1, -1, -1 };
    /**
     * One Crystal per crystalN parameter, in parameter order; C[0] supplies the axes drawn in the
     * corner.
     */
    Crystal[] C;
    Render render;
    /**
     * Current view matrix; the animation thread and the UI handlers rotate it under the applet's
     * lock.
     */
    Matrix m;

    // components
    JPanel statusBar = new JPanel();
    JPanel guiPanel = new JPanel();
    JPanel innerPanel = new JPanel();
    CheckboxGroup modeGroup = new CheckboxGroup();
    /**
     * Checkbox i corresponds to MODE value i.
     */
    Checkbox mode[] = new Checkbox[4];
    /**
     * option[i] corresponds to bit 1 << i of Option.
     */
    Checkbox option[] = new Checkbox[2];
    Label status = new Label(" ");
    /**
     * Animation choice; in itemStateChanged and keyTyped, indices 0 to 4 map to stop, 'r', 'x',
     * 'y' and 'z'.
     */
    Choice choice = new Choice();
    /**
     * Index 0 shows face info on press; index 1 switches mouseClicked to measuring the angle
     * between two faces.
     */
    Choice mouse = new Choice();

    /**
     * Builds the widgets, off-screen buffers and crystal geometry; later steps read what earlier
     * ones create, so the order matters as noted below.
     */
    public void init() {
        addKeyListener(this);
        screen = new Screen(this);
        screen.addMouseListener(this);
        screen.addMouseMotionListener(this);
        screen.addKeyListener(this);
        setLayout(new BorderLayout());
        add(screen, "Center");
        // A panel or status parameter of exactly "0" hides that part; an absent parameter or any
        // other value shows it.
        String str1 = getParameter("panel");
        //GUI Panel, built even when hidden, as keyTyped keeps its widgets in step
        {
            innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
            mode[0] = new Checkbox("mono color", modeGroup, true);
            mode[1] = new Checkbox("custom color", modeGroup, false);
            mode[2] = new Checkbox("wire frame", modeGroup, false);
            mode[3] = new Checkbox("wire frame2", modeGroup, false);
            innerPanel.add(new Label("Mode(M)"));
            for (int i = 0; i < mode.length; i++) {
                mode[i].addItemListener(this);
                mode[i].addKeyListener(this);
                innerPanel.add(mode[i]);
            }
            innerPanel.add(new Label("Option"));
            option[0] = new Checkbox("face index(I)");
            option[1] = new Checkbox("axis(A)");
            for (int i = 0; i < option.length; i++) {
                option[i].addItemListener(this);
                option[i].addKeyListener(this);
                innerPanel.add(option[i]);
            }
            JPanel zoomPanel = new JPanel();
            zoomPanel.setLayout(new BoxLayout(zoomPanel, BoxLayout.X_AXIS));

            Button smaller = new Button("-");
            smaller.addActionListener(this);
            smaller.addKeyListener(this);
            zoomPanel.add(smaller);
            Button bigger = new Button("+");
            bigger.addActionListener(this);
            bigger.addKeyListener(this);
            zoomPanel.add(bigger);
            innerPanel.add(zoomPanel);
            Button plot = new Button("Replot");
            plot.addActionListener(this);
            plot.addKeyListener(this);
            innerPanel.add(plot);

            innerPanel.add(new Label("Animation"));
            choice.add("stop");
            choice.add("random");
            choice.add("around X");
            choice.add("around Y");
            choice.add("around Z");
            // Starts on "random", matching the 'r' rotation that start sets.
            choice.select(1);
            choice.addItemListener(this);
            innerPanel.add(choice);

            innerPanel.add(new Label("Mouse Fuction"));
            mouse.add("Normal");
            mouse.add("Angle");
            mouse.addItemListener(this);
            innerPanel.add(mouse);

            guiPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
            guiPanel.add(innerPanel);
            if (str1 == null || !str1.equals("0"))
                add(guiPanel, "East");

        }

        //Status Bar
        if ( (str1 = getParameter("status")) == null || !str1.equals("0")) {
            FlowLayout fl = new FlowLayout(FlowLayout.LEFT, 5, 0);
            statusBar.setLayout(fl);
            statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
            statusBar.add(status);
            this.add(statusBar, "South");
        }

        // Off-screen
        Dimension d = this.getSize();
        // The buffers take the applet's size here; Screen.update later resizes them to the
        // canvas's own size if that differs.
        SCREENW = d.width;
        SCREENH = d.height;
        offimage = createImage(SCREENW, SCREENH);
        back = offimage.getGraphics();
        
        // Memory-Image
        int[] pixels = new int[SCREENW * SCREENH];
        // The pixels array is shared by this source and by the Render created below, so whatever
        // Render writes appears in memoryImage after newPixels.
        ms = new java.awt.image.MemoryImageSource(SCREENW, SCREENH, pixels, 0, SCREENW);
        ms.setAnimated(true);
        ms.setFullBufferUpdates(true);
        memoryImage = createImage(ms);

        // Create Crystals
        render = new Render(SCREENW, SCREENH, pixels);
        // render must exist before setScene, which passes the lights to it; setScene must run
        // before the checkboxes are set, because it reads MODE and Option from parameters. A Mode
        // value outside 0 to 3 fails on mode[MODE].
        setScene();
        mode[MODE].setState(true);
        option[0].setState( (Option & 1) != 0);
        option[1].setState( (Option & 2) != 0);
        // CreateFace fills C as a side effect, so it must run before CreateGeom reads C; Scale1
        // takes CreateGeom's result.
        double[][][] point = CreateFace();
        render.Scale1 = CreateShape.CreateGeom(point, C);

        // screenSize is half the shorter side less 5; for a 400 by 300 screen that is 300 / 2 - 5
        // = 145.
        if (SCREENW > SCREENH) {
            HorW = true;
            render.screenSize = SCREENH / 2 - 5;
        }
        else {
            HorW = false;
            render.screenSize = SCREENW / 2 - 5;
        }
        // Initial orientation
        m = new Matrix();
        // m must be created before Replot, which resets and orients it.
        Replot();
    }

    /**
     * Each start resets the rotation kind to random and clears Painted, so the new thread waits
     * for a fresh paint.
     */
    public void start() {
        runFlag = true;
        Painted = false;
        Rtype = 'r';
        thread = new Thread(this);
        if (thread != null)
            thread.start();
    }

    /** override */
    public void update(Graphics g) {
        // Forwards to the canvas instead of clearing the applet, since all drawing happens in
        // Screen.
        screen.repaint();
    }

    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // A thread that is no longer the current one ends, even when a new one has set runFlag.
        while (runFlag && thread == Thread.currentThread()) {
            // Each pass asks for a repaint, sleeps FRAMERATE ms, waits until Screen.paint has run
            // and only then advances the rotation, so there is at most one Rotate per painted
            // frame.
            screen.repaint();
            try {
                Thread.sleep(FRAMERATE);
            }
            catch (InterruptedException e) {
            }
            // Returns early when stop clears runFlag and notifies, so the thread is not left
            // waiting.
            screen.waitPainted();
            Rotate();
        }
    }

    private void threadStart() {
        // Does nothing while a thread exists, so picking a new rotation kind only changes Rtype
        // for the loop that is already running.
        if (thread == null) {
            runFlag = true;
            thread = new Thread(this);
            if (thread != null)
                thread.start();
        }
    }

    public void stop() {
        if (thread != null) {
            runFlag = false;
            thread = null;
        }
        // Wakes a thread waiting for a paint, which a stopped applet may never get.
        synchronized (screen) {
            screen.notifyAll();
        }
    }

    /** 歪んだ形の再配置 */
    private synchronized void Replot() {
        // Resets the zoom to 1 and the view to identity, then applies a fixed Z rotation of -105
        // degrees followed by an X rotation of 97 degrees.
        render.Scale2 = 1f;
        m.Initialize();
        float ag1 = -105f / 180f * (float) Math.PI;
        float ag2 = 97f / 180f * (float) Math.PI;
        m.RotateZ(ag1);
        m.RotateX(ag2);
        // The random angles must be zeroed with the matrix; otherwise the next Rotate would undo
        // rotations that were never applied to the fresh matrix.
        rx = 0;
        ry = 0;
        rz = 0;
    }

    /** 回転 */
    private synchronized void Rotate() {
        // Runs under the applet's lock, so Screen.MainLoop never copies a half-updated matrix.
        switch (Rtype) {
            case 'r':
                // Applying the negated angles in reverse order cancels the previous step's X, Y, Z
                // rotations and restores the base orientation, onto which the advanced angles are
                // then reapplied.
                m.RotateZ( -rz);
                m.RotateY( -ry); //大切！
                m.RotateX( -rx);
                // Per frame, X advances 0.01, Y 0.02 and Z 0.005 radians; at 0.02 radians per
                // step, Y needs 315 steps for a full turn.
                rx += 1f / 100f;
                ry += 2f / 100f; //Y軸に対するrotationの時だけ倍速にする。
                rz += 0.5f / 100f;
                // Each angle is reduced by 2 pi once it passes 2 pi, so the values stay bounded
                // however long the animation runs.
                if (rx > 6.2831855f) {
                    rx = rx - 6.2831855f;
                }
                if (ry > 6.2831855f) {
                    ry = ry - 6.2831855f;
                }
                if (rz > 6.2831855f) {
                    rz = rz - 6.2831855f;
                }
                m.RotateX(rx);
                m.RotateY(ry);
                m.RotateZ(rz);
                break;
            case 'x':
                // The axis modes only add 0.02 radians about one axis per frame and keep no state
                // to undo.
                m.RotateX(1f / 50f);
                break;
            case 'y':
                m.RotateY(1f / 50f);
                break;
            case 'z':
                m.RotateZ(1f / 50f);
                break;
        }

    }

    public void mouseClicked(MouseEvent e) {
        // fbuf holds one face ID per pixel, packed as crystal index << 16 | face index and
        // negative where no face is drawn; for example 0x10003 is shown as crystal 2, face 3. The
        // pixel used is the press position, not this event's.
        int index = render.fbuf[doY * SCREENW + doX]; //取得した位置の面IDを取得
        // Clicks are ignored in Normal mouse mode (-1) and on the background.
        if (selectedFace[0] == -1 || index < 0) {
            return;
        }
        // Get the name of the face.
        String info = "Crystal " + ( (index >> 16) + 1) + ": " + C[index >> 16].face[index & 0xFFFF].getFace();
        // selectedFace[0] steps from 0 to 1 on the first face and back to 0 on the second, so
        // measurements repeat in pairs.
        if (selectedFace[0] == 0) {
            status.setText(info + "; Select another face");
            status.setSize(status.getPreferredSize());
            selectedFace[0] = 1;
            selectedFace[1] = index;
        }
        else if (selectedFace[0] == 1) {
            selectedFace[0] = 0;
            selectedFace[2] = index;
            // selectedFace[2] must be stored before calcAngle, which reads both stored IDs.
            float f = calcAngle();
            int k = selectedFace[1];
            String info2 = "Crystal " + ( (k >> 16) + 1) + ": " + C[k >> 16].face[k & 0xFFFF].getFace();
            status.setText( (info2 + " ^ " + info + " ; " + String.valueOf(f)));
            status.setSize(status.getPreferredSize());
        }
    }

    public void mousePressed(MouseEvent e) {
        // Stored before the lookup, so mouseDragged and mouseClicked work from this point.
        doX = e.getX();
        doY = e.getY();
        int index = render.fbuf[doY * SCREENW + doX]; //取得した位置の面IDを取得
        // Face details appear only in Normal mouse mode; in Angle mode the status line is left for
        // the measurement.
        if (index >= 0 && selectedFace[0] == -1) {
            status.setText( (new StringBuffer("Crystal ").append( ( (index >> 16) + 1)).append("; ")).append(C[index >> 16].face[index & 0xFFFF].getFaceInfo()).toString());
            status.setSize(status.getPreferredSize());
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public synchronized void mouseDragged(MouseEvent e) {
        int dx = e.getX();
        // A drag across 2 * screenSize * Scale2 pixels turns the view by pi; with screenSize 145
        // and Scale2 1, moving 290 pixels down turns pi about X, and horizontal moves rotate about
        // Y with the sign reversed.
        float dX = (float) (Math.PI * (e.getY() - doY) / (render.screenSize * 2f * render.Scale2));
        float dY = (float) (Math.PI * (doX - dx) / (render.screenSize * 2f * render.Scale2));
        m.RotateX(dX);
        m.RotateY(dY);
        screen.repaint();
        // Moving the origin on every event makes each rotation incremental rather than measured
        // from the press.
        doX = e.getX();
        doY = e.getY();
    }

    public void mouseMoved(MouseEvent e) {
    }

    // Keyabord Event
    public synchronized void keyPressed(KeyEvent e) {
        int key = e.getKeyCode();
        // The arrow keys rotate by 0.05 radians; the method is synchronized like Rotate because it
        // changes m.
        if (key == KeyEvent.VK_RIGHT || key == KeyEvent.VK_KP_RIGHT) {
            m.RotateY( -0.05);
            screen.repaint();
        }
        else if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_KP_LEFT) {
            m.RotateY(0.05);
            screen.repaint();
        }
        else if (key == KeyEvent.VK_DOWN || key == KeyEvent.VK_KP_DOWN) {
            m.RotateX(0.05);
            screen.repaint();
        }
        else if (key == KeyEvent.VK_UP || key == KeyEvent.VK_KP_UP) {
            m.RotateX( -0.05);
            screen.repaint();
        }
    }

    public void keyTyped(KeyEvent e) {
        char ch = e.getKeyChar();
        switch (ch) {
            case '+':
                // '+' and '=' both zoom in by a factor of 1.111 and '-' zooms out by 0.9, so one
                // of each leaves Scale2 at 0.9999.
                render.Scale2 *= 1.111f;
                screen.repaint();
                break;
            case '=':
                render.Scale2 *= 1.111f;
                screen.repaint();
                break;
            case '-':
                render.Scale2 *= 0.9f;
                screen.repaint();
                break;
            case 'm':
                // Cycles 0, 1, 2, 3, 0 and ticks the matching checkbox; the checkbox group unticks
                // the others.
                MODE++;
                if (MODE > 3) {
                    MODE = 0;
                }
                mode[MODE].setState(true);
                screen.repaint();
                break;
            case 'i':
                // Toggles bit 1 and sets option[0] to match; 'a' below does the same for bit 2 and
                // option[1].
                if ( (Option & 1) == 0) {
                    Option = Option + 1;
                    option[0].setState(true);
                }
                else {
                    Option = Option - 1;
                    option[0].setState(false);
                }
                screen.repaint();
                break;
            case 'a':
                if ( (Option & 2) == 0) {
                    Option = Option + 2;
                    option[1].setState(true);
                }
                else {
                    Option = Option - 2;
                    option[1].setState(false);
                }
                screen.repaint();
                break;
            case ' ':
                // Space stops a running thread, or else starts a new one and selects the choice
                // entry for the current Rtype; an older loop still waiting ends because it is no
                // longer the current thread.
                if (thread != null) {
                    runFlag = false;
                    thread = null;
                    choice.select(0);
                }
                else {
                    if (Rtype == 'r') {
                        choice.select(1);
                    }
                    else if (Rtype == 'x') {
                        choice.select(2);
                    }
                    else if (Rtype == 'y') {
                        choice.select(3);
                    }
                    else if (Rtype == 'z') {
                        choice.select(4);
                    }
                    runFlag = true;
                    thread = new Thread(this);
                    if (thread != null) {
                        thread.start();
                    }
                }
                break;
            case 'r':
                Rtype = 'r';
                choice.select(1);
                // The letters r, x, y and z set the rotation kind and start a thread only if none
                // is running.
                threadStart();
                break;
            case 'x':
                Rtype = 'x';
                choice.select(2);
                threadStart();
                break;
            case 'y':
                Rtype = 'y';
                choice.select(3);
                threadStart();
                break;
            case 'z':
                Rtype = 'z';
                choice.select(4);
                threadStart();
                break;
        }
    }

    public void keyReleased(KeyEvent e) {
        // Enter resets the view when the key is released.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            Replot();
            screen.repaint();
        }
    }

    /** 各コンポーネントごとの動作を記述 */
    public void itemStateChanged(ItemEvent e) {
        if (e.getItemSelectable() == choice) {
            // Index 0 stops the loop; indices 1 to 4 pick 'r', 'x', 'y' or 'z' and start a thread
            // only if none is running.
            int h = choice.getSelectedIndex();
            if (h == 0) {
                runFlag = false;
                thread = null;
            }
            else if (h == 1) {
                Rtype = 'r';
            }
            else if (h == 2) {
                Rtype = 'x';
            }
            else if (h == 3) {
                Rtype = 'y';
            }
            else if (h == 4) {
                Rtype = 'z';
            }
            if (h > 0) {
                threadStart();
            }
            return;
        }
        for (int i = 0; i < mode.length; i++) {
            if (e.getItemSelectable() == mode[i]) {
                MODE = i;
                screen.repaint();
                return;
            }
        }
        for (int i = 0; i < option.length; i++) {
            if (e.getItemSelectable() == option[i]) {
                // Flips the bit for option[i] instead of reading the checkbox state, so Option
                // changes with each click.
                int bit = 1 << i;
                if ( (Option & bit) == 0) {
                    Option = Option + bit;
                }
                else {
                    Option = Option - bit;
                }
                screen.repaint();
                return;
            }
        }
        if (e.getItemSelectable() == mouse) {
            int h = mouse.getSelectedIndex();
            // Normal disables face picking (-1); Angle arms it (0) to wait for the first face.
            if (h == 0) {
                selectedFace[0] = -1;
            }
            else if (h == 1) {
                selectedFace[0] = 0;
                status.setText("select a face");
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        // The action commands are the button labels "+", "-" and "Replot"; every action, matched
        // or not, ends in a repaint.
        if (e.getActionCommand().equals("+")) {
            render.Scale2 *= 1.111f;
        }
        else if (e.getActionCommand().equals("-")) {
            render.Scale2 *= 0.9f;
        }
        else if (e.getActionCommand().equals("Replot")) {
            Replot();
        }
        screen.repaint();
    }

    /** 2つの面の角度を求めます */
    private float calcAngle() {
        // Returns the arc cosine of the dot product of the two faces' n vectors, in degrees: a
        // product of 0 gives 90 and 0.5 gives 60. The IDs are unpacked as in mouseClicked.
        return (float) (Math.acos(C[selectedFace[1] >> 16].face[selectedFace[1] & 0xFFFF].n.DotProduct(C[selectedFace[2] >> 16].face[selectedFace[2] & 0xFFFF].n)) / Math.PI * 180.0);
    }

    /** * 面の形を算出します */
    private double[][][] CreateFace() {
        // This initial matrix is replaced by TransformCrystal's result for each crystal.
        Matrix m2 = new Matrix(); // 面の変換を行うmatrix.
        String str1;
        //Number of Crystal
        int nofC;
        // Counts crystal1, crystal2 and so on until one is missing; with crystal1 and crystal2
        // present the loop ends at nofC = 3, giving two crystals.
        for (nofC = 1; (str1 = getParameter("crystal" + nofC)) != null; nofC++) {
        }
        C = new Crystal[nofC - 1];
        //座標(x,y,z)を格納するための空間を設ける.
        double[][][] point = new double[nofC - 1][][];
        //Each Crystal
        for (int i = 1; i <= C.length; i++) {
            // Forms, which get symmetry applied, are read before plain faces, and _Symmetry keeps
            // one flag per entry in the same order as _facet and _color.
            Vector _facet = new Vector();
            Vector<Integer> _color = new Vector<Integer> ();
            Vector<Boolean> _Symmetry = new Vector<Boolean> ();
            //form
            int j = 1; //Form Index
            while ( (str1 = getParameter("form" + i + "-" + j)) != null) {
                getFace(str1, _facet, _color);
                _Symmetry.addElement(new Boolean(true));
                j++;
            }
            //other face
            j = 1;
            while ( (str1 = getParameter("face" + i + "-" + j)) != null) {
                getFace(str1, _facet, _color);
                _Symmetry.addElement(new Boolean(false));
                j++;
            }
            //変換行列の生成.
            m2 = TransformCrystal(i, _facet, _color, _Symmetry);
            //面を構成する座標(x,y,z)を求める.
            point[i - 1] = new double[C[i - 1].face.length][4];
            // TransformCrystal sets ID only for a crystal without its own cell, so this branch
            // handles crystals whose points come from their own hkl values and origin offset.
            if (C[i - 1].ID == -1) {
                // Origin
                double[] origin = {
                    0, 0, 0, 0};
                //原点オフセットの取得
                if ( (str1 = getParameter("offset" + i)) != null) {
                    StringTokenizer st = new StringTokenizer(str1, ", ");
                    // offset takes four values: x, y and z are transformed by m2, and the fourth
                    // is copied in after the transform so it is not altered.
                    origin[0] = Double.parseDouble(st.nextToken());
                    origin[1] = Double.parseDouble(st.nextToken());
                    origin[2] = Double.parseDouble(st.nextToken());
                    origin = m2.TransformFace(origin); //originの変換
                    origin[3] = Double.parseDouble(st.nextToken());
                }
                //各面の変換
                for (j = 0; j < point[i - 1].length; j++) {
                    // Each face point comes from its hkl and the origin through m2; m2 is then
                    // turned into the lattice matrix from which the crystal axes are set.
                    point[i - 1][j] = m2.TransformFace(C[i - 1].face[j].hkl, origin);
                }
                //結晶格子の生成.
                m2.ToCrystalLattice(C[i - 1].cell);
                C[i - 1].setaxes(m2);
            }
            else {
                // A crystal without its own cell maps its base crystal's points, axes and cleavage
                // through its own twin matrix. The base must come earlier in the parameters, since
                // point[base] and C[base] are filled in order.
                int base = C[i - 1].ID;
                for (j = 0; j < point[i - 1].length; j++) {
                    point[i - 1][j] = m2.TransformFace(point[base][j]);
                }
                for (j = 0; j < C[i - 1].axis.length; j++) {
                    C[i - 1].axis[j] = m2.Transform(C[base].axis[j]);
                }
                if (C[base].cleavage != null) {
                    C[i - 1].cleavage = new Vector3p[C[base].cleavage.length];
                    for (j = 0; j < C[base].cleavage.length; j++) {
                        C[i - 1].cleavage[j] = m2.Transform(C[base].cleavage[j]);
                    }
                }
            }
            //劈開の読み込み
            if (C[i - 1].ID == -1) {
                // Cleavage is read only for crystals whose ID is -1, and the face lists are reused
                // as scratch lists.
                _facet.clear();
                _color.clear();
                j = 1;
                // Each cleavageN-j holds x, y, z and r, g, b; for example "0, 0, 1, 255, 128, 0"
                // gives the direction (0, 0, 1) and the color 0xFF8000.
                while ( (str1 = getParameter("cleavage" + i + "-" + j)) != null) {
                    String[] attr = new String[6];
                    StringTokenizer st = new StringTokenizer(str1, ", ");
                    for (int k = 0; k < 6; k++) {
                        attr[k] = st.nextToken();
                    }
                    float x = Float.parseFloat(attr[0]);
                    float y = Float.parseFloat(attr[1]);
                    float z = Float.parseFloat(attr[2]);
                    int col = (Integer.parseInt(attr[3]) << 16) | (Integer.parseInt(attr[4]) << 8) | Integer.parseInt(attr[5]);
                    _facet.addElement(new Vector3p(x, y, z));
                    _color.addElement(new Integer(col));
                    j++;
                }
                // Set even when no cleavage parameter exists, giving empty arrays.
                C[i - 1].cleavage = new Vector3p[_facet.size()];
                C[i - 1].clColor = new int[_facet.size()];
                _facet.copyInto(C[i - 1].cleavage);
                for (j = 0; j < _facet.size(); j++) {
                    C[i - 1].clColor[j] = _color.get(j).intValue();
                }
            }
        }
        return point;
    }

    /** strから面をfaceとcolorに読み取る */
    private void getFace(String str, Vector<float[]> face, Vector<Integer> color) {
        // Needs seven tokens separated by commas or spaces: h, k, l, a fourth value, and r, g, b.
        // Fewer tokens throw from nextToken, and non-numbers throw from the parse calls.
        String[] attr = new String[7];
        float[] f = new float[4];
        StringTokenizer st = new StringTokenizer(str, ", ");
        for (int i = 0; i < 7; i++) {
            attr[i] = st.nextToken();
        }
        f[0] = Float.parseFloat(attr[0]);
        f[1] = Float.parseFloat(attr[1]);
        f[2] = Float.parseFloat(attr[2]);
        f[3] = Float.parseFloat(attr[3]);
        // Packs the color as 0xRRGGBB; "1,0,0,1.5,255,0,0" yields f = {1, 0, 0, 1.5} and 0xFF0000.
        // A component above 255 spills into the next byte.
        int col = (Integer.parseInt(attr[4]) << 16) | (Integer.parseInt(attr[5]) << 8) | Integer.parseInt(attr[6]);
        face.addElement(f);
        color.addElement(new Integer(col));
    }

    /** 結晶の変換行列を計算します.
     * @param i ... i番目の結晶へアクセス
     * @param face ... 基となる面
     * @param color ... 面の色
     * @param isSymmetry ... 対称操作を適用する面ですか? */
    private Matrix TransformCrystal(int i, Vector<float[]> face, Vector<Integer> color, Vector<Boolean> isSymmetry) {
        // m ends as a mirror, a 180-degree rotation or the plain reciprocal matrix, depending on
        // the twin rule.
        Matrix m = new Matrix();
        double[] z = new double[3];
        String[] attr = new String[5];
        String tag, str;
        tag = "crystal" + i;
        str = getParameter(tag);
        // crystalN must have five tokens: a direction z given as three numbers, a twin rule, and a
        // one-based base crystal number, which is parsed only when no cellN exists.
        StringTokenizer st = new StringTokenizer(str, ", ");
        for (int k = 0; k < 5; k++) {
            attr[k] = st.nextToken();
        }
        z[0] = Float.parseFloat(attr[0]);
        z[1] = Float.parseFloat(attr[1]);
        z[2] = Float.parseFloat(attr[2]);
        // Does this crystal have its own cell?
        if ( (str = getParameter("cell" + i)) != null) {
            // With its own cell, the crystal gets six cell values, its forms, colors and symmetry
            // flags, a body color and the expanded face list.
            C[i - 1] = new Crystal(face.size());
            StringTokenizer st2 = new StringTokenizer(str, ", ");
            for (int l = 0; l < 6; l++) {
                C[i - 1].cell[l] = Double.parseDouble(st2.nextToken());
            }
            face.copyInto(C[i - 1].form);
            for (int l = 0; l < C[i - 1].color.length; l++) {
                C[i - 1].color[l] = color.get(l).intValue();
                C[i - 1].symmetryOP[l] = isSymmetry.get(l).booleanValue();
            }
            // PolyColor is r, g, b packed like the face colors; without it the body is white.
            if ( (str = getParameter("PolyColor" + i)) != null) {
                StringTokenizer st3 = new StringTokenizer(str, ", ");
                int r = Integer.parseInt(st3.nextToken());
                int g = Integer.parseInt(st3.nextToken());
                int b = Integer.parseInt(st3.nextToken());
                //xrgb形式で着色
                C[i - 1].DiffuseColor = (r << 16) | (g << 8) | b;
            }
            else {
                // white
                C[i - 1].DiffuseColor = 0xFFFFFF;
            }
            // Without a PointGroup parameter, the symbol "1" is passed on to Symmetry.getSymmetry.
            if ( (str = getParameter("PointGroup" + i)) == null) {
                str = "1";
            }
            SymmetryOP(C[i - 1], str);
        }
        else {
            // Without a cell, the crystal is a twin of crystal attr[4]; it shares the base's cell,
            // form, color, symmetryOP and hkl arrays by reference, so a change to one shows in
            // both.
            int index = Integer.parseInt(attr[4]) - 1;
            C[i - 1] = new Crystal(C[index].form.length);
            C[i - 1].ID = index;
            C[i - 1].cell = C[index].cell;
            C[i - 1].form = C[index].form;
            C[i - 1].color = C[index].color;
            C[i - 1].DiffuseColor = C[index].DiffuseColor;
            C[i - 1].symmetryOP = C[index].symmetryOP;
            C[i - 1].createFace(C[index].face.length);
            for (int l = 0; l < C[index].face.length; l++) {
                C[i - 1].face[l].hkl = C[index].face[l].hkl;
                C[i - 1].face[l].index = C[index].face[l].index;
                C[i - 1].face[l].form_ID = C[index].face[l].form_ID;
            }
        }
        // Twin Rules
        if (attr[3].equals("mirror")) {
            m.ToReciprocal(C[i - 1].cell);
            double[] z2 = m.Transform(z);
            m.Initialize();
            m.Mirror(z2);
        }
        else if (attr[3].equals("rotate")) {
            m.ToCrystalLattice(C[i - 1].cell);
            double[] z2 = m.Transform(z);
            m.Initialize();
            m.Rotate180(z2);
        }
        else {
            m.ToReciprocal(C[i - 1].cell);
        }
        return m;
    }

    /** 表示モードと光源のデータを設定します. */
    private void setScene() {
        // Without parameters, the lights default to a white directional light, an ambient level of
        // 0.2 and a direction given as (0.5, 0.5, 1).
        float[] light = new float[3]; // Parallel Light
        float[] ambient = new float[3]; // Ambient Light
        Vector3p lightDirection = new Vector3p();

        // Display Mode
        String str;
        // Mode and Option from the parameters replace the 0 defaults; both are parsed as plain
        // integers.
        if ( (str = getParameter("Mode")) != null) {
            MODE = Integer.parseInt(str);
        }
        if ( (str = getParameter("Option")) != null) {
            Option = Integer.parseInt(str);
        }

        //Parallel Light
        if ( (str = getParameter("DirectionalLight")) != null) {
            StringTokenizer st1 = new StringTokenizer(str, ", ");
            light[0] = Float.parseFloat(st1.nextToken());
            light[1] = Float.parseFloat(st1.nextToken());
            light[2] = Float.parseFloat(st1.nextToken());
        }
        else {
            light[0] = 1.0f;
            light[1] = 1.0f;
            light[2] = 1.0f;
        }

        //Ambient Light
        if ( (str = getParameter("AmbientLight")) != null) {
            StringTokenizer st2 = new StringTokenizer(str, ", ");
            ambient[0] = Float.parseFloat(st2.nextToken());
            ambient[1] = Float.parseFloat(st2.nextToken());
            ambient[2] = Float.parseFloat(st2.nextToken());
        }
        else {
            ambient[0] = 0.2f;
            ambient[1] = 0.2f;
            ambient[2] = 0.2f;
        }

        //Light Direction
        if ( (str = getParameter("LightDirection")) != null) {
            StringTokenizer st = new StringTokenizer(str, ", ");
            // The given direction is stored negated, so the default -0.5, -0.5, -1 matches a given
            // 0.5, 0.5, 1.
            lightDirection.x = -Float.parseFloat(st.nextToken());
            lightDirection.y = -Float.parseFloat(st.nextToken());
            lightDirection.z = -Float.parseFloat(st.nextToken());
        }
        else {
            // default
            lightDirection.x = -0.5f;
            lightDirection.y = -0.5f;
            lightDirection.z = -1.0f;
        }
        render.setScene(light, ambient, lightDirection);
    }

    /**
     * Expands each symmetry-flagged form into its equivalent faces, keeps unflagged forms as
     * given, then rebuilds C2's faces; form_ID records the index of the form each face came from.
     */
    private final static void SymmetryOP(Crystal C2, String str) {
        Vector<float[]> newform = new Vector<float[]> ();
        Vector<Integer> color = new Vector<Integer> ();
        // Each operation is nine integers, a 3 by 3 matrix read row by row.
        int[][] sym = Symmetry.getSymmetry(str);
        for (int i = 0; i < C2.form.length; i++) {
            if (C2.symmetryOP[i]) {
                //Symmetry Operation
                for (int j = 0; j < sym.length; j++) {
                    float[] h = new float[4];
                    // For example, the operation {0,1,0, 1,0,0, 0,0,1} maps (1,2,3) to (2,1,3),
                    // since h[0] = 1*0 + 2*1 + 3*0 = 2.
                    h[0] = C2.form[i][0] * sym[j][0] + C2.form[i][1] * sym[j][1] + C2.form[i][2] * sym[j][2];
                    h[1] = C2.form[i][0] * sym[j][3] + C2.form[i][1] * sym[j][4] + C2.form[i][2] * sym[j][5];
                    h[2] = C2.form[i][0] * sym[j][6] + C2.form[i][1] * sym[j][7] + C2.form[i][2] * sym[j][8];
                    // The fourth value is carried over unchanged.
                    h[3] = C2.form[i][3];
                    boolean append = true;
                    //すでに同じ面があったら?
                    float[][] f = new float[newform.size()][4];
                    // A snapshot of the current list is compared exactly on h, k and l.
                    newform.copyInto(f);
                    // For a repeated direction the face with the smaller fourth value wins: either
                    // the older one is removed and the new one appended, or the new one is
                    // dropped. The loop breaks at once, so indices stay valid after a removal.
                    for (int h2 = 0; h2 < newform.size(); h2++) {
                        //同じ向きだったら?
                        if (h[0] == f[h2][0] && h[1] == f[h2][1] && h[2] == f[h2][2]) {
                            //距離がちかかったら?
                            if (h[3] < f[h2][3]) {
                                //古い方を抹消
                                newform.removeElementAt(h2);
                                color.removeElementAt(h2);
                                append = true;
                            }
                            else {
                                append = false;
                            }
                            break;
                        }
                    }
                    if (append) {
                        newform.addElement(h);
                        color.addElement(new Integer(i));
                    }
                }
            }
            else {
                // Unflagged forms are appended without checking for duplicates.
                newform.addElement(C2.form[i]);
                color.addElement(new Integer(i));
            }
        }
        //面の作成
        C2.createFace(newform.size());
        for (int h2 = 0; h2 < newform.size(); h2++) {
            C2.face[h2].hkl = newform.get(h2);
            C2.face[h2].form_ID = color.get(h2).intValue();
            // index is the label drawn for the face, made of the integer parts of h, k and l
            // joined by spaces, for example "1 -1 0".
            C2.face[h2].index = (int) C2.face[h2].hkl[0] + " " + (int) C2.face[h2].hkl[1] + " " + (int) C2.face[h2].hkl[2];
        }
    }

    /**
     * Canvas that renders a frame in update and copies it to the screen in paint; it reaches the
     * applet's fields through outer.
     */
    public static class Screen extends Canvas {
        float fps;
        int count;
        long time;
        private final CMApplet outer;

        private Screen(CMApplet applet) {
            outer = applet;
            fps = 0;
            // Starting at 59 makes the first FrameRate call report at once.
            count = 59;
            time = System.currentTimeMillis();
        }

        public void paint(Graphics g) {
            // Only copies the finished image, then tells the animation thread that a frame was
            // shown.
            g.drawImage(outer.offimage, 0, 0, this);
            setPainted(true);
        }

        /**
         * Replaces the default clear-then-paint and renders a new frame into the buffers first.
         */
        public void update(Graphics g) {
            Dimension vDim = getSize();
            int w = vDim.width;
            int h = vDim.height;
            // On a size change every buffer is rebuilt and Render is given the new pixel array, so
            // render, ms and memoryImage keep sharing one array.
            if (w != outer.SCREENW || h != outer.SCREENH) {
                //バックバッファ作り直し
                outer.SCREENW = w;
                outer.SCREENH = h;
                //オフイメ作り直し
                outer.offimage = createImage(outer.SCREENW, outer.SCREENH);
                outer.back = outer.offimage.getGraphics();
                //メモリ作り直し
                int[] vPix = new int[outer.SCREENW * outer.SCREENH];
                outer.ms = new java.awt.image.MemoryImageSource(outer.SCREENW, outer.SCREENH, vPix, 0, outer.SCREENW);
                outer.ms.setAnimated(true);
                outer.ms.setFullBufferUpdates(true);
                outer.memoryImage = createImage(outer.ms);
                //Zバッファ作り直し
                outer.render.setSize(outer.SCREENW, outer.SCREENH, vPix);

                // Recomputes screenSize the same way init does.
                if (outer.SCREENW > outer.SCREENH) {
                    outer.HorW = true;
                    outer.render.screenSize = outer.SCREENH / 2 - 5;
                }
                else {
                    outer.HorW = false;
                    outer.render.screenSize = outer.SCREENW / 2 - 5;
                }
            }
            MainLoop();
            FrameRate(outer.back);
            paint(g);
        }

        /**
         * Synchronized on the canvas, the same monitor that waitPainted and stop use.
         */
        private synchronized void setPainted(boolean a) {
            outer.Painted = a;
            notifyAll();
        }

        synchronized void waitPainted() {
            // Loops to ignore spurious wakeups and returns once a paint happens or runFlag goes
            // false; Painted is cleared on exit, so the next frame waits again.
            while (outer.Painted == false && outer.runFlag) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
            outer.Painted = false;
        }

        public void MainLoop() {
            // Clears Render, copies the matrix, draws all crystals and pushes the pixels to
            // memoryImage before anything is drawn on top.
            outer.render.Clear();
            // The matrix is copied under the lock that the animation thread rotates it under.
            synchronized (outer) {
                outer.render.SetTransform(outer.m);
            }
            outer.render.DrawIndexedPrimitive(outer.C, outer.MODE, outer.Option);
            outer.ms.newPixels();
            //Offimageへ転送
            outer.back.drawImage(outer.memoryImage, 0, 0, null);
            //Axes
            Vector3p ax = outer.C[0].TL_ax[1].scale(32f, 32, outer.SCREENH - 32, 0);
            // Axis labels a, b and c are drawn in red, green and blue at points that scale derives
            // from C[0]'s TL_ax entries 1 to 3, with 32 and (32, SCREENH - 32) as arguments; they
            // are drawn whatever Option holds.
            outer.back.setColor(Color.red);
            outer.back.drawString("a", (int) ax.x, (int) ax.y);
            ax = outer.C[0].TL_ax[2].scale(32f, 32, outer.SCREENH - 32, 0);
            outer.back.setColor(Color.green);
            outer.back.drawString("b", (int) ax.x, (int) ax.y);
            ax = outer.C[0].TL_ax[3].scale(32f, 32, outer.SCREENH - 32, 0);
            outer.back.setColor(Color.blue);
            outer.back.drawString("c", (int) ax.x, (int) ax.y);
            //FaceIndex
            if ( (outer.Option & 1) == 0) {
                return;
            }
            // Face labels need Option bit 1 and each face's show_ID.
            FontMetrics fm = outer.back.getFontMetrics();
            for (int i = 0; i < outer.C.length; i++) {
                for (int j = 0; j < outer.C[i].face.length; j++) {
                    if (outer.C[i].face[j].show_ID) {
                        // Each label is centered on ID_x by half its width; a black copy one pixel
                        // right and down, under the yellow one, gives it a shadow.
                        int yure = fm.stringWidth(outer.C[i].face[j].index);
                        outer.back.setColor(Color.black);
                        outer.back.drawString(outer.C[i].face[j].index, outer.C[i].face[j].ID_x + 1 - (yure / 2), outer.C[i].face[j].ID_y + 7);
                        outer.back.setColor(Color.yellow);
                        outer.back.drawString(outer.C[i].face[j].index, outer.C[i].face[j].ID_x - (yure / 2), outer.C[i].face[j].ID_y + 6);
                    }
                }
            }
        }

        //フレーム数を算出
        public void FrameRate(Graphics g) {
            // Every 60 frames, fps is 1000 divided by the whole milliseconds per frame: 60 frames
            // in 1200 ms give 20 ms per frame and 50 fps.
            count++;
            if (count == 60) {
                fps = (float) 1000 / (long) ( (System.currentTimeMillis() - time) / count);
                time = System.currentTimeMillis();
                count = 0;
                String s = "FPS : " + fps;
                // The result replaces the status text, including any face info shown there.
                outer.status.setText(s);
                outer.status.setSize(outer.status.getPreferredSize());
            }
        }
    }
}
