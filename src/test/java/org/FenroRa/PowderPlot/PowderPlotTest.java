/*
 * Drives PowderPlot windows as main does: constructing a PPWindow runs the window's event loop and
 * returns only after the display ends, so checks are first scheduled with timerExec and then run
 * inside that loop. status reads the first label of the window's third child, and mouse sends
 * button-1 events straight to the canvas listeners. The tests rely on closing the last window to
 * dispose the display, and close disposes it only when a test leaves it open.
 */
package org.FenroRa.PowderPlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/** Each test opens windows as PowderPlot.main does; its checks run inside the window's own event loop. */
public class PowderPlotTest {
    /**
     * Each test instance has its own PowderPlot and display.
     */
    PowderPlot plot = new PowderPlot();

    @After
    public void close() {
        if (!plot.display.isDisposed())
            plot.display.dispose();
    }

    static String status(Shell shell) {
        // Relies on child order: child 1 is the plot canvas, and child 2 is a composite whose
        // first child is the status label.
        return ((Label) ((Composite) shell.getChildren()[2]).getChildren()[0]).getText();
    }

    static void mouse(Canvas canvas, int type, int x, int y) {
        Event e = new Event();
        e.x = x;
        e.y = y;
        e.button = 1;
        canvas.notifyListeners(type, e);
    }

    /** Opens file in a window, as main does, runs check on it from inside its event loop, then closes it. */
    void openAndCheck(String file, final Consumer<Shell> check) {
        // The check waits 1.5 s so that the window is open and drawn, and the finally block closes
        // it even when a check fails, so the loop ends.
        plot.display.timerExec(1500, new Runnable() {
            public void run() {
                Shell shell = plot.display.getShells()[0];
                try {
                    check.accept(shell);
                } finally {
                    shell.dispose();
                }
            }
        });
        // Blocks until the event loop ends; the timer scheduled above runs from inside it.
        new PPWindow(plot, file);
    }

    @Test
    public void fileArgumentPlottedWithNoInputAndLastWindowEndsProgram() {
        openAndCheck("examples/sample.pat", shell -> {
            assertEquals("sample.pat - PowderPlot", shell.getText());
            assertEquals("data1.data point: 301", status(shell));
            Canvas canvas = (Canvas) shell.getChildren()[1];
            // Copies the canvas pixels into an image, then counts pure red through the palette,
            // whatever the image depth.
            Image img = new Image(plot.display, canvas.getSize().x, canvas.getSize().y);
            GC gc = new GC(canvas);
            gc.copyArea(img, 0, 0);
            gc.dispose();
            ImageData d = img.getImageData();
            int red = 0;
            for (int y = 0; y < d.height; y++)
                for (int x = 0; x < d.width; x++)
                    red += d.palette.getRGB(d.getPixel(x, y)).equals(new org.eclipse.swt.graphics.RGB(255, 0, 0)) ? 1 : 0;
            img.dispose();
            assertTrue("I(calc) drawn", red > 100);
        });
        // Closing the only window must dispose the display.
        assertTrue(plot.display.isDisposed());
    }

    @Test
    public void dragShowsItsStartAndZeroSizedZoomKeepsView() {
        openAndCheck("examples/sample.int", shell -> {
            Canvas canvas = (Canvas) shell.getChildren()[1];
            // During a drag, the status must not start at 0.0, 0.0; a drag of zero width and one
            // of zero height must leave the scale at 1.0, 1.0, and only the diagonal drag changes
            // it.
            mouse(canvas, SWT.MouseDown, 300, 100);
            mouse(canvas, SWT.MouseMove, 300, 250);
            assertFalse(status(shell), status(shell).startsWith("0.0, 0.0;"));
            mouse(canvas, SWT.MouseUp, 300, 250);
            assertEquals("1.0, 1.0", status(shell));
            mouse(canvas, SWT.MouseDown, 300, 100);
            mouse(canvas, SWT.MouseMove, 500, 100);
            mouse(canvas, SWT.MouseUp, 500, 100);
            assertEquals("1.0, 1.0", status(shell));
            mouse(canvas, SWT.MouseDown, 300, 100);
            mouse(canvas, SWT.MouseMove, 500, 250);
            mouse(canvas, SWT.MouseUp, 500, 250);
            assertFalse(status(shell).equals("1.0, 1.0"));
        });
    }

    @Test
    public void brokenIgorFileShowsErrorBoxAndKeepsWindow() throws IOException {
        // An IGOR file with a BEGIN line and one data row; the window must keep its plain title
        // after the error box.
        Files.write(Paths.get("target/noend.pat"), "IGOR\nheader\nBEGIN\n10.0 38.4 40.0 -1.6\n".getBytes());
        // Escape, as a user presses it, closes the error box; it is pressed until the window closes.
        plot.display.timerExec(500, new Runnable() {
            public void run() {
                Event e = new Event();
                e.type = SWT.KeyDown;
                e.keyCode = SWT.ESC;
                // Escape is sent as a key press and release every 500 ms, rescheduling itself, so
                // any error box that is open is dismissed.
                plot.display.post(e);
                e.type = SWT.KeyUp;
                plot.display.post(e);
                plot.display.timerExec(500, this);
            }
        });
        openAndCheck("target/noend.pat", shell -> assertEquals("PowderPlot", shell.getText()));
    }

    @Test
    public void newWindowKeepsProgramUntilBothClose() {
        // After 1 s a second window is opened; the inner check expects both windows to be open,
        // then closes the one titled PowderPlot, and the display must live until the first window
        // is closed too.
        plot.display.timerExec(1000, new Runnable() {
            public void run() {
                plot.display.timerExec(1000, new Runnable() {
                    public void run() {
                        assertEquals(2, plot.display.getShells().length);
                        for (Shell s : plot.display.getShells())
                            if (s.getText().equals("PowderPlot"))
                                s.dispose();
                    }
                });
                plot.createNewWindow();
                assertFalse(plot.display.isDisposed());
                plot.display.getShells()[0].dispose();
            }
        });
        new PPWindow(plot, "examples/sample.pat");
        // The display ends only once both windows are closed.
        assertTrue(plot.display.isDisposed());
    }
}
