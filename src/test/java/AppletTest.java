/*
 * Runs the CMApplet, PPApplet and test applets inside one AWT frame, each given a stub that serves
 * parameters from name/value pairs and the working directory as its document and code base. A
 * JUnit rule runs every test body on the AWT event thread and rethrows its failure on the test
 * thread. host sizes and shows the applet, then calls init and validate; start is called only by
 * the tests that need it. The tests then call the applets' listener methods with synthetic events
 * and read back the per-pixel face buffer, status text and public fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/** Runs the applets as their host does: a stub hands in the parameters and the project root as document base. */
public class AppletTest {
    /**
     * Name/value pairs for a cubic cell in m-3m with two forms, {1 0 0} and {1 1 1}; the test
     * below expects 6 + 8 = 14 faces from them.
     */
    static final String[] CUBE = { "crystal1", "0 0 1 none 1", "cell1", "1 1 1 90 90 90", "PointGroup1", "m-3m",
        "form1-1", "1 0 0 1 100 200 100", "form1-2", "1 1 1 1.5 200 100 100", "Option", "1" };

    /**
     * JUnit makes a new instance for each test, so each test has its own frame; tests that host a
     * second applet remove the first one before doing so.
     */
    Frame frame = new Frame();

    /** Each test runs on the event thread, as the host's calls do, so no paint of the window's own comes between its steps. */
    @Rule
    public TestRule onEventThread = (base, description) -> new Statement() {
        // The Statement is replaced by one that hands the whole test body to the event queue and
        // waits for it to finish.
        public void evaluate() throws Throwable {
            // A one-element array lets the lambda pass back whatever the body threw, since a local
            // captured by a lambda cannot be reassigned.
            final Throwable[] thrown = new Throwable[1];
            EventQueue.invokeAndWait(() -> {
                try {
                    // base.evaluate throws Throwable, which a Runnable cannot throw, so the
                    // failure is caught here instead of escaping on the event thread.
                    base.evaluate();
                }
                catch (Throwable t) {
                    thrown[0] = t;
                }
            });
            // Rethrowing the original Throwable keeps an AssertionError as it is, so JUnit reports
            // a failed check as a failure.
            if (thrown[0] != null) {
                throw thrown[0];
            }
        }
    };

    @After
    public void close() {
        // Releases the frame's native window after each test, whether the test passed or failed.
        frame.dispose();
    }

