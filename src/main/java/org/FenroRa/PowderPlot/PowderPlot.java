/*
 * Counts open windows against one shared SWT Display. main opens the first PPWindow, passing the
 * first argument when there is one. createNewWindow raises the count before opening another
 * window, and dispose lowers it, disposing the Display when it reaches zero. isDisposed ignores
 * the counter and checks only whether the Display has any shells left.
 */
package org.FenroRa.PowderPlot;

import org.eclipse.swt.widgets.Display;

public class PowderPlot {
	int windows;
	Display display = new Display();

	/**
	 * コンストラクタ。subwindowの生成では、インスタンスではなくメソッドを使用する
	 */
	public PowderPlot() {
		super();
		windows = 1;
	}

	/**
	 * ウィンドウを一つ閉じる。最後のウィンドウならDisplayを破棄する。
	 */
	public void dispose() {
		windows--;
		if (windows == 0) {
			System.out.println("exit");
			display.dispose();
		}
	}

	/**
	 * 開いているshellが無ければtrueを返す。
	 */
	public boolean isDisposed() {
		boolean dispose = false;
		if (display.getShells().length == 0)
			dispose = true;
		return dispose;
	}

	/**
	 * Opens a new empty window sharing this parent.
	 */
	public void createNewWindow() {
		windows++;
		new PPWindow(this, null);
	}

	public static void main(String[] args) {
		PowderPlot window = new PowderPlot();
		if (args.length == 0) {
			new PPWindow(window, null);
		} else {
			new PPWindow(window, args[0]);
		}
	}
}