    <T extends Applet> T host(final T applet, int w, int h, String... param) {
        // Parameters come in pairs, so an odd count throws ArrayIndexOutOfBoundsException; a name
        // given twice keeps its later value.
        final HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < param.length; i += 2) {
            map.put(param[i], param[i + 1]);
        }
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() {
                try {
                    // The current directory as a file URL, so relative parameters such as
                    // examples/sample.pat resolve against the directory the tests run from.
                    return new File("").getAbsoluteFile().toURI().toURL();
                }
                catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }
            public URL getCodeBase() { return getDocumentBase(); }
            public String getParameter(String name) { return map.get(name); }
            // Applets in these tests get no context; any use of it sees null.
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        // With no layout manager the applet keeps exactly the w by h bounds set below; the frame
        // is made 50 by 80 pixels larger to leave room around it.
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, w, h);
        frame.setSize(w + 50, h + 80);
        frame.setVisible(true);
        // init runs only after the frame is visible; start is left to the tests.
        applet.init();
        applet.validate();
        return applet;
    }

    /** Draws one frame of the CMApplet screen, as a repaint does. */
    static void render(CMApplet a) {
        // Drawing into a fresh off-screen image of the screen's size renders one frame without
        // waiting for a repaint from the window system.
        a.screen.update(new BufferedImage(a.screen.getWidth(), a.screen.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    @Test
    public void testAppletSaysItRuns() {
        // The applet's start output is captured, and the finally block restores System.out even if
        // start throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            host(new test(), 100, 100).start();
        }
        finally {
            System.setOut(out);
        }
        assertEquals("Test applet is successfully running!", buf.toString().trim());
    }

    @Test
    public void cubeFormsExpandedByPointGroupAndDrawn() {
        // Under m-3m, {1 0 0} gives 6 faces and {1 1 1} gives 8, so 14 in all.
        CMApplet a = host(new CMApplet(), 500, 400, CUBE);
        assertEquals(14, a.C[0].face.length);
        render(a);
        HashSet<Integer> forms = new HashSet<Integer>();
        // fbuf holds one entry per pixel: negative where no face is drawn, otherwise an id whose
        // low 16 bits index the face.
        for (int id : a.render.fbuf) {
            if (id >= 0) {
                forms.add(a.C[0].face[id & 0xFFFF].form_ID);
            }
        }
        // Both forms must show on screen, and the panel must follow the Option and default Mode
        // parameters.
        assertEquals(2, forms.size());
        assertTrue(a.status.getText().startsWith("FPS : "));
        assertTrue("panel follows Mode and Option", a.mode[0].getState() && a.option[0].getState() && !a.option[1].getState());

        frame.remove(a);
        // Under 6/mmm on hexagonal axes, {1 0 0} gives 6 prism faces and {0 0 1} gives 2, so the
        // asserted 8.
        CMApplet hex = host(new CMApplet(), 500, 400, "crystal1", "0 0 1 none 1", "cell1", "1 1 1.5 90 90 120",
            "PointGroup1", "6/mmm", "form1-1", "1 0 0 1 100 200 100", "form1-2", "0 0 1 1.5 200 100 100", "Mode", "1");
        assertEquals(8, hex.C[0].face.length);
        assertTrue(hex.mode[1].getState() && !hex.option[0].getState());

        // Vertices met by several plane triples, which round to floats one bit apart.
        frame.remove(hex);
        // Under m-3m, {-1 1 1} gives 8 faces and {2 1 2} gives 24, so 32 must remain even where
        // several planes meet at one vertex.
        CMApplet tri = host(new CMApplet(), 500, 400, "crystal1", "0 0 1 none 1", "cell1", "1 1 1 90 90 90",
            "PointGroup1", "m-3m", "form1-1", "-1 1 1 0.8 100 200 100", "form1-2", "2 1 2 0.9 200 100 100");
        assertEquals(32, tri.C[0].face.length);
    }

    @Test
    public void angleBetweenTwoPressedFaces() {
        CMApplet a = host(new CMApplet(), 500, 400, CUBE);
        render(a);
        // Selecting a Choice item in code fires no ItemEvent in AWT, so the event is then
        // delivered by hand.
        a.mouse.select(1);
        a.itemStateChanged(new ItemEvent(a.mouse, ItemEvent.ITEM_STATE_CHANGED, "Angle", ItemEvent.SELECTED));
        // A visible cube face and a visible octahedron face next to it: the angle of (1 0 0) and (1 1 1).
        int cube = -1, octa = -1;
        // Keeps the last pixel's face of form 0; the next loop looks for a form-1 face whose
        // normal has a positive dot product with it, so on the same side.
        for (int id : a.render.fbuf) {
            if (id >= 0 && a.C[0].face[id].form_ID == 0) {
                cube = id;
            }
        }
        for (int id : a.render.fbuf) {
            if (id >= 0 && a.C[0].face[id].form_ID == 1 && a.C[0].face[id].n.DotProduct(a.C[0].face[cube].n) > 0) {
                octa = id;
            }
        }
        click(a, cube);
        assertTrue(a.status.getText().endsWith("; Select another face"));
        click(a, octa);
        String text = a.status.getText();
        // The angle between (1 0 0) and (1 1 1) is arccos(1/sqrt 3) = 54.7356 degrees, read from
        // the text after the status line's last semicolon.
        assertEquals(54.7356, Double.parseDouble(text.substring(text.lastIndexOf(';') + 1)), 1e-3);
    }

    static void click(CMApplet a, int face) {
        // Scans to the first pixel showing the face; if the face is not drawn, the scan runs off
        // the buffer and throws.
        int p = 0;
        while (a.render.fbuf[p] != face) {
            p++;
        }
        // The buffer is row-major with SCREENW pixels per row, so index p is at x = p % SCREENW, y
        // = p / SCREENW.
        MouseEvent e = new MouseEvent(a.screen, MouseEvent.MOUSE_PRESSED, 0, 0, p % a.SCREENW, p / a.SCREENW, 1, false);
        // Press and click are sent in that order, as the window system delivers them.
        a.mousePressed(e);
        a.mouseClicked(e);
    }

    static void type(CMApplet a, char ch) {
        // AWT requires KEY_TYPED events to carry VK_UNDEFINED as key code, with the character
        // itself in keyChar.
        a.keyTyped(new KeyEvent(a, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
    }

    @Test
    public void keysDriveEverythingWithPanelAndStatusHidden() {
        // CUBE is copied and panel 0 and status 0 are appended.
        String[] param = new String[CUBE.length + 4];
        System.arraycopy(CUBE, 0, param, 0, CUBE.length);
        System.arraycopy(new String[] { "panel", "0", "status", "0" }, 0, param, CUBE.length, 4);
        CMApplet a = host(new CMApplet(), 400, 300, param);
        render(a);
        int drawn = 0;
        for (int id : a.render.fbuf) {
            drawn += id >= 0 ? 1 : 0;
        }
        // With no panel or status line, the crystal must cover more than a fifth of the pixels.
        assertTrue("crystal fills the screen", drawn > a.render.fbuf.length / 5);

        // Each 'm' advances MODE by one, wrapping from 3 back to 0, so four presses give 1, 2, 3,
        // 0.
        for (int i = 1; i <= 4; i++) {
            type(a, 'm');
            assertEquals(i % 4, a.MODE);
        }
        type(a, 'i');
        type(a, 'a');
        assertEquals(2, a.Option);
        // start must come first so that a thread exists; each space then toggles it, null after
        // the first and non-null after the second.
        a.start();
        type(a, ' ');
        assertNull(a.thread);
        type(a, ' ');
        assertNotNull(a.thread);
        // After a third space, 'x' both sets Rtype and leaves a thread running; stop ends it so it
        // does not outlive the test.
        type(a, ' ');
        type(a, 'x');
        assertEquals('x', a.Rtype);
        assertNotNull(a.thread);
        a.stop();
    }

    @Test
    public void powderPatternReadAndDrawnOnFirstExpose() {
        PPApplet a = host(new PPApplet(), 800, 500, "data", "examples/sample.pat");
        // The example pattern has 301 data points and 7 peaks in its first phase, the seventh
        // indexed 2 2 0.
        assertEquals("data point: 301", a.status.getText());
        assertEquals(7, a.peakPosition[0].length);
        assertEquals("2 2 0", a.indexes[0][6][0] + " " + a.indexes[0][6][1] + " " + a.indexes[0][6][2]);
        // Painting into an image and counting pure red pixels checks that the calculated curve was
        // drawn on the first paint.
        BufferedImage img = new BufferedImage(a.screen.getWidth(), a.screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        a.screen.paint(img.getGraphics());
        int red = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                red += (img.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
            }
        }
        assertTrue("I(calc) drawn", red > 100);
    }

    @Test
    public void intFileReadAsObservedOnly() throws IOException {
        PPApplet a = host(new PPApplet(), 800, 500, "data", "examples/sample.int");
        // The .int example gives 121 points and turns on only the observed curve.
        assertEquals("data point: 121", a.status.getText());
        assertTrue(a.obs && !a.calc && !a.diff);

        frame.remove(a);
        // A two-line data file after its header lines; the target directory must already exist for
        // this write to succeed.
        Files.write(Paths.get("target/general.int"), "GENERAL$$CLASS 1.0\nheader\n10.0 48.3\n10.5 38.1\n".getBytes());
        assertEquals("data point: 2", host(new PPApplet(), 800, 500, "data", "target/general.int").status.getText());
    }

    @Test
    public void missingDataFileLeavesPlotBlank() {
        PPApplet a = host(new PPApplet(), 800, 500, "data", "target/missing.pat");
        // Painting with no data must not throw, and no data is held.
        a.screen.paint(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertNull(a.originalData);
    }

    static void drag(PPApplet a, int x0, int y0, int x1, int y1) {
        // A drag is one press, one drag event to the end point, then a release there.
        a.mousePressed(new MouseEvent(a.screen, MouseEvent.MOUSE_PRESSED, 0, 0, x0, y0, 1, false));
        a.mouseDragged(new MouseEvent(a.screen, MouseEvent.MOUSE_DRAGGED, 0, 0, x1, y1, 0, false));
        a.mouseReleased(new MouseEvent(a.screen, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false));
    }

    @Test
    public void zoomDragOfZeroWidthOrHeightKeepsView() {
        PPApplet a = host(new PPApplet(), 800, 500, "data", "examples/sample.pat");
        // The plot is painted before zooming, so the drags act on the drawn view.
        a.screen.paint(a.screen.getGraphics());
        // A drag of zero width and then one of zero height must each leave scale 1 and offset 0;
        // only the diagonal drag zooms both axes.
        drag(a, 300, 100, 300, 300);
        drag(a, 300, 100, 500, 100);
        assertEquals("1.0 1.0 0 0", a.scaleX + " " + a.scaleY + " " + a.offsetX + " " + a.offsetY);
        drag(a, 200, 100, 400, 300);
        assertTrue(a.scaleX > 1 && a.scaleY > 1);
    }
}
